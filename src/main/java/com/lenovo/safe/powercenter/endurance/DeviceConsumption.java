/*
 * Holds per-device power and battery figures in static fields that the package reads directly or
 * through the two getters. loadConsumptionConfig fills them from a JSON asset, and it must run
 * before any reader relies on them. Until then every field keeps its Java default, except
 * levelStep at 6 and powerMode at 1.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lenovo.safe.powercenter.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceConsumption {
    static int levelStep = 6;
    static int powerMode = 1; //default power mode.
    static int gpsWork;
    static int bluetoothWork;
    static int dataWork;
    static int wifiWork;
    static int radioWork;
	
    static int wifiConsume;
	static int bluetoothConsume;
	static int dataConsume;
	static int syncConsume;
	static int gpsConsume;
	static int radio;
	static int autoRotate;
	static int vibrator;
	static int adjust;
	static int idleTime = 0;
	static int mp3Consume;
	public static int averageCurrent;
	static int sleepConsume;
	static int idleConsume;
	static int videoConsume;
	static int chargeTime;
	

    static int enduranceConsume;
	static int brightness;
	private static int superRate;

    private static int battery;

    /**
     * This is the capacity read from "btty". It stays 0 until loading succeeds, and with capacity
     * 0 both charge-time formulas in ChargeTimeEstimator produce zero.
     */
    public static int getBattery() {
        return battery;
    }
    
    public static int getSuperRate(){
    	return superRate;
    }

    /**
     * Loads per-device figures from the JSON asset "consumption". Build.MODEL entries override
     * "default" ones. On a read or parse failure, the fields keep their earlier values.
     */
    public static void loadConsumptionConfig(Context context) {
    	
    	// A null context is rejected here because the assets are opened through it.
    	if (context == null) {
			throw new IllegalArgumentException();
		}

        final String TAG = "DeviceConsumptions";
        // Each line is trimmed and appended with no separator, so a line break inside a JSON
        // string value would vanish from the parsed text.
        StringBuffer asset = new StringBuffer(4 * 1024);
        BufferedReader reader = null;
        try {
            InputStream istream = context.getAssets().open("consumption", Context.MODE_WORLD_READABLE);
            reader = new BufferedReader(new InputStreamReader(istream));

            String line;
            while((line = reader.readLine()) != null) asset.append(line.trim());
        } catch (IOException e) {
            // After an IOException, any text already appended stays in asset and is still handed
            // to the parser below.
            AppLog.debug(TAG, e.getMessage());

        } finally{
            // reader is still null when open itself throws, so close is only attempted on a reader
            // that exists.
            if(reader != null){
                try{
					reader.close();
				}catch(IOException ex){
					
				}
            }
		}

        // An empty asset skips parsing entirely, so every field keeps its earlier value.
        if (asset.length() > 0) {
            try {
                JSONObject content = new JSONObject(asset.toString());
                // getJSONObject throws when "default" is absent, so no field below is assigned.
                // optJSONObject returns null for an unlisted model, which sends every lookup to
                // the defaults.
                JSONObject defObj = content.getJSONObject("default");
                JSONObject clsObj = content.optJSONObject(Build.MODEL);

                adjust = readConsumption(defObj, clsObj, "adjust");
                superRate = readConsumption(defObj, clsObj, "super_rate");
                battery = readConsumption(defObj, clsObj, "btty");
                // idleTime and idleConsume both read the same "idle" key.
                idleTime = readConsumption(defObj, clsObj, "idle");
                idleConsume = readConsumption(defObj, clsObj, "idle");
                sleepConsume = readConsumption(defObj, clsObj, "sleep");
                wifiConsume = readConsumption(defObj, clsObj, "wifi");
				wifiWork = readConsumption(defObj, clsObj, "wwork");
                syncConsume = readConsumption(defObj, clsObj, "sync");
				bluetoothConsume = readConsumption(defObj, clsObj, "bluetooth");
				bluetoothWork = readConsumption(defObj, clsObj, "bwork");
				vibrator = readConsumption(defObj, clsObj, "vibrator");
				autoRotate = readConsumption(defObj, clsObj, "autorotate");
				brightness = readConsumption(defObj, clsObj, "brightness");
                radio = readConsumption(defObj, clsObj, "radio");
				radioWork = readConsumption(defObj, clsObj, "rwork");
                dataConsume = readConsumption(defObj, clsObj, "data");
				dataWork = readConsumption(defObj, clsObj, "dwork");
                gpsConsume = readConsumption(defObj, clsObj, "gps");
				gpsWork = readConsumption(defObj, clsObj, "gpswork");
                mp3Consume = readConsumption(defObj, clsObj, "mp3");
                videoConsume = readConsumption(defObj, clsObj, "video");
                enduranceConsume = readConsumption(defObj, clsObj, "endurance");
                chargeTime = readConsumption(defObj, clsObj, "chargetime");
                averageCurrent = readConsumption(defObj, clsObj, "accurrent");
            } catch (JSONException e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * A key missing from both objects logs an error and returns 0.
     */
    private static int readConsumption(JSONObject defaultObj, JSONObject classObj, String key) {
        try {
            // The model entry wins only when it has the key. For example, a model with "wifi":120
            // over a default "wifi":100 gives 120, while a key the model lacks comes from
            // "default".
            if (classObj != null && classObj.has(key)) return classObj.getInt(key);
            else return defaultObj.getInt(key);
        } catch (JSONException e) {
            Log.e("DeviceConsumptions", e.getMessage(), e);
            // A returned 0 looks the same as a configured 0, so callers cannot tell that a key was
            // missing.
            return 0;
        }
    }
}
