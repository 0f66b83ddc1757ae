/*
 * Paints a square-sized icon as a filled circle with a diagonal gradient, drawing the person's
 * initials in white bold text centered on it.
 */
package com.dratara.controller;

import com.dratara.p2p.WorkspaceText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class ProfileAvatar implements Icon {
    private final String initials; private final int size;
    ProfileAvatar(String firstName, String lastName, int size) {
        this.initials = WorkspaceText.initials(firstName, lastName); this.size = size;
    }
    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }
    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Draws on a copy of the graphics context, disposed in finally, so the hints, paint and
        // font set here do not affect the caller.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(x, y, UiTheme.ACCENT, x + size, y + size, new Color(0x3B2E78)));
            g.fillOval(x, y, size, size);
            // The font size scales with the icon, for example 13.6 points for a 40-pixel icon.
            g.setFont(UiFonts.forText(initials, Font.BOLD, size * 0.34f));
            g.setColor(Color.WHITE);
            FontMetrics metrics = g.getFontMetrics();
            // Centers the text block vertically and then moves down by the ascent to reach the
            // baseline.
            g.drawString(initials, x + (size - metrics.stringWidth(initials)) / 2,
                    y + (size - metrics.getHeight()) / 2 + metrics.getAscent());
        } finally { g.dispose(); }
    }
}
