/*
 * Tracks one remote attempt's route (attempt and network numbers) and the account scope built from
 * its intent. It also holds the resources opened for that attempt: a gatherer, one admitted
 * connection, up to two discarded connections and a signaling cleanup. A single close mode acts as
 * the fence, and the first call to fence sets it. Resources captured before the fence are fenced
 * along with it, and resources captured after it are fenced or closed at once, so capture and
 * fence may race on different threads. State is guarded by the instance monitor, while close,
 * finish and cancel calls run outside it.
 */
package com.dratara.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

/// Owns the route, account scope and cleanup state of one original remote attempt.
final class RemoteSessionRuntime<C> {

    /// Redacted cleanup evidence.
    record CleanupFacts(boolean fenced, boolean gathererCaptured, boolean gathererTransferred,
            boolean gathererCloseRequested, boolean gathererCloseReturned, boolean gathererCloseFailed,
            boolean connectionCaptured, boolean connectionCloseRequested,
            int discardedConnections, int discardedCloseRequests) {}

    private final OutboundConnectionIntent intent;
    private final PortalClient participant;
    private final SavedDeviceConnectionPolicy.Attempt accountScope;
    private final long attempt, network;
    /**
     * Holds the gatherer until either transferGatherer or closeGatherer claims it; the atomic swap
     * to null lets only one of them win.
     */
    private final AtomicReference<AutoCloseable> pendingGatherer = new AtomicReference<>();
    /**
     * Stays set after the gatherer is claimed, so a second capture is rejected and
     * transferGatherer can check identity against it.
     */
    private AutoCloseable originalGatherer;
    private RemoteSessionConnectionContext<C> originalConnection;
    private SignalingSessionCleanup originalSignalingCleanup;
    /**
     * When true, fence finishes the signaling cleanup; when false, this runtime never finishes it.
     */
    private boolean retainSignalingUntilTerminal;
    /**
     * Capacity matches the limit of two that discardConnection enforces.
     */
    private final List<RemoteSessionConnectionContext<C>> discardedConnections = new ArrayList<>(2);
    /**
     * Null until fence runs; non-null means fenced, and the first mode given is kept.
     */
    private RemoteSessionConnectionContext.CloseMode closeMode;
    private boolean gathererTransferred;
    private boolean gathererCloseRequested;
    private boolean gathererCloseReturned;
    private boolean gathererCloseFailed;

    RemoteSessionRuntime(PortalClient portal, OutboundConnectionIntent intent,
            long attempt, long network) {
        this.intent = Objects.requireNonNull(intent, "original intent");
        // Zero is a valid route number; only negative values are rejected.
        if (attempt < 0L || network < 0L) throw new IllegalArgumentException("Invalid original route");
        this.attempt = attempt; this.network = network;
        // Only the participant view from forParticipant is kept, not the parent portal itself.
        this.participant = Objects.requireNonNull(portal, "parent Portal").forParticipant();
        // Built once from the intent; every currency check compares the caller's token and
        // generation against this scope.
        this.accountScope = new SavedDeviceConnectionPolicy.Attempt(intent.decision().device(),
                intent.target(), intent.accountToken(), intent.accountGeneration());
    }

    OutboundConnectionIntent intent() { return intent; }
    PortalClient portal() { return participant; }
    SavedDeviceConnectionPolicy.Attempt accountScope() { return accountScope; }
    long attempt() { return attempt; }
    long network() { return network; }

