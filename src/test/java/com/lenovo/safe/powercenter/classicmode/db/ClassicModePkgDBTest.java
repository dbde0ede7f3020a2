/*
 * The helper's database is opened only to get its file path, and ClassicModePkgDB is then driven
 * directly on that file. Two disabled-app rows and one disabled-component row are inserted, then
 * found by state and removed by name.
 */
package com.lenovo.safe.powercenter.classicmode.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassicModePkgDBTest {

    @Test
    public void disabledAppsAreFoundByStateAndRemovedByName() {
        // getWritableDatabase creates the file and tables, so they exist before ClassicModePkgDB
        // opens the same path.
        String path = ClassicModePkgDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().getPath();
        ClassicModePkgDB db = new ClassicModePkgDB(path);
        db.insert("packages", ClassicModePkgDB.getDisabledValue("com.a"));
        db.insert("packages", ClassicModePkgDB.getDisabledValue("com.b"));
        ContentValues component = ClassicModePkgDB.getDisabledValue("com.c");
        // Replacing the state makes com.c a component row, so the disabled-app query below skips
        // it.
        component.put(ClassicModePkgDBHelper.PackageTableColumn.PACKAGE_STATE, ClassicModePkgDBHelper.PackageState.DISABLED_COMPOENT);
        db.insert("packages", component);

        Cursor disabled = db.queryByPkgState("packages", ClassicModePkgDBHelper.PackageState.DISABLED_APP);
        // Only com.a and com.b have the disabled-app state.
        assertEquals(2, disabled.getCount());
        disabled.close();
        // One name of each state is deleted, which leaves only com.b.
        db.deleteBulkByPkgName("packages", new String[] {"com.a", "com.c"});
        Cursor left = db.queryAll("packages");
        left.moveToFirst();
        assertEquals(1, left.getCount());
        assertEquals("com.b", left.getString(left.getColumnIndex("name")));
        left.close();
    }
}
