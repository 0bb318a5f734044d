package com.netease.leihuo.tracker;

import android.app.Activity;
import android.os.Bundle;

import com.netease.leihuo.tracker.internal.api.NativeAdTrackerApi;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;

/**
 * The full-screen ad. Everything it shows is driven by the tracker api of the loader.
 */
public class AdActivity extends Activity {

    private NativeAdTrackerApi trackerApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackerApi = DynamicLoaderFactory.getLoader().createNativeAdTrackerApi(this);
        trackerApi.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackerApi.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        trackerApi.onPause();
    }

    @Override
    protected void onDestroy() {
        trackerApi.onDestroy();
        super.onDestroy();
    }

    /**
     * Closes only when the ad allows it, e.g. a reward video before its end does not.
     */
    @Override
    public void onBackPressed() {
        if (trackerApi.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
