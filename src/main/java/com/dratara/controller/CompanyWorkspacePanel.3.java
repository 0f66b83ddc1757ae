package com.dratara.controller;

import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;
import com.dratara.p2p.CompanyWorkspaceText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;

/**
 * Tabbed workspace for one selected company. Role checks always read the company selected in the
 * combo, so a permission answer changes as soon as the selection changes.
 */
final class CompanyWorkspacePanel extends JPanel {

    private record Choice(String id, String label, String role) {
        /**
         * The combo and the view list render a choice by its label, while the code matches by id.
         */
        public String toString() {
            return label;
        }
    }

    /**
     * policyKnown is false when the host profile could not be read; then no company is counted as
     * legacy.
     */
    private record CompanySnapshot(List<Map<String, Object>> companies, Map<String, String> managedRoles, boolean policyKnown) {}

    private final PortalClient portal;

    private final String openedToken;

    private final String language;

    private final JComboBox<Choice> companies = new JComboBox<>();
    private final DefaultListModel<Choice> viewModel = new DefaultListModel<>();
    private final JList<Choice> views = new JList<>(viewModel);
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private List<Map<String, Object>> rows = List.of();
    private Set<String> legacyCompanyIds = Set.of();
    private Map<String, String> managedCompanyRoles = Map.of();
    private boolean busy;
    private boolean loading;
    private long companyGeneration;
    private volatile boolean disposed;

    private final JTextField search = new JTextField();
    private final JComboBox<String> memberFilter = new JComboBox<>();
    private String pendingSearch;
    private final JScrollPane companySettingsScroll = new JScrollPane();
    /**
     * -1 means the count is unknown, and metric() shows it as a dash.
     */
    private int overviewDevices = -1, overviewActive = -1, overviewPending = -1;
    private boolean overviewFromLists;

    private String w(CompanyWorkspaceText.Key key) {
        return CompanyWorkspaceText.text(language, key);
    }

    private String f(CompanyWorkflowText.Key key) {
        return CompanyWorkflowText.text(language, key);
    }

    private String j(CompanyJoinRequestsText.Key key) {
        return CompanyJoinRequestsText.text(language, key);
    }

    /** Vertical stack that follows the viewport width and scrolls only vertically. */
    private static final class VerticalSections extends JPanel implements Scrollable {
        VerticalSections() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 24;
        }

