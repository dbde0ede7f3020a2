/*
 * Turns an array of Event objects into a text payload and posts it as a binary body to the report
 * URL. Each event becomes one line: a type header, a prefix of device and app values from
 * LocalConfigManager, the event text and a suffix. ServerConfigManager.needCompress, given the
 * event count, decides whether the payload is compressed and sent to the compressed-report URL.
 * postEvents tracks isReporting and isReportSucc, and returns how many events were sent, or 0 on
 * null input or failure. An UnknownHostException raises a domain-detect event at most once per 30
 * seconds.
 */
package com.lenovo.lps.reaper.sdk.request;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EventReportHandler {
    private static final String TAG = "EventReportHandler";

    private static final String EVENT_FORMAT_PRE = "";

    private static final String ADDITION_EVENT_FORMAT_PRE = "";

    /**
     * Scratch buffer reused across calls, with an initial capacity of 4096 chars, and cleared at
     * the start of each send.
     */
    private StringBuilder data = new StringBuilder(4096);

    /**
     * Null until the first unknown-host failure, then the millisecond time of the last
     * domain-detect event tracked.
     */
    private Long unknownHostExceptionTime;

    /**
     * Zero retries, so one failed post fails the whole batch.
     */
    private DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);

    private LocalConfigManager cfg;

    private boolean isReporting;

    /**
     * Reset to false on each call; set true only when the send finishes without an exception.
     */
    private boolean isReportSucc;

    /**
     * Returns the event count on success, e.g. 5 events posted with a 200 reply returns 5. Any
     * exception returns 0. If cfg was never set, the NullPointerException is caught here and 0 is
     * returned.
     */
    public int postEvents(Event[] msgs) {
        isReporting = true;
        isReportSucc = false;
        TLog.d(TAG, "in postEvents");
        int postLength = 0;
        if (msgs == null) {
            return 0;
        } else {
            postLength = msgs.length;
        }

        try {
            // The server configuration decides, from the batch size, which path to take.
            if (ServerConfigManager.getInstance().needCompress(msgs.length)) {
                sendCompressData(msgs);
            } else {
                sendNormalData(msgs);
            }

            TLog.i(TAG, "events number: " + postLength);
            TLog.i(TAG, "post finished.");
            isReportSucc = true;
        } catch (Exception e) {
            TLog.e(TAG, "Exception when post events. " + e.getMessage(), e);
            postLength = 0;
        } finally {
            isReporting = false;
        }

        return postLength;
    }

    private void sendNormalData(Event[] msgs) throws Exception {
        // generate events string
        data.delete(0, data.length());
        // One line per event: header, prefix, event text, then assigned id, IMSI and network
        // subtype, then a newline.
        for (Event msg : msgs) {
            data.append(getHeader(Constants.TaskHeaderType.EventType.KLog));
            data.append(getPrefix());
            data.append(msg.toString());
            data.append(String.format(ADDITION_EVENT_FORMAT_PRE,
                    cfg.getAssignedDeviceId(), cfg.getImsi(), msg.getNetSubType()));
            data.append("\n");
        }

        String s = data.toString();

        if (TLog.isTestMode()) {
            TLog.i(TAG, s);
        }

        // getBytes uses the platform default charset, so the byte length can differ from the char
        // count logged below.
        byte[] msgBody = s.getBytes();
        TLog.i(TAG, "no compress: " + msgBody.length);
        TLog.i(TAG, "events length: " + data.length());
        TLog.i(TAG, cfg.getReportUrl());

        postFile(msgBody, cfg.getReportUrl());
    }

    /**
     * Builds the same lines as sendNormalData, then compresses the whole buffer before posting to
     * the compressed URL.
     */
    private void sendCompressData(Event[] msgs) throws Exception {
        data.delete(0, data.length());
        for (Event msg : msgs) {
            data.append(getHeader(Constants.TaskHeaderType.EventType.KLog));
            data.append(getPrefix());
            data.append(msg.toString());
            data.append(String.format(ADDITION_EVENT_FORMAT_PRE,
                    cfg.getAssignedDeviceId(), cfg.getImsi(), msg.getNetSubType()));
            data.append("\n");
        }

        String s = data.toString();

        if (TLog.isTestMode()) {
            TLog.i(TAG, s);
        }

        byte[] bytes = data.toString().getBytes();
        bytes = AnalyticsTrackerUtils.compress(bytes);
        TLog.i(TAG, "bytes length after compress: " + bytes.length);
        TLog.i(TAG, "events length: " + data.length());

        TLog.i(TAG, cfg.getReportWithCompressUrl());
        postFile(bytes, cfg.getReportWithCompressUrl());
    }

    /**
     * Starts with the enum constant's name, e.g. "KLog" for EventType.KLog.
     */
    private String getHeader(Constants.TaskHeaderType.EventType eventType) {
        return new StringBuilder().append(eventType.name()).append("")
                .toString();
    }

    /**
     * Built again for each event from the current cfg values, passed in this fixed argument order.
     */
    private String getPrefix() {
        return String.format(EVENT_FORMAT_PRE, cfg.getSdkVersion(),
                cfg.getDeviceIdType(), cfg.getDeviceId(),
                cfg.getApplicationToken(), cfg.getVersionName(),
                cfg.getVersionCode(), cfg.getChannel(), cfg.getOsVersion(),
                cfg.getLanguage(), cfg.getCountry(),
                cfg.getDeviceModel(), cfg.getManufacture(), cfg.getResolution());
    }

    /**
     * A null or empty body returns without any request, and postEvents then counts the call as a
     * success.
     */
    private void postFile(byte[] msgBody, String postUrl) throws Exception {
        if (msgBody == null || msgBody.length == 0) {
            return;
        }

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = null;
        try {
            httppost = new HttpPost(postUrl);
            ByteArrayEntity myEntity = new ByteArrayEntity(msgBody);
            myEntity.setContentType("binary/octet-stream");
            httppost.setEntity(myEntity);
            HttpParams httpParams = new BasicHttpParams();
            // Only the socket read timeout is set on the request, using the server-configured
            // millisecond value.
            httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT,
                    ServerConfigManager.getInstance().getHttpTimeoutMillis());
            httppost.setParams(httpParams);
            httpclient.setHttpRequestRetryHandler(retryHandler);
            httpclient.getParams().setParameter("http.protocol.version",
                    HttpVersion.HTTP_1_1);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            // The body is consumed before the status check so the connection can be released; its
            // content is ignored.
            if (resEntity != null) {
                resEntity.consumeContent();
            }
            // A non-200 status becomes an exception, which makes postEvents return 0.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("response is not ok!");
            }
        } catch (UnknownHostException e) {
            // httppost is already built when execute throws, so its host is reported before the
            // exception is rethrown as a failure.
            processUnknownHostException(httppost.getURI().getHost());
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Throttled: a failure at t=0 tracks; at t=20000 it is skipped; at t=31000 it tracks again,
     * since 31000 > 30000. A gap of exactly 30000 is skipped.
     */
    private void processUnknownHostException(String host) {
        if (unknownHostExceptionTime == null
                || System.currentTimeMillis() - unknownHostExceptionTime > 30000) {
            AnalyticsTracker.getInstance().trackDomainDetectEvent(host);
            unknownHostExceptionTime = System.currentTimeMillis();
        }
    }

    /**
     * Must be called before postEvents; every builder and URL lookup reads this field.
     */
    public void setConfiguration(LocalConfigManager cfg) {
        this.cfg = cfg;
    }

    public boolean isReporting() {
        return isReporting;
    }

    public boolean isReportSucc() {
        return isReportSucc;
    }

}
