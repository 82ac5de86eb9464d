package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table helpers for the "Denali" database. Errors surface as SQLiteException.
 */
public final class DBUtil {

    private DBUtil() {
    }

    /** A column value for {@link #insert}; T is String or a Number type. */
    public static class ContentValue<T> {
        final String key;
        final T value;

        public ContentValue(String key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    /** Drops the table if it exists and creates it empty. */
    public static void recreate(SQLiteDatabase db, String table, String schema) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        db.execSQL("CREATE TABLE " + table + " " + schema);
    }

    /** Creates the table unless it exists, keeping its rows. */
    public static void create(SQLiteDatabase db, String table, String schema) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " " + schema);
    }

    /** @return the rowid of the new row */
    public static long insert(SQLiteDatabase db, String table, ContentValue[] values) {
        ContentValues row = new ContentValues();
        for (ContentValue<?> v : values) {
            if (v.value == null) {
                row.putNull(v.key);
            } else if (v.value instanceof Number) {
                row.put(v.key, ((Number) v.value).longValue());
            } else {
                row.put(v.key, v.value.toString());
            }
        }
        return db.insertOrThrow(table, null, row);
    }
}
