/*
 * Runs a one-time, user-confirmed binding of this Windows host to a portal company across three
 * threads: the Swing event thread that calls startOriginal, a supervisor thread running run, and a
 * worker thread running originalWork that does the network and journal work. The worker reads the
 * selected company, posts a preview, hands it to the event thread for a Ui.confirm decision and,
 * if confirmed, walks prepare, signed execute, receipt and cold verification, sealing each stage
 * into a journal file. Every hand-off to the event thread posts a body runnable and then a return
 * observer queued behind it, with mainReturn as the lock and wake-up signal. Any failure is kept
 * in first, and nearly every step re-checks shared flags and identities, so one retained failure
 * or a withdraw call makes later steps throw. After the worker ends, the supervisor reports
 * through Ui.completed, releases the metadata reservation and, when a checkpoint exists, clears
 * the restart hold.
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
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Implements Runnable so the supervisor thread created in startOriginal runs run; an instance is
 * single-use because startOriginal refuses once supervisor is set.
 */
final class WindowsFirstCompanyBinding61 implements Runnable {
    /**
     * Callbacks that this class always runs on the Swing event thread: confirm returns the user's
     * decision on a preview, and completed receives the checkpoint (null when none was made) and
     * the retained failure (null when none).
     */
    interface Ui {
        boolean confirm(WindowsFirstCompanyBinding61 owner, Preview preview);
        void completed(WindowsFirstCompanyBinding61 owner, Checkpoint checkpoint,
                       Throwable failure);
    }

    private final PortalClient portal;
    private final WindowsHostService host;
    private final WindowsGuestHostStore keys;
    /**
     * Account and bearer hold the canonical form returned by canonicalBytes rather than the raw
     * handles; account goes into the Authorization header and bearer into the host credential
     * header.
     */
    private final String account;
    private final String email;
    private final String bearer;
    private final String device;
    /**
     * Caller-supplied authorization version floor; the preview and scope checks use the larger of
     * this and the host's recorded floor.
     */
    private final long floor;
    private final Preferences preferences;
    private final WindowsHostMoveRestartHold61.Snapshot startup;
    /**
     * Polled by requireCurrent; once it answers false, every later check on any thread fails.
     */
    private final BooleanSupplier current;
    private final Ui ui;
    /**
     * The first failure retained by any thread; once non-null, requireCurrent fails everywhere, so
     * it also acts as the stop signal.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    private final AtomicBoolean withdrawn = new AtomicBoolean();
    /**
     * Lock and wait/notify monitor shared by the supervisor, the worker and the event-thread
     * bodies; each body and observer notifies it in finally so waiters re-check their flags.
     */
    private final Object mainReturn = new Object();
    /**
     * One Phase per HTTP exchange, appended only on the worker thread; requireNormal needs every
     * entry to have finished cleanly.
     */
    private final List<Phase> phases = new ArrayList<>();

    /**
     * Threads and progress flags written on one thread and read on others, hence volatile; none of
     * the flags is ever reset to false.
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
    private volatile boolean normalCompleted;
    /**
     * confirmed holds the Ui decision; the three Entered flags record how far bindOriginal got, so
     * run can reject a state where a stage was entered but no checkpoint exists.
     */
    private boolean confirmed;
    private boolean pendingEntered;
    private boolean prepareEntered;
    private boolean executeEntered;

    /**
     * Objects produced in order by the worker; later stages check that the earlier ones are still
     * these exact instances.
     */
    private WindowsHostService.OwnedMetadataReservation59 reservation;
    private WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key;
    private Journal journal;
    private Preview preview;
    private Challenge challenge;
    private Receipt receipt;
    private WindowsRegisteredHostCold61.Request coldRequest;
    private WindowsRegisteredHostCold61.Result cold;
    private Checkpoint checkpoint;
    private OriginalMainBody originalMainBody;
    private volatile OriginalDecisionBody62 originalDecisionBody62;
    private OriginalMetadataRelease originalMetadataRelease;

    /**
     * Canonicalizes the account, bearer and device values, then rejects with the held IOException
     * a null, blank or over-320-character email, a negative authorization version, a startup
     * snapshot not in preparation, or a device different from the host's current id.
     */
    WindowsFirstCompanyBinding61(PortalClient portal, WindowsHostService host,
            WindowsGuestHostStore keys, String accountHandle,
            String normalizedEmail, String bearerHandle, String registeredDevice,
            long authorizationVersion, Preferences preferences,
            WindowsHostMoveRestartHold61.Snapshot startupSnapshot,
            BooleanSupplier currentRuntime, Ui ui) throws IOException {
        this.portal = Objects.requireNonNull(portal);
        this.host = Objects.requireNonNull(host);
        this.keys = Objects.requireNonNull(keys);
        account = WindowsRegisteredHostProtocol61.canonicalBytes(accountHandle, 32);
        bearer = WindowsRegisteredHostProtocol61.canonicalBytes(bearerHandle, 32);
        device = WindowsRegisteredHostProtocol61.canonicalDevice(registeredDevice);
        if (normalizedEmail == null || normalizedEmail.isBlank()
                || normalizedEmail.length() > 320 || authorizationVersion < 0) {
            throw held();
        }
        email = normalizedEmail;
        floor = authorizationVersion;
        this.preferences = Objects.requireNonNull(preferences);
        this.startup = Objects.requireNonNull(startupSnapshot);
        this.current = Objects.requireNonNull(currentRuntime);
        this.ui = Objects.requireNonNull(ui);
        if (!startupSnapshot.preparation()
                || !registeredDevice.equals(host.deviceId())) {
            throw held();
        }
    }

    /**
     * Must be called on the Swing event thread, and only once: a second call finds supervisor
     * already set and throws.
     */
    void startOriginal() throws IOException {
        if (!SwingUtilities.isEventDispatchThread() || supervisor != null) {
            throw held();
        }
        requireCurrent();
        try {
            supervisor = new Thread(this,
                    "front-support-original-first-company-bind-supervisor61");
            // The supervisor is non-daemon, so the JVM does not exit while the binding is still
            // running.
            supervisor.setDaemon(false);
            supervisor.start();
            // supervisorStarted is set only after start returns; if creating or starting the
            // thread fails, the exception is retained so later requireCurrent calls fail too.
            supervisorStarted = true;
        } catch (RuntimeException | Error exception) {
            retain(exception);
            throw exception;
        }
    }

