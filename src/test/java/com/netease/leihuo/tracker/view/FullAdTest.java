/*
 * Tests full-screen ads end to end under Robolectric. showFullAdView is called on a plain host
 * activity, the AdActivity intent it records is launched by hand, and the AdTrackerView inside is
 * driven through its surface, clicks, back presses and main-looper time. A TrackerCallback records
 * every callback as a string in calls, so tests can check order and counts. stub.received shows
 * what reached the charge endpoint. Video lengths come from ShadowMediaPlayer media info
 * registered for each data source before playback.
 */
package com.netease.leihuo.tracker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.leihuo.tracker.AdActivity;
import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.TrackerTestBase;
import com.netease.leihuo.tracker.collector.AdPreloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class FullAdTest extends TrackerTestBase {

    /**
     * Synchronized so it can be filled from whichever thread the SDK calls back on while the test
     * reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records each callback by name, and loadFailed keeps its message after a colon so tests can
     * match it.
     */
    private final TrackerCallback callback = new TrackerCallback() {
        @Override
        public void loadFailed(String message) {
            calls.add("loadFailed:" + message);
        }

        @Override
        public void onAdClicked() {
            calls.add("onAdClicked");
        }

        @Override
        public void onClosed() {
            calls.add("onClosed");
        }

        @Override
        public void onCompleted() {
            calls.add("onCompleted");
        }

        @Override
        public void onRequestSuccess() {
            calls.add("onRequestSuccess");
        }

        @Override
        public void onShowSuccess() {
            calls.add("onShowSuccess");
        }
    };
    private Activity host;
    /**
     * The running ad screen, replaced by show and rebuilt in place by turn.
     */
    private ActivityController<AdActivity> screen;

    @Before
    public void initialize() {
        assertEquals(0, init("demo_app", true));
        // A set-up host activity is needed because the SDK starts AdActivity from it.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Asks for the ad as a host app does and starts the screen that Android would start.
     */
    private AdTrackerView show(String placementId, boolean cacheOnly) {
        loader.createNativeAdApi().showFullAdView(host, placementId, cacheOnly, callback);
        // The ad request may run in the background, so this waits until an intent has been
        // recorded.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so later checks on the host see only newer
        // starts.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // setup runs create, start and resume, as Android would for the started screen.
        screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        return view();
    }

    private AdTrackerView view() {
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // The ad view is expected as the first child of the activity's content frame.
        return (AdTrackerView) content.getChildAt(0);
    }

    /**
     * The screen is made anew, as when the device turns.
     */
    private AdTrackerView turn() {
        // recreate destroys and rebuilds the activity, so the view must be looked up again.
        screen.recreate();
        return view();
    }

    private static void startSurface(AdTrackerView view) {
        // Robolectric makes no real surface, so creation and a 1080x1920 size change are called by
        // hand, then the looper runs what they posted.
        view.surfaceCreated(view.surfaceView.getHolder());
        view.surfaceChanged(view.surfaceView.getHolder(), 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long millis) {
        // Advances the paused main looper's clock, which also moves ShadowMediaPlayer playback
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleepPastClickThrottle() {
        try {
            // Waits 250 ms of real time so the next click isn't rejected as too soon after the
            // last one.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only VISIBLE counts as shown. GONE and INVISIBLE both count as hidden.
     */
    private static boolean shown(AdTrackerView view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int count(List<String> list, String item) {
        return Collections.frequency(list, item);
    }

    @Test
    public void imageAdShowsIsClickedAndClosesWithBack() throws Exception {
        AdTrackerView view = show("image_ad", false);
        await(() -> calls.contains("onShowSuccess"));
        assertEquals(1, count(calls, "onRequestSuccess"));
        // The image must have loaded into R.id.iv, and R.id.sv stays hidden.
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.iv)).getDrawable());
        assertFalse(shown(view, R.id.sv));
        // The Impress report reaches the charge endpoint in the background, so the stub's record
        // is polled.
        await(() -> stub.received("charge").toString().contains("\"event_name\":\"Impress\""));

        // A click reports onAdClicked at once and starts an ACTION_VIEW intent for the landing
        // page.
        view.findViewById(R.id.iv).performClick();
        assertTrue(calls.contains("onAdClicked"));
        Intent landing = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://example.com/game", landing.getDataString());
        await(() -> stub.received("charge").toString().contains("\"event_name\":\"Click\""));
        // The ad's tags from its details travel inside the click report as a JSON array.
        assertTrue(stub.received("charge").toString().contains("\"tags\":[\"new\",\"rpg\"]"));

        // Back on an image ad closes it at once: onClosed fires and the activity finishes.
        screen.get().onBackPressed();
        assertTrue(calls.contains("onClosed"));
        assertTrue(screen.get().isFinishing());
        // onShowSuccess was reported once, not again on the click or the close.
        assertEquals(1, count(calls, "onShowSuccess"));

        // the view's image threads end once idle
        Field executor = AdTrackerView.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor loads = (ThreadPoolExecutor) executor.get(view);
        await(() -> loads.getPoolSize() == 0);
    }

    @Test
    public void screenVideoCountsDownPlaysToItsEndAndShowsTheEndCard() {
        // Registers an 8000 ms video with no preparation delay for the URL the player will open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub.baseUrl() + "/media/video.mp4"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        AdTrackerView view = show("screen_video", false);
        startSurface(view);
        // Checked right after startSurface, without awaiting.
        assertTrue(calls.contains("onShowSuccess"));
        assertTrue(view.mediaPlayer.isPlaying());
        // A five-second countdown shows while the close button is hidden.
        assertEquals("5", ((TextView) view.findViewById(R.id.countdown)).getText().toString());
        assertFalse(shown(view, R.id.close));

        // closing is refused during the countdown, but the interrupt is reported
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        await(() -> !stored("12").isEmpty());

        // mute toggles, pause and play
        TextView volume = view.findViewById(R.id.volume);
        // Playback starts muted, and one click turns the sound on.
        assertEquals("Sound off", volume.getText().toString());
        volume.performClick();
        assertEquals("Sound on", volume.getText().toString());
        TextView playControl = view.findViewById(R.id.play);
        assertEquals("Pause", playControl.getText().toString());
        playControl.performClick();
        assertFalse(view.mediaPlayer.isPlaying());
        assertEquals("Play", playControl.getText().toString());
        // One second passes while paused, then the test waits past the click throttle before
        // resuming.
        play(1000);
        sleepPastClickThrottle();
        playControl.performClick();
        assertTrue(view.mediaPlayer.isPlaying());

        // Five more seconds of playback end the countdown: close appears and the countdown hides.
        play(5000);
        assertTrue(shown(view, R.id.close));
        assertFalse(shown(view, R.id.countdown));

        // leaving and coming back keeps the position
        int position = view.mediaPlayer.getCurrentPosition();
        // About 5000 ms have played, since the paused second didn't advance the position.
        assertTrue(position > 3000);
        // Pausing and resuming the activity must restore the position to within 500 ms.
        screen.pause();
        screen.resume();
        play(100);
        assertTrue(Math.abs(view.mediaPlayer.getCurrentPosition() - position) < 500);

        // The last 4000 ms run past the 8000 ms length, so onCompleted fires and event 10 is
        // stored.
        play(4000);
        assertTrue(calls.contains("onCompleted"));
        await(() -> !stored("10").isEmpty());
        // The end card shows the name and download button. The placeholder then covers the video
        // and the surface turns INVISIBLE.
        assertTrue(shown(view, R.id.finish_info));
        assertTrue(shown(view, R.id.download));
        assertEquals("Demo Game", ((TextView) view.findViewById(R.id.finish_name)).getText().toString());
        await(() -> shown(view, R.id.placeholder) && view.surfaceView.getVisibility() == View.INVISIBLE);

        view.findViewById(R.id.download).performClick();
        assertTrue(calls.contains("onAdClicked"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen.get()).getNextStartedActivity().getAction());

        // Destroying the activity releases the player and leaves the field null.
        screen.pause().stop().destroy();
        assertNull(view.mediaPlayer);
    }

    @Test
    public void cachedRewardVideoKeepsCloseHiddenUntilItsEnd() {
        // Preloads first, because this test shows with cacheOnly set.
        final List<Integer> preload = new ArrayList<>();
        loader.createNativeAdApi().preload(app, "reward_video", false, new PreloadCallback() {
            @Override
            public void callback(int code) {
                preload.add(code);
            }
        });
        await(() -> !preload.isEmpty());
        // The cached file path is the data source the player opens, so the 6000 ms info is
        // registered for it.
        String path = AdPreloadService.getOfflineFilePath(AdPreloadService.getAdByPlacementId("reward_video").getMaterialUrl());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));

        AdTrackerView view = show("reward_video", true);
        startSurface(view);
        assertTrue(view.mediaPlayer.isPlaying());
        assertFalse(shown(view, R.id.close));
        // A reward video starts with both close and play hidden.
        assertFalse(shown(view, R.id.play));
        // After 3100 ms the play control appears, but back still neither finishes the screen nor
        // closes the ad.
        play(3100);
        assertTrue(shown(view, R.id.play));
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        assertFalse(calls.contains("onClosed"));

        // Another 3000 ms ends the 6000 ms video, and only then does close show and work.
        play(3000);
        assertTrue(calls.contains("onCompleted"));
        assertTrue(shown(view, R.id.close));
        view.findViewById(R.id.close).performClick();
        assertTrue(calls.contains("onClosed"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void missingAdsGiveLoadFailed() {
        loader.createNativeAdApi().showFullAdView(host, "image_ad", true, callback);
        // Cache-only with nothing cached fails at once, so no await is needed.
        assertEquals("loadFailed:no cached ad data", calls.get(0));
        // An unknown placement fails after the request, with the 404 code in the message.
        loader.createNativeAdApi().showFullAdView(host, "no_such_placement", false, callback);
        await(() -> calls.size() == 2);
        assertTrue(calls.get(1).startsWith("loadFailed:request ad failed,code:404"));
        // Neither failure started the ad screen.
        assertNull(shadowOf(host).getNextStartedActivity());

        // a video that the player can't open
        show("reward_video", false);
        // No media info is registered for this video in this test, and loadFailed is expected as
        // the last call.
        startSurface(view());
        assertEquals("loadFailed:play video ad failed", calls.get(calls.size() - 1));
    }

    @Test
    public void turnedScreenResumesTheVideoAndKeepsItsEndCard() {
        // The same DataSource is reused, so the second registration replaces the first.
        DataSource video = DataSource.toDataSource(stub.baseUrl() + "/media/video.mp4");
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Plays two seconds on the first screen before turning.
        startSurface(show("screen_video", false));
        play(2000);

        // the surface goes while the new screen's player still prepares
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(8000, 500));
        AdTrackerView view = turn();
        startSurface(view);
        // Destroying and recreating the surface during preparation must not lose the saved
        // position.
        view.surfaceDestroyed(view.surfaceView.getHolder());
        startSurface(view);
        play(500);
        // The rebuilt screen resumes near 2000 ms rather than starting over.
        assertTrue(Math.abs(view.mediaPlayer.getCurrentPosition() - 2000) < 500);
        // 6500 ms more carries the 8000 ms video past its end.
        play(6500);
        assertTrue(calls.contains("onCompleted"));

        // turned after its end, the screen shows the end card and doesn't play again
        view = turn();
        startSurface(view);
        // After completion the new screen shows the end card and close, makes no player, and
        // doesn't report onCompleted again.
        assertTrue(shown(view, R.id.finish_info));
        assertTrue(shown(view, R.id.close));
        assertNull(view.mediaPlayer);
        assertEquals(1, count(calls, "onCompleted"));
        // None of the turns reported a load failure.
        assertFalse(calls.toString().contains("loadFailed"));
    }
}
