package com.dratara.controller;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Immutable owner of one original connection and its original retirement action.
 *
 * <p>The context contains no mutable target. Fencing and close requests always apply
 * to the same original connection.
 */
final class RemoteSessionConnectionContext<C> {
    enum CloseMode {USER_STOP, FAILURE}

    @FunctionalInterface
    interface Retirement<C> {
        void request(C connection, CloseMode closeMode);
    }

    private final C originalConnection;
    private final Object originalListener;
    private final long originalAttempt;
    private final long originalNetwork;
    private final BooleanSupplier originalAuthority;
    private final Retirement<C> retirement;
    /**
     * The first fence mode wins. closeDispatched records that retirement was requested once.
     */
    private CloseMode closeMode;
    private boolean closeDispatched;

    RemoteSessionConnectionContext(
            C connection,
            Object listener,
            long attempt,
            long network,
            BooleanSupplier authority,
            Retirement<C> retirement) {
        if (attempt < 0 || network < 0)
            throw new IllegalArgumentException("Invalid original connection generation");
        this.originalConnection = Objects.requireNonNull(connection, "original connection");
        this.originalListener = Objects.requireNonNull(listener, "original listener");
        this.originalAttempt = attempt;
        this.originalNetwork = network;
        this.originalAuthority =
                Objects.requireNonNull(authority, "original account/route/attempt fence");
        this.retirement = Objects.requireNonNull(retirement, "original retirement request");
    }

    C connection() { return originalConnection; }
    long attempt() { return originalAttempt; }
    long network() { return originalNetwork; }

    /**
     * The listener is compared by identity.
     */
    boolean ownedBy(Object listener, long attempt, long network) {
        return originalListener == listener && originalAttempt == attempt
                && originalNetwork == network;
    }

    /** Returns whether the original connection is unfenced and its authority still holds. */
    boolean available() {
        synchronized (this) {
            if (closeMode != null) return false;
        }
        // Poll authority outside the monitor, then re-check fencing authoritatively.
        boolean current = originalAuthority.getAsBoolean();
        synchronized (this) {
            return closeMode == null && current;
        }
    }

    /**
     * Later fences never change the first mode.
     */
    synchronized void fence(CloseMode mode) {
        Objects.requireNonNull(mode, "original close mode");
        if (closeMode == null) closeMode = mode;
    }

    synchronized boolean fenced() { return closeMode != null; }
    synchronized boolean closeRequested() { return closeDispatched; }

    /** Requests only the original connection exactly once. */
    boolean closeOriginal() {
        CloseMode mode;
        synchronized (this) {
            if (closeMode == null)
                throw new IllegalStateException("Fence the original connection first");
            if (closeDispatched) return false;
            closeDispatched = true;
            mode = closeMode;
        }
        retirement.request(originalConnection, mode);
        return true;
    }

    /** Fences with the given mode and requests the original close. */
    void retire(CloseMode mode) {
        fence(mode);
        closeOriginal();
    }

    @Override
    public String toString() {
        return "RemoteSessionConnectionContext[redacted]";
    }
}
