/*
 * Passes input text to an OrderedTextSender for one listener and attempt, checking authority and
 * permission when the text is queued. send filters the text, checks the authority guard and the
 * control predicate, and reports rejections through Notices tagged with the original listener and
 * attempt. Accepted text is registered together with a gate supplier that re-checks closed,
 * authority and admission whenever the sender evaluates it. The first delivery failure that is not
 * a cancellation before the sink closes the binding and is reported once through Failures.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Stable original input route for exactly one controlling connection generation.
 */
final class RemoteSessionInputBinding implements AutoCloseable {
    enum Notice { UNAVAILABLE, VIEW_ONLY }

    @FunctionalInterface
    interface Notices {
        void accept(Object listener, long attempt, Notice notice);
    }

    @FunctionalInterface
    interface Failures {
        void accept(Object listener, long attempt, Throwable failure);
    }

    private final Object originalListener;
    private final long originalAttempt;
    private final OrderedTextSender originalSender;
    private final BooleanSupplier current;
    private final UnaryOperator<String> originalDisplayInput;
    private final Predicate<String> originalControlPermits;
    private final Function<String, BooleanSupplier> originalControlAdmission;
    private final Notices notices;
    private final Failures failures;
    /**
     * Volatile because the gate supplier reads it without holding the monitor.
     */
    private volatile boolean closed;

    /**
     * By default, admission re-tests the control predicate on the filtered text each time the gate
     * runs.
     */
    RemoteSessionInputBinding(
            Object listener,
            long attempt,
            OrderedTextSender sender,
            BooleanSupplier current,
            UnaryOperator<String> originalDisplayInput,
            Predicate<String> originalControlPermits,
            Notices notices,
            Failures failures) {
        // Admission defaults to re-checking the control predicate for the same text.
        this(listener, attempt, sender, current, originalDisplayInput, originalControlPermits,
                notices, failures, text -> () -> originalControlPermits.test(text));
    }

    RemoteSessionInputBinding(
            Object listener,
            long attempt,
            OrderedTextSender sender,
            BooleanSupplier current,
            UnaryOperator<String> originalDisplayInput,
            Predicate<String> originalControlPermits,
            Notices notices,
            Failures failures,
            Function<String, BooleanSupplier> originalControlAdmission) {
        // A negative attempt is rejected, and every collaborator must be non-null.
        if (attempt < 0) throw new IllegalArgumentException("Invalid original attempt");
        this.originalListener = Objects.requireNonNull(listener, "original listener");
        this.originalAttempt = attempt;
        this.originalSender = Objects.requireNonNull(sender, "original sender");
        this.current = Objects.requireNonNull(current, "original authority guard");
        this.originalDisplayInput =
                Objects.requireNonNull(originalDisplayInput, "original display filter");
        this.originalControlPermits =
                Objects.requireNonNull(originalControlPermits, "original control check");
        this.originalControlAdmission =
                Objects.requireNonNull(originalControlAdmission, "original control admission");
        this.notices = Objects.requireNonNull(notices, "original notices");
        this.failures = Objects.requireNonNull(failures, "original failure context");
    }

    void send(String payload) {
        Objects.requireNonNull(payload, "input text");
        Notice notice = null;
        OrderedTextSender.SendReceipt registered = null;
        synchronized (this) {
            if (closed) return;
            // Order: lost authority gives UNAVAILABLE; a null from the display filter drops the
            // text silently; a refused control check gives VIEW_ONLY. Closed and authority are
            // checked again after the caller-supplied filter and predicate have run.
            if (!current.getAsBoolean()) {
                notice = Notice.UNAVAILABLE;
            } else if ((payload = originalDisplayInput.apply(payload)) == null) {
                return; // Filtered-out input is dropped without a notice.
            } else if (!originalControlPermits.test(payload)) {
                notice = Notice.VIEW_ONLY;
            } else if (closed || !current.getAsBoolean()) {
                notice = Notice.UNAVAILABLE;
            } else {
                BooleanSupplier admitted = originalControlAdmission.apply(payload);
                // A null admission supplier is treated as view-only.
                if (admitted == null) notice = Notice.VIEW_ONLY;
                else registered = originalSender.sendReceipt(payload, () -> {
                    // The gate refuses once the binding is closed, authority is lost or admission
                    // is withdrawn; closed is read again after those supplier calls.
                    if (closed || !current.getAsBoolean() || !admitted.getAsBoolean()) return false;
                    return !closed;
                });
            }
        }
        // Notices are delivered outside the monitor, still tagged with the original listener and
        // attempt.
        if (notice != null) notices.accept(originalListener, originalAttempt, notice);
        if (registered != null) {
            final OrderedTextSender.SendReceipt receipt = registered;
            receipt.completion().whenComplete((ignored, failure) -> {
                // A null failure means success, and cancellations before the sink are ignored.
                // Only the first other failure is reported, because it sets closed.
                if (failure == null || receipt.cancelledBeforeSink(failure)) return;
                synchronized (this) { if (closed) return; closed = true; }
                failures.accept(originalListener, originalAttempt, failure);
            });
        }
    }

    @Override
    public synchronized void close() { closed = true; }

    @Override
    public String toString() { return "RemoteSessionInputBinding[redacted]"; }
}
