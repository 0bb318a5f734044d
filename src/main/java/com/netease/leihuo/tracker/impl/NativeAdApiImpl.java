package com.netease.leihuo.tracker.impl;

import android.app.Activity;
import android.content.Context;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.GlobalCallbackHolder;
import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.api.AdDetailRequest;
import com.netease.leihuo.tracker.collector.AdEventReporter;
import com.netease.leihuo.tracker.collector.AdParser;
import com.netease.leihuo.tracker.collector.AdPreloadService;
import com.netease.leihuo.tracker.collector.EventParamBuilder;
import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.api.NativeAdApi;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.repository.AppSettingsDao;

public final class NativeAdApiImpl implements NativeAdApi {

    /**
     * The callback goes into the global holder before the activity starts, because the ad screen
     * reads it from there rather than receiving it directly.
     */
    private static void openAd(final Activity activity, final String placementId, Ad ad, final TrackerCallback callback) {
        try {
            GlobalCallbackHolder.callback = callback;
            AdTrackerController.launch(activity, placementId, ad);
        } catch (Exception e) {
            AdLogger.getLogger().info("native ad", "parse ad failed:" + e.getMessage());
            if (callback != null) {
                callback.loadFailed(e.getMessage());
            }
            // Cleared on failure so a later ad cannot fire events into this caller's callback.
            GlobalCallbackHolder.callback = null;
        }
    }

    @Override
    public void deleteCache() {
        AdPreloadService.clearAllOfflineAds();
    }

    @Override
    public void deleteCache(String placementId) {
        AdPreloadService.deleteOfflineAd(placementId);
    }

    @Override
    public boolean isLoaded(String placementId) {
        return AdPreloadService.isAdCached(placementId);
    }

    @Override
    public void preload(Context context, String placementId, boolean overlay, final PreloadCallback callback) {
        AdPreloadService.requestAd(context, placementId, overlay, callback);
    }

    @Override
    public void showFullAdView(final Activity activity, final String placementId, boolean cacheOnly, final TrackerCallback callback) {
        Ad ad = AdPreloadService.getAdByPlacementId(placementId);
        if (ad != null) {
            openAd(activity, placementId, ad, callback);
            return;
        }

        // With cacheOnly and no cached ad, the caller is told through loadFailed and no request is
        // sent.
        if (cacheOnly) {
            if (callback != null) {
                callback.loadFailed("no cached ad data");
            }
        } else {
            Context context = activity.getApplicationContext();
            DeviceInfo deviceInfo = EventParamBuilder.getDeviceInfo(context);

            AdDetailRequest request = new AdDetailRequest(AppSettingsDao.getAppId(), placementId, deviceInfo, new HttpRequest.Callback() {

                @Override
                public void onResult(String requestKey, HttpResult result) {

                    try {

                        Ad ad = AdParser.parse(result);
                        AdEventReporter.reportAdReceive(requestKey, placementId, ad);
                        openAd(activity, placementId, ad, callback);
                    } catch (Exception e) {
                        AdLogger.getLogger().info("native ad", "parse ad failed:" + e.getMessage());
                        if (callback != null) {
                            callback.loadFailed(e.getMessage());
                        }
                    }
                }
            });

            request.execute();
        }
    }


}
