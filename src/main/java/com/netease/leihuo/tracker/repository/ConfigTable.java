/*
 * Creates the Config key/value table. Its UNIQUE constraint on key lets ConfigRepository's
 * insert-or-replace overwrite an existing setting instead of adding a duplicate; upgrades change
 * nothing.
 */
package com.netease.leihuo.tracker.repository;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.db.DbSchema;

final class ConfigTable implements DbSchema {
    @Override
    public final String getTableName() {
        return "Config";
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists Config("
                + "`id` INTEGER primary key AUTOINCREMENT,"
                + "`key` TEXT,"
                + "`value` TEXT,"
                + " UNIQUE (`key`))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int old) {

    }
}