    @Override
    public void run() {
        // Holds the start time, not an end time; remaining(deadline) fails four minutes later,
        // bounding the join, the result hand-off and the release steps below.
        final long deadline = System.nanoTime();
        try {
            requireCurrent();
            worker = new Thread(this::originalWork,
                    "front-support-original-first-company-bind-work61");
            worker.setDaemon(false);
            worker.start();
            workerStarted = true;
            // Joins in one-second slices so the four-minute limit is checked between slices; the
            // loop ends only once the worker has fully terminated.
            while (worker.isAlive()
                    || worker.getState() != Thread.State.TERMINATED) {
                remaining(deadline);
                worker.join(1_000L);
            }
            // originalWork sets workerReturned even after a caught exception, so it is
            // requireCurrent and requireNormal below that stop a failed worker from going further.
            if (!workerStarted || !workerReturned) throw held();
            workerJoined = true;
            remaining(deadline);
            requireCurrent();
            requireNormal();
            final OriginalMainBody mainBody = new OriginalMainBody(
                    this, checkpoint, supervisor, worker, ui);
            originalMainBody = mainBody;
            // Posting while holding mainReturn means the body, which checks resultPosted under the
            // same lock, can never find it still false.
            synchronized (mainReturn) {
                SwingUtilities.invokeLater(mainBody);
                resultPosted = true;
            }
            // Waits until the return observer sets resultReturned or any thread retains a failure;
            // the one-second timeout lets the four-minute limit be rechecked even if no notify
            // arrives.
            synchronized (mainReturn) {
                while (!resultReturned && first.get() == null) {
                    remaining(deadline);
                    mainReturn.wait(1_000L);
                }
            }
            requireCurrent();
            requireNormal();
            remaining(deadline);
            // Confirms that the result body reached its end, that its observer ran after it, that
            // the journal closed and that a reservation was taken.
            if (!resultPosted || !resultReturned
                    || originalMainBody == null
                    || !originalMainBody.normalBodyMarker
                    || !originalMainBody.observerPostReturned
                    || originalMainBody.observer == null
                    || !originalMainBody.observer.priorBodyReturnObserved
                    || journal == null || !journal.closeReturned
                    || reservation == null) throw held();
            // A run that confirmed or reached any bindOriginal stage must have produced a
            // checkpoint; only a declined preview may finish without one.
            if (checkpoint == null
                    && (confirmed || pendingEntered || prepareEntered
                    || executeEntered)) throw held();
            final WindowsHostService.OwnedMetadataReservation59 source = reservation;
            // The reservation is released on every normal path, with or without a checkpoint,
            // before the restart hold is cleared.
            source.releaseAfterOriginalMetadata59();
            remaining(deadline);
            // Building OriginalMetadataRelease validates all captured facts on this thread and
            // makes Checkpoint.requireForNegativeClear usable; the supplier passed on answers
            // false once a withdrawal, a retained failure or a runtime change has happened.
            if (checkpoint != null) {
                originalMetadataRelease = new OriginalMetadataRelease(
                        this, source, supervisor, worker, originalMainBody, checkpoint);
                WindowsHostMoveRestartHold61.clearAfterFirstBindCheckpoint(
                        preferences, device, startup, checkpoint,
                        () -> !withdrawn.get() && first.get() == null
                                && current.getAsBoolean());
            }
            // Set only after every step above; originalReturned and the finally block both depend
            // on it.
            normalCompleted = true;
        } catch (InterruptedException exception) {
            // The interruption becomes the retained failure, and the interrupt flag is restored
            // for whatever runs after this method.
            retain(exception);
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            retain(exception);
        } catch (Error error) {
            retain(error);
            throw error;
        } finally {
            // When the result body was never posted, or the run did not complete normally, the
            // UI is still told the outcome, with the retained failure and whatever checkpoint
            // exists.
            if (!resultPosted || !normalCompleted) {
                try {
                    SwingUtilities.invokeLater(() -> ui.completed(
                            this, checkpoint, first.get()));
                } catch (RuntimeException | Error exception) {
                    retain(exception);
                }
            }
        }
        // Reached after normal completion or a caught exception, but not after an Error, which is
        // rethrown above.
        supervisorReturned = true;
    }

    /**
     * Worker-thread body: loads the signing identity, takes the metadata reservation and opens the
     * journal, then runs preview, decision and, when confirmed, bindOriginal. Exceptions are
     * retained rather than thrown, Errors are retained and rethrown, and once the journal is open
     * it is closed on every path.
     */
    private void originalWork() {
        try {
            requireWorker();
            key = keys.loadExistingOriginalSigningIdentity59();
            requireWorker();
            reservation = host.reserveOriginalOwnedMetadata59();
            requireWorker();
            journal = new Journal(this);
            // primary keeps the failure from the block so a journal-close failure can be attached
            // to it as suppressed instead of replacing it.
            Throwable primary = null;
            try {
                journal.requireNoPriorFirstBind();
                final String destination = selectedCompany();
                // A fresh request id for this preview; the protocol check below receives it
                // together with the device, destination, key hash and bearer digest.
                final String requestId = UUID.randomUUID().toString();
                final Map<String, Object> previewResponse = post("preview", Map.of(
                        "protocol", "2", "requestId", requestId,
                        "deviceId", device,
                        "destinationCompanyId", destination,
                        "hostIdentityPublicKey", key.publicKey()), true);
                WindowsFirstCompanyBindingProtocol61.preview(
                        previewResponse, requestId, device, destination,
                        key.keyHash(), digest(bearer));
                // Example: a floor of 3 and a recorded floor of 5 need a preview
                // authorizationVersion of at least 5; a value of 4 is rejected.
                if (WindowsFirstCompanyBindingProtocol61.positive(
                        previewResponse, "authorizationVersion") < Math.max(floor,
                        host.recordedOriginalAuthorizationFloor61())) {
                    throw held();
                }
                requireWorker();
                requireNormal();
                // The nanoTime stored here starts the preview's two-minute window, checked both
                // when it is shown and again in bindOriginal.
                preview = new Preview(this, freeze(previewResponse), System.nanoTime());
                final OriginalDecisionBody62 decisionBody =
                        new OriginalDecisionBody62(this, preview, worker, ui);
                originalDecisionBody62 = decisionBody;
                // Same post-under-lock pattern as the result body, so the decision body cannot
                // observe decisionPosted as false.
                synchronized (mainReturn) {
                    SwingUtilities.invokeLater(decisionBody);
                    decisionPosted = true;
                }
                // A separate four-minute limit for the user's decision, measured from when the
                // decision body was posted.
                final long decisionDeadline = System.nanoTime();
                synchronized (mainReturn) {
                    while (!decisionReturned && first.get() == null) {
                        remaining(decisionDeadline);
                        mainReturn.wait(1_000L);
                    }
                }
                requireWorker();
                // The decision counts only if the body ran to its end and its return observer ran
                // after it; a declined preview leaves confirmed false and binding is skipped.
                if (!decisionPosted || !decisionReturned
                        || originalDecisionBody62 == null
                        || !originalDecisionBody62.normalBodyMarker
                        || !originalDecisionBody62.observerPostReturned
                        || originalDecisionBody62.observer == null
                        || !originalDecisionBody62.observer.priorBodyReturnObserved) {
                    throw held();
                }
                if (confirmed) bindOriginal();
            } catch (Exception | Error exception) {
                primary = exception;
                throw exception;
            } finally {
                // Runs even after a failure so the lock is released; a close failure becomes the
                // thrown exception only when nothing else failed.
                try {
                    journal.closeOriginal();
                } catch (Exception | Error exception) {
                    retain(exception);
                    if (primary != null && primary != exception) {
                        primary.addSuppressed(exception);
                    }
                    if (primary == null) throw exception;
                }
            }
            requireWorker();
            if (!journal.closeReturned) throw held();
        } catch (InterruptedException exception) {
            retain(exception);
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            retain(exception);
        } catch (Error error) {
            retain(error);
            throw error;
        }
        // Not reached when an Error is rethrown, so run then finds workerReturned false.
        workerReturned = true;
    }

