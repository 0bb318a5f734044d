/*
 * Lists the installed packages as AppRef entries, each holding the package name and a display
 * label.
 */
package com.netease.leihuo.tracker.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.meta.AppRef;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps installed on the device.
 */
public final class PackageService {

    /**
     * Label and package name of each installed app; never null, empty when they can't be read.
     */
    public static List<AppRef> getInstalledApps(Context context) {
        // Created before the try, so a failure part-way still returns the entries added before it.
        List<AppRef> apps = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                AppRef app = new AppRef();
                app.pkg = packageInfo.packageName;
                // Without application info, the package name doubles as the label. Otherwise
                // loadLabel's CharSequence is turned into a String.
                app.name = packageInfo.applicationInfo == null ? packageInfo.packageName
                        : String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
                apps.add(app);
            }
        } catch (Exception e) {
            // Errors are logged at info level and never thrown to the caller.
            AdLogger.getLogger().info("PackageService", "get installed apps failed," + e);
        }
        return apps;
    }
}
