package com.dratara.controller;

import com.dratara.p2p.CompanyAccessPlan;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/// Assigns one company to a list of devices, one staged request at a time, on the EDT. The sequence stops
/// at the first device whose outcome is not confirmed, or as soon as the operation is no longer current,
/// and then publishes a terminal result through `finished`.
final class CompanyAssignmentOperation {
    enum State {
        CONFIRMED,
        UNCERTAIN,
        NOT_ATTEMPTED
    }

    /// Immutable outcome of one staged request; toString redacts the failure.
    record Outcome(State state, Throwable failure) {
        Outcome {
            Objects.requireNonNull(state);
        }

        static Outcome confirmed() {
            return new Outcome(State.CONFIRMED, null);
        }

        static Outcome uncertain(Throwable throwable) {
            return new Outcome(State.UNCERTAIN, Objects.requireNonNull(throwable));
        }

        static Outcome notAttempted() {
            return new Outcome(State.NOT_ATTEMPTED, null);
        }

        @Override
        public String toString() {
            return "CompanyAssignmentOutcome[" + state + ",redacted]";
        }
    }

    /// One staged assign request for a single device; `complete` settles it.
    final class Item {
        private final int index;
        private final Map<String, Object> request;
        private boolean settled;

        private Item(int index) {
            this.index = index;
            this.request = Map.of("companyId", companyId, "deviceId", deviceIds.get(index), "action", "assign");
        }

        Map<String, Object> request() {
            return request;
        }

        void complete(Outcome outcome) {
            settle(this, Objects.requireNonNull(outcome));
        }

        @Override
        public String toString() {
            return "CompanyAssignmentItem[redacted]";
        }
    }

    @FunctionalInterface
    interface Writer {
        void write(Map<String, Object> request) throws Exception;
    }

    /// Runs the writer once. An interrupt already set skips the write; any exception makes the outcome
    /// uncertain, and an interrupt raised by the writer is restored.
    static Outcome invoke(Writer writer, Map<String, Object> request) {
        Objects.requireNonNull(writer);
        Objects.requireNonNull(request);
        // A thread that is already interrupted never reaches the writer, so the device is reported
        // as not attempted rather than uncertain.
        if (Thread.currentThread().isInterrupted()) return Outcome.notAttempted();
        try {
            writer.write(request);
            return Outcome.confirmed();
        } catch (Exception exception) {
            // Code that throws InterruptedException clears the interrupt flag by convention, so
            // the flag is set again here for later code on this thread.
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            // Any exception counts as uncertain, not as not attempted, because the write may have
            // taken effect before it failed.
            return Outcome.uncertain(exception);
        }
    }

    /**
     * Builds the summary text. The DONE prefix is used only for a complete result; the uncertain
     * line is added only when a device was left uncertain.
     */
    static String message(String language, CompanyAccessPlan.Result result) {
        Objects.requireNonNull(result);
        String prefix = result.complete()
                ? CompanyUiText.text(language, CompanyUiText.Key.DONE)
                : CompanyWorkflowText.text(language, CompanyWorkflowText.Key.WRITE_UNKNOWN);
        String message = prefix + "\n"
                + CompanyExperienceText.text(language, CompanyExperienceText.Key.CONFIRMED) + ": "
                + result.confirmed().size() + "\n"
                + CompanyExperienceText.text(language, CompanyExperienceText.Key.NOT_ATTEMPTED) + ": "
                + result.notAttempted().size();
        if (!result.uncertainDevice().isEmpty()) {
            message += "\n"
                    + CompanyExperienceText.text(language, CompanyExperienceText.Key.UNCERTAIN)
                    + ": " + result.uncertainDevice();
        }
        return message;
    }

    private final String companyId;
    private final List<String> deviceIds;
    private final BooleanSupplier originalCurrent;
    private final Consumer<Item> dispatch;
    private final Consumer<CompanyAssignmentOperation> finished;
    private final List<String> confirmed = new ArrayList<>();
    private Item pending;
    private int next;
    private boolean started;
    private boolean retired;
    private boolean terminal;
    private String uncertain = "";
    private CompanyAccessPlan.Result result;
    private Throwable failure;

    /// Creates without starting. Requires a non-blank company and 1–100 distinct nine-digit device IDs.
    CompanyAssignmentOperation(
            String companyId, List<String> deviceIds, BooleanSupplier originalCurrent,
            Consumer<Item> dispatch, Consumer<CompanyAssignmentOperation> finished) {
        requireEdt();
        this.companyId = Objects.requireNonNull(companyId);
        // The copy fixes the list, so later changes by the caller cannot shift the device index of
        // a staged item.
        this.deviceIds = List.copyOf(deviceIds);
        // Each ID must be exactly nine digits, because matches tests the whole string; "12345678"
        // and "1234567890" both fail.
        if (companyId.isBlank()
                || this.deviceIds.isEmpty() || this.deviceIds.size() > 100
                || this.deviceIds.stream().anyMatch(id -> id == null || !id.matches("[0-9]{9}"))
                || this.deviceIds.stream().distinct().count() != this.deviceIds.size()) {
            throw new IllegalArgumentException("Original reviewed company and 1–100 distinct device IDs required");
        }
        this.originalCurrent = Objects.requireNonNull(originalCurrent);
        this.dispatch = Objects.requireNonNull(dispatch);
        this.finished = Objects.requireNonNull(finished);
    }