    /**
     * Reads the selected company from the onboarding profile, which is fetched without the host
     * credential; an empty selection stops the run with the held exception.
     */
    private String selectedCompany() throws Exception {
        final String selected = WindowsHostStartupStatus62.selectedCompany(
                postProfile());
        if (selected.isEmpty()) throw held();
        return selected;
    }

    /**
     * Runs the confirmed binding: pending entry, prepare, signed proof, execute, receipt and cold
     * verification, journaling each result before the next request. Each Entered flag is set just
     * before its stage, so a failure inside that stage still counts as entered.
     */
    private void bindOriginal() throws Exception {
        requireWorker();
        // Fails unless the preview was shown, confirmed and is under two minutes old, measured
        // from when its response arrived.
        preview.requireWorker();
        // The binding id names every journal file of this run and must be set on the journal
        // before append accepts any stage.
        final String binding = UUID.randomUUID().toString();
        journal.binding = binding;
        pendingEntered = true;
        // The pending entry stores a digest of the account value, not the value itself, together
        // with the frozen preview fields.
        journal.append("00-pending", Map.of("schema", 1L, "bindingId", binding,
                "deviceId", device, "actorEmail", email,
                "accountSessionHash", digest(account), "preview", preview.fields,
                "state", "ORIGINAL_FIRST_BIND_PENDING"));
        requireWorker();
        preview.requireWorker();
        // Built as a LinkedHashMap, which unlike Map.of accepts null values, so a selection field
        // missing from the preview is passed on as null rather than failing here.
        final LinkedHashMap<String, Object> preparationRequest =
                new LinkedHashMap<>();
        preparationRequest.put("protocol", "2");
        preparationRequest.put("bindingId", binding);
        preparationRequest.put("deviceId", device);
        preparationRequest.put("destinationCompanyId", preview.destination());
        preparationRequest.put("expectedAuthorizationVersion",
                preview.fields.get("authorizationVersion"));
        preparationRequest.put("expectedSelectionIntentCompanyId",
                preview.fields.get("selectionIntentCompanyId"));
        preparationRequest.put("expectedSelectionIntentRevision",
                preview.fields.get("selectionIntentRevision"));
        preparationRequest.put("hostIdentityPublicKey", key.publicKey());
        preparationRequest.put("acknowledgeFirstCompanyBinding", true);
        prepareEntered = true;
        final Map<String, Object> prepared = post("prepare", preparationRequest, true);
        // preparation checks the response against the preview, binding id, account digest and
        // public key, and returns the canonical text that Challenge later hands to the signer.
        final String canonicalPreparation =
                WindowsFirstCompanyBindingProtocol61.preparation(
                        prepared, preview.fields, binding, digest(account),
                        key.publicKey());
        // The prepared response must also pass the current-time check against the local clock
        // before a Challenge is built from it.
        WindowsRegisteredHostProtocol61.currentTime(
                prepared, System.currentTimeMillis());
        requireWorker();
        requireNormal();
        challenge = new Challenge(this, freeze(prepared), canonicalPreparation);
        // The prepared response is journaled before the proof is made, and the proof before
        // execute is sent, so each outgoing request has its inputs on disk first.
        journal.append("01-prepared", prepared);
        final String proof = key.signOriginalFirstCompanyBinding61(challenge);
        journal.append("02-proof", Map.of("challengeId", prepared.get("challengeId"),
                "proof", proof));
        // Repeats the pending-entry and time checks immediately before the proof is sent.
        challenge.requireOriginal();
        executeEntered = true;
        final Map<String, Object> result = post("execute", Map.of("protocol", "2",
                "bindingId", binding, "challengeId", prepared.get("challengeId"),
                "deviceId", device, "proof", proof), true);
        // receipt checks the execute result against the prepared response before anything from it
        // is stored.
        WindowsFirstCompanyBindingProtocol61.receipt(result, prepared);
        requireWorker();
        requireNormal();
        receipt = new Receipt(this, freeze(result));
        journal.append("03-receipt", receipt.fields);
        final Map<String, Object> expectedScope = receipt.expectedScope();
        // Example: a floor of 5, a recorded floor of 7 and a receipt authorizationVersion of 9
        // give a scope floor of 9 for the cold verification.
        final long scopeFloor = Math.max(Math.max(floor,
                host.recordedOriginalAuthorizationFloor61()),
                WindowsFirstCompanyBindingProtocol61.positive(
                        result, "authorizationVersion"));
        // workerCurrent gives the cold request a boolean form of requireWorker, along with the
        // expected scope from the receipt.
        coldRequest = new WindowsRegisteredHostCold61.Request(portal, account,
                bearer, device, key, scopeFloor, this::workerCurrent, expectedScope);
        cold = coldRequest.verify();
        requireWorker();
        // The cold result must belong to this exact request and carry an authorization version not
        // below the host's recorded floor.
        if (!cold.belongsTo(coldRequest)) throw held();
        if (WindowsRegisteredHostProtocol61.number(cold.metadataOnly(),
                "authorizationVersion") < host.recordedOriginalAuthorizationFloor61()) {
            throw held();
        }
        WindowsFirstCompanyBindingProtocol61.scopeAfterReceipt(
                cold.metadataOnly(), receipt.fields);
        // The cold result is checked before the scope file is written, inside acknowledgeScope,
        // and again after the checkpoint entry, before the Checkpoint is built.
        cold.requireOriginalForCheckpoint();
        // The scope2 file is written before the 04-checkpoint entry; requireCapturedNormalFacts
        // later needs scopeAcknowledged to be true.
        journal.acknowledgeScope(cold);
        journal.append("04-checkpoint", cold.metadataOnly());
        requireWorker();
        cold.requireOriginalForCheckpoint();
        checkpoint = new Checkpoint(this, receipt, cold,
                WindowsRegisteredHostProtocol61.scopeValues(cold.metadataOnly()));
    }

    /**
     * Frozen preview response with the nanoTime it arrived; shown flips once, only on the event
     * thread, in requireOriginalDecision.
     */
    static final class Preview {
        private final WindowsFirstCompanyBinding61 owner;
        private final Map<String, Object> fields;
        private final long returned;
        private boolean shown;
        private Preview(WindowsFirstCompanyBinding61 owner,
                Map<String, Object> fields, long returned) {
            this.owner = owner;
            this.fields = fields;
            this.returned = returned;
        }
        /**
         * True only while this is still the owner's current preview and no failure has been
         * retained.
         */
        boolean belongsTo(WindowsFirstCompanyBinding61 other) {
            return owner == other && owner.preview == this && owner.first.get() == null;
        }
        String destination() {
            return (String) fields.get("destinationCompanyId");
        }
        /**
         * A second call fails because shown is already true. shown is set before the age test, so
         * even a call refused for age uses up the single showing. Example: 2 × 60 × 1,000,000,000
         * = 120,000,000,000 ns, so a preview 121 seconds old is refused.
         */
        void requireOriginalDecision(WindowsFirstCompanyBinding61 other)
                throws IOException {
            if (!SwingUtilities.isEventDispatchThread()
                    || !belongsTo(other) || shown) throw held();
            owner.requireCurrent();
            shown = true;
            final long age = System.nanoTime() - returned;
            if (age < 0 || age >= 2L * 60L * 1_000_000_000L) throw held();
        }
        /**
         * The gate bindOriginal passes: worker thread, preview shown and confirmed, and age still
         * under two minutes.
         */
        private void requireWorker() throws IOException {
            owner.requireWorker();
            final long age = System.nanoTime() - returned;
            if (!belongsTo(owner) || !shown || !owner.confirmed || age < 0
                    || age >= 2L * 60L * 1_000_000_000L) throw held();
        }
        /**
         * Returns a fixed string so no preview field appears when the object is printed.
         */
        @Override public String toString() {
            return "OriginalFirstCompanyPreview61[metadata-only,redacted]";
        }
    }

