/*
 * Drives ExamPanelActivity under Robolectric with a faked background process, root shell and
 * screen-off timeout. The main test waits for the scan to finish, checks the report lines, then
 * runs the one-key clean and checks the root shell command and the new timeout. The other tests
 * cover the timeout button's toggle and the data button's refusal in airplane mode. waitFor polls
 * while draining the main looper, since the scan and the clean finish on other threads and post
 * their results back.
 */
package com.lenovo.safe.powercenter.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.root.RootTools;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamPanelActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 1000 times at 10 ms, about 10 s; it returns quietly on timeout, so a stuck scan
     * shows up as a failed assertion afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A launcher app whose process runs in the background. */
    private void runInBackground(String pkg) {
        // The MAIN and LAUNCHER filter makes the package look like a launcher app, not a bare
        // process.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = pkg;
        process.pkgList = new String[] {pkg};
        // A cached process counts as background, which the report below gives as one power-using
        // app.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the whole list, so this package is the only running process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void scanThenOneKeyCleanKillsTheBackgroundAppAndShortensTheTimeout() throws Exception {
        runInBackground("com.example.game");
        // 120000 ms is the "120 s" the report expects, longer than the 30 s the clean sets.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        // Acquired before the activity is built; the clean's kill goes through the root shell
        // checked below.
        RootTools.acquireRoot(app);
        ExamPanelActivity activity = Robolectric.buildActivity(ExamPanelActivity.class).setup().get();
        final Button oneKey = activity.findViewById(R.id.onekeyexambtn);
        // The button only shows the one-key-clean label once the scan is done, so the report lines
        // are read after that.
        waitFor(() -> oneKey.getText().toString().equals(app.getString(R.string.onekey_exam_one_key_clean)));
        assertEquals("Background check: 1 power-using apps found", text(activity, R.id.processchecktext));
        assertEquals("Screen timeout 120 s, a shorter timeout is suggested", text(activity, R.id.timeouttext));

        // Marks where the shell log ends, so since(mark) yields only commands run by this click.
        int mark = RootShellLog.lines().size();
        oneKey.performClick();
        waitFor(() -> oneKey.getText().toString().equals(app.getString(R.string.onekey_exam_one_clean_complete)));
        // The first command after the click force-stops the cached package.
        assertTrue(RootShellLog.since(mark).get(0).endsWith("RootServer -fs com.example.game"));
        assertEquals("Screen timeout 30 s", text(activity, R.id.timeouttext));
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void timeoutButtonSwitchesBetweenThirtySecondsAndTheTimeoutFoundAtOpening() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        ExamPanelActivity activity = Robolectric.buildActivity(ExamPanelActivity.class).setup().get();
        Button timeout = activity.findViewById(R.id.timeoutbtn);

        // The first tap sets 30000 ms and relabels the button as a restore.
        timeout.performClick();
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(app.getString(R.string.onekey_exam_recovery), timeout.getText().toString());

        // The second tap writes back 120000, the timeout found when the activity opened.
        timeout.performClick();
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    @Test
    public void dataButtonIsRefusedInAirplaneMode() {
        // Airplane mode is set before the activity is built.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ExamPanelActivity activity = Robolectric.buildActivity(ExamPanelActivity.class).setup().get();
        activity.findViewById(R.id.dataconnectbtn).performClick();
        // The refusal shows only as a toast; nothing else is checked.
        assertEquals(app.getString(R.string.plz_close_airplane_mode_or_insert_sim_card), ShadowToast.getTextOfLatestToast());
    }

    private static String text(ExamPanelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
