/*
 * Opens packages.db through SQLiteOpenHelper as one shared helper, and defines its two tables,
 * their column names and the state values stored in them. onCreate builds both tables. onUpgrade
 * drops only the packages table and then rebuilds; because creation uses "if not exists",
 * launcherpackages and its rows survive an upgrade while packages starts empty.
 */
package com.lenovo.safe.powercenter.classicmode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class ClassicModePkgDBHelper extends SQLiteOpenHelper {

    /**
     * Opening a file created with a lower version runs onUpgrade, which empties the packages
     * table.
     */
    private static final int CURRENT_VERSION = 2;

    private static final String DB_NAME = "packages.db";

    private static final String TAG = "PackageDBHelper";

    public static final boolean DEBUG_PRINT = true;

    /**
     * Created lazily by getInstance; nothing in this class ever clears it.
     */
    private static ClassicModePkgDBHelper mInstance = null;

    /**
     * Returns the shared database helper; synchronized so that concurrent
     * callers get the same instance.
     *
     * @return the instance of database helper
     */
    public synchronized static ClassicModePkgDBHelper getInstance(Context context) {
        if (mInstance == null)    {
            mInstance = new ClassicModePkgDBHelper(context);
        }
        return mInstance;
    }

    private ClassicModePkgDBHelper(Context context) {
        this(context, DB_NAME, null, CURRENT_VERSION);
    }

    /**
     * Ignores its name, factory and version arguments and always passes DB_NAME and
     * CURRENT_VERSION, so the helper opens packages.db at version 2.
     */
    private ClassicModePkgDBHelper(Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, DB_NAME, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade oldVersion = " + oldVersion + " newVersion = " + newVersion);
        resetMessageTable(db, newVersion, newVersion);
    }

    private void createTables(SQLiteDatabase database) {
        database.execSQL("create table if not exists " + ClassicModeTable.PACKAGE_TABLE_NAME + ClassicModeTable.CREATE_PACKAGE_TABLE);
        database.execSQL("create table if not exists " + ClassicModeTable.LAUNCHER_PACKAGE_TABLE_NAME + ClassicModeTable.CREATE_LAUNCHER_PACKAGE_TABLE);
    }

    /**
     * Both version arguments are unused, so the reset is the same whatever version is being
     * replaced.
     */
    private void resetMessageTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("drop table " + ClassicModeTable.PACKAGE_TABLE_NAME);
        createTables(database);
    }

    public static final class ClassicModeTable {
        static public final String PACKAGE_TABLE_NAME = "packages";
        static public final String LAUNCHER_PACKAGE_TABLE_NAME = "launcherpackages";
        /**
         * The autoincrement _id is the key, so one package name can appear in several rows.
         */
        private static String CREATE_PACKAGE_TABLE = " (" + PackageTableColumn._ID + " integer primary key autoincrement," + PackageTableColumn.PACKAGE_NAME + " TEXT," + PackageTableColumn.PACKAGE_STATE + " integer," + PackageTableColumn.COMPONENT_NAME + " TEXT"
                + ");";
        /**
         * Here the package name is the primary key, so each package has at most one row, and a
         * second insert of the same name fails.
         */
        private static String CREATE_LAUNCHER_PACKAGE_TABLE = " (" + PackageTableColumn.PACKAGE_NAME + " TEXT primary key," + PackageTableColumn.PACKAGE_STATE + " integer" + ");";
    }

    /**
     * BaseColumns supplies _ID, which has the same value as COLUMN_ID.
     */
    public static final class PackageTableColumn implements BaseColumns {
        static public final String PACKAGE_NAME = "name";
        static public final String PACKAGE_STATE = "state";
        static public final String COMPONENT_NAME = "component";
        static public final String COLUMN_ID = "_id";
    }

    /**
     * Values stored in the state column and matched by ClassicModePkgDB.queryByPkgState.
     */
    public static final class PackageState {
        public static final int DISABLED_COMPOENT = -1;
        public static final int DISABLED_APP = 0x00;
        public static final int ENABLED = 0x01;
        public static final int APP_IN_LAUNCHER = 0x02;
    }
}
