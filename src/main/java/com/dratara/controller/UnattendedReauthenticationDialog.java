/*
 * Shows a document-modal dialog around a caller's panel whose footer holds the cancel and accept
 * buttons, and reports whether the user accepted. confirmContent checks its inputs, wires a
 * DecisionBinding to the two buttons, sizes the dialog to the work area of the owner's screen, and
 * blocks in setVisible until the binding dismisses it. The finally blocks then close the binding,
 * remove every hook placed on the dialog and detach the caller's panel before disposing. Each
 * entry point checks that it runs on the event dispatch thread.
 */
package com.dratara.controller;

import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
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

/**
 * EDT-owned two-decision modal for unattended re-authentication.
 * Escape and closing the window follow the same cancel path as the cancel button.
 * An accepted result is only reported while the owner is displayable and the
 * context supplier still holds. The binding is closed after dismissal.
 */
final class UnattendedReauthenticationDialog {
	private UnattendedReauthenticationDialog() {
	}

	static boolean confirm(Window owner, String title, UnattendedReauthenticationPanel panel,
			JButton cancel, JButton accept, BooleanSupplier contextValid) {
		return confirmContent(owner, title, panel, cancel, accept, contextValid);
	}

	static boolean confirm(Window owner, String title, ResponsiveDecisionPanel panel, JButton cancel,
			JButton accept, BooleanSupplier contextValid) {
		return confirmContent(owner, title, panel, cancel, accept, contextValid);
	}

