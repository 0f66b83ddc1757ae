/*
 * Shows a device-removal password panel in a document-modal dialog on the event dispatch thread
 * and returns the decision made through its two footer buttons. confirm validates its arguments
 * and checks the owner and the caller's context twice: before building the dialog and again just
 * before showing it. Button, close-box and Escape handling are passed to a DecisionBinding. The
 * dialog is sized to the owner's screen work area. The nested finally chain removes the listener,
 * the Escape binding, the default button and the content, then disposes the dialog; a failure in
 * one step still lets the later steps run.
 */
package com.dratara.controller;

import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

final class DeviceRemovalPasswordDialog {
    private DeviceRemovalPasswordDialog() {
    }

    static boolean confirm(Window owner, String title, DeviceRemovalPasswordPanel content,
                           JButton primary, JButton cancel, BooleanSupplier current) {
        requireEdt();
        Objects.requireNonNull(owner, "Original owner");
        Objects.requireNonNull(title, "Original title");
        Objects.requireNonNull(content, "Original content");
        Objects.requireNonNull(current, "Original context");
        // The buttons must be two distinct objects inside content that share one parent container.
        // Otherwise an IllegalArgumentException is thrown before anything is built.
        if (primary == null || cancel == null || primary == cancel
                || !SwingUtilities.isDescendingFrom(primary, content)
                || !SwingUtilities.isDescendingFrom(cancel, content)
                || primary.getParent() != cancel.getParent())
            throw new IllegalArgumentException("Original footer decisions required");
        // Returns false without creating a dialog when the owner is no longer displayable or the
        // context supplier reports false.
        if (!current(owner, current)) return false;
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
        // Single-element arrays let the close listener, the Escape action and the finally block
        // reach objects assigned later inside try. A null slot in finally means setup failed
        // before that assignment.
        UnattendedReauthenticationDialog.DecisionBinding[] binding =
                new UnattendedReauthenticationDialog.DecisionBinding[1];
        WindowAdapter[] closing = new WindowAdapter[1];
        KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
        try {
            // With Swing's own close disabled, the close box reaches windowClosing, which cancels
            // through the binding.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setResizable(true);
            dialog.setContentPane(content);
            // The binding receives the buttons, the same owner-and-context check, a test that both
            // the owner and the dialog are still showing, and dispose.
            binding[0] = new UnattendedReauthenticationDialog.DecisionBinding(
                    primary, cancel, () -> current(owner, current),
                    () -> owner.isDisplayable() && dialog.isShowing(), dialog::dispose);
            closing[0] = new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    binding[0].cancel();
                }
            };
            dialog.addWindowListener(closing[0]);
            dialog.getRootPane().setDefaultButton(primary);
            dialog.getRootPane().registerKeyboardAction(
                    event -> binding[0].cancel(), escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
            // pack runs first so the dialog insets are known. The work area is then derived from
            // the screen bounds minus the screen insets.
            dialog.pack();
            GraphicsConfiguration graph = owner.getGraphicsConfiguration();
            if (graph == null) throw new IllegalStateException("Original owner work area unavailable");
            // A null graphics configuration stops setup with IllegalStateException. The finally
            // chain still runs.
            Rectangle work = WorkspaceResponsiveSizing.workArea(graph.getBounds(),
                    Toolkit.getDefaultToolkit().getScreenInsets(graph));
            Rectangle bounds = WorkspaceResponsiveSizing.bounds(
                    content.getPreferredSize(), work, dialog.getInsets());
            // The content gets the chosen bounds minus the dialog's frame insets, never below 1 by
            // 1.
            content.setSize(Math.max(1, bounds.width - dialog.getInsets().left - dialog.getInsets().right),
                    Math.max(1, bounds.height - dialog.getInsets().top - dialog.getInsets().bottom));
            dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
                    content.getMinimumSize(), work, dialog.getInsets()));
            dialog.setBounds(WorkspaceResponsiveSizing.bounds(
                    content.getPreferredSize(), work, dialog.getInsets()));
            // Checked again after layout, because the owner or context may have changed during
            // setup. Returning here still runs the cleanup.
            if (!current(owner, current)) return false;
            // For a modal dialog, setVisible blocks until the dialog is hidden or disposed, so the
            // result is read only after that.
            dialog.setVisible(true);
            return binding[0].result();
        } finally {
            try {
                if (binding[0] != null) binding[0].close();
            } finally {
                try {
                    if (closing[0] != null) dialog.removeWindowListener(closing[0]);
                } finally {
                    try {
                        dialog.getRootPane().unregisterKeyboardAction(escape);
                    } finally {
                        try {
                            dialog.getRootPane().setDefaultButton(null);
                        } finally {
                            try {
                                dialog.setContentPane(new JPanel());
                            } finally {
                                dialog.dispose();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Displayability is tested before and after the supplier, so the owner going away during the
     * supplier call still yields false.
     */
    private static boolean current(Window owner, BooleanSupplier context) {
        return owner.isDisplayable() && context.getAsBoolean() && owner.isDisplayable();
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Decision owner must be the EDT");
    }
}
