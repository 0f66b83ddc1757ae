package com.dratara.controller;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;
import com.dratara.p2p.CompanyWorkspaceText;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/** One company-scoped action console. */
final class CompanyWorkspacePanel extends JPanel {
    enum Entry { OVERVIEW, DEVICES }

    /**
     * Records a component plus the exact chain of parents it sat in when the read began, from
     * nearest to outermost.
     */
    private record TableReadControl(Component component, List<Container> parents) {
        /**
         * True only if every captured parent link still holds and the outermost captured parent is
         * this panel; with an empty chain the component itself must be this panel.
         */
        boolean attachedTo(CompanyWorkspacePanel panel) {
            Component child = component;
            for (Container parent : parents) {
                if (child.getParent() != parent) return false;
                child = parent;
            }
            return child == panel;
        }
    }

    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultTableModel model = new DefaultTableModel() {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private List<Map<String, Object>> rows = List.of();
    private Set<String> legacyCompanyIds = Set.of();
    private Map<String, String> managedCompanyRoles = Map.of();

    private boolean busy;
    private CompanyTableReadOperation activeTableRead;
    private List<TableReadControl> activeTableReadControls = List.of();

    private Object activeTableNavigation;

    private long companyGeneration;
    private String companyNotice = "";
    private boolean requestsUnconfirmed;
    private volatile boolean disposed;
    private final Runnable changed;

    private final CardLayout contentLayout = new CardLayout();
    private final JPanel content = new JPanel(contentLayout);

    private final JTextField search = new JTextField();
    private final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);

    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JTextArea emptyMessage = new JTextArea();
    private final JLabel resultCount = new JLabel();
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private String pendingSearch;

    private final CardLayout listLayout = new CardLayout();
    private final JPanel listContent = new JPanel(listLayout);
    private JScrollPane overviewScroll;

    private final JScrollPane licenseScroll = new JScrollPane();

    private final JScrollPane companySettingsScroll = new JScrollPane();
    private int overviewDevices = -1;
    private int overviewActive = -1;
    private int overviewPending = -1;
    private boolean overviewFromLists;

    private String listScope = "";
    private final Consumer<Throwable> failureObserver;

    private record Choice(String id, String label, String role) {
        @Override public String toString() { return label; }
    }

