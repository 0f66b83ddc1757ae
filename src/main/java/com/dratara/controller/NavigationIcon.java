/*
 * Paints a 20×20 line-art glyph for a navigation page, picked by a page key string and drawn in
 * the host component's foreground colour. Each paint draws on a copy of the caller's Graphics, so
 * the translation, antialiasing, stroke and colour changes never reach the caller's context.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class NavigationIcon implements Icon {
    private final String page;
    NavigationIcon(String page) { this.page = page; }
    /**
     * The size is fixed at 20 by 20, and every shape below is drawn inside the 0..20 box after the
     * translate.
     */
    @Override public int getIconWidth() { return 20; }
    @Override public int getIconHeight() { return 20; }
    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // The copy is disposed in the finally block, so an exception in a case still releases it.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // The offset moves to the icon's origin, so every case can use fixed coordinates local
            // to the icon.
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.getForeground());
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // A null page throws NullPointerException here, because switching on a null String
            // always fails in Java.
            switch (page) {
                case "home" -> {
                    g2.drawLine(2, 9, 10, 2); g2.drawLine(10, 2, 18, 9);
                    g2.drawLine(4, 8, 4, 18); g2.drawLine(4, 18, 16, 18); g2.drawLine(16, 18, 16, 8);
                    g2.drawRect(8, 12, 4, 6);
                }
                // Both keys share the monitor outline; the branch below draws a right-pointing
                // arrow for "control" and an upward arrow for any other key that reached here.
                case "control", "host" -> {
                    g2.drawRoundRect(2, 3, 16, 11, 3, 3); g2.drawLine(7, 18, 13, 18); g2.drawLine(10, 14, 10, 18);
                    if (page.equals("control")) { g2.drawLine(7, 8, 13, 8); g2.drawLine(11, 6, 13, 8); g2.drawLine(11, 10, 13, 8); }
                    else { g2.drawLine(10, 6, 10, 11); g2.drawLine(8, 8, 10, 6); g2.drawLine(12, 8, 10, 6); }
                }
                case "contacts" -> { g2.drawOval(6, 2, 7, 7); g2.drawArc(3, 10, 13, 9, 0, 180); g2.drawLine(3, 14, 3, 18); g2.drawLine(3, 18, 16, 18); g2.drawLine(16, 18, 16, 14); g2.drawArc(14, 3, 5, 6, 270, 180); g2.drawArc(14, 10, 6, 8, 270, 180); }
                case "devices" -> { g2.drawRoundRect(2, 3, 16, 11, 2, 2); g2.drawLine(10, 14, 10, 18); g2.drawLine(6, 18, 14, 18); }
                // The nested loop draws four short window ticks at (6,6), (6,10), (12,6) and
                // (12,10), since gx takes 6 and 12 and gy takes 6 and 10.
                case "companies" -> { g2.drawRoundRect(3, 2, 14, 16, 2, 2); for (int gx = 6; gx <= 12; gx += 6) for (int gy = 6; gy <= 10; gy += 4) g2.drawLine(gx, gy, gx + 1, gy); g2.drawRect(8, 14, 4, 4); }
                case "communications", "meetings" -> { g2.drawRoundRect(1, 4, 12, 12, 2, 2); g2.drawLine(13, 8, 19, 4); g2.drawLine(19, 4, 19, 16); g2.drawLine(19, 16, 13, 12); }
                case "transfers" -> { g2.drawLine(2, 6, 17, 6); g2.drawLine(14, 3, 17, 6); g2.drawLine(14, 9, 17, 6); g2.drawLine(18, 14, 3, 14); g2.drawLine(6, 11, 3, 14); g2.drawLine(6, 17, 3, 14); }
                case "history" -> { g2.drawOval(2, 2, 16, 16); g2.drawLine(10, 5, 10, 10); g2.drawLine(10, 10, 14, 12); }
                case "help" -> { g2.drawOval(2, 2, 16, 16); g2.drawArc(7, 5, 6, 6, 0, 180); g2.drawLine(13, 8, 10, 11); g2.drawLine(10, 11, 10, 12); g2.fillOval(9, 14, 2, 2); }
                // Eight spokes are spaced 45° apart around the centre (10,10), running from radius
                // 6 to 9; for example i=0 gives the line (16,10)→(19,10), and i=2 gives
                // (10,16)→(10,19).
                case "settings" -> { g2.drawOval(5, 5, 10, 10); g2.drawOval(8, 8, 4, 4); for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; g2.drawLine((int) Math.round(10 + 6 * Math.cos(a)), (int) Math.round(10 + 6 * Math.sin(a)), (int) Math.round(10 + 9 * Math.cos(a)), (int) Math.round(10 + 9 * Math.sin(a))); } }
                // Any unmatched key gets a slider glyph: the knobs are filled with UiTheme.NAV,
                // then the colour is set back to the foreground so the same ovals are outlined
                // over the fill.
                default -> { g2.drawLine(3, 5, 17, 5); g2.drawLine(3, 10, 17, 10); g2.drawLine(3, 15, 17, 15); g2.setColor(UiTheme.NAV); g2.fillOval(6, 3, 4, 4); g2.fillOval(12, 8, 4, 4); g2.fillOval(4, 13, 4, 4); g2.setColor(c.getForeground()); g2.drawOval(6, 3, 4, 4); g2.drawOval(12, 8, 4, 4); g2.drawOval(4, 13, 4, 4); }
            }
        } finally { g2.dispose(); }
    }
}
