/*
 * Tests which packages classic mode picks for disabling. The first test marks six installed apps
 * as running and expects only two candidates. com.tencent.mm is expected for being listed, and
 * com.example.sync for declaring a service. The plain app, the dialer, the browser and the home
 * app are expected to be left out. The second test passes four names through
 * PackageListLoader.filterDisablablePackages and expects every package to be dropped except the
 * one that is not excluded and still enabled.
 */
package com.lenovo.safe.powercenter.classicmode.assistor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.lenovo.safe.powercenter.TestApps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisableCandidateFinderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void runningAppsThatAreListedOrWorkInTheBackgroundAreCandidatesUnlessKept() throws Exception {
        install("com.tencent.mm", false);       // listed in app_disabled_in_classicmode_launcher
        install("com.example.sync", true);
        // Running, but neither listed nor declaring a service, so it is not expected to be a
        // candidate.
        install("com.example.plain", false);
        install("com.android.dialer", true);    // shown by the classic launcher
        install("com.android.browser", true);   // kept by name
        install("com.android.launcher3", true); // a home screen
        // Giving launcher3 a MAIN/HOME/DEFAULT activity makes it resolve as a home screen, which
        // keeps it out of the result.
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        TestApps.running(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE, "com.tencent.mm", "com.example.sync",
                "com.example.plain", "com.android.dialer", "com.android.browser", "com.android.launcher3");

        // Compared as a set, so the order the finder returns in does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("com.tencent.mm", "com.example.sync")),
                DisableCandidateFinder.findDisablePackages(app));
    }

    @Test
    public void onlyAppsThatMayBeDisabledAndAreStillEnabledAreDisabled() throws Exception {
        install("com.example.off", false);
        // Already disabled by the user, so the filter has nothing to do for it and drops it.
        app.getPackageManager().setApplicationEnabledSetting("com.example.off", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // com.android.phone is in app_ignored, com.android.mms in app_not_disable.
        List<String> passed = PackageListLoader.filterDisablablePackages(app, new HashSet<String>(
                Arrays.asList("com.android.phone", "com.android.mms", "com.example.off", "com.example.sync")));

        // A list comparison, so exactly one element must survive.
        assertEquals(Collections.singletonList("com.example.sync"), passed);
    }

    private void install(String pkg, boolean withService) throws Exception {
        // The uid grows with the name length: "com.example.sync" (16 chars) gets 10016 and
        // "com.android.launcher3" (21) gets 10021, and the six names in the first test all differ
        // in length.
        TestApps.install(app, pkg, pkg, 10000 + pkg.length(), false);
        if (withService) {
            // A service component is what marks a package as working in the background here.
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(pkg, pkg + ".SyncService"));
        }
    }
}