    private void refreshRows() {
        retireCompanyMove61();
        retireCompanyRetirement61();
        retireCompanyFolders();
        retireDeviceConnect();
        String section = kind();
        String companyId = company();
        rows = List.of();
        model.setRowCount(0);
        String scope = companyId + ":" + section;
        // The search text survives a reload of the same company and section and is cleared only
        // when the "companyId:section" scope changes.
        if (!scope.equals(listScope)) search.setText("");
        listScope = scope;
        filterRows();
        // Overview, licenses and settings have their own cards; every other section shares the
        // "table" card.
        contentLayout.show(content, Set.of("overview", "licenses", "settings").contains(section) ? section : "table");
        if (section.equals("settings")) {
            companySettingsScroll.setViewportView(new JPanel());
            if (!canOpenSettings63()) {
                status.setText(t(CompanyUiText.Key.OWNER_ONLY));
                return;
            }
            Choice settingsCompany = (Choice) companies.getSelectedItem();
            long generation = companyGeneration;
            if (!managed()) {
                PortalClient requestPortal = portal;
                String requestToken = openedToken;
                Set<String> requestLegacy = legacyCompanyIds;
                Map<String, String> requestRoles = managedCompanyRoles;
                // A one-slot array lets the staleness check below refer to the panel that is still
                // being constructed.
                CompanyLegacyEnablePanel63[] panelRef = new CompanyLegacyEnablePanel63[1];
                // The first check ties the panel to this portal and opening token; the second also
                // needs the same selection, generation and role maps, and this panel still being
                // the viewport's view.
                panelRef[0] = new CompanyLegacyEnablePanel63(language, requestPortal, requestToken,
                        companyId, settingsCompany.label(),
                        () -> !disposed && portal == requestPortal && Objects.equals(requestToken, token.get()),
                        () -> !disposed && settingsCompany == companies.getSelectedItem()
                                && generation == companyGeneration && "settings".equals(kind())
                                && legacyCompanyIds == requestLegacy && managedCompanyRoles == requestRoles
                                && companySettingsScroll.getViewport().getView() == panelRef[0],
                        () -> {
                            // Notifies listeners first, then reloads companies and returns to the
                            // settings section.
                            changed.run();
                            refreshCompanies(companyId, "settings");
                        }, failureObserver);
                companySettingsScroll.setViewportView(panelRef[0]);
                status.setText(companyNotice.isEmpty() ? " " : companyNotice);
                return;
            }
            work(() -> portal.companyJoinRequests(openedToken, companyId, settingsCompany.role()), profile -> {
                // Drops the reply if the company, section or company generation changed while it
                // was loading.
                if (!companyId.equals(company()) || !section.equals(kind()) || generation != companyGeneration) return;
                companySettingsScroll.setViewportView(new CompanySettingsPanel(language, settingsCompany.label(),
                        (PortalClient.CompanyJoinReviewProfile) profile, this::deleteCompany));
                status.setText(companyNotice.isEmpty() ? " " : companyNotice);
            });
            return;
        }
        if (section.equals("requests")) {
            if (!managed() || !canReadPeople()) {
                status.setText(t(CompanyUiText.Key.OWNER_ONLY));
                return;
            }
            String role = ((Choice) companies.getSelectedItem()).role();
            long generation = companyGeneration;
            // Reset before the request starts.
            requestsUnconfirmed = false;
            work(() -> portal.companyJoinRequests(openedToken, companyId, role), profile -> {
                if (!companyId.equals(company()) || !section.equals(kind()) || generation != companyGeneration) return;
                rows = ((PortalClient.CompanyJoinReviewProfile) profile).requests();
                model.setColumnIdentifiers(new Object[]{t(CompanyUiText.Key.EMAIL),
                        j(CompanyJoinRequestsText.Key.DISPLAY_NAME), j(CompanyJoinRequestsText.Key.REQUESTED)});
                for (Map<String, Object> row : rows) model.addRow(new Object[]{row.get("email"), row.get("displayName"), row.get("requestedAt")});
                filterRows();
                status.setText(companyNotice.isEmpty() ? " " : companyNotice);
            });
            return;
        }
        if (section.equals("licenses")) {
            licenseScroll.setViewportView(buildLicensePage());
            status.setText(" ");
            return;
        }
        if (section.equals("overview")) {
            if (companyId.isEmpty()) {
                status.setText(companyNotice.isEmpty() ? t(CompanyUiText.Key.EMPTY_SETUP)
                        : companyNotice + "\n" + t(CompanyUiText.Key.EMPTY_SETUP));
                return;
            }
            // -1 marks a count as not yet known; they are cleared before the first buildOverview
            // so no figures from a previous company appear.
            overviewDevices = overviewActive = overviewPending = -1;
            overviewFromLists = false;
            overviewScroll.setViewportView(buildOverview());
            boolean owner = owner();
            work(() -> {
                if (owner) {
                    try {
                        return portal.companyCommercial(openedToken, companyId);
                    } catch (PortalClient.PortalException problem) {
                        // Only 404 and 501 fall back to counting the device and member lists; any
                        // other portal error is rethrown.
                        if (problem.status != 404 && problem.status != 501) throw problem;
                    }
                }
                Map<String, Object> aggregate = new HashMap<>();
                aggregate.put("devices", portal.companyRows(openedToken, "devices", companyId));
                // Members are fetched only for owners, so a non-owner overview never has active or
                // pending counts.
                if (owner) aggregate.put("members", portal.companyRows(openedToken, "members", companyId));
                return aggregate;
            }, result -> {
                if (!companyId.equals(company()) || !section.equals(kind())) return;
                Map<String, Object> usage = (Map<String, Object>) result;
                CompanyCommercialView.Snapshot snapshot = CompanyCommercialView.parseUsage(usage, companyId);
                if (owner && snapshot != null) {
                    overviewDevices = snapshot.registeredHostDevices();
                    overviewActive = snapshot.activeMembers();
                    overviewPending = snapshot.pendingInvitations();
                } else if (usage.get("devices") instanceof List<?> devices) {
                    overviewFromLists = true;
                    overviewDevices = devices.size();
                    // Members are counted only if the reply is actually a list; otherwise the
                    // active and pending counts stay -1.
                    if (owner && usage.get("members") instanceof List<?>) {
                        List<Map<String, Object>> members = castRows(usage.get("members"));
                        overviewActive = (int) members.stream().filter(member -> "ACTIVE".equals(str(member, "status"))).count();
                        overviewPending = (int) members.stream().filter(member -> "INVITED".equals(str(member, "status"))).count();
                    }
                }
                overviewScroll.setViewportView(buildOverview());
                // The unavailable notice shows only for an owner who got neither a usage snapshot
                // nor list counts.
                String quietStatus = owner && snapshot == null && !overviewFromLists
                        ? w(CompanyWorkspaceText.Key.UNAVAILABLE) : " ";
                status.setText(companyNotice.isEmpty() ? quietStatus
                        : companyNotice + (quietStatus.isBlank() ? "" : "\n" + quietStatus));
            });
            return;
        }
        // Invitations are read without a company id, so they still load when no company is
        // selected.
        if (companyId.isEmpty() && !section.equals("invitations")) {
            status.setText(t(CompanyUiText.Key.EMPTY));
            return;
        }
        startTableRead(section, companyId);
    }

