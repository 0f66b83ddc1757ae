package com.dratara.controller;
import com.dratara.p2p.CompanyDeletionPolicy;
import com.dratara.p2p.CompanyDeletionText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;
import com.dratara.p2p.CompanyWorkspaceText;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

final class CompanyWorkspacePanel extends JPanel {
    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;
    enum Entry { OVERVIEW, DEVICES }
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultTableModel model = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private List<Map<String,Object>> rows = List.of();
    private Set<String> legacyCompanyIds = Set.of();
    private Map<String,String> managedCompanyRoles = Map.of();
    private boolean busy;
    private boolean loading;
    private CompanyFolderFilterView activeCompanyFolders;
    private long companyFolderViewRevision;
    private final JPanel companyFolderTools = new JPanel(new BorderLayout());
    private long companyGeneration;
    private String companyNotice = "";
    private boolean requestsUnconfirmed;
    private volatile boolean disposed;
    private final Runnable changed;
    private final JTextField search = new JTextField();
    private final TableRowSorter<DefaultTableModel> sorter =
            new TableRowSorter<>(model);
    private final JTextArea emptyMessage = new JTextArea();
    private final JLabel resultCount = new JLabel();
    private String pendingSearch;
    private final CardLayout listLayout = new CardLayout();
    private final JPanel listContent = new JPanel(listLayout);
    private final JScrollPane companySettingsScroll = new JScrollPane();
    private String overviewCompany = "";
    private int overviewDevices = -1;
    private int overviewActive = -1;
    private int overviewPending = -1;
    private boolean overviewFromLists;
    private final Consumer<Throwable> failureObserver;

    /**
     * The combo box shows the label through toString; id and role stay out of view.
     */
    private record Choice(String id, String label, String role) {
        @Override
        public String toString() {
            return label;
        }
    }

    private record CompanyFolderReadRequest(
            PortalClient portal,
            String token,
            String company,
            String role,
            List<Map<String, Object>> rows,
            CompanyFolderFilterView owner) {
        @Override
        public String toString() {
            // The token and rows are kept out of string output.
            return "CompanyFolderReadRequest[original-view,redacted]";
        }
    }

    private void completeCompanyFolderRead(
            CompanyFolderReadRequest request,
            CompanyFolderSnapshot snapshot,
            Throwable failure) {
        requireTableReadEdt();
        CompanyFolderFilterView view = request.owner();
        // Completions for a view that is no longer the active one are dropped; an active view that
        // has gone stale is retired instead of updated.
        if (activeCompanyFolders != view) return;
        if (!view.current()) {
            retireCompanyFolders();
            return;
        }
        if (failure == null) {
            view.accept(Objects.requireNonNull(snapshot));
            return;
        }

        Throwable completionFailure = null;
        try {
            view.step(() -> failureObserver.accept(failure));
        } catch (RuntimeException | Error e) {
            completionFailure = e;
        }
        try {
            // The observer step can change or retire the view, so activity and currency are
            // checked again before the view is marked unavailable.
            if (activeCompanyFolders == view && view.current()) {
                view.unavailable();
            }
            // An expired session closes the panel.
            if (failure instanceof PortalClient.PortalException error
                    && error.status == 401
                    && activeCompanyFolders == view
                    && view.current()) {
                view.step(this::dispose);
            }
        } catch (RuntimeException | Error e) {
            completionFailure = RemoteSessionWindowEvents.retain(
                    completionFailure, e);
        }
        // An Error from the read itself is folded in first, ahead of any failure raised while
        // handling it, so handling problems never take its place.
        if (failure instanceof Error error) {
            completionFailure = RemoteSessionWindowEvents.retain(
                    error, completionFailure);
        }
        rethrowTableReadFailure(completionFailure);
    }

