/*
 * Computes how many nanoseconds of a server-granted preparation window remain, measuring elapsed
 * time with caller-supplied monotonic nanos rather than the wall clock; a dead, invalid or expired
 * window throws.
 */
package com.dratara.controller;

import java.io.IOException;

/** Monotonic deadline calculation for a preparation lifetime. */
final class WindowsHostPreparationLifetime63 {
    private WindowsHostPreparationLifetime63() {}

    static long remainingNanos(long startedNanos, long nowNanos,
            long serverTimeMillis, long expiresAtMillis, boolean deterministicallyDead)
            throws IOException {
        if (deterministicallyDead || serverTimeMillis < 0L || expiresAtMillis <= serverTimeMillis) {
            throw held();
        }
        long approvedMillis = expiresAtMillis - serverTimeMillis;
        // Windows over 60000 ms are refused. For example, server 1000 and expiry 31000 give 30000
        // ms, which is 3e10 ns; after 1e10 ns elapsed, 2e10 remain.
        if (approvedMillis > 60000L) {
            throw held();
        }
        long approvedNanos = approvedMillis * 1_000_000L;
        long elapsed = nowNanos - startedNanos;
        // Negative elapsed time also throws.
        if (elapsed < 0L || elapsed >= approvedNanos) {
            throw held();
        }
        return approvedNanos - elapsed;
    }

    private static IOException held() {
        return new IOException("Original preparation lifetime is withheld");
    }
}
