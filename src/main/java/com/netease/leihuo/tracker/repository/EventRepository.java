/*
 * Reads stored events by type and deletes batches of them from the Event table. findByType returns
 * rows in ascending id order, oldest insert first. deleteEvents removes exactly the rows whose ids
 * it is given, in a single statement.
 */
package com.netease.leihuo.tracker.repository;

import android.support.annotation.Keep;

import com.netease.leihuo.tracker.db.Database;
import com.netease.leihuo.tracker.meta.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件仓储
 */
public class EventRepository extends Repository {
    @Keep
    EventRepository(Database dbHelper) {
        super(dbHelper);
    }

    //筛选某些事件类型
    public final List<Event> findByType(int type) {
        // Without a handle this returns an empty list rather than null, so callers can iterate the
        // result directly.
        return dbHelper == null ? new ArrayList<Event>() :
                dbHelper.queryList("select * from Event where type=? order by id asc", new String[]{String.valueOf(type)}, Event.class);
    }

    public final void deleteEvents(List<Event> events) {
        if (dbHelper == null || events == null || events.isEmpty()) return;
        final StringBuilder conditions = new StringBuilder();
        final String separator = " or ";
        List<Object> args = new ArrayList<>();
        for (Event event: events) {
            args.add(event.getId());
            // Each event adds one placeholder and one bound id; for two events the clause reads "
            // id=?  or  id=?  or " before the trailing separator is cut.
            conditions.append(" id=? ").append(separator);
        }
        // Removes the trailing " or " left by the last pass; the earlier empty check keeps this
        // from cutting an empty builder.
        conditions.delete(conditions.length() - separator.length(), conditions.length());
        String clause = "delete from Event where " + conditions;
        dbHelper.execute(clause, args.toArray());
    }
}
