/*
 * Defines the three Android system navigation controls, and each one pairs a global action name
 * with a painted symbol. applyPresentation turns a plain JButton into a fixed-size, icon-only
 * button. It stores the action as a client property and sets the accessible name. wireMessage
 * gives the JSON text that carries the same action name. Each icon is a small vector drawing whose
 * colour follows the enabled state of the component it is painted on.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

enum AndroidNavigationControl {
    BACK("back", Symbol.BACK),
    HOME("home", Symbol.HOME),
    RECENTS("recents", Symbol.RECENTS);

    /**
     * Fixed button bounds. applyPresentation sets the preferred, minimum and maximum sizes all to
     * 52 by 42, so layouts can neither stretch nor shrink the button.
     */
    static final int BUTTON_WIDTH = 52;
    static final int BUTTON_HEIGHT = 42;
    static final int ICON_SIZE = 22;

    private static final Color ENABLED_COLOR = new Color(248, 247, 252);
    private static final Color DISABLED_COLOR = new Color(112, 104, 124);

    private final String action;
    private final Symbol symbol;

    AndroidNavigationControl(String action, Symbol symbol) {
        this.action = action;
        this.symbol = symbol;
    }

    String action() {
        return action;
    }

    /**
     * Builds the message by plain concatenation of the action name, so BACK yields
     * {"type":"global","action":"back"}.
     */
    String wireMessage() {
        return "{\"type\":\"global\",\"action\":\"" + action + "\"}";
    }

    Icon icon() {
        return new NavigationIcon(symbol);
    }

    /**
     * The text is cleared so only the icon shows. The name goes to the tooltip and the accessible
     * context, so hover and screen readers still describe the button. The client property ties the
     * button back to its action.
     */
    void applyPresentation(JButton button, String accessibleName) {
        button.setText("");
        button.setIcon(icon());
        button.setToolTipText(accessibleName);
        button.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        button.setMinimumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        button.setMaximumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.putClientProperty("frontSupport.androidNavigationAction", action);
        button.getAccessibleContext().setAccessibleName(accessibleName);
        button.getAccessibleContext().setAccessibleDescription(accessibleName);
    }

    private enum Symbol {
        BACK,
        HOME,
        RECENTS
    }

    private static final class NavigationIcon implements Icon {
        private final Symbol symbol;

        private NavigationIcon(Symbol symbol) {
            this.symbol = symbol;
        }

        @Override
        public int getIconWidth() {
            return ICON_SIZE;
        }

        @Override
        public int getIconHeight() {
            return ICON_SIZE;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws on a copy of the graphics context so the antialiasing hint, colour and stroke
            // set here do not leak to the caller. The copy is disposed in finally even if drawing
            // throws.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A null component counts as enabled, so the icon is drawn in the light colour
                // when it is painted without a host.
                g.setColor(component == null || component.isEnabled() ? ENABLED_COLOR : DISABLED_COLOR);
                g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The symbol fills a 14-pixel square offset by 4 from the icon origin. It spans
                // x+4 to x+18 inside the 22-pixel icon, which leaves a 4-pixel margin on each
                // side.
                double left = x + 4.0;
                double top = y + 4.0;
                double size = 14.0;
                switch (symbol) {
                    // BACK is a filled triangle pointing left, with its apex at the middle of the
                    // left edge and its base on the right edge of the square.
                    case BACK -> {
                        Path2D back = new Path2D.Double();
                        back.moveTo(left + size, top);
                        back.lineTo(left, top + size / 2.0);
                        back.lineTo(left + size, top + size);
                        back.closePath();
                        g.fill(back);
                    }
                    // HOME and RECENTS are stroked outlines, a circle and a square, drawn with the
                    // round 2.2 stroke set above.
                    case HOME -> g.draw(new Ellipse2D.Double(left, top, size, size));
                    case RECENTS -> g.draw(new Rectangle2D.Double(left, top, size, size));
                    default -> {
                    }
                }
            } finally {
                g.dispose();
            }
        }
    }
}
