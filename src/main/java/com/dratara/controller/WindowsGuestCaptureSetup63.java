/*
 * Runs a guest capture setup as a chain of checked steps. A dedicated worker thread inspects the
 * installed launch, snapshots the browser capture, then constructs the browser host and the agent,
 * with a check of failure, thread, withdrawal, epoch, permit and identity before each step. The
 * host and the agent hand themselves back through the retain callbacks. Later callers reach the
 * identity's bearer, scope and signers only through requireSource63 with the exact retained
 * source. Any retained failure withdraws the setup and wakes waiters on agentReturn, and closing
 * reserves the returned agent for one caller.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Setup state for one original Guest capture. A non-daemon worker inspects the installed launch,
 * snapshots the browser capture and builds the owned browser host and host agent in order; any
 * failure is retained and holds the setup.
 */
final class WindowsGuestCaptureSetup63 {
    private final DrataRaController.GuestMainEpoch63 main;
    private final WindowsGuestTransfer63.SetupPermit63 permit;
    private final WindowsHostService host;
    private final PortalClient portal;
    private final Preferences preferences;
    private final Thread worker;
    /**
     * Monitor for the agent-constructor handshake and the close reservation; each state change a
     * waiter may depend on is followed by notifyAll on it.
     */
    private final Object agentReturn = new Object();
    /**
     * Only the first retained throwable sticks, since it is set by compareAndSet from null; once
     * set, selected() turns every later check into the held IOException.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * First Error retained; selected() rethrows it as-is and failure63() reports it ahead of
     * first.
     */
    private final AtomicReference<Error> fatal = new AtomicReference<>();
    private volatile boolean startEntered;
    private volatile boolean startReturned;
    private volatile boolean bodyReturned;
    private volatile boolean agentConstructorReturned;
    private volatile boolean withdrawn;
    /**
     * Must be non-null for both requireSetupWorker63 and requireSource63; while it is null every
     * step holds.
     */
    private WindowsGuestHostStore.GuestTransferIdentity63 identity;
    private WindowsRtcInstalledLaunch59 launch;
    private WindowsHostService.BrowserCaptureSource59 capture;
    private volatile WindowsOwnedBrowserHost59 source;
    private volatile WindowsP2pHostAgent agent;
    /**
     * Guarded by agentReturn and set once, so at most one requestOriginalClose63 call closes the
     * returned agent; it also unlocks the retirement accessors.
     */
    private boolean returnedAgentCloseEntered;
    /**
     * Zero means no close was requested yet; the first request fixes a deadline 30 s ahead and
     * later requests reuse that same deadline.
     */
    private long originalCloseDeadline63;

    WindowsGuestCaptureSetup63(
            DrataRaController.GuestMainEpoch63 epoch,
            WindowsGuestTransfer63.SetupPermit63 permit) {
        this.main = Objects.requireNonNull(epoch);
        this.permit = Objects.requireNonNull(permit);
        this.host = epoch.originalHostForGuestSetup63();
        this.portal = epoch.originalPortalForGuestSetup63();
        this.preferences = epoch.originalPreferencesForGuestSetup63();
        this.worker = new Thread(this::runOriginal63,
                "front-support-guest-new-capture-setup");
        worker.setDaemon(false);
        // Anything escaping runOriginal63 clears bodyReturned and is retained, which also
        // withdraws the setup.
        worker.setUncaughtExceptionHandler((thread, e) -> {
            bodyReturned = false;
            retain(e);
        });
    }

    void startOriginal63() throws IOException { throw held(); }

