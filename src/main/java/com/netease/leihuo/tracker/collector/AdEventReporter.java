/*
 * Builds event maps for the SDK's own ad events and hands them to the dynamic loader's event
 * method, each with a fixed action id and event type. Per-ad events start from the fields adParams
 * copies and add their own. A null ad sends nothing, and when there is no loader the event is
 * dropped without error.
 */
package com.netease.leihuo.tracker.collector;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own events: impressions, received ads, interrupted videos and anomalies.
 */
public final class AdEventReporter {

    /**
     * Copies the ad's fields into a fresh mutable map, so callers can add their extra keys without
     * touching any other report's map; media_source is the fixed literal leihuo.
     */
    private static Map<String, Object> adParams(String placementId, Ad ad) {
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
        map.put("video_end_image_url", ad.getVideoEndImageUrl());
        map.put("placement_id", placementId);
        map.put("media_source", "leihuo");
        map.put("dtls", ad.getDtls());
        return map;
    }

    /**
     * The loader is looked up on each call, so events sent before a loader exists are lost, not
     * queued here.
     */
    private static void event(String actionId, String eventType, Map<String, Object> params, boolean persistent) {
        DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (loader != null) {
            loader.event(actionId, eventType, params, persistent);
        }
    }

    public static void reportAnomalousEvent(String type, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("msg", msg);
        // Anomalies go out with persistent false, unlike impressions.
        event("13", "anomalous", map, false);
    }

    /**
     * An impression is charged like a click, so it goes the persistent way.
     */
    public static void reportImpress(String placementId, Ad ad) {
        if (ad != null) {
            event("8", "Impress", adParams(placementId, ad), true);
        }
    }

    public static void reportVideoInterrupt(String placementId, Ad ad, long position, long duration) {
        if (ad != null) {
            Map<String, Object> map = adParams(placementId, ad);
            // Duration and position are passed through unchanged in the caller's unit; e.g.
            // stopping at 12000 in a 30000 video sends usetime 12000 and duration 30000.
            map.put("ad_video_duration", duration);
            map.put("ad_video_usetime", position);
            event("12", "ad_video_interrupt", map, false);
        }
    }

    public static void reportAdReceive(String requestId, String placementId, Ad ad) {
        if (ad != null) {
            Map<String, Object> map = adParams(placementId, ad);
            // AdPreloadService passes the HTTP request key here, which ties the received ad to
            // that request.
            map.put("request_id", requestId);
            event("11", "ad_receive", map, false);
        }
    }
}
