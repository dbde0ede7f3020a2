/*
 * Holds one row of a battery usage list: label, icon, drain type, optional BatteryStats.Uid,
 * timing and byte counters, and a power value. The constructor fills in the label and icon. When a
 * uid is given but the name is null or no icon resource was passed, it resolves them from the
 * uid's packages through getQuickNameIconForUid. compareTo orders rows by power, largest first.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryStats;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.ui.ConsumptionActivity;

import java.util.HashMap;
import java.util.Map;

public class BatterySipper implements Comparable<BatterySipper> {
	
	public String name;
	public String defaultPackageName = "";

	public Drawable icon = null;
	private final Context mContext;
	
    public ConsumptionActivity.DrainType drainType;
    public int iconId;
    public long usageTime; 
    public long cpuTime; 
    public long gpsTime; 
    public long wifiRunningTime; 
    public long cpuFgTime;
    public long wakeLockTime; 
    public long tcpBytesReceived; 
    public long tcpBytesSent; 
    public BatteryStats.Uid uidObj; 
    public double power;
    public double percent; // percent of total power
    public double noCoveragePercent; // This is the portion of mPercent
                                     // that has been allocated to "no
                                     // coverage".
    
    public double getPower() { return power; }
    
    public void setPower(double p){
    	power = p;
    }
    
    private final Map<String, UidCacheEntry> mUidCache =
        new HashMap<String, UidCacheEntry>(1);

	public BatterySipper(Context cur, String name, ConsumptionActivity.DrainType dt,
			int val, BatteryStats.Uid uid, double percentOfTotal) {

		this.mContext = cur;
		this.name = name;
		this.drainType = dt;

		if (val > 0) {
			icon = mContext.getResources().getDrawable(val);
		}

		this.power = percentOfTotal;
		// On a cache miss that lookup replaces any icon loaded above with the default activity
		// icon, for example when name is null but val is positive.
		if (name == null || val == 0) {
			if (uid != null) {
				getQuickNameIconForUid(uid);
			}
		}

		if (uid != null) {
			this.uidObj = uid;
		}

	}

	@Override
	public int compareTo(BatterySipper arg0) {
		double dif = arg0.getPower();
		int ret = 0;
		// With this.power 5 and arg0.power 3, dif is 3, which is below power, so ret is -1 and
		// this row sorts first. Equal powers fall back to name order, or to 0 if either name is
		// null.
		if(dif>power){
			ret = 1;
		}else if( dif< power){
			ret = -1;
		}else{
			if(name != null && arg0.name != null){
				ret = name.compareTo(arg0.name);
			} else{
				ret = 0;
			}
		}

		return ret;
	}
	
    private void getQuickNameIconForUid(BatteryStats.Uid uidObj) {
        int uid = uidObj.getUid();
        final String uidString = String.valueOf(uid);
        // The cache key is the uid written in decimal. A hit copies package name, label and icon
        // and skips the PackageManager.
        UidCacheEntry utd = mUidCache.get(uidString);
        if (utd != null) {
            defaultPackageName = utd.defaultPackageName;
            name = utd.name;
            icon = utd.icon;
        } else {
            final PackageManager pm = mContext.getPackageManager();
            icon = pm.getDefaultActivityIcon();
            String[] packages = pm.getPackagesForUid(uid);

            // decide the name of the item
            if (packages == null) {
                if ("mediaserver".equals(name)) {
                    name = mContext.getString(R.string.power_media);
                }

            } else if (name == null && packages.length > 0) {
                // Uses the first package's application label, or its raw package name if
                // NameNotFoundException is thrown.
                try {
                    name = pm.getApplicationInfo(packages[0], 0).loadLabel(pm).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    name = packages[0];
                }
            }
        }
    }
	
    static final class UidCacheEntry {
        String defaultPackageName;
        String name;
        Drawable icon;
    }
}
