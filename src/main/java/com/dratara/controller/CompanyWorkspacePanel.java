/*
 * Drives a Swing workspace for one signed-in session: a company selector with a role badge, a
 * wrapping row of sections and a card area that shows an overview page, a filterable sortable
 * table, a billing page or a settings panel. Server calls run through PortalClient on
 * SwingWorkers. Their results are applied on the event dispatch thread only while snapshots taken
 * at dispatch still match the panel: portal, token, selected company and section,
 * companyGeneration and the identity of the rows list. The busy flag admits one panel-wide
 * operation at a time, and longer flows keep an active reference that selection changes retire.
 * refreshCompanies loads the companies, then configureViews, restoreView and refreshRows choose
 * the section's loader.
 */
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
import com.dratara.p2p.CompanyDeletionText;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import com.dratara.p2p.CompanyWorkflowText;
import com.dratara.p2p.CompanyWorkspaceText;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.stream.Collectors;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.RowFilter;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import javax.swing.SwingWorker;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import com.dratara.p2p.CompanyDeletionPolicy;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import java.awt.event.ActionListener;
import javax.swing.event.ListSelectionListener;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.CellRendererPane;
import javax.swing.JPasswordField;
import com.dratara.p2p.CompanyAccessPlan;
import javax.swing.JCheckBox;

/**
 * Sectioned company workspace.
 */
final class CompanyWorkspacePanel extends JPanel {
    /**
     * Remembers one control found when a table read starts, together with its chain of ancestors
     * up to this panel. attachedTo walks that chain and returns true only if each recorded parent
     * still directly holds the previous component and the walk ends at the panel. A control that
     * was moved, removed or re-parented during the read is therefore neither disabled nor
     * re-enabled by it.
     */
    private record TableReadControl(Component component, List<Container> parents) {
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

    /**
     * One device move request that the server accepted but that is not known to be committed yet.
     * It keeps the portal, token and request so a later check can read it back with the same
     * credentials. state starts at PENDING, is updated by each readback, and is not moved away
     * from COMMITTED once it gets there.
     */
    private static final class PendingCompanyMove61 {
        final PortalClient portal;
        final String token;
        final String device;
        final PortalClient.CompanyMoveRequest61 request;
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
            // Fixed text, so logging or debugging output never prints the token, the device or the
            // request.
            return "RetainedOriginalCompanyMove[pending-metadata,redacted]";
        }
    }
    /**
     * Destinations accepted by open(Entry): DEVICES opens the "devices" section, OVERVIEW opens
     * "overview".
     */
    enum Entry {
        OVERVIEW, DEVICES
    }
    /**
     * The client, the live token supplier and the token read from it once in the constructor.
     * Nearly every currency check compares openedToken with token.get(); when they differ the
     * session has changed, and work() and several completion paths dispose the panel instead of
     * applying results.
     */
    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;
    /**
     * Captures the service, token and credential generation that opened this workspace.
     */
    record AccountScope(Object service, String token, long authentication) {
        /**
         * A scope cannot be built without a service, so currentToken can rely on the identity
         * comparison.
         */
        AccountScope {
            Objects.requireNonNull(service);
        }
        /**
         * Returns the stored token only when the same service object, the same authentication
         * generation and an equal non-blank token are all presented; any mismatch yields null.
         * Example: a scope made with generation 3 and asked with generation 4 returns null even
         * when the token text matches.
         */
        String currentToken(Object expectedService, String expectedToken, long expectedAuthentication) {
            return service == expectedService && authentication == expectedAuthentication
                    && token != null && !token.isBlank() && Objects.equals(token, expectedToken)
                    ? token : null;
        }

