/*
 * Logs in as the requesting participant, lists the device's pending Host move requests, lets the
 * UI pick one, and for a chosen request reserves owned metadata, optionally reads and verifies the
 * transfer source, then runs prepare, signing and execute against the portal and records the
 * committed receipt. Call startOriginal on the event dispatch thread; it starts the supervisor,
 * which starts the worker and later posts the result. All threads share one first-failure slot, a
 * withdrawn flag and the current supplier, and every step re-checks them, so one retained failure
 * or a withdrawal halts the flow at the next check. Each HTTP exchange leaves a Phase record, and
 * later steps refuse to run unless every recorded phase finished cleanly.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Approves a pending Host move for the original Host. Network work runs on a worker thread started by a
 * supervisor thread; the choice and the result are handed to the UI on the event dispatch thread, and every
 * handoff is checked to have been posted, entered and returned before the flow continues.
 */
final class WindowsHostMoveApproval61 implements Runnable {
    private final PortalClient originalPortal;
    private final PortalClient requesterPortal;
    private final WindowsHostService host;
    private final WindowsGuestHostStore keys;
    private final String device;
    private final String bearer;
    private final String ownerToken;
    private final String ownerEmail;
    private final String requesterEmail;
    private final long floor;
    private final char[] password;
    private final char[] factor;
    private final BooleanSupplier current;
    private final Ui ui;
    private final Preferences preferences;
    private final WindowsHostMoveRestartHold61.Snapshot restartHold;

    /**
     * Holds the first failure from any thread; once set, requireCurrent throws everywhere, so
     * every later step stops.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * Set by withdraw; checked by requireCurrent, by transferSourceCurrent62 and by the supplier
     * handed to the restart hold.
     */
    private final AtomicBoolean withdrawn = new AtomicBoolean();
    /**
     * Lock and monitor shared by the waiting supervisor or worker and the event dispatch bodies;
     * each body notifies it in its finally block so waiters wake promptly.
     */
    private final Object mainReturn = new Object();
    /**
     * One entry is added per HTTP exchange before any I/O, so requireNormal also sees an exchange
     * that failed or never finished.
     */
    private final List<Phase> phases = new ArrayList<>();
    /**
     * Handoff flags: the supervisor and worker read them after waking, and originalReturned reads
     * them all together.
     */
    private volatile Thread supervisor;
    private volatile Thread worker;
    private volatile boolean supervisorStarted;
    private volatile boolean workerStarted;
    private volatile boolean workerReturned;
    private volatile boolean workerJoined;
    private volatile boolean supervisorReturned;
    private volatile boolean decisionPosted;
    private volatile boolean decisionReturned;
    private volatile boolean resultPosted;
    private volatile boolean resultReturned;
    private volatile OriginalMainBody62 originalMainBody62;
    private volatile OriginalDecisionBody62 originalDecisionBody62;
    /**
     * Fields below are written on the worker, apart from selected, which the decision body writes
     * on the event dispatch thread before its observer reports back.
     */
    private PortalClient.Session requesterSession;
    private WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer;
    private WindowsHostService.OwnedMetadataReservation59 reservation;
    private List<Pending> actualRequests;
    private Pending selected;
    private Challenge challenge;
    private Receipt receipt;
    private WindowsRegisteredHostCold61.Request originalTransferColdRequest62;
    private WindowsRegisteredHostCold61.Result originalTransferCold62;
    private OriginalTransferSourceObservation62 originalTransferSource62;
    private boolean prepareEntered;
    private boolean executeEntered;

    /**
     * chooseAndConfirm runs on the event dispatch thread and must return null or one of the given
     * instances itself, since an equal copy is refused. completed receives this approval, the
     * receipt (null unless execute succeeded) and the first retained failure.
     */
    interface Ui { Pending chooseAndConfirm(List<Pending> requests); void completed(WindowsHostMoveApproval61 approval, Receipt receipt, Throwable failure); }
    /**
     * Wraps one validated pending request; only instances built in originalWork and held in
     * actualRequests pass requireOriginal.
     */
    static final class Pending {
        private final WindowsHostMoveApproval61 owner; private final Map<String, Object> fields;
        private Pending(WindowsHostMoveApproval61 owner, Map<String, Object> fields) { this.owner = owner; this.fields = fields; }
        String request() { return (String) fields.get("requestId"); }
        String source() { return (String) fields.get("sourceCompanyId"); }
        String destination() { return (String) fields.get("destinationCompanyId"); }
        String kind() { return (String) fields.get("kind"); }
        /**
         * Passes only on the worker, only for the selected instance found by identity in
         * actualRequests, and only before expiresAt; with expiresAt 1000 and now 1000, the request
         * is already refused.
         */
        private void requireOriginal() throws IOException { owner.requireWorker(); if (owner.selected != this || owner.actualRequests.stream().noneMatch(it -> it == this)
                || System.currentTimeMillis() >= WindowsHostMoveProtocol61.integer(fields, "expiresAt")) throw held(); }
        @Override public String toString() { return kind() + " · " + source() + " → " + destination(); }
    }
    /** Prepared challenge whose canonical text is signed by the original Host identity. */
    static final class Challenge {
        private final WindowsHostMoveApproval61 owner; private final Map<String, Object> fields; private final String canonical;
        private Challenge(WindowsHostMoveApproval61 owner, Map<String, Object> fields, String canonical) {
            this.owner = owner; this.fields = fields; this.canonical = canonical;
        }
        /** Returns the canonical text only to the current original signer on the worker thread. */
        String canonicalForOriginalSigner61(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 actualSigner) throws IOException {
            requireOriginalSigner(actualSigner); return canonical;
        }
        private void requireOriginalSigner(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 actualSigner) throws IOException {
            owner.requireWorker(); owner.selected.requireOriginal(); owner.requireNormal();
            owner.requireTransferSource62(fields);
            // The challenge must be the current one, the signer the loaded identity, its key hash
            // the one in the challenge, and issuedAt ≤ now < expiresAt; with issuedAt 100 and
            // expiresAt 200, now 99 and now 200 are both refused.
            if (owner.challenge != this || owner.signer != actualSigner || !actualSigner.keyHash().equals(fields.get("identityKeyHash"))
                    || System.currentTimeMillis() < WindowsHostMoveProtocol61.integer(fields, "issuedAt")
                    || System.currentTimeMillis() >= WindowsHostMoveProtocol61.integer(fields, "expiresAt"))
                throw held();
        }
    }
    /**
     * A receipt counts for an approval only after execute succeeds and it has been stored as that
     * approval's receipt; toString never shows the fields.
     */
    static final class Receipt {
        private final WindowsHostMoveApproval61 owner; private final Map<String, Object> fields;
        private Receipt(WindowsHostMoveApproval61 owner, Map<String, Object> fields) { this.owner = owner; this.fields = fields; }
        /**
         * Both identity checks are needed: a receipt built for this approval but replaced, or one
         * from another approval, returns false.
         */
        boolean belongsTo(WindowsHostMoveApproval61 approval) { return owner == approval && owner.receipt == this; }
        Map<String, Object> metadataOnly() { return fields; }
        @Override public String toString() { return "OriginalHostMoveReceipt61[metadata-only,redacted]"; }
    }

