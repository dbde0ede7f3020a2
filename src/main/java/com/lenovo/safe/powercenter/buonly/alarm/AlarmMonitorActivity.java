/*
 * Shows one list row per package in the alarm provider's app table and lets the user toggle each
 * package's RTC wakeup flag, or set it on or off for every row at once. onResume hands a
 * TaskCallback to CheckAlarmTask: execute runs the query, and onTrue or onFalse installs the
 * resulting cursor and closes the previous one. Each cursor gets a content observer, and the
 * observer's change notices go through the shared handler, which requeries in place. The all-rows
 * buttons make the handler close the cursor and build a fresh query, observer and adapter. Rows
 * open AlarmHistoryActivity, and advice text comes from three package lists read once in onCreate.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider.AppAlarmColumns;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;

import java.util.List;

public class AlarmMonitorActivity extends Activity {

	private ListView appListView = null;
	
	private TextView emptyTextView;
	private ProgressBar loadingProgress;
	
	/**
	 * Package lists read under three settings keys in onCreate; bindView checks them to pick each
	 * row's advice text.
	 */
	private List<String> dontStopList ;
	private List<String> dontAdviseList;
	
	private List<String> adviseList ;

	/**
	 * The list's current adapter, cursor and the observer registered on that cursor; onResume and
	 * the handler replace all three together, and onDestroy unregisters and closes the last
	 * cursor.
	 */
	private AlarmAppCursorAdapter adapter = null;
	private Cursor cursor = null;
	private AlarmContentObserver observer = null;

	/**
	 * These buttons set the RTC wakeup flag on every row to 1 and to 0 respectively.
	 */
	private Button selectAllButton = null;
	private Button offAllButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_monitor_main_2);

		selectAllButton = (Button) findViewById(R.id.selectall);
		offAllButton = (Button) findViewById(R.id.offall);
		emptyTextView = (TextView) findViewById(R.id.alarm_empty_textview);
		loadingProgress = (ProgressBar) findViewById(R.id.whitelist_loading);
		appListView = (ListView) findViewById(R.id.appalalrlist);
		ImageView mImageView = (ImageView) findViewById(R.id.return_bn);
		
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击返回箭头
				AlarmMonitorActivity.this.finish();
					
			}
		});
		// A row opens the alarm history of its package.
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A CursorAdapter's item is its cursor moved to this row, so the package name is
				// read straight from it.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent(AlarmMonitorActivity.this, AlarmHistoryActivity.class);
				intent.putExtra("PKG", c.getString(c.getColumnIndex(AppAlarmColumns.packageNameColumn)));
				startActivity(intent);
			}
		});
		// These lists are read before any adapter exists, because bindView calls contains on all
		// three of them.
		dontStopList = SettingUtils.readPackageList(AlarmMonitorActivity.this.getApplication(), "app_alarm_dont_stop");
		dontAdviseList = SettingUtils.readPackageList(AlarmMonitorActivity.this.getApplication(), "app_alarm_advise_notstop");
		adviseList = SettingUtils.readPackageList(AlarmMonitorActivity.this.getApplication(), "app_alarm_advise_stop");
		selectAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// update all:
				ContentResolver cr = getContentResolver();
				// The bare table URI matches the provider's all-rows code, which ignores any
				// selection and sets the flag on every row.
				Uri uri = Uri.parse(AppAlarmColumns.contentUriString);
				ContentValues contentValues = new ContentValues();
				contentValues.put(AppAlarmColumns.rtcWakeupEnableColumn, 1);
				cr.update(uri, contentValues, null, null);

				// The handler reloads the list with a new cursor and adapter so that every row
				// shows the new flag.
				handler.sendEmptyMessage(RESULT_ALARM_APP_ALL_CODE);
			}
		});

		offAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// update all:
				ContentResolver cr = getContentResolver();
				Uri uri = Uri.parse(AppAlarmColumns.contentUriString);
				ContentValues contentValues = new ContentValues();
				// This is the same all-rows update with 0, after which bindView shows every box
				// checked.
				contentValues.put(AppAlarmColumns.rtcWakeupEnableColumn, 0);
				cr.update(uri, contentValues, null, null);

				handler.sendEmptyMessage(RESULT_ALARM_APP_ALL_CODE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The earlier cursor is kept here so it can be closed only after the new one is attached
		// to the list.
		final Cursor oldCursor = cursor;
		TaskCallback mDoingBackground = new TaskCallback() {

			@Override
			public Boolean execute() {
				// View changes go through runOnUiThread so they reach the views on the UI thread,
				// whatever thread execute runs on.
				AlarmMonitorActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingProgress.setVisibility(View.VISIBLE);
						emptyTextView.setVisibility(View.GONE);
					}
				});
				
				// The new cursor is assigned to the field at once; onTrue and onFalse then read it
				// from there.
				cursor = getContentResolver().query(AppAlarmColumns.contentUri,
						new String[] { AppAlarmColumns.idColumn,
								AppAlarmColumns.packageNameColumn, AppAlarmColumns.rtcEnableColumn,
								AppAlarmColumns.rtcWakeupEnableColumn,
								AppAlarmColumns.elapsedEnableColumn,
								AppAlarmColumns.elapsedWakeupEnableColumn }, null,
						null, null);
				Log.v("_fuck", "count = "+cursor.getCount());
				// The result is true when the table has at least one row.
				return cursor.getCount() > 0;
			}

			@Override
			public void onTrue() {
				observer = new AlarmContentObserver();
				// Registering on the cursor routes notices for the queried URI to the handler,
				// which then requeries.
				cursor.registerContentObserver(observer);

				adapter = new AlarmAppCursorAdapter(AlarmMonitorActivity.this, cursor);
				appListView.setAdapter(adapter);
				// The old cursor is closed only now, after the list has switched to the new
				// adapter.
				releaseCursor(oldCursor);
				
				AlarmMonitorActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingProgress.setVisibility(View.GONE);
						emptyTextView.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onFalse() {
				observer = new AlarmContentObserver();
				cursor.registerContentObserver(observer);
				// With no adapter yet, the list gets none here and only the empty text shows.
				if (adapter != null) {
					adapter.changeCursor(cursor);
				}
				releaseCursor(oldCursor);
				
				
				AlarmMonitorActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingProgress.setVisibility(View.GONE);
						emptyTextView.setVisibility(View.VISIBLE);
					}
				});
			}
		};

		new CheckAlarmTask().execute(new TaskCallback[] {mDoingBackground});
	}

	/**
	 * These are message codes for the handler: the observer sends HISTORY_CODE, and both buttons
	 * send APP_ALL_CODE.
	 */
	private static final int RESULT_ALARM_HISTORY_CODE = 1000;
	private static final int RESULT_ALARM_APP_ALL_CODE = 1001;

	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESULT_ALARM_HISTORY_CODE:
				// requery refreshes the same cursor in place, so the adapter is kept and only told
				// that its data changed.
				if (!cursor.isClosed()) {
					cursor.requery();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case RESULT_ALARM_APP_ALL_CODE:
				// Unlike onResume, this path closes the current cursor before querying again,
				// which also drops its observer.
				if (cursor != null) {
					cursor.close();
				}
				cursor = getContentResolver().query(
						AppAlarmColumns.contentUri,
						new String[] { AppAlarmColumns.idColumn,
								AppAlarmColumns.packageNameColumn,
								AppAlarmColumns.rtcEnableColumn,
								AppAlarmColumns.rtcWakeupEnableColumn,
								AppAlarmColumns.elapsedEnableColumn,
								AppAlarmColumns.elapsedWakeupEnableColumn },
						null, null, null);

				observer = new AlarmContentObserver();
				cursor.registerContentObserver(observer);

				// A new adapter is built over the new cursor and replaces the old one on the list.
				adapter = new AlarmAppCursorAdapter(AlarmMonitorActivity.this,
						cursor);
				appListView.setAdapter(adapter);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Binds one row per cursor record: the package's icon, label and advice text, plus a checkbox
	 * tied to its RTC wakeup flag.
	 */
	private final class AlarmAppCursorAdapter extends CursorAdapter {

		public AlarmAppCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			final ImageView pkgImage = (ImageView) view
					.findViewById(R.id.app_icon);
			final TextView pkgLable = (TextView) view
					.findViewById(R.id.app_name);
			final TextView pkgLableAdvise = (TextView) view
					.findViewById(R.id.item_app_tips);
			final CheckBox checkView = (CheckBox) view
					.findViewById(R.id.itemcheck);

			PackageManager pm = context.getPackageManager();
			final String pkg = cursor.getString(cursor
					.getColumnIndex(AppAlarmColumns.packageNameColumn));
			ApplicationInfo appInfo = null;
			// A package that is no longer installed throws NameNotFoundException, which leaves
			// appInfo null and sends the row to the else branch below.
			try {
				appInfo = pm.getApplicationInfo(pkg, 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.v("ALARM_MONITOR", "2 pkg:" + pkg + ",pm=" + pm + ",pkgImage="
					+ pkgImage + ",appInfo=" + appInfo);
			// The advice text is cleared first because row views are reused and the branches below
			// may set nothing.
			pkgLableAdvise.setText("");
			if (null != appInfo) {
				pkgImage.setImageDrawable(appInfo.loadIcon(pm));
				pkgLable.setText(appInfo.loadLabel(pm));
				
				// The lists are checked in a fixed order, so a package listed in more than one
				// gets the first match. A package in none of them shows no advice text.
				if(dontStopList.contains(appInfo.packageName)) {
					pkgLableAdvise.setText(R.string.alarm_dont_stop);
					pkgLableAdvise.setTextColor(AlarmMonitorActivity.this.getResources().getColor(getAdviseColorId(R.string.alarm_dont_stop)));
				} else if(dontAdviseList.contains(appInfo.packageName)) {
					pkgLableAdvise.setText(R.string.alarm_dont_advise);
					pkgLableAdvise.setTextColor(AlarmMonitorActivity.this.getResources().getColor(getAdviseColorId(R.string.alarm_dont_advise)));
				} else if(adviseList.contains(appInfo.packageName)) {
					pkgLableAdvise.setText(R.string.alarm_advise);
					pkgLableAdvise.setTextColor(AlarmMonitorActivity.this.getResources().getColor(getAdviseColorId(R.string.alarm_advise)));
				}
			} else {
				// uninstalled package:

				pkgImage.setImageResource(android.R.drawable.ic_delete);
				pkgLable.setText("deleted pkg:" + pkg);
			}

			// A flag of 1 shows the box unchecked and any other value shows it checked; for
			// example, after the all-off button writes 0, every box is checked.
			final int isChecked = cursor.getInt(cursor
					.getColumnIndex(AppAlarmColumns.rtcWakeupEnableColumn));
			if (isChecked == 1) {
				checkView.setChecked(false);
			} else {
				checkView.setChecked(true);
			}

			// The tag holds the flag as the listener last set it, so repeated clicks toggle from
			// the current value and not from the one read at bind time.
			view.setTag(new Integer(isChecked));
			checkView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox imageView = (CheckBox) v
							.findViewById(R.id.itemcheck);
					boolean updateValue;
					// A tag of 1 writes 0 and checks the box; a tag of 0 writes 1 and unchecks it,
					// so the box always shows the opposite of the stored flag.
					if (((Integer) view.getTag()).intValue() == 1) {
						updateValue = false;
						imageView.setChecked(true);
						view.setTag(new Integer(0));
					} else {
						updateValue = true;
						imageView.setChecked(false);
						view.setTag(new Integer(1));
					}
					// update DB
					ContentResolver cr = getContentResolver();
					// Appending the package selects the provider's single-package code, so only
					// that package's rows change; the provider's change notice then reaches the
					// observer.
					Uri uri = Uri.parse(AppAlarmColumns.contentUriString + "/"
							+ pkg);
					ContentValues contentValues = new ContentValues();
					contentValues.put(AppAlarmColumns.rtcWakeupEnableColumn,
							updateValue ? 1 : 0);
					cr.update(uri, contentValues, null, null);
				}
			});
		}

		/**
		 * Maps an advice string to a color: red for alarm_dont_stop, yellow for alarm_dont_advise
		 * and green for any other id, which covers alarm_advise.
		 */
		private int getAdviseColorId(int tipsID) {
			int ret = R.color.green;
			switch(tipsID) {
				case R.string.alarm_dont_stop:
					ret = R.color.red;
					break;
				case R.string.alarm_dont_advise:
					ret = R.color.yellow;
					break;
				default:
					break;
			}
			return ret;
		}
		
		
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The row is inflated with attachToRoot false, because the list view adds the row
			// itself.
			View view = inflater.inflate(R.layout.alarm_monitor_main_item,
					parent, false);
			
			return view;
		}

	}

	/**
	 * Turns each change notice on the observed cursor into a HISTORY_CODE message, so the refresh
	 * runs through the activity's handler.
	 */
	private final class AlarmContentObserver extends ContentObserver {

		public AlarmContentObserver() {
			// onChange is delivered through a Handler on the thread that creates this observer.
			super(new Handler());
		}

		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			handler.sendEmptyMessage(RESULT_ALARM_HISTORY_CODE);
		}

	}

	/**
	 * Closing a cursor also unregisters the observers registered on it.
	 */
	private void releaseCursor(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering throws IllegalStateException if the observer is no longer registered; the
		// finally closes the cursor either way.
		if(cursor != null && observer != null) {
			try {
				cursor.unregisterContentObserver(observer);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
	}
}
