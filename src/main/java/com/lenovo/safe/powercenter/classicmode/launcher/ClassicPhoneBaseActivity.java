/*
 * Base activity that, when created, opens the package database through the shared helper and
 * records the file's path in a static field for other code to read. Opening creates or upgrades
 * the file as needed. A failure is only logged and leaves the earlier path in place.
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
     * Null until some instance's onCreate succeeds; one value is shared by all instances.
     */
    public static String mDatabaseDir = null;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.refreshDatabasePath();
    }

    protected void refreshDatabasePath() {
        ClassicModePkgDBHelper dbHelper = ClassicModePkgDBHelper.getInstance(this);
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                ClassicPhoneBaseActivity.mDatabaseDir = database.getPath();
                Log.d(TAG,"refreshDatabasePath  mDatabaseDir = " + mDatabaseDir);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
