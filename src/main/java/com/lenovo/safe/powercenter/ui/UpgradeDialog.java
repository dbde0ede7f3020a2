/*
 * Shows an available app upgrade in a dialog-styled Activity and lets the user start the download
 * or cancel. onCreate reads the version details from the launching Intent, builds the message text
 * and wires both buttons. The update button passes the download details to
 * UpgradeManager.downloadApp and closes the screen. Cancel calls UpgradeManager.finish() and
 * closes it. When the caller sets isManualUpgrade to 0, a "don't prompt again" checkbox appears,
 * and toggling it writes the ignored version through ModeSettings.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.download.UpgradeManager;
import com.lenovo.safe.powercenter.settings.ModeSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UpgradeDialog extends Activity{
	public static final String TAG = "PowerUpdateDialog";
	private final int SDK_VERSION = Build.VERSION.SDK_INT;
	
	/**
	 * Reflection calls setFinishOnTouchOutside(false) only on API 11 or later, so a tap outside
	 * the window does not close the dialog. Below API 11 nothing is done. Every failure is logged
	 * and swallowed, which leaves the platform default in place.
	 */
	private void disableTouchOutside(){
		if( SDK_VERSION >= 11 ){
	        try{
	            Class<?> cls = Class.forName("android.app.Activity");
	            Method setFinishOnTouchOutside = cls.getMethod("setFinishOnTouchOutside", boolean.class);
	            setFinishOnTouchOutside.invoke(this, false);
	        } catch( ClassNotFoundException e ){
	    		Log.e(TAG, e.getMessage(), e);
	        } catch( SecurityException e ){
	    		Log.e(TAG, e.getMessage(), e);
	        } catch (NoSuchMethodException e) {
	    		Log.e(TAG, e.getMessage(), e);
	        } catch (IllegalArgumentException e) {
	    		Log.e(TAG, e.getMessage(), e);
	        } catch (IllegalAccessException e) {
	    		Log.e(TAG, e.getMessage(), e);
	        } catch (InvocationTargetException e) {
	    		Log.e(TAG, e.getMessage(), e);
	        } catch( RuntimeException e ){
	    		Log.e(TAG, e.getMessage(), e);
	        }
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_upgrade);
		disableTouchOutside();
		
		// 解析传递过来的数据。
		final Intent intent = getIntent();
		final String  versionName = intent.getStringExtra("versionName");
	    // Missing extras fall back to defaults: size 0, versionCode -1 and isManualUpgrade -1. A
	    // missing string extra is null, and StringBuffer appends a null as the text "null".
	    final long    size        = intent.getLongExtra("fileSize", 0);
	    String descprition        = intent.getStringExtra("appInfo");
	    final String  pkgName     = intent.getStringExtra("apkName");
	    final String  packageName = intent.getStringExtra("packageName");
	    final String  channelkey  = intent.getStringExtra("channelkey");
	    final String  packageId   = intent.getStringExtra("packageId");
	    final String  downloadUrl = intent.getStringExtra("url");
	    int    versionCode        = intent.getIntExtra("versionCode", -1);
	    int    isNotPrompt        = intent.getIntExtra("isManualUpgrade", -1);
	    
	    // The checkbox is shown only when isManualUpgrade is exactly 0. For the missing-extra
	    // default of -1, or any other value, the layout's own visibility is kept.
	    if( isNotPrompt == 0 ){ //不再提示 
	    	CheckBox checkBox = (CheckBox)findViewById(R.id.dont_prompt_next);
	    	checkBox.setOnCheckedChangeListener(new NoPromptListener(UpgradeDialog.this, versionCode));
	    	checkBox.setVisibility(View.VISIBLE);
	    }
	    
	    TextView    titile = (TextView)findViewById(R.id.title);
	    titile.setText(R.string.SUS_VERSIONUPDATE);
	    StringBuffer sb = new StringBuffer();
	    // The message has five lines: the version name, the size in human-readable units from
	    // Formatter.formatFileSize, the WLAN hint, the description heading and the description
	    // text.
	    sb.append(getString(R.string.SUS_UPDATEVERPROMPT_VERNAME)).append(versionName)
	      .append("\n").append(getString(R.string.SUS_UPDATEVERPROMPT_VERSIZE))
	      .append(Formatter.formatFileSize(this, size)).append("\n")
	      .append(getString(R.string.SUS_UPDATESIZEPROMPT_WLAN)).append("\n").append(getString(R.string.SUS_UPDATEDESC))
	      .append("\n").append(descprition);
	    TextView message = (TextView)findViewById(R.id.message);
	    message.setText(sb.toString());
	    
	    TextView okbtn = (TextView)findViewById(R.id.positiveButton);
	    okbtn.setText(R.string.SUS_UPDATE);
	    okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//下载应用。
				UpgradeManager.downloadApp(UpgradeDialog.this, downloadUrl, pkgName, size, packageName, channelkey, packageId);
				finish();
			}
		});
	    TextView cancelbtn = (TextView)findViewById(R.id.negativeButton);
	    cancelbtn.setText(R.string.cancel);
	    cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the update path, cancelling hands nothing to downloadApp and only calls
				// UpgradeManager's static finish() before closing.
				UpgradeManager.finish();
				finish();
			}
		});
	}
	
	//勾选 不再提示 之后，修改配置文件， 将忽略的版本设置为该版本。
	private final class NoPromptListener implements CompoundButton.OnCheckedChangeListener{
		/**
		 * Checking the box stores this dialog's versionCode as the ignored version, and unchecking
		 * resets it to -1, so unchecking undoes the choice. If the versionCode extra was missing,
		 * checking also stores -1.
		 */
		private ModeSettings prefs = null;
		private int          versionCode = -1;
		public NoPromptListener(Context context, int versionCode){
			prefs = new ModeSettings(context);
			this.versionCode = versionCode;	
		}

		@Override
		public final void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if( isChecked ){
				prefs.setIgnoreVersion(versionCode);
			} else {
				prefs.setIgnoreVersion(-1);
			}
		}
	}
}
