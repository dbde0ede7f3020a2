/*
 * Posts the app's identity together with its pending upload messages to the message URL, then
 * hands each message in the answer to MsgManager. The pending list is copied before the post, and
 * after an HTTP 200 answer MsgManager is told to clear as many messages as were in that copy. The
 * constructor sets MsgManager's updating flag and the finally block clears it, so the flag drops
 * on every way out of run, including the offline return and exceptions.
 */
package com.lenovo.lps.reaper.sdk.request;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.message.MsgManager;
import com.lenovo.lps.reaper.sdk.message.UploadAppMsg;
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
import org.json.JSONObject;

/**
 * Sends the app's upload messages (one "msg" parameter each) and takes the messages the server
 * pushes: a JSON array of {"type": "PushGlobalMessage" or "PushAppMessage", "msg": ...}.
 */
public final class MessageTask implements Runnable {

    private static final String TAG = "MessageTask";

    private static final String PARAM_DID = "did";
    private static final String PARAM_APP_KEY = "appkey";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_VERSION_CODE = "vcode";
    private static final String PARAM_MSG = "msg";

    /**
     * No retries, and no resending of a request already sent, so a failed post ends this run.
     */
    private DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
            0, false);

    private final LocalConfigManager localConfigManager;

    /**
     * Marks messages as updating from the moment the task is queued.
     */
    public MessageTask(LocalConfigManager localConfigManager) {
        this.localConfigManager = localConfigManager;
        MsgManager.getInstance().setUpdating(true);
    }

    @Override
    public void run() {
        MsgManager msgManager = MsgManager.getInstance();
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            if (!PlusUtil.NetworkStatus.isOnline()) {
                TLog.i(TAG, "network is not ok.");
                return;
            }
            TLog.i(TAG, localConfigManager.getMessageUrl());
            httpclient.setHttpRequestRetryHandler(retryHandler);

            HttpParams httpParams = new BasicHttpParams();
            // The connect and read timeouts both use ServerConfigManager's HttpTimeout value in
            // milliseconds.
            httpParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                    ServerConfigManager.getInstance().getHttpTimeoutMillis());
            httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT,
                    ServerConfigManager.getInstance().getHttpTimeoutMillis());

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair(PARAM_APP_KEY, localConfigManager
                    .getApplicationToken()));
            nvps.add(new BasicNameValuePair(PARAM_CHANNEL, localConfigManager
                    .getChannel()));
            nvps.add(new BasicNameValuePair(PARAM_VERSION_CODE, String
                    .valueOf(localConfigManager.getVersionCode())));
            nvps.add(new BasicNameValuePair(PARAM_DID, localConfigManager
                    .getDeviceId()));
            // The list is copied so that messages added to MsgManager while the post is in flight
            // do not change the count later passed to clearUploadedMsg.
            List<UploadAppMsg> uploads = new ArrayList<UploadAppMsg>(msgManager.getUploadMsgList());
            // Each message becomes its own repeated "msg" form field; two pending messages give
            // msg=...&msg=... and later clearUploadedMsg(2).
            for (UploadAppMsg msg : uploads) {
                nvps.add(new BasicNameValuePair(PARAM_MSG, msg.toString()));
            }
            // With nothing pending, one empty message is sent instead, so the form always carries
            // at least one "msg" field.
            if (uploads.isEmpty()) {
                nvps.add(new BasicNameValuePair(PARAM_MSG, new UploadAppMsg().toEmptyString()));
            }
            HttpPost httppost = new HttpPost();
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            httppost.setURI(URI.create(localConfigManager.getMessageUrl()));
            httppost.setParams(httpParams);

            HttpResponse respond = httpclient.execute(httppost);
            int statusCode = respond.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // The sent messages are cleared before the body is read, so they count as
                // delivered even if parsing the answer fails afterwards.
                msgManager.clearUploadedMsg(uploads.size());
                JSONArray json = new JSONArray(EntityUtils.toString(respond.getEntity()));
                // Elements are handled in order; a missing "type" or "msg" key makes getString
                // throw, and the elements after it are skipped.
                for (int i = 0; i < json.length(); i++) {
                    JSONObject msg = json.getJSONObject(i);
                    msgManager.parseDownloadMsg(msg.getString("type"), msg.getString("msg"));
                }
            } else {
                // Any other status leaves the pending messages untouched.
                TLog.w(TAG, "MessageTask fail, status code: " + statusCode);
            }
        } catch (Exception e) {
            TLog.e(TAG, "MessageTask fail.", e);
        } finally {
            // Each run builds its own client, and it is shut down here whatever happened.
            httpclient.getConnectionManager().shutdown();
            msgManager.setUpdating(false);
        }
    }
}
