package com.lenovo.safe.powercenter.server;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import com.lenovo.safe.powercenter.settings.ModeSettings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Holds the latest known battery level and status.
 */
public final class BatteryMonitor {

    /**
     * Log tag used when reading a system file fails.
     */
    private static final String TAG = "BatteryInfo";

    private static final int MIN_LEVEL = 0;
    private static final int MAX_LEVEL = 100;
    private static final int DEFAULT_PLUGGED = 0;
    private static final int DEFAULT_STATUS = BatteryManager.BATTERY_STATUS_UNKNOWN;

    /**
     * All state is volatile so reads from other threads see the latest write, but paired updates
     * such as previous and current level are not atomic together.
     */
    private volatile int mCurLevel = 0;
    private volatile int mCurStatus = DEFAULT_STATUS;
    private volatile boolean mChargeCounterAvailable = false;
    private volatile boolean mConnected = false;
    private volatile boolean mFull = false;

    private volatile int mPlugged = DEFAULT_PLUGGED;
    private volatile int mPreLevel = 0;
    private volatile int mPreStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private static BatteryMonitor instance = null;

    /**
     * Drops the singleton instance so that the next call creates a new one.
     */
    public synchronized static void reset() {
        instance = null;
    }

    public synchronized static BatteryMonitor getInstance() {
        if (instance == null) {
            instance = new BatteryMonitor();
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance; the charge_counter check runs once per
     * instance.
     */
    private BatteryMonitor() {
        // Check charge_counter file, if this file exists, battery capacity can
        // be calculated by reading charge counter value, instead of battery
        // level.
        File f = new File("/sys/class/power_supply/battery/charge_counter");
        mChargeCounterAvailable = f.exists();
    }

    /**
     * Clamps to 0..100 even though setLevel already clamps, so a direct field write cannot leak
     * out of range.
     */
    public final int getLevel() {
        int returnVal = 0;
        if (mCurLevel < 0) {
            String warn = "Smaller MIN Level mCurLevel = " + mCurLevel;
            returnVal = MIN_LEVEL;
        } else if (mCurLevel > 100) {
            String warn1 = "larger MAX Level  mCurLevel = " + mCurLevel;
            returnVal = MAX_LEVEL;
        } else {
            returnVal = mCurLevel;
        }
        return returnVal;
    }

    public final int getPlugged() {
        return mPlugged;
    }

    public final int getStatus() {
        return mCurStatus;
    }

    public final boolean isFull() {
        // True when status is FULL and this is new: either the level was below 100 before, or the
        // status just changed to FULL.
        return ((mPreLevel < 100 || mCurStatus != mPreStatus) && mCurStatus == BatteryManager.BATTERY_STATUS_FULL);
    }

    public final boolean hasStoppedCharging() {
        final int status = mCurStatus;
        // Reports a change away from charging: the status is now not charging, discharging or
        // full, and it differs from the previous status.
        return (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || status == BatteryManager.BATTERY_STATUS_DISCHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL)
                && (mCurStatus != mPreStatus);
    }

    public final boolean hasDroppedTo(int level) {
        // Fires only on the update that lands exactly on level from above; a jump past it, for
        // example 21 to 19 with level 20, does not fire.
        return mPreLevel > level && mCurLevel == level;
    }

    public final boolean hasRoseTo(int level) {
        // Fires only on the update that lands exactly on level from below.
        return mPreLevel < level && mCurLevel == level;
    }

    public final boolean isStatusFull() {
        return mCurStatus == BatteryManager.BATTERY_STATUS_FULL;
    }

    public final boolean hasCrossedLevel(int level) {
        // True when the level fell, the previous level was already below level, and the new level
        // is a multiple of 10. Example: 35 to 30 with level 50 gives true, and 35 to 34 gives
        // false.
        return mPreLevel > mCurLevel && mPreLevel < level && mCurLevel % 10 == 0;
    }

    public final boolean isCharging() {
        return mCurStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public final boolean isConnected() {
        return mConnected;
    }

    public final boolean hasStartedCharging() {
        // True only on the update where the status first becomes CHARGING.
        return mCurStatus != mPreStatus && mCurStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * Returns the current level, reading it from the system files when no
     * level is known yet.
     */
    public final int getCurrentLevel() {
        // Zero stands for unknown, so a real reading of 0% also triggers a file read each call.
        int level = getLevel();
        if (level == 0) {
            if (mChargeCounterAvailable) {
                level = readChargeCounter();
                setLevel(level);
            } else {
                // This capacity file is tried before the generic one when no charge counter
                // exists.
                File f = new File("/sys/class/power_supply/max17042_battery/capacity");
                if (f.exists()) {
                    level = readIntFromFile(f);
                    setLevel(level);
                } else {
                    f = new File("/sys/class/power_supply/battery/capacity");
                    // If this file is missing, readIntFromFile returns 0 and the level stays 0.
                    level = readIntFromFile(f);
                    setLevel(level);
                }
            }
        }
        return level;
    }

    /**
     * Loads the last saved battery level and status from the settings when
     * none has been set yet.
     * 
     * @param context
     */
    public final void loadSettings(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final ModeSettings modeDb = new ModeSettings(context);
        // Saved values fill in only unset fields, so a live reading is never overwritten.
        if (this.mCurLevel == 0) {
            setLevel(modeDb.getBatteryLevel());
        }

        if (this.mCurStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            setStatus(modeDb.getBatteryStatus());
        }
    }

    /**
     * Reads integer value from given text file. Do not invoke this method on
     * UIThread. It may block.
     * 
     * @param file File to read from.
     * 
     * @return An integer read from given text file if successfully, otherwise
     *         zero.
     */
    private static int readIntFromFile(final File file) {
        int val = 0;
        if (file != null) {
            DataInputStream input = null;
            try {
                input = new DataInputStream(new FileInputStream(file));
                // Only the first line is parsed. A missing file, empty file or non-numeric text
                // all yield 0.
                final String line = input.readLine();
                if (line != null) {
                    val = Integer.parseInt(line);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }

        return val;
    }

    /**
     * Reads the charge counter in file
     * /sys/class/power_supply/battery/charge_counter and returns it, capped
     * at 100.
     */
    static int readChargeCounter() {
        final File f = new File("/sys/class/power_supply/battery/charge_counter");
        int val = readIntFromFile(f);
        // Capped at 100 here; negative values are clamped only later in setLevel.
        return Math.min(val, MAX_LEVEL);
    }

    final boolean isChargeCounterAvailable() {
        return mChargeCounterAvailable;
    }

    final boolean isFullAtLevel(final int level) {
        // Full is kept only while the charger is connected and the level is 99 or above.
        return mFull && level >= 99 && mConnected;
    }

    /**
     * Clears both current and previous values, so the first update after this compares against 0
     * and UNKNOWN. The connected flag is kept.
     */
    final void resetState() {
        mCurStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        mPreStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        mPreLevel = 0;
        mCurLevel = 0;
        mPlugged = DEFAULT_PLUGGED;
        mFull = false;
    }

    final void setLevel(int level) {
        // verify the level of battery
        if (level < MIN_LEVEL) {
            String warn = "setLevel Smaller MIN  level = " + level;
            level = MIN_LEVEL;
        }
        if (level > MAX_LEVEL) {
            String warn1 = "setLevel larger MAX   level = " + level;
            level = MAX_LEVEL;
        }
        // The old level moves to previous before it is overwritten; the level-change checks depend
        // on this order.
        mPreLevel = mCurLevel;
        mCurLevel = level;
    }

    final void setPlugged(final int plugged) {
        this.mPlugged = plugged;
    }

    final void setConnected(final boolean connected) {
        mConnected = connected;
        // Unplugging always clears the full state.
        if (mFull && !connected) {
            mFull = false;
        }
    }

    final void setStatus(final int status) {
        // UNKNOWN is ignored, so it never replaces a known status or shifts the previous one.
        if (BatteryManager.BATTERY_STATUS_UNKNOWN == status) {
            String warn = "setStatus  STATUS_UNKNOWN  mPreStatus = " + mPreStatus + " mCurStatus = "
                    + mCurStatus;
        } else {
            mPreStatus = mCurStatus;
            mCurStatus = status;

            // Once full, the flag holds until the level drops below 99, even if the status leaves
            // FULL.
            if (mFull && mCurLevel < 99) {
                // Once battery is considered full, use 99% to be threshold
                // since full to discharging
                mFull = false;
            } else if (mCurStatus == BatteryManager.BATTERY_STATUS_FULL) {
                mFull = true;
            }
        }
    }
}
