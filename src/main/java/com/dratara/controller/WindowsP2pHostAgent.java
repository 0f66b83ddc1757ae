/*
 * Runs a host-side signaling agent. A daemon listener thread fetches a portal signaling config and
 * then takes one of two paths: it polls heartbeats and long-poll offers, or it consumes a pushed
 * host event stream. It admits at most four concurrent Peer objects, and each Peer's
 * ParticipantWork negotiates a direct, relayed or WebRTC transport and keeps it alive. The running
 * flag, networkGeneration and the current device or browser bearer decide whether any loop,
 * callback or peer is still current; networkChanged and close move them so that everything started
 * earlier winds down. With an owned browser source, close becomes a one-shot withdrawal: a
 * separate observer thread joins the listener, pool, manual and peer threads against a deadline
 * before it publishes a NormalOwnedWorkerClose59 receipt.
 */
package com.dratara.controller;

import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.HostEventStreamReader;
import com.dratara.p2p.HostOwnedOfferWait;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.RelayOpener;
import com.dratara.p2p.StunCandidateGatherer;
import com.dratara.p2p.WebRtcDataDescription;

import dev.onvoid.webrtc.PeerConnectionFactory;

import java.io.IOException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * The class has two close regimes. With originalBrowser59 set, close delegates to
 * closeOriginalOwned59, and the outcome is read later through originalNormalOwnedClose59 and the
 * failure accessors. Without it, close flips running once, closes the channel and peers, stops the
 * pool abruptly and waits a bounded time for the listener thread.
 */
final class WindowsP2pHostAgent implements AutoCloseable {
    /**
     * Values published through the status consumer. The listener and peers emit
     * SIGNALING_CONNECTED, SIGNALING_OFFLINE, DIRECT_CONNECTED, RELAY_CONNECTED and RELAY_REQUIRED
     * directly. publishDirectStatus maps the four matching DirectP2pSession statuses while a
     * transport is being set up.
     */
    static enum State {
        SIGNALING_CONNECTED,
        ATTEMPTING_DIRECT,
        DIRECT_CONNECTED,
        ATTEMPTING_RELAY,
        RELAY_CONNECTED,
        NAT_TRAVERSAL_FAILED,
        RELAY_REQUIRED,
        SIGNALING_OFFLINE
    }

    private static final String APP_VERSION = "1.1.3";
    /**
     * Total window for retrying a busy direct-client reservation. With the 100 ms step below, one
     * offer gets roughly 25 attempts before reserveSameOffer or reserveWebRtcOffer gives up and
     * returns null.
     */
    private static final long OFFER_RESERVATION_RETRY_MILLIS = 2500;
    private static final long OFFER_RESERVATION_RETRY_STEP_MILLIS = 100;
    /**
     * One shared generator for randomToken, which produces reservation tokens and newly minted
     * instance ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Portal client used by the agent itself. Each Peer instead holds its own forParticipant view
     * and cancels waits through that view on close, while networkChanged cancels through this one.
     */
    private final PortalClient portal;
    /**
     * Read afresh on every loop turn and in every currency check. A null or blank value counts as
     * no token, which parks the listener. In owned-browser mode this supplier is the browser
     * source's currentBearer59.
     */
    private final Supplier<String> deviceToken;
    private final WindowsHostService host;
    /**
     * Status sink called from the listener thread, pool threads and owned peer threads alike, so
     * its calls can be concurrent.
     */
    private final Consumer<State> status;
    /**
     * Identity persisted in preferences by persistentInstanceId. It is sent with heartbeats,
     * answers and event channel requests, and handleWebRtcOffer's currency check compares against
     * it.
     */
    private final String instanceId;
    /**
     * Native WebRTC factory for the non-owned RTC route. The main constructor rejects a non-null
     * factory when an owned browser source is given.
     */
    private final PeerConnectionFactory webrtcFactory;
    /**
     * A non-null value selects owned-browser mode. That mode changes admission limits, thread
     * creation, failure retention, close semantics and currency checks throughout the class.
     */
    private final WindowsOwnedBrowserHost59 originalBrowser59;
    /**
     * A non-null value selects Guest mode. In it the listener runs one manual preauthorization and
     * approval instead of the signaling loop, and the feature list is empty.
     */
    private final WindowsGuestCaptureSetup63 originalGuestSetup63;
    /**
     * Set once on the event dispatch thread by prepareOriginalGuestClose63. closeOriginalOwned59
     * reads it to choose the Guest withdrawal path and to leave the listener uninterrupted.
     */
    private volatile WindowsManualPreauth63.GuestCloseIntent63 originalGuestCloseIntent63;
    /**
     * Zero until prepareOriginalGuestClose63 runs. The zero test there makes Guest close
     * preparation one-shot, and a non-zero value takes first priority as the close observer's
     * deadline.
     */
    private volatile long originalGuestCloseDeadline63;
    private final WindowsRegisteredStopLatch63 registeredStopLatch63 = new WindowsRegisteredStopLatch63();
    /**
     * Holds at most one registered stop for the agent's whole life. The compareAndSet in
     * requestRegisteredPositiveStop63 makes any second request fail and close the agent.
     */
    private final AtomicReference<RegisteredManualStop63> registeredManualStop63 = new AtomicReference<>();
    /**
     * Launch proof for the RTC worker process. The constructors require it exactly when an owned
     * browser source is present, and createManualPreauthRoute63 refuses to build a route without
     * it.
     */
    private final WindowsRtcInstalledLaunch59 originalWorkerLaunch59;

    /**
     * Manual checks consult this several times between steps, so a stop latched in the middle of a
     * check ends it at the next test.
     */
    boolean registeredPositiveEffectsAllowed63() {
        return registeredStopLatch63.positiveEffectsAllowed63();
    }

    /**
     * True only after a stop was attempted while positive effects are barred, for this agent's own
     * browser and never in Guest mode. requestFromManualNotification63 uses it to drop a
     * notification wake silently instead of failing.
     */
    boolean registeredNegativeStopMatches63(WindowsOwnedBrowserHost59 host) {
        return registeredStopLatch63.attempted63()
                && !registeredStopLatch63.positiveEffectsAllowed63()
                && host != null
                && host == originalBrowser59
                && originalGuestSetup63 == null;
    }

    /**
     * Returns zero when no stop was attempted, as an absence marker rather than a nanoTime
     * deadline.
     */
    long registeredOriginalStopDeadline63() {
        return registeredStopLatch63.attempted63()
                ? registeredStopLatch63.originalDeadline63()
                : 0;
    }

    /**
     * Latches the stop first, then binds a single RegisteredManualStop63 that uses the latch's
     * recorded deadline rather than necessarily the argument. Any failure, including a second
     * request, is retained on the agent and the whole agent is closed before the failure
     * propagates to the caller.
     */
    RegisteredManualStop63 requestRegisteredPositiveStop63(
            WindowsOwnedBrowserHost59 host,
            long deadline
    ) {
        registeredStopLatch63.request63(deadline);
        try {
            RegisteredManualStop63 stop = new RegisteredManualStop63(this, host, registeredStopLatch63.originalDeadline63());
            // Only the first request installs a stop; a duplicate goes to the catch below and
            // closes the agent.
            if (!registeredManualStop63.compareAndSet(null, stop)) {
                throw new IllegalStateException("Original registered Stop identity differs");
            }
            return stop;
        } catch (RuntimeException | Error failure) {
            // The failure is retained before close runs, so the close observer and receipt checks
            // already see a failed agent.
            retainOriginalOwnedCloseFailure59(failure);
            try {
                close();
            } catch (RuntimeException | Error cleanup) {
                retainOriginalOwnedCloseFailure59(cleanup);
                // Skips self-suppression, which Throwable.addSuppressed rejects with
                // IllegalArgumentException.
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
                // A cleanup Error outranks a non-Error failure. If the stop creation threw
                // IllegalStateException and close threw OutOfMemoryError, the OutOfMemoryError is
                // thrown, and the original failure, already retained on the agent, carries it as
                // suppressed.
                if (cleanup instanceof Error error && !(failure instanceof Error)) {
                    throw error;
                }
            }
            throw failure;
        }
    }

    /**
     * Carries one registered stop through its phases in this order: retainOriginalMainThread63
     * before the drain thread starts, prepareAndCloseNotification63 off the event dispatch thread,
     * observeFinalOriginalHostReturns63 on that drain thread, and observeOriginalMainReturned63
     * from another thread after it terminated. The first recorded failure makes matchesOriginal63
     * false, so every later phase fails.
     */
    static final class RegisteredManualStop63 {
        private final WindowsP2pHostAgent agent;
        private final WindowsOwnedBrowserHost59 source;
        private final long deadline;
        /**
         * Makes prepareAndCloseNotification63 one-shot even when its first attempt failed.
         */
        private final AtomicBoolean preparationEntered = new AtomicBoolean();
        private volatile WindowsManualPreauth63.RegisteredCloseIntent63 manual;
        private volatile ManualNotificationTask63 notification;
        private volatile WindowsManualNotification63.RegisteredCloseReady63 notificationClose;
        private volatile boolean notificationReturned;
        /**
         * Set only after every preparation step succeeded. prepared63 still re-checks deadline,
         * identity and the notification close each time it is read.
         */
        private volatile boolean prepared;
        private volatile boolean hostReturnsObserved;
        /**
         * The drain thread registered before it started. The final-return observation must run on
         * it, and the main-return observation must come from another thread after it ends.
         */
        private volatile Thread originalMain;
        private volatile WindowsHostService.NormalLocalWorkerReturns59 originalHostReturns;
        private volatile RegisteredOriginalDrainReturns63 finalReturns;
        private volatile Throwable failure;

        /**
         * Accepts only a thread that has not been started, and only once. The thread later checked
         * by observeFinalOriginalHostReturns63 and observeOriginalMainReturned63 is therefore
         * exactly the one launched for the drain.
         */
        void retainOriginalMainThread63(Thread originalMain) {
            if (originalMain == null
                    || this.originalMain != null
                    || originalMain.getState() != Thread.State.NEW
                    || !matchesOriginal63(agent, source)) {
                throw new IllegalStateException("Original Main drain Thread differs");
            }
            this.originalMain = originalMain;
        }

        /**
         * The first failure wins under the monitor. Every failure, first or not, is also added to
         * the agent's aggregate close failure, which blocks the close receipt.
         */
        void retainFinalFailure63(Throwable failure) {
            if (failure == null) {
                return;
            }
            synchronized (this) {
                if (this.failure == null) {
                    this.failure = failure;
                }
            }
            agent.retainOriginalOwnedCloseFailure59(failure);
        }

        private RegisteredManualStop63(
                WindowsP2pHostAgent agent,
                WindowsOwnedBrowserHost59 source,
                long deadline
        ) {
            this.agent = agent;
            this.source = source;
            this.deadline = deadline;
        }

        /**
         * A pure identity and state test. It requires the same agent and source, this stop still
         * installed on the agent, positive effects still barred, a non-null source that is not
         * Guest-only, and no failure recorded here. Recording a failure therefore makes every
         * later check fail.
         */
        boolean matchesOriginal63(WindowsP2pHostAgent agent, WindowsOwnedBrowserHost59 host) {
            return this.agent == agent
                    && this.source == host
                    && this.agent.originalBrowser59 == source
                    && this.agent.registeredManualStop63.get() == this
                    && !this.agent.registeredStopLatch63.positiveEffectsAllowed63()
                    && source != null
                    && !source.guestManualOnly63()
                    && failure == null;
        }

        long deadline63() {
            return deadline;
        }

        /**
         * Binds the manual preauthorization and the last notification task to this stop, waits for
         * the notification worker to return normally, and marks the stop prepared. It refuses the
         * event dispatch thread because it blocks in a timed join that can last until the stop
         * deadline.
         */
        void prepareAndCloseNotification63() throws Exception {
            // Claimed before any validation, so even a failed first attempt blocks retries.
            if (!preparationEntered.compareAndSet(false, true)) {
                throw new IOException("Original Stop preparation repeated");
            }
            try {
                if (!matchesOriginal63(agent, source)
                        || deadline - System.nanoTime() <= 0
                        || SwingUtilities.isEventDispatchThread()) {
                    throw new IOException("Original Stop differs");
                }
                WindowsManualPreauth63 preauth = agent.originalManualPreauth63.get();
                // A preauthorization that already returned no resource has nothing to close, so
                // manual stays null. normalManualStillValid63 accepts that state later.
                if (preauth != null && !preauth.alreadyNoResourceReturned63()) {
                    manual = preauth.prepareOriginalRegisteredClose63(this);
                }
                notification = agent.lastManualNotification63;
                // With a notification task present, its WindowsManualNotification63 must already
                // exist and hand over a close binding before the pool is shut down.
                if (notification != null) {
                    WindowsManualNotification63 original = notification.original;
                    if (original == null) {
                        throw new IOException("Original notification has not returned its open");
                    }
                    notificationClose = original.consumeRegisteredCloseReady63(this);
                    if (notificationClose == null) {
                        throw new IOException("Original notification close is unbound");
                    }
                    // Shutting down the pool is what lets the notification's pool thread exit. The
                    // four core threads never time out, so without shutdown the timed join in
                    // awaitPreparedNormalReturn63 would wait until the deadline and fail.
                    agent.participants.shutdown();
                    if (manual != null) {
                        // The preliminary manual observation happens in both branches, but with a
                        // notification only after the pool was shut down.
                        preauth.observeRegisteredPreliminary63(manual);
                    }
                    notification.awaitPreparedNormalReturn63(this);
                    if (!notificationClose.normalReturned63()) {
                        throw new IOException("Original notification close remains held");
                    }
                    // Without a notification there is nothing to wait for, so the return counts as
                    // observed at once.
                    notificationReturned = true;
                } else {
                    if (manual != null) {
                        preauth.observeRegisteredPreliminary63(manual);
                    }
                    notificationReturned = true;
                }
                if (manual != null) {
                    preauth.requireRegisteredBeforeEnd63(manual);
                }
                // Identity and deadline are checked again because the timed join and the
                // preauthorization calls above can use up most of the window.
                if (!matchesOriginal63(agent, source) || deadline - System.nanoTime() <= 0) {
                    throw new IOException("Original Stop expired");
                }
                prepared = true;
            } catch (Throwable failure) {
                this.failure = failure;
                agent.retainOriginalOwnedCloseFailure59(failure);
                try {
                    agent.close();
                } catch (RuntimeException | Error cleanup) {
                    agent.retainOriginalOwnedCloseFailure59(cleanup);
                    if (cleanup != failure) {
                        failure.addSuppressed(cleanup);
                    }
                    if (cleanup instanceof Error error && !(failure instanceof Error)) {
                        throw error;
                    }
                }
                if (failure instanceof Error error) {
                    throw error;
                }
                if (failure instanceof Exception exception) {
                    throw exception;
                }
                throw new IOException("Original Stop remains held", failure);
            }
        }

        /**
         * Records the failure without the lock that retainFinalFailure63 takes, then closes the
         * agent unconditionally. Exceptions from that close propagate to the caller.
         */
        void failAndWithdraw63(Throwable failure) {
            if (this.failure == null) {
                this.failure = failure;
            }
            agent.retainOriginalOwnedCloseFailure59(failure);
            agent.close();
        }

        /**
         * A live check. It becomes false once the deadline passes, a failure is recorded, or the
         * notification close stops reporting a normal return, even after prepared was set.
         */
        boolean prepared63() {
            return prepared
                    && notificationReturned
                    && matchesOriginal63(agent, source)
                    && deadline - System.nanoTime() > 0
                    && (notificationClose == null || notificationClose.normalReturned63());
        }

        /**
         * Confirms that the notification recorded by this stop, and still published on the agent,
         * wraps the given instance.
         */
        boolean sameNotification63(WindowsManualNotification63 notification) {
            return matchesOriginal63(agent, source)
                    && this.notification != null
                    && this.notification.original == notification
                    && agent.lastManualNotification63 == this.notification;
        }

        /**
         * Without a bound manual close, valid only if there is no preauthorization or it already
         * returned no resource. With one, the same preauthorization must still accept that
         * registered close.
         */
        boolean normalManualStillValid63() {
            WindowsManualPreauth63 preauth = agent.originalManualPreauth63.get();
            return prepared63() && (manual == null
                    ? preauth == null || preauth.alreadyNoResourceReturned63()
                    : preauth != null && preauth.originalRegisteredCloseStillValid63(manual));
        }

        /**
         * Runs only on the retained drain thread. It checks the host returns and manual state both
         * before and after the final manual observation, because that observation can run up to
         * the deadline. On success it stores the returns and sets hostReturnsObserved, which
         * observeOriginalMainReturned63 requires.
         */
        void observeFinalOriginalHostReturns63(WindowsHostService.NormalLocalWorkerReturns59 originalHostReturns)
                throws Exception {
            if (Thread.currentThread() != originalMain || originalHostReturns == null
                    || !normalManualStillValid63()
                    || !originalHostReturns.sameRegisteredOriginal63(agent.host, agent, source, deadline)) {
                throw new IOException("Original Host final drain differs");
            }
            WindowsManualPreauth63 preauth = agent.originalManualPreauth63.get();
            if (manual != null) {
                if (preauth == null) {
                    throw new IOException("Original manual drain missing");
                }
                preauth.observeRegisteredFinal63(manual, deadline);
            }
            if (normalManualStillValid63()
                    && originalHostReturns.sameRegisteredOriginal63(agent.host, agent, source, deadline)
                    && agent.originalOwnedCloseFailure59.get() == null
                    && deadline - System.nanoTime() > 0) {
                this.originalHostReturns = originalHostReturns;
                hostReturnsObserved = true;
                return;
            }
            throw new IOException("Original final drain late failure or deadline");
        }

        /**
         * First copies any Guest close failure into the agent aggregate. It then reports this
         * stop's own failure in preference to the aggregate; null means neither holds one.
         */
        Throwable originalDrainFailure63() {
            WindowsManualPreauth63 preauth = agent.originalManualPreauth63.get();
            Throwable guest = preauth == null ? null : preauth.originalGuestCloseFailure63();
            if (guest != null) {
                agent.retainOriginalOwnedCloseFailure59(guest);
            }
            Throwable manual = failure != null ? failure : agent.originalOwnedCloseFailure59.get();
            return manual;
        }

        /**
         * Returns null instead of throwing when any condition fails, including a drain thread that
         * is still alive or is the caller itself. The first success caches the receipt, so later
         * successful calls return the same object.
         */
        RegisteredOriginalDrainReturns63 observeOriginalMainReturned63(Thread mainThread) {
            if (mainThread == null
                    || mainThread != originalMain
                    || Thread.currentThread() == mainThread
                    || mainThread.getState() != Thread.State.TERMINATED
                    || !hostReturnsObserved
                    || !normalManualStillValid63()
                    || failure != null
                    || agent.originalOwnedCloseFailure59.get() != null
                    || deadline - System.nanoTime() <= 0
                    || originalHostReturns == null
                    || !originalHostReturns.sameRegisteredOriginal63(agent.host, agent, source, deadline)) {
                return null;
            }
            RegisteredOriginalDrainReturns63 returns = finalReturns;
            if (returns == null) {
                returns = new RegisteredOriginalDrainReturns63(this, originalHostReturns, mainThread);
                finalReturns = returns;
            }
            return returns;
        }
    }

