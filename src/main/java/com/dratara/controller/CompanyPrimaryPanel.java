/*
 * Lets a signed-in user choose which approved company membership new Host devices default to, by
 * loading the choices from the portal and saving a changed selection. Loads and saves run in
 * SwingWorkers. Each worker first takes a snapshot of the token, the account generation and this
 * panel's own generation counter, and done() on the event thread applies the result only if all
 * three still match. leave() bumps the counter and clears all state, so any worker still in flight
 * drops its result. The busy, uncertain and loaded fields gate the controls through
 * refreshButtons, and a successful save runs the changed callback and then reloads.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyUiText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/** Account settings section for choosing the default company for new Host devices. */
final class CompanyPrimaryPanel extends JPanel {

    /**
     * An empty id marks the "no default" entry: load always inserts it first, and the renderer
     * shows the NONE text for it instead of a name and role.
     */
    private record Choice(String id, String name, String role) {}

    private final PortalClient portal;
    private final Supplier<String> token;
    /**
     * Read at the start of each operation and again when it finishes; any change between the two
     * readings retires that operation.
     */
    private final LongSupplier accountGeneration;
    private final Runnable changed;
    private final Consumer<Throwable> failureObserver;

    private final JTextArea title = new JTextArea(2, 24);
    private final JTextArea help = new JTextArea(5, 24);
    private final JTextArea status = new JTextArea(3, 24);
    private final JComboBox<Choice> companies = new JComboBox<>();
    private final JButton refresh = new JButton();
    private final JButton save = new JButton();

    private PortalClient.CompanyPrimaryProfile loaded;
    private String loadedToken;
    private long loadedAccountGeneration;
    /**
     * Volatile because requireCurrent reads it on a worker thread while the event thread
     * increments it in load and leave.
     */
    private volatile long generation;
    /**
     * True while a worker runs; load and save return at once while it is set, so only one
     * operation is in flight at a time.
     */
    private boolean busy;
    /**
     * Set when a save's outcome is unknown or the selection is not in the loaded list; it disables
     * save and the combo until a load clears it.
     */
    private boolean uncertain;
    private String language = "en";
    private CompanyPrimaryText.Key statusKey = CompanyPrimaryText.Key.SIGN_IN;
    /**
     * One-shot line shown above the status, such as SAVED after a successful save; save and leave
     * clear it.
     */
    private CompanyPrimaryText.Key notice;

