/*
 * Reads, sets and clears a daily scheduled power-on and power-off time on two kinds of system
 * firmware, chosen by a cached romType string. Every public method except isSupportedDevice first
 * runs detectRomType while romType is empty. It then takes one of two branches. The "xiamen"
 * branch writes rows 1 (power on) and 2 (power off) of the settings schpwr content provider, and
 * sends or schedules a broadcast carrying a marshalled alarm record. The "wangjing" branch writes
 * Settings.System keys and calls the start_shutdown system service by reflection. Any other
 * romType makes the methods do nothing, return null or return false.
 */
package com.lenovo.safe.powercenter.endurance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.settings.ModeSettings.TimingConfig;
import com.lenovo.safe.powercenter.util.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.List;

public final class PowerOnOffSetting {

	/**
	 * Cached firmware kind: null until the first public call, then "xiamen", "wangjing" or
	 * "unknown". Because "unknown" is not empty, a failed detection is never retried for the life
	 * of the process.
	 */
	private static String romType = null;
	
	/**
	 * Turns off both the scheduled power-on and the scheduled power-off for the detected firmware;
	 * with any other romType nothing happens.
	 */
	public static void disableSchedule(Context context) {
		if (TextUtils.isEmpty(romType)) {
			detectRomType(context);
		}
		
		// The two branches are separate if statements, but romType holds a single value, so at
		// most one of them runs.
		if ("xiamen".equals(romType)) {
			// Same action and request code 0 as the alarm armed in setPowerOffTime. PendingIntent
			// matching ignores extras, so this one matches that alarm and am.cancel removes it.
			Intent power_off_i = new Intent("com.android.settings.schpwronoff.PWR_OFF_ALERT");
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					power_off_i, PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pendingIntent);
			AppLog.logToLogcat("PowerOnOffSetting", "am.cancel");
			// Row 2 holds the power-off schedule and row 1 the power-on schedule. Each update has
			// its own try, so a failure on one row still lets the other be cleared.
			Uri uri =Uri.parse("content://com.android.settings/schpwr/2");
			ContentValues values = new ContentValues();
			values.put("enabled", "0");
			try {
				context.getContentResolver().update(uri, values, null, null);
			} catch (Exception e) {
				Log.e("TAG", " setPowerOffTimeXM!" + e.getMessage(), e);
			}

			Uri uri_1 =Uri.parse("content://com.android.settings/schpwr/1");
			ContentValues values_1 = new ContentValues();
			values_1.put("enabled", "0");
			try {
				context.getContentResolver().update(uri_1, values_1, null, null);
			} catch (Exception e) {
				Log.e("TAG", " disablePowerOnXM!" + e.getMessage(), e);
			}
		}
		if ("wangjing".equals(romType)) {
			try {
				// The service class is only known at run time, so its methods are looked up by
				// name. getSystemService returns null for a name with no service, and the calls
				// are then skipped.
				Object shutdownService = context
						.getSystemService("start_shutdown");
				if (shutdownService != null) {
					Class<? extends Object> clazz = shutdownService.getClass();
					Method disableShutdown = clazz.getMethod("disableAutoShutdown");
					
					disableShutdown.invoke(shutdownService);
					// Read back only for the log; the result does not change what happens next.
					Method isAutoShutdownEnable = clazz.getMethod("isAutoShutdownEnable");
					
					boolean enable = (Boolean) isAutoShutdownEnable.invoke(shutdownService);
					AppLog.logToLogcat("PowerOnOffSetting", "isAutoShutdownEnable = " + enable);
				
				}
				
				// This sits inside the try, so shutdown_on stays unchanged if a reflective call
				// throws, while startup_on below is cleared in every case.
				Settings.System.putInt(context.getContentResolver(),
						"shutdown_on", 0);
			} catch (Exception e) {
				Log.e("PowerOnOffSetting", " disablePowerOffWJ!" + e.getMessage(), e);
			}
			Settings.System.putInt(context.getContentResolver(),
					"startup_on", 0);
			
		}

	}
	
	/**
	 * Returns {power-on hour, power-on minute, power-off hour, power-off minute}, or null when the
	 * firmware is neither kind. A null or empty cursor, a missing row or an unset key leaves its
	 * fields at 0.
	 */
	public static int[] getScheduleTime(Context context) {
		if (TextUtils.isEmpty(romType)) {
			detectRomType(context);
		}
		if ("xiamen".equals(romType)) {
			Uri uri = Uri.parse("content://com.android.settings/schpwr/");
			// The whole table is scanned rather than queried by id; rows other than 1 and 2 are
			// ignored.
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			int power_on_hour = 0;
			int power_on_minute = 0;
			int power_off_hour = 0;
			int power_off_minute = 0;
			int id = 0;
			if (c != null && c.getCount() != 0) {
				while (c.moveToNext()) {
					id = c.getInt(c.getColumnIndexOrThrow("_id"));
					// If several rows share an id, the last one read wins.
					if (1 == id) {
						power_on_hour = c.getInt(c.getColumnIndexOrThrow("hour"));
						power_on_minute = c.getInt(c.getColumnIndexOrThrow("minutes"));
					} else if (2 == id) {
						power_off_hour = c.getInt(c.getColumnIndexOrThrow("hour"));
						power_off_minute = c.getInt(c.getColumnIndexOrThrow("minutes"));
					}

					AppLog.logToLogcat("PowerOnOffSetting",
							" startHour = " + power_on_hour + " startMinute = " + power_on_minute + 
							" stopHour = " + power_off_hour + " stopMinute = " + power_off_minute);
				}
			}
			
			
			return new int[]{power_on_hour, power_on_minute, power_off_hour, power_off_minute};
		}
		if ("wangjing".equals(romType)) {
			return new int[]{Settings.System.getInt(context.getContentResolver(),
					"startup_time_hour", 0),Settings.System.getInt(context.getContentResolver(),
							"startup_time_minute", 0),Settings.System.getInt(context.getContentResolver(),
									"shutdown_time_hour", 0),Settings.System.getInt(context.getContentResolver(),
											"shutdown_time_minute", 0)};
		}
		return null;
	}
	
	/**
	 * type 1 asks about power-on and type 2 about power-off. Any other type, an unknown firmware
	 * or a missing row gives false, and enabled means the stored value is exactly 1.
	 */
	public static boolean isScheduleEnabled(Context context, int type) {
		if (TextUtils.isEmpty(romType)) {
			detectRomType(context);
		}
		if ("xiamen".equals(romType)) {
			Uri uri = Uri.parse("content://com.android.settings/schpwr/");
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			int enabled = 0;
			int id = 0;
			if (c != null && c.getCount() != 0) {
				while (c.moveToNext()) {
					id = c.getInt(c.getColumnIndexOrThrow("_id"));
					if (type == id) {
						enabled = c.getInt(c.getColumnIndexOrThrow("enabled"));
						AppLog.logToLogcat("PowerOnOffSetting", "id = " + id + " enabled = " + enabled);
						// Stops at the first row with the wanted id.
						break;
					}
				}
			}
			return 1 == enabled;
		}
		if ("wangjing".equals(romType)) {
			int enabled = 0;
			if (1 == type) {
				enabled = Settings.System.getInt(context.getContentResolver(), "startup_on", 0);
			} else if (2 == type) {
				enabled = Settings.System.getInt(context.getContentResolver(), "shutdown_on", 0);
			}
			return 1 == enabled;
		}
		return false;
	}
	
	/**
	 * Constant false; it does not consult romType or the device.
	 */
	public static boolean isSupportedDevice() {
		return false;
	}
	/**
	 * Schedules a daily power-off at hour:minute. On xiamen it writes row 2, then arms an
	 * RTC_WAKEUP alarm that broadcasts PWR_OFF_ALERT with that row packed as a raw parcel. On
	 * wangjing it writes the shutdown_* settings and calls enableAutoShutdown.
	 */
	public static void setPowerOffTime(Context context, int hour, int minute) {
		if (TextUtils.isEmpty(romType)) {
			detectRomType(context);
		}
		
		if ("xiamen".equals(romType)) {
			AppLog.logToLogcat("PowerOnOffSetting", "setPowerOffTimeXM hour = " + hour + " minute = " + minute);
			Uri uri = Uri.parse("content://com.android.settings/schpwr/2");

			if (null != uri) {
				ContentValues values = new ContentValues();
				values.put("hour", hour);

				values.put("minutes", minute);

				values.put("alarmtime", 0);

				values.put("daysofweek", "127");
				values.put("enabled", "1");
				try {
					context.getContentResolver().update(uri, values, null, null);

					
					// The returned cursor is positioned on row 2, so the column reads below take
					// that row's values. If no row 2 exists it is null, the first read throws, the
					// catch logs it, and no alarm is set.
					Cursor c = findAlarmCursor(context, 2);
					long difTime = 0;
					// The delay comes from the stored TimingConfig start time, not from the hour
					// and minute arguments. With no config, difTime stays 0 and the alarm is due
					// immediately.
					TimingConfig timeConfig = new ChargeDatabase(context).getTimingConfig();
					if(timeConfig!=null){
					GregorianCalendar cal = new GregorianCalendar();
						int hrSys = cal.get(GregorianCalendar.HOUR_OF_DAY);
					int minSys = cal.get(GregorianCalendar.MINUTE);
					int secSys = cal.get(GregorianCalendar.SECOND);
					// ll is seconds since local midnight now; lll below is the same measure for
					// the config time.
					long ll = hrSys * 60 * 60 + minSys * 60 + secSys;
					int hrAlerm = timeConfig.startHour();
					int minAlerm = timeConfig.startMinute();
						long lll = hrAlerm * 60 * 60 + minAlerm * 60;

					// Example: 22:00:00 now gives ll = 79200, and a 07:30 start gives lll = 27000.
					// Since ll > lll the target is tomorrow, so difTime = (86400 - 79200 + 27000)
					// * 1000 = 34,200,000 ms, or 9.5 hours. Equal times leave difTime at 0.
					if (ll > lll) {
						difTime = (0 + ((24 * 60 * 60) - ll + lll)) * 1000;
					} else if (ll < lll) {
						difTime = (lll - ll) * 1000;
					}
					}
					
					AppLog.logToLogcat("PowerOnOffSetting", "intervalTime = "
							+ difTime);
					
					// This one value is both the alarm trigger time and the time stored inside the
					// record.
					long atTimeInMillis = System.currentTimeMillis() + difTime;
					Parcel out = Parcel.obtain();
					boolean silent = false;
					String alert = c
							.getString(c.getColumnIndexOrThrow("alert"));
					Uri alarmSound = null;

					// An alert of "silent" sets the silent flag and leaves alarmSound null. A null
					// or empty alert falls back to the default alarm ringtone Uri.
					if ("silent".equals(alert)) {
						silent = true;
					} else {
						if (alert != null && alert.length() != 0) {
							alarmSound = Uri.parse(alert);
						}
						if (alarmSound == null) {
							alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						}
					}
					// Alarm record in the raw parcel layout read by the settings alarm receiver
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("_id")));
					// A raw parcel carries no field names, so a reader must take the values in
					// exactly this order. Adding, removing or reordering a write shifts every
					// later field.
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("enabled")));
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("hour")));
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("minutes")));
					out.writeInt(c.getInt(c
							.getColumnIndexOrThrow("daysofweek")));
					// The computed fire time goes into the record, not the alarmtime column, which
					// the update above set to 0.
					out.writeLong(atTimeInMillis);
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("vibrate")));
					out.writeString(c.getString(c
							.getColumnIndexOrThrow("message")));
					out.writeParcelable(alarmSound, 0);
					out.writeInt(silent ? 1 : 0);
					
					out.setDataPosition(0);

					Intent i = new Intent(
							"com.android.settings.schpwronoff.PWR_OFF_ALERT");
					// marshall turns the parcel into a byte array so it can travel as an intent
					// extra.
					i.putExtra("intent.extra.alarm_raw", out.marshall());

					// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this action, so an
					// alarm armed by a previous call can no longer fire and only this one stays
					// active.
					PendingIntent sender = PendingIntent.getBroadcast(context,
							0, i, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
					AppLog.logToLogcat("PowerOnOffSetting", "System.currentTimeMillis() = "
							+ System.currentTimeMillis());
					AppLog.logToLogcat("PowerOnOffSetting", "am.set atTimeInMillis = "
							+ atTimeInMillis);
				} catch (Exception e) {
					Log.e("TAG", " setPowerOffTimeXM!" + e.getMessage(), e);
				}

				
			}
		}
		if ("wangjing".equals(romType)) {
			AppLog.logToLogcat("PowerOnOffSetting", "setPowerOffTimeWJ hour = " + hour + " minute = " + minute);
			// The settings are written before the service call, so they persist even if the
			// reflective lookup or call fails.
			Settings.System.putInt(context.getContentResolver(),
					"shutdown_on", 1);
			Settings.System.putInt(context.getContentResolver(),
					"shutdown_time_hour", hour);
			Settings.System.putInt(context.getContentResolver(),
					"shutdown_time_minute", minute);
			try {
				Object shutdownService = context
						.getSystemService("start_shutdown");
				if (shutdownService != null) {
					Class<? extends Object> clazz = shutdownService.getClass();
					Method enableShutdown = clazz.getMethod(
							"enableAutoShutdown", int.class, int.class);
					
					enableShutdown.invoke(shutdownService, hour, minute);

					Method isAutoShutdownEnable = clazz.getMethod("isAutoShutdownEnable");
					
					boolean enable = (Boolean) isAutoShutdownEnable.invoke(shutdownService);
					AppLog.logToLogcat("PowerOnOffSetting", "isAutoShutdownEnable = " + enable);
				
				}
			} catch (Exception e) {
				Log.e("PowerOnOffSetting", " setPowerOffTimeWJ!" + e.getMessage(), e);
			}
			// Read back only for logging.
			int SHUTDOWN_ON = Settings.System.getInt(context.getContentResolver(),
					"shutdown_on", 1);
			int SHUTDOWN_TIME_HOUR = Settings.System.getInt(context.getContentResolver(),
					"shutdown_time_hour", 0);
			int SHUTDOWN_TIME_MINUTE = Settings.System.getInt(context.getContentResolver(),
					"shutdown_time_minute", 0);
			AppLog.logToLogcat("PowerOnOffSetting", "SHUTDOWN_ON = " + SHUTDOWN_ON);
			AppLog.logToLogcat("PowerOnOffSetting", "SHUTDOWN_TIME_HOUR = " + SHUTDOWN_TIME_HOUR);
			AppLog.logToLogcat("PowerOnOffSetting", "SHUTDOWN_TIME_MINUTE = " + SHUTDOWN_TIME_MINUTE);
			
			
		}
		
	}

	/**
	 * Schedules a daily power-on at hour:minute. On xiamen it writes row 1, broadcasts
	 * PWR_ON_ALERT at once with that row as a raw parcel, then turns off boot audio for some audio
	 * profiles. On wangjing it writes the startup_* settings, calls enableAutoStart and makes boot
	 * and shutdown silent.
	 */
	public static void setPowerOnTime(Context context, int hour, int minute) {
		
		if (TextUtils.isEmpty(romType)) {
			detectRomType(context);
		}
		
		if ("xiamen".equals(romType)) {
			AppLog.logToLogcat("PowerOnOffSetting", "setPowerOnTimeXM hour = " + hour + " minute = " + minute);
			Uri uri = Uri.parse("content://com.android.settings/schpwr/1");

			if (null != uri) {
				ContentValues values = new ContentValues();
				values.put("hour", hour);

				values.put("minutes", minute);

				values.put("alarmtime", 0);

				values.put("daysofweek", "127");
				values.put("enabled", "1");
				try {
					context.getContentResolver().update(uri, values, null, null);

					Cursor c = findAlarmCursor(context, 1);
					// Unlike power-off, no delay is computed. The record carries the current time,
					// and the intent goes out right away through sendBroadcast instead of
					// AlarmManager.
					long atTimeInMillis = System.currentTimeMillis();

					Parcel out = Parcel.obtain();
					boolean silent = false;
					String alert = c
							.getString(c.getColumnIndexOrThrow("alert"));
					Uri alarmSound = null;

					if ("silent".equals(alert)) {
						silent = true;
					} else {
						if (alert != null && alert.length() != 0) {
							alarmSound = Uri.parse(alert);
						}
						if (alarmSound == null) {
							alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						}
					}
					// Same field order as the power-off record; both must stay aligned with
					// whatever decodes the extra.
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("_id")));
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("enabled")));
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("hour")));
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("minutes")));
					out.writeInt(c.getInt(c
							.getColumnIndexOrThrow("daysofweek")));
					out.writeLong(atTimeInMillis);
					out.writeInt(c.getInt(c.getColumnIndexOrThrow("vibrate")));
					out.writeString(c.getString(c
							.getColumnIndexOrThrow("message")));
					out.writeParcelable(alarmSound, 0);
					out.writeInt(silent ? 1 : 0);
					
					out.setDataPosition(0);

					Intent i = new Intent(
							"com.android.settings.schpwronoff.PWR_ON_ALERT");
					i.putExtra("intent.extra.alarm_raw", out.marshall());

					context.sendBroadcast(i);

				} catch (Exception e) {
					Log.e("PowerOnOffSetting", " setPowerOnTimeXM!" + e.getMessage(), e);
				}
			}
			
			// Runs after the provider step whatever its outcome, and only when an "audioprofile"
			// system service exists.
			Object audioProfileManager = context
					.getSystemService("audioprofile");
			if (audioProfileManager != null) {
				Class<? extends Object> audioProfileManagerClass = audioProfileManager
						.getClass();
				try {
					Method getActiveProfileKey = audioProfileManagerClass
							.getMethod("getActiveProfileKey");

					String key = (String) getActiveProfileKey
							.invoke(audioProfileManager);

					Method getScenario = audioProfileManagerClass.getMethod(
							"getScenario", String.class);

					Object scenario = getScenario.invoke(audioProfileManager,
							key);
					// The scenario object is compared by its toString value. Boot audio is
					// switched off only for the GENERAL and OUTDOOR scenarios; other profiles are
					// left alone.
					String scenarioString = scenario.toString();

					if ("GENERAL".equals(scenarioString)
							|| "OUTDOOR".equals(scenarioString)) {
						Method setBootAudioEnabled = audioProfileManagerClass
								.getMethod("setBootAudioEnabled",
										String.class, boolean.class);
						setBootAudioEnabled.invoke(audioProfileManager, key,
								false);
					}
				} catch (NoSuchMethodException e) {
					Log.e("PowerOnOffSetting", " disableAudioXM!" + e.getMessage(), e);
				} catch (IllegalArgumentException e) {
					Log.e("PowerOnOffSetting", " disableAudioXM!" + e.getMessage(), e);
				} catch (IllegalAccessException e) {
					Log.e("PowerOnOffSetting", " disableAudioXM!" + e.getMessage(), e);
				} catch (InvocationTargetException e) {
					Log.e("PowerOnOffSetting", " disableAudioXM!" + e.getMessage(), e);
				}
			}
		}
		if ("wangjing".equals(romType)) {
			AppLog.logToLogcat("PowerOnOffSetting", "setPowerOnTimeWJ hour = " + hour + " minute = " + minute);
			// Written before the service call, as on the power-off path, so the settings hold even
			// if reflection fails.
			Settings.System.putInt(context.getContentResolver(), "startup_on", 1);
			Settings.System.putInt(context.getContentResolver(),	"startup_time_hour", hour);
			Settings.System.putInt(context.getContentResolver(),"startup_time_minute", minute); 
			try {
				Object shutdownService = context.getSystemService("start_shutdown");
				if (shutdownService != null) {
					Class<? extends Object> clazz = shutdownService.getClass();
					Method enableStart = clazz.getMethod("enableAutoStart", int.class, int.class);
					
					enableStart.invoke(shutdownService, hour, minute);
					
					Method isAutoStartEnable = clazz.getMethod("isAutoStartEnable");

					boolean enable = (Boolean) isAutoStartEnable.invoke(shutdownService);
					AppLog.logToLogcat("PowerOnOffSetting", "isAutoStartEnable = " + enable);
				}
			} catch (Exception e) {
				Log.e("PowerOnOffSetting", " setPowerOnTimeWJ!" + e.getMessage(), e);
			}
			int STARTUP_ON = Settings.System.getInt(context.getContentResolver(), "startup_on", 1);
			int STARTUP_TIME_HOUR = Settings.System.getInt(context.getContentResolver(), "startup_time_hour", 0);
			int STARTUP_TIME_MINUTE = Settings.System.getInt(context.getContentResolver(), "startup_time_minute", 0);
			AppLog.logToLogcat("PowerOnOffSetting", "STARTUP_ON = " + STARTUP_ON);
			AppLog.logToLogcat("PowerOnOffSetting", "STARTUP_TIME_HOUR = " + STARTUP_TIME_HOUR);
			AppLog.logToLogcat("PowerOnOffSetting", "STARTUP_TIME_MINUTE = " + STARTUP_TIME_MINUTE);
			
			
			// Both flags start false, so if the service is missing or a reflective call throws
			// before the re-read, the marker-file step below runs.
			boolean bStartUp=false;
			boolean bShutdown=false;
			try{
				Object shutdownService = context
						.getSystemService("start_shutdown");
				if (shutdownService != null) {
					Class<? extends Object> clazz = shutdownService.getClass();
					
					Method isSilentBoot = clazz.getMethod("isSilentBoot");
					bStartUp=(Boolean) isSilentBoot.invoke(shutdownService);
					
					// Each silent mode is switched on only when the service reports it off.
					if (false == bStartUp) {
						Method setSilentBoot = clazz.getMethod("setSilentBoot", boolean.class);
						setSilentBoot.invoke(shutdownService, true);
					}
					
					Method isSilentShutdown = clazz.getMethod("isSilentShutdown");
					bShutdown=(Boolean) isSilentShutdown.invoke(shutdownService);
					
					if (false == bShutdown) {
						Method setSilentShutdown = clazz.getMethod("setSilentShutdown", boolean.class);
						setSilentShutdown.invoke(shutdownService, true);
					}
					
					
					// After the switches, both modes are re-read so the flags reflect what the
					// service now reports rather than what was requested.
					Settings.System.putInt(context.getContentResolver(),"startup_sounds_enabled", 0);
					bStartUp=(Boolean) isSilentBoot.invoke(shutdownService);
					bShutdown=(Boolean) isSilentShutdown.invoke(shutdownService);
				}
				
			}catch(Exception e){
				
				Log.e("PowerOnOffSetting", " disableAudioWJ!" + e.getMessage(), e);
			}
			
			// Fall back to the marker files when silent boot/shutdown could not both be confirmed
			if (!(bStartUp & bShutdown)) {
				// Both touch commands run whichever flag was false; touch creates each file if it
				// is absent.
				RootTools.executeCommand(context, "", "touch /data/system/startup_param \n");
				RootTools.executeCommand(context, "", "touch /data/system/shutdown_param \n");
			}
		}
	}

	/**
	 * Detection needs Build.MODEL to contain the substring checked here. Xiamen is tested first,
	 * so a device passing both checks is treated as xiamen.
	 */
	private static void detectRomType(Context context) {
		if (Build.MODEL.indexOf("Lenovo") >= 0) {
			if (isXmSupported(context)) {
				romType = "xiamen";
			} else if (isWangjingSupported(context)) {
				romType = "wangjing";
			} else {
				romType = "unknown";
			}
		} else {
			romType = "unknown";
		}
	}
	
	/**
	 * Returns the provider cursor left positioned on the row whose _id equals id, so callers read
	 * that row's columns directly. It returns null when the query yields nothing or no row
	 * matches, and every row passed over is logged with all its columns.
	 */
	private static Cursor findAlarmCursor(Context context, int id) {
		Uri uri = Uri.parse("content://com.android.settings/schpwr/");
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

		if (cursor == null || cursor.getCount()==0)
			return null;

		while (cursor.moveToNext()) {
			int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

			int hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
			int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));
			int daysofweek = cursor.getInt(cursor.getColumnIndexOrThrow("daysofweek"));
			int enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled"));

			long alarmtime = cursor.getLong(cursor.getColumnIndexOrThrow("alarmtime"));
			int vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate"));
			String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
			String alert = cursor.getString(cursor.getColumnIndexOrThrow("alert"));

			AppLog.logToLogcat("PowerOnOffSetting", "id = " + _id + " hour = " + hour + " minutes = " + minutes
					+ " daysofweek = " + daysofweek + " alarmtime = " + alarmtime 
					+ " enabled = " + enabled + " vibrate = " + vibrate + " message = " + message
					+ " alert = " + alert);
			// Returning here keeps the cursor open on the current row; from this point the caller
			// holds it.
			if (id == _id) {
				return cursor;
			}
		}
		
		return null;
	}
	
	/**
	 * Xiamen support needs the schpwr provider to return at least one row, plus a registered
	 * broadcast receiver for each of the PWR_OFF_ALERT and PWR_ON_ALERT actions.
	 */
	private static boolean isXmSupported(Context context) {
		Uri uri = Uri.parse("content://com.android.settings/schpwr/");
		Cursor c = null;
		
		try {
			c = context.getContentResolver().query(uri, null, null, null, null);
			boolean isSupportXM = (c != null && c.getCount() != 0);
			boolean hasPowerOffReceiver = hasReceiver(context, 
					"com.android.settings.schpwronoff.PWR_OFF_ALERT");
			boolean hasPowerOnReceiver = hasReceiver(context, 
					"com.android.settings.schpwronoff.PWR_ON_ALERT");
			return  isSupportXM & hasPowerOffReceiver & hasPowerOnReceiver;
		} catch (Exception e) {
			Log.e("TAG", " isSuportXMPowerOnOff!" + e.getMessage(), e);
		} finally {
			// The cursor is closed here whether the checks pass or throw; any exception counts as
			// unsupported.
			if (null != c)
				c.close();
		}
		return false;
	}
	
	private static boolean hasReceiver(Context context, String action) {
		Intent intent = new Intent(action);
		PackageManager pkm = context.getPackageManager();
		List<ResolveInfo> resolveInfos = pkm.queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER);
		// True when at least one receiver is registered for the action.
		return resolveInfos.size() > 0 ? true : false;
	}
	// Supported when the shutdown hour setting is writable and the start_shutdown service exists
	private static boolean isWangjingSupported(Context context) {
		try {
			// Probe: save the current hour, write 23, read it back, then put the saved value back.
			// For example, a stored 22 is saved, 23 is written and read, then 22 is restored.
			int backi = Settings.System.getInt(context.getContentResolver(),
					"shutdown_time_hour", 0);
			AppLog.logToLogcat("PowerOnOffSetting", "backi = " + backi);
			
			Settings.System.putInt(context.getContentResolver(),
					"shutdown_time_hour", 23);
			
			int test = Settings.System.getInt(context.getContentResolver(),
					"shutdown_time_hour", 0);
			AppLog.logToLogcat("PowerOnOffSetting", "getInt = " + test);
			// Restoring the saved value keeps the probe from changing the stored shutdown hour.
			Settings.System.putInt(context.getContentResolver(),
					"shutdown_time_hour", backi);
			
			// Support also needs a non-null start_shutdown service.
			return 23 == test && context.getSystemService("start_shutdown") != null;
		} catch (Exception e) {
			Log.e("TAG", " isSupportWJPowerOnOff!" + e.getMessage(), e);
		}
		return false;
	}
	
}
