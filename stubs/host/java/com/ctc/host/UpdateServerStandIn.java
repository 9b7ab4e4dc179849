// Stand-in for the app's update server (updates.example), which cannot be had: the version document and the APK, served over HTTPS on this machine.
package com.ctc.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers GET /app/version-dd.json and /csms/version-dd.json with the version document that
 * UpdateChecker reads ({"versionCode", "versionName", "updates", "url"}), and the document's url,
 * /csms/csms-dd.apk, with the APK bytes and their length (or chunked). Anything else is 404.
 * The server holds a certificate for updates.example made by the JDK's keytool, which the JVM
 * then trusts as a phone trusts the real server's; the JVM's HTTPS proxy is a tunnel to it.
 */
public class UpdateServerStandIn {
    public static final String APK_URL = "https://updates.example/csms/csms-dd.apk";

    /** What the server offers; tests may change these before the app asks. */
    public int versionCode = 2;
    public String versionName = "1.1";
    public String[] updates = {"新增北斗时间", "修正已知问题"};
    /** A placeholder package: bytes to download, not an installable APK. */
    public byte[] apk = new byte[5000];
    /** Sends the APK chunked, without its length, as some servers do. */
    public boolean chunked = false;

    private static SSLContext tls;

    private final HttpsServer server;
    private final ServerSocket proxy;

    private UpdateServerStandIn() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::answer);
        server.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel, "UpdateServerProxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server and points the JVM's HTTPS proxy at it. */
    public static UpdateServerStandIn start() throws Exception {
        UpdateServerStandIn standIn = new UpdateServerStandIn();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.proxy.getLocalPort()));
        return standIn;
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    /** A key pair and certificate for updates.example, made once; the JVM's HTTPS trusts it. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File dir = Files.createTempDirectory("update-server").toFile();
            File store = new File(dir, "server.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "standin".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return tls;
    }

    /** The proxy: each CONNECT is answered and its bytes are passed to and from the server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) {
                        break;
                    }
                    head.write(b);
                }
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                pipe(in, target.getOutputStream(), target);
                pipe(target.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket closeAtEnd) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = from.read(buffer)) != -1) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
            }
            try {
                closeAtEnd.close();
            } catch (IOException ignored) {
            }
        }, "UpdateServerTunnel");
        thread.setDaemon(true);
        thread.start();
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
