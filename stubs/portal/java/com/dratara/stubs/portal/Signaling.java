// Stand-in for the portal's signaling and relay service: the signaling settings, host heartbeats
// (a heartbeat or an open event stream keeps the device online), signaling sessions (a
// controller's offer reaches the host through the heartbeat, the offer poll or, for native
// sessions, a wake on the host's event stream; the host's answer reaches the controller's poll),
// guest sessions, relay tickets and the relay WebSocket, which pairs the two roles of a session
// and forwards each binary message to the other side.
package com.dratara.stubs.portal;

import com.dratara.stubs.portal.Accounts.Account;
import com.dratara.stubs.portal.Devices.Device;
import com.dratara.stubs.portal.PortalStandIn.Call;
import com.dratara.stubs.portal.PortalStandIn.Fail;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.FutureCallback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.dratara.stubs.portal.PortalStandIn.map;
import static com.dratara.stubs.portal.PortalStandIn.now;

final class Signaling {
    static final int HEARTBEAT_SECONDS = 30;
    static final int ONLINE_TTL_SECONDS = 90;
    static final int SESSION_TTL_SECONDS = 120;

    static final class SignalingSession {
        final String id = PortalStandIn.token(16);
        final String punchToken = PortalStandIn.token(32);
        final Device device;
        final Account account;
        final String guestToken;
        final boolean nativeEvents;
        final Map<String, Object> offer;
        final long expiresAt = now() + SESSION_TTL_SECONDS * 1000L;
        String status = "WAITING_FOR_HOST";
        boolean delivered;
        List<Object> hostCandidates = List.of();
        String hostPublicKey = "";
        String hostNonce = "";
        Map<String, Object> webrtcAnswer;

        SignalingSession(Device device, Account account, String guestToken, boolean nativeEvents, Map<String, Object> offer) {
            this.device = device;
            this.account = account;
            this.guestToken = guestToken;
            this.nativeEvents = nativeEvents;
            this.offer = offer;
        }

        String status() {
            if (status.equals("WAITING_FOR_HOST") || status.equals("ANSWERED")) {
                if (expiresAt <= now()) status = "EXPIRED";
            }
            return status;
        }
    }

    private record Ticket(String sessionId, String role, long expiresAt) {}

    /** The two sockets of one relayed session, by role. */
    private static final class Pair {
        final Map<String, Session> sides = new HashMap<>();
    }

    private final PortalStandIn portal;
    private final Map<String, SignalingSession> sessions = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Pair> pairs = new HashMap<>();
    private final Map<String, Long> listenerGenerations = new HashMap<>();
    private final Set<String> endedListeners = new HashSet<>();

    Signaling(PortalStandIn portal) {
        this.portal = portal;
        portal.route("GET", "/api/v1/signaling/config", call -> config());
        portal.route("POST", "/api/v1/signaling/hosts/heartbeat", this::heartbeat);
        portal.route("GET", "/api/v1/signaling/hosts/{}/offers", this::pollOffer);
        portal.route("POST", "/api/v1/signaling/hosts/{}/offers/{}", this::wakeOffer);
        portal.streamRoute("POST", "/api/v1/signaling/hosts/{}/events", this::events);
        portal.route("POST", "/api/v1/signaling/sessions", call -> create(call, false));
        portal.route("POST", "/api/v1/signaling/guest-sessions", call -> create(call, true));
        portal.route("GET", "/api/v1/signaling/sessions/{}", call -> poll(call, false));
        portal.route("GET", "/api/v1/signaling/guest-sessions/{}", call -> poll(call, true));
        portal.route("POST", "/api/v1/signaling/sessions/{}/answer", this::answer);
        portal.route("POST", "/api/v1/signaling/sessions/{}/close", call -> close(call, false));
        portal.route("POST", "/api/v1/signaling/guest-sessions/{}/close", call -> close(call, true));
        // Browser activation hands out a licence lease with the session, and this service grants none.
        portal.route("POST", "/api/v1/signaling/sessions/{}/browser-activation/challenge", this::noLicence);
        portal.route("POST", "/api/v1/signaling/sessions/{}/browser-activation/commit", this::noLicence);
        portal.route("POST", "/api/v1/relay/ticket", this::ticket);
        // Manual-password browser guests end in an authorization signed with the vendor's pinned
        // keys, which this service does not hold.
        portal.route("POST", "/api/v1/manual-browser63/**", call -> {
            throw new Fail(403, "manual_browser_unavailable", "This service cannot authorize browser guests");
        });
    }

