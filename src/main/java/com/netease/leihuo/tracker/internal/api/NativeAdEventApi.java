/*
 * Game events to report: register, login, role creation, payment and logout, plus free-form events
 * with an action id, type and parameter map, and an update call.
 */
package com.netease.leihuo.tracker.internal.api;

import java.util.Map;

public interface NativeAdEventApi {
    void createRole(String server, String userName, String uid, String role);

    void event(String actionId, String eventType, Map<String, Object> params);

    void login(String server, String userName, String uid);

    void logout(String server, String userName, String uid, int level);

    void pay(String server, String userName, String uid, String transId, double payment, String currency, int result);

    void register(String server, String userName, String uid);

    void update();
}
