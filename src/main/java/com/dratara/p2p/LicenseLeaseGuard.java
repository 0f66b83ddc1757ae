package com.dratara.p2p;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * Monotonically tracks a server-issued licence lease, as {@link SessionSecurityLeaseGuard} tracks the
 * security lease. Server or local clock failure fails closed, and denial cannot be cancelled by a
 * later event.
 */
public final class LicenseLeaseGuard implements AutoCloseable {
    public interface Remote {
        LicenseLease renew(LicenseLease current) throws Exception;
        void release(LicenseLease current) throws Exception;
    }

    public static final class Denied extends IOException {
        public Denied() {
            super("The Host license is no longer available");
        }
    }

    /** Renewal is attempted 30 s after the last accepted lease or failed attempt. */
    private static final long RENEW_MILLIS = 30_000;
    /** One daemon timer thread, shared by all guards, ticks each of them once per second. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "front-support-license-deadlines");
        thread.setDaemon(true);
        return thread;
    });
    /** Renewals and releases share four threads and 16 queued tasks; rejection never blocks the timer. */
    private static final ThreadPoolExecutor REQUESTS = pool("front-support-license-renewal");
    private static final ThreadPoolExecutor CLEANUP = pool("front-support-license-cleanup");

    private final LicenseLease binding;
    private final Remote remote;
    private final Runnable revoked;
    private final LongSupplier monotonic;
    private final LongSupplier wall;
    private final long anchorMonotonic;
    private final long anchorWall;
    private final AtomicBoolean releaseQueued = new AtomicBoolean();
    private volatile boolean closed;
    private volatile boolean initialized;
    private volatile long deadline;
    private volatile long nextRenewal;
    /** lastExpiresAt and renewing are only accessed while holding this guard's monitor. */
    private long lastExpiresAt;
    private boolean renewing;
    private volatile ScheduledFuture<?> timer;

    /** Starts deadline tracking only after its first server renewal is accepted. */
    public static LicenseLeaseGuard start(
            LicenseLease initial, Remote remote, Runnable revoked, LongSupplier monotonic
    ) throws Exception {
        LicenseLeaseGuard guard = new LicenseLeaseGuard(initial, remote, revoked, monotonic,
                System::currentTimeMillis);
        synchronized (guard) {
            // Defers the release on close until the initial renewal has returned.
            guard.renewing = true;
        }
        try {
            guard.accept(remote.renew(initial));
        } catch (Exception error) {
            guard.close();
            throw error;
        } finally {
            guard.renewalFinished();
        }
        // timer is written before closed is read, so a concurrent close either cancels it or is seen here.
        guard.timer = TIMER.scheduleAtFixedRate(guard::tick, 1, 1, TimeUnit.SECONDS);
        if (guard.closed) guard.cancelTimer();
        return guard;
    }

    public LicenseLeaseGuard(
            LicenseLease initial, Remote remote, Runnable revoked, LongSupplier monotonic, LongSupplier wall
    ) {
        if (initial == null || remote == null || revoked == null || monotonic == null || wall == null) {
            throw new IllegalArgumentException("License guard arguments required");
        }
        this.binding = initial;
        this.remote = remote;
        this.revoked = revoked;
        this.monotonic = monotonic;
        this.wall = wall;
        this.anchorMonotonic = monotonic.getAsLong();
        this.anchorWall = wall.getAsLong();
        // Throws IllegalArgumentException when the initial lease is expired or too far ahead.
        initial.remainingAt(anchorWall);
    }

    public synchronized void accept(LicenseLease lease) throws Denied {
        if (closed || lease == null || !binding.sameBinding(lease)) throw new Denied();
        long now = monotonic.getAsLong();
        // Once expired, no late server response can resurrect the licence.
        if (initialized && !authorizedAt(now)) throw new Denied();
        try {
            long elapsed = Math.subtractExact(now, anchorMonotonic);
            if (elapsed < 0) throw new IllegalArgumentException("Elapsed clock moved backwards");
            // Wall time is taken as at least anchorWall + elapsed, so a wall clock set backwards
            // cannot lengthen the lease.
            long next = Math.addExact(now, lease.remainingAt(
                    Math.max(wall.getAsLong(), Math.addExact(anchorWall, elapsed))));
            // A lease that does not extend the last expiry can only shorten the deadline.
            if (initialized && lease.expiresAt() <= lastExpiresAt) next = Math.min(deadline, next);
            deadline = next;
            lastExpiresAt = Math.max(lastExpiresAt, lease.expiresAt());
            nextRenewal = Math.addExact(now, RENEW_MILLIS);
            initialized = true;
        } catch (RuntimeException error) {
            // Overflow or an out-of-range lifetime also counts as denial.
            throw new Denied();
        }
    }

    private boolean authorizedAt(long now) {
        return !closed && initialized && now >= anchorMonotonic && now < deadline;
    }

    public boolean isAuthorized() {
        return authorizedAt(monotonic.getAsLong());
    }

    /** Renews the lease when due, or revokes once the deadline has passed. */
    public void tick() {
        boolean expired;
        synchronized (this) {
            if (closed) return;
            expired = !authorizedAt(monotonic.getAsLong());
            // A renewal already in flight suppresses another.
            if (!expired && (monotonic.getAsLong() < nextRenewal || renewing)) return;
            if (!expired) renewing = true;
        }
        if (expired) {
            revoke();
            return;
        }
        try {
            REQUESTS.execute(() -> {
                try {
                    if (!closed) accept(remote.renew(binding));
                } catch (Denied denial) {
                    revoke();
                } catch (Exception retryable) {
                    // The deadline stays, so repeated failures end in revocation once it passes.
                    synchronized (this) {
                        nextRenewal = monotonic.getAsLong() + RENEW_MILLIS;
                    }
                } finally {
                    renewalFinished();
                }
            });
        } catch (RejectedExecutionException saturated) {
            synchronized (this) {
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
        if (queueRelease) queueRelease();
    }

    /** close and revoke together run at most once; the revoked callback runs on a cleanup thread. */
    private void revoke() {
        if (!markClosed()) return;
        cancelTimer();
        releaseIfQuiescent();
        try {
            CLEANUP.execute(revoked);
        } catch (RejectedExecutionException saturated) {
            // The revocation callback is skipped when the cleanup pool is full.
        }
    }

    @Override
    public void close() {
        if (!markClosed()) return;
        cancelTimer();
        releaseIfQuiescent();
    }

    private synchronized boolean markClosed() {
        if (closed) return false;
        closed = true;
        return true;
    }

    private void cancelTimer() {
        ScheduledFuture<?> currentTimer = timer;
        if (currentTimer != null) currentTimer.cancel(false);
    }

    private void releaseIfQuiescent() {
        synchronized (this) {
            // A running renewal queues the release when it finishes.
            if (renewing) return;
        }
        queueRelease();
    }

    /** At most one release request is made per guard. */
    private void queueRelease() {
        if (!releaseQueued.compareAndSet(false, true)) return;
        try {
            REQUESTS.execute(() -> {
                try {
                    remote.release(binding);
                } catch (Exception ignored) {
                    // Release is best effort.
                }
            });
        } catch (RejectedExecutionException saturated) {
            // The release is skipped when the request pool is full.
        }
    }

    /** Four daemon threads and 16 queued tasks; idle threads exit after 30 s. */
    private static ThreadPoolExecutor pool(String name) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(16), task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
