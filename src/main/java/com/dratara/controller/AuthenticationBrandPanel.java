/*
 * Builds the brand column of the sign-in page: a logo lockup, an optional introduction block and a
 * growing list of feature rows, stacked vertically over a painted gradient. Callers hand in
 * ready-made labels or components, and addFeature and setIntroduction restyle them for the dark
 * background. Both methods then pin their section's maximum height to its current preferred
 * height, so the vertical box layout does not stretch the sections into free space.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

// Classe: renders the authentication product presentation.
final class AuthenticationBrandPanel extends JPanel { // Painel lateral estático da página de autenticação, onde ficam logo, proposta de valor e introdução operacional.
    /**
     * Colour for secondary text: the slogan, feature icons, feature descriptions and the
     * introduction.
     */
    private static final Color SECONDARY_TEXT = new Color(235, 224, 253);

    /**
     * Holder for the optional introduction. It stays empty and hidden until setIntroduction
     * receives a non-null component.
     */
    private final JPanel introduction = new JPanel(new BorderLayout());
    private final JPanel features = new JPanel(); // Lista vertical de funcionalidades com ícone, título e descrição opcional.

    AuthenticationBrandPanel() {
        setName("authenticationBrand");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(36, 26, 30, 26));
        setPreferredSize(new Dimension(340, 0));
        setMinimumSize(new Dimension(320, 0));

        JPanel logo = new JPanel(new BorderLayout(12, 0));
        logo.setName("authenticationBrandLockup");
        logo.setOpaque(false);
        logo.setAlignmentX(Component.LEFT_ALIGNMENT);
        logo.setMinimumSize(new Dimension(264, 60));
        // A 60-pixel height cap with unbounded width keeps the lockup from growing vertically in
        // the Y-axis box layout.
        logo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        JLabel mark = new JLabel(BrandMark.icon(58));
        mark.setName("authenticationBrandLogo");
        logo.add(mark, BorderLayout.WEST);
        JPanel copy = new JPanel();
        copy.setOpaque(false);
        copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Front Support");
        title.setName("authenticationBrandTitle");
        title.setFont(UiFonts.forText(title.getText(), Font.BOLD, 22.0F));
        title.setForeground(Color.WHITE);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel slogan = new JLabel("Connect. Support. Resolve.");
        slogan.setFont(UiFonts.forText(slogan.getText(), Font.PLAIN, 11.0F));
        slogan.setForeground(SECONDARY_TEXT);
        slogan.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Glue above and below centres the title and slogan vertically beside the 58-pixel mark.
        copy.add(Box.createVerticalGlue());
        copy.add(title);
        copy.add(Box.createVerticalStrut(3));
        copy.add(slogan);
        copy.add(Box.createVerticalGlue());
        logo.add(copy, BorderLayout.CENTER);
        add(logo);
        add(Box.createVerticalStrut(34));

        introduction.setOpaque(false);
        introduction.setAlignmentX(Component.LEFT_ALIGNMENT);
        introduction.setVisible(false);
        add(introduction);

        features.setOpaque(false);
        features.setLayout(new BoxLayout(features, BoxLayout.Y_AXIS));
        features.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(features);
    }

    /**
     * Title-only feature row, the same as passing a null description.
     */
    void addFeature(JLabel titleLabel) {
        addFeature(titleLabel, null);
    }

    void addFeature(JLabel titleLabel, JLabel descriptionLabel) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Rows with a description are fixed at 82 pixels tall, with equal minimum, preferred and
        // maximum heights. Title-only rows are only capped at 36.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, descriptionLabel == null ? 36 : 82));
        if (descriptionLabel != null) {
            row.setMinimumSize(new Dimension(1, 82));
            row.setPreferredSize(new Dimension(1, 82));
        }
        // The title label's icon moves into its own top-aligned label in the west column, so it
        // sits beside both the title and the description. The title itself is left text-only.
        Icon iconValue = titleLabel.getIcon();
        titleLabel.setIcon(null);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(UiFonts.forText(titleLabel.getText(), Font.BOLD, 13.0F));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (iconValue != null) {
            JLabel icon = new JLabel(iconValue);
            icon.setForeground(SECONDARY_TEXT);
            icon.setVerticalAlignment(SwingConstants.TOP);
            icon.setPreferredSize(new Dimension(26, 30));
            row.add(icon, BorderLayout.WEST);
        }
        JPanel copy = new JPanel();
        copy.setOpaque(false);
        copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
        copy.add(titleLabel);
        if (descriptionLabel != null) {
            // The description is shown in a non-editable, word-wrapping text area built from the
            // label's text, so long text wraps within a 44-pixel, two-row block.
            JTextArea description = new JTextArea(descriptionLabel.getText());
            description.setEditable(false);
            description.setOpaque(false);
            description.putClientProperty("front.inverted", Boolean.TRUE);
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setForeground(SECONDARY_TEXT);
            description.setFont(UiFonts.font(Font.PLAIN, 13.0F));
            description.setAlignmentX(Component.LEFT_ALIGNMENT);
            description.setRows(2);
            description.setMinimumSize(new Dimension(1, 44));
            description.setPreferredSize(new Dimension(1, 44));
            description.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
            // Later changes to the label's text are copied into the text area, so the row follows
            // updates made through the label that was passed in.
            descriptionLabel.addPropertyChangeListener("text", event -> description.setText(descriptionLabel.getText()));
            copy.add(Box.createVerticalStrut(4));
            copy.add(description);
        }
        row.add(copy, BorderLayout.CENTER);
        features.add(row);
        // Spacer after each row: 13 pixels after a title-only row and 17 after a row with a
        // description.
        features.add(Box.createVerticalStrut(descriptionLabel == null ? 13 : 17));
        // Recomputed on every add so the list's cap always equals its current preferred height.
        // Without this, the box layout could give extra height to the list.
        features.setMaximumSize(new Dimension(Integer.MAX_VALUE, features.getPreferredSize().height));
    }

    void setIntroduction(JComponent component) {
        // Clears any earlier introduction, so passing null removes it and hides the holder.
        introduction.removeAll();
        if (component != null) {
            component.putClientProperty("front.inverted", Boolean.TRUE);
            component.setForeground(SECONDARY_TEXT);
            component.setOpaque(false);
            introduction.add(component, BorderLayout.CENTER);
            // The 26-pixel bottom gap separates the introduction from the feature list. It is only
            // set when a component is present, and the holder is hidden otherwise.
            introduction.setBorder(BorderFactory.createEmptyBorder(0, 0, 26, 0));
        }
        introduction.setVisible(component != null);
        introduction.setMaximumSize(new Dimension(Integer.MAX_VALUE, introduction.getPreferredSize().height));
        revalidate();
    }

    @Override
    protected void paintComponent(Graphics graphics) { // Desenha o gradiente da marca atrás dos elementos na área de proposta de valor.
        Graphics2D g2d = (Graphics2D) graphics.create();
        try {
            g2d.setPaint(new GradientPaint(
                    0, 0, UiTheme.HEADER_START,
                    getWidth(), getHeight(), UiTheme.HEADER_END));
            g2d.fillRect(0, 0, getWidth(), getHeight());
        } finally {
            g2d.dispose();
        }
        // The gradient is painted first and the super call comes after it. Because the panel is
        // non-opaque, the super call does not fill the background over the gradient.
        super.paintComponent(graphics);
    }
}
