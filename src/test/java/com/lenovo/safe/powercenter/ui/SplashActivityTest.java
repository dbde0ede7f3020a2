/*
 * Follows a first launch. The test waits for the start-up work to start PowerCenterService, copy
 * two jar files into the files dir and store the four modes, then runs the splash screen, the
 * intro and the tab host in turn. Each screen is built from the intent the previous one started,
 * taken from the application's queue, so the order of starts is what gets checked. Leaving the
 * intro marks it learned in the "smartPrefs" preferences.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.server.PowerCenterService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Launcher: startup work, splash, the first run's intro, then the five tabs. */
    @Test
    public void launcherOpensIntroThenTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = null;
        // Polls every 50 ms, up to 200 times (about ten seconds), for the service start; if none
        // arrives, service stays null and the next line throws.
        for (int i = 0; i < 200 && service == null; i++) {
            Thread.sleep(50);
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(PowerCenterService.class.getName(), service.getComponent().getClassName());
        // A length above 0 shows each jar was written with content; a missing file also reports
        // length 0.
        assertTrue(new File(app.getFilesDir(), "power.jar").length() > 0);
        assertTrue(new File(app.getFilesDir(), "rootservice.jar").length() > 0);
        assertEquals(4, new ModeInfoDao(app).countModeInfos());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper by one second runs the splash's timed work, after which it is
        // finishing and has started the intro.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GuidanceActivity.class.getName(), next.getComponent().getClassName());

        // Backing out of the intro marks it learned and starts the tab activity.
        Robolectric.buildActivity(GuidanceActivity.class, next).setup().get().onBackPressed();
        assertTrue(app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE)
                .getBoolean("isCompletelyLearnedIntro", false));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(PowerTabActivity.class.getName(), next.getComponent().getClassName());

        PowerTabActivity tabs = Robolectric.buildActivity(PowerTabActivity.class, next).setup().get();
        TabHost host = tabs.getTabHost();
        // There are five tabs, and the host opens on the capacity screen with its remaining-time
        // layout shown.
        assertEquals(5, host.getTabWidget().getTabCount());
        assertTrue(tabs.getCurrentActivity() instanceof CapacityMainActivity);
        assertTrue(host.getCurrentView().findViewById(R.id.layout_remaintime).isShown());

        // The mode radio button switches the host to the tab tagged "mode".
        tabs.findViewById(R.id.radiobutton_mode).performClick();
        assertEquals("mode", host.getCurrentTabTag());
        assertTrue(tabs.getCurrentActivity() instanceof ModeCenterActivity);
    }
}
