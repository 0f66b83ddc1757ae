/*
 * Shows a caller-supplied Company-create form in a document-modal dialog on the event dispatch
 * thread and reports whether the user accepted. confirm wraps the form in Content, which adds the
 * two decision buttons and sizes the panel to the owner's screen work area. A
 * ResponsiveMessageDialog.DecisionBinding then turns the buttons, the window close and Escape into
 * a result. The owner window and the caller's originalContext are checked again just before
 * showing and inside the binding. The finally blocks undo each listener, key binding and content
 * pane, and detach the form, even when showing fails.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Modal owner for the Company-create form. */
final class CompanyCreateDialog {
    private CompanyCreateDialog() {}

    static boolean confirm(
            Component parent,
            String title,
            String language,
            CompanyManagedCreatePanel form,
            BooleanSupplier originalContext) {
        requireEdt();
        Objects.requireNonNull(parent, "Original parent");
        Objects.requireNonNull(title, "Original title");
        Objects.requireNonNull(form, "Original form");
        Objects.requireNonNull(originalContext, "Original context");
        // A Window parent owns the dialog directly; any other component uses its enclosing window,
        // and with no window the method returns false without building a dialog.
        Window owner = parent instanceof Window window
                ? window : SwingUtilities.getWindowAncestor(parent);
        // The owner is tested again after originalContext runs, because that supplier is caller
        // code and the window may stop being displayable meanwhile.
        if (owner == null || !owner.isDisplayable() || !originalContext.getAsBoolean()
                || !owner.isDisplayable()) return false;

        Content content = new Content(form, language);
        // DOCUMENT_MODAL blocks only windows in the owner's document, and setVisible(true) below
        // does not return until the dialog is hidden or disposed.
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
        ResponsiveMessageDialog.DecisionBinding binding = null;
        WindowAdapter closeListener = null;
        KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
        try {
            // Swing is not allowed to hide the window itself; closeListener sends the close box
            // through the binding, so closing counts as cancel.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setResizable(true);
            dialog.setContentPane(content.panel);
            // The binding gets a liveness test combining the owner and originalContext, the
            // dialog's showing state and dispose as its way to end the dialog.
            binding = new ResponsiveMessageDialog.DecisionBinding(
                    content.accept, content.cancel,
                    () -> owner.isDisplayable() && originalContext.getAsBoolean(),
                    dialog::isShowing, dialog::dispose);
            // Copied into an effectively final local so the listener and the key action lambda can
            // refer to the binding.
            ResponsiveMessageDialog.DecisionBinding cleanup = binding;
            closeListener = new WindowAdapter() {
                @Override public void windowClosing(WindowEvent ignored) {
                    cleanup.cancel();
                }
            };
            dialog.addWindowListener(closeListener);
            // Enter presses accept through the default button; Escape anywhere in the focused
            // window cancels, like the close box.
            dialog.getRootPane().setDefaultButton(content.accept);
            dialog.getRootPane().registerKeyboardAction(
                    ignored -> cleanup.cancel(), escape,
                    javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
            // pack makes the dialog displayable so getInsets returns the real frame decorations;
            // the bounds from fit then replace the packed size.
            dialog.pack();
            GraphicsConfiguration configuration =
                    owner.getGraphicsConfiguration();
            // Without a graphics configuration there is no screen to fit to; the exception still
            // passes through the full cleanup in finally.
            if (configuration == null) {
                throw new IllegalStateException("Original owner work area unavailable");
            }
            Rectangle workArea = WorkspaceResponsiveSizing.workArea(
                    configuration.getBounds(),
                    Toolkit.getDefaultToolkit().getScreenInsets(configuration));
            Rectangle bounds =
                    content.fit(workArea, dialog.getInsets());
            // The minimum size comes from the content's minimum size, bounded by the same work
            // area and frame insets.
            dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
                    content.panel.getMinimumSize(), workArea,
                    dialog.getInsets()));
            dialog.setBounds(bounds);
            // This is the last check before the blocking show; a false result returns without ever
            // displaying the dialog, and cleanup still runs.
            if (!owner.isDisplayable()
                    || !originalContext.getAsBoolean()
                    || !owner.isDisplayable()) return false;
            dialog.setVisible(true);
            // Only YES_OPTION from the binding counts as confirmation.
            return binding.result() == javax.swing.JOptionPane.YES_OPTION;
        } finally {
            // Nested finally blocks keep every later cleanup step running even if an earlier one
            // throws, with dispose always last.
            try {
                if (binding != null) binding.close();
            } finally {
                if (closeListener != null) dialog.removeWindowListener(closeListener);
                dialog.getRootPane().unregisterKeyboardAction(escape);
                dialog.getRootPane().setDefaultButton(null);
                // Replacing the content pane detaches the decision panel from the dialog before
                // release removes the form from its container.
                dialog.setContentPane(new JPanel());
                try {
                    content.release();
                } finally {
                    dialog.dispose();
                }
            }
        }
    }

    /** Reusable accessibility and layout contract for the Company-create assembly. */
    static final class Content implements AutoCloseable {
        final CompanyManagedCreatePanel form;
        final JButton accept;
        final JButton cancel;
        final ResponsiveDecisionPanel panel;
        /**
         * Captured after the decision panel is built. release removes the form only while it still
         * has this parent, so a form moved elsewhere in between is left alone.
         */
        private final Container originalFormOwner;

        Content(CompanyManagedCreatePanel form, String language) {
            requireEdt();
            this.form = Objects.requireNonNull(form, "Original form");
            Objects.requireNonNull(language, "Original language");
            accept = ResponsiveDecisionPanel.decisionButton(language, true);
            cancel = ResponsiveDecisionPanel.decisionButton(language, false);
            accept.setName("companyCreateAccept");
            cancel.setName("companyCreateCancel");
            panel = new ResponsiveDecisionPanel(form, null, List.of(accept, cancel));
            originalFormOwner = form.getParent();
        }

        /**
         * Sizing takes two passes. A 500-wide, full-height request first gives the available area.
         * If its height after frame insets is below the panel's minimum (for example 540 usable
         * pixels against a 560 minimum), the borders shrink to compact padding. The final bounds
         * then come from the panel's preferred size.
         */
        Rectangle fit(Rectangle workArea, Insets frame) {
            requireEdt();
            Rectangle initial = WorkspaceResponsiveSizing.bounds(
                    new Dimension(500, workArea.height), workArea, frame);
            int usableWidth = Math.max(1, initial.width
                    - frame.left - frame.right);
            int usableHeight = Math.max(1, initial.height
                    - frame.top - frame.bottom);
            panel.setSize(usableWidth, usableHeight);
            if (usableHeight < panel.getMinimumSize().height) {
                panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                accept.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                cancel.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            }
            Rectangle bounds = WorkspaceResponsiveSizing.bounds(
                    panel.getPreferredSize(), workArea, frame);
            // The panel is sized to the final interior so its layout matches the dialog's bounds;
            // Math.max(1, ...) prevents zero or negative sizes when insets exceed the bounds.
            panel.setSize(
                    Math.max(1, bounds.width - frame.left - frame.right),
                    Math.max(1, bounds.height - frame.top - frame.bottom));
            return bounds;
        }

        private void release() {
            requireEdt();
            if (form.getParent() == originalFormOwner) {
                originalFormOwner.remove(form);
            }
        }

        /**
         * Lets Content be used in try-with-resources; it only detaches the form and likewise
         * requires the EDT.
         */
        @Override public void close() {
            release();
        }
    }

    /**
     * Every entry point in this file calls this check first, so its Swing state is touched only
     * from the event dispatch thread.
     */
    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company create owner must be the EDT");
        }
    }
}
