/*
 * Upgrades the identity of an already assigned Host against the portal and then publishes verified
 * cold metadata, which browser, listener and manual-signing callers use afterwards.
 * startOriginal59 starts a supervisor thread (run). The supervisor starts a worker thread
 * (originalWork59) and joins it under one 240-second budget, then posts the delivery callback to
 * the Swing event thread and waits for that callback to return before it marks normal completion.
 * The worker takes one of three paths: it resumes from an encrypted local journal, it runs only
 * the registered cold check, or it performs company selection, identity upgrade, INITIALIZE and
 * the registered cold check in that order, journaling each phase before acknowledging the server
 * response. Every step re-checks current59, and the first Throwable from any thread is kept in
 * firstFailure. ReadyCold59 and the listener classes release the signer and tokens only while
 * completedBrowserCurrent59 still holds.
 */
package com.dratara.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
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
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/** Original-only Host identity upgrade for an already assigned Host. */
final class WindowsOwnedHostUpgrade59 implements Runnable {
    static final boolean ENABLED = true;
    // Upper bound for observing the worker and main-thread delivery returns.
    private static final long PHYSICAL_OBSERVATION_NANOS = 240_000_000_000L;

    /**
     * The nested classes compare portal, host and keyStore by reference. Callers must therefore
     * present the very same instances later, not equal copies.
     */
    private final PortalClient portal; private final WindowsHostService host; private final WindowsGuestHostStore keyStore;
    /**
     * account and credential hold the caller's tokens themselves, after only the 43-character
     * format check in hashToken. hash() of each is the value compared with server fields such as
     * accountSessionHash and credentialHash.
     */
    private final String account; private final String email; private final String credential; private final String device;
    private final String alias; private final String appVersion; private final long originalVersion;
    /**
     * Polled inside current59 on every check. When it returns false, every later step fails with
     * the "scope changed" IOException.
     */
    private final BooleanSupplier originalMainCurrent;
    /**
     * Runs once on the Swing event thread after the worker is joined. It runs even when a failure
     * was recorded, so the callback can inspect originalFailure59 and originalReady59.
     */
    private final Consumer<WindowsOwnedHostUpgrade59> originalMainDelivery;
    /**
     * Holds the first failure from the supervisor, worker or event thread. retain uses
     * compareAndSet, so later failures never replace it.
     */
    private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
    /**
     * Set only as the last step of coldRegistered61. A null value after a clean worker return
     * therefore means the cold check never completed.
     */
    private final AtomicReference<ReadyCold59> ready = new AtomicReference<>();
    private final WindowsHostService.OwnedMetadataReservation59 source;
    private final boolean coldOnly; private final Preferences preferences; private final WindowsHostMoveRestartHold61.Snapshot restartHold61;
    /**
     * These start/return flags record which steps actually came back. completedBrowserCurrent59
     * and originalSupervisorReturned59 require all of them, so an Error that skips a flag
     * assignment leaves the result unusable.
     */
    private volatile Thread originalS, originalW; private volatile boolean sStartReturned, wStartReturned, wBodyReturned;
    /**
     * normalCompleted lets current59 stay true after the source reservation is released.
     * firstDeadlineMissed is set by remaining() once the 240-second budget runs out.
     */
    private volatile boolean wJoined, postReturned, mainBodyReturned, sBodyReturned, normalCompleted, firstDeadlineMissed;
    /**
     * Second authorization version that current59 accepts besides originalVersion. It is raised
     * before and after each server step that changes the live version.
     */
    private volatile long acceptedVersion;
    /**
     * Monitor that the event-thread callback notifies in its finally block, which wakes the
     * supervisor's bounded wait even when the callback throws.
     */
    private final Object mainReturn = new Object();

    /**
     * Loaded and set by the worker; until then it is null. ReadyCold59 checks for null before
     * every signing call.
     */
    private WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer;
    /**
     * Assigned twice: the Journal59 constructor sets it before locking, and the worker's
     * assignment sets it again.
     */
    private Journal59 journal;
    private WindowsRegisteredHostCold61.Request registeredRequest61; private WindowsRegisteredHostCold61.Result registeredResult61;
    private Map<String,Object> acknowledgedRegisteredScope61;
    /**
     * Filled either by the fresh-upgrade path (chooseOriginalCompany59, identityUpgrade59) or by
     * captureOriginalStart59 on resume. requireCommon59 compares challenges against these, so it
     * must not run before they are set.
     */
    private String company, intent, actor, upgrade, operation;

    /**
     * Reports whether a pending start record may exist. Only a definite NoSuchFileException counts
     * as absent; any other I/O or runtime failure returns true, so an unreadable directory is
     * treated as holding a journal. NOFOLLOW_LINKS makes a symbolic link at that name count as
     * present.
     */
    static boolean hasJournalOrUnknown59() {
        try { Files.readAttributes(journalDirectory59().resolve("original-pending.dpapi"), BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS); return true; }
        catch (NoSuchFileException ordinary) { return false; } catch (IOException | RuntimeException closed) { return true; }
    }

    WindowsOwnedHostUpgrade59(PortalClient portal, WindowsHostService host, WindowsGuestHostStore keyStore,
                              String account, String email, String credential, long originalVersion, String alias,
                              String appVersion, BooleanSupplier originalMainCurrent,
                              Consumer<WindowsOwnedHostUpgrade59> originalMainDelivery,
                              WindowsHostService.OwnedMetadataReservation59 source, boolean coldOnly,
                              Preferences preferences, WindowsHostMoveRestartHold61.Snapshot restartHold61) throws IOException {
        // originalVersion must be at least 1 unless coldOnly is set, and it can never be negative.
        // For example, 0 is accepted only for a cold-only run, and -1 is always rejected.
        if (portal == null || host == null || keyStore == null || source == null || (originalVersion < 1 && !coldOnly)
                || originalVersion < 0
                || originalMainCurrent == null || originalMainDelivery == null) {
            throw new IOException("Explicit existing Host identity upgrade is unavailable");
        }
        // The remaining fields are validated as they are stored: tokens must be canonical
        // 43-character strings, email may have at most 320 characters, alias at most 80 and
        // appVersion at most 40, and none may be blank or contain NUL.
        this.portal = portal; this.host = host; this.keyStore = keyStore; this.account = hashToken(account);
        this.email = text(email, 320); this.credential = hashToken(credential); this.originalVersion = originalVersion;
        this.acceptedVersion = originalVersion; device = host.deviceId(); this.alias = text(alias, 80);
        this.appVersion = text(appVersion, 40); this.originalMainCurrent = originalMainCurrent;
        this.originalMainDelivery = originalMainDelivery; this.source = source; this.coldOnly = coldOnly;
        this.preferences = Objects.requireNonNull(preferences);
        // A restart hold that blocks automatic cold checks aborts construction. The final
        // requireCurrent also makes construction fail when the Host is not currently assigned at
        // an accepted version.
        this.restartHold61 = Objects.requireNonNull(restartHold61); if (restartHold61.blocksAutomaticCold()) throw invalid();
        requireCurrent();
    }

    /**
     * Allowed once per instance; a second call throws while the first supervisor reference exists.
     */
    void startOriginal59() throws IOException {
        if (originalS != null) throw new IOException("Original upgrade supervisor already exists");
        try {
            originalS = new Thread(this, "front-support-owned-upgrade-original-supervisor");
            // Non-daemon, so the JVM does not exit while the upgrade is in flight. sStartReturned
            // is set only after start() returns normally.
            originalS.setDaemon(false); originalS.start(); sStartReturned = true;
        } catch (RuntimeException | Error failure) { retain(failure); throw failure; }
    }

    /**
     * Supervisor body, running on originalS. It owns the deadline: it joins the worker, posts the
     * delivery callback, waits for that callback, and only then releases the source reservation.
     */
    @Override public void run() {
        long started = System.nanoTime();
        try {
            // The worker is created here rather than in startOriginal59. OriginalRequest59 and
            // SigningChallenge59 identify it by reference through originalW.
            requireCurrent();
            originalW = new Thread(this::originalWork59, "front-support-owned-upgrade-original-work");
            originalW.setDaemon(false); originalW.start(); wStartReturned = true;
            // Blocks until the worker has terminated, or throws once the 240-second budget is
            // spent. Either way the next steps see a final worker state.
            joinOriginalW59(started);
            // The ready check runs only when the worker reported no failure. A recorded failure
            // skips it, and the callback is still posted so the caller learns the outcome.
            if (firstFailure.get() == null && wBodyReturned) {
                requireCurrent();
                if (ready.get() == null) throw new IOException("Original cold metadata is absent");
            }
            // The callback runs on the Swing event thread. A throw from it is retained and
            // rethrown to the event thread, and the finally block always notifies mainReturn.
            SwingUtilities.invokeLater(() -> { try { originalMainDelivery.accept(this); mainBodyReturned = true; }
                catch (RuntimeException | Error mainFailure) { retain(mainFailure); throw mainFailure; }
                finally { synchronized (mainReturn) { mainReturn.notifyAll(); } } });
            postReturned = true;
            synchronized (mainReturn) {
                // The loop exits when the callback returned or any failure was recorded.
                // remaining() throws past the deadline, which ends the wait with
                // firstDeadlineMissed set.
                while (!mainBodyReturned && firstFailure.get() == null) {
                    // The remaining time is split into milliseconds and nanoseconds. Because
                    // remaining is always at least 1, the split never gives 0 ms with 0 ns, which
                    // would mean an unbounded wait. Example: 238_500_000_250 ns becomes
                    // wait(238500, 250).
                    long remaining = remaining(started); mainReturn.wait(remaining / 1_000_000L,
                            (int) (remaining % 1_000_000L));
                }
            }
            // Release happens only when every step returned without any failure. normalCompleted
            // is set after the release so that current59 keeps accepting the state once the
            // reservation is gone.
            if (firstFailure.get() == null && wJoined && wBodyReturned && postReturned && mainBodyReturned) {
                requireCurrent(); source.releaseAfterOriginalMetadata59(); normalCompleted = true;
            }
        } catch (InterruptedException interrupted) { retain(interrupted); Thread.currentThread().interrupt();
        } catch (Exception failed) { retain(failed); } catch (Error fatal) { retain(fatal); throw fatal; }
        sBodyReturned = true;
    }

