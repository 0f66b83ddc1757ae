/*
 * Runs a one-time, metadata-only upgrade of this host's existing signing identity with the portal,
 * split across the Swing event thread, a supervisor thread and a worker thread. The worker
 * performs every HTTP exchange as a budgeted Phase and shows a Preview through a DecisionBody.
 * Only after confirmation does it prepare, sign and execute the upgrade, writing each stage to a
 * sealed on-disk Journal. The supervisor joins the worker, delivers the outcome through a
 * MainBody, writes the final journal stage, closes the journal and releases the reservation. The
 * threads share the first retained failure and volatile progress flags, and requireCurrent gates
 * nearly every step.
 */
package com.dratara.controller;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Implements Runnable so the supervisor thread can execute run(). Each instance is single use:
 * startOriginal refuses a second start, and every volatile flag below is only ever set from false
 * to true.
 */
final class WindowsHostIdentityInitialization62 implements Runnable {
    private final PortalClient portal;
    private final WindowsHostService host;
    private final WindowsGuestHostStore keys;
    /**
     * Must report currentOriginalMetadata59 at construction and at every requireCurrent until
     * releaseAfterOriginalMetadata59 has returned. After that, requireCurrent stops consulting it.
     */
    private final WindowsHostService.OwnedMetadataReservation59 reservation;
    private final String account;
    private final String email;
    private final String credential;
    private final String device;
    /**
     * Portal base URL captured once in the constructor and used to build every request URL.
     * requireCurrent and every phaseBudget compare portal.baseUrl() against it, so a base change
     * mid-run fails the flow.
     */
    private final String base;
    private final long version;
    /**
     * Polled by every requireCurrent; once it answers false, every later check throws.
     */
    private final BooleanSupplier originalCurrent;
    private final Ui ui;
    /**
     * Set by withdraw(). Like originalCurrent, it makes every later requireCurrent throw, but it
     * does not interrupt or stop the threads; they notice at their next check.
     */
    private final AtomicBoolean withdrawn =
            new AtomicBoolean();
    /**
     * Holds the first failure from any thread. retain only fills it while it is empty, so later
     * errors never replace the original cause. A non-null value also ends both wait loops and
     * makes requireCurrent throw.
     */
    private final AtomicReference<Throwable> first =
            new AtomicReference<>();
    /**
     * Monitor shared by both event-thread hand-offs. The worker waits on it for the decision and
     * the supervisor waits on it for the Main body; each body and observer calls notifyAll in its
     * finally block. Posting a body and setting its posted flag both happen under this lock, and
     * the body checks that flag under the same lock, so it can never see the flag still false.
     */
    private final Object mainReturn = new Object();
    /**
     * Every Phase the worker creates, in order; requireNormalPhases later demands that each one
     * finished and was acknowledged. The list is not synchronized: the worker appends, and the
     * supervisor and event thread read it only after Thread.join or after an invokeLater posted
     * later.
     */
    private final List<Phase> phases =
            new ArrayList<>();
    /**
     * Progress markers written by one thread and read by others, hence volatile. originalReturned
     * requires the whole set, and the body and observer checks use them to prove each step
     * happened in order.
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
    private volatile boolean mainPosted;
    private volatile boolean mainReturned;
    private volatile boolean releaseReturned;
    private volatile boolean normalCompleted;
    private volatile MainBody mainBody;
    private volatile DecisionBody decisionBody;
    private volatile Preview preview;
    private volatile Checkpoint checkpoint;
    private volatile Challenge challenge;
    private volatile Journal journal;
    /**
     * Plain fields written by the worker, except confirmed, which the event thread writes. Other
     * threads read them only after a happens-before edge: Thread.join, SwingUtilities.invokeLater,
     * or the volatile write of decisionReturned that follows the confirmed write on the event
     * thread.
     */
    private WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key;
    private boolean confirmed;
    private String selectedIntentCompany;
    /**
     * Random UUID string created only after confirmation. It names every journal file and is
     * passed to prepareBody.
     */
    private String upgrade;

    WindowsHostIdentityInitialization62(PortalClient portal,
            WindowsHostService host,
            WindowsGuestHostStore keys,
            WindowsHostService.OwnedMetadataReservation59 reservation,
            String accountSession,
            String actorEmail,
            String credential,
            String device,
            long authorizationVersion,
            BooleanSupplier originalCurrent,
            Ui ui) throws IOException {
        // Null collaborators are rejected at once. Account and credential go through token, and
        // any failure there surfaces as an IOException from this constructor.
        this.portal =
                Objects.requireNonNull(portal);
        this.host = Objects.requireNonNull(host);
        this.keys = Objects.requireNonNull(keys);
        this.reservation =
                Objects.requireNonNull(reservation);
        this.originalCurrent =
                Objects.requireNonNull(originalCurrent);
        this.ui = Objects.requireNonNull(ui);
        this.account = token(accountSession);
        this.credential = token(credential);
        // Stores the canonical device form, but the check below compares the raw argument with
        // host.deviceId(), so the caller's value must already match exactly.
        this.device =
                WindowsRegisteredHostProtocol61
                        .canonicalDevice(device);
        // The actor email must be non-blank, at most 320 characters and free of NUL. The
        // authorization version must be at least 1, so 0 or a negative value is refused.
        if (actorEmail == null || actorEmail.isBlank()
                || actorEmail.length() > 320
                || actorEmail.indexOf('\0') >= 0
                || authorizationVersion < 1L) {
            throw held();
        }
        this.email = actorEmail;
        this.version = authorizationVersion;
        this.base = portal.baseUrl();
        // Nothing is built unless the device is this host's and the reservation currently holds
        // original metadata.
        if (!device.equals(host.deviceId())
                || !reservation
                        .currentOriginalMetadata59()) {
            throw held();
        }
    }

    /**
     * Must be called on the Swing event thread and only once; a second call sees supervisor
     * already set and throws. This method does not block: the outcome arrives later through
     * Ui.completed, failure() and originalReturned().
     */
    void startOriginal() throws IOException {
        if (!SwingUtilities.isEventDispatchThread()
                || supervisor != null) {
            throw held();
        }
        requireCurrent();
        try {
            // A non-daemon thread, so the JVM does not exit while the upgrade is still in
            // progress.
            supervisor = new Thread(this,
                    "front-support-identity-only62-"
                            + "original-supervisor");
            supervisor.setDaemon(false);
            supervisor.start();
            supervisorStarted = true;
        } catch (RuntimeException | Error throwable) {
            retain(throwable);
            throw throwable;
        }
    }

