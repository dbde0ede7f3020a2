/*
 * Backs the schpwr uri with an in-memory SQLite table seeded with the schedule's two rows. query
 * returns the whole table ordered by _id, whatever uri, selection or order it is given. update
 * picks its row by the uri's last path segment. insert, delete and getType do nothing.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands, in the tests only, for the phone's Settings app provider content://com.android.settings/schpwr:
 * its rows 1 (power on) and 2 (power off), each with the alarm columns PowerOnOffSetting reads.
 */
public class SchedulePowerProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null creates an in-memory database, so every new provider starts again from the
        // seeded rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE schpwr (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER,"
                + " daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT)");
        // Row 1 holds 7:00 and row 2 holds 23:00, the times the tests expect before any change.
        db.execSQL("INSERT INTO schpwr VALUES (1, 7, 0, 127, 0, 1, 0, '', 'silent'), (2, 23, 0, 127, 0, 1, 0, '', 'silent')");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The selection and its args are passed on; the uri and the caller's sort order are not
        // used.
        return db.query("schpwr", projection, selection, args, null, null, "_id");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The caller's selection is replaced by the uri's id: an update on .../schpwr/2 changes
        // only row 2, while one on .../schpwr has the last segment "schpwr", matches no row and
        // returns 0.
        return db.update("schpwr", values, "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
