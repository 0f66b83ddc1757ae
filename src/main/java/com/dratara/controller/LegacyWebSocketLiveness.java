/*
 * Watches a bound WebSocket and aborts it when no activity has been recorded for the timeout, or
 * when either of its directions is already closed. One daemon scheduler thread runs check at fixed
 * delays; each run either times out or sends an empty ping, with at most one ping outstanding.
 * Callers report traffic through activity, and a completed ping alone does not refresh the
 * activity time. timeOut and close flip the same closed flag, so only the first acts, and only
 * timeOut aborts the socket and runs onTimeout. awaitLocalCompletion then waits until the
 * scheduler and every ping callback have finished.
 */
package com.dratara.controller;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

/**
 * Detects a silent WebSocket with periodic pings and aborts it once no
 * activity was seen within the timeout.
 */
final class LegacyWebSocketLiveness implements AutoCloseable {

    static final long DEFAULT_PING_MILLIS = 3_000;
    /**
     * Four default ping intervals.
     */
    static final long DEFAULT_TIMEOUT_MILLIS = 12_000;

    private final long timeoutNanos;
    private final Runnable onTimeout;
    private final ScheduledExecutorService scheduler;
    /**
     * Starts at construction; bind refreshes it.
     */
    private final AtomicLong lastActivityNanos =
            new AtomicLong(System.nanoTime());
    private final AtomicBoolean pingInFlight = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile WebSocket socket;
    private volatile Thread schedulerThread;
    private final Object completionMonitor = new Object();
    /**
     * Set on threads inside a ping callback so awaitLocalCompletion can refuse to wait on itself.
     */
    private final ThreadLocal<Boolean> inPingCallback = new ThreadLocal<>();
    /**
     * Pings whose callback has not finished; guarded by completionMonitor.
     */
    private int pendingContinuations;

    LegacyWebSocketLiveness(Runnable onTimeout) {
        this(DEFAULT_PING_MILLIS, DEFAULT_TIMEOUT_MILLIS, onTimeout);
    }

