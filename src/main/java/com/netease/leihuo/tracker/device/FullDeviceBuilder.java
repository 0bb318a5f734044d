/*
 * Full collection profile: marks the user adult and reads every telephony identifier, the Android
 * ID, the advertising ID, a device cookie with fromCache false, and the hardware serial. It then
 * collects the common app, OS, display, MAC, location, country and IPv4 fields.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 全量设备信息
 */
public final class FullDeviceBuilder extends DeviceBuilder {
    public FullDeviceBuilder(Context context) {
        super(context);
    }

    @Override
    public final void build() {
        applyAdultFlag(true);
        collectTelephonyInfo();
        // Guarded on its own so a failed Android ID read does not skip the rest of build.
        DeviceBuilder.runSafely(new Runnable() {
            @Override
            public final void run() {
                info.setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        });
        collectGaId();
        collectDeviceCookie(false);
        DeviceBuilder.runSafely(new Runnable() {
            @Override
            public final void run() {
                // Build.getSerial needs API 26; older versions read the Build.SERIAL field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    info.setSn(Build.getSerial());
                } else {
                    info.setSn(Build.SERIAL);
                }
            }
        });
        collectNetworkType();
        collectPackageInfo();
        putOsName();
        putOsVersion();
        putSdkVersion();
        putDeviceModel();
        collectLanguage();
        collectResolution();
        collectMacAddress();
        collectLocation();
        collectCountry();
        collectIpv4();
    }
}
