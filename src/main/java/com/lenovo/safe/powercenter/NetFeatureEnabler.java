/*
 * Works out one integer value for the network feature when constructed, taking the first source
 * that answers. The sources are tried in order: the "lesec_network" system setting, then the
 * "persist.backgrounddata.enable" property, then a region check, then a JSON line from the bundled
 * asset. The result is kept in a map and read back through getNetwork, and nothing is recomputed
 * after construction.
 */
package com.lenovo.safe.powercenter;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;
import com.lenovo.device.service.SystemPropertiesWrapper;
import com.lenovo.safe.powercenter.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Determines whether the network feature is enabled, from the system setting,
 * the system property, the region or the bundled config asset.
 */
public final class NetFeatureEnabler {
    /**
     * Holds at most one entry, under "network".
     */
    private final Map<String, Integer> featureValues;
    
    public NetFeatureEnabler(Context context) {
        super();
        
        featureValues = new HashMap<String, Integer>(1);
        
        // A stored setting wins outright: for example lesec_network = 0 gives 0 and the property
        // is never read. A stored -1 looks the same as an absent setting and falls through.
        final int network = readSystemNetworkSetting(context);
        if (network != -1) {
            featureValues.put("network", network);
        } else {
            final String prop = SystemPropertiesWrapper.get(
                    "persist.backgrounddata.enable");
            // Only the exact strings "true" and "false" decide here. Any other value moves on to
            // the region check.
            if (prop.equals("true")) {
                featureValues.put("network", 1);
            } else if (prop.equals("false")) {
                featureValues.put("network", 0);
            } else {
                // "Unknown"
                if (SettingUtils.isSpecialRegion(context)) {
                    featureValues.put("network", 0);
                } else {
                    final String json = readConfigLine(context);
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // The asset line must be a JSON object whose "network" member reads as
                            // a number, so {"network":"1"} stores 1. A JSON parse error is only
                            // logged, which leaves the map empty.
                            featureValues.put("network", Integer.valueOf(
                                    jsonObject.getString("network")));

                        } catch (JSONException e) {
                            AppLog.debug("NetFeatureEnabler", e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
    public final int getNetwork() {
        // Returns -1, as for an absent setting, when no source gave a value, including when the
        // config JSON is unreadable.
        final Integer value = featureValues.get("network");
        return value != null ? value.intValue() : -1;
    }
    
    private static int readSystemNetworkSetting(Context context) {
        int result = -1;
     
        try {
            // getInt without a default throws when the setting is absent, which is how the initial
            // -1 survives as the result.
            result = Settings.System.getInt(
                    context.getContentResolver(), "lesec_network");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("NetFeatureEnabler", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Reads the first line of the "config" asset, or returns {@code null} if
     * it can't be read.
     */
    private static String readConfigLine(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String line = null;
        BufferedReader reader = null;
        try {
            InputStream stream = context.getAssets().open("config");
            reader = new BufferedReader(new InputStreamReader(stream));
            line = reader.readLine();
        } catch (IOException e) {
            AppLog.debug("NetFeatureEnabler", e.getMessage());
        } finally {
            // Closing the reader also closes the asset stream. When open fails, the reader is
            // still null and nothing needs closing.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Closing errors are ignored.
                }
            }
        }
        // Null comes back both on a read error and on an empty asset, and the constructor skips
        // parsing in either case.
        return line;
    }
}
