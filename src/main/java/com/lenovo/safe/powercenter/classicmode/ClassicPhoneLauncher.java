/*
 * Runs a simplified home screen that takes over as the preferred Home while the mode is on, and
 * undoes that on exit or after a reboot. setupLauncher records the previous preferred Home and the
 * wifi, data, bluetooth, GPS, touch and airplane states in ModeSettings, switches them off and
 * registers this activity as Home on a worker thread, while LoadAppsTask fills the app grid. The
 * DLG_EXIT worker and restoreAfterReboot read those saved values back, with -1 meaning nothing was
 * saved. Worker threads and MmsListener reach the UI only through LauncherHandler messages, which
 * dismiss dialogs, update badge counters and set wideTouchActive. Static state fields are shared
 * by the entering, exiting and reboot paths.
 */
package com.lenovo.safe.powercenter.classicmode;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.bubble.BubbleController;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicIntents;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.classicmode.assistor.PackageListLoader;
import com.lenovo.safe.powercenter.classicmode.launcher.ClassicPhoneBaseActivity;
import com.lenovo.safe.powercenter.classicmode.observer.MmsStateObserver;
import com.lenovo.safe.powercenter.classicmode.service.ServiceProxy;
import com.lenovo.safe.powercenter.cpu.CpuFrequencyManager;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.AppCleanTools;
import com.lenovo.safe.powercenter.util.AppLog;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/*
 * 经典电话，作为Launcher被设置为默认Home，selectedLauncher表示当前设置中的主屏。
 * 进入经典电话时需要保存selectedLauncher,以及一些运行环境的配置，如关闭wifi,移动网络,蓝牙,GPS,隐藏悬浮小圆点、关闭飞行模式。
 * 然后将经典电话作为默认Home
 * 退出经典电话时需要恢复selectedLauncher，同时恢复所有配置。
 */
public class ClassicPhoneLauncher extends ClassicPhoneBaseActivity implements View.OnClickListener {
	
	private static final String TAG = "ClassicPhoneLauncher";
	
	/**
	 * Component under which this activity is registered as Home; it is compared with the preferred
	 * Home list, used to clear this package's preferences and added as the new preferred Home.
	 */
	public static final ComponentName LAUNCHER_COMPONENT = new ComponentName("com.lenovo.safe.powercenter", 
			ClassicPhoneLauncher.class.getName());
	
	/**
	 * Read once at class load; compared against 11 to set legacySdk and against 17 to decide
	 * whether the classic packages are disabled and re-enabled.
	 */
	public static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * Static, so it outlives the activity; onItemClick sets it for every tap the call task does
	 * not take, and AlarmAppTask reads it to find and front that package's task.
	 */
	private static String currentAlarmPackage = null;
	
	// 判断本机是否由联想制造
	private static boolean isLenovoDevice = Build.MODEL.startsWith("Lenovo");

	// 提供wideTouch包名
	private static String WIDE_TOUCH_PACKAGE = "com.lenovo.widetouch";

	// 启动wideTouch服务路径
	private static String WIDE_TOUCH_SERVICE = "com.lenovo.widetouch.TouchService";

	// FLOAT_BUTTON状态
	static String FLOAT_BUTTON_KEY = "float_button";

	// WIDE_TOUCH状态
	static String WIDE_TOUCH_KEY = "wide_touch";

	// TOTAL_WIDE_TOUCH状态
	static String TOTAL_WIDE_TOUCH_KEY = "total_wide_touch";

	// 保存wideTouch及飞行模式状态所用的设置
	static ModeSettings modeSettings = null;

	// FLightModeState状态
	static int flightModeState = -1;

	// FloatButtonState状态
	static int floatButtonState = -1;

	// WideTouchState状态
	static int wideTouchState = -1;

	// TotalWideTouchState状态
	static int totalWideTouchState = -1;
	
	// 窗口接收Home键
	private static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	
    /**
     * Message codes handled in LauncherHandler.dispatchMessage; removeAllPending drops only
     * RESET_SMS_COUNT, RESET_CALL_COUNT, UPDATE_COUNTERS and WIDETOUCH_COUNT, so the other three
     * can still arrive after onDestroy.
     */
    private static final int REMOVE_DIALOG = 0x1;
    private static final int RESET_SMS_COUNT = 0x2;
    private static final int RESET_CALL_COUNT = 0x3;
    private static final int UPDATE_COUNTERS = 0x4;
    private static final int RESET_BUBBLE = 0x5;
    private static final int SERVICE_DEAD = 0x6;
    private static final int WIDETOUCH_COUNT = 0x7;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one, and the
     * worker threads remove them through LauncherHandler.sendRemoveDialog.
     */
    private static final int DLG_ENTERING = 0x1;
    private static final int DLG_EXISTING = 0x2;
    private static final int DLG_EXIT = 0x3;
    private static final int DLG_START_FAILED = 0x6;
    private static final int DLG_ENTER = 0x7;
    
	private ImageView hourFront = null;
	private ImageView hourRear = null;
	private ImageView minuteFront = null;
	private ImageView minuteRear = null;
	/**
	 * Written on the UI thread in onPause/onResume and polled by AlarmAppTask and CallAsyncTask,
	 * whose move-to-front loops stop as soon as this becomes true.
	 */
	private boolean paused = false;
	private AppAdapter appAdapter = null;
	private GridView appGrid = null;
	private ImageView batteryView = null;
	private AnimationDrawable batteryAnimation;
	private BatteryReceiver batteryReceiver = null;
	LauncherHandler handler = null;
	private TextView dateView = null;
	/**
	 * String ids indexed by Calendar.DAY_OF_WEEK minus one, so the array must stay in Sunday-first
	 * order.
	 */
	private int[] weekNames = null;
	private TextView weekView = null;
	/**
	 * Null until the first UPDATE_COUNTERS message arrives; until then badges are not updated and
	 * badge resets on tap are skipped.
	 */
	private MmsStateObserver.MmsCallCounters callState = null;
	/**
	 * True only when the shortcut setting was on and the bubble was showing at setup; onDestroy
	 * uses it to show the bubble again.
	 */
	private boolean bubbleEnabled = false;
	/**
	 * Checked and set on the UI thread when OK is pressed in DLG_EXIT, so only the first press
	 * starts the exit worker; nothing in this class sets it back to false.
	 */
	private boolean quitDialogShown = false;
	/**
	 * Mirrors the off-hook state reported through MmsListener; while true (and API 11 or above)
	 * tapping the dial entry fronts the running call instead of opening the dialer.
	 */
	private boolean wideTouchActive = false;
	boolean legacySdk = false;
	/**
	 * Written on the setupLauncher worker thread when a database path was applied; the exit worker
	 * re-enables the classic packages only when it is true.
	 */
	boolean databaseReady = false;
	/**
	 * Set once a dial entry from the com.android.phone package is seen on a device matching the
	 * model prefix.
	 */
	private boolean phoneChecked = false;
	private AlarmAppTask alarmAppTask = null;
	private CallAsyncTask callTask = null;
	ModeSettings settings = null;
	private MmsListener mmsListener = null;
	private MmsStateObserver mmsObserver = null;
	private TextView powerLevelView = null;
	private TimeTickReceiver timeReceiver = null;
	/**
	 * Token generated on the setupLauncher worker when the database path is ready; the same token
	 * is passed to disableClassicPackages and later to enableClassicPackages on exit.
	 */
	String pendingUuid = null;
	private final TextView placeholderView = null;
	/**
	 * Filled only when no preferred Home exists: the first Home resolver that is not this
	 * activity, or null if there is none.
	 */
	ComponentName defaultLauncher = null;
	
	/**
	 * Maps the three built-in types to their fixed intents; any other type throws
	 * IllegalArgumentException, so onItemClick checks hasIntent before calling this.
	 */
	private static Intent getIntentForType(int appType) {
		Intent intent = null;
		switch (appType) {
		case AppInfo.TYPE_DIAL:
			intent = ClassicIntents.createDialIntent();
			break;
		case AppInfo.TYPE_MESSAGE:
			intent = ClassicIntents.createMmsIntent();
			break;
		case AppInfo.TYPE_CONTACTS:
			intent = ClassicIntents.createContactsIntent();
			break;
		default:
			throw new IllegalArgumentException();
		}
		return intent;
	}