    /**
     * Per-exchange record: the start time drives the 15 s budget, and the flags must all be true
     * with no failure for the exchange to count as normal.
     */
    private static final class Phase {
        final long started = System.nanoTime(); HttpURLConnection connection; boolean outputClosed, inputClosed, disconnected, returned; Throwable first;
    }
    /**
     * Validates every input before any thread starts; a refusal throws either the invalid or the
     * held exception, so no credentials are used.
     */
    WindowsHostMoveApproval61(PortalClient client, WindowsHostService host, WindowsGuestHostStore keys, String ownerTokenSecret,
            String ownerEmail, String bearer, String device, long floor, String requesterEmail, char[] password, char[] factor,
            BooleanSupplier current, Ui ui, Preferences preferences, WindowsHostMoveRestartHold61.Snapshot restartHold) throws IOException {
        this.originalPortal = Objects.requireNonNull(client); this.requesterPortal = client.forParticipant();
        this.host = Objects.requireNonNull(host); this.keys = Objects.requireNonNull(keys);
        // The value returned for the owner token secret is what later goes in the Authorization
        // header of the registration read.
        this.ownerToken = WindowsHostMoveProtocol61.hash(ownerTokenSecret);
        this.ownerEmail = Objects.requireNonNull(ownerEmail); this.bearer = WindowsHostMoveProtocol61.hash(bearer);
        WindowsHostMoveProtocol61.device(device); this.device = device;
        // Limits: floor ≥ 0; requester email non-blank, at most 320 chars and free of ISO control
        // characters; password 1 to 4096 chars; factor non-null and at most 128 chars, so an empty
        // factor is allowed.
        if (floor < 0 || requesterEmail == null || requesterEmail.isBlank() || requesterEmail.length() > 320 || requesterEmail.codePoints().anyMatch(Character::isISOControl)
                || password == null || password.length < 1 || password.length > 4096 || factor == null || factor.length > 128) throw WindowsHostMoveProtocol61.invalid();
        // The password and factor arrays are kept by reference, so wipeCredentials zeros the
        // caller's own arrays.
        this.floor = floor; this.requesterEmail = requesterEmail; this.password = password; this.factor = factor;
        this.current = Objects.requireNonNull(current); this.ui = Objects.requireNonNull(ui); this.preferences = Objects.requireNonNull(preferences);
        this.restartHold = Objects.requireNonNull(restartHold);
        // The restart hold snapshot must report preparation, or construction is refused.
        if (!restartHold.preparation()) throw held();
        // The configured device must also be the host's current device id; requireWorker repeats
        // that check throughout the flow.
        if (!originalPortal.baseUrl().equals(requesterPortal.baseUrl()) || !this.device.equals(host.deviceId())) throw held();
    }
    /**
     * Can start only once, only from the event dispatch thread, and only while not withdrawn and
     * current; a second call sees supervisor set and is refused.
     */
    void startOriginal() throws IOException {
        if (!SwingUtilities.isEventDispatchThread() || supervisor != null || withdrawn.get() || !current.getAsBoolean()) throw held();
        // If the thread cannot start, the failure is retained and credentials are wiped before
        // rethrowing, so the password never outlives a failed start.
        try { supervisor = new Thread(this, "front-support-original-host-move-supervisor61"); supervisor.setDaemon(false); supervisor.start(); supervisorStarted = true; }
        catch (RuntimeException | Error failure) { retain(failure); wipeCredentials(); throw failure; }
    }

