package com.dratara.controller;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Reports a failure to the denial latch, then closes the backend. A cleanup
 * failure is reported too and attached as suppressed (at most eight). Errors
 * are rethrown; otherwise the result is always {@code false}.
 */
final class WindowsManualGuardFailure63 {
    private WindowsManualGuardFailure63() {
    }

    static boolean deny(
            Throwable failure,
            Runnable closeBackend,
            Consumer<Throwable> latchDenial) {
        Objects.requireNonNull(failure);
        Objects.requireNonNull(closeBackend);
        Objects.requireNonNull(latchDenial);
        try {
            latchDenial.accept(failure);
            try {
                closeBackend.run();
            } catch (Throwable cleanup) {
                try {
                    // The same throwable is not reported twice. Suppressed entries are capped at
                    // eight so repeated cleanup failures cannot grow the list without limit.
                    if (cleanup != failure) {
                        latchDenial.accept(cleanup);
                        if (failure.getSuppressed().length < 8) {
                            failure.addSuppressed(cleanup);
                        }
                    }
                } finally {
                    // An Error in the original failure takes precedence over one thrown by
                    // cleanup.
                    if (failure instanceof Error error) {
                        throw error;
                    }
                    if (cleanup instanceof Error error) {
                        throw error;
                    }
                }
            }
            return false;
        } finally {
            // An Error failure is rethrown even if the latch or the close threw, replacing their
            // exception.
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }
}
