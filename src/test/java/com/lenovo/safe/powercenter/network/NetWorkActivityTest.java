/*
 * Checks that NetWorkActivity lists an installed user app that holds INTERNET and that tapping its
 * row stores the package through PackageProviderContract's provider. A second tap removes it
 * again. storedPackages reads the provider back with a raw query and keeps duplicates, so the test
 * can tell one stored row from several.
 */
package com.lenovo.safe.powercenter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetWorkActivityTest {

    /** Installs a user app that holds (and was granted) the INTERNET permission. */
    private static void installInternetApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The permission is both requested and flagged as granted, which is what makes the package
        // an internet app here.
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static List<String> storedPackages() {
        List<String> names = new ArrayList<String>();
        // Queries only the packageName column, with no selection: every stored row counts.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PackageProviderContract.PackageInfos.CONTENT_URI, new String[] {"packageName"}, null, null, null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void tappingAnAppRowStoresItThroughTheProviderAndTappingAgainRemovesIt() {
        installInternetApp("com.example.chat");
        NetWorkActivity activity = Robolectric.buildActivity(NetWorkActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.mylistview);
        // Rows are matched by the package name shown in R.id.app_discription among the list's
        // current child views; a later match overwrites an earlier one.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView packageName = list.getChildAt(i).findViewById(R.id.app_discription);
            if (packageName.getText().toString().equals("com.example.chat")) {
                row = list.getChildAt(i);
            }
        }

        row.performClick();
        // The tap also ticks the row's checkbox.
        assertTrue(((CheckBox) row.findViewById(R.id.itemcheck)).isChecked());
        // frequency 1 checks that exactly one row is stored, not two.
        assertEquals(1, Collections.frequency(storedPackages(), "com.example.chat"));

        row.performClick();
        // The second tap on the same row removes the package from the provider.
        assertFalse(storedPackages().contains("com.example.chat"));
    }
}
