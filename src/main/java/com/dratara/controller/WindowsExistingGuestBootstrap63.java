/*
 * Runs a one-shot, two-request challenge and proof exchange for an already stored guest host
 * identity on its own non-daemon worker thread, then hands the outcome to callers on other
 * threads. startOriginal63 checks the context and starts the worker. runOriginal63 then observes
 * the stored guest, validates the portal base URL, hashes the bearer, posts a challenge, signs it
 * through SignatureInput, posts the proof and builds Material from the returned
 * authorizationVersion. Between steps the worker calls requireOriginalWorker63, which pins the
 * thread, enforces a 60-second deadline and stops on any recorded failure. Callers poll
 * originalWorkerReturned63, then either use Material for discovery and transfer or retire the
 * metadata exactly once on the Swing event thread.
 */
package com.dratara.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.SwingUtilities;

final class WindowsExistingGuestBootstrap63 {
    /**
     * The original* fields are fixed and non-null from construction, and every context check reads
     * from them.
     */
    private final PortalClient originalPortal;
    private final WindowsHostService originalHost;
    private final WindowsGuestHostStore originalStore;
    private final WindowsGuestHostStore.StartupIdentity63 originalStartup;
    private final WindowsGuestHostStore.GuestIdentity originalIdentity;
    private final WindowsHostStartupRead63.Capture originalStartupRead;
    private final WindowsHostService.OwnedMetadataReservation59 originalReservation;
    private final java.util.function.BooleanSupplier originalCurrent;
    private final Thread worker;
    /**
     * Holds at most two entries, the challenge and then the prove attempt, because post refuses a
     * third.
     */
    private final List<Phase> phases = new ArrayList<>(2);
    /**
     * Records the first failure from any thread. Once it is set, selected() makes every later
     * check throw, so one failure blocks the whole bootstrap.
     */
    private final java.util.concurrent.atomic.AtomicReference<Throwable> first =
            new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Records the first Error separately, so selected() and originalFailure63 can rethrow or
     * report it in preference to the first failure.
     */
    private final java.util.concurrent.atomic.AtomicReference<Error> fatal =
            new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Guards startEntered and retirementEntered, so starting and retiring can each happen only
     * once even under racing callers.
     */
    private final Object startLock = new Object();
    /**
     * Starting point for the 60-second worker deadline. It is set under the lock before the
     * context check, so the deadline counts from the start call.
     */
    private volatile long beganNanos;
    private volatile boolean startEntered;
    private volatile boolean startReturned;
    private volatile boolean workEntered;
    private volatile boolean bodyReturned;
    /**
     * Once set, this flag stays set, so a single late check fails every later worker check and
     * originalWorkerReturned63.
     */
    private volatile boolean deadlineMissed;
    /**
     * The worker fills these fields in order as the exchange progresses. Material and
     * normalRejection are mutually exclusive outcomes.
     */
    private WindowsGuestHostStore.ExistingGuestObservation63 observed;
    private PortalClient portal;
    private String base;
    private String credentialHash;
    private Map<String, Object> challenge;
    private SignatureInput signing;
    private Material material;
    private NormalRejection63 normalRejection;
    private RetiredMetadata63 retirementReceipt;
    private boolean retirementEntered;

    /**
     * Only builds and configures the worker; nothing runs until startOriginal63.
     */
    WindowsExistingGuestBootstrap63(PortalClient portal, WindowsHostService host,
            WindowsGuestHostStore store, WindowsGuestHostStore.StartupIdentity63 startup,
            WindowsGuestHostStore.GuestIdentity identity,
            WindowsHostStartupRead63.Capture startupRead,
            WindowsHostService.OwnedMetadataReservation59 reservation,
            java.util.function.BooleanSupplier current) {
        this.originalPortal = Objects.requireNonNull(portal);
        this.originalHost = Objects.requireNonNull(host);
        this.originalStore = Objects.requireNonNull(store);
        this.originalStartup = Objects.requireNonNull(startup);
        this.originalIdentity = Objects.requireNonNull(identity);
        this.originalStartupRead = Objects.requireNonNull(startupRead);
        this.originalReservation = Objects.requireNonNull(reservation);
        this.originalCurrent = Objects.requireNonNull(current);
        this.worker = new Thread(this::runOriginal63, "front-support-existing-guest-bootstrap-original");
        // As a non-daemon thread, the worker keeps the JVM alive until the exchange finishes or
        // fails.
        this.worker.setDaemon(false);
        // An uncaught failure clears bodyReturned and is recorded, so originalWorkerReturned63
        // reports false even if the body had already succeeded.
        this.worker.setUncaughtExceptionHandler((thread, failure) -> {
            bodyReturned = false;
            if (thread != worker) retain(new IllegalStateException("Original authentication Thread differs"));
            retain(failure);
        });
    }

