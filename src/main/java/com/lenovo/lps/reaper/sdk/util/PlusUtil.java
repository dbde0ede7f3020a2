/*
 * Static helpers for network state and a device identifier, each kept in static fields set by an
 * init call. NetworkStatus keeps a context from initial and asks ConnectivityManager for the
 * active network on every query. Before initial has run, or when that lookup throws, every query
 * sees no network: isOnline gives false and the type getters give -1. DeviceIdentify fills
 * deviceId and deviceIdType in initialDeviceIdentify, and its getters return null until that has
 * run.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Network status and device identity for the SDK.
 */
public final class PlusUtil {

    private PlusUtil() {
    }

    public static final class NetworkStatus {

        private static final String TAG = "NetworkStatus";

        private static Context context;

        public static void initial(Context ctx) {
            // Keeps the application context, not the caller's, so the static field does not hold
            // on to an activity.
            context = ctx.getApplicationContext();
        }

        public static boolean isOnline() {
            NetworkInfo info = getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /**
         * The ConnectivityManager type of the active network, -1 when there is none.
         */
        public static int getNetworkType() {
            NetworkInfo info = getActiveNetworkInfo();
            return info == null ? -1 : info.getType();
        }

        public static int getNetworkSubType() {
            NetworkInfo info = getActiveNetworkInfo();
            // Same -1 rule as getNetworkType; otherwise the active network's subtype number.
            return info == null ? -1 : info.getSubtype();
        }

        private static NetworkInfo getActiveNetworkInfo() {
            // Null until initial has been called, which isOnline reads as offline and the type
            // getters as -1.
            if (context == null) {
                return null;
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when the device has no active network; a thrown exception is logged below
                // and also reported as null.
                return cm.getActiveNetworkInfo();
            } catch (Exception e) {
                TLog.w(TAG, "can not read network status. " + e.getMessage());
                return null;
            }
        }
    }

    public static final class DeviceIdentify {

        private static final String TAG = "DeviceIdentify";

        private static String deviceId;

        private static String deviceIdType;

        /**
         * The IMEI where the phone gives it, else the Android ID.
         */
        public static void initialDeviceIdentify(Context context) {
            try {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
                // The type is set before the id is checked; the fallback below overwrites it when
                // the IMEI comes back empty.
                deviceIdType = "imei";
            } catch (Exception e) {
                TLog.w(TAG, "can not read imei. " + e.getMessage());
                deviceId = null;
            }
            // The fallback covers both a thrown exception (deviceId reset to null) and a phone
            // that answers with null or an empty string.
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                deviceIdType = "androidid";
            }
        }

        public static String getDeviceID() {
            return deviceId;
        }

        public static String getDeviceIdType() {
            return deviceIdType;
        }
    }
}
