/*
 * Waits up to a bounded timeout for readiness by calling an Awaiter in slices of at most 100 ms.
 * Between slices it runs requireCurrent, which may throw to abort, and checks a terminal
 * condition. It returns true only when a slice reports success and the state is still not
 * terminal. A terminal state or an elapsed timeout returns false. The clock can be supplied; the
 * shorter overload uses System.nanoTime.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class RouteAwareReadinessWait {
    private static final long SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(100L);

    private RouteAwareReadinessWait() {
    }

    /**
     * The wait treats a true result as readiness reached within the given nanoseconds.
     */
    interface Awaiter {
        boolean await(long nanos) throws InterruptedException, java.io.IOException;
    }

    static boolean await(long timeout, TimeUnit unit, Runnable requireCurrent,
            BooleanSupplier terminal, Awaiter awaiter)
            throws InterruptedException, java.io.IOException {
        return await(timeout, unit, requireCurrent, terminal, awaiter, System::nanoTime);
    }

    static boolean await(long timeout, TimeUnit unit, Runnable requireCurrent,
            BooleanSupplier terminal, Awaiter awaiter, LongSupplier clock)
            throws InterruptedException, java.io.IOException {
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(requireCurrent, "requireCurrent");
        Objects.requireNonNull(terminal, "terminal");
        Objects.requireNonNull(awaiter, "awaiter");
        Objects.requireNonNull(clock, "clock");
        long totalNanos = unit.toNanos(timeout);
        // Timeouts from zero to fifteen seconds are allowed; TimeUnit.toNanos saturates instead of
        // overflowing, so huge values are still rejected.
        if (timeout < 0L || totalNanos > TimeUnit.SECONDS.toNanos(15L)) {
            throw new IllegalArgumentException(
                    "Readiness wait requires zero to fifteen seconds");
        }
        long start = clock.getAsLong();
        while (true) {
            requireCurrent.run();
            if (terminal.getAsBoolean()) {
                // A terminal state ends the wait with false after one zero-length await call.
                awaiter.await(0L);
                return false;
            }
            long remaining = totalNanos - (clock.getAsLong() - start);
            // Example with a 250 ms timeout: slices of 100, 100 and 50 ms, then the elapsed-time
            // check returns false. A zero timeout still makes one await(0) call before returning
            // false.
            boolean promoted = awaiter.await(Math.min(SLICE_NANOS, Math.max(0L, remaining)));
            requireCurrent.run();
            if (terminal.getAsBoolean()) {
                awaiter.await(0L);
                return false;
            }
            // Readiness counts only after the current-state and terminal checks pass, so a
            // terminal state wins over readiness in the same slice.
            if (promoted) {
                return true;
            }
            if (remaining <= 0L || clock.getAsLong() - start >= totalNanos) {
                return false;
            }
        }
    }
}
