/*
 * Holds an app's name and package, each tagged with its track key.
 */
package com.netease.leihuo.tracker.meta;

import com.netease.leihuo.tracker.annotation.TrackField;

final public class AppRef {
    @TrackField(value = "name")
    public String name;
    @TrackField(value = "pkg")
    public String pkg;


}
