package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

final class CompanyWorkspacePanel extends JPanel {

    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;

    private record Choice(String id, String label, String role) {
        @Override public String toString() { return label; }
    }

    private final JComboBox<Choice> companies = new JComboBox<>();
    private final JList<Choice> views = new JList<>(viewModel);
    /**
     * Cells are read-only; rows change only through the model.
     */
    private final DefaultTableModel model = new DefaultTableModel() { @Override public boolean isCellEditable(int row, int column) { return false; } };
    private final JTable table = new JTable(model);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    private List<Map<String, Object>> rows = List.of();
    private Set<String> legacyCompanyIds = Set.of();
    private Map<String, String> managedCompanyRoles = Map.of();
    private boolean busy;
    private CompanyTableReadOperation activeTableRead;
    private CompanyFolderFilterView activeCompanyFolders;
    private long companyFolderViewRevision;
    private final JPanel companyFolderTools = new JPanel(new BorderLayout());
    private List<TableReadControl> activeTableReadControls = List.of();
    private Object activeTableNavigation;
    private long companyGeneration;
    private String companyNotice = "";
    private volatile boolean disposed;
    private final JTextField search = new JTextField();
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private final JPanel selectionTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
    private String pendingSearch;
    private final CardLayout listLayout = new CardLayout();
    private final JPanel listContent = new JPanel(listLayout);
    private final JScrollPane companySettingsScroll = new JScrollPane();

    /** A control together with the parent chain it had when it was captured. */
    private record TableReadControl(Component component, List<Container> parents) {
        /**
         * Attached only if every recorded parent is still the direct parent, in order, and the
         * chain ends at this panel. An empty chain means the component is the panel itself.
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

    private List<TableReadControl> captureTableReadControls() {
        requireTableReadEdt();
        List<TableReadControl> controls = new ArrayList<>();
        Set<Component> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Component root : List.of(views, header, actions, rowActions, selectionTools, memberFilter, search, table)) {
            captureTableReadControl(root, controls, seen);
        }
        return List.copyOf(controls);
    }

    private void captureTableReadControl(Component component, List<TableReadControl> controls, Set<Component> seen) {
        // Identity set, so a root that is also a descendant of another root is recorded once. A
        // repeat skips its whole subtree.
        if (!seen.add(component)) return;
        List<Container> parents = new ArrayList<>();
        Component current;
        // Stops at this panel or at a component with no parent; only the first case is recorded.
        for (current = component; current != this && current.getParent() != null; current = current.getParent()) {
            parents.add(current.getParent());
        }
        // Only controls that still hang below this panel are remembered.
        if (current == this) controls.add(new TableReadControl(component, List.copyOf(parents)));
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) captureTableReadControl(child, controls, seen);
        }
    }

    private Throwable restoreTableReadControls(CompanyTableReadOperation operation, List<TableReadControl> controls) {
        return restoreTableReadControls(controls, () -> activeTableRead == operation && operation.current());
    }

    /**
     * Currency is checked before and after each setEnabled, since enabling can fire listeners that
     * change panel state. A throwing control does not stop the rest. Once stale, the failures
     * gathered so far are returned.
     */
    private Throwable restoreTableReadControls(List<TableReadControl> controls, BooleanSupplier current) {
        Throwable failure = null;
        for (TableReadControl control : controls) {
            try {
                if (!current.getAsBoolean()) return failure;
                if (control.attachedTo(this)) control.component().setEnabled(true);
                if (!current.getAsBoolean()) return failure;
            } catch (RuntimeException | Error e) {
                failure = RemoteSessionWindowEvents.retain(failure, e);
            }
        }
        return failure;
    }

    private void navigateAfterTableRead(boolean resetCompany) {
        navigateAfterTableRead(resetCompany, this::isShowing);
    }

