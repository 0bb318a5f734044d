package com.netease.leihuo.tracker.meta;

import android.support.annotation.Keep;

/**
 * One row of the Config table.
 */
@Keep
public class Config {
    private String key;
    private String value;

    public String getValue() {
        return value;
    }
}
