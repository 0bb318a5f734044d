/*
 * Reads and deletes rows of the AdOffline table through the Database handle inherited from
 * Repository. Each method checks that handle first and does nothing, or returns null, when it is
 * absent. RepositoryManager.getRepository can build instances reflectively through the protected
 * constructor that takes a Database.
 */
package com.netease.leihuo.tracker.repository;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.db.Database;
import com.netease.leihuo.tracker.meta.AdOffline;

import java.util.List;

/**
 * 离线广告仓储
 */
public class AdOfflineRepository extends Repository {
    @Keep
    protected AdOfflineRepository(Database dbHelper) {
        super(dbHelper);
    }

    public final AdOffline findByPlacementId(String placementId) {
        // placementId is UNIQUE in AdOfflineTable, so at most one row can match; with no row or no
        // handle the result is null.
        return dbHelper == null ? null : dbHelper.queryObject("select * from AdOffline where placementId=?", new String[]{placementId}, AdOffline.class);
    }

    public final List<AdOffline> findAll() {
        return dbHelper == null ? null : dbHelper.queryList("select * from AdOffline", new String[]{}, AdOffline.class);
    }

    public final void delete(AdOffline adOffline) {
        if (dbHelper == null || adOffline == null) return;

        // Rows are matched by their autoincrement id, not by placementId, so the object passed in
        // must carry the id of the stored row.
        dbHelper.execute("delete from AdOffline where id=? ", new Integer[]{adOffline.getId()});
    }
}