    private void navigateAfterTableRead(boolean resetCompany, BooleanSupplier interfaceVisible) {
        requireTableReadEdt();
        CompanyTableReadOperation operation = activeTableRead;
        if (operation == null || disposed) return;
        Object navigation = new Object();
        activeTableNavigation = navigation;
        Choice selectedCompany = (Choice) companies.getSelectedItem();
        // Arrays are mutable cells read by the stillCurrent lambda, so later steps can update the
        // expected kind and operation.
        String[] selectedKind = {kind()};
        long[] selectedGeneration = {companyGeneration};
        CompanyTableReadOperation[] activeOperation = {operation};
        PortalClient capturedPortal = this.portal;
        Supplier<String> capturedTokenSupplier = this.token;
        String capturedToken = this.openedToken;
        boolean[] cancelled = {false};
        List<TableReadControl> controls = activeTableReadControls;
        try (CompanyAssignmentVisibility visibility = new CompanyAssignmentVisibility(this, interfaceVisible)) {
            BooleanSupplier stillCurrent = () -> {
                if (cancelled[0]) return false;
                try {
                    // Token supplier and visibility checks can run arbitrary code, so the cheap
                    // identity checks are repeated after them. The first false result latches
                    // cancelled, and stillCurrent never returns true again.
                    boolean result = activeTableNavigation == navigation && activeTableRead == activeOperation[0] && !busy
                            && !disposed && portal == capturedPortal && token == capturedTokenSupplier && capturedToken != null
                            && !capturedToken.isBlank() && Objects.equals(capturedToken, capturedTokenSupplier.get())
                            && selectedCompany == companies.getSelectedItem() && selectedKind[0].equals(kind())
                            && selectedGeneration[0] == companyGeneration && visibility.current()
                            && activeTableNavigation == navigation && activeTableRead == activeOperation[0] && !busy;
                    if (!result) cancelled[0] = true;
                    return result;
                } catch (RuntimeException | Error e) {
                    cancelled[0] = true;
                    throw e;
                }
            };
            // Busy is released before the first check because stillCurrent requires !busy and
            // would otherwise always fail.
            releaseTableReadBusy(operation);
            if (!stillCurrent.getAsBoolean()) return;
            activeTableRead = null;
            activeTableReadControls = List.of();
            // Clearing activeOperation together with activeTableRead keeps stillCurrent true; both
            // are now null.
            activeOperation[0] = null;
            Throwable cleanup = null;
            // A failing retire is held back so the controls are still re-enabled; both failures
            // are rethrown together afterwards.
            try { operation.retire(); } catch (RuntimeException | Error e) { cleanup = e; }
            try {
                if (stillCurrent.getAsBoolean()) cleanup = RemoteSessionWindowEvents.retain(cleanup, restoreTableReadControls(controls, stillCurrent));
            } catch (RuntimeException | Error e) { cleanup = RemoteSessionWindowEvents.retain(cleanup, e); }
            rethrowTableReadFailure(cleanup);
            if (!stillCurrent.getAsBoolean()) return;
            if (resetCompany) {
                // Bumping the generation invalidates other captured checks; the local copy is
                // updated so this navigation stays current.
                companyGeneration++;
                selectedGeneration[0] = companyGeneration;
                companyNotice = "";
                if (!stillCurrent.getAsBoolean()) return;
                companySettingsScroll.setViewportView(new JPanel());
                if (!stillCurrent.getAsBoolean()) return;
                pendingSearch = null;
                memberFilter.setSelectedIndex(0);
                if (!stillCurrent.getAsBoolean()) return;
                search.setText("");
                if (!stillCurrent.getAsBoolean()) return;
                String restored = tableReadRestoredSection(selectedKind[0]);
                if (!stillCurrent.getAsBoolean()) return;
                configureViews();
                // Later checks expect kind() to equal the restored section that configureViews
                // leaves selected.
                selectedKind[0] = restored;
                if (!stillCurrent.getAsBoolean()) return;
            } else {
                configureActions();
                if (!stillCurrent.getAsBoolean()) return;
            }
            refreshRows();
        } finally {
            // An early return while this read is still active must not leave the panel busy. A
            // read that has since replaced it is left alone.
            if (activeTableRead == operation) {
                releaseTableReadBusy(operation);
                activeTableRead = null;
                activeTableReadControls = List.of();
            }
            // Only this navigation's own marker is cleared; a newer navigation keeps its marker.
            if (activeTableNavigation == navigation) activeTableNavigation = null;
        }
    }

    private String tableReadRestoredSection(String section) {
        boolean available = switch (section) {
            case "overview", "devices", "invitations" -> true;
            case "members" -> canReadPeople();
            case "grants" -> canReadPeople() && perDeviceGrants();
            case "requests" -> managed() && canReadPeople();
            case "settings" -> canOpenSettings63();
            case "audit", "licenses" -> owner();
            default -> false;
        };
        // A section the caller may not read falls back to overview. Only invitations may be shown
        // without a selected company.
        return available && (!company().isEmpty() || section.equals("invitations")) ? section : "overview";
    }

    private static void requireTableReadEdt() {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company table read owner must be the EDT");
    }

    private static void rethrowTableReadFailure(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtimeException) throw runtimeException;
        if (failure != null) throw new IllegalStateException(failure);
    }

