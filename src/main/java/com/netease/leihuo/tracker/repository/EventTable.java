/*
 * Creates the Event table of recorded events. Its autoincrement id gives EventRepository both the
 * read order and the delete key, and the integer type column is what findByType filters on.
 * Upgrades alter nothing.
 */
package com.netease.leihuo.tracker.repository;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.db.DbSchema;

final class EventTable implements DbSchema {
    @Override
    public final String getTableName() {
        return "Event";
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists Event("
                + "`id` INTEGER primary key AUTOINCREMENT,"
                + "`eventId` TEXT,"
                + "`eventName` TEXT,"
                + "`eventData` TEXT,"
                + "`deviceInfo` TEXT,"
                + "`tWhen` BIGINT,"
                + "`eventTime` TEXT,"
                + "`type` INT,"
                + "`guid` TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int old) {

    }
}
