package com.dratara.controller;

import java.util.HashSet;
import java.util.Set;

/// Event-edge helpers for the independent remote-session surface.
final class RemoteSessionWindowEvents {

    /// Run both actions; the second runs even when the first fails, and failures are combined.
    static Throwable collect(Runnable first, Runnable second) {
        Throwable failure = null;
        // Only unchecked failures are caught, so the second action is always attempted.
        try { first.run(); } catch (RuntimeException | Error error) { failure = error; }
        try { second.run(); } catch (RuntimeException | Error error) { failure = retain(failure, error); }
        return failure;
    }

    /// Prefer an Error as the primary failure and attach the other failure as suppressed once.
    static Throwable retain(Throwable primary, Throwable suppressed) {
        if (primary == null) return suppressed;
        if (suppressed == null || primary == suppressed) return primary;
        // An Error outranks other failures. For example, an IllegalStateException first and an
        // OutOfMemoryError second returns the Error with the exception attached as suppressed.
        Throwable root = suppressed instanceof Error && !(primary instanceof Error)
                ? suppressed : primary;
        Throwable sibling = root == suppressed ? primary : suppressed;
        boolean recorded = false;
        // Scanning stops the same sibling from being attached twice when the same pair is passed
        // again.
        for (Throwable previous : root.getSuppressed()) recorded |= previous == sibling;
        if (!recorded) root.addSuppressed(sibling);
        return root;
    }

    static boolean hasParentExitFailure63(Throwable outboundClose, Throwable fileClose, Throwable registration) {
        // True when any of the three steps failed.
        return outboundClose != null || fileClose != null || registration != null;
    }

    /// Monotonic route generation; a generation not newer than the observed one is rejected.
    static final class Routes {
        private long observed;
        Routes(long initial) {
            if (initial < 0L) throw new IllegalArgumentException("Invalid route generation");
            observed = initial;
        }
        boolean advance(long adopted) {
            if (adopted < 0L) throw new IllegalArgumentException("Invalid route generation");
            // An equal generation is also rejected, so replaying the current one returns false.
            if (adopted <= observed) return false;
            observed = adopted;
            return true;
        }
    }

    /// Pending reconnect attempts, each identified by a fresh sequence number.
    static final class Reconnects {
        private long sequence;
        private final Set<Long> pending = new HashSet<>();

        long begin() {
            // Stops before overflow. The sequence starts at zero, so the first attempt is 1, and
            // current rejects zero and negatives.
            if (sequence == Long.MAX_VALUE) throw new IllegalStateException("Reconnect sequence exhausted");
            long attempt = ++sequence;
            pending.add(attempt);
            return attempt;
        }
        boolean current(long attempt) { return attempt > 0L && pending.contains(attempt); }
        /**
         * Completing an unknown or finished attempt does nothing.
         */
        void complete(long attempt) { pending.remove(attempt); }
        void clear() { pending.clear(); }
    }

    private RemoteSessionWindowEvents() {}
}
