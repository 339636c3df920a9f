/*
 * Keeps app settings as code and value rows in one SQLite table, which the helper creates on first
 * use. Callers open the store, insert, delete or query rows, then close it; closing also closes
 * the last cursor handed out.
 */
package com.privatia.umsattendance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's settings store: one SQLite table of setting codes and their values.
 */
public class MySetting {
    private static final String DATABASE_NAME = "umsattendance.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "setting";

    private final DbHelper helper;
    private SQLiteDatabase db;
    private Cursor cursor;

    public MySetting(Context context) {
        helper = new DbHelper(context);
    }

    public void open() {
        // Call open before any query or change, because db is null until then.
        db = helper.getWritableDatabase();
    }

    /** Closes the store, with the cursor that getData_Cursor handed out. */
    public void close() {
        // Only the cursor from the latest getData_Cursor call is held, so callers must finish
        // reading it before close.
        if (cursor != null) cursor.close();
        helper.close();
    }

    /** All rows, with the columns settingcode and value. */
    public Cursor getData_Cursor() {
        cursor = db.query(TABLE, new String[]{"settingcode", "value"}, null, null, null, null, null);
        return cursor;
    }

    public void createEntry(String code, String value) {
        // The table has no unique key, so inserting a code that already exists adds a second row
        // instead of replacing the first.
        db.execSQL("INSERT INTO " + TABLE + " (settingcode, value) VALUES (?, ?)", new Object[]{code, value});
    }

    public void deleteEntry(String code) {
        // Removes every row with this code; an absent code changes nothing.
        db.execSQL("DELETE FROM " + TABLE + " WHERE settingcode = ?", new Object[]{code});
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (settingcode TEXT NOT NULL, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
