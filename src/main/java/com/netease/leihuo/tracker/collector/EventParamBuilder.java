package com.netease.leihuo.tracker.collector;

import android.content.Context;

import com.netease.leihuo.tracker.device.DeviceBuilder;
import com.netease.leihuo.tracker.device.FullDeviceBuilder;
import com.netease.leihuo.tracker.device.MinimalDeviceBuilder;
import com.netease.leihuo.tracker.device.OptOutDeviceBuilder;
import com.netease.leihuo.tracker.device.ProtectedDeviceBuilder;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.repository.AppSettingsDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What goes with the events to the service.
 */
public final class EventParamBuilder {

    /**
     * The user's settings pick the builder: an adult gets the full info, or the protected one
     * under GDPR; otherwise the sensitive ids are left out.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceBuilder builder;
        if (AppSettingsDao.isAdult()) {
            builder = AppSettingsDao.isGdpr() ? new ProtectedDeviceBuilder(context) : new FullDeviceBuilder(context);
        } else {
            builder = AppSettingsDao.isGdpr() ? new MinimalDeviceBuilder(context) : new OptOutDeviceBuilder(context);
        }
        return builder.getDeviceInfo();
    }

    /**
     * The upload body: the events, the device info, and the app id, channel and token.
     */
    public static Map<String, Object> buildEventParams(Context context, List<Event> events) {
        Map<String, Object> params = new HashMap<>();
        params.put("events", events);
        params.put("device_info", getDeviceInfo(context));
        params.put("app_id", AppSettingsDao.getAppId());
        params.put("channel", AppSettingsDao.getAppChannel());
        params.put("token", AppSettingsDao.getToken());
        return params;
    }
}