    /**
     * Supervisor body. Its 240-second budget, measured from observed, covers the worker, the Main
     * body and the journal close. Every wait polls at most once per second, so the budget and the
     * failure state are rechecked regularly.
     */
    @Override
    public void run() {
        long observed = System.nanoTime();
        try {
            requireCurrent();
            worker = new Thread(this::originalWork,
                    "front-support-identity-only62-"
                            + "original-worker");
            worker.setDaemon(false);
            worker.start();
            workerStarted = true;
            // Joins in one-second slices and tests both liveness and the TERMINATED state, so the
            // loop ends only after the worker has fully ended. Example: a worker still running 240
            // s after observed makes budget throw; that failure is retained and every later step
            // is skipped.
            while (worker.isAlive()
                    || worker.getState()
                            != Thread.State.TERMINATED) {
                budget(observed);
                worker.join(1000);
            }
            budget(observed);
            // A worker that ended without setting workerReturned has already retained its own
            // exception. retain keeps only the first failure, so this throw just stops the
            // supervisor and does not mask that cause.
            if (!workerStarted
                    || !workerReturned) {
                throw held();
            }
            workerJoined = true;
            requireCurrent();
            requireNormalPhases();
            // MainBody's constructor verifies that it is built on this supervisor thread with the
            // owner's current ui, checkpoint and threads.
            mainBody = new MainBody(this, ui, checkpoint,
                    supervisor, worker);
            // Posting and flagging happen under the lock, so MainBody.run, which checks mainPosted
            // under the same lock, cannot run ahead of the flag.
            synchronized (mainReturn) {
                SwingUtilities.invokeLater(mainBody);
                mainPosted = true;
            }
            // Woken by notifyAll from MainBody or MainReturnObserver. The loop ends on
            // mainReturned or on any retained failure.
            synchronized (mainReturn) {
                while (!mainReturned
                        && first.get() == null) {
                    budget(observed);
                    mainReturn.wait(1000);
                }
            }
            budget(observed);
            requireCurrent();
            // Confirms the whole event-thread chain: the body returned normally, posted its
            // observer, and the observer ran after it.
            if (!mainPosted || !mainReturned
                    || mainBody == null
                    || !mainBody.normalBodyMarker
                    || !mainBody
                            .returnObserverPostReturned
                    || mainBody.returnObserver == null
                    || !mainBody.returnObserver
                            .priorBodyReturnObserved) {
                throw held();
            }
            // A confirmed decision must have produced a checkpoint. A declined one legitimately
            // ends with no checkpoint and no journal.
            if (confirmed && checkpoint == null) {
                throw held();
            }
            // Only confirmed runs have a journal. The supervisor writes the final 04 stage, then
            // releases the file lock.
            if (journal != null) {
                journal.acknowledgeOriginalNormalMetadata();
                journal.closeOriginal();
            }
            if (journal != null
                    && !journal.closeReturned) {
                throw held();
            }
            requireCurrent();
            requireNormalPhases();
            budget(observed);
            // The reservation is released last, after the journal is closed. releaseReturned then
            // makes requireCurrent stop consulting the reservation.
            reservation.releaseAfterOriginalMetadata59();
            releaseReturned = true;
            budget(observed);
            normalCompleted = true;
        } catch (InterruptedException error) {
            // An interruption is recorded as a failure and the interrupt flag is restored. Other
            // exceptions are only recorded, while Errors are recorded and rethrown.
            retain(error);
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            retain(error);
        } catch (Error error) {
            retain(error);
            throw error;
        } finally {
            // A journal that was not closed on the normal path still has its lock released here.
            if (journal != null && !journal.closeClaimed) {
                try {
                    journal.closeOriginal();
                } catch (IOException
                        | RuntimeException error) {
                    retain(error);
                }
            }
            // If the Main body was never posted, the UI still gets a completed callback carrying
            // whatever checkpoint exists and the retained failure, so a failed run is still
            // reported.
            if (!mainPosted) {
                try {
                    SwingUtilities.invokeLater(() ->
                            ui.completed(this,
                                    checkpoint,
                                    first.get()));
                } catch (RuntimeException
                        | Error throwable) {
                    retain(throwable);
                }
            }
        }
        // Reached after normal completion and after any caught Exception. A rethrown Error skips
        // it, so originalReturned then stays false.
        supervisorReturned = true;
    }

    /**
     * Worker body; every network exchange and every journal write happens here. Steps are
     * bracketed by requireWorker, so a withdrawal, a failure on another thread or an interrupt
     * stops the sequence at the next step.
     */
    private void originalWork() {
        try {
            requireWorker();
            // Loads the existing signing identity. Its keyHash and publicKey are reused in the
            // status, prepare and journal records.
            key = keys
                    .loadExistingOriginalSigningIdentity59();
            requireWorker();
            selectedIntentCompany =
                    selectedIntentCompany();
            // Fresh request id for the status call. The same id is passed again to the protocol's
            // status check below.
            String request = UUID.randomUUID()
                    .toString();
            Phase phase = phase();
            Map<String, Object> status =
                    phase.exchange("POST",
                            "/api/v1/hosts/"
                                    + "identity-upgrade/status",
                            WindowsHostIdentityInitializationProtocol62
                                    .statusBody(request,
                                            device,
                                            selectedIntentCompany,
                                            key.keyHash()),
                            true);
            // The status response is checked by the protocol against what was sent, plus digests
            // of the credential and the authorization version. The phase is acknowledged only
            // after that call returns.
            WindowsHostIdentityInitializationProtocol62
                    .status(status, request,
                            device,
                            selectedIntentCompany,
                            key.keyHash(),
                            digest(credential),
                            version);
            phase.acknowledgeOriginalNormal();
            requireWorker();
            // The preview holds a top-level copy of the status response, so changes to the parsed
            // map cannot alter what the user saw or what is later journaled.
            preview = new Preview(this, freeze(status),
                    phase);
            // DecisionBody must be constructed here on the worker thread; its constructor checks
            // that before storing its references.
            decisionBody = new DecisionBody(this, ui,
                    preview, worker);
            // Same lock-and-flag pattern as the Main post, so DecisionBody.run cannot see
            // decisionPosted still false.
            synchronized (mainReturn) {
                SwingUtilities.invokeLater(
                        decisionBody);
                decisionPosted = true;
            }
            // The decision wait has its own 240-second budget starting here, separate from the
            // supervisor's. The Preview separately limits the decision to 120 seconds from
            // receipt.
            long observed = System.nanoTime();
            synchronized (mainReturn) {
                while (!decisionReturned
                        && first.get() == null) {
                    budget(observed);
                    mainReturn.wait(1000);
                }
            }
            requireWorker();
            // Proves the same order as the supervisor's Main check: DecisionBody returned normally
            // and its observer ran afterward, so confirmed holds the UI's final answer.
            if (!decisionPosted || !decisionReturned
                    || decisionBody == null
                    || !decisionBody.normalBodyMarker
                    || !decisionBody
                            .returnObserverPostReturned
                    || decisionBody.returnObserver == null
                    || !decisionBody.returnObserver
                            .priorBodyReturnObserved) {
                throw held();
            }
            // Everything in this block runs only after an explicit confirmation. Declining skips
            // straight to workerReturned, with no journal and no checkpoint.
            if (confirmed) {
                // Checked before the journal is created and again before the prepare request, so
                // both steps must fall inside the preview's 120-second window.
                preview.requireWorkerConfirmation();
                upgrade = UUID.randomUUID().toString();
                // The journal constructor takes the file lock and refuses to start if an earlier
                // journal is incomplete. pending then writes stage 00 before anything is sent to
                // prepare.
                journal = new Journal(this);
                journal.pending(preview);
                requireWorker();
                preview.requireWorkerConfirmation();
                Phase preparation = phase();
                Map<String, Object> prepared =
                        preparation.exchange("POST",
                                "/api/v1/hosts/"
                                        + "identity-upgrade/prepare",
                                WindowsHostIdentityInitializationProtocol62
                                        .prepareBody(
                                                preview.fields,
                                                upgrade,
                                                key.publicKey()),
                                true);
                // The protocol's preparation method receives the prepared response together with
                // the preview fields, upgrade id, public key, account digest, email and current
                // time. It returns the canonical string that is later given to the signer.
                String canonical =
                        WindowsHostIdentityInitializationProtocol62
                                .preparation(
                                        prepared,
                                        preview.fields,
                                        upgrade,
                                        key.publicKey(),
                                        digest(account),
                                        email,
                                        System
                                                .currentTimeMillis());
                preparation
                        .acknowledgeOriginalNormal();
                requireWorker();
                challenge = new Challenge(this,
                        freeze(prepared), canonical,
                        preparation);
                // Stage 01 is written before signing and stage 02 before the execute call. If the
                // run stops between stages, the partial set stays on disk, and
                // hasIncompleteOrUnknown then makes any new Journal refuse to start.
                journal.append("01-prepared", prepared);
                // The signer receives the Challenge object itself, whose
                // canonicalForOriginalSigner62 releases the canonical text only for this same key.
                String proof = key
                        .signOriginalIdentityInitialization62(
                                challenge);
                journal.append("02-proof",
                        Map.of("challengeId",
                                prepared.get(
                                        "challengeId"),
                                "proof", proof));
                // Rechecked after signing: the journal, the preparation phase and the challenge
                // must all still be current before execute is sent.
                challenge.requireOriginal();
                Phase execution = phase();
                // Execute is sent without the host credential header (authenticated false). Its
                // body carries only the device, the challenge id and the proof.
                Map<String, Object> receipt =
                        execution.exchange("POST",
                                "/api/v1/hosts/"
                                        + "identity-upgrade/execute",
                                Map.of("deviceId", device,
                                        "challengeId",
                                        prepared.get(
                                                "challengeId"),
                                        "proof", proof),
                                false);
                // The receipt is checked against the prepared response and the current time before
                // its phase is acknowledged.
                WindowsHostIdentityInitializationProtocol62
                        .receipt(receipt, prepared,
                                System.currentTimeMillis());
                execution.acknowledgeOriginalNormal();
                requireWorker();
                requireNormalPhases();
                journal.append(
                        "03-identity-only-receipt",
                        receipt);
                // Created last, after stage 03 is on disk; this is the only assignment of
                // checkpoint, so hasCheckpoint is never true without a journaled receipt.
                checkpoint = new Checkpoint(this,
                        freeze(receipt), challenge,
                        execution);
            }
            requireWorker();
            requireNormalPhases();
            // Set only when every step up to here succeeded; the supervisor treats its absence as
            // failure.
            workerReturned = true;
        } catch (InterruptedException error) {
            retain(error);
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            retain(error);
        } catch (Error error) {
            retain(error);
            throw error;
        }
    }

