/*
 * Reads rows of the "mode_infos" table through the database helper inherited from PowerDataStore.
 * Each method stores a readable database in the inherited database field, runs an id-filtered or
 * unfiltered query, and closes the cursor in a finally block. queryModeInfo copies a row's columns
 * into a ModeInfo, and countModeInfos returns how many rows exist.
 */
package com.lenovo.safe.powercenter.server;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.safe.powercenter.model.ModeInfo;
import com.lenovo.safe.powercenter.settings.PowerDataStore;

public final class ModeInfoDao extends PowerDataStore {

    /**
     * Constructor.
     * 
     * @param context Context to use to open db.
     */
    public ModeInfoDao(final Context context) {
        super(context);
    }

    /**
     * Looks up the mode settings with the given id.
     * 
     * @param modeId mode id.
     * @return Mode settings entity if found.
     */
    public final ModeInfo queryModeInfo(final int modeId) {
        // Overwrites the inherited database field, so it holds this readable instance after the
        // call.
        database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        ModeInfo modeInfo = null;

        try {
            // The selection clause
            final String selection = " _id = ? ";

            // The args array for selection column content
            final String[] selectionArgs = {
                "" + modeId
            };

            // Query the database
            cursor = database.query("mode_infos",
                    null, selection, selectionArgs, null, null, null);

            // No matching row, or a null cursor, yields null rather than an empty ModeInfo, so
            // callers must check for null.
            if (cursor != null && cursor.getCount() > 0) {
                modeInfo = new ModeInfo();
                // The same ModeInfo is filled for every row, so when several rows match, the
                // values of the last one are returned.
                while (cursor.moveToNext()) {
                    if (cursor == null) {
                        modeInfo = new ModeInfo();
                    } else {
                        // Each column is looked up by name, so the mapping follows the table's
                        // column names rather than their positions.
                        modeInfo.setModeId(cursor.getInt(cursor
                                .getColumnIndex("_id")));
                        modeInfo.setModeName(cursor.getString(cursor
                                .getColumnIndex("mode_name")));
                        modeInfo.setTimeout(cursor.getInt(cursor
                                .getColumnIndex("timeout")));
                        modeInfo.setWifi(cursor.getInt(cursor
                                .getColumnIndex("wifi")));
                        modeInfo.setBluetooth(cursor.getInt(cursor
                                .getColumnIndex("bluetooth")));
                        modeInfo.setAutoSync(cursor.getInt(cursor
                                .getColumnIndex("autosync")));
                        modeInfo.setVibrator(cursor.getInt(cursor
                                .getColumnIndex("vibrator")));
                        modeInfo.setBrightness(cursor.getInt(cursor
                                .getColumnIndex("brightness")));
                        modeInfo.setAutoRotate(cursor.getInt(cursor
                                .getColumnIndex("autorotate")));
                        modeInfo.setData(cursor.getInt(cursor
                                .getColumnIndex("data")));
                        modeInfo.setAirplane(cursor.getInt(cursor
                                .getColumnIndex("airplane")));
                        modeInfo.setRingtone(cursor.getInt(cursor
                                .getColumnIndex("ringtone")));
                    }
                }
            } else {
                modeInfo = null;
            }
        } finally {
            // Always close the cursor
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return modeInfo;
    }

    /**
     * Get the count of all mode settings that stored in DB.
     * 
     * @return the count of ModeInfos in db
     */
    public final int countModeInfos() {
        // Queries every column of every row only to read the row count from the cursor.
        database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            // Query the database
            cursor = database.query("mode_infos",
                    null, null, null, null, null, null);

            // A null cursor is counted as zero rows.
            if (cursor == null) {
                count = 0;
            } else {
                count = cursor.getCount();
            }
        } finally {
            // Always close the cursor
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }
}
