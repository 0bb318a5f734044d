package com.netease.leihuo.tracker.collector;

/**
 * What has been reported for the ad on screen, so that each report goes out once per ad.
 */
public final class FlagState {

    private static volatile boolean showReported;
    private static volatile boolean completeReported;
    private static volatile boolean requestNotified;

    public static void clearFlags() {
        showReported = false;
        completeReported = false;
        requestNotified = false;
    }

    public static boolean isShowReported() {
        return showReported;
    }

    public static void markShowReported() {
        showReported = true;
    }

    public static boolean isCompleteReported() {
        return completeReported;
    }

    public static void markCompleteReported() {
        completeReported = true;
    }

    public static boolean isRequestNotified() {
        return requestNotified;
    }

    public static void markRequestNotified() {
        requestNotified = true;
    }
}
