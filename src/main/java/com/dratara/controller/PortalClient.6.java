package com.dratara.controller;
import com.dratara.p2p.HostEventChannel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class PortalClient {

    static final class OriginalHeartbeatResponse59 {
        private final PortalClient portal;
        private final WindowsHostService.OriginalHeartbeat59 original;
        private final String device;
        private final SignalingHeartbeat heartbeat;
        private final long version;
        private final boolean required;
        private boolean publicationReturned;
        private OriginalHeartbeatResponse59(PortalClient portal,
                                            WindowsHostService.OriginalHeartbeat59 original,
                                            String device,
                                            SignalingHeartbeat heartbeat,
                                            long version,
                                            boolean required) {
            this.portal = portal;
            this.original = original;
            this.device = device;
            this.heartbeat = heartbeat;
            this.version = version;
            this.required = required;
        }
        boolean belongsToOriginal59(WindowsHostService.OriginalHeartbeat59 expectedOriginal,
                                    PortalClient expectedPortal) {
            // Compares by identity, not equals.
            return original == expectedOriginal && portal == expectedPortal;
        }
        /**
         * Publication is announced first. The license policy is updated before the authorization
         * version, and ownership is checked around that write. publicationReturned is set only on
         * a normal return.
         */
        SignalingHeartbeat publishOriginal59() throws IOException {
            original.beginPublication59(this);
            try {
                WindowsHostLicensePolicy.update(device, required);
                original.requireOriginal59(portal);
                portal.hostAuthorizationVersion = version;
                original.requireOriginal59(portal);
                publicationReturned = true;
                return heartbeat;
            } catch (IOException | RuntimeException | Error failure) {
                original.retainFailure59(failure);
                throw failure;
            }
        }
        boolean normalPublicationReturned59() { return publicationReturned; }
        /**
         * Never includes the device, heartbeat or version.
         */
        @Override public String toString() { return "OriginalHeartbeatResponse59[redacted,metadata-only]"; }
    }

    record SignalingHeartbeat(long onlineUntil, SignalingOffer offer) {}
    record HostEventOffer(SignalingOffer offer, long authorizationVersion, boolean licenseRequired) {}

    record CompanyHostProfile(
            String automaticCompanyId,
            boolean selectionRequired,
            Map<String, String> approvedCompanyRoles) {}
    record CompanyHostBinding(String companyId, boolean alreadyRegistered) {}
    record CompanyJoinReceipt(String companyId, String status) {}
    record CompanyJoinReviewProfile(String companyId, String role, String companyCode,
                                     boolean canApproveAdmin,
                                     List<Map<String, Object>> requests) {}
    record CompanyCreateReceipt(String companyId, String name) {}
    record CompanyPrimaryProfile(List<CompanyPrimaryChoice> companies, String primaryCompanyId,
                                 String automaticCompanyId, boolean selectionRequired,
                                 List<CompanyMembershipRequest> joinRequests) {}
    record CompanyPrimaryChoice(String companyId, String name, String role) {}
    record CompanyMembershipRequest(String companyId, String name, String status,
                                      String membershipStatus, boolean approvalActive) {}

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(12))
            .build();
    private final String baseUrl;
    /**
     * volatile, so a version written in publishOriginal59 is seen by other threads.
     */
    private volatile long hostAuthorizationVersion;

    static final class PortalException extends IOException {
        final int status;
        final String code;
        PortalException(int status, String message) {
            // Code defaults to "", which is not listed, so such failures give no detail.
            this(status, message, "");
        }
        PortalException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
        String code() {
            return code;
        }
    }

    /** Returns the code and HTTP status only for the listed Windows host failure codes. */
    static String originalHostFailureDetail63(Throwable failure) {
        // Returns "" unless the failure is a PortalException with status 100–599 other than 200
        // and a listed code. For example, WINDOWS_FRESH_PROFILE with status 409 gives
        // "\nWINDOWS_FRESH_PROFILE/HTTP409".
        if (!(failure instanceof PortalException portal)
                || portal.status < 100 || portal.status > 599 || portal.status == 200
                || portal.code == null
                || !Set.of("WINDOWS_STARTUP_PROFILE", "WINDOWS_STARTUP_STATUS",
                "WINDOWS_IDENTITY_PROFILE", "WINDOWS_IDENTITY_STATUS",
                "WINDOWS_IDENTITY_PREPARE", "WINDOWS_IDENTITY_EXECUTE",
                "WINDOWS_ORIGINAL_HOST_HTTP", "WINDOWS_FRESH_PROFILE",
                "WINDOWS_FRESH_ENROLLMENT_PREPARE", "WINDOWS_FRESH_ENROLLMENT_EXECUTE",
                "WINDOWS_FRESH_INITIALIZE_PREPARE", "WINDOWS_FRESH_INITIALIZE_EXECUTE")
                .contains(portal.code)) {
            return "";
        }
        // The leading newline puts the detail on a line of its own when appended.
        return "\n" + portal.code + "/HTTP" + portal.status;
    }

    private void postObservedAsset(String token, String deviceId, Map asset) throws Exception {
        // Map.of throws NullPointerException if deviceId or asset is null.
        forParticipant().post("/api/v1/devices/asset", token,
                Map.of("deviceId", deviceId, "asset", asset));
    }

    static final class RegistrationDeletionPreview61 {
        private final PortalClient originalPortal;
        private final String originalToken;
        private final LegacyRegistrationDeletion61.Preview checked;
        private final AtomicBoolean removalReserved = new AtomicBoolean();

        private RegistrationDeletionPreview61(PortalClient originalPortal, String originalToken,
                                              LegacyRegistrationDeletion61.Preview checked) {
            this.originalPortal = originalPortal;
            this.originalToken = originalToken;
            this.checked = checked;
        }
        boolean removalAllowed() { return checked.removalAllowed(); }
        String confirmationKey() { return checked.confirmationKey(); }
        String titleKey() { return checked.titleKey(); }
        String progressKey() { return checked.progressKey(); }
        String denialKey() { return checked.denialKey(); }
        @Override public String toString() { return "OriginalRegistrationDeletionPreview[redacted]"; }
    }

    static final class CompanyRetirementPreview61 {
        private final PortalClient portal;
        private final String token;
        private final String operation;
        private final CompanyHostRetirementValues61.Preview checked;
        private final AtomicBoolean attempted = new AtomicBoolean();

        private CompanyRetirementPreview61(PortalClient portal, String token,
                                           CompanyHostRetirementValues61.Preview checked) {
            this.portal = portal;
            this.token = token;
            this.checked = checked;
            // Each preview gets its own random operation id.
            this.operation = UUID.randomUUID().toString();
        }
        boolean confirmationRequired() { return checked.confirmationRequired(); }
        @Override public String toString() { return "OriginalCompanyRetirementPreview[redacted]"; }
    }

    static final class CompanyMovePreview61 {
        private final PortalClient portal;
        private final String token;
        /**
         * Each preview gets its own random operation id.
         */
        private final String operation = UUID.randomUUID().toString();
        private final CompanyHostMoveValues61.Preview checked;
        /**
         * Monotonic time of receipt; only differences between nanoTime values are meaningful.
         */
        private final long received = System.nanoTime();
        private final AtomicBoolean attempted = new AtomicBoolean();

        private CompanyMovePreview61(PortalClient portal, String token,
                                     CompanyHostMoveValues61.Preview checked) {
            this.portal = portal;
            this.token = token;
            this.checked = checked;
        }
        boolean reuse() { return checked.reuse(); }
        boolean requestAllowed() { return checked.requestAllowed(); }
        String operation() { return checked.operation(); }
        String sourceCompany() { return checked.source(); }
        @Override public String toString() { return "OriginalCompanyMovePreview[redacted]"; }
    }

    static final class CompanyMoveRequest61 {
        private final PortalClient portal;
        private final String token;
        private final CompanyHostMoveValues61.Pending checked;

        private CompanyMoveRequest61(PortalClient portal, String token,
                                     CompanyHostMoveValues61.Pending checked) {
            this.portal = portal;
            this.token = token;
            this.checked = checked;
        }
        @Override public String toString() { return "OriginalCompanyMoveRequest[pending,redacted]"; }
    }

    /** One listener challenge exchange for a source, bound to a fixed time budget. */
    static final class BrowserListenerExchange59 {
        /**
         * 30 seconds.
         */
        private static final long ORIGINAL_BUDGET_NANOS = 30_000_000_000L;
        private final PortalClient portal;
        private final WindowsOwnedBrowserHost59 source;
        private final WindowsOwnedHostUpgrade59.ListenerCold59 cold;
        private final WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registered;
        private Map<String, Object> expected;
        private final long started;
        private final long deadline;
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        private OwnedUpgradeHttpOriginal59 originalHttp;
        private BrowserListenerChallenge59 originalChallenge;
        private BrowserListenerProof59 originalProof;
        private BrowserListenerEndRequest59 originalEndRequest59;
        private HostEventChannel originalChannel59;
        private HostEventChannel.BrowserCloseObservation59 originalChannelClose59;

        /** Exactly one of cold and registered must be given; the budget starts here. */
        private BrowserListenerExchange59(PortalClient portal,
                                          WindowsOwnedBrowserHost59 source,
                                          WindowsOwnedHostUpgrade59.ListenerCold59 cold,
                                          WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registered)
                throws IOException {
            this.portal = portal;
            this.source = source;
            this.cold = cold;
            this.registered = registered;
            // This parses as (cold == null) == (registered == null), so it throws when both are
            // null or both are given; exactly one of them must be present.
            if (cold == null == (registered == null)) throw invalid59();
            // The cold binding is fixed here; the registered one is read in prepare59.
            expected = cold == null ? null : cold.expectedBinding59(source, portal);
            this.started = System.nanoTime();
            // addExact throws ArithmeticException instead of wrapping, so deadline is always after
            // started and the plain comparison in current59 holds.
            this.deadline = Math.addExact(started, ORIGINAL_BUDGET_NANOS);
        }

        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 expectedSource,
                                          PortalClient expectedPortal) {
            return source == expectedSource && portal == expectedPortal;
        }

        /** Requests and checks a listener challenge, then signs it; retains the first failure. */
        private BrowserListenerProof59 prepare59() throws Exception {
            try {
                requireOriginal59();
                Map<String, Object> body;
                String endpoint;
                if (registered != null) {
                    // The registered binding is fetched anew on each prepare and rechecked before
                    // use.
                    expected = registered.freshBinding61(source, portal);
                    requireOriginal59();
                    // LinkedHashMap keeps these seven keys in this order in the written JSON.
                    LinkedHashMap<String, Object> registeredBody = new LinkedHashMap<>();
                    for (String key : new String[] {"deviceId", "identityKeyHash", "coldChallengeId",
                            "instanceId", "supports", "eventProtocol", "licenseGuardProtocol"}) {
                        registeredBody.put(key, expected.get(key));
                    }
                    registeredBody.put("protocol", 2L);
                    body = registeredBody;
                    endpoint = "/api/v1/hosts/company-agent61/listener-challenge";
                } else {
                    // The cold body is the whole constructor-time binding plus protocol 1.
                    LinkedHashMap<String, Object> coldBody = new LinkedHashMap<>(expected);
                    coldBody.put("protocol", 1L);
                    body = coldBody;
                    endpoint = "/api/v1/hosts/assignment-operations/listener-challenge";
                }
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(portal.baseUrl + endpoint))
                        .timeout(Duration.ofNanos(remaining59()));
                // Registered hosts send one bearer; cold hosts send the account bearer and the
                // host credential in a separate header.
                if (registered != null) {
                    String bearer = registered.bearer61(source, portal);
                    builder.header("Authorization", "Bearer " + bearer);
                } else {
                    String account = cold.originalAccount59(source, portal);
                    String bearer = cold.originalBearer59(source, portal);
                    builder.header("Authorization", "Bearer " + account)
                            .header("X-Front-Support-Host-Credential", bearer);
                }
                HttpRequest request = builder
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                        .build();
                OwnedUpgradeHttpOriginal59 operation = new OwnedUpgradeHttpOriginal59(
                        portal, request, this::current59, started, deadline);
                // One HTTP operation per exchange; a second prepare59 fails here before anything
                // is sent.
                if (originalHttp != null) throw invalid59();
                originalHttp = operation;
                byte[] response = operation.startAndAwaitOriginalNormalBody59();
                Object parsed;
                try {
                    // With REPORT, malformed or unmappable bytes throw a CharacterCodingException,
                    // which is an IOException, instead of being replaced by U+FFFD.
                    parsed = Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(response)).toString());
                } finally {
                    // Zeroes the raw body whether or not decoding succeeded.
                    Arrays.fill(response, (byte) 0);
                }
                requireOriginal59();
                if (!(parsed instanceof Map<?, ?> object)) throw invalid59();
                HashSet<String> allowed = new HashSet<>(expected.keySet());
                allowed.addAll(Set.of("protocol", "purpose", "challengeId", "nonce",
                        "issuedAt", "expiresAt"));
                // The response keys must equal the request binding plus the six server fields,
                // with nothing missing and nothing extra. Protocol and purpose must match the mode
                // (2 and REGISTERED_COMPANY_HOST_LISTENER, or 1 and BROWSER_LISTENER_ATTACH).
                if (!object.keySet().equals(allowed)
                        || upgradeLong59(object, "protocol") != (registered != null ? 2L : 1L)
                        || !(registered != null ? "REGISTERED_COMPANY_HOST_LISTENER" : "BROWSER_LISTENER_ATTACH")
                        .equals(upgradeText59(object, "purpose"))) {
                    throw invalid59();
                }
                // Every bound value must come back unchanged.
                for (Map.Entry<String, Object> field : expected.entrySet()) {
                    if (!field.getValue().equals(object.get(field.getKey()))) throw invalid59();
                }
                // The returned values are not kept here.
                upgradeUuid59(upgradeText59(object, "challengeId"));
                upgradeHash59(upgradeText59(object, "nonce"));
                long issued = upgradeLong59(object, "issuedAt");
                long expires = upgradeLong59(object, "expiresAt");
                long now = System.currentTimeMillis();
                // Wall-clock window: issued may not be in the future or more than 30 s old,
                // expires must lie after both now and issued, and the lifetime may be at most 20
                // s. With now = 1_000_000, issued = 990_000 and expires = 1_005_000 pass; expires
                // = 1_015_000 fails (25 s lifetime). A server clock ahead of the local one makes
                // issued > now and fails.
                if (issued < 0 || issued > now || issued < now - 30_000L || expires <= now
                        || expires <= issued || expires - issued > 20_000L) {
                    throw invalid59();
                }
                LinkedHashMap<String, Object> canonicalFields = new LinkedHashMap<>();
                // Keys must be strings and values non-null; the copy keeps the response's key
                // order.
                for (Object keyObject : object.keySet()) {
                    if (!(keyObject instanceof String key) || object.get(key) == null) {
                        throw invalid59();
                    }
                    canonicalFields.put(key, object.get(key));
                }
                // This order fixes the signed text; reordering, adding or dropping a key changes
                // every signature.
                String[] keys = {"purpose", "challengeId", "nonce", "actorAccountId",
                        "accountSessionHash", "mfaRevision", "deviceId", "identityKeyHash",
                        "credentialHash", "revision", "sequence", "authorizationVersion",
                        "companyId", "companyIntentRevision", "actorEmail", "instanceId",
                        "supports", "eventProtocol", "licenseGuardProtocol", "issuedAt",
                        "expiresAt"};
                StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-BROWSER-LISTENER-ATTACH/1");
                // Only the cold path builds this text; the registered path uses canonicalListener
                // below.
                if (registered == null) for (String key : keys) {
                    Object present = canonicalFields.get(key);
                    String value;
                    if ("supports".equals(key)) {
                        // Only the exact one-element list ["browser-webrtc-v1"] is accepted.
                        if (!List.of("browser-webrtc-v1").equals(present)) throw invalid59();
                        value = "browser-webrtc-v1";
                    } else {
                        // Long values are written in decimal; every other value must be text.
                        value = present instanceof Long number
                                ? Long.toString(number)
                                : upgradeText59(canonicalFields, key);
                    }
                    // Each value must stay on its own line; a CR or LF inside a value would shift
                    // the lines of the signed text.
                    if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                        throw invalid59();
                    }
                    canonical.append('\n').append(value);
                }
                // The response body must be acknowledged before a challenge is built from it.
                if (!operation.normalOriginalBodyAcknowledged59()) throw invalid59();
                String protocolCanonical = registered != null
                        ? WindowsRegisteredHostProtocol61.canonicalListener(canonicalFields)
                        : canonical.toString();
                this.originalChallenge = new BrowserListenerChallenge59(
                        this, Map.copyOf(canonicalFields), protocolCanonical, issued, expires);
                // Signing may take time, so liveness and challenge freshness are checked again
                // before the proof is built.
                String proof = source.signOriginalListenerChallenge59(originalChallenge);
                requireOriginal59();
                originalChallenge.requireFresh59();
                this.originalProof = new BrowserListenerProof59(this, proof);
                originalProof.requireOriginal59(source, portal);
                return originalProof;
            } catch (Exception | Error failure) {
                retain59(failure);
                throw failure;
            }
        }

        /**
         * The difference form stays correct if nanoTime wraps. The exchange is live only with no
         * retained failure, before the deadline and while the source still owns it.
         */
        private boolean current59() {
            return firstFailure.get() == null
                    && System.nanoTime() - started >= 0
                    && System.nanoTime() < deadline
                    && source.ownsOriginalListenerExchange59(portal, this);
        }

        /**
         * A failed liveness check is retained before throwing. On the registered path the source
         * must still be in registered scope.
         */
        private void requireOriginal59() throws IOException {
            if (!current59()) {
                IOException failure = invalid59();
                retain59(failure);
                throw failure;
            }
            if (cold != null) {
                cold.requireOriginal59(source, portal);
            } else if (!source.registeredScope61()) {
                throw invalid59();
            }
        }

        /**
         * Returns a strictly positive number of nanoseconds or throws, retaining the failure.
         */
        private long remaining59() throws IOException {
            requireOriginal59();
            long value = deadline - System.nanoTime();
            if (value <= 0) {
                IOException failure = invalid59();
                retain59(failure);
                throw failure;
            }
            return value;
        }

        /**
         * Only the first failure is kept; once one is set, current59 is false for good.
         */
        private void retain59(Throwable failure) {
            if (failure != null) firstFailure.compareAndSet(null, failure);
        }

        /**
         * Every check fails with the same message, which does not say which check failed.
         */
        private static IOException invalid59() {
            return new IOException(
                    "Original browser listener proof/normal body/time differs");
        }

        @Override
        public String toString() {
            return "BrowserListenerExchange59[original-held,not-admitted,redacted]";
        }
    }

    /** Fresh challenge values for the source to sign. */
    static final class BrowserListenerChallenge59 {
        private final BrowserListenerExchange59 exchange;
        private final Map<String, Object> fields;
        private final String canonical;
        private final long issued;
        private final long expires;

        private BrowserListenerChallenge59(BrowserListenerExchange59 exchange,
                                           Map<String, Object> fields,
                                           String canonical,
                                           long issued,
                                           long expires) {
            this.exchange = exchange;
            this.fields = fields;
            this.canonical = canonical;
            this.issued = issued;
            this.expires = expires;
        }

        /**
         * Compares by identity and holds only while this is the exchange's current challenge and
         * the exchange is live.
         */
        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 expectedSource) {
            return exchange.source == expectedSource
                    && exchange.originalChallenge == this
                    && exchange.current59();
        }

        /** Requires the live exchange, its acknowledged response and an unexpired challenge. */
        private void requireFresh59() throws IOException {
            exchange.requireOriginal59();
            long now = System.currentTimeMillis();
            // The challenge must still be the exchange's current one, with an acknowledged body,
            // and now must lie in [issued, expires).
            if (exchange.originalChallenge != this
                    || exchange.originalHttp == null
                    || !exchange.originalHttp.normalOriginalBodyAcknowledged59()
                    || now < issued || now >= expires) {
                throw BrowserListenerExchange59.invalid59();
            }
        }

        /** Returns the canonical text only to the source's signer whose key hash matches. */
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer)
                throws IOException {
            requireFresh59();
            // A null signer, a signer the source does not match, or a key hash other than the
            // challenge's identityKeyHash gets nothing.
            if (signer == null || !exchange.source.matchesOriginalSigner59(signer)
                    || !signer.keyHash().equals(fields.get("identityKeyHash"))) {
                throw BrowserListenerExchange59.invalid59();
            }
            return canonical;
        }

        boolean registeredScope61() { return exchange.registered != null; }

        @Override
        public String toString() {
            return "BrowserListenerChallenge59[fresh-purpose,not-grant,redacted]";
        }
    }

    /** Signed proof of one exchange; its attach fields can be claimed once. */
    static final class BrowserListenerProof59 {
        private final BrowserListenerExchange59 exchange;
        private final String proof;
        private final AtomicBoolean claimed = new AtomicBoolean();

        private BrowserListenerProof59(BrowserListenerExchange59 exchange, String proof) {
            this.exchange = exchange;
            this.proof = proof;
        }

        private void requireOriginal59(WindowsOwnedBrowserHost59 expectedSource,
                                       PortalClient expectedPortal) throws IOException {
            // The proof must belong to the given source and portal and be the exchange's current
            // proof; the challenge must still be fresh.
            if (!exchange.belongsToOriginalSource59(expectedSource, expectedPortal)
                    || exchange.originalProof != this) {
                throw BrowserListenerExchange59.invalid59();
            }
            exchange.requireOriginal59();
            exchange.originalChallenge.requireFresh59();
        }

        /** Claims the attach fields, including the proof, once. */
        Map<String, Object> takeOriginalAttachFields59(WindowsOwnedBrowserHost59 expectedSource,
                                                       PortalClient expectedPortal)
                throws IOException {
            try {
                requireOriginal59(expectedSource, expectedPortal);
                // The claim is spent even if a later check throws, so a retry on the same proof
                // always fails.
                if (!claimed.compareAndSet(false, true)) throw BrowserListenerExchange59.invalid59();
                LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
                if (exchange.registered != null) {
                    for (String key : new String[] {"protocol", "deviceId", "identityKeyHash",
                            "coldChallengeId"}) {
                        fields.put(key, exchange.expected.get(key));
                    }
                }
                for (String key : new String[] {"instanceId", "supports", "eventProtocol",
                        "licenseGuardProtocol"}) {
                    fields.put(key, exchange.expected.get(key));
                }
                fields.put("challengeId", exchange.originalChallenge.fields.get("challengeId"));
                fields.put("proof", proof);
                // Checked again because time passed while the fields were gathered.
                requireOriginal59(expectedSource, expectedPortal);
                // Map.copyOf throws NullPointerException if any copied value is null; that failure
                // is retained like the others.
                return Map.copyOf(fields);
            } catch (RuntimeException | Error | IOException failure) {
                exchange.retain59(failure);
                throw failure;
            }
        }

        /** Binds the channel opened for this claimed proof to its exchange. */
        void retainOriginalChannel59(WindowsOwnedBrowserHost59 expectedSource,
                                     PortalClient expectedPortal,
                                     HostEventChannel channel) throws IOException {
            if (!exchange.belongsToOriginalSource59(expectedSource, expectedPortal)
                    || exchange.originalProof != this || !claimed.get() || channel == null
                    || exchange.originalChannel59 != null) {
                throw BrowserListenerExchange59.invalid59();
            }
            // The channel is stored before the liveness check, and a failed check is then
            // retained, so the exchange cannot be reused with another channel.
            exchange.originalChannel59 = channel;
            try {
                requireOriginal59(expectedSource, expectedPortal);
            } catch (IOException | RuntimeException | Error failure) {
                exchange.retain59(failure);
                throw failure;
            }
        }

        /** Records the single end request for this proof's channel. */
        void retainEndRequest59(BrowserListenerEndRequest59 request) throws IOException {
            // Accepted only once, only for this proof's claimed channel, and only while no failure
            // is retained.
            if (request == null || request.proof != this || request.portal != exchange.portal
                    || request.source != exchange.source || exchange.originalProof != this
                    || !claimed.get() || exchange.originalChannel59 != request.channel
                    || exchange.originalEndRequest59 != null || exchange.firstFailure.get() != null) {
                throw BrowserListenerExchange59.invalid59();
            }
            exchange.originalEndRequest59 = request;
        }

        /** Retains a failure of this attempt on the exchange. */
        void retainOriginalAttemptFailure59(Throwable failure) {
            exchange.retain59(failure);
        }

        /** Records the close observation of this attempt's channel and retains its failure. */
        void observeOriginalChannelClose59(
                HostEventChannel channel,
                HostEventChannel.BrowserCloseObservation59 closure) throws IOException {
            // Only one close observation, and only one the channel owns; its own failure becomes
            // the exchange's failure if none is held yet.
            if (channel == null || exchange.originalChannel59 != channel || closure == null
                    || !channel.ownsBrowserObservation59(closure)
                    || exchange.originalChannelClose59 != null) {
                throw BrowserListenerExchange59.invalid59();
            }
            exchange.originalChannelClose59 = closure;
            if (closure.firstFailure59() != null) exchange.retain59(closure.firstFailure59());
        }

        @Override
        public String toString() {
            return "BrowserListenerProof59[one-local-attempt,not-server-admission,redacted]";
        }
    }
}
