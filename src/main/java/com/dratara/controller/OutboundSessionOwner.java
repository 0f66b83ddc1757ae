/*
 * Owns the account check, attempt revisions and closeable resources behind one outbound session.
 * beginAttempt closes everything from the previous attempt and issues a new Attempt only when that
 * cleanup is confirmed and the account is still current; isCurrent compares against it. Resources
 * retained for a live attempt sit in the active set, up to 32. retire moves them into cleanup, and
 * retain, stop and retryCleanup close cleanup entries, dropping each once its close succeeds.
 * Failing to confirm cleanup or account leaves the owner retired, and nothing clears that.
 */
package com.dratara.controller;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

final class OutboundSessionOwner implements AutoCloseable {
    static final int MAX_RESOURCES = 32;

    /** Account token and generation used to check that the session is still current. */
    record AccountState(String token, long generation) {
        @Override public String toString() { return "OutboundAccountState[redacted]"; }
    }

    static final class Attempt {
        private final OutboundSessionOwner owner;
        /**
         * Compared with the owner's revision, so an attempt from before the last beginAttempt is
         * never live.
         */
        private final long revision;
        private Attempt(OutboundSessionOwner owner, long revision) {
            this.owner = owner;
            this.revision = revision;
        }
        @Override public String toString() { return "OutboundAttempt[redacted]"; }
    }

    /** Values handed to an operation dispatched for the current attempt. */
    static final class Request {
        private final PortalClient portal;
        private final String target;
        /**
         * Holds the account token only in saved-account mode and null otherwise; accountToken()
         * exposes it.
         */
        private final String credential;
        private final SavedDeviceConnectionPolicy.Decision decision;

        private Request(PortalClient portal, String target, String credential,
                        SavedDeviceConnectionPolicy.Decision decision) {
            this.portal = portal; this.target = target; this.credential = credential; this.decision = decision;
        }

        PortalClient portal() { return portal; }

        String target() { return target; }

        String accountToken() { return credential; }

        SavedDeviceConnectionPolicy.Decision decision() { return decision; }

        @Override public String toString() { return "OutboundRequest[redacted]"; }
    }

    @FunctionalInterface interface Operation<T> {
        T run(Request request) throws Exception;
    }

    static final class Resource {
        private final OutboundSessionOwner owner;
        private final AutoCloseable value;
        /**
         * assigned pins the resource to the first attempt passed to retain, null included.
         * attempts counts close calls started, at most two.
         */
        private Attempt assigned;
        private boolean closing, closed;
        private int attempts;

        private Resource(OutboundSessionOwner owner, AutoCloseable value) {
            this.owner = owner;
            this.value = value;
        }

        /**
         * A resource stays retryable until it is closed or two close calls have been made.
         */
        private synchronized boolean retryable() { return !closed && !closing && attempts < 2; }
        private synchronized boolean confirmed() { return closed; }

        private void finish(boolean retry) {
            boolean confirmedNow = false;
            synchronized (this) {
                // A first pass (retry false) runs only when no close has been tried, a retry only
                // below two tries, and closing keeps two threads from closing at once. E.g. a
                // first close that throws leaves attempts at 1; one retry makes it 2, after which
                // retryable stays false.
                if (closed || closing || (retry ? attempts >= 2 : attempts != 0)) return;
                closing = true; attempts++;
            }
            try {
                value.close();
                confirmedNow = true;
            } catch (Exception close) {
                // A failed close leaves the resource unconfirmed so it can be retried.
            } finally {
                synchronized (this) {
                    closed = confirmedNow; closing = false;
                }
            }
        }

        @Override public String toString() { return "OutboundResource[redacted]"; }
    }

    record Cleanup(boolean confirmed, int unconfirmedResources, boolean retryAvailable) {}

