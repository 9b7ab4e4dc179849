// Stand-in for the app's update server (updates.example), which cannot be had: the version document and the APK, served on this machine.
package com.ctc.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers GET /app/version-dd.json and /csms/version-dd.json with the version document that
 * UpdateChecker reads ({"versionCode", "versionName", "updates", "url"}), and the document's url,
 * /csms/csms-dd.apk, with the APK bytes and their length (or chunked). Anything else is 404.
 */
public class UpdateServerStandIn {
    public static final String APK_URL = "http://updates.example/csms/csms-dd.apk";

    /** What the server offers; tests may change these before the app asks. */
    public int versionCode = 2;
    public String versionName = "1.1";
    public String[] updates = {"新增北斗时间", "修正已知问题"};
    /** A placeholder package: bytes to download, not an installable APK. */
    public byte[] apk = new byte[5000];
    /** Sends the APK chunked, without its length, as some servers do. */
    public boolean chunked = false;

    private final HttpServer server;

    private UpdateServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public static UpdateServerStandIn start() throws IOException {
        UpdateServerStandIn standIn = new UpdateServerStandIn();
        System.setProperty("http.proxyHost", standIn.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(standIn.server.getAddress().getPort()));
        return standIn;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("/version-dd.json")) {
            StringBuilder lines = new StringBuilder();
            for (String line : updates) {
                lines.append(lines.length() == 0 ? "" : ",").append('"').append(line).append('"');
            }
            body = String.format("{\"versionCode\":%d,\"versionName\":\"%s\",\"updates\":[%s],\"url\":\"%s\"}",
                    versionCode, versionName, lines, APK_URL).getBytes(StandardCharsets.UTF_8);
        } else if (APK_URL.endsWith(path)) {
            body = apk;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, chunked && body == apk ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
