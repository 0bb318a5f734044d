/*
 * Receives the result of an image ad load for an AdTrackerView. A displayed image reports the
 * impression and show success once, guarded by the same FlagState flag that the video prepared
 * path uses. A failed load becomes a loadFailed callback.
 */
package com.netease.leihuo.tracker.view;

import com.netease.leihuo.tracker.collector.AdEventReporter;
import com.netease.leihuo.tracker.collector.FlagState;
import com.netease.leihuo.tracker.image.ImageLoadTask;
import com.netease.leihuo.tracker.internal.AdLogger;

final class ImageLoadCallback implements ImageLoadTask.ImageLoadListener {

    private static final String TAG = "AdTrackerView";

    final AdTrackerView tracker;

    ImageLoadCallback(AdTrackerView tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onDisplayed() {
        // Once the flag is set, later displays report nothing.
        if (!FlagState.isShowReported()) {
            //report
            AdEventReporter.reportImpress(tracker.placementId, tracker.ad);
            FlagState.markShowReported();
            AdLogger.getLogger().info(TAG, "display image success");
            if (tracker.callback != null) {
                tracker.callback.onShowSuccess();
            }
        }
    }

    @Override
    public void onError(String reason) {
        AdLogger.getLogger().info(TAG, "display image failed,e:" + reason);
        tracker.notifyLoadFailed("load image failed");
    }
}
