/*
 * MmsStateObserver turns phone call states and SMS broadcasts into counters for its listeners. The
 * test plays a ring that ends unanswered, then a ring that is answered, then one SMS broadcast. It
 * expects one missed call, one SMS, and at least one update that reports off-hook.
 */
package com.lenovo.safe.powercenter.classicmode.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsStateObserverTest {

    @Test
    public void aRingThatEndsUnansweredIsAMissedCallAndEachSmsCounts() {
        Application app = RuntimeEnvironment.getApplication();
        // One-element arrays let the anonymous listener store results, since it can only capture
        // effectively final locals.
        final MmsStateObserver.MmsCallCounters[] seen = new MmsStateObserver.MmsCallCounters[1];
        final boolean[] offHook = new boolean[1];
        MmsStateObserver observer = new MmsStateObserver(app);
        observer.addListener(new MmsStateObserver.StateListener() {
            public void onStateUpdated(MmsStateObserver.MmsCallCounters counts) {
                // OR keeps the flag once set, so a later idle update cannot clear it.
                offHook[0] |= counts.isOffHook();
            }

            public void onEventOccurred(MmsStateObserver.MmsCallCounters counts) {
                // Only the last event's counters are kept, so the asserts see the final totals.
                seen[0] = counts;
            }
        });
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The first ring goes straight to idle (missed), and the second goes off-hook first
        // (answered), so only one call is counted.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
            shadowOf(phone).setCallState(state);
        }
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // Idling the main looper delivers the SMS broadcast to the observer's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen[0].getCallCount());
        assertEquals(1, seen[0].getSmsCount());
        assertTrue(offHook[0]);
        // Unregisters the observer so it does not outlive the test.
        observer.release();
    }
}
