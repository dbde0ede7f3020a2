/*
 * Manages partial wake locks, which keep the CPU running while the screen may turn off. Locks
 * taken through acquireWakeLock are kept in a static map keyed by tag, so releaseWakeLock can find
 * them later. acquireTimedWakeLock creates a separate lock that is not put in the map; the timed
 * acquire lets the platform release it after 10000 ms. Both map operations are synchronized on the
 * class.
 */
package com.lenovo.safe.powercenter.settings;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.endurance.FrameworkHelper;

import java.util.concurrent.ConcurrentHashMap;

public final class WakeLockManager {
    private static ConcurrentHashMap<String, PowerManager.WakeLock> wakeLocks;

    public static void acquireWakeLock(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException();
        }
        acquireInternal(context, name);
    }

    /** 固定时间 */
    public static synchronized void acquireTimedWakeLock(Context context, String name) {
        int time = 10000;
        if (context == null || TextUtils.isEmpty(name) || time <= 0) {
            throw new IllegalArgumentException();
        }
        PowerManager.WakeLock cdmaStateWakeLock = FrameworkHelper.getPowerManager(context).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        if (!cdmaStateWakeLock.isHeld()) {
            cdmaStateWakeLock.acquire((long) time);
        }
    }

    public static void releaseWakeLock(Context context, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException();
        }
        releaseInternal(tag);
    }

    static {
        // The map stays null until the first tracked acquire, so releasing before any acquire does
        // nothing.
        wakeLocks = null;
    }

    private static synchronized void acquireInternal(Context context, String tag) {
        // A second acquire under the same tag replaces the map entry. The older lock is released
        // once the new one is held.
        PowerManager.WakeLock wakeLock = FrameworkHelper.getPowerManager(context).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
        if (wakeLocks == null) {
            // Created lazily with an initial capacity of five.
            wakeLocks = new ConcurrentHashMap<>(5);
        }
        PowerManager.WakeLock previous = wakeLocks.put(tag, wakeLock);
        if (previous != null && previous.isHeld()) {
            previous.release();
        }
        String message = "acquireInternal " + wakeLocks.size();
    }

    private static synchronized void releaseInternal(String tag) {
        PowerManager.WakeLock wakeLock = null;
        // An unknown tag, or a map that does not exist yet, leaves wakeLock null and makes the
        // release a no-op.
        if (!(wakeLocks == null || !wakeLocks.containsKey(tag))) {
            wakeLock = wakeLocks.get(tag);
        }
        if (wakeLock != null) {
            wakeLock.release();
            // The entry is removed after the release, so a second release with the same tag finds
            // nothing.
            wakeLocks.remove(tag);
            String message = "releaseInternal finally " + wakeLocks.size();
        }
    }
}
