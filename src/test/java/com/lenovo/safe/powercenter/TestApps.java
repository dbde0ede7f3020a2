/*
 * Puts other apps on the simulated phone for the app's code to find: install writes a package, its
 * uid mapping and a launcher activity into Robolectric's package manager, and running sets the
 * activity manager's list of running processes. The two helpers are independent, and each call to
 * running replaces any process list an earlier call set.
 */
package com.lenovo.safe.powercenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPackageManager;

/** The phone's other apps, as tests install and run them. */
public final class TestApps {
    private TestApps() {
    }

    /** Installs an app with a launcher activity; uid is its application uid. */
    public static void install(Context context, String pkg, String label, int uid, boolean system) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        // Only FLAG_SYSTEM or no flags at all are set, so an installed app never starts out
        // stopped or with any other flag.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        // Maps the uid to this one package, so code that only has a process uid can still find the
        // package name.
        pm.setPackagesForUid(uid, pkg);
        // The activity is named after the package, so "com.example" gets "com.example.Main"; no
        // such class has to exist.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        // With MAIN plus LAUNCHER, a launcher query for the package resolves to this activity,
        // just as it does for the app's own launcher activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** Sets the running processes: one per package, each with the given importance. */
    public static void running(Context context, int importance, String... pkgs) {
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        for (String pkg : pkgs) {
            // Every process gets pid 1 and carries its own package as its only package.
            RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 1, new String[] { pkg });
            process.importance = importance;
            processes.add(process);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }
}
