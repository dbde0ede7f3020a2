/*
 * Serves a single SQLite table of package names through a content provider, reachable at a
 * directory URI and at a numeric item URI. The nested helper creates the table the first time the
 * database is opened and seeds it with a fixed list of package names. It drops and re-seeds the
 * table whenever the schema version is older. Every operation first classifies the URI with the
 * static matcher: code 1 addresses the whole table, code 2 addresses one row whose id is the
 * second path segment, and anything else is rejected. Queries default to ascending id order, and
 * only update sends a change notification.
 */
package com.lenovo.safe.powercenter.network;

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
import android.text.TextUtils;
import android.util.Log;

public class BatteryContentProvier extends ContentProvider {
	/**
	 * Created in onCreate; every data method opens the database through it, so they depend on
	 * onCreate having run first.
	 */
	private PackageDbHelper dbHelper;
	/**
	 * Maps incoming URIs to 1 or 2 and is filled once in the static block at the end of the class.
	 */
	private static final UriMatcher URI_MATCHER;

	private static final class PackageDbHelper extends SQLiteOpenHelper {

		/**
		 * Seed rows that onCreate writes in array order, one row per entry with repeated names
		 * included, so the first entry gets id 1 in a fresh table.
		 */
		final String[] defaultPackages = { 
				"com.sina.weibo", 
				"com.tencent.mobileqq",
		        "com.baidu.BaiduMap", 
		        "com.ting.mp3.oemc.android", 
		        "com.autonavi.xmgd.navigator.phone.lenovo.k5",
		        "com.autonavi.xmgd.navigator", 
		        "com.tencent.mm", 
		        "com.tencent.mobileqq",
		        "com.duomi.android", 
		        "com.sogou.map.android.maps", 
		        "com.mediatek.FMRadio", 
		        "com.android.soundrecorder", 
		        "com.autonavi.minimap",
		        "com.ting.mp3.android", 
		        "com.douban.radio", 					
				"com.duomi.duomiFM",
				"com.lenovo.fm",
				"fm.qingting.qtradio",
				"cmccwm.mobilemusic",
				"com.netease.cloudmusic",
				"com.mail139",
				"com.qvod.player",
				"com.kugou.android",
				"com.sds.android.ttpod",
				"com.tencent.minihd.qq",
				"com.tencent.qq ",
				"com.tencent.qqmusic",
				"com.zdworks.android.zdclock",
				"com.dianxinos.clock",
				"cn.kuwo.player",
				"InternetRadio.all",
				"com.gwsoft.imusic.controller",
				"cn.com.fetion"};
		

		PackageDbHelper(Context context) {
			// Opens packageinfo.db at schema version 3; an existing file at an older version is
			// passed to onUpgrade.
			super(context, "packageinfo.db", null, 3);
			Log.e("devuser1", "DATABASE_VERSION=3");
		}        
		@Override
		public final void onCreate(SQLiteDatabase db) {
			Log.e("devuser1", "onCreate(SQLiteDatabase db)");
			// An INTEGER PRIMARY KEY makes SQLite assign the ids that item URIs address, and the
			// table has a single text column holding the name.
			db.execSQL("CREATE TABLE " + "packageInfo" + " ("
					+ PackageProviderContract.PackageInfos._ID
					+ " INTEGER PRIMARY KEY,"
					+ "packageName"
					+ " TEXT );");

			final int N = defaultPackages.length;
			for (int i = 0; i < N; i++) {
				ContentValues values = new ContentValues();
				values.put("packageName",
						defaultPackages[i]);
				db.insert("packageInfo", null, values);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.e("devuser1",
					" onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)="
							+ newVersion);
			// Dropping first lets the create statement run again; rows added through insert are
			// lost, and only the seed list remains after an upgrade.
			db.execSQL("DROP TABLE IF EXISTS packageInfo");
			onCreate(db);
		}
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		Log.d("NetWorkActivity", "delete:uri:" + uri + " ,whereClause:"
				+ whereClause + ",whereArgs" + whereArgs);
		// Both URI forms delete only what whereClause and whereArgs select, and an item URI also
		// limits the delete to its row id.
		switch (URI_MATCHER.match(uri)) {
		case 2:
			whereClause = "_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(whereClause) ? " AND ("
							+ whereClause + ")" : "");
			// falls through
		case 1:
			// The value returned is the number of rows deleted, not a row id.
			int id = dbHelper.getWritableDatabase().delete("packageInfo",
					whereClause, whereArgs);
			Log.d("NetWorkActivity", "db.delete,return id:" + id);
			return id;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
	}

	@Override
	public boolean onCreate() {
		dbHelper = new PackageDbHelper(getContext());
		return dbHelper != null;
	}

	@Override
	public String getType(Uri uri) {
		String s;
		// Dir and item MIME types follow the Android cursor convention, so a resolver can tell a
		// list of rows from a single row.
		switch (URI_MATCHER.match(uri)) {
		case 1:
			s = "vnd.android.cursor.dir/vnd.google.packageinfo";
			break;
		case 2:
			s = "vnd.android.cursor.item/vnd.google.packageinfo";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Inserts go only to the directory URI; an item URI is rejected because SQLite picks the
		// new id.
		if (URI_MATCHER.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		if (initialValues != null) {
			// Copying leaves the caller's ContentValues untouched when the default column is added
			// below.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Make sure that the fields are all set
		if (values.containsKey("packageName") == false) {
			// A missing name is stored as an empty string; NetworkDbHelper.loadProtectedPackages
			// skips such rows when loading.
			values.put(
					"packageName", "");
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The nullColumnHack lets an otherwise empty row still be inserted; SQLiteDatabase.insert
		// returns -1 on failure, which ends in the SQLException below.
		long rowId = db.insert("packageInfo",
				"packageName", values);
		
		if (rowId > 0) {
			// The result is the content URI plus the new id, for example id 12 gives
			// .../packageInfos/12, which the matcher maps to code 2.
			Uri diaryUri = ContentUris.withAppendedId(
					PackageProviderContract.PackageInfos.CONTENT_URI, rowId);

			return diaryUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			qb.setTables("packageInfo");
			break;

		case 2:
			qb.setTables("packageInfo");
			// SQLiteQueryBuilder ANDs this fixed id condition with any caller selection passed to
			// query.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// A null or empty sort order falls back to ascending id.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "_id ASC";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// No grouping or having is applied; the caller owns the returned cursor and must close it.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.update("packageInfo", values, whereClause, whereArgs);
			break;
		case 2:
			// Uses the same id scoping as delete: the caller's clause, if any, is ANDed in
			// parentheses after _id=<id>.
			String itemId = uri.getPathSegments().get(1);
			count = db.update("packageInfo", values, "_id=" + itemId
					+ (!TextUtils.isEmpty(whereClause) ? " AND ("
							+ whereClause + ")" : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException();
		}

		// Observers of the given URI are told after every matched update, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	static {
		// -1 is UriMatcher.NO_MATCH, which the default branches above turn into exceptions.
		URI_MATCHER = new UriMatcher(-1);
		URI_MATCHER
				.addURI("com.lenovo.safe.powercenter.network.providers.package",
						"packageInfos", 1);
		// The # wildcard matches only a numeric segment, so the id spliced into SQL for code 2 is
		// digits.
		URI_MATCHER
				.addURI("com.lenovo.safe.powercenter.network.providers.package",
						"packageInfos/#", 2);
	}
}
