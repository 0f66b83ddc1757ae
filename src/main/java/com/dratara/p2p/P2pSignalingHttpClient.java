/*
 * Implements the signaling service as JSON calls over HTTP. It covers account login and
 * registration, device and guest-host enrollment, host heartbeats and offer polling, and creating,
 * polling, answering and closing sessions. Each public method checks its arguments, builds an
 * insertion-ordered map body and sends it through request(). request() serializes the body with
 * MiniJson, reads at most 64 KiB, parses a JSON object and turns non-2xx replies into
 * SignalingException. Typed helpers then check response fields and throw a generic IOException on
 * any mismatch. Bad caller input throws IllegalArgumentException, and the only state is the base
 * URL checked once in the constructor.
 */
package com.dratara.p2p;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class P2pSignalingHttpClient implements P2pSignalingService {
    /**
     * Cap on a response body in bytes (65536). readBounded fails only once the running total
     * exceeds it, so a body of exactly 65536 bytes is accepted.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Stored without a trailing slash, so appending paths that start with "/" gives a single
     * separator.
     */
    private final String baseUrl;

    public P2pSignalingHttpClient(String baseUrl) {
        // An unusable URL throws IllegalArgumentException here, before any request can be made.
        this.baseUrl = validatedBaseUrl(baseUrl);
    }

    @Override
    public Config configuration() throws IOException {
        // Sent without a bearer token, so no Authorization header goes out. The connect timeout
        // becomes min(15000, 10000) = 10000 ms.
        Map<String, Object> response = get("/api/v1/signaling/config", null, 15_000);
        // Minimum and maximum are both 1, so any protocol version other than 1 is rejected as an
        // invalid response.
        int protocolVersion = integer(response, "protocolVersion", 1, 1);
        boolean relayEnabled = bool(response, "relayEnabled");
        // The flag must be a real boolean and false. A server that turns relay on makes
        // configuration fail with this distinct message rather than the generic one.
        if (relayEnabled) throw new IOException("This client does not permit cloud session relay");
        // One or two STUN entries are accepted; an empty list or three entries fail.
        List<Object> rawServers = list(response, "stunServers", 1, 2);
        List<StunServer> servers = new ArrayList<>();
        for (Object raw : rawServers) {
            Map<String, Object> server = object(raw);
            String host = string(server, "host", 1, 253);
            // The length check runs first, then the character set allows only letters, digits,
            // dots and hyphens. Bracketed IPv6 literals and host:port forms are rejected.
            if (!host.matches("[A-Za-z0-9.-]{1,253}")) throw invalidResponse();
            servers.add(new StunServer(host, integer(server, "port", 1, 65535)));
        }
        // Each timing field is range-checked independently. relayEnabled can only be false at this
        // point because true threw above.
        return new Config(
                protocolVersion,
                immutableList(servers),
                integer(response, "heartbeatIntervalSeconds", 15, 300),
                integer(response, "onlineTtlSeconds", 30, 900),
                integer(response, "sessionTtlSeconds", 30, 300),
                integer(response, "directTimeoutMillis", 3_000, 30_000),
                integer(response, "maxDatagramBytes", 576, 1_400),
                relayEnabled);
    }

    @Override
    public AccountSession login(String email, char[] password) throws IOException {
        return account("/api/v1/accounts/login", email, password, false);
    }

    @Override
    public AccountSession register(String email, char[] password) throws IOException {
        return account("/api/v1/accounts/register", email, password, true);
    }

    /**
     * Shared by login and register. The displayName flag is true only for registration, which adds
     * a derived display name to the body.
     */
    private AccountSession account(String path, String email, char[] password, boolean displayName)
            throws IOException {
        // The emptiness test trims the email, so an all-space email is refused, but the untrimmed
        // email is what gets sent.
        if (email == null || email.trim().isEmpty() || password == null || password.length == 0) {
            throw new IllegalArgumentException("Email and password are required");
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("email", email);
        request.put("password", new String(password));
        if (displayName) {
            int separator = email.indexOf('@');
            // The display name is the text before the first '@', so "ana@host" gives "ana".
            // Requiring separator > 0 means an email starting with '@' or lacking one uses the
            // whole email.
            request.put("displayName", separator > 0 ? email.substring(0, separator) : email);
        }
        Map<String, Object> response = post(path, null, request, 20_000);
        // The token must be 22–512 URL-safe characters. The account must be a nested object whose
        // email is 3–254 characters, otherwise an IOException is thrown.
        return new AccountSession(
                token(response, "token"),
                string(object(response.get("account")), "email", 3, 254));
    }

    @Override
    public Enrollment enroll(String accessToken, String deviceId, String alias, String version)
            throws IOException {
        // Validation happens before the body is built, so a bad ID throws IllegalArgumentException
        // and nothing is sent.
        validateDeviceId(deviceId);
        // Values are checked while building the map: alias 1–80 characters and version 1–40.
        // required throws on null or out-of-range input.
        Map<String, Object> request = mapOf(
                "deviceId", deviceId,
                "alias", required(alias, 1, 80),
                "appVersion", required(version, 1, 40));
        // The access token becomes the bearer header. request() itself length-checks it (8–512)
        // before writing anything.
        Map<String, Object> response = post("/api/v1/devices/enroll", accessToken, request, 20_000);
        return new Enrollment(token(response, "deviceToken"));
    }

    @Override
    public GuestHostEnrollment enrollGuestHost(
            String deviceId, String instanceId, String version, String bootstrapToken,
            String identityPublicKey, long timestamp, String nonce, String proof) throws IOException {
        // This call sends no bearer token; the request carries a bootstrap token, timestamp, nonce
        // and proof instead.
        validateDeviceId(deviceId);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("deviceId", deviceId);
        request.put("instanceId", identifier(instanceId));
        request.put("appVersion", required(version, 1, 40));
        // Sizes are checked on decoded bytes, not text length: the bootstrap token must be exactly
        // 32 bytes, the nonce 16–32 and the proof 64–96. The timestamp is sent unchecked.
        request.put("bootstrapToken", base64Range(bootstrapToken, 32, 32, "bootstrap token"));
        request.put("hostIdentityPublicKey", publicKey(identityPublicKey));
        request.put("timestamp", timestamp);
        request.put("nonce", base64Range(nonce, 16, 32, "enrollment nonce"));
        request.put("proof", base64Range(proof, 64, 96, "enrollment proof"));
        Map<String, Object> response = post(
                "/api/v1/signaling/guest-hosts/enroll", null, request, 20_000);
        // The server-assigned ID must be 9 characters and then all digits. The
        // IllegalArgumentException meant for caller errors is converted so bad server data
        // surfaces as an IOException.
        String assignedId = string(response, "deviceId", 9, 9);
        try {
            validateDeviceId(assignedId);
        } catch (IllegalArgumentException error) {
            throw invalidResponse();
        }
        // identityKeyHash is checked with the same rules as a token: 22–512 URL-safe characters.
        return new GuestHostEnrollment(
                assignedId,
                token(response, "deviceToken"),
                token(response, "identityKeyHash"));
    }

    @Override
    public Enrollment claimGuestHost(String accessToken, String deviceId, String recoveryToken,
                                     String alias, String version) throws IOException {
        // Only the recovery token's length (32–256 characters) is checked here, not its alphabet.
        validateDeviceId(deviceId);
        Map<String, Object> request = mapOf(
                "deviceId", deviceId,
                "guestDeviceToken", required(recoveryToken, 32, 256),
                "alias", required(alias, 1, 80),
                "appVersion", required(version, 1, 40));
        Map<String, Object> response = post(
                "/api/v1/devices/claim-guest-host", accessToken, request, 20_000);
        return new Enrollment(token(response, "deviceToken"));
    }

    @Override
    public HeartbeatResult heartbeat(
            String deviceToken,
            String deviceId,
            String instanceId,
            String version,
            List<P2pCandidate> candidates,
            boolean guestSupport,
            String sessionState) throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("deviceId", deviceId);
        request.put("instanceId", identifier(instanceId));
        request.put("appVersion", required(version, 1, 40));
        request.put("candidates", candidateMaps(candidates));
        // The guest capability is advertised only when guestSupport is true; "udp-p2p-v1" is
        // always present.
        request.put("supports", guestSupport
                ? Arrays.asList("udp-p2p-v1", "guest-attended-v1")
                : Collections.singletonList("udp-p2p-v1"));
        // The length check (2–12) runs before upper-casing with Locale.ROOT, so "active" is
        // accepted as "ACTIVE". Anything outside the three known states then throws.
        String state = required(sessionState, 2, 12).toUpperCase(Locale.ROOT);
        if (!"IDLE".equals(state) && !"CONNECTING".equals(state) && !"ACTIVE".equals(state)) {
            throw new IllegalArgumentException("Invalid session state");
        }
        request.put("sessionState", state);
        // Heartbeats authenticate with the device token, not an account token.
        Map<String, Object> response = post(
                "/api/v1/signaling/hosts/heartbeat", deviceToken, request, 20_000);
        // Both times must be integral JSON numbers. A missing or null offer yields a null offer in
        // the result.
        return new HeartbeatResult(
                number(response, "serverTime"),
                number(response, "onlineUntil"),
                nullableOffer(response.get("offer")));
    }

    @Override
    public Offer pollOffer(String deviceToken, String deviceId, int waitSeconds) throws IOException {
        validateDeviceId(deviceId);
        // The wait is limited to 0–25 seconds before it is used in the URL and timeout.
        checkWait(waitSeconds);
        // The device ID is already known to be nine digits, so it goes into the path without
        // encoding. The read timeout adds 10 s of margin to the server wait, for example 25 →
        // 35000 ms.
        Map<String, Object> response = get(
                "/api/v1/signaling/hosts/" + deviceId + "/offers?waitSeconds=" + waitSeconds,
                deviceToken, waitSeconds * 1_000 + 10_000);
        return nullableOffer(response.get("offer"));
    }

    @Override
    public CreatedSession createSavedSession(
            String accessToken,
            String deviceId,
            String controllerInstanceId,
            List<P2pCandidate> candidates,
            String controllerPublicKey,
            Set<Permission> permissions) throws IOException {
        // Saved sessions are authorized by the account access token.
        return createSession(
                "/api/v1/signaling/sessions", accessToken, deviceId, controllerInstanceId,
                candidates, controllerPublicKey, permissions);
    }

    @Override
    public CreatedSession createGuestSession(
            String deviceId,
            String controllerInstanceId,
            List<P2pCandidate> candidates,
            String controllerPublicKey,
            Set<Permission> permissions) throws IOException {
        // Guest sessions pass a null bearer, so request() sends no Authorization header.
        return createSession(
                "/api/v1/signaling/guest-sessions", null, deviceId, controllerInstanceId,
                candidates, controllerPublicKey, permissions);
    }

    private CreatedSession createSession(
            String path,
            String bearerToken,
            String deviceId,
            String controllerInstanceId,
            List<P2pCandidate> candidates,
            String controllerPublicKey,
            Set<Permission> permissions) throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("deviceId", deviceId);
        request.put("controllerInstanceId", identifier(controllerInstanceId));
        request.put("controllerCandidates", candidateMaps(candidates));
        request.put("controllerPublicKey", publicKey(controllerPublicKey));
        // permissionNames adds VIEW whenever REMOTE_CONTROL is requested and fails on an empty
        // set.
        request.put("requestedPermissions", permissionNames(permissions));
        Map<String, Object> response = post(path, bearerToken, request, 20_000);
        // An absent guest token becomes "", and a present one is only length-limited to 256
        // characters. Unlike the punch token, its alphabet is not checked.
        String guestToken = optionalString(response, "guestToken", 256);
        // pollAfterMs must lie in 0–30000. An absent accessMode becomes "" and an absent
        // requiresHostApproval becomes false.
        return new CreatedSession(
                sessionId(response), token(response, "punchToken"), guestToken,
                string(response, "status", 2, 32), number(response, "expiresAt"),
                integer(response, "pollAfterMs", 0, 30_000),
                optionalString(response, "accessMode", 32),
                optionalBoolean(response, "requiresHostApproval", false));
    }

    @Override
    public SessionState pollSavedSession(String accessToken, String sessionId, int waitSeconds)
            throws IOException {
        return poll("/api/v1/signaling/sessions/", accessToken, sessionId, waitSeconds);
    }

    @Override
    public SessionState pollGuestSession(String guestToken, String sessionId, int waitSeconds)
            throws IOException {
        return poll("/api/v1/signaling/guest-sessions/", guestToken, sessionId, waitSeconds);
    }

    private SessionState poll(String base, String bearerToken, String sessionId, int waitSeconds)
            throws IOException {
        // The session ID is validated before it is concatenated into the path, so it never needs
        // encoding.
        validateSessionId(sessionId);
        checkWait(waitSeconds);
        Map<String, Object> response = get(
                base + sessionId + "?waitSeconds=" + waitSeconds,
                bearerToken, waitSeconds * 1_000 + 10_000);
        // An absent or null hostCandidates field means the host has not answered yet and yields an
        // empty list. When present, it must hold 1–8 entries.
        List<P2pCandidate> hostCandidates = response.get("hostCandidates") == null
                ? Collections.emptyList()
                : candidates(response.get("hostCandidates"));
        // hostPublicKey and hostNonce come back as "" when absent and are only length-limited
        // here, not base64-checked.
        return new SessionState(
                sessionId(response), string(response, "deviceId", 9, 9),
                string(response, "status", 2, 32), number(response, "expiresAt"),
                hostCandidates, optionalString(response, "hostPublicKey", 256),
                optionalString(response, "hostNonce", 256));
    }

    @Override
    public void answer(
            String deviceToken,
            String deviceId,
            String sessionId,
            List<P2pCandidate> hostCandidates,
            String hostPublicKey,
            String hostNonce) throws IOException {
        // Both IDs are validated before anything else, since the session ID forms part of the
        // answer path.
        validateDeviceId(deviceId);
        validateSessionId(sessionId);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("deviceId", deviceId);
        request.put("hostCandidates", candidateMaps(hostCandidates));
        request.put("hostPublicKey", publicKey(hostPublicKey));
        // The host nonce must decode to exactly 32 bytes, and the public key to 64–192 bytes.
        request.put("hostNonce", base64(hostNonce, 32, "host nonce"));
        // The response is discarded, but request() still requires it to parse as a JSON object.
        post("/api/v1/signaling/sessions/" + sessionId + "/answer", deviceToken, request, 20_000);
    }

    @Override
    public void closeSavedSession(String accessToken, String sessionId) throws IOException {
        // A non-null empty map still produces a POST with a JSON body, because request() writes
        // whenever body is non-null.
        close("/api/v1/signaling/sessions/", accessToken, sessionId, Collections.emptyMap());
    }

    @Override
    public void closeGuestSession(String guestToken, String sessionId) throws IOException {
        close("/api/v1/signaling/guest-sessions/", guestToken, sessionId, Collections.emptyMap());
    }

    @Override
    public void closeHostSession(String deviceToken, String deviceId, String sessionId)
            throws IOException {
        validateDeviceId(deviceId);
        // The host close uses the same path as the saved close but authenticates with the device
        // token and names the device in the body.
        close(
                "/api/v1/signaling/sessions/",
                deviceToken,
                sessionId,
                mapOf("deviceId", deviceId));
    }

    private void close(String base, String bearerToken, String sessionId, Map<String, Object> body)
            throws IOException {
        validateSessionId(sessionId);
        post(base + sessionId + "/close", bearerToken, body, 15_000);
    }

    /**
     * Returns null when no offer is present. Permissions must be 1–3 strings naming Permission
     * constants, and duplicates collapse in the EnumSet.
     */
    private Offer nullableOffer(Object rawOffer) throws IOException {
        if (rawOffer == null) return null;
        Map<String, Object> offer = object(rawOffer);
        EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        for (Object rawPermission : list(offer, "requestedPermissions", 1, 3)) {
            if (!(rawPermission instanceof String)) throw invalidResponse();
            try {
                permissions.add(Permission.valueOf((String) rawPermission));
            } catch (IllegalArgumentException error) {
                throw invalidResponse();
            }
        }
        String accessMode = optionalString(offer, "accessMode", 32);
        // A blank or absent accessMode defaults to SAVED_ACCOUNT. The browser-relay check below
        // reads the raw field, so a relay offer must send the literal value itself.
        if (accessMode.trim().isEmpty()) accessMode = "SAVED_ACCOUNT";
        if (offer.containsKey("browserRelay") && !(offer.get("browserRelay") instanceof Boolean)) {
            throw invalidResponse();
        }
        boolean browserRelay = optionalBoolean(offer, "browserRelay", false);
        // Relay offers must carry an empty candidate list. Other offers need 1–8 parseable
        // candidates.
        List<P2pCandidate> candidates = browserRelay
                ? emptyBrowserCandidates(offer.get("controllerCandidates"))
                : candidates(offer.get("controllerCandidates"));
        boolean requiresHostApproval = optionalBoolean(offer, "requiresHostApproval", false);
        // Browser relay offers are only accepted for saved accounts with view and remote control.
        if (browserRelay && (list(offer, "requestedPermissions", 1, 3).size() != 2
                || !"SAVED_ACCOUNT".equals(offer.get("accessMode"))
                || requiresHostApproval
                || offer.containsKey("requiresHostApproval")
                        && !(offer.get("requiresHostApproval") instanceof Boolean)
                || !permissions.equals(EnumSet.of(Permission.VIEW, Permission.REMOTE_CONTROL)))) {
            // For example, a relay offer listing ["VIEW","VIEW","REMOTE_CONTROL"] gives the right
            // set but three raw entries, so it fails the size-2 test. An offer whose accessMode
            // was defaulted rather than sent also fails.
            throw invalidResponse();
        }
        // controllerInstanceId is only length-checked (8–96). The public key must be 80–256
        // characters and decode to 64–192 bytes. The permission set is handed out unmodifiable.
        return new Offer(
                sessionId(offer),
                token(offer, "punchToken"),
                string(offer, "controllerInstanceId", 8, 96),
                candidates,
                responsePublicKey(string(offer, "controllerPublicKey", 80, 256)),
                Collections.unmodifiableSet(permissions),
                accessMode,
                requiresHostApproval,
                number(offer, "expiresAt"),
                browserRelay);
    }

    /**
     * Browser relay offers must carry an empty candidate list. Accept exactly
     * an empty list and discard it.
     */
    private static List<P2pCandidate> emptyBrowserCandidates(Object raw)
            throws IOException {
        // A missing or null field fails too, since it is not a List.
        if (!(raw instanceof List) || !((List<?>) raw).isEmpty()) {
            throw invalidResponse();
        }
        return Collections.emptyList();
    }

    /**
     * GET passes a null body, so request() writes nothing.
     */
    private Map<String, Object> get(String path, String bearerToken, int readTimeoutMillis)
            throws IOException {
        return request("GET", path, bearerToken, null, readTimeoutMillis);
    }

    private Map<String, Object> post(
            String path, String bearerToken, Map<String, Object> body, int readTimeoutMillis)
            throws IOException {
        return request("POST", path, bearerToken, body, readTimeoutMillis);
    }

    private Map<String, Object> request(
            String method,
            String path,
            String bearerToken,
            Map<String, Object> body,
            int readTimeoutMillis) throws IOException {
        // The path may already carry a query string built by the caller; it is appended to the
        // base URL as is.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // The connect timeout is the read timeout capped at 10 s, so a 15000 ms read timeout
        // connects within 10000 ms.
        connection.setConnectTimeout(Math.min(readTimeoutMillis, 10_000));
        connection.setReadTimeout(readTimeoutMillis);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        if (bearerToken != null) {
            // The token length (8–512) is checked before any bytes are written, so a bad token
            // throws IllegalArgumentException.
            connection.setRequestProperty("Authorization", "Bearer " + required(bearerToken, 8, 512));
        }
        if (body != null) {
            // The fixed streaming length uses the UTF-8 byte count, which differs from the
            // character count for non-ASCII text. It must be set before getOutputStream.
            byte[] encoded = MiniJson.write(body).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(encoded.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }
        }
        try {
            // getResponseCode completes the exchange. Non-2xx replies are read from the error
            // stream, which can be null; readBounded turns that into "{}".
            int code = connection.getResponseCode();
            String text = readBounded(
                    code >= 200 && code < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream());
            Map<String, Object> object;
            try {
                // Parse failures and non-object results both become the generic IOException. A
                // plain-text error page therefore surfaces as an invalid response, not as a
                // SignalingException.
                object = object(MiniJson.parse(text));
            } catch (RuntimeException error) {
                throw invalidResponse();
            }
            if (code < 200 || code >= 300) {
                String errorCode = optionalString(object, "error", 80);
                // When the error body has no "error" field, a code is synthesized, so a bare 404
                // gives "http_404".
                if (errorCode.trim().isEmpty()) errorCode = "http_" + code;
                throw new SignalingException(
                        code, errorCode, optionalString(object, "message", 240));
            }
            return object;
        } finally {
            // Runs on success and on every exception path after the connection is opened.
            connection.disconnect();
        }
    }

    /**
     * A null stream yields "{}", which the caller parses as an empty object. Bytes are decoded as
     * UTF-8 only after the whole body has been read.
     */
    private static String readBounded(InputStream raw) throws IOException {
        if (raw == null) return "{}";
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int length;
            while ((length = input.read(buffer)) != -1) {
                total += length;
                // The size check runs before the chunk is buffered, so reading stops as soon as
                // the running total passes the cap.
                if (total > MAX_RESPONSE_BYTES) throw new IOException("Signaling response is too large");
                output.write(buffer, 0, length);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Accepts https to any host, and http only to localhost or the IPv4/IPv6 loopback addresses.
     * URLs with user info, a query or a fragment are rejected, while a path is kept.
     */
    private static String validatedBaseUrl(String rawUrl) {
        try {
            URI uri = URI.create(required(rawUrl, 8, 2_048));
            String host = uri.getHost();
            // URI.getHost returns IPv6 literals in brackets, hence the bracketed forms in the
            // comparison.
            boolean loopback = host != null && (
                    "localhost".equalsIgnoreCase(host)
                            || "127.0.0.1".equals(host)
                            || "[::1]".equals(host)
                            || "[0:0:0:0:0:0:0:1]".equals(host));
            if (host == null
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || (!"https".equalsIgnoreCase(uri.getScheme())
                    && (!"http".equalsIgnoreCase(uri.getScheme()) || !loopback))) {
                // This message is used for every rejection here, and the catch below wraps it in a
                // general invalid-URL error.
                throw new IllegalArgumentException("Signaling URL must use HTTPS");
            }
            String normalized = uri.toString();
            return normalized.endsWith("/")
                    ? normalized.substring(0, normalized.length() - 1)
                    : normalized;
        } catch (IllegalArgumentException error) {
            // URI.create and required both throw IllegalArgumentException, so every failure
            // reaches the caller under one message with the cause attached.
            throw new IllegalArgumentException("Invalid signaling service URL", error);
        }
    }

    /**
     * Caller-side candidates: 1–8 are required, and each is converted with its own toMap.
     */
    private static List<Map<String, Object>> candidateMaps(List<P2pCandidate> candidates) {
        if (candidates == null || candidates.isEmpty() || candidates.size() > 8) {
            throw new IllegalArgumentException("One to eight direct candidates are required");
        }
        List<Map<String, Object>> result = new ArrayList<>(candidates.size());
        for (P2pCandidate candidate : candidates) result.add(candidate.toMap());
        return result;
    }

    /**
     * Server-side candidates: 1–8 entries, each a string-keyed object. If fromMap throws
     * IllegalArgumentException, it is converted to the generic IOException.
     */
    private static List<P2pCandidate> candidates(Object raw) throws IOException {
        if (!(raw instanceof List) || ((List<?>) raw).isEmpty() || ((List<?>) raw).size() > 8) {
            throw invalidResponse();
        }
        List<P2pCandidate> candidates = new ArrayList<>();
        try {
            for (Object item : (List<?>) raw) candidates.add(P2pCandidate.fromMap(object(item)));
        } catch (IllegalArgumentException error) {
            throw invalidResponse();
        }
        return immutableList(candidates);
    }

    /**
     * The empty check must come first because EnumSet.copyOf rejects an empty non-EnumSet
     * collection. Names come out in enum declaration order, not caller order.
     */
    private static List<String> permissionNames(Set<Permission> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            throw new IllegalArgumentException("At least one session permission is required");
        }
        EnumSet<Permission> ordered = EnumSet.copyOf(permissions);
        if (ordered.contains(Permission.REMOTE_CONTROL)) {
            // Remote control implies view.
            ordered.add(Permission.VIEW);
        }
        List<String> result = new ArrayList<>(ordered.size());
        for (Permission permission : ordered) result.add(permission.name());
        return result;
    }

    /**
     * An expected length of -1 switches base64 to the 64–192 byte range used for public keys.
     */
    private static String publicKey(String value) {
        return base64(value, -1, "public key");
    }

    /**
     * Used for server data, so the IllegalArgumentException for bad input becomes an IOException.
     */
    private static String responsePublicKey(String value) throws IOException {
        try {
            return publicKey(value);
        } catch (IllegalArgumentException error) {
            throw invalidResponse();
        }
    }

    /**
     * Accepts only the unpadded URL-safe alphabet before decoding. A non-negative expectedLength
     * demands that exact byte count; a negative one applies the 64–192 range.
     */
    private static String base64(String value, int expectedLength, String label) {
        try {
            if (value == null || !value.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException();
            }
            byte[] bytes = Base64Url.decode(value);
            if (expectedLength >= 0 && bytes.length != expectedLength) {
                throw new IllegalArgumentException();
            }
            if (expectedLength < 0 && (bytes.length < 64 || bytes.length > 192)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid " + label, error);
        }
    }

    /**
     * Same alphabet check as base64, but the decoded length may fall anywhere within minimum to
     * maximum inclusive.
     */
    private static String base64Range(
            String value, int minimum, int maximum, String label) {
        try {
            if (value == null || !value.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException();
            }
            int length = Base64Url.decode(value).length;
            if (length < minimum || length > maximum) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid " + label, error);
        }
    }

    /**
     * Instance IDs are 8–96 characters drawn from letters, digits and . _ : -.
     */
    private static String identifier(String value) {
        String text = required(value, 8, 96);
        if (!text.matches("[A-Za-z0-9._:-]{8,96}")) {
            throw new IllegalArgumentException("Invalid instance ID");
        }
        return text;
    }

    /**
     * Reads a session ID from a response. The length is checked first, then the pattern, and a
     * failed pattern becomes an IOException.
     */
    private static String sessionId(Map<String, Object> object) throws IOException {
        String value = string(object, "sessionId", 22, 22);
        try {
            validateSessionId(value);
        } catch (IllegalArgumentException error) {
            throw invalidResponse();
        }
        return value;
    }

    /**
     * A session ID is exactly 22 URL-safe base64 characters.
     */
    private static void validateSessionId(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{22}")) {
            throw new IllegalArgumentException("Invalid signaling session ID");
        }
    }

    private static void validateDeviceId(String deviceId) {
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Device ID must contain nine digits");
        }
    }

    private static void checkWait(int waitSeconds) {
        if (waitSeconds < 0 || waitSeconds > 25) {
            throw new IllegalArgumentException("Invalid poll wait");
        }
    }

    /**
     * A token is 22–512 characters of the URL-safe alphabet. Nothing checks that it decodes.
     */
    private static String token(Map<String, Object> object, String key) throws IOException {
        String value = string(object, key, 22, 512);
        if (!value.matches("[A-Za-z0-9_-]+")) throw invalidResponse();
        return value;
    }

    /**
     * Checking every key first is what makes the unchecked cast to Map<String, Object> hold.
     */
    private static Map<String, Object> object(Object value) throws IOException {
        if (!(value instanceof Map)) throw invalidResponse();
        for (Object key : ((Map<?, ?>) value).keySet()) {
            if (!(key instanceof String)) throw invalidResponse();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> object = (Map<String, Object>) value;
        return object;
    }

    private static List<Object> list(
            Map<String, Object> parent, String key, int minimum, int maximum) throws IOException {
        Object value = parent.get(key);
        if (!(value instanceof List)
                || ((List<?>) value).size() < minimum
                || ((List<?>) value).size() > maximum) {
            throw invalidResponse();
        }
        // Returns a copy, so callers can iterate without touching the parsed map.
        return new ArrayList<>((List<?>) value);
    }

    private static String string(
            Map<String, Object> parent, String key, int minimum, int maximum) throws IOException {
        Object value = parent.get(key);
        if (!(value instanceof String)
                || ((String) value).length() < minimum
                || ((String) value).length() > maximum) {
            throw invalidResponse();
        }
        return (String) value;
    }

    private static String optionalString(
            Map<String, Object> parent, String key, int maximum) throws IOException {
        Object value = parent.get(key);
        // Absent and explicit null are both treated as "".
        if (value == null) return "";
        if (!(value instanceof String) || ((String) value).length() > maximum) {
            throw invalidResponse();
        }
        return (String) value;
    }

    private static long number(Map<String, Object> parent, String key) throws IOException {
        Object value = parent.get(key);
        // Fractional numbers are rejected: 1.5 has doubleValue 1.5 but longValue 1, so the values
        // differ.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw invalidResponse();
        }
        return ((Number) value).longValue();
    }

    private static int integer(
            Map<String, Object> parent, String key, int minimum, int maximum) throws IOException {
        long value = number(parent, key);
        // The range is checked on the long before the cast, so the int conversion cannot truncate.
        if (value < minimum || value > maximum) throw invalidResponse();
        return (int) value;
    }

    private static boolean bool(Map<String, Object> parent, String key) throws IOException {
        Object value = parent.get(key);
        if (!(value instanceof Boolean)) throw invalidResponse();
        return (Boolean) value;
    }

    private static boolean optionalBoolean(
            Map<String, Object> parent, String key, boolean fallback) throws IOException {
        Object value = parent.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Boolean)) throw invalidResponse();
        return (Boolean) value;
    }

    /**
     * Bounds apply to the raw length with no trimming, and every failure carries the same generic
     * message.
     */
    private static String required(String value, int minimum, int maximum) {
        if (value == null || value.length() < minimum || value.length() > maximum) {
            throw new IllegalArgumentException("Invalid required value");
        }
        return value;
    }

    /**
     * Returns a new exception each time; callers throw it themselves.
     */
    private static IOException invalidResponse() {
        return new IOException("The signaling service returned an invalid response");
    }

    /**
     * Raised for non-2xx replies. It carries the HTTP status and the server's error code, or a
     * synthesized "http_<status>" code.
     */
    public static final class SignalingException extends IOException {
        private final int status;
        private final String code;

        SignalingException(int status, String code, String message) {
            super(message == null || message.trim().isEmpty()
                    ? "Signaling request failed" : message);
            this.status = status;
            this.code = code;
        }

        public int status() {
            return status;
        }

        public String code() {
            return code;
        }
    }

    /**
     * Copying before wrapping means later changes to the source list do not show through.
     */
    private static <T> List<T> immutableList(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Arguments alternate key and value, and an odd count throws. Keys are cast to String, and
     * insertion order is kept in the body.
     */
    private static Map<String, Object> mapOf(Object... values) {
        if ((values.length & 1) != 0) {
            throw new IllegalArgumentException("Invalid map entries");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            map.put((String) values[index], values[index + 1]);
        }
        return map;
    }
}
