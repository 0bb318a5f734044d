package com.netease.leihuo.tracker.util;

/**
 * 十六进制工具
 */
public final class HexUtil {
    /**
     * Two lower-case hex digits per byte, e.g. {0x0A, 0x1B} gives "0a1b".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
