/*
 * Runs a battery check-up screen that reports on background processes, brightness, screen timeout,
 * Bluetooth, GPS, Wi-Fi and mobile data, and lets the user change each one. onCreate draws the
 * battery gauge, registers StateReceiver for system and app broadcasts, and starts CheckTask,
 * which counts clearable packages on a worker thread and posts message 2 to UpdateHandler so every
 * row is filled in on the UI thread. Clicks change settings through ModeSettings or start process
 * cleaning through AppClearTask. The one-key flow records the remaining battery time first, and
 * the receiver's ONE_KEY_KILL_PROGRESS branch then applies the brightness and timeout changes and
 * shows the minutes gained. The click handler and the receiver share manualCheck, cleanDone,
 * savedRemainTime and originalTimeout, and onDestroy cancels cleaning and unregisters the
 * receiver.
 */
package com.lenovo.safe.powercenter.exam;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.device.sim.SimManager;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.SmartSettingNewActiviy;
import com.lenovo.safe.powercenter.ui.gadget.BatteryVerticalMini;
import com.lenovo.safe.powercenter.util.AppClearTask;
import com.lenovo.safe.powercenter.util.AppCleanTools;
import com.lenovo.safe.powercenter.util.AppWhiteListUtility;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.PowerSavingManager;
import com.lenovo.safe.powercenter.util.PowerUtils;

import java.util.Set;

/**
 * Acts as its own click listener, so every button in the layout is routed through the single
 * onClick switch.
 */
public class ExamPanelActivity extends Activity implements View.OnClickListener {

    private ImageView returnButton;
    private Button processCheckButton;
    private Button brightnessButton;
    private Button timeoutButton;
    private Button bluetoothButton;
    private Button gpsButton;
    private Button wifiButton;
    private Button dataButton;
    private Button onekeyExamButton;
    private Button smartSettingButton;
    private TextView processCheckText;
    private TextView brightnessText;
    private TextView timeoutText;
    private TextView bluetoothText;
    private TextView wifiText;
    private TextView gpsText;
    private TextView dataText;
    private TextView enduranceText;
    private ProgressBar progressBar;

    /**
     * The one ModeSettings instance through which every mode value is read and written by key,
     * such as "timeout", "gps", "wifi", "bluetooth" and "data".
     */
    private ModeSettings settings = null;
    /**
     * Volatile because CheckTask writes it on a worker thread while onCreate reads it on the main
     * thread.
     */
    private volatile boolean dataReady = false;
    /**
     * The timeout level the timeout toggle and the one-key flow switch to; a starting level at or
     * below it disables the timeout button in onCreate, and updateTimeoutText shows the recovery
     * label for it.
     */
    private final int defaultTimeoutLevel = 2;

    private Handler handler = null;
    private BatteryMonitor batteryMonitor = null;
    private BatteryVerticalMini batteryView;
    /**
     * Starts at 100, so the first gauge animation in onCreate runs from 100 down to the current
     * level; only handler message 1 updates it afterwards.
     */
    private int lastBatteryLevel = 100;
    private TextView batteryLevelText;

    /**
     * These three values are compared with ModeSettings values and are what getWifiState and
     * getBluetoothState return.
     */
    private final int stateOn = 1;
    private final int stateOff = 0;
    private final int stateConnected = 2;
    private StateReceiver stateReceiver = null;
    private AppClearTask processCleaner = null;
    /**
     * Remaining time captured just before one-key cleaning; the receiver passes it to
     * PowerUtils.elapsedMinutes once cleaning reports progress. Index 0 is checked together with
     * index 1 for a zero reading.
     */
    private int savedRemainTime[] = null;
    /**
     * Timeout level read once in onCreate, before any click can change it, so the timeout toggle
     * can always switch back to it.
     */
    private int originalTimeout = 0;
    /**
     * Becomes true only in the receiver's one-key completion branch, after which a further one-key
     * click closes the screen instead of cleaning again.
     */
    private boolean cleanDone = false;

    private final String tag = "ExamPanelActivity";
    private final boolean reserved = false;
    /**
     * True while a clean started from the process row is running: one-key clicks are ignored
     * meanwhile, and the receiver only updates the process text and skips the one-key follow-up.
     */
    private boolean manualCheck = false;

