/*
 * Base activity that, on creation, opens the classic-mode package database through its shared
 * helper and stores that database file's path for subclasses to read.
 */
package com.lenovo.safe.powercenter.classicmode.launcher;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.db.ClassicModePkgDBHelper;

public class ClassicPhoneBaseActivity extends Activity {

	private static final String TAG = "ClassicPhoneBaseActivity";
	/**
	 * Static, so every instance shares it; it stays null until a readable database opens.
	 */
	protected static String mDatabaseDir = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		refreshDatabasePath();
	}

	protected void refreshDatabasePath() {
		ClassicModePkgDBHelper packageHelper = ClassicModePkgDBHelper
				.getInstance(this);
		// On failure the error is logged and the previous path is kept.
		try {
			SQLiteDatabase db = packageHelper.getReadableDatabase();
			if (db != null) {
				mDatabaseDir = db.getPath();
				Log.d(TAG, "refreshDatabasePath  mDatabaseDir = " + mDatabaseDir);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
}
