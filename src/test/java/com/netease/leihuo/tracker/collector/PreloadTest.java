/*
 * Tests ad preloading through NativeAdApi against the AdServiceStub. It checks that only one
 * preload per placement runs at a time, and that a cached ad is downloaded again only with
 * overlay. It checks that ad ids and details survive the cache and a Parcel, and that deleteCache
 * and failed requests leave no files or AdOffline rows. Each test starts from a successful init of
 * demo_app.
 */
package com.netease.leihuo.tracker.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.TrackerTestBase;
import com.netease.leihuo.tracker.image.PreloadTask;
import com.netease.leihuo.tracker.internal.api.NativeAdApi;
import com.netease.leihuo.tracker.meta.AdOffline;
import com.netease.leihuo.tracker.repository.RepositoryManager;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreloadTest extends TrackerTestBase {

    private NativeAdApi api;

    @Before
    public void initialize() {
        // Init must return 0 before the api is made, so every test works on an initialized SDK.
        assertEquals(0, init("demo_app", true));
        api = loader.createNativeAdApi();
    }

    private List<Integer> preload(String placementId, boolean overlay) {
        // Returned at once and filled later by the callback, so callers await it rather than
        // reading it straight away.
        final List<Integer> results = new ArrayList<>();
        api.preload(app, placementId, overlay, new PreloadCallback() {
            @Override
            public void callback(int code) {
                results.add(code);
            }
        });
        return results;
    }

    private int preloadAndWait(String placementId, boolean overlay) {
        List<Integer> results = preload(placementId, overlay);
        // Waits for the first callback code: 0 means success, and 1 means refused or failed in
        // these tests.
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static int files(File dir) {
        // Counts only plain files, so the image subfolder doesn't add to the cache directory's
        // total. A missing directory counts as 0.
        File[] files = dir.listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    @Test
    public void preloadCachesTheAdUntilItIsDeleted() {
        File cacheDir = PreloadTask.cacheDir(app);
        // Not awaited, so this preload is still running when the next one for the same placement
        // starts.
        List<Integer> first = preload("reward_video", false);
        // one task per placement at a time
        assertEquals(1, preloadAndWait("reward_video", false));
        // The first request still finishes, with 0, after the second was refused with 1.
        await(() -> !first.isEmpty());
        assertEquals(0, (int) first.get(0));
        assertTrue(api.isLoaded("reward_video"));
        // The expected layout after one reward_video preload: one file at the top of the cache
        // directory and two under image.
        assertEquals(1, files(cacheDir));
        assertEquals(2, files(new File(cacheDir, "image")));
        assertEquals(1001L, AdPreloadService.getAdByPlacementId("reward_video").getAdId());
        // Events 11 and 14 are stored in the background after the preload, so they are awaited.
        await(() -> !stored("11").isEmpty() && !stored("14").isEmpty());

        // cached: nothing is downloaded unless overlay asks for it
        String cached = AdPreloadService.getOfflineFilePath(AdPreloadService.getAdByPlacementId("reward_video").getMaterialUrl());
        // Without overlay, a placement that is already cached answers 1.
        assertEquals(1, preloadAndWait("reward_video", false));
        // With overlay the preload succeeds again.
        assertEquals(0, preloadAndWait("reward_video", true));
        // The earlier path is gone while one file remains, so the overlay replaced the material.
        assertFalse(new File(cached).exists());
        assertEquals(1, files(cacheDir));
        assertTrue(api.isLoaded("reward_video"));

        // Deleting one placement removes its file and its loaded state.
        api.deleteCache("reward_video");
        assertFalse(api.isLoaded("reward_video"));
        assertEquals(0, files(cacheDir));
    }

    @Test
    public void adDataSurvivesTheCacheAndAParcelAndDeleteCacheClearsAll() {
        assertEquals(0, preloadAndWait("image_ad", false));
        assertEquals(0, preloadAndWait("screen_video", false));
        // These ids exceed the int range and must come back as full longs.
        assertEquals(3000000001L, AdPreloadService.getAdByPlacementId("image_ad").getAdId());
        assertEquals(3000000002L, AdPreloadService.getAdByPlacementId("image_ad").getAdSeriesId());
        assertEquals(3000000003L, AdPreloadService.getAdByPlacementId("image_ad").getAdCreativeId());
        // Writes the ad to a Parcel and reads it back, rewinding to position 0 before reading.
        Parcel parcel = Parcel.obtain();
        AdPreloadService.getAdByPlacementId("image_ad").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Ad copy = Ad.CREATOR.createFromParcel(parcel);
        assertEquals(3000000003L, copy.getAdCreativeId());
        // The details hold both a string and a list, and both must survive the Parcel.
        assertEquals("winter", copy.getDtls().get("campaign"));
        assertEquals(Arrays.asList("new", "rpg"), copy.getDtls().get("tags"));

        // Without a placement id, deleteCache clears every placement and all cached files.
        api.deleteCache();
        assertFalse(api.isLoaded("image_ad"));
        assertFalse(api.isLoaded("screen_video"));
        assertEquals(0, files(PreloadTask.cacheDir(app)));
    }

    @Test
    public void unknownPlacementOrFailedRequestCachesNothing() {
        // An unknown placement fails with 1 while the stub is still running.
        assertEquals(1, preloadAndWait("no_such_placement", false));
        // With the stub stopped, the next request cannot reach the service.
        stub.stop();
        assertEquals(1, preloadAndWait("image_ad", false));
        assertFalse(api.isLoaded("image_ad"));
        // A failed request must leave no AdOffline row behind.
        assertTrue(RepositoryManager.getInstance().dbHelper
                .queryList("select * from AdOffline", new String[]{}, AdOffline.class).isEmpty());
    }
}
