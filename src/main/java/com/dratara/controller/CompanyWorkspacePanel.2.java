package com.dratara.controller;
import com.dratara.p2p.CompanyDeletionText;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Company workspace: a company selector with a role badge, a wrapping row of section tabs, and a
 * card area for the overview, the searchable table, licenses and settings. The busy, loading and
 * disposed flags gate user actions while a load or operation is under way.
 */
final class CompanyWorkspacePanel extends JPanel {
    private final PortalClient portal; private final Supplier<String> token; private final String openedToken; private final String language;
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultListModel<Choice> viewModel = new DefaultListModel<>();
    private final JList<Choice> views = new JList<>(viewModel);
    /**
     * Both scroll bars are disabled, so doLayout must size this pane tall enough to show every
     * wrapped row of tabs.
     */
    private final JScrollPane navigation = new JScrollPane(views, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Cells are read-only; the table is only used to display and select rows.
     */
    private final DefaultTableModel model = new DefaultTableModel() { @Override public boolean isCellEditable(int row, int column) { return false; } };
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JPanel header = new JPanel(new BorderLayout(12, 8));
    private List<Map<String, Object>> rows = List.of();
    private Set<String> legacyCompanyIds = Set.of(); private Map<String, String> managedCompanyRoles = Map.of(); private boolean busy; private boolean loading;
    private CompanyAssignmentOperation activeAssignment; private CompanyInviteOperation activeInvite; private CompanyRoleChangeOperation activeRoleChange; private CompanyTableReadOperation activeTableRead; private final JPanel companyFolderTools = new JPanel(new BorderLayout()); private Object activeTableNavigation; private long companyGeneration; private String companyNotice = ""; private volatile boolean disposed;
    private final Runnable changed;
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
    private final JPanel listContent = new JPanel(listLayout);
    private JScrollPane overviewScroll;
    private final JScrollPane licenseScroll = new JScrollPane();
    private final JScrollPane companySettingsScroll = new JScrollPane();
    /**
     * -1 marks a count that is not known yet; dispose resets all three to -1.
     */
    private String overviewCompany = ""; private int overviewDevices = -1; private int overviewActive = -1; private int overviewPending = -1;
    private final CompanyDeviceConnectIntent.Connector connect; private final Consumer<Throwable> failureObserver;

    enum Entry { OVERVIEW, DEVICES }

    /**
     * toString returns the label, so the combo box and list show the label rather than the record
     * form.
     */
    private record Choice(String id, String label, String role) { @Override public String toString() { return label; } }

    CompanyWorkspacePanel(
            PortalClient portal,
            Supplier<String> token,
            String language,
            Runnable changed,
            CompanyDeviceConnectIntent.Connector connect,
            Consumer<Throwable> failureObserver) {
        super(new BorderLayout());
        // failureObserver is required and construction throws NullPointerException without it. The
        // token is read once here and kept as openedToken.
        this.portal = portal; this.token = token; this.language = language; this.connect = connect; this.changed = changed; this.openedToken = token.get(); this.failureObserver = Objects.requireNonNull(failureObserver);
        JPanel top = new JPanel(new BorderLayout(12, 12));
        top.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));
        top.setBackground(UiTheme.BACKGROUND);
        header.setOpaque(false); actions.setOpaque(false);
        companies.setPreferredSize(new Dimension(260, 36)); companies.setName("companyWorkspaceSelector");
        JPanel workspace = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0)); workspace.setOpaque(false);
        // html.disable makes Swing show a company name that starts with "<html>" as plain text
        // instead of rendering it as markup.
        companies.setRenderer(new DefaultListCellRenderer() { { putClientProperty("html.disable", Boolean.TRUE); } });
        companies.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.WORKSPACE));
        workspace.add(companies); workspace.add(roleBadge);
        roleBadge.setOpaque(true); roleBadge.setBackground(UiTheme.SURFACE); roleBadge.setForeground(UiTheme.ACCENT);
        roleBadge.setBorder(BorderFactory.createEmptyBorder(7, 12, 7, 12));
        header.add(workspace, BorderLayout.CENTER);
        JPanel refreshArea = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0)); refreshArea.setOpaque(false);
        button(refreshArea, CompanyUiText.Key.REFRESH, this::refreshCompanies);
        JButton more = new JButton(t(CompanyUiText.Key.MORE)); styleAction(more, false);
        more.addActionListener(ignored -> {
            // The menu is not opened while an operation is running or after dispose.
            if (busy || disposed) return;
            JPopupMenu menu = new JPopupMenu();
            JMenuItem create = new JMenuItem(t(CompanyUiText.Key.CREATE)); create.addActionListener(event -> create()); menu.add(create);
            JMenuItem overview = new JMenuItem(t(CompanyUiText.Key.OVERVIEW)); overview.addActionListener(event -> selectView("overview")); menu.add(overview);
            // Delete is offered only when owner() holds for the selected company.
            if (owner()) {
                menu.addSeparator();
                JMenuItem deleteCompany = new JMenuItem(CompanyDeletionText.text(language, CompanyDeletionText.Key.DELETE)); deleteCompany.addActionListener(event -> deleteCompany()); menu.add(deleteCompany);
            }
            // Fonts are applied before showing, and the menu opens directly below the button.
            UiFonts.apply(menu); menu.show(more, 0, more.getHeight());
        });
        refreshArea.add(more); header.add(refreshArea, BorderLayout.EAST);
        views.setName("companySections"); views.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        views.setFixedCellHeight(44); views.setBackground(UiTheme.BACKGROUND); views.setSelectionBackground(UiTheme.SURFACE); views.setSelectionForeground(UiTheme.ACCENT);
        views.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                // Selected tabs get a 3 px accent underline, and their bottom padding drops from 9
                // to 6, so selected and unselected cells have the same height.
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
        // HORIZONTAL_WRAP with one visible row is only a starting point; doLayout resets the cell
        // width and row count on each layout.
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
        // Clearing the text fires the document listener, so the rows are filtered again.
        button(clearArea, CompanyUiText.Key.CLEAR, () -> search.setText(""));
        searchLine.add(clearArea, BorderLayout.EAST);
        // Index 0 must stay "all members", because a company change resets the filter to index 0.
        memberFilter.addItem(x(CompanyExperienceText.Key.ALL_MEMBERS)); memberFilter.addItem(x(CompanyExperienceText.Key.ACTIVE_MEMBERS)); memberFilter.addItem(x(CompanyExperienceText.Key.PENDING_MEMBERS));
        memberFilter.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.STATUS)); memberFilter.addActionListener(event -> filterRows());
        JPanel filterLine = new JPanel(new BorderLayout(12, 0)); filterLine.setOpaque(false);
        filterLine.add(resultCount, BorderLayout.WEST); filterLine.add(memberFilter, BorderLayout.EAST);
        selectionTools.setOpaque(false);
        // selectAll selects view rows, which are only the rows left after search and filtering.
        extraButton(selectionTools, CompanyExperienceText.Key.SELECT_VISIBLE, table::selectAll);
        extraButton(selectionTools, CompanyExperienceText.Key.CLEAR_SELECTION, table::clearSelection);
        filterLine.add(selectionTools, BorderLayout.CENTER);
        listTools.add(searchLine, BorderLayout.CENTER); listTools.add(filterLine, BorderLayout.SOUTH); sectionHeader.add(listTools, BorderLayout.SOUTH);
        workspaceBody.add(sectionHeader, BorderLayout.NORTH);
        table.setRowHeight(48); table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); table.setRowSorter(sorter); table.setFillsViewportHeight(true);
        table.setBackground(UiTheme.CARD); table.setForeground(UiTheme.INK); table.setShowVerticalLines(false); table.setGridColor(UiTheme.BORDER);
        table.setSelectionBackground(UiTheme.SURFACE); table.setSelectionForeground(UiTheme.INK);
        table.getTableHeader().setReorderingAllowed(false); table.getAccessibleContext().setAccessibleName(t(CompanyUiText.Key.DEVICES)); table.setIntercellSpacing(new Dimension(0, 1));
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }
            @Override public Component getTableCellRendererComponent(JTable source, Object value, boolean selected, boolean focus, int row, int column) {
                JLabel cell = (JLabel) super.getTableCellRendererComponent(source, value, selected, focus, row, column);
                cell.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
                // Striping uses the view row index, so the stripes still alternate after sorting
                // or filtering.
                cell.setBackground(selected ? UiTheme.SURFACE : row % 2 == 0 ? UiTheme.CARD : UiTheme.NAV);
                cell.setForeground(UiTheme.INK); cell.setFont(UiFonts.font(column == 0 ? Font.BOLD : Font.PLAIN, 14.0F));
                // The tooltip repeats the full value so truncated cells can still be read; null
                // shows as an empty tooltip.
                cell.setToolTipText(Objects.toString(value, ""));
                return cell;
            }
        });
        table.getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable source, Object value, boolean selected, boolean focus, int row, int column) {
                // false is passed for selected and focus, so header cells never take the selection
                // look.
                JLabel cell = (JLabel) super.getTableCellRendererComponent(source, value, false, false, row, column);
                cell.setIcon(null);
                // Only the primary sort key gets an icon. Sort keys hold model indices, so the
                // view column is converted before comparing.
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
        listContent.add(tableScroll, "rows"); listContent.add(emptyMessage, "empty");
        JPanel listHost = new JPanel(new BorderLayout(0, 8)); listHost.setOpaque(false); listHost.add(listContent, BorderLayout.CENTER); rowActions.setOpaque(false); listHost.add(rowActions, BorderLayout.SOUTH); companyFolderTools.setOpaque(false); companyFolderTools.setVisible(false); listHost.add(companyFolderTools, BorderLayout.NORTH);
        licenseScroll.putClientProperty("front.borderless", Boolean.TRUE); licenseScroll.setBorder(BorderFactory.createEmptyBorder()); licenseScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        companySettingsScroll.putClientProperty("front.borderless", Boolean.TRUE); companySettingsScroll.setBorder(BorderFactory.createEmptyBorder()); companySettingsScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        content.setOpaque(false); content.add(overviewScroll, "overview"); content.add(listHost, "table"); content.add(licenseScroll, "licenses"); content.add(companySettingsScroll, "settings");
        workspaceBody.add(content, BorderLayout.CENTER); top.add(workspaceBody, BorderLayout.CENTER);
        status.setEditable(false); status.setLineWrap(true); status.setWrapStyleWord(true); status.setOpaque(false); status.setForeground(UiTheme.MUTED);
        top.add(status, BorderLayout.SOUTH); add(top, BorderLayout.CENTER);
        // In-flight interactive work is retired on every change. While loading is set, nothing
        // else happens, which keeps repopulating the combo box from triggering reloads. If a table
        // read is pending, navigation is handed to it instead of reloading. Otherwise the
        // generation counter advances, and notice, settings, search and filter are reset before
        // the views and rows are rebuilt.
        companies.addActionListener(ignored -> { retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); retireDeviceConnect(); activeTableNavigation = null; if (!loading && activeTableRead != null) { navigateAfterTableRead(true); return; } if (!loading && !busy) { companyGeneration++; companyNotice = ""; companySettingsScroll.setViewportView(new JPanel()); pendingSearch = null; memberFilter.setSelectedIndex(0); search.setText(""); configureViews(); refreshRows(); } });
        // Retiring happens even during an adjusting selection. Reloading waits for the final event
        // and is skipped while loading or busy.
        views.addListSelectionListener(event -> { retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); retireDeviceConnect(); if (!event.getValueIsAdjusting() && !loading) { activeTableNavigation = null; if (activeTableRead != null) { navigateAfterTableRead(false); return; } } if (!event.getValueIsAdjusting() && !loading && !busy) { configureActions(); refreshRows(); } });
        // A row selection change retires the move, retirement and device-connect operations, but
        // not the folder tools.
        table.getSelectionModel().addListSelectionListener(event -> { retireCompanyMove61(); retireCompanyRetirement61(); retireDeviceConnect(); if (!event.getValueIsAdjusting()) configureRowActions(); });
        search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { filterRows(); } public void removeUpdate(DocumentEvent e) { filterRows(); } public void changedUpdate(DocumentEvent e) { filterRows(); } });
        // The viewport backgrounds, border and fonts are set again after the theme and font pass,
        // so these values are the ones that stay in effect.
        UiFonts.apply(top); UiTheme.polish(top); overviewScroll.getViewport().setBackground(UiTheme.BACKGROUND); licenseScroll.getViewport().setBackground(UiTheme.BACKGROUND);
        navigation.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER)); table.getTableHeader().setFont(UiFonts.font(Font.BOLD, 14.0F)); sectionTitle.setFont(UiFonts.font(Font.BOLD, 24.0F));
    }

    /**
     * Fits the section tabs to the panel width. For example, a width of 700 gives available = 660;
     * with 4 tabs, 660 / 4 = 165, capped to 145. If the widest tab needs 120, the width is 145,
     * giving 4 columns and 1 row, and the navigation height is 44 * 1 + 2 = 46. At a width of 300,
     * 260 / 4 = 65 is raised to 120, giving 2 columns, 2 rows and a height of 90.
     */
    @Override public void doLayout() {
        // 40 matches the 20 px left and right empty border of the top panel.
        int available = Math.max(1, getWidth() - 40);
        int count = Math.max(1, viewModel.size());
        int required = 104;
        for (int index = 0; index < viewModel.size(); index++) {
            // Tabs are measured as selected because the selected state uses the bold font, so the
            // width fits both states. The floor is 104.
            required = Math.max(required, views.getCellRenderer().getListCellRendererComponent(views, viewModel.get(index), index, true, false).getPreferredSize().width);
        }
        // The 145 cap applies only when no tab needs more than that.
        int width = Math.max(required, Math.min(145, available / count));
        int columns = Math.max(1, available / width);
        // Ceiling division: 5 tabs in 2 columns need 3 rows.
        int rowsNeeded = Math.max(1, (count + columns - 1) / columns);
        views.setFixedCellWidth(width); views.setVisibleRowCount(rowsNeeded); navigation.setPreferredSize(new Dimension(0, 44 * rowsNeeded + 2));
        super.doLayout();
    }

    void open() { refreshCompanies(); }
    void open(Entry destination) {
        // destination must not be null. DEVICES opens the "devices" section; any other entry opens
        // "overview".
        refreshCompanies(company(), Objects.requireNonNull(destination) == Entry.DEVICES ? "devices" : "overview");
    }
    /**
     * Only the interactive operations are retired here. The role change, assignment, invite and
     * table read continue, unlike in dispose.
     */
    void leave() { retireCompanyMove61(); retireCompanyRetirement61(); retireCompanyFolders(); retireDeviceConnect(); }

    /**
     * disposed is set first and is volatile, so checks on other threads see it before teardown.
     * loading is set before companies.removeAllItems, so the selector listener does not start a
     * reload while the panel is cleared. The generation counter also advances here.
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

}