    /**
     * Only Integer or Long values from 0 to Integer.MAX_VALUE count. A missing key, another number
     * type, a negative value or a Long above the int range all give -1. For example, Long
     * 3000000000 gives -1 and Integer 5 gives 5.
     */
    private static int count(Map<?, ?> values, String key) { Object value = values.get(key); return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() < 0 || ((Number) value).longValue() > Integer.MAX_VALUE ? -1 : ((Number) value).intValue() : -1; }

    private record CompanyFolderReadRequest(PortalClient portal, String token, String company, String role,
            List<Map<String, Object>> rows, CompanyFolderFilterView owner) {
        /**
         * Keeps the token and row data out of logs and string output.
         */
        @Override public String toString() { return "CompanyFolderReadRequest[original-view,redacted]"; }
    }

    private void startCompanyFolderRead() {
        openCompanyFolderView(this::isShowing, this::dispatchCompanyFolderRead);
    }

    private void openCompanyFolderView(BooleanSupplier interfaceVisible,
            Consumer<CompanyFolderReadRequest> readStarter) {
        requireTableReadEdt();
        Objects.requireNonNull(interfaceVisible);
        Objects.requireNonNull(readStarter);
        // Opens only on the EDT, on the devices view, with a company selected and no read in
        // progress. Any view already open is retired first.
        if (disposed || busy || !kind().equals("devices") || companies.getSelectedItem() == null) return;
        retireCompanyFolders();
        long revision = companyFolderViewRevision;
        List<Map<String, Object>> expectedRows = rows;
        Choice selectedCompany = (Choice) companies.getSelectedItem();
        PortalClient capturedPortal = portal;
        String capturedToken = openedToken;
        // Rows without valid device ids give no folder view at all.
        try { CompanyFolderSnapshot.deviceIds(expectedRows); } catch (IOException invalid) { return; }
        BooleanSupplier current = captureCompanyFolderCurrent(revision, expectedRows);
        // The currency check runs again after interfaceVisible because that supplier may change
        // panel state.
        if (!current.getAsBoolean() || !interfaceVisible.getAsBoolean() || !current.getAsBoolean()) return;
        CompanyAssignmentVisibility visibility = new CompanyAssignmentVisibility(this, interfaceVisible);
        // One-element arrays let callbacks built before these objects exist see them once they are
        // assigned.
        CompanyFolderTableScope[] tableScope = {null};
        CompanyAssignmentVisibility[] tableVisibility = {null};
        TableModelListener[] dataListener = {null};
        CompanyFolderFilterView[] viewHolder = {null};
        CompanyFolderFilterView ui;
        try {
            tableScope[0] = new CompanyFolderTableScope(table, listContent, this);
            ui = new CompanyFolderFilterView(selectedCompany.id(), selectedCompany.role(), language, expectedRows,
                () -> activeCompanyFolders == viewHolder[0] && current.getAsBoolean() && visibility.current()
                            && tableScope[0].current() && activeCompanyFolders == viewHolder[0]
                            && companyFolderTools.getParent() != null && viewHolder[0].getParent() == companyFolderTools
                            && (tableVisibility[0] == null || tableVisibility[0].current()) && tableScope[0].current()
                            && activeCompanyFolders == viewHolder[0],
                () -> rethrowTableReadFailure(RemoteSessionWindowEvents.retain(RemoteSessionWindowEvents.collect(visibility::close, () -> {
                    if (tableScope[0] != null) tableScope[0].close();
                }), RemoteSessionWindowEvents.collect(() -> {
                    if (tableVisibility[0] != null) tableVisibility[0].close();
                }, () -> {
                    if (dataListener[0] != null) model.removeTableModelListener(dataListener[0]);
                }))), this::filterCompanyFolderDevices);
            viewHolder[0] = ui;
        } catch (RuntimeException | Error error) {
            // If the view cannot be built, the visibility and table scopes opened so far are
            // closed and their failures are attached to the original one.
            rethrowTableReadFailure(RemoteSessionWindowEvents.retain(error,
                    RemoteSessionWindowEvents.collect(visibility::close, () -> {
                        if (tableScope[0] != null) tableScope[0].close();
                    })));
            return;
        }
        // Set before the listener and tool panel are added so ui.current() can already be true
        // during installation.
        activeCompanyFolders = ui;
        Throwable opening = null;
        try {
            // Any model change means expectedRows no longer matches the table, so the view is
            // retired.
            dataListener[0] = event -> { if (activeCompanyFolders == ui) retireCompanyFolders(); };
            model.addTableModelListener(dataListener[0]);
            companyFolderTools.add(ui, BorderLayout.CENTER);
            if (ui.current()) {
                ui.installActions(() -> {
                    if (activeCompanyFolders != ui || !ui.current()) return List.of();
                    ArrayList<String> ids = new ArrayList<>();
                    for (int visible : table.getSelectedRows()) {
                        // Selected rows are view indices and go through the sorter. An index
                        // outside the captured rows yields an empty selection rather than a
                        // partial one.
                        int modelIndex = table.convertRowIndexToModel(visible);
                        if (modelIndex < 0 || modelIndex >= expectedRows.size()) return List.of();
                        ids.add(str(expectedRows.get(modelIndex), "deviceId"));
                    }
                    return List.copyOf(ids);
                }, work -> dispatchCompanyFolderWrite(capturedPortal, capturedToken, ui, work), () -> {
                    if (activeCompanyFolders == ui && ui.current()) refreshRows();
                });
                ui.step(() -> companyFolderTools.setVisible(true));
                if (ui.current()) tableVisibility[0] = new CompanyAssignmentVisibility(ui, interfaceVisible);
                ui.step(() -> UiFonts.apply(ui));
                ui.step(() -> UiTheme.polish(ui));
                ui.step(companyFolderTools::revalidate);
                ui.step(companyFolderTools::repaint);
                // The background read starts only after the view is installed and still current.
                if (ui.current()) readStarter.accept(new CompanyFolderReadRequest(capturedPortal, capturedToken, selectedCompany.id(),
                        selectedCompany.role(), expectedRows, ui));
            }
        } catch (RuntimeException | Error error) {
            // The opening failure is kept, the view is retired and closed, and any cleanup
            // failures are added to it.
            opening = error;
            opening = RemoteSessionWindowEvents.retain(opening,
                    RemoteSessionWindowEvents.collect(() -> {
                        if (activeCompanyFolders == ui) retireCompanyFolders();
                    }, ui::close));
        }
        try {
            // A view that went stale during opening is retired before returning.
            if (activeCompanyFolders == ui && !ui.current()) retireCompanyFolders();
        } catch (RuntimeException | Error error) {
            opening = RemoteSessionWindowEvents.retain(opening, error);
            opening = RemoteSessionWindowEvents.retain(opening,
                    RemoteSessionWindowEvents.collect(() -> {
                        if (activeCompanyFolders == ui) retireCompanyFolders();
                    }, ui::close));
        }
        rethrowTableReadFailure(opening);
    }

