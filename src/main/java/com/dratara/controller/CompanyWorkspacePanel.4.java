package com.dratara.controller;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;
import com.dratara.p2p.CompanyWorkspaceText;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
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
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Company workspace: a company picker, a list of views and a filtered table, with toolbar and
 * per-row actions rebuilt whenever the company, view, selection or busy state changes.
 */
final class CompanyWorkspacePanel extends JPanel {
    enum Entry { OVERVIEW, DEVICES }
    /**
     * The combo box and view list render a Choice through toString, so only the label is shown
     * while the id drives the logic.
     */
    private record Choice(String id, String label, String role) { public String toString() { return label; } }

    private final PortalClient portal;
    private final Supplier<String> token;
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultListModel<Choice> viewModel = new DefaultListModel<>();
    private final JList<Choice> views = new JList<>(viewModel);
    private final JTable table = new JTable(model);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private List<Map<String,Object>> rows = List.of();
    private boolean busy, loading;
    private final List<PendingCompanyMove61> pendingCompanyMoves61 = new ArrayList<>();
    private CompanyDeviceConnectIntent activeDeviceConnect; private long companyGeneration; private volatile boolean disposed;
    private final String openedToken, language; private final JLabel sectionTitle = new JLabel();
    private final JTextArea sectionHelp = new JTextArea(); private final JTextField search = new JTextField();
    private final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model); private final JPanel listTools = new JPanel(new BorderLayout(10, 8));
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
    private final JTextArea emptyMessage = new JTextArea();
    private final JLabel roleBadge = new JLabel(); private final JLabel resultCount = new JLabel();
    private final JComboBox<String> memberFilter = new JComboBox<>(); private final JPanel selectionTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
    private String pendingSearch;
    private final CardLayout listLayout = new CardLayout(); private final JPanel listContent = new JPanel(listLayout);
    /**
     * A count of -1 means it is not known yet for the current overview company.
     */
    private JScrollPane overviewScroll; private String overviewCompany = ""; private int overviewDevices = -1, overviewActive = -1, overviewPending = -1;
    private boolean overviewFromLists;
    private final CompanyDeviceConnectIntent.Connector connect;

    private void configureViews() {
        // Remember the current view so it can be restored after the list is rebuilt. loading stays
        // true until the rebuild ends, which makes connectSelectedDevice ignore clicks fired while
        // the selection is changing.
        String already = views.getSelectedValue() == null ? "overview" : kind(); loading = true;
        viewModel.clear();
        viewModel.addElement(new Choice("overview", t(CompanyUiText.Key.OVERVIEW), ""));
        viewModel.addElement(new Choice("devices", t(CompanyUiText.Key.DEVICES), ""));
        if (canReadPeople()) { viewModel.addElement(new Choice("members", w(CompanyWorkspaceText.Key.PEOPLE), "")); if (perDeviceGrants()) viewModel.addElement(new Choice("grants", w(CompanyWorkspaceText.Key.ACCESS), "")); }
        if (managed() && canReadPeople()) viewModel.addElement(new Choice("requests", j(CompanyJoinRequestsText.Key.TITLE), ""));
        if (canOpenSettings63()) viewModel.addElement(new Choice("settings", CompanySettingsText.text(language, CompanySettingsText.Key.TITLE), ""));
        if (owner()) {
            viewModel.addElement(new Choice("audit", t(CompanyUiText.Key.ACTIVITY), ""));
            viewModel.addElement(new Choice("licenses", w(CompanyWorkspaceText.Key.LICENSES), ""));
        }
        viewModel.addElement(new Choice("invitations", t(CompanyUiText.Key.INVITATIONS), ""));
        views.setSelectedIndex(0);
        // Reselect the earlier view only if it still exists for the new role. Otherwise the
        // overview at index 0 stays selected.
        for (int i = 0; i < viewModel.size(); i++) if (viewModel.get(i).id().equals(already)) views.setSelectedIndex(i);
        // Without a company, only the invitations view can still be used, so every other view
        // falls back to the overview.
        if (company().isEmpty() && !already.equals("invitations")) views.setSelectedIndex(0);
        Choice selected = (Choice) companies.getSelectedItem();
        roleBadge.setText(selected == null ? "" : CompanyUiText.code(language, selected.role()));
        // Counts from the previous company must not show on this company's overview, so they are
        // reset to unknown.
        if (!overviewCompany.equals(company())) { overviewCompany = company(); overviewPending = overviewActive = overviewDevices = -1; overviewFromLists = false; }
        // loading is cleared before configureActions so the actions it builds start out usable.
        overviewScroll.setViewportView(buildOverview()); loading = false; configureActions();
    }

    private void configureActions() {
        actions.removeAll(); String kind = kind(); Choice selected = views.getSelectedValue();
        sectionTitle.setText(selected == null ? t(CompanyUiText.Key.OVERVIEW) : selected.label());
        sectionHelp.setText(kind.equals("settings") ? CompanySettingsText.text(language, CompanySettingsText.Key.HELP)
                : kind.equals("requests") ? j(CompanyJoinRequestsText.Key.HELP)
                : kind.equals("licenses") ? f(CompanyWorkflowText.Key.WEBSITE_BILLING_TITLE)
                : kind.equals("invitations") ? f(CompanyWorkflowText.Key.INVITATIONS_HELP)
                : policyHelp(t(switch (kind) { case "devices" -> CompanyUiText.Key.DEVICE_HELP; case "members" -> CompanyUiText.Key.MEMBER_HELP; case "grants" -> CompanyUiText.Key.ACCESS_HELP; case "audit" -> CompanyUiText.Key.ACTIVITY_HELP; default -> CompanyUiText.Key.GET_STARTED; })));
        // The overview, licenses and settings views have no table, so search, filters and export
        // are hidden for them.
        listTools.setVisible(!Set.of("overview", "licenses", "settings").contains(kind));
        table.getAccessibleContext().setAccessibleName(sectionTitle.getText());
        memberFilter.setVisible(kind.equals("members"));
        selectionTools.setVisible(kind.equals("devices") && canReadPeople());
        if (kind.equals("devices") && owner()) button(actions, CompanyUiText.Key.ASSIGN, this::assign);
        if (kind.equals("devices") && !pendingCompanyMoves61.isEmpty()) { JButton check = new JButton(moveText61(CompanyHostMoveText61.Key.CHECK)); styleAction(check, false); check.addActionListener(e -> checkCompanyMoves61()); actions.add(check); }
        if (kind.equals("members") && canManageMembers()) button(actions, CompanyUiText.Key.INVITE, this::invite);
        if (!Set.of("overview", "licenses", "settings").contains(kind)) {
            JButton export = new JButton(w(CompanyWorkspaceText.Key.EXPORT)); styleAction(export, false);
            export.addActionListener(e -> { if (!busy && !disposed) exportVisible(); }); actions.add(export);
        }
        configureRowActions(); actions.revalidate(); actions.repaint();
    }
    private void configureRowActions() {
        // Pending move and retirement work is retired before the buttons are rebuilt, since it
        // belonged to the old selection.
        retireCompanyMove61(); retireCompanyRetirement61(); rowActions.removeAll(); Map<String,Object> r = selectedOrNull(); String kind = kind();
        // A multi-row device selection shows only a count and bulk sharing, never the single-row
        // actions.
        if (kind.equals("devices") && table.getSelectedRowCount() > 1) { rowActions.add(new JLabel(table.getSelectedRowCount() + " " + x(CompanyExperienceText.Key.SELECTED))); if (perDeviceGrants() && canManageSelection()) extraButton(rowActions, CompanyExperienceText.Key.SHARE_SELECTED, this::shareSelected); }
        else if (r == null) rowActions.add(new JLabel(t(CompanyUiText.Key.SELECT_ACTION)));
        else if (kind.equals("invitations")) { button(rowActions, CompanyUiText.Key.ACCEPT, () -> memberAction("accept")); button(rowActions, CompanyUiText.Key.DECLINE, () -> memberAction("decline")); }
        else if (kind.equals("devices")) { if (!managed() || !"VIEWER".equals(((Choice) companies.getSelectedItem()).role())) button(rowActions, CompanyUiText.Key.CONNECT, this::connectSelectedDevice); if (perDeviceGrants() && canManageDevice(r)) { extraButton(rowActions, CompanyExperienceText.Key.SHARE_SELECTED, this::shareSelected); JButton more = new JButton(t(CompanyUiText.Key.MORE)); styleAction(more, false); more.addActionListener(e -> { if (busy || disposed || !perDeviceGrants()) return; JPopupMenu menu = new JPopupMenu(); JMenuItem grant = new JMenuItem(t(CompanyUiText.Key.GRANT)); grant.addActionListener(x -> grant()); menu.add(grant); if (owner()) { JMenuItem unassign = new JMenuItem(t(CompanyUiText.Key.UNASSIGN)); unassign.addActionListener(x -> deviceAction("unassign")); menu.add(unassign); } UiFonts.apply(menu); menu.show(more, 0, more.getHeight()); }); rowActions.add(more); } else if (canUnassignDevice(r)) button(rowActions, CompanyUiText.Key.UNASSIGN, () -> deviceAction("unassign")); }
        else if (kind.equals("members") && canReadPeople()) { if (perDeviceGrants() && "ACTIVE".equals(str(r,"status"))) extraButton(rowActions, CompanyExperienceText.Key.VIEW_ACCESS, () -> { pendingSearch = str(r, "email"); selectView("grants"); }); if (canEditMember(r)) { JButton role = new JButton(f(CompanyWorkflowText.Key.CHANGE_ROLE)); styleAction(role, false); role.addActionListener(e -> { if (!busy && !disposed) changeRole(); }); rowActions.add(role); button(rowActions, "INVITED".equals(str(r,"status")) ? CompanyUiText.Key.CANCEL_INVITE : CompanyUiText.Key.REMOVE, () -> memberAction("remove")); } }
        else if (kind.equals("grants") && perDeviceGrants() && canReadPeople()) button(rowActions, CompanyUiText.Key.REVOKE, () -> deviceAction("revoke"));
        else if (kind.equals("requests") && canReviewRequest(r)) for (boolean approve : new boolean[] {true, false}) { JButton button = new JButton(j(approve ? CompanyJoinRequestsText.Key.APPROVE : CompanyJoinRequestsText.Key.REJECT)); styleAction(button, approve); button.addActionListener(e -> reviewRequest(approve)); rowActions.add(button); }
        // Transfer is added after the branch above, so it sits beside the other device buttons
        // whenever the device can be unassigned.
        if (kind.equals("devices") && canUnassignDevice(r)) { JButton transfer = new JButton(moveText61(CompanyHostMoveText61.Key.TRANSFER)); styleAction(transfer, false); transfer.addActionListener(e -> moveSelectedCompanyDevice61()); rowActions.add(transfer); }
        // While busy, every row button is built but disabled.
        enabled(rowActions, !busy); rowActions.revalidate(); rowActions.repaint();
    }
    private void connectSelectedDevice() {
        if (disposed || busy || loading || !isShowing() || !"devices".equals(kind())) return;
        Choice company = (Choice) companies.getSelectedItem(); Map<String,Object> row = selectedOrNull();
        if (company == null || row == null || (managed() && "VIEWER".equals(company.role()))) return;
        // Only a nine-digit device id is connectable. Any other value, or an empty opened token,
        // makes the click do nothing.
        String deviceId = str(row, "deviceId"); if (!deviceId.matches("[0-9]{9}") || openedToken == null || openedToken.isBlank()) return;
        // Snapshot of the state at click time. The intent compares against it later.
        Supplier<String> tokenAtClick = token; List<Map<String,Object>> rowsAtClick = rows; long generationAtClick = companyGeneration;
        Choice sectionAtClick = views.getSelectedValue(); retireDeviceConnect();
        // The intent stays current only while nothing has changed since the click: same token
        // supplier and token value, company, generation, view, rows list, selected row and device
        // id, and not busy, loading or disposed. Its finish callback clears activeDeviceConnect
        // only if this intent is still the active one.
        CompanyDeviceConnectIntent intent = new CompanyDeviceConnectIntent(this, portal, openedToken, company.id(), deviceId, () -> activeDeviceConnect, () -> !disposed && !busy && !loading && token == tokenAtClick && Objects.equals(openedToken, tokenAtClick.get()) && !disposed && !busy && !loading && companies.getSelectedItem() == company && companyGeneration == generationAtClick && views.getSelectedValue() == sectionAtClick && "devices".equals(kind()) && rows == rowsAtClick && selectedOrNull() == row && deviceId.equals(str(row, "deviceId")) && (!managed() || !"VIEWER".equals(company.role())), finished -> { if (activeDeviceConnect == finished) activeDeviceConnect = null; });
        // If connecting throws, the intent is closed anyway. The original failure is rethrown,
        // with any failure from closing gathered with it, and it keeps its Error or
        // RuntimeException type.
        activeDeviceConnect = intent; try { if (intent.current()) connect.accept(intent); else intent.close(); } catch (RuntimeException | Error failure) { Throwable cleanup = RemoteSessionWindowEvents.collect(() -> { throw failure; }, intent::close); if (cleanup instanceof Error error) throw error; throw (RuntimeException) cleanup; }
    }
    /**
     * The field is cleared before close, so anything that runs during close already sees no active
     * connect.
     */
    private void retireDeviceConnect() { CompanyDeviceConnectIntent obsolete = activeDeviceConnect; activeDeviceConnect = null; if (obsolete != null) obsolete.close(); }
    private void filterRows() {
        if (disposed) return; sorter.setRowFilter(new RowFilter<>() { public boolean include(RowFilter.Entry<? extends DefaultTableModel, ? extends Integer> entry) {
            // The identifier is the model row index, not the sorted view index. That is why it can
            // index rows, guarded by rows.size() for when the table and rows differ.
            int row = entry.getIdentifier();
            if (kind().equals("devices") && row < rows.size() && !companyFolderIncludes(rows, row)) return false;
            // Member filter index 0 shows everyone, 1 shows only ACTIVE and any other index shows
            // only INVITED.
            if (kind().equals("members") && memberFilter.getSelectedIndex() > 0 && row < rows.size()
                    && !str(rows.get(row), "status").equals(memberFilter.getSelectedIndex() == 1 ? "ACTIVE" : "INVITED")) return false;
            List<Object> values = new ArrayList<>(); for (int i = 0; i < entry.getValueCount(); i++) values.add(entry.getValue(i)); return CompanyUiText.matches(search.getText(), values); } });
        // table.getRowCount() counts rows after filtering, so the empty card also appears when
        // search hides every row.
        listLayout.show(listContent, table.getRowCount() == 0 ? "empty" : "rows");
        // Message priority: busy first, then no company (outside invitations), then an empty list
        // for this view, and finally "no results" when rows exist but are all filtered out.
        emptyMessage.setText(busy ? t(CompanyUiText.Key.BUSY) : company().isEmpty() && !kind().equals("invitations") ? t(CompanyUiText.Key.EMPTY_SETUP) : rows.isEmpty() ? kind().equals("requests") ? j(CompanyJoinRequestsText.Key.EMPTY) : t(CompanyUiText.emptyKey(kind())) : t(CompanyUiText.Key.NO_RESULTS));
        // Visible rows over total rows, for example "3 / 10" when the search keeps 3 of 10.
        resultCount.setText(table.getRowCount() + " / " + rows.size() + " " + t(CompanyUiText.Key.ITEMS));
        // Filtering may hide the selected row, so the row actions are rebuilt.
        configureRowActions(); }
}