    /**
     * Receipt binding one stop, the host returns it saw and the terminated drain thread. Only
     * observeOriginalMainReturned63 constructs it, and only after all its checks pass.
     */
    static final class RegisteredOriginalDrainReturns63 {
        private final RegisteredManualStop63 original;
        private final WindowsHostService.NormalLocalWorkerReturns59 host;
        private final Thread main;

        private RegisteredOriginalDrainReturns63(
                RegisteredManualStop63 original,
                WindowsHostService.NormalLocalWorkerReturns59 host,
                Thread main
        ) {
            this.original = original;
            this.host = host;
            this.main = main;
        }

        @Override
        public String toString() {
            return "RegisteredOriginalDrainReturns63[Java-IPC-only,no-physical-or-capacity-authority]";
        }
    }

    /**
     * The current manual preauthorization. checkManualPreauthOnce63 replaces it by compareAndSet
     * from the value the task chain expects, and the close paths read it to withdraw or observe
     * it.
     */
    private final AtomicReference<WindowsManualPreauth63> originalManualPreauth63 = new AtomicReference<>();

    static final boolean MANUAL_CHECK_ENABLED63 = false;
    /**
     * Completion values: NO_PENDING_REQUEST when the task returned in a state that allows another
     * check, HELD otherwise.
     */
    enum ManualCheckStatus63 { NO_PENDING_REQUEST, HELD }

    /**
     * Admission monitor for manual checks. It guards creation of tasks linked to lastManualCheck63
     * and the pending notification flag.
     */
    private final Object manualCheckAdmission63 = new Object();
    /**
     * Head of a chain linked through previous. The close observer walks the whole chain and
     * requires every task's clean return, so old tasks stay reachable.
     */
    private volatile ManualCheckTask63 lastManualCheck63;
    private volatile ManualNotificationTask63 lastManualNotification63;
    /**
     * A plain field, read and written only while holding manualCheckAdmission63.
     */
    private boolean manualNotificationCheckRequested63;

    /**
     * One manual check run on the participant pool. The submitter and the pool thread meet through
     * submitted and observedReturn. The completion callback fires once, after execute has returned
     * and afterExecute has observed the task's end, in whichever order those two happen.
     */
    private final class ManualCheckTask63 implements Runnable {
        private final ManualCheckTask63 previous;
        private final Consumer<ManualCheckStatus63> completion;
        private final AtomicReference<Throwable> first = new AtomicReference<>();
        private final AtomicBoolean completionClaimed = new AtomicBoolean();
        private volatile Thread thread;
        private volatile WindowsManualPreauth63 original;
        private volatile WindowsManualPreauth63.NoPendingReturn63 noPending;
        private volatile boolean submitted;
        private volatile boolean entered;
        private volatile boolean bodyReturned;
        private volatile boolean observedReturn;
        private volatile WindowsManualPreauth63.Result result;

