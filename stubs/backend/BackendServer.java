/*
 * Stand-in for the SDK's backend at MiniSDK.host: a small HTTPS server on 127.0.0.1:443, JDK only.
 * The fixed hosts reach it through -Djdk.net.hosts.file, and it serves the key pair of the trust
 * store that the build makes (-Djavax.net.ssl.trustStore). Paths, under /sdk:
 *   POST /logs            v1=<base64 of a JSON array of events>: keeps and prints each event
 *   POST /tracker/api/v1/tracker/user/{platformId}/{uid}/{md5(udid)}  device-id recovery: the first
 *                         udid seen for a device (its android_id) is kept and answered once it changes
 *   POST /runtime/config  the runtime it was given (versionCode, version, md5, url)
 *   GET  /runtime/runtime.apk  that runtime file
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String TRACKER = "/tracker/api/v1/tracker/user/";

    /** Each event received on /logs, as JSON text. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The first udid seen for each device, by android_id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public volatile File runtimeFile;
    public volatile int runtimeVersionCode;
    public volatile String runtimeVersion;
    public volatile String runtimeMd5;
    private final HttpsServer server;

    private BackendServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sdk/", this::handle);
    }

    public static BackendServer start(File runtime, int versionCode, String version) throws Exception {
        BackendServer backend = new BackendServer();
        backend.offer(runtime, versionCode, version);
        backend.server.start();
        return backend;
    }

    public void offer(File runtime, int versionCode, String version) throws IOException {
        runtimeFile = runtime;
        runtimeVersionCode = versionCode;
        runtimeVersion = version;
        runtimeMd5 = md5(Files.readAllBytes(runtime.toPath()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sdk".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/logs") && body.startsWith("v1=")) {
                String array = new String(Base64.getDecoder().decode(body.substring(3)), StandardCharsets.UTF_8);
                for (String event : topLevelObjects(array)) {
                    System.out.println("[backend] event " + event);
                    events.add(event);
                }
                answer(exchange, 200, "{\"code\":100}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(TRACKER)) {
                answer(exchange, 200, tracker(path.substring(TRACKER.length()).split("/"), body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/runtime/config")) {
                System.out.println("[backend] runtime config " + runtimeVersion + " (" + runtimeVersionCode + ")");
                String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/sdk/runtime/runtime.apk";
                answer(exchange, 200, ("{\"versionCode\":" + runtimeVersionCode + ",\"version\":\"" + runtimeVersion
                        + "\",\"md5\":\"" + runtimeMd5 + "\",\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/runtime/runtime.apk")) {
                answer(exchange, 200, Files.readAllBytes(runtimeFile.toPath()));
            } else {
                answer(exchange, 404, ("no " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String tracker(String[] platformUidHash, String body) {
        String udid = field(body, "udid");
        if (platformUidHash.length != 3 || udid == null || !md5(udid.getBytes(StandardCharsets.UTF_8)).equals(platformUidHash[2])) {
            return "{\"code\":400,\"message\":\"the path does not end in md5(udid)\"}";
        }
        String device = field(body, "android_id");
        String kept = devices.putIfAbsent(device == null ? "" : device, udid);
        boolean changed = kept != null && !kept.equals(udid);
        System.out.println("[backend] tracker device \"" + (device == null ? "" : device) + "\" udid " + udid + " changed=" + changed);
        return "{\"code\":100,\"message\":\"ok\",\"data\":{\"changed\":" + changed + ",\"old_did\":\"" + (changed ? kept : "") + "\"}}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The objects of a JSON array, as text: braces inside strings are skipped. */
    private static List<String> topLevelObjects(String array) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(array.substring(start, i + 1));
            }
        }
        return objects;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
