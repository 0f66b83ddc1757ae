package com.dratara.controller;
import com.dratara.p2p.ClientStatusFailurePolicy;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.WebRtcDataDescription;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

final class PortalClient {
    private final WindowsExplicitMutationHttp63 explicitMutations63 = new WindowsExplicitMutationHttp63();
    private final String baseUrl;
    /**
     * The connect timeout is separate from the per-request timeouts of 35 seconds for GETs and 25
     * seconds for POSTs.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(12))
            .build();
    private final Set<CompletableFuture<HttpResponse<String>>> signalingWaits = ConcurrentHashMap.newKeySet();
    private final AtomicLong signalingWaitGeneration = new AtomicLong();

    record SignalingSession(String sessionId, String deviceId, String status, String punchToken, String guestToken,
                            List<P2pCandidate> hostCandidates, String hostPublicKey, String hostNonce, long expiresAt,
                            boolean nativeHostEvents) {
        /**
         * Sessions built without the flag are treated as non-native.
         */
        SignalingSession(String sessionId, String deviceId, String status, String punchToken, String guestToken,
                         List<P2pCandidate> hostCandidates, String hostPublicKey, String hostNonce, long expiresAt) {
            this(sessionId, deviceId, status, punchToken, guestToken, hostCandidates, hostPublicKey, hostNonce, expiresAt, false);
        }
    }

    // Marks connect, timeout and name-resolution failures; the original exception is kept as cause.
    static final class ApiTransportException extends IOException {
        ApiTransportException(IOException cause) { super(cause.getMessage(), cause); }
    }

    static final class PortalException extends IOException {
        final int status;
        final String code;
        String code() { return code; }
        /**
         * Without a code, the code is the empty string.
         */
        PortalException(int status, String message) { this(status, message, ""); }
        PortalException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private Map<String, Object> get(String path, String token) throws Exception {
        return object(getValue(path, token));
    }

    private Map<String, Object> getSignaling(String path, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(35)).header("Accept", "application/json").GET();
        if (token != null) b.header("Authorization", "Bearer " + token);
        return object(responseValue(sendSignaling(b.build())));
    }

    /**
     * This uses the same timeout and cancellation tracking as getSignaling.
     */
    private Map<String, Object> getSignalingWait(String path, String token) throws Exception {
        return getSignaling(path, token);
    }

    private Map<String, Object> postSignaling(String path, String token, Map<String, Object> body) throws Exception {
        return responseObject(sendSignaling(signalingPost(path, token, body)));
    }

    private HttpRequest signalingPost(String path, String token, Map<String, Object> body) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b.build();
    }

    // Pending requests are tracked so cancelSignalingWaits can abort them; a request
    // registered while a cancellation was in progress is cancelled at once.
    private HttpResponse<String> sendSignaling(HttpRequest request) throws Exception {
        // The generation is read before the request starts. If cancelSignalingWaits runs between
        // this read and the add below, its loop may miss this future, but the changed generation
        // still cancels it.
        long generation = signalingWaitGeneration.get();
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(
                request, HttpResponse.BodyHandlers.ofString());
        signalingWaits.add(future);
        // This check must follow the add. The other order leaves a window where a cancellation
        // neither sees the future in the set nor changes the generation after it was read.
        if (generation != signalingWaitGeneration.get()) future.cancel(true);
        try { return future.get(); }
        catch (InterruptedException exception) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IOException("The signaling request was interrupted", exception);
        } catch (CancellationException exception) {
            throw new IOException("The signaling request was cancelled after a route change", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // A failure whose cause message contains "cancel" in any case counts as a route-change
            // cancellation, just like a cancelled future.
            if (future.isCancelled() || cause != null && cause.getMessage() != null
                    && cause.getMessage().toLowerCase(Locale.ROOT).contains("cancel")) {
                throw new IOException("The signaling request was cancelled after a route change", cause);
            }
            if (cause instanceof Exception throwable) {
                // Only IOException causes are classified into ApiTransportException. Other
                // Exception causes are rethrown unchanged, and non-Exception causes are wrapped.
                if (throwable instanceof IOException ioException) throw classifyApiTransport(ioException);
                throw throwable;
            }
            throw new IOException("The signaling request failed", cause);
        } finally { signalingWaits.remove(future); }
    }

    void cancelSignalingWaits() {
        signalingWaitGeneration.incrementAndGet();
        // Iteration over the concurrent key set is weakly consistent, so a future added during
        // this loop can be missed. The generation bump above covers that case.
        for (CompletableFuture<HttpResponse<String>> active : signalingWaits) active.cancel(true);
    }

    int activeSignalingWaitCountForTest() { return signalingWaits.size(); }

    private Object getValue(String path, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(35)).header("Accept", "application/json").GET();
        if (token != null) b.header("Authorization", "Bearer " + token);
        // This blocking send is not registered in signalingWaits, so cancelSignalingWaits cannot
        // abort it.
        try { return responseValue(client.send(b.build(), HttpResponse.BodyHandlers.ofString())); }
        catch (IOException exception) { throw classifyApiTransport(exception); }
    }

    private Map<String, Object> post(String path, String token, Map<String, Object> body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        try { return responseObject(client.send(b.build(), HttpResponse.BodyHandlers.ofString())); }
        catch (IOException exception) { throw classifyApiTransport(exception); }
    }

    private Map<String, Object> explicitMutationPost63(String path, String token,
                                                       Map<String, Object> body,
                                                       BooleanSupplier shouldContinue,
                                                       WindowsExplicitMutationHttp63.Purpose purpose)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return responseObject(explicitMutationSend63(request.build(), shouldContinue, purpose));
    }

    private HttpResponse<String> explicitMutationSend63(
            HttpRequest request, BooleanSupplier shouldContinue,
            WindowsExplicitMutationHttp63.Purpose purpose) throws Exception {
        try {
            // Transport failures here are classified the same way as ordinary requests.
            return explicitMutations63.send(client, request, shouldContinue, purpose);
        } catch (IOException exception) {
            throw classifyApiTransport(exception);
        }
    }

    private static Map<String, Object> responseObject(HttpResponse<String> response) throws IOException {
        return object(responseValue(response));
    }

    private static Object responseValue(HttpResponse<String> response) throws IOException {
        final Object parsed;
        try { parsed = Json.parse(response.body()); }
        catch (IllegalArgumentException exception) {
            // An unparseable body on a 2xx status is a plain IOException. On any other status it
            // is a PortalException with a generic message and an empty code.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                throw new IOException("The portal returned invalid data (HTTP " + response.statusCode() + ")");
            }
            throw new PortalException(response.statusCode(), "Portal request failed");
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            Object message = parsed instanceof Map<?, ?> body ? body.get("message") : null;
            // For a JSON object body, a missing "error" key gives the code text "null" through
            // String.valueOf. A non-object body gives an empty code.
            throw new PortalException(response.statusCode(),
                    message instanceof String value ? value : "Portal request failed",
                    parsed instanceof Map<?, ?> body ? String.valueOf(body.get("error")) : "");
        }
        return parsed;
    }

    private static Map<String, Object> object(Object value) throws IOException {
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                // Entries with non-String keys are dropped, and insertion order is kept in the
                // copy.
                if (entry.getKey() instanceof String key) result.put(key, entry.getValue());
            }
            return result;
        }
        throw new IOException("Expected a JSON object");
    }

    private static String string(Map<String, Object> source, String key) throws IOException {
        if (source.get(key) instanceof String value) return value;
        throw new IOException("Missing portal field: " + key);
    }

    private static String optionalString(Map<String, Object> source, String key) {
        return source.get(key) instanceof String value ? value : "";
    }

    private static boolean bool(Map<String, Object> source, String key) {
        return Boolean.TRUE.equals(source.get(key));
    }

    private static boolean optionalBool(Map<String, Object> source, String key, boolean fallback) {
        return source.get(key) instanceof Boolean value ? value : fallback;
    }

    private static Set<String> stringSet(Object value) {
        Set<String> values = new LinkedHashSet<>();
        if (value instanceof List<?> list) {
            for (Object item : list) if (item instanceof String text) values.add(text);
        }
        // Non-string items are skipped and duplicates collapse. The result is immutable, and a
        // non-list value gives an empty set.
        return Set.copyOf(values);
    }

    private static long number(Map<String, Object> source, String key) {
        // A missing or non-numeric value gives 0, and fractions are truncated toward zero.
        return source.get(key) instanceof Number value ? value.longValue() : 0L;
    }

    private static int exactInt(Map<String, Object> source, String key, int min, int max)
            throws IOException {
        if (!(source.get(key) instanceof Number number)) {
            throw new IOException("Missing portal field: " + key);
        }
        // Fractional values are rejected even when they fall in range. For example, 7.0 gives 7
        // but 7.5 fails. The range check is inclusive on both ends.
        if (number.doubleValue() != number.longValue()
                || number.longValue() < min || number.longValue() > max) {
            throw new IOException("The portal returned an invalid " + key);
        }
        return (int) number.longValue();
    }

    private static List<Map<String, Object>> candidateMaps(List<P2pCandidate> value) {
        // An empty list is allowed, but null or more than eight entries is a caller error.
        if (value == null || value.size() > 8) {
            throw new IllegalArgumentException("At most eight direct candidates are allowed");
        }
        List<Map<String, Object>> maps = new ArrayList<>(value.size());
        for (P2pCandidate candidate : value) maps.add(candidate.toMap());
        return List.copyOf(maps);
    }

    private static List<P2pCandidate> p2pCandidates(Object value) throws IOException {
        // A non-object item fails inside object() with an IOException. IllegalArgumentException
        // from fromMap is wrapped so callers see only IOException.
        if (!(value instanceof List<?> items) || items.size() > 8) {
            throw new IOException("The portal returned invalid direct candidates");
        }
        List<P2pCandidate> candidates = new ArrayList<>(items.size());
        try {
            for (Object item : items) candidates.add(P2pCandidate.fromMap(object(item)));
        } catch (IllegalArgumentException exception) {
            throw new IOException("The portal returned invalid direct candidates", exception);
        }
        return List.copyOf(candidates);
    }

    // Missing key means protocol 0; otherwise only 1 (or 0 when allowed) is accepted.
    private static int hostEventProtocol(Map<String, Object> source, String key, boolean optional)
            throws IOException {
        if (!source.containsKey(key)) return 0;
        Object value = source.get(key);
        // Only Integer or Long values pass; any other numeric type, such as Double, is rejected
        // here.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Invalid native event protocol");
        }
        // With optional false, a present key must be exactly 1. With optional true, 0 is also
        // accepted, and a missing key always returns 0.
        if (((Number) value).longValue() != 1L && (!optional || ((Number) value).longValue() != 0L)) {
            throw new IOException("Unsupported native event protocol");
        }
        return (int) ((Number) value).longValue();
    }

    static void requireOriginalGuestCreate63(SignalingSession session, String expected, long now) throws IOException {
        GuestSignalingReceipt63.requireCreated(guestReceiptSnapshot63(session), expected, now);
    }

    static void requireOriginalGuestPoll63(SignalingSession created, SignalingSession observed, long now)
            throws IOException {
        GuestSignalingReceipt63.requireObserved(guestReceiptSnapshot63(created), guestReceiptSnapshot63(observed), now);
    }

    private static GuestSignalingReceipt63.Snapshot guestReceiptSnapshot63(SignalingSession session) throws IOException {
        // hostCandidates is checked because its size is read below.
        if (session == null || session.hostCandidates() == null) {
            throw new IOException("Original guest signaling receipt is missing");
        }
        return new GuestSignalingReceipt63.Snapshot(session.sessionId(), session.deviceId(), session.status(),
                session.punchToken(), session.guestToken(), session.hostCandidates().size(),
                session.hostPublicKey(), session.hostNonce(), session.expiresAt(), session.nativeHostEvents());
    }

    // Both responses must be native sessions with the same identity and expiry, and no guest token.
    static void requireOriginalNativeSession(SignalingSession original, SignalingSession current) throws IOException {
        // The null checks come first so the accessors after them cannot fail. The current response
        // must also carry an empty guest token.
        if (original == null || current == null || !original.nativeHostEvents() || !current.nativeHostEvents()
                || !original.sessionId().equals(current.sessionId()) || !original.deviceId().equals(current.deviceId())
                || original.expiresAt() != current.expiresAt() || !current.guestToken().isEmpty()) {
            throw new IOException("Original native signaling response changed");
        }
    }

    private static SignalingOffer signalingOffer(Object value) throws IOException {
        // A null value means no offer is pending, and the caller gets null.
        if (value == null) return null;
        Map<String, Object> source = object(value);
        String sessionId = signalingSessionId(string(source, "sessionId"));
        boolean nativeEvents = hostEventProtocol(source, "nativeHostEventProtocol", false) == 1;
        // If browserRelay is present it must be a JSON boolean, so a string "true" is rejected.
        if (source.containsKey("browserRelay") && !(source.get("browserRelay") instanceof Boolean)) {
            throw new IOException("The portal returned an invalid browser relay marker");
        }
        boolean browserRelay = Boolean.TRUE.equals(source.get("browserRelay"));
        String browserTransport = "";
        String webrtcOfferSdp = "";
        if (source.containsKey("browserTransport")) {
            // Only the one transport name is accepted, and it cannot be combined with a true
            // browserRelay.
            if (!"WEBRTC_DIRECT_FIRST_V1".equals(source.get("browserTransport")) || browserRelay) {
                throw new IOException("The portal returned an invalid browser transport mode");
            }
            browserTransport = "WEBRTC_DIRECT_FIRST_V1";
            Map<String, Object> offer = object(source.get("webrtc"));
            // The webrtc object must have exactly the keys type and sdp, and type must be "offer".
            if (!offer.keySet().equals(Set.of("type", "sdp")) || !"offer".equals(offer.get("type"))) {
                throw new IOException("The portal returned an invalid gathered WebRTC offer");
            }
            webrtcOfferSdp = string(offer, "sdp");
            WebRtcDataDescription.require(webrtcOfferSdp, true);
            // Direct offers apply the same byte-length checks as native offers below.
            requireSignalingBytes(sessionId, 16);
            requireSignalingBytes(string(source, "punchToken"), 32);
            requireSignalingBytes(string(source, "controllerPublicKey"), 91);
        } else if (source.containsKey("webrtc")) {
            throw new IOException("The portal returned an unbound WebRTC description");
        }
        boolean browserDirect = !browserTransport.isEmpty();
        List<P2pCandidate> candidates = p2pCandidates(source.get("controllerCandidates"));
        Set<String> requestedPermissions = stringSet(source.get("requestedPermissions"));
        // A missing or blank accessMode defaults to SAVED_ACCOUNT.
        String accessMode = optionalString(source, "accessMode").isBlank() ? "SAVED_ACCOUNT" : optionalString(source, "accessMode");
        boolean artifactBound = optionalBool(source, "requiresHostApproval", false);
        // Classic offers need at least one candidate, while relay and direct offers must carry
        // none.
        if (!browserRelay && !browserDirect && candidates.isEmpty()) {
            throw new IOException("The portal returned incomplete direct candidates");
        }
        if (browserRelay) {
            // A relay offer must spell out accessMode SAVED_ACCOUNT itself, because the
            // blank-to-default fallback above is not used here. The raw list must have exactly two
            // entries, so ["VIEW", "VIEW", "REMOTE_CONTROL"] fails even though its set matches.
            if (!candidates.isEmpty() || !"SAVED_ACCOUNT".equals(source.get("accessMode"))
                    || artifactBound || source.containsKey("requiresHostApproval")
                    && !(source.get("requiresHostApproval") instanceof Boolean)
                    || !(source.get("requestedPermissions") instanceof List<?> requested)
                    || requested.size() != 2 || !requestedPermissions.equals(Set.of("VIEW", "REMOTE_CONTROL"))) {
                throw new IOException("The portal returned an invalid browser relay offer");
            }
        }
        if (browserDirect) {
            // A direct offer allows requiresHostApproval only when absent or false, and it needs a
            // controllerInstanceId of 8 to 96 characters from the given set.
            if (!candidates.isEmpty() || !"SAVED_ACCOUNT".equals(source.get("accessMode")) || artifactBound
                    || source.containsKey("requiresHostApproval") && !Boolean.FALSE.equals(source.get("requiresHostApproval"))
                    || !(source.get("requestedPermissions") instanceof List<?> requested) || requested.size() != 2
                    || !requestedPermissions.equals(Set.of("VIEW", "REMOTE_CONTROL"))
                    || !string(source, "controllerInstanceId").matches("[A-Za-z0-9._-]{8,96}")) {
                throw new IOException("The portal returned an invalid browser direct offer");
            }
        }
        if (nativeEvents) {
            // A native offer may take the defaulted accessMode, unlike relay and direct. A raw
            // list size equal to the set size rules out duplicates and non-string entries. VIEW
            // and REMOTE_CONTROL are required, and FILE_TRANSFER is the only extra allowed.
            if (browserRelay || browserDirect || source.containsKey("browserRelay") || source.containsKey("browserTransport")
                    || source.containsKey("webrtc") || !"SAVED_ACCOUNT".equals(accessMode) || artifactBound
                    || source.containsKey("requiresHostApproval") && !Boolean.FALSE.equals(source.get("requiresHostApproval"))
                    || !(source.get("requestedPermissions") instanceof List<?> requested)
                    || requested.size() != requestedPermissions.size()
                    || !requestedPermissions.containsAll(Set.of("VIEW", "REMOTE_CONTROL"))
                    || !Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER").containsAll(requestedPermissions)
                    || !string(source, "controllerInstanceId").matches("[A-Za-z0-9._-]{8,96}")) {
                throw new IOException("Invalid original native Host offer");
            }
            requireSignalingBytes(sessionId, 16);
            requireSignalingBytes(string(source, "punchToken"), 32);
            requireSignalingBytes(string(source, "controllerPublicKey"), 91);
        }
        // punchToken, controllerInstanceId and controllerPublicKey are required for every offer
        // kind; a missing one throws.
        return new SignalingOffer(sessionId, string(source, "punchToken"),
                string(source, "controllerInstanceId"),
                candidates, string(source, "controllerPublicKey"), requestedPermissions,
                !browserDirect && !nativeEvents ? number(source, "expiresAt") : exactSignalingExpiry(source.get("expiresAt")),
                accessMode,
                artifactBound, browserRelay, browserTransport, webrtcOfferSdp, nativeEvents);
    }

    OwnedHostIdentityUpgradeChallenge59 prepareExistingOwnedIdentityUpgrade59(
            String deviceId, String hostPublicKey, String publicKeyAlgorithm,
            long aioDeviceSequence, String hostRootAlgorithm, String hostRootPublicKey,
            String hostRootMaterial,
            WindowsGuestHostStore.ExistingOriginalSigningIdentity59 originalIdentity,
            BooleanSupplier shouldContinue) throws Exception {
        // This always throws, whatever arguments are passed.
        throw new IOException("Explicit existing Host identity upgrade is unavailable");
    }

    private static String upgradeText59(Map<?, ?> response, String key)
            throws IOException {
        Object value = response.get(key);
        // Text over 1024 characters, or text containing a NUL character, is rejected.
        if (!(value instanceof String text) || text.length() > 1024
                || text.indexOf('\0') >= 0) {
            throw new IOException("Invalid original Host upgrade text");
        }
        return text;
    }

    private static long upgradeLong59(Map<?, ?> response, String key)
            throws IOException {
        Object value = response.get(key);
        // Only a boxed Long passes; any other Number type is rejected.
        if (!(value instanceof Long number)) {
            throw new IOException("Invalid original Host upgrade integer");
        }
        return number;
    }

    private static String upgradeUuid59(String value) throws IOException {
        try {
            // The round trip accepts only the canonical lowercase, hyphenated form. Uppercase hex
            // or shortened groups fail even when UUID.fromString parses them.
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid original Host upgrade UUID", error);
        }
    }

    private static String upgradeHash59(String value) throws IOException {
        try {
            // 32 bytes encode to ceil(32 * 4 / 3) = 43 unpadded base64url characters.
            if (value == null || value.length() != 43) {
                throw new IllegalArgumentException();
            }
            byte[] raw = Base64.getUrlDecoder().decode(value);
            // The re-encode comparison rejects strings whose last character carries nonzero spare
            // bits, so only the canonical text for the 32 bytes passes.
            if (raw.length != 32 || !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(raw).equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid original Host upgrade hash", error);
        }
    }

    private static String upgradeDigestBytes59(byte[] value) throws Exception {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(value));
        } finally {
            // The caller's array is zeroed even when hashing fails, so it cannot be reused after
            // this call.
            Arrays.fill(value, (byte) 0);
        }
    }

    private static String upgradeRequestDigest59(
            String deviceId, String hostPublicKey, String publicKeyAlgorithm,
            String nonce, String transportRootKeyDigest,
            String originalAuthority, String hostRootMaterial, String targetHostId,
            long expiresAt) throws Exception {
        // Each field is written as its UTF-8 byte length, a colon, the value and a newline. For
        // example, "abc" becomes "3:abc\n" and "é" becomes "2:é\n", so field boundaries cannot
        // shift between values.
        StringBuilder text = new StringBuilder(
                "FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE-REQUEST/1\n");
        for (String value : new String[] {
                deviceId, hostPublicKey, publicKeyAlgorithm, nonce,
                transportRootKeyDigest, originalAuthority, hostRootMaterial,
                targetHostId, Long.toString(expiresAt)
        }) {
            text.append(value.getBytes(StandardCharsets.UTF_8).length)
                    .append(':').append(value).append('\n');
        }
        // The result is 64 uppercase hex characters, two for each of the 32 digest bytes.
        return HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-256").digest(
                        text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static SignalingSession signalingSession(Map<String, Object> source, boolean requirePunchToken)
            throws IOException {
        // A missing or non-string punch token becomes "", which fails the blank check when one is
        // required.
        String punchToken = optionalString(source, "punchToken");
        if (requirePunchToken && punchToken.isBlank()) {
            throw new IOException("The portal did not return a direct-session punch token");
        }
        boolean nativeEvents = hostEventProtocol(source, "nativeHostEventProtocol", false) == 1;
        if (nativeEvents) {
            requireSignalingBytes(signalingSessionId(string(source, "sessionId")), 16);
            // Native sessions need a nine-digit deviceId, one of three statuses, and no browser
            // relay, transport or WebRTC keys.
            if (!string(source, "deviceId").matches("[0-9]{9}") || !optionalString(source, "guestToken").isEmpty()
                    || !Set.of("WAITING_FOR_HOST", "ANSWERED", "CLOSED").contains(string(source, "status"))
                    || source.containsKey("browserRelay") || source.containsKey("browserTransport")
                    || source.containsKey("webrtc")) {
                throw new IOException("Invalid original native signaling session");
            }
            // The punch token length is checked only when the caller requires one.
            if (requirePunchToken) requireSignalingBytes(punchToken, 32);
            // Host key and nonce lengths are enforced only once the status is ANSWERED.
            if ("ANSWERED".equals(source.get("status"))) {
                requireSignalingBytes(string(source, "hostPublicKey"), 91);
                requireSignalingBytes(string(source, "hostNonce"), 32);
            }
        }
        return new SignalingSession(signalingSessionId(string(source, "sessionId")), string(source, "deviceId"),
                string(source, "status"), punchToken, optionalString(source, "guestToken"),
                p2pCandidates(source.getOrDefault("hostCandidates", List.of())),
                optionalString(source, "hostPublicKey"), optionalString(source, "hostNonce"),
                nativeEvents ? exactSignalingExpiry(source.get("expiresAt")) : number(source, "expiresAt"),
                nativeEvents);
    }

    // Session IDs are exactly 22 URL-safe base64 characters.
    private static String signalingSessionId(String value) throws IOException {
        if (value == null || !value.matches("[A-Za-z0-9_-]{22}")) {
            throw new IOException("The portal returned an invalid signaling session ID");
        }
        return value;
    }

    // Malformed event names collapse to "unspecified".
    private static String normalizePresenceEvent(String value) {
        return value != null && value.matches("[a-z][a-z0-9_]{0,31}") ? value : "unspecified";
    }

    // Walks at most 16 causes looking for a transport failure or a portal status worth rechecking.
    static boolean serviceStatusRecheckSuggested(Throwable throwable) {
        for (int depth = 0; throwable != null && depth < 16; depth += 1, throwable = throwable.getCause()) {
            if (throwable instanceof PortalException portal
                    && ClientStatusFailurePolicy.shouldRecheck(portal.status, false)) return true;
            if (throwable instanceof ApiTransportException) return true;
        }
        return false;
    }

    private static IOException classifyApiTransport(IOException exception) {
        // HttpTimeoutException covers both request timeouts and its connect-timeout subclass. All
        // other IOExceptions pass through unchanged.
        if (exception instanceof ConnectException || exception instanceof SocketTimeoutException
                || exception instanceof UnknownHostException
                || exception instanceof HttpTimeoutException) {
            return new ApiTransportException(exception);
        }
        return exception;
    }

}
