/*
 * Opens an ad's landing page when the image view is tapped, but only after checking that the
 * tracker's ad, its link and its context are all present. It reads the package-private ad,
 * callback and placementId fields of the AdTrackerView it was built with. It then tells the
 * callback about the click, sends a click event through the dynamic loader when one exists, and
 * starts an ACTION_VIEW intent for the link.
 */
package com.netease.leihuo.tracker.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;

import java.util.HashMap;
import java.util.Map;

final class AdClickListener implements View.OnClickListener {

    private static final String TAG = "AdTrackerView";

    /**
     * The view whose current ad, callback and placement id are read on each click, so a later
     * showAd changes what the next tap reports.
     */
    final AdTrackerView tracker;

    AdClickListener(AdTrackerView tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onClick(View v) {
        if (tracker.ad == null) {
            AdLogger.getLogger().info(TAG, "ad is null");
            return;
        }
        String outlink = tracker.ad.getLandingPageUrl();
        if (TextUtils.isEmpty(outlink)) {
            AdLogger.getLogger().info(TAG, "out page link is empty");
            return;
        }
        Context context = tracker.getContext();
        if (context == null) {
            AdLogger.getLogger().info(TAG, "context is destroy");
            return;
        }
        // The callback hears of the click before the event is sent and before the page opens, even
        // if opening the page then fails.
        if (tracker.callback != null) {
            tracker.callback.onAdClicked();
        }
        //report click
        Ad ad = tracker.ad;
        if (ad != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("ad_id", ad.getAdId());
            map.put("ad_series_id", ad.getAdSeriesId());
            map.put("ad_charge_mode", ad.getAdChargeMode());
            map.put("ad_bid", ad.getAdBid());
            map.put("ad_app_id", ad.getAdAppId());
            map.put("placement_type", ad.getAdType());
            map.put("ad_creative_id", ad.getAdCreativeId());
            map.put("material_txt", ad.getMaterialTxt());
            map.put("material_type", ad.getAdType());
            map.put("material_url", ad.getMaterialUrl());
            map.put("landing_page_url", ad.getLandingPageUrl());
            map.put("placement_id", tracker.placementId);
            map.put("media_source", "leihuo");
            map.put("video_end_image_url", ad.getVideoEndImageUrl());
            map.put("dtls", ad.getDtls());
            // With no loader the event is skipped without a log line, and the page still opens.
            DynamicLoader loader = DynamicLoaderFactory.getLoader();
            if (loader != null) {
                loader.event("9", "Click", map, true);
            }
        }
        //go to the outer page
        try {
            if (!(outlink != null && (outlink.length() == 0 || outlink.startsWith("http://") || outlink.startsWith("https://")))) {
                outlink = "http://" + outlink;
            }
            Uri uri = Uri.parse(outlink);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            AdLogger.getLogger().info(TAG, "to outer page failed," + e.getMessage());
        }
    }
}
