/*
 * Creates the ImageCache table with one row per url, kept by a UNIQUE constraint, holding a local
 * path and an update time. Unlike the other tables, it also creates itself on upgrade, so moving
 * from database version 1 adds it.
 */
package com.netease.leihuo.tracker.repository;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.db.DbSchema;

final class ImageCacheTable implements DbSchema {
    @Override
    public final String getTableName() {
        return "ImageCache";
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists ImageCache("
                + "`id` INTEGER primary key AUTOINCREMENT,"
                + "`url` TEXT,"
                + "`path` TEXT,"
                + "`updateTime` BIGINT, UNIQUE (`url`))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int old) {
        // Only an old version of 1 matches; any other version skips the block, and "if not exists"
        // makes a repeated create do nothing.
        switch (old) {
            case 1: {
                // This is the same statement as in onCreate; the two must be changed together.
                db.execSQL("create table if not exists ImageCache("
                        + "`id` INTEGER primary key AUTOINCREMENT,"
                        + "`url` TEXT,"
                        + "`path` TEXT,"
                        + "`updateTime` BIGINT, UNIQUE (`url`))");
            }
        }
    }
}
