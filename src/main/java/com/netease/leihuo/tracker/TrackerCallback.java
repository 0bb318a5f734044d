package com.netease.leihuo.tracker;

/**
 * The host's callback for one full-screen ad.
 */
public interface TrackerCallback {
    void loadFailed(String message);

    void onAdClicked();

    void onClosed();

    void onCompleted();

    void onRequestSuccess();

    void onShowSuccess();
}