    private static final class CompanyFolderTableScope implements AutoCloseable {
        private final JTable originalTable;
        private final List<Component> chain;
        private final Component rowsCard;
        private final JPanel originalCards;
        private final CardLayout originalLayout;
        private final HierarchyListener listener;
        private boolean retired;
        private boolean closed;
        private boolean evaluating;

        CompanyFolderTableScope(JTable originalTable, JPanel originalCards, CompanyWorkspacePanel panel) {
            requireTableReadEdt();
            this.originalTable = originalTable;
            this.originalCards = originalCards;
            this.originalLayout = panel.listLayout;
            List<Component> values = new ArrayList<>();
            Component parentCard = null;
            for (Component component = originalTable; component != null; component = component.getParent()) {
                values.add(component);
                if (component.getParent() == originalCards) parentCard = component;
                if (component == panel) break;
            }
            // The walk must reach the panel, and the table must be the view of a JScrollPane
            // placed directly in listContent under its original CardLayout.
            if (values.isEmpty() || values.get(values.size() - 1) != panel || originalCards != panel.listContent
                    || originalCards.getLayout() != originalLayout || !(parentCard instanceof JScrollPane viewport)
                    || viewport.getViewport().getView() != originalTable) {
                throw new IllegalStateException("Original company Devices table/body required");
            }
            chain = List.copyOf(values);
            rowsCard = parentCard;
            // Parent, displayability and showing changes re-run current() so the scope retires as
            // soon as the table is moved or hidden.
            listener = event -> {
                requireTableReadEdt();
                if ((event.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED
                        | HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.SHOWING_CHANGED)) != 0) current();
            };
            originalTable.addHierarchyListener(listener);
        }

