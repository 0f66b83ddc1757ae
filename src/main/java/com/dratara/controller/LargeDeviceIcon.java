/*
 * Paints a fixed 58×58 icon: a rounded tile in the theme's surface colour, with a rounded
 * rectangle drawn in the accent colour above a short stem and a base line.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class LargeDeviceIcon implements Icon {
    @Override
    public int getIconWidth() {
        return 58;
    }

    @Override
    public int getIconHeight() {
        return 58;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Paints on a copy of the graphics, so the translation, antialiasing hint and stroke do
        // not leak to the caller; the copy is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(UiTheme.SURFACE);
            g2.fillRoundRect(0, 0, 58, 58, 12, 12);
            g2.setColor(UiTheme.ACCENT);
            g2.setStroke(new BasicStroke(2.6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawRoundRect(9, 11, 40, 27, 3, 3);
            g2.drawLine(29, 39, 29, 46);
            g2.drawLine(20, 47, 38, 47);
        } finally {
            g2.dispose();
        }
    }
}
