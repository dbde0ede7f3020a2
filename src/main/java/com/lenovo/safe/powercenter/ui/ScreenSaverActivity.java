/*
 * Shows a full-screen, title-less screen with the battery level and the time, and closes it on
 * certain events. onCreate builds the window and content, then registers ScreenReceiver, which
 * stays registered until onDestroy. onResume and onPause disable and re-enable the keyguard as a
 * pair, so the lock screen is held off only while this screen is in front. The screen finishes on
 * a view-change callback, on the stop-charging action, or when a phone-state or battery broadcast
 * finds the phone ringing.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.screensaver.HorizonalScrollLayout;
import com.lenovo.safe.powercenter.screensaver.ScreenSaverSplitLayout;
import com.lenovo.safe.powercenter.ui.gadget.OnViewChangeListener;

public class ScreenSaverActivity extends Activity implements OnViewChangeListener {
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private ScreenReceiver receiver = null;
    private ScreenSaverSplitLayout splitLayout = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature and window flags are set before setContentView, which Android requires
        // for requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The lock is only created here; it takes effect in onResume.
        mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("KeyguardLock");

        if (Build.VERSION.SDK_INT >= 15) {
            getWindow().getDecorView().setSystemUiVisibility(
                    2);
        }

        HorizonalScrollLayout screenSaverView = (HorizonalScrollLayout) getLayoutInflater().inflate(
                R.layout.screen_saver, null);

        Animation slide_left_in  = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);

        screenSaverView.setAnimation(slide_left_in);
        setContentView(screenSaverView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // refreshChargingInfo uses this field, so it must be looked up after setContentView and
        // before the receiver below, which may get the sticky battery broadcast at once.
        splitLayout = (ScreenSaverSplitLayout)findViewById(R.id.screen_saver_split_layout);

        receiver = new ScreenReceiver();
        registerReceiver(receiver, createFilter());
    }

    @Override
    public void onDestroy() {
        // The null check and reset keep unregisterReceiver from being called on a receiver that is
        // no longer registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the disableKeyguard call made in onResume, so the keyguard comes back whenever
        // this screen leaves the foreground.
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the level from BatteryMonitor instead of waiting for the next battery broadcast,
        // so the display is current as soon as the screen returns.
        refreshChargingInfo(BatteryMonitor.getInstance().getLevel());
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
        }
        AnalyticsReporter.getInstance().resumeTracking(this);
    }

    @Override
    public void OnViewChange(int view) {
        finish();
    }

    private void closeScreenSaver() {
        finish();
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.lenovo.safe.powercenter.action.STOP_CHARGING");
        return filter;
    }

    /**
     * Needs splitLayout, so it must not run before onCreate has looked it up; the clock is
     * refreshed on every battery update as well.
     */
    private void refreshChargingInfo(int level) {
        splitLayout.setBatteryLevel(level);
        splitLayout.updateTime();
    }

    final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.logToLogcat("ttt", "receiver action is " + action);
            if ("com.lenovo.safe.powercenter.action.STOP_CHARGING".equals(action)) {
                AppLog.logToLogcat("bbb", "receiver action discharging in ScreenSaverActivity");
                closeScreenSaver();
            } else if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // The call state is checked on every phone-state and battery broadcast, so a
                // ringing call closes the screen even when the broadcast is only a battery update.
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        closeScreenSaver();
                        break;
                    default:
                        break;
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Falls back to 0 when the extra is absent, so a broadcast without a level
                    // shows an empty battery.
                    int level  = intent.getIntExtra("level", 0);
                    refreshChargingInfo(level);
                }
            }
        }
    }
}
