/*
 * Guards one role-change request on the Swing event thread, from payload validation through
 * dispatch to a single recorded outcome. The constructor copies and checks the payload. start then
 * checks originalCurrent, wraps the request in an Item and hands it to the dispatch consumer.
 * Item.complete settles only the pending item and calls finish, which runs the finished consumer
 * once. The retired and terminal flags are shared with current, step and present, so later UI
 * steps stop once the operation is no longer current. Exceptions thrown by callbacks are gathered
 * in callbackFailure and rethrown.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Tracks one company role change on the EDT from admission through its outcome. */
final class CompanyRoleChangeOperation {
    /**
     * The constructor requires exactly this key set; a missing key or an extra key is rejected.
     */
    static final Set<String> PAYLOAD_KEYS = Set.of("companyId", "action", "email", "role");
    private final Map<String, Object> request;
    private final BooleanSupplier originalCurrent;
    private final Consumer<Item> dispatch;
    private final Consumer<CompanyRoleChangeOperation> finished;
    private Item pending;
    private Outcome outcome;
    /**
     * started blocks a second start, admitted marks that an Item was dispatched, retired makes
     * current report false, terminal marks that finish ran, and busyReleased lets releaseBusy run
     * its callback once.
     */
    private boolean started, admitted, retired, terminal, busyReleased;
    /**
     * Exceptions from callbacks, combined through RemoteSessionWindowEvents.retain and read back
     * through callbackFailure().
     */
    private Throwable callbackFailure;

    /**
     * CONFIRMED means the write returned normally, UNCERTAIN means it threw or its result is
     * unknown, and NOT_ATTEMPTED means no write was made.
     */
    enum State { CONFIRMED, UNCERTAIN, NOT_ATTEMPTED }
    enum Invocation { ENTERED, NOT_ENTERED, UNKNOWN }

    /**
     * failure is null for confirmed and not-attempted outcomes, and both uncertain factories
     * require it.
     */
    record Outcome(State state, Invocation invocation, Throwable failure) {
        Outcome { Objects.requireNonNull(state); Objects.requireNonNull(invocation); }
        static Outcome confirmed() { return new Outcome(State.CONFIRMED, Invocation.ENTERED, null); }
        static Outcome uncertain(Throwable cause) { return new Outcome(State.UNCERTAIN, Invocation.UNKNOWN, Objects.requireNonNull(cause)); }
        static Outcome enteredFailure(Throwable cause) { return new Outcome(State.UNCERTAIN, Invocation.ENTERED, Objects.requireNonNull(cause)); }
        static Outcome notAttempted() { return new Outcome(State.NOT_ATTEMPTED, Invocation.NOT_ENTERED, null); }

        @Override public String toString() {
            // The failure is left out of the text so exception details do not appear wherever the
            // outcome is printed.
            return "CompanyRoleChangeOutcome[" + state + "," + invocation + ",redacted]";
        }
    }

    @FunctionalInterface interface Writer { void write(Map<String,Object> request) throws Exception; }

    /** Calls the writer; an exception means the write was entered but its result is uncertain. */
    static Outcome invoke(Writer writer, Map<String,Object> request) {
        Objects.requireNonNull(writer);
        Objects.requireNonNull(request);
        // An interrupt that is already pending skips the write and reports NOT_ATTEMPTED, leaving
        // the interrupt flag set.
        if (Thread.currentThread().isInterrupted()) return Outcome.notAttempted();
        try {
            writer.write(request);
            return Outcome.confirmed();
        } catch (Exception e) {
            // Catching InterruptedException clears the thread's flag, so it is set again for
            // callers further up.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Any exception after the writer was called is reported as ENTERED with an uncertain
            // result, because the write had already begun.
            return Outcome.enteredFailure(e);
        }
    }

    /**
     * CONFIRMED gives the done text and NOT_ATTEMPTED gives a not-attempted line plus a retry
     * hint. Anything else gives an error line followed by the write-unknown line.
     */
    static String message(String locale, Outcome outcome) {
        Objects.requireNonNull(outcome);
        if (outcome.state() == State.CONFIRMED) return CompanyUiText.text(locale, CompanyUiText.Key.DONE);
        if (outcome.state() == State.NOT_ATTEMPTED) {
            return CompanyExperienceText.text(locale, CompanyExperienceText.Key.NOT_ATTEMPTED)
                    + "\n" + CompanyWorkflowText.text(locale, CompanyWorkflowText.Key.CONNECTION_RETRY);
        }
        Throwable failure = outcome.failure();
        // Only a PortalClient.PortalException supplies a status and code; any other failure passes
        // status 0 and an empty code.
        String error = CompanyWorkflowText.error(locale,
                failure instanceof PortalClient.PortalException portal ? portal.status : 0,
                failure instanceof PortalClient.PortalException portal ? portal.code() : "",
                true);
        String unknown = CompanyWorkflowText.text(locale, CompanyWorkflowText.Key.WRITE_UNKNOWN);
        // When the error lookup already returns the write-unknown text, it is shown once rather
        // than twice.
        return error.equals(unknown) ? error : error + '\n' + unknown;
    }

    final class Item {
        private boolean settled;
        CompanyRoleChangeOperation owner() { return CompanyRoleChangeOperation.this; }
        Map<String,Object> request() { return request; }
        /**
         * settle drops a repeated completion, or one for an item that is no longer pending.
         */
        void complete(Outcome result) { settle(this, Objects.requireNonNull(result)); }
        @Override public String toString() { return "CompanyRoleChangeItem[redacted]"; }
    }

