/*
 * Lists the apps found holding wakelocks and opens an app's details when its row is tapped.
 * onCreate wires the ListView to a WakelockAdapter and starts a LoadTask. The task shows a
 * spinner, runs the wakelock dump off the UI thread, collects AppInfo items and then, on the UI
 * thread, fills the adapter or shows the empty-list text. onDestroy releases the adapter's list
 * and inflater. Analytics tracking is paused and resumed along with the Activity lifecycle.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.model.AppInfo;
import com.lenovo.safe.powercenter.util.AppUtils;
import com.lenovo.safe.powercenter.wakelock.WakelockTools;

import java.util.ArrayList;
import java.util.List;

public class WakelockActivity extends Activity implements View.OnClickListener{
	
	private WakelockAdapter mAdapter           = null;
	private ListView        mListView          = null;
	private TextView        mWakelockEmptyView = null;
	private ProgressBar     mLoading           = null;
	
	/**
	 * Only the back image is handled. It closes the screen, and any other click is ignored.
	 */
	public void onClick(View v){
		switch( v.getId() ){		
		case R.id.img_return :
			finish();
			break;			
		default:
			break;						
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.power_wakelock_alarm);
		((View)findViewById(R.id.img_return)).setOnClickListener(this);

		mListView = ((ListView)findViewById(R.id.wakelock_list));
		mAdapter = new WakelockAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());
		
		mWakelockEmptyView = ((TextView)findViewById(R.id.wakelock_empty_textview)); 
		mLoading = ((ProgressBar)findViewById(R.id.power_wakelock_loading));
		
		// The task starts only after mLoading, mWakelockEmptyView and mAdapter are assigned,
		// because onPreExecute and onPostExecute use all three.
		LoadTask loadTask = new LoadTask();
		loadTask.execute();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// After release, getCount returns 0, so the list shows no rows even if it redraws.
		if( mAdapter != null ){
		  mAdapter.release();
		}
		mListView = null;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AnalyticsReporter.getInstance().pauseTracking(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		AnalyticsReporter.getInstance().resumeTracking(this);
	}
	
	
	private final class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public final void onItemClick(AdapterView<?> arg0, View view, int pos,
				long id) {
			// A null or empty package name, from an out-of-range position or an item without a
			// package, opens nothing.
			if( mAdapter != null ){
				String pkgName = mAdapter.getPackageNameAt(pos);
				if( ! TextUtils.isEmpty(pkgName) ){
					AppUtils.openAppDetails(WakelockActivity.this, pkgName);			
				}
			}
		}
		
	}
	
	private final class WakelockAdapter extends BaseAdapter{
		private LayoutInflater inflater = null;
		private List<AppInfo> items     = null;
		
		public WakelockAdapter(){
			inflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			items = new ArrayList<AppInfo>();
		}
		
		/**
		 * A null list is rejected with IllegalArgumentException. After release, items is null and
		 * any added items are dropped silently.
		 */
		public final void addItems(List<AppInfo> nItems){
			if( nItems == null ){
				throw new IllegalArgumentException();
			}
			
			if( items != null ){
				items.addAll(nItems);
			}
		}
		
		public final void clearItems(){
			if( items != null ){
			  items.clear();
			}
		}
		
		public final void release(){
			clearItems();
			items = null;
			inflater = null;
		}
		
		@Override
		public final int getCount() {
			return items == null ? 0 : items.size();
		}
  
		@Override
		public final Object getItem(int position){
			// Any position outside 0..size-1 yields null instead of throwing. For example,
			// position 3 with three items returns null.
			return position >= 0 && items != null && 
					position < items.size() ? items.get(position) : null;
		}

		@Override
		public final long getItemId(int position){
			// The row id is the position itself, so ids shift whenever the list is reloaded.
			return position;
		}
		
		public final String getPackageNameAt(int position){
			if( position >= 0 && items != null && 
					position < items.size() ){
				AppInfo item = items.get(position);
				return item != null ? item.packageName : null;
			}
			
			return null;
		}

		@Override
		public final View getView(int position, View view, ViewGroup root) {
			// A new row is inflated only when ListView offers no recycled view. Otherwise the
			// ViewHolder stored in the view's tag is reused, which skips the repeated findViewById
			// lookups.
			ViewHolder holder = null ;
			if( view == null ){
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.power_wakelockitems, null);				
				holder.icon = ((ImageView)view.findViewById(R.id.item_app_icon));			
				holder.label = ((TextView)view.findViewById(R.id.item_app_name));				
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			// ListView supplies positions below getCount, so this get is not range-checked.
			AppInfo item = items.get(position);
			if( item != null ){
				holder.icon.setImageDrawable(item.icon);
				holder.label.setText(item.label);
			}
			
			return view;
		}
		
		/**
		 * Observers are notified only while the adapter has not been released.
		 */
		public final void refresh(){
			if( items != null && inflater != null ){
			  notifyDataSetChanged();
			}
		}
	}
	
  private final class LoadTask extends AsyncTask<Object, Object, Object>{
	  @Override
	  protected final Object doInBackground(Object[] params){
		  // If the dump fails, an empty list is returned, which onPostExecute shows the same way
		  // as "no wakelocks found".
		  return WakelockTools.runWakelockDump(WakelockActivity.this)
				  ? WakelockTools.getWakelockItems(WakelockActivity.this) : new ArrayList<AppInfo>(0);
	  }
	  
	  @Override
	  protected final void onPostExecute(Object result){
		  List<AppInfo> items = (List<AppInfo>)result;
		  mLoading.setVisibility(View.GONE);
		  // The list is cleared before adding, so a reload replaces the rows instead of appending.
		  // The spinner is hidden whether or not any items were found.
		  mAdapter.clearItems();
		  if( items == null || items.size() == 0 ){
			  mWakelockEmptyView.setVisibility(View.VISIBLE);
		  } else {
			  mAdapter.addItems(items);
			  mWakelockEmptyView.setVisibility(View.GONE);
		  }
		  
		  mAdapter.refresh();
	  }
	  
	  @Override
	  protected final void onPreExecute(){
		  super.onPreExecute();		  
		  mLoading.setVisibility(View.VISIBLE);
	  }
  }
  
  /**
   * One holder is cached in each row view's tag, keeping the icon and label views for reuse.
   */
  private final class ViewHolder{
	  public ImageView icon  = null;
	  public TextView  label = null;
  }
}
