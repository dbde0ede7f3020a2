/*
 * Shows the battery level and charging state as two readiness indicators, and offers a button that
 * starts a battery calibration check. onResume starts BatteryRecalibrateService, registers a
 * receiver for battery-changed and recalibration-status broadcasts, and reads the stored
 * calibration status from system settings. The receiver writes the shared static level and
 * charging flag, then posts to the UI handler, which redraws the indicators and the button text. A
 * button tap picks a warning dialog from level and charging state; accepting the check dialog
 * saves a flag through PreferenceStore, which later status updates read back.
 */
package com.lenovo.safe.powercenter.battery.status;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;

public class BatteryStatusActivity extends BatteryActivity {
	
	/**
	 * Static, so the value outlives a single instance; only the receiver writes it, and the
	 * handler, click listener and setButtonStatus read it.
	 */
	static boolean isCharging = false;
	
	/**
	 * Whole-number percentage set by the receiver; it starts at 100, so before the first broadcast
	 * the low-power test (below 15) is false.
	 */
	static int batteryLevel = 100;
	
	TextView secondTitleTxt;
	TextView firstLayoutText;
	private ImageView lowPowerImage;
	LinearLayout secondTitleLayout;
	TextView secondTitleText;
	private ImageView insertPowerImage;
	ImageView returnImage;
	Button turnButton;
	
	private Context context;
	
