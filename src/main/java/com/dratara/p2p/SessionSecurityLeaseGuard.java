/*
 * Turns a server lease into a deadline on a monotonic clock and keeps extending it through
 * periodic renewals. accept converts each lease's remaining lifetime into a deadline. A shared
 * timer ticks every second: once the deadline has passed it revokes, and when a renewal is due it
 * sends one to a shared request pool. Closing and revoking are one-way through markClosed. The
 * release is sent at most once and waits until any running renewal returns. start performs the
 * first renewal synchronously before scheduling ticks.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monotonically tracks a server-issued security lease. Server or local clock
 * failure fails closed, and denial cannot be cancelled by a later event.
 */
public final class SessionSecurityLeaseGuard implements AutoCloseable {
    public interface Remote {
        SessionSecurityLease renew(SessionSecurityLease lease) throws Exception;
        void release(SessionSecurityLease lease) throws Exception;
    }

    public static final class Denied extends IOException {
        public Denied() {
            super("Session security authorization is no longer available");
        }
    }

    /**
     * Interval between renewals after each accepted lease.
     */
    private static final long RENEW_MILLIS = 30_000;
    /**
     * One scheduler thread shared by every guard, so a slow tick delays the others.
     */
    private static final java.util.concurrent.ScheduledExecutorService TIMER =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "front-support-security-deadlines");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Shared by renewals and releases: four threads and sixteen queued tasks, after which execute
     * throws.
     */
    private static final java.util.concurrent.ThreadPoolExecutor REQUESTS =
            new java.util.concurrent.ThreadPoolExecutor(
                    4, 4, 30, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(16),
                    task -> {
                        Thread thread = new Thread(task, "front-support-security-renewal");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs only the revoked callbacks, so they never run on the timer thread.
     */
    private static final java.util.concurrent.ThreadPoolExecutor CLEANUP =
            new java.util.concurrent.ThreadPoolExecutor(
                    4, 4, 30, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(16),
                    task -> {
                        Thread thread = new Thread(task, "front-support-security-cleanup");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());

    static {
        // Idle threads in both pools exit after 30 seconds.
        REQUESTS.allowCoreThreadTimeOut(true);
        CLEANUP.allowCoreThreadTimeOut(true);
    }

    private final SessionSecurityLease binding;
    private final Remote remote;
    private final Runnable revoked;
    private final java.util.function.LongSupplier monotonic;
    private final java.util.function.LongSupplier wall;
    /**
     * The anchors are taken together. The wall-time estimate is anchorWall plus the monotonic time
     * elapsed since anchorMonotonic.
     */
    private final long anchorMonotonic;
    private final long anchorWall;
    /**
     * Makes sure the release is queued at most once.
     */
    private final AtomicBoolean releaseQueued = new AtomicBoolean();
    private volatile boolean closed;
    private volatile boolean initialized;
    /**
     * In monotonic units. The supplier must count milliseconds, because lease lifetimes are added
     * to it directly.
     */
    private volatile long deadline;
    private volatile long nextRenewal;
    /**
     * Guarded by the monitor, like renewing.
     */
    private long lastExpiresAt;
    private boolean renewing;
    private volatile java.util.concurrent.ScheduledFuture<?> timer;

    /** Starts deadline tracking only after its first server authorization. */
    public static SessionSecurityLeaseGuard start(
            SessionSecurityLease initial, Remote remote, Runnable revoked,
            java.util.function.LongSupplier monotonic
    ) throws Exception {
        SessionSecurityLeaseGuard guard = new SessionSecurityLeaseGuard(initial, remote,
                revoked, monotonic, System::currentTimeMillis);
        synchronized (guard) {
            // Defer the release on close until the initial renewal has returned.
            guard.renewing = true;
        }
        try {
            // Denied from accept, or any failure from renew, closes the guard and propagates.
            guard.accept(remote.renew(initial));
        } catch (Exception error) {
            guard.close();
            throw error;
        } finally {
            // Queues the release if the guard was closed in the meantime.
            guard.renewalFinished();
        }
        // The first tick comes one second after the initial lease is accepted.
        guard.timer = TIMER.scheduleAtFixedRate(guard::tick, 1, 1,
                java.util.concurrent.TimeUnit.SECONDS);
        // A close before timer was assigned found nothing to cancel, so the timer is cancelled
        // here.
        if (guard.closed) {
            guard.cancelTimer();
        }
        return guard;
    }

    public SessionSecurityLeaseGuard(
            SessionSecurityLease initial, Remote remote, Runnable revoked,
            java.util.function.LongSupplier monotonic,
            java.util.function.LongSupplier wall
    ) {
        if (initial == null || remote == null || revoked == null || monotonic == null
                || wall == null) {
            throw new IllegalArgumentException("Security guard arguments required");
        }
        this.binding = initial;
        this.remote = remote;
        this.revoked = revoked;
        this.monotonic = monotonic;
        this.wall = wall;
        this.anchorMonotonic = monotonic.getAsLong();
        this.anchorWall = wall.getAsLong();
        // The initial lease must already be valid at the construction wall time, or
        // IllegalArgumentException is thrown.
        initial.remainingAt(anchorWall);
    }

    public synchronized void accept(SessionSecurityLease lease) throws Denied {
        // A different id, account, device, key, nonce or version is denied.
        if (closed || lease == null || !binding.sameBinding(lease)) {
            throw new Denied();
        }
        long now = monotonic.getAsLong();
        // Once expired, no late server response can resurrect the relationship.
        if (initialized && !authorizedAt(now)) {
            throw new Denied();
        }
        try {
            // A monotonic clock behind its anchor is rejected.
            long elapsed = Math.subtractExact(now, anchorMonotonic);
            if (elapsed < 0) {
                throw new IllegalArgumentException("Elapsed clock moved backwards");
            }
            // The larger of the real wall clock and the anchor-based estimate is used, so a wall
            // clock set backwards cannot add lifetime. For example, anchorWall=1,000,000,
            // elapsed=10,000 and a wall reading of 900,000 give 1,010,000. An expiry of 1,200,000
            // then leaves 190,000 ms.
            long next = Math.addExact(now, lease.remainingAt(
                    Math.max(wall.getAsLong(), Math.addExact(anchorWall, elapsed))));
            // A lease that does not extend the last expiry can only shorten the deadline.
            if (initialized && lease.expiresAt() <= lastExpiresAt) {
                next = Math.min(deadline, next);
            }
            deadline = next;
            lastExpiresAt = Math.max(lastExpiresAt, lease.expiresAt());
            // Renewal becomes due 30 seconds after every accepted lease.
            nextRenewal = Math.addExact(now, RENEW_MILLIS);
            initialized = true;
        } catch (RuntimeException error) {
            // Overflow and lifetime rejections also become Denied.
            throw new Denied();
        }
    }

    private boolean authorizedAt(long now) {
        // Times before the anchor are never authorized.
        return !closed && initialized && now >= anchorMonotonic && now < deadline;
    }

    public boolean isAuthorized() {
        return authorizedAt(monotonic.getAsLong());
    }

    /** Renews the lease when due, or revokes once the deadline has passed. */
    public void tick() {
        boolean expired;
        synchronized (this) {
            if (closed) {
                return;
            }
            // Expiry is checked before renewal, so a passed deadline revokes even while a renewal
            // is in flight.
            expired = !authorizedAt(monotonic.getAsLong());
            // Nothing to do while the renewal is not yet due or one is already running.
            if (!expired && (monotonic.getAsLong() < nextRenewal || renewing)) {
                return;
            }
            if (!expired) {
                // Only one renewal runs at a time.
                renewing = true;
            }
        }
        if (expired) {
            revoke();
            return;
        }
        try {
            REQUESTS.execute(() -> {
                try {
                    // A close after queuing skips the remote call; the finally block still runs.
                    if (!closed) {
                        accept(remote.renew(binding));
                    }
                } catch (Denied denial) {
                    revoke();
                } catch (Exception retryable) {
                    synchronized (this) {
                        nextRenewal = monotonic.getAsLong() + RENEW_MILLIS;
                    }
                } finally {
                    // Clears renewing and queues the release if the guard was closed meanwhile.
                    renewalFinished();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException saturated) {
            // Retry later.
            synchronized (this) {
                // A full pool postpones the attempt by one renewal interval.
                nextRenewal = monotonic.getAsLong() + RENEW_MILLIS;
            }
            renewalFinished();
        }
    }

    private void renewalFinished() {
        boolean queueRelease;
        synchronized (this) {
            renewing = false;
            queueRelease = closed;
        }
        if (queueRelease) {
            queueRelease();
        }
    }

    private void revoke() {
        // Only the first close or revoke continues; later calls return here.
        if (!markClosed()) {
            return;
        }
        cancelTimer();
        releaseIfQuiescent();
        try {
            CLEANUP.execute(revoked);
        } catch (java.util.concurrent.RejectedExecutionException saturated) {
            // The revocation callback is skipped when the cleanup pool is full.
        }
    }

    @Override
    public void close() {
        // Unlike revoke, close does not run the revoked callback.
        if (!markClosed()) {
            return;
        }
        cancelTimer();
        releaseIfQuiescent();
    }

    private synchronized boolean markClosed() {
        if (closed) {
            return false;
        }
        closed = true;
        return true;
    }

    private void cancelTimer() {
        // Null until start schedules it.
        java.util.concurrent.ScheduledFuture<?> currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.cancel(false);
        }
    }

    private void releaseIfQuiescent() {
        synchronized (this) {
            // A running renewal queues the release when it finishes.
            if (renewing) {
                return;
            }
        }
        queueRelease();
    }

    private void queueRelease() {
        if (!releaseQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            REQUESTS.execute(() -> {
                try {
                    // The release always carries the initial binding lease.
                    remote.release(binding);
                } catch (Exception ignored) {
                    // Release is best effort.
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException saturated) {
            // The release is skipped when the request pool is full.
        }
    }
}
