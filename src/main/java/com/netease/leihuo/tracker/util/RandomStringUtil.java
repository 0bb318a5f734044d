/*
 * Builds a string of the requested length from uppercase letters and digits, each picked with
 * Math.random.
 */
package com.netease.leihuo.tracker.util;

/**
 * 随机数字符串工具类
 */

public final class RandomStringUtil {
    public static String randomString(int length) {
        StringBuilder stringBuilder = new StringBuilder();
        String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Counts down to exactly 0, so a length of 0 gives an empty string, and length must not be
        // negative.
        while (length-- != 0) {
            // Math.random() is below 1, so the index always falls between 0 and 35.
            stringBuilder.append(source.charAt((int)(Math.random() * source.length())));
        }
        return stringBuilder.toString();
    }
}
