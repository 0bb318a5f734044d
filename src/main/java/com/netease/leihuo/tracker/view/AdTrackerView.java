/*
 * Shows one ad inside a full-size frame, either as a video on the SurfaceView (types 1 and 2) or
 * as an image (any other type), and reports load, show, click, completion and close to a
 * TrackerCallback and to event reporters. showAd resets state and queues an AdTask, and
 * dispatchTasks runs the queue. A video task waits in the queue until the surface exists and is
 * retried when surfaceChanged dispatches again. Playback goes through one reused MediaPlayer whose
 * progress is tracked in the playState bit field; getTrackerInfo saves that field with the
 * position and showAd restores it, so a recreated view can resume or go straight to the end
 * screen. Taps from the AdViewController arrive through its ControlListener, and onPause stops
 * dispatch and playback until the next showAd.
 */
package com.netease.leihuo.tracker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.collector.AdEventReporter;
import com.netease.leihuo.tracker.collector.AdParser;
import com.netease.leihuo.tracker.collector.AdPreloadService;
import com.netease.leihuo.tracker.collector.AdViewController;
import com.netease.leihuo.tracker.collector.FlagState;
import com.netease.leihuo.tracker.collector.PlaceholderLoadListener;
import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.image.ImageLoadTask;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AdTrackerView extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "AdTrackerView";

    /**
     * Set by startMedia each time playback starts; releaseAudioFocus does nothing while it is
     * still null.
     */
    private AudioManager audioManager;
    /**
     * Used only on Android O and later, where abandoning focus needs the same request object that
     * gained it.
     */
    private AudioFocusRequest audioFocusRequest;

    //video
    public MediaPlayer mediaPlayer;
    /**
     * Package-private so AdClickListener and ImageLoadCallback can read it; null until showAd
     * runs, and null again after a showAd with no ad.
     */
    Ad ad;
    public AdViewController controller;
    /**
     * Position in milliseconds to seek to after the next prepare. It is filled from saved tracker
     * info, from the surface teardown and from completion, and it is set to 0 for image ads.
     */
    private int lastPosition;
    // state bits: 0x1 preparing, 0x10 prepared, 0x100 completed, 0x1000 playing, 0x10000 error
    private volatile int playState = 0;
    private Handler handler = new Handler();
    /**
     * Polls the player every 200 ms while mediaPlayer is non-null; for example, position 3000 of
     * duration 15000 shows progress 0.2. It keeps polling without drawing while the player is
     * unprepared or the surface is gone, and an exception ends the loop because nothing posts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                try {
                    if (isPrepared() && surfaceReady) {
                        long currentPosition = mediaPlayer.getCurrentPosition();
                        long duration = mediaPlayer.getDuration();
                        // A duration of zero or less hides the bar rather than dividing by it.
                        if (duration <= 0) {
                            controller.hideProgress();
                        } else {
                            controller.showProgress((float) currentPosition / duration);
                        }
                        handler.postDelayed(progressRunnable, 200);
                    } else {
                        handler.postDelayed(progressRunnable, 200);
                    }
                } catch (Exception e) {
                    AdLogger.getLogger().info(TAG, "progress failed:" + e.getMessage());
                }
            }
        }
    };

    //image
    public List<ImageLoadTask> loadTasks = new ArrayList<>();
    private ImageView imageView;
    public SurfaceView surfaceView;

    /**
     * Ads waiting to run: dispatchTasks removes each task whose tryExecute succeeds and keeps the
     * rest for the next dispatch.
     */
    public List<AdTask> adTasks = new ArrayList<>();
    /**
     * True between surfaceCreated and surfaceDestroyed; video tasks and progress drawing wait for
     * it.
     */
    private boolean surfaceReady = false;

    /**
     * Set by onPause and cleared by resetState; while it is set, dispatchTasks and startMedia do
     * nothing.
     */
    private volatile boolean paused;

    /**
     * Package-private, like callback below, so the helper classes read the current values when an
     * event happens.
     */
    String placementId;
    TrackerCallback callback;

    public AdTrackerView(Context context) {
        super(context);
        // The layout is attached to this frame, and the returned root is where the image and
        // surface views are looked up.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ad_tracker, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Stays transparent until an ad is shown; showAd then switches to black behind the video
        // or image.
        setBackgroundColor(Color.TRANSPARENT);

        //setup image
        imageView = view.findViewById(R.id.iv);

        //setup video
        surfaceView = view.findViewById(R.id.sv);
        SurfaceHolder holder = surfaceView.getHolder();
        // Registering this view as the holder callback is what lets surfaceCreated and
        // surfaceChanged release video tasks held in adTasks.
        holder.addCallback(this);


        // Controller callbacks turn toolbar taps into player and state changes, and each one reads
        // the current ad and player fields rather than values captured here.
        controller = new AdViewController(view, new AdViewController.ControlListener() {
            @Override
            public void onCloseRequested() {
                handleClose();
            }

            @Override
            public void onPlayRequested() {
                try {
                    if (mediaPlayer != null) {
                        // Play is refused while preparing, before prepare and after completion,
                        // since a completed ad shows its end screen instead of restarting.
                        if ((playState & 1) == 1) {
                            AdLogger.getLogger().info(TAG, "refresh playState error,is preparing");
                            return;
                        }
                        //is prepared
                        if (!isPrepared()) {
                            AdLogger.getLogger().info(TAG, "refresh playState error,is not prepared");
                            return;
                        }
                        if (isCompleted()) {
                            AdLogger.getLogger().info(TAG, "refresh playState error,is completed");
                            return;

                        }
                        // The playing bit is set before startMedia, so it records the request even
                        // when startMedia returns early in the paused state.
                        updateStateFlags(0x1000, 0x1000);
                        startMedia();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPauseRequested() {
                try {
                    if (mediaPlayer != null) {
                        if ((playState & 1) == 1) {
                            AdLogger.getLogger().info(TAG, "refresh playState error,is preparing");
                            return;
                        }
                        //is prepared
                        if (!isPrepared()) {
                            AdLogger.getLogger().info(TAG, "refresh playState error,is not prepared");
                            return;
                        }
                        if (isCompleted()) {
                            AdLogger.getLogger().info(TAG, "refresh playState error,is completed");
                            return;
                        }
                        // The player is paused first and then the playing bit is cleared, so saved
                        // tracker info and a later prepare keep the video paused.
                        mediaPlayer.pause();
                        updateStateFlags(0x1000, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUnmuteRequested() {
                AdLogger.getLogger().info(TAG, "refresh volume,muted:" + false);
                if (mediaPlayer != null) {
                    AdLogger.getLogger().info(TAG, "open volume");
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setVolume(1, 1);
                }
            }

            @Override
            public void onMuteRequested() {
                AdLogger.getLogger().info(TAG, "refresh volume,muted:" + true);
                if (mediaPlayer != null) {
                    AdLogger.getLogger().info(TAG, "close volume");
                    // Mutes by volume only; the audio focus taken in startMedia is kept.
                    mediaPlayer.setVolume(0, 0);
                }
            }

            @Override
            public void onLinkClicked() {
                // The same checks and steps as AdClickListener.onClick, reached from the
                // controller's link instead of the image view.
                if (ad == null) {
                    AdLogger.getLogger().info(TAG, "ad is null");
                    return;
                }
                String outlink = ad.getLandingPageUrl();
                if (TextUtils.isEmpty(outlink)) {
                    AdLogger.getLogger().info(TAG, "out page link is empty");
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    AdLogger.getLogger().info(TAG, "context is destroy");
                    return;
                }
                if (callback != null) {
                    callback.onAdClicked();
                }
                //report click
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
                    map.put("placement_id", placementId);
                    map.put("media_source", "leihuo");
                    map.put("video_end_image_url", ad.getVideoEndImageUrl());
                    map.put("dtls", ad.getDtls());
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

            @Override
            public void onInfoReset() {
                if (ad != null) {
                    // Type 1 hides download, mask and finish info, and type 2 shows download and
                    // finish info; other types change nothing.
                    switch (ad.getAdType()) {
                        case 1:
                            controller.setDownloadVisibility(false);
                            controller.setMaskVisibility(false);
                            controller.setFinishInfoVisibility(false);
                            break;
                        case 2:
                            controller.setDownloadVisibility(true);
                            controller.setMaskVisibility(false);
                            controller.setFinishInfoVisibility(true);
                            break;
                    }
                }
            }

            @Override
            public void onInfoRefresh() {
                if (ad != null) {
                    // Unlike onInfoReset, a type 1 ad leaves the finish info visibility as it is.
                    switch (ad.getAdType()) {
                        case 1:
                            controller.setDownloadVisibility(false);
                            controller.setMaskVisibility(false);
                            break;
                        case 2:
                            controller.setDownloadVisibility(true);
                            controller.setMaskVisibility(false);
                            controller.setFinishInfoVisibility(true);
                            break;
                    }

                }
            }
        });
    }

    /**
     * Replaces only the bits in mask with the matching bits of newState. With playState 0x1011,
     * mask 0x1000 and newState 0, the result is 0x0011. Since & binds tighter than |, no
     * parentheses are needed.
     */
    private void updateStateFlags(int mask, int newState) {
        playState = playState & ~mask | newState & mask;
    }

    /*
     * add a task for later execution
     * */
    private void addTask(AdTask task) {
        AdLogger.getLogger().info(TAG, "add tasks");
        // Tasks are only queued here; they run from dispatchTasks.
        adTasks.add(task);
    }

    public final void showAd(Ad ad, TrackerInfo trackerInfo) {
        AdLogger.getLogger().info(TAG, "start to show ad");
        //reset state
        resetState();
        //use last track info,include current position and play state
        if (trackerInfo != null) {
            // A negative saved position throws from setLastPosition before the ad field changes.
            this.setLastPosition(trackerInfo.position);
            // The whole saved bit field replaces the fresh one, error and completed bits included;
            // a saved 0x1110 (prepared, completed, playing) makes playVideo go straight to the end
            // screen.
            this.playState = trackerInfo.state;
            AdLogger.getLogger().info(TAG, "use last saved tracker info," + trackerInfo);
        } else {
            AdLogger.getLogger().info(TAG, "no last saved tracker info");
        }
        this.ad = ad;
        // The ad field has already been cleared, so getAd, getTrackerInfo and handleClose all see
        // no ad.
        if (ad == null) {
            AdLogger.getLogger().info(TAG, "ad is empty");
            notifyLoadFailed("no ad data");
            return;
        }
        setBackgroundColor(Color.BLACK);
        addTask(new AdTask(ad));
        // Runs at once for an image, or for a video when the surface is ready; otherwise the task
        // stays queued for surfaceChanged.
        dispatchTasks();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        AdLogger.getLogger().info(TAG, "surfaceCreated:" + ad);
        // Only marks readiness; the dispatch waits for surfaceChanged, which follows creation with
        // the surface's size.
        surfaceReady = true;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        AdLogger.getLogger().info(TAG, "surfaceChanged");
        // Follows each surfaceCreated and retries any tasks still queued.
        dispatchTasks();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        AdLogger.getLogger().info(TAG, "surfaceDestroyed");
        surfaceReady = false;
        // Saves the position before the surface is gone, so the next prepare can seek back to it.
        // Read after surfaceReady is cleared; getCurrentPosition does not check the surface. A
        // player that can't tell its position (0) keeps the saved one, as getTrackerInfo does.
        int position = getCurrentPosition();
        // For example, a player at 4200 ms stores 4200, while a 0 reading leaves the earlier
        // value, such as a restored 3000, in place.
        if (position > 0) {
            this.lastPosition = position;
        }
        AdLogger.getLogger().info(TAG, " destroy holder:" + surfaceHolder.toString() + ",current posotion:" + lastPosition);
    }

    /**
     * Package-private so ImageLoadCallback can report image failures through the same callback.
     */
    void notifyLoadFailed(String msg) {
        if (callback != null) {
            callback.loadFailed(msg);
        }
    }

    /**
     * record is false when a restored state is already completed, so onCompleted is not fired
     * again for a view that reopens at its end screen. Whether the completion event is sent
     * depends only on FlagState.
     */
    private void onPlayCompleted(boolean record) {
        updateStateFlags(0x100, 0x100);
        removeProgressCallback();
        if (isPrepared() && mediaPlayer != null) {
            // The end position becomes the full duration, so saved tracker info reopens at the
            // end. A restored completed state has no player yet and keeps its saved position.
            lastPosition = mediaPlayer.getDuration();
            AdLogger.getLogger().info(TAG, "set complete position:" + lastPosition);
        }
        releaseAudioFocus();
        // Draws the bar as full, whatever position the player stopped at.
        controller.showProgress(1);
        // Completion is reported once per FlagState flag, and the flag is marked even when record
        // is false or no callback is set.
        if (!FlagState.isCompleteReported()) {
            recordCompleteEvent();
            if (callback != null && record) {
                callback.onCompleted();
            }
            FlagState.markCompleteReported();
        }
        controller.setVolumeAndProgressVisibility(true);
        controller.setGameInfoVisibility(true);
        controller.showBottomToolbar();
        // Auto-hide is switched off and the pending reveal and auto-hide tasks are removed, so the
        // end-screen toolbar stays in place.
        controller.autoHideEnabled = false;
        controller.setVolumeVisibility(false);
        controller.setPlayVisibility(false);
        controller.setMaskVisibility(false);
        controller.handler.removeCallbacks(controller.revealTask);
        controller.handler.removeCallbacks(controller.autoHideTask);
        if (ad == null) {
            AdLogger.getLogger().info(TAG, "illegal data,ad is empty");
            controller.hidePlaceholder();
        } else {
            setupInfo(ad);
            String placeHolderLink = ad.getVideoEndImageUrl();
            //show place holder
            AdViewController.LoadListener loadListener = new AdViewController.LoadListener() {
                @Override
                public void onPlaceholderHidden() {
                    surfaceView.setVisibility(VISIBLE);
                }

                @Override
                public void onPlaceholderShown() {
                    surfaceView.setVisibility(INVISIBLE);
                }
            };
            // Without an end image the placeholder is removed and the surface is shown directly.
            if (placeHolderLink != null && placeHolderLink.length() > 0) {
                controller.placeholderView.setVisibility(View.VISIBLE);
                ImageLoadTask placeholderTask = new ImageLoadTask(controller.placeholderView, placeHolderLink,
                        new PlaceholderLoadListener(controller, loadListener));
                controller.loadTasks.add(placeholderTask);
                // Runs on the controller's executor, not on this view's executor.
                placeholderTask.executeOnExecutor(controller.executor);
            } else {
                controller.placeholderView.setVisibility(View.GONE);
                loadListener.onPlaceholderHidden();
            }
            // Both video types show close, finish info and download; type 1 hides the game info
            // while type 2 shows it.
            switch (ad.getAdType()) {
                case 1:
                    AdLogger.getLogger().info(TAG, "reward video onCompleted");
                    //setup control
                    controller.setCountdownVisibility(View.INVISIBLE);
                    controller.setCloseVisibility(View.VISIBLE);
                    controller.controlsShown = false;
                    controller.setFinishInfoVisibility(true);
                    controller.setDownloadVisibility(true);
                    controller.setGameInfoVisibility(false);
                    break;
                case 2:
                    AdLogger.getLogger().info(TAG, "screen video onCompleted");
                    //setup control
                    controller.setCountdownVisibility(View.INVISIBLE);
                    controller.setCloseVisibility(View.VISIBLE);
                    controller.controlsShown = false;
                    controller.setFinishInfoVisibility(true);
                    controller.setDownloadVisibility(true);
                    controller.setGameInfoVisibility(true);
                    break;
            }
        }
    }

    /**
     * Sends the video end event with the position and duration in milliseconds. Both values come
     * from getCurrentPosition and getDuration, which give 0 when no prepared player exists.
     */
    private void recordCompleteEvent() {
        if (ad != null && isPrepared()) {
            long currentPosition = getCurrentPosition();
            long duration = getDuration();
            AdLogger.getLogger().info(TAG, "record complete event,currentPosition:" + currentPosition + ",duration:" + duration);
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
                map.put("video_end_image_url", ad.getVideoEndImageUrl());
                map.put("placement_id", placementId);
                map.put("media_source", "leihuo");
                map.put("ad_video_duration", duration);
                // At completion the position is normally the end, so usetime roughly matches
                // duration.
                map.put("ad_video_usetime", currentPosition);
                map.put("dtls", ad.getDtls());
                DynamicLoader loader = DynamicLoaderFactory.getLoader();
                if (loader != null) {
                    loader.event("10", "ad_video_end", map);
                }
            }
        }
    }

    /**
     * Returns true once prepareAsync is queued or the completion screen is shown. False, after any
     * exception, lets the caller fall back from the cached file to the network URL, or report the
     * load failure.
     */
    private boolean playVideo(String url) {
        try {
            AdLogger.getLogger().info(TAG, "play:" + url);
            // A completed state, which can only come from restored tracker info, skips loading and
            // shows the end screen.
            if (isCompleted()) {
                AdLogger.getLogger().info(TAG, "not play,is completed");
                onPlayCompleted(false);
                return true;
            }
            // One player is kept for the view and reused; reset returns it to the idle state,
            // which is the only state in which setDataSource is allowed.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    AdLogger.getLogger().info(TAG, "prepared:" + url);
                    //clear error
                    updateStateFlags(0x10000, 0);
                    //un setup
                    updateStateFlags(1, 0);
                    //setup
                    updateStateFlags(0x10, 0x10);
                    // The impression and onShowSuccess go out once per FlagState flag, and that
                    // flag is shared with image ads.
                    if (ad != null) {
                        if (!FlagState.isShowReported()) {
                            AdLogger.getLogger().info(TAG, "display video success");
                            if (callback != null) {
                                callback.onShowSuccess();
                            }
                            AdEventReporter.reportImpress(placementId, ad);
                            FlagState.markShowReported();
                        }

                        controller.hidePlaceholder();
                        controller.tapEnabled = true;
                        controller.setVolumeVisibility(true);
                        controller.setVolumeAndProgressVisibility(true);
                        controller.setGameInfoVisibility(true);
                        controller.showBottomToolbar();
                        setupInfo(ad);

                        controller.setPlaying(true);
                        // Type 1 hides close until the controller's reveal task runs 3000 ms
                        // later; type 2 keeps close invisible and starts the controller's progress
                        // task at once.
                        switch (ad.getAdType()) {
                            case 1:
                                AdLogger.getLogger().info(TAG, "reward video prepared");
                                //setup custom control
                                controller.setCloseVisibility(View.GONE);
                                controller.controlsShown = true;
                                controller.setFinishInfoVisibility(false);
                                controller.setDownloadVisibility(false);
                                controller.revealed = false;
                                controller.handler.postDelayed(controller.revealTask, 3000L);
                                break;

                            case 2:
                                AdLogger.getLogger().info(TAG, "screen video prepared");
                                //setup control
                                controller.setCloseVisibility(View.INVISIBLE);
                                controller.controlsShown = false;
                                controller.setFinishInfoVisibility(true);
                                controller.setDownloadVisibility(true);
                                controller.handler.post(controller.progressTask);
                                controller.revealed = true;
                                break;
                        }
                    }

                    // A clear playing bit means a pause was requested or restored, so the player
                    // stays prepared but stopped.
                    boolean paused = (playState & 0x1000) != 0x1000;
                    if (paused) {
                        controller.setPlaying(false);
                        AdLogger.getLogger().info(TAG, "last state is pause,not start");
                    } else {
                        //direct play
                        controller.setPlaying(true);
                        // startMedia still refuses to start while the view is paused.
                        startMedia();
                        AdLogger.getLogger().info(TAG, "start media");
                    }
                    // The seek follows the start; for example, lastPosition 4200 resumes at 4.2 s.
                    // SEEK_CLOSEST on Android O and later lands on that frame, and earlier
                    // releases use plain seekTo.
                    if (lastPosition > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo(lastPosition, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(lastPosition);
                        }
                        AdLogger.getLogger().info(TAG, "use last position:" + lastPosition);
                    }
                    // Starts the 200 ms progress loop, which completion, fatal errors and
                    // showImage remove.
                    handler.post(progressRunnable);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    AdLogger.getLogger().info(TAG, "completion");
                    // Passing true lets callback.onCompleted fire on a natural end.
                    onPlayCompleted(true);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    AdLogger.getLogger().info(TAG, "display video error,what:" + what + ",extra:" + extra);
                    //set failed
                    updateStateFlags(0x10000, 0x10000);
                    // A what of -38, or an extra of -38, -19 or MEDIA_ERROR_IO, keeps the error
                    // bit but skips teardown. Any other code releases focus, resets state, reports
                    // a load failure and stops the progress loop, and resetState leaves the error
                    // bit set.
                    if (what != -38 && extra != -38 && extra != -19 && extra != MediaPlayer.MEDIA_ERROR_IO) {
                        releaseAudioFocus();
                        AdLogger.getLogger().info(TAG, "media player failed,what:" + what + ",extra:" + extra);
                        resetState();
                        notifyLoadFailed("play video ad failed");
                        removeProgressCallback();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            SurfaceHolder holder = surfaceView.getHolder();
            // The display is attached before prepareAsync, so decoded frames have a target.
            mediaPlayer.setDisplay(holder);
            //set flag
            updateStateFlags(1, 1);
            mediaPlayer.prepareAsync();
            // Fits the video inside the screen while keeping its aspect ratio, using the Activity
            // window size when there is one and this view's size otherwise.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer player, int videoWidth, int videoHeight) {
                    AdLogger.getLogger().info(TAG, "fix surface view size,videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
                    // A zero size can arrive before the real size is known, and skipping it avoids
                    // dividing by zero.
                    if (videoHeight <= 0 || videoWidth <= 0) {
                        return;
                    }
                    int width = getWidth();
                    int height = getHeight();
                    //fix size
                    DisplayMetrics metrics = getWindowMetrics();
                    if (metrics != null) {
                        AdLogger.getLogger().info(TAG, "view width:" + width + ",height:" + height
                                + ",metrics width:" + metrics.widthPixels + ",height:" + metrics.heightPixels);
                        width = metrics.widthPixels;
                        height = metrics.heightPixels;
                    }
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    float videoScale = 1f * videoWidth / videoHeight;
                    int fixWidth;
                    int fixHeight;
                    // For example, a landscape 2400x1080 screen with a 720x1280 video (ratio
                    // 0.5625) gives calWidth 607, which fits, so the result is 607x1080.
                    if (width > height) {
                        //screen width > height
                        if (videoWidth > videoHeight) {
                            //video width > video height
                            int calWidth = (int) (videoScale * height);
                            if (calWidth > width) {
                                fixWidth = width;
                                fixHeight = (int) (width / videoScale);
                            } else {
                                fixWidth = calWidth;
                                fixHeight = height;
                            }
                            AdLogger.getLogger().info(TAG, "screen width > height,video width > video height," +
                                    "videoWidth:" + videoWidth + ",videoHeight:" + videoHeight
                                    + ",screen width:" + width + ",height:" + height);
                        } else {
                            //videoWidth <= videoHeight,width > height
                            //fit video height to screen height,keep video width inside the screen
                            int calWidth = (int) (videoScale * height);
                            if (calWidth > width) {
                                fixWidth = width;
                                fixHeight = (int) (width / videoScale);
                            } else {
                                fixWidth = calWidth;
                                fixHeight = height;
                            }
                            AdLogger.getLogger().info(TAG, "screen width > height,video width < video height," +
                                    "videoWidth:" + videoWidth + ",videoHeight:" + videoHeight
                                    + ",screen width:" + width + ",height:" + height);
                        }
                    } else {
                        //screen width <= height
                        if (videoWidth > videoHeight) {
                            // For example, a 1920x1080 video on a 1080x1920 screen gives calWidth
                            // 3413, which is wider than 1080, so the result is 1080x607.
                            int calWidth = (int) (videoScale * height);
                            if (calWidth > width) {
                                fixWidth = width;
                                fixHeight = (int) (width / videoScale);
                            } else {
                                fixWidth = calWidth;
                                fixHeight = height;
                            }
                            AdLogger.getLogger().info(TAG, "screen width < height,video width > video height," +
                                    "videoWidth:" + videoWidth + ",videoHeight:" + videoHeight
                                    + ",screen width:" + width + ",height:" + height);
                        } else {
                            // Portrait video on a portrait screen fits the width first; for
                            // example, 720x1280 on 1080x1920 gives calHeight 1920, so the result
                            // is 1080x1920.
                            int calHeight = (int) (width / videoScale);
                            if (calHeight > height) {
                                fixHeight = height;
                                fixWidth = (int) (height * videoScale);
                            } else {
                                fixWidth = width;
                                fixHeight = calHeight;
                            }
                            AdLogger.getLogger().info(TAG, "screen width < height,video width < video height," +
                                    "videoWidth:" + videoWidth + ",videoHeight:" + videoHeight
                                    + ",screen width:" + width + ",height:" + height);
                        }
                    }
                    AdLogger.getLogger().info(TAG, "fix surface size,width:" + fixWidth + ",height:" + fixHeight);
                    ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                    layoutParams.width = fixWidth;
                    layoutParams.height = fixHeight;
                    // The buffer keeps the video's own size while the layout params set the
                    // on-screen size, and requestLayout applies the new params.
                    surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
                    requestLayout();
                }
            });

            controller.toggleVolume();
            return true;
        } catch (Exception e) {
            AdLogger.getLogger().info(TAG, "play video failed," + e.getMessage());
            // resetState leaves paused false and the playing bit set, so the fallback call in
            // executeAd starts fresh.
            resetState();
            return false;
        }
    }

    /**
     * Reports request success, hides the video progress, makes an image tap open the landing page,
     * then loads the image on this view's executor. ImageLoadCallback reports the outcome.
     */
    private void showImage(String url) {
        notifyRequestSuccess();
        controller.setVolumeAndProgressVisibility(false);
        removeProgressCallback();
        controller.hideProgress();
        imageView.setOnClickListener(new AdClickListener(this));
        //async load
        ImageLoadTask loadTask = new ImageLoadTask(imageView, url, new ImageLoadCallback(this));
        this.loadTasks.add(loadTask);
        loadTask.executeOnExecutor(executor);
    }

    /**
     * Returns true only for a non-empty path to a file that exists and can be read. Any other
     * path, or an exception, gives false and sends playback to the network URL.
     */
    private static boolean fileExists(String localPath) {
        try {
            if (localPath != null && localPath.length() != 0) {
                File file = new File(localPath);
                return file.exists() && file.canRead();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void removeProgressCallback() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * The flag is marked only when a callback receives the notice, so with no callback set a later
     * call still notifies.
     */
    private void notifyRequestSuccess() {
        if (!FlagState.isRequestNotified()) {
            if (callback != null) {
                callback.onRequestSuccess();
                FlagState.markRequestNotified();
            }
        }
    }

    /**
     * Sets paused, which stops dispatch and startMedia, and drops queued tasks, so a video still
     * waiting for its surface is discarded until the next showAd. Only a prepared player is
     * paused. The playing bit is kept, so tracker info saved now restores playback.
     */
    public final void onPause() {
        AdLogger.getLogger().info(TAG, "on Pause");
        setPausedState(true);
        clearTasks();
        if (isPrepared() && mediaPlayer != null) {
            mediaPlayer.pause();
        }
        controller.playing = false;
        AdLogger.getLogger().info(TAG, "on Pause Success");
    }

    /*
     * callback
     * */

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focus) {
            AdLogger.getLogger().info(TAG, "on audio focus change,focus:" + focus);
            switch (focus) {
                case AudioManager.AUDIOFOCUS_LOSS://-1
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://-2
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://-3
                    AdLogger.getLogger().info(TAG, "lose audio focus,pause,focus:" + focus);
                    onPause();
                    controller.setPlaying(false);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN://1
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT://2
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK://3
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE://4
                    AdLogger.getLogger().info(TAG, "gain audio focus,focus:" + focus);
                    break;
            }
        }
    };

    /**
     * Handles an ad request result only when the context is an Activity that is not finishing; any
     * other context counts as destroyed. It parses the result and shows it with no saved tracker
     * info, and a parse failure reports loadFailed with the exception's message.
     */
    private SoftReference<HttpRequest.Callback> callbackRef = new SoftReference<>(new HttpRequest.Callback() {
        @Override
        public void onResult(String requestKey, HttpResult result) {
            Context context = getContext();
            boolean destroy = true;
            if (context != null) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    destroy = activity.isFinishing();
                }
            }
            if (destroy) {
                return;
            }
            try {
                Ad ad = AdParser.parse(result);
                showAd(ad, null);
            } catch (Exception e) {
                AdLogger.getLogger().info(TAG, e.getMessage());
                notifyLoadFailed(e.getMessage());
            }
        }
    });

    /**
     * Four fixed threads with an unbounded queue: image loads beyond four wait their turn and are
     * never rejected. Idle threads end after two seconds, so views that are gone keep none.
     */
    private Executor executor = new ThreadPoolExecutor(4, 4, 2000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    /**
     * Guards against a nested dispatchTasks starting a second pass over adTasks while the first
     * pass is still iterating.
     */
    private boolean dispatching = false;

    private boolean isPaused() {
        AdLogger.getLogger().info(TAG, "get paused state," + paused);
        return paused;
    }

    private boolean isPrepared() {
        return (playState & 0x10) == 0x10;
    }

    /**
     * On Android O and later this needs the request built in startMedia; earlier releases abandon
     * focus by listener.
     */
    public final void releaseAudioFocus() {
        AdLogger.getLogger().info(TAG, "release audio focus");
        if (audioManager == null) {
            AdLogger.getLogger().info(TAG, "release audio focus,audio manager is null");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                AdLogger.getLogger().info(TAG, "release audio focus,no audio focus request");
            } else {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    public final Ad getAd() {
        return ad;
    }

    /**
     * A return of 0 means unknown, and surfaceDestroyed and getTrackerInfo then fall back to
     * lastPosition.
     */
    private int getCurrentPosition() {
        if (mediaPlayer != null && ad != null && isPrepared() && !isError()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public final int getDuration() {
        if (mediaPlayer != null && ad != null && isPrepared() && !isError()) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }


    /**
     * Takes a snapshot that can be passed back as showAd's second argument after the view is
     * recreated, or returns null when there is no ad. For example, if surfaceDestroyed stored 4200
     * and the player now reports 0, the snapshot holds 4200.
     */
    public final TrackerInfo getTrackerInfo() {
        if (ad == null) {
            return null;
        }
        TrackerInfo trackerInfo = new TrackerInfo();
        int position = getCurrentPosition();
        if (position == 0) {
            //last position
            position = lastPosition;
            AdLogger.getLogger().info(TAG, "try to set last current position:" + lastPosition);
        }
        trackerInfo.position = position;
        // The whole bit field is saved, so error, completed and paused-by-user states survive the
        // round trip.
        trackerInfo.state = playState;
        return trackerInfo;
    }

    /**
     * Fills the default display's metrics only for an Activity context; otherwise it returns null,
     * and the video sizing uses this view's own size.
     */
    private DisplayMetrics getWindowMetrics() {
        Context context = getContext();
        DisplayMetrics metrics = null;
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            metrics = new DisplayMetrics();
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }


    private boolean isCompleted() {
        return (playState & 0x100) == 0x100;
    }

    private boolean isError() {
        return (playState & 0x10000) == 0x10000;
    }

    /**
     * Clears preparing, prepared and completed, and sets playing so the next prepare starts on its
     * own. It also clears paused, turns off taps and hides the placeholder. The error bit is left
     * as it is; onPrepared clears it.
     */
    private void resetState() {
        AdLogger.getLogger().info(TAG, "reset state");
        updateStateFlags(1, 0);
        updateStateFlags(0x10, 0);
        updateStateFlags(0x100, 0);
        updateStateFlags(0x1000, 0x1000);
        this.setPausedState(false);
        controller.tapEnabled = false;
        controller.hidePlaceholder();
    }

    /**
     * Does nothing while paused or without a player; otherwise it requests audio focus before each
     * start, and the focus listener pauses on any loss.
     */
    private void startMedia() {
        AdLogger.getLogger().info(TAG, "start media player");
        if (isPaused()) {
            AdLogger.getLogger().info(TAG, "is paused state,not to start media");
            return;
        }
        if (mediaPlayer != null) {
            controller.playing = true;
            AdLogger.getLogger().info(TAG, "register audio focus");
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdLogger.getLogger().info(TAG, "register audio focus,sdk version greater than android O");
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .setAcceptsDelayedFocusGain(true)
                        .build();
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                AdLogger.getLogger().info(TAG, "register audio focus,sdk version below android O");
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            mediaPlayer.start();
        }
    }

    private void clearTasks() {
        try {
            AdLogger.getLogger().info(TAG, "clear tasks");
            this.adTasks.clear();
        } catch (Exception e) {
            e.printStackTrace();
            AdLogger.getLogger().info(TAG, "clear task failed," + e.getMessage());
        }
    }


    /**
     * Runs each queued task once, in queue order, removing it on success and keeping it on
     * failure. It does nothing while paused or while a dispatch is already running.
     */
    private void dispatchTasks() {
        if (isPaused()) {
            AdLogger.getLogger().info(TAG, "is paused,tasks not to dispatch");
            return;
        }
        if (dispatching) {
            AdLogger.getLogger().info(TAG, "task executor is running");
            return;
        }
        try {
            dispatching = true;
            AdLogger.getLogger().info(TAG, "dispatch tasks,current size:" + this.adTasks.size());
            Iterator<AdTask> iterator = adTasks.iterator();
            while (iterator.hasNext()) {
                AdTask task = iterator.next();
                // Null entries are skipped and stay in the list.
                if (task != null) {
                    if (task.tryExecute()) {
                        AdLogger.getLogger().info(TAG, "task execute success,remove from queue");
                        iterator.remove();
                    } else {
                        AdLogger.getLogger().info(TAG, "task can not executed,delay to execute");
                    }
                }
            }
            dispatching = false;
            AdLogger.getLogger().info(TAG, "dispatch tasks finished");
        } catch (Exception e) {
            AdLogger.getLogger().info(TAG, "the task may be executed,e:" + e);
        }
    }

    /**
     * Returns whether the view closed, in which case onClosed has fired; with no ad it returns
     * true without a callback. A non-video ad or an errored video always closes. Otherwise the
     * view closes only when the close button is visible, the video is not yet prepared, or it has
     * completed. For example, a type 1 video mid-play with close hidden returns false.
     */
    public final boolean handleClose() {
        if (ad == null) {
            return true;
        }
        boolean video = ad.getAdType() == 1 || ad.getAdType() == 2;
        if (!video) {
            if (callback != null) {
                callback.onClosed();
            }
            return true;
        }
        //video scene
        if (isError()) {
            if (callback != null) {
                callback.onClosed();
            }
            return true;
        }
        boolean close = controller.isCloseVisible() || !isPrepared() || isCompleted();
        // The interrupt report runs whatever the close decision turns out to be.
        recordCloseEvent();
        if (close) {
            if (callback != null) {
                callback.onClosed();
            }
        }
        return close;
    }

    /**
     * Reports an interrupted screen video only for type 2, only while it is prepared and not
     * completed, with the position and duration in milliseconds.
     */
    private void recordCloseEvent() {
        if (ad != null && ad.getAdType() == 2) {
            if (!isCompleted() && isPrepared()) {
                long currentPosition = getCurrentPosition();
                long duration = getDuration();
                AdLogger.getLogger().info(TAG, "record close event,currentPosition:" + currentPosition + ",duration:" + duration);
                AdEventReporter.reportVideoInterrupt(placementId, ad, currentPosition, duration);
            }
        }
    }

    private void setLastPosition(int lastPosition) {
        if (lastPosition < 0) {
            throw new IllegalArgumentException("position must not be low than 0");
        }
        this.lastPosition = lastPosition;
    }

    private void setPausedState(boolean paused) {
        AdLogger.getLogger().info(TAG, "set paused state,pause:" + paused);
        this.paused = paused;
    }

    public final void setCallback(TrackerCallback callback) {
        this.callback = callback;
    }

    public final void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * The first material text is the name and the second is the description, and a missing entry
     * becomes empty text. The icon is loaded twice on the controller's executor, once for the
     * playing toolbar and once for the finish panel.
     */
    private void setupInfo(Ad ad) {
        if (ad != null) {
            String name = "";
            String description = "";
            String[] txt = ad.getMaterialTxt();
            if (txt != null) {
                if (txt.length > 0) {
                    name = txt[0];
                }
                if (txt.length > 1) {
                    description = txt[1];
                }
            }
            String adAppIcon = ad.getAdAppIcon();
            if (adAppIcon != null && adAppIcon.length() > 0) {
                ImageLoadTask iconTask = new ImageLoadTask(controller.iconView, adAppIcon);
                controller.loadTasks.add(iconTask);
                iconTask.executeOnExecutor(controller.executor);
            }
            controller.nameView.setText(name);
            controller.descriptionView.setText(description);
            if (adAppIcon != null && adAppIcon.length() > 0) {
                ImageLoadTask finishIconTask = new ImageLoadTask(controller.finishIconView, adAppIcon);
                controller.loadTasks.add(finishIconTask);
                finishIconTask.executeOnExecutor(controller.executor);
            }
            controller.finishNameView.setText(name);
            controller.finishDescriptionView.setText(description);
        }
    }

    /**
     * Saved position in milliseconds and playState bits. writeToParcel and the Parcel constructor
     * must keep the same order, position then state.
     */
    public static final class TrackerInfo implements Parcelable {
        //current media position
        int position;
        //current state of video
        int state;

        TrackerInfo() {
        }

        TrackerInfo(Parcel in) {
            position = in.readInt();
            state = in.readInt();
        }

        public static final Creator<TrackerInfo> CREATOR = new Creator<TrackerInfo>() {
            public TrackerInfo createFromParcel(Parcel in) {
                return new TrackerInfo(in);
            }

            public TrackerInfo[] newArray(int size) {
                return new TrackerInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // For example, state 0x1010 prints isPrepared and isPlaying as true and the other
            // three as false.
            StringBuilder builder = new StringBuilder();
            builder.append("currentPosition:").append(position)
                    .append(",playState:").append(state)
                    .append(",isPreparing:").append((state & 1) == 1)
                    .append(",isPrepared:").append((state & 0x10) == 0x10)
                    .append(",isComplete:").append((state & 0x100) == 0x100)
                    .append(",isPlaying:").append((state & 0x1000) == 0x1000)
                    .append(",isError:").append((state & 0x10000) == 0x10000);
            return builder.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeInt(state);
        }
    }


    //task with ad
    final class AdTask {
        Ad ad;

        AdTask(Ad ad) {
            this.ad = ad;
        }

        /**
         * Returns true when the ad ran and can leave the queue, and false for a null ad or for a
         * video whose surface is not ready yet.
         */
        boolean tryExecute() {
            if (ad == null) {
                AdLogger.getLogger().info(TAG, "ad is null");
                return false;
            }
            boolean video = ad.getAdType() == 1 || ad.getAdType() == 2;
            if (video) {
                // Visibility is switched before the readiness check because a SurfaceView creates
                // its surface only once it is visible, which brings surfaceCreated, then
                // surfaceChanged and a retry.
                surfaceView.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
                if (!surfaceReady) {
                    AdLogger.getLogger().info(TAG, "video type,surface is not setup,delay,id:" + ad.getAdId());
                    return false;
                }
            } else {
                surfaceView.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
            }
            AdLogger.getLogger().info(TAG, "execute ad task,id:" + ad.getAdId());
            executeAd();
            return true;
        }

        /**
         * Videos try the cached file first and fall back to the URL only when playVideo returns
         * false; a URL that fails too reports a load failure. Types other than 1 and 2 are images
         * and discard any saved position.
         */
        private void executeAd() {
            controller.resetClickTimers();
            switch (ad.getAdType()) {
                case 1:
                    AdLogger.getLogger().info(TAG, "show reward video ad,video url:" + ad.getMaterialUrl());
                    String url = ad.getMaterialUrl();
                    //play video
                    notifyRequestSuccess();
                    // Local path of the preloaded copy of the video, if one was stored.
                    String path = AdPreloadService.getOfflineFilePath(url);
                    boolean exists = fileExists(path);
                    if (exists) {
                        AdLogger.getLogger().info(TAG, "use cache file:" + path);
                        boolean success = playVideo(path);
                        if (!success) {
                            AdLogger.getLogger().info(TAG, "play cache failed,use network link,path:" + path + ",url:" + url);
                            if (!playVideo(url)) {
                                notifyLoadFailed("play video ad failed");
                            }
                        }
                    } else {
                        AdLogger.getLogger().info(TAG, "no cache path,use network:" + url);
                        if (!playVideo(url)) {
                            notifyLoadFailed("play video ad failed");
                        }
                    }
                    break;
                case 2:
                    AdLogger.getLogger().info(TAG, "show screen video ad,video url:" + ad.getMaterialUrl());
                    // Follows the same cache-then-network steps as type 1.
                    String videoUrl = ad.getMaterialUrl();
                    //play video
                    notifyRequestSuccess();
                    String localPath = AdPreloadService.getOfflineFilePath(videoUrl);
                    boolean exist = fileExists(localPath);
                    if (exist) {
                        AdLogger.getLogger().info(TAG, "use cache file:" + localPath);
                        boolean success = playVideo(localPath);
                        if (!success) {
                            AdLogger.getLogger().info(TAG, "play cache failed,use network link,path:" + localPath + ",url:" + videoUrl);
                            if (!playVideo(videoUrl)) {
                                notifyLoadFailed("play video ad failed");
                            }
                        }
                    } else {
                        AdLogger.getLogger().info(TAG, "no cache path,use network:" + videoUrl);
                        if (!playVideo(videoUrl)) {
                            notifyLoadFailed("play video ad failed");
                        }
                    }
                    break;
                default:
                    //default is image
                    lastPosition = 0;
                    AdLogger.getLogger().info(TAG, "reset position:" + lastPosition);
                    AdLogger.getLogger().info(TAG, "show image ad,image url:" + ad.getMaterialUrl());
                    showImage(ad.getMaterialUrl());
                    break;
            }
        }
    }
}
