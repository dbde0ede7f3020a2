package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.BatteryStats;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.SystemServiceManager;
import com.lenovo.safe.powercenter.TestApps;
import com.lenovo.safe.powercenter.TestPowerCenterApplication;
import com.lenovo.safe.powercenter.root.RootTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 3: the consumption tab ranks apps and hardware from the phone's battery statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServiceManager.class)
public class ConsumptionActivityTest {
    private static final long MINUTE = 60 * 1000;

    /** Lets the list task finish on its background thread and its result reach the screen. */
    private static ExpandableListAdapter awaitAdapter(ExpandableListView list, ExpandableListAdapter old)
            throws InterruptedException {
        for (int i = 0; i < 250 && list.getExpandableListAdapter() == old; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getExpandableListAdapter();
    }

    /** Each row's name and percentage. */
    private static List<String> rows(ExpandableListAdapter adapter, ExpandableListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            rows.add(((TextView) row.findViewById(R.id.power_usage_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.power_usage_percent)).getText());
        }
        return rows;
    }

    /**
     * Maps used the GPS 20 minutes and a wake lock 5, Music a wake lock and Wi-Fi 40 minutes each,
     * beside 30 minutes of screen, a 10-minute call and 15 idle: the tab ranks the apps by what
     * they drew, the hardware by the profile's currents, and a row's freeze goes to the root shell;
     * the Screen row, which has no package, opens to its time on and the display settings.
     */
    @Test
    public void appsAndHardwareAreRankedFromTheStatistics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install(app, "com.example.maps", "Maps", 10061, false);
        TestApps.install(app, "com.example.music", "Music", 10062, false);
        TestPowerCenterApplication.batteryStats().screenOn(200, 30 * MINUTE)
                .sensor(10061, BatteryStats.Uid.Sensor.GPS, 20 * MINUTE).wakelock(10061, "fix", 5 * MINUTE)
                .wakelock(10062, "player", 40 * MINUTE).wifiRunning(10062, 40 * MINUTE)
                .call(10 * MINUTE).idle(15 * MINUTE);
        RootTools.acquireRoot(app);

        ConsumptionActivity activity = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.power_comsume_expandableListView);
        ExpandableListAdapter apps = awaitAdapter(list, null);
        assertEquals(Arrays.asList("Music 66.6%", "Maps 33.3%"), rows(apps, list));
        assertEquals("On battery for 2 h 40 min", ((TextView) activity.findViewById(R.id.battery_used)).getText().toString());

        int mark = RootShellLog.lines().size();
        apps.getChildView(0, 0, true, null, list).findViewById(R.id.app_freeze).performClick();
        assertEquals("pm disable com.example.music", RootShellLog.since(mark).get(0));

        activity.findViewById(R.id.hardware_consume).performClick();
        ExpandableListAdapter hardware = awaitAdapter(list, apps);
        assertNotSame(apps, hardware);
        assertEquals(Arrays.asList("Phone idle 68.0%", "Screen 26.7%", "Voice calls 5.2%"), rows(hardware, list));

        View screen = hardware.getChildView(1, 0, true, null, list);
        assertEquals("Time on", ((TextView) screen.findViewById(R.id.power_usage_detail_type1)).getText().toString());
        assertEquals("30 min", ((TextView) screen.findViewById(R.id.power_usage_detail_value1)).getText().toString());
        screen.findViewById(R.id.consume_to_setting).performClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Wi-Fi that the system's Wi-Fi uid kept running is drawn on the Wi-Fi row. */
    @Test
    public void wifiUidPowerGoesToTheWifiRow() throws Exception {
        TestPowerCenterApplication.batteryStats().wifiRunning(Process.WIFI_UID, 30 * MINUTE).idle(30 * MINUTE);

        ConsumptionActivity activity = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.power_comsume_expandableListView);
        ExpandableListAdapter apps = awaitAdapter(list, null);
        activity.findViewById(R.id.hardware_consume).performClick();
        assertEquals(Arrays.asList("Phone idle 66.6%", "Wi-Fi 33.3%"), rows(awaitAdapter(list, apps), list));
    }
}
