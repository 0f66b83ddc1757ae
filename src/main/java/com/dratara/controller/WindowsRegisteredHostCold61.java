/*
 * Proves a registered Host's original signing key to the portal in one single-threaded attempt.
 * The attempt can start with a move-receipt readback, then requests a cold challenge, signs it
 * locally and posts the proof. Request owns all state. Each HTTP call is recorded as a Phase.
 * Challenge hands its canonical text only to the request's own signer, and Result releases
 * checkpoint values only after rechecking everything. A shared first-failure slot poisons the
 * request, so the required order is: construct, call verify once, then use the Result on the same
 * thread.
 */
package com.dratara.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Original-signer-only registered Host protocol-2 cold proof state machine. */
final class WindowsRegisteredHostCold61 {
    /**
     * Per-attempt state, bound to the constructing thread; every public path rechecks that thread,
     * the interrupt flag, the supplier and the recorded failure.
     */
    static final class Request {
        private final PortalClient portal;
        private final String account;
        private final String accountHash;
        private final String bearer;
        private final String credentialHash;
        private final String device;
        /**
         * Random per request; sent with cold-challenge and cold-prove, and the challenge response
         * must echo it.
         */
        private final String requestId = UUID.randomUUID().toString();
        private final WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key;
        private final long floor;
        private final BooleanSupplier current;
        private final Map<String, Object> expectedScope;
        private final Map<String, Object> expectedMove;
        /**
         * Captured at construction, so the constructor, verify and every later Result call must
         * run on the same thread.
         */
        private final Thread worker = Thread.currentThread();
        /**
         * Every post appends a phase here, including failed ones, and requireNormal demands that
         * each one finished cleanly.
         */
        private final List<Phase> phases = new ArrayList<>();
        /**
         * Holds the first throwable seen by verify or post; once set, requireOriginal refuses
         * every later call, so one failure permanently disables the request and its Result.
         */
        private final AtomicReference<Throwable> first = new AtomicReference<>();
        /**
         * Set in verify just before signing; the Challenge and Result checks compare against this
         * reference.
         */
        private Challenge challenge;
        // The single cold-challenge phase of this request; a second one is refused.
        private Phase originalChallengePhase;
        /**
         * Frozen readback receipt; once set, requireScope also ties every later scope to it.
         */
        private Map<String, Object> actualMoveReadback;
        private Result result;
        /**
         * Set before any network step, so a verify that throws still cannot be retried.
         */
        private boolean issued;

        Request(
                PortalClient portal, String account, String bearer, String device,
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key,
                long floor, BooleanSupplier sameOldow, Map<String, Object> expectedScope
        ) throws Exception {
            // Passes no expected move, so verify skips the readback and goes straight to the cold
            // challenge.
            this(portal, account, bearer, device, key, floor, sameOldow, expectedScope, null);
        }

        Request(
                PortalClient portal, String account, String bearer, String device,
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key,
                long floor, BooleanSupplier sameOldow, Map<String, Object> expectedScope,
                Map<String, Object> expectedMove
        ) throws Exception {
            this.portal = Objects.requireNonNull(portal);
            // Account and bearer are stored in their canonicalBytes form, and the hashes below are
            // taken from that form.
            this.account = WindowsRegisteredHostProtocol61.canonicalBytes(account, 32);
            this.bearer = WindowsRegisteredHostProtocol61.canonicalBytes(bearer, 32);
            this.device = WindowsRegisteredHostProtocol61.canonicalDevice(device);
            this.key = Objects.requireNonNull(key);
            // The floor is the minimum authorizationVersion that requireScope accepts, so a
            // negative value is refused outright.
            if (floor < 0) throw held();
            this.floor = floor;
            this.current = Objects.requireNonNull(sameOldow);
            this.expectedScope = expectedScope == null ? null : WindowsRegisteredHostProtocol61.scopeValues(expectedScope);
            this.expectedMove = expectedMove == null ? null : WindowsHostMoveProtocol61.freeze(expectedMove);
            // SHA-256 in unpadded base64url, compared later with the accountSessionHash and
            // credentialHash fields the portal echoes back.
            accountHash = digest(this.account);
            credentialHash = digest(this.bearer);
            // Fails construction if the thread is interrupted or the supplier already reports
            // false.
            requireOriginal();
        }

