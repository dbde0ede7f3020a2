/*
 * Runs one process-wide manager that keeps idle monitors for Bluetooth, GPS and Wi-Fi, each an
 * AsyncTask on the thread pool that wakes every 10 seconds and counts consecutive idle ticks. When
 * a monitor's count reaches its tick limit, it switches that radio off, resets the count and keeps
 * looping. A monitor ends when its smart setting is cleared, when its radio or mode state reads
 * off, or when it is stopped. Callers start a monitor only while its ModeSettings smart flag is
 * on, can change the limit while it runs, can call the check methods to recompute the count from
 * elapsed wall-clock time, and stop a monitor by marking it and then cancelling it.
 */
package com.lenovo.safe.powercenter.util;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * 省电管理。
 * 
 */
public final class PowerSavingManager {

    private static final String TAG = "AdvancedPowerSaving";

    private static PowerSavingManager instance = null;

    /**
     * Lazily creates the single manager; synchronized so concurrent first calls still share one
     * instance and therefore one set of monitor fields.
     */
    public static synchronized PowerSavingManager getInstance() {
        if (instance == null) {
            instance = new PowerSavingManager();
        }
        return instance;
    }

    /**
     * Null until a start call succeeds and again after stopWifi; it may still hold a finished or
     * cancelled task, which the next startWifiMonitor replaces.
     */
    private WifiIdleMonitor wifiMonitor = null;

    private BluetoothIdleMonitor bluetoothMonitor = null;

    private GpsIdleMonitor gpsMonitor = null;

    /**
     * Does nothing when no monitor has been started, so it is callable at any time; the same holds
     * for the other check methods.
     */
    public void checkBluetooth() {
        if (bluetoothMonitor != null) {
            bluetoothMonitor.checkIdle();
        }
    }

    public void checkGps() {
        if (gpsMonitor != null) {
            gpsMonitor.checkIdle();
        }
    }

    public void checkWifi() {
        if (wifiMonitor != null) {
            wifiMonitor.checkIdle();
        }
    }

    /**
     * markCancelled sets state 2 first, so the loop's own check ends it at its next pass;
     * cancel(true) then interrupts the 10 s sleep, and clearing the field lets a later start
     * create a fresh task, since an AsyncTask can execute only once.
     */
    public void stopBluetooth() {
        if (bluetoothMonitor != null) {
            bluetoothMonitor.markCancelled();
            bluetoothMonitor.cancel(true);
            bluetoothMonitor = null;
        }
    }

    public void stopGps() {
        if (gpsMonitor != null) {
            gpsMonitor.markCancelled();
            gpsMonitor.cancel(true);
            gpsMonitor = null;
        }
    }

    public void stopWifi() {
        if (wifiMonitor != null) {
            wifiMonitor.markCancelled();
            wifiMonitor.cancel(true);
            wifiMonitor = null;
        }
    }