        private ManualCheckTask63(
                ManualCheckTask63 previous,
                Consumer<ManualCheckStatus63> completion
        ) {
            this.previous = previous;
            this.completion = completion;
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            entered = true;
            try {
                // Wait until the submitting thread has seen execute() return.
                synchronized (this) {
                    // record63 also notifies, so a submission failure releases this wait, and the
                    // check below then throws.
                    while (!submitted && first.get() == null) {
                        wait();
                    }
                }
                if (!submitted || first.get() != null) {
                    throw new IOException("Original manual submission did not return");
                }
                // Positive effects are tested at both ends of this condition and again after the
                // config fetch, so a stop latched at any of these points aborts before a
                // preauthorization starts.
                if (!registeredPositiveEffectsAllowed63()
                        || lastManualCheck63 != this
                        || !running.get()
                        || originalOwnedCloseRequested59.get()
                        || originalBrowser59 == null
                        || !originalBrowser59.manualScopeCurrent63()
                        || !registeredPositiveEffectsAllowed63()) {
                    throw new IOException("Original manual check retired");
                }
                PortalClient.SignalingConfig config = portal.signalingConfig();
                if (!registeredPositiveEffectsAllowed63()) {
                    throw new IOException("Original manual check stopped during configuration");
                }
                // A config with host h and port 3478 yields stun:h:3478, which
                // checkManualPreauthOnce63 then validates with requireStun.
                String stunUrl = "stun:" + config.stunHost() + ":" + config.stunPort();
                result = checkManualPreauthOnce63(stunUrl);
                // Approval runs only when preauthorization ended with a signed preauth answer. Any
                // other result ends the body with that result kept for the return bookkeeping.
                if (result == WindowsManualPreauth63.Result.SIGNED_PREAUTH_ANSWER_ONLY) {
                    checkManualApprovalOnce63();
                }
            } catch (Exception exception) {
                record63(exception);
                if (exception instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } catch (Error error) {
                record63(error);
                throw error;
            } finally {
                // Set in finally so that originalTaskReturned63 can tell a body that has returned
                // from one still running.
                bodyReturned = true;
            }
        }

        /**
         * Keeps only the first failure and wakes the submission wait in run.
         */
        private void record63(Throwable failure) {
            first.compareAndSet(null, failure);
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Also tries to publish, because afterExecute may already have observed the return before
         * the submitter got here.
         */
        private void submissionReturned63() {
            synchronized (this) {
                submitted = true;
                notifyAll();
            }
            publishIfReturned63();
        }

        /**
         * Invoked from afterExecute on the same pool thread. A thread mismatch or an unfinished
         * body is recorded as a failure. A clean NO_PENDING_REQUEST result also collects the
         * preauthorization's no-pending receipt tied to this thread, which noPendingRearmable63
         * checks.
         */
        private void originalTaskReturned63(Throwable terminalThrowable) {
            if (terminalThrowable != null) {
                record63(terminalThrowable);
            }
            if (thread != Thread.currentThread() || !entered || !bodyReturned) {
                record63(new IOException("Original manual task return differs"));
            }
            if (first.get() == null
                    && result == WindowsManualPreauth63.Result.NO_PENDING_REQUEST
                    && original != null) {
                try {
                    noPending = original.observeNoPendingReturn63(thread);
                } catch (Exception failure) {
                    record63(failure);
                } catch (Error error) {
                    record63(error);
                    throw error;
                }
            }
            observedReturn = true;
            publishIfReturned63();
        }

        /**
         * Passes seven observed facts to WindowsManualCheckPolicy63.returnedNoPending. The last
         * fact asks whether the preauthorization recognizes the no-pending receipt for this task's
         * thread.
         */
        private boolean noPendingRearmable63() {
            WindowsManualPreauth63 original = this.original;
            return WindowsManualCheckPolicy63.returnedNoPending(
                    submitted,
                    entered,
                    bodyReturned,
                    observedReturn,
                    first.get() != null,
                    result == WindowsManualPreauth63.Result.NO_PENDING_REQUEST,
                    original != null && original.ownsNoPendingReturn63(noPending, thread)
            );
        }

        /**
         * completionClaimed makes delivery happen once across both callers. A throwing callback is
         * recorded on the task and rethrown to whichever caller published.
         */
        private void publishIfReturned63() {
            if (submitted && observedReturn && completionClaimed.compareAndSet(false, true)) {
                try {
                    completion.accept(noPendingRearmable63()
                            ? ManualCheckStatus63.NO_PENDING_REQUEST
                            : ManualCheckStatus63.HELD);
                } catch (RuntimeException | Error failure) {
                    record63(failure);
                    throw failure;
                }
            }
        }

        /**
         * Used by the close observer; any missing phase flag or recorded failure throws.
         */
        private void requireOriginalTaskReturn63() throws IOException {
            if (!submitted
                    || !entered
                    || !bodyReturned
                    || !observedReturn
                    || first.get() != null) {
                throw new IOException("Original manual check task remains held");
            }
        }
    }

    /**
     * Ownership means the preauthorization is the current one, the agent still runs and is not
     * closing, and the preauthorization reports that it belongs to this browser and agent.
     */
    boolean ownsManualPreauth63(WindowsManualPreauth63 preauth) {
        return preauth != null
                && originalManualPreauth63.get() == preauth
                && running.get()
                && !originalOwnedCloseRequested59.get()
                && preauth.belongsTo(originalBrowser59, this);
    }

    /**
     * With no manual task ever created, only the listener thread qualifies. Otherwise only the
     * latest task's pool thread qualifies, and only while its body is running with this
     * preauthorization.
     */
    boolean originalManualWorker63(WindowsManualPreauth63 preauth, Thread thread) {
        ManualCheckTask63 task = lastManualCheck63;
        return ownsManualPreauth63(preauth)
                && (task == null
                ? thread == worker
                : task.original == preauth && task.thread == thread && task.entered && !task.bodyReturned);
    }

    /**
     * Same thread rule as originalManualWorker63 but without the preauthorization ownership test,
     * because it is used before a new preauthorization exists.
     */
    private boolean originalManualEntryThread63(Thread thread) {
        ManualCheckTask63 task = lastManualCheck63;
        return task == null
                ? thread == worker
                : task.thread == thread && task.entered && !task.bodyReturned;
    }

    boolean canRequestManualBrowserCheck63() {
        ManualCheckTask63 task = lastManualCheck63;
        // Manual browser checks are currently disabled.
        return false;
    }

    /**
     * Links the new task to the previous head under the admission lock, then submits it outside
     * the lock. A rejected execute, for instance with all four pool threads busy, records the
     * failure on the task. The task stays in the chain, so the close observer's
     * requireOriginalTaskReturn63 fails later.
     */
    void requestManualBrowserCheck63(Consumer<ManualCheckStatus63> completion) throws IOException {
        Objects.requireNonNull(completion);
        ManualCheckTask63 task;
        synchronized (manualCheckAdmission63) {
            if (!canRequestManualBrowserCheck63()) {
                throw new IOException("Original manual check is unavailable");
            }
            task = new ManualCheckTask63(lastManualCheck63, completion);
            lastManualCheck63 = task;
        }
        try {
            participants.execute(task);
            // Marks submission only after execute returned, which releases the task's wait in run.
            task.submissionReturned63();
        } catch (RuntimeException | Error submissionFailure) {
            task.record63(submissionFailure);
            throw submissionFailure;
        }
    }

    /**
     * Builds the worker proxy only for the thread that owns the current manual check, with a
     * current preauthorization and a launch proof. preauth::currentForRoute63 is handed over as
     * the route's liveness check.
     */
    WindowsRtcWorkerProxy59 createManualPreauthRoute63(
            WindowsManualPreauth63 preauth,
            String offerSdp,
            String stunUrl,
            int lifetimeMillis
    ) throws IOException {
        if (!originalManualWorker63(preauth, Thread.currentThread())
                || !preauth.current()
                || originalWorkerLaunch59 == null) {
            throw new IOException("Original manual worker route is unavailable");
        }
        return new WindowsRtcWorkerProxy59(
                preauth,
                originalWorkerLaunch59,
                offerSdp,
                stunUrl,
                lifetimeMillis,
                preauth::currentForRoute63
        );
    }

    private void submitOriginalManualNotification63(ManualNotificationTask63 previous) {
    }

    /**
     * Accepts only the latest notification task's own thread while its body runs, in the network
     * generation the task was created for, with the agent running and not closing, and the browser
     * in registered scope.
     */
    boolean originalManualNotificationWorker63(WindowsManualNotification63 notification, Thread thread) {
        ManualNotificationTask63 last = lastManualNotification63;
        if (last == null || last.original != notification || last.thread != thread
                || !last.entered || last.bodyReturned
                || last.generation != networkGeneration.get()
                || !running.get() || originalOwnedCloseRequested59.get()
                || originalBrowser59 == null || !originalBrowser59.registeredScope61()) {
            return false;
        }
        return true;
    }

    /**
     * A wake that arrives after a negative registered stop is ignored without error. Otherwise the
     * wake must come from the notification's own worker and be allowed by mayWake63; it then marks
     * a pending check and tries to dispatch it.
     */
    void requestFromManualNotification63(WindowsManualNotification63 notification) throws Exception {
        if (originalManualNotificationWorker63(notification, Thread.currentThread())
                && registeredNegativeStopMatches63(originalBrowser59)) {
            return;
        }
        if (!originalManualNotificationWorker63(notification, Thread.currentThread())
                || !notification.mayWake63(this)) {
            throw new IOException("Original manual notification wake differs");
        }
        // manualCheckAdmission63 is reentrant, so dispatchManualNotificationCheck63 taking it
        // again here does not block.
        synchronized (manualCheckAdmission63) {
            manualNotificationCheckRequested63 = true;
            dispatchManualNotificationCheck63();
        }
    }

    /**
     * Also called from afterExecute after every manual check task, so a pending notification
     * request is retried whenever a check finishes.
     */
    private void dispatchManualNotificationCheck63() {
        synchronized (manualCheckAdmission63) {
            if (!manualNotificationCheckRequested63 || !canRequestManualBrowserCheck63()) {
                return;
            }
            try {
                // Checks triggered by a notification ignore their completion status.
                requestManualBrowserCheck63(status -> {
                });
                manualNotificationCheckRequested63 = false;
            } catch (IOException ignored) {
                // the request stays pending for a later dispatch
            }
        }
    }

    /**
     * Pool task that runs one WindowsManualNotification63 listener body. Failures go to first and
     * Errors also to fatal. normalReturned is set only on the afterExecute path, after the body
     * and its outcome both checked out.
     */
    private final class ManualNotificationTask63 implements Runnable {
        private final ManualNotificationTask63 previous;
        private final long generation;
        private final AtomicReference<Throwable> first = new AtomicReference<>();
        private final AtomicReference<Error> fatal = new AtomicReference<>();
        private volatile Thread thread;
        private volatile WindowsManualNotification63 original;
        private volatile boolean submitted;
        private volatile boolean entered;
        private volatile boolean bodyReturned;
        private volatile boolean normalBody;
        private volatile boolean normalReturned;
        private final CountDownLatch returned63 = new CountDownLatch(1);

        /**
         * Called by a registered stop from another thread. It joins the notification's pool thread
         * up to the stop deadline, then requires a normal return and that the owned-thread wrapper
         * for that same thread reports an entered, normal body.
         */
        private void awaitPreparedNormalReturn63(RegisteredManualStop63 stop) throws Exception {
            if (stop == null || !stop.sameNotification63(original) || Thread.currentThread() == thread) {
                throw new IOException("Original notification observation differs");
            }
            Thread observedThread = thread;
            long remaining = stop.deadline63() - System.nanoTime();
            if (observedThread == null || remaining <= 0) {
                throw new IOException("Original notification worker is absent");
            }
            TimeUnit.NANOSECONDS.timedJoin(observedThread, remaining);
            if (observedThread.getState() != Thread.State.TERMINATED || !normalReturned || first.get() != null || fatal.get() != null) {
                throw new IOException("Original notification did not return normally");
            }
            // Only owned-browser mode creates OwnedParticipantThread59 wrappers, so finding no
            // wrapper for the joined thread fails the check.
            boolean sawCompletedPoolReturn = false;
            for (OwnedParticipantThread59 owned : originalOwnedThreads59) {
                if (owned.thread != observedThread) {
                    continue;
                }
                if (!owned.entered || !owned.bodyNormal) {
                    throw new IOException("Original pool body failed");
                }
                sawCompletedPoolReturn = true;
            }
            if (!sawCompletedPoolReturn || stop.deadline63() - System.nanoTime() <= 0) {
                throw new IOException("Original notification pool return is not observed");
            }
        }

        private ManualNotificationTask63(ManualNotificationTask63 previous, long generation) {
            this.previous = previous;
            this.generation = generation;
        }

        /**
         * Counts the latch down on failure as well as on normal return, and wakes the submission
         * wait in run.
         */
        private void record63(Throwable failure) {
            first.compareAndSet(null, failure);
            if (failure instanceof Error error) {
                fatal.compareAndSet(null, error);
            }
            returned63.countDown();
            synchronized (this) {
                notifyAll();
            }
        }

        private void submissionReturned63() {
            synchronized (this) {
                submitted = true;
                notifyAll();
            }
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            entered = true;
            try {
                synchronized (this) {
                    while (!submitted && first.get() == null) {
                        wait();
                    }
                }
                // The task must still be the latest notification, with the agent running, not
                // closing and in registered scope, before any notification object is created.
                if (!submitted || first.get() != null
                        || lastManualNotification63 != this
                        || !running.get() || originalOwnedCloseRequested59.get()
                        || originalBrowser59 == null || !originalBrowser59.registeredScope61()) {
                    throw new IOException("Original manual listener task withdrew");
                }
                // The notification object is created on this pool thread, so original stays null
                // until the body reaches this point. prepareAndCloseNotification63 treats null as
                // a notification that has not opened yet.
                original = new WindowsManualNotification63(originalBrowser59, WindowsP2pHostAgent.this, portal, instanceId);
                original.runOriginal63();
                original.requireNormalTaskOutcome63();
                normalBody = true;
            } catch (Exception failure) {
                record63(failure);
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } catch (Error error) {
                record63(error);
                throw error;
            } finally {
                bodyReturned = true;
            }
        }

        /**
         * Any mismatch returns silently and leaves normalReturned false, so
         * requireOriginalReturn63 fails later. The outcome is checked once more here, after the
         * body has returned.
         */
        private void originalTaskReturned63(Throwable terminalThrowable) {
            if (terminalThrowable != null) {
                record63(terminalThrowable);
            }
            if (thread != Thread.currentThread() || !entered || !bodyReturned || !submitted || !normalBody || first.get() != null) {
                return;
            }
            try {
                if (original == null) {
                    throw new IOException("Original manual listener was not retained");
                }
                original.requireNormalTaskOutcome63();
            } catch (Exception failure) {
                record63(failure);
                return;
            } catch (Error error) {
                record63(error);
                throw error;
            }
            normalReturned = true;
            returned63.countDown();
            submitOriginalManualNotification63(this);
        }

        /**
         * A recorded Error is rethrown as it is; any other missing phase or failure surfaces as
         * IOException.
         */
        private void requireOriginalReturn63() throws IOException {
            Error error = fatal.get();
            if (error != null) {
                throw error;
            }
            if (first.get() != null || !submitted || !entered || !bodyReturned || !normalBody || !normalReturned) {
                throw new IOException("Original manual notification outcome remains held");
            }
        }

        /**
         * Withdraws the notification object only if the body got far enough to create one.
         */
        private void withdraw63() {
            WindowsManualNotification63 current = original;
            if (current != null) {
                current.withdraw63();
            }
        }
    }

    /**
     * Feature names sent when an event channel is opened, fixed at construction: empty in Guest
     * mode, the two built-in names without an owned browser, and the browser's own list otherwise.
     */
    private final List<String> originalEventFeatures59;
    private final boolean hostEventsEnabled;
    /**
     * Serializes peer installation against the generation bump in networkChanged and the running
     * flip in close. A peer is therefore never added after the check that found its channel
     * current.
     */
    private final Object eventRouteInstallLock = new Object();
    /**
     * At most one event channel is installed, claimed by compareAndSet from null. The currency
     * checks compare against it, so clearing or replacing it retires the callbacks of an older
     * channel.
     */
    private final AtomicReference<HostEventChannel> activeHostEvents = new AtomicReference<>();
    /**
     * Owned-browser mode opens its listener once per agent; after the claim, the listener loop
     * only waits.
     */
    private final AtomicBoolean originalBrowserListenerClaimed59 = new AtomicBoolean();
    private volatile PortalClient.BrowserListenerProof59 originalBrowserProof59;
    /**
     * Zero until the browser channel reports ready; reserveOriginalHostLifecycleEnd59 requires at
     * least 1.
     */
    private volatile long originalBrowserReadyGeneration59;
    private volatile HostEventStreamReader.BrowserBody59 originalBrowserTerminalBody59;
    private volatile boolean originalBrowserTerminalCleanupReturned59;
    /**
     * Set once by reserveOriginalHostLifecycleEnd59. Once present, browser wakes and owned peer
     * currency checks refuse new work.
     */
    private final AtomicReference<OriginalHostLifecycleEnd59> originalHostLifecycleEnd59 = new AtomicReference<>();
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Incremented by networkChanged. Loops and peers capture a value and stop being current as
     * soon as it moves.
     */
    private final AtomicLong networkGeneration = new AtomicLong();
    private final Thread worker;
    /**
     * Monitor for parked waits in run and coalesceOwnedOffer. signalOwnedOffer wakes every waiter
     * when a peer changes stage, closes or leaves, or the network changes.
     */
    private final Object duplicateOfferWake = new Object();
    /**
     * Kept in a field so that exactly the same reference is installed and later retired.
     */
    private final Runnable originalCredentialObserver = this::hostCredentialChanged;
    /**
     * Admitted peers, capped at four by the admission checks. A peer leaves only through
     * observeReturnedWork.
     */
    private final Set<Peer> peers = ConcurrentHashMap.newKeySet();
    /**
     * Every Peer constructed in owned-browser mode. Only the close observer removes entries, and
     * admission stops once a close is requested, so the size test in
     * originalOwnedAdmissionAvailable59 caps an owned agent at four peers over its whole life.
     */
    private final Set<Peer> originalOwnedPeers59 = ConcurrentHashMap.newKeySet();
    /**
     * Wrappers for every pool thread made in owned-browser mode; the close observer joins each of
     * them.
     */
    private final Set<OwnedParticipantThread59> originalOwnedThreads59 = ConcurrentHashMap.newKeySet();
    /**
     * One-shot claim for the owned close. It also blocks new admissions and manual ownership.
     */
    private final AtomicBoolean originalOwnedCloseRequested59 = new AtomicBoolean();
    /**
     * First failure in owned mode. Later distinct failures are attached to it as suppressed, and
     * any value blocks the close receipt and the listener's terminal return.
     */
    private final AtomicReference<Throwable> originalOwnedCloseFailure59 = new AtomicReference<>();
    /**
     * The thread that joins everything after an owned close; the lifecycle End joins this thread
     * in turn.
     */
    private volatile Thread originalOwnedCloseObserver59;
    private volatile boolean originalOwnedCloseStartReturned59;
    private volatile boolean originalOwnedCloseBodyNormal59;
    private volatile boolean originalListenerStartReturned59;
    private volatile boolean originalListenerBodyNormal59;
    private volatile NormalOwnedWorkerClose59 originalOwnedCloseReceipt59;
    /**
     * Four fixed threads with a SynchronousQueue, so nothing queues: execute hands work to an idle
     * thread or throws RejectedExecutionException, which callers catch to undo an admission. In
     * owned-browser mode the thread factory wraps each thread for observation.
     */
    private final ExecutorService participants = new ThreadPoolExecutor(
            4,
            4,
            0,
            TimeUnit.MILLISECONDS,
            new SynchronousQueue<>(),
            this::newOriginalParticipantThread59,
            new ThreadPoolExecutor.AbortPolicy()
    ) {
        @Override
        protected void afterExecute(Runnable task, Throwable terminalThrowable) {
            super.afterExecute(task, terminalThrowable);
            if (task instanceof ParticipantWork work) {
                work.originalBodyReturned(terminalThrowable);
            }
            if (task instanceof ManualCheckTask63 manualCheck) {
                manualCheck.originalTaskReturned63(terminalThrowable);
                // A finished check frees the way, so a notification request left pending is
                // retried here.
                dispatchManualNotificationCheck63();
            }
            if (task instanceof ManualNotificationTask63 manualNotification) {
                manualNotification.originalTaskReturned63(terminalThrowable);
            }
        }
    };

    /**
     * Legacy polling agent: no WebRTC factory and originalBrowserRtc false, so host events stay
     * off.
     */
    WindowsP2pHostAgent(
            PortalClient portal,
            Supplier<String> deviceToken,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status
    ) {
        this(portal, deviceToken, host, preferences, status, null);
    }

    WindowsP2pHostAgent(
            PortalClient portal,
            WindowsOwnedBrowserHost59 originalBrowser59,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status
    ) throws IOException {
        this(portal, originalBrowser59, host, preferences, status, null);
    }

    /**
     * Owned-browser RTC agent. The browser source's bearer replaces the device token, after
     * requireOriginal59 validates the source against host and portal.
     */
    WindowsP2pHostAgent(
            PortalClient portal,
            WindowsOwnedBrowserHost59 originalBrowser59,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            WindowsRtcInstalledLaunch59 originalWorkerLaunch59
    ) throws IOException {
        this(portal, originalBrowserBearer59(portal, host, originalBrowser59), host,
                preferences, status, null, true, originalBrowser59,
                requireOriginalWorkerLaunch59(originalWorkerLaunch59));
    }

    /**
     * Guest manual agent: originalBrowserRtc false and a required Guest setup, whose browser
     * source must be Guest-only.
     */
    WindowsP2pHostAgent(
            PortalClient portal,
            WindowsOwnedBrowserHost59 originalBrowser59,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            WindowsRtcInstalledLaunch59 originalWorkerLaunch59,
            WindowsGuestCaptureSetup63 originalGuestSetup63
    ) throws IOException {
        this(portal, originalBrowserBearer59(portal, host, originalBrowser59), host,
                preferences, status, null, false, originalBrowser59,
                requireOriginalWorkerLaunch59(originalWorkerLaunch59),
                java.util.Objects.requireNonNull(originalGuestSetup63));
    }

    /**
     * Must run on the event dispatch thread, once, before any close is requested. The deadline is
     * stored before the preauthorization call, so even a failed preparation blocks a second
     * attempt and still sets the close observer's deadline.
     */
    void prepareOriginalGuestClose63(WindowsGuestCaptureSetup63 setup, long deadline) throws IOException {
        if (!SwingUtilities.isEventDispatchThread()
                || setup != originalGuestSetup63
                || !setup.originalAgentIdentity63(this)
                || originalGuestCloseDeadline63 != 0
                || originalOwnedCloseRequested59.get()
                || !running.get()) {
            throw new IOException("Original Guest close owner changed");
        }
        originalGuestCloseDeadline63 = deadline;
        WindowsManualPreauth63 preauth = originalManualPreauth63.get();
        try {
            if (preauth == null) {
                throw new IOException("Original active Guest was not ready for a normal close");
            }
            originalGuestCloseIntent63 = preauth.prepareOriginalGuestClose63(setup, this, deadline);
        } catch (IOException | RuntimeException | Error failure) {
            retainOriginalOwnedCloseFailure59(failure);
            throw failure;
        }
    }

    /**
     * A foreign setup gets a fresh IOException. Otherwise any Guest close failure is merged into
     * the aggregate, which is returned; null means nothing failed.
     */
    Throwable originalGuestCloseFailure63(WindowsGuestCaptureSetup63 setup) {
        if (setup != originalGuestSetup63) {
            return new IOException("Foreign Guest close owner");
        }
        WindowsManualPreauth63 preauth = originalManualPreauth63.get();
        Throwable guest = preauth == null ? null : preauth.originalGuestCloseFailure63();
        if (guest != null) {
            retainOriginalOwnedCloseFailure59(guest);
        }
        return originalOwnedCloseFailure59.get();
    }

    /**
     * In Guest mode the listener thread is the only Guest worker, and only while the agent runs
     * and is not closing.
     */
    boolean originalGuestWorker63(WindowsGuestCaptureSetup63 setup, Thread thread) {
        return setup == originalGuestSetup63
                && thread == worker
                && running.get()
                && !originalOwnedCloseRequested59.get();
    }

    /**
     * Guest-mode listener body. It waits until the constructor is done with this agent, runs one
     * preauthorization that must end in a signed preauth answer, then one approval. Every failure
     * is retained and rethrown as IllegalStateException, so runOriginalListener59 never marks the
     * body normal.
     */
    private void runOriginalGuestManual63() {
        try {
            originalGuestSetup63.awaitOriginalAgentConstructor63(this, Thread.currentThread());
            PortalClient.SignalingConfig config = portal.signalingConfig();
            if (checkManualPreauthOnce63("stun:" + config.stunHost() + ":" + config.stunPort())
                    != WindowsManualPreauth63.Result.SIGNED_PREAUTH_ANSWER_ONLY) {
                throw new IOException("Original transferred Guest request is no longer pending");
            }
            checkManualApprovalOnce63();
        } catch (Exception failure) {
            retainOriginalOwnedCloseFailure59(failure);
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Original Guest manual setup is held", failure);
        }
    }

    /**
     * Creates a new preauthorization and installs it as current. A running manual task must be the
     * caller and must not have one yet. Its predecessor's preauthorization must be the current one
     * and rearmable; without any task, the current one must be empty. The compareAndSet catches a
     * concurrent replacement.
     */
    WindowsManualPreauth63.Result checkManualPreauthOnce63(String stunUrl) throws Exception {
        if (!registeredPositiveEffectsAllowed63()
                || !originalManualEntryThread63(Thread.currentThread())
                || originalBrowser59 == null || originalWorkerLaunch59 == null
                || !running.get()
                || originalOwnedCloseRequested59.get() || !originalBrowser59.manualScopeCurrent63()
                || !registeredPositiveEffectsAllowed63()) {
            throw new IOException("Original registered Host worker is unavailable");
        }
        WebRtcDataDescription.requireStun(stunUrl);
        WindowsManualPreauth63 preauth = new WindowsManualPreauth63(
                originalBrowser59, this, portal, instanceId, stunUrl);
        ManualCheckTask63 manualTask = lastManualCheck63;
        WindowsManualPreauth63 expected = originalManualPreauth63.get();
        // For the first task in a chain, expected must be null. For a second task it must equal
        // the first task's preauthorization, and the first task must have returned
        // NO_PENDING_REQUEST cleanly.
        if (manualTask != null) {
            if (manualTask.thread != Thread.currentThread()
                    || !manualTask.entered
                    || manualTask.bodyReturned
                    || manualTask.original != null
                    || expected != (manualTask.previous == null
                    ? null
                    : manualTask.previous.original)
                    || manualTask.previous != null
                    && !manualTask.previous.noPendingRearmable63()) {
                throw new IOException("Original manual check predecessor remains held");
            }
            manualTask.original = preauth;
        } else if (expected != null) {
            throw new IOException("Original manual preauthorization attempt remains retained");
        }
        if (!originalManualPreauth63.compareAndSet(expected, preauth)) {
            throw new IOException("Original manual preauthorization identity changed");
        }
        return preauth.runOriginal();
    }

    /**
     * Only the current manual worker may run approval, and it runs against whatever
     * preauthorization checkManualPreauthOnce63 installed.
     */
    void checkManualApprovalOnce63() throws Exception {
        WindowsManualPreauth63 preauth = originalManualPreauth63.get();
        if (!registeredPositiveEffectsAllowed63() || !originalManualWorker63(preauth, Thread.currentThread())) {
            throw new IOException("Original manual worker unavailable");
        }
        preauth.runManualApprovalOnce63();
    }

    private static WindowsRtcInstalledLaunch59 requireOriginalWorkerLaunch59(WindowsRtcInstalledLaunch59 launch) {
        if (launch == null) {
            throw new IllegalStateException("Original installed RTC worker launch proof required");
        }
        return launch;
    }

    /**
     * Throws IOException without a source; otherwise validates it and returns a supplier that
     * reads the source's bearer on each call.
     */
    private static Supplier<String> originalBrowserBearer59(
            PortalClient portal,
            WindowsHostService host,
            WindowsOwnedBrowserHost59 source
    ) throws IOException {
        if (source == null) {
            throw new IOException("Original private Windows browser source required");
        }
        source.requireOriginal59(host, portal);
        return source::currentBearer59;
    }

    WindowsP2pHostAgent(
            PortalClient portal,
            Supplier<String> deviceToken,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            PeerConnectionFactory webrtcFactory
    ) {
        this(portal, deviceToken, host, preferences, status, webrtcFactory, false);
    }

    /**
     * Non-owned constructors. originalBrowserRtc together with a factory selects the native WebRTC
     * route and host events.
     */
    WindowsP2pHostAgent(
            PortalClient portal,
            Supplier<String> deviceToken,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            PeerConnectionFactory webrtcFactory,
            boolean originalBrowserRtc
    ) {
        this(portal, deviceToken, host, preferences, status, webrtcFactory, originalBrowserRtc, null);
    }

    private WindowsP2pHostAgent(
            PortalClient portal,
            Supplier<String> deviceToken,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            PeerConnectionFactory webrtcFactory,
            boolean originalBrowserRtc,
            WindowsOwnedBrowserHost59 originalBrowser59
    ) {
        this(portal, deviceToken, host, preferences, status, webrtcFactory, originalBrowserRtc,
                originalBrowser59, null);
    }

    private WindowsP2pHostAgent(
            PortalClient portal,
            Supplier<String> deviceToken,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            PeerConnectionFactory webrtcFactory,
            boolean originalBrowserRtc,
            WindowsOwnedBrowserHost59 originalBrowser59,
            WindowsRtcInstalledLaunch59 originalWorkerLaunch59
    ) {
        this(portal, deviceToken, host, preferences, status, webrtcFactory, originalBrowserRtc,
                originalBrowser59, originalWorkerLaunch59, null);
    }

    /**
     * Validates the mode combination, then wires the host remotes, instance id and listener
     * thread, and starts the listener last. Every field is assigned before worker.start, so the
     * listener sees a fully wired agent.
     */
    private WindowsP2pHostAgent(
            PortalClient portal,
            Supplier<String> deviceToken,
            WindowsHostService host,
            Preferences preferences,
            Consumer<State> status,
            PeerConnectionFactory webrtcFactory,
            boolean originalBrowserRtc,
            WindowsOwnedBrowserHost59 originalBrowser59,
            WindowsRtcInstalledLaunch59 originalWorkerLaunch59,
            WindowsGuestCaptureSetup63 originalGuestSetup63
    ) {
        if (originalBrowser59 != null) {
            requireOriginalWorkerLaunch59(originalWorkerLaunch59);
            // With an owned source there must be no factory. Without a Guest setup,
            // originalBrowserRtc must be true; with one, it must be false and the source
            // Guest-only. Any other mix throws.
            if (webrtcFactory != null
                    || (originalGuestSetup63 == null ? !originalBrowserRtc : originalBrowserRtc)
                    || originalGuestSetup63 != null
                    && !originalBrowser59.guestManualOnly63()) {
                throw new IllegalArgumentException("Owned browser source cannot borrow or fall back");
            }
            try {
                originalBrowser59.requireOriginal59(host, portal);
            } catch (IOException retired) {
                throw new IllegalStateException("Original browser source retired", retired);
            }
        }
        // A launch proof without an owned source is rejected too.
        if (originalBrowser59 == null && originalWorkerLaunch59 != null) {
            throw new IllegalArgumentException("Worker launch proof requires original owned browser source");
        }
        this.originalBrowser59 = originalBrowser59;
        this.originalGuestSetup63 = originalGuestSetup63;
        this.originalWorkerLaunch59 = originalWorkerLaunch59;
        try {
            this.originalEventFeatures59 = originalGuestSetup63 != null
                    ? List.of()
                    : originalBrowser59 == null
                    ? List.of("udp-p2p-v1", "udp-host-events-v1")
                    : originalBrowser59.actualFeatures59();
        } catch (IOException retired) {
            throw new IllegalStateException("Original feature snapshot retired", retired);
        }
        this.portal = portal;
        this.deviceToken = deviceToken;
        this.host = host;
        // The lambdas read deviceToken on each call, so the remotes follow token changes.
        host.configureLicenseRemote(() -> portal.forParticipant().licenseRemote(deviceToken.get()));
        host.configureSecurityRemote(() -> portal.forParticipant().securityRemote(deviceToken.get()));
        this.status = status;
        this.instanceId = persistentInstanceId(preferences);
        this.webrtcFactory = webrtcFactory;
        // True for the owned-browser RTC agent and for a non-owned agent built with
        // originalBrowserRtc; false for legacy and Guest agents.
        this.hostEventsEnabled = originalGuestSetup63 == null && originalBrowserRtc;
        this.worker = new Thread(this::runOriginalListener59, "front-support-windows-p2p-host");
        this.worker.setDaemon(true);
        if (hostEventsEnabled) {
            // Credential changes then act like network changes through hostCredentialChanged.
            host.installHostCredentialObserver(originalCredentialObserver);
        }
        if (originalGuestSetup63 != null) {
            try {
                // Registered before start so that the Guest listener's
                // awaitOriginalAgentConstructor63 finds this agent.
                originalGuestSetup63.retainAgentBeforeStart63(this, originalBrowser59);
            } catch (IOException retired) {
                throw new IllegalStateException("Original Guest setup retired", retired);
            }
        }
        try {
            worker.start();
            originalListenerStartReturned59 = true;
        } catch (RuntimeException | Error failure) {
            // The observer is retired and the pool shut down only when the thread provably never
            // started; in every other case that cleanup is left to close.
            if (hostEventsEnabled
                    && worker.getState() == Thread.State.NEW
                    && !worker.isAlive()) {
                running.set(false);
                host.retireHostCredentialObserver(originalCredentialObserver);
                participants.shutdown();
            }
            throw failure;
        }
    }

    /**
     * Listener loop. Each turn captures the generation and token, applies event-mode admission
     * limits, then runs one connected session. A failure that is still current publishes
     * SIGNALING_OFFLINE and backs off before the next turn.
     */
    private void run() {
        if (originalGuestSetup63 != null) {
            runOriginalGuestManual63();
            return;
        }
        submitOriginalManualNotification63(null);
        long backoffMillis = 1000;
        int transferentSessionAdmissions = 0;
        long admittedNetworkGeneration = -1;
        String admittedSessionObject = null;
        while (running.get()) {
            // Owned-browser mode ends the loop once the terminal listener cleanup and the
            // lifecycle End body have both returned without failure.
            if (originalTerminalListenerReturnAvailable59()) {
                return;
            }
            if (hostEventsEnabled) {
                // Clears any interrupt left by networkChanged so the next portal call does not
                // fail at once.
                Thread.interrupted();
            }
            long generation = networkGeneration.get();
            String token = normalizedToken(deviceToken.get());
            // With no token, event mode parks until signalOwnedOffer is called, for instance by
            // networkChanged or hostCredentialChanged, while polling mode checks again every
            // second.
            if (token == null) {
                if (hostEventsEnabled) {
                    synchronized (duplicateOfferWake) {
                        if (running.get() && generation == networkGeneration.get()
                                && normalizedToken(deviceToken.get()) == null) {
                            try {
                                duplicateOfferWake.wait();
                            } catch (InterruptedException ignored) {
                                // re-checked by the loop
                            }
                        }
                    }
                    continue;
                }
                sleep(1000);
                continue;
            }
            if (hostEventsEnabled) {
                // The owned browser listener runs only once. After its claim the loop parks until
                // the terminal return is available or the agent stops.
                if (originalBrowser59 != null
                        && originalBrowserListenerClaimed59.get()) {
                    synchronized (duplicateOfferWake) {
                        if (running.get() && originalBrowserListenerClaimed59.get()
                                && !originalTerminalListenerReturnAvailable59()) {
                            try {
                                duplicateOfferWake.wait();
                            } catch (InterruptedException ignored) {
                                // re-checked by the loop
                            }
                        }
                    }
                    continue;
                }
                // At most four connection attempts per token and network generation.
                if (admittedNetworkGeneration != generation
                        || !token.equals(admittedSessionObject)) {
                    // A new generation or token resets the admission count.
                    admittedNetworkGeneration = generation;
                    admittedSessionObject = token;
                    transferentSessionAdmissions = 0;
                }
                // Once four sessions were admitted for this token and generation, further turns
                // wait for a wake rather than reconnecting.
                if (transferentSessionAdmissions >= 4) {
                    synchronized (duplicateOfferWake) {
                        if (isCurrent(token, generation)) {
                            try {
                                duplicateOfferWake.wait();
                            } catch (InterruptedException ignored) {
                                // re-checked by the loop
                            }
                        }
                    }
                    continue;
                }
                transferentSessionAdmissions++;
            }
            try {
                // A normal return from runConnected resets the backoff; in event mode it returns
                // when the channel stream ends.
                PortalClient.SignalingConfig config = portal.signalingConfig();
                status.accept(State.SIGNALING_CONNECTED);
                runConnected(token, config, generation);
                backoffMillis = 1000;
            } catch (Exception failure) {
                // A failure caused by closing or a network change retries at once, without backoff
                // or an offline status.
                if (!running.get() || generation != networkGeneration.get()) {
                    continue;
                }
                status.accept(State.SIGNALING_OFFLINE);
                sleep(backoffMillis);
                // The backoff doubles per consecutive failure: 1000, 2000, 4000, 8000, then capped
                // at 15000 ms.
                backoffMillis = Math.min(15000, backoffMillis * 2);
            }
        }
    }

    /**
     * Heartbeat through the host's route object, with currency checked before starting, after the
     * read and after publication, so a token or generation change in between aborts before its
     * effect is reported. Any failure is retained on the route before it propagates.
     */
    private PortalClient.SignalingHeartbeat observeOriginalLegacyHeartbeat59(
            PortalClient client,
            String token,
            String hostDeviceIdentity,
            String hostInstanceIdentity,
            String version,
            List<P2pCandidate> candidates,
            String state,
            long generation
    ) throws Exception {
        if (!isCurrent(token, generation) || !host.deviceId().equals(hostDeviceIdentity)) {
            throw new IOException("Original legacy Host route retired before metadata");
        }
        WindowsHostService.OriginalHeartbeat59 route =
                host.beginOriginalHeartbeat59(client, this, token);
        try {
            if (!isCurrent(token, generation)) {
                throw new IOException("Original legacy Host route changed");
            }
            PortalClient.OriginalHeartbeatResponse59 response = client.readOriginalHeartbeat59(
                    route,
                    hostInstanceIdentity,
                    version,
                    candidates,
                    state
            );
            if (!isCurrent(token, generation)) {
                throw new IOException("Original legacy Host response is stale");
            }
            route.observeReadReturned59(response);
            PortalClient.SignalingHeartbeat heartbeat = response.publishOriginal59();
            if (!isCurrent(token, generation)) {
                throw new IOException("Original legacy Host effect is stale");
            }
            route.observePublicationReturned59(response);
            return heartbeat;
        } catch (Exception | Error failure) {
            route.retainFailure59(failure);
            throw failure;
        }
    }

    /**
     * Polling session. It sends a heartbeat when due, which may carry an offer, and otherwise
     * long-polls for one. Duplicates of a live peer's offer are coalesced; new offers are admitted
     * up to four peers or closed.
     */
    private void runConnected(String token, PortalClient.SignalingConfig config, long generation) throws Exception {
        if (hostEventsEnabled) {
            runEventConnected(token, config, generation);
            return;
        }
        long nextHeartbeat = 0;
        while (isCurrent(token, generation)) {
            long now = System.currentTimeMillis();
            PortalClient.SignalingOffer offer = null;
            if (now >= nextHeartbeat) {
                PortalClient.SignalingHeartbeat heartbeat = observeOriginalLegacyHeartbeat59(
                        portal,
                        token,
                        host.deviceId(),
                        instanceId,
                        APP_VERSION,
                        List.of(),
                        peers.isEmpty() ? "IDLE" : "ACTIVE",
                        generation);
                // The next due time counts from the start of this turn, not from when the
                // heartbeat returned.
                nextHeartbeat = now + config.heartbeatIntervalSeconds() * 1000L;
                offer = heartbeat.offer();
            }
            if (offer == null) {
                long waitMillis = Math.max(0, nextHeartbeat - System.currentTimeMillis());
                // Clamps the poll to 1 to 25 seconds: 12400 ms left gives 12, 300 ms truncates to
                // 0 and becomes 1, and 60000 ms gives 25.
                int waitSeconds = (int) Math.min(25, Math.max(1, TimeUnit.MILLISECONDS.toSeconds(waitMillis)));
                offer = portal.signalingOffer(token, host.deviceId(), waitSeconds);
            }
            if (offer == null) {
                continue;
            }
            // Drops returned peers first so that their slots count as free.
            observeReturnedRtcParticipants();
            Peer existing = null;
            for (Peer peer : peers) {
                if (peer.offerId.equals(offer.sessionId())) {
                    existing = peer;
                    break;
                }
            }
            if (existing != null) {
                // A duplicate offer for an existing peer waits on that peer rather than starting a
                // second one, and keeps heartbeats going meanwhile.
                nextHeartbeat = coalesceOwnedOffer(existing, token, config, generation, existing.originalExpiresAt, nextHeartbeat);
                continue;
            }
            // A rejected offer is closed on the portal rather than left open.
            if (peers.size() >= 4 || !originalOwnedAdmissionAvailable59() || !host.admitOriginalRemoteSource59()) {
                closeOffer(token, offer);
                continue;
            }
            Peer peer = new Peer(offer.sessionId(), token, generation, offer.expiresAt());
            peers.add(peer);
            PortalClient.SignalingOffer owned = offer;
            try {
                submitOriginalParticipant59(peer, token, config, owned, generation);
            } catch (RejectedExecutionException rejected) {
                peers.remove(peer);
                peer.close();
                closeOffer(token, owned);
            }
        }
    }

    /**
     * Event session for non-owned agents. It requires event protocol 1, installs one channel and
     * consumes it, admitting a peer per wake. When consumption ends, for any reason, the peers
     * bound to this channel are closed and then the channel.
     */
    private void runEventConnected(String token, PortalClient.SignalingConfig config, long generation) throws Exception {
        if (originalBrowser59 != null) {
            runOriginalBrowserEvent59(token, config, generation);
            return;
        }
        if (config.hostEventProtocol() != 1) {
            throw new ControllerInstallationClient.UpdateRequiredException();
        }
        if (originalBrowser59 != null) {
            originalBrowser59.requireOriginal59(host, portal);
        }
        HostEventChannel channel = portal.hostEventChannel(
                token,
                host.deviceId(),
                instanceId,
                originalEventFeatures59
        );
        // Only one channel may be active; a second one is closed and the session fails.
        if (!activeHostEvents.compareAndSet(null, channel)) {
            channel.close();
            throw new IOException("Host event owner occupied");
        }
        // Callbacks stay current only while this channel is installed and the token and generation
        // still match.
        BooleanSupplier current = () -> activeHostEvents.get() == channel && isCurrent(token, generation);
        try {
            channel.consume(current, new HostEventStreamReader.Handler() {
                @Override
                public void ready(long readyGeneration) throws IOException {
                    if (!current.getAsBoolean()) {
                        throw new IOException("Original Host event owner retired");
                    }
                    status.accept(State.SIGNALING_CONNECTED);
                }

                @Override
                public void wake(long sequence, String offerId) throws IOException {
                    if (!current.getAsBoolean()) {
                        throw new IOException("Original Host event owner retired");
                    }
                    observeReturnedRtcParticipants();
                    for (Peer existingPeer : peers) {
                        if (existingPeer.offerId.equals(offerId)) {
                            return;
                        }
                    }
                    PortalClient.HostEventOffer eventOffer;
                    try {
                        eventOffer = portal.signalingEventOffer(
                                token,
                                host.deviceId(),
                                instanceId,
                                sequence,
                                offerId
                        );
                    } catch (Exception exceptions) {
                        throw new IOException("Exact Host wake lookup failed", exceptions);
                    }
                    PortalClient.SignalingOffer offer = eventOffer.offer();
                    if (originalBrowser59 != null) {
                        originalBrowser59.requireOriginalWake59(token, eventOffer);
                    } else if (offer != null && !offer.nativeHostEvents()) {
                        throw new IOException("Unexpected native event offer mode");
                    }
                    Peer peer = null;
                    synchronized (eventRouteInstallLock) {
                        if (!current.getAsBoolean()) {
                            throw new IOException("Original Host event owner retired");
                        }
                        if (originalBrowser59 != null) {
                            originalBrowser59.requireOriginalWake59(token, eventOffer);
                        } else {
                            portal.observeHostEventOffer(host.deviceId(), eventOffer);
                        }
                        // A wake with no offer was observed and needs no peer.
                        if (offer == null) {
                            return;
                        }
                        for (Peer existingPeer : peers) {
                            if (existingPeer.offerId.equals(offerId)) {
                                return;
                            }
                        }
                        // Admitted only under the four-peer cap and when both the owned admission
                        // check and the host agree. The peer is bound to this channel and its
                        // currency check.
                        if (peers.size() < 4 && originalOwnedAdmissionAvailable59()
                                && host.admitOriginalRemoteSource59()) {
                            peer = new Peer(
                                    offerId,
                                    token,
                                    generation,
                                    offer.expiresAt(),
                                    channel,
                                    current
                            );
                            peers.add(peer);
                        }
                    }
                    // Not admitted: the offer is closed outside the lock.
                    if (peer == null) {
                        closeOffer(token, offer);
                        return;
                    }
                    Peer admitted = peer;
                    try {
                        submitOriginalParticipant59(admitted, token, config, offer, generation);
                    } catch (RejectedExecutionException rejected) {
                        peers.remove(admitted);
                        admitted.close();
                        closeOffer(token, offer);
                    }
                }
            });
        } finally {
            // Clears the slot only if it still holds this channel, since networkChanged may
            // already have cleared it.
            activeHostEvents.compareAndSet(channel, null);
            try {
                for (Peer peer : peers) {
                    if (peer.originalEventChannel == channel) {
                        peer.close();
                    }
                }
            } finally {
                // The channel is closed even when a peer close throws.
                channel.close();
            }
        }
    }

    /**
     * One-shot browser listener session. It claims the listener, prepares a proof, opens and
     * installs the browser channel, and consumes it until a terminal body arrives. Failures from
     * consumption, peer closes and close observation are merged by preferOriginalBrowserFailure59
     * and retained. It returns normally only with a terminal body, which lets the listener loop
     * exit.
     */
    private void runOriginalBrowserEvent59(
            String token,
            PortalClient.SignalingConfig config,
            long generation
    ) throws Exception {
        PortalClient.BrowserListenerProof59 proof = null;
        HostEventChannel channel = null;
        Throwable failure = null;
        try {
            // Claimed before any other check, so even a failed attempt remains the only one.
            if (!originalBrowserListenerClaimed59.compareAndSet(false, true)) {
                throw new IOException("Original browser listener attempt remains held");
            }
            if (config.hostEventProtocol() != 1) {
                throw new ControllerInstallationClient.UpdateRequiredException();
            }
            originalBrowser59.requireOriginal59(host, portal);
            // The token must be the source's own bearer and still current before a proof is
            // prepared.
            if (!token.equals(originalBrowser59.originalBearer59())
                    || !isCurrent(token, generation)) {
                throw new IOException("Original browser listener source changed before proof");
            }
            proof = originalBrowser59.prepareOriginalListenerProof59(portal, instanceId);
            // Published for reserveOriginalHostLifecycleEnd59 and for the lifecycle End's identity
            // checks.
            originalBrowserProof59 = proof;
            channel = portal.originalBrowserHostEventChannel59(
                    originalBrowser59,
                    proof,
                    token,
                    host.deviceId(),
                    instanceId,
                    originalEventFeatures59
            );
            if (!activeHostEvents.compareAndSet(null, channel)) {
                throw new IOException("Original browser event owner occupied");
            }
            HostEventChannel exact = channel;
            // Checks channel, running and generation on both sides of isCurrent, so a change
            // during the token read or the source check is still caught.
            BooleanSupplier current = () -> activeHostEvents.get() == exact
                    && running.get() && generation == networkGeneration.get()
                    && isCurrent(token, generation)
                    && activeHostEvents.get() == exact
                    && running.get() && generation == networkGeneration.get();
            originalBrowserTerminalBody59 = exact.consumeBrowserTerminal59(
                    current,
                    new HostEventStreamReader.Handler() {
                @Override
                public void ready(long readyGeneration) throws IOException {
                    if (!current.getAsBoolean()) {
                        throw new IOException("Original browser event source retired");
                    }
                    status.accept(State.SIGNALING_CONNECTED);
                    if (!current.getAsBoolean()) {
                        throw new IOException("Original browser ready callback retired source");
                    }
                    // A non-zero ready generation is what reserveOriginalHostLifecycleEnd59 needs.
                    originalBrowserReadyGeneration59 = readyGeneration;
                }

                @Override
                public void wake(long sequence, String offerId) throws IOException {
                    // Once a lifecycle End is reserved, every wake fails, which ends consumption.
                    if (originalHostLifecycleEnd59.get() != null
                            || !current.getAsBoolean()) {
                        throw new IOException("Original Host lifecycle End denies new wakes");
                    }
                    observeReturnedRtcParticipants();
                    for (Peer existingPeer : peers) {
                        if (existingPeer.offerId.equals(offerId)) {
                            return;
                        }
                    }
                    PortalClient.HostEventOffer eventOffer;
                    try {
                        eventOffer = portal.signalingEventOffer(
                                token,
                                host.deviceId(),
                                instanceId,
                                sequence,
                                offerId
                        );
                    } catch (Exception exceptions) {
                        throw new IOException("Exact original browser wake lookup failed", exceptions);
                    }
                    // The wake is validated by the source before the lock and again under it.
                    originalBrowser59.requireOriginalWake59(token, eventOffer);
                    PortalClient.SignalingOffer offer = eventOffer.offer();
                    Peer peer = null;
                    synchronized (eventRouteInstallLock) {
                        if (originalHostLifecycleEnd59.get() != null
                                || !current.getAsBoolean()) {
                            throw new IOException(
                                    "Original Host lifecycle End denies new peer installation"
                            );
                        }
                        originalBrowser59.requireOriginalWake59(token, eventOffer);
                        if (offer == null) {
                            return;
                        }
                        for (Peer existingPeer : peers) {
                            if (existingPeer.offerId.equals(offerId)) {
                                return;
                            }
                        }
                        if (peers.size() < 4 && originalOwnedAdmissionAvailable59()
                                && host.admitOriginalRemoteSource59()) {
                            peer = new Peer(
                                    offerId,
                                    token,
                                    generation,
                                    offer.expiresAt(),
                                    exact,
                                    current
                            );
                            peers.add(peer);
                        }
                    }
                    if (peer == null) {
                        closeOffer(token, offer);
                        return;
                    }
                    Peer admitted = peer;
                    try {
                        submitOriginalParticipant59(admitted, token, config, offer, generation);
                    } catch (RejectedExecutionException rejected) {
                        peers.remove(admitted);
                        admitted.close();
                        closeOffer(token, offer);
                    }
                }
                    }
            );
            // Consumption must end with an explicit terminal body; returning without one counts as
            // a failure.
            if (originalBrowserTerminalBody59 == null) {
                throw new IOException("Original browser explicit terminal body missing");
            }
        } catch (Exception | Error originalFailure) {
            failure = originalFailure;
            // compareAndSet records only the first failure; later ones are not attached to it
            // here.
            originalOwnedCloseFailure59.compareAndSet(null, originalFailure);
            if (proof != null) {
                proof.retainOriginalAttemptFailure59(originalFailure);
            }
        } finally {
            // Here the channel is closed before its peers, the reverse of the order in
            // runEventConnected.
            if (channel != null) {
                channel.close();
                for (Peer peer : peers) {
                    if (peer.originalEventChannel == channel) {
                        try {
                            peer.close();
                        } catch (RuntimeException | Error peerFailure) {
                            originalOwnedCloseFailure59.compareAndSet(null, peerFailure);
                            if (proof != null) {
                                proof.retainOriginalAttemptFailure59(peerFailure);
                            }
                            failure = preferOriginalBrowserFailure59(failure, peerFailure);
                        }
                    }
                }
                try {
                    // The close observation must exist and be accepted by the proof; a failure
                    // selected within it joins the failure set.
                    HostEventChannel.BrowserCloseObservation59 close =
                            channel.originalBrowserCloseObservation59();
                    if (proof == null || close == null) {
                        throw new IOException(
                                "Original browser response cleanup remains held"
                        );
                    }
                    proof.observeOriginalChannelClose59(channel, close);
                    Throwable closeFailure = close.selectedFailure59();
                    if (closeFailure != null) {
                        originalOwnedCloseFailure59.compareAndSet(null, closeFailure);
                        failure = preferOriginalBrowserFailure59(failure, closeFailure);
                    }
                } catch (IOException | RuntimeException | Error cleanupFailure) {
                    originalOwnedCloseFailure59.compareAndSet(null, cleanupFailure);
                    if (proof != null) {
                        proof.retainOriginalAttemptFailure59(cleanupFailure);
                    }
                    failure = preferOriginalBrowserFailure59(failure, cleanupFailure);
                }
            }
        }
        // Failures were collected first so that cleanup always ran; they are rethrown here by
        // kind.
        if (failure instanceof Exception exception) {
            throw exception;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        if (originalBrowserTerminalBody59 == null) {
            throw new IOException("Original browser listener attempt remains held");
        }
        // Wakes the listener loop, parked on the claimed listener, so it can notice the terminal
        // return.
        signalOwnedOffer();
        originalBrowserTerminalCleanupReturned59 = true;
    }

    /**
     * True once the browser listener finished cleanup, nothing failed and the lifecycle End
     * reports an accepted body; run then returns.
     */
    private boolean originalTerminalListenerReturnAvailable59() {
        OriginalHostLifecycleEnd59 end = originalHostLifecycleEnd59.get();
        return originalBrowser59 != null
                && originalBrowserTerminalCleanupReturned59
                && originalOwnedCloseFailure59.get() == null
                && end != null
                && end.originalBodyReturned59() != null;
    }

    // Keeps the first failure unless a later one is a fatal JVM error.
    private static Throwable preferOriginalBrowserFailure59(Throwable current, Throwable candidate) {
        if (current == null) {
            return candidate;
        }
        // A first fatal failure stays even if another fatal one follows. An IOException followed
        // by OutOfMemoryError yields the OutOfMemoryError, while a first StackOverflowError is
        // kept over a later LinkageError.
        if (current instanceof VirtualMachineError
                || current instanceof ThreadDeath
                || current instanceof LinkageError) {
            return current;
        }
        if (candidate instanceof VirtualMachineError
                || candidate instanceof ThreadDeath
                || candidate instanceof LinkageError) {
            return candidate;
        }
        return current;
    }

    /**
     * Gives each peer a chance to leave peers; called before deduplication and admission so that
     * finished peers free their slots.
     */
    private void observeReturnedRtcParticipants() {
        for (Peer peer : peers) {
            peer.observeReturnedWork();
        }
    }

    /**
     * Installs the peer's single work item, then runs it on the shared pool, or in owned-browser
     * mode on a dedicated peer thread.
     */
    private void submitOriginalParticipant59(
            Peer peer,
            String token,
            PortalClient.SignalingConfig config,
            PortalClient.SignalingOffer offer,
            long generation
    ) {
        ParticipantWork work = peer.originalWork(token, config, offer, generation);
        if (originalBrowser59 == null) {
            participants.execute(work);
        } else {
            peer.startOriginalOwnedParticipant59(work);
        }
    }

    /**
     * Pool thread wrapper for owned-browser mode. The Runnable handed to a pool thread factory is
     * the pool's worker loop, so entered and bodyNormal describe the whole life of the pool
     * thread, which ends normally only after pool shutdown, rather than a single task.
     */
    private final class OwnedParticipantThread59 {
        private final Thread thread;
        private volatile boolean entered;
        private volatile boolean bodyNormal;

        private OwnedParticipantThread59(Runnable work) {
            thread = new Thread(() -> {
                entered = true;
                try {
                    work.run();
                    bodyNormal = true;
                } catch (RuntimeException | Error failure) {
                    retainOriginalOwnedCloseFailure59(failure);
                    throw failure;
                }
            }, "front-support-windows-original-owned-participant");
            thread.setDaemon(true);
        }
    }

    /**
     * Dedicated thread for one owned peer's work. It starts once and records failures both locally
     * and on the peer. One external thread may observe it with a deadline, and the first
     * successful observation is cached in joined.
     */
    private final class OwnedPeerExecution59 {
        private final Peer original;
        private final ParticipantWork work;
        private final AtomicReference<Throwable> first = new AtomicReference<>();
        private final AtomicReference<Error> fatal = new AtomicReference<>();
        private final AtomicReference<Throwable> retentionFailure = new AtomicReference<>();
        private volatile Thread thread;
        private volatile Thread submitter;
        private volatile Thread observer;
        private volatile boolean startAttempted;
        private volatile boolean startReturned;
        private volatile boolean entered;
        private volatile boolean workReturned;
        private volatile boolean bodyNormal;
        /**
         * Guarded by the instance monitor; marks that an observer has claimed the join.
         */
        private boolean observationClaimed;
        private volatile long observationDeadline;
        private volatile OriginalPeerTaskReturn59 joined;

        private OwnedPeerExecution59(Peer original, ParticipantWork work) {
            this.original = original;
            this.work = work;
        }

        /**
         * The claim is made under the monitor before the thread exists, so a second start throws
         * even if the first failed.
         */
        private void startOriginal59() {
            synchronized (this) {
                if (startAttempted) {
                    throw new IllegalStateException("Original owned Peer work already attempted");
                }
                startAttempted = true;
                submitter = Thread.currentThread();
            }
            try {
                thread = new Thread(this::runOriginal59,
                        "front-support-windows-original-peer-work");
                thread.setDaemon(true);
                thread.start();
                startReturned = true;
                // Wakes waiters such as coalesceOwnedOffer now that the peer's work runs.
                signalOwnedOffer();
            } catch (RuntimeException | Error startFailure) {
                record59(startFailure);
                throwFailure59();
            }
        }

        /**
         * Body of the dedicated thread. The body-return hook is called here because no pool
         * afterExecute runs on this thread. bodyNormal requires that the work returned and no
         * failure was recorded here or on the peer; otherwise the thread ends by rethrowing.
         */
        private void runOriginal59() {
            entered = true;
            Throwable terminal = null;
            try {
                work.run();
                workReturned = true;
            } catch (RuntimeException | Error workFailure) {
                terminal = workFailure;
                record59(workFailure);
            }
            // Failures that ParticipantWork caught and retained on the peer are pulled back here,
            // so the thread's outcome reflects them.
            Throwable body = firstWorkFailure59();
            if (body != null) {
                record59(body);
            }
            try {
                work.originalBodyReturned(terminal);
            } catch (RuntimeException | Error completionFailure) {
                record59(completionFailure);
            }
            try {
                signalOwnedOffer();
            } catch (RuntimeException | Error notificationFailure) {
                record59(notificationFailure);
            }
            if (first.get() == null && firstWorkFailure59() == null && workReturned) {
                bodyNormal = true;
            }
            throwFailure59();
        }

        /**
         * A failure while retaining on the peer is kept separately, and an Error there also
         * becomes fatal.
         */
        private void record59(Throwable failure) {
            first.compareAndSet(null, failure);
            if (failure instanceof Error error) {
                fatal.compareAndSet(null, error);
            }
            try {
                original.retainFirstFailure(failure);
            } catch (RuntimeException | Error retentionError) {
                retentionFailure.compareAndSet(null, retentionError);
                if (retentionError instanceof Error error) {
                    fatal.compareAndSet(null, error);
                }
            }
        }

        /**
         * Throws the fatal Error first, then a RuntimeException as it is, and any checked failure
         * wrapped in IllegalStateException; returns normally when nothing was recorded.
         */
        private void throwFailure59() {
            Error error = fatal.get();
            if (error != null) {
                throw error;
            }
            Throwable failure = first.get();
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure != null) {
                throw new IllegalStateException("Original owned work failure remains held", failure);
            }
        }

        /**
         * False on the peer thread itself, which is how observeReturnedWork skips the join when it
         * runs as part of the work's own return.
         */
        private boolean externallyJoinable59() {
            Thread target = thread;
            return target != null && target != Thread.currentThread()
                    && startReturned && workReturned;
        }

        /**
         * Joins the peer thread from outside within the deadline and publishes a receipt. The
         * caller may not be the event dispatch thread or hold any of the listed monitors, because
         * the peer thread takes some of them, such as the peer and duplicateOfferWake; blocked
         * there, it could not end before the deadline.
         */
        private OriginalPeerTaskReturn59 observeExternalReturn59(long deadline)
                throws IOException, InterruptedException {
            Thread target = thread;
            Thread current = Thread.currentThread();
            if (target == null || current == target || SwingUtilities.isEventDispatchThread()
                    || Thread.holdsLock(this) || Thread.holdsLock(original)
                    || Thread.holdsLock(WindowsP2pHostAgent.this)
                    || Thread.holdsLock(WindowsP2pHostAgent.this.host)
                    || Thread.holdsLock(eventRouteInstallLock)
                    || Thread.holdsLock(duplicateOfferWake)) {
                throw new IOException("Original Peer task observation requires an external off-monitor Thread");
            }
            OriginalPeerTaskReturn59 snapshot;
            // Only one observer may wait; after a success, every later call gets the cached
            // receipt.
            synchronized (this) {
                snapshot = joined;
                if (snapshot == null) {
                    if (observationClaimed) {
                        throw new IOException("Original Peer task observation remains held");
                    }
                    observationClaimed = true;
                    observer = current;
                    observationDeadline = deadline;
                }
            }
            try {
                requireExact59(target);
                if (snapshot != null) {
                    return snapshot;
                }
                // The deadline stored at claim time also bounds the join, and it is checked again
                // after the join.
                TimeUnit.NANOSECONDS.timedJoin(target, remainingOriginalOwnedClose59(observationDeadline));
                if (target.isAlive() || !entered || !workReturned || !bodyNormal
                        || !original.participantBodyReturned) {
                    throw new IOException("Original Peer task Thread/body remains held");
                }
                requireExact59(target);
                remainingOriginalOwnedClose59(observationDeadline);
                OriginalPeerTaskReturn59 publication = new OriginalPeerTaskReturn59(this, target);
                joined = publication;
                return publication;
            } catch (IOException | InterruptedException taskFailure) {
                if (taskFailure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                record59(taskFailure);
                if (fatal.get() != null) {
                    throw fatal.get();
                }
                throw taskFailure;
            } catch (RuntimeException | Error taskFailure) {
                record59(taskFailure);
                throwFailure59();
                throw taskFailure;
            }
        }

        /**
         * Requires that peer, work and this execution still point at each other, that start
         * returned and that nothing failed. A failure retained on the peer is recorded here and
         * rethrown.
         */
        private void requireExact59(Thread target) throws IOException {
            if (originalBrowser59 == null || original.originalOwnedExecution59 != this
                    || original.originalParticipantWork != work || work.original != original
                    || thread != target || !startReturned || first.get() != null) {
                throw new IOException("Original Peer task identity/start/failure remains held", first.get());
            }
            Throwable body = firstWorkFailure59();
            if (body != null) {
                record59(body);
                throwFailure59();
                throw new IOException("Original Peer task outcome remains held", body);
            }
        }

        private Throwable firstWorkFailure59() {
            synchronized (original) {
                return original.firstParticipantFailure;
            }
        }
    }

    /**
     * Receipt that the peer's dedicated thread was joined after a normal body. sameOriginal59
     * confirms it still matches the peer and its execution.
     */
    private final class OriginalPeerTaskReturn59 {
        private final OwnedPeerExecution59 execution;
        private final Thread thread;

        private OriginalPeerTaskReturn59(OwnedPeerExecution59 execution, Thread thread) {
            this.execution = execution;
            this.thread = thread;
        }

        private boolean sameOriginal59(Peer peer) {
            return peer.originalOwnedExecution59 == execution
                    && execution.original == peer
                    && execution.thread == thread
                    && execution.joined == this
                    && execution.first.get() == null;
        }

        @Override
        public String toString() {
            return "OriginalPeerTaskReturn59[local-execution-only,no-reuse]";
        }
    }

    /**
     * Offer handling for one peer. handleOffer failures are retained on the peer, and an Exception
     * while the agent runs reports RELAY_REQUIRED. The peer is always closed afterwards and the
     * offer closed on the portal, even if the peer close throws.
     */
    private final class ParticipantWork implements Runnable {
        private final Peer original;
        private final String token;
        private final PortalClient.SignalingConfig config;
        private final PortalClient.SignalingOffer offer;
        private final long generation;

        ParticipantWork(
                Peer original,
                String token,
                PortalClient.SignalingConfig config,
                PortalClient.SignalingOffer offer,
                long generation
        ) {
            this.original = original;
            this.token = token;
            this.config = config;
            this.offer = offer;
            this.generation = generation;
        }

        @Override
        public void run() {
            try {
                original.handleOffer(token, config, offer, generation);
            } catch (Exception failure) {
                original.retainFirstFailure(failure);
                if (running.get()) {
                    status.accept(State.RELAY_REQUIRED);
                }
            } catch (Error failure) {
                original.retainFirstFailure(failure);
                throw failure;
            } finally {
                try {
                    original.close();
                } finally {
                    closeOffer(token, offer);
                }
            }
        }

        /**
         * Body-return hook, called by afterExecute for pool runs and by runOriginal59 for owned
         * runs.
         */
        private void originalBodyReturned(Throwable failure) {
            original.observeOriginalBodyReturn(this, failure);
        }
    }

    /**
     * State for one admitted offer: the route, gatherer and transport it holds, the flags tracking
     * RTC construction and body return that decide when it may leave peers, and the first failure
     * it saw.
     */
    private final class Peer implements AutoCloseable {
        final String offerId;
        /**
         * Separate participant view of the portal; close cancels waits through it.
         */
        final PortalClient portal = WindowsP2pHostAgent.this.portal.forParticipant();
        /**
         * Read under this peer's monitor by close, and published together with the reservation's
         * activation under the same monitor.
         */
        volatile WindowsDirectP2pTransport activeTransport;
        volatile StunCandidateGatherer activeGatherer;
        volatile WindowsRtcParentRoute59 activeWebRtc;
        /**
         * Recorded once when RTC construction returns and never cleared, unlike activeWebRtc,
         * which is cleared when the route ends.
         */
        private volatile WindowsRtcParentRoute59 originalWebRtc;
        private volatile boolean rtcConstructionEntered;
        private volatile boolean rtcConstructionReturned;
        private volatile ParticipantWork originalParticipantWork;
        private volatile OwnedPeerExecution59 originalOwnedExecution59;
        private volatile OriginalPeerTaskReturn59 originalJoinedTask59;
        private volatile boolean participantBodyReturned;
        /**
         * Guarded by the peer monitor; later distinct failures are attached to it as suppressed.
         */
        private Throwable firstParticipantFailure;
        /**
         * At most one interrupt retained from a withdrawal during a busy-reservation wait.
         */
        private InterruptedException originalBusyWithdrawalInterrupt59;
        /**
         * Set once an answer was sent; coalesceOwnedOffer stops waiting on duplicates from that
         * point.
         */
        volatile boolean answerAcceptedStage;
        final AtomicBoolean closed = new AtomicBoolean();
        volatile Thread participantThread;
        final String originalToken;
        final long originalRoute;
        final long originalExpiresAt;
        final HostEventChannel originalEventChannel;
        final BooleanSupplier originalEventOwner;

        /**
         * Polling peers have no channel and an owner check that is always true.
         */
        Peer(String offerId, String token, long generation, long expiresAt) {
            this(offerId, token, generation, expiresAt, null, () -> true);
        }

        Peer(
                String offerId,
                String token,
                long generation,
                long expiresAt,
                HostEventChannel eventChannel,
                BooleanSupplier eventOwner
        ) {
            this.offerId = offerId;
            this.originalToken = token;
            this.originalRoute = generation;
            this.originalExpiresAt = expiresAt;
            this.originalEventChannel = eventChannel;
            this.originalEventOwner = eventOwner;
            // Registered at construction, before it is known whether the peer's work will ever
            // start.
            if (originalBrowser59 != null) {
                originalOwnedPeers59.add(this);
            }
        }

        /**
         * One work item per peer; a second call throws.
         */
        private synchronized ParticipantWork originalWork(
                String token,
                PortalClient.SignalingConfig config,
                PortalClient.SignalingOffer offer,
                long generation
        ) {
            if (originalParticipantWork != null) {
                throw new IllegalStateException("Original participant work already installed");
            }
            originalParticipantWork = new ParticipantWork(this, token, config, offer, generation);
            return originalParticipantWork;
        }

        /**
         * The execution is installed under the monitor before its thread starts, so close can find
         * the thread to interrupt.
         */
        private void startOriginalOwnedParticipant59(ParticipantWork work) {
            OwnedPeerExecution59 execution;
            synchronized (this) {
                if (originalBrowser59 == null || work != originalParticipantWork
                        || originalOwnedExecution59 != null) {
                    throw new IllegalStateException("Original owned Peer work custody differs");
                }
                execution = new OwnedPeerExecution59(this, work);
                originalOwnedExecution59 = execution;
            }
            execution.startOriginal59();
        }

        /**
         * Returns the receipt only if it matches this peer, and keeps it.
         */
        private OriginalPeerTaskReturn59 observeOriginalTask59(long deadline)
                throws IOException, InterruptedException {
            OwnedPeerExecution59 execution = originalOwnedExecution59;
            if (execution == null) {
                throw new IOException("Original owned Peer task was not retained");
            }
            OriginalPeerTaskReturn59 publication = execution.observeExternalReturn59(deadline);
            if (!publication.sameOriginal59(this)) {
                throw new IOException("Foreign joined Peer task");
            }
            originalJoinedTask59 = publication;
            return publication;
        }

        /**
         * In owned-browser mode every failure also feeds the agent aggregate. Repeats of the first
         * failure, or of one already suppressed on it, are ignored.
         */
        private synchronized void retainFirstFailure(Throwable failure) {
            if (failure == null) {
                return;
            }
            if (originalBrowser59 != null) {
                retainOriginalOwnedCloseFailure59(failure);
            }
            if (firstParticipantFailure == null) {
                firstParticipantFailure = failure;
            } else if (firstParticipantFailure != failure) {
                for (Throwable suppressed : firstParticipantFailure.getSuppressed()) {
                    if (suppressed == failure) {
                        return;
                    }
                }
                firstParticipantFailure.addSuppressed(failure);
            }
        }

        /**
         * A thrown terminal is retained instead of marking the body returned, so
         * observeReturnedWork never removes such a peer.
         */
        private void observeOriginalBodyReturn(ParticipantWork work, Throwable terminal) {
            synchronized (this) {
                if (originalParticipantWork != work) {
                    throw new IllegalStateException("Foreign participant completion");
                }
                if (terminal != null) {
                    retainFirstFailure(terminal);
                } else {
                    participantBodyReturned = true;
                }
            }
            observeReturnedWork();
        }

        /**
         * A peer leaves peers, freeing an admission slot, only after its work has fully returned.
         * Browser-mode peers must also be closed, free of failures and joined within 1 s. Other
         * peers that began RTC construction need the route and its cleanup threads returned first,
         * so one whose construction failed stays in the set.
         */
        private void observeReturnedWork() {
            if (!participantBodyReturned) {
                return;
            }
            if (originalBrowser59 != null) {
                synchronized (this) {
                    if (firstParticipantFailure != null || !closed.get()) {
                        return;
                    }
                }
                OwnedPeerExecution59 execution = originalOwnedExecution59;
                if (execution == null || !execution.externallyJoinable59()) {
                    return;
                }
                try {
                    observeOriginalTask59(System.nanoTime() + TimeUnit.SECONDS.toNanos(1));
                } catch (IOException | InterruptedException observationFailure) {
                    if (observationFailure instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    retainFirstFailure(observationFailure);
                    return;
                } catch (RuntimeException | Error observationFailure) {
                    retainFirstFailure(observationFailure);
                    throw observationFailure;
                }
                // Leaving frees a slot, so waiters on duplicateOfferWake are woken.
                peers.remove(this);
                signalOwnedOffer();
                return;
            }
            if (!rtcConstructionEntered) {
                peers.remove(this);
                signalOwnedOffer();
                return;
            }
            WindowsRtcParentRoute59 route = originalWebRtc;
            if (!rtcConstructionReturned || route == null
                    || !route.originalJavaCleanupThreadsReturned()) {
                return;
            }
            peers.remove(this);
            signalOwnedOffer();
        }

        /**
         * Close-observer check for one owned peer. It must be closed and joined normally with no
         * retained failure, and if RTC construction began, it needs a worker proxy whose parent
         * return is observed within the deadline.
         */
        private void observeOwnedWorkerClose59(long deadline)
                throws IOException, InterruptedException {
            if (originalBrowser59 == null || !closed.get()) {
                throw new IOException("Original owned participant remains held");
            }
            observeOriginalTask59(deadline);
            if (!participantBodyReturned) {
                throw new IOException("Original owned participant body remains held");
            }
            synchronized (this) {
                if (firstParticipantFailure != null) {
                    throw new IOException(
                            "Original owned participant failure remains held",
                            firstParticipantFailure
                    );
                }
            }
            if (!rtcConstructionEntered) {
                return;
            }
            WindowsRtcParentRoute59 route = originalWebRtc;
            if (!rtcConstructionReturned
                    || !(route instanceof WindowsRtcWorkerProxy59 proxy)) {
                throw new IOException("Original owned worker construction remains held");
            }
            proxy.observeOriginalParentReturn59(deadline);
        }

        /**
         * Recognizes a failure that the peer's own worker proxy reports as its negative
         * withdrawal; such failures are not retained as participant failures.
         */
        private boolean isOriginalRtcWithdrawal59(
                WindowsRtcParentRoute59 route,
                Throwable failure
        ) {
            return originalBrowser59 != null
                    && rtcConstructionReturned
                    && route == originalWebRtc
                    && route instanceof WindowsRtcWorkerProxy59 proxy
                    && proxy.isOriginalNegativeWithdrawal59(failure);
        }

        /**
         * Keeps an interrupt from a busy-reservation wait only for a closed, unfailed owned peer
         * whose worker proxy reports an unfaulted withdrawal for this peer. The second check under
         * the monitor catches changes made while the proxy was being queried.
         */
        private boolean retainOriginalBusyWithdrawal59(InterruptedException interrupt) {
            WindowsRtcParentRoute59 route;
            synchronized (this) {
                if (originalBrowser59 == null || !closed.get() || !rtcConstructionReturned
                        || firstParticipantFailure != null
                        || originalOwnedCloseFailure59.get() != null) {
                    return false;
                }
                route = originalWebRtc;
            }
            if (!(route instanceof WindowsRtcWorkerProxy59 worker)
                    || !worker.isOriginalUnfaultedWithdrawalFor59(this)) {
                return false;
            }
            synchronized (this) {
                if (!closed.get() || !rtcConstructionReturned
                        || originalWebRtc != route || firstParticipantFailure != null
                        || originalOwnedCloseFailure59.get() != null
                        || originalBusyWithdrawalInterrupt59 != null) {
                    return false;
                }
                originalBusyWithdrawalInterrupt59 = interrupt;
                return true;
            }
        }

        /**
         * Set before the route constructor runs; rtcConstructionReturned is set only after it
         * returns.
         */
        private void retainRtcBeforeEntry() {
            rtcConstructionEntered = true;
        }

        /**
         * Records the constructed route once; a second record throws.
         */
        private void retainReturnedRtc(WindowsRtcParentRoute59 route) {
            Objects.requireNonNull(route);
            synchronized (this) {
                if (!rtcConstructionEntered || rtcConstructionReturned || originalWebRtc != null) {
                    throw new IllegalStateException("Original RTC construction already recorded");
                }
                originalWebRtc = route;
                rtcConstructionReturned = true;
            }
        }

        /**
         * Marks the peer closed first, so every currency check fails, and wakes waiters. It then
         * snapshots resources under the monitor and closes each, continuing past failures. The
         * work thread is interrupted unless close runs on it, and the first failure is rethrown
         * after all steps.
         */
        @Override
        public void close() {
            closed.set(true);
            signalOwnedOffer();
            WindowsDirectP2pTransport transport;
            StunCandidateGatherer gatherer;
            WindowsRtcParentRoute59 webRtc;
            Thread joinTarget;
            synchronized (this) {
                transport = activeTransport;
                gatherer = activeGatherer;
                webRtc = originalWebRtc;
                joinTarget = originalOwnedExecution59 == null
                        ? participantThread
                        : originalOwnedExecution59.thread;
            }
            Throwable failure = null;
            // Each step runs even if an earlier one threw.
            failure = closeOriginal(failure, transport == null ? null : transport::close);
            failure = closeOriginal(failure, gatherer == null ? null : gatherer::close);
            failure = closeOriginal(failure, portal::cancelSignalingWaits);
            failure = closeOriginal(failure, webRtc == null ? null : webRtc::close);
            if (joinTarget != null && joinTarget != Thread.currentThread()) {
                failure = closeOriginal(failure, joinTarget::interrupt);
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }

        /**
         * Runs one step, retains any failure on the peer and merges it with earlier ones. VM
         * errors, ThreadDeath and, in owned mode, linkage errors stop the sequence at once.
         */
        private Throwable closeOriginal(Throwable failure, Runnable action) {
            if (action == null) {
                return failure;
            }
            try {
                action.run();
            } catch (RuntimeException | Error actionFailure) {
                retainFirstFailure(actionFailure);
                if (failure == null) {
                    failure = actionFailure;
                } else if (failure != actionFailure) {
                    boolean known = false;
                    for (Throwable suppressed : failure.getSuppressed()) {
                        if (suppressed == actionFailure) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        failure.addSuppressed(actionFailure);
                    }
                }
                if (actionFailure instanceof VirtualMachineError
                        || actionFailure instanceof ThreadDeath
                        || (originalBrowser59 != null
                        && actionFailure instanceof LinkageError)) {
                    throw actionFailure;
                }
            }
            return failure;
        }

        /**
         * An owned peer stops being current as soon as a lifecycle End exists. Otherwise it must
         * be unclosed, its channel owner must be current, and the agent's token and generation
         * must still match.
         */
        private boolean isCurrent(String token, long generation) {
            if (originalBrowser59 != null && originalHostLifecycleEnd59.get() != null) {
                return false;
            }
            return !closed.get()
                    && originalEventOwner.getAsBoolean()
                    && (originalBrowser59 == null || originalHostLifecycleEnd59.get() == null)
                    && WindowsP2pHostAgent.this.isCurrent(token, generation);
        }

        /**
         * Validates the offer, then passes WebRTC offers to handleWebRtcOffer and handles direct
         * or relay offers here. The steps are: reserve a client slot, gather STUN candidates,
         * answer, connect, activate, and keep the session alive until it ends; finally releases
         * whatever was acquired.
         */
        private void handleOffer(
                String token,
                PortalClient.SignalingConfig config,
                PortalClient.SignalingOffer offer,
                long generation
        ) throws Exception {
            // Recorded so that close can interrupt this thread.
            participantThread = Thread.currentThread();
            // Authorization version captured before any checks, and used below to end unattended
            // sessions when permissions change.
            long authorizationVersion = originalBrowser59 == null
                    ? portal.hostAuthorizationVersion()
                    : originalBrowser59.originalVersion59();
            if (!isCurrent(token, generation)) {
                return;
            }
            // Expired offers, or ones lacking VIEW and REMOTE_CONTROL, are closed.
            if (offer.expiresAt() <= System.currentTimeMillis()
                    || !offer.requestedPermissions().containsAll(
                    Set.of("VIEW", "REMOTE_CONTROL"))) {
                closeOffer(token, offer);
                return;
            }
            boolean attended = offer.guestAttended();
            // An owned browser accepts only browser WebRTC offers on its channel; for a non-owned
            // peer, native event mode must match whether it has a channel.
            if (originalBrowser59 != null) {
                if (originalEventChannel == null || !offer.browserWebRtc()
                        || offer.nativeHostEvents()) {
                    throw new IOException("Original browser-only Host mode changed");
                }
            } else if (offer.nativeHostEvents() != (originalEventChannel != null)) {
                throw new IOException("Original native Host mode changed");
            }
            // Unattended offers are accepted only in SAVED_ACCOUNT mode.
            if (!attended && !"SAVED_ACCOUNT".equals(offer.accessMode())) {
                closeOffer(token, offer);
                return;
            }
            // Browser relay is limited to unattended offers without host approval or controller
            // candidates that request exactly VIEW and REMOTE_CONTROL.
            if (offer.browserRelay()
                    && (attended
                    || offer.requiresHostApproval()
                    || !offer.controllerCandidates().isEmpty()
                    || !offer.requestedPermissions().equals(
                    Set.of("VIEW", "REMOTE_CONTROL")))) {
                closeOffer(token, offer);
                return;
            }
            if (offer.browserWebRtc()) {
                handleWebRtcOffer(token, config, offer, generation, authorizationVersion);
                return;
            }
            // 32 random bytes yield a 43-character URL-safe token.
            String reservationToken = randomToken(32);
            WindowsHostService.DirectClientReservation reservation = null;
            StunCandidateGatherer gatherer = null;
            WindowsDirectP2pTransport transport = null;
            try {
                // Null means no slot became free before the retry window or the offer ran out.
                reservation = reserveSameOffer(
                        token, offer, generation, reservationToken, attended);
                if (reservation == null) {
                    System.out.println("Front Support Host: direct offer handoff expired before a bounded pending slot became available");
                    return;
                }
                reservation.onDirectStatus(WindowsP2pHostAgent.this::publishDirectStatus);
                // Relay offers skip gathering and send no candidates.
                if (!offer.browserRelay()) {
                    gatherer = StunCandidateGatherer.gather(
                            config.stunHost(), config.stunPort(), 3000);
                    activeGatherer = gatherer;
                }
                if (!isCurrent(token, generation)) {
                    return;
                }
                if (gatherer != null && !gatherer.hasInternetCandidate()) {
                    System.out.println("Front Support Host: Internet direct connection unavailable through STUN (HOST-only candidates); attempting routed direct paths");
                }
                KeyPair keyPair = DirectP2pSession.generateEphemeralKeyPair();
                // Native event offers are answered with the instance id and a currency check;
                // polling offers are answered by session id.
                if (offer.nativeHostEvents()) {
                    portal.answerNativeSignalingSession(
                            token,
                            host.deviceId(),
                            instanceId,
                            offer,
                            offer.browserRelay() ? List.of() : gatherer.candidates(),
                            DirectP2pSession.encodePublicKey(keyPair.getPublic()),
                            reservationToken,
                            () -> isCurrent(token, generation)
                    );
                } else {
                    portal.answerSignalingSession(
                            token,
                            host.deviceId(),
                            offer.sessionId(),
                            offer.browserRelay() ? List.of() : gatherer.candidates(),
                            DirectP2pSession.encodePublicKey(keyPair.getPublic()),
                            reservationToken
                    );
                }
                // Tells duplicate-offer waiters that this peer has answered.
                answerAcceptedStage = true;
                signalOwnedOffer();
                try {
                    // The transport opens the relay lazily through this opener, which refuses once
                    // the route is stale.
                    RelayOpener relayOpener = () -> {
                        if (!isCurrent(token, generation)) {
                            throw new IOException("Host route changed before relay admission");
                        }
                        return portal.openRelay(
                                token,
                                offer.sessionId(),
                                DirectP2pSession.Role.HOST,
                                host.deviceId(),
                                false);
                    };
                    transport = offer.browserRelay()
                            ? WindowsDirectP2pTransport.connectBrowserRelay(
                            DirectP2pSession.Role.HOST,
                            offer.sessionId(),
                            offer.punchToken(),
                            keyPair,
                            offer.controllerPublicKey(),
                            config.maxDatagramBytes(),
                            reservation,
                            relayOpener
                    )
                            : WindowsDirectP2pTransport.connect(
                            gatherer,
                            DirectP2pSession.Role.HOST,
                            offer.sessionId(),
                            offer.punchToken(),
                            keyPair,
                            offer.controllerPublicKey(),
                            offer.controllerCandidates(),
                            config.directTimeoutMillis(),
                            config.maxDatagramBytes(),
                            reservation,
                            relayOpener
                    );
                } catch (IOException failure) {
                    // A connection failure ends the peer quietly; finally closes the reservation
                    // and the gatherer.
                    if (!isCurrent(token, generation)) {
                        System.out.println("Front Support Host: route changed during direct attempt; discarding stale candidates");
                    } else {
                        System.out.println("Front Support Host: direct attempt failed ("
                                + failure.getMessage() + ")");
                    }
                    return;
                }
                if (!isCurrent(token, generation)) {
                    return;
                }
                // The transport now owns the gatherer.
                gatherer = null;
                activeGatherer = null;
                // Activation and publication happen under the peer monitor, the one close
                // snapshots under, so close sees both or neither.
                synchronized (this) {
                    if (!isCurrent(token, generation)) {
                        return;
                    }
                    reservation.activate(transport);
                    activeTransport = transport;
                }
                status.accept(transport.isRelayed()
                        ? State.RELAY_CONNECTED : State.DIRECT_CONNECTED);
                // Native sessions need no heartbeat; the peer checks every second while connected
                // and authorized.
                if (offer.nativeHostEvents()) {
                    while (isCurrent(token, generation) && transport.isConnected()
                            && reservation.sessionAuthorized()) {
                        sleep(1000);
                    }
                    return;
                }
                // Legacy sessions keep the host heartbeat going while connected, backing off from
                // 1000 ms to 15000 ms on failures.
                long heartbeatBackoff = 1000;
                while (isCurrent(token, generation) && transport.isConnected()) {
                    try {
                        PortalClient.SignalingHeartbeat heartbeat = observeOriginalLegacyHeartbeat59(
                                portal,
                                token,
                                host.deviceId(),
                                instanceId,
                                APP_VERSION,
                                java.util.List.of(),
                                "ACTIVE",
                                generation);
                        if (!reservation.sessionAuthorized()) {
                            return;
                        }
                        long currentVersion = portal.hostAuthorizationVersion();
                        // Unattended sessions end when the account's authorization version rises
                        // past the captured one. A captured 0 is replaced by the first version
                        // read.
                        if (!attended && authorizationVersion > 0
                                && currentVersion > authorizationVersion) {
                            System.out.println("Front Support Host: account permissions changed; closing authorized session");
                            return;
                        }
                        if (authorizationVersion == 0) {
                            authorizationVersion = currentVersion;
                        }
                        status.accept(State.SIGNALING_CONNECTED);
                        heartbeatBackoff = 1000;
                        // Sleeps until 30 s before onlineUntil, bounded by the heartbeat interval
                        // and never below 1000 ms. With a 60 s interval and onlineUntil 90 s away,
                        // min(60000, 60000) gives 60000; with onlineUntil 20 s away, the inner max
                        // gives 1000.
                        sleep(Math.max(1000, Math.min(config.heartbeatIntervalSeconds() * 1000L,
                                Math.max(1000, heartbeat.onlineUntil()
                                        - System.currentTimeMillis() - 30000))));
                    } catch (Exception failure) {
                        // Authentication failures end the session instead of retrying.
                        if (failure instanceof PortalClient.PortalException portalFailure
                                && (portalFailure.status == 401
                                || portalFailure.status == 403)) {
                            return;
                        }
                        status.accept(State.SIGNALING_OFFLINE);
                        sleep(heartbeatBackoff);
                        heartbeatBackoff = Math.min(15000, heartbeatBackoff * 2);
                    }
                }
            } finally {
                activeGatherer = null;
                activeTransport = null;
                // Only one of the two is closed here: once a transport exists it is closed instead
                // of the reservation.
                if (transport != null) {
                    transport.close();
                } else if (reservation != null) {
                    reservation.close();
                }
                if (gatherer != null) {
                    gatherer.close();
                }
            }
        }

        /**
         * WebRTC setup within one deadline: build the route, send the gathered answer, await the
         * route, reserve a client slot, connect over the route, wait for accepted control, then
         * keep alive. The three predicates share the currency check; before control is accepted
         * they follow offer expiry, and afterwards the reservation.
         */
        private void handleWebRtcOffer(
                String token,
                PortalClient.SignalingConfig config,
                PortalClient.SignalingOffer offer,
                long generation,
                long authorizationVersion
        ) {
            String deviceId = host.deviceId();
            String instance = instanceId;
            // Rejects offers that do not fit this route exactly: no factory and no owned browser,
            // unknown authorization version, relay, non-saved mode, required approval, controller
            // candidates, other permissions, or a session id other than this peer's.
            if ((webrtcFactory == null && originalBrowser59 == null)
                    || authorizationVersion < 1
                    || offer.browserRelay()
                    || !"SAVED_ACCOUNT".equals(offer.accessMode())
                    || offer.requiresHostApproval()
                    || !offer.controllerCandidates().isEmpty()
                    || !offer.requestedPermissions().equals(
                    Set.of("VIEW", "REMOTE_CONTROL"))
                    || !offerId.equals(offer.sessionId())) {
                closeOffer(token, offer);
                return;
            }
            AtomicBoolean ended = new AtomicBoolean();
            AtomicBoolean controlAccepted = new AtomicBoolean();
            AtomicReference<WindowsHostService.DirectClientReservation>
                    reservationRef = new AtomicReference<>();
            // Also pins device id, instance id and authorization version; a change in any of them
            // ends the route.
            BooleanSupplier current = () -> isCurrent(token, generation)
                    && deviceId.equals(host.deviceId())
                    && instance.equals(instanceId)
                    && (originalBrowser59 != null
                    ? originalBrowser59.current59()
                            && authorizationVersion == originalBrowser59.originalVersion59()
                    : authorizationVersion == portal.hostAuthorizationVersion()
                    && authorizationVersion == WindowsP2pHostAgent.this.portal.hostAuthorizationVersion());
            // True only until the offer expires, whether or not control was accepted.
            BooleanSupplier waitForController = () -> !ended.get()
                    && current.getAsBoolean()
                    && offer.expiresAt() > System.currentTimeMillis();
            // Lets a session with accepted control outlive the offer's expiry.
            BooleanSupplier preventRouteTakeover = () -> !ended.get()
                    && current.getAsBoolean()
                    && (controlAccepted.get()
                    || offer.expiresAt() > System.currentTimeMillis());
            // Before control is accepted, follows offer expiry; afterwards the reservation must be
            // open and authorized.
            BooleanSupplier routeCurrent = () -> {
                if (ended.get() || !current.getAsBoolean()) {
                    return false;
                }
                if (!controlAccepted.get()) {
                    return offer.expiresAt() > System.currentTimeMillis();
                }
                WindowsHostService.DirectClientReservation active = reservationRef.get();
                return active != null && active.isOpen()
                        && active.sessionAuthorized();
            };
            // One deadline, now plus the direct timeout, bounds every setup step together with the
            // offer's own expiry.
            long routeDeadline = System.nanoTime() + TimeUnit.MILLISECONDS
                    .toNanos(config.directTimeoutMillis());
            WindowsRtcParentRoute59 route = null;
            WindowsHostService.DirectClientReservation reservation = null;
            WindowsDirectP2pTransport transport = null;
            try {
                if (!routeCurrent.getAsBoolean()) {
                    return;
                }
                KeyPair keyPair = DirectP2pSession.generateEphemeralKeyPair();
                String reservationToken = randomToken(32);
                retainRtcBeforeEntry();
                try {
                    route = originalBrowser59 == null
                            ? new WindowsWebRtcHostRoute(webrtcFactory,
                            offer.webrtcOfferSdp(),
                            "stun:" + config.stunHost()
                                    + ":" + config.stunPort(),
                            routeCurrent)
                            : new WindowsRtcWorkerProxy59(
                            this,
                            originalWorkerLaunch59,
                            offer.webrtcOfferSdp(),
                            "stun:"
                                    + config.stunHost()
                                    + ":"
                                    + config.stunPort(),
                            remainingRtcMillis(routeDeadline, offer),
                            routeCurrent);
                    retainReturnedRtc(route);
                    if (route instanceof WindowsRtcWorkerProxy59 worker) {
                        worker.beginSetup();
                    }
                } catch (RuntimeException | Error | IOException failure) {
                    // Proxy withdrawals are not treated as participant failures.
                    if (!isOriginalRtcWithdrawal59(route, failure)) {
                        retainFirstFailure(failure);
                    }
                    throw failure;
                }
                // activeWebRtc is published only while the route is still current.
                synchronized (this) {
                    if (!routeCurrent.getAsBoolean()) {
                        return;
                    }
                    activeWebRtc = route;
                }
                String gatheredAnswer = route.gatheredAnswer(
                        remainingRtcMillis(routeDeadline, offer));
                portal.answerWebRtcSignalingSession(token, deviceId, instance,
                        offer, DirectP2pSession.encodePublicKey(keyPair.getPublic()),
                        reservationToken, gatheredAnswer, waitForController,
                        remainingRtcMillis(routeDeadline, offer));
                if (!routeCurrent.getAsBoolean()) {
                    return;
                }
                answerAcceptedStage = true;
                signalOwnedOffer();
                route.answerAccepted();
                EstablishedPeerPacketTransport receivedRoute = route.awaitRoute(
                        remainingRtcMillis(routeDeadline, offer));
                reservation = reserveWebRtcOffer(
                        waitForController, preventRouteTakeover, offer, reservationToken);
                // The reservation may be null on timeout or a stale route, and the offer may have
                // expired meanwhile.
                if (reservation == null || !waitForController.getAsBoolean()) {
                    return;
                }
                reservationRef.set(reservation);
                reservation.onDirectStatus(WindowsP2pHostAgent.this::publishDirectStatus);
                transport = WindowsDirectP2pTransport.connectEstablished(
                        receivedRoute, DirectP2pSession.Role.HOST, offer.sessionId(),
                        offer.punchToken(), keyPair, offer.controllerPublicKey(),
                        remainingOfferMillis(offer, config.directTimeoutMillis()),
                        config.maxDatagramBytes(), reservation);
                synchronized (this) {
                    if (!routeCurrent.getAsBoolean()) {
                        return;
                    }
                    reservation.activate(transport);
                    activeTransport = transport;
                }
                // Control must be accepted within 20 s or by offer expiry, whichever comes first.
                reservation.awaitAcceptedControl(remainingOfferMillis(offer, 20000));
                synchronized (this) {
                    if (!waitForController.getAsBoolean() || !transport.isConnected()
                            || !reservation.isOpen()
                            || !reservation.sessionAuthorized()) {
                        return;
                    }
                    // Switches routeCurrent from offer expiry to the reservation's state.
                    controlAccepted.set(true);
                }
                if (!routeCurrent.getAsBoolean()) {
                    return;
                }
                status.accept(State.DIRECT_CONNECTED);
                long heartbeatBackoff = 1000;
                while (routeCurrent.getAsBoolean()
                        && transport.isConnected() && reservation.isOpen()
                        && reservation.sessionAuthorized()) {
                    try {
                        // Owned-browser peers send no heartbeat and only poll the route once a
                        // second.
                        if (originalBrowser59 != null) {
                            Thread.sleep(1000);
                            continue;
                        }
                        PortalClient.SignalingHeartbeat heartbeat = observeOriginalLegacyHeartbeat59(
                                portal,
                                token,
                                deviceId,
                                instance,
                                APP_VERSION,
                                java.util.List.of(),
                                "ACTIVE",
                                generation);
                        if (!routeCurrent.getAsBoolean() || !reservation.sessionAuthorized()) {
                            return;
                        }
                        heartbeatBackoff = 1000;
                        // Same sleep rule as the legacy loop: until 30 s before onlineUntil,
                        // bounded by the interval and at least 1000 ms.
                        Thread.sleep(Math.max(1000, Math.min(
                                config.heartbeatIntervalSeconds() * 1000L,
                                Math.max(1000, heartbeat.onlineUntil()
                                        - System.currentTimeMillis() - 30000))));
                    } catch (InterruptedException interrupt) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception failure) {
                        if (failure instanceof PortalClient.PortalException portalFailure
                                && (portalFailure.status == 401
                                || portalFailure.status == 403)) {
                            return;
                        }
                        if (!routeCurrent.getAsBoolean()
                                || !reservation.sessionAuthorized()) {
                            return;
                        }
                        try {
                            Thread.sleep(heartbeatBackoff);
                        } catch (InterruptedException interrupt) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        heartbeatBackoff = Math.min(15000, heartbeatBackoff * 2);
                    }
                }
            } catch (Exception failure) {
                // Any setup or keepalive failure other than a proxy withdrawal is retained. A
                // failure while still current reports SIGNALING_CONNECTED.
                if (!isOriginalRtcWithdrawal59(route, failure)) {
                    retainFirstFailure(failure);
                }
                if (isCurrent(token, generation)) {
                    System.out.println("Front Support Host: original browser direct setup/control unavailable");
                    status.accept(State.SIGNALING_CONNECTED);
                }
            } finally {
                // Setting ended first makes every predicate false; then reservation, transport and
                // route are closed, and the offer closed on the portal.
                ended.set(true);
                activeTransport = null;
                activeWebRtc = null;
                if (reservation != null) {
                    reservation.close();
                }
                if (transport != null) {
                    transport.close();
                }
                if (route != null) {
                    route.close();
                }
                closeOffer(token, offer);
            }
        }

        /**
         * Retries a busy reservation every 100 ms for up to 2500 ms while active. A reservation
         * obtained after the offer went stale is closed and null returned. An interrupt during the
         * wait either becomes a retained withdrawal returning null or is rethrown.
         */
        private WindowsHostService.DirectClientReservation reserveWebRtcOffer(
                BooleanSupplier active,
                BooleanSupplier sameOffer,
                PortalClient.SignalingOffer offer,
                String reservationToken
        ) throws Exception {
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(OFFER_RESERVATION_RETRY_MILLIS);
            while (active.getAsBoolean() && System.nanoTime() < deadline) {
                try {
                    WindowsHostService.DirectClientReservation reservation = originalBrowser59 == null
                            ? host.reserveDirectClient(
                            reservationToken,
                            false,
                            offer.controllerInstanceId(),
                            false,
                            offer.sessionId(),
                            sameOffer)
                            : host.reserveDirectClient(
                            reservationToken,
                            false,
                            offer.controllerInstanceId(),
                            false,
                            offer.sessionId(),
                            sameOffer,
                            originalBrowser59,
                            portal,
                            instanceId,
                            offer.expiresAt());
                    if (active.getAsBoolean()) {
                        return reservation;
                    }
                    reservation.close();
                    return null;
                } catch (WindowsHostService.DirectReservationBusyException ignored) {
                    try { Thread.sleep(OFFER_RESERVATION_RETRY_STEP_MILLIS); }
                    catch (InterruptedException interrupt) {
                        Thread.currentThread().interrupt();
                        if (retainOriginalBusyWithdrawal59(interrupt)) {
                            return null;
                        }
                        throw interrupt;
                    }
                }
            }
            return null;
        }

        /**
         * Milliseconds left until the earlier of route deadline and offer expiry. With 8000 ms to
         * the deadline and 5000 ms to expiry it returns 5000; anything below 1 or above 30000
         * throws.
         */
        private int remainingRtcMillis(
                long routeDeadline,
                PortalClient.SignalingOffer offer
        ) throws IOException {
            long byDeadline = TimeUnit.NANOSECONDS.toMillis(
                    routeDeadline - System.nanoTime());
            long byOffer = offer.expiresAt() - System.currentTimeMillis();
            long remaining = Math.min(byDeadline, byOffer);
            if (remaining < 1 || remaining > 30000) {
                throw new IOException("Original RTC setup deadline ended");
            }
            return (int) remaining;
        }

        /**
         * Configured timeout capped by offer expiry: a configured 20000 with 7000 ms left returns
         * 7000. Throws when nothing is left or the configured value is outside 1 to 30000.
         */
        private int remainingOfferMillis(
                PortalClient.SignalingOffer offer,
                int configuredMillis
        ) throws IOException {
            long remaining = Math.min(configuredMillis,
                    offer.expiresAt() - System.currentTimeMillis());
            if (remaining < 1 || configuredMillis < 1
                    || configuredMillis > 30000) {
                throw new IOException("Original direct session deadline ended");
            }
            return (int) remaining;
        }
    }

    /**
     * While current, retries a busy reservation every 100 ms until the earlier of offer expiry and
     * 2500 ms from now; returns null when none was obtained. Native event offers hand the
     * reservation a currency check.
     */
    private WindowsHostService.DirectClientReservation reserveSameOffer(
            String token,
            PortalClient.SignalingOffer offer,
            long generation,
            String reservationToken,
            boolean attended
    ) throws Exception {
        long deadline = Math.min(offer.expiresAt(),
                System.currentTimeMillis() + OFFER_RESERVATION_RETRY_MILLIS);
        while (isCurrent(token, generation) && System.currentTimeMillis() < deadline) {
            try {
                return offer.nativeHostEvents()
                        ? host.reserveDirectClient(
                                reservationToken,
                                false,
                                offer.controllerInstanceId(),
                                offer.requestedPermissions().contains("FILE_TRANSFER"),
                                offer.sessionId(),
                                () -> isCurrent(token, generation))
                        : host.reserveDirectClient(
                                reservationToken, attended,
                                offer.controllerInstanceId(),
                                offer.requestedPermissions().contains("FILE_TRANSFER"));
            } catch (WindowsHostService.DirectReservationBusyException ignored) {
                sleep(OFFER_RESERVATION_RETRY_STEP_MILLIS);
            }
        }
        return null;
    }

    /**
     * Parks the listener on a duplicate of a live peer's offer and lets HostOwnedOfferWait plan
     * when to wait, finish or send a heartbeat. The peer counts as pending while it is admitted,
     * unanswered and open. Returns the updated next-heartbeat time.
     */
    private long coalesceOwnedOffer(
            Peer existing,
            String token,
            PortalClient.SignalingConfig config,
            long generation,
            long unauthenticatedOfferExpiresAt,
            long nextHeartbeat
    ) throws Exception {
        // A duplicate from another token or generation only pauses 100 ms.
        if (!token.equals(existing.originalToken) || generation != existing.originalRoute) {
            sleep(100);
            return nextHeartbeat;
        }
        long waitStarted = System.nanoTime();
        HostOwnedOfferWait wake = new HostOwnedOfferWait(
                existing,
                System.currentTimeMillis(),
                unauthenticatedOfferExpiresAt);
        while (true) {
            HostOwnedOfferWait.Plan plan;
            // Planning and waiting happen under the same monitor, so a signal arriving between
            // them is not lost.
            synchronized (duplicateOfferWake) {
                plan = wake.next(
                        existing,
                        isCurrent(token, generation),
                        peers.contains(existing)
                                && !existing.answerAcceptedStage
                                && !existing.closed.get(),
                        System.currentTimeMillis(),
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStarted),
                        nextHeartbeat);
                if (plan.action() == HostOwnedOfferWait.Action.FINISHED) {
                    return nextHeartbeat;
                }
                if (plan.action() == HostOwnedOfferWait.Action.WAIT) {
                    duplicateOfferWake.wait(plan.waitMillis());
                    continue;
                }
            }
            // Only a heartbeat plan can reach this point.
            if (plan.action() != HostOwnedOfferWait.Action.HEARTBEAT_DUE) {
                throw new IllegalStateException("Unexpected stale owned-offer scheduling token");
            }
            if (!isCurrent(token, generation) || existing.answerAcceptedStage
                    || existing.closed.get()) {
                return nextHeartbeat;
            }
            // The heartbeat keeps the host online while the listener is parked here.
            observeOriginalLegacyHeartbeat59(
                    portal,
                    token,
                    host.deviceId(),
                    instanceId,
                    APP_VERSION,
                    java.util.List.of(),
                    peers.isEmpty() ? "IDLE" : "ACTIVE",
                    generation);
            if (!isCurrent(token, generation)) {
                return nextHeartbeat;
            }
            nextHeartbeat = System.currentTimeMillis()
                    + config.heartbeatIntervalSeconds() * 1000L;
        }
    }

    /**
     * Wakes every waiter on the duplicate-offer monitor.
     */
    private void signalOwnedOffer() {
        synchronized (duplicateOfferWake) {
            duplicateOfferWake.notifyAll();
        }
    }

    /**
     * Failures while closing are ignored; no caller depends on the close succeeding.
     */
    private void closeOffer(String token, PortalClient.SignalingOffer offer) {
        try {
            portal.closeSignalingSession(token, offer.sessionId(), host.deviceId());
        } catch (Exception ignored) {
            // best effort
        }
    }

    /**
     * Null and blank tokens both count as absent.
     */
    private static String normalizedToken(String raw) {
        return raw == null || raw.isBlank() ? null : raw;
    }

    /**
     * Current means running, the same generation, the same token as read now and, in owned mode, a
     * current source.
     */
    private boolean isCurrent(String token, long generation) {
        return running.get()
                && generation == networkGeneration.get()
                && token.equals(normalizedToken(deviceToken.get()))
                && (originalBrowser59 == null || originalBrowser59.current59());
    }

    /**
     * Other statuses leave the published state unchanged.
     */
    private void publishDirectStatus(DirectP2pSession.Status value) {
        switch (value) {
            case ATTEMPTING_DIRECT -> status.accept(State.ATTEMPTING_DIRECT);
            case ATTEMPTING_RELAY -> status.accept(State.ATTEMPTING_RELAY);
            case NAT_TRAVERSAL_FAILED -> status.accept(State.NAT_TRAVERSAL_FAILED);
            case RELAY_REQUIRED -> status.accept(State.RELAY_REQUIRED);
            default -> {
            }
        }
    }

    /**
     * Always true without an owned source. Owned agents admit only while not closing, unfailed and
     * with fewer than four owned peers.
     */
    private boolean originalOwnedAdmissionAvailable59() {
        return originalBrowser59 == null
                || !originalOwnedCloseRequested59.get()
                && originalOwnedCloseFailure59.get() == null
                && originalOwnedPeers59.size() < 4;
    }

    /**
     * Listener thread body. bodyNormal is set only when run returns, and in owned mode a thrown
     * failure is also retained.
     */
    private void runOriginalListener59() {
        try {
            run();
            originalListenerBodyNormal59 = true;
        } catch (RuntimeException | Error failure) {
            if (originalBrowser59 != null) {
                retainOriginalOwnedCloseFailure59(failure);
            }
            throw failure;
        }
    }

    /**
     * Thread factory: plain daemon threads, or in owned mode wrapped threads recorded for the
     * close observer.
     */
    private Thread newOriginalParticipantThread59(Runnable work) {
        if (originalBrowser59 == null) {
            Thread participant = new Thread(work, "front-support-windows-participant");
            participant.setDaemon(true);
            return participant;
        }
        OwnedParticipantThread59 participant = new OwnedParticipantThread59(work);
        originalOwnedThreads59.add(participant);
        return participant.thread;
    }

    /**
     * The first failure wins; later distinct ones are attached to it as suppressed, skipping exact
     * repeats.
     */
    private void retainOriginalOwnedCloseFailure59(Throwable failure) {
        if (failure == null) {
            return;
        }
        if (!originalOwnedCloseFailure59.compareAndSet(null, failure)) {
            Throwable first = originalOwnedCloseFailure59.get();
            if (first != failure) {
                for (Throwable suppressed : first.getSuppressed()) {
                    if (suppressed == failure) {
                        return;
                    }
                }
                first.addSuppressed(failure);
            }
        }
    }

    /**
     * Same merge as Peer.closeOriginal, but feeding the agent aggregate; VM errors, ThreadDeath
     * and LinkageError stop the close sequence.
     */
    private Throwable originalOwnedCloseAction59(Throwable failure, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | Error actionFailure) {
            retainOriginalOwnedCloseFailure59(actionFailure);
            if (failure == null) {
                failure = actionFailure;
            } else if (failure != actionFailure) {
                boolean known = false;
                for (Throwable suppressed : failure.getSuppressed()) {
                    if (suppressed == actionFailure) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    failure.addSuppressed(actionFailure);
                }
            }
            if (actionFailure instanceof VirtualMachineError
                    || actionFailure instanceof ThreadDeath
                    || actionFailure instanceof LinkageError) {
                throw actionFailure;
            }
        }
        return failure;
    }

    /**
     * Reserves the one lifecycle End for a ready browser listener, capturing proof, channel, ready
     * generation and network generation. A failed current check marks the End failed but leaves it
     * installed, so no second End can be reserved.
     */
    OriginalHostLifecycleEnd59 reserveOriginalHostLifecycleEnd59(
            WindowsOwnedBrowserHost59 source
    ) throws IOException {
        PortalClient.BrowserListenerProof59 proof = originalBrowserProof59;
        HostEventChannel channel = activeHostEvents.get();
        long readyGeneration = originalBrowserReadyGeneration59;
        if (source == null || source != originalBrowser59 || proof == null
                || channel == null || readyGeneration < 1) {
            throw new IOException("Original ready Host listener is unavailable");
        }
        OriginalHostLifecycleEnd59 end = new OriginalHostLifecycleEnd59(
                this, source, proof, channel, readyGeneration, networkGeneration.get());
        if (!originalHostLifecycleEnd59.compareAndSet(null, end)) {
            throw new IOException("Original Host lifecycle End attempt remains held");
        }
        try {
            end.requireCurrent59();
            return end;
        } catch (IOException | RuntimeException | Error current) {
            end.failed59(current);
            throw current;
        }
    }

    /**
     * Ends the owned browser listener's lifecycle. request59 asks the channel for a terminal-only
     * state and sends the End request. An external thread then calls
     * observeOriginalListenerReturn59 and afterwards observeOriginalWorkerClose59, each once,
     * before the close receipt is handed out.
     */
    static final class OriginalHostLifecycleEnd59 {
        private final WindowsP2pHostAgent agent;
        private final WindowsOwnedBrowserHost59 source;
        private final PortalClient.BrowserListenerProof59 proof;
        private final HostEventChannel channel;
        private final long generation;
        private final long network;
        private final AtomicBoolean requested = new AtomicBoolean();
        private volatile PortalClient.BrowserListenerEndRequest59 request;
        private volatile PortalClient.BrowserListenerEndResponse59 response;
        private volatile Thread originalListenerJoinTarget59;
        private volatile Thread originalListenerJoinCaller59;
        private volatile Thread originalCloseJoinTarget59;
        private volatile Thread originalCloseJoinCaller59;
        private volatile long originalListenerJoinDeadline59;
        private volatile long originalCloseJoinDeadline59;
        private volatile boolean listenerJoinEntered59;
        private volatile boolean listenerJoinNormal59;
        private volatile boolean closeJoinEntered59;
        private volatile boolean closeJoinNormal59;
        private volatile NormalOwnedWorkerClose59 originalJoinedWorkerReturns59;
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();

        private OriginalHostLifecycleEnd59(
                WindowsP2pHostAgent agent,
                WindowsOwnedBrowserHost59 source,
                PortalClient.BrowserListenerProof59 proof,
                HostEventChannel channel,
                long generation,
                long network
        ) {
            this.agent = agent;
            this.source = source;
            this.proof = proof;
            this.channel = channel;
            this.generation = generation;
            this.network = network;
        }

        /**
         * One-shot. Currency is checked before and after the terminal-only request, and the
         * response must match this End.
         */
        void request59() throws Exception {
            if (!requested.compareAndSet(false, true)) {
                throw new IOException("Original Host End already requested");
            }
            try {
                requireCurrent59();
                channel.requestBrowserTerminalOnly59();
                requireCurrent59();
                response = agent.portal.requestOriginalBrowserListenerEnd59(this);
                if (response == null || !response.sameOriginal59(this)) {
                    throw new IOException("Original End HTTP response differs");
                }
                // Wakes the listener loop so it can observe the terminal return.
                agent.signalOwnedOffer();
            } catch (Exception requestFailure) {
                failed59(requestFailure);
                throw requestFailure;
            } catch (Error requestFailure) {
                failed59(requestFailure);
                throw requestFailure;
            }
        }

        /**
         * Holds the request once, and the End must still be current.
         */
        void retainRequest59(PortalClient.BrowserListenerEndRequest59 request) throws IOException {
            if (request == null || this.request != null) {
                throw new IOException("Original End request custody occupied");
            }
            this.request = request;
            requireCurrent59();
        }

        /**
         * Checks the captured identities twice, around the source's own check, since a change can
         * happen while it runs.
         */
        boolean current59() {
            if (firstFailure.get() != null || agent.originalHostLifecycleEnd59.get() != this
                    || source != agent.originalBrowser59 || agent.originalBrowserProof59 != proof
                    || agent.activeHostEvents.get() != channel
                    || agent.originalBrowserReadyGeneration59 != generation
                    || !agent.running.get() || agent.networkGeneration.get() != network) {
                return false;
            }
            if (!source.current59()) {
                return false;
            }
            if (firstFailure.get() != null || agent.originalHostLifecycleEnd59.get() != this
                    || agent.activeHostEvents.get() != channel || !agent.running.get()
                    || agent.networkGeneration.get() != network) {
                return false;
            }
            return true;
        }

        private void requireCurrent59() throws IOException {
            if (!current59()) {
                throw new IOException("Original Host End source retired");
            }
        }

        /**
         * Records the failure on the End, on the agent aggregate and on the proof.
         */
        void failed59(Throwable candidate) {
            if (candidate != null) {
                firstFailure.compareAndSet(null, candidate);
            }
            agent.originalOwnedCloseFailure59.compareAndSet(null, candidate);
            proof.retainOriginalAttemptFailure59(candidate);
        }

        boolean requestInitiated59() {
            return firstFailure.get() == null && response != null && response.sameOriginal59(this);
        }

        /**
         * Returns the terminal body only when the request succeeded, the body's generation
         * matches, and the channel's close observation reports every close step returned without
         * failure; otherwise null.
         */
        HostEventStreamReader.BrowserBody59 originalBodyReturned59() {
            HostEventStreamReader.BrowserBody59 body = agent.originalBrowserTerminalBody59;
            HostEventChannel.BrowserCloseObservation59 close =
                    channel.originalBrowserCloseObservation59();
            return requestInitiated59() && body != null
                    && body.generation59() == generation
                    && close != null && channel.ownsBrowserObservation59(close)
                    && close.firstFailure59() == null && close.outputCloseReturned59()
                    && close.responseCloseReturned59() && close.disconnectReturned59()
                    ? body
                    : null;
        }

        /**
         * Joins the listener thread once from an external thread, then requires a normal body,
         * completed cleanup and an accepted terminal body.
         */
        void observeOriginalListenerReturn59(long deadline) throws Exception {
            try {
                synchronized (this) {
                    if (listenerJoinEntered59) {
                        throw new IOException("Original End listener observation remains held");
                    }
                    originalListenerJoinTarget59 = agent.worker;
                    originalListenerJoinCaller59 = Thread.currentThread();
                    originalListenerJoinDeadline59 = deadline;
                    listenerJoinEntered59 = true;
                }
                requireExternalObservation59(originalListenerJoinTarget59);
                requireCurrent59();
                if (!requestInitiated59() || !agent.originalListenerStartReturned59) {
                    throw new IOException("Original End/listener start remains held");
                }
                TimeUnit.NANOSECONDS.timedJoin(
                        originalListenerJoinTarget59,
                        remainingOriginalOwnedClose59(originalListenerJoinDeadline59));
                if (originalListenerJoinTarget59.isAlive()
                        || !agent.originalListenerBodyNormal59
                        || !agent.originalBrowserTerminalCleanupReturned59
                        || originalBodyReturned59() == null
                        || agent.originalOwnedCloseFailure59.get() != null) {
                    throw new IOException("Original End listener/body return remains held");
                }
                requireCurrent59();
                remainingOriginalOwnedClose59(originalListenerJoinDeadline59);
                listenerJoinNormal59 = true;
            } catch (Exception | Error failure) {
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                failed59(failure);
                throw failure;
            }
        }

        /**
         * Joins the close observer thread once, only after the listener observation succeeded and
         * the owned close was requested, and returns the normal close receipt.
         */
        NormalOwnedWorkerClose59 observeOriginalWorkerClose59(long deadline) throws Exception {
            try {
                synchronized (this) {
                    if (closeJoinEntered59) {
                        throw new IOException("Original End worker observation remains held");
                    }
                    originalCloseJoinTarget59 = agent.originalOwnedCloseObserver59;
                    originalCloseJoinCaller59 = Thread.currentThread();
                    originalCloseJoinDeadline59 = deadline;
                    closeJoinEntered59 = true;
                }
                requireExternalObservation59(originalCloseJoinTarget59);
                if (!listenerJoinNormal59 || !requestInitiated59()
                        || agent.originalHostLifecycleEnd59.get() != this
                        || source != agent.originalBrowser59
                        || agent.originalBrowserProof59 != proof
                        || agent.activeHostEvents.get() != channel
                        || agent.originalBrowserReadyGeneration59 != generation
                        || agent.networkGeneration.get() != network
                        || !agent.originalOwnedCloseRequested59.get()
                        || !agent.originalOwnedCloseStartReturned59
                        || agent.originalOwnedCloseFailure59.get() != null) {
                    throw new IOException("Original End worker close nomination remains held");
                }
                TimeUnit.NANOSECONDS.timedJoin(
                        originalCloseJoinTarget59,
                        remainingOriginalOwnedClose59(originalCloseJoinDeadline59));
                NormalOwnedWorkerClose59 worker = agent.originalNormalOwnedClose59(source);
                if (originalCloseJoinTarget59.isAlive()
                        || agent.originalOwnedCloseObserver59 != originalCloseJoinTarget59
                        || worker == null || !worker.sameOriginal59(agent, source)
                        || !requestInitiated59() || agent.originalHostLifecycleEnd59.get() != this
                        || agent.originalBrowserProof59 != proof
                        || agent.activeHostEvents.get() != channel
                        || agent.originalBrowserReadyGeneration59 != generation
                        || agent.networkGeneration.get() != network
                        || agent.originalOwnedCloseFailure59.get() != null) {
                    throw new IOException("Original joined Agent/Peer workers remain held");
                }
                remainingOriginalOwnedClose59(originalCloseJoinDeadline59);
                originalJoinedWorkerReturns59 = worker;
                closeJoinNormal59 = true;
                return worker;
            } catch (Exception | Error failure) {
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                failed59(failure);
                throw failure;
            }
        }

        /**
         * Rejects any thread the join could be waiting on, including the listener, the close
         * observer, owned pool threads and owned peer threads, as well as callers holding monitors
         * those threads take.
         */
        private void requireExternalObservation59(Thread target) throws IOException {
            Thread current = Thread.currentThread();
            if (target == null || current == target || current == agent.worker
                    || current == agent.originalOwnedCloseObserver59
                    || SwingUtilities.isEventDispatchThread()
                    || Thread.holdsLock(this) || Thread.holdsLock(agent)
                    || Thread.holdsLock(agent.host) || Thread.holdsLock(agent.eventRouteInstallLock)
                    || Thread.holdsLock(agent.duplicateOfferWake)) {
                throw new IOException(
                        "Original End observation requires an external off-monitor Thread"
                );
            }
            for (OwnedParticipantThread59 participant : agent.originalOwnedThreads59) {
                if (participant.thread == current) {
                    throw new IOException("Original participant cannot observe its own close");
                }
            }
            for (Peer peerObject : agent.originalOwnedPeers59) {
                OwnedPeerExecution59 execution = peerObject.originalOwnedExecution59;
                if (execution != null && execution.thread == current) {
                    throw new IOException(
                            "Original owned Peer cannot enter its containing Agent close observation"
                    );
                }
            }
        }

        WindowsOwnedBrowserHost59 source59() {
            return source;
        }

        PortalClient.BrowserListenerProof59 proof59() {
            return proof;
        }

        HostEventChannel channel59() {
            return channel;
        }

        long generation59() {
            return generation;
        }

        @Override
        public String toString() {
            return "OriginalHostLifecycleEnd59[shared-Host-only,held,no-successor]";
        }
    }

    /**
     * One-shot owned close. It stops running, withdraws the source and the manual state by path,
     * and closes channel, peers and pool. It interrupts the listener unless a prepared Guest close
     * or registered stop lets it finish, then starts a daemon observer thread. The first failure
     * is rethrown after every step ran.
     */
    private void closeOriginalOwned59() {
        if (!originalOwnedCloseRequested59.compareAndSet(false, true)) {
            return;
        }
        running.set(false);
        originalBrowser59.withdrawOriginal59();
        WindowsManualPreauth63 preauth = originalManualPreauth63.get();
        Throwable failure = null;
        if (preauth != null) {
            RegisteredManualStop63 stop = registeredManualStop63.get();
            // A Guest close intent takes precedence over a prepared registered stop; otherwise a
            // plain host-close withdrawal is used.
            if (originalGuestCloseIntent63 != null) {
                try {
                    preauth.withdrawForOriginalGuestClose63(originalGuestCloseIntent63);
                } catch (RuntimeException | Error withdrawFailure) {
                    retainOriginalOwnedCloseFailure59(withdrawFailure);
                    failure = withdrawFailure;
                }
            } else if (stop != null && stop.prepared63() && stop.manual != null) {
                try {
                    preauth.withdrawForOriginalRegisteredClose63(stop.manual);
                } catch (RuntimeException | Error withdrawFailure) {
                    retainOriginalOwnedCloseFailure59(withdrawFailure);
                    failure = withdrawFailure;
                }
            } else {
                try {
                    preauth.withdrawFromHostClose63();
                } catch (RuntimeException | Error withdrawFailure) {
                    retainOriginalOwnedCloseFailure59(withdrawFailure);
                    failure = withdrawFailure;
                }
            }
        }
        ManualNotificationTask63 notification = lastManualNotification63;
        if (notification != null) {
            notification.withdraw63();
        }
        // Read under the install lock, so no wake is halfway through installing a peer.
        HostEventChannel channel;
        synchronized (eventRouteInstallLock) {
            channel = activeHostEvents.get();
        }
        failure = originalOwnedCloseAction59(failure,
                () -> host.retireHostCredentialObserver(originalCredentialObserver));
        if (channel != null) {
            failure = originalOwnedCloseAction59(failure, channel::close);
        }
        for (Peer peer : originalOwnedPeers59) {
            failure = originalOwnedCloseAction59(failure, peer::close);
        }
        // shutdown rather than shutdownNow lets running tasks finish.
        failure = originalOwnedCloseAction59(failure, participants::shutdown);
        // A prepared Guest or registered Stop lets the listener finish on its own.
        if (originalGuestCloseIntent63 == null
                && (registeredManualStop63.get() == null || !registeredManualStop63.get().prepared63())) {
            failure = originalOwnedCloseAction59(failure, worker::interrupt);
        }
        failure = originalOwnedCloseAction59(failure, this::signalOwnedOffer);
        // The joins run on this separate thread, so close returns without waiting for them.
        try {
            originalOwnedCloseObserver59 = new Thread(this::observeOriginalOwnedClose59,
                    "front-support-windows-original-owned-close");
            originalOwnedCloseObserver59.setDaemon(true);
            originalOwnedCloseObserver59.start();
            originalOwnedCloseStartReturned59 = true;
        } catch (RuntimeException | Error startFailure) {
            retainOriginalOwnedCloseFailure59(startFailure);
            if (failure == null) {
                failure = startFailure;
            } else if (failure != startFailure) {
                failure.addSuppressed(startFailure);
            }
            if (startFailure instanceof VirtualMachineError
                    || startFailure instanceof ThreadDeath
                    || startFailure instanceof LinkageError) {
                throw startFailure;
            }
        }
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }

    /**
     * Joins the listener, pool, manual tasks, pool threads and owned peers against one deadline.
     * It publishes the receipt only if no failure was retained. Failures are retained rather than
     * thrown, except Errors.
     */
    private void observeOriginalOwnedClose59() {
        RegisteredManualStop63 stop = registeredManualStop63.get();
        // Deadline priority: Guest close, then registered stop, then latched stop, else 30 s from
        // now.
        long deadline = originalGuestCloseDeadline63 != 0
                ? originalGuestCloseDeadline63
                : stop != null
                ? stop.deadline63()
                : registeredStopLatch63.attempted63()
                ? registeredStopLatch63.originalDeadline63()
                : System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        try {
            if (!originalListenerStartReturned59 || worker == Thread.currentThread()) {
                throw new IOException("Original listener start remains held");
            }
            TimeUnit.NANOSECONDS.timedJoin(worker, remainingOriginalOwnedClose59(deadline));
            if (worker.isAlive() || !originalListenerBodyNormal59) {
                throw new IOException("Original listener body remains held");
            }
            // A claimed browser listener must have left a complete close observation on the
            // still-installed channel.
            if (originalBrowserListenerClaimed59.get()) {
                HostEventChannel channel = activeHostEvents.get();
                HostEventChannel.BrowserCloseObservation59 close = channel == null
                        ? null
                        : channel.originalBrowserCloseObservation59();
                if (channel == null || close == null || !channel.ownsBrowserObservation59(close)
                        || close.firstFailure59() != null || !close.outputCloseReturned59()
                        || !close.responseCloseReturned59() || !close.disconnectReturned59()) {
                    throw new IOException("Original browser body/resource outcome remains held");
                }
            }
            WindowsManualPreauth63 preauth = originalManualPreauth63.get();
            if (preauth != null) {
                preauth.observeOriginalClose63(deadline);
            }
            // Copied before the joins, so the removals below check the same set.
            List<Peer> ownedPeers = List.copyOf(originalOwnedPeers59);
            if (!participants.awaitTermination(remainingOriginalOwnedClose59(deadline), TimeUnit.NANOSECONDS)) {
                throw new IOException("Original participant pool remains held");
            }
            // Every task in each chain must have returned cleanly.
            for (ManualCheckTask63 task = lastManualCheck63; task != null; task = task.previous) {
                task.requireOriginalTaskReturn63();
            }
            for (ManualNotificationTask63 task = lastManualNotification63; task != null; task = task.previous) {
                task.requireOriginalReturn63();
            }
            for (OwnedParticipantThread59 participant : List.copyOf(originalOwnedThreads59)) {
                if (participant.thread == Thread.currentThread()) {
                    throw new IOException("Original participant cannot join itself");
                }
                TimeUnit.NANOSECONDS.timedJoin(participant.thread, remainingOriginalOwnedClose59(deadline));
                if (participant.thread.isAlive() || !participant.entered || !participant.bodyNormal) {
                    throw new IOException("Original participant Thread remains held");
                }
            }
            // Each peer must pass its own close check and still be in the set.
            for (Peer peer : ownedPeers) {
                peer.observeOwnedWorkerClose59(deadline);
                if (!originalOwnedPeers59.remove(peer)) {
                    throw new IOException("Original joined Peer inventory changed");
                }
            }
            if (originalOwnedCloseFailure59.get() != null) {
                throw new IOException("Original owned close failure remains held", originalOwnedCloseFailure59.get());
            }
            originalOwnedCloseReceipt59 = new NormalOwnedWorkerClose59(this, originalBrowser59);
            originalOwnedCloseBodyNormal59 = true;
        } catch (Throwable failure) {
            retainOriginalOwnedCloseFailure59(failure);
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }

    /**
     * Returns the nanoseconds left, or throws once the deadline has passed.
     */
    private static long remainingOriginalOwnedClose59(long deadline) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
            throw new IOException("Original owned close observation deadline failed");
        }
        return remaining;
    }

