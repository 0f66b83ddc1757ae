/*
 * Lays out the Company-deletion confirmation in a vertically scrolling column: a localized
 * consequences paragraph, the current name shown read-only, a field for retyping that name, an
 * acknowledgement checkbox and an error line. validatedName passes the typed text and checkbox
 * state to CompanyDeletionPolicy.request as an OWNER request. Any IllegalArgumentException becomes
 * the localized confirmation-required message and a null result; otherwise the error is cleared
 * and the typed name returned.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyDeletionPolicy;
import com.dratara.p2p.CompanyDeletionText;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Confirmation form for deleting a Company. */
final class CompanyDeletionPanel extends JPanel {
    /**
     * Set only in the constructor, so each instance serves one Company, one expected name and one
     * language.
     */
    private final String language, companyId, originalName;
    private final JTextField confirmation = new JTextField(28);
    private final JCheckBox acknowledge = new JCheckBox();
    private final JTextArea error = new JTextArea(2, 28);

    CompanyDeletionPanel(String language, String companyId, String originalName) {
        super(new BorderLayout());
        this.language = language;
        this.companyId = companyId;
        this.originalName = originalName;
        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        // One constraints object serves every row with the next gridy, filling the full width with
        // a 12-pixel gap below; the last row drops the gap.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 12, 0);
        int y = 0;
        c.gridy = y++;
        body.add(paragraph(CompanyDeletionText.Key.CONSEQUENCES, 5), c);
        // A read-only wrapping text area lets long names wrap instead of widening the 28-column
        // layout.
        JTextArea fixedName = new JTextArea(originalName, 2, 28);
        fixedName.setEditable(false);
        fixedName.setLineWrap(true);
        fixedName.setWrapStyleWord(true);
        fixedName.setOpaque(false);
        fixedName.setName("companyDeletionOriginalName");
        c.gridy = y++;
        body.add(fixedName, c);
        JLabel instruction = new JLabel(text(CompanyDeletionText.Key.TYPE_NAME));
        instruction.setLabelFor(confirmation);
        confirmation.setName("companyDeletionConfirmation");
        // Besides setLabelFor, the field's accessible name repeats the instruction text.
        confirmation.getAccessibleContext().setAccessibleName(instruction.getText());
        c.gridy = y++;
        body.add(instruction, c);
        c.gridy = y++;
        body.add(confirmation, c);
        JPanel acknowledgeRow = new JPanel(new BorderLayout(8, 0));
        acknowledgeRow.setOpaque(false);
        acknowledge.setOpaque(false);
        acknowledge.setName("companyDeletionAcknowledge");
        // The checkbox has no visible text; its accessible name carries the acknowledgement
        // wording, which appears beside it as a wrapping paragraph.
        acknowledge.getAccessibleContext().setAccessibleName(text(CompanyDeletionText.Key.ACKNOWLEDGE));
        acknowledgeRow.add(acknowledge, BorderLayout.WEST);
        acknowledgeRow.add(paragraph(CompanyDeletionText.Key.ACKNOWLEDGE, 3), BorderLayout.CENTER);
        c.gridy = y++;
        body.add(acknowledgeRow, c);
        error.setEditable(false);
        error.setLineWrap(true);
        error.setWrapStyleWord(true);
        error.setOpaque(false);
        error.setName("companyDeletionError");
        c.gridy = y;
        c.insets = new Insets(0, 0, 0, 0);
        body.add(error, c);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Only vertical scrolling; anything wider than the viewport is clipped rather than
        // scrolled.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        add(scroll, BorderLayout.CENTER);
        setPreferredSize(new Dimension(520, 340));
        UiFonts.apply(this);
        UiTheme.polish(this);
    }

    String validatedName() {
        try {
            // The returned request is discarded; the call serves only as validation, with the role
            // fixed to OWNER.
            CompanyDeletionPolicy.request(companyId, "OWNER", originalName, confirmation.getText(),
                    acknowledge.isSelected());
        } catch (IllegalArgumentException ex) {
            error.setText(text(CompanyDeletionText.Key.CONFIRM_REQUIRED));
            return null;
        }
        error.setText("");
        // The text is returned as typed, untrimmed, the same value just validated.
        return confirmation.getText();
    }

    private String text(CompanyDeletionText.Key key) {
        return CompanyDeletionText.text(language, key);
    }

    private JTextArea paragraph(CompanyDeletionText.Key key, int rows) {
        JTextArea text = new JTextArea(text(key), rows, 28);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        text.setForeground(UiTheme.MUTED);
        return text;
    }
}
