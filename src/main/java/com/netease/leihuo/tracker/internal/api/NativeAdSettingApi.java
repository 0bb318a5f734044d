/*
 * Reads and sets the adult and GDPR flags and the upload interval, reports debug state, and starts
 * an upload.
 */
package com.netease.leihuo.tracker.internal.api;

public interface NativeAdSettingApi {
    boolean debug();

    int getLastInterval();

    boolean isAdult();

    boolean isGDPR();

    void setAdult(boolean adult);

    void setGDPR(boolean gdpr);

    void setUploadInterval(int intervalInSeconds);

    void upload();
}
