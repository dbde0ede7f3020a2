/*
 * Reads a table from the shared PowerDataStore database into ConsumeRecord entries of id, percent
 * and consumed value. Unlike EnduranceDatabase, it catches any failure, including opening the
 * database, logs it and returns an empty list, so callers never see an exception or null.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.safe.powercenter.model.ConsumeRecord;
import com.lenovo.safe.powercenter.settings.PowerDataStore;
import com.lenovo.safe.powercenter.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class PowerChargeDatabase extends PowerDataStore {

    /**
     * Used only as the log tag.
     */
    private final String dbName = "PowerChargeDB";

    public PowerChargeDatabase(Context context) {
        super(context);
    }

    public final List<ConsumeRecord> findAll(String tblName) {
        if (null == tblName)
            throw new IllegalArgumentException();

        Cursor cursor = null;
        List<ConsumeRecord> result = null;
        try {
            // Opening the database sits inside the try, so a failure here also yields an empty
            // list.
            database = dbHelper.getReadableDatabase();
            cursor = database.query(tblName, null, null, null, null, null,
                    null);
            if (null == cursor) {
                result = new ArrayList<ConsumeRecord>(0);
                return result;
            } else {
                result = new ArrayList<ConsumeRecord>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int percent = cursor.getInt(cursor.getColumnIndex("percent"));
                int consume = cursor.getInt(cursor.getColumnIndex("consume"));
                ConsumeRecord record = new ConsumeRecord(id, percent, consume);
                result.add(record);
            }
        } catch (Exception e) {
            AppLog.logToLogcat(dbName,"findAll Exception = " + e.getMessage());
            // Records read before the failure are discarded; the cursor is still closed in
            // finally.
            result = new ArrayList<ConsumeRecord>(0);
            return result;
        }finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return result;
    }

}
