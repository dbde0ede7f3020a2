/*
 * Lists the alarm history rows of one package, read from the alarm monitor provider, with a result
 * icon and text plus the trigger time on each row. Each resume builds a load job that shows the
 * spinner, loads the app label, queries the per-package URI, wires the clean button and registers
 * a content observer on the cursor. When the provider changes, the observer sends message 1000 to
 * a main-looper handler, which requeries the cursor and refreshes the adapter. The cursor,
 * handler, adapter and observer are fields shared by the job, its callbacks, the observer and
 * onDestroy.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorProvider.AlarmHistoryColumns;

/**
 * Shows the alarm history for the package passed in the "PKG" extra, and keeps it current as the
 * provider changes.
 */
public class AlarmHistoryActivity extends Activity {

	private TextView appLabelView = null;
	private Button cleanLogsButton = null;
	private ListView historyList = null;
	/**
	 * Stays null until onTrue runs, so the handler checks it before notifying.
	 */
	HistoryAdapter adapter = null;
	/**
	 * Read by the handler, by onTrue and by the job's return value, and closed in onDestroy; each
	 * successful query replaces it.
	 */
	Cursor cursor = null;
	private HistoryObserver observer = null;
	/**
	 * Set by the load job before the observer is registered, because HistoryObserver.onChange
	 * dereferences it.
	 */
	private Handler  handler = null;
	/**
	 * Shown by onFalse and hidden at the start of each load and by onTrue.
	 */
	private TextView emptyTextView;
	private ProgressBar loadingProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_monitor_history_2);
		appLabelView = (TextView)findViewById(R.id.his_app_label);
		cleanLogsButton = (Button)findViewById(R.id.clean_logs);
		emptyTextView = (TextView)findViewById(R.id.alarm_empty_textview);
		loadingProgress = (ProgressBar)findViewById(R.id.alarm_loading);
		// The back image closes the screen.
		ImageView mImageView = (ImageView) findViewById(R.id.return_bn);
		mImageView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				AlarmHistoryActivity.this.finish();
			}
		});
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // Each resume starts a new load job; the cursor, handler and observer are replaced every
	    // time.
	    TaskCallback mDoingBackground = new TaskCallback() {
                        @Override
                        public final Boolean execute() {
                            AlarmHistoryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    loadingProgress.setVisibility(View.VISIBLE);
                                    emptyTextView.setVisibility(View.GONE);
                                }
                            });
						// Throws if the intent has no extras; the exception is not caught here.
						String s = (String)getIntent().getExtras().get("PKG");
						if (s != null) {
							PackageManager pm = AlarmHistoryActivity.this.getPackageManager();
							try{
								final ApplicationInfo ai = pm.getApplicationInfo(s, 0);
								if (ai != null) {
									// The label is loaded in the background job and set on the UI
									// thread.
									final CharSequence label = ai.loadLabel(pm);
									AlarmHistoryActivity.this.runOnUiThread(new Runnable() {
										@Override
										public final void run() {
											appLabelView.setText(label);
										}
									});
								}
								// Looked up here rather than in onCreate; onTrue reads it when
								// setting the adapter.
								historyList = (ListView)findViewById(R.id.apphistorylist);
								// The URI is the history content string plus "/" plus the package,
								// for example ".../com.example.app". The adapter reads the action,
								// result and trigger time columns from this projection by name.
								cursor = getContentResolver().query(
										Uri.parse(AlarmMonitorProvider.AlarmHistoryColumns.contentUriString + "/" + s),
								new String[] { 
										AlarmHistoryColumns.idColumn,
										AlarmHistoryColumns.packageNameColumn,
										AlarmHistoryColumns.flagColumn,
										AlarmHistoryColumns.actionColumn,
										AlarmHistoryColumns.resultColumn,
										AlarmHistoryColumns.hashCodeColumn,
										AlarmHistoryColumns.intervalColumn,
										AlarmHistoryColumns.triggerTimeColumn }, 
										null,null,null);
								// Each resume sets a new listener for the current package,
								// replacing the one set before.
								cleanLogsButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Deletes every history row for this package; the observer
										// then requeries the list.
										getContentResolver().delete(
												Uri.parse(AlarmMonitorProvider.AlarmHistoryColumns.contentUriString + "/" + s), null, null);
									}
									
								});
								// The observer only posts message 1000; the requery and refresh
								// run on this handler, on the main thread (this job's thread has
								// no looper).
								handler = new Handler(Looper.getMainLooper()) {
									@Override  
						  		    public void handleMessage(Message msg) {  
										super.handleMessage(msg);  
						  		        switch (msg.what) {  
						  		            case 1000:  
						  		            	// The cursor can be closed in onDestroy while change
						  		            	// messages are still pending.
						  		            	if (!cursor.isClosed()){
						  		            		cursor.requery();
						  		            		if (adapter != null) {
						  		            			adapter.notifyDataSetChanged();
						  		            		}
						  		            	}
						  		                break;  
						  		            default:  
						  		                break;  
						  		            }  
						  		    	} 
								};
								// Created after the handler is assigned, so change callbacks
								// always find a handler to post to.
								observer = new HistoryObserver();
								// The observer is tied to this cursor, so a new query needs a new
								// registration.
								cursor.registerContentObserver(observer);
								
								Log.v("AlarmMonitorActivity", "mCursor count=" + cursor.getCount());
							}catch (Exception e) {
								e.printStackTrace();
								
							}
						}
                            // Success needs at least one row; a failed lookup or an empty history
                            // shows the empty text.
                            return cursor == null ? false : cursor.getCount() > 0 ? true : false;
                        }
                        @Override
                        public final void onTrue() {
                            // The adapter is only created here, so the handler must not see
                            // message 1000 before this runs.
                            adapter = new HistoryAdapter(AlarmHistoryActivity.this, cursor);
                            historyList.setAdapter(adapter);
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    loadingProgress.setVisibility(View.GONE);
                                    emptyTextView.setVisibility(View.GONE);
                                }
                            });
                        }
                        @Override
                        public final void onFalse() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    loadingProgress.setVisibility(View.GONE);
                                    emptyTextView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    };
                    // The single callback drives the whole load: execute does the work, and onTrue
                    // or onFalse updates the screen.
                    new CheckAlarmTask().execute(new TaskCallback[] {mDoingBackground});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the most recent cursor; cursors from earlier resumes are not kept.
		if (cursor != null) {
			// Closing lets the handler's isClosed check skip requeries for messages still pending.
			cursor.close();
		}
	}
	/**
	 * Its own handler is on the main looper, so onChange runs on the main thread.
	 */
	private final class HistoryObserver extends ContentObserver {

	    public HistoryObserver() {
	        super(new Handler(Looper.getMainLooper()));
	    }

	    @Override
	    public void onChange(final boolean selfChange) {
	        super.onChange(selfChange);
	        // Posts even for self changes, so a delete from the clean button also refreshes the
	        // list.
	        handler.sendEmptyMessage(1000);
	    
	        
	    }

	}
	/**
	 * Binds one history row per cursor position. CursorAdapter calls newView only when there is no
	 * view to reuse, and calls bindView every time a row is shown.
	 */
	private final class HistoryAdapter extends CursorAdapter {

		public HistoryAdapter(Context context, Cursor c) {
			super(context, c);
		}
		@Override  
		public final void bindView(View view, Context context, Cursor cursor) {  
			TextView alarmTypeActionResultTxt = (TextView)view.findViewById(R.id.history_alram_action_result);
            TextView alarmTypeActionTimeTxt = (TextView)view.findViewById(R.id.history_alram_action_time);
            ImageView alarmRunIcon = (ImageView)view.findViewById(R.id.log_icon);
            // getColumnIndex returns -1 for a column missing from the projection, and getInt then
            // fails, so these names must match the query.
            int alarmAction = cursor.getInt(cursor.getColumnIndex(AlarmHistoryColumns.actionColumn));
            int alarmActionResult = cursor.getInt(cursor.getColumnIndex(AlarmHistoryColumns.resultColumn));
		    
		    // The trigger time is shown exactly as stored, with no date formatting.
		    String alarmTime = cursor.getString(cursor.getColumnIndex(AlarmHistoryColumns.triggerTimeColumn));
		        	Log.v("AlarmMonitorActivity", "alarmTime=" + alarmTime);
			    // Action 3 rows show only the time, with no result text or icon.
			    if (alarmAction != 3) {
			        // Result 0 means blocked and 1 means passed; any other value shows "unknow"
			        // with no icon.
			        if (alarmActionResult == 0){
			        	alarmRunIcon.setImageResource(R.drawable.white_list_lock);
			        	// The block or pass word is inserted as the format argument of the shared
			        	// log item string.
			        	alarmTypeActionResultTxt.setText(getString(R.string.alarm_monitor_log_item, getString(R.string.alarm_monitor_log_block)));
			        }else if (alarmActionResult == 1) {
			        	alarmRunIcon.setImageResource(R.drawable.white_list_unlock);
			        	alarmTypeActionResultTxt.setText(getString(R.string.alarm_monitor_log_item, getString(R.string.alarm_monitor_log_pass)));
			        }else {
			        	alarmRunIcon.setImageDrawable(null);
			        	alarmTypeActionResultTxt.setText("unknow");
			        }
			        
			    } else {
			        alarmRunIcon.setImageDrawable(null);
			        alarmTypeActionResultTxt.setText("");
			    }
		        
		        // Every row gets its time, including action 3 rows and rows with an unknown
		        // result.
		        alarmTypeActionTimeTxt.setText(alarmTime);
		}  
	  	  

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		    // Inflating with the parent but without attaching gives the row its list layout
		    // parameters. The cast requires the row layout's root to be a LinearLayout.
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    LinearLayout v = (LinearLayout) inflater.inflate(R.layout.alarm_monitor_history_row, parent, false);
		    Log.v("AlarmMonitorActivity", " new View");
		    return v;
		}
		
	}
}
