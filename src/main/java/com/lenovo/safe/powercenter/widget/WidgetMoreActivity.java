/*
 * Shows a panel of eight quick-setting tiles: Wi-Fi, mobile data, brightness, rotation, Bluetooth,
 * CPU, screen timeout and vibration. Each tile's state is read from and written through one
 * ModeSettings instance. A click changes the stored value and then redraws only that tile through
 * its update method, while onResume redraws every tile. Wi-Fi and Bluetooth tiles are drawn from
 * cached fields (wifiOn, bluetoothState) rather than re-read on each draw. A broadcast receiver
 * refreshes the Wi-Fi cache and forwards Bluetooth adapter states to a Handler on the main thread.
 */
package com.lenovo.safe.powercenter.widget;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.PowerUtils;

public class WidgetMoreActivity extends Activity
{
	private LinearLayout wifiLayout;
	private ImageView wifiIcon;
	/**
	 * Cached Wi-Fi state that updateWifiIcon draws from. It is set from WifiManager in onCreate
	 * and replaced by the UPDATE_WIFI_STATE broadcast; the Wi-Fi click handler writes the setting
	 * but does not touch this field.
	 */
	private boolean wifiOn;
	private TextView wifiText;

	private LinearLayout dataLayout;
	private ImageView dataIcon;
	private TextView dataText;

	private LinearLayout brightnessLayout;
	private ImageView brightnessIcon;
	private TextView brightnessText;

	private LinearLayout rotateLayout;
	private ImageView rotateIcon;
	private TextView rotateText;

	private LinearLayout bluetoothLayout;
	private ImageView bluetoothIcon;
	private TextView bluetoothText;
	/**
	 * Cached Bluetooth mode value passed to updateBluetoothIcon. It is read in onCreate,
	 * overwritten by the Bluetooth click handler, and reused by onResume and the handler for
	 * adapter states 10 and 12.
	 */
	int bluetoothState;

	private LinearLayout cpuLayout;
	private ImageView cpuIcon;
	private TextView cpuText;

	private LinearLayout timeoutLayout;
	private ImageView timeoutIcon;
	private TextView timeoutText;

	private LinearLayout vibrationLayout;
	private ImageView vibrationIcon;
	private TextView vibrationText;

	/**
	 * Null means not registered; onResume registers it at most once and onDestroy unregisters it
	 * and clears the field.
	 */
	private StateReceiver stateReceiver;
	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main Looper
	 * and handleMessage can touch views.
	 */
	private StateHandler messageHandler;

	private ModeSettings modeSetting;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.logToLogcat("ddd","widgetMoreActivity onCreate");
		setContentView(R.layout.widget_shortcut);
		modeSetting = new ModeSettings(this);
		
		messageHandler = new StateHandler();
		// "wifi" is the value of Context.WIFI_SERVICE.
		WifiManager wifiManager = (WifiManager) getSystemService("wifi");
		wifiOn = wifiManager.isWifiEnabled();
		bluetoothState = modeSetting.getModeStateValue("bluetooth");
		AppLog.logToLogcat("ddd", "in initValue bluetooth = "
				+ bluetoothState);
		wifiLayout = (LinearLayout) findViewById(R.id.widget_shortcut_wifi_layout);
		wifiIcon = (ImageView) findViewById(R.id.widget_shortcut_wifi);
		wifiText = (TextView) findViewById(R.id.widget_wifi_text);

		dataLayout = (LinearLayout) findViewById(R.id.widget_shortcut_data_layout);
		dataIcon = (ImageView) findViewById(R.id.widget_shortcut_data);
		dataText = (TextView) findViewById(R.id.widget_data_text);

		brightnessLayout = (LinearLayout) findViewById(R.id.widget_shortcut_brightness_layout);
		brightnessIcon = (ImageView) findViewById(R.id.widget_shortcut_brightness);
		brightnessText = (TextView) findViewById(R.id.widget_brightness_text);

		rotateLayout = (LinearLayout) findViewById(R.id.widget_shortcut_rotate_layout);
		rotateIcon = (ImageView) findViewById(R.id.widget_shortcut_rotation);
		rotateText = (TextView) findViewById(R.id.widget_rotate_text);

		bluetoothLayout = (LinearLayout) findViewById(R.id.widget_shortcut_bluetooth_layout);
		bluetoothIcon = (ImageView) findViewById(R.id.widget_shortcut_bluetooth);
		bluetoothText = (TextView) findViewById(R.id.widget_bluetooth_text);

