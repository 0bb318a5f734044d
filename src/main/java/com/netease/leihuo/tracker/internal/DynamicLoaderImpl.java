/*
 * Initializes and runs an ad-tracking service. The public init checks the app id against the
 * server, then fetches a token, then stores the settings, starts three workers and queues a
 * cleanup task on a single-thread executor. Each step runs only if the one before it succeeded,
 * and the listener gets the first nonzero code or 0. The shutdown flag comes from the app-id
 * check. While it is set, the factory methods return the fallback proxy and event drops calls.
 * event also drops calls until the whole chain has set initialized, and otherwise builds an Event
 * and queues it for the persistent worker; destroy stops the workers and releases the database and
 * executor.
 */
package com.netease.leihuo.tracker.internal;

import android.content.Context;
import android.support.annotation.Keep;

import com.netease.leihuo.tracker.AdActivity;
import com.netease.leihuo.tracker.InitializeListener;
import com.netease.leihuo.tracker.api.AppIdCheckRequest;
import com.netease.leihuo.tracker.api.TokenListRequest;
import com.netease.leihuo.tracker.impl.AdTrackerController;
import com.netease.leihuo.tracker.impl.FallbackApiFactory;
import com.netease.leihuo.tracker.impl.NativeAdApiImpl;
import com.netease.leihuo.tracker.impl.NativeAdEventApiImpl;
import com.netease.leihuo.tracker.impl.NativeAdSettingApiImpl;
import com.netease.leihuo.tracker.collector.AdPreloadService;
import com.netease.leihuo.tracker.collector.GeoIpUpdater;
import com.netease.leihuo.tracker.collector.LocationHelper;
import com.netease.leihuo.tracker.db.Database;
import com.netease.leihuo.tracker.http.HttpRequest;
import com.netease.leihuo.tracker.http.HttpResult;
import com.netease.leihuo.tracker.internal.api.NativeAdApi;
import com.netease.leihuo.tracker.internal.api.NativeAdEventApi;
import com.netease.leihuo.tracker.internal.api.NativeAdSettingApi;
import com.netease.leihuo.tracker.internal.api.NativeAdTrackerApi;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.worker.EventInsertWorker;
import com.netease.leihuo.tracker.worker.InstantUploadWorker;
import com.netease.leihuo.tracker.worker.NormalUploadWorker;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.meta.ImageCache;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.ImageCacheRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomStringUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@Keep
public class DynamicLoaderImpl implements DynamicLoader {

    private static final String TAG = "ad service";

    /**
     * Channel stored when init receives a null channel.
     */
    private static final String DEFAULT_CHANNEL = "leihuo";

    /**
     * Its eventQueue receives every event built by event, and its dateFormat formats each event's
     * time.
     */
    private EventInsertWorker persistentWorker = new EventInsertWorker();

    /**
     * Also handed to NativeAdSettingApiImpl, so the settings API shares this worker.
     */
    private NormalUploadWorker uploadWorker = new NormalUploadWorker();

    private InstantUploadWorker instantUploadWorker = new InstantUploadWorker();

    /**
     * Set true only after the app-id check, the token fetch and the private init all succeed;
     * event drops calls while it is false.
     */
    AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Written only by checkAppId; read by the private init, the factory methods and event.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * Lazily created by the synchronized factories and reused until this object is gone.
     */
    private NativeAdApi nativeAdApi;
    private NativeAdSettingApi nativeAdSettingApi;
    private NativeAdEventApi nativeAdEventApi;
    /**
     * Its proxy is what every factory method returns while the service is shut down.
     */
    private FallbackApiFactory fallbackProxy = new FallbackApiFactory();

    /**
     * resultCode 0 means success, 1 a failed request or bad response, 3 a shutdown reported by the
     * server; content holds the token on success or an error text.
     */
    interface ResultCallback<T> {
        void onResult(int resultCode, T content);
    }

    /**
     * Lets init accept a null listener: callbacks are forwarded only when one was given.
     */
    final class ListenerWrapper implements InitializeListener {
        private InitializeListener listener;

        ListenerWrapper(InitializeListener listener) {
            this.listener = listener;
        }

        @Override
        public final void callback(int code) {
            if (listener != null) {
                listener.callback(code);
            }
        }
    }