    /**
     * Can be called once only. A second call throws even if the first one failed before the thread
     * started.
     */
    void startOriginal63() throws IOException {
        synchronized(startLock) {
            if (startEntered) throw held();
            startEntered = true;
            beganNanos = System.nanoTime();
        }
        // If the context check fails, the worker is never started, and the recorded failure blocks
        // every later check.
        try {
            requireContext63();
            worker.start();
            startReturned = true;
        } catch (RuntimeException | Error failure) {
            retain(failure);
            throw failure;
        } catch (IOException failure) {
            retain(failure);
            throw failure;
        }
    }

    private void requireContext63() throws IOException {
        // Surfaces any earlier recorded failure before the external conditions are consulted.
        selected();
        // All five conditions must hold: the caller's supplier is still true, the reservation
        // still holds the original metadata, the startup read allows the guest fallback and is not
        // held, and the startup identity is confirmed as existing in the store.
        if (!originalCurrent.getAsBoolean() || !originalReservation.currentOriginalMetadata59()
                || !originalStartupRead.guestFallbackAllowed() || originalStartupRead.held()
                || !originalStartup.confirmedExistingBy63(originalStore, originalIdentity)) {
            throw held();
        }
    }

    /**
     * Passes only on the worker thread, never on the Swing event thread, after start, while not
     * interrupted and within 60 seconds. For example, an elapsed time of 59.9e9 ns passes, while
     * 60e9 ns fails and marks the deadline missed for good.
     */
    void requireOriginalWorker63() throws IOException {
        requireContext63();
        long elapsed = System.nanoTime() - beganNanos;
        if (Thread.currentThread() == worker && !SwingUtilities.isEventDispatchThread()
                && startEntered && !Thread.currentThread().isInterrupted() && !deadlineMissed
                && elapsed >= 0L && elapsed < 60_000_000_000L) return;
        deadlineMissed = true;
        throw held();
    }

    /**
     * Accepts one non-null observation, and only from the worker after work has begun while no
     * observation is stored.
     */
    void retainOriginalStoreObservation63(WindowsGuestHostStore.ExistingGuestObservation63 value)
            throws IOException {
        requireOriginalWorker63();
        if (!workEntered || observed != null || value == null) throw held();
        observed = value;
    }

