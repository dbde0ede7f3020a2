/*
 * Checks that a boot-completed broadcast becomes one new log entry, and that the event record
 * screen lists it, shows it in a detail dialog and deletes it. The test counts the stored logs
 * before the broadcast and lets the main looper deliver it. It then uses AppLog.trimLogs to wait
 * for queued inserts before building the activity, so the list count can be compared against that
 * baseline. The new entry is found at index before, after the rows that already existed.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.util.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: what the app logs is listed, shown and deleted in the event record. */
@RunWith(RobolectricTestRunner.class)
public class EventRecordActivityTest {

    @Test
    public void bootEntryIsListedShownAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        AppLog.trimLogs(app); // waits for the inserts queued so far
        int before = AppLog.queryLogs(app).size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // A second trim lets the boot entry's insert finish before the list is read; without it
        // the adapter count below could still be the old one.
        AppLog.trimLogs(app);

        EventRecordActivity activity = Robolectric.buildActivity(EventRecordActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.log_list);
        assertEquals(before + 1, list.getAdapter().getCount());
        // populateItems lays out the rows so getChildAt can reach the new entry's view.
        shadowOf(list).populateItems();
        TextView detail = (TextView) list.getChildAt(before).findViewById(R.id.item_log_detail);
        assertEquals("Phone started", detail.getText().toString());

        // Clicking the new row opens the detail dialog, which is then taken as the latest dialog
        // shown.
        shadowOf(list).performItemClick(before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Info", ((TextView) dialog.findViewById(R.id.log_dialog_importance)).getText().toString());
        assertEquals("Phone started", ((TextView) dialog.findViewById(R.id.log_dialog_description)).getText().toString());
        dialog.findViewById(R.id.btn_remove).performClick();

        // Removing the entry deletes the stored log and refreshes the adapter, so both counts
        // return to the baseline.
        assertEquals(before, AppLog.queryLogs(app).size());
        assertEquals(before, list.getAdapter().getCount());
    }
}