    /**
     * Worker body, running on originalW. It owns the journal lock for its whole duration and
     * produces either ready or a retained failure.
     */
    private void originalWork59() {
        try {
            requireCurrent(); signer = keyStore.loadExistingOriginalSigningIdentity59();
            // Takes the exclusive journal file lock. If another holder has it, this throws before
            // any record is read.
            journal = new Journal59(this);
            Throwable primary = null;
            try {
                Map<String, Object> start = journal.readOriginalStart59();
                // Resume path. readOriginalReady59 must run before captureOriginalStart59 because
                // it sets upgrade, which phase() needs to locate the 02 record. It also throws
                // when phase 05 is missing, leaving an incomplete upgrade held rather than
                // repeated.
                if (start != null) { Map<String, Object> existingReady = journal.readOriginalReady59(start);
                    captureOriginalStart59(start); coldRegistered61(existingReady);
                } else if (coldOnly) { coldRegistered61(null);
                } else {
                    // Fresh path. New random upgrade and operation ids are generated, and the
                    // start record is written before any server mutation, so a crash after this
                    // point leaves the pending record that hasJournalOrUnknown59 and later runs
                    // detect.
                    chooseOriginalCompany59(); upgrade = UUID.randomUUID().toString();
                    operation = UUID.randomUUID().toString();
                    journal.appendStart59(startImage59()); identityUpgrade59(); coldRegistered61(initialize59());
                }
            } catch (Exception | Error workFailure) {
                // The work failure is retained before the journal is closed, so it stays the first
                // failure even if the close also fails.
                primary = workFailure; retain(workFailure); throw workFailure;
            } finally {
                // The journal is always closed, which releases the file lock. A close failure is
                // attached to the work failure as suppressed. It is rethrown only when it is a VM,
                // ThreadDeath or linkage error, or when there was no work failure.
                try { journal.closeOriginal59(); } catch (IOException | RuntimeException | Error closeFailure) {
                    retain(closeFailure);
                    if (primary != null && primary != closeFailure) primary.addSuppressed(closeFailure);
                    if (closeFailure instanceof VirtualMachineError || closeFailure instanceof ThreadDeath
                            || closeFailure instanceof LinkageError) throw closeFailure;
                    if (primary == null) throw closeFailure;
                }
            }
            // Confirms the close really completed. A journal whose close did not return is treated
            // as invalid metadata.
            if (journal == null || !journal.closeReturned) throw invalid();
            requireCurrent();
        } catch (InterruptedException interrupted) { retain(interrupted); Thread.currentThread().interrupt();
        } catch (Exception failed) { retain(failed); } catch (Error fatal) { retain(fatal); throw fatal; }
        // Not reached when an Error escapes, so joinOriginalW59 then rejects the worker as not
        // returned.
        wBodyReturned = true;
    }

