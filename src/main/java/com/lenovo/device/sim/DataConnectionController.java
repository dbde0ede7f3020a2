package com.lenovo.device.sim;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.device.DeviceInfo;
import com.lenovo.device.service.SystemPropertiesWrapper;
import com.lenovo.device.service.TelephonyManagerWrapper;

import java.util.List;

/**
 * Switches mobile data and the default data SIM, using broadcasts and TelephonyManager calls.
 */
final class DataConnectionController {
	private Context context = null;
	private ConnectivityManager connectivityManager = null;
	TelephonyManagerWrapper telephonyWrapper = new TelephonyManagerWrapper();

	public DataConnectionController(Context context) {
		this.context = context;
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	}

	public final long getDataConnectionId() {
		// -5 is returned when the setting is absent; callers treat any value of 0 or below as no
		// data SIM.
		long dataconnectionID = Settings.System.getLong(
				context.getContentResolver(),
				"gprs_connection_sim_setting", -5);
		return dataconnectionID;
	}

	public final void setDataConnectionId(long connectionId) {
		// The chosen id is passed as the long extra "simid"; the value -1 is sent when mobile data
		// is turned off.
		Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
		intent.putExtra("simid", connectionId);
		context.sendBroadcast(intent);
	}

	public final void setMobileData(boolean bool) {
		Log.d("DataConnStates", "DataConnStates ,setMobileData,bool:"
				+ bool);
		boolean flag = false;
		String model = Build.MODEL;
		String S950 = "Lenovo S950";
		String S960 = "Lenovo S960";
		// S950 and S960 always use the TelephonyManager path.
		if (!model.equals(S950) && !model.equals(S960)) {
			if (bool) {
				if (DeviceInfo.getHardwarePlatform().equals("mtk")) {
					List<SimInfo.SimCardInfo> sim_list = SimInfo.SimCardInfo.queryAll(context);
					// The broadcast path applies only to MTK with exactly one SIM; with any other
					// count the code falls through to the TelephonyManager call.
					if (sim_list.size() == 1) {
						this.setDataConnectionId(sim_list.get(0).id);
						flag = true;
						Log.d("DataConnStates", "DataConnStates ,setMobileData,in special method: open"
								);
					}
				}
			} else {
				if (DeviceInfo.getHardwarePlatform().equals("mtk")) {
					List<SimInfo.SimCardInfo> sim_list = SimInfo.SimCardInfo.queryAll(context);
					if (sim_list.size() == 1) {
						this.setDataConnectionId(-1);
						flag = true;
						Log.d("DataConnStates", "DataConnStates ,setMobileData,in special method: close"
								);
					}
				}
			}
			// Returning here keeps the broadcast and the TelephonyManager call from both running.
			if (flag) {
				return;
			}
		}
		try {
			// ConnectivityManager no longer has setMobileDataEnabled; TelephonyManager switches data
			// now. Failures are only printed, and the data state is left unchanged.
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(bool);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isMobileDataEnabled() {
		boolean isMobileDataEnable = false;
		try {
		// Any failure reports data as disabled.
		isMobileDataEnable = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("DataConnStates", "DataConnStates ,getModileData,isMobileDataEnable:"
				+ isMobileDataEnable);
		return isMobileDataEnable;
	}

	public static boolean hasSim1() {
		Log.d("devlog", "hasOperatorNumeric sim1,executed");
		String operator = SystemPropertiesWrapper
				.get("gsm.sim.operator.numeric");
		boolean hasSim1 = false;
		// A SIM counts as present only when it has a non-empty operator numeric.
		if (operator != null && !TextUtils.isEmpty(operator)) {
			hasSim1 = true;
		} else {
			Log.d("devlog",
					"hasOperatorNumeric sim1, no subscription --> no data service");
		}
		return hasSim1;
	}

}
