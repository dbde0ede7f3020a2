/*
 * Posts this app's identity to the configuration URL as a UTF-8 form. On an HTTP 200 answer it
 * replaces the server configuration held by ServerConfigManager with the returned JSON array and
 * records when that happened. The constructor raises ServerConfigManager's updating flag and run
 * lowers it in its finally block, so the flag is cleared on every way out of run, including the
 * offline return and any exception. Any other status only logs a warning, and any exception is
 * caught and logged.
 */
package com.lenovo.lps.reaper.sdk.request;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Fetches the server configuration for this app. The answer is a JSON array of one-key objects
 * ([{"DispatchThreshold":"High:1,Normal:5"}, ...]); it replaces the stored configuration.
 */
public final class ConfigurationUpdateTask implements Runnable {

    private static final String TAG = "ConfigurationUpdateTask";

    private static final String PARAM_DID_TYPE = "didt";
    private static final String PARAM_DID = "did";
    private static final String PARAM_APP_KEY = "appkey";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_VERSION_CODE = "vcode";
    private static final String PARAM_VERSION_NAME = "vname";

    /**
     * Zero retries and no resending of a request already sent, so a failed post ends this run at
     * once.
     */
    private DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
            0, false);

    private final LocalConfigManager localConfigManager;

    /**
     * Marks the update as running from the moment it is queued, so no second one is queued.
     */
    public ConfigurationUpdateTask(LocalConfigManager localConfigManager) {
        this.localConfigManager = localConfigManager;
        ServerConfigManager.getInstance().setUpdating(true);
    }

    @Override
    public void run() {
        ServerConfigManager serverConfig = ServerConfigManager.getInstance();
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            // Offline means no request at all; the finally block still shuts the client down and
            // clears the updating flag.
            if (!PlusUtil.NetworkStatus.isOnline()) {
                TLog.i(TAG, "network is not ok.");
                return;
            }
            TLog.i(TAG, localConfigManager.getConfigUrl());
            httpclient.setHttpRequestRetryHandler(retryHandler);

            HttpParams httpParams = new BasicHttpParams();
            // The connect and read timeouts both come from the HttpTimeout setting in
            // milliseconds; for example, HttpTimeout=20 gives 20000.
            httpParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                    serverConfig.getHttpTimeoutMillis());
            httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT,
                    serverConfig.getHttpTimeoutMillis());

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair(PARAM_APP_KEY, localConfigManager
                    .getApplicationToken()));
            nvps.add(new BasicNameValuePair(PARAM_CHANNEL, localConfigManager
                    .getChannel()));
            nvps.add(new BasicNameValuePair(PARAM_VERSION_NAME,
                    localConfigManager.getVersionName()));
            // The version code goes as decimal text; for example, 42 becomes "42".
            nvps.add(new BasicNameValuePair(PARAM_VERSION_CODE, String
                    .valueOf(localConfigManager.getVersionCode())));
            nvps.add(new BasicNameValuePair(PARAM_DID, localConfigManager
                    .getDeviceId()));
            nvps.add(new BasicNameValuePair(PARAM_DID_TYPE, localConfigManager
                    .getDeviceIdType()));
            HttpPost httppost = new HttpPost();
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            // URI.create throws on a malformed URL, and the catch below logs it like any other
            // failure.
            httppost.setURI(URI.create(localConfigManager.getConfigUrl()));
            httppost.setParams(httpParams);

            HttpResponse respond = httpclient.execute(httppost);
            int statusCode = respond.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // The body is parsed before anything is cleared, so an answer that is not a JSON
                // array throws here and leaves the stored configuration as it was.
                JSONArray json = new JSONArray(EntityUtils.toString(respond.getEntity()));
                serverConfig.clearExistPreference();
                serverConfig.updatePreference(json);
                // The timestamp is written only after a successful update, never on a failed or
                // non-200 attempt.
                serverConfig.saveUpdateTimestamp();
            } else {
                TLog.w(TAG, "ConfigurationUpdateTask fail, status code: " + statusCode);
            }
        } catch (Exception e) {
            TLog.e(TAG, "ConfigurationUpdateTask fail.", e);
        } finally {
            // Each run builds its own client, and its connections are released here whatever
            // happened.
            httpclient.getConnectionManager().shutdown();
            serverConfig.setUpdating(false);
        }
    }
}
