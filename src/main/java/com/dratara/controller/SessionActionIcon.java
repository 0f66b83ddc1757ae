/*
 * Paints an 18 by 18 line glyph chosen by the action string, using the component's foreground
 * color or a muted color when the component is disabled. Known actions get their own shapes; any
 * other string gets a default arc with a vertical stroke.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class SessionActionIcon implements Icon {
    private final String action;

    SessionActionIcon(String action) {
        this.action = action;
    }

    @Override
    public int getIconWidth() {
        return 18;
    }

    @Override
    public int getIconHeight() {
        return 18;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Drawing on a copy keeps the translation, hints and stroke from leaking into the caller's
        // Graphics; the finally block disposes the copy.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(component.isEnabled() ? component.getForeground() : UiTheme.MUTED);
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (action) {
                case "fullscreen" -> {
                    // Four corner brackets with 4-pixel arms sit at the corners of the 2-to-16
                    // square.
                    g2.drawLine(2, 6, 2, 2); g2.drawLine(2, 2, 6, 2);
                    g2.drawLine(12, 2, 16, 2); g2.drawLine(16, 2, 16, 6);
                    g2.drawLine(2, 12, 2, 16); g2.drawLine(2, 16, 6, 16);
                    g2.drawLine(12, 16, 16, 16); g2.drawLine(16, 16, 16, 12);
                }
                case "wake" -> {
                    // A circle of radius 3 centered at (9,9) with eight rays at 45 degree steps
                    // from radius 6 to 8; ray 0 runs from (15,9) to (17,9).
                    g2.drawOval(6, 6, 6, 6);
                    for (int index = 0; index < 8; index++) {
                        double angle = index * Math.PI / 4;
                        g2.drawLine((int) Math.round(9 + 6 * Math.cos(angle)),
                                (int) Math.round(9 + 6 * Math.sin(angle)),
                                (int) Math.round(9 + 8 * Math.cos(angle)),
                                (int) Math.round(9 + 8 * Math.sin(angle)));
                    }
                }
                case "sleep" -> {
                    // A 290 degree arc with a second, offset half arc drawn over its upper right.
                    g2.drawArc(2, 2, 14, 14, 65, 290);
                    g2.drawArc(6, 0, 12, 12, 155, 180);
                }
                case "restart" -> {
                    // A 290 degree arc with its gap on the upper right, closed off by an L-shaped
                    // mark ending at (10,7).
                    g2.drawArc(3, 3, 12, 12, 35, 290);
                    g2.drawLine(15, 2, 15, 7); g2.drawLine(15, 7, 10, 7);
                }
                case "cancel" -> {
                    g2.drawLine(4, 4, 14, 14); g2.drawLine(14, 4, 4, 14);
                }
                default -> {
                    // Any unrecognized action draws a 270 degree arc open at the top, with a line
                    // from y 1 to 8 through that opening.
                    g2.drawArc(3, 3, 12, 13, 45, 270);
                    g2.drawLine(9, 1, 9, 8);
                }
            }
        } finally {
            g2.dispose();
        }
    }
}
