/*
 * Reads and switches the device's radios: Wi-Fi through WifiManager, mobile data through
 * TelephonyManager, and the default data SIM through a system setting and a broadcast. Each call
 * fetches its system service from the stored context at call time.
 */
package com.lenovo.safe.powercenter.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkToggler{

    private Context context;

    private ConnectivityManager connectivityManager = null;

	public NetworkToggler(Context context)
	{

		this.context = context;
		this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public final long getDataConnectionId(){
		
		// Returns -5 when the setting is absent or is not a valid number.
		long dataconnectionID = Settings.System.getLong(this.context.getContentResolver(), "gprs_connection_sim_setting", -5L);

        return dataconnectionID;
	}

	public final void setDataConnectionId(long connId)
	{
        // Only broadcasts the requested SIM id in the simid extra; any effect depends on a
        // receiver registered for this action.
        Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
        intent.putExtra("simid",connId);
        this.context.sendBroadcast(intent);
	}

	public final void setMobileDataEnabled(boolean bool)
	{
		Log.d("ExPhoneStates", "setMobileData,bool:" + bool);
		try {
			// ConnectivityManager no longer has setMobileDataEnabled; TelephonyManager switches
			// data now. Any failure is printed and ignored, leaving mobile data unchanged.
			((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(bool);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public final boolean isMobileDataEnabled()
	{
		boolean isMobileDataEnable = false;
		try {
			// If the call fails, this method reports false.
			isMobileDataEnable = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("ExPhoneStates", "getModileData,isMobileDataEnable:"+isMobileDataEnable);
		return isMobileDataEnable;

	}
	
	public final boolean isWifiEnabled()
	{
		WifiManager mWifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		return mWifiManager.isWifiEnabled();
	}

	public final void setWifiEnabled(boolean value)
	{
		Log.d("ExPhoneStates", "setWlanStatus wifiValue: " + value);
		WifiManager mWifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		// Without a Wi-Fi service the request is dropped, and the boolean result of setWifiEnabled
		// is ignored.
		if (mWifiManager != null) {
			mWifiManager.setWifiEnabled(value);
		}
	}
}
