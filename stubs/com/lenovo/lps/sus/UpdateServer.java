package com.lenovo.lps.sus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Lenovo update server that SUS asks: an HTTP server on 127.0.0.1 (a free port)
 * that holds the latest version put into it for each package, answers GET /query?package=&channel=
 * with its fields as SUS reads them (404 when it holds none) and serves the file at GET /apk/NAME.
 * SUS finds it through the system property "sus.server.url", set to url().
 * Run alone: java com.lenovo.lps.sus.UpdateServer PACKAGE VERSIONCODE VERSIONNAME DESCRIPTION APKFILE
 */
public final class UpdateServer {
    private final HttpServer server;
    private final Map<String, JSONObject> versions = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/query", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final Map<String, String> query = new HashMap<String, String>();
                final String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    final int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                final JSONObject version = query.containsKey("package") ? versions.get(query.get("package")) : null;
                if (version == null) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                try {
                    final JSONObject answer = new JSONObject(version.toString());
                    answer.put("ChannelKey", query.containsKey("channel") ? query.get("channel") : "");
                    send(exchange, 200, answer.toString().getBytes("UTF-8"));
                } catch (JSONException e) {
                    send(exchange, 500, new byte[0]);
                }
            }
        });
        server.createContext("/apk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final byte[] file = files.get(exchange.getRequestURI().getPath().substring("/apk/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes this the latest version of the package, replacing the one held before. */
    public void put(String packageName, int versionCode, String versionName, String description, byte[] apk)
            throws IOException, JSONException {
        final String fileName = packageName + "-" + versionCode + ".apk";
        files.put(fileName, apk);
        final JSONObject version = new JSONObject();
        version.put("VerCode", versionCode);
        version.put("VerName", URLEncoder.encode(versionName, "UTF-8"));
        version.put("Size", String.valueOf(apk.length));
        version.put("UpdateDesc", URLEncoder.encode(description, "UTF-8"));
        version.put("FileName", URLEncoder.encode(fileName, "UTF-8"));
        version.put("DownloadURL", URLEncoder.encode(url() + "/apk/" + fileName, "UTF-8"));
        versions.put(packageName, version);
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        final UpdateServer server = new UpdateServer();
        server.put(args[0], Integer.parseInt(args[1]), args[2], args[3], Files.readAllBytes(new File(args[4]).toPath()));
        System.out.println("-Dsus.server.url=" + server.url());
    }
}