    /**
     * Hands out the receipt only when the Guest and registered stop states are still valid, the
     * source matches, the close was requested, the observer started, finished normally and
     * terminated, and nothing failed.
     */
    NormalOwnedWorkerClose59 originalNormalOwnedClose59(WindowsOwnedBrowserHost59 source) {
        Thread observer = originalOwnedCloseObserver59;
        WindowsManualPreauth63 manualPreauth = originalManualPreauth63.get();
        RegisteredManualStop63 registeredStop = registeredManualStop63.get();
        boolean manualPreauthReady = originalGuestSetup63 == null
                || manualPreauth != null
                && manualPreauth.originalGuestCloseStillValid63(originalGuestCloseIntent63);
        boolean registeredReady = registeredStop == null
                || registeredStop.normalManualStillValid63()
                && registeredStop.deadline63() - System.nanoTime() > 0;
        return manualPreauthReady
                && registeredReady
                && source == originalBrowser59
                && originalOwnedCloseRequested59.get()
                && originalOwnedCloseFailure59.get() == null
                && originalOwnedCloseStartReturned59
                && originalOwnedCloseBodyNormal59
                && observer != null
                && observer.getState() == Thread.State.TERMINATED
                ? originalOwnedCloseReceipt59
                : null;
    }

    /**
     * Receipt binding an agent to its browser source.
     */
    static final class NormalOwnedWorkerClose59 {
        private final WindowsP2pHostAgent original;
        private final WindowsOwnedBrowserHost59 originalCapture;

