package com.lenovo.safe.powercenter.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Utility.
 */
public final class PowerUtils {

	/**
	 * Returns how much time (in minutes) has elapsed since the preTimes.
	 * @param context The context.
	 * @param preTimes The previous specific time (hour, minute).
	 * @return the time in minutes.
	 */
	public static int elapsedMinutes(Context context, int[] preTimes) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		int result = 0;
		if (preTimes != null) {
			EnduranceCalculator tc = new EnduranceCalculator(context);
			// Refreshes the saved remaining time before reading it, so the difference uses current
			// values.
			tc.updateRemainTime();

			int[] time = RemainTimeHelper.getSavedTimeRemain(context);
			// Both arrays hold hour then minute; e.g. now {2,10} and before {3,5} give
			// (2-3)*60+10-5 = -55. The result is negative when the time has dropped.
			result = (time[0] - preTimes[0]) * 60 + time[1] - preTimes[1];
		}

		return result;
	}

	/**
	 * Formats the time.
	 *
	 * @param context The context instance.
	 * @param time The time array. time[0] is hour, time[1] is minute.
	 * @param isNumeric Selects how out-of-range hour and minute values are clamped.
	 * @return The formatted string.
	 */
	public static String formatTime(Context context, int[] time, boolean isNumeric) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		int hour, minute;

		if (isNumeric) {
			// Hours 0..99 pass through (negatives become 0); from 100 up the result is 99 h 59
			// min. The minute is not clamped here.
			hour = time[0] / 10 < 10 ? (time[0] < 0 ? 0 : time[0]) : 99;
			minute = time[0] / 10 < 10 ? time[1] : 59;
		} else {
			hour = time[0] > 99 ? 99 : (time[0] < 0 ? 0 : time[0]);
			// Minutes are forced to 59 when the hour overflowed or the minute exceeds 59; e.g.
			// {120,5} gives 99 h 59 min.
			minute = time[0] <= 99 && time[1] <= 59 ? (time[1] < 0 ? 0 : time[1]) : 59;
		}
		// A zero hour shows only minutes, and a zero minute shows only hours.
		if (hour == 0) {
			return context.getString(R.string.battery_minute, minute);
		} else {
			if (minute == 0) {
				return context.getString(R.string.battery_hour, hour);
			} else {
				return context.getString(R.string.battery_hour_minute, hour, minute);
			}
		}
	}

	/**
	 * Rounds a number to appropriate step base on the number of battery level.
	 *
	 * @param level The battery level. Valid range is 0-100.
	 * @return A rounded step: 0/5/10/20/30/40/50/60/70/80/90/95/100.
	 */
	public static int roundToStep(int level) {
		int step = 0;
		// Ranges: below 1 gives 0, 1..5 gives 5, then each ten rounds up (e.g. 23 gives 30),
		// 91..98 gives 95, 99 and above give 100.
		if (level < 1) {
			step = 0;
		} else {
			if (level > 5) {
				if (level <= 10) {
					step = 10;
				} else {
					if (level <= 20) {
						step = 20;
					} else {
						if (level <= 30) {
							step = 30;
						} else {
							if (level <= 40) {
								step = 40;
							} else {
								if (level <= 50) {
									step = 50;
								} else {
									if (level <= 60) {
										step = 60;
									} else {
										if (level <= 70) {
											step = 70;
										} else {
											if (level <= 80) {
												step = 80;
											} else {
												if (level <= 90) {
													step = 90;
												} else {
													if (level <= 98) {
														step =
														                95;
													} else {
														step = 100;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				step = 5;
			}
		}
		return step;
	}

	/**
	 * Returns a random number from 1 to 6.
	 */
	public static int randomDie() {
		// A new Random per call; values are uniform over 1..6 since nextInt(6) yields 0..5.
		Random random = new Random();
		return random.nextInt(6) + 1;
	}

	/**
	 * Formats screen time or battery time.
	 *
	 * @param context The context.
	 * @param minutes The duration in minutes.
	 * @return a time string
	 */
	public static String formatDuration(Context context, int minutes) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		String result = "";
		// E.g. 135 gives 2 hours and 15 minutes; 0 or negative minutes give an empty string.
		int hours = minutes / 60;
		if (hours > 0) {
			result += hours + context.getString(R.string.hour);
		}
		int mins = minutes % 60;
		if (mins > 0) {
			result += mins + context.getString(R.string.minute);
		}
		return result;
	}

	/**
	 * Gets App version code.
	 * @param context The context.
	 * @return The version code, or 0 if the package is not found.
	 */
	public static int getVersionCode(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		int result = 0;
		try {
			PackageInfo pInfo =
			                context.getPackageManager().getPackageInfo(
			                                context.getApplicationInfo().packageName, 32768);
			result = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Utility", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Gets App version name.
	 * @param context The context.
	 * @param packageName The package name.
	 * @return The app version name.
	 */
	public static String getVersionName(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException();
		}

		String result = "";
		try {
			PackageInfo pInfo =
			                context.getPackageManager().getPackageInfo(packageName, 32768);
			// Stays "" if the package is not found; versionName itself may be null.
			result = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Utility", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Maps a value.
	 *
	 * @return 1 for 0, 0 for 1, -1 for any other value
	 */
	public static int signOf(int value) {
		// Swaps 0 and 1; everything else maps to -1.
		if (value == 0) {
			return 1;
		} else {
			if (value == 1) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Returns if the process is running.
	 *
	 * @param packageName The process name.
	 * @return true if a line of the "ps" output contains the name
	 */
	public static boolean isProcessRunning(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException();
		}

		BufferedReader reader = null;
		try {
			String command = "ps";
			// Matches by substring on each "ps" output line, so a name that is part of another
			// process's name also counts.
			Process process = Runtime.getRuntime().exec(command);
			reader =
			                new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(packageName)) {
					return true;
				}
			}
		} catch (IOException e) {
			Log.e("Utility", e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing
				}
			}
		}

		return false;
	}

	/**
	 * Returns Wi-Fi connection state.
	 *
	 * @param context The context.
	 * @return true if Wi-Fi is connected
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager conMan =
		                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing Wi-Fi network info counts as not connected.
		return wifi != null ? wifi.isConnected() : false;
	}

	/**
	 * Parses time string in 'h:mm' format.
	 * @param time The time string.
	 * @return time array: time[0] for hour, time[1] for minute; -1, -1 on failure
	 */
	public static int[] parseTime(String time) {
		if (TextUtils.isEmpty(time)) {
			throw new IllegalArgumentException();
		}

		int[] result = new int[] { -1, -1 };
		try {
			// Missing ":" or non-numeric parts are caught and give {-1, -1}; extra fields after
			// the second are ignored.
			String[] values = time.split(":");
			result = new int[] {
			                Integer.parseInt(values[0]), Integer.parseInt(values[1])
			};

		} catch (Exception e) {
			Log.e("Utility", e.getMessage());
		}
		return result;
	}

}
