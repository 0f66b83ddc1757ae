/*
 * Paints a 46x28 pill switch for a button. The track color follows the button's state, a white
 * knob sits left when unselected and right when selected, and an outline appears while the button
 * has focus.
 */
package com.dratara.controller;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/** A vector-painted pill toggle indicator for a button's selected state. */
final class WorkspaceToggleIcon implements Icon {
    @Override public int getIconWidth() { return 46; }

    @Override public int getIconHeight() { return 28; }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // The cast means this icon works only on AbstractButton components; on any other component
        // it throws ClassCastException.
        AbstractButton button = (AbstractButton) component;
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        try {
            graphics2D.translate(x, y);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Color track;
            // The disabled check comes first, so a disabled, selected button still shows the
            // border-colored track, while its knob still follows the selection.
            if (!button.isEnabled()) {
                track = UiTheme.BORDER;
            } else if (button.isSelected()) {
                track = UiTheme.ACCENT;
            } else {
                track = new Color(175, 170, 190);
            }
            graphics2D.setColor(track);
            graphics2D.fillRoundRect(2, 4, 42, 20, 20, 20);
            graphics2D.setColor(Color.WHITE);
            // The track spans x from 2 to 44, so a 14-pixel knob at 26 sits on the right end and
            // one at 5 sits on the left.
            graphics2D.fillOval(button.isSelected() ? 26 : 5, 7, 14, 14);
            if (button.hasFocus()) {
                graphics2D.setColor(UiTheme.INK);
                graphics2D.drawRoundRect(0, 1, 45, 26, 12, 12);
            }
        } finally {
            graphics2D.dispose();
        }
    }
}
