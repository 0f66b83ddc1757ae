/*
 * Wraps one view target for a listener and attempt pair. Each presentation call reaches the target
 * only while the context is open and the authority guard returns true; otherwise the call is
 * dropped silently. The constructor binds the input to the target, and close undoes that binding
 * once.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/// Binds one view target, input and authority guard; closing unbinds the input and clears the target.
final class RemoteSessionViewContext<T> implements AutoCloseable {

    interface Target<T> {
        void bindInput(RemoteSessionInputBinding binding);
        void present(T frame, Object owner);
        void resetInteraction();
        void clear();
        void emptyMessage(String message);
        String presentationDiagnostics(Object owner);
    }

    private final Object originalListener;
    private final long originalAttempt;
    private final Object presentationOwner;
    private final RemoteSessionInputBinding originalInput;
    private final Target<T> originalTarget;
    private final BooleanSupplier current;
    private boolean closed;

    RemoteSessionViewContext(Object originalListener, long originalAttempt,
            Object presentationOwner, RemoteSessionInputBinding originalInput,
            Target<T> originalTarget, BooleanSupplier current) {
        if (originalAttempt < 0) throw new IllegalArgumentException("Invalid original attempt");
        this.originalListener = Objects.requireNonNull(originalListener, "original listener");
        this.originalAttempt = originalAttempt;
        this.presentationOwner = Objects.requireNonNull(presentationOwner, "original presentation owner");
        this.originalInput = Objects.requireNonNull(originalInput, "original input");
        this.originalTarget = Objects.requireNonNull(originalTarget, "original view target");
        this.current = Objects.requireNonNull(current, "original authority guard");
        // Binding happens during construction, so the target receives input as soon as the context
        // exists.
        originalTarget.bindInput(originalInput);
    }

    boolean ownedBy(Object candidateListener, long candidateAttempt) {
        // Compares the listener by reference, not with equals.
        return originalListener == candidateListener && originalAttempt == candidateAttempt;
    }

    boolean present(T frame) {
        // Returns false for a null frame and for an unavailable view, so callers can tell whether
        // the frame reached the target.
        if (frame == null || !available()) return false;
        originalTarget.present(frame, presentationOwner);
        return true;
    }

    void resetInteraction() { if (available()) originalTarget.resetInteraction(); }

    void clear() { if (available()) originalTarget.clear(); }

    void emptyMessage(String message) {
        Objects.requireNonNull(message, "empty message");
        if (available()) originalTarget.emptyMessage(message);
    }

    String presentationDiagnostics() {
        if (!available()) return null;
        String diagnostics = originalTarget.presentationDiagnostics(presentationOwner);
        // Checks the guard again after the target call, so diagnostics gathered while the context
        // stopped being current come back as null.
        return available() ? diagnostics : null;
    }

    /**
     * The guard is evaluated on every call and never cached.
     */
    boolean available() { return !closed && current.getAsBoolean(); }

    @Override public void close() {
        // The flag makes repeated close calls no-ops.
        if (closed) return;
        closed = true;
        // Calls the target's clear directly, since this class's clear would now be skipped because
        // closed is already true.
        DirectConnectionCleanup.run(originalInput::close,
                () -> originalTarget.bindInput(null),
                originalTarget::clear, () -> {});
    }

    @Override public String toString() { return "RemoteSessionViewContext[redacted]"; }
}
