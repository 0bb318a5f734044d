/*
 * Keeps app settings in MemoryDao's static in-memory map, so values are shared by every caller and
 * last only as long as the process. Booleans are stored as the text "true" or "false" and read
 * back with opposite defaults: GDPR counts as on unless it is explicitly false, and adult counts
 * as off unless it is explicitly true.
 */
package com.netease.leihuo.tracker.repository;

/**
 * 内存中的应用配置信息
 */

public final class AppSettingsDao extends MemoryDao {

    public static String getToken() {
        return get("token");
    }

    /**
     * MemoryDao.put drops null, so setToken(null) leaves any earlier token in place.
     */
    public static void setToken(final String token) {
        put("token", token);
    }

    public static void setGdpr(boolean isGdpr) {
        put("key_gdpr", Boolean.toString(isGdpr));
    }

    public static String getAppId() {
        return get("key_app_id");
    }

    public static void setAppId(String appId) {
        put("key_app_id", appId);
    }

    public static void setAdult(boolean isAdult) {
        put("key_adult", Boolean.toString(isAdult));
    }

    public static String getAppChannel() {
        return get("key_app_channel");
    }

    public static void setAppChannel(String channel) {
        put("key_app_channel", channel);
    }

    public static boolean isGdpr() {
        try {
            String isGdpr = get("key_gdpr");
            // An unset or empty value reads as true; otherwise parseBoolean gives true only for
            // "true" in any letter case, so text such as "yes" reads as false.
            return isGdpr == null || isGdpr.length() == 0 || Boolean.parseBoolean(isGdpr);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isAdult() {
        try {
            String isAdult = get("key_adult");
            // An unset or empty value reads as false, and so does any text other than "true" in
            // any letter case.
            return isAdult != null && isAdult.length() != 0 && Boolean.parseBoolean(isAdult);
        } catch (Exception e) {
            return false;
        }
    }
}