    private void startTableRead(String originalSection, String originalCompanyId) {
        requireTableReadEdt();
        // At most one table read at a time, and only for the section and company still selected on
        // a showing panel.
        if (disposed || busy || activeTableRead != null
                || !originalSection.equals(kind())
                || !originalCompanyId.equals(company()) || !isShowing()) return;
        PortalClient originalPortal = portal;
        String originalToken = openedToken;
        BooleanSupplier samePresentation = captureTableReadCurrent();
        CompanyAssignmentVisibility visibility = new CompanyAssignmentVisibility(
                this, this::isShowing);
        // The currency supplier is built before the operation exists; this slot gives it the
        // operation once assigned.
        CompanyTableReadOperation[] reference = new CompanyTableReadOperation[1];
        List<TableReadControl> controls;
        CompanyTableReadOperation operation;
        try {
            controls = captureTableReadControls();
            operation = new CompanyTableReadOperation(
                    () -> currentTableRead(reference[0], samePresentation, visibility::current),
                    item -> {
                        // The background request is skipped if this operation was replaced or went
                        // stale before dispatch.
                        if (activeTableRead != item.owner() || !item.owner().current()) {
                            item.complete(CompanyTableReadOperation.Outcome.notAttempted());
                            return;
                        }
                        new SwingWorker<CompanyTableReadOperation.Outcome, Void>() {
                            @Override protected CompanyTableReadOperation.Outcome doInBackground() {
                                return CompanyTableReadOperation.invoke(() -> originalPortal.companyRows(
                                        originalToken, originalSection,
                                        originalSection.equals("invitations")
                                                ? null : originalCompanyId));
                            }

                            @Override protected void done() {
                                CompanyTableReadOperation.Outcome outcome;
                                try {
                                    outcome = get();
                                } catch (ExecutionException problem) {
                                    outcome = CompanyTableReadOperation.Outcome.failed(
                                            problem.getCause() == null ? problem : problem.getCause());
                                } catch (InterruptedException problem) {
                                    // Restores the interrupt flag before recording the failure.
                                    Thread.currentThread().interrupt();
                                    outcome = CompanyTableReadOperation.Outcome.failed(problem);
                                } catch (CancellationException problem) {
                                    outcome = CompanyTableReadOperation.Outcome.failed(problem);
                                }
                                item.complete(outcome);
                            }
                        }.execute();
                    },
                    finished -> rethrowTableReadFailure(RemoteSessionWindowEvents.collect(
                            () -> finishTableRead(finished, originalSection, controls),
                            visibility::close)));
            reference[0] = operation;
        } catch (RuntimeException | Error problem) {
            rethrowTableReadFailure(RemoteSessionWindowEvents.retain(problem,
                    RemoteSessionWindowEvents.collect(() -> {}, visibility::close)));
            return;
        }

        // Starting a table read clears any recorded table navigation.
        activeTableNavigation = null;
        activeTableRead = operation; activeTableReadControls = controls;
        try {
            busy = true;
            for (TableReadControl item : controls) {
                // Disabling a control can run listeners that replace this read, so currency is
                // checked before and after each one.
                if (!operation.current()) break;
                if (item.attachedTo(this)) item.component().setEnabled(false);
                if (!operation.current()) break;
            }
            operation.step(() -> status.setText(t(CompanyUiText.Key.BUSY)));
            operation.start();
        } catch (RuntimeException | Error problem) {
            rethrowTableReadFailure(RemoteSessionWindowEvents.retain(
                    problem,
                    RemoteSessionWindowEvents.collect(() -> {
                        // Cleanup runs only while this operation is still the active one, so a
                        // newer read is never released or restored.
                        if (activeTableRead == operation) {
                            releaseTableReadBusy(operation);
                            rethrowTableReadFailure(restoreTableReadControls(operation, controls));
                        }
                    }, () -> rethrowTableReadFailure(RemoteSessionWindowEvents.collect(
                            operation::retire,
                            () -> {
                                if (activeTableRead == operation) {
                                    releaseTableReadBusy(operation);
                                    activeTableRead = null;
                                    activeTableReadControls = List.of();
                                }
                                visibility.close();
                            })))));
        }
    }

