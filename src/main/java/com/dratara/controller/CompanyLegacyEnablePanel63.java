/*
 * Renders a company's name, help text, an enable button and a status area, and runs a two-step
 * enable flow when the button is clicked. A click creates an Original attempt and makes it the
 * active one. A background worker then fetches a preview through the portal, and the event thread
 * either reports that the company is already managed or asks for confirmation. After a yes, a
 * second worker calls the enable operation. Each step rechecks whether the attempt is still
 * current, and a stale attempt is closed without touching the UI. Any failure sets a flag that
 * keeps the button disabled from then on. Every UI-touching method demands the event dispatch
 * thread.
 */
package com.dratara.controller;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Explicit exceptional enablement surface permitted only from an unmanaged original-owned company. */
final class CompanyLegacyEnablePanel63 extends JPanel implements Scrollable {
    private final String language;
    private final PortalClient portal;
    private final String token;
    private final String company;
    private final String name;
    private final BooleanSupplier accountCurrent;
    private final BooleanSupplier viewCurrent;
    private final Runnable changed;
    private final Consumer<Throwable> failureObserver;
    private final JButton enable = new JButton();
    private final JTextArea status = new JTextArea(3, 24);
    /**
     * The attempt that currently owns the button, or null when idle; begin sets it and finish
     * clears it only if it still matches.
     */
    private Original active;
    /**
     * Set by failed and never cleared, so finish keeps the button disabled after any failure, even
     * when the caller asks for it to be re-enabled.
     */
    private boolean blocked;
    /**
     * Volatile because currentAccount reads it through a method reference handed to portal calls
     * running on worker threads.
     */
    private volatile boolean retired;

    CompanyLegacyEnablePanel63(String language, PortalClient portal, String token, String company, String name,
            BooleanSupplier accountCurrent, BooleanSupplier viewCurrent, Runnable changed,
            Consumer<Throwable> failureObserver) {
        super(new GridBagLayout());
        // Checked right after super, before any field is assigned, so a panel built off the event
        // thread fails immediately.
        requireEdt();
        this.language = language;
        this.portal = portal;
        this.token = token;
        this.company = company;
        this.name = name;
        this.accountCurrent = accountCurrent;
        this.viewCurrent = viewCurrent;
        this.changed = changed;
        this.failureObserver = failureObserver;
        setOpaque(false);
        setName("legacyOwnerManagedEnable63");
        setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0; gc.weightx = 1; gc.fill = GridBagConstraints.HORIZONTAL; gc.anchor = GridBagConstraints.FIRST_LINE_START;
        gc.insets = new Insets(0, 0, 12, 0);
        gc.gridy = 0; add(paragraph(name), gc);
        gc.gridy = 1; add(paragraph(text(CompanyManagedEnableText63.Key.HELP)), gc);
        enable.setName("legacyOwnerManagedEnableAction63");
        enable.setText(text(CompanyManagedEnableText63.Key.ENABLE));
        enable.setUI(new HighContrastButtonUI()); enable.setBackground(UiTheme.ACCENT); enable.setForeground(Color.WHITE);
        enable.setBorder(BorderFactory.createEmptyBorder(11, 16, 11, 16));
        enable.addActionListener(event -> begin());
        gc.gridy = 2; add(enable, gc);
        status.setName("legacyOwnerManagedEnableStatus63"); status.setEditable(false); status.setLineWrap(true);
        status.setWrapStyleWord(true); status.setOpaque(false); status.setForeground(UiTheme.MUTED);
        status.getAccessibleContext().setAccessibleName(text(CompanyManagedEnableText63.Key.TITLE));
        gc.gridy = 3; add(status, gc);
        // The glue row takes all extra vertical weight, which keeps the four content rows packed
        // at the top.
        gc.gridy = 4; gc.weighty = 1; gc.fill = GridBagConstraints.BOTH; add(Box.createVerticalGlue(), gc);
        UiFonts.apply(this); UiTheme.polish(this);
    }

    private String text(CompanyManagedEnableText63.Key key) {
        return CompanyManagedEnableText63.text(language, key);
    }

    private static JTextArea paragraph(String value) {
        JTextArea a = new JTextArea(value, 4, 24); a.setEditable(false); a.setLineWrap(true);
        a.setWrapStyleWord(true); a.setOpaque(false); a.setForeground(UiTheme.MUTED); return a;
    }