	/**
	 * Acts only when Build.PRODUCT equals "S960"; other products return without any change. Write
	 * access to the cpufreq files is checked and, if missing, requested; if both fail only a log
	 * line is written. Otherwise the maximum frequency is echoed into scaling_max_freq through a
	 * root shell, which lifts the cap set by setMinCpuFrequency.
	 */
	public static void setMaxCpuFrequency(Context paramContext) {
		if (paramContext == null) {
			throw new IllegalArgumentException();
		}
		String str = android.os.Build.PRODUCT;
		if ("S960".equals(str)) {
			boolean no_write = false;
			// no_write becomes true only when the file is not writable and granting access also
			// fails; a successful grant lets the write go ahead.
			if (!CpuFrequencyManager.isCpufreqWritable(paramContext, false)
					&& !CpuFrequencyManager.grantFrequencyWriteAccess(
							paramContext, false)) {
				no_write = true;
			}
			if (no_write) {
				AppLog.logToLogcat(TAG,
						"modulate  cpu  setScalingFileRoot  failed");
			} else {
				String maxFreq = CpuFrequencyManager.getMaxFrequency();
				// The string is parsed with Integer.valueOf, so a non-numeric frequency throws
				// NumberFormatException; for "1500000" the command is "echo 1500000 >
				// .../scaling_max_freq" followed by two newlines.
				String command = String.format("echo %s > %s\n", new Object[] {
						Integer.valueOf(maxFreq),
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq" })
						+ "\n";
				StringBuilder sb = new StringBuilder(
						"setFrequency.executeCommand command = ");
				sb.append(command);
				AppLog.logToLogcat(TAG, sb.toString());
				RootTools.executeCommand(paramContext, "", command);
			}
		}

	}

    /**
     * Throws on null settings; the returned path may be empty, and every caller checks
     * TextUtils.isEmpty before using it.
     */
    static String getDatabasePath(ModeSettings settings) {
    	if (settings == null)
    		throw new IllegalArgumentException();
    	return settings.getClassicDatabasePath();
    }
	
    /**
     * Polls for the service manager up to retry times, sleeping 500 ms after each failed check and
     * returning true on the first non-null result. With retry 6 that is at most 6 checks and 3 s
     * of sleep; the 6, 10, 16 chain used by callers adds up to 32 checks and 16 s of sleep.
     */
    private static boolean waitForService(int retry) {
    	
        boolean result = false;
        
        for (int i = 0; i < retry; i++) {
        	result = ServiceProxy.getServiceManager() != null;
        	if (result) {
        		break;
        	}
            sleepHalfSecond();
        }
        
        return result;
    }
    
    /**
     * An interrupt is logged and swallowed, so the polling loops keep going; Thread.sleep clears
     * the interrupt flag when it throws.
     */
    static void sleepHalfSecond()
    {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        	Log.e(TAG, e.getMessage(), e);
        }
    }
    
    /*
     * 开机后恢复WiFi，移动网络，蓝牙，GPS(系统程序)，wideTouch及飞行模式等配置。
     * 这些操作放到同一个线程里面来执行。
     * 若经典电话为默认主屏则恢复之前的Launcher，然后恢复状态栏并清除最近任务。
     */  
    static void restoreAfterReboot(final Context context) {
    	// The context is captured by the worker thread, so it is checked before the thread starts.
    	if (context == null) {
    		throw new IllegalArgumentException();
    	}
    	
        AppLog.logToLogcat(TAG, "restoreForSysReboot,ClassicModeAssistor.initDemonServiceProcess,start");
        // Started before the worker so the daemon has a head start before waitForService begins
        // polling.
        ClassicModeAssistor.startDemonService(context);
       
        final Thread thread = new Thread(new Runnable() {
            public void run() {
            	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);   
                
            	final ModeSettings modeSettings = new ModeSettings(context);
            	// The activating flag is cleared first, since a reboot ends any classic session
            	// without passing through onDestroy.
            	modeSettings.setClassicPhoneActivating(false);
            	
            	// 禁用经典电话Launcher
            	ClassicModeAssistor.setLauncherEnabled(context, false);
            	
            	// CPU频率变更是用root权限执行的，设置为最大频率。
            	setMaxCpuFrequency(context);
            	
            	// 进行wifi、data恢复。
            	final ModeSettings settings = new ModeSettings(context);
            	
				int preData = settings.getClassicPreData();
				int preWifi = settings.getClassicPreWifi();

				settings.setClassicPreWifiData(-1, -1);
				if (preData != -1) {
					settings.setModeState("data", preData);
				}
				if (preWifi != -1) {
					settings.setModeState("wifi", preWifi);
				}
            	
				// 恢复蓝牙
            	int btState = modeSettings.getClassicBluetoothState();
            	// Cleared to -1 before the state is applied, so a later restore does not apply the
            	// same value again.
            	modeSettings.setClassicBluetoothState(-1);
            	if (btState != -1) {
            		modeSettings.setModeState("bluetooth", btState);
            	}
            	
            	// GPS is restored only for a system package, matching setupLauncher, which saves
            	// and turns off GPS only in that case.
            	if (ClassicModeAssistor.isSystemPackage(context)) {
	            	// 恢复GPS
	            	int gpsState = modeSettings.getClassicGpsState();
	            	modeSettings.setClassicGpsState(-1);
	            	if (gpsState != -1) {
	            		modeSettings.setGpsProvider(gpsState);
	            	}
            	}

            	// Same three-stage wait as setupLauncher, restarting the daemon between stages; if
            	// the service never appears the thread returns here, after the radios were
            	// restored but before the touch, airplane, Home, status bar and package steps.
            	if (waitForService(6) == false) {
            		ClassicModeAssistor.startDemonService(context);
            		if (waitForService(10) == false) {
                		ClassicModeAssistor.startDemonService(context);
            			if (waitForService(16) == false) {
            		        AppLog.logToLogcat(TAG, 
            		        	"wait 30s but service doesn't start... return");      		
            		        return;
            			}
            		}
            	}

				// 恢复wideTouch状态
				setWideEnableState(context);
				
				// 恢复飞行模式状态
				setFlightEnableState(context);
				
	            // 获取默认的Lancuher
	        	String selectedLauncher = null;
	        	// An empty preferred list is treated as this package, so restoreDefaultLauncher
	        	// still runs; otherwise only the first preferred component is considered.
	        	List<ComponentName> launchers =
	        			ClassicModeAssistor.getPreferredHomeComponents(context);
	        	if (launchers.size() == 0) {
	        		selectedLauncher = LAUNCHER_COMPONENT.getPackageName();
	        	} else {
	        		selectedLauncher = launchers.get(0).getPackageName();
	        	}
	        	
	        	AppLog.logToLogcat(TAG, 
	        			"default launcher packageName = " + selectedLauncher); 
	        	
	        	// 如果默认主屏不是经典电话则不进行恢复操作
	        	if (selectedLauncher.equals(
	        			LAUNCHER_COMPONENT.getPackageName())) { // 经典电话
	        		// Only runs when this activity is still the preferred Home (or no preference
	        		// was found), so a Home the user chose since then is left alone.
	        		restoreDefaultLauncher(context, modeSettings);
	        	}
	        	
	        	ClassicModeAssistor.setStatusBarUsable(true); // 取消StatusBar限制
	        	
	        	ClassicModeAssistor.clearRecentTasks();	
	        	
	        	// The path saved by setupLauncher is reapplied and the classic packages are
	        	// enabled with a new random token, because the token from the disabling run lived
	        	// only in the old activity's field.
	        	String databasePath = getDatabasePath(modeSettings);	        	
	        	if (TextUtils.isEmpty(databasePath) == false) {	
	        		ClassicModeAssistor.updateDatabasePath(databasePath);
	        		String pendingUuid = UUID.randomUUID().toString();
	        		ClassicModeAssistor.enableClassicPackages(pendingUuid);	        		
	        	}
            }
        });
         
        thread.start();
    }
    
    /**
     * Clears this package's preferred activities, then adds the launcher saved in settings as the
     * preferred Home; when getSelectedLauncher returns null only the clearing happens.
     */
    static void restoreDefaultLauncher(Context contxt, ModeSettings settings) {   	
        // 清除连选中Launchers
       ClassicModeAssistor.clearPreferredActivities(LAUNCHER_COMPONENT.getPackageName());
       AppLog.logToLogcat(TAG, "clear launcher = " + LAUNCHER_COMPONENT.getPackageName()); 
       ComponentName selectedLaunchcer = settings.getSelectedLauncher();
       if (selectedLaunchcer != null) {
			AppLog.logToLogcat(TAG,
					"restore launcher = " + selectedLaunchcer.getPackageName());
			// 恢复默认启动的Launcher
			ClassicModeAssistor.addPreferredHomeActivity(contxt, selectedLaunchcer);
       }
    }
	
