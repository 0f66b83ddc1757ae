/*
 * Paints a 20-by-20 line symbol chosen by a section name string. It uses the component's
 * foreground color with antialiased, round-capped 1.5-pixel strokes. Unrecognized names fall
 * through to a circle with two hands.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** Small vector symbols for the company sections. */
final class CompanySectionIcon implements Icon {
    private final String section;

    CompanySectionIcon(String section) { this.section = section; }
    @Override public int getIconWidth() { return 20; }
    @Override public int getIconHeight() { return 20; }

    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing on a copy means translate, hints, color and stroke changes end with dispose and
        // leave the caller's Graphics as it was.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.getForeground());
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (section) {
                case "overview" -> {
                    // row and column each take only 2 and 11, giving four 6-pixel rounded squares
                    // in a two-by-two grid.
                    for (int row = 2; row <= 11; row += 9)
                        for (int column = 2; column <= 11; column += 9)
                            g2.drawRoundRect(column, row, 6, 6, 2, 2);
                }
                case "members" -> {
                    // A head circle above the upper half of an oval, with two small partial arcs
                    // to the right for a second figure.
                    g2.drawOval(6, 2, 7, 7);
                    g2.drawArc(3, 11, 13, 12, 0, 180);
                    g2.drawArc(13, 4, 5, 5, -70, 140);
                    g2.drawArc(14, 12, 7, 8, 0, 95);
                }
                case "devices" -> {
                    // An outlined screen with a vertical stem and a base line, plus a narrow
                    // upright rectangle beside it.
                    g2.drawRoundRect(1, 2, 13, 11, 2, 2);
                    g2.drawLine(5, 17, 11, 17);
                    g2.drawLine(8, 13, 8, 17);
                    g2.drawRoundRect(15, 8, 4, 10, 2, 2);
                }
                case "grants" -> {
                    g2.drawRoundRect(3, 8, 14, 10, 2, 2);
                    // The 0 to 180 degree arc draws only the upper half of the oval above the
                    // body, with a short vertical line in the body's centre.
                    g2.drawArc(6, 1, 8, 12, 0, 180);
                    g2.drawLine(10, 12, 10, 14);
                }
                case "licenses" -> {
                    g2.drawRoundRect(2, 3, 16, 14, 3, 3);
                    g2.drawLine(2, 7, 18, 7);
                    g2.drawLine(5, 12, 9, 12);
                    g2.drawLine(5, 14, 7, 14);
                }
                case "invitations" -> {
                    g2.drawRoundRect(1, 4, 18, 12, 2, 2);
                    // The two lines run from the top corners to meet at (10, 11), forming a V
                    // inside the rectangle.
                    g2.drawLine(2, 5, 10, 11);
                    g2.drawLine(10, 11, 18, 5);
                }
                default -> {
                    // Circle with one hand pointing up from the centre and one pointing
                    // down-right.
                    g2.drawOval(2, 2, 16, 16);
                    g2.drawLine(10, 5, 10, 10);
                    g2.drawLine(10, 10, 14, 12);
                }
            }
        } finally {
            g2.dispose();
        }
    }
}
