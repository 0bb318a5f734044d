/*
 * Deletes ImageCache rows by id in one statement. The WHERE clause is built with one " id=? "
 * placeholder per id, joined by " or ", and the ids are bound as arguments.
 */
package com.netease.leihuo.tracker.repository;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.db.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 图片缓存仓储
 */
public class ImageCacheRepository extends Repository {
    @Keep
    ImageCacheRepository(Database dbHelper) {
        super(dbHelper);
    }

    public final void deleteByIds(Collection<Integer> ids) {
        // ids must not be null, and an empty collection has to return here, because cutting the
        // separator from an empty builder would fail.
        if (dbHelper == null || ids.isEmpty()) return;
        final StringBuilder conditions = new StringBuilder();
        final String separator = " or ";
        List<Integer> args = new ArrayList<>();
        // Unboxing to int means a null element in ids throws.
        for (int id: ids) {
            args.add(id);
            conditions.append(" id=? ").append(separator);
        }
        // For ids {4, 9} the clause becomes " id=?  or  id=? " with arguments [4, 9].
        conditions.delete(conditions.length() - separator.length(), conditions.length());
        String clause = "delete from `ImageCache` where " + conditions;
        dbHelper.execute(clause, args.toArray());
    }
}
