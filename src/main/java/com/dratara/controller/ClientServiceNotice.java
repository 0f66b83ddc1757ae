/*
 * Shows a non-modal Swing notice about the client's service status as reported by the portal, or a
 * short message when the check fails or the client is current. A check first moves onto the event
 * dispatch thread and asks the policy whether it may start. It then fetches the status on a
 * background task and returns to the event dispatch thread to end the policy and present at most
 * one dialog. A generation counter is bumped when the owner frame is hidden, iconified or closed,
 * or when a session becomes active; any pending result, open dialog or button choice captured
 * under an older generation is dropped. In the notice, Update hands the status URL to the launcher
 * through the dispatcher, and Retry runs a new manual check.
 */
package com.dratara.controller;

import com.dratara.p2p.ClientServiceStatus;
import com.dratara.p2p.ClientServiceStatusText;
import com.dratara.p2p.ClientStatusNoticePolicy;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class ClientServiceNotice {
    private final JFrame owner;
    private final PortalClient portal;
    private final Supplier<String> language;
    private final BooleanSupplier activeSession;
    private final BooleanSupplier foreground;
    private final Consumer<JDialog> presentDialog;
    private final UpdateLauncher updateLauncher;
    private final Consumer<Runnable> dispatchUpdate;
    private final ClientStatusNoticePolicy policy = new ClientStatusNoticePolicy();
    /**
     * The single notice or message currently tracked; while it is non-null, new checks, results
     * and messages are ignored, so only one dialog is open at a time.
     */
    private JDialog activeDialog;
    /**
     * Bumped only by invalidate. Work that captured an older value fails eligible and is
     * discarded. It is volatile because the update runnable reads it off the event dispatch
     * thread.
     */
    private volatile long lifecycleGeneration;
    /**
     * Set once by close and never cleared, so every later eligibility check fails.
     */
    private volatile boolean closed;

    @FunctionalInterface
    interface UpdateLauncher { void open(URI target) throws Exception; }

    ClientServiceNotice(JFrame owner, String portalUrl, Supplier<String> language, BooleanSupplier activeSession) {
        // Defaults: the frame counts as foreground while it is showing, and dialogs are presented
        // with setVisible(true), which returns at once because the dialogs are non-modal.
        this(owner, portalUrl, language, activeSession, owner::isShowing, dialog -> dialog.setVisible(true));
    }

    ClientServiceNotice(JFrame owner, String portalUrl, Supplier<String> language,
                        BooleanSupplier activeSession, BooleanSupplier foreground, Consumer<JDialog> presentDialog) {
        // The default launcher opens the URI with the desktop browser and throws IOException when
        // browsing is unsupported, so that case also ends in the UNAVAILABLE message. The default
        // dispatcher runs the update off the event dispatch thread on the common pool.
        this(owner, portalUrl, language, activeSession, foreground, presentDialog, target -> {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(target);
            } else throw new IOException();
        }, command -> java.util.concurrent.CompletableFuture.runAsync(command));
    }

    ClientServiceNotice(JFrame owner, String portalUrl, Supplier<String> language,
                        BooleanSupplier activeSession, BooleanSupplier foreground, Consumer<JDialog> presentDialog,
                        UpdateLauncher updateLauncher, Consumer<Runnable> dispatchUpdate) {
        this.owner = owner;
        this.portal = new PortalClient(portalUrl);
        this.language = language;
        this.activeSession = activeSession;
        this.foreground = Objects.requireNonNull(foreground);
        this.presentDialog = Objects.requireNonNull(presentDialog);
        this.updateLauncher = Objects.requireNonNull(updateLauncher);
        this.dispatchUpdate = Objects.requireNonNull(dispatchUpdate);
        // Hiding or iconifying the owner only invalidates current work, while closing its window
        // shuts the notice down for good.
        owner.addComponentListener(new ComponentAdapter() {
            @Override public void componentHidden(ComponentEvent event) { invalidate(); }
        });
        owner.addWindowListener(new WindowAdapter() {
            @Override public void windowIconified(WindowEvent event) { invalidate(); }
            @Override public void windowClosed(WindowEvent event) { close(); }
        });
    }

    void check(boolean manual) { check(manual, false); }

    private void check(boolean manual, boolean bypassBackoff) {
        // Re-posts itself so that the policy, activeDialog and the generation are only read and
        // changed on the event dispatch thread.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(() -> check(manual, bypassBackoff));
            return;
        }
        // Dismisses first so that an already open notice closes as soon as a session is active,
        // even though the eligibility test below then stops the check.
        dismissForActiveSession();
        if (GraphicsEnvironment.isHeadless() || !eligible(lifecycleGeneration) || activeDialog != null) return;
        // A recheck after a maintenance error uses its own policy entry instead of the normal
        // backoff. The time is a monotonic millisecond count, for example 5_000_000_000 ns becomes
        // 5000 ms. A false answer skips the check entirely.
        if (!(bypassBackoff
                ? policy.beginAfterMaintenanceError(System.nanoTime() / 1_000_000L)
                : policy.begin(manual, System.nanoTime() / 1_000_000L))) return;
        // Captures the generation so that a result arriving after the frame was hidden, iconified
        // or closed is dropped.
        long started = lifecycleGeneration;
        CompletableFuture.supplyAsync(() -> {
            // Any failure of the portal call becomes a null status and is reported as unavailable.
            try { return portal.clientStatus(build()); }
            catch (Exception ignored) { return null; }
        }).whenComplete((status, ignored) -> SwingUtilities.invokeLater(() -> {
            // Runs on every completion, including stale or failed ones, before any early return,
            // so a started check is always ended.
            policy.end();
            if (!eligible(started) || activeDialog != null) return;
            if (status == null) {
                // Only a check the user asked for reports a failure; background failures stay
                // silent.
                if (manual) message(ClientServiceStatusText.Key.UNAVAILABLE);
                return;
            }
            if (!policy.shouldShow(status, manual)) return;
            // A status that passes the policy but carries no notice tells the user the client is
            // current.
            if (status.notice() == ClientServiceStatus.Notice.NONE) {
                message(ClientServiceStatusText.Key.CURRENT);
            } else {
                show(status);
            }
        }));
    }

    /** Rechecks the service status, past the usual backoff, when the portal
     *  suggests it for the given failure. */
    void recheckAfter(Throwable cause) {
        // Bypasses the backoff and counts as a non-manual check, so a failed recheck shows
        // nothing.
        if (PortalClient.serviceStatusRecheckSuggested(cause)) check(false, true);
    }

    /** Dismisses any open notice while a session is active. */
    void dismissForActiveSession() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::dismissForActiveSession);
            return;
        }
        // Invalidation also bumps the generation, so checks already in flight are discarded along
        // with the dialog.
        if (activeSession.getAsBoolean()) invalidate();
    }

    /**
     * All conditions must hold: the notice is not closed, the generation is unchanged, the owner
     * is in the foreground and not iconified (the ICONIFIED bit of the extended state is clear),
     * and no session is active.
     */
    private boolean eligible(long generation) {
        return !closed && generation == lifecycleGeneration
                && foreground.getAsBoolean()
                && (owner.getExtendedState() & JFrame.ICONIFIED) == 0
                && !activeSession.getAsBoolean();
    }

    private void invalidate() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::invalidate);
            return;
        }
        // The generation is bumped before the dialog is disposed, so the dialog's own listeners
        // see a stale generation. Clearing activeDialog first makes its windowClosed handler a
        // no-op.
        lifecycleGeneration++;
        JDialog dialog = activeDialog;
        activeDialog = null;
        if (dialog != null) dialog.dispose();
    }

    void close() {
        // The flag is set before invalidate, which may be deferred to the event dispatch thread,
        // so eligibility fails immediately on every thread.
        closed = true;
        invalidate();
    }

    private void show(ClientServiceStatus status) {
        // The dialog's buttons act only while this captured generation is still current.
        long generation = lifecycleGeneration;
        if (!eligible(generation)) return;
        // Update is offered only when the status has both the flag and a URL to open.
        boolean canUpdate = status.updateAvailable && status.updateUrl != null;
        // Not Now is always last and is the initial value. Retry's index depends on whether Update
        // is present: index 1 with Update, index 0 without.
        Object[] options = canUpdate
                ? new Object[]{word(ClientServiceStatusText.Key.UPDATE),
                               word(ClientServiceStatusText.Key.RETRY),
                               word(ClientServiceStatusText.Key.NOT_NOW)}
                : new Object[]{word(ClientServiceStatusText.Key.RETRY),
                               word(ClientServiceStatusText.Key.NOT_NOW)};
        String body = word(ClientServiceStatusText.body(status.notice()))
                + (canUpdate ? "\n\n" + word(ClientServiceStatusText.Key.DOWNLOAD_HELP) : "");
        JOptionPane pane = new JOptionPane(wrappedMessage(body),
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                options, options[options.length - 1]);
        JDialog dialog = pane.createDialog(owner, word(ClientServiceStatusText.title(status.notice())));
        // Non-modal, so presenting returns at once and the choice is handled by the value listener
        // below.
        dialog.setModal(false);
        activeDialog = dialog;
        dialog.addWindowListener(new WindowAdapter() {
            // Clears the tracked dialog only if it is still this one, so a newer dialog is not
            // forgotten.
            @Override public void windowClosed(WindowEvent event) { if (activeDialog == dialog) activeDialog = null; }
        });
        // Ensures a choice is acted on once, even if the pane's value changes more than once.
        java.util.concurrent.atomic.AtomicBoolean consumed = new java.util.concurrent.atomic.AtomicBoolean();
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> {
            // The pane resets its value to UNINITIALIZED_VALUE; that change is not a choice.
            if (event.getNewValue() == JOptionPane.UNINITIALIZED_VALUE) return;
            if (!consumed.compareAndSet(false, true)) return;
            // A stale or replaced dialog is just closed, and its button is ignored.
            if (activeDialog != dialog || !eligible(generation)) {
                dialog.dispose();
                if (activeDialog == dialog) activeDialog = null;
                return;
            }
            Object value = event.getNewValue();
            dialog.dispose();
            if (activeDialog == dialog) activeDialog = null;
            // Choices are matched by their label strings. Any other value, such as Not Now or
            // closing the window, only dismisses the dialog.
            if (canUpdate && options[0].equals(value)) {
                dispatchUpdate.accept(() -> {
                    // Rechecks the conditions of eligible except the iconified state before
                    // launching, because this runs later on the dispatcher's thread.
                    if (Boolean.FALSE.equals(Boolean.valueOf(!closed && generation == lifecycleGeneration
                            && foreground.getAsBoolean() && !activeSession.getAsBoolean()))) return;
                    try { updateLauncher.open(status.updateUrl); }
                    catch (Exception ignored) {
                        // The failure message is posted back to the event dispatch thread and
                        // shown only if the context is still valid and no other dialog has opened.
                        SwingUtilities.invokeLater(() -> { if (eligible(generation) && activeDialog == null)
                            message(ClientServiceStatusText.Key.UNAVAILABLE); });
                    }
                });
            } else if (options[canUpdate ? 1 : 0].equals(value)) {
                // Runs as a manual check; activeDialog was cleared above, so the retry is not
                // blocked by this dialog.
                check(true);
            }
        });
        presentDialog.accept(dialog);
    }

    private void message(ClientServiceStatusText.Key key) {
        long generation = lifecycleGeneration;
        if (!eligible(generation)) return;
        // Same tracking pattern as show, but with a single default button; any choice simply
        // closes it.
        JOptionPane pane = new JOptionPane(wrappedMessage(word(key)), JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(owner, word(ClientServiceStatusText.Key.TITLE));
        dialog.setModal(false);
        activeDialog = dialog;
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) { if (activeDialog == dialog) activeDialog = null; }
        });
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> {
            if (event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
                dialog.dispose();
                if (activeDialog == dialog) activeDialog = null;
            }
        });
        presentDialog.accept(dialog);
    }

    private JTextArea wrappedMessage(String text) {
        var configuration = owner.getGraphicsConfiguration();
        // Without a screen configuration, 544 is assumed, which gives the 480 cap after the
        // 64-pixel margin.
        int availableWidth = configuration == null
                ? 544 : configuration.getBounds().width;
        return wrappedMessage(text, availableWidth);
    }

    static JTextArea wrappedMessage(String text, int availableWidth) {
        // Width is the available width minus 64, clamped to 160..480. For example, 1920 gives 480,
        // 400 gives 336 and 100 gives 160.
        int width = Math.max(160, Math.min(480, availableWidth - 64));
        JTextArea message = new JTextArea(text);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setOpaque(false);
        var font = UIManager.getFont("Label.font");
        if (font != null) message.setFont(font);
        message.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        // The text area carries the message text as its accessible name as well as its content.
        message.getAccessibleContext().setAccessibleName(text);
        // Sizing to the fixed width with a very large height lets the preferred size report the
        // wrapped height for that width.
        message.setSize(width, Short.MAX_VALUE);
        var preferred = message.getPreferredSize();
        // Keeps the wrapped height but pins the width, so the option pane does not widen the
        // message to one line.
        message.setPreferredSize(new Dimension(width, preferred.height));
        return message;
    }

    private String word(ClientServiceStatusText.Key key) {
        // Reads the language supplier on every lookup, so each dialog uses the current language.
        return ClientServiceStatusText.text(language.get(), key);
    }

    static int build() {
        // Read from a system property, with negative values falling back to the same default.
        int configured = Integer.getInteger("fronts.client.build", 52);
        return configured >= 0 ? configured : 52;
    }
}
