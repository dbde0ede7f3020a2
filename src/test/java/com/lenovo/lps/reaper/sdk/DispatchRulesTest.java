/*
 * Robolectric tests of how the analytics SDK applies server configuration when it dispatches
 * events: per-priority dispatch thresholds, events a category must not send, compression
 * switching, and retry after a failed post. Each test sets configuration on the stub server, then
 * tracks events through ReaperTestServer.track, which waits for the SDK's task thread. It then
 * counts the event lines the stub received and the events still held in the Normal queue.
 */
package com.lenovo.lps.reaper.sdk;

import static com.lenovo.lps.reaper.sdk.ReaperTestServer.storage;
import static com.lenovo.lps.reaper.sdk.ReaperTestServer.track;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lenovo.lps.reaper.sdk.util.Constants.StorageQueue.Priority;
import com.lenovo.lps.reaper.stub.ReaperServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The server configuration is fetched before each tracked event, and an event's priority and
 * not-send check are read as it is tracked, so each test first tracks a warm-up event that loads
 * its configuration (and, with Normal:1, sends what was left queued).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatchRulesTest {

    private final ReaperServerStub server;

    public DispatchRulesTest() throws Exception {
        server = new ReaperServerStub();
    }

    @Before
    public void pointSdkAtServer() throws Exception {
        // Normal:1 makes the warm-up event go out at once, so each test begins with an empty
        // Normal queue.
        server.setConfig("DispatchThreshold", "Normal:1");
        ReaperTestServer.pointAt(server, RuntimeEnvironment.getApplication());
        track("Rules", "Warmup");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private int lines() {
        return server.getEventLines().size();
    }

    @Test
    public void eachPriorityIsSentAtItsOwnThreshold() throws Exception {
        server.setConfig("DispatchThreshold", "High:1,Normal:3");
        server.setConfig("EventPriority", "Rules:Urgent:High");
        track("Rules", "Normal1");
        int sent = lines();

        // Urgent is mapped to High, whose threshold of 1 sends it on its own, while Normal1 stays
        // queued.
        track("Rules", "Urgent");
        assertEquals(sent + 1, lines());
        assertEquals(1, storage().countEvent(Priority.Normal));

        track("Rules", "Normal2");
        assertEquals(sent + 1, lines());
        // The third Normal event reaches Normal:3, so all three go out together, giving sent + 1 +
        // 3.
        track("Rules", "Normal3");
        assertEquals(sent + 4, lines());
        assertEquals(0, storage().countEvent(Priority.Normal));
    }

    @Test
    public void notSendEventIsKeptBackOthersOfItsCategoryGo() throws Exception {
        server.setConfig("EventNotSend", "Rules:Secret");
        // A second warm-up loads the EventNotSend rule, because rules are read as an event is
        // tracked.
        track("Rules", "Warmup");
        int sent = lines();

        // Secret is dropped outright: no line is sent and nothing is queued.
        track("Rules", "Secret");
        assertEquals(sent, lines());
        assertEquals(0, storage().countEvent(Priority.Normal));

        track("Rules", "Open");
        assertEquals(sent + 1, lines());
    }

    @Test
    public void compressionIsSwitchedByConfig() throws Exception {
        // A threshold of 1 sends the next report compressed, and the recorded body of that request
        // still equals the event line.
        server.setConfig("CompressThreshold", "1");
        track("Rules", "Zip");
        List<ReaperServerStub.Request> zipped = server.getRequests(ReaperServerStub.COMPRESSED_REPORT);
        assertEquals("KLog\n", zipped.get(zipped.size() - 1).body);
        int plain = server.getRequests(ReaperServerStub.REPORT).size();

        server.setConfig("CompressEnable", "false");
        track("Rules", "Plain");
        assertEquals(zipped.size(), server.getRequests(ReaperServerStub.COMPRESSED_REPORT).size());
        assertEquals(plain + 1, server.getRequests(ReaperServerStub.REPORT).size());
    }

    @Test
    public void failedPostKeepsEventsForNextTry() throws Exception {
        // A 500 status leaves First queued; the next successful post carries both events, as two
        // KLog lines in one body.
        server.setReportStatus(500);
        track("Rules", "First");
        assertEquals(1, storage().countEvent(Priority.Normal));

        server.setReportStatus(200);
        track("Rules", "Second");
        List<ReaperServerStub.Request> reports = server.getRequests(ReaperServerStub.REPORT);
        assertEquals("KLog\nKLog\n", reports.get(reports.size() - 1).body);
        assertEquals(0, storage().countEvent(Priority.Normal));
    }
}
