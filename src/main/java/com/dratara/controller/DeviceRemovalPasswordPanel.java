/*
 * Builds the content panel of the device-removal password dialog. The constructor checks that the
 * supplied controls are distinct and already configured. It stacks the notice, label, field and
 * optional feedback in a form and passes the form and both buttons to ResponsiveDecisionPanel.
 * RequiredInput keeps the primary button enabled only while the masked field holds text and a
 * supplied condition holds. It re-evaluates on every edit of the field's document and whenever
 * that document is replaced. It must be created and closed on the EDT; closing detaches both
 * listeners and leaves the button disabled.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

final class DeviceRemovalPasswordPanel extends JPanel {
    DeviceRemovalPasswordPanel(JTextArea scope, JLabel label, JPasswordField password,
                               JButton primary, JButton cancel) {
        // Delegates with no feedback area, so the form omits the feedback block.
        this(scope, label, password, null, primary, cancel);
    }

    DeviceRemovalPasswordPanel(JTextArea scope, JLabel label, JPasswordField password,
                               JTextArea feedback, JButton primary, JButton cancel) {
        super(new BorderLayout());
        validate(scope, label, password, primary, cancel);
        // Feedback is optional. When given, it must differ from the notice and wrap lines. It is
        // not checked against the other controls.
        if (feedback != null && (feedback == scope || !feedback.getLineWrap()))
            throw new IllegalArgumentException("Distinct wrapped required-input feedback required");
        setName("deviceRemovalPasswordPanel");
        setBackground(UiTheme.CARD);
        JPanel form = new JPanel();
        form.setName("deviceRemovalPasswordForm");
        form.setOpaque(false);
        HomeSupportLayout.credentialsPanel(form);
        // Order: notice, 12 px gap, label, 6 px gap, field, then an 8 px gap and the feedback when
        // present.
        form.add(HomeSupportLayout.wrappedBody(scope, 0));
        form.add(Box.createVerticalStrut(12));
        form.add(HomeSupportLayout.fillWidthControl(label, 0));
        form.add(Box.createVerticalStrut(6));
        form.add(HomeSupportLayout.fillWidthControl(password, 0));
        if (feedback != null) {
            form.add(Box.createVerticalStrut(8));
            form.add(HomeSupportLayout.wrappedBody(feedback, 0));
        }
        add(new ResponsiveDecisionPanel(form, null, List.of(primary, cancel)),
                BorderLayout.CENTER);
    }

    static final class RequiredInput implements AutoCloseable {
        private final JPasswordField password;
        private final Document document;
        private final JButton primary;
        private final JTextArea feedback;
        private final BooleanSupplier current;
        /**
         * Message shown in feedback while the input is invalid. It must not be blank.
         */
        private final String required;
        private final DocumentListener documentListener;
        /**
         * Fires when the field gets a new document. The captured document then no longer matches,
         * so validForSubmit stays false unless the original document is set back.
         */
        private final PropertyChangeListener documentReplacement;
        private boolean closed;
        /**
         * Blocks re-entry into refresh while it runs, for example from a listener triggered by its
         * own button or text updates.
         */
        private boolean refreshing;

        RequiredInput(JPasswordField password, JButton primary, JTextArea feedback,
                      BooleanSupplier current, String required) {
            requireEdt();
            this.password = Objects.requireNonNull(password);
            this.document = Objects.requireNonNull(password.getDocument());
            this.primary = Objects.requireNonNull(primary);
            this.feedback = Objects.requireNonNull(feedback);
            this.current = Objects.requireNonNull(current);
            this.required = Objects.requireNonNull(required);
            // An echo char of '\0' means the field shows plain text, so it is rejected along with
            // unwrapped feedback and a blank message.
            if (password.getEchoChar() == '\0' || !feedback.getLineWrap() || this.required.isBlank())
                throw new IllegalArgumentException("Masked input and wrapped required-input feedback required");
            documentListener = new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent event) {
                    changed(event);
                }

                @Override
                public void removeUpdate(DocumentEvent event) {
                    changed(event);
                }

                @Override
                public void changedUpdate(DocumentEvent event) {
                    changed(event);
                }
            };
            documentReplacement = event -> refresh();
            // If a registration or the first refresh throws, close runs. It marks the object
            // closed and disables the button before the exception propagates.
            boolean completed = false;
            try {
                // The button starts disabled until the first refresh proves the input valid.
                this.primary.setEnabled(false);
                document.addDocumentListener(documentListener);
                password.addPropertyChangeListener("document", documentReplacement);
                refresh();
                completed = true;
            } finally {
                if (!completed) close();
            }
        }

        private void changed(DocumentEvent event) {
            // Events from any document other than the captured one are ignored.
            if (event.getDocument() == document) refresh();
        }

        /**
         * The same conditions are checked before and after the supplier. A supplier that closes
         * this object, swaps the document or clears the field still yields false. An empty field
         * is never valid.
         */
        boolean validForSubmit() {
            requireEdt();
            return !closed && password.getDocument() == document
                    && password.getEchoChar() != '\0' && document.getLength() != 0
                    && current.getAsBoolean() && !closed && password.getDocument() == document
                    && password.getEchoChar() != '\0' && document.getLength() != 0;
        }

        private void refresh() {
            requireEdt();
            if (closed || refreshing) return;
            refreshing = true;
            try {
                // Disabling first means an early return or an exception leaves the button off.
                primary.setEnabled(false);
                if (closed) return;
                boolean valid = validForSubmit();
                // When valid, the feedback is cleared and hidden. Otherwise it shows the required
                // message.
                feedback.setText(valid ? "" : required);
                feedback.setVisible(!valid);
                // The state is validated right before enabling and again afterwards, so a change
                // made by the feedback updates cannot leave the button enabled on invalid input.
                if (!closed && valid && validForSubmit()) primary.setEnabled(true);
                if (!closed && !validForSubmit()) primary.setEnabled(false);
            } finally {
                refreshing = false;
            }
        }

        @Override
        public void close() {
            requireEdt();
            // A second close returns at once.
            if (closed) return;
            closed = true;
            // Each removal sits in its own finally, so the later steps run even if an earlier one
            // throws. Disabling the button comes last.
            try {
                document.removeDocumentListener(documentListener);
            } finally {
                try {
                    password.removePropertyChangeListener("document", documentReplacement);
                } finally {
                    primary.setEnabled(false);
                }
            }
        }

        private static void requireEdt() {
            if (!SwingUtilities.isEventDispatchThread())
                throw new IllegalStateException("Original removal input owner must be the EDT");
        }
    }

    private static void validate(JTextArea scope, JLabel label, JPasswordField password,
                                 JButton primary, JButton cancel) {
        // An identity set compares controls by reference, so an equals override cannot hide or
        // invent a duplicate.
        Set<Component> components = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Component component : new Component[]{scope, label, password, primary, cancel}) {
            Objects.requireNonNull(component, "Original DELETE password control");
            if (!components.add(component)) throw new IllegalArgumentException(
                    "Distinct original DELETE password controls required");
        }
        // The label must already point at this field through setLabelFor.
        if (label.getLabelFor() != password) throw new IllegalArgumentException(
                "Original label must already identify the original password input");
        if (!scope.getLineWrap()) throw new IllegalArgumentException("Original notice must already wrap");
        if (password.getEchoChar() == '\0') throw new IllegalArgumentException(
                "Original password input must already be masked");
    }
}
