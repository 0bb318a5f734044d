package com.netease.leihuo.tracker.collector;

import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomStringUtil;

/**
 * The device cookie: one id made once per install and kept in the Config table.
 */
public final class DeviceIdStore {

    private static final String KEY_DEVICE_ID = "key_device_id";

    private static volatile String deviceId;

    /**
     * With fromCache the id kept in memory is answered when there is one; otherwise it is read
     * from the Config table, and made and stored there when the table has none.
     */
    public static synchronized String getDeviceId(boolean fromCache) {
        if (fromCache && deviceId != null) {
            return deviceId;
        }
        ConstantConfigRepository repository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        if (repository == null) {
            return deviceId;
        }
        String id = repository.getConfigValue(KEY_DEVICE_ID);
        if (id == null || id.length() == 0) {
            id = Md5Util.md5OrDefault(RandomStringUtil.randomString(16) + System.currentTimeMillis(),
                    RandomStringUtil.randomString(32));
            repository.putConfigValue(KEY_DEVICE_ID, id);
        }
        deviceId = id;
        return id;
    }
}
