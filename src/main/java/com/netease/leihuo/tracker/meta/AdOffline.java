/*
 * Holds one saved placement response: row id, placement id, the raw response text, creation time,
 * a url and a local file path, each with a plain getter and setter.
 */
package com.netease.leihuo.tracker.meta;

import android.support.annotation.Keep;

@Keep
public class AdOffline {
    private int id;
    private String placementId;//广告位
    private String raw;//最原始的返回值，做一下保留
    private long createTime;
    private String url;
    private String filePath;

    public long getCreateTime() {
        return createTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getId() {
        return id;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getRaw() {
        return raw;
    }

    public String getUrl() {
        return url;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