    /**
     * Accepts the company only when the server has already chosen exactly one: primary and
     * automatic ids must match, selection must not be required, and the id must be one of the
     * listed memberships.
     */
    private void chooseOriginalCompany59() throws Exception {
        var response = request59("GET", "/api/v1/companies/onboarding/profile", null, false);
        Map<String,Object> value = response.fields59();
        // The profile must have exactly these five keys, a companies list of at most 100 entries,
        // a Boolean selectionRequired and a list of joinRequests.
        if (!value.keySet().equals(Set.of("companies", "primaryCompanyId", "automaticCompanyId",
                "selectionRequired", "joinRequests")) || !(value.get("companies") instanceof List<?> companies)
                || companies.size() > 100 || !(value.get("selectionRequired") instanceof Boolean) || !(value.get("joinRequests") instanceof List<?>)) throw invalid();
        String primary = string(value, "primaryCompanyId"), automatic = string(value, "automaticCompanyId");
        HashSet<String> companyIds = new HashSet<>();
        // Each membership needs a unique canonical UUID and one of four roles. Other keys inside
        // an entry are not checked.
        for (Object entryValue : companies) {
            if (!(entryValue instanceof Map<?,?> entry) || !companyIds.add(uuid(string(entry, "companyId")))
                    || !Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER").contains(string(entry, "role"))) throw invalid();
        }
        company = uuid(primary);
        if (Boolean.TRUE.equals(value.get("selectionRequired")) || !company.equals(automatic) || !companyIds.contains(company)) throw invalid();
        // Acknowledged only after every check passes. A rejected profile is never acknowledged.
        response.acknowledge59();
    }

    private void identityUpgrade59() throws Exception {
        var challenge = portal.prepareExistingOwnedIdentityUpgrade59(account, email, credential,
                originalVersion, device, company, upgrade, signer, this::current59);
        String canonical = challenge.canonicalForOriginalSigner59(signer); String[] lines = canonical.split("\n", -1);
        if (lines.length != 17) throw invalid(); actor = uuid(lines[4]); intent = uuid(lines[10]);
        String proof = signer.signOriginalUpgrade59(challenge);
        // The canonical text and proof are made durable before execute is sent, so a resumed run
        // can see that this upgrade was prepared.
        journal.appendPhase59("01-upgrade-prepared", Map.of("canonical", canonical, "proof", proof));
        var executeResponse = request59("POST", "/api/v1/hosts/identity-upgrade/execute", Map.of(
                "deviceId", device, "challengeId", lines[2], "proof", proof), false);
        Map<String,Object> response = executeResponse.fields59();
        // The execute response must have exactly these 16 keys; a missing or extra key fails.
        only(response, "protocol", "upgradeId", "challengeId", "deviceId", "actorAccountId", "identityKeyHash",
                "credentialHash", "authorizationVersion", "companyId", "companyIntentRevision", "requestDigest",
                "committedAt", "headCreated", "historicalKeyContinuityVerified", "outcome", "authority");
        // Every echoed field must match the challenge and local state. The authorization version
        // must stay unchanged, headCreated and historicalKeyContinuityVerified must be false, and
        // the outcome must be one of two accepted values. lines[15] is parsed here, so a
        // non-numeric value fails with NumberFormatException.
        if (integer(response, "protocol") != 1 || !upgrade.equals(string(response, "upgradeId"))
                || !lines[2].equals(string(response, "challengeId")) || !device.equals(string(response, "deviceId"))
                || !actor.equals(string(response, "actorAccountId")) || !signer.keyHash().equals(string(response, "identityKeyHash"))
                || !hash(credential).equals(string(response, "credentialHash"))
                || integer(response, "authorizationVersion") != originalVersion || !company.equals(string(response, "companyId"))
                || !intent.equals(string(response, "companyIntentRevision")) || !lines[14].equals(string(response, "requestDigest"))
                || integer(response, "committedAt") < Long.parseLong(lines[15]) || !Boolean.FALSE.equals(response.get("headCreated"))
                || !Boolean.FALSE.equals(response.get("historicalKeyContinuityVerified"))
                || !Set.of("ORIGINAL_IDENTITY_UPGRADE_COMMITTED", "ORIGINAL_IDENTITY_UPGRADE_METADATA_RECOVERED")
                .contains(string(response, "outcome")) || !"CURRENT_EXPLICIT_IDENTITY_BINDING_METADATA_ONLY"
                .equals(string(response, "authority"))) throw invalid();
        // Phase 02 is written before acknowledging. captureOriginalStart59 later restores actor
        // and intent from this record.
        journal.appendPhase59("02-enrolled-no-head", copy(response));
        executeResponse.acknowledge59();
    }

    /**
     * Prepares and executes the INITIALIZE assignment that creates the first head at sequence 1.
     * It returns a copy of the verified head, which coldRegistered61 receives as resumed.
     */
    private Map<String,Object> initialize59() throws Exception {
        var prepareResponse = request59("POST", "/api/v1/hosts/assignment-operations/prepare",
                Map.of("operationId", operation, "kind", "INITIALIZE", "deviceId", device,
                        "alias", alias, "appVersion", appVersion), true);
        Map<String,Object> initializeChallenge = prepareResponse.fields59();
        // The challenge must have exactly these 22 keys.
        only(initializeChallenge, "protocol", "purpose", "challengeId", "nonce", "actorAccountId",
                "accountSessionHash", "mfaRevision", "deviceId", "operationId", "kind", "identityKeyHash",
                "credentialHash", "requestDigest", "expectedRevision", "expectedSequence", "companyId",
                "companyIntentRevision", "actorEmail", "alias", "appVersion", "issuedAt", "expiresAt");
        requireCommon59(initializeChallenge); requireTime59(initializeChallenge);
        // The challenge must be an EXECUTE for this operation of kind INITIALIZE against no
        // previous head, with expectedRevision ABSENT and expectedSequence "0", and must echo the
        // alias and appVersion that were sent.
        if (!"EXECUTE".equals(string(initializeChallenge, "purpose")) || !operation.equals(string(initializeChallenge, "operationId"))
                || !"INITIALIZE".equals(string(initializeChallenge, "kind"))
                || !"ABSENT".equals(string(initializeChallenge, "expectedRevision"))
                || !"0".equals(string(initializeChallenge, "expectedSequence"))
                || !alias.equals(string(initializeChallenge, "alias"))
                || !appVersion.equals(string(initializeChallenge, "appVersion"))) throw invalid();
        // The request digest is recomputed locally from the same 12 fields plus a fixed domain
        // line and must equal the server's. This ties the proof to values this client chose, not
        // only to what the server reports.
        String digest = digest("FRONT-SUPPORT-HOST-ASSIGNMENT/1\n", operation, "INITIALIZE", device, actor, "ABSENT",
                "0", signer.keyHash(), intent, email, alias, appVersion, hash(credential));
        if (!digest.equals(string(initializeChallenge, "requestDigest"))) throw invalid();
        // The text the signer sees, one field per line and ending with issuedAt and expiresAt. The
        // same digest appears both inside this text and in the phase 03 record.
        String canonical = "FRONT-SUPPORT-HOST-ASSIGNMENT-OPERATION/1\nEXECUTE\n" + string(initializeChallenge, "challengeId")
                + '\n' + string(initializeChallenge, "nonce") + '\n' + actor + '\n' + hash(account) + '\n'
                + integer(initializeChallenge, "mfaRevision") + '\n' + device + '\n' + operation + '\n'
                + signer.keyHash() + '\n' + hash(credential) + '\n' + digest + '\n'
                + integer(initializeChallenge, "issuedAt") + '\n' + integer(initializeChallenge, "expiresAt");
        // Wrapping the text lets the signer obtain it only on the worker thread and within both
        // its 60-second age limit and the challenge's validity window.
        var signing = new SigningChallenge59(this, prepareResponse, canonical,
                integer(initializeChallenge, "issuedAt"), integer(initializeChallenge, "expiresAt"));
        String proof = signer.signOriginalAssignment59(signing);
        journal.appendPhase59("03-init-prepared", Map.of("canonical", canonical, "proof", proof, "requestDigest", digest));
        // acceptedVersion is raised before execute because a successful execute moves the live
        // version up by one, and current59 must keep passing during and after that request.
        // Example: original 7 means live 7 or 8 is accepted. addExact throws at Long.MAX_VALUE.
        String challengeId = string(initializeChallenge, "challengeId"); prepareResponse.acknowledge59(); acceptedVersion = Math.addExact(originalVersion, 1L);
        var executeResponse = request59("POST", "/api/v1/hosts/assignment-operations/execute",
                Map.of("deviceId", device, "challengeId", challengeId, "proof", proof), false);
        Map<String,Object> head = executeResponse.fields59();
        // The head must have exactly these 21 keys.
        only(head, "protocol", "operationId", "actorAccountId", "deviceId", "kind", "identityKeyHash", "requestDigest",
                "expectedRevision", "expectedSequence", "companyIntentRevision", "resultRevision", "resultSequence",
                "resultState", "resultOwnerAccountId", "resultTenantId", "resultCredentialHash",
                "resultAuthorizationVersion", "committedAt", "currentRevisionMatches", "outcome", "authority");
        long headVersion = integer(head, "resultAuthorizationVersion");
        // Only validated as a canonical UUID here; the revision value itself is compared later in
        // coldRegistered61.
        uuid(string(head, "resultRevision"));
        // The committed head must be sequence 1 in state ASSIGNED, owned by the actor in the
        // chosen company, with the credential hash matching and version exactly original+1. It
        // must also be committed no earlier than issuedAt and report currentRevisionMatches true.
        if (integer(head, "protocol") != 1 || !operation.equals(string(head, "operationId"))
                || !actor.equals(string(head, "actorAccountId")) || !device.equals(string(head, "deviceId"))
                || !"INITIALIZE".equals(string(head, "kind")) || !signer.keyHash().equals(string(head, "identityKeyHash"))
                || !digest.equals(string(head, "requestDigest")) || !"ABSENT".equals(string(head, "expectedRevision"))
                || !"0".equals(string(head, "expectedSequence")) || !intent.equals(string(head, "companyIntentRevision"))
                || !"1".equals(string(head, "resultSequence")) || !"ASSIGNED".equals(string(head, "resultState"))
                || !actor.equals(string(head, "resultOwnerAccountId")) || !company.equals(string(head, "resultTenantId"))
                || !hash(credential).equals(string(head, "resultCredentialHash")) || headVersion != Math.addExact(originalVersion, 1L)
                || integer(head, "committedAt") < integer(initializeChallenge, "issuedAt")
                || !Boolean.TRUE.equals(head.get("currentRevisionMatches")) || !"ORIGINAL_COMMITTED_CURRENT".equals(string(head, "outcome"))
                || !"ORIGINAL_OPERATION_METADATA_ONLY".equals(string(head, "authority"))) throw invalid();
        // Phase 04 is written before acknowledging. On resume, readOriginalReady59 returns this
        // record as the head.
        journal.appendPhase59("04-head-committed", copy(head)); executeResponse.acknowledge59(); acceptedVersion = headVersion;
        return copy(head);
    }

    /**
     * Proves through a registered cold request that the Host's current scope is at least as new as
     * everything this client knows: the original version, the host's recorded floor, the resumed
     * head and the newest journaled scope record. It then journals and acknowledges the result and
     * sets ready. resumed is null only for cold-only runs.
     */
    private void coldRegistered61(Map<String, Object> resumed) throws Exception {
        requireCurrent();
        Map<String, Object> lowerRecovered = journal.readRegisteredPredecessor61();
        // scopeFloor is the maximum of all known versions. Example: original 7, host floor 5, head
        // 8 and journaled record 9 give a floor of 9.
        long scopeFloor = Math.max(originalVersion, host.recordedOriginalAuthorizationFloor61());
        if (resumed != null) scopeFloor = Math.max(scopeFloor,
                integer(resumed, "resultAuthorizationVersion"));
        if (lowerRecovered != null) scopeFloor = Math.max(scopeFloor, WindowsRegisteredHostProtocol61.number(
                lowerRecovered, "authorizationVersion"));
        // An expected move receipt is built only when the restart hold asks for revalidation;
        // otherwise null is passed.
        Map<String, Object> expectedMove = restartHold61.revalidation()
                ? WindowsHostMoveRestartHold61.expectedReceipt(restartHold61, device) : null;
        // The liveness supplier is true only on the worker thread while current59 holds, so the
        // request cannot proceed once it is handed to another thread or the scope changes.
        registeredRequest61 = new WindowsRegisteredHostCold61.Request(portal, account, credential, device,
                signer, scopeFloor, () -> Thread.currentThread() == originalW && current59(), null,
                expectedMove);
        registeredResult61 = registeredRequest61.verify(); requireCurrent();
        if (!registeredResult61.belongsTo(registeredRequest61)) throw invalid();
        Map<String, Object> cold = registeredResult61.metadataOnly();
        // Checked again after verify because the host's recorded floor may have risen while the
        // request ran.
        if (WindowsRegisteredHostProtocol61.number(cold, "authorizationVersion")
                < host.recordedOriginalAuthorizationFloor61()) throw invalid();
        requireRegisteredAdvance61(cold, lowerRecovered, resumed, originalVersion);
        // A scope change means a different company than the journaled record or, without one, than
        // the head's tenant. Such a change is accepted only with an actual move readback.
        boolean scopeChanged = (lowerRecovered != null
                && !Objects.equals(lowerRecovered.get("companyId"), cold.get("companyId")))
                || (lowerRecovered == null && resumed != null
                && !Objects.equals(resumed.get("resultTenantId"), cold.get("companyId")));
        if (scopeChanged && !registeredResult61.hasActualMoveReadback61()) throw invalid();
        if (registeredResult61.hasActualMoveReadback61()) {
            Map<String, Object> receipt = registeredResult61.actualMoveReadback61();
            // When the readback differs from the journaled record, the receipt's source company,
            // previous revision and previous sequence must match that record, so a move is
            // accepted only from the last known state.
            if (lowerRecovered != null
                    && !lowerRecovered.equals(WindowsRegisteredHostProtocol61.scopeValues(cold))
                    && (!Objects.equals(receipt.get("sourceCompanyId"), lowerRecovered.get("companyId"))
                    || !Objects.equals(receipt.get("previousRevision"), lowerRecovered.get("headRevision"))
                    || !Objects.equals(receipt.get("previousSequence"), lowerRecovered.get("headSequence")))) {
                throw invalid();
            }
            // Without a journaled record, the receipt must start from the committed head, i.e. its
            // tenant, revision and sequence.
            if (lowerRecovered == null && resumed != null
                    && (!Objects.equals(receipt.get("sourceCompanyId"), resumed.get("resultTenantId"))
                    || !Objects.equals(receipt.get("previousRevision"), resumed.get("resultRevision"))
                    || !Objects.equals(receipt.get("previousSequence"), resumed.get("resultSequence")))) {
                throw invalid();
            }
        }
        // Persists the proven scope, or checks it against an existing record, before phase 05 and
        // before ready is set. A later run then has this scope as its predecessor.
        journal.acknowledgeRegisteredScope61(registeredResult61);
        // Phase 05 marks the upgrade's committed head as cold-proven, so a later run resumes it
        // instead of holding it as an incomplete upgrade.
        if (upgrade != null && !journal.hasOriginalReady59()) journal.appendPhase59("05-ready-cold", Map.of(
                "authority", "ASSIGNED_HEAD_METADATA_ONLY", "revision", string(resumed, "resultRevision"),
                "sequence", string(resumed, "resultSequence"),
                "authorizationVersion", integer(resumed, "resultAuthorizationVersion")));
        // The restart hold is cleared only after the checkpoint above has been written, and only
        // from the worker thread while current.
        if (restartHold61.revalidation()) {
            WindowsHostMoveRestartHold61.clearAfterProvedCheckpoint(preferences, device, restartHold61,
                    registeredResult61, () -> Thread.currentThread() == originalW && current59());
        }
        acknowledgedRegisteredScope61 = WindowsRegisteredHostProtocol61.scopeValues(cold);
        // From here current59 accepts either the original version or the proven cold version.
        acceptedVersion = WindowsRegisteredHostProtocol61.number(cold, "authorizationVersion");
        // The license update is bracketed by requireCurrent, so a scope change during the update
        // still fails this run.
        requireCurrent(); WindowsHostLicensePolicy.update(device, true); requireCurrent();
        if (acceptedVersion < host.recordedOriginalAuthorizationFloor61()) throw invalid();
        // Published last. Its presence tells the supervisor that every check and journal write
        // above succeeded.
        ready.set(new ReadyCold59(this, registeredResult61));
    }

    /**
     * Rejects any cold scope that does not advance consistently from a journaled predecessor and
     * from the committed head. versionFloor is checked first.
     */
    private static void requireRegisteredAdvance61(Map<String, Object> current,
                                                   Map<String, Object> previous, Map<String, Object> resumed,
                                                   long versionFloor) throws IOException {
        WindowsRegisteredHostProtocol61.tuple(current);
        long currentSequence = WindowsRegisteredHostProtocol61.canonicalSequence((String) current.get("headSequence"));
        long currentVersion = WindowsRegisteredHostProtocol61.number(current, "authorizationVersion");
        if (currentVersion < versionFloor) throw invalid();
        if (previous != null) {
            WindowsRegisteredHostProtocol61.tuple(previous);
            // These four fields identify the Host itself and must never change between scope
            // records.
            for (String field : new String[]{"deviceId", "provenanceOwnerAccountId", "identityKeyHash", "credentialHash"}) {
                if (!Objects.equals(previous.get(field), current.get(field))) throw invalid();
            }
            long previousSequence = WindowsRegisteredHostProtocol61.canonicalSequence((String) previous.get("headSequence"));
            long previousVersion = WindowsRegisteredHostProtocol61.number(previous, "authorizationVersion");
            // Neither sequence nor version may go back. At the same sequence the scope values must
            // be equal. A higher sequence needs a new revision and a strictly higher version.
            // Example: previous seq 3, ver 9, rev A; current seq 4, ver 10, rev B passes, while
            // seq 4 with ver 9 fails.
            if (currentSequence < previousSequence || currentVersion < previousVersion
                    || currentSequence == previousSequence && !previous.equals(WindowsRegisteredHostProtocol61.scopeValues(current))
                    || currentSequence > previousSequence
                    && (Objects.equals(previous.get("headRevision"), current.get("headRevision"))
                    || currentVersion <= previousVersion)) throw invalid();
        }
        if (resumed != null) {
            // positiveSequence59 rejects non-canonical text, so "01" or "0" fails here.
            long operationSequence = positiveSequence59(string(resumed, "resultSequence"));
            long operationVersion = integer(resumed, "resultAuthorizationVersion");
            String operationRevision = string(resumed, "resultRevision");
            // Same rule as above against the head, except that at the same sequence the revision
            // and version must match exactly rather than the whole scope.
            if (currentSequence < operationSequence || currentVersion < operationVersion
                    || currentSequence == operationSequence
                    && (!operationRevision.equals(current.get("headRevision")) || currentVersion != operationVersion)
                    || currentSequence > operationSequence
                    && (operationRevision.equals(current.get("headRevision")) || currentVersion <= operationVersion)) {
                throw invalid();
            }
        }
    }

    private void cold59(Map<String,Object> head) throws Exception {
        uuid(string(head, "resultRevision")); String sequence = string(head, "resultSequence");
        long headVersion = integer(head, "resultAuthorizationVersion");
        if (!sequence.equals("1") || headVersion < 1 || !coldOnly && headVersion < originalVersion) throw invalid();
        if (!coldOnly) acceptedVersion = headVersion;
        var coldResponse = request59("POST", "/api/v1/hosts/assignment-operations/cold-challenge",
                Map.of("deviceId", device), true);
        Map<String,Object> challenge = coldResponse.fields59();
        only(challenge, "protocol", "purpose", "challengeId", "nonce", "actorAccountId", "accountSessionHash",
                "mfaRevision", "deviceId", "identityKeyHash", "credentialHash", "revision", "sequence",
                "authorizationVersion", "companyId", "companyIntentRevision", "actorEmail", "issuedAt", "expiresAt");
        requireCommon59(challenge); requireTime59(challenge); if (!"ASSIGNED_CURRENT".equals(string(challenge, "purpose"))) throw invalid();
        requireCurrentColdHead59(challenge, head, coldOnly, originalVersion);
        String revision = uuid(string(challenge, "revision")), challengeSequence = string(challenge, "sequence");
        long challengeVersion = integer(challenge, "authorizationVersion");
        String canonical = "FRONT-SUPPORT-HOST-COLD/1\nASSIGNED_CURRENT\n" + string(challenge, "challengeId")
                + '\n' + string(challenge, "nonce") + '\n' + actor + '\n' + hash(account) + '\n'
                + integer(challenge, "mfaRevision") + '\n' + device + '\n' + signer.keyHash() + '\n' + hash(credential)
                + '\n' + revision + '\n' + challengeSequence + '\n' + challengeVersion + '\n' + company + '\n'
                + intent + '\n' + email + '\n' + integer(challenge, "issuedAt") + '\n' + integer(challenge, "expiresAt");
        var signing = new SigningChallenge59(this, coldResponse, canonical,
                integer(challenge, "issuedAt"), integer(challenge, "expiresAt"));
        String proof = signer.signOriginalAssignment59(signing); String challengeId = string(challenge, "challengeId"); coldResponse.acknowledge59();
        var coldProveResponse = request59("POST", "/api/v1/hosts/assignment-operations/cold-prove",
                Map.of("deviceId", device, "challengeId", challengeId, "proof", proof), true);
        Map<String,Object> cold = coldProveResponse.fields59();
        Set<String> expectedKeys = new HashSet<>(challenge.keySet());
        expectedKeys.addAll(Set.of("observedAt", "outcome", "authority"));
        if (!cold.keySet().equals(expectedKeys)) throw invalid();
        for (Map.Entry<String,Object> field : challenge.entrySet()) if (!field.getValue().equals(cold.get(field.getKey()))) throw invalid();
        if (integer(cold, "observedAt") < integer(challenge, "issuedAt")
                || integer(cold, "observedAt") >= integer(challenge, "expiresAt")
                || !"ORIGINAL_ASSIGNED_HEAD_CURRENT".equals(string(cold, "outcome"))
                || !"ASSIGNED_HEAD_METADATA_ONLY".equals(string(cold, "authority"))) throw invalid();
        requireTime59(cold); requireCurrentColdHead59(cold, head, coldOnly, originalVersion);
        if (!journal.hasOriginalReady59()) journal.appendPhase59("05-ready-cold", copy(cold));
        coldProveResponse.acknowledge59(); acceptedVersion = challengeVersion; requireCurrent();
        WindowsHostLicensePolicy.update(device, true); requireCurrent();
        ready.set(new ReadyCold59(this, copy(cold), copy(head)));
    }

    /**
     * Checks that cold metadata still describes the committed head. Normally revision, sequence
     * and version must be identical. When recovered is true and the sequence has moved on, the
     * revision must differ and the version must be strictly higher. The version may never fall
     * below minimumVersion.
     */
    private static void requireCurrentColdHead59(Map<?,?> cold, Map<?,?> head, boolean recovered, long minimumVersion)
            throws IOException {
        String operationRevision = uuid(string(head, "resultRevision"));
        long operationSequence = positiveSequence59(string(head, "resultSequence"));
        long operationVersion = integer(head, "resultAuthorizationVersion");
        String currentRevision = uuid(string(cold, "revision"));
        long currentSequence = positiveSequence59(string(cold, "sequence"));
        long currentVersion = integer(cold, "authorizationVersion");
        // Example: head seq 1, ver 8; cold seq 2, ver 9 with a new revision passes only when
        // recovered. Cold ver 7 always fails.
        if (operationVersion < 1 || currentVersion < operationVersion || currentVersion < minimumVersion
                || currentSequence < operationSequence) throw invalid();
        if (recovered && currentSequence != operationSequence) {
            if (operationRevision.equals(currentRevision) || currentVersion <= operationVersion) throw invalid();
        } else if (!operationRevision.equals(currentRevision) || currentSequence != operationSequence
                || currentVersion != operationVersion) throw invalid();
    }

    /**
     * Accepts only the canonical decimal form of a value of at least 1. "+1" and "01" parse but
     * fail the round trip, and "0" fails the lower bound.
     */
    private static long positiveSequence59(String text) throws IOException {
        try {
            long value = Long.parseLong(text);
            if (value < 1 || !Long.toString(value).equals(text)) throw invalid();
            return value;
        } catch (NumberFormatException malformed) { throw invalid(); }
    }

    /**
     * Fields every assignment challenge shares. challengeId must be a canonical UUID, the nonce a
     * canonical 43-character token, and identity, company, intent and email must match what this
     * run already holds.
     */
    private void requireCommon59(Map<?,?> challenge) throws Exception {
        uuid(string(challenge, "challengeId")); canonicalHash(string(challenge, "nonce"));
        if (integer(challenge, "protocol") != 1 || integer(challenge, "mfaRevision") < 0
                || !actor.equals(string(challenge, "actorAccountId")) || !device.equals(string(challenge, "deviceId"))
                || !hash(account).equals(string(challenge, "accountSessionHash"))
                || !signer.keyHash().equals(string(challenge, "identityKeyHash"))
                || !hash(credential).equals(string(challenge, "credentialHash"))
                || !company.equals(string(challenge, "companyId")) || !intent.equals(string(challenge, "companyIntentRevision"))
                || !email.equals(string(challenge, "actorEmail"))) throw invalid();
    }

    /**
     * The challenge must be at most 60 seconds long and open now by the local clock. Example:
     * issued 1000, expires 61000 passes while now is in [1000, 61000); expires 61001 fails.
     */
    private static void requireTime59(Map<?,?> challenge) throws IOException {
        long issued = integer(challenge, "issuedAt"), expires = integer(challenge, "expiresAt"), now = System.currentTimeMillis();
        if (issued < 0 || expires <= issued || expires - issued > 60_000 || now < issued || now >= expires) throw invalid();
    }

    /**
     * Every portal request starts with requireCurrent, and the portal receives only an
     * OriginalRequest59 capability, not a plain request.
     */
    private PortalClient.OwnedAssignmentResponse59 request59(String method, String path, Map<String,Object> body, boolean credentialHeader)
            throws Exception {
        requireCurrent(); return portal.originalOwnedAssignmentRequest59(new OriginalRequest59(this, method, path, body, credentialHeader));
    }

    /** Request capability that may only be handed out on the original worker thread. */
    static final class OriginalRequest59 {
        private final WindowsOwnedHostUpgrade59 owner; private final HttpRequest request;
        private OriginalRequest59(WindowsOwnedHostUpgrade59 owner, String method, String path, Map<String,Object> body,
                                  boolean credentialHeader) throws IOException {
            // Only these six paths can be built. Any other path fails before a URI is created.
            if (!Set.of("/api/v1/companies/onboarding/profile", "/api/v1/hosts/identity-upgrade/execute",
                    "/api/v1/hosts/assignment-operations/prepare", "/api/v1/hosts/assignment-operations/execute",
                    "/api/v1/hosts/assignment-operations/cold-challenge",
                    "/api/v1/hosts/assignment-operations/cold-prove").contains(path)) throw invalid();
            this.owner = owner;
            // The bearer value is the account token itself, and requests time out after 25
            // seconds.
            var builder = HttpRequest.newBuilder(URI.create(owner.portal.baseUrl() + path))
                    .timeout(Duration.ofSeconds(25)).header("Authorization", "Bearer " + owner.account)
                    .header("Accept", "application/json");
            if (credentialHeader) builder.header("X-Front-Support-Host-Credential", owner.credential);
            // GET must have no body and POST must have one. Any other method or combination is
            // rejected.
            if ("GET".equals(method) && body == null) builder.GET();
            else if ("POST".equals(method) && body != null) builder.header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(PortalClient.Json.write(body)));
            else throw invalid();
            request = builder.build();
        }
        /**
         * Hands over the built request only to the same portal instance, on the worker thread,
         * while current. Calls from the supervisor, the event thread or another portal fail.
         */
        HttpRequest requestForOriginalPortal59(PortalClient portal) throws IOException {
            if (portal != owner.portal || Thread.currentThread() != owner.originalW) throw invalid();
            owner.requireCurrent(); return request;
        }
        boolean current59() { return owner.current59(); }
        /**
         * Redacted so that logging the capability never prints the tokens it carries.
         */
        @Override public String toString() { return "OriginalRequest59[redacted]"; }
    }

