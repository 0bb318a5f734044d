/*
 * Downloads an image from a URL on a background thread, reusing a locally registered file when it
 * decodes, and shows the result in an ImageView on the main thread. downloadBitmap first asks
 * ImageCacheService for a local path, otherwise reads the HTTP body into memory, decodes it,
 * writes a PNG copy into cacheDir named by a hash of the URL and records the URL-to-path pair in
 * the ImageCache table. doInBackground runs downloadBitmap, onProgressUpdate logs percentage
 * changes, and onPostExecute puts the bitmap into the still-reachable view and notifies the
 * listener. The File constructor leaves view and listener null, for callers such as PreloadTask
 * that call downloadBitmap directly.
 */
package com.netease.leihuo.tracker.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.netease.leihuo.tracker.collector.ImageCacheService;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.repository.ImageCacheRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.util.HexUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片加载任务
 */

public final class ImageLoadTask extends AsyncTask {

    private String url;
    /**
     * Soft reference so the view can be reclaimed while the download runs; onPostExecute must cope
     * with get() returning null.
     */
    private SoftReference<ImageView> imageViewRef;
    private ImageLoadListener listener;

    /**
     * The "image" subdirectory of the app files dir or of the supplied dir; null when there is no
     * view, no context or no dir, and then decoded images are returned but not saved.
     */
    private File cacheDir;

    /**
     * 图片加载回调接口
     *
     * <p>
     * 负责接受任务完成的通知
     */
    public interface ImageLoadListener {

        /**
         * 图片展示完成
         */
        void onDisplayed();

        /**
         * 图片未成功展示
         *
         * @param reason 未成功的原因
         */
        void onError(String reason);
    }

    /**
     * 构造函数
     *
     * @param imageView 图片展示的View
     * @param url       图片URL
     */
    public ImageLoadTask(ImageView imageView, String url) {
        // Null listener: the bitmap is displayed but no one is told of success or failure.
        this(imageView, url, null);
    }

    /**
     * 构造函数
     *
     * @param imageView 图片展示的View
     * @param url       图片URL
     * @param listener  图片加载的回调
     */
    public ImageLoadTask(ImageView imageView, String url, ImageLoadListener listener) {
        this.url = url;
        this.imageViewRef = new SoftReference<ImageView>(imageView);
        this.listener = listener;
        if (imageView != null) {
            Context context = imageView.getContext();
            // With a null context cacheDir stays null, so nothing downloaded by this task is
            // written to disk.
            this.cacheDir = context == null ? null : new File(context.getFilesDir(), "image");
        }
    }

    /**
     * 构造函数
     *
     * @param dir 图片的存储路径
     * @param url 图片URL
     */
    public ImageLoadTask(File dir, String url) {
        this.url = url;
        // imageViewRef and listener stay null here, so if this task were executed, onPostExecute
        // would have no view to fill and no one to notify.
        this.cacheDir = dir == null ? null : new File(dir, "image");
    }