	/**
	 * Runs on the main thread: message 0 follows a battery-changed broadcast and redraws both
	 * indicators, message 1 carries a recalibration status in arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// These views are null only until onCreate binds them, so an early message does
				// nothing.
				if(firstLayoutText != null && secondTitleText != null){
					// 15 percent is the class-wide threshold; below it the low-power indicator is
					// lit and made clickable.
					if(batteryLevel < 15){
						lowPowerImage.setImageResource(R.drawable.low_power_b);
						firstLayoutText.setFocusable(true);
						firstLayoutText.setClickable(true);
						firstLayoutText.setActivated(true);
					}else{
						lowPowerImage.setImageResource(R.drawable.low_power_d);
						firstLayoutText.setClickable(false);
						firstLayoutText.setFocusable(false);
						firstLayoutText.setActivated(false);
					}
					if(isCharging){
						insertPowerImage.setImageResource(R.drawable.link_b);
						secondTitleText.setFocusable(true);
						secondTitleText.setClickable(true);
						secondTitleText.setActivated(true);
					}else{
						insertPowerImage.setImageResource(R.drawable.link_d);
						secondTitleText.setFocusable(false);
						secondTitleText.setClickable(false);
						secondTitleText.setActivated(false);
					}
					if(batteryLevel >= 15 || !isCharging){
						turnButton.setText(R.string.str_check_title);
					}else{
						turnButton.setText(R.string.str_check_title);
					}
					// Re-reads the stored status so the button reflects the new level, e.g. status
					// 1 with the check flag set shows the warning text followed by "42%".
					updateCalibrationStatus(Settings.System.getInt(context.getContentResolver(), "BatteryCalistatus", -1));
				}
				break;
			case 1:
				// arg1 is the "key.battery.cali" extra, or -1 when it is absent, which
				// updateCalibrationStatus ignores.
				updateCalibrationStatus(msg.arg1);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recal_recalibrate_main);
		
		// Kept for the settings lookup inside the handler.
		context = this;
		
		secondTitleTxt = (TextView) findViewById(R.id.second_title_txt);
		firstLayoutText = (TextView) findViewById(R.id.first_layout_text);
		lowPowerImage = (ImageView) findViewById(R.id.lowpower);
		secondTitleLayout = (LinearLayout) findViewById(R.id.second_title);
		secondTitleText = (TextView) findViewById(R.id.second_title_text);
		insertPowerImage = (ImageView) findViewById(R.id.insertpower);
		returnImage = (ImageView) findViewById(R.id.img_return);
		turnButton = (Button) findViewById(R.id.btn_turn);
		
		// One listener serves every clickable view and dispatches by comparing view identity.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v == secondTitleTxt){
					Dialog dialog = new AlertDialog.Builder(BatteryStatusActivity.this)
					.setTitle(R.string.whatisit)
					.setMessage(R.string.str_function_desc)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
						}).create();
					dialog.show();
				}else if(v == secondTitleLayout){
					Dialog dialog = new AlertDialog.Builder(BatteryStatusActivity.this)
					.setTitle(R.string.whatisit)
					.setMessage(R.string.str_function_desc)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					}).create();
					dialog.show();
				}else if(v == firstLayoutText || v == secondTitleText){
					
				}else if(v == returnImage){
					finish();
				}else if(v == turnButton) {
					// Debounce: further taps are ignored until enableHandler resets the flag 400
					// ms later.
					if(clickEnabled){
						clickEnabled = false;

						AlertDialog.Builder builder = null;
						String warningMsg = null;
						boolean iscannel = true;
						
						boolean bcheck		= isBatteryAppChecked();
						Log.e("onclick", "battery low enough" + batteryLevel);
						Log.e("onclick", "battery charging" + isCharging);
						
						// When the check was already accepted and the device is charging, only a
						// toast is shown.
						if(bcheck && isCharging){
							Toast.makeText(BatteryStatusActivity.this, getResources().getString(R.string.str_check_warning_00), Toast.LENGTH_SHORT).show();
						} else {
							// Branch order decides the message. Level 50 and not charging hits the
							// first case, level 50 and charging the second, and level 10 and not
							// charging the third. Only a level below 15 while charging reaches
							// warning 04, the one dialog that can start the check.
							if(batteryLevel >= 15 && !isCharging){
								warningMsg = getResources().getString(R.string.str_check_warning_01);
								iscannel	= false;
							}else if(batteryLevel >= 15){
								warningMsg = getResources().getString(R.string.str_check_warning_02);
								iscannel	= false;
							}else if(!isCharging){
								warningMsg = getResources().getString(R.string.str_check_warning_03);
								iscannel	= false;
							}else if(batteryLevel < 15 && isCharging) {
								warningMsg = getResources().getString(R.string.str_check_warning_04);
							} else {
								warningMsg = null;
							}

							if (warningMsg != null) {
								// Informational dialogs have a single OK button with no listener
								// and cannot be cancelled; the ready case gets checkDialogListener
								// and a cancel button.
								if (!iscannel) {
									builder = new AlertDialog.Builder(BatteryStatusActivity.this).setView(null).setMessage(warningMsg)
											.setTitle(getResources().getString(R.string.str_check_title))
											.setPositiveButton(getResources().getString(R.string.startcheck_ok), null)
											.setCancelable(false);
									builder.create().show();
								} else {
									 builder = new AlertDialog.Builder(BatteryStatusActivity.this).setView(null).setMessage(warningMsg)
											.setTitle(getResources().getString(R.string.str_check_title))
											.setPositiveButton(getResources().getString(R.string.startcheck_ok), checkDialogListener)
											.setNegativeButton(getResources().getString(R.string.startcheck_cancel), null);
									 builder.create().show();
								}
							}
						}
						// Re-enables taps after 400 ms whichever branch ran, the toast case
						// included.
						enableHandler.sendEmptyMessageDelayed(0, 400);
					}
				}
			}
		};
		secondTitleTxt.setOnClickListener(clickListener);
		firstLayoutText.setOnClickListener(clickListener);
		secondTitleLayout.setOnClickListener(clickListener);
		// Starts activated before any battery update arrives.
		secondTitleLayout.setActivated(true);
		secondTitleText.setOnClickListener(clickListener);
		returnImage.setOnClickListener(clickListener);
		turnButton.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent battery = new Intent(this, BatteryRecalibrateService.class);
		startService(battery);
		
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("action.battery.recalibrate.status.changed");
		// Registered here and unregistered in onPause, so updates arrive only while the screen is
		// in the foreground. ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
		// battery state at once.
		registerReceiver(batteryReceiver, filter);
		
		// Sets the initial button text from the stored status; -1 when unset leaves the text
		// unchanged.
		updateCalibrationStatus(Settings.System.getInt(context.getContentResolver(), "BatteryCalistatus", -1));
	}
	
	/**
	 * Acts only on 0, 1 and 2, and any other value, -1 included, is ignored. 0 resets the button
	 * through setButtonStatus(false). 1 shows the warning plus the current level if the check was
	 * accepted. 2 shows the plain title.
	 */
	private void updateCalibrationStatus(int value) {
		if(value <= 2 && value >= 0) {
			boolean bcheck	= false;
			Log.e("test", "updateBatteryCalistatus,value:" + value);
			if(value == 0){
				setButtonStatus(false);
			} else if (value == 1) {
				bcheck = isBatteryAppChecked();
				Log.e("test", "updateBatteryCalistatus,value:" + bcheck);
				if(bcheck){
					String msg =  getResources().getString(R.string.str_check_warning_00)+ batteryLevel +"%";
					turnButton.setText(msg);
				} else {
					turnButton.setText(R.string.str_check_title);
				}
			} else if (value == 2){
				turnButton.setText(R.string.str_check_title);
			}
			
		}
		
	}
	