    private BooleanSupplier captureTableReadCurrent() {
        requireTableReadEdt();
        PortalClient requestPortal = portal;
        Supplier<String> requestToken = token;
        String requestToken2 = openedToken;
        Choice selectedCompany = (Choice) companies.getSelectedItem();
        long generation = companyGeneration;
        String selectedKind = kind();
        Map<String, String> myRoles = managedCompanyRoles;
        Set<String> tombstones = legacyCompanyIds;
        // Once this check has failed or thrown it stays false, even if the watched state later
        // returns to its captured values.
        boolean[] valid = {true};
        return () -> {
            if (!valid[0]) return false;
            try {
                // A null or blank opening token never counts as current; the live token must also
                // still equal it.
                boolean current = !disposed && portal == requestPortal && token == requestToken
                        && requestToken2 != null && !requestToken2.isBlank()
                        && Objects.equals(requestToken2, requestToken.get())
                        && selectedCompany == companies.getSelectedItem()
                        && generation == companyGeneration && selectedKind.equals(kind())
                        && myRoles == managedCompanyRoles && tombstones == legacyCompanyIds;
                if (!current) valid[0] = false;
                return current;
            } catch (RuntimeException | Error problem) {
                valid[0] = false;
                throw problem;
            }
        };
    }

    private boolean currentTableRead(
            CompanyTableReadOperation owner, BooleanSupplier samePresentation, BooleanSupplier sameNavigation) {
        requireTableReadEdt();
        // Ownership is checked again after the two suppliers run, in case either of them replaced
        // the active read.
        return owner != null && activeTableRead == owner && samePresentation.getAsBoolean()
                && sameNavigation.getAsBoolean() && activeTableRead == owner;
    }

    private void releaseTableReadBusy(CompanyTableReadOperation owner) {
        // Busy is cleared only while this owner is active and its release call returns true.
        if (activeTableRead == owner && owner.releaseBusyOwnership()) busy = false;
    }

