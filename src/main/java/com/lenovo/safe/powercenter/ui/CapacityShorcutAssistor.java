/*
 * Turns shortcut item codes and their state values into localized prompt strings and applies
 * matching icons and text colours to TextViews, plus small digit-formatting helpers. The item
 * constants are shared by getStateChangedTips, getStateChangingTips and getNormalShorcutTips; for
 * most items a value of 1 means on and 0 off. Every update method ignores a null TextView, and
 * most leave the view untouched for unknown values.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.Context;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.util.ShortcutIcons;

public class CapacityShorcutAssistor {
	/**
	 * Item codes passed in as the item argument of the tip methods.
	 */
	private final static int WIFI = 1;
	private final static int DATA = 2;
	private final static int GPS = 3;
	private final static int BLUETOOTH = 4;
	private final static int SYNC = 5;
	private final static int FLIGHTMODE = 6;
	private final static int BRIGHTNESS = 7;
	private final static int TIMEOUT = 8;
	private final static int VIBRATOR = 9;
	private final static int ROTATE = 10;
	private final static int RINGTONE = 11;
	private final Context mContext;
	/**
	 * Loaded once in the constructor; getBrightnessTips reads indices 0 to 4, so the array needs
	 * at least five entries.
	 */
	private final String[] mBrightnessArray;

	public CapacityShorcutAssistor(Context con) {
		mContext = con;
		mBrightnessArray = mContext.getResources().getStringArray(
				R.array.screen_brightness_entries);
	}

	/**
	 * Brightness, ringtone and timeout build an "already become" prompt from a name and a value
	 * text; other items get an open or close prompt from their name.
	 */
	public String getStateChangedTips(int item, int value) {
		String changedTips;
		if (item == BRIGHTNESS) {
			changedTips = mContext.getString(R.string.prompt_already_become,
					mContext.getString(R.string.prompt_brightness),
					getBrightnessTips(value));
		} else if (item == RINGTONE) {
			int tipsId;
			// Ringtone 0 is mute, 1 vibrate, and any other value ringing.
			switch (value) {
			case 0:
				tipsId = R.string.ringtone_mute;
				break;
			case 1:
				tipsId = R.string.ringtone_vibrate;
				break;
			default:
				tipsId = R.string.ringtone_ringing;
				break;
			}
			changedTips = mContext.getString(R.string.prompt_already_become,
					mContext.getString(R.string.prompt_ringtone),
					mContext.getString(tipsId));
		} else if (item == TIMEOUT) {
			changedTips = mContext.getString(R.string.prompt_already_become,
					mContext.getString(R.string.prompt_timeout),
					mContext.getString(ShortcutIcons.timeoutPromptString(value)));
		} else {
			String tips;
			if (item == ROTATE) {
				tips = getNormalShorcutTips(item);
				if (value == 2) {
					tips = mContext.getResources().getString(
							R.string.prompt_rotate_smart);
				}
			} else {
				tips = getNormalShorcutTips(item);
			}
			// Values other than 1 and 0 give an empty string for these items.
			if (value == 1) {
				changedTips = mContext.getString(R.string.prompt_open, tips);
			} else if (value == 0) {
				changedTips = mContext.getString(R.string.prompt_close, tips);
			} else {
				changedTips = "";
			}
		}
		return changedTips;
	}

	/**
	 * Only WIFI, DATA, GPS, BLUETOOTH and FLIGHTMODE get a name; other items keep an empty name
	 * that is still formatted into the opening or closing prompt.
	 */
	public String getStateChangingTips(int item, int value) {
		String tip = "";
		switch (item) {
		case WIFI:
			tip = mContext.getString(R.string.prompt_wifi);
			break;
		case DATA:
			tip = mContext.getString(R.string.prompt_data);
			break;
		case GPS:
			tip = mContext.getString(R.string.prompt_gps);
			break;
		case BLUETOOTH:
			tip = mContext.getString(R.string.prompt_bluetooth);
			break;
		case FLIGHTMODE:
			tip = mContext.getString(R.string.prompt_offline);
			break;
		}

		String changingTips;
		// 1 gives the opening prompt, 0 the closing one, and anything else an empty string.
		switch (value) {
		case 1:
			changingTips = mContext.getString(R.string.prompt_opening, tip);
			break;
		case 0:
			changingTips = mContext.getString(R.string.prompt_closing, tip);
			break;
		default:
			changingTips = "";
			break;
		}
		return changingTips;
	}

	/**
	 * Maps brightness 1 to 5 onto indices 0 to 4; value 3 reads index 2, while 0, negative values
	 * or anything above 5 all fall back to index 4.
	 */
	private String getBrightnessTips(int value) {
		int valueIndex = value - 1;
		if (valueIndex < 0 || valueIndex > 4) {
			valueIndex = 4;
		}
		return mBrightnessArray[valueIndex];
	}

	/**
	 * BRIGHTNESS, TIMEOUT, RINGTONE and unknown items have no name here and return an empty
	 * string.
	 */
	private String getNormalShorcutTips(int item) {
		String tips;
		switch (item) {
		case WIFI:
			tips = mContext.getString(R.string.prompt_wifi);
			break;
		case DATA:
			tips = mContext.getString(R.string.prompt_data);
			break;
		case GPS:
			tips = mContext.getString(R.string.prompt_gps);
			break;
		case BLUETOOTH:
			tips = mContext.getString(R.string.prompt_bluetooth);
			break;
		case SYNC:
			tips = mContext.getString(R.string.prompt_sync);
			break;
		case FLIGHTMODE:
			tips = mContext.getString(R.string.prompt_offline);
			break;
		case VIBRATOR:
			tips = mContext.getString(R.string.prompt_vibrator);
			break;
		case ROTATE:
			tips = mContext.getString(R.string.prompt_rotate);
			break;
		default:
			tips = "";
			break;
		}
		return tips;
	}

	/**
	 * Parses the first four characters one digit each, so "0930" gives {0, 9, 3, 0}; later
	 * characters are ignored, a string shorter than four throws StringIndexOutOfBoundsException
	 * and a non-digit throws NumberFormatException.
	 */
	public int[] seperateFourDigit(String digit) {
		int[] digitArray = new int[] { 0, 0, 0, 0 };
		String aa = digit.substring(0, 1);
		String bb = digit.substring(1, 2);
		String cc = digit.substring(2, 3);
		String dd = digit.substring(3, 4);

		int a = Integer.parseInt(aa);
		int b = Integer.parseInt(bb);
		int c = Integer.parseInt(cc);
		int d = Integer.parseInt(dd);

		digitArray[0] = a;
		digitArray[1] = b;
		digitArray[2] = c;
		digitArray[3] = d;

		return digitArray;
	}

	/**
	 * Rank 1 gets the black setting colour; every other rank, known or not, gets blue.
	 */
	public void setTimeoutTextColor(TextView textview, int timeoutRank) {
		switch (timeoutRank) {
		case 1:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.black_settingtext));
			break;
		case 2:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.blue_settingtext));
			break;
		case 3:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.blue_settingtext));
			break;
		case 4:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.blue_settingtext));
			break;
		case 5:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.blue_settingtext));
			break;
		case 6:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.blue_settingtext));
			break;
		default:
			textview.setTextColor(mContext.getResources().getColor(
					R.color.blue_settingtext));
			break;
		}
	}

	/**
	 * Pads single digits with a leading zero, so 7 gives "07" and 12 gives "12".
	 */
	public String toTwoDigits(int a) {
		String b;
		if (a < 10) {
			b = "0" + a;
		} else {
			b = "" + a;
		}
		return b;
	}

	/**
	 * Levels of 20 or below are drawn red and higher ones white, so 20 is red and 21 white.
	 */
	public void updateBatteryLevel(int battery_level,
			TextView mBatteryLevelView) {
		if (mBatteryLevelView != null) {
			mBatteryLevelView.setText(String.valueOf(battery_level));
			if (battery_level <= 20) {
				mBatteryLevelView.setTextColor(mContext.getResources()
						.getColor(R.color.red));
			} else {
				mBatteryLevelView
						.setTextColor(mContext.getResources().getColor(
								android.R.color.white));
			}
		}
	}

	/**
	 * Level 1 shows the minimum icon in black; 2 to 4 show rising levels in blue, and 5 or any
	 * other value shows the auto icon in blue.
	 */
	public void updateBrightnessStateView(int brightness, TextView mBrightnessTV) {
		int img_res;
		int color_res;
		if (mBrightnessTV != null) {
			switch (brightness) {
			case 1:
				img_res = R.drawable.shortcut_brightness_min;
				color_res = R.color.black_settingtext;
				break;
			case 2:
				img_res = R.drawable.shortcut_brightness_30percent;
				color_res = R.color.blue_settingtext;
				break;
			case 3:
				img_res = R.drawable.shortcut_brightness_60percent;
				color_res = R.color.blue_settingtext;
				break;
			case 4:
				img_res = R.drawable.shortcut_brightness_max;
				color_res = R.color.blue_settingtext;
				break;
			case 5:
				img_res = R.drawable.shortcut_brightness_auto;
				color_res = R.color.blue_settingtext;
				break;
			default:
				img_res = R.drawable.shortcut_brightness_auto;
				color_res = R.color.blue_settingtext;
				break;
			}
			mBrightnessTV.setCompoundDrawablesWithIntrinsicBounds(0, img_res, 0, 0);
			mBrightnessTV.setTextColor(mContext.getResources().getColor(color_res));
		}
	}
	
	/**
	 * Values 1 to 3 show on icons in blue and 0 or -1 the off icon in black; any other value
	 * leaves the view unchanged.
	 */
	public void updateDataStateView(int data, TextView mDataTV) {
		if (mDataTV != null) {
			switch (data) {
			case 1:
				mDataTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_on, 0, 0);
				mDataTV.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				break;
			case 2:
				mDataTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_on_1, 0, 0);
				mDataTV.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				break;
			case 3:
				mDataTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_on_2, 0, 0);
				mDataTV.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				break;
			case 0:
				mDataTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_off, 0, 0);
				mDataTV.setTextColor(mContext.getResources().getColor(R.color.black_settingtext));
				break;
			case -1:
				mDataTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_off, 0, 0);
				mDataTV.setTextColor(mContext.getResources().getColor(R.color.black_settingtext));
				break;
			}
		}
	}

	/**
	 * Only state 1 counts as airplane mode on; every other value draws the off look.
	 */
	public void updateOfflineStateView(int state, TextView mOfflineTV) {
		if (mOfflineTV != null) {
			int img_res;
			int color_res;
			if (state == 1) {
				img_res = R.drawable.shortcut_airplane_on;
				color_res = R.color.blue_settingtext;
			} else {
				img_res = R.drawable.shortcut_airplane_off;
				color_res = R.color.black_settingtext;
			}
			mOfflineTV.setCompoundDrawablesWithIntrinsicBounds(0, img_res, 0, 0);
			mOfflineTV.setTextColor(mContext.getResources().getColor(color_res));
		}
	}

	/**
	 * Called by CapacityEnduranceFragment on resume and on each battery refresh to switch the
	 * label between charge time and remaining time.
	 */
	public void updateRemainTime(boolean isIncharging, TextView mEnduranceLabel) {
		if (mEnduranceLabel != null) {
			if (isIncharging) {
				mEnduranceLabel.setText(mContext
						.getString(R.string.battery_charge_time));
			} else {
				mEnduranceLabel.setText(mContext
						.getString(R.string.battery_remain_time));
			}
		}
	}

	/**
	 * Icon comes from ShortcutIcons; any nonzero mode is coloured blue and only 0 black.
	 */
	public void updateRingToneStateView(int ringtoneMode, TextView mRingToneTV) {
		if (mRingToneTV != null) {
			int img_res;
			int color_res;
			img_res = ShortcutIcons.soundShortcutIcon(ringtoneMode);
			if (ringtoneMode != 0) {
				color_res = R.color.blue_settingtext;
			} else {
				color_res = R.color.black_settingtext;
			}
			mRingToneTV.setCompoundDrawablesWithIntrinsicBounds(0, img_res, 0, 0);
			mRingToneTV.setTextColor(mContext.getResources().getColor(color_res));
		}
	}

	/**
	 * Also resets the label text, since state 2 replaces it with the smart-rotation label; values
	 * other than 0, 1 and 2 change nothing.
	 */
	public void updateRotateStateView(int rotate, TextView mRotateTV) {
		if (mRotateTV != null) {
			switch (rotate) {
			case 0:
				mRotateTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_rotation_off, 0, 0);
				mRotateTV.setTextColor(mContext.getResources().getColor(R.color.black_settingtext));
				mRotateTV.setText(R.string.prompt_rotate);
				break;
			case 1:
				mRotateTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_rotation_on, 0, 0);
				mRotateTV.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				mRotateTV.setText(R.string.prompt_rotate);
				break;
			case 2:
				mRotateTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_smart_on, 0, 0);
				mRotateTV.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				mRotateTV.setText(R.string.prompt_rotate_smart);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Colour follows setTimeoutTextColor and the icon comes from ShortcutIcons for the same
	 * timeout rank.
	 */
	public void updateTimeoutView(int timeout, TextView mTimeoutTV) {
		if (mTimeoutTV != null) {
			setTimeoutTextColor(mTimeoutTV, timeout);
			mTimeoutTV.setCompoundDrawablesWithIntrinsicBounds(0, ShortcutIcons.timeoutShortcutIcon(timeout), 0, 0);
		}
	}

	/**
	 * Only 0 and 1 change the view; other values leave its icon and colour as they were.
	 */
	public void updateVibratorStateView(int vibrator, TextView mVibratorTV) {
		if (mVibratorTV != null) {
			switch (vibrator) {
			case 0:
				mVibratorTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_vibration_off, 0, 0);
				mVibratorTV.setTextColor(mContext.getResources().getColor(R.color.black_settingtext));
				break;
			case 1:
				mVibratorTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_vibration_on, 0, 0);
				mVibratorTV.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				break;
			}
		}
	}

	/**
	 * Same as the vibrator view: 0 draws off in black, 1 draws on in blue, other values change
	 * nothing.
	 */
	public void updateWifiStateView(int wifi, TextView mWifi) {
		if (mWifi != null) {
			switch (wifi) {
			case 0:
				mWifi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_wifi_off, 0, 0);
				mWifi.setTextColor(mContext.getResources().getColor(R.color.black_settingtext));
				break;
			case 1:
				mWifi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_wifi_on, 0, 0);
				mWifi.setTextColor(mContext.getResources().getColor(R.color.blue_settingtext));
				break;
			}
		}
	}

}
