/*
 * Wraps the platform's internal BatteryStatsImpl class through reflection. The constructor builds
 * an instance from a Parcel, and each getter looks up the matching method by name and parameter
 * types on every call, then invokes it on that instance. Wherever the target method takes a
 * trailing int, a fixed 0 is passed. Any failure is logged and turned into 0, or null for
 * getUidStats, so callers cannot tell a failure from a real zero.
 */
package com.lenovo.safe.powercenter.util;

import android.os.BatteryStats;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class BatteryStatsReflector {
    /**
     * Null if Class.forName fails; every later getMethod call then throws a NullPointerException
     * that the getters catch.
     */
    private Class<?> statsClass;
    /**
     * Null if construction fails; invoking an instance method on null throws, so every getter
     * falls back to its default.
     */
    private Object statsImpl;
    
    /**
     * Construction never throws: all reflection errors are caught and logged, leaving the object
     * in the fallback state described on the fields.
     */
    public BatteryStatsReflector(Parcel huge) {
        try {
            this.statsClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
            Constructor<?> cons = statsClass.getConstructor(Parcel.class);
            this.statsImpl = cons.newInstance(huge);
            
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
    }
    
    public final long getBatteryRealtime(long curTime) {
        long result = 0;
        try {
            Method subMethod = statsClass.getMethod("computeBatteryRealtime", 
                    long.class, int.class);
            // The unboxing cast throws if the method returns null or a non-Long; that is caught
            // too and result stays 0.
            result = (Long) subMethod.invoke(statsImpl, curTime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getBatteryUptime(long curTime) {
        long result = 0;
        try {
            Method subMethod = statsClass.getMethod("computeBatteryUptime", 
                    long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, curTime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Returns nothing, so a failure shows up only in the log.
     */
    public final void distributeWork() {
        try {
            Method subMethod = statsClass.getMethod("distributeWorkLocked", 
                    int.class);
            subMethod.invoke(statsImpl, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
    }
    
    public final long getBluetoothOnTime(long bateryRealtime) {
        long result = 0;
        try {
            Method subMethod = statsClass.getMethod("getBluetoothOnTime", 
                    long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, bateryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Returns an int, unlike the long-valued getters, and takes no arguments.
     */
    public final int getBluetoothPingCount() {
        int result = 0;
        try {
            Method subMethod = statsClass.getMethod("getBluetoothPingCount");
            result = (Integer) subMethod.invoke(statsImpl);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getGlobalWifiRunningTime(long bateryRealtime) {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getGlobalWifiRunningTime", 
                    long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, bateryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * The byte counters take only the fixed 0 argument and no time value.
     */
    public final long getMobileTcpBytesReceived() {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getMobileTcpBytesReceived", 
                    int.class);
            result = (Long) subMethod.invoke(statsImpl, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getMobileTcpBytesSent() {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getMobileTcpBytesSent", 
                    int.class);
            result = (Long) subMethod.invoke(statsImpl, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getPhoneOnTime(long batteryRealtime) {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getPhoneOnTime", 
                    long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, batteryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getPhoneSignalScanningTime(long batteryRealtime) {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getPhoneSignalScanningTime", 
                    long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, batteryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * strengthBin is passed through unchecked; if the target method throws for a bad bin,
     * reflection wraps the error, it is caught, and the result is 0.
     */
    public final long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime) {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getPhoneSignalStrengthTime", 
                    int.class, long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, strengthBin, batteryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getRadioDataUptime() {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getRadioDataUptime");
            result = (Long) subMethod.invoke(statsImpl);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Same pattern as getPhoneSignalStrengthTime: the bin index and time come first, then the
     * fixed 0.
     */
    public final long getScreenBrightnessTime(int brightnessBin, long batteryRealtime) {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getScreenBrightnessTime", 
                    int.class, long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, brightnessBin, batteryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getScreenOnTime(long batteryRealtime) {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getScreenOnTime", 
                    long.class, int.class);
            result = (Long) subMethod.invoke(statsImpl, batteryRealtime, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getTotalTcpBytesReceived() {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getTotalTcpBytesReceived", 
                    int.class);
            result = (Long) subMethod.invoke(statsImpl, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    public final long getTotalTcpBytesSent() {
        long result =0;
        try {
            Method subMethod = statsClass.getMethod("getTotalTcpBytesSent", 
                    int.class);
            result = (Long) subMethod.invoke(statsImpl, 0);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Returns null on failure; the cast is unchecked, so the element type is not verified until
     * elements are used.
     */
    public final SparseArray<? extends BatteryStats.Uid> getUidStats() {
        SparseArray<? extends   BatteryStats.Uid> result =null;
        try {
            Method subMethod = statsClass.getMethod("getUidStats");
            result = (SparseArray<? extends BatteryStats.Uid>) subMethod.invoke(statsImpl);
        } catch (Exception e) {
            Log.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return result;
    }

}