    private void runOriginal63() {
        try {
            // Each side effect is preceded by this check, so a withdrawal, failure or stale
            // identity between steps stops the chain before the next step runs.
            requireSetupWorker63();
            launch = WindowsRtcInstalledLaunch59.inspectInstalled();
            requireSetupWorker63();
            // Without an installed launch there is nothing to run, so setup holds.
            if (launch == null) throw held();
            identity.startOriginalHostForSetup63(this, host);
            requireSetupWorker63();
            capture = host.snapshotOriginalBrowserCapture59();
            requireSetupWorker63();
            // The result is discarded here; source is assigned only through
            // retainSourceBeforeChecks63, with host, portal and capture compared by reference.
            new WindowsOwnedBrowserHost59(this, host, portal, capture);
            requireSetupWorker63();
            // Receives whatever source was retained, which retainAgentBeforeStart63 then requires
            // to match; agent is assigned only through that callback.
            new WindowsP2pHostAgent(portal, source, host, preferences,
                    state -> main.publishGuestAgentState63(this, state), launch, this);
            // The flag is set and notified under the lock so a waiter in
            // awaitOriginalAgentConstructor63 cannot miss the wakeup between its check and its
            // wait.
            synchronized (agentReturn) {
                agentConstructorReturned = true;
                agentReturn.notifyAll();
            }
            // A withdrawal that raced the construction still gets the now-returned agent closed.
            if (withdrawn) requestOriginalClose63();
            requireSetupWorker63();
            // Set last, after one more check passes; originalReturned63 requires it.
            bodyReturned = true;
        } catch (Throwable e) {
            retain(e);
            // Restores the interrupt status that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Errors go on to the uncaught handler; its retain call changes neither first nor
            // fatal, as both are already set, but it clears bodyReturned.
            if (e instanceof Error error) throw error;
        }
    }

