/*
 * Lists the log entries that AppLog stores and lets the user view or delete one. setView reloads
 * logItems from AppLog.queryLogs, shows the empty text when there is nothing to list, rebuilds the
 * adapter and scrolls back to the position the scroll listener saved. Tapping a row passes its
 * position to onCreateDialog, which stores it in logId and shows the entry's details. The dialog's
 * remove button deletes that entry through AppLog and calls setView again.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.model.LogInfo;
import com.lenovo.safe.powercenter.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class EventRecordActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Calls onCreateDialog directly instead of showDialog, so each tap builds a new dialog that
	 * the activity does not cache.
	 */
	final class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			onCreateDialog(position).show();
		}
	}

	/**
	 * Reads the outer logItems field on every call, so it lists whatever list setView loaded last;
	 * item ids are plain positions.
	 */
	final class LogAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return logItems.size();
		}

		@Override
		public final Object getItem(int position) {
			return logItems.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.power_logitems, null);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.item_log_icon);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.item_log_time);
				holder.detailView = (TextView) convertView
						.findViewById(R.id.item_log_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LogInfo item = logItems.get(position);
			if (item != null) {
				holder.iconView.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_battery));
				holder.timeView.setText(item.time);
				holder.detailView.setText(item.describe);
			}

			return convertView;
		}
	}

	final class ViewHolder {
		public TextView detailView;
		public ImageView iconView;
		public TextView timeView;
	}

	private LogAdapter adapter;
	private Dialog dialog;
	private LayoutInflater inflater;
	private List<LogInfo> logItems = new ArrayList<LogInfo>();
	private ListView listView;
	private ImageView loadingImg;
	private TextView log_empty_textview;
	/**
	 * Position of the entry whose dialog was opened last; the remove button deletes the entry at
	 * this index.
	 */
	private int logId;
	/**
	 * First visible position, saved when scrolling stops and restored by setView after each
	 * reload.
	 */
	private int record_pos;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_return:
			finish();
			break;
		case R.id.btn_remove:
			// Removes the entry whose dialog is open (logId) by its row id, then reloads the list.
			AppLog.deleteLog(this, logItems.get(logId).id);
			if (dialog != null) {
				dialog.dismiss();
			}
			setView();
			break;
		case R.id.btn_return:
			if (dialog != null) {
				dialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps "INF", "WRN" and "ERR" to string resources. "VER", "DBG", any other code, null and
	 * empty all return -1. For example, "WRN" gives importance_warnning and "DBG" gives -1.
	 */
	private int getSeverityStringId(String severity) {
		int strId = -1;
		if (!TextUtils.isEmpty(severity)) {
			if ("INF".equals(severity)) {
				strId = R.string.importance_infomation;
			} else if ("WRN".equals(severity)) {
				strId = R.string.importance_warnning;
			} else if ("ERR".equals(severity)) {
				strId = R.string.importance_error;
			} else if ("VER".equals(severity)) {
			} else if ("DBG".equals(severity)) {
			}
		}

		return strId;
	}

	private void setView() {
		logItems.clear();
		logItems = AppLog.queryLogs(this);
		loadingImg.setVisibility(View.GONE);
		// The empty text shows when the query returns null or no entries.
		if (logItems == null || logItems != null && logItems.size() == 0) {
			log_empty_textview.setVisibility(View.VISIBLE);
		} else {
			log_empty_textview.setVisibility(View.GONE);
		}

		adapter = new LogAdapter();
		listView.setAdapter(adapter);
		// Restoring the saved position keeps the list near where the user was after a deletion.
		listView.setSelection(record_pos);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(1);
		setContentView(R.layout.power_logsystem);
		listView = (ListView) findViewById(R.id.log_list);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		loadingImg = (ImageView) findViewById(R.id.power_log_loading);

		log_empty_textview = (TextView) findViewById(R.id.log_empty_textview);

		findViewById(R.id.img_return).setOnClickListener(this);
		// setView uses listView, loadingImg and log_empty_textview, so they must be assigned
		// before this call.
		setView();

		ItemClickListener itemListener = new ItemClickListener();
		listView.setOnItemClickListener(itemListener);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public final void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Only the idle state records the position, so mid-fling positions are not saved.
				if (SCROLL_STATE_IDLE == scrollState) {
					record_pos = listView.getFirstVisiblePosition();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		logId = id;
		dialog = new Dialog(this, R.style.dialog);
		View rootView = inflater.inflate(R.layout.dialog_log, null);
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
		ViewGroup.LayoutParams mWidthAndHeight = new ViewGroup.LayoutParams(-2,
				-2);
		dialog.addContentView(rootView, mWidthAndHeight);

		Button btn_return = (Button) rootView.findViewById(R.id.btn_return);
		TextView importance = (TextView) rootView
				.findViewById(R.id.log_dialog_importance);
		TextView date = (TextView) rootView.findViewById(R.id.log_dialog_date);
		TextView time = (TextView) rootView.findViewById(R.id.log_dialog_time);
		TextView description = (TextView) rootView
				.findViewById(R.id.log_dialog_description);

		LogInfo item = logItems.get(id);

		int severityStrId = getSeverityStringId(item.severity);
		// A severity code with no mapped string is shown as the raw code.
		importance.setText(severityStrId == -1 ? item.severity : getString(severityStrId));
		// The stored time reads "yyyy-MM-dd HH:mm:ss"; the date and the time of day show apart.
		date.setText(item.time.split(" ")[0]);
		time.setText(item.time.split(" ")[1]);
		description.setText(item.describe);

		btn_return.setOnClickListener(this);
		rootView.findViewById(R.id.btn_remove).setOnClickListener(this);
		dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsReporter.getInstance().pauseTracking(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsReporter.getInstance().resumeTracking(this);
	}
}
