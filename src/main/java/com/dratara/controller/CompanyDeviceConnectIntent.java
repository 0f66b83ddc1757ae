/*
 * Holds one pending request to connect to a Company device. current checks repeatedly that this is
 * still the active intent, that owner visibility and originalReady pass and that it is not closed;
 * any failure retires it. resolve turns the device list into an OutboundConnectionIntent only for
 * a saved-account decision. admit runs the caller's callback with that exact object and then
 * closes, which releases visibility and notifies the released consumer. The constructor and every
 * state-changing method require the EDT.
 */
package com.dratara.controller;

import java.awt.Component;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** EDT-bound intent to connect to a Company device. */
final class CompanyDeviceConnectIntent implements AutoCloseable {
    @FunctionalInterface
    interface Connector { void accept(CompanyDeviceConnectIntent intent); }

    private enum State { PENDING, ADMITTED, RETIRED }

    private final Component owner;
    private final Object service;
    private final String accountToken, companyId, deviceId;
    private final Supplier<CompanyDeviceConnectIntent> active;
    private final BooleanSupplier originalReady;
    private final Consumer<CompanyDeviceConnectIntent> released;
    private final CompanyAssignmentVisibility visibility;
    /**
     * current can succeed only while PENDING; admit moves to ADMITTED, and failures or close move
     * a pending intent to RETIRED.
     */
    private State state = State.PENDING;
    /**
     * checking catches current being re-entered from its own suppliers, resolving blocks a nested
     * resolve, and resolved holds the one intent admit will accept.
     */
    private boolean checking, closed, resolving;
    private OutboundConnectionIntent resolved;

    CompanyDeviceConnectIntent(Component owner, Object service, String accountToken,
            String companyId, String deviceId, Supplier<CompanyDeviceConnectIntent> active,
            BooleanSupplier originalReady, Consumer<CompanyDeviceConnectIntent> released) {
        requireEdt();
        this.owner = Objects.requireNonNull(owner);
        this.service = Objects.requireNonNull(service);
        if (accountToken == null || accountToken.isBlank()
                || companyId == null || companyId.isBlank()
                || deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Invalid original Company Connect context");
        }
        this.accountToken = accountToken;
        this.companyId = companyId;
        this.deviceId = deviceId;
        this.active = Objects.requireNonNull(active);
        this.originalReady = Objects.requireNonNull(originalReady);
        this.released = Objects.requireNonNull(released);
        // Visibility tracking uses an always-true extra condition and is released in close.
        visibility = new CompanyAssignmentVisibility(owner, () -> true);
    }

    Component owner() { return owner; }
    Object service() { return service; }
    String accountToken() { return accountToken; }
    String companyId() { return companyId; }
    String deviceId() { return deviceId; }

    boolean current() {
        requireEdt();
        if (closed || state != State.PENDING) return false;
        // A nested call means a supplier re-entered current. The intent is retired at once, and
        // the outer check then fails at its next state test.
        if (checking) {
            state = State.RETIRED;
            return false;
        }
        checking = true;
        try {
            // The checks repeat after each external call (active, visibility, originalReady)
            // because caller code may close or retire this intent or replace the active one; any
            // later mismatch still yields false.
            boolean result = active.get() == this && !closed && state == State.PENDING
                    && visibility.current() && originalReady.getAsBoolean() && !closed
                    && state == State.PENDING && active.get() == this
                    && visibility.current() && !closed && state == State.PENDING;
            if (!result) state = State.RETIRED;
            return result;
        } catch (RuntimeException | Error error) {
            state = State.RETIRED;
            throw error;
        } finally {
            checking = false;
        }
    }

    OutboundConnectionIntent resolve(List<PortalClient.DeviceInfo> devices,
            String expectedAccountToken, long nowMs) {
        requireEdt();
        // A nested resolve, an already stored result, a different account token or a stale intent
        // returns null, so at most one intent is ever stored in resolved.
        if (resolving || resolved != null || !Objects.equals(accountToken, expectedAccountToken)
                || !current()) return null;
        resolving = true;
        try {
            SavedDeviceConnectionPolicy.Decision decision = SavedDeviceConnectionPolicy.resolve(
                    new SavedDeviceConnectionPolicy.Snapshot(
                            expectedAccountToken, nowMs, List.copyOf(devices)),
                    expectedAccountToken, nowMs, deviceId, false, null);
            // Any mode other than SAVED_ACCOUNT returns null but leaves the intent pending.
            if (decision.mode() != SavedDeviceConnectionPolicy.Mode.SAVED_ACCOUNT
                    || !current()) return null;
            OutboundConnectionIntent intent = new OutboundConnectionIntent(
                    deviceId, "", null, false, 0, decision, expectedAccountToken, nowMs);
            if (!current()) return null;
            resolved = intent;
            return intent;
        } catch (RuntimeException | Error error) {
            state = State.RETIRED;
            throw error;
        } finally {
            resolving = false;
        }
    }

    boolean admit(OutboundConnectionIntent intent, Consumer<OutboundConnectionIntent> callback) {
        requireEdt();
        Objects.requireNonNull(callback);
        // Only the exact object returned by resolve is accepted, compared by identity.
        if (intent == null || intent != resolved || !current()) return false;
        // The state changes before the callback runs, so a nested current or admit from the
        // callback fails.
        state = State.ADMITTED;
        Throwable failure = null;
        // close runs even when the callback throws; the callback failure is combined with any
        // close failure through retain and rethrown.
        try { callback.accept(intent); } catch (RuntimeException | Error error) { failure = error; }
        try { close(); } catch (RuntimeException | Error error) { failure = RemoteSessionWindowEvents.retain(failure, error); }
        rethrow(failure);
        return true;
    }

    @Override public void close() {
        requireEdt();
        // A second close does nothing, and an admitted intent keeps ADMITTED.
        if (closed) return;
        closed = true;
        if (state == State.PENDING) state = State.RETIRED;
        // Closes the visibility tracker and notifies released, then rethrows whatever failure
        // collect returns.
        rethrow(RemoteSessionWindowEvents.collect(
                visibility::close, () -> released.accept(this)));
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company Connect intent must remain on the EDT");
        }
    }
    /**
     * Null or a checked Throwable is ignored; only Error and RuntimeException are rethrown.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) throw runtime;
    }
    /**
     * Leaves out the account token and ids.
     */
    @Override public String toString() { return "CompanyDeviceConnectIntent[redacted]"; }
}