    /**
     * Reads the onboarding profile without the host credential header and extracts the selected
     * company. An empty selection stops the flow before any identity request is sent.
     */
    private String selectedIntentCompany()
            throws Exception {
        Phase phase = phase();
        Map<String, Object> profile =
                phase.exchange("GET",
                        "/api/v1/companies/"
                                + "onboarding/profile",
                        null, false);
        String selected =
                WindowsHostStartupStatus62
                        .selectedCompany(profile);
        if (selected.isEmpty()) {
            throw held();
        }
        phase.acknowledgeOriginalNormal();
        requireWorker();
        return selected;
    }

    /**
     * Callbacks into the user interface, both invoked on the Swing event thread. confirm's answer
     * becomes confirmed. completed receives the checkpoint (null when the user declined) and the
     * first retained failure (null on success).
     */
    interface Ui {
        boolean confirm(WindowsHostIdentityInitialization62 owner, Preview preview);

        void completed(WindowsHostIdentityInitialization62 owner, Checkpoint checkpoint, Throwable failure);
    }

    /**
     * Read-only view of the status response handed to the UI. Its received time starts the
     * 120-second decision window, and shown allows the event-thread decision check to pass only
     * once.
     */
    static final class Preview {
        private final WindowsHostIdentityInitialization62 owner;
        private final Map<String, Object> fields;
        private final Phase phase;
        private final long received =
                System.nanoTime();
        private boolean shown;

        private Preview(WindowsHostIdentityInitialization62 owner,
                Map<String, Object> fields, Phase phase) {
            this.owner = owner;
            this.fields = fields;
            this.phase = phase;
        }

        /**
         * True only while this is still the owner's current preview and no failure has been
         * retained.
         */
        boolean belongsTo(
                WindowsHostIdentityInitialization62 candidate) {
            return owner == candidate
                    && owner.preview == this
                    && owner.first.get() == null;
        }

        String device() {
            return owner.device;
        }

        String intentCompany() {
            return owner.selectedIntentCompany;
        }

        /**
         * Event-thread check that can succeed only once, because it sets shown, and requires the
         * status phase to have completed normally. Unless it has succeeded,
         * requireWorkerConfirmation later rejects a confirmed answer, because shown is still
         * false.
         */
        void requireOriginalDecision(
                WindowsHostIdentityInitialization62 candidate)
                throws IOException {
            if (!SwingUtilities
                    .isEventDispatchThread()
                    || !belongsTo(candidate)
                    || shown) {
                throw held();
            }
            owner.requireCurrent();
            phase.requireNormal();
            shown = true;
            decisionBudget();
        }

        /**
         * Worker-side counterpart: the preview must still be current, shown and confirmed, with
         * the status phase normal and the window still open.
         */
        private void requireWorkerConfirmation()
                throws IOException {
            owner.requireWorker();
            if (!belongsTo(owner) || !shown
                    || !owner.confirmed) {
                throw held();
            }
            phase.requireNormal();
            decisionBudget();
        }

        /**
         * Example: with received at time T, a check at T+119 s passes, and one at T+120 s or later
         * throws. A negative difference also throws.
         */
        private void decisionBudget()
                throws IOException {
            long elapsed = System.nanoTime()
                    - received;
            if (elapsed < 0L
                    || elapsed >= 120_000_000_000L) {
                throw held();
            }
        }

        /**
         * Never includes field values, so printing or logging the preview does not expose status
         * data.
         */
        @Override
        public String toString() {
            return "OriginalIdentityOnlyPreview62"
                    + "[metadata-only,redacted]";
        }
    }

    /**
     * Prepared response plus the canonical string to sign. It is usable only on the worker, while
     * the preparation phase is normal and the pending record is journaled.
     */
    static final class Challenge {
        private final WindowsHostIdentityInitialization62 owner;
        private final Map<String, Object> fields;
        private final String canonical;
        private final Phase phase;

        private Challenge(WindowsHostIdentityInitialization62 owner,
                Map<String, Object> fields,
                String canonical,
                Phase phase) {
            this.owner = owner;
            this.fields = fields;
            this.canonical = canonical;
            this.phase = phase;
        }

        /**
         * Releases the canonical string only when expectedKey is the very key object the owner
         * loaded and its hash equals the prepared response's identityKeyHash.
         */
        String canonicalForOriginalSigner62(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 expectedKey)
                throws IOException {
            requireOriginal();
            if (owner.key != expectedKey
                    || !expectedKey.keyHash()
                            .equals(
                                    fields.get(
                                            "identityKeyHash"))) {
                throw held();
            }
            return canonical;
        }

        /**
         * Requires the worker thread, an acknowledged preparation phase, this challenge still
         * being the owner's current one, and a stage 00 write that already succeeded.
         */
        private void requireOriginal()
                throws IOException {
            owner.requireWorker();
            phase.requireNormal();
            if (owner.challenge != this
                    || owner.journal == null
                    || !owner.journal
                            .pendingAcknowledged) {
                throw held();
            }
            // Finally passes the prepared fields and the current wall-clock milliseconds to the
            // protocol's currentTime check.
            WindowsRegisteredHostProtocol61
                    .currentTime(fields,
                            System
                                    .currentTimeMillis());
        }

        @Override
        public String toString() {
            return "OriginalIdentityOnlyChallenge62"
                    + "[redacted]";
        }
    }

    /**
     * Frozen execute receipt. belongsTo ties it to the same owner and challenge and to a run with
     * no retained failure.
     */
    static final class Checkpoint {
        private final WindowsHostIdentityInitialization62 owner;
        private final Map<String, Object> fields;
        private final Challenge challenge;
        private final Phase phase;

        private Checkpoint(WindowsHostIdentityInitialization62 owner,
                Map<String, Object> fields,
                Challenge challenge,
                Phase phase) {
            this.owner = owner;
            this.fields = fields;
            this.challenge = challenge;
            this.phase = phase;
        }

        boolean belongsTo(
                WindowsHostIdentityInitialization62 candidate) {
            return owner == candidate
                    && owner.checkpoint == this
                    && owner.challenge == challenge
                    && owner.first.get() == null;
        }

        /**
         * Taken from the receipt's companyId field, not from the profile selection held by the
         * owner.
         */
        String intentCompany() {
            return (String) fields.get("companyId");
        }

        @Override
        public String toString() {
            return "OriginalIdentityOnlyCheckpoint62"
                    + "[metadata-only,not-Host-ready]";
        }
    }

