/*
 * Passes the outcome of a placeholder image load on to an AdViewController and its LoadListener.
 */
package com.netease.leihuo.tracker.collector;

import com.netease.leihuo.tracker.image.ImageLoadTask;
import com.netease.leihuo.tracker.internal.AdLogger;

/**
 * The end image of a video: shown, it covers the video; failed, the placeholder is hidden.
 */
public final class PlaceholderLoadListener implements ImageLoadTask.ImageLoadListener {

    /**
     * Used only on failure, to hide the placeholder.
     */
    private final AdViewController controller;
    private final AdViewController.LoadListener listener;

    public PlaceholderLoadListener(AdViewController controller, AdViewController.LoadListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onDisplayed() {
        listener.onPlaceholderShown();
    }

    @Override
    public void onError(String reason) {
        AdLogger.getLogger().info("AdViewController", "placeholder failed," + reason);
        // Hides the placeholder before notifying the listener, so the listener sees it already
        // hidden.
        controller.hidePlaceholder();
        listener.onPlaceholderHidden();
    }
}
