/*
 * Installs three test apps, opens the app manager screen and waits for its rows. The rows are
 * grouped into downloaded apps and system apps, each group with a header row. Tapping an app row
 * is checked two ways: by the root shell commands logged since a mark, and by the row's check box.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.TestApps;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerActivityTest {

    @Test
    public void tappedAppIsDisabledThroughTheRootShell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install(app, "com.example.maps", "Maps", 10061, false);
        TestApps.install(app, "com.example.clock", "Clock", 10062, true);
        // A downloaded app without a label is left out, and the groups keep all their other rows.
        TestApps.install(app, "com.example.nolabel", null, 10063, false);
        ListView list = Robolectric.buildActivity(PackageManagerActivity.class).setup().get()
                .findViewById(R.id.app_list);
        // The rows fill in asynchronously, so the loop sleeps and idles up to 100 times (about two
        // seconds) until four rows exist: two headers and two apps.
        for (int i = 0; i < 100 && list.getChildCount() < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The order is header, its apps, then the next header, and the unlabeled app does not
        // appear.
        assertEquals(Arrays.asList("Downloaded apps", "Maps", "System apps", "Clock"), rowNames(list));

        // Only commands logged after this mark count, so earlier lines in RootShellLog cannot
        // satisfy the check.
        int mark = RootShellLog.lines().size();
        // Row 1 is Maps, the only app under the downloaded header.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RootShellLog.since(mark).contains("pm disable com.example.maps"));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.item_checkbox)).isChecked());
    }

    /**
     * Reads each visible row's app name, or the group name for header rows that have no app-name
     * view.
     */
    private static java.util.List<String> rowNames(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.item_app_name);
            names.add(String.valueOf((name != null ? name : (TextView) row.findViewById(R.id.item_group_name)).getText()));
        }
        return names;
    }
}
