package com.dratara.controller;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionListener;

/**
 * Role-change state (busy, activeRoleChange, roleIntentRevision, companyGeneration) is changed
 * only on the EDT, and each entry point checks that it is on the EDT.
 */
final class CompanyWorkspacePanel extends JPanel {
    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;

    private final JComboBox<Choice> companies = new JComboBox<>();
    private final JList<Choice> views = new JList<>(viewModel);
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    /**
     * Alignment 3 is FlowLayout.LEADING.
     */
    private final JPanel actions = new JPanel(new FlowLayout(3, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    private List<Map<String, Object>> rows = List.of();
    private boolean busy;
    private CompanyRoleChangeOperation activeRoleChange;
    private long roleIntentRevision;
    private long companyGeneration;
    private volatile boolean disposed;
    private final Runnable changed;
    private final JTextField search = new JTextField();
    private final JPanel rowActions = new JPanel(new FlowLayout(3, 8, 4));
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private final JPanel selectionTools = new JPanel(new FlowLayout(3, 8, 0));
    private final Consumer<Throwable> failureObserver;

    private record Choice(String id, String label, String role) {
        @Override
        public String toString() {
            // The combo box and list show the label.
            return label;
        }
    }

    private void startRoleChange(Map<String, Object> row, Map<String, Object> selectedAtDispatch,
                                 BooleanSupplier roleCurrent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role dispatch must be the EDT");
        }
        if (busy || disposed || activeRoleChange != null) return;
        // Refuses rather than wrapping. After overflow, a stale captured revision could compare
        // equal to the counter again.
        if (roleIntentRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("Company role intent sequence exhausted");
        }
        // Bumping the revision invalidates any earlier preparation that captured the old value.
        long intentRevision = ++roleIntentRevision;
        // Checks currency before and after isShowing. Either that call or roleCurrent can re-enter
        // the panel, and the second check catches a change made meanwhile.
        if (!currentRolePreparation(intentRevision, roleCurrent) || !isShowing()
                || !currentRolePreparation(intentRevision, roleCurrent)) return;
        PortalClient frozenPortal = portal;
        String frozenToken = openedToken;
        String expectedCompany = company();
        String expectedKind = kind();
        CompanyChangeRoleDialog.Scope scope = captureRoleOperationCurrent(selectedAtDispatch);
        CompanyAssignmentVisibility visibility = null;
        // One-slot holder so the currency lambda can name the operation before its constructor
        // returns. Until it is filled, currentRoleOperation sees null and reports not current.
        CompanyRoleChangeOperation[] operationRef = new CompanyRoleChangeOperation[1];
        List<RoleControl> controls;
        CompanyRoleChangeOperation operation;
        try {
            visibility = new CompanyAssignmentVisibility(this, this::isShowing);
            CompanyAssignmentVisibility currentVisibility = visibility;
            if (!currentRolePreparation(intentRevision, roleCurrent) || !scope.getAsBoolean()
                    || !currentVisibility.current()
                    || !currentRolePreparation(intentRevision, roleCurrent)) {
                CompanyChangeRoleDialog.throwFailure(RemoteSessionWindowEvents.collect(
                        scope::close, currentVisibility::close));
                return;
            }
            controls = captureRoleControls();
            operation = new CompanyRoleChangeOperation(
                    row,
                    () -> currentRoleOperation(
                            operationRef[0], scope, currentVisibility::current),
                    request -> {
                        // Dispatch makes no network call unless this operation still owns the
                        // panel. Otherwise it completes as notAttempted.
                        if (activeRoleChange != request.owner()
                                || !request.owner().current()) {
                            request.complete(CompanyRoleChangeOperation.Outcome.notAttempted());
                            return;
                        }
                        Map<String, Object> frozenRequest = request.request();
                        new SwingWorker<CompanyRoleChangeOperation.Outcome, Void>() {
                            @Override protected CompanyRoleChangeOperation.Outcome doInBackground() {
                                // The write runs off the EDT with the portal and token captured at
                                // dispatch, not values read later.
                                return CompanyRoleChangeOperation.invoke(
                                        body -> frozenPortal.companyWrite(frozenToken, "members", body),
                                        frozenRequest);
                            }

                            @Override protected void done() {
                                CompanyRoleChangeOperation.Outcome completed;
                                try {
                                    // Every failure counts as uncertain, because the write may
                                    // already have reached the server. The cause is unwrapped when
                                    // present, and the interrupt flag is restored.
                                    completed = get();
                                } catch (ExecutionException executionFailure) {
                                    completed = CompanyRoleChangeOperation.Outcome.uncertain(
                                            executionFailure.getCause() == null
                                                    ? executionFailure : executionFailure.getCause());
                                } catch (InterruptedException interrupted) {
                                    Thread.currentThread().interrupt();
                                    completed = CompanyRoleChangeOperation.Outcome.uncertain(interrupted);
                                } catch (CancellationException cancelled) {
                                    completed = CompanyRoleChangeOperation.Outcome.uncertain(cancelled);
                                }
                                request.complete(completed);
                            }
                        }.execute();
                    },
                    completed -> CompanyChangeRoleDialog.throwFailure(
                            RemoteSessionWindowEvents.retain(
                                    RemoteSessionWindowEvents.collect(
                                            () -> finishRoleChange(completed, expectedCompany,
                                                    expectedKind, controls),
                                            scope::close),
                                    RemoteSessionWindowEvents.collect(
                                            () -> {}, currentVisibility::close))));
            // Published before the last preparation check, so a retired operation can still close
            // its own scope.
            operationRef[0] = operation;
            if (!currentRolePreparation(intentRevision, roleCurrent)) {
                operation.retire();
                operation.finishWithoutDispatch();
                return;
            }
        } catch (RuntimeException | Error preparationFailure) {
            // If preparation throws, the scope is closed, and so is the visibility if it was
            // created. Close failures are attached to the original failure.
            Throwable failure = RemoteSessionWindowEvents.collect(scope::close, () -> {});
            if (visibility != null) {
                failure = RemoteSessionWindowEvents.retain(failure,
                        RemoteSessionWindowEvents.collect(() -> {}, visibility::close));
            }
            CompanyChangeRoleDialog.throwFailure(
                    RemoteSessionWindowEvents.retain(preparationFailure, failure));
            return;
        }
        // Ownership is taken before busy is set and controls are disabled, because each step
        // checks that this operation is still active.
        activeRoleChange = operation;
        try {
            busy = true;
            // Any refused step retires the operation without sending the write.
            if (!disableRoleControls(operation, controls)
                    || !operation.step(() -> status.setText(t(CompanyUiText.Key.BUSY)))) {
                operation.retire();
                operation.finishWithoutDispatch();
                return;
            }
            operation.start();
        } catch (RuntimeException | Error failure) {
            CompanyChangeRoleDialog.throwFailure(RemoteSessionWindowEvents.retain(failure,
                    RemoteSessionWindowEvents.collect(() -> {
                        // Rolls back only while this operation still owns the panel. The second
                        // block still runs if the first throws.
                        if (activeRoleChange == operation) {
                            operation.releaseBusy(() -> busy = false);
                            CompanyChangeRoleDialog.throwFailure(
                                    restoreRoleControls(operation, controls));
                        }
                    }, () -> {
                        operation.retire();
                        operation.finishWithoutDispatch();
                        // Clears ownership only when the operation was never admitted. An admitted
                        // operation releases it through its completion.
                        if (!operation.admitted() && activeRoleChange == operation) {
                            operation.releaseBusy(() -> busy = false);
                            activeRoleChange = null;
                        }
                    })));
        }
    }

    private boolean currentRolePreparation(long intentRevision,
                                           BooleanSupplier roleCurrent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role preparation must be the EDT");
        }
        // Each condition is tested again after roleCurrent, because that supplier may start
        // another intent or set busy while it runs.
        return !disposed && !busy && activeRoleChange == null
                && roleIntentRevision == intentRevision
                && roleCurrent.getAsBoolean() && !disposed && !busy
                && activeRoleChange == null
                && roleIntentRevision == intentRevision;
    }

