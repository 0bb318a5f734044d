/*
 * Exposes a native encrypt function from the "tracker" library, which is loaded when the class is
 * initialized.
 */
package com.netease.leihuo.tracker.util;

import android.support.annotation.Keep;

@Keep
public class EncryptUtil {

    static {
        System.loadLibrary("tracker");
    }

    @Keep
    public static native byte[] encrypt(String content, String key);
}
