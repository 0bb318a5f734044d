package com.netease.leihuo.tracker.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.Window;
import android.view.WindowManager;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.AdActivity;
import com.netease.leihuo.tracker.GlobalCallbackHolder;
import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.collector.AdViewController;
import com.netease.leihuo.tracker.collector.FlagState;
import com.netease.leihuo.tracker.image.ImageLoadTask;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.api.NativeAdTrackerApi;
import com.netease.leihuo.tracker.util.JsonUtil;
import com.netease.leihuo.tracker.view.AdTrackerView;

/**
 * Drives the full-screen ad inside AdActivity: it reads the ad from the intent, locks orientation,
 * keeps system bars hidden and forwards view events to the global callback.
 */
public final class AdTrackerController implements OnSystemUiVisibilityChangeListener, NativeAdTrackerApi {

    private String placementId;
    AdActivity activity;
    private AdTrackerView trackerView;
    private Ad ad;

    private Handler handler = new Handler(Looper.getMainLooper());

    public AdTrackerController(AdActivity activity) {
        this.activity = activity;
        // A null activity fails right away, because every lifecycle method uses it.
        if (activity == null) {
            throw new RuntimeException("ad activity can not be null");
        }
    }

    /**
     * 1 means landscape; any other value, including 0, means portrait. Both follow the sensor
     * within that orientation.
     */
    private static int orientationFor(int screenType) {
        if (screenType == 1) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
            AdLogger.getLogger().info("native ad tracker", "hide system bar,before uiOptions" + uiOptions);
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            AdLogger.getLogger().info("native ad tracker", "hide system bar,after uiOptions" + uiOptions);
            activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    };

    private void hideSystemUi() {
        AdLogger.getLogger().info("native ad tracker", "hideSystemUi");
        // Debounced: repeated requests within 200 ms collapse into one hide, and each new request
        // restarts the delay.
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(hideUiRunnable, 200);
    }

    /**
     * The ad travels as a JSON string in the intent, and onCreate parses it back with JsonUtil.
     */
    public static void launch(Activity activity, String placementId, Ad ad) {
        Intent intent = new Intent(activity, AdActivity.class);
        intent.putExtra("key:placement", placementId);
        intent.putExtra("key:ad", JsonUtil.toJson(ad));
        activity.startActivity(intent);
    }

    @Override
    public void finish() {
        activity.finish();
    }

    @Override
    public boolean onBackPressed() {
        return trackerView.handleClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        placementId = activity.getIntent().getStringExtra("key:placement");
        ad = JsonUtil.fromJson(activity.getIntent().getStringExtra("key:ad"), Ad.class);
        // A missing or unparsable ad closes the screen without showing anything.
        if (ad == null) {
            finish();
            return;
        }

        // Changing the orientation can recreate the activity; onResume skips showing the ad until
        // the orientation matches.
        if (activity.getRequestedOrientation() != orientationFor(ad.getScreenType())) {
            activity.setRequestedOrientation(orientationFor(ad.getScreenType()));
        }

        // requestWindowFeature must run before setContentView, or Android throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        trackerView = new AdTrackerView(activity);
        activity.setContentView(trackerView);

        // Flags are cleared only on a fresh launch; a recreated activity keeps its state.
        if (savedInstanceState == null) {
            FlagState.clearFlags();
        }
    }

    @Override
    public void onDestroy() {
        if (trackerView != null) {
            AdTrackerView view = trackerView;
            try {
                // Stop playback first, then detach the surface callback before resetting and
                // releasing the player, so no surface events reach a released player.
                view.onPause();
                if (view.mediaPlayer != null) {
                    try {
                        if (view.surfaceView.getHolder() != null) {
                            view.surfaceView.getHolder().removeCallback(view);
                        }
                        view.mediaPlayer.setSurface(null);
                        view.mediaPlayer.reset();
                        view.mediaPlayer.release();
                        view.mediaPlayer = null;
                    } catch (Exception e) {
                        // the player is released anyway
                    }
                }
                if (view.controller != null) {
                    AdViewController controller = view.controller;
                    // Pending messages and image loads are cancelled so nothing touches the view
                    // after the activity is gone.
                    controller.handler.removeCallbacksAndMessages(null);
                    for (ImageLoadTask task : controller.loadTasks) {
                        task.cancel(true);
                    }
                }
                for (ImageLoadTask task : view.loadTasks) {
                    task.cancel(true);
                }
                view.loadTasks.clear();
                AdLogger.getLogger().info("AdTrackerView", "clear tasks");
                view.adTasks.clear();
            } catch (Exception e) {
                AdLogger.getLogger().info("AdTrackerView", "destroy failed," + e);
            }
        }
    }

    @Override
    public void onPause() {
        if (trackerView != null) {
            trackerView.onPause();
        }
        AdTrackerView.TrackerInfo trackerInfo = trackerView.getTrackerInfo();
        AdLogger.getLogger().info("native ad tracker", "onPause,saveTrackerInfo:" + trackerInfo);
        // Playback state is stored in the activity's own intent, so onResume can continue from the
        // same point.
        activity.getIntent().putExtra("tracker_info", trackerInfo);
    }

    @Override
    public void onResume() {
        AdTrackerView.TrackerInfo trackerInfo = activity.getIntent().getParcelableExtra("tracker_info");
        AdLogger.getLogger().info("native ad tracker", "onResume,get trackerInfo:" + trackerInfo);
        if (ad != null) {
            // If the orientation has not switched yet, the ad is not shown now; showing waits for
            // a later resume once the orientation matches.
            if (activity.getRequestedOrientation() != orientationFor(ad.getScreenType())) {
                AdLogger.getLogger().info("native ad tracker", "the screen orientation is not expected");
            } else if (trackerView != null) {
                trackerView.setPlacementId(placementId);
                trackerView.setCallback(new TrackerCallback() {
                    @Override
                    public void loadFailed(String message) {
                        // Each event reads the global holder at the moment it fires, so a callback
                        // cleared in the meantime is skipped.
                        TrackerCallback callback = GlobalCallbackHolder.callback;
                        if (callback != null) {
                            callback.loadFailed(message);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        TrackerCallback callback = GlobalCallbackHolder.callback;
                        if (callback != null) {
                            callback.onAdClicked();
                        }
                    }

                    @Override
                    public void onClosed() {
                        // The activity is finished before the callback runs, and the holder is
                        // cleared afterwards so later ads start with no callback.
                        activity.finish();
                        TrackerCallback callback = GlobalCallbackHolder.callback;
                        if (callback != null) {
                            callback.onClosed();
                        }
                        GlobalCallbackHolder.callback = null;
                    }

                    @Override
                    public void onCompleted() {
                        TrackerCallback callback = GlobalCallbackHolder.callback;
                        if (callback != null) {
                            callback.onCompleted();
                        }
                    }

                    @Override
                    public void onRequestSuccess() {
                        TrackerCallback callback = GlobalCallbackHolder.callback;
                        if (callback != null) {
                            callback.onRequestSuccess();
                        }
                    }

                    @Override
                    public void onShowSuccess() {
                        TrackerCallback callback = GlobalCallbackHolder.callback;
                        if (callback != null) {
                            callback.onShowSuccess();
                        }
                    }
                });

                trackerView.showAd(ad, trackerInfo);
            }
        }

        // Runs on every resume, even when the ad is not shown, because returning to the screen can
        // bring the system bars back.
        hideSystemUi();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        AdLogger.getLogger().info("native ad tracker", "onSystemUiVisibilityChange,visible:" + visibility);
        // Any change in visibility schedules another hide, so the bars go away again after the
        // user reveals them.
        hideSystemUi();
    }
}
