/*
 * Edits the custom mode, id 4, from the mode center. Tapping the custom row opens the editor,
 * which the test builds from the started intent; it then turns Wi-Fi off, picks a screen timeout
 * from a dialog and confirms. The result is checked three ways: the stored mode row, the live
 * system settings (the custom mode is the current one), and a fresh editor built from the same
 * intent, which must reload the saved values.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.ui.gadget.CheckBoxPreferenceRight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ModeEditActivityTest {

    @Test
    public void editingTheCustomModeStoresAppliesAndShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModeCenterActivityTest.awaitModes(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ModeCenterActivity modes = Robolectric.buildActivity(ModeCenterActivity.class).setup().get();
        // Tapping the custom row's content area starts the editor; its intent is taken from the
        // application's queue of started activities.
        modes.findViewById(R.id.customized_mode).findViewById(R.id.preference_child_content).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        ModeEditActivity editor = Robolectric.buildActivity(ModeEditActivity.class, edit).setup().get();

        // One click toggles Wi-Fi; the stored value 0 checked below means it ended up off.
        editor.findViewById(R.id.preference_wifi).performClick();
        editor.findViewById(R.id.preference_screen_timeout).performClick();
        // Item 4 of the timeout list is stored as 5 and applied as 300000 ms, five minutes,
        // matching the prompt_5mins label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // The confirm button saves the mode; idling then lets the inline AsyncTask work and the
        // posted callbacks finish.
        editor.findViewById(R.id.btn_qd).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, new ModeInfoDao(app).queryModeInfo(4).getWifi());
        assertEquals(5, new ModeInfoDao(app).queryModeInfo(4).getTimeout());
        // The custom mode is the current one, so saving applies it at once.
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(300000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // A second editor from the same intent must read the new values back from storage rather
        // than from the first editor.
        ModeEditActivity again = Robolectric.buildActivity(ModeEditActivity.class, edit).setup().get();
        assertFalse(((CheckBoxPreferenceRight) again.findViewById(R.id.preference_wifi)).isChecked());
        assertEquals(app.getString(R.string.prompt_5mins), ((TextView) again.findViewById(R.id.preference_screen_timeout)
                .findViewById(R.id.preference_child_status)).getText().toString());
    }
}
