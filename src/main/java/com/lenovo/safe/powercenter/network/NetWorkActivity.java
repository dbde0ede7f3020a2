/*
 * Lists installed non-system apps that hold the internet permission, each with a check box marking
 * whether it is protected. On create, the protected set is loaded from the package provider
 * through NetworkDbHelper into the static protectedPackages list. Each tap updates both that list
 * and the provider through updatePackageProtection. appData and checkedStates are parallel lists
 * indexed by row position, and protected apps are placed before unprotected ones when the list is
 * built.
 */
package com.lenovo.safe.powercenter.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetWorkActivity extends BatteryActivity {
	private ListView listView = null;

	PackageManager packageManager = null;
	private PackageListAdapter adapter = null;
	/**
	 * One map per row, with the keys icon, appName, packageName and check; its index matches
	 * checkedStates.
	 */
	ArrayList<HashMap<String, Object>> appData = new ArrayList<HashMap<String, Object>>();
	ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

	NetworkDbHelper packageStore = null;
	/**
	 * Static, so it is shared by all instances; onCreate replaces it with a fresh list from the
	 * provider.
	 */
	static ArrayList<String> protectedPackages = new ArrayList<String>();

	private ImageView returnButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.net_network_main);

		listView = (ListView) findViewById(R.id.mylistview);
		returnButton = (ImageView) findViewById(R.id.img_return);
		packageManager = getPackageManager();
		packageStore = new NetworkDbHelper(this);
		// Must run before refreshPackageList, which reads this list to set each row's initial
		// check state.
		protectedPackages = packageStore.loadProtectedPackages();

		Log.d("NetWorkActivity", "protectedPackageList:" + protectedPackages.toString());

		refreshPackageList();

		returnButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				NetWorkActivity.this.finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void refreshPackageList() {
		this.appData.clear();
		this.checkedStates.clear();
		ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		ArrayList<Boolean> selected_temp = new ArrayList<Boolean>();

		List<PackageInfo> packs = packageManager.getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			String packageName = pi.applicationInfo.packageName;
			if (packageName == null) {
				throw new IllegalArgumentException("packageName is null");
			}

			// checkPermission returns PERMISSION_GRANTED, which is 0, when the package holds the
			// permission; every other package is skipped.
			boolean hasInternetPermission = packageManager.checkPermission(
					android.Manifest.permission.INTERNET, packageName) == 0;
			if (!hasInternetPermission) {
				continue;
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			// Only user-installed apps are listed
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				continue;
			}

			map.put("icon", pi.applicationInfo.loadIcon(packageManager));
			map.put("appName", pi.applicationInfo.loadLabel(packageManager));
			map.put("packageName", pi.applicationInfo.packageName);

			String packagename = pi.applicationInfo.packageName;

			if (packagename == null) {
				throw new IllegalArgumentException("packageName is null");
			}
			boolean isPackageProtected = false;

			if (protectedPackages != null && protectedPackages.size() >= 1) {
				isPackageProtected = protectedPackages.contains(packagename);
			}
			// Protected rows go straight into appData in install-list order, while unprotected
			// ones wait in temp and are appended afterwards, so the two parallel lists stay
			// aligned.
			if (isPackageProtected) {
				map.put("check", true);
				this.appData.add(map);
				this.checkedStates.add(true);
			} else {
				map.put("check", false);
				temp.add(map);

				selected_temp.add(false);
			}

		}
		if (!temp.isEmpty()) {
			this.appData.addAll(temp);
			this.checkedStates.addAll(selected_temp);
		}

		// Each refresh builds a new adapter that shares appData and checkedStates by reference, so
		// a tap changes the same list the next getView reads.
		adapter = new PackageListAdapter(this, this.appData, this.checkedStates);

		this.listView.setAdapter(adapter);
	}

	/**
	 * Keeps the static list and the provider in step and writes only when the state actually
	 * changes: checking an app already in the list, or unchecking one not in it, does nothing.
	 * Checking inserts one provider row, and unchecking deletes every row with that name.
	 */
	public final void updatePackageProtection(String packageName, boolean check) {
		Log.d("NetWorkActivity", "updateAppPortected:packageName:" + packageName + " , check,:" + check);
		if (packageName == null) {
			throw new IllegalArgumentException("packageName is null");
		}

		if (check && !protectedPackages.contains(packageName)) {
			protectedPackages.add(packageName);
			packageStore.addItem(packageName);
		} else if ((!check) && protectedPackages.contains(packageName)) {
			protectedPackages.remove(packageName);
			packageStore.removeItem(packageName);
		}

	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	final class ViewHolder {
		public ImageView icon;
		public TextView nameView;
		public TextView descriptionView;
		public CheckBox checkBox;
		public LinearLayout layout;
	}

	/**
	 * Renders one row per appData entry; getItem and getItemId return null and 0, so row identity
	 * comes only from position.
	 */
	final class PackageListAdapter extends BaseAdapter {
		private ArrayList<Boolean> checkedItems = new ArrayList<Boolean>();

		public PackageListAdapter(Context context, ArrayList<HashMap<String, Object>> data_t,
				ArrayList<Boolean> selected_t) {
			this.inflater = LayoutInflater.from(context);
			this.data = data_t;

			this.checkedItems = selected_t;
		}

		@Override
		public final int getCount() {
			return this.data.size();
		}

		@Override
		public final Object getItem(int arg0) {
			return null;
		}

		@Override
		public final long getItemId(int arg0) {
			return 0L;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row reuses the holder stored in its tag; a new row is inflated and its
			// views are cached.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = this.inflater.inflate(R.layout.net_applist_item, null);
				holder.icon = ((ImageView) convertView.findViewById(R.id.app_icon));
				holder.nameView = ((TextView) convertView.findViewById(R.id.app_name));
				holder.descriptionView = ((TextView) convertView.findViewById(R.id.app_discription));
				holder.checkBox = ((CheckBox) convertView.findViewById(R.id.itemcheck));
				holder.layout = ((LinearLayout) convertView.findViewById(R.id.mlayout));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageDrawable((Drawable) this.data.get(position).get("icon"));
			holder.nameView.setText((CharSequence) this.data.get(position).get("appName"));

			final String packageName = (String) this.data.get(position).get("packageName");

			holder.descriptionView.setText(packageName);
			// The check box is set from checkedItems, not from the map's check key, because only
			// checkedItems changes on a tap.
			boolean check = this.checkedItems.get(position).booleanValue();
			if (check) {
				Log.d("NetWorkActivity", "getView. check == true,position():" + position);
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			// A new listener is attached on every bind and replaces the one from the row's
			// previous position, so the captured position and packageName match the row shown.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					CheckBox imageView = (CheckBox) v.findViewById(R.id.itemcheck);
					Boolean check = false;

					// Flips the stored state for this position, mirrors it on the check box found
					// under the clicked layout, then persists it. For example, a row stored as
					// false becomes true and the app is added to the protected set.
					if (PackageListAdapter.this.checkedItems.get(position)) {
						check = false;
						imageView.setChecked(false);
						PackageListAdapter.this.checkedItems.set(position, check);
						Log.d("NetWorkActivity", "getView.onClick ,position():" + position + " ,check" + check);

					} else {
						check = true;
						imageView.setChecked(true);
						PackageListAdapter.this.checkedItems.set(position, check);
						Log.d("NetWorkActivity", "getView.onClick ,position():" + position + " ,check" + check);

					}

					NetWorkActivity.this.updatePackageProtection(packageName, check);
				}

			});
			return convertView;
		}

		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> data;
	}

}