    /**
     * Supervisor thread: runs the worker, waits for it, then hands the result to the UI and waits
     * until an observer confirms that the handoff returned. The whole run has a 240 s budget.
     */
    @Override public void run() {
        long startedNanos = System.nanoTime();
        try {
            requireCurrent();
            // The worker is a second thread so the supervisor can enforce the overall budget while
            // the worker blocks on network calls.
            worker = new Thread(this::originalWork, "front-support-original-host-move-work61"); worker.setDaemon(false); worker.start(); workerStarted = true;
            // Joining in 1 s slices lets remaining re-check the 240 s budget; once it passes,
            // remaining throws and the failure is retained.
            while (worker.isAlive() || worker.getState() != Thread.State.TERMINATED) { remaining(startedNanos); worker.join(1000L); }
            // workerReturned is set only if originalWork runs to its end without an Error, so a
            // worker that died abruptly is refused here.
            if (!workerStarted || !workerReturned) throw held(); workerJoined = true; requireCurrent(); requireNormal(); remaining(startedNanos);
            originalMainBody62 = new OriginalMainBody62(this, receipt, supervisor, worker, ui);
            // Posting while holding the lock means the body, which checks resultPosted under the
            // same lock, cannot run before the flag is set.
            synchronized (mainReturn) { SwingUtilities.invokeLater(originalMainBody62); resultPosted = true; }
            // Wakes on notifyAll from the body or observer, or every second for the budget check,
            // and stops when the observer sets resultReturned or any failure is retained.
            synchronized (mainReturn) { while (!resultReturned && first.get() == null) { remaining(startedNanos); mainReturn.wait(1000L); } }
            requireCurrent(); requireNormal(); remaining(startedNanos);
            // Requires the full chain: body entered and completed normally, observer posted, and
            // observer confirmed the body's return.
            if (!resultPosted || !resultReturned || originalMainBody62 == null || !originalMainBody62.normalBodyMarker
                    || !originalMainBody62.observerPostReturned || originalMainBody62.observer == null
                    || !originalMainBody62.observer.priorBodyReturnObserved) throw held();
        } catch (InterruptedException failure) { retain(failure); Thread.currentThread().interrupt(); }
        catch (Exception failure) { retain(failure); }
        catch (Error failure) { retain(failure); throw failure; }
        finally {
            // If the result was never posted, the UI is still told through completed, with
            // whatever receipt and first failure exist; once posted, OriginalMainBody62 does the
            // delivery.
            if (!resultPosted) {
                try { SwingUtilities.invokeLater(() -> ui.completed(this, receipt, first.get())); }
                catch (RuntimeException | Error failure) { retain(failure); }
            }
        }
        // Not reached when an Error propagates, so originalReturned stays false in that case.
        supervisorReturned = true;
    }

