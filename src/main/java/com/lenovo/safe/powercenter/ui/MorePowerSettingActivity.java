/*
 * Builds a settings screen of toggle rows for power-related device features and shows only the
 * rows the device supports. onCreate probes each feature once into a boolean flag.
 * initBaseSettingsView then makes the matching rows visible, binds their switch fields and
 * registers this activity as their click listener, so a switch field stays null whenever its flag
 * is false. Every later use of a switch is either guarded by that flag or reached only through a
 * row that got the listener. onResume re-reads each shown row's checked state from the stored
 * settings. onClick flips a row, writes the new value through ModeSettings, SettingUtils or
 * ScreenInterceptProxy, and reports it to AnalyticsReporter.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.lenovo.safe.powercenter.IdleDetectorFeatures;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;
import com.lenovo.safe.powercenter.endurance.PowerOnOffSetting;
import com.lenovo.safe.powercenter.endurance.ScreenInterceptProxy;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.util.ArrayList;
import java.util.List;

public class MorePowerSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Private "featurePrefs" preferences opened in onCreate and passed to
     * IdleDetectorFeatures.resetFeatureNotify when a row that carries a new-feature mark is
     * clicked.
     */
    private SharedPreferences   mFeaturePrefs = null;

    /**
     * Set from ScreenInterceptProxy.ensureInjected in onCreate; it gates the intercept row, its
     * binding and its checkbox sync in onResume.
     */
    private boolean             mIsCanProhibitScreenOnWhenNofity    = false; // 应用更新屏幕是否点亮
    private boolean             mIsHasMoreNewFeatureNotify          = true;  // 更多设置中是否有新功能需要提示
    /**
     * True only when ModeSettings.isAltaiPlatform returns true; onResume calls the same method
     * again to get the row's checked state.
     */
    private boolean             mIsPowerBtnAvoidSupported           = false;
    /**
     * True only when ModeSettings.isMtkPlatform returns true; onResume also uses that call as the
     * row's checked state.
     */
    private boolean             mIsPowerControlSupported            = false; // 省电精灵是否支持
    private boolean             mIsSmartLedSupported                = false; // 智能指示灯是否兼容
    private boolean             mIsWindowAniSupported               = false; // 是否支持设置窗口动画
    private boolean             mIsSupportKeyLight                  = false; // 是否支持按键背光设置
    private boolean             mIsSystemHasKeepScreenOn            = false; // 系统是否支持充电时保持点亮,保持休眠
    
    /**
     * Bound only when mIsSystemHasKeepScreenOn is true; its checked state is shown as the inverse
     * of ModeSettings.isStayOnPluggedAlways.
     */
    private PowerCheckBoxPreference mKeepScreenOffInChargingSwicher = null; //充电不唤醒设置
    private PowerCheckBoxPreference mKeyBackLightSwicher     = null;
    /**
     * Created in onCreate before the feature probes, because several of the flags come from its
     * instance methods.
     */
    private ModeSettings            mModeSetting             = null;
    private PowerCheckBoxPreference mPowerbtnAvoidSwicher    = null;
    private PowerCheckBoxPreference mPowerControlSwicher     = null; // 省电精灵
    private PowerCheckBoxPreference mScreenOnInterceptSwicher= null; //禁止被打扰
    /**
     * Created in onCreate; its ensureInjected result decides whether the intercept row is shown,
     * and onClick uses it to switch interception on or off.
     */
    private ScreenInterceptProxy    mSoiProxy                = null;
    private PowerCheckBoxPreference mSmartLedSwicher         = null; // 智能指示灯
    private PowerCheckBoxPreference mWinAniSwicher           = null;
    
    /**
     * Must run after the support flags are set in onCreate, because initBaseSettingsView reads
     * them to decide which rows to bind.
     */
    public void initView() {
        // 初始化基本设置
        initBaseSettingsView();
        
        ArrayAdapter<CharSequence> localeSpinAdapter = ArrayAdapter
                .createFromResource(this, R.array.wifi_timeout_entries,
                        R.layout.spinner_display_selected_item);
        localeSpinAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        ArrayAdapter<CharSequence> localeSpinAdapter1 = ArrayAdapter
                .createFromResource(this, R.array.wifi_timeout_entries,
                        R.layout.spinner_display_selected_item);
        localeSpinAdapter1
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    
    @Override
    public void onClick(View v) {
        // Only the return button and the rows bound in initBaseSettingsView get this listener, so
        // each switch field used in a case below is non-null when that case runs.
        switch (v.getId()) {
        case R.id.return_bn:
            finish();//返回键，关闭当前界面
            break;
        case R.id.layout_key_back_light_swicher :
            // The checkbox is read before it changes, so the negated value is the new state; it is
            // stored first, then shown, then reported.
            boolean backlightStatus = !mKeyBackLightSwicher.isChecked();
            this.mModeSetting.setButtonBrightnessMode(backlightStatus);
            mKeyBackLightSwicher.setChecked(backlightStatus);
            AnalyticsReporter.getInstance().trackSetLedLight(backlightStatus);
            break;
        case R.id.layout_keep_screen_off_switcher : {
            // Unlike the other rows, the checkbox shows the inverse of the stored value: checked
            // means "stay on when plugged" is off. Passing the old checked state therefore stores
            // the new setting, e.g. unchecked (stay on) -> setStayOnPluggedIn(false).
            boolean wasChecked = mKeepScreenOffInChargingSwicher.isChecked();
            this.mModeSetting.setStayOnPluggedIn(wasChecked);
            mKeepScreenOffInChargingSwicher.setChecked(!wasChecked);
            AnalyticsReporter.getInstance().trackSetScreenSleep4Charging(wasChecked); 
            break;
        }
        case R.id.layout_screen_on_intercept_switcher: {
            // True here means the mode is being switched on, because the value negates the current
            // checked state.
            boolean isNotModeOpened = !mScreenOnInterceptSwicher.isChecked();
            //List 泛型添加pkg名称
            if (isNotModeOpened) {
                // Switching on passes mode 1 with a one-element package list; switching off passes
                // mode 0 with an empty list.
                List<String> pkgNameList = new ArrayList<String>(1);
                pkgNameList.add("com.android.phone");
                mSoiProxy.setScreenOnIntercept(this, 1, pkgNameList);
            } else {
                // 关闭通知模式
                mSoiProxy.setScreenOnIntercept(this, 0, new ArrayList<String>(0));
            }
            // The stored flag is written after the proxy call, and onResume later reads this value
            // back into the checkbox.
            this.mModeSetting.setInterceptScreenOn(isNotModeOpened);
            mScreenOnInterceptSwicher.setChecked(isNotModeOpened);
            AnalyticsReporter.getInstance().trackSetScreenOnBlocking(isNotModeOpened);
            break;
        }
        case R.id.layout_powerbtn_avoid_switcher: {
            // Clears this row's new-feature mark before toggling; the key matches the one checked
            // in showFeatureNotifyIfNeeded.
            IdleDetectorFeatures.resetFeatureNotify(mFeaturePrefs, mPowerbtnAvoidSwicher, "button_power_avoid");
            boolean newChecked = !mPowerbtnAvoidSwicher.isChecked();
            mPowerbtnAvoidSwicher.setChecked(newChecked);
            // The proximity setting receives the new checked state, e.g. going from unchecked to
            // checked passes true.
            SettingUtils.setProximityEnabled(this, newChecked);      
            AnalyticsReporter.getInstance().trackSetPowerAvoid(newChecked);
        }
            break;
        case R.id.layout_powercontrol_switcher: {
            IdleDetectorFeatures.resetFeatureNotify(mFeaturePrefs, mPowerControlSwicher, "button_power_control");
            boolean newChecked = !mPowerControlSwicher.isChecked();
            mPowerControlSwicher.setChecked(newChecked);
            // SettingUtils.startAlarmClock gets only the context; the new checked state goes only
            // to the checkbox and AnalyticsReporter.
            SettingUtils.startAlarmClock(this);
            AnalyticsReporter.getInstance().trackSetPowerControl(newChecked);
            break;
        }
        case R.id.layout_smartled_switcher: {
            IdleDetectorFeatures.resetFeatureNotify(mFeaturePrefs, mSmartLedSwicher, "button_smart_led");
            boolean newChecked = !mSmartLedSwicher.isChecked();
            mSmartLedSwicher.setChecked(newChecked);
            SettingUtils.openLightSettings(this);
            AnalyticsReporter.getInstance().trackSetSmartLed(newChecked);
            break;
        }
        case R.id.layout_windowani_switcher:
            // Toggles the checkbox first and then reads it back, so ModeSettings receives the new
            // state.
            mWinAniSwicher.setChecked((!mWinAniSwicher.isChecked()));
            ModeSettings.setWindowAnimation(mWinAniSwicher.isChecked());
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_power_settings);//layout 显示
        mFeaturePrefs = this.getSharedPreferences("featurePrefs", Context.MODE_PRIVATE);
        mModeSetting = new ModeSettings(this);
        mSoiProxy = new ScreenInterceptProxy();
        // All support flags are computed before initView, which reads them; each probe runs once
        // per activity instance, while checked states are re-read on every resume.
        mIsSupportKeyLight = mModeSetting.hasButtonBrightnessMode();
        mIsPowerBtnAvoidSupported = ModeSettings.isAltaiPlatform();
        mIsPowerControlSupported = ModeSettings.isMtkPlatform();
        if (mIsPowerControlSupported) {
            PowerOnOffSetting.isSupportedDevice();
        }
        mIsSmartLedSupported = mModeSetting.isDeviceSupported();
        mIsWindowAniSupported = ModeSettings.isDeviceCompatible(this);
        mIsSystemHasKeepScreenOn = mModeSetting.isStayAwakeSupported();
        mIsCanProhibitScreenOnWhenNofity = mSoiProxy.ensureInjected(this);
        findViewById(R.id.return_bn).setOnClickListener(this);
        initView();
        // Runs after initView because it dereferences switch fields that are bound there.
        showFeatureNotifyIfNeeded();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the references to the bound rows and to the preferences once the activity is
        // destroyed.
        mKeyBackLightSwicher = null;
        mKeepScreenOffInChargingSwicher = null;
        mScreenOnInterceptSwicher = null;
        mFeaturePrefs = null;
        mPowerbtnAvoidSwicher     = null;
        mPowerControlSwicher      = null;
        mSmartLedSwicher          = null;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Paired with resumeTracking at the end of onResume.
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each row is refreshed only when its flag is set, because the switch fields of
        // unsupported rows were never bound and are null.
        if (mIsSupportKeyLight) {
            mKeyBackLightSwicher.setChecked(mModeSetting.isButtonBrightnessModeOn());
        }
        if (mIsSystemHasKeepScreenOn) {
            // Negated: a checked box means the screen does not stay on while plugged in, which
            // matches the inverted write in onClick.
            mKeepScreenOffInChargingSwicher.setChecked(! mModeSetting.isStayOnPluggedAlways());
        }
        if (mIsCanProhibitScreenOnWhenNofity) {
            mScreenOnInterceptSwicher.setChecked(mModeSetting.isInterceptScreenOn());
        }
        if (mIsPowerBtnAvoidSupported) {
            mPowerbtnAvoidSwicher.setChecked(ModeSettings.isAltaiPlatform());
        }
        if (mIsPowerControlSupported) {
            mPowerControlSwicher.setChecked(ModeSettings.isMtkPlatform());
        }
        if (mIsSmartLedSupported) {
            mSmartLedSwicher.setChecked(mModeSetting.isDeviceSupported());
        }
        if (mIsWindowAniSupported) {
            mWinAniSwicher.setChecked(ModeSettings.isWindowAnimationOn());
        }
        AnalyticsReporter.getInstance().resumeTracking(this);
    }
    
    // 显示或隐藏基本设置选项
    private void initBaseSettingsView() {
        // Each block below binds a row's switch, makes the row visible and attaches this listener,
        // but only when that row's flag is set.
        if (mIsSupportKeyLight) {
            // 添加按键背光选项
            mKeyBackLightSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_key_back_light_swicher);
            findViewById(R.id.layout_key_back_light_swicher).setVisibility(View.VISIBLE);
            mKeyBackLightSwicher.setOnClickListener(this);
        }
        if (mIsSystemHasKeepScreenOn) {
            if (mIsSupportKeyLight){
            }
            // 添加充电保持点亮保持休眠
            mKeepScreenOffInChargingSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_keep_screen_off_switcher);
            findViewById(R.id.layout_keep_screen_off_switcher).setVisibility(View.VISIBLE);
            mKeepScreenOffInChargingSwicher.setOnClickListener(this);
        }
        if (mIsCanProhibitScreenOnWhenNofity) {
            if (mIsSupportKeyLight){
            }
            if(mIsSystemHasKeepScreenOn) {
            }
            // 添加应用禁止打扰选项
            mScreenOnInterceptSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_screen_on_intercept_switcher);
            findViewById(R.id.layout_screen_on_intercept_switcher).setVisibility(View.VISIBLE);
            mScreenOnInterceptSwicher.setOnClickListener(this);
        }
        if (mIsPowerBtnAvoidSupported) {
            if (mIsSupportKeyLight || mIsSystemHasKeepScreenOn){
            }
            if (mIsCanProhibitScreenOnWhenNofity){
            }
            // 添加动作关屏选项
            mPowerbtnAvoidSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_powerbtn_avoid_switcher);
            findViewById(R.id.layout_powerbtn_avoid_switcher).setVisibility(View.VISIBLE);
            mPowerbtnAvoidSwicher.setVisibility(View.VISIBLE);
            mPowerbtnAvoidSwicher.setOnClickListener(this);
        }
        if (mIsPowerControlSupported) {
            if (mIsSupportKeyLight || mIsSystemHasKeepScreenOn || mIsCanProhibitScreenOnWhenNofity) {
            }
            if (mIsPowerBtnAvoidSupported) {
            }
            // 添加省电精灵选项
            mPowerControlSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_powercontrol_switcher);
            mPowerControlSwicher.setVisibility(View.VISIBLE);
            mPowerControlSwicher.setOnClickListener(this);
        }
        if (mIsSmartLedSupported) {
            if (mIsSupportKeyLight || mIsSystemHasKeepScreenOn || mIsCanProhibitScreenOnWhenNofity 
                    || mIsPowerBtnAvoidSupported || mIsPowerControlSupported) {
            }
            mSmartLedSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_smartled_switcher);
            findViewById(R.id.layout_smartled_switcher).setVisibility(View.VISIBLE);
            mSmartLedSwicher.setVisibility(View.VISIBLE);
            mSmartLedSwicher.setOnClickListener(this);
        }
        if (mIsWindowAniSupported) {
            if (mIsSupportKeyLight || mIsSystemHasKeepScreenOn || mIsCanProhibitScreenOnWhenNofity
                    || mIsPowerBtnAvoidSupported || mIsPowerControlSupported || mIsSmartLedSupported) {
            }
            mWinAniSwicher = (PowerCheckBoxPreference) findViewById(R.id.layout_windowani_switcher);
            mWinAniSwicher.setVisibility(View.VISIBLE);
            mWinAniSwicher.setOnClickListener(this);
        }
        // The container holding the rows is made visible only if at least one feature is
        // supported; otherwise it keeps the visibility set in the layout.
        if (mIsSystemHasKeepScreenOn || mIsSupportKeyLight || mIsCanProhibitScreenOnWhenNofity 
                || mIsPowerBtnAvoidSupported || mIsPowerControlSupported || mIsSmartLedSupported
                || mIsWindowAniSupported) {
            findViewById(R.id.layout_base_advanced_settings_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each supported row shows its mark when IdleDetectorFeatures.hasAnyFeatureEnabled reports its
     * key; the keys are the same ones cleared in onClick.
     */
    private void showFeatureNotifyIfNeeded() {
        if (mIsPowerBtnAvoidSupported) {
            mPowerbtnAvoidSwicher.setFeatureNotifyVisiblity(IdleDetectorFeatures.hasAnyFeatureEnabled(this,
                    new String[]{"button_power_avoid"}));
        }
        if (mIsPowerControlSupported) {
            mPowerControlSwicher.setFeatureNotifyVisiblity(IdleDetectorFeatures.hasAnyFeatureEnabled(this,
                    new String[]{"button_power_control"}));
        }
        if (mIsSmartLedSupported) {
            mSmartLedSwicher.setFeatureNotifyVisiblity(IdleDetectorFeatures.hasAnyFeatureEnabled(this,
                    new String[]{"button_smart_led"}));
        }
    }
}