        Result verify() throws Exception {
            requireOriginal();
            // A result alone also blocks reuse, so a request yields at most one Result.
            if (issued || result != null) throw held();
            issued = true;
            try {
                if (expectedMove != null) {
                    // The expected receipt must carry exactly the receipt field set before any of
                    // its fields are read.
                    WindowsHostMoveProtocol61.exact(expectedMove, WindowsHostMoveProtocol61.RECEIPT);
                    // Device must match and kind must be BIND or TRANSFER; BIND also needs actor
                    // equal to provenance owner. Example: a TRANSFER with a different actor
                    // passes, but a BIND with a different actor is held.
                    if (!device.equals(expectedMove.get("deviceId"))
                            || !Set.of("BIND", "TRANSFER").contains(expectedMove.get("kind"))
                            || "BIND".equals(expectedMove.get("kind"))
                            && !expectedMove.get("actorAccountId").equals(expectedMove.get("provenanceOwnerAccountId"))) {
                        throw held();
                    }
                    // Asks the portal for the stored receipt under the expected move's requestId,
                    // not this request's own requestId.
                    Map<String, Object> observed = WindowsRegisteredHostCold61.post(this,
                            "move-readback", Map.of(
                                    "protocol", "2",
                                    "requestId", expectedMove.get("requestId"),
                                    "deviceId", device));
                    WindowsHostMoveProtocol61.exact(observed, WindowsHostMoveProtocol61.RECEIPT);
                    // Every expected field except outcome must match exactly; outcome is checked
                    // next against the two accepted values.
                    for (Map.Entry<String, Object> entry : expectedMove.entrySet()) {
                        if (!"outcome".equals(entry.getKey())
                                && !Objects.equals(entry.getValue(), observed.get(entry.getKey()))) {
                            throw held();
                        }
                    }
                    if (!Set.of("ORIGINAL_MOVE_COMMITTED", "ORIGINAL_MOVE_RECEIPT_RECOVERED")
                            .contains(observed.get("outcome"))) throw held();
                    requireNormal();
                    requireOriginal();
                    // Stored before the cold challenge, so both the challenge scope and the
                    // checkpoint scope are checked against this receipt by requireScope.
                    actualMoveReadback = WindowsHostMoveProtocol61.freeze(observed);
                }

                // This post becomes originalChallengePhase, whose start time anchors the challenge
                // lifetime checks.
                Map<String, Object> raw = WindowsRegisteredHostCold61.post(this, "cold-challenge", Map.of(
                        "protocol", 2,
                        "deviceId", device,
                        "identityKeyHash", key.keyHash(),
                        "requestId", requestId));
                // Canonical text is taken from the raw response, and it is this string that the
                // signer later receives through Challenge.
                String canonical = WindowsRegisteredHostProtocol61.canonicalCold(raw);
                requireScope(raw);
                // The echoed requestId and account hash tie the challenge to this request and this
                // account session.
                if (!requestId.equals(raw.get("requestId"))
                        || !accountHash.equals(raw.get("accountSessionHash"))) throw held();
                requireChallengeLifetime(raw);
                requireNormal();
                // Published on the request before signing because canonicalForOriginalSigner61
                // requires owner.challenge to be this exact object.
                challenge = new Challenge(this, raw, canonical);
                String proof = key.signOriginalRegisteredCold61(challenge);
                requireOriginal();
                // Rechecked after signing, since signing time counts against the challenge window.
                challenge.requireFresh();
                // The cold-prove phase carries the challenge, so budget rechecks freshness around
                // every I/O step of this call.
                Map<String, Object> checkpoint = WindowsRegisteredHostCold61.post(this,
                        "cold-prove", Map.of(
                                "protocol", 2,
                                "deviceId", device,
                                "identityKeyHash", key.keyHash(),
                                "requestId", requestId,
                                "challengeId", raw.get("challengeId"),
                                "proof", proof));
                // The checkpoint must hold exactly the cold fields plus observedAt, outcome and
                // authority.
                WindowsRegisteredHostProtocol61.exact(checkpoint,
                        WindowsRegisteredHostProtocol61.union(
                                WindowsRegisteredHostProtocol61.COLD_FIELDS, "observedAt",
                                "outcome", "authority"));
                // Every field of the challenge must come back unchanged in the checkpoint.
                for (Map.Entry<String, Object> entry : raw.entrySet()) {
                    if (!Objects.equals(entry.getValue(), checkpoint.get(entry.getKey()))) throw held();
                }
                // observedAt must fall in [issuedAt, expiresAt): with issuedAt 100 and expiresAt
                // 160, the values 100 through 159 pass and 160 is held.
                long observed = WindowsRegisteredHostProtocol61.number(checkpoint, "observedAt");
                if (observed < WindowsRegisteredHostProtocol61.number(raw, "issuedAt")
                        || observed >= WindowsRegisteredHostProtocol61.number(raw, "expiresAt")
                        || !"REGISTERED_COMPANY_HOST_CURRENT".equals(checkpoint.get("outcome"))
                        || !"REGISTERED_HOST_SCOPE_METADATA_ONLY".equals(checkpoint.get("authority")))
                    throw held();
                requireOriginal();
                requireScope(checkpoint);
                challenge.requireFresh();
                requireNormal();
                // Keeps the scope values and an immutable copy of the checkpoint; verify stops at
                // this point, and later access goes through Result's rechecks.
                result = new Result(this, WindowsRegisteredHostProtocol61.scopeValues(checkpoint),
                        Map.copyOf(checkpoint));
                return result;
            } catch (Exception error) {
                // Records the first failure so the request and any Result refuse all later use.
                first.compareAndSet(null, error);
                throw error;
            } catch (Error error) {
                first.compareAndSet(null, error);
                throw error;
            }
        }

