/*
 * Swing panel that shows administrative asset facts for one device, fetched from a PortalClient
 * only when the user asks for them. selectDevice records a nine-digit device id and the sign-in
 * token it was chosen under. refresh runs the lookup on a SwingWorker, and done() stores the
 * result in shown. applyLocale then renders headings, values, hint text and the visible card from
 * state and shown. A generation counter and the remembered contextToken let every reset discard
 * results from an in-flight lookup. Fields are changed without locking, and done() runs on the
 * Swing event thread.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

/** Administrative device asset facts loaded on demand. */
final class DeviceAssetPane extends JPanel implements AutoCloseable {
    /**
     * SELECT means no device, UNLOADED means a device is chosen but not fetched, and SIGN_IN,
     * DENIED and ERROR are outcomes of a lookup. LOADED is the only state that shows the data card
     * instead of the hint.
     */
    private enum State { SELECT, UNLOADED, LOADING, LOADED, SIGN_IN, DENIED, ERROR }
    private final PortalClient portal;
    private final Supplier<String> token;
    private final Supplier<String> language;
    private final JLabel heading = new JLabel();
    private final JButton refresh = new JButton();
    private final JTextArea hint = new JTextArea();
    private final CardLayout bodyLayout = new CardLayout();
    private final JPanel body = new JPanel(bodyLayout);
    private final Rows rows = new Rows();
    private final Map<DeviceAssetText.Key, JTextArea> labels = new LinkedHashMap<>();
    private final Map<DeviceAssetText.Key, JTextArea> values = new LinkedHashMap<>();
    private final Map<DeviceAssetText.Key, JLabel> sections = new LinkedHashMap<>();
    private final JTextArea historyNote = new JTextArea();
    private final JTextArea authorizationNote = new JTextArea();
    private State state = State.SELECT;
    private PortalClient.DeviceAssetInfo shown;
    private String deviceId = "";
    /**
     * Token value the current view was built under; when the supplier later returns something
     * different, applyLocale drops the shown data.
     */
    private String contextToken;
    /**
     * Incremented by every reset and by each refresh; a worker keeps the value it started with and
     * ignores its own result once they differ.
     */
    private long generation;
    private boolean disposed;
    /**
     * Non-null only while a lookup is running, which is how refresh refuses to start a second one.
     */
    private SwingWorker<PortalClient.DeviceAssetInfo, Void> worker;

