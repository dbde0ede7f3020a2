/*
 * Estimates how long the battery will last, as whole hours and minutes, either for the current
 * device settings or for a saved mode looked up by id. Both paths add up per-feature current draws
 * from DeviceConsumption, a running-app factor and a base draw, then divide the charge left at the
 * current level by that total. The result then gets a low-battery penalty, small boosts for each
 * enabled smart option, a calibration ratio, and a blend with recorded drain history. The blend
 * reads EnduranceRecorder's static batteryLevel and writes its static smartWeight, so that level
 * should be set before either estimate runs.
 */
package com.lenovo.safe.powercenter.endurance;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lenovo.safe.powercenter.model.ModeInfo;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.util.AppLog;

import java.util.GregorianCalendar;
import java.util.List;

public final class EnduranceCalculator {
    
    private final Context context;
    private final int levelScale = 10;
    private BatteryMonitor powerServer = null;
    private ModeSettings settings = null;

    public EnduranceCalculator(Context context) {
        this.context = context;
        settings = new ModeSettings(context);
        powerServer = BatteryMonitor.getInstance();
    }
    
   /**
    * Computes the estimate from the live settings and stores it under "time_remain" in
    * "recordPrefs" rather than returning it; preLedCurrent gathers every feature draw before the
    * division.
    */
   public final void updateRemainTime() {
       int preLedCurrent = 0;
       // Treats the brightness setting as out of 255 and scales it to DeviceConsumption.brightness
       // in integer steps, with an extra factor of 10 kept until the final division; e.g.
       // brightness 128 with a full draw of 100 gives 128*1000/255 = 501, then 50.
       int ledCurrent = (settings.getScreenBrightness() * (DeviceConsumption.brightness*10) / 255) / 10;
       // In automatic brightness the setting is ignored and a fixed 60 of 255 is used; powerMode
       // is subtracted only when the draw exceeds it, so the draw never drops to zero or below
       // here.
       if (settings.getModeStateValue("brightness_mode") == 1) {
           ledCurrent = (DeviceConsumption.brightness*10 * 60/ 255) / 10;
           if ( ledCurrent > DeviceConsumption.powerMode){
               ledCurrent = ledCurrent - DeviceConsumption.powerMode;
           }     
           AppLog.logToLogcat("CalEnduranceTime", "BRIGHTNESS_MODE  = " + DeviceConsumption.powerMode);
       }
       AppLog.logToLogcat("CalEnduranceTime", "ledCurrent = " + ledCurrent);
       preLedCurrent += ledCurrent;

       // Timeout draw is levelStep times the timeout setting, divided by 4 with integer
       // truncation; e.g. levelStep 20 and timeout 3 give 15.
       int timeoutCase = (DeviceConsumption.levelStep * settings.getModeStateValue("timeout")) / 4;
       preLedCurrent += timeoutCase;
       AppLog.logToLogcat("CalEnduranceTime", "TIMEOUT_CASE  = " + timeoutCase);		
       if (settings.getModeStateValue("wifi") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.wifiConsume;
           AppLog.logToLogcat("CalEnduranceTime", "WIFI  = " + DeviceConsumption.wifiConsume);
       }

       if (settings.getModeStateValue("bluetooth") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.bluetoothConsume;
           AppLog.logToLogcat("CalEnduranceTime", "BLUETOOTH  = " + DeviceConsumption.bluetoothConsume);
       }

       if (settings.getModeStateValue("gps") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.gpsConsume;
           AppLog.logToLogcat("CalEnduranceTime", "GPS  = " + DeviceConsumption.gpsConsume);
       }

       if (settings.getModeStateValue("autosync") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.syncConsume;
           AppLog.logToLogcat("CalEnduranceTime", "AUTOSYNC  = " + DeviceConsumption.syncConsume);
       }

       if (settings.getModeStateValue("vibrator") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.vibrator;
           AppLog.logToLogcat("CalEnduranceTime", "VIBRATOR  = " + DeviceConsumption.vibrator);
       }

       if (settings.getModeStateValue("autorotate") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.autoRotate;
           AppLog.logToLogcat("CalEnduranceTime", "AUTOROTATE  = " + DeviceConsumption.autoRotate);
       }

       // Radio draw is added whenever airplane mode is not exactly 1, so the radio counts as on by
       // default.
       if (1 != settings.getModeStateValue("airplane")) {
           preLedCurrent = preLedCurrent + DeviceConsumption.radio;
           AppLog.logToLogcat("CalEnduranceTime", "RADIO_CASE  = " + DeviceConsumption.radio);
       }

       if (settings.getModeStateValue("data") == 1) {
           preLedCurrent = preLedCurrent + DeviceConsumption.dataConsume;
           AppLog.logToLogcat("CalEnduranceTime", "DATA  = " + DeviceConsumption.dataConsume);
       }
       
       // Besides returning the factor, this call can rewrite "clear_factor" and "battery_changed"
       // in prefs.
       int factor = getAppConsume();
       preLedCurrent += factor;
       AppLog.logToLogcat("CalEnduranceTime", "getAppConsume  = " + factor);

       int baseConsume = getBaseConsume("normal");

       int level = powerServer.getLevel();
       // Charge left is capacity times level percent, truncated; e.g. 2000 at 45% gives 900.
       int curPower = (DeviceConsumption.getBattery() * level) / 100;

       double HourLifeTime = 0.0D;
       HourLifeTime = (double) curPower / (baseConsume + preLedCurrent);
       // At 20% or below the estimate is divided by 1.1 raised to the shortfall: level 20 leaves
       // it unchanged, level 10 divides it by about 2.59.
       if (level <= 20) {
           HourLifeTime = HourLifeTime / (Math.pow(1.1D, 20.0D - level));
       }

       // Each enabled smart option adds 1% or, when 1% would be under 0.0167 h (about a minute),
       // adds 0.0167 h instead; the switch is at 1.67 h, so 1.0 h becomes 1.0167 h and 5 h becomes
       // 5.05 h. The three checks compound in turn.
       if (settings.isClearAppSmartOn()) {
           if (0.01D * HourLifeTime < 0.0167D) {
               HourLifeTime += 0.0167D;
           } else {
               HourLifeTime *= 1.01D;
           }
       }
       if (settings.isWakelockSmartOn()) {
           if (0.01D * HourLifeTime  < 0.0167D) {
               HourLifeTime += 0.0167D;
           } else {
               HourLifeTime *= 1.01D;
           }
       }
       if (settings.isScreenLockNetSmartOn()) {
           if (0.01D * HourLifeTime < 0.0167D) {
               HourLifeTime += 0.0167D;
           } else {
               HourLifeTime *= 1.01D;
           }
       }

       HourLifeTime *= getCalibrationRatio();
       // Minutes are the fractional hour times 60, truncated; e.g. 3.75 h gives 3 h and 45 min.
       int MinLifeTime = (int) ((HourLifeTime - (int) HourLifeTime) * 60.0D);
       int calculateLife[] = new int[2];
       calculateLife[0] = (int) HourLifeTime;
       calculateLife[1] = MinLifeTime;
       AppLog.logToLogcat("CalEnduranceTime", "calculateLife envFac = " + preLedCurrent  + " Hour = " + HourLifeTime + " Min = " + MinLifeTime);
       // The history blend may replace both hours and minutes, so the log line above shows the
       // value before blending.
       calculateLife = applySmartAdjustment(calculateLife);
       SharedPreferences prefs = context.getSharedPreferences("recordPrefs", 0x8000);
       // Stored as "hours:minutes" with no zero padding, e.g. "3:5" for three hours five minutes.
       PrefsUtil.putString(prefs.edit(), "time_remain", calculateLife[0] + ":" + calculateLife[1]);
   }
    
