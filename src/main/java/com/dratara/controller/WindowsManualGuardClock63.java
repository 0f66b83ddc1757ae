package com.dratara.controller;

import java.io.IOException;

/**
 * Finite denial clock for one guarded manual check.
 *
 * <p>Remaining time is the minimum of the remaining wall-clock span,
 * remaining monotonic span anchored to the accepted origin, and remaining
 * monotonic span independently anchored to local admission. Backward wall or
 * monotonic movement therefore cannot revive the guard. Every accessor locks the
 * adapter, so the admitted and last-observed facts change only after the same
 * observation has passed every expiry comparison.
 *
 * <p>After any failure the first error is latched and rethrown by every later
 * call; there is no renewal after backward movement.
 */
final class WindowsManualGuardClock63 implements AutoCloseable {
    private static final long MAX_WINDOW_MS = 15_000L;
    /**
     * Upper bound on the origin wall time; the constructor rejects anything above it.
     */
    private static final long MAX_WALL_MS = 9_007_199_254_725_991L;

    private final long expires;
    private final long originWall;
    private final long originNanos;
    private final long admittedWall;
    private final long admittedNanos;
    private long lastNanos;
    private long lastWall;
    private IOException first;
    private boolean closed;

    WindowsManualGuardClock63(
            long expiresWallMs,
            long expiresOriginNanos,
            long actualOriginWallMs,
            long admittedMonotonicNanos,
            long admittedWallMs) throws IOException {
        expires = expiresWallMs;
        originNanos = expiresOriginNanos;
        originWall = actualOriginWallMs;
        admittedNanos = admittedMonotonicNanos;
        admittedWall = admittedWallMs;
        lastNanos = admittedMonotonicNanos;
        lastWall = admittedWallMs;
        // Rejects a window that is empty or longer than 15 s, and an admission that precedes the
        // origin on either clock. The 15 s cap also keeps the millisecond-to-nanosecond products
        // in remaining within long range.
        if (actualOriginWallMs < 1
                || actualOriginWallMs > MAX_WALL_MS
                || expiresWallMs <= actualOriginWallMs
                || expiresWallMs - actualOriginWallMs > MAX_WINDOW_MS
                || admittedWallMs < actualOriginWallMs
                || admittedMonotonicNanos - expiresOriginNanos < 0) {
            throw unavailable();
        }
        // Checks the admission instant itself, so a guard that has already expired fails
        // construction.
        remaining(
                admittedMonotonicNanos,
                admittedWallMs,
                admittedMonotonicNanos);
    }

    /**
     * Samples the monotonic clock on both sides of the wall clock.
     */
    synchronized long remainingNow() throws IOException {
        // Reading nanoTime on both sides of the wall read ensures the end sample is not earlier
        // than the start sample.
        return remaining(
                System.nanoTime(),
                System.currentTimeMillis(),
                System.nanoTime());
    }

    /**
     * Returns the remaining milliseconds: the minimum of the wall span and both
     * monotonic spans rounded up. If anything has reached zero, moved backward,
     * or is inconsistent, the first failure is latched and rethrown forever.
     */
    synchronized long remaining(long nowNanos, long nowWall, long sampleEndNanos)
            throws IOException {
        if (first != null) {
            throw first;
        }
        // Nanosecond values are compared by difference because nanoTime may wrap. Any backward
        // step, or closing, latches a permanent failure.
        if (closed
                || nowNanos - lastNanos < 0
                || sampleEndNanos - nowNanos < 0
                || nowWall < lastWall
                || nowWall < admittedWall
                || sampleEndNanos - originNanos < 0
                || sampleEndNanos - admittedNanos < 0) {
            throw remember();
        }
        var wall = expires - nowWall;
        // Example: a 10 s window with 4.2 s elapsed since the origin leaves 5_800_000_000 ns.
        var originMonotonic = (expires - originWall) * 1_000_000L
                - (sampleEndNanos - originNanos);
        // Measured from local admission and capped at the maximum window, so it holds even if the
        // origin nanos came from elsewhere.
        var admissionMonotonic = Math.min(
                        MAX_WINDOW_MS,
                        expires - admittedWall) * 1_000_000L
                - (sampleEndNanos - admittedNanos);
        if (wall <= 0
                || originMonotonic <= 0
                || admissionMonotonic <= 0) {
            throw remember();
        }
        // The last-observed values advance only after every expiry check passes, so a rejected
        // sample never moves them.
        lastNanos = sampleEndNanos;
        lastWall = nowWall;
        // Monotonic spans are rounded up to milliseconds, so 1_500_001 ns becomes 2 ms and any
        // positive remainder stays at least 1.
        return Math.min(
                wall,
                Math.min(
                        (originMonotonic + 999_999L) / 1_000_000L,
                        (admissionMonotonic + 999_999L) / 1_000_000L));
    }

    private IOException remember() {
        if (first == null) {
            first = unavailable();
        }
        return first;
    }

    private static IOException unavailable() {
        return new IOException(
                "Original finite manual guard is unavailable");
    }

    @Override
    public synchronized void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "ManualGuardClock63[finite-denial-only]";
    }
}