	private static boolean confirmContent(Window owner, String title, JComponent content, JButton cancel,
			JButton accept, BooleanSupplier contextValid) {
		requireEdt();
		Objects.requireNonNull(owner, "Original owner");
		Objects.requireNonNull(title, "Original title");
		Objects.requireNonNull(content, "Original content");
		Objects.requireNonNull(contextValid, "Original context");
		// The buttons must be distinct, both inside the content and share one parent container;
		// otherwise the method throws rather than returning false.
		if (cancel == null || accept == null || cancel == accept
				|| !SwingUtilities.isDescendingFrom(cancel, content)
				|| !SwingUtilities.isDescendingFrom(accept, content)
				|| cancel.getParent() != accept.getParent()) {
			throw new IllegalArgumentException("Original footer decisions required");
		}
		// Returns false before any dialog is created when the owner is gone or the context no
		// longer holds.
		if (!owner.isDisplayable() || !contextValid.getAsBoolean() || !owner.isDisplayable()) {
			return false;
		}

		JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
		DecisionBinding binding = null;
		WindowAdapter closeAsCancel = null;
		KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
		try {
			// Closing is left to closeAsCancel, so the window's close control records a cancel and
			// dismisses through the binding.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.setContentPane(content);
			// Accept also requires the dialog itself to be showing; a click that arrives while it
			// is not showing becomes a cancel.
			binding = new DecisionBinding(cancel, accept,
					() -> owner.isDisplayable() && contextValid.getAsBoolean(),
					() -> owner.isDisplayable() && dialog.isShowing(),
					dialog::dispose);
			DecisionBinding finalBinding = binding;
			closeAsCancel = new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent event) {
					finalBinding.cancel();
				}
			};
			dialog.addWindowListener(closeAsCancel);
			// With cancel as the default button, pressing Enter triggers cancel, not accept.
			dialog.getRootPane().setDefaultButton(cancel);
			dialog.getRootPane().registerKeyboardAction(event -> finalBinding.cancel(), escape,
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			dialog.pack();
			GraphicsConfiguration configuration = owner.getGraphicsConfiguration();
			if (configuration == null) {
				throw new IllegalStateException("Original owner work area unavailable");
			}
			// The dialog is packed first so its insets are known. The content gets the size fitted
			// to the work area before the minimum and final bounds are computed, so those read its
			// sizes at the fitted width.
			Rectangle workArea = WorkspaceResponsiveSizing.workArea(configuration.getBounds(),
					Toolkit.getDefaultToolkit().getScreenInsets(configuration));
			Rectangle bounds = WorkspaceResponsiveSizing.bounds(content.getPreferredSize(), workArea,
					dialog.getInsets());
			content.setSize(Math.max(1, bounds.width - dialog.getInsets().left - dialog.getInsets().right),
					Math.max(1, bounds.height - dialog.getInsets().top - dialog.getInsets().bottom));
			dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(content.getMinimumSize(), workArea,
					dialog.getInsets()));
			dialog.setBounds(WorkspaceResponsiveSizing.bounds(content.getPreferredSize(), workArea, dialog.getInsets()));
			if (!owner.isDisplayable() || !contextValid.getAsBoolean() || !owner.isDisplayable()) {
				return false;
			}
			// setVisible blocks until the binding disposes the dialog; result then reads the
			// context once more.
			dialog.setVisible(true);
			return binding.result();
		} finally {
			try {
				if (binding != null) {
					binding.close();
				}
			} finally {
				if (closeAsCancel != null) {
					dialog.removeWindowListener(closeAsCancel);
				}
				dialog.getRootPane().unregisterKeyboardAction(escape);
				dialog.getRootPane().setDefaultButton(null);
				// An empty panel is swapped in so the caller's content, with its buttons, is
				// detached from the disposed dialog.
				dialog.setContentPane(new JPanel());
				dialog.dispose();
			}
		}
	}

	/** Owns one modal footer interaction. */
	static final class DecisionBinding implements AutoCloseable {
		private final JButton cancelButton;
		private final JButton acceptButton;
		private final ActionListener cancelAction;
		private final ActionListener acceptAction;
		private BooleanSupplier contextValid;
		private BooleanSupplier ownerEligible;
		private Runnable dismiss;
		private boolean closed;
		/**
		 * complete records that a decision was made; checkingCompletion blocks reentry while the
		 * suppliers or the dismiss callback run.
		 */
		private boolean complete;
		private boolean accepted;
		private boolean checkingCompletion;

		DecisionBinding(JButton cancel, JButton accept, BooleanSupplier contextValid,
				BooleanSupplier ownerEligible, Runnable dismiss) {
			requireEdt();
			this.cancelButton = Objects.requireNonNull(cancel, "Original cancel");
			this.acceptButton = Objects.requireNonNull(accept, "Original accept");
			if (this.cancelButton == this.acceptButton) {
				throw new IllegalArgumentException("Distinct original decisions required");
			}
			this.contextValid = Objects.requireNonNull(contextValid, "Original context");
			this.ownerEligible = Objects.requireNonNull(ownerEligible, "Original lifecycle");
			this.dismiss = Objects.requireNonNull(dismiss, "Original dismissal");
			this.cancelAction = event -> {
				// Each listener ignores events from any other source, so it acts only for its own
				// button.
				if (event.getSource() == cancelButton) {
					cancel();
				}
			};
			this.acceptAction = event -> {
				if (event.getSource() == acceptButton) {
					accept();
				}
			};
			boolean registered = false;
			try {
				cancelButton.addActionListener(cancelAction);
				acceptButton.addActionListener(acceptAction);
				registered = true;
			} finally {
				// If adding a listener throws, close removes whichever listener was already added.
				if (!registered) {
					close();
				}
			}
		}

		/**
		 * Accepts only while the owner is live, the context is valid and the
		 * accept button is enabled; otherwise cancels.
		 */
		private void accept() {
			requireEdt();
			if (closed || complete || checkingCompletion || !acceptButton.isEnabled()) {
				return;
			}
			checkingCompletion = true;
			try {
				// Trace: if accept is clicked while the context is invalid, closable is false, so
				// the else branch cancels: complete becomes true, accepted becomes false, and the
				// dialog is dismissed once.
				boolean closable = ownerEligible.getAsBoolean() && !closed && !complete
						&& contextValid.getAsBoolean();
				if (!closed && !complete && closable && ownerEligible.getAsBoolean() && !closed
						&& !complete && acceptButton.isEnabled()) {
					complete = true;
					accepted = true;
					boolean dismissStarted = false;
					try {
						dismiss.run();
						dismissStarted = true;
					} finally {
						// If dismissing throws, the decision stays complete but accepted is
						// cleared, so result reports false.
						if (!dismissStarted) {
							accepted = false;
						}
					}
				} else if (!closed && !complete) {
					cancel();
				}
			} finally {
				checkingCompletion = false;
				if (!closed && !complete) {
					// If a supplier throws, neither branch finishes, and this cancel still records
					// a decision before the exception propagates.
					cancel();
				}
			}
		}

		/** Idempotently records cancellation and triggers at most one dismissal. */
		void cancel() {
			requireEdt();
			if (closed) {
				return;
			}
			accepted = false;
			// A cancel after an accept still clears accepted but does not dismiss a second time.
			boolean requestDismiss = !complete;
			complete = true;
			if (requestDismiss) {
				dismiss.run();
			}
		}

		boolean result() {
			requireEdt();
			if (closed || !complete || !accepted || checkingCompletion) {
				return false;
			}
			checkingCompletion = true;
			boolean completed = false;
			try {
				boolean contextAtDecision = contextValid.getAsBoolean();
				completed = true;
				return contextAtDecision && !closed && complete && accepted;
			} finally {
				checkingCompletion = false;
				if (!completed) {
					// If the context read throws, accepted is cleared before the exception
					// propagates.
					accepted = false;
				}
			}
		}

		@Override
		public void close() {
			requireEdt();
			if (closed) {
				return;
			}
			closed = true;
			complete = true;
			accepted = false;
			// Dropping the suppliers and the dismissal drops the references they hold to the
			// dialog and owner; the nested finally removes the accept listener even if removing
			// the cancel listener fails.
			contextValid = null;
			ownerEligible = null;
			dismiss = null;
			try {
				cancelButton.removeActionListener(cancelAction);
			} finally {
				acceptButton.removeActionListener(acceptAction);
			}
		}
	}

	private static void requireEdt() {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("Decision owner must be the EDT");
		}
	}
}
