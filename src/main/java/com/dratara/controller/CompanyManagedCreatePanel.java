/*
 * Builds a form asking for a company name and an explicit acknowledgement, with policy disclosure
 * text and an error line, all labeled in the given language. Callers toggle setBusy around work
 * and call validatedName to get either the checked name or null. A null result leaves an
 * explanatory message in the error area, except when the form is busy.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.accessibility.AccessibleRelation;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class CompanyManagedCreatePanel extends JPanel {
    private final String language;
    private final JTextField companyName = new JTextField(30);
    private final JCheckBox acknowledge = new JCheckBox();
    private final JTextArea acknowledgementText = new JTextArea();
    private final JTextArea error = new JTextArea(2, 30);
    /**
     * While true, validatedName returns null without touching the error text.
     */
    private boolean busy;

    CompanyManagedCreatePanel(String language) {
        super(new GridBagLayout());
        this.language = language;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JLabel nameLabel = new JLabel(CompanyUiText.text(language, CompanyUiText.Key.NAME));
        nameLabel.setLabelFor(companyName); companyName.setName("companyManagedCreateName");
        companyName.getAccessibleContext().setAccessibleName(nameLabel.getText());
        JTextArea disclosure = new JTextArea(CompanyWorkspacePolicyText.text(language,
                CompanyWorkspacePolicyText.Key.CREATE_HELP), 4, 30);
        disclosure.setName("companyManagedCreateDisclosure"); disclosure.setEditable(false);
        disclosure.setLineWrap(true); disclosure.setWrapStyleWord(true); disclosure.setOpaque(false);
        disclosure.setForeground(UiTheme.MUTED);
        String acknowledgement = CompanyWorkspacePolicyText.text(
                language, CompanyWorkspacePolicyText.Key.CREATE_ACK);
        // The checkbox has no visible text of its own. Its label is the wrapped text area beside
        // it, so a long acknowledgement wraps instead of stretching one line.
        acknowledge.setName("companyManagedCreateAcknowledge"); acknowledge.setText("");
        acknowledge.setOpaque(false); acknowledge.getAccessibleContext().setAccessibleName(acknowledgement);
        acknowledgementText.setName("companyManagedCreateAcknowledgementText");
        acknowledgementText.setText(acknowledgement); acknowledgementText.setEditable(false);
        acknowledgementText.setLineWrap(true); acknowledgementText.setWrapStyleWord(true);
        acknowledgementText.setOpaque(false); acknowledgementText.setRows(2);
        acknowledgementText.getAccessibleContext().setAccessibleName(acknowledgement);
        // Paired LABEL_FOR and LABELED_BY relations let assistive technology read the text area as
        // the checkbox's label.
        acknowledgementText.getAccessibleContext().getAccessibleRelationSet()
                .add(new AccessibleRelation(AccessibleRelation.LABEL_FOR, acknowledge));
        acknowledge.getAccessibleContext().getAccessibleRelationSet()
                .add(new AccessibleRelation(AccessibleRelation.LABELED_BY, acknowledgementText));
        JPanel acknowledgementPanel = new JPanel(new BorderLayout(8, 0));
        acknowledgementPanel.setOpaque(false);
        acknowledgementPanel.add(acknowledge, BorderLayout.WEST);
        acknowledgementPanel.add(acknowledgementText, BorderLayout.CENTER);
        error.setName("companyManagedCreateError"); error.setEditable(false); error.setLineWrap(true);
        error.setWrapStyleWord(true); error.setOpaque(false); error.setForeground(UiTheme.INK);
        GridBagConstraints gc = new GridBagConstraints(); gc.gridx = 0; gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL; gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(0, 0, 10, 0); gc.gridy = 0; add(nameLabel, gc);
        gc.gridy = 1; add(companyName, gc); gc.gridy = 2; add(disclosure, gc);
        gc.gridy = 3; add(acknowledgementPanel, gc);
        // The last row drops the bottom inset so no spacing trails the error line.
        gc.gridy = 4; gc.insets = new Insets(0, 0, 0, 0); add(error, gc);
        UiFonts.apply(this); UiTheme.polish(this);
    }

    /**
     * Disables only the inputs; the error area is already read-only.
     */
    void setBusy(boolean busy) { this.busy = busy; companyName.setEnabled(!busy); acknowledge.setEnabled(!busy); }

    /**
     * Returns the stripped name when it is valid and acknowledged, clearing any earlier error. For
     * example, input "  Acme  " with the box ticked returns "Acme".
     */
    String validatedName() {
        if (busy) return null;
        String value = companyName.getText().strip();
        // Length is counted in UTF-16 units after stripping, so 121 characters fail and 120 pass.
        if (value.isBlank() || value.length() > 120) {
            error.setText(CompanyWorkflowText.text(language, CompanyWorkflowText.Key.INVALID_NAME));
            return null;
        }
        // The acknowledgement is checked only after the name passes, so at most one message shows
        // at a time.
        if (!acknowledge.isSelected()) {
            error.setText(CompanyWorkspacePolicyText.text(
                    language, CompanyWorkspacePolicyText.Key.CREATE_CONFIRMATION));
            return null;
        }
        error.setText(""); return value;
    }
}
