/*
 * Coordinates one company-table read on the Swing event dispatch thread. start checks a window
 * predicate, then hands a one-shot Item to the dispatch callback, and whoever runs the read
 * settles that Item with an Outcome, typically one built by invoke. Settlement, retire with no
 * read pending, or a false predicate at start all reach finish, which marks the operation
 * terminal, fills in a not-attempted outcome if none exists and calls the finished callback once.
 * Exceptions from callbacks are accumulated into callbackFailure through
 * RemoteSessionWindowEvents.retain and rethrown. Response rows are deep-copied into unmodifiable
 * lists and maps.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** EDT coordinator for one company-table read owned by a window. */
final class CompanyTableReadOperation {

    /**
     * State says whether rows arrived, the read failed, or it never ran; Invocation separately
     * says whether reader code was entered, with UNKNOWN when the failure came from dispatch
     * rather than from a reader.
     */
    enum State { SUCCEEDED, FAILED, NOT_ATTEMPTED }
    enum Invocation { ENTERED, NOT_ENTERED, UNKNOWN }

    /**
     * rows is never null: failed and not-attempted outcomes carry an empty list, and the failed
     * factories refuse a null failure.
     */
    record Outcome(State state, Invocation invocation, List<Map<String, Object>> rows,
                   Throwable failure) {
        Outcome {
            Objects.requireNonNull(state);
            Objects.requireNonNull(invocation);
            Objects.requireNonNull(rows);
        }
        static Outcome succeeded(List<Map<String, Object>> rows) {
            return new Outcome(State.SUCCEEDED, Invocation.ENTERED, rows, null);
        }
        static Outcome failed(Throwable failure) {
            return new Outcome(State.FAILED, Invocation.UNKNOWN, List.of(),
                    Objects.requireNonNull(failure));
        }
        static Outcome enteredFailure(Throwable failure) {
            return new Outcome(State.FAILED, Invocation.ENTERED, List.of(),
                    Objects.requireNonNull(failure));
        }
        static Outcome notAttempted() {
            return new Outcome(State.NOT_ATTEMPTED, Invocation.NOT_ENTERED, List.of(), null);
        }
        /**
         * Prints only state and invocation and leaves out both rows and failure.
         */
        @Override public String toString() {
            return "CompanyTableReadOutcome[" + state + "," + invocation + ",redacted]";
        }
    }

    /** A read that may throw checked exceptions; they are turned into a failed outcome. */
    @FunctionalInterface
    interface Reader { Object read() throws Exception; }

    /**
     * Checking the interrupt flag first lets an already-interrupted thread get NOT_ATTEMPTED
     * without entering the reader. Any Exception from read or from snapshot validation becomes a
     * failure marked ENTERED; Errors propagate.
     */
    static Outcome invoke(Reader reader) {
        Objects.requireNonNull(reader);
        if (Thread.currentThread().isInterrupted()) return Outcome.notAttempted();
        try {
            return Outcome.succeeded(snapshot(reader.read()));
        } catch (Exception e) {
            // Throwing InterruptedException clears the interrupt flag, so it is set again for code
            // further up the thread.
            if (e instanceof java.lang.InterruptedException)
                Thread.currentThread().interrupt();
            return Outcome.enteredFailure(e);
        }
    }