    private void finishTableRead(
            CompanyTableReadOperation owner, String presentationKind, List<TableReadControl> controls) {
        requireTableReadEdt();
        // A read that is no longer active leaves busy, the controls and the active slot to its
        // successor.
        if (activeTableRead != owner) return;
        try {
            if (!owner.current()) return;
            releaseTableReadBusy(owner);
            if (!owner.current()) return;

            CompanyTableReadOperation.Outcome outcome = owner.outcome();
            if (outcome.state() != CompanyTableReadOperation.State.SUCCEEDED) {
                // An unsuccessful read clears the table before the controls are restored.
                owner.step(() -> rows = List.of());
                owner.step(() -> model.setRowCount(0));
                if (!owner.current()) return;
            }
            // Controls are re-enabled before results are published, on success and on failure
            // alike.
            rethrowTableReadFailure(restoreTableReadControls(owner, controls));
            if (!owner.current()) return;
            if (outcome.state() == CompanyTableReadOperation.State.SUCCEEDED) {
                publishTableRead(owner, presentationKind, outcome.rows());
                // The folder read follows only a successful devices read that is still current.
                if (presentationKind.equals("devices") && owner.current()) startCompanyFolderRead();
            }
            else publishTableReadFailure(owner, outcome);
        } finally {
            // Runs even on the early returns, so a finished read never blocks the next
            // startTableRead.
            if (activeTableRead == owner) {
                releaseTableReadBusy(owner);
                activeTableRead = null;
                activeTableReadControls = List.of();
            }
        }
    }


    private void publishTableRead(
            CompanyTableReadOperation owner, String presentationKind, List<Map<String, Object>> loadedRows) {
        requireTableReadEdt();
        if (!owner.current()) return;
        // Keys and headers must stay parallel: the same length and order for each section, with
        // any other section taking the five-column default.
        String[] keys = switch (presentationKind) {
            case "members" -> new String[]{"email", "role", "status"};
            case "invitations" -> new String[]{"name", "role"};
            case "devices" -> new String[]{"alias", "deviceId", "permissions"};
            case "grants" -> new String[]{"email", "deviceId", "permissions"};
            default -> new String[]{"createdAt", "action", "actor", "target", "deviceId"};
        };
        Object[] headers = switch (presentationKind) {
            case "members" -> new Object[]{t(CompanyUiText.Key.EMAIL), t(CompanyUiText.Key.ROLE),
                    t(CompanyUiText.Key.STATUS)};
            case "invitations" -> new Object[]{t(CompanyUiText.Key.NAME), t(CompanyUiText.Key.ROLE)};
            case "devices" -> new Object[]{t(CompanyUiText.Key.DEVICE_NAME), t(CompanyUiText.Key.ID),
                    t(CompanyUiText.Key.PERMISSIONS)};
            case "grants" -> new Object[]{t(CompanyUiText.Key.EMAIL), t(CompanyUiText.Key.ID),
                    t(CompanyUiText.Key.PERMISSIONS)};
            default -> new Object[]{t(CompanyUiText.Key.WHEN), t(CompanyUiText.Key.EVENT),
                    t(CompanyUiText.Key.PERSON), t(CompanyUiText.Key.TARGET), t(CompanyUiText.Key.ID)};
        };
        // Display values are built before any shared state is touched, so going stale here leaves
        // the table unchanged.
        List<Object[]> displayRows = new ArrayList<>();
        for (Map<String, Object> row : loadedRows) {
            Object[] values = new Object[keys.length];
            for (int index = 0; index < keys.length; index++) {
                // A missing key is shown as an empty string.
                values[index] = display(keys[index], row.getOrDefault(keys[index], ""));
            }
            displayRows.add(values);
        }

        // Commit the computed rows only while this read is still current.
        if (!owner.current()) return;
        rows = loadedRows;
        if (!owner.current()) return;
        owner.step(() -> model.setRowCount(0));
        owner.step(() -> model.setColumnIdentifiers(headers));
        for (Object[] values : displayRows) {
            if (!owner.current()) return;
            owner.step(() -> model.addRow(values));
        }
        if (!owner.current()) return;
        // A pending search is applied only once this read has been published.
        if (pendingSearch != null) {
            String pending = pendingSearch;
            if (!owner.current()) return;
            pendingSearch = null;
            if (!owner.current()) return;
            owner.step(() -> search.setText(pending));
        }
        filterTableRead(owner, presentationKind);
        owner.step(() -> status.setText(" "));
    }

