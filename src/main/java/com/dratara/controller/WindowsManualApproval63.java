/*
 * Runs the host side of a one-shot manual approval over a direct P2P session, then keeps that
 * session alive as a time-limited guarded control channel. runOriginal must be called once, on the
 * thread that becomes the worker. That thread waits for a single password frame, verifies it, and
 * obtains allow and capture receipts. It then signs and posts an approval, waits for the
 * controller's authorization proof, and hands the transport to a GuardAdmission63, which obtains,
 * delivers and renews signed active leases and runs the manual application. Transport callbacks on
 * other threads pass packets through receiveLock63 and two latches, and every failure is funnelled
 * into first/fatal by fail(), which also wakes the worker. The nested types are handles given to
 * other services, and each one answers only while its reference identity to this instance still
 * holds.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.ManualPassword62;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class WindowsManualApproval63 implements AutoCloseable {
    /**
     * Static, so one limiter counts password attempts per device and account across every approval
     * object in the process, not per instance.
     */
    private static final ManualPassword62.Limiter LIMITER = new ManualPassword62.Limiter();
    /**
     * Serves twice: as the exact key set an active start or renew challenge must carry (checked in
     * prepareChallengeAndSignature63) and as the field order of the canonical string the host
     * signs for that challenge, so editing it changes both the accepted wire shape and the signed
     * bytes.
     */
    private static final String[] ACTIVE_GUARD = { "protocol", "purpose", "requestId", "challengeId", "nonce",
            "sessionId", "authorizationId", "capabilityHash", "controllerProofHash", "guardId", "guardEpoch",
            "captureReceiptId", "captureScopeHash", "leaseId", "leaseEpoch", "issuedAt", "expiresAt" };

    private final WindowsManualPreauth63 parent;
    private final WindowsOwnedBrowserHost59 source;
    private final WindowsP2pHostAgent host;
    private final AtomicBoolean retired = new AtomicBoolean();
    /**
     * Set by the listener on the first password frame; a second password-phase frame fails the
     * whole approval instead of replacing the first.
     */
    private final AtomicBoolean packetSeen = new AtomicBoolean();
    /**
     * First failure from any thread; once set, current() turns false and throwFirst rethrows it on
     * the worker.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * First Error seen, kept apart so throwFirst and the close paths prefer rethrowing it over an
     * ordinary exception.
     */
    private final AtomicReference<Throwable> fatal = new AtomicReference<>();
    private final AtomicReference<byte[]> packet = new AtomicReference<>();
    /**
     * Counted down by the listener when the password frame is stored, and also by fail and the
     * close paths so a waiting worker wakes instead of sleeping out its timeout.
     */
    private final CountDownLatch received = new CountDownLatch(1);
    private final CountDownLatch authorizationReceived = new CountDownLatch(1);
    /**
     * Guards the phase recheck and the writes of packet, authorizationPacket and
     * authorizationBodyHash, so clearReceived63 can zero them without racing a late delivery.
     */
    private final Object receiveLock63 = new Object();
    private final AtomicReference<byte[]> authorizationPacket = new AtomicReference<>();
    /**
     * SHA-256 of the first authorization-phase delivery; later deliveries must hash to the same
     * value.
     */
    private byte[] authorizationBodyHash;
    /**
     * Flips the listener from the password phase (4096-byte limit, single frame) to the
     * authorization phase (24 KiB limit, repeats must be identical); the worker sets it only after
     * the approval answer has been checked.
     */
    private volatile boolean awaitingAuthorization;
    private WindowsManualAuthorization63.Verified verified;
    private volatile DirectP2pSession encrypted;
    /**
     * The thread that entered runOriginal; require(), activeWorkerCurrent63 and
     * ActiveStartOperation63.current63 all refuse work from any other thread.
     */
    private Thread worker;
    private WindowsManualApprovalSequence63 sequence;
    private Map<String, Object> base;
    private WindowsHostService.ManualPasswordReceipt63 password;
    private AllowRequest allow;
    private WindowsHostService.ManualApprovalReceipt63 capture;
    private SignatureInput signing;
    private String approvalId;
    /**
     * approvedNanos, approvedWall and approvedExpiry are taken together once host approval is
     * recorded; while approvedExpiry is still 0, current() and remainingTotalMillis apply no
     * approval-time limit of their own.
     */
    private long approvedNanos;
    private long approvedWall;
    private long approvedExpiry;
    private boolean started;
    /**
     * True only after the renewal loop has returned through a requested guest close; onClosed uses
     * it to tell an expected transport end from a premature one.
     */
    private volatile boolean finished;
    private volatile GuardAdmission63 guardAdmission;
    /**
     * Set in runOriginal's finally only when throwFirst found nothing to throw, so it marks a
     * normal return of the worker body.
     */
    private volatile boolean originalBodyReturnedNormally63;

    WindowsManualApproval63(WindowsManualPreauth63 parent, WindowsOwnedBrowserHost59 source,
            WindowsP2pHostAgent host) {
        this.parent = Objects.requireNonNull(parent);
        this.source = Objects.requireNonNull(source);
        this.host = Objects.requireNonNull(host);
    }

    /**
     * Liveness is a conjunction of host policy, no retirement, no recorded failure, still owned by
     * the parent, source still current, and the approval window still open once one exists; any
     * single false ends all later steps.
     */
    boolean current() {
        return host.registeredPositiveEffectsAllowed63()
                && !retired.get() && first.get() == null && parent.ownsApproval63(this) && source.current59()
                && (approvedExpiry == 0 || approvalTimeCurrent())
                && host.registeredPositiveEffectsAllowed63();
    }

    boolean belongsTo(WindowsOwnedBrowserHost59 source, WindowsP2pHostAgent host) {
        return this.source == source && this.host == host && current();
    }

    boolean belongsToSource(WindowsOwnedBrowserHost59 source) {
        return this.source == source && current();
    }

    /**
     * A host lookup that throws IOException is treated as not belonging rather than being
     * propagated.
     */
    boolean belongsToHostService(WindowsHostService host) {
        try {
            return current() && this.source.originalManualHost63(this) == host;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * remainingBudget is given the approval expiry, the wall and monotonic anchors taken at
     * approval, and fresh readings; a result of 0 or less, or an IOException, both count as
     * expired.
     */
    private boolean approvalTimeCurrent() {
        try {
            return WindowsManualPreauthWire63.remainingBudget(approvedExpiry, approvedWall, approvedNanos,
                    System.currentTimeMillis(), System.nanoTime()) > 0;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Rethrows any failure already recorded by another thread before the thread, interrupt and
     * liveness checks, so the caller sees the original cause rather than a generic held error.
     */
    private void require() throws Exception {
        throwFirst();
        if (worker != Thread.currentThread() || Thread.currentThread().isInterrupted() || !current())
            throw WindowsManualPreauthWire63.held();
    }

    /**
     * Capped at 10,000 ms, so each latch wait in runOriginal gives up after at most ten seconds
     * even when more budget remains; for example, 42,000 ms remaining yields a 10,000 ms wait.
     */
    int remainingMillis() throws IOException {
        return (int) Math.min(10_000, remainingTotalMillis());
    }

    /**
     * Takes the smaller of the parent's budget and the approval window, floored at 1 so a latch
     * wait never gets zero or a negative timeout; a parent budget of 0 still yields 1 ms, and
     * current() has already rejected the stale case.
     */
    private long remainingTotalMillis() throws IOException {
        if (!current())
            throw WindowsManualPreauthWire63.held();
        long parentRemaining = parent.approvalRemaining63(this);
        if (approvedExpiry != 0)
            parentRemaining = Math.min(parentRemaining, WindowsManualPreauthWire63.remainingBudget(approvedExpiry,
                    approvedWall, approvedNanos, System.currentTimeMillis(), System.nanoTime()));
        return Math.max(1, parentRemaining);
    }

    void runOriginal() throws Exception {
        // A second call throws before touching any state, so worker and sequence are bound to
        // exactly one thread.
        if (started)
            throw WindowsManualPreauthWire63.held();
        started = true;
        // worker must be set before the first require(), which rejects every thread other than
        // worker.
        worker = Thread.currentThread();
        sequence = new WindowsManualApprovalSequence63(this, worker);
        // Declared outside the try so the finally block can zero whichever buffer a failure left
        // behind.
        byte[] retainedPacket = null;
        byte[] retainedAuthorizationPacket = null;
        try {
            require();
            base = parent.approvalBase63(this);
            encrypted = parent.openApprovalTransport63(this, new DirectP2pSession.Listener() {
                @Override
                public void onMessage(DirectP2pSession.Channel channel, byte[] payload) {
                    try {
                        // Once the guard holds the transport, every record goes to the guard's
                        // application path instead of the approval handshake.
                        GuardAdmission63 currentGuard = guardAdmission;
                        if (currentGuard != null && currentGuard.ownsTransport63()) {
                            currentGuard.applicationRecord63(channel, payload);
                            return;
                        }
                        // Handshake frames are accepted only on the CONTROL channel, non-empty,
                        // and while this approval is current; anything else fails the approval
                        // through the catch below.
                        if (channel != DirectP2pSession.Channel.CONTROL || payload == null || payload.length == 0
                                || !current())
                            throw WindowsManualPreauthWire63.held();
                        // The phase is read once here and compared again under receiveLock63, so a
                        // payload sized and hashed for one phase can never be stored after the
                        // worker switched phases.
                        boolean authorizationPhase = awaitingAuthorization;
                        // The authorization proof may be larger than the password frame.
                        int maximum = authorizationPhase ? 24 * 1024 : 4096;
                        if (payload.length > maximum)
                            throw WindowsManualPreauthWire63.held();
                        // Hashing happens outside the lock; only the comparison and the stores
                        // need receiveLock63.
                        byte[] payloadHash = authorizationPhase
                                ? MessageDigest.getInstance("SHA-256").digest(payload)
                                : null;
                        synchronized (receiveLock63) {
                            if (retired.get() || first.get() != null || authorizationPhase != awaitingAuthorization)
                                throw WindowsManualPreauthWire63.held();
                            if (authorizationPhase) {
                                // Repeated deliveries of the authorization must be byte-identical.
                                if (authorizationBodyHash == null) {
                                    authorizationBodyHash = payloadHash;
                                    authorizationPacket.set(payload.clone());
                                } else if (!MessageDigest.isEqual(authorizationBodyHash, payloadHash))
                                    throw WindowsManualPreauthWire63.held();
                            } else {
                                if (!packetSeen.compareAndSet(false, true))
                                    throw WindowsManualPreauthWire63.held();
                                // Cloned so the transport can reuse its buffer; the copy is zeroed
                                // later by the worker or by clearReceived63.
                                packet.set(payload.clone());
                            }
                        }
                        (authorizationPhase ? authorizationReceived : received).countDown();
                    } catch (Throwable failure) {
                        // Any failure, including the held error thrown above, is recorded and
                        // wakes the worker; Errors are also rethrown to the transport thread.
                        fail(failure);
                        if (failure instanceof Error error)
                            throw error;
                    }
                }

                @Override
                public void onClosed(String reason) {
                    // A local close issued during a requested guest close is claimed first by the
                    // guard; otherwise a guard that owns the transport treats the end as fatal,
                    // and before the handover an end is a failure unless the run had already
                    // finished.
                    GuardAdmission63 currentGuard = guardAdmission;
                    if (currentGuard != null && currentGuard.originalGuestLocalCloseCallback63(reason)) {
                        return;
                    }
                    if (currentGuard != null && currentGuard.ownsTransport63()) {
                        currentGuard.transportEnded63();
                        return;
                    }
                    if (!finished)
                        fail(new IOException("Original manual password transport ended"));
                }
            });
            // Checked again because opening the transport may take time, and the listener may
            // already have recorded a failure.
            require();
            if (!received.await(remainingMillis(), TimeUnit.MILLISECONDS))
                throw WindowsManualPreauthWire63.held();
            require();
            // getAndSet clears the shared reference, so only this local copy holds the password
            // bytes from here on.
            retainedPacket = packet.getAndSet(null);
            if (retainedPacket == null)
                throw WindowsManualPreauthWire63.held();
            // The frame is checked against the request, session, open and answer digests from the
            // parent's base map, and try-with-resources closes it whatever happens in the body.
            try (WindowsManualApprovalWire63.PasswordFrame frame = WindowsManualApprovalWire63.parsePassword(
                    retainedPacket,
                    WindowsManualPreauthWire63.text(base, "requestId"),
                    WindowsManualPreauthWire63.text(base, "sessionId"),
                    WindowsManualPreauthWire63.text(base, "openDigest"),
                    WindowsManualPreauthWire63.text(base, "answerDigest"))) {
                char[] password = frame.takeOnce();
                try {
                    // The limiter is charged before the password is verified, so failed guesses
                    // count against the device and account too; in every case the char array is
                    // zeroed in the finally block.
                    if (!LIMITER.allow(WindowsManualPreauthWire63.text(base, "deviceId"),
                            WindowsManualPreauthWire63.text(base, "accountId"), System.nanoTime()))
                        throw WindowsManualPreauthWire63.held();
                    this.password = source.originalManualHost63(this)
                            .verifyOriginalManualPassword63(this, password);
                } finally {
                    Arrays.fill(password, '\0');
                }
            }
            Arrays.fill(retainedPacket, (byte) 0);
            retainedPacket = null;
            // The sequence marks milestones 0 to 3 in order; AllowRequest.current depends on its
            // state, so the host service's view of the approval follows these advances.
            sequence.advance(this, 0);
            require();
            allow = new AllowRequest(this, password);
            // requestOriginalManualApproval63 receives the AllowRequest handle and returns the
            // capture receipt that requireEvidence then checks against it on every later step.
            capture = source.originalManualHost63(this).requestOriginalManualApproval63(allow);
            requireEvidence();
            sequence.advance(this, 1);
            approvedNanos = System.nanoTime();
            approvedWall = System.currentTimeMillis();
            // The approval window is the earlier of the parent's expiry and 15 seconds after
            // approval; for example, approvedWall 1,000,000 and parent expiry 1,020,000 give
            // 1,015,000. addExact throws rather than wrap on overflow.
            approvedExpiry = Math.min(parent.approvalExpires63(this), Math.addExact(approvedWall, 15_000));
            approvalId = UUID.randomUUID().toString();
            requireEvidence();
            // binding() snapshots base plus receipt and approval values into an unmodifiable map;
            // the signer later rebuilds it and requires equality, so nothing may change between
            // here and signing.
            signing = new SignatureInput(this, binding());
            String approvalProof = source.signManualApproval63(signing);
            requireEvidence();
            sequence.advance(this, 2);
            // The posted request copies twelve of the signed fields in a fixed order and adds the
            // proof, so the server sees exactly the values the host signed.
            Map<String, Object> request = new LinkedHashMap<>();
            for (String field : new String[]{"protocol", "deviceId", "requestId", "sessionId", "approvalId",
                    "passwordReceiptId", "allowReceiptId", "captureReceiptId", "captureScopeHash", "leaseProtocol",
                    "approvedAt", "expiresAt"})
                request.put(field, signing.fields.get(field));
            request.put("approvalProof", approvalProof);
            Map<String, Object> answer = parent.postApproval63(this, request);
            requireEvidence();
            // The answer must carry exactly these keys and is then passed to one() before any
            // value is read.
            WindowsManualPreauthWire63.exact(answer, "protocol", "phase", "sessionId", "approvalId", "authorizationId",
                    "capability", "manualSecurityLease", "expiresAt");
            WindowsManualPreauthWire63.one(answer);
            // The answer must report the issued phase, echo this session and approval id, and
            // carry an expiry no later than approvedExpiry and still in the future.
            if (!"MANUAL_AUTHORIZATION_ISSUED".equals(WindowsManualPreauthWire63.text(answer, "phase"))
                    || !base.get("sessionId").equals(answer.get("sessionId"))
                    || !approvalId.equals(answer.get("approvalId"))
                    || WindowsManualPreauthWire63.number(answer, "expiresAt") > approvedExpiry
                    || WindowsManualPreauthWire63.number(answer, "expiresAt") <= System.currentTimeMillis())
                throw WindowsManualPreauthWire63.held();
            sequence.advance(this, 3);
            requireEvidence();
            // Set before the result message is sent; otherwise an authorization the peer sends
            // straight back would still meet the password phase and fail on packetSeen.
            awaitingAuthorization = true;
            byte[] result = PortalClient.Json.write(Map.of("type", "manual_password_result63", "protocol", 1,
                    "requestId", base.get("requestId"), "sessionId", base.get("sessionId"), "status",
                    "HOST_APPROVAL_RECORDED")).getBytes(StandardCharsets.UTF_8);
            try {
                // The send is gated on this::current, so it stops if the approval goes stale
                // mid-send; the buffer is zeroed afterwards even on failure.
                encrypted.send(DirectP2pSession.Channel.CONTROL, result, true, this::current);
            } finally {
                Arrays.fill(result, (byte) 0);
            }
            requireEvidence();
            if (!authorizationReceived.await(remainingMillis(), TimeUnit.MILLISECONDS))
                throw WindowsManualPreauthWire63.held();
            requireEvidence();
            retainedAuthorizationPacket = authorizationPacket.getAndSet(null);
            if (retainedAuthorizationPacket == null)
                throw WindowsManualPreauthWire63.held();
            // Clock readings taken after the wait go to verify together with the approval anchors,
            // so elapsed time can be judged both before and after the wait.
            long newerMonotonic = System.nanoTime();
            long newerWall = System.currentTimeMillis();
            // Pinned control-plane signing key for the issued capability.
            verified = WindowsManualAuthorization63.verify(
                    WindowsManualAuthorization63.trustedPins("fs-prod-4504-28-up2=TQrePkHGIiCLck8AMQCUJmCVlm5REAoYPpTTL9Hbs5Jq5gSVSVeVRGDlMI_ITwjptLAqDF-tzNv5BVu1yVQTTQ8XOokCTgLQlWV8bujbKvQ0FOimIbJh23awVG",
                            "front-support-control-plane"),
                    WindowsManualPreauthWire63.text(answer, "capability"), signing.fields, answer, approvedNanos,
                    approvedWall, newerMonotonic, newerWall);
            requireEvidence();
            // The authorization packet received from the peer is given to the verified capability
            // as its proof; proofVerified must report success before the guard is built.
            verified.acceptProof(retainedAuthorizationPacket, System.nanoTime(), System.currentTimeMillis(),
                    System.nanoTime());
            requireEvidence();
            if (!verified.proofVerified())
                throw WindowsManualPreauthWire63.held();
            // The guard's first deadline is the authorization's expiresAt; assigning this volatile
            // field exposes the guard to the listener, but records keep their handshake routing
            // until ownsTransport63 becomes true after the hold transfer.
            guardAdmission = new GuardAdmission63(this, WindowsManualPreauthWire63.number(answer, "expiresAt"));
            guardAdmission.prepareCapture63();
            requireEvidence();
            // After the parent's transfer, the guard must own the transport and still be current,
            // or setup stops here.
            parent.transferFiniteTransportHold63(this, guardAdmission);
            if (!guardAdmission.ownsTransport63() || !guardAdmission.current63())
                throw WindowsManualPreauthWire63.held();
            guardAdmission.startFirstActiveLease63();
            if (!guardAdmission.current63())
                throw WindowsManualPreauthWire63.held();
            guardAdmission.startApplication63();
            if (!guardAdmission.current63())
                throw WindowsManualPreauthWire63.held();
            // The renewal loop blocks this worker until a requested guest close completes and
            // returns normally; every other exit throws, so finished is set only after such a
            // close.
            guardAdmission.renewOriginalLeases63();
            finished = true;
        } catch (Throwable failure) {
            // The local failure is recorded, then throwFirst rethrows whichever failure came first
            // from any thread; the held error below is thrown only when the recorded Throwable is
            // neither an Error nor an Exception.
            fail(failure);
            throwFirst();
            throw WindowsManualPreauthWire63.held();
        } finally {
            // retired makes current() false before cleanup; finishSetup63 then either keeps the
            // guard's resources or closes everything, and a cleanup failure is recorded rather
            // than thrown so throwFirst picks the earliest cause.
            retired.set(true);
            if (retainedPacket != null)
                Arrays.fill(retainedPacket, (byte) 0);
            if (retainedAuthorizationPacket != null)
                Arrays.fill(retainedAuthorizationPacket, (byte) 0);
            clearReceived63();
            try {
                finishSetup63();
            } catch (Throwable failure) {
                fail(failure);
            }
            throwFirst();
            originalBodyReturnedNormally63 = true;
        }
    }

    /**
     * Holds the session after authorization. It reference-snapshots the owner's evidence
     * (password, capture, allow, signing, transport), and any later replacement of one of these
     * makes identities63 fail. Before the first lease, time is bounded by a guard clock and
     * afterwards by the active lease. It also coordinates a requested guest close with the renewal
     * loop parked on the worker thread.
     */
    static final class GuardAdmission63 {
        private final WindowsManualApproval63 owner;
        private final WindowsHostService originalHost;
        private final WindowsHostService.ManualPasswordReceipt63 originalPassword;
        private final WindowsHostService.ManualApprovalReceipt63 originalCapture;
        private final AllowRequest originalAllow;
        private final SignatureInput originalSigning;
        private final DirectP2pSession originalTransport;
        private final WindowsManualGuardClock63 clock;
        private final long initialExpires;
        private final WindowsManualAuthorization63.AcceptedControllerProof63 originalControllerProof;
        /**
         * The renewal loop parks on this lock; close reservation, the close body and the
         * close-call return each notify it so the loop rechecks its conditions.
         */
        private final Object renewalParkLock63 = new Object();
        private boolean renewalParked63;
        private volatile WindowsManualPreauth63.OriginalCloseIntent63 requestedGuestClose63;
        private WindowsManualActiveLease63.Verified closeLease63;
        private ActiveStartOperation63 closeOperation63;
        private WindowsHostService.ManualApplication63.RegisteredDrain63 registeredDrain63;
        private volatile boolean requestedCloseBodyEntered63;
        private volatile boolean requestedCloseBodyNormal63;
        private volatile boolean requestedCloseCallbackReturned63;
        private volatile boolean requestedCloseCallReturned63;
        private volatile boolean renewalReturnedForClose63;
        private boolean registeredLivePrepared63;

        /**
         * A guest close is accepted only while the renewal loop is parked and a delivered lease, a
         * ready application and enabled input are all in place; a registered intent must also
         * claim a drain whose snapshot still matches the application and request.
         */
        void reserveOriginalGuestClose63(WindowsManualPreauth63.OriginalCloseIntent63 intent)
                throws IOException {
            if (intent == null || !intent.matchesOriginal63(owner) || !intent.scopeMatches63()
                    || !current63())
                throw WindowsManualPreauthWire63.held();
            synchronized (renewalParkLock63) {
                if (!renewalParked63 || requestedGuestClose63 != null || retired.get() || owner.first.get() != null
                        || owner.fatal.get() != null
                        || activeLease == null || activeOperation == null
                        || !activeOperation.deliveryReturned || !readyReturned
                        || !inputEnabled || application == null || applicationRequest == null
                        || !ownsTransport63()
                        || intent.originalDeadline63() - System.nanoTime() <= 0)
                    throw WindowsManualPreauthWire63.held();
                if (intent instanceof WindowsManualPreauth63.RegisteredCloseIntent63) {
                    registeredDrain63 = application.claimRegisteredDrain63(applicationRequest,
                            intent.originalDeadline63());
                    if (!registeredDrain63.sameSnapshot63(application, applicationRequest))
                        throw WindowsManualPreauthWire63.held();
                }
                // Lock order is renewalParkLock63 then expiryTaskLock63; the expiry close, the
                // lease and operation snapshots and the intent are published together before the
                // parked loop is woken.
                synchronized (expiryTaskLock63) {
                    reserveOriginalExpiryClose63(intent);
                    closeLease63 = activeLease;
                    closeOperation63 = activeOperation;
                    requestedGuestClose63 = intent;
                    renewalParkLock63.notifyAll();
                }
            }
        }

        /**
         * The close intent stays valid only while it is both the requested and the expiry close
         * intent, the lease and operation captured at reservation are still active, and, for
         * registered intents, the drain snapshot still matches.
         */
        private boolean closeIdentity63(WindowsManualPreauth63.OriginalCloseIntent63 intent) {
            return intent != null && requestedGuestClose63 == intent && expiryCloseIntent63 == intent
                    && intent.matchesOriginal63(owner)
                    && activeLease == closeLease63 && activeOperation == closeOperation63
                    && closeOperation63 != null && closeOperation63.deliveryReturned
                    && application != null && applicationRequest != null
                    && (!(intent instanceof WindowsManualPreauth63.RegisteredCloseIntent63) || (
                            registeredDrain63 != null && registeredDrain63.sameSnapshot63(
                                    application, applicationRequest)));
        }

        void observeRegisteredPreliminary63(WindowsManualPreauth63.RegisteredCloseIntent63 intent)
                throws Exception {
            if (!closeIdentity63(intent) || registeredDrain63 == null)
                throw WindowsManualPreauthWire63.held();
            registeredDrain63.observePreliminaryBodies63();
            requireRegisteredBeforeClose63(intent);
        }

        void requireRegisteredBeforeClose63(WindowsManualPreauth63.RegisteredCloseIntent63 intent)
                throws IOException {
            if (!closeIdentity63(intent) || registeredDrain63 == null
                    || !registeredDrain63.samePreliminary63(application, applicationRequest)
                    || !current63() || intent.originalDeadline63() - System.nanoTime() <= 0)
                throw WindowsManualPreauthWire63.held();
            // The only place that sets this flag; requireRegisteredNegativeCloseClock63 needs it
            // before a registered close may proceed.
            registeredLivePrepared63 = true;
        }

        /**
         * Before a registered close runs, the lease captured at reservation must still be active
         * with at least 1 ms left, read under leaseStateLock.
         */
        private void requireRegisteredNegativeCloseClock63(
                WindowsManualPreauth63.RegisteredCloseIntent63 intent) throws IOException {
            if (!registeredLivePrepared63 || !closeIdentity63(intent) || registeredDrain63 == null
                    || !registeredDrain63.samePreliminary63(application, applicationRequest)
                    || owner.first.get() != null || owner.fatal.get() != null
                    || intent.originalDeadline63() - System.nanoTime() <= 0)
                throw WindowsManualPreauthWire63.held();
            synchronized (leaseStateLock) {
                if (activeLease == null || activeLease != closeLease63
                        || activeLease.remainingNow() < 1)
                    throw WindowsManualPreauthWire63.held();
            }
        }

        void observeRegisteredFinal63(WindowsManualPreauth63.RegisteredCloseIntent63 intent,
                long newerDeadline) throws Exception {
            requireOriginalGuestClose63(intent);
            if (registeredDrain63 == null)
                throw WindowsManualPreauthWire63.held();
            // The wait is bounded by the earlier of the caller's deadline and the intent's own
            // deadline, and the same bound is rechecked afterwards.
            registeredDrain63.observeFinalOriginalReturns63(Math.min(newerDeadline,
                    intent.originalDeadline63()));
            if (!registeredDrain63.finalOriginalReturns63() || !closeIdentity63(intent)
                    || owner.first.get() != null || owner.fatal.get() != null
                    || Math.min(newerDeadline, intent.originalDeadline63()) - System.nanoTime() <= 0)
                throw WindowsManualPreauthWire63.held();
        }

        /**
         * Returns false when the renewal delay elapses with no close requested, returns true after
         * a requested guest close has finished normally, and throws when retired without a close,
         * when the close deadline passes, or on any recorded failure.
         */
        private boolean awaitOriginalRenewalOrGuestClose63(long delay,
                WindowsManualActiveLease63.Verified expectedLease) throws Exception {
            synchronized (renewalParkLock63) {
                if (retired.get() || requestedGuestClose63 != null || expectedLease != activeLease
                        || activeOperation == null || !activeOperation.deliveryReturned)
                    throw WindowsManualPreauthWire63.held();
                // The delay is in milliseconds and converted to a nanosecond deadline; a delay of
                // 5,000 gives now plus 5,000,000,000 ns.
                long newerDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
                // renewalParked63 is true only inside this wait, so reserveOriginalGuestClose63
                // can succeed only while the worker sits here; timedWait releases the lock so a
                // reservation can enter.
                renewalParked63 = true;
                try {
                    while (requestedGuestClose63 == null && !retired.get()) {
                        long nanoTime = newerDeadline - System.nanoTime();
                        if (nanoTime <= 0) break;
                        TimeUnit.NANOSECONDS.timedWait(renewalParkLock63, nanoTime);
                    }
                    WindowsManualPreauth63.OriginalCloseIntent63 selected;
                    selected = requestedGuestClose63;
                    if (selected == null) {
                        if (retired.get()) throw WindowsManualPreauthWire63.held();
                        return false;
                    }
                    // A guest close was reserved: wait for its close body and call to finish.
                    while (!(requestedCloseBodyNormal63 && requestedCloseCallReturned63)
                            && owner.first.get() == null && owner.fatal.get() == null) {
                        long residual = selected.originalDeadline63() - System.nanoTime();
                        if (residual <= 0) throw WindowsManualPreauthWire63.held();
                        TimeUnit.NANOSECONDS.timedWait(renewalParkLock63, residual);
                    }
                    if (!closeIdentity63(selected) || !retired.get() || !requestedCloseBodyNormal63
                            || !requestedCloseCallReturned63 || !requestedCloseCallbackReturned63
                            || owner.first.get() != null || owner.fatal.get() != null
                            || selected.originalDeadline63() - System.nanoTime() <= 0)
                        throw WindowsManualPreauthWire63.held();
                    renewalReturnedForClose63 = true;
                    return true;
                } finally {
                    renewalParked63 = false;
                }
            }
        }

        /**
         * The transport's close callback is claimed only while the close body is in progress
         * (entered but not yet normal) and the hold recognises the invocation as its own; setting
         * the returned flag is what lets the close body be marked normal.
         */
        boolean originalGuestLocalCloseCallback63(String reason) {
            WindowsManualPreauth63.OriginalCloseIntent63 intent = requestedGuestClose63;
            WindowsManualPreauth63.OriginalFiniteTransportHold63 selectedHold = hold;
            if (!"local_closed".equals(reason) || !closeIdentity63(intent) || !retired.get()
                    || !requestedCloseBodyEntered63 || requestedCloseBodyNormal63
                    || owner.first.get() != null || owner.fatal.get() != null
                    || selectedHold == null
                    || !selectedHold.originalLocalCloseInvocation63(intent))
                return false;
            requestedCloseCallbackReturned63 = true;
            return true;
        }

        /**
         * Each close step runs on its own, so one throwing step does not skip the rest; the
         * failure is recorded on the owner and so blocks the normal-close flag.
         */
        private void attemptOriginalGuestNegative63(Runnable action) {
            try {
                action.run();
            } catch (Throwable throwable) {
                owner.fail(throwable);
            }
        }

        /**
         * Tears down, in order, the application, the guard clock, the active lease, the password
         * receipt and the transport hold. compareAndSet lets only the first caller run the body,
         * and later callers return at once.
         */
        void closeRequestedGuest63(WindowsManualPreauth63.OriginalCloseIntent63 intent)
                throws IOException {
            if (!closeIdentity63(intent) || intent.originalDeadline63() - System.nanoTime() <= 0
                    || owner.first.get() != null || owner.fatal.get() != null)
                throw WindowsManualPreauthWire63.held();
            if (intent instanceof WindowsManualPreauth63.RegisteredCloseIntent63 selected)
                requireRegisteredNegativeCloseClock63(selected);
            if (!retired.compareAndSet(false, true))
                return;
            requestedCloseBodyEntered63 = true;
            retirementSignal.countDown();
            inputEnabled = false;
            try {
                WindowsHostService.ManualApplication63 selectedApplication = application;
                if (selectedApplication != null)
                    attemptOriginalGuestNegative63(selectedApplication::closeFromGuard63);
                attemptOriginalGuestNegative63(clock::close);
                WindowsManualActiveLease63.Verified selectedLease;
                synchronized (leaseStateLock) {
                    selectedLease = activeLease;
                }
                if (selectedLease != null)
                    attemptOriginalGuestNegative63(selectedLease::close);
                attemptOriginalGuestNegative63(() -> originalPassword.retireFrom(owner));
                WindowsManualPreauth63.OriginalFiniteTransportHold63 selectedHold = hold;
                if (selectedHold != null)
                    attemptOriginalGuestNegative63(() -> selectedHold.closeOriginalResources63(this));
                // The body counts as normal only if the hold's close produced the local close
                // callback and no step recorded a failure.
                if (closeIdentity63(requestedGuestClose63)
                        && requestedCloseCallbackReturned63 && owner.first.get() == null
                        && owner.fatal.get() == null)
                    requestedCloseBodyNormal63 = true;
            } finally {
                // The parked renewal loop is notified even if a step threw, so it rechecks the
                // flags instead of waiting until its deadline.
                synchronized (renewalParkLock63) {
                    renewalParkLock63.notifyAll();
                }
            }
            if (owner.fatal.get() instanceof Error error)
                throw error;
        }

        /**
         * Full completion: close body normal, close call and callback returned, renewal loop
         * released, expiry close still valid, and no failure recorded.
         */
        void requireOriginalGuestClose63(WindowsManualPreauth63.OriginalCloseIntent63 intent)
                throws IOException {
            if (!closeIdentity63(intent) || !retired.get() || !requestedCloseBodyNormal63
                    || !requestedCloseCallReturned63 || !requestedCloseCallbackReturned63
                    || !renewalReturnedForClose63 || !originalExpiryCloseStillValid63(intent)
                    || owner.first.get() != null
                    || owner.fatal.get() != null)
                throw WindowsManualPreauthWire63.held();
        }

        void observeOriginalRequestedCloseReturn63(
                WindowsManualPreauth63.OriginalCloseIntent63 intent) throws IOException {
            if (!closeIdentity63(intent) || !requestedCloseBodyNormal63
                    || !requestedCloseCallbackReturned63 || owner.first.get() != null
                    || owner.fatal.get() != null)
                throw WindowsManualPreauthWire63.held();
            // Together with requestedCloseBodyNormal63 this releases the renewal loop parked on
            // renewalParkLock63.
            requestedCloseCallReturned63 = true;
            synchronized (renewalParkLock63) {
                renewalParkLock63.notifyAll();
            }
        }

        /**
         * Guards the swap of activeLease and the budget reads, so a budget is always taken from
         * the lease that is actually active.
         */
        private final Object leaseStateLock = new Object();
        /**
         * Null until the first lease is delivered, so currentBudget63 falls back to the guard
         * clock until then.
         */
        private volatile WindowsManualActiveLease63.Verified activeLease;
        private ActiveStartOperation63 startOperation;
        /**
         * The start or renew exchange now in progress; a new renewal replaces it only after the
         * previous one's delivery returned.
         */
        private volatile ActiveStartOperation63 activeOperation;
        private final CountDownLatch retirementSignal = new CountDownLatch(1);
        private volatile GuardApplicationRequest63 applicationRequest;
        private volatile WindowsHostService.ManualApplication63 application;
        private volatile boolean leaseDelivered;
        private volatile boolean readyReturned;
        /**
         * inputEnabled is set after the ready message has been sent and cleared on any close;
         * applicationCurrent63 requires it, along with readyReturned and leaseDelivered, before
         * inbound control records reach the application.
         */
        private volatile boolean inputEnabled;
        private final Object expiryTaskLock63 = new Object();
        /**
         * Expiry work forms a chain: each reservation links to the work it replaces, and a new one
         * may be reserved only once the current one has entered and unlinked its predecessor.
         */
        private GuardExpiryWork63 currentExpiryWork63;
        private GuardExpiryWork63 closeExpiryWork63;
        private volatile WindowsManualPreauth63.OriginalCloseIntent63 expiryCloseIntent63;
        private volatile WindowsHostWorkerCustody59.OriginalCaptureWrapperReturned63 closeExpiryReturn63;

        /**
         * One scheduled expiry check bound to a single worker-custody task. When run, it waits
         * until the previous check has returned cleanly, then either reschedules the next expiry
         * or, if a guest close was reserved, marks itself as the close body.
         */
        final class GuardExpiryWork63
                implements Runnable, WindowsHostWorkerCustody59.OriginalTaskBinding63 {
            private GuardExpiryWork63 previous;
            private volatile WindowsHostWorkerCustody59.Task task;
            private volatile boolean submissionReturned;
            private volatile boolean entered;
            private volatile boolean bodyNormal;
            private volatile boolean bodyFinally;
            private volatile boolean negativeCloseBody;
            private volatile Throwable failure;

            private GuardExpiryWork63(GuardExpiryWork63 previous) {
                this.previous = previous;
            }

            @Override
            public void retainOriginalTask63(WindowsHostWorkerCustody59.Task selected) {
                synchronized (expiryTaskLock63) {
                    if (selected == null || task != null || currentExpiryWork63 != this || entered)
                        throw new IllegalStateException("Original expiry task differs");
                    task = selected;
                }
            }

            /**
             * Marks that the submission call returned; reserveOriginalExpiryClose63 picks only
             * work whose submission has returned.
             */
            void observeOriginalSubmission63() throws IOException {
                synchronized (expiryTaskLock63) {
                    if (task == null || submissionReturned)
                        throw WindowsManualPreauthWire63.held();
                    submissionReturned = true;
                }
            }

            @Override
            public void run() {
                try {
                    final GuardExpiryWork63 selectedPrevious;
                    final WindowsManualPreauth63.OriginalCloseIntent63 selectedClose;
                    // Entry is marked and the previous link and close intent are snapshotted under
                    // the lock, so a concurrent close reservation is seen either fully or not at
                    // all.
                    synchronized (expiryTaskLock63) {
                        if (currentExpiryWork63 != this || entered || task == null)
                            throw WindowsManualPreauthWire63.held();
                        entered = true;
                        selectedPrevious = previous;
                        selectedClose = expiryCloseIntent63;
                    }
                    // The preceding expiry task must have returned normally before this one proceeds.
                    if (selectedPrevious != null) {
                        // Without a close, the wait for the previous task is bounded by the
                        // guard's remaining budget: 8,000 ms remaining gives now plus
                        // 8,000,000,000 ns; with a close, the close's own deadline applies.
                        long newerDeadline = selectedClose == null
                                ? System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(remaining63())
                                : selectedClose.originalDeadline63();
                        WindowsHostWorkerCustody59.OriginalTaskReturned63 returned = selectedPrevious.task
                                .observeOriginalReturned63(newerDeadline);
                        if (!selectedPrevious.bodyNormal || !selectedPrevious.bodyFinally
                                || selectedPrevious.failure != null || !returned.matchesOriginal63(
                                selectedPrevious.task))
                            throw WindowsManualPreauthWire63.held();
                        // Unlinking the previous work after it is confirmed lets
                        // reserveOriginalExpiryWork63 accept the next reservation and keeps the
                        // chain at two entries.
                        synchronized (expiryTaskLock63) {
                            if (previous != selectedPrevious)
                                throw WindowsManualPreauthWire63.held();
                            previous = null;
                        }
                    }
                    if (selectedClose != null) {
                        if (this != closeExpiryWork63 || !closeIdentity63(selectedClose)
                                || owner.first.get() != null || owner.fatal.get() != null)
                            throw WindowsManualPreauthWire63.held();
                        negativeCloseBody = true;
                    } else
                        observeExpiryFromOriginal63(this);
                    bodyNormal = true;
                } catch (Throwable throwable) {
                    failure = throwable;
                    owner.fail(throwable);
                    if (throwable instanceof Error error)
                        throw error;
                    throw new IllegalStateException("Original expiry callback remains held", throwable);
                } finally {
                    bodyFinally = true;
                }
            }

            /**
             * Waits for the task wrapper to return, then requires this work to have run cleanly as
             * the close body and the wrapper to report no task, wrapper, cancellation, callback or
             * hook failure and no hook re-entry.
             */
            WindowsHostWorkerCustody59.OriginalCaptureWrapperReturned63
                    observeOriginalCloseReturn63(long newerDeadline) throws Exception {
                WindowsHostWorkerCustody59.Task selected = task;
                if (selected == null)
                    throw WindowsManualPreauthWire63.held();
                WindowsHostWorkerCustody59.OriginalCaptureWrapperReturned63 returned =
                        selected.observeOriginalCaptureWrapperReturned63(newerDeadline);
                if (!submissionReturned || !entered || !bodyNormal || !bodyFinally
                        || !negativeCloseBody || failure != null || previous != null
                        || !returned.matchesOriginal63(selected) || returned.originalTaskFailure63() != null
                        || returned.originalWrapperFailure63() != null
                        || returned.originalCancellationFailure63() != null
                        || returned.originalCallbackThrowable63() != null
                        || returned.originalHookFailure63() != null || returned.originalHookReentered63())
                    throw WindowsManualPreauthWire63.held();
                return returned;
            }
        }

        /**
         * Only the original host may reserve, only while no close is reserved, and only once the
         * waiting work has entered and unlinked its predecessor, so at most one
         * reserved-but-unentered work exists.
         */
        GuardExpiryWork63 reserveOriginalExpiryWork63(WindowsHostService host) throws IOException {
            if (host != originalHost || !current63())
                throw WindowsManualPreauthWire63.held();
            synchronized (expiryTaskLock63) {
                GuardExpiryWork63 waiting = currentExpiryWork63;
                if (expiryCloseIntent63 != null || (waiting != null && (!waiting.entered
                        || waiting.previous != null)))
                    throw WindowsManualPreauthWire63.held();
                GuardExpiryWork63 selected = new GuardExpiryWork63(waiting);
                currentExpiryWork63 = selected;
                return selected;
            }
        }

        /**
         * The close takes over the work that is submitted but not yet entered, so its run executes
         * the close body instead of rescheduling.
         */
        private void reserveOriginalExpiryClose63(
                WindowsManualPreauth63.OriginalCloseIntent63 intent) throws IOException {
            synchronized (expiryTaskLock63) {
                GuardExpiryWork63 waiting = currentExpiryWork63;
                if (expiryCloseIntent63 != null || waiting == null || waiting.task == null
                        || !waiting.submissionReturned || waiting.entered || waiting.failure != null)
                    throw WindowsManualPreauthWire63.held();
                closeExpiryWork63 = waiting;
                expiryCloseIntent63 = intent;
            }
        }

        private void observeExpiryFromOriginal63(GuardExpiryWork63 work) throws Exception {
            if (currentExpiryWork63 != work)
                throw WindowsManualPreauthWire63.held();
            // The budget is read before the liveness check and passed on unchanged as the next
            // expiry delay.
            long newerBudget = remaining63();
            if (!current63())
                throw WindowsManualPreauthWire63.held();
            originalHost.scheduleOriginalManualGuardExpiry63(this, newerBudget);
        }

        void observeOriginalExpiryClose63(WindowsManualPreauth63.OriginalCloseIntent63 intent,
                long newerDeadline) throws Exception {
            GuardExpiryWork63 observedClose;
            // The close work is snapshotted under the lock, waited on outside it so the lock is
            // not held while blocking, and then checked again under the lock before the result is
            // stored.
            synchronized (expiryTaskLock63) {
                if (!closeIdentity63(intent) || expiryCloseIntent63 != intent
                        || closeExpiryWork63 != currentExpiryWork63)
                    throw WindowsManualPreauthWire63.held();
                observedClose = closeExpiryWork63;
            }
            if (observedClose == null)
                throw WindowsManualPreauthWire63.held();
            WindowsHostWorkerCustody59.OriginalCaptureWrapperReturned63 returned =
                    observedClose.observeOriginalCloseReturn63(
                            Math.min(newerDeadline, intent.originalDeadline63()));
            synchronized (expiryTaskLock63) {
                if (closeExpiryWork63 != observedClose || currentExpiryWork63 != observedClose
                        || !closeIdentity63(intent))
                    throw WindowsManualPreauthWire63.held();
                closeExpiryReturn63 = returned;
            }
            if (!originalExpiryCloseStillValid63(intent))
                throw WindowsManualPreauthWire63.held();
        }

        /**
         * Recomputes the whole expiry-close condition from stored state, so later callers can
         * confirm the close without waiting again.
         */
        boolean originalExpiryCloseStillValid63(
                WindowsManualPreauth63.OriginalCloseIntent63 intent) {
            GuardExpiryWork63 work = closeExpiryWork63;
            WindowsHostWorkerCustody59.OriginalCaptureWrapperReturned63 returned = closeExpiryReturn63;
            return closeIdentity63(intent) && expiryCloseIntent63 == intent && work != null
                    && currentExpiryWork63 == work && work.previous == null
                    && work.submissionReturned && work.entered && work.bodyNormal && work.bodyFinally
                    && work.negativeCloseBody && work.failure == null && returned != null
                    && returned.matchesOriginal63(work.task)
                    && returned.originalTaskFailure63() == null && returned.originalWrapperFailure63() == null
                    && returned.originalCancellationFailure63() == null
                    && returned.originalCallbackThrowable63() == null
                    && returned.originalHookFailure63() == null
                    && !returned.originalHookReentered63()
                    && owner.first.get() == null && owner.fatal.get() == null;
        }

        /**
         * The guard's own retirement, separate from the owner's; close63 and closeRequestedGuest63
         * each claim it once with compareAndSet.
         */
        private final AtomicBoolean retired = new AtomicBoolean();
        private final String guardId = UUID.randomUUID().toString();
        /**
         * guardId and guardEpoch go into the first start request and must come back unchanged in
         * every challenge.
         */
        private final String guardEpoch = "1";
        private GuardCaptureRequest63 captureRequest;
        private volatile WindowsHostService.ManualGuardCaptureReceipt63 capture;
        private volatile WindowsManualPreauth63.OriginalFiniteTransportHold63 hold;

        /**
         * The constructor requires a verified authorization proof and no existing guard, then
         * copies the owner's evidence references for later identity checks; the clock is anchored
         * to both the approval times and the guard's own start times.
         */
        private GuardAdmission63(WindowsManualApproval63 owner, long initialExpires) throws Exception {
            owner.requireEvidence();
            if (owner.guardAdmission != null || owner.verified == null || !owner.verified.proofVerified())
                throw WindowsManualPreauthWire63.held();
            this.owner = owner;
            originalHost = owner.source.originalManualHost63(owner);
            originalPassword = owner.password;
            originalCapture = owner.capture;
            originalAllow = owner.allow;
            originalSigning = owner.signing;
            originalTransport = owner.encrypted;
            this.initialExpires = initialExpires;
            originalControllerProof = owner.verified.retainAcceptedController63();
            long startedNanos;
            long startedWall;
            startedNanos = System.nanoTime();
            startedWall = System.currentTimeMillis();
            clock = new WindowsManualGuardClock63(initialExpires, owner.approvedNanos, owner.approvedWall,
                    startedNanos, startedWall);
        }

        private boolean identities63() {
            return !retired.get() && owner.guardAdmission == this
                    && owner.first.get() == null && owner.fatal.get() == null
                    && owner.password == originalPassword
                    && owner.capture == originalCapture && owner.allow == originalAllow
                    && owner.signing == originalSigning && owner.encrypted == originalTransport
                    && owner.host.ownsManualPreauth63(owner.parent) && !owner.parent.withdrawnForFiniteHold63()
                    && owner.source.current59();
        }

        /**
         * Checks identities, reads the budget (which throws once retired or failed), checks the
         * password and capture receipts, and then checks identities again; any failure goes to
         * denyCurrent63 and Errors are rethrown.
         */
        boolean current63() {
            if (retired.get())
                return false;
            try {
                if (!identities63()) return denyCurrent63(WindowsManualPreauthWire63.held());
                currentBudget63();
                if (!originalPassword.currentForGuard63(this) || capture == null
                        || !capture.currentForGuard63(this) || !identities63())
                    return denyCurrent63(WindowsManualPreauthWire63.held());
                return true;
            } catch (Throwable failure) {
                denyCurrent63(failure);
                if (failure instanceof Error error) throw error;
                return false;
            }
        }

        private boolean denyCurrent63(Throwable failure) {
            // The failure is handed to WindowsManualGuardFailure63.deny together with this guard's
            // close63 and the owner's fail.
            return WindowsManualGuardFailure63.deny(failure, this::close63, owner::fail);
        }

        /**
         * Requires the owner itself to be current, and the owner retires when runOriginal leaves
         * its body, so this holds only during setup on the worker.
         */
        private boolean preparing63() {
            return owner.host.registeredPositiveEffectsAllowed63() && identities63()
                    && owner.current() && owner.verified != null && owner.verified.proofVerified()
                    && owner.host.registeredPositiveEffectsAllowed63();
        }

        long remaining63() throws IOException {
            try {
                if (!identities63()) throw WindowsManualPreauthWire63.held();
                return currentBudget63();
            } catch (IOException failure) {
                denyCurrent63(failure);
                throw failure;
            } catch (RuntimeException | Error failure) {
                denyCurrent63(failure);
                throw failure;
            }
        }

        /**
         * The budget comes from the guard clock before the first lease and from the active lease
         * afterwards, read under leaseStateLock so it cannot race a lease swap.
         */
        private long currentBudget63() throws IOException {
            long budget;
            synchronized (leaseStateLock) {
                if (retired.get() || owner.first.get() != null || owner.fatal.get() != null)
                    throw WindowsManualPreauthWire63.held();
                budget = activeLease == null ? clock.remainingNow() : activeLease.remainingNow();
            }
            return budget;
        }

        /**
         * Runs once; the capture request handle stays valid only while preparing63 holds, which is
         * during setup.
         */
        private void prepareCapture63() throws Exception {
            owner.requireEvidence();
            if (!preparing63() || captureRequest != null)
                throw WindowsManualPreauthWire63.held();
            captureRequest = new GuardCaptureRequest63(this);
            capture = originalHost.requestOriginalManualGuardCapture63(captureRequest);
            owner.requireEvidence();
            if (!current63())
                throw WindowsManualPreauthWire63.held();
        }

        boolean ownsOriginalPassword63(WindowsHostService host,
                WindowsHostService.ManualPasswordReceipt63 password) {
            return host == originalHost && password == originalPassword && identities63();
        }

        boolean ownsCapture63(WindowsHostService host,
                WindowsHostService.ManualGuardCaptureReceipt63 receipt) {
            return host == originalHost && receipt != null && receipt == capture && identities63();
        }

        boolean transferCandidate63(WindowsManualPreauth63 parent,
                WindowsManualApproval63 parentOwner) {
            return owner.parent == parent && owner == parentOwner && hold == null
                    && preparing63() && current63();
        }

        /**
         * The hold can be accepted once and must match this owner, guard and original transport;
         * the first expiry check is then scheduled with the current budget.
         */
        void acceptOriginalHold63(WindowsManualPreauth63.OriginalFiniteTransportHold63 candidate)
                throws IOException {
            if (candidate == null || hold != null || !current63() || !candidate.belongsTo63(
                    owner.parent, owner, this, originalTransport))
                throw WindowsManualPreauthWire63.held();
            hold = candidate;
            originalHost.scheduleOriginalManualGuardExpiry63(this, remaining63());
            if (!current63())
                throw WindowsManualPreauthWire63.held();
        }

        boolean ownsTransport63() {
            return hold != null && hold.belongsTo63(owner.parent, owner, this, originalTransport);
        }

        /**
         * After the handover, inbound records go to the application only on CONTROL and only while
         * input is enabled; while a negative stop still matches, records are dropped without
         * error.
         */
        void applicationRecord63(DirectP2pSession.Channel channel, byte[] packet) {
            try {
                WindowsHostService.ManualApplication63 selected = application;
                if (channel != DirectP2pSession.Channel.CONTROL || selected == null)
                    throw WindowsManualPreauthWire63.held();
                if (negativeStopMatches63(selected, applicationRequest))
                    return;
                if (!inputEnabled || !applicationCurrent63(selected))
                    throw WindowsManualPreauthWire63.held();
                selected.acceptControl63(packet);
            } catch (Throwable failure) {
                denyCurrent63(failure);
                if (failure instanceof Error error)
                    throw error;
            }
        }

        private boolean applicationCurrent63(WindowsHostService.ManualApplication63 selected) {
            return owner.host.registeredPositiveEffectsAllowed63() && (selected != null && application == selected
                    && applicationRequest != null && inputEnabled && readyReturned && leaseDelivered
                    && activeLease != null && ownsTransport63() && current63()
                    && selected.currentFor63(applicationRequest)) && owner.host.registeredPositiveEffectsAllowed63();
        }

        /**
         * A looser check than applicationCurrent63: it does not require inputEnabled or current63,
         * so stop-side effects can still match while the guard is winding down, as long as no
         * failure has been recorded.
         */
        private boolean negativeStopMatches63(
                WindowsHostService.ManualApplication63 selected,
                GuardApplicationRequest63 request) {
            return selected != null && selected == application && request != null
                    && request == applicationRequest && owner.guardAdmission == this && leaseDelivered
                    && readyReturned && activeLease != null && owner.parent != null && hold != null
                    && originalTransport == owner.encrypted && owner.first.get() == null
                    && owner.fatal.get() == null
                    && owner.host.registeredNegativeStopMatches63(owner.source);
        }

        private void requireOriginalStopEffectBudget63(
                WindowsHostService.ManualApplication63 selected,
                WindowsHostService.ManualApplication63.ManualEffectUse63 use) {
            if (use == null || !use.matchesOriginal63(selected, applicationRequest)
                    || !negativeStopMatches63(selected, applicationRequest) || !current63())
                throw new IllegalStateException(
                        "Actual original send source or signed lease changed");
        }

        void applicationFailed63(Throwable failure) {
            denyCurrent63(failure);
        }

        boolean ownsApplication63(WindowsHostService host, GuardApplicationRequest63 request) {
            return owner.host.registeredPositiveEffectsAllowed63() && host == originalHost && request != null
                    && request == applicationRequest && leaseDelivered && activeLease != null
                    && ownsTransport63() && current63()
                    && owner.host.registeredPositiveEffectsAllowed63();
        }

        /**
         * A false positive boundary skips the send with no error; each chunk of the send is gated
         * on the effect use and on applicationCurrent63, and an IOException that the use claims as
         * its own unwind is absorbed.
         */
        private void sendOriginalApplication63(WindowsHostService.ManualApplication63 selected,
                byte[] payload, DirectP2pSession.Channel channel, boolean reliable,
                WindowsHostService.ManualApplication63.ManualEffectUse63 use) throws Exception {
            if (use == null || !use.matchesOriginal63(selected, applicationRequest))
                throw WindowsManualPreauthWire63.held();
            if (!use.positiveBoundary63())
                return;
            use.enteredSend63();
            try {
                originalTransport.send(channel, payload, reliable,
                        () -> use.sendAllowed63(() -> applicationCurrent63(selected)));
                use.sendReturned63();
            } catch (IOException sendUnwind) {
                if (!use.ownSendUnwind63(sendUnwind))
                    throw sendUnwind;
            }
            use.positiveBoundary63();
        }

        void sendApplicationVideo63(WindowsHostService.ManualApplication63 selected,
                byte[] payload, WindowsHostService.ManualApplication63.ManualEffectUse63 use)
                throws Exception {
            sendOriginalApplication63(selected, payload, DirectP2pSession.Channel.VIDEO, false, use);
        }

        /**
         * Runs only on the worker, after the first lease (epoch 1) was delivered and before any
         * application exists. It requests the application, sends ready, enables input, sends the
         * status message, and then enables frames.
         */
        private void startApplication63() throws Exception {
            if (!activeWorkerCurrent63(owner.parent) || !leaseDelivered
                    || applicationRequest != null || application != null
                    || activeLease == null || activeLease.epoch63() != 1)
                throw WindowsManualPreauthWire63.held();
            applicationRequest = new GuardApplicationRequest63(this);
            application = originalHost.requestOriginalManualApplication63(applicationRequest);
            if (!activeWorkerCurrent63(owner.parent) || application == null
                    || !application.currentFor63(applicationRequest))
                throw WindowsManualPreauthWire63.held();
            byte[] readyMessage = PortalClient.Json.write(WindowsManualApplicationWire63.ready(
                    WindowsManualPreauthWire63.text(owner.base, "sessionId"),
                    WindowsManualPreauthWire63.text(startOperation.request, "authorizationId"),
                    activeLease.id63(), activeLease.epoch63())).getBytes(StandardCharsets.UTF_8);
            try {
                originalTransport.send(DirectP2pSession.Channel.CONTROL, readyMessage, true,
                        () -> activeWorkerCurrent63(owner.parent) && activeLease != null
                                && activeLease.epoch63() == 1
                                && application.currentFor63(applicationRequest));
                if (!activeWorkerCurrent63(owner.parent) || activeLease.epoch63() != 1)
                    throw WindowsManualPreauthWire63.held();
                // readyReturned and inputEnabled are set before the status send because its gate,
                // applicationCurrent63, requires both.
                readyReturned = true;
                inputEnabled = true;
            } finally {
                Arrays.fill(readyMessage, (byte) 0);
            }
            byte[] statusMessage = "{\"type\":\"control_status\",\"available\":true}"
                    .getBytes(StandardCharsets.UTF_8);
            try {
                originalTransport.send(DirectP2pSession.Channel.CONTROL, statusMessage, true,
                        () -> applicationCurrent63(application));
                if (!applicationCurrent63(application))
                    throw WindowsManualPreauthWire63.held();
                application.enableFrames63(applicationRequest);
            } finally {
                Arrays.fill(statusMessage, (byte) 0);
            }
        }

        void transportEnded63() {
            owner.fail(new IOException("Original finite manual transport ended"));
            close63();
        }

        void expire63() {
            close63();
        }

        /**
         * Host policy, parent, the calling thread equal to the worker, the host's record of that
         * worker, transport ownership and guard liveness must all hold.
         */
        boolean activeWorkerCurrent63(WindowsManualPreauth63 parent) {
            return owner.host.registeredPositiveEffectsAllowed63()
                    && parent == owner.parent && Thread.currentThread() == owner.worker
                    && owner.host.originalManualWorker63(parent, owner.worker) && ownsTransport63()
                    && current63() && owner.host.registeredPositiveEffectsAllowed63();
        }

        /**
         * Capped at 10,000 ms, like the owner's remainingMillis.
         */
        int activeRemaining63() throws IOException {
            return (int) Math.min(10_000, remaining63());
        }

        /**
         * Only one start operation may exist; it becomes the active operation before the challenge
         * is requested, which ActiveStartOperation63.current63 requires.
         */
        private void startFirstActiveLease63() throws Exception {
            if (startOperation != null || !activeWorkerCurrent63(owner.parent))
                throw WindowsManualPreauthWire63.held();
            startOperation = new ActiveStartOperation63(this);
            activeOperation = startOperation;
            startOperation.prepareChallengeAndSignature63();
            if (!startOperation.current63()) throw WindowsManualPreauthWire63.held();
            startOperation.proveAndInstallLease63();
            if (!current63()) throw WindowsManualPreauthWire63.held();
        }

        /**
         * Loops until a requested guest close ends it; each iteration parks until shortly before
         * lease expiry, then runs a full renew exchange. Every exit other than the guest-close
         * return throws.
         */
        private void renewOriginalLeases63() throws Exception {
            if (!activeWorkerCurrent63(owner.parent) || startOperation == null
                    || !startOperation.deliveryReturned || application == null || !readyReturned
                    || !applicationCurrent63(application)) throw WindowsManualPreauthWire63.held();
            while (!Thread.currentThread().isInterrupted()) {
                if (!activeWorkerCurrent63(owner.parent)) throw WindowsManualPreauthWire63.held();
                WindowsManualActiveLease63.Verified selectedLease = activeLease;
                if (selectedLease == null) throw WindowsManualPreauthWire63.held();
                // Renew about ten seconds before the current lease runs out.
                long delay;
                // Renewal is due 10 seconds before expiry: 14,000 ms remaining gives a 4,000 ms
                // delay, and 9,000 ms remaining gives max(1, -1,000) = 1, so renewal starts at
                // once.
                delay = Math.max(1, selectedLease.remainingNow() - 10_000);
                if (awaitOriginalRenewalOrGuestClose63(delay, selectedLease)) return;
                if (!activeWorkerCurrent63(owner.parent) || activeLease != selectedLease)
                    throw WindowsManualPreauthWire63.held();
                ActiveStartOperation63 renewal = new ActiveStartOperation63(this, selectedLease);
                // The renewal becomes the active operation only if the lease is unchanged and the
                // previous delivery returned, checked under leaseStateLock against a concurrent
                // retire or failure.
                synchronized (leaseStateLock) {
                    if (retired.get() || owner.first.get() != null || owner.fatal.get() != null
                            || activeLease != selectedLease || activeOperation == null
                            || !activeOperation.deliveryReturned)
                        throw WindowsManualPreauthWire63.held();
                    selectedLease.remainingNow();
                    activeOperation = renewal;
                }
                renewal.prepareChallengeAndSignature63();
                if (!renewal.current63()) throw WindowsManualPreauthWire63.held();
                renewal.proveAndInstallLease63();
                if (!renewal.deliveryReturned || !current63()) throw WindowsManualPreauthWire63.held();
            }
            throw WindowsManualPreauthWire63.held();
        }

        /**
         * Validates the new lease without activating it: it must answer to the active operation,
         * carry the expected epoch and the challenge's lease id, and for a renewal keep the same
         * id, be issued within the prior lease's lifetime and expire later. Prior issued 100,000
         * and expiring 115,000 accepts issuedAt 105,000 with expiry 120,000, but rejects expiry
         * 115,000.
         */
        private void installVerifiedLease63(ActiveStartOperation63 operation,
                WindowsManualActiveLease63.Verified newerLease) throws Exception {
            if (operation != activeOperation || newerLease == null || !operation.current63() || !current63())
                throw WindowsManualPreauthWire63.held();
            newerLease.remainingNow();
            synchronized (leaseStateLock) {
                if (retired.get() || owner.first.get() != null || owner.fatal.get() != null
                        || operation != activeOperation || activeLease != operation.priorLease
                        || newerLease.epoch63() != operation.expectedEpoch
                        || !newerLease.id63().equals(WindowsManualPreauthWire63.text(operation.challenge,
                        "leaseId")))
                    throw WindowsManualPreauthWire63.held();
                if (operation.priorLease == null) clock.remainingNow();
                else {
                    operation.priorLease.remainingNow();
                    if (!newerLease.id63().equals(operation.priorLease.id63()) || newerLease.issuedAt63() < operation.priorLease.issuedAt63()
                            || newerLease.issuedAt63() >= operation.priorLease.expiresAt63()
                            || newerLease.expiresAt63() <= operation.priorLease.expiresAt63())
                        throw WindowsManualPreauthWire63.held();
                }
                operation.requireChallengeClock63();
                newerLease.remainingNow();
            }
            if (!current63()) throw WindowsManualPreauthWire63.held();
        }

        /**
         * True only between install and publish: lease installed, delivery not returned, the
         * active lease still the prior one, and the pending lease and challenge clock both still
         * in time.
         */
        private boolean pendingDeliveryCurrent63(ActiveStartOperation63 operation) {
            if (operation == null || operation != activeOperation || !operation.leaseInstalled
                    || operation.deliveryReturned || operation.pendingLease == null
                    || activeLease != operation.priorLease || !current63())
                return false;
            try {
                operation.pendingLease.remainingNow();
                operation.requireChallengeClock63();
                return activeLease == operation.priorLease && current63();
            } catch (IOException failure) {
                denyCurrent63(failure);
                return false;
            } catch (RuntimeException | Error failure) {
                denyCurrent63(failure);
                throw failure;
            }
        }

        private void sendVerifiedLeaseMetadata63(ActiveStartOperation63 operation,
                Map<String, Object> rawLease) throws Exception {
            if (!activeWorkerCurrent63(owner.parent) || !pendingDeliveryCurrent63(operation))
                throw WindowsManualPreauthWire63.held();
            byte[] approvedMessage = PortalClient.Json.write(Map.of("type", "manual_active_lease63", "protocol", 1L,
                    "sessionId", owner.base.get("sessionId"), "authorizationId", originalControllerProof
                            .authorizationId63(owner.verified), "lease", rawLease)).getBytes(StandardCharsets.UTF_8);
            int chunks = 0;
            try {
                // Bounded by total size and by the number of 1138-byte transport chunks.
                chunks = (approvedMessage.length + 1137) / 1138;
                if (approvedMessage.length > 24 * 1024 || chunks > 19
                        || !pendingDeliveryCurrent63(operation))
                    throw WindowsManualPreauthWire63.held();
                // Each chunk is gated on pendingDeliveryCurrent63, and the lease is published only
                // after the whole message has been sent and the condition still holds.
                originalTransport.send(DirectP2pSession.Channel.CONTROL, approvedMessage, true,
                        () -> pendingDeliveryCurrent63(operation));
                if (!pendingDeliveryCurrent63(operation))
                    throw WindowsManualPreauthWire63.held();
            } finally {
                Arrays.fill(approvedMessage, (byte) 0);
            }
            publishDeliveredLease63(operation);
        }

        private void publishDeliveredLease63(ActiveStartOperation63 operation) throws Exception {
            if (!activeWorkerCurrent63(owner.parent) || operation != activeOperation
                    || !operation.leaseInstalled || operation.deliveryReturned
                    || operation.pendingLease == null || !operation.current63())
                throw WindowsManualPreauthWire63.held();
            // The swap happens under leaseStateLock after the old and new clocks are re-read, so
            // currentBudget63 switches from the prior lease or guard clock to the new lease in one
            // step.
            synchronized (leaseStateLock) {
                if (retired.get() || owner.first.get() != null
                        || owner.fatal.get() != null || operation != activeOperation
                        || !operation.leaseInstalled || operation.deliveryReturned
                        || activeLease != operation.priorLease)
                    throw WindowsManualPreauthWire63.held();
                if (operation.priorLease == null)
                    clock.remainingNow();
                else operation.priorLease.remainingNow();
                operation.requireChallengeClock63();
                operation.pendingLease.remainingNow();
                activeLease = operation.pendingLease;
                operation.deliveryReturned = true;
                leaseDelivered = true;
            }
            if (!current63()) throw WindowsManualPreauthWire63.held();
        }

        void sendApplicationDiagnostic63(WindowsHostService.ManualApplication63 selected,
                byte[] message,
                WindowsHostService.ManualApplication63.ManualEffectUse63 use) throws Exception {
            // Diagnostics must be 1 to 8192 bytes and are always sent reliably on CONTROL.
            if (message == null || message.length < 1 || message.length > 8192)
                throw WindowsManualPreauthWire63.held();
            sendOriginalApplication63(selected, message, DirectP2pSession.Channel.CONTROL, true, use);
        }

        /**
         * The first caller retires the guard; if a guest close had been reserved, closing through
         * this path records a held failure so that close can never be reported normal.
         */
        void close63() {
            if (!retired.compareAndSet(false, true)) return;
            if (requestedGuestClose63 != null)
                owner.fail(WindowsManualPreauthWire63.held());
            retirementSignal.countDown();
            inputEnabled = false;
            WindowsHostService.ManualApplication63 selectedApplication = application;
            if (selectedApplication != null)
                selectedApplication.closeFromGuard63();
            clock.close();
            synchronized (leaseStateLock) {
                WindowsManualActiveLease63.Verified selectedLease = activeLease;
                if (selectedLease != null)
                    selectedLease.close();
            }
            originalPassword.retireFrom(owner);
            WindowsManualPreauth63.OriginalFiniteTransportHold63 selectedHold = hold;
            if (selectedHold != null)
                selectedHold.closeOriginalResources63(this);
        }

        @Override
        public String toString() {
            // Fixed text so logging the guard reveals no ids, leases or receipts.
            return "ManualGuardAdmission63[private,finite,no-active-authority]";
        }
    }


    /**
     * One start or renew exchange: build the request, fetch and check the challenge, sign it,
     * prove, verify the lease, install it, deliver the lease metadata to the peer, then publish
     * it. The parent fetches the request and prove bodies back through the ...ForOriginal63
     * methods.
     */
    static final class ActiveStartOperation63 {
        private final GuardAdmission63 guard;
        private final WindowsManualActiveLease63.Verified priorLease;
        private final long expectedEpoch;
        private final String requestId = UUID.randomUUID().toString();
        private final Map<String, Object> request;
        private Map<String, Object> challenge;
        private long challengeNanos;
        private long challengeWall;
        private long challengeExpires;
        private GuardSignatureInput63 signing;
        private String proof;
        private Map<String, Object> proveRequest;
        private WindowsManualActiveLease63.Verified pendingLease;
        private volatile boolean leaseInstalled;
        private volatile boolean deliveryReturned;

        private ActiveStartOperation63(GuardAdmission63 guard) throws Exception {
            this(guard, null);
        }

        private ActiveStartOperation63(GuardAdmission63 guard,
                WindowsManualActiveLease63.Verified priorLease) throws Exception {
            this.guard = guard;
            this.priorLease = priorLease;
            // The first lease is epoch 1 and each renewal adds one; from prior epoch 3 the request
            // sends expectedLeaseEpoch "3" and the challenge must carry leaseEpoch "4".
            expectedEpoch = priorLease == null ? 1 : Math.addExact(priorLease.epoch63(), 1);
            // The start request carries the controller's public key and proof plus the guard
            // identity; a renew request carries only the prior lease id and epoch.
            if (priorLease == null)
                request = Map.of("protocol", 1L, "deviceId", guard.owner.base.get("deviceId"), "sessionId",
                        guard.owner.base.get("sessionId"), "authorizationId", guard.originalControllerProof
                                .authorizationId63(guard.owner.verified), "requestId", requestId,
                        "controllerPublicKey", guard.originalControllerProof.controllerPublicKey63(guard.owner.verified),
                        "controllerProof", guard.originalControllerProof.proof63(guard.owner.verified),
                        "guardId", guard.guardId, "guardEpoch", "1");
            else {
                priorLease.remainingNow();
                request = Map.of("protocol", 1L, "deviceId", guard.owner.base.get("deviceId"),
                        "sessionId", guard.owner.base.get("sessionId"), "requestId", requestId,
                        "leaseId", priorLease.id63(), "expectedLeaseEpoch", Long.toString(priorLease.epoch63()));
            }
        }

        /**
         * Only the worker, only while this is the active operation, and the active lease must be
         * the prior one before delivery and the pending one after it; the challenge clock applies
         * only until delivery.
         */
        boolean current63() {
            if (!guard.owner.host.registeredPositiveEffectsAllowed63() || Thread.currentThread() != guard.owner.worker
                    || guard.activeOperation != this
                    || !guard.current63() || guard.activeLease != (deliveryReturned ? pendingLease : priorLease))
                return false;
            try {
                if (challenge != null && !deliveryReturned)
                    requireChallengeClock63();
            } catch (IOException failure) {
                guard.owner.fail(failure);
                return false;
            }
            return guard.current63() && guard.owner.host.registeredPositiveEffectsAllowed63();
        }

        /**
         * Only a possible exception from remainingBudget matters here; the remaining value itself
         * is not used.
         */
        private void requireChallengeClock63() throws IOException {
            WindowsManualPreauthWire63.remainingBudget(challengeExpires, challengeWall, challengeNanos,
                    System.currentTimeMillis(), System.nanoTime());
        }

        Map<String, Object> requestForOriginal63(WindowsManualPreauth63 parent, GuardAdmission63 guard)
                throws IOException {
            if (guard != this.guard || parent != this.guard.owner.parent || !current63())
                throw WindowsManualPreauthWire63.held();
            return request;
        }

        int remainingForOriginal63(WindowsManualPreauth63 parent) throws IOException {
            if (parent != guard.owner.parent || !current63())
                throw WindowsManualPreauthWire63.held();
            return guard.activeRemaining63();
        }

        private void prepareChallengeAndSignature63() throws Exception {
            if (!current63() || challenge != null || signing != null || proof != null)
                throw WindowsManualPreauthWire63.held();
            // These readings are taken before the request and later anchor the challenge clock and
            // bound how early issuedAt may be.
            long monotonic = System.nanoTime();
            long wall = System.currentTimeMillis();
            Map<String, Object> raw = guard.owner.parent.requestOriginalActiveStart63(guard, this);
            long returnedMonotonic = System.nanoTime();
            long returnedWall = System.currentTimeMillis();
            if (!current63())
                throw WindowsManualPreauthWire63.held();
            // The challenge must carry exactly the ACTIVE_GUARD keys, then the purpose, request,
            // session, authorization, guard identity, epoch and, for renewals, lease id must each
            // match this operation.
            WindowsManualPreauthWire63.exact(raw, ACTIVE_GUARD);
            WindowsManualPreauthWire63.one(raw);
            String expectedPurpose = priorLease == null ? "MANUAL_ACTIVE_START" : "MANUAL_ACTIVE_RENEW";
            if (!expectedPurpose.equals(WindowsManualPreauthWire63.text(raw, "purpose"))
                    || !requestId.equals(WindowsManualPreauthWire63.text(raw, "requestId"))
                    || !guard.owner.base.get("sessionId").equals(WindowsManualPreauthWire63.text(raw, "sessionId"))
                    || !guard.originalControllerProof.authorizationId63(guard.owner.verified)
                    .equals(WindowsManualPreauthWire63.text(raw, "authorizationId"))
                    || !guard.guardId.equals(WindowsManualPreauthWire63.text(raw, "guardId"))
                    || !guard.guardEpoch.equals(WindowsManualPreauthWire63.text(raw, "guardEpoch"))
                    || !Long.toString(expectedEpoch).equals(WindowsManualPreauthWire63.text(raw, "leaseEpoch"))
                    || priorLease != null && !priorLease.id63().equals(WindowsManualPreauthWire63.text(raw, "leaseId")))
                throw WindowsManualPreauthWire63.held();
            // The challenge and lease ids must be UUIDs and the nonce must pass encoded(…, 32).
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(raw, "challengeId"));
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(raw, "leaseId"));
            WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(raw, "nonce"), 32);
            // The hashes tie the challenge to this capability and controller proof, and the
            // capture receipt and scope to the values in the signed approval.
            if (!WindowsManualPreauthWire63.hash(guard.originalControllerProof.compact63(guard.owner.verified)
                    .getBytes(StandardCharsets.UTF_8)).equals(WindowsManualPreauthWire63.text(raw, "capabilityHash"))
                    || !WindowsManualPreauthWire63.hash(guard.originalControllerProof.proof63(guard.owner.verified)
                    .getBytes(StandardCharsets.UTF_8)).equals(
                    WindowsManualPreauthWire63.text(raw, "controllerProofHash"))
                    || !guard.originalSigning.fields.get("captureReceiptId")
                    .equals(WindowsManualPreauthWire63.text(raw, "captureReceiptId"))
                    || !guard.originalSigning.fields.get("captureScopeHash")
                    .equals(WindowsManualPreauthWire63.text(raw, "captureScopeHash")))
                throw WindowsManualPreauthWire63.held();
            long checkedWall = System.currentTimeMillis();
            long issuedAt = WindowsManualPreauthWire63.number(raw, "issuedAt");
            long newerExpires = WindowsManualPreauthWire63.number(raw, "expiresAt");
            // Timestamps must be JSON-safe integers, near the local clock, and within the lease window.
            if (issuedAt < 1 || issuedAt > 9_007_199_254_740_991L ||
                    newerExpires > 9_007_199_254_740_991L ||
                    issuedAt > checkedWall + 1000 || issuedAt >= newerExpires ||
                    issuedAt < wall - 1000 || newerExpires <= checkedWall ||
                    newerExpires - issuedAt > 15_000 ||
                    newerExpires > (priorLease == null ? guard.initialExpires : priorLease.expiresAt63()))
                throw WindowsManualPreauthWire63.held();
            if (!current63())
                throw WindowsManualPreauthWire63.held();
            // The challenge clock is anchored on the pre-request readings, so time spent in the
            // request counts against it.
            challengeNanos = monotonic;
            challengeWall = wall;
            challengeExpires = newerExpires;
            // An unmodifiable copy is kept so the map that is signed and later used for
            // verification cannot change underneath.
            challenge = Collections.unmodifiableMap(new LinkedHashMap<>(raw));
            signing = new GuardSignatureInput63(this);
            proof = guard.owner.source.signManualActiveGuard63(signing);
            if (!current63() || proof == null)
                throw WindowsManualPreauthWire63.held();
        }

        Map<String, Object> proveRequestForOriginal63(WindowsManualPreauth63 parent,
                GuardAdmission63 guard) throws IOException {
            if (parent != this.guard.owner.parent || guard != this.guard || !current63()
                    || proveRequest == null || leaseInstalled)
                throw WindowsManualPreauthWire63.held();
            return proveRequest;
        }

        /**
         * Builds the prove body, which the parent reads back before the lease is installed, then
         * verifies the returned lease against the pinned key, the signed approval fields, the
         * challenge, the initial expiry, the reservation id and the expected epoch and lease id.
         */
        private void proveAndInstallLease63() throws Exception {
            if (!current63() || proof == null || proveRequest != null || leaseInstalled)
                throw WindowsManualPreauthWire63.held();
            proveRequest = Map.of("protocol", 1L, "deviceId", guard.owner.base.get("deviceId"), "sessionId",
                    guard.owner.base.get("sessionId"), "requestId", requestId, "challengeId",
                    challenge.get("challengeId"), "proof", proof);
            long monotonic = System.nanoTime();
            long wall = System.currentTimeMillis();
            Map<String, Object> raw = guard.owner.parent.proveOriginalActiveStart63(guard, this);
            long returnedMonotonic = System.nanoTime();
            long returnedWall = System.currentTimeMillis();
            if (!current63())
                throw WindowsManualPreauthWire63.held();
            WindowsManualActiveLease63.Verified newerLease = WindowsManualActiveLease63.verify(
                    WindowsManualActiveLease63.trustedPins("fs-prod-4504-28-up2=TQrePkHGIiCLck8AMQCUJmCVlm5REAoYPpTTL9Hbs5Jq5gSVSVeVRGDlMI_ITwjptLAqDF-tzNv5BVu1yVQTTQ8XOokCTgLQlWV8bujbKvQ0FOimIbJh23awVG",
                            "front-support-control-plane"),
                    raw, guard.originalSigning.fields, challenge,
                    guard.initialExpires, guard.originalControllerProof.companyReservationId63(guard.owner.verified), expectedEpoch,
                    WindowsManualPreauthWire63.text(challenge, "leaseId"), monotonic, wall, returnedMonotonic,
                    returnedWall);
            pendingLease = newerLease;
            // If any step after verification fails, the new lease is closed and the failure
            // rethrown; the prior lease is closed only after the new one has been delivered.
            try {
                if (!current63())
                    throw WindowsManualPreauthWire63.held();
                guard.installVerifiedLease63(this, newerLease);
                leaseInstalled = true;
                guard.sendVerifiedLeaseMetadata63(this, Collections.unmodifiableMap(new LinkedHashMap<>(raw)));
                if (!current63() || !deliveryReturned)
                    throw WindowsManualPreauthWire63.held();
                if (priorLease != null)
                    priorLease.close();
            } catch (Throwable failure) {
                newerLease.close();
                throw failure;
            }
        }

        boolean renewalForOriginal63(WindowsManualPreauth63 parent) throws IOException {
            if (parent != guard.owner.parent || !current63())
                throw WindowsManualPreauthWire63.held();
            return priorLease != null;
        }
    }

    /**
     * Handle passed to the host signer for one challenge; it is valid only while its operation is
     * current and still points at it.
     */
    static final class GuardSignatureInput63 {
        private final ActiveStartOperation63 operation;

        private GuardSignatureInput63(ActiveStartOperation63 operation) {
            this.operation = operation;
        }

        boolean belongsTo(WindowsOwnedBrowserHost59 source) {
            return source == operation.guard.owner.source
                    && operation.signing == this && operation.challenge != null && operation.current63();
        }

        String canonicalForOriginalIdentity63(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity) throws Exception {
            GuardAdmission63 guard = operation.guard;
            // The signing identity must match the source's original signer and the host identity
            // key hash recorded in the approval fields, and the canonical string covers the
            // challenge fields in ACTIVE_GUARD order under a fixed label.
            if (!belongsTo(guard.owner.source) || !guard.owner.source.matchesOriginalSigner59(identity)
                    || !identity.keyHash().equals(WindowsManualPreauthWire63.text(
                    guard.originalSigning.fields, "hostIdentityKeyHash")))
                throw WindowsManualPreauthWire63.held();
            operation.requireChallengeClock63();
            String value = WindowsManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-ACTIVE-GUARD/1",
                    operation.challenge, ACTIVE_GUARD);
            if (!operation.current63())
                throw WindowsManualPreauthWire63.held();
            return value;
        }
    }

    /**
     * Handle given to the host service for the manual application; each call delegates to the
     * guard, which rechecks identity and liveness.
     */
    static final class GuardApplicationRequest63 {
        private final GuardAdmission63 guard;
        private GuestApplicationAdmission63 guestAdmission;

        private GuardApplicationRequest63(GuardAdmission63 guard) {
            this.guard = guard;
        }

        /**
         * Returns null when the source has no guest setup; otherwise creates the guest admission
         * once, and a second request fails.
         */
        GuestApplicationAdmission63 guestAdmissionForHost63(WindowsHostService host)
                throws IOException {
            if (!currentFor63(host))
                throw WindowsManualPreauthWire63.held();
            WindowsGuestCaptureSetup63 setup = guard.owner.source.guestSetupIdentity63();
            if (setup == null)
                return null;
            if (guestAdmission != null)
                throw WindowsManualPreauthWire63.held();
            guestAdmission = new GuestApplicationAdmission63(this, setup, host);
            return guestAdmission;
        }

        boolean currentFor63(WindowsHostService host) {
            return guard.ownsApplication63(host, this);
        }

        long remaining63() throws IOException {
            if (!currentFor63(guard.originalHost))
                throw WindowsManualPreauthWire63.held();
            return guard.remaining63();
        }

        boolean positiveEffectsAllowed63() {
            return guard.owner.host.registeredPositiveEffectsAllowed63();
        }

        boolean inputCurrent63(WindowsHostService.ManualApplication63 selected) {
            return guard.applicationCurrent63(selected);
        }

        void fail63(Throwable failure) {
            guard.applicationFailed63(failure);
        }

        boolean negativeStopMatches63(WindowsHostService.ManualApplication63 selected) {
            return guard.negativeStopMatches63(selected, this);
        }

        void requireOriginalStopEffectBudget63(
                WindowsHostService.ManualApplication63 selected,
                WindowsHostService.ManualApplication63.ManualEffectUse63 use) {
            guard.requireOriginalStopEffectBudget63(selected, use);
        }

        void sendJpeg63(WindowsHostService.ManualApplication63 selected, byte[] message,
                WindowsHostService.ManualApplication63.ManualEffectUse63 use)
                throws Exception {
            guard.sendApplicationVideo63(selected, message, use);
        }

        void sendDiagnostic63(WindowsHostService.ManualApplication63 selected, byte[] message,
                WindowsHostService.ManualApplication63.ManualEffectUse63 use)
                throws Exception {
            guard.sendApplicationDiagnostic63(selected, message, use);
        }
    }

    static final class GuestApplicationAdmission63 {
        private final GuardApplicationRequest63 request;
        private final GuardAdmission63 guard;
        private final WindowsGuestCaptureSetup63 setup;
        private final WindowsHostService host;

        private GuestApplicationAdmission63(GuardApplicationRequest63 request,
                WindowsGuestCaptureSetup63 setup, WindowsHostService host) {
            this.request = request;
            this.guard = request.guard;
            this.setup = setup;
            this.host = host;
        }

        WindowsGuestCaptureSetup63 originalSetup63() {
            return setup;
        }

        /**
         * True only for the exact request and host it was created for, while the guard is
         * unretired, failure-free, still the owner's guard and holding a delivered lease and a
         * hold.
         */
        boolean exactLiveRequest63(GuardApplicationRequest63 value, WindowsHostService service) {
            return value == request && service == host && request.guestAdmission == this
                    && guard.applicationRequest == request && guard.originalHost == service
                    && !guard.retired.get() && guard.owner.first.get() == null
                    && guard.owner.fatal.get() == null && guard.owner.guardAdmission == guard
                    && guard.leaseDelivered && guard.activeLease != null && guard.hold != null;
        }
    }

    /**
     * Handle for the guard capture request; currentFor63 and remaining63 answer only while
     * preparing63 holds, so it stops working once setup ends.
     */
    static final class GuardCaptureRequest63 {
        private final GuardAdmission63 guard;

        private GuardCaptureRequest63(GuardAdmission63 guard) {
            this.guard = guard;
        }

        boolean currentFor63(WindowsHostService host,
                WindowsHostService.ManualApprovalReceipt63 originalCapture) {
            return host == guard.originalHost && originalCapture == guard.originalCapture
                    && guard.captureRequest == this && guard.preparing63();
        }

        WindowsHostService.ManualApprovalReceipt63 originalCapture63() {
            return guard.originalCapture;
        }

        boolean matchesGuard63(GuardAdmission63 candidate) {
            return guard == candidate && guard.captureRequest == this && guard.identities63();
        }

        long remaining63() throws IOException {
            if (!guard.preparing63())
                throw WindowsManualPreauthWire63.held();
            return guard.remaining63();
        }
    }

    /**
     * Adds to require(): once an authorization exists it must still be current, and the chain
     * password receipt, AllowRequest and capture receipt must still refer to each other.
     */
    private void requireEvidence() throws Exception {
        require();
        if (verified != null)
            verified.requireCurrent(System.nanoTime(), System.currentTimeMillis(),
                    System.nanoTime());
        if (password == null || !password.currentFor(this) || allow == null
                || allow.password != password || capture == null
                || !capture.current(allow, source, host))
            throw WindowsManualPreauthWire63.held();
        if (!password.currentFor(this)) throw WindowsManualPreauthWire63.held();
    }

    /**
     * Builds the approval signing map from base plus the receipt ids, capture scope and approval
     * times; canonicalForOriginalIdentity63 rebuilds it and requires equality, so any change after
     * signing starts fails the signature.
     */
    private Map<String, Object> binding() throws Exception {
        requireEvidence();
        Map<String, Object> fields = new LinkedHashMap<>(base);
        fields.put("protocol", 1L);
        fields.put("purpose", "MANUAL_HOST_PASSWORD_ALLOW_CAPTURE");
        fields.put("approvalId", approvalId);
        fields.put("passwordReceiptId", password.idFor(this));
        fields.put("allowReceiptId", capture.allowId(allow));
        fields.put("captureReceiptId", capture.captureId(allow));
        fields.put("captureScopeHash", capture.scopeHash(allow));
        fields.put("leaseProtocol", 1L);
        fields.put("approvedAt", approvedWall);
        fields.put("expiresAt", approvedExpiry);
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Handle given to the host service while it records the allow and capture; it holds the
     * password receipt it was built with and stays current only while the owner still points at it
     * and its sequence reports reached(owner, 1).
     */
    static final class AllowRequest {
        private final WindowsManualApproval63 owner;
        private final WindowsHostService.ManualPasswordReceipt63 password;

        private AllowRequest(WindowsManualApproval63 owner,
                WindowsHostService.ManualPasswordReceipt63 password) {
            this.owner = owner;
            this.password = password;
        }

        boolean current(WindowsOwnedBrowserHost59 source, WindowsP2pHostAgent host) {
            return owner.source == source && owner.host == host && owner.current()
                    && owner.allow == this && owner.password == password
                    && owner.sequence.reached(owner, 1);
        }

        int remainingMillis() throws IOException {
            return (int) owner.remainingTotalMillis();
        }

        boolean passwordProvided() throws IOException {
            return password.providedFor(owner);
        }

        /**
         * A host lookup that throws IOException reads as not current.
         */
        boolean currentFor(WindowsHostService host) {
            try {
                return current(owner.source, owner.host)
                        && owner.source.originalManualHost63(owner) == host;
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    /**
     * Carries the exact approval fields given to the signer; the canonical string is produced only
     * after requireEvidence, the parent's signer check, the key hash check and a fresh binding
     * comparison.
     */
    static final class SignatureInput {
        private final WindowsManualApproval63 owner;
        private final Map<String, Object> fields;

        private SignatureInput(WindowsManualApproval63 owner, Map<String, Object> fields) {
            this.owner = owner;
            this.fields = fields;
        }

        boolean belongsTo(WindowsOwnedBrowserHost59 source, WindowsP2pHostAgent host) {
            return owner.source == source && owner.host == host && owner.current()
                    && owner.signing == this;
        }

        boolean belongsTo(WindowsOwnedBrowserHost59 source) {
            return source == owner.source && owner.current() && owner.signing == this;
        }

        String canonicalForOriginalIdentity63(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 expected) throws Exception {
            owner.requireEvidence();
            if (owner.signing != this || !owner.parent.approvalSignerMatches63(owner, expected)
                    || !expected.keyHash().equals(WindowsManualPreauthWire63.text(fields,
                    "hostIdentityKeyHash")) || !fields.equals(owner.binding()))
                throw WindowsManualPreauthWire63.held();
            return WindowsManualApprovalWire63.canonicalApproval(fields);
        }
    }

    /**
     * Allowed only while the worker body is still running, since the close must be reserved while
     * the renewal loop is parked.
     */
    void reserveOriginalGuestClose63(WindowsManualPreauth63.OriginalCloseIntent63 intent)
            throws IOException {
        GuardAdmission63 currentGuard = guardAdmission;
        if (currentGuard == null || finished || originalBodyReturnedNormally63
                || first.get() != null || fatal.get() != null)
            throw WindowsManualPreauthWire63.held();
        currentGuard.reserveOriginalGuestClose63(intent);
    }

    /**
     * Checked only after the worker body returned normally and its thread has terminated, so the
     * close is confirmed after the setup thread is fully gone.
     */
    void requireOriginalGuestClose63(WindowsManualPreauth63.OriginalCloseIntent63 intent)
            throws IOException {
        if (!finished || !originalBodyReturnedNormally63 || worker == null
                || worker.getState() != Thread.State.TERMINATED || first.get() != null
                || fatal.get() != null || guardAdmission == null)
            throw WindowsManualPreauthWire63.held();
        guardAdmission.requireOriginalGuestClose63(intent);
    }

    void observeOriginalGuestClose63(WindowsManualPreauth63.OriginalCloseIntent63 intent,
            long newerDeadline) throws Exception {
        if (guardAdmission == null)
            throw WindowsManualPreauthWire63.held();
        // The expiry close is observed first, then the full close condition is checked.
        guardAdmission.observeOriginalExpiryClose63(intent, newerDeadline);
        requireOriginalGuestClose63(intent);
    }

    Throwable originalGuestCloseFailure63() {
        // An Error is reported ahead of the first ordinary failure, matching throwFirst.
        return fatal.get() != null ? fatal.get() : first.get();
    }

    boolean originalGuestCloseStillValid63(
            WindowsManualPreauth63.OriginalCloseIntent63 intent) {
        if (!finished || !originalBodyReturnedNormally63 || first.get() != null
                || fatal.get() != null || guardAdmission == null)
            return false;
        try {
            requireOriginalGuestClose63(intent);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    void observeRegisteredPreliminary63(WindowsManualPreauth63.RegisteredCloseIntent63 intent)
            throws Exception {
        GuardAdmission63 selected = guardAdmission;
        throwFirst();
        // Must run off the worker, which is parked in the renewal loop; a recorded failure is
        // preferred over this call's own exception, and interrupts are restored.
        if (selected == null || intent == null || !intent.matchesOriginal63(this) || Thread.currentThread() == worker
                || intent.originalDeadline63() - System.nanoTime() <= 0)
            throw WindowsManualPreauthWire63.held();
        try {
            selected.observeRegisteredPreliminary63(intent);
        } catch (Exception failure) {
            if (failure instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throwFirst();
            throw failure;
        }
        throwFirst();
        if (guardAdmission != selected || !intent.matchesOriginal63(this)
                || intent.originalDeadline63() - System.nanoTime() <= 0)
            throw WindowsManualPreauthWire63.held();
    }

    void observeRegisteredFinal63(WindowsManualPreauth63.RegisteredCloseIntent63 intent,
            long newerDeadline) throws Exception {
        GuardAdmission63 selected = guardAdmission;
        throwFirst();
        // The effective deadline is the earlier of the caller's and the intent's, and the full
        // close condition is checked before and after the final observation.
        if (selected == null || intent == null || !intent.matchesOriginal63(this)
                || Math.min(newerDeadline, intent.originalDeadline63()) - System.nanoTime() <= 0)
            throw WindowsManualPreauthWire63.held();
        try {
            requireOriginalGuestClose63(intent);
            selected.observeRegisteredFinal63(intent, Math.min(newerDeadline,
                    intent.originalDeadline63()));
            requireOriginalGuestClose63(intent);
        } catch (Exception failure) {
            if (failure instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throwFirst();
            throw failure;
        }
        throwFirst();
        if (guardAdmission != selected || !intent.matchesOriginal63(this)
                || Math.min(newerDeadline, intent.originalDeadline63()) - System.nanoTime() <= 0)
            throw WindowsManualPreauthWire63.held();
    }

    void requireOriginalRegisteredBeforeEnd63(WindowsManualPreauth63.RegisteredCloseIntent63 intent)
            throws IOException {
        GuardAdmission63 selected = guardAdmission;
        if (selected == null || intent == null || !intent.matchesOriginal63(this))
            throw WindowsManualPreauthWire63.held();
        selected.requireRegisteredBeforeClose63(intent);
    }

    /**
     * Runs the close body, then marks the close call as returned, which releases the parked
     * worker; afterwards the owner retires, wakes both latches and zeroes received buffers.
     */
    void withdrawForOriginalGuestClose63(
            WindowsManualPreauth63.OriginalCloseIntent63 intent)
            throws IOException {
        GuardAdmission63 selected = guardAdmission;
        if (selected == null || !intent.matchesOriginal63(this))
            throw WindowsManualPreauthWire63.held();
        selected.closeRequestedGuest63(intent);
        selected.observeOriginalRequestedCloseReturn63(intent);
        retired.set(true);
        if (sequence != null)
            sequence.retire();
        received.countDown();
        authorizationReceived.countDown();
        clearReceived63();
    }

    void failResourceClose63(Throwable failure) {
        fail(failure);
        if (fatal.get() instanceof Error error)
            throw error;
    }

    /**
     * Keeps only the first failure, and the first Error separately; an InterruptedException
     * re-interrupts the current thread, and both latches are released so a waiting worker wakes
     * and sees the failure through require().
     */
    private void fail(Throwable failure) {
        first.compareAndSet(null, failure);
        if (failure instanceof Error)
            fatal.compareAndSet(null, failure);
        if (failure instanceof InterruptedException)
            Thread.currentThread().interrupt();
        received.countDown();
        authorizationReceived.countDown();
    }

    /**
     * The fatal Error is preferred over the first failure; a recorded Throwable that is neither an
     * Error nor an Exception is not thrown here.
     */
    private void throwFirst() throws Exception {
        Throwable failure = fatal.get() != null ? fatal.get() : first.get();
        if (failure instanceof Error error) throw error;
        if (failure instanceof Exception exception) throw exception;
    }

    private void clearReceived63() {
        // Zeroing happens under receiveLock63, so the listener cannot store a payload while the
        // buffers are being cleared.
        synchronized (receiveLock63) {
            byte[] retained = packet.getAndSet(null);
            if (retained != null)
                Arrays.fill(retained, (byte) 0);
            retained = authorizationPacket.getAndSet(null);
            if (retained != null)
                Arrays.fill(retained, (byte) 0);
            if (authorizationBodyHash != null)
                Arrays.fill(authorizationBodyHash, (byte) 0);
        }
    }

    /**
     * If the guard failed to take the transport or is no longer current, everything is closed;
     * otherwise the transport, lease and application stay with the guard and only the sequence and
     * authorization are released.
     */
    private void finishSetup63() {
        GuardAdmission63 currentGuard = guardAdmission;
        if (currentGuard == null || !currentGuard.ownsTransport63() || !currentGuard.current63()) {
            close();
            return;
        }
        if (sequence != null)
            sequence.retire();
        WindowsManualAuthorization63.Verified currentVerified = verified;
        if (currentVerified != null)
            currentVerified.close();
    }

    /**
     * Closes the guard and wakes and clears this object, but unlike close() it leaves the
     * transport, authorization, password receipt and parent route alone.
     */
    void withdrawFromParent63() {
        GuardAdmission63 currentGuard = guardAdmission;
        if (currentGuard != null)
            currentGuard.close63();
        retired.set(true);
        if (sequence != null)
            sequence.retire();
        received.countDown();
        authorizationReceived.countDown();
        clearReceived63();
    }

    /**
     * Closes the guard first, then retires and wakes this object, releases authorization and
     * password, closes the transport, and always retires the parent route even if closing the
     * transport throws.
     */
    @Override public void close() {
        GuardAdmission63 currentGuard = guardAdmission;
        if (currentGuard != null) currentGuard.close63();
        retired.set(true);
        if (sequence != null)
            sequence.retire();
        received.countDown();
        authorizationReceived.countDown();
        clearReceived63();
        WindowsManualAuthorization63.Verified currentVerified = verified;
        if (currentVerified != null)
            currentVerified.close();
        WindowsHostService.ManualPasswordReceipt63 retainedPassword = password;
        if (retainedPassword != null)
            retainedPassword.retireFrom(this);
        try {
            DirectP2pSession currentTransport = encrypted;
            if (currentTransport != null)
                currentTransport.close();
        } finally {
            parent.retireApprovalRoute63(this);
        }
    }

    @Override
    public String toString() {
        // Fixed text so logging this object reveals no session data.
        return "WindowsManualApproval63[private,redacted,no-control-grant]";
    }
}