   /**
    * Runs the same pipeline for the mode row with this id and returns {hours, minutes} without
    * storing it. If no row exists the feature load is zero and only the base draw counts.
    */
   public final int[] getModeLifeRemain(int mode) {
       int calculateLife[] = new int[2];
       int level = 0;
       int curPower = 0;
       int preLedCurrent = 0;
       int modeFactor = 0;
       double HourLifeTime = 0.0D;
       int baseConsume = getBaseConsume("normal");

       ModeInfoDao infoDao = new ModeInfoDao(context);
       ModeInfo modeInfo = infoDao.queryModeInfo(mode);
       if (modeInfo == null) {
           modeFactor = 0;
       } else {
           int screenBrightness = 0;
           int ledCurrent = 0;
           // Brightness codes 1 to 4 map to 10, 80, 160 and 255 out of 255; any other code,
           // including 5, uses 60.
           switch (modeInfo.getBrightness()) {
           case 1:
               screenBrightness = 10;
               break;
           case 2:
               screenBrightness = 80;
               break;
           case 3:
               screenBrightness = 160;
               break;
           case 4:
               screenBrightness = 255;
               break;
           default:
               screenBrightness = 60;
               break;
           }
           ledCurrent = (screenBrightness * (DeviceConsumption.brightness*10) / 255) / 10;
           // Code 5 also subtracts powerMode, matching the automatic-brightness branch of
           // updateRemainTime.
           if ( modeInfo.getBrightness() == 5 ){
               if (ledCurrent > DeviceConsumption.powerMode){
                   ledCurrent = ledCurrent - DeviceConsumption.powerMode;
               }     
               AppLog.logToLogcat("CalEnduranceTime", "brightness_mode  = " + DeviceConsumption.powerMode);
           }
           AppLog.logToLogcat("CalEnduranceTime", "ledCurrent = " + ledCurrent);
           preLedCurrent += ledCurrent;

           int timeoutCase = (DeviceConsumption.levelStep * modeInfo.getTimeout()) / 4;
           preLedCurrent += timeoutCase;
           AppLog.logToLogcat("CalEnduranceTime", "TIMEOUT_CASE" + " = " + timeoutCase);
           if (modeInfo.getWifi() == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.wifiConsume;
               AppLog.logToLogcat("CalEnduranceTime", "wifi" + " = " + DeviceConsumption.wifiConsume);
           }
           
           if (modeInfo.getBluetooth() == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.bluetoothConsume;
               AppLog.logToLogcat("CalEnduranceTime", "bluetooth" + " = " + DeviceConsumption.bluetoothConsume);
           }

           // GPS is taken from the current settings, not from the mode row, unlike the other
           // features here.
           if (settings.getModeStateValue("gps") == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.gpsConsume;
               AppLog.logToLogcat("CalEnduranceTime", "GPS" + " = " + DeviceConsumption.gpsConsume);
           }
           
           if (modeInfo.getAutoSync() == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.syncConsume;
               AppLog.logToLogcat("CalEnduranceTime", "autosync" + " = " + DeviceConsumption.syncConsume);
           }
           if (modeInfo.getVibrator() == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.vibrator;
               AppLog.logToLogcat("CalEnduranceTime", "vibrator" + " = " + DeviceConsumption.vibrator);
           }
           if (modeInfo.getAutoRotate() == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.autoRotate;
               AppLog.logToLogcat("CalEnduranceTime", "autorotate" + " = " + DeviceConsumption.autoRotate);
           }
           if ( 1 != modeInfo.getAirplane()) {
               preLedCurrent = preLedCurrent + DeviceConsumption.radio;
               AppLog.logToLogcat("CalEnduranceTime", "RADIO_CASE" + " = " + DeviceConsumption.radio);
           }
           if (modeInfo.getData() == 1) {
               preLedCurrent = preLedCurrent + DeviceConsumption.dataConsume;
               AppLog.logToLogcat("CalEnduranceTime", "DATA_CASE" + " = " + DeviceConsumption.dataConsume);
           }

           int factor = getAppConsume();
           preLedCurrent += factor;
           AppLog.logToLogcat("CalEnduranceTime", "getAppConsume = " + factor);

           modeFactor = preLedCurrent;
       }

       level = powerServer.getLevel();
       curPower = (DeviceConsumption.getBattery() * level) / 100;
       

       // A missing mode row leaves modeFactor at 0, so only baseConsume divides the charge.
       HourLifeTime = (double) curPower / (modeFactor + baseConsume);
       if (level <= 20) {
           HourLifeTime = HourLifeTime / (Math.pow(1.1D, 20.0D - level));
       }

       if (settings.isClearAppSmartOn()) {
           if (0.01D * HourLifeTime < 0.0167D) {
               HourLifeTime += 0.0167D;
           } else {
               HourLifeTime *= 1.01D;
           }
       }
       if (settings.isWakelockSmartOn()) {
           if (0.01D * HourLifeTime < 0.0167D) {
               HourLifeTime += 0.0167D;
           } else {
               HourLifeTime *= 1.01D;
           }
       }
       if (settings.isScreenLockNetSmartOn()) {
           if (0.01D * HourLifeTime < 0.0167D) {
               HourLifeTime += 0.0167D;
           } else {
               HourLifeTime *= 1.01D;
           }
       }

       HourLifeTime *= getCalibrationRatio();
       int MinLifeTime = (int) ((HourLifeTime - (int) HourLifeTime) * 60.0D);
       calculateLife[0] = (int) HourLifeTime;
       calculateLife[1] = MinLifeTime;
       calculateLife = applySmartAdjustment(calculateLife);
       AppLog.logToLogcat("CalEnduranceTime", "calculateModeLifeRemain mode = " + mode + " modeFac = " + modeFactor  + " Hour = " + HourLifeTime + " Min = " + MinLifeTime);
       return calculateLife;
   }
   
