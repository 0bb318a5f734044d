/*
 * Binds the widgets of the ad layout and keeps their visibility and labels in step with the
 * playback state held in its public flags. User taps go through one ClickThrottle and are
 * forwarded to the ControlListener; a tap on the surface view toggles the toolbar, but only while
 * tapEnabled. Three Runnables run on the main-thread handler: revealTask shows the play control
 * and toolbar, autoHideTask hides the toolbar after a delay, and progressTask drives the close
 * countdown. The views are changed directly, so calls into this class belong on the Android UI
 * thread.
 */
package com.netease.leihuo.tracker.collector;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.click.ClickThrottle;
import com.netease.leihuo.tracker.image.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The controls over the ad in layout_ad_tracker. Clicks go through a ClickThrottle and reach the
 * view as ControlListener calls.
 */
public final class AdViewController {

    /**
     * Seconds a screen video (type 2) counts down before its close control shows.
     */
    private static final int COUNTDOWN_SECONDS = 5;

    /**
     * Milliseconds the toolbar stays up after showBottomToolbar before autoHideTask hides it, when
     * autoHideEnabled is true.
     */
    private static final long AUTO_HIDE_DELAY = 3000L;

    public interface ControlListener {
        void onCloseRequested();

        void onPlayRequested();

        void onPauseRequested();

        void onMuteRequested();

        void onUnmuteRequested();

        void onLinkClicked();

        void onInfoReset();

        void onInfoRefresh();
    }

    public interface LoadListener {
        void onPlaceholderHidden();

        void onPlaceholderShown();
    }

    /**
     * Bound to the main looper, so every posted task runs on the UI thread whichever thread posts
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<ImageLoadTask> loadTasks = new ArrayList<>();
    /**
     * The platform's shared AsyncTask pool, not one owned by this controller.
     */
    public final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

    public final ImageView placeholderView;
    public final ImageView iconView;
    public final ImageView finishIconView;
    public final TextView nameView;
    public final TextView descriptionView;
    public final TextView finishNameView;
    public final TextView finishDescriptionView;

    private final View maskView;
    private final View finishInfoView;
    private final View downloadView;
    private final View gameInfoView;
    private final View toolbarView;
    private final View volumeAndProgressView;
    private final TextView volumeView;
    private final TextView playView;
    private final ProgressBar progressBar;
    private final TextView countdownView;
    private final View closeView;

    private final ControlListener listener;
    private final ClickThrottle clickThrottle = new ClickThrottle();

    /**
     * controlsShown follows the toolbar as surface taps and autoHideTask change it; revealTask
     * shows the toolbar without setting it.
     */
    public boolean autoHideEnabled = true;
    public boolean controlsShown;
    public boolean tapEnabled;
    public boolean revealed;
    /**
     * True while the video plays.
     */
    public boolean playing;
    /**
     * Starts false, so the first volume tap mutes.
     */
    private boolean muted;
    /**
     * Decremented by progressTask and reset by no method here, so a second countdown resumes where
     * the first stopped.
     */
    private int countdown = COUNTDOWN_SECONDS;

    /**
     * Shows the play control of a reward video and its toolbar.
     */
    public final Runnable revealTask = new Runnable() {
        @Override
        public void run() {
            revealed = true;
            // revealed is set first so that later setPlaying calls keep the play control visible.
            setPlayVisibility(true);
            showBottomToolbar();
        }
    };

