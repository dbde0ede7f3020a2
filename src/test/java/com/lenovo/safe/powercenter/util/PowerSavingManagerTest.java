package com.lenovo.safe.powercenter.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.lenovo.safe.powercenter.settings.ModeSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerSavingManagerTest {

    @After
    public void stopMonitor() {
        // The manager is a singleton, so its monitor would otherwise outlive this test.
        PowerSavingManager.getInstance().stopWifi();
    }

    /** Wi-Fi with no connection counts one idle tick each 10 s; at the set count it is turned off. */
    @Test
    public void idleWifiIsTurnedOffAfterItsTicks() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ModeSettings settings = new ModeSettings(app);
        settings.setSmartSetting(true);
        settings.setWifiSave(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        PowerSavingManager.getInstance().startWifiMonitor(app);
        // One idle tick is enough, so Wi-Fi should go off after about 10 s. The poll below allows
        // 150 × 100 ms, or 15 s.
        PowerSavingManager.getInstance().setWifiTimes(1);
        assertTrue(wifi.isWifiEnabled());
        // The monitor loops on its own thread: the app's other tasks still run meanwhile.
        final CountDownLatch otherTask = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                otherTask.countDown();
                return null;
            }
        }.execute();
        // If the monitor held the AsyncTask executor, this task would never run and the await
        // would fail after 2 s.
        assertTrue(otherTask.await(2, TimeUnit.SECONDS));
        for (int i = 0; i < 150 && wifi.isWifiEnabled(); i++) {
            Thread.sleep(100);
        }
        assertFalse(wifi.isWifiEnabled());
    }
}
