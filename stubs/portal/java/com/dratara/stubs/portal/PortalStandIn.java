// Stand-in for the portal server (http://127.0.0.1:8787 by default): the HTTP front, routing and
// the helpers every area shares. It listens on loopback only, keeps everything in memory, starts
// empty and has no private key of the vendor. Start it by hand with `mvn -q test-compile exec:java`
// (port from -Dportal.port, default 8787; the STUN server it advertises from -Dportal.stun,
// default 127.0.0.1:3478) or in a test with PortalStandIn.start(0).
package com.dratara.stubs.portal;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The portal stand-in. Every request is served under this object's monitor, so the areas share one
 * consistent in-memory state; long polls and event streams wait on the same monitor and every
 * handled request wakes them.
 */
public final class PortalStandIn implements AutoCloseable {
    /** One parsed HTTP request as the areas see it. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, Object> body;
        final List<String> params = new ArrayList<>();
        private final Request request;
        Response response;
        Callback callback;

        Call(Request request, String method, String path, Map<String, String> query, Map<String, Object> body) {
            this.request = request;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String header(String name) {
            return request.getHeaders().get(name);
        }

        /** The bearer token, or null when the request carries none. */
        String bearer() {
            String value = header("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
        }

        String param(int index) {
            return params.get(index);
        }

        /** A required non-blank string field of the body. */
        String text(String key) {
            if (!(body.get(key) instanceof String value) || value.isBlank()) {
                throw new Fail(400, "invalid_request", "Field " + key + " is required");
            }
            return value;
        }

        String optText(String key) {
            return body.get(key) instanceof String value ? value : "";
        }

        long number(String key) {
            if (!(body.get(key) instanceof Number value) || value.doubleValue() != value.longValue()) {
                throw new Fail(400, "invalid_request", "Field " + key + " must be a whole number");
            }
            return value.longValue();
        }

        boolean flag(String key) {
            return Boolean.TRUE.equals(body.get(key));
        }

        @SuppressWarnings("unchecked")
        List<Object> list(String key) {
            if (!(body.get(key) instanceof List<?> value)) {
                throw new Fail(400, "invalid_request", "Field " + key + " must be a list");
            }
            return (List<Object>) value;
        }

        String queryText(String key) {
            String value = query.get(key);
            if (value == null || value.isBlank()) throw new Fail(400, "invalid_request", "Query " + key + " is required");
            return value;
        }
    }

