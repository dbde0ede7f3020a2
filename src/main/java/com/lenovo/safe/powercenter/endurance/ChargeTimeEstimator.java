/*
 * Estimates the remaining charge time from learned per-percent charging durations, kept in one
 * table per charger type, and refines those durations as the level rises. onChargeStart picks
 * ac_table or usb_table, resets the session fields and computes a first estimate. onLevelChanged
 * times each new percent, blends the measurement into the stored duration and recomputes.
 * onChargeFull stores the final top-off segment in slot 102, and onChargeStop ends the session.
 * The static batteryLevel and chargeType are shared with computeChargeTime, a capacity-based rough
 * estimate. updateBatteryStatus should run before each event so that level and voltage are
 * current.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.model.ConsumeRecord;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.util.AppLog;

import java.util.List;

public final class ChargeTimeEstimator {
	
	private final Context context;

	/**
	 * Charger type codes. A chargeType equal to typeAc (1) selects the AC table; every other value
	 * selects the USB table.
	 */
	private final int typeAc = 1;
	private final int typeUsb = 2;
	private final int typeOther = 3;
	
	/**
	 * Level when charging began. Timing only starts once the level reaches startLevel + 1, so the
	 * partial first percent is never measured.
	 */
	private int startLevel;
	private long startChargeTime;
	/**
	 * First level timed in this session; 0 means no percent has been timed yet.
	 */
	private int recordStartLevel;
	/**
	 * Seconds timestamp of the most recent recorded step, used as the start of the next percent's
	 * interval.
	 */
	private long lastRecordTime;
	/**
	 * Level of the most recent recorded step; 0 means recording has not started, which
	 * onLevelChanged and onChargeFull both test.
	 */
	private int lastRecordLevel;
	/**
	 * Seconds timestamp at which recording began, or 0 before that; updateRemainTime compares it
	 * with the recorded durations.
	 */
	private long chargedStartTime;
    private int lowestVoltage;
    private long lastCheckTime;
    private int voltage; 
    
    private final boolean enableRecording = true;
    private final boolean enableEstimate = true;
    /**
     * Row id for the segment from the last recorded level to full; updateRemainTime reads it at
     * list index 101.
     */
    private final int recordFullSlot = 102;
    /**
     * Static, so it is shared by every instance and by the static computeChargeTime.
     */
    public static int batteryLevel;
    /**
     * -1 while not charging; computeChargeTime then uses the non-AC rate.
     */
    public static int chargeType = -1;
    /**
     * Value 1 is normal; checkChargeHealth sets 2 or 3 and then resets it to 1 after logging.
     */
    private int chargeHealth = 1; // 充电保护状态
    
    /**
     * Stays null until onChargeStart; onChargeFull treats null as "no session started".
     */
    private SharedPreferences timePrefs = null;
    private List<ConsumeRecord> records = null;
    private int lowVoltageCount = 0;
    private int screenOffCount = 0;
    private String tableName = null;
    private SharedPreferences remainPrefs = null;
    private boolean charging = false;
    private final int maxLevel = 100;
    private final int minLevel = 1;
    
	/**
	 * Rough estimate that ignores the learned tables: minutes = capacity × missing percent × 60 /
	 * (100 × c), with c = 1000 for AC and 400 otherwise. Example: capacity 3000, level 40, AC
	 * gives 3000×60×60/100000 = 108 minutes, so it returns {1, 48}. The stored string is not
	 * zero-padded, so 68 minutes becomes "1:8". A level above 100 would give a negative value,
	 * which is clamped to 0.
	 */
	public static int[] computeChargeTime(SharedPreferences recordPrefs) {
    	int remain = 0;
    	int c = 400;
    	
    	int capacity = DeviceConsumption.getBattery();
    	// AC charging
    	if( chargeType == 1){
    		c = 1000;
    	}
    	remain = capacity * (100 - batteryLevel) * 60 / (100 * c);
    	if(remain <= 0) remain = 0;
    	
    	int hour = remain/60;
    	int minutes = remain%60;
    	PrefsUtil.putString(recordPrefs.edit(), "charge_time_remain", hour+":"+minutes);
    	
    	AppLog.logToLogcat("CalChargeTime", "experienceTime = " + hour + ":" + minutes);
    	int result[] = {hour, minutes};
    	return result;
    }
	
	public ChargeTimeEstimator(Context context){
		this.context = context;
		remainPrefs = this.context.getSharedPreferences("recordPrefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Default seconds per percent: the time to charge 1% of capacity at c (1000 for AC, 500
	 * otherwise), stretched by 1.2 for each level from 91 upward. Example: capacity 3000 on AC
	 * gives 10800/100 = 108 s. At level 91 the loop runs zero times, so the rate is 1.2; at level
	 * 93 it is 1.2³ = 1.728, giving 186 s.
	 */
	private static long estimateConsume(int level, int chargeType){
    	double rate = 1.2;
    	int capacity = DeviceConsumption.getBattery();
    	int c = 500;
    	// AC charging
    	if( chargeType == 1){
    		c = 1000;
    	}else{
    		c= 500;
    	}
    	long consume = (3600 * capacity/c)/100;
		
    	if( level > 90 ){
			for ( int i = 91; i < level; i++){
				rate = rate * 1.2;
			}
			consume = (long) (rate * consume);
		}
		return consume;
	}
	
    /**
     * Acts only while the level is above the start level. The first such level (startLevel + 1)
     * only anchors the timing; each later new level stores the seconds spent since the previous
     * recorded level.
     */
    public final void onLevelChanged() {
    	long eventTime = System.currentTimeMillis()/1000;
    	long realConsume = 0;
    	long recordConsume = 0;
    	long updateConsume = 0;
    	ContentValues values = new ContentValues();
        if( batteryLevel > startLevel){
        	if ( batteryLevel != lastRecordLevel
        			&& batteryLevel == startLevel + 1 ){
        		AppLog.logToLogcat("CalChargeTime", "Start Record !! "+ ", battery level = " + batteryLevel);
        		recordStartLevel = batteryLevel;
        		lastRecordLevel = batteryLevel;
        		chargedStartTime = eventTime;
        		lastRecordTime = eventTime;
    		}else if ( batteryLevel != lastRecordLevel
    				&& lastRecordLevel != 0 ){
    			// Seconds spent reaching this level from the previously recorded one.
    			realConsume = eventTime - lastRecordTime ;
    			values.put("percent", batteryLevel);
    			PowerChargeDatabase database = new PowerChargeDatabase(context);
                records = database.findAll(tableName);
                // The stored duration for this level is read from list index batteryLevel.
                recordConsume = records.get(batteryLevel).getConsumeTime();
                
                double rateConsume = (double)realConsume/(double)recordConsume;
    			
                updateConsume = realConsume;
                // Blending rule: the measurement replaces the stored value when the stored value
                // equals the default estimate or the ratio lies between 0.8 and 1.2. A ratio above
                // 50 keeps the stored value. Otherwise the value moves a fifth of the way toward
                // the measurement. Example: stored 100 and measured 200 give ratio 2.0, so the
                // result is 100 + 100/5 = 120.
                if ( recordConsume == estimateConsume(batteryLevel, chargeType) 
                	|| (rateConsume < 1.2 && rateConsume > 0.8)) {
                	//update records.
                	updateConsume = realConsume;
                }else if ( rateConsume > 50){
                	updateConsume = recordConsume;
                } else {
                	updateConsume = recordConsume + (realConsume - recordConsume)/5;
                }
                values.put("consume", updateConsume);
				database.update(tableName, batteryLevel + 1, values);
    		
    			// Moves the anchor forward so the next percent is timed from this event.
    			lastRecordTime = eventTime;
    			lastRecordLevel = batteryLevel;
    			logMessage("CalChargeTime", "update data realConsume = "
    					+ realConsume + " recordConsume = "
    					+ recordConsume + ", updateConsume = "
    					+ updateConsume + " mLevel = " + batteryLevel);
    		}
    		
    		// Runs on every rising-level event, including the one that only starts recording.
    		checkChargeHealth();
            updateRemainTime();
        } 
    }
    
	/**
	 * Stores the seconds from the last recorded level to full into slot 102, with the percent
	 * capped at 100 so the slot's level marks where full was reached. It also saves lastRecordTime
	 * under last_timestamp. The segment is written only when recording started and the session is
	 * still active; a null timePrefs means onChargeStart never ran, so the method only clears the
	 * flag.
	 */
	public final void onChargeFull() {
		
		if (timePrefs == null) {
			charging = false;
			return;
		}

		long eventTime = System.currentTimeMillis()/1000;

		AppLog.debug("CalChargeTime", "mLastRecordLevel = "
				+ lastRecordLevel + " mStartChargingFlag = "
				+  charging);
		
		if( lastRecordLevel != 0 && charging ){

			PowerChargeDatabase database = new PowerChargeDatabase(context);
			ContentValues value = new ContentValues();
			if (batteryLevel > 100){
				value.put("percent", 100);
			} else {
				value.put("percent", batteryLevel);
			}
			value.put("consume", (int) (eventTime - lastRecordTime));
			database.update(tableName, recordFullSlot, value);
			PrefsUtil.putLong(timePrefs.edit(), "last_timestamp", lastRecordTime);
			logMessage("CalChargeTime","record Charge Full!!");
		}
		
		charging = false;
		
		if ( startLevel != 0 && startChargeTime != 0 ) {
			logMessage("CalChargeTime",
					"Charge Full !! full level = "
							+ batteryLevel + " CHARGING_FULL_CONSUME = "
							+(int)(eventTime - lastRecordTime)
							+ " startChargeTime = "
							+ startChargeTime
							+ " startchargeLevel = "
							+ startLevel
							+ " mLastRecordLevel = " + lastRecordLevel);
		}
	}
    
    /**
     * Writes the static level, so the change is visible to every instance and to
     * computeChargeTime.
     */
    public final void updateBatteryStatus(int level, int volta){
    	this.batteryLevel = level;
    	this.voltage = volta;
    }
    
    /**
     * Type 1 selects ac_table and every other type selects usb_table; the same name serves as both
     * the preferences file and the database table. Session fields are reset before the first
     * estimate.
     */
    public final void onChargeStart(int type){
    	chargeType = type;
    	SharedPreferences prefs = null;
    	if(  typeAc == chargeType ){
    		tableName = "ac_table";
    	}else{
    		tableName = "usb_table";
    	}
    	prefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
    	timePrefs = prefs;
    	startLevel = batteryLevel;
		startChargeTime = System.currentTimeMillis()/1000;
		chargedStartTime = 0;
		recordStartLevel = 0;
		screenOffCount = 0;
		lowVoltageCount = 0;
		lastCheckTime = System.currentTimeMillis()/1000;
		charging = true;
		lastRecordTime = 0;
        lastRecordLevel = 0;
        
        // Integer.MIN_VALUE marks a missing key. A stored full_level other than 100 is reset to
        // 100 and version is set to 1, which prevents the reset from running again. When no
        // full_level is stored, nothing changes.
        int v = timePrefs.getInt("version", Integer.MIN_VALUE);
        int key_full_level = prefs.getInt("full_level", Integer.MIN_VALUE);
        if (1 != v && key_full_level != Integer.MIN_VALUE && key_full_level != 100) {
        	PrefsUtil.putInt(prefs.edit(), "full_level", 100);  
        	PrefsUtil.putInt(prefs.edit(), "version", 1);  
		}
        
        AppLog.logToLogcat("CalChargeTime", "Charge Pref version = " +v);
    	checkChargeHealth();
    	updateRemainTime();
    	logMessage("CalChargeTime", "Start Charge !! startChargeTime = " + startChargeTime + ", battery level = " + batteryLevel + " vol = " + voltage);
    }
	
    /**
     * Clears chargeType to -1 so computeChargeTime falls back to the non-AC rate. The other
     * session fields stay until the next onChargeStart.
     */
    public final void onChargeStop(int status){
       	charging = false;
       	chargeType = -1;
       	if( status != BatteryManager.BATTERY_STATUS_FULL){
        	long stopChargeTime = System.currentTimeMillis()/1000;
        	logMessage("CalChargeTime", "stop charge !!,stopChargeTime = "+ stopChargeTime  + ", battery level = " + batteryLevel + " vol = " + voltage);
        }
    }
	
    /**
     * Runs only while the screen is off and counts those checks. From the second check on, below
     * 90% an interval under 50 s since the previous check sets state 2 and one over 350 s sets
     * state 3. At 90% and above, each reading below lowestVoltage counts, and more than five such
     * readings set state 3. Any abnormal state is logged and reset to 1 in the same call.
     * lastCheckTime moves only on this path, so time spent with the screen on lengthens the next
     * interval.
     */
    private void checkChargeHealth() {
    	if (!FrameworkHelper.getPowerManager(context).isScreenOn()) {
			screenOffCount++;
			long escapeTime = System.currentTimeMillis() / 1000 - lastCheckTime;
			int voltageTemp = voltage;
			if (screenOffCount > 1 && chargeHealth == 1) {
				
				if (batteryLevel < 90) {
					AppLog.logToLogcat("CalChargeTime", "EscapeTime = "
							+ escapeTime + ", battery level = " + batteryLevel);
					// 充电Data增长过快
					if (escapeTime < 50) { 
						chargeHealth = 2;
					}
					if (escapeTime > 350) {
						chargeHealth = 3;
					}	 
				} else {
					if (voltageTemp < lowestVoltage) {
						lowestVoltage = voltageTemp;
						lowVoltageCount++;
					}
					if (lowVoltageCount > 5) { 
						chargeHealth = 3;
					}
				}
			}
			lastCheckTime = System.currentTimeMillis() / 1000;

			if( chargeHealth != 1){
				logMessage("CalChargeTime", "Charge Protected chargeHelth == " + chargeHealth
						+ " mVoltage = " + voltage + ", battery level = "
						+ batteryLevel);
				chargeHealth = 1;
			}
		}
    }
    
    private void updateRemainTime() {
		// An empty tableName means onChargeStart has not run, so there is no table to query.
		if(TextUtils.isEmpty(tableName)){
			AppLog.info("CalChargeTime",
					"Table name empty, can not perform database query in the following steps. Have to be back.");
			return;
		} 
		
		int key_full_level = 0;
		long currentTime = System.currentTimeMillis() / 1000;
		long recordChargeTime = 0;
		long realChargeTime = 0;
		long remain_time = 0;
		double rate = 1;

		PowerChargeDatabase database = new PowerChargeDatabase(context);
		records = database.findAll(tableName);

		key_full_level = 100;

		int recordsize = records.size();
		// The full slot exists only when the list holds at least 102 entries; its level is where
		// full was last reached.
		if (recordsize >= recordFullSlot) {
			key_full_level = records.get(recordFullSlot - 1).getLevel();			
		}

		// At or past the last list index there is nothing left to sum, so the stored remaining
		// time is "0:0".
		if (batteryLevel >= recordsize - 1){
			
			PrefsUtil.putString(remainPrefs.edit(), "charge_time_remain", "0:0");
            logMessage("CalChargeTime", "mLevel = " +  batteryLevel
						+ " REMAIN= " + 0);
		} else {
		
		// When the full level is 100, every entry after the current level is summed, which
		// includes index 101 when that entry exists. When the current level equals the full level,
		// only the top-off duration remains. Otherwise the entries up to the full level are summed
		// and the top-off duration is added.
		if (key_full_level == 100) {
			for (int i = batteryLevel + 1; i < recordsize; i++) {
				remain_time += (long) records.get(i)
						.getConsumeTime();
			}
		} else if (key_full_level == batteryLevel) {
			remain_time += (long) records.get(recordFullSlot - 1)
					.getConsumeTime();

		} else {
			for (int i = batteryLevel + 1; i <= key_full_level; i++) {

				remain_time += (long) records.get(i)
						.getConsumeTime();
			}
			remain_time += (long) records.get(recordFullSlot - 1)
					.getConsumeTime();

		}

		logMessage("CalChargeTime",
				"full_level = " + key_full_level + " remain_time = "
						+ remain_time + ", battery level = "
						+ batteryLevel);

		
		// Sums the stored durations for the levels already timed in this session, so they can be
		// compared with the real elapsed time.
		if ( recordStartLevel != 0 && batteryLevel > recordStartLevel && batteryLevel < 100) {
			for (int i = recordStartLevel + 1; i <= batteryLevel ; i++) {
				recordChargeTime += (long) records.get(i).getConsumeTime();
			}
		}
		
		if (0 != chargedStartTime) {
			realChargeTime = currentTime - chargedStartTime;

		} 

		if (recordChargeTime == 0) {
			rate = 1.0;
		} else {
			// The rate is the average of real and recorded time divided by the recorded time.
			// Example: real 600 s and recorded 400 s give 1000/800 = 1.25.
			rate = ((double) (realChargeTime + recordChargeTime) / (2 * recordChargeTime)); // recharging
		}
		
		// Damps the correction by how far the session has progressed. Example: rate 1.25, level
		// 60, recordStartLevel 20 gives 1 + 0.25×40/100 = 1.1. When recordChargeTime is 0, the
		// rate stays at 1 and remain_time is unchanged.
		rate = 1 + (rate - 1) * (batteryLevel-recordStartLevel)/100;

		remain_time = (long) (rate * remain_time);
		
		// Only estimates under 10 hours are stored; a longer one leaves the previous value in
		// place. Example: 5430 s is stored as "1:30".
		if (remain_time < 10 * 60 * 60) {
			PrefsUtil.putString(remainPrefs.edit(), "charge_time_remain", remain_time
					/ 3600 + ":" + (remain_time % 3600) / (60));

		}
		logMessage("CalChargeTime",
				"recordChargeTime = " + recordChargeTime
						+ ", realChargeTime = " + realChargeTime
						+ " rate = " + rate + " REMAIN= "
						+ remain_time);
		}
	}
    
    
    
    /**
     * Sends each message to both the debug log and logcat.
     */
    private static void logMessage(String tag, String message){
    	AppLog.debug(tag, message);
    	AppLog.logToLogcat(tag, message);
    }
    
}