    /** No relay of session content by the portal; the relay WebSocket is the fallback (version 1). */
    private static Map<String, Object> config() {
        String[] stun = System.getProperty("portal.stun", "127.0.0.1:3478").split(":");
        return map("protocolVersion", 1L, "relayEnabled", false, "relayFallbackVersion", 1L,
                "stunServers", List.of(map("host", stun[0], "port", Long.parseLong(stun[1]))),
                "heartbeatIntervalSeconds", (long) HEARTBEAT_SECONDS, "onlineTtlSeconds", (long) ONLINE_TTL_SECONDS,
                "sessionTtlSeconds", (long) SESSION_TTL_SECONDS, "directTimeoutMillis", 10_000L,
                "maxDatagramBytes", 1_200L, "hostEventProtocol", 1L);
    }

    private Device ownHost(Call call, String deviceId) {
        Device device = portal.devices.host(call);
        if (!device.id.equals(deviceId)) throw PortalStandIn.forbidden("A host may only speak for itself");
        return device;
    }

    private Map<String, Object> heartbeat(Call call) {
        Device device = ownHost(call, call.text("deviceId"));
        device.instanceId = call.text("instanceId");
        device.appVersion = call.text("appVersion");
        device.candidates = candidates(call.list("candidates"), 0);
        device.supports = call.body.get("supports") instanceof List<?> supports ? List.copyOf(supports) : List.of();
        device.sessionState = call.optText("sessionState");
        markOnline(device);
        SignalingSession offer = nextOffer(device, false);
        return map("serverTime", now(), "onlineUntil", device.onlineUntil, "authorizationVersion", device.authorizationVersion,
                "licenseRequired", true, "offer", offer == null ? null : offerJson(offer));
    }

    private static void markOnline(Device device) {
        device.lastSeenAt = now();
        device.onlineUntil = device.lastSeenAt + ONLINE_TTL_SECONDS * 1000L;
    }

    /** The oldest offer still waiting for this host, of the kind its channel carries; it is handed out once. */
    private SignalingSession nextOffer(Device device, boolean nativeEvents) {
        for (SignalingSession session : sessions.values()) {
            if (session.device == device && !session.delivered && session.nativeEvents == nativeEvents
                    && session.status().equals("WAITING_FOR_HOST")) {
                session.delivered = true;
                return session;
            }
        }
        return null;
    }

    private Map<String, Object> pollOffer(Call call) throws Exception {
        Device device = ownHost(call, call.param(0));
        long deadline = now() + waitMillis(call);
        SignalingSession offer;
        while ((offer = nextOffer(device, false)) == null && now() < deadline) {
            markOnline(device);
            portal.await(deadline);
        }
        markOnline(device);
        return map("offer", offer == null ? null : offerJson(offer));
    }

    private static long waitMillis(Call call) {
        try {
            return Math.max(0, Math.min(25, Integer.parseInt(call.query.getOrDefault("waitSeconds", "0")))) * 1000L;
        } catch (NumberFormatException invalid) {
            throw PortalStandIn.invalid("waitSeconds must be 0 to 25");
        }
    }

    /** The offer a wake named, looked up by the host with the generation of its event stream. */
    private Map<String, Object> wakeOffer(Call call) {
        Device device = ownHost(call, call.param(0));
        if (call.number("eventProtocol") != 1 || !call.text("instanceId").matches("[A-Za-z0-9._-]{8,96}")) {
            throw PortalStandIn.invalid("Exact event protocol 1 fields are required");
        }
        if (call.number("listenerGeneration") != listenerGenerations.getOrDefault(device.id, 0L)) {
            throw new Fail(409, "listener_replaced", "The wake belongs to another event stream");
        }
        SignalingSession session = sessions.get(call.param(1));
        Map<String, Object> offer = null;
        if (session != null && session.device == device && session.nativeEvents && session.status().equals("WAITING_FOR_HOST")) {
            session.delivered = true;
            offer = offerJson(session);
        }
        return map("offer", offer, "authorizationVersion", device.authorizationVersion, "licenseRequired", true);
    }

