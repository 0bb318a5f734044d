/*
 * Stores string settings persistently as key/value rows in the Config table, one row per key.
 * getConfigValue returns null for an empty key, a missing handle or a missing row, and
 * getConfigValueOrDefault builds on it to supply a fallback.
 */
package com.netease.leihuo.tracker.repository;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.db.Database;
import com.netease.leihuo.tracker.meta.Config;

/**
 * 配置仓储
 */
public class ConfigRepository extends Repository {
    @Keep
    ConfigRepository(Database dbHelper) {
        super(dbHelper);
    }

    public final String getConfigValue(String key) {
        if (key == null || key.length() == 0) return null;

        if (dbHelper == null) return  null;
        Config config = dbHelper.queryObject("select * from `Config` where `key`=?", new String[]{ key }, Config.class);
        return config == null ? null : config.getValue();
    }

    public final void putConfigValue(String key, String value) {
        // key must not be null; an empty key or a null value writes nothing, so a setting cannot
        // be cleared to null through this method.
        if (key.length() == 0 || value == null)
            return;

        if (dbHelper == null) return;
        // insert or replace relies on UNIQUE(key): a second write for the same key deletes the
        // earlier row and inserts a new one with a new id.
        dbHelper.execute("insert or replace into `Config`(`key`,`value`)values(?,?)", new Object[]{ key, value });
    }

    public final String getConfigValueOrDefault(String key, String defaultValue) {
        String value = getConfigValue(key);
        return value != null ? value : defaultValue;
    }
}
