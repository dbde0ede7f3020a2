/*
 * Runs startup work once per process, beginning in onCreate. onCreate records the static instance,
 * stores the network feature value and starts four background threads: root acquisition, jar
 * copying, log trimming and InitThread. It then migrates two legacy preference keys on the main
 * thread before initializing analytics. InitThread fills the database tables for modes and charge
 * times, applies the screen intercept whitelist and feature defaults, and starts the services
 * last. The threads run concurrently with each other and with the rest of onCreate, so none of
 * their results can be assumed when onCreate returns.
 */
package com.lenovo.safe.powercenter;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.endurance.DeviceConsumption;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.endurance.PowerChargeDatabase;
import com.lenovo.safe.powercenter.endurance.ScreenInterceptProxy;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.server.ServiceLauncher;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.util.AppWhiteListUtility;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.JarUpgradeUtility;
import com.lenovo.safe.powercenter.util.ModeXmlLoader;
import com.lenovo.safe.powercenter.util.MultiSimHelper;
import com.lenovo.safe.powercenter.util.PowerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowerCenterApplication extends Application {
    private static final String TAG = "Application";

    /**
     * Set only in onCreate, so getInstance returns null before the framework has created the
     * application.
     */
    private static Application instance;

    /**
     * The top level activity.
     */
    private Activity activity;

    /**
     * Contains information about the window.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    
    /**
     * Returns the instance of this application.
     */
    public static PowerCenterApplication getInstance() {
        // The cast holds because the only assignment stores this class's own instance.
        return (PowerCenterApplication) instance;
    }
    
    /**
     * Sets the top level activity for this application.
     */
    public final void setActivity(Activity mActivity) {
        activity = mActivity;
    }
    
    /**
     * Returns the user interface's window layout.
     */
    public final WindowManager.LayoutParams getLayoutParams() {
        // Hands out the one shared params object, so a change made by one caller is seen by every
        // other.
        return layoutParams;
    }
    
    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.info(TAG, "Application started.");
        instance = this;
        
        final Context context = getApplicationContext();
        
        ClassicModeAssistor.setLauncherEnabled(context, false);
        
        // Stores the network feature state unless it is already enabled.
        final int FEATURE_ENABLE_NETWORK_STATE = PrefsUtil.FeaturePrefs.getFeatureInt(this, 
                "enable_network", Integer.MIN_VALUE);
        // MIN_VALUE marks a missing key. Any stored value other than 1, including 0 or -1, is
        // recomputed on every start, while 1 is kept for good. The recomputed value may itself be
        // -1 when no source answered.
        if (FEATURE_ENABLE_NETWORK_STATE != 1) {
            int network = new NetFeatureEnabler(this).getNetwork();
            PrefsUtil.putInt(getSharedPreferences("featurePrefs", Context.MODE_PRIVATE).edit(), 
                    "enable_network", network);
        }

        AppWhiteListUtility.refreshWhiteListFlag(this);
        
        BatteryMonitor.getInstance().loadSettings(this);

        // get root authorization at application startup
        Thread rootThread = new Thread(new Runnable() {
            public void run(){
                  // Looper.prepare gives this worker thread its own Looper, which Android requires
                  // before a Handler can be created on it; the loop itself is never run.
                  Looper.prepare();
                  RootTools.acquireRoot(context);
                  try {
                      // After a 500 ms pause, root acquisition is retried once if it was not
                      // obtained. An interrupt only prints the trace, and the check still happens.
                      Thread.sleep(500);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
                  if(!RootTools.isObtainRoot()){
                        RootTools.acquireRoot(context);
                    }
              }
            });
        rootThread.start();
        
        // Copies the bundled jar files to the private files directory in the background.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both jars are copied in this order on this one thread, and updateRootServiceJar
                // runs only after both copies have finished or failed.
                copyAssetToFile("power.jar");
                copyAssetToFile("rootservice.jar");
                
                JarUpgradeUtility.updateRootServiceJar(context);
            }
        }).start();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.trimLogs(context);
            }
        }).start();
        
        // InitThread starts before the preference migration below, so the two can overlap.
        new InitThread().start();
        
        // Replaces the legacy preference keys with the current ones.
        if (context != null) {
            SharedPreferences preferences = 
                    context.getSharedPreferences("smartPrefs",
                    Context.MODE_APPEND);
            SharedPreferences.Editor editor = preferences.edit();
            // The old boolean becomes an int under the new key: true is written as 1 and false as
            // 0.
            if (preferences.contains("BuPowerRootSuccess")) {
                AppLog.logToLogcat(TAG, "Replace BuPowerRootSuccess propertity");
                boolean rooted = preferences.getBoolean("BuPowerRootSuccess", false);
                // The removal goes first, so the commit in PrefsUtil writes it with the new key.
                editor.remove("BuPowerRootSuccess");
                PrefsUtil.putInt(editor, "buVersionChecked", rooted ? 1 : 0);
            }
            if (preferences.contains("BuPkgDisabled")) {
                AppLog.logToLogcat(TAG, "Replace BuPkgDisabled propertity");
                // The meaning flips: a value of true (disabled) is written as appEnableSwitch
                // false, and vice versa.
                boolean disabled = preferences.getBoolean("BuPkgDisabled", false);
                editor.remove("BuPkgDisabled");
                PrefsUtil.putBoolean(editor, "appEnableSwitch", !disabled);
            }
        }
        
        // Runs last on the main thread, after all background threads have been started.
        AnalyticsReporter.getInstance().initialize(context); // Initialize the client.
    }

    /* (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.info(TAG, "onLowMemory");
    }
    
    /**
     * Copies the given asset into the private files directory, replacing an
     * existing copy. A partially written file is deleted on failure.
     */
    private void copyAssetToFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException();
        }
        File file = new File(getFilesDir() + "/" + fileName);
        // If an existing copy cannot be deleted, the method returns and leaves that file
        // untouched.
        if (file.exists() && !file.delete()) {
            return;
        }
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = getResources().getAssets().open(fileName);
            // Copies in 8192-byte chunks. read returns -1 only at the end of the asset, and a
            // short read writes just the bytes received.
            byte[] buffer = new byte[8192];
            output = new FileOutputStream(file);
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            try {
                // Output is closed before input. Both are null-checked because either open may
                // have failed.
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
    
    /**
     * Performs the startup initialization in a background thread.
     */
    private final class InitThread extends Thread {
        @Override
        public void run() {
            final Context context = getApplicationContext();
            
            final SharedPreferences pref = context.getSharedPreferences(
                    "smartPrefs", Context.MODE_PRIVATE);
            // -1 means a single-SIM device or no matching SIM. In that case any id stored earlier
            // is left as it was.
            final long dataSubscriberId = getSimSubscriberId(context);
            if(dataSubscriberId != -1){
                PrefsUtil.putLong(pref.edit(), 
                        "dataSubscriberId", dataSubscriberId);
            }
            
            // Load the global consumption configurations.
            DeviceConsumption.loadConsumptionConfig(context);
            
            // Rebuilds the mode infos unless all four modes are stored.
            final ModeInfoDao modeDao = new ModeInfoDao(context);
            final int modeCount = modeDao.countModeInfos();
            // Exactly four rows are expected, one per mode inserted below, and any other count
            // rebuilds the table. For example, 3 rows are cleared and all four are inserted again,
            // while 0 rows skip the clear.
            if (modeCount != 4) {
                // If exists, clear old data.
                if (modeCount > 0) {
                    modeDao.clearTable("mode_infos");
                }
                
                insertModeInfo(context, "mode_alarm");
                insertModeInfo(context, "mode_radio");
                insertModeInfo(context, "mode_net");
                insertModeInfo(context, "mode_mine");
            }
            
            // Fills the AC charge table with the estimated charge time of each percent.
            final PowerChargeDatabase database = new PowerChargeDatabase(context);
            final int AVERAGE_CHARGE_CURRENT = DeviceConsumption.averageCurrent;
            // A complete table has 102 rows: percents 0 to 100, plus a second row for 100 with
            // consume 0. With 101 rows only that trailing row is added, and any other count
            // inserts all 102.
            if (database.countRows("ac_table") != 102) {
                if (database.countRows("ac_table") == 101) {
                    ContentValues values = new ContentValues();
                    values.put("percent", 100);
                    values.put("consume", 0);
                    database.insert("ac_table", values);
                } else {
                    ContentValues[] entries = new ContentValues[101];
                    
                    long calculatedValue;
                    
                    double ratio = 1.2;
                    final int TOTAL_BATTERY = DeviceConsumption.getBattery();
                    for (int index = 0; index <= 100; index++) {
                        ContentValues values = new ContentValues();
                        
                        if (index == 0) {
                            values.put("percent", 0);
                            values.put("consume", 0);
                        } else {
                            // Each percent from 1 to 90 gets the same integer value, battery *
                            // 3600 / (current * 100). For example, battery 2000 and current 1000
                            // give 7200000 / 100000 = 72.
                            calculatedValue = (TOTAL_BATTERY * 3600) / (AVERAGE_CHARGE_CURRENT * 100);
                            if (index > 90) {
                                // Above 90 the base is scaled by a ratio that grows by a factor of
                                // 1.2 per step. With base 72, percent 91 gets 72 * 1.2 = 86,
                                // percent 92 gets 72 * 1.44 = 103, and percent 100 gets 72 *
                                // 1.2^10, about 445.
                                calculatedValue = (long) (calculatedValue * ratio);
                                ratio *= 1.2;
                            }
                            values.put("percent", index);
                            values.put("consume", calculatedValue);
                        }
                        
                        entries[index] = values;
                    }
                    // Row 0 carries consume 0, so only percents 1 to 100 add time.
                    database.insertAll("ac_table", entries);
                    
                    ContentValues values = new ContentValues();
                    values.put("percent", 100);
                    values.put("consume", 0);
                    // This extra percent-100 row with consume 0 brings the count to 102.
                    database.insert("ac_table", values);
                }
                
            }
            // Fills the USB charge table the same way with a fixed current of 500.
            if (database.countRows("usb_table") != 102) {
                if (database.countRows("usb_table") == 101) {
                    ContentValues values = new ContentValues();
                    values.put("percent", 100);
                    values.put("consume", 0);
                    database.insert("usb_table", values);
                } else {
                    ContentValues[] entries = new ContentValues[101];
                    
                    long calculatedValue;
                    
                    double ratio = 1.2;
                    final int TOTAL_BATTERY = DeviceConsumption.getBattery();
                    for (int index = 0; index <= 100; index++) {
                        ContentValues values = new ContentValues();
                        
                        if (index == 0) {
                            values.put("percent", 0);
                            values.put("consume", 0);
                        } else {
                            // Uses the same scheme with the current fixed at 500. For example,
                            // battery 2000 gives 7200000 / 50000 = 144 per percent before the
                            // scaling above 90.
                            calculatedValue = (TOTAL_BATTERY * 3600) / (500 * 100);
                            if (index > 90) {
                                calculatedValue = (long) (calculatedValue * ratio);
                                ratio *= 1.2;
                            }
                            values.put("percent", index);
                            values.put("consume", calculatedValue);
                        }
                        
                        entries[index] = values;
                    }
                    database.insertAll("usb_table", entries);
                    
                    ContentValues values = new ContentValues();
                    values.put("percent", 100);
                    values.put("consume", 0);
                    database.insert("usb_table", values);
                }
            }
            
            // The whitelist version is checked before the default list is synchronized.
            AppWhiteListUtility.checkWhiteListVersion(context);
            AppWhiteListUtility.syncDefaultWhiteList(context);
            
            final ScreenInterceptProxy proxy = new ScreenInterceptProxy();
            final List<String> whiteList = new ArrayList<String>(1);
            // With interception on, flag 1 is sent with a list holding only the phone package.
            // Otherwise, flag 0 goes with an empty list.
            if (new ModeSettings(context).isInterceptScreenOn()) {
                whiteList.add("com.android.phone");
                proxy.submitWhiteList(context, 1, whiteList);
            } else {
                proxy.submitWhiteList(context, 0, whiteList);
            }
            
            BatteryMonitor.getInstance().getCurrentLevel();
        
            // Runs after the consumption config and both charge tables above have been prepared.
            new EnduranceCalculator(context).updateRemainTime();
            
            SharedPreferences recordPreferences = context.getSharedPreferences("recordPrefs", 
                    Context.MODE_PRIVATE);
            ModeSettings modeSettings = new ModeSettings(context);
            // Records the current mobile service state under sim_state in recordPrefs.
            PrefsUtil.putBoolean(recordPreferences.edit(), "sim_state", modeSettings.isMobileServiceOn());
            
            //Reset feature default value when version changed.
            int currentVersionCode = PowerUtils.getVersionCode(context);
            // Acts only on a changed version code: the new code is stored first. Then
            // initFeatureDefaults sets all three idle detectors to true, unless its init flag is
            // set and all three keys already exist.
            if (modeSettings.getVersionCode() != currentVersionCode) {
                modeSettings.setVersionCode(currentVersionCode);
                IdleDetectorFeatures.initFeatureDefaults(context);
            }
            // Starts all the services.
            ServiceLauncher.startAllServices(context);
        }
        
        /**
         * Insert mode info into database.
         * 
         * @param modeName
         *          The mode name string.
         * @return Returns the result of the insertion, or -1 if no settings were found for the mode.
         */
        private int insertModeInfo(Context context, String modeName) {
                Map<String, Integer> modeMap = null;
                
                // Each mode draws its values from a different source. The custom mode copies the
                // current states with airplane forced to 0, the net mode uses built-in defaults,
                // and the others load by name from XML.
                if ("mode_mine".equals(modeName)) {
                    AppLog.logToLogcat(TAG, "powercenterapplication: init custom mode value");
                    ModeSettings settings = new ModeSettings(context);
                    modeMap = settings.getCurrentModeStates();
                    modeMap.put("airplane", 0);
                    
                } else if (modeName.equals("mode_net")) {
                    modeMap = SettingUtils.getDefaultModeSettings();
                } else {
                    modeMap = ModeXmlLoader.loadModeSettings(context, modeName);
                }
                // No values means no row is written.
                if (modeMap == null) {
                    return -1;
                }
                    
                ContentValues contentValues = new ContentValues();
                contentValues.put("mode_name", modeName);
                
                // Ids are fixed per mode name, 1 to 4 in the order run inserts them. An
                // unrecognised name keeps id 0.
                int modeId = 0;
                if ("mode_alarm".equals(modeName)) {
                    modeId = 1;
                } else if ("mode_radio".equals(modeName)) {
                    modeId = 2;
                } else if ("mode_net".equals(modeName)) {
                    modeId = 3;
                } else if ("mode_mine".equals(modeName)) {
                    modeId = 4;
                }
                
                contentValues.put(BaseColumns._ID, modeId);
                // Each map key is written as a column name, with its value.
                for (Map.Entry<String, Integer> entry : modeMap.entrySet()) {
                    AppLog.logToLogcat(TAG, "powercenterapplication: init custom mode value result: key==" 
                            + entry.getKey() + "||||value= " + String.valueOf(entry.getValue()));
                    contentValues.put(entry.getKey(), entry.getValue());
                }
                
                return new ModeInfoDao(context).insert("mode_infos", contentValues);
            }
        
        
        private long getSimSubscriberId(Context context){
            
            if (context == null) {
                throw new IllegalArgumentException();
            }
            
            MultiSimHelper multiSimUtility = MultiSimHelper.getInstance(context);
            // Single-SIM devices never get an id.
            if(!multiSimUtility.isMultiSim()){
                return -1;
            }
            
            try {
                // The SIM list comes from a platform class through reflection. If the class,
                // method or fields are absent, the exception is caught below and -1 is returned.
                Class<?> c = Class.forName("android.provider.Telephony$SIMInfo");
                Method sims = c.getMethod("getInsertedSIMList", Context.class);
                List<?> ll = (List<?>) sims.invoke(null, context);
                int sim_count = ll.size();
                if(sim_count == 0){
                    return -1;
                }else if(sim_count == 1){
                    // With one inserted SIM, its mSimId is returned from the first and only list
                    // element.
                    for (Object obj : ll) {
                        Field simId1 = c.getField("mSimId");
                        return (Long)simId1.get(obj);
                    }
                }else{
                    String dataIccId = multiSimUtility.getDataSubscriberId();
                    String firstSlotIccId = multiSimUtility.getSubscriberId(0);
                    String secondSlotIccId = multiSimUtility.getSubscriberId(1);
                    int simSlot = -1;
                    
                    // Without a data ICC id, the first slot in READY state wins, slot 0 before
                    // slot 1. If neither is ready, simSlot stays -1.
                    if(dataIccId == null){
                        MultiSimHelper mSimHelper = MultiSimHelper.getInstance(getApplicationContext());
                        int sim1State = mSimHelper.getSimState(0);
                        if (sim1State == TelephonyManager.SIM_STATE_READY) {
                            simSlot = 0;
                        }else{
                            int sim2State = mSimHelper.getSimState(1);
                            if (sim2State == TelephonyManager.SIM_STATE_READY) {
                                simSlot = 1;
                            }
                        }
                    }else{
                        // The data id is matched by suffix against each slot's id, slot 0 first. A
                        // null slot id throws, and the method ends in -1.
                        if(dataIccId.endsWith(firstSlotIccId)){
                            simSlot = 0;
                        }else if(dataIccId.endsWith(secondSlotIccId)){
                            simSlot = 1;
                        }
                    }
                    
                    // The first SIMInfo whose mSlot equals the chosen slot supplies the id. If
                    // none matches, the method falls through to -1.
                    for (Object obj : ll) {
                        Field slot = c.getField("mSlot");
                        int mSlot = (Integer)slot.get(obj);
                        if(mSlot == simSlot){
                            Field simId1 = c.getField("mSimId");
                            return (Long)simId1.get(obj);
                        }
                    }
                }
               
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
           
            
            return -1;
        }
    }
}