    /**
     * Worker body: signs in, fetches pending requests, lets the UI decide, then approves or
     * returns. Each network step is followed by requireWorker so a withdrawal or failure stops it.
     */
    private void originalWork() {
        try {
            requireWorker();
            signer = keys.loadExistingOriginalSigningIdentity59(); requireWorker();
            // Credentials are wiped right after login, so no later step can use the password or
            // factor.
            requesterSession = requesterPortal.login(requesterEmail, password, new String(factor).strip()); wipeCredentials();
            WindowsHostMoveProtocol61.hash(requesterSession.token());
            requireWorker();
            Map<String, Object> pending = post("pending", Map.of("protocol", "2", "deviceId", device));
            // Parsing receives the device and the current time; the result is held in
            // actualRequests.
            List<Map<String, Object>> raw = WindowsHostMoveProtocol61.pendingList(pending, device, System.currentTimeMillis());
            ArrayList<Pending> mutable = new ArrayList<>(); for (Map<String, Object> fields : raw) mutable.add(new Pending(this, fields));
            // Immutable copy; Pending.requireOriginal and the decision body check membership in
            // this exact list by identity.
            actualRequests = List.copyOf(mutable);
            requireNormal(); requireWorker();
            // With nothing pending, only the final checks run: selected stays null and cancelled()
            // reports false because the list is empty.
            if (actualRequests.isEmpty()) returnNormal();
            else {
                originalDecisionBody62 = new OriginalDecisionBody62(this, actualRequests, worker, ui);
                synchronized (mainReturn) { SwingUtilities.invokeLater(originalDecisionBody62); decisionPosted = true; }
                // Same wait pattern as the supervisor, with its own 240 s budget starting at the
                // post, ended by the decision observer or a retained failure.
                long start = System.nanoTime(); synchronized (mainReturn) { while (!decisionReturned && first.get() == null) { remaining(start); mainReturn.wait(1000L); } }
                requireWorker();
                if (!decisionPosted || !decisionReturned || originalDecisionBody62 == null || !originalDecisionBody62.normalBodyMarker
                        || !originalDecisionBody62.observerPostReturned || originalDecisionBody62.observer == null
                        || !originalDecisionBody62.observer.priorBodyReturnObserved) throw held();
                // A null choice means the user declined, and cancelled() then reports true; a
                // non-null choice has already been checked as one of the listed instances.
                if (selected == null) returnNormal(); else approveOriginal();
            }
        } catch (InterruptedException failure) { retain(failure); Thread.currentThread().interrupt(); }
        catch (Exception failure) { retain(failure); }
        catch (Error failure) { retain(failure); throw failure; }
        finally {
            // Runs on every exit, so credentials are zeroed even when login itself throws.
            wipeCredentials();
            // Logout runs only if a session was obtained; a logout failure is retained but the
            // worker still returns.
            if (requesterSession != null) try { requesterPortal.logout(requesterSession.token()); } catch (Exception failure) { retain(failure); } catch (Error failure) { retain(failure); throw failure; }
        }
        // Placed after the finally block so it is set only on a normal return; the supervisor
        // refuses to continue without it.
        workerReturned = true;
    }
    private void returnNormal() throws IOException { requireWorker(); requireNormal(); }
    /**
     * Order matters: reserve metadata, for TRANSFER read and verify the source, prepare, build and
     * sign the canonical text, execute, then record the commit. Each network step is re-checked
     * before the next one depends on it.
     */
    private void approveOriginal() throws Exception {
        requireWorker(); selected.requireOriginal();
        // After this, requireWorker also needs the reservation to report current original
        // metadata.
        reservation = host.reserveOriginalOwnedMetadata59(); requireWorker(); selected.requireOriginal();
        if ("TRANSFER".equals(selected.kind())) {
            originalTransferSource62 = readOriginalTransferSource62();
            // Cold verification runs only when the source reports a head; with no head,
            // requireTransferSource62 instead expects an ABSENT revision and sequence "0".
            if (originalTransferSource62.headPresent) {
                // The floor passed on is the larger of the constructor floor and the host's
                // recorded floor; with floor 3 and recorded 5, the request uses 5.
                originalTransferColdRequest62 = new WindowsRegisteredHostCold61.Request(originalPortal, ownerToken, bearer,
                        device, signer, Math.max(floor, host.recordedOriginalAuthorizationFloor61()),
                        this::transferSourceCurrent62, null);
                originalTransferCold62 = originalTransferColdRequest62.verify();
                requireWorker(); selected.requireOriginal();
                if (!originalTransferCold62.belongsTo(originalTransferColdRequest62)) throw held();
                originalTransferCold62.requireOriginalForCheckpoint();
            }
        }
        // Set before the request is sent, so hasHeldMutation reports true even if prepare fails
        // midway.
        prepareEntered = true;
        Map<String, Object> rawChallenge = post("prepare", Map.of("protocol", "2", "requestId", selected.request(),
                "deviceId", device, "hostIdentityPublicKey", signer.publicKey()));
        // The text to sign binds the challenge, the selected request's fields, digests of the
        // session token and the host credential, the signer's key hash, the effective floor and
        // the current time.
        String canonical = WindowsHostMoveProtocol61.canonical(rawChallenge, selected.fields, digest(requesterSession.token()),
                signer.keyHash(), digest(bearer), Math.max(floor, host.recordedOriginalAuthorizationFloor61()), System.currentTimeMillis());
        // requireNormal here also covers the prepare phase just recorded, so a prepare exchange
        // that did not finish cleanly stops the flow before signing.
        requireNormal(); requireWorker(); challenge = new Challenge(this, WindowsHostMoveProtocol61.freeze(rawChallenge), canonical);
        requireTransferSource62(rawChallenge);
        // The signer is expected to obtain the text through canonicalForOriginalSigner61, which
        // re-runs every check; the recheck after signing confirms nothing changed during signing.
        String proof = signer.signOriginalCompanyMove61(challenge); challenge.requireOriginalSigner(signer); requireWorker();
        // As with prepareEntered, set before sending so a failed execute still counts as a held
        // mutation.
        executeEntered = true;
        Map<String, Object> rawReceipt = post("execute", Map.of("protocol", "2", "requestId", selected.request(),
                "challengeId", rawChallenge.get("challengeId"), "deviceId", device, "proof", proof));
        // The receipt is validated against the raw challenge and the current time before it is
        // stored.
        Map<String, Object> committed = WindowsHostMoveProtocol61.receipt(rawReceipt, rawChallenge, System.currentTimeMillis());
        // Checks are repeated after execute, and receipt is assigned only then, so belongsTo
        // becomes true only for a receipt that passed them.
        requireNormal(); requireWorker(); challenge.requireOriginalSigner(signer); receipt = new Receipt(this, committed);
        // The supplier given to the restart hold reports true only while not withdrawn, no failure
        // is retained and the current supplier holds.
        WindowsHostMoveRestartHold61.committed(preferences, device, restartHold, this, receipt, challenge.fields,
                () -> !withdrawn.get() && first.get() == null && current.getAsBoolean());
        requireWorker();
    }

    /** Whether the transfer source check may still proceed: current, on the worker, with the reservation held. */
    private boolean transferSourceCurrent62() {
        // Also returns false off the worker thread or before a reservation exists, so it can pass
        // only during approveOriginal.
        return !withdrawn.get() && first.get() == null && current.getAsBoolean() && Thread.currentThread() == worker
                && reservation != null && reservation.currentOriginalMetadata59() && device.equals(host.deviceId());
    }

