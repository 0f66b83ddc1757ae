/*
 * Builds and runs a document-modal confirmation dialog around a caller-supplied invitation form,
 * entirely on the Swing event dispatch thread. confirm checks the owner window and a caller
 * freshness supplier, wraps the form in a Content that pairs it with accept and cancel buttons
 * inside a ResponsiveDecisionPanel, sizes the dialog against the screen work area, then blocks in
 * setVisible until a DecisionBinding records a decision. Form holds the email field, role combo
 * box and read-only help, policy and error text. After the dialog closes, teardown unhooks every
 * listener, detaches the form through Content.release and disposes the dialog.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyUiText;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Owns the company-invitation dialog and its form. */
final class CompanyInviteDialog {
    private CompanyInviteDialog() {}

    /**
     * Returns true only when the dialog was actually shown and the binding reports YES_OPTION. It
     * returns false without showing anything when the parent has no displayable window or the
     * context supplier reports false, either before building the dialog or just before showing it.
     */
    static boolean confirm(
            Component parent,
            String title,
            String language,
            Form form,
            BooleanSupplier context
    ) {
        requireEdt();
        Objects.requireNonNull(parent, "Original parent");
        Objects.requireNonNull(title, "Original title");
        Objects.requireNonNull(form, "Original form");
        Objects.requireNonNull(context, "Original context");
        // A parent that is itself a Window becomes the owner; any other component uses its nearest
        // window ancestor, which is null when it is not inside a window.
        Window owner = parent instanceof Window window
                ? window : SwingUtilities.getWindowAncestor(parent);
        if (owner == null || !owner.isDisplayable() || !context.getAsBoolean()
                || !owner.isDisplayable()) {
            return false;
        }

        Content content = new Content(form, language);
        // DOCUMENT_MODAL blocks input only to windows in the owner's document, and makes
        // setVisible(true) below block until the dialog is hidden.
        var dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
        ResponsiveMessageDialog.DecisionBinding binding = null;
        WindowAdapter closeRoute = null;
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        try {
            // Swing itself ignores the window close button; the close route added below sends it
            // to the binding's cancel, as Escape does.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setResizable(true);
            dialog.setContentPane(content.panel);
            binding = new ResponsiveMessageDialog.DecisionBinding(
                    content.accept,
                    content.cancel,
                    () -> owner.isDisplayable() && context.getAsBoolean(),
                    dialog::isShowing,
                    dialog::dispose);
            // Effectively final copy for the listener and key action, because binding itself stays
            // reassignable for the finally block.
            var decisionBinding = binding;
            closeRoute = new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    decisionBinding.cancel();
                }
            };
            dialog.addWindowListener(closeRoute);
            // Enter presses accept through the default button, and Escape anywhere in the focused
            // window goes to cancel.
            dialog.getRootPane().setDefaultButton(content.accept);
            dialog.getRootPane().registerKeyboardAction(
                    event -> decisionBinding.cancel(),
                    escape,
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Packing first gives the components real preferred sizes, which fit and the
            // minimum-size calculation read.
            dialog.pack();
            // Without a graphics configuration there is no screen to size against; throwing here
            // still runs the teardown in finally.
            GraphicsConfiguration graphics = owner.getGraphicsConfiguration();
            if (graphics == null) {
                throw new IllegalStateException("Original owner work area unavailable");
            }
            Rectangle workArea = WorkspaceResponsiveSizing.workArea(
                    graphics.getBounds(), Toolkit.getDefaultToolkit()
                    .getScreenInsets(graphics));
            // fit returns the outer dialog bounds and, as a side effect, resizes the panel to the
            // matching content area.
            Rectangle content_bounds = content.fit(workArea, dialog.getInsets());
            dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
                    content.panel.getMinimumSize(), workArea, dialog.getInsets()));
            dialog.setBounds(content_bounds);
            // Freshness is checked again after layout, right before the blocking show; returning
            // false here still runs finally, which disposes the never-shown dialog.
            if (!owner.isDisplayable() || !context.getAsBoolean()
                    || !owner.isDisplayable()) {
                return false;
            }
            dialog.setVisible(true);
            // Reached once the dialog is hidden; any result other than YES_OPTION, including
            // cancel or close, counts as declined.
            return binding.result() == JOptionPane.YES_OPTION;
        } finally {
            // Nested finally blocks keep each teardown step running even if an earlier one throws:
            // binding closed, close listener, Escape action and default button removed, content
            // pane replaced by an empty panel, form detached, and the dialog disposed last.
            try {
                if (binding != null) binding.close();
            } finally {
                if (closeRoute != null) dialog.removeWindowListener(closeRoute);
                dialog.getRootPane().unregisterKeyboardAction(escape);
                dialog.getRootPane().setDefaultButton(null);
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
     * Pairs the form with localized accept and cancel buttons in one ResponsiveDecisionPanel, and
     * records the form's container so release can detach it later.
     */
    static final class Content implements AutoCloseable {
        final Form form;
        final JButton accept;
        final JButton cancel;
        final ResponsiveDecisionPanel panel;
        private final Container originalFormOwner;

        Content(Form form, String language) {
            requireEdt();
            this.form = Objects.requireNonNull(form, "Original form");
            Objects.requireNonNull(language, "Original language");
            accept = ResponsiveDecisionPanel.decisionButton(language, true);
            cancel = ResponsiveDecisionPanel.decisionButton(language, false);
            accept.setName("companyInviteAccept");
            cancel.setName("companyInviteCancel");
            panel = new ResponsiveDecisionPanel(
                    this.form, null, List.of(accept, cancel));
            // Read after the panel constructor has placed the form, so it records the container
            // inside the panel rather than any earlier parent.
            originalFormOwner = this.form.getParent();
        }

        /**
         * Sizes in two passes: it first asks for 500 pixels wide by the full work-area height and
         * lays the panel out there; if that content height is below the panel's minimum height,
         * borders are tightened; the panel's preferred size is then clamped to the work area for
         * the final bounds. For bounds of 500 by 700 with insets of 30 on top and 8 elsewhere, the
         * panel gets 484 by 662.
         */
        Rectangle fit(Rectangle workArea, Insets insets) {
            requireEdt();
            Rectangle bounds = WorkspaceResponsiveSizing.bounds(
                    new Dimension(500, workArea.height), workArea, insets);
            // Math.max keeps the panel size at least 1 even when the insets are larger than the
            // bounds.
            int width = Math.max(1, bounds.width - insets.left - insets.right);
            int height = Math.max(1, bounds.height - insets.top - insets.bottom);
            panel.setSize(width, height);
            // Compact mode shrinks the panel border to 4 and 6 pixels and the button padding to 2
            // and 8 pixels, so the later preferred-size pass asks for less room.
            if (height < panel.getMinimumSize().height) {
                panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                accept.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                cancel.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            }
            bounds = WorkspaceResponsiveSizing.bounds(
                    panel.getPreferredSize(), workArea, insets);
            panel.setSize(Math.max(1, bounds.width - insets.left - insets.right),
                    Math.max(1, bounds.height - insets.top - insets.bottom));
            return bounds;
        }

        /**
         * Runs during confirm's teardown, before the dialog is disposed; close delegates here so
         * Content can also be closed as a resource.
         */
        private void release() {
            requireEdt();
            // Detach the form only while it still sits in the container it had after layout.
            if (form.getParent() == originalFormOwner) originalFormOwner.remove(form);
        }

        @Override public void close() {
            release();
        }
    }

    /**
     * Lays out one GridBag column: help text, email label and field, role label and combo box,
     * policy text, and finally the error text.
     */
    static final class Form extends JPanel {
        final JTextField email = new JTextField(28);
        final JComboBox<?> roles;
        final JTextArea help;
        final JTextArea policy;
        final JTextArea error;

        Form(String language, JComboBox<?> roles, String policy) {
            super(new GridBagLayout());
            requireEdt();
            this.roles = Objects.requireNonNull(roles, "Original roles");
            Objects.requireNonNull(language, "Original language");
            Objects.requireNonNull(policy, "Original policy");
            setName("companyInviteForm");
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            email.setName("companyInviteEmail");
            this.roles.setName("companyInviteRole");
            JLabel emailLabel = new JLabel(
                    CompanyUiText.text(language, CompanyUiText.Key.EMAIL));
            emailLabel.setLabelFor(email);
            JLabel roleLabel = new JLabel(
                    CompanyUiText.text(language, CompanyUiText.Key.ROLE));
            roleLabel.setLabelFor(this.roles);
            // html.disable makes the labels render localized text literally even when it begins
            // with an HTML tag.
            emailLabel.putClientProperty("html.disable", Boolean.TRUE);
            roleLabel.putClientProperty("html.disable", Boolean.TRUE);
            // The fields take their accessible names from the label texts.
            email.getAccessibleContext().setAccessibleName(emailLabel.getText());
            this.roles.getAccessibleContext().setAccessibleName(roleLabel.getText());

            help = literal(CompanyUiText.text(
                    language, CompanyUiText.Key.INVITE_HELP), "companyInviteHelp", 3);
            this.policy = literal(policy, "companyInvitePolicy", 4);
            // The error area starts empty and is recolored from the muted colour that literal
            // applies.
            error = literal("", "companyInviteError", 2);
            error.setForeground(UiTheme.INK);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_START;
            // Each row gets 10 pixels below it; the last row, the error text, has its insets reset
            // to zero.
            c.insets = new Insets(0, 0, 10, 0);
            int y = 0;
            c.gridy = y++;
            add(help, c);
            c.gridy = y++;
            add(emailLabel, c);
            c.gridy = y++;
            add(email, c);
            c.gridy = y++;
            add(roleLabel, c);
            c.gridy = y++;
            add(this.roles, c);
            c.gridy = y++;
            add(this.policy, c);
            c.gridy = y;
            c.insets = new Insets(0, 0, 0, 0);
            add(error, c);
            UiFonts.apply(this);
            UiTheme.polish(this);
        }

        String emailText() {
            requireEdt();
            return email.getText();
        }

        /**
         * A null message throws before the area changes; the message also becomes the area's
         * accessible name so assistive tools read the new error.
         */
        void validationError(String message) {
            requireEdt();
            error.setText(Objects.requireNonNull(message));
            error.getAccessibleContext().setAccessibleName(message);
        }

        /**
         * Makes a read-only, word-wrapped, transparent text area 28 columns wide with the given
         * row count; its accessible name is the initial text and does not follow later setText
         * calls on its own.
         */
        private static JTextArea literal(String text, String name, int rows) {
            var area = new JTextArea(text, rows, 28);
            area.setName(name);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setOpaque(false);
            area.setForeground(UiTheme.MUTED);
            area.getAccessibleContext().setAccessibleName(text);
            return area;
        }
    }

    /**
     * Every entry point of the dialog, content and form calls this first, so Swing components are
     * touched only from the event dispatch thread.
     */
    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company invite owner must be the EDT");
        }
    }
}
