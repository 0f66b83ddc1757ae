/*
 * Runs one new-host enrollment against the portal in a fixed order. A supervisor thread started
 * from the Swing event thread spawns a worker. The worker makes five HTTP exchanges (company
 * profile, then enrollment prepare and execute, then initialize prepare and execute), checks every
 * reply field by field, writes each step to a DPAPI-protected journal, confirms the result through
 * a cold verification request and saves the assignment locally. After joining the worker, the
 * supervisor posts the delivery to the event thread, waits for a later event to confirm it
 * returned, and then releases the metadata reservation. Volatile stage flags are shared across the
 * three threads, and the first failure from any of them is kept in one atomic slot that makes
 * every later current-state check throw. A static check inspects the journal directory left by an
 * earlier run.
 */
package com.dratara.controller;

import java.io.ByteArrayOutputStream;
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
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * An instance serves one run: the constructor validates inputs and fixes the hashes, startOriginal
 * launches the supervisor once, and callers read assignment(), failure() and originalReturned()
 * for the outcome.
 */
final class WindowsFreshOwnedHost63 implements Runnable {
    /**
     * Called on the event thread by MainBody, only after the worker has been joined; an
     * IOException it throws becomes the retained failure.
     */
    interface MainDelivery { void accept(WindowsFreshOwnedHost63 owner) throws IOException; }
    /**
     * Holds a validated enrollment prepare reply and the newline-joined canonical text that is
     * released to the signer; its checks tie it to the owner's current preparation and key.
     */
    static final class Preparation {
        private final WindowsFreshOwnedHost63 owner;
        private final Map<String, Object> fields;
        private final String canonical;
        private Preparation(WindowsFreshOwnedHost63 owner, Map<String, Object> fields, String canonical) {
            this.owner = owner; this.fields = fields; this.canonical = canonical;
        }
        /**
         * Passes only on the worker thread, after every recorded exchange has finished cleanly,
         * while this object is still the owner's preparation and the key is the same instance
         * (compared by reference), and while the server's validity window is still open.
         */
        private void requireOriginal(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key) throws Exception {
            owner.requireWorker(); owner.normalPhases();
            if (owner.preparation != this || owner.key != key) throw held();
            requireLifetime();
        }
        /**
         * The window is measured from the start of the prepare exchange, so time spent in later
         * steps still counts against the server's issuedAt/expiresAt.
         */
        private void requireLifetime() throws IOException {
            owner.requirePreparationLifetime(owner.enrollmentPreparationPhase, fields);
        }
        /**
         * The canonical text is returned only after the checks pass, so it can't be obtained off
         * the worker thread or after the window closes.
         */
        String canonicalForOriginalSigner(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key) throws Exception {
            requireOriginal(key); return canonical;
        }
    }
    /**
     * Plays the same role as Preparation for the INITIALIZE operation, and also keeps the request
     * digest so parseHead can match the execute reply's requestDigest against it.
     */
    static final class Initialize {
        private final WindowsFreshOwnedHost63 owner;
        private final Map<String, Object> fields;
        private final String canonical, digest;
        private Initialize(WindowsFreshOwnedHost63 owner, Map<String, Object> fields, String canonical,
                String digest) {
            this.owner = owner; this.fields = fields; this.canonical = canonical; this.digest = digest;
        }
        private void requireOriginal(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key) throws Exception {
            owner.requireWorker(); owner.normalPhases();
            // Also requires the enrollment execute reply to have been accepted, so initialize text
            // can't be released before enrollment has committed.
            if (owner.initialize != this || owner.key != key || owner.noHead == null) throw held();
            requireLifetime();
        }
        private void requireLifetime() throws IOException {
            owner.requirePreparationLifetime(owner.initializePreparationPhase, fields);
        }
        String canonicalForOriginalSigner(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key) throws Exception {
            requireOriginal(key); return canonical;
        }
    }
    /**
     * Passed to the enrollment store and later used by the main delivery; the credential is
     * reachable only through the two guarded accessors, each tied to a different stage.
     */
    static final class Assignment {
        private final WindowsFreshOwnedHost63 owner;
        private final Map<String, Object> scope;
        private Assignment(WindowsFreshOwnedHost63 owner, Map<String, Object> scope) {
            this.owner = owner; this.scope = scope;
        }
        /**
         * Serves the store during saveFreshOriginal63, which runs before localCommitted is set;
         * once the flag is true this accessor refuses. It also requires the cold result to still
         * belong to this run's request and the key to still accept the credential.
         */
        String tokenForOriginalStore(WindowsHostEnrollmentStore store) throws Exception {
            owner.requireWorker(); owner.normalPhases();
            if (store != owner.enrollmentStore || owner.assignment != this || owner.localCommitted
                    || owner.coldResult == null || !owner.coldResult.belongsTo(owner.coldRequest)) throw held();
            owner.coldResult.requireOriginalForCheckpoint();
            owner.key.requireOriginalFreshCredential63(owner.credential);
            return owner.credential;
        }
        /**
         * Lets the store record a failure in the owner's first-failure slot; a null argument
         * throws NullPointerException instead of being stored.
         */
        void retainStoreFailure(Throwable failure) { owner.retain(java.util.Objects.requireNonNull(failure)); }
        /**
         * For the main delivery only: it must run on the event thread while MainBody has entered
         * but not returned, after the worker returned and was joined, after the local commit, and
         * after the journal closed successfully.
         */
        String tokenForOriginalMain(WindowsFreshOwnedHost63 owner) throws IOException {
            this.owner.requireCurrent();
            if (owner != this.owner || this.owner.assignment != this || !SwingUtilities.isEventDispatchThread()
                    || this.owner.mainBody == null || !this.owner.mainBody.entered
                    || this.owner.mainBody.bodyReturned || !this.owner.workerReturned || !this.owner.workerJoined
                    || !this.owner.localCommitted || this.owner.journal == null || !this.owner.journal.closed) {
                throw held();
            }
            return this.owner.credential;
        }
        /**
         * The fixed text keeps the credential and scope out of string conversions.
         */
        @Override public String toString() { return "FreshWindowsAssignment63[metadata-only,redacted]"; }
    }
    // Runs the delivery once on the EDT, then confirms its return from a second EDT event.
    private final class MainBody implements Runnable {
        /**
         * entered is changed only while holding mainReturn. bodyReturned and actualThread are read
         * by the follow-up event, which must run on the same thread as the body.
         */
        private boolean entered; private volatile boolean bodyReturned; private volatile Thread actualThread;
        /**
         * The guard admits a single entry, and only after the supervisor has set posted and
         * workerJoined; a second run, or a run after mainBody was replaced, fails.
         */
        @Override public void run() {
            try {
                synchronized (mainReturn) {
                    if (!SwingUtilities.isEventDispatchThread() || mainBody != this || entered || !posted
                            || !workerJoined) throw held();
                    entered = true; actualThread = Thread.currentThread();
                }
                // Checking current state before and after the delivery means a failure retained by
                // another thread during the call still stops the run.
                requireCurrent(); delivery.accept(WindowsFreshOwnedHost63.this); requireCurrent();
                bodyReturned = true;
                // mainReturned is set in a later event instead of here, so it becomes true only
                // after the event queue has moved past this body and the follow-up has checked
                // every flag again.
                SwingUtilities.invokeLater(() -> {
                    try {
                        if (!SwingUtilities.isEventDispatchThread() || Thread.currentThread() != actualThread
                                || mainBody != this || !bodyReturned || !observerPosted || mainReturned) throw held();
                        requireCurrent(); mainReturned = true;
                    } catch (Exception failure) { retain(failure); } catch (Error failure) { retain(failure); throw failure; }
                    finally { synchronized (mainReturn) { mainReturn.notifyAll(); } }
                });
                // Set after queueing the follow-up, which can't run until this event ends, so the
                // follow-up always finds it true. Both finally blocks notify mainReturn on every
                // exit, so a failure ends the supervisor's wait at once instead of at its next
                // one-second poll.
                observerPosted = true;
            } catch (Exception failure) { retain(failure); } catch (Error failure) { retain(failure); throw failure; }
            finally { synchronized (mainReturn) { mainReturn.notifyAll(); } }
        }
    }
    private final PortalClient portal; private final WindowsHostService host;
    private final WindowsGuestHostStore keys; private final WindowsHostEnrollmentStore enrollmentStore;
    private final WindowsHostService.OwnedMetadataReservation59 source;
    private final BooleanSupplier current; private final MainDelivery delivery;
    private final String account, email, credential, device, alias, version, base;
    /**
     * A random id for each instance. It goes into the journal, the prepare request and the
     * enrollment digest, and replies must echo it.
     */
    private final String enrollment = UUID.randomUUID().toString();
    /**
     * SHA-256 of the bearer token and of the credential, base64url without padding; replies and
     * the cold result are matched against these instead of the raw values.
     */
    private final String accountHash, credentialHash;
    /**
     * compareAndSet keeps only the earliest failure, and requireCurrent refuses whenever the slot
     * is set.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * One Phase per exchange, added on the worker; normalPhases and the lifetime checks require
     * each one to have ended cleanly.
     */
    private final List<Phase> phases = new ArrayList<>();
    private final Object mainReturn = new Object();
    /**
     * Stage flags are written by different threads and read by originalReturned and by the guards,
     * hence volatile.
     */
    private volatile Thread supervisor, worker;
    private volatile boolean supervisorStarted, workerStarted, workerReturned, workerJoined, posted;
    private volatile boolean mainReturned, observerPosted, sourceReleased, supervisorReturned, localCommitted;
    private volatile MainBody mainBody;
    /**
     * The plain fields below are set on the worker; the supervisor and the event thread read them
     * only after worker.join has returned.
     */
    private WindowsGuestHostStore.ExistingOriginalSigningIdentity59 key; private Journal journal;
    private Preparation preparation; private Initialize initialize; private Phase enrollmentPreparationPhase,
            initializePreparationPhase;
    private Assignment assignment; private String company, actor, intent;
    private String operation; private Map<String, Object> noHead, head;
    private WindowsRegisteredHostCold61.Request coldRequest; private WindowsRegisteredHostCold61.Result coldResult;