    private void runOriginal63() {
        try {
            requireOriginalWorker63();
            // Guards against the body running twice on the same instance.
            if (workEntered) throw held();
            workEntered = true;
            // The store's observation is checked for changes again before each network step and
            // after each one. This ties the whole exchange to one stored state.
            observed = originalStore.observeExistingGuest63(this, originalStartup, originalIdentity);
            observed.requireUnchanged63(this);
            requireOriginalWorker63();
            portal = originalPortal.forParticipant();
            requireOriginalWorker63();
            base = portal.baseUrl();
            URI uri = URI.create(base);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || !base.equals(originalPortal.baseUrl()))
                throw held();
            // Base64url without padding of the SHA-256 of the UTF-8 bearer. The 32-byte digest
            // always encodes to 43 characters.
            credentialHash = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                    java.security.MessageDigest.getInstance("SHA-256").digest(
                    observed.bearerForOriginal63(this).getBytes(StandardCharsets.UTF_8)));
            challenge = post("challenge", Map.of("deviceId", originalHost.deviceId(),
                    "purpose", "BOOTSTRAP"));
            // The challenge is validated against the device id, the stored key hash, this
            // credential hash and the current wall-clock time before anything is signed.
            WindowsExistingGuestWire63.requireChallenge(challenge, originalHost.deviceId(),
                    observed.keyHash63(this), credentialHash, System.currentTimeMillis());
            observed.requireUnchanged63(this);
            requireOriginalWorker63();
            // The instance is stored in signing first, because canonicalForOriginal63 accepts only
            // the SignatureInput that the owner currently holds.
            signing = new SignatureInput(this);
            String signature = observed.signOriginal63(this, signing);
            requireOriginalWorker63();
            Map<String, Object> response = post("prove", Map.of("deviceId", originalHost.deviceId(),
                    "challengeId", WindowsExistingGuestWire63.text(challenge, "challengeId"),
                    "proof", signature));
            WindowsExistingGuestWire63.requireProof(response, challenge, System.currentTimeMillis());
            observed.requireUnchanged63(this);
            requireOriginalWorker63();
            // Before Material is built, both phases must have returned 200 and completed their
            // transport.
            for (Phase phase : phases) {
                if (!phase.normal() || !phase.bodyReturned) throw held();
            }
            // Material rejects an authorizationVersion below 1, so a zero version ends in a held
            // failure rather than a result.
            material = new Material(this, WindowsExistingGuestWire63.number(response,
                    "authorizationVersion"));
            requireOriginalWorker63();
            // Set only as the last step of success, after the final worker check.
            bodyReturned = true;
        } catch (CompletedRejection63 completed) {
            try {
                requireOriginalWorker63();
                if (completed.phase != phases.get(phases.size() - 1)
                        || !completed.phase.transportNormal() || !completed.phase.bodyReturned)
                    throw held();
                for (Phase phase : phases) {
                    if (phase != completed.phase && (!phase.normal() || !phase.bodyReturned))
                        throw held();
                }
                observed.requireUnchanged63(this);
                requireOriginalWorker63();
                normalRejection = new NormalRejection63(this, completed.phase);
                bodyReturned = true;
            } catch (Exception failure) {
                retain(failure);
                // Restores the interrupt flag, because catching InterruptedException clears it.
                if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            } catch (Error failure) {
                retain(failure);
                throw failure;
            }
        } catch (Exception failure) {
            retain(failure);
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
        } catch (Error failure) {
            retain(failure);
            throw failure;
        }
    }

    private Map<String, Object> post(String attempt, Map<String, Object> payload) throws Exception {
        requireOriginalWorker63();
        // The phase is added before any I/O, so a failed attempt still uses up one of the two
        // slots.
        if (phases.size() >= 2 || !("challenge".equals(attempt) || "prove".equals(attempt)))
            throw held();
        Phase phase = new Phase(attempt);
        phases.add(phase);
        Map<String, Object> response = null;
        try {
            byte[] body = PortalClient.Json.write(payload).getBytes(StandardCharsets.UTF_8);
            // The request body is capped at 4096 UTF-8 bytes.
            if (body.length > 4096) throw held();
            phase.connection = (HttpsURLConnection) new URL(base
                    + "/api/v1/hosts/assignment-status/" + attempt).openConnection();
            // Redirects and caches are disabled, and connect and read are bounded at 8 s and 10 s,
            // so each blocking call can exceed the overall deadline by at most these times before
            // the next check.
            phase.connection.setInstanceFollowRedirects(false);
            phase.connection.setUseCaches(false);
            phase.connection.setConnectTimeout(8000);
            phase.connection.setReadTimeout(10000);
            phase.connection.setRequestMethod("POST");
            phase.connection.setDoOutput(true);
            phase.connection.setRequestProperty("Authorization",
                    "Bearer " + observed.bearerForOriginal63(this));
            // Sends an explicit empty Cookie header alongside the bearer token.
            phase.connection.setRequestProperty("Cookie", "");
            phase.connection.setRequestProperty("Accept", "application/json");
            phase.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends exactly body.length bytes without buffering the whole
            // request.
            phase.connection.setFixedLengthStreamingMode(body.length);
            requireOriginalWorker63();
            phase.output = phase.connection.getOutputStream();
            phase.output.write(body);
            phase.output.close();
            phase.outputClosed = true;
            requireOriginalWorker63();
            phase.status = phase.connection.getResponseCode();
            phase.headersReturned = true;
            // A 200 status reads the normal stream; any other status reads the error stream, and a
            // missing error stream ends the phase.
            phase.input = phase.status == 200 ? phase.connection.getInputStream()
                    : phase.connection.getErrorStream();
            if (phase.input == null) throw held();
            String type = phase.connection.getContentType();
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int count; ; ) {
                requireOriginalWorker63();
                count = phase.input.read(buffer);
                requireOriginalWorker63();
                if (count < 0) break;
                // Written as size > 16384 - count so the sum cannot overflow. With 15000 bytes
                // collected and 2048 just read, 15000 > 14336 rejects the response; a total of
                // exactly 16384 is allowed.
                if (collected.size() > 16_384 - count) throw held();
                collected.write(buffer, 0, count);
            }
            // Each completion flag is set right after its own step, so transportNormal reflects
            // exactly how far the exchange got.
            phase.eof = true;
            phase.response = collected.toByteArray();
            phase.input.close();
            phase.inputClosed = true;
            phase.connection.disconnect();
            phase.disconnected = true;
            requireOriginalWorker63();
            // Checked only after the body is fully read and the connection is closed. The
            // lowercased type must be application/json, optionally with charset=utf-8, so
            // "Application/JSON; charset=UTF-8" passes and "application/json; charset=iso-8859-1"
            // fails.
            if (type == null || !type.toLowerCase(java.util.Locale.ROOT).matches(
                    "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) throw held();
            // Strict decoding reports malformed or unmappable bytes as an exception instead of
            // replacing them.
            Object parsed = com.dratara.p2p.MiniJson.parse(StandardCharsets.UTF_8
                    .newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(
                    ByteBuffer.wrap(phase.response)).toString(), 16_384);
            // The top level must be a JSON object with string keys and non-null values. It is
            // copied into an unmodifiable map that keeps insertion order.
            if (!(parsed instanceof Map<?, ?> raw)) throw held();
            Map<String, Object> copied = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                if (!(entry.getKey() instanceof String key) || entry.getValue() == null)
                    throw held();
                copied.put(key, entry.getValue());
            }
            response = Collections.unmodifiableMap(copied);
            requireOriginalWorker63();
            // Any non-200 body must parse as a recognised rejection, and its code is kept on the
            // phase.
            if (phase.status != 200) {
                phase.rejectionCode = WindowsExistingGuestWire63.requireNormalRejection63(
                        response, phase.status);
            }
        } catch (Throwable failure) {
            phase.retain(failure);
            retain(failure);
        } finally {
            if (phase.output != null && !phase.outputClosed) {
                try { phase.output.close(); phase.outputClosed = true; } catch (Throwable failure) {
                    phase.retain(failure); retain(failure); }
            }
            if (phase.input != null && !phase.inputClosed) {
                try { phase.input.close(); phase.inputClosed = true; } catch (Throwable failure) {
                    phase.retain(failure); retain(failure); }
            }
            if (phase.connection != null && !phase.disconnected) {
                try { phase.connection.disconnect(); phase.disconnected = true; } catch (Throwable failure) {
                    phase.retain(failure); retain(failure); }
            }
        }
        // Rethrows a recorded Error, or throws held for any other recorded failure, before the
        // response is used.
        selected();
        requireOriginalWorker63();
        if (response == null || !phase.transportNormal()) throw held();
        phase.bodyReturned = true;
        // A normal rejection leaves post as a CompletedRejection63 rather than returning, and
        // runOriginal63 catches it.
        if (phase.status != 200) {
            if (phase.rejectionCode == null) throw held();
            throw new CompletedRejection63(phase);
        }
        return response;
    }

    private void retain(Throwable failure) {
        // compareAndSet keeps the earliest failure; later ones from any thread are dropped.
        first.compareAndSet(null, failure);
        if (failure instanceof Error error) fatal.compareAndSet(null, error);
    }

    private void selected() throws IOException {
        Error error = fatal.get();
        if (error != null) throw error;
        if (first.get() != null) throw held();
    }

    /**
     * True only after the worker thread has terminated, the body completed, the deadline held and
     * no failure was recorded. Either success or a normal rejection can satisfy it.
     */
    boolean originalWorkerReturned63() {
        return startEntered && startReturned && worker.getState() == Thread.State.TERMINATED
                && workEntered && bodyReturned && !deadlineMissed
                && first.get() == null && fatal.get() == null;
    }

    Throwable originalFailure63() {
        Error error = fatal.get();
        return error == null ? first.get() : error;
    }

    /**
     * Gives out Material only after a successful run and a fresh context check.
     */
    Material materialAfterOriginalWorker63() throws IOException {
        if (!originalWorkerReturned63() || material == null) throw held();
        requireContext63();
        return material;
    }

    void requireAfterOriginalWorker63() throws IOException {
        if (!originalWorkerReturned63() || material == null) throw held();
        requireContext63();
    }

    WindowsGuestHostStore.ExistingGuestObservation63 observationForTransfer63(
            Material value, WindowsGuestTransfer63 transfer) throws IOException {
        requireAfterOriginalWorker63();
        if (value != material) throw held();
        // Hands over the observation only for this instance's own Material, and only after the
        // transfer confirms its atomic handoff.
        transfer.requireAtomicHandoff63(value);
        return observed;
    }

    /**
     * Covers the case where no discovery was ever prepared from the Material.
     */
    void requireUnusedAuthentication63(Material value) throws IOException {
        requireAfterOriginalWorker63();
        if (material != value || value.discovery != null) throw held();
        observed.requireAfterOriginal63(this);
    }

    void requireEndedAuthentication63(Material value,
            WindowsExistingGuestDiscovery63.NormalEnd63 end) throws IOException {
        requireAfterOriginalWorker63();
        if (material != value || value.discovery == null) throw held();
        end.requireOriginal63(value.discovery, value);
        observed.requireAfterOriginal63(this);
    }

    /**
     * Retirement runs only on the event thread. A null end selects the unused path.
     * retirementEntered is shared with the rejected path and set before the store call, so at most
     * one retirement can be attempted, and a failed one cannot be repeated.
     */
    private RetiredMetadata63 retireAuthenticatedOnMain63(Material value,
            WindowsExistingGuestDiscovery63.NormalEnd63 end) throws IOException {
        if (!SwingUtilities.isEventDispatchThread()) throw held();
        if (end == null) requireUnusedAuthentication63(value);
        else requireEndedAuthentication63(value, end);
        synchronized(startLock) {
            if (retirementEntered) throw held();
            retirementEntered = true;
        }
        try {
            originalStore.releaseNormallyAuthenticatedMetadata63(this, value, end,
                    originalReservation);
            retirementReceipt = new RetiredMetadata63(this);
            return retirementReceipt;
        } catch (IOException | RuntimeException | Error failure) {
            retain(failure);
            throw failure;
        }
    }

    /**
     * The receipt proves retirement. belongsToOriginal63 holds only for the owner whose stored
     * receipt is this exact instance.
     */
    static final class RetiredMetadata63 {
        private final WindowsExistingGuestBootstrap63 owner;
        private RetiredMetadata63(WindowsExistingGuestBootstrap63 owner) { this.owner = owner; }
        boolean belongsToOriginal63(WindowsExistingGuestBootstrap63 current) {
            return current == owner && owner.retirementReceipt == this;
        }
        @Override public String toString() { return "RetiredHostMetadata63[normal-local-release-only]"; }
    }

    /**
     * Used internally to carry a completed non-200 phase out of post to runOriginal63.
     */
    private static final class CompletedRejection63 extends Exception {
        final Phase phase;
        CompletedRejection63(Phase phase) {
            super("Original Host metadata request was rejected normally");
            this.phase = phase;
        }
    }

    static final class NormalRejection63 {
        private final WindowsExistingGuestBootstrap63 owner;
        private final Phase phase;
        private NormalRejection63(WindowsExistingGuestBootstrap63 owner, Phase phase) {
            this.owner = owner;
            this.phase = phase;
        }
        /**
         * Valid only for the current owner's stored rejection, with no Material. The worker must
         * have returned, and the rejected phase must be the last one, with a non-200 status, a
         * rejection code and completed transport.
         */
        void requireOriginal63(WindowsExistingGuestBootstrap63 current) throws IOException {
            if (current != owner || owner.normalRejection != this || owner.material != null
                    || !owner.originalWorkerReturned63() || owner.phases.isEmpty()
                    || owner.phases.get(owner.phases.size() - 1) != phase
                    || phase.status == 200 || phase.rejectionCode == null
                    || !phase.transportNormal() || !phase.bodyReturned) throw held();
            owner.requireContext63();
        }
        @Override public String toString() {
            return "NormalHostMetadataRejection63[not-identity-or-capture-authority]";
        }
    }

    NormalRejection63 rejectionAfterOriginalWorker63() throws IOException {
        if (normalRejection == null) throw held();
        normalRejection.requireOriginal63(this);
        try {
            // Waits at most 1 ms. An interrupt here restores the flag, records the failure and
            // throws, and from then on originalWorkerReturned63 is false.
            worker.join(1L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            retain(ex);
            throw held();
        }
        normalRejection.requireOriginal63(this);
        return normalRejection;
    }

    boolean originalRejectedNormally63() {
        return normalRejection != null && originalWorkerReturned63() && material == null;
    }

    /**
     * The rejection is checked before and after the store check, so a change in between is caught.
     */
    void requireNormalRejectionImage63(NormalRejection63 value) throws IOException {
        value.requireOriginal63(this);
        observed.requireNormalRejectionImage63(this);
        value.requireOriginal63(this);
    }

    RetiredMetadata63 retireRejectedOnOriginalMain63(NormalRejection63 value) throws IOException {
        if (!SwingUtilities.isEventDispatchThread()) throw held();
        value.requireOriginal63(this);
        synchronized(startLock) {
            if (retirementEntered) throw held();
            retirementEntered = true;
        }
        try {
            originalStore.releaseNormallyRejectedMetadata63(this, value, originalReservation);
            retirementReceipt = new RetiredMetadata63(this);
            return retirementReceipt;
        } catch (IOException | RuntimeException | Error failure) {
            retain(failure);
            throw failure;
        }
    }

    void requireRejectedContextOnly63() throws IOException {
        if (normalRejection == null || !originalWorkerReturned63()) throw held();
        requireContext63();
    }

    /**
     * Per-request state. Each completion flag is set only after its own step succeeds, and retain
     * keeps the first failure and the first Error.
     */
    private static final class Phase {
        final String action;
        HttpsURLConnection connection;
        OutputStream output;
        InputStream input;
        byte[] response;
        int status;
        String rejectionCode;
        boolean outputClosed;
        boolean headersReturned;
        boolean eof;
        boolean inputClosed;
        boolean disconnected;
        boolean bodyReturned;
        Throwable first;
        Error fatal;
        Phase(String action) { this.action = action; }
        void retain(Throwable failure) {
            if (first == null) first = failure;
            if (failure instanceof Error error && fatal == null) fatal = error;
        }
        /**
         * True only when writing, headers, reading to end of stream, both closes and the
         * disconnect all completed with no failure recorded on this phase.
         */
        boolean transportNormal() {
            return first == null && fatal == null && outputClosed && headersReturned
                    && eof && inputClosed && disconnected && response != null;
        }
        boolean normal() { return status == 200 && transportNormal(); }
    }

    static final class SignatureInput {
        private final WindowsExistingGuestBootstrap63 owner;
        private SignatureInput(WindowsExistingGuestBootstrap63 owner) { this.owner = owner; }
        /**
         * Callable only on the worker between the two requests: exactly one normal, completed
         * phase must exist. The challenge is revalidated with the current time before its
         * canonical form is returned.
         */
        String canonicalForOriginal63(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 value)
                throws IOException {
            owner.requireOriginalWorker63();
            if (owner.signing != this || owner.observed == null || !owner.observed.ownsSigner63(owner, value)
                    || owner.challenge == null || owner.phases.size() != 1
                    || !owner.phases.get(0).normal() || !owner.phases.get(0).bodyReturned)
                throw held();
            owner.observed.requireUnchanged63(owner);
            owner.requireOriginalWorker63();
            WindowsExistingGuestWire63.requireChallenge(owner.challenge,
                    owner.originalHost.deviceId(), owner.observed.keyHash63(owner),
                    owner.credentialHash, System.currentTimeMillis());
            return WindowsExistingGuestWire63.canonical(owner.challenge);
        }
    }

    /**
     * The authorization result of a successful run. It carries the returned version and at most
     * one discovery.
     */
    static final class Material {
        private final WindowsExistingGuestBootstrap63 owner;
        private final long version;
        private WindowsExistingGuestDiscovery63 discovery;
        private Material(WindowsExistingGuestBootstrap63 owner, long version) throws IOException {
            this.owner = owner;
            this.version = version;
            // The constructor throws before the instance can be stored, so no Material with a
            // version below 1 ever exists.
            if (version < 1L) throw held();
        }
        boolean belongsToOriginal63(WindowsExistingGuestBootstrap63 original) {
            return owner == original && owner.material == this && owner.originalWorkerReturned63();
        }
        long identityVersion63() { return version; }
        RetiredMetadata63 retireUnusedOnOriginalMain63() throws IOException {
            return owner.retireAuthenticatedOnMain63(this, null);
        }
        RetiredMetadata63 retireAfterDiscoveryOnOriginalMain63(
                WindowsExistingGuestDiscovery63.NormalEnd63 end) throws IOException {
            return owner.retireAuthenticatedOnMain63(this, end);
        }
        /**
         * Synchronized on the Material, so two racing callers cannot both create a discovery.
         */
        synchronized WindowsExistingGuestDiscovery63 prepareDiscovery63(
                String bindingDigest,
                java.util.function.Consumer<WindowsExistingGuestDiscovery63.PendingOffer63> listener)
                throws IOException {
            owner.requireAfterOriginalWorker63();
            if (discovery != null) throw held();
            discovery = new WindowsExistingGuestDiscovery63(this, owner.originalPortal,
                    bindingDigest, listener);
            requireDiscovery63(discovery);
            return discovery;
        }
        void requireDiscovery63(WindowsExistingGuestDiscovery63 expected) throws IOException {
            owner.requireAfterOriginalWorker63();
            // Only the discovery stored on this Material, and one that itself confirms this
            // Material, passes.
            if (expected == null || expected != discovery || !expected.belongsToMaterial63(this))
                throw held();
            owner.observed.requireAfterOriginal63(owner);
        }
        String discoveryBearer63(WindowsExistingGuestDiscovery63 expected) throws IOException {
            requireDiscovery63(expected);
            return owner.observed.discoveryBearer63(owner);
        }
        Map<String, Object> discoveryScope63(WindowsExistingGuestDiscovery63 expected) throws IOException {
            requireDiscovery63(expected);
            // The company and head fields are always empty, and the head sequence is always "0".
            return Map.of("deviceId", owner.originalHost.deviceId(),
                    "identityKeyHash", owner.observed.discoveryKeyHash63(owner),
                    "credentialHash", owner.credentialHash,
                    "authorizationVersion", version, "companyId", "",
                    "headRevision", "", "headSequence", "0");
        }
        boolean discoverySignerMatches63(WindowsExistingGuestDiscovery63 expected,
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer) throws IOException {
            requireDiscovery63(expected);
            return owner.observed.discoverySignerMatches63(owner, signer);
        }
        String signDiscovery63(WindowsExistingGuestDiscovery63 expected,
                WindowsExistingGuestDiscovery63.SignatureInput input) throws IOException {
            // Checked both before and after signing, so a change made during the store's signing
            // call is caught.
            requireDiscovery63(expected);
            String value = owner.observed.signDiscovery63(owner, input);
            requireDiscovery63(expected);
            return value;
        }
        WindowsGuestHostStore.GuestTransferIdentity63 transferIdentity63(WindowsGuestTransfer63 transfer)
                throws IOException {
            requireDiscovery63(discovery);
            // The transfer must confirm its atomic handoff of this Material before the store moves
            // the identity.
            transfer.requireAtomicHandoff63(this);
            return owner.originalStore.transferExistingGuestIdentity63(this, owner, transfer,
                    owner.originalReservation, version, owner.originalHost.deviceId());
        }
        @Override public String toString() {
            return "ExistingHostAuthentication63[REDACTED_NOT_GUEST_OR_PERMISSION]";
        }
    }

    /**
     * A new IOException is created on each call with the same message. Callers can tell causes
     * apart only through originalFailure63, not through this exception.
     */
    private static IOException held() {
        return new IOException(
                "Original existing Host authentication is held; no enrollment, reset or remote permission occurred");
    }
}