    /**
     * The host's event stream: "ready" with this listener's generation, then a "wake" (sequence =
     * that generation) with the session id of every native offer waiting for the host, and a
     * comment every 20 seconds. A registered host's browser listener (protocol 2) is ended by its
     * listener-end request with an "end" event; any stream ends when a newer one opens.
     */
    private Map<String, Object> events(Call call) throws Exception {
        Device device;
        long generation;
        boolean browser;
        String challengeId = null;
        synchronized (portal) {
            device = ownHost(call, call.param(0));
            if (call.number("eventProtocol") != 1 || call.number("licenseGuardProtocol") != 1
                    || !call.text("instanceId").matches("[A-Za-z0-9._-]{8,96}") || call.list("supports").isEmpty()) {
                throw PortalStandIn.invalid("Exact event protocol 1 fields are required");
            }
            browser = call.list("supports").equals(List.of("browser-webrtc-v1"));
            if (call.body.containsKey("protocol")) {
                if (call.number("protocol") != 2 || !browser) throw PortalStandIn.invalid("Registered listeners use protocol 2");
                challengeId = (String) portal.hosts.attachListener(device, call).get("challengeId");
            } else if (call.body.containsKey("challengeId")) {
                throw new Fail(409, "challenge_unknown", "No browser listener challenge was issued for this host");
            }
            generation = listenerGenerations.merge(device.id, 1L, Long::sum);
            device.instanceId = call.text("instanceId");
            device.supports = List.copyOf(call.list("supports"));
            markOnline(device);
            portal.notifyAll();
        }
        Response response = call.response;
        response.setStatus(200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/event-stream; charset=utf-8");
        response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
        Set<String> woken = new HashSet<>();
        String last = "";
        try {
            send(response, "event: ready\ndata: " + Json.write(map("generation", generation)) + "\n\n");
            while (true) {
                StringBuilder out = new StringBuilder();
                boolean ended = false;
                synchronized (portal) {
                    long deadline = now() + 20_000;
                    while (true) {
                        if (!portal.devices.devices.containsKey(device.id)) throw new InterruptedException("Device removed");
                        if (listenerGenerations.get(device.id) != generation) {
                            if (!endedListeners.remove(device.id + "/" + generation) || challengeId == null) {
                                throw new InterruptedException("Replaced by a newer event stream");
                            }
                            out.append("event: end\ndata: ")
                                    .append(Json.write(map("challengeId", challengeId, "generation", generation))).append("\n\n");
                            ended = true;
                            break;
                        }
                        markOnline(device);
                        for (SignalingSession session : sessions.values()) {
                            if (session.device == device && session.nativeEvents && !session.delivered
                                    && session.offer.containsKey("webrtc") == browser
                                    && session.status().equals("WAITING_FOR_HOST") && woken.add(session.id)) {
                                out.append("event: wake\ndata: ")
                                        .append(Json.write(map("sequence", generation, "offerId", session.id))).append("\n\n");
                            }
                        }
                        if (out.length() > 0 || now() >= deadline) break;
                        portal.await(deadline);
                    }
                }
                if (ended) {
                    last = out.toString();
                    break;
                }
                send(response, out.length() > 0 ? out.toString() : ": keep-alive\n\n");
            }
        } catch (Exception stopped) {
            last = "";
        }
        response.write(true, ByteBuffer.wrap(last.getBytes(StandardCharsets.UTF_8)), call.callback);
        return null;
    }

    /** A registered host ended the listener of this generation; its stream closes. */
    void endListener(Device device, long generation) {
        if (listenerGenerations.getOrDefault(device.id, 0L) != generation) {
            throw new Fail(409, "listener_replaced", "That listener is no longer the current one");
        }
        endedListeners.add(device.id + "/" + generation);
        listenerGenerations.put(device.id, generation + 1);
    }

    private static void send(Response response, String text) throws Exception {
        FutureCallback written = new FutureCallback();
        response.write(false, ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), written);
        written.get(30, TimeUnit.SECONDS);
    }