    private void begin() {
        requireEdt();
        // Ignores clicks while blocked, while another attempt runs, while the button is disabled,
        // or while the panel is no longer current.
        if (blocked || active != null || !enable.isEnabled() || !panelCurrent()) return;
        // The attempt is made active before any check, because currentUi requires active == this.
        Original attempt = new Original(); active = attempt;
        try {
            enable.setEnabled(false);
            // Rechecked after each UI change; a stale attempt finishes with no message, and the
            // button stays disabled from the line above.
            if (!attempt.currentUi()) {
                finish(attempt, null, false);
                return;
            }
            status.setText(text(CompanyManagedEnableText63.Key.CHECKING));
            if (!attempt.currentUi()) {
                finish(attempt, null, false);
                return;
            }
            new SwingWorker<CompanyManagedEnable63.Preview, Void>() {
                @Override protected CompanyManagedEnable63.Preview doInBackground() throws Exception {
                    // Runs off the event thread, so it passes currentAccount, which avoids
                    // requireEdt, rather than currentUi.
                    return portal.companyManagedEnablePreview63(token, company, name, attempt::currentAccount);
                }

                @Override protected void done() {
                    CompanyManagedEnable63.Preview value = null; Throwable failure = null;
                    try { value = get(); } catch (Exception e) { failure = unwrap(e); }
                    // get failures are unwrapped to their cause and routed to failed, which blocks
                    // the panel.
                    if (failure != null) { failed(attempt, failure); return; }
                    try { previewReturned(attempt, value); }
                    catch (RuntimeException | Error thrown) { failed(attempt, thrown); if (thrown instanceof Error fatal) throw fatal; }
                }
            }.execute();
        } catch (RuntimeException | Error error) {
            // Covers synchronous failures while starting the attempt, including a rejected worker
            // start.
            failed(attempt, error); if (error instanceof Error fatal) throw fatal;
        }
    }

    private void previewReturned(Original attempt, CompanyManagedEnable63.Preview preview) {
        requireEdt();
        if (!attempt.currentUi()) { finish(attempt, null, false); return; }
        // An already managed company finishes with the ALREADY message and the button left
        // disabled, and the change callback runs only if the panel is still current.
        if (preview.managed()) { finish(attempt, CompanyManagedEnableText63.Key.ALREADY, false); if (panelCurrent()) changed.run(); return; }
        // The {name} placeholder is filled from the preview rather than the panel's own name, and
        // the dialog gets currentUi so it can test whether the attempt is still live.
        int confirm = ResponsiveMessageDialog.showConfirmDialog(this,
                text(CompanyManagedEnableText63.Key.CONFIRM).replace("{name}", preview.name()),
                text(CompanyManagedEnableText63.Key.TITLE), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE, attempt::currentUi);
        // Declining or going stale passes idleEnabled true. That re-enables the button only if the
        // attempt still owns it and the panel is not blocked.
        if (confirm != JOptionPane.YES_OPTION || !attempt.currentUi()) {
            finish(attempt, CompanyManagedEnableText63.Key.CANCELLED, true); return;
        }
        status.setText(text(CompanyManagedEnableText63.Key.SAVING));
        if (!attempt.currentUi()) { finish(attempt, null, false); return; }
        new SwingWorker<CompanyManagedEnable63.Preview, Void>() {
            @Override protected CompanyManagedEnable63.Preview doInBackground() throws Exception {
                // The already validated preview is sent back to the portal together with the
                // account check.
                return portal.enableManagedCompany63(token, preview, attempt::currentAccount);
            }
            @Override protected void done() {
                CompanyManagedEnable63.Preview result = null; Throwable failure = null;
                try { result = get(); } catch (Exception e) { failure = unwrap(e); }
                if (failure != null) { failed(attempt, failure); return; }
                // A result that arrives after the attempt went stale is dropped silently.
                if (!attempt.currentUi()) { finish(attempt, null, false); return; }
                finish(attempt, CompanyManagedEnableText63.Key.DONE, false);
                if (panelCurrent()) changed.run();
            }
        }.execute();
    }

    private void failed(Original attempt, Throwable error) {
        // The error is retained on the attempt, and blocked is set even when the attempt is
        // already stale.
        requireEdt(); attempt.retain(error); boolean active = attempt.currentUi();
        blocked = true; Throwable observerFailure = null;
        // The observer is told only while the attempt is current. If the observer throws, finish
        // still runs and the observer's failure is rethrown afterwards.
        if (active) {
            try { failureObserver.accept(error); }
            catch (RuntimeException | Error thrown) { attempt.retain(thrown); observerFailure = thrown; }
        }
        finish(attempt, CompanyManagedEnableText63.Key.FAILED, false);
        if (observerFailure instanceof Error fatal) throw fatal;
        if (observerFailure instanceof RuntimeException runtime) throw runtime;
    }

