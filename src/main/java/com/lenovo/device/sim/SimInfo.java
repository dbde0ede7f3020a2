/*
 * Reads SIM records from the telephony siminfo content provider into SimCardInfo objects. queryAll
 * returns every row with an assigned slot; queryBySlot returns the first row for one slot, or
 * null. fromCursor maps each column and picks an icon by the color value. Both queries close their
 * cursor in a finally block, so it is released even if mapping throws.
 */
package com.lenovo.device.sim;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class SimInfo {
    /**
     * The color column indexes this array; a value outside 0 to 3 keeps the first entry.
     */
    public static final int[] simIcons = {
            2130837937,
            2130837940,
            2130837938,
            2130837941,
    };

    public static final class SimInfoColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://telephony/siminfo");
    }

    public static final class SimCardInfo {
        /**
         * This is the row _ID. DataConnectionController broadcasts it as "simid", and SimManager
         * compares it with the stored data connection id.
         */
        public long id;
        public String iccId;
        public String displayName = "";
        public String number = "";
        public int numberFormat = 1;
        public int dataRoaming = 0;
        /**
         * A value of -1 means no slot; queryAll excludes such rows.
         */
        public int slot = -1;
        public int iconRes = simIcons[0];
        public int wapPush = -1;
        public int color;

        /**
         * Instances come only from fromCursor.
         */
        private SimCardInfo() {
        }

        private static SimCardInfo fromCursor(Cursor cursor) {
            SimCardInfo simInfo = new SimCardInfo();
            // getColumnIndexOrThrow throws if a named column is absent, which aborts the whole
            // query.
            simInfo.id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            simInfo.iccId = cursor.getString(cursor.getColumnIndexOrThrow("icc_id"));
            simInfo.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
            simInfo.number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            simInfo.numberFormat = cursor.getInt(cursor.getColumnIndexOrThrow("display_number_format"));
            simInfo.color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
            simInfo.dataRoaming = cursor.getInt(cursor.getColumnIndexOrThrow("data_roaming"));
            simInfo.slot = cursor.getInt(cursor.getColumnIndexOrThrow("slot"));
            final int iconsLen = simIcons.length;
            // For example, color 2 selects simIcons[2], while color 4 or -1 leaves iconRes at
            // simIcons[0].
            if (simInfo.color >= 0 && simInfo.color < iconsLen) {
                simInfo.iconRes = simIcons[simInfo.color];
            }
            simInfo.wapPush = cursor.getInt(cursor.getColumnIndexOrThrow("wap_push"));
            return simInfo;
        }

        public static List<SimCardInfo> queryAll(Context context) {
            List<SimCardInfo> result = new ArrayList<SimCardInfo>();
            Cursor cursor = null;
            try {
                // A null projection returns all columns. A null cursor leaves the list empty.
                cursor = context.getContentResolver().query(SimInfoColumns.CONTENT_URI, null, "slot!=-1", null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        result.add(fromCursor(cursor));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // change first to sim1
            if (result.size() > 1) {
                SimCardInfo simCardInfo = result.get(0);
                // Only the first entry is checked and moved to the end. Rows in slots 1, 0 become
                // 0, 1. With three rows in slots 1, 2, 0, the result is 2, 0, 1, so slot 0 does
                // not come first.
                if (simCardInfo.slot != 0) {
                    result.remove(simCardInfo);
                    result.add(simCardInfo);
                }
            }
            return result;
        }

        public static SimCardInfo queryBySlot(Context context, int slot) {
            // A negative slot returns null without querying.
            if (slot < 0) {
                return null;
            }
            SimCardInfo result;
            Cursor cursor = null;
            try {
                // The slot is passed as a bound argument. If several rows match, only the first is
                // used; if none match, the result is null.
                cursor = context.getContentResolver().query(SimInfoColumns.CONTENT_URI, null, "slot=?", new String[]{String.valueOf(slot)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = fromCursor(cursor);
                } else {
                    result = null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

}