    private final Object lock = new Object();
    private final PortalClient portal;
    private final SavedDeviceConnectionPolicy.Attempt accountScope;
    private final Supplier<AccountState> currentAccount;
    private final Request request;
    /**
     * active holds resources retained for the live attempt, and cleanup holds those waiting for a
     * successful close. While cleanup is non-empty, no attempt is live.
     */
    private final Set<Resource> active = new LinkedHashSet<>();
    private final Set<Resource> cleanup = new LinkedHashSet<>();
    private Attempt current;
    private long revision;
    /**
     * changing is set while beginAttempt replaces the attempt, making every attempt non-live
     * meanwhile. retired is never cleared.
     */
    private boolean retired, changing;

    OutboundSessionOwner(PortalClient parent, SavedDeviceConnectionPolicy.Decision decision,
                         String target, String expectedToken, long expectedGeneration,
                         Supplier<AccountState> currentAccount) {
        Objects.requireNonNull(parent, "parent");
        Objects.requireNonNull(decision, "decision");
        this.currentAccount = Objects.requireNonNull(currentAccount, "current account");
        if (target == null || !target.matches("[0-9]{9}") || expectedGeneration < 0
                || decision.mode() == null
                || decision.mode() == SavedDeviceConnectionPolicy.Mode.DENIED)
            throw new IllegalArgumentException("Invalid outbound session intent");
        boolean saved = decision.mode() == SavedDeviceConnectionPolicy.Mode.SAVED_ACCOUNT;
        // Saved-account mode needs a matching device with REMOTE_CONTROL and a non-blank token;
        // other modes must have no device.
        if (saved ? decision.device() == null || !target.equals(decision.device().deviceId())
                || expectedToken == null || expectedToken.isBlank()
                || !decision.device().can("REMOTE_CONTROL") : decision.device() != null)
            throw new IllegalArgumentException("Invalid outbound session intent");
        portal = parent.forParticipant();
        accountScope = new SavedDeviceConnectionPolicy.Attempt(decision.device(), target,
                expectedToken, expectedGeneration);
        request = new Request(portal, target, saved ? expectedToken : null, decision);
    }

