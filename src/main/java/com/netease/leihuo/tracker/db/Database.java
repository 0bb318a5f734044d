/*
 * Opens a SQLite database at version 2 and hands creation and upgrades to each DbSchema in array
 * order. It also maps query rows onto objects by reflection, matching column names to declared
 * field names. queryObject builds on queryList, and execute runs writes. Failures in both are
 * logged rather than thrown.
 */
package com.netease.leihuo.tracker.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.leihuo.tracker.internal.AdLogger;
import com.netease.leihuo.tracker.util.JsonUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's database. Version 2 added the ImageCache table; each schema creates and upgrades its
 * own table. Rows become objects by column name = field name.
 */
public final class Database extends SQLiteOpenHelper {

    /**
     * Array order decides the order in which the schemas' onCreate and onUpgrade run.
     */
    private final DbSchema[] schemas;

    /**
     * Opened writable in the constructor and used by queryList and execute. It is public, so
     * callers can also reach the connection directly.
     */
    public SQLiteDatabase db;

    public Database(Context context, String name, DbSchema[] schemas) {
        // A null cursor factory selects the default. With version 2, a file stored at version 1
        // goes through onUpgrade with oldVersion 1.
        super(context, name, null, 2);
        this.schemas = schemas;
        // Opening here runs onCreate or onUpgrade during construction, which is why schemas must
        // be assigned first.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbSchema schema : schemas) {
            schema.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbSchema schema : schemas) {
            // Each schema gets only oldVersion, so it must work out for itself which changes it
            // still lacks. newVersion is not passed on.
            schema.onUpgrade(db, oldVersion);
        }
    }

    /**
     * The first row, or null when there is none or the query fails.
     */
    public <T> T queryObject(String sql, String[] args, Class<T> type) {
        // Maps every matching row, then keeps only the first.
        List<T> list = queryList(sql, args, type);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Never null: a failed query gives an empty list. A column without a field of that name is
     * skipped.
     */
    public <T> List<T> queryList(String sql, String[] args, Class<T> type) {
        List<T> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // The type needs a no-argument constructor. Without one, the exception ends the
                // loop and the rows mapped so far are returned.
                T row = type.getDeclaredConstructor().newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Field field;
                    try {
                        // getDeclaredField sees only fields declared on the type itself, not
                        // inherited ones.
                        field = type.getDeclaredField(cursor.getColumnName(i));
                    } catch (NoSuchFieldException e) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    // Only int, long, String and Map fields are filled. A matched field of any
                    // other type keeps its default value.
                    if (fieldType == int.class) {
                        field.setInt(row, cursor.getInt(i));
                    } else if (fieldType == long.class) {
                        field.setLong(row, cursor.getLong(i));
                    } else if (fieldType == String.class) {
                        field.set(row, cursor.getString(i));
                    } else if (fieldType == Map.class) {
                        // Map fields are stored as JSON text and parsed back here.
                        field.set(row, JsonUtil.fromJson(cursor.getString(i), Map.class));
                    }
                }
                list.add(row);
            }
        } catch (Exception e) {
            // Logged rather than thrown, so a caller can't tell a failed query from an empty
            // result.
            AdLogger.getLogger().error("db", "query failed," + e);
        } finally {
            // Runs even after a failure. cursor is still null if rawQuery itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public void execute(String sql, Object[] args) {
        try {
            db.execSQL(sql, args);
        } catch (Exception e) {
            AdLogger.getLogger().error("db", "execute failed," + e);
        }
    }
}
