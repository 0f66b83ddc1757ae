/*
 * Swing panel that lists the audit events of one selected device in a sortable, striped table, or
 * a hint card when there are no rows to show. selectDevice and clear reset the panel for a new
 * device or for none. refresh starts a SwingWorker that fetches events with the current token off
 * the event thread, and its done step filters them to the device on the event thread. A shared
 * generation counter lets that step drop results that a newer selection, clear or dispose has
 * overtaken. Each state change ends in applyLocale, which rebuilds the texts, the rows and the
 * visible card from state and shown.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyUiText;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the audit activity of the selected device in a sortable table.
 */
final class DeviceActivityPane extends JPanel implements AutoCloseable {
    /**
     * Each constant picks the message applyLocale shows, and only LOADED reveals the table card
     * instead of the hint card.
     */
    private enum State { SELECT, UNLOADED, LOADING, EMPTY, LOADED, SIGN_IN, ERROR }
    /**
     * One filtered row: time is epoch milliseconds taken from createdAt, action is the raw action
     * code, and actor is the actor's email.
     */
    private record Event(long time, String action, String actor) {}

    private final PortalClient portal;
    /**
     * Read when a device is selected, when a load starts and when it ends; a different value at
     * the end turns the result into SIGN_IN.
     */
    private final Supplier<String> token;
    private final Supplier<String> language;

    private final JLabel heading = new JLabel();
    private final JLabel status = new JLabel();
    private final JButton refresh = new JButton();
    /** Read-only model; the first column holds epoch-millisecond timestamps. */
    private final DefaultTableModel model = new DefaultTableModel() {
        @Override public boolean isCellEditable(int row, int column) { return false; }
        // Reporting Long for column 0 makes the table use the Long renderer below to format times,
        // and makes the auto row sorter compare timestamps numerically rather than as text.
        @Override public Class<?> getColumnClass(int column) { return column == 0 ? Long.class : String.class; }
    };
    private final JTable table = new JTable(model);
    private final CardLayout bodyLayout = new CardLayout();
    private final JPanel body = new JPanel(bodyLayout);
    private final JTextArea hint = new JTextArea();

    private State state = State.SELECT;
    /**
     * Rows are always rebuilt from this list in applyLocale, so a language change re-translates
     * existing action codes without reloading.
     */
    private List<Event> shown = List.of();
    /**
     * Empty means no device; otherwise it only ever holds a nine-digit id.
     */
    private String deviceId = "";
    /**
     * Token seen at selection; reselecting the same device under the same token changes nothing.
     */
    private String contextToken;
    /**
     * Bumped by selectDevice, clear, dispose and each refresh; a worker's done step proceeds only
     * if its captured stamp still equals this value.
     */
    private long generation;
    /**
     * Non-null while a load runs, and refresh returns early then, so at most one load is in
     * flight.
     */
    private SwingWorker<List<PortalClient.AuditInfo>, Void> worker;
    private boolean disposed;

