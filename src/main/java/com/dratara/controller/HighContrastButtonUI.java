/*
 * Paints a Swing button on a copied Graphics in two parts. update draws a rounded fill that shifts
 * with the pressed and rollover state, an optional outline and a focus ring. In between it calls
 * paint, which draws the icon and text; paintText draws disabled labels in the theme's muted
 * colour. The client properties "front.primary" and "front.outline" switch on the gradient fill
 * and the outline.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * High-contrast button UI that paints its own rounded fill, outline and focus ring.
 */
final class HighContrastButtonUI extends BasicButtonUI {
  private static final Color DISABLED_TEXT = UiTheme.MUTED;

  @Override
  public void update(Graphics graphics, JComponent component) {
    AbstractButton button = (AbstractButton) component;
    // The copy keeps the rendering hints, paint and stroke set here from leaking into the caller's
    // Graphics; the finally disposes it.
    Graphics2D g2 = (Graphics2D) graphics.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      if (button.isContentAreaFilled()) {
        Color fill = button.getBackground();
        if (button.isEnabled() && button.getModel().isPressed()) {
          fill = fill.darker();
        } else if (button.isEnabled() && button.getModel().isRollover()) {
          // Rollover darkens each channel by 7, clamped at 0, e.g. (200,200,200) becomes
          // (193,193,193).
          fill = new Color(Math.max(0, fill.getRed() - 7),
                  Math.max(0, fill.getGreen() - 7), Math.max(0, fill.getBlue() - 7));
        }
        if (button.isEnabled() && Boolean.TRUE.equals(button.getClientProperty("front.primary"))) {
          // Horizontal gradient from the fill at the left edge to a tone lowered by 12, 4 and 17
          // per channel (clamped at 0) at the right edge.
          g2.setPaint(new GradientPaint(0, 0, fill, button.getWidth(), 0,
                  new Color(Math.max(0, fill.getRed() - 12), Math.max(0, fill.getGreen() - 4),
                          Math.max(0, fill.getBlue() - 17))));
        } else {
          g2.setColor(fill);
        }
        // Corner arc of 10 px; the button area outside the rounded shape is left unpainted.
        g2.fill(new RoundRectangle2D.Float(0, 0, button.getWidth(), button.getHeight(), 10, 10));
        if (Boolean.TRUE.equals(button.getClientProperty("front.outline"))) {
          g2.setColor(UiTheme.BORDER);
          // Width and height minus 1 keep the one-pixel outline inside the component bounds.
          g2.drawRoundRect(0, 0, button.getWidth() - 1, button.getHeight() - 1, 10, 10);
        }
      }
      // Content is drawn after the fill so it sits on top of it, and before the focus ring so the
      // ring stays visible over the content.
      paint(g2, component);
      if (button.isFocusPainted() && button.hasFocus()) {
        g2.setColor(button.getForeground());
        g2.setStroke(new BasicStroke(2f));
        // Ring inset 3 px from the edges with a 2 px stroke, drawn in the foreground colour.
        g2.drawRoundRect(3, 3, button.getWidth() - 7, button.getHeight() - 7, 8, 8);
      }
    } finally {
      g2.dispose();
    }
  }

  @Override
  protected void paintText(Graphics graphics, AbstractButton button, Rectangle rect, String text) {
    // Disabled text uses the theme's muted color instead of the look-and-feel default.
    FontMetrics metrics = graphics.getFontMetrics(button.getFont());
    graphics.setColor(button.isEnabled() ? button.getForeground() : DISABLED_TEXT);
    // The baseline is the top of the text rectangle plus the font ascent; the displayed mnemonic
    // character is underlined.
    BasicGraphicsUtils.drawStringUnderlineCharAt(graphics, text,
            button.getDisplayedMnemonicIndex(), rect.x, rect.y + metrics.getAscent());
  }

  /**
   * Exposes the same muted colour so other code can match disabled text.
   */
  static Color disabledTextColor() {
    return DISABLED_TEXT;
  }

}
