/*
 * Creates the AdOffline table with one row per placementId, kept by a UNIQUE constraint, and an
 * autoincrement id that deletes key on; upgrades leave it unchanged.
 */
package com.netease.leihuo.tracker.repository;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.db.DbSchema;

final class AdOfflineTable implements DbSchema {
    @Override
    public final String getTableName() {
        return "AdOffline";
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // SQLite gives the column type LONG numeric affinity, because the name does not contain
        // INT.
        db.execSQL("create table if not exists AdOffline(`id` INTEGER primary key AUTOINCREMENT,`filePath` TEXT,`url` TEXT,`placementId` TEXT,`raw` TEXT,`createTime` LONG, UNIQUE (`placementId`))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int old) {

    }
}
