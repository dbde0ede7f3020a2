package com.android.internal.os;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.SparseArray;

import com.android.server.power.stats.PowerStatsUidResolver;

/**
 * Stand-in for the phone's app-side battery statistics class, which Android 15 keeps only in the
 * system server: it is Android's own com.android.server.power.stats.BatteryStatsImpl, so the
 * getters and the Uid, Proc, Wakelock, Sensor and Timer objects that util.BatteryStatsReflector
 * reaches are Android's. The (Parcel) constructor reads the summary that the "batterystats"
 * service's getStatistics wrote (endurance.stub.BatteryStatsServer).
 */
public class BatteryStatsImpl extends com.android.server.power.stats.BatteryStatsImpl {

    public BatteryStatsImpl(Clock clock) {
        super(new BatteryStatsConfig.Builder().build(), clock, new MonotonicClock(0, clock), null,
                new Handler(Looper.getMainLooper()), null, null, null,
                new PowerProfile(ActivityThread.currentApplication()), oneSpeed(),
                new PowerStatsUidResolver());
    }

    public BatteryStatsImpl(Parcel summary) {
        this(Clock.SYSTEM_CLOCK);
        readSummaryFromParcel(summary);
    }

    /** One CPU cluster of one core at one speed. */
    private static CpuScalingPolicies oneSpeed() {
        SparseArray<int[]> cpus = new SparseArray<int[]>();
        cpus.put(0, new int[] {0});
        SparseArray<int[]> freqs = new SparseArray<int[]>();
        freqs.put(0, new int[] {1000000});
        return new CpuScalingPolicies(cpus, freqs);
    }
}