    /**
     * Validates inputs eagerly. account and credential go through canonicalBytes with 32, and
     * email, alias and version must be non-blank, at most 254, 80 and 40 chars, and free of
     * control characters. base captures the portal URL so requireCurrent can detect a later
     * change.
     */
    WindowsFreshOwnedHost63(PortalClient portal, WindowsHostService host, WindowsGuestHostStore keys,
            WindowsHostEnrollmentStore enrollmentStore,
            WindowsHostService.OwnedMetadataReservation59 reservation, String account, String email,
            String credential, String alias, String version, BooleanSupplier currentCheck,
            MainDelivery delivery) throws Exception {
        this.portal = java.util.Objects.requireNonNull(portal); this.host = java.util.Objects.requireNonNull(host);
        this.keys = java.util.Objects.requireNonNull(keys);
        this.enrollmentStore = java.util.Objects.requireNonNull(enrollmentStore);
        this.source = java.util.Objects.requireNonNull(reservation);
        this.current = java.util.Objects.requireNonNull(currentCheck);
        this.delivery = java.util.Objects.requireNonNull(delivery);
        this.account = token(account);
        this.email = text(email, 254); this.credential = token(credential); this.alias = text(alias, 80);
        this.version = text(version, 40); device = WindowsRegisteredHostProtocol61.canonicalDevice(host.deviceId());
        base = portal.baseUrl();
        // requireCurrent runs last, after every field it reads has been assigned.
        accountHash = hash(account); credentialHash = hash(credential); requireCurrent();
    }
    void startOriginal() throws IOException {
        // Allowed only on the event thread and only once; a second call finds supervisor set and
        // throws.
        if (!SwingUtilities.isEventDispatchThread() || supervisor != null) throw held();
        requireCurrent();
        try {
            supervisor = new Thread(this, "front-support-fresh-owned63-supervisor");
            // supervisorStarted is set after start() returns, so if start fails the failure is
            // retained and rethrown with the flag still false.
            supervisor.setDaemon(false); supervisor.start(); supervisorStarted = true;
        } catch (RuntimeException | Error failure) { retain(failure); throw failure; }
    }
    @Override public void run() {
        // Starting point of a single 240-second budget that covers the worker and the wait for the
        // main delivery.
        long started = System.nanoTime();
        try {
            requireCurrent();
            worker = new Thread(this::work, "front-support-fresh-owned63-worker");
            worker.setDaemon(false); worker.start(); workerStarted = true;
            // Joins in one-second slices so the budget is rechecked even if the worker hangs; the
            // loop ends only once the thread has fully terminated.
            while (worker.isAlive() || worker.getState() != Thread.State.TERMINATED) {
                budget(started, 240_000_000_000L); worker.join(1000);
            }
            budget(started, 240_000_000_000L);
            // A worker with no retained failure sets workerReturned only at its end, after
            // assignment exists. workerJoined, set next, is what MainBody and tokenForOriginalMain
            // wait for.
            if (!workerStarted || !workerReturned || assignment == null) throw held();
            workerJoined = true; requireCurrent(); normalPhases();
            mainBody = new MainBody();
            // posted is set while holding the lock that MainBody takes first, so MainBody's check
            // on posted can't run before the flag is set.
            synchronized (mainReturn) { SwingUtilities.invokeLater(mainBody); posted = true; }
            synchronized (mainReturn) {
                // Waits until the follow-up event sets mainReturned or some thread retains a
                // failure; each timeout rechecks the budget, and spurious wakeups simply loop.
                while (!mainReturned && first.get() == null) {
                    budget(started, 240_000_000_000L); mainReturn.wait(1000);
                }
            }
            requireCurrent(); budget(started, 240_000_000_000L);
            if (!posted || !mainReturned || !observerPosted || mainBody == null
                    || !mainBody.bodyReturned) throw held();
            // The reservation is released only after the delivery has returned on the event
            // thread; sourceReleased then stops requireCurrent from asking the reservation whether
            // it is current.
            source.releaseAfterOriginalMetadata59(); sourceReleased = true;
        } catch (InterruptedException failure) { retain(failure); Thread.currentThread().interrupt(); }
        catch (Exception failure) { retain(failure); } catch (Error failure) { retain(failure); throw failure; }
        // Reached whether or not a failure was retained (an Error skips it); originalReturned also
        // requires first to be empty, so this flag alone doesn't mean success.
        supervisorReturned = true;
    }
    // Enrolls the host, initializes its assignment and journals every step before committing locally.
    private void work() {
        try {
            requireWorker();
            // Stops before anything is written if the host is already cloud assigned or the store
            // already holds an enrollment.
            if (host.isCloudAssigned() || enrollmentStore.load().isPresent()) throw held();
            // The existing signing identity must accept this credential before any network call is
            // made.
            key = keys.loadExistingOriginalSigningIdentity59(); key.requireOriginalFreshCredential63(credential);
            company = WindowsHostStartupStatus62.selectedCompany(
                    exchange("GET", "/api/v1/companies/onboarding/profile", null, false));
            // open fails if the journal directory contains anything besides the lock file, so
            // records from an earlier run block a new one.
            if (company.isEmpty()) throw held(); requireWorker(); journal = new Journal(); journal.open();
            // The first record includes the raw credential and the hashes; Journal.append stores
            // it DPAPI-protected and write-once.
            journal.append("pending", Map.of("schema", 1L, "state", "NEW_PENDING", "enrollmentId", enrollment,
                    "deviceId", device, "credential", credential, "credentialHash", credentialHash,
                    "identityKeyHash", key.keyHash(), "accountSessionHash", accountHash, "actorEmail", email,
                    "companyId", company));
            // Both prepare calls send the credential header. Each reply is parsed and checked
            // before it is journaled, so a reply that fails the checks is never recorded.
            Map<String, Object> raw = exchange("POST", "/api/v1/hosts/owned-enrollment/prepare", Map.of(
                    "enrollmentId", enrollment, "deviceId", device, "companyId", company, "alias", alias,
                    "appVersion", version, "hostIdentityPublicKey", key.publicKey()), true);
            // actor and intent are assigned only after parsePreparation has accepted them as
            // canonical UUIDs and bound them into the expected digest.
            preparation = parsePreparation(raw); actor = string(raw, "actorAccountId");
            intent = string(raw, "companyIntentRevision"); journal.append("prepared", raw);
            // The proof is journaled before execute is sent, so it is on disk even if execute
            // fails.
            String proof = key.signOriginalFreshEnrollment63(preparation);
            journal.append("proof", Map.of("challengeId", raw.get("challengeId"), "proof", proof));
            // Rechecks the preparation window right before execute, so an expired challenge isn't
            // sent.
            preparation.requireOriginal(key);
            noHead = parseNoHead(exchange("POST", "/api/v1/hosts/owned-enrollment/execute", Map.of(
                    "deviceId", device, "challengeId", raw.get("challengeId"), "proof", proof), false));
            // operation gets a fresh random id, which the initialize prepare reply and the
            // initialize digest must both carry.
            journal.append("no-head", noHead); operation = UUID.randomUUID().toString();
            Map<String, Object> initializeRaw = exchange("POST",
                    "/api/v1/hosts/assignment-operations/prepare", Map.of("operationId", operation,
                    "kind", "INITIALIZE", "deviceId", device, "alias", alias, "appVersion", version), true);
            initialize = parseInitialize(initializeRaw); journal.append("initialize", initializeRaw);
            String operationProof = key.signOriginalFreshInitialize63(initialize);
            journal.append("initialize-proof", Map.of("challengeId", initializeRaw.get("challengeId"),
                    "proof", operationProof)); initialize.requireOriginal(key);
            head = parseHead(exchange("POST", "/api/v1/hosts/assignment-operations/execute", Map.of(
                    "deviceId", device, "challengeId", initializeRaw.get("challengeId"),
                    "proof", operationProof), false));
            journal.append("head", head); requireWorker();
            // The authorization floor is at least 2, which matches the version 2 that the head
            // reply must report. workerCurrent is passed as the liveness check and reports false
            // instead of throwing.
            coldRequest = new WindowsRegisteredHostCold61.Request(portal, account, credential, device, key,
                    Math.max(2L, host.recordedOriginalAuthorizationFloor61()), this::workerCurrent, null);
            coldResult = coldRequest.verify();
            if (!coldResult.belongsTo(coldRequest)) throw held();
            Map<String, Object> cold = coldResult.metadataOnly(); WindowsRegisteredHostProtocol61.tuple(cold);
            // The cold result must agree with earlier replies: same device, owner equal to the
            // prepare actor, same key and credential hashes and company, head revision from the
            // initialize execute reply, sequence "1" and authorization version 2.
            if (!device.equals(cold.get("deviceId")) || !actor.equals(cold.get("provenanceOwnerAccountId"))
                    || !key.keyHash().equals(cold.get("identityKeyHash"))
                    || !credentialHash.equals(cold.get("credentialHash"))
                    || !company.equals(cold.get("companyId")) || !head.get("resultRevision")
                    .equals(cold.get("headRevision")) || !"1".equals(cold.get("headSequence"))
                    || WindowsRegisteredHostProtocol61.number(cold, "authorizationVersion") != 2) throw held();
            coldResult.requireOriginalForCheckpoint();
            journal.append("cold", coldResult.checkpointValues()); requireWorker();
            // The license policy must report the device as required after the update, or the run
            // holds before the assignment is saved.
            WindowsHostLicensePolicy.update(device, true);
            if (!WindowsHostLicensePolicy.required(device)) throw held();
            coldResult.requireOriginalForCheckpoint();
            // localCommitted becomes true only after saveFreshOriginal63 returns; during the save
            // it is still false, which is what lets Assignment.tokenForOriginalStore answer the
            // store.
            assignment = new Assignment(this, Map.copyOf(cold)); enrollmentStore.saveFreshOriginal63(assignment);
            localCommitted = true; key.requireOriginalFreshCredential63(credential); requireWorker();
            journal.append("complete", Map.of("schema", 1L, "state", "NEW_ASSIGNED_COMPLETE",
                    "deviceId", device, "credentialHash", credentialHash, "identityKeyHash", key.keyHash(),
                    "scope", cold)); coldResult.requireOriginalForCheckpoint(); normalPhases();
            // close must succeed before workerReturned is set; the closed flag it leaves is what
            // tokenForOriginalMain checks.
            journal.close(); requireWorker(); workerReturned = true;
        } catch (InterruptedException failure) { retain(failure); Thread.currentThread().interrupt(); }
        catch (Exception failure) { retain(failure); } catch (Error failure) { retain(failure); throw failure; }
        finally {
            // After an earlier exit the journal is still closed once, which releases the lock;
            // close failures are retained but can't replace an earlier failure in the slot.
            if (journal != null && !journal.closeAttempted) {
                try { journal.close(); } catch (Exception failure) { retain(failure); }
                catch (Error failure) { retain(failure); throw failure; }
            }
        }
    }
    Assignment assignment() { return assignment; }
    Throwable failure() { return first.get(); }
    /**
     * True only when every stage flag is set, no failure was retained and the supervisor thread
     * has terminated, so callers can poll it to see whether the run finished.
     */
    boolean originalReturned() {
        return supervisorStarted && workerStarted && workerReturned && workerJoined && posted && mainReturned
                && observerPosted && sourceReleased && supervisorReturned && first.get() == null
                && supervisor != null && !supervisor.isAlive()
                && supervisor.getState() == Thread.State.TERMINATED;
    }
    private Preparation parsePreparation(Map<String, Object> raw) throws Exception {
        // exact demands these keys and no others, so a reply with an extra or missing field is
        // refused.
        exact(raw, "protocol", "purpose", "challengeId", "nonce", "actorAccountId", "accountSessionHash",
                "mfaRevision", "enrollmentId", "deviceId", "companyId", "companyIntentRevision",
                "identityKeyHash", "credentialHash", "requestDigest", "actorEmail", "alias", "appVersion",
                "issuedAt", "expiresAt"); String requestActor = uuid(string(raw, "actorAccountId"));
        // uuid rejects any value whose parsed form prints differently; an uppercase challenge id,
        // for example, fails.
        String intentRevision = uuid(string(raw, "companyIntentRevision"));
        uuid(string(raw, "challengeId")); token(string(raw, "nonce")); requirePreparationLifetime(
                enrollmentPreparationPhase, raw);
        // The expected digest is rebuilt locally from this run's values plus the reply's actor and
        // intent revision; a server digest built from any other inputs won't match.
        String expected = digest("FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT-REQUEST/1\n", enrollment, device,
                requestActor, company, intentRevision, key.keyHash(), credentialHash, email, alias, version);
        // The protocol must be 1 and the MFA revision non-negative, and every identity field must
        // equal this run's values.
        if (number(raw, "protocol") != 1 || number(raw, "mfaRevision") < 0
                || !"NEW_ASSIGNED_ENROLLMENT".equals(raw.get("purpose"))
                || !enrollment.equals(raw.get("enrollmentId")) || !device.equals(raw.get("deviceId"))
                || !company.equals(raw.get("companyId")) || !accountHash.equals(raw.get("accountSessionHash"))
                || !key.keyHash().equals(raw.get("identityKeyHash"))
                || !credentialHash.equals(raw.get("credentialHash")) || !email.equals(raw.get("actorEmail"))
                || !alias.equals(raw.get("alias")) || !version.equals(raw.get("appVersion"))
                || !expected.equals(raw.get("requestDigest"))) throw held();
        // The signer receives the challenge, nonce, actor, account hash, MFA revision, ids,
        // hashes, request digest and validity window joined by newlines in this fixed order; any
        // change to the order changes the signed text.
        return new Preparation(this, Map.copyOf(raw), "FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT/1\nNEW\n"
                + raw.get("challengeId") + "\n" + raw.get("nonce") + "\n" + requestActor + "\n" + accountHash
                + "\n" + raw.get("mfaRevision") + "\n" + enrollment + "\n" + device + "\n" + company + "\n"
                + intentRevision + "\n" + key.keyHash() + "\n" + credentialHash + "\n" + expected + "\n"
                + raw.get("issuedAt") + "\n" + raw.get("expiresAt"));
    }
    private Map<String, Object> parseNoHead(Map<String, Object> raw) throws Exception {
        // Runs after the execute exchange, so the preparation window is checked again once the
        // reply has arrived.
        preparation.requireOriginal(key);
        exact(raw, "protocol", "enrollmentId", "challengeId", "deviceId", "actorAccountId",
                "identityKeyHash", "credentialHash", "requestDigest", "companyId", "companyIntentRevision",
                "committedAt", "originalAuthorizationVersion", "headCreated", "outcome", "authority");
        // committedAt must lie inside the prepare window, with issuedAt inclusive and expiresAt
        // exclusive. headCreated must be false at this step; the head comes from the later
        // INITIALIZE step.
        if (number(raw, "protocol") != 1 || number(raw, "originalAuthorizationVersion") != 1
                || !enrollment.equals(raw.get("enrollmentId"))
                || !preparation.fields.get("challengeId").equals(raw.get("challengeId"))
                || !device.equals(raw.get("deviceId")) || !actor.equals(raw.get("actorAccountId"))
                || !key.keyHash().equals(raw.get("identityKeyHash"))
                || !credentialHash.equals(raw.get("credentialHash"))
                || !preparation.fields.get("requestDigest").equals(raw.get("requestDigest"))
                || !company.equals(raw.get("companyId")) || !intent.equals(raw.get("companyIntentRevision"))
                || !Boolean.FALSE.equals(raw.get("headCreated"))
                || number(raw, "committedAt") < number(preparation.fields, "issuedAt")
                || number(raw, "committedAt") >= number(preparation.fields, "expiresAt")
                || !Set.of("ORIGINAL_ENROLLMENT_COMMITTED", "ORIGINAL_ENROLLMENT_METADATA_RECOVERED")
                        .contains(raw.get("outcome"))
                || !"ORIGINAL_ENROLLMENT_METADATA_ONLY".equals(raw.get("authority"))) throw held();
        return Map.copyOf(raw);
    }
    private Initialize parseInitialize(Map<String, Object> raw) throws Exception {
        exact(raw, "protocol", "purpose", "challengeId", "nonce", "actorAccountId", "accountSessionHash",
                "mfaRevision", "deviceId", "operationId", "kind", "identityKeyHash", "credentialHash",
                "requestDigest", "expectedRevision", "expectedSequence", "companyId",
                "companyIntentRevision", "actorEmail", "alias", "appVersion", "issuedAt", "expiresAt");
        // The window is checked before the fields so an expired reply is refused first.
        requirePreparationLifetime(initializePreparationPhase, raw);
        uuid(string(raw, "challengeId")); token(string(raw, "nonce"));
        // The digest fixes expected revision "ABSENT" and sequence "0", and the reply must carry
        // the same two values.
        String expected = digest("FRONT-SUPPORT-HOST-ASSIGNMENT/1\n", operation, "INITIALIZE", device, actor,
                "ABSENT", "0", key.keyHash(), intent, email, alias, version, credentialHash);
        if (noHead == null || number(raw, "protocol") != 1 || number(raw, "mfaRevision") < 0
                || !"EXECUTE".equals(raw.get("purpose")) || !operation.equals(raw.get("operationId"))
                || !"INITIALIZE".equals(raw.get("kind")) || !"ABSENT".equals(raw.get("expectedRevision"))
                || !"0".equals(raw.get("expectedSequence")) || !device.equals(raw.get("deviceId"))
                || !actor.equals(raw.get("actorAccountId")) || !accountHash.equals(raw.get("accountSessionHash"))
                || !company.equals(raw.get("companyId")) || !intent.equals(raw.get("companyIntentRevision"))
                || !key.keyHash().equals(raw.get("identityKeyHash"))
                || !credentialHash.equals(raw.get("credentialHash")) || !email.equals(raw.get("actorEmail"))
                || !alias.equals(raw.get("alias")) || !version.equals(raw.get("appVersion"))
                || !expected.equals(raw.get("requestDigest"))) throw held();
        // The digest is kept in the Initialize so the execute reply's requestDigest can be
        // compared against exactly what was prepared.
        return new Initialize(this, Map.copyOf(raw), "FRONT-SUPPORT-HOST-ASSIGNMENT-OPERATION/1\nEXECUTE\n"
                + raw.get("challengeId") + "\n" + raw.get("nonce") + "\n" + actor + "\n" + accountHash + "\n"
                + raw.get("mfaRevision") + "\n" + device + "\n" + operation + "\n" + key.keyHash() + "\n"
                + credentialHash + "\n" + expected + "\n" + raw.get("issuedAt") + "\n"
                + raw.get("expiresAt"), expected);
    }
    private Map<String, Object> parseHead(Map<String, Object> raw) throws Exception {
        // Rechecks the initialize window after the execute exchange has returned.
        initialize.requireOriginal(key);
        exact(raw, "protocol", "operationId", "actorAccountId", "deviceId", "kind", "identityKeyHash",
                "requestDigest", "expectedRevision", "expectedSequence", "companyIntentRevision",
                "resultRevision", "resultSequence", "resultState", "resultOwnerAccountId",
                "resultTenantId", "resultCredentialHash", "resultAuthorizationVersion", "committedAt",
                "currentRevisionMatches", "outcome", "authority");
        uuid(string(raw, "resultRevision"));
        // Requires resultSequence "1", state ASSIGNED, owner equal to the actor, tenant equal to
        // the company, authorization version 2, and committedAt inside the initialize window.
        if (number(raw, "protocol") != 1 || !operation.equals(raw.get("operationId"))
                || !actor.equals(raw.get("actorAccountId")) || !device.equals(raw.get("deviceId"))
                || !"INITIALIZE".equals(raw.get("kind")) || !key.keyHash().equals(raw.get("identityKeyHash"))
                || !initialize.digest.equals(raw.get("requestDigest"))
                || !"ABSENT".equals(raw.get("expectedRevision")) || !"0".equals(raw.get("expectedSequence"))
                || !intent.equals(raw.get("companyIntentRevision")) || !"1".equals(raw.get("resultSequence"))
                || !"ASSIGNED".equals(raw.get("resultState")) || !actor.equals(raw.get("resultOwnerAccountId"))
                || !company.equals(raw.get("resultTenantId"))
                || !credentialHash.equals(raw.get("resultCredentialHash"))
                || number(raw, "resultAuthorizationVersion") != 2
                || number(raw, "committedAt") < number(initialize.fields, "issuedAt")
                || number(raw, "committedAt") >= number(initialize.fields, "expiresAt")
                || !Boolean.TRUE.equals(raw.get("currentRevisionMatches"))
                || !"ORIGINAL_COMMITTED_CURRENT".equals(raw.get("outcome"))
                || !"ORIGINAL_OPERATION_METADATA_ONLY".equals(raw.get("authority"))) throw held();
        return Map.copyOf(raw);
    }
    // Tracks one HTTP exchange so later steps can prove it finished cleanly.
    private final class Phase {
        /**
         * thread and began are captured when the Phase is built on the worker; active refuses use
         * from any other thread and counts 30 seconds from began.
         */
        final Thread thread = Thread.currentThread(); final long began = System.nanoTime();
        /**
         * Set only for the two execute paths, so active also enforces the prepared window while
         * those requests are in flight.
         */
        HttpURLConnection connection; final Preparation enrollmentProof;
        final Initialize initializeProof;
        OutputStream output; InputStream input;
        boolean outputClosed, inputClosed, eof, disconnected, returned; Throwable failed;
        Phase(Preparation enrollmentProof, Initialize initializeProof) {
            this.enrollmentProof = enrollmentProof; this.initializeProof = initializeProof;
        }
    }
    /**
     * Only the five listed paths are accepted. GET must target the profile with no body, and POST
     * must target any other path with a body.
     */
    private Map<String, Object> exchange(String method, String path, Map<String, Object> body,
            boolean credentialHeader) throws Exception {
        requireWorker();
        if (!Set.of("/api/v1/companies/onboarding/profile", "/api/v1/hosts/owned-enrollment/prepare",
                "/api/v1/hosts/owned-enrollment/execute", "/api/v1/hosts/assignment-operations/prepare",
                "/api/v1/hosts/assignment-operations/execute").contains(path)
                || !("GET".equals(method) && body == null && path.endsWith("/profile")
                        || "POST".equals(method) && body != null && !path.endsWith("/profile"))) throw held();
        // Each call appends a Phase, even if it then throws, and every later normalPhases check
        // covers that Phase.
        Phase phase = new Phase(path.equals("/api/v1/hosts/owned-enrollment/execute")
                ? preparation : null, path.equals("/api/v1/hosts/assignment-operations/execute")
                ? initialize : null); phases.add(phase);
        // Each prepare path may run only once per instance, and an execute path is refused unless
        // its preparation or initialize object already exists.
        if (path.equals("/api/v1/hosts/owned-enrollment/prepare")) {
            if (enrollmentPreparationPhase != null) throw held(); enrollmentPreparationPhase = phase;
        } else if (path.equals("/api/v1/hosts/assignment-operations/prepare")) {
            if (initializePreparationPhase != null) throw held(); initializePreparationPhase = phase;
        } else if (path.equals("/api/v1/hosts/owned-enrollment/execute") && phase.enrollmentProof == null
                || path.equals("/api/v1/hosts/assignment-operations/execute") && phase.initializeProof == null) {
            throw held();
        }
        try {
            // active runs around every blocking step, so a failure on another thread, an interrupt
            // or an overrun stops the exchange at the next step.
            active(phase);
            phase.connection = (HttpURLConnection) new URL(base + path).openConnection();
            // Redirects are not followed, so a 3xx reply goes through the non-200 handling instead
            // of triggering a second request.
            active(phase); phase.connection.setInstanceFollowRedirects(false);
            phase.connection.setUseCaches(false); phase.connection.setConnectTimeout(8000);
            phase.connection.setReadTimeout(8000); phase.connection.setRequestMethod(method);
            // The bearer token is the constructor's account token. The cookie header is set to
            // empty, and the host credential header is added only when credentialHeader is true.
            phase.connection.setRequestProperty("Authorization", "Bearer " + account);
            phase.connection.setRequestProperty("Cookie", ""); phase.connection.setRequestProperty("Accept",
                    "application/json"); if (credentialHeader) phase.connection.setRequestProperty(
                            "X-Front-Support-Host-Credential", credential);
            if (body != null) {
                // Bodies over 32768 bytes are refused, and fixed-length streaming sends exactly
                // that many bytes. The byte array is zeroed in the finally block whether or not
                // the write succeeded.
                byte[] bytes = PortalClient.Json.write(body).getBytes(StandardCharsets.UTF_8);
                try {
                    if (bytes.length > 32768) throw held(); phase.connection.setDoOutput(true);
                    phase.connection.setFixedLengthStreamingMode(bytes.length);
                    phase.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    phase.output = phase.connection.getOutputStream();
                    try (OutputStream output = phase.output) { active(phase); output.write(bytes); active(phase); }
                    // Set only after try-with-resources has closed the stream without error.
                    phase.outputClosed = true;
                } finally { Arrays.fill(bytes, (byte) 0); }
            } else phase.outputClosed = true;
            active(phase); int status = phase.connection.getResponseCode(); active(phase);
            String type = phase.connection.getContentType();
            // Replies declaring more than 65536 bytes are refused, and a 200 must be JSON with at
            // most a UTF-8 charset. After lowercasing, "application/json; charset=UTF-8" passes
            // and "text/json" fails.
            if (phase.connection.getContentLengthLong() > 65536
                    || (status == 200 && (type == null || !type.toLowerCase(Locale.ROOT)
                            .matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?"))))
                throw held();
            // Non-200 replies are read from the error stream; a null stream is refused.
            phase.input = status == 200 ? phase.connection.getInputStream() : phase.connection.getErrorStream();
            if (phase.input == null) throw held(); byte[] bytes;
            try (InputStream input = phase.input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                while (true) {
                    active(phase); int size = input.read(chunk); active(phase);
                    if (size == -1) { phase.eof = true; bytes = buffer.toByteArray(); break; }
                    // Keeps the total at most 65536 bytes without int overflow; for example, with
                    // 65000 buffered a 1000-byte chunk fails because 65000 > 64536.
                    if (size < 0 || buffer.size() > 65536 - size) throw held(); buffer.write(chunk, 0, size);
                }
            }
            phase.inputClosed = true;
            try {
                // Non-200 replies are still read to end of stream first, then turned into a
                // PortalException carrying the status and a step-specific code.
                if (status != 200) {
                    String code = path.equals("/api/v1/companies/onboarding/profile")
                            ? "WINDOWS_FRESH_PROFILE" : path.equals("/api/v1/hosts/owned-enrollment/prepare")
                            ? "WINDOWS_FRESH_ENROLLMENT_PREPARE" : path.equals(
                                    "/api/v1/hosts/owned-enrollment/execute")
                            ? "WINDOWS_FRESH_ENROLLMENT_EXECUTE" : path.equals(
                                    "/api/v1/hosts/assignment-operations/prepare")
                            ? "WINDOWS_FRESH_INITIALIZE_PREPARE" : path.equals(
                                    "/api/v1/hosts/assignment-operations/execute")
                            ? "WINDOWS_FRESH_INITIALIZE_EXECUTE" : null;
                    if (code == null) throw held();
                    throw new PortalClient.PortalException(status,
                            "Original new Windows Host request denied", code);
                }
                // The strict decoder throws on malformed or unmappable UTF-8 instead of
                // substituting characters.
                Map<String, Object> parsed = WindowsHostMoveProtocol61.object(PortalClient.Json.parseStrict(
                        StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(bytes)).toString()));
                // returned is set last, so normalPhases accepts a Phase only once its reply has
                // been fully parsed.
                active(phase); phase.returned = true; return Map.copyOf(parsed);
            } finally { Arrays.fill(bytes, (byte) 0); }
        } catch (Exception | Error failure) { phase.failed = failure; retain(failure); throw failure; }
        finally {
            // A disconnect failure becomes the thrown failure if nothing failed before it. An
            // Error from disconnect wins over an earlier exception and carries it as suppressed;
            // otherwise the new failure is attached to the earlier one.
            if (phase.connection != null) {
                try { phase.connection.disconnect(); phase.disconnected = true; }
                catch (RuntimeException | Error failure) {
                    retain(failure); if (phase.failed == null) { phase.failed = failure; throw failure; }
                    if (failure instanceof Error fatal) { if (fatal != phase.failed) fatal.addSuppressed(phase.failed); throw fatal; }
                    if (failure != phase.failed) phase.failed.addSuppressed(failure);
                }
            }
        }
    }
    /**
     * Besides the thread and the 30-second budget, it rechecks the prepared window during execute
     * exchanges.
     */
    private void active(Phase phase) throws IOException {
        requireWorker();
        if (phase.thread != Thread.currentThread() || phase.failed != null) throw held();
        budget(phase.began, 30_000_000_000L);
        if (phase.enrollmentProof != null) phase.enrollmentProof.requireLifetime();
        if (phase.initializeProof != null) phase.initializeProof.requireLifetime();
    }
    /**
     * A Phase left open by a failed or unfinished exchange makes every later check hold.
     */
    private void normalPhases() throws IOException {
        for (Phase phase : phases) {
            if (phase.failed != null || !phase.outputClosed || !phase.inputClosed || !phase.eof
                    || !phase.disconnected || !phase.returned) throw held();
        }
    }
    /**
     * Converts requireWorker into a boolean for callers that take a supplier.
     */
    private boolean workerCurrent() {
        try { requireWorker(); return true; } catch (IOException ignored) { return false; }
    }
    /**
     * Adds the worker-thread and interrupt checks to requireCurrent.
     */
    private void requireWorker() throws IOException {
        requireCurrent(); if (worker != Thread.currentThread()
                || Thread.currentThread().isInterrupted()) throw held();
    }
    /**
     * Fails once a failure is retained, when the caller's check returns false, when the portal URL
     * or device id has changed, when the reservation is no longer current before release, or when
     * the host becomes cloud assigned before the local commit.
     */
    private void requireCurrent() throws IOException {
        if (first.get() != null || !current.getAsBoolean() || !base.equals(portal.baseUrl())
                || !device.equals(host.deviceId())
                || (!sourceReleased && !source.currentOriginalMetadata59())
                || (!localCommitted && host.isCloudAssigned())) throw held();
    }
    /**
     * Later failures are dropped; only the first is reported through failure().
     */
    private void retain(Throwable failure) { first.compareAndSet(null, failure); }
    /**
     * Limits are in nanoseconds, so 240_000_000_000 is 240 s and 30_000_000_000 is 30 s. A
     * negative elapsed value is refused as well.
     */
    private static void budget(long began, long limit) throws IOException {
        long elapsed = System.nanoTime() - began;
        if (elapsed < 0 || elapsed >= limit) throw held();
    }
    private void requirePreparationLifetime(Phase phase, Map<String, Object> raw)
            throws IOException {
        // The phase must have completed cleanly on this thread. The window check gets the phase
        // start, the current time and the server's issuedAt and expiresAt; its return value is
        // unused, so only an exception from it can stop the run.
        requireWorker(); if (phase == null || phase.thread != Thread.currentThread() || phase.failed != null
                || !phase.outputClosed || !phase.inputClosed || !phase.eof || !phase.disconnected
                || !phase.returned) throw held(); long response = System.nanoTime();
        WindowsHostPreparationLifetime63.remainingNanos(phase.began, response,
                number(raw, "issuedAt"), number(raw, "expiresAt"), Thread.currentThread().isInterrupted());
    }
    private static String token(String value) throws IOException {
        return WindowsRegisteredHostProtocol61.canonicalBytes(value, 32);
    }
    /**
     * For example, an uppercase id fails because toString prints lowercase; null or unparsable
     * input becomes the held exception.
     */
    private static String uuid(String value) throws IOException {
        try {
            if (!UUID.fromString(value).toString().equals(value)) throw held();
            return value;
        } catch (IllegalArgumentException | NullPointerException failure) { throw held(); }
    }
    private static String text(String value, int limit) throws IOException {
        // Length is counted in chars, and any ISO control code point is refused.
        if (value == null || value.isBlank() || value.length() > limit
                || value.codePoints().anyMatch(Character::isISOControl)) throw held();
        return value;
    }
    private static String string(Map<String, Object> value, String key) throws IOException {
        // The value must be a String; a missing key or another type holds.
        if (!(value.get(key) instanceof String text)) throw held(); return text;
    }
    private static long number(Map<String, Object> value, String key) throws IOException {
        // Only Long values are accepted, so a number of any other type holds.
        if (!(value.get(key) instanceof Long number)) throw held(); return number;
    }
    private static void exact(Map<String, Object> value, String... keys) throws IOException {
        // The key set must match exactly; passing the same name twice would make Set.of throw
        // IllegalArgumentException.
        if (!value.keySet().equals(Set.of(keys))) throw held();
    }
    private static String hash(String value) throws GeneralSecurityException {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }
    // SHA-256 over the prefix followed by each field as "<utf8 length>:<value>\n".
    private static String digest(String prefix, String... fields) throws GeneralSecurityException {
        // Length is counted in UTF-8 bytes rather than chars; for example, the field "é" is
        // written as "2:é\n". The result is uppercase hex.
        StringBuilder out = new StringBuilder(prefix);
        for (String field : fields) out.append(field.getBytes(StandardCharsets.UTF_8).length).append(':')
                .append(field).append('\n');
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(out.toString().getBytes(StandardCharsets.UTF_8)));
    }
    private static Path directory() {
        // Falls back to user.home\AppData\Local when LOCALAPPDATA is unset or blank.
        String value = System.getenv("LOCALAPPDATA");
        Path root = value == null || value.isBlank() ? Path.of(System.getProperty("user.home"), "AppData",
                "Local") : Path.of(value);
        return root.resolve("Front Support").resolve("Host").resolve("original-new-enrollment63")
                .toAbsolutePath().normalize();
    }
    /**
     * Returns false only when the directory doesn't exist, or when all nine step files are present
     * and the complete record matches the credential and agrees with the head record. Any
     * exception, including a LinkageError, counts as true.
     */
    static boolean hasIncompleteOrUnknown(String credential) {
        try {
            try {
                Files.readAttributes(directory(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException absent) { return false; }
            // An existing directory with a null credential, a symbolic link or a non-directory
            // counts as incomplete.
            if (credential == null || Files.isSymbolicLink(directory())
                    || !Files.isDirectory(directory(), LinkOption.NOFOLLOW_LINKS)) return true;
            // A missing step file throws NoSuchFileException, which the outer catch turns into
            // true; owner.lock isn't checked.
            for (String name : List.of("pending", "prepared", "proof", "no-head", "initialize",
                    "initialize-proof", "head", "cold", "complete")) {
                BasicFileAttributes attributes = Files.readAttributes(directory()
                        .resolve(name + ".dpapi"), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (!attributes.isRegularFile() || attributes.isSymbolicLink()
                        || attributes.size() < 1 || attributes.size() > 131072) return true;
            }
            Map<String, Object> complete = readEncrypted(directory().resolve("complete.dpapi"));
            exact(complete, "schema", "state", "deviceId", "credentialHash", "identityKeyHash", "scope");
            if (number(complete, "schema") != 1 || !"NEW_ASSIGNED_COMPLETE".equals(complete.get("state"))
                    || !hash(credential).equals(complete.get("credentialHash"))) return true;
            // The complete record's device, key and credential hashes must match its stored scope,
            // and the scope's revision, sequence and authorization version must match the head
            // reply.
            Map<String, Object> scope = WindowsHostMoveProtocol61.object(complete.get("scope"));
            WindowsRegisteredHostProtocol61.tuple(scope);
            Map<String, Object> head = readEncrypted(directory().resolve("head.dpapi"));
            return !complete.get("deviceId").equals(scope.get("deviceId"))
                    || !complete.get("identityKeyHash").equals(scope.get("identityKeyHash"))
                    || !complete.get("credentialHash").equals(scope.get("credentialHash"))
                    || !scope.get("headRevision").equals(head.get("resultRevision"))
                    || !scope.get("headSequence").equals(head.get("resultSequence"))
                    || WindowsRegisteredHostProtocol61.number(scope, "authorizationVersion")
                        != number(head, "resultAuthorizationVersion");
        } catch (Exception | LinkageError ignored) { return true; }
    }
    private static Map<String, Object> readEncrypted(Path path) throws Exception {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // Files that are links or not regular, or that are empty or over 131072 bytes, are
        // refused.
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.size() < 1
                || attributes.size() > 131072) throw held();
        byte[] protectedBytes;
        try (InputStream stream = Files.newInputStream(path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            // Reads at most 131073 bytes so that a file which grew after the size check is still
            // detected as oversized.
            protectedBytes = stream.readNBytes(131073);
        }
        byte[] bytes = null;
        try {
            if (protectedBytes.length > 131072) throw held();
            bytes = WindowsSessionStore.dpapiProtector("Front Support original NEW Host v63")
                    .unprotect(protectedBytes);
            // The decrypted plaintext must be 1 to 65536 bytes, the same limit that append applies
            // before protecting.
            if (bytes == null || bytes.length < 1 || bytes.length > 65536) throw held();
            return WindowsHostMoveProtocol61.object(PortalClient.Json.parseStrict(
                    StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString()));
        } finally {
            // Both buffers are zeroed whether or not decryption and parsing succeeded.
            Arrays.fill(protectedBytes, (byte) 0); if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }
    // Write-once, DPAPI-protected step records guarded by an exclusive directory lock.
    private final class Journal {
        /**
         * channel and lock cover owner.lock for the whole run; phaseChannel is the latest step
         * file.
         */
        FileChannel channel, phaseChannel; FileLock lock; boolean closeAttempted; boolean closed;
        void open() throws Exception {
            // The lock file is the only entry allowed. tryLock returns null when another process
            // holds it, and the run then holds before any record is written.
            requireWorker(); Files.createDirectories(directory());
            if (Files.isSymbolicLink(directory()) || !Files.isDirectory(directory(), LinkOption.NOFOLLOW_LINKS))
                throw held();
            channel = FileChannel.open(directory().resolve("owner.lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); lock = channel.tryLock();
            if (lock == null) throw held();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory())) {
                for (Path entry : stream) if (!entry.getFileName().toString().equals("owner.lock"))
                    throw held();
            }
        }
        void append(String step, Map<String, Object> raw) throws Exception {
            requireWorker();
            // Refuses after close has been attempted or once the lock is invalid.
            if (lock == null || !lock.isValid() || closeAttempted || !Set.of("pending", "prepared", "proof",
                    "no-head", "initialize", "initialize-proof", "head", "cold", "complete").contains(step))
                throw held();
            byte[] bytes = PortalClient.Json.write(raw).getBytes(StandardCharsets.UTF_8), protectedBytes = null;
            try {
                if (bytes.length > 65536) throw held();
                protectedBytes = WindowsSessionStore.dpapiProtector("Front Support original NEW Host v63")
                        .protect(bytes);
                if (protectedBytes == null || protectedBytes.length < 1
                        || protectedBytes.length > 131072) throw held();
                // CREATE_NEW makes a second write of the same step fail, so each step is written
                // at most once per directory.
                Path path = directory().resolve(step + ".dpapi");
                phaseChannel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                try (FileChannel written = phaseChannel) {
                    ByteBuffer out = ByteBuffer.wrap(protectedBytes);
                    while (out.hasRemaining()) written.write(out);
                    // force(true) flushes content and metadata before the record is read back.
                    written.force(true);
                }
                requireWorker();
                // Reading the record back and comparing it to the parsed plaintext confirms that
                // the protected file decrypts to what was meant to be written.
                if (!readEncrypted(path).equals(PortalClient.Json.parseStrict(
                        new String(bytes, StandardCharsets.UTF_8)))) throw held();
                requireWorker();
            } finally {
                Arrays.fill(bytes, (byte) 0); if (protectedBytes != null) Arrays.fill(protectedBytes, (byte) 0);
            }
        }
        /**
         * May be attempted only once. The lock release and the channel close each run even if the
         * other fails, an Error is preferred as the thrown failure, and closed is set only when
         * both succeed.
         */
        void close() throws Exception {
            if (closeAttempted) throw held(); closeAttempted = true; Throwable failed = null; Error fatal = null;
            if (lock != null) {
                try { lock.release(); } catch (Exception | Error failure) {
                    failed = failure; retain(failure); if (failure instanceof Error error) fatal = error;
                }
            }
            if (channel != null) {
                try { channel.close(); } catch (Exception | Error failure) {
                    retain(failure); if (failure instanceof Error error && fatal == null) fatal = error;
                    if (failed == null) failed = failure;
                    else if (failure != failed) failed.addSuppressed(failure);
                }
            }
            if (fatal != null) throw fatal; if (failed instanceof Exception exception) throw exception;
            closed = true;
        }
    }
    /**
     * Every refusal carries this one message, so the exception alone doesn't show which check
     * failed.
     */
    private static IOException held() {
        return new IOException("Original NEW Windows Host operation is held; identity and pending records are preserved");
    }
    /**
     * The fixed text keeps tokens, hashes and identifiers out of string conversions.
     */
    @Override public String toString() { return "WindowsFreshOwnedHost63[original-metadata-owner,redacted]"; }
}
