/*
 * Runs a transport shutdown at most once and exposes its result as a read-only completion stage.
 * The first call to finish claims the run; for a closable transport it starts the asynchronous
 * close and mirrors that stage's completion into the shared outcome, and if starting throws an
 * Exception or yields null it falls back to the synchronous close. Later calls return at once, so
 * the outcome reflects only the first call.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs transport shutdown once. When requested, the original close completion decides the outcome;
 * if it cannot be started or returns null, a direct close is used instead.
 */
final class SignalingSessionCleanup {

    @FunctionalInterface
    interface Close { void run() throws Exception; }

    @FunctionalInterface
    interface StartClose { CompletionStage<Void> run() throws Exception; }

    private final Close close;
    private final StartClose startClose;
    private final AtomicBoolean started = new AtomicBoolean();
    private final CompletableFuture<Void> outcome = new CompletableFuture<>();

    SignalingSessionCleanup(Close close, StartClose startClose) {
        this.close = Objects.requireNonNull(close);
        this.startClose = Objects.requireNonNull(startClose);
    }

    void finish(boolean transportClosable) {
        // compareAndSet lets exactly one of several concurrent calls proceed; the rest return
        // without waiting for any close.
        if (!started.compareAndSet(false, true)) return;
        if (transportClosable) {
            CompletionStage<Void> originalClose = null;
            try {
                // A null stage becomes a NullPointerException, caught below, so originalClose
                // stays null and the direct close runs instead.
                originalClose = Objects.requireNonNull(startClose.run(), "Original close completion");
            } catch (Exception ignored) {
                // Fall back to a direct close when the original close cannot be started.
            } catch (Error error) {
                // Errors are recorded in the outcome before being rethrown, so callers observing
                // outcome still see it complete.
                outcome.completeExceptionally(error);
                throw error;
            }
            if (originalClose != null) {
                try {
                    // The outcome completes whenever the original stage does, possibly on another
                    // thread; no direct close runs on this path.
                    originalClose.whenComplete((value, failure) -> {
                        if (failure == null) outcome.complete(null);
                        else outcome.completeExceptionally(failure);
                    });
                } catch (RuntimeException failure) {
                    // If registering the callback throws, the outcome fails with that exception
                    // and the return below skips the direct close.
                    outcome.completeExceptionally(failure);
                } catch (Error error) {
                    outcome.completeExceptionally(error);
                    throw error;
                }
                return;
            }
        }
        // Reached when transportClosable is false or the original close could not be started.
        try {
            close.run();
            outcome.complete(null);
        } catch (Exception failure) {
            outcome.completeExceptionally(failure);
        } catch (Error error) {
            outcome.completeExceptionally(error);
            throw error;
        }
    }

    CompletionStage<Void> outcome() {
        // The minimal stage lets callers observe the shared future but not complete it themselves.
        return outcome.minimalCompletionStage();
    }
}
