package com.netease.leihuo.tracker.impl;

import com.netease.leihuo.tracker.internal.api.NativeAdEventApi;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;
import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.util.Md5Util;

import java.util.HashMap;
import java.util.Map;

public final class NativeAdEventApiImpl implements NativeAdEventApi {

    /**
     * Null values are stored as the string "default", so no key is ever missing or mapped to null.
     */
    private static void putParam(Map<String, Object> map, String key, Object value) {
        if (value == null) {
            map.put(key, "default");
            return;
        }
        map.put(key, value);
    }

    @Override
    public void createRole(String server, String userName, String uid, String role) {
        Map<String, Object> params = new HashMap<String, Object>();
        putParam(params, "server", server);
        // Account, user id and role name are sent only as MD5 hashes, never as raw values.
        putParam(params, "account", Md5Util.md5(userName));
        putParam(params, "user_id", Md5Util.md5(uid));
        putParam(params, "role_name", Md5Util.md5(role));
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            // Each event type has its own fixed action id; the event is dropped when no dynamic
            // loader is available.
            loader.event("4", "CreateRole", params);
        }
    }

    @Override
    public void event(String actionId, String eventType, Map<String, Object> params) {
        // A null or empty action id or event type drops the event without any error.
        if (null == actionId || actionId.length() == 0 || null == eventType || eventType.length() == 0) {
            return;
        }
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            loader.event(actionId, eventType, params);
        }
    }

    @Override
    public void login(String server, String userName, String uid) {
        // Stores the login time so logout can compute online time from it.
        ConstantConfigRepository configRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        if (configRepository != null) {
            configRepository.putConfigValue("key_last_login", String.valueOf(System.currentTimeMillis()));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        putParam(params, "server", server);
        putParam(params, "account", Md5Util.md5(userName));
        putParam(params, "user_id", Md5Util.md5(uid));
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            loader.event("3", "Login", params);
        }
    }

    @Override
    public void logout(String server, String userName, String uid, int level) {
        Map<String, Object> params = new HashMap<String, Object>();
        putParam(params, "server", server);
        putParam(params, "account", Md5Util.md5(userName));
        putParam(params, "user_id", Md5Util.md5(uid));
        putParam(params, "lv", level);

        ConstantConfigRepository configRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        long loginTime = 0;
        if (configRepository != null) {
            loginTime = ConstantConfigRepository.parseLong(configRepository.getConfigValue("key_last_login"));
        }

        // Online time in milliseconds since the stored login; for example, a login at 1000 and a
        // logout at 61000 gives 60000.
        long onlineTime = System.currentTimeMillis() - loginTime;
        // -1 means no login was recorded (parsed as 0) or the clock went backwards.
        if (loginTime == 0 || onlineTime <= 0) {
            params.put("online_time", -1);
        } else {
            params.put("online_time", onlineTime);
        }

        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            loader.event("7", "Logout", params);
        }
    }

    @Override
    public void pay(String server, String userName, String uid, String transId, double payment, String currency, int result) {
        Map<String, Object> params = new HashMap<String, Object>();
        putParam(params, "server", server);
        putParam(params, "account", Md5Util.md5(userName));
        putParam(params, "user_id", Md5Util.md5(uid));
        // The order id is hashed too; amount, currency and result are sent as given.
        putParam(params, "order_id", Md5Util.md5(transId));
        putParam(params, "amount", payment);
        putParam(params, "currency", currency);
        putParam(params, "payType", result);
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            loader.event("5", "Pay", params);
        }
    }

    @Override
    public void register(String server, String userName, String uid) {
        Map<String, Object> params = new HashMap<String, Object>();
        putParam(params, "server", server);
        putParam(params, "account", Md5Util.md5(userName));
        putParam(params, "user_id", Md5Util.md5(uid));
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            loader.event("2", "Register", params);
        }
    }

    @Override
    public void update() {
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            // Update carries no parameters.
            loader.event("6", "Update", null);
        }
    }
}
