/*
 * Sends one single-use POST to a host's signaling events endpoint and hands the event stream it
 * gets back to HostEventStreamReader. The public constructor gets a connection right away. The two
 * browser factories instead check a challenge id and proof, or a protocol-2 registration map, and
 * open the connection only when consumption starts. The consumed and retired flags are guarded by
 * the channel's monitor: they let at most one consume call go ahead and make every currency check
 * fail once close() runs. Browser attempts record each failure and which close steps returned, and
 * expose this through a read-only observation once cleanup has finished.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class HostEventChannel implements AutoCloseable {
    /**
     * Set only by the public path. It is null for both browser factories, which open their
     * connection inside the consume step instead.
     */
    private final HttpURLConnection originalConnection;
    /**
     * Built once at construction from checked fields. It is sent in fixed-length streaming mode,
     * with the length equal to its size.
     */
    private final byte[] body;
    /**
     * Per-attempt browser state, null on the public path; whether it is present decides if
     * consume() and close() take the browser branch.
     */
    private final BrowserOriginal59 originalBrowser59;
    /**
     * consumed flips once when an attempt starts, and retired flips when it ends or close() runs.
     * Both are read and written under the channel's monitor, and current() is true only between
     * the two.
     */
    private boolean consumed;
    private boolean retired;

    public HostEventChannel(String origin, String deviceToken, String deviceId,
            String instanceId, List<String> supports) throws IOException {
        this(connection(origin, deviceId), deviceToken, instanceId, supports);
    }
    /**
     * Takes a connection that is already opened but not connected. It checks identity, then builds
     * the body and configures the connection.
     */
    HostEventChannel(HttpURLConnection connection, String deviceToken, String instanceId,
            List<String> supports) {
        if (connection == null) throw new NullPointerException();
        originalConnection = connection;
        originalBrowser59 = null;
        // The token must match the 43-character pattern and pass isDeviceToken. The instance id
        // allows 8 to 96 characters from a set with no quote or backslash, so the JSON below can
        // embed it without escaping.
        if (deviceToken == null || !deviceToken.matches("[A-Za-z0-9_-]{43}") ||
                !isDeviceToken(deviceToken) ||
                instanceId == null || !instanceId.matches("[A-Za-z0-9._-]{8,96}") ||
                supports == null || supports.isEmpty() || supports.size() > 4) {
            throw new IllegalArgumentException("Exact Host event identity required");
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String feature : supports) {
            // Each feature must be 1 to 40 lowercase letters, digits or hyphens. A false return
            // from add() marks a duplicate, so a list with udp-p2p-v1 twice is rejected rather
            // than collapsed.
            if (feature == null || !feature.matches("[a-z0-9-]{1,40}") || !unique.add(feature)) {
                throw new IllegalArgumentException("Exact Host features required");
            }
        }
        // At least one transport feature must be listed, so a list holding only well-formed but
        // unrelated names still fails.
        if (!unique.contains("udp-p2p-v1") && !unique.contains("browser-webrtc-v1")) {
            throw new IllegalArgumentException("An actual Host session transport is required");
        }
        // Example: instanceId node-0001 with supports [udp-p2p-v1] gives
        // {"instanceId":"node-0001","supports":["udp-p2p-v1"],"eventProtocol":1,"licenseGuardProtocol":1},
        // and the LinkedHashSet keeps the caller's feature order.
        StringBuilder bodyText = new StringBuilder("{\"instanceId\":\"")
                .append(instanceId).append("\",\"supports\":[");
        boolean first = true;
        for (String feature : unique) {
            if (!first) bodyText.append(',');
            first = false;
            bodyText.append('"').append(feature).append('"');
        }
        // ASCII is enough because every inserted character passed the character classes above.
        body = bodyText.append("],\"eventProtocol\":1,\"licenseGuardProtocol\":1}")
                .toString().getBytes(StandardCharsets.US_ASCII);
        // The connect timeout is 8 seconds and the read timeout 45 seconds. With redirects off, a
        // 3xx answer reaches the status check in consume() and becomes a ResponseException instead
        // of being followed.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
    }

    // Browser-only listener that attaches with a challenge id and proof.
    public static HostEventChannel prepareBrowserOriginal59(String serviceOrigin,
            String deviceToken, String deviceId, String instanceId,
            List<String> supports, String challengeId, String challengeProof) {
        // The device id is checked and turned into the events URL before the constructor checks
        // the body fields, so a bad device id fails first.
        return new HostEventChannel(browserTarget59(serviceOrigin, deviceId), deviceToken,
                instanceId, supports, challengeId, challengeProof);
    }

    private HostEventChannel(URI target, String deviceToken, String instanceId,
            List<String> supports, String challengeId, String challengeProof) {
        // Only the single feature browser-webrtc-v1 is accepted. List.equals compares elements, so
        // any list holding exactly that one string passes.
        if (deviceToken == null || !isDeviceToken(deviceToken) ||
                instanceId == null || !instanceId.matches("[A-Za-z0-9._-]{8,96}") ||
                !List.of("browser-webrtc-v1").equals(supports) ||
                challengeId == null || challengeProof == null) {
            throw new IllegalArgumentException("Exact original browser attach fields required");
        }
        // UUID.fromString accepts forms such as uppercase hex, but toString prints the lowercase
        // canonical form, so the comparison admits only canonical text. Malformed text throws
        // IllegalArgumentException from fromString.
        if (!UUID.fromString(challengeId).toString().equals(challengeId)) {
            throw new IllegalArgumentException("Exact original listener challenge required");
        }
        byte[] proof;
        try {
            // A decode failure is rethrown with a uniform message, with the original kept as the
            // cause.
            proof = Base64Url.decode(challengeProof);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Canonical listener proof required", error);
        }
        // The proof must decode to 64 to 80 bytes and be exactly the text encode produces for
        // those bytes.
        if (proof.length < 64 || proof.length > 80 ||
                !challengeProof.equals(Base64Url.encode(proof))) {
            throw new IllegalArgumentException("Canonical listener proof required");
        }
        // No connection exists yet; consumeBrowserOriginal59 opens it from the target URI.
        originalConnection = null;
        // The challenge id and proof come after the two protocol numbers, and every inserted value
        // has passed the checks above.
        body = ("{\"instanceId\":\"" + instanceId
                + "\",\"supports\":[\"browser-webrtc-v1\"],\"eventProtocol\":1,"
                + "\"licenseGuardProtocol\":1,\"challengeId\":\"" + challengeId
                + "\",\"proof\":\"" + challengeProof + "\"}")
                .getBytes(StandardCharsets.US_ASCII);
        originalBrowser59 =
                new BrowserOriginal59(target, deviceToken, challengeId);
    }

    // Protocol 2 listener whose registration map is sent as the request body.
    public static HostEventChannel prepareRegisteredOriginal61(String serviceOrigin,
            String deviceToken, Map<String, Object> register) {
        // registeredText61 reads deviceId before the constructor runs. So a null map, or a missing
        // or non-text deviceId, fails there, and browserTarget59 then requires nine digits.
        return new HostEventChannel(browserTarget59(serviceOrigin,
                registeredText61(register, "deviceId")), deviceToken, register);
    }
    private HostEventChannel(URI target, String deviceToken, Map<String, Object> register) {
        // The key set must equal these ten names exactly, so one missing key or one extra key
        // fails.
        if (!isDeviceToken(deviceToken) || register == null ||
                !register.keySet().equals(Set.of("protocol", "deviceId",
                "identityKeyHash", "coldChallengeId", "instanceId", "supports",
                "eventProtocol", "licenseGuardProtocol", "challengeId", "proof"))) {
            throw new IllegalArgumentException("Exact protocol2 registered listener fields required");
        }
        // Numbers must be boxed as Long or Integer, so a Double 2.0 is rejected even though its
        // value matches; protocol must equal 2.
        if (!(register.get("protocol") instanceof Long ||
                register.get("protocol") instanceof Integer) ||
                ((Number) register.get("protocol")).longValue() != 2L ||
                !List.of("browser-webrtc-v1").equals(register.get("supports"))) {
            throw new IllegalArgumentException("Exact protocol2 features required");
        }
        // Both version fields must be integral and equal to 1.
        for (String key : List.of("eventProtocol", "licenseGuardProtocol")) {
            if (!(register.get(key) instanceof Long || register.get(key) instanceof Integer) ||
                    ((Number) register.get(key)).longValue() != 1L) {
                throw new IllegalArgumentException("Exact event and paid guard protocol required");
            }
        }
        String deviceId = registeredText61(register, "deviceId");
        String instanceId = registeredText61(register, "instanceId");
        if (!deviceId.matches("[0-9]{9}") ||
                !instanceId.matches("[A-Za-z0-9._-]{8,96}")) {
            throw new IllegalArgumentException("Exact original registered instance required");
        }
        // Both challenge ids get the same canonical UUID round trip.
        for (String key : List.of("challengeId", "coldChallengeId")) {
            String value = registeredText61(register, key);
            if (!UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException("Canonical challenge id required");
            }
        }
        String keyHash = registeredText61(register, "identityKeyHash");
        byte[] hashBytes = Base64Url.decode(keyHash);
        // The key hash must decode to exactly 32 bytes and re-encode to the same text.
        if (hashBytes.length != 32 || !Base64Url.encode(hashBytes).equals(keyHash)) {
            throw new IllegalArgumentException("Exact registered key hash required");
        }
        String proof = registeredText61(register, "proof");
        byte[] proofBytes = Base64Url.decode(proof);
        // The registered proof allows 60 to 80 bytes, a lower minimum than the 64 required on the
        // challenge path.
        if (proofBytes.length < 60 || proofBytes.length > 80 ||
                !Base64Url.encode(proofBytes).equals(proof)) {
            throw new IllegalArgumentException("Canonical original registered signature required");
        }
        originalConnection = null;
        // The body is the whole checked map written by MiniJson, and the attempt is tied to the
        // map's challengeId.
        body = MiniJson.write(register).getBytes(StandardCharsets.US_ASCII);
        originalBrowser59 = new BrowserOriginal59(target, deviceToken, registeredText61(register, "challengeId"));
    }
    /**
     * Returns a field only if it is a non-empty String of at most 512 characters with no CR or LF.
     * A null map, a missing key or a non-String value all raise the same IllegalArgumentException.
     */
    private static String registeredText61(Map<String, Object> register, String field) {
        Object value = register == null ? null : register.get(field);
        if (!(value instanceof String text) || text.isEmpty() || text.length() > 512 ||
                text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("Exact registered listener text required");
        }
        return text;
    }



    /**
     * Mutable state of one browser attempt. The consuming thread fills it in order: connection,
     * output, response, then reader. Each failure field records the stage where a throwable
     * occurred, and each Returned flag turns true only when that close or disconnect call returned
     * normally.
     */
    private static final class BrowserOriginal59 {
        final URI target;
        final String token;
        final String challengeId;
        /**
         * Volatile so that a thread calling requestBrowserTerminalOnly59 sees the reader published
         * by the consuming thread.
         */
        volatile HostEventStreamReader.BrowserRead59 terminalReader;
        HostEventStreamReader.BrowserBody59 terminalBody;
        URLConnection returnedConnection;
        HttpURLConnection connection;
        OutputStream output;
        InputStream response;
        final BrowserCloseObservation59 observation;
        Throwable bodyFailure, outputFailure, responseFailure, disconnectFailure;
        Throwable firstFailure;
        Throwable firstFatal;
        volatile boolean outputCloseReturned, responseCloseReturned, disconnectReturned, cleanupFinished;
        BrowserOriginal59(URI target, String token, String challengeId) {
            this.target = target; this.token = token;
            this.challengeId = challengeId;
            observation = new BrowserCloseObservation59(this);
        }
        /**
         * Keeps the first throwable seen, and separately the first fatal one (VirtualMachineError,
         * ThreadDeath or LinkageError). Example: the body write throws IOException, then
         * disconnect throws OutOfMemoryError; firstFailure stays the IOException and firstFatal
         * becomes the OutOfMemoryError.
         */
        synchronized void remember(Throwable failure) {
            if (firstFailure == null) firstFailure = failure;
            if (firstFatal == null &&
                    (failure instanceof VirtualMachineError ||
                    failure instanceof ThreadDeath ||
                    failure instanceof LinkageError)) firstFatal = failure;
        }
        /**
         * Prefers the fatal throwable so an earlier ordinary failure cannot hide it; in the
         * example above this returns the OutOfMemoryError.
         */
        synchronized Throwable selected() { return firstFatal != null ? firstFatal : firstFailure; }
    }

    /** Read-only view of how the cleanup of one original browser attempt ended. */
    public static final class BrowserCloseObservation59 {
        private final BrowserOriginal59 original;
        private BrowserCloseObservation59(BrowserOriginal59 original) {
            this.original = original;
        }
        /**
         * Each getter reports true only after cleanup has finished, the resource was actually
         * obtained, and its close call returned. An attempt that failed before getOutputStream
         * therefore reports false for output.
         */
        public boolean outputCloseReturned59() {
            return original.cleanupFinished && original.output != null && original.outputCloseReturned;
        }
        public boolean responseCloseReturned59() {
            return original.cleanupFinished && original.response != null && original.responseCloseReturned;
        }
        public boolean disconnectReturned59() {
            return original.cleanupFinished && original.connection != null && original.disconnectReturned;
        }
        /**
         * Unlike the flags, the failures are read without the cleanupFinished condition.
         */
        public Throwable firstFailure59() {
            return original.firstFailure;
        }
        public Throwable selectedFailure59() {
            return original.selected();
        }
        @Override public String toString() {
            return "BrowserCloseObservation59[original-Java-calls-only,not-reuse]";
        }
    }

    /**
     * Returns null on the public path and until the browser attempt's cleanup finishes, so callers
     * are not handed an observation mid-cleanup.
     */
    public BrowserCloseObservation59 originalBrowserCloseObservation59() {
        BrowserOriginal59 current = originalBrowser59;
        return current == null || !current.cleanupFinished ? null : current.observation;
    }

    /**
     * An identity check: true only for this channel's own observation object, and only after
     * cleanup has finished.
     */
    public boolean ownsBrowserObservation59(BrowserCloseObservation59 observation) {
        return originalBrowser59 != null && observation == originalBrowser59.observation &&
                originalBrowser59.cleanupFinished;
    }

    /**
     * Checks current() on both sides of the caller's supplier, so a close() that retires the
     * channel while the supplier runs is still seen.
     */
    private boolean browserCurrent59(BooleanSupplier isCurrent) {
        if (!current()) return false;
        return isCurrent.getAsBoolean() && current();
    }

    /**
     * Terminal entry: runs the browser attempt and returns the reader's explicit body, or throws.
     * A channel without browser state is refused.
     */
    public HostEventStreamReader.BrowserBody59 consumeBrowserTerminal59(
            BooleanSupplier isCurrent, HostEventStreamReader.Handler handler) throws IOException {
        if (originalBrowser59 == null) throw new IOException("Browser original required");
        return consumeBrowserOriginal59(isCurrent, handler, true);
    }

    /**
     * Valid only during a started, unretired browser attempt after the terminal reader has been
     * published. The reader is captured under the monitor and called outside it, so the call does
     * not hold the lock that close() and current() take.
     */
    public void requestBrowserTerminalOnly59() throws IOException {
        HostEventStreamReader.BrowserRead59 reader;
        synchronized (this) {
            if (originalBrowser59 == null || retired || !consumed ||
                    originalBrowser59.terminalReader == null) {
                throw new IOException("Exact original browser reader unavailable");
            }
            reader = originalBrowser59.terminalReader;
        }
        reader.requestTerminalOnly59();
    }

    /**
     * The non-terminal path ends by throwing, so no body is ever returned through this wrapper.
     */
    private void consumeBrowserOriginal59(BooleanSupplier isCurrent,
            HostEventStreamReader.Handler handler) throws IOException {
        consumeBrowserOriginal59(isCurrent, handler, false);
    }

    private HostEventStreamReader.BrowserBody59 consumeBrowserOriginal59(
            BooleanSupplier isCurrent, HostEventStreamReader.Handler handler,
            boolean terminal) throws IOException {
        Objects.requireNonNull(isCurrent);
        Objects.requireNonNull(handler);
        // Claims the single attempt; a second call, or one after close(), fails before any
        // connection is opened.
        synchronized (this) {
            if (consumed || retired) {
                throw new IOException("Original browser event attempt already held");
            }
            consumed = true;
        }
        BrowserOriginal59 current = originalBrowser59;
        // The reader gets this supplier as well, and it turns false as soon as close() on any
        // thread retires the channel.
        BooleanSupplier attemptCurrent = () -> browserCurrent59(isCurrent);
        try {
            requireCurrent(attemptCurrent);
            // The connection opens only after the first currency check. It is stored before
            // configuration so cleanup can disconnect it even if a setter throws; a non-HTTP
            // connection leaves it null and nothing is disconnected.
            current.returnedConnection = current.target.toURL().openConnection();
            if (!(current.returnedConnection instanceof HttpURLConnection typed)) {
                throw new IOException("Original browser event connection type differs");
            }
            current.connection = typed;
            current.connection.setConnectTimeout(8000);
            current.connection.setReadTimeout(45000);
            current.connection.setInstanceFollowRedirects(false);
            current.connection.setUseCaches(false);
            current.connection.setDoOutput(true);
            current.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            current.connection.setRequestProperty("Accept", "text/event-stream");
            current.connection.setRequestProperty("Authorization", "Bearer " + current.token);
            requireCurrent(attemptCurrent);
            current.connection.setRequestMethod("POST");
            // Fixed-length streaming declares the body size up front and streams the body instead
            // of buffering it.
            current.connection.setFixedLengthStreamingMode(body.length);
            current.output = current.connection.getOutputStream();
            // The inner finally closes the output whether or not the write succeeded. A close
            // failure is recorded, not thrown, so it cannot replace a write failure.
            try {
                requireCurrent(attemptCurrent);
                current.output.write(body);
                requireCurrent(attemptCurrent);
            } catch (IOException | RuntimeException | Error error) {
                current.bodyFailure = error;
                current.remember(error);
                throw error;
            } finally {
                try {
                    current.output.close();
                    current.outputCloseReturned = true;
                } catch (IOException | RuntimeException | Error error) {
                    current.outputFailure = error;
                    current.remember(error);
                }
            }
            // An output close failure recorded above is raised here, before any response is read.
            throwBrowserFailure59(current);
            requireCurrent(attemptCurrent);
            int status = current.connection.getResponseCode();
            requireCurrent(attemptCurrent);
            // Any status other than 200, including a redirect since following is off, becomes a
            // ResponseException carrying that code.
            if (status != HttpURLConnection.HTTP_OK) throw new ResponseException(status);
            String type = current.connection.getHeaderField("Content-Type");
            requireCurrent(attemptCurrent);
            // Only text/event-stream; charset=utf-8 passes, ignoring surrounding spaces and letter
            // case, so a bare text/event-stream fails.
            if (type == null || !type.trim().equalsIgnoreCase("text/event-stream; charset=utf-8")) {
                throw new IOException("Invalid original browser event response type");
            }
            current.response = current.connection.getInputStream();
            requireCurrent(attemptCurrent);
            // On the non-terminal path the reader should run until it fails, so a normal return is
            // itself treated as a failure.
            if (!terminal) {
                HostEventStreamReader.consume(current.response, attemptCurrent, handler);
                throw new IOException("Original browser reader unexpectedly returned");
            }
            // The reader is published before consume59 runs so requestBrowserTerminalOnly59 can
            // reach it meanwhile. The body it returns must report that it owns this response and
            // challenge id.
            current.terminalReader = HostEventStreamReader.prepareBrowserRead59(
                    current.response, attemptCurrent, handler, current.challengeId);
            current.terminalBody = current.terminalReader.consume59();
            if (current.terminalBody == null ||
                    !current.terminalBody.owns59(current.response, current.challengeId)) {
                throw new IOException("Original browser explicit body differs");
            }
        } catch (IOException | RuntimeException | Error error) {
            current.bodyFailure = error;
            current.remember(error);
        } finally {
            // Retiring first turns attemptCurrent false before the stream closes. Response close
            // and disconnect then run in separate try blocks, so one failing does not skip the
            // other.
            synchronized (this) { retired = true; }
            if (current.response != null) {
                try {
                    current.response.close();
                    current.responseCloseReturned = true;
                } catch (IOException | RuntimeException | Error error) {
                    current.responseFailure = error;
                    current.remember(error);
                }
            }
            if (current.connection != null) {
                try {
                    current.connection.disconnect();
                    current.disconnectReturned = true;
                } catch (RuntimeException | Error error) {
                    current.disconnectFailure = error;
                    current.remember(error);
                }
            }
            // Set last, after both close steps, because the observation getters require it.
            current.cleanupFinished = true;
        }
        // Raises the selected failure, fatal first. On a failure-free terminal path the body is
        // returned only if it still owns the response and challenge id.
        throwBrowserFailure59(current);
        if (terminal && current.terminalBody != null &&
                current.terminalBody.owns59(current.response, current.challengeId)) {
            return current.terminalBody;
        }
        throw new IOException("Original browser event attempt remains held");
    }
    /**
     * Rethrows the selected failure as its own type and wraps any other throwable in an
     * IOException with it as the cause.
     */
    private static void throwBrowserFailure59(BrowserOriginal59 current) throws IOException {
        Throwable failure = current.selected();
        if (failure instanceof IOException typed) throw typed;
        if (failure instanceof RuntimeException typed) throw typed;
        if (failure instanceof Error typed) throw typed;
        if (failure != null) throw new IOException("Original browser event failure remains held", failure);
    }

    /**
     * Applies the same origin rules as connection(): a host; no user info, query or fragment; an
     * empty path or a lone slash; and HTTPS, unless the host is a loopback name, which also allows
     * plain HTTP. An unparseable origin surfaces as URI.create's own exception.
     */
    private static URI browserTarget59(String serviceOrigin, String deviceId) {
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Exact original browser device required");
        }
        URI origin = URI.create(serviceOrigin);
        String host = origin.getHost();
        String scheme = origin.getScheme();
        boolean local = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) ||
                "[::1]".equals(host) || "::1".equals(host);
        if (host == null || origin.getUserInfo() != null ||
                origin.getRawQuery() != null || origin.getRawFragment() != null ||
                !(origin.getRawPath().isEmpty() || origin.getRawPath().equals("/")) ||
                !("https".equalsIgnoreCase(scheme) || local && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("Use an HTTPS browser event origin (HTTP loopback only)");
        }
        String base = origin.toString();
        // A trailing slash is removed so the appended path has a single slash; device 123456789
        // gives the origin followed by /api/v1/signaling/hosts/123456789/events.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return URI.create(base + "/api/v1/signaling/hosts/" + deviceId + "/events");
    }
    public void consume(BooleanSupplier isCurrentInstance, HostEventStreamReader.Handler handler)
            throws IOException {
        // Browser channels go to the non-terminal browser attempt, which does its own null checks
        // and cleanup.
        if (originalBrowser59 != null) {
            consumeBrowserOriginal59(isCurrentInstance, handler);
            return;
        }
        if (isCurrentInstance == null || handler == null) throw new NullPointerException();
        synchronized (this) {
            if (consumed || retired) throw new IOException("Original event attempt already consumed");
            consumed = true;
        }
        // Unlike browserCurrent59, channel state is checked first and short-circuits the caller's
        // supplier, with no second check afterwards.
        BooleanSupplier current = () -> current() && isCurrentInstance.getAsBoolean();
        try {
            requireCurrent(current);
            originalConnection.setRequestMethod("POST");
            originalConnection.setFixedLengthStreamingMode(body.length);
            // Try-with-resources closes the request stream before the status is read.
            try (OutputStream output = originalConnection.getOutputStream()) {
                requireCurrent(current);
                output.write(body);
                requireCurrent(current);
            }
            requireCurrent(current);
            int status = originalConnection.getResponseCode();
            requireCurrent(current);
            if (status != HttpURLConnection.HTTP_OK) throw new ResponseException(status);
            String contentType = originalConnection.getHeaderField("Content-Type");
            if (contentType == null || !contentType.trim().equalsIgnoreCase(
                    "text/event-stream; charset=utf-8")) {
                throw new IOException("Invalid Host event response type");
            }
            try (InputStream input = originalConnection.getInputStream()) {
                requireCurrent(current);
                // The reader receives the same supplier, which turns false once close() retires
                // the channel.
                HostEventStreamReader.consume(input, current, handler);
            }
        } finally {
            // Retires and disconnects whether the stream ended normally or failed.
            close();
        }
    }

    /**
     * True only between the start of consumption and retirement, so it is false before consume()
     * is called.
     */
    private synchronized boolean current() {
        return consumed && !retired;
    }

    /**
     * Browser channels are only marked retired here. On the public path the flag is tested and set
     * under the monitor, so disconnect runs at most once.
     */
    @Override public void close() {
        if (originalBrowser59 != null) {
            synchronized (this) { retired = true; }
            // The consuming thread performs the close and disconnect itself.
            return;
        }
        synchronized (this) {
            if (retired) return;
            retired = true;
        }
        originalConnection.disconnect();
    }

    /**
     * Carries the HTTP status of a non-200 answer so callers can branch on it, for example 401, or
     * a 302 that was not followed.
     */
    public static final class ResponseException extends IOException {
        private final int status;
        ResponseException(int status) {
            super("Host event request failed (HTTP " + status + ")");
            this.status = status;
        }
        public int status() {
            return status;
        }
    }

    private static void requireCurrent(BooleanSupplier current) throws IOException {
        // An interrupted thread counts as retired; isInterrupted reads the flag without clearing
        // it.
        if (Thread.currentThread().isInterrupted() || !current.getAsBoolean()) {
            throw new IOException("Original Host event attempt retired");
        }
    }

    /**
     * 43 characters carry 258 bits, enough for 32 bytes. Requiring decode to yield 32 bytes that
     * re-encode to the same text rejects other spellings of the same bytes, and a decode exception
     * becomes false.
     */
    private static boolean isDeviceToken(String token) {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) return false;
        try {
            byte[] bytes = Base64Url.decode(token);
            return bytes.length == 32 && token.equals(Base64Url.encode(bytes));
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * Builds the events URL for the public path and opens a connection without connecting it.
     * Unlike browserTarget59, it wraps a URI parse error in its own IllegalArgumentException.
     */
    private static HttpURLConnection connection(String serviceOrigin, String deviceId)
            throws IOException {
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Exact Host device required");
        }
        URI origin;
        try {
            origin = URI.create(serviceOrigin);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Host event service origin required");
        }
        String host = origin.getHost();
        String scheme = origin.getScheme();
        boolean loopback = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) ||
                "[::1]".equals(host) || "::1".equals(host);
        if (host == null || origin.getUserInfo() != null ||
                origin.getRawQuery() != null || origin.getRawFragment() != null ||
                !(origin.getRawPath().isEmpty() || origin.getRawPath().equals("/")) ||
                !("https".equalsIgnoreCase(scheme) || loopback && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException(
                    "Use an HTTPS Host event origin (HTTP loopback only)");
        }
        String base = origin.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        URI target = URI.create(base + "/api/v1/signaling/hosts/" + deviceId + "/events");
        // openConnection does not contact the server; the request only starts in consume().
        return (HttpURLConnection) target.toURL().openConnection();
    }
}