        /**
         * Checks the tuple shape, then device, key hash, credential hash and floor; with floor 5,
         * an authorizationVersion of 4 is held. Any expected scope and move receipt are then
         * enforced too.
         */
        private void requireScope(Map<String, Object> value) throws IOException {
            WindowsRegisteredHostProtocol61.tuple(value);
            if (!device.equals(value.get("deviceId"))
                    || !key.keyHash().equals(value.get("identityKeyHash"))
                    || !credentialHash.equals(value.get("credentialHash"))
                    || WindowsRegisteredHostProtocol61.number(value, "authorizationVersion") < floor) throw held();
            if (expectedScope != null) {
                WindowsRegisteredHostProtocol61.sameScope(expectedScope, value);
            }
            if (actualMoveReadback != null) {
                requireMoveScope61(value, actualMoveReadback);
            }
        }

        private void requireOriginal() throws IOException {
            // Fails if the call is on another thread, the thread is interrupted, a failure was
            // recorded or the supplier returns false.
            if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted()
                    || first.get() != null || !current.getAsBoolean()) throw held();
        }

        private void requireNormal() throws IOException {
            // A phase that threw or stopped early leaves a flag false or first set, and that holds
            // everything that follows.
            for (Phase phase : phases) {
                if (phase.first != null || !phase.outputClosed || !phase.inputClosed
                        || !phase.disconnected || !phase.returned) throw held();
            }
        }

