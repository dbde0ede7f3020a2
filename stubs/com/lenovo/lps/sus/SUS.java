package com.lenovo.lps.sus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Lenovo software update service (SUS) client library, which no registry serves.
 * It asks the update server named by the system property "sus.server.url" (see UpdateServer) for
 * the latest version of a package, downloads the file into the download path and hands the
 * install to the system. Each query or download runs on its own thread; its event reaches the
 * listener on the main thread. It shows no prompts of its own: the app's listener shows them all.
 */
public final class SUS {
    private static final String TAG = "SUS";

    private static SUSListener listener = null;
    private static String downloadPath = null;
    private static long maxFileSize = 0;
    private static int timeout = 0;
    /** The query or download under way, null when none is. */
    private static volatile Work worker = null;

    private SUS() {
    }

    public static void setUpdateDescribeDisableFlag(boolean disabled) {
    }

    public static void setSDKPromptDisableFlag(boolean disabled) {
    }

    public static void setAllPromptDisableFlag(boolean disabled) {
    }

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    /**
     * @param path    folder the file is downloaded into
     * @param maxSize the most bytes a download may take there
     * @param timeoutMillis connect and read timeout
     */
    public static void setDownloadPath(String path, long maxSize, int timeoutMillis) {
        downloadPath = path;
        maxFileSize = maxSize;
        timeout = timeoutMillis;
    }

    public static boolean isVersionUpdateStarted() {
        return worker != null;
    }

    /**
     * Asks the server for the latest version of the package and answers SUS_QUERY_RESP with a JSON
     * object: RES is SUCCESS (the server's version is newer than versionCode, its fields follow),
     * LATESTVERSION, NOTFOUND or EXCEPTION. An unreachable server gives SUS_FAIL_NETWORKUNAVAILABLE.
     */
    public static void AsyncQueryLatestVersionByPackageName(Context context, final String packageName,
                                                            final int versionCode, final String channelKey) {
        new Work() {
            @Override
            void work() {
                final String serverUrl = System.getProperty("sus.server.url");
                if (TextUtils.isEmpty(serverUrl)) {
                    event = EventType.SUS_FAIL_NETWORKUNAVAILABLE;
                    return;
                }
                try {
                    final HttpURLConnection connection = open(serverUrl + "/query?package="
                            + URLEncoder.encode(packageName, "UTF-8")
                            + "&channel=" + URLEncoder.encode(channelKey == null ? "" : channelKey, "UTF-8"));
                    final int status = connection.getResponseCode();
                    JSONObject answer = new JSONObject();
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        answer.put("RES", "NOTFOUND");
                    } else if (status != HttpURLConnection.HTTP_OK) {
                        answer.put("RES", "EXCEPTION");
                    } else {
                        answer = new JSONObject(read(connection.getInputStream()));
                        answer.put("RES", answer.getInt("VerCode") > versionCode ? "SUCCESS" : "LATESTVERSION");
                    }
                    event = EventType.SUS_QUERY_RESP;
                    param = answer.toString();
                } catch (IOException e) {
                    Log.e(TAG, "query failed", e);
                    event = EventType.SUS_FAIL_NETWORKUNAVAILABLE;
                } catch (JSONException e) {
                    event = EventType.SUS_QUERY_RESP;
                    param = "{\"RES\":\"EXCEPTION\"}";
                }
            }
        }.start();
    }

    /**
     * Downloads url into the download path as name and answers SUS_DOWNLOADCOMPLETE with the
     * file's path.
     */
    public static void downloadApp(Context context, final String url, final String name, final long size,
                                   String packageName, String channelkey, String packageId) {
        new Work() {
            @Override
            void work() {
                final File folder = downloadPath == null ? null : new File(downloadPath);
                if (folder == null || !folder.isDirectory()) {
                    event = EventType.SUS_FAIL_DOWNOLADFOLDER_FOLDER_NOTEXIST;
                    return;
                }
                if (size > maxFileSize || size > folder.getUsableSpace()) {
                    event = EventType.SUS_FAIL_INSUFFICIENTSTORAGESPACE;
                    return;
                }
                final File file = new File(folder, name);
                try {
                    final HttpURLConnection connection = open(url);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    final InputStream in = connection.getInputStream();
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            if (worker != this) {
                                throw new IOException("finished");
                            }
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    event = EventType.SUS_DOWNLOADCOMPLETE;
                    param = file.getPath();
                } catch (IOException e) {
                    Log.e(TAG, "download failed", e);
                    file.delete();
                    event = EventType.SUS_FAIL_DOWNLOAD_EXCEPTION;
                }
            }
        }.start();
    }

    /** Hands the downloaded package to the system's installer. */
    public static void installApp(Context context, String path) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Ends the query or download under way (its event is dropped) and forgets the listener. */
    public static void finish() {
        worker = null;
        listener = null;
    }

    private static HttpURLConnection open(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** One query or download: work() sets the event, which is then told on the main thread. */
    private abstract static class Work extends Thread {
        EventType event = null;
        String param = null;

        Work() {
            worker = this;
        }

        abstract void work();

        @Override
        public final void run() {
            work();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (worker != Work.this) {
                        return;
                    }
                    worker = null;
                    if (listener != null) {
                        listener.onUpdateNotification(event, param, null);
                    }
                }
            });
        }
    }
}
