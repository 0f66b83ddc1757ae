package com.dratara.controller;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * Members and invitations panel. Invite and role-change flows run only on the EDT and act only
 * while their snapshot of panel state stays current.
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
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    private List<Map<String, Object>> rows = List.of();
    private boolean busy;
    private boolean loading;
    private CompanyInviteOperation activeInvite;
    private long companyGeneration;
    private volatile boolean disposed;
    private final Runnable changed;
    private final JTextField search = new JTextField();
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private final JPanel selectionTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
    private final Consumer<Throwable> failureObserver;

    private record Choice(String id, String label, String role) {
        @Override public String toString() { return label; }
    }

    /**
     * Returns null whenever the snapshot stops being current, between any two reads of the form.
     * The email is validated and sent stripped, and ADMIN may be granted only by an OWNER.
     */
    private Map<String, Object> inviteRequest(
            final CompanyInviteDialog.Form form,
            final JComboBox<Choice> invited,
            final Choice company,
            final BooleanSupplier current) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite admission must be the EDT");
        }
        if (!current.getAsBoolean() || !canManageMembers()) {
            return null;
        }
        final String email = form.emailText();
        if (!current.getAsBoolean()) {
            return null;
        }
        if (!validEmail(email)) {
            form.validationError(f(CompanyWorkflowText.Key.INVALID_EMAIL));
            return null;
        }
        final Choice role = (Choice) invited.getSelectedItem();
        if (!current.getAsBoolean()) {
            return null;
        }
        // && binds tighter than ||, so the last clause rejects ADMIN only when the company role is
        // not OWNER.
        if (role == null
                || !Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(role.id())
                || "ADMIN".equals(role.id()) && !"OWNER".equals(company.role())) {
            return null;
        }
        final Map<String, Object> exported = Map.of(
                "companyId", company.id(),
                "action", "invite",
                "email", email.strip(),
                "role", role.id());
        // A map built while state changed underneath is discarded rather than returned.
        return current.getAsBoolean() ? exported : null;
    }

    private void startInvite(
            final Map<String, Object> request,
            final BooleanSupplier current) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite dispatch must be the EDT");
        }
        if (busy || disposed || activeInvite != null
                || !current.getAsBoolean() || !isShowing()) {
            return;
        }
        // These values are frozen at dispatch. The worker and the refresh after completion then
        // use the portal, token, company and view that were in effect when the invite started, not
        // whatever is current later.
        final PortalClient frozenPortal = portal;
        final String frozenToken = openedToken;
        final String frozenCompanies = company();
        final String frozenKind = kind();
        final CompanyAssignmentVisibility visibility =
                new CompanyAssignmentVisibility(this, this::isShowing);
        // The one-element array lets the currentness lambda refer to the operation that is still
        // being constructed. It is read only after the constructor returns.
        final CompanyInviteOperation[] operation = new CompanyInviteOperation[1];
        final List<InviteControl> controls;
        try {
            // Controls are captured before anything is disabled. Restoring then re-enables exactly
            // this set, provided each one still sits at the same place in the hierarchy.
            controls = captureInviteControls();
            final BooleanSupplier invitePortal = captureInviteOperationCurrent();
            operation[0] = new CompanyInviteOperation(
                    request,
                    () -> currentInviteOperation(
                            operation[0], invitePortal, visibility::current),
                    item -> {
                        // If this operation no longer owns the panel by the time it is dispatched,
                        // it completes as not attempted and no request is sent.
                        if (activeInvite != item.owner() || !item.owner().current()) {
                            item.complete(
                                    CompanyInviteOperation.Outcome.notAttempted());
                            return;
                        }
                        final Map<String, Object> frozenRequest = item.request();
                        // The portal write runs off the EDT; done() runs back on the EDT and
                        // completes the item there.
                        new SwingWorker<CompanyInviteOperation.Outcome, Void>() {
                            @Override protected CompanyInviteOperation.Outcome doInBackground() {
                                return CompanyInviteOperation.invoke(
                                        body -> frozenPortal.companyWrite(
                                                frozenToken, "members", body),
                                        frozenRequest);
                            }

                            @Override protected void done() {
                                final CompanyInviteOperation.Outcome outcome;
                                try {
                                    outcome = get();
                                } catch (final java.util.concurrent.ExecutionException exception) {
                                    item.complete(CompanyInviteOperation.Outcome.uncertain(
                                            exception.getCause() == null
                                                    ? exception
                                                    : exception.getCause()));
                                    return;
                                } catch (final InterruptedException exception) {
                                    // The interrupt flag is restored before the interruption is
                                    // recorded as the outcome.
                                    Thread.currentThread().interrupt();
                                    item.complete(CompanyInviteOperation.Outcome.uncertain(exception));
                                    return;
                                } catch (final java.util.concurrent.CancellationException exception) {
                                    item.complete(CompanyInviteOperation.Outcome.uncertain(exception));
                                    return;
                                }
                                item.complete(outcome);
                            }
                        }.execute();
                    },
                    item -> rethrowInviteFailure(RemoteSessionWindowEvents.collect(
                            () -> finishInvite(
                                    item, frozenCompanies, frozenKind, controls),
                            visibility::close)));
        } catch (final RuntimeException | Error failure) {
            // Construction failed before activeInvite was set, so only the visibility tracker
            // needs closing. The original failure is rethrown with any close failure kept
            // alongside it.
            rethrowInviteFailure(RemoteSessionWindowEvents.retain(
                    failure,
                    RemoteSessionWindowEvents.collect(
                            () -> {}, visibility::close)));
            return;
        }
        // Ownership is set before the controls are disabled and start() runs, because
        // currentInviteOperation accepts only the operation stored here.
        activeInvite = operation[0];
        try {
            busy = true;
            views.setEnabled(false);
            enabled(header, false);
            enabled(actions, false);
            enabled(rowActions, false);
            enabled(selectionTools, false);
            memberFilter.setEnabled(false);
            search.setEnabled(false);
            table.setEnabled(false);
            status.setText(t(CompanyUiText.Key.BUSY));
            filterRows();
            operation[0].start();
        } catch (final RuntimeException | Error failure) {
            // If startup fails, each cleanup step still runs when an earlier one throws, and the
            // failures are collected. Controls are restored only while this operation still owns
            // the panel. The operation is then retired, ownership and busy are cleared, and the
            // visibility tracker is closed last.
            final CompanyInviteOperation failedOperation = operation[0];
            rethrowInviteFailure(RemoteSessionWindowEvents.retain(failure,
                    RemoteSessionWindowEvents.collect(() -> {
                        if (activeInvite == failedOperation) {
                            busy = false;
                            rethrowInviteFailure(restoreInviteControls(failedOperation, controls));
                        }
                    }, () -> rethrowInviteFailure(RemoteSessionWindowEvents.collect(
                            failedOperation::retire,
                            () -> rethrowInviteFailure(RemoteSessionWindowEvents.collect(() -> {
                                if (activeInvite == failedOperation) {
                                    busy = false;
                                    activeInvite = null;
                                }
                            }, visibility::close)))))));
        }
    }

    /**
     * Ownership is checked again after the suppliers run. The currentness supplier calls the token
     * supplier and canManageMembers, and that code can change activeInvite in the meantime.
     */
    private boolean currentInviteOperation(
            final CompanyInviteOperation item,
            final BooleanSupplier frozenPortal,
            final BooleanSupplier ui) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite ownership must be the EDT");
        }
        return item != null
                && activeInvite == item
                && frozenPortal.getAsBoolean()
                && ui.getAsBoolean()
                && activeInvite == item;
    }

    // Snapshot of the panel state; once that state changes the supplier stays false.
    private BooleanSupplier captureInviteOperationCurrent() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite operation owner must be the EDT");
        }
        final CompanyWorkspacePanel panel = this;
        final PortalClient frozenPortal = portal;
        final Supplier<String> frozenCredential = token;
        final String frozenToken = openedToken;
        final Choice frozenCompany = (Choice) companies.getSelectedItem();
        final long frozenGeneration = companyGeneration;
        final String frozenKind = kind();
        // Once any check fails, the latch keeps the supplier false. Reselecting the same company
        // or view afterwards never revives an old operation.
        final boolean[] retired = {false};
        return () -> {
            if (retired[0]) {
                return false;
            }
            // The supplier object and its current value must both match, and a blank opened token
            // is never current.
            final boolean current = this == panel
                    && portal == frozenPortal
                    && !disposed
                    && token == frozenCredential
                    && frozenToken != null
                    && !frozenToken.isBlank()
                    && java.util.Objects.equals(
                    frozenToken, frozenCredential.get())
                    && frozenCompany != null
                    && frozenCompany == companies.getSelectedItem()
                    && frozenGeneration == companyGeneration
                    && frozenKind.equals(kind())
                    && canManageMembers();
            if (!current) {
                retired[0] = true;
            }
            return current;
        };
    }

    private void finishInvite(
            final CompanyInviteOperation item,
            final String frozenCompanies,
            final String frozenKind,
            final List<InviteControl> controls) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite result must be the EDT");
        }
        if (activeInvite != item) {
            return;
        }
        // Busy clears as soon as this operation is confirmed as owner, even when its result is
        // stale. Controls are re-enabled and the outcome shown only while it is still current.
        busy = false;
        try {
            if (!item.current()) {
                return;
            }
            final Throwable restoration = restoreInviteControls(item, controls);
            if (restoration != null) {
                rethrowInviteFailure(restoration);
                return;
            }
            if (!item.current()) {
                return;
            }
            // The refresh uses the company and view frozen at dispatch, not the current selection.
            item.present(
                    () -> {
                        final Throwable failure = item.outcome().failure();
                        if (failure != null) {
                            failureObserver.accept(failure);
                        }
                    },
                    () -> {
                        final String message = CompanyInviteOperation.message(language, item.outcome());
                        status.setText(message);
                        // Only outcomes other than CONFIRMED raise a warning dialog. It is tied to
                        // item::current.
                        if (item.outcome().state() != CompanyInviteOperation.State.CONFIRMED) {
                            ResponsiveMessageDialog.showMessageDialog(
                                    this,
                                    message,
                                    t(CompanyUiText.Key.INVITE),
                                    JOptionPane.WARNING_MESSAGE,
                                    item::current);
                        }
                        final Throwable failure = item.outcome().failure();
                        // A 401 from the portal disposes the panel, but only while this operation
                        // is still current.
                        if (item.current()
                                && failure instanceof PortalClient.PortalException portalFailure
                                && portalFailure.status == 401) {
                            dispose();
                        }
                    },
                    changed,
                    () -> refreshCompanies(frozenCompanies, frozenKind));
        } finally {
            // Ownership is released on every path, including exceptions, but only if no later
            // operation has taken over.
            if (activeInvite == item) {
                activeInvite = null;
            }
        }
    }
    /**
     * parents lists the ancestor chain from the immediate parent up to this panel. attachedTo is
     * true only if the component still sits on that exact chain, so controls moved or removed
     * while busy are left alone.
     */
    private record InviteControl(Component component, List<Container> parents) {
        boolean attachedTo(final CompanyWorkspacePanel root) {
            Component child = component;
            for (final Container parent : parents) {
                if (child.getParent() != parent) {
                    return false;
                }
                child = parent;
            }
            return child == root;
        }
    }

    /**
     * The order is views, then the contents of the four panels (walked recursively), then the
     * filter, search and table. The identity set keeps a component reached by two walks from being
     * recorded twice.
     */
    private List<InviteControl> captureInviteControls() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company invite controls must be captured on the EDT");
        }
        final ArrayList<InviteControl> controls = new ArrayList<>();
        final Set<Component> visited =
                Collections.newSetFromMap(new IdentityHashMap<>());
        captureInviteControl(views, controls, visited);
        for (final Container container : List.of(
                header, actions, rowActions, selectionTools)) {
            for (final Component component : container.getComponents()) {
                captureInviteControl(component, controls, visited);
            }
        }
        for (final Component component : List.of(memberFilter, search, table)) {
            captureInviteControl(component, controls, visited);
        }
        return List.copyOf(controls);
    }

    private void captureInviteControl(
            final Component component,
            final List<InviteControl> controls,
            final Set<Component> visited) {
        if (!visited.add(component)) {
            return;
        }
        final List<Container> parents = new ArrayList<>();
        Component root = component;
        // Only components whose ancestry reaches this panel are recorded. Children of a detached
        // container are still visited but not kept.
        while (root != this && root.getParent() != null) {
            parents.add(root.getParent());
            root = root.getParent();
        }
        if (root == this) {
            controls.add(new InviteControl(component, List.copyOf(parents)));
        }
        if (component instanceof Container container) {
            for (final Component child : container.getComponents()) {
                captureInviteControl(child, controls, visited);
            }
        }
    }

    /**
     * Each control's failure is collected and the loop moves on. The loop stops as soon as the
     * operation loses ownership or currency, and returns what was collected so far.
     */
    private Throwable restoreInviteControls(
            final CompanyInviteOperation item,
            final List<InviteControl> controls) {
        Throwable cleanupFailure = null;
        for (final InviteControl control : controls) {
            try {
                if (activeInvite != item || !item.current()) {
                    return cleanupFailure;
                }
                if (control.attachedTo(this)) {
                    control.component().setEnabled(true);
                }
                if (activeInvite != item || !item.current()) {
                    return cleanupFailure;
                }
            } catch (final RuntimeException | Error failure) {
                cleanupFailure = RemoteSessionWindowEvents.retain(
                        cleanupFailure, failure);
            }
        }
        try {
            if (activeInvite == item && item.current()) {
                configureRowActions();
                if (activeInvite == item) {
                    item.current();
                }
            }
        } catch (final RuntimeException | Error failure) {
            cleanupFailure = RemoteSessionWindowEvents.retain(
                    cleanupFailure, failure);
        }
        return cleanupFailure;
    }

    /**
     * Errors and runtime exceptions are rethrown as they are, checked throwables are wrapped, and
     * null is a no-op.
     */
    private static void rethrowInviteFailure(final Throwable failure) {
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure instanceof RuntimeException exception) {
            throw exception;
        }
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
    }

    private static boolean validEmail(final String value) {
        return value != null && value.strip().length() <= 254
                && value.strip().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    }

    /**
     * This only proceeds for an editable row in the members view while the panel is idle. The
     * visibility tracker is closed before the scope, and failures from the body and both closes
     * are combined and thrown once at the end.
     */
    private void changeRole() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role intent must be the EDT");
        }
        final Map<String, Object> selected = selectedOrNull();
        if (busy || loading || disposed || !"members".equals(kind())
                || !canEditMember(selected) || !isShowing()) {
            return;
        }
        final CompanyChangeRoleDialog.Scope scope =
                captureChangeRoleCurrent(selected);
        CompanyAssignmentVisibility visibility = null;
        Throwable failure = null;
        try {
            visibility = new CompanyAssignmentVisibility(this, this::isShowing);
            final CompanyAssignmentVisibility visibleDialog = visibility;
            // The scope snapshot and the visibility tracker must both still hold.
            final BooleanSupplier current =
                    () -> scope.getAsBoolean() && visibleDialog.current();
            if (!current.getAsBoolean()) {
                return;
            }
            final Choice company = (Choice) companies.getSelectedItem();
            final String email = str(selected, "email");
            final String currentRole = str(selected, "role");
            final JComboBox<Choice> role = roleChoices(currentRole);
            if (!current.getAsBoolean()) {
                return;
            }
            final CompanyChangeRoleDialog.Form form = new CompanyChangeRoleDialog.Form(
                    language,
                    email,
                    role,
                    f(CompanyWorkflowText.Key.ROLE_CHANGE_HELP));
            // Currency is rechecked on both sides of the modal dialog, since listeners can retire
            // the scope while it is open.
            if (!current.getAsBoolean() || !CompanyChangeRoleDialog.confirm(
                    this, f(CompanyWorkflowText.Key.CHANGE_ROLE), language, form, current)) {
                return;
            }
            if (!current.getAsBoolean()) {
                return;
            }
            final Map<String, Object> request =
                    changeRoleRequest(role, company, email, currentRole, current);
            if (request == null || !current.getAsBoolean()) {
                return;
            }
            startRoleChange(request, selected, current);
        } catch (final RuntimeException | Error failure0) {
            failure = failure0;
        } finally {
            if (visibility != null) {
                failure = CompanyChangeRoleDialog.cleanup(failure, visibility::close);
            }
            CompanyChangeRoleDialog.throwFailure(
                    CompanyChangeRoleDialog.cleanup(failure, scope::close));
        }
    }

    /**
     * A null selection yields a scope that is never current. Otherwise the snapshot covers the row
     * list, the row map by identity, its email, role and status, and both selection models.
     */
    private CompanyChangeRoleDialog.Scope captureChangeRoleCurrent(
            final Map<String, Object> selected) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role owner must be the EDT");
        }
        if (selected == null) {
            return new CompanyChangeRoleDialog.Scope(() -> false);
        }
        final CompanyWorkspacePanel panel = this;
        final PortalClient frozenPortal = portal;
        final Supplier<String> frozenCredential = token;
        final String frozenToken = openedToken;
        final Choice frozenCompany = (Choice) companies.getSelectedItem();
        final Choice frozenKind = views.getSelectedValue();
        final long frozenGeneration = companyGeneration;
        final ListSelectionModel companyFrame = views.getSelectionModel();
        final ListSelectionModel frozenSelection = table.getSelectionModel();
        final List<Map<String, Object>> frozenRows = rows;
        final String frozenEmail = str(selected, "email");
        final String frozenRole = str(selected, "role");
        final String frozenLifecycle = str(selected, "status");
        final BooleanSupplier current = new BooleanSupplier() {
            private boolean retired;
            private boolean evaluating;

            // The live token is not compared here; getAsBoolean checks it separately.
            private boolean same() {
                return thisPanel() == panel
                        && portal == frozenPortal
                        && token == frozenCredential
                        && !disposed
                        && !busy
                        && frozenToken != null
                        && !frozenToken.isBlank()
                        && frozenCompany != null
                        && companies.getSelectedItem() == frozenCompany
                        && views.getSelectedValue() == frozenKind
                        && views.getSelectionModel() == companyFrame
                        && table.getSelectionModel() == frozenSelection
                        && frozenKind != null
                        && "members".equals(frozenKind.id())
                        && companyGeneration == frozenGeneration
                        && rows == frozenRows
                        && selected != null
                        && selectedOrNull() == selected
                        && frozenRows.stream().anyMatch(row -> row == selected)
                        && frozenEmail.equals(str(selected, "email"))
                        && frozenRole.equals(str(selected, "role"))
                        && frozenLifecycle.equals(str(selected, "status"))
                        && canEditMember(selected);
            }

            @Override public boolean getAsBoolean() {
                if (!SwingUtilities.isEventDispatchThread()) {
                    throw new IllegalStateException("Company role owner must be the EDT");
                }
                if (retired) {
                    return false;
                }
                // A nested call made while same() or the token supplier is still running retires
                // the scope for good instead of recursing. Re-entry means state may be changing
                // under the check.
                if (evaluating) {
                    retired = true;
                    return false;
                }
                evaluating = true;
                try {
                    if (!same()) {
                        retired = true;
                        return false;
                    }
                    // The token is read between two same() checks, so any panel state changed by
                    // the token supplier itself still retires the scope.
                    final String currentToken = frozenCredential.get();
                    if (!retired && same()
                            && java.util.Objects.equals(frozenToken, currentToken)) {
                        return true;
                    }
                    retired = true;
                    return false;
                } catch (final RuntimeException | Error failure) {
                    retired = true;
                    throw failure;
                } finally {
                    evaluating = false;
                }
            }

            private CompanyWorkspacePanel thisPanel() {
                return CompanyWorkspacePanel.this;
            }
        };
        final CompanyChangeRoleDialog.Scope scope =
                new CompanyChangeRoleDialog.Scope(current);
        // Any company action or selection event in the view list or table retires the scope, even
        // one that lands on the same value.
        final java.awt.event.ActionListener companyInvalidator = event -> scope.retire();
        final javax.swing.event.ListSelectionListener sectionInvalidator =
                event -> scope.retire();
        final javax.swing.event.ListSelectionListener selectionInvalidator =
                event -> scope.retire();
        // Cleanup is registered before any listener is added. A failure partway through can then
        // remove whichever listeners were attached, and removing an unattached Swing listener does
        // nothing.
        scope.cleanup(List.of(
                (Runnable) () -> companies.removeActionListener(companyInvalidator),
                (Runnable) () -> companyFrame.removeListSelectionListener(sectionInvalidator),
                (Runnable) () -> frozenSelection.removeListSelectionListener(selectionInvalidator)));
        try {
            companies.addActionListener(companyInvalidator);
            companyFrame.addListSelectionListener(sectionInvalidator);
            frozenSelection.addListSelectionListener(selectionInvalidator);
            return scope;
        } catch (final RuntimeException | Error failure) {
            final Throwable cleanup =
                    CompanyChangeRoleDialog.cleanup(failure, scope::close);
            if (cleanup instanceof Error error) {
                throw error;
            }
            throw (RuntimeException) cleanup;
        }
    }

    private Map<String, Object> changeRoleRequest(
            final JComboBox<Choice> role,
            final Choice company,
            final String email,
            final String currentRole,
            final BooleanSupplier current) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role admission must be the EDT");
        }
        if (!current.getAsBoolean()) {
            return null;
        }
        final Choice selectedRole = (Choice) role.getSelectedItem();
        if (!current.getAsBoolean()) {
            return null;
        }
        // Besides the invite rules, choosing the member's current role is rejected, so no empty
        // change is sent.
        if (selectedRole == null
                || !Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(selectedRole.id())
                || "ADMIN".equals(selectedRole.id())
                && !"OWNER".equals(company.role())
                || selectedRole.id().equals(currentRole)) {
            return null;
        }
        final Map<String, Object> exported = Map.of(
                "companyId", company.id(),
                "action", "role",
                "email", email,
                "role", selectedRole.id());
        return current.getAsBoolean() ? exported : null;
    }

}
