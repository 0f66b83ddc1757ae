/*
 * Tracks each session window on the Swing event thread, from reservation to retirement. prepare
 * reserves a ticket for a launch identity before the window exists. attach then hands over the
 * created handle, and retires that handle at once if the registry closed, the ticket was fenced or
 * the launch stopped being current in between. Fencing marks a ticket retired and retires its
 * launch before the handle's retire action runs, and that action runs at most once per ticket.
 * Failures from opening, network notices, retirement and cleanup checks build up in a list with no
 * duplicates per identity and throwable. Bulk operations keep going past a failing window and
 * rethrow the merged failure at the end.
 */
package com.dratara.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.swing.SwingUtilities;

/**
 * EDT-confined ledger for concurrently open session windows.
 */
final class RemoteSessionWindowRegistry<H> implements AutoCloseable {
    /**
     * Callbacks applied to window handles; cleanupFailure may return null when there is nothing to
     * report, because record ignores a null failure.
     */
    interface Actions<H> {
        void retire(H child);
        void networkChanged(H child);
        void focus(H child);
        Throwable cleanupFailure(H child);
    }

    /**
     * One reservation: attached is set once a handle is returned, retired once fenced, uiClosed
     * after windowClosed, and retirementCalled makes sure Actions.retire runs no more than once.
     */
    static final class Ticket<H> {
        private final RemoteSessionWindowRegistry<H> owner;
        private final RemoteSessionWindowLaunch launch;
        private H child;
        private boolean attached, retired, uiClosed, retirementCalled;

        private Ticket(RemoteSessionWindowRegistry<H> owner, RemoteSessionWindowLaunch launch) {
            this.owner = owner;
            this.launch = launch;
        }

        @Override public String toString() { return "SessionWindowTicket[redacted]"; }
    }

    /**
     * opening stays true until a handle is attached; closing becomes true as soon as the ticket is
     * fenced.
     */
    record View(Object identity, String name, boolean opening, boolean closing) { }
    record RetainedFailure<H>(Object identity, H child, Throwable failure) {
        @Override public String toString() { return "SessionWindowFailure[redacted]"; }
    }

    private final Actions<H> actions;
    private final List<Ticket<H>> windows = new ArrayList<>();
    private final List<RetainedFailure<H>> failures = new ArrayList<>();
    private boolean closed;

    RemoteSessionWindowRegistry(Actions<H> actions) {
        this.actions = Objects.requireNonNull(actions);
    }

    Ticket<H> prepare(RemoteSessionWindowLaunch launch) {
        edt();
        Objects.requireNonNull(launch);
        // A closed registry or a stale launch gets no new ticket, so no window can be created for
        // it.
        if (closed || !launch.current())
            throw new CancellationException("Session window owner changed");
        // Identities are matched by reference (==), not equals, so a second launch object with an
        // equal identity is still allowed.
        if (find(launch.identity()) != null)
            throw new IllegalStateException("Original popup already prepared");
        Ticket<H> ticket = new Ticket<>(this, launch);
        windows.add(ticket);
        return ticket;
    }

    boolean attach(Ticket<H> ticket, H factoryHandle) {
        edt();
        owned(ticket);
        Objects.requireNonNull(factoryHandle);
        if (ticket.attached)
            throw new IllegalStateException("Original popup handle already returned");
        H handle = factoryHandle;
        // The handle is stored before the checks so that retireHandle below has something to
        // retire on the rejection path.
        ticket.attached = true;
        ticket.child = handle;
        // find returning another ticket or null means openingFailed or windowClosed already
        // removed this one; the late handle is retired instead of shown.
        if (closed || ticket.retired || ticket.uiClosed || !ticket.launch.current()
                || find(ticket.launch.identity()) != ticket) {
            fence(ticket);
            retireHandle(ticket);
            return false;
        }
        return true;
    }

    void openingFailed(Ticket<H> ticket, Throwable failure) {
        edt();
        owned(ticket);
        Objects.requireNonNull(failure);
        // Fenced and removed before the handle is retired, so no other call can focus or notify
        // this window meanwhile.
        fence(ticket);
        remove(ticket);
        record(ticket, failure);
        if (ticket.child != null) retireHandle(ticket);
    }

    void windowClosed(Object identity) {
        edt();
        Ticket<H> ticket = find(identity);
        if (ticket == null) return;
        // The window is already gone, so only the fence and a cleanup check run; Actions.retire is
        // not called here.
        ticket.uiClosed = true;
        fence(ticket);
        remove(ticket);
        observeFailure(ticket);
    }

    List<View> views() {
        edt();
        return windows.stream().map(ticket -> new View(ticket.launch.identity(),
                ticket.launch.displayName(), !ticket.attached, ticket.retired)).toList();
    }

    List<RetainedFailure<H>> retainedFailures() {
        edt();
        return List.copyOf(failures);
    }

