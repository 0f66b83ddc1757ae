/*
 * Records a one-time stop request: the first request63 blocks positive effects and stores a capped
 * deadline, and later calls throw while the stop stays in place.
 */
package com.dratara.controller;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class WindowsRegisteredStopLatch63 {
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final AtomicBoolean attempted = new AtomicBoolean();
    private volatile long originalDeadline;
    private volatile boolean deadlineRecorded;

    boolean positiveEffectsAllowed63() { return !stopped.get(); }

    boolean attempted63() { return deadlineRecorded; }

    long originalDeadline63() { return originalDeadline; }

    void request63(long deadline) {
        // Set before the once-only check, so even a rejected repeat call leaves effects blocked.
        stopped.set(true);
        if (!attempted.compareAndSet(false, true)) {
            throw new IllegalStateException("Original registered Stop is already retained");
        }
        // Caps the deadline at 30 seconds from now.
        originalDeadline = Math.min(deadline, System.nanoTime() + TimeUnit.SECONDS.toNanos(30));
        // Written after originalDeadline so a reader seeing attempted63 true also sees the stored
        // deadline.
        deadlineRecorded = true;
    }
}
