/*
 * Shows a caller's picker inside a document-modal dialog and blocks until the user accepts or
 * cancels, returning true only for a YES_OPTION result. confirm builds the panel and buttons,
 * connects a decision binding to the buttons, the window close and Escape, and sizes the dialog to
 * the owner's work area before showing it. The caller's stillCurrent check is tested before layout
 * and again just before showing, and it is also given to the binding. The nested finally blocks
 * close the binding, remove the listeners, detach the picker and dispose the dialog whether
 * confirm returns or throws. Every entry point requires the event dispatch thread.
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Document-modal confirmation around a company picker, with accept and cancel buttons. */
final class CompanyAssignDialog {
    private CompanyAssignDialog() {}

    /**
     * Returns false without showing anything when no displayable owner window is found or the
     * caller's context is no longer current.
     */
    static boolean confirm(Component parent, String title, String language,
                           JComponent picker, BooleanSupplier stillCurrent) {
        requireEdt();
        Objects.requireNonNull(parent, "Original parent");
        Objects.requireNonNull(title, "Original title");
        Objects.requireNonNull(picker, "Original picker");
        Objects.requireNonNull(stillCurrent, "Original context");
        // Uses the parent itself when it is a window, otherwise its nearest window ancestor.
        Window owner = parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        if (owner == null || !owner.isDisplayable() || !stillCurrent.getAsBoolean() || !owner.isDisplayable()) return false;
        Content content = new Content(picker, language);
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
        // Declared before the try and left null until set up, so the finally block undoes only
        // what was actually installed.
        ResponsiveMessageDialog.DecisionBinding binding = null;
        WindowAdapter closeGuard = null;
        KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
        try {
            // The window's close button does nothing by itself and is routed through the binding's
            // cancel by the guard below.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setResizable(true);
            dialog.setContentPane(content.panel);
            // The binding receives both buttons, a liveness test that combines owner
            // displayability with stillCurrent, the dialog's showing state, and dispose as the way
            // to end the dialog.
            binding = new ResponsiveMessageDialog.DecisionBinding(
                    content.accept, content.cancel,
                    () -> owner.isDisplayable() && stillCurrent.getAsBoolean(),
                    dialog::isShowing,
                    dialog::dispose);
            ResponsiveMessageDialog.DecisionBinding decision = binding;
            closeGuard = new WindowAdapter() {
                @Override public void windowClosing(WindowEvent event) { decision.cancel(); }
            };
            dialog.addWindowListener(closeGuard);
            dialog.getRootPane().setDefaultButton(content.accept);
            dialog.getRootPane().registerKeyboardAction(event -> decision.cancel(),
                    escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
            dialog.pack();
            GraphicsConfiguration graphics = owner.getGraphicsConfiguration();
            // Throwing here still runs the finally cleanup, so the picker is released and the
            // dialog disposed.
            if (graphics == null) throw new IllegalStateException("Original owner work area unavailable");
            Rectangle work = WorkspaceResponsiveSizing.workArea(graphics.getBounds(),
                    Toolkit.getDefaultToolkit().getScreenInsets(graphics));
            Rectangle bounds = content.fit(work, dialog.getInsets());
            dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
                    content.panel.getMinimumSize(), work, dialog.getInsets()));
            dialog.setBounds(bounds);
            // Checked again after packing and sizing, right before blocking, so a context that
            // went stale during layout returns false without showing.
            if (!owner.isDisplayable() || !stillCurrent.getAsBoolean() || !owner.isDisplayable()) return false;
            // Document-modal, so this call blocks until the dialog is hidden or disposed.
            dialog.setVisible(true);
            return binding.result() == JOptionPane.YES_OPTION;
        } finally {
            try {
                // Each step sits in its own finally, so a failing close or release cannot skip
                // disposing the dialog.
                if (binding != null) binding.close();
            } finally {
                if (closeGuard != null) dialog.removeWindowListener(closeGuard);
                dialog.getRootPane().unregisterKeyboardAction(escape);
                dialog.getRootPane().setDefaultButton(null);
                // Replacing the content pane detaches the decision panel, and with it the picker,
                // from the dialog.
                dialog.setContentPane(new JPanel());
                try {
                    content.release();
                } finally {
                    dialog.dispose();
                }
            }
        }
    }

    /**
     * Holds the picker, the two decision buttons and their panel for one dialog; releasing it
     * gives the picker back by detaching it.
     */
    static final class Content implements AutoCloseable {
        final JComponent picker;
        final JButton accept;
        final JButton cancel;
        final ResponsiveDecisionPanel panel;
        /**
         * The picker's parent captured after the decision panel was built, used by release to
         * remove the picker only from that container.
         */
        private final Container originalPickerOwner;

        Content(JComponent picker, String language) {
            requireEdt();
            this.picker = Objects.requireNonNull(picker, "Original picker");
            Objects.requireNonNull(language, "Original language");
            accept = ResponsiveDecisionPanel.decisionButton(language, true);
            cancel = ResponsiveDecisionPanel.decisionButton(language, false);
            accept.setName("companyAssignAccept");
            cancel.setName("companyAssignCancel");
            panel = new ResponsiveDecisionPanel(this.picker, null, List.of(accept, cancel));
            originalPickerOwner = this.picker.getParent();
        }

        /**
         * Sizes the panel in two passes. It first targets 560 wide and the full work-area height,
         * and if the content area is then shorter than the panel's minimum, it switches to compact
         * borders. It then places the dialog from the resulting preferred size. For example, with
         * 8-pixel side insets a 560-wide area leaves 544 for content.
         */
        Rectangle fit(Rectangle work, Insets chrome) {
            requireEdt();
            Rectangle available = WorkspaceResponsiveSizing.bounds(
                    new Dimension(560, work.height), work, chrome);
            // Never lets a chrome larger than the area give a zero or negative size.
            int contentWidth = Math.max(1, available.width - chrome.left - chrome.right);
            int contentHeight = Math.max(1, available.height - chrome.top - chrome.bottom);
            panel.setSize(contentWidth, contentHeight);
            if (contentHeight < panel.getMinimumSize().height) {
                panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                accept.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                cancel.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            }
            Rectangle placed = WorkspaceResponsiveSizing.bounds(
                    panel.getPreferredSize(), work, chrome);
            // Sets the panel to the final content area so its layout matches the returned bounds.
            panel.setSize(Math.max(1, placed.width - chrome.left - chrome.right),
                    Math.max(1, placed.height - chrome.top - chrome.bottom));
            return placed;
        }

        private void release() {
            requireEdt();
            // Removes the picker only if it still sits in the captured container, so a picker the
            // caller has moved elsewhere is left alone.
            if (picker.getParent() == originalPickerOwner) originalPickerOwner.remove(picker);
        }

        @Override public void close() { release(); }
    }

    private static void requireEdt() {
        // Both confirm and Content touch Swing components, so any call from another thread fails
        // fast.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Company assignment owner must be the EDT");
        }
    }
}
