/*
 * Feeds a prepared wake-lock dump into the wake-lock screen. Only the holder whose uid belongs to
 * an installed app (10061, Maps) is listed, not uid 1000. The test also checks that the root
 * helper was asked to write that dump. It then calls WakelockTools.releaseWakelocks and looks for
 * the release command in the root shell log. Commands count only if logged after a mark taken from
 * RootShellLog.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.TestApps;
import com.lenovo.safe.powercenter.wakelock.WakelockTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakelockActivityTest {

    @Test
    public void holdersFromTheDumpAreListedAndReleased() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install(app, "com.example.maps", "Maps", 10061, false);
        // What the root helper's -dp dump leaves in the files dir: the power service's wake locks.
        Files.write(new File(app.getFilesDir(), "wlfile").toPath(), ("  PARTIAL_WAKE_LOCK 'GpsTracker' ACQUIRED"
                + " (minState=0, uid=10061, pid=2001)\n  PARTIAL_WAKE_LOCK 'AlarmManager' ACQUIRED"
                + " (minState=0, uid=1000, pid=400)\n").getBytes(StandardCharsets.UTF_8));

        // The mark is taken before the activity starts, so its dump command is among the lines
        // checked.
        int mark = RootShellLog.lines().size();
        ListView list = Robolectric.buildActivity(WakelockActivity.class).setup().get()
                .findViewById(R.id.wakelock_list);
        // Waits up to 100 rounds of 20 ms for a row; the assert that follows requires exactly one.
        for (int i = 0; i < 100 && list.getChildCount() < 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getChildCount());
        assertEquals("Maps", ((TextView) list.getChildAt(0).findViewById(R.id.item_app_name)).getText().toString());
        assertTrue(String.join("\n", RootShellLog.since(mark)).contains("RootServer -dp " + app.getFilesDir()));

        // With the screen off the service releases them: no white-listed app holds one here.
        mark = RootShellLog.lines().size();
        WakelockTools.releaseWakelocks(app);
        // The match is on the exact text, including the two spaces after -rmwl.
        assertTrue(String.join("\n", RootShellLog.since(mark)).contains("RootServer -rmwl  wake lock "));
    }
}
