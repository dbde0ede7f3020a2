/*
 * Sends this device's and app's attributes from LocalConfigManager as a UTF-8 form POST to the
 * device-id sync URL, and stores the device id the server assigns. run first passes check (config
 * URL present, network online), then builds a new HttpClient for this run and posts. On a 200
 * reply, processResponseResult reads the JSON "did" field. On any other status, the local device
 * id is saved as the assigned id instead. Exceptions are logged and not rethrown, and the
 * connection manager is shut down on every path.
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
import org.json.JSONObject;

public final class DeviceIdSyncWithServerTask implements Runnable {

    private static final String TAG = "DeviceIdSyncWithServerTask";

    private static final String PARAM_DID_TYPE = "didt";
    private static final String PARAM_SDK_VERSION = "";
    private static final String PARAM_DID = "did";
    private static final String PARAM_APP_KEY = "appkey";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_OS_VERSION = "";
    private static final String PARAM_LANGUAGE = "lang";
    private static final String PARAM_COUNTRY = "country";
    private static final String PARAM_DEVICE_MODEL = "";
    private static final String PARAM_MANUFACTURE = "manu";
    private static final String PARAM_RESOLUTION = "reso";
    private static final String PARAM_VERSION_CODE = "vcode";
    private static final String PARAM_VERSION_NAME = "vname";

    /**
     * Zero retries, and no retry of a request already sent, so one failed attempt goes straight to
     * the catch block in run.
     */
    private DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
            0, false);

    /**
     * Supplies every form value, the target URL and the Host header, and also receives the
     * assigned device id.
     */
    private final LocalConfigManager localConfigManager;

    public DeviceIdSyncWithServerTask(LocalConfigManager localConfigManager) {
        this.localConfigManager = localConfigManager;
    }

    @Override
    public void run() {
        // Nothing is sent or stored when the precondition check fails.
        if (!check()) {
            return;
        }

        TLog.i(TAG, "add device id sync task.");
        TLog.i(TAG, localConfigManager.getConfigUrl());

        // A fresh client per run; the finally block shuts down its connection manager, so it is
        // never reused.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            httpclient.setHttpRequestRetryHandler(retryHandler);

            // Connect and read timeouts both take the same server-configured millisecond value.
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                    ServerConfigManager.getInstance().getHttpTimeoutMillis());
            httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT,
                    ServerConfigManager.getInstance().getHttpTimeoutMillis());

            HttpPost httppost = new HttpPost();

            /* send request */
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Pairs are encoded in list order. The int version code goes through String.valueOf,
            // e.g. 12 becomes "12".
            nvps.add(new BasicNameValuePair(PARAM_SDK_VERSION,
                    localConfigManager.getSdkVersion()));
            nvps.add(new BasicNameValuePair(PARAM_DID, localConfigManager
                    .getDeviceId()));
            nvps.add(new BasicNameValuePair(PARAM_DID_TYPE, localConfigManager
                    .getDeviceIdType()));
            nvps.add(new BasicNameValuePair(PARAM_APP_KEY, localConfigManager
                    .getApplicationToken()));
            nvps.add(new BasicNameValuePair(PARAM_VERSION_NAME,
                    localConfigManager.getVersionName()));
            nvps.add(new BasicNameValuePair(PARAM_VERSION_CODE, String
                    .valueOf(localConfigManager.getVersionCode())));
            nvps.add(new BasicNameValuePair(PARAM_CHANNEL, localConfigManager
                    .getChannel()));
            nvps.add(new BasicNameValuePair(PARAM_OS_VERSION, localConfigManager
                    .getOsVersion()));
            nvps.add(new BasicNameValuePair(PARAM_LANGUAGE, localConfigManager
                    .getLanguage()));
            nvps.add(new BasicNameValuePair(PARAM_COUNTRY, localConfigManager
                    .getCountry()));
            nvps.add(new BasicNameValuePair(PARAM_DEVICE_MODEL,
                    localConfigManager.getDeviceModel()));
            nvps.add(new BasicNameValuePair(PARAM_MANUFACTURE,
                    localConfigManager.getManufacture()));
            nvps.add(new BasicNameValuePair(PARAM_RESOLUTION,
                    localConfigManager.getResolution()));
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            // URI.create throws IllegalArgumentException on a malformed URL; the generic catch
            // below logs it.
            httppost.setURI(URI.create(localConfigManager.getDidSyncUrl()));
            // The Host header comes from the configured server host, separately from the host
            // inside the sync URL.
            httppost.addHeader("Host", localConfigManager
                    .getReaperServerhost());
            httppost.setParams(httpParams);

            HttpResponse respond = httpclient.execute(httppost);

            int statusCode = respond.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; any other code, even another 2xx, takes the
            // fallback branch.
            if (statusCode == 200) {
                String content = EntityUtils.toString(respond.getEntity());
                processResponseResult(content);

                TLog.d(TAG, "DeviceIdSyncWithServerTask Success: " + content);
            } else {
                TLog.w(TAG, new StringBuilder(64)
                        .append("DeviceIdSyncWithServerTask fail, status code: ")
                        .append(statusCode).toString());
                // The locally generated id is stored as the assigned id, which EventReportHandler
                // later sends via getAssignedDeviceId.
                localConfigManager.saveAssignedDeviceId(localConfigManager
                        .getDeviceId());
            }
        } catch (Exception e) {
            // Covers I/O errors, timeouts and bad URIs; in these cases no assigned id is saved
            // here.
            TLog.e(TAG, "DeviceIdSyncWithServerTask fail.", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns false at the first failed condition; the config URL is tested before network status.
     */
    private boolean check() {
        if (localConfigManager.getConfigUrl() == null) {
            TLog.w(TAG, "server url is null.");
            return false;
        }
        if (!PlusUtil.NetworkStatus.isOnline()) {
            TLog.i(TAG, "network is not ok.");
            return false;
        }
        return true;
    }

    /**
     * Parses the body as a JSON object, e.g. {"did":"abc"} stores "abc". A non-JSON body or a
     * missing "did" key throws, the error is logged, and nothing is saved.
     */
    private void processResponseResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            localConfigManager.saveAssignedDeviceId(json.getString("did"));
        } catch (Exception e) {
            TLog.e(TAG, "process response fail. " + e.getMessage());
        }
    }
}