    /** A mutation-isolated, unmodifiable deep copy of the response rows. */
    static List<Map<String, Object>> snapshot(Object response) throws IOException {
        // The response must be a List whose elements are all Maps, or an IOException is thrown,
        // which invoke turns into a failed outcome; for example, a list holding one String element
        // fails at the row check.
        if (!(response instanceof List<?> originalRows))
            throw new IOException("Invalid original company table response");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : originalRows) {
            if (!(row instanceof Map<?, ?> original))
                throw new IOException("Invalid original company table row");
            rows.add(copyMap(original));
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Keys must be Strings; LinkedHashMap keeps the source's iteration order.
     */
    private static Map<String, Object> copyMap(Map<?, ?> original) throws IOException {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : original.entrySet()) {
            if (!(entry.getKey() instanceof String key))
                throw new IOException("Invalid original company table key");
            copy.put(key, copyValue(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * null, String, Number and Boolean pass through as they are, and nested maps and lists
     * recurse. So {"a":[1,{"b":true}]} becomes unmodifiable at every level, while any other value
     * type throws.
     */
    private static Object copyValue(Object value) throws IOException {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) return value;
        if (value instanceof Map<?, ?> map) return copyMap(map);
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list) copy.add(copyValue(item));
            return Collections.unmodifiableList(copy);
        }
        throw new IOException("Invalid original company table value");
    }

    /**
     * Handle given to dispatch; settled stops a second completion of the same item from changing
     * the outcome.
     */
    final class Item {
        private boolean settled;
        CompanyTableReadOperation owner() { return CompanyTableReadOperation.this; }
        /** Settlement after the operation is terminal is a no-op, but a null outcome fails. */
        void complete(Outcome outcome) {
            CompanyTableReadOperation.this.settle(this, Objects.requireNonNull(outcome));
        }
        @Override public String toString() { return "CompanyTableReadItem[redacted]"; }
    }

    /**
     * Raw window predicate; current() latches retired once it returns false or throws.
     */
    private final BooleanSupplier originalCurrent;
    private final Consumer<Item> dispatch;
    private final Consumer<CompanyTableReadOperation> finished;
    private Item pending;
    private Outcome outcome;
    private boolean started;
    private boolean admitted;
    private boolean retired;
    private boolean terminal;
    /**
     * One-shot busy slot, held from construction until releaseBusyOwnership first runs.
     */
    private boolean busyOwned = true;
    private Throwable callbackFailure;

    CompanyTableReadOperation(BooleanSupplier current,
                               Consumer<Item> dispatch,
                               Consumer<CompanyTableReadOperation> finished) {
        requireEdt();
        this.originalCurrent = Objects.requireNonNull(current);
        this.dispatch = Objects.requireNonNull(dispatch);
        this.finished = Objects.requireNonNull(finished);
    }

    void start() {
        requireEdt();
        // Runs at most once, and not at all after finish.
        if (started || terminal) return;
        started = true;
        try {
            // A false predicate finishes with NOT_ATTEMPTED and dispatches nothing.
            if (!current()) { finish(); return; }
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
            // finishRetaining folds any finished-callback failure into callbackFailure, so both
            // failures travel with the rethrow.
            finishRetaining();
            rethrow(callbackFailure);
            return;
        }
        pending = new Item();
        // The local shadows the admitted field and pins the Item this call dispatched.
        Item admitted = pending;
        this.admitted = true;
        try {
            dispatch.accept(admitted);
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
            try {
                // The dispatcher may already have settled the item; if not, it settles as failed
                // with UNKNOWN invocation, since the reader may or may not have run.
                if (!admitted.settled) admitted.complete(Outcome.failed(failure));
            } catch (RuntimeException | Error settlement) {
                callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, settlement);
            }
            rethrow(callbackFailure);
        }
    }

    /** Polls the original window predicate and, once it fails, stays retired. */
    boolean current() {
        requireEdt();
        // Once retired, the predicate is never called again.
        if (retired) return false;
        try {
            if (!originalCurrent.getAsBoolean()) retired = true;
            return !retired;
        } catch (RuntimeException | Error failure) {
            retired = true;
            throw failure;
        }
    }

    /** Marks the operation retired and finishes it if no read is pending. */
    void retire() {
        requireEdt();
        retired = true;
        // With a read pending, the operation stays open; settle does not check retired, so the
        // later settlement still records its outcome and finishes.
        if (pending == null && !terminal) finish();
    }

    /** Releases the one-shot busy slot; returns false if it was already released. */
    boolean releaseBusyOwnership() {
        requireEdt();
        if (!busyOwned) return false;
        busyOwned = false;
        return true;
    }

    boolean admitted() { requireEdt(); return admitted; }
    Outcome outcome() { requireEdt(); return outcome; }
    Throwable callbackFailure() { requireEdt(); return callbackFailure; }

    private void settle(Item item, Outcome value) {
        requireEdt();
        // Ignores items that are not the current pending one, already settled, or late after
        // terminal.
        if (item.settled || pending != item || terminal) return;
        item.settled = true;
        pending = null;
        outcome = value;
        finish();
    }

    private void finish() {
        requireEdt();
        if (terminal) return;
        // terminal is set before the finished callback, so reentrant finish or settle calls from
        // it return at once.
        terminal = true;
        if (outcome == null) outcome = Outcome.notAttempted();
        try {
            finished.accept(this);
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
            rethrow(callbackFailure);
        }
    }

    private void finishRetaining() {
        // Swallows a finish failure into callbackFailure so the caller can rethrow everything
        // collected at once.
        try { finish(); }
        catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
        }
    }

    /** Executes a continuation only while the window is still current. */
    void step(Runnable action) {
        requireEdt();
        Objects.requireNonNull(action);
        if (!current()) return;
        action.run();
        // Rechecked after the action so retirement is latched if the action made the window
        // non-current; the result is ignored.
        current();
    }

    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) throw runtime;
        // Checked throwables are wrapped, because this method declares no checked exceptions.
        throw new IllegalStateException(failure);
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Company table read ownership must be on the EDT");
    }

    @Override public String toString() { return "CompanyTableReadOperation[redacted]"; }
}
