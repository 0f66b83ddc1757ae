/*
 * Keeps an accept button enabled only while a password field is non-empty, a second-factor field
 * holds a six-digit code or an "FSR-" token, and a supplied condition holds. Both fields'
 * Documents are captured once. Document listeners and "document" property listeners on both fields
 * call refresh. Refresh disables the button, rewrites a feedback area, and re-enables the button
 * only after a repeated check. Every method checks that it runs on the Swing event thread. Close
 * detaches all four listeners and leaves the button disabled.
 */
package com.dratara.controller;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

final class UnattendedReauthenticationInput63 implements AutoCloseable {
    private final JPasswordField password;
    private final JPasswordField factor;
    private final Document passwordDocument;
    private final Document factorDocument;
    private final JButton accept;
    private final JTextArea feedback;
    private final BooleanSupplier current;
    private final String requiredText;
    private final String factorText;
    private final DocumentListener changes;
    private final PropertyChangeListener documentReplacement;
    /**
     * Set once by close. After that, refresh returns at once and validForSubmit always answers
     * false.
     */
    private boolean closed;
    /**
     * Guards refresh against re-entry when setting the button or the feedback text fires events
     * that lead back into refresh.
     */
    private boolean updating;

    UnattendedReauthenticationInput63(JPasswordField password, JPasswordField factor, JButton accept,
            JTextArea feedback, BooleanSupplier current, String requiredText, String factorText) {
        requireEdt();
        this.password = Objects.requireNonNull(password);
        this.factor = Objects.requireNonNull(factor);
        // A shared field or a shared Document is rejected. Each Document is captured once and
        // later compared by identity to detect replacement, so the two must differ.
        if (this.password == this.factor) throw new IllegalArgumentException("Distinct original inputs required");
        passwordDocument = Objects.requireNonNull(this.password.getDocument());
        factorDocument = Objects.requireNonNull(this.factor.getDocument());
        if (passwordDocument == factorDocument) {
            throw new IllegalArgumentException("Distinct original Documents required");
        }
        this.accept = Objects.requireNonNull(accept);
        this.feedback = Objects.requireNonNull(feedback);
        this.current = Objects.requireNonNull(current);
        this.requiredText = Objects.requireNonNull(requiredText);
        this.factorText = Objects.requireNonNull(factorText);
        // One listener instance serves both Documents. The changed method filters events by their
        // source Document.
        changes = new DocumentListener() {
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
        // When a field gets a new Document, this refresh makes validForSubmit see the identity
        // mismatch and report false. The button therefore stays off, and the listeners stay
        // attached to the captured Documents.
        documentReplacement = event -> refresh();
        // If a registration or the first refresh throws, close undoes the registrations and
        // disables the button before the exception leaves the constructor.
        boolean completed = false;
        try {
            // Disabled before any listener is attached, so the button is off until the first
            // evaluation finishes.
            this.accept.setEnabled(false);
            passwordDocument.addDocumentListener(changes);
            factorDocument.addDocumentListener(changes);
            this.password.addPropertyChangeListener("document", documentReplacement);
            this.factor.addPropertyChangeListener("document", documentReplacement);
            refresh();
            completed = true;
        } finally {
            if (!completed) close();
        }
    }

    private void changed(DocumentEvent event) {
        if (event.getDocument() == passwordDocument || event.getDocument() == factorDocument) refresh();
    }

    /**
     * True only when all of these hold: not closed, both fields still hold their captured
     * Documents, the supplied condition is true, the password is non-empty, and the factor passes
     * factorShape. The same conditions are evaluated again after the factor characters are copied.
     */
    boolean validForSubmit() {
        requireEdt();
        if (closed || password.getDocument() != passwordDocument
                || factor.getDocument() != factorDocument || !current.getAsBoolean() || closed) {
            return false;
        }
        if (passwordDocument.getLength() == 0) return false;
        // The copied characters are zeroed in the finally block whether the check returns or
        // throws.
        char[] chars = factor.getPassword();
        try {
            return factorShape(chars) && !closed
                    && password.getDocument() == passwordDocument
                    && factor.getDocument() == factorDocument
                    && passwordDocument.getLength() != 0 && current.getAsBoolean() && !closed;
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    private void refresh() {
        requireEdt();
        if (closed || updating) return;
        updating = true;
        try {
            // Switched off first, so the button stays disabled if anything below throws.
            accept.setEnabled(false);
            if (closed) return;
            // Chooses the message. requiredText shows when the password is empty or a Document was
            // replaced. factorText shows when the password is present but the factor or the
            // supplied condition fails. For example, password "x" with factor "12345" shows
            // factorText.
            String message = requiredText;
            boolean valid = validForSubmit();
            if (!valid && password.getDocument() == passwordDocument
                    && factor.getDocument() == factorDocument
                    && passwordDocument.getLength() != 0) {
                message = factorText;
            }
            feedback.setText(valid ? "" : message);
            feedback.setVisible(!valid);
            if (closed) return;
            // Enabling needs a second passing check. The next line turns the button back off if
            // state changed after the feedback was updated.
            if (valid && validForSubmit()) accept.setEnabled(true);
            if (!closed && !validForSubmit()) accept.setEnabled(false);
        } finally {
            updating = false;
        }
    }

    /**
     * Trims leading and trailing whitespace by code point. Then it accepts exactly six ASCII
     * digits, or 26 chars made of "FSR-" and 22 ASCII letters, digits, underscores or hyphens. For
     * example, " 123456\n" trims to start 1, end 7, length 6, and passes. "12345a" fails. A null
     * array throws.
     */
    static boolean factorShape(char[] chars) {
        int start = 0;
        int end = Objects.requireNonNull(chars).length;
        while (start < end) {
            int codePoint = Character.codePointAt(chars, start, end);
            if (!Character.isWhitespace(codePoint)) break;
            start += Character.charCount(codePoint);
        }
        while (start < end) {
            // Passing start as the lower limit keeps a surrogate pair from being read across the
            // already trimmed prefix.
            int codePoint = Character.codePointBefore(chars, end, start);
            if (!Character.isWhitespace(codePoint)) break;
            end -= Character.charCount(codePoint);
        }
        int length = end - start;
        if (length == 6) {
            for (int i = start; i < end; i++) {
                if (chars[i] < '0' || chars[i] > '9') return false;
            }
            return true;
        }
        if (length == 26 && chars[start] == 'F' && chars[start + 1] == 'S'
                && chars[start + 2] == 'R' && chars[start + 3] == '-') {
            for (int i = start + 4; i < end; i++) {
                char value = chars[i];
                if ((value < 'A' || value > 'Z') && (value < 'a' || value > 'z')
                        && (value < '0' || value > '9') && value != '_' && value != '-') return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        requireEdt();
        if (closed) return;
        closed = true;
        // Each nested finally makes the remaining removals and the final disable run even if an
        // earlier removal throws.
        try {
            passwordDocument.removeDocumentListener(changes);
        } finally {
            try {
                factorDocument.removeDocumentListener(changes);
            } finally {
                try {
                    password.removePropertyChangeListener("document", documentReplacement);
                } finally {
                    try {
                        factor.removePropertyChangeListener("document", documentReplacement);
                    } finally {
                        accept.setEnabled(false);
                    }
                }
            }
        }
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Original input owner must be the EDT");
        }
    }
}
