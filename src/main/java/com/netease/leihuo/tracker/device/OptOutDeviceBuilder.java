/*
 * Opt-out profile that runs the same steps in the same order as MinimalDeviceBuilder: non-adult,
 * telephony identifiers cleared, cached device cookie, and no advertising ID, MAC, location or
 * IPv4.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

/**
 * 不收集敏感设备信息
 */
public final class OptOutDeviceBuilder extends DeviceBuilder {
    public OptOutDeviceBuilder(Context context) {
        super(context);
    }

    @Override
    public final void build() {
        applyAdultFlag(false);
        collectTelephonyInfo();
        // Clearing has to follow collectTelephonyInfo, which would otherwise refill these fields.
        info.setImei(null);
        info.setImsi(null);
        info.setIccId(null);
        info.setIsp(null);
        collectDeviceCookie(true);
        collectNetworkType();
        putOsName();
        putOsVersion();
        collectPackageInfo();
        putSdkVersion();
        putDeviceModel();
        collectLanguage();
        collectResolution();
        collectCountry();
    }
}
