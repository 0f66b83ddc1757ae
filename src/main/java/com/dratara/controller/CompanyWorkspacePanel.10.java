package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class CompanyWorkspacePanel extends JPanel {

    /**
     * The combo box displays the label.
     */
    private record Choice(String id, String label, String role) {
        @Override public String toString() { return label; }
    }

    private static final class PendingCompanyMove61 {
        final PortalClient portal;
        final String token;
        final String device;
        final PortalClient.CompanyMoveRequest61 request;
        final AtomicReference<CompanyHostMoveValues61.State> state = new AtomicReference<>(
                CompanyHostMoveValues61.State.PENDING);
        PendingCompanyMove61(PortalClient portal, String token,
                String device, PortalClient.CompanyMoveRequest61 request) {
            this.portal = portal;
            this.token = token;
            this.device = device;
            this.request = request;
        }

        /**
         * The entry holds a bearer token, so toString returns fixed text and never prints it.
         */
        @Override public String toString() { return "RetainedOriginalCompanyMove[pending-metadata,redacted]"; }
    }

    private record MoveControl61(Component component, Container parent,
            boolean enabled) {
        /**
         * A control that had no parent when it was captured never counts as attached.
         */
        boolean attachedTo(CompanyWorkspacePanel panel) {
            return parent != null && component.getParent() == parent
                    && SwingUtilities.isDescendingFrom(component, panel);
        }
    }

    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final JList<Choice> views = new JList<>(viewModel);
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    private List<Map<String, Object>> rows = List.of();
    private boolean busy;
    private final AtomicReference<CompanyMoveRun61> activeCompanyMove61 =
            new AtomicReference<>();
    private final List<PendingCompanyMove61> pendingCompanyMoves61 =
            new ArrayList<>();
    private final List<CompanyMoveRun61> retainedCompanyMoveRuns61 = new ArrayList<>();
    private long companyGeneration;
    private volatile boolean disposed;
    private final JTextField search = new JTextField();
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private final JPanel selectionTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));

    private final class CompanyMoveRun61 implements AutoCloseable {
        final PortalClient service = portal;
        final Supplier<String> supplier = token;
        final String bearer = openedToken;
        final String destination;
        final String label;
        final List<String> ids;
        final Map<String, String> aliases;
        final List<PendingCompanyMove61> readbacks;
        final BooleanSupplier scope;
        final CompanyAssignmentVisibility visibility;
        final AtomicBoolean live = new AtomicBoolean(true);
        /**
         * The window, parents and controls are captured here so that current() can detect any
         * re-parenting since the run started.
         */
        final Window window = SwingUtilities.getWindowAncestor(
                CompanyWorkspacePanel.this);
        final Container tableParent = table.getParent();
        final Container statusParent = status.getParent();
        final List<MoveControl61> controls = captureMoveControls61();
        final HierarchyListener hidden;
        volatile PortalClient.CompanyMovePreview61 preview;
        volatile PortalClient.CompanyMoveRequest61 receivedRequest;
        int next;
        int reused;
        int notAttempted;
        int committed;
        int pending;
        int inactive;
        boolean terminal;
        boolean requestDispatched;

        CompanyMoveRun61(String destination, String label,
                List<String> ids, Map<String, String> aliases,
                BooleanSupplier scope,
                List<PendingCompanyMove61> readbacks) {
            this.destination = destination;
            this.label = label;
            this.ids = List.copyOf(ids);
            this.aliases = Map.copyOf(aliases);
            this.scope = scope;
            this.readbacks = List.copyOf(readbacks);
            visibility = new CompanyAssignmentVisibility(
                    CompanyWorkspacePanel.this,
                    CompanyWorkspacePanel.this::isShowing);
            // The run is retired when the panel's parent, displayability or showing state changes
            // and it is no longer visible.
            hidden = event -> {
                if ((event.getChangeFlags()
                        & (HierarchyEvent.PARENT_CHANGED
                        | HierarchyEvent.DISPLAYABILITY_CHANGED
                        | HierarchyEvent.SHOWING_CHANGED)) != 0L
                        && !visibility.current()) {
                    retireCompanyMove61(this);
                }
            };
            addHierarchyListener(hidden);
        }

        boolean current() {
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException(
                        "Company move owner must be the EDT");
            }
            // Any failed check sets live to false for good, so a run that has lost its scope can
            // never become current again. The active reference and live are read again at the end
            // because the scope supplier runs outside code that may have retired this run.
            if (!live.get() || activeCompanyMove61.get() != this) return false;
            boolean accepted = !disposed && portal == service
                    && token == supplier && openedToken == bearer
                    && window != null && window.isDisplayable()
                    && SwingUtilities.getWindowAncestor(
                            CompanyWorkspacePanel.this) == window
                    && table.getParent() == tableParent
                    && status.getParent() == statusParent
                    && SwingUtilities.isDescendingFrom(table,
                            CompanyWorkspacePanel.this)
                    && SwingUtilities.isDescendingFrom(status,
                            CompanyWorkspacePanel.this)
                    && controlsCurrent() && visibility.current()
                    && scope.getAsBoolean();
            if (!accepted) live.set(false);
            return accepted && activeCompanyMove61.get() == this
                    && live.get();
        }

        /**
         * Any captured control that has moved or left the panel ends the run.
         */
        boolean controlsCurrent() {
            for (MoveControl61 control : controls) {
                if (!control.attachedTo(CompanyWorkspacePanel.this)) {
                    return false;
                }
            }
            return true;
        }

        @Override public void close() {
            live.set(false);
            removeHierarchyListener(hidden);
            visibility.close();
        }

        @Override public String toString() {
            // Fixed text keeps the token and ids out of any string output.
            return "OriginalCompanyMoveRun[retained-metadata,redacted]";
        }
    }

    private void retireCompanyMove61() {
        CompanyMoveRun61 run = activeCompanyMove61.get();
        if (run != null) retireCompanyMove61(run);
    }

    private List<MoveControl61> captureMoveControls61() {
        ArrayList<MoveControl61> captured = new ArrayList<>();
        Set<Component> visited = Collections.newSetFromMap(
                new IdentityHashMap<>());
        for (Component component : List.of(views, header, actions,
                rowActions, selectionTools, memberFilter, search, table)) {
            captureMoveControlTree61(component, captured, visited);
        }
        return List.copyOf(captured);
    }

    private void captureMoveControlTree61(Component component,
            List<MoveControl61> captured, Set<Component> visited) {
        // Renderer components are swapped into a CellRendererPane while cells are painted, so
        // their parent is not stable. Recording them would make controlsCurrent fail for no real
        // change. The identity set visits a component only once when it is reachable from several
        // roots, and it does not depend on Component equals or hashCode.
        if (component instanceof CellRendererPane || !visited.add(component)) {
            return;
        }
        // This throws from the run's field initializers, before the constructor body registers its
        // hierarchy listener. A rejected tree therefore leaves no listener attached and no run
        // active.
        if (captured.size() >= 1024) {
            throw new IllegalStateException(
                    "Original company control tree exceeds its bound");
        }
        captured.add(new MoveControl61(component, component.getParent(),
                component.isEnabled()));
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                captureMoveControlTree61(child, captured, visited);
            }
        }
    }

    private void retireCompanyMove61(CompanyMoveRun61 run) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company move withdrawal must be the EDT");
        }
        // Only the call that clears the active reference closes the run and clears busy. Retiring
        // a stale run therefore leaves a newer run's busy state alone.
        if (activeCompanyMove61.compareAndSet(run, null)) {
            run.close();
            busy = false;
        }
    }

    private BooleanSupplier captureCompanyMoveScope61() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company move owner must be the EDT");
        }
        PortalClient service = portal;
        Supplier<String> activeToken = token;
        String bearer = openedToken;
        Choice company = (Choice) companies.getSelectedItem();
        Choice view = views.getSelectedValue();
        // Rows, selection and token are compared by reference, so a reloaded list that holds the
        // same rows still ends the scope.
        long generation = companyGeneration;
        List<Map<String, Object>> loadedRows = rows;
        List<Map<String, Object>> warnings = warningSelection();
        BooleanSupplier bound = () -> !disposed && portal == service
                && token == activeToken && openedToken == bearer
                && bearer != null && !bearer.isBlank()
                && companies.getSelectedItem() == company
                && views.getSelectedValue() == view
                && companyGeneration == generation && rows == loadedRows
                && sameWarningSelection(warnings) && isShowing();
        // The bound checks run both before and after the token supplier is called. The supplier is
        // outside code and may change the selection, rows or token while it runs, so the second
        // check makes sure the snapshot still holds once it returns.
        return () -> bound.getAsBoolean()
                && Objects.equals(bearer, activeToken.get())
                && bound.getAsBoolean();
    }

    private void startCompanyMoveRun61(String destination, String label,
            List<String> ids, Map<String, String> aliases,
            BooleanSupplier scope,
            List<PendingCompanyMove61> readbacks) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company move owner must be the EDT");
        }
        // Returns silently unless there are 1 to 100 distinct ids, each exactly nine ASCII digits,
        // no run is active, and the scope still holds.
        if (disposed || busy || activeCompanyMove61.get() != null
                || !scope.getAsBoolean() || !isShowing() || ids.isEmpty()
                || ids.size() > 100
                || ids.stream().anyMatch(id -> id == null
                || !id.matches("[0-9]{9}"))
                || ids.stream().distinct().count() != ids.size()) return;
        retireCompanyRetirement61();
        // Checked again because the call above may have changed the state that the scope compares.
        if (!scope.getAsBoolean()) return;
        CompanyMoveRun61 run = new CompanyMoveRun61(destination, label, ids,
                aliases, scope, readbacks);
        // The constructor already registered a listener, so a run that loses the race must be
        // closed.
        if (!activeCompanyMove61.compareAndSet(null, run)) {
            run.close();
            return;
        }
        retainedCompanyMoveRuns61.add(run);
        try {
            busy = true;
            if (!setCompanyMoveControls61(run, false)) {
                finishCompanyMoveRun61(run,
                        CompanyHostMoveText61.Key.CANCELLED);
                return;
            }
            // An empty readback list means a new move. Otherwise earlier requests are checked.
            if (readbacks.isEmpty()) advanceCompanyMove61(run);
            else advanceCompanyReadback61(run);
        } catch (RuntimeException | Error e) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.UNCONFIRMED);
            throw e;
        }
    }

    private void advanceCompanyMove61(CompanyMoveRun61 run) {
        if (!run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        // PENDING is reported when at least one request was sent but not yet confirmed.
        if (run.next == run.ids.size()) {
            finishCompanyMoveRun61(run, run.pending > 0
                    ? CompanyHostMoveText61.Key.PENDING
                    : CompanyHostMoveText61.Key.SUMMARY);
            return;
        }
        String device = run.ids.get(run.next);
        // Per-device state is cleared so that a late result for the previous device is not taken
        // for this one.
        run.preview = null;
        run.receivedRequest = null;
        run.requestDispatched = false;
        status.setText(moveText61(CompanyHostMoveText61.Key.PREVIEW));
        if (!run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        launchCompanyMoveWorker61(run, new SwingWorker<PortalClient.CompanyMovePreview61, Void>() {
            @Override protected PortalClient.CompanyMovePreview61 doInBackground()
                    throws Exception {
                // The worker thread may not call current(), which only runs on the EDT, so it
                // checks only the atomic live flag and the active reference.
                return run.live.get()
                        && activeCompanyMove61.get() == run
                        && !Thread.currentThread().isInterrupted()
                        ? run.service.previewCompanyMove61(run.bearer,
                                device, run.destination) : null;
            }
            @Override protected void done() {
                PortalClient.CompanyMovePreview61 result = null;
                Exception failure = null;
                try {
                    result = get();
                } catch (Exception e) {
                    failure = e;
                }
                completeCompanyMovePreview61(run, device, result, failure);
            }
        });
    }

    private void completeCompanyMovePreview61(CompanyMoveRun61 run,
            String device, PortalClient.CompanyMovePreview61 preview,
            Throwable failure) {
        if (!run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        if (failure != null || preview == null) {
            finishCompanyMoveRun61(run,
                    CompanyHostMoveText61.Key.UNCONFIRMED);
            return;
        }
        run.preview = preview;
        if (preview.reuse()) {
            run.reused++;
            run.next++;
            advanceCompanyMove61(run);
            return;
        }
        // The device is skipped and counted. The run goes on to the next device even if the
        // warning is not shown.
        if (!preview.requestAllowed()) {
            run.notAttempted++;
            run.next++;
            status.setText(moveText61(
                    CompanyHostMoveText61.Key.IDENTITY_REQUIRED));
            if (run.current()) {
                ResponsiveMessageDialog.showMessageDialog(this,
                        moveText61(
                        CompanyHostMoveText61.Key.IDENTITY_REQUIRED),
                        moveText61(CompanyHostMoveText61.Key.TITLE),
                        JOptionPane.WARNING_MESSAGE, run::current);
            }
            advanceCompanyMove61(run);
            return;
        }
        // Falls back to the device id when there is no alias.
        String alias = run.aliases.getOrDefault(device, device);
        String prompt = preview.operation().equals("BIND")
                ? String.format(
                        moveText61(CompanyHostMoveText61.Key.BIND_CONFIRM),
                        alias, device, run.label)
                : String.format(
                        moveText61(
                        CompanyHostMoveText61.Key.TRANSFER_CONFIRM),
                        alias, device,
                        companyLabel61(preview.sourceCompany()),
                        run.label);
        if (!run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        int answer = ResponsiveMessageDialog.showConfirmDialog(this, prompt,
                moveText61(CompanyHostMoveText61.Key.TITLE),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                run::current);
        // Any answer but Yes, including closing the dialog, cancels the whole run, not just this
        // device.
        if (answer != JOptionPane.YES_OPTION || !run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        launchCompanyMoveWorker61(run, new SwingWorker<PortalClient.CompanyMoveRequest61, Void>() {
            @Override protected PortalClient.CompanyMoveRequest61 doInBackground()
                    throws Exception {
                if (!run.live.get()
                        || activeCompanyMove61.get() != run
                        || run.preview != preview
                        || Thread.currentThread().isInterrupted()) {
                    return null;
                }
                // This is set before the call, so a call that throws is reported as UNCONFIRMED
                // (the portal may have acted) rather than CANCELLED.
                run.requestDispatched = true;
                run.receivedRequest = run.service.requestCompanyMove61(
                        run.bearer, preview);
                return run.receivedRequest;
            }
            @Override protected void done() {
                PortalClient.CompanyMoveRequest61 requested = null;
                Exception failure = null;
                try {
                    requested = get();
                } catch (Exception e) {
                    failure = e;
                }
                // A returned request is recorded as pending even if the run is no longer current,
                // so checkCompanyMoves61 can still read it back later.
                if (requested != null) {
                    pendingCompanyMoves61.add(new PendingCompanyMove61(
                            run.service, run.bearer, device, requested));
                    run.pending++;
                }
                if (!run.current()) {
                    finishCompanyMoveRun61(run,
                            CompanyHostMoveText61.Key.CANCELLED);
                    return;
                }
                // A null result with no failure means the worker stopped before sending anything.
                if (failure != null || requested == null) {
                    finishCompanyMoveRun61(run, run.requestDispatched
                            ? CompanyHostMoveText61.Key.UNCONFIRMED
                            : CompanyHostMoveText61.Key.CANCELLED);
                    return;
                }
                run.next++;
                advanceCompanyMove61(run);
            }
        });
    }

    private void moveSelectedCompanyDevice61() {
        if (disposed || busy || !isShowing() || !"devices".equals(kind())) return;
        Map<String, Object> row = selectedOrNull();
        if (!canUnassignDevice(row)) return;
        String identity = str(row, "deviceId");
        if (!identity.matches("[0-9]{9}")) return;
        BooleanSupplier scope = captureCompanyMoveScope61();
        if (!scope.getAsBoolean()) return;
        PortalClient service = portal;
        String bearer = openedToken;
        work(() -> service.companyHostProfile(bearer), profile -> {
            // The profile arrives later, so the scope and the identity of the selected row are
            // checked again.
            if (!scope.getAsBoolean() || selectedOrNull() != row
                    || !canUnassignDevice(row)) return;
            PortalClient.CompanyHostProfile context =
                    (PortalClient.CompanyHostProfile) profile;
            String destination = context.automaticCompanyId();
            String automaticRole = (String) context.approvedCompanyRoles().get(destination);
            // Needs an automatic destination that requires no selection and has the role OWNER or
            // ADMIN. A missing role becomes "" and fails.
            if (context.selectionRequired() || destination.isEmpty()
                    || !Set.of("OWNER", "ADMIN").contains(
                            Objects.toString(automaticRole, ""))) {
                status.setText(moveText61(
                        CompanyHostMoveText61.Key.SELECT_DESTINATION));
                return;
            }
            // Adds the row identity to the scope, so changing the selection ends the run.
            BooleanSupplier rowScope =
                    () -> scope.getAsBoolean() && selectedOrNull() == row
                    && canUnassignDevice(row);
            if (!rowScope.getAsBoolean()) return;
            startCompanyMoveRun61(destination, companyLabel61(destination),
                    List.of(identity), Map.of(identity, str(row, "alias")),
                    rowScope, List.of());
        });
    }

    private void checkCompanyMoves61() {
        if (disposed || busy || activeCompanyMove61.get() != null
                || !isShowing() || !"devices".equals(kind())) return;
        BooleanSupplier scope = captureCompanyMoveScope61();
        if (!scope.getAsBoolean()) return;
        // Matches portal and token by identity. The limit of 100 is the same as the per-run limit
        // in startCompanyMoveRun61.
        List<PendingCompanyMove61> pending = pendingCompanyMoves61.stream()
                .filter(entry -> entry.portal == portal
                && entry.token == openedToken
                && entry.state.get() != CompanyHostMoveValues61.State.COMMITTED)
                .limit(100).toList();
        // With nothing left to check, COMPLETE is shown if this portal and token have any
        // committed entry, otherwise CANCELLED.
        if (pending.isEmpty()) {
            boolean committed = pendingCompanyMoves61.stream()
                    .anyMatch(entry -> entry.portal == portal
                    && entry.token == openedToken
                    && entry.state.get()
                    == CompanyHostMoveValues61.State.COMMITTED);
            if (scope.getAsBoolean()) {
                status.setText(committed
                        ? moveText61(CompanyHostMoveText61.Key.COMPLETE)
                        : moveText61(CompanyHostMoveText61.Key.CANCELLED));
            }
            return;
        }
        List<String> ids = pending.stream().map(entry -> entry.device).toList();
        CompanyMoveRun61 readback = new CompanyMoveRun61(company(), companyLabel61(company()), ids, Map.of(),
                scope, pending);
        if (!activeCompanyMove61.compareAndSet(null, readback)) {
            readback.close();
            return;
        }
        retainedCompanyMoveRuns61.add(readback);
        try {
            busy = true;
            if (!setCompanyMoveControls61(readback, false)
                    || !readback.current()) {
                finishCompanyMoveRun61(readback,
                        CompanyHostMoveText61.Key.CANCELLED);
                return;
            }
            advanceCompanyReadback61(readback);
        } catch (RuntimeException | Error e) {
            finishCompanyMoveRun61(readback,
                    CompanyHostMoveText61.Key.UNCONFIRMED);
            throw e;
        }
    }

}