    CompanyRoleChangeOperation(Map<String,Object> request, BooleanSupplier originalCurrent,
            Consumer<Item> dispatch, Consumer<CompanyRoleChangeOperation> finished) {
        requireEdt();
        // Map.copyOf keeps an unmodifiable copy, so later changes to the caller's map cannot reach
        // the dispatched request.
        this.request = Map.copyOf(request);
        // The action must be "role", every value must be a non-blank String, and the role must be
        // ADMIN, TECHNICIAN or VIEWER; for example, role "OWNER" is rejected.
        if (!this.request.keySet().equals(PAYLOAD_KEYS) || !"role".equals(this.request.get("action"))
                || this.request.values().stream().anyMatch(v -> !(v instanceof String s) || s.isBlank())
                || !Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(this.request.get("role"))) {
            throw new IllegalArgumentException("Original immutable role change payload required");
        }
        this.originalCurrent = Objects.requireNonNull(originalCurrent);
        this.dispatch = Objects.requireNonNull(dispatch);
        this.finished = Objects.requireNonNull(finished);
    }

    void start() {
        requireEdt();
        if (started || terminal) return;
        started = true;
        try {
            // A request that is no longer current when started finishes as NOT_ATTEMPTED without
            // being dispatched.
            if (!current()) { finish(); return; }
        } catch (RuntimeException | Error e) {
            // If the current check throws, the operation is retired and finished. Any failure from
            // the finished callback is added to the same error before it is rethrown.
            retired = true;
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, e);
            finishRetaining();
            rethrow(callbackFailure);
        }
        pending = new Item();
        Item graph = pending;
        // Once admitted is set, finishWithoutDispatch no longer finishes the operation, because
        // the dispatched item is expected to complete it.
        admitted = true;
        try {
            dispatch.accept(graph);
        } catch (RuntimeException | Error e) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, e);
            try {
                // If dispatch throws before the item settled, the item is completed as UNCERTAIN
                // with invocation UNKNOWN, which finishes the operation. A failure from that
                // completion is kept as well.
                if (!graph.settled) graph.complete(Outcome.uncertain(e));
            } catch (RuntimeException | Error secondary) {
                callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, secondary);
            }
            rethrow(callbackFailure);
        }
    }

    void retire() { requireEdt(); retired = true; }
    /**
     * Retires the operation and finishes it as NOT_ATTEMPTED only if nothing was dispatched; an
     * admitted operation still waits for its item.
     */
    void finishWithoutDispatch() {
        requireEdt();
        retired = true;
        if (!admitted && !terminal) finish();
    }

    boolean current() {
        requireEdt();
        if (retired) return false;
        try {
            // Once the supplier answers false or throws, retired stays set, so later calls return
            // false without asking it again.
            if (!originalCurrent.getAsBoolean()) retired = true;
            return !retired;
        } catch (RuntimeException | Error failure) {
            retired = true;
            throw failure;
        }
    }

    /** Runs the step only while the operation is current; returns whether it is still current afterwards. */
    boolean step(Runnable advance) {
        requireEdt();
        Objects.requireNonNull(advance);
        if (!current()) return false;
        advance.run();
        return current();
    }

    boolean admitted() { requireEdt(); return admitted; }
    void releaseBusy(Runnable release) { requireEdt(); Objects.requireNonNull(release); if (!busyReleased) { busyReleased = true; release.run(); } }
    Outcome outcome() { requireEdt(); return outcome; }
    Throwable callbackFailure() { requireEdt(); return callbackFailure; }

    /**
     * Stale or repeated completions, and completions arriving after termination, are ignored
     * without error.
     */
    private void settle(Item graph, Outcome result) {
        requireEdt();
        if (graph.settled || pending != graph || terminal) return;
        graph.settled = true;
        pending = null;
        outcome = result;
        finish();
    }

    private void finish() {
        requireEdt();
        if (terminal) return;
        terminal = true;
        // An operation that finishes without an item result, such as one retired before dispatch,
        // records NOT_ATTEMPTED.
        if (outcome == null) outcome = Outcome.notAttempted();
        try {
            finished.accept(this);
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
            rethrow(callbackFailure);
        }
    }

    /**
     * Used while another error is already being handled: a failure from finish is recorded instead
     * of thrown, so the caller rethrows everything together.
     */
    private void finishRetaining() {
        try {
            finish();
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
        }
    }

    /** Runs the presentation steps in order, stopping as soon as the operation is no longer current. */
    void present(Runnable header, Runnable afterHeaderRefresh, Runnable button, Runnable status) {
        requireEdt();
        Objects.requireNonNull(header);
        Objects.requireNonNull(afterHeaderRefresh);
        Objects.requireNonNull(button);
        Objects.requireNonNull(status);
        // Nothing is shown before finish or once the operation has stopped being current. Each
        // later check lets a step that retires the operation cancel the steps after it.
        if (!terminal || outcome == null || !current()) return;
        header.run();
        if (!current()) return;
        afterHeaderRefresh.run();
        if (!current()) return;
        // The button and status steps run only for CONFIRMED; UNCERTAIN and NOT_ATTEMPTED stop
        // after the header refresh.
        if (outcome.state() == State.CONFIRMED) {
            button.run();
            if (!current()) return;
            status.run();
            // This check is kept for its side effect of retiring the operation if the status step
            // made it stale.
            current();
        }
    }

    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) throw runtime;
        // Checked throwables are wrapped so the method can throw without declaring them.
        throw new IllegalStateException(failure);
    }

    private static void requireEdt() {
        // The flags are plain fields with no locking, so every instance entry point confines them
        // to the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role change admission/completion must be on the EDT");
        }
    }

    @Override public String toString() { return "CompanyRoleChangeOperation[redacted]"; }
}
