/*
 * Shows the local session history from a SessionHistoryModel as a table, either as a compact list
 * of at most five rows with a view-all button or as a full view with search, refresh and
 * clear-ended controls. Model notifications and explicit refreshes both go through render on the
 * Swing event thread, which drops snapshots from another scope and prefers the model's newest
 * revision. The scope, revision and epoch of the last rendered snapshot are kept so that a click
 * or Enter on a row builds a ReconnectRequest for exactly the row that was shown. That request
 * reaches the consumer only if the model still matches; otherwise the table is redrawn. close
 * detaches the listener, and every queued action checks the closed flag first.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/** Compact and full local-history presentations over one immutable model snapshot. */
final class SessionHistoryPanel extends JPanel implements AutoCloseable {
    /**
     * COMPACT stops listing after COMPACT_LIMIT matches and shows the view-all button; FULL adds
     * the search field, refresh and clear-ended buttons and lists every match.
     */
    enum Mode { COMPACT, FULL }

    /**
     * Checked in render's loop, which breaks as soon as the visible list reaches this size, so the
     * compact table never holds more than five rows.
     */
    private static final int COMPACT_LIMIT = 5;

    private final SessionHistoryModel history;
    private final Mode mode;
    private final SessionHistoryModel.Listener listener;
    private final HistoryRows rows = new HistoryRows();
    private final JTable table = new JTable(rows);
    private final JLabel heading = new JLabel();
    private final JButton viewAll = button("sessionHistoryViewAll");
    private final JButton refresh = button("sessionHistoryRefresh");
    private final JButton clearAll = button("sessionHistoryClearAll");
    private final JButton connectSelected = button("sessionHistoryConnect");
    private final BooleanSupplier confirmClear;
    private final Consumer<ReconnectRequest> reconnect;
    private final JTextField search = new JTextField();
    private final JLabel searchLabel = new JLabel();
    private final JTextArea empty = copy("sessionHistoryEmpty");
    private final JTextArea footer = copy("sessionHistoryFooter");
    private final CardLayout contentLayout = new CardLayout();
    /**
     * Holds two cards, "rows" for the scrolling table and "empty" for the empty message, and
     * render picks one according to whether any entry passed the filter.
     */
    private final JPanel content = open(contentLayout);
    private String language = "en";
    /**
     * Highest revision rendered so far, starting at -1 so the first snapshot always passes. Only
     * non-forced renders compare against it.
     */
    private long lastRevision = -1L;
    /**
     * This field and the next two record where the displayed rows came from. reconnectSelected
     * copies them into the request instead of re-reading the model, so a request always describes
     * what the user saw.
     */
    private SessionHistoryModel.Scope renderedScope;
    private long renderedRevision = -1L;
    private long renderedScopeEpoch = -1L;
    /**
     * Volatile because close may run off the event thread, while the queued actions that read this
     * flag run on it.
     */
    private volatile boolean closed;

    /**
     * Delegates with no confirmation supplier, so clearing asks through the built-in dialog, and
     * with no reconnect consumer, so rows cannot be reconnected.
     */
    SessionHistoryPanel(SessionHistoryModel history, Mode mode, Runnable viewAll) {
        this(history, mode, viewAll, null);
    }

    SessionHistoryPanel(SessionHistoryModel history, Mode mode, Runnable viewAll,
                        BooleanSupplier confirmClear) {
        this(history, mode, viewAll, confirmClear, null);
    }

