/*
 * Wraps the SUS update library for this app. checkUpgrade checks the network feature setting and
 * two static switches, sets the SUS prompt flags, registers a new UpgradeListener and starts an
 * asynchronous version query. The listener receives the SUS events. On a successful query it
 * either sends a local broadcast asking for a background download over Wi-Fi or opens
 * UpgradeDialog. Other result codes and failures show toasts only for manual checks. A completed
 * download is made readable and installed, through pm when root is available. Non-SUCCESS result
 * codes, failure events and finished installs call SUS.finish.
 */
package com.lenovo.safe.powercenter.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.ui.UpgradeDialog;
import com.lenovo.safe.powercenter.util.PowerUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeManager {
    /**
     * Both switches start true. upgradeEnabled stops every check, while autoUpgradeEnabled stops
     * only checks whose type is not 1.
     */
    private static boolean autoUpgradeEnabled = true;
    private static boolean upgradeEnabled = true;

    /**
     * Start download software update service(SUS) app to cache path.
     *
     * @param context     Android context
     * @param url         download url
     * @param name        the download filename(including file extension)
     * @param size        the download filesize
     * @param packageName the package name of app to be updated
     * @param channelkey  channel key
     * @param packageId   package id
     * @throws IllegalArgumentException context is null or url is empty
     */
    public static void downloadApp(Context context,
                                   String url,
                                   String name,
                                   long size,
                                   String packageName,
                                   String channelkey,
                                   String packageId) {
        if (context == null || TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException();
        }

        SUS.downloadApp(context, url, name, size, packageName, channelkey, packageId);
    }

    /**
     * Shut-down SUS service.
     */
    public static void finish() {
        SUS.finish();
    }

    /**
     * check service is running.
     *
     * @return run status
     */
    public static boolean isUpgrading() {
        return SUS.isVersionUpdateStarted();
    }

    /**
     * Checks the network feature setting. If enabled, start upgrade.
     *
     * @param context      Android context
     * @param manualUpgrade upgrade type.
     *                      <tt>1</tt> for manual upgrade, <tt>2</tt> for background upgrade over WLAN.
     */
    public static synchronized void checkUpgrade(Context context, int manualUpgrade) {
        // Reads the enable_network feature value, using Integer.MIN_VALUE as the default when it
        // is unset; isEnabled decides whether that value counts as enabled.
        final boolean enabled = PrefsUtil.FeaturePrefs.isEnabled(
                PrefsUtil.FeaturePrefs.getFeatureInt(context, "enable_network", Integer.MIN_VALUE));
        if (!enabled || !upgradeEnabled) {
            return;
        }

        // Any type other than 1, including 2, counts as automatic and is dropped while auto
        // upgrade is off.
        if (manualUpgrade != 1 && !autoUpgradeEnabled) {
            return;
        }

        // The context is validated only after the gates pass, so a disabled feature or switch
        // returns before this throw.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (manualUpgrade == 1) {
            // The started toast appears even when a session is already running and the method
            // returns just below.
            Toast.makeText(context, R.string.upgrade_started_msg, Toast.LENGTH_SHORT).show();
        }

        // Returns without reconfiguring when SUS reports an update already started. The method is
        // synchronized on the class, so this check and the setup below run for one caller at a
        // time.
        final boolean started = SUS.isVersionUpdateStarted();
        if (started) {
            return;
        }

        // Turns off the SUS description and SDK prompts, leaving messages to this class's toasts
        // and UpgradeDialog; all SUS prompts are also off for non-manual checks.
        SUS.setUpdateDescribeDisableFlag(true);
        SUS.setSDKPromptDisableFlag(true);
        SUS.setAllPromptDisableFlag(manualUpgrade != 1);
        // A new listener for each check captures this context and type. It is registered before
        // the query starts so that the asynchronous response reaches it.
        final SUSListener susListener = new UpgradeListener(context, manualUpgrade);
        SUS.setSUSListener(susListener);

        // Null means the app's own package lookup failed; only a manual check reports this, with
        // the generic failure toast.
        final LocalAppInfo localAppInfo = LocalAppInfo.create(context);
        if (localAppInfo == null) {
            if (manualUpgrade == 1) {
                ErrorToast.showErrorToast(context, 0);
            }

            return;
        }

        // Downloads go to the app cache directory with the limits fixed in LocalAppInfo. The query
        // then answers asynchronously through the listener.
        SUS.setDownloadPath(localAppInfo.downloadPath, localAppInfo.maxFileSize, localAppInfo.timeout);
        SUS.AsyncQueryLatestVersionByPackageName(context, localAppInfo.packageName, localAppInfo.versionCode, localAppInfo.channelKey);
    }

    /**
     * Wraps a value in single quotes for a shell command and replaces each embedded quote with
     * '\'' to close, escape and reopen the quoting; for example it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Handles SUS events for one check. manualType holds the type passed to checkUpgrade (1
     * manual, 2 background over WLAN) and decides which outcomes reach the user.
     */
    private static final class UpgradeListener implements SUSListener {
        private Context context = null;
        private int manualType = -1;

        public UpgradeListener(Context context, int updatetype) {
            this.context = context;
            manualType = updatetype;
        }

        @Override
        public final void onUpdateNotification(EventType eventType, String param, Object obj) {
            switch (eventType) {
                case SUS_QUERY_RESP:
                    // An empty response is ignored without ending the session.
                    if (!TextUtils.isEmpty(param)) {
                        JSONObject jsonObject = null;
                        String resultCode = null;

                        try {
                            jsonObject = new JSONObject(param);
                            resultCode = jsonObject.getString("RES");
                        } catch (JSONException e2) {
                            Log.e("UpgradeManager", e2.getMessage());
                            if (manualType == 1) {
                                ErrorToast.showErrorToast(context, 0);
                            }
                            return;
                        }

                        if ("SUCCESS".equals(resultCode)) {
                            boolean isPrompt = false;
                            // Null means a required field was missing or empty.
                            RemoteUpgradeInfo upgradeInfo = RemoteUpgradeInfo.parse(jsonObject);
                            if (upgradeInfo == null) {
                                if (manualType == 1) {
                                    ErrorToast.showErrorToast(context, 0);
                                }

                                return;
                            }

                            ModeSettings modeSettings = new ModeSettings(context);
                            // An update is offered only if its code is above the ignored version
                            // stored in ModeSettings; for example, with 120 ignored, remote 121
                            // prompts and remote 120 does not.
                            if (upgradeInfo.versionCode > modeSettings.getIgnoreVersion()) {
                                isPrompt = true;
                            }

                            // A background check with a newer version on Wi-Fi asks for the
                            // download through a local broadcast instead of a dialog. Long.valueOf
                            // throws NumberFormatException if Size is not a plain integer.
                            if (isPrompt && manualType == 2 && PowerUtils.isWifiConnected(context)) {
                                Context con = context;
                                Intent service = new Intent("com.lenovo.safe.powercenter.action.DOWNLOAD_APP_FROM_SUS");
                                service.putExtra("url", upgradeInfo.downloadUrl);
                                service.putExtra("apkName", upgradeInfo.fileName);
                                service.putExtra("fileSize", Long.valueOf(upgradeInfo.fileSize));
                                LocalBroadcastManager.getInstance(con).sendBroadcast(service);
                            } else if (manualType != 1 && !isPrompt) {
                                // background check without a newer version: nothing to show
                            } else {
                                if (upgradeInfo == null) {
                                    throw new IllegalArgumentException();
                                }
                                // Reached by every manual check, even when the version is not
                                // newer, and by background checks with a newer version but no
                                // Wi-Fi. The dialog receives the type, the display fields and the
                                // download fields.
                                Intent service = new Intent(context, UpgradeDialog.class);
                                service.putExtra("isManualUpgrade", manualType);
                                service.putExtra("versionName", upgradeInfo.versionName);
                                service.putExtra("versionCode", upgradeInfo.versionCode);
                                service.putExtra("appInfo", upgradeInfo.updateDesc);
                                service.putExtra("url", upgradeInfo.downloadUrl);
                                service.putExtra("apkName", upgradeInfo.fileName);
                                service.putExtra("fileSize", Long.valueOf(upgradeInfo.fileSize));
                                // CLEAR_TOP brings an UpgradeDialog already in the task back to
                                // the top instead of stacking another one. A non-Activity context
                                // has no task of its own, so NEW_TASK is needed to start an
                                // activity from it.
                                service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                if (!(context instanceof Activity)) {
                                    service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(service);
                            }

                            return;
                        }
                        // Any result code other than SUCCESS ends the session; background checks
                        // end silently.
                        SUS.finish();

                        if (manualType == 1) {
                            Context con = context;
                            // resultCode is non-null once getString succeeded, so this throws only
                            // for an empty RES value.
                            if (con == null || TextUtils.isEmpty(resultCode)) {
                                throw new IllegalArgumentException();
                            }

                            // Result codes other than these three show no toast.
                            if ("LATESTVERSION".equals(resultCode)) {
                                Toast.makeText(con, con.getString(R.string.SUS_MSG_LATESTVERSION), Toast.LENGTH_SHORT).show();
                            } else if ("NOTFOUND".equals(resultCode)) {
                                Toast.makeText(con, con.getString(R.string.SUS_MSG_NOTFOUND), Toast.LENGTH_SHORT).show();
                            } else if ("EXCEPTION".equals(resultCode)) {
                                Toast.makeText(con, con.getString(R.string.SUS_MSG_UPDATE_EXCEPTION), Toast.LENGTH_SHORT).show();
                            }

                            return;
                        }
                    }

                    return;

                // Both network failures share the network toast (code 1) and end the session.
                case SUS_FAIL_NETWORKUNAVAILABLE:
                case SUS_FAIL_NOWLANCONNECTED:
                    if (manualType == 1) {
                        ErrorToast.showErrorToast(context, 1);
                    }
                    SUS.finish();
                    return;

                // Insufficient storage shows toast code 2 for manual checks.
                case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                    if (manualType == 1) {
                        ErrorToast.showErrorToast(context, 2);
                    }
                    SUS.finish();
                    return;

                // A missing download folder and a download exception both fall back to the generic
                // failure toast.
                case SUS_FAIL_DOWNOLADFOLDER_FOLDER_NOTEXIST:
                case SUS_FAIL_DOWNLOAD_EXCEPTION:
                    if (manualType == 1) {
                        ErrorToast.showErrorToast(context, 0);
                    }
                    SUS.finish();
                    return;

                case SUS_DOWNLOADCOMPLETE:
                    // A completed download for a background check only ends the session and is not
                    // installed here.
                    if (manualType == 2) {
                        SUS.finish();
                        return;
                    }

                    // param carries the downloaded file's path, and an empty path throws.
                    if (TextUtils.isEmpty(param)) {
                        throw new IllegalArgumentException();
                    }

                    final File file = new File(param);
                    // A missing file returns without calling SUS.finish.
                    if (!file.exists()) {
                        if (manualType == 1) {
                            ErrorToast.showErrorToast(context, 0);
                        }

                        return;
                    }

                    final Runtime runtime = Runtime.getRuntime();
                    try {
                        // Makes the file in the private cache directory readable by others
                        // (rw-r--r--) so the package installer can read it; a failure is only
                        // logged.
                        runtime.exec(new String[]{"chmod", "644", file.getPath()});
                    } catch (Exception e1) {
                        Log.e("UpgradeManager", e1.getMessage(), e1);
                    }

                    boolean beSilent = false;
                    // With root, tries pm install -r, which replaces the installed app, on the
                    // quoted path. beSilent is true only if the command reports success; otherwise
                    // the normal SUS install runs.
                    if (true == RootTools.isObtainRoot()) {
                        android.widget.Toast.makeText(context, context.getString(R.string.silent_install), Toast.LENGTH_SHORT).show();
                        beSilent = RootTools.executeCommandSyncResult(context, null, "pm install -r " + shellQuote(param));
                    }

                    if (!beSilent) {
                        SUS.installApp(context, param);
                    }

                    // Ends the session after either install path.
                    SUS.finish();
                    break;

                default:
                    break;
            }


        }
    }
}
