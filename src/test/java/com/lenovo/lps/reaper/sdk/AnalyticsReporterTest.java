package com.lenovo.lps.reaper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lenovo.lps.reaper.sdk.request.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.Constants.StorageQueue.Priority;
import com.lenovo.lps.reaper.stub.ReaperServerStub;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The test makes the AnalyticsReporter.initialize call that PowerCenterApplication.onCreate makes,
 * after pointing the "ServerUrl" preference at the stand-in (a plain Application starts first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsReporterTest {

    private final ReaperServerStub server;

    public AnalyticsReporterTest() throws Exception {
        server = new ReaperServerStub();
    }

    /** On a phone a default handler, the one that ends the process, is always there. */
    @Before
    public void giveDefaultHandler() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void trackedEventReachesTheServer() throws Exception {
        server.setConfig("DispatchThreshold", "Normal:1");
        ReaperTestServer.pointAt(server, RuntimeEnvironment.getApplication());
        int sent = server.getRequests(ReaperServerStub.REPORT).size();

        AnalyticsReporter.getInstance().trackOneKeyClear();
        ReaperTestServer.drain();

        assertFalse(server.getRequests(ReaperServerStub.CONFIG).isEmpty());
        assertEquals(sent + 1, server.getRequests(ReaperServerStub.REPORT).size());
        assertTrue(server.getRequests(ReaperServerStub.REPORT).get(sent).body.endsWith("KLog\n"));
        assertEquals(0, ReaperTestServer.storage().countEvent(Priority.Normal));
    }

    /** Events sent and events stored. */
    private int events() {
        int events = server.getEventLines().size();
        for (Priority priority : Priority.values()) {
            events += ReaperTestServer.storage().countEvent(priority);
        }
        return events;
    }

    /** A crash is stored before the SDK's handler hands it on to the one that ends the process. */
    @Test
    public void crashIsStoredBeforeItIsHandedOn() throws Exception {
        ReaperTestServer.pointAt(server, RuntimeEnvironment.getApplication());
        int before = events();
        // The SDK's thread is still busy with earlier work when the crash comes.
        TaskHandler.getInstance().addTask(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        });
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("crash"));
        assertEquals(before + 1, events());
    }
}
