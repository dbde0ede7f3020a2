/*
 * Turns the JSON response of an upgrade query into a plain value object. parse copies the version
 * code, size and channel key as they are and URL-decodes the version name, URL, description and
 * file name. It returns the object only when its five checked string fields are all non-empty, and
 * returns null otherwise.
 */
package com.lenovo.safe.powercenter.download;

import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteUpgradeInfo {
    public String channelKey = null;
    public String downloadUrl = null;
    public String fileName = null;
    public String fileSize = null;
    public String updateDesc = null;
    public int versionCode = -1;
    public String versionName = null;

    private RemoteUpgradeInfo() {
    }

    /**
     * All reads run in order inside one try, so a missing or mistyped key leaves every later field
     * null and the check below rejects the whole object.
     */
    public static RemoteUpgradeInfo parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException();
        }

        final RemoteUpgradeInfo aUpgradeInfo = new RemoteUpgradeInfo();

        try {
            aUpgradeInfo.versionCode = jsonObject.getInt("VerCode");
            aUpgradeInfo.fileSize = jsonObject.getString("Size");
            aUpgradeInfo.channelKey = jsonObject.getString("ChannelKey");
            aUpgradeInfo.versionName = decode(jsonObject.getString("VerName"));
            aUpgradeInfo.downloadUrl = decode(jsonObject.getString("DownloadURL"));
            aUpgradeInfo.updateDesc = decode(jsonObject.getString("UpdateDesc"));
            aUpgradeInfo.fileName = decode(jsonObject.getString("FileName"));

        } catch (JSONException e) {
            Log.e("UpgradeManager", e.getMessage());
        }

        // versionCode and channelKey are not checked, but they are read before the checked fields,
        // so any non-null result has both set; for example a missing ChannelKey leaves versionName
        // null and parse returns null.
        final boolean valid = !TextUtils.isEmpty(aUpgradeInfo.fileName)
                && !TextUtils.isEmpty(aUpgradeInfo.updateDesc)
                && !TextUtils.isEmpty(aUpgradeInfo.fileSize)
                && !TextUtils.isEmpty(aUpgradeInfo.downloadUrl)
                && !TextUtils.isEmpty(aUpgradeInfo.versionName);
        if (!valid) {
            return null;
        }

        return aUpgradeInfo;
    }

    /**
     * A null or empty input returns null without decoding, which lets the emptiness check in parse
     * reject it. The one-argument URLDecoder.decode uses the platform default charset and turns
     * '+' into a space and each %XX into a character.
     */
    private static String decode(String encoded) {
        String result = null;
        if (!TextUtils.isEmpty(encoded)) {
            result = URLDecoder.decode(encoded);
        }

        return result;
    }
}
