package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Rounded outline for the workspace's 38 px text fields: a 1 px UiTheme.BORDER line, or a 2 px
 * UiTheme.ACCENT line while the field has focus. The insets leave room for a 14 pt line of text in
 * a 38 px field.
 */
final class WorkspaceFieldBorder extends AbstractBorder {
    @Override
    public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean focused = component.isFocusOwner();
            g2.setColor(focused ? UiTheme.ACCENT : UiTheme.BORDER);
            g2.setStroke(new BasicStroke(focused ? 2f : 1f));
            // The line is drawn one pixel inside the right and bottom edges so it stays within the
            // component.
            g2.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component component, Insets insets) {
        insets.set(8, 12, 8, 12);
        return insets;
    }
}
