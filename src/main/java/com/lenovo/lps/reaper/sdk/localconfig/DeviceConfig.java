/*
 * Collects device facts in init(context): screen size from the default display, IMSI and line
 * number from TelephonyManager, a device id and its type from PlusUtil.DeviceIdentify, lowercase
 * country and language from the default Locale, and OS version, model and manufacturer from Build.
 * A separate assigned device id is held in memory and mirrored in two stores, the system setting
 * "AssignedDeviceId" and the file "/LenReaper/did" written through AnalyticsTrackerUtils. That id
 * is read lazily, and the two stores are reconciled on that first read. init must run before the
 * assigned-id methods, because they use the context it saves.
 */
package com.lenovo.lps.reaper.sdk.localconfig;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.Locale;

/**
 * mobile device configuration.
 */
public class DeviceConfig {

    private static final String TAG = "DeviceConfig";

    private String resolution;

    private String phoneNumber;

    private Locale locale;

    private String deviceId;

    private String deviceIdType;

    private String osVersion;

    private String country;

    private String language;

    private String deviceModel;

    private String manufacture;

    /**
     * Cache of the assigned id. Null means not loaded, and a load that finds nothing leaves it
     * null, so each later call tries the stores again.
     */
    private String assignedDeviceId;

    private String imsi;

    private Context context;

    public String getResolution() {
        return resolution;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getAssignedDeviceId() {
        if (assignedDeviceId != null) {
            return assignedDeviceId;
        } else {
            assignedDeviceId = readAssignedDeviceId();
            return assignedDeviceId;
        }
    }

    public String getImsi() {
        return imsi;
    }

    /**
     * init this device config.
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Unlike the telephony step below, errors here are not caught and propagate to the caller
        // of init.
        wm.getDefaultDisplay().getMetrics(dm);
        resolution = new StringBuilder().append(dm.widthPixels).append("")
                .append(dm.heightPixels).toString();

        // Telephony errors, such as a SecurityException when the permission is missing, are
        // logged, and imsi and phoneNumber may then stay null. A null line number is stored as
        // "0".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
            phoneNumber = tm.getLine1Number();
            if (phoneNumber == null) {
                phoneNumber = "0";
            }
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage());
        }

        // The identifier helper is initialized before its type and id are read.
        PlusUtil.DeviceIdentify.initialDeviceIdentify(context);
        deviceIdType = PlusUtil.DeviceIdentify.getDeviceIdType();
        deviceId = PlusUtil.DeviceIdentify.getDeviceID();

        locale = Locale.getDefault();
        // Example: a default Locale of en_US gives country "us" and language "en".
        country = (Locale.getDefault().getCountry() == null ? ""
                : Locale.getDefault().getCountry().toLowerCase());
        language = (Locale.getDefault().getLanguage() == null ? ""
                : Locale.getDefault().getLanguage().toLowerCase());

        osVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        manufacture = Build.MANUFACTURER;

        // Sanitizes seven fields and turns null into an empty string; phoneNumber, imsi and
        // deviceIdType are left as read.
        replaceInvalidCharacter();

        if (TLog.isTestMode()) {
            TLog.i(TAG, deviceIdType + "; " + deviceId
                    + "; " + resolution + "; "
                    + osVersion + "; " + locale
                    + "; " + country
                    + "; " + language
                    + "; " + deviceModel
                    + "; " + manufacture);
        }
    }

    /**
     * save the assigned device id.
     * @param deviceId: the assigned device id
     */
    public void saveAssignedDeviceId(String deviceId) {
        // Updates the cache first, then both stores. A null id skips the system setting but is
        // still handed to the file write.
        assignedDeviceId = deviceId;
        saveAssignedDeviceIdInSystemSettings(deviceId);
        saveAssignedDeviceIdInStorage(deviceId);
    }

    private void saveAssignedDeviceIdInSystemSettings(String deviceId) {
        if (deviceId != null) {
            TLog.i(TAG, "save device id into system settings.");
            try {
                // A SecurityException, raised when the app may not write system settings, is
                // logged, and the caller still writes the file copy.
                Settings.System.putString(context.getContentResolver(), "AssignedDeviceId",
                        deviceId);
            } catch (SecurityException e) {
                TLog.e(TAG, e.getMessage());
            }
        }
    }

    private void saveAssignedDeviceIdInStorage(String deviceId) {
        TLog.i(TAG, "save device id into storage.");
        AnalyticsTrackerUtils.writeSDCard("/LenReaper/did",
                deviceId);
    }

    /**
     * The settings value wins. Settings "A" and file "B": writes "A" to the file and returns "A".
     * Settings "A" and no file: writes "A" to the file. Settings null and file "B": writes "B" to
     * the setting and returns "B". Both null: returns null and writes nothing.
     */
    private String readAssignedDeviceId() {
        String idFromSystemSettings = readAssignedDeviceIdFromSystemSettings();
        String idFromStorage = readAssignedDeviceIdFromStorage();

        // the system settings value wins; the other store is synced from whichever one has it
        String ret = idFromSystemSettings;
        if (idFromSystemSettings != null
                && (idFromStorage == null || !idFromSystemSettings.equals(idFromStorage))) {
            saveAssignedDeviceIdInStorage(idFromSystemSettings);
        } else if (idFromStorage != null && idFromSystemSettings == null) {
            saveAssignedDeviceIdInSystemSettings(idFromStorage);
            ret = idFromStorage;
        }

        return ret;
    }

    private String readAssignedDeviceIdFromSystemSettings() {
        String ret = Settings.System.getString(
                context.getContentResolver(), "AssignedDeviceId");
        TLog.i(TAG, "read device id from system settings: " + ret);
        return ret;
    }

    private String readAssignedDeviceIdFromStorage() {
        byte[] content = AnalyticsTrackerUtils
                .readSDCardFileContent("/LenReaper/did");
        String ret = null;
        if (content != null) {
            // Bytes are decoded with the platform default charset.
            ret = new String(content);
            TLog.i(TAG, "read device id from sd card: " + ret);
        }
        return ret;
    }

    private void replaceInvalidCharacter() {
        osVersion = (osVersion == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(osVersion));
        deviceModel = (deviceModel == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(deviceModel));
        manufacture = (manufacture == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(manufacture));
        resolution = (resolution == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(resolution));
        language = (language == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(language));
        country = (country == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(country));
        deviceId = (deviceId == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(deviceId));
    }
}