    private Map<String, Object> create(Call call, boolean guest) {
        Account account = guest ? null : portal.accounts.account(call);
        Device device = portal.devices.devices.get(call.text("deviceId"));
        List<String> permissions = new ArrayList<>();
        for (Object value : call.list("requestedPermissions")) {
            if (!(value instanceof String name) || !Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER").contains(name)
                    || permissions.contains(name)) {
                throw PortalStandIn.invalid("Permissions are VIEW, REMOTE_CONTROL and FILE_TRANSFER");
            }
            permissions.add(name);
        }
        if (permissions.isEmpty()) throw PortalStandIn.invalid("A permission is required");
        if (device == null || account != null && !portal.devices.permissions(device, account).containsAll(permissions)
                && !portal.devices.permissions(device, account).contains("FULL_CONTROL")) {
            throw PortalStandIn.notFound("The device");
        }
        if (!device.online()) throw new Fail(409, "device_offline", "The device is offline");
        if (guest && !device.supports.contains("guest-attended-v1")) {
            throw new Fail(409, "guest_unavailable", "The device does not take guest sessions");
        }
        boolean nativeEvents = !guest && call.body.containsKey("nativeHostEventProtocol");
        if (nativeEvents && call.number("nativeHostEventProtocol") != 1) throw PortalStandIn.invalid("Native protocol 1 only");
        String instance = call.text("controllerInstanceId");
        if (!instance.matches(nativeEvents ? "[A-Za-z0-9._-]{8,96}" : "[A-Za-z0-9._:-]{8,96}")) {
            throw PortalStandIn.invalid("Invalid controller instance id");
        }
        String publicKey = call.text("controllerPublicKey");
        int keyBytes = decodedLength(publicKey);
        if (keyBytes < 64 || keyBytes > 192 || nativeEvents && keyBytes != 91) throw PortalStandIn.invalid("Invalid controller key");
        Map<String, Object> webrtc = call.body.get("webrtc") instanceof Map<?, ?> raw ? webrtc(raw, "offer") : null;
        List<Object> candidates = candidates(call.list("controllerCandidates"), webrtc == null ? 1 : 0);
        Map<String, Object> offer = map("controllerInstanceId", instance, "controllerCandidates", candidates,
                "controllerPublicKey", publicKey, "requestedPermissions", permissions,
                "accessMode", guest ? "GUEST_ATTENDED" : "SAVED_ACCOUNT", "requiresHostApproval", guest);
        if (webrtc != null) {
            if (!permissions.equals(List.of("VIEW", "REMOTE_CONTROL")) || !candidates.isEmpty()) {
                throw PortalStandIn.invalid("A WebRTC offer takes VIEW and REMOTE_CONTROL and no candidates");
            }
            offer.put("browserTransport", "WEBRTC_DIRECT_FIRST_V1");
            offer.put("webrtc", webrtc);
        }
        SignalingSession session = new SignalingSession(device, account, guest ? PortalStandIn.token(32) : null,
                nativeEvents || webrtc != null, offer);
        sessions.put(session.id, session);
        portal.devices.auditDevice(device, guest ? "GUEST_SESSION_REQUESTED" : "SESSION_REQUESTED", account, null,
                String.join(",", permissions));
        Map<String, Object> reply = map("sessionId", session.id, "deviceId", device.id, "status", session.status(),
                "punchToken", session.punchToken, "expiresAt", session.expiresAt, "pollAfterMs", 1_000L,
                "accessMode", offer.get("accessMode"), "requiresHostApproval", guest);
        if (guest) reply.put("guestToken", session.guestToken);
        if (nativeEvents) reply.put("nativeHostEventProtocol", 1L);
        return reply;
    }

    private static Map<String, Object> webrtc(Map<?, ?> raw, String type) {
        if (!type.equals(raw.get("type")) || !(raw.get("sdp") instanceof String sdp) || sdp.isBlank() || sdp.length() > 16_384
                || raw.size() != 2) {
            throw PortalStandIn.invalid("A WebRTC " + type + " is {type, sdp}");
        }
        return map("type", type, "sdp", sdp);
    }

