/*
 * Drives a real settings screen through Robolectric's lifecycle against the app's stub analytics
 * server. Checks that resuming sends one page-view event and pausing sends a second, with nothing
 * left queued.
 */
package com.lenovo.lps.reaper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.lps.reaper.sdk.util.Constants.StorageQueue.Priority;
import com.lenovo.lps.reaper.sdk.util.ReaperAppManager;
import com.lenovo.lps.reaper.stub.ReaperServerStub;
import com.lenovo.safe.powercenter.TestPowerCenterApplication;
import com.lenovo.safe.powercenter.ui.CommonSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A screen's onResume/onPause (AnalyticsReporter) reaches the app's analytics server as page views. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

    @Test
    public void screenResumeAndPauseReachTheServer() throws Exception {
        // Takes the stub held by TestPowerCenterApplication rather than starting one of its own.
        ReaperServerStub server = TestPowerCenterApplication.reaper();
        server.setConfig("DispatchThreshold", "Normal:1");
        ReaperTestServer.pointAt(server, RuntimeEnvironment.getApplication());
        // Events an earlier test left queued go out with the next one.
        int sent = server.getEventLines().size() + ReaperTestServer.storage().countEvent(Priority.Normal);

        // setup() runs create, start and resume, so after the drain the resume event has been sent
        // and the page-view entry for the screen exists.
        ActivityController<CommonSettingActivity> screen = Robolectric.buildActivity(CommonSettingActivity.class).setup();
        ReaperTestServer.drain();
        assertEquals(sent + 1, server.getEventLines().size());
        assertTrue(ReaperAppManager.getInstance().getPageViewTimeMap().containsKey("CommonSettingActivity"));

        screen.pause();
        ReaperTestServer.drain();
        assertEquals(sent + 2, server.getEventLines().size());
        // With Normal:1 each event is sent as soon as it is tracked, so the queue ends empty.
        assertEquals(0, ReaperTestServer.storage().countEvent(Priority.Normal));
    }
}
