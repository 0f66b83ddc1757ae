/*
 * Runs a guest-notification listener against the portal over HTTPS on a dedicated non-daemon
 * worker thread. The worker requests a challenge and checks it field by field, then has the
 * bootstrap material sign it through a SignatureInput. It then opens a listener and long-polls for
 * events, and on each change it fetches offers and hands each new session to the consumer as a
 * PendingOffer63 before finally asking the portal to close the listener. Failures from any thread
 * are kept in first/fatal and stop later steps, and closeRequested ends the poll loop. A transfer
 * claim on a pending offer blocks the NormalEnd63 proof, while NormalClosure63 is issued only
 * after the worker has terminated normally.
 */
package com.dratara.controller;

import com.dratara.p2p.MiniJson;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.SwingUtilities;

final class WindowsExistingGuestDiscovery63 {
    /**
     * Endpoint names are appended after this path, so a request goes to the base URL plus this
     * prefix plus a name such as "offers".
     */
    private static final String PREFIX = "/api/v1/manual-browser63/host/";
    /**
     * Serves twice: as the key set a challenge must carry before its values are read, and as the
     * field order handed to canonical for the signed text, so a change here alters both checks and
     * signatures.
     */
    private static final String[] FIELDS = {
        "protocol", "purpose", "requestId", "challengeId", "nonce", "deviceId", "hostInstanceId",
        "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion", "authorizationBasis",
        "companyId", "assignmentRevision", "assignmentSequence", "issuedAt", "expiresAt"
    };
    private final WindowsExistingGuestBootstrap63.Material material;
    private final PortalClient portal;
    private final String instance;
    /**
     * Fresh per instance; it is sent with the challenge and listener requests, and the challenge
     * must echo it back.
     */
    private final String request = UUID.randomUUID().toString();
    private final Consumer<PendingOffer63> incoming;
    private final Thread worker;
    private final Object startLock = new Object();
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    /**
     * First throwable retained from any thread; once set, selected() refuses every later step.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * First Error retained; selected() rethrows this Error itself rather than the generic held
     * exception.
     */
    private final AtomicReference<Error> fatal = new AtomicReference<>();
    /**
     * One Phase per post; the 128-entry cap bounds the total number of requests over this object's
     * life.
     */
    private final List<Phase> phases = new ArrayList<>();
    /**
     * Session ids already passed to the consumer, so each offer is delivered once; capped at 64
     * distinct ids.
     */
    private final Set<String> offered = new HashSet<>();
    private volatile boolean startEntered;
    private volatile boolean startReturned;
    private volatile boolean bodyReturned;
    private volatile boolean normalClosed;
    private Map<String, Object> scope;
    private Map<String, Object> challenge;
    private SignatureInput signing;
    private Clock63 challengeClock;
    private Clock63 listenerClock;
    private String generation;
    /**
     * Last event revision accepted; starts at 0 and is only replaced by an equal or larger value.
     */
    private long revision;
    private long expires;
    /**
     * Set by PendingOffer63.retainForTransfer63 and checked by normalEndAfterOriginal63 and
     * NormalEnd63.
     */
    private volatile boolean transferClaimed;
    private NormalEnd63 normalEnd;
    private NormalClosure63 transferClosure;

    WindowsExistingGuestDiscovery63(WindowsExistingGuestBootstrap63.Material material,
                                    PortalClient portal, String instance, Consumer<PendingOffer63> incoming) {
        this.material = Objects.requireNonNull(material);
        this.portal = Objects.requireNonNull(portal);
        this.instance = Objects.requireNonNull(instance);
        this.incoming = Objects.requireNonNull(incoming);
        // Checked after the null checks: 8 to 96 characters of letters, digits, dot, underscore,
        // colon or hyphen.
        if (!instance.matches("[A-Za-z0-9._:-]{8,96}")) {
            throw new IllegalArgumentException("Original Host instance required");
        }
        // Not a daemon, so the JVM waits for it. The handler clears bodyReturned and retains the
        // throwable, so an escaping Error leaves originalReturnedNormally63 false.
        worker = new Thread(this::runOriginal63,
                "front-support-existing-guest-notification-original");
        worker.setDaemon(false);
        worker.setUncaughtExceptionHandler((thread, throwable) -> {
            bodyReturned = false;
            retain(throwable);
        });
    }

