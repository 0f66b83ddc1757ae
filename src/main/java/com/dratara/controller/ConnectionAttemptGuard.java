package com.dratara.controller;

import java.util.concurrent.atomic.AtomicLong;

/** Advances the attempt counter only if it still holds the observed value. */
final class ConnectionAttemptGuard {
    private ConnectionAttemptGuard() {
    }

    /**
     * Returns false when another caller already advanced the counter, so only one invalidation
     * wins.
     */
    static boolean invalidate(AtomicLong attempt, long observed) {
        return attempt.compareAndSet(observed, observed + 1);
    }
}
