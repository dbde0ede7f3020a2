/*
 * Reads and writes the package tables in the database file whose path is given at construction.
 * Every method opens that file with openOrCreateDatabase, so the file is created on first use.
 * Each write runs in its own transaction, and a finally block ends the transaction and closes the
 * database; if an exception escapes before setTransactionSuccessful, endTransaction rolls the
 * change back. Query methods return a cursor wrapped by closeWithCursor, which keeps the database
 * open until the caller closes that cursor. Blank table names and missing arguments are rejected
 * with IllegalArgumentException before the file is opened.
 */
package com.lenovo.safe.powercenter.classicmode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.classicmode.db.ClassicModePkgDBHelper.PackageTableColumn;

public class ClassicModePkgDB {

    /**
     * Path of the database file; no connection is held between calls, because each method opens
     * and closes its own.
     */
    private String mPath = null;

    public ClassicModePkgDB(String path) {
        this.mPath = path;
    }

    /**
     * Builds a packages-table row that gives the whole package the DISABLED_APP state, with an
     * empty string in place of a component name.
     */
    public static ContentValues getDisabledValue(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }

        ContentValues values = new ContentValues();
        values.put(PackageTableColumn.PACKAGE_NAME, pkgName);
        values.put(PackageTableColumn.PACKAGE_STATE, ClassicModePkgDBHelper.PackageState.DISABLED_APP);
        values.put(PackageTableColumn.COMPONENT_NAME, "");
        return values;
    }

    public void bulkInsert(String table, ContentValues[] values) {

        if ((table == null) || (values == null) || (values.length <= 0)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        database.beginTransaction();

        try {
            // All rows go in one transaction. SQLiteDatabase.insert returns -1 instead of throwing
            // when a row is rejected, so a bad row is skipped and the other rows are still
            // committed.
            for (ContentValues value : values) {
                database.insert(table, null, value);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close(database);
        }
    }

    /**
     * Deletes every row of the table but keeps the table itself.
     */
    public void clear(String table) {
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        database.beginTransaction();

        try {
            database.delete(table, null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close(database);
        }
    }

    /**
     * Accepts null, so callers can pass whatever they hold from a finally block.
     */
    public void close(SQLiteDatabase database) {
        if (database != null) {
            database.close();
        }
    }

    /**
     * The returned cursor also closes the database it came from when it is closed, so a query can
     * hand out a live cursor without losing track of the connection. The caller owns the cursor
     * and must close it; the database stays open until then.
     */
    private static Cursor closeWithCursor(final SQLiteDatabase database, Cursor cursor) {
        return new CursorWrapper(cursor) {
            @Override
            public void close() {
                super.close();
                database.close();
            }
        };
    }

    /**
     * Removes every row whose package name is in the array with a single statement in one
     * transaction, so either all matching rows go or, if the statement throws, none do.
     */
    public void deleteBulkByPkgName(String table, String[] pkgNanmes) {
        if (TextUtils.isEmpty(table) || (pkgNanmes == null) || (pkgNanmes.length <= 0)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        database.beginTransaction();

        try {
            StringBuilder deleteCommand = new StringBuilder();
            deleteCommand.append("DELETE FROM " + table + " WHERE " + PackageTableColumn.PACKAGE_NAME + " in (");

            // one bound placeholder per package name
            for (int i = 0; i < pkgNanmes.length; i++) {
                deleteCommand.append("?").append(",");
            }
            // Drops the trailing comma. For three names the loop leaves "?,?,?,", and this turns
            // it into "?,?,?", giving "... in (?,?,?)". The length check above guarantees there is
            // a comma to remove.
            deleteCommand.deleteCharAt(deleteCommand.length() - 1);
            deleteCommand.append(")");

            database.execSQL(deleteCommand.toString(), pkgNanmes);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close(database);
        }
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that name. In the packages
     * table one name can have several rows, and all of them are deleted.
     */
    public int deleteByPkgName(String table, String pkgNanme) {
        if (TextUtils.isEmpty(table) || TextUtils.isEmpty(pkgNanme)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        database.beginTransaction();

        int count;

        try {
            count = database.delete(table, PackageTableColumn.PACKAGE_NAME + " = ? ", new String[] {
                    pkgNanme
            });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close(database);
        }

        return count;
    }

    public int getCount(String table) {
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException();
        }

        // Stays -1 only if rawQuery gives no cursor. COUNT(*) always yields exactly one row, so
        // moveToFirst lands on it for any existing table.
        int count = -1;
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Unlike the query methods, this one closes both the cursor and the database here,
            // because only the number leaves the method.
            close(database);
        }

        return count;
    }

    /**
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */

    public int insert(String table, ContentValues values) {

        if (TextUtils.isEmpty(table) || (values == null)) {
            throw new IllegalArgumentException();
        }

        int rowID = -1;

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        database.beginTransaction();

        try {
            // SQLiteDatabase.insert returns a long row id, or -1 when the row is rejected; it is
            // cast to int here.
            rowID = (int) database.insert(table, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close(database);
        }

        return rowID;
    }

    public Cursor queryAll(String table) {
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        // The returned cursor holds the connection, so closing it is what closes the database.
        return closeWithCursor(database, database.rawQuery("SELECT * FROM " + table, null));
    }

    public Cursor queryByPkgName(String table, String pkgName) {
        if (TextUtils.isEmpty(table) || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        Cursor cursor = database.rawQuery("SELECT * FROM " + table + " WHERE " + PackageTableColumn.PACKAGE_NAME + " = ? ", new String[] {
                pkgName
        });

        return closeWithCursor(database, cursor);
    }

    public Cursor queryByPkgState(String table, int state) {
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);

        // The state is bound as a string. SQLite gives the text operand the integer column's
        // affinity when comparing, so "1" matches rows stored with ENABLED.
        return closeWithCursor(database, database.rawQuery("SELECT * FROM " + table + " WHERE " + PackageTableColumn.PACKAGE_STATE + " = ? ",
                new String[] {
                        String.valueOf(state)
                }));
    }

    public void update(String table, String pkgName, ContentValues values) {
        if (TextUtils.isEmpty(table) || TextUtils.isEmpty(pkgName) || (values == null)) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mPath, null);
        database.beginTransaction();

        try {
            // Applies the values to every row with that package name. Rows of other packages are
            // untouched, and no row is created when none matches.
            database.update(table, values, PackageTableColumn.PACKAGE_NAME + " = ? ", new String[] {
                    pkgName
            });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close(database);
        }
    }
}
