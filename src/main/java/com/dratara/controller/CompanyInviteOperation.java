/*
 * Tracks one invitation request as a small state machine on the EDT. The constructor validates an
 * immutable copy of a four-key invite payload; start checks a freshness supplier once, creates a
 * single Item and hands it to the dispatch callback, whose code later calls Item.complete to
 * settle the outcome and trigger the finished callback at most once. invoke turns a Writer call
 * into an Outcome, message turns an Outcome into user text, and present runs display steps only
 * while the operation is still current. Exceptions thrown by callbacks are accumulated in
 * callbackFailure and rethrown.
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

/**
 * Tracks one company invitation request on the EDT, from admission through a
 * single completion callback.
 */
final class CompanyInviteOperation {
    /**
     * CONFIRMED means the writer returned normally, UNCERTAIN means a failure whose effect cannot
     * be ruled out, and NOT_ATTEMPTED means no write happened.
     */
    enum State { CONFIRMED, UNCERTAIN, NOT_ATTEMPTED }

    /** Whether the writer was entered, was not entered, or cannot be told. */
    enum Invocation { ENTERED, NOT_ENTERED, UNKNOWN }

    /** Result of one invitation; its text form hides the failure. */
    record Outcome(State state, Invocation invocation, Throwable failure) {
        /**
         * Only state and invocation are required; failure is null for the confirmed and
         * not-attempted factories.
         */
        Outcome {
            Objects.requireNonNull(state);
            Objects.requireNonNull(invocation);
        }

        static Outcome confirmed() {
            return new Outcome(State.CONFIRMED, Invocation.ENTERED, null);
        }

        static Outcome uncertain(Throwable failure) {
            return new Outcome(State.UNCERTAIN, Invocation.UNKNOWN,
                    Objects.requireNonNull(failure));
        }

        static Outcome enteredFailure(Throwable failure) {
            return new Outcome(State.UNCERTAIN, Invocation.ENTERED,
                    Objects.requireNonNull(failure));
        }

        static Outcome notAttempted() {
            return new Outcome(State.NOT_ATTEMPTED, Invocation.NOT_ENTERED, null);
        }

        @Override
        public String toString() {
            return "CompanyInviteOutcome["
                    + state + "," + invocation + ",redacted]";
        }
    }

    @FunctionalInterface
    interface Writer {
        void write(Map<String, Object> request) throws Exception;
    }

    /**
     * Any exception from the writer counts as entered, since the writer was called and may have
     * acted before failing. An InterruptedException restores the thread's interrupt flag; Errors
     * are not caught and propagate.
     */
    static Outcome invoke(Writer writer, Map<String, Object> request) {
        Objects.requireNonNull(writer);
        Objects.requireNonNull(request);
        // An already interrupted thread does not attempt the write.
        if (Thread.currentThread().isInterrupted()) return Outcome.notAttempted();
        try {
            writer.write(request);
            return Outcome.confirmed();
        } catch (Exception exception) {
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Outcome.enteredFailure(exception);
        }
    }

    /** Uncertain outcomes always carry the write-unknown notice. */
    static String message(String language, Outcome outcome) {
        // CONFIRMED yields the done text and NOT_ATTEMPTED yields the not-attempted text plus
        // retry advice on a second line; every other state builds an error text from the failure.
        Objects.requireNonNull(outcome);
        if (outcome.state() == State.CONFIRMED) {
            return CompanyUiText.text(language, CompanyUiText.Key.DONE);
        }
        if (outcome.state() == State.NOT_ATTEMPTED) {
            return CompanyExperienceText.text(
                    language, CompanyExperienceText.Key.NOT_ATTEMPTED) + "\n"
                    + CompanyWorkflowText.text(
                    language, CompanyWorkflowText.Key.CONNECTION_RETRY);
        }
        Throwable failure = outcome.failure();
        // Status and code come only from a PortalException; any other failure passes status 0 and
        // an empty code.
        int status = failure instanceof PortalClient.PortalException portal
                ? portal.status : 0;
        String code = failure instanceof PortalClient.PortalException portal
                ? portal.code() : "";
        String error = CompanyWorkflowText.error(
                language, status, code, true);
        String unknown = CompanyWorkflowText.text(
                language, CompanyWorkflowText.Key.WRITE_UNKNOWN);
        // When the error text already equals the write-unknown notice it is returned once instead
        // of twice.
        return error.equals(unknown) ? error : error + "\n" + unknown;
    }

    /**
     * Handle passed to dispatch; only the first complete on the item that is still pending settles
     * the operation, and later or stale calls are ignored.
     */
    final class Item {
        private boolean settled;

        CompanyInviteOperation owner() { return CompanyInviteOperation.this; }

        Map<String, Object> request() { return request; }

        void complete(Outcome outcome) {
            settle(this, Objects.requireNonNull(outcome));
        }

        @Override
        public String toString() {
            return "CompanyInviteItem[redacted]";
        }
    }

    private final Map<String, Object> request;
    private final BooleanSupplier originalCurrent;
    private final Consumer<Item> dispatch;
    private final Consumer<CompanyInviteOperation> finished;
    /**
     * pending is non-null only between dispatch and settlement; retired means freshness was lost
     * or failed, while terminal means finished has been called.
     */
    private Item pending;
    private Outcome outcome;
    private boolean started;
    private boolean admitted;
    private boolean retired;
    private boolean terminal;
    private Throwable callbackFailure;