    /**
     * Hex of the MD5 digest of the URL bytes in the default charset, so one URL always maps to one
     * file name and a second save overwrites the first; if MD5 is unavailable the name is "image"
     * plus the current time, which differs on every call.
     */
    private static String hashName(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            return HexUtil.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "image" + System.currentTimeMillis();
        }
    }

    /**
     * 进行图片下载
     *
     * @return 下载的图片，如果下载失败返回null
     */
    protected final Bitmap downloadBitmap() {
        URL imageUrl;
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        String fileName;
        ByteArrayOutputStream bout = null;
        Bitmap bitmap = null;
        try {
            // A null or empty URL returns null before any cache lookup, network access or logging.
            if (url == null || url.length() == 0) {
                return null;
            }
            // A registered path is used only if it still decodes; a missing or corrupt file falls
            // through to a fresh download.
            String path = ImageCacheService.getLocalImagePath(url);
            if (path != null && path.length() != 0) {
                AdLogger.getLogger().info("ImageLoadTask", "use local file:" + path);
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            // Reset so the first progress update of this download is always logged.
            progressPercent = -1;
            AdLogger.getLogger().info("ImageLoadTask", "start connect to :" + url);
            imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            // Both timeouts are per operation, 60 s each; the overall limit is enforced in the
            // read loop.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.connect();
            AdLogger.getLogger().info("ImageLoadTask", "connected,check response code");
            // Any status other than 200 returns null without reading a body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AdLogger.getLogger().info("ImageLoadTask", "image data return false,code:" + conn.getResponseCode());
                return null;
            }

            // -1 when the server sends no length; then downloadSize never equals totalSize and
            // onProgressUpdate reports 0%.
            int totalSize = conn.getContentLength();
            long start = System.currentTimeMillis();
            AdLogger.getLogger().info("ImageLoadTask", "start to download,totalSize:" + totalSize);
            in = new BufferedInputStream(imageUrl.openStream());
            byte[] data = new byte[64 * 1024];
            int len = 0;
            bout = new ByteArrayOutputStream();
            while ((len = in.read(data)) > 0) {
                bout.write(data, 0, len);
                int downloadSize = bout.size();
                // Overall three-minute limit on the body, checked after each chunk: at 181 s with
                // 500,000 of 1,000,000 bytes read this throws, and the outer catch returns null; a
                // chunk that brings the size up to totalSize is never rejected.
                if (downloadSize != totalSize && System.currentTimeMillis() - start > 3 * 60 * 1000) {
                    throw new SocketTimeoutException("reach read timeout");
                }
                // Delivers {total, downloaded} to onProgressUpdate on the main thread.
                publishProgress(new Integer[]{totalSize, downloadSize});
            }
            // The whole body is held in memory and decoded at once; undecodable data returns null
            // and nothing is saved or registered.
            bitmap = BitmapFactory.decodeByteArray(bout.toByteArray(), 0, bout.size(), new BitmapFactory.Options());
            if (bitmap == null) {
                return null;
            }
            fileName = hashName(url);
            AdLogger.getLogger().info("ImageLoadTask", "prepare to save image,fileName:" + fileName);
            File imageFile = null;
            BufferedOutputStream bo = null;
            if (bitmap == null || fileName == null) {
                AdLogger.getLogger().info("ImageLoadTask", "save image failed,"
                        + "bitmap:" + bitmap + ","
                        + "fileName:" + fileName);
                return bitmap;
            }
            // Saving is best effort: any exception in this block is logged and the decoded bitmap
            // is still returned.
            try {
                if (cacheDir != null) {
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // Same URL, same file; FileOutputStream truncates any earlier copy.
                    imageFile = new File(cacheDir.getAbsolutePath(), fileName);
                    if (!imageFile.exists()) {
                        imageFile.createNewFile();
                    }
                    bo = new BufferedOutputStream(new FileOutputStream(imageFile));
                    // The file holds a PNG re-encoding of the decoded bitmap, not the bytes that
                    // were downloaded; PNG ignores the quality value.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bo);
                    bo.flush();
                    String remoteUrl = url;
                    String locPath = imageFile.getAbsolutePath();
                    if (remoteUrl == null || remoteUrl.length() == 0 || locPath == null || locPath.length() == 0) {
                        AdLogger.getLogger().info("ImageCacheService"
                                , "add image to file failed,"
                                        + "url or path is illegal,"
                                        + "url:" + remoteUrl + ","
                                        + "local path:" + locPath
                        );
                    } else {
                        AdLogger.getLogger().info("ImageCacheService"
                                , "add image cache,"
                                        + "url:" + remoteUrl + ","
                                        + "local path:" + locPath
                        );
                        // "insert or replace" keeps one row per url, so a repeat download updates
                        // path and updateTime instead of adding a row; without a repository or
                        // dbHelper the file is written but not recorded.
                        ImageCacheRepository repository = RepositoryManager.getInstance().getRepository(ImageCacheRepository.class);
                        if (repository != null) {
                            long updateTime = System.currentTimeMillis();
                            if (remoteUrl != null && remoteUrl.length() != 0 && locPath != null && repository.dbHelper != null) {
                                repository.dbHelper.execute("insert or replace into `ImageCache`(`url`,`path`,`updateTime`)values(?,?,?)", new Object[]{remoteUrl, locPath, updateTime});
                            }
                        }
                    }
                } else {
                    AdLogger.getLogger().info("ImageLoadTask", "image directory is empty");
                }
            } catch (Exception e) {
                AdLogger.getLogger().info("ImageLoadTask", "save image failed:" + e);
            } finally {
                if (bo != null) {
                    try {
                        bo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            AdLogger.getLogger().info("ImageLoadTask", "save image success");
            return bitmap;
        } catch (Exception e) {
            // Any failure from URL parsing, connecting, reading or the read timeout ends here as
            // null.
            AdLogger.getLogger().info("ImageLoadTask", "load image data failed," + e.getMessage());
            return null;
        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                    AdLogger.getLogger().info("ImageLoadTask", "close byte stream failed," + e.getMessage());
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AdLogger.getLogger().info("ImageLoadTask", "close input stream failed," + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    // getInputStream throws for error responses, so failures are ignored to let
                    // disconnect still run.
                    conn.getInputStream().close();
                } catch (Exception e) {
                    // ignored
                }
                conn.disconnect();
            }
        }
    }

    /**
     * 释放对View和回调的引用
     */
    public final void release() {
        // After release a finishing task neither touches the view nor calls back: get() returns
        // null and the listener check fails.
        if (imageViewRef != null) {
            imageViewRef.clear();
        }
        listener = null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Runs off the main thread; params are ignored.
        return downloadBitmap();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast holds because doInBackground only returns downloadBitmap's result, a Bitmap or
        // null.
        Bitmap bitmap = (Bitmap) result;
        super.onPostExecute(bitmap);
        ImageView imageView = null;
        AdLogger.getLogger().info("ImageLoadTask", "on post execute,callback is empty,hash:" + hashCode());

        // Null covers an empty URL, a non-200 response, a timeout, any exception and undecodable
        // data; these are not told apart to the listener.
        if (bitmap == null) {
            AdLogger.getLogger().info("ImageLoadTask", "no bitmap to display");
            if (listener != null) {
                listener.onError("no bitmap to display");
            }
        } else {
            // The view may have been reclaimed or released while downloading, which is reported as
            // an error rather than a display.
            imageView = imageViewRef == null ? null : imageViewRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                if (listener != null) {
                    listener.onDisplayed();
                }
            } else {
                if (listener != null) {
                    listener.onError("image view is not exists");
                }
            }
        }
    }

    /**
     * Last logged percent, reset by downloadBitmap and updated by onProgressUpdate; -1 means
     * nothing logged yet for this download.
     */
    private int progressPercent = -1;

    @Override
    protected final void onProgressUpdate(Object[] values) {
        Integer[] progress = (Integer[]) values;
        super.onProgressUpdate(progress);
        if (progress != null && progress.length == 2) {
            int total = progress[0];
            int current = progress[1];
            int percent = 0;
            // Integer percent, e.g. 65,536 of 200,000 bytes gives 32; an unknown or zero total
            // stays at 0.
            if (total > 0) {
                percent = current * 100 / total;
            }
            // Logs only on change, so several 64 KB chunks within one percent produce a single
            // line.
            if (percent != progressPercent) {
                AdLogger.getLogger().info("ImageLoadTask", "download percent:" + percent + "%");
            }
            progressPercent = percent;
        }
    }
}