    /**
     * Holds the prepared response and the canonical text to be signed; usable only while it is the
     * owner's current challenge.
     */
    static final class Challenge {
        private final WindowsFirstCompanyBinding61 owner;
        private final Map<String, Object> fields;
        private final String canonical;
        private Challenge(WindowsFirstCompanyBinding61 owner,
                Map<String, Object> fields, String canonical) {
            this.owner = owner;
            this.fields = fields;
            this.canonical = canonical;
        }
        /**
         * Returns the canonical text only after requireOriginal passes, only for the owner's own
         * signing identity, and only when that identity's key hash equals the challenge's
         * identityKeyHash.
         */
        String canonicalForOriginalSigner61(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity)
                throws IOException {
            requireOriginal();
            if (owner.key != identity
                    || !identity.keyHash().equals(fields.get("identityKeyHash"))) {
                throw held();
            }
            return canonical;
        }
        /**
         * Needs the worker thread, clean exchanges so far, and a pending entry already written and
         * read back; the current-time check on the prepared fields is repeated on every call.
         */
        private void requireOriginal() throws IOException {
            owner.requireWorker();
            owner.requireNormal();
            if (owner.challenge != this || owner.journal == null
                    || !owner.journal.pendingAcknowledged) throw held();
            WindowsRegisteredHostProtocol61.currentTime(
                    fields, System.currentTimeMillis());
        }
    }

    static final class Receipt {
        private final WindowsFirstCompanyBinding61 owner;
        private final Map<String, Object> fields;
        private Receipt(WindowsFirstCompanyBinding61 owner, Map<String, Object> fields) {
            this.owner = owner;
            this.fields = fields;
        }
        /**
         * Builds the scope the cold verification must find: protocol 2, the fixed scope name,
         * seven fields copied from the receipt with companyId taken from destinationCompanyId, and
         * the receipt's positive authorizationVersion.
         */
        private Map<String, Object> expectedScope() throws IOException {
            owner.requireWorker();
            if (owner.receipt != this) throw held();
            final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            values.put("protocol", 2L);
            values.put("scope", "REGISTERED_COMPANY_HOST_AGENT_V2");
            for (final String[] pair : new String[][] {
                    {"deviceId", "deviceId"},
                    {"provenanceOwnerAccountId", "provenanceOwnerAccountId"},
                    {"companyId", "destinationCompanyId"},
                    {"identityKeyHash", "identityKeyHash"},
                    {"credentialHash", "credentialHash"},
                    {"headRevision", "headRevision"},
                    {"headSequence", "headSequence"}}) {
                values.put(pair[0], fields.get(pair[1]));
            }
            values.put("authorizationVersion",
                    WindowsFirstCompanyBindingProtocol61.positive(
                            fields, "authorizationVersion"));
            WindowsRegisteredHostProtocol61.tuple(values);
            // Map.copyOf throws on any null value, so a field missing from the receipt fails here;
            // the copy is unmodifiable and its iteration order is unspecified.
            return Map.copyOf(values);
        }
    }

    /**
     * Event-thread runnable that reports the final result through Ui.completed; it may run only
     * once, and its return observer, queued behind it, is what tells the supervisor it has
     * returned.
     */
    private static final class OriginalMainBody implements Runnable {
        private final WindowsFirstCompanyBinding61 owner;
        private final Checkpoint checkpoint;
        private final Thread supervisor;
        private final Thread worker;
        private final Ui delivery;
        private final AtomicBoolean entered = new AtomicBoolean();
        private volatile Thread actualMainThread;
        private volatile boolean returned;
        private volatile boolean normalBodyMarker;
        private volatile boolean observerPostReturned;
        private volatile OriginalMainReturnObserver62 observer;
        private OriginalMainBody(WindowsFirstCompanyBinding61 owner,
                Checkpoint checkpoint, Thread supervisor, Thread worker, Ui delivery)
                throws IOException {
            // Must be built on the supervisor thread with the owner's current supervisor, worker,
            // checkpoint and Ui, which it then captures.
            if (Thread.currentThread() != supervisor
                    || owner.supervisor != supervisor || owner.worker != worker
                    || owner.checkpoint != checkpoint || owner.ui != delivery) {
                throw held();
            }
            this.owner = owner;
            this.checkpoint = checkpoint;
            this.supervisor = supervisor;
            this.worker = worker;
            this.delivery = delivery;
        }
        @Override public void run() {
            try {
                synchronized (owner.mainReturn) {
                    // The compareAndSet on entered makes any second run of the same body fail.
                    if (!SwingUtilities.isEventDispatchThread()
                            || owner.originalMainBody != this
                            || !owner.resultPosted || !entered.compareAndSet(false, true)) {
                        throw new IllegalStateException(
                                "Exact original Main body required");
                    }
                    // The event thread is recorded so the observer can confirm it runs on the same
                    // thread.
                    actualMainThread = Thread.currentThread();
                }
                owner.requireCurrent();
                owner.requireNormal();
                // completed gets the currently retained failure, normally null because
                // requireCurrent has just passed.
                delivery.completed(owner, checkpoint, owner.first.get());
                // Identities are re-checked after the callback, because Ui code ran in between.
                if (owner.originalMainBody != this || owner.ui != delivery
                        || owner.supervisor != supervisor || owner.worker != worker
                        || owner.checkpoint != checkpoint) {
                    throw new IllegalStateException(
                            "Original Main body identities changed");
                }
                owner.requireCurrent();
                normalBodyMarker = true;
                final OriginalMainReturnObserver62 returnObserver =
                        new OriginalMainReturnObserver62(this);
                observer = returnObserver;
                // The observer is queued behind this body on the event thread, so it cannot run
                // until this run method has returned.
                SwingUtilities.invokeLater(returnObserver);
                observerPostReturned = true;
            } catch (Exception exception) {
                owner.retain(exception);
            } catch (Error error) {
                owner.retain(error);
                throw error;
            } finally {
                // Wakes the supervisor on every exit so it re-checks resultReturned and the
                // retained failure.
                synchronized (owner.mainReturn) {
                    owner.mainReturn.notifyAll();
                }
            }
        }
    }

