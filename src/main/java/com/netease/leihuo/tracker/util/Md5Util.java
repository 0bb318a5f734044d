/*
 * Hashes a string with MD5 and turns the digest into text through HexUtil.toHex. Null input or any
 * failure gives null, which md5OrDefault replaces with the caller's fallback.
 */
package com.netease.leihuo.tracker.util;

import java.security.MessageDigest;

/**
 * Md5相关工具
 */
public final class Md5Util {
    /**
     * md5加密
     */
    public static String md5(String string) {
        String result = null;
        if (string != null) {
            try {
                MessageDigest alg = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, which is UTF-8 on Android, so
                // non-ASCII text hashes by that encoding.
                byte[] digest = alg.digest(string.getBytes());
                result = HexUtil.toHex(digest);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * md5加密，有默认值
     */
    public static String md5OrDefault(String string, String defString) {
        String md5 = md5(string);
        return md5 != null ? md5 : defString;
    }
}