    /** Canonical text for the original signer, released only on the original worker within its validity window. */
    static final class SigningChallenge59 {
        private final WindowsOwnedHostUpgrade59 owner;
        private final PortalClient.OwnedAssignmentResponse59 originalResponse;
        /**
         * started is taken at construction, giving the monotonic 60-second age limit independent
         * of the wall clock.
         */
        private final String canonical; private final long issued, expires, started = System.nanoTime();
        private SigningChallenge59(WindowsOwnedHostUpgrade59 owner, PortalClient.OwnedAssignmentResponse59 originalResponse,
                                   String canonical, long issued, long expires) {
            this.owner = owner; this.originalResponse = originalResponse; this.canonical = canonical;
            this.issued = issued; this.expires = expires;
        }
        String canonicalForOriginalSigner59(WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signerProof) throws IOException {
            long age = System.nanoTime() - started, now = System.currentTimeMillis();
            // Releases the text only to the exact signer object loaded by the worker, on the
            // worker thread, when under 60 seconds old and within [issued, expires) by the wall
            // clock. A negative age also fails.
            if (signerProof != owner.signer || Thread.currentThread() != owner.originalW || age < 0
                    || age >= 60_000_000_000L || now < issued || now >= expires) throw invalid();
            originalResponse.requireOriginalNormal59(); owner.requireCurrent(); return canonical;
        }
        @Override public String toString() { return "SigningChallenge59[redacted]"; }
    }