    /// A cleanup retained until terminal is finished at once when the runtime is already fenced.
    void captureSignalingCleanup(SignalingSessionCleanup cleanup) {
        // Defaults to not retaining, so a cleanup captured this way is never finished by this
        // runtime.
        captureSignalingCleanup(cleanup, false);
    }
    void captureSignalingCleanup(SignalingSessionCleanup cleanup,
            boolean retainUntilTerminal) {
        Objects.requireNonNull(cleanup, "original rendezvous cleanup");
        boolean releaseImmediately;
        synchronized (this) {
            if (originalSignalingCleanup != null)
                throw new IllegalStateException("Original rendezvous cleanup already captured");
            originalSignalingCleanup = cleanup;
            retainSignalingUntilTerminal = retainUntilTerminal;
            // Read under the same lock fence uses. Whichever of capture and fence runs second sees
            // the other, so that one calls finish.
            releaseImmediately = closeMode != null;
        }
        // Finish runs outside the lock. If fence ran first it found no cleanup to finish, so this
        // call catches up.
        if (retainUntilTerminal && releaseImmediately) cleanup.finish(true);
    }
    synchronized SignalingSessionCleanup signalingCleanup() { return originalSignalingCleanup; }

    boolean current(String token, long generation, long expectedAttempt, long expectedNetwork,
            boolean active, boolean shuttingDown) {
        // Fast exit when already fenced, before any account work.
        synchronized (this) { if (closeMode != null) return false; }
        // Evaluated outside the lock. For example, attempt 3 on network 1 checked against expected
        // attempt 3 and network 2 yields false without consulting the account scope.
        boolean current = !shuttingDown && active && attempt == expectedAttempt
                && network == expectedNetwork && accountScope.current(token, generation);
        // Rechecks the fence so that one landing while the conditions were evaluated still yields
        // false.
        synchronized (this) { return closeMode == null && current; }
    }

    void requireCurrent(String token, long generation, long expectedAttempt, long expectedNetwork,
            boolean active, boolean shuttingDown) {
        if (!current(token, generation, expectedAttempt, expectedNetwork, active,
                shuttingDown)) throw new CancellationException("Original remote attempt is not current");
    }

    /// Store the resolved gatherer. Returns false when the accepted close fence wins the race.
    boolean captureGatherer(AutoCloseable gatherer) {
        Objects.requireNonNull(gatherer, "original gatherer");
        boolean fenced;
        synchronized (this) {
            if (originalGatherer != null) throw new IllegalStateException("Original gatherer already captured");
            // Both references are set, so a later transfer can verify identity and a close can
            // still claim it.
            originalGatherer = gatherer; pendingGatherer.set(gatherer);
            fenced = closeMode != null;
        }
        // Captured after the fence, the gatherer is closed at once, outside the lock, and any
        // close failure propagates to the caller.
        if (fenced) closeGatherer();
        return !fenced;
    }
    /// Hand the gatherer over only when cleanup has not already claimed it.
    boolean transferGatherer(AutoCloseable gatherer) {
        Objects.requireNonNull(gatherer, "original gatherer");
        synchronized (this) {
            // Only the exact captured instance may be transferred.
            if (originalGatherer != gatherer) throw new IllegalArgumentException("Foreign gatherer");
            // False when closeGatherer already took it or it was already transferred. The caller
            // then does not own it.
            if (!pendingGatherer.compareAndSet(gatherer, null)) return false;
            gathererTransferred = true;
            return true;
        }
    }
    void closeGatherer() {
        AutoCloseable gatherer;
        synchronized (this) {
            // Null means it was transferred or already closed, so there is nothing to do.
            gatherer = pendingGatherer.getAndSet(null);
            if (gatherer == null) return;
            // Marked before closing, so cleanupFacts shows a close was attempted even if close
            // never returns.
            gathererCloseRequested = true;
        }
        try {
            gatherer.close();
            synchronized (this) { gathererCloseReturned = true; }
        } catch (RuntimeException | Error unchecked) {
            synchronized (this) { gathererCloseFailed = true; }
            throw unchecked;
        } catch (Exception checked) {
            synchronized (this) { gathererCloseFailed = true; }
            throw new IllegalStateException("Original gatherer cleanup failed", checked);
        }
    }
    boolean captureConnection(RemoteSessionConnectionContext<C> connection) {
        Objects.requireNonNull(connection, "original connection");
        boolean fenced;
        synchronized (this) {
            if (originalConnection != null) throw new IllegalStateException("Original connection already captured");
            // The connection must carry this runtime's attempt and network numbers.
            if (connection.attempt() != attempt || connection.network() != network) throw new IllegalArgumentException("Foreign connection route");
            // A connection admitted after the fence is fenced with the stored mode but not closed
            // here; requestConnectionClose does that.
            originalConnection = connection; if (closeMode != null) connection.fence(closeMode);
            fenced = closeMode != null;
        }
        return !fenced;
    }
    synchronized RemoteSessionConnectionContext<C> connection() { return originalConnection; }

