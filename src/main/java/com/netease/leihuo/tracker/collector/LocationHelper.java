/*
 * Returns the most recent cached location reading across the enabled providers. The instance is
 * created lazily and shared across the process, and destroy drops it so the next getInstance call
 * makes a new one. After the first lookup the instance keeps its LocationManager, and later calls
 * reuse it. The code only reads last known locations and never asks for updates.
 */
package com.netease.leihuo.tracker.collector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.netease.leihuo.tracker.internal.AdLogger;

/**
 * The device's last known location.
 */
public final class LocationHelper {

    /**
     * Shared instance, guarded by the class lock in getInstance and destroy. It is null until the
     * first getInstance call and again after destroy.
     */
    private static LocationHelper instance;

    /**
     * Fetched through the application context on first use, then reused by every later call on
     * this instance.
     */
    private LocationManager locationManager;

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * The newest last known fix of all providers, or null without a fix or without a location
     * permission.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation(Context context) {
        // Either fine or coarse permission is enough. Only when both are denied does the method
        // return null, before it touches the location service.
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location newest = null;
        try {
            if (locationManager == null) {
                locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            }
            // getProviders(true) lists only enabled providers. With none enabled, the loop is
            // skipped and null is returned.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the reading with the largest time, and on equal times the earlier
                // provider's reading stays. Example: readings at 1000 and 1500 ms give the 1500
                // one.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (Exception e) {
            // Any failure is logged at info level and not thrown, and the newest reading found
            // before it is returned.
            AdLogger.getLogger().info("LocationHelper", "get location failed," + e);
        }
        return newest;
    }
}