    CompanyInviteOperation(
            Map<String, Object> request,
            BooleanSupplier originalCurrent,
            Consumer<Item> dispatch,
            Consumer<CompanyInviteOperation> finished) {
        requireEdt();
        // Map.copyOf takes an unmodifiable snapshot; the payload must then have exactly the four
        // keys, action "invite", and every value a non-blank String.
        this.request = Map.copyOf(request);
        if (!this.request.keySet().equals(Set.of("companyId", "action", "email", "role"))
                || !"invite".equals(this.request.get("action"))
                || this.request.values().stream()
                .anyMatch(value -> !(value instanceof String text) || text.isBlank())) {
            throw new IllegalArgumentException(
                    "Original immutable invite payload required");
        }
        this.originalCurrent = Objects.requireNonNull(originalCurrent);
        this.dispatch = Objects.requireNonNull(dispatch);
        this.finished = Objects.requireNonNull(finished);
    }

    /**
     * Checks freshness once, then hands a single item to the dispatch callback.
     * Callback failures are retained and rethrown.
     */
    void start() {
        requireEdt();
        // A repeated start, or one after the operation finished, does nothing.
        if (started || terminal) return;
        started = true;
        try {
            // A stale operation finishes as not attempted without dispatching anything.
            if (!current()) {
                finish();
                return;
            }
        } catch (RuntimeException | Error freshnessFailure) {
            retired = true;
            callbackFailure = RemoteSessionWindowEvents.retain(
                    callbackFailure, freshnessFailure);
            finishRetaining();
            rethrow(callbackFailure);
            return;
        }
        // pending and admitted are set before dispatch, so a complete called synchronously inside
        // dispatch already settles.
        pending = new Item();
        Item item = pending;
        admitted = true;
        try {
            dispatch.accept(item);
        } catch (RuntimeException | Error dispatchFailure) {
            // A dispatch failure leaves the item uncertain unless it was already settled.
            callbackFailure = RemoteSessionWindowEvents.retain(
                    callbackFailure, dispatchFailure);
            try {
                if (!item.settled) item.complete(Outcome.uncertain(dispatchFailure));
            } catch (RuntimeException | Error settlementFailure) {
                callbackFailure = RemoteSessionWindowEvents.retain(
                        callbackFailure, settlementFailure);
            }
            rethrow(callbackFailure);
        }
    }

    /**
     * With no item in flight the operation finishes at once, as not attempted unless an outcome
     * exists; with an item pending it stays open until that item completes.
     */
    void retire() {
        requireEdt();
        retired = true;
        if (pending == null && !terminal) finish();
    }

    /**
     * Retirement is sticky: once the supplier returns false or throws, later calls return false
     * without asking it again.
     */
    boolean current() {
        requireEdt();
        if (retired) return false;
        try {
            if (!originalCurrent.getAsBoolean()) retired = true;
            return !retired;
        } catch (RuntimeException | Error failure) {
            retired = true;
            throw failure;
        }
    }

    boolean admitted() { requireEdt(); return admitted; }

    Outcome outcome() { requireEdt(); return outcome; }

    Throwable callbackFailure() { requireEdt(); return callbackFailure; }

    /**
     * Ignores items already settled, items that are not the pending one, and calls after the
     * operation became terminal.
     */
    private void settle(Item item, Outcome value) {
        requireEdt();
        if (item.settled || pending != item || terminal) return;
        item.settled = true;
        pending = null;
        outcome = value;
        finish();
    }

    /**
     * terminal is set before the callback runs, so any nested finish or settle from inside
     * finished returns without effect.
     */
    private void finish() {
        requireEdt();
        if (terminal) return;
        terminal = true;
        if (outcome == null) outcome = Outcome.notAttempted();
        try {
            finished.accept(this);
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(callbackFailure, failure);
            rethrow(callbackFailure);
        }
    }

    /**
     * Used only by start's freshness-failure path, where the failure from finished must be kept
     * rather than thrown.
     */
    private void finishRetaining() {
        try {
            finish();
        } catch (RuntimeException | Error failure) {
            callbackFailure = RemoteSessionWindowEvents.retain(
                    callbackFailure, failure);
        }
    }

    /**
     * Runs only after the operation is terminal and still current, re-checking freshness between
     * steps; the two confirmed steps run only for a CONFIRMED outcome. The last current call only
     * updates retirement.
     */
    void present(Runnable first, Runnable second,
                 Runnable confirmedFirst, Runnable confirmedSecond) {
        requireEdt();
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        Objects.requireNonNull(confirmedFirst);
        Objects.requireNonNull(confirmedSecond);
        if (!terminal || outcome == null || !current()) return;
        // Run the steps in order, stopping once the operation is retired.
        first.run();
        if (!current()) return;
        second.run();
        if (current() && outcome.state() == State.CONFIRMED) {
            confirmedFirst.run();
            if (!current()) return;
            confirmedSecond.run();
            current();
        }
    }

    /**
     * Errors and RuntimeExceptions are thrown as they are; any other Throwable is wrapped in an
     * IllegalStateException.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) throw runtime;
        throw new IllegalStateException(failure);
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite admission/completion must be on the EDT");
        }
    }

    @Override
    public String toString() {
        return "CompanyInviteOperation[redacted]";
    }
}