    /**
     * Runs after the main body on the same event thread and sets resultReturned only when every
     * captured identity still matches and the worker has terminated.
     */
    private static final class OriginalMainReturnObserver62 implements Runnable {
        final OriginalMainBody original;
        final AtomicBoolean entered = new AtomicBoolean();
        volatile boolean priorBodyReturnObserved;

        OriginalMainReturnObserver62(OriginalMainBody original) {
            this.original = original;
        }

        @Override
        public void run() {
            final WindowsFirstCompanyBinding61 parent = original.owner;
            try {
                if (!SwingUtilities.isEventDispatchThread()
                        || Thread.currentThread() != original.actualMainThread
                        || !entered.compareAndSet(false, true)
                        || parent.originalMainBody != original
                        || original.observer != this
                        || !original.normalBodyMarker
                        || !original.observerPostReturned || !parent.resultPosted
                        || parent.ui != original.delivery
                        || parent.checkpoint != original.checkpoint
                        || parent.supervisor != original.supervisor
                        || parent.worker != original.worker || !parent.workerJoined
                        || !parent.workerReturned || original.worker.isAlive()
                        || original.worker.getState()
                        != Thread.State.TERMINATED) throw held();
                parent.requireCurrent();
                parent.requireNormal();
                // These writes, followed by the notify in finally, are what end the supervisor's
                // wait in run.
                priorBodyReturnObserved = true;
                original.returned = true;
                parent.resultReturned = true;
            } catch (Exception exception) {
                parent.retain(exception);
            } catch (Error error) {
                parent.retain(error);
                throw error;
            } finally {
                synchronized (parent.mainReturn) {
                    parent.mainReturn.notifyAll();
                }
            }
        }
    }

    /**
     * Event-thread runnable that asks Ui.confirm about the preview and stores the answer in
     * confirmed; it follows the same run-once, observer-behind pattern as OriginalMainBody but
     * signals the worker instead of the supervisor.
     */
    private static final class OriginalDecisionBody62 implements Runnable {
        final WindowsFirstCompanyBinding61 owner;
        final Preview preview;
        final Thread worker;
        final Ui delivery;
        final AtomicBoolean entered = new AtomicBoolean();
        volatile Thread actualMain;
        volatile boolean normalBodyMarker;
        volatile boolean observerPostReturned;
        volatile OriginalDecisionReturnObserver62 observer;

        OriginalDecisionBody62(WindowsFirstCompanyBinding61 owner,
                Preview preview, Thread worker, Ui delivery) throws IOException {
            // Built only on the worker thread, with the owner's current preview and Ui.
            if (Thread.currentThread() != worker || owner.worker != worker
                    || owner.preview != preview || owner.ui != delivery) {
                throw held();
            }
            this.owner = owner;
            this.preview = preview;
            this.worker = worker;
            this.delivery = delivery;
        }