        private NormalOwnedWorkerClose59(
                WindowsP2pHostAgent original,
                WindowsOwnedBrowserHost59 originalCapture
        ) {
            this.original = original;
            this.originalCapture = originalCapture;
        }

        boolean sameOriginal59(
                WindowsP2pHostAgent original,
                WindowsOwnedBrowserHost59 originalCapture
        ) {
            return this.original == original && this.originalCapture == originalCapture;
        }

        @Override
        public String toString() {
            return "NormalOwnedWorkerClose59[original-local-boundary-only]";
        }
    }

    /**
     * Bumps the generation under the install lock and closes the active channel, which non-owned
     * mode also clears. It then cancels portal waits, closes every peer, and interrupts and wakes
     * the listener.
     */
    void networkChanged() {
        if (!running.get()) {
            return;
        }
        synchronized (eventRouteInstallLock) {
            networkGeneration.incrementAndGet();
        }
        HostEventChannel events = originalBrowser59 == null
                ? activeHostEvents.getAndSet(null) : activeHostEvents.get();
        if (events != null) {
            events.close();
        }
        portal.cancelSignalingWaits();
        for (Peer peer : peers) {
            peer.close();
        }
        worker.interrupt();
        signalOwnedOffer();
    }

    /**
     * Only event-mode agents treat credential changes as network changes.
     */
    void hostCredentialChanged() {
        if (!hostEventsEnabled) {
            return;
        }
        networkChanged();
    }

