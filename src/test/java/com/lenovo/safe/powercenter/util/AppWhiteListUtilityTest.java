package com.lenovo.safe.powercenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** States: 0 listed but unchecked, 1 checked by default, 2 checked by the user, 3 from the provider. */
@RunWith(RobolectricTestRunner.class)
public class AppWhiteListUtilityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void emptyWhiteList() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        SharedPreferences version = app.getSharedPreferences("versionInfoPrefs", 0);
        // Waits up to 300 × 10 ms, about 3 s, for the startup setup to finish, so that its writes
        // cannot land after the clear below.
        for (int i = 0; i < 300 && !version.getBoolean("whiteListDownward", false); i++) {
            Thread.sleep(10); // the app's start sets up the whitelist first
        }
        prefs = app.getSharedPreferences("wakelockListPrefs", 0);
        // commit writes synchronously, so the prefs are empty before the test body runs.
        prefs.edit().clear().commit();
    }

    @Test
    public void checkingAndUncheckingMoveTheStoredStates() {
        prefs.edit().putInt("a", 0).putInt("b", 1).putInt("c", 2).commit();

        // Checking moves an unchecked 0 to 1 and adds an absent key as 2.
        assertTrue(AppWhiteListUtility.setWhiteListState(app, new String[] { "a", "new" }, 1));
        assertEquals(1, prefs.getInt("a", -1));
        assertEquals(2, prefs.getInt("new", -1));

        // Unchecking drops a default 1 to 0 but removes a user's 2 outright.
        assertTrue(AppWhiteListUtility.setWhiteListState(app, new String[] { "b", "c" }, 0));
        assertEquals(0, prefs.getInt("b", -1));
        assertFalse(prefs.contains("c"));

        // State 2 is refused: the call returns false and stored values stay as they were.
        assertFalse(AppWhiteListUtility.setWhiteListState(app, new String[] { "a" }, 2));
        assertEquals(1, prefs.getInt("a", -1));
        // This reports true for the user's 2 and false for the default 1.
        assertTrue(AppWhiteListUtility.isPrefWhiteListed(app, "new"));
        assertFalse(AppWhiteListUtility.isPrefWhiteListed(app, "a"));
    }

    @Test
    public void defaultsAreSetOnceAndMergedOnANewerVersion() {
        // The first run writes each default as 1 and stores a positive version code.
        AppWhiteListUtility.checkWhiteListVersion(app);
        assertEquals(1, prefs.getInt("com.android.phone", -1));
        assertTrue(prefs.getInt("whiteListVersionCode", 0) > 0);

        // The user unchecked one default and a default is missing: a newer list adds it back
        // and leaves the user's choice.
        prefs.edit().putInt("com.android.phone", 0).remove("com.android.dialer").commit();
        // With the same version code stored, nothing is merged, so the removed default stays gone.
        AppWhiteListUtility.checkWhiteListVersion(app);
        assertFalse(prefs.contains("com.android.dialer"));
        // A stored code of 0 counts as older, which makes the next check merge.
        prefs.edit().putInt("whiteListVersionCode", 0).commit();
        AppWhiteListUtility.checkWhiteListVersion(app);
        assertEquals(1, prefs.getInt("com.android.dialer", -1));
        assertEquals(0, prefs.getInt("com.android.phone", -1));
    }

    @Test
    public void downwardSyncMovesOnlyNonDefaultsAndRunsOnce() {
        SharedPreferences version = app.getSharedPreferences("versionInfoPrefs", 0);
        // Removing the flag lets the downward sync run once more.
        version.edit().remove("whiteListDownward").commit();
        prefs.edit().putInt("com.android.phone", 1).putInt("com.example.maps", 1).commit();

        // A key in the default list stays 1, while a non-default 1 is raised to 2.
        AppWhiteListUtility.syncDefaultWhiteList(app);
        assertEquals(1, prefs.getInt("com.android.phone", -1));
        assertEquals(2, prefs.getInt("com.example.maps", -1));

        prefs.edit().putInt("com.example.notes", 1).commit();
        // The flag written by the run above turns this call into a no-op.
        AppWhiteListUtility.syncDefaultWhiteList(app);
        assertEquals(1, prefs.getInt("com.example.notes", -1));
    }
}