    /**
     * Event-thread runnable that delivers the final result to Ui.completed. The supervisor posts
     * it once, after the worker has been joined.
     */
    private static final class MainBody
            implements Runnable {
        private final WindowsHostIdentityInitialization62 owner;
        private final Ui delivery;
        private final Checkpoint checkpoint;
        private final Thread supervisor;
        private final Thread worker;
        private final AtomicBoolean entered =
                new AtomicBoolean();
        private volatile boolean normalBodyMarker;
        private volatile boolean returnObserverPostReturned;
        private volatile Thread actualMainThread;
        private volatile MainReturnObserver returnObserver;

        /**
         * Must be built on the owner's supervisor thread with exactly the owner's current ui,
         * checkpoint and threads.
         */
        private MainBody(
                WindowsHostIdentityInitialization62 owner,
                Ui delivery,
                Checkpoint checkpoint,
                Thread supervisor,
                Thread worker) throws IOException {
            if (Thread.currentThread() != supervisor
                    || owner.supervisor != supervisor
                    || owner.worker != worker
                    || owner.ui != delivery
                    || owner.checkpoint != checkpoint) {
                throw held();
            }
            this.owner = owner;
            this.delivery = delivery;
            this.checkpoint = checkpoint;
            this.supervisor = supervisor;
            this.worker = worker;
        }

        @Override
        public void run() {
            try {
                // The checks and the entered flag are taken under mainReturn. The body therefore
                // cannot run before the supervisor has set mainPosted, and it can run at most
                // once.
                synchronized (owner.mainReturn) {
                    if (!SwingUtilities
                            .isEventDispatchThread()
                            || owner.mainBody != this
                            || !owner.mainPosted
                            || !entered.compareAndSet(
                                    false, true)) {
                        throw new IllegalStateException(
                                "Actual original "
                                        + "identity Main "
                                        + "body required");
                    }
                    actualMainThread =
                            Thread.currentThread();
                }
                // The UI callback can run arbitrary code, so the owner's context is compared again
                // right after it returns, and any change fails the run.
                delivery.completed(owner, checkpoint,
                        owner.first.get());
                if (owner.mainBody != this
                        || owner.ui != delivery
                        || owner.checkpoint
                                != checkpoint
                        || owner.supervisor
                                != supervisor
                        || owner.worker != worker) {
                    throw new IllegalStateException(
                            "Actual original "
                                    + "identity Main "
                                    + "context "
                                    + "changed");
                }
                // Marked only after completed returned normally. The observer queued next is what
                // proves that return to the supervisor.
                normalBodyMarker = true;
                returnObserver =
                        new MainReturnObserver(this);
                SwingUtilities.invokeLater(
                        returnObserver);
                returnObserverPostReturned = true;
            } catch (RuntimeException
                    | Error throwable) {
                owner.retain(throwable);
                throw throwable;
            } finally {
                // Always notifies, so a thrown callback still wakes the supervisor, which then
                // sees the retained failure.
                synchronized (owner.mainReturn) {
                    owner.mainReturn.notifyAll();
                }
            }
        }
    }

    // Queued behind the Main body, so it only runs once that body has returned.
    private static final class MainReturnObserver
            implements Runnable {
        /**
         * The body this observer was posted by; run accepts it only if that body still points back
         * to this observer and is still the owner's mainBody.
         */
        private final MainBody original;
        private final AtomicBoolean entered =
                new AtomicBoolean();
        private volatile boolean
                priorBodyReturnObserved;

        private MainReturnObserver(
                MainBody original) {
            this.original = original;
        }

        @Override
        public void run() {
            WindowsHostIdentityInitialization62 owner =
                    original.owner;
            try {
                // Every condition must hold: the same event thread that ran the body, first entry,
                // the same body flagged normal and its observer post completed, and main still
                // marked posted.
                if (!SwingUtilities
                        .isEventDispatchThread()
                        || Thread.currentThread()
                                != original
                                        .actualMainThread
                        || !entered.compareAndSet(
                                false, true)
                        || owner.mainBody != original
                        || original.returnObserver
                                != this
                        || !original.normalBodyMarker
                        || !original
                                .returnObserverPostReturned
                        || !owner.mainPosted) {
                    throw held();
                }
                owner.requireCurrent();
                owner.requireNormalPhases();
                // The owner's context must be unchanged since the body was built, and the worker
                // must have been joined and returned.
                if (owner.ui != original.delivery
                        || owner.checkpoint
                                != original
                                        .checkpoint
                        || owner.supervisor
                                != original.supervisor
                        || owner.worker
                                != original.worker
                        || !owner.workerJoined
                        || !owner.workerReturned) {
                    throw held();
                }
                priorBodyReturnObserved = true;
                // Setting mainReturned here, not in the body, is what releases the supervisor's
                // wait.
                owner.mainReturned = true;
            } catch (Exception error) {
                owner.retain(error);
            } catch (Error error) {
                owner.retain(error);
                throw error;
            } finally {
                synchronized (owner.mainReturn) {
                    owner.mainReturn.notifyAll();
                }
            }
        }
    }

    /**
     * Event-thread runnable that asks the UI to confirm the preview. It is built on the worker and
     * posted once.
     */
    private static final class DecisionBody
            implements Runnable {
        private final WindowsHostIdentityInitialization62 owner;
        private final Ui delivery;
        private final Preview preview;
        private final Thread originalWorker;
        private final AtomicBoolean entered =
                new AtomicBoolean();
        private volatile boolean normalBodyMarker;
        private volatile boolean returnObserverPostReturned;
        private volatile Thread actualMainThread;
        private volatile DecisionReturnObserver
                returnObserver;

        /**
         * Must be built on the owner's worker thread with the owner's current ui and preview.
         */
        private DecisionBody(
                WindowsHostIdentityInitialization62 owner,
                Ui delivery,
                Preview preview,
                Thread originalWorker) throws IOException {
            if (Thread.currentThread()
                    != originalWorker
                    || owner.worker != originalWorker
                    || owner.ui != delivery
                    || owner.preview != preview) {
                throw held();
            }
            this.owner = owner;
            this.delivery = delivery;
            this.preview = preview;
            this.originalWorker = originalWorker;
        }

        @Override
        public void run() {
            try {
                synchronized (owner.mainReturn) {
                    if (!SwingUtilities
                            .isEventDispatchThread()
                            || owner.decisionBody
                                    != this
                            || !owner.decisionPosted
                            || !entered.compareAndSet(
                                    false, true)
                            || owner.ui != delivery
                            || owner.preview != preview
                            || owner.worker
                                    != originalWorker) {
                        throw held();
                    }
                    actualMainThread =
                            Thread.currentThread();
                }
                owner.requireCurrent();
                // The UI answer is stored unchanged. requireCurrent before and after the call
                // means that a withdrawal or failure during confirm fails the run instead of
                // letting the answer be used.
                owner.confirmed = delivery.confirm(owner,
                        preview);
                owner.requireCurrent();
                normalBodyMarker = true;
                returnObserver =
                        new DecisionReturnObserver(this);
                SwingUtilities.invokeLater(
                        returnObserver);
                returnObserverPostReturned = true;
            } catch (Exception error) {
                // Unlike MainBody, ordinary exceptions are only retained, not rethrown on the
                // event thread; Errors are still rethrown.
                owner.retain(error);
            } catch (Error error) {
                owner.retain(error);
                throw error;
            } finally {
                synchronized (owner.mainReturn) {
                    owner.mainReturn.notifyAll();
                }
            }
        }
    }

    /**
     * Runs on the event thread after DecisionBody.run has returned, because the body queues it.
     * Only then is decisionReturned set, which releases the worker.
     */
    private static final class DecisionReturnObserver
            implements Runnable {
        private final DecisionBody original;
        private final AtomicBoolean entered =
                new AtomicBoolean();
        private volatile boolean
                priorBodyReturnObserved;

        private DecisionReturnObserver(
                DecisionBody original) {
            this.original = original;
        }

        @Override
        public void run() {
            WindowsHostIdentityInitialization62 owner =
                    original.owner;
            try {
                if (!SwingUtilities
                        .isEventDispatchThread()
                        || Thread.currentThread()
                                != original
                                        .actualMainThread
                        || !entered.compareAndSet(
                                false, true)
                        || owner.decisionBody
                                != original
                        || original.returnObserver
                                != this
                        || !original.normalBodyMarker
                        || !original
                                .returnObserverPostReturned
                        || !owner.decisionPosted
                        || owner.ui != original.delivery
                        || owner.preview
                                != original.preview
                        || owner.worker
                                != original
                                        .originalWorker) {
                    throw held();
                }
                // Also requires that the status phase is still acknowledged as normal.
                owner.requireCurrent();
                original.preview.phase
                        .requireNormal();
                priorBodyReturnObserved = true;
                owner.decisionReturned = true;
            } catch (Exception error) {
                owner.retain(error);
            } catch (Error error) {
                owner.retain(error);
                throw error;
            } finally {
                synchronized (owner.mainReturn) {
                    owner.mainReturn.notifyAll();
                }
            }
        }
    }

