/*
 * Runs a bound service that answers alarm-manager binder calls: whether a package may set an
 * alarm, recording alarm triggers, and whether a package is whitelisted. Per-package permission
 * rows and trigger history are stored through AlarmMonitorProvider content URIs, each built as a
 * base URI plus "/" plus the package name. The whitelist is built in the constructor, before
 * onBind can hand out the binder. Each onStart sends a broadcast.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.batterymanage.ILenovoAlarmManagerService;
import android.util.Log;

import com.lenovo.device.service.SystemPropertiesWrapper;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmMonitorService  extends Service {

    private String tag = "AlarmMonitorService";
    /**
     * Membership is tested only by get returning non-null. The stored "1" values are never read.
     */
    private Map<String,String> whiteList = new HashMap();

    /**
     * The whitelist holds "android" plus every entry of SettingUtils.appPackages. A duplicate
     * entry simply overwrites the same key.
     */
    public AlarmMonitorService() {
        whiteList.put("android","1");
        for(int i = 0; i<SettingUtils.appPackages.length; i++){
            whiteList.put(SettingUtils.appPackages[i],"1");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind, whatever its intent, gets the same stub instance.
        return stub;
    }

    /**
     * An unknown package is caught and logged, leaving appInfo null, so the method returns false.
     * Otherwise it is true if either the system flag or the updated-system-app flag is set.
     */
    private boolean isSystemApp(String packageName){
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo != null && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                               || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);

    }

    /**
     * Binder calls from other processes run on binder pool threads, so these methods can run at
     * the same time as each other.
     */
    ILenovoAlarmManagerService.Stub stub = new ILenovoAlarmManagerService.Stub() {
        @Override
        public final void notifyAlarmCreate(String packageName, int type, long interval, int identifyID) throws RemoteException {
        }

        // The type argument only goes to the log. The decision is made from the rtcWakeupEnable
        // column of the package's row.
        @Override
        public final boolean checkAlarmPermissin(String packageName, int type) throws RemoteException {
            ContentResolver cr = getContentResolver();
            Uri url = Uri.parse(AlarmMonitorProvider.AppAlarmColumns.contentUriString+"/"+packageName);
            Cursor c = cr.query(url, new String[]{
                          AlarmMonitorProvider.AppAlarmColumns.packageNameColumn,
                          AlarmMonitorProvider.AppAlarmColumns.rtcEnableColumn,
                          AlarmMonitorProvider.AppAlarmColumns.rtcWakeupEnableColumn,
                          AlarmMonitorProvider.AppAlarmColumns.elapsedEnableColumn,
                          AlarmMonitorProvider.AppAlarmColumns.elapsedWakeupEnableColumn}, null, null, null);
            boolean ret = false;
            // A null cursor and an empty result are treated the same way: a row is created holding
            // only the package name, and the alarm is allowed.
            if(c == null|| c.getCount()==0){
                // no row for this package yet: register it and allow the alarm
                ContentValues cv = new ContentValues();
                cv.put(AlarmMonitorProvider.AppAlarmColumns.packageNameColumn,packageName);
                cr.insert(url, cv);
                if(c!=null) c.close();
                Log.v(tag, String.format(" check 1  :%s type:%d",packageName,type));
                return true;
            }else{
                // If a row exists, the result is true only when rtcWakeupEnable equals 1. For
                // example, 0 or 2 both deny the alarm. If the cursor cannot move to its first row,
                // the method falls through to return false.
                if(c.moveToFirst()){
                      int isEnable = c.getInt(
                                   c.getColumnIndex(AlarmMonitorProvider.AppAlarmColumns.rtcWakeupEnableColumn));
                      c.close();
                      Log.v(tag, String.format(" check 1  :%s type:%d isEnable:%d",packageName,type,isEnable));
                      return isEnable == 1;
                }
            }
            return ret;
        }

        @Override
        public final void notifyAlarmTriger(String packageName, int type, int result, int identifyID,long interval) throws RemoteException {
            ContentResolver cr = getContentResolver();
            Uri url = Uri.parse(AlarmMonitorProvider.AlarmHistoryColumns.contentUriString+"/"+packageName);
            ContentValues cv = new ContentValues();
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.packageNameColumn,packageName);
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.flagColumn,type);
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.actionColumn,2);
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.hashCodeColumn,identifyID);
            // The long interval is cast to int. Values beyond Integer.MAX_VALUE wrap around, so
            // 3000000000 is stored as -1294967296.
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.intervalColumn,(int)interval);
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.resultColumn,result);
            cv.put(AlarmMonitorProvider.AlarmHistoryColumns.triggerTimeColumn,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            cr.insert(url,cv);
        }

        @Override
        public final void notifyAlarmDestory(String packageName, int type, int identifyID) throws RemoteException {

        }

        @Override
        public final int isPkgInWhiteList(String packageName) throws RemoteException {
            String enableFlag = SystemPropertiesWrapper.get("ps.alarm.sysapp.show");
            Log.v("__POWER__", "enableFlag="+enableFlag);
            // isSystemApp is called here only for logging, so the package lookup can run twice in
            // one call.
            Log.v("__POWER__", packageName +" is system app="+isSystemApp(packageName));
            if ("1".equals(enableFlag)){
                return 0;
            }else if(isSystemApp(packageName)){
                return 1;
            }else if(whiteList.get(packageName) != null){
                return 1;
            }
            return 0;
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Intent broadcastIntent = new Intent("com.lenovo.alarm.alarm_monitor_service.start");
        sendBroadcast(broadcastIntent);
        Log.v(tag, "service started");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
