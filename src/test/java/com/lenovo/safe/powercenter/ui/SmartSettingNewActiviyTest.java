/*
 * Turns smart saving and its Wi-Fi saving on through the smart settings screen, opens the advanced
 * screen from the Wi-Fi icon, and picks an idle timeout. The values are then read back through
 * ModeSettings. After each test, stopWifi is called on the shared PowerSavingManager instance,
 * since that instance outlives the test's activities.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.PowerSavingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartSettingNewActiviyTest {

    @After
    public void stopMonitor() {
        PowerSavingManager.getInstance().stopWifi();
    }

    @Test
    public void switchesAndIdleTimeoutAreStored() {
        SmartSettingNewActiviy smart = Robolectric.buildActivity(SmartSettingNewActiviy.class).setup().get();
        smart.findViewById(R.id.smart_setting_ctrl).performClick();
        smart.findViewById(R.id.checkbox_wifisave).performClick();
        // The icon, not the check box, starts the advanced screen, which is checked by its class
        // name.
        smart.findViewById(R.id.icon_wifisave).performClick();

        Intent advanced = shadowOf(smart).getNextStartedActivity();
        assertEquals(SmartAdvaceSettingActivity.class.getName(), advanced.getComponent().getClassName());
        SmartAdvaceSettingActivity timeout = Robolectric.buildActivity(SmartAdvaceSettingActivity.class, advanced)
                .setup().get();
        ((Spinner) timeout.findViewById(R.id.spinner_advance_setting)).setSelection(0);
        // Idling delivers the spinner callback; position 0 is stored as a Wi-Fi timeout of 6, read
        // back below.
        shadowOf(Looper.getMainLooper()).idle();

        // A new ModeSettings on the same context reads the values the screens stored.
        ModeSettings settings = new ModeSettings(smart);
        assertTrue(settings.isSmartSettingOn());
        assertTrue(settings.isWifiSaveSmartOn());
        assertEquals(6, settings.getWifiTimerOut());
    }
}