    /**
     * Reports 0 when the app id is accepted and 1 for a failed request, a non-200 body code or
     * unparsable JSON. When detectSwitch is true, it may also report 3 and leave the service shut
     * down.
     */
    private void checkAppId(String appId, final boolean detectSwitch, final ResultCallback<String> callback) {
        AppIdCheckRequest request = new AppIdCheckRequest(appId, new HttpRequest.Callback() {
            @Override
            public final void onResult(String requestKey, HttpResult result) {
                // Three checks must all pass: a result exists, the HTTP status is 200, and no
                // exception was recorded.
                if (result != null && result.code == HttpURLConnection.HTTP_OK && result.exception == null) {
                    try {
                        JSONObject json = new JSONObject(result.content);
                        int code = json.getInt("code");
                        // This is the code inside the JSON body, checked separately from the HTTP
                        // status. A missing "code" key throws and is reported as an illegal
                        // response.
                        if (code == CODE_SUCCESS) {
                            JSONObject data = json.optJSONObject("data");
                            if (detectSwitch) {
                                // The switch defaults to on: a missing data object or a missing
                                // "switch" key keeps the service running; only an explicit false
                                // shuts it down.
                                if (data == null || data.optBoolean("switch", true)) {
                                    setShutdown(false);
                                    callback.onResult(0, null);
                                } else {
                                    setShutdown(true);
                                    callback.onResult(3, "ad service is shutdown");
                                }
                            } else {
                                setShutdown(false);
                                callback.onResult(0, null);
                            }
                        } else {
                            // The raw response body is passed on as the error text.
                            callback.onResult(1, result.content);
                        }
                    } catch (Exception e) {
                        callback.onResult(1, "response is illegal");
                    }
                } else {
                    // With a result whose exception is null, string concatenation makes the
                    // message the text "null".
                    callback.onResult(1, result == null ? "" : ("" + result.exception));
                }
            }
        });
        request.execute();
    }

    /**
     * Same request and response checks as checkAppId, but on success it delivers the token from
     * data.token.
     */
    final void getToken(String appId, final ResultCallback<String> callback) {
        TokenListRequest request = new TokenListRequest(appId, new HttpRequest.Callback() {
            @Override
            public final void onResult(String requestKey, HttpResult result) {
                if (result != null && result.code == HttpURLConnection.HTTP_OK && result.exception == null) {
                    try {
                        JSONObject json = new JSONObject(result.content);
                        int code = json.getInt("code");
                        if (code == CODE_SUCCESS) {
                            JSONObject data = json.optJSONObject("data");
                            if (data == null) {
                                callback.onResult(1, "response illegal");
                            } else {
                                // optString returns an empty string for a missing key, so the
                                // length check below also catches an absent token.
                                String token = data.optString("token");
                                if (token != null && token.length() != 0) {
                                    callback.onResult(0, token);
                                } else {
                                    callback.onResult(1, "response illegal");
                                }
                            }
                        } else {
                            callback.onResult(1, result.content);
                        }
                    } catch (Exception e) {
                        callback.onResult(1, "response is illegal");
                    }
                } else {
                    callback.onResult(1, result == null ? "" : ("" + result.exception));
                }
            }
        });
        request.execute();
    }