    /**
     * Builds the layout for the given mode, wires the buttons, search field, mouse and Enter key,
     * registers the model listener and then renders once. A null viewAll leaves the view-all
     * button disabled, and a null reconnect leaves the connect button out of the layout.
     */
    SessionHistoryPanel(SessionHistoryModel history, Mode mode, Runnable viewAll,
                        BooleanSupplier confirmClear,
                        Consumer<ReconnectRequest> reconnect) {
        super(new BorderLayout(0, 12));
        this.history = Objects.requireNonNull(history);
        this.mode = Objects.requireNonNull(mode);
        // Without a supplied confirmation, confirmClearEnded shows a modal dialog. In a headless
        // environment it always answers false.
        this.confirmClear = confirmClear == null ? this::confirmClearEnded : confirmClear;
        this.reconnect = reconnect;
        setName("sessionHistory-" + mode.name().toLowerCase(Locale.ROOT));
        setOpaque(false);
        heading.setName("sessionHistoryHeading");
        heading.putClientProperty("html.disable", Boolean.TRUE);
        heading.setForeground(UiTheme.INK);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 19f));
        JPanel header = open(new BorderLayout(12, 8));
        JPanel actions = open(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        // The connect button starts disabled whether or not it is shown. The selection listener
        // enables it only once a row is selected and a consumer exists.
        if (reconnect != null) {
            actions.add(connectSelected);
        }
        connectSelected.setEnabled(false);
        if (mode == Mode.COMPACT) {
            actions.add(this.viewAll);
            this.viewAll.setEnabled(viewAll != null);
            header.add(heading, BorderLayout.WEST);
            header.add(actions, BorderLayout.EAST);
        } else {
            search.setName("sessionHistorySearch");
            search.setColumns(24);
            actions.add(refresh);
            actions.add(clearAll);
            searchLabel.setName("sessionHistorySearchLabel");
            searchLabel.setLabelFor(search);
            searchLabel.putClientProperty("html.disable", Boolean.TRUE);
            searchLabel.setForeground(UiTheme.MUTED);
            JPanel searchPanel = open(new BorderLayout(0, 4));
            searchPanel.add(searchLabel, BorderLayout.NORTH);
            searchPanel.add(search, BorderLayout.CENTER);
            JPanel actionRow = open(new BorderLayout());
            actionRow.add(actions, BorderLayout.SOUTH);
            JPanel toolbar = open(new BorderLayout(8, 0));
            toolbar.setName("sessionHistoryToolbar");
            toolbar.add(searchPanel, BorderLayout.CENTER);
            toolbar.add(actionRow, BorderLayout.EAST);
            header.add(heading, BorderLayout.NORTH);
            header.add(toolbar, BorderLayout.SOUTH);
        }
        add(header, BorderLayout.NORTH);

        // The closed check stops a late click from running the callback after close.
        this.viewAll.addActionListener(event -> {
            if (!closed && viewAll != null) {
                viewAll.run();
            }
        });
        refresh.addActionListener(event -> refresh());
        clearAll.addActionListener(event -> clearEndedWithConfirmation());
        connectSelected.addActionListener(event -> reconnectSelected());
        // Any edit to the search text triggers a forced render, so the filter applies on each
        // keystroke and even a same-revision snapshot is redrawn.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { refresh(); }
            @Override public void removeUpdate(DocumentEvent event) { refresh(); }
            @Override public void changedUpdate(DocumentEvent event) { refresh(); }
        });

        table.setName("sessionHistoryTable");
        table.setRowHeight(38);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // With a row sorter, view row indices differ from model indices after sorting. That is why
        // reconnectSelected and HistoryCell convert every row index before reading rows.entries.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.getSelectionModel().addListSelectionListener(event ->
                connectSelected.setEnabled(!closed && reconnect != null
                        && table.getSelectedRow() >= 0));
        // A single left click on a row selects it and reconnects at once. Because the table fills
        // the viewport, clicks below the last row give rowAtPoint -1 and are ignored.
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1
                        && table.rowAtPoint(event.getPoint()) >= 0) {
                    table.setRowSelectionInterval(table.rowAtPoint(event.getPoint()),
                            table.rowAtPoint(event.getPoint()));
                    reconnectSelected();
                }
            }
        });
        // Binding Enter in this input map lets it reconnect the selected row while focus is in the
        // table, instead of moving the selection to the next row.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"),
                "reconnect-history-device");
        table.getActionMap().put("reconnect-history-device", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                reconnectSelected();
            }
        });
        table.setBackground(UiTheme.CARD);
        table.setForeground(UiTheme.INK);
        table.setSelectionBackground(UiTheme.SURFACE);
        table.setSelectionForeground(UiTheme.INK);
        table.getTableHeader().setBackground(UiTheme.NAV);
        table.getTableHeader().setForeground(UiTheme.MUTED);
        table.getTableHeader().setPreferredSize(new Dimension(200, 30));
        // Instant and Duration need their own registration because JTable looks up renderers by
        // column class. The String, Type and Outcome columns fall back to the Object entry through
        // its superclass lookup, so every column uses HistoryCell.
        table.setDefaultRenderer(Object.class, new HistoryCell());
        table.setDefaultRenderer(Instant.class, new HistoryCell());
        table.setDefaultRenderer(Duration.class, new HistoryCell());
        // Widths are set by view position while the columns are still in model order: device,
        // started, duration, type, outcome.
        table.getColumnModel().getColumn(0).setPreferredWidth(270);
        table.getColumnModel().getColumn(1).setPreferredWidth(165);
        table.getColumnModel().getColumn(2).setPreferredWidth(105);
        table.getColumnModel().getColumn(3).setPreferredWidth(140);
        table.getColumnModel().getColumn(4).setPreferredWidth(150);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setName("sessionHistoryScroll");
        scroll.setColumnHeaderView(table.getTableHeader());
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UiTheme.CARD);
        scroll.setPreferredSize(new Dimension(780, mode == Mode.COMPACT ? 220 : 360));
        empty.setRows(3);
        empty.setBorder(BorderFactory.createEmptyBorder(18, 8, 18, 8));
        content.add(scroll, "rows");
        content.add(empty, "empty");
        add(content, BorderLayout.CENTER);

        footer.setRows(1);
        add(footer, BorderLayout.SOUTH);
        // Model callbacks may arrive on any thread. They are marshalled to the event thread and
        // rendered unforced, so the revision checks in render apply to them.
        listener = model -> onEdt(() -> render(model, false));
        history.addListener(listener);
        // Both calls go through onEdt. When the constructor runs on the event thread they happen
        // at once; otherwise they are queued in this order, so text is set before the first rows
        // appear.
        setLanguage("en");
        refresh();
    }

    /**
     * Forces a render of a fresh snapshot, skipping the lastRevision check. It does nothing once
     * the panel is closed.
     */
    void refresh() {
        onEdt(() -> {
            if (!closed) {
                render(history.snapshot(), true);
            }
        });
    }

    void setHeadingVisible(boolean visible) {
        heading.setVisible(visible);
        revalidate();
    }

    /**
     * Sets every visible, tooltip and accessible text for the language, using "en" when given
     * null. Like all UI updates here, it does nothing after close.
     */
    void setLanguage(String value) {
        onEdt(() -> {
            if (closed) {
                return;
            }
            language = value == null ? "en" : value;
            heading.setText(word(SessionHistoryText.Key.TITLE));
            viewAll.setText(word(SessionHistoryText.Key.VIEW_ALL));
            refresh.setText(word(SessionHistoryText.Key.REFRESH));
            clearAll.setText(word(SessionHistoryText.Key.CLEAR_ALL));
            clearAll.setToolTipText(word(SessionHistoryText.Key.CLEAR_HINT));
            clearAll.getAccessibleContext().setAccessibleName(
                    word(SessionHistoryText.Key.CLEAR_ALL));
            clearAll.getAccessibleContext().setAccessibleDescription(
                    word(SessionHistoryText.Key.CLEAR_HINT));
            connectSelected.setText(word(SessionHistoryText.Key.CONNECT));
            connectSelected.setToolTipText(word(SessionHistoryText.Key.CONNECT_HINT));
            connectSelected.getAccessibleContext().setAccessibleDescription(
                    word(SessionHistoryText.Key.CONNECT_HINT));
            table.setToolTipText(reconnect == null ? null
                    : word(SessionHistoryText.Key.CONNECT_HINT));
            // The empty message depends on whether a search term is present, matching the choice
            // render makes for the same text.
            empty.setText(word(search.getText().trim().isEmpty() ? SessionHistoryText.Key.EMPTY
                    : SessionHistoryText.Key.EMPTY_FILTER));
            footer.setText(word(SessionHistoryText.Key.FOOTER));
            footer.setToolTipText(SessionHistoryText.detailsTooltip(language));
            footer.getAccessibleContext().setAccessibleName(
                    word(SessionHistoryText.Key.FOOTER));
            footer.getAccessibleContext().setAccessibleDescription(
                    SessionHistoryText.details(language));
            searchLabel.setText(word(SessionHistoryText.Key.SEARCH));
            search.getAccessibleContext().setAccessibleName(
                    word(SessionHistoryText.Key.SEARCH));
            search.setToolTipText(word(SessionHistoryText.Key.SEARCH));
            table.getAccessibleContext().setAccessibleName(
                    word(SessionHistoryText.Key.TITLE));
            String[] names = {word(SessionHistoryText.Key.DEVICE),
                    word(SessionHistoryText.Key.STARTED), word(SessionHistoryText.Key.DURATION),
                    word(SessionHistoryText.Key.TYPE), word(SessionHistoryText.Key.OUTCOME)};
            // Headers are assigned by model index so that titles follow columns the user has
            // dragged. For example, if Started was moved to view position 0,
            // convertColumnIndexToModel(0) returns 1 and that header gets the STARTED title.
            for (int column = 0; column < names.length; column++) {
                int model = table.convertColumnIndexToModel(column);
                table.getColumnModel().getColumn(column).setHeaderValue(names[model]);
            }
            table.getTableHeader().repaint();
            table.repaint();
            UiFonts.apply(this);
            revalidate();
        });
    }

    /**
     * Filters a snapshot into the table rows and records its origin. force is true for refresh and
     * search edits and false for model notifications.
     */
    private void render(SessionHistoryModel.Snapshot snapshot, boolean force) {
        if (closed) {
            return;
        }
        SessionHistoryModel.Snapshot current = history.snapshot();
        // A snapshot from a scope other than the model's current one is dropped, so a late
        // notification cannot show entries from another scope.
        if (!snapshot.scope().equals(current.scope())) {
            return;
        }
        // A notification that is older than the model's current state is replaced by the current
        // snapshot, so the table jumps straight to the newest revision.
        if (snapshot.revision() < current.revision()) {
            snapshot = current;
        }
        // Example: after revision 9 has been rendered, an unforced render whose snapshot is at 8
        // is skipped, while a forced one still redraws.
        if (!force && snapshot.revision() < lastRevision) {
            return;
        }
        // Taking the max keeps lastRevision from moving backwards even when a forced render shows
        // a lower revision.
        lastRevision = Math.max(lastRevision, snapshot.revision());
        String filter = search.getText().trim().toLowerCase(Locale.ROOT);
        // Whitespace and hyphens are stripped so that typed grouping still matches ids. For
        // example, "123 456-789" becomes "123456789", which is all digits and is then matched
        // against deviceId. "12 ab" becomes "12ab", which is not numeric, so only the name is
        // searched.
        String digits = filter.replaceAll("[\\s-]", "");
        boolean numericDeviceFilter = digits.matches("[0-9]+");
        List<SessionHistoryModel.Entry> visible = new ArrayList<>();
        for (SessionHistoryModel.Entry entry : snapshot.entries()) {
            // An empty filter keeps every entry. Otherwise the entry needs a case-insensitive name
            // substring match, or an id substring match when the filter is numeric.
            if (filter.isEmpty()
                    || entry.deviceName().toLowerCase(Locale.ROOT).contains(filter)
                    || numericDeviceFilter && entry.deviceId().contains(digits)) {
                visible.add(entry);
                if (mode == Mode.COMPACT && visible.size() == COMPACT_LIMIT) {
                    break;
                }
            }
        }
        renderedScope = snapshot.scope();
        renderedRevision = snapshot.revision();
        renderedScopeEpoch = snapshot.scopeEpoch();
        // The rows are replaced with an unmodifiable copy and the whole table is told its data
        // changed, since rows may be added, removed or reordered.
        rows.entries = List.copyOf(visible);
        rows.fireTableDataChanged();
        // The clear button depends on the whole snapshot, not only the filtered rows, so it stays
        // enabled while a search hides the ended entries.
        clearAll.setEnabled(mode == Mode.FULL && snapshot.entries().stream().anyMatch(
                entry -> entry.outcome() == SessionHistoryModel.Outcome.ENDED));
        empty.setText(word(filter.isEmpty() ? SessionHistoryText.Key.EMPTY
                : SessionHistoryText.Key.EMPTY_FILTER));
        contentLayout.show(content, visible.isEmpty() ? "empty" : "rows");
    }

    /**
     * Reconnects the selected row only if the model still has that exact entry at the revision
     * that was rendered. Otherwise it re-renders and sends nothing.
     */
    private void reconnectSelected() {
        if (closed || reconnect == null || table.getSelectedRow() < 0) {
            return;
        }
        int model = table.convertRowIndexToModel(table.getSelectedRow());
        // Guards against a selection that no longer maps into rows.entries, for example while the
        // table is updating.
        if (model < 0 || model >= rows.entries.size()) {
            return;
        }
        SessionHistoryModel.Entry entry = rows.entries.get(model);
        ReconnectRequest request = new ReconnectRequest(renderedScope, renderedRevision,
                entry.id(), entry.deviceId(), renderedScopeEpoch, entry.type());
        // current requires both the same revision and a matching entry, so any model change since
        // the render sends the user back to a refreshed table instead of reconnecting.
        if (request.current(history)) {
            reconnect.accept(request);
        } else {
            refresh();
        }
    }

    /**
     * Clearing happens only in the full view, only if some entry has ended and only after
     * confirmation.
     */
    private void clearEndedWithConfirmation() {
        if (closed || mode != Mode.FULL) {
            return;
        }
        SessionHistoryModel.Snapshot snapshot = history.snapshot();
        if (snapshot.entries().stream().noneMatch(entry ->
                entry.outcome() == SessionHistoryModel.Outcome.ENDED)) {
            return;
        }
        // The closed flag is checked again because the confirmation may be a modal dialog during
        // which the panel can be closed. clearEnded receives the scope and epoch of the snapshot
        // taken before the question was asked.
        if (confirmClear.getAsBoolean() && !closed) {
            history.clearEnded(snapshot.scope(), snapshot.scopeEpoch());
        }
        // Refreshes whether or not the user confirmed, so the button state reflects the model
        // either way.
        refresh();
    }

    /**
     * Cancel is the default option. The result is true only when the first option, the clear
     * label, is chosen, because that option's index equals YES_OPTION.
     */
    private boolean confirmClearEnded() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        Object[] options = {word(SessionHistoryText.Key.CLEAR_ALL),
                word(SessionHistoryText.Key.CANCEL)};
        return JOptionPane.showOptionDialog(this,
                word(SessionHistoryText.Key.CLEAR_CONFIRM_BODY),
                word(SessionHistoryText.Key.CLEAR_CONFIRM_TITLE), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[1]) == JOptionPane.YES_OPTION;
    }

    private String word(SessionHistoryText.Key key) {
        return SessionHistoryText.text(language, key);
    }

    /**
     * Underscore tags are converted to BCP 47 form; for example, "pt_BR" becomes "pt-BR".
     */
    private Locale locale() {
        return Locale.forLanguageTag(language.replace('_', '-'));
    }

    private static JPanel open(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private static JTextArea copy(String name) {
        JTextArea text = new JTextArea();
        text.setName(name);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setForeground(UiTheme.MUTED);
        return text;
    }

    private static JButton button(String name) {
        JButton button = new JButton();
        button.setName(name);
        button.setFocusPainted(true);
        button.putClientProperty("html.disable", Boolean.TRUE);
        button.putClientProperty("front.outline", Boolean.TRUE);
        button.setForeground(UiTheme.ACCENT);
        button.setBackground(UiTheme.CARD);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UiTheme.BORDER),
                BorderFactory.createEmptyBorder(7, 12, 7, 12)));
        return button;
    }

    /**
     * Runs the action inline on the event thread and queues it otherwise, so calls from other
     * threads return before the action has run.
     */
    private static void onEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    /**
     * Table model over the entries of the last render. It is replaced as a whole by render and
     * close and is never edited in place.
     */
    private final class HistoryRows extends AbstractTableModel {
        private List<SessionHistoryModel.Entry> entries = List.of();

        @Override public int getRowCount() { return entries.size(); }
        @Override public int getColumnCount() { return 5; }

        /**
         * The column classes pick the renderer and give the row sorter comparable values: start
         * time, duration, and type and outcome by enum order.
         */
        @Override
        public Class<?> getColumnClass(int column) {
            return switch (column) {
                case 0 -> String.class;
                case 1 -> Instant.class;
                case 2 -> Duration.class;
                case 3 -> SessionHistoryModel.Type.class;
                default -> SessionHistoryModel.Outcome.class;
            };
        }

        @Override
        public Object getValueAt(int row, int column) {
            SessionHistoryModel.Entry entry = entries.get(row);
            return switch (column) {
                // The device column falls back to the id when the name is blank, so sorting and
                // display do not see blank values.
                case 0 -> entry.deviceName().isBlank() ? entry.deviceId() : entry.deviceName();
                case 1 -> entry.startedAt();
                case 2 -> entry.duration();
                case 3 -> entry.type();
                default -> entry.outcome();
            };
        }

        @Override
        public String getColumnName(int column) {
            return word(switch (column) {
                case 0 -> SessionHistoryText.Key.DEVICE;
                case 1 -> SessionHistoryText.Key.STARTED;
                case 2 -> SessionHistoryText.Key.DURATION;
                case 3 -> SessionHistoryText.Key.TYPE;
                default -> SessionHistoryText.Key.OUTCOME;
            });
        }
    }

    /**
     * One renderer for every column. It reads the full entry through the model row and writes
     * localized text, striping and focus borders.
     */
    private final class HistoryCell extends DefaultTableCellRenderer {
        private final Icon deviceIcon = new NavigationIcon("devices");

        HistoryCell() {
            putClientProperty("html.disable", Boolean.TRUE);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focused, int row, int column) {
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            int model = table.convertRowIndexToModel(row);
            SessionHistoryModel.Entry entry = rows.entries.get(model);
            int modelColumn = table.convertColumnIndexToModel(column);
            // The focused border is a one-pixel line plus 4 and 8 padding, which totals 5 and 9
            // and equals the unfocused padding, so text does not shift when focus moves.
            setBorder(focused ? BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(UiTheme.ACCENT),
                    BorderFactory.createEmptyBorder(4, 8, 4, 8))
                    : BorderFactory.createEmptyBorder(5, 9, 5, 9));
            setIcon(null);
            if (!selected) {
                // Striping uses the view row, so the alternating colours stay in order after
                // sorting. Selected rows keep the table's selection colours.
                setBackground(row % 2 == 0 ? UiTheme.NAV : UiTheme.CARD);
                setForeground(UiTheme.INK);
            }
            if (modelColumn == 0) {
                // The first run of nine digits is grouped, so "123456789" becomes "123 456 789".
                // When the name is blank or equals the raw or grouped id, only the grouped id is
                // shown; otherwise the text is "name  ·  id".
                String device = entry.deviceId().replaceFirst("(\\d{3})(\\d{3})(\\d{3})",
                        "$1 $2 $3");
                String name = entry.deviceName();
                setText(name.isBlank() || name.equals(entry.deviceId()) || name.equals(device)
                        ? device : name + "  ·  " + device);
                setIcon(deviceIcon);
            } else if (modelColumn == 1) {
                // The start time is formatted in the short localized style for the panel's
                // language and the system time zone.
                setText(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                        .withLocale(locale()).withZone(ZoneId.systemDefault())
                        .format(entry.startedAt()));
            } else if (modelColumn == 2) {
                setText(SessionHistoryText.duration(language, entry.duration()));
            } else if (modelColumn == 3) {
                // Any type other than VIEW_ONLY is labelled remote support, and below, any outcome
                // other than CONNECTED is labelled ended.
                setText(word(entry.type() == SessionHistoryModel.Type.VIEW_ONLY
                        ? SessionHistoryText.Key.VIEW_ONLY : SessionHistoryText.Key.REMOTE_SUPPORT));
            } else {
                setText(word(entry.outcome() == SessionHistoryModel.Outcome.CONNECTED
                        ? SessionHistoryText.Key.CONNECTED : SessionHistoryText.Key.ENDED));
            }
            return this;
        }
    }

    /** Precise origin required before selecting a local-history reconnect. */
    record ReconnectRequest(SessionHistoryModel.Scope scope, long revision, long entryId,
                            String deviceId, long scopeEpoch,
                            SessionHistoryModel.Type type) {
        /**
         * Strict check used before reconnecting. The model's revision must equal the one that was
         * rendered, and the entry must still be present.
         */
        boolean current(SessionHistoryModel source) {
            SessionHistoryModel.Snapshot snapshot = source.snapshot();
            return revision == snapshot.revision() && currentEntry(snapshot);
        }

        /**
         * Looser check that ignores the revision. It holds while the same scope and epoch still
         * contain the entry, even if other entries have changed.
         */
        boolean currentEntry(SessionHistoryModel source) {
            return currentEntry(source.snapshot());
        }

        /**
         * An entry matches only on equal id, device id and type together, within an equal scope
         * and scope epoch. A null scope never matches.
         */
        private boolean currentEntry(SessionHistoryModel.Snapshot snapshot) {
            return scope != null && scope.equals(snapshot.scope())
                    && scopeEpoch == snapshot.scopeEpoch()
                    && snapshot.entries().stream().anyMatch(entry ->
                    entry.id() == entryId && entry.deviceId().equals(deviceId)
                            && entry.type() == type);
        }
    }

    /**
     * The flag is set first so that any render, refresh or language change already queued does
     * nothing. The listener is then removed, and the rows are emptied and the controls disabled on
     * the event thread.
     */
    @Override
    public void close() {
        closed = true;
        history.removeListener(listener);
        onEdt(() -> {
            rows.entries = List.of();
            rows.fireTableDataChanged();
            viewAll.setEnabled(false);
            refresh.setEnabled(false);
            clearAll.setEnabled(false);
            connectSelected.setEnabled(false);
            search.setEnabled(false);
        });
    }
}