	/**
	 * Same product gate and write-access steps as setMaxCpuFrequency, but echoes the minimum
	 * frequency into scaling_max_freq, so the top frequency is capped at the minimum until
	 * setMaxCpuFrequency writes the maximum back.
	 */
	public static void setMinCpuFrequency(Context paramContext) {
		if (paramContext == null) {
			throw new IllegalArgumentException();
		}
		String str = android.os.Build.PRODUCT;
		if ("S960".equals(str)) {
			boolean no_write = false;
			if (!CpuFrequencyManager.isCpufreqWritable(paramContext, false)
					&& !CpuFrequencyManager.grantFrequencyWriteAccess(
							paramContext, false)) {
				no_write = true;
			}
			if (no_write) {
				AppLog.logToLogcat(TAG,
						"modulate  cpu  setScalingFileRoot  failed");
			} else {
				// 获取最小值
				String minFreq = CpuFrequencyManager.getMinFrequency();
				String command = String.format("echo %s > %s\n", new Object[] {
						Integer.valueOf(minFreq),
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq" })
						+ "\n";
				StringBuilder sb = new StringBuilder(
						"setFrequency.executeCommand command = ");
				sb.append(command);
				AppLog.logToLogcat(TAG, sb.toString());
				RootTools.executeCommand(paramContext, "", command);
			}
		}
	}

    /**
     * KEYCODE_HOME down and up events return true without reaching super, so the framework does
     * not handle them; all other keys and actions go through the normal dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                    break;
                default:
                    result = super.dispatchKeyEvent(event);
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                    break;
                default:
                	result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Left empty so Back does not finish the activity acting as Home; leaving goes through the
     * quit button and DLG_EXIT.
     */
    public void onBackPressed() {
        // nothing
    }

    /**
     * Only the quit container is registered with this listener, in setupLauncher.
     */
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.quit_container:
                showDialog(DLG_EXIT);
                break;
            default:
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
    	
        AppLog.logToLogcat(TAG, "onCreate ");
        
        super.onCreate(savedInstanceState);

        // 接收Home键
        Window window = getWindow();
        // Applied before the content view so the window is created with the Home-key flag.
        window.setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);

        // Below API 11 the window keeps its title and is not made fullscreen. requestWindowFeature
        // must run before setContentView, which comes later in this method.
        legacySdk = SDK_VERSION < android.os.Build.VERSION_CODES.HONEYCOMB; // 11

        if (!legacySdk) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Intent intent = getIntent();
        int intentFlags = intent.getFlags();

        // 被带到前台时不再重新初始化
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            setContentView(R.layout.classicmode_launcher);
            // Replaces the static ModeSettings with one bound to this activity before
            // setupLauncher starts the threads that use it.
            modeSettings = new ModeSettings(this);
            setupLauncher(this);
        }
    }
    
    public Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DLG_ENTER: {
                // Shown with the enter message; OK dismisses it and runs setupLauncher, Cancel
                // dismisses it and finishes the activity. Like every dialog here, its window also
                // gets the Home-key flag.
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.classic_phone_dialog_enter)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 取消对话框
                            removeDialog(DLG_ENTER);
                            setupLauncher(ClassicPhoneLauncher.this);
                        }
                    }) 
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 取消对话框并销毁Activity
                            removeDialog(DLG_ENTER);
                            finish();
                        }
                    })
                    .create();
                dialog.getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
                dlg = dialog;
                break;
            }
            case DLG_ENTERING: {
                // Not cancelable, so it stays until the setupLauncher worker posts its removal
                // through LauncherHandler.
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.classic_phone_dialog_entering).setCancelable(false)
                    .create();
                dialog.getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
                dlg = dialog;
                break;
            }

            case DLG_EXISTING: {
                // Shown while the exit worker runs and removed by that worker through the handler.
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.classic_phone_dialog_existing).setCancelable(false)
                    .create();
                dialog.getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
                dlg = dialog;
                break;
            }

            case DLG_EXIT: {
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.classic_phone_dialog_exist)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(DLG_EXIT);
                            // 防止重复退出
                            boolean canRun = false;
                            // The check and set both happen on the UI thread, so two quick OK
                            // presses cannot both start the exit worker.
                            if (quitDialogShown == false) {
                                quitDialogShown = true;
                                canRun = true;
                            }
                            // canRun false 表示正在退出,直接返回
                            if (canRun == true) {
                            	showDialog(DLG_EXISTING);
                                // Exit runs off the UI thread because the root and settings calls
                                // block; the order is CPU, status bar, recent tasks, Home
                                // preference, radios, screen saver, packages, phone task, dialog,
                                // touch and airplane, then finish.
                                final Thread thread = new Thread(new Runnable() {
                                    public void run() {                                    	
                                    	// The application context is used so the work does not
                                    	// depend on the activity, which finish ends at the end of
                                    	// this run.
                                    	Context context = getApplicationContext();                                    	
                                        // CPU频率变更是用root权限执行的，设置为最大频率。
                                        setMaxCpuFrequency(context);
                                    	
                                        if (!legacySdk) {
                                        	// 取消StatusBar限制
                                            ClassicModeAssistor.setStatusBarUsable(true);
                                        }
                                        ClassicModeAssistor.clearRecentTasks();                         
                                        
                                        // 退出经典模式，恢复默认的Launcher
                                        ClassicModeAssistor.setLauncherEnabled(context, false);                        
                                        // Uses the instance settings created in setupLauncher,
                                        // which holds the selected launcher saved when entering.
                                        restoreDefaultLauncher(context, settings);                              	
        								
                                        // 进行wifi、data恢复。
        								final ModeSettings modeSettings = new ModeSettings(context);        								
        								// Read before setClassicPreWifiData(-1, -1) wipes them; -1
        								// marks a radio that was not saved, which is then left as
        								// it is.
        								int value = modeSettings.getClassicPreData();
        								int wifi = modeSettings.getClassicPreWifi();

        								modeSettings.setClassicPreWifiData(-1, -1);
        								if (value != -1) {
        									modeSettings.setModeState("data", value);
        								}
        								if (wifi != -1) {
        									modeSettings.setModeState("wifi", wifi);
        								}                                             
                                        
                                        // 恢复蓝牙
                                        int btState = settings.getClassicBluetoothState();
                                        settings.setClassicBluetoothState(-1);
                                        if (btState != -1) {
                                            settings.setModeState("bluetooth", btState);
                                        }
                                        if (ClassicModeAssistor.isSystemPackage(context)) {
	                                        // 恢复GPS
	                                        int gpsState = settings.getClassicGpsState();
	                                        settings.setClassicGpsState(-1);
	                                        if (gpsState != -1) {
	                                            settings.setGpsProvider(gpsState);
	                                        }
                                        }
                                        
                                        if (settings.isClassicScreenSaverOn()) {
                                        // 恢复屏幕保护状态
                                            settings.setScreenSaver(true);
                                            settings.resetClassicScreenSaver();
                                        }                                                

                                        // Matches the disabling condition in setupLauncher:
                                        // packages are re-enabled with the same pendingUuid only
                                        // when the database path was applied and the API level is
                                        // 17 or higher.
                                        if ((databaseReady == true && SDK_VERSION >= 17)) {
                                            ClassicModeAssistor.enableClassicPackages(pendingUuid);
                                        }
                                  
                                        ActivityManager am = (ActivityManager) context.
                                                getSystemService(Context.ACTIVITY_SERVICE);
                                        // Scans up to 100 running tasks for one whose top activity
                                        // is in com.android.phone and removes the first match;
                                        // with none found taskId stays -1 and nothing is removed.
                                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
                                        int taskId = -1;
                                        for (ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
                                            ComponentName topActivity = runningTaskInfo.topActivity;
                                            if (topActivity != null) {
                                                String pkg = topActivity.getPackageName();
                                                if (pkg.equals("com.android.phone")) {
                                                    taskId = runningTaskInfo.id;
                                                    break;
                                                }
                                            }
                                        }
                                        if (taskId != -1) {
                                            ClassicModeAssistor.removeTask(taskId); 
                                        }        
                                        AppLog.logToLogcat(TAG,
                                                "quitRootOperation  finished incalltaskId = "
                                                + taskId);
                                        // removeDialog must run on the UI thread, so the worker
                                        // posts a REMOVE_DIALOG message instead of calling it
                                        // directly.
                                        handler.sendRemoveDialog(DLG_EXISTING);

                                    	setWideEnableState(context);
                                    	setFlightEnableState(context);    

                                        // Touch and airplane states are restored before finish;
                                        // onDestroy then unregisters receivers and clears the
                                        // activating flag.
                                        finish();
                                    }
                                });
                                thread.start();
                            }
                        }
                    }) .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	removeDialog(DLG_EXIT);
                                }
                            }).create();
                dialog.getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
                dlg = dialog;
                break;
            }

            case DLG_START_FAILED: {
                // Shown when the handler receives SERVICE_DEAD; its only button dismisses it and
                // finishes the activity.
                AlertDialog dialog = new AlertDialog.Builder(this)
                   .setMessage(R.string.classic_phone_failed_to_start_service)
                   .setCancelable(false)
                   .setNegativeButton(android.R.string.cancel,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   // 取消对话框并销毁Activity
                            	   removeDialog(DLG_START_FAILED);
                       			   finish();  
                               }
                   }) .create();
                dialog.getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
                dlg = dialog;
                break;
            }

            default:
                // Ids not handled here go to the framework default.
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }
    
    /**
     * Undoes what setupLauncher set up: clears the activating flag, unregisters both receivers,
     * detaches and releases the MMS observer, shows the bubble again if it was hidden on entry,
     * drops queued counter messages and empties the icon cache.
     */
    public void onDestroy() {
        super.onDestroy();

        if (settings != null) {
            settings.setClassicPhoneActivating(false);
        }

        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
            // Fields are nulled after unregistering so a second pass does not unregister the same
            // receiver twice.
            timeReceiver = null;
        }

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if (mmsObserver != null && mmsListener != null) {
            mmsObserver.removeListener(mmsListener);
            mmsObserver.release();
        }

        if (bubbleEnabled == true) {
            BubbleController bubbleCtrl = PowerCenterService.getBubbleController();
            if (bubbleCtrl != null) {
                // The bubble is shown again only if it is not already showing, and only when the
                // controller is available.
                if (BubbleController.isBubbleShown() == false) {
                    bubbleCtrl.showShortcutBubble();
                }
            }
        }

        if (handler != null) {
            // Only counter and off-hook messages are dropped; REMOVE_DIALOG, RESET_BUBBLE and
            // SERVICE_DEAD stay in the queue.
            handler.removeAllPending();
        }

        if (appAdapter != null) {
            appAdapter.clearCache();
            appAdapter = null;
        }

        if (appGrid != null) {
            appGrid = null;
        }

        if (weekNames != null) {
            weekNames = null;
        }

        AppLog.logToLogcat(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
        Log.i(TAG, "classic onpause");
        // Set on the UI thread; the background move-to-front loops read it to stop once another
        // app covers this screen.
        paused = true;// 当前是否显示经典电话

    }  

    public void onResume() {
        super.onResume();
        Log.i(TAG, "classic onResume");
        paused = false;
    } 
    
    // 启动Launcher
	private void setupLauncher(Context context) {

		// 初始化控件
        appGrid = (GridView) findViewById(R.id.base_app_grid);
        // Sets up the views, then starts a worker that waits for the service, saves and replaces
        // the Home preference, saves and switches off radios, touch and airplane states and stops
        // clearable packages, while LoadAppsTask loads the grid and receivers drive the clock,
        // battery and badges. The adapter starts empty and is filled in
        // LoadAppsTask.onPostExecute.
        appAdapter = new AppAdapter(this);// 在LoadAppsTask中加载应用数据
        appGrid.setAdapter(appAdapter);
        appGrid.setSelector(new ColorDrawable(0));// GridView点击背景设置为透明
        appGrid.setOnItemClickListener(new ItemClickListener());
        powerLevelView = (TextView) findViewById(R.id.power_level);
        batteryView = (ImageView) findViewById(R.id.battery);
        dateView = (TextView) findViewById(R.id.date);
        weekView = (TextView) findViewById(R.id.week);
        hourFront = (ImageView) findViewById(R.id.imageview_hour_front);
		hourRear = (ImageView) findViewById(R.id.imageview_hour_rear);
		minuteFront = (ImageView) findViewById(R.id.imageview_minute_front);
        minuteRear = (ImageView) findViewById(R.id.imageview_minute_rear);
        findViewById(R.id.quit_container).setOnClickListener(this);
        
        // Created before the worker starts; the exit dialog and onDestroy later use this same
        // instance.
        settings = new ModeSettings(context);
        settings.setClassicPhoneActivating(true);
        // Must exist before the worker thread and the MMS listener start, since both post their
        // results through it.
        handler = new LauncherHandler();  
        
        // Stays up until the worker posts REMOVE_DIALOG, either after the setup steps or when the
        // service fails to start.
        showDialog(DLG_ENTERING);

        // 先启动服务再处理其他的
        ClassicModeAssistor.startDemonService(getApplicationContext());

        final Thread thread = new Thread(new Runnable() {  	
            public void run() {
            	Context context = getApplicationContext(); 
            	
            	// 等待服务启动
                if (waitForService(6) == false) {
            		ClassicModeAssistor.startDemonService(context);
            		if (waitForService(10) == false) {
                		ClassicModeAssistor.startDemonService(context);
            			if (waitForService(16) == false) {
                            // 如果服务启动失败则显示失败对话框
                            handler.sendRemoveDialog(DLG_ENTERING);
                            handler.sendEmptyMessage(SERVICE_DEAD);
                            ClassicModeAssistor.setLauncherEnabled(context, false);
                            return;
            			}
            		}
            	}
            	
				/**
				 * 保存defaultHome
				 */
				List<ComponentName> launchers = ClassicModeAssistor
						.getPreferredHomeComponents(context);

				// No preferred Home: empty names are saved, and the Home resolvers are scanned for
				// the first one that is not this activity. With resolvers [this, X] the first pass
				// sets comp back to null and the second stops on X; with only this activity,
				// defaultLauncher ends up null.
				if (launchers.size() == 0) {	
					// 默认Home由系统设置，没有则为空字符串。
					settings.setSelectedLauncher("", "");
					if (context == null) {
						throw new IllegalArgumentException();
					}
					
					ComponentName comp = null;
					PackageManager pkgMgr = context.getPackageManager();
					Intent intent = ClassicModeAssistor.createHomeIntent();
					List<ResolveInfo> homes = pkgMgr.queryIntentActivities(intent,
							PackageManager.GET_INTENT_FILTERS);
					for (final ResolveInfo info : homes) {
						ActivityInfo activityInfo = info.activityInfo;
						comp = new ComponentName(activityInfo.packageName,
								activityInfo.name);

						if (LAUNCHER_COMPONENT.equals(comp) == false) {
							break;
						} else {
							comp = null;
						}
					}
					defaultLauncher = comp;
				} else {  // 如果 launchers.size() > 0 的情况，表明是默认主屏		
					// A preferred Home exists: its package and class are saved for
					// restoreDefaultLauncher, its preference is cleared and a half-second pause
					// follows before this activity is added as Home.
					ComponentName defaultLauncherComp = launchers.get(0);
					String selectedLauncherPackageName = defaultLauncherComp.getPackageName();

					settings.setSelectedLauncher(selectedLauncherPackageName,
							defaultLauncherComp.getClassName());

					ClassicModeAssistor.clearPreferredActivities(selectedLauncherPackageName);
					sleepHalfSecond();
				}
				
				// 设置为默认Home
				ClassicModeAssistor.addPreferredHomeActivity(context, LAUNCHER_COMPONENT);
					
				// 关闭StatusBar
	        	if (legacySdk == false) {	
	        		// The status bar is locked only on API 11 and above, matching the exit worker,
	        		// which unlocks it under the same condition.
	        		ClassicModeAssistor.setStatusBarUsable(false); // 禁用StatusBar
	        	}
	        	ClassicModeAssistor.clearRecentTasks(); // 清除后台任务
	        	
	        	String databasePath = null;
	            
	            // 初始化classic databases 
				if (mDatabaseDir == null) {
					// The inherited mDatabaseDir wins when set; otherwise the path saved in an
					// earlier session is reused.
					databasePath = getDatabasePath(settings);
				} else {
					databasePath = mDatabaseDir;
				}

				// A non-empty path is applied and saved so restoreAfterReboot can use it after a
				// reboot; databaseReady records whether this happened.
				if (TextUtils.isEmpty(databasePath) == false) {
					ClassicModeAssistor.updateDatabasePath(databasePath);

					// 保存路径，下次开机时使用。
					if (settings == null || TextUtils.isEmpty(databasePath)) {
						throw new IllegalArgumentException();
					}
					settings.setClassicDatabasePath(databasePath);
					databaseReady = true;
				} else {
					databaseReady = false;
				}
	            
	            // 保存并关闭数据和WIFI
	            if (settings != null) {
	                // The wifi and data pair is saved only when either one is on. When both are
	                // off the stored pair keeps its earlier value, normally -1, so exit leaves
	                // them off; with wifi 1 and data 0, (1, 0) is saved and later restored.
	                int wifiState = settings.getModeStateValue("wifi");
	                int dataState = settings.getModeStateValue("data");
	                if (wifiState != 0 || dataState != 0) {
	                    settings.setClassicPreWifiData(wifiState, dataState);
	                }
	            }
	            if (settings != null) {
	                // Both are switched off even when nothing was saved above.
	                settings.setModeState("data", 0);
	                settings.setModeState("wifi", 0);
	            }
	
	            // 保存并关闭蓝牙
	            int btState = settings.getModeStateValue("bluetooth");
	            if (btState != 0) {
	                settings.setClassicBluetoothState(btState);
	                settings.setModeState("bluetooth", 0);
	            }
	            
	            // 系统程序开启了的GPS需要关闭,保存之前的状态	            
	            if (ClassicModeAssistor.isSystemPackage(context)) {	                
	                // GPS is handled only for a system package, because the provider is changed
	                // only on that path and restored under the same check.
	                int state = settings.getModeStateValue("gps");
	                if (state != 0) {
	                    settings.setClassicGpsState(state);
	                    settings.setGpsProvider(0);
	                }
	            }
            	
	            if (databaseReady == true) {
					// The token is created whenever the path is ready, but packages are disabled
					// only on API 17 and above; the exit worker checks the same API level before
					// enabling them again.
					pendingUuid = UUID.randomUUID().toString();
					if (SDK_VERSION >= 17) {
						ClassicModeAssistor.disableClassicPackages(context, pendingUuid);
					}
				}
				
	            // 删除后台任务 
				if (context == null) {
					throw new IllegalArgumentException();
				}
				// One shell script with an "am force-stop" line per clearable package, run
				// synchronously as root; for packages a and b it reads "am force-stop a\nam
				// force-stop b\n".
				final Set<String> pkgs = AppCleanTools.getClearablePackages(context);
		
				StringBuilder sb = new StringBuilder(); 	
				for (String pkg : pkgs) {
					sb.append("am force-stop ").append(pkg).append('\n');
				}

				RootTools.executeCommandSyncResult(context, sb.toString(), null);
			
        		// The entering dialog is removed after the force-stop, but the CPU, touch and
        		// airplane steps below still run after it is gone.
        		handler.sendRemoveDialog(DLG_ENTERING);  
	            ModeSettings.isUnsupported();  
	            
	            AppLog.logToLogcat(TAG, "prepareRootOperation finised");
	            
	            // 设置cpu状态
	    		setMinCpuFrequency(context);
	            
	            // 设置关闭wideTouch状态
	            setWideDisableState(context);   	 

	            // 保存关闭之前的飞行模式状态，并关闭飞行模式
	            setFlightDisableState(context);
            }
        });
        thread.start();
        
        // Runs at the same time as the worker thread; the two share no data apart from
        // phoneChecked.
        LoadAppsTask loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute();
        
        /* prepare week names */
        final int[] weekNames = new int[] {
               R.string.sunday, R.string.monday,
               R.string.tuesday, R.string.wednesday,
               R.string.thursday, R.string.friday,
               R.string.saturday
        };
         // updateClock indexes this array, so it is set before the time receiver and the first
         // updateClock call.
         this.weekNames = weekNames;

         timeReceiver = new TimeTickReceiver();
         batteryReceiver = new BatteryReceiver();

         TimeTickReceiver timeTickConsumer = timeReceiver;
         IntentFilter filter1 = new IntentFilter();
         filter1.addAction(Intent.ACTION_TIME_CHANGED);
         filter1.addAction(Intent.ACTION_TIME_TICK);
         filter1.addAction(Intent.ACTION_TIMEZONE_CHANGED);
         // Tick, time-set and time-zone changes all redraw the clock; onDestroy unregisters this
         // receiver.
         registerReceiver(timeTickConsumer, filter1);

         BatteryReceiver batteryConsumer = batteryReceiver;
         IntentFilter filter2 = new IntentFilter();
         filter2.addAction("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE");
         filter2.addAction("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE");
         filter2.addAction(Intent.ACTION_BATTERY_CHANGED);
         // ACTION_BATTERY_CHANGED is sticky, so the current level is delivered right after
         // registration; the two custom actions reach the receiver but are not handled by it.
         registerReceiver(batteryConsumer, filter2);

         mmsListener = new MmsListener();
         mmsObserver = new MmsStateObserver(getApplicationContext());
         // The listener posts to handler, which is already created, so counter and off-hook
         // updates reach the UI thread.
         mmsObserver.addListener(mmsListener);

         // The bubble is hidden only when the setting is on and it is showing; if the controller
         // is not yet available, one retry is posted for 3 s later via RESET_BUBBLE.
         bubbleEnabled = settings.isShortcutOn() && BubbleController.isBubbleShown();
         if (bubbleEnabled == true) {
             BubbleController bubbleCtrl = PowerCenterService.getBubbleController();
             if (bubbleCtrl == null) {
                 handler.sendEmptyMessageDelayed(RESET_BUBBLE, 3 * 1000);
             } else {
                 bubbleCtrl.hideShortcutBubble();
             }
         }

         // Draws the clock at once instead of waiting up to a minute for the first time tick.
         updateClock();
    }
    
    private void updateClock() {
        // dateView is null until setupLauncher runs, so ticks before setup change nothing.
        if (dateView != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Each digit picks a drawable by name; at 09:47 the names end in 0, 9, 4 and 7.
            // getIdentifier returns 0 for a missing name, and setImageResource(0) leaves the view
            // without an image.
            int hourFrontId = getResources().getIdentifier("classicmode_number_" + hour / 10,
                    "drawable", getPackageName());
            int hourRearId = getResources().getIdentifier("classicmode_number_" + hour % 10,
                    "drawable", getPackageName());
            int minuteFrontId = getResources().getIdentifier("classicmode_number_" + minute / 10,
                    "drawable", getPackageName());
            int minuteRearId = getResources().getIdentifier("classicmode_number_" + minute % 10,
                    "drawable", getPackageName());

            hourFront.setImageResource(hourFrontId);
            hourRear.setImageResource(hourRearId);
            minuteFront.setImageResource(minuteFrontId);
            minuteRear.setImageResource(minuteRearId);

            calendar.setTimeInMillis(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            dateView.setText(format.format(calendar.getTime()));

            calendar.setTimeInMillis(System.currentTimeMillis());
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one into the
            // Sunday-first array.
            weekView.setText(getString(weekNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
        }
    } 

    // 恢复保存的wideTouch状态
	private static void setWideEnableState(Context context) {
		// Copies the three saved touch states from ModeSettings back into Settings.System; it runs
		// on the exit worker and on the reboot thread, so the static fields are written from those
		// threads.
		if (modeSettings == null) {
			modeSettings = new ModeSettings(context);
		}
		floatButtonState = modeSettings.getClassicFloatButtonState();
		wideTouchState = modeSettings.getClassicWideTouchState();
		totalWideTouchState = modeSettings.getClassicTotalWideTouchState();
		Log.i(TAG, "setWideEnable FLOAT_BUTTON_STATE = "
				+ floatButtonState + " WIDE_TOUCH_STATE = "
				+ wideTouchState + " TOTAL_WIDE_TOUCH_STATE = "
				+ totalWideTouchState);
		// 设置浮标，概要监控，统计监控
		Settings.System.putInt(context.getContentResolver(),
				FLOAT_BUTTON_KEY, floatButtonState);
		Settings.System.putInt(context.getContentResolver(),
				WIDE_TOUCH_KEY, wideTouchState);
		Settings.System.putInt(context.getContentResolver(),
				TOTAL_WIDE_TOUCH_KEY, totalWideTouchState);
	}

	// 保存并关闭wideTouch
	private static void setWideDisableState(Context context) {
		if (modeSettings == null) {
			modeSettings = new ModeSettings(context);
		}
		// The current values are read with -1 as the default when a key is absent, saved through
		// setClassicTouchStates, and then all three keys are set to 0.
		floatButtonState = Settings.System.getInt(context.getContentResolver(), FLOAT_BUTTON_KEY, -1);
		wideTouchState = Settings.System.getInt(context.getContentResolver(), WIDE_TOUCH_KEY, -1);
		totalWideTouchState = Settings.System.getInt(context.getContentResolver(), TOTAL_WIDE_TOUCH_KEY, -1);
		modeSettings.setClassicTouchStates(floatButtonState, wideTouchState, totalWideTouchState);
		Log.i(TAG, "setWideDisable FLOAT_BUTTON_STATE = "
				+ floatButtonState + " WIDE_TOUCH_STATE = "
				+ wideTouchState + " TOTAL_WIDE_TOUCH_STATE = "
				+ totalWideTouchState);
		Settings.System.putInt(context.getContentResolver(), FLOAT_BUTTON_KEY, 0);
		Settings.System.putInt(context.getContentResolver(), WIDE_TOUCH_KEY, 0);
		Settings.System.putInt(context.getContentResolver(), TOTAL_WIDE_TOUCH_KEY, 0);
	}

	// 恢复保存的飞行模式状态
	private static void setFlightEnableState(Context context) {
		// A saved -1 or -2 is skipped; otherwise the saved airplane state is applied and -2 is
		// stored, so a second restore, such as a reboot after a normal exit, does nothing.
		if (modeSettings == null) {
			modeSettings = new ModeSettings(context);
		}
		flightModeState = modeSettings.getClassicFlightModeState();
		if (flightModeState == -1 || flightModeState == -2) {
			Log.i(TAG, "setFlightModeEnable abandoned OFFLINE_STATE = " + flightModeState);
		} else {
			modeSettings.setModeState("airplane", flightModeState);
			modeSettings.setClassicFlightModeState(-2);
		}
	}

	// 保存飞行模式状态并关闭飞行模式
	private static void setFlightDisableState(Context context) {
		if (modeSettings == null) {
			modeSettings = new ModeSettings(context);
		}
		// The current airplane state is saved even when it is 0, and the mode is switched off only
		// when it was on; saving 1 here leads to 1 being restored and then -2 being stored on
		// exit.
		flightModeState = modeSettings.getModeStateValue("airplane");
		modeSettings.setClassicFlightModeState(flightModeState);
		if (flightModeState != 0) {
			modeSettings.setModeState("airplane", 0);
		}
	}

    /**
     * Adapter for the app grid: items are appended once by LoadAppsTask, and icons are cached
     * under "package:type" keys as soft references so memory pressure can drop them.
     */
    private final class AppAdapter extends BaseAdapter {
        private List<AppItem> items = null;
        private HashMap<String, SoftReference<Drawable>> iconCache = null;
        private LayoutInflater inflater = null;
        private boolean ready = true;
        private Resources resources = null;

        public AppAdapter(Context context) {
            super();
            ready = false;
            items = new ArrayList<AppItem>();
            inflater = LayoutInflater.from(context);
            iconCache = new HashMap<String, SoftReference<Drawable>>();
            resources = context.getResources();
        }

        /**
         * Appends without clearing, so LoadAppsTask clearing its own list afterwards does not
         * affect the adapter; a null list throws.
         */
        public void addItems(List<AppItem> appItems) {
            if (appItems == null) {
                throw new IllegalArgumentException();
            }
            items.addAll(appItems);
        }

        /**
         * Detaches callbacks from drawables still held by the cache before clearing it, then
         * empties the items too, so the grid shows nothing after this.
         */
        public void clearCache() { // destroy
            Collection<SoftReference<Drawable>> values = iconCache.values();
            Iterator<SoftReference<Drawable>> iterator = values.iterator();
            int length = values.size();
            for (int i = 0; i < length; i++) {
                SoftReference<Drawable> softReference = iterator.next();
                Drawable drawable = softReference.get();
                if (drawable != null) {
                    drawable.setCallback(null);
                }
            }
            iconCache.clear();
            items.clear();
        }

        /**
         * An out-of-range position gives TYPE_UNKNOWN rather than throwing.
         */
        public int getAppType(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).appInfo.type;
            }
            return AppInfo.TYPE_UNKNOWN;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * An out-of-range position gives an empty string, which onItemClick treats as a click to
         * ignore.
         */
        public String getPackageName(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).appInfo.packageName;
            }
            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = null;
            // A recycled row keeps its ViewHolder in the view tag, so the two findViewById lookups
            // happen only when a row is first inflated.
            if (convertView != null) {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.classicmode_grid_app, null);
                viewHolder.icon = (ImageView) view.findViewById(R.id.app_icon);
                viewHolder.notice = (ImageView) view.findViewById(R.id.app_notice);
                view.setTag(viewHolder);
            }

            AppItem appItem = items.get(position);
            AppInfo appInfo = appItem.appInfo;
            int appType = appInfo.type;
            ImageView iconView = viewHolder.icon;
            Drawable icon = null;
            String packageName = appInfo.packageName;
            if (TextUtils.isEmpty(packageName) == false) {
                // Icons depend only on type, but the key also holds the package; for package "p"
                // with type 5 the key is "p:5". The icon is rebuilt when the entry is missing or
                // its soft reference was cleared.
                String key = packageName + ':' + appType;
                SoftReference<Drawable> reference = iconCache.get(key);
                if (reference == null || (icon = reference.get()) == null) {
                    if (appType == AppInfo.TYPE_MESSAGE) {
                        icon = resources.getDrawable(R.drawable.classicmode_message);
                    } else if (appType == AppInfo.TYPE_CONTACTS) {
                        icon = resources.getDrawable(R.drawable.classicmode_contact);
                    } else if (appType == AppInfo.TYPE_DIAL) {
                        icon = resources.getDrawable(R.drawable.classicmode_phone);
                    } else if (appType == AppInfo.TYPE_ALARMCLOCK) {
                        icon = resources.getDrawable(R.drawable.classicmode_alarmclock);
                    } else{
                        icon = resources.getDrawable(R.drawable.ic_launcher);
                    }
                    reference = new SoftReference<Drawable>(icon);
                    iconCache.put(key, reference);
                    // Reading the new reference back returns the same drawable, since the local
                    // variable still holds it strongly.
                    icon = reference.get();
                }
            }
            // With an empty package name icon stays null and the row shows no icon.
            iconView.setImageDrawable(icon);
            // Only dial and message rows get a badge, visible while the matching counter is above
            // zero; with callState still null the badge keeps its visibility from the layout or
            // the recycled row.
            if (AppTypeChecker.hasNotice(appType) && callState != null) {
                if (AppInfo.TYPE_DIAL == appType) {
                    viewHolder.notice.setVisibility(callState.getCallCount() > 0 ? View.VISIBLE : View.GONE);
                } else if (AppInfo.TYPE_MESSAGE == appType) {
                    viewHolder.notice.setVisibility(callState.getSmsCount() > 0 ? View.VISIBLE : View.GONE);
                }
            }
            return view;
        }

        /**
         * Redraws only while the adapter's collections exist; after clearCache they are empty but
         * not null, so a refresh then shows an empty grid.
         */
        public void refresh() {
            if (items != null && iconCache != null && inflater != null) {
                notifyDataSetChanged();
            }
        }
    }

    private final class AppItem implements Comparable {
        private AppInfo appInfo = null;

        public AppItem(AppInfo appInfo) {
            super();
            this.appInfo = appInfo;
        }

        /**
         * Orders items by ascending type, so after sorting the grid reads message 5, dial 6,
         * contacts 7, alarm 8; comparing 7 with 5 returns 1, equal types return 0 and a null
         * argument returns -1.
         */
        public int compareTo(Object another) {
            AppItem item = (AppItem) another;
            if (item != null && appInfo.type >= item.appInfo.type) {
                if (appInfo.type > item.appInfo.type) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }
    }

    private static final class AppTypeChecker {
        /**
         * Only dial and message entries have badges, which matches the two counters the MMS
         * observer reports.
         */
        public static final boolean hasNotice(int appType) {
            if (appType == AppInfo.TYPE_DIAL) {
                return true;
            } else if (appType == AppInfo.TYPE_MESSAGE) {
                return true;
            }
            return false;
        }
    }

    // 将闹钟应用带到前台
    private final class AlarmAppTask extends AsyncTask {

        private AlarmAppTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The result is always null; the work is the side effect of bringing the alarm app to
            // the front.
            return bringAlarmAppToFront();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
        }

        protected void onCancelled(Object result) {
            super.onCancelled((Void) result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Looks for a running task, among up to 100, whose top activity belongs to
         * currentAlarmPackage; with none found it starts the package's launch intent. It then
         * re-fronts the found task up to 10 times, 200 ms apart (about 2 s), stopping early once
         * onPause sets paused.
         */
        private Void bringAlarmAppToFront() {
            Context context = getApplicationContext();           
            
            if(null != currentAlarmPackage){
				ActivityManager am = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasks = am
						.getRunningTasks(100);
				int taskId2 = -1;
				for (ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
					ComponentName topActivity = runningTaskInfo.topActivity;
					if (topActivity != null) {
						String pkg = topActivity.getPackageName();
						if (pkg.equals(currentAlarmPackage)) {
							taskId2 = runningTaskInfo.id;
							break;
						}
					}
				}
				AppLog.logToLogcat("ppp"," currentAlarmPackage = "
						+ currentAlarmPackage+" taskId = "+taskId2);
				if(taskId2 == -1){
					AppLog.logToLogcat("ppp","taskId == -1");
					Intent launcherIntent = getPackageManager()
							.getLaunchIntentForPackage(currentAlarmPackage);
					startActivity(launcherIntent);
				}
				
				int count = 0;
				ActivityManager am2 = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				while (paused == false && count < 10) {
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						// Ignore
					}
					count++;
					AppLog.logToLogcat("ppp","moveTaskToFront.....");
					am2.moveTaskToFront(taskId2, 0);
				}
        	}
            return null;
        }
    }

    // 将通话界面带到前台
    private final class CallAsyncTask extends AsyncTask {
        /**
         * 1 between onPreExecute and onPostExecute or onCancelled, 0 otherwise; onItemClick reads
         * it through isLoading so a second tap does not start another task.
         */
        private int loading = 0;

        private CallAsyncTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInCall();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
            loading = 0;
            AppLog.logToLogcat(TAG, "LoadInCallAsyncTask onPostExecute");
        }

        protected void onCancelled(Object result) {
            super.onCancelled((Void) result);
            loading = 0;
            AppLog.logToLogcat(TAG, "LoadInCallAsyncTask onCancelled");
        }

        protected void onPreExecute() {
            super.onPreExecute();
            loading = 1;
        }

        public boolean isLoading() {
            return loading == 1;
        }

        /**
         * Finds the first running task whose top activity is in com.android.phone; if found, it
         * re-fronts it every 200 ms up to 10 times while the call stays off-hook and this screen
         * is not paused. With no phone task it returns at once.
         */
        private Void doInCall() {
            Context context = getApplicationContext();
            ActivityManager am = (ActivityManager) context.
                   getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
            int taskId = -1;
            for (ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
                ComponentName topActivity = runningTaskInfo.topActivity;
                if (topActivity != null) {
                    String pkg = topActivity.getPackageName();
                    if (pkg.equals("com.android.phone")) {
                        taskId = runningTaskInfo.id;
                        break;
                    }
                }
            }
            if (taskId !=  -1) {
                int count = 0;
                ActivityManager am2 = (ActivityManager) context.
                        getSystemService(Context.ACTIVITY_SERVICE);
                while (wideTouchActive == true && paused == false && count < 10) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Ignore
                    }

                    count++;
                    am2.moveTaskToFront(taskId, 0);
                }
            }
            return null;
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Set in the constructor but not read anywhere in this class.
         */
        private boolean initialized = false;

        public ItemClickListener() {
            super();
            initialized = true;
        }

        /**
         * Empty package names, from out-of-range positions or unnamed entries, are ignored. On API
         * 11 and above, a dial tap during an off-hook call fronts the call screen, or does nothing
         * if that task is still running; an alarm tap runs AlarmAppTask; other taps reset the
         * badge counter and start an intent.
         */
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long paramLong) {
            if (appAdapter != null) {
                String packageName = appAdapter.getPackageName(position);
                if (TextUtils.isEmpty(packageName) == false) {
                    boolean handled = false;
                    int appType = appAdapter.getAppType(position);
                    if (legacySdk == false && appType == AppInfo.TYPE_DIAL && wideTouchActive == true) {
                        if (callTask != null && callTask.isLoading() == true) {
                            handled = true;
                        } else {
                            callTask = null;
                            callTask = new CallAsyncTask();
                            callTask.execute();
                            handled = true;
                        }
                    }
                    
                    if (handled == false) {
                   
                        // Recorded for every tap that reaches this point, not only alarm taps, so
                        // the value AlarmAppTask reads is the package just tapped.
                        currentAlarmPackage = packageName;
                        AppLog.logToLogcat("ppp","1111111111111111111111");
                        if (legacySdk == false && appType == AppInfo.TYPE_ALARMCLOCK) {
                            alarmAppTask = null;
                            alarmAppTask = new AlarmAppTask();
                            alarmAppTask.execute();
                            handled = true;
                        } else {
                        	AppLog.logToLogcat("ppp","222222222222222222");
                        }
                        
                        if(handled == false) {
                            // The counter is reset through the handler before launching, so the
                            // badge clears when the user opens the dialer or messages.
                            if (AppTypeChecker.hasNotice(appType) && callState != null) { // Message和Phone
                                int reset_type = -1;
                                if (appType == AppInfo.TYPE_DIAL) {
                                    reset_type = RESET_CALL_COUNT;
                                } else if (appType == AppInfo.TYPE_MESSAGE) {
                                    reset_type = RESET_SMS_COUNT;
                                }
                                handler.sendEmptyMessage(reset_type); 
                            }
                           
                           Intent intent = null;
                           // The three built-in types use their fixed intents; any other type,
                           // alarm on legacy SDKs included, uses the package's launch intent,
                           // which can be null.
                           boolean hasIntent = appType == AppInfo.TYPE_DIAL
                                   || appType == AppInfo.TYPE_CONTACTS
                                   || appType == AppInfo.TYPE_MESSAGE;
                           if (hasIntent) {
                               intent = getIntentForType(appType);
                           } else {
                               intent = getPackageManager().getLaunchIntentForPackage(packageName);
                           }

                           // A missing intent, a missing activity and a SecurityException each
                           // show a toast instead of letting the tap crash the launcher.
                           if (intent == null) {
                               Toast.makeText(ClassicPhoneLauncher.this, R.string.application_not_support_be_launched,
                                       Toast.LENGTH_SHORT).show();
                           } else {
                        	   
                               try {
                                   startActivity(intent);
                               } catch (ActivityNotFoundException ex) {
                                   Toast.makeText(ClassicPhoneLauncher.this, 
                                		   R.string.application_not_found_activity, 
                                           Toast.LENGTH_SHORT).show();
                               } catch (SecurityException e) {
                                   Toast.makeText(ClassicPhoneLauncher.this,
                                		   R.string.application_not_support_be_launched,
                                           Toast.LENGTH_SHORT).show();
                               }
                           }
                       }
                    }
                }
            }
        }
    }
    
    /**
     * onPreExecute creates the working lists on the UI thread, doInBackground fills and sorts
     * them, and onPostExecute hands the items to the adapter; the task holds no data after that.
     */
    private final class LoadAppsTask extends AsyncTask { // 单独的线程中加载Launcher所需的数据

        private List<AppItem> appItems = null;
        private List<Integer> addedTypes = null;

        private LoadAppsTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadApps();
        }

        protected void onPostExecute(Object result) {
        	if (appAdapter != null) {
        		appAdapter.addItems(appItems);
        		appAdapter.refresh();
        	}
            // addItems copies the entries into the adapter's own list, so clearing and dropping
            // these lists afterwards leaves the grid intact.
            appItems.clear();
            addedTypes.clear();

            appItems = null;
            addedTypes = null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            appItems = new ArrayList<AppItem>();
            addedTypes = new ArrayList<Integer>(8);
        }

        /**
         * Fallback for a type not supplied by the asset list: it queries the type's fixed intent
         * and keeps only the first resolver, because the loop breaks after one entry. It does not
         * add the type to addedTypes, so loadApps calls it once per type.
         */
        private void loadAppType(int appType) {  // 获取"短信 " "拨号 " "联系人" 应用信息
            if (addedTypes.contains(appType)) {
                return;
            }

            PackageManager packageManager = getPackageManager();

            List<AppItem> infos = new ArrayList<AppItem>();
            switch (appType) {
                case AppInfo.TYPE_MESSAGE: {
                    Intent intent = ClassicIntents.createMmsIntent();
                    ResolveInfo info = null;
                    List<ResolveInfo> apps = packageManager.queryIntentActivities(intent,
                            PackageManager.GET_INTENT_FILTERS);
                    for (Iterator<ResolveInfo> iterator = apps.iterator(); iterator.hasNext();) {
                        info = iterator.next();
                        String packageName = info.activityInfo.packageName;
                        CharSequence label = info.loadLabel(packageManager);
                        AppInfo appInfo = new AppInfo(packageName, label.toString(), 
                                   AppInfo.TYPE_MESSAGE);
                        AppItem appItem = new AppItem(appInfo);
                        infos.add(appItem);
                        break;
                    }
                    break;
                }
                case AppInfo.TYPE_DIAL: {
                    Intent intent = ClassicIntents.createDialIntent();
                    ResolveInfo info = null;
                    List<ResolveInfo> apps = packageManager.queryIntentActivities(intent,
                            PackageManager.GET_INTENT_FILTERS);
                    for (Iterator<ResolveInfo> iterator = apps.iterator(); iterator.hasNext();) {
                        info = iterator.next();
                        String packageName = info.activityInfo.packageName;
                        CharSequence label = info.loadLabel(packageManager);
                        AppInfo appInfo = new AppInfo(packageName, label.toString(),
                                AppInfo.TYPE_DIAL);
                        AppItem appItem = new AppItem(appInfo);
                        

                        infos.add(appItem);
                        break;
                    }
                    break;
                }
                case AppInfo.TYPE_CONTACTS: {
                    Intent intent = ClassicIntents.createContactsIntent();
                    ResolveInfo info = null;
                    List<ResolveInfo> apps = packageManager.queryIntentActivities(intent,
                            PackageManager.GET_INTENT_FILTERS);
                    for (Iterator<ResolveInfo> iterator = apps.iterator(); iterator.hasNext();) {
                        info = iterator.next();
                        String packageName = info.activityInfo.packageName;
                        CharSequence label = info.loadLabel(packageManager);
                        AppInfo appInfo = new AppInfo(packageName, label.toString(),
                                AppInfo.TYPE_CONTACTS);
                        AppItem appItem = new AppItem(appInfo);
                        infos.add(appItem);
                        break;
                    }
                    break;
                }
                default:
                   break;
            }

            int length = infos.size();
            if (length > 0) {
                AppItem item = infos.get(0);

                // The same phoneChecked check as in loadApps, applied to the fallback entry of any
                // type that resolves to com.android.phone.
                if (isLenovoDevice == true && phoneChecked == false) {
                    if ("com.android.phone".equals(item.appInfo.packageName) == true) {
                        phoneChecked = true;
                    }
                }
                appItems.add(item);
            }
        }

        /**
         * Reads the asset list, one "package:type" per line; for a line "p:8" the package is p and
         * the type 8. Lines without a colon, packages reported disabled or not installed, and an
         * empty type are skipped; a non-numeric type makes Integer.valueOf throw
         * NumberFormatException.
         */
        private Void loadApps() {
            Context context = ClassicPhoneLauncher.this;
            PackageManager packageManager = getPackageManager();

            List<String> appInfos = PackageListLoader.readPackageListFromAssets(
                    context, "app_in_classicmode_lancher");
            Iterator<String> iterator = appInfos.iterator();
            int indexOf = -1;
            int length = 0;

            String packageName = null;
            String label = null;

            ApplicationInfo appInfo = null;
            CharSequence labelCSQ = null;

            int appType = AppInfo.TYPE_UNKNOWN;
            AppInfo item = null;
            AppItem appItem = null;

            boolean add = false;

            while (iterator.hasNext()) {
                /*
                 * 0 for package name. 
                 * 1 for App type
                 */
                String appInfo1 = iterator.next();
                indexOf = appInfo1.indexOf(':');
                if (indexOf >= 0) {
                    packageName = appInfo1.substring(0, indexOf);
                    if (PackageListLoader.isAppDisabled(context, packageName) == false) {
                        label = appInfo1.substring(indexOf + 1);
                        if (TextUtils.isEmpty(label) == false) {
                            try {
                                appInfo = packageManager.getApplicationInfo(packageName, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                appInfo = null; // 无对应应用,忽略
                            }
                            if (appInfo != null) {
                                labelCSQ = appInfo.loadLabel(packageManager);
                                appType = Integer.valueOf(label);
                                // The first installed package listed for a type wins; later lines
                                // with the same type are skipped because the type is already in
                                // addedTypes.
                                if (addedTypes.contains(appType) == false) {
                                    if (isLenovoDevice == true && phoneChecked == false
                                            && appType == AppInfo.TYPE_DIAL) {
                                        if ("com.android.phone".equals(packageName) == true) {
                                            phoneChecked = true;
                                        }
                                    }
                                    addedTypes.add(appType);
                                    // Types below TYPE_MESSAGE are still recorded in addedTypes,
                                    // so they block later lines of the same type but never appear
                                    // in the grid.
                                    add = (appType >= AppInfo.TYPE_MESSAGE);// 类型小于TYPE_MESSAGE的应用不展示
                                    if (add == true) {
                                        item = new AppInfo(packageName, labelCSQ.toString(), appType);
                                        appItem = new AppItem(item);
                                        appItems.add(appItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fills message, dial and contacts from the system resolvers only when the asset list
            // gave none for that type.
            loadAppType(AppInfo.TYPE_MESSAGE);
            loadAppType(AppInfo.TYPE_DIAL);
            loadAppType(AppInfo.TYPE_CONTACTS);

            // Sorts by AppItem.compareTo, so the grid order depends on the type numbers, not on
            // the order of the asset list.
            Collections.sort(appItems);

            return null;
        }
    }
    
    final class LauncherHandler extends Handler { // 处理对话框、短信及通话计数、悬浮小圆点和服务状态的Message

        private LauncherHandler() {
        }

        /**
         * Overrides dispatchMessage rather than handleMessage, so messages are handled here
         * directly and Runnables posted to this handler are not run.
         */
        public void dispatchMessage(Message message) {  
            int what = message.what;
            switch (what) {  
                case REMOVE_DIALOG: {  
                    removeDialog(message.arg1);
                    break;
                }
                case RESET_SMS_COUNT: {  
                    if (callState != null) {  
                        callState.resetSmsCount();  
                        // The adapter refresh redraws the badges after a counter changes.
                        appAdapter.refresh();
                    }  
                    break;
                }  
                case RESET_CALL_COUNT: {   
                    if (callState != null) {  
                        callState.resetCallCount();  
                        appAdapter.refresh();
                    }  
                    break; 
                }  
                case UPDATE_COUNTERS: { 
                    // Stores the counters object from the observer; from here on getView and
                    // onItemClick read badge counts from it.
                    callState = (MmsStateObserver.MmsCallCounters) message.obj; 
                    appAdapter.refresh();
                    break;
                }  
                case RESET_BUBBLE: {  
                    // The single delayed retry posted by setupLauncher when the controller was not
                    // yet available; if it is still missing now, the bubble stays as it is.
                    BubbleController controller = PowerCenterService.getBubbleController();  
                    if (controller != null) {  
                        controller.hideShortcutBubble();  
                    }  
                    break;
                }  
                case SERVICE_DEAD: { 
                    showDialog(DLG_START_FAILED);
                    break;
                }
                case WIDETOUCH_COUNT: {
                	// arg1 is 1 when MmsListener saw the off-hook state and 0 otherwise.
                	wideTouchActive = message.arg1 == 1 ? true : false;
                	break;  
                }
            }
        }

        public void removeAllPending() {
            removeMessages(RESET_SMS_COUNT);
            removeMessages(RESET_CALL_COUNT);
            removeMessages(UPDATE_COUNTERS);
            removeMessages(WIDETOUCH_COUNT);
        }

        /**
         * Lets worker threads ask for a dialog to be removed on the UI thread, since removeDialog
         * must be called there.
         */
        public void sendRemoveDialog(int dialog_id) {
            Message message = new Message();
            message.what = REMOVE_DIALOG;
            message.arg1 = dialog_id;
            sendMessage(message);
        }
    }
    
    private final class MmsListener implements MmsStateObserver.StateListener {
    	
        private MmsListener() {
            super();
        }

        /**
         * Call-state changes only set the off-hook flag through WIDETOUCH_COUNT; counter changes
         * go through onEventOccurred and UPDATE_COUNTERS. Both move the data onto the UI thread
         * via handler.
         */
        public void onStateUpdated(MmsStateObserver.MmsCallCounters counters) {
            Message message = new Message();
            message.what = WIDETOUCH_COUNT;
            message.arg1 = counters.isOffHook() ? 1 : 0;
            handler.sendMessage(message);
        }

        public void onEventOccurred(MmsStateObserver.MmsCallCounters counters) {
            Message message = new Message();
            message.what = UPDATE_COUNTERS;
            message.obj = counters;
            handler.sendMessage(message);
        }
    }
    
    private final class TimeTickReceiver extends BroadcastReceiver {  

        private TimeTickReceiver() {
            super();
        }

        /**
         * All three registered actions redraw the clock; any other action is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateTime = Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
            if (updateTime == true) {
                updateClock();
            }
        }
    }
    
    private final class BatteryReceiver extends BroadcastReceiver {  

        private BatteryReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            
                // The level extra is shown as a percentage as it stands, and a missing extra shows
                // 0%; the custom actions in the filter fall through without any update.
                int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                powerLevelView.setText(String.valueOf(rawLevel) + "%");

                // While charging the level is shown as an animation, otherwise as a static
                // image.
                if (BatteryMonitor.getInstance().isCharging() == true) {
                    // While BatteryMonitor reports charging the level is animated, otherwise a
                    // static image is shown.
                    updateBatteryAnimation(rawLevel);
                } else {
                    updateBatteryImage(rawLevel);
                }
            }
        }
    }
    
    /**
     * Picks one of four charging animations by level bucket, for example 60 falls in 51 to 75 and
     * starts anim75; at exactly 100 the full animation is set but stopped. Levels outside 0 to 100
     * leave the image unchanged, and a drawable that is not an AnimationDrawable is caught and
     * logged.
     */
    private void updateBatteryAnimation(int rawLevel) {  // 四个动画效果
        
    	try {
    		
    		if (0 <= rawLevel && rawLevel <= 25) {
    			
    			batteryView.setImageResource(R.drawable.classicmode_battery_anim25);
    			batteryAnimation = (AnimationDrawable) batteryView.getDrawable();
    			batteryAnimation.start(); // Starts the animation
    			
    		} else if (25 < rawLevel && rawLevel <= 50) {
    			
    			batteryView.setImageResource(R.drawable.classicmode_battery_anim50);
    			batteryAnimation = (AnimationDrawable) batteryView.getDrawable();
    			batteryAnimation.start();
    			
    		} else if (50 < rawLevel && rawLevel <= 75) {
    			
    			batteryView.setImageResource(R.drawable.classicmode_battery_anim75);
    			batteryAnimation = (AnimationDrawable) batteryView.getDrawable();
    			batteryAnimation.start();
    			
    		} else if (75 < rawLevel && rawLevel < 100) {
    			
    			batteryView.setImageResource(R.drawable.classicmode_battery_anim100);
    			batteryAnimation = (AnimationDrawable) batteryView.getDrawable();
    			batteryAnimation.start();
    			
    		} else if (rawLevel == 100) {
    			
    			batteryView.setImageResource(R.drawable.classicmode_battery_anim100);
    			batteryAnimation = (AnimationDrawable) batteryView.getDrawable();
    			batteryAnimation.stop();
    			
    		}
    	} catch (ClassCastException e) {
            Log.e(TAG, e.getMessage(), e);
    	}
    }
    

	/**
	 * Static images use the same buckets, ending at 100 inclusive; for example 26 shows the 50
	 * image and 100 shows the 100 image, while out-of-range levels change nothing.
	 */
	private void updateBatteryImage(int rawLevel) {  // 四个静态图效果

		if (rawLevel >= 0 && rawLevel <= 25) {
			
			batteryView.setImageResource(R.drawable.classicmode_battery_25);
			
		} else if (25 < rawLevel && rawLevel <= 50) {
			
			batteryView.setImageResource(R.drawable.classicmode_battery_50);
			
		} else if (50 < rawLevel && rawLevel <= 75) {
			
			batteryView.setImageResource(R.drawable.classicmode_battery_75);
			
		} else if (75 < rawLevel && rawLevel <= 100) {
			
			batteryView.setImageResource(R.drawable.classicmode_battery_100);
			
		}
	}

    private static final class AppInfo {   
    	
        /**
         * These numbers order the grid through AppItem.compareTo and act as the display threshold
         * in loadApps, where types below 5 are never shown.
         */
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_MESSAGE = 5;
        public static final int TYPE_DIAL = 6;
        public static final int TYPE_CONTACTS = 7;
        public static final int TYPE_ALARMCLOCK = 8;

        String label = "";
        int type = 0;
        String packageName = "";

        public AppInfo(String packageName, String label, int type) {
            super();
            this.packageName = packageName;
            this.label = label;
            this.type = type;
        }
    }
 
    /**
     * Stored in each row's view tag so a recycled row reuses its looked-up views; getView fills
     * only icon and notice.
     */
    private static final class ViewHolder {

        TextView title = null;
        ImageView icon = null;
        ImageView notice = null;
        
        private ViewHolder() {
            super();
        }
    }
}
