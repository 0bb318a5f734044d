/*
 * Preloads ads for offline use and manages what was preloaded. requestAd fetches the ad detail,
 * parses it with AdParser, reports it as received and passes it to a PreloadTask; saveAdData
 * writes an AdOffline row, and the lookup and delete methods read or remove rows together with
 * their material files. A static in-memory set of placement ids allows one preload per placement
 * at a time. Every table access goes through repository(), so without a repository or database the
 * lookups return empty values and the writes do nothing.
 */
package com.netease.leihuo.tracker.collector;

import android.content.Context;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.api.AdDetailRequest;
import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.image.PreloadTask;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.meta.AdOffline;
import com.netease.leihuo.tracker.repository.AdOfflineRepository;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.util.JsonUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Offline ads: one AdOffline row per placement, its material file under PreloadTask.cacheDir.
 */
public final class AdPreloadService {

    private static final String TAG = "AdPreloadService";

    /**
     * Placement ids with a preload in flight; it is touched only through setTaskRunning, which
     * holds the class lock.
     */
    private static final Set<String> runningTasks = new HashSet<>();

    private static AdOfflineRepository repository() {
        AdOfflineRepository repository = RepositoryManager.getInstance().getRepository(AdOfflineRepository.class);
        // A repository without a dbHelper counts as absent, so callers need only one null check.
        return repository == null || repository.dbHelper == null ? null : repository;
    }

    /**
     * False when the placement was already in that state.
     */
    public static synchronized boolean setTaskRunning(String placementId, boolean running) {
        // HashSet.add and remove return false when nothing changes, which makes this an atomic
        // test-and-set: a second start for the same placement gets false.
        return running ? runningTasks.add(placementId) : runningTasks.remove(placementId);
    }

    /**
     * Asks the service for the ad of the placement and hands it to a PreloadTask, which downloads
     * its material unless it is cached and overlay is false. While a task of the placement runs,
     * another request gives 1 at once.
     */
    public static void requestAd(final Context context, final String placementId, final boolean overlay, final PreloadCallback callback) {
        // Claiming the placement before the request means two overlapping calls for one placement
        // send a single request.
        if (!setTaskRunning(placementId, true)) {
            AdLogger.getLogger().info(TAG, "preload is running,placement:" + placementId);
            if (callback != null) {
                callback.callback(1);
            }
            return;
        }
        new AdDetailRequest(AppSettingsDao.getAppId(), placementId, EventParamBuilder.getDeviceInfo(context), new HttpRequest.Callback() {
            @Override
            public void onResult(String requestKey, HttpResult result) {
                try {
                    Ad ad = AdParser.parse(result);
                    AdEventReporter.reportAdReceive(requestKey, placementId, ad);
                    new PreloadTask(context, requestKey, placementId, ad, overlay, callback).execute();
                } catch (Exception e) {
                    AdLogger.getLogger().info(TAG, "preload failed," + e.getMessage());
                    // Only a failure releases the placement here; on success it is still marked as
                    // running when this callback returns.
                    setTaskRunning(placementId, false);
                    if (callback != null) {
                        callback.callback(1);
                    }
                }
            }
        }).execute();
    }

    public static void saveAdData(String placementId, String url, String adJson, String filePath) {
        AdOfflineRepository repository = repository();
        if (repository != null) {
            // createTime is stamped with the current wall-clock millis on every save.
            repository.dbHelper.execute("insert or replace into AdOffline(`placementId`,`url`,`raw`,`filePath`,`createTime`)values(?,?,?,?,?)",
                    new Object[]{placementId, url, adJson, filePath, System.currentTimeMillis()});
        }
    }

    /**
     * The file of the cached ad with that material url, or "".
     */
    public static String getOfflineFilePath(String url) {
        AdOfflineRepository repository = repository();
        AdOffline adOffline = repository == null ? null
                : repository.dbHelper.queryObject("select * from AdOffline where url=?", new String[]{url}, AdOffline.class);
        // A missing row and a row without a path both give the empty string, never null.
        return adOffline == null || adOffline.getFilePath() == null ? "" : adOffline.getFilePath();
    }

    /**
     * The cached ad of the placement while its file exists, else null.
     */
    public static Ad getAdByPlacementId(String placementId) {
        AdOfflineRepository repository = repository();
        AdOffline adOffline = repository == null ? null : repository.findByPlacementId(placementId);
        // A row whose file is gone counts as not cached, but the row itself stays in the table.
        if (adOffline == null || adOffline.getFilePath() == null || !new File(adOffline.getFilePath()).exists()) {
            return null;
        }
        return JsonUtil.fromJson(adOffline.getRaw(), Ad.class);
    }

    public static boolean isAdCached(String placementId) {
        return getAdByPlacementId(placementId) != null;
    }

    private static void delete(AdOfflineRepository repository, AdOffline adOffline) {
        // A failed file delete is only logged and the row is removed anyway; a null path skips the
        // file step.
        if (adOffline.getFilePath() != null && !new File(adOffline.getFilePath()).delete()) {
            AdLogger.getLogger().info(TAG, "delete file failed," + adOffline.getFilePath());
        }
        repository.delete(adOffline);
    }

    public static void deleteOfflineAd(String placementId) {
        AdOfflineRepository repository = repository();
        AdOffline adOffline = repository == null ? null : repository.findByPlacementId(placementId);
        if (adOffline != null) {
            delete(repository, adOffline);
        }
    }

    public static void clearAllOfflineAds() {
        AdOfflineRepository repository = repository();
        if (repository != null) {
            for (AdOffline adOffline : repository.findAll()) {
                delete(repository, adOffline);
            }
        }
    }

    public static void removeExpiredVideos(Context context) {
        // Resolves the material directory through PreloadTask, then cleans it against the table.
        removeExpiredVideos(PreloadTask.cacheDir(context));
    }

    /**
     * Deletes the material files in cacheDir that no row points to. Without the table nothing is
     * deleted.
     */
    public static void removeExpiredVideos(File cacheDir) {
        AdOfflineRepository repository = repository();
        // listFiles gives null when cacheDir does not exist or is not a directory.
        File[] files = cacheDir.listFiles();
        if (repository == null || files == null) {
            return;
        }
        Set<String> kept = new HashSet<>();
        List<AdOffline> all = repository.findAll();
        for (AdOffline adOffline : all) {
            kept.add(adOffline.getFilePath());
        }
        for (File file : files) {
            // Paths are compared as exact strings, so a file stays only if some row stores exactly
            // its absolute path; subdirectories are never touched.
            if (file.isFile() && !kept.contains(file.getAbsolutePath())) {
                AdLogger.getLogger().info(TAG, "remove expired video," + file.getAbsolutePath() + "," + file.delete());
            }
        }
    }
}
