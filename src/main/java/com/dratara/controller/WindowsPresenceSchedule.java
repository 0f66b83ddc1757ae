package com.dratara.controller;

/**
 * Retry timing for host presence and metadata publications: 1, 2, 4 and 8 seconds, then 15
 * seconds, each plus up to a quarter more as jitter, and no retry after six failures.
 */
final class WindowsPresenceSchedule {
    private static final long STOP = -1L;
    private static final long FIRST_MILLIS = 1_000L;
    private static final long MAX_MILLIS = 15_000L;
    private static final int MAX_FAILURES = 6;

    private WindowsPresenceSchedule() {
    }

    /**
     * Returns the delay in milliseconds before the next attempt, or -1 (stop) when the
     * publication was delivered or failures is outside 1..6. The random value picks the jitter.
     */
    static long nextDelay(boolean delivered, int failures, long random) {
        if (delivered || failures < 1 || failures > MAX_FAILURES) return STOP;
        long base = Math.min(MAX_MILLIS, FIRST_MILLIS << (failures - 1));
        return base + Math.floorMod(random, base / 4 + 1);
    }
}