        @Override
        public String toString() {
            return "CompanyWorkspaceAccountScope[redacted]";
        }
    }
    /**
     * Holds one Choice per company (id, name, role). Snapshots compare the selected item by
     * identity, so reloading the list invalidates them even when the same company is selected
     * again.
     */
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultListModel<Choice> viewModel = new DefaultListModel<>();
    private final JList<Choice> views = new JList<>(viewModel);
    /**
     * Both scrollbars are switched off; doLayout gives the section list enough wrapped rows and
     * sets the navigation height to match.
     */
    private final JScrollPane navigation = new JScrollPane(views,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * All table cells are read-only; every change goes through a server write followed by a
     * reload.
     */
    private final DefaultTableModel model = new DefaultTableModel() {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    /**
     * Raw server maps backing the table. Model row N is rows.get(N), so view indices must pass
     * through convertRowIndexToModel first. The list is replaced, never edited in place, which
     * lets snapshots detect a reload by comparing identity.
     */
    private List<Map<String, Object>> rows = List.of();
    /**
     * Companies that use per-device grants: set only when the host policy was known and the
     * company has no managed role. It enables the Access section, the grant and share actions and
     * the legacy settings panel.
     */
    private Set<String> legacyCompanyIds = Set.of();
    /**
     * Company id to the role approved by the host profile. managed() is true only when the
     * selected company's role equals the role stored here.
     */
    private Map<String, String> managedCompanyRoles = Map.of();
    /**
     * True while one panel-wide operation owns the controls. Entry points return early while it is
     * set, and most currency checks treat it as a reason to stop.
     */
    private boolean busy;
    /**
     * Set while selections are changed by code, so the companies and views listeners do not start
     * another reload in response.
     */
    private boolean loading;
    private CompanyAssignmentOperation activeAssignment;
    /**
     * At most one move run and one association retirement are active; compareAndSet on these
     * references decides which caller owns starting and finishing them.
     */
    private final java.util.concurrent.atomic.AtomicReference<CompanyRetirementIntent61>
            activeCompanyRetirement61 = new java.util.concurrent.atomic.AtomicReference<>();
    private final java.util.concurrent.atomic.AtomicReference<CompanyMoveRun61>
            activeCompanyMove61 = new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Move requests that reached the server, kept so the Check action can read them back later.
     * Entries are added when a request returns and are marked, not removed, when committed.
     */
    private final List<PendingCompanyMove61> pendingCompanyMoves61 = new ArrayList<>();
    /**
     * Every move run that gets ownership is appended here when it starts.
     */
    private final List<CompanyMoveRun61> retainedCompanyMoveRuns61 = new ArrayList<>();
    private CompanyInviteOperation activeInvite;
    private CompanyRoleChangeOperation activeRoleChange;
    /**
     * Incremented by each startRoleChange, so a scope captured for one attempt stops matching once
     * a newer attempt begins.
     */
    private long roleIntentRevision;
    private CompanyTableReadOperation activeTableRead;
    private CompanyDeviceConnectIntent activeDeviceConnect;
    private CompanyFolderFilterView activeCompanyFolders;
    /**
     * Incremented by every retireCompanyFolders call. Folder snapshots compare it, so any
     * retirement invalidates all earlier folder views and their callbacks.
     */
    private long companyFolderViewRevision;
    private final JPanel companyFolderTools = new JPanel(new BorderLayout());
    /**
     * Controls disabled by the active table read, kept so navigateAfterTableRead can re-enable
     * them when it abandons the read.
     */
    private List<TableReadControl> activeTableReadControls = List.of();
    /**
     * Token object of the latest navigation that interrupts a table read; a fresh Object per
     * attempt lets a stale attempt see it has been replaced.
     */
    private Object activeTableNavigation;
    /**
     * Incremented whenever the company context changes (reload, switch, delete, dispose).
     * Background callbacks capture it and drop their results when it has moved on.
     */
    private long companyGeneration;
    /**
     * Message that survives a reload, such as a deletion or approval notice, shown in the status
     * line after the next section load.
     */
    private String companyNotice = "";
    /**
     * Set when a join request review fails with its certainty flag on; canReviewRequest then hides
     * approve and reject until the requests section is loaded again.
     */
    private boolean requestsUnconfirmed;
    /**
     * Volatile because requireCurrent reads it on worker threads while the dispatch thread sets
     * it.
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
    /**
     * Search text to apply once the next table read is published; the View access action stores a
     * member's email here before switching to the Access section.
     */
    private String pendingSearch;
    private final CardLayout listLayout = new CardLayout();
    private final JPanel listContent = new JPanel(listLayout);
    private JScrollPane overviewScroll;
    private final JScrollPane licenseScroll = new JScrollPane();
    private final JScrollPane companySettingsScroll = new JScrollPane();
    /**
     * Overview metrics; -1 means unknown and is shown as a dash. They are reset whenever the
     * overview's company changes.
     */
    private String overviewCompany = "";
    private int overviewDevices = -1;
    private int overviewActive = -1;
    private int overviewPending = -1;
    /**
     * True when the metrics were counted from device and member lists instead of the commercial
     * snapshot, which switches the metric captions and adds a fallback note to the tooltip.
     */
    private boolean overviewFromLists;
    /**
     * The "companyId:section" pair of the last load; refreshRows clears the search only when this
     * pair changes, so reloading the same section keeps the user's query.
     */
    private String listScope = "";
    private final CompanyDeviceConnectIntent.Connector connect;
    private final Consumer<Throwable> failureObserver;

    /**
     * Shared item type for companies, sections, roles and recipients. toString returns the label,
     * which is what the combos and lists render.
     */
    private record Choice(String id, String label, String role) {
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A background step whose result is handed to the success consumer of work(); a thrown
     * exception becomes the failure message.
     */
    private interface Work {
        Object run() throws Exception;
    }

    /** Companies, managed roles and whether the policy was known when they were read. */
    private record CompanySnapshot(List<Map<String, Object>> companies, Map<String, String> managedRoles,
            boolean policyKnown) {}

    /** Vertical section container that tracks the viewport width and scrolls vertically. */
    private static final class VerticalSections extends JPanel implements Scrollable {
        /**
         * Transparent vertical stack whose children set their own maximum heights, so rows keep
         * fixed heights instead of stretching to fill the viewport.
         */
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
            // One page minus a 24 pixel overlap, never less than 24. Example: a visible height of
            // 300 scrolls by 276.
            return Math.max(24, visibleRect.height - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Multi-select picker of owned devices with a search box. The list shows only the devices
     * matching the query, while the set of chosen ids lives in selected, so choices made under one
     * filter survive changes to another. At most 100 ids can be chosen.
     */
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
        /**
         * Chosen device ids in the order they were picked; the visible JList selection is rebuilt
         * from this set after every filter change.
         */
        private final Set<String> selected = new LinkedHashSet<>();
        /**
         * Guards the list listener while code clears or rebuilds the list selection, so those
         * changes are not read as user deselections.
         */
        private boolean filtering;
        /**
         * Adds the limit text to the summary after an attempt that would go past 100 devices; the
         * next accepted change clears it.
         */
        private boolean limitRejected;

        /**
         * Shorter constructors default the count suffix to "selected" and the language to "en".
         */
        OwnedDeviceSelection(List<PortalClient.DeviceInfo> candidates, String queryLabel, String hint) {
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
            // Keeps owned devices only, one per device id, with the first occurrence winning and
            // candidate order preserved.
            Map<String, PortalClient.DeviceInfo> unique = new LinkedHashMap<>();
            for (PortalClient.DeviceInfo device : candidates) {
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
            // Sized for 500 pixels first; doLayout fits them again to the real panel width once it
            // is known.
            fitBulkButton(selectAllShown, CompanyExperienceText.Key.PICKER_SELECT_ALL, 500);
            fitBulkButton(clearShown, CompanyExperienceText.Key.PICKER_CLEAR_VISIBLE, 500);
            picker.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            picker.setFixedCellHeight(42);
            // HTML rendering is disabled so device aliases are shown as plain text.
            picker.setCellRenderer(new DefaultListCellRenderer() {
                {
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
            // Merges the visible selection into the full set: visible selected items are added,
            // visible unselected ones removed, hidden ones left alone. Example: selected {A, B},
            // the filter shows B and C, the user selects only C; next is {A, C}.
            picker.addListSelectionListener(event -> {
                if (event.getValueIsAdjusting() || filtering) {
                    return;
                }
                DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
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
                    // A rejected change puts the list selection back to match selected, so the UI
                    // shows the previous choice instead of the over-limit one.
                    limitRejected = true;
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
            // Fills the list once at construction, with an empty query that the matcher is given
            // for every device.
            filter();
        }

        /**
         * Rebuilds the visible list from devices whose alias, id or group name matches the query,
         * then reselects those already chosen. The filtering flag makes the model clear and
         * reselection invisible to the selection listener, which would otherwise remove hidden
         * choices.
         */
        private void filter() {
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
                for (int index = 0; index < model.size(); index++) {
                    if (selected.contains(model.get(index).id())) {
                        picker.addSelectionInterval(index, index);
                    }
                }
                // A new filter starts without the limit notice.
                limitRejected = false;
            } finally {
                filtering = false;
                updateSelectionCount();
            }
        }

        private String pickerText(CompanyExperienceText.Key key) {
            return CompanyExperienceText.text(language, key);
        }

        /**
         * Adds every visible device in one step. If the total would pass 100 the whole step is
         * rejected and nothing changes. Example: 95 chosen plus 10 newly visible gives 105, so
         * only the limit notice appears.
         */
        private void selectShown() {
            Set<String> next = new LinkedHashSet<>(selected);
            DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
            for (int index = 0; index < visible.size(); index++) {
                next.add(visible.get(index).id());
            }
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

        /**
         * Removes only the visible devices; choices hidden by the current filter stay selected.
         */
        private void clearShown() {
            DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
            for (int index = 0; index < visible.size(); index++) {
                selected.remove(visible.get(index).id());
            }
            limitRejected = false;
            restoreVisible();
        }

        /**
         * Saves and restores the filtering flag instead of clearing it, so the method also works
         * when called while a filter is running.
         */
        private void restoreVisible() {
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

        /**
         * Select-all is enabled while some visible device is not chosen, and clear while any
         * visible device is chosen. Example: 3 visible, all 3 chosen; select-all is off and clear
         * is on. The summary adds the help text and, after a rejection, the limit text.
         */
        private void updateSelectionCount() {
            selectionCount.setText(selected.size() + " " + selectedText);
            DefaultListModel<Choice> visible = (DefaultListModel<Choice>) picker.getModel();
            int visibleSelected = 0;
            for (int index = 0; index < visible.size(); index++) {
                if (selected.contains(visible.get(index).id())) {
                    visibleSelected++;
                }
            }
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

        /**
         * Escapes the label and wraps it in an HTML div of fixed width so long translations wrap
         * inside the button instead of widening the dialog.
         */
        private void fitBulkButton(JButton button, CompanyExperienceText.Key key, int maximumWidth) {
            String label = pickerText(key);
            String escaped = label.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;");
            Insets insets = button.getInsets();
            // Width left after the button insets and 8 pixels of slack, at least 1. Example: 500
            // with 16 pixel side insets gives 460.
            int available = Math.max(1, maximumWidth - insets.left - insets.right - 8);
            String html = "<html><div style='width:" + available + "px'>" + escaped + "</div></html>";
            // setText is skipped when the markup is unchanged, so calling this from doLayout does
            // not change the text on every layout pass.
            if (!html.equals(button.getText())) {
                button.setText(html);
            }
            button.getAccessibleContext().setAccessibleName(label);
            button.setToolTipText(label);
        }

        List<String> selectedIds() {
            return List.copyOf(selected);
        }

        /**
         * Measures the first item, or an empty one, through the real renderer so rows stay at
         * least 42 pixels but grow with larger fonts. After the first layout the buttons are
         * fitted to the panel's actual width.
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
            // Laid out a second time because fitting the buttons can change their preferred
            // heights.
            super.doLayout();
        }
    }

    /**
     * Uses an observer that ignores failures.
     */
    CompanyWorkspacePanel(PortalClient client, Supplier<String> tokenSupplier, String language,
            Runnable changed, CompanyDeviceConnectIntent.Connector connector) {
        this(client, tokenSupplier, language, changed, connector, failure -> {});
    }

    CompanyWorkspacePanel(
            PortalClient portal,
            Supplier<String> token,
            String language,
            Runnable changed,
            CompanyDeviceConnectIntent.Connector connect,
            Consumer<Throwable> failureObserver) {
        super(new BorderLayout());
        // openedToken is read from the supplier once here; the later token checks compare against
        // this value.
        this.portal = portal; this.token = token; this.language = language; this.connect = connect; this.changed = changed; this.openedToken = token.get(); this.failureObserver = Objects.requireNonNull(failureObserver);
        JPanel top = new JPanel(new BorderLayout(12, 12));
        top.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));
        top.setBackground(UiTheme.BACKGROUND);
        header.setOpaque(false); actions.setOpaque(false);
        companies.setPreferredSize(new Dimension(260, 36)); companies.setName("companyWorkspaceSelector");
        JPanel workspace = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0)); workspace.setOpaque(false);
        companies.setRenderer(new DefaultListCellRenderer() { { putClientProperty("html.disable", Boolean.TRUE); } });
        companies.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.WORKSPACE));
        workspace.add(companies); workspace.add(roleBadge);
        roleBadge.setOpaque(true); roleBadge.setBackground(UiTheme.SURFACE); roleBadge.setForeground(UiTheme.ACCENT);
        roleBadge.setBorder(BorderFactory.createEmptyBorder(7, 12, 7, 12));
        header.add(workspace, BorderLayout.CENTER);
        JPanel refreshArea = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0)); refreshArea.setOpaque(false);
        button(refreshArea, CompanyUiText.Key.REFRESH, this::refreshCompanies);
        JButton more = new JButton(t(CompanyUiText.Key.MORE)); styleAction(more, false);
        // The menu is built on each click, so Delete company appears only when the selected
        // company's role is owner at that moment.
        more.addActionListener(ignored -> {
            if (busy || disposed) return;
            JPopupMenu menu = new JPopupMenu();
            JMenuItem create = new JMenuItem(t(CompanyUiText.Key.CREATE)); create.addActionListener(event -> create()); menu.add(create);
            JMenuItem overview = new JMenuItem(t(CompanyUiText.Key.OVERVIEW)); overview.addActionListener(event -> selectView("overview")); menu.add(overview);
            if (owner()) {
                menu.addSeparator();
                JMenuItem deleteCompany = new JMenuItem(CompanyDeletionText.text(language, CompanyDeletionText.Key.DELETE)); deleteCompany.addActionListener(event -> deleteCompany()); menu.add(deleteCompany);
            }
            UiFonts.apply(menu); menu.show(more, 0, more.getHeight());
        });
        refreshArea.add(more); header.add(refreshArea, BorderLayout.EAST);
        views.setName("companySections"); views.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        views.setFixedCellHeight(44); views.setBackground(UiTheme.BACKGROUND); views.setSelectionBackground(UiTheme.SURFACE); views.setSelectionForeground(UiTheme.ACCENT);
        views.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                // The selected section gets a 3 pixel accent underline and its bottom padding
                // drops from 9 to 6, so every cell keeps the same height.
                label.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, selected ? 3 : 0, 0, UiTheme.ACCENT),
                        BorderFactory.createEmptyBorder(9, 10, selected ? 6 : 9, 8)));
                label.setFont(UiFonts.font(selected ? Font.BOLD : Font.PLAIN, 13.0F));
                label.setForeground(selected ? UiTheme.ACCENT : UiTheme.MUTED); label.setBackground(selected ? UiTheme.SURFACE : UiTheme.BACKGROUND);
                if (value instanceof Choice choice) {
                    label.setIcon(new CompanySectionIcon(choice.id())); label.setIconTextGap(7);
                    label.setToolTipText(choice.label());
                }
                return label;
            }
        });
        // Start value only; doLayout recomputes cell width and row count from the panel width.
        views.setLayoutOrientation(JList.HORIZONTAL_WRAP); views.setVisibleRowCount(1); views.setFixedCellWidth(130);
        navigation.putClientProperty("front.borderless", Boolean.TRUE);
        navigation.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER)); navigation.setPreferredSize(new Dimension(0, 46));
        JPanel navigationStack = new JPanel(new BorderLayout(0, 10));
        navigationStack.setOpaque(false); navigationStack.add(header, BorderLayout.NORTH); navigationStack.add(navigation, BorderLayout.SOUTH);
        top.add(navigationStack, BorderLayout.NORTH);
        JPanel workspaceBody = new JPanel(new BorderLayout(0, 14)); workspaceBody.setOpaque(false);
        JPanel sectionHeader = new JPanel(new BorderLayout(0, 8)); sectionHeader.setOpaque(false);
        sectionTitle.setForeground(UiTheme.INK); sectionTitle.setFont(UiFonts.font(Font.BOLD, 24.0F));
        JPanel titleLine = new JPanel(new BorderLayout(8, 0)); titleLine.setOpaque(false);
        titleLine.add(sectionTitle, BorderLayout.CENTER); titleLine.add(actions, BorderLayout.EAST);
        sectionHeader.add(titleLine, BorderLayout.NORTH);
        sectionHelp.setEditable(false); sectionHelp.setLineWrap(true); sectionHelp.setWrapStyleWord(true); sectionHelp.setOpaque(false); sectionHelp.setForeground(UiTheme.MUTED); sectionHelp.setRows(2);
        sectionHeader.add(sectionHelp, BorderLayout.CENTER);
        listTools.setOpaque(false); JPanel searchLine = new JPanel(new BorderLayout(8, 0)); searchLine.setOpaque(false);
        JLabel searchLabel = new JLabel(t(CompanyUiText.Key.SEARCH)); searchLabel.setLabelFor(search);
        search.setName("companySearch"); search.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.SEARCH)); search.setPreferredSize(new Dimension(260, 36));
        searchLine.add(searchLabel, BorderLayout.WEST); searchLine.add(search, BorderLayout.CENTER);
        JPanel clearArea = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0)); clearArea.setOpaque(false);
        button(clearArea, CompanyUiText.Key.CLEAR, () -> search.setText(""));
        searchLine.add(clearArea, BorderLayout.EAST);
        // The filter relies on item order: index 0 all, 1 active (status ACTIVE), 2 pending
        // (status INVITED).
        memberFilter.addItem(x(CompanyExperienceText.Key.ALL_MEMBERS)); memberFilter.addItem(x(CompanyExperienceText.Key.ACTIVE_MEMBERS)); memberFilter.addItem(x(CompanyExperienceText.Key.PENDING_MEMBERS));
        memberFilter.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.STATUS)); memberFilter.addActionListener(event -> filterRows());
        JPanel filterLine = new JPanel(new BorderLayout(12, 0)); filterLine.setOpaque(false);
        filterLine.add(resultCount, BorderLayout.WEST); filterLine.add(memberFilter, BorderLayout.EAST);
        selectionTools.setOpaque(false);
        extraButton(selectionTools, CompanyExperienceText.Key.SELECT_VISIBLE, table::selectAll);
        extraButton(selectionTools, CompanyExperienceText.Key.CLEAR_SELECTION, table::clearSelection);
        filterLine.add(selectionTools, BorderLayout.CENTER);
        listTools.add(searchLine, BorderLayout.CENTER); listTools.add(filterLine, BorderLayout.SOUTH); sectionHeader.add(listTools, BorderLayout.SOUTH);
        workspaceBody.add(sectionHeader, BorderLayout.NORTH);
        // The sorter reorders and filters view rows, so selected and visible rows must be
        // converted to model indices before indexing rows.
        table.setRowHeight(48); table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); table.setRowSorter(sorter); table.setFillsViewportHeight(true);
        table.setBackground(UiTheme.CARD); table.setForeground(UiTheme.INK); table.setShowVerticalLines(false); table.setGridColor(UiTheme.BORDER);
        table.setSelectionBackground(UiTheme.SURFACE); table.setSelectionForeground(UiTheme.INK);
        table.getTableHeader().setReorderingAllowed(false); table.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.DEVICES)); table.setIntercellSpacing(new Dimension(0, 1));
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }
            @Override public Component getTableCellRendererComponent(JTable source, Object value, boolean selected, boolean focus, int row, int column) {
                JLabel cell = (JLabel) super.getTableCellRendererComponent(source, value, selected, focus, row, column);
                cell.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
                // Unselected rows alternate between two backgrounds by view row index.
                cell.setBackground(selected ? UiTheme.SURFACE : row % 2 == 0 ? UiTheme.CARD : UiTheme.NAV);
                cell.setForeground(UiTheme.INK); cell.setFont(UiFonts.font(column == 0 ? Font.BOLD : Font.PLAIN, 14.0F));
                cell.setToolTipText(Objects.toString(value, ""));
                return cell;
            }
        });
        // Shows a sort arrow only on the column of the primary sort key, using the look and feel's
        // ascending or descending icon.
        table.getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable source, Object value, boolean selected, boolean focus, int row, int column) {
                JLabel cell = (JLabel) super.getTableCellRendererComponent(source, value, false, false, row, column);
                cell.setIcon(null);
                if (source.getRowSorter() != null && !source.getRowSorter().getSortKeys().isEmpty()) {
                    RowSorter.SortKey key = source.getRowSorter().getSortKeys().get(0);
                    if (key.getColumn() == source.convertColumnIndexToModel(column)) cell.setIcon(UIManager.getIcon(key.getSortOrder() == SortOrder.ASCENDING ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
                }
                cell.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER), BorderFactory.createEmptyBorder(10, 14, 10, 14)));
                cell.setBackground(UiTheme.NAV); cell.setForeground(UiTheme.MUTED); cell.setFont(UiFonts.font(Font.BOLD, 12.0F));
                return cell;
            }
        });
        overviewScroll = new JScrollPane(buildOverview());
        overviewScroll.putClientProperty("front.borderless", Boolean.TRUE); overviewScroll.setBorder(BorderFactory.createEmptyBorder()); overviewScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        JScrollPane tableScroll = new JScrollPane(table); tableScroll.setColumnHeaderView(table.getTableHeader());
        tableScroll.putClientProperty("front.borderless", Boolean.TRUE); tableScroll.setBorder(BorderFactory.createEmptyBorder());
        emptyMessage.setEditable(false); emptyMessage.setLineWrap(true); emptyMessage.setWrapStyleWord(true); emptyMessage.setBackground(UiTheme.CARD); emptyMessage.setForeground(UiTheme.MUTED); emptyMessage.setBorder(BorderFactory.createEmptyBorder(32, 24, 24, 24));
        // Table and empty message share one card slot; the filter code shows "empty" when no row
        // is visible.
        listContent.add(tableScroll, "rows"); listContent.add(emptyMessage, "empty");
        JPanel listHost = new JPanel(new BorderLayout(0, 8)); listHost.setOpaque(false); listHost.add(listContent, BorderLayout.CENTER); rowActions.setOpaque(false); listHost.add(rowActions, BorderLayout.SOUTH); companyFolderTools.setOpaque(false); companyFolderTools.setVisible(false); listHost.add(companyFolderTools, BorderLayout.NORTH);
        licenseScroll.putClientProperty("front.borderless", Boolean.TRUE); licenseScroll.setBorder(BorderFactory.createEmptyBorder()); licenseScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        companySettingsScroll.putClientProperty("front.borderless", Boolean.TRUE); companySettingsScroll.setBorder(BorderFactory.createEmptyBorder()); companySettingsScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        // Card names match section ids: overview, licenses and settings have their own cards,
        // every other section uses "table".
        content.setOpaque(false); content.add(overviewScroll, "overview"); content.add(listHost, "table"); content.add(licenseScroll, "licenses"); content.add(companySettingsScroll, "settings");
        workspaceBody.add(content, BorderLayout.CENTER); top.add(workspaceBody, BorderLayout.CENTER);
        status.setEditable(false); status.setLineWrap(true); status.setWrapStyleWord(true); status.setOpaque(false); status.setForeground(UiTheme.MUTED);
        top.add(status, BorderLayout.SOUTH); add(top, BorderLayout.CENTER);
        // Changing company first retires the move, retirement, folder and connect flows. During a
        // table read it hands over to navigateAfterTableRead(true). Otherwise, unless a load or
        // operation is running, it bumps the generation, clears notice, settings, search and
        // filter, rebuilds sections and reloads.
        companies.addActionListener(ignored -> { retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); retireDeviceConnect(); activeTableNavigation = null; if (!loading && activeTableRead != null) { navigateAfterTableRead(true); return; } if (!loading && !busy) { companyGeneration++; companyNotice = ""; companySettingsScroll.setViewportView(new JPanel()); pendingSearch = null; memberFilter.setSelectedIndex(0); search.setText(""); configureViews(); refreshRows(); } });
        // Changing section retires the same flows. A table read in progress is abandoned through
        // navigateAfterTableRead(false); otherwise the actions and rows are rebuilt when not
        // loading or busy. Adjusting events skip both steps.
        views.addListSelectionListener(event -> { retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); retireDeviceConnect(); if (!event.getValueIsAdjusting() && !loading) { activeTableNavigation = null; if (activeTableRead != null) { navigateAfterTableRead(false); return; } } if (!event.getValueIsAdjusting() && !loading && !busy) { configureActions(); refreshRows(); } });
        // The move, retirement and connect flows are tied to one row, so any table selection
        // change ends them before the row buttons are rebuilt.
        table.getSelectionModel().addListSelectionListener(event -> { retireCompanyMove61(); retireCompanyRetirement61(); retireDeviceConnect(); if (!event.getValueIsAdjusting()) configureRowActions(); });
        search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { filterRows(); } public void removeUpdate(DocumentEvent e) { filterRows(); } public void changedUpdate(DocumentEvent e) { filterRows(); } });
        UiFonts.apply(top); UiTheme.polish(top); overviewScroll.getViewport().setBackground(UiTheme.BACKGROUND); licenseScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        navigation.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER)); table.getTableHeader().setFont(UiFonts.font(Font.BOLD, 14.0F)); sectionTitle.setFont(UiFonts.font(Font.BOLD, 24.0F));
    }

    /**
     * Sizes section cells so they wrap into as few rows as needed. Width is the widest rendered
     * label (at least 104), otherwise up to 145 or an even share. Example: panel width 640 leaves
     * 600; with 9 sections and labels up to 120, width is 120, 5 columns, 2 rows, navigation
     * height 90.
     */
    @Override public void doLayout() {
        int available = Math.max(1, getWidth() - 40);
        int count = Math.max(1, viewModel.size());
        int required = 104;
        for (int index = 0; index < viewModel.size(); index++) {
            required = Math.max(required, views.getCellRenderer().getListCellRendererComponent(views, viewModel.get(index), index, true, false).getPreferredSize().width);
        }
        int width = Math.max(required, Math.min(145, available / count));
        int columns = Math.max(1, available / width);
        int rowsNeeded = Math.max(1, (count + columns - 1) / columns);
        views.setFixedCellWidth(width); views.setVisibleRowCount(rowsNeeded); navigation.setPreferredSize(new Dimension(0, 44 * rowsNeeded + 2));
        super.doLayout();
    }

    /**
     * open reloads and keeps the current company; open(Entry) keeps it and selects the devices or
     * overview section after the reload.
     */
    void open() { refreshCompanies(); }
    void open(Entry destination) {
        refreshCompanies(company(), Objects.requireNonNull(destination) == Entry.DEVICES ? "devices" : "overview");
    }
    /**
     * Ends the row-bound flows when the user leaves the workspace, without dropping the loaded
     * data.
     */
    void leave() { retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); retireDeviceConnect(); }

    /**
     * disposed is set first so pending callbacks and currency checks stop. Every active operation
     * is retired and the generation bumped. loading stays true so clearing the combo does not
     * trigger a reload, and all loaded data and pages are dropped.
     */
    void dispose() {
        disposed = true;
        retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); if (activeRoleChange != null) activeRoleChange.retire(); retireDeviceConnect(); activeTableNavigation = null;
        if (activeAssignment != null) activeAssignment.retire(); if (activeInvite != null) activeInvite.retire();
        if (activeTableRead != null) activeTableRead.retire();
        companyGeneration++; companyNotice = ""; loading = true;
        rows = List.of(); legacyCompanyIds = Set.of(); managedCompanyRoles = Map.of(); model.setRowCount(0); companies.removeAllItems(); search.setText(""); roleBadge.setText(""); resultCount.setText(""); rowActions.removeAll();
        overviewCompany = ""; overviewPending = overviewActive = overviewDevices = -1; overviewScroll.setViewportView(new JPanel()); licenseScroll.setViewportView(new JPanel()); companySettingsScroll.setViewportView(new JPanel());
    }

    private String w(CompanyWorkspaceText.Key key) {
        return CompanyWorkspaceText.text(language, key);
    }

    private String f(CompanyWorkflowText.Key key) {
        return CompanyWorkflowText.text(language, key);
    }

    private String j(CompanyJoinRequestsText.Key key) {
        return CompanyJoinRequestsText.text(language, key);
    }

    private JTextArea paragraph(String text, int rows) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(UiTheme.MUTED);
        area.setFont(UiFonts.font(Font.PLAIN, 14.0F));
        area.setRows(rows);
        return area;
    }

    /**
     * Negative values, meaning unknown, are shown as a dash.
     */
    private JPanel metric(String label, int value) {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        panel.setName("companyMetric");
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createMatteBorder(0, 0, 1, 0, UiTheme.BORDER), BorderFactory
                .createEmptyBorder(10, 0, 14, 8)));
        JLabel number = new JLabel(value < 0 ? "—" : Integer.toString(value));
        number.setForeground(UiTheme.ACCENT);
        number.setFont(UiFonts.font(Font.BOLD, 27.0F));
        panel.add(number, BorderLayout.CENTER);
        JLabel caption = new JLabel(label);
        caption.setFont(UiFonts.font(Font.PLAIN, 13.0F));
        caption.setForeground(UiTheme.MUTED);
        panel.add(caption, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel infoCard(String title, String body, int rows) {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(18, 0, 18, 0));
        JLabel heading = new JLabel(title);
        heading.setFont(UiFonts.font(Font.BOLD, 17.0F));
        heading.setForeground(UiTheme.INK);
        panel.add(heading, BorderLayout.NORTH);
        panel.add(paragraph(body, rows), BorderLayout.CENTER);
        // Caps the card height at 70 pixels plus 20 per text row, so the stacked layout does not
        // stretch it.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70 + rows * 20));
        return panel;
    }

    /**
     * Without a company the page shows a heading and a Create button only. With one it shows three
     * metrics for owners or one otherwise, then one 84 pixel row with an Open button per section
     * the role may use.
     */
    private JPanel buildOverview() {
        JPanel panel = new VerticalSections();
        Choice choice = (Choice) companies.getSelectedItem();
        if (choice == null) {
            JPanel empty = new JPanel(new BorderLayout(12, 8));
            empty.setOpaque(false);
            empty.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            JLabel heading = new JLabel(w(CompanyWorkspaceText.Key.GET_STARTED));
            heading.putClientProperty("html.disable", Boolean.TRUE);
            heading.setForeground(UiTheme.INK);
            heading.setFont(UiFonts.font(Font.BOLD, 22.0F));
            empty.add(heading, BorderLayout.NORTH);
            empty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
            panel.add(empty);
            panel.add(Box.createVerticalStrut(10));
        }
        // Owners see device, active and pending counts; others see only the device count.
        if (choice != null) {
            JPanel stats = new JPanel(new GridLayout(1, owner() ? 3 : 1, 12, 0));
            stats.setOpaque(false);
            stats.add(metric(overviewFromLists
                    ? f(CompanyWorkflowText.Key.LOADED_DEVICES)
                    : w(CompanyWorkspaceText.Key.DEVICES_COUNT), overviewDevices));
            if (owner()) {
                stats.add(metric(overviewFromLists
                                ? f(CompanyWorkflowText.Key.LOADED_MEMBERS)
                                : w(CompanyWorkspaceText.Key.ACTIVE_COUNT),
                        overviewActive));
                stats.add(metric(w(CompanyWorkspaceText.Key.PENDING_COUNT), overviewPending));
            }
            stats.setMinimumSize(new Dimension(0, 80));
            stats.setPreferredSize(new Dimension(0, 80));
            stats.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
            panel.add(stats);
            panel.add(Box.createVerticalStrut(12));
        } else {
            JPanel startupActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            startupActions.setOpaque(false);
            button(startupActions, CompanyUiText.Key.CREATE, this::create);
            panel.add(startupActions);
            panel.add(Box.createVerticalStrut(12));
        }
        CompanyUiText.Key[] labels = {CompanyUiText.Key.DEVICES, CompanyUiText.Key.MEMBERS,
                CompanyUiText.Key.GRANTS, CompanyUiText.Key.ACTIVITY};
        CompanyUiText.Key[] helps = {CompanyUiText.Key.DEVICE_HELP, CompanyUiText.Key.MEMBER_HELP,
                CompanyUiText.Key.ACCESS_HELP, CompanyUiText.Key.ACTIVITY_HELP};
        String[] ids = {"devices", "members", "grants", "audit"};
        JPanel sections = new JPanel();
        sections.setLayout(new BoxLayout(sections, BoxLayout.Y_AXIS));
        sections.setOpaque(false);
        int visibleSections = 0;
        // Devices are listed for any role; people needs owner or admin; access also needs
        // per-device grants; activity is for owners only. Example: an admin in a managed company
        // sees devices and people.
        for (int index = 0; index < ids.length; index++) {
            if (choice == null
                    || index > 0 && !canReadPeople()
                    || index == 2 && !perDeviceGrants()
                    || index == 3 && !owner())
                continue;
            String section = ids[index];
            JPanel row = new JPanel(new BorderLayout(20, 0));
            row.setOpaque(false);
            row.setName("companyOverviewRow");
            row.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER),
                    BorderFactory.createEmptyBorder(6, 0, 6, 0)));
            JPanel text = new JPanel(new BorderLayout(0, 4));
            text.setOpaque(false);
            JLabel label = new JLabel(index == 1 ? w(CompanyWorkspaceText.Key.PEOPLE)
                    : index == 2 ? w(CompanyWorkspaceText.Key.ACCESS) : t(labels[index]));
            label.setFont(UiFonts.font(Font.BOLD, 16.0F));
            label.setForeground(UiTheme.INK);
            label.setIcon(new CompanySectionIcon(section));
            label.setIconTextGap(10);
            text.add(label, BorderLayout.NORTH);
            text.add(paragraph(t(helps[index]), 2), BorderLayout.CENTER);
            row.add(text, BorderLayout.CENTER);
            JButton action = new JButton(w(CompanyWorkspaceText.Key.OPEN));
            styleAction(action, false);
            action.setPreferredSize(new Dimension(100, 40));
            action.addActionListener(event -> selectView(section));
            JPanel actionHolder = new JPanel(new GridBagLayout());
            actionHolder.setOpaque(false);
            actionHolder.add(action);
            row.add(actionHolder, BorderLayout.EAST);
            row.setMinimumSize(new Dimension(0, 84));
            row.setPreferredSize(new Dimension(0, 84));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            sections.add(row);
            visibleSections++;
        }
        // The section block height is fixed to 84 per visible row, so the vertical stack does not
        // spread the rows apart.
        sections.setMinimumSize(new Dimension(0, visibleSections * 84));
        sections.setPreferredSize(new Dimension(0, visibleSections * 84));
        sections.setMaximumSize(new Dimension(Integer.MAX_VALUE, visibleSections * 84));
        panel.add(sections);
        panel.add(Box.createVerticalStrut(8));
        // When the counts came from lists, the tooltip starts with a note that they are partial,
        // followed by the role's policy help.
        panel.setToolTipText((overviewFromLists
                ? f(CompanyWorkflowText.Key.OVERVIEW_FALLBACK)
                + " " : "")
                + policyHelp(w(CompanyWorkspaceText.Key.SECURITY_HELP)));
        return panel;
    }

    /**
     * Builds the billing page: an explanation, a button that opens the billing site and a security
     * note.
     */
    private JPanel buildLicensePage() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.add(infoCard(f(CompanyWorkflowText.Key.WEBSITE_BILLING_TITLE),
                f(CompanyWorkflowText.Key.WEBSITE_BILLING_HELP), 3));
        panel.add(Box.createVerticalStrut(14));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        JButton open = new JButton(f(CompanyWorkflowText.Key.OPEN_BILLING));
        styleAction(open, true);
        // Opens the site in the system browser. If browsing is unsupported or fails, the address
        // is written to the status line so the user can open it by hand.
        open.addActionListener(event -> {
            if (busy || disposed)
                return;
            try {
                if (!Desktop.isDesktopSupported()
                        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    throw new IOException("Browser unavailable");
                Desktop.getDesktop().browse(URI.create("https://cloud.vendor.example/#billing"));
            } catch (Exception e) {
                status.setText("https://cloud.vendor.example/#billing");
            }
        });
        actions.add(open);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        panel.add(actions);
        panel.add(Box.createVerticalStrut(20));
        panel.add(infoCard(w(CompanyWorkspaceText.Key.SECURITY),
                w(CompanyWorkspaceText.Key.LICENSE_SCOPE), 2));
        return panel;
    }

    /**
     * Selects the section with this id; the selection listener then loads it. If the role does not
     * offer the section, an owner-only notice is shown instead.
     */
    private void selectView(String id) {
        if (busy || disposed)
            return;
        for (int index = 0; index < viewModel.size(); index++)
            if (viewModel.get(index).id().equals(id)) {
                views.setSelectedIndex(index);
                return;
            }
        status.setText(t(CompanyUiText.Key.OWNER_ONLY));
    }

    private String t(CompanyUiText.Key key) {
        return CompanyUiText.text(language, key);
    }

    private String x(CompanyExperienceText.Key key) {
        return CompanyExperienceText.text(language, key);
    }

    private void extraButton(JPanel actions, CompanyExperienceText.Key key, Runnable action) {
        JButton button = new JButton(x(key));
        styleAction(button, key == CompanyExperienceText.Key.SHARE_SELECTED);
        button.addActionListener(
                event -> {
                    if (!busy && !disposed)
                        action.run();
                });
        actions.add(button);
    }

    /**
     * Shared look for action buttons; accent buttons get the accent background with white text.
     */
    private static void styleAction(JButton button, boolean accent) {
        button.setUI(new HighContrastButtonUI());
        button.setBorder(BorderFactory.createEmptyBorder(11, 16, 11, 16));
        button.setBackground(accent ? UiTheme.ACCENT : UiTheme.SURFACE);
        button.setForeground(accent ? Color.WHITE : UiTheme.INK);
        button.setFont(UiFonts.font(Font.PLAIN, 14.0F));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private String company() {
        Choice choice = (Choice) companies.getSelectedItem();
        return choice == null ? "" : choice.id();
    }

    private String kind() {
        Choice choice = views.getSelectedValue();
        return choice == null ? "overview" : choice.id();
    }

    private boolean owner() {
        Choice choice = (Choice) companies.getSelectedItem();
        return choice != null && "OWNER".equals(choice.role());
    }

    private boolean admin() {
        Choice choice = (Choice) companies.getSelectedItem();
        return choice != null && "ADMIN".equals(choice.role());
    }

    /**
     * True when the selected company's role matches the role the host profile approved for it.
     */
    private boolean managed() {
        Choice choice = (Choice) companies.getSelectedItem();
        return choice != null && choice.role().equals(managedCompanyRoles.get(choice.id()));
    }

    /**
     * Settings are offered to managed owners and admins, and to owners of per-device-grant
     * companies, who get the enable panel.
     */
    private boolean canOpenSettings63() {
        return managed() && canReadPeople() || owner() && legacyCompanyIds.contains(company());
    }

    private boolean perDeviceGrants() {
        return legacyCompanyIds.contains(company());
    }

    private boolean canManageMembers() {
        return owner() || managed() && admin();
    }

    /**
     * Only active or invited non-owner members can be edited. Owners may edit them all; a managed
     * admin only technicians and viewers. Example: a managed admin and an ACTIVE ADMIN row gives
     * false.
     */
    private boolean canEditMember(Map<String, Object> row) {
        if (row == null || !Set.of("ACTIVE", "INVITED").contains(str(row, "status"))
                || "OWNER".equals(str(row, "role")))
            return false;
        return owner() || managed() && admin()
                && Set.of("TECHNICIAN", "VIEWER").contains(str(row, "role"));
    }

    /**
     * Owners may unassign any row; a managed admin only rows where canManageDevice holds.
     */
    private boolean canUnassignDevice(Map<String, Object> row) {
        return row != null && (owner() || managed() && admin() && canManageDevice(row));
    }

    /**
     * With no company, the fallback text. Managed companies get managed text (admin or other).
     * Companies with unknown policy get the unknown text. Per-device-grant companies get the admin
     * scope for admins and the fallback otherwise.
     */
    private String policyHelp(String fallback) {
        if (company().isEmpty())
            return fallback;
        if (managed()) {
            return CompanyWorkspacePolicyText.text(language, admin()
                    ? CompanyWorkspacePolicyText.Key.MANAGED_ADMIN
                    : CompanyWorkspacePolicyText.Key.MANAGED);
        }
        if (!perDeviceGrants())
            return CompanyWorkspacePolicyText.text(language, CompanyWorkspacePolicyText.Key.UNKNOWN);
        return admin() ? f(CompanyWorkflowText.Key.ADMIN_SCOPE) : fallback;
    }

    private boolean canReadPeople() {
        return owner() || admin();
    }

    /**
     * Owners manage every device; admins only rows whose permissions list holds both VIEW and
     * MANAGE_ACCESS. Example: an admin with [VIEW, REMOTE_CONTROL] gives false.
     */
    private boolean canManageDevice(Map<String, Object> row) {
        return owner() || admin() && row != null
                && row.get("permissions") instanceof List<?> permissions
                && permissions.contains("VIEW") && permissions.contains("MANAGE_ACCESS");
    }

    /**
     * True only when at least one device is selected and every selected row passes
     * canManageDevice.
     */
    private boolean canManageSelection() {
        return !selectedDeviceIds().isEmpty()
                && Arrays.stream(table.getSelectedRows()).allMatch(
                row -> canManageDevice(rows.get(table.convertRowIndexToModel(row))));
    }

    /**
     * Approve-style keys get the accent style. The action is ignored while busy or disposed, so
     * buttons left enabled during a load do nothing.
     */
    private void button(JPanel actions, CompanyUiText.Key key, Runnable action) {
        JButton button = new JButton(t(key));
        boolean accent = key == CompanyUiText.Key.CONNECT || key == CompanyUiText.Key.INVITE
                || key == CompanyUiText.Key.ASSIGN || key == CompanyUiText.Key.ACCEPT;
        styleAction(button, accent);
        button.addActionListener(
                event -> {
                    if (!busy && !disposed)
                        action.run();
                });
        actions.add(button);
    }

    /**
     * Sets a 14 point plain font and disables HTML on every component below the container,
     * recursively.
     */
    private void fonts(Container parent) {
        for (Component component : parent.getComponents()) {
            component.setFont(UiFonts.font(Font.PLAIN, 14.0F));
            if (component instanceof JComponent c)
                c.putClientProperty("html.disable", Boolean.TRUE);
            if (component instanceof Container child)
                fonts(child);
        }
    }

    /**
     * createdAt epoch milliseconds become a Date string, a permissions list becomes translated
     * codes joined with a dot, and role, status and action codes are translated; other values pass
     * through unchanged.
     */
    private Object display(String key, Object value) {
        if (key.equals("createdAt") && value instanceof Number number)
            return new Date(number.longValue()).toString();
        if (key.equals("permissions") && value instanceof List<?> permissions)
            return permissions.stream().map(item -> CompanyUiText.code(language, String.valueOf(item)))
                    .collect(Collectors.joining(" · "));
        if (Set.of("role", "status", "action").contains(key))
            return CompanyUiText.code(language, String.valueOf(value));
        return value;
    }

    private void refreshCompanies() {
        refreshCompanies(company(), null);
    }

    /**
     * The previous company and view are captured before the early return, and focusView wins over
     * the current section. Legacy and managed data are cleared and sections rebuilt first, so
     * role-dependent sections disappear until the new profile arrives.
     */
    private void refreshCompanies(String focusCompanyId, String focusView) {
        String previous = company(), view = focusView == null ? kind() : focusView;
        if (disposed || busy)
            return;
        // Folder views depend on the old rows and roles, so they end before the reload starts.
        retireCompanyFolders();
        companyGeneration++;
        companySettingsScroll.setViewportView(new JPanel());
        legacyCompanyIds = Set.of();
        managedCompanyRoles = Map.of();
        configureViews();
        // Companies are read first, then the host profile. A 401 from the profile propagates; 404
        // or 501 means no managed roles but a known policy; any other failure leaves the policy
        // unknown. Example: a 404 with companies A and B marks both as per-device-grant companies.
        work(() -> {
            List<Map<String, Object>> list = portal.companyRows(
                    openedToken, "companies", null);
            requireCurrent();
            try {
                return new CompanySnapshot(list,
                        portal.companyHostProfile(openedToken).approvedCompanyRoles(), true);
            } catch (PortalClient.PortalException profileFailure) {
                if (profileFailure.status == 401)
                    throw profileFailure;
                return new CompanySnapshot(list, Map.of(), profileFailure.status == 404
                        || profileFailure.status == 501);
            } catch (IOException profileFailure) {
                return new CompanySnapshot(list, Map.of(), false);
            }
        }, data -> {
            CompanySnapshot snapshot = (CompanySnapshot) data;
            managedCompanyRoles = snapshot.managedRoles();
            Set<String> legacy = new HashSet<>();
            // Only with a known policy does a company missing from the managed roles count as a
            // per-device-grant company; with unknown policy none do.
            if (snapshot.policyKnown()) {
                for (Map<String, Object> item : snapshot.companies()) {
                    if (!managedCompanyRoles.containsKey(str(item, "companyId"))) {
                        legacy.add(str(item, "companyId"));
                    }
                }
            }
            legacyCompanyIds = Set.copyOf(legacy);
            // loading keeps the companies listener from reacting while items are removed, added
            // and selected.
            loading = true;
            companies.removeAllItems();
            Choice target = null, fallback = null;
            for (Map<String, Object> item : snapshot.companies()) {
                Choice choice = new Choice(str(item, "companyId"), str(item, "name"), str(item, "role"));
                companies.addItem(choice);
                if (choice.id().equals(focusCompanyId))
                    target = choice;
                if (choice.id().equals(previous))
                    fallback = choice;
            }
            // The requested company wins, then the previously selected one; otherwise the combo
            // keeps its own default selection.
            if (target != null)
                companies.setSelectedItem(target);
            else if (fallback != null)
                companies.setSelectedItem(fallback);
            pendingSearch = null;
            memberFilter.setSelectedIndex(0);
            search.setText("");
            loading = false;
            configureViews();
            restoreView(view);
            refreshRows();
        });
    }

    /**
     * Selects the requested section under loading so the listener does not start a load; the
     * caller runs refreshRows afterwards. An id the role no longer offers leaves the selection as
     * configureViews set it.
     */
    private void restoreView(String id) {
        loading = true;
        for (int index = 0; index < viewModel.size(); index++)
            if (id.equals(viewModel.get(index).id()))
                views.setSelectedIndex(index);
        loading = false;
        configureActions();
    }

    /**
     * Rebuilds the section list for the selected company's role and keeps the previous section
     * when it is still offered. loading is held while the list is rebuilt so the listener stays
     * quiet.
     */
    private void configureViews() {
        String already = views.getSelectedValue() == null ? "overview" : kind(); loading = true;
        viewModel.clear();
        viewModel.addElement(new Choice("overview", t(CompanyUiText.Key.OVERVIEW), ""));
        viewModel.addElement(new Choice("devices", t(CompanyUiText.Key.DEVICES), ""));
        // Access requires people rights and per-device grants; join requests require a managed
        // company.
        if (canReadPeople()) { viewModel.addElement(new Choice("members", w(CompanyWorkspaceText.Key.PEOPLE), "")); if (perDeviceGrants()) viewModel.addElement(new Choice("grants", w(CompanyWorkspaceText.Key.ACCESS), "")); }
        if (managed() && canReadPeople()) viewModel.addElement(new Choice("requests", j(CompanyJoinRequestsText.Key.TITLE), ""));
        if (canOpenSettings63()) viewModel.addElement(new Choice("settings", CompanySettingsText.text(language, CompanySettingsText.Key.TITLE), ""));
        if (owner()) {
            viewModel.addElement(new Choice("audit", t(CompanyUiText.Key.ACTIVITY), ""));
            viewModel.addElement(new Choice("licenses", w(CompanyWorkspaceText.Key.LICENSES), ""));
        }
        viewModel.addElement(new Choice("invitations", t(CompanyUiText.Key.INVITATIONS), ""));
        views.setSelectedIndex(0);
        for (int i = 0; i < viewModel.size(); i++) if (viewModel.get(i).id().equals(already)) views.setSelectedIndex(i);
        // Without a company only Invitations can stay selected; any other section falls back to
        // the overview.
        if (company().isEmpty() && !already.equals("invitations")) views.setSelectedIndex(0);
        Choice selected = (Choice) companies.getSelectedItem();
        roleBadge.setText(selected == null ? "" : CompanyUiText.code(language, selected.role()));
        // Metrics are reset only when the company changes, so rebuilding sections for the same
        // company keeps known counts.
        if (!overviewCompany.equals(company())) { overviewCompany = company(); overviewPending = overviewActive = overviewDevices = -1; overviewFromLists = false; }
        overviewScroll.setViewportView(buildOverview()); loading = false; configureActions();
    }

    /**
     * Sets the section title and help, shows search tools outside overview, licenses and settings,
     * and adds role-dependent actions: assign for owners, check moves while requests are pending,
     * invite for member managers, and export for list sections.
     */
    private void configureActions() {
        actions.removeAll(); String kind = kind(); Choice selected = views.getSelectedValue();
        sectionTitle.setText(selected == null ? t(CompanyUiText.Key.OVERVIEW) : selected.label());
        sectionHelp.setText(kind.equals("settings") ? CompanySettingsText.text(language, CompanySettingsText.Key.HELP)
                : kind.equals("requests") ? j(CompanyJoinRequestsText.Key.HELP)
                : kind.equals("licenses") ? f(CompanyWorkflowText.Key.WEBSITE_BILLING_TITLE)
                : kind.equals("invitations") ? f(CompanyWorkflowText.Key.INVITATIONS_HELP)
                : policyHelp(t(switch (kind) { case "devices" -> CompanyUiText.Key.DEVICE_HELP; case "members" -> CompanyUiText.Key.MEMBER_HELP; case "grants" -> CompanyUiText.Key.ACCESS_HELP; case "audit" -> CompanyUiText.Key.ACTIVITY_HELP; default -> CompanyUiText.Key.GET_STARTED; })));
        // The search and filter area is hidden on pages that are not lists.
        listTools.setVisible(!Set.of("overview", "licenses", "settings").contains(kind));
        table.getAccessibleContext().setAccessibleName(sectionTitle.getText());
        memberFilter.setVisible(kind.equals("members"));
        selectionTools.setVisible(kind.equals("devices") && canReadPeople());
        if (kind.equals("devices") && owner()) button(actions, CompanyUiText.Key.ASSIGN, this::assign);
        // Appears only while some earlier move request is still waiting to be confirmed.
        if (kind.equals("devices") && !pendingCompanyMoves61.isEmpty()) { JButton check = new JButton(moveText61(CompanyHostMoveText61.Key.CHECK)); styleAction(check, false); check.addActionListener(e -> checkCompanyMoves61()); actions.add(check); }
        if (kind.equals("members") && canManageMembers()) button(actions, CompanyUiText.Key.INVITE, this::invite);
        if (!Set.of("overview", "licenses", "settings").contains(kind)) {
            JButton export = new JButton(w(CompanyWorkspaceText.Key.EXPORT)); styleAction(export, false);
            export.addActionListener(e -> { if (!busy && !disposed) exportVisible(); }); actions.add(export);
        }
        configureRowActions(); actions.revalidate(); actions.repaint();
    }
    /**
     * Rebuilds the buttons for the current row selection. It first ends the move and retirement
     * flows, because both depend on the exact buttons shown.
     */
    private void configureRowActions() {
        retireCompanyMove61(); retireCompanyRetirement61(); rowActions.removeAll(); Map<String,Object> r = selectedOrNull(); String kind = kind();
        // Several selected devices show a count and, when shareable, a share button. With no
        // single row a hint is shown. Otherwise buttons depend on section and role: accept or
        // decline for invitations; connect, share, grant or unassign for devices; access, role
        // change or removal for people; revoke for grants; approve or reject for pending requests.
        if (kind.equals("devices") && table.getSelectedRowCount() > 1) { rowActions.add(new JLabel(table.getSelectedRowCount() + " " + x(CompanyExperienceText.Key.SELECTED))); if (perDeviceGrants() && canManageSelection()) extraButton(rowActions, CompanyExperienceText.Key.SHARE_SELECTED, this::shareSelected); }
        else if (r == null) rowActions.add(new JLabel(t(CompanyUiText.Key.SELECT_ACTION)));
        else if (kind.equals("invitations")) { button(rowActions, CompanyUiText.Key.ACCEPT, () -> memberAction("accept")); button(rowActions, CompanyUiText.Key.DECLINE, () -> memberAction("decline")); }
        else if (kind.equals("devices")) { if (!managed() || !"VIEWER".equals(((Choice) companies.getSelectedItem()).role())) button(rowActions, CompanyUiText.Key.CONNECT, this::connectSelectedDevice); if (perDeviceGrants() && canManageDevice(r)) { extraButton(rowActions, CompanyExperienceText.Key.SHARE_SELECTED, this::shareSelected); JButton more = new JButton(t(CompanyUiText.Key.MORE)); styleAction(more, false); more.addActionListener(e -> { if (busy || disposed || !perDeviceGrants()) return; JPopupMenu menu = new JPopupMenu(); JMenuItem grant = new JMenuItem(t(CompanyUiText.Key.GRANT)); grant.addActionListener(x -> grant()); menu.add(grant); if (owner()) { JMenuItem unassign = new JMenuItem(t(CompanyUiText.Key.UNASSIGN)); unassign.addActionListener(x -> deviceAction("unassign")); menu.add(unassign); } UiFonts.apply(menu); menu.show(more, 0, more.getHeight()); }); rowActions.add(more); } else if (canUnassignDevice(r)) button(rowActions, CompanyUiText.Key.UNASSIGN, () -> deviceAction("unassign")); }
        else if (kind.equals("members") && canReadPeople()) { if (perDeviceGrants() && "ACTIVE".equals(str(r,"status"))) extraButton(rowActions, CompanyExperienceText.Key.VIEW_ACCESS, () -> { pendingSearch = str(r, "email"); selectView("grants"); }); if (canEditMember(r)) { JButton role = new JButton(f(CompanyWorkflowText.Key.CHANGE_ROLE)); styleAction(role, false); role.addActionListener(e -> { if (!busy && !disposed) changeRole(); }); rowActions.add(role); button(rowActions, "INVITED".equals(str(r,"status")) ? CompanyUiText.Key.CANCEL_INVITE : CompanyUiText.Key.REMOVE, () -> memberAction("remove")); } }
        else if (kind.equals("grants") && perDeviceGrants() && canReadPeople()) button(rowActions, CompanyUiText.Key.REVOKE, () -> deviceAction("revoke"));
        else if (kind.equals("requests") && canReviewRequest(r)) for (boolean approve : new boolean[] {true, false}) { JButton button = new JButton(j(approve ? CompanyJoinRequestsText.Key.APPROVE : CompanyJoinRequestsText.Key.REJECT)); styleAction(button, approve); button.addActionListener(e -> reviewRequest(approve)); rowActions.add(button); }
        // Transfer is offered on any device row the user may unassign, next to the other device
        // buttons.
        if (kind.equals("devices") && canUnassignDevice(r)) { JButton transfer = new JButton(moveText61(CompanyHostMoveText61.Key.TRANSFER)); styleAction(transfer, false); transfer.addActionListener(e -> moveSelectedCompanyDevice61()); rowActions.add(transfer); }
        // Row buttons stay disabled while an operation holds busy.
        enabled(rowActions, !busy); rowActions.revalidate(); rowActions.repaint();
    }
    /**
     * Only nine-digit device ids on the devices section are connected, and viewers of a managed
     * company are refused. The intent's currency check captures the token, rows, section, company,
     * generation and the exact row object, so any change cancels the connection.
     */
    private void connectSelectedDevice() {
        if (disposed || busy || loading || !isShowing() || !"devices".equals(kind())) return;
        Choice company = (Choice) companies.getSelectedItem(); Map<String,Object> row = selectedOrNull();
        if (company == null || row == null || (managed() && "VIEWER".equals(company.role()))) return;
        String deviceId = str(row, "deviceId"); if (!deviceId.matches("[0-9]{9}") || openedToken == null || openedToken.isBlank()) return;
        // Captured at click time; the intent compares them by identity later.
        Supplier<String> tokenAtClick = token; List<Map<String,Object>> rowsAtClick = rows; long generationAtClick = companyGeneration;
        Choice sectionAtClick = views.getSelectedValue(); retireDeviceConnect();
        // The completion callback clears activeDeviceConnect only when it still points at this
        // intent, so a newer connect is not cleared.
        CompanyDeviceConnectIntent intent = new CompanyDeviceConnectIntent(this, portal, openedToken, company.id(), deviceId, () -> activeDeviceConnect, () -> !disposed && !busy && !loading && token == tokenAtClick && Objects.equals(openedToken, tokenAtClick.get()) && !disposed && !busy && !loading && companies.getSelectedItem() == company && companyGeneration == generationAtClick && views.getSelectedValue() == sectionAtClick && "devices".equals(kind()) && rows == rowsAtClick && selectedOrNull() == row && deviceId.equals(str(row, "deviceId")) && (!managed() || !"VIEWER".equals(company.role())), finished -> { if (activeDeviceConnect == finished) activeDeviceConnect = null; });
        // The connector runs only if the intent is still current; otherwise it is closed. A
        // connector failure also closes the intent, and the combined failure is rethrown as the
        // original kind.
        activeDeviceConnect = intent; try { if (intent.current()) connect.accept(intent); else intent.close(); } catch (RuntimeException | Error failure) { Throwable cleanup = RemoteSessionWindowEvents.collect(() -> { throw failure; }, intent::close); if (cleanup instanceof Error error) throw error; throw (RuntimeException) cleanup; }
    }
    /**
     * Clears the reference before closing, so a close callback that checks activeDeviceConnect
     * already sees null.
     */
    private void retireDeviceConnect() { CompanyDeviceConnectIntent obsolete = activeDeviceConnect; activeDeviceConnect = null; if (obsolete != null) obsolete.close(); }
    /**
     * Installs a filter over view rows, then picks the empty card and message and updates the
     * "visible / total" count.
     */
    private void filterRows() {
        if (disposed) return; sorter.setRowFilter(new RowFilter<>() { public boolean include(RowFilter.Entry<? extends DefaultTableModel, ? extends Integer> entry) {
            int row = entry.getIdentifier();
            // Devices outside the active folder are hidden; without a folder view every row
            // passes.
            if (kind().equals("devices") && row < rows.size() && !companyFolderIncludes(rows, row)) return false;
            // The status filter uses index 1 for ACTIVE and 2 for INVITED; the row < rows.size()
            // guard skips rows the model holds beyond the backing list.
            if (kind().equals("members") && memberFilter.getSelectedIndex() > 0 && row < rows.size()
                    && !str(rows.get(row), "status").equals(memberFilter.getSelectedIndex() == 1 ? "ACTIVE" : "INVITED")) return false;
            List<Object> values = new ArrayList<>(); for (int i = 0; i < entry.getValueCount(); i++) values.add(entry.getValue(i)); return CompanyUiText.matches(search.getText(), values); } });
        // Uses the filtered view count, so a query that hides every row shows the empty card.
        listLayout.show(listContent, table.getRowCount() == 0 ? "empty" : "rows");
        // The message is chosen in order: busy, no company outside invitations, nothing loaded (a
        // section-specific empty text), nothing matching.
        emptyMessage.setText(busy ? t(CompanyUiText.Key.BUSY) : company().isEmpty() && !kind().equals("invitations") ? t(CompanyUiText.Key.EMPTY_SETUP) : rows.isEmpty() ? kind().equals("requests") ? j(CompanyJoinRequestsText.Key.EMPTY) : t(CompanyUiText.emptyKey(kind())) : t(CompanyUiText.Key.NO_RESULTS));
        // Example: 4 of 12 rows matching shows "4 / 12" followed by the items word.
        resultCount.setText(table.getRowCount() + " / " + rows.size() + " " + t(CompanyUiText.Key.ITEMS));
        configureRowActions(); }

    /**
     * Ends row-bound flows, drops the old rows and shows the section's card before loading. Each
     * branch checks permissions, then loads asynchronously, discarding results when company,
     * section or generation changed meanwhile.
     */
    private void refreshRows() {
        retireCompanyMove61();
        retireCompanyRetirement61();
        retireCompanyFolders();
        retireDeviceConnect();
        String section = kind();
        String companyId = company();
        rows = List.of();
        model.setRowCount(0);
        // The search is cleared only when company or section differ from the last load.
        String scope = companyId + ":" + section;
        if (!scope.equals(listScope)) search.setText("");
        listScope = scope;
        filterRows();
        // Settings, licenses and the overview each have their own card; every list section shares
        // the table card.
        contentLayout.show(content, Set.of("overview", "licenses", "settings").contains(section) ? section : "table");
        // Per-device-grant companies get the enable panel, which carries two checks: one for the
        // session and one for this exact page staying on screen. Managed companies load the join
        // review profile and show the settings panel.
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
                // The one-element array lets the page check compare against the panel being built
                // inside its own constructor call.
                CompanyLegacyEnablePanel63[] panelRef = new CompanyLegacyEnablePanel63[1];
                panelRef[0] = new CompanyLegacyEnablePanel63(language, requestPortal, requestToken,
                        companyId, settingsCompany.label(),
                        () -> !disposed && portal == requestPortal && Objects.equals(requestToken, token.get()),
                        () -> !disposed && settingsCompany == companies.getSelectedItem()
                                && generation == companyGeneration && "settings".equals(kind())
                                && legacyCompanyIds == requestLegacy && managedCompanyRoles == requestRoles
                                && companySettingsScroll.getViewport().getView() == panelRef[0],
                        () -> {
                            changed.run();
                            refreshCompanies(companyId, "settings");
                        }, failureObserver);
                companySettingsScroll.setViewportView(panelRef[0]);
                status.setText(companyNotice.isEmpty() ? " " : companyNotice);
                return;
            }
            work(() -> portal.companyJoinRequests(openedToken, companyId, settingsCompany.role()), profile -> {
                // Company, section and generation must be unchanged; otherwise the profile belongs
                // to an earlier page and is dropped.
                if (!companyId.equals(company()) || !section.equals(kind()) || generation != companyGeneration) return;
                companySettingsScroll.setViewportView(new CompanySettingsPanel(language, settingsCompany.label(),
                        (PortalClient.CompanyJoinReviewProfile) profile, this::deleteCompany));
                status.setText(companyNotice.isEmpty() ? " " : companyNotice);
            });
            return;
        }
        // requestsUnconfirmed is cleared here, so reloading the list is what restores approve and
        // reject after a failed review.
        if (section.equals("requests")) {
            if (!managed() || !canReadPeople()) {
                status.setText(t(CompanyUiText.Key.OWNER_ONLY));
                return;
            }
            String role = ((Choice) companies.getSelectedItem()).role();
            long generation = companyGeneration;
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
        // Counts are reset and the page redrawn with dashes before the request, so old numbers
        // never show under a new company.
        if (section.equals("overview")) {
            if (companyId.isEmpty()) {
                status.setText(companyNotice.isEmpty() ? t(CompanyUiText.Key.EMPTY_SETUP)
                        : companyNotice + "\n" + t(CompanyUiText.Key.EMPTY_SETUP));
                return;
            }
            overviewDevices = overviewActive = overviewPending = -1;
            overviewFromLists = false;
            overviewScroll.setViewportView(buildOverview());
            // Owners first ask for the commercial usage. A 404 or 501 falls back to counting
            // device and member lists; other errors fail the load.
            boolean owner = owner();
            work(() -> {
                if (owner) {
                    try {
                        return portal.companyCommercial(openedToken, companyId);
                    } catch (PortalClient.PortalException problem) {
                        if (problem.status != 404 && problem.status != 501) throw problem;
                    }
                }
                // Fallback data: the device list, plus the member list for owners.
                Map<String, Object> aggregate = new HashMap<>();
                aggregate.put("devices", portal.companyRows(openedToken, "devices", companyId));
                if (owner) aggregate.put("members", portal.companyRows(openedToken, "members", companyId));
                return aggregate;
            }, result -> {
                if (!companyId.equals(company()) || !section.equals(kind())) return;
                Map<String, Object> usage = (Map<String, Object>) result;
                CompanyCommercialView.Snapshot snapshot = CompanyCommercialView.parseUsage(usage, companyId);
                // A parsed commercial snapshot gives the three counts directly; otherwise lists
                // are counted. Example: members with 3 ACTIVE and 1 INVITED give active 3 and
                // pending 1.
                if (owner && snapshot != null) {
                    overviewDevices = snapshot.registeredHostDevices();
                    overviewActive = snapshot.activeMembers();
                    overviewPending = snapshot.pendingInvitations();
                } else if (usage.get("devices") instanceof List<?> devices) {
                    overviewFromLists = true;
                    overviewDevices = devices.size();
                    if (owner && usage.get("members") instanceof List<?>) {
                        List<Map<String, Object>> members = castRows(usage.get("members"));
                        overviewActive = (int) members.stream().filter(member -> "ACTIVE".equals(str(member, "status"))).count();
                        overviewPending = (int) members.stream().filter(member -> "INVITED".equals(str(member, "status"))).count();
                    }
                }
                overviewScroll.setViewportView(buildOverview());
                // Owners who got neither a snapshot nor lists see an unavailable note; other cases
                // keep the status blank apart from any notice.
                String quietStatus = owner && snapshot == null && !overviewFromLists
                        ? w(CompanyWorkspaceText.Key.UNAVAILABLE) : " ";
                status.setText(companyNotice.isEmpty() ? quietStatus
                        : companyNotice + (quietStatus.isBlank() ? "" : "\n" + quietStatus));
            });
            return;
        }
        // List sections need a company, except invitations, which are read across companies.
        if (companyId.isEmpty() && !section.equals("invitations")) {
            status.setText(t(CompanyUiText.Key.EMPTY));
            return;
        }
        startTableRead(section, companyId);
    }

    /**
     * Starts a table read on the dispatch thread. It does nothing while another read, an operation
     * or disposal is in progress, or when the panel is not showing. The read captures the portal
     * and token, a snapshot of the panel state and a visibility watcher.
     */
    private void startTableRead(String originalSection, String originalCompanyId) {
        requireTableReadEdt();
        if (disposed || busy || activeTableRead != null
                || !originalSection.equals(kind())
                || !originalCompanyId.equals(company()) || !isShowing()) return;
        PortalClient originalPortal = portal;
        String originalToken = openedToken;
        // Snapshot check that latches false once the portal, token, company, section, generation
        // or role data change.
        BooleanSupplier samePresentation = captureTableReadCurrent();
        CompanyAssignmentVisibility visibility = new CompanyAssignmentVisibility(
                this, this::isShowing);
        // One-element array so the operation's currency lambda can refer to the operation being
        // constructed.
        CompanyTableReadOperation[] reference = new CompanyTableReadOperation[1];
        List<TableReadControl> controls;
        CompanyTableReadOperation operation;
        try {
            controls = captureTableReadControls();
            // The operation checks currency before dispatch. The worker fetches rows for the
            // section, passing no company for invitations. Exceptions, interruption and
            // cancellation become failed outcomes, and finishing runs finishTableRead and then
            // closes the watcher, combining failures.
            operation = new CompanyTableReadOperation(
                    () -> currentTableRead(reference[0], samePresentation, visibility::current),
                    item -> {
                        // A read that is no longer active or current is completed as not attempted
                        // and never reaches the server.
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
            // Construction failed: the watcher is closed and its failure kept alongside the
            // original one before rethrowing.
            rethrowTableReadFailure(RemoteSessionWindowEvents.retain(problem,
                    RemoteSessionWindowEvents.collect(() -> {}, visibility::close)));
            return;
        }

        // A new read replaces any pending navigation attempt.
        activeTableNavigation = null;
        activeTableRead = operation; activeTableReadControls = controls;
        try {
            // busy is set before controls are disabled; the loop stops as soon as the read stops
            // being current, leaving the remaining controls alone.
            busy = true;
            for (TableReadControl item : controls) {
                if (!operation.current()) break;
                if (item.attachedTo(this)) item.component().setEnabled(false);
                if (!operation.current()) break;
            }
            operation.step(() -> status.setText(t(CompanyUiText.Key.BUSY)));
            operation.start();
        } catch (RuntimeException | Error problem) {
            // When starting fails, busy is released and controls restored if this read is still
            // active; then the operation is retired, cleared and its watcher closed, with every
            // failure kept.
            rethrowTableReadFailure(RemoteSessionWindowEvents.retain(
                    problem,
                    RemoteSessionWindowEvents.collect(() -> {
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

    /**
     * Captures the state a read belongs to. The supplier compares portal, token supplier and token
     * text, selected company object, generation, section and the role maps by identity. Once
     * false, or once it throws, it stays false.
     */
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
        boolean[] valid = {true};
        return () -> {
            if (!valid[0]) return false;
            try {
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

    /**
     * The active read is compared again after both suppliers run, so a change made while they were
     * evaluated is still caught.
     */
    private boolean currentTableRead(
            CompanyTableReadOperation owner, BooleanSupplier samePresentation, BooleanSupplier sameNavigation) {
        requireTableReadEdt();
        return owner != null && activeTableRead == owner && samePresentation.getAsBoolean()
                && sameNavigation.getAsBoolean() && activeTableRead == owner;
    }

    /**
     * busy is cleared only while this read is active and the operation grants the release, which
     * keeps a finished read from clearing busy for a later one.
     */
    private void releaseTableReadBusy(CompanyTableReadOperation owner) {
        if (activeTableRead == owner && owner.releaseBusyOwnership()) busy = false;
    }

    /**
     * Runs when a read finishes. It releases busy, clears the table on failure, restores controls,
     * then publishes rows or the failure, and opens the folder view after a devices load. Each
     * step stops once the read stops being current, and finally clears the active read.
     */
    private void finishTableRead(
            CompanyTableReadOperation owner, String presentationKind, List<TableReadControl> controls) {
        requireTableReadEdt();
        if (activeTableRead != owner) return;
        try {
            if (!owner.current()) return;
            // Released before currency is rechecked, because the panel checks treat busy as a
            // reason to stop.
            releaseTableReadBusy(owner);
            if (!owner.current()) return;

            CompanyTableReadOperation.Outcome outcome = owner.outcome();
            if (outcome.state() != CompanyTableReadOperation.State.SUCCEEDED) {
                // An unsuccessful read clears the table before the controls are restored.
                owner.step(() -> rows = List.of());
                owner.step(() -> model.setRowCount(0));
                if (!owner.current()) return;
            }
            // Controls are restored before the result is shown, so the buttons built while
            // publishing are not disabled afterwards.
            rethrowTableReadFailure(restoreTableReadControls(owner, controls));
            if (!owner.current()) return;
            if (outcome.state() == CompanyTableReadOperation.State.SUCCEEDED) {
                publishTableRead(owner, presentationKind, outcome.rows());
                // The folder view opens only after a successful devices load that is still
                // current.
                if (presentationKind.equals("devices") && owner.current()) startCompanyFolderRead();
            }
            else publishTableReadFailure(owner, outcome);
        } finally {
            // Whatever path ends the method, the read stops being active and busy is released for
            // it.
            if (activeTableRead == owner) {
                releaseTableReadBusy(owner);
                activeTableRead = null;
                activeTableReadControls = List.of();
            }
        }
    }


    /**
     * Chooses the columns for the section, with the activity log as the default case. Display
     * values are computed before anything is committed, so a read that goes stale during that work
     * leaves the table untouched.
     */
    private void publishTableRead(
            CompanyTableReadOperation owner, String presentationKind, List<Map<String, Object>> loadedRows) {
        requireTableReadEdt();
        if (!owner.current()) return;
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
        // Missing keys render as empty text.
        List<Object[]> displayRows = new ArrayList<>();
        for (Map<String, Object> row : loadedRows) {
            Object[] values = new Object[keys.length];
            for (int index = 0; index < keys.length; index++) {
                values[index] = display(keys[index], row.getOrDefault(keys[index], ""));
            }
            displayRows.add(values);
        }

        // Commit the computed rows only while this read is still current.
        if (!owner.current()) return;
        // rows is replaced before the model so model indices line up with the new list once rows
        // are added.
        rows = loadedRows;
        if (!owner.current()) return;
        // Each model change runs through the operation's step, which admits it only while the read
        // is current.
        owner.step(() -> model.setRowCount(0));
        owner.step(() -> model.setColumnIdentifiers(headers));
        for (Object[] values : displayRows) {
            if (!owner.current()) return;
            owner.step(() -> model.addRow(values));
        }
        if (!owner.current()) return;
        // A pending search is applied only once this read has been published.
        if (pendingSearch != null) {
            // Copied and cleared before applying, so the search text is used once.
            String pending = pendingSearch;
            if (!owner.current()) return;
            pendingSearch = null;
            if (!owner.current()) return;
            owner.step(() -> search.setText(pending));
        }
        // Refilters with the search just applied and fills the empty message and count.
        filterTableRead(owner, presentationKind);
        owner.step(() -> status.setText(" "));
    }

    private void filterTableRead(CompanyTableReadOperation owner, String presentationKind) {
        if (!owner.current()) return;
        // The search text and member filter index are read once; the installed filter uses these
        // values rather than rereading the fields.
        String text = search.getText();
        int memberFilterIndex = memberFilter.getSelectedIndex();
        List<Map<String, Object>> originalRows = rows;
        if (!owner.current()) return;
        // Unlike filterRows, this filter does not consult the folder view; that view opens after
        // publishing.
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
        int visibleRows = table.getRowCount();
        if (!owner.current()) return;
        owner.step(() -> listLayout.show(listContent, visibleRows == 0 ? "empty" : "rows"));
        // An empty server list gets the section's empty text; a list hidden by filters gets the
        // no-results text.
        owner.step(() -> emptyMessage.setText(originalRows.isEmpty()
                ? t(CompanyUiText.emptyKey(presentationKind)) : t(CompanyUiText.Key.NO_RESULTS)));
        owner.step(() -> resultCount.setText(visibleRows + " / " + originalRows.size() + " "
                + t(CompanyUiText.Key.ITEMS)));
        owner.step(this::configureRowActions);
    }
    /**
     * Clears the table, shows a message built from the HTTP status and server code (0 and empty
     * for non-portal errors), and reports the failure to the observer. A 401 disposes the panel.
     * Observer and UI failures are collected and rethrown after the message has been shown.
     */
    private void publishTableReadFailure(
            CompanyTableReadOperation owner, CompanyTableReadOperation.Outcome outcome) {
        if (!owner.current()) return;
        Throwable problem = outcome.failure();
        owner.step(() -> rows = List.of());
        owner.step(() -> model.setRowCount(0));
        int statusCode = problem instanceof PortalClient.PortalException portal
                ? portal.status : 0;
        String code = problem instanceof PortalClient.PortalException portal
                ? portal.code() : "";
        String message = CompanyWorkflowText.error(language, statusCode, code, false);
        Throwable cleanup = null;
        try {
            // An observer failure is kept instead of thrown, so the message is still shown.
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
                if (statusCode == 401) owner.step(this::dispose);
            }
        } catch (RuntimeException | Error collected) {
            cleanup = RemoteSessionWindowEvents.retain(cleanup, collected);
        }
        rethrowTableReadFailure(cleanup);
    }

    /**
     * Walks these roots and all their descendants; the identity set records a component reached
     * twice only once.
     */
    private List<TableReadControl> captureTableReadControls() {
        requireTableReadEdt();
        List<TableReadControl> controls = new ArrayList<>();
        Set<Component> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Component root : List.of(views, header, actions, rowActions, selectionTools, memberFilter, search, table)) {
            captureTableReadControl(root, controls, seen);
        }
        return List.copyOf(controls);
    }

    /**
     * Records a component together with its ancestors up to this panel. Components not below the
     * panel are not recorded, but their children are still walked.
     */
    private void captureTableReadControl(Component component, List<TableReadControl> controls, Set<Component> seen) {
        if (!seen.add(component)) return;
        List<Container> parents = new ArrayList<>();
        Component current;
        // The walk stops at this panel or at a component without a parent.
        for (current = component; current != this && current.getParent() != null; current = current.getParent()) {
            parents.add(current.getParent());
        }
        // Only controls that still hang below this panel are remembered.
        if (current == this) controls.add(new TableReadControl(component, List.copyOf(parents)));
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) captureTableReadControl(child, controls, seen);
        }
    }

    /**
     * Restores while this read is active and current.
     */
    private Throwable restoreTableReadControls(CompanyTableReadOperation operation, List<TableReadControl> controls) {
        return restoreTableReadControls(controls, () -> activeTableRead == operation && operation.current());
    }

    /**
     * Re-enables recorded controls that are still attached, checking currency before and after
     * each one and stopping when it fails. Failures from single controls are collected and the
     * loop continues.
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

    /**
     * Runs when the user changes company or section during a table read. It abandons the read,
     * re-enables its controls and then loads the new selection.
     */
    private void navigateAfterTableRead(boolean resetCompany) {
        navigateAfterTableRead(resetCompany, this::isShowing);
    }

    /**
     * The navigation token, company, section and generation are captured; stillCurrent latches to
     * false once any of them, the session, the visibility or busy changes. Finally the read is
     * always cleared if still active, and the token too if still this one.
     */
    private void navigateAfterTableRead(boolean resetCompany, BooleanSupplier interfaceVisible) {
        requireTableReadEdt();
        CompanyTableReadOperation operation = activeTableRead;
        if (operation == null || disposed) return;
        Object navigation = new Object();
        activeTableNavigation = navigation;
        Choice selectedCompany = (Choice) companies.getSelectedItem();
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
            // busy is released first, because stillCurrent requires that no operation holds it.
            releaseTableReadBusy(operation);
            if (!stillCurrent.getAsBoolean()) return;
            // The read is detached before it is retired, so its completion callbacks find it
            // inactive and do nothing.
            activeTableRead = null;
            activeTableReadControls = List.of();
            activeOperation[0] = null;
            Throwable cleanup = null;
            // A retire failure is kept so the controls are still restored.
            try { operation.retire(); } catch (RuntimeException | Error e) { cleanup = e; }
            try {
                if (stillCurrent.getAsBoolean()) cleanup = RemoteSessionWindowEvents.retain(cleanup, restoreTableReadControls(controls, stillCurrent));
            } catch (RuntimeException | Error e) { cleanup = RemoteSessionWindowEvents.retain(cleanup, e); }
            rethrowTableReadFailure(cleanup);
            if (!stillCurrent.getAsBoolean()) return;
            // A company change bumps the generation, clears notice, settings, search and filter,
            // then rebuilds the sections. A section change only rebuilds the actions.
            if (resetCompany) {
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
                // Works out which section should be selected after the sections are rebuilt, so
                // the currency check expects that one and not the section abandoned.
                String restored = tableReadRestoredSection(selectedKind[0]);
                if (!stillCurrent.getAsBoolean()) return;
                configureViews();
                selectedKind[0] = restored;
                if (!stillCurrent.getAsBoolean()) return;
            } else {
                configureActions();
                if (!stillCurrent.getAsBoolean()) return;
            }
            refreshRows();
        } finally {
            // Whatever path ends the method, the abandoned read is not left active.
            if (activeTableRead == operation) {
                releaseTableReadBusy(operation);
                activeTableRead = null;
                activeTableReadControls = List.of();
            }
            if (activeTableNavigation == navigation) activeTableNavigation = null;
        }
    }

    /**
     * Returns the section when the current role may still use it and a company is selected
     * (invitations need no company), otherwise the overview. Example: members after switching to a
     * viewer role yields overview.
     */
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
        return available && (!company().isEmpty() || section.equals("invitations")) ? section : "overview";
    }

    /**
     * The read state is touched only on the dispatch thread; any other caller fails at once.
     */
    private static void requireTableReadEdt() {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company table read owner must be the EDT");
    }

    /**
     * Errors and runtime exceptions are rethrown as they are, checked ones are wrapped in
     * IllegalStateException, and null does nothing.
     */
    private static void rethrowTableReadFailure(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtimeException) throw runtimeException;
        if (failure != null) throw new IllegalStateException(failure);
    }

    /**
     * Accepts Integer or Long values from 0 to Integer.MAX_VALUE and returns -1 otherwise.
     * Example: Long 3000000000 gives -1, as do a String or null.
     */
    private static int count(Map<?, ?> values, String key) { Object value = values.get(key); return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() < 0 || ((Number) value).longValue() > Integer.MAX_VALUE ? -1 : ((Number) value).intValue() : -1; }

    /**
     * Everything a folder read needs, captured when the view opens; toString hides token and rows.
     */
    private record CompanyFolderReadRequest(PortalClient portal, String token, String company, String role,
            List<Map<String, Object>> rows, CompanyFolderFilterView owner) {
        @Override public String toString() { return "CompanyFolderReadRequest[original-view,redacted]"; }
    }

    private void startCompanyFolderRead() {
        openCompanyFolderView(this::isShowing, this::dispatchCompanyFolderRead);
    }

    /**
     * Opens the folder filter above the devices table for the rows just published. It returns
     * quietly when the rows hold no valid device ids or the view is no longer current or showing.
     * Every later step runs only while the view stays current.
     */
    private void openCompanyFolderView(BooleanSupplier interfaceVisible,
            Consumer<CompanyFolderReadRequest> readStarter) {
        requireTableReadEdt();
        Objects.requireNonNull(interfaceVisible);
        Objects.requireNonNull(readStarter);
        // Any earlier folder view is retired first, which also bumps the revision.
        if (disposed || busy || !kind().equals("devices") || companies.getSelectedItem() == null) return;
        retireCompanyFolders();
        long revision = companyFolderViewRevision;
        List<Map<String, Object>> expectedRows = rows;
        Choice selectedCompany = (Choice) companies.getSelectedItem();
        PortalClient capturedPortal = portal;
        String capturedToken = openedToken;
        // Rows that fail device id validation simply get no folder view.
        try { CompanyFolderSnapshot.deviceIds(expectedRows); } catch (IOException invalid) { return; }
        BooleanSupplier current = captureCompanyFolderCurrent(revision, expectedRows);
        // The snapshot check is run on both sides of the visibility check, so a change during that
        // check is caught.
        if (!current.getAsBoolean() || !interfaceVisible.getAsBoolean() || !current.getAsBoolean()) return;
        CompanyAssignmentVisibility visibility = new CompanyAssignmentVisibility(this, interfaceVisible);
        CompanyFolderTableScope[] tableScope = {null};
        CompanyAssignmentVisibility[] tableVisibility = {null};
        TableModelListener[] dataListener = {null};
        CompanyFolderFilterView[] viewHolder = {null};
        CompanyFolderFilterView ui;
        try {
            // Throws when the table is not in its usual place below the rows card; the view cannot
            // exist without that structure.
            tableScope[0] = new CompanyFolderTableScope(table, listContent, this);
            // The view's currency check requires that it is still the active view, the snapshot
            // holds, the panel and table are visible, the table structure is unchanged and the
            // view is still mounted in the tools area. Closing releases the visibility watchers,
            // the table scope and the model listener.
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
            rethrowTableReadFailure(RemoteSessionWindowEvents.retain(error,
                    RemoteSessionWindowEvents.collect(visibility::close, () -> {
                        if (tableScope[0] != null) tableScope[0].close();
                    })));
            return;
        }
        // Registered as active before mounting, so the checks that compare activeCompanyFolders
        // succeed.
        activeCompanyFolders = ui;
        Throwable opening = null;
        try {
            // Any change to the table data retires the view, since its rows no longer match.
            dataListener[0] = event -> { if (activeCompanyFolders == ui) retireCompanyFolders(); };
            model.addTableModelListener(dataListener[0]);
            companyFolderTools.add(ui, BorderLayout.CENTER);
            if (ui.current()) {
                // Selected view rows map to device ids from the captured rows; an index outside
                // them yields an empty list rather than a partial one. Writes run through
                // dispatchCompanyFolderWrite and the refresh action reloads the section.
                ui.installActions(() -> {
                    if (activeCompanyFolders != ui || !ui.current()) return List.of();
                    ArrayList<String> ids = new ArrayList<>();
                    for (int visible : table.getSelectedRows()) {
                        int modelIndex = table.convertRowIndexToModel(visible);
                        if (modelIndex < 0 || modelIndex >= expectedRows.size()) return List.of();
                        ids.add(str(expectedRows.get(modelIndex), "deviceId"));
                    }
                    return List.copyOf(ids);
                }, work -> dispatchCompanyFolderWrite(capturedPortal, capturedToken, ui, work), () -> {
                    if (activeCompanyFolders == ui && ui.current()) refreshRows();
                });
                // Each UI step is admitted by the view only while it stays current.
                ui.step(() -> companyFolderTools.setVisible(true));
                // A second watcher follows the view's own visibility.
                if (ui.current()) tableVisibility[0] = new CompanyAssignmentVisibility(ui, interfaceVisible);
                ui.step(() -> UiFonts.apply(ui));
                ui.step(() -> UiTheme.polish(ui));
                ui.step(companyFolderTools::revalidate);
                ui.step(companyFolderTools::repaint);
                // The server read starts last, after the view is mounted and styled.
                if (ui.current()) readStarter.accept(new CompanyFolderReadRequest(capturedPortal, capturedToken, selectedCompany.id(),
                        selectedCompany.role(), expectedRows, ui));
            }
        } catch (RuntimeException | Error error) {
            // An opening failure retires the view if it is still active and closes it, keeping all
            // failures.
            opening = error;
            opening = RemoteSessionWindowEvents.retain(opening,
                    RemoteSessionWindowEvents.collect(() -> {
                        if (activeCompanyFolders == ui) retireCompanyFolders();
                    }, ui::close));
        }
        try {
            // A view that went stale during opening is retired here rather than left mounted.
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

    /**
     * Watches the devices table and the chain of containers from it up to the panel. Once the
     * structure changes it retires for good and never becomes current again.
     */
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
            // Collects every component from the table up to the panel and remembers which one sits
            // directly in the card panel.
            for (Component component = originalTable; component != null; component = component.getParent()) {
                values.add(component);
                if (component.getParent() == originalCards) parentCard = component;
                if (component == panel) break;
            }
            // The chain must end at this panel, the cards must be the panel's list cards with its
            // card layout, and the card holding the table must be a scroll pane whose view is the
            // table.
            if (values.isEmpty() || values.get(values.size() - 1) != panel || originalCards != panel.listContent
                    || originalCards.getLayout() != originalLayout || !(parentCard instanceof JScrollPane viewport)
                    || viewport.getViewport().getView() != originalTable) {
                throw new IllegalStateException("Original company Devices table/body required");
            }
            chain = List.copyOf(values);
            rowsCard = parentCard;
            // Re-checks on parent, displayability or showing changes, so a detached table retires
            // the scope at once.
            listener = event -> {
                requireTableReadEdt();
                if ((event.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED
                        | HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.SHOWING_CHANGED)) != 0) current();
            };
            originalTable.addHierarchyListener(listener);
        }

        /**
         * Retires when the card layout is swapped, any link in the chain is broken or any
         * component is hidden.
         */
        boolean current() {
            requireTableReadEdt();
            if (retired || closed) return false;
            // A re-entrant check retires the scope.
            if (evaluating) { retired = true; return false; }
            evaluating = true;
            try {
                // A different layout on the cards means the card structure was replaced.
                if (originalCards.getLayout() != originalLayout) { retired = true; return false; }
                for (int i = 0; i < chain.size(); i++) {
                    Component component = chain.get(i);
                    if (i + 1 < chain.size() && component.getParent() != chain.get(i + 1)) retired = true;
                    // The rows card may be hidden while the table is empty, since the empty card
                    // replaces it then.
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
         * Idempotent; it retires the scope and removes the hierarchy listener once.
         */
        @Override public void close() {
            requireTableReadEdt();
            if (closed) return;
            closed = true;
            retired = true;
            originalTable.removeHierarchyListener(listener);
        }
    }

    /**
     * Captures session, company, generation, role maps, the rows list, the table model and sorter.
     * The checks run twice around the token supplier call so a change during that call is caught.
     * A nested call, a false result or an exception cancels the check for good.
     */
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
        return () -> {
            requireTableReadEdt();
            if (cancelled[0]) return false;
            // A nested call while checking counts as stale.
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

    /**
     * Starts the folder read on a worker, only while the view is active and current. Interruption
     * before the call fails the read; exceptions are unwrapped to their cause.
     */
    private void dispatchCompanyFolderRead(CompanyFolderReadRequest request) {
        requireTableReadEdt();
        if (activeCompanyFolders != request.owner() || !request.owner().current()) return;
        SwingWorker<CompanyFolderSnapshot, Void> worker = new SwingWorker<>() {
            @Override protected CompanyFolderSnapshot doInBackground() throws Exception {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Original company folder read interrupted before invocation");
                }
                return request.portal().companyFolders(request.token(), request.company(), request.role(), request.rows());
            }
            @Override protected void done() {
                CompanyFolderSnapshot value = null;
                Throwable failure = null;
                try { value = get(); } catch (ExecutionException e) {
                    failure = e.getCause() == null ? e : e.getCause();
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); failure = e; }
                catch (CancellationException e) { failure = e; }
                completeCompanyFolderRead(request, value, failure);
            }
        };
        // Currency is checked again just before execution.
        if (activeCompanyFolders == request.owner() && request.owner().current()) worker.execute();
    }

    /**
     * Completes a folder read. A stale view is retired, a success is handed to the view, and a
     * failure is reported, marks the folders unavailable and, on 401, disposes the panel.
     */
    private void completeCompanyFolderRead(
            CompanyFolderReadRequest request,
            CompanyFolderSnapshot snapshot,
            Throwable failure) {
        requireTableReadEdt();
        CompanyFolderFilterView view = request.owner();
        // A view that was replaced ignores its result.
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
            // Reported through the view's step, and an observer failure is kept so the view still
            // becomes unavailable.
            view.step(() -> failureObserver.accept(failure));
        } catch (RuntimeException | Error e) {
            completionFailure = e;
        }
        try {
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
        // An Error from the read itself comes first among the rethrown failures, with any
        // completion failures attached.
        if (failure instanceof Error error) {
            completionFailure = RemoteSessionWindowEvents.retain(
                    error, completionFailure);
        }
        rethrowTableReadFailure(completionFailure);
    }

    /**
     * Sends one folder write on a worker with the token captured when the view opened. A stale
     * view completes the work immediately with false and a cancellation, without a request.
     */
    private void dispatchCompanyFolderWrite(
            PortalClient originalPortal,
            String originalToken,
            CompanyFolderFilterView view,
            CompanyFolderActions.Work original) {
        requireTableReadEdt();
        if (activeCompanyFolders != view || !view.current()) {
            original.complete(false, new CancellationException(
                    "Original folder view retired before dispatch"));
            return;
        }
        new SwingWorker<Boolean, Void>() {
            @Override protected Boolean doInBackground() throws Exception {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException(
                            "Original folder write not entered");
                }
                // Any exception here reaches done() as the completion failure.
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
                    completionFailure = e.getCause() == null
                            ? e : e.getCause();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    completionFailure = e;
                } catch (CancellationException e) {
                    completionFailure = e;
                }
                // written is true only when the worker returned normally.
                original.complete(written, completionFailure);
            }
        }.execute();
    }

    /**
     * Without a folder view every row is included.
     */
    private boolean companyFolderIncludes(
            List<Map<String, Object>> rows, int index) {
        CompanyFolderFilterView view = activeCompanyFolders;
        return view == null || view.includes(rows, str(rows.get(index), "deviceId"));
    }

    /**
     * Reapplies folder membership and the search text to the devices table, then updates the empty
     * card, count and row buttons. The rows card is shown before filtering so the table is in
     * place while it is measured.
     */
    private void filterCompanyFolderDevices(CompanyFolderFilterView original) {
        requireTableReadEdt();
        if (activeCompanyFolders != original || !original.current()) return;
        List<Map<String, Object>> originalRows = rows;
        String query = search.getText();
        if (!original.current()) return;
        original.step(() -> listLayout.show(listContent, "rows"));
        if (!original.current()) return;
        original.step(() -> sorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override public boolean include(
                    RowFilter.Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                int model = entry.getIdentifier();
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
        int visible = table.getRowCount();
        if (!original.current()) return;
        original.step(() -> listLayout.show(listContent,
                visible == 0 ? "empty" : "rows"));
        original.step(() -> emptyMessage.setText(originalRows.isEmpty()
                ? t(CompanyUiText.emptyKey("devices")) : t(CompanyUiText.Key.NO_RESULTS)));
        original.step(() -> resultCount.setText(
                visible + " / " + originalRows.size() + " " + t(CompanyUiText.Key.ITEMS)));
        original.step(this::configureRowActions);
    }

    /**
     * Clears the active view and bumps the revision even when there is none, which invalidates all
     * captured folder snapshots. The retired view is removed, and the tools area is hidden only if
     * no newer view was registered meanwhile.
     */
    private void retireCompanyFolders() {
        requireTableReadEdt();
        CompanyFolderFilterView retiring = activeCompanyFolders;
        activeCompanyFolders = null;
        long revision = ++companyFolderViewRevision;
        if (retiring == null) return;
        rethrowTableReadFailure(RemoteSessionWindowEvents.collect(
                retiring::retire, () -> {
                    if (retiring.getParent() == companyFolderTools) {
                        companyFolderTools.remove(retiring);
                    }
                    // The revision checks keep a view opened during retirement from being hidden.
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
    /**
     * Exports the visible rows in their current sort order and the visible column names as CSV
     * after a confirmation. The token is checked before the confirmation and after the file
     * chooser.
     */
    private void exportVisible() {
        if (table.getRowCount() == 0 || !Objects.equals(openedToken, token.get())) return;
        if (JOptionPane.showConfirmDialog(this,
                w(CompanyWorkspaceText.Key.EXPORT_HELP),
                w(CompanyWorkspaceText.Key.EXPORT),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        List<String> headers = new ArrayList<>();
        List<List<String>> values = new ArrayList<>();
        // Values come from the view, so sorting and filtering are reflected in the file.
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
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION
                || !Objects.equals(openedToken, token.get())) return;
        Path path = chooser.getSelectedFile().toPath();
        work(() -> {
            // CREATE_NEW makes the write fail instead of overwriting an existing file, and that
            // failure is shown through work().
            Files.writeString(path, csv, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW);
            return null;
        }, unused -> status.setText(
                w(CompanyWorkspaceText.Key.EXPORT_DONE)));
    }
    /**
     * Shows the create dialog until a valid name is given or the dialog is dismissed; an invalid
     * name shows the dialog again. The snapshot check is repeated around each step.
     */
    private void create() {
        if (busy || disposed) return;
        BooleanSupplier current = captureCreateCurrent();
        if (!current.getAsBoolean()) return;
        CompanyManagedCreatePanel panel =
                new CompanyManagedCreatePanel(language);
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
     * Captures session, company, generation and section; the check fails once any differ or an
     * operation starts.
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
    /**
     * Strips the name and requires 1 to 120 characters. Example: a padded name is stripped, a
     * blank one is refused. On success the owner is notified and the list reloads with the new
     * company on its overview.
     */
    private void createCompany(String customName, boolean confirmed) {
        if (!confirmed) {
            status.setText(CompanyWorkspacePolicyText.text(language,
                    CompanyWorkspacePolicyText.Key.CREATE_CONFIRMATION));
            return;
        }
        String name = customName == null ? "" : customName.strip();
        if (name.isBlank() || name.length() > 120) {
            status.setText(f(CompanyWorkflowText.Key.INVALID_NAME));
            return;
        }
        work(() -> portal.createManagedCompany(openedToken, name), result -> {
            PortalClient.CompanyCreateReceipt receipt =
                    (PortalClient.CompanyCreateReceipt) result;
            changed.run();
            refreshCompanies(receipt.companyId(), "overview");
        }, true);
    }
    /**
     * Only owners can delete, and only while the session is unchanged. The dialog repeats until
     * the typed confirmation is valid or the user cancels.
     */
    private void deleteCompany() {
        if (busy || disposed || !owner()
                || !Objects.equals(openedToken, token.get())) return;
        Choice selected = (Choice) companies.getSelectedItem();
        long expectedGeneration = companyGeneration;
        CompanyDeletionPanel panel = new CompanyDeletionPanel(
                language, selected.id(), selected.label());
        // Width is between 280 and 560 and height between 200 and 340, from the panel size.
        // Example: an 800 by 600 panel gives 560 by 340.
        panel.setPreferredSize(new Dimension(
                Math.max(280, Math.min(560, getWidth() - 50)),
                Math.max(200, Math.min(340, getHeight() - 100))));
        while (JOptionPane.showConfirmDialog(this, panel,
                CompanyDeletionText.text(language,
                        CompanyDeletionText.Key.DELETE),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            if (!deletionCurrent(selected.id(), selected.label(),
                    expectedGeneration)) return;
            String displayName = panel.validatedName();
            // A missing or wrong typed name reopens the dialog.
            if (displayName == null) continue;
            deleteCompanyConfirmed(selected.id(), selected.label(),
                    displayName, true, expectedGeneration);
            return;
        }
    }

    /**
     * True while the same company, by id and label, is still selected with the owner role, and
     * generation and session are unchanged.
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

    /**
     * The local deletion policy is checked before any request; a rejected confirmation only shows
     * a hint. On success the company is removed locally before the list reloads.
     */
    private void deleteCompanyConfirmed(String companyId, String companyName,
                                        String typedName, boolean explicit,
                                        long expectedGeneration) {
        if (!deletionCurrent(companyId, companyName, expectedGeneration))
            return;
        try {
            CompanyDeletionPolicy.request(companyId, "OWNER", companyName,
                    typedName, explicit);
        } catch (IllegalArgumentException e) {
            status.setText(CompanyDeletionText.text(language,
                    CompanyDeletionText.Key.CONFIRM_REQUIRED));
            return;
        }
        // Deletion failures, except 401 and 403, use deletion-specific messages.
        work(() -> {
            portal.deleteCompany(openedToken, companyId, "OWNER", companyName,
                    typedName, explicit);
            return null;
        }, result -> {
            if (!deletionCurrent(companyId, companyName, expectedGeneration))
                return;
            retireDeletedCompany(companyId);
            changed.run();
            refreshCompanies("", "overview");
        }, true, true);
    }

    /**
     * Removes the deleted company from the selector without a reload (loading true). It also
     * clears rows, search and settings, drops the company from the role maps, resets metrics,
     * rebuilds the sections and shows the deleted notice.
     */
    private void retireDeletedCompany(String accepted) {
        if (!accepted.equals(company())) return;
        loading = true;
        companyGeneration++;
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
        // Copies are made so snapshots holding the previous sets see a different identity.
        Set<String> remainingLegacy = new HashSet<>(legacyCompanyIds);
        remainingLegacy.remove(accepted);
        legacyCompanyIds = Set.copyOf(remainingLegacy);
        Map<String, String> remainingRoles =
                new HashMap<>(managedCompanyRoles);
        remainingRoles.remove(accepted);
        managedCompanyRoles = Map.copyOf(remainingRoles);
        overviewCompany = "";
        overviewDevices = overviewActive = overviewPending = -1;
        overviewFromLists = false;
        loading = false;
        configureViews();
        companyNotice = CompanyDeletionText.text(language,
                CompanyDeletionText.Key.DELETED);
        status.setText(companyNotice);
    }
    /**
     * Requires the row to be in the current rows (by equals), status PENDING, a managed company
     * with people rights, the requests section and no earlier unconfirmed failure.
     */
    private boolean canReviewRequest(Map<String, Object> request) {
        return !requestsUnconfirmed && managed() && canReadPeople()
                && kind().equals("requests")
                && request != null && rows.contains(request)
                && "PENDING".equals(str(request, "status"));
    }

    /**
     * Approving asks for a role, defaulting to TECHNICIAN; rejecting asks for confirmation.
     * Company and generation are captured before the dialog and checked again afterwards.
     */
    private void reviewRequest(boolean approve) {
        if (busy || disposed) return;
        Map<String, Object> request = selectedOrNull();
        if (!canReviewRequest(request)) return;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
        long expectedGeneration = companyGeneration;
        String role = "TECHNICIAN";
        if (approve) {
            JComboBox<Choice> roles = roleChoices(role);
            JPanel panel = form();
            panel.add(paragraph(j(CompanyJoinRequestsText.Key.APPROVE_HELP), 4));
            JLabel user = new JLabel(str(request, "displayName")
                    + " · " + str(request, "email"));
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
        // The row object and company role captured before the dialog are passed on, so a changed
        // selection is caught.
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
        // The requester is identified by account id.
        String requester = str(expectedRequest, "accountId");
        // The last flag marks join review certainty, so a failure leaves the review actions hidden
        // until reload.
        work(() -> {
            portal.reviewCompanyJoinRequest(openedToken, expectedCompanyId,
                    expectedRole, requester, role, approve);
            return null;
        }, result -> {
            // The notice and reload apply only if the same company, section and generation are
            // still shown.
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
    /**
     * TECHNICIAN and VIEWER are always offered; ADMIN only to owners. The requested role is
     * preselected when present.
     */
    private JComboBox<Choice> roleChoices(String selectedRole) {
        JComboBox<Choice> roles = new JComboBox<>(new Choice[] {
                new Choice("TECHNICIAN", t(CompanyUiText.Key.TECHNICIAN), ""),
                new Choice("VIEWER", t(CompanyUiText.Key.VIEWER), "") });
        if (owner()) roles.addItem(new Choice("ADMIN", t(CompanyUiText.Key.ADMIN), ""));
        for (int i = 0; i < roles.getItemCount(); i++) {
            if (roles.getItemAt(i).id().equals(selectedRole)) {
                roles.setSelectedIndex(i);
            }
        }
        return roles;
    }

    /**
     * Shows the invite dialog while the snapshot holds and the panel is showing; the visibility
     * watcher closes when the method ends. A rejected form shows the dialog again.
     */
    private void invite() {
        if (busy || disposed || !canManageMembers()
                || !isShowing()) return;
        BooleanSupplier current = captureInviteCurrent();
        if (!current.getAsBoolean()) return;
        Choice expectedCompany = (Choice) companies.getSelectedItem();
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
            // The loop ends when the dialog is dismissed or the snapshot goes stale.
            while (visible.getAsBoolean()
                    && CompanyInviteDialog.confirm(
                            CompanyWorkspacePanel.this,
                            t(CompanyUiText.Key.INVITE), language,
                            invite, visible)) {
                if (!visible.getAsBoolean()) return;
                Map<String, Object> pending =
                        inviteRequest(invite, roles, expectedCompany, visible);
                if (!visible.getAsBoolean()) return;
                // null means the form was refused, so the dialog is shown again.
                if (pending == null) continue;
                startInvite(pending, visible);
                return;
            }
        }
    }

    /**
     * Captures the invite context, including the permission to manage members.
     */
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
        // The check fails once the portal, session, company, generation or section change, once an
        // operation starts or once member rights are lost.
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

    /**
     * Validates the invite form on the dispatch thread and returns the request body, or null. Each
     * read from the form is followed by a currency check.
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
        // A malformed email shows a form error; a null return makes the dialog show again.
        if (!validEmail(email)) {
            form.validationError(f(CompanyWorkflowText.Key.INVALID_EMAIL));
            return null;
        }
        final Choice role = (Choice) invited.getSelectedItem();
        if (!current.getAsBoolean()) {
            return null;
        }
        // Only the three known roles are accepted, and ADMIN only for owner companies.
        if (role == null
                || !Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(role.id())
                || "ADMIN".equals(role.id()) && !"OWNER".equals(company.role())) {
            return null;
        }
        // The body is immutable and the email is stripped.
        final Map<String, Object> exported = Map.of(
                "companyId", company.id(),
                "action", "invite",
                "email", email.strip(),
                "role", role.id());
        return current.getAsBoolean() ? exported : null;
    }

    /**
     * Sends the invite as a tracked operation. The portal, token, company and section are frozen,
     * so the worker and later reload use the values from dispatch time.
     */
    private void startInvite(
            final Map<String, Object> request,
            final BooleanSupplier current) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company invite dispatch must be the EDT");
        }
        // Only one invite can run, and nothing starts while busy or hidden.
        if (busy || disposed || activeInvite != null
                || !current.getAsBoolean() || !isShowing()) {
            return;
        }
        final PortalClient frozenPortal = portal;
        final String frozenToken = openedToken;
        final String frozenCompanies = company();
        final String frozenKind = kind();
        final CompanyAssignmentVisibility visibility =
                new CompanyAssignmentVisibility(this, this::isShowing);
        final CompanyInviteOperation[] operation = new CompanyInviteOperation[1];
        final List<InviteControl> controls;
        try {
            controls = captureInviteControls();
            final BooleanSupplier invitePortal = captureInviteOperationCurrent();
            // The worker sends only while the invite is active and current. Every worker failure
            // becomes an uncertain outcome, since the server may have received the write.
            operation[0] = new CompanyInviteOperation(
                    request,
                    () -> currentInviteOperation(
                            operation[0], invitePortal, visibility::current),
                    item -> {
                        if (activeInvite != item.owner() || !item.owner().current()) {
                            item.complete(
                                    CompanyInviteOperation.Outcome.notAttempted());
                            return;
                        }
                        final Map<String, Object> frozenRequest = item.request();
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
            rethrowInviteFailure(RemoteSessionWindowEvents.retain(
                    failure,
                    RemoteSessionWindowEvents.collect(
                            () -> {}, visibility::close)));
            return;
        }
        // Registered before busy is set, so the failure path can recognize it.
        activeInvite = operation[0];
        try {
            // The same controls as in work() are disabled, and filterRows shows the busy text.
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
            // If starting fails, busy is released and controls restored while the invite is
            // active; then it is retired and cleared and the watcher closed, with all failures
            // kept.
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
     * The active invite is compared before and after the suppliers run.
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
        final boolean[] retired = {false};
        return () -> {
            if (retired[0]) {
                return false;
            }
            // Unlike captureInviteCurrent, this check does not test busy, because the invite
            // itself holds busy while it runs.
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

    /**
     * Clears busy at once, restores the controls and shows the result: observer notified, message
     * set, a warning dialog for outcomes other than confirmed, and disposal on 401. Finally the
     * active invite is cleared.
     */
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
                        // A confirmed invite needs no dialog; other outcomes are shown as
                        // warnings.
                        if (item.outcome().state() != CompanyInviteOperation.State.CONFIRMED) {
                            ResponsiveMessageDialog.showMessageDialog(
                                    this,
                                    message,
                                    t(CompanyUiText.Key.INVITE),
                                    JOptionPane.WARNING_MESSAGE,
                                    item::current);
                        }
                        final Throwable failure = item.outcome().failure();
                        // A 401 ends the session for this panel.
                        if (item.current()
                                && failure instanceof PortalClient.PortalException portalFailure
                                && portalFailure.status == 401) {
                            dispose();
                        }
                    },
                    changed,
                    () -> refreshCompanies(frozenCompanies, frozenKind));
        } finally {
            if (activeInvite == item) {
                activeInvite = null;
            }
        }
    }
    /**
     * Same chain check as TableReadControl, for controls captured by an invite.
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
     * Captures the section list, the children of the header and action areas (not those containers
     * themselves), and the filter, search and table, with all their descendants.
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

    /**
     * Same walk as captureTableReadControl: records only components below this panel but still
     * visits their children.
     */
    private void captureInviteControl(
            final Component component,
            final List<InviteControl> controls,
            final Set<Component> visited) {
        if (!visited.add(component)) {
            return;
        }
        final List<Container> parents = new ArrayList<>();
        Component root = component;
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
     * Re-enables every attached control, not its earlier state, then rebuilds the row buttons so
     * their own rules apply again. Failures are collected and the loop continues.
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
     * Same rethrow rules as rethrowTableReadFailure.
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
     * Shows the role dialog for the single selected member, then sends the change. The scope, the
     * visibility watcher and the dialog must all stay current; scope and watcher are closed on
     * every exit, failures combined.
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
        // Captured before the dialog so any later change retires it.
        final CompanyChangeRoleDialog.Scope scope =
                captureChangeRoleCurrent(selected);
        CompanyAssignmentVisibility visibility = null;
        Throwable failure = null;
        try {
            visibility = new CompanyAssignmentVisibility(this, this::isShowing);
            final CompanyAssignmentVisibility visibleDialog = visibility;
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
            // A dismissed dialog ends the flow without a request.
            if (!current.getAsBoolean() || !CompanyChangeRoleDialog.confirm(
                    this, f(CompanyWorkflowText.Key.CHANGE_ROLE), language, form, current)) {
                return;
            }
            if (!current.getAsBoolean()) {
                return;
            }
            // null when the role is not allowed or unchanged.
            final Map<String, Object> request =
                    changeRoleRequest(role, company, email, currentRole, current);
            if (request == null || !current.getAsBoolean()) {
                return;
            }
            startRoleChange(request, selected, current);
        } catch (final RuntimeException | Error failure0) {
            failure = failure0;
        } finally {
            // The watcher is closed before the scope, so both cleanups run even if the first
            // fails.
            if (visibility != null) {
                failure = CompanyChangeRoleDialog.cleanup(failure, visibility::close);
            }
            CompanyChangeRoleDialog.throwFailure(
                    CompanyChangeRoleDialog.cleanup(failure, scope::close));
        }
    }

    /**
     * Builds the dialog scope for one member row. It fails for good once the panel, session,
     * company, section, row list, selected row or its email, role or status changes. Listeners on
     * the company combo, the section list and the row selection retire it on any event.
     */
    private CompanyChangeRoleDialog.Scope captureChangeRoleCurrent(
            final Map<String, Object> selected) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role owner must be the EDT");
        }
        // Without a row, the scope is never current.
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
        // Latches on the first false result, on a nested call and on an exception; the structure
        // is checked before and after the token supplier is called.
        final BooleanSupplier current = new BooleanSupplier() {
            private boolean retired;
            private boolean evaluating;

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
        // Any company, section or row selection event retires the scope, even one that reselects
        // the same row.
        final java.awt.event.ActionListener companyInvalidator = event -> scope.retire();
        final javax.swing.event.ListSelectionListener sectionInvalidator =
                event -> scope.retire();
        final javax.swing.event.ListSelectionListener selectionInvalidator =
                event -> scope.retire();
        // Listener removal is registered before the listeners are added, so closing the scope
        // removes whatever was added.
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

    /**
     * Returns the role change body, or null when the role is missing, unknown, ADMIN in a
     * non-owner company, or the member's current role.
     */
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

    /**
     * Sends a role change as a tracked operation, much like startInvite. A new revision number
     * invalidates scopes from earlier attempts, and the operation scope is captured from the row
     * selected at dispatch.
     */
    private void startRoleChange(Map<String, Object> row, Map<String, Object> selectedAtDispatch,
                                 BooleanSupplier roleCurrent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role dispatch must be the EDT");
        }
        // One role change at a time, and none while busy.
        if (busy || disposed || activeRoleChange != null) return;
        // Guards the increment below against overflow.
        if (roleIntentRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("Company role intent sequence exhausted");
        }
        long intentRevision = ++roleIntentRevision;
        if (!currentRolePreparation(intentRevision, roleCurrent) || !isShowing()
                || !currentRolePreparation(intentRevision, roleCurrent)) return;
        PortalClient frozenPortal = portal;
        String frozenToken = openedToken;
        String expectedCompany = company();
        String expectedKind = kind();
        // Unlike the dialog scope, this one retires on row selection events only when the
        // structure check fails.
        CompanyChangeRoleDialog.Scope scope = captureRoleOperationCurrent(selectedAtDispatch);
        CompanyAssignmentVisibility visibility = null;
        CompanyRoleChangeOperation[] operationRef = new CompanyRoleChangeOperation[1];
        List<RoleControl> controls;
        CompanyRoleChangeOperation operation;
        try {
            visibility = new CompanyAssignmentVisibility(this, this::isShowing);
            CompanyAssignmentVisibility currentVisibility = visibility;
            // If anything changed while preparing, scope and watcher are closed and nothing is
            // sent.
            if (!currentRolePreparation(intentRevision, roleCurrent) || !scope.getAsBoolean()
                    || !currentVisibility.current()
                    || !currentRolePreparation(intentRevision, roleCurrent)) {
                CompanyChangeRoleDialog.throwFailure(RemoteSessionWindowEvents.collect(
                        scope::close, currentVisibility::close));
                return;
            }
            controls = captureRoleControls();
            // The worker sends only while the change is active and current; every worker failure
            // becomes an uncertain outcome. Finishing runs finishRoleChange, then closes scope and
            // watcher, keeping all failures.
            operation = new CompanyRoleChangeOperation(
                    row,
                    () -> currentRoleOperation(
                            operationRef[0], scope, currentVisibility::current),
                    request -> {
                        if (activeRoleChange != request.owner()
                                || !request.owner().current()) {
                            request.complete(CompanyRoleChangeOperation.Outcome.notAttempted());
                            return;
                        }
                        Map<String, Object> frozenRequest = request.request();
                        new SwingWorker<CompanyRoleChangeOperation.Outcome, Void>() {
                            @Override protected CompanyRoleChangeOperation.Outcome doInBackground() {
                                return CompanyRoleChangeOperation.invoke(
                                        body -> frozenPortal.companyWrite(frozenToken, "members", body),
                                        frozenRequest);
                            }

                            @Override protected void done() {
                                CompanyRoleChangeOperation.Outcome completed;
                                try {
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
            operationRef[0] = operation;
            // A change that went stale during construction is retired and finished without being
            // sent.
            if (!currentRolePreparation(intentRevision, roleCurrent)) {
                operation.retire();
                operation.finishWithoutDispatch();
                return;
            }
        } catch (RuntimeException | Error preparationFailure) {
            Throwable failure = RemoteSessionWindowEvents.collect(scope::close, () -> {});
            if (visibility != null) {
                failure = RemoteSessionWindowEvents.retain(failure,
                        RemoteSessionWindowEvents.collect(() -> {}, visibility::close));
            }
            CompanyChangeRoleDialog.throwFailure(
                    RemoteSessionWindowEvents.retain(preparationFailure, failure));
            return;
        }
        // Registered before busy so cleanup can tell whether it owns busy.
        activeRoleChange = operation;
        try {
            busy = true;
            // If disabling the controls or showing the busy text fails the currency check, the
            // change is finished without dispatch.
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
                        if (activeRoleChange == operation) {
                            operation.releaseBusy(() -> busy = false);
                            CompanyChangeRoleDialog.throwFailure(
                                    restoreRoleControls(operation, controls));
                        }
                    }, () -> {
                        operation.retire();
                        operation.finishWithoutDispatch();
                        if (!operation.admitted() && activeRoleChange == operation) {
                            operation.releaseBusy(() -> busy = false);
                            activeRoleChange = null;
                        }
                    })));
        }
    }

    /**
     * The flags, active change and revision are checked before and after roleCurrent runs.
     */
    private boolean currentRolePreparation(long intentRevision,
                                           BooleanSupplier roleCurrent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role preparation must be the EDT");
        }
        return !disposed && !busy && activeRoleChange == null
                && roleIntentRevision == intentRevision
                && roleCurrent.getAsBoolean() && !disposed && !busy
                && activeRoleChange == null
                && roleIntentRevision == intentRevision;
    }

    /**
     * The active change is compared between each supplier call.
     */
    private boolean currentRoleOperation(CompanyRoleChangeOperation operation,
                                         BooleanSupplier operationCurrent,
                                         BooleanSupplier visibilityCurrent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role ownership must be the EDT");
        }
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
        // Structural check covering panel, session, company, section, generation, revision,
        // selection models, rows list, the exact row object and its email, role and status, and
        // edit permission.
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
        // Latches on a false result, a nested call or an exception; the token supplier is read
        // only after the structure check passes, and the structure is checked again afterwards.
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
        ActionListener companyRetirer = event -> scope.retire();
        ListSelectionListener viewRetirer = event -> scope.retire();
        // A row selection event retires the scope only when the structure check fails.
        ListSelectionListener rowRetirer = event -> {
            try {
                if (!structure.getAsBoolean()) scope.retire();
            } catch (RuntimeException | Error failure) {
                scope.retire();
                throw failure;
            }
        };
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

    /**
     * Releases busy, restores the controls and presents the result: observer, status message, a
     * warning dialog for outcomes other than confirmed, and disposal on 401. Then changed runs and
     * the list reloads with the same company and section. The active change is cleared in finally.
     */
    private void finishRoleChange(CompanyRoleChangeOperation operation,
                                  String expectedCompany, String expectedKind,
                                  List<RoleControl> controls) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role result must be the EDT");
        }
        if (activeRoleChange != operation) return;
        operation.releaseBusy(() -> busy = false);
        try {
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
                if (operation.outcome().state()
                        != CompanyRoleChangeOperation.State.CONFIRMED) {
                    ResponsiveMessageDialog.showMessageDialog(this, result,
                            f(CompanyWorkflowText.Key.CHANGE_ROLE),
                            JOptionPane.WARNING_MESSAGE, operation::current);
                }
                if (operation.current()
                        && operation.outcome().failure() instanceof PortalClient.PortalException rejected
                        && rejected.status == 401) dispose();
            }, changed, () -> refreshCompanies(expectedCompany, expectedKind));
        } finally {
            if (activeRoleChange == operation) activeRoleChange = null;
        }
    }

    /**
     * Also records whether the control was enabled, so restoring returns each control to its
     * earlier state.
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

    /**
     * Same roots and walk as the invite capture.
     */
    private List<RoleControl> captureRoleControls() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company role controls must be captured on the EDT");
        }
        List<RoleControl> controls = new ArrayList<>();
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
        while (cursor != this && cursor.getParent() != null) {
            parents.add(cursor.getParent());
            cursor = cursor.getParent();
        }
        if (cursor == this) {
            // The enabled state is recorded before the change disables anything.
            controls.add(new RoleControl(component, List.copyOf(parents),
                    component.isEnabled()));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                captureRoleControl(child, controls, seen);
            }
        }
    }

    /**
     * Each control is disabled through the operation's step, which refuses once the change is
     * stale; false means at least one step was refused.
     */
    private boolean disableRoleControls(CompanyRoleChangeOperation operation,
                                        List<RoleControl> controls) {
        for (RoleControl control : controls) {
            if (!operation.step(() -> {
                if (control.attachedTo(this)) control.component().setEnabled(false);
            })) return false;
        }
        return operation.current();
    }

    /**
     * Returns each attached control to its recorded state, then rebuilds the row buttons; failures
     * are collected.
     */
    private Throwable restoreRoleControls(CompanyRoleChangeOperation operation,
                                          List<RoleControl> controls) {
        Throwable failure = null;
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

    /**
     * Sends a role change with no dialog, after the same permission checks; an unchanged role
     * sends nothing.
     */
    private void changeMemberRole(Map<String, Object> row, String role) {
        if (!canEditMember(row) || !Set.of("ADMIN", "TECHNICIAN", "VIEWER").contains(role)
                || !owner() && "ADMIN".equals(role)) {
            return;
        }
        if (role.equals(str(row, "role"))) return;
        write("members", Map.of("companyId", company(), "action", "role",
                "email", str(row, "email"), "role", role));
    }

    /**
     * Removing a member asks for confirmation with managed or per-device wording. Accepting an
     * invitation writes and reloads focused on that company's overview; declining writes through
     * write().
     */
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
        // Removal has already returned, so for accept and decline the company id comes from the
        // invitation row.
        String companyId = action.equals("remove") ? company() : str(row, "companyId");
        if (action.equals("accept")) {
            work(() -> {
                portal.companyWrite(openedToken, "members", Map.of(
                        "companyId", companyId, "action", action));
                return null;
            }, response -> {
                changed.run();
                refreshCompanies(companyId, "overview");
            }, true);
            return;
        }
        if (action.equals("decline")) write("members", Map.of("companyId", companyId,
                "action", action));
    }

    /**
     * Sends a removal by email, only if the row may still be edited.
     */
    private void removeMember(Map<String, Object> row) {
        if (!canEditMember(row)) return;
        write("members", Map.of("companyId", company(),
                "action", "remove", "email", str(row, "email")));
    }

    /**
     * Owners load their device list; the selection dialog opens only while the captured snapshot
     * holds and no operation is running.
     */
    private void assign() {
        if (busy || disposed || !owner()) return;
        BooleanSupplier selectionCurrent = captureAssignCurrent();
        if (!selectionCurrent.getAsBoolean()) return;
        // Fails as soon as an operation starts or the snapshot goes stale.
        BooleanSupplier current = () -> !busy && selectionCurrent.getAsBoolean();
        String frozenCompanyId = company();
        work(() -> portal.devices(openedToken),
                response -> completeAssignSelection(frozenCompanyId, current, response));
    }

    /**
     * Captures session, owner company, generation, section, the rows list and the exact selected
     * rows; the check requires all of them unchanged.
     */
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

    /**
     * Filters the response to owned devices and shows the picker. After confirmation it requires 1
     * to 100 ids, the same owner company and a fresh snapshot, then starts a move run with alias
     * names.
     */
    private void completeAssignSelection(String frozenCompanyId,
                                         BooleanSupplier current,
                                         Object response) {
        if (!current.getAsBoolean()) return;
        // The unchecked cast relies on devices() returning DeviceInfo items.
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
            // The picker enforces the cap while selecting; this check also rejects an empty
            // choice.
            if (devices.isEmpty() || devices.size() > 100) {
                status.setText(x(CompanyExperienceText.Key.LIMIT));
                return;
            }
            if (!frozenCompanyId.equals(company()) || !owner() || !current.getAsBoolean()) {
                return;
            }
            // A new snapshot is taken so the move run is bound to the panel state at confirmation,
            // not at load time.
            BooleanSupplier selectionCurrent = captureAssignCurrent();
            if (!current.getAsBoolean() || !selectionCurrent.getAsBoolean()) return;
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

    /**
     * Text helper for the move flow.
     */
    private String moveText61(CompanyHostMoveText61.Key key) {
        return CompanyHostMoveText61.text(language, key);
    }

    /**
     * Falls back to the id when the company is no longer in the selector.
     */
    private String companyLabel61(String companyId) {
        for (int index = 0; index < companies.getItemCount(); index++) {
            Choice item = companies.getItemAt(index);
            if (item.id().equals(companyId)) return item.label();
        }
        return companyId;
    }

    /**
     * A move control counts as attached while its direct parent is unchanged and it is still below
     * this panel.
     */
    private record MoveControl61(Component component, Container parent,
            boolean enabled) {
        boolean attachedTo(CompanyWorkspacePanel panel) {
            return parent != null && component.getParent() == parent
                    && SwingUtilities.isDescendingFrom(component, panel);
        }
    }

    /**
     * One move or readback run over a list of devices. Field initializers capture portal, token,
     * window, table and status parents and the control tree at construction. The counters collect
     * per-device results for the summary. A hierarchy listener retires the run when the panel
     * stops showing.
     */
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
        /**
         * Cleared when the run ends; workers check it before calling the server.
         */
        final AtomicBoolean live = new AtomicBoolean(true);
        final Window window = SwingUtilities.getWindowAncestor(
                CompanyWorkspacePanel.this);
        final Container tableParent = table.getParent();
        final Container statusParent = status.getParent();
        final List<MoveControl61> controls = captureMoveControls61();
        final HierarchyListener hidden;
        volatile PortalClient.CompanyMovePreview61 preview;
        volatile PortalClient.CompanyMoveRequest61 receivedRequest;
        /**
         * Index of the next device or readback to process.
         */
        int next;
        int reused;
        int notAttempted;
        int committed;
        int pending;
        int inactive;
        boolean terminal;
        /**
         * Set on the worker thread just before the move request is sent, so a failure after it
         * reports unconfirmed instead of cancelled.
         */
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
            // Parent, displayability or showing changes that leave the panel not visible retire
            // the run.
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

        /**
         * True while the run is active and the panel, session, window, table and status placement,
         * captured controls, visibility and scope all match. A false result clears live, so later
         * checks stay false.
         */
        boolean current() {
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException(
                        "Company move owner must be the EDT");
            }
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
         * Every captured control must still be attached.
         */
        boolean controlsCurrent() {
            for (MoveControl61 control : controls) {
                if (!control.attachedTo(CompanyWorkspacePanel.this)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Stops the run and releases its listener and watcher.
         */
        @Override public void close() {
            live.set(false);
            removeHierarchyListener(hidden);
            visibility.close();
        }

        @Override public String toString() {
            return "OriginalCompanyMoveRun[retained-metadata,redacted]";
        }
    }

    private void retireCompanyMove61() {
        CompanyMoveRun61 run = activeCompanyMove61.get();
        if (run != null) retireCompanyMove61(run);
    }

    /**
     * Captures the enabled state of every control below the given roots.
     */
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

    /**
     * Renderer panes are skipped. Past 1024 controls the capture throws, so the move cannot start
     * over an unbounded tree.
     */
    private void captureMoveControlTree61(Component component,
            List<MoveControl61> captured, Set<Component> visited) {
        if (component instanceof CellRendererPane || !visited.add(component)) {
            return;
        }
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

    /**
     * Only the caller that clears the active run closes it and releases busy.
     */
    private void retireCompanyMove61(CompanyMoveRun61 run) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company move withdrawal must be the EDT");
        }
        if (activeCompanyMove61.compareAndSet(run, null)) {
            run.close();
            busy = false;
        }
    }

    /**
     * Captures the session, company, section, generation, rows and row selection. The token
     * supplier is read between two structural checks, and the panel must be showing.
     */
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
        return () -> bound.getAsBoolean()
                && Objects.equals(bearer, activeToken.get())
                && bound.getAsBoolean();
    }

    /**
     * Starts a move over 1 to 100 distinct nine-digit device ids. Example: two equal ids are
     * refused. It sets busy, disables controls and then either previews each move or reads back
     * earlier requests. A failure while starting finishes the run as unconfirmed and rethrows.
     */
    private void startCompanyMoveRun61(String destination, String label,
            List<String> ids, Map<String, String> aliases,
            BooleanSupplier scope,
            List<PendingCompanyMove61> readbacks) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company move owner must be the EDT");
        }
        if (disposed || busy || activeCompanyMove61.get() != null
                || !scope.getAsBoolean() || !isShowing() || ids.isEmpty()
                || ids.size() > 100
                || ids.stream().anyMatch(id -> id == null
                || !id.matches("[0-9]{9}"))
                || ids.stream().distinct().count() != ids.size()) return;
        retireCompanyRetirement61();
        if (!scope.getAsBoolean()) return;
        // compareAndSet makes sure only one run owns the slot; a losing run is closed at once.
        CompanyMoveRun61 run = new CompanyMoveRun61(destination, label, ids,
                aliases, scope, readbacks);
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
            // New moves preview each device; readback runs read back earlier requests.
            if (readbacks.isEmpty()) advanceCompanyMove61(run);
            else advanceCompanyReadback61(run);
        } catch (RuntimeException | Error e) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.UNCONFIRMED);
            throw e;
        }
    }

    /**
     * Processes devices in order, one worker at a time. After the last one it finishes with the
     * pending text if any request is waiting, or the plain summary otherwise.
     */
    private void advanceCompanyMove61(CompanyMoveRun61 run) {
        if (!run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        if (run.next == run.ids.size()) {
            finishCompanyMoveRun61(run, run.pending > 0
                    ? CompanyHostMoveText61.Key.PENDING
                    : CompanyHostMoveText61.Key.SUMMARY);
            return;
        }
        String device = run.ids.get(run.next);
        // Per-device state is reset before each preview.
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

    /**
     * A reused device is counted and skipped. A device that may not be requested is counted as not
     * attempted and shown a notice. Otherwise the user confirms a bind or transfer, and the
     * request is sent.
     */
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
        // The server reports the device already in place, so no request is needed.
        if (preview.reuse()) {
            run.reused++;
            run.next++;
            advanceCompanyMove61(run);
            return;
        }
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
        // Unknown aliases fall back to the device id.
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
        if (answer != JOptionPane.YES_OPTION || !run.current()) {
            finishCompanyMoveRun61(run, CompanyHostMoveText61.Key.CANCELLED);
            return;
        }
        // The worker refuses if the run ended or the preview changed. requestDispatched marks that
        // the call was entered.
        launchCompanyMoveWorker61(run, new SwingWorker<PortalClient.CompanyMoveRequest61, Void>() {
            @Override protected PortalClient.CompanyMoveRequest61 doInBackground()
                    throws Exception {
                if (!run.live.get()
                        || activeCompanyMove61.get() != run
                        || run.preview != preview
                        || Thread.currentThread().isInterrupted()) {
                    return null;
                }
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
                // A returned request is retained even if the run was cancelled meanwhile, so it
                // can still be checked later.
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
                // Unconfirmed when the request was entered, cancelled when it never was.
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

    /**
     * Moves the single selected device to the session's automatic company. The host profile is
     * loaded first; the move starts only when no choice is required and the user is owner or admin
     * there.
     */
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
            if (!scope.getAsBoolean() || selectedOrNull() != row
                    || !canUnassignDevice(row)) return;
            PortalClient.CompanyHostProfile context =
                    (PortalClient.CompanyHostProfile) profile;
            // Without an automatic company or a managing role, the user is told to choose a
            // destination.
            String destination = context.automaticCompanyId();
            String automaticRole = context.approvedCompanyRoles().get(destination);
            if (context.selectionRequired() || destination.isEmpty()
                    || !Set.of("OWNER", "ADMIN").contains(
                            Objects.toString(automaticRole, ""))) {
                status.setText(moveText61(
                        CompanyHostMoveText61.Key.SELECT_DESTINATION));
                return;
            }
            // Narrows the scope to the same row staying selected and unassignable.
            BooleanSupplier rowScope =
                    () -> scope.getAsBoolean() && selectedOrNull() == row
                    && canUnassignDevice(row);
            if (!rowScope.getAsBoolean()) return;
            startCompanyMoveRun61(destination, companyLabel61(destination),
                    List.of(identity), Map.of(identity, str(row, "alias")),
                    rowScope, List.of());
        });
    }

    /**
     * Reads back up to 100 retained requests made with this portal and token that are not yet
     * committed. With none left, it reports complete if any had committed and cancelled otherwise.
     */
    private void checkCompanyMoves61() {
        if (disposed || busy || activeCompanyMove61.get() != null
                || !isShowing() || !"devices".equals(kind())) return;
        BooleanSupplier scope = captureCompanyMoveScope61();
        if (!scope.getAsBoolean()) return;
        // Portal and token are compared by identity, so requests from another session are ignored.
        List<PendingCompanyMove61> pending = pendingCompanyMoves61.stream()
                .filter(entry -> entry.portal == portal
                && entry.token == openedToken
                && entry.state.get() != CompanyHostMoveValues61.State.COMMITTED)
                .limit(100).toList();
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
        // The run uses the current company as its label; the readback list supplies the work.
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

    // Reads back each retained move in turn, counting committed, pending and inactive results.
    private void advanceCompanyReadback61(CompanyMoveRun61 run) {
        // Processes readbacks in order, one worker at a time; after the last it finishes with the
        // pending text if any are still pending.
        if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
        if(run.next==run.readbacks.size()){finishCompanyMoveRun61(run,run.pending>0?CompanyHostMoveText61.Key.PENDING:CompanyHostMoveText61.Key.SUMMARY);return;}
        PendingCompanyMove61 move=run.readbacks.get(run.next);
        status.setText(moveText61(CompanyHostMoveText61.Key.READBACK));
        if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
        // The worker refuses if the run ended, otherwise reads back with the token stored in the
        // request.
        launchCompanyMoveWorker61(run,new SwingWorker<CompanyHostMoveValues61.State,Void>(){
            @Override protected CompanyHostMoveValues61.State doInBackground() throws Exception { if(!run.live.get()||activeCompanyMove61.get()!=run||Thread.currentThread().isInterrupted()) return null; return move.portal.readbackCompanyMove61(move.token,move.request); }
            @Override protected void done() {
                CompanyHostMoveValues61.State value=null; Exception error=null;
                try { value=get(); } catch(Exception ex){ error=ex; }
                // The stored state is updated even if the run was cancelled, but a COMMITTED state
                // is never overwritten.
                if(value!=null&&move.state.get()!=CompanyHostMoveValues61.State.COMMITTED) move.state.set(value);
                if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
                if(error!=null||value==null){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.UNCONFIRMED);return;}
                // States other than committed or pending count as inactive.
                if(value==CompanyHostMoveValues61.State.COMMITTED) run.committed++;
                else if(value==CompanyHostMoveValues61.State.PENDING) run.pending++;
                else run.inactive++;
                run.next++;
                advanceCompanyReadback61(run);
            }
        });
    }

    /**
     * Executes the worker only while the run is current; a failure to start finishes the run as
     * unconfirmed and rethrows.
     */
    private void launchCompanyMoveWorker61(CompanyMoveRun61 run, SwingWorker<?, Void> worker) {
        try {
            if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
            worker.execute();
        } catch(RuntimeException|Error ex){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.UNCONFIRMED);throw ex;}
    }

    /**
     * Used after a run ended: true when no other run or operation started and the panel, session,
     * window, placement, visibility and scope match those captured by the run.
     */
    private boolean deliverCompanyMove61(CompanyMoveRun61 run) {
        if(activeCompanyMove61.get()!=null||busy||disposed||portal!=run.service||token!=run.supplier||openedToken!=run.bearer
                ||run.window==null||!run.window.isDisplayable()||SwingUtilities.getWindowAncestor(this)!=run.window
                ||table.getParent()!=run.tableParent||status.getParent()!=run.statusParent||!run.visibility.current()||!run.scope.getAsBoolean()) return false;
        return activeCompanyMove61.get()==null&&!busy&&!disposed&&run.visibility.current()&&run.scope.getAsBoolean();
    }

    /**
     * Disables every captured control, or restores each to its recorded state. The run's currency
     * is checked before and after each control, and false is returned when it fails.
     */
    private boolean setCompanyMoveControls61(CompanyMoveRun61 run, boolean restore) {
        for(MoveControl61 control:run.controls){
            if(!(restore?deliverCompanyMove61(run)&&run.controlsCurrent():run.current())||!control.attachedTo(this)) return false;
            control.component().setEnabled(restore&&control.enabled());
            if(!(restore?deliverCompanyMove61(run)&&run.controlsCurrent():run.current())||!control.attachedTo(this)) return false;
        }
        return true;
    }

    /**
     * Ends a run once. It releases the slot and busy, then restores controls, rebuilds actions and
     * shows a summary, each step only while the end state still holds. Committed moves set a
     * notice, notify the owner and reload.
     */
    private void finishCompanyMoveRun61(CompanyMoveRun61 run, CompanyHostMoveText61.Key result) {
        if(run.terminal) return;
        run.terminal=true;
        boolean current;
        try { current=run.current(); }
        catch(RuntimeException|Error ex){ if(activeCompanyMove61.compareAndSet(run,null)){busy=false;run.close();} throw ex; }
        // Only the caller that clears the slot goes on to update the UI.
        if(!activeCompanyMove61.compareAndSet(run,null)) return;
        run.live.set(false);
        busy=false;
        try {
            // A run that was already stale updates nothing visible.
            if(!current||!deliverCompanyMove61(run)||!setCompanyMoveControls61(run,true)) return;
            if(!deliverCompanyMove61(run)) return;
            configureActions();
            if(!deliverCompanyMove61(run)) return;
            // Devices never reached count as not attempted, minus the one whose request was
            // entered. Example: 5 ids, next 2, request entered gives 2 plus the earlier count.
            int notAttempted=run.notAttempted+Math.max(0,run.ids.size()-run.next-(run.requestDispatched?1:0));
            String summary=run.readbacks.isEmpty()
                    ?String.format(moveText61(CompanyHostMoveText61.Key.SUMMARY),run.reused,run.pending,notAttempted,run.committed)
                    :String.format(moveText61(CompanyHostMoveText61.Key.READBACK_SUMMARY),run.committed,run.pending,run.inactive,Math.max(0,run.readbacks.size()-run.next));
            status.setText((result==CompanyHostMoveText61.Key.SUMMARY?"":moveText61(result)+"\n")+summary);
            // Only runs that committed something reload the rows and keep a notice.
            if(run.committed>0&&deliverCompanyMove61(run)){
                companyNotice=moveText61(CompanyHostMoveText61.Key.COMPLETE)+"\n"+summary;changed.run();
                if(deliverCompanyMove61(run)) refreshRows();
            }
        } finally { run.close(); }
    }

    /**
     * One attempt to end a device's company association. It captures session, company, section,
     * generation, rows, the exact row and the row buttons at creation, and retires when the panel
     * is hidden.
     */
    private final class CompanyRetirementIntent61 implements AutoCloseable {
        final CompanyWorkspacePanel panel = CompanyWorkspacePanel.this;
        final PortalClient service = portal;
        final Supplier<String> supplier = token;
        final String bearer = openedToken;
        final String device; final String company;
        final Choice choice = (Choice)companies.getSelectedItem();
        final Choice section = views.getSelectedValue();
        final long generation = companyGeneration;
        final List<Map<String, Object>> originalRows = rows;
        final Map<String, Object> row;
        final JTable originalTable = table;
        final JTextArea originalStatus = status;
        final JPanel originalActions = rowActions;
        final Container tableParent = table.getParent();
        final Container statusParent = status.getParent();
        final Container actionsParent = rowActions.getParent();
        /**
         * The buttons shown at creation, kept to detect a rebuilt button row.
         */
        final List<Component> controls = List.of(rowActions.getComponents());
        final Window window = SwingUtilities.getWindowAncestor(CompanyWorkspacePanel.this);
        final AtomicBoolean live = new AtomicBoolean(true);
        final CompanyAssignmentVisibility visibility;
        final HierarchyListener hidden;
        volatile PortalClient.CompanyRetirementPreview61 preview;
        CompanyRetirementIntent61(Map<String, Object> row) {
            this.row = row; device = str(row,"deviceId"); company = choice.id();
            visibility = new CompanyAssignmentVisibility(panel, panel::isShowing);
            hidden = e -> { if ((e.getChangeFlags() & (HierarchyEvent.SHOWING_CHANGED | HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.PARENT_CHANGED)) != 0 && !visibility.current()) retireCompanyRetirement61(this); };
            panel.addHierarchyListener(hidden);
        }
        /**
         * The same button objects must be present in the same order.
         */
        boolean controlsCurrent() { Component[] current = rowActions.getComponents(); if (current.length != controls.size()) return false; for (int i=0;i<current.length;i++) if (current[i] != controls.get(i)) return false; return true; }
        @Override public void close() { live.set(false); panel.removeHierarchyListener(hidden); visibility.close(); }
        @Override public String toString() { return "OriginalCompanyRetirementIntent[redacted]"; }
    }

    /**
     * True while the panel, session, company, section, generation, rows, row, device id, the
     * table, status and action components with their parents, the window and visibility all match.
     * Controls are compared only when asked.
     */
    private boolean companyRetirementStructure61(CompanyRetirementIntent61 intent, boolean checkControls) {
        return intent != null && this == intent.panel && !disposed && !busy && !loading
                && portal == intent.service && token == intent.supplier && openedToken == intent.bearer
                && intent.bearer != null && !intent.bearer.isBlank()
                && companies.getSelectedItem() == intent.choice && views.getSelectedValue() == intent.section
                && companyGeneration == intent.generation && "devices".equals(kind()) && intent.company.equals(company())
                && rows == intent.originalRows && selectedOrNull() == intent.row && canUnassignDevice(intent.row)
                && intent.device.equals(str(intent.row,"deviceId"))
                && table == intent.originalTable && status == intent.originalStatus && rowActions == intent.originalActions
                && table.getParent() == intent.tableParent && status.getParent() == intent.statusParent
                && rowActions.getParent() == intent.actionsParent && SwingUtilities.isDescendingFrom(table, this)
                && SwingUtilities.isDescendingFrom(status, this) && SwingUtilities.isDescendingFrom(rowActions, this)
                && SwingUtilities.getWindowAncestor(this) == intent.window && intent.window != null
                && intent.window.isDisplayable() && intent.visibility.current()
                && (!checkControls || intent.controlsCurrent());
    }

    /**
     * Requires the intent to be active and live. The token supplier is read between two structure
     * checks.
     */
    private boolean currentCompanyRetirement61(CompanyRetirementIntent61 intent) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement owner must be the EDT");
        if(activeCompanyRetirement61.get()!=intent||!intent.live.get()||!companyRetirementStructure61(intent,true)) return false;
        String bearerNow=intent.supplier.get();
        return activeCompanyRetirement61.get()==intent&&intent.live.get()&&Objects.equals(intent.bearer,bearerNow)&&companyRetirementStructure61(intent,true);
    }

    /**
     * Used after the intent ended, so buttons are not compared; configureRowActions rebuilds them.
     */
    private boolean deliverCompanyRetirement61(CompanyRetirementIntent61 intent) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement delivery must be the EDT");
        if(activeCompanyRetirement61.get()!=null||!companyRetirementStructure61(intent,false)) return false;
        String bearerNow=intent.supplier.get();
        return activeCompanyRetirement61.get()==null&&Objects.equals(intent.bearer,bearerNow)&&companyRetirementStructure61(intent,false);
    }

    /**
     * Ends whichever intent is active.
     */
    private void retireCompanyRetirement61() {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement withdrawal must be the EDT");
        CompanyRetirementIntent61 old=activeCompanyRetirement61.getAndSet(null);
        if(old!=null) old.close();
    }

    /**
     * Ends this intent only if it is still the active one.
     */
    private void retireCompanyRetirement61(CompanyRetirementIntent61 intent) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement withdrawal must be the EDT");
        if(activeCompanyRetirement61.compareAndSet(intent,null)) intent.close();
    }

    private String retirementText61(CompanyHostRetirementText61.Key key) { return CompanyHostRetirementText61.text(language,key); }

    /**
     * Starts retirement for the selected unassignable device with a nine-digit id. The intent
     * takes the slot atomically, row buttons are disabled and a preview worker starts. Any exit
     * before the worker is handed off finishes the intent as unconfirmed.
     */
    private void beginCompanyRetirement61(Map<String, Object> row) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement owner must be the EDT");
        if(busy||loading||disposed||!isShowing()||!"devices".equals(kind())||!canUnassignDevice(row)||selectedOrNull()!=row||!str(row,"deviceId").matches("[0-9]{9}")||companies.getSelectedItem()==null||openedToken==null||openedToken.isBlank()) return;
        CompanyRetirementIntent61 intent=new CompanyRetirementIntent61(row);
        // compareAndSet makes sure only one retirement runs; a loser is closed at once.
        if(!activeCompanyRetirement61.compareAndSet(null,intent)){intent.close();return;}
        boolean handedOff=false;
        try {
            if(!currentCompanyRetirement61(intent)) return;
            enabled(rowActions,false);
            if(!currentCompanyRetirement61(intent)) return;
            status.setText(retirementText61(CompanyHostRetirementText61.Key.PREVIEW));
            if(!currentCompanyRetirement61(intent)) return;
            new SwingWorker<PortalClient.CompanyRetirementPreview61, Void>(){
                @Override protected PortalClient.CompanyRetirementPreview61 doInBackground() throws Exception { if(!intent.live.get()||activeCompanyRetirement61.get()!=intent||Thread.currentThread().isInterrupted()) return null; return intent.service.previewCompanyRetirement61(intent.bearer,intent.device,intent.company); }
                @Override protected void done() { PortalClient.CompanyRetirementPreview61 value=null; Exception error=null; try { value=get(); } catch(Exception ex){ error=ex; } completeCompanyRetirementPreview61(intent,value,error); }
            }.execute();
            // After handoff, the worker's completion takes over finishing.
            handedOff=true;
        } finally { if(!handedOff) finishCompanyRetirement61(intent,CompanyHostRetirementText61.Key.UNCONFIRMED,false); }
    }

    /**
     * Handles the preview. No confirmation needed means already done. Otherwise it asks for
     * confirmation and a password, then retires on a worker. Any exit before handoff finishes with
     * the current result, cancelled by default.
     */
    private void completeCompanyRetirementPreview61(CompanyRetirementIntent61 intent, PortalClient.CompanyRetirementPreview61 value, Throwable error) {
        CompanyHostRetirementText61.Key result=CompanyHostRetirementText61.Key.CANCELLED; boolean handedOff=false;
        try {
            if(!currentCompanyRetirement61(intent)) return;
            if(error!=null||value==null){result=CompanyHostRetirementText61.Key.UNCONFIRMED;return;}
            // A preview is accepted once; a second result is ignored.
            if(intent.preview!=null) return; intent.preview=value;
            if(!value.confirmationRequired()){result=CompanyHostRetirementText61.Key.ALREADY;return;}
            if(!currentCompanyRetirement61(intent)) return;
            if(ResponsiveMessageDialog.showConfirmDialog(this,String.format(retirementText61(CompanyHostRetirementText61.Key.CONFIRM),str(intent.row,"alias"),intent.device,intent.choice.label()),retirementText61(CompanyHostRetirementText61.Key.TITLE),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,()->currentCompanyRetirement61(intent))!=JOptionPane.YES_OPTION||!currentCompanyRetirement61(intent)) return;
            String password=companyRetirementPassword61(intent);
            if(password==null||!currentCompanyRetirement61(intent)) return;
            status.setText(retirementText61(CompanyHostRetirementText61.Key.PROGRESS));
            if(!currentCompanyRetirement61(intent)) return;
            // Set when the worker enters the call, so a failure reports unconfirmed instead of
            // cancelled.
            AtomicBoolean dispatched=new AtomicBoolean();
            new SwingWorker<Boolean, Void>(){
                @Override protected Boolean doInBackground() throws Exception { if(!intent.live.get()||activeCompanyRetirement61.get()!=intent||intent.preview!=value||Thread.currentThread().isInterrupted()) return false; dispatched.set(true); intent.service.retireCompanyAssociation61(intent.bearer,value,password); return true; }
                // Success is complete, a failure after the call was entered is unconfirmed, and
                // anything else is cancelled.
                @Override protected void done() { boolean ok=false; try{ok=Boolean.TRUE.equals(get());}catch(Exception ignored){} finishCompanyRetirement61(intent,ok?CompanyHostRetirementText61.Key.COMPLETE:dispatched.get()?CompanyHostRetirementText61.Key.UNCONFIRMED:CompanyHostRetirementText61.Key.CANCELLED,ok); }
            }.execute();
            handedOff=true;
        } catch(RuntimeException|Error ex){result=CompanyHostRetirementText61.Key.UNCONFIRMED;throw ex;}
        finally { if(!handedOff) finishCompanyRetirement61(intent,result,false); }
    }

    /**
     * Asks for the account password while the intent stays current. The field is cleared and the
     * character array zeroed in finally. An empty entry returns null.
     */
    private String companyRetirementPassword61(CompanyRetirementIntent61 intent) {
        if(!currentCompanyRetirement61(intent)) return null;
        JPasswordField field=new JPasswordField(24); char[] chars=null;
        try {
            JLabel label=new JLabel(retirementText61(CompanyHostRetirementText61.Key.PASSWORD_LABEL));
            label.setLabelFor(field);
            JTextArea text=new JTextArea(retirementText61(CompanyHostRetirementText61.Key.PASSWORD_HELP));
            text.setEditable(false);text.setLineWrap(true);text.setWrapStyleWord(true);
            JButton cancel=ResponsiveDecisionPanel.decisionButton(language,false),confirm=ResponsiveDecisionPanel.decisionButton(language,true);
            DeviceRemovalPasswordPanel panel=new DeviceRemovalPasswordPanel(text,label,field,cancel,confirm);
            if(!currentCompanyRetirement61(intent)||!DeviceRemovalPasswordDialog.confirm(intent.window,retirementText61(CompanyHostRetirementText61.Key.TITLE),panel,cancel,confirm,()->currentCompanyRetirement61(intent))||!currentCompanyRetirement61(intent)) return null;
            chars=field.getPassword(); return chars.length>0?new String(chars):null;
        } finally { try { field.setText(""); } finally { if(chars!=null)Arrays.fill(chars,'\0'); } }
    }

    /**
     * Ends the intent once. While the end state holds it rebuilds row buttons and shows the
     * result; a completed retirement also sets a notice, notifies the owner and reloads rows.
     */
    private void finishCompanyRetirement61(CompanyRetirementIntent61 intent, CompanyHostRetirementText61.Key result, boolean completed) {
        boolean current=currentCompanyRetirement61(intent);
        if(!activeCompanyRetirement61.compareAndSet(intent,null)) return;
        intent.live.set(false);
        try {
            if(!current||!deliverCompanyRetirement61(intent)) return;
            configureRowActions();
            if(!deliverCompanyRetirement61(intent)) return;
            status.setText(retirementText61(result));
            if(!completed||!deliverCompanyRetirement61(intent)) return;
            companyNotice=retirementText61(result);changed.run();
            if(deliverCompanyRetirement61(intent)) refreshRows();
        } finally { intent.close(); }
    }

    /**
     * Unassigning goes through the association retirement flow; revoking asks for confirmation and
     * writes at once.
     */
    private void deviceAction(String action) {
        Map<String, Object> row = selected();
        if (!canWriteDeviceAction(row, action)) return;
        if (action.equals("unassign")) {
            beginCompanyRetirement61(row);
            return;
        }
        if (!confirm(CompanyUiText.Key.REVOKE_WARNING)) return;
        writeDeviceAction(row, action);
    }

    /**
     * Unassigning needs unassign rights; revoking needs per-device grants and people rights.
     */
    private boolean canWriteDeviceAction(Map<String, Object> row, String action) {
        return row != null && (action.equals("unassign")
                ? canUnassignDevice(row)
                : action.equals("revoke") && perDeviceGrants() && canReadPeople());
    }

    /**
     * Only revoke is written here.
     */
    private void writeDeviceAction(Map<String, Object> row, String action) {
        if (!action.equals("revoke") || !canWriteDeviceAction(row, action)) return;
        write("devices", Map.of("companyId", company(), "deviceId", str(row, "deviceId"),
                "email", str(row, "email"), "action", action));
    }

    /**
     * Grants one device to an active member. Members are loaded, then checkboxes offer only
     * permissions the user may share and the recipient's role allows. VIEW is always included.
     */
    private void grant() {
        if (!perDeviceGrants()) return;
        Map<String, Object> row = selected();
        if (row == null || !canManageDevice(row)) return;
        String companyAtSend = company();
        // Computed before the load, from the row as it was selected.
        Set<String> ownerShareable = shareablePermissions(List.of(row));
        work(() -> portal.companyRows(openedToken, "members", companyAtSend), result -> {
            if (!companyAtSend.equals(company()) || !perDeviceGrants() || !canManageDevice(row)) return;
            List<Choice> recipients = activeRecipients(castRows(result));
            if (recipients.isEmpty()) {
                status.setText(x(CompanyExperienceText.Key.NO_MEMBERS));
                return;
            }
            JComboBox<Choice> email = new JComboBox<>(recipients.toArray(Choice[]::new));
            email.setRenderer(new DefaultListCellRenderer() {
                {
                    putClientProperty("html.disable", Boolean.TRUE);
                }
            });
            JCheckBox control = new JCheckBox(t(CompanyUiText.Key.CONTROL));
            JCheckBox files = new JCheckBox(t(CompanyUiText.Key.FILES));
            JCheckBox manage = new JCheckBox(t(CompanyUiText.Key.MANAGE));
            // Each recipient change clears all boxes. Viewers get neither control nor files;
            // manage is only for admins. Example: a technician with all owner permissions gets
            // control and files but not manage.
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
            // A box counts only when it is both enabled and checked.
            List<String> permissions = new ArrayList<>();
            permissions.add("VIEW");
            if (control.isEnabled() && control.isSelected()) permissions.add("REMOTE_CONTROL");
            if (files.isEnabled() && files.isSelected()) permissions.add("FILE_TRANSFER");
            if (manage.isEnabled() && manage.isSelected()) permissions.add("MANAGE_ACCESS");
            write("devices", Map.of("companyId", companyAtSend, "deviceId", str(row, "deviceId"),
                    "email", ((Choice) email.getSelectedItem()).id(), "action", "grant",
                    "permissions", permissions));
        });
    }

    /**
     * Vertical form panel with a small border for dialog content.
     */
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
     * Sends one write; on success the owner is notified and the companies reload with the current
     * selection.
     */
    private void write(String resource, Map<String, Object> body) {
        work(() -> { portal.companyWrite(openedToken, resource, body); return null; },
                value -> { changed.run(); refreshCompanies(); }, true);
    }

    /**
     * Returns the backing row only when exactly one row is selected; the view index is converted
     * to the model index.
     */
    private Map<String, Object> selectedOrNull() {
        if (table.getSelectedRowCount() != 1) return null;
        int modelRow = table.getSelectedRow();
        if (modelRow < 0 || modelRow >= table.getRowCount()) return null;
        int sourceRow = table.convertRowIndexToModel(modelRow);
        return sourceRow < rows.size() ? rows.get(sourceRow) : null;
    }

    /**
     * Device ids of the selected rows on the devices section, in view order.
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

    /**
     * Shares up to 100 selected devices with one active member. Profiles are limited to
     * permissions the user holds on every selected device, followed by a review step; the plan
     * applies its writes while the session stays unchanged.
     */
    private void shareSelected() {
        if (!perDeviceGrants() || !canManageSelection()) return;
        List<String> ids = selectedDeviceIds();
        String companyAtSend = company();
        // The rows are captured now, so the shareable permissions reflect the selection at click
        // time.
        List<Map<String, Object>> selectedSnapshot = new ArrayList<>();
        for (int modelRow : table.getSelectedRows()) {
            selectedSnapshot.add(rows.get(table.convertRowIndexToModel(modelRow)));
        }
        Set<String> ownerShareable = shareablePermissions(selectedSnapshot);
        if (ids.isEmpty() || ids.size() > 100) {
            status.setText(x(CompanyExperienceText.Key.LIMIT));
            return;
        }
        work(() -> portal.companyRows(openedToken, "members", companyAtSend), result -> {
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
            // Lists only profiles the recipient's role supports whose permissions are all
            // shareable.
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
            // The plan's check is rechecked while it writes, so a session change stops it partway,
            // and the result dialog reports whether it completed.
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
     * Active members whose role has at least one sharing profile, labelled with email and
     * translated role.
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
     * Owners may share all four permissions; others only the intersection of the selected rows'
     * permissions, and a row without a list clears it. Example: [VIEW, REMOTE_CONTROL] and [VIEW]
     * give {VIEW}.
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

    /**
     * Shows a hint when no single row is selected.
     */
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
     * The confirmation is bound to the warning snapshot and counts as yes only when that option is
     * chosen.
     */
    private boolean confirm(String message) {
        return ResponsiveMessageDialog.showConfirmDialog(this, message, t(CompanyUiText.Key.CONFIRM),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                captureWarningCurrent()) == JOptionPane.YES_OPTION;
    }

    // The returned check holds only while session, company, view, rows and selection stay unchanged.
    private BooleanSupplier captureWarningCurrent() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company warning owner must be the EDT");
        }
        // The check also fails once an operation sets busy.
        CompanyWorkspacePanel owner = this;
        Supplier<String> currentToken = token;
        String sessionAtOpen = openedToken;
        Choice companyAtOpen = (Choice) companies.getSelectedItem();
        long generationAtOpen = companyGeneration;
        String viewAtOpen = kind();
        List<Map<String, Object>> rowsAtOpen = rows;
        List<Map<String, Object>> selectionAtOpen = warningSelection();
        return () -> this == owner && !disposed && !busy
                && token == currentToken && sessionAtOpen != null
                && Objects.equals(sessionAtOpen, currentToken.get())
                && companyAtOpen != null && companyAtOpen == companies.getSelectedItem()
                && generationAtOpen == companyGeneration && viewAtOpen.equals(kind())
                && rowsAtOpen == rows && sameWarningSelection(selectionAtOpen);
    }

    /**
     * Returns the selected backing rows in view order, or null when a selected index does not map
     * into rows.
     */
    private List<Map<String, Object>> warningSelection() {
        List<Map<String, Object>> snapshot = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            // A null return makes sameWarningSelection report a mismatch.
            if (viewRow < 0 || viewRow >= table.getRowCount()) return null;
            int modelRow = table.convertRowIndexToModel(viewRow);
            if (modelRow < 0 || modelRow >= rows.size()) return null;
            snapshot.add(rows.get(modelRow));
        }
        return snapshot;
    }

    /**
     * Same rows by identity and in the same order; null on either side never matches.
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
     * Sets enabled on every descendant, recursively.
     */
    private void enabled(Container container, boolean value) {
        for (Component component : container.getComponents()) {
            component.setEnabled(value);
            if (component instanceof Container nested) enabled(nested, value);
        }
    }

    /**
     * Shortcuts leave the write, deletion and join-certainty flags off.
     */
    private void work(Work worker, Consumer<Object> success) { work(worker, success, false); }

    private void work(Work worker, Consumer<Object> success, boolean writes) {
        work(worker, success, writes, false);
    }

    private void work(Work worker, Consumer<Object> success, boolean writes, boolean deletingCompany) {
        work(worker, success, writes, deletingCompany, false);
    }

    /**
     * Runs one background step with busy set and controls disabled. Flags choose the failure
     * message: writes for generic errors, deletion wording, or join review wording that also sets
     * requestsUnconfirmed.
     */
    private void work(Work worker, Consumer<Object> success, boolean writes,
            boolean deletingCompany, boolean updatesRequestCertainty) {
        // Ends move and retirement flows before taking busy.
        if (disposed || busy) return;
        retireCompanyMove61();
        retireCompanyRetirement61();
        // A changed session disposes the panel and asks the user to sign in instead of running the
        // step.
        if (openedToken == null || !Objects.equals(openedToken, token.get())) {
            dispose();
            status.setText(t(CompanyUiText.Key.SIGN_IN));
            return;
        }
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
        // The worker checks currency before running the step.
        new SwingWorker<Object, Void>() {
            @Override
            protected Object doInBackground() throws Exception {
                requireCurrent();
                return worker.run();
            }

            @Override
            protected void done() {
                // After disposal nothing is restored or shown.
                if (disposed) return;
                busy = false;
                views.setEnabled(true);
                enabled(header, true);
                enabled(actions, true);
                enabled(selectionTools, true);
                memberFilter.setEnabled(true);
                search.setEnabled(true);
                table.setEnabled(true);
                // The row buttons are rebuilt rather than re-enabled, so the selection rules apply
                // again.
                configureRowActions();
                // A session change while working disposes the panel and drops the result.
                if (!Objects.equals(openedToken, token.get())) {
                    dispose();
                    return;
                }
                try {
                    Object value = get();
                    status.setText(t(CompanyUiText.Key.DONE));
                    success.accept(value);
                } catch (Exception e) {
                    // Observer failures are swallowed so the message is still shown.
                    Throwable error = e instanceof ExecutionException && e.getCause() != null
                            ? e.getCause() : e;
                    try { failureObserver.accept(error); } catch (RuntimeException ignored) {}
                    int statusCode = error instanceof PortalClient.PortalException p ? p.status : 0;
                    String code = error instanceof PortalClient.PortalException p ? p.code() : "";
                    // Any failure marks join reviews as unconfirmed when the flag is set.
                    if (updatesRequestCertainty) requestsUnconfirmed = true;
                    // Deletion wording wins, then join review wording, both except for 401 and
                    // 403, which use the generic text. Example: a deletion failing with 409 uses
                    // the deletion text for its code.
                    String message = deletingCompany && statusCode != 401 && statusCode != 403
                            ? CompanyDeletionText.failure(language, code)
                            : updatesRequestCertainty && statusCode != 401 && statusCode != 403
                            ? j(CompanyJoinRequestsText.Key.UNCONFIRMED)
                            : CompanyWorkflowText.error(language, statusCode, code, writes);
                    filterRows();
                    if (rows.isEmpty()) emptyMessage.setText(message);
                    status.setText(message);
                    // A 401 disposes the panel, and the message is set again afterwards.
                    if (statusCode == 401) {
                        dispose();
                        status.setText(message);
                    }
                }
            }
        }.execute();
    }

    /**
     * Thrown as IOException so a stale task ends through the normal failure path.
     */
    private void requireCurrent() throws IOException {
        if (disposed || openedToken == null
                || !Objects.equals(openedToken, token.get())
                || Thread.currentThread().isInterrupted()) {
            throw new IOException("Company workspace retired");
        }
    }

    /**
     * Unchecked cast of server rows to maps.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castRows(Object value) { return (List<Map<String, Object>>) value; }

    /**
     * Null values and missing keys give an empty string.
     */
    private static String str(Map<String, Object> row, String key) { return Objects.toString(row.get(key), ""); }
}
