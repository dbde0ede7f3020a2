/*
 * Turns a text command into package-manager actions. parsePreferredParameter splits the string
 * into a map of single values and bracketed lists, and getIntentFilter and getComponentSet build
 * Android objects from that map. The public methods then hand those objects to
 * PackageManagerInternal or ComponentsCenterManager. Keys are the strings in CommandParserKey. The
 * class keeps no state, and each preferred-activity call creates its own PackageManagerInternal.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandParser {
	private static final String TAG = "CommandParser";

	/**
	 * Creates a fresh PackageManagerInternal per call and passes the filter, match, component set
	 * and target activity to its addPreferredActivityReflect unchanged.
	 */
	public static void addPreferredActivity(IntentFilter filter,
			int match,  ComponentName[] set, ComponentName activity) {
    	PackageManagerInternal mPackageManagerInternal = 
    			new PackageManagerInternal();
    	
    	mPackageManagerInternal.addPreferredActivityReflect(filter,match,set,activity);
	}

	/**
	 * A null parameter does nothing. The target activity stays null unless both target keys are
	 * present, the component set stays null without componetSet, and match defaults to "0". A
	 * non-numeric match throws NumberFormatException from Integer.valueOf.
	 */
	@SuppressWarnings("unchecked")
	public static void addPreferredActivity(String parameter) {
        if (parameter != null) {
        	Map<String,Object> intentMap = parsePreferredParameter(parameter);
            //Intent
            IntentFilter filter = getIntentFilter(intentMap);
            //ComponentSet
            ComponentName[] componentSet = null;
            if (intentMap.containsKey(CommandParserKey.KEY_COMPONET_SET)) {
            	componentSet = getComponentSet((List<String>)
            			intentMap.get(CommandParserKey.KEY_COMPONET_SET));
            }
            //ComponentName
            String pkgName = null;
            String activityName = null;
            ComponentName activity = null;
            if (intentMap.containsKey(CommandParserKey.KEY_TARGET_COMPONET_PKG_NAME_STRING)
            		&& intentMap.containsKey(CommandParserKey.KEY_TARGET_COMPONET_ACTIVITY_NAME_STRING)) {
            	pkgName = (String) intentMap.get(CommandParserKey.KEY_TARGET_COMPONET_PKG_NAME_STRING);
            	activityName = (String) intentMap.get(CommandParserKey.KEY_TARGET_COMPONET_ACTIVITY_NAME_STRING);
            	activity = new ComponentName(pkgName, activityName);
            }
            //match
            String matchStr = "0";
            if (intentMap.containsKey(CommandParserKey.KEY_MATCH_INT)) {
            	matchStr = (String) intentMap.get(CommandParserKey.KEY_MATCH_INT);
            }
        	addPreferredActivity(filter, Integer.valueOf(matchStr).intValue(),
        			componentSet, activity);
        }
	}

	/**
	 * The name is logged before the check, so an empty or null name is logged and then rejected
	 * with IllegalArgumentException.
	 */
	public static void clearPreferredActivity(String pkgName) {
		Log.d(TAG, "clearPreferredActivity pkgName = " + pkgName);
    	if (TextUtils.isEmpty(pkgName)) {
    		throw new IllegalArgumentException();
    	}
    	PackageManagerInternal mPackageManagerInternal = 
    			new PackageManagerInternal();
    	mPackageManagerInternal.clearPackagePreferredActivities(pkgName);
	}

	/**
	 * Does nothing unless the parsed map has componetSet. The package name defaults to "" when
	 * targePkgName is absent, and disabling always asks for the variant that does not kill the
	 * app.
	 */
	@SuppressWarnings("unchecked")
	public static void disableComponentReceiver(
			String parameter, boolean isEnable) {
        if (parameter != null) {
        	Map<String,Object> intentMap = parsePreferredParameter(parameter);
            //ComponentSet
            if (intentMap.containsKey(CommandParserKey.KEY_COMPONET_SET)) {
            	ComponentName[] componentSet = getComponentSet((List<String>)
            			intentMap.get(CommandParserKey.KEY_COMPONET_SET));
            	String pkgName = "";
            	if (intentMap.containsKey(CommandParserKey.KEY_TARGET_COMPONET_PKG_NAME_STRING)) {
            		pkgName = (String) 
            				intentMap.get(CommandParserKey.KEY_TARGET_COMPONET_PKG_NAME_STRING);
            	}
            	if (isEnable) {
            		ComponentsCenterManager.enableComponets(componentSet, pkgName);
            	} else {            	
            		ComponentsCenterManager.disableComponents(componentSet, pkgName, false);
            	}
            }
        }
	}

	/**
	 * Reads the list as pairs of "key:value" entries. The even entry's value is held whatever its
	 * key, and the odd entry's key decides the order. With pkgName, the odd value is the package
	 * and the held value is the class; with activityName, the held value is the package. For
	 * example, ["activityName:com.a.Main", "pkgName:com.a"] and ["pkgName:com.a",
	 * "activityName:com.a.Main"] both give ComponentName("com.a", "com.a.Main"). Pairs with any
	 * other odd key are dropped, and an entry without ':' throws ArrayIndexOutOfBoundsException.
	 */
	private static ComponentName[] getComponentSet(List<String> parameterComponentSet) {
		int length = 0;
		if (parameterComponentSet != null) {
			length = parameterComponentSet.size();
		} else {
			return new ComponentName[0];
		}
		List<ComponentName> componentList = new ArrayList<ComponentName>();
		String pkgName = "" ;
		String activityName = "";
		String[] tmpStr = null;
		String key = "";
		for (int i = 0; i < length; i++) {
			tmpStr = parameterComponentSet.get(i).split(":");
			key = tmpStr[0];
			if (i % 2 == 0) {
				activityName = tmpStr[1];
				continue;
			} else {
				if (TextUtils.isEmpty(activityName)) {
					continue;
				}
				ComponentName mCN = null;
				if (CommandParserKey.KEY_COMPONET_SET_PKG_NAME_STRING.equals(key)) {
					pkgName = tmpStr[1];
					mCN = new ComponentName(pkgName, activityName);
				} else if (CommandParserKey.KEY_COMPONET_SET_ACTIVITY_NAME_STRING.equals(key)) {
					pkgName = tmpStr[1];
					mCN = new ComponentName(activityName, pkgName);
				}
				if (mCN != null) {
					componentList.add(mCN);
				}
				activityName = "";
			}
		}
		ComponentName[] array = new ComponentName[componentList.size()];
		return componentList.toArray(array);
	}

	/**
	 * Each filter part is optional and empty values are skipped. Single-value keys must hold plain
	 * strings; a bracketed list under such a key fails the String cast with ClassCastException.
	 */
	private static IntentFilter getIntentFilter(
			Map<String, Object> intentMap) {
		IntentFilter filter = new IntentFilter();
		
		if (intentMap.containsKey(CommandParserKey.KEY_INTENT_ACTION_STRING)) {
			String actionString = (String) intentMap.get(CommandParserKey.KEY_INTENT_ACTION_STRING);
			if (!TextUtils.isEmpty(actionString)) {
				filter.addAction(actionString);
			}
		}
		if (intentMap.containsKey(CommandParserKey.KEY_INTENT_CATEGORY_SET)) {
			Object categoryObj = intentMap.get(CommandParserKey.KEY_INTENT_CATEGORY_SET);
			@SuppressWarnings("unchecked")
			List<String> categoryArray = (List<String>) categoryObj;
			if (categoryArray != null) {
				Iterator<String> its = categoryArray.iterator();
				while (its.hasNext()) {
					filter.addCategory(its.next());
				}
				// CATEGORY_DEFAULT is added when the list lacks it, so
				// ["android.intent.category.BROWSABLE"] yields both categories.
				if (!categoryArray.contains(Intent.CATEGORY_DEFAULT)) {
					filter.addCategory(Intent.CATEGORY_DEFAULT);
				}
			}
		}
		if (intentMap.containsKey(CommandParserKey.KEY_INTENT_DATATYPE_STRING)) {
			String mimeType = (String) intentMap.get(CommandParserKey.KEY_INTENT_DATATYPE_STRING);
			if (!TextUtils.isEmpty(mimeType)) {
				try {
				filter.addDataType(mimeType);
				} catch(IntentFilter.MalformedMimeTypeException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		if (intentMap.containsKey(CommandParserKey.KEY_INTENT_DATASCHEME_STRING)) {
			String scheme = (String) intentMap.get(CommandParserKey.KEY_INTENT_DATASCHEME_STRING);
			if (!TextUtils.isEmpty(scheme)) {
				filter.addDataScheme(scheme);
			}
		}
		// Authority needs both host and port, and path needs both path and type. If either half is
		// missing or empty, that part is left out.
		if (intentMap.containsKey(CommandParserKey.KEY_INTENT_DATAAUTHORITY_HOST_STRING) == true
				&& intentMap.containsKey(CommandParserKey.KEY_INTENT_DATAAUTHORITY_PORT_STRING) == true) {
			String host = (String) intentMap.get(CommandParserKey.KEY_INTENT_DATAAUTHORITY_HOST_STRING);
			String port = (String) intentMap.get(CommandParserKey.KEY_INTENT_DATAAUTHORITY_PORT_STRING);
			if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
				filter.addDataAuthority(host, port);
			}
		}
		if (intentMap.containsKey(CommandParserKey.KEY_INTENT_DATAPATH_PATH_STRING) == true
				&& intentMap.containsKey(CommandParserKey.KEY_INTENT_DATAPATH_TYPE_INT) == true) {
			String path = (String) intentMap.get(CommandParserKey.KEY_INTENT_DATAPATH_PATH_STRING);
			String type = (String) intentMap.get(CommandParserKey.KEY_INTENT_DATAPATH_TYPE_INT);
			if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(type)) {
				// The type value must be numeric; otherwise Integer.valueOf throws
				// NumberFormatException.
				filter.addDataPath(path, Integer.valueOf(type).intValue());
			}
		}
		return filter;
	}
	
	//Regular expressions.just for parse preferredParameter.
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parsePreferredParameter(String parameter) {
		Pattern pattern = Pattern.compile("\\]|[A-Za-z]+:\\[|[A-Za-z]+:[0-9]+|[A-Za-z]+:[A-Za-z\\.0-9/]+|([A-Za-z]+:[A-Za-z\\.0-9/]+)|([A-Za-z]+:[A-Za-z\\.0-9/]+,)+([A-Za-z]+:[A-Za-z\\.0-9/]+)|([A-Za-z\\.0-9]+)|([A-Za-z\\.0-9]+,)+([A-Za-z\\.0-9]+)");
		Map<String, Object> intentMap = new HashMap<String, Object>();
		Matcher macher = pattern.matcher(parameter);
		int mapLength = 0;
		String arrayKey = "";
		if (macher.find()) {
			do {
				int start = macher.start();
				int end = macher.end();
				String resultStr = parameter.substring(start, end);
				// For example, "action:a.b categories:[x.y] math:5" gives {action="a.b",
				// categories=["x.y"], math="5"}. Inside a list each match is stored whole, key
				// prefix included, and getComponentSet later splits it.
				if (resultStr.contains(":[")) {
					arrayKey = resultStr.substring(0, resultStr.length() - 2);
				} else if (resultStr.equals("]")){
					arrayKey = null;
				} else if (TextUtils.isEmpty(arrayKey)) {
					// Outside a list, bare tokens are ignored and "key:value" is split on ':',
					// keeping only the second part. A later duplicate key overwrites the earlier
					// value.
					if (resultStr.contains(":")) {
						String[] strArray = resultStr.split(":");
						if (strArray == null || strArray.length < 2) {
							continue;
						}
						intentMap.put(strArray[0], strArray[1]);
					}
				} else {
					// Entries under a repeated list key append to the list already stored.
					Object obj = intentMap.get(arrayKey);
					List<String> list = null;
					if (obj == null) {
						list = new ArrayList<String>();
						intentMap.put(arrayKey, list);
					} else {
						list = (List<String>) obj;
					}
					list.add(resultStr);
				}
			} while(macher.find());
		} else {
			// No match at all yields an empty map, so every containsKey check in the callers
			// fails.
			intentMap= new HashMap<String, Object>(mapLength);
		}
		return intentMap;
	}
	
	/**
	 * Key spellings the command text must use as they stand, such as "math" for the match value
	 * and "targePkgName" for the target package.
	 */
	public static class CommandParserKey {
		public static final String KEY_INTENT_ACTION_STRING = "action";
		public static final String KEY_INTENT_CATEGORY_SET = "categories";
		public static final String KEY_INTENT_DATATYPE_STRING = "dataType";
		public static final String KEY_INTENT_DATASCHEME_STRING = "dataScheme";
		public static final String KEY_INTENT_DATAAUTHORITY_HOST_STRING = "host";
		public static final String KEY_INTENT_DATAAUTHORITY_PORT_STRING = "port";
		public static final String KEY_INTENT_DATAPATH_PATH_STRING = "path";
		public static final String KEY_INTENT_DATAPATH_TYPE_INT = "type";
		public static final String KEY_COMPONET_SET = "componetSet";
		public static final String KEY_COMPONET_SET_PKG_NAME_STRING = "pkgName";
		public static final String KEY_COMPONET_SET_ACTIVITY_NAME_STRING = "activityName";
		public static final String KEY_TARGET_COMPONET_PKG_NAME_STRING = "targePkgName";
		public static final String KEY_TARGET_COMPONET_ACTIVITY_NAME_STRING = "targetActivityName";
		public static final String KEY_MATCH_INT = "math";
	}
}
