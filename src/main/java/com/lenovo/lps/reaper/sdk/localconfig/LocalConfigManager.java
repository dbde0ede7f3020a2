/*
 * Fronts the SDK's local settings: it owns one AppConfig, DeviceConfig, SDKConfig and UserConfig
 * and forwards each getter and setter to the object that holds the value. initialize() must run
 * before any other method except getApplicationContext, since the four fields stay null until then
 * and every other method dereferences one. Calling initialize() again replaces all four with fresh
 * objects, which discards values set earlier through the app setters.
 */
package com.lenovo.lps.reaper.sdk.localconfig;

import android.content.Context;

import java.util.Locale;

/**
 * local configuration manager.
 */
public class LocalConfigManager {

    /**
     * Passed to the init of AppConfig, DeviceConfig and SDKConfig; UserConfig.init takes no
     * context.
     */
    private final Context context;

    private AppConfig appConfig;

    private DeviceConfig deviceConfig;

    private SDKConfig sdkConfig;

    private UserConfig userConfig;

    public LocalConfigManager(Context context) {
        this.context = context;
    }

    /**
     * initialize this local configuration.
     */
    public void initialize() {
        // All four objects are created before any init runs, then initialized in the order app,
        // device, SDK, user. DeviceConfig.init does not catch errors from its display step; if
        // that step throws, sdkConfig and userConfig exist but are never initialized.
        appConfig = new AppConfig();
        deviceConfig = new DeviceConfig();
        sdkConfig = new SDKConfig();
        userConfig = new UserConfig();
        appConfig.init(context);
        deviceConfig.init(context);
        sdkConfig.init(context);
        userConfig.init();
    }
    
    /**
     * initialize the report url and configuration url.
     * @param reaperServerUrl, the customized reaper server url
     */
    public void initReportAndConfigurationUrl(String reaperServerUrl) {
        // Hands the custom server URL to SDKConfig; call it after initialize, which creates
        // sdkConfig.
        this.sdkConfig.initReportAndConfigurationUrl(reaperServerUrl);
    }

    public boolean isServerInfoExpried() {
        return sdkConfig.isServerInfoExpried();
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getVersionName() {
        return appConfig.getVersionName();
    }

    public int getVersionCode() {
        return appConfig.getVersionCode();
    }

    public String getApplicationToken() {
        return appConfig.getApplicationToken();
    }

    public String getChannel() {
        return appConfig.getChannel();
    }

    /**
     * App-level overrides go into the current AppConfig. Call them after initialize, since a later
     * initialize replaces that object.
     */
    public void setAppToken(String appToken) {
        appConfig.setAppToken(appToken);
    }

    /**
     * @param channel channel
     */
    public void setAppChannel(String channel) {
        appConfig.setChannel(channel);
    }

    /**
     * @param versionName  the apk version name
     */
    public void setAppVersionName(String versionName) {
        appConfig.setVersionName(versionName);
    }

    /**
     * @param versionCode  the apk version code
     */
    public void setAppVersionCode(int versionCode) {
        appConfig.setVersionCode(versionCode);
    }

    public String getResolution() {
        return deviceConfig.getResolution();
    }

    public String getPhoneNumber() {
        return deviceConfig.getPhoneNumber();
    }

    public Locale getLocale() {
        return deviceConfig.getLocale();
    }

    public String getDeviceId() {
        return deviceConfig.getDeviceId();
    }

    public String getDeviceIdType() {
        return deviceConfig.getDeviceIdType();
    }

    public String getOsVersion() {
        return deviceConfig.getOsVersion();
    }

    public String getLanguage() {
        return deviceConfig.getLanguage();
    }

    public String getCountry() {
        return deviceConfig.getCountry();
    }

    public String getDeviceModel() {
        return deviceConfig.getDeviceModel();
    }

    /**
     * The first call reads the system setting and the file copy, and may write to either to bring
     * them in line.
     */
    public String getAssignedDeviceId() {
        return deviceConfig.getAssignedDeviceId();
    }

    public String getImsi() {
        return deviceConfig.getImsi();
    }

    /**
     * Stores the id in memory, in the system setting and in the file copy.
     */
    public void saveAssignedDeviceId(String deviceId) {
        deviceConfig.saveAssignedDeviceId(deviceId);
    }

    public String getManufacture() {
        return deviceConfig.getManufacture();
    }

    public String getReportWithCompressUrl() {
        return sdkConfig.getReportWithCompressUrl();
    }

    public String getReportWithJointUrl() {
        return sdkConfig.getReportWithJointUrl();
    }

    public String getReportUrl() {
        return sdkConfig.getReportUrl();
    }

    public String getConfigUrl() {
        return sdkConfig.getConfigUrl();
    }
    
    public String getMessageUrl() {
        return sdkConfig.getMessageUrl();
    }

    public String getDidSyncUrl() {
        return sdkConfig.getDidSyncUrl();
    }

    public String getReaperServerhost() {
        return sdkConfig.getReaperServerhost();
    }

    public String getSdkVersion() {
        return sdkConfig.getSdkVersion();
    }

    public int getReaperServerPort() {
        return sdkConfig.getReaperServerPort();
    }

    public String getCustomReaperServer() {
        return sdkConfig.getCustomReaperServer();
    }

    public void saveServerInfo(String host, long ttl) {
        sdkConfig.saveServerInfo(host, ttl);
    }
    
    public String getUserId() {
        return userConfig.getUserId();
    }

    public String getUserIdClass() {
        return userConfig.getUserIdClass();
    }

    public void setUserId(String userId, String idClass) {
        userConfig.setUserId(userId, idClass);
    }

}
