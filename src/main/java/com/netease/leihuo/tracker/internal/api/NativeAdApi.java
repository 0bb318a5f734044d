/*
 * Ad operations for the host: caching ads per placement, dropping one or all cached ads, checking
 * whether a placement is loaded, and showing a full-screen ad in an activity with its callbacks.
 */
package com.netease.leihuo.tracker.internal.api;

import android.app.Activity;
import android.content.Context;

import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.TrackerCallback;

public interface NativeAdApi {
    void deleteCache();

    void deleteCache(String placementId);

    boolean isLoaded(String placementId);

    void preload(Context context, String placementId, boolean overlay, PreloadCallback callback);

    void showFullAdView(Activity activity, String placementId, boolean cacheOnly, TrackerCallback callback);
}
