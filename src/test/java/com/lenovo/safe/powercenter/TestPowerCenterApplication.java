package com.lenovo.safe.powercenter;

import com.lenovo.lps.reaper.stub.ReaperServerStub;
import com.lenovo.lps.sus.UpdateServer;
import com.lenovo.safe.powercenter.endurance.stub.BatteryStatsServer;
import com.lenovo.safe.powercenter.holiday.stub.HolidayServerStub;

import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as tests and the start command run it: before PowerCenterApplication.onCreate, the
 * stand-in servers of stubs/ are started on this machine and the app's settings point at them
 * (analytics: the "ServerUrl" preferences; holiday images and updates: system properties).
 */
public class TestPowerCenterApplication extends PowerCenterApplication {
    /**
     * Static, so the servers started by the first test serve every later one in the same JVM.
     */
    private static ReaperServerStub reaper;
    private static HolidayServerStub holiday;
    private static UpdateServer update;
    private static BatteryStatsServer batteryStats;

    public static synchronized ReaperServerStub reaper() {
        return reaper;
    }

    public static synchronized HolidayServerStub holiday() {
        return holiday;
    }

    public static synchronized UpdateServer update() {
        return update;
    }

    public static synchronized BatteryStatsServer batteryStats() {
        return batteryStats;
    }

    @Override
    public void onCreate() {
        try {
            startServers();
        } catch (IOException e) {
            // A server that can't start fails the app's creation, and with it the test.
            throw new IllegalStateException(e);
        }
        // commit writes before returning, so PowerCenterApplication.onCreate already reads this
        // address.
        getSharedPreferences("ServerUrl", MODE_PRIVATE).edit().putString("Server", reaper.getUrl()).commit();
        // The properties must be set before super.onCreate, which is the first to read them.
        System.setProperty("holiday.server.url", holiday.getInfoUrl());
        System.setProperty("sus.server.url", update.url());
        // A new battery statistics service is registered every time, unlike the servers.
        registerBatteryStats();
        // Each test is a new process: support-v4's singleton, which Robolectric doesn't reset,
        // would otherwise hand broadcasts to the receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
        // Tests begin once the startup's InitThread (modes, whitelist, services started) is done.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("PowerCenterApplication$InitThread")) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The phone's battery statistics, new for each test; found under SystemServiceManager's shadow. */
    private static synchronized void registerBatteryStats() {
        batteryStats = new BatteryStatsServer();
        batteryStats.register();
    }

    private static synchronized void startServers() throws IOException {
        // Created only once; later app creations reuse the running servers.
        if (reaper == null) {
            reaper = new ReaperServerStub();
            holiday = new HolidayServerStub();
            update = new UpdateServer();
        }
    }
}
