package com.dratara.p2p;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The canonical form of a manual connection password, and the limit on checking one. */
public final class ManualPassword62 {
    private ManualPassword62() {
    }

    /**
     * Removes spaces and '-' and returns the canonical password: six digits, twelve characters from
     * the set without I, O, i, o, 0 and 1, or 32 hex digits (the forms OutboundConnectionIntent
     * sends). Anything else throws IllegalArgumentException.
     */
    public static String normalize(String raw) {
        String value = raw == null ? "" : raw.replace(" ", "").replace("-", "");
        if (!value.matches("[0-9]{6}|[A-HJ-NP-Za-hj-np-z2-9]{12}|[0-9A-Fa-f]{32}")) {
            throw new IllegalArgumentException("Manual password is not in a canonical form");
        }
        return value;
    }

    /** Allows at most five password checks per device and account in any 60-second window. */
    public static final class Limiter {
        private static final int CHECKS = 5;
        private static final long WINDOW_NANOS = TimeUnit.SECONDS.toNanos(60);
        private final Map<List<String>, ArrayDeque<Long>> checks = new HashMap<>();

        /** Counts one check at {@code nowNanos} (System.nanoTime) and tells whether it may run. */
        public synchronized boolean allow(String deviceId, String accountId, long nowNanos) {
            // Checks older than the window are forgotten, and so are keys left with none.
            checks.values().removeIf(times -> {
                while (!times.isEmpty() && nowNanos - times.peekFirst() >= WINDOW_NANOS) times.pollFirst();
                return times.isEmpty();
            });
            ArrayDeque<Long> times = checks.computeIfAbsent(List.of(deviceId, accountId), key -> new ArrayDeque<>());
            if (times.size() >= CHECKS) return false;
            times.addLast(nowNanos);
            return true;
        }
    }
}
