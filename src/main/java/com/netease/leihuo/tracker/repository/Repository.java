/*
 * Serves as the base of the table repositories and holds the Database handle they query;
 * subclasses treat null as no database.
 */
package com.netease.leihuo.tracker.repository;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.db.Database;

public abstract class Repository {
    public Database dbHelper;

    @Keep
    Repository(Database dbHelper) {
        this.dbHelper = dbHelper;
    }
}