        /**
         * A page step keeps 24 px of overlap, never less than 24. For example, a 400 px view steps
         * 376 px.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(24, visibleRect.height - 24);
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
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

    private JPanel metric(String label, int value) {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        panel.setName("companyMetric");
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createMatteBorder(0, 0, 1, 0, UiTheme.BORDER), BorderFactory
                .createEmptyBorder(10, 0, 14, 8)));
        // Negative values mean no count is available yet.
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
        // Caps the height so BoxLayout does not stretch the card. For example, 3 rows allow at
        // most 70 + 3 * 20 = 130 px.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70 + rows * 20));
        return panel;
    }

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
        if (choice != null) {
            // The column count must match the number of metrics added below: 3 for owners, 1
            // otherwise.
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
        // Skip rules: with no company, show nothing. People, access and activity need owner or
        // admin. Access also needs per-device grants, and activity needs owner.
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
            // Rows 1 and 2 use workspace titles, and the others use the generic label for the same
            // index.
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
        // Rows are fixed at 84 px, so the block height is fixed to the rows shown and is not
        // stretched.
        sections.setMinimumSize(new Dimension(0, visibleSections * 84));
        sections.setPreferredSize(new Dimension(0, visibleSections * 84));
        sections.setMaximumSize(new Dimension(Integer.MAX_VALUE, visibleSections * 84));
        panel.add(sections);
        panel.add(Box.createVerticalStrut(8));
        panel.setToolTipText((overviewFromLists
                ? f(CompanyWorkflowText.Key.OVERVIEW_FALLBACK)
                + " " : "")
                + policyHelp(w(CompanyWorkspaceText.Key.SECURITY_HELP)));
        return panel;
    }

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
        open.addActionListener(event -> {
            if (busy || disposed)
                return;
            try {
                // Throwing here lets the missing-browser case share the fallback below.
                if (!Desktop.isDesktopSupported()
                        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    throw new IOException("Browser unavailable");
                Desktop.getDesktop().browse(URI.create("https://cloud.vendor.example/#billing"));
            } catch (Exception e) {
                // When the browser cannot be opened, the address is shown so it can be copied by
                // hand.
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

    private void selectView(String id) {
        if (busy || disposed)
            return;
        for (int index = 0; index < viewModel.size(); index++)
            if (viewModel.get(index).id().equals(id)) {
                views.setSelectedIndex(index);
                return;
            }
        // Reaching this point means the target view is not in the list for the current role.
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

    private boolean managed() {
        Choice choice = (Choice) companies.getSelectedItem();
        // Managed only when the listed role equals the role the host profile approved for that
        // company. A mismatch counts as not managed.
        return choice != null && choice.role().equals(managedCompanyRoles.get(choice.id()));
    }

    private boolean canOpenSettings63() {
        // && binds tighter than ||. Settings open for a managed owner or admin, or for an owner of
        // a legacy company.
        return managed() && canReadPeople() || owner() && legacyCompanyIds.contains(company());
    }

    private boolean perDeviceGrants() {
        return legacyCompanyIds.contains(company());
    }

    private boolean canManageMembers() {
        return owner() || managed() && admin();
    }

    private boolean canEditMember(Map<String, Object> row) {
        // Only active or invited members can be edited, and an owner row never can.
        if (row == null || !Set.of("ACTIVE", "INVITED").contains(str(row, "status"))
                || "OWNER".equals(str(row, "role")))
            return false;
        // Owners may edit any such row. Admins of managed companies may edit only technicians and
        // viewers.
        return owner() || managed() && admin()
                && Set.of("TECHNICIAN", "VIEWER").contains(str(row, "role"));
    }

    private boolean canUnassignDevice(Map<String, Object> row) {
        // A null row is refused even for owners, unlike canManageDevice.
        return row != null && (owner() || managed() && admin() && canManageDevice(row));
    }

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

    private boolean canManageDevice(Map<String, Object> row) {
        // Owners pass even with a null row. Admins need both VIEW and MANAGE_ACCESS on that
        // device.
        return owner() || admin() && row != null
                && row.get("permissions") instanceof List<?> permissions
                && permissions.contains("VIEW") && permissions.contains("MANAGE_ACCESS");
    }

    private boolean canManageSelection() {
        // An empty selection is refused. View indices are mapped to the model because sorting or
        // filtering can reorder table rows.
        return !selectedDeviceIds().isEmpty()
                && Arrays.stream(table.getSelectedRows()).allMatch(
                row -> canManageDevice(rows.get(table.convertRowIndexToModel(row))));
    }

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

    private void fonts(Container parent) {
        for (Component component : parent.getComponents()) {
            component.setFont(UiFonts.font(Font.PLAIN, 14.0F));
            // Disables HTML rendering so text from portal data is shown literally.
            if (component instanceof JComponent c)
                c.putClientProperty("html.disable", Boolean.TRUE);
            if (component instanceof Container child)
                fonts(child);
        }
    }

    private Object display(String key, Object value) {
        // createdAt is read as epoch milliseconds and printed in the local default time zone.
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

    private void refreshCompanies(String focusCompanyId, String focusView) {
        // Captured before the early return and before configureViews, which may replace the
        // current view selection.
        String previous = company(), view = focusView == null ? kind() : focusView;
        if (disposed || busy)
            return;
        // State from the previous company list is dropped before loading. This way no stale
        // permissions or settings stay visible while the request runs.
        retireCompanyFolders();
        // Each refresh gets a new generation, so results from an earlier refresh can be told
        // apart.
        companyGeneration++;
        companySettingsScroll.setViewportView(new JPanel());
        legacyCompanyIds = Set.of();
        managedCompanyRoles = Map.of();
        configureViews();
        work(() -> {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) portal.companyRows(
                    openedToken, "companies", null);
            // Checked before the second call so a superseded refresh does not go on to fetch the
            // profile.
            requireCurrent();
            try {
                return new CompanySnapshot(list,
                        portal.companyHostProfile(openedToken).approvedCompanyRoles(), true);
            } catch (PortalClient.PortalException profileFailure) {
                // Authentication failures propagate; other profile failures only degrade policy
                // knowledge.
                if (profileFailure.status == 401)
                    throw profileFailure;
                // A 404 or 501 counts as known policy with no managed companies, so every company
                // becomes legacy. Any other status leaves policy unknown.
                return new CompanySnapshot(list, Map.of(), profileFailure.status == 404
                        || profileFailure.status == 501);
            } catch (IOException profileFailure) {
                // A network failure still shows the company list, with policy unknown.
                return new CompanySnapshot(list, Map.of(), false);
            }
        }, data -> {
            CompanySnapshot snapshot = (CompanySnapshot) data;
            managedCompanyRoles = snapshot.managedRoles();
            Set<String> legacy = new HashSet<>();
            // Legacy companies are those the profile does not list as managed. They are counted
            // only when the policy is known.
            if (snapshot.policyKnown()) {
                for (Map<String, Object> item : snapshot.companies()) {
                    if (!managedCompanyRoles.containsKey(str(item, "companyId"))) {
                        legacy.add(str(item, "companyId"));
                    }
                }
            }
            legacyCompanyIds = Set.copyOf(legacy);
            // Rebuilding the combo fires selection changes; loading marks them as part of this
            // rebuild.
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
            // The requested company wins over the previous one. If neither is present, the combo
            // keeps the first item added, or stays empty when there are no companies.
            if (target != null)
                companies.setSelectedItem(target);
            else if (fallback != null)
                companies.setSelectedItem(fallback);
            pendingSearch = null;
            // Requires memberFilter to hold at least one item.
            memberFilter.setSelectedIndex(0);
            search.setText("");
            loading = false;
            configureViews();
            // The view list is rebuilt for the new role first, so the old view is restored only if
            // it still exists.
            restoreView(view);
            refreshRows();
        });
    }

    private void restoreView(String id) {
        loading = true;
        // An id that is not in the list leaves the current selection unchanged.
        for (int index = 0; index < viewModel.size(); index++)
            if (id.equals(viewModel.get(index).id()))
                views.setSelectedIndex(index);
        // Actions are configured once after the selection settles, not on each transient change.
        loading = false;
        configureActions();
    }
}
