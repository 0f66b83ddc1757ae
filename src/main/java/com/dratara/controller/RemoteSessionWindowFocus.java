/*
 * Brings a session window forward on the Swing event thread. A non-null preferred window takes the
 * place of the base window. Each step runs through a Scope whose retirement is permanent: a false
 * guard result, or an exception from the guard or from an action, retires it. The exception still
 * propagates to the caller of restore.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/// Restores a session window through show, normalize, front and focus steps. The presentation
/// guard is checked before and after each step; once it fails, the chain stops.
final class RemoteSessionWindowFocus {

    interface Actions<W> {
        void show(W window);
        void normalize(W window);
        void front(W window);
        void requestFocus(W window);
    }

    private static final class Scope {
        private final BooleanSupplier originalCurrent;
        private boolean retired;

        private Scope(BooleanSupplier originalCurrent) {
            this.originalCurrent = originalCurrent;
        }

        private boolean current() {
            // Once retired, the scope stays retired and the guard is not called again.
            if (retired) return false;
            try {
                if (!originalCurrent.getAsBoolean()) retired = true;
                return !retired;
            } catch (RuntimeException | Error failure) {
                retired = true;
                throw failure;
            }
        }

        private boolean step(Runnable action) {
            if (!current()) return false;
            try {
                action.run();
            } catch (RuntimeException | Error failure) {
                retired = true;
                throw failure;
            }
            // Checking again after the action lets a guard that turns false mid-chain stop the
            // remaining steps.
            return current();
        }
    }

    static <W> boolean restore(W original, W preferred, BooleanSupplier originalCurrent,
            Actions<W> actions) {
        // Every step touches Swing windows, so calls off the event thread are refused.
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Session window focus requires EDT ownership");
        Objects.requireNonNull(original, "original base window");
        Objects.requireNonNull(originalCurrent, "original presentation owner");
        Objects.requireNonNull(actions, "original window operations");
        // With no preferred window, the base window is restored.
        W window = preferred == null ? original : preferred;
        Scope scope = new Scope(originalCurrent);
        return scope.step(() -> actions.show(window))
                && scope.step(() -> actions.normalize(window))
                && scope.step(() -> actions.front(window))
                && scope.step(() -> actions.requestFocus(window));
    }

    /**
     * Joins the application name and target with a middle dot, for example "App · host". A null
     * part throws.
     */
    static String title(String applicationName, String target) {
        return Objects.requireNonNull(applicationName) + " \u00b7 "
                + Objects.requireNonNull(target);
    }

    /**
     * Static helpers only, so there are no instances.
     */
    private RemoteSessionWindowFocus() {}
}
