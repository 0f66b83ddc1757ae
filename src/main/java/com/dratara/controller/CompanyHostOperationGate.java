package com.dratara.controller;

import java.util.Objects;

/**
 * Client-side mutual exclusion for host operations.
 *
 * <p>
 * At most one operation is active; a request made while busy is queued, replacing any earlier
 * queued one.</p>
 *
 * @param <T>
 *            operation identity
 */
final class CompanyHostOperationGate<T> {
    private T active;
    private T queued;

    synchronized boolean request(final T operation) {
        Objects.requireNonNull(operation);
        if (active != null) {
            // Only the latest queued request survives.
            queued = operation;
            return false;
        }
        active = operation;
        return true;
    }

    /**
     * Install an explicitly submitted operation without silently superseding the current one.
     *
     * @param operation
     *            operation identity
     * @return true when no operation was active
     */
    synchronized boolean beginExplicit(final T operation) {
        Objects.requireNonNull(operation);
        // Leaves any queued operation untouched.
        if (active != null) {
            return false;
        }
        active = operation;
        return true;
    }

    synchronized boolean busy() {
        return active != null;
    }

    // Releases the gate and returns the queued operation to run next, if it differs from the finished one.
    synchronized T complete(final T operation) {
        // Identity comparison, so the caller must pass the same instance it installed. An equal
        // copy leaves the gate held.
        if (active != operation) {
            return null;
        }
        final T next = queued;
        active = null;
        queued = null;
        // The queue is cleared in either case; a repeat of the finished operation is dropped.
        return next == null || next.equals(operation) ? null : next;
    }
}