    /** An error reply: the status and the {error, message} body the clients read. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    interface Route {
        /** Returns the JSON object of a 200 reply, or null when the route wrote the reply itself. */
        Map<String, Object> handle(Call call) throws Exception;
    }

    private record Entry(String method, String[] pattern, Route route, boolean locked) {}

    static final SecureRandom RANDOM = new SecureRandom();
    private final List<Entry> routes = new ArrayList<>();
    final Accounts accounts;
    final Companies companies;
    final Devices devices;
    final Signaling signaling;
    final Meetings meetings;
    final Hosts hosts;
    private final Server server;
    private final ServerConnector connector;
    private volatile boolean closing;

    private PortalStandIn(int port) {
        accounts = new Accounts(this);
        companies = new Companies(this);
        devices = new Devices(this);
        signaling = new Signaling(this);
        meetings = new Meetings(this);
        hosts = new Hosts(this);
        new HostMoves(this);
        route("GET", "/health", call -> Map.of("status", "ok"));
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.setIdleTimeout(120_000);
        server.addConnector(connector);
        WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.setMaxBinaryMessageSize(1_464);
            container.setMaxTextMessageSize(1_464);
            container.addMapping("/api/v1/relay/socket", signaling::relaySocket);
        });
        sockets.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                serve(request, response, callback);
                return true;
            }
        });
        server.setHandler(sockets);
    }

    /** Starts a stand-in on 127.0.0.1; port 0 takes a free port. */
    public static PortalStandIn start(int port) throws Exception {
        PortalStandIn standIn = new PortalStandIn(port);
        standIn.server.start();
        log("listening on http://127.0.0.1:" + standIn.port());
        return standIn;
    }

    public int port() {
        return connector.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        closing = true;
        synchronized (this) {
            notifyAll();
        }
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn standIn = start(Integer.getInteger("portal.port", 8787));
        standIn.server.join();
    }

    /**
     * Registers a route; a path segment written {} matches any one segment and is captured, and a
     * last segment written ** matches the rest of the path.
     */
    void route(String method, String path, Route route) {
        routes.add(new Entry(method, path.substring(1).split("/"), route, true));
    }

    /** Registers a route that takes the monitor itself, for replies that stream. */
    void streamRoute(String method, String path, Route route) {
        routes.add(new Entry(method, path.substring(1).split("/"), route, false));
    }

    private void serve(Request request, Response response, Callback callback) {
        String method = request.getMethod();
        String path = request.getHttpURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = request.getHttpURI().getQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        int status;
        Map<String, Object> reply;
        Call call = null;
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            if ("POST".equals(method)) {
                String text = Content.Source.asString(request, StandardCharsets.UTF_8);
                if (!text.isBlank()) {
                    if (!(Json.parse(text) instanceof Map<?, ?> map)) throw new Fail(400, "invalid_request", "JSON object required");
                    for (Map.Entry<?, ?> entry : map.entrySet()) body.put((String) entry.getKey(), entry.getValue());
                }
            }
            call = new Call(request, method, path, query, body);
            call.response = response;
            call.callback = callback;
            Entry entry = match(call);
            if (entry.locked) {
                synchronized (this) {
                    try {
                        reply = entry.route.handle(call);
                    } finally {
                        notifyAll();
                    }
                }
            } else reply = entry.route.handle(call);
            if (reply == null) return;
            status = 200;
        } catch (Fail fail) {
            status = fail.status;
            reply = Map.of("error", fail.code, "message", fail.getMessage());
        } catch (IllegalArgumentException invalid) {
            status = 400;
            reply = Map.of("error", "invalid_request", "message", String.valueOf(invalid.getMessage()));
        } catch (Exception error) {
            log("error on " + method + " " + path + ": " + error);
            status = 500;
            reply = Map.of("error", "internal_error", "message", "The stand-in failed");
        }
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
        response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
        Content.Sink.write(response, true, Json.write(reply), callback);
    }

    private Entry match(Call call) {
        String[] segments = call.path.substring(1).split("/", -1);
        boolean pathKnown = false;
        for (Entry entry : routes) {
            boolean rest = entry.pattern[entry.pattern.length - 1].equals("**");
            if (rest ? segments.length < entry.pattern.length : entry.pattern.length != segments.length) continue;
            List<String> captured = new ArrayList<>();
            boolean same = true;
            for (int i = 0; i < (rest ? entry.pattern.length - 1 : segments.length) && same; i++) {
                if (entry.pattern[i].equals("{}")) captured.add(decode(segments[i]));
                else same = entry.pattern[i].equals(segments[i]);
            }
            if (!same) continue;
            pathKnown = true;
            if (!entry.method.equals(call.method)) continue;
            call.params.addAll(captured);
            return entry;
        }
        if (pathKnown) throw new Fail(405, "method_not_allowed", "Method not allowed");
        throw new Fail(404, "not_found", "No such endpoint");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Waits on the shared monitor until notified or the deadline passes; the caller holds it. */
    void await(long deadline) throws InterruptedException {
        if (closing) throw new InterruptedException("The stand-in is closing");
        long left = deadline - System.currentTimeMillis();
        if (left > 0) wait(left);
    }

    static void log(String line) {
        System.out.println("[portal stand-in] " + line);
        System.out.flush();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** n random bytes in unpadded base64url. */
    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return b64(value);
    }

    static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** SHA-256 of the UTF-8 text in unpadded base64url, the hash form the clients use. */
    static String hash(String text) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static boolean canonicalUuid(Object value) {
        return value instanceof String text && text.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    /** True for unpadded base64url that decodes to exactly the given number of bytes. */
    static boolean canonicalBytes(Object value, int bytes) {
        if (!(value instanceof String text) || text.length() > 512) return false;
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(text);
            return decoded.length == bytes && b64(decoded).equals(text);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static Fail unauthorized() {
        return new Fail(401, "unauthorized", "Sign-in is required");
    }

    static Fail notFound(String what) {
        return new Fail(404, "not_found", what + " was not found");
    }

    static Fail forbidden(String message) {
        return new Fail(403, "forbidden", message);
    }

    static Fail invalid(String message) {
        return new Fail(400, "invalid_request", message);
    }

    /** A mutable ordered map from alternating keys and values (values may be null). */
    static Map<String, Object> map(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }

    static final Set<String> ROLES = Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER");
}
