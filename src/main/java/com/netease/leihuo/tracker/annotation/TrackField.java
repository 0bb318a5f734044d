package com.netease.leihuo.tracker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 跟踪字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackField {

    /**
     * Empty by default; callers decide what an empty value means.
     */
    String value() default "";


    /**
     * Fields are optional unless marked; runtime retention lets this be read by reflection.
     */
    boolean required() default false;
}