    private static int decodedLength(String value) {
        try {
            return value.matches("[A-Za-z0-9_-]+") ? Base64.getUrlDecoder().decode(value).length : -1;
        } catch (IllegalArgumentException invalid) {
            return -1;
        }
    }

    /** A list of direct UDP candidates in the shape P2pCandidate reads, at least min and at most eight. */
    private static List<Object> candidates(List<Object> raw, int min) {
        if (raw.size() < min || raw.size() > 8) throw PortalStandIn.invalid("Between " + min + " and 8 candidates are required");
        for (Object item : raw) {
            if (!(item instanceof Map<?, ?> candidate) || !"udp".equals(candidate.get("transport"))
                    || !(candidate.get("foundation") instanceof String foundation) || !foundation.matches("[A-Za-z0-9_-]{1,32}")
                    || !Set.of("host", "srflx").contains(candidate.get("type"))
                    || !(candidate.get("address") instanceof String address) || address.isBlank() || address.length() > 64
                    || !(candidate.get("port") instanceof Long port) || port < 1024 || port > 65535
                    || !(candidate.get("priority") instanceof Long priority) || priority < 0 || priority > 0xffff_ffffL) {
                throw PortalStandIn.invalid("Invalid direct candidate");
            }
        }
        return List.copyOf(raw);
    }

    private static Map<String, Object> offerJson(SignalingSession session) {
        Map<String, Object> offer = map("sessionId", session.id, "punchToken", session.punchToken);
        offer.putAll(session.offer);
        offer.put("expiresAt", session.expiresAt);
        if (session.nativeEvents && !session.offer.containsKey("webrtc")) offer.put("nativeHostEventProtocol", 1L);
        return offer;
    }

    /** The controller's side: by its account, or by the guest token for a guest session. */
    private SignalingSession controllerSession(Call call, boolean guest) {
        SignalingSession session = sessions.get(call.param(0));
        if (guest) {
            if (session == null || session.guestToken == null || !session.guestToken.equals(call.bearer())) {
                throw PortalStandIn.notFound("The session");
            }
        } else {
            Account account = portal.accounts.account(call);
            if (session == null || session.account != account) throw PortalStandIn.notFound("The session");
        }
        return session;
    }

    /** Waits until the host answers, the session ends or the wait runs out. */
    private Map<String, Object> poll(Call call, boolean guest) throws Exception {
        SignalingSession session = controllerSession(call, guest);
        long deadline = now() + waitMillis(call);
        while (session.status().equals("WAITING_FOR_HOST") && now() < deadline) portal.await(Math.min(deadline, session.expiresAt));
        Map<String, Object> reply = map("sessionId", session.id, "deviceId", session.device.id, "status", session.status(),
                "expiresAt", session.expiresAt);
        if (session.status.equals("ANSWERED")) {
            if (!session.hostCandidates.isEmpty()) reply.put("hostCandidates", session.hostCandidates);
            reply.put("hostPublicKey", session.hostPublicKey);
            reply.put("hostNonce", session.hostNonce);
            if (session.webrtcAnswer != null) {
                reply.put("browserTransport", "WEBRTC_DIRECT_FIRST_V1");
                reply.put("webrtc", session.webrtcAnswer);
            }
        }
        if (session.nativeEvents && session.webrtcAnswer == null && !session.offer.containsKey("webrtc")) {
            reply.put("nativeHostEventProtocol", 1L);
        }
        return reply;
    }