   // Blends the computed estimate with the average recorded drain per percent
   private int[] applySmartAdjustment(int[] time){
       // Works in seconds so the computed and historical estimates can be mixed linearly; leftover
       // seconds are dropped on return.
       int adjtime = time[0]*3600 + time[1]*60;
       
       if ( null != context){
           ModeSettings mModeSetting = new ModeSettings(context);            
           // With endurance history switched off, the input comes back unchanged apart from
           // rounding through seconds.
           if(mModeSetting.isEnduranceOn()){
               int adjTimeFromHistory = 0;
               int enduranceRecordCount=0;
               EnduranceDatabase enduranceDB=null;            
               List<EnduranceDatabase.EnduranceRecord> itemList = null;
               int[] arrayTime = new int[]{0,0};
               
               if (null != context) {
                   enduranceDB = new EnduranceDatabase(context);
                   itemList = enduranceDB.findAll("endurance_table");
                   if (null != itemList){
                       enduranceRecordCount = itemList.size();
                       
                       // History counts only beyond 50 records; the weight grows linearly, e.g.
                       // 200 records give 40, and reaches 100 at 500. With 50 or fewer,
                       // smartWeight is left as it was but no blend happens because the historical
                       // time stays 0.
                       if (enduranceRecordCount > 50){
                            if(enduranceRecordCount <= 500){
                                EnduranceRecorder.smartWeight = enduranceRecordCount * 100 / 500;
                            } else {
                                // Beyond 500 records the weight stays at 100.
                                EnduranceRecorder.smartWeight = 100;
                            }
                           
                           int sum=0;
                           for (EnduranceDatabase.EnduranceRecord record : itemList) {
                               sum += record.getConsumeTime();
                           }
                           // Average seconds per recorded percent, truncated, times the current
                           // level; e.g. a sum of 360000 over 200 records is 1800 s, and at level
                           // 50 gives 90000 s, which is 25 h 0 min.
                           int avg = (sum / enduranceRecordCount) * EnduranceRecorder.batteryLevel;
                           int hour = avg / 3600;
                           int min = (avg - hour * 3600) / 60;
                           arrayTime[0] = hour;
                           arrayTime[1] = min;
                       }
                   }
               }
               adjTimeFromHistory = arrayTime[0]*3600 + arrayTime[1]*60;
               if (adjTimeFromHistory != 0){
                   // Weighted mix in percent; e.g. weight 40, history 90000 s and computed 36000 s
                   // give (3600000 + 2160000) / 100 = 57600 s, which is 16 h.
                   adjtime = (adjTimeFromHistory*EnduranceRecorder.smartWeight + adjtime*(100 - EnduranceRecorder.smartWeight))/100;
               }
           }
       }
       int hour = adjtime/3600;
       int min = (adjtime - (hour*3600))/60;
       return new int[]{hour,min};
   }