	/**
	 * Reads the flag that checkDialogListener writes; false when it was never set or the read
	 * fails.
	 */
	final boolean isBatteryAppChecked(){
		return new PreferenceStore(BatteryStatusActivity.this, "system_battery_calistatus").getBoolean2("key_battery_app_check");
	}

	/**
	 * true shows the warning text followed by the current level, e.g. "…80%"; false shows the
	 * title.
	 */
	private void setButtonStatus(boolean batterycheck) {
		if(batterycheck){
			String msg =  getResources().getString(R.string.str_check_warning_00)+ batteryLevel +"%";
			turnButton.setText(msg);
		} else {
			if(batteryLevel >= 15 || !isCharging){
				turnButton.setText(R.string.str_check_title);
			}else{
				turnButton.setText(R.string.str_check_title);
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(batteryReceiver);	
	}

	/**
	 * Initialised with the instance, so it already exists when onResume registers it.
	 */
	private BatteryInfoReceiver batteryReceiver = new BatteryInfoReceiver();

	final class BatteryInfoReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			Log.d("BatteryInfoReceiver", "onReceive action:" + intent.getAction());
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// Integer arithmetic truncates: level 21 on scale 50 gives 42, level 42 on scale
				// 100 also gives 42.
				int level		= intent.getIntExtra("level", 0);
				int scale		= intent.getIntExtra("scale", 100);
				batteryLevel	= (level*100)/scale;
				int status		= intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				
				// Only CHARGING counts; full, discharging or unknown all clear the flag.
				if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
					isCharging		= true;
				}else{
					isCharging		= false;
				}
				
				// Hands off to the UI handler so views are only touched there.
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
				
			}else if ("action.battery.recalibrate.status.changed".equals(action)) {
				int status = intent.getIntExtra("key.battery.cali", -1);
				
				if(handler != null){
					handler.sendMessage(handler.obtainMessage(1, status, 0));
				}
				
			}
		}
	};
	
	/**
	 * Ignores the message contents and only re-enables taps.
	 */
	Handler enableHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			clickEnabled = true;
		}
	};
	/**
	 * Starts true so the first tap is accepted.
	 */
	Boolean clickEnabled = true;
	
	/**
	 * Saves the accepted-check flag first, so later status updates and taps see it, then shows the
	 * warning and level on the button.
	 */
	DialogInterface.OnClickListener checkDialogListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			PreferenceStore ps = new PreferenceStore(BatteryStatusActivity.this, "system_battery_calistatus");
			ps.putBoolean("key_battery_app_check", true);
			setButtonStatus(true);
		}
	};
}