    /** Verified cold metadata produced by the owner. */
    static final class ReadyCold59 {
        /**
         * registered61 is non-null in the registered form; actualHead is set only in the cold/head
         * form. Several methods branch on which form is in use.
         */
        private final WindowsOwnedHostUpgrade59 owner; private final Map<String,Object> actualCold; private final Map<String,Object> actualHead; private final WindowsRegisteredHostCold61.Result registered61;
        private ReadyCold59(WindowsOwnedHostUpgrade59 owner, Map<String,Object> actualCold,
                            Map<String,Object> actualHead) { this.owner = owner; this.actualCold = actualCold; this.actualHead = actualHead; registered61 = null; }
        private ReadyCold59(WindowsOwnedHostUpgrade59 owner, WindowsRegisteredHostCold61.Result registered61) {
            this.owner = owner; this.registered61 = registered61; actualCold = registered61.metadataOnly(); actualHead = null; }
        /**
         * True only while this result is still the owner's registered result and belongs to the
         * owner's request.
         */
        boolean registeredScope61() { return registered61 != null && owner.registeredResult61 == registered61
                && registered61.belongsTo(owner.registeredRequest61); }
        /** True only while custody is retained, the worker was joined and no failure was recorded. */
        boolean currentMetadataOnly59() { return owner.current59() && owner.wJoined && owner.firstFailure.get() == null; }
        /** True only after the whole one-shot supervisor/main orchestration has returned successfully. */
        boolean currentCompletedBrowser59() { return owner.ready.get() == this && owner.completedBrowserCurrent59(); }
        /**
         * Creates the browser host only after the whole orchestration completed and this
         * ReadyCold59 is still the published one. The same state is checked again after the
         * capture snapshot, since the snapshot is taken between the two checks.
         */
        WindowsOwnedBrowserHost59 bindOriginalBrowser59(WindowsHostService delegate, PortalClient client)
                throws IOException {
            if (!WindowsBrowserHostCallSite59.enabled() || delegate != owner.host || client != owner.portal
                    || owner.ready.get() != this || !currentCompletedBrowser59()) {
                throw new IOException("Original private cold receipt is unavailable");
            }
            WindowsHostService.BrowserCaptureSource59 source = delegate.snapshotOriginalBrowserCapture59();
            long version = WindowsOwnedHostUpgrade59.integer(actualCold, "authorizationVersion");
            matchesCommittedPredecessor59();
            if (version < 1 || owner.ready.get() != this || !currentCompletedBrowser59()) {
                throw new IOException("Original private cold epoch changed");
            }
            return new WindowsOwnedBrowserHost59(this, delegate, client, source, owner.device, owner.credential, version);
        }
        /**
         * Any IOException during the checks, such as a custody change, gives false instead of
         * propagating.
         */
        boolean matchesOriginalBrowser59(WindowsHostService delegate, PortalClient client, String device,
                                         String credential, long version) {
            try {
                return delegate == owner.host && client == owner.portal
                        && owner.ready.get() == this && owner.device.equals(device) && owner.credential.equals(credential)
                        && version > 0 && version == WindowsOwnedHostUpgrade59.integer(actualCold, "authorizationVersion")
                        && matchesCommittedPredecessor59() && currentCompletedBrowser59();
            } catch (IOException closedCustody) { return false; }
        }
        /** Checks the cold metadata against the acknowledged registered scope or the committed head. */
        private boolean matchesCommittedPredecessor59() throws IOException {
            // Registered form: the acknowledged scope must equal the scope values of this cold
            // metadata; otherwise it throws rather than returning false.
            if (registered61 != null) {
                if (registeredScope61() && owner.acknowledgedRegisteredScope61 != null
                        && owner.acknowledgedRegisteredScope61.equals(
                        WindowsRegisteredHostProtocol61.scopeValues(actualCold))) return true;
                throw invalid();
            }
            // Cold/head form: the head check throws on mismatch, so this method returns only true
            // or throws.
            requireCurrentColdHead59(actualCold, actualHead, owner.coldOnly, owner.originalVersion);
            return true;
        }
        /**
         * Shared precondition of the four manual signing methods. It returns the scope only in the
         * registered form and only when its key hash, device and credential hash match the live
         * signer, device and credential.
         */
        Map<String,Object> manualRegisteredScope63(WindowsOwnedBrowserHost59 host) throws IOException {
            if (host == null || !host.matchesOriginalCold59(this) || !currentCompletedBrowser59()
                    || !registeredScope61() || !matchesCommittedPredecessor59() || owner.signer == null) {
                throw new IOException("Original registered manual preauthorization source is unavailable");
            }
            Map<String,Object> scope = WindowsRegisteredHostProtocol61.scopeValues(actualCold);
            final String actualCredentialHash;
            // A failed digest is wrapped so that callers see only IOException.
            try { actualCredentialHash = hash(owner.credential); }
            catch (Exception digestFailure) {
                throw new IOException("Original manual credential binding unavailable", digestFailure);
            }
            if (!owner.signer.keyHash().equals(scope.get("identityKeyHash"))
                    || !owner.device.equals(scope.get("deviceId"))
                    || !actualCredentialHash.equals(scope.get("credentialHash"))) {
                throw new IOException("Original registered manual preauthorization identity differs");
            }
            return scope;
        }
        String signManualNotification63(WindowsOwnedBrowserHost59 host,
                                        WindowsManualNotification63.SignatureInput input) throws IOException {
            // Each manual signing call first runs the full scope check and then confirms that the
            // input was made for this browser host.
            manualRegisteredScope63(host);
            if (input == null || !input.belongsTo63(host) || owner.signer == null) {
                throw new IOException("Original manual notification signer differs");
            }
            return owner.signer.signManualNotification63(input);
        }
        String signManualActiveGuard63(WindowsOwnedBrowserHost59 host,
                                       WindowsManualApproval63.GuardSignatureInput63 input) throws IOException {
            manualRegisteredScope63(host);
            if (input == null || !input.belongsTo(host) || owner.signer == null) {
                throw new IOException("Original manual active guard signer differs");
            }
            return owner.signer.signManualActiveGuard63(input);
        }
        String signManualApproval63(WindowsOwnedBrowserHost59 host, WindowsManualApproval63.SignatureInput input)
                throws IOException {
            manualRegisteredScope63(host);
            if (input == null || !input.belongsTo(host) || owner.signer == null) {
                throw new IOException("Original manual approval signer differs");
            }
            return owner.signer.signManualApproval63(input);
        }
        String signManualPreauth63(WindowsOwnedBrowserHost59 host, WindowsManualPreauth63.SignatureInput input)
                throws IOException {
            manualRegisteredScope63(host);
            if (input == null || !input.belongsTo(host) || owner.signer == null) {
                throw new IOException("Original manual preauthorization signer differs");
            }
            return owner.signer.signManualPreauth63(input);
        }
        /**
         * Gives out only the key hash, never the signer, and only after completion is confirmed.
         */
        String originalBrowserKeyHash59(WindowsOwnedBrowserHost59 host) throws IOException {
            if (host == null || !host.matchesOriginalCold59(this)
                    || !currentCompletedBrowser59() || owner.signer == null) {
                throw new IOException("Original completed Host identity is unavailable");
            }
            return owner.signer.keyHash();
        }
        boolean matchesOriginalBrowserSigner59(WindowsOwnedBrowserHost59 host,
                                               WindowsGuestHostStore.ExistingOriginalSigningIdentity59 expected) {
            // Compares the signer by reference, so an equal but separately loaded identity does
            // not match.
            return host != null && expected != null && expected == owner.signer && host.matchesOriginalCold59(this)
                    && currentCompletedBrowser59();
        }
        String signOriginalBrowserReady59(WindowsOwnedBrowserHost59 host,
                                          PortalClient.BrowserActivationChallenge59 challenge) throws IOException {
            if (host == null || challenge == null || !host.matchesOriginalCold59(this)
                    || !challenge.belongsToOriginalSource59(host) || !currentCompletedBrowser59() || owner.signer == null) {
                throw new IOException("Original completed Host READY challenge differs");
            }
            return owner.signer.signOriginalBrowserActivation59(challenge);
        }
        /**
         * Available only in the cold/head form; the registered form must use
         * registeredBrowserListenerCold61.
         */
        ListenerCold59 originalBrowserListenerCold59(WindowsOwnedBrowserHost59 host, PortalClient client, String instance)
                throws IOException {
            if (registered61 != null) throw new IOException(
                    "Registered source requires its distinct protocol2 cold delegation");
            // The instance id must be 8 to 96 characters of letters, digits, dot, underscore or
            // hyphen.
            if (host == null || client != owner.portal || !host.matchesOriginalCold59(this)
                    || !currentCompletedBrowser59() || owner.signer == null || instance == null
                    || !instance.matches("[A-Za-z0-9._-]{8,96}")) {
                throw new IOException("Original browser listener source is unavailable");
            }
            requireCurrentColdHead59(actualCold, actualHead, owner.coldOnly, owner.originalVersion);
            LinkedHashMap<String,Object> expected = new LinkedHashMap<>();
            // The expected binding copies 12 cold fields and adds the instance id and three
            // listener protocol values. Map.copyOf makes it unmodifiable.
            for (String field : new String[]{"actorAccountId", "accountSessionHash", "mfaRevision", "deviceId",
                    "identityKeyHash", "credentialHash", "revision", "sequence", "authorizationVersion",
                    "companyId", "companyIntentRevision", "actorEmail"}) expected.put(field, actualCold.get(field));
            expected.put("instanceId", instance); expected.put("supports", List.of("browser-webrtc-v1"));
            expected.put("eventProtocol", 1L); expected.put("licenseGuardProtocol", 1L);
            ListenerCold59 delegation = new ListenerCold59(this, host, client, Map.copyOf(expected));
            // Validated immediately, so a delegation is never returned in a state that its own
            // accessors would reject.
            delegation.requireOriginal59(host, client);
            return delegation;
        }
        RegisteredListenerCold61 registeredBrowserListenerCold61(WindowsOwnedBrowserHost59 host,
                                                                 PortalClient client,
                                                                 String instance) throws IOException {
            // Same instance id rule as the cold/head listener, with the registered scope required
            // instead.
            if (!registeredScope61() || host == null || client != owner.portal
                    || !host.matchesOriginalCold59(this) || !currentCompletedBrowser59()
                    || instance == null || !instance.matches("[A-Za-z0-9._-]{8,96}")) throw invalid();
            return new RegisteredListenerCold61(this, host, client, instance);
        }
        String signOriginalBrowserListener59(WindowsOwnedBrowserHost59 host,
                                             PortalClient.BrowserListenerChallenge59 challenge) throws IOException {
            if (host == null || challenge == null || !host.matchesOriginalCold59(this)
                    || !challenge.belongsToOriginalSource59(host) || !currentCompletedBrowser59()
                    || owner.signer == null) throw new IOException("Original browser listener challenge differs");
            return owner.signer.signOriginalBrowserListener59(challenge);
        }
        String signOriginalBrowserListenerEnd59(WindowsOwnedBrowserHost59 host,
                                                PortalClient.BrowserListenerEndRequest59 request) throws IOException {
            if (host == null || request == null || !host.matchesOriginalCold59(this)
                    || !request.belongsToOriginalSource59(host) || !currentCompletedBrowser59()
                    || owner.signer == null) throw new IOException("Original Host lifecycle End key changed");
            return owner.signer.signOriginalBrowserListenerEnd59(request);
        }
        @Override public String toString() { return "ReadyCold59[metadata-only,redacted]"; }
    }

