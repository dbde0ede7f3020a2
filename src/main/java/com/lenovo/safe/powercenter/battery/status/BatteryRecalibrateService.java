/*
 * Tracks the battery calibration status that the system publishes as the integer setting
 * "BatteryCalistatus" and mirrors it into a PreferenceStore. A content observer on that setting
 * and a receiver for battery-changed broadcasts both feed the value into updateBatteryStatus. That
 * method compares the incoming status with the last stored one, and uses the app-check flag to
 * decide whether to show a failure toast or a success notification. It then stores the new status
 * and broadcasts it. Both listeners are registered in onCreate and removed in onDestroy.
 */
package com.lenovo.safe.powercenter.battery.status;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;

public class BatteryRecalibrateService extends Service {
    private Context appContext = null;
    private BatteryInfoReceiver receiver = new BatteryInfoReceiver();
    private BatteryValueObserver observer = new BatteryValueObserver();

    /**
     * Runs onChange through a Handler created on the thread that constructs the service, so
     * settings changes arrive there.
     */
    public final class BatteryValueObserver extends ContentObserver {
        public BatteryValueObserver() {
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            // A missing setting reads as -1, which updateBatteryStatus ignores because it is
            // outside 0..2.
            int interacive = Settings.System.getInt(appContext.getContentResolver(), "BatteryCalistatus", -1);
            Log.d("BatteryRecalibrateService", "BatteryValueContentObserver.onChange,BatteryCalistatus" + interacive);
            // Every change is forwarded without checking it against the stored value, unlike the
            // broadcast receiver.
            updateBatteryStatus(interacive);
        }
    }

    public class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.d("BatteryInfoReceiver", "onReceive action:" + intentAction);
            if ("android.intent.action.BATTERY_CHANGED".equals(intentAction)) {
                int status = Settings.System.getInt(appContext.getContentResolver(), "BatteryCalistatus", -1);
                Log.d("BatteryInfoReceiver", "BatteryInfoReceiver.onReceive,BatteryCalistatus:" + status);
                // Battery-changed broadcasts arrive often, so the update runs only when the
                // setting differs from the stored status. For example, a stored 1 and a setting of
                // 1 do nothing.
                if (getCalibrationStatus() != status) {
                    updateBatteryStatus(status);
                }
            }
        }
    }

    public BatteryRecalibrateService() {
        Context context = this.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BatteryRecalibrateService", "BatteryRecalibrateService.onCreate:");
        // The observer and receiver dereference appContext, so it is assigned before either is
        // registered.
        this.appContext = getApplication().getApplicationContext();
        this.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("BatteryCalistatus"), true, this.observer);
        this.appContext.registerReceiver(this.receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        Log.d("BatteryRecalibrateService", "onDestroy");
        super.onDestroy();
        this.appContext.getContentResolver().unregisterContentObserver(this.observer);
        this.appContext.unregisterReceiver(this.receiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Statuses 0, 1 and 2 are processed and all others are dropped silently; status 1 only gets
     * stored and broadcast. The previous status must be read before the putInt below overwrites
     * it. The method is synchronized so that read and that write stay together when the observer
     * and receiver call it at once.
     */
    private synchronized void updateBatteryStatus(int status) {
        if (status <= 2 && status >= 0) {
            boolean bPreviousValue;
            boolean bcheck;
            Log.d("BatteryRecalibrateService", "BatteryValueContentObserver.updateBatteryCalistatus,value:" + status);
            switch (status) {
                case 0:
                    bPreviousValue = getCalibrationStatus() == 1;
                    bcheck = isAppChecked();
                    Log.i("BatteryRecalibrateService", "ValueBatterycalistatus_init bPreviousValue = " + bPreviousValue + " bcheck = " + bcheck);
                    // Example: stored 1, check flag true, new status 0: the error toast shows, the
                    // flag is cleared, and 0 is stored.
                    if (bPreviousValue && bcheck) {
                        Log.d("BatteryRecalibrateService", "updateBatteryCalistatus,value == 0(1-->0) ,toast for error :::::");
                        Toast.makeText(this.appContext, this.appContext.getString(R.string.str_check_warning_05), 1).show();
                    } else {
                        Log.d("BatteryRecalibrateService", "updateBatteryCalistatus,value == 0(??-->0) ,not interrupt normal to zero :::::");
                    }
                    // The check flag is cleared on every transition to 0, whether or not the toast
                    // was shown.
                    clearAppCheck();
                    break;
                case 2:
                    bPreviousValue = getCalibrationStatus() == 1;
                    bcheck = isAppChecked();
                    Log.i("BatteryRecalibrateService", "ValueBatterycalistatus_success bPreviousValue = " + bPreviousValue + " bcheck = " + bcheck);
                    // Example: stored 1, check flag true, new status 2: a notification is posted,
                    // the flag is cleared, and the broadcast carries 2 and false. Any other
                    // previous state leaves the flag untouched.
                    if (bPreviousValue && bcheck) {
                        Log.d("BatteryRecalibrateService", "updateBatteryCalistatus,value == 2(1-->2) ,toast for success :::::");
                        NotificationManager notiManager = (NotificationManager) this.appContext.getSystemService("notification");
                        Notification noti = new Notification(R.drawable.recal_icon1, null, System.currentTimeMillis());
                        noti.flags = 2 | noti.flags;
                        noti.flags = 16;
                        noti.flags = 1 | noti.flags;
                        noti.defaults = 4;
                        noti.ledARGB = -16776961;
                        noti.ledOnMS = 5000;
                        Intent intent = new Intent();
                        intent.setAction("com.lenovo.intent.action.battery.recalibrate");
                        noti.setLatestEventInfo(this.appContext, this.appContext.getString(R.string.app_name), this.appContext.getString(R.string.str_check_warning_06), PendingIntent.getActivity(this.appContext, 0, intent, 0));
                        // Reusing this fixed id makes a later success replace the earlier
                        // notification instead of adding one.
                        notiManager.notify(10000111, noti);
                        clearAppCheck();
                        break;
                    }
                    break;
            }
            // The store is written before the broadcast, so the extras below carry the new status
            // and the flag as it stands after any clearing.
            new PreferenceStore(this, "system_battery_calistatus").putInt("key_battery_calistatus", status);
            Intent broadIntent = new Intent("action.battery.recalibrate.status.changed");
            broadIntent.putExtra("key.battery.cali", getCalibrationStatus());
            broadIntent.putExtra("key.battery.check", isAppChecked());
            this.appContext.sendBroadcast(broadIntent);
        }
    }

    private int getCalibrationStatus() {
        return new PreferenceStore(this, "system_battery_calistatus").getInt2("key_battery_calistatus");
    }

    private boolean isAppChecked() {
        return new PreferenceStore(this, "system_battery_calistatus").getBoolean2("key_battery_app_check");
    }

    private void clearAppCheck() {
        new PreferenceStore(this, "system_battery_calistatus").putBoolean("key_battery_app_check", false);
    }
}