    private void dispatchCompanyFolderWrite(
            PortalClient originalPortal,
            String originalToken,
            CompanyFolderFilterView view,
            CompanyFolderActions.Work original) {
        requireTableReadEdt();
        // A retired view still gets its work completed, with a CancellationException, so the
        // caller always receives exactly one completion.
        if (activeCompanyFolders != view || !view.current()) {
            original.complete(false, new CancellationException(
                    "Original folder view retired before dispatch"));
            return;
        }
        new SwingWorker<Boolean, Void>() {
            @Override protected Boolean doInBackground() throws Exception {
                // A worker interrupted before it starts never sends the write.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException(
                            "Original folder write not entered");
                }
                originalPortal.companyFolderWrite(
                        originalToken, original.intent());
                return true;
            }
            @Override protected void done() {
                Throwable completionFailure = null;
                boolean written = false;
                try {
                    written = Boolean.TRUE.equals(get());
                } catch (ExecutionException e) {
                    // The cause is unwrapped so the caller sees the portal's own exception rather
                    // than the worker wrapper.
                    completionFailure = e.getCause() == null
                            ? e : e.getCause();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    completionFailure = e;
                } catch (CancellationException e) {
                    completionFailure = e;
                }
                // This runs on the EDT after the worker finishes; written stays false on any
                // failure, cancellation or interruption.
                original.complete(written, completionFailure);
            }
        }.execute();
    }

    private boolean companyFolderIncludes(
            List<Map<String, Object>> rows, int index) {
        CompanyFolderFilterView view = activeCompanyFolders;
        // With no active folder view, every row is included.
        return view == null || view.includes(rows, str(rows.get(index), "deviceId"));
    }

    private void filterCompanyFolderDevices(CompanyFolderFilterView original) {
        requireTableReadEdt();
        if (activeCompanyFolders != original || !original.current()) return;
        // The rows and query are captured once, so the filter keeps judging against this snapshot
        // even if rows is reassigned later.
        List<Map<String, Object>> originalRows = rows;
        String query = search.getText();
        // Each step can retire the view, so currency is checked again before every following step.
        if (!original.current()) return;
        original.step(() -> listLayout.show(listContent, "rows"));
        if (!original.current()) return;
        original.step(() -> sorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override public boolean include(
                    RowFilter.Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                int model = entry.getIdentifier();
                // Model indices outside the captured rows are excluded. For example, model row 5
                // is hidden when only 3 rows were captured.
                if (model < 0 || model >= originalRows.size()
                        || !original.includes(
                                originalRows, str(originalRows.get(model), "deviceId"))) {
                    return false;
                }
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < entry.getValueCount(); i++)
                    values.add(entry.getValue(i));
                return CompanyUiText.matches(query, values);
            }
        }));
        if (!original.current()) return;
        // The count is read after the filter is installed, so it reflects filtered rows, not model
        // rows.
        int visible = table.getRowCount();
        if (!original.current()) return;
        original.step(() -> listLayout.show(listContent,
                visible == 0 ? "empty" : "rows"));
        // The text tells "no devices at all" apart from "no rows match the search".
        original.step(() -> emptyMessage.setText(originalRows.isEmpty()
                ? t(CompanyUiText.emptyKey("devices")) : t(CompanyUiText.Key.NO_RESULTS)));
        original.step(() -> resultCount.setText(
                visible + " / " + originalRows.size() + " " + t(CompanyUiText.Key.ITEMS)));
        original.step(this::configureRowActions);
    }

    private void retireCompanyFolders() {
        requireTableReadEdt();
        CompanyFolderFilterView retiring = activeCompanyFolders;
        activeCompanyFolders = null;
        // The revision moves even when there is no view, so cleanup from an earlier retirement
        // sees a newer revision and skips its work.
        long revision = ++companyFolderViewRevision;
        if (retiring == null) return;
        rethrowTableReadFailure(RemoteSessionWindowEvents.collect(
                retiring::retire, () -> {
                    if (retiring.getParent() == companyFolderTools) {
                        companyFolderTools.remove(retiring);
                    }
                    // The tools are hidden only when no newer view has been installed and nothing
                    // is left in them; the same check is repeated before revalidate and repaint in
                    // case the previous call changed that state.
                    if (activeCompanyFolders == null
                            && companyFolderViewRevision == revision
                            && companyFolderTools.getComponentCount() == 0) {
                        companyFolderTools.setVisible(false);
                        if (activeCompanyFolders == null
                                && companyFolderViewRevision == revision) {
                            companyFolderTools.revalidate();
                        }
                        if (activeCompanyFolders == null
                                && companyFolderViewRevision == revision) {
                            companyFolderTools.repaint();
                        }
                    }
                }));
    }
    private void exportVisible() {
        // Export only runs while the session token is still the one this panel opened with.
        if (table.getRowCount() == 0 || !Objects.equals(openedToken, token.get())) return;
        if (JOptionPane.showConfirmDialog(this,
                w(CompanyWorkspaceText.Key.EXPORT_HELP),
                w(CompanyWorkspaceText.Key.EXPORT),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        List<String> headers = new ArrayList<>();
        List<List<String>> values = new ArrayList<>();
        // getValueAt works on view indices, so the file holds the visible rows in their current
        // sort order.
        for (int i = 0; i < table.getColumnCount(); i++) {
            headers.add(table.getColumnName(i));
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            List<String> line = new ArrayList<>();
            for (int col = 0; col < table.getColumnCount(); col++) {
                line.add(Objects.toString(table.getValueAt(row, col), ""));
            }
            values.add(List.copyOf(line));
        }
        String csv = CompanyCsv.encode(headers, values);
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("Front Support " + kind() + ".csv"));
        // The token is checked again because the session can change while the modal save dialog is
        // open.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION
                || !Objects.equals(openedToken, token.get())) return;
        Path path = chooser.getSelectedFile().toPath();
        work(() -> {
            // CREATE_NEW makes the write fail if the file already exists instead of overwriting
            // it.
            Files.writeString(path, csv, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW);
            return null;
        }, unused -> status.setText(
                w(CompanyWorkspaceText.Key.EXPORT_DONE)));
    }
    private void create() {
        if (busy || disposed) return;
        BooleanSupplier current = captureCreateCurrent();
        if (!current.getAsBoolean()) return;
        CompanyManagedCreatePanel panel =
                new CompanyManagedCreatePanel(language);
        // The dialog reopens while the name is invalid and stops as soon as it is cancelled or the
        // captured state goes stale.
        while (current.getAsBoolean()
                && CompanyCreateDialog.confirm(
                        CompanyWorkspacePanel.this,
                        t(CompanyUiText.Key.CREATE), language, panel,
                        current)) {
            if (!current.getAsBoolean()) return;
            String validated = panel.validatedName();
            if (validated == null) continue;
            if (!current.getAsBoolean()) return;
            createCompany(validated, true);
            return;
        }
    }

    /**
     * Captures the panel, token source, token, selected Choice instance, generation and kind; the
     * supplier is true only while all of them are unchanged and nothing is busy or disposed. It
     * must be called on the EDT.
     */
    private BooleanSupplier captureCreateCurrent() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company create owner must be the EDT");
        }
        CompanyWorkspacePanel owner = this;
        Supplier<String> currentToken = token;
        String expectedToken = openedToken;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
        long expectedGeneration = companyGeneration;
        String expectedKind = kind();
        return () -> owner == CompanyWorkspacePanel.this
                && !disposed
                && !busy
                && token == currentToken
                && expectedToken != null
                && !expectedToken.isBlank()
                && Objects.equals(expectedToken, currentToken.get())
                && expectedCompany == companies.getSelectedItem()
                && expectedGeneration == companyGeneration
                && expectedKind.equals(kind());
    }
    private void createCompany(String customName, boolean confirmed) {
        if (!confirmed) {
            status.setText(CompanyWorkspacePolicyText.text(language,
                    CompanyWorkspacePolicyText.Key.CREATE_CONFIRMATION));
            return;
        }
        String name = customName == null ? "" : customName.strip();
        // Names are stripped first and must then be 1 to 120 characters. For example, "  North  "
        // is sent as "North" with 5 characters.
        if (name.isBlank() || name.length() > 120) {
            status.setText(f(CompanyWorkflowText.Key.INVALID_NAME));
            return;
        }
        work(() -> portal.createManagedCompany(openedToken, name), result -> {
            PortalClient.CompanyCreateReceipt receipt =
                    (PortalClient.CompanyCreateReceipt) result;
            changed.run();
            // The refresh selects the newly created company and opens its overview.
            refreshCompanies(receipt.companyId(), "overview");
        }, true);
    }
    private void deleteCompany() {
        if (busy || disposed || !owner()
                || !Objects.equals(openedToken, token.get())) return;
        Choice selected = (Choice) companies.getSelectedItem();
        long expectedGeneration = companyGeneration;
        CompanyDeletionPanel panel = new CompanyDeletionPanel(
                language, selected.id(), selected.label());
        // The width is the panel width minus 50, clamped to 280..560, and the height is the panel
        // height minus 100, clamped to 200..340. For example, a 900 by 250 panel gives 560 by 200.
        panel.setPreferredSize(new Dimension(
                Math.max(280, Math.min(560, getWidth() - 50)),
                Math.max(200, Math.min(340, getHeight() - 100))));
        while (JOptionPane.showConfirmDialog(this, panel,
                CompanyDeletionText.text(language,
                        CompanyDeletionText.Key.DELETE),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            // Stale state ends the flow without deleting; a null validated name reopens the
            // dialog.
            if (!deletionCurrent(selected.id(), selected.label(),
                    expectedGeneration)) return;
            String displayName = panel.validatedName();
            if (displayName == null) continue;
            deleteCompanyConfirmed(selected.id(), selected.label(),
                    displayName, true, expectedGeneration);
            return;
        }
    }

    /**
     * Deletion stays valid only for the same company id and label, the same generation and token,
     * and the OWNER role.
     */
    private boolean deletionCurrent(String companyId, String companyName,
                                    long expectedGeneration) {
        Choice selected = (Choice) companies.getSelectedItem();
        return !disposed && !busy
                && Objects.equals(openedToken, token.get())
                && expectedGeneration == companyGeneration
                && selected != null && selected.id().equals(companyId)
                && selected.label().equals(companyName)
                && "OWNER".equals(selected.role());
    }

    private void deleteCompanyConfirmed(String companyId, String companyName,
                                        String typedName, boolean explicit,
                                        long expectedGeneration) {
        if (!deletionCurrent(companyId, companyName, expectedGeneration))
            return;
        try {
            // The policy check runs locally before any network call; a rejected confirmation only
            // updates the status text.
            CompanyDeletionPolicy.request(companyId, "OWNER", companyName,
                    typedName, explicit);
        } catch (IllegalArgumentException e) {
            status.setText(CompanyDeletionText.text(language,
                    CompanyDeletionText.Key.CONFIRM_REQUIRED));
            return;
        }
        work(() -> {
            portal.deleteCompany(openedToken, companyId, "OWNER", companyName,
                    typedName, explicit);
            return null;
        }, result -> {
            // The selection can change while the call is running, so the follow-up runs only if
            // the deletion state is still current.
            if (!deletionCurrent(companyId, companyName, expectedGeneration))
                return;
            retireDeletedCompany(companyId);
            changed.run();
            refreshCompanies("", "overview");
        }, true, true);
    }

    private void retireDeletedCompany(String accepted) {
        // Nothing is reset unless the deleted company is the one currently shown.
        if (!accepted.equals(company())) return;
        loading = true;
        // Bumping the generation invalidates captured create, invite, delete and review checks
        // that still refer to the old company.
        companyGeneration++;
        // Iterating backwards keeps removals from shifting indices not yet visited; every entry
        // with the id is removed.
        for (int i = companies.getItemCount() - 1; i >= 0; i--) {
            if (accepted.equals(companies.getItemAt(i).id()))
                companies.removeItemAt(i);
        }
        companies.setSelectedIndex(-1);
        rows = List.of();
        model.setRowCount(0);
        table.clearSelection();
        pendingSearch = null;
        search.setText("");
        companySettingsScroll.setViewportView(new JPanel());
        // The legacy set and role map are rebuilt as new immutable copies without the deleted id.
        Set<String> remainingLegacy = new HashSet<>(legacyCompanyIds);
        remainingLegacy.remove(accepted);
        legacyCompanyIds = Set.copyOf(remainingLegacy);
        Map<String, String> remainingRoles =
                new HashMap<>(managedCompanyRoles);
        remainingRoles.remove(accepted);
        managedCompanyRoles = Map.copyOf(remainingRoles);
        overviewCompany = "";
        // -1 marks an overview count as unknown.
        overviewDevices = overviewActive = overviewPending = -1;
        overviewFromLists = false;
        loading = false;
        configureViews();
        companyNotice = CompanyDeletionText.text(language,
                CompanyDeletionText.Key.DELETED);
        status.setText(companyNotice);
    }
    /**
     * The request must still be in the loaded rows (compared with equals), be PENDING, and be
     * shown on the requests list.
     */
    private boolean canReviewRequest(Map<String, Object> request) {
        return !requestsUnconfirmed && managed() && canReadPeople()
                && kind().equals("requests")
                && request != null && rows.contains(request)
                && "PENDING".equals(str(request, "status"));
    }

    private void reviewRequest(boolean approve) {
        if (busy || disposed) return;
        Map<String, Object> request = selectedOrNull();
        if (!canReviewRequest(request)) return;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
        long expectedGeneration = companyGeneration;
        // Rejections keep this default role; only approvals let the user pick one.
        String role = "TECHNICIAN";
        if (approve) {
            JComboBox<Choice> roles = roleChoices(role);
            JPanel panel = form();
            panel.add(paragraph(j(CompanyJoinRequestsText.Key.APPROVE_HELP), 4));
            JLabel user = new JLabel(str(request, "displayName")
                    + " · " + str(request, "email"));
            // This stops Swing from rendering the user-supplied name and email as HTML.
            user.putClientProperty("html.disable", Boolean.TRUE);
            panel.add(user);
            field(panel, CompanyUiText.Key.ROLE, roles);
            UiFonts.apply(panel);
            if (JOptionPane.showConfirmDialog(this, panel,
                    j(CompanyJoinRequestsText.Key.APPROVE),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE)
                    != JOptionPane.OK_OPTION) return;
            role = ((Choice) roles.getSelectedItem()).id();
        } else if (!confirm(j(CompanyJoinRequestsText.Key.REJECT_HELP))) {
            return;
        }
        reviewRequestConfirmed(expectedCompany.id(), expectedCompany.role(),
                expectedGeneration, request, role, approve);
    }

    private void reviewRequestConfirmed(String expectedCompanyId,
                                        String expectedRole,
                                        long expectedGeneration,
                                        Map<String, Object> expectedRequest,
                                        String role,
                                        boolean approve) {
        Choice selected = (Choice) companies.getSelectedItem();
        // Only owners may grant the ADMIN role.
        if (disposed || busy || !Objects.equals(openedToken, token.get())
                || expectedGeneration != companyGeneration
                || selected == null
                || !selected.id().equals(expectedCompanyId)
                || !selected.role().equals(expectedRole)
                || expectedRequest != selectedOrNull()
                || !canReviewRequest(expectedRequest)
                || (approve && (!Set.of("ADMIN", "TECHNICIAN", "VIEWER")
                        .contains(role) || (!owner() && role.equals("ADMIN")))))
            return;
        String requester = str(expectedRequest, "accountId");
        work(() -> {
            portal.reviewCompanyJoinRequest(openedToken, expectedCompanyId,
                    expectedRole, requester, role, approve);
            return null;
        }, result -> {
            // The notice and refresh apply only if the same company, generation and requests list
            // are still shown.
            if (expectedCompanyId.equals(company())
                    && expectedGeneration == companyGeneration && kind().equals("requests")) {
                companyNotice = j(approve
                        ? CompanyJoinRequestsText.Key.APPROVED
                        : CompanyJoinRequestsText.Key.REJECTED);
                changed.run();
                refreshCompanies(expectedCompanyId, "requests");
            }
        }, true, false, true);
    }
    private JComboBox<Choice> roleChoices(String selectedRole) {
        JComboBox<Choice> roles = new JComboBox<>(new Choice[] {
                new Choice("TECHNICIAN", t(CompanyUiText.Key.TECHNICIAN), ""),
                new Choice("VIEWER", t(CompanyUiText.Key.VIEWER), "") });
        // ADMIN is offered only to owners, matching the check made before the review is sent.
        if (owner()) roles.addItem(new Choice("ADMIN", t(CompanyUiText.Key.ADMIN), ""));
        // An unlisted role leaves the first item, TECHNICIAN, selected.
        for (int i = 0; i < roles.getItemCount(); i++) {
            if (roles.getItemAt(i).id().equals(selectedRole)) {
                roles.setSelectedIndex(i);
            }
        }
        return roles;
    }

    private void invite() {
        if (busy || disposed || !canManageMembers()
                || !isShowing()) return;
        BooleanSupplier current = captureInviteCurrent();
        if (!current.getAsBoolean()) return;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
        // The visibility tracker is closed on every exit from the invite flow.
        try (CompanyAssignmentVisibility visibility =
                new CompanyAssignmentVisibility(
                        CompanyWorkspacePanel.this, this::isShowing)) {
            BooleanSupplier visible =
                    () -> current.getAsBoolean() && visibility.current();
            if (!visible.getAsBoolean()) return;
            JComboBox<Choice> roles = roleChoices("TECHNICIAN");
            if (!visible.getAsBoolean()) return;
            CompanyInviteDialog.Form invite =
                    new CompanyInviteDialog.Form(language, roles,
                            policyHelp(t(CompanyUiText.Key.ROLE_HELP)));
            // The dialog reopens while the invite request is incomplete and stops on cancel or
            // when the state goes stale or hidden.
            while (visible.getAsBoolean()
                    && CompanyInviteDialog.confirm(
                            CompanyWorkspacePanel.this,
                            t(CompanyUiText.Key.INVITE), language,
                            invite, visible)) {
                if (!visible.getAsBoolean()) return;
                Map<String, Object> pending =
                        inviteRequest(invite, roles, expectedCompany, visible);
                if (!visible.getAsBoolean()) return;
                if (pending == null) continue;
                startInvite(pending, visible);
                return;
            }
        }
    }

    private BooleanSupplier captureInviteCurrent() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company invite owner must be the EDT");
        }
        CompanyWorkspacePanel owner = this;
        PortalClient expectedPortal = portal;
        Supplier<String> currentToken = token;
        String expectedToken = openedToken;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
        long expectedGeneration = companyGeneration;
        String expectedKind = kind();
        // Once the captured state goes stale, it stays stale.
        boolean[] closed = new boolean[1];
        return () -> {
            if (closed[0]) return false;
            boolean current = owner == CompanyWorkspacePanel.this
                    && portal == expectedPortal
                    && !disposed
                    && !busy
                    && token == currentToken
                    && expectedToken != null
                    && !expectedToken.isBlank()
                    && Objects.equals(expectedToken, currentToken.get())
                    && expectedCompany != null
                    && expectedCompany == companies.getSelectedItem()
                    && expectedGeneration == companyGeneration
                    && expectedKind.equals(kind())
                    && canManageMembers();
            if (!current) closed[0] = true;
            return current;
        };
    }

}