    /** Immutable original-only bridge from verified cold/head metadata to listener registration. */
    static final class ListenerCold59 {
        private final ReadyCold59 originalCold; private final WindowsOwnedBrowserHost59 originalBrowser;
        private final PortalClient originalPortal; private final Map<String,Object> expected;
        private ListenerCold59(ReadyCold59 originalCold, WindowsOwnedBrowserHost59 originalBrowser,
                               PortalClient originalPortal, Map<String,Object> expected) {
            this.originalCold = originalCold; this.originalBrowser = originalBrowser;
            this.originalPortal = originalPortal; this.expected = expected;
        }
        /**
         * Runs before every accessor. It checks the exact browser and portal, that this
         * ReadyCold59 is still published, completion, and again the cold/head consistency.
         */
        void requireOriginal59(WindowsOwnedBrowserHost59 host, PortalClient client) throws IOException {
            if (host != originalBrowser || client != originalPortal || !host.matchesOriginalCold59(originalCold)
                    || !originalCold.currentCompletedBrowser59() || originalCold.owner.portal != client
                    || originalCold.owner.ready.get() != originalCold) {
                throw new IOException("Original cold-to-listener delegation changed");
            }
            requireCurrentColdHead59(originalCold.actualCold, originalCold.actualHead,
                    originalCold.owner.coldOnly, originalCold.owner.originalVersion);
        }
        Map<String,Object> expectedBinding59(WindowsOwnedBrowserHost59 host, PortalClient client)
                throws IOException { requireOriginal59(host, client); return expected; }
        String originalAccount59(WindowsOwnedBrowserHost59 host, PortalClient client) throws IOException {
            requireOriginal59(host, client); return originalCold.owner.account;
        }
        String originalBearer59(WindowsOwnedBrowserHost59 host, PortalClient client) throws IOException {
            requireOriginal59(host, client); return originalCold.owner.credential;
        }
        @Override public String toString() { return "ListenerCold59[original-metadata-only,redacted]"; }
    }

    /** Listener delegation for a registered scope; proves one fresh cold binding. */
    static final class RegisteredListenerCold61 {
        private final ReadyCold59 cold; private final WindowsOwnedBrowserHost59 browser;
        private final PortalClient portal; private final String instance;
        /**
         * Set by the single call to freshBinding61; both stay null until then.
         */
        private WindowsRegisteredHostCold61.Request fresh; private WindowsRegisteredHostCold61.Result proved;
        private RegisteredListenerCold61(ReadyCold59 cold, WindowsOwnedBrowserHost59 browser,
                                         PortalClient portal, String instance) {
            this.cold = cold; this.browser = browser; this.portal = portal; this.instance = instance; }
        /**
         * Applied before and after the fresh proof, so a change while verify runs is still caught.
         */
        private void require(WindowsOwnedBrowserHost59 invoker, PortalClient client) throws IOException {
            if (invoker != browser || client != portal || !cold.registeredScope61()
                    || !browser.matchesOriginalCold59(cold) || !cold.currentCompletedBrowser59()) {
                throw invalid();
            }
        }
        Map<String,Object> freshBinding61(WindowsOwnedBrowserHost59 invoker, PortalClient client) throws Exception {
            require(invoker, client);
            // One fresh proof per delegation. A second call fails even if the first one threw
            // after assigning fresh.
            if (fresh != null || proved != null) throw invalid();
            WindowsOwnedHostUpgrade59 owner = cold.owner;
            // The floor is the higher of the already proven version and the host's current
            // recorded floor.
            long scopeFloor = Math.max(WindowsRegisteredHostProtocol61.number(
                    cold.actualCold, "authorizationVersion"), owner.host.recordedOriginalAuthorizationFloor61());
            // Liveness here follows the browser host rather than the worker thread, which has
            // terminated by this point.
            fresh = new WindowsRegisteredHostCold61.Request(portal, owner.account, owner.credential,
                    owner.device, owner.signer, scopeFloor, () -> browser.current59(), cold.actualCold);
            proved = fresh.verify(); require(invoker, client);
            if (!proved.belongsTo(fresh)) throw invalid();
            return proved.listenerBinding61(instance);
        }
        String bearer61(WindowsOwnedBrowserHost59 invoker, PortalClient client) throws IOException {
            require(invoker, client); return cold.owner.credential;
        }
    }

