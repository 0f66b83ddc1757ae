/*
 * Paints an 18x18 magnifier glyph, a ring plus a diagonal handle, in the foreground color of the
 * component it is painted for.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A vector-painted search glyph drawn in the component's foreground color.
 */
final class WorkspaceSearchIcon implements Icon {
    @Override public int getIconWidth() { return 18; }

    @Override public int getIconHeight() { return 18; }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Drawing on a copy keeps the translation, hints and stroke out of the caller's Graphics;
        // the finally block disposes of the copy even if painting throws.
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        try {
            graphics2D.translate(x, y);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setColor(component.getForeground());
            graphics2D.setStroke(new BasicStroke(1.7F, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            // The ring spans 2 to 12, and the handle runs from its lower right to (16,16), so the
            // round caps stay inside the 18-pixel box.
            graphics2D.drawOval(2, 2, 10, 10);
            graphics2D.drawLine(11, 11, 16, 16);
        } finally {
            graphics2D.dispose();
        }
    }
}
