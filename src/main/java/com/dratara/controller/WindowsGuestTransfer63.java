/*
 * Runs a one-time handoff of a pending Guest offer through a non-daemon supervisor thread, the
 * Swing event thread and a single setup permit. The supervisor closes and joins the discovery
 * notification and posts a check to the event thread. It then waits for that check under the
 * offer's remaining time and obtains a transfer identity from the bootstrap material. The state
 * field moves RETAINED, CLOSING_NOTIFICATION, NOTIFICATION_JOINED, MAIN_RETURNED, TRANSFERRED, and
 * each caught failure is kept through retain, which sets HELD. Once TRANSFERRED, the event thread
 * may take one SetupPermit63, which is either retired unused or claimed by exactly one capture
 * setup.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

final class WindowsGuestTransfer63 {
    private final DrataRaController.GuestMainEpoch63 main;
    private final WindowsExistingGuestDiscovery63 discovery;
    private final WindowsExistingGuestDiscovery63.PendingOffer63 pending;
    private final WindowsExistingGuestBootstrap63.Material authentication;
    private final Thread supervisor;
    /**
     * Only the earliest failure is kept because of compareAndSet; fatal likewise keeps the
     * earliest Error, which selected() rethrows in place of the generic held exception.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    private final AtomicReference<Error> fatal = new AtomicReference<>();
    private final Object startLock = new Object();

    /**
     * Written by the supervisor and by event-thread callbacks and read from both, hence volatile.
     */
    private volatile State state = State.RETAINED;
    private volatile boolean startEntered;
    private volatile boolean startReturned;
    private volatile boolean bodyReturned;
    /**
     * These four are set once during the handoff; each guard below compares them by reference
     * rather than by value.
     */
    private WindowsExistingGuestDiscovery63.NormalClosure63 closure;
    private MainReturn63 mainReturn;
    private WindowsGuestHostStore.GuestTransferIdentity63 identity;
    private SetupPermit63 permit;
    private boolean permitTakeEntered;
    private volatile MainCheck63 mainCheck;

    WindowsGuestTransfer63(
            DrataRaController.GuestMainEpoch63 epoch,
            WindowsExistingGuestDiscovery63 discovery,
            WindowsExistingGuestDiscovery63.PendingOffer63 offer,
            WindowsExistingGuestBootstrap63.Material material) throws IOException {
        main = Objects.requireNonNull(epoch);
        this.discovery = Objects.requireNonNull(discovery);
        pending = Objects.requireNonNull(offer);
        authentication = Objects.requireNonNull(material);
        supervisor = new Thread(this::runOriginal63, "front-support-guest-handoff-original");
        supervisor.setDaemon(false);
        // An Error rethrown from runOriginal63 lands here, clearing bodyReturned so
        // takeAfterOriginalReturn63 and originalSupervisorReturned63 can no longer succeed.
        supervisor.setUncaughtExceptionHandler((thread, failure) -> {
            bodyReturned = false;
            retain(failure);
        });
    }

    /**
     * Accepts only the RETAINED state, then moves to DENIED and throws; a second call therefore
     * sees DENIED and gets the held message instead of the denied one.
     */
    void startOriginal63() throws IOException {
        if (state != State.RETAINED) {
            throw held();
        }
        if (SwingUtilities.isEventDispatchThread()) {
        }
        state = State.DENIED;
        throw denied();
    }

    /**
     * Each phase re-checks the supervisor preconditions and then advances state, so a failure
     * leaves state at HELD rather than at a later phase.
     */
    private void runOriginal63() {
        try {
            requireOriginalSupervisor63();
            state = State.CLOSING_NOTIFICATION;
            closure = discovery.closeAndJoinForTransfer63(this, pending);
            // Checked again after the blocking close-and-join, because a failure may have been
            // recorded or the thread interrupted while it waited.
            requireOriginalSupervisor63();
            closure.requireOriginal63(this, discovery, pending);
            state = State.NOTIFICATION_JOINED;

            mainCheck = new MainCheck63(this);
            SwingUtilities.invokeLater(mainCheck);
            // Set only after invokeLater returns, and takeNormalReturn63 requires it, so a check
            // whose posting threw is never accepted.
            mainCheck.postReturned = true;
            long remaining = pending.remainingForTransfer63(this);
            // The wait is bounded by the offer's remaining milliseconds; if the latch is not
            // released in time, the handoff is held instead of waiting forever.
            if (!mainCheck.observed.await(remaining, TimeUnit.MILLISECONDS)) {
                throw held();
            }
            requireOriginalSupervisor63();
            mainReturn = mainCheck.takeNormalReturn63();
            state = State.MAIN_RETURNED;
            identity = authentication.transferIdentity63(this);
            // The identity must prove it belongs to this transfer before the state may become
            // TRANSFERRED.
            requireTransferredIdentity63();
            state = State.TRANSFERRED;
            bodyReturned = true;
        } catch (Throwable failure) {
            retain(failure);
            // The interrupt flag is restored after the failure is recorded, and Errors go on to
            // the uncaught handler, which retains them again; the compareAndSet keeps the first
            // one.
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }

    private void retain(Throwable failure) {
        first.compareAndSet(null, failure);
        if (failure instanceof Error error) {
            fatal.compareAndSet(null, error);
        }
        state = State.HELD;
    }

    /**
     * selected() runs first, so a recorded Error is rethrown as itself; the remaining-time call is
     * made only for its check, and its value is discarded.
     */
    void requireOriginalSupervisor63() throws IOException {
        selected();
        if (Thread.currentThread() != supervisor || !startEntered
                || Thread.currentThread().isInterrupted()) {
            throw held();
        }
        pending.requireRetainedTransfer63(this);
        main.requireSourceIdentity63(this);
        pending.remainingForTransfer63(this);
    }

    /**
     * Passes only in the gap after mainReturn is stored and before identity is assigned, and only
     * for the same material instance.
     */
    void requireAtomicHandoff63(WindowsExistingGuestBootstrap63.Material material)
            throws IOException {
        requireOriginalSupervisor63();
        if (material != authentication || state != State.MAIN_RETURNED || mainReturn == null
                || closure == null || identity != null) {
            throw held();
        }
        closure.requireOriginal63(this, discovery, pending);
        mainReturn.requireOriginal63(this, main);
    }

    /**
     * A non-throwing form of the checks in requireAtomicHandoff63; the parameter shadows the
     * field, so this.identity must still be null.
     */
    boolean exactAtomicIdentity63(
            WindowsGuestHostStore.GuestTransferIdentity63 identity) {
        return Thread.currentThread() == supervisor && identity != null
                && identity.belongsToTransfer63(this) && state == State.MAIN_RETURNED
                && first.get() == null && fatal.get() == null && this.identity == null;
    }

    void requireTransferredIdentity63() throws IOException {
        selected();
        if (identity == null || !identity.belongsToTransfer63(this)) {
            throw held();
        }
        main.requireSourceIdentity63(this);
        pending.remainingForTransfer63(this);
        identity.requireFreshForTransfer63(this);
    }

    /**
     * permitTakeEntered is set before validation, so at most one attempt is ever made; a failed
     * attempt also retains its failure and leaves the state HELD.
     */
    synchronized SetupPermit63 takeAfterOriginalReturn63(
            DrataRaController.GuestMainEpoch63 callerEpoch) throws IOException {
        if (!SwingUtilities.isEventDispatchThread() || callerEpoch != main
                || !startEntered || !startReturned
                || supervisor.getState() != Thread.State.TERMINATED
                || !bodyReturned || state != State.TRANSFERRED || permitTakeEntered) {
            throw held();
        }
        permitTakeEntered = true;
        try {
            requireTransferredIdentity63();
            permit = new SetupPermit63(this, identity, pending);
            return permit;
        } catch (IOException | RuntimeException | Error failure) {
            retain(failure);
            throw failure;
        }
    }

    boolean originalSupervisorReturned63() {
        return startEntered && startReturned
                && supervisor.getState() == Thread.State.TERMINATED
                && bodyReturned && state == State.TRANSFERRED
                && first.get() == null && fatal.get() == null;
    }

    State state63() {
        return state;
    }

    /**
     * Prefers the recorded Error over the first failure when both exist.
     */
    Throwable failure63() {
        return fatal.get() != null ? fatal.get() : first.get();
    }

    private void selected() throws IOException {
        if (fatal.get() != null) {
            throw fatal.get();
        }
        if (first.get() != null) {
            throw held();
        }
    }

    /** One original-unstarted setup restriction; not authorization nor capture. */
    static final class SetupPermit63 {
        private final WindowsGuestTransfer63 owner;
        private final WindowsGuestHostStore.GuestTransferIdentity63 identity;
        private final WindowsExistingGuestDiscovery63.PendingOffer63 pending;
        private boolean retirementEntered;
        private boolean retired;
        private RetiredUnusedSetup63 retiredReceipt;
        private WindowsGuestCaptureSetup63 setupOwner;

        /**
         * retirementEntered is set before identity.retireUnusedSetup63 runs. During that call
         * exactUnstartedRetirement63 reports true (entered, not yet retired); a failure leaves it
         * entered, so retirement is never retried.
         */
        RetiredUnusedSetup63 retireUnstartedOnMain63(
                DrataRaController.GuestMainEpoch63 callerEpoch)
                throws IOException {
            if (!SwingUtilities.isEventDispatchThread() || callerEpoch != owner.main
                    || owner.permit != this || setupOwner != null
                    || retirementEntered || !owner.originalSupervisorReturned63()) {
                throw held();
            }
            owner.main.requireSourceIdentity63(owner);
            retirementEntered = true;
            try {
                identity.retireUnusedSetup63(owner, this);
                retired = true;
                retiredReceipt = new RetiredUnusedSetup63(this);
                return retiredReceipt;
            } catch (IOException | RuntimeException | Error failure) {
                owner.retain(failure);
                throw failure;
            }
        }

        boolean exactUnstartedRetirement63(WindowsGuestTransfer63 callerOwner,
                WindowsGuestHostStore.GuestTransferIdentity63 callerIdentity) {
            return callerOwner == owner && callerIdentity == identity
                    && owner.permit == this && retirementEntered && !retired && setupOwner == null;
        }

        /**
         * Receipt of a completed retirement; belongsTo63 holds only for its own permit once
         * retired and only if it is the stored receipt.
         */
        static final class RetiredUnusedSetup63 {
            private final SetupPermit63 owner;

            private RetiredUnusedSetup63(SetupPermit63 owner) {
                this.owner = owner;
            }

            boolean belongsTo63(SetupPermit63 permitCandidate) {
                return permitCandidate == owner && owner.retired && owner.retiredReceipt == this;
            }
        }

        /**
         * The synchronized lock here is the permit's own monitor, not the owner's. setupOwner is
         * assigned before binding, so even if binding throws, any later claim or retirement is
         * refused.
         */
        synchronized WindowsGuestHostStore.GuestTransferIdentity63 claimOriginalSetup63(
                WindowsGuestCaptureSetup63 setup,
                DrataRaController.GuestMainEpoch63 callerEpoch) throws IOException {
            if (!SwingUtilities.isEventDispatchThread() || callerEpoch != owner.main
                    || owner.permit != this || setupOwner != null || retirementEntered
                    || !owner.originalSupervisorReturned63()) {
                throw held();
            }
            owner.main.requireGuestSetup63(setup, this);
            setupOwner = setup;
            identity.bindOriginalSetup63(owner, setup);
            return identity;
        }

        /**
         * Only the setup that claimed this permit passes; the remaining-time call is made only for
         * its check, within the offer's deadline.
         */
        void requireOriginalSetupTime63(WindowsGuestCaptureSetup63 setup) throws IOException {
            if (setup == null || setup != setupOwner) {
                throw held();
            }
            owner.pending.remainingForTransfer63(owner);
        }

        long originalSetupRemaining63(WindowsGuestCaptureSetup63 setup) throws IOException {
            requireOriginalSetupTime63(setup);
            return owner.pending.remainingForTransfer63(owner);
        }

        void requireOriginalOffer63(WindowsGuestCaptureSetup63 setup,
                WindowsManualPreauthWire63.Offer offer) throws IOException {
            requireOriginalSetupTime63(setup);
            owner.pending.requireExactOfferForSetup63(owner, offer);
        }

        private SetupPermit63(WindowsGuestTransfer63 owner,
                WindowsGuestHostStore.GuestTransferIdentity63 identity,
                WindowsExistingGuestDiscovery63.PendingOffer63 pending) {
            this.owner = owner;
            this.identity = identity;
            this.pending = pending;
        }

        @Override
        public String toString() {
            return "GuestSetupPermit63[one-original-not-capture-or-consent,redacted]";
        }
    }

    /**
     * Runs twice on the event thread: run() validates the transfer and then posts observer as a
     * second event. The observer builds the MainReturn63 and releases the latch. If posting the
     * observer fails, run() releases the latch itself, so the supervisor is not left waiting out
     * the full deadline.
     */
    private static final class MainCheck63 implements Runnable {
        final WindowsGuestTransfer63 owner;
        final CountDownLatch observed = new CountDownLatch(1);
        volatile boolean postReturned;
        volatile boolean entered;
        volatile boolean bodyReturned;
        volatile boolean observerPostReturned;
        Thread actualMain;
        MainReturn63 result;
        Throwable failure;
        private final Runnable observer = this::observeOriginalReturn63;

        MainCheck63(WindowsGuestTransfer63 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                try {
                    // entered stops a second run() of the same check from repeating the
                    // validation.
                    if (!SwingUtilities.isEventDispatchThread() || entered) {
                        throw held();
                    }
                    entered = true;
                    // Recorded so the observer can confirm it runs on the same event thread.
                    actualMain = Thread.currentThread();
                    owner.main.requireSelectedTransfer63(
                            owner, owner.discovery, owner.pending, owner.authentication);
                    owner.pending.requireRetainedTransfer63(owner);
                    owner.pending.remainingForTransfer63(owner);
                    if (owner.closure == null) {
                        throw held();
                    }
                    owner.closure.requireOriginal63(
                            owner, owner.discovery, owner.pending);
                    bodyReturned = true;
                } catch (Throwable callbackFailure) {
                    failure = callbackFailure;
                    owner.retain(callbackFailure);
                    if (callbackFailure instanceof Error error) {
                        throw error;
                    }
                }
            } finally {
                // The observer always runs after this callback so the supervisor is released.
                try {
                    SwingUtilities.invokeLater(observer);
                    observerPostReturned = true;
                } catch (Throwable postFailure) {
                    failure = postFailure;
                    owner.retain(postFailure);
                    observed.countDown();
                    if (postFailure instanceof Error error) {
                        throw error;
                    }
                }
            }
        }

        /**
         * Any failed guard, including an earlier failure in run(), prevents a result; the finally
         * block still counts down, so the supervisor wakes and takeNormalReturn63 refuses the
         * missing result.
         */
        private void observeOriginalReturn63() {
            try {
                if (!SwingUtilities.isEventDispatchThread()
                        || Thread.currentThread() != actualMain || !entered
                        || !bodyReturned || failure != null) {
                    throw held();
                }
                owner.main.requireSelectedTransfer63(
                        owner, owner.discovery, owner.pending, owner.authentication);
                owner.pending.remainingForTransfer63(owner);
                result = new MainReturn63(this);
            } catch (Throwable observerFailure) {
                failure = observerFailure;
                owner.retain(observerFailure);
                if (observerFailure instanceof Error error) {
                    throw error;
                }
            } finally {
                observed.countDown();
            }
        }

        /**
         * Called only by the supervisor after the latch reached zero; any recorded failure or
         * missing result yields held.
         */
        MainReturn63 takeNormalReturn63() throws IOException {
            if (Thread.currentThread() != owner.supervisor || !postReturned
                    || !observerPostReturned || observed.getCount() != 0L
                    || !entered || !bodyReturned || failure != null
                    || result == null) {
                throw held();
            }
            return result;
        }
    }

    /**
     * Token tying a normal return to the exact MainCheck63 that produced it; requireOriginal63
     * checks that this object is that check's stored result.
     */
    private static final class MainReturn63 {
        final MainCheck63 original;

        MainReturn63(MainCheck63 original) {
            this.original = original;
        }

        void requireOriginal63(WindowsGuestTransfer63 transfer,
                DrataRaController.GuestMainEpoch63 epoch) throws IOException {
            if (original.owner != transfer || transfer.main != epoch
                    || original.result != this || !original.postReturned
                    || !original.observerPostReturned
                    || original.observed.getCount() != 0L || !original.bodyReturned
                    || original.failure != null) {
                throw held();
            }
            epoch.requireSourceIdentity63(transfer);
        }
    }

    enum State {
        RETAINED, CLOSING_NOTIFICATION, NOTIFICATION_JOINED,
        MAIN_RETURNED, TRANSFERRED, DENIED, HELD
    }

    private static IOException denied() {
        return new IOException("Original Guest handoff is unavailable; no capture was authorized");
    }

    private static IOException held() {
        return new IOException("Original Guest handoff remains held; identity and reservation were retained");
    }

    @Override
    public String toString() {
        return "WindowsGuestTransfer63[original-retirement-only,redacted]";
    }
}
