/*
 * Wrapper over android.util.Log. Its verbose, debug and info levels depend on a static test-mode
 * flag, which stays false until setTestMode is called. Each method passes msg through
 * String.valueOf, so a null message is logged as "null" instead of failing.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

/**
 * The SDK's log. Warnings and errors are always written; verbose, debug and info lines only in
 * test mode (meta-data "lenovo:isTestMode").
 */
public final class TLog {

    /**
     * Defaults to false, so v, d and i write nothing until setTestMode(true).
     */
    private static boolean testMode;

    private TLog() {
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean isTestMode) {
        testMode = isTestMode;
    }

    public static void v(String tag, String msg) {
        if (testMode) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (testMode) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (testMode) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
