/*
 * Reads the endurance history table from the shared PowerDataStore database into records of id,
 * battery percent and seconds consumed. The calculator reads back only the consumed time, to
 * average drain per percent.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.safe.powercenter.settings.PowerDataStore;

import java.util.ArrayList;
import java.util.List;

public final class EnduranceDatabase extends PowerDataStore {

	public EnduranceDatabase(Context context) {
		super(context);
	}

	/**
	 * Throws on a null table name and returns an empty list for a null cursor. Query errors are
	 * not caught here, but the cursor is always closed. The call also reassigns the inherited
	 * database field.
	 */
	public final List<EnduranceRecord> findAll(String tblName) {
		if (null == tblName)
			throw new IllegalArgumentException();

		database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		List<EnduranceRecord> result = null;
		try {
			cursor = database.query(tblName, null, null, null, null, null, null);
			if (null == cursor) {
			    result = new ArrayList<EnduranceRecord>(0);
			    return result;
			} else {
			    result = new ArrayList<EnduranceRecord>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int percent = cursor.getInt(cursor.getColumnIndex("percent"));
				int consume = cursor.getInt(cursor.getColumnIndex("consume"));
				// Column order maps to the record as id, then level from "percent", then
				// consumeTime from "consume".
				EnduranceRecord record = new EnduranceRecord(id, percent, consume);
				result.add(record);
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	public static final class EnduranceRecord {

		/**
		 * -1 marks a field the no-argument constructor leaves unset.
		 */
		private int level = -1;
		private int consumeTime = -1;
		private int recordId = -1;

		public EnduranceRecord() {
		}

		private EnduranceRecord(int level, int consumeTime) {
			this.level = level;
			this.consumeTime = consumeTime;
		}

		public EnduranceRecord(int id, int level, int consumeTime) {
			this(level, consumeTime);
			this.recordId = id;
		}

		public final int getConsumeTime() {
			return this.consumeTime;
		}
	}

}
