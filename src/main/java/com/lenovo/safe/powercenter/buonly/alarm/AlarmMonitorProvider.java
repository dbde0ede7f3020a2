/*
 * Content provider over a SQLite database with two tables: per-package alarm flags and per-package
 * alarm history. The UriMatcher maps the bare app table path to an all-rows code, and maps
 * "table/<package>" paths for either table to single-package codes. Those package forms bind the
 * package as the first argument of a "package_name=?" clause, with any caller selection ANDed on
 * after it. Every insert, update and delete notifies observers of the URI involved, and queries
 * set their notification URI so cursors see those changes. AlarmDbHelper creates both tables on
 * first open and drops and recreates them when the version changes.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class AlarmMonitorProvider extends ContentProvider {

	/**
	 * Names for the app flag table and its URI; the four flag columns are boolean columns that
	 * default to 1 on insert.
	 */
	public static final class AppAlarmColumns {
		public static String tableName = "appalarms";

		public static String idColumn = "_id";
		public static String packageNameColumn = "package_name";

		public static String rtcEnableColumn = "flag_rtc_enable";
		public static String rtcWakeupEnableColumn = "flag_rtc_wakup_enable";

		public static String elapsedEnableColumn = "flag_elapsed_enable";
		public static String elapsedWakeupEnableColumn = "flag_elapsed_wakup_enable";

		public static String contentUriString = "content://com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider/"
				+ tableName;
		public static final Uri contentUri = Uri.parse(contentUriString);
	}

	public static final class AlarmHistoryColumns {
		public static String tableName = "alarmhistory";

		public static String idColumn = "_id";
		public static String packageNameColumn = "package_name";

		public static String flagColumn = "alarm_flag";
		public static String actionColumn = "alarm_action";
		public static String resultColumn = "alarm_result";
		public static String hashCodeColumn = "alarm_hashcode";

		public static String intervalColumn = "alarm_interval";

		public static String triggerTimeColumn = "alarm_trigger_time";

		public static String contentUriString = "content://com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider/"
				+ tableName;
		public static final Uri contentUri = Uri.parse(contentUriString);
	}

	/**
	 * A "*" matches exactly one path segment, so "appalarms/<package>" hits these patterns while
	 * the bare table name needs its own entry.
	 */
	private static final String appAlarmsPattern = AppAlarmColumns.tableName
			+ "/*";
	private static final String alarmHistoryPattern = AlarmHistoryColumns.tableName
			+ "/*";
	private static final String appAlarmsPath = AppAlarmColumns.tableName;

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * uriMatcher returns these codes; it returns NO_MATCH (-1) for any other URI.
	 */
	private static final int RESULT_ALARM_APP_CODE = 1;
	private static final int RESULT_ALARM_HISTORY_CODE = 2;
	private static final int RESULT_ALARM_APP_ALL_CODE = 3;

	static {
		uriMatcher.addURI(
				"com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider",
				appAlarmsPattern, RESULT_ALARM_APP_CODE);
		uriMatcher.addURI(
				"com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider",
				alarmHistoryPattern, RESULT_ALARM_HISTORY_CODE);
		uriMatcher
				.addURI(
						"com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider",
						appAlarmsPath, RESULT_ALARM_APP_ALL_CODE);
	}

	private Context context;
	private AlarmDbHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.i("AlarmMonitorProvider", "delete uri =:" + uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = -1;
		switch (uriMatcher.match(uri)) {
		case RESULT_ALARM_APP_CODE:
			// Segment 0 is the table name and segment 1 is the package; for example,
			// appalarms/com.example.app yields com.example.app.
			String packageName = uri.getPathSegments().get(1);
			selectionArgs = prependProfileArg(selectionArgs, packageName);
			count = db.delete(AppAlarmColumns.tableName,
					packageWhere(AppAlarmColumns.packageNameColumn, selection), selectionArgs);
			break;
		case RESULT_ALARM_HISTORY_CODE:
			packageName = uri.getPathSegments().get(1);
			selectionArgs = prependProfileArg(selectionArgs, packageName);
			count = db.delete(AlarmHistoryColumns.tableName,
					packageWhere(AlarmHistoryColumns.packageNameColumn, selection), selectionArgs);
			break;
		// The bare table URI, like any unmatched one, is rejected here.
		default:
			throw new IllegalArgumentException("Unsupported URI:" + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String mineType = null;
		switch (uriMatcher.match(uri)) {
		case RESULT_ALARM_APP_CODE:
			// Only the single-package forms have a type; the bare table URI throws like an unknown
			// one.
			mineType = "vnd.android.cursor.item/vnd.lenovo.alarmapp";
			break;

		case RESULT_ALARM_HISTORY_CODE:
			mineType = "vnd.android.cursor.item/vnd.lenovo.alarmhistory";
			break;

		default:
			throw new IllegalArgumentException("Unkown uri:" + uri);
		}

		return mineType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i("AlarmMonitorProvider", "insert uri =:" + uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId;
		Uri insertedUri = null;
		switch (uriMatcher.match(uri)) {
		case RESULT_ALARM_APP_CODE:
			rowId = db.insert(AppAlarmColumns.tableName, null, values);
			// SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException here.
			if (rowId > 0) {
				insertedUri = ContentUris.withAppendedId(
						AppAlarmColumns.contentUri, rowId);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case RESULT_ALARM_HISTORY_CODE:
			rowId = db.insert(AlarmHistoryColumns.tableName, null, values);
			if (rowId > 0) {
				insertedUri = ContentUris.withAppendedId(
						AppAlarmColumns.contentUri, rowId);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		default:
			throw new IllegalArgumentException("Unkown uri:" + uri);
		}
		getContext().getContentResolver().notifyChange(insertedUri, null);
		return insertedUri;
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		Log.i("AlarmMonitorProvider", "onCreate");
		// SQLiteOpenHelper opens the database lazily, so the file may not exist yet; onCreate
		// returns whether the file is already on disk.
		dbHelper = new AlarmDbHelper(context, "appalarm.db");
		File destFile = context.getDatabasePath("appalarm.db");
		if (destFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.i("AlarmMonitorProvider", "query uri =:" + uri);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case RESULT_ALARM_APP_CODE:
			qb.setTables(AppAlarmColumns.tableName);
			Log.i("AlarmMonitorProvider", "query matched, profile=:"
					+ uri.getPathSegments().get(1));
			selectionArgs = prependProfileArg(selectionArgs, uri
					.getPathSegments().get(1));
			// appendWhere comes before the caller's selection, so its "?" binds to the package
			// that prependProfileArg placed first.
			qb.appendWhere(AppAlarmColumns.packageNameColumn + "=?");

			// Any caller sort order is replaced, so single-package app rows are ordered by the
			// wakeup flag.
			sortOrder = AppAlarmColumns.rtcWakeupEnableColumn;
			break;
		case RESULT_ALARM_HISTORY_CODE:
			qb.setTables(AlarmHistoryColumns.tableName);
			Log.i("AlarmMonitorProvider", "query matched, profile=:"
					+ uri.getPathSegments().get(1));
			selectionArgs = prependProfileArg(selectionArgs, uri
					.getPathSegments().get(1));
			qb.appendWhere(AlarmHistoryColumns.packageNameColumn + "=?");
			break;

		// Returns all rows, with the caller's selection and order passed through unchanged; the
		// activity passes neither.
		case RESULT_ALARM_APP_ALL_CODE:
			qb.setTables(AppAlarmColumns.tableName);
			break;

		default:
			break;
		}

		Cursor cursor = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		// The registration covers descendants, so an update on appalarms/<package> also reaches a
		// cursor opened on appalarms.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.i("AlarmMonitorProvider", "update uri =:" + uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = -1;
		switch (uriMatcher.match(uri)) {
		case RESULT_ALARM_APP_CODE:
			String packageName = uri.getPathSegments().get(1);
			Log.i("AlarmMonitorProvider", "update matched, profile=:"
					+ packageName);
			selectionArgs = prependProfileArg(selectionArgs, packageName);
			count = db.update(AppAlarmColumns.tableName, values,
					packageWhere(AppAlarmColumns.packageNameColumn, selection), selectionArgs);
			break;
		case RESULT_ALARM_HISTORY_CODE:
			packageName = uri.getPathSegments().get(1);
			Log.i("AlarmMonitorProvider", "update matched, profile=:"
					+ packageName);
			selectionArgs = prependProfileArg(selectionArgs, packageName);
			count = db.update(AlarmHistoryColumns.tableName, values,
					packageWhere(AlarmHistoryColumns.packageNameColumn, selection), selectionArgs);
			break;
		case RESULT_ALARM_APP_ALL_CODE:
			Log.i("AlarmMonitorProvider",
					"RESULT_ALARM_APP_ALL_CODE update matched, profile=:values="
							+ values);
			// Ignores the caller's selection and args and updates every row.
			count = db.update(AppAlarmColumns.tableName, values, null, null);
			break;

		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns a new array with the package first and the caller's args after it; for example,
	 * ["a","b"] with package p gives [p,"a","b"], and null gives [p].
	 */
	private static String[] prependProfileArg(String[] selectionArgs,
			String profileName) {
		String[] newSelectionArgs;
		if (selectionArgs == null) {
			newSelectionArgs = new String[1];
			newSelectionArgs[0] = profileName;
		} else {
			newSelectionArgs = new String[1 + selectionArgs.length];
			newSelectionArgs[0] = profileName;
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1,
					selectionArgs.length);
		}
		return newSelectionArgs;
	}

	/**
	 * The "column=?" clause that prependProfileArg's first argument binds, with the caller's
	 * selection ANDed on when there is one.
	 */
	private static String packageWhere(String column, String selection) {
		// For example, package_name with selection "x=?" gives "package_name=? AND (x=?)", and a
		// null or empty selection gives "package_name=?".
		return column + "=?" + (selection != null && selection.length() > 0
				? " AND (" + selection + ")" : "");
	}

	/**
	 * Holds the schema for both tables at database version 1.
	 */
	private final static class AlarmDbHelper extends SQLiteOpenHelper {
		public static final String appAlarmsTableSql = " create table "
				+ AppAlarmColumns.tableName
				+ " ( "
				+ AppAlarmColumns.idColumn
				+ " integer primary key autoincrement,"
				+ AppAlarmColumns.packageNameColumn
				+ " text not null,"
				+ AppAlarmColumns.rtcEnableColumn
				+ " boolean default 1,"
				+ AppAlarmColumns.rtcWakeupEnableColumn
				+ " boolean default 1,"
				+ AppAlarmColumns.elapsedEnableColumn
				+ " boolean default 1,"
				+ AppAlarmColumns.elapsedWakeupEnableColumn
				+ " boolean default 1 );";

		public static final String alarmHistoryTableSql = " create table "
				+ AlarmHistoryColumns.tableName
				+ " ( "
				+ AlarmHistoryColumns.idColumn
				+ " integer primary key autoincrement,"
				+ AlarmHistoryColumns.packageNameColumn
				+ " text not null,"
				+ AlarmHistoryColumns.flagColumn
				+ " integer, "
				+ AlarmHistoryColumns.actionColumn
				+ " integer,"
				+ AlarmHistoryColumns.resultColumn
				+ " integer,"
				+ AlarmHistoryColumns.hashCodeColumn
				+ " integer,"
				+ AlarmHistoryColumns.intervalColumn
				+ " integer,"
				+ AlarmHistoryColumns.triggerTimeColumn + " datetime    )";

		private static final String[] createSqls = new String[] {
				appAlarmsTableSql, alarmHistoryTableSql };

		public static final String[] dropTableNames = new String[] {
				AppAlarmColumns.tableName, AlarmHistoryColumns.tableName };

		public AlarmDbHelper(Context context, String dbName) {
			// Version 1 is passed here; raising it makes onUpgrade drop both tables, which loses
			// their rows.
			super(context, dbName, null, 1);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			for (int i = 0; i < createSqls.length; i++)
				if (createSqls[i] != null)
					db.execSQL(createSqls[i]);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Drops the tables instead of migrating them, then recreates them empty through
			// onCreate.
			for (int i = 0; i < dropTableNames.length; i++)
				if (dropTableNames[i] != null)
					db.execSQL("DROP TABLE IF EXISTS " + dropTableNames[i]);
			onCreate(db);
		}
	}
}