    /// Retain one superseded or post-fence connection. At most two discarded connections
    /// are held; a repeated connection reuses its retained context.
    void discardConnection(RemoteSessionConnectionContext<C> connection,
            RemoteSessionConnectionContext.CloseMode mode) {
        Objects.requireNonNull(connection, "original discarded connection");
        Objects.requireNonNull(mode, "original close mode");
        RemoteSessionConnectionContext<C> target = connection;
        synchronized (this) {
            if (connection.attempt() != attempt || connection.network() != network)
                throw new IllegalArgumentException("Foreign discarded connection route");
            // Compares the underlying connection by reference, so the admitted connection cannot
            // also be discarded.
            if (originalConnection != null && originalConnection.connection() == connection.connection())
                throw new IllegalStateException("Fence admitted connection instead");
            // A context wrapping an already-retained connection is replaced by the retained one,
            // so repeats take no new slot.
            for (RemoteSessionConnectionContext<C> retained : discardedConnections)
                if (retained.connection() == connection.connection()) { target = retained; break; }
            if (target == connection && !discardedConnections.contains(connection)) {
                // A third distinct connection is rejected before it is fenced or closed.
                if (discardedConnections.size() == 2)
                    throw new IllegalStateException("Original result custody is full");
                discardedConnections.add(connection);
            }
            target.fence(mode);
        }
        // Closing happens outside the lock, and it happens again on each repeated discard of the
        // same connection.
        target.closeOriginal();
    }

    /// The first close mode wins; a connection captured later is fenced with it.
    void fence(RemoteSessionConnectionContext.CloseMode mode) {
        Objects.requireNonNull(mode, "original close mode");
        SignalingSessionCleanup signalingCleanup;
        synchronized (this) {
            // Later calls keep the first mode, and the admitted connection is re-fenced with it on
            // every call.
            if (closeMode == null) closeMode = mode;
            if (originalConnection != null) originalConnection.fence(closeMode);
            // Cleanup is finished here only if it was captured with retain set.
            signalingCleanup = retainSignalingUntilTerminal ? originalSignalingCleanup : null;
        }
        try { participant.cancelSignalingWaits(); }
        finally {
            // Runs in finally, so the cleanup is finished even when cancelling signaling waits
            // throws.
            if (signalingCleanup != null) signalingCleanup.finish(true);
        }
    }

    boolean requestConnectionClose() {
        RemoteSessionConnectionContext<C> connection;
        synchronized (this) {
            // Callers must fence first; a connection closed before the fence would miss its close
            // mode.
            if (closeMode == null) throw new IllegalStateException("Fence original runtime before close");
            connection = originalConnection;
        }
        // False when no connection was captured; otherwise the connection's own closeOriginal
        // result.
        return connection != null && connection.closeOriginal();
    }

    /**
     * Snapshot taken under the lock. It holds only flags and counts, with no tokens or route
     * numbers.
     */
    synchronized CleanupFacts cleanupFacts() {
        return new CleanupFacts(closeMode != null, originalGatherer != null, gathererTransferred,
                gathererCloseRequested, gathererCloseReturned, gathererCloseFailed,
                originalConnection != null,
                originalConnection != null && originalConnection.closeRequested(),
                discardedConnections.size(),
                (int) discardedConnections.stream().filter(
                        RemoteSessionConnectionContext::closeRequested).count());
    }

    /**
     * Hides the intent, token and route from logs.
     */
    @Override public String toString() { return "RemoteSessionRuntime[redacted]"; }
}
