package com.netease.leihuo.tracker.meta;

import android.support.annotation.Keep;

/**
 * One row of the ImageCache table: a downloaded image and where it is stored.
 */
@Keep
public class ImageCache {
    private int id;
    private String url;
    private String path;
    private long updateTime;

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
