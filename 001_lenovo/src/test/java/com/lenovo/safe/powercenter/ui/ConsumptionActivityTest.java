package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsumptionActivityTest {

    /** Lets the list task finish on its background thread and its result reach the screen. */
    private static ExpandableListAdapter awaitAdapter(ExpandableListView list, ExpandableListAdapter old)
            throws InterruptedException {
        for (int i = 0; i < 250 && list.getExpandableListAdapter() == old; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getExpandableListAdapter();
    }

    /**
     * Android 15's battery statistics service has no getStatistics any more, so the tab gets no
     * figures and shows the code's own empty state: one "Other apps" row and no hardware rows.
     */
    @Test
    public void withoutStatisticsAppsShowOnlyOthersAndHardwareIsEmpty() throws Exception {
        ConsumptionActivity activity = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.power_comsume_expandableListView);

        ExpandableListAdapter apps = awaitAdapter(list, null);
        assertEquals(1, apps.getGroupCount());
        View row = apps.getGroupView(0, false, null, list);
        assertEquals("Other apps", ((TextView) row.findViewById(R.id.power_usage_name)).getText().toString());
        assertEquals("Less than 0.1%", ((TextView) row.findViewById(R.id.power_usage_percent)).getText().toString());
        assertEquals("On battery for 0 s", ((TextView) activity.findViewById(R.id.battery_used)).getText().toString());

        activity.findViewById(R.id.hardware_consume).performClick();
        ExpandableListAdapter hardware = awaitAdapter(list, apps);
        assertNotSame(apps, hardware);
        assertEquals(0, hardware.getGroupCount());
    }
}
