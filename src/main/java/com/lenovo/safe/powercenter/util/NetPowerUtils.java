package com.lenovo.safe.powercenter.util;

import android.os.Parcel;
import android.os.RemoteException;

import com.android.internal.app.IBatteryStats;

/**
 * Helpers that turn battery statistics into a per-byte power cost for network traffic.
 */
public final class NetPowerUtils {
	
	/**
	 * 计算每字节流量的平均耗电
	 * 
	 * @param mPowerProfile
	 * @param mStats
	 */
	public static double averageCostPerByte(final PowerProfileHelper mPowerProfile, BatteryStatsReflector mStats)  {
        double wifiPower = mPowerProfile.getAveragePower("wifi.active") / 3600;
        double mobilePower = mPowerProfile.getAveragePower("radio.active") / 3600;

        long mobileData = mStats.getMobileTcpBytesReceived() + mStats.getMobileTcpBytesSent();
        long wifiData = mStats.getTotalTcpBytesReceived() + mStats.getTotalTcpBytesSent() - mobileData;

        // The uptime value is divided by 1000 to get milliseconds. With no radio uptime a rate of
        // 200000 bps is assumed.
        long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;
        
        // average bit rate for radio: in bps
        long mobileBps = radioDataUptimeMs != 0 ? 8 * mobileData * 1000 / radioDataUptimeMs : 200000;
        
        // mobileBps / 8 is long division; a rate below 8 bps makes it 0 and the result infinite.
        // Wi-Fi uses a fixed 125000 bytes/s, which is 1 Mbps.
        double mobileCostPerByte = mobileData != 0 ? mobilePower / (mobileBps / 8) : 0;
        double wifiCostPerByte = wifiPower / (125000);
        if (wifiData + mobileData != 0) {
        	return (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData) /
        			(mobileData + wifiData);
        } else {
        	return  0;
        }
	}
	
	/**
	 * Returns null when the remote call fails or the service has no getStatistics. The parcel is
	 * rewound to position 0 before BatteryStatsReflector reads it.
	 */
	public static BatteryStatsReflector parseBatteryStats(IBatteryStats batteryInfo) {

		if (batteryInfo == null)
            throw new IllegalArgumentException();

        BatteryStatsReflector stats = null;

        try {
            // getStatistics is gone from newer IBatteryStats, so it is looked up by reflection.
            byte[] data = (byte[]) batteryInfo.getClass().getMethod("getStatistics").invoke(batteryInfo);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);

            stats = new BatteryStatsReflector(parcel);
            stats.distributeWork();
            
        } catch (Exception e) {
        	stats = null;
        }
        return stats;
	}
	
}
