/*
 * Works out and holds the server endpoints the SDK talks to, plus a few flags read from the app's
 * manifest meta-data. init must run first: it keeps the Context, then either builds every endpoint
 * from a custom server in the meta-data or falls back to the server, TTL and timestamp persisted
 * in the "ServerUrl" preferences. initReportAndConfigurationUrl derives all six endpoint URLs, the
 * host and the port from one base address. saveServerInfo replaces that base, rebuilds the
 * endpoints and persists the base with a fresh timestamp. isServerInfoExpried compares that
 * timestamp with the TTL, and the getters fall back to the default server when an endpoint was
 * never built.
 */
package com.lenovo.lps.reaper.sdk.localconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.net.MalformedURLException;
import java.net.URL;

class SDKConfig {
    
    private static final String TAG = "SDKConfig";
    
    private static final String REAPER_SERVER_CONTEXT_POST = "/reaper/server/post2";
    private static final String REAPER_SERVER_CONTEXT_JOINT = "/reaper/server/joint2";
    private static final String REAPER_SERVER_CONTEXT_REPORT = "/reaper/server/report2";
    private static final String REAPER_SERVER_CONTEXT_CONFIGURATION = "/reaper/server/config2";
    private static final String REAPER_SERVER_CONTEXT_MESSAGE = "/reaper/server/message2";
    private static final String REAPER_SERVER_CONTEXT_DEVICEID_SYNC = "/reaper/server/didsync"; 

    private String reportWithCompressUrl;
    private String reportWithJointUrl;
    private String reportUrl;
    private String configUrl;
    private String messageUrl;
    private String didSyncUrl; 
    private String reaperServerhost;
    private int reaperServerPort;
    /**
     * Server address from the "lenovo:customReaperServer" meta-data; when non-empty it replaces
     * the persisted server during init.
     */
    protected String customReaperServer;
    
    /**
     * Lifetime of the server info in seconds, counted from serverInfoUpdateTimestampMills, which
     * holds wall-clock milliseconds.
     */
    private long serverTTL;
    private long serverInfoUpdateTimestampMills;
    
    private String serverURL;
    private String sdkVersion;
    
    private boolean isForceUpdate;
    private boolean isTestMode;
    