        @Override
        public void run() {
            try {
                synchronized (owner.mainReturn) {
                    if (!SwingUtilities.isEventDispatchThread()
                            || owner.originalDecisionBody62 != this
                            || !owner.decisionPosted
                            || !entered.compareAndSet(false, true)) throw held();
                    actualMain = Thread.currentThread();
                }
                owner.requireCurrent();
                owner.requireNormal();
                // The answer is stored even if a later check in this body fails; the worker then
                // sees the retained failure and does not bind.
                owner.confirmed = delivery.confirm(owner, preview);
                owner.requireCurrent();
                if (owner.originalDecisionBody62 != this || owner.ui != delivery
                        || owner.preview != preview || owner.worker != worker) {
                    throw held();
                }
                normalBodyMarker = true;
                final OriginalDecisionReturnObserver62 returnObserver =
                        new OriginalDecisionReturnObserver62(this);
                observer = returnObserver;
                SwingUtilities.invokeLater(returnObserver);
                observerPostReturned = true;
            } catch (Exception exception) {
                owner.retain(exception);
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
     * Sets decisionReturned, which ends the worker's decision wait, only after the decision body
     * returned on the same event thread with its captured objects unchanged.
     */
    private static final class OriginalDecisionReturnObserver62 implements Runnable {
        final OriginalDecisionBody62 original;
        final AtomicBoolean entered = new AtomicBoolean();
        volatile boolean priorBodyReturnObserved;

        OriginalDecisionReturnObserver62(OriginalDecisionBody62 original) {
            this.original = original;
        }

        @Override
        public void run() {
            final WindowsFirstCompanyBinding61 parent = original.owner;
            try {
                if (!SwingUtilities.isEventDispatchThread()
                        || Thread.currentThread() != original.actualMain
                        || !entered.compareAndSet(false, true)
                        || parent.originalDecisionBody62 != original
                        || original.observer != this
                        || !original.normalBodyMarker
                        || !original.observerPostReturned
                        || !parent.decisionPosted
                        || parent.ui != original.delivery
                        || parent.preview != original.preview
                        || parent.worker != original.worker) throw held();
                parent.requireCurrent();
                parent.requireNormal();
                priorBodyReturnObserved = true;
                parent.decisionReturned = true;
            } catch (Exception exception) {
                parent.retain(exception);
            } catch (Error error) {
                parent.retain(error);
                throw error;
            } finally {
                synchronized (parent.mainReturn) {
                    parent.mainReturn.notifyAll();
                }
            }
        }
    }

    /**
     * Snapshot of the objects and threads of a finished normal run, built by the supervisor after
     * the reservation is released; it backs the checks in Checkpoint.requireForNegativeClear.
     */
    private static final class OriginalMetadataRelease {
        private final WindowsFirstCompanyBinding61 owner;
        private final WindowsHostService.OwnedMetadataReservation59 reservation;
        private final Thread supervisor;
        private final Thread worker;
        private final Thread mainThread;
        private final OriginalMainBody main;
        private final Checkpoint checkpoint;
        private final Receipt receipt;
        private final WindowsRegisteredHostCold61.Request coldRequest;
        private final WindowsRegisteredHostCold61.Result cold;
        private final Journal journal;

        private OriginalMetadataRelease(WindowsFirstCompanyBinding61 owner,
                WindowsHostService.OwnedMetadataReservation59 reservation,
                Thread supervisor, Thread worker, OriginalMainBody main,
                Checkpoint checkpoint) throws IOException {
            this.owner = owner;
            this.reservation = reservation;
            this.supervisor = supervisor;
            this.worker = worker;
            this.main = main;
            this.checkpoint = checkpoint;
            receipt = owner.receipt;
            coldRequest = owner.coldRequest;
            cold = owner.cold;
            journal = owner.journal;
            // A null main leaves mainThread null, which requireCapturedNormalFacts then rejects.
            mainThread = main == null ? null : main.actualMainThread;
            requireCapturedNormalFacts();
        }

        /**
         * Checks that each captured object is still the owner's current one, that the worker
         * terminated, that the result hand-off and its observer completed, that the journal closed
         * with the scope acknowledged, and that the checkpoint's authorizationVersion is not below
         * the recorded floor. It fails off the supervisor thread or when that thread is
         * interrupted.
         */
        private void requireCapturedNormalFacts() throws IOException {
            if (Thread.currentThread() != supervisor
                    || Thread.currentThread().isInterrupted()
                    || owner.supervisor != supervisor
                    || owner.reservation != reservation || reservation == null
                    || owner.worker != worker || owner.originalMainBody != main
                    || main == null || main.owner != owner
                    || main.supervisor != supervisor || main.worker != worker
                    || main.delivery != owner.ui || !main.entered.get()
                    || !main.returned || !main.normalBodyMarker
                    || !main.observerPostReturned || main.observer == null
                    || !main.observer.priorBodyReturnObserved
                    || mainThread == null
                    || main.actualMainThread != mainThread
                    || main.checkpoint != checkpoint
                    || owner.checkpoint != checkpoint || checkpoint == null
                    || checkpoint.owner != owner
                    || owner.receipt != receipt || checkpoint.receipt != receipt
                    || owner.coldRequest != coldRequest
                    || owner.cold != cold || checkpoint.cold != cold
                    || cold == null || !cold.belongsTo(coldRequest)
                    || owner.journal != journal || journal == null
                    || !owner.supervisorStarted || !owner.workerStarted
                    || !owner.workerReturned || !owner.workerJoined
                    || worker == null || worker.isAlive()
                    || worker.getState() != Thread.State.TERMINATED
                    || !owner.resultPosted || !owner.resultReturned
                    || !journal.closeReturned || !journal.scopeAcknowledged
                    || owner.withdrawn.get() || owner.first.get() != null
                    || !owner.current.getAsBoolean()
                    || WindowsRegisteredHostProtocol61.number(
                    checkpoint.scope, "authorizationVersion")
                    < owner.host.recordedOriginalAuthorizationFloor61()) {
                throw held();
            }
            // The withdrawal, failure, runtime and identity checks are repeated after
            // requireNormal, so a change during that pass is also caught.
            owner.requireNormal();
            if (owner.withdrawn.get() || owner.first.get() != null
                    || !owner.current.getAsBoolean()
                    || owner.reservation != reservation
                    || owner.originalMainBody != main
                    || owner.checkpoint != checkpoint
                    || owner.worker != worker || owner.supervisor != supervisor
                    || owner.journal != journal) throw held();
        }

        /**
         * Only the release built for this owner and this exact checkpoint may pass; it then
         * repeats the full captured-facts check, which can pass only on the supervisor thread.
         */
        private void requireOriginalNegativeClear(Checkpoint other)
                throws IOException {
            if (owner.originalMetadataRelease != this || other != checkpoint) {
                throw held();
            }
            requireCapturedNormalFacts();
        }
    }

    /**
     * Result of a completed binding: the receipt, the cold result and the scope values read from
     * it; toString returns a fixed string.
     */
    static final class Checkpoint {
        private final WindowsFirstCompanyBinding61 owner;
        private final Receipt receipt;
        private final WindowsRegisteredHostCold61.Result cold;
        private final Map<String, Object> scope;
        private Checkpoint(WindowsFirstCompanyBinding61 owner, Receipt receipt,
                WindowsRegisteredHostCold61.Result cold, Map<String, Object> scope) {
            this.owner = owner;
            this.receipt = receipt;
            this.cold = cold;
            this.scope = scope;
        }
        /**
         * True only while it is the owner's current checkpoint with the same receipt and cold
         * result, the cold result belongs to the owner's cold request, and no failure is retained.
         */
        boolean belongsTo(WindowsFirstCompanyBinding61 other) {
            return owner == other && owner.checkpoint == this
                    && owner.receipt == receipt && owner.cold == cold
                    && cold.belongsTo(owner.coldRequest) && owner.first.get() == null;
        }
        /**
         * Needs the scope's deviceId to equal the given device and an OriginalMetadataRelease to
         * exist, which run creates only after a normal run with a checkpoint; the release then
         * re-checks everything. A null expectedDevice throws NullPointerException.
         */
        void requireForNegativeClear(String expectedDevice) throws IOException {
            if (!belongsTo(owner)
                    || !expectedDevice.equals(scope.get("deviceId"))
                    || owner.originalMetadataRelease == null) throw held();
            owner.originalMetadataRelease.requireOriginalNegativeClear(this);
        }
        @Override public String toString() {
            return "OriginalFirstCompanyCheckpoint61[not-ready,redacted]";
        }
    }

    /**
     * Sends a GET without the host credential header and returns the parsed profile.
     */
    private Map<String, Object> postProfile() throws Exception {
        return exchange("GET", "/api/v1/companies/onboarding/profile", null, false);
    }

    /**
     * Only the three listed stages are accepted; each is sent as a POST to its own path under the
     * first-company-bind61 endpoint.
     */
    private Map<String, Object> post(String stage, Map<String, Object> body,
            boolean withHostCredential) throws Exception {
        if (!Set.of("preview", "prepare", "execute").contains(stage)) throw held();
        return exchange("POST", "/api/v1/hosts/first-company-bind61/" + stage,
                body, withHostCredential);
    }

    /**
     * Performs one HTTP exchange on the worker thread and records its progress in a new Phase, so
     * requireNormal can later need every exchange to have closed output and input, disconnected
     * and returned. Any failure is retained and rethrown.
     */
    private Map<String, Object> exchange(String method, String path,
            Map<String, Object> body, boolean withHostCredential) throws Exception {
        requireWorker();
        final Phase phase = new Phase();
        phases.add(phase);
        try {
            phase.connection = (HttpURLConnection) new URL(
                    portal.baseUrl() + path).openConnection();
            final HttpURLConnection connection = phase.connection;
            // Redirects are not followed and caches are not used; the Cookie header is set to an
            // empty value.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Both timeouts start at eight seconds; budget then lowers the read timeout as the
            // fifteen-second total runs down.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + account);
            connection.setRequestProperty("Cookie", "");
            if (withHostCredential) {
                connection.setRequestProperty(
                        "X-Front-Support-Host-Credential", bearer);
            }
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            if (body != null) {
                connection.setDoOutput(true);
                final byte[] bytes = PortalClient.Json.write(body)
                        .getBytes(StandardCharsets.UTF_8);
                try {
                    // Fixed-length streaming sends exactly the encoded byte count; the request
                    // bytes are zeroed afterwards even if writing fails.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    budget(phase);
                    try (OutputStream out = connection.getOutputStream()) {
                        budget(phase);
                        out.write(bytes);
                        budget(phase);
                    }
                    phase.outputClosed = true;
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
            } else {
                // With no body, no output stream is opened, yet outputClosed is still set so
                // requireNormal accepts the phase.
                phase.outputClosed = true;
            }
            budget(phase);
            final int status = connection.getResponseCode();
            // Any status other than 200 fails with an IOException naming the status; redirect
            // statuses also end here because redirects are not followed.
            if (status != 200) throw new IOException(
                    "Original first binding denied (HTTP " + status + ")");
            final String contentType = connection.getContentType();
            // Accepts application/json alone or with charset=utf-8, in any letter case and with
            // spaces around the semicolon and equals sign. A declared length over 32,768 fails; an
            // unknown length reports -1 and is left to the read loop.
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                    .matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")
                    || connection.getContentLengthLong() > 32_768) throw held();
            final byte[] response;
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2_048];
                for (;;) {
                    budget(phase);
                    final int read = in.read(buffer);
                    budget(phase);
                    if (read == -1) break;
                    // The cap is tested as size > 32,768 − read so the sum is never computed.
                    // Example: with 31,000 bytes collected and 2,048 just read, 31,000 > 30,720,
                    // so the response is refused before it passes 32,768 bytes.
                    if (read < 0 || collected.size() > 32_768 - read) {
                        throw held();
                    }
                    collected.write(buffer, 0, read);
                }
                response = collected.toByteArray();
            }
            phase.inputClosed = true;
            try {
                // The decoder reports malformed or unmappable UTF-8 as an exception instead of
                // substituting characters, so a damaged response fails.
                final Map<String, Object> values = WindowsRegisteredHostProtocol61.parse(
                        StandardCharsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(response)).toString());
                budget(phase);
                return values;
            } finally {
                // The raw response bytes are zeroed whether or not parsing succeeded.
                Arrays.fill(response, (byte) 0);
            }
        } catch (Exception | Error exception) {
            // The first failure is stored on the phase and retained for the run, then rethrown
            // unchanged.
            phase.first = exception;
            retain(exception);
            throw exception;
        } finally {
            // Disconnect runs on every path; a disconnect failure is thrown from here and replaces
            // any exception already in flight. returned is set only when neither the exchange nor
            // the disconnect failed.
            if (phase.connection != null) {
                try {
                    phase.connection.disconnect();
                    phase.disconnected = true;
                } catch (RuntimeException | Error exception) {
                    phase.first = exception;
                    retain(exception);
                    throw exception;
                }
            }
            if (phase.first == null) phase.returned = true;
        }
    }

