/*
 * Entry point to the SDK. init starts it for an app id and reports the result through an
 * InitializeListener, and the create methods hand out the API objects for ads, events, settings
 * and an ad screen. Events can also be sent directly, with an optional persistent flag.
 * isInitialized reports the state, and destroy shuts the SDK down.
 */
package com.netease.leihuo.tracker.internal.dynamicloading;

import android.content.Context;

import com.netease.leihuo.tracker.AdActivity;
import com.netease.leihuo.tracker.InitializeListener;
import com.netease.leihuo.tracker.internal.api.NativeAdApi;
import com.netease.leihuo.tracker.internal.api.NativeAdEventApi;
import com.netease.leihuo.tracker.internal.api.NativeAdSettingApi;
import com.netease.leihuo.tracker.internal.api.NativeAdTrackerApi;

import java.util.Map;

/**
 * What the host app sees of the SDK.
 */
public interface DynamicLoader {
    void init(Context context, String appId, String channel, boolean detectShutdown, InitializeListener listener);

    NativeAdApi createNativeAdApi();

    NativeAdEventApi createNativeAdEventApi();

    NativeAdSettingApi createNativeAdSettingApi();

    NativeAdTrackerApi createNativeAdTrackerApi(AdActivity adActivity);

    void event(String actionId, String eventType, Map<String, Object> data);

    void event(String actionId, String eventType, Map<String, Object> data, boolean persistent);

    boolean isInitialized();

    void destroy();
}
