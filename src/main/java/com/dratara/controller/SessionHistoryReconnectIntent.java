/*
 * Turns a saved session-history row into a same-device connection intent on the EDT, or returns
 * null when the row has no type, the fresh policy is missing a mode or is denied, a required
 * confirmation is declined, or the original context stops holding. One Gate instance re-checks the
 * caller's context before and after each confirmation prompt and after the intent is built. Once
 * any check fails, throws or re-enters, the gate stays retired.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;

/** Builds a same-device request only behind one row-scoped EDT policy-admission gate. */
final class SessionHistoryReconnectIntent {
    private SessionHistoryReconnectIntent() {
    }

    static OutboundConnectionIntent prepare(SessionHistoryPanel.ReconnectRequest request,
            SavedDeviceConnectionPolicy.Decision freshPolicy,
            String caller,
            long createdAtMillis,
            BooleanSupplier originalContext,
            IntSupplier controlConfirmation,
            IntSupplier attendedConfirmation) {
        // Gate state is unsynchronized and confirmations may show dialogs, so the whole admission
        // must stay on one thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("History admission requires EDT");
        }
        Objects.requireNonNull(request, "Original row");
        Objects.requireNonNull(freshPolicy, "Fresh policy");
        Gate gate = new Gate(originalContext);
        // First context check: a false or throwing supplier retires the gate here, before any
        // prompt is shown.
        if (!gate.current() || request.type() == null || freshPolicy.mode() == null
                || freshPolicy.mode() == SavedDeviceConnectionPolicy.Mode.DENIED) {
            return null;
        }
        // View-only rows need an explicit control decision; only a choice of 0 counts as approval,
        // and any other value drops the request.
        if (request.type() == SessionHistoryModel.Type.VIEW_ONLY
                && !gate.confirm(Objects.requireNonNull(controlConfirmation, "Explicit control decision"))) {
            return null;
        }
        if (freshPolicy.mode() == SavedDeviceConnectionPolicy.Mode.GUEST_ATTENDED
                && !gate.confirm(Objects.requireNonNull(attendedConfirmation, "Explicit attended decision"))) {
            return null;
        }
        if (!gate.current()) {
            return null;
        }
        // Only the device id, fresh policy, caller and timestamp come from the inputs; the
        // remaining arguments are fixed.
        OutboundConnectionIntent intent = new OutboundConnectionIntent(
                request.deviceId(), "", null, false, 0, freshPolicy, caller, createdAtMillis);
        // Context checked again after construction, so a context that lapsed while the intent was
        // built yields null instead of the intent.
        return gate.current() ? intent : null;
    }

    /** Latch over the original context: retires on any veto, exception or re-entrant evaluation. */
    private static final class Gate {
        private final BooleanSupplier originalContext;
        private boolean retired;
        private boolean evaluating;

        Gate(BooleanSupplier originalContext) {
            this.originalContext = Objects.requireNonNull(originalContext, "Original context");
        }

        /**
         * The evaluating flag catches a supplier that calls back into this gate; such a nested
         * call retires the gate and returns false.
         */
        boolean current() {
            if (retired || evaluating) {
                retired = true;
                return false;
            }
            evaluating = true;
            boolean completed = false;
            try {
                boolean value = originalContext.getAsBoolean();
                completed = true;
                if (!value) {
                    retired = true;
                }
                return value && !retired;
            } finally {
                evaluating = false;
                // A supplier exception leaves completed false, so the gate retires while the
                // exception still propagates to the caller.
                if (!completed) {
                    retired = true;
                }
            }
        }

        /**
         * The prompt runs only while the context holds, and the context is re-checked after the
         * answer, so a lapse during a dialog vetoes even a 0 answer.
         */
        boolean confirm(IntSupplier confirmation) {
            if (!current()) {
                return false;
            }
            int choice = confirmation.getAsInt();
            return current() && choice == 0;
        }
    }
}
