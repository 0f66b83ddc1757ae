package com.dratara.controller;
import com.dratara.p2p.P2pCandidate;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

final class PortalClient {
    /**
     * Only the connection phase is limited to 12 s; no overall request timeout is set here.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12L)).build();
    private static final Set<String> DEVICE_PERMISSION_NAMES = Set.of(
            "VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS", "FULL_CONTROL");

    static final class ApiTransportException extends IOException {
        ApiTransportException(IOException cause) {
            // Keeps the cause's message as its own, so callers see the same text.
            super(cause.getMessage(), cause);
        }
    }

    record Session(String token, String email, String displayName, boolean confirmationQueued) {
        /**
         * Without a separate display name, the email is used as the display name.
         */
        Session(String token, String email) {
            this(token, email, email, false);
        }

        Session(String token, String email, boolean confirmationQueued) {
            this(token, email, email, confirmationQueued);
        }
    }

    record Enrollment(String deviceToken) {}

    record GuestHostEnrollment(String deviceId, String deviceToken, String identityKeyHash) {}

    record DeviceInfo(String deviceId, String alias, boolean online, long lastSeenAt, boolean owned,
                      Set<String> permissions, String availabilityState,
                      String hostNonce,
                      List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                      String groupId, String groupName) {
        /**
         * FULL_CONTROL itself can never be queried. If any entry in permissions is null or an
         * unknown name, every query is denied. FULL_CONTROL in the set grants every other known
         * name. Examples: {VIEW, FULL_CONTROL} allows FILE_TRANSFER, while {VIEW, "X"} denies even
         * VIEW.
         */
        boolean can(String permission) {
            return permission != null
                    && !permission.equals("FULL_CONTROL")
                    && DEVICE_PERMISSION_NAMES.contains(permission)
                    && permissions != null
                    && permissions.stream().allMatch(item -> item != null
                    && DEVICE_PERMISSION_NAMES.contains(item))
                    && (permissions.contains(permission) || permissions.contains("FULL_CONTROL"));
        }
    }

    record AssetScope(String id, String name) {}

    record AssetIdentifier(String state, String value, String kind) {
        /**
         * Prints only state, so value and kind never appear in string output.
         */
        @Override public String toString() {
            return "AssetIdentifier[state=" + state + "]";
        }
    }

    record AssetLicense(boolean enforcementEnabled, boolean usable, String state,
                        boolean liveLicensePreviouslyVerified,
                        boolean testLicensePreviouslyVerified, long technicianSeats, long hostDevices,
                        long concurrentSessions, long graceEndsAt) {}

    record AssetUsage(long lastAuthorizedAt, long activeLicensedSessions) {}

    record DeviceAssetInfo(String deviceId, String alias, String appVersion, boolean owned,
                           Set<String> permissions, AssetScope group, AssetScope company,
                           String metadataState, String platform, String manufacturer, String model,
                           String osVersion, long reportedAt, boolean identifiersRequested,
                           AssetIdentifier serial, AssetIdentifier mac,
                           AssetLicense license, AssetUsage usage) {
        /**
         * Prints only metadataState, keeping identifiers, license and usage out of string output.
         */
        @Override public String toString() {
            return "DeviceAssetInfo[metadataState=" + metadataState + "]";
        }
    }

    record DeviceGroupInfo(String groupId, String name, long createdAt, long updatedAt) {}

    record CapabilityInfo(String token, long expiresAt, String hostNonce,
                          List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                          String hostPublicKey, String hostKeyAlgorithm,
                          String securityAuthorizationId) {
        /**
         * Without an authorization id, securityAuthorizationId is the empty string.
         */
        CapabilityInfo(String token, long expiresAt, String hostNonce,
                       List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                       String hostPublicKey, String hostKeyAlgorithm) {
            this(token, expiresAt, hostNonce, endpointCandidates, hostPublicKey,
                    hostKeyAlgorithm, "");
        }
    }

    record SignalingConfig(String stunHost, int stunPort, int heartbeatIntervalSeconds,
                           int onlineTtlSeconds, int sessionTtlSeconds,
                           int directTimeoutMillis, int maxDatagramBytes,
                           int hostEventProtocol) {
        /**
         * Without a protocol value, hostEventProtocol is 0.
         */
        SignalingConfig(String stunHost, int stunPort, int heartbeatIntervalSeconds,
                        int onlineTtlSeconds, int sessionTtlSeconds,
                        int directTimeoutMillis, int maxDatagramBytes) {
            this(stunHost, stunPort, heartbeatIntervalSeconds, onlineTtlSeconds,
                    sessionTtlSeconds, directTimeoutMillis, maxDatagramBytes, 0);
        }
    }

    record SignalingHeartbeat(long onlineUntil, SignalingOffer offer) {}

    record SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                          List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                          Set<String> requestedPermissions, long expiresAt, String accessMode,
                          boolean requiresHostApproval,
                          boolean browserRelay, String browserTransport,
                          String webrtcOfferSdp, boolean nativeHostEvents) {
        /**
         * The shorter constructors fill defaults: nativeHostEvents false, empty browserTransport
         * and webrtcOfferSdp, and browserRelay false.
         */
        SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                       List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                       Set<String> requestedPermissions, long expiresAt, String accessMode,
                       boolean requiresHostApproval, boolean browserRelay, String browserTransport,
                       String webrtcOfferSdp) {
            this(sessionId, punchToken, controllerInstanceId, controllerCandidates,
                    controllerPublicKey, requestedPermissions, expiresAt, accessMode,
                    requiresHostApproval, browserRelay, browserTransport, webrtcOfferSdp, false);
        }

        SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                       List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                       Set<String> requestedPermissions, long expiresAt, String accessMode,
                       boolean requiresHostApproval, boolean browserRelay) {
            this(sessionId, punchToken, controllerInstanceId, controllerCandidates,
                    controllerPublicKey, requestedPermissions, expiresAt, accessMode,
                    requiresHostApproval, browserRelay, "", "");
        }

        SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                       List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                       Set<String> requestedPermissions, long expiresAt, String accessMode,
                       boolean requiresHostApproval) {
            this(sessionId, punchToken, controllerInstanceId, controllerCandidates,
                    controllerPublicKey, requestedPermissions, expiresAt, accessMode,
                    requiresHostApproval, false);
        }

        /**
         * Because && short-circuits, webrtcOfferSdp is only read when the transport matches, and
         * in that case it must be non-null.
         */
        boolean browserWebRtc() {
            return "WEBRTC_DIRECT_FIRST_V1".equals(browserTransport) && !webrtcOfferSdp.isEmpty();
        }

        /**
         * Guest attended mode counts only when host approval is also required.
         */
        boolean guestAttended() {
            return "GUEST_ATTENDED".equals(accessMode) && requiresHostApproval;
        }
    }

    record SignalingSession(String sessionId, String deviceId, String status,
                            String punchToken, String guestToken,
                            List<P2pCandidate> hostCandidates, String hostPublicKey,
                            String hostNonce, long expiresAt, boolean nativeHostEvents) {
        SignalingSession(String sessionId, String deviceId, String status, String punchToken,
                         String guestToken, List<P2pCandidate> hostCandidates,
                         String hostPublicKey, String hostNonce, long expiresAt) {
            this(sessionId, deviceId, status, punchToken, guestToken, hostCandidates,
                    hostPublicKey, hostNonce, expiresAt, false);
        }
    }

    record InvitationInfo(String invitationId, String deviceId, String deviceAlias,
                          String inviterEmail, String inviteeEmail, String direction,
                          String status, Set<String> permissions, long createdAt,
                          long expiresAt, String scope) {
        boolean allDevices() {
            return "ALL_DEVICES".equals(scope);
        }
    }

    record AccessInfo(String accountId, String email, boolean owner,
                      Set<String> permissions, long grantedAt) {}

    record AuditInfo(String eventId, String action, String deviceId, String actorEmail,
                     String targetEmail, String detail, long createdAt) {}

    static final class PortalException extends IOException {
        final int status;
        final String code;

        String code() {
            return code;
        }

        /**
         * Without a code, code is the empty string.
         */
        PortalException(int status, String message) {
            this(status, message, "");
        }

        PortalException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class OwnedHostIdentityUpgradeChallenge59 {
        private final PortalClient originalPortal;
        private final WindowsGuestHostStore.ExistingOriginalSigningIdentity59 originalSigner;
        private final BooleanSupplier originalCurrent;
        private final String canonical;
        private final long started;
        private final long issued;
        private final long expires;
        private final OwnedUpgradeHttpOriginal59 originalHttp;

        private OwnedHostIdentityUpgradeChallenge59(PortalClient originalPortal,
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 originalSigner,
                BooleanSupplier originalCurrent,
                String canonical, long started, long issued, long expires,
                OwnedUpgradeHttpOriginal59 originalHttp) {
            this.originalPortal = originalPortal;
            this.originalSigner = originalSigner;
            this.originalCurrent = originalCurrent;
            this.canonical = canonical;
            this.started = started;
            this.issued = issued;
            this.expires = expires;
            this.originalHttp = originalHttp;
        }

        /**
         * Returns the canonical text only to the same signer instance (compared by reference),
         * only while the HTTP participant reports normal completion and the owner is still
         * current, within 60 s of started by nanoTime, and while wall-clock time is in [issued,
         * expires). Anything else throws.
         */
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer) throws IOException {
            long monotonic = System.nanoTime() - started;
            long wall = System.currentTimeMillis();
            if (signer != originalSigner
                    || originalPortal == null || !originalHttp.normalOriginalBodyAcknowledged59()
                    || !originalCurrent.getAsBoolean()
                    || monotonic < 0L || monotonic >= 60_000_000_000L
                    || wall < issued || wall >= expires) {
                throw new IOException("Original explicit Host upgrade owner/time changed");
            }
            return canonical;
        }

        /**
         * Keeps the canonical text and timing values out of string output.
         */
        @Override public String toString() {
            return "OwnedHostIdentityUpgradeChallenge59[redacted]";
        }
    }

    /**
     * Sends one HTTP request and reads its body on a dedicated thread, recording each stage in
     * volatile flags. The waiting thread can then check that every stage completed within the 30 s
     * observation window.
     */
    private static final class OwnedUpgradeHttpOriginal59
            implements Runnable {
        private static final long OBSERVATION_NANOS = 30_000_000_000L;
        private final PortalClient originalPortal;
        private final HttpRequest originalRequest;
        private final BooleanSupplier originalCurrent;
        private final long originalStarted;
        private final long originalDeadline;
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        private volatile Thread originalThread;
        private volatile HttpResponse<InputStream> originalResponse;
        private volatile InputStream originalBody;
        private volatile byte[] originalBytes;
        private volatile boolean startReturned;
        private volatile boolean responseReturned;
        private volatile boolean readReturned;
        private volatile boolean closeClaimed;
        private volatile boolean closeReturned;
        private volatile boolean runBodyReturned;
        private volatile boolean responseBodyReturned;
        private volatile boolean normalJoinedAcknowledged;
        private volatile boolean firstDeadlineMissed;

        private OwnedUpgradeHttpOriginal59(PortalClient originalPortal,
                HttpRequest originalRequest, BooleanSupplier originalCurrent,
                long originalStarted) {
            this(originalPortal, originalRequest, originalCurrent, originalStarted,
                    Math.addExact(originalStarted, OBSERVATION_NANOS));
        }

        private OwnedUpgradeHttpOriginal59(PortalClient originalPortal,
                HttpRequest originalRequest, BooleanSupplier originalCurrent,
                long originalStarted, long originalDeadline) {
            this.originalPortal = originalPortal;
            this.originalRequest = originalRequest;
            this.originalCurrent = originalCurrent;
            this.originalStarted = originalStarted;
            // The deadline is clamped to at most originalStarted plus 30 s, so a later deadline
            // passed by a caller cannot extend the window. addExact throws ArithmeticException on
            // overflow instead of wrapping around.
            this.originalDeadline = Math.min(originalDeadline,
                    Math.addExact(originalStarted, OBSERVATION_NANOS));
        }

        byte[] startAndAwaitOriginalNormalBody59()
                throws Exception {
            try {
                requireOriginalBudget59();
                // An instance starts its worker thread at most once; a second call fails.
                if (originalThread != null) {
                    throw new IOException("Original HTTP participant already started");
                }
                originalThread = new Thread(this,
                        "front-support-owned-upgrade-original-body");
                // A non-daemon thread keeps the JVM running until the request settles, rather than
                // being cut off at shutdown.
                originalThread.setDaemon(false);
                originalThread.start();
                startReturned = true;
            } catch (Exception | Error original) {
                retainFirstFailure59(original);
                throw original;
            }
            // Joining from the worker thread itself would wait until the budget expired, so that
            // case is rejected at once.
            if (Thread.currentThread() == originalThread) {
                IOException original =
                        new IOException("Original HTTP participant cannot join itself");
                retainFirstFailure59(original);
                throw original;
            }
            try {
                // Both conditions must hold before the loop ends, so the caller keeps waiting
                // until the thread is fully terminated, not just until isAlive() turns false. Each
                // wait is bounded by the remaining budget, split for join(millis, nanos):
                // 2_500_000_123 ns remaining becomes join(2500, 123), and the nanos part always
                // stays in 0..999_999.
                while (originalThread.isAlive()
                        || originalThread.getState() != Thread.State.TERMINATED) {
                    long remaining = requireOriginalBudget59();
                    originalThread.join(remaining / 1_000_000L,
                            (int) (remaining % 1_000_000L));
                }
                requireOriginalBudget59();
            } catch (InterruptedException original) {
                retainFirstFailure59(original);
                Thread.currentThread().interrupt();
                throw original;
            } catch (Exception | Error original) {
                retainFirstFailure59(original);
                throw original;
            }
            rethrowFirstFailure59();
            // Every stage flag must be set: start, run, send, read, close attempt, close
            // completion and body completion. If one is missing, the worker thread did not go
            // through the normal path, even if no failure was recorded.
            if (!startReturned || !runBodyReturned || !responseReturned || !readReturned
                    || !closeClaimed || !closeReturned || !responseBodyReturned
                    || originalBytes == null) {
                IOException original =
                        new IOException("Original HTTP normal body settlement is not acknowledged");
                retainFirstFailure59(original);
                throw original;
            }
            if (!originalCurrent.getAsBoolean()) {
                IOException original = new IOException("Original explicit Host upgrade owner changed");
                retainFirstFailure59(original);
                throw original;
            }
            // The body is handed over exactly once. The field is cleared so this object no longer
            // holds the bytes after the caller takes them.
            normalJoinedAcknowledged = true;
            byte[] result = originalBytes;
            originalBytes = null;
            return result;
        }

        @Override public void run() {
            try {
                receiveOriginalBody59();
                responseBodyReturned = true;
            } catch (Exception original) {
                retainFirstFailure59(original);
                if (original instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } catch (Error original) {
                retainFirstFailure59(original);
                throw original;
            } finally {
                // On any recorded failure the bytes already read are zeroed and dropped, so a
                // partial or rejected body is never kept.
                if (firstFailure.get() != null && originalBytes != null) {
                    Arrays.fill(originalBytes, (byte) 0);
                    originalBytes = null;
                }
            }
            // Set only when run() finishes without an Error escaping. The caller requires this
            // flag along with the others.
            runBodyReturned = true;
        }

        private void receiveOriginalBody59() throws Exception {
            Throwable primary = null;
            try {
                requireOriginalBudget59();
                if (!originalCurrent.getAsBoolean()) {
                    throw new IOException("Original explicit Host upgrade owner changed");
                }
                originalResponse = originalPortal.client.send(originalRequest,
                        HttpResponse.BodyHandlers.ofInputStream());
                responseReturned = true;
                originalBody = originalResponse.body();
                if (originalBody == null) {
                    throw new IOException("Original Host upgrade response is missing");
                }
                requireOriginalBudget59();
                // Reads at most one byte past the 65_536-byte limit. A body that is too large is
                // detected by length > 65_536 without reading the rest of it.
                originalBytes = originalBody.readNBytes(65_537);
                readReturned = true;
                requireOriginalBudget59();
                if (originalResponse.statusCode() != 200) {
                    throw new PortalException(originalResponse.statusCode(),
                            "Original Host metadata request denied",
                            "WINDOWS_ORIGINAL_HOST_HTTP");
                }
                // The response must be no larger than the limit and must report the same URI that
                // was requested. The owner check runs again because the request may have taken a
                // long time.
                if (originalBytes.length > 65_536 || originalResponse.uri() == null
                        || !originalRequest.uri().equals(originalResponse.uri())
                        || !originalCurrent.getAsBoolean()) {
                    throw new IOException("Original Host upgrade preparation was not acknowledged");
                }
            } catch (Exception | Error original) {
                primary = original;
                retainFirstFailure59(original);
                throw original;
            } finally {
                // closeClaimed is set before close() so that a close that throws still shows it
                // was attempted. A close failure that is a VirtualMachineError, ThreadDeath or
                // LinkageError replaces the primary failure and carries it as suppressed. Any
                // other close failure is thrown only when the body had no failure of its own;
                // otherwise it is attached to the primary failure as suppressed.
                if (originalBody != null) {
                    closeClaimed = true;
                    try {
                        originalBody.close();
                        closeReturned = true;
                    } catch (Exception | Error close) {
                        retainFirstFailure59(close);
                        if (close instanceof VirtualMachineError
                                || close instanceof ThreadDeath
                                || close instanceof LinkageError) {
                            if (primary != null && close != primary) {
                                close.addSuppressed(primary);
                            }
                            throw close;
                        }
                        if (primary == null) {
                            throw close;
                        }
                        if (close != primary) {
                            primary.addSuppressed(close);
                        }
                    }
                }
            }
            requireOriginalBudget59();
        }

        /**
         * Budget check shared by both threads. Once 30 s have passed since originalStarted, or the
         * clamped deadline is reached, the miss is latched in firstDeadlineMissed and recorded as
         * the failure. From then on every call throws and normalOriginalBodyAcknowledged59 stays
         * false. A negative elapsed value counts as a miss too. Returns the nanoseconds left under
         * the tighter of the two limits.
         */
        private long requireOriginalBudget59() throws Exception {
            long elapsed = System.nanoTime() - originalStarted;
            if (elapsed < 0L || elapsed >= OBSERVATION_NANOS
                    || System.nanoTime() >= originalDeadline) {
                firstDeadlineMissed = true;
                retainFirstFailure59(
                        new IOException("Original HTTP body observation deadline failed; custody remains held"));
            }
            rethrowFirstFailure59();
            return Math.min(OBSERVATION_NANOS - elapsed,
                    originalDeadline - System.nanoTime());
        }

        /**
         * Rethrows the kept failure with its own type: an Error as is, an IOException passed
         * through classifyApiTransport, any other Exception as is, and any other Throwable wrapped
         * in an IOException. Does nothing while no failure is recorded.
         */
        private void rethrowFirstFailure59() throws Exception {
            Throwable original = firstFailure.get();
            if (original instanceof Error error) {
                throw error;
            }
            if (original instanceof IOException transport) {
                throw classifyApiTransport(transport);
            }
            if (original instanceof Exception exception) {
                throw exception;
            }
            if (original != null) {
                throw new IOException("Original HTTP participant failed", original);
            }
        }

        /**
         * Only the first failure is kept, whichever thread records it; later failures are dropped,
         * so the error reported is always the earliest one.
         */
        private void retainFirstFailure59(Throwable failure) {
            if (failure != null) {
                firstFailure.compareAndSet(null, failure);
            }
        }

        /**
         * True only after a full normal run that the caller has joined: no failure, no missed
         * deadline, the worker terminated, and every stage flag set. The challenge calls this
         * before releasing its canonical text.
         */
        private boolean normalOriginalBodyAcknowledged59() {
            Thread originalThread = this.originalThread;
            return normalJoinedAcknowledged && !firstDeadlineMissed
                    && firstFailure.get() == null && originalThread != null
                    && originalThread.getState() == Thread.State.TERMINATED
                    && !originalThread.isAlive() && startReturned && runBodyReturned
                    && responseReturned && readReturned && closeClaimed && closeReturned
                    && responseBodyReturned;
        }

        @Override public String toString() {
            return "OwnedUpgradeHttpOriginal59[redacted]";
        }
    }

    /**
     * Small JSON reader and writer. Objects become LinkedHashMap, arrays become ArrayList,
     * integers become Long, and decimals become Double. Each parser instance is used once, with
     * offset as its cursor.
     */
    static final class Json {
        private final String source;
        private int offset;
        private boolean strict;
        private int depth;

        private Json(String source) {
            this.source = source;
        }

        static Object parse(String source) {
            return parse(new Json(source));
        }

        /**
         * Strict parsing limits input to 65_536 chars and nesting to 32 levels. It also rejects
         * duplicate keys, raw control characters in strings, and non-canonical numbers. A null
         * source counts as too large.
         */
        static Object parseStrict(String source) {
            if (source == null || source.length() > 65_536) {
                throw new IllegalArgumentException("JSON too large");
            }
            Json parser = new Json(source);
            parser.strict = true;
            return parse(parser);
        }

        /**
         * The whole input must be one value with only whitespace after it; anything else throws.
         */
        private static Object parse(Json parser) {
            Object value = parser.readValue();
            parser.skipWhitespace();
            if (parser.offset != parser.source.length()) {
                throw new IllegalArgumentException("Trailing JSON data");
            }
            return value;
        }

        static String write(Object value) {
            StringBuilder result = new StringBuilder();
            writeValue(result, value);
            return result.toString();
        }

        private Object readValue() {
            skipWhitespace();
            if (offset >= source.length()) {
                throw new IllegalArgumentException("Empty JSON");
            }
            // Depth is counted only in strict mode. Each nested value adds one level, and the 33rd
            // level throws.
            if (strict && ++depth > 32) {
                throw new IllegalArgumentException("JSON nesting too deep");
            }
            try {
                return switch (source.charAt(offset)) {
                    case '{' -> readObject();
                    case '[' -> readArray();
                    case '"' -> readString();
                    case 't' -> readLiteral("true", Boolean.TRUE);
                    case 'f' -> readLiteral("false", Boolean.FALSE);
                    case 'n' -> readLiteral("null", null);
                    // Any other character is read as a number. Text that does not start a number
                    // produces an empty or invalid number text, which is rejected.
                    default -> readNumber();
                };
            } finally {
                if (strict) {
                    depth--;
                }
            }
        }

        private Map<String, Object> readObject() {
            expect('{');
            Map<String, Object> result = new LinkedHashMap<>();
            skipWhitespace();
            if (consume('}')) {
                return result;
            }
            while (true) {
                String key = readString();
                skipWhitespace();
                expect(':');
                // Strict mode rejects a repeated key. In lenient mode the later value replaces the
                // earlier one, and the LinkedHashMap keeps first-insertion order.
                if (strict && result.containsKey(key)) {
                    throw new IllegalArgumentException("Duplicate JSON key");
                }
                result.put(key, readValue());
                skipWhitespace();
                if (consume('}')) {
                    return result;
                }
                expect(',');
                skipWhitespace();
            }
        }

        private List<Object> readArray() {
            expect('[');
            List<Object> result = new ArrayList<>();
            skipWhitespace();
            if (consume(']')) {
                return result;
            }
            while (true) {
                result.add(readValue());
                skipWhitespace();
                if (consume(']')) {
                    return result;
                }
                expect(',');
            }
        }

        private String readString() {
            skipWhitespace();
            expect('"');
            StringBuilder result = new StringBuilder();
            while (offset < source.length()) {
                char current = source.charAt(offset++);
                if (current == '"') {
                    return result.toString();
                }
                if (current == '\\') {
                    if (offset >= source.length()) {
                        throw new IllegalArgumentException("Invalid JSON escape");
                    }
                    char escape = source.charAt(offset++);
                    switch (escape) {
                        case '"' -> result.append('"');
                        case '\\' -> result.append('\\');
                        case '/' -> result.append('/');
                        case 'b' -> result.append('\b');
                        case 'f' -> result.append('\f');
                        case 'n' -> result.append('\n');
                        case 'r' -> result.append('\r');
                        case 't' -> result.append('\t');
                        case 'u' -> {
                            if (offset + 4 > source.length()) {
                                throw new IllegalArgumentException("Invalid Unicode escape");
                            }
                            result.append((char) Integer.parseInt(source.substring(offset, offset + 4), 16));
                            offset += 4;
                        }
                        default -> throw new IllegalArgumentException("Invalid JSON escape");
                    }
                } else {
                    // Strict mode rejects raw control characters below 0x20 inside strings; they
                    // must be escaped.
                    if (strict && current < 0x20) {
                        throw new IllegalArgumentException("Invalid JSON string");
                    }
                    result.append(current);
                }
            }
            throw new IllegalArgumentException("Unterminated JSON string");
        }

        private Object readLiteral(String text, Object value) {
            if (!source.startsWith(text, offset)) {
                throw new IllegalArgumentException("Invalid JSON literal");
            }
            offset += text.length();
            return value;
        }

        private Number readNumber() {
            int start = offset;
            consume('-');
            while (offset < source.length() && Character.isDigit(source.charAt(offset))) {
                offset++;
            }
            if (consume('.')) {
                while (offset < source.length() && Character.isDigit(source.charAt(offset))) {
                    offset++;
                }
            }
            String number = source.substring(start, offset);
            // Strict grammar: an optional minus sign, no leading zeros, and at least one digit
            // after a dot. Rejected examples: "01", "1.", ".5", "-".
            if (strict && !number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?")) {
                throw new IllegalArgumentException("Invalid JSON number");
            }
            try {
                // Text containing a dot becomes Double, otherwise Long: "-12" gives Long -12 and
                // "1.5" gives Double 1.5. Integer text outside the long range, or empty text,
                // throws IllegalArgumentException.
                return number.contains(".") ? Double.parseDouble(number) : Long.parseLong(number);
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("Invalid JSON number", error);
            }
        }

        private void skipWhitespace() {
            while (offset < source.length() && Character.isWhitespace(source.charAt(offset))) {
                offset++;
            }
        }

        private void expect(char expected) {
            if (!consume(expected)) {
                throw new IllegalArgumentException("Expected " + expected);
            }
        }

        private boolean consume(char expected) {
            if (offset < source.length() && source.charAt(offset) == expected) {
                offset++;
                return true;
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private static void writeValue(StringBuilder result, Object value) {
            if (value == null) {
                result.append("null");
            } else if (value instanceof String text) {
                writeString(result, text);
            } else if (value instanceof Number || value instanceof Boolean) {
                result.append(value);
            } else if (value instanceof Map<?, ?> source) {
                result.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : source.entrySet()) {
                    if (!first) {
                        result.append(',');
                    }
                    first = false;
                    writeString(result, String.valueOf(entry.getKey()));
                    result.append(':');
                    writeValue(result, entry.getValue());
                }
                result.append('}');
            } else if (value instanceof Iterable<?> items) {
                result.append('[');
                boolean first = true;
                for (Object item : items) {
                    if (!first) {
                        result.append(',');
                    }
                    first = false;
                    writeValue(result, item);
                }
                result.append(']');
            } else {
                throw new IllegalArgumentException("Unsupported JSON type");
            }
        }

        private static void writeString(StringBuilder result, String text) {
            result.append('"');
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                switch (character) {
                    case '"' -> result.append("\\\"");
                    case '\\' -> result.append("\\\\");
                    case '\n' -> result.append("\\n");
                    case '\r' -> result.append("\\r");
                    case '\t' -> result.append("\\t");
                    default -> result.append(character);
                }
            }
            result.append('"');
        }
    }
}
