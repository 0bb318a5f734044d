/*
 * Downloads an ad's material file into app storage on a background thread, registers it with
 * AdPreloadService, then fetches the end image and app icon through ImageLoadTask and reports how
 * long each step took. The constructor fixes a fresh destination file under the "tracker" dir;
 * doPreload returns 0 once the material is downloaded and saved, and 1 when there is no ad, no
 * URL, a cached copy already exists or the download fails. onPostExecute clears the placement's
 * running flag and hands the result code to the callback. PreloadTimeInfo gathers start times and
 * elapsed times across the steps, with -1 for a failed step, and is sent as a cache_time event.
 */
package com.netease.leihuo.tracker.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.netease.leihuo.tracker.Ad;
import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.collector.AdEventReporter;
import com.netease.leihuo.tracker.collector.AdPreloadService;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;
import com.netease.leihuo.tracker.meta.PreloadTimeInfo;
import com.netease.leihuo.tracker.util.HexUtil;
import com.netease.leihuo.tracker.util.JsonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 素材预加载任务
 *
 */
public final class PreloadTask extends AsyncTask {

    /**
     * May be null; the result is then only used to clear the running flag.
     */
    private PreloadCallback callback;
    private Ad ad;
    private String placement;
    /**
     * Download target chosen at construction; deleted again if the download fails.
     */
    private File materialFile;
    private File cacheDir;
    private boolean forceDownload;
    /**
     * Filled step by step in doPreload and read back for the cache_time event.
     */
    private PreloadTimeInfo timeInfo;

    /**
     * 构造函数
     *
     * @param context       Android的Context
     * @param requestId     发起预加载的广告请求ID
     * @param placement     广告位ID
     * @param ad            广告对象
     * @param forceDownload 无论之前是否已经下载，都强制进行下载
     * @param callback      广告加载完成回调
     */
    public PreloadTask(Context context, String requestId, String placement, Ad ad, boolean forceDownload, PreloadCallback callback) {
        // ad and context must be non-null: both are dereferenced below before any check.
        this.callback = callback;
        this.ad = ad;
        this.placement = placement;
        cacheDir = cacheDir(context);
        // The directory is created up front so the FileOutputStream in doPreload can open the
        // file.
        this.cacheDir.mkdirs();
        // tempName mixes in the current time, so every task writes a new file even for a URL
        // already downloaded, and a forced download never overwrites a registered copy.
        this.materialFile = new File(cacheDir, tempName(this.ad.getMaterialUrl()));
        this.forceDownload = forceDownload;

        this.timeInfo = new PreloadTimeInfo();
        this.timeInfo.setAd(ad);
        this.timeInfo.setRequestId(requestId);
    }

    /**
     * 返回当前视频缓存路径
     *
     * @param context 上下文
     * @return 缓存路径
     */
    public static File cacheDir(Context context) {
        // Static so the same directory can be found without a task; doPreload also passes it to
        // removeExpiredVideos.
        return new File(context.getFilesDir(), "tracker");
    }

    private Integer doPreload() {
        // 0: success;1:nothing downloaded
        if (this.ad == null) {
            return 1;
        }
        URL materialUrl;
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        String url = ad.getMaterialUrl();
        // Missing URL or target returns 1 without touching the network.
        if (url == null || url.length() == 0 || materialFile == null) {
            AdLogger.getLogger().info("LoadTask", "argument illegal");
            return 1;
        }
        if (!forceDownload) {
            // 检查是否已经下载过，非强制下载需要检查
            String path = AdPreloadService.getOfflineFilePath(url);
            // Only an existing, readable file counts as cached; otherwise the material is
            // downloaded again.
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                AdLogger.getLogger().info("LoadTask", "file already cached, dest path:" + path);
                return 1;
            }
        }
        try {
            // Reset so the first progress update of this download is logged.
            lastPercent = -1;
            long loadStart = System.currentTimeMillis();
            // Start time is taken before connecting, so the consume time includes connection
            // setup.
            timeInfo.setMaterialStartTime(loadStart);

            AdLogger.getLogger().info("LoadTask", "start to connected,url:" + url);
            materialUrl = new URL(url);
            conn = (HttpURLConnection) materialUrl.openConnection();
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.connect();

            AdLogger.getLogger().info("LoadTask", "connected,check response code");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AdLogger.getLogger().info("LoadTask", "video data return false,code:" + conn.getResponseCode() + "," + conn.getResponseMessage());
                // Thrown so a non-200 response shares the failure path below: partial file
                // deleted, time -1, anomaly reported, result 1.
                throw new RuntimeException();
            }
            // -1 when the server sends no length, which also keeps the timeout check below armed
            // for the whole download.
            long totalSize = conn.getContentLength();
            long start = System.currentTimeMillis();

