package com.dratara.controller;

import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sectioned company workspace.
 */
final class CompanyWorkspacePanel extends JPanel {
    /**
     * A table-read control counts as attached only while the exact parent chain recorded for it
     * still leads to this panel.
     */
    private record TableReadControl(Component component, List<Container> parents) {
        /**
         * Each listed container must be the direct parent of the previous element, in order. For
         * example, parents [A, B] require component→A→B→panel. With an empty list, the component
         * itself must be the panel.
         */
        boolean attachedTo(CompanyWorkspacePanel panel) {
            Component current = component;
            for (Container parent : parents) {
                if (current.getParent() != parent) {
                    return false;
                }
                current = parent;
            }
            return current == panel;
        }
    }

    private static final class PendingCompanyMove61 {
        final PortalClient portal;
        final String token;
        final String device;
        final PortalClient.CompanyMoveRequest61 request;
        /**
         * Every pending move starts in PENDING. The reference lets the state be swapped
         * atomically.
         */
        final AtomicReference<CompanyHostMoveValues61.State> state =
                new AtomicReference<>(CompanyHostMoveValues61.State.PENDING);

        PendingCompanyMove61(PortalClient portal, String token, String device,
                PortalClient.CompanyMoveRequest61 request) {
            this.portal = portal;
            this.token = token;
            this.device = device;
            this.request = request;
        }

        @Override
        public String toString() {
            // The token, device and request are left out so that logging this object does not
            // print them.
            return "RetainedOriginalCompanyMove[pending-metadata,redacted]";
        }
    }
    enum Entry {
        OVERVIEW, DEVICES
    }
    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;
    /**
     * Captures the service, token and credential generation that opened this workspace.
     */
    record AccountScope(Object service, String token, long authentication) {
        AccountScope {
            Objects.requireNonNull(service);
        }
        /**
         * The token is returned only for the same service instance (compared by identity), the
         * same authentication generation and an equal, non-blank token. Any mismatch yields null.
         */
        String currentToken(Object expectedService, String expectedToken, long expectedAuthentication) {
            return service == expectedService && authentication == expectedAuthentication
                    && token != null && !token.isBlank() && Objects.equals(token, expectedToken)
                    ? token : null;
        }

