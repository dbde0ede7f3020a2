/*
 * Reports battery data as JSON strings through a bound service's binder. The calls return one of
 * three replies: each app's share of estimated power use, the battery level with remaining time,
 * or a package list. The power share runs AppPowerCalculator on a thread pool and waits for it.
 * The calculator reads the platform battery statistics per uid and converts CPU, wakelock,
 * network, wifi and sensor time into power. The share JSON is cached for 30 seconds and the
 * package list until the service is destroyed; onCreate must run before the binder is used.
 */
package com.lenovo.safe.powercenter.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.BatteryStats.Timer;
import android.os.BatteryStats.Uid;
import android.os.BatteryStats.Uid.Wakelock;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.endurance.FrameworkHelper;
import com.lenovo.safe.powercenter.ui.ConsumptionActivity;
import com.lenovo.safe.powercenter.ui.PackageManagerActivity;
import com.lenovo.safe.powercenter.ui.gadget.BatterySipper;
import com.lenovo.safe.powercenter.util.BatteryStatsReflector;
import com.lenovo.safe.powercenter.util.NetPowerUtils;
import com.lenovo.safe.powercenter.util.PowerProfileHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoService extends Service {
	/**
	 * JSON keys used in the replies built by BatteryInfoBinder.
	 */
	private final String chargingRemainingTimeKey = "chargingRemainingTime";
	private final String batteryEnduranceKey = "batteryEndurance";
	private final String batteryLevelKey = "batteryLevel";
	private final String frozeAppWhiteListKey = "frozeAppWhiteList";
	private final String totalPowerKey = "totalPower";
	private final String otherKey = "other";
	private final String errorKey = "error";
	/**
	 * Last power-share reply; empty means it must be computed before it can be returned.
	 */
	private String cachedAppPowerJson = "";
	/**
	 * At most 10 apps are named in the power-share reply; an app under 0.1 percent of the total is
	 * folded into "other".
	 */
	private final int maxAppCount = 10;
	private final double minPercent = 0.1;
	private final int threadPoolSize = 5;

	private IBinder binder = null;
	private Context context = null;
	private ExecutorService executor = null;

	/**
	 * Package-list reply, built on the first request and then returned unchanged.
	 */
	private String cachedWhiteListJson = "";

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the binder made in onCreate.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new BatteryInfoBinder();
		context = getApplicationContext();
		// Power calculations run on this pool while the binder call waits for their result.
		executor = Executors.newFixedThreadPool(threadPoolSize);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		binder = null;
		cachedWhiteListJson = null;
		cachedAppPowerJson = null;
	}

	/**
	 * The reply has the form {"error": message}; if put throws, the exception is swallowed and an
	 * empty object is returned.
	 */
	private static JSONObject makeErrorJson(String errMessage) {
		JSONObject json = new JSONObject();
		try {
			json.put("error", errMessage);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * Estimates power per uid from battery statistics. totalAppPower accumulates during call(), so
	 * getTotalPower is only meaningful after the future has completed.
	 */
	private final static class AppPowerCalculator implements Callable {
		private double totalAppPower = 0.0;
		private Context context = null;

		@Override
		public final Object call() throws Exception {
			return computeAppPowerUsage(context);
		}

		public AppPowerCalculator(Context con) {
			context = con;
		}

		public final double getTotalPower() {
			return totalAppPower;
		}

		// Excludes the wifi, shell, root and media uids.
		private static boolean isAppUid(int uid) {
			return (uid != 1010 && uid != 2000
					&& uid != 0 && uid != 1013);
		}

		/**
		 * For each uid it adds CPU, wakelock, network, wifi and sensor power, each scaled down by
		 * 1000. It then charges the root uid's entry with unexplained awake time, caps this app's
		 * entry and sorts the list.
		 */
		private List<BatterySipper> computeAppPowerUsage(Context context) {
			List<BatterySipper> mUsageList = new ArrayList<BatterySipper>();
			PowerProfileHelper mPowerProfile = new PowerProfileHelper(context);
			BatteryStatsReflector mStats = NetPowerUtils
					.parseBatteryStats(FrameworkHelper.getBatteryStats());
			final SensorManager sensorManager = FrameworkHelper
					.getSensorManager(context);
			final PackageManager pm = context.getPackageManager();
			final int speedSteps = mPowerProfile.getNumSpeedSteps();
			// Both arrays are indexed by CPU speed step; cpuSpeedStepTimes is refilled for every
			// process.
			final double[] powerCpuNormal = new double[speedSteps];
			final long[] cpuSpeedStepTimes = new long[speedSteps];
			for (int p = 0; p < speedSteps; p++) {
				powerCpuNormal[p] = mPowerProfile.getAveragePowerForIndex(
						"cpu.active", p);
			}
			final double averageCostPerByte = NetPowerUtils
					.averageCostPerByte(mPowerProfile, mStats);
			// elapsedRealtime is in milliseconds, so it is multiplied by 1000 to get the
			// microseconds the stats expect; uSecTime is reused by every timer below.
			final long uSecTime = mStats.getBatteryRealtime(SystemClock
					.elapsedRealtime() * 1000L);
			long appWakelockTime = 0;
			BatterySipper osApp = null;
			final SparseArray<? extends Uid> uidStats = mStats.getUidStats();
			final int NU = uidStats.size();
			for (int iu = 0; iu < NU; iu++) {
				final Uid u = uidStats.valueAt(iu);
				double power = 0;
				double highestDrain = 0;
				long wakelockTime = 0;
				String packageWithHighestDrain = null;
				Map<String, ? extends Uid.Proc> processStats = u
						.getProcessStats();
				if (processStats.size() > 0) {
					for (Map.Entry<String, ? extends Uid.Proc> ent : processStats
							.entrySet()) {
						Uid.Proc ps = ent.getValue();
						long userTime = ps
								.getUserTime(0);
						long systemTime = ps
								.getSystemTime(0);
						// Combined user and system time is multiplied by 10, then split over the
						// speed steps.
						long tmpCpuTime = (userTime + systemTime) * 10;
						int totalTimeAtSpeeds = 0;
						// Times at each speed come from the uid, not the process, so every process
						// of a uid is split with the same ratios.
						for (int step = 0; step < speedSteps; step++) {
							cpuSpeedStepTimes[step] = u
									.getTimeAtCpuSpeed(0,
											step,
											0);
							totalTimeAtSpeeds += cpuSpeedStepTimes[step];
						}
						// Prevents division by zero; all ratios are then 0 and the process adds no
						// power.
						if (totalTimeAtSpeeds == 0) {
							totalTimeAtSpeeds = 1;
						}
						double processPower = 0;
						// Example: steps with times 30 and 10, tmpCpuTime 1000 and step powers 100
						// and 200 give 0.75*1000*100 + 0.25*1000*200 = 125000, which becomes 125
						// after the division by 1000.
						for (int step = 0; step < speedSteps; step++) {
							double ratio = (double) cpuSpeedStepTimes[step]
									/ totalTimeAtSpeeds;
							if (ratio <= 0) {
								ratio = 0;
							}
							processPower += ratio * tmpCpuTime
									* powerCpuNormal[step];
						}
						power += processPower;
						// A name starting with "*" is replaced by the next process whatever its
						// name. A plain name is replaced only by a plain name whose process drains
						// more.
						if ((null == packageWithHighestDrain || packageWithHighestDrain
								.startsWith("*"))
								|| ((highestDrain < processPower && !ent
										.getKey().startsWith("*")))) {
							highestDrain = processPower;
							packageWithHighestDrain = ent.getKey();
						}
					}
				}
				power /= 1000;
				Map<String, ? extends Wakelock> wakelockStats = u
						.getWakelockStats();
				for (Map.Entry<String, ? extends Wakelock> wakelockEntry : wakelockStats
						.entrySet()) {
					Wakelock wakelock = wakelockEntry.getValue();
					Timer timer = wakelock
							.getWakeTime(0);
					// A wakelock may have no wake timer and then adds nothing.
					if (timer != null) {
						wakelockTime += timer.getTotalTimeLocked(uSecTime,
								0);
					}
				}
				// Converts microseconds to milliseconds. appWakelockTime sums every uid and is
				// later subtracted from the root uid's awake time.
				wakelockTime /= 1000;
				appWakelockTime += wakelockTime;
				power += (wakelockTime * mPowerProfile
						.getAveragePower("cpu.awake")) / 1000;
				long tcpBytesReceived = u
						.getNetworkActivityBytes(android.os.BatteryStats.NETWORK_MOBILE_RX_DATA, 0)
						+ u.getNetworkActivityBytes(android.os.BatteryStats.NETWORK_WIFI_RX_DATA, 0);
				long tcpBytesSent = u
						.getNetworkActivityBytes(android.os.BatteryStats.NETWORK_MOBILE_TX_DATA, 0)
						+ u.getNetworkActivityBytes(android.os.BatteryStats.NETWORK_WIFI_TX_DATA, 0);
				// Received and sent bytes on mobile and wifi are priced at the same average cost
				// per byte.
				power += (tcpBytesReceived + tcpBytesSent)
						* averageCostPerByte;
				long wifiRunningTimeMs = 0;
				Method m;
				// getWifiRunningTime is looked up by reflection; if that fails the error is logged
				// and wifi adds nothing.
				try {
					m = u.getClass().getMethod("getWifiRunningTime",
							long.class, int.class);
					wifiRunningTimeMs = (Long) m.invoke(u, uSecTime,
							0) / 1000;
				} catch (Exception e) {
					Log.e("AppInfoService", e.getMessage(), e);
				}
				power += (wifiRunningTimeMs * mPowerProfile
						.getAveragePower("wifi.on")) / 1000;
				SparseArray<? extends Uid.Sensor> sensorStats = u
						.getSensorStats();
				for (int is = 0; is < sensorStats
						.size(); is++) {
					Uid.Sensor sensor = sensorStats.valueAt(is);
					int sensorType = sensor.getHandle();
					Timer timer = sensor.getSensorTime();
					long sensorTime = timer.getTotalTimeLocked(uSecTime,
							0) / 1000;
					double multiplier = 0;
					switch (sensorType) {
					// Handle -10000 is priced with the profile's gps.on value. Other handles are
					// priced with the sensor manager's power figure, or 0 when no sensor is found.
					case -10000:
						multiplier = mPowerProfile.getAveragePower("gps.on");
						break;
					default:
						android.hardware.Sensor sensorData = sensorManager
								.getDefaultSensor(sensorType);
						if (sensorData != null) {
							multiplier = sensorData.getPower();
						}
					}
					power += (multiplier * sensorTime) / 1000;
				}
				String pkgname = "";
				int uid = u.getUid();
				// Uses the first package of the uid; any exception, such as a null array, leaves
				// pkgname empty.
				try {
					String[] packageNames = pm.getPackagesForUid(uid);
					pkgname = packageNames[0];
				} catch (Exception e) {
				}
				// A uid with zero power gets an entry only if it is root. That entry is kept as
				// osApp but, since isAppUid excludes root, it is not added to the list.
				if (power != 0 || u.getUid() == 0) {
					BatterySipper app = new BatterySipper(context,
							packageWithHighestDrain, ConsumptionActivity.DrainType.APP, 0, u, power);
					app.defaultPackageName = pkgname;
					if (isAppUid(uid)) {
						mUsageList.add(app);
					}
					if (uid == 0) {
						app.name = context
								.getString(R.string.consumption_system);
						osApp = app;
					}
				}

				// Only app uids count toward the total that percentages are later measured
				// against.
				if (isAppUid(uid)) {
					totalAppPower += power;
				}
			}
			if (osApp != null) {
				// Awake time in milliseconds, minus screen-on time and all wakelock time, is
				// charged at cpu.awake to the root entry, but only when positive.
				long wakeTimeMillis = mStats
						.getBatteryUptime(SystemClock.uptimeMillis() * 1000)
						/ 1000;
				wakeTimeMillis -= mStats
						.getScreenOnTime(SystemClock.elapsedRealtime()) / 1000;
				wakeTimeMillis -= appWakelockTime;
				if (wakeTimeMillis > 0) {
					double power = (wakeTimeMillis * mPowerProfile
							.getAveragePower("cpu.awake")) / 1000;
					osApp.wakeLockTime += wakeTimeMillis;
					osApp.power += power;
				}
			}
			// Capping happens before sorting so the order reflects the capped value.
			applyPowerCap(mUsageList);
			Collections.sort(mUsageList);
			return mUsageList;
		}

		// Caps this app's own share at 0.2% of the total app power.
		private void applyPowerCap(final List<BatterySipper> usageList) {
			// Only the first matching entry is capped, and totalAppPower is left as it was.
			// Example: a total of 500 caps this app at 1.0.
			for (BatterySipper sipper : usageList) {
				if ("com.lenovo.safe.powercenter".equals(sipper.defaultPackageName)
						&& sipper.getPower() > totalAppPower * 0.002) {
					sipper.setPower(totalAppPower * 0.002);
					break;
				}
			}
		}
	}

	/**
	 * Serves the three JSON replies; the power-share reply is cached with a timestamp.
	 */
	private final class BatteryInfoBinder extends IAppInfoService.Stub {
		private final int cacheValidityMs = 30 * 1000;
		private long lastComputeTime = 0;

		@Override
		public final String getAppLabel() throws RemoteException {
			// Recomputes when the cache is empty or at least 30 seconds old, otherwise returns the
			// cached string. The total is read after future.get, so the calculation has finished.
			synchronized (cachedAppPowerJson) {
				if (TextUtils.isEmpty(cachedAppPowerJson)
						|| (System.currentTimeMillis() - lastComputeTime) >= cacheValidityMs) {
					JSONObject json = new JSONObject();
					List<BatterySipper> usageList = null;
					double usagePower = 0;
					try {
						AppPowerCalculator mCalculator = new AppPowerCalculator(
								context);
						Future<List<BatterySipper>> future = executor
								.submit(mCalculator);
						usageList = future.get();
						usagePower = mCalculator.getTotalPower();
					} catch (Exception e) {
						Log.e("AppInfoService",
								e.getMessage(), e);
						return makeErrorJson(e.getMessage()).toString();
					}
					// A zero total returns {"totalPower":0} without caching it or touching
					// lastComputeTime, so the next call computes again.
					if (usagePower == 0) {
						try {
							json.put(totalPowerKey, 0);
						} catch (JSONException e) {
							Log.e("AppInfoService",
									e.getMessage(), e);
							return makeErrorJson(e.getMessage()).toString();
						}
						return json.toString();
					}
					double power = 0;
					double other = 0.0;
					int index = 0;
					try {
						// Example: a total of 200 and an entry of 30 give 15.0 percent, while an
						// entry of 0.1 gives 0.05 and goes to "other". An entry above the
						// threshold with an empty package name is dropped from both.
						for (BatterySipper b : usageList) {
							power = b.power;
							double PowerPercentage = power / usagePower * 100;
							if (PowerPercentage >= minPercent
									&& index < maxAppCount) {
								if (!TextUtils.isEmpty(b.defaultPackageName)) {
									index++;
									json.put(b.defaultPackageName, Math
											.floor(PowerPercentage * 10) / 10);
								}
							} else {
								other = other + PowerPercentage;
							}
						}
						// When no app is named, "other" is raised to at least 0.1 so the reply is
						// never empty.
						if (index == 0 && other < minPercent) {
							other = minPercent;
						}
						if (other > 0) {
							json.put(otherKey, Math.floor(other * 10) / 10);
						}
						cachedAppPowerJson = json.toString();
					} catch (JSONException e) {
						return makeErrorJson(e.getMessage()).toString();
					} finally {
						// Runs even when JSON fails, so the older cached string stays in use with
						// a fresh timestamp.
						lastComputeTime = System.currentTimeMillis();
					}
				}
				return cachedAppPowerJson;
			}
		}
		@Override
		public final String getAppVersion() throws RemoteException {
			JSONObject json = new JSONObject();
			BatteryMonitor mBatteryMonitor = BatteryMonitor.getInstance();
			try {
				json.put(batteryLevelKey, mBatteryMonitor.getLevel());
				JSONArray jsArray = new JSONArray();
				int[] remainTime = RemainTimeHelper.getRemainTimeFromPrefs(context);
				jsArray.put(remainTime[0]);
				jsArray.put(remainTime[1]);
				if (mBatteryMonitor.isCharging()) {
					json.put(chargingRemainingTimeKey, jsArray);
				} else {
					json.put(batteryEnduranceKey, jsArray);
				}
				return json.toString();
			} catch (JSONException e) {
				Log.e("AppInfoService", e.getMessage(), e);
				return makeErrorJson(e.getMessage()).toString();
			}
		}

		@Override
		public final String getAppName() throws RemoteException {
			synchronized (cachedWhiteListJson) {
				if (!TextUtils.isEmpty(cachedWhiteListJson)) {
					return cachedWhiteListJson;
				}
				List<String> tempList = PackageManagerActivity
						.getConfigCantAppDisableList(context);
				JSONObject json = new JSONObject();
				JSONArray jsarry = new JSONArray();
				for (String s : tempList) {
					jsarry.put(s);
				}
				try {
					json.put(frozeAppWhiteListKey, jsarry);
					cachedWhiteListJson = json.toString();
					return cachedWhiteListJson;
				} catch (JSONException e) {
					Log.e("AppInfoService", e.getMessage(), e);
					return makeErrorJson(e.getMessage()).toString();
				}
			}
		}

	}
}