        /**
         * Retirement is sticky. Once false, the scope never reports true again.
         */
        boolean current() {
            requireTableReadEdt();
            if (retired || closed) return false;
            // A re-entrant check retires the scope.
            if (evaluating) { retired = true; return false; }
            evaluating = true;
            try {
                if (originalCards.getLayout() != originalLayout) { retired = true; return false; }
                for (int i = 0; i < chain.size(); i++) {
                    Component component = chain.get(i);
                    if (i + 1 < chain.size() && component.getParent() != chain.get(i + 1)) retired = true;
                    // A hidden rows card is tolerated only while the table has no rows. Any other
                    // hidden link in the chain retires the scope.
                    if (!component.isVisible() && !(component == rowsCard && originalTable.getRowCount() == 0)) retired = true;
                    if (retired) return false;
                }
                return !closed;
            } catch (RuntimeException | Error e) {
                retired = true;
                throw e;
            } finally { evaluating = false; }
        }

        /**
         * Idempotent. Closing also retires, so current() returns false afterwards.
         */
        @Override public void close() {
            requireTableReadEdt();
            if (closed) return;
            closed = true;
            retired = true;
            originalTable.removeHierarchyListener(listener);
        }
    }

    private BooleanSupplier captureCompanyFolderCurrent(long revision, List<Map<String, Object>> expectedRows) {
        requireTableReadEdt();
        PortalClient capturedPortal = portal;
        Supplier<String> capturedTokenSupplier = token;
        String capturedToken = openedToken;
        Choice selectedCompany = (Choice) companies.getSelectedItem();
        long selectedGeneration = companyGeneration;
        Map<String, String> selectedAuthority = managedCompanyRoles;
        Set<String> selectedLegacy = legacyCompanyIds;
        boolean[] cancelled = {false};
        boolean[] checking = {false};
        TableModel selectedModel = table.getModel();
        RowSorter<?> selectedSorter = table.getRowSorter();
        // The check latches false once it fails or throws. A re-entrant call cancels it. Rows,
        // roles, legacy ids, model and sorter are compared by identity, so replacing any of them
        // invalidates it even with equal contents.
        return () -> {
            requireTableReadEdt();
            if (cancelled[0]) return false;
            if (checking[0]) { cancelled[0] = true; return false; }
            checking[0] = true;
            try {
                boolean result = !disposed && !busy && portal == capturedPortal && token == capturedTokenSupplier
                        && capturedToken != null && !capturedToken.isBlank() && revision == companyFolderViewRevision
                        && rows == expectedRows && selectedCompany == companies.getSelectedItem()
                        && selectedGeneration == companyGeneration && kind().equals("devices")
                        && selectedAuthority == managedCompanyRoles && selectedLegacy == legacyCompanyIds
                        && table.getModel() == selectedModel && table.getRowSorter() == selectedSorter
                        && selectedModel.getRowCount() == expectedRows.size()
                        && Objects.equals(capturedToken, capturedTokenSupplier.get())
                        && !disposed && !busy && revision == companyFolderViewRevision
                        && rows == expectedRows && selectedCompany == companies.getSelectedItem()
                        && selectedGeneration == companyGeneration && kind().equals("devices")
                        && selectedAuthority == managedCompanyRoles && selectedLegacy == legacyCompanyIds
                        && table.getModel() == selectedModel && table.getRowSorter() == selectedSorter
                        && selectedModel.getRowCount() == expectedRows.size();
                if (!result) cancelled[0] = true;
                return result;
            } catch (RuntimeException | Error error) {
                cancelled[0] = true;
                throw error;
            } finally {
                checking[0] = false;
            }
        };
    }

    private void dispatchCompanyFolderRead(CompanyFolderReadRequest request) {
        requireTableReadEdt();
        if (activeCompanyFolders != request.owner() || !request.owner().current()) return;
        SwingWorker<CompanyFolderSnapshot, Void> worker = new SwingWorker<>() {
            @Override protected CompanyFolderSnapshot doInBackground() throws Exception {
                // An interrupted worker thread fails before the portal is called.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Original company folder read interrupted before invocation");
                }
                return request.portal().companyFolders(request.token(), request.company(), request.role(), request.rows());
            }
            // done() runs on the EDT. Every outcome, including cancellation and interruption, is
            // handed to completeCompanyFolderRead.
            @Override protected void done() {
                CompanyFolderSnapshot value = null;
                Throwable failure = null;
                try { value = get(); } catch (ExecutionException e) {
                    // The portal's own exception is passed on instead of the ExecutionException
                    // wrapper when it has a cause.
                    failure = e.getCause() == null ? e : e.getCause();
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); failure = e; }
                catch (CancellationException e) { failure = e; }
                completeCompanyFolderRead(request, value, failure);
            }
        };
        // The owner is checked again right before execute, so a view retired in between starts no
        // read.
        if (activeCompanyFolders == request.owner() && request.owner().current()) worker.execute();
    }
}
