/*
 * Minimal profile: non-adult, with IMEI, IMSI, ICCID and ISP cleared after telephony collection,
 * and a cached device cookie. No advertising ID, MAC, location or IPv4 is collected.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

/**
 * 最小化设备信息收集
 *
 * 不收集敏感设备信息
 */
public final class MinimalDeviceBuilder extends DeviceBuilder {
    public MinimalDeviceBuilder(Context context) {
        super(context);
    }

    @Override
    public final void build() {
        applyAdultFlag(false);
        // Telephony still runs for the carrier name, the only telephony field not cleared below.
        collectTelephonyInfo();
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
