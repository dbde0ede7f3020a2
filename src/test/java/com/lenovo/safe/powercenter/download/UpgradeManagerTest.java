/*
 * Tests the update check built on SUS against the update server reached through
 * TestPowerCenterApplication.update(). Before each test the server holds version 2 of this
 * package, and the downloaded file is expected at "<package>-2.apk" in the cache directory.
 * checkUpgrade with 1 reports its result through an UpgradeDialog or a toast. After the user
 * ignores an offer, a call with 0 is expected to open no dialog, and a call with 1 to open one
 * again. A call with 2 over wifi downloads without opening a dialog and without installing.
 * awaitSus polls until SUS reports no running update, and awaitOffer then drains the started
 * intents to find the dialog.
 */
package com.lenovo.safe.powercenter.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.UpdateServer;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.TestPowerCenterApplication;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.ui.CapacityMainActivity;
import com.lenovo.safe.powercenter.ui.CommonSettingActivity;
import com.lenovo.safe.powercenter.ui.UpgradeDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The update server stand-in (TestPowerCenterApplication.update()) holds version 2; the app is version 1. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    /**
     * The bytes the server serves, which the downloaded file must match exactly.
     */
    private static final byte[] APK = {1, 2, 3};
    private Application app;
    private File apk;

    @Before
    public void newerVersionOnServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The name joins the package and the served version, for example "<package>-2.apk".
        apk = new File(app.getCacheDir(), app.getPackageName() + "-2.apk");
        // Version code 2, name "2.0", a description and the APK bytes are published for this
        // package.
        TestPowerCenterApplication.update().put(app.getPackageName(), 2, "2.0", "Longer standby", APK);
        // A check started by an earlier test's screens or service lost its answer with that
        // test's looper and would keep SUS busy.
        UpgradeManager.finish();
    }

    @Test
    public void manualCheckOffersNewVersionThenDownloadsAndInstalls() throws Exception {
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        settings.findViewById(R.id.preference_update).performClick();
        UpgradeDialog dialog = Robolectric.buildActivity(UpgradeDialog.class, awaitOffer()).setup().get();
        // The offer shows the server's version name "2.0".
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("2.0"));

        RootTools.acquireRoot(app); // the answer the app's start asks su for on its own thread
        // Only root commands logged after this index count, so installs from earlier work are
        // ignored.
        int mark = RootShellLog.lines().size();
        dialog.findViewById(R.id.positiveButton).performClick();
        awaitSus();

        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // Confirming the offer downloads the file and installs it through the root shell with "pm
        // install -r".
        assertTrue(RootShellLog.since(mark).contains("pm install -r '" + apk.getPath() + "'"));
    }

    @Test
    public void answersWithoutNewerVersionShowTheirMessages() throws Exception {
        // The server URL is a system property that other tests depend on, so it is restored in
        // finally.
        String url = System.getProperty("sus.server.url");
        // A server with no packages, used to get the not-found answer.
        UpdateServer empty = new UpdateServer();
        try {
            // The server's version 1 equals the app's, so the check reports the latest version.
            TestPowerCenterApplication.update().put(app.getPackageName(), 1, "1.0", "Same", APK);
            assertEquals(app.getString(R.string.SUS_MSG_LATESTVERSION), manualCheck());

            System.setProperty("sus.server.url", empty.url());
            assertEquals(app.getString(R.string.SUS_MSG_NOTFOUND), manualCheck());

            // With the server stopped, the check fails with the network-unavailable message.
            empty.stop();
            assertEquals(app.getString(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE), manualCheck());
        } finally {
            System.setProperty("sus.server.url", url);
        }
    }

    @Test
    public void ignoredVersionIsOfferedAgainOnlyWhenAskedFor() throws Exception {
        // With the intro marked as done, starting CapacityMainActivity is expected to lead to an
        // offer.
        app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isCompletelyLearnedIntro", true).commit();
        Robolectric.buildActivity(CapacityMainActivity.class).setup();
        UpgradeDialog dialog = Robolectric.buildActivity(UpgradeDialog.class, awaitOffer()).setup().get();
        // Ticking "don't prompt next" and then dismissing marks version 2 as ignored.
        dialog.findViewById(R.id.dont_prompt_next).performClick();
        dialog.findViewById(R.id.negativeButton).performClick();

        // With 0 the ignored version is not offered, and with 1 it is offered again.
        UpgradeManager.checkUpgrade(app, 0);
        assertNull(awaitOffer());
        UpgradeManager.checkUpgrade(app, 1);
        assertNotNull(awaitOffer());
    }

    @Test
    public void backgroundCheckOverWifiDownloadsWithoutAsking() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network makes the background check download without asking.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(PowerCenterService.class).create();
        int mark = RootShellLog.lines().size();

        UpgradeManager.checkUpgrade(app, 2);
        // No dialog is started, and the wait also lets the download finish.
        assertNull(awaitOffer());
        awaitSus();

        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The file is downloaded, but no install command is issued.
        assertFalse(RootShellLog.since(mark).contains("pm install -r '" + apk.getPath() + "'"));
    }

    /**
     * The result message of a manual check is read from the latest toast.
     */
    private String manualCheck() throws InterruptedException {
        UpgradeManager.checkUpgrade(app, 1);
        awaitSus();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The UpgradeDialog the check started, or null. */
    private Intent awaitOffer() throws InterruptedException {
        awaitSus();
        // Intents for other activities are skipped and consumed along the way.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && UpgradeDialog.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** SUS tells its listener on the main thread once its query or download thread is done. */
    private static void awaitSus() throws InterruptedException {
        // Waits up to 500 × 10 ms (about 5 s), idling the main looper so SUS's listener runs, and
        // returns without failing if SUS is still busy.
        for (int i = 0; i < 500 && SUS.isVersionUpdateStarted(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
