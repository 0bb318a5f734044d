/*
 * Holds one snapshot of device, app, network and location details, with a plain getter and setter
 * for each field and no other logic. Each field carries a TrackField annotation, and most give an
 * explicit key that differs from the Java name. Renaming a field therefore leaves its key
 * unchanged, while editing an annotation value changes the key. Primitive fields start at zero
 * rather than null, so an unset value cannot be told from a real zero.
 */
package com.netease.leihuo.tracker.meta;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.annotation.TrackField;

@Keep
public class DeviceInfo {

    @TrackField(value = "country")
    private String country;
    /**
     * imei and imsi use TrackField with no value, so their key is whatever the annotation defaults
     * to and is not a string written here.
     */
    @TrackField
    private String imei;
    @TrackField
    private String imsi;
    /**
     * The key is device_model, not the field name. pkg_name, app_ver, sdk_ver, os_ver, os_name,
     * net_type and net_op below follow the same pattern, so check the annotation when matching a
     * key to a field.
     */
    @TrackField(value = "device_model")
    private String deviceModel;
    @TrackField(value = "iccid")
    private String iccId;
    @TrackField(value = "android_id")
    private String androidId;
    @TrackField(value = "mac")
    private String mac;
    @TrackField(value = "sn")
    private String sn;
    @TrackField(value = "pkg_name")
    private String packageName;
    @TrackField(value = "app_ver")
    private String appVer;
    @TrackField(value = "sdk_ver")
    private String sdkVer;
    @TrackField(value = "os_ver")
    private String osVer;
    @TrackField(value = "os_name")
    private String osName;
    @TrackField(value = "device_cookie")
    private String deviceCookie;
    /**
     * The key gaid is all lower case while the field is gaId. iccid and iccId above differ in the
     * same way.
     */
    @TrackField(value = "gaid")
    private String gaId;
    @TrackField(value = "isp")
    private String isp;
    @TrackField(value = "ipv4")
    private String ipv4;
    @TrackField(value = "ipv6")
    private String ipv6;
    @TrackField(value = "language")
    private String language;
    /**
     * lat and lng are primitive doubles, so with no location set both read 0.0, which is also a
     * valid coordinate.
     */
    @TrackField(value = "lat")
    private double lat;
    @TrackField(value = "lng")
    private double lng;
    @TrackField(value = "net_type")
    private String networkType;
    @TrackField(value = "net_op")
    private String netOperator;
    @TrackField(value = "resolution")
    private String resolution;
    @TrackField(value = "idfa")
    private String idfa;


    /**
     * isAdult is an int, not a boolean. It is 0 until setIsAdult is called, and nothing here
     * limits it to 0 or 1.
     */
    @TrackField(value = "is_adult")
    private int isAdult;

    public String getAndroidId() {
        return androidId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceCookie() {
        return deviceCookie;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getGaId() {
        return gaId;
    }

    public String getIccId() {
        return iccId;
    }

    public String getIdfa() {
        return idfa;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getIpv4() {
        return ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }

    /**
     * Returns the raw int with no mapping to true or false.
     */
    public int getIsAdult() {
        return isAdult;
    }

    public String getIsp() {
        return isp;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Reads 0.0 when no latitude was set.
     */
    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getMac() {
        return mac;
    }

    public String getNetOperator() {
        return netOperator;
    }

    public String getNetworkType() {
        return networkType;
    }


    public String getOsName() {
        return osName;
    }

    public String getOsVer() {
        return osVer;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getResolution() {
        return resolution;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public String getSn() {
        return sn;
    }


    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }


    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeviceCookie(String deviceCookie) {
        this.deviceCookie = deviceCookie;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setGaId(String gaId) {
        this.gaId = gaId;
    }

    public void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setIsAdult(int isAdult) {
        this.isAdult = isAdult;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNetOperator(String netOperator) {
        this.netOperator = netOperator;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

}
