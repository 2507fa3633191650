/*
 * Stand-in for the site's notification server, which can't be had here. It serves the two calls
 * that Push makes over HTTPS on 127.0.0.1:443 (stubs/hosts maps app.example there), with the key
 * pair that build.sh makes in target/stub.p12:
 *   GET  index.php?p=api-notify                  the device's items, or 401 for an unknown device
 *   POST index.php?p=api-notify&act=unregister   forgets the device
 * Both name the device by its token in the X-HR-Device header. The devices come from a JSON file:
 * {"<token>": {"user": "<id>", "poll": 900, "items": [{"id": 1, "kind": "chat", "text": "..."}]}}
 * JSON is read and written with org.json from Robolectric's android-all.
 * Run: java -cp <android-all jar> stubs/NotifyServer.java stubs/devices.json
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyServer {
    private final JSONObject devices;
    private final HttpsServer server;

    public NotifyServer(JSONObject devices) throws Exception {
        this.devices = devices;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "stubstub".toCharArray();
        try (FileInputStream in = new FileInputStream("target/stub.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    public synchronized boolean knows(String token) { return devices.has(token); }

    private void handle(HttpExchange x) throws java.io.IOException {
        String query = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
        String token = x.getRequestHeaders().getFirst("X-HR-Device");
        int code = 200;
        String body;
        synchronized (this) {
            JSONObject dev = token == null ? null : devices.optJSONObject(token);
            if (!query.startsWith("p=api-notify")) { code = 404; body = "{\"ok\":false}"; }
            else if (dev == null) { code = 401; body = "{\"ok\":false}"; }
            else if (query.contains("act=unregister") && x.getRequestMethod().equals("POST")) {
                devices.remove(token);
                body = "{\"ok\":true}";
            } else {
                try {
                    JSONArray items = dev.getJSONArray("items");
                    body = new JSONObject().put("ok", true).put("items", items)
                            .put("poll", dev.optInt("poll", 900)).put("unread", items.length()).toString();
                } catch (Exception e) { code = 500; body = "{\"ok\":false}"; }
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    public static void main(String[] args) throws Exception {
        new NotifyServer(new JSONObject(Files.readString(Path.of(args[0]))));
        System.out.println("NotifyServer: https://app.example/ on 127.0.0.1:443");
    }
}