    DeviceActivityPane(PortalClient client, Supplier<String> tokenSource,
                       Supplier<String> languageSource) {
        super(new BorderLayout(0, 10));
        this.portal = Objects.requireNonNull(client);
        this.token = Objects.requireNonNull(tokenSource);
        this.language = Objects.requireNonNull(languageSource);
        setName("deviceActivityPane");
        setBackground(UiTheme.CARD);
        setPreferredSize(new Dimension(500, 250));
        setMinimumSize(new Dimension(240, 160));
        setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        // Disabling HTML keeps any text starting with <html> from being rendered as markup; every
        // label and renderer here does the same.
        heading.putClientProperty("html.disable", Boolean.TRUE);
        heading.setFont(UiFonts.font(Font.BOLD, 17f));
        heading.setForeground(UiTheme.INK);
        header.add(heading, BorderLayout.CENTER);
        refresh.setUI(new HighContrastButtonUI());
        refresh.setBackground(UiTheme.SURFACE);
        refresh.setForeground(UiTheme.INK);
        refresh.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        refresh.addActionListener(e -> refresh());
        header.add(refresh, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        table.setName("deviceActivityTable");
        table.setRowHeight(42);
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.setShowVerticalLines(false);
        table.setGridColor(UiTheme.BORDER);
        table.setIntercellSpacing(new Dimension(0, 1));
        table.setSelectionBackground(UiTheme.SURFACE);
        table.setSelectionForeground(UiTheme.INK);
        table.setBackground(UiTheme.CARD);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }

            @Override
            public Component getTableCellRendererComponent(JTable component, Object value, boolean selected,
                                                           boolean focus, int row, int column) {
                // Passing false for selected and focus keeps header cells from ever taking
                // selection or focus styling.
                JLabel cell = (JLabel) super.getTableCellRendererComponent(component, value, false, false,
                        row, column);
                cell.setIcon(null);
                if (component.getRowSorter() != null && !component.getRowSorter().getSortKeys().isEmpty()) {
                    RowSorter.SortKey key = component.getRowSorter().getSortKeys().get(0);
                    // The icon appears only on the column of the primary sort key; the view index
                    // is converted because sort keys use model indexes.
                    if (key.getColumn() == component.convertColumnIndexToModel(column)) {
                        cell.setIcon(UIManager.getIcon(key.getSortOrder() == SortOrder.ASCENDING
                                ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
                    }
                }
                cell.setBackground(UiTheme.NAV);
                cell.setForeground(UiTheme.MUTED);
                cell.setFont(UiFonts.font(Font.BOLD, 13f));
                cell.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER),
                        BorderFactory.createEmptyBorder(8, 10, 8, 10)));
                return cell;
            }
        });
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }

            @Override
            public Component getTableCellRendererComponent(JTable component, Object value, boolean selected,
                                                           boolean focus, int row, int column) {
                JLabel cell = (JLabel) super.getTableCellRendererComponent(component, value, selected,
                        focus, row, column);
                // Stripes use the view row, so they stay alternating (even CARD, odd NAV) after
                // sorting.
                cell.setBackground(selected ? UiTheme.SURFACE : row % 2 == 0 ? UiTheme.CARD : UiTheme.NAV);
                cell.setForeground(UiTheme.INK);
                cell.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                // The renderer component is reused for every cell, so any tooltip is cleared each
                // time.
                cell.setToolTipText(null);
                return cell;
            }
        });
        table.setDefaultRenderer(Long.class, new DefaultTableCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }

            @Override
            public Component getTableCellRendererComponent(JTable component, Object value, boolean selected,
                                                           boolean focus, int row, int column) {
                super.getTableCellRendererComponent(component, value, selected, focus, row, column);
                // Numbers are shown through time(); anything else, such as null, renders blank.
                setText(value instanceof Number time ? time(time.longValue()) : "");
                setHorizontalAlignment(LEADING);
                setBackground(selected ? UiTheme.SURFACE : row % 2 == 0 ? UiTheme.CARD : UiTheme.NAV);
                setForeground(UiTheme.MUTED);
                setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                return this;
            }
        });
        JScrollPane scroll = new JScrollPane(table);
        scroll.setColumnHeaderView(table.getTableHeader());
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiTheme.BORDER));
        scroll.getViewport().setBackground(UiTheme.CARD);

        hint.setName("deviceActivityHint");
        hint.setEditable(false);
        hint.setFocusable(false);
        hint.setLineWrap(true);
        hint.setWrapStyleWord(true);
        hint.setOpaque(false);
        hint.setForeground(UiTheme.MUTED);
        hint.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        JPanel hintCard = new JPanel(new BorderLayout());
        hintCard.setOpaque(false);
        hintCard.add(hint, BorderLayout.NORTH);
        body.setOpaque(false);
        // The card names "hint" and "rows" are the ones applyLocale switches between.
        body.add(hintCard, "hint");
        body.add(scroll, "rows");
        add(body, BorderLayout.CENTER);

        status.putClientProperty("html.disable", Boolean.TRUE);
        status.setForeground(UiTheme.MUTED);
        add(status, BorderLayout.SOUTH);
        // The model has no columns until this first call, which creates them with localized
        // headers and shows the SELECT hint.
        applyLocale();
    }

    void selectDevice(String id) {
        if (disposed) return;
        // Anything but exactly nine digits, including null, counts as no device; for example
        // "12345678" becomes "" and leads to the SELECT state.
        String normalized = id != null && id.matches("[0-9]{9}") ? id : "";
        String identity = token.get();
        if (normalized.equals(deviceId) && Objects.equals(identity, contextToken)) return;
        // The generation is raised before cancelling, so the cancelled worker's done step, which
        // still runs later, sees a stale stamp and leaves the new state alone.
        generation++;
        cancelWorker();
        deviceId = normalized;
        contextToken = identity;
        clearRows();
        state = deviceId.isEmpty() ? State.SELECT : State.UNLOADED;
        applyLocale();
    }

    void refresh() {
        // Ignored with no device or while a load is running.
        if (disposed || deviceId.isEmpty() || worker != null) return;
        String identity = token.get();
        clearRows();
        // A missing or blank token goes straight to SIGN_IN without any network call.
        if (identity == null || identity.isBlank()) {
            state = State.SIGN_IN;
            applyLocale();
            return;
        }

        // The stamp and the device id are captured now so done can tell whether this load is still
        // the current one.
        long stamp = ++generation;
        String selected = deviceId;
        state = State.LOADING;
        applyLocale();
        worker = new SwingWorker<>() {
            @Override protected List<PortalClient.AuditInfo> doInBackground() throws Exception {
                // Fetches every audit event visible to the token, not only this device's;
                // filtering happens in done.
                return portal.auditEvents(identity);
            }

            @Override protected void done() {
                // Stale results are dropped without touching state, because the newer action has
                // already set it.
                if (disposed || stamp != generation
                        || !selected.equals(deviceId)) return;
                // Cleared first so refresh can start a new load whichever branch follows.
                worker = null;
                // If the token changed while loading, the fetched events belong to another
                // identity and are discarded.
                if (!Objects.equals(identity, token.get())) {
                    clearRows();
                    state = State.SIGN_IN;
                    applyLocale();
                    return;
                }
                try {
                    // get() does not block here because the work has finished; for example 5
                    // events with 2 for this device give 2 rows, state LOADED and the status "2"
                    // plus the items word.
                    shown = get().stream().filter(e -> selected.equals(e.deviceId()))
                            .map(e -> new Event(e.createdAt(), e.action(), e.actorEmail())).toList();
                    state = shown.isEmpty() ? State.EMPTY : State.LOADED;
                } catch (Exception failure) {
                    // Drop old rows across every failure class before returning any state.
                    clearRows();
                    // ExecutionException is unwrapped so the real failure decides the state: a
                    // PortalException with status 401 asks for sign-in, and anything else is
                    // ERROR.
                    Throwable cause = failure instanceof ExecutionException
                            && failure.getCause() != null ? failure.getCause() : failure;
                    state = cause instanceof PortalClient.PortalException rejected
                            && rejected.status == 401 ? State.SIGN_IN : State.ERROR;
                }
                applyLocale();
            }
        };
        worker.execute();
    }

    void clear() {
        if (disposed) return;
        // Unlike selectDevice this always resets and also forgets the token, so the next selection
        // of any device starts fresh.
        generation++;
        cancelWorker();
        deviceId = "";
        contextToken = null;
        clearRows();
        state = State.SELECT;
        applyLocale();
    }

    void dispose() {
        if (disposed) return;
        // Set first so the pending done step and every later public call return early; the panel
        // is still reset once below.
        disposed = true;
        generation++;
        cancelWorker();
        deviceId = "";
        contextToken = null;
        clearRows();
        state = State.SELECT;
        applyLocale();
    }

    /**
     * Lets the panel be closed in try-with-resources; it has the same effect as dispose.
     */
    @Override public void close() { dispose(); }

    private void cancelWorker() {
        // The field is nulled before cancelling; cancel(true) may interrupt the background fetch.
        SwingWorker<List<PortalClient.AuditInfo>, Void> active = worker;
        worker = null;
        if (active != null) active.cancel(true);
    }

    private void clearRows() {
        shown = List.of();
        model.setRowCount(0);
    }

    void applyLocale() {
        heading.setText(t(CompanyUiText.Key.ACTIVITY));
        refresh.setText(t(CompanyUiText.Key.REFRESH));
        Object[] columns = { t(CompanyUiText.Key.WHEN), t(CompanyUiText.Key.EVENT),
                t(CompanyUiText.Key.PERSON) };
        // Later calls only relabel the existing columns, because resetting the identifiers would
        // rebuild the columns and lose the current sort.
        if (model.getColumnCount() == 0) model.setColumnIdentifiers(columns);
        else for (int i = 0; i < columns.length; i++) {
            table.getColumnModel().getColumn(i).setHeaderValue(columns[i]);
        }

        // Rows come only from shown, so every cleared state also leaves the table empty.
        model.setRowCount(0);
        for (Event row : shown) model.addRow(new Object[] {
                row.time(), CompanyUiText.code(tag(), row.action()), row.actor() });
        String message = switch (state) {
            case SELECT -> t(CompanyUiText.Key.SELECT);
            case UNLOADED -> hint(false);
            case LOADING -> t(CompanyUiText.Key.BUSY);
            case EMPTY -> t(CompanyUiText.Key.EMPTY_ACTIVITY);
            case LOADED -> model.getRowCount() + " " + t(CompanyUiText.Key.ITEMS);
            case SIGN_IN -> hint(true);
            case ERROR -> t(CompanyUiText.Key.ERROR);
        };
        hint.setText(message);
        hint.setRows(2);
        hint.getAccessibleContext().setAccessibleName(message);
        // Outside LOADED the status holds a single space, which keeps the label one line tall so
        // the layout does not shift.
        status.setText(state == State.LOADED ? message : " ");
        bodyLayout.show(body, state == State.LOADED ? "rows" : "hint");
        // Refresh stays disabled after dispose, with no device, or while loading.
        refresh.setEnabled(!disposed && !deviceId.isEmpty() && state != State.LOADING);
        table.getAccessibleContext().setAccessibleName(heading.getText());
        refresh.getAccessibleContext().setAccessibleName(refresh.getText());
        UiFonts.apply(this);
        table.getTableHeader().repaint();
        revalidate();
        repaint();
    }

    /** Localized hint for the signed-out or not-yet-loaded state. */
    private String hint(boolean signedOut) {
        String l = tag();
        // Matching uses the tag prefix, so "zh-TW" and "zh-CN" both get Chinese; unmatched tags
        // fall back to English.
        if (l.startsWith("zh")) return signedOut ? "登录以查看此设备的活动。"
                : "选择刷新以加载此设备的活动。";
        if (l.startsWith("es")) return signedOut ? "Inicia sesión para ver la actividad del dispositivo."
                : "Pulsa Actualizar para cargar la actividad del dispositivo.";
        if (l.startsWith("ko")) return signedOut ? "기기 활동을 보려면 로그인하세요."
                : "새로 고침을 눌러 기기 활동을 불러오세요.";
        if (l.startsWith("vi")) return signedOut ? "Đăng nhập để xem hoạt động của thiết bị."
                : "Nhấn Làm mới để tải hoạt động của thiết bị.";
        return signedOut ? "Sign in to view this device's activity."
                : "Use Refresh to load this device's activity.";
    }

    /**
     * A null language tag is treated as "en".
     */
    private String tag() { return Objects.toString(language.get(), "en"); }
    private String t(CompanyUiText.Key key) { return CompanyUiText.text(tag(), key); }

    private String time(long epochMillis) {
        try {
            // Medium date and short time in the tag's locale and the system zone; an instant the
            // formatter cannot handle gives a blank cell instead of an exception.
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(Locale.forLanguageTag(tag())).withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(epochMillis));
        } catch (DateTimeException e) { return ""; }
    }
}
