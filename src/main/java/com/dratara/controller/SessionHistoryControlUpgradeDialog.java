/*
 * Asks, on the event dispatch thread, whether to accept a session control upgrade, in a
 * document-modal dialog owned by the window that holds the given component, and returns the answer
 * as a JOptionPane option code. The caller's scope check and the owner's displayability are tested
 * before the dialog is shown and are also handed to the decision binding. If either fails, the
 * result is CLOSED_OPTION. Window close and Escape both cancel through the binding. The finally
 * block detaches the listener, the key binding, the default button and the content before
 * disposing.
 */
package com.dratara.controller;

import java.awt.Component;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

final class SessionHistoryControlUpgradeDialog {

	private SessionHistoryControlUpgradeDialog() {
	}

	static int show(Component originalParent, String language, BooleanSupplier originalScope) {
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("History decision requires EDT");
		Objects.requireNonNull(originalParent, "Original parent");
		Objects.requireNonNull(originalScope, "Original scope");
		Window owner = originalParent instanceof Window origin ? origin
				: SwingUtilities.getWindowAncestor(originalParent);
		// Displayability is tested both before and after the scope supplier runs, so a supplier
		// that closes the owner still yields CLOSED_OPTION.
		if (owner == null || !owner.isDisplayable() || !originalScope.getAsBoolean() || !owner.isDisplayable())
			return JOptionPane.CLOSED_OPTION;
		Content content = new Content(language);
		JDialog dialog = new JDialog(owner, SessionHistoryText.text(language,
				SessionHistoryText.Key.CONTROL_UPGRADE_TITLE), Dialog.ModalityType.DOCUMENT_MODAL);
		ResponsiveMessageDialog.DecisionBinding binding = null;
		WindowAdapter closeListener = null;
		KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
		try {
			// The close button does nothing by itself, so closing goes only through closeListener
			// to binding.cancel().
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(true);
			dialog.setContentPane(content.message.panel);
			// The binding gets a validity check (owner displayable and scope still true), a
			// showing check and dispose as its closer, and reports the decision through result().
			binding = new ResponsiveMessageDialog.DecisionBinding(content.message.accept, content.message.reject,
					() -> owner.isDisplayable() && originalScope.getAsBoolean(), dialog::isShowing, dialog::dispose);
			// Effectively final copy, because binding is reassigned and the listener and key
			// action lambdas cannot capture it directly.
			ResponsiveMessageDialog.DecisionBinding activeBinding = binding;
			closeListener = new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent ignored) {
					activeBinding.cancel();
				}
			};
			dialog.addWindowListener(closeListener);
			// Cancel is the default button, so pressing Enter never accepts the upgrade.
			dialog.getRootPane().setDefaultButton(content.defaultDecision());
			dialog.getRootPane().registerKeyboardAction(ignored -> activeBinding.cancel(),
					escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
			dialog.pack();
			GraphicsConfiguration configuration = owner.getGraphicsConfiguration();
			// Throwing here still runs the finally block, so the partly built dialog is cleaned
			// up.
			if (configuration == null)
				throw new IllegalStateException("Original owner work area unavailable");
			Rectangle workArea = WorkspaceResponsiveSizing.workArea(configuration.getBounds(),
					Toolkit.getDefaultToolkit().getScreenInsets(configuration));
			Rectangle bounds = content.message.fit(workArea, dialog.getInsets());
			dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(content.message.panel.getMinimumSize(),
					workArea, dialog.getInsets()));
			dialog.setBounds(bounds);
			// Checked again after layout, just before the blocking call, because packing and
			// sizing happen between the first check and showing.
			if (!owner.isDisplayable() || !originalScope.getAsBoolean() || !owner.isDisplayable())
				return JOptionPane.CLOSED_OPTION;
			// Because the dialog is document-modal, this call blocks until the dialog is hidden or
			// disposed.
			dialog.setVisible(true);
			return binding.result();
		} finally {
			// Nested so that listener removal and dispose still run if binding.close() throws.
			try {
				if (binding != null)
					binding.close();
			} finally {
				if (closeListener != null)
					dialog.removeWindowListener(closeListener);
				dialog.getRootPane().unregisterKeyboardAction(escape);
				dialog.getRootPane().setDefaultButton(null);
				// Swapping in an empty panel detaches the message panel from the disposed dialog.
				dialog.setContentPane(new JPanel());
				dialog.dispose();
			}
		}
	}

	/**
	 * Builds the OK/Cancel message from the localized body text and relabels the accept and reject
	 * buttons with the upgrade and cancel strings.
	 */
	static final class Content {
		final ResponsiveMessageDialog.MessageContent message;

		Content(String language) {
			message = new ResponsiveMessageDialog.MessageContent(SessionHistoryText.text(language,
					SessionHistoryText.Key.CONTROL_UPGRADE_BODY), true,
					JOptionPane.OK_CANCEL_OPTION);
			message.accept.setText(SessionHistoryText.text(language,
					SessionHistoryText.Key.CONTROL_UPGRADE_ACCEPT));
			message.reject.setText(SessionHistoryText.text(language, SessionHistoryText.Key.CANCEL));
		}

		JButton defaultDecision() {
			return message.reject;
		}
	}
}
