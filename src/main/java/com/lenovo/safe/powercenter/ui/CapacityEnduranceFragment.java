/*
 * Shows battery level, a charge-or-remaining label, a battery graphic and a four-digit
 * remaining-time animation, keeping them current while the fragment is resumed. onViewCreated
 * binds the views and creates the handler and CapacityShorcutAssistor, which onResume needs, so
 * the lifecycle order matters. Each onResume registers a fresh PowerStateReceiver, sets the label
 * and starts the time animation; onPause unregisters it. A battery-changed broadcast is routed
 * through BatteryLevelHandler to redraw level, label and graphic, while the app's UPDATE_ actions
 * re-read the remaining time from preferences and restart the animation.
 */
package com.lenovo.safe.powercenter.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.ui.gadget.BatteryVertical;
import com.lenovo.safe.powercenter.ui.gadget.EnduranceAnimation;

public class CapacityEnduranceFragment extends Fragment {
	/**
	 * Message code posted by PowerStateReceiver on ACTION_BATTERY_CHANGED and handled in
	 * BatteryLevelHandler.
	 */
	private static final int BATTERY_REFRESH = 1;
	private BatteryVertical mBatteryView = null;
	private TextView mBatteryLevelView = null;
	private TextView mEnduranceLabel = null;

	private EnduranceAnimation mRemainTime = null;
	private BatteryMonitor mBatteryInfo = null;
	private Handler mHandler = null;

	private PowerStateReceiver mReceiver = null;
	private CapacityShorcutAssistor mSupportPowerCapa;
	/**
	 * Start point of the next capacity animation; it begins at 100, so the first refresh animates
	 * down from a full battery to the real level.
	 */
	private int oldBatteryLevel = 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The third inflate argument is false, so the inflated layout is not attached to the
		// container; the fragment manager adds it.
		return inflater.inflate(R.layout.capacity_endurance, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// mReceiver is set in every onResume before this runs, so the check only guards an onPause
		// with no prior resume.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver per resume, paired with the unregister in onPause.
		mReceiver = new PowerStateReceiver();
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery intent
		// right away and triggers one refresh after each resume.
		getActivity().registerReceiver(mReceiver, createReceiverFilter());
		// Relies on onViewCreated having already created mSupportPowerCapa and mBatteryInfo.
		mSupportPowerCapa.updateRemainTime(mBatteryInfo.isCharging(), mEnduranceLabel);
		refreshEndurance();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mBatteryInfo = BatteryMonitor.getInstance();
		mBatteryView = (BatteryVertical) view.findViewById(R.id.battery);
		mBatteryLevelView = (TextView) view.findViewById(R.id.battery_level);
		mEnduranceLabel = (TextView) view
				.findViewById(R.id.textview_period_lable);
		mRemainTime = (EnduranceAnimation) view
				.findViewById(R.id.layout_remaintime);
		mHandler = new BatteryLevelHandler();
		mSupportPowerCapa = new CapacityShorcutAssistor(getActivity());
	}

	/**
	 * Refreshes the remaining time display.
	 */
	public void refreshEndurance() {
		// Reads the stored remaining time, converts it to four display digits and animates them;
		// displayRemainTime does the same work for broadcasts.
		int[] batteryLifeTime = RemainTimeHelper.getRemainTimeFromPrefs(getActivity());
		int[] time = mRemainTime.convert2fourDigits(batteryLifeTime);
		mRemainTime.startRemainTimeAni(time);
	}

	/**
	 * An action added here only has an effect if PowerStateReceiver.onReceive also matches it.
	 */
	private IntentFilter createReceiverFilter() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mFilter.addAction("android.location.PROVIDERS_CHANGED");
		mFilter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_GPS_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_SYNC_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_SIM_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE");
		mFilter.addAction("com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE");
		return mFilter;
	}

	/**
	 * Called from PowerStateReceiver for each of the app's UPDATE_ actions.
	 */
	private void displayRemainTime() {
		int[] batteryLifeTime = RemainTimeHelper
				.getRemainTimeFromPrefs(getActivity());
		int[] time = mRemainTime.convert2fourDigits(batteryLifeTime);
		mRemainTime.startRemainTimeAni(time);
	}

	/**
	 * Created without a Looper argument in onViewCreated, so it runs on the main thread and may
	 * touch the views directly.
	 */
	private final class BatteryLevelHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case BATTERY_REFRESH:
				// Level and charging state come from the BatteryMonitor singleton, not from the
				// broadcast extras.
				int batteryLevel = mBatteryInfo.getLevel();
				boolean isIncharging = mBatteryInfo.isCharging();
				mSupportPowerCapa.updateBatteryLevel(batteryLevel,
						mBatteryLevelView);
				mSupportPowerCapa.updateRemainTime(isIncharging,
						mEnduranceLabel);

				mBatteryView.setCapacityDelimit(batteryLevel);
				mBatteryView.setCharging(isIncharging);
				// Animates from the previous level to the new one; with oldBatteryLevel 100 and a
				// new level 40, the bar runs 100 to 40 and 40 becomes the start point for the next
				// refresh.
				mBatteryView.setCapacityAni(oldBatteryLevel, batteryLevel);
				// Must follow the animation call, or the next refresh would animate from the
				// current level to itself.
				oldBatteryLevel = batteryLevel;
				break;
			}
		}
	}

	private final class PowerStateReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// Battery updates are deferred to the handler rather than drawn inside onReceive.
				mHandler.sendEmptyMessage(BATTERY_REFRESH);
			} else if ("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE"
					.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE"
							.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_SIM_STATE".equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_WIFI_STATE".equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_DATA_STATE"
							.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_GPS_STATE".equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE"
							.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_SYNC_STATE".equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE"
							.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE"
							.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE"
							.equals(action)
					|| "com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE"
							.equals(action)) {
				displayRemainTime();
			}
		}
	}

}