    /**
     * Start record written before any server mutation. It holds the identifiers needed to resume
     * and the fixed state marker checked by captureOriginalStart59.
     */
    private Map<String,Object> startImage59() throws Exception {
        LinkedHashMap<String,Object> value = new LinkedHashMap<>();
        value.put("schema", 1); value.put("deviceId", device); value.put("credentialHash", hash(credential));
        value.put("keyHash", signer.keyHash()); value.put("companyId", company); value.put("upgradeId", upgrade);
        value.put("operationId", operation); value.put("authorizationVersion", originalVersion);
        value.put("actorEmail", email); value.put("accountSessionHash", hash(account));
        value.put("state", "ORIGINAL_ENCRYPTED_PENDING");
        return Map.copyOf(value);
    }

    /**
     * Rebuilds company, upgrade, operation, actor and intent from the start record and phase 02.
     * It rejects the journal when device, credential, key or email differ from this run.
     */
    private void captureOriginalStart59(Map<?,?> start) throws Exception {
        only(start, "schema", "deviceId", "credentialHash", "keyHash", "companyId", "upgradeId",
                "operationId", "authorizationVersion", "actorEmail", "accountSessionHash", "state");
        // accountSessionHash is checked only for its form here; the version only needs to be at
        // least 1.
        canonicalHash(string(start, "accountSessionHash")); if (integer(start, "schema") != 1
                || !device.equals(string(start, "deviceId")) || !hash(credential).equals(string(start, "credentialHash"))
                || !signer.keyHash().equals(string(start, "keyHash")) || !email.equals(string(start, "actorEmail"))
                || integer(start, "authorizationVersion") < 1
                || !"ORIGINAL_ENCRYPTED_PENDING".equals(string(start, "state"))) throw invalid();
        company = uuid(string(start, "companyId")); upgrade = uuid(string(start, "upgradeId"));
        operation = uuid(string(start, "operationId"));
        // Actor and intent come from the phase 02 server response, which is cross-checked against
        // the start record below.
        Map<String,Object> enrollment = journal.readPhase59("02-enrolled-no-head"); actor = uuid(string(enrollment, "actorAccountId"));
        intent = uuid(string(enrollment, "companyIntentRevision"));
        if (!company.equals(string(enrollment, "companyId")) || !upgrade.equals(string(enrollment, "upgradeId"))
                || !device.equals(string(enrollment, "deviceId")) || !signer.keyHash().equals(string(enrollment, "identityKeyHash"))
                || !hash(credential).equals(string(enrollment, "credentialHash"))) throw invalid();
    }

    /**
     * The live state required before each step: the caller still reports current, the source
     * reservation is held or the run has completed, the Host is cloud-assigned with the same
     * device, and the live version is the original or the accepted one. A runtime failure counts
     * as not current.
     */
    private boolean current59() {
        try {
            long live = portal.hostAuthorizationVersion();
            return originalMainCurrent.getAsBoolean() && (source.currentOriginalMetadata59() || normalCompleted)
                    && host.isCloudAssigned() && device.equals(host.deviceId())
                    && (live == originalVersion || live == acceptedVersion);
        } catch (RuntimeException closed) { return false; }
    }

    /**
     * Stricter than current59. Every start and return flag must be set, the deadline must not have
     * been missed, no failure may be recorded and both threads must be TERMINATED. The flags are
     * checked again after the portal call.
     */
    private boolean completedBrowserCurrent59() {
        if (!normalCompleted || !sStartReturned || !sBodyReturned || !wStartReturned || !wBodyReturned
                || !wJoined || !postReturned || !mainBodyReturned || firstDeadlineMissed
                || firstFailure.get() != null) return false;
        Thread s = originalS, w = originalW;
        if (s == null || w == null || s.isAlive() || s.getState() != Thread.State.TERMINATED
                || w.isAlive() || w.getState() != Thread.State.TERMINATED) return false;
        try {
            long live = portal.hostAuthorizationVersion();
            return originalMainCurrent.getAsBoolean() && host.isCloudAssigned()
                    && device.equals(host.deviceId()) && (live == originalVersion || live == acceptedVersion)
                    && normalCompleted && !firstDeadlineMissed && firstFailure.get() == null;
        } catch (RuntimeException closed) { return false; }
    }

    private void requireCurrent() throws IOException {
        if (!current59()) throw new IOException("Original existing Host upgrade scope changed; custody remains held");
    }

