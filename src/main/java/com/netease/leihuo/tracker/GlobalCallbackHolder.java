package com.netease.leihuo.tracker;

/**
 * Holds the callback of the ad that is currently being shown.
 */
public final class GlobalCallbackHolder {

    /**
     * One static slot, so only the latest shown ad's callback is reachable; openAd sets it, and it
     * is cleared on launch failure or on close.
     */
    public static TrackerCallback callback;
}
