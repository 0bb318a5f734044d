package com.netease.leihuo.tracker.internal;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log. A null message is logged as "null", since Log
 * rejects null.
 */
public final class AdLogger {

    private static final AdLogger logger = new AdLogger();

    public static AdLogger getLogger() {
        return logger;
    }

    public void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
