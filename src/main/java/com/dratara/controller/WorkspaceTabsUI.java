/*
 * Restyles a Swing tab pane. Tabs get no borders, and only the selected tab gets a rounded surface
 * fill. The content border is replaced by one separator line below the tab area. Titles are
 * accent-colored when selected and enabled and muted otherwise, and a rounded focus ring marks the
 * selected tab while the pane has focus. Spacing comes from the insets set in installDefaults,
 * which the base class uses to lay out tabs.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A restrained tab painter: a rounded fill for the selected tab, a single separator line under
 * the tab area, and a focus ring on the selected tab while the tab pane has focus.
 */
final class WorkspaceTabsUI extends BasicTabbedPaneUI {
    /**
     * Leaves a 10-pixel gap above the content below the separator, pads each tab by 8 vertically
     * and 14 horizontally, and sets the run overlap to 0 so that stacked runs do not overlap.
     */
    @Override protected void installDefaults() {
        super.installDefaults();
        contentBorderInsets = new Insets(10, 0, 0, 0);
        tabAreaInsets = new Insets(0, 0, 0, 0);
        tabInsets = new Insets(8, 14, 8, 14);
        selectedTabPadInsets = new Insets(0, 0, 0, 0);
        tabRunOverlay = 0;
    }

    @Override
    protected void paintTabBackground(Graphics graphics, int tabPlacement, int tabIndex,
                                      int x, int y, int width, int height, boolean isSelected) {
        // Unselected tabs are not filled, so the pane's own background shows through.
        if (!isSelected) return;
        Graphics2D graphics2D = (Graphics2D)graphics.create();
        try {
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setColor(UiTheme.SURFACE);
            graphics2D.fillRoundRect(x, y, width, height, 10, 10);
        } finally {
            graphics2D.dispose();
        }
    }

    @Override
    protected void paintTabBorder(Graphics graphics, int tabPlacement, int tabIndex,
                                  int x, int y, int width, int height, boolean isSelected) {
        // Tabs are painted without borders.
    }

    @Override
    protected void paintContentBorder(Graphics graphics, int tabPlacement, int selectedIndex) {
        Insets insets = tabPane.getInsets();
        int lineY = insets.top + calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        graphics.setColor(UiTheme.BORDER);
        // The minus one keeps the line's last pixel inside the pane's right inset.
        graphics.drawLine(insets.left, lineY, tabPane.getWidth() - insets.right - 1, lineY);
    }

    @Override
    protected void paintText(Graphics graphics, int tabPlacement, Font font,
                             FontMetrics metrics, int tabIndex, String title,
                             Rectangle textRect, boolean isSelected) {
        graphics.setFont(font);
        Color textColor;
        // Disabled tabs are muted even when selected; only an enabled, selected tab uses the
        // accent.
        if (!tabPane.isEnabledAt(tabIndex))
            textColor = UiTheme.MUTED;
        else
            textColor = isSelected ? UiTheme.ACCENT : UiTheme.MUTED;
        graphics.setColor(textColor);
        // The baseline is the text rectangle's top plus the font ascent, and the displayed
        // mnemonic stays underlined.
        BasicGraphicsUtils.drawStringUnderlineCharAt(graphics, title,
            tabPane.getDisplayedMnemonicIndexAt(tabIndex), textRect.x,
            textRect.y + metrics.getAscent());
    }

    @Override
    protected void paintFocusIndicator(Graphics graphics, int tabPlacement,
                                       Rectangle[] rects, int tabIndex,
                                       Rectangle iconRect, Rectangle textRect,
                                       boolean isSelected) {
        // Focus on the pane alone is not enough; only the selected tab gets the ring.
        if (!isSelected || !tabPane.hasFocus()) return;
        Rectangle tab = rects[tabIndex];
        Graphics2D graphics2D = (Graphics2D)graphics.create();
        try {
            graphics2D.setColor(UiTheme.ACCENT);
            graphics2D.setStroke(new BasicStroke(2f));
            // Insetting by 2 and shrinking by 5 keeps the 2-pixel stroke inside the tab's bounds,
            // and Math.max stops tiny tabs from producing negative sizes.
            graphics2D.drawRoundRect(tab.x + 2, tab.y + 2, Math.max(0, tab.width - 5),
                Math.max(0, tab.height - 5), 8, 8);
        } finally {
            graphics2D.dispose();
        }
    }
}
