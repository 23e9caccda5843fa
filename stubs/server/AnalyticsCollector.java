// Stands in for the SDKs' servers, the analytics API (GreeAnalytics, GreeAnalyticMarketing's
// AnalyticRequest) and the marketing API (MarketingController conversion tracking,
// GreeAnalyticMarketing's MarketingRequest), for runs and tests on this machine: an HTTP collector
// on 127.0.0.1 that takes the SDKs' form posts (field "data" = {"payload": text, "token": hex}),
// checks each token against SHA-256 of payload + a game secret it was given, keeps what it
// received and answers as the SDK code reads it:
// - analytics payloads (with log_data): 200 {"errors":0}, or 200 {"errors":1,...} for a bad token;
// - marketing payloads: 200 {"ids":{network:{key:value}}} with the ad network ids a test put,
//   or 403 {"errors":1} for a bad token;
// - a path ending in /admin/status (the connection check): 200 {"status":"ok"}.
// setStatus(code) makes every answer that status instead.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AnalyticsCollector {

    /** One post: its path, the url-decoded field "data", the payload JSON it carried (null if unreadable), whether the token checked. */
    public static class Received {
        public final String path;
        public final String data;
        public final JSONObject payload;
        public final boolean tokenOk;

        Received(String path, String data, JSONObject payload, boolean tokenOk) {
            this.path = path;
            this.data = data;
            this.payload = payload;
            this.tokenOk = tokenOk;
        }
    }

    private final HttpServer server;
    private final List<String> secrets;
    private final List<Received> received = new ArrayList<Received>();
    private final JSONObject adNetworkIds = new JSONObject();
    private volatile int status;

    /** Listens on a free port of 127.0.0.1; a token is good when it matches any of the secrets. */
    public AnalyticsCollector(String... secrets) throws IOException {
        this.secrets = Arrays.asList(secrets);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The collector's URL for a path, e.g. url("/v1"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answer every request with this HTTP status (0: answer normally). */
    public void setStatus(int status) {
        this.status = status;
    }

    /** An ad network id the marketing answer carries. */
    public synchronized void putAdNetworkId(String network, String key, String value) {
        JSONObject ids = adNetworkIds.optJSONObject(network);
        try {
            if (ids == null) {
                ids = new JSONObject();
                adNetworkIds.put(network, ids);
            }
            ids.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized List<Received> received() {
        return new ArrayList<Received>(received);
    }

    /** Waits up to timeoutMillis for at least count posts; returns what was received. */
    public synchronized List<Received> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return received();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        if (path.endsWith("/admin/status")) {
            answer = "{\"status\":\"ok\"}";
        } else {
            Received r = receive(path, body);
            synchronized (this) {
                received.add(r);
                notifyAll();
            }
            if (r.payload != null && r.payload.has("log_data")) {
                answer = r.tokenOk ? "{\"errors\":0}" : "{\"errors\":1,\"error_details\":[\"invalid token\"]}";
            } else if (r.tokenOk) {
                synchronized (this) {
                    answer = "{\"ids\":" + adNetworkIds + "}";
                }
            } else {
                code = 403;
                answer = "{\"errors\":1}";
            }
        }
        if (status != 0) {
            code = status;
            answer = "{\"errors\":1}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Received receive(String path, String body) {
        String data = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        JSONObject payload = null;
        boolean tokenOk = false;
        try {
            JSONObject json = new JSONObject(data);
            String text = json.getString("payload");
            payload = new JSONObject(text);
            String token = json.getString("token");
            for (String secret : secrets) {
                tokenOk |= token.equals(sha256(text + secret));
            }
        } catch (Exception e) {
            // Not a signed payload: kept with payload null and a bad token.
        }
        return new Received(path, data, payload, tokenOk);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