    /**
     * Resets fields to their declared starting values; the framework creates activities through
     * this no-argument constructor.
     */
    public ExamPanelActivity() {
        returnButton = null;
        settings = null;
        dataReady = false;
        handler = null;
        batteryMonitor = null;
        bluetoothText = null;
        wifiText = null;
        gpsText = null;
        dataText = null;
        enduranceText = null;
        stateReceiver = null;
        processCleaner = null;
        savedRemainTime = null;
        originalTimeout = 0;
        cleanDone = false;
        manualCheck = false;
    }

    /**
     * Dispatches every click by view id; toggles write to ModeSettings, and most row texts are
     * refreshed later by broadcasts or handler messages rather than here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.return_button:
            finish();
            break;

        case R.id.onekeyexambtn:
            // Does nothing while a manual process clean is running, so the two clean flows never
            // overlap.
            if (!manualCheck) {
                if (!cleanDone) {
                    if (this == null) {
                        throw new IllegalArgumentException();
                    }

                    // Gets a baseline for the time-saved figure: if no saved time exists or it
                    // reads 0 hours and 0 minutes, EnduranceCalculator recomputes it and the saved
                    // value is read again.
                    int[] savedTime = RemainTimeHelper.getSavedTimeRemain(this);
                    if (savedTime == null || (savedTime[0] == 0 && savedTime[1] == 0)) {
                        new EnduranceCalculator(this).updateRemainTime();
                        savedTime = RemainTimeHelper.getSavedTimeRemain(this);
                    }

                    savedRemainTime = savedTime;
                    AppLog
                            .logToLogcat("ExamPanelActivity", "start cur time = " + System.currentTimeMillis() / 1000);
                    processCheckText.setText(getString(R.string.onekey_exam_cleaning));
                    // Cleaning continues in the receiver's ONE_KEY_KILL_PROGRESS branch, which
                    // uses savedRemainTime set just above.
                    processCleaner.startClean(this, 2);
                } else {
                    // A second press after the one-key clean has finished closes the screen.
                    finish();
                }
            }
            break;

        case R.id.processcheckbtn:
            // The flag is set before the clean starts so that the receiver's completion branch
            // resets it and returns early.
            manualCheck = true;
            processCheckText.setText(getString(R.string.onekey_exam_cleaning));
            processCleaner.startClean(this, 2);
            break;

        case R.id.brightnessbtn:
            // Flips smart brightness to the opposite of its current state, then redraws the row,
            // which swaps the open and close labels.
            settings.setBrightnessModulation(!settings.isBrightnessSmartOn());
            updateBrightnessText();
            break;

        case R.id.timeoutbtn:
            // Toggles between the original level and the default. For example, with an original
            // level of 4, the first click sees 4 equal to 4 and sets 2, and the next click sees 2
            // differing from 4 and restores 4.
            if (originalTimeout != settings.getModeStateValue("timeout")) {
                settings.setModeState("timeout", originalTimeout);
            } else {
                settings.setModeState("timeout", defaultTimeoutLevel);
            }
            updateTimeoutText();
            break;
        case R.id.bluetoothbtn:

            // The new value comes from PowerUtils.signOf applied to the current mode value; the
            // row text is not set here but by the receiver when the adapter's state broadcast
            // arrives.
            int btCur = settings.getModeStateValue("bluetooth");
            int bt = PowerUtils.signOf(btCur);
            settings.setModeState("bluetooth", bt);
            AnalyticsReporter.getInstance().trackSetWLAN(bt);
            break;

        case R.id.gpsbtn:
            int gpsCur = settings.getModeStateValue("gps");
            int gps = PowerUtils.signOf(gpsCur);
            settings.setModeState("gps", gps);
            AnalyticsReporter.getInstance().trackSetWLAN(gps);
            break;

        case R.id.wifibtn:
            int wifiCur = settings.getModeStateValue("wifi");
            int wifi = PowerUtils.signOf(wifiCur);
            settings.setModeState("wifi", wifi);
            AnalyticsReporter.getInstance().trackSetWLAN(wifi);
            break;

        case R.id.dataconnectbtn:

            // While airplane mode is on, data cannot be toggled, so only a toast is shown.
            if (stateOn == settings.getModeStateValue("airplane")) {
                Toast.makeText(this, getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            SimManager dataWrapper = new SimManager(this);
            // A data type below 1 gets the same toast and leaves the data setting untouched.
            if (dataWrapper.getDataType() < 1) {
                Toast.makeText(this, getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            // SimManager picks the next state from the current one, and message 3, sent 3000 ms
            // later, rereads the data mode so the row shows the state after the change has had
            // time to apply.
            int dataCur = dataWrapper.getDataConnectionState();
            int data = dataWrapper.nextState(dataCur);
            settings.setModeState("data", data);
            handler.sendEmptyMessageDelayed(3, 3000);
            break;

        case R.id.smartsettingbtn:

            Intent intentToAdvanced = new Intent(this, SmartSettingNewActiviy.class);
            startActivity(intentToAdvanced);
            break;

        default:
            break;
        }
    }

    /**
     * The order matters: views and listeners come first, then settings and the handler, which the
     * receiver posts to as soon as the sticky battery broadcast arrives after registration.
     * originalTimeout is captured, then the cleaner is created and the background check is
     * launched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onekey_exam);

        returnButton = (ImageView) findViewById(R.id.return_button);
        processCheckButton = (Button) findViewById(R.id.processcheckbtn);
        brightnessButton = (Button) findViewById(R.id.brightnessbtn);

        timeoutButton = (Button) findViewById(R.id.timeoutbtn);
        bluetoothButton = (Button) findViewById(R.id.bluetoothbtn);
        gpsButton = (Button) findViewById(R.id.gpsbtn);
        wifiButton = (Button) findViewById(R.id.wifibtn);
        dataButton = (Button) findViewById(R.id.dataconnectbtn);
        onekeyExamButton = (Button) findViewById(R.id.onekeyexambtn);
        smartSettingButton = (Button) findViewById(R.id.smartsettingbtn);
        processCheckText = (TextView) findViewById(R.id.processchecktext);
        brightnessText = (TextView) findViewById(R.id.brightnesstext);
        timeoutText = (TextView) findViewById(R.id.timeouttext);
        bluetoothText = (TextView) findViewById(R.id.bluetoothtext);
        gpsText = (TextView) findViewById(R.id.gpstext);
        wifiText = (TextView) findViewById(R.id.wifitext);
        dataText = (TextView) findViewById(R.id.dataconnecttext);

        returnButton.setOnClickListener(this);
        processCheckButton.setOnClickListener(this);
        brightnessButton.setOnClickListener(this);
        timeoutButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);
        wifiButton.setOnClickListener(this);
        dataButton.setOnClickListener(this);
        onekeyExamButton.setOnClickListener(this);
        smartSettingButton.setOnClickListener(this);

        settings = new ModeSettings(this);
        batteryView = (BatteryVerticalMini) findViewById(R.id.onekeybattery);
        handler = new UpdateHandler();
        batteryMonitor = BatteryMonitor.getInstance();
        batteryLevelText = (TextView) findViewById(R.id.battery_level);
        enduranceText = (TextView) findViewById(R.id.endurancetext);
        progressBar = (ProgressBar) findViewById(R.id.checkprogressBar);

        // Draws the battery text and gauge once at start; later updates arrive through handler
        // message 1.
        int batteryLevel = batteryMonitor.getLevel();
        boolean isIncharging = batteryMonitor.isCharging();
        showBatteryLevel(batteryLevel, batteryLevelText);
        batteryView.setCapacityDelimit(batteryLevel);
        batteryView.setCharging(isIncharging);
        // Animates from lastBatteryLevel (100 at this point) to the current level, for example
        // from 100 down to 57.
        batteryView.setCapacityAni(lastBatteryLevel, batteryLevel);

        stateReceiver = new StateReceiver();// The state changed monitor

        StateReceiver receiver = stateReceiver;
        // Actions not matched in StateReceiver.onReceive reach its final branch and change nothing
        // there.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_GPS_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_SYNC_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_SIM_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE");
        filter.addAction("com.lenovo.safe.powercenter.ONE_KEY_KILL_PROGRESS");
        filter.addAction("dataconnectoff");
        registerReceiver(receiver, filter);

        // Taken before any click can change the timeout, so it reflects the level the screen
        // opened with.
        originalTimeout = settings.getModeStateValue("timeout");
        if (settings.getModeStateValue("timeout") <= defaultTimeoutLevel) {
            timeoutButton.setEnabled(false); // already at or below the default level, nothing to optimize
        }

        updateDataState(settings.getModeStateValue("data"));
        enduranceText.setText(getString(R.string.onekey_exam_optimize_ing));
        processCleaner = new AppClearTask(this);

        // Starts the package scan whose result, sent as message 2, fills in every row and the
        // progress bar.
        if (!dataReady) {
            new CheckTask().execute();
        }
    }

    /**
     * Cancels any running clean and unregisters the receiver; setting both to null keeps a
     * repeated call from acting twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (processCleaner != null) {
            processCleaner.cancelClean(this);
            processCleaner = null;
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Refreshes the GPS and data rows whenever the screen returns to the foreground, for example
     * after the smart settings screen has been opened from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (settings.getModeStateValue("gps") == stateOn) {
            gpsText.setText(getString(R.string.onekey_exam_gps_opened));
            gpsButton.setText(getString(R.string.onekey_exam_close));
        } else {
            gpsText.setText(getString(R.string.onekey_exam_gps_closed));
            gpsButton.setText(getString(R.string.onekey_exam_open));
        }
        updateDataState(settings.getModeStateValue("data"));
    }

    /**
     * Shows the level as plain digits, red at 20 or below and white above, so 20 is red and 21 is
     * white; a null view is skipped.
     */
    public final void showBatteryLevel(int batteryLevel, TextView textView) {
        if (textView != null) {
            textView.setText(String.valueOf(batteryLevel));
            if (batteryLevel <= 20) {
                textView.setTextColor(getResources().getColor(R.color.red));
            } else {
                textView.setTextColor(getResources().getColor(android.R.color.white));
            }
        }
    }

