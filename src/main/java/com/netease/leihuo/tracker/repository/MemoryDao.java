/*
 * Provides a process-wide key/value store in a static ConcurrentHashMap shared by every subclass,
 * such as AppSettingsDao; nothing is persisted.
 */
package com.netease.leihuo.tracker.repository;

import com.netease.leihuo.tracker.internal.AdLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存键值缓存
 */

public class MemoryDao {
    private static final Map<String, Object> cache = new ConcurrentHashMap<>();

    public static void put(String key, Object object) {
        // ConcurrentHashMap rejects null values, so a null is logged and dropped, leaving any
        // earlier value for the key in place.
        if (object == null) {
            AdLogger.getLogger().info("MemoryDao", "key:" + key  + ",value:" + object + " is illegal");
            return;
        }
        cache.put(key, object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        // The cast is unchecked, so a wrong target type fails only where the caller uses the
        // result.
        return (T) cache.get(key);
    }
}
