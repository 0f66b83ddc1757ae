/*
 * Captures what a standalone session window needs from its parent when it opens. This includes the
 * intent, the participant portal, callbacks, history, diagnostics, locale, the reconnect flag, the
 * controller instance and the network generation. It also decides whether the window may still
 * act, by combining a one-way retired flag, the parent liveness supplier and the live account
 * checked against the account scope built from the intent. Runtime failures from either supplier
 * count as not current. Rejection and close notifications each fire at most once, and both retire
 * the launch first.
 */
package com.dratara.controller;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/// Preserve the original identity, account scope, parent callbacks and settings for one
/// standalone remote-session surface.
final class RemoteSessionWindowLaunch {

    record RejectedAccount(String token, long generation) {
        /**
         * Redacted so the account token never reaches logs.
         */
        @Override public String toString() { return "RejectedSessionWindowAccount[redacted]"; }
    }

    /**
     * A fresh object that is passed to the close callback, so the parent can match this launch by
     * reference.
     */
    private final Object identity = new Object();
    private final OutboundConnectionIntent intent;
    private final PortalClient portal;
    private final Supplier<OutboundSessionOwner.AccountState> currentAccount;
    private final BooleanSupplier parentAlive;
    private final Consumer<RejectedAccount> accountRejected;
    private final Consumer<Object> closed;
    private final SessionHistoryModel history;
    private final SessionHistoryModel.Scope historyScope;
    private final ConnectionDiagnosticsStore diagnostics;
    private final Locale locale;
    private final boolean autoReconnect;
    private final String controllerInstance;
    private final long networkGeneration;
    private final SavedDeviceConnectionPolicy.Attempt accountScope;
    private final AtomicBoolean retired = new AtomicBoolean();
    private final AtomicBoolean closedNotified = new AtomicBoolean();
    private final AtomicBoolean rejectedNotified = new AtomicBoolean();

    RemoteSessionWindowLaunch(OutboundConnectionIntent intent, PortalClient portal,
            Supplier<OutboundSessionOwner.AccountState> currentAccount,
            BooleanSupplier parentAlive,
            Consumer<RejectedAccount> accountRejected, Consumer<Object> closed,
            SessionHistoryModel history, SessionHistoryModel.Scope historyScope,
            ConnectionDiagnosticsStore diagnostics, Locale locale,
            boolean autoReconnect, String controllerInstance, long networkGeneration) {
        this.intent = Objects.requireNonNull(intent, "original intent");
        // Only the forParticipant view of the portal is stored.
        this.portal = Objects.requireNonNull(portal, "original portal").forParticipant();
        this.currentAccount = Objects.requireNonNull(currentAccount, "live parent account");
        this.parentAlive = Objects.requireNonNull(parentAlive, "live parent lifecycle");
        this.accountRejected = Objects.requireNonNull(accountRejected, "original account rejection");
        this.closed = Objects.requireNonNull(closed, "original child close notification");
        this.history = Objects.requireNonNull(history, "parent history");
        this.historyScope = Objects.requireNonNull(historyScope, "original history scope");
        this.diagnostics = Objects.requireNonNull(diagnostics, "parent diagnostics writer");
        this.locale = Objects.requireNonNull(locale, "locale");
        this.autoReconnect = autoReconnect;
        // The instance string must be 8 to 96 characters drawn from letters, digits, dot,
        // underscore and hyphen. For example, "node-0001" passes, while "abc" is too short.
        if (controllerInstance == null
                || !controllerInstance.matches("[A-Za-z0-9._-]{8,96}") || networkGeneration < 0)
            throw new IllegalArgumentException("Invalid session window owner");
        this.controllerInstance = controllerInstance;
        this.networkGeneration = networkGeneration;
        this.accountScope = new SavedDeviceConnectionPolicy.Attempt(intent.decision().device(),
                intent.target(), intent.accountToken(), intent.accountGeneration());
    }

    Object identity() { return identity; }

    String displayName() {
        PortalClient.DeviceInfo device = intent.decision().device();
        // A null device or a null alias becomes an empty string. Control and format characters are
        // then removed and surrounding whitespace is stripped.
        String alias = Objects.toString(
                device == null ? "" : device.alias(), "")
                .replaceAll("[\\p{Cntrl}\\p{Cf}]", "").strip();
        // Caps the alias at 120 code points, cutting by code point offset so a surrogate pair is
        // never split.
        if (alias.codePointCount(0, alias.length()) > 120)
            alias = alias.substring(0, alias.offsetByCodePoints(0, 120));
        // An empty alias gives the target alone; otherwise the result is "alias · target".
        return alias.isEmpty() ? intent.target() : alias + " · " + intent.target();
    }

    OutboundConnectionIntent intent() { return intent; }
    PortalClient portal() { return portal; }
    SessionHistoryModel history() { return history; }
    SessionHistoryModel.Scope historyScope() { return historyScope; }
    ConnectionDiagnosticsStore diagnostics() { return diagnostics; }
    Locale locale() { return locale; }
    boolean autoReconnect() { return autoReconnect; }
    String controllerInstance() { return controllerInstance; }
    long networkGeneration() { return networkGeneration; }
    OutboundSessionOwner.AccountState accountState() {
        // A RuntimeException from the supplier becomes null, which current treats as not current.
        // Errors still propagate.
        try { return currentAccount.get(); } catch (RuntimeException failure) { return null; }
    }

    private boolean parentCurrent() {
        // A failing liveness check counts as a dead parent.
        try { return parentAlive.getAsBoolean(); } catch (RuntimeException failure) { return false; }
    }

    /// Current only while not retired, the parent is alive and the live account matches the
    /// original account scope.
    boolean current() {
        OutboundSessionOwner.AccountState account = accountState();
        return !retired.get()
                && parentCurrent()
                && account != null
                && accountScope.current(account.token(), account.generation());
    }

    /**
     * There is no way to clear this flag.
     */
    void retire() { retired.set(true); }

    void rejectOriginalAccount() {
        retire();
        OutboundSessionOwner.AccountState account = accountState();
        // Reported only when the intent had a token, the parent is alive and the live account
        // still matches the scope, so a rejection for an account that was already replaced is
        // dropped. The compareAndSet comes last, so the once-only flag is consumed only when the
        // other conditions hold.
        if (intent.accountToken() != null && parentCurrent() && account != null
                && accountScope.current(account.token(), account.generation())
                && rejectedNotified.compareAndSet(false, true))
            accountRejected.accept(new RejectedAccount(intent.accountToken(),
                    intent.accountGeneration()));
    }

    void notifyWindowClosed() {
        retire();
        // The close callback receives the identity object exactly once, even when this method is
        // called repeatedly.
        if (closedNotified.compareAndSet(false, true)) closed.accept(identity);
    }

    @Override public String toString() { return "RemoteSessionWindowLaunch[redacted]"; }
}
