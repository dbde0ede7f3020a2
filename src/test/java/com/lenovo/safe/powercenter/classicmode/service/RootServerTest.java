/*
 * RootServer.main is run in the test process with the same arguments the root shell would pass it.
 * Its commands are checked through the shadowed package manager and activity manager. The first
 * test adds and clears a preferred home with -add-activity and -clear-activity, then switches a
 * receiver with -disable-receiver and -enable-receiver. The second test registers a "power" binder
 * whose dump prints three wakelocks. It runs -dp to write them to "wlfile", reads them back
 * through WakelockTools, and runs -rmwl. The ForceStops shadow records every package name passed
 * to forceStopPackage in the static STOPPED list.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.ServiceManager;

import com.lenovo.safe.powercenter.SystemServiceManager;
import com.lenovo.safe.powercenter.TestApps;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.wakelock.WakelockTools;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** RootServer's main as the root shell runs it: each command reaches the system's package manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemServiceManager.class, RootServerTest.ForceStops.class})
public class RootServerTest {

    @Test
    public void preferredHomeIsAddedAndClearedAndReceiversAreSwitched() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ComponentName receiver = new ComponentName("com.example", "com.example.BootReceiver");
        // The package manager has to know the activity and the receiver before their preferred or
        // enabled state can be set.
        shadowOf(pm).addActivityIfNotPresent(home);
        shadowOf(pm).addReceiverIfNotPresent(receiver);

        // The command takes its whole description as one string of key:value pairs, with the
        // component in the componetSet brackets.
        RootServer.main(new String[] {"-add-activity", "action:android.intent.action.MAIN,categories:[android.intent.category.HOME],"
                + "componetSet:[activityName:com.android.launcher3.Launcher,pkgName:com.android.launcher3],"
                + "targePkgName:com.android.launcher3,targetActivityName:com.android.launcher3.Launcher,math:1081344"});
        assertEquals(Collections.singletonList(home), ClassicModeAssistor.getPreferredHomeComponents(app));
        // Clearing by package name removes the preferred home added above.
        RootServer.main(new String[] {"-clear-activity", "com.android.launcher3"});
        assertEquals(Collections.emptyList(), ClassicModeAssistor.getPreferredHomeComponents(app));

        // The same description string serves both receiver commands.
        String receivers = "componetSet:[activityName:com.example.BootReceiver,pkgName:com.example],targePkgName:com.example";
        RootServer.main(new String[] {"-disable-receiver", receivers});
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        RootServer.main(new String[] {"-enable-receiver", receivers});
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void wakelocksAreDumpedToWlfileAndTheirAppsForceStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install(app, "com.example.maps", "Maps", 10061, false);
        // uid 10070 maps to this app's own package, so its own wakelock is dropped from the listed
        // holders.
        shadowOf(app.getPackageManager()).setPackagesForUid(10070, app.getPackageName());
        // -dp reads the dump of the "power" service, so this binder's output is what ends up in
        // the file.
        ServiceManager.addService("power", new Binder() {
            @Override
            protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
                // Three locks: uid 10061 (maps), uid 1000, and uid 10070 with no ACQ or pid part.
                pw.println("Wake Locks: size=3\n  PARTIAL_WAKE_LOCK              'GpsTracker' ACQ=-5s (uid=10061 pid=2001)\n"
                        + "  PARTIAL_WAKE_LOCK              'AlarmManager' ACQ=-1s2ms (uid=1000 pid=400)\n"
                        + "  PARTIAL_WAKE_LOCK              'PowerCenter' (uid=10070)\n\nSuspend Blockers: size=0");
            }
        });

        RootServer.main(new String[] {"-dp", app.getFilesDir().getPath()});
        // Each line is trimmed and its "(uid=X pid=Y)" rewritten as "(owner, uid=X, pid=Y)", and a
        // missing pid becomes 0 (the PowerCenter line). Lines outside the wakelock section are not
        // written.
        assertEquals(Arrays.asList("PARTIAL_WAKE_LOCK              'GpsTracker' ACQ=-5s (owner, uid=10061, pid=2001)",
                "PARTIAL_WAKE_LOCK              'AlarmManager' ACQ=-1s2ms (owner, uid=1000, pid=400)",
                "PARTIAL_WAKE_LOCK              'PowerCenter' (owner, uid=10070, pid=0)"),
                Files.readAllLines(new File(app.getFilesDir(), "wlfile").toPath()));
        // the app lists the holders from it: the system's and its own locks fall away
        assertEquals(Collections.singletonList("com.example.maps"),
                WakelockTools.getWakelockItems(app).stream().map(item -> item.packageName).collect(Collectors.toList()));
        // Of the three holders only com.example.maps is expected to be force-stopped.
        RootServer.main(new String[] {"-rmwl", "wake", "lock"});
        assertEquals(Collections.singletonList("com.example.maps"), ForceStops.STOPPED);
    }

    /** The activity manager as the root server reaches it, keeping the packages force-stopped. */
    @Implements(ActivityManagerNative.class)
    public static class ForceStops {
        /**
         * Static and never cleared, so entries build up across every test that runs in the same
         * class loader.
         */
        static final List<String> STOPPED = new ArrayList<String>();

        @Implementation
        protected static IActivityManager getDefault() {
            // Each call on the proxy returns null, and only forceStopPackage has a side effect:
            // its first argument, the package name, is recorded.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                        if ("forceStopPackage".equals(method.getName())) {
                            STOPPED.add((String) args[0]);
                        }
                        return null;
                    });
        }
    }
}