    /**
     * Joining from the worker itself would never end, so it is rejected.
     */
    private void joinOriginalW59(long started) throws Exception {
        if (originalW == null || Thread.currentThread() == originalW) throw invalid();
        // Loops until the thread is both dead and TERMINATED. Each join is bounded by the
        // remaining budget and split into ms and ns as in run.
        while (originalW.isAlive() || originalW.getState() != Thread.State.TERMINATED) {
            long remaining = remaining(started);
            originalW.join(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
        }
        // The extra remaining() call fails a join that finished only after the deadline. wJoined
        // is set only when the worker's start and body both returned.
        remaining(started); if (!wStartReturned || !wBodyReturned) throw invalid(); wJoined = true;
    }

    /**
     * Returns nanoseconds left in the shared budget, or marks the deadline missed, retains the
     * failure and throws. Example: 1.5 s elapsed leaves 238_500_000_000. A negative elapsed time
     * fails too.
     */
    private long remaining(long started) throws IOException {
        long elapsed = System.nanoTime() - started;
        if (elapsed < 0 || elapsed >= PHYSICAL_OBSERVATION_NANOS) {
            firstDeadlineMissed = true;
            IOException failure = new IOException("Original upgrade return observation failed; original custody remains held");
            retain(failure); throw failure;
        }
        return PHYSICAL_OBSERVATION_NANOS - elapsed;
    }
    private void retain(Throwable failure) { if (failure != null) firstFailure.compareAndSet(null, failure); }
    Throwable originalFailure59() { return firstFailure.get(); }
    ReadyCold59 originalReady59() { return ready.get(); }
    /**
     * True only for a fully successful run whose supervisor thread has terminated.
     */
    boolean originalSupervisorReturned59() {
        Thread current = originalS; return normalCompleted && !firstDeadlineMissed
                && firstFailure.get() == null && sStartReturned && sBodyReturned && wJoined && postReturned
                && mainBodyReturned && current != null
                && current.getState() == Thread.State.TERMINATED && !current.isAlive();
    }

    /**
     * Encrypted, append-only local journal for one run. All its files live in one directory
     * guarded by an exclusive lock file.
     */
    private static final class Journal59 {
        private final WindowsOwnedHostUpgrade59 owner;
        private final Path directory = journalDirectory59();
        private final WindowsSessionStore.Protector protector =
                WindowsSessionStore.dpapiProtector("Front Support original owned Host upgrade v1");
        /**
         * Lock channel, held from construction until closeOriginal59.
         */
        private FileChannel originalChannel;
        private final List<FileChannel> originalPhaseChannels = new ArrayList<>();
        private FileLock originalLock;
        /**
         * Guards closeOriginal59 so that it runs only once and records that it returned.
         */
        private boolean closeClaimed, closeReturned;
        private Journal59(WindowsOwnedHostUpgrade59 owner) throws IOException {
            // Directories are created, then rejected if the path is a symbolic link or not a real
            // directory.
            this.owner = owner; owner.requireCurrent(); Files.createDirectories(directory);
            if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) throw invalid();
            originalChannel = FileChannel.open(directory.resolve("original-owner.lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); owner.journal = this;
            // tryLock does not wait: null means another process holds the lock, and an exception
            // covers a lock already held in this JVM. In both cases the channel is closed before
            // throwing.
            try { originalLock = originalChannel.tryLock(); } catch (IOException | RuntimeException lockFailure) {
                originalChannel.close(); throw lockFailure; }
            if (originalLock == null) { originalChannel.close();
                throw new IOException("Another original upgrade owner is held"); }
        }
        private Map<String,Object> readOriginalStart59() throws Exception {
            Path p = directory.resolve("original-pending.dpapi");
            // A missing start record returns null. An existing one is decrypted and validated by
            // read.
            return Files.exists(p, LinkOption.NOFOLLOW_LINKS) ? read(p) : null;
        }
        /**
         * Finds the newest journaled scope record for this Host. Each record must advance
         * consistently from the others, so one inconsistent file fails the whole run.
         */
        private Map<String,Object> readRegisteredPredecessor61() throws Exception {
            owner.requireCurrent();
            Map<String,Object> newest = null; int count = 0;
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "scope2-*.dpapi")) {
                for (Path entry : entries) {
                    // More than 256 records, or any name outside the strict pattern, fails. The
                    // pattern only matches a nine-digit device id followed by a 36-character
                    // revision.
                    if (++count > 256 || !entry.getFileName().toString()
                            .matches("scope2-[0-9]{9}-[0-9a-f-]{36}\\.dpapi")) throw invalid();
                    Map<String,Object> candidate = read(entry);
                    WindowsRegisteredHostProtocol61.exact(candidate, WindowsRegisteredHostProtocol61.TUPLE);
                    WindowsRegisteredHostProtocol61.tuple(candidate);
                    // The file name must match its own content, so a record copied under another
                    // revision's name is rejected.
                    if (!entry.getFileName().toString().equals("scope2-" + owner.device + "-"
                            + candidate.get("headRevision") + ".dpapi")) throw invalid();
                    if (!owner.device.equals(candidate.get("deviceId"))
                            || !owner.signer.keyHash().equals(candidate.get("identityKeyHash"))
                            || !hash(owner.credential).equals(candidate.get("credentialHash"))) throw invalid();
                    if (newest == null) newest = candidate;
                    else {
                        long currentSequence = positiveSequence59((String) candidate.get("headSequence"));
                        long previousSequence = positiveSequence59((String) newest.get("headSequence"));
                        // Directory order is unspecified, so each pair is ordered by sequence
                        // before checking. Two records at the same sequence must carry equal scope
                        // values.
                        requireRegisteredAdvance61(currentSequence >= previousSequence ? candidate : newest,
                                currentSequence >= previousSequence ? newest : candidate, null, 0L);
                        if (currentSequence > previousSequence) newest = candidate;
                    }
                }
            }
            return newest;
        }
        /** Persists the verified registered scope, or checks it against the stored copy. */
        private void acknowledgeRegisteredScope61(final WindowsRegisteredHostCold61.Result result) throws Exception {
            if (result != owner.registeredResult61 || !result.belongsTo(owner.registeredRequest61))
                throw invalid();
            result.requireOriginalForCheckpoint();
            Map<String,Object> scope = WindowsRegisteredHostProtocol61.scopeValues(result.metadataOnly());
            String revision = WindowsRegisteredHostProtocol61.uuid(scope, "headRevision");
            Path p = directory.resolve("scope2-" + owner.device + "-" + revision + ".dpapi");
            // The file is keyed by revision, which makes a rerun idempotent: an existing record
            // must match exactly, otherwise it is written once.
            if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                if (!scope.equals(read(p))) throw invalid();
            } else append(p, scope);
            result.requireOriginalForCheckpoint();
            owner.requireCurrent();
        }
        private void appendStart59(Map<String,Object> value) throws Exception { append(directory.resolve("original-pending.dpapi"), value); }
        private void appendPhase59(String name, Map<String,Object> value) throws Exception { append(phase(name), value); }
        private Map<String,Object> readPhase59(String name) throws Exception { return read(phase(name)); }
        /**
         * Phase file names combine the upgrade id with one of five fixed names. Without an upgrade
         * id there is no phase file, and the call throws.
         */
        private Path phase(String name) throws IOException {
            if (owner.upgrade == null || !Set.of("01-upgrade-prepared", "02-enrolled-no-head", "03-init-prepared",
                    "04-head-committed", "05-ready-cold").contains(name)) throw invalid();
            return directory.resolve(owner.upgrade + '-' + name + ".dpapi");
        }
        private boolean hasOriginalReady59() throws IOException { return Files.exists(phase("05-ready-cold"), LinkOption.NOFOLLOW_LINKS); }
        /**
         * Sets owner.upgrade from the start record, so it must run before any other phase lookup
         * on resume.
         */
        private Map<String,Object> readOriginalReady59(Map<?,?> start) throws Exception {
            owner.upgrade = uuid(string(start, "upgradeId")); if (!hasOriginalReady59()) throw new IOException(
                    "Original incomplete upgrade remains held; no automatic repeat/reset is allowed");
            Map<String,Object> ready = readPhase59("05-ready-cold"), head = readPhase59("04-head-committed");
            // Phase 05 must name the same revision, sequence and version as phase 04.
            if (!"ASSIGNED_HEAD_METADATA_ONLY".equals(string(ready, "authority"))
                    || !string(ready, "revision").equals(string(head, "resultRevision"))
                    || !string(ready, "sequence").equals(string(head, "resultSequence"))
                    || integer(ready, "authorizationVersion") != integer(head, "resultAuthorizationVersion")) throw invalid();
            return head;
        }
        private void append(Path p, Map<String,Object> value) throws Exception {
            // Writes need the lock still valid and the scope still current.
            owner.requireCurrent(); if (originalLock == null || !originalLock.isValid()) throw invalid();
            byte[] plain = PortalClient.Json.write(value).getBytes(StandardCharsets.UTF_8), encrypted = null;
            // The JSON plaintext may be at most 64 KiB and the protected bytes at most 128 KiB,
            // the same limits read enforces.
            try { if (plain.length > 65_536) throw invalid(); encrypted = protector.protect(plain);
                if (encrypted == null || encrypted.length <= 0 || encrypted.length > 131_072) throw invalid();
                // CREATE_NEW never overwrites: an existing record makes append throw.
                FileChannel channel = FileChannel.open(p, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS);
                originalPhaseChannels.add(channel);
                try (FileChannel close = channel) { ByteBuffer b = ByteBuffer.wrap(encrypted);
                    // force(true) flushes content and metadata to the device before the read-back.
                    while (b.hasRemaining()) channel.write(b); channel.force(true); }
                // Read back and compared with a fresh parse of the same plaintext. Both sides then
                // carry the parser's value types, for example the Integer schema written by
                // startImage59.
                owner.requireCurrent(); if (!read(p).equals(PortalClient.Json.parseStrict(new String(plain,
                        StandardCharsets.UTF_8)))) throw invalid(); owner.requireCurrent();
            } finally { Arrays.fill(plain, (byte) 0); if (encrypted != null) Arrays.fill(encrypted, (byte) 0); }
        }
        private Map<String,Object> read(Path p) throws Exception {
            owner.requireCurrent(); if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(p) < 1 || Files.size(p) > 131_072) throw invalid(); byte[] encrypted = null, plain = null;
            FileChannel channel = FileChannel.open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
            originalPhaseChannels.add(channel);
            try (FileChannel close = channel) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ByteBuffer b = ByteBuffer.allocate(4096); int count;
                while ((count = channel.read(b)) != -1) {
                    if (count == 0) { continue; }
                    // The running total is capped, so a file that grows after the size check
                    // cannot exceed 128 KiB.
                    if (bytes.size() + count > 131_072) throw invalid(); bytes.write(b.array(), 0, count); b.clear(); }
                encrypted = bytes.toByteArray();
            }
            try { plain = protector.unprotect(encrypted); if (plain == null || plain.length > 65_536) throw invalid();
                // Strict UTF-8 decoding rejects malformed bytes, and the document must parse to a
                // JSON object.
                if (!(PortalClient.Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(plain)).toString()) instanceof Map<?,?> value))
                    throw invalid(); owner.requireCurrent(); return copy(value);
            } finally { Arrays.fill(encrypted, (byte) 0); if (plain != null) Arrays.fill(plain, (byte) 0); }
        }
        private void closeOriginal59() throws IOException {
            // A second call fails. The flag is set before release, so a failed release still
            // counts as claimed.
            if (closeClaimed) throw invalid(); closeClaimed = true;
            if (originalLock != null) originalLock.release(); if (originalChannel != null) originalChannel.close();
            closeReturned = true;
        }
    }

    /**
     * Prefers LOCALAPPDATA and falls back to AppData\Local under the user home when it is unset or
     * blank. The result is a fixed, absolute, normalized subfolder.
     */
    private static Path journalDirectory59() {
        String local = System.getenv("LOCALAPPDATA");
        Path base = local != null && !local.isBlank() ? Path.of(local)
                : Path.of(System.getProperty("user.home"), "AppData", "Local");
        return base.resolve("Front Support").resolve("Host").resolve("original-owned-upgrade").toAbsolutePath().normalize();
    }
    /**
     * Despite the name it does not hash: it returns the token unchanged after the canonical-form
     * check.
     */
    private static String hashToken(String token) throws IOException { return canonicalHash(token); }
    /**
     * Accepts only unpadded base64url encoding exactly 32 bytes, i.e. 43 characters. Padded or
     * non-canonical input fails the re-encoding comparison, and decoder errors become IOException.
     */
    private static String canonicalHash(String value) throws IOException {
        try { byte[] bytes = Base64.getUrlDecoder().decode(value);
            if (bytes.length != 32 || !Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value)) throw invalid();
            return value;
        } catch (RuntimeException malformed) { throw invalid(); }
    }
    /**
     * SHA-256 of the UTF-8 text, encoded as unpadded base64url. The output has the same
     * 43-character form that canonicalHash accepts.
     */
    private static String hash(String value) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * Only the lower-case, fully padded form round-trips, so "1-1-1-1-1" or upper-case input is
     * rejected.
     */
    private static String uuid(String value) throws IOException { try {
            if (!UUID.fromString(value).toString().equals(value)) throw invalid(); return value;
        } catch (IllegalArgumentException malformed) { throw invalid(); } }
    private static String text(String value, int maximum) throws IOException {
        if (value == null || value.isBlank() || value.length() > maximum || value.indexOf(0) >= 0) throw invalid(); return value;
    }
    /**
     * Missing keys, non-String values, values longer than 8192 characters and embedded NUL all
     * fail.
     */
    private static String string(Map<?,?> value, String name) throws IOException {
        if (!(value.get(name) instanceof String item) || item.length() > 8_192 || item.indexOf(0) >= 0) throw invalid();
        return item;
    }
    /**
     * Only a Long value is accepted; other number types fail.
     */
    private static long integer(Map<?,?> value, String name) throws IOException {
        if (!(value.get(name) instanceof Long item)) throw invalid(); return item;
    }
    /**
     * The key set must be exactly the given names, with none missing and none extra.
     */
    private static void only(Map<?,?> value, String... names) throws IOException {
        if (!value.keySet().equals(Set.of(names))) throw invalid();
    }
    /**
     * Keys must be Strings and values non-null. The result is unmodifiable.
     */
    private static Map<String,Object> copy(Map<?,?> source) throws IOException {
        LinkedHashMap<String,Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?,?> entry : source.entrySet()) {
            if (!(entry.getKey() instanceof String name) || entry.getValue() == null) throw invalid();
            copy.put(name, entry.getValue());
        }
        return Map.copyOf(copy);
    }
    /**
     * Each part is written as its UTF-8 byte length, a colon, the part and a newline, so parts
     * containing newlines cannot shift field boundaries. Example: "INITIALIZE" adds
     * "10:INITIALIZE\n". The SHA-256 result is 64 upper-case hex characters.
     */
    private static String digest(String domain, String... parts) throws Exception {
        StringBuilder text = new StringBuilder(domain);
        for (String part : parts) text.append(part.getBytes(StandardCharsets.UTF_8).length).append(':').append(part).append('\n');
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * One message for every validation failure, so callers see the same text whatever check
     * failed.
     */
    private static IOException invalid() {
        return new IOException("Original existing-owned Host upgrade metadata differs; custody remains held");
    }
    @Override public String toString() { return "WindowsOwnedHostUpgrade59[original-custody,redacted]"; }
}
