/*
 * Lets only the newest read's completion clear the pending state, with 0 meaning nothing pending.
 */
package com.dratara.controller;

/** Tracks the latest started read generation and whether it is still pending. */
final class DeviceDirectoryRefresh63 {
    private long latestStarted;
    private long pending;

    void began(long generation) {
        if (generation <= 0 || generation <= latestStarted) throw new IllegalArgumentException(
            "A fresh original read generation is required");
        latestStarted = generation;
        pending = generation;
    }

    boolean pending() { return pending != 0L; }

    boolean settled(long generation) {
        // Stale or repeated results return false: after began(5), settled(4) leaves 5 pending, and
        // settled(5) clears it once.
        if (pending == 0L || generation != pending) return false;
        pending = 0L; return true;
    }
}
