/*
 * Binds AppInfoService the way another app would and calls it through raw binder transactions;
 * each reply carries an exception header and then a JSON string. batteryBroadcast creates and
 * starts PowerCenterService and sends ACTION_BATTERY_CHANGED, so the battery answer reflects that
 * level and state. The tests check the level, the endurance pair against the figure stored in
 * recordPrefs, and the whitelist. They also check that charging swaps the endurance for a charging
 * time and that the faked battery statistics give per-app shares.
 */
package com.lenovo.safe.powercenter.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.lenovo.safe.powercenter.SystemServiceManager;
import com.lenovo.safe.powercenter.TestApps;
import com.lenovo.safe.powercenter.TestPowerCenterApplication;
import com.lenovo.safe.powercenter.util.PowerUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 17: another app binds AppInfoService and calls it through the binder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServiceManager.class)
public class AppInfoServiceTest {
    /**
     * Transaction codes follow FIRST_CALL_TRANSACTION: +1 answers the battery JSON, +2 the
     * whitelist, and this one the per-app power shares.
     */
    private static final int GET_APP_LABEL = IBinder.FIRST_CALL_TRANSACTION;
    private static final int GET_APP_VERSION = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int GET_APP_NAME = IBinder.FIRST_CALL_TRANSACTION + 2;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBattery() {
        // Drops the battery state an earlier test left behind.
        BatteryMonitor.reset();
    }

    private IBinder bind() {
        Intent intent = new Intent("com.lenovo.safe.powercenter.server.IAppInfoService").setPackage(app.getPackageName());
        // onBind is called directly, so transact runs in-process on the returned binder.
        return Robolectric.buildService(AppInfoService.class, intent).create().get().onBind(intent);
    }

    private static JSONObject call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must name the service's interface, or the call is refused.
        data.writeInterfaceToken("com.lenovo.safe.powercenter.server.IAppInfoService");
        binder.transact(code, data, reply, 0);
        // Rethrows an exception the service wrote into the reply; only then is the JSON string
        // read.
        reply.readException();
        return new JSONObject(reply.readString());
    }

    private void batteryBroadcast(int level, int status) {
        // The start command leaves the service running, so it receives the battery broadcast sent
        // next.
        Robolectric.buildService(PowerCenterService.class, new Intent(app, PowerCenterService.class)).create().startCommand(0, 1);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        // Plugged is 1 only when the status is charging.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0);
        app.sendBroadcast(battery);
        // Idling delivers the broadcast before any binder call reads the battery state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boundServiceAnswersBatteryAndWhitelist() throws Exception {
        batteryBroadcast(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        IBinder binder = bind();

        JSONObject battery = call(binder, GET_APP_VERSION);
        assertEquals(57, battery.getInt("batteryLevel"));
        // The endurance answer must equal the "time_remain" figure stored in recordPrefs, element
        // by element; the positive sum below rules out a 0:0 pair.
        int[] remain = PowerUtils.parseTime(app.getSharedPreferences("recordPrefs", 0).getString("time_remain", ""));
        JSONArray endurance = battery.getJSONArray("batteryEndurance");
        assertEquals(remain[0], endurance.getInt(0));
        assertEquals(remain[1], endurance.getInt(1));
        assertTrue(remain[0] + remain[1] > 0);

        JSONArray whiteList = call(binder, GET_APP_NAME).getJSONArray("frozeAppWhiteList");
        // Matching the quoted name matches a whole array element, not part of a longer name.
        assertTrue(whiteList.toString().contains("\"com.android.phone\""));
    }

    @Test
    public void chargingChangesTheBatteryAnswerAndStatisticsGiveTheShares() throws Exception {
        batteryBroadcast(40, BatteryManager.BATTERY_STATUS_CHARGING);
        TestApps.install(app, "com.example.maps", "Maps", 10061, false);
        TestApps.install(app, "com.example.music", "Music", 10062, false);
        // Maps gets 20 minutes of GPS and Music 40 minutes of Wi-Fi; the asserted 66.6 and 33.3
        // are 40 and 20 out of 60 minutes, cut rather than rounded to one decimal.
        TestPowerCenterApplication.batteryStats().sensor(10061, BatteryStats.Uid.Sensor.GPS, 20 * 60000)
                .wifiRunning(10062, 40 * 60000);
        IBinder binder = bind();

        JSONObject battery = call(binder, GET_APP_VERSION);
        // While charging, the battery answer has a charging time in place of the endurance pair.
        assertTrue(battery.has("chargingRemainingTime"));
        assertFalse(battery.has("batteryEndurance"));
        JSONObject power = call(binder, GET_APP_LABEL);
        assertEquals(66.6, power.getDouble("com.example.music"), 0);
        assertEquals(33.3, power.getDouble("com.example.maps"), 0);
    }
}
