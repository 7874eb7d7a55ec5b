/*
 * Stand-in for the plugin update server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, on loopback, over a folder of plugin APKs named <plugin>-<version>.apk.
 * POST /update with pln and plv answers the url, v and md5 of the newest APK of plugin pln whose
 * version is above plv, or {} when there is none; GET /apk/<file> serves the file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class UpdateServer {
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], StandardCharsets.UTF_8));
            }
            String prefix = form.get("pln") + "-";
            String newest = form.get("plv");
            File found = null;
            for (File apk : folder.listFiles()) {
                String name = apk.getName();
                if (name.startsWith(prefix) && name.endsWith(".apk")) {
                    String version = name.substring(prefix.length(), name.length() - ".apk".length());
                    if (Arrays.compare(parse(version), parse(newest)) > 0) {
                        newest = version;
                        found = apk;
                    }
                }
            }
            String body = "{}";
            if (found != null) {
                try {
                    byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(found.toPath()));
                    body = String.format("{\"url\":\"http://%s/apk/%s\",\"v\":\"%s\",\"md5\":\"%032x\"}",
                            exchange.getRequestHeaders().getFirst("Host"), found.getName(), newest, new BigInteger(1, md5));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
            }
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/apk/", exchange -> {
            File apk = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, apk.isFile() ? 200 : 404, apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static int[] parse(String version) {
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