    /**
     * Progress record of one exchange; started is taken when the Phase is created, and budget
     * measures fifteen seconds from it.
     */
    private static final class Phase {
        final long started = System.nanoTime();
        HttpURLConnection connection;
        boolean outputClosed;
        boolean inputClosed;
        boolean disconnected;
        boolean returned;
        Throwable first;
    }

    /**
     * Fails if any exchange so far failed or left a step unfinished; with no exchanges yet it
     * passes.
     */
    private void requireNormal() throws IOException {
        for (final Phase phase : phases) {
            if (phase.first != null || !phase.outputClosed
                    || !phase.inputClosed || !phase.disconnected
                    || !phase.returned) throw held();
        }
    }

    // Holds each exchange to fifteen seconds overall by shrinking the read timeout.
    private void budget(Phase phase) throws IOException {
        requireWorker();
        final long elapsed = System.nanoTime() - phase.started;
        if (elapsed < 0 || elapsed >= 15_000_000_000L) throw held();
        // Example: with 9.5 s elapsed, 5,500 ms remain and the read timeout becomes 5,500; at
        // 14.9995 s the division gives 0 and the floor of 1 ms applies, because a timeout of 0
        // would mean no timeout for HttpURLConnection.
        phase.connection.setReadTimeout((int) Math.max(1, Math.min(
                8_000, (15_000_000_000L - elapsed) / 1_000_000L)));
    }

    /**
     * The shared stop check for all threads: fails after withdraw, after any retained failure,
     * when the runtime supplier answers false, or once a taken reservation no longer reports
     * current metadata.
     */
    private void requireCurrent() throws IOException {
        if (withdrawn.get() || first.get() != null || !current.getAsBoolean()
                || (reservation != null
                && !reservation.currentOriginalMetadata59())) {
            throw held();
        }
    }

    /**
     * Adds to requireCurrent that the caller is the worker thread, is not interrupted, and that
     * the host's device id still equals the canonical device.
     */
    private void requireWorker() throws IOException {
        requireCurrent();
        if (Thread.currentThread() != worker
                || Thread.currentThread().isInterrupted()
                || !device.equals(host.deviceId())) throw held();
    }

    /**
     * Boolean form of requireWorker handed to the cold request; an IOException becomes false,
     * while any other exception still propagates.
     */
    private boolean workerCurrent() {
        try {
            requireWorker();
            return true;
        } catch (IOException ordinary) {
            return false;
        }
    }

    // Fails once four minutes have passed since the given start time.
    private void remaining(long deadline) throws IOException {
        // Example: 4 × 60 × 1,000,000,000 = 240,000,000,000 ns is the limit; a negative difference
        // is refused as well.
        final long elapsed = System.nanoTime() - deadline;
        if (elapsed < 0 || elapsed >= 4L * 60L * 1_000_000_000L) {
            throw held();
        }
    }

    /**
     * Keeps only the first non-null failure; later ones are dropped, so failure reports the
     * earliest cause.
     */
    private void retain(Throwable exception) {
        if (exception != null) first.compareAndSet(null, exception);
    }

    /**
     * From then on every requireCurrent fails, stopping the worker and supervisor at their next
     * check, and the restart-hold supplier answers false.
     */
    void withdraw() {
        withdrawn.set(true);
    }

    /**
     * Retains the given failure, which halts the run the same way; a null argument throws
     * NullPointerException instead.
     */
    void rejectDecision(Throwable exception) {
        retain(Objects.requireNonNull(exception));
    }

    /**
     * True only after a fully normal run with no retained failure and a supervisor thread that has
     * terminated.
     */
    boolean originalReturned() {
        return normalCompleted && supervisorStarted && workerStarted && workerReturned
                && workerJoined && resultPosted && resultReturned
                && supervisorReturned && first.get() == null && supervisor != null
                && !supervisor.isAlive()
                && supervisor.getState() == Thread.State.TERMINATED;
    }

    /**
     * False when no checkpoint was made or when belongsTo no longer holds, for example after a
     * later retained failure.
     */
    boolean hasCheckpoint() {
        return checkpoint != null && checkpoint.belongsTo(this);
    }

    Throwable failure() {
        return first.get();
    }

