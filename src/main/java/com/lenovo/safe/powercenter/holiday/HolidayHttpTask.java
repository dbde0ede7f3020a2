package com.lenovo.safe.powercenter.holiday;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Background request to the holiday image server. Type 0 asks for the current holiday image's
 * information, sending the stored id and version: the listener gets the Integer 304 when the
 * server has nothing newer, or a map of the answered fields (id, version, imageurl, starttime,
 * endtime, expiredId). Type 1 downloads the image at the stored image url: the listener gets its
 * bytes as an InputStream. On any failure the listener gets null.
 */
public final class HolidayHttpTask extends AsyncTask<Void, Void, Object> {
    private static final String TAG = "HolidayHttpTask";

    /**
     * The holiday server's information url; the system property "holiday.server.url" points it
     * elsewhere, e.g. at a local server.
     */
    private static final String DEFAULT_SERVER_URL = "http://holiday-server.example/holiday/info";

    private final Context context;
    private final int type;
    private final HolidayTaskListener listener;
    private final HashMap<String, String> params;

    public interface HolidayTaskListener {
        void onTaskResult(int type, Object obj);
    }

    public HolidayHttpTask(Context context, int type, HolidayTaskListener listener, HashMap<String, String> params) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected final Object doInBackground(Void... unused) {
        HttpURLConnection connection = null;
        try {
            String url;
            if (type == 0) {
                // Uri.Builder encodes each parameter. For type 0, params must not be null.
                Uri.Builder builder = Uri.parse(System.getProperty("holiday.server.url", DEFAULT_SERVER_URL)).buildUpon();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
                url = builder.build().toString();
            } else {
                // For type 1, params are not used.
                url = new HolidayPrefs(context).getImageUrl();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15000 ms, that is 15 s, for connecting and for each read. A timeout throws and ends
            // in null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // The Integer 304 is returned only for type 0. For type 1, any code other than 200
            // gives null.
            if (type == 0 && code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return code;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "type " + type + ": server answered " + code);
                return null;
            }
            // The whole body is held in memory. For type 1 it is returned as a
            // ByteArrayInputStream, so the connection can still be closed in finally.
            byte[] body = readAll(connection.getInputStream());
            if (type != 0) {
                return new ByteArrayInputStream(body);
            }
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is kept as a string; a numeric version 3, for example, becomes "3".
                map.put(key, json.getString(key));
            }
            return map;
        } catch (Exception e) {
            Log.e(TAG, "exception = " + e.getMessage(), e);
            return null;
        } finally {
            // Runs on every path, including the 304 return and failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread. The listener must not be null.
        listener.onTaskResult(type, result);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