    /**
     * Order matters: a retained failure throws first, then the worker, interrupt, withdrawal and
     * identity tests, then the epoch, permit-time and freshness checks.
     */
    private void requireSetupWorker63() throws IOException {
        selected();
        if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted() ||
                withdrawn || identity == null) throw held();
        main.requireGuestSetupIdentity63(this, permit);
        permit.requireOriginalSetupTime63(this);
        identity.requireFreshForSetup63(this);
    }

    /**
     * Accepts the source once, from the worker; rejects a second source, null, or one built
     * against a different host, portal or capture.
     */
    void retainSourceBeforeChecks63(WindowsOwnedBrowserHost59 source,
                                    WindowsHostService expectedHost,
                                    PortalClient expectedPortal,
                                    WindowsHostService.BrowserCaptureSource59 expectedCapture)
            throws IOException {
        requireSetupWorker63();
        if (this.source != null || source == null || host != expectedHost || portal != expectedPortal ||
                capture != expectedCapture) throw held();
        this.source = source;
    }

    /**
     * Accepts the agent once, and only when it was built over the exact source already retained.
     */
    void retainAgentBeforeStart63(WindowsP2pHostAgent candidate,
                                  WindowsOwnedBrowserHost59 candidateSource)
            throws IOException {
        requireSetupWorker63();
        if (agent != null || candidate == null || source != candidateSource) throw held();
        agent = candidate;
    }

    /**
     * Blocks the submitting thread until the worker reports the constructor returned or a failure
     * is retained. Each wait is capped at 1000 ms and re-reads the permit's remaining time, so
     * with 400 left it waits at most 400.
     */
    void awaitOriginalAgentConstructor63(WindowsP2pHostAgent candidate, Thread submitted)
            throws IOException, InterruptedException {
        if (agent != candidate || !candidate.originalGuestWorker63(this, submitted) ||
                submitted != Thread.currentThread()) throw held();
        synchronized (agentReturn) {
            while (!agentConstructorReturned && first.get() == null) {
                long remaining = permit.originalSetupRemaining63(this);
                agentReturn.wait(Math.min(1000L, remaining));
            }
        }
        // After waking, a retained failure throws first; a missing return, a withdrawal or a
        // swapped agent then holds.
        selected();
        if (!agentConstructorReturned || withdrawn || agent != candidate) throw held();
        main.requireGuestSetupIdentity63(this, permit);
        permit.requireOriginalSetupTime63(this);
        identity.requireFreshForSetup63(this);
    }

    /**
     * Checked and runtime failures both read as not current; Errors still propagate.
     */
    boolean currentSource63(WindowsOwnedBrowserHost59 candidate) {
        try { requireSource63(candidate); return true; }
        catch (IOException | RuntimeException e) { return false; }
    }

    /**
     * Gate for all identity access: exact retained source, capture still current for this host,
     * then the epoch and freshness checks.
     */
    private void requireSource63(WindowsOwnedBrowserHost59 candidate) throws IOException {
        selected();
        if (withdrawn || source != candidate || identity == null || capture == null ||
                !capture.currentOriginal59(host)) throw held();
        main.requireGuestSetupIdentity63(this, permit);
        identity.requireFreshForSetup63(this);
    }

    /**
     * Each accessor from here on runs the full gate immediately before touching identity, so a
     * withdrawal or failure stops every later call.
     */
    String bearerForSource63(WindowsOwnedBrowserHost59 candidate) throws IOException {
        requireSource63(candidate); return identity.bearerForSetup63(this);
    }

    String keyHashForSource63(WindowsOwnedBrowserHost59 candidate) throws IOException {
        requireSource63(candidate); return identity.keyHashForSetup63(this);
    }

    Map<String, Object> scopeForSource63(WindowsOwnedBrowserHost59 candidate) throws IOException {
        requireSource63(candidate); return identity.scopeForSetup63(this);
    }

    boolean signerMatches63(WindowsOwnedBrowserHost59 candidate,
                            WindowsGuestHostStore.ExistingOriginalSigningIdentity59 expected)
            throws IOException {
        requireSource63(candidate);
        return identity.signerMatchesSetup63(this, expected);
    }

    String signPreauth63(WindowsOwnedBrowserHost59 candidate,
                         WindowsManualPreauth63.SignatureInput input) throws IOException {
        requireSource63(candidate); return identity.signSetupPreauth63(this, input);
    }

    String signApproval63(WindowsOwnedBrowserHost59 candidate,
                          WindowsManualApproval63.SignatureInput input) throws IOException {
        requireSource63(candidate); return identity.signSetupApproval63(this, input);
    }

    String signGuard63(WindowsOwnedBrowserHost59 candidate,
                       WindowsManualApproval63.GuardSignatureInput63 input) throws IOException {
        requireSource63(candidate); return identity.signSetupGuard63(this, input);
    }

    void requireOriginalOffer63(WindowsOwnedBrowserHost59 candidate,
                                WindowsManualPreauthWire63.Offer wire)
            throws IOException {
        requireSource63(candidate); permit.requireOriginalOffer63(this, wire);
    }

    /**
     * Reference comparison only, with no failure or withdrawal check.
     */
    boolean exactSourceAndHost63(WindowsOwnedBrowserHost59 candidate, WindowsHostService candidateHost) {
        return candidate == source && candidateHost == host;
    }

    /**
     * True only on the worker itself while its body has not returned, startEntered is set, and
     * nothing has failed or withdrawn.
     */
    boolean originalSetupWorker63(Thread current) {
        return current == worker && Thread.currentThread() == worker && startEntered &&
                !bodyReturned && first.get() == null && !withdrawn;
    }

    boolean originalAgentIdentity63(WindowsP2pHostAgent candidate) {
        return candidate == agent && !withdrawn && first.get() == null && fatal.get() == null;
    }

    /**
     * Releases the agent only on the event dispatch thread, for the same epoch, after a clean
     * return and a passing source gate.
     */
    WindowsP2pHostAgent agentAfterOriginalReturn63(DrataRaController.GuestMainEpoch63 expectedMain)
            throws IOException {
        if (!SwingUtilities.isEventDispatchThread() || expectedMain != main ||
                !originalReturned63()) throw held();
        main.requireGuestSetup63(this, permit);
        requireSource63(source);
        return agent;
    }

    /**
     * Also requires the worker thread to be TERMINATED, so flags set by a body still running do
     * not count.
     */
    boolean originalReturned63() {
        return startEntered && startReturned && bodyReturned && agentConstructorReturned &&
                agent != null && worker.getState() == Thread.State.TERMINATED &&
                first.get() == null && fatal.get() == null;
    }

    /**
     * Can be called more than once. Preparing runs only for the reserved agent and only after a
     * clean return; otherwise the held IOException is retained. Withdrawal and source withdrawal
     * always follow. An IOException from preparing is retained but not rethrown, while the first
     * runtime failure or Error is rethrown after every step ran.
     */
    void requestOriginalClose63() {
        WindowsP2pHostAgent reserved = null; Throwable closeFailure = null;
        long deadline;
        synchronized (agentReturn) {
            if (originalCloseDeadline63 == 0L) {
                originalCloseDeadline63 = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            }
            deadline = originalCloseDeadline63;
            if (agentConstructorReturned && agent != null && !returnedAgentCloseEntered) {
                returnedAgentCloseEntered = true;
                reserved = agent;
            }
            agentReturn.notifyAll();
        }
        if (reserved != null) {
            try {
                if (!originalReturned63()) throw held();
                reserved.prepareOriginalGuestClose63(this, deadline);
            } catch (IOException | RuntimeException | Error e) {
                closeFailure = e;
                retain(e);
            }
        }
        withdrawn = true;
        WindowsOwnedBrowserHost59 candidate = source;
        if (candidate != null) candidate.withdrawOriginal59();
        if (reserved != null) {
            try { reserved.close(); }
            catch (RuntimeException | Error e) {
                retain(e); if (closeFailure == null) closeFailure = e;
            }
        }
        if (closeFailure instanceof Error error) throw error;
        if (closeFailure instanceof RuntimeException runtime) throw runtime;
    }

    /**
     * Prefers the setup's own first failure; otherwise asks the agent, if one was retained.
     */
    Throwable originalCloseFailure63() {
        return first.get() != null ? first.get() :
                (agent == null ? null : agent.originalGuestCloseFailure63(this));
    }

    /**
     * This accessor and the two retirement accessors return null until a close has reserved the
     * agent.
     */
    WindowsP2pHostAgent.NormalOwnedWorkerClose59 originalAgentClose63() {
        return returnedAgentCloseEntered && agent != null ? agent.originalNormalOwnedClose59(source) : null;
    }

    WindowsP2pHostAgent originalAgentForRetirement63() {
        return returnedAgentCloseEntered ? agent : null;
    }

    WindowsOwnedBrowserHost59 originalSourceForRetirement63() {
        return returnedAgentCloseEntered ? source : null;
    }

    /**
     * Marks the setup withdrawn and wakes waiters on agentReturn; nothing is closed here.
     */
    void withdraw63() {
        withdrawn = true;
        synchronized (agentReturn) { agentReturn.notifyAll(); }
    }

    /**
     * An Error outranks the first throwable: first an IOException, then an Error retained, and
     * this returns the Error.
     */
    Throwable failure63() { return fatal.get() != null ? fatal.get() : first.get(); }

    private void retain(Throwable e) {
        first.compareAndSet(null, e);
        if (e instanceof Error error) fatal.compareAndSet(null, error);
        withdrawn = true;
        synchronized (agentReturn) { agentReturn.notifyAll(); }
    }

    /**
     * Other retained failures become a fresh held IOException, so callers never receive the
     * retained cause itself.
     */
    private void selected() throws IOException {
        if (fatal.get() != null) throw fatal.get();
        if (first.get() != null) throw held();
    }

    private static IOException held() {
        return new IOException(
                "Original Guest capture setup is held; no new capture or identity authority was inferred");
    }

    /**
     * Fixed text, so logging this object shows no identity, bearer or key data.
     */
    @Override public String toString() {
        return "WindowsGuestCaptureSetup63[new-original-setup-not-consent,redacted]";
    }
}
