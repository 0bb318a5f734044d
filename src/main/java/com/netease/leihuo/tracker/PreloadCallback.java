package com.netease.leihuo.tracker;

/**
 * Result of a preload: 0 when the material was downloaded, 1 when nothing was downloaded.
 */
public interface PreloadCallback {
    void callback(int code);
}
