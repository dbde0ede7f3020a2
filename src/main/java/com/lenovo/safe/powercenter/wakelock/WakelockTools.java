/*
 * Reads a wake-lock dump, produced by a jar run through RootTools, to list the apps holding wake
 * locks or to remove all wake locks when none is needed. runWakelockDump must succeed before
 * readWakelockFile reads the lines of files/wlfile. Each line is split on single quotes: the first
 * quoted part is the lock name, and the text after it holds a parenthesised comma list whose
 * second item ends in "=uid". removeWakelocks runs the jar with -rmwl. Every public method throws
 * IllegalArgumentException on a null context.
 */
package com.lenovo.safe.powercenter.wakelock;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.model.AppInfo;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.util.AppWhiteListUtility;
import com.lenovo.safe.powercenter.util.PowerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to release applications that hold the wake lock.
 */
public final class WakelockTools {

	/**
	 * Runs the jar synchronously with -dp and the files directory; callers treat true as meaning
	 * the dump is ready to read.
	 */
	public static boolean runWakelockDump(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		String dexPath = context.getFilesDir().getAbsolutePath();
		String JarPath = " -dp ";

		return RootTools.executeJarSyncResult(context, dexPath, JarPath);
	}

	/**
	 * Does nothing if the dump fails or the white list is null, and removes every wake lock if the
	 * white list is empty. Otherwise it collects the running white-listed packages, counting an
	 * entry when the white list is enabled or the entry's state is restricted. If none are
	 * running, it removes the locks. If some are, it removes them only when none of those packages
	 * holds a lock and DownloadManager holds none.
	 */
	public static void releaseWakelocks(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		// run shell to get wake lock information
		boolean isSucess = runWakelockDump(context);
		if(isSucess){
			// rm all wakelocks belong to un-white-list apps
			Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);
			if(whiteList != null){
				if(whiteList.size() <= 0){
					removeWakelocks(context);
				}else{
					List<String> runningWhiteList = null;
					// release wakelocks if no white listed applications are holding it.
					boolean isRequiredWakelock = false;
					// whether white list enabled. 
					boolean isUserSafeCenter = AppWhiteListUtility.isWhiteListEnabled();
					runningWhiteList = new ArrayList<String>();

					for(Map.Entry<String, Integer> entry : whiteList.entrySet()){
						String pkgName = entry.getKey();
						Integer filterState = entry.getValue();
						if(isUserSafeCenter || AppWhiteListUtility.WhiteListState.isRestrictedState(filterState)){
							if(PowerUtils.isProcessRunning(pkgName)){
								// add running white listed application to list
								runningWhiteList.add(pkgName);
							}
						}
					}
					if(runningWhiteList.size() <= 0){
						removeWakelocks(context);
					}else{
						isRequiredWakelock = isAppHoldingWakelock(context, runningWhiteList);
						// check whether DownLoadManager hold wake lock
						boolean isDownloadMgRunning = isDownloadManagerHolding(context);
						if(isRequiredWakelock == false && isDownloadMgRunning == false){
							removeWakelocks(context);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one AppInfo per distinct non-system uid, named after the first package for that uid,
	 * and skips this app's own package. Duplicates are detected with contains(new AppInfo(uid)),
	 * so this depends on AppInfo equality. A line that fails to parse is logged and skipped, and
	 * an unreadable file gives an empty list.
	 */
	public static List<AppInfo> getWakelockItems(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		// read wake lock file
		List<String> lines = readWakelockFile(context);
		List<AppInfo> apps = new ArrayList<AppInfo>();
		PackageManager mPackageManager = context.getPackageManager();
		String selfPackageName = context.getPackageName();
		for(String token:lines){
			try{
				token = token.trim();
				// split
				String[] tags = token.split("'");
				// Example: if the text after the second quote is " X (a, uid=10050, b)", params[1]
				// is "a, uid=10050, b)", its second comma item is "uid=10050", and the digits
				// after the last '=' give 10050.
				String[] params = tags[2].split("\\(");
				String uidString = params[1].split(",")[1].trim();
				int uid = Integer.parseInt(uidString.substring(uidString.lastIndexOf('=') + 1, uidString.length()));
				// remove system's process
				if(uid != Process.SYSTEM_UID){
					if(!apps.contains(new AppInfo(uid))){
						// get package name
						String[] pkgs = mPackageManager.getPackagesForUid(uid);
						if(pkgs != null){
							String pkgname = pkgs[0];
							if(!TextUtils.isEmpty(pkgname) && !pkgname.equals(selfPackageName)){
								Drawable icon;
								try{
									icon = mPackageManager.getApplicationIcon(pkgname);
								}catch(PackageManager.NameNotFoundException e){
									icon = context.getResources().getDrawable(R.drawable.ic_launcher);
								}
								String label = "";
								try{
                                    // get package info
									List<PackageInfo> installApps = mPackageManager.getInstalledPackages(0);
									for(PackageInfo info: installApps){
										ApplicationInfo mApplicationInfo = info.applicationInfo;
										if(pkgname.equals(mApplicationInfo.packageName)){
											label = mApplicationInfo.loadLabel(mPackageManager).toString();
											break;
										}
									}

									AppInfo item = new AppInfo(uid);
									item.packageName = pkgname;
									item.icon = icon;
									item.label = label;
									apps.add(item);
								}catch(Exception exp){
									Log.e("WakelockTools", exp.getMessage(), exp);
								}
							}
						}
					}
				}
			}catch(Exception exp){
				Log.e("WakelockTools", exp.getMessage(), exp);
			}
		}
		return apps;
	}

	/**
	 * Returns the text between the first and second single quote of each line; lines without a
	 * quote are skipped, and an empty list is returned when nothing matches.
	 */
	private static List<String> getWakelockTags(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		// read wake lock file
		List<String> lines = readWakelockFile(context);
		if(lines.size() <= 0)
			return new ArrayList<String>(0);
		else{
			List<String> names = new ArrayList<String>();
			String lockname;
			String[] result;
			for(int i=0; i<lines.size(); i++){
				result = lines.get(i).trim().split("\'");
				if(result != null && result.length > 1 ){
					lockname = result[1].trim();
					names.add(lockname);
				}
			}
			if(names.size() <= 0){
				return new ArrayList<String>(0);
			}else return names;
		}
	}

	/**
	 * Judge whether wake lock is holded by downloadManager.
	 */
	public static boolean isDownloadManagerHolding(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		// Without root, the method returns false without reading the file.
		if(RootTools.isObtainRoot()){
			// run shell to get wake lock information
			boolean isSucess = runWakelockDump(context);
			if(isSucess){
				final String downloadWakeLock = "DownloadManager";
				List<String> wakeLocks = getWakelockTags(context);
				for(String lock : wakeLocks){
					if(downloadWakeLock.equals(lock)){
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Remove all wake lock.Be sure to make sure privilege ready. 
	 */
	private static void removeWakelocks(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		String dexPath = " wake lock ";
		String JarPath = " -rmwl ";
		// The command's result is not checked.
		RootTools.executeJarCommand(context, dexPath, JarPath);
	}

	/**
	 * Reads files/wlfile line by line. Any failure is logged and returns an empty list, which
	 * callers treat as "no wake locks".
	 */
	private static List<String> readWakelockFile(Context context){
		if(context == null){
			throw new IllegalArgumentException();
		}

		List<String> lines = new ArrayList<String>();
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(new File(context.getFilesDir().getAbsoluteFile() + "/wlfile"));
			br = new BufferedReader(fr);
			String line;
			while((line = br.readLine()) != null){
				lines.add(line);
			}
		}catch(Exception e){
			Log.e("WakelockTools", e.getMessage());
			return new ArrayList<String>(0);
		}finally{
			try{
				if(br != null)
					br.close();
				if(fr != null)
					fr.close();
			}catch(IOException ex){
			}
		}

		return lines;
	}

	/**
	 * Check whether the applications in appList are holding the wake lock.
	 * @param context The context.
	 * @param appList The list of package name to check.
	 * @return Whether holding the wake lock.
	 */
	private static boolean isAppHoldingWakelock(Context context, List<String> appList){
		// An empty list is rejected, so releaseWakelocks calls this only after finding at least
		// one running white-listed package.
		if(context == null || appList == null || appList.isEmpty()){
			throw new IllegalArgumentException();
		}

		List<String> wakelockStrings = readWakelockFile(context);
		if(wakelockStrings.size() > 0){
			PackageManager packageManager = context.getPackageManager();
			for(String str : wakelockStrings){
				try{
					str = str.trim();
					String[] tags = str.split("\'");
					String[] params = tags[2].split("\\(");
					String uidString = params[1].split(",")[1].trim();
					// Same uid parsing as getWakelockItems. Only the first package of the uid is
					// matched against appList, and the method returns on the first match.
					int uid = Integer.parseInt(uidString.substring(uidString.lastIndexOf('=') + 1, uidString.length()));
					String[] pkgs = packageManager.getPackagesForUid(uid);
					if(pkgs != null){
						String pkgname = pkgs[0];
						if(!TextUtils.isEmpty(pkgname)){
							if(appList.contains(pkgname)){
								return true;
							}
						}
					}
				}catch(Exception e){
					Log.e("WakelockTools", e.getMessage());
				}
			}// end of for(String str : wakelockStrings)
		}// end of if(wakelockStrings.size() > 0)

		return false;
	}// end of static boolean isAppHoldingWakelock(Context context, List<String> appList)

}
