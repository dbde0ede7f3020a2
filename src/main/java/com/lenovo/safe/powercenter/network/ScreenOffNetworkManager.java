/*
 * When the screen locks and no protected package is running, the code samples the Wi-Fi and mobile
 * traffic counters and sets a 30-second wakeup alarm for each. Each alarm carries a count that
 * onWifiAlarm or onGprsAlarm passes to a check. The check compares traffic since the last sample
 * with 204800 bytes: at or under it, the link is switched off after its prior state is saved into
 * the shared NetworkStatus; above it, the link is sampled again, up to count 5. On unlock,
 * recoverNetworkStatus restores only what was saved, and cancelScreenOffAlarms drops pending
 * checks.
 */
package com.lenovo.safe.powercenter.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.device.sim.SimInfo;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;

import java.util.ArrayList;
import java.util.List;

public final class ScreenOffNetworkManager {

    private Context context = null;
	NetworkDbHelper protectedPackageStore = null;
	private Handler handler = null;
    /**
     * Baselines for the traffic delta; each retry moves the baseline to the latest sample, so a
     * check measures only the last 30-second window, not the time since lock.
     */
    private long gprsBytesAtLock=0, gprsBytesNow=0;
    public long wifiBytesAtLock=0;
    private long wifiBytesNow=0;
    /**
     * Set only after a switch-off succeeded; they stop a second save from overwriting the pre-lock
     * state and tell recovery what to restore.
     */
    private boolean gprsSaved=false, wifiSaved=false;
    private NetworkStatus savedStatus = new NetworkStatus();

    private NetworkToggler networkToggler;
    /**
     * Mirror the count extra put into the pending alarm intents and drop back to 0 when a check
     * reaches a final decision.
     */
    private int wifiRetryCount = 0, gprsRetryCount = 0;

    final class NetworkStatus {
        public boolean wifiEnabled = false;
        public boolean mobileDataEnabled = false;
        /**
         * Used instead of mobileDataEnabled when more than one SIM is present; 0 is treated as
         * data off by checkGprsData and closeGprsAndSave.
         */
        public long dataConnectionId = 0;  // only for MSim

        @Override
        public final String toString() {
            StringBuffer sb = new StringBuffer("NetworkStatus:,");
            sb.append(",wlan:").append(wifiEnabled).append(",mobileData:")
                    .append(mobileDataEnabled).append(",dataConnectionId:")
                    .append(dataConnectionId);
            return sb.toString();
        }
    }
	
    public ScreenOffNetworkManager(Context context){
        
        this.context = context;

        networkToggler = new NetworkToggler(this.context);
        protectedPackageStore = new NetworkDbHelper(this.context.getApplicationContext());
    }
    

    public final void cancelScreenOffAlarms(){
        
        Log.d( "NetWorkShutDownUtils", "screen lock == on");

        // Intent matching ignores extras, so these intents with the same action and request code 0
        // match the ones scheduled with a count extra, and cancel removes those alarms.
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // cancel Wifi alarm
        Intent intent2wifi = new Intent();
        intent2wifi.setAction("action_screen_off_network_wifi");
        PendingIntent pendingIntent4wifi = PendingIntent.getBroadcast(context, 0, intent2wifi, 0);
        alarmMgr.cancel(pendingIntent4wifi);

        // cancel GPRS alarm
        Intent intent2gprs = new Intent();
        intent2gprs.setAction("action_screen_off_network_gprs");
        PendingIntent pendingIntent4gprs = PendingIntent.getBroadcast(context, 0, intent2gprs, 0);
        alarmMgr.cancel(pendingIntent4gprs);
    }

    /**
     * to recover the Network status when screen is unlocked
     */
    public final void recoverNetworkStatus(){
        Log.d( "NetWorkShutDownUtils", "screen unlock");        
        Log.d( "NetWorkShutDownUtils", "recoverNetworkStatus_GPRS ");
        
        // Locking savedStatus keeps this restore from interleaving with closeGprsAndSave or
        // closeWifiAndSave; the flag is cleared in finally so even a failed restore is not
        // repeated and the next lock can save fresh state.
        synchronized (savedStatus) {
            Log.d( "NetWorkShutDownUtils", "recoverNetworkStatus_GPRS(), savedNetworkStatus:"+savedStatus.toString());
            
            if (gprsSaved) {
                try {
                    // The SIM list is queried again here, so the branch follows the SIMs present
                    // at unlock time.
                    if (hasMultipleSims()) {
                        networkToggler.setDataConnectionId(savedStatus.dataConnectionId);
                    } else {
                        networkToggler.setMobileDataEnabled(savedStatus.mobileDataEnabled);
                    }
                } catch (Exception e) {
                    Log.d( "NetWorkShutDownUtils", "reset the wlan and gprs Exception:"+e.toString());
                    e.printStackTrace();
                } finally {
                    gprsSaved = false;
                }
            }
        }

        Log.d( "NetWorkShutDownUtils", "recoverNetworkStatus_WIFI ");
        synchronized (savedStatus) { 
            Log.d( "NetWorkShutDownUtils", "recoverNetworkStatus_WIFI(), savedNetworkStatus:"+savedStatus.toString());

            if (wifiSaved) {
                try {
                    // Puts Wi-Fi back to the value read just before it was closed.
                    networkToggler.setWifiEnabled(savedStatus.wifiEnabled);
                } catch(Exception e) {
                    Log.d( "NetWorkShutDownUtils", "reset the wlan and gprs Exception:"+e.toString());
                    e.printStackTrace();
                } finally { 
                    wifiSaved = false;
                }
            }
        }
    }

