package com.lenovo.safe.powercenter.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.HomeScreen.class)
public class WidgetUpdateServiceTest {

    @Test
    public void widget41DrawsLowBatteryTimeWithTheLowDigitSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_main_41);
        WidgetProviderTest.runStartedServices(app);
        // At 15% the widget switches to the low digit set.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("15", ((TextView) widget.findViewById(R.id.battery_level)).getText().toString());
        // The label reads as remaining time while the battery is discharging.
        assertEquals(app.getString(R.string.battery_remain_time), ((TextView) widget.findViewById(R.id.battery_life_type)).getText().toString());
        int[] remain = RemainTimeHelper.getRemainTimeFromPrefs(app);
        // remain[0] % 10 goes in the second slot and remain[1] % 10 in the fourth. For example,
        // {3, 47} shows 3 and 7.
        assertEquals(R.drawable.widget2_low_digit_0_legence + remain[0] % 10, WidgetProviderTest.imageOf(widget, R.id.battery_value_second));
        assertEquals(R.drawable.widget2_low_digit_0_legence + remain[1] % 10, WidgetProviderTest.imageOf(widget, R.id.battery_value_fourth));
    }

    @Test
    public void remainingTimeSplitsIntoDigitsAndClampsAtOneHundredHours() {
        // A value splits into tens and ones, so 7 gives {0, 7}.
        assertArrayEquals(new int[] {0, 7}, WidgetHelper.splitDigits(7));
        // splitTime returns the minute digits, so 35 gives {3, 5}.
        assertArrayEquals(new int[] {3, 5}, WidgetHelper.splitTime(7, 35));
        // Any value above 99 is clamped to {9, 9}.
        assertArrayEquals(new int[] {9, 9}, WidgetHelper.splitDigits(120));
        // At 120 hours the time clamps to 99 h 59 min, so the minutes read {5, 9} instead of {3,
        // 0}.
        assertArrayEquals(new int[] {5, 9}, WidgetHelper.splitTime(120, 30));
    }
}