		cpuLayout = (LinearLayout) findViewById(R.id.widget_shortcut_cpu_layout);
		cpuIcon = (ImageView) findViewById(R.id.widget_shortcut_cpu);
		cpuText = (TextView) findViewById(R.id.widget_cpu_text);

		timeoutLayout = (LinearLayout) findViewById(R.id.widget_shortcut_timeout_layout);
		timeoutIcon = (ImageView) findViewById(R.id.widget_shortcut_timeout);
		timeoutText = (TextView) findViewById(R.id.widget_timeout_text);

		vibrationLayout = (LinearLayout) findViewById(R.id.widget_shortcut_vibration_layout);
		vibrationIcon = (ImageView) findViewById(R.id.widget_shortcut_vibration);
		vibrationText = (TextView) findViewById(R.id.widget_vibration_text);

		// One shared listener serves all eight tiles and tells them apart by view id, so each id
		// here must have a case in clickListener.
		wifiLayout.setOnClickListener(clickListener);
		dataLayout.setOnClickListener(clickListener);
		brightnessLayout.setOnClickListener(clickListener);
		rotateLayout.setOnClickListener(clickListener);
		bluetoothLayout.setOnClickListener(clickListener);
		cpuLayout.setOnClickListener(clickListener);
		timeoutLayout.setOnClickListener(clickListener);
		vibrationLayout.setOnClickListener(clickListener);
	}

	public void onDestroy()
	{
		super.onDestroy();
		// Registration happens in onResume but removal only here, so the receiver keeps listening
		// while the activity is paused.
		if (stateReceiver != null)
		{
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	public void onResume()
	{
		super.onResume();
		AppLog.logToLogcat("ddd","widgetMoreActivity onResume");
		// Guard against registering the same receiver again on every resume.
		if (stateReceiver == null)
		{
			stateReceiver = new StateReceiver();
			StateReceiver receiver = stateReceiver;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE");
			registerReceiver(receiver, filter);
		}

		// Every tile is redrawn on resume because the settings may have changed while the panel
		// was hidden.
		updateWifiIcon();
		updateDataIcon();
		updateBrightnessIcon();
		updateRotateIcon();
		updateBluetoothIcon(bluetoothState);
		updateCpuIcon();
		updateTimeoutIcon();
		updateVibrationIcon();
	}

	private void updateWifiIcon()
	{

		// On draws the "on" icon with blue text; off draws the "off" icon with black text.
		if (wifiOn)
		{
			AppLog.logToLogcat("ddd", "wifi is on status == "
					+ wifiOn);
			wifiIcon.setImageResource(R.drawable.shortcut_wifi_on);
			wifiText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
		} else
		{
			AppLog.logToLogcat("ddd", "wifi is off status == "
					+ wifiOn);
			wifiIcon.setImageResource(R.drawable.shortcut_wifi_off);
			wifiText.setTextColor(getResources().getColor(
					R.color.black_settingtext));
		}
	}

	private void updateDataIcon()
	{
		int value = modeSetting.getModeStateValue("data");
		// Only 1 counts as on; any other value, including errors, is drawn as off.
		if (value == 1)
		{
			dataIcon.setImageResource(R.drawable.shortcut_data_on);
			dataText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
		} else
		{
			dataIcon.setImageResource(R.drawable.shortcut_data_off);
			dataText.setTextColor(getResources().getColor(
					R.color.black_settingtext));
		}
	}

	private void updateBrightnessIcon()
	{
		int state = modeSetting.getModeStateValue("brightness");
		// States map as 1 to min with black text, 2 to 30%, 3 to 60%, 4 to max and 5 to auto, each
		// with blue text. Any other value keeps the min icon and leaves the text color as it was.
		int brightnessImageId = R.drawable.shortcut_brightness_min;

		if (state == 1)
		{
			brightnessText.setTextColor(getResources().getColor(
					R.color.black_settingtext));
		} else if (state == 2)
		{
			brightnessText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
			brightnessImageId = R.drawable.shortcut_brightness_30percent;
		} else if (state == 3)
		{
			brightnessText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
			brightnessImageId = R.drawable.shortcut_brightness_60percent;
		} else if (state == 4)
		{
			brightnessText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
			brightnessImageId = R.drawable.shortcut_brightness_max;
		} else if (state == 5)
		{
			brightnessText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
			brightnessImageId = R.drawable.shortcut_brightness_auto;
		}
		brightnessIcon.setImageResource(brightnessImageId);
	}

	private void updateRotateIcon()
	{
		// 1 gives the on icon with blue text and 0 the off icon with black text. Any other value
		// shows the off icon and leaves the text color unchanged.
		int rotateImageId = R.drawable.shortcut_rotation_off;
		int value = modeSetting.getModeStateValue("autorotate");
		if (value == 1)
		{
			rotateText.setTextColor(getResources()
					.getColor(R.color.blue_settingtext));
			rotateImageId = R.drawable.shortcut_rotation_on;
		} else if (value == 0)
		{
			rotateText.setTextColor(getResources().getColor(
					R.color.black_settingtext));
		}

		rotateIcon.setImageResource(rotateImageId);
	}

	private void updateBluetoothIcon(int bluetooth)
	{
		AppLog.logToLogcat("ddd",
				"in showWidgetShortcutBluetooth bluetooth =" + bluetooth);
		int bluetoothImageId;
		// 1 gives the on icon with blue text. Every other value shows the off icon, but only 0
		// sets the text black.
		if (bluetooth == 1)
		{
			AppLog.logToLogcat("ddd", "bluetooth is on status = " + bluetooth);
			bluetoothText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
			bluetoothImageId = R.drawable.shortcut_bluetooth_on;
		} else
		{
			bluetoothImageId = R.drawable.shortcut_bluetooth_off;
			if (bluetooth == 0)
			{
				AppLog.logToLogcat("ddd", "bluetooth is off status = "
						+ bluetooth);
				bluetoothText.setTextColor(getResources().getColor(
						R.color.black_settingtext));
			}
		}
		bluetoothIcon.setImageResource(bluetoothImageId);
	}

	private void updateCpuIcon()
	{
		// Unlike the other tiles, the CPU state is a boolean query rather than a numeric mode
		// value.
		boolean isCpuEnable = modeSetting.isCpuFreqSmartOn();
		
		int cpuImageId;
		if (isCpuEnable)
		{
			cpuImageId = R.drawable.shortcut_cpu_set_on;
			cpuText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
		} else
		{
			cpuImageId = R.drawable.shortcut_cpu_set_off;
			cpuText.setTextColor(getResources().getColor(
					R.color.black_settingtext));
		}
		cpuIcon.setImageResource(cpuImageId);
	}

	private void updateTimeoutIcon()
	{
		int timeout = modeSetting.getModeStateValue("timeout");
		// Text is blue for every value. 1–4 map to 15 s, 30 s, 2 min and 10 min, and any other
		// value falls back to the 15 s icon.
		int timeoutImageId = R.drawable.shortcut_timeout_15s;
		timeoutText.setTextColor(getResources().getColor(
				R.color.blue_settingtext));
		if (timeout == 1)
		{
			timeoutImageId = R.drawable.shortcut_timeout_15s;
		} else if (timeout == 2)
		{
			timeoutImageId = R.drawable.shortcut_timeout_30s;
		} else if (timeout == 3)
		{
			timeoutImageId = R.drawable.shortcut_timeout_2m;
		} else if (timeout == 4)
		{
			timeoutImageId = R.drawable.shortcut_timeout_10m;
		}

		timeoutIcon.setImageResource(timeoutImageId);
	}

	private void updateVibrationIcon()
	{
		int vibration = modeSetting.getModeStateValue("vibrator");
		// Only 0 and 1 change anything; other values leave both icon and text as they were.
		if (vibration == 1)
		{
			vibrationIcon.setImageResource(R.drawable.shortcut_vibration_on);
			vibrationText.setTextColor(getResources().getColor(
					R.color.blue_settingtext));
		} else if (vibration == 0)
		{
			vibrationIcon.setImageResource(R.drawable.shortcut_vibration_off);
			vibrationText.setTextColor(getResources().getColor(
					R.color.black_settingtext));
		}
	}

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{

		public final void onClick(View view)
		{
			switch (view.getId()) {
			case R.id.widget_shortcut_wifi_layout:
				int currentState = modeSetting.getModeStateValue("wifi");
				// The new value comes from PowerUtils.signOf on the stored value; the same pattern
				// serves data, rotation, Bluetooth and vibration.
				int state = PowerUtils.signOf(currentState);
				modeSetting.setModeState("wifi", state);
				updateWifiIcon();
				break;
			case R.id.widget_shortcut_data_layout:
				currentState = modeSetting.getModeStateValue("data");
				state = PowerUtils.signOf(currentState);
				modeSetting.setModeState("data", state);
				updateDataIcon();
				break;
			case R.id.widget_shortcut_brightness_layout:
				currentState = modeSetting.getModeStateValue("brightness");
				// Cycles 1→2→3→4→5→1. Example: 3 becomes 4, and 5 wraps to 1. Values below 1 are
				// also incremented, so 0 becomes 1, while anything above 5 stays at 0.
				state = 0;
				if (currentState < 5)
				{
					state = currentState + 1;
				} else if (currentState == 5)
				{
					state = 1;
				}
				modeSetting.setModeState("brightness", state);
				updateBrightnessIcon();
				break;
			case R.id.widget_shortcut_timeout_layout:
				currentState = modeSetting.getModeStateValue("timeout");
				// Cycles 1→2→3→4→1; a value above 4 becomes 0, which updateTimeoutIcon draws with
				// the 15 s icon.
				state = 0;
				if (currentState < 4)
				{
					state = currentState + 1;
				} else if (currentState == 4)
				{
					state = 1;
				}
				modeSetting.setModeState("timeout", state);
				updateTimeoutIcon();
				break;
			case R.id.widget_shortcut_rotate_layout:
				currentState = modeSetting.getModeStateValue("autorotate");
				state = PowerUtils.signOf(currentState);
				modeSetting.setModeState("autorotate", state);
				updateRotateIcon();
				break;
			case R.id.widget_shortcut_bluetooth_layout:
				currentState = modeSetting.getModeStateValue("bluetooth");
				state = PowerUtils.signOf(currentState);
				// The cache is updated before redrawing because updateBluetoothIcon draws from the
				// value it is passed, not from a fresh read.
				bluetoothState = state;
				modeSetting.setModeState("bluetooth", state);

				// Reads the setting back after writing, to compare the stored value with the
				// computed one.
				AppLog.logToLogcat("ddd", "bluetoothCur  = "
						+ currentState
						+ " bluetooth = "
						+ state
						+ "  mModeSetting.getState(ModeBaseConfig.BLUETOOTH) = "
						+ modeSetting.getModeStateValue("bluetooth"));
				updateBluetoothIcon(bluetoothState);
				break;
			case R.id.widget_shortcut_cpu_layout:
				boolean isCpuFreqEnable = modeSetting.isCpuFreqSmartOn();
				// Writes 1 to enable when currently off and 0 to disable when on, then redraws
				// from a fresh isCpuFreqSmartOn query.
				modeSetting.setCpuFreqSwitch(!isCpuFreqEnable ? 1 : 0);
				updateCpuIcon();
				break;
			case R.id.widget_shortcut_vibration_layout:
				currentState = modeSetting.getModeStateValue("vibrator");
				state = PowerUtils.signOf(currentState);
				modeSetting.setModeState("vibrator", state);
				updateVibrationIcon();
				break;
			}
		}
	};

	/**
	 * Registered without a Handler, so onReceive runs on the main thread.
	 */
	private final class StateReceiver extends BroadcastReceiver
	{

		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE".equals(action))
			{
				// A missing extra is treated as Wi-Fi off.
				wifiOn = intent.getBooleanExtra("wifi_state", false);
				updateWifiIcon();
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				int state = adapter.getState();
				AppLog.logToLogcat("ddd",
						(new StringBuilder())
								.append("receiver bluetooth changed action state is ")
								.append(state).toString());
				// Adapter state is passed to messageHandler with what = 1 and arg1 = state,
				// instead of updating views here.
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = state;
				messageHandler.sendMessage(msg);
			}
		}
	}

	private final class StateHandler extends Handler
	{

		public final void handleMessage(Message msg)
		{
			// arg1 holds a BluetoothAdapter state: 10 off, 11 turning on, 12 on, 13 turning off.
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				// Both transitional states (11 and 13) show the "on" icon and leave the text color
				// unchanged.
				case 11:
					bluetoothIcon
							.setImageResource(R.drawable.shortcut_bluetooth_on);
					break;
				case 10:
				case 12:
					// Off and on redraw from the cached bluetoothState, not from the adapter state
					// in arg1.
					updateBluetoothIcon(bluetoothState);
					break;
				case 13:
					bluetoothIcon
							.setImageResource(R.drawable.shortcut_bluetooth_on);
					break;
				}

			// Case 1 falls through to here, which only breaks, so the fall-through has no effect.
			default:
				break;
			}
		}

		/**
		 * The no-argument Handler constructor binds to the Looper of the creating thread.
		 */
		private StateHandler()
		{
		}

	}

}
