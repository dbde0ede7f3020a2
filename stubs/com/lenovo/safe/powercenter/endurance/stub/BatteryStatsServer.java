package com.lenovo.safe.powercenter.endurance.stub;

import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Binder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.WorkSource;
import android.view.Display;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.Clock;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's "batterystats" service, part of the phone system: Android 15 no longer
 * gives apps its statistics. It keeps Android's own statistics (com.android.internal.os
 * .BatteryStatsImpl of stubs/) on a clock of its own, and answers getStatistics, which
 * util.NetPowerUtils calls by reflection, with their summary parcel. It starts on battery with the
 * screen off; what the phone did is given one thing after another, each lasting the given
 * milliseconds, and fed to the statistics' note methods, so every figure the app shows is computed
 * by the app from that.
 */
public class BatteryStatsServer extends IBatteryStats.Default {
    private long now = 1000;
    private final Clock clock = new Clock() {
        @Override
        public long elapsedRealtime() {
            return now;
        }

        @Override
        public long uptimeMillis() {
            return now;
        }

        @Override
        public long currentTimeMillis() {
            return now;
        }
    };
    private final BatteryStatsImpl stats = new BatteryStatsImpl(clock);

    public BatteryStatsServer() {
        stats.setExternalStatsSyncLocked((BatteryStatsImpl.ExternalStatsSync) Proxy.newProxyInstance(
                BatteryStatsImpl.ExternalStatsSync.class.getClassLoader(),
                new Class<?>[] {BatteryStatsImpl.ExternalStatsSync.class}, (proxy, method, args) -> null));
        stats.setBatteryStateLocked(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD,
                0, 80, 250, 3800, 2000000, 2500000, 0, now, now, now);
        stats.noteScreenStateLocked(0, Display.STATE_OFF);
    }

    /** Adds this service to the service manager as "batterystats". */
    public void register() {
        Binder binder = new Binder();
        binder.attachInterface(this, "com.android.internal.app.IBatteryStats");
        ServiceManager.addService("batterystats", binder);
    }

    /**
     * Unlike Android's batterystats service, this stub checks for no BATTERY_STATS permission and
     * syncs no external stats first. It also writes the summary parcel, where Android's
     * getStatistics writes the full statistics with writeToParcel.
     */
    public synchronized byte[] getStatistics() {
        Parcel out = Parcel.obtain();
        stats.writeSummaryToParcel(out, false);
        byte[] data = out.marshall();
        out.recycle();
        return data;
    }

    /** The screen on at a brightness of 0 to 255. */
    public synchronized BatteryStatsServer screenOn(int brightness, long ms) {
        stats.noteScreenStateLocked(0, Display.STATE_ON);
        stats.noteScreenBrightnessLocked(0, brightness);
        now += ms;
        stats.noteScreenStateLocked(0, Display.STATE_OFF);
        return this;
    }

    /** An app holding a partial wake lock. */
    public synchronized BatteryStatsServer wakelock(int uid, String name, long ms) {
        stats.noteStartWakeLocked(uid, 0, null, name, name, BatteryStats.WAKE_TYPE_PARTIAL, false);
        now += ms;
        stats.noteStopWakeLocked(uid, 0, null, name, name, BatteryStats.WAKE_TYPE_PARTIAL);
        return this;
    }

    /** An app's process on the CPU (user time). */
    public synchronized BatteryStatsServer cpu(int uid, String process, long ms) {
        now += ms;
        stats.getProcessStatsLocked(uid, process, now, now).addCpuTimeLocked((int) ms, 0);
        return this;
    }

    /** An app using a sensor, BatteryStats.Uid.Sensor.GPS for the GPS. */
    public synchronized BatteryStatsServer sensor(int uid, int handle, long ms) {
        stats.noteStartSensorLocked(uid, handle);
        now += ms;
        stats.noteStopSensorLocked(uid, handle);
        return this;
    }

    /** A voice call. */
    public synchronized BatteryStatsServer call(long ms) {
        stats.notePhoneOnLocked(now, now);
        now += ms;
        stats.notePhoneOffLocked(now, now);
        return this;
    }

    /** An app keeping Wi-Fi running. */
    public synchronized BatteryStatsServer wifiRunning(int uid, long ms) {
        stats.noteWifiRunningLocked(new WorkSource(uid), now, now);
        now += ms;
        stats.noteWifiStoppedLocked(new WorkSource(uid), now, now);
        return this;
    }

    /** The phone lying idle, screen off. */
    public synchronized BatteryStatsServer idle(long ms) {
        now += ms;
        return this;
    }
}
