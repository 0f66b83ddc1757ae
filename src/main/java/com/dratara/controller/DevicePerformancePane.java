/*
 * Shows live performance metrics for a remote device in a scrolling Swing pane. While the pane is
 * showing and the current supplier returns true, a one-second timer asks the poller for a request
 * ID and passes a JSON metrics request to the send consumer. Snapshots given to accept are
 * filtered by the poller and then rendered into an identity card, four metric cards with rolling
 * charts and an applications table. Hierarchy events start polling when the pane becomes visible
 * and suspend it, resetting what is displayed, when it is hidden; close ends this for good. Two
 * custom layouts stack the cards vertically and place the metric cards in one or two columns
 * depending on the available width.
 */
package com.dratara.controller;

import com.dratara.p2p.DeviceMetricsSnapshot;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * None of the state is synchronized. The Swing timer and the hierarchy listener run on the event
 * thread, and accept, resume, suspend and tick all read and write the same fields.
 */
final class DevicePerformancePane extends JPanel implements AutoCloseable {
    private final Locale locale;
    private final String targetId;
    /**
     * This is checked by resume, tick and accept. When it returns false, polling stops; inside
     * resume it also closes the pane permanently.
     */
    private final BooleanSupplier current;
    /**
     * Receives each request JSON. A RuntimeException thrown from it is read as a closed transport
     * and stops the poller and the timer.
     */
    private final Consumer<String> send;
    private final DeviceMetricsPoller poller = new DeviceMetricsPoller();
    private final javax.swing.Timer timer;
    private final JTextArea status = text(), identity = text(), sampleTime = text(), appNote = text();
    private final MetricCard cpu = new MetricCard(), memory = new MetricCard(),
            storage = new MetricCard(), gpu = new MetricCard();
    private final ApplicationsModel applications = new ApplicationsModel();
    /**
     * Holds the last snapshot the poller accepted. It is null until one arrives and after every
     * clearDisplay, and tick uses that null to choose between the waiting and unsupported
     * statuses.
     */
    private DeviceMetricsSnapshot shown;
    /**
     * Both values are System.nanoTime stamps. Long.MIN_VALUE in firstRequestAt means no request
     * has been sent since the last clearDisplay.
     */
    private long receivedAt, firstRequestAt = Long.MIN_VALUE;
    /**
     * Once set by close it is never cleared, so resume and accept return at once for the rest of
     * the pane's life.
     */
    private boolean closed;