    boolean focus(Object identity) {
        edt();
        Ticket<H> ticket = find(identity);
        if (ticket == null || ticket.retired || ticket.uiClosed || ticket.child == null)
            return false;
        // A window whose launch went stale is retired rather than brought to the front.
        if (!ticket.launch.current()) {
            retireSelected(List.of(ticket));
            return false;
        }
        actions.focus(ticket.child);
        return true;
    }

    void retireAll() {
        edt();
        retireSelected(List.copyOf(windows));
    }

    void retireObsolete() {
        edt();
        retireSelected(windows.stream().filter(ticket -> !ticket.launch.current()).toList());
    }

    void networkChanged() {
        edt();
        Throwable thrown = null;
        try {
            retireObsolete();
        } catch (RuntimeException | Error error) {
            thrown = error;
        }
        // Iterates over a copy so that any removal made while callbacks run cannot disturb the
        // loop.
        for (Ticket<H> ticket : List.copyOf(windows)) {
            if (ticket.retired || ticket.uiClosed || ticket.child == null) continue;
            // A launch can go stale after retireObsolete ran, so it is checked again for each
            // window.
            if (!ticket.launch.current()) {
                try {
                    retireSelected(List.of(ticket));
                } catch (RuntimeException | Error error) {
                    thrown = merge(thrown, error);
                }
                continue;
            }
            try {
                actions.networkChanged(ticket.child);
            } catch (RuntimeException | Error error) {
                // A failing notice is recorded, and its window is fenced and retired; a retirement
                // failure is attached to the notice failure as a suppressed exception.
                record(ticket, error);
                fence(ticket);
                Throwable retirement = error;
                try {
                    retireHandle(ticket);
                } catch (RuntimeException | Error cleanup) {
                    retirement = merge(retirement, cleanup);
                }
                thrown = merge(thrown, retirement);
            }
        }
        rethrow(thrown);
    }

    @Override public void close() {
        edt();
        // A second close does nothing, because retireHandle already guards each handle.
        if (closed) return;
        closed = true;
        retireAll();
    }

    private void retireSelected(List<Ticket<H>> selected) {
        // All selected tickets are fenced first, so none still looks live while the retire actions
        // of the others run.
        selected.forEach(this::fence);
        Throwable thrown = null;
        for (Ticket<H> ticket : selected) {
            try {
                retireHandle(ticket);
            } catch (RuntimeException | Error error) {
                thrown = merge(thrown, error);
            }
        }
        rethrow(thrown);
    }

    private void fence(Ticket<H> ticket) {
        ticket.retired = true;
        ticket.launch.retire();
    }

    private void retireHandle(Ticket<H> ticket) {
        H child = ticket.child;
        if (child == null || ticket.retirementCalled) return;
        ticket.retirementCalled = true;
        try {
            actions.retire(child);
        } catch (RuntimeException | Error error) {
            record(ticket, error);
            throw error;
        } finally {
            // The cleanup check runs even when retire threw; record skips a failure already kept
            // for this identity.
            observeFailure(ticket);
        }
    }

    private void observeFailure(Ticket<H> ticket) {
        if (ticket.child == null) return;
        try {
            record(ticket, actions.cleanupFailure(ticket.child));
        } catch (RuntimeException | Error error) {
            record(ticket, error);
        }
    }

    private void record(Ticket<H> ticket, Throwable failure) {
        if (failure == null) return;
        boolean duplicate = failures.stream().anyMatch(retained -> retained.identity() == ticket.launch.identity()
                && retained.failure() == failure);
        if (!duplicate) failures.add(new RetainedFailure<>(ticket.launch.identity(),
                ticket.child, failure));
    }

    private Ticket<H> find(Object identity) {
        return windows.stream().filter(ticket -> ticket.launch.identity() == identity)
                .findFirst().orElse(null);
    }

    private void remove(Ticket<H> ticket) {
        windows.removeIf(current -> current == ticket);
    }

    private void owned(Ticket<H> ticket) {
        if (ticket == null || ticket.owner != this)
            throw new IllegalArgumentException("Foreign popup ticket");
    }

    private static void edt() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Popup inventory requires EDT ownership");
    }

    /**
     * An Error always becomes the primary. For example, first IllegalStateException and second
     * OutOfMemoryError gives the OutOfMemoryError with the other suppressed. The same object is
     * returned as it is, because addSuppressed rejects self-suppression.
     */
    private static Throwable merge(Throwable first, Throwable second) {
        if (first == null) return second;
        if (first == second) return first;
        if (second instanceof Error && !(first instanceof Error)) {
            second.addSuppressed(first);
            return second;
        }
        first.addSuppressed(second);
        return first;
    }

    /**
     * Null does nothing; only the unchecked kinds collected above can reach this method.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException exception) throw exception;
    }
}