    CompanyPrimaryPanel(PortalClient client, Supplier<String> tokenSupplier,
                        LongSupplier accountGenerationSupplier, Runnable changedAction,
                        Consumer<Throwable> failureObserver) {
        super(new GridBagLayout());
        portal = Objects.requireNonNull(client);
        token = Objects.requireNonNull(tokenSupplier);
        accountGeneration = Objects.requireNonNull(accountGenerationSupplier);
        changed = Objects.requireNonNull(changedAction);
        this.failureObserver = Objects.requireNonNull(failureObserver);
        setOpaque(false);
        setName("companyPrimarySettings");
        setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JTextArea area : new JTextArea[] { title, help, status }) {
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setOpaque(false);
            area.setForeground(area == title ? UiTheme.INK : UiTheme.MUTED);
        }
        companies.setMinimumSize(new Dimension(0, 36));
        companies.setPreferredSize(new Dimension(240, 36));
        companies.setName("companyPrimaryChoices");
        companies.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);
                // Makes Swing draw a company name that begins with <html> as literal text instead
                // of parsing it as markup.
                label.putClientProperty("html.disable", Boolean.TRUE);
                if (value instanceof Choice choice) {
                    // A company named Acme shows as "Acme · " followed by its role passed through
                    // CompanyUiText.code for the current language.
                    label.setText(choice.id().isEmpty() ? text(CompanyPrimaryText.Key.NONE)
                            : choice.name() + " · "
                            + CompanyUiText.code(language, choice.role()));
                }
                return label;
            }
        });
        refresh.setName("companyPrimaryRefresh");
        save.setName("companyPrimarySave");
        for (JButton button : new JButton[] { refresh, save }) {
            button.setUI(new HighContrastButtonUI());
            button.setBackground(button == save ? UiTheme.ACCENT : UiTheme.SURFACE);
            button.setForeground(button == save ? Color.WHITE : UiTheme.ACCENT);
            button.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        }
        JPanel actions = new JPanel(new GridLayout(0, 1, 0, 8));
        actions.setOpaque(false);
        actions.add(refresh);
        actions.add(save);
        actions.setMinimumSize(new Dimension(0, 88));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 10, 0);
        c.gridy = 0; add(title, c);
        c.gridy = 1; add(help, c);
        c.gridy = 2; add(companies, c);
        c.gridy = 3; add(actions, c);
        c.gridy = 4; add(status, c);

        // A new selection can make save enabled or disabled, depending on whether it differs from
        // the saved primary.
        companies.addActionListener(e -> refreshButtons());
        refresh.addActionListener(e -> open());
        save.addActionListener(e -> save());
        setLanguage("en");
        refreshButtons();
    }

    /**
     * A null tag falls back to English. The status is re-rendered and the combo repainted so that
     * visible text and rendered rows switch together. The bold title font is set after
     * UiFonts.apply so that it is not overwritten.
     */
    void setLanguage(String languageTag) {
        language = languageTag == null ? "en" : languageTag;
        title.setText(text(CompanyPrimaryText.Key.TITLE));
        help.setText(text(CompanyPrimaryText.Key.HELP));
        companies.getAccessibleContext().setAccessibleName(title.getText());
        refresh.setText(text(CompanyPrimaryText.Key.REFRESH));
        save.setText(text(CompanyPrimaryText.Key.SAVE));
        renderStatus();
        companies.repaint();
        UiFonts.apply(this);
        title.setFont(UiFonts.font(Font.BOLD, 15f));
    }

    void open() {
        load(null);
    }

    /**
     * Incrementing the counter makes current() fail for every worker in flight, and
     * retireIfOriginal then sees a different counter, so those workers do not call leave again.
     */
    void leave() {
        generation++;
        busy = false;
        uncertain = false;
        loaded = null;
        loadedToken = null;
        notice = null;
        companies.removeAllItems();
        setStatus(CompanyPrimaryText.Key.SIGN_IN);
        refreshButtons();
    }

    /**
     * State is cleared and the counter bumped before the token check, so even a blank token ends
     * with an empty list and the SIGN_IN status.
     */
    private void load(CompanyPrimaryText.Key notice) {
        if (busy) return;
        String originalToken = token.get();
        long originalAccountGeneration = accountGeneration.getAsLong();
        long originalGeneration = ++generation;
        loaded = null;
        loadedToken = null;
        uncertain = false;
        this.notice = notice;
        companies.removeAllItems();
        if (originalToken == null || originalToken.isBlank()) {
            leave();
            return;
        }
        busy = true;
        setStatus(CompanyPrimaryText.Key.LOADING);
        refreshButtons();
        new SwingWorker<PortalClient.CompanyPrimaryProfile, Void>() {
            @Override protected PortalClient.CompanyPrimaryProfile doInBackground() throws Exception {
                // Checked on the worker thread before the network call, so a retired load never
                // contacts the portal.
                requireCurrent(originalToken, originalAccountGeneration, originalGeneration);
                return portal.companyPrimaryProfile(originalToken);
            }

            @Override protected void done() {
                // When the work is stale, the panel is reset only if no newer load or leave has
                // replaced it, which means the token or account changed; otherwise the newer state
                // is left alone.
                if (!current(originalToken, originalAccountGeneration, originalGeneration)) {
                    retireIfOriginal(originalGeneration);
                    return;
                }
                busy = false;
                try {
                    loaded = get();
                    loadedToken = originalToken;
                    loadedAccountGeneration = originalAccountGeneration;
                    // The placeholder is selected when primaryCompanyId matches none of the
                    // options, for example when it is null.
                    companies.addItem(new Choice("", "", ""));
                    Choice primary = null;
                    for (PortalClient.CompanyPrimaryChoice option : loaded.companies()) {
                        Choice choice = new Choice(option.companyId(), option.name(), option.role());
                        companies.addItem(choice);
                        if (choice.id().equals(loaded.primaryCompanyId())) primary = choice;
                    }
                    companies.setSelectedItem(primary == null ? companies.getItemAt(0) : primary);
                    // The empty list is checked first, then selectionRequired, then size: two
                    // companies with selectionRequired false give HELP, and one company with it
                    // false gives ONE.
                    setStatus(loaded.companies().isEmpty() ? CompanyPrimaryText.Key.EMPTY
                            : loaded.selectionRequired() ? CompanyPrimaryText.Key.REQUIRED
                            : loaded.companies().size() == 1
                            ? CompanyPrimaryText.Key.ONE : CompanyPrimaryText.Key.HELP);
                } catch (Exception e) {
                    // get() wraps a portal failure in ExecutionException; observe unwraps it
                    // before reporting.
                    loaded = null;
                    loadedToken = null;
                    companies.removeAllItems();
                    setStatus(CompanyPrimaryText.Key.UNCONFIRMED);
                    observe(e);
                }
                refreshButtons();
            }
        }.execute();
    }

    private void save() {
        // Does nothing unless a profile is loaded and the selection differs from the saved
        // primary, which mirrors the enablement rule in refreshButtons.
        if (busy || uncertain || loaded == null) return;
        Choice selected = (Choice) companies.getSelectedItem();
        if (selected == null || selected.id().equals(loaded.primaryCompanyId())) return;
        // Saving with a different token or account than the list was loaded with is refused, and
        // the panel resets.
        if (!Objects.equals(loadedToken, token.get())
                || loadedAccountGeneration != accountGeneration.getAsLong()) {
            leave();
            return;
        }
        // A non-empty selection must be one of the loaded companies; otherwise the outcome is
        // treated as unconfirmed rather than sent.
        if (!selected.id().isEmpty() && loaded.companies().stream().noneMatch(
                c -> c.companyId().equals(selected.id()))) {
            uncertain = true;
            setStatus(CompanyPrimaryText.Key.UNCONFIRMED);
            refreshButtons();
            return;
        }
        String originalToken = token.get();
        long originalAccountGeneration = accountGeneration.getAsLong();
        // Reuses the current counter instead of incrementing it, so only leave or a later load can
        // retire this save.
        long originalGeneration = generation;
        String originalChoice = selected.id();
        if (originalToken == null || originalToken.isBlank()) {
            leave();
            return;
        }
        busy = true;
        notice = null;
        setStatus(CompanyPrimaryText.Key.LOADING);
        refreshButtons();
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                requireCurrent(originalToken, originalAccountGeneration, originalGeneration);
                portal.choosePrimaryCompany(originalToken, originalChoice);
                return null;
            }

            @Override protected void done() {
                if (!current(originalToken, originalAccountGeneration, originalGeneration)) {
                    retireIfOriginal(originalGeneration);
                    return;
                }
                busy = false;
                try {
                    get();
                    // The callback may itself change the token or account, hence the second
                    // currency check; if the callback throws, the catch marks the save
                    // unconfirmed.
                    changed.run();
                    if (!current(originalToken, originalAccountGeneration, originalGeneration)) {
                        retireIfOriginal(originalGeneration);
                        return;
                    }
                    // busy was already cleared, so the reload is not blocked, and it shows SAVED
                    // above the fresh status.
                    load(CompanyPrimaryText.Key.SAVED);
                } catch (Exception e) {
                    // The server may or may not have applied the change, so save and the combo
                    // stay locked until the user refreshes.
                    uncertain = true;
                    setStatus(CompanyPrimaryText.Key.UNCONFIRMED);
                    observe(e);
                    refreshButtons();
                }
            }
        }.execute();
    }

    private boolean current(String expectedToken, long expectedAccountGeneration, long expectedGeneration) {
        return generation == expectedGeneration
                && Objects.equals(expectedToken, token.get())
                && expectedAccountGeneration == accountGeneration.getAsLong();
    }

    private void retireIfOriginal(long expectedGeneration) {
        if (generation == expectedGeneration) leave();
    }

    private void requireCurrent(String expectedToken, long expectedAccountGeneration, long expectedGeneration)
            throws IOException {
        // Thread interruption also counts as retired, so a cancelled worker stops before calling
        // the portal.
        if (!current(expectedToken, expectedAccountGeneration, expectedGeneration)
                || Thread.currentThread().isInterrupted()) {
            throw new IOException("Account Settings operation retired");
        }
    }

    private void observe(Exception e) {
        // Reports the underlying cause of a worker failure. Exceptions thrown by the observer are
        // swallowed so that done() still finishes and refreshes the buttons.
        Throwable failure = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
        try {
            failureObserver.accept(failure);
        } catch (RuntimeException ignored) {
        }
    }

    private void refreshButtons() {
        // The combo is enabled only when a non-empty list is loaded and no operation is pending or
        // unconfirmed. Refresh stays available except while busy.
        companies.setEnabled(!busy && !uncertain && loaded != null && !loaded.companies().isEmpty());
        refresh.setEnabled(!busy);
        Choice selected = (Choice) companies.getSelectedItem();
        save.setEnabled(!busy && !uncertain && loaded != null && selected != null
                && !selected.id().equals(loaded.primaryCompanyId()));
    }

    private String text(CompanyPrimaryText.Key key) {
        return CompanyPrimaryText.text(language, key);
    }

    private void setStatus(CompanyPrimaryText.Key key) {
        statusKey = key;
        renderStatus();
    }

    private void renderStatus() {
        // After a save this reads as the SAVED line, a newline, then the status text, such as
        // HELP.
        status.setText((notice == null ? "" : text(notice) + "\n") + text(statusKey));
    }
}
