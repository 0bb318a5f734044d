package com.netease.leihuo.tracker.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;

import com.netease.leihuo.tracker.collector.PackageService;
import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.api.NativeAdSettingApi;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoader;
import com.netease.leihuo.tracker.internal.dynamicloading.DynamicLoaderFactory;
import com.netease.leihuo.tracker.meta.AppRef;
import com.netease.leihuo.tracker.repository.AppSettingsDao;
import com.netease.leihuo.tracker.repository.ConstantConfigRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;
import com.netease.leihuo.tracker.worker.NormalUploadWorker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeAdSettingApiImpl implements NativeAdSettingApi {

    private NormalUploadWorker uploadWorker;

    public NativeAdSettingApiImpl(NormalUploadWorker uploadWorker) {
        this.uploadWorker = uploadWorker;
    }



    /**
     * Settings are ignored or read as defaults until the dynamic loader exists and has finished
     * initializing.
     */
    private static boolean isUnavailable() {
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        return loader == null || !loader.isInitialized();
    }

    @SuppressLint({ "PrivateApi", "CatchGeneralException" })
    @Nullable
    private static Context fetchAppContext() {
        Context context = null;
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method method = cls.getMethod("currentApplication");
            context = (Context) method.invoke(null);
        } catch (Throwable tr) {
            AdLogger.getLogger().info("native setting",
                    "Failed to fetch Context from  ActivityThread.SDK won't work unless you call initialize()." + tr
            );
        }

        return context;
    }

    @Override
    public boolean debug() {
        return false;
    }

    @Override
    public int getLastInterval() {
        int interval = 0;
        if (!isUnavailable()) {
            ConstantConfigRepository configRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
            // Stored interval is in milliseconds and is returned in seconds; for example, 30000
            // becomes 30.
            interval = configRepository == null ? 0 : (int)(configRepository.getUploadInterval() / 1000);
        }
        return interval;
    }

    @Override
    public boolean isAdult() {
        // Reads as false while the loader is unavailable, whatever was stored.
        return !isUnavailable() && AppSettingsDao.isAdult();
    }

    @Override
    public boolean isGDPR() {
        return !isUnavailable() && AppSettingsDao.isGdpr();
    }

    @Override
    public void setAdult(boolean adult) {
        if (!isUnavailable()) {
            AppSettingsDao.setAdult(adult);
        }
    }

    @Override
    public void setGDPR(boolean gdpr) {
        if (isUnavailable()) {
            return;
        }

        AppSettingsDao.setGdpr(gdpr);

        ConstantConfigRepository configRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
        // The installed-app list is collected only when GDPR is turned off.
        if (configRepository == null || AppSettingsDao.isGdpr()) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastTime = ConstantConfigRepository.parseLong(configRepository.getConfigValue("key_last_obtain_apptimestamp"));
        // At most once per 24 hours (86400000 ms) since the last successful send.
        if (now - lastTime < 24 * 60 * 60 * 1000L) {
            return;
        }

        Context context = fetchAppContext();
        if (context == null) {
            return;
        }

        List<AppRef> list = PackageService.getInstalledApps(context);
        // An empty list sends nothing and leaves the timestamp unchanged, so the next call tries
        // again.
        if (list.isEmpty()) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app_list", list);
        final DynamicLoader loader = DynamicLoaderFactory.getLoader();
        if (null != loader) {
            loader.event("16", "apps", params);
        }

        // The timestamp is written only after the event was attempted, so earlier exits do not
        // delay the next attempt.
        configRepository.putConfigValue("key_last_obtain_apptimestamp", String.valueOf(now));

    }

    @Override
    public void setUploadInterval(int intervalInSeconds) {
        if (!isUnavailable()) {
            ConstantConfigRepository configRepository = RepositoryManager.getInstance().getRepository(ConstantConfigRepository.class);
            if (configRepository != null) {
                // Intervals under 5 seconds are clamped to 5000 ms; otherwise seconds are stored
                // as milliseconds, for example 30 becomes "30000".
                if (intervalInSeconds < 5) {
                    configRepository.putConfigValue("upload_interval", "5000");
                } else {
                    configRepository.putConfigValue("upload_interval", String.valueOf(intervalInSeconds * 1000));
                }
            }
        }
    }

    @Override
    public void upload() {
        if (!isUnavailable()) {
            // Resetting the last upload time makes the worker treat the next check as overdue,
            // which forces an upload.
            uploadWorker.lastUploadTime = 0L;
        }
    }
}