    private static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Keeps a stored id of 8 to 96 letters, digits, dots, underscores or hyphens. Otherwise it
     * stores windows- plus 24 random characters, 32 in total. It is static synchronized, so
     * concurrent callers cannot interleave the read and write.
     */
    static synchronized String persistentInstanceId(Preferences preferences) {
        String instance = preferences.get("windowsP2pInstanceId", "");
        if (!instance.matches("[A-Za-z0-9._-]{8,96}")) {
            instance = "windows-" + randomToken(18);
            preferences.put("windowsP2pInstanceId", instance);
        }
        return instance;
    }

    private void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException interrupt) {
            // interruption only shortens the wait
        }
    }

    /**
     * Owned agents use the one-shot owned close. Others flip running once under the install lock,
     * retire the observer, close channel and peers, interrupt pool and listener, and wait up to 2
     * s for the listener.
     */
    @Override
    public void close() {
        if (originalBrowser59 != null) {
            closeOriginalOwned59();
            return;
        }
        synchronized (eventRouteInstallLock) {
            if (!running.compareAndSet(true, false)) {
                return;
            }
        }
        if (hostEventsEnabled) {
            host.retireHostCredentialObserver(originalCredentialObserver);
        }
        HostEventChannel events = activeHostEvents.getAndSet(null);
        if (events != null) {
            events.close();
        }
        for (Peer peer : peers) {
            peer.close();
        }
        participants.shutdownNow();
        worker.interrupt();
        try {
            // A listener still alive after 2 s is left running as a daemon thread.
            worker.join(2000);
        } catch (InterruptedException interrupt) {
            Thread.currentThread().interrupt();
        }
    }
}