    private void finish(Original attempt, CompanyManagedEnableText63.Key key, boolean idleEnabled) {
        requireEdt();
        // Computed before active is cleared, since currentUi would return false once active no
        // longer points at this attempt.
        boolean ownsButton = attempt.currentUi();
        if (active == attempt) active = null;
        attempt.closeUi();
        if (ownsButton && panelCurrent()) {
            enable.setEnabled(idleEnabled && !blocked);
            // panelCurrent is rechecked because changing the button's enabled state may run
            // listeners that hide or replace the panel.
            if (!panelCurrent()) return;
            if (key != null) status.setText(text(key));
        }
    }

    private boolean panelCurrent() {
        // The panel counts as current only if it is not retired, is showing, and both callbacks
        // still report true.
        return !retired && isShowing() && accountCurrent.getAsBoolean() && viewCurrent.getAsBoolean();
    }

    @Override public void removeNotify() {
        // Marks the panel retired for good and withdraws and closes any running attempt, so late
        // worker results finish silently.
        requireEdt(); retired = true; Original attempt = active; if (attempt != null) { attempt.withdrawn.set(true); attempt.closeUi(); }
        super.removeNotify();
    }

    /**
     * One enable attempt, holding a one-way withdrawn flag, a visibility check, and the first
     * failure seen.
     */
    private final class Original {
        final AtomicBoolean withdrawn = new AtomicBoolean();
        final CompanyAssignmentVisibility visibility;
        final HierarchyListener listener;
        Throwable firstFailure; boolean closed;
        Original() { visibility = new CompanyAssignmentVisibility(CompanyLegacyEnablePanel63.this, CompanyLegacyEnablePanel63.this::panelCurrent);
            // Any displayability, showing or parent change that leaves the attempt not current
            // withdraws it.
            listener = event -> { if ((event.getChangeFlags() & (HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.SHOWING_CHANGED | HierarchyEvent.PARENT_CHANGED)) != 0 && !currentUi()) withdrawn.set(true); };
            addHierarchyListener(listener); }
        /**
         * A false result also sets withdrawn, so once an attempt stops being current it never
         * becomes current again.
         */
        boolean currentUi() { requireEdt(); boolean current = !closed && !withdrawn.get() && active == this && panelCurrent() && visibility.current(); if (!current) withdrawn.set(true); return current; }
        /**
         * Readable from any thread, since it touches only the volatile field, the atomic flag and
         * the account supplier.
         */
        boolean currentAccount() { return !retired && !withdrawn.get() && accountCurrent.getAsBoolean(); }
        /**
         * Keeps the first failure and attaches each later, distinct failure to it as suppressed.
         * For example, errors A, B, A leave A with only B suppressed.
         */
        void retain(Throwable failure) { if (firstFailure == null) firstFailure = failure; else if (firstFailure != failure) firstFailure.addSuppressed(failure); }
        /**
         * Idempotent; the first call withdraws the attempt, detaches its listener and closes the
         * visibility check.
         */
        void closeUi() { requireEdt(); if (closed) return; closed = true; withdrawn.set(true); removeHierarchyListener(listener); visibility.close(); }
        @Override public String toString() { return "OriginalLegacyOwnerCompanyEnable63[redacted]"; }
    }

    private static Throwable unwrap(Exception error) {
        // Restores the interrupt flag that catching InterruptedException would otherwise clear.
        if (error instanceof InterruptedException) Thread.currentThread().interrupt();
        // Returns the real cause of an ExecutionException, and returns the exception itself when
        // there is no cause.
        return error instanceof ExecutionException && error.getCause() != null ? error.getCause() : error;
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Original company choice requires the EDT");
    }

    @Override public java.awt.Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    @Override public int getScrollableUnitIncrement(java.awt.Rectangle visible, int orientation, int direction) { return 24; }
    /**
     * One viewport minus a 24-pixel overlap, with a 24-pixel floor. A 300-pixel view pages by 276,
     * and a 30-pixel view pages by 24.
     */
    @Override public int getScrollableBlockIncrement(java.awt.Rectangle visible, int orientation, int direction) { return Math.max(24, visible.height - 24); }
    /**
     * Tracking the width makes the wrapped text areas reflow to the viewport instead of scrolling
     * sideways.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    @Override public boolean getScrollableTracksViewportHeight() { return false; }
}
