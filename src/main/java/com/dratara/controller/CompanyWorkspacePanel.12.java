package com.dratara.controller;

import com.dratara.p2p.CompanyAccessPlan;
import com.dratara.p2p.CompanyDeletionText;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class CompanyWorkspacePanel extends JPanel {
    private record Choice(String id, String label, String role) {
        /**
         * The combo boxes display the label, while the id is what gets sent.
         */
        @Override public String toString() { return label; }
    }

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
    private long companyGeneration;
    private boolean requestsUnconfirmed;
    /**
     * This flag is volatile because it is read from worker threads in requireCurrent and inside
     * the share plan check.
     */
    private volatile boolean disposed;
    private final Runnable changed;
    private final JTextField search = new JTextField();
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JTextArea emptyMessage = new JTextArea();
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private final JPanel selectionTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
    private final java.util.function.Consumer<Throwable> failureObserver;

    private interface Work { Object run() throws Exception; }

    private void deviceAction(String action) {
        Map<String, Object> row = selected();
        if (!canWriteDeviceAction(row, action)) return;
        // Unassigning starts the retirement flow and skips the revoke warning.
        if (action.equals("unassign")) {
            beginCompanyRetirement61(row);
            return;
        }
        if (!confirm(CompanyUiText.Key.REVOKE_WARNING)) return;
        writeDeviceAction(row, action);
    }

    /**
     * Any action other than "unassign" or "revoke" is refused.
     */
    private boolean canWriteDeviceAction(Map<String, Object> row, String action) {
        return row != null && (action.equals("unassign")
                ? canUnassignDevice(row)
                : action.equals("revoke") && perDeviceGrants() && canReadPeople());
    }

    private void writeDeviceAction(Map<String, Object> row, String action) {
        // The permission checks run again because the confirm dialog may have stayed open while
        // state changed.
        if (!action.equals("revoke") || !canWriteDeviceAction(row, action)) return;
        write("devices", Map.of("companyId", company(), "deviceId", str(row, "deviceId"),
                "email", str(row, "email"), "action", action));
    }

    private void grant() {
        if (!perDeviceGrants()) return;
        Map<String, Object> row = selected();
        if (row == null || !canManageDevice(row)) return;
        String companyAtSend = company();
        Set<String> ownerShareable = shareablePermissions(List.of(row));
        work(() -> portal.companyRows(openedToken, "members", companyAtSend), result -> {
            // The company, the right to grant, and the device may all have changed while members
            // were loading.
            if (!companyAtSend.equals(company()) || !perDeviceGrants() || !canManageDevice(row)) return;
            List<Choice> recipients = activeRecipients(castRows(result));
            if (recipients.isEmpty()) {
                status.setText(x(CompanyExperienceText.Key.NO_MEMBERS));
                return;
            }
            JComboBox<Choice> email = new JComboBox<>(recipients.toArray(Choice[]::new));
            email.setRenderer(new DefaultListCellRenderer() {
                {
                    // Member emails come from the server. Turning off HTML stops Swing from
                    // rendering a value that starts with "<html>".
                    putClientProperty("html.disable", Boolean.TRUE);
                }
            });
            JCheckBox control = new JCheckBox(t(CompanyUiText.Key.CONTROL));
            JCheckBox files = new JCheckBox(t(CompanyUiText.Key.FILES));
            JCheckBox manage = new JCheckBox(t(CompanyUiText.Key.MANAGE));
            // Each change of recipient clears all three boxes. A viewer can be granted only VIEW,
            // and MANAGE_ACCESS is offered only to admins.
            Runnable configure = () -> {
                Choice recipient = (Choice) email.getSelectedItem();
                boolean viewerRecipient = recipient == null || recipient.role().equals("VIEWER");
                control.setSelected(false);
                files.setSelected(false);
                manage.setSelected(false);
                control.setEnabled(!viewerRecipient && ownerShareable.contains("REMOTE_CONTROL"));
                files.setEnabled(!viewerRecipient && ownerShareable.contains("FILE_TRANSFER"));
                manage.setEnabled(recipient != null && recipient.role().equals("ADMIN")
                        && ownerShareable.contains("MANAGE_ACCESS"));
            };
            email.addActionListener(change -> configure.run());
            configure.run();
            JPanel form = form();
            JLabel target = new JLabel(str(row, "alias") + " · " + str(row, "deviceId"));
            target.putClientProperty("html.disable", Boolean.TRUE);
            form.add(target);
            field(form, CompanyUiText.Key.EMAIL, email);
            form.add(new JLabel(t(CompanyUiText.Key.VIEW)));
            form.add(control);
            form.add(files);
            form.add(manage);
            form.add(help(CompanyUiText.Key.ACCESS_HELP));
            UiFonts.apply(form);
            int choice = JOptionPane.showConfirmDialog(this, form, t(CompanyUiText.Key.GRANT),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) return;
            // VIEW is always included. A box counts only if it is also enabled, so a ticked but
            // disabled option is never sent.
            List<String> permissions = new ArrayList<>();
            permissions.add("VIEW");
            if (control.isEnabled() && control.isSelected()) permissions.add("REMOTE_CONTROL");
            if (files.isEnabled() && files.isSelected()) permissions.add("FILE_TRANSFER");
            if (manage.isEnabled() && manage.isSelected()) permissions.add("MANAGE_ACCESS");
            // The write uses the company captured when the grant started, not the company selected
            // now.
            write("devices", Map.of("companyId", companyAtSend, "deviceId", str(row, "deviceId"),
                    "email", ((Choice) email.getSelectedItem()).id(), "action", "grant",
                    "permissions", permissions));
        });
    }

    private JPanel form() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        return panel;
    }

    private JTextArea help(CompanyUiText.Key key) {
        JTextArea text = new JTextArea(t(key), 3, 36);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        text.setForeground(UiTheme.MUTED);
        return text;
    }

    private void field(JPanel form, CompanyUiText.Key key, JComponent component) {
        JLabel label = new JLabel(t(key));
        label.setLabelFor(component);
        form.add(Box.createVerticalStrut(12));
        form.add(label);
        form.add(component);
        form.add(Box.createVerticalStrut(8));
    }

    /**
     * After a successful write, listeners are notified before the company list reloads. The writes
     * flag only changes the wording of error messages.
     */
    private void write(String resource, Map<String, Object> body) {
        work(() -> { portal.companyWrite(openedToken, resource, body); return null; },
                value -> { changed.run(); refreshCompanies(); }, true);
    }

    /**
     * This requires exactly one selected row. The view index is mapped to the model index because
     * sorting or filtering can reorder rows, and the bounds check covers a model that is shorter
     * than rows.
     */
    private Map<String, Object> selectedOrNull() {
        if (table.getSelectedRowCount() != 1) return null;
        int modelRow = table.getSelectedRow();
        if (modelRow < 0 || modelRow >= table.getRowCount()) return null;
        int sourceRow = table.convertRowIndexToModel(modelRow);
        return sourceRow < rows.size() ? rows.get(sourceRow) : null;
    }

    /**
     * Outside the devices view this always returns an empty list. The list it returns cannot be
     * modified.
     */
    private List<String> selectedDeviceIds() {
        List<String> values = new ArrayList<>();
        if (!kind().equals("devices")) return values;
        for (int modelRow : table.getSelectedRows()) {
            int sourceRow = table.convertRowIndexToModel(modelRow);
            if (sourceRow >= 0 && sourceRow < rows.size()) {
                values.add(str(rows.get(sourceRow), "deviceId"));
            }
        }
        return List.copyOf(values);
    }

    private void shareSelected() {
        if (!perDeviceGrants() || !canManageSelection()) return;
        List<String> ids = selectedDeviceIds();
        String companyAtSend = company();
        List<Map<String, Object>> selectedSnapshot = new ArrayList<>();
        for (int modelRow : table.getSelectedRows()) {
            selectedSnapshot.add(rows.get(table.convertRowIndexToModel(modelRow)));
        }
        Set<String> ownerShareable = shareablePermissions(selectedSnapshot);
        // Between 1 and 100 devices can be shared in one plan.
        if (ids.isEmpty() || ids.size() > 100) {
            status.setText(x(CompanyExperienceText.Key.LIMIT));
            return;
        }
        work(() -> portal.companyRows(openedToken, "members", companyAtSend), result -> {
            // The members reply can arrive after the user has changed company or lost access, so
            // the reply is dropped in that case.
            if (!company().equals(companyAtSend) || !perDeviceGrants() || !canReadPeople()) return;
            List<Choice> recipients = activeRecipients(castRows(result));
            if (recipients.isEmpty()) {
                JOptionPane.showMessageDialog(this, x(CompanyExperienceText.Key.NO_MEMBERS));
                return;
            }
            JComboBox<Choice> email = new JComboBox<>(recipients.toArray(Choice[]::new));
            JComboBox<CompanyAccessPlan.Profile> profile = new JComboBox<>();
            email.setRenderer(new DefaultListCellRenderer() {
                {
                    putClientProperty("html.disable", Boolean.TRUE);
                }
            });
            profile.setRenderer(new DefaultListCellRenderer() {
                @Override public java.awt.Component getListCellRendererComponent(
                        javax.swing.JList<?> list, Object value, int index, boolean selected,
                        boolean focused) {
                    return super.getListCellRendererComponent(list,
                            value instanceof CompanyAccessPlan.Profile item
                                    ? CompanyExperienceText.profile(language, item) : "",
                            index, selected, focused);
                }
            });
            // Only profiles made up entirely of shareable permissions are offered. The recipient
            // is never null here because the list is non-empty.
            Runnable refreshProfiles = () -> {
                profile.removeAllItems();
                Choice recipient = (Choice) email.getSelectedItem();
                for (CompanyAccessPlan.Profile candidate
                        : CompanyAccessPlan.profilesFor(recipient.role())) {
                    if (ownerShareable.containsAll(candidate.permissions())) profile.addItem(candidate);
                }
            };
            email.addActionListener(change -> refreshProfiles.run());
            refreshProfiles.run();
            JPanel form = form();
            form.add(new JLabel(ids.size() + " " + x(CompanyExperienceText.Key.SELECTED)));
            field(form, CompanyUiText.Key.EMAIL, email);
            field(form, CompanyUiText.Key.PERMISSIONS, profile);
            UiFonts.apply(form);
            // If no profile fits the recipient, the profile choice is null and nothing is sent.
            if (JOptionPane.showConfirmDialog(this, form,
                    x(CompanyExperienceText.Key.SHARE_SELECTED),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                    || profile.getSelectedItem() == null) return;
            CompanyAccessPlan plan = new CompanyAccessPlan(companyAtSend,
                    ((Choice) email.getSelectedItem()).id(), ids,
                    (CompanyAccessPlan.Profile) profile.getSelectedItem());
            JTextArea preview = new JTextArea(plan.email() + "\n"
                    + CompanyExperienceText.profile(language, plan.profile()) + "\n\n"
                    + x(CompanyExperienceText.Key.REVIEW_HELP) + "\n\n" + String.join("\n", ids),
                    12, 44);
            preview.setEditable(false);
            preview.setLineWrap(true);
            preview.setWrapStyleWord(true);
            UiFonts.apply(preview);
            if (JOptionPane.showConfirmDialog(this, new JScrollPane(preview),
                    x(CompanyExperienceText.Key.REVIEW), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;
            // The plan is given a check that turns false once the panel is disposed or the session
            // token changes.
            work(() -> plan.apply(() -> !disposed
                            && Objects.equals(openedToken, token.get()),
                    body -> portal.companyWrite(openedToken, "devices", body)), value -> {
                CompanyAccessPlan.Result outcome = (CompanyAccessPlan.Result) value;
                JOptionPane.showMessageDialog(this,
                        CompanyExperienceText.result(language, outcome),
                        x(CompanyExperienceText.Key.REVIEW),
                        outcome.complete() ? JOptionPane.INFORMATION_MESSAGE
                                : JOptionPane.WARNING_MESSAGE);
                changed.run();
                refreshRows();
            });
        });
    }

    /**
     * Only ACTIVE members whose role has at least one access profile can receive a grant. The
     * Choice id is the member's email.
     */
    private List<Choice> activeRecipients(List<Map<String, Object>> members) {
        List<Choice> recipients = new ArrayList<>();
        for (Map<String, Object> member : members) {
            if ("ACTIVE".equals(str(member, "status"))
                    && !CompanyAccessPlan.profilesFor(str(member, "role")).isEmpty()) {
                recipients.add(new Choice(str(member, "email"),
                        str(member, "email") + " · " + CompanyUiText.code(language, str(member, "role")),
                        str(member, "role")));
            }
        }
        return recipients;
    }

    /**
     * An owner may share all four permissions. Anyone else may share only what every selected row
     * already grants. For example, [VIEW, REMOTE_CONTROL] and [VIEW, FILE_TRANSFER] leave {VIEW}.
     * A row with no permissions list leaves nothing to share.
     */
    private Set<String> shareablePermissions(List<Map<String, Object>> selected) {
        Set<String> result = new HashSet<>(Set.of("VIEW", "REMOTE_CONTROL",
                "FILE_TRANSFER", "MANAGE_ACCESS"));
        if (!owner()) {
            for (Map<String, Object> row : selected) {
                if (row.get("permissions") instanceof List<?> values) result.retainAll(values);
                else result.clear();
            }
        }
        return Set.copyOf(result);
    }

    private Map<String, Object> selected() {
        Map<String, Object> row = selectedOrNull();
        if (row == null) status.setText(t(CompanyUiText.Key.SELECT));
        return row;
    }

    private String prompt(CompanyUiText.Key key) {
        return JOptionPane.showInputDialog(this, t(key));
    }

    private boolean confirm(CompanyUiText.Key key) {
        return confirm(t(key));
    }

    /**
     * The dialog gets a check of whether the workspace is still as it was when the warning opened.
     */
    private boolean confirm(String message) {
        return ResponsiveMessageDialog.showConfirmDialog(this, message, t(CompanyUiText.Key.CONFIRM),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                captureWarningCurrent()) == JOptionPane.YES_OPTION;
    }

    // The returned check holds only while session, company, view, rows and selection stay unchanged.
    private BooleanSupplier captureWarningCurrent() {
        // The snapshot reads Swing components, which may only be touched on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company warning owner must be the EDT");
        }
        CompanyWorkspacePanel owner = this;
        Supplier<String> currentToken = token;
        String sessionAtOpen = openedToken;
        Choice companyAtOpen = (Choice) companies.getSelectedItem();
        long generationAtOpen = companyGeneration;
        String viewAtOpen = kind();
        List<Map<String, Object>> rowsAtOpen = rows;
        List<Map<String, Object>> selectionAtOpen = warningSelection();
        // Every part is compared by identity or exact value, so reloading rows, switching company
        // or view, or picking other rows makes the check false even when the new data looks the
        // same.
        return () -> this == owner && !disposed && !busy
                && token == currentToken && sessionAtOpen != null
                && Objects.equals(sessionAtOpen, currentToken.get())
                && companyAtOpen != null && companyAtOpen == companies.getSelectedItem()
                && generationAtOpen == companyGeneration && viewAtOpen.equals(kind())
                && rowsAtOpen == rows && sameWarningSelection(selectionAtOpen);
    }

    private List<Map<String, Object>> warningSelection() {
        List<Map<String, Object>> snapshot = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            if (viewRow < 0 || viewRow >= table.getRowCount()) return null;
            int modelRow = table.convertRowIndexToModel(viewRow);
            if (modelRow < 0 || modelRow >= rows.size()) return null;
            snapshot.add(rows.get(modelRow));
        }
        return snapshot;
    }

    /**
     * Rows are matched by reference and in the same order. A null snapshot means the selection
     * pointed outside the current rows, and it never counts as a match.
     */
    private boolean sameWarningSelection(List<Map<String, Object>> expected) {
        List<Map<String, Object>> current = warningSelection();
        if (expected == null || current == null || expected.size() != current.size()) {
            return false;
        }
        for (int index = 0; index < expected.size(); index++) {
            if (expected.get(index) != current.get(index)) return false;
        }
        return true;
    }

    /**
     * Enabling or disabling is applied recursively, so nested panels follow their parent.
     */
    private void enabled(Container container, boolean value) {
        for (Component component : container.getComponents()) {
            component.setEnabled(value);
            if (component instanceof Container nested) enabled(nested, value);
        }
    }

    private void work(Work worker, Consumer<Object> success) { work(worker, success, false); }

    private void work(Work worker, Consumer<Object> success, boolean writes) {
        work(worker, success, writes, false);
    }

    private void work(Work worker, Consumer<Object> success, boolean writes, boolean deletingCompany) {
        work(worker, success, writes, deletingCompany, false);
    }

    /**
     * Only one task runs at a time. A call made while another is busy, or after dispose, is
     * dropped without any message.
     */
    private void work(Work worker, Consumer<Object> success, boolean writes,
            boolean deletingCompany, boolean updatesRequestCertainty) {
        if (disposed || busy) return;
        retireCompanyMove61();
        retireCompanyRetirement61();
        // A session that no longer matches retires the panel before any request is sent.
        if (openedToken == null || !Objects.equals(openedToken, token.get())) {
            dispose();
            status.setText(t(CompanyUiText.Key.SIGN_IN));
            return;
        }
        // Controls stay disabled until done() runs, so the selection and company cannot change
        // under a running request.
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
        new SwingWorker<Object, Void>() {
            @Override
            protected Object doInBackground() throws Exception {
                // The token is checked again on the worker thread. A retired session fails here as
                // an IOException and reaches the error branch in done().
                requireCurrent();
                return worker.run();
            }

            @Override
            protected void done() {
                // Once disposed, the panel is left busy and disabled, and neither callback runs.
                if (disposed) return;
                busy = false;
                views.setEnabled(true);
                enabled(header, true);
                enabled(actions, true);
                enabled(selectionTools, true);
                memberFilter.setEnabled(true);
                search.setEnabled(true);
                table.setEnabled(true);
                configureRowActions();
                // A result that arrives after the session changed is discarded and success is
                // never called.
                if (!Objects.equals(openedToken, token.get())) {
                    dispose();
                    return;
                }
                try {
                    Object value = get();
                    status.setText(t(CompanyUiText.Key.DONE));
                    success.accept(value);
                } catch (Exception e) {
                    // get() wraps worker failures in ExecutionException, so the cause is used for
                    // status and error code. Errors that are not PortalException map to status 0
                    // and an empty code.
                    Throwable error = e instanceof ExecutionException && e.getCause() != null
                            ? e.getCause() : e;
                    // An observer that throws must not stop the user from seeing the error.
                    try { failureObserver.accept(error); } catch (RuntimeException ignored) {}
                    int statusCode = error instanceof PortalClient.PortalException p ? p.status : 0;
                    String code = error instanceof PortalClient.PortalException p ? p.code() : "";
                    if (updatesRequestCertainty) requestsUnconfirmed = true;
                    // Deletion and join-request failures get their own wording, except for 401 and
                    // 403, which fall through to the general error text.
                    String message = deletingCompany && statusCode != 401 && statusCode != 403
                            ? CompanyDeletionText.failure(language, code)
                            : updatesRequestCertainty && statusCode != 401 && statusCode != 403
                            ? j(CompanyJoinRequestsText.Key.UNCONFIRMED)
                            : CompanyWorkflowText.error(language, statusCode, code, writes);
                    filterRows();
                    if (rows.isEmpty()) emptyMessage.setText(message);
                    status.setText(message);
                    // The message is set again after dispose so that it stays the visible status.
                    if (statusCode == 401) {
                        dispose();
                        status.setText(message);
                    }
                }
            }
        }.execute();
    }

    /**
     * This runs off the EDT. It reads only the volatile flag and the token supplier.
     */
    private void requireCurrent() throws IOException {
        if (disposed || openedToken == null
                || !Objects.equals(openedToken, token.get())
                || Thread.currentThread().isInterrupted()) {
            throw new IOException("Company workspace retired");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castRows(Object value) { return (List<Map<String, Object>>) value; }

    /**
     * A missing or null value becomes an empty string.
     */
    private static String str(Map<String, Object> row, String key) { return Objects.toString(row.get(key), ""); }
}