    /**
     * Second stage of startup, run only after the token is stored. It returns false, and starts
     * nothing, if the app-id check has just shut the service down.
     */
    final boolean init(final Context context, String appId, String channel) {
        if (isShutdown()) {
            return false;
        }
        if (channel == null) {
            channel = DEFAULT_CHANNEL;
        }
        AppSettingsDao.setAppId(appId);
        AppSettingsDao.setAppChannel(channel);
        // The workers keep the application context rather than the context passed in.
        uploadWorker.context = context.getApplicationContext();
        AdLogger.getLogger().info("UploadWorker", "upload worker init");
        uploadWorker.start("upload-worker");
        instantUploadWorker.context = context.getApplicationContext();
        AdLogger.getLogger().info("InstantUploadWorker", "instant upload worker init");
        instantUploadWorker.start("instant-upload-worker");
        AdLogger.getLogger().info("PersistentWorker", "persistent worker init");
        persistentWorker.start("persistent-worker");
        // destroy shuts the executor down; an init after it gets a new one.
        if (executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, 1, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        // The cleanup runs on the executor, so init returns without waiting for file or database
        // work.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                AdPreloadService.removeExpiredVideos(context);
                // The cutoff is five days before now: 5*24*60*60*1000 = 432,000,000 ms. An image
                // cached at 10:00 six days ago is selected; one cached four days ago is kept.
                long startTime = System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L;
                ImageCacheRepository repository = RepositoryManager.getInstance().getRepository(ImageCacheRepository.class);
                if (repository != null) {
                    List<ImageCache> imageCacheList;
                    // Without a database helper no rows are read, and the else branch only logs
                    // that nothing expired.
                    if (repository.dbHelper == null) {
                        imageCacheList = null;
                    } else {
                        imageCacheList = repository.dbHelper.queryList("select * from `ImageCache` where `updateTime` <= ?",
                                new String[]{String.valueOf(startTime)}, ImageCache.class);
                    }
                    if (imageCacheList != null && !imageCacheList.isEmpty()) {
                        AdLogger.getLogger().info("ImageCacheService", "find expired image cache,size:" + imageCacheList.size());
                        Set<Integer> deleteIds = new HashSet<Integer>();
                        // Null rows are skipped. Every other row's id is collected whether or not
                        // its file was deleted, so failed deletions still lose their database
                        // rows.
                        for (ImageCache imageCache : imageCacheList) {
                            if (imageCache == null) {
                                continue;
                            }
                            String path = imageCache.getPath();
                            if (path != null && path.length() != 0) {
                                try {
                                    File file = new File(path);
                                    boolean success = file.delete();
                                    if (success) {
                                        AdLogger.getLogger().info("ImageCacheService", "delete path success," + path);
                                    } else {
                                        AdLogger.getLogger().info("ImageCacheService", "delete path failed," + path);
                                    }
                                } catch (Exception e) {
                                    AdLogger.getLogger().info("ImageCacheService", "delete file failed," + path + "," + e);
                                }
                            } else {
                                AdLogger.getLogger().info("ImageCacheService", "illegal path,null or empty");
                            }
                            deleteIds.add(imageCache.getId());
                        }
                        // All expired rows go in one delete, after every file has been attempted.
                        repository.deleteByIds(deleteIds);
                    } else {
                        AdLogger.getLogger().info("ImageCacheService", "no expired image");
                    }
                }
                // Runs even when no repository exists, after the image cleanup.
                GeoIpUpdater.refreshCountryInfo();
            }
        });
        return true;
    }

    /**
     * Success value of the "code" field in server JSON responses.
     */
    private static final int CODE_SUCCESS = 200;

    private boolean isShutdown() {
        return shutdown.get();
    }

    private void setShutdown(boolean shutdown) {
        this.shutdown.set(shutdown);
    }

    /**
     * Synchronized so concurrent callers share one lazily created instance. While the service is
     * shut down, it returns the fallback proxy instead and never creates one.
     */
    public synchronized NativeAdApi createNativeAdApi() {
        if (isShutdown()) {
            // The same proxy object is cast to whichever API interface is requested.
            return (NativeAdApi) fallbackProxy.proxy;
        }
        if (nativeAdApi == null) {
            nativeAdApi = new NativeAdApiImpl();
        }
        return nativeAdApi;
    }

    public synchronized NativeAdEventApi createNativeAdEventApi() {
        if (isShutdown()) {
            return (NativeAdEventApi) fallbackProxy.proxy;
        }
        if (nativeAdEventApi == null) {
            nativeAdEventApi = new NativeAdEventApiImpl();
        }
        return nativeAdEventApi;
    }

    public synchronized NativeAdSettingApi createNativeAdSettingApi() {
        if (isShutdown()) {
            return (NativeAdSettingApi) fallbackProxy.proxy;
        }
        if (nativeAdSettingApi == null) {
            nativeAdSettingApi = new NativeAdSettingApiImpl(uploadWorker);
        }
        return nativeAdSettingApi;
    }

    /**
     * Unlike the other factories, this is not synchronized and builds a new controller on every
     * call.
     */
    public NativeAdTrackerApi createNativeAdTrackerApi(AdActivity adActivity) {
        if (isShutdown()) {
            return (NativeAdTrackerApi) fallbackProxy.proxy;
        }
        return new AdTrackerController(adActivity);
    }

    /**
     * Any exception ends the sequence and is swallowed, so the steps after a failing one do not
     * run.
     */
    public void destroy() {
        try {
            // The workers are stopped before the database they use is closed.
            persistentWorker.stop();
            uploadWorker.stop();
            instantUploadWorker.stop();
            //清理数据库资源
            RepositoryManager repositoryManager = RepositoryManager.getInstance();
            // Clearing dbHelper lets a later RepositoryManager init start from an empty state.
            if (repositoryManager.dbHelper != null) {
                Database database = repositoryManager.dbHelper;
                database.db.close();
                database.db.releaseReference();
                repositoryManager.dbHelper = null;
            }
            // Cached repositories are dropped so they are fetched again after the next init.
            repositoryManager.repositories.clear();
            executor.shutdown();
            LocationHelper.destroy();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shorthand for a non-persistent event with no data.
     */
    public void event(String actionId, String eventType) {
        event(actionId, eventType, null);
    }

    @Override
    public void event(String actionId, String eventType, Map<String, Object> data) {
        event(actionId, eventType, data, false);
    }

    @Override
    public void event(String actionId, String eventType, Map<String, Object> data, boolean persistent) {
        // Events sent before the init chain finishes are logged and dropped, not buffered.
        if (!isInitialized()) {
            AdLogger.getLogger().info(TAG, "not initialized,drop event:" + actionId);
            return;
        }
        if (isShutdown()) {
            AdLogger.getLogger().warn(TAG, "ad service is shutdown");
            return;
        }
        // A persistent event is sent by the instant worker, a normal one in the next batch.
        int type = persistent ? Event.TYPE_INSTANT : Event.TYPE_NORMAL;
        // Only the event is built here. The persistent worker reads this queue on its own thread,
        // so the caller never blocks on storage or upload.
        LinkedBlockingQueue<Event> queue = persistentWorker.eventQueue;
        Event event = new Event();
        event.setEventData(data);
        event.settWhen(System.currentTimeMillis());
        event.setType(type);
        // tWhen holds epoch milliseconds, while eventTime holds the same moment as formatted by
        // the worker's dateFormat.
        event.setEventTime(persistentWorker.dateFormat.format(new Date()));
        // The action id becomes the event id and the event type the event name.
        event.setEventName(eventType);
        event.setEventId(actionId);
        // The guid hashes 16 random characters plus the current millis, and passes the plain
        // millis string as the alternative value.
        event.setGuid(Md5Util.md5OrDefault(RandomStringUtil.randomString(16) + System.currentTimeMillis(),
                "" + System.currentTimeMillis()));
        queue.offer(event);
    }

    /**
     * One core thread and at most one thread, with an unbounded queue, so cleanup tasks run one at
     * a time in the order they were submitted.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Argument errors are thrown at once. Every other outcome arrives through the listener: codes
     * 0, 1 or 3 from the chain, or 1 if the private init refuses.
     */
    public void init(final Context context, final String appId, final String channel, boolean detectShutdown, final InitializeListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (appId == null || appId.length() == 0) {
            throw new IllegalArgumentException("app id can not be null");
        }
        // The repository manager is set up before any network call, so the later cleanup and
        // workers can find their repositories.
        RepositoryManager.getInstance().init(context.getApplicationContext());
        final ListenerWrapper wrapper = new ListenerWrapper(listener);
        checkAppId(appId, detectShutdown, new ResultCallback<String>() {
            @Override
            public final void onResult(int resultCode, String content) {
                if (resultCode != 0) {
                    AdLogger.getLogger().error(TAG, "check app id failed," + content);
                    wrapper.callback(resultCode);
                } else {
                    // The token is requested only after the app id has been accepted.
                    getToken(appId, new ResultCallback<String>() {
                        @Override
                        public final void onResult(int resultCode, String content) {
                            if (resultCode != 0) {
                                AdLogger.getLogger().error(TAG, "get token failed," + content);
                                wrapper.callback(resultCode);
                            } else {
                                // The token is saved before the private init starts the workers.
                                AppSettingsDao.setToken(content);
                                // initialized is set before the listener is told 0, so the
                                // listener already sees isInitialized() as true.
                                if (init(context, appId, channel)) {
                                    AdLogger.getLogger().info(TAG, "sdk initialized success");
                                    initialized.set(true);
                                    wrapper.callback(0);
                                } else {
                                    AdLogger.getLogger().info(TAG, "sdk initialized failed");
                                    wrapper.callback(1);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isInitialized() {
        return initialized.get();
    }
}
