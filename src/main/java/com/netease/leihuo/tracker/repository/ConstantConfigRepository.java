/*
 * Adds readers for fixed setting keys on top of ConfigRepository's string lookups, falling back to
 * a default when a value is missing or cannot be parsed.
 */
package com.netease.leihuo.tracker.repository;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.db.Database;

/**
 * 配置仓储
 */
public class ConstantConfigRepository extends ConfigRepository {
    @Keep
    ConstantConfigRepository(Database dbHelper) {
        super(dbHelper);
    }

    public static long parseLong(String strLong) {
        // Null, empty and non-numeric text all give 0, so a caller cannot tell them apart from a
        // stored "0".
        if (strLong == null || strLong.length() == 0) return 0;
        try {
            return Long.valueOf(strLong);
        } catch (Exception e) {
            return 0;
        }
    }

    // 上传间隔，无法解析时默认 30000
    public final long getUploadInterval() {
        String interval = getConfigValue("upload_interval");
        try {
            // Parsed as an int, so a missing key (null), non-numeric text or a number outside int
            // range all fall back to 30000.
            return Integer.valueOf(interval);
        } catch (Exception e) {
            return 30 * 1000;
        }
    }

    // 国家信息，未配置时默认 "00"
    public final String getCountryInfo() {
        return getConfigValueOrDefault("key_country_info", "00");
    }
}