            AdLogger.getLogger().info("LoadTask", "start to download,totalSize:" + totalSize);
            in = new BufferedInputStream(materialUrl.openStream());
            byte[] data = new byte[64 * 1024];
            int len;
            out = new BufferedOutputStream(new FileOutputStream(materialFile));
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
                // Counts bytes that have reached the file; chunks smaller than the
                // BufferedOutputStream buffer may still be held in memory, so this can lag what
                // has been read.
                long downloadSize = materialFile.length();
                // Overall three-minute limit, checked after each chunk; the exception takes the
                // failure path.
                if (downloadSize != totalSize && System.currentTimeMillis() - start > 3 * 60 * 1000) {
                    throw new SocketTimeoutException("reach read timeout");
                }
                publishProgress(new Long[]{totalSize, downloadSize});
            }
            // A failed final flush (storage full) takes the failure path, so no truncated file is
            // registered.
            out.flush();
            // Sent after the flush so the last logged value is 100% even when the on-disk size
            // lagged; with an unknown total it stays 0%.
            publishProgress(new Long[]{totalSize, totalSize});
            long end = System.currentTimeMillis();
            timeInfo.setMaterialConsumeTime(end - loadStart);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (materialFile != null) {
                    // Removes the partial file so nothing incomplete remains in the cache dir.
                    materialFile.delete();
                }
            } catch (Exception e2) {
                AdLogger.getLogger().info("LoadTask", "release target file");
            }
            timeInfo.setMaterialConsumeTime(-1);
            // The message is null for the bare RuntimeException thrown on a non-200 response.
            AdEventReporter.reportAnomalousEvent("preload_failed", e.getMessage());
            return 1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    // getInputStream throws for error responses; ignored so disconnect still runs.
                    conn.getInputStream().close();
                } catch (Exception e) {
                    // ignored
                }
                conn.disconnect();
            }
        }
        // save
        String adJson = JsonUtil.toJson(ad);
        // Reached only after a successful download: the ad is stored as JSON together with its
        // placement, URL and absolute file path.
        AdPreloadService.saveAdData(placement, url, adJson, materialFile.getAbsolutePath());
        AdLogger.getLogger().info("LoadTask", "download finished,file store to " + materialFile.getAbsolutePath());
        // clear expire
        AdPreloadService.removeExpiredVideos(cacheDir);

        // end image
        AdLogger.getLogger().info("LoadTask", "download video end image," + ad.getVideoEndImageUrl());
        long imageStart = System.currentTimeMillis();
        timeInfo.setEndImageStartTime(imageStart);
        // Synchronous on this background thread; the image is saved under cacheDir/image. A
        // failure, including a null or empty URL, only records -1 and does not change the result.
        Bitmap endImage = new ImageLoadTask(cacheDir, ad.getVideoEndImageUrl()).downloadBitmap();
        if (endImage != null) {
            long imageEnd = System.currentTimeMillis();
            timeInfo.setEndImageConsumeTime(imageEnd - imageStart);
        } else {
            timeInfo.setEndImageConsumeTime(-1);
        }

        // app icon image
        AdLogger.getLogger().info("LoadTask", "download app icon image," + ad.getAdAppIcon());
        long iconLoadStart = System.currentTimeMillis();
        timeInfo.setIconStartTime(iconLoadStart);
        // Same handling as the end image: -1 on failure, no effect on the return value.
        Bitmap appIcon = new ImageLoadTask(cacheDir, ad.getAdAppIcon()).downloadBitmap();
        if (appIcon != null) {
            long iconEnd = System.currentTimeMillis();
            timeInfo.setIconConsumeTime(iconEnd - iconLoadStart);
        } else {
            timeInfo.setIconConsumeTime(-1);
        }

        // report cache time
        PreloadTimeInfo info = this.timeInfo;
        if (info != null) {
            Ad reportAd = info.getAd();
            if (reportAd != null) {
                // Times are epoch milliseconds for starts and milliseconds for durations, -1
                // marking a failed step.
                Map<String, Object> params = new HashMap<>();
                params.put("request_id", info.getRequestId());
                params.put("ad_app_id", reportAd.getAdAppId());
                params.put("ad_id", reportAd.getAdId());
                params.put("ad_creative_id", reportAd.getAdCreativeId());
                params.put("material_start_time", info.getMaterialStartTime());
                params.put("material_use_time", info.getMaterialConsumeTime());
                params.put("icon_start_time", info.getIconStartTime());
                params.put("icon_use_time", info.getIconConsumeTime());
                params.put("end_img_start_time", info.getEndImageStartTime());
                params.put("end_img_use_time", info.getEndImageConsumeTime());
                // Without a loader the event is dropped and the preload still counts as a success.
                DynamicLoader loader = DynamicLoaderFactory.getLoader();
                if (loader != null) {
                    loader.event("14", "cache_time", params);
                }
            }
        }

        // Success reflects the material alone; the end image and icon may have failed.
        return 0;
    }

    /**
     * The current time is appended before hashing, so a URL plus 1000 and the same URL plus 1001
     * give different names; if MD5 is unavailable the name is "media" plus the time.
     */
    private static String tempName(String url) {
        url += System.currentTimeMillis();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            return HexUtil.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "media" + System.currentTimeMillis();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Runs off the main thread; params are ignored.
        return doPreload();
    }

    @Override
    protected final void onPostExecute(Object value) {
        Integer result = (Integer) value;
        super.onPostExecute(result);
        // The running flag is cleared on every completion, success or not, before the callback
        // sees the code.
        AdPreloadService.setTaskRunning(placement, false);
        if (result != null && callback != null) {
            callback.callback(result);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Last logged percent; -1 means nothing logged yet for this download.
     */
    private int lastPercent = -1;

    @Override
    protected final void onProgressUpdate(Object[] values) {
        Long[] progress = (Long[]) values;
        super.onProgressUpdate(progress);
        if (progress != null && progress.length == 2) {
            long total = progress[0];
            long current = progress[1];
            int percent = 0;
            if (total > 0) {
                // Computed in long before the cast, e.g. 2,500,000 of 10,000,000 bytes gives 25;
                // an unknown total stays at 0.
                percent = (int) (current * 100 / total);
            }
            if (percent != lastPercent) {
                AdLogger.getLogger().info("LoadTask", "download percent:" + percent + "%");
            }
            lastPercent = percent;
        }
    }
}
