package com.netease.leihuo.tracker.collector;

/**
 * Where the ad service is. The system property "tracker.base.url" points it elsewhere, e.g. at
 * the stand-in on this machine.
 */
public final class ApiConfig {

    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8800";

    public static String getBaseUrl() {
        return System.getProperty("tracker.base.url", DEFAULT_BASE_URL);
    }
}