    public final Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            toolbarView.setVisibility(View.GONE);
            controlsShown = false;
        }
    };

    /**
     * Counts down once a second, then shows close. Stops once close shows by other means.
     */
    public final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps a single countdown chain even if run() is also
            // called or posted from elsewhere.
            handler.removeCallbacks(this);
            if (isCloseVisible()) {
                setCountdownVisibility(View.INVISIBLE);
            } else if (countdown > 0) {
                setCountdownVisibility(View.VISIBLE);
                countdownView.setText(String.valueOf(countdown));
                countdown--;
                handler.postDelayed(this, 1000L);
            } else {
                setCountdownVisibility(View.INVISIBLE);
                setCloseVisibility(View.VISIBLE);
            }
        }
    };

    public AdViewController(View root, ControlListener listener) {
        this.listener = listener;
        placeholderView = root.findViewById(R.id.placeholder);
        iconView = root.findViewById(R.id.icon);
        finishIconView = root.findViewById(R.id.finish_icon);
        nameView = root.findViewById(R.id.name);
        descriptionView = root.findViewById(R.id.description);
        finishNameView = root.findViewById(R.id.finish_name);
        finishDescriptionView = root.findViewById(R.id.finish_description);
        maskView = root.findViewById(R.id.mask);
        finishInfoView = root.findViewById(R.id.finish_info);
        downloadView = root.findViewById(R.id.download);
        gameInfoView = root.findViewById(R.id.game_info);
        toolbarView = root.findViewById(R.id.toolbar);
        volumeAndProgressView = root.findViewById(R.id.volume_progress);
        volumeView = root.findViewById(R.id.volume);
        playView = root.findViewById(R.id.play);
        progressBar = root.findViewById(R.id.progress);
        countdownView = root.findViewById(R.id.countdown);
        closeView = root.findViewById(R.id.close);

        // All bindings share one ClickThrottle, whose recorded click times resetClickTimers
        // clears.
        clickThrottle.bind(closeView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdViewController.this.listener.onCloseRequested();
            }
        });
        clickThrottle.bind(volumeView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVolume();
            }
        });
        clickThrottle.bind(playView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read before setPlaying flips it, so the listener gets the request
                // that matches the new label: a tap while playing shows Play and asks to pause.
                boolean wasPlaying = playing;
                setPlaying(!wasPlaying);
                if (wasPlaying) {
                    AdViewController.this.listener.onPauseRequested();
                } else {
                    AdViewController.this.listener.onPlayRequested();
                }
            }
        });
        View.OnClickListener linkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdViewController.this.listener.onLinkClicked();
            }
        };
        clickThrottle.bind(downloadView, linkListener);
        // The download button and the finish card both open the same link.
        clickThrottle.bind(finishInfoView, linkListener);
        clickThrottle.bind(root.findViewById(R.id.sv), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until tapEnabled is set, taps on the surface change nothing and reach no
                // listener.
                if (!tapEnabled) {
                    return;
                }
                if (controlsShown) {
                    toolbarView.setVisibility(View.GONE);
                    controlsShown = false;
                    AdViewController.this.listener.onInfoReset();
                } else {
                    // Showing goes through showBottomToolbar so that a fresh auto-hide is
                    // scheduled; hiding cancels nothing, so a pending autoHideTask just hides an
                    // already hidden toolbar.
                    showBottomToolbar();
                    controlsShown = true;
                    AdViewController.this.listener.onInfoRefresh();
                }
            }
        });
    }

    private static void show(View view, boolean visible) {
        // GONE rather than INVISIBLE, so hidden views give up their layout space; countdown and
        // close take an int so callers can choose INVISIBLE.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showProgress(float progress) {
        progressBar.setVisibility(View.VISIBLE);
        // progress is a fraction of the bar: with a max of 100, 0.375 gives 37, because the cast
        // truncates.
        progressBar.setProgress((int) (progress * progressBar.getMax()));
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void setDownloadVisibility(boolean visible) {
        show(downloadView, visible);
    }

    public void setMaskVisibility(boolean visible) {
        show(maskView, visible);
    }

    public void setFinishInfoVisibility(boolean visible) {
        show(finishInfoView, visible);
    }

    public void setVolumeAndProgressVisibility(boolean visible) {
        show(volumeAndProgressView, visible);
    }

    public void setGameInfoVisibility(boolean visible) {
        show(gameInfoView, visible);
    }

    public void setVolumeVisibility(boolean visible) {
        show(volumeView, visible);
    }

    public void setPlayVisibility(boolean visible) {
        show(playView, visible);
    }

    public void setCountdownVisibility(int visibility) {
        countdownView.setVisibility(visibility);
    }

    public void setCloseVisibility(int visibility) {
        closeView.setVisibility(visibility);
    }

    public boolean isCloseVisible() {
        return closeView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the toolbar; while autoHideEnabled it hides again after a while.
     */
    public void showBottomToolbar() {
        toolbarView.setVisibility(View.VISIBLE);
        // Cancelling the pending hide first restarts the 3000 ms window from this call instead of
        // an earlier one.
        handler.removeCallbacks(autoHideTask);
        if (autoHideEnabled) {
            handler.postDelayed(autoHideTask, AUTO_HIDE_DELAY);
        }
    }

    public void hidePlaceholder() {
        placeholderView.setVisibility(View.GONE);
    }

    /**
     * The play control offers "Pause" while playing and "Play" while paused; it shows once the
     * controls are revealed.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        playView.setText(playing ? R.string.tracker_pause : R.string.tracker_play);
        playView.setBackgroundResource(playing ? R.color.tracker_pause : R.color.tracker_play);
        // Visibility follows revealed, not playing, so the control stays gone until revealTask
        // runs, whatever the playing state.
        setPlayVisibility(revealed);
    }

    public void toggleVolume() {
        muted = !muted;
        // The label and colour change before the listener hears of the toggle.
        volumeView.setText(muted ? R.string.tracker_sound_off : R.string.tracker_sound_on);
        volumeView.setBackgroundResource(muted ? R.color.tracker_sound_off : R.color.tracker_sound_on);
        if (muted) {
            listener.onMuteRequested();
        } else {
            listener.onUnmuteRequested();
        }
    }

    public void resetClickTimers() {
        for (int i = 0; i < clickThrottle.bindings.size(); i++) {
            // Zeroing each lastClickTime affects every view bound in the constructor, the surface
            // tap included.
            clickThrottle.bindings.valueAt(i).lastClickTime = 0;
        }
    }
}
