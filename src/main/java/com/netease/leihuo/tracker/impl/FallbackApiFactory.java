package com.netease.leihuo.tracker.impl;

import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.internal.api.NativeAdApi;
import com.netease.leihuo.tracker.internal.api.NativeAdEventApi;
import com.netease.leihuo.tracker.internal.api.NativeAdSettingApi;
import com.netease.leihuo.tracker.internal.api.NativeAdTrackerApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FallbackApiFactory {

    public final Object proxy;

    public FallbackApiFactory() {
        // One proxy implements all four API interfaces, so it can be cast to whichever one a
        // caller holds.
        proxy = Proxy.newProxyInstance(
                FallbackApiFactory.class.getClassLoader(),
                new Class<?>[] { NativeAdTrackerApi.class, NativeAdSettingApi.class, NativeAdApi.class, NativeAdEventApi.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object o, Method method, Object[] objects) {
                        AdLogger.getLogger().warn("fallback", "ad service already shutdown");
                        // Boxed and primitive int, boolean and long get 0, false and 0L so callers
                        // that unbox the result get a value instead of null; every other return
                        // type gets null.
                        if (method.getReturnType() == int.class || method.getReturnType() == Integer.class) {
                            return 0;
                        }

                        if (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class) {
                            return false;
                        }

                        if (method.getReturnType() == long.class || method.getReturnType() == Long.class) {
                            return 0L;
                        }

                        return null;
                    }
                }
        );
    }
}
