/*
 * Keeps one process-wide copy of the server-pushed settings. initialize must run first: it stores
 * the Context, registers each setting object in list, resets them to defaults, then replays pairs
 * saved in the "reaper" preferences through tryAdd. updatePreference saves a new server JSON array
 * and applies it in memory. checkUpdateTimestamp compares the saved last-update time with the
 * UpdateInterval setting to decide whether a fetch is due. The getters pass through to the
 * matching setting object.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.ConfigurationUpdateTask;
import com.lenovo.lps.reaper.sdk.request.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigManager {
	private final static String TAG = "ServerConfigStorage";
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one object.
	 */
	private final static ServerConfigManager serverConfig = new ServerConfigManager();	
	private CompressConfig compressConfig;
	private SDKEnable deviceSendConfig;
	private DispatchConfig dispatchConfig;
	private HttpTimeoutConfig httpTimeoutConfig;
	private UpdateIntervalConfig updateIntervalConfig;
	private EventPriorityConfig priorityConfig;
	private EventNotSendConfig eventNotSendConfig;
	private SessionTimeConfig sessionTimeConfig;
	private MsgTaskConfig msgTaskConfig;
	private AddSessionIntervalConfig addSessionIntervalConfig;
	/**
	 * Empty until initialize runs, so reset and tryAdd do nothing before then.
	 */
	private ArrayList<IServerConfig> list;
	private Context context;
	/**
	 * While true, checkUpdateTimestamp reports no update, even when a forced update is set.
	 */
	private boolean isUpdating;
	private boolean isForceUpdate;
	private long timestampMills;

	private ServerConfigManager() {
		compressConfig = new CompressConfig();
		deviceSendConfig = new SDKEnable();
		dispatchConfig = new DispatchConfig();
		httpTimeoutConfig = new HttpTimeoutConfig();
		updateIntervalConfig = new UpdateIntervalConfig();
		priorityConfig = new EventPriorityConfig();
		eventNotSendConfig = new EventNotSendConfig();
		sessionTimeConfig = new SessionTimeConfig();
		msgTaskConfig = new MsgTaskConfig();
		addSessionIntervalConfig = new AddSessionIntervalConfig();
		list = new ArrayList<IServerConfig>();
	}

	public static ServerConfigManager getInstance() {
		return serverConfig;
	}

	public void initialize(Context context) {
		this.context = context;

		// 先加进Arraylist,以便于reset
		list.add(compressConfig);
		list.add(deviceSendConfig);
		list.add(dispatchConfig);
		list.add(httpTimeoutConfig);
		list.add(updateIntervalConfig);
		list.add(priorityConfig);
		list.add(eventNotSendConfig);
		list.add(sessionTimeConfig);
		list.add(msgTaskConfig);
		list.add(addSessionIntervalConfig);

		// 把服务器配置存到内存
		reset();
		loadServerConfigFromPreferences();
	}

	public void tryAdd(String category, String values) {
		// values可能是以逗号隔开的一串值。
		String sArray[] = values.split(",");
		// Only the first setting that claims the category gets the values; the break then stops
		// the loop. Unclaimed categories are ignored.
		for (IServerConfig config : list) {
			if (!config.includeCategory(category)) {
				continue;
			}
			for (String value : sArray) {
				config.save(category, value);
			}
			break;
		}
	}

	public void reset() {
		TLog.v(TAG, "ServerConfigStorage is Reset");
		for (IServerConfig config : list) {
			config.reset();
		}
	}

	public boolean checkUpdateTimestamp() {
		boolean update = false ;
		if (!isUpdating) {
			if (isForceUpdate) {
				update = true;
			} else {
				long now = System.currentTimeMillis();
				long last = this.getTimestampMills();
				// Gives whole minutes since the last update. For example, last = now - 7200000
				// gives 120, which is below the default 360, so no update is due. A negative
				// result, from a clock set back, falls to the else branch and forces an update.
				long diff = (now - last ) / 1000 / 60;
				if((0 <= diff) && (diff < this.getUpdateInterval())) {
					update = false;
				} else {
					update = true;
				}
			}
		}
		return update;
	}

	/**
	 * 清除已经存在的配置，将其重置为默认值
	 */
	public void clearExistPreference() {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences spf = context.getSharedPreferences("reaper",
				0);
		// Clears only the "reaper" settings. The "ConfigUpdate" timestamp stays, so the next check
		// still counts from the last fetch.
		spf.edit().clear().commit();
		reset();
	}

	/**
	 * 更新配置信息到preference
	 */
	public void updatePreference(JSONArray jsonResult) {
		SharedPreferences spf = context.getSharedPreferences("reaper",
				0);
		SharedPreferences.Editor editor = spf.edit();
		// Each element is expected to be a one-key object. A failing element is logged and
		// skipped, and the rest are still processed.
		for (int i = 0, len = jsonResult.length(); i < len; i++) {
			try {
				JSONObject json = jsonResult.getJSONObject(i);
				String key = "";
				// 取最后一个键
				for (Iterator<?> iterator = json.keys(); iterator.hasNext();) {
					key = iterator.next().toString();
				}
				String value = json.getString(key);
				editor.putString(key, value);
				// Applies the value in memory right away, as well as queueing it for the
				// preference write.
				ServerConfigManager.getInstance().tryAdd(key, value);

			} catch (JSONException e) {
				TLog.w(TAG, e.getMessage());
			}
		}
		// All keys are written in one commit after the loop.
		editor.commit();
	}

	public void saveUpdateTimestamp() {
		SharedPreferences spf = context.getSharedPreferences("ConfigUpdate",
				0);
		boolean editSucc = spf
				.edit()
				.putLong("LastUpdateTimestamp", System.currentTimeMillis())
				.commit();
		// Reads the clock again, so the in-memory value can differ by a few milliseconds from the
		// stored one.
		this.setTimestampMills(System.currentTimeMillis());
		if (editSucc && TLog.isTestMode()) {
			TLog.d(TAG, "Configuration Timestamp Has Saved: "
					+ new Date(System.currentTimeMillis()).toString());
		} else {
			TLog.w(TAG, "Configuration Timestamp Save Failed.");
		}
	}

	/**
	 * 添加一个配置更新任务
	 */
	public void addConfigTask(LocalConfigManager localConfig) {
		// The update runs later on the TaskHandler queue, not on the caller's thread.
		TaskHandler.getInstance().addTask(new ConfigurationUpdateTask(localConfig));
	}

	/**
	 * 读取SharedPreference中的配置数据，并存到内存
	 */
	private void loadServerConfigFromPreferences() {
		try {
			TLog.v(TAG, "Loading Configuration From Preferences...");
			SharedPreferences spf = context.getSharedPreferences("reaper",
					0);
			Map<String, ?> json = spf.getAll();
			for (Map.Entry<String, ?> item : json.entrySet()) {
				// Values were saved with putString, so toString returns the original text. tryAdd
				// then splits it on commas again.
				tryAdd(item.getKey(), item.getValue().toString());
			}

			SharedPreferences spf2 = context.getSharedPreferences("ConfigUpdate", 0);//更新策略用的timestamp在ConfigUpdate spf中获取
			// A default of 0 means no update was recorded. The elapsed minutes are then huge, so
			// an update is due.
			long timestampMills = spf2.getLong("LastUpdateTimestamp", 0);
			this.setTimestampMills(timestampMills);
		} catch (Exception e) {
			TLog.e(TAG, "load config from preferences error. " + e.getMessage());
		}
	}

	public void setUpdating(boolean enable) {
		this.isUpdating = enable;
	}

	public boolean isUpdating() {
		return this.isUpdating;
	}
	
	public void setForceUpdate(boolean forceUpdate) {
		this.isForceUpdate = forceUpdate;
	}

	public long getTimestampMills() {
		return timestampMills;
	}

	public void setTimestampMills(long timestampMills) {
		TLog.v(TAG, "Timestamp is set: " + timestampMills);
		this.timestampMills = timestampMills;
	}

	public int getUpdateInterval() {
		return updateIntervalConfig.getUpdateInterval();
	}

	public boolean isEnableSDK() {
		return deviceSendConfig.isEnableSDK();
	}

	public int getHttpTimeoutMillis() {
		return httpTimeoutConfig.getHttpTimeoutMillis();
	}

	public boolean readyForReport(Constants.StorageQueue.Priority prio) {
		return dispatchConfig.readyForReport(prio);
	}

	public int getThreshold(Constants.StorageQueue.Priority prio) {
		return dispatchConfig.getThreshold(prio);
	}

	public boolean needCompress(int fileSize) {
		return this.compressConfig.needCompress(fileSize);
	}

	public boolean needReport(String category, String action, int level) {
		return eventNotSendConfig.needReport(category, action, level);
	}

	public Constants.StorageQueue.Priority getPriority(String category, String action) {
		return priorityConfig.getPriority(category, action);
	}

	public boolean needSessionTime() {
		return sessionTimeConfig.needSessionTime();
	}
	
	public long getMsgTaskNeedElapsedTime(){
		return msgTaskConfig.getTaskNeedElapsedTime();
	}
	
	public boolean isEnableMsg(){
		return msgTaskConfig.isEnableMsg();
	}
	public int getAddSessionIntervalMills() {
		return addSessionIntervalConfig.getAddSessionInternalMills();
	}
}
