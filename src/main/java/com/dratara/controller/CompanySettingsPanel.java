/*
 * Builds the company settings page as a single column of GridBagLayout rows. The rows hold the
 * company identity, a read-only company code with its help text, and an access heading with help
 * text. Only the OWNER role gets a delete button, and a glue row closes the column. The panel
 * tracks the viewport width through Scrollable, so paragraphs wrap to the visible width and only
 * vertical scrolling occurs. Deletion is left entirely to the supplied runnable.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyDeletionText;
import com.dratara.p2p.CompanyUiText;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;

/** Scrollable company settings page with the company code and access help; owners also get a delete action. */
final class CompanySettingsPanel extends JPanel implements Scrollable {
    CompanySettingsPanel(String locale, String companyName, PortalClient.CompanyJoinReviewProfile profile, Runnable deleteCompany) {
        super(new GridBagLayout());
        setOpaque(false);
        setName("companySettings");
        setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused: each row changes only gridy, so every component fills
        // the column width with a 12-pixel gap below.
        c.gridx = 0; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.FIRST_LINE_START; c.insets = new Insets(0, 0, 12, 0);

        // The role is shown through CompanyUiText.code rather than as the raw value;
        // profile.role() must be non-null, as it is also compared below.
        JTextArea identity = paragraph(companyName + " · " + CompanyUiText.code(locale, profile.role()), 2);
        identity.setName("companySettingsIdentity");
        c.gridy = 0; add(identity, c);

        JLabel codeLabel = new JLabel(CompanySettingsText.text(locale, CompanySettingsText.Key.CODE));
        codeLabel.setFont(UiFonts.font(Font.BOLD, 16));
        c.gridy = 1; add(codeLabel, c);
        // A non-editable text field, unlike a label, still lets the user select and copy the code.
        JTextField code = new JTextField(profile.companyCode());
        code.setEditable(false);
        code.setName("companySettingsCode");
        // The accessible name and setLabelFor tie the field to its heading for assistive
        // technology.
        code.getAccessibleContext().setAccessibleName(codeLabel.getText());
        code.setFont(UiFonts.font(Font.BOLD, 20));
        codeLabel.setLabelFor(code);
        c.gridy = 2; add(code, c);
        c.gridy = 3; add(paragraph(CompanySettingsText.text(locale, CompanySettingsText.Key.CODE_HELP), 4), c);

        JLabel accessLabel = new JLabel(CompanySettingsText.text(locale, CompanySettingsText.Key.ACCESS));
        accessLabel.setFont(UiFonts.font(Font.BOLD, 16));
        c.gridy = 4; add(accessLabel, c);
        c.gridy = 5; add(paragraph(CompanySettingsText.text(locale, CompanySettingsText.Key.ACCESS_HELP), 5), c);
        // Only an exact "OWNER" adds row 6; for other roles that row is empty and the glue stays
        // at row 7.
        if (profile.role().equals("OWNER")) {
            JButton delete = new JButton(CompanyDeletionText.text(locale, CompanyDeletionText.Key.DELETE));
            delete.setName("companySettingsDelete");
            delete.setUI(new HighContrastButtonUI());
            delete.setBackground(UiTheme.SURFACE);
            delete.setForeground(UiTheme.ACCENT);
            delete.setBorder(BorderFactory.createEmptyBorder(11, 16, 11, 16));
            delete.addActionListener(event -> deleteCompany.run());
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            actions.setOpaque(false);
            actions.add(delete);
            c.gridy = 6; add(actions, c);
        }
        // With weighty 1 the glue takes all spare height, keeping the content rows at the top of a
        // tall viewport.
        c.gridy = 7; c.weighty = 1; c.fill = GridBagConstraints.BOTH; add(Box.createVerticalGlue(), c);
        UiFonts.apply(this);
        UiTheme.polish(this);
    }

    private static JTextArea paragraph(String text, int rows) {
        // The 24-column width only sets the preferred size; word wrapping keeps long help text
        // inside the viewport width.
        JTextArea area = new JTextArea(text, rows, 24);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(UiTheme.MUTED);
        return area;
    }

    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 24; }
    /**
     * A block scroll moves one viewport height minus 24 pixels, but never less than 24; a
     * 300-pixel viewport moves 276.
     */
    @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return Math.max(24, r.height - 24); }
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    /**
     * Height is not tracked, so a viewport shorter than the content scrolls vertically.
     */
    @Override public boolean getScrollableTracksViewportHeight() { return false; }
}
