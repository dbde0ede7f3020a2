/*
 * Wraps calls to a classic-phone service and a wrapper service, both fetched from ServiceProxy,
 * plus a few PackageManager queries and changes used around classic mode. The service-backed
 * methods share one pattern: when the proxy returns null or the remote call throws
 * RemoteException, they report false instead of throwing. addPreferredHomeActivity turns the home
 * intent into an IntentFilter and a ranked component set so the service can record launchComp as
 * preferred home. disableClassicPackages chains DisableCandidateFinder and PackageListLoader to
 * pick packages before the service runs its pm commands.
 */
package com.lenovo.safe.powercenter.classicmode.assistor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PatternMatcher;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.ClassicPhoneLauncher;
import com.lenovo.safe.powercenter.classicmode.service.IClassicPhoneService;
import com.lenovo.safe.powercenter.classicmode.service.IServiceWrapper;
import com.lenovo.safe.powercenter.classicmode.service.ServiceProxy;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.root.RootTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides several utility methods in classic mode.
 */
public final class ClassicModeAssistor {

	/**
	 * Returns false when the service is unreachable or the remote call fails, and true once the
	 * service accepted the filter; the filter's action and categories are copied from
	 * createHomeIntent.
	 */
	public static boolean addPreferredHomeActivity(Context context, ComponentName launchComp) {
		if (context == null || launchComp == null) {
			throw new IllegalArgumentException();
		}
		IClassicPhoneService manager = ServiceProxy.getServiceManager();
		if (manager != null) {
			Intent intent = ClassicModeAssistor.createHomeIntent();
			IntentFilter intentFilter = new IntentFilter();
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				intentFilter.addAction(action);
			}
			Set<String> categories = intent.getCategories();
			if (categories != null) {
				for (String category : categories) {
					intentFilter.addCategory(category);
				}
			}
			
			PackageManager packageManager = context.getPackageManager();
			// GET_RESOLVED_FILTER fills r.filter, which the data-scheme branch below reads for
			// authorities and paths.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
			int priorLevel = 0;
			int size = activities.size();
			// One slot per resolved home activity; launchComp always takes slot 0 and the others
			// fill the rest in query order until full. Example: results A, launchComp, B give
			// [launchComp, A, B]; if launchComp is not among results A, B, C, the set is
			// [launchComp, A, B] and C is dropped.
			ComponentName[] set = new ComponentName[size];
			int i = 0;
			set[i++] = launchComp;
			for (ResolveInfo r : activities) {
				if (i == size) {
					break;
				}
				ComponentName component = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
				
				// priorLevel ends as the highest match value among the results examined before the
				// set filled, and becomes the match level of the new preference.
				if (r.match > priorLevel) {
					priorLevel = r.match;
				}
				boolean columnsMore = ( component.compareTo(launchComp) != 0 );
				if (columnsMore) {
					set[i++] = component;
				} else {
					// Only launchComp's own entry reaches here; the parts of the intent's data
					// that its resolved filter matched are copied into the new filter.
					int matchLevel = r.match & IntentFilter.MATCH_CATEGORY_MASK;
					if (matchLevel == IntentFilter.MATCH_CATEGORY_TYPE) {
						String intentDataType = intent.resolveType(context);
						if (!TextUtils.isEmpty(intentDataType)) {
							try {
								intentFilter.addDataType(intentDataType);
							} catch (IntentFilter.MalformedMimeTypeException e) {
								Log.e("ClassicModeAssistor", e.getMessage(), e);
							}
						}
					}
					Uri data = intent.getData();
					if (data != null) {
						String scheme = data.getScheme();
						// A scheme is added unless the match was by MIME type and the scheme is
						// file or content, in which case only the type is recorded.
						if (!TextUtils.isEmpty(scheme)
								&& (matchLevel != IntentFilter.MATCH_CATEGORY_TYPE || (!"file".equals(scheme) && !"content".equals(scheme)))) {
							intentFilter.addDataScheme(scheme);
							Iterator<IntentFilter.AuthorityEntry> iterAt = r.filter.authoritiesIterator();
							while (iterAt != null && iterAt.hasNext()) {
								IntentFilter.AuthorityEntry authorityEntry = iterAt.next();
								// Only authorities and paths of launchComp's filter that match the
								// intent's URI are copied.
								if (authorityEntry.match(data) >= 0) {
									int port = authorityEntry.getPort();
									intentFilter.addDataAuthority(authorityEntry.getHost(), port >= 0 ? Integer.toBinaryString(port) : null);
								}
							}
							
							String path = data.getPath();
							if (!TextUtils.isEmpty(path)) {
								Iterator<PatternMatcher> iterPath = r.filter.pathsIterator();
								while (iterPath != null && iterPath.hasNext()) {
									PatternMatcher patternMatcher = iterPath.next();
									if (patternMatcher.match(path)) {
										intentFilter.addDataPath(patternMatcher.getPath(), patternMatcher.getType());
									}
								}
							}
						}
					}
				}
			}
			try {
				manager.addPreferredActivity(intentFilter, priorLevel, set, launchComp);
			} catch (RemoteException e) {
				Log.e("ClassicModeAssistor", e.getMessage(), e);
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Asks the service to drop every preferred-activity record of packageName; a null or empty
	 * name throws before any remote call.
	 */
	public static boolean clearPreferredActivities(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException();
		}
		boolean success = false;
		IClassicPhoneService manager = ServiceProxy.getServiceManager();
		if (manager != null) {
			try {
				manager.clearPackagePreferredActivities(packageName);
				success = true;
			} catch (RemoteException e) {
				Log.e("ClassicModeAssistor", e.getMessage(), e);
			}
		}
		return success;
	}
	
	/**
	 * True means the remote call returned without RemoteException, not that any task was actually
	 * removed.
	 */
	public static boolean clearRecentTasks() {
		boolean success = false;
		IClassicPhoneService manager = ServiceProxy.getServiceManager();
		if (manager != null) {
			try {
				manager.clearRecentTask(100);
				success = true;
			} catch (RemoteException e) {
				Log.e("ClassicModeAssistor", e.getMessage(), e);
			}
		}
		return success;
	}
	
	/**
	 * Unlike the other calls, a RemoteException here is swallowed without logging; the result is
	 * then false.
	 */
	public static  boolean destroyWrapperService() {
		boolean success = false;
		IServiceWrapper manager = ServiceProxy.getWrapperServiceManager();
		AppLog.logToLogcat("ClassicModeAssistor", "destoryService getWrapperServiceManager = " + manager);
		if (manager != null) {
			try {
				manager.destroy();
				success = true;
			} catch (RemoteException e) {
			}
		}
		return success;
	}

	/**
	 * Returns true without any remote call when no candidate is found or every candidate is
	 * filtered out, false when the service is missing or the call throws, and otherwise the
	 * service's own result.
	 */
	public static boolean disableClassicPackages(Context context, String sdcardRootName) {
		if (context == null || TextUtils.isEmpty(sdcardRootName)) {
			throw new IllegalArgumentException();
		}
		boolean success = false;
		IClassicPhoneService manager = ServiceProxy.getServiceManager();
		if (manager != null) {
			Set<String> pkgList = DisableCandidateFinder.findDisablePackages(context);
			// This size check is required because filterDisablablePackages throws on an empty set.
			if (pkgList.size() > 0) {
				List<String> disabledList = PackageListLoader.filterDisablablePackages(context, pkgList);
				if (disabledList.size() > 0) {
					try {
						success = manager.executePMCommands(disabledList, "pm disable ", sdcardRootName);
					} catch (RemoteException e) {
						Log.e("ClassicModeAssistor", e.getMessage(), e);
					}
				} else {
					success = true;
				}
			} else {
				success = true;
			}
		}
        return success;
	}
	
	/**
	 * The null list and the service's return value are passed through unexamined; success only
	 * reflects that the remote call did not throw.
	 */
	public static boolean enableClassicPackages(String sdcardRootName) {
		boolean success = false;
		IClassicPhoneService manager = ServiceProxy.getServiceManager();
		if (manager != null) {
			try {
				manager.executePMCommands(null, "pm enable ", sdcardRootName);
				success = true;
			} catch (RemoteException e) {
				Log.e("ClassicModeAssistor", e.getMessage(), e);
			}
		}
		return success;
	}

	public static boolean removeTask(int taskID) {
		boolean removed = false;
		IClassicPhoneService manager = ServiceProxy.getServiceManager();
		if (manager != null) {
			try {
				manager.removeTask(taskID, 0);
				removed = true;
			} catch (RemoteException e) {
				Log.e("ClassicModeAssistor", e.getMessage(), e);
			}
		}
		return removed;
	}
	
	/**
	 * Creates an intent for launching to the main home applications screen.
	 * @return an intent object.
	 */
	public static Intent createHomeIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	/**
	 * Keeps the components of preferred-activity records whose filter has MAIN plus both HOME and
	 * DEFAULT; the two lists filled by getPreferredActivities are parallel, so they are read in
	 * step and the loop stops at the shorter one.
	 */
	public static List<ComponentName> getPreferredHomeComponents(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		
		PackageManager pm = context.getPackageManager();
		List<IntentFilter>	outIntentFilters = new ArrayList<IntentFilter>();
		List<ComponentName> outComponents = new ArrayList<ComponentName>();
		pm.getPreferredActivities(outIntentFilters, outComponents, null);
		Iterator<IntentFilter> iterFilters = outIntentFilters.iterator();
		Iterator<ComponentName> iterComponents = outComponents.iterator();
		List<ComponentName> result = new ArrayList<ComponentName>();
		IntentFilter filter = null;
		ComponentName preferredHome = null;
		while (iterFilters.hasNext() && iterComponents.hasNext()) {
			filter = iterFilters.next();
			preferredHome = iterComponents.next();
			if (filter.hasAction(Intent.ACTION_MAIN) &&
		          filter.hasCategory(Intent.CATEGORY_HOME) &&
		          filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
				result.add(preferredHome);
			}
		}
		return result;
	}

    /**
     * Starts the demon service on a background thread if it is not running yet.
     *
     * @param context context
     *
     * @throws IllegalArgumentException
     */
    public static void startDemonService(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // The work runs on a new thread so the caller is not blocked by the service lookup or the
        // root command; nothing waits for it or reports its result.
        final Thread thread=new Thread(new Runnable(){
            public void run(){

                AppLog.logToLogcat("classic", "ClassicModeAssistor initDemonServiceProcess time =" + System.currentTimeMillis()/1000);
                if (context == null) {
                    throw new IllegalArgumentException();
                }
                final IClassicPhoneService manager = ServiceProxy.getServiceManager();

                // The root command runs only when the service is not reachable yet, so a call
                // while it is already running does nothing.
                if (manager == null) {
                    RootTools.executeJarSyncResult(context, "true", " -start-service ", 2);
                }
            }
        });

        thread.start();
    }

    /**
     * Judge whether the package is a system package
     *
     * @param context context
     *
     * @return whether the package is a system package or not
     *
     * @throws IllegalArgumentException
     */
    public static boolean isSystemPackage(Context context) {
        // A package counts as system when its code path lies under the system root directory:
        // /system/app/X.apk gives true, /data/app/X.apk gives false, and an empty path gives
        // false.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final String codePath = context.getPackageCodePath();
        String dataRoot;
        if (TextUtils.isEmpty(codePath)) {
            return false;
        } else {
            dataRoot = Environment.getRootDirectory().toString();
            return codePath.startsWith(dataRoot);
        }
    }

	/**
	 * Forwards the flag to the service; false means the service was unreachable or the remote call
	 * threw.
	 */
	public static boolean setStatusBarUsable(boolean usable) {
        boolean success = false;
        IClassicPhoneService manager = ServiceProxy.getServiceManager();
        if (manager != null) {
            try {
                manager.setStatusBarUsable(usable);
                success = true;
            } catch (RemoteException e) {
                Log.e("ClassicModeAssistor", e.getMessage(), e);
            }
        }
        return success;
    }

    public static boolean updateDatabasePath(String path) {
        boolean success = false;
        IClassicPhoneService manager = ServiceProxy.getServiceManager();
        if (manager != null) {
            try {
                manager.updateDatabasePath(path);
                success = true;
            } catch (RemoteException e) {
                Log.e("ClassicModeAssistor", e.getMessage(), e);
            }
        }
        return success;
    }
    
    /**
     * Enabling always writes the setting; disabling reads the current state first and skips the
     * write when it is already disabled. DONT_KILL_APP keeps this app's process alive while its
     * own component changes state.
     */
    public static void setLauncherEnabled(Context context, boolean enabled) {
    	if (context == null) {
    		throw new IllegalArgumentException();
    	}

    	int setting = enabled 
    				? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    	
    	// Skip disabling the launcher when it is already disabled.
    	if (!enabled && 
    	 		PackageManager.COMPONENT_ENABLED_STATE_DISABLED ==
    	        context.getPackageManager().getComponentEnabledSetting(
    			ClassicPhoneLauncher.LAUNCHER_COMPONENT)) {
    		AppLog.logToLogcat("ClassicModeAssistor", "ClassicPhoneLauncher already disabled ... ");
    	} else {
    		context.getPackageManager().setComponentEnabledSetting(
    				ClassicPhoneLauncher.LAUNCHER_COMPONENT,
    				setting,
    				PackageManager.DONT_KILL_APP);
    	}
    }
}
