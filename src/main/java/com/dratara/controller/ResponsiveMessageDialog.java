/*
 * Shows a modal message or Yes/No dialog fitted to the owner's screen work area, and returns the
 * choice. It returns -1 without showing anything when the owner window is gone or the caller's
 * context check fails. Each public entry calls show, which builds a MessageContent (wrapping text
 * plus one or two buttons), ties a DecisionBinding to the buttons, Escape and the close box, fits
 * the bounds, then blocks in setVisible until the binding disposes the dialog. Once the dialog
 * exists, a finally block closes the binding and takes the dialog apart. All calls must run on the
 * Swing event dispatch thread.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

final class ResponsiveMessageDialog {
    private ResponsiveMessageDialog() {
    }

    /**
     * Returns 0 for Yes, 1 for No and -1 otherwise, matching JOptionPane.YES_OPTION, NO_OPTION and
     * CLOSED_OPTION.
     */
    static int showConfirmDialog(Component parent, String message, String title, int optionType,
            int messageType) {
        // Only YES_NO_OPTION is accepted because MessageContent builds exactly one Yes and one No
        // button for a confirmation.
        if (optionType != JOptionPane.YES_NO_OPTION) {
            throw new IllegalArgumentException("Yes/No decisions required");
        }
        return show(parent, message, title, messageType, true);
    }

    /**
     * The context supplier is asked before the dialog opens, again on every button press, and once
     * more after the dialog closes; a false answer at any point gives -1.
     */
    static int showConfirmDialog(Component parent, String message, String title,
            int optionType, int messageType, BooleanSupplier context) {
        if (optionType != JOptionPane.YES_NO_OPTION) {
            throw new IllegalArgumentException("Yes/No decisions required");
        }
        return show(parent, message, title, messageType, true, context);
    }

    static void showMessageDialog(Component parent, String message, String title,
            int messageType) {
        show(parent, message, title, messageType, false);
    }

    static void showMessageDialog(Component parent, String message, String title,
            int messageType, BooleanSupplier context) {
        show(parent, message, title, messageType, false, context);
    }

    private static int show(Component parent, String message, String title, int messageType,
            boolean confirm) {
        // A context that always answers true leaves the owner's displayability as the only gate.
        return show(parent, message, title, messageType, confirm, () -> true);
    }

    private static int show(Component parent, String message, String title, int messageType,
            boolean confirm, BooleanSupplier context) {
        requireEdt();
        Objects.requireNonNull(parent, "Original parent");
        Objects.requireNonNull(title, "Original title");
        Objects.requireNonNull(context, "Original context");
        // Uses the parent itself if it is a Window, otherwise its window ancestor; a component not
        // in any window yields null, so the method returns -1.
        Window owner = parent instanceof Window window
                ? window
                : SwingUtilities.getWindowAncestor(parent);
        if (owner == null || !owner.isDisplayable() || !context.getAsBoolean()
                || !owner.isDisplayable()) {
            return -1;
        }
        MessageContent content = new MessageContent(message, confirm, messageType);
        // Document modality blocks only windows in the owner's document, and setVisible(true)
        // below does not return until the dialog is hidden or disposed.
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
        DecisionBinding binding = null;
        WindowAdapter windowClose = null;
        KeyStroke cancel = KeyStroke.getKeyStroke("ESCAPE");
        try {
            // The close box must not hide the dialog by itself; it goes through windowClose so the
            // binding records -1 and disposes the dialog.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.setResizable(true);
            dialog.setContentPane(content.panel);
            // A press counts only while the owner is displayable, the context holds and the dialog
            // is still showing; dismissal disposes the dialog, which releases the blocked
            // setVisible call.
            binding = new DecisionBinding(content.accept, content.reject,
                    () -> owner.isDisplayable() && context.getAsBoolean(),
                    dialog::isShowing, dialog::dispose);
            // binding is reassigned after being declared null, so the listeners capture this
            // effectively final copy.
            DecisionBinding originalBinding = binding;
            windowClose = new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    originalBinding.cancel();
                }
            };
            dialog.addWindowListener(windowClose);
            // Enter triggers the accept button, and Escape below takes the same cancel path as the
            // close box.
            dialog.getRootPane().setDefaultButton(content.accept);
            dialog.getRootPane().registerKeyboardAction(event -> originalBinding.cancel(),
                    cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
            // pack gives the dialog a native peer, so getInsets returns the real frame insets that
            // fit and minimum rely on.
            dialog.pack();
            GraphicsConfiguration configuration = owner.getGraphicsConfiguration();
            if (configuration == null) {
                throw new IllegalStateException("Original owner work area unavailable");
            }
            Rectangle workArea = WorkspaceResponsiveSizing.workArea(
                    configuration.getBounds(), Toolkit.getDefaultToolkit()
                            .getScreenInsets(configuration));
            // fit returns outer dialog bounds, while the panel inside is sized to those bounds
            // minus the frame insets.
            Rectangle bounds = content.fit(workArea, dialog.getInsets());
            dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
                    content.panel.getMinimumSize(), workArea, dialog.getInsets()));
            dialog.setBounds(bounds);
            // The context is checked again just before blocking; returning here still runs the
            // finally block, which disposes the dialog that was never shown.
            if (!owner.isDisplayable() || !context.getAsBoolean() || !owner.isDisplayable()) {
                return -1;
            }
            dialog.setVisible(true);
            // Reached after the binding disposed the dialog; result checks the context again, so a
            // choice made just before the owner went away becomes -1.
            return binding.result();
        } finally {
            try {
                // binding stays null if the binding's constructor threw, so there is nothing to
                // close.
                if (binding != null) {
                    binding.close();
                }
            } finally {
                if (windowClose != null) {
                    dialog.removeWindowListener(windowClose);
                }
                // Removes the Escape action and default button, and swaps in an empty content pane
                // so the disposed dialog no longer refers to the message panel.
                dialog.getRootPane().unregisterKeyboardAction(cancel);
                dialog.getRootPane().setDefaultButton(null);
                dialog.setContentPane(new JPanel());
                dialog.dispose();
            }
        }
    }

    static final class MessageContent {
        final JTextArea text;
        final JButton accept;
        final JButton reject;
        final ResponsiveDecisionPanel panel;

        /**
         * Builds read-only, word-wrapped, borderless text and its buttons; the order is accept
         * then reject, and reject is null for a plain message.
         */
        MessageContent(String message, boolean confirm, int messageType) {
            requireEdt();
            Objects.requireNonNull(message, "Original message");
            // Only error, warning, information and plain types are allowed; QUESTION_MESSAGE or
            // any other value throws.
            if (messageType != JOptionPane.ERROR_MESSAGE
                    && messageType != JOptionPane.WARNING_MESSAGE
                    && messageType != JOptionPane.INFORMATION_MESSAGE
                    && messageType != JOptionPane.PLAIN_MESSAGE) {
                throw new IllegalArgumentException("Unsupported message presentation");
            }
            text = new JTextArea(message);
            text.setName("responsiveMessageText");
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setOpaque(false);
            text.setBorder(BorderFactory.createEmptyBorder());
            text.setCaretPosition(0);
            // The accessible name carries the whole message, so assistive tools read the text, not
            // just the component role.
            text.getAccessibleContext().setAccessibleName(message);
            // Labels come from the look-and-feel's OptionPane strings when present, falling back
            // to English.
            accept = button(confirm ? "OptionPane.yesButtonText" : "OptionPane.okButtonText",
                    confirm ? "Yes" : "OK", true);
            reject = confirm ? button("OptionPane.noButtonText", "No", false) : null;
            panel = new ResponsiveDecisionPanel(text, null,
                    reject == null ? List.of(accept) : List.of(accept, reject));
            panel.putClientProperty("front.messageType", messageType);
        }

        /**
         * Sizes in two passes. First it sizes the panel from a request 500 wide and as tall as the
         * work area, so the wrapped text can measure itself. Then it fits the panel's preferred
         * size. Example: if bounds returns 500 wide and the insets are 8 on each side, the panel
         * is first set 484 wide.
         */
        Rectangle fit(Rectangle workArea, Insets insets) {
            requireEdt();
            Rectangle base = WorkspaceResponsiveSizing.bounds(new Dimension(500,
                    workArea.height), workArea, insets);
            // The floor of 1 keeps the size positive when the insets exceed the fitted bounds.
            int sizeWidth = Math.max(1, base.width - insets.left - insets.right);
            int sizeHeight = Math.max(1, base.height - insets.top - insets.bottom);
            panel.setSize(sizeWidth, sizeHeight);
            // When the available height is below the panel's minimum, tighter empty borders on the
            // panel and buttons recover a few pixels.
            if (sizeHeight < panel.getMinimumSize().height) {
                panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                accept.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                if (reject != null) {
                    reject.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                }
            }
            // The preferred size is read after setSize, so wrapped text can report its height for
            // the width just set.
            Rectangle fitted = WorkspaceResponsiveSizing.bounds(
                    panel.getPreferredSize(), workArea, insets);
            // The panel is set to the final content size so its first layout matches the bounds
            // the dialog receives.
            panel.setSize(Math.max(1, fitted.width - insets.left - insets.right),
                    Math.max(1, fitted.height - insets.top - insets.bottom));
            return fitted;
        }
    }

    /**
     * A missing or blank look-and-feel string uses the fallback label; the button style comes from
     * decisionButton with the default locale tag.
     */
    private static JButton button(String key, String fallback, boolean primary) {
        String stored = UIManager.getString(key);
        JButton button = ResponsiveDecisionPanel.decisionButton(
                Locale.getDefault().toLanguageTag(), primary);
        button.setText(stored == null || stored.isBlank() ? fallback : stored);
        return button;
    }

    /**
     * Records one decision per dialog: 0 for accept, 1 for reject, -1 for none or cancel. complete
     * marks a decision or cancel, closed marks release, and evaluating blocks re-entry while the
     * suppliers run.
     */
    static final class DecisionBinding implements AutoCloseable {
        private final JButton accept;
        private final JButton reject;
        private final ActionListener acceptAction;
        private final ActionListener rejectAction;
        private BooleanSupplier current;
        private BooleanSupplier live;
        private Runnable dismiss;
        private boolean closed;
        private boolean complete;
        private boolean evaluating;
        private int decision = -1;

        DecisionBinding(JButton accept, JButton reject, BooleanSupplier current,
                BooleanSupplier live, Runnable dismiss) {
            requireEdt();
            this.accept = Objects.requireNonNull(accept, "Original accept");
            this.reject = reject;
            // accept is non-null, so this rejects passing the same button twice; a null reject
            // still makes a one-button binding.
            if (accept == reject) {
                throw new IllegalArgumentException("Distinct decisions required");
            }
            this.current = Objects.requireNonNull(current, "Original owner");
            this.live = Objects.requireNonNull(live, "Original lifecycle");
            this.dismiss = Objects.requireNonNull(dismiss, "Original dismissal");
            acceptAction = event -> {
                // Matching the event source means only presses from this binding's own button
                // count.
                if (event.getSource() == accept) {
                    choose(accept, 0);
                }
            };
            rejectAction = event -> {
                if (event.getSource() == reject) {
                    choose(reject, 1);
                }
            };
            // If adding a listener throws, close removes any listener already added before the
            // exception propagates.
            boolean completed = false;
            try {
                accept.addActionListener(acceptAction);
                if (reject != null) {
                    reject.addActionListener(rejectAction);
                }
                completed = true;
            } finally {
                if (!completed) {
                    close();
                }
            }
        }

        /**
         * Refuses presses once closed, completed, re-entered or disabled. Example: Yes pressed
         * while the dialog shows and the context holds sets decision 0, marks it complete and
         * disposes the dialog. If the dialog is no longer live or the context fails, it cancels
         * instead, giving -1 and dismissing.
         */
        private void choose(JButton button, int value) {
            requireEdt();
            if (closed || complete || evaluating || !button.isEnabled()) {
                return;
            }
            evaluating = true;
            try {
                boolean allowed;
                allowed = live.getAsBoolean() && !closed && !complete && current.getAsBoolean();
                if (!allowed || closed || complete || !live.getAsBoolean()
                        || closed || complete || !button.isEnabled()) {
                    if (!closed && !complete) {
                        cancel();
                    }
                    return;
                }
                // complete is set before dismiss runs, so a press or cancel arriving during
                // disposal cannot dismiss a second time.
                complete = true;
                decision = value;
                boolean completed = false;
                try {
                    dismiss.run();
                    completed = true;
                } finally {
                    if (!completed) {
                        // If dismissal throws, the binding stays complete but keeps no decision,
                        // so result gives -1.
                        decision = -1;
                    }
                }
            } finally {
                evaluating = false;
                // If a supplier threw before any outcome, this cancels so the dialog is not left
                // open with no decision.
                if (!closed && !complete) {
                    cancel();
                }
            }
        }

        /**
         * Cancel after a choice still clears the decision to -1 but does not dismiss again; before
         * any choice it also disposes the dialog.
         */
        void cancel() {
            requireEdt();
            if (closed) {
                return;
            }
            decision = -1;
            boolean requestDismiss = !complete;
            complete = true;
            if (requestDismiss) {
                dismiss.run();
            }
        }

        /**
         * Gives a value only for a completed, unreleased decision, and asks the current supplier
         * once more under the re-entry guard; if that supplier throws, the decision is cleared and
         * the exception propagates.
         */
        int result() {
            requireEdt();
            if (closed || !complete || evaluating || decision == -1) {
                return -1;
            }
            evaluating = true;
            boolean completed = false;
            try {
                boolean allowed = current.getAsBoolean();
                completed = true;
                return allowed && !closed && complete ? decision : -1;
            } finally {
                evaluating = false;
                if (!completed) {
                    decision = -1;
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
            decision = -1;
            current = null;
            live = null;
            dismiss = null;
            try {
                accept.removeActionListener(acceptAction);
            } finally {
                if (reject != null) {
                    reject.removeActionListener(rejectAction);
                }
            }
        }
    }

    /**
     * Every entry point checks this, because the bindings and Swing components here hold no locks
     * and are used only on the event dispatch thread.
     */
    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Message owner must be the EDT");
        }
    }
}
