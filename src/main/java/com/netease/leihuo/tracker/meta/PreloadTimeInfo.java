/*
 * Records preload timings for one ad. For each of three assets (material, icon and end image) it
 * holds a start time and a consume time, plus the ad itself and a request id. Only getters and
 * setters are present, so nothing is computed here, and pairing each start value with its consume
 * value is left to callers.
 */
package com.netease.leihuo.tracker.meta;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.Ad;

@Keep
public class PreloadTimeInfo {

    private Ad ad;
    /**
     * All timing fields are primitive longs, so any timing that was never set reads 0.
     */
    private long endImageConsumeTime;
    private long endImageStartTime;
    private long iconConsumeTime;
    private long iconStartTime;
    private long materialConsumeTime;
    private long materialStartTime;
    private String requestId;
    public Ad getAd() {
        return ad;
    }

    public long getEndImageConsumeTime() {
        return endImageConsumeTime;
    }

    public long getEndImageStartTime() {
        return endImageStartTime;
    }

    public long getIconConsumeTime() {
        return iconConsumeTime;
    }

    public long getIconStartTime() {
        return iconStartTime;
    }

    public long getMaterialConsumeTime() {
        return materialConsumeTime;
    }

    public long getMaterialStartTime() {
        return materialStartTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public void setEndImageConsumeTime(long endImageConsumeTime) {
        this.endImageConsumeTime = endImageConsumeTime;
    }

    public void setEndImageStartTime(long endImageStartTime) {
        this.endImageStartTime = endImageStartTime;
    }

    public void setIconConsumeTime(long iconConsumeTime) {
        this.iconConsumeTime = iconConsumeTime;
    }

    public void setIconStartTime(long iconStartTime) {
        this.iconStartTime = iconStartTime;
    }

    public void setMaterialConsumeTime(long materialConsumeTime) {
        this.materialConsumeTime = materialConsumeTime;
    }

    public void setMaterialStartTime(long materialStartTime) {
        this.materialStartTime = materialStartTime;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