    /** Only a BIND from a personal source or a TRANSFER matching the observed source may proceed. */
    private void requireTransferSource62(Map<String, Object> rawChallenge) throws IOException {
        // A BIND needs a PERSONAL source and must never have touched any transfer state; a
        // TRANSFER needs the observation and, if a head was seen, the verified cold result.
        requireWorker(); selected.requireOriginal();
        if ("BIND".equals(selected.kind())) {
            if (!"BIND".equals(rawChallenge.get("kind")) || !"PERSONAL".equals(rawChallenge.get("sourceTenantType"))
                    || originalTransferColdRequest62 != null || originalTransferCold62 != null || originalTransferSource62 != null) throw held();
            return;
        }
        // Any other kind is refused here, as is a TRANSFER whose source was never read.
        if (!"TRANSFER".equals(selected.kind()) || originalTransferSource62 == null) throw held();
        originalTransferSource62.requireActualPreparation(rawChallenge);
        if (!originalTransferSource62.headPresent) {
            // An absent head must be stated as revision ABSENT and sequence "0", with no cold
            // request or result.
            if (originalTransferColdRequest62 != null || originalTransferCold62 != null || !"ABSENT".equals(rawChallenge.get("expectedHeadRevision"))
                    || !"0".equals(rawChallenge.get("expectedHeadSequence"))) throw held();
            return;
        }
        // With a head present, the cold result must belong to the very request built in
        // approveOriginal and still pass its checkpoint check.
        if (originalTransferColdRequest62 == null || originalTransferCold62 == null || !originalTransferCold62.belongsTo(originalTransferColdRequest62)) throw held();
        originalTransferCold62.requireOriginalForCheckpoint();
        WindowsHostMoveProtocol61.registeredTransferSource62(originalTransferCold62.metadataOnly(), rawChallenge);
    }
    /**
     * Only the three host-move steps are accepted, and they always use the requester session.
     */
    private Map<String, Object> post(String relative, Map<String, Object> body) throws Exception {
        requireWorker(); if (!Set.of("pending", "prepare", "execute").contains(relative)) throw held();
        return exchangeOriginal62("/api/v1/companies/host-move61/" + relative, body, false);
    }
    /**
     * Records the organization source read from the registration endpoint; it stays valid for 60 s
     * and only for the request selected when it was made.
     */
    private static final class OriginalTransferSourceObservation62 {
        private final WindowsHostMoveApproval61 owner; private final Pending pending; private final Phase phase; private final Map<String, Object> fields;
        /**
         * Monotonic time of the read, used for the 60 s age limit in requireActualPreparation.
         */
        private final long observed = System.nanoTime(); private final boolean headPresent;
        private OriginalTransferSourceObservation62(WindowsHostMoveApproval61 owner, String requestId,
                Map<String, Object> raw, Phase phase) throws IOException {
            owner.requireWorker(); owner.requireNormal(); owner.selected.requireOriginal(); this.owner = owner; this.pending = owner.selected; this.phase = phase;
            // The response must carry exactly these keys, no more and no fewer.
            WindowsHostMoveProtocol61.exact(raw, Set.of("protocol", "requestId", "actorAccountId", "displayedDeviceId",
                    "resolvedDeviceId", "authorizationVersion", "tenantId", "tenantType", "identityPresent",
                    "headPresent", "disposition", "authority"));
            // Each echoed value must match what was sent or the selected request's fields;
            // headPresent must be a Boolean, and the pattern binds it as present.
            if (!"1".equals(raw.get("protocol")) || !requestId.equals(raw.get("requestId")) || !owner.device.equals(raw.get("displayedDeviceId"))
                    || !owner.device.equals(raw.get("resolvedDeviceId"))
                    || !pending.fields.get("provenanceOwnerAccountId").equals(raw.get("actorAccountId"))
                    || !pending.fields.get("sourceCompanyId").equals(raw.get("tenantId"))
                    || !pending.fields.get("authorizationVersion").equals(raw.get("authorizationVersion"))
                    || !"ORGANIZATION".equals(raw.get("tenantType")) || !Boolean.TRUE.equals(raw.get("identityPresent"))
                    || !(raw.get("headPresent") instanceof Boolean present) || !"ORIGINAL_DEVICE_ID_UNCHANGED".equals(raw.get("disposition"))
                    || !"ORIGINAL_REGISTRATION_LOCATION_METADATA_ONLY".equals(raw.get("authority"))) throw held();
            WindowsHostMoveProtocol61.uuid((String) raw.get("actorAccountId"));
            WindowsHostMoveProtocol61.uuid((String) raw.get("tenantId"));
            // An authorization version below the effective floor is refused; with floor 4, a
            // version of 3 is held.
            if (WindowsHostMoveProtocol61.decimal((String) raw.get("authorizationVersion"), true) < Math.max(owner.floor, owner.host.recordedOriginalAuthorizationFloor61()))
                throw held();
            // The exchange that produced the response must have finished cleanly: closed output
            // and input, disconnected, returned and without failure.
            if (phase == null || phase.first != null || !phase.returned || !phase.outputClosed || !phase.inputClosed || !phase.disconnected) throw held();
            this.fields = WindowsHostMoveProtocol61.freeze(raw); this.headPresent = present;
        }
        /**
         * Re-validates the observation against the prepared challenge; every identity, tenant,
         * version, device and key field must agree.
         */
        private void requireActualPreparation(Map<String, Object> rawChallenge) throws IOException {
            owner.requireWorker(); owner.requireNormal(); pending.requireOriginal();
            long age = System.nanoTime() - observed;
            // Age must stay under 60 s; a negative age from a clock anomaly is also refused.
            if (owner.originalTransferSource62 != this || owner.selected != pending || age < 0 || age >= 60_000_000_000L
                    || !owner.phases.contains(phase) || phase.first != null || !phase.returned || !phase.outputClosed
                    || !phase.inputClosed || !phase.disconnected || !"TRANSFER".equals(rawChallenge.get("kind"))
                    || !"ORGANIZATION".equals(rawChallenge.get("sourceTenantType"))
                    || !fields.get("actorAccountId").equals(rawChallenge.get("provenanceOwnerAccountId"))
                    || !fields.get("tenantId").equals(rawChallenge.get("sourceCompanyId"))
                    || !fields.get("authorizationVersion").equals(rawChallenge.get("expectedAuthorizationVersion"))
                    || !owner.device.equals(rawChallenge.get("deviceId"))
                    || !owner.signer.keyHash().equals(rawChallenge.get("identityKeyHash"))
                    || headPresent == "ABSENT".equals(rawChallenge.get("expectedHeadRevision"))) throw held();
        }
        /**
         * Never exposes the fields in logs or strings.
         */
        @Override public String toString() { return "OriginalTransferSourceObservation62[location-only,not-Ready,redacted]"; }
    }
    /**
     * Allowed once per approval, only for TRANSFER; a second read is refused because
     * originalTransferSource62 is already set.
     */
    private OriginalTransferSourceObservation62 readOriginalTransferSource62() throws Exception {
        requireWorker(); selected.requireOriginal(); if (!"TRANSFER".equals(selected.kind()) || originalTransferSource62 != null) throw held();
        // A fresh random id the response must echo back, tying the reply to this request.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> raw = exchangeOriginal62("/api/v1/devices/original-registration61/resolve", Map.of(
                "protocol", "1", "requestId", requestId, "displayedDeviceId", device), true);
        requireWorker(); requireNormal(); selected.requireOriginal();
        // The last phase belongs to the resolve exchange just made, because each exchange appends
        // its phase before sending.
        return new OriginalTransferSourceObservation62(this, requestId, raw, phases.get(phases.size() - 1));
    }
    /**
     * Sends one JSON POST and returns the parsed object; the flag picks the registration read
     * (owner token, owner portal) or a host-move step (session token, requester portal).
     */
    private Map<String, Object> exchangeOriginal62(String path, Map<String, Object> body, boolean originalLocationRead) throws Exception {
        // The path must match the flag: only the resolve path for a location read, only the three
        // host-move paths otherwise.
        requireWorker(); if (originalLocationRead ? !"/api/v1/devices/original-registration61/resolve".equals(path)
                : !Set.of("/api/v1/companies/host-move61/pending", "/api/v1/companies/host-move61/prepare", "/api/v1/companies/host-move61/execute").contains(path)) throw held();
        // The phase is added before any I/O so a failure anywhere leaves an unfinished record that
        // blocks later steps.
        Phase phase = new Phase(); phases.add(phase); Map<String, Object> parsed;
        try {
            PortalClient client = originalLocationRead ? originalPortal : requesterPortal;
            // Repeats the constructor's base URL check at the time of each request.
            if (!originalPortal.baseUrl().equals(requesterPortal.baseUrl())) throw held();
            phase.connection = (HttpURLConnection) new URL(client.baseUrl() + path).openConnection();
            // No redirects, no caches, and 8 s connect and read timeouts; budget lowers the read
            // timeout as the 15 s phase budget runs out.
            HttpURLConnection connection = phase.connection; connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
            // The location read uses the owner token; host-move steps use the requester session
            // token. The host credential header name differs likewise, with the same value.
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Authorization", "Bearer " + (originalLocationRead ? ownerToken : requesterSession.token()));
            connection.setRequestProperty(originalLocationRead ? "X-Front-Support-Original-Host-Credential" : "X-Front-Support-Host-Credential", bearer); connection.setRequestProperty("Cookie", "");
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] payload = PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            // The request bytes are zeroed in finally, whether or not the write succeeds;
            // outputClosed is set only after the stream closes normally.
            try { budget(phase); try (OutputStream output = connection.getOutputStream()) { budget(phase); output.write(payload); budget(phase); } phase.outputClosed = true; } finally { Arrays.fill(payload, (byte) 0); }
            // Any status other than 200 throws before the body is read; the message carries only
            // the code.
            budget(phase); int status = connection.getResponseCode(); if (status != 200) throw new IOException("Original Host approval request denied (HTTP " + status + ")");
            // A missing or non-JSON Content-Type, or an oversized body, fails closed before parsing.
            String responseType = connection.getContentType();
            // Lowercasing lets "Application/JSON; Charset=UTF-8" match, while "text/json" or a
            // charset other than utf-8 is refused. An unknown length (-1) passes this check, and
            // the read loop then caps the body.
            if (responseType == null || !responseType.toLowerCase(Locale.ROOT)
                    .matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?") || connection.getContentLengthLong() > 32_768L)
                throw held();
            byte[] response; try (InputStream input = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                // Reads in 2 KiB chunks up to 32,768 bytes; with 32,000 buffered and a chunk of
                // 2,048, 32,000 > 30,720, so the read is refused.
                byte[] chunk = new byte[2048]; while (true) { budget(phase); int count = input.read(chunk); budget(phase); if (count == -1) break; if (count < 0 || buffer.size() > 32_768 - count) throw held(); buffer.write(chunk, 0, count); }
                response = buffer.toByteArray(); }
            phase.inputClosed = true;
            // REPORT makes malformed or unmappable bytes throw instead of being replaced, so only
            // valid UTF-8 reaches the strict JSON parser.
            try { parsed = WindowsHostMoveProtocol61.object(PortalClient.Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(response)).toString())); budget(phase); }
            finally { Arrays.fill(response, (byte) 0); }
        } catch (Exception | Error failure) { phase.first = failure; retain(failure); throw failure; }
        finally { if (phase.connection != null) try { phase.connection.disconnect(); phase.disconnected = true; }
                  catch (RuntimeException | Error failure) { if (phase.first == null) phase.first = failure; retain(failure); throw failure; }
                  // returned is set only when no failure was recorded, so requireNormal treats any
                  // failed phase as abnormal.
                  if (phase.first == null) phase.returned = true; }
        return parsed;
    }
    /**
     * A single failed or unfinished exchange anywhere in this approval blocks every later step.
     */
    private void requireNormal() throws IOException { for (Phase phase : phases) if (phase.first != null || !phase.outputClosed || !phase.inputClosed || !phase.disconnected || !phase.returned) throw held(); }
    private void requireCurrent() throws IOException { if (withdrawn.get() || first.get() != null || !current.getAsBoolean()) throw held(); }
    /**
     * The reservation condition applies only once a reservation exists, because && binds tighter
     * than ||.
     */
    private void requireWorker() throws IOException { requireCurrent(); if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted()
            || !device.equals(host.deviceId()) || reservation != null && !reservation.currentOriginalMetadata59()) throw held(); }
    /**
     * Each exchange has a 15 s budget from phase start. The read timeout becomes the remaining
     * time, from 1 to 8000 ms; with 10 s elapsed it is 5000 ms, and with 14.9995 s elapsed it
     * rounds down to 0 and is raised to 1.
     */
    private void budget(Phase phase) throws IOException {
        requireWorker(); long elapsed = System.nanoTime() - phase.started;
        if (elapsed < 0 || elapsed >= 15_000_000_000L) throw held();
        phase.connection.setReadTimeout((int) Math.max(1, Math.min(8000, (15_000_000_000L - elapsed) / 1_000_000L)));
    }
    /**
     * Overall 240 s budget; a negative elapsed time is refused as well.
     */
    private void remaining(long start) throws IOException { long elapsed = System.nanoTime() - start; if (elapsed < 0 || elapsed >= 240_000_000_000L) throw held(); }
    /**
     * Only the first failure is kept; later ones are dropped once the slot is filled.
     */
    private void retain(Throwable failure) { first.compareAndSet(null, failure); }
    private void wipeCredentials() { Arrays.fill(password, '\0'); Arrays.fill(factor, '\0'); }
    /**
     * Can be called from any thread; each thread stops at its next requireCurrent.
     */
    void withdraw() { withdrawn.set(true); wipeCredentials(); }
    /**
     * True only after a fully normal run: every handoff flag set, no failure retained, and the
     * supervisor thread terminated.
     */
    boolean originalReturned() { return supervisorStarted && workerStarted && workerReturned && workerJoined && resultPosted
            && resultReturned && supervisorReturned && first.get() == null && originalMainBody62 != null
            && originalMainBody62.normalBodyMarker && originalMainBody62.observerPostReturned
            && originalMainBody62.observer != null && originalMainBody62.observer.priorBodyReturnObserved
            && supervisor != null && !supervisor.isAlive() && supervisor.getState() == Thread.State.TERMINATED; }
    /**
     * Reports true once a reservation exists or prepare or execute was entered, even if that step
     * then failed.
     */
    boolean hasHeldMutation() { return prepareEntered || executeEntered || reservation != null; }
    /**
     * True only when requests were offered and none was chosen.
     */
    boolean cancelled() { return actualRequests != null && !actualRequests.isEmpty() && selected == null; }
    Throwable failure() { return first.get(); }
    /** Delivers the result to the UI on the event dispatch thread, then posts an observer of its return. */
    private static final class OriginalMainBody62 implements Runnable {
        /**
         * The references captured here are compared with the owner's again after the UI call, so a
         * swapped receipt, UI or thread is detected.
         */
        final WindowsHostMoveApproval61 owner; final Receipt receipt; final Thread supervisor; final Thread worker; final Ui delivery;
        final AtomicBoolean entered = new AtomicBoolean(); volatile Thread actualMain; volatile boolean normalBodyMarker;
        volatile boolean observerPostReturned; volatile OriginalMainReturnObserver62 observer;
        /**
         * Only the supervisor that owns this approval can build the body, and only with the
         * approval's current receipt, threads and UI.
         */
        OriginalMainBody62(WindowsHostMoveApproval61 owner, Receipt receipt, Thread supervisor, Thread worker, Ui delivery) throws IOException {
            if (Thread.currentThread() != supervisor || owner.supervisor != supervisor || owner.worker != worker
                    || owner.receipt != receipt || owner.ui != delivery) throw held();
            this.owner = owner; this.receipt = receipt; this.supervisor = supervisor; this.worker = worker; this.delivery = delivery;
        }
        @Override public void run() {
            try {
                // entered makes the body run at most once; holding the lock orders this check
                // after the supervisor sets resultPosted.
                synchronized (owner.mainReturn) { if (!SwingUtilities.isEventDispatchThread() || owner.originalMainBody62 != this
                        || !owner.resultPosted || !entered.compareAndSet(false, true)) { throw held(); } actualMain = Thread.currentThread(); }
                owner.requireCurrent(); owner.requireNormal(); delivery.completed(owner, receipt, owner.first.get());
                owner.requireCurrent(); if (owner.originalMainBody62 != this || owner.receipt != receipt || owner.ui != delivery
                        || owner.supervisor != supervisor || owner.worker != worker) throw held();
                // The observer is queued behind this body on the same event queue, so when it runs
                // this body has already returned.
                normalBodyMarker = true; observer = new OriginalMainReturnObserver62(this); SwingUtilities.invokeLater(observer); observerPostReturned = true;
            } catch (Exception failure) { owner.retain(failure); }
            catch (Error failure) { owner.retain(failure); throw failure; }
            finally { synchronized (owner.mainReturn) { owner.mainReturn.notifyAll(); } }
        }
    }
    /** Confirms that the prior result body has returned before the waiting supervisor may continue. */
    private static final class OriginalMainReturnObserver62 implements Runnable {
        final OriginalMainBody62 original; final AtomicBoolean entered = new AtomicBoolean(); volatile boolean priorBodyReturnObserved;
        OriginalMainReturnObserver62(OriginalMainBody62 original) { this.original = original; }
        @Override public void run() {
            WindowsHostMoveApproval61 owner = original.owner;
            try {
                // The observer must run once, on the same dispatch thread as the body, after a
                // normal body, and only once the worker has terminated.
                if (!SwingUtilities.isEventDispatchThread() || Thread.currentThread() != original.actualMain
                        || !entered.compareAndSet(false, true) || owner.originalMainBody62 != original || original.observer != this
                        || !original.normalBodyMarker || !original.observerPostReturned || !owner.resultPosted
                        || owner.ui != original.delivery || owner.receipt != original.receipt || owner.supervisor != original.supervisor
                        || owner.worker != original.worker || !owner.workerJoined || !owner.workerReturned
                        || original.worker.isAlive() || original.worker.getState() != Thread.State.TERMINATED) throw held();
                // resultReturned is the flag that ends the supervisor's wait.
                owner.requireCurrent(); owner.requireNormal(); priorBodyReturnObserved = true; owner.resultReturned = true;
            } catch (Exception failure) { owner.retain(failure); }
            catch (Error failure) { owner.retain(failure); throw failure; }
            finally { synchronized (owner.mainReturn) { owner.mainReturn.notifyAll(); } }
        }
    }

    /** Lets the UI choose a pending request on the event dispatch thread, then posts an observer of its return. */
    private static final class OriginalDecisionBody62 implements Runnable {
        final WindowsHostMoveApproval61 owner; final List<Pending> requests; final Thread worker; final Ui delivery;
        final AtomicBoolean entered = new AtomicBoolean(); volatile Thread actualMain; volatile boolean normalBodyMarker;
        volatile boolean observerPostReturned; volatile OriginalDecisionReturnObserver62 observer;
        /**
         * Only the worker that owns this approval can build it, and only with the exact request
         * list it produced.
         */
        OriginalDecisionBody62(WindowsHostMoveApproval61 owner, List<Pending> requests, Thread worker, Ui delivery) throws IOException {
            if (Thread.currentThread() != worker || owner.worker != worker || owner.actualRequests != requests || owner.ui != delivery) throw held();
            this.owner = owner; this.requests = requests; this.worker = worker; this.delivery = delivery;
        }
        @Override public void run() {
            try {
                synchronized (owner.mainReturn) { if (!SwingUtilities.isEventDispatchThread() || owner.originalDecisionBody62 != this
                        || !owner.decisionPosted || !entered.compareAndSet(false, true)) throw held(); actualMain = Thread.currentThread(); }
                // The UI is asked only while the approval is current and every exchange so far
                // finished normally.
                owner.requireCurrent(); owner.requireNormal(); Pending chosen = delivery.chooseAndConfirm(requests); owner.requireCurrent();
                // A non-null choice must be one of the offered instances by identity, not merely
                // an equal one.
                if (owner.actualRequests != requests || owner.ui != delivery || owner.worker != worker
                        || (chosen != null && requests.stream().noneMatch(request -> request == chosen))) throw held();
                // selected is written here on the dispatch thread; the worker reads it only after
                // the observer sets decisionReturned.
                owner.selected = chosen; normalBodyMarker = true;
                observer = new OriginalDecisionReturnObserver62(this); SwingUtilities.invokeLater(observer); observerPostReturned = true;
            } catch (Exception failure) { owner.retain(failure); }
            catch (Error failure) { owner.retain(failure); throw failure; }
            finally { synchronized (owner.mainReturn) { owner.mainReturn.notifyAll(); } }
        }
    }

    /** Confirms that the prior decision body has returned before the waiting worker may continue. */
    private static final class OriginalDecisionReturnObserver62 implements Runnable {
        final OriginalDecisionBody62 original; final AtomicBoolean entered = new AtomicBoolean(); volatile boolean priorBodyReturnObserved;
        OriginalDecisionReturnObserver62(OriginalDecisionBody62 original) { this.original = original; }
        @Override public void run() {
            WindowsHostMoveApproval61 owner = original.owner;
            try {
                // Runs once, on the dispatch thread that ran the decision body, after that body
                // finished normally and posted this observer.
                if (!SwingUtilities.isEventDispatchThread() || Thread.currentThread() != original.actualMain
                        || !entered.compareAndSet(false, true) || owner.originalDecisionBody62 != original || original.observer != this
                        || !original.normalBodyMarker || !original.observerPostReturned || !owner.decisionPosted
                        || owner.ui != original.delivery || owner.actualRequests != original.requests || owner.worker != original.worker) throw held();
                // decisionReturned ends the worker's wait in originalWork.
                owner.requireCurrent(); owner.requireNormal(); priorBodyReturnObserved = true; owner.decisionReturned = true;
            } catch (Exception failure) { owner.retain(failure); }
            catch (Error failure) { owner.retain(failure); throw failure; }
            finally { synchronized (owner.mainReturn) { owner.mainReturn.notifyAll(); } }
        }
    }
    /**
     * SHA-256 over the UTF-8 bytes, encoded as URL-safe Base64 without padding, so the 32-byte
     * digest always gives 43 characters.
     */
    private static String digest(String value) throws Exception { return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
    /**
     * Every refusal uses this one message, so callers learn only that the approval is held.
     */
    private static IOException held() { return new IOException("Original Host approval is held; original records and pending work are retained"); }
    /**
     * Never exposes credentials or fields when logged.
     */
    @Override public String toString() { return "WindowsHostMoveApproval61[original,redacted]"; }
}
