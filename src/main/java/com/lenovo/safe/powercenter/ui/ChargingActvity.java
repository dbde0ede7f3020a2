/*
 * Shows the charging screen: a battery level view, three charging stage views, a remaining or
 * charge time readout, a screen saver switch and a calibration button. setChargeView inflates the
 * layout and binds every view; it runs in onCreate and again on each onResume, so the fields
 * always point at the latest views. onResume registers ChargingReceiver, and onPause unregisters
 * it and resets the remembered level. The receiver turns battery status and level into stage
 * states and a level animation, and redraws the remaining time when any of the app's state update
 * actions arrives.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.device.DeviceInfo;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.ui.gadget.ChargingBatteryView;
import com.lenovo.safe.powercenter.ui.gadget.ChargingView;
import com.lenovo.safe.powercenter.ui.gadget.EnduranceAnimation;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;

public class ChargingActvity extends BatteryActivity {
    /**
     * Stage views: lower is active below 80 percent, normal from 80 to 98, full at 99 and above.
     */
    private ChargingView mChargingLowerView, mChargingNormal, mChargingFullView;
    private Button batteryadjust = null;

    private ChargingBatteryView mBatteryView;

    private BatteryMonitor mBatteryInfo = null;
    private ChargingReceiver mReceiver;

    /**
     * Latch that lets a NOT_CHARGING status reset the views only once; it starts true and each
     * CHARGING status sets it true again.
     */
    private boolean mIsNotCharging = true;
    private ModeSettings mModeSetting = null;

    private EnduranceAnimation mRemainTimeAnimation;
    /**
     * Previous level, used as the start of the capacity animation; it starts at 100 and returns to
     * 100 on pause, so the first broadcast after resume animates from 100 to the current level.
     */
    private int mPowerLevel = 100;

    private TextView mPowerTime = null;
    private TextView mSwitcher = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView in setChargeView, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mModeSetting = new ModeSettings(this);

        mBatteryInfo = BatteryMonitor.getInstance();
        setChargeView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes setChargeView has bound these views.
        mRemainTimeAnimation.clearAnimation();
        mRemainTimeAnimation = null;

        mBatteryView.destroyDrawingCache();
        mBatteryView.destroy();
        mBatteryView = null;

        mPowerTime = null;

        destroyView(mChargingFullView);
        destroyView(mChargingLowerView);
        destroyView(mChargingNormal);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The null check keeps a second pause from unregistering twice, which Android rejects with
        // IllegalArgumentException.
        if (mReceiver != null)
        {
            unregisterReceiver(mReceiver);
            mReceiver = null;

            mPowerLevel = 100;
        }
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inflates the layout again, so views from the previous pass are replaced and the receiver
        // updates the new ones.
        setChargeView();

        if (mReceiver == null) {
            mReceiver = new ChargingReceiver();

            registerReceiver(mReceiver, createReceiverFilter());
        }

        // Sent after the receiver is registered, so any listed update that follows reaches it.
        this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));

        AnalyticsReporter.getInstance().resumeTracking(this);
    }

    /**
     * Each action here is handled in ChargingReceiver.onReceive: battery changes update the
     * stages, the twelve UPDATE_* actions redraw the remaining time and STOP_CHARGING is only
     * logged.
     */
    private IntentFilter createReceiverFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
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
        filter.addAction("com.lenovo.safe.powercenter.action.STOP_CHARGING");
        return filter;
    }

    private void destroyView(ChargingView v) {
        // findViewById may have returned null for a stage view.
        if (v != null) {
            v.destroy();
            v.destroyDrawingCache();
        }
    }
    
    private void displayRemainTime(){
        // Reads the stored remaining time and converts it to four digits before starting the
        // readout animation.
        int[] batteryLifeTime = RemainTimeHelper.getRemainTimeFromPrefs(this);
        int[] time = mRemainTimeAnimation.convert2fourDigits(batteryLifeTime);
        mRemainTimeAnimation.startRemainTimeAni(time);        
    }
    
    /**
     * true puts the battery view in charging mode with the charge time label; false shows the
     * remaining time label.
     */
    private void doChargeShow(boolean isCharge) {
        mBatteryView.setCharge(isCharge);
        if (isCharge) {
            mPowerTime
                    .setText(getResources().getString(R.string.battery_charge_time));
        } else {
            mPowerTime.setText(getString(R.string.battery_remain_time));
        }
    }

    private void setChargeView() {
        setContentView(R.layout.power_charge);

        mChargingLowerView = (ChargingView) findViewById(R.id.charging_low);
        mChargingNormal = (ChargingView) findViewById(R.id.charging_normal);
        mChargingFullView = (ChargingView) findViewById(R.id.charging_full);

        mBatteryView = (ChargingBatteryView) findViewById(R.id.charge_battery_show);
        // Seeds the level from BatteryMonitor before any battery broadcast arrives.
        mBatteryView.setCapacity(mBatteryInfo.getLevel());

        mPowerTime = (TextView) findViewById(R.id.power_charge_text);
        mRemainTimeAnimation = (EnduranceAnimation) findViewById(R.id.power_charge_remain);
        mSwitcher = (TextView) findViewById(R.id.screen_saver_switcher);
        mSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(ChargingActvity.this, ScreenSaverActivity.class));
            }
        });

        batteryadjust = (Button) findViewById(R.id.battery);
        batteryadjust.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
				Intent i = new Intent();
				i.setClassName("com.lenovo.safe.powercenter",
						"com.lenovo.safe.powercenter.battery.status.BatteryStatusActivity");
				startActivity(i);
            }
        });
        // The calibration button shows only when DeviceInfo reports that calibration is needed.
        if (!DeviceInfo.isBatteryCalibrationNeeded(this)) {
            batteryadjust.setVisibility(View.GONE);
        }
    }

    private void showScreenSaverSwitch(boolean isShown) {
        // Overrides the caller, so the switch stays hidden whenever ModeSettings.isUnsupported
        // returns true.
        if (ModeSettings.isUnsupported()) {
            isShown = false;
        }
        mSwitcher.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    private final class ChargingReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing status extra counts as UNKNOWN, which changes only the capacity.
                int status = intent
                        .getIntExtra(
                                BatteryManager.EXTRA_STATUS,
                                BatteryManager.BATTERY_STATUS_UNKNOWN);
                // The level comes from BatteryMonitor, not from the intent's level extra.
                int powerLevel = mBatteryInfo.getLevel();

                // update battery view
                mBatteryView.setCapacity(powerLevel);

                // ChargingView status: 0 not charging, 1 charging, 2 complete
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                    	mIsNotCharging = true;
                		doChargeShow(true);
                        showScreenSaverSwitch(true);

                        // Example: at 85 percent lower becomes 2 and normal 1; at 99 lower and
                        // normal become 2 and full 1; below 80 only lower is set, and the other
                        // stages keep their states.
                        if (powerLevel < 80) {
                            mChargingLowerView
                                    .setStatus(1);
                        } else if (powerLevel < 99) {
                            mChargingLowerView
                                    .setStatus(2);
                            mChargingNormal
                                    .setStatus(1);
                        } else {
                            mChargingLowerView
                                    .setStatus(2);
                            mChargingNormal
                                    .setStatus(2);
                            mChargingFullView
                                    .setStatus(1);
                        }
                        break;
                    // Full battery completes all three stages and switches the label back to the
                    // remaining time.
                    case BatteryManager.BATTERY_STATUS_FULL:
                        mChargingLowerView
                                .setStatus(2);
                        mChargingNormal.setStatus(2);
                        mChargingFullView
                                .setStatus(2);
                		doChargeShow(false);
                        showScreenSaverSwitch(false);
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        doChargeShow(false);
                        showScreenSaverSwitch(false);
                        mChargingLowerView
                                .setStatus(0);
                        mChargingNormal
                                .setStatus(0);
                        mChargingFullView
                                .setStatus(0);
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        // Resets only the first time after a charging status; later NOT_CHARGING
                        // broadcasts change nothing until charging resumes.
                        if (mIsNotCharging) {
                    		doChargeShow(false);
                        	showScreenSaverSwitch(false);
                            mChargingLowerView
                                    .setStatus(0);
                            mChargingNormal
                                    .setStatus(0);
                            mChargingFullView
                                    .setStatus(0);
                            mIsNotCharging = false;
                        }
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        break;
                }
                // Animates from the previous level to the new one, e.g. 100 to 57 right after a
                // resume, then remembers 57 for the next broadcast.
                mBatteryView.setCapacityAnim(mPowerLevel, powerLevel);

                mPowerLevel = powerLevel;

            } else if ("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_SIM_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_WIFI_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_GPS_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_SYNC_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE".equals(action)
                    || "com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE".equals(action)) {
                // Remaining time is redrawn only for these update actions, not for battery
                // broadcasts.
                displayRemainTime();
            } 
            
            // Checked separately from the chain above, so it is tested even when an earlier branch
            // matched.
            if ("com.lenovo.safe.powercenter.action.STOP_CHARGING".equals(action)) {
                AppLog
                .logToLogcat("bbb", "action receiver ACTION_STOP_SCREEN_SAVER ");
			}
        }
    }
}