    private boolean currentRoleOperation(CompanyRoleChangeOperation operation,
                                         BooleanSupplier operationCurrent,
                                         BooleanSupplier visibilityCurrent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role ownership must be the EDT");
        }
        // Ownership is checked again after each supplier, since either one may replace or clear
        // activeRoleChange.
        return operation != null && activeRoleChange == operation
                && operationCurrent.getAsBoolean()
                && activeRoleChange == operation
                && visibilityCurrent.getAsBoolean()
                && activeRoleChange == operation;
    }

    // The scope retires as soon as the company, view, row selection or session token changes.
    private CompanyChangeRoleDialog.Scope captureRoleOperationCurrent(
            Map<String, Object> expectedRow) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role operation owner must be the EDT");
        }
        // A null row gives a scope that is never current, so preparation stops at the scope check.
        if (expectedRow == null) {
            return new CompanyChangeRoleDialog.Scope(() -> false);
        }
        CompanyWorkspacePanel owner = this;
        PortalClient frozenPortal = portal;
        Supplier<String> frozenToken = token;
        String frozenOpenedToken = openedToken;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
        Choice expectedView = views.getSelectedValue();
        long generation = companyGeneration;
        long revision = roleIntentRevision;
        ListSelectionModel viewSelection = views.getSelectionModel();
        ListSelectionModel rowSelection = table.getSelectionModel();
        List<Map<String, Object>> frozenRows = rows;
        String expectedEmail = str(expectedRow, "email");
        String expectedRole = str(expectedRow, "role");
        String expectedStatus = str(expectedRow, "status");
        // Compares by reference, so a replaced row list, row map, selection model or company
        // counts as a change. The text fields catch edits made inside the same row map.
        BooleanSupplier structure = () -> this == owner
                && portal == frozenPortal && token == frozenToken
                && !disposed && expectedCompany != null
                && companies.getSelectedItem() == expectedCompany
                && expectedView != null && views.getSelectedValue() == expectedView
                && "members".equals(expectedView.id())
                && companyGeneration == generation
                && roleIntentRevision == revision
                && views.getSelectionModel() == viewSelection
                && table.getSelectionModel() == rowSelection
                && rows == frozenRows
                && expectedRow != null && selectedOrNull() == expectedRow
                && frozenRows.stream().anyMatch(row -> row == expectedRow)
                && expectedEmail.equals(str(expectedRow, "email"))
                && expectedRole.equals(str(expectedRow, "role"))
                && expectedStatus.equals(str(expectedRow, "status"))
                && canEditMember(expectedRow);
        // Latching currency check. Once it returns false it stays false. A nested call made while
        // it is still evaluating retires the scope, because that means the structure check or the
        // token supplier re-entered it. An exception also retires the scope before it propagates.
        BooleanSupplier currentOwner = new BooleanSupplier() {
            private boolean retired;
            private boolean evaluating;

            @Override public boolean getAsBoolean() {
                if (!SwingUtilities.isEventDispatchThread()) {
                    throw new IllegalStateException("Company role custody must be the EDT");
                }
                if (retired) return false;
                if (evaluating) {
                    retired = true;
                    return false;
                }
                evaluating = true;
                try {
                    if (!structure.getAsBoolean() || frozenOpenedToken == null
                            || frozenOpenedToken.isBlank()) {
                        retired = true;
                        return false;
                    }
                    // The token supplier runs only after the structure holds. The structure is
                    // checked again afterwards because the supplier may run code that changes the
                    // panel.
                    String currentToken = frozenToken.get();
                    if (retired || !structure.getAsBoolean()
                            || !Objects.equals(frozenOpenedToken, currentToken)) {
                        retired = true;
                        return false;
                    }
                    return true;
                } catch (RuntimeException | Error failure) {
                    retired = true;
                    throw failure;
                } finally {
                    evaluating = false;
                }
            }
        };
        CompanyChangeRoleDialog.Scope scope = new CompanyChangeRoleDialog.Scope(currentOwner);
        // Any company or view event retires the scope. Row selection events retire it only when
        // the structure no longer holds, since they also fire for the same selection.
        ActionListener companyRetirer = event -> scope.retire();
        ListSelectionListener viewRetirer = event -> scope.retire();
        ListSelectionListener rowRetirer = event -> {
            try {
                if (!structure.getAsBoolean()) scope.retire();
            } catch (RuntimeException | Error failure) {
                scope.retire();
                throw failure;
            }
        };
        // Cleanup is registered before any listener is added, so a failure partway through still
        // removes the listeners already added.
        scope.cleanup(List.of(
                (Runnable) () -> companies.removeActionListener(companyRetirer),
                (Runnable) () -> viewSelection.removeListSelectionListener(viewRetirer),
                (Runnable) () -> rowSelection.removeListSelectionListener(rowRetirer)));
        try {
            companies.addActionListener(companyRetirer);
            viewSelection.addListSelectionListener(viewRetirer);
            rowSelection.addListSelectionListener(rowRetirer);
        } catch (RuntimeException | Error listenerFailure) {
            CompanyChangeRoleDialog.throwFailure(
                    CompanyChangeRoleDialog.cleanup(listenerFailure, scope::close));
        }
        return scope;
    }

    private void finishRoleChange(CompanyRoleChangeOperation operation,
                                  String expectedCompany, String expectedKind,
                                  List<RoleControl> controls) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role result must be the EDT");
        }
        // Only the active operation finishes. Busy is released even if the operation has gone
        // stale.
        if (activeRoleChange != operation) return;
        operation.releaseBusy(() -> busy = false);
        try {
            // A stale operation restores no controls and shows nothing. The finally block still
            // clears ownership.
            if (!operation.current()) return;
            Throwable restoreFailure = restoreRoleControls(operation, controls);
            if (restoreFailure != null) {
                CompanyChangeRoleDialog.throwFailure(restoreFailure);
                return;
            }
            if (!operation.current()) return;
            operation.present(() -> {
                Throwable failure = operation.outcome().failure();
                if (failure != null) failureObserver.accept(failure);
            }, () -> {
                String result = CompanyRoleChangeOperation
                        .message(language, operation.outcome());
                status.setText(result);
                if (!operation.current()) return;
                // Anything but CONFIRMED also shows a warning dialog, which closes once the
                // operation is no longer current.
                if (operation.outcome().state()
                        != CompanyRoleChangeOperation.State.CONFIRMED) {
                    ResponsiveMessageDialog.showMessageDialog(this, result,
                            f(CompanyWorkflowText.Key.CHANGE_ROLE),
                            JOptionPane.WARNING_MESSAGE, operation::current);
                }
                // A 401 from the portal disposes the panel.
                if (operation.current()
                        && operation.outcome().failure() instanceof PortalClient.PortalException rejected
                        && rejected.status == 401) dispose();
            }, changed, () -> refreshCompanies(expectedCompany, expectedKind));
        } finally {
            if (activeRoleChange == operation) activeRoleChange = null;
        }
    }

    /**
     * Holds the parent chain seen at capture. A control is touched only if that exact chain still
     * leads to this panel, so moved or detached components are left alone.
     */
    private record RoleControl(Component component, List<Container> parents, boolean enabled) {
        boolean attachedTo(CompanyWorkspacePanel owner) {
            Component child = component;
            for (Container expectedParent : parents) {
                if (child.getParent() != expectedParent) return false;
                child = expectedParent;
            }
            return child == owner;
        }
    }

    private List<RoleControl> captureRoleControls() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role controls must be captured on the EDT");
        }
        List<RoleControl> controls = new ArrayList<>();
        // Identity set, because some components are reachable from several roots and must be
        // recorded once.
        Set<Component> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        captureRoleControl(views, controls, seen);
        for (Container root : List.of(header, actions, rowActions, selectionTools)) {
            for (Component component : root.getComponents()) {
                captureRoleControl(component, controls, seen);
            }
        }
        for (Component component : List.of(memberFilter, search, table)) {
            captureRoleControl(component, controls, seen);
        }
        return List.copyOf(controls);
    }

    private void captureRoleControl(Component component, List<RoleControl> controls,
                                    Set<Component> seen) {
        if (!seen.add(component)) return;
        List<Container> parents = new ArrayList<>();
        Component cursor = component;
        // Only components whose parent chain reaches this panel are recorded. Their children are
        // still searched.
        while (cursor != this && cursor.getParent() != null) {
            parents.add(cursor.getParent());
            cursor = cursor.getParent();
        }
        if (cursor == this) {
            // The original enabled state is kept, so a control that was already disabled stays
            // disabled on restore.
            controls.add(new RoleControl(component, List.copyOf(parents),
                    component.isEnabled()));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                captureRoleControl(child, controls, seen);
            }
        }
    }

    private boolean disableRoleControls(CompanyRoleChangeOperation operation,
                                        List<RoleControl> controls) {
        for (RoleControl control : controls) {
            // Each disable is a step, and the loop stops at the first refused step.
            if (!operation.step(() -> {
                if (control.attachedTo(this)) control.component().setEnabled(false);
            })) return false;
        }
        return operation.current();
    }

    private Throwable restoreRoleControls(CompanyRoleChangeOperation operation,
                                          List<RoleControl> controls) {
        Throwable failure = null;
        // Keeps restoring after an exception and collects the failures. It stops as soon as the
        // operation loses ownership.
        for (RoleControl control : controls) {
            try {
                if (activeRoleChange != operation || !operation.current()) return failure;
                if (control.attachedTo(this)) control.component().setEnabled(control.enabled());
                if (activeRoleChange != operation || !operation.current()) return failure;
            } catch (RuntimeException | Error restoreFailure) {
                failure = RemoteSessionWindowEvents.retain(failure, restoreFailure);
            }
        }
        try {
            if (activeRoleChange == operation && operation.current()) {
                configureRowActions();
                if (activeRoleChange == operation) operation.current();
            }
        } catch (RuntimeException | Error actionFailure) {
            failure = RemoteSessionWindowEvents.retain(failure, actionFailure);
        }
        return failure;
    }

    private void changeMemberRole(Map<String, Object> row, String role) {
        // Only ADMIN, TECHNICIAN or VIEWER are accepted, and only an owner may grant ADMIN.
        if (!canEditMember(row) || !Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(role)
                || !owner() && "ADMIN".equals(role)) {
            return;
        }
        // Sending the role the member already has is skipped.
        if (role.equals(str(row, "role"))) return;
        write("members", Map.of("companyId", company(), "action", "role",
                "email", str(row, "email"), "role", role));
    }

    private void memberAction(String action) {
        Map<String, Object> row = selected();
        if (row == null) return;
        if (action.equals("remove")) {
            if (!canEditMember(row) || !confirm(managed() ? CompanyWorkspacePolicyText.text(
                    language, CompanyWorkspacePolicyText.Key.REMOVE_HELP)
                    : t(CompanyUiText.Key.MEMBER_WARNING))) return;
            removeMember(row);
            return;
        }
        String companyId = action.equals("remove") ? company() : str(row, "companyId");
        if (action.equals("accept")) {
            work(() -> {
                portal.companyWrite(openedToken, "members", Map.of(
                        "companyId", companyId, "action", action));
                return null;
            }, response -> {
                // An accepted invitation reloads with the accepted company and its overview view.
                changed.run();
                refreshCompanies(companyId, "overview");
            }, true);
            return;
        }
        if (action.equals("decline")) write("members", Map.of("companyId", companyId,
                "action", action));
    }

    private void removeMember(Map<String, Object> row) {
        if (!canEditMember(row)) return;
        write("members", Map.of("companyId", company(),
                "action", "remove", "email", str(row, "email")));
    }

    private void assign() {
        if (busy || disposed || !owner()) return;
        BooleanSupplier selectionCurrent = captureAssignCurrent();
        if (!selectionCurrent.getAsBoolean()) return;
        // Busy is added to the snapshot, so a write started during the fetch cancels the
        // selection.
        BooleanSupplier current = () -> !busy && selectionCurrent.getAsBoolean();
        String frozenCompanyId = company();
        work(() -> portal.devices(openedToken),
                response -> completeAssignSelection(frozenCompanyId, current, response));
    }

    private BooleanSupplier captureAssignCurrent() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company assignment owner must be the EDT");
        }
        CompanyWorkspacePanel self = this;
        Supplier<String> frozenToken = token;
        String frozenOpenedToken = openedToken;
        Choice frozenCompany = (Choice) companies.getSelectedItem();
        long generation = companyGeneration;
        String frozenKind = kind();
        List<Map<String, Object>> frozenRows = rows;
        List<Map<String, Object>> frozenWarnings = warningSelection();
        return () -> {
            // Snapshot currency: same session, same owner-role company, generation, view, row list
            // and warning selection. The token supplier must still return the token the panel
            // opened with.
            return this == self && !disposed && token == frozenToken
                    && frozenOpenedToken != null && !frozenOpenedToken.isBlank()
                    && Objects.equals(frozenOpenedToken, frozenToken.get())
                    && frozenCompany != null && "OWNER".equals(frozenCompany.role())
                    && frozenCompany == companies.getSelectedItem()
                    && generation == companyGeneration
                    && frozenKind.equals(kind())
                    && frozenRows == rows
                    && sameWarningSelection(frozenWarnings);
        };
    }

    private void completeAssignSelection(String frozenCompanyId,
                                         BooleanSupplier current,
                                         Object response) {
        // Checked again between steps, because the fetch and the dialog both run while the panel
        // can change.
        if (!current.getAsBoolean()) return;
        // Copies the response and keeps only owned devices.
        List<PortalClient.DeviceInfo> owned = List.copyOf((List<PortalClient.DeviceInfo>) response)
                    .stream().filter(PortalClient.DeviceInfo::owned).toList();
        if (owned.isEmpty()) { status.setText(t(CompanyUiText.Key.EMPTY_DEVICES)); return; }
        if (!current.getAsBoolean()) return;
        OwnedDeviceSelection chooser = new OwnedDeviceSelection(owned,
                t(CompanyUiText.Key.SEARCH), x(CompanyExperienceText.Key.LIMIT),
                x(CompanyExperienceText.Key.SELECTED), language);
        UiFonts.apply(chooser); UiTheme.polish(chooser);
        if (CompanyAssignDialog.confirm(this, t(CompanyUiText.Key.ASSIGN),
                language, chooser, current) && current.getAsBoolean()) {
            List<String> devices = chooser.selectedIds();
            // Accepts 1 to 100 selected devices. Zero or 101 shows the limit text.
            if (devices.isEmpty() || devices.size() > 100) {
                status.setText(x(CompanyExperienceText.Key.LIMIT));
                return;
            }
            if (!frozenCompanyId.equals(company()) || !owner() || !current.getAsBoolean()) {
                return;
            }
            // A fresh snapshot is taken after the dialog and passed on to the move run.
            BooleanSupplier selectionCurrent = captureAssignCurrent();
            if (!current.getAsBoolean() || !selectionCurrent.getAsBoolean()) return;
            // Keeps the order of the fetched list and maps only the selected ids to their aliases.
            Map<String, String> names = new LinkedHashMap<>();
            for (PortalClient.DeviceInfo device : owned) {
                if (devices.contains(device.deviceId())) {
                    names.put(device.deviceId(), device.alias());
                }
            }
            startCompanyMoveRun61(frozenCompanyId, companyLabel61(frozenCompanyId),
                    devices, names, selectionCurrent, List.of());
            return;
        }
    }

    private String moveText61(CompanyHostMoveText61.Key key) {
        return CompanyHostMoveText61.text(language, key);
    }

    private String companyLabel61(String companyId) {
        for (int index = 0; index < companies.getItemCount(); index++) {
            Choice item = companies.getItemAt(index);
            if (item.id().equals(companyId)) return item.label();
        }
        // Falls back to the id when the company is no longer in the list.
        return companyId;
    }

}
