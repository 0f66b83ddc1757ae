/*
 * Paints a white rounded card with a one-pixel border behind its children, inside an 18-pixel
 * empty border; the panel is non-opaque, so the parent shows through beyond the rounded corners.
 */
package com.dratara.controller;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Rounded card surface with a thin border. */
final class SupportSurface extends JPanel {
	SupportSurface() {
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(UiTheme.CARD);
			// Subtracting one from the width and height keeps the border stroke inside the
			// component.
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
			g2.setColor(UiTheme.BORDER);
			g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
		} finally {
			g2.dispose();
		}
		super.paintComponent(graphics);
	}
}
