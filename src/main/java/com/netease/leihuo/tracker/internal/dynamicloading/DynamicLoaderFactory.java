package com.netease.leihuo.tracker.internal.dynamicloading;

import com.netease.leihuo.tracker.internal.DynamicLoaderImpl;

public final class DynamicLoaderFactory {

    private static DynamicLoader loader;

    /**
     * The process's one loader, made on the first call.
     */
    public static synchronized DynamicLoader getLoader() {
        if (loader == null) {
            loader = new DynamicLoaderImpl();
        }
        return loader;
    }
}