   /**
    * Returns an integer load figure for running processes, recomputing and caching it when
    * "app_factor_enable" is 1 (also the default when the key is absent), otherwise returning the
    * cached "clear_factor" (0 if never stored).
    */
   private int getAppConsume() {
       SharedPreferences prefs = context.getSharedPreferences("recordPrefs", 0x8000);
       int Factor;
       if(prefs.getInt("app_factor_enable",1) == 1){
           ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
           List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
           if (appList != null) {
               float casefactor = 0.0F;
               for (ActivityManager.RunningAppProcessInfo appInfo: appList) {
                   // Each process adds 50 divided by its importance value, so lower importance
                   // values weigh more; e.g. importances 100 and 400 add 0.5 and 0.125. The float
                   // sum is truncated only at the end.
                   casefactor += 50.0 / appInfo.importance;
               }
               Factor =  (int) casefactor;
           } else {
               Factor = 0;
               AppLog.logToLogcat("AppConsume"," runningAppProcesses == null");
           }
           // Caches the new factor and resets "battery_changed" to 0 in one edit.
           PrefsUtil.putInts(prefs.edit(),
                             new String[] {"clear_factor", "battery_changed"},
                             new int[] {Factor, 0});
           AppLog.logToLogcat("AppConsume"," app_factor_enable  Factor="+Factor);
       } else {
           Factor = prefs.getInt("clear_factor", 0);
           AppLog.logToLogcat("AppConsume"," app_factor_enable disable Factor="+Factor);
       }
       return Factor;
   }
   

