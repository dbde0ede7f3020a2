package com.lenovo.safe.powercenter.holiday.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the holiday image server, which can't be had here: a small HTTP server on
 * 127.0.0.1 (a free port) that serves the holiday image it is given, in the form that
 * holiday.HolidayHttpTask and HolidayImgSyncProxy read. The app reaches it when the system
 * property "holiday.server.url" holds getInfoUrl().
 *
 * GET /holiday/info?id=&version= answers 304 when the asker already holds the current image's id
 * and version; otherwise a JSON object with the current image's id, version, imageurl, starttime
 * and endtime (epoch ms), plus expiredId naming the asker's id when that one is no longer current.
 * GET /holiday/image answers the image's bytes.
 *
 * Run on its own: java HolidayServerStub ID VERSION STARTMS ENDMS IMAGEFILE (prints the url).
 */
public final class HolidayServerStub {
    private final HttpServer server;
    private String id = null;
    private String version;
    private long startTime;
    private long endTime;
    private byte[] image;

    public HolidayServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/holiday/info", exchange -> answerInfo(exchange));
        server.createContext("/holiday/image", exchange -> answerImage(exchange));
        server.start();
    }

    public String getInfoUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/holiday/info";
    }

    /**
     * Makes this the current holiday image; a null id leaves no current image.
     */
    public synchronized void setHoliday(String id, String version, long startTime, long endTime, byte[] image) {
        this.id = id;
        this.version = version;
        this.startTime = startTime;
        this.endTime = endTime;
        this.image = image;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answerInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String askedId = query.containsKey("id") ? query.get("id") : "";
        StringBuilder json = new StringBuilder();
        if (!askedId.isEmpty() && !askedId.equals(id)) {
            json.append(",\"expiredId\":").append(quote(askedId));
        }
        if (id != null) {
            if (askedId.equals(id) && version.equals(query.get("version"))) {
                send(exchange, 304, null);
                return;
            }
            String imageUrl = getInfoUrl().replace("/holiday/info", "/holiday/image");
            json.append(",\"id\":").append(quote(id)).append(",\"version\":").append(quote(version))
                    .append(",\"imageurl\":").append(quote(imageUrl))
                    .append(",\"starttime\":").append(quote(String.valueOf(startTime)))
                    .append(",\"endtime\":").append(quote(String.valueOf(endTime)));
        }
        if (json.length() == 0) {
            send(exchange, 304, null);
        } else {
            send(exchange, 200, ("{" + json.substring(1) + "}").getBytes("UTF-8"));
        }
    }

    private synchronized void answerImage(HttpExchange exchange) throws IOException {
        send(exchange, image == null ? 404 : 200, image);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        HolidayServerStub stub = new HolidayServerStub();
        stub.setHoliday(args[0], args[1], Long.parseLong(args[2]), Long.parseLong(args[3]),
                Files.readAllBytes(Paths.get(args[4])));
        System.out.println(stub.getInfoUrl());
    }
}
