// Stand-in for the session replay ingestion server, which can't be had here: a small HTTP server on
// 127.0.0.1 that takes the library's uploads, inflates the events and keeps them per session and
// sequence, and hands a session's events back on a GET.
// Start: java -cp <classes>:<gson jar> server.UploadServer [port]   (no port: a free one)
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

/**
 * Every request that is not a GET is handled as an upload: a missing or empty api_key gets 401,
 * any runtime failure in parsing or inflating gets 400 naming the exception class, and an upload
 * that reuses a seq_number for the same session replaces the earlier batch. A GET returns the
 * session's batches joined in ascending sequence order, so batches that arrive out of order still
 * come back sorted.
 */
public final class UploadServer {
    private final HttpServer server;
    /** Events per session id, then per sequence number. */
    private final Map<Long, TreeMap<Integer, JsonArray>> sessions = new ConcurrentHashMap<>();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored events of a session, in sequence order. */
    public synchronized JsonArray events(long sessionId) {
        JsonArray all = new JsonArray();
        sessions.getOrDefault(sessionId, new TreeMap<>()).values().forEach(all::addAll);
        return all;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getQuery();
                long sessionId = Long.parseLong(query.substring(query.indexOf("session_id=") + 11));
                respond(exchange, 200, events(sessionId).toString());
                return;
            }
            JsonObject body = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!body.has("api_key") || body.get("api_key").getAsString().isEmpty()) {
                respond(exchange, 401, "{\"error\":\"missing api_key\"}");
                return;
            }
            long sessionId = body.get("session_id").getAsLong();
            int sequence = body.get("seq_number").getAsInt();
            JsonArray events = new JsonArray();
            for (JsonElement packed : body.getAsJsonArray("events")) {
                events.add(JsonParser.parseString(inflate(packed.getAsString())));
            }
            synchronized (this) {
                sessions.computeIfAbsent(sessionId, id -> new TreeMap<>()).put(sequence, events);
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("session_id", sessionId);
            stored.addProperty("seq_number", sequence);
            stored.addProperty("events", events.size());
            respond(exchange, 200, stored.toString());
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static String inflate(String packed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterInputStream in = new InflaterInputStream(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode(packed)))) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Upload server listening on " + server.url());
    }
}