    private boolean accountCurrent() {
        try {
            // A throwing supplier or a null state counts as not current rather than failing the
            // caller.
            AccountState state = currentAccount.get();
            return state != null && accountScope.current(state.token(), state.generation());
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    boolean isCurrent(Attempt attempt) {
        boolean account = accountCurrent();
        synchronized (lock) { return live(attempt, account); }
    }

    /**
     * Runs with the lock held. Its callers read the account state before taking the lock and pass
     * the result in.
     */
    private boolean live(Attempt attempt, boolean accountCurrent) {
        return accountCurrent && !retired && !changing && attempt != null && attempt.owner == this
                && current == attempt && attempt.revision == revision && cleanup.isEmpty();
    }

    Attempt beginAttempt() {
        boolean account = accountCurrent();
        // This local list named retired shadows the field, which is therefore written as
        // this.retired.
        List<Resource> retired = List.of();
        boolean confirmed;
        synchronized (lock) {
            // The MAX_VALUE check keeps ++revision from overflowing.
            if (this.retired || changing || !account || revision == Long.MAX_VALUE)
                throw new CancellationException("Outbound session is not current");
            // With changing set and current cleared, no attempt is live while the old resources
            // are closed outside the lock.
            changing = true; current = null; retired = retireActive();
            confirmed = false;
        }
        try {
            portal.cancelSignalingWaits();
            finish(retired, false);
            account = accountCurrent();
            synchronized (lock) {
                // A previous resource whose first close failed, or an account change during
                // cleanup, retires the owner instead of starting a new attempt.
                if (!account || !cleanupStatusLocked().confirmed()) this.retired = true;
                if (this.retired)
                    throw new CancellationException("Outbound session cleanup or account is not current");
                current = new Attempt(this, ++revision);
                confirmed = true;
                return current;
            }
        } finally {
            // Any exit without a new attempt, including an exception from cancelSignalingWaits,
            // leaves the owner retired.
            synchronized (lock) { changing = false; if (!confirmed) this.retired = true; }
        }
    }

    <T> T dispatch(Attempt attempt, Operation<T> operation) throws Exception {
        Objects.requireNonNull(operation, "operation");
        // Currency is checked once, before the operation runs; a change during the run is not
        // detected here.
        if (!isCurrent(attempt))
            throw new CancellationException("Outbound attempt is not current");
        return operation.run(request);
    }

    Resource resource(AutoCloseable value) {
        // The wrapper is not tracked until it is passed to retain.
        return new Resource(this, Objects.requireNonNull(value, "resource"));
    }

    boolean retain(Attempt attempt, Resource resource) {
        Objects.requireNonNull(resource, "resource");
        boolean account = accountCurrent();
        boolean ownerCurrent;
        synchronized (lock) {
            if (resource.owner != this) throw new IllegalArgumentException("Foreign outbound resource");
            // Retaining again for the same attempt is allowed. A different attempt, or null after
            // an attempt, is rejected.
            if (resource.assigned != null && resource.assigned != attempt)
                throw new IllegalArgumentException("Outbound resource already assigned");
            resource.assigned = attempt;
            // A resource already closed or queued for cleanup is not made active again.
            if (resource.confirmed() || cleanup.contains(resource)) return false;
            if (active.contains(resource)) return live(attempt, account);
            // E.g. with 32 resources active, a 33rd for a live attempt goes to cleanup, is closed
            // below, and retain returns false.
            ownerCurrent = live(attempt, account) && active.size() < MAX_RESOURCES;
            if (ownerCurrent) active.add(resource); else cleanup.add(resource);
        }
        if (!ownerCurrent) finish(List.of(resource), false);
        return ownerCurrent;
    }

    private List<Resource> retireActive() {
        List<Resource> retained = new ArrayList<>(active);
        active.clear(); cleanup.addAll(retained); return retained;
    }

    private void finish(List<Resource> resources, boolean retry) {
        try {
            for (Resource resource : resources) resource.finish(retry);
        } finally {
            // Pruning runs in finally, so successfully closed resources leave cleanup even if a
            // later close throws an Error.
            synchronized (lock) { cleanup.removeIf(Resource::confirmed); }
        }
    }

    Cleanup retire() {
        // Active resources move to cleanup but are not closed here; stop or retryCleanup closes
        // them.
        synchronized (lock) { retired = true; current = null; retireActive(); }
        portal.cancelSignalingWaits(); return cleanupStatus();
    }

    Cleanup stop() {
        try { retire(); } finally {
            List<Resource> retained;
            synchronized (lock) { retained = new ArrayList<>(cleanup); }
            // Only first close attempts run here. Resources whose close already failed wait for
            // retryCleanup.
            finish(retained, false);
        }
        return cleanupStatus();
    }

    Cleanup retryCleanup() {
        List<Resource> retryable;
        synchronized (lock) {
            // Retries are allowed only after retire, so nothing is retried while an attempt can
            // still use it.
            if (!retired)
                throw new IllegalStateException("Stop the original outbound session first");
            retryable = cleanup.stream().filter(Resource::retryable).toList();
        }
        finish(retryable, true);
        return cleanupStatus();
    }

    Cleanup cleanupStatus() {
        synchronized (lock) { return cleanupStatusLocked(); }
    }

    private Cleanup cleanupStatusLocked() {
        // Confirmed resources are dropped on every status read, so the size counts only
        // unconfirmed ones and confirmed means none remain.
        cleanup.removeIf(Resource::confirmed);
        return new Cleanup(cleanup.isEmpty(), cleanup.size(),
                cleanup.stream().anyMatch(Resource::retryable));
    }

    @Override public void close() { stop(); }
    @Override public String toString() { return "OutboundSessionOwner[redacted]"; }
}