    /**
     * Copies the entries into a new LinkedHashMap, keeping their order, and wraps it read-only, so
     * later changes to the source map do not show through.
     */
    private static Map<String, Object> freeze(Map<String, Object> value) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(value));
    }

    /**
     * Hashes the UTF-8 bytes with the protocol's hash; used for the bearer in the preview check
     * and for the account in the journal and the preparation check.
     */
    private static String digest(String credential) throws Exception {
        return WindowsFirstCompanyBindingProtocol61.hash(
                credential.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns, rather than throws, the protocol's shared IOException, so callers write throw
     * held().
     */
    private static IOException held() {
        return WindowsFirstCompanyBindingProtocol61.held();
    }

    @Override
    public String toString() {
        return "WindowsFirstCompanyBinding61[retained-original,redacted]";
    }

    // Lock-guarded, DPAPI-protected record of each first-bind stage.
    private static final class Journal {
        private final WindowsFirstCompanyBinding61 owner;
        private final Path directory;
        /**
         * Protector that seals each entry before it is written and unseals it on read-back.
         */
        private final WindowsSessionStore.Protector protector = WindowsSessionStore.dpapiProtector(
                "Front Support original owned Host upgrade v1");
        private FileChannel channel;
        private FileLock lock;
        private String binding;
        /**
         * Every channel and stream opened for an entry file is added here.
         */
        private final List<Closeable> originalFiles = new ArrayList<>();
        /**
         * pendingAcknowledged gates Challenge.requireOriginal; scopeAcknowledged is needed by
         * requireCapturedNormalFacts.
         */
        private boolean pendingAcknowledged;
        private boolean scopeAcknowledged;
        private boolean closeClaimed;
        private boolean closeReturned;

        /**
         * Resolves the journal directory under LOCALAPPDATA, or under AppData/Local in user.home
         * when that variable is unset or blank, creates it, refuses a symbolic link or
         * non-directory, and takes an exclusive lock on original-owner.lock without waiting.
         */
        private Journal(WindowsFirstCompanyBinding61 owner) throws Exception {
            this.owner = owner;
            owner.requireWorker();
            final String local = System.getenv("LOCALAPPDATA");
            final Path base = local == null || local.isBlank()
                    ? Path.of(System.getProperty("user.home"),
                    "AppData", "Local") : Path.of(local);
            directory = base.resolve("Front Support").resolve("Host")
                    .resolve("original-owned-upgrade").toAbsolutePath().normalize();
            Files.createDirectories(directory);
            if (Files.isSymbolicLink(directory)
                    || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw held();
            }
            channel = FileChannel.open(directory.resolve("original-owner.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            // The owner's journal field is assigned here, before the lock attempt, so it already
            // refers to this journal if tryLock then fails.
            owner.journal = this;
            // tryLock does not block: null means another process holds the lock, and the channel
            // is closed before failing; a lock already held in this JVM makes tryLock throw
            // OverlappingFileLockException instead.
            lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw held();
            }
        }

        /**
         * Refuses to start if the lock is no longer valid, if WindowsOwnedHostUpgrade59 reports a
         * journal or unknown state, or if any firstbind61- or scope2- file already exists in the
         * directory.
         */
        private void requireNoPriorFirstBind() throws Exception {
            owner.requireWorker();
            if (lock == null || !lock.isValid()
                    || WindowsOwnedHostUpgrade59.hasJournalOrUnknown59()) {
                throw held();
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
                int seen = 0;
                for (final Path entry : stream) {
                    // More than 512 entries fails outright, so the scan is bounded; the 513th
                    // entry triggers it even without a matching name.
                    if (++seen > 512) throw held();
                    final String name = entry.getFileName().toString();
                    if (name.startsWith("firstbind61-")
                            || name.startsWith("scope2-")) throw held();
                }
            }
        }

        /**
         * Only the five stage names are accepted, and only after binding is set. Files are named
         * firstbind61-device-binding-stage.dpapi; pendingAcknowledged is set only once the
         * 00-pending file is written and read back.
         */
        private void append(String stage, Map<String, Object> value) throws Exception {
            if (binding == null || !Set.of("00-pending", "01-prepared",
                    "02-proof", "03-receipt", "04-checkpoint").contains(stage)) {
                throw held();
            }
            appendFile(directory.resolve(
                    "firstbind61-" + owner.device + "-" + binding + "-" + stage
                            + ".dpapi"), value);
            if ("00-pending".equals(stage)) pendingAcknowledged = true;
        }

        private void acknowledgeScope(
                WindowsRegisteredHostCold61.Result result) throws Exception {
            owner.requireWorker();
            result.requireOriginalForCheckpoint();
            if (result != owner.cold || !result.belongsTo(owner.coldRequest)
                    || owner.receipt == null) throw held();
            final Map<String, Object> values =
                    WindowsRegisteredHostProtocol61.scopeValues(result.metadataOnly());
            WindowsFirstCompanyBindingProtocol61.scopeAfterReceipt(
                    values, owner.receipt.fields);
            // The scope file is named after the headRevision value that uuid reads from the scope
            // values.
            appendFile(directory.resolve("scope2-" + owner.device + "-"
                    + WindowsRegisteredHostProtocol61.uuid(
                    values, "headRevision") + ".dpapi"), values);
            result.requireOriginalForCheckpoint();
            owner.requireWorker();
            scopeAcknowledged = true;
        }

        /**
         * Seals the JSON form of the entry, writes it to a new file, forces it to disk and reads
         * it back, failing unless the decoded map equals the original. The plain form must be 1 to
         * 65,536 bytes and the sealed form 1 to 131,072.
         */
        private void appendFile(Path destination, Map<String, Object> value)
                throws Exception {
            owner.requireWorker();
            if (lock == null || !lock.isValid()) throw held();
            final byte[] plain = PortalClient.Json.write(value)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] sealed = null;
            try {
                if (plain.length < 1 || plain.length > 65_536) throw held();
                sealed = protector.protect(plain);
                if (sealed == null || sealed.length < 1
                        || sealed.length > 131_072) throw held();
                // CREATE_NEW fails when anything already exists at the path, so a stage file is
                // never overwritten, and NOFOLLOW_LINKS keeps a link there from being followed.
                final FileChannel output = FileChannel.open(destination,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS);
                originalFiles.add(output);
                try (output) {
                    final ByteBuffer buffer = ByteBuffer.wrap(sealed);
                    while (buffer.hasRemaining()) output.write(buffer);
                    // force(true) flushes content and metadata to the device before the read-back.
                    output.force(true);
                }
                // Comparing the parsed read-back with the input confirms the sealed bytes on disk
                // decode to the same values.
                if (!value.equals(read(destination))) throw held();
                owner.requireWorker();
            } finally {
                Arrays.fill(plain, (byte) 0);
                if (sealed != null) Arrays.fill(sealed, (byte) 0);
            }
        }

        /**
         * Opens without following links, accepts 1 to 131,072 bytes, unseals, and strictly parses
         * the result as a JSON object.
         */
        private Map<String, Object> read(Path source) throws Exception {
            owner.requireWorker();
            if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(source) < 1 || Files.size(source) > 131_072) {
                throw held();
            }
            final InputStream input = Files.newInputStream(source,
                    StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
            originalFiles.add(input);
            final byte[] sealed;
            try (input) {
                // Reads one byte past the limit so a file that grew after the size check comes
                // back as 131,073 bytes and is refused.
                sealed = input.readNBytes(131_073);
            }
            byte[] plain = null;
            try {
                if (sealed.length < 1 || sealed.length > 131_072) throw held();
                plain = protector.unprotect(sealed);
                if (plain == null || plain.length < 1
                        || plain.length > 65_536) throw held();
                final Map<String, Object> parsed =
                        WindowsHostMoveProtocol61.object(
                                PortalClient.Json.parseStrict(
                                        StandardCharsets.UTF_8.newDecoder()
                                                .onMalformedInput(CodingErrorAction.REPORT)
                                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                                .decode(ByteBuffer.wrap(plain)).toString()));
                owner.requireWorker();
                return parsed;
            } finally {
                Arrays.fill(sealed, (byte) 0);
                if (plain != null) Arrays.fill(plain, (byte) 0);
            }
        }

        /**
         * May be called only once; a second call fails. closeReturned is set only if releasing the
         * lock and closing the channel both succeed.
         */
        private void closeOriginal() throws IOException {
            if (closeClaimed) throw held();
            closeClaimed = true;
            if (lock != null) {
                lock.release();
            }
            if (channel != null) {
                channel.close();
            }
            closeReturned = true;
        }
    }
}