    private Context context;

    
    /**
     * Must be called before saveServerInfo or initServerInfoFromFile, which both use the stored
     * Context. Any exception, such as a failed package lookup, is logged and skips the steps after
     * it, so the force-update and test-mode flags keep their defaults.
     */
    public void init(Context context) {
        try {
            this.context = context;
            PackageManager manager = context.getPackageManager();
            ApplicationInfo app =
                manager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            sdkVersion = "2.1.0";                
            customReaperServer = app.metaData
                .getString("lenovo:customReaperServer");
            // A custom server wins over persisted info, and the saved TTL and timestamp are then
            // not loaded; both stay 0, so isServerInfoExpried reports true.
            if (customReaperServer != null && customReaperServer.length() > 0) {
                initReportAndConfigurationUrl(customReaperServer);
            } else {
                initServerInfoFromFile();
            }
            isForceUpdate = app.metaData.getBoolean(
                "lenovo:forceUpdateConfig");
            ServerConfigManager.getInstance().setForceUpdate(isForceUpdate);
            
            isTestMode = app.metaData.getBoolean(
                "lenovo:isTestMode");
            // Test mode also decides whether the endpoint and save messages below are logged.
            TLog.setTestMode(isTestMode);
            
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds every endpoint from one base address. The URL is parsed before any field is assigned,
     * so a malformed address leaves all endpoints, host and port unchanged and only logs the
     * error.
     */
    public void initReportAndConfigurationUrl(String customReaperServer) {
        try {
        	String mReaperServerUrl = customReaperServer;
            if(mReaperServerUrl.endsWith("/")){
            	mReaperServerUrl = mReaperServerUrl.substring(0,mReaperServerUrl.length()-1);
            }
            URL serverUrl = new URL(mReaperServerUrl);
            reportWithCompressUrl = new StringBuilder(mReaperServerUrl)
                    .append(REAPER_SERVER_CONTEXT_POST).toString();
            reportWithJointUrl = new StringBuilder(mReaperServerUrl)
                    .append(REAPER_SERVER_CONTEXT_JOINT).toString();
            reportUrl = new StringBuilder(mReaperServerUrl)
                    .append(REAPER_SERVER_CONTEXT_REPORT).toString();
            configUrl = new StringBuilder(mReaperServerUrl)
                    .append(REAPER_SERVER_CONTEXT_CONFIGURATION).toString();
            messageUrl = new StringBuilder(mReaperServerUrl)
            .append(REAPER_SERVER_CONTEXT_MESSAGE).toString();
    		didSyncUrl = new StringBuilder(mReaperServerUrl)
    		.append(REAPER_SERVER_CONTEXT_DEVICEID_SYNC).toString();
            reaperServerhost = serverUrl.getHost();
            reaperServerPort = serverUrl.getPort() == -1 ? 80 : serverUrl.getPort();
            
            if(TLog.isTestMode()) {
        	TLog.i(TAG, "reportWithCompressUrl: " + reportWithCompressUrl.toString());
        	TLog.i(TAG, "reportJointUrl: " + reportWithJointUrl.toString());
        	TLog.i(TAG, "reportUrl: " + reportUrl.toString());
        	TLog.i(TAG, "configUrl: " + configUrl.toString());
        	TLog.i(TAG, "didSyncUrl: " + didSyncUrl.toString());
            }
        } catch (MalformedURLException e) {
            TLog.e(TAG, "initReportAndConfigurationUrl. " + e.getMessage());
        }
    }
    
    /**
     * Expired only when whole elapsed seconds strictly exceed the TTL. With a TTL of 3600,
     * 3,600,999 ms elapsed divides to 3600 and is not expired, while 3,601,000 ms is. A TTL and
     * timestamp of 0, as when nothing was saved, report expired.
     */
    public boolean isServerInfoExpried() {
        long serverInfoPostPoneMills = System.currentTimeMillis() - this.serverInfoUpdateTimestampMills;
        // serverTTL is in seconds
        if (serverInfoPostPoneMills / 1000 > serverTTL) {
            return true;
        }
        return false;
    }
    
    /**
     * Updates TTL, server and timestamp in memory and rebuilds the endpoints before persisting, so
     * the new server is used even if the commit fails. commit writes synchronously, and its result
     * only decides which message is logged.
     */
    public void saveServerInfo(String server, long ttl) {
        serverTTL = ttl;
        serverURL = server;
        serverInfoUpdateTimestampMills = System.currentTimeMillis();
        initReportAndConfigurationUrl(serverURL);
        SharedPreferences settings = context.getSharedPreferences("ServerUrl",
                Context.MODE_PRIVATE);
        boolean succ = settings.edit()
            .putString("Server", server)
            .putLong("TTL", ttl)
            .putLong("TIMESTAMP", serverInfoUpdateTimestampMills).commit();
        if(succ){
            if(TLog.isTestMode()) {
                TLog.d(TAG, "ServerUrl Has Saved: "+server);
            }
        }else{
            TLog.w(TAG, "ServerUrl Save Failed.");
        }
    }

    /**
     * Missing keys default to TTL 0, timestamp 0 and the default server, so a device with nothing
     * saved uses that server and reports its info as expired.
     */
    public void initServerInfoFromFile() {
        SharedPreferences serverSharedPreferences = context.getSharedPreferences(
                "ServerUrl", Context.MODE_PRIVATE);
        serverTTL = serverSharedPreferences.getLong("TTL", 0);
        serverURL = serverSharedPreferences.getString("Server",
                "http://reaper-server.example");
        serverInfoUpdateTimestampMills = serverSharedPreferences.getLong("TIMESTAMP", 0);
        initReportAndConfigurationUrl(serverURL);
    }

    /**
     * Falls back to the default server when no base address was ever parsed, and keeps that value
     * until initReportAndConfigurationUrl overwrites it.
     */
    public String getReportWithCompressUrl() {
        if (reportWithCompressUrl == null) {
            reportWithCompressUrl = new StringBuilder(
                    "http://reaper-server.example").append(REAPER_SERVER_CONTEXT_POST).toString();
        }
        return reportWithCompressUrl;
    }
    
    public String getReportWithJointUrl() {
        if (reportWithJointUrl == null) {
            reportWithJointUrl = new StringBuilder(
                    "http://reaper-server.example").append(REAPER_SERVER_CONTEXT_JOINT).toString();
        }
        return reportWithJointUrl;
    }
    
    public String getReportUrl(){
        if (reportUrl == null) {
            reportUrl = new StringBuilder(
                    "http://reaper-server.example").append(REAPER_SERVER_CONTEXT_REPORT).toString();
        }
        return reportUrl;
    }
    
    public String getConfigUrl() {
        if (configUrl == null) {
            configUrl = new StringBuilder(
                    "http://reaper-server.example").append(REAPER_SERVER_CONTEXT_CONFIGURATION).toString();
        }
        return configUrl;
    }
    
    /**
     * Unlike the other getters, the fallback here is returned without being stored, so the field
     * stays null.
     */
    public String getMessageUrl(){
        if(messageUrl == null){
            return new StringBuilder("http://reaper-server.example")
            .append(REAPER_SERVER_CONTEXT_MESSAGE).toString();
        }
        return messageUrl;
    }
    
    public String getDidSyncUrl() {
    	if (didSyncUrl == null) {
    		didSyncUrl = new StringBuilder("http://reaper-server.example").append(REAPER_SERVER_CONTEXT_DEVICEID_SYNC).toString();
    	}
    	return didSyncUrl;
    }

    /**
     * Null until a base address has been parsed.
     */
    public String getReaperServerhost() {
        return reaperServerhost;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
    
    public boolean isTestMode(){
        return this.isTestMode;
    }
    
    /**
     * 0 until a base address has been parsed, and 80 when the address names no port.
     */
    public int getReaperServerPort() {
        return reaperServerPort;
    }

    public String getCustomReaperServer() {
        return customReaperServer;
    }
}
