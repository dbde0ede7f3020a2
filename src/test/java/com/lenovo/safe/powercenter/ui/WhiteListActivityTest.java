/*
 * Installs one downloaded app and one system app, opens the white list screen, and taps Maps
 * twice. After each tap it checks the "wakelockListPrefs" preferences and the row's check box. The
 * first tap stores the package with the value 2 and checks the box; the second removes the key and
 * clears the box.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {

    @Test
    public void tappedAppIsKeptOnTheWhiteList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install(app, "com.example.maps", "Maps", 10061, false);
        TestApps.install(app, "com.example.clock", "Clock", 10062, true);
        ListView list = Robolectric.buildActivity(WhiteListActivity.class).setup().get()
                .findViewById(R.id.whitelist);
        // Up to 100 rounds of a 20 ms sleep plus idling, until both app rows are shown.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getChildCount());
        // Maps is row 1, so the system app Clock is row 0.
        assertEquals("Maps", ((TextView) list.getChildAt(1).findViewById(R.id.item_app_name)).getText().toString());

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences whiteList = app.getSharedPreferences("wakelockListPrefs", 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, whiteList.getInt("com.example.maps", -1));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.item_checkbox)).isChecked());

        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap removes the key altogether rather than storing another value.
        assertFalse(whiteList.contains("com.example.maps"));
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.item_checkbox)).isChecked());
    }
}