    void startOriginal63() throws IOException {
        throw held();
    }

    private void require() throws IOException {
        selected();
        throw held();
    }

    /**
     * Worker body. Each network step is bracketed by require(), so a failure retained from any
     * thread stops the sequence before the next request is made. Any throwable is retained, the
     * interrupt status is restored, and Errors are rethrown so they reach the uncaught handler.
     */
    private void runOriginal63() {
        try {
            require();
            scope = material.discoveryScope63(this);
            require();
            // Both readings are taken before the request: the wall time bounds issuedAt, and the
            // nano time seeds challengeClock so its budget counts from before the round trip.
            long beginNanos = System.nanoTime();
            long beginWall = System.currentTimeMillis();
            Map<String, Object> challenge = post("notification-challenges", Map.of("protocol",
                    1L, "deviceId", WindowsManualPreauthWire63.text(scope, "deviceId"),
                    "hostInstanceId", instance, "requestId", request), 10000);
            long afterWall = System.currentTimeMillis();
            require();
            // The key set is checked before any value is read, so a surplus or missing field
            // rejects the challenge outright.
            WindowsManualPreauthWire63.exact(challenge, FIELDS);
            WindowsManualPreauthWire63.one(challenge);
            // Every echoed value must match what was sent or what the scope holds. companyId and
            // assignmentRevision must be empty and assignmentSequence "0", and the decimal
            // authorizationVersion text must equal the scope's number.
            if (!"MANUAL_NOTIFICATION_LISTENER".equals(WindowsManualPreauthWire63.text(challenge, "purpose"))
                    || !request.equals(WindowsManualPreauthWire63.text(challenge, "requestId"))
                    || !instance.equals(WindowsManualPreauthWire63.text(challenge, "hostInstanceId"))
                    || !"GUEST_ENROLLMENT_ONLY".equals(WindowsManualPreauthWire63.text(challenge, "authorizationBasis"))
                    || !WindowsManualPreauthWire63.text(scope, "deviceId").equals(WindowsManualPreauthWire63.text(challenge, "deviceId"))
                    || !WindowsManualPreauthWire63.text(scope, "identityKeyHash").equals(WindowsManualPreauthWire63.text(challenge, "hostIdentityKeyHash"))
                    || !WindowsManualPreauthWire63.text(scope, "credentialHash").equals(WindowsManualPreauthWire63.text(challenge, "hostCredentialHash"))
                    || !"".equals(WindowsManualPreauthWire63.text(challenge, "companyId"))
                    || !"".equals(WindowsManualPreauthWire63.text(challenge, "assignmentRevision"))
                    || !"0".equals(WindowsManualPreauthWire63.text(challenge, "assignmentSequence"))
                    || WindowsManualPreauthWire63.number(scope, "authorizationVersion")
                    != WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(challenge, "authorizationVersion"), false)) {
                throw held();
            }
            // These calls validate format only and their results are discarded; a bad challengeId,
            // nonce or hash throws.
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(challenge, "challengeId"));
            WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(challenge, "nonce"), 32);
            WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(challenge, "hostIdentityKeyHash"), 32);
            WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(challenge, "hostCredentialHash"), 32);
            // Example: with beginWall 1,000,000 and afterWall 1,000,200, issuedAt must lie in
            // 999,000..1,001,200, and expiresAt must exceed both afterWall and issuedAt and be at
            // most issuedAt + 60,000. The 9007199254740991 bound is 2^53-1, the largest integer a
            // JSON double holds exactly.
            long issued = WindowsManualPreauthWire63.number(challenge, "issuedAt");
            long challengeExpires = WindowsManualPreauthWire63.number(challenge, "expiresAt");
            // The issue time must lie within a second of the request window and the challenge
            // may live for at most sixty seconds.
            if (issued < 1 || issued > 9007199254740991L || challengeExpires > 9007199254740991L
                    || issued < beginWall - 1000 || issued > afterWall + 1000
                    || challengeExpires <= afterWall || challengeExpires <= issued
                    || challengeExpires - issued > 60000L) {
                throw held();
            }
            // The clock is capped at 60 seconds, and remaining() is called at once so an already
            // expired or inconsistent clock fails here.
            challengeClock = new Clock63(challengeExpires, beginNanos, beginWall, 60000L);
            challengeClock.remaining();
            // The local variable shadows the field; the field receives an unmodifiable copy, and
            // that copy is what SignatureInput later signs.
            this.challenge = Collections.unmodifiableMap(new LinkedHashMap<>(challenge));
            // Assigned before signDiscovery63 because canonicalForOriginal63 accepts only the
            // instance stored in this field.
            signing = new SignatureInput(this);
            String proof = material.signDiscovery63(this, signing);
            require();
            long listenNanos = System.nanoTime();
            long listenWall = System.currentTimeMillis();
            Map<String, Object> response = post("notification-listeners", Map.of("protocol",
                    1L, "deviceId", scope.get("deviceId"), "hostInstanceId", instance,
                    "requestId", request, "challengeId", challenge.get("challengeId"),
                    "proof", proof), 10000);
            long responseWall = System.currentTimeMillis();
            require();
            // The listener reply must have exactly these keys, an open phase, the same device and
            // instance, afterRevision 0, and initialCheckRequired true.
            WindowsManualPreauthWire63.exact(response, "protocol", "phase", "deviceId",
                    "hostInstanceId", "generation", "afterRevision", "expiresAt", "initialCheckRequired");
            WindowsManualPreauthWire63.one(response);
            if (!"MANUAL_NOTIFICATION_LISTENER_OPEN".equals(WindowsManualPreauthWire63.text(response, "phase"))
                    || !scope.get("deviceId").equals(response.get("deviceId"))
                    || !instance.equals(WindowsManualPreauthWire63.text(response, "hostInstanceId"))
                    || WindowsManualPreauthWire63.number(response, "afterRevision") != 0
                    || !Boolean.TRUE.equals(response.get("initialCheckRequired"))) {
                throw held();
            }
            String generationId = WindowsManualPreauthWire63.uuid(
                    WindowsManualPreauthWire63.text(response, "generation"));
            long responseExpires = WindowsManualPreauthWire63.number(response, "expiresAt");
            // The listener may last at most 15 minutes from the reply; for example, with
            // responseWall 2,000,000, expiresAt must lie in 2,000,001..2,900,000.
            if (responseExpires <= responseWall || responseExpires > responseWall + 900000L) {
                throw held();
            }
            Clock63 openedClock = new Clock63(responseExpires, listenNanos, listenWall, 900000L);
            openedClock.remaining();
            require();
            // Generation, expiry and listenerClock are stored only after every check passes; from
            // then on timeout() bounds requests by the listener clock instead of the challenge
            // clock.
            generation = generationId;
            expires = responseExpires;
            listenerClock = openedClock;
            // Offers are fetched once immediately because the reply demanded an initial check.
            checkActualOffers63();
            // The loop stops at a close request or when 15 seconds or less remain, which leaves
            // time for the close request.
            while (!closeRequested.get() && listenerClock.remaining() > 15000L) {
                require();
                // The wait leaves 10 seconds of slack and is clamped to 1..25 seconds. With 40,000
                // ms left, (40,000-10,000)/1,000 = 30, so 25 s is used and the read budget becomes
                // 35,000 ms; with 16,000 ms left the wait is 6 s.
                long wait = Math.max(1L, Math.min(25L, (listenerClock.remaining() - 10000L) / 1000L));
                Map<String, Object> events = post("notification-events", Map.of("protocol",
                        1L, "deviceId", scope.get("deviceId"), "hostInstanceId", instance,
                        "generation", generation, "afterRevision", revision,
                        "waitSeconds", wait), (int) (wait * 1000L + 10000L));
                require();
                WindowsManualPreauthWire63.exact(events, "protocol", "phase", "deviceId",
                        "generation", "revision", "expiresAt");
                WindowsManualPreauthWire63.one(events);
                String phase = WindowsManualPreauthWire63.text(events, "phase");
                long nextRevision = WindowsManualPreauthWire63.number(events, "revision");
                // The phase must be exactly one of the two names. NO_CHANGE must repeat the
                // current revision and MANUAL_PENDING_CHANGED must raise it, while the expiry must
                // stay equal to the stored one and device and generation must still match.
                if (!scope.get("deviceId").equals(events.get("deviceId"))
                        || !generation.equals(WindowsManualPreauthWire63.text(events, "generation"))
                        || WindowsManualPreauthWire63.number(events, "expiresAt") != expires
                        || nextRevision < revision
                        || nextRevision > 9007199254740991L
                        || ("MANUAL_PENDING_CHANGED".equals(phase)
                        == ("NO_CHANGE".equals(phase)))
                        || ("NO_CHANGE".equals(phase) && nextRevision != revision)
                        || ("MANUAL_PENDING_CHANGED".equals(phase) && nextRevision <= revision)) {
                    throw held();
                }
                revision = nextRevision;
                // Offers are fetched only on a change and only if no close was requested in the
                // meantime.
                if ("MANUAL_PENDING_CHANGED".equals(phase) && !closeRequested.get()) {
                    checkActualOffers63();
                }
            }
            require();
            // Reached only after the loop ends; the listener generation is closed explicitly.
            Map<String, Object> closed = post("notification-close", Map.of("protocol",
                    1L, "deviceId", scope.get("deviceId"), "hostInstanceId", instance,
                    "generation", generation), 10000);
            require();
            WindowsManualPreauthWire63.exact(closed, "protocol", "phase", "deviceId", "generation");
            WindowsManualPreauthWire63.one(closed);
            if (!"MANUAL_NOTIFICATION_LISTENER_CLOSED".equals(WindowsManualPreauthWire63.text(closed, "phase"))
                    || !scope.get("deviceId").equals(closed.get("deviceId"))
                    || !generation.equals(WindowsManualPreauthWire63.text(closed, "generation"))) {
                throw held();
            }
            // Set only after the portal confirms the close, and these two flags feed
            // originalReturnedNormally63.
            normalClosed = true;
            bodyReturned = true;
        } catch (Throwable throwable) {
            retain(throwable);
            if (throwable instanceof InterruptedException) { Thread.currentThread().interrupt(); }
            // Already retained above; rethrowing lets the uncaught handler also clear
            // bodyReturned.
            if (throwable instanceof Error) { throw (Error) throwable; }
        }
    }

    /**
     * Must run on the Swing event thread after a normal return with no transfer claimed. The state
     * is re-checked after the brief join because a transfer may be claimed concurrently, and the
     * single NormalEnd63 is cached so repeated calls return the same instance.
     */
    NormalEnd63 normalEndAfterOriginal63() throws IOException, InterruptedException {
        if (!SwingUtilities.isEventDispatchThread() || !originalReturnedNormally63()
                || transferClaimed || transferClosure != null) { throw held(); }
        worker.join(1L);
        if (!originalReturnedNormally63() || transferClaimed) { throw held(); }
        if (normalEnd == null) {
            normalEnd = new NormalEnd63(this, worker, generation);
        }
        return normalEnd;
    }

    /**
     * Proof tying a normal end to this discovery, its worker thread and its listener generation.
     */
    static final class NormalEnd63 {
        private final WindowsExistingGuestDiscovery63 owner;
        private final Thread thread;
        private final String generation;

        private NormalEnd63(WindowsExistingGuestDiscovery63 owner, Thread thread, String generation) {
            this.owner = owner;
            this.thread = thread;
            this.generation = generation;
        }

        /**
         * Re-validates against the owner's current state, so a transfer claimed after issue makes
         * the proof fail.
         */
        void requireOriginal63(WindowsExistingGuestDiscovery63 discovery,
                               WindowsExistingGuestBootstrap63.Material material)
                throws IOException {
            if (discovery != owner || owner.normalEnd != this
                    || owner.material != material || thread != owner.worker
                    || generation == null || !generation.equals(owner.generation)
                    || owner.transferClaimed || owner.transferClosure != null
                    || !owner.originalReturnedNormally63()) {
                throw held();
            }
        }
    }

    /**
     * Called from a thread other than the worker, with a retained transfer for one of this
     * discovery's offers. It requests close, waits up to the smaller of 45 seconds and the offer's
     * remaining time, and issues at most one NormalClosure63; a second call throws because
     * transferClosure is set.
     */
    NormalClosure63 closeAndJoinForTransfer63(WindowsGuestTransfer63 transfer,
                                               PendingOffer63 pending)
            throws IOException, InterruptedException {
        transfer.requireOriginalSupervisor63();
        pending.requireRetainedTransfer63(transfer);
        if (pending.owner != this || transferClosure != null
                || Thread.currentThread() == worker) {
            throw held();
        }
        material.requireDiscovery63(this);
        requestNormalClose63();
        long wait = pending.remainingForTransfer63(transfer);
        // The join may time out with the worker still running; originalReturnedNormally63 then
        // fails and nothing is issued.
        TimeUnit.MILLISECONDS.timedJoin(worker, Math.min(45000L, wait));
        transfer.requireOriginalSupervisor63();
        if (!originalReturnedNormally63()) { throw held(); }
        material.requireDiscovery63(this);
        // Re-checks that the offer deadline has not run out during the wait; the value itself is
        // unused.
        pending.remainingForTransfer63(transfer);
        transferClosure = new NormalClosure63(this, transfer, pending, worker, generation);
        return transferClosure;
    }

    /**
     * Proof that the listener closed normally before a transfer proceeds, bound to the transfer,
     * the pending offer, the terminated worker and the generation.
     */
    static final class NormalClosure63 {
        private final WindowsExistingGuestDiscovery63 owner;
        private final WindowsGuestTransfer63 transfer;
        private final PendingOffer63 pending;
        private final Thread originalWorker;
        private final String generation;

        private NormalClosure63(WindowsExistingGuestDiscovery63 owner,
                                WindowsGuestTransfer63 transfer,
                                PendingOffer63 pending, Thread worker, String generation) {
            this.owner = owner;
            this.transfer = transfer;
            this.pending = pending;
            this.originalWorker = worker;
            this.generation = generation;
        }

        void requireOriginal63(WindowsGuestTransfer63 callerTransfer,
                               WindowsExistingGuestDiscovery63 discovery,
                               PendingOffer63 callerPending) throws IOException {
            // Besides the identity checks, the worker thread must be terminated and the generation
            // unchanged.
            if (callerTransfer != transfer || discovery != owner || callerPending != pending
                    || owner.transferClosure != this || originalWorker != owner.worker
                    || originalWorker.getState() != Thread.State.TERMINATED
                    || !owner.originalReturnedNormally63()
                    || generation == null || !generation.equals(owner.generation)) {
                throw held();
            }
            pending.requireRetainedTransfer63(transfer);
            pending.remainingForTransfer63(transfer);
        }

        @Override public String toString() {
            return "GuestNotificationNormalClosure63[original-thread-and-generation-only]";
        }
    }

    /**
     * Polls offers with zero wait. A null offer means none, a close request discards the result,
     * and a session already seen is ignored.
     */
    private void checkActualOffers63() throws Exception {
        require();
        if (closeRequested.get()) { return; }
        // Taken before the request so the pending offer's deadline clock counts from before the
        // round trip.
        long beginNanos = System.nanoTime();
        long beginWall = System.currentTimeMillis();
        Map<String, Object> response = post("offers", Map.of("protocol", 1L,
                "deviceId", scope.get("deviceId"), "hostInstanceId", instance,
                "waitSeconds", 0L), 10000);
        require();
        WindowsManualPreauthWire63.Offer offer = WindowsManualPreauthWire63.parseGuestOffer63(
                response, scope, System.currentTimeMillis());
        if (offer == null || closeRequested.get()) { return; }
        // With 64 sessions stored, a new 65th session fails the whole listener, while a repeat of
        // a known one passes and is skipped by add().
        if (offered.size() >= 64 && !offered.contains(offer.session())) { throw held(); }
        if (offered.add(offer.session())) {
            PendingOffer63 pending = new PendingOffer63(this, offer, beginNanos, beginWall);
            require();
            // The consumer runs on the worker thread, and a failure retained during the call is
            // caught by the following require().
            incoming.accept(pending);
            require();
        }
    }

    /**
     * Only sets the flag; the worker sees it at its next loop check, after any long-poll in
     * progress returns.
     */
    void requestNormalClose63() { closeRequested.set(true); }

    /**
     * Every condition must hold at once; any retained failure, or a worker still running, yields
     * false.
     */
    boolean originalReturnedNormally63() {
        return startEntered && startReturned && worker.getState() == Thread.State.TERMINATED
                && bodyReturned && normalClosed && first.get() == null && fatal.get() == null;
    }
    /**
     * A retained Error takes precedence over the first general failure.
     */
    Throwable originalFailure63() { return fatal.get() != null ? fatal.get() : first.get(); }
    boolean belongsToMaterial63(WindowsExistingGuestBootstrap63.Material m) { return material == m; }
    /**
     * First one wins for each slot, so later failures do not replace the original cause.
     */
    private void retain(Throwable throwable) {
        first.compareAndSet(null, throwable);
        if (throwable instanceof Error) { fatal.compareAndSet(null, (Error) throwable); }
    }

    /**
     * Rethrows a retained Error itself, and reports any other retained failure as held.
     */
    private void selected() throws IOException {
        if (fatal.get() != null) { throw fatal.get(); }
        if (first.get() != null) { throw held(); }
    }

    /**
     * An offer delivered to the consumer; it can be retained by exactly one transfer and carries
     * its own deadline.
     */
    static final class PendingOffer63 {
        private final WindowsExistingGuestDiscovery63 owner;
        private final WindowsManualPreauthWire63.Offer offer;
        private final Clock63 deadline;
        private WindowsGuestTransfer63 transfer;
        private PendingOffer63(WindowsExistingGuestDiscovery63 owner,
                               WindowsManualPreauthWire63.Offer offer, long nanos, long wall)
                throws IOException {
            this.owner = owner;
            this.offer = offer;
            // The deadline is capped at 60 seconds from the poll's start, and the immediate
            // remaining() rejects an offer already expired.
            this.deadline = new Clock63(offer.expiresAt(), nanos, wall, 60000L);
            deadline.remaining();
        }
        /**
         * Synchronized so only one transfer can be stored; it also requires the listener still to
         * be live.
         */
        synchronized void retainForTransfer63(WindowsGuestTransfer63 newTransfer,
                                               WindowsExistingGuestDiscovery63 discovery)
                throws IOException {
            if (newTransfer == null || discovery != owner || transfer != null
                    || !currentForOriginal63(discovery)) {
                throw held();
            }
            transfer = newTransfer;
            // Once claimed, no normal-end proof can be issued for this discovery.
            owner.transferClaimed = true;
            deadline.remaining();
        }
        /**
         * Fails if no transfer or a different transfer is retained, or if the owner has retained
         * any failure, and otherwise requires the deadline still to be running.
         */
        void requireRetainedTransfer63(WindowsGuestTransfer63 callerTransfer) throws IOException {
            if (callerTransfer == null || transfer != callerTransfer || owner.first.get() != null
                    || owner.fatal.get() != null) {
                throw held();
            }
            deadline.remaining();
        }
        long remainingForTransfer63(WindowsGuestTransfer63 callerTransfer) throws IOException {
            requireRetainedTransfer63(callerTransfer);
            return deadline.remaining();
        }
        /**
         * The caller's offer must be equal to the delivered one, as judged by Offer.equals.
         */
        void requireExactOfferForSetup63(
                WindowsGuestTransfer63 callerTransfer,
                WindowsManualPreauthWire63.Offer callerOffer
        ) throws IOException {
            requireRetainedTransfer63(callerTransfer);
            if (callerOffer == null || !offer.equals(callerOffer)) { throw held(); }
            deadline.remaining();
        }
        /**
         * Reports false instead of throwing when the material or a clock check fails. It is live
         * only while no close was requested, the worker body has not finished, no failure is
         * retained, and both deadlines still have time left.
         */
        boolean currentForOriginal63(WindowsExistingGuestDiscovery63 discovery) {
            try {
                // Re-check the material binding before looking at the listener state and deadlines.
                owner.material.requireDiscovery63(owner);
                return discovery == owner && !owner.closeRequested.get()
                        && !owner.normalClosed && !owner.bodyReturned
                        && owner.first.get() == null && owner.fatal.get() == null
                        && deadline.remaining() > 0L && owner.listenerClock.remaining() > 0L;
            } catch (IOException ignored) { return false; }
        }
        @Override public String toString() { return "PendingGuestOffer63[actual-offer-not-capture-permission,redacted]"; }
    }

    /**
     * Handed to the material for signing; it yields the canonical challenge text only to the
     * signer the material accepts.
     */
    static final class SignatureInput {
        private final WindowsExistingGuestDiscovery63 owner;
        private SignatureInput(WindowsExistingGuestDiscovery63 owner) { this.owner = owner; }
        String canonicalForOriginal63(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 caller)
                throws IOException {
            // Fails if any failure has been retained on the discovery.
            owner.require();
            if (owner.signing != this || owner.challenge == null
                    || !owner.material.discoverySignerMatches63(owner, caller)) { throw held(); }
            try {
                // Any failure building the text is replaced by the held exception.
                return WindowsManualPreauthWire63.canonical(
                        "FRONT-SUPPORT-MANUAL-NOTIFICATION-LISTENER/1",
                        owner.challenge, FIELDS);
            } catch (Exception ignored) { throw held(); }
        }
    }

    /**
     * One bounded HTTPS POST. Failures are retained rather than thrown inside the try, so the
     * finally block always releases the streams and connection, and selected() then surfaces the
     * failure.
     */
    private Map<String, Object> post(String endpoint, Map<String, Object> body, int maxMillis)
            throws Exception {
        require();
        if (phases.size() >= 128) { throw held(); }
        Phase phase = new Phase(maxMillis);
        phases.add(phase);
        byte[] encoded = PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8);
        // The request body is capped at 4096 bytes of UTF-8 JSON.
        if (encoded.length > 4096) { throw held(); }
        try {
            // The base URL must be https with a host and no user info, query or fragment, because
            // the path is concatenated onto it.
            URI root = URI.create(portal.baseUrl());
            if (!"https".equals(root.getScheme()) || root.getHost() == null
                    || root.getRawUserInfo() != null || root.getRawQuery() != null
                    || root.getRawFragment() != null) { throw held(); }
            phase.connection = (HttpsURLConnection) new URL(
                    portal.baseUrl() + PREFIX + endpoint).openConnection();
            // A redirect is not followed; its non-200 status is then rejected after the body is
            // read.
            phase.connection.setInstanceFollowRedirects(false);
            phase.connection.setUseCaches(false);
            // Both timeouts take what is left of the phase budget, further limited by the active
            // clock.
            phase.connection.setConnectTimeout(timeout(phase));
            phase.connection.setReadTimeout(timeout(phase));
            phase.connection.setRequestMethod("POST");
            phase.connection.setDoOutput(true);
            // The fixed length matches the encoded body exactly.
            phase.connection.setFixedLengthStreamingMode(encoded.length);
            phase.connection.setRequestProperty("Authorization", "Bearer "
                    + material.discoveryBearer63(this));
            // The empty value replaces any cookie on the request.
            phase.connection.setRequestProperty("Cookie", "");
            phase.connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            phase.connection.setRequestProperty("Accept", "application/json");
            require();
            phase.output = phase.connection.getOutputStream();
            phase.output.write(encoded);
            phase.output.close();
            phase.outputClosed = true;
            require();
            int status = phase.connection.getResponseCode();
            String contentType = phase.connection.getContentType();
            // The error stream is read for non-200 replies so the body is drained to EOF before
            // the status rejects it.
            phase.input = status == 200 ? phase.connection.getInputStream() : phase.connection.getErrorStream();
            // A declared length over 64 KiB is rejected up front; an unknown length (-1) passes,
            // and the read loop's cap then applies.
            if (phase.input == null || phase.connection.getContentLengthLong() > 65536L) {
                throw held();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (true) {
                require();
                // Each read gets only what is left of the phase budget.
                phase.connection.setReadTimeout(timeout(phase));
                int n = phase.input.read(buffer);
                require();
                if (n < 0) {
                    phase.eof = true;
                    break;
                }
                // Written as a subtraction so the size test cannot overflow; with 65,000 bytes
                // held and n = 2,048, 65,000 > 63,488 rejects the reply.
                if (bytes.size() > 65536 - n) { throw held(); }
                bytes.write(buffer, 0, n);
            }
            // Only a 200 status with application/json, optionally charset utf-8, in any letter
            // case is accepted.
            if (status != 200 || contentType == null
                    || !contentType.toLowerCase(Locale.ROOT).matches(
                    "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) {
                throw held();
            }
            // Invalid UTF-8 raises an error instead of being replaced, and the parse is limited to
            // 65536.
            phase.value = WindowsManualPreauthWire63.map(MiniJson.parse(
                    StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes.toByteArray())).toString(), 65536));
        } catch (Throwable throwable) {
            // Kept for selected() below; the finally block still runs every close.
            retain(throwable);
        } finally {
            // The encoded request body is zeroed whatever the outcome.
            Arrays.fill(encoded, (byte) 0);
            if (phase.output != null && !phase.outputClosed) {
                try { phase.output.close(); phase.outputClosed = true; } catch (Throwable t) { retain(t); }
            }
            if (phase.input != null) {
                try { phase.input.close(); phase.inputClosed = true; } catch (Throwable t) { retain(t); }
            }
            if (phase.connection != null) {
                try { phase.connection.disconnect(); phase.disconnected = true; } catch (Throwable t) { retain(t); }
            }
        }
        selected();
        require();
        timeout(phase);
        // Success needs every close to have completed, the reply read to EOF, and a parsed value.
        if (!phase.outputClosed || !phase.eof || !phase.inputClosed || !phase.disconnected
                || phase.value == null) { throw held(); }
        return phase.value;
    }

    /**
     * Returns the smaller of the phase's remaining budget and the active clock's time. For
     * example, a 10,000 ms budget with 3,000 ms elapsed and 5,000 ms left on the listener gives
     * 5,000; before any clock exists the default is 10,000. It throws once the budget is spent.
     */
    private int timeout(Phase phase) throws IOException {
        long elapsed = (System.nanoTime() - phase.nanos) / 1_000_000L;
        if (elapsed < 0 || elapsed >= phase.budget) { throw held(); }
        long active = listenerClock != null ? listenerClock.remaining()
                : (challengeClock != null ? challengeClock.remaining() : 10000L);
        return (int) Math.max(1L, Math.min(phase.budget - elapsed, active));
    }

    /**
     * Per-request state; the flags record which cleanup steps completed so post() can require all
     * of them.
     */
    private static final class Phase {
        final long nanos = System.nanoTime();
        final int budget;
        HttpsURLConnection connection;
        InputStream input;
        OutputStream output;
        boolean outputClosed;
        boolean eof;
        boolean inputClosed;
        boolean disconnected;
        Map<String, Object> value;
        Phase(int budget) { this.budget = budget; }
    }
    /**
     * Deadline measured both by wall time and by monotonic time since the start reading, capped at
     * maximum. The first failure is stored and rethrown on every later call.
     */
    private static final class Clock63 {
        final long expires, nanos, wall, maximum; long lastNanos, lastWall; IOException first;
        Clock63(long expires, long nanos, long wall, long maximum) {
            this.expires = expires; this.nanos = nanos; this.wall = wall; this.maximum = maximum;
            this.lastNanos = nanos; this.lastWall = wall;
        }
        /**
         * Returns the smaller of expires minus the wall time now and span minus the elapsed
         * monotonic time. With a 50,000 ms span and 2,000 ms elapsed on an undisturbed clock, both
         * give 48,000. A backward step in either clock, or a result below 1, fails permanently.
         */
        synchronized long remaining() throws IOException {
            if (first != null) { throw first; }
            try {
                long beforeWall = System.nanoTime();
                long currentWall = System.currentTimeMillis();
                long afterWall = System.nanoTime();
                long elapsed = afterWall - nanos;
                long span = Math.min(maximum, Math.subtractExact(expires, wall));
                long result = Math.min(Math.subtractExact(expires, currentWall),
                        Math.subtractExact(span, elapsed / 1_000_000L));
                // Reject clocks that run backwards and lifetimes that have run out.
                if (beforeWall - lastNanos < 0 || afterWall - beforeWall < 0
                        || currentWall < lastWall || elapsed < 0 || span < 1 || result < 1) {
                    throw held();
                }
                lastNanos = afterWall;
                lastWall = currentWall;
                return result;
            } catch (IOException throwable) { first = throwable; throw throwable; }
            catch (ArithmeticException throwable) { first = held(); throw first; }
        }
    }

    /**
     * A new exception each call, with a fixed message that carries no request data.
     */
    private static IOException held() {
        return new IOException("Original Guest notification is held; no capture or identity reset occurred");
    }
    /**
     * Shows a fixed label only, with no identifiers or tokens.
     */
    @Override public String toString() { return "OriginalGuestDiscovery63[metadata-only,redacted]"; }
}
