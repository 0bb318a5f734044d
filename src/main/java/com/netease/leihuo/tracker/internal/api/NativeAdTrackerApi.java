/*
 * Activity lifecycle calls, plus back press and finish, that an ad screen forwards.
 */
package com.netease.leihuo.tracker.internal.api;

import android.os.Bundle;

public interface NativeAdTrackerApi {
    void finish();

    boolean onBackPressed();

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onPause();

    void onResume();
}