    DeviceAssetPane(PortalClient client, Supplier<String> tokenSupplier,
                    Supplier<String> languageSupplier) {
        super(new BorderLayout(0, 9));
        portal = Objects.requireNonNull(client);
        token = Objects.requireNonNull(tokenSupplier);
        language = Objects.requireNonNull(languageSupplier);
        setName("deviceAssetPane");
        setBackground(UiTheme.CARD);
        setPreferredSize(new Dimension(500, 250));
        setMinimumSize(new Dimension(220, 120));
        setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        // The html.disable client property stops Swing from rendering label text as HTML, so
        // translated or server text is shown literally.
        heading.putClientProperty("html.disable", Boolean.TRUE);
        heading.setFont(UiFonts.font(Font.BOLD, 17f));
        heading.setForeground(UiTheme.INK);
        header.add(heading, BorderLayout.CENTER);
        refresh.setName("deviceAssetRefresh");
        refresh.putClientProperty("html.disable", Boolean.TRUE);
        refresh.putClientProperty("front.outline", Boolean.TRUE);
        refresh.setUI(new HighContrastButtonUI());
        refresh.setBackground(UiTheme.CARD);
        refresh.setForeground(UiTheme.ACCENT);
        refresh.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        refresh.addActionListener(ignored -> refresh());
        header.add(refresh, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // Each section, field and note takes its grid row from the current component count, so the
        // order of these calls is the on-screen order.
        section(DeviceAssetText.Key.DEVICE);
        field(DeviceAssetText.Key.MANUFACTURER);
        field(DeviceAssetText.Key.MODEL);
        field(DeviceAssetText.Key.OS);
        field(DeviceAssetText.Key.VERSION);
        field(DeviceAssetText.Key.GROUP);
        field(DeviceAssetText.Key.COMPANY);
        field(DeviceAssetText.Key.SERIAL);
        field(DeviceAssetText.Key.MAC);
        field(DeviceAssetText.Key.REPORTED);
        section(DeviceAssetText.Key.LICENSE);
        field(DeviceAssetText.Key.CURRENT);
        field(DeviceAssetText.Key.LIVE_HISTORY);
        field(DeviceAssetText.Key.TEST_HISTORY);
        note(historyNote);
        section(DeviceAssetText.Key.USAGE);
        field(DeviceAssetText.Key.LAST_AUTH);
        field(DeviceAssetText.Key.ACTIVE);
        note(authorizationNote);
        // The glue row takes all spare vertical weight, keeping the real rows packed at the top
        // when the viewport is taller than the content.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 0;
        filler.gridy = rows.getComponentCount();
        filler.gridwidth = 2;
        filler.weighty = 1;
        filler.fill = GridBagConstraints.BOTH;
        rows.add(Box.createVerticalGlue(), filler);

        // Horizontal scrolling is off because Rows tracks the viewport width, so long values wrap
        // instead of widening the panel.
        JScrollPane scroll = new JScrollPane(rows,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setName("deviceAssetScroll");
        scroll.putClientProperty("front.borderless", Boolean.TRUE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UiTheme.CARD);
        scroll.getVerticalScrollBar().setUnitIncrement(28);

        configureText(hint, false);
        hint.setName("deviceAssetHint");
        hint.setRows(2);
        JPanel hintHost = new JPanel(new BorderLayout());
        hintHost.setOpaque(false);
        hintHost.add(hint, BorderLayout.NORTH);
        body.setOpaque(false);
        // applyLocale switches between these two card names, showing "data" only in the LOADED
        // state.
        body.add(hintHost, "hint");
        body.add(scroll, "data");
        add(body, BorderLayout.CENTER);
        // Fills every text for the initial SELECT state.
        applyLocale();
    }

    static String tabTitle(String language) {
        return DeviceAssetText.text(language, DeviceAssetText.Key.TITLE);
    }

    /** Selects a device and clears previously shown asset detail. */
    void selectDevice(String id) {
        if (disposed) return;
        // Null or anything other than exactly nine ASCII digits is treated as no selection. For
        // example, "12345678" becomes "" and leaves the pane in SELECT.
        String next = id != null && id.matches("[0-9]{9}") ? id : "";
        String currentToken = token.get();
        // Reselecting the same device under the same token keeps any loaded data. Any other change
        // bumps generation, so a running lookup's done() returns without touching the view.
        if (next.equals(deviceId) && Objects.equals(currentToken, contextToken)) return;
        generation++;
        cancelWorker();
        deviceId = next;
        contextToken = currentToken;
        erase();
        state = next.isEmpty() ? State.SELECT : State.UNLOADED;
        applyLocale();
    }

    /** Starts the on-demand asset lookup for the selected device. */
    void refresh() {
        // Clicks while disposed, with no device, or during a lookup are ignored.
        if (disposed || deviceId.isEmpty() || worker != null) return;
        String identity = token.get();
        contextToken = identity;
        erase();
        // A null or blank token never reaches the portal; the pane asks for sign-in instead.
        if (identity == null || identity.isBlank()) { state = State.SIGN_IN; applyLocale(); return; }
        // The device id and stamp are captured so done() can tell whether the view has moved on
        // while the request ran.
        String selected = deviceId;
        long stamp = ++generation;
        state = State.LOADING;
        applyLocale();
        worker = new SwingWorker<>() {
            @Override protected PortalClient.DeviceAssetInfo doInBackground() throws Exception {
                // Runs off the event thread, with the token and device id captured when the lookup
                // started.
                return portal.deviceAsset(identity, selected);
            }

            @Override protected void done() {
                // Ignore results that belong to an outdated selection or sign-in.
                if (disposed || stamp != generation || !selected.equals(deviceId)
                        || !Objects.equals(identity, contextToken)) return;
                // Cleared only for the current lookup, so a stale worker cannot clear a newer
                // one's reference.
                worker = null;
                // The token can change without applyLocale having run yet. The result then belongs
                // to the old sign-in and is dropped, leaving SIGN_IN or UNLOADED depending on the
                // new token.
                if (!Objects.equals(identity, token.get())) {
                    contextToken = token.get();
                    erase();
                    state = contextToken == null || contextToken.isBlank()
                            ? State.SIGN_IN : State.UNLOADED;
                    applyLocale();
                    return;
                }
                try {
                    shown = get();
                    state = State.LOADED;
                } catch (Exception failure) {
                    erase();
                    // get() wraps the worker's failure in an ExecutionException, so the cause is
                    // inspected when present.
                    Throwable cause = failure instanceof ExecutionException && failure.getCause() != null
                            ? failure.getCause() : failure;
                    // HTTP-like status mapping: 401 gives SIGN_IN, 403 or 404 give DENIED, and any
                    // other status or exception type gives ERROR. For example, status 500 ends in
                    // ERROR.
                    state = cause instanceof PortalClient.PortalException unavailable
                            ? unavailable.status == 401 ? State.SIGN_IN
                            : unavailable.status == 403 || unavailable.status == 404
                            ? State.DENIED : State.ERROR
                            : State.ERROR;
                }
                applyLocale();
            }
        };
        worker.execute();
    }

    /** Returns to the neutral selection state. */
    void clear() {
        if (disposed) return;
        generation++;
        cancelWorker();
        deviceId = "";
        // A null context lets the following applyLocale adopt whatever token is current; with no
        // device it still ends in SELECT.
        contextToken = null;
        erase();
        state = State.SELECT;
        applyLocale();
    }

    void dispose() {
        if (disposed) return;
        // Set before the reset so that applyLocale skips its token check and every public entry
        // point returns early from now on.
        disposed = true;
        generation++;
        cancelWorker();
        deviceId = "";
        contextToken = null;
        erase();
        state = State.SELECT;
        applyLocale();
    }

    @Override public void close() { dispose(); }

    private void cancelWorker() {
        SwingWorker<PortalClient.DeviceAssetInfo, Void> old = worker;
        // The field is cleared before cancel(true) interrupts the thread. The cancelled worker's
        // done() still runs, but the bumped generation makes it return immediately.
        worker = null;
        if (old != null) old.cancel(true);
    }

    /**
     * Only value areas are blanked; labels, sections and notes keep their translated text.
     */
    private void erase() {
        shown = null;
        for (JTextArea value : values.values()) value.setText("");
    }

    void applyLocale() {
        // A token change noticed here resets the pane the same way selectDevice would: it cancels
        // the lookup, erases values and picks SELECT, SIGN_IN or UNLOADED.
        if (!disposed && !Objects.equals(contextToken, token.get())) {
            generation++;
            cancelWorker();
            contextToken = token.get();
            erase();
            state = deviceId.isEmpty() ? State.SELECT : contextToken == null || contextToken.isBlank()
                    ? State.SIGN_IN : State.UNLOADED;
        }
        heading.setText(tabTitle(tag()));
        getAccessibleContext().setAccessibleName(heading.getText());
        refresh.setText(t(DeviceAssetText.Key.REFRESH));
        for (Map.Entry<DeviceAssetText.Key, JTextArea> entry : labels.entrySet())
            entry.getValue().setText(t(entry.getKey()));
        for (Map.Entry<DeviceAssetText.Key, JLabel> entry : sections.entrySet())
            entry.getValue().setText(t(entry.getKey()));
        historyNote.setText(t(DeviceAssetText.Key.HISTORY_NOTE));
        authorizationNote.setText(t(DeviceAssetText.Key.AUTH_NOTE));
        // Values are rebuilt from shown on every call, so a language switch re-translates
        // placeholders, dates and numbers without another request.
        if (shown != null) {
            PortalClient.DeviceAssetInfo info = shown;
            put(DeviceAssetText.Key.MANUFACTURER, unknown(info.manufacturer()));
            put(DeviceAssetText.Key.MODEL, unknown(info.model()));
            put(DeviceAssetText.Key.OS, unknown(info.osVersion()));
            put(DeviceAssetText.Key.VERSION, unknown(info.appVersion()));
            put(DeviceAssetText.Key.GROUP, unknown(info.group().name()));
            put(DeviceAssetText.Key.COMPANY, unknown(info.company().name()));
            put(DeviceAssetText.Key.SERIAL, identifier(info.serial()));
            String mac = identifier(info.mac());
            // The kind suffix is added only for an available MAC. For example, kind "HARDWARE"
            // yields the address followed by " · " and the hardware text, and unknown kinds fall
            // back to UNSPECIFIED.
            if (info.mac().state().equals("AVAILABLE")) {
                DeviceAssetText.Key kind = switch (info.mac().kind()) {
                    case "HARDWARE" -> DeviceAssetText.Key.HARDWARE;
                    case "RANDOMIZED_OR_LOCAL" -> DeviceAssetText.Key.RANDOMIZED;
                    default -> DeviceAssetText.Key.UNSPECIFIED;
                };
                mac = mac + " · " + t(kind);
            }
            put(DeviceAssetText.Key.MAC, mac);
            put(DeviceAssetText.Key.REPORTED, info.metadataState().equals("NOT_REPORTED")
                    ? t(DeviceAssetText.Key.NOT_REPORTED) : time(info.reportedAt()));
            PortalClient.AssetLicense license = info.license();
            // With enforcement on, the line reads availability and then state, such as blocked ·
            // state text. Without enforcement it shows only the state text.
            String current = license.enforcementEnabled()
                    ? t(license.usable() ? DeviceAssetText.Key.AVAILABLE : DeviceAssetText.Key.BLOCKED)
                    + " · " + DeviceAssetText.state(tag(), license.state())
                    : DeviceAssetText.state(tag(), license.state());
            put(DeviceAssetText.Key.CURRENT, current);
            put(DeviceAssetText.Key.LIVE_HISTORY, t(license.liveLicensePreviouslyVerified()
                    ? DeviceAssetText.Key.YES : DeviceAssetText.Key.NO));
            put(DeviceAssetText.Key.TEST_HISTORY, t(license.testLicensePreviouslyVerified()
                    ? DeviceAssetText.Key.YES : DeviceAssetText.Key.NO));
            put(DeviceAssetText.Key.LAST_AUTH, time(info.usage().lastAuthorizedAt()));
            // Formatted with the language's integer grouping; for example, 1234 becomes "1,234"
            // under "en".
            put(DeviceAssetText.Key.ACTIVE, NumberFormat.getIntegerInstance(
                    Locale.forLanguageTag(tag())).format(info.usage().activeLicensedSessions()));
        }
        String hintText = switch (state) {
            case SELECT -> t(DeviceAssetText.Key.SELECT);
            case UNLOADED -> t(DeviceAssetText.Key.UNLOADED);
            case LOADING -> t(DeviceAssetText.Key.LOADING);
            case SIGN_IN -> t(DeviceAssetText.Key.SIGN_IN);
            case DENIED -> t(DeviceAssetText.Key.DENIED);
            case ERROR -> t(DeviceAssetText.Key.ERROR);
            // The LOADED text is never visible because the data card replaces the hint.
            case LOADED -> t(DeviceAssetText.Key.TITLE);
        };
        hint.setText(hintText);
        hint.getAccessibleContext().setAccessibleName(hintText);
        bodyLayout.show(body, state == State.LOADED ? "data" : "hint");
        // Stays disabled during LOADING, matching refresh's own guard on worker.
        refresh.setEnabled(!disposed && !deviceId.isEmpty() && state != State.LOADING);
        UiFonts.apply(this);
        revalidate();
        repaint();
    }

    /**
     * AVAILABLE returns the raw value; other known states map to their own text, and any
     * unrecognised state reads as UNAVAILABLE.
     */
    private String identifier(PortalClient.AssetIdentifier value) {
        if (value.state().equals("AVAILABLE")) return value.value();
        return t(switch (value.state()) {
            case "NOT_REQUESTED" -> DeviceAssetText.Key.NOT_REQUESTED;
            case "RESTRICTED" -> DeviceAssetText.Key.RESTRICTED;
            case "UNSUPPORTED" -> DeviceAssetText.Key.UNSUPPORTED;
            default -> DeviceAssetText.Key.UNAVAILABLE;
        });
    }

    private String unknown(String value) { return value.isBlank() ? t(DeviceAssetText.Key.UNKNOWN) : value; }

    private String time(long epochMillis) {
        // Zero epoch millis is treated as "not known" rather than the 1970 instant.
        if (epochMillis == 0) return t(DeviceAssetText.Key.UNKNOWN);
        try {
            // Medium date with short time, in the pane's language and the JVM's default zone;
            // values the formatter rejects also read as UNKNOWN.
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(Locale.forLanguageTag(tag()))
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(epochMillis));
        } catch (DateTimeException invalid) {
            return t(DeviceAssetText.Key.UNKNOWN);
        }
    }

    private void put(DeviceAssetText.Key key, String value) {
        // Only keys registered through field() have an entry, so each key passed here must have
        // been added in the constructor.
        JTextArea field = values.get(key);
        field.setText(value);
        // Moving the caret to the start keeps the beginning of wrapped text in view after an
        // update.
        field.setCaretPosition(0);
        field.getAccessibleContext().setAccessibleName(t(key));
    }

    /**
     * A null language from the supplier falls back to "en".
     */
    private String tag() { return Objects.toString(language.get(), "en"); }

    private String t(DeviceAssetText.Key key) {
        return DeviceAssetText.text(tag(), key);
    }

    private void section(DeviceAssetText.Key key) {
        JLabel section = new JLabel();
        section.putClientProperty("html.disable", Boolean.TRUE);
        section.setForeground(UiTheme.INK);
        section.setFont(UiFonts.font(Font.BOLD, 15f));
        sections.put(key, section);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = rows.getComponentCount();
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The first section sits flush at the top because the grid is still empty; later sections
        // get an 18-pixel gap above.
        constraints.insets = new Insets(rows.getComponentCount() == 0 ? 0 : 18, 0, 8, 8);
        rows.add(section, constraints);
    }

    private void field(DeviceAssetText.Key key) {
        JTextArea label = new JTextArea();
        JTextArea value = new JTextArea();
        configureText(label, false);
        configureText(value, true);
        label.setName("assetLabel." + key.name());
        value.setName("assetValue." + key.name());
        labels.put(key, label);
        values.put(key, value);
        // Label and value share one row index taken before either is added, so the next row index
        // jumps by two.
        int row = rows.getComponentCount();
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        // Spare width is split 40 to 60 between label and value columns.
        labelConstraints.weightx = 0.40d;
        labelConstraints.fill = GridBagConstraints.HORIZONTAL;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.insets = new Insets(4, 0, 4, 18);
        rows.add(label, labelConstraints);
        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1;
        valueConstraints.gridy = row;
        valueConstraints.weightx = 0.60d;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.anchor = GridBagConstraints.NORTHWEST;
        valueConstraints.insets = new Insets(4, 0, 4, 8);
        rows.add(value, valueConstraints);
    }

    private void note(JTextArea text) {
        configureText(text, false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = rows.getComponentCount();
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(7, 0, 0, 8);
        rows.add(text, constraints);
    }

    private static void configureText(JTextArea text, boolean value) {
        text.setEditable(false);
        // Only value areas take keyboard focus; labels, notes and the hint are skipped in focus
        // traversal.
        text.setFocusable(value);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        text.setForeground(value ? UiTheme.INK : UiTheme.MUTED);
        text.setFont(UiFonts.font(Font.PLAIN, 14f));
        text.setBorder(BorderFactory.createEmptyBorder());
        text.setMinimumSize(new Dimension(50, 18));
    }

    /**
     * Scrollable content for the data card that keeps a fixed scroll step and a viewport-width
     * layout.
     */
    private static final class Rows extends JPanel implements Scrollable {
        Rows() {
            super(new GridBagLayout());
            setOpaque(false);
        }

        @Override public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(500, 200);
        }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect,
                                                        int orientation, int direction) { return 28; }

        @Override public int getScrollableBlockIncrement(Rectangle visibleRect,
                                                         int orientation, int direction) {
            // A page scroll moves one step less than the visible height, but never less than one
            // step. For example, a 300-pixel view pages by 272.
            return Math.max(28, visibleRect.height - 28);
        }

        /**
         * Tracking width forces wrapping to the viewport, while not tracking height lets tall
         * content scroll vertically.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
