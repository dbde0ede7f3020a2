/*
 * Abstract base for table access that shares the PowerDbHelper singleton. Each method first
 * rejects a null table name or null values with IllegalArgumentException; the clear and count
 * methods also reject an empty name. It then fetches the database from the helper again and keeps
 * it in the protected field, which subclasses can read.
 */
package com.lenovo.safe.powercenter.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.util.AppLog;

public abstract class PowerDataStore {
    protected SQLiteDatabase database;
    protected PowerDbHelper dbHelper;

    public PowerDataStore(Context context) {
        this.database = null;
        this.dbHelper = null;
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.dbHelper = PowerDbHelper.getInstance(context);
    }

    public final void insertAll(String tablename, ContentValues[] values) {
        if (tablename == null || values == null || values.length <= 0) {
            throw new IllegalArgumentException();
        }
        this.database = this.dbHelper.getReadableDatabase();
        try {
            // If an exception is thrown mid-loop, setTransactionSuccessful is skipped and
            // endTransaction rolls back every row. SQLiteDatabase.insert reports a failed row as
            // -1 rather than throwing, so that row is skipped and the rest still commit.
            this.database.beginTransaction();
            for (ContentValues contentValues : values) {
                this.database.insert(tablename, null, contentValues);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public final void clearTable(String tablename) {
        if (TextUtils.isEmpty(tablename)) {
            throw new IllegalArgumentException();
        }
        this.database = this.dbHelper.getReadableDatabase();
        this.database.delete(tablename, null, null);
    }

    public final int countRows(String tablename) {
        if (TextUtils.isEmpty(tablename)) {
            throw new IllegalArgumentException();
        }
        this.database = this.dbHelper.getReadableDatabase();
        Cursor cur = null;
        try {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even for an empty
            // table, which gives 0.
            cur = this.database.rawQuery("SELECT COUNT(*) FROM " + tablename, null);
            if (cur == null) {
                return -1;
            }
            cur.moveToFirst();
            return cur.getInt(0);
        } finally {
            // The cursor is closed on every path, including the early -1 return and any exception.
            if (!(cur == null || cur.isClosed())) {
                cur.close();
            }
        }
    }

    public final int insert(String tablename, ContentValues values) {
        if (tablename == null || values == null) {
            throw new IllegalArgumentException();
        }
        this.database = this.dbHelper.getReadableDatabase();
        long id = this.database.insert(tablename, null, values);
        // The row id comes back as a long and is narrowed to int; a failed insert gives -1.
        return (int) id;
    }

    public final void update(String tablename, int id, ContentValues values) {
        if (tablename == null || values == null) {
            throw new IllegalArgumentException();
        }
        this.database = this.dbHelper.getReadableDatabase();
        String[] whereArgs = new String[]{String.valueOf(id)};
        AppLog.logToLogcat("PowerDB", "update _id=" + whereArgs + " to value " + values);
        // Only the row whose _id equals the given id changes; an id with no matching row updates
        // nothing.
        this.database.update(tablename, values, " _id = ? ", whereArgs);
    }
}