    /// Starts exactly once. A retirement before start finishes as NOT_ATTEMPTED without dispatch.
    void start() {
        requireEdt();
        // A second start, or a start after finish, does nothing.
        if (started || terminal) return;
        started = true;
        advance();
    }

    /// Retires the operation. A pending settlement is still allowed to finish; while retired, no further
    /// request is staged.
    void retire() {
        requireEdt();
        retired = true;
        // With a request pending, finishing is left to settle. Before start, it is left to start,
        // which then finishes with every device not attempted.
        if (started && pending == null && !terminal) finish();
    }

    /// True while not retired and the original owner still reports current.
    boolean current() {
        requireEdt();
        return !retired && originalCurrent.getAsBoolean();
    }

    /// Null until the operation has finished.
    CompanyAccessPlan.Result result() {
        requireEdt();
        return result;
    }

    Throwable failure() {
        requireEdt();
        return failure;
    }

    /**
     * Stages the next device unless the operation has finished or a request is pending. Settling a
     * CONFIRMED item calls back here, so synchronous completions walk the list recursively, one
     * level per device.
     */
    private void advance() {
        requireEdt();
        if (terminal || pending != null) return;
        boolean stillCurrent;
        try {
            // If the currency check throws, the operation is still retired and finished, so
            // finished fires before the failure propagates.
            stillCurrent = current();
        } catch (RuntimeException | Error cause) {
            failure = RemoteSessionWindowEvents.retain(failure, cause);
            retired = true;
            try {
                finish();
            } catch (RuntimeException | Error finishCause) {
                failure = RemoteSessionWindowEvents.retain(failure, finishCause);
            }
            rethrow(failure);
            return;
        }
        if (!stillCurrent) {
            retired = true;
            finish();
            return;
        }
        // Every device was confirmed, so the not-attempted tail is empty.
        if (next == deviceIds.size()) {
            finish();
            return;
        }
        var item = new Item(next);
        // pending is set before dispatch so that a complete call made inside dispatch is accepted.
        pending = item;
        try {
            dispatch.accept(item);
        } catch (RuntimeException | Error throwable) {
            failure = RemoteSessionWindowEvents.retain(failure, throwable);
            try {
                // A dispatch that throws before settling leaves this device's write uncertain.
                if (!item.settled) item.complete(Outcome.uncertain(throwable));
            } catch (RuntimeException | Error settlementCause) {
                failure = RemoteSessionWindowEvents.retain(failure, settlementCause);
            }
            // The collected failure is rethrown even when the item had already settled inside
            // dispatch.
            rethrow(failure);
        }
    }

    private void settle(Item item, Outcome outcome) {
        requireEdt();
        // Duplicate completions, stale items and completions after finish are ignored.
        if (item.settled || pending != item || terminal) return;
        item.settled = true;
        pending = null;
        if (outcome.failure() != null) failure = RemoteSessionWindowEvents.retain(failure, outcome.failure());
        if (outcome.state() == State.CONFIRMED) {
            confirmed.add(deviceIds.get(item.index));
            next = item.index + 1;
            advance();
            return;
        }
        if (outcome.state() == State.UNCERTAIN) {
            // The uncertain device is stepped past, so it is listed only as uncertain. For devices
            // A, B and C, with A confirmed and B uncertain, the result is confirmed [A], uncertain
            // B, not attempted [C].
            uncertain = deviceIds.get(item.index);
            next = item.index + 1;
        } else {
            // A NOT_ATTEMPTED device stays in the tail: with B not attempted, the not-attempted
            // list is [B, C].
            next = item.index;
        }
        finish();
    }

    private void finish() {
        requireEdt();
        if (terminal) return;
        // terminal is set before the callback, so a re-entrant finish, settle or advance from it
        // returns at once.
        terminal = true;
        result = new CompanyAccessPlan.Result(
                confirmed, uncertain, deviceIds.subList(next, deviceIds.size()));
        finished.accept(this);
    }

    /// Runs the three steps in order once the operation has finished, stopping as soon as it is no longer
    /// current.
    void present(Runnable table, Runnable focus, Runnable status) {
        requireEdt();
        Objects.requireNonNull(table);
        Objects.requireNonNull(focus);
        Objects.requireNonNull(status);
        // Nothing runs before the operation has finished. Each step may change state, so currency
        // is rechecked before the next step.
        if (!terminal || result == null || !current()) return;
        table.run();
        if (!current()) return;
        focus.run();
        if (!current()) return;
        status.run();
    }

    private static void rethrow(Throwable throwable) {
        if (throwable instanceof Error error) throw error;
        if (throwable instanceof RuntimeException exception) throw exception;
        // Checked throwables are wrapped, so callers only ever see unchecked ones.
        throw new IllegalStateException(throwable);
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company assignment admissions must be on the EDT");
        }
    }

    @Override
    public String toString() {
        return "CompanyAssignmentOperation[redacted]";
    }
}