    /**
     * Maps a data state code to row text and button label: -1 and 0 show closed, 1 shows opened, 2
     * shows SIM card 1 with a change label, and 3 shows SIM card 2; any other code leaves the row
     * as it was.
     */
    public final void updateDataState(int data) {
        switch (data) {
        case -1:
            dataText.setText(getString(R.string.onekey_exam_data_closed));
            dataButton.setText(getString(R.string.onekey_exam_open));
            break;
        case 0:
            dataText.setText(getString(R.string.onekey_exam_data_closed));
            dataButton.setText(getString(R.string.onekey_exam_open));
            break;
        case 1:
            dataText.setText(getString(R.string.onekey_exam_data_opened));
            dataButton.setText(getString(R.string.onekey_exam_close));
            break;
        case 2:
            dataText.setText(getString(R.string.onekey_exam_check) + getString(R.string.onekey_exam_simcard1)
                    + getString(R.string.onekey_exam_mobiledataconnect_opened));
            dataButton.setText(getString(R.string.onekey_exam_change));
            break;
        case 3:
            dataText.setText(getString(R.string.onekey_exam_check) + getString(R.string.onekey_exam_simcard2)
                    + getString(R.string.onekey_exam_mobiledataconnect_opened));
            dataButton.setText(getString(R.string.onekey_exam_close));
            break;
        default:
            break;
        }
    }

