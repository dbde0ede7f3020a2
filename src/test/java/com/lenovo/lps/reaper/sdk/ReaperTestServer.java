package com.lenovo.lps.reaper.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.TaskHandler;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.stub.ReaperServerStub;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Points the SDK at a stand-in server. The SDK lives once per process, so a test may find it set
 * up already by an earlier one: it is then moved the way the SDK moves servers (saveServerInfo).
 */
final class ReaperTestServer {

    static void pointAt(ReaperServerStub server, Context app) throws InterruptedException {
        LocalConfigManager config = AnalyticsTrackerBuilder.getInstance().getConfiguration();
        if (config == null) {
            // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the address is stored before
            // initialize reads it.
            app.getSharedPreferences("ServerUrl", 0).edit().putString("Server", server.getUrl()).commit();
        } else {
            // The SDK already exists in this process, so changing the preference would not move
            // it.
            config.saveServerInfo(server.getUrl(), 0);
        }
        AnalyticsReporter.getInstance().initialize(app);
        // Fetch the configuration before each tracked event, as meta-data lenovo:forceUpdateConfig does.
        ServerConfigManager.getInstance().setForceUpdate(true);
        drain();
    }

    static void track(String category, String action) throws InterruptedException {
        AnalyticsTracker.getInstance().trackEvent(category, action, "", 1);
        drain();
    }

    static EventStorage storage() {
        return AnalyticsTrackerBuilder.getInstance().getEventStorage();
    }

    /** Waits until the SDK's task thread has run what was queued so far. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskHandler.getInstance().addTask(done::countDown);
        // Fails the test if the task thread has not reached the latch within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