    /**
     * Starts a new monitor only if the Bluetooth smart flag is on and no monitor is in state 1;
     * the timeout read from settings becomes the monitor's limit in 10-second ticks.
     */
    public void startBluetoothMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        ModeSettings settings = new ModeSettings(context);
        if (settings.isBtSmartOn()) {
            if (bluetoothMonitor == null || !bluetoothMonitor.isRunning()) {
                bluetoothMonitor = null;
                bluetoothMonitor = new BluetoothIdleMonitor(context, settings.getBtTimerOut());
                // The monitor loops until stopped, so it runs on the pool rather than the serial
                // executor, where it would hold up every other AsyncTask of the app.
                bluetoothMonitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void startGpsMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        ModeSettings settings = new ModeSettings(context);
        if (settings.isGpsSmartOn()){
            if (gpsMonitor == null || !gpsMonitor.isRunning()) {
                gpsMonitor = null;
                gpsMonitor = new GpsIdleMonitor(context, settings.getGpsTimerOut());
                gpsMonitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void startWifiMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        ModeSettings settings = new ModeSettings(context);
        if (settings.isWifiSaveSmartOn()) {
            if (wifiMonitor == null || !wifiMonitor.isRunning()) {
                wifiMonitor = null;
                wifiMonitor = new WifiIdleMonitor(context, settings.getWifiTimerOut());
                wifiMonitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Changes the live monitor's limit; its loop reads times on every tick, so the change applies
     * from the next tick on, and nothing happens if no monitor exists.
     */
    public void setBluetoothTimes(int times) {
        if (bluetoothMonitor != null) {
            bluetoothMonitor.setTimes(times);
        }
    }

    public void setGpsTimes(int times) {
        if (gpsMonitor != null) {
            gpsMonitor.setTimes(times);
        }
    }

    public void setWifiTimes(int times) {
        if (wifiMonitor != null) {
            wifiMonitor.setTimes(times);
        }
    }

    /**
     * Shared lifecycle for the three monitors: doInBackground and onPostExecute are final and
     * route through monitorIdle and onResult, and state carries 1 for running, 2 for cancelled and
     * 3 for not running or finished.
     */
    private abstract class IdleMonitorTask extends AsyncTask {
        /**
         * Starts at 3, so a task that was built but never executed does not count as running.
         */
        protected int state = 3;

        /**
         * Number of consecutive 10-second idle ticks after which the subclass disables its radio.
         */
        protected int times = 0;

        protected ModeSettings settings = null;

        protected Context context = null;

        public IdleMonitorTask(Context context, int times) {
            this.context = context;
            this.times = times;
        }

        /**
         * Base behaviour ends the background work at once with true; each subclass replaces it
         * with its polling loop.
         */
        protected Boolean monitorIdle() {
            return true;
        }

        /**
         * True only between onPreExecute and the end of the work, which is what the start methods
         * test before making a new task.
         */
        protected final boolean isRunning() {
            return state == 1;
        }

        /**
         * Runs after cancel(true) in place of onPostExecute, so subclasses put their cleanup here
         * as well as in onResult.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            state = 2;
            AppLog.logToLogcat(TAG, "onCancelled");
        }

        /**
         * Receives the Boolean from monitorIdle on the main thread and returns state to 3 so the
         * monitor can be restarted.
         */
        protected void onResult(Boolean isNetIdle) {
            AppLog.logToLogcat(TAG, "onPostExecute");
            state = 3;
        }

        /**
         * Runs on the thread that calls executeOnExecutor before the background work begins, so
         * settings is non-null and state is 1 by the time the loop checks them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.logToLogcat(TAG, "onPreExecute");
            settings = new ModeSettings(context);
            state = 1;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return monitorIdle();
        }

        @Override
        protected final void onPostExecute(Object result) {
            onResult((Boolean) result);
        }

        /**
         * Called from the manager's thread; the background loop polls state once per pass, before
         * sleeping.
         */
        protected final void markCancelled() {
            state = 2;
        }

        protected final void setTimes(int times) {
            this.times = times;
        }
    }

    /**
     * Treats Bluetooth as idle when no ACL link is known and neither A2DP nor headset is
     * connected, and turns the adapter off after times idle ticks.
     */
    private final class BluetoothIdleMonitor extends IdleMonitorTask {

        /**
         * Wall-clock start of the current idle stretch; zero means checkIdle has nothing to
         * recompute.
         */
        private long lastIdleTime = 0;

        private BluetoothStateReceiver stateReceiver = null;

        private final Set<String> linkedDevices = new HashSet<String>();

        /**
         * Consecutive idle ticks seen so far in the current stretch.
         */
        private int idleCount = 0;

        public BluetoothIdleMonitor(Context context, int times) {
            super(context, times);
        }

        /**
         * Recomputes the count from elapsed time; with times 6 and 45 s since lastIdleTime, 45 s
         * is past the 40 s mark, so Bluetooth is disabled and the count set to 4, while at 25 s
         * the count becomes 2.
         */
        public void checkIdle() {
            if (lastIdleTime > 0 && idleCount > 0) {
                long current = System.currentTimeMillis();
                if (current >= (lastIdleTime + (times - 2) * 10 * 1000)) {
                    disableBluetooth();
                    idleCount = times - 2;
                } else {
                    idleCount = (int) ((current - lastIdleTime) / (10 * 1000));
                }

                // An adapter that reads off clears both values, so later checks do nothing until
                // the loop records a new idle stretch.
                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                if (bluetooth.getState() == BluetoothAdapter.STATE_OFF) {
                    idleCount = 0;
                    lastIdleTime = 0;
                }
            }
        }

        /**
         * Skips the disable when the task has not yet loaded settings or the mode state for
         * bluetooth is 0; any exception from the adapter is only logged.
         */
        private void disableBluetooth() {
            if (settings == null) {
                return;
            }

            int state = settings.getModeStateValue("bluetooth");
            if (state != 0) {
                try {
                    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                    bluetooth.disable();
                    AppLog.logToLogcat(TAG, "disablebluetooth");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        /**
         * Covers devices that were linked before the receiver was registered, which linkedDevices
         * alone would miss.
         */
        private boolean isProfileConnected(BluetoothAdapter bluetooth) {
            return bluetooth.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                    || bluetooth.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        }

        /**
         * The receiver exists only after onPreExecute, so the null check covers a task that never
         * started.
         */
        private void unregisterStateReceiver() {
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
            }
        }

        /**
         * Ends with false when the smart flag is cleared, the adapter is off or the task is marked
         * cancelled; otherwise it sleeps, samples, and disables Bluetooth once the idle count
         * reaches times.
         */
        @Override
        protected Boolean monitorIdle() {
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            lastIdleTime = System.currentTimeMillis();
            while (settings != null) {
                if (!settings.isBtSmartOn() || bluetooth.getState() == BluetoothAdapter.STATE_OFF) {
                    idleCount = 0;
                    return false;
                }

                if (state == 2) {
                    return false;
                }

                // An interrupt from cancel(true) is only logged and the pass carries on; the state
                // check at the top of the next pass then ends the loop.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // linkedDevices tracks links seen through the ACL broadcasts; profile connection
                // state also covers devices linked before monitoring began.
                boolean isIdle = linkedDevices.isEmpty() && !isProfileConnected(bluetooth);
                if (isIdle) {
                    idleCount++;
                } else {
                    lastIdleTime = System.currentTimeMillis();
                    idleCount = 0;
                }

                // For example, with times 3 and no links, the third idle tick, about 30 s into the
                // stretch, disables Bluetooth and starts counting again from zero.
                if (idleCount >= times) {
                    disableBluetooth();
                    idleCount = 0;
                }
            }

            return false;
        }

        /**
         * Cancellation skips onResult, so the receiver must be unregistered here too.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            unregisterStateReceiver();
        }

        @Override
        protected void onResult(Boolean isNetIdle) {
            super.onResult(isNetIdle);
            unregisterStateReceiver();
        }

        /**
         * Registers for ACL connect and disconnect broadcasts before the loop starts, so links
         * made while monitoring are recorded in linkedDevices.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            stateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            context.registerReceiver(stateReceiver, filter);
        }

        private final class BluetoothStateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A broadcast with no device is keyed under an empty string, so matching connect
                // and disconnect events still cancel out; the set holds each address once however
                // many connects arrive.
                String address = device == null ? "" : device.getAddress();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    linkedDevices.remove(address);
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    linkedDevices.add(address);
                }
            }
        }
    }

    /**
     * Treats GPS as idle while no new fix time appears, and turns it off through a broadcast after
     * times idle ticks.
     */
    private final class GpsIdleMonitor extends IdleMonitorTask {

        private long lastIdleTime = 0;

        /**
         * Fix time seen at the previous tick; since it starts at 0, the first fix found counts as
         * use once.
         */
        private long lastFixTime = 0;

        private int idleCount = 0;

        public GpsIdleMonitor(Context context, int times) {
            super(context, times);
        }

        /**
         * Uses the same elapsed-time arithmetic as the Bluetooth check, and clears the stretch
         * when the GPS provider reports disabled.
         */
        public void checkIdle() {
            if (lastIdleTime > 0 && idleCount > 0) {
                long current = System.currentTimeMillis();
                if (current >= (lastIdleTime + (times - 2) * 10 * 1000)) {
                    disableGps();
                    idleCount = times - 2;
                } else {
                    idleCount = (int) ((current - lastIdleTime) / (10 * 1000));
                }

                LocationManager locService = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);

                if (!locService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    idleCount = 0;
                    lastIdleTime = 0;
                }
            }
        }

        @Override
        protected Boolean monitorIdle() {
            lastIdleTime = System.currentTimeMillis();
            while (settings != null) {
                if (settings.getModeStateValue("gps") == 0 || !settings.isGpsSmartOn()) {
                    idleCount = 0;
                    return true;
                }

                if (state == 2) {
                    return false;
                }

                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                LocationManager locService = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // A disabled provider skips counting for this pass and restarts the stretch, but
                // the loop keeps running and rechecks after the next sleep.
                if (!locService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    idleCount = 0;
                    lastIdleTime = System.currentTimeMillis();
                    continue;
                }
                int gpsStatus = 0;
                // A GPS fix newer than the one seen at the previous tick counts as in use and
                // resets the counter.
                Location location = locService
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    AppLog.logToLogcat(TAG, "--location==null---");
                } else if (location.getTime() != lastFixTime) {
                    AppLog.logToLogcat(TAG, "--location==getGPSStatus---");
                    lastFixTime = location.getTime();
                    gpsStatus = 1;
                }

                boolean isIdle = gpsStatus == 0;

                if (isIdle) {
                    idleCount++;
                } else {
                    lastIdleTime = System.currentTimeMillis();
                    idleCount = 0;
                }
                // times consecutive 10 s ticks without a new GPS fix trigger disableGps.
                if (idleCount >= times) {
                    disableGps();
                    idleCount = 0;
                }
                AppLog.logToLogcat(TAG, "mCurrentTimes = " + idleCount);
            }

            return false;
        }

        /**
         * Sends a broadcast with a custom data URI to the settings widget provider in the
         * ALTERNATIVE category; a CanceledException is printed and the loop continues.
         */
        private void disableGps() {
            Intent gpsIntent = new Intent();
            gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            gpsIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);

            gpsIntent.setData(Uri.parse("custom:" + 3));
            try {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                        gpsIntent, 0);
                pendingIntent.send();
                AppLog.logToLogcat(TAG, "disableGpsWork!");
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats Wi-Fi as idle while it has no IP address or no usable signal, and asks ModeSettings
     * to turn it off after times idle ticks.
     */
    private final class WifiIdleMonitor extends IdleMonitorTask {

        private long lastIdleTime = 0;

        private int idleCount = 0;

        public WifiIdleMonitor(Context context, int times) {
            super(context, times);
        }

        /**
         * Uses the same elapsed-time arithmetic as the other monitors, and clears the stretch when
         * Wi-Fi reports disabled.
         */
        public void checkIdle() {
            if (lastIdleTime > 0 && idleCount > 0) {
                long current = System.currentTimeMillis();
                if (current >= (lastIdleTime + (times - 2) * 10 * 1000)) {
                    disableWifi();
                    idleCount = times - 2;
                } else {
                    idleCount = (int) ((current - lastIdleTime) / (10 * 1000));
                }

                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    idleCount = 0;
                    lastIdleTime = 0;
                }
            }
        }

        /**
         * Writes 0 to the wifi mode state only when it is non-zero, so repeated triggers make no
         * further writes; it returns early before settings is loaded.
         */
        private void disableWifi() {
            if (settings == null) {
                return;
            }

            int state = settings.getModeStateValue("wifi");
            if (state != 0) {
                settings.setModeState("wifi", 0);
                AppLog.logToLogcat(TAG, "disableNetWork  WIFI");
            }
        }

        @Override
        protected Boolean monitorIdle() {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            lastIdleTime = System.currentTimeMillis();
            while (settings != null) {
                if (!settings.isWifiSaveSmartOn() || wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    idleCount = 0;
                    return true;
                }

                if (state == 2) {
                    return false;
                }

                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiService.getConnectionInfo();

                // 检查wifi是否连接正常
                int level = 0;
                String bssid = wInfo.getBSSID();

                // A null or all-zero BSSID leaves level at 0; otherwise the RSSI maps to a level
                // from 0 to 4.
                if (null != bssid && !"00:00:00:00:00:00".equals(bssid)) {
                    level = WifiManager.calculateSignalLevel(wInfo.getRssi(), 5);
                }

                // 如果wifi出于持续断开状态，则真正进行关闭
                boolean isIdle = wInfo.getIpAddress() == 0 || level <= 0;

                // For example, a connection with an IP address but a signal level of 0 still
                // counts as an idle tick.
                if (isIdle) {
                    idleCount++;
                } else {
                    lastIdleTime = System.currentTimeMillis();
                    idleCount = 0;
                }

                // After a trigger the count restarts from zero, so a link that stays down triggers
                // disableWifi again every times ticks, which changes nothing once the state is 0.
                if (idleCount >= times) {
                    disableWifi();
                    idleCount = 0;
                }
            }

            return false;
        }
    }
}
