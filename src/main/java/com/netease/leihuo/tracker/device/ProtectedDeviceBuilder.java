/*
 * Adult-flagged profile that clears IMEI, IMSI, ICCID and ISP like the minimal one but still
 * collects the advertising ID and a device cookie with fromCache false. MAC, location and IPv4 are
 * skipped.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

/**
 * 不收集敏感设备信息
 */
public final class ProtectedDeviceBuilder extends DeviceBuilder {
    public ProtectedDeviceBuilder(Context context) {
        super(context);
    }

    @Override
    public final void build() {
        applyAdultFlag(true);
        collectTelephonyInfo();
        // Clearing has to follow collectTelephonyInfo, which would otherwise refill these fields.
        info.setImei(null);
        info.setImsi(null);
        info.setIccId(null);
        info.setIsp(null);
        collectGaId();
        collectDeviceCookie(false);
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
