/*
 * Adapter for a mode-picker spinner. It lists "call" and "alarm" entries, plus a "shutdown" entry
 * when the spinner type is SPINNER_TYPE_SHUTDOWN_MODE. Positions map to stored mode values through
 * getSelectedMode (0→2, 1→1, 2→5), and getModeIndex maps values back to positions. The closed
 * spinner shows a plain TextView. Each dropdown row shows a radio marker and four status icons.
 * The marker is checked on the row that matches the mode currently saved in ModeSettings, which is
 * read again on every dropdown bind.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;

public class SmartSpinnerAdapter extends BaseAdapter{
	private final Context mCtx;
	private final LayoutInflater mInflater;
	private final ModeSettings mSetting;
	/**
	 * The spinner type decides how long the list is and which saved configuration marks the
	 * checked row.
	 */
	public static final int SPINNER_TYPE_LOW_MODE = 0x0;
	public static final int SPINNER_TYPE_NIGHT_MODE = 0x1;
	public static final int SPINNER_TYPE_SHUTDOWN_MODE = 0x2;
	/**
	 * These are positions in mModeStringIds and in the parallel icon arrays.
	 */
	private static final int RADIO_MODE_INDEX = 0x0;
	private static final int ALARM_MODE_INDEX = 0x1;
	private static final int SHUTDOWN_MODE_INDEX = 0x2;
	
	private int[] mModeStringIds;
	/**
	 * Every icon array has three entries, so any list position, including the shutdown row, can be
	 * used as an index.
	 */
	private int[] mCheckerResIds;
	private int[] mRadioResIds;
	private int[] mSmsResIds;
	private int[] mWifiResIds;
	private int[] mDataResIds;
	private final int mSpinnerType;
	
	public SmartSpinnerAdapter(Context mCtx,int spinnerType) {
		this.mCtx = mCtx;
		this.mInflater = LayoutInflater.from(mCtx);
		this.mSpinnerType = spinnerType;
		this.mSetting = new ModeSettings(mCtx);
		this.initRes();
	}
	
	private void initRes(){
		// Only the shutdown type gets a third entry; the low and night types list two modes.
		if(this.mSpinnerType == SPINNER_TYPE_SHUTDOWN_MODE){
			this.mModeStringIds = new int[] 
					{R.string.mode_call,R.string.mode_alarm,R.string.mode_shutdown};
		}else{
			this.mModeStringIds = new int[]{R.string.mode_call,R.string.mode_alarm};

		}
		this.mCheckerResIds = new int[]{
				R.drawable.single_choice_unchecked,
				R.drawable.single_choice_unchecked,
				R.drawable.single_choice_unchecked,
				};
		// Row 0 shows call and SMS as on; rows 1 and 2 show them off. Wi-Fi and data show off in
		// every row.
		this.mRadioResIds = new int[]{
				 R.drawable.new_pattern_call_on,
				 R.drawable.new_pattern_call_off,
				 R.drawable.new_pattern_call_off,
				};
		this.mSmsResIds = new int[]{
				 R.drawable.new_pattern_sms_on,
				 R.drawable.new_pattern_sms_off,
				 R.drawable.new_pattern_sms_off,
		 };
		this.mWifiResIds = new int[]{
				 R.drawable.new_pattern_wifi_off,
				 R.drawable.new_pattern_wifi_off,
				 R.drawable.new_pattern_wifi_off,
		 };
		this.mDataResIds = new int[]{
				 R.drawable.new_pattern_data_off,
				 R.drawable.new_pattern_data_off,
				 R.drawable.new_pattern_data_off,
		 };
	}
	
	@Override
	public int getCount() {
		return this.mModeStringIds.length;
	}

	@Override
	public Object getItem(int position) {
		// This returns the string resource id as a boxed Integer, not the text itself.
		return mModeStringIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Maps a mode value to its spinner index.
	 */
	public int getModeIndex(int mode){
		// This is the inverse of getSelectedMode; for example, 5→2, 1→1, and 2 or any other
		// value→0.
		switch(mode){
			case 1:
				return ALARM_MODE_INDEX;
			case 5:
				return SHUTDOWN_MODE_INDEX;
			default:
				return RADIO_MODE_INDEX;
		}
	}
	
	/**
	 * For example, position 1→1, 2→5, and 0 or any other position→2.
	 * getModeIndex(getSelectedMode(p)) gives back p for p from 0 to 2.
	 */
	public int getSelectedMode(int position){
		switch(position){
			case ALARM_MODE_INDEX:
				return 1;
			case SHUTDOWN_MODE_INDEX:
				return 5;
		}
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// When a view is recycled it is reused as is, so the text, colour and padding below are
		// applied again on every bind.
		if(convertView == null ){
			tv = new TextView(mCtx);
		}else{
			tv = (TextView)convertView;
		}
		final int len = this.mModeStringIds.length;
		// An out-of-range position falls back to the first entry; for example, position 2 on a
		// two-item list shows "call".
		if(position>=len){
			position = 0 ;
		}
		tv.setText(mModeStringIds[position]);
		tv.setTextColor(mCtx.getResources().getColor(R.color.spinner));
		// The padding is in raw pixels: 10 on the left and none elsewhere.
		tv.setPadding(10, 0, 0, 0);
		
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rootView;
		if(convertView == null ){
			rootView = mInflater.inflate(R.layout.customized_spinner_view, null);
		}else{
			rootView = convertView;
		}
		
		final TextView tv = (TextView)rootView.findViewById(R.id.tv);
		final ImageView iv = (ImageView)rootView.findViewById(R.id.ivRB);
		final ImageView iv1 = (ImageView)rootView.findViewById(R.id.iv1);
		final ImageView iv2 = (ImageView)rootView.findViewById(R.id.iv2);
		final ImageView iv3 = (ImageView)rootView.findViewById(R.id.iv3);
		final ImageView iv4 = (ImageView)rootView.findViewById(R.id.iv4);
		
		tv.setText(this.mModeStringIds[position]);
		// This marker image is replaced again further down, depending on which mode is saved.
		iv.setImageResource(mCheckerResIds[position]);
		//on: off: off
		if( SHUTDOWN_MODE_INDEX == position){
			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.GONE);
			iv1.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
			iv4.setVisibility(View.GONE);
		}else{
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.VISIBLE);
			iv1.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.VISIBLE);
			iv4.setVisibility(View.VISIBLE);
			
			iv1.setImageResource(this.mRadioResIds[position]);
			iv2.setImageResource(this.mSmsResIds[position]);
			iv3.setImageResource(this.mWifiResIds[position]);
			iv4.setImageResource(this.mDataResIds[position]);
		}
		// The saved mode is read from ModeSettings on each bind, so the check mark follows the
		// current configuration, not the spinner's selection.
		if(getSelectedIndex(mSpinnerType)==position){
			iv.setImageResource(R.drawable.single_choice_checked);
		}else{
			iv.setImageResource(R.drawable.single_choice_unchecked);
		}
		return rootView;
	}

	/**
	 * An unknown spinner type falls back to position 0.
	 */
	private int getSelectedIndex(int type){
		int selectedIndex = 0;
		switch(type){
			case SPINNER_TYPE_LOW_MODE:
				selectedIndex = getLoweModeIndex();
				break;
			case SPINNER_TYPE_NIGHT_MODE:
				selectedIndex = getNightModeIndex();
				break;
			case SPINNER_TYPE_SHUTDOWN_MODE:
				selectedIndex = getShutdownModeIndex();
				break;
		}
		return selectedIndex;
	}
	
	private int getLoweModeIndex(){
		final int state = this.mSetting.getLowPowerConfig().getMode();
		// A low-power mode of 1 selects position 1; any other value selects position 0.
		return (1==state)?1:0;
	}
	
	private int getNightModeIndex(){
		final int state =this.mSetting.getTimingConfig().mode();
		return (1==state)?1:0;
	}
	
	private int getShutdownModeIndex(){
		// A timing mode of 5 selects position 2. Otherwise the night rule applies, so 1 gives
		// position 1 and any other value gives 0.
		return (5==this.mSetting.getTimingConfig().mode())?SHUTDOWN_MODE_INDEX:getNightModeIndex();
	}
}
