/*
 * Provides a singleton that owns the single Database (ux_tracker.db with the Event, Config,
 * AdOffline and ImageCache tables) and hands out one cached repository per class. init opens the
 * database once. If init was never called, getRepository first gets the current Application
 * through the internal ActivityThread.currentApplication method and calls init with it, reporting
 * failures through AdEventReporter. Repositories are then created reflectively through their
 * constructor that takes a Database and are stored in the map, so each type is built once. Both
 * methods are synchronized on the instance, so setup and creation do not interleave.
 */
package com.netease.leihuo.tracker.repository;

import android.content.Context;

import com.netease.leihuo.tracker.collector.AdEventReporter;
import com.netease.leihuo.tracker.db.Database;
import com.netease.leihuo.tracker.db.DbSchema;
import com.netease.leihuo.tracker.internal.AdLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 仓储管理器
 */

public final class RepositoryManager {
    /**
     * Set by init, which does nothing once it is non-null.
     */
    public Database dbHelper;
    /**
     * Keyed by repository class and filled lazily by getRepository.
     */
    public Map<Class, Repository> repositories = new ConcurrentHashMap<>();

    private static RepositoryManager instance = new RepositoryManager();
    public static RepositoryManager getInstance() {
        return instance;
    }
    private RepositoryManager() {}

    /**
     * Whenever the database is not yet set up, it is set up through reflection first; this
     * returns null only when that fails.
     */
    @SuppressWarnings("unchecked")
    public synchronized<T> T getRepository(Class<T> repositoryType) {
        if (dbHelper == null) {
            // 预置方案是通过反射初始化db
            AdLogger.getLogger().error("db", "data source is not initialized or application is crashed,try init via reflection");
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                // currentApplication is static, hence the null receiver for invoke.
                init((Context) method.invoke(null));
            } catch (Throwable e) {
                AdEventReporter.reportAnomalousEvent("db", "setup db via reflect failed,e:" + e.getMessage());
            }
            // Checked again because the reflective call may have thrown before init ran.
            if (dbHelper == null) {
                AdEventReporter.reportAnomalousEvent("db", "get repository failed,type:" + repositoryType);
                return null;
            }
        }
        Repository repository = repositories.get(repositoryType);
        if (repository == null) {
            try {
                // getDeclaredConstructor also finds the package-private and protected
                // constructors; the @Keep on them keeps this lookup working after code shrinking.
                Constructor<T> constructor = repositoryType.getDeclaredConstructor(Database.class);
                repository = (Repository) constructor.newInstance(dbHelper);
                repositories.put(repositoryType, repository);
            } catch (Exception e) {
                // On failure nothing is cached and null is returned, so the next call tries again.
                AdLogger.getLogger().error("db", "create repository failed," + e);
            }
        }
        return (T)repository;
    }

    public synchronized void init(Context context) {
        // Later calls keep the first database, even when they pass another context.
        if (dbHelper == null) {
            dbHelper = new Database(context, "ux_tracker.db",
                    new DbSchema[]{new EventTable(), new ConfigTable(), new AdOfflineTable(), new ImageCacheTable()});
        }
    }
}