    private Map<String, Object> answer(Call call) {
        SignalingSession session = sessions.get(call.param(0));
        Device device = ownHost(call, call.text("deviceId"));
        if (session == null || session.device != device) throw PortalStandIn.notFound("The session");
        if (!session.status().equals("WAITING_FOR_HOST")) {
            throw new Fail(409, "session_not_waiting", "The session is " + session.status());
        }
        boolean browser = session.offer.containsKey("webrtc");
        List<Object> candidates = candidates(call.list("hostCandidates"), browser ? 0 : 1);
        String publicKey = call.text("hostPublicKey");
        int keyBytes = decodedLength(publicKey);
        if (keyBytes < 64 || keyBytes > 192 || session.nativeEvents && keyBytes != 91
                || !PortalStandIn.canonicalBytes(call.text("hostNonce"), 32)) {
            throw PortalStandIn.invalid("Invalid host key or nonce");
        }
        if (browser) {
            if (!(call.body.get("webrtc") instanceof Map<?, ?> raw)) throw PortalStandIn.invalid("A WebRTC answer is required");
            session.webrtcAnswer = webrtc(raw, "answer");
        }
        session.hostCandidates = candidates;
        session.hostPublicKey = publicKey;
        session.hostNonce = call.text("hostNonce");
        session.status = "ANSWERED";
        session.delivered = true;
        return map("accepted", true, "sessionId", session.id, "status", "ANSWERED", "expiresAt", session.expiresAt);
    }

    /** Either side may close: the controller by account or guest token, the host by its credential. */
    private Map<String, Object> close(Call call, boolean guest) {
        SignalingSession session;
        Device host = guest ? null : portal.devices.hostOrNull(call.bearer());
        if (host != null) {
            session = sessions.get(call.param(0));
            if (session == null || session.device != host) throw PortalStandIn.notFound("The session");
        } else session = controllerSession(call, guest);
        if (!session.status().equals("EXPIRED")) session.status = "CLOSED";
        Pair pair = pairs.remove(session.id);
        if (pair != null) pair.sides.values().forEach(Session::close);
        return map("closed", true, "sessionId", session.id, "status", session.status);
    }

    private Map<String, Object> noLicence(Call call) {
        throw new Fail(403, "license_unavailable", "This service grants no licence leases");
    }

    /** A single-use ticket, valid for a minute, for one role of a live session. */
    private Map<String, Object> ticket(Call call) {
        SignalingSession session = sessions.get(call.text("sessionId"));
        String role = call.text("role");
        if (session == null || !Set.of("WAITING_FOR_HOST", "ANSWERED").contains(session.status())) {
            throw PortalStandIn.notFound("The session");
        }
        boolean allowed = switch (role) {
            case "HOST" -> portal.devices.hostOrNull(call.bearer()) == session.device;
            case "CONTROLLER" -> call.flag("guest")
                    ? session.guestToken != null && session.guestToken.equals(call.bearer())
                    : session.account != null && portal.accounts.accountOrNull(call.bearer()) == session.account;
            default -> throw PortalStandIn.invalid("Roles are CONTROLLER and HOST");
        };
        if (!allowed) throw PortalStandIn.forbidden("This caller is not that side of the session");
        String ticket = PortalStandIn.token(32);
        long expiresAt = now() + 60_000;
        tickets.put(ticket, new Ticket(session.id, role, expiresAt));
        return map("ticket", ticket, "sessionId", session.id, "role", role, "expiresAt", expiresAt);
    }

    /** WebSocket creator for /api/v1/relay/socket?sessionId=..&role=.. with the ticket as bearer. */
    Object relaySocket(ServerUpgradeRequest request, ServerUpgradeResponse response,
            org.eclipse.jetty.util.Callback callback) {
        Map<String, String> query = new HashMap<>();
        String raw = request.getHttpURI().getQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    query.put(part.substring(0, equals), URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String header = request.getHeaders().get("Authorization");
        String sessionId = query.get("sessionId");
        String role = query.get("role");
        Pair pair;
        synchronized (portal) {
            Ticket ticket = header == null || !header.startsWith("Bearer ") ? null : tickets.remove(header.substring(7));
            SignalingSession session = sessionId == null ? null : sessions.get(sessionId);
            if (ticket == null || ticket.expiresAt <= now() || !ticket.sessionId.equals(sessionId) || !ticket.role.equals(role)
                    || session == null || !Set.of("WAITING_FOR_HOST", "ANSWERED").contains(session.status())) {
                Response.writeError(request, response, callback, 401);
                return null;
            }
            pair = pairs.computeIfAbsent(sessionId, key -> new Pair());
        }
        return new RelaySocket(portal, pair.sides, role, sessionId);
    }
}
