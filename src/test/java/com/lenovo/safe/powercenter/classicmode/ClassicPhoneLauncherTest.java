/*
 * An end-to-end Robolectric test of the classic-mode phone launcher that covers entering it, its
 * home screen, and leaving it. The test sets up an original default home activity, two installed
 * apps and one app marked as running, with wifi turned on. startRootDemon then runs DemonServer in
 * a background thread in place of the root shell, registering "ClassicPhoneService". RootShellLog
 * collects the root commands, and the mark taken before entering limits the check to commands
 * issued afterwards. Entering is expected to turn wifi off and record its old state, to make the
 * launcher the preferred home and to force-stop the running app. Quitting is expected to undo all
 * three, and waitUntil polls for this asynchronous work while idling the main looper.
 */
package com.lenovo.safe.powercenter.classicmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.SystemServiceManager;
import com.lenovo.safe.powercenter.TestApps;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.classicmode.service.DemonServer;
import com.lenovo.safe.powercenter.settings.ModeSettings;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServiceManager.class)
public class ClassicPhoneLauncherTest {
    /**
     * The device's home before classic mode, expected to be the preferred home again after
     * quitting.
     */
    private static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    /**
     * Marked as running with service importance, so entering should force-stop it and quitting
     * should clear its stopped flag.
     */
    private static final String RUNNING_APP = "com.tencent.mm";

    @Test
    public void homeScreenShowsTimeBatteryAndMissedCallsAndLeavingRestoresWhatEnteringChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The filter matches what a launcher declares (MAIN with HOME and DEFAULT), so HOME
        // resolves as a home screen and is made the preferred one.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(HOME);
        shadowOf(pm).addIntentFilterForActivity(HOME, home);
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] {HOME}, HOME);
        TestApps.install(app, RUNNING_APP, "WeChat", 10101, false);
        TestApps.install(app, "com.android.dialer", "Phone", 10102, false);
        TestApps.running(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE, RUNNING_APP);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi starts on, so entering should record 1 as the previous state and quitting should
        // turn it back on.
        wifi.setWifiEnabled(true);
        startRootDemon();
        // Lines logged before this index are ignored by RootShellLog.since(mark).
        int mark = RootShellLog.lines().size();

        Intent entrance = new Intent(app, ClassicPhoneLauncherEntrance.class);
        Robolectric.buildActivity(ClassicPhoneLauncherEntrance.class, entrance).setup();
        // The entrance activity only forwards, and the intent it started is what builds the
        // launcher.
        Intent started = shadowOf(app).getNextStartedActivity();
        ClassicPhoneLauncher launcher = Robolectric.buildActivity(ClassicPhoneLauncher.class, started).setup().get();
        final ModeSettings settings = new ModeSettings(app);
        // Entry counts as done once the saved flight-mode state is no longer -1 and the running
        // app carries FLAG_STOPPED.
        waitUntil(() -> settings.getClassicFlightModeState() != -1
                && (pm.getApplicationInfo(RUNNING_APP, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0);
        // A battery broadcast with level 76 is expected to be shown as "76%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("76%", ((TextView) launcher.findViewById(R.id.power_level)).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) launcher.findViewById(R.id.date)).getText().toString());
        GridView apps = (GridView) launcher.findViewById(R.id.base_app_grid);
        // Two apps are installed, but the grid is expected to hold only one entry.
        assertEquals(1, apps.getCount());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing followed by idle, with no off-hook in between, is a missed call, which makes the
        // notice badge on the first grid item visible.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, apps.getAdapter().getView(0, null, apps).findViewById(R.id.app_notice).getVisibility());
        assertEquals(false, wifi.isWifiEnabled());
        assertEquals(1, settings.getClassicPreWifi());
        assertEquals(Collections.singletonList(ClassicPhoneLauncher.LAUNCHER_COMPONENT), ClassicModeAssistor.getPreferredHomeComponents(app));
        assertTrue(RootShellLog.since(mark).contains("am force-stop " + RUNNING_APP));

        launcher.findViewById(R.id.quit_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Quitting asks for confirmation first, so the positive button of the newest dialog is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(launcher::isFinishing);
        waitUntil(() -> (pm.getApplicationInfo(RUNNING_APP, 0).flags & ApplicationInfo.FLAG_STOPPED) == 0);
        assertEquals(true, wifi.isWifiEnabled());
        assertEquals(Collections.singletonList(HOME), ClassicModeAssistor.getPreferredHomeComponents(app));
    }

    /** What the root shell does with the app's "-start-service": DemonServer's main runs as root. */
    private static void startRootDemon() throws Exception {
        // A server already registered in this process is reused rather than started twice.
        if (ServiceManager.getService("ClassicPhoneService") == null) {
            Thread demon = new Thread(() -> DemonServer.main(new String[] {"-start-service", "true"}), "ClassicModeProcess");
            // As a daemon thread, the server cannot keep the JVM alive after the tests end.
            demon.setDaemon(true);
            demon.start();
            // The launcher looks the service up by this name, so the method returns only once
            // registration is visible.
            waitUntil(() -> ServiceManager.getService("ClassicPhoneService") != null);
        }
    }

    /**
     * Conditions may throw, so lambdas that call getApplicationInfo (NameNotFoundException) can be
     * passed directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 200 times at 50 ms (about 10 s), idling the main looper between tries, and the
     * final assertTrue fails the test if the condition never held.
     */
    private static void waitUntil(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.ok());
    }
}