    // 0 = off, 1 = on but not connected, 2 = connected, connecting or no network info
    private int getBluetoothState() {

        // With the adapter on, connectivity's Bluetooth network info decides between on and
        // connected; if that info is null, control falls through to the final return.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo nwinfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
            if (nwinfo != null) {
                if ((nwinfo.getState() != NetworkInfo.State.CONNECTED)
                        && (nwinfo.getState() != NetworkInfo.State.CONNECTING)) {
                    return stateOn;
                } else {
                    return stateConnected;
                }
            }
        } else {
            return stateOff;
        }

        return stateConnected;
    }

    /**
     * Wi-Fi counts as on only in WIFI_STATE_ENABLED, so every other Wi-Fi state, including
     * enabling, returns stateOff. When enabled, a missing network info or a connected or
     * connecting state returns stateConnected, and any other state returns stateOn.
     */
    private int getWifiState() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            NetworkInfo nwinfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (nwinfo != null) {
                if ((nwinfo.getState() != NetworkInfo.State.CONNECTED)
                        && (nwinfo.getState() != NetworkInfo.State.CONNECTING)) {
                    return stateOn;
                } else {
                    return stateConnected;
                }
            } else {
                return stateConnected;
            }
        } else {
            return stateOff;
        }
    }

    /**
     * Turns the stored brightness level into a label (1 to 4 become 25% to 100% in quarters, 5
     * becomes auto) and picks the suffix and button label from whether smart brightness is on.
     */
    private void updateBrightnessText() {
        int brightness = settings.getModeStateValue("brightness");
        String per = null;
        switch (brightness) {

        case 5:
            per = "auto";
            break;
        case 1:
            per = "25%";
            break;
        case 2:
            per = "50%";
            break;
        case 3:
            per = "75%";
            break;
        case 4:
            per = "100%";
            break;
        default:
            break;
        }

        if (settings.isBrightnessSmartOn()) {
            brightnessText.setText(getString(R.string.onekey_exam_brighteness) + " " + per
                    + getString(R.string.onekey_exam_opened_smart_brightness));
            brightnessButton.setText(getString(R.string.onekey_exam_close));
        } else {
            brightnessText.setText(getString(R.string.onekey_exam_brighteness) + " " + per
                    + getString(R.string.onekey_exam_suggest_smart_brightness));
            brightnessButton.setText(getString(R.string.onekey_exam_open));
        }
    }

    /**
     * Converts the stored level to seconds through toTimeoutMillis divided by 1000, so a level
     * mapping to 30000 ms shows 30. Levels above the default get the optimize label and a
     * suggestion suffix, and others get the recovery label.
     */
    private void updateTimeoutText() {
        int timeout = settings.getModeStateValue("timeout");
        String second = String.valueOf(ModeSettings.ScreenTimeout.toTimeoutMillis(timeout) / 1000)
                + getString(R.string.second);
        if (timeout > defaultTimeoutLevel) {
            timeoutButton.setText(getString(R.string.onekey_exam_optimize));
            timeoutText.setText(getString(R.string.onekey_exam_sreen_time_out) + " " + second
                    + getString(R.string.onekey_exam_suggest_optimized));
        } else {
            timeoutButton.setText(getString(R.string.onekey_exam_recovery));
            timeoutText.setText(getString(R.string.onekey_exam_sreen_time_out) + " " + second);
        }
    }

    /**
     * Created on the main thread in onCreate, so every message runs on the UI thread: 1 redraws
     * the battery, 2 fills the rows after the package scan, and 3 redraws the data row.
     */
    private final class UpdateHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Remembers the level after drawing so the next animation starts from it, for
                // example 57 followed by 55 animates from 57 to 55.
                int batteryLevel = batteryMonitor.getLevel();
                boolean isIncharging = batteryMonitor.isCharging();
                showBatteryLevel(batteryLevel, batteryLevelText);
                batteryView.setCapacityDelimit(batteryLevel);
                batteryView.setCharging(isIncharging);
                batteryView.setCapacityAni(lastBatteryLevel, batteryLevel);
                lastBatteryLevel = batteryLevel;
                break;

            case 2:
                // The one-key button is swapped for the progress bar, and the bar is stepped from
                // 30 to 100 as each row is refreshed, all within this one message.
                onekeyExamButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(30);

                // arg1 is the clearable package count from CheckTask; a count of zero uses the
                // alternate wording.
                if (msg.arg1 > 0) {
                    processCheckText.setText(getString(R.string.onekey_exam_check_background) + " "
                            + String.valueOf(msg.arg1) + " " + getString(R.string.onekey_exam_consume_process));
                } else {
                    processCheckText.setText(getString(R.string.onekey_exam_check_background) + " "
                            + String.valueOf(msg.arg1) + " " + getString(R.string.onekey_exam_consume_process2));
                }

                if (settings.getModeStateValue("gps") == stateOn) {
                    gpsText.setText(getString(R.string.onekey_exam_gps_opened));
                    gpsButton.setText(getString(R.string.onekey_exam_close));
                } else {
                    gpsText.setText(getString(R.string.onekey_exam_gps_closed));
                    gpsButton.setText(getString(R.string.onekey_exam_open));
                }

                progressBar.setProgress(40);

                // When the Wi-Fi mode is on, both the on and the connected states show the opened
                // text; if the radio reports off, the existing text is left alone.
                if (settings.getModeStateValue("wifi") == stateOn) {
                    if (stateOn == getWifiState()) {
                        wifiText.setText(getString(R.string.onekey_exam_wifi_opened));
                    } else if (stateConnected == getWifiState()) {
                        wifiText.setText(getString(R.string.onekey_exam_wifi_opened));
                    }
                    wifiButton.setText(getString(R.string.onekey_exam_close));
                } else {
                    wifiText.setText(getString(R.string.onekey_exam_wifi_closed));
                    wifiButton.setText(getString(R.string.onekey_exam_open));
                }
                progressBar.setProgress(50);

                updateDataState(settings.getModeStateValue("data"));

                progressBar.setProgress(60);

                // When the mode is on, free or connected text follows getBluetoothState; a state
                // that matches neither leaves the text unchanged.
                if (settings.getModeStateValue("bluetooth") == stateOn) {
                    if (stateOn == getBluetoothState()) {
                        bluetoothText.setText(getString(R.string.onekey_exam_bluetooth_free));
                    } else if (stateConnected == getBluetoothState()) {
                        bluetoothText.setText(getString(R.string.onekey_exam_bluetooth_connected));
                    }
                    bluetoothButton.setText(getString(R.string.onekey_exam_close));
                } else {
                    bluetoothButton.setText(getString(R.string.onekey_exam_open));
                    bluetoothText.setText(getString(R.string.onekey_exam_bluetooth_closed));
                }

                progressBar.setProgress(70);

                int timeout = settings.getModeStateValue("timeout");
                String second = String.valueOf(ModeSettings.ScreenTimeout.toTimeoutMillis(timeout) / 1000)
                        + getString(R.string.second);
                // The suggestion suffix is added only when the level is above the default.
                if (timeout > defaultTimeoutLevel) {
                    timeoutButton.setText(getString(R.string.onekey_exam_optimize));
                    timeoutText.setText(getString(R.string.onekey_exam_sreen_time_out) + " " + second
                            + getString(R.string.onekey_exam_suggest_optimized));
                } else {
                    timeoutButton.setText(getString(R.string.onekey_exam_optimize));
                    timeoutText.setText(getString(R.string.onekey_exam_sreen_time_out) + " " + second);
                }

                progressBar.setProgress(80);

                updateBrightnessText();

                progressBar.setProgress(100);
                // Restores the one-key button, now labelled for cleaning, in place of the progress
                // bar.
                onekeyExamButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                onekeyExamButton.setText(getString(R.string.onekey_exam_one_key_clean));
                enduranceText.setText(getString(R.string.onekey_exam_battery_suggest_optimized));
                break;

            case 3:
                updateDataState(settings.getModeStateValue("data"));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Registered without its own handler, so onReceive runs on the main thread and can change
     * views directly; battery changes go through the handler, and every other action is handled
     * inline.
     */
    private final class StateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                handler.sendEmptyMessage(1);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // Only the final on and off states are acted on, so turning-on and turning-off
                // broadcasts are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    // Read once, so the same smart setting decides whether the monitor starts on
                    // ON or Bluetooth is stopped on OFF.
                    boolean smartOn = settings.isBtSmartOn();

                    // Each call queries the adapter and connectivity afresh, so the three checks
                    // can see different states.
                    if (stateOn == getBluetoothState()) {
                        bluetoothText.setText(getString(R.string.onekey_exam_bluetooth_opened));
                    } else if (stateConnected == getBluetoothState()) {
                        bluetoothText.setText(getString(R.string.onekey_exam_bluetooth_connected));
                    } else if (getBluetoothState() == stateOff) {
                        bluetoothText.setText(getString(R.string.onekey_exam_bluetooth_closed));
                    }

                    if (state == BluetoothAdapter.STATE_ON) {
                        bluetoothButton.setText(getString(R.string.onekey_exam_close));

                        if (smartOn) {
                            PowerSavingManager.getInstance().startBluetoothMonitor(ExamPanelActivity.this);
                        }
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        bluetoothButton.setText(getString(R.string.onekey_exam_open));

                        if (smartOn) {
                            PowerSavingManager.getInstance().stopBluetooth();
                        }
                    }
                }
            } else if ("com.lenovo.safe.powercenter.ONE_KEY_KILL_PROGRESS".equals(action)) {

                AppLog.logToLogcat("ExamPanelActivity", "Update UI cur time = " + System.currentTimeMillis() / 1000);
                // This is where the one-key flow started in onClick continues.
                processCheckText.setText(getString(R.string.onekey_exam_auto_clean));

                // A manual process check ends here, with the flag cleared and no setting changed.
                if (manualCheck) {
                    manualCheck = false;
                    return;
                }

                onekeyExamButton.setText(getString(R.string.onekey_exam_one_clean_complete));
                // One-key completion turns smart brightness on and toggles the timeout exactly as
                // the timeout button does.
                settings.setBrightnessModulation(true);
                updateBrightnessText();
                if (originalTimeout != settings.getModeStateValue("timeout")) {
                    settings.setModeState("timeout", originalTimeout);
                } else {
                    settings.setModeState("timeout", defaultTimeoutLevel);
                }
                updateTimeoutText();
                // Minutes between the saved and current remaining times, made positive: an elapsed
                // value of -15 shows as 15. A result of 0 is replaced by the value from
                // PowerUtils.randomDie().
                int optimizedMinutes = PowerUtils.elapsedMinutes(context, savedRemainTime);
                optimizedMinutes = Math.abs(optimizedMinutes);
                String saveTime = PowerUtils.formatDuration(context,
                        optimizedMinutes <= 0 ? PowerUtils.randomDie() : optimizedMinutes);
                // Current remaining time is shown as index 0 in hours and index 1 in minutes.
                int[] curRemainTime = RemainTimeHelper.getSavedTimeRemain(context);
                enduranceText.setText(getString(R.string.onekey_exam_save_time) + " " + saveTime
                        + getString(R.string.onekey_exam_endurance) + " " + curRemainTime[0]
                        + getString(R.string.hour) + curRemainTime[1] + getString(R.string.minute));
                // From now on, a one-key click closes the screen.
                cleanDone = true;
            } else if ("dataconnectoff".equals(action)) {
                // A missing extra defaults to 0, which shows the data row as closed.
                int datastate = intent.getIntExtra("datastate", 0);
                updateDataState(datastate);
            } else {
                // These checks are independent ifs, so a connectivity change and an
                // UPDATE_DATA_STATE broadcast both reread the data mode.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    updateDataState(settings.getModeStateValue("data"));
                }

                if ("com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action)) {
                    updateDataState(settings.getModeStateValue("data"));
                }

                // Redraws the Wi-Fi row with the same rules as handler message 2.
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

                    if (settings.getModeStateValue("wifi") == stateOn) {
                        if (stateOn == getWifiState()) {
                            wifiText.setText(getString(R.string.onekey_exam_wifi_opened));
                        } else if (stateConnected == getWifiState()) {
                            wifiText.setText(getString(R.string.onekey_exam_wifi_opened));
                        }
                        wifiButton.setText(getString(R.string.onekey_exam_close));
                    } else {
                        wifiText.setText(getString(R.string.onekey_exam_wifi_closed));
                        wifiButton.setText(getString(R.string.onekey_exam_open));
                    }
                }
            }
        }
    }

    /**
     * Runs the package scan off the main thread; results reach the UI only through a message to
     * the handler.
     */
    private final class CheckTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... args) {
            // Set at the start of the background run, before the scan begins.
            dataReady = true;

            // Counts clearable packages after the whitelist is applied; only the count is passed
            // on, in arg1.
            Set<String> killPkgs = AppCleanTools.getClearablePackagesWithWhitelist(ExamPanelActivity.this,
                    AppWhiteListUtility.getWhiteList(ExamPanelActivity.this));
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = killPkgs.size();
            msg.arg2 = 20;
            handler.sendMessage(msg);

            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }
}