    public final void onScreenLock() {
        Log.d( "NetWorkShutDownUtils", "screen lock == off");
        
        boolean whiteListContainRunningApp = false; 
        List<String> runningPackageList = SettingUtils.getRunningPackages(this.context);
        Log.d( "NetWorkShutDownUtils", "runningPackageList: "+runningPackageList.toString());
        
        List<String> protectedPackageList = protectedPackageStore.loadProtectedPackages();
        Log.d( "NetWorkShutDownUtils", "protectedPackageList: "+protectedPackageList.toString());
        
        // With either list empty the loop is skipped and the shutdown checks go ahead.
        if ((protectedPackageList.size() >= 1) && (runningPackageList.size() >= 1)) {
            // if any package of protectedPackageList is in running, don't close data
            for (int i=0; i<protectedPackageList.size(); i++) {
                if (runningPackageList.contains(protectedPackageList.get(i))) {
                    whiteListContainRunningApp = true;
                    break;
                }
            }
        }
            
        if (whiteListContainRunningApp == true) {
            Log.d( "NetWorkShutDownUtils", "executedScreenLocked ,bHasProtected == true ,do nothing ,return ");
        } else {
            // Baselines are taken right before scheduling, and both checks start at count 1.
            wifiBytesAtLock = NetTrafficStats.getWifiTraffic();
            scheduleWifiAlarm(1);

            gprsBytesAtLock = NetTrafficStats.getMobileTraffic();
            scheduleGprsAlarm(1);
        }
    }
    
    public final void onWifiAlarm(Intent intent){
        Log.d("NetWorkShutDownUtils", "action_screen_off_network_wifi");
        
        // A missing extra is read as 1, the first check.
        int count = intent.getIntExtra("count", 1);
        checkWifiData(count);
    }
    
    public final void onGprsAlarm(Intent intent){
        Log.d("NetWorkShutDownUtils", "action_screen_off_network_gprs");
        
        int count = intent.getIntExtra("count", 1);
        checkGprsData(count);
    }

    private void scheduleWifiAlarm(int count){
        Log.d( "NetWorkShutDownUtils", "screenOffAlamrStart4wifi executed ");

        wifiRetryCount = count;
        
        Intent intent = new Intent();
        intent.setAction("action_screen_off_network_wifi");
        intent.putExtra("count", wifiRetryCount);
        // FLAG_UPDATE_CURRENT rewrites the extras of the matching PendingIntent, so the pending
        // alarm carries the new count; setting an alarm with the same PendingIntent replaces any
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device, so the check can
        // run while the screen stays off.
        long triggerAtTime = SystemClock.elapsedRealtime() + 30 * 1000;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
    }

    private void scheduleGprsAlarm(int count){
        Log.d( "NetWorkShutDownUtils", "screenOffAlamrStart4GPRS executed ");

        gprsRetryCount = count;
        
        Intent intent = new Intent();
        intent.setAction("action_screen_off_network_gprs");
        intent.putExtra("count", gprsRetryCount);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + 30 * 1000;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
    }

