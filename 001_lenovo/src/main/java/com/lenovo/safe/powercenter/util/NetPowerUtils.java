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
	public static double averageCostPerByte(final PowerProfile mPowerProfile, BatteryStatsData mStats)  {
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
        double mobileCostPerByte = mobilePower / (mobileBps / 8);
        double wifiCostPerByte = wifiPower / (125000);
        if (wifiData + mobileData != 0) {
        	return (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData) /
        			(mobileData + wifiData);
        } else {
        	return  0;
        }
	}
	
	/**
	 * Returns null when the remote call fails. The parcel is rewound to position 0 before
	 * BatteryStatsData reads it.
	 */
	public static BatteryStatsData parseBatteryStats(IBatteryStats batteryInfo) {

		if (batteryInfo == null)
            throw new IllegalArgumentException();

        BatteryStatsData stats = null;

        try {
            byte[] data = batteryInfo.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);

            stats = new BatteryStatsData(parcel);
            stats.distributeWork();
            
        } catch (RemoteException e) {
        	stats = null;
        }
        return stats;
	}
	
}