    DevicePerformancePane(Locale locale, String targetId, BooleanSupplier current,
            Consumer<String> send) {
        super(new BorderLayout(0, 12));
        this.locale = Objects.requireNonNull(locale);
        this.targetId = Objects.requireNonNull(targetId);
        this.current = Objects.requireNonNull(current);
        this.send = Objects.requireNonNull(send);
        // The target ID must be exactly nine ASCII digits, otherwise construction fails before any
        // component is built.
        if (!targetId.matches("[0-9]{9}"))
            throw new IllegalArgumentException("Original device ID required");
        setName("devicePerformancePane");
        setBackground(UiTheme.NAV);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        status.setName("deviceMetricsStatus");
        add(status, BorderLayout.NORTH);

        Content content = new Content();
        content.setLayout(new StackedLayout());
        Card about = new Card(new BorderLayout(0, 10));
        about.add(title(t(DeviceMetricsText.Key.ABOUT)), BorderLayout.NORTH);
        about.add(identity, BorderLayout.CENTER);
        about.add(sampleTime, BorderLayout.SOUTH);
        content.add(about);
        content.add(Box.createVerticalStrut(12));
        JPanel grid = new JPanel(new MetricsLayout());
        grid.setOpaque(false);
        grid.setName("deviceMetricCards");
        grid.add(cpu);
        grid.add(memory);
        grid.add(storage);
        grid.add(gpu);
        content.add(grid);
        content.add(Box.createVerticalStrut(12));
        Card appsCard = new Card(new BorderLayout(0, 10));
        appsCard.add(title(t(DeviceMetricsText.Key.APPS)), BorderLayout.NORTH);
        JTable applicationTable = new JTable(applications);
        applicationTable.setName("deviceMetricApplications");
        applicationTable.setRowHeight(30);
        applicationTable.setFillsViewportHeight(true);
        applicationTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        applicationTable.setShowGrid(false);
        applicationTable.setIntercellSpacing(new Dimension(8, 0));
        applicationTable.setForeground(UiTheme.INK);
        applicationTable.setBackground(UiTheme.CARD);
        applicationTable.getTableHeader().setReorderingAllowed(false);
        // With HTML rendering disabled, application names are shown as literal text even if they
        // start with an html tag. The tooltip repeats the full cell text, so values cut off by a
        // narrow column can still be read.
        applicationTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                    boolean focused, int row, int column) {
                Component component = super.getTableCellRendererComponent(table, value,
                        selected, focused, row, column);
                setToolTipText(Objects.toString(value, ""));
                return component;
            }
        });
        JScrollPane tableScroll = new JScrollPane(applicationTable);
        tableScroll.setPreferredSize(new Dimension(400, 180));
        tableScroll.setBorder(BorderFactory.createEmptyBorder());
        appsCard.add(tableScroll, BorderLayout.CENTER);
        appsCard.add(appNote, BorderLayout.SOUTH);
        content.add(appsCard);

        // Horizontal scrolling is turned off, and Content tracks the viewport width, so the cards
        // always wrap to the visible width instead of growing sideways.
        JScrollPane scroll = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UiTheme.NAV);
        scroll.getVerticalScrollBar().setUnitIncrement(28);
        add(scroll, BorderLayout.CENTER);
        // The timer fires every 1000 ms on the event thread. It is created stopped, and only
        // resume starts it.
        timer = new javax.swing.Timer(1000, event -> tick());
        // Only showing changes matter here. Becoming visible starts polling, and losing
        // visibility, for example when a parent tab is switched away, suspends it and clears the
        // display.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                if (isShowing()) resume();
                else suspend();
            }
        });
        // Fills every field with placeholder text before the pane is first shown.
        clearDisplay();
        UiFonts.apply(this);
    }

    /**
     * Calls tick immediately after starting the timer, so the first request goes out without
     * waiting a full second.
     */
    private void resume() {
        if (closed) return;
        if (!current.getAsBoolean()) {
            close();
            return;
        }
        poller.start();
        timer.start();
        tick();
    }

    /**
     * clearDisplay also resets firstRequestAt. Hiding and then showing the pane therefore restarts
     * the ten-second unsupported countdown from the next request.
     */
    private void suspend() {
        timer.stop();
        poller.stop();
        clearDisplay();
    }

    /**
     * Sets the STOPPED status but does not close the pane, so a later resume from the hierarchy
     * listener can start polling again.
     */
    private void tick() {
        if (closed || !isShowing() || !current.getAsBoolean()) {
            suspend();
            status.setText(t(DeviceMetricsText.Key.STOPPED));
            return;
        }
        long now = System.nanoTime();
        // The poller hands back a request ID or null. On null, nothing is sent on this tick, but
        // the status below is still refreshed.
        String requestId = poller.request(now, true);
        if (requestId != null) {
            // Only the first request sent after a reset is recorded; later requests leave the
            // stamp unchanged.
            if (firstRequestAt == Long.MIN_VALUE) firstRequestAt = now;
            try {
                send.accept("{\"type\":\"device_metrics_request\",\"requestId\":\"" + requestId + "\"}");
            } catch (RuntimeException transportClosed) {
                poller.stop();
                timer.stop();
                status.setText(t(DeviceMetricsText.Key.STOPPED));
                return;
            }
        }
        // Ten seconds without any snapshot means unsupported; ten seconds since the last one means stale.
        status.setText(t(shown == null
                ? firstRequestAt != Long.MIN_VALUE && now - firstRequestAt >= 10_000_000_000L
                ? DeviceMetricsText.Key.UNSUPPORTED : DeviceMetricsText.Key.WAITING
                : now - receivedAt >= 10_000_000_000L
                ? DeviceMetricsText.Key.STALE : DeviceMetricsText.Key.LIVE));
    }

    /**
     * A snapshot that arrives while the pane is hidden, or while the supplier returns false, stops
     * polling and is discarded.
     */
    void accept(DeviceMetricsSnapshot snapshot) {
        if (closed) return;
        if (!isShowing() || !current.getAsBoolean()) {
            suspend();
            status.setText(t(DeviceMetricsText.Key.STOPPED));
            return;
        }
        long now = System.nanoTime();
        // When the poller rejects the snapshot, it is dropped without touching the display, shown
        // or receivedAt.
        if (!poller.accept(snapshot, now, true)) return;
        shown = snapshot;
        receivedAt = now;
        render(snapshot);
        status.setText(t(DeviceMetricsText.Key.LIVE));
    }

    /**
     * Rebuilds every text field from the snapshot. Each metric card also appends one chart point
     * per accepted snapshot, so a chart's horizontal axis counts snapshots, not seconds.
     */
    private void render(DeviceMetricsSnapshot s) {
        DeviceMetricsSnapshot.Device device = s.device();
        identity.setText(t(DeviceMetricsText.Key.NAME) + ": " + known(device.name()) + "\n"
                + t(DeviceMetricsText.Key.MODEL) + ": " + known(device.model()) + "    ·    "
                + t(DeviceMetricsText.Key.MAKER) + ": " + known(device.manufacturer()) + "\n"
                + t(DeviceMetricsText.Key.ID) + ": " + targetId + "    ·    "
                + t(DeviceMetricsText.Key.OS) + ": " + known(device.os()) + "\n"
                + t(DeviceMetricsText.Key.STATUS) + ": " + t(DeviceMetricsText.Key.CONNECTED));
        // sampledAt is read as epoch milliseconds and formatted in the system default time zone
        // with the pane's locale.
        String time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.MEDIUM)
                .withLocale(locale).withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(s.sampledAt()));
        sampleTime.setText(t(DeviceMetricsText.Key.LAST_SAMPLE) + ": " + time);

        // Only the exact strings SYSTEM and APPLICATION get a scope label; any other value shows
        // the unavailable text.
        String scope = t(s.cpu().scope().equals("SYSTEM") ? DeviceMetricsText.Key.SYSTEM_SCOPE
                : s.cpu().scope().equals("APPLICATION") ? DeviceMetricsText.Key.APP_SCOPE
                : DeviceMetricsText.Key.UNAVAILABLE);
        cpu.show(t(DeviceMetricsText.Key.CPU), percent(s.cpu().usagePercent()),
                known(s.cpu().name()) + "\n" + scope + (s.cpu().logicalProcessors() == null ? ""
                        : " · " + s.cpu().logicalProcessors() + " " + t(DeviceMetricsText.Key.PROCESSORS)),
                s.cpu().usagePercent());
        capacity(memory, DeviceMetricsText.Key.MEMORY, s.memory());
        capacity(storage, DeviceMetricsText.Key.STORAGE, s.storage());
        gpu.show(t(DeviceMetricsText.Key.GPU), percent(s.gpu().utilizationPercent()),
                known(s.gpu().name()) + "\n" + (s.gpu().memoryBytes() == null
                        ? t(DeviceMetricsText.Key.UNSUPPORTED) : bytes(s.gpu().memoryBytes())),
                s.gpu().utilizationPercent());

        // The model takes the snapshot's list by reference and rereads it on every table query
        // after the change event.
        applications.items = s.applications().items();
        applications.fireTableDataChanged();
        appNote.setText(t(s.applications().items().isEmpty()
                ? DeviceMetricsText.Key.NO_APPS : DeviceMetricsText.Key.LIMITED));
        // setText can leave the caret at the end of the text. Moving it back to the start keeps
        // caret-driven scrolling from pulling the outer scroll pane down.
        identity.setCaretPosition(0);
        revalidate();
        repaint();
    }

    /**
     * Shows the percentage used, plus available and total bytes. The detail line still prints when
     * one of the byte values is null, using the unavailable text for it.
     */
    private void capacity(MetricCard card, DeviceMetricsText.Key name,
            DeviceMetricsSnapshot.Capacity value) {
        Double used = usedPercent(value);
        card.show(t(name), percent(used), bytes(value.availableBytes()) + " "
                + t(DeviceMetricsText.Key.AVAILABLE) + " / " + bytes(value.totalBytes()), used);
    }

    /**
     * Example: total 16 GiB and available 4 GiB gives 100 × (1 − 0.25) = 75.0. The result is null
     * when either value is null or the total is zero or negative, which also avoids dividing by
     * zero.
     */
    static Double usedPercent(DeviceMetricsSnapshot.Capacity value) {
        return value.totalBytes() == null || value.availableBytes() == null || value.totalBytes() <= 0
                ? null : 100.0 * (1.0 - ((double) value.availableBytes() / value.totalBytes()));
    }

    /**
     * Resets the polling timestamps and shown as well as the widgets. The next tick then starts
     * from WAITING and counts toward UNSUPPORTED anew.
     */
    private void clearDisplay() {
        shown = null;
        receivedAt = 0;
        firstRequestAt = Long.MIN_VALUE;
        identity.setText(t(DeviceMetricsText.Key.UNAVAILABLE));
        sampleTime.setText("");
        status.setText(t(DeviceMetricsText.Key.WAITING));
        cpu.clear(t(DeviceMetricsText.Key.CPU));
        memory.clear(t(DeviceMetricsText.Key.MEMORY));
        storage.clear(t(DeviceMetricsText.Key.STORAGE));
        gpu.clear(t(DeviceMetricsText.Key.GPU));
        applications.items = List.of();
        applications.fireTableDataChanged();
        appNote.setText(t(DeviceMetricsText.Key.LIMITED));
    }

    /**
     * Safe to call repeatedly; only the first call has any effect. The hierarchy listener stays
     * attached, but its resume calls return at once after this.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        suspend();
        status.setText(t(DeviceMetricsText.Key.STOPPED));
    }

    /**
     * Null and whitespace-only strings both become the unavailable text.
     */
    private String known(String value) {
        return value == null || value.isBlank() ? t(DeviceMetricsText.Key.UNAVAILABLE) : value;
    }

    /**
     * One decimal place, formatted with the pane's locale. For example, 12.345 becomes 12.3% in
     * English and 12,3% in German.
     */
    private String percent(Double value) {
        return value == null ? t(DeviceMetricsText.Key.UNAVAILABLE)
                : String.format(locale, "%.1f%%", value);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the largest unit is reached. Examples:
     * 512 becomes 512 B, 1536 becomes 1.5 KiB, and 3221225472 becomes 3.0 GiB. Values at or above
     * 1024 PiB stay in PiB.
     */
    private String bytes(Long bytes) {
        if (bytes == null) return t(DeviceMetricsText.Key.UNAVAILABLE);
        double value = bytes;
        String[] units = new String[] { "B", "KiB", "MiB", "GiB", "TiB", "PiB" };
        int index = 0;
        while (value >= 1024 && index < units.length - 1) {
            value /= 1024;
            index++;
        }
        return String.format(locale, index == 0 ? "%.0f %s" : "%.1f %s", value, units[index]);
    }

    private String t(DeviceMetricsText.Key key) {
        return DeviceMetricsText.text(locale, key);
    }

    /**
     * Builds a read-only, word-wrapping, transparent text area. These areas stand in for labels so
     * that long text wraps within a card.
     */
    private static JTextArea text() {
        JTextArea value = new JTextArea();
        value.setEditable(false);
        value.setLineWrap(true);
        value.setWrapStyleWord(true);
        value.setOpaque(false);
        value.setForeground(UiTheme.MUTED);
        value.setFont(UiFonts.font(Font.PLAIN, 13f));
        value.setBorder(BorderFactory.createEmptyBorder());
        return value;
    }

    /**
     * HTML is disabled so that localized titles are always shown as literal text.
     */
    private static JLabel title(String text) {
        JLabel label = new JLabel(text);
        label.putClientProperty("html.disable", true);
        label.setFont(UiFonts.font(Font.BOLD, 16f));
        label.setForeground(UiTheme.INK);
        return label;
    }

    /**
     * Draws its own rounded background and outline. setOpaque(false) keeps the superclass from
     * filling a square background over the rounded corners.
     */
    private static class Card extends JPanel {
        Card(java.awt.LayoutManager layout) {
            super(layout);
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(UiTheme.CARD);
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
            g.setColor(UiTheme.BORDER);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
            g.dispose();
            super.paintComponent(graphics);
        }

        /**
         * Wrapped text areas report a height that depends on their current width. Each one is
         * therefore sized to the card's inner width before the layout asks for a preferred size.
         * Before the card has been laid out, it falls back to the parent's width, then to 600.
         */
        @Override
        public Dimension getPreferredSize() {
            int width = getWidth() > 0 ? getWidth()
                    : getParent() != null && getParent().getWidth() > 0 ? getParent().getWidth() : 600;
            Insets insets = getInsets();
            for (Component child : getComponents()) {
                if (child instanceof JTextArea area) {
                    area.setSize(Math.max(20, width - insets.left - insets.right), Short.MAX_VALUE);
                }
            }
            return super.getPreferredSize();
        }

        /**
         * The width is unbounded but the height is capped at the preferred height, so a stacking
         * parent never stretches a card vertically.
         */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /**
     * This class is non-static so it can use the pane's locale through t.
     */
    private final class MetricCard extends Card {
        final JLabel heading = title(""), value = title("");
        final JTextArea detail = text();
        final Chart chart = new Chart();

        MetricCard() {
            super(new BorderLayout(0, 8));
            JPanel header = new JPanel(new BorderLayout(0, 5));
            header.setOpaque(false);
            header.add(heading, BorderLayout.NORTH);
            header.add(value, BorderLayout.CENTER);
            add(header, BorderLayout.NORTH);
            add(chart, BorderLayout.CENTER);
            detail.setRows(3);
            add(detail, BorderLayout.SOUTH);
        }

        /**
         * The 32 pixels are the card's 16-pixel left and right borders. A fixed 200 pixels is
         * allowed for the header and chart, plus the wrapped detail height, which counts as at
         * least 45. Example: with a width of 300, the detail is wrapped at 268.
         */
        int heightForWidth(int width) {
            detail.setSize(Math.max(20, width - 32), Integer.MAX_VALUE);
            return 200 + Math.max(45, detail.getPreferredSize().height);
        }

        /**
         * Every call adds a chart point, including a null percent, which later appears as a gap in
         * the line.
         */
        void show(String title, String value, String detail, Double percent) {
            heading.setText(title);
            this.value.setText(value);
            this.value.setFont(UiFonts.forText(value, Font.BOLD, 18f));
            this.detail.setText(detail);
            chart.add(percent);
            chart.setToolTipText(t(DeviceMetricsText.Key.CHART_NOTE));
        }

        /**
         * Also discards the chart history, so polling after a reset starts a fresh line.
         */
        void clear(String title) {
            heading.setText(title);
            value.setText(t(DeviceMetricsText.Key.UNAVAILABLE));
            detail.setText(t(DeviceMetricsText.Key.UNSUPPORTED));
            chart.points.clear();
            chart.repaint();
        }
    }

    private static final class Chart extends JPanel {
        /**
         * Holds at most the 60 most recent values in arrival order. Entries may be null.
         */
        final List<Double> points = new ArrayList<>();

        Chart() {
            setOpaque(false);
            setPreferredSize(new Dimension(220, 100));
            setMinimumSize(new Dimension(20, 60));
            setName("deviceMetricChart");
        }

        void add(Double percent) {
            // Once 60 values are held, the oldest is dropped before appending, so the size never
            // goes past 60.
            if (points.size() == 60) points.remove(0);
            points.add(percent);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            int width = Math.max(1, getWidth() - 1);
            int height = Math.max(1, getHeight() - 1);
            g.setColor(UiTheme.BORDER);
            for (int index = 0; index <= 4; index++) {
                int y = index * height / 4;
                g.drawLine(0, y, width, y);
            }
            g.setColor(UiTheme.ACCENT);
            g.setStroke(new BasicStroke(2));
            Integer previousX = null, previousY = null;
            for (int index = 0; index < points.size(); index++) {
                Double percent = points.get(index);
                if (percent == null) {
                    previousX = null;
                    previousY = null;
                    continue;
                }
                // The series is right-aligned, so the newest point always sits at the right edge.
                // With 60 points, index 0 falls at x = 0. With a single point, x = 59 × width / 59
                // = width.
                int x = (60 - points.size() + index) * width / 59;
                // 100 percent maps to the top (y = 0) and 0 percent to the bottom (y = height).
                int y = (int) Math.round((100 - percent) * height / 100);
                if (previousX != null) g.drawLine(previousX, previousY, x, y);
                g.fillOval(x - 2, y - 2, 4, 4);
                previousX = x;
                previousY = y;
            }
            g.dispose();
        }
    }

    /**
     * Presents the current applications list as four read-only columns. Cells are formatted as
     * strings through the pane's helpers, so the table never sees raw numbers or null.
     */
    private final class ApplicationsModel extends AbstractTableModel {
        List<DeviceMetricsSnapshot.Application> items = List.of();

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            return t(switch (column) {
                case 0 -> DeviceMetricsText.Key.NAME;
                case 1 -> DeviceMetricsText.Key.CPU_COLUMN;
                case 2 -> DeviceMetricsText.Key.MEMORY_COLUMN;
                default -> DeviceMetricsText.Key.GPU_COLUMN;
            });
        }

        @Override
        public Object getValueAt(int row, int column) {
            DeviceMetricsSnapshot.Application value = items.get(row);
            return switch (column) {
                case 0 -> known(value.name());
                case 1 -> percent(value.cpuPercent());
                case 2 -> bytes(value.memoryBytes());
                default -> percent(value.gpuPercent());
            };
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * Tracking the viewport width but not its height makes the content follow the visible width
     * while scrolling vertically. The 850 by 650 size is only the initial preferred viewport.
     */
    private static final class Content extends JPanel implements javax.swing.Scrollable {
        Content() {
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(850, 650);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 28;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll moves the visible height minus one 28-pixel unit, so one unit of the
            // previous view stays visible; it never moves less than 28.
            return Math.max(28, visibleRect.height - 28);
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
     * Lays out each child at the full container width, one below the other, each at the preferred
     * height it reports for that width.
     */
    private static final class StackedLayout implements java.awt.LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}

        private int width(Container parent) {
            // Without a width of its own, it uses the parent's width, or 850 when there is no
            // parent. The result is at least 1.
            int available = parent.getWidth() > 0 ? parent.getWidth()
                    : parent.getParent() == null ? 850 : parent.getParent().getWidth();
            return Math.max(1, available);
        }

        private int height(Component component, int width) {
            // Setting the width first lets cards and wrapped text compute their preferred height
            // for that exact width.
            component.setSize(width, component.getHeight());
            return component.getPreferredSize().height;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            int width = width(parent), total = 0;
            for (Component component : parent.getComponents()) total += height(component, width);
            return new Dimension(width, total);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(1, preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            int width = width(parent), y = 0;
            for (Component component : parent.getComponents()) {
                int height = height(component, width);
                component.setBounds(0, y, width, height);
                y += height;
            }
        }
    }

    /**
     * Places the children in a grid: two columns when at least 640 pixels are available, otherwise
     * one. There are 12-pixel gaps between columns and rows, and each row is as tall as its
     * tallest card.
     */
    private static final class MetricsLayout implements java.awt.LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}

        private int available(Container parent) {
            return parent.getWidth() > 0 ? parent.getWidth()
                    : parent.getParent() == null ? 640 : Math.max(1, parent.getParent().getWidth());
        }

        private int columns(Container parent) {
            return available(parent) >= 640 ? 2 : 1;
        }

        private int[] rowHeights(Container parent, int columns, int width) {
            // The row count is the ceiling of children divided by columns. Four cards give two
            // rows in two columns, or four rows in one column.
            int[] heights = new int[(parent.getComponentCount() + columns - 1) / columns];
            for (int index = 0; index < parent.getComponentCount(); index++) {
                Component component = parent.getComponent(index);
                // Children that are not metric cards count as a fixed 245 pixels tall.
                int height = component instanceof MetricCard card ? card.heightForWidth(width) : 245;
                heights[index / columns] = Math.max(heights[index / columns], height);
            }
            return heights;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            int columns = columns(parent);
            // Example: 700 pixels available gives two columns, each (700 − 12) / 2 = 344 wide.
            int width = Math.max(1, (available(parent) - 12 * (columns - 1)) / columns), total = 0;
            int[] heights = rowHeights(parent, columns, width);
            for (int height : heights) total += height + 12;
            // The preferred width is always 640. The height sums the rows plus gaps and then
            // removes the trailing gap; two rows of 245 give 502.
            return new Dimension(640, Math.max(0, total - 12));
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(1, preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            // Unlike the preferred size, this uses the container's actual width. With a width of
            // zero, each column is clamped to 1 pixel.
            int columns = columns(parent), width = Math.max(1, (parent.getWidth() - 12 * (columns - 1)) / columns);
            int y = 0;
            int[] heights = rowHeights(parent, columns, width);
            for (int row = 0; row < heights.length; row++) {
                for (int column = 0; column < columns; column++) {
                    int index = row * columns + column;
                    if (index < parent.getComponentCount()) {
                        parent.getComponent(index).setBounds(column * (width + 12), y, width, heights[row]);
                    }
                }
                y += heights[row] + 12;
            }
        }
    }
}