    private synchronized void checkWifiData(int count) {
        
        wifiBytesNow = NetTrafficStats.getWifiTraffic();
        Log.d( "NetWorkShutDownUtils", String.format("W:pre:%d,curr:%d,delta:%d", wifiBytesAtLock,
                wifiBytesNow, wifiBytesNow-wifiBytesAtLock));

        // Example: baseline 1,000,000 and sample 1,300,000 give a delta of 300,000 > 204800, so
        // the baseline becomes 1,300,000 and count 2 is scheduled. The same delta at count 5
        // leaves Wi-Fi on and stops. A count above 5 does nothing. There are at most five samples,
        // about 150 seconds after lock.
        if (count < 5) {
            if (wifiBytesNow-wifiBytesAtLock <= 204800L) {
                closeWifiAndSave();
                wifiRetryCount = 0;
            } else {
                wifiBytesAtLock = wifiBytesNow;
                // scheduleWifiAlarm stored the previous count in wifiRetryCount, so this
                // pre-increment yields count + 1 unless another schedule ran in between.
                scheduleWifiAlarm(++wifiRetryCount);
            }
        } else if (count == 5) {
            if (wifiBytesNow-wifiBytesAtLock <= 204800L) {
                closeWifiAndSave();
                wifiRetryCount = 0;
            } else {
                // don't save the current network status
                // just leave wifi alone
                Log.d( "NetWorkShutDownUtils", "wifi.data too large always, do nothing ,return ");
                wifiRetryCount = 0;
            }
        }
    }

    private synchronized void checkGprsData(int count) {

        // Returns early when data is already off: on one SIM if mobile data is disabled, on
        // several SIMs if the connection id is 0. Nothing is saved then, so unlock restores
        // nothing for GPRS.
        if (!(hasMultipleSims() || networkToggler.isMobileDataEnabled())
             || (hasMultipleSims() && (0 == networkToggler.getDataConnectionId()))) {
            // if data connection is already off, just return
            return;
        }
        
        gprsBytesNow = NetTrafficStats.getMobileTraffic();
        // Same decision as checkWifiData with the mobile counters; the 204800-byte limit and the
        // cap of five checks are shared.
        Log.d( "NetWorkShutDownUtils", String.format("G:pre:%d,curr:%d,delta:%d", gprsBytesAtLock,
                gprsBytesNow, gprsBytesNow-gprsBytesAtLock));

        if (count < 5) {
            if (gprsBytesNow-gprsBytesAtLock <= 204800L) {
                closeGprsAndSave();
                gprsRetryCount = 0;
            } else {
                gprsBytesAtLock = gprsBytesNow;
                scheduleGprsAlarm(++gprsRetryCount);
            }
        } else if(count == 5) {
            if (gprsBytesNow-gprsBytesAtLock <= 204800L) {
                closeGprsAndSave();
                gprsRetryCount = 0;
            } else {
                // don't save the current network status
                // just leave gprs alone
                Log.d( "NetWorkShutDownUtils", "gprs.data too large always, do nothing ,return ");
                gprsRetryCount = 0;
            }
        }
    }

    private boolean hasMultipleSims() {
        List<SimInfo.SimCardInfo> simInfoList = null;
        simInfoList = SimInfo.SimCardInfo.queryAll(context.getApplicationContext());
        // A null list or a single entry counts as single-SIM, which selects the boolean path in
        // the save and restore methods.
        return ((null != simInfoList) && (simInfoList.size() > 1));
    }

    private void closeGprsAndSave() {
        Log.d( "NetWorkShutDownUtils", "closeNetworkStatus_GPRS ");

        synchronized (savedStatus) {
        
            // An earlier successful save is kept as is, so repeated checks cannot record the
            // already closed state as the one to restore.
            if (!gprsSaved) {
                boolean isSiminfoSupported = hasMultipleSims();
                
                if (isSiminfoSupported) {
                    // The state is read before switching off. gprsSaved becomes true only after
                    // the switch succeeds, so if the switch throws, the flag stays false and
                    // recovery skips GPRS.
                    savedStatus.dataConnectionId = networkToggler.getDataConnectionId();
                } else {
                    savedStatus.mobileDataEnabled = networkToggler.isMobileDataEnabled();
                }
                Log.d( "NetWorkShutDownUtils", "closeNetworkStatus(),savedNetworkStatus:"+savedStatus.toString());

                try{    
                    if (isSiminfoSupported) {
                        networkToggler.setDataConnectionId(0L);
                    } else {
                        networkToggler.setMobileDataEnabled(false);
                    }
                    gprsSaved = true;
                } catch(Exception e) {
                    Log.d( "NetWorkShutDownUtils", "close the wlan and gprs Exception:"+e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void closeWifiAndSave() {
        Log.d( "NetWorkShutDownUtils", "closeNetworkStatus_WIFI ");

        synchronized (savedStatus) {
            if (!wifiSaved) {
                // As with GPRS, the current value is saved first and wifiSaved is set only once
                // disabling Wi-Fi returns without an exception.
                savedStatus.wifiEnabled = networkToggler.isWifiEnabled();
                Log.d( "NetWorkShutDownUtils", "closeNetworkStatus(),savedNetworkStatus:"+savedStatus.toString());

                try{
                    networkToggler.setWifiEnabled(false);
                    wifiSaved = true;
                } catch(Exception e) {
                    Log.d( "NetWorkShutDownUtils", "close the wlan Exception:"+e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