    /**
     * Each exchange gets a new Phase created on the worker. Registering it here means
     * requireNormalPhases will later fail the run if the phase was never acknowledged.
     */
    private Phase phase() throws IOException {
        requireWorker();
        Phase phase = new Phase();
        phases.add(phase);
        return phase;
    }

    /**
     * One HTTP request and response, with a 15-second budget from creation and flags for each
     * resource step. The phase counts as normal only after output was closed, input was read to
     * EOF and closed, the connection was disconnected and exchange returned.
     */
    private final class Phase {
        private final Thread original =
                Thread.currentThread();
        private final long began = System.nanoTime();
        private HttpURLConnection connection;
        private OutputStream originalOutput;
        private InputStream originalInput;
        private boolean outputClosed;
        private boolean inputEof;
        private boolean inputClosed;
        private boolean disconnected;
        private boolean returned;
        private boolean normalAcknowledged;
        private Throwable failure;

        Map<String, Object> exchange(String method,
                String path,
                Map<String, Object> payload,
                boolean authenticated)
                throws Exception {
            // Only the four known paths are allowed: GET without a body only for the profile, and
            // POST with a body only for the others. Example: a GET to the status path or a POST to
            // the profile path is refused before any connection is opened.
            boolean allowed = Set.of(
                    "/api/v1/" + "companies/onboarding/"
                            + "profile",
                    "/api/v1/" + "hosts/"
                            + "identity-upgrade/status",
                    "/api/v1/" + "hosts/"
                            + "identity-upgrade/prepare",
                    "/api/v1/" + "hosts/"
                            + "identity-upgrade/execute")
                    .contains(path)
                    && ("GET".equals(method)
                            && payload == null
                            && path.endsWith("/profile")
                            || "POST".equals(method)
                                    && payload != null
                                    && !path.endsWith(
                                            "/profile"));
            if (!allowed) {
                throw held();
            }
            try {
                phaseBudget();
                connection =
                        (HttpURLConnection) new URL(
                                base + path)
                                .openConnection();
                phaseBudget();
                // No redirects, no caches, and connect and read timeouts of 8 seconds; phaseBudget
                // can shrink the read timeout further.
                connection.setInstanceFollowRedirects(
                        false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setRequestMethod(method);
                // Every request carries the account bearer token and an empty Cookie header. Only
                // authenticated calls add the host credential header.
                connection.setRequestProperty(
                        "Authorization",
                        "Bearer " + account);
                connection.setRequestProperty(
                        "Cookie", "");
                connection.setRequestProperty(
                        "Accept", "application/json");
                if (authenticated) {
                    connection.setRequestProperty(
                            "X-Front-Support-Host-"
                                    + "Credential",
                            credential);
                }
                // Request bodies are limited to 32 KiB and sent with a fixed length. The byte
                // array is zeroed afterward whether or not sending succeeded.
                if (payload != null) {
                    byte[] request = PortalClient.Json
                            .write(payload)
                            .getBytes(
                                    StandardCharsets.UTF_8);
                    try {
                        if (request.length
                                > 32 * 1024) {
                            throw held();
                        }
                        connection.setDoOutput(true);
                        connection
                                .setFixedLengthStreamingMode(
                                        request.length);
                        connection.setRequestProperty(
                                "Content-Type",
                                "application/json; "
                                        + "charset=utf-8");
                        originalOutput =
                                connection
                                        .getOutputStream();
                        try (OutputStream stream =
                                originalOutput) {
                            phaseBudget();
                            stream.write(request);
                            phaseBudget();
                        }
                        outputClosed = true;
                    } finally {
                        Arrays.fill(request,
                                (byte) 0);
                    }
                } else {
                    outputClosed = true;
                }
                phaseBudget();
                // Every status code is read. Non-200 responses are parsed too and then turned into
                // a PortalException below.
                int status =
                        connection.getResponseCode();
                phaseBudget();
                String contentType =
                        connection.getContentType();
                // getContentLengthLong returns -1 when the length is unknown, which passes this
                // test, so the read loop enforces the 64 KiB cap itself. The lowercased content
                // type must be application/json, optionally with a utf-8 charset:
                // "application/json; charset=UTF-8" passes and "text/plain" fails.
                if (connection
                        .getContentLengthLong()
                        > 64 * 1024
                        || contentType == null
                        || !contentType
                                .toLowerCase(Locale
                                        .ROOT)
                                .matches(
                                        "application/json"
                                                + "(?:\\s*;\\s*"
                                                + "charset\\s*="
                                                + "\\s*utf-8)?")) {
                    throw held();
                }
                // Non-200 codes are read from the error stream; a missing stream is refused.
                originalInput = status == 200
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                if (originalInput == null) {
                    throw held();
                }
                byte[] bytes;
                try (InputStream stream =
                        originalInput;
                        ByteArrayOutputStream out =
                                new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    while (true) {
                        phaseBudget();
                        int read = stream.read(chunk);
                        phaseBudget();
                        if (read == -1) {
                            inputEof = true;
                            break;
                        }
                        // The size test is written as out.size() > 65536 - read so the sum cannot
                        // overflow. Example: with 63,000 bytes held and 2,048 read, 63,000 is not
                        // above 63,488, so the bytes are written (65,048 total). The next
                        // 2,048-byte read fails because 65,048 exceeds 63,488.
                        if (read < 0
                                || out.size()
                                        > 64 * 1024
                                                - read) {
                            throw held();
                        }
                        out.write(chunk, 0, read);
                    }
                    bytes = out.toByteArray();
                }
                inputClosed = true;
                Map<String, Object> parsed;
                // Decoding reports malformed or unmappable UTF-8 instead of replacing it. The raw
                // bytes are zeroed even if parsing fails.
                try {
                    parsed = WindowsHostMoveProtocol61
                            .object(
                                    PortalClient.Json
                                            .parseStrict(
                                                    StandardCharsets.UTF_8
                                                            .newDecoder()
                                                            .onMalformedInput(
                                                                    CodingErrorAction.REPORT)
                                                            .onUnmappableCharacter(
                                                                    CodingErrorAction.REPORT)
                                                            .decode(
                                                                    ByteBuffer
                                                                            .wrap(bytes))
                                                            .toString()));
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
                // The error code depends on the path. The default arm cannot be reached, because
                // path was already limited to these four.
                if (status != 200) {
                    throw new PortalClient
                            .PortalException(
                        status,
                        "Original identity metadata "
                                + "request denied",
                        switch (path) {
                            case "/api/v1/"
                                    + "companies/"
                                    + "onboarding/"
                                    + "profile"
                                    -> "WINDOWS_IDENTITY_PROFILE";
                            case "/api/v1/" + "hosts/"
                                    + "identity-upgrade/"
                                    + "status"
                                    -> "WINDOWS_IDENTITY_STATUS";
                            case "/api/v1/" + "hosts/"
                                    + "identity-upgrade/"
                                    + "prepare"
                                    -> "WINDOWS_IDENTITY_PREPARE";
                            case "/api/v1/" + "hosts/"
                                    + "identity-upgrade/"
                                    + "execute"
                                    -> "WINDOWS_IDENTITY_EXECUTE";
                            default
                                    -> throw held();
                        });
                }
                phaseBudget();
                returned = true;
                return parsed;
            } catch (Exception | Error error) {
                // Records the failure on the phase, which makes phaseBudget and requireNormal
                // reject it from then on, and on the owner.
                failure = error;
                retain(error);
                throw error;
            } finally {
                // Disconnects whenever a connection was opened. A disconnect failure becomes the
                // thrown error only if nothing failed earlier; otherwise it is attached to the
                // earlier failure as suppressed.
                if (connection != null) {
                    try {
                        connection.disconnect();
                        disconnected = true;
                    } catch (RuntimeException
                            | Error error) {
                        if (failure == null) {
                            failure = error;
                            retain(error);
                            throw error;
                        }
                        if (failure != error) {
                            failure.addSuppressed(error);
                        }
                    }
                }
            }
        }

        // Also shrinks the read timeout to what is left of the phase budget.
        private void phaseBudget()
                throws IOException {
            // Also requires the worker thread that created the phase, no recorded failure and an
            // unchanged base URL. Example: at 10 s elapsed, the read timeout becomes min(8000,
            // 5000) = 5000 ms; at 14.9995 s, the division gives 0, which is raised to 1 ms.
            requireWorker();
            long elapsed = System.nanoTime()
                    - began;
            if (Thread.currentThread() != original
                    || failure != null
                    || !base.equals(
                            portal.baseUrl())
                    || elapsed < 0L
                    || elapsed
                            >= 15_000_000_000L) {
                throw held();
            }
            if (connection != null) {
                connection.setReadTimeout((int)
                        Math.max(1L,
                                Math.min(8_000L,
                                        (15_000_000_000L
                                                - elapsed)
                                                / 1_000_000L)));
            }
        }

        /**
         * Called by the worker after the response has passed its protocol check. It can succeed
         * once, only if every resource flag is set and the 15-second budget has not run out.
         */
        private void acknowledgeOriginalNormal()
                throws IOException {
            phaseBudget();
            if (normalAcknowledged
                    || failure != null
                    || !outputClosed
                    || !inputEof
                    || !inputClosed
                    || !disconnected
                    || !returned) {
                throw held();
            }
            normalAcknowledged = true;
        }

        /**
         * The same state test without the budget or thread checks, so the supervisor and the event
         * thread can call it later.
         */
        private void requireNormal()
                throws IOException {
            if (!normalAcknowledged
                    || failure != null
                    || !outputClosed
                    || !inputEof
                    || !inputClosed
                    || !disconnected
                    || !returned) {
                throw held();
            }
        }
    }

    /**
     * Fails if any exchange so far was not acknowledged, including one that threw.
     */
    private void requireNormalPhases()
            throws IOException {
        for (Phase phase : phases) {
            phase.requireNormal();
        }
    }

    /**
     * Gate called before and after almost every step on all threads. It throws when withdrawn,
     * after any retained failure, when originalCurrent answers false, when the base URL or device
     * id has changed, or when the reservation is no longer current before release.
     */
    private void requireCurrent()
            throws IOException {
        if (withdrawn.get()
                || first.get() != null
                || !originalCurrent
                        .getAsBoolean()
                || !base.equals(portal.baseUrl())
                || !device.equals(host.deviceId())
                || (!releaseReturned
                        && !reservation
                                .currentOriginalMetadata59())) {
            throw held();
        }
    }

    /**
     * Adds that the caller is the worker thread and has not been interrupted, so an interrupt is
     * noticed at the next check even if no blocking call reacted to it.
     */
    private void requireWorker()
            throws IOException {
        requireCurrent();
        if (Thread.currentThread() != worker
                || Thread.currentThread()
                        .isInterrupted()) {
            throw held();
        }
    }

    /**
     * Example: with observed at T, a call at T+239 s passes, and one at T+240 s throws.
     */
    private void budget(long observed)
            throws IOException {
        long elapsed = System.nanoTime()
                - observed;
        if (elapsed < 0L
                || elapsed >= 240_000_000_000L) {
            throw held();
        }
    }

    /**
     * Keeps only the first non-null failure; later ones are dropped.
     */
    private void retain(Throwable throwable) {
        if (throwable != null) {
            first.compareAndSet(null, throwable);
        }
    }

    void withdraw() {
        withdrawn.set(true);
    }

    /**
     * Lets the UI fail the run from outside. A null argument throws NullPointerException before
     * anything is recorded.
     */
    void rejectDecision(Throwable throwable) {
        retain(Objects.requireNonNull(throwable));
    }

    Throwable failure() {
        return first.get();
    }

    /**
     * True only when every step of the normal path has completed, no failure was retained and the
     * supervisor thread has terminated. A declined run can also satisfy this.
     */
    boolean originalReturned() {
        return normalCompleted
                && releaseReturned
                && supervisorStarted
                && workerStarted
                && workerReturned
                && workerJoined
                && mainPosted
                && mainReturned
                && supervisorReturned
                && first.get() == null
                && supervisor != null
                && !supervisor.isAlive()
                && supervisor.getState()
                        == Thread.State.TERMINATED;
    }

    /**
     * Reports a checkpoint only while it is still the owner's current one and no failure has been
     * retained.
     */
    boolean hasCheckpoint() {
        return checkpoint != null
                && checkpoint.belongsTo(this);
    }

    @Override
    public String toString() {
        return "OriginalIdentityOnly62[retained,"
                + "metadata-only,redacted]";
    }

    private static String token(String value)
            throws IOException {
        return WindowsRegisteredHostProtocol61
                .canonicalBytes(value, 32);
    }

    private static String digest(String value)
            throws IOException {
        return WindowsHostIdentityInitializationProtocol62
                .digestBytes(value.getBytes(
                        StandardCharsets.UTF_8));
    }

    /**
     * Copies the top-level entries, in order, into an unmodifiable map. Nested maps or lists are
     * shared, not copied.
     */
    private static Map<String, Object> freeze(
            Map<String, Object> value) {
        return Collections.unmodifiableMap(
                new LinkedHashMap<>(value));
    }

    /**
     * Every refusal in this class uses the protocol's shared IOException.
     */
    private static IOException held() {
        return WindowsHostIdentityInitializationProtocol62
                .held();
    }

    // DPAPI-protected, write-once record of each identity-only stage, guarded by a file lock.
    private static final class Journal {
        private final WindowsHostIdentityInitialization62 owner;
        private final Path directory;
        /**
         * Sealing and unsealing use the same label string that hasIncompleteOrUnknown passes when
         * it builds its own protector for the startup scan.
         */
        private final WindowsSessionStore.Protector protector =
                WindowsSessionStore
                        .dpapiProtector("Front "
                                + "Support original "
                                + "identity-only62");
        /**
         * Every channel and stream opened while writing or reading stages. Each is closed by its
         * own try-with-resources where it is used.
         */
        private final List<Closeable> files =
                new ArrayList<>();
        /**
         * In-memory image of each stage as written. It enforces write-once and is compared against
         * the files when stage 04 is prepared.
         */
        private final Map<String, Map<String, Object>>
                originalStageImages =
                        new LinkedHashMap<>();
        private FileChannel lockChannel;
        private FileLock lock;
        private boolean pendingAcknowledged;
        private boolean closeClaimed;
        private boolean closeReturned;

        /**
         * Must run on the worker. It refuses to start if an earlier owned-host upgrade journal or
         * any incomplete identity-only journal exists. It then creates the directory, rejects a
         * symbolic link and takes a non-blocking lock on the lock file; tryLock returns null when
         * another process holds it.
         */
        private Journal(WindowsHostIdentityInitialization62 owner)
                throws Exception {
            this.owner = owner;
            owner.requireWorker();
            directory = directory();
            owner.journal = this;
            if (WindowsOwnedHostUpgrade59
                    .hasJournalOrUnknown59()
                    || WindowsHostIdentityInitialization62
                            .hasIncompleteOrUnknown()) {
                throw held();
            }
            Files.createDirectories(directory);
            if (Files.isSymbolicLink(directory)
                    || !Files.isDirectory(directory,
                            LinkOption.NOFOLLOW_LINKS)) {
                throw held();
            }
            lockChannel = FileChannel.open(
                    directory.resolve(
                            "identity-only-original.lock"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            lock = lockChannel.tryLock();
            if (lock == null) {
                throw held();
            }
        }

        /**
         * Stage 00 records which device, upgrade, key, company, authorization version and status
         * snapshot the confirmed upgrade is for, with the account and credential stored only as
         * digests. pendingAcknowledged is set after the write succeeds, and
         * Challenge.requireOriginal needs it.
         */
        private void pending(Preview preview)
                throws Exception {
            owner.requireWorker();
            if (owner.preview != preview
                    || !owner.confirmed) {
                throw held();
            }
            LinkedHashMap<String, Object> fields =
                    new LinkedHashMap<>();
            fields.put("schema", 1L);
            fields.put("deviceId", owner.device);
            fields.put("upgradeId", owner.upgrade);
            fields.put("accountSessionHash",
                    digest(owner.account));
            fields.put("credentialHash",
                    digest(owner.credential));
            fields.put("identityKeyHash",
                    owner.key.keyHash());
            fields.put("selectedIntentCompanyId",
                    owner.selectedIntentCompany);
            fields.put("authorizationVersion",
                    owner.version);
            fields.put("state",
                    "ORIGINAL_IDENTITY_ONLY_PENDING");
            fields.put("identityPublicKey",
                    owner.key.publicKey());
            fields.put("statusSnapshot",
                    preview.fields);
            fields.put("actorEmail", owner.email);
            append("00-pending", fields);
            pendingAcknowledged = true;
        }

        /**
         * The five stage names in write order. append refuses any other name, and the startup
         * file-name pattern accepts the same five.
         */
        private static final Set<String> STAGES =
                Set.of("00-pending", "01-prepared",
                        "02-proof",
                        "03-identity-only-receipt",
                        "04-original-normal");

        private void append(String stage,
                Map<String, Object> fields)
                throws Exception {
            if (!STAGES.contains(stage)) {
                throw held();
            }
            owner.requireCurrent();
            if (lock == null || !lock.isValid()
                    || closeClaimed) {
                throw held();
            }
            Map<String, Object> immutable =
                    freeze(fields);
            // The image is recorded before the file is written, so a failed write still blocks a
            // second attempt at the same stage.
            if (originalStageImages.putIfAbsent(
                    stage, immutable) != null) {
                throw held();
            }
            byte[] payload = PortalClient.Json
                    .write(fields)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] sealed = null;
            try {
                // Plaintext JSON must be 1 byte to 64 KiB and the sealed form at most 128 KiB, the
                // same limits readOriginal applies.
                if (payload.length < 1
                        || payload.length > 64 * 1024) {
                    throw held();
                }
                sealed = protector.protect(payload);
                if (sealed == null || sealed.length < 1
                        || sealed.length > 128 * 1024) {
                    throw held();
                }
                Path destination =
                        directory.resolve(
                                "identityonly62-"
                                        + owner.device
                                        + "-" + owner.upgrade
                                        + "-" + stage
                                        + ".dpapi");
                // CREATE_NEW makes the open fail if the stage file already exists on disk, so even
                // a file left by another run is never overwritten.
                FileChannel channel = FileChannel.open(
                        destination,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS);
                files.add(channel);
                try (FileChannel stream = channel) {
                    ByteBuffer bytes =
                            ByteBuffer.wrap(sealed);
                    while (bytes.hasRemaining()) {
                        stream.write(bytes);
                    }
                    // force(true) flushes both content and metadata to the storage device before
                    // the stage counts as written.
                    stream.force(true);
                }
                // The file is read back, unsealed and parsed, and must equal the fields that were
                // written.
                if (!fields.equals(
                        readOriginal(destination))) {
                    throw held();
                }
            } finally {
                Arrays.fill(payload, (byte) 0);
                if (sealed != null) {
                    Arrays.fill(sealed, (byte) 0);
                }
            }
        }

        /**
         * Supervisor-only final stage, allowed only after the Main body and its observer have
         * returned and the checkpoint still belongs to the owner.
         */
        private void acknowledgeOriginalNormalMetadata()
                throws Exception {
            if (Thread.currentThread()
                    != owner.supervisor
                    || !owner.workerJoined
                    || !owner.workerReturned
                    || !owner.mainReturned
                    || owner.mainBody == null
                    || !owner.mainBody
                            .normalBodyMarker
                    || !owner.mainBody
                            .returnObserverPostReturned
                    || owner.mainBody
                            .returnObserver == null
                    || !owner.mainBody
                            .returnObserver
                            .priorBodyReturnObserved
                    || owner.checkpoint == null
                    || !owner.checkpoint
                            .belongsTo(owner)) {
                throw held();
            }
            LinkedHashMap<String, Object> normal =
                    new LinkedHashMap<>();
            normal.put("schema", 1L);
            normal.put("deviceId", owner.device);
            normal.put("upgradeId", owner.upgrade);
            normal.put("credentialHash",
                    digest(owner.credential));
            normal.put("identityKeyHash",
                    owner.key.keyHash());
            normal.put("authorizationVersion",
                    owner.version);
            normal.put("selectedIntentCompanyId",
                    owner.selectedIntentCompany);
            normal.put("state",
                    "DATED_IDENTITY_ONLY_NORMAL_METADATA_NOT_READY");
            // Four receipt fields are copied into the normal record by name.
            for (String field : new String[] {
                    "challengeId", "requestDigest",
                    "companyIntentRevision",
                    "actorAccountId"}) {
                normal.put(field,
                        owner.checkpoint.fields
                                .get(field));
            }
            LinkedHashMap<String, Map<String, Object>>
                    files = new LinkedHashMap<>();
            // Stages 00 to 03 are read again from disk and must match the images kept when they
            // were written.
            for (String stage : List.of(
                    "00-pending", "01-prepared",
                    "02-proof",
                    "03-identity-only-receipt")) {
                Map<String, Object> image =
                        readOriginal(directory.resolve(
                                "identityonly62-"
                                        + owner.device
                                        + "-"
                                        + owner.upgrade
                                        + "-" + stage
                                        + ".dpapi"));
                if (!image.equals(
                        originalStageImages.get(stage))) {
                    throw held();
                }
                files.put(stage, image);
            }
            // Cross-checks the files against the live objects: the preview snapshot and public key
            // against stage 00, the challenge against 01, and the checkpoint against 03.
            if (!owner.preview.fields.equals(
                    files.get("00-pending")
                            .get("statusSnapshot"))
                    || !owner.key.publicKey()
                            .equals(
                                    files.get("00-pending")
                                            .get("identityPublicKey"))
                    || !owner.challenge.fields.equals(
                            files.get("01-prepared"))
                    || !owner.checkpoint.fields.equals(
                            files.get(
                                    "03-identity-only-receipt"))) {
                throw held();
            }
            WindowsIdentityJournalValues62
                    .validate(
                            files.get("00-pending"),
                            files.get("01-prepared"),
                            files.get("02-proof"),
                            files.get(
                                    "03-identity-only-receipt"),
                            normal, owner.device,
                            owner.upgrade,
                            System.currentTimeMillis());
            // Stage 04 is written only after the full validation passes. The startup scan requires
            // all five stages of every upgrade it finds.
            append("04-original-normal", normal);
        }

        /**
         * May run once. It releases the lock and closes its channel but leaves the lock file and
         * the stage files on disk; the startup scan skips the lock file and validates the stages.
         */
        private void closeOriginal() throws IOException {
            if (closeClaimed) {
                throw held();
            }
            closeClaimed = true;
            if (lock != null) {
                lock.release();
            }
            if (lockChannel != null) {
                lockChannel.close();
            }
            closeReturned = true;
        }

        /**
         * Reads with readNBytes(limit + 1), so a file that grew past 128 KiB after the size check
         * is still caught by the length test below.
         */
        private Map<String, Object> readOriginal(
                Path source) throws Exception {
            owner.requireCurrent();
            if (!Files.isRegularFile(source,
                    LinkOption.NOFOLLOW_LINKS)
                    || Files.size(source) < 1
                    || Files.size(source)
                            > 128 * 1024) {
                throw held();
            }
            InputStream stream = Files.newInputStream(
                    source, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS);
            files.add(stream);
            byte[] sealed;
            byte[] plain = null;
            try (InputStream input = stream) {
                sealed = input.readNBytes(
                        128 * 1024 + 1);
            }
            try {
                if (sealed.length < 1
                        || sealed.length > 128 * 1024) {
                    throw held();
                }
                plain = protector.unprotect(sealed);
                if (plain == null || plain.length < 1
                        || plain.length > 64 * 1024) {
                    throw held();
                }
                String json = StandardCharsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(
                                CodingErrorAction.REPORT)
                        .onUnmappableCharacter(
                                CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(plain))
                        .toString();
                // requireCurrent runs before reading and again after decoding, so a run that
                // failed in between stops using the data.
                owner.requireCurrent();
                return WindowsHostMoveProtocol61
                        .object(PortalClient.Json
                                .parseStrict(json));
            } finally {
                Arrays.fill(sealed, (byte) 0);
                if (plain != null) {
                    Arrays.fill(plain, (byte) 0);
                }
            }
        }

        /**
         * Uses LOCALAPPDATA, or user.home plus AppData/Local when that variable is unset or blank,
         * then fixed subfolders. The result is absolute and normalized.
         */
        private static Path directory() {
            String local = System.getenv(
                    "LOCALAPPDATA");
            Path root = local == null
                    || local.isBlank()
                    ? Path.of(
                            System.getProperty(
                                    "user.home"),
                            "AppData", "Local")
                    : Path.of(local);
            return root.resolve("Front Support")
                    .resolve("Host")
                    .resolve(
                            "original-identity-only62")
                    .toAbsolutePath().normalize();
        }

        /**
         * Startup variant used by hasIncompleteOrUnknown. It has no owner checks, but it tracks
         * every open, read and close in a StartupFileRead62 so the scan can require that each one
         * finished.
         */
        private static Map<String, Object> read(
                WindowsSessionStore.Protector
                        protector,
                Path source) throws Exception {
            if (!Files.isRegularFile(source,
                    LinkOption.NOFOLLOW_LINKS)
                    || Files.size(source) < 1
                    || Files.size(source)
                            > 128 * 1024) {
                throw held();
            }
            StartupFileRead62 record =
                    new StartupFileRead62(source);
            startupFiles62.add(record);
            byte[] sealed;
            byte[] plain = null;
            record.openAttempted = true;
            record.input = Files.newInputStream(
                    source, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS);
            record.openReturned = true;
            try (InputStream input = record.input) {
                sealed = input.readNBytes(
                        128 * 1024 + 1);
                record.readReturned = true;
            }
            record.closeReturned = true;
            try {
                plain = protector.unprotect(sealed);
                if (plain == null || plain.length < 1
                        || plain.length > 64 * 1024) {
                    throw held();
                }
                return WindowsHostMoveProtocol61
                        .object(PortalClient.Json
                                .parseStrict(
                                        StandardCharsets.UTF_8
                                                .newDecoder()
                                                .onMalformedInput(
                                                        CodingErrorAction.REPORT)
                                                .onUnmappableCharacter(
                                                        CodingErrorAction.REPORT)
                                                .decode(
                                                        ByteBuffer
                                                                .wrap(plain))
                                                .toString()));
            } finally {
                Arrays.fill(sealed, (byte) 0);
                if (plain != null) {
                    Arrays.fill(plain, (byte) 0);
                }
            }
        }
    }

    /**
     * Static state used only by hasIncompleteOrUnknown and the Journal.read it calls, so the
     * synchronized scan guards both.
     */
    private static final List<StartupFileRead62>
            startupFiles62 = new ArrayList<>();
    /**
     * Once any scan has failed, this stays set and every later scan answers true without looking
     * at the disk.
     */
    private static Throwable startupFailure62;

    /**
     * Progress flags for one startup read. openAttempted is set before the open, so a failure
     * during the open leaves openReturned false.
     */
    private static final class StartupFileRead62 {
        final Path path;
        InputStream input;
        boolean openAttempted;
        boolean openReturned;
        boolean readReturned;
        boolean closeReturned;

        StartupFileRead62(Path path) {
            this.path = path;
        }
    }

    // True unless every identity-only journal on disk is a complete, valid stage sequence.
    static synchronized boolean
            hasIncompleteOrUnknown() {
        if (startupFailure62 != null) {
            return true;
        }
        try {
            Path directory = Journal.directory();
            // No directory means no journal has been written, so nothing is incomplete.
            if (!Files.exists(directory,
                    LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            if (Files.isSymbolicLink(directory)
                    || !Files.isDirectory(
                            directory,
                            LinkOption.NOFOLLOW_LINKS)) {
                return true;
            }
            WindowsSessionStore.Protector protector =
                    WindowsSessionStore
                            .dpapiProtector("Front "
                                    + "Support original "
                                    + "identity-only62");
            Set<String> upgrades = new HashSet<>();
            int count = 0;
            try (DirectoryStream<Path> stream =
                    Files.newDirectoryStream(
                            directory)) {
                for (Path child : stream) {
                    // More than 1024 entries, or any name other than the lock file and the exact
                    // stage pattern, counts as unknown.
                    if (++count > 1024) {
                        return true;
                    }
                    String name =
                            child.getFileName()
                                    .toString();
                    if (name.equals(
                            "identity-only-original.lock")) {
                        continue;
                    }
                    if (!name.matches(
                            "identityonly62-[0-9]"
                                    + "{9}-[0-9a-f-]"
                                    + "{36}-(?:00-pending|"
                                    + "01-prepared|02-proof|"
                                    + "03-identity-only-receipt|"
                                    + "04-original-normal)"
                                    + "\\.dpapi")) {
                        return true;
                    }
                    // The offset is 15 characters of prefix, plus 10 for the nine device digits
                    // and their dash, plus 36 for the upgrade id, giving 61. The dash before the
                    // stage name sits there, and the text before it is the per-upgrade prefix that
                    // groups the five stage files.
                    int separator = name.indexOf("-",
                            "identityonly62-"
                                    .length()
                                    + "123456789-"
                                            .length()
                                    + 36);
                    if (separator < 0) {
                        return true;
                    }
                    upgrades.add(name.substring(0,
                            separator));
                }
            }
            // For each upgrade group, the device id is the first nine characters and the upgrade
            // id follows the dash. An id that parses as a UUID but prints back differently marks
            // the group unknown, and one that fails to parse throws into the catch below.
            for (String upgradePrefix : upgrades) {
                String ids = upgradePrefix
                        .substring("identityonly62-"
                                .length());
                String deviceId = ids.substring(0, 9);
                String upgradeId = ids.substring(10);
                WindowsRegisteredHostProtocol61
                        .canonicalDevice(deviceId);
                if (!UUID.fromString(upgradeId)
                        .toString()
                        .equals(upgradeId)) {
                    return true;
                }
                // All five stage files must exist and pass validation. A missing or unreadable
                // file throws, and the catch below turns that into a lasting true.
                Map<String, Object> pending =
                        Journal.read(protector,
                                directory.resolve(
                                        upgradePrefix
                                                + "-00-pending.dpapi"));
                Map<String, Object> normal =
                        Journal.read(protector,
                                directory.resolve(
                                        upgradePrefix
                                                + "-04-original-normal.dpapi"));
                WindowsIdentityJournalValues62
                        .validate(pending,
                                Journal.read(protector,
                                        directory.resolve(
                                                upgradePrefix
                                                        + "-01-prepared.dpapi")),
                                Journal.read(protector,
                                        directory.resolve(
                                                upgradePrefix
                                                        + "-02-proof.dpapi")),
                                Journal.read(protector,
                                        directory.resolve(
                                                upgradePrefix
                                                        + "-03-identity-only-receipt.dpapi")),
                                normal, deviceId,
                                upgradeId,
                                System
                                        .currentTimeMillis());
            }
            // Every startup read must have opened, read and closed its file. The list is cleared
            // only when the scan passes.
            for (StartupFileRead62 record
                    : startupFiles62) {
                if (!record.openReturned
                        || !record.readReturned
                        || !record.closeReturned) {
                    return true;
                }
            }
            startupFiles62.clear();
            return false;
        } catch (Exception
                | LinkageError error) {
            // LinkageError is caught along with Exception, so a class-loading failure in the
            // protector or protocol code also counts as unknown instead of escaping, and it is
            // remembered for later calls.
            if (startupFailure62 == null) {
                startupFailure62 = error;
            }
            return true;
        }
    }
}