   /**
    * Returns a fixed draw for each named case and 0 for any unknown name; only "normal" is used in
    * this class.
    */
   private static int getBaseConsume(String cases) {
       if ("call".equals(cases)) {
           return 310;
       }

       if ("net".equals(cases)) {
           return 410;
       }

       if ("music".equals(cases)) {
           return 76;
       }

       if ("movie".equals(cases)) {
           return 470;
       }

       if ("standby".equals(cases)) {
           return 65;
       }
       if ("normal".equals(cases)) {
           // "normal" mixes idle and sleep draws 10/90, or 5/95 on two device models; e.g. idle
           // 200 and sleep 10 give 20 + 9 = 29.
           if ((Build.MODEL.equals("Lenovo K900_ROW") || Build.MODEL.equals("Lenovo K900"))){
               return (int) (DeviceConsumption.idleConsume * 0.05D + DeviceConsumption.sleepConsume * 0.95D);
           }else
              return (int) (DeviceConsumption.idleConsume * 0.1D + DeviceConsumption.sleepConsume * 0.9D);
       }
       return 0;
   }
   
   /**
    * Checks whether the current local time lies in a half-open [start, end) window measured in
    * minutes since midnight; a null config gives false.
    */
   public static  boolean isWithinTimeWindow(ModeSettings.TimingConfig date){
       boolean result = false;
       if(null != date){
           GregorianCalendar ca = new GregorianCalendar();
           int hour = ca.get(GregorianCalendar.HOUR_OF_DAY);
           int minute = ca.get(GregorianCalendar.MINUTE);
           int startTime = date.startHour()*60+date.startMinute();
           int endTime = date.endHour()*60+date.endMinute();
           int nowTime = hour*60+minute;
           // If start equals end, neither branch runs and the result is false.
           if(startTime < endTime){
               if ( nowTime >= startTime && nowTime < endTime)
                   result = true;
           }else if(startTime > endTime){
               // window spans midnight
               if ( nowTime >= startTime || nowTime < endTime)
                   result = true;
           }           
           
       }
       return result;
   }
  

/**
 * Builds a reference draw (base, brightness 80 of 255, timeout level 3, vibrator, auto-rotate,
 * radio) and returns enduranceConsume divided by that profile's naive estimate in minutes,
 * battery*60/baseline; the ratio is 1 when the two agree.
 */
private static double getCalibrationRatio(){
     double baseline = getBaseConsume("normal");
     // These terms use integer division before they are added to the double, so each is truncated
     // first.
     baseline = baseline + (DeviceConsumption.brightness*10 *80/ 255) / 10;
     baseline = baseline + (DeviceConsumption.levelStep * 3) / 4;
     baseline = baseline + DeviceConsumption.vibrator;
     baseline = baseline + DeviceConsumption.autoRotate;
     baseline = baseline + DeviceConsumption.radio;
     double ratio = DeviceConsumption.enduranceConsume * baseline / (DeviceConsumption.getBattery() * 60);
     AppLog.logToLogcat("CalEnduranceTime", "ratio = " + ratio);
     return ratio;
 }


}
