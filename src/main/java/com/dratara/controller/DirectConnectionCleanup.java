/*
 * Runs four shutdown steps in a fixed order: peer, session, signaling, then surface. Each step is
 * attempted even when earlier ones fail. Afterwards one failure is rethrown, and the others are
 * attached to it as suppressed.
 */
package com.dratara.controller;

final class DirectConnectionCleanup {
    private DirectConnectionCleanup() {
    }

    static void run(Runnable closePeer, Runnable closeSession, Runnable closeSignaling,
            Runnable quietSurface) {
        Runnable[] steps = {closePeer, closeSession, closeSignaling, quietSurface};
        Throwable[] failures = new Throwable[steps.length];
        // A null step raises NullPointerException, which is recorded like any other failure.
        for (int i = 0; i < steps.length; i++) {
            try {
                steps[i].run();
            } catch (RuntimeException | Error exception) {
                failures[i] = exception;
            }
        }
        // The first failure wins unless a later one is an Error. For example, an
        // IllegalStateException from step 1 and an AssertionError from step 3 throw the
        // AssertionError with the exception suppressed.
        Throwable primary = null;
        for (Throwable failure : failures) {
            if (failure == null) continue;
            // An Error takes precedence over an earlier runtime exception.
            if (primary == null || (!(primary instanceof Error) && failure instanceof Error))
                primary = failure;
        }
        if (primary == null) return;
        for (int i = 0; i < failures.length; i++) {
            Throwable failure = failures[i];
            // The primary itself is skipped because addSuppressed rejects self-suppression. A
            // throwable instance shared by several steps is attached only once.
            if (failure == null || failure == primary) continue;
            boolean duplicate = false;
            for (int previous = 0; previous < i; previous++) {
                if (failures[previous] == failure) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) primary.addSuppressed(failure);
        }
        if (primary instanceof Error error) throw error;
        throw (RuntimeException) primary;
    }
}
