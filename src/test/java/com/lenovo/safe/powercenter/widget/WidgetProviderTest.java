package com.lenovo.safe.powercenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.HomeScreen.class)
public class WidgetProviderTest {

    /** The home screen applies a provider-wide update to each of its widgets; Robolectric drops it. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload so that getViewFor returns the views from the latest
            // update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void widget42ShowsBatteryAndRemainingTimeAndItsTilesWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Adding the widget makes the provider start its services, which do not run until the
        // helper below drives them.
        int id = shadowOf(widgets).createWidget(WidgetProvider42.class, R.layout.widget_main_42);
        runStartedServices(app);
        // At 64% and discharging, the widget uses the high digit set.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("64", ((TextView) widget.findViewById(R.id.battery_level)).getText().toString());
        // Read after the broadcast so the digits match what the service stored.
        int[] remain = RemainTimeHelper.getRemainTimeFromPrefs(app);
        // Assumes the digit drawables have consecutive ids starting at digit 0. For example,
        // remain {12, 35} shows 2 in the second slot and 3 in the third.
        assertEquals(R.drawable.widget2_high_digit_0 + remain[0] % 10, imageOf(widget, R.id.battery_value_second));
        assertEquals(R.drawable.widget2_high_digit_0 + remain[1] / 10, imageOf(widget, R.id.battery_value_third));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is forced off so the tap has to turn it on.
        wifi.setWifiEnabled(false);
        widget.findViewById(R.id.widget_shortcut_wifi_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, wifi.isWifiEnabled());
        // The icon is checked after the state broadcast that reports Wi-Fi as enabled.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        // The view is fetched again, since each update can give the widget a new view.
        assertEquals(R.drawable.shortcut_wifi_on, imageOf(shadowOf(widgets).getViewFor(id), R.id.widget_shortcut_wifi));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wi-Fi turned on, battery life down by "));

        // The more tile opens WidgetMoreActivity.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_shortcut_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetMoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    static int imageOf(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the services that the provider started, as the system does: one instance each. */
    static void runStartedServices(Application app) throws Exception {
        // Keyed by class name, so a repeat start reuses one instance and only calls onStartCommand
        // again.
        Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
        // Idling first records starts that were posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is read again after each start, so services started by another service are run
        // too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
            }
            // Every start is given flags 0 and start id 1.
            running.get(name).withIntent(started).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