        @Override
        public String toString() {
            // Token and service are left out of the text form.
            return "CompanyWorkspaceAccountScope[redacted]";
        }
    }
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultListModel<Choice> viewModel = new DefaultListModel<>();
    private final JList<Choice> views = new JList<>(viewModel);
    private final JScrollPane navigation = new JScrollPane(views,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    private final DefaultTableModel model = new DefaultTableModel() {
        // The table is read-only; no cell accepts edits.
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    private List<Map<String, Object>> rows = List.of();
    private Set<String> legacyCompanyIds = Set.of();
    private Map<String, String> managedCompanyRoles = Map.of();
    private boolean busy;
    private boolean loading;
    private CompanyAssignmentOperation activeAssignment;
    private final java.util.concurrent.atomic.AtomicReference<CompanyRetirementIntent61>
            activeCompanyRetirement61 = new java.util.concurrent.atomic.AtomicReference<>();
    private final java.util.concurrent.atomic.AtomicReference<CompanyMoveRun61>
            activeCompanyMove61 = new java.util.concurrent.atomic.AtomicReference<>();
    private final List<PendingCompanyMove61> pendingCompanyMoves61 = new ArrayList<>();
    private final List<CompanyMoveRun61> retainedCompanyMoveRuns61 = new ArrayList<>();
    private CompanyInviteOperation activeInvite;
    private CompanyRoleChangeOperation activeRoleChange;
    private long roleIntentRevision;
    private CompanyTableReadOperation activeTableRead;
    private CompanyDeviceConnectIntent activeDeviceConnect;
    private CompanyFolderFilterView activeCompanyFolders;
    private long companyFolderViewRevision;
    private final JPanel companyFolderTools = new JPanel(new BorderLayout());
    private List<TableReadControl> activeTableReadControls = List.of();
    private Object activeTableNavigation;
    private long companyGeneration;
    private String companyNotice = "";
    private boolean requestsUnconfirmed;
    /**
     * volatile makes a write from one thread visible to reads on other threads.
     */
    private volatile boolean disposed;
    private final Runnable changed;
    private final CardLayout contentLayout = new CardLayout();
    private final JPanel content = new JPanel(contentLayout);
    private final JLabel sectionTitle = new JLabel();
    private final JTextArea sectionHelp = new JTextArea();
    private final JTextField search = new JTextField();
    private final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
    private final JPanel listTools = new JPanel(new BorderLayout(10, 8));
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JTextArea emptyMessage = new JTextArea();
    private final JLabel roleBadge = new JLabel();
    private final JLabel resultCount = new JLabel();
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private final JPanel selectionTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
    private String pendingSearch;
    private final CardLayout listLayout = new CardLayout();
    private final JPanel listContent = new JPanel(listLayout);
    private JScrollPane overviewScroll;
    private final JScrollPane licenseScroll = new JScrollPane();
    private final JScrollPane companySettingsScroll = new JScrollPane();
    private String overviewCompany = "";
    private int overviewDevices = -1;
    private int overviewActive = -1;
    private int overviewPending = -1;
    private boolean overviewFromLists;
    private String listScope = "";
    private final CompanyDeviceConnectIntent.Connector connect;
    private final Consumer<Throwable> failureObserver;

    private record Choice(String id, String label, String role) {
        @Override
        public String toString() {
            // Lists and combo boxes render entries through toString, so only the label is
            // displayed.
            return label;
        }
    }

    private interface Work {
        Object run() throws Exception;
    }

    /** Companies, managed roles and whether the policy was known when they were read. */
    private record CompanySnapshot(List<Map<String, Object>> companies, Map<String, String> managedRoles,
            boolean policyKnown) {}

    /** Vertical section container that tracks the viewport width and scrolls vertically. */
    private static final class VerticalSections extends JPanel implements Scrollable {
        VerticalSections() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll keeps one 24-pixel unit of overlap. For example, a 300-pixel view
            // scrolls 276, and views under 48 pixels scroll the 24-pixel minimum.
            return Math.max(24, visibleRect.height - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width wraps content to the visible width, so no horizontal
            // scrolling occurs.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private static final class OwnedDeviceSelection extends JPanel {
        final JTextField query = new JTextField();
        final JList<Choice> picker = new JList<>(new DefaultListModel<>());
        final JLabel selectionCount = new JLabel();
        final JTextArea selectionHint = new JTextArea();
        final JButton selectAllShown = new JButton();
        final JButton clearShown = new JButton();
        final JTextArea selectionSummary = new JTextArea();
        private final List<PortalClient.DeviceInfo> devices;
        private final String selectedText;
        private final String language;
        private final Set<String> selected = new LinkedHashSet<>();
        private boolean filtering;
        private boolean limitRejected;

        OwnedDeviceSelection(List<PortalClient.DeviceInfo> candidates, String queryLabel, String hint) {
            // Defaults the count suffix to "selected" and the language to "en".
            this(candidates, queryLabel, hint, "selected");
        }

        OwnedDeviceSelection(List<PortalClient.DeviceInfo> candidates, String queryLabel,
                String hint, String selectedText) {
            this(candidates, queryLabel, hint, selectedText, "en");
        }

        OwnedDeviceSelection(List<PortalClient.DeviceInfo> candidates, String queryLabel,
                String hint, String selectedText, String language) {
            super(new BorderLayout(0, 12));
            this.selectedText = selectedText;
            this.language = language;
            Map<String, PortalClient.DeviceInfo> unique = new LinkedHashMap<>();
            for (PortalClient.DeviceInfo device : candidates) {
                // Only owned devices are offered. A repeated device id keeps its first entry, and
                // input order is preserved.
                if (device.owned()) {
                    unique.putIfAbsent(device.deviceId(), device);
                }
            }
            devices = List.copyOf(unique.values());
            JPanel queryPanel = new JPanel(new BorderLayout(0, 8));
            queryPanel.setOpaque(false);
            JLabel label = new JLabel(queryLabel);
            label.setLabelFor(query);
            query.getAccessibleContext().setAccessibleName(queryLabel);
            queryPanel.add(label, BorderLayout.NORTH);
            queryPanel.add(query, BorderLayout.CENTER);
            add(queryPanel, BorderLayout.NORTH);
            JPanel bulkActions = new JPanel(new GridLayout(0, 1, 0, 6));
            bulkActions.setOpaque(false);
            selectAllShown.setName("companyOwnedSelectAllShown");
            clearShown.setName("companyOwnedClearShown");
            for (JButton button : List.of(selectAllShown, clearShown)) {
                button.getAccessibleContext().setAccessibleDescription(
                        pickerText(CompanyExperienceText.Key.PICKER_HELP));
                bulkActions.add(button);
            }
            selectAllShown.addActionListener(event -> selectShown());
            clearShown.addActionListener(event -> clearShown());
            queryPanel.add(bulkActions, BorderLayout.SOUTH);
            fitBulkButton(selectAllShown, CompanyExperienceText.Key.PICKER_SELECT_ALL, 500);
            fitBulkButton(clearShown, CompanyExperienceText.Key.PICKER_CLEAR_VISIBLE, 500);
            picker.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            picker.setFixedCellHeight(42);
            picker.setCellRenderer(new DefaultListCellRenderer() {
                {
                    // Aliases are drawn as plain text even if they begin with an HTML tag.
                    putClientProperty("html.disable", Boolean.TRUE);
                }
            });
            JScrollPane pickerScroll = new JScrollPane(picker);
            pickerScroll.setPreferredSize(new Dimension(520, 300));
            add(pickerScroll, BorderLayout.CENTER);
            JPanel summary = new JPanel(new BorderLayout(0, 4));
            summary.setOpaque(false);
            selectionCount.setName("companyOwnedSelectionCount");
            summary.add(selectionCount, BorderLayout.NORTH);
            selectionHint.setName("companyOwnedSelectionHint");
            selectionHint.setText(hint);
            selectionHint.setEditable(false);
            selectionHint.setLineWrap(true);
            selectionHint.setWrapStyleWord(true);
            selectionHint.setRows(2);
            selectionHint.setOpaque(false);
            selectionHint.getAccessibleContext().setAccessibleName(hint);
            summary.add(selectionHint, BorderLayout.CENTER);
            add(summary, BorderLayout.SOUTH);
            selectionSummary.setName("companyOwnedSelectionSummary");
            selectionSummary.setEditable(false);
            selectionSummary.setLineWrap(true);
            selectionSummary.setWrapStyleWord(true);
            selectionSummary.setRows(3);
            selectionSummary.setOpaque(false);
            summary.add(selectionSummary, BorderLayout.SOUTH);
            picker.addListSelectionListener(event -> {
                // Events fired while filtering or restoring come from code rewriting the list, not
                // from the user. Handling them would drop hidden or just-cleared devices from the
                // selection, so they are ignored.
                if (event.getValueIsAdjusting() || filtering) {
                    return;
                }
                DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
                // Only rows currently shown are merged into the full selection. Devices hidden by
                // the query keep their selected state untouched.
                Set<String> next = new LinkedHashSet<>(selected);
                for (int index = 0; index < visible.size(); index++) {
                    String deviceId = visible.get(index).id();
                    if (picker.isSelectedIndex(index)) {
                        next.add(deviceId);
                    } else {
                        next.remove(deviceId);
                    }
                }
                // At most 100 devices can be selected.
                if (next.size() > 100) {
                    limitRejected = true;
                    // The whole change is rejected, and the shown rows are reset to the previous
                    // selection so the list never displays more than is stored.
                    restoreVisible();
                    return;
                }
                selected.clear();
                selected.addAll(next);
                limitRejected = false;
                updateSelectionCount();
            });
            query.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent event) { filter(); }
                @Override public void removeUpdate(DocumentEvent event) { filter(); }
                @Override public void changedUpdate(DocumentEvent event) { filter(); }
            });
            filter();
        }

        private void filter() {
            // Clearing the model fires deselection events. The flag stops the listener from
            // reading those as the user unselecting every device.
            filtering = true;
            try {
                DefaultListModel<Choice> model = (DefaultListModel<Choice>) picker.getModel();
                model.clear();
                for (PortalClient.DeviceInfo device : devices) {
                    if (CompanyUiText.matches(query.getText(),
                            List.of(device.alias(), device.deviceId(),
                                    Objects.toString(device.groupName(), "")))) {
                        model.addElement(new Choice(device.deviceId(),
                                device.alias() + " \u00b7 " + device.deviceId(), ""));
                    }
                }
                // Rows that match again are reselected from the stored set, so selection survives
                // any change to the query.
                for (int index = 0; index < model.size(); index++) {
                    if (selected.contains(model.get(index).id())) {
                        picker.addSelectionInterval(index, index);
                    }
                }
                limitRejected = false;
            } finally {
                filtering = false;
                updateSelectionCount();
            }
        }

        private String pickerText(CompanyExperienceText.Key key) {
            return CompanyExperienceText.text(language, key);
        }

        private void selectShown() {
            Set<String> next = new LinkedHashSet<>(selected);
            DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
            for (int index = 0; index < visible.size(); index++) {
                next.add(visible.get(index).id());
            }
            // All-or-nothing: 95 selected plus 10 new shown rows makes 105, so none of the 10 are
            // added and only the limit note is shown.
            if (next.size() > 100) {
                limitRejected = true;
                updateSelectionCount();
                return;
            }
            selected.clear();
            selected.addAll(next);
            limitRejected = false;
            restoreVisible();
        }

        private void clearShown() {
            // Only shown devices are removed; selections hidden by the current query remain.
            DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
            for (int index = 0; index < visible.size(); index++) {
                selected.remove(visible.get(index).id());
            }
            limitRejected = false;
            restoreVisible();
        }

        private void restoreVisible() {
            // The previous flag value is restored rather than reset to false. A call made while
            // filtering is already set then leaves it set for the caller.
            boolean wasFiltering = filtering;
            filtering = true;
            try {
                picker.clearSelection();
                DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
                for (int index = 0; index < visible.size(); index++) {
                    if (selected.contains(visible.get(index).id())) {
                        picker.addSelectionInterval(index, index);
                    }
                }
            } finally {
                filtering = wasFiltering;
                updateSelectionCount();
            }
        }

        private void updateSelectionCount() {
            selectionCount.setText(selected.size() + " " + selectedText);
            DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
            int visibleSelected = 0;
            for (int index = 0; index < visible.size(); index++) {
                if (selected.contains(visible.get(index).id())) {
                    visibleSelected++;
                }
            }
            // With nothing shown, 0 < 0 and 0 > 0 are both false, so both bulk buttons are
            // disabled.
            selectAllShown.setEnabled(visibleSelected < visible.size());
            clearShown.setEnabled(visibleSelected > 0);
            String summary = CompanyExperienceText.pickerCount(
                    language, selected.size(), visible.size(), visibleSelected)
                    + "\n" + pickerText(CompanyExperienceText.Key.PICKER_HELP)
                    + (limitRejected ? "\n" + pickerText(CompanyExperienceText.Key.LIMIT) : "");
            selectionSummary.setText(summary);
            selectionSummary.getAccessibleContext().setAccessibleName(summary);
            selectionCount.getAccessibleContext().setAccessibleDescription(summary);
        }

        private void fitBulkButton(JButton button, CompanyExperienceText.Key key, int maximumWidth) {
            String label = pickerText(key);
            // Button text becomes HTML, so the label is escaped. The ampersand is replaced first
            // so the entities added afterwards are not escaped again.
            String escaped = label.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;");
            Insets insets = button.getInsets();
            // For example, a width of 500 with insets of 5 on each side gives 500 - 5 - 5 - 8 =
            // 482 pixels. The result never goes below 1.
            int available = Math.max(1, maximumWidth - insets.left - insets.right - 8);
            String html = "<html><div style='width:" + available + "px'>" + escaped + "</div></html>";
            // The text is set only when it changes. Setting it revalidates the button, and that
            // would start another layout pass from doLayout.
            if (!html.equals(button.getText())) {
                button.setText(html);
            }
            // Accessible name and tooltip use the plain label, not the HTML markup.
            button.getAccessibleContext().setAccessibleName(label);
            button.setToolTipText(label);
        }

        List<String> selectedIds() {
            // Returns an immutable copy in the order the devices were selected.
            return List.copyOf(selected);
        }

        /**
         * The cell height is fixed from a prototype of the first row, or an empty row when the
         * list is empty, and is never below 42. After the first layout the buttons are refitted to
         * the real width. Layout runs again because wrapped button text can change the button
         * heights.
         */
        @Override
        public void doLayout() {
            Component prototype = picker.getCellRenderer().getListCellRendererComponent(
                    picker, picker.getModel().getSize() == 0
                            ? null : picker.getModel().getElementAt(0), -1, false, false);
            picker.setFixedCellHeight(Math.max(42, prototype.getPreferredSize().height));
            super.doLayout();
            fitBulkButton(selectAllShown, CompanyExperienceText.Key.PICKER_SELECT_ALL, Math.max(1, getWidth()));
            fitBulkButton(clearShown, CompanyExperienceText.Key.PICKER_CLEAR_VISIBLE, Math.max(1, getWidth()));
            super.doLayout();
        }
    }

    CompanyWorkspacePanel(PortalClient client, Supplier<String> tokenSupplier, String language,
            Runnable changed, CompanyDeviceConnectIntent.Connector connector) {
        // Failures are passed to an observer that ignores them.
        this(client, tokenSupplier, language, changed, connector, failure -> {});
    }
}
