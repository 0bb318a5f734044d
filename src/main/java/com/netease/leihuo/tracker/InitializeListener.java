package com.netease.leihuo.tracker;

/**
 * Result of init: 0 ready, 1 failed, 3 the ad service is switched off.
 */
public interface InitializeListener {
    void callback(int code);
}