        // The challenge stays usable only while the completed challenge phase's
        // local timer is still within the server's issuedAt/expiresAt window.
        private void requireChallengeLifetime(Map<String, Object> value) throws IOException {
            // Only the cold-challenge phase counts, and it must have finished cleanly with no
            // request-wide failure.
            Phase phase = originalChallengePhase;
            if (phase == null || phase.first != null || !phase.outputClosed
                    || !phase.inputClosed || !phase.disconnected || !phase.returned
                    || first.get() != null) throw held();
            // Uses the phase's local start time together with the server's issuedAt and expiresAt
            // bounds; the returned nanos are not kept.
            WindowsHostPreparationLifetime63.remainingNanos(phase.started, System.nanoTime(),
                    WindowsRegisteredHostProtocol61.number(value, "issuedAt"),
                    WindowsRegisteredHostProtocol61.number(value, "expiresAt"),
                    Thread.currentThread().isInterrupted());
        }

        /**
         * Redacted so that logging a request shows no account, bearer or device.
         */
        @Override public String toString() { return "WindowsRegisteredColdRequest61[original,redacted]"; }
    }

    /**
     * Wraps the server challenge and releases its canonical text only to the owning request's
     * signer while that request is still healthy.
     */
    static final class Challenge {
        private final Request owner;
        private final Map<String, Object> fields;
        private final String canonical;

        private Challenge(Request owner, Map<String, Object> fields, String canonical) {
            this.owner = owner;
            this.fields = fields;
            this.canonical = canonical;
        }

        String canonicalForOriginalSigner61(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer)
                throws IOException {
            owner.requireOriginal();
            owner.requireNormal();
            requireFresh();
            // The signer must be the very same key object (reference equality) and the request's
            // current challenge, with a matching key hash field.
            if (owner.challenge != this || owner.key != signer
                    || !signer.keyHash().equals(fields.get("identityKeyHash"))) throw held();
            return canonical;
        }

        private void requireFresh() throws IOException {
            owner.requireChallengeLifetime(fields);
        }
    }

    /**
     * Metadata-only outcome of a verified request; most accessors recheck the owning request
     * before returning anything.
     */
    static final class Result {
        private final Request owner;
        private final Map<String, Object> scope;
        private final Map<String, Object> checkpoint;

        private Result(Request owner, Map<String, Object> scope, Map<String, Object> checkpoint) {
            this.owner = owner;
            this.scope = scope;
            this.checkpoint = checkpoint;
        }
        /**
         * True only for the creating request, while this is still its result and no failure has
         * been recorded.
         */
        boolean belongsTo(Request caller) { return owner == caller && owner.result == this && owner.first.get() == null; }
        /**
         * Checks the owner against itself, which reduces to "readback present, still the result,
         * no failure".
         */
        boolean hasActualMoveReadback61() { return owner.actualMoveReadback != null && belongsTo(owner); }
        Map<String, Object> actualMoveReadback61() throws IOException {
            requireOriginalForCheckpoint();
            if (!hasActualMoveReadback61()) throw held();
            return owner.actualMoveReadback;
        }
        /**
         * Returns the scope without any of the rechecks the other accessors perform.
         */
        Map<String, Object> metadataOnly() { return scope; }
        /**
         * Rechecks thread, phases, scope and result identity, and then challenge freshness, so
         * checkpoint data is only handed out inside the challenge window.
         */
        void requireOriginalForCheckpoint() throws IOException {
            owner.requireOriginal();
            owner.requireNormal();
            owner.requireScope(scope);
            if (owner.result != this || owner.challenge == null) throw held();
            owner.challenge.requireFresh();
        }
        Map<String, Object> checkpointValues() throws IOException {
            requireOriginalForCheckpoint();
            return checkpoint;
        }
        /**
         * Builds a binding from the scope plus the challenge id and fixed protocol fields; it is
         * checked both before and after building, and an immutable copy is returned.
         */
        Map<String, Object> listenerBinding61(String instanceId) throws IOException {
            requireOriginalForCheckpoint();
            LinkedHashMap<String, Object> value = new LinkedHashMap<>(scope);
            value.put("coldChallengeId", checkpoint.get("challengeId"));
            value.put("instanceId", instanceId);
            value.put("supports", List.of("browser-webrtc-v1"));
            value.put("eventProtocol", 1L);
            value.put("licenseGuardProtocol", 1L);
            requireOriginalForCheckpoint();
            return Map.copyOf(value);
        }
        @Override public String toString() {
            return "WindowsRegisteredColdResult61[metadata-only,not-ready,redacted]";
        }
    }

    /**
     * Tracks one HTTP exchange. The flags are set only as each step completes, and requireNormal
     * reads them afterwards.
     */
    private static final class Phase {
        /**
         * Creation time of the phase; it is the base for the 15-second budget and for the
         * challenge lifetime.
         */
        final long started = System.nanoTime();
        final Challenge originalChallenge;
        HttpURLConnection connection;
        boolean outputClosed;
        boolean inputClosed;
        boolean disconnected;
        boolean returned;
        Throwable first;
        Phase(Challenge originalChallenge) { this.originalChallenge = originalChallenge; }
    }

    /**
     * Performs one guarded JSON POST and records its progress in a new Phase; any failure is
     * stored in both the phase and the request before it is rethrown.
     */
    private static Map<String, Object> post(
            Request request, String operation, Map<String, Object> body
    ) throws Exception {
        request.requireOriginal();
        // Only these three operations are accepted; any other operation is held before a phase is
        // created.
        if (!Set.of("cold-challenge", "cold-prove", "move-readback").contains(operation)) {
            throw held();
        }
        // Only cold-prove carries the challenge, and a cold-prove with no challenge yet is refused
        // below.
        Phase phase = new Phase("cold-prove".equals(operation) ? request.challenge : null);
        request.phases.add(phase);
        if ("cold-challenge".equals(operation)) {
            // A second cold-challenge is refused, which keeps the lifetime anchor fixed.
            if (request.originalChallengePhase != null) throw held();
            request.originalChallengePhase = phase;
        } else if ("cold-prove".equals(operation) && phase.originalChallenge == null) {
            throw held();
        }
        try {
            // The move readback uses its own path, and the other two operations are appended to
            // the host agent path.
            URL url = new URL(request.portal.baseUrl() + ("move-readback".equals(operation)
                    ? "/api/v1/companies/host-move61/host-readback62"
                    : "/api/v1/hosts/company-agent61/" + operation));
            phase.connection = (HttpURLConnection) url.openConnection();
            HttpURLConnection http = phase.connection;
            // Redirects and caches are off and Cookie is sent empty, so only the two credential
            // headers authenticate the call.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setConnectTimeout(8000);
            http.setReadTimeout(8000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Authorization", "Bearer " + request.account);
            http.setRequestProperty("X-Front-Support-Host-Credential", request.bearer);
            http.setRequestProperty("Cookie", "");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends exactly the encoded body length.
            http.setFixedLengthStreamingMode(bytes.length);
            try {
                budget(request, phase);
                try (OutputStream output = http.getOutputStream()) {
                    budget(request, phase);
                    output.write(bytes);
                    budget(request, phase);
                }
                phase.outputClosed = true;
            } finally {
                // Clears the body bytes whether the write succeeded or not.
                Arrays.fill(bytes, (byte) 0);
            }
            budget(request, phase);
            int status = http.getResponseCode();
            if (status != 200) {
                throw new IOException("Original registered cold denied (HTTP " + status + ")");
            }
            String type = http.getContentType();
            // Lowercasing makes the match case-insensitive: "Application/JSON; charset=UTF-8"
            // passes and "text/json" fails. An unknown length of -1 passes here, and the size cap
            // is then enforced while reading.
            if (type == null
                    || !type.toLowerCase(Locale.ROOT).matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")
                    || http.getContentLengthLong() > 32768) throw held();
            byte[] input;
            try (InputStream stream = http.getInputStream();
                 ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                byte[] data = new byte[2048];
                while (true) {
                    budget(request, phase);
                    int read = stream.read(data);
                    budget(request, phase);
                    if (read == -1) break;
                    // The size test is written as a subtraction to avoid overflow. With 31000
                    // bytes collected and 2048 read, 31000 > 30720 is held, so the total never
                    // exceeds 32768.
                    if (read < 0 || collected.size() > 32768 - read) throw held();
                    collected.write(data, 0, read);
                }
                input = collected.toByteArray();
            }
            phase.inputClosed = true;
            try {
                // The strict decoder reports malformed or unmappable bytes instead of substituting
                // them, so bad UTF-8 fails the phase.
                Map<String, Object> value = WindowsRegisteredHostProtocol61.parse(StandardCharsets.UTF_8
                        .newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(input)).toString());
                budget(request, phase);
                return value;
            } finally {
                Arrays.fill(input, (byte) 0);
            }
        } catch (Exception failure) {
            phase.first = failure;
            request.first.compareAndSet(null, failure);
            throw failure;
        } catch (Error failure) {
            phase.first = failure;
            request.first.compareAndSet(null, failure);
            throw failure;
        } finally {
            // Always disconnects; disconnected becomes true only if that call returns normally.
            if (phase.connection != null) {
                try {
                    phase.connection.disconnect();
                    phase.disconnected = true;
                } catch (RuntimeException | Error failure) {
                    if (phase.first == null) phase.first = failure;
                    request.first.compareAndSet(null, failure);
                    throw failure;
                }
            }
            // Returned is set only when no failure was recorded, so requireNormal rejects any
            // phase that failed.
            if (phase.first == null) phase.returned = true;
        }
    }

    /**
     * Runs around every I/O step to recheck the request and the challenge, and to shrink the read
     * timeout as the phase budget runs down.
     */
    private static void budget(Request request, Phase phase) throws IOException {
        request.requireOriginal();
        long elapsed = System.nanoTime() - phase.started;
        // Each phase gets 15 seconds, and a negative elapsed time is also refused.
        if (elapsed < 0 || elapsed >= 15_000_000_000L) throw held();
        if (phase.originalChallenge != null) {
            phase.originalChallenge.requireFresh();
        }
        // Remaining milliseconds capped at 8000 and floored at 1: after 10 s the timeout is 5000;
        // after 14.9995 s it is 0, so it becomes 1.
        int timeout = (int) Math.max(1, Math.min(8000, (15_000_000_000L - elapsed) / 1_000_000L));
        phase.connection.setReadTimeout(timeout);
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and encodes the digest as unpadded base64url text.
     */
    private static String digest(String value) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256")
                        .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /** Requires the Host scope to match the move receipt's identity, destination and result fields. */
    static void requireMoveScope61(
            Map<String, Object> scope, Map<String, Object> receipt
    ) throws IOException {
        WindowsRegisteredHostProtocol61.tuple(scope);
        WindowsHostMoveProtocol61.exact(receipt, WindowsHostMoveProtocol61.RECEIPT);
        // Each of these identity fields must be equal in the scope and the receipt.
        for (String field : List.of("deviceId", "provenanceOwnerAccountId", "identityKeyHash", "credentialHash")) {
            if (!Objects.equals(scope.get(field), receipt.get(field))) throw held();
        }
        // Scope company, head revision and head sequence must match the receipt's destination and
        // result values, and authorizationVersion is compared numerically after decimal parsing.
        if (!Objects.equals(scope.get("companyId"), receipt.get("destinationCompanyId"))
                || !Objects.equals(scope.get("headRevision"), receipt.get("resultRevision"))
                || !Objects.equals(scope.get("headSequence"), receipt.get("resultSequence"))
                || WindowsRegisteredHostProtocol61.number(scope, "authorizationVersion") != WindowsHostMoveProtocol61
                        .decimal((String) receipt.get("authorizationVersion"), true)) {
            throw held();
        }
    }

    /**
     * Every refusal uses this same message, so the exception text does not reveal which check
     * failed.
     */
    private static IOException held() { return new IOException("Original registered Host protocol2 proof is held"); }
    private WindowsRegisteredHostCold61() {}
}
