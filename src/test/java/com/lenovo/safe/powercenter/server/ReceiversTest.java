/*
 * Exercises the boot, package-add/remove and package-replaced receivers, either through broadcasts
 * or by calling onReceive directly, and checks log entries, started services and the wakelock
 * whitelist preferences. Log reads go through logs(), which first waits for queued inserts via
 * trimLogs. The whitelist test waits for the application's InitThread before it edits
 * wakelockListPrefs, because that thread sets the whitelist up.
 */
package com.lenovo.safe.powercenter.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.lenovo.safe.powercenter.model.LogInfo;
import com.lenovo.safe.powercenter.util.AppLog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The branches of the boot and package receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<LogInfo> logs() {
        // Compared only as counts before and after a broadcast, since the store may already hold
        // entries written at start-up.
        AppLog.trimLogs(app); // waits for the queued inserts
        return AppLog.queryLogs(app);
    }

    private static Intent packageIntent(String action, String pkg) {
        return new Intent(action, Uri.parse("package:" + pkg));
    }

    @Test
    public void shutdownIsLoggedAndRestartStartsTheServiceOnly() {
        shadowOf(app).clearStartedServices();
        // Counts first, so that exactly one new entry can be expected from the shutdown.
        int logged = logs().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        List<LogInfo> afterShutdown = logs();
        assertEquals(logged + 1, afterShutdown.size());
        assertEquals("Phone shut down", afterShutdown.get(logged).describe);
        // Shutdown only logs; no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent("com.lenovo.safe.powercenter.action.RESTART_APP"));
        shadowOf(Looper.getMainLooper()).idle();
        // The restart action starts PowerCenterService and writes no log entry, so the count stays
        // at logged + 1.
        assertEquals(PowerCenterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(logged + 1, logs().size());
    }

    @Test
    public void installedLauncherJoinsTheWhitelistAndLeavesItWhenRemoved() throws Exception {
        SharedPreferences versionPrefs = app.getSharedPreferences("versionInfoPrefs", 0);
        // Polls up to 300 times at 10 ms, about 3 seconds, for the whiteListDownward flag.
        for (int i = 0; i < 300 && !versionPrefs.getBoolean("whiteListDownward", false); i++) {
            Thread.sleep(10); // PowerCenterApplication's InitThread sets up the whitelist first
        }
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        // A MAIN action with a HOME category makes com.example.home resolve as a launcher.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        SharedPreferences whiteList = app.getSharedPreferences("wakelockListPrefs", 0);
        // com.example.kept holds 1 from the start, so the removal below can be checked against an
        // entry the receiver must keep.
        whiteList.edit().putInt("com.example.kept", 1).commit();
        PackageAddRemovedReceiver receiver = new PackageAddRemovedReceiver();

        // An ADDED broadcast with EXTRA_REPLACING true is an update, and the receiver adds nothing
        // for it.
        Intent update = packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.home").putExtra(Intent.EXTRA_REPLACING, true);
        receiver.onReceive(app, update);
        assertFalse(whiteList.contains("com.example.home"));
        receiver.onReceive(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.home"));
        // A fresh install of the launcher is stored with value 2.
        assertEquals(2, whiteList.getInt("com.example.home", -1));

        receiver.onReceive(app, packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.home"));
        receiver.onReceive(app, packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.kept"));
        // Removal deletes the value-2 entry the receiver added but leaves com.example.kept, which
        // still holds 1.
        assertFalse(whiteList.contains("com.example.home"));
        assertEquals(1, whiteList.getInt("com.example.kept", -1));
    }

    @Test
    public void replacedPackageRestartsTheServicesOnlyWhenDeliveredToThisApp() {
        shadowOf(app).clearStartedServices();
        PackageUpdateReceiver receiver = new PackageUpdateReceiver();
        Intent replaced = packageIntent(Intent.ACTION_PACKAGE_REPLACED, "com.example.other");
        // With no component on the intent the receiver starts nothing.
        receiver.onReceive(app, replaced);
        assertNull(shadowOf(app).getNextStartedService());

        // Once the intent names this receiver as its component, the same intent makes it start
        // PowerCenterService.
        replaced.setComponent(new ComponentName(app, PackageUpdateReceiver.class));
        receiver.onReceive(app, replaced);
        assertEquals(PowerCenterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