    LegacyWebSocketLiveness(long pingMillis, long timeoutMillis,
                            Runnable onTimeout) {
        // A 10 ms ping needs a timeout of at least 20 ms; the defaults, 3000 and 12000, pass.
        if (pingMillis < 10 || timeoutMillis < pingMillis * 2) {
            throw new IllegalArgumentException(
                    "Invalid WebSocket liveness interval");
        }
        this.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        this.onTimeout = Objects.requireNonNull(onTimeout, "onTimeout");
        this.scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task,
                    "front-support-controller-liveness");
            thread.setDaemon(true);
            schedulerThread = thread;
            return thread;
        });
        // The delay is measured from the end of each run, so with the defaults a silent socket is
        // aborted between 12 s and about 15 s after its last activity.
        scheduler.scheduleWithFixedDelay(
                this::check, pingMillis, pingMillis, TimeUnit.MILLISECONDS);
    }

    void bind(WebSocket socket) {
        if (closed.get() || socket == null) {
            throw new IllegalStateException(
                    "The WebSocket liveness guard is closed");
        }
        if (this.socket != null) {
            throw new IllegalStateException(
                    "The WebSocket liveness guard is already bound");
        }
        this.socket = socket;
        activity();
    }

    void activity() {
        if (!closed.get()) {
            lastActivityNanos.set(System.nanoTime());
        }
    }

    private void check() {
        if (closed.get()) {
            return;
        }
        WebSocket current = socket;
        // Before bind, checks do nothing, so an unbound guard never times out.
        if (current == null) {
            return;
        }
        if (System.nanoTime() - lastActivityNanos.get() >= timeoutNanos) {
            timeOut(current);
            return;
        }
        if (current.isInputClosed() || current.isOutputClosed()) {
            timeOut(current);
            return;
        }
        // Skips this round while the previous ping is still outstanding.
        if (!pingInFlight.compareAndSet(false, true)) {
            return;
        }
        // Registered before sending, so the count covers a callback that runs at once.
        PingContinuation continuation = registerPingContinuation();
        boolean returned = false;
        try {
            CompletableFuture<WebSocket> ping = current.sendPing(
                    ByteBuffer.allocate(0));
            returned = true;
            ping.whenComplete((ignored, error) -> {
                Boolean outer = inPingCallback.get();
                // The previous value is restored afterwards, since a callback on an already
                // completed future runs on the calling thread, which may already be marked.
                inPingCallback.set(Boolean.TRUE);
                try {
                    pingInFlight.set(false);
                    // A failed ping alone is not a timeout; it times out only if the silence has
                    // also reached the timeout.
                    if (error != null && System.nanoTime()
                            - lastActivityNanos.get() >= timeoutNanos) {
                        timeOut(current);
                    }
                } finally {
                    if (outer == null) {
                        inPingCallback.remove();
                    } else {
                        inPingCallback.set(outer);
                    }
                    // Released last, so awaitLocalCompletion only sees a callback once it has
                    // fully finished.
                    continuation.returned();
                }
            });
        } catch (RuntimeException failure) {
            pingInFlight.set(false);
            if (System.nanoTime() - lastActivityNanos.get() >= timeoutNanos) {
                timeOut(current);
            }
        } finally {
            // If sendPing threw, no callback will run, so the count is released here; finished
            // makes a second call a no-op.
            if (!returned) {
                continuation.returned();
            }
        }
    }

    private PingContinuation registerPingContinuation() {
        PingContinuation continuation = new PingContinuation();
        synchronized (completionMonitor) {
            pendingContinuations++;
        }
        return continuation;
    }

    private final class PingContinuation {
        private final AtomicBoolean finished = new AtomicBoolean();

        void returned() {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            synchronized (completionMonitor) {
                pendingContinuations--;
                completionMonitor.notifyAll();
            }
        }
    }

    private void timeOut(WebSocket current) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // shutdown, not shutdownNow, so a check running this is not interrupted; it still cancels
        // the periodic runs.
        scheduler.shutdown();
        try {
            current.abort();
        } finally {
            // Runs even when abort throws.
            onTimeout.run();
        }
    }

    boolean isClosedForTest() {
        return closed.get();
    }

    /**
     * Waits, for at most five seconds, until the scheduler of this closed
     * guard has terminated and every ping continuation has finished.
     *
     * <p>Returns false while the guard is still open or when the timeout
     * runs out. It must not be called on the EDT, on the scheduler thread
     * or from a ping callback.</p>
     */
    boolean awaitLocalCompletion(long timeout, TimeUnit unit)
            throws InterruptedException {
        Objects.requireNonNull(unit, "unit");
        long deadline = unit.toNanos(timeout);
        if (timeout < 0 || deadline > TimeUnit.SECONDS.toNanos(5)) {
            throw new IllegalArgumentException(
                    "Liveness observation requires zero to five seconds");
        }
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Do not wait for liveness completion on the EDT");
        }
        if (Thread.currentThread() == schedulerThread
                || Boolean.TRUE.equals(inPingCallback.get())) {
            throw new IllegalStateException(
                    "Do not wait for this original liveness guard from its own work");
        }
        // Thread.interrupted clears the flag before throwing.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (!closed.get()) {
            return false;
        }
        long start = System.nanoTime();
        if (!scheduler.isTerminated()) {
            long remaining = deadline - (System.nanoTime() - start);
            if (remaining <= 0
                    || !scheduler.awaitTermination(
                            remaining, TimeUnit.NANOSECONDS)) {
                return false;
            }
        }
        // The scheduler has terminated, so no new ping is registered and the count can only fall.
        synchronized (completionMonitor) {
            while (pendingContinuations != 0) {
                long remaining = deadline - (System.nanoTime() - start);
                if (remaining <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(
                        completionMonitor, remaining);
            }
        }
        return true;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // shutdownNow interrupts a running check; close neither aborts the socket nor runs
            // onTimeout.
            scheduler.shutdownNow();
        }
    }
}
