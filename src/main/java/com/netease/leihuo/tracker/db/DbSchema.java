/*
 * Contract for one SQLite table: its name, creation, and upgrade from an older version.
 */
package com.netease.leihuo.tracker.db;

import android.database.sqlite.SQLiteDatabase;

public interface DbSchema {
    String getTableName();
    void onCreate(SQLiteDatabase db);
    void onUpgrade(SQLiteDatabase db,int oldVersion);
}