    private void filterTableRead(CompanyTableReadOperation owner, String presentationKind) {
        if (!owner.current()) return;
        String text = search.getText();
        // Index 0 applies no member filter, 1 keeps ACTIVE members, and any higher index keeps
        // INVITED ones.
        int memberFilterIndex = memberFilter.getSelectedIndex();
        // Captured so the filter indexes the same rows that were published, even if the field is
        // replaced later.
        List<Map<String, Object>> originalRows = rows;
        if (!owner.current()) return;
        owner.step(() -> sorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override public boolean include(RowFilter.Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                int source = entry.getIdentifier().intValue();
                if (presentationKind.equals("members") && memberFilterIndex > 0
                        && source < originalRows.size()
                        && !str(originalRows.get(source), "status").equals(
                                memberFilterIndex == 1 ? "ACTIVE" : "INVITED")) return false;
                List<Object> values = new ArrayList<>();
                for (int index = 0; index < entry.getValueCount(); index++) values.add(entry.getValue(index));
                return CompanyUiText.matches(text, values);
            }
        }));
        if (!owner.current()) return;
        // Read after the filter is set, so it counts only the rows still visible.
        int visibleRows = table.getRowCount();
        if (!owner.current()) return;
        owner.step(() -> listLayout.show(listContent, visibleRows == 0 ? "empty" : "rows"));
        // An empty source list gets the section's own empty text; rows that were all filtered out
        // get the no-results text.
        owner.step(() -> emptyMessage.setText(originalRows.isEmpty()
                ? t(CompanyUiText.emptyKey(presentationKind)) : t(CompanyUiText.Key.NO_RESULTS)));
        // For example, 3 matches out of 10 loaded rows reads "3 / 10" followed by the items label.
        owner.step(() -> resultCount.setText(visibleRows + " / " + originalRows.size() + " "
                + t(CompanyUiText.Key.ITEMS)));
        owner.step(this::configureRowActions);
    }
    private void publishTableReadFailure(
            CompanyTableReadOperation owner, CompanyTableReadOperation.Outcome outcome) {
        if (!owner.current()) return;
        Throwable problem = outcome.failure();
        owner.step(() -> rows = List.of());
        owner.step(() -> model.setRowCount(0));
        // Failures that are not portal errors map to status 0 and an empty code.
        int statusCode = problem instanceof PortalClient.PortalException portal
                ? portal.status : 0;
        String code = problem instanceof PortalClient.PortalException portal
                ? portal.code() : "";
        String message = CompanyWorkflowText.error(language, statusCode, code, false);
        Throwable cleanup = null;
        try {
            // A throwing failure observer does not stop the error UI below; its exception is kept
            // and rethrown at the end.
            if (problem != null) owner.step(() -> failureObserver.accept(problem));
        } catch (RuntimeException | Error collected) {
            cleanup = collected;
        }
        try {
            if (owner.current()) {
                owner.step(() -> listLayout.show(listContent, "empty"));
                owner.step(() -> emptyMessage.setText(message));
                owner.step(() -> resultCount.setText(""));
                owner.step(() -> rowActions.removeAll());
                owner.step(() -> status.setText(message));
                // A 401 from the portal disposes this panel after the message has been shown.
                if (statusCode == 401) owner.step(this::dispose);
            }
        } catch (RuntimeException | Error collected) {
            // Keeps both failures when the observer and the UI update each throw.
            cleanup = RemoteSessionWindowEvents.retain(cleanup, collected);
        }
        rethrowTableReadFailure(cleanup);
    }

}
