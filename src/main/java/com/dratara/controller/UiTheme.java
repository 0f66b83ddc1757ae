/*
 * Holds the application's colour palette and polish, which restyles a whole component tree
 * according to each component's type and the client-property flags set on it.
 */
package com.dratara.controller;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

final class UiTheme {
	static final Color ACCENT = new Color(0x77, 0x15, 0xD3);
	static final Color INK = new Color(0x22, 0x19, 0x40);
	static final Color MUTED = new Color(0x65, 0x63, 0x7C);
	static final Color BACKGROUND = new Color(0xFF, 0xFF, 0xFF);
	static final Color CARD = new Color(0xFF, 0xFF, 0xFF);
	static final Color SURFACE = new Color(0xF0, 0xE7, 0xFD);
	static final Color BORDER = new Color(0xE8, 0xE4, 0xF1);
	static final Color NAV = new Color(0xF9, 0xF7, 0xFE);
	static final Color NAV_TEXT = INK;
	static final Color NAV_MUTED = MUTED;
	static final Color HEADER_START = new Color(0x63, 0x1D, 0xBD);
	static final Color HEADER_END = new Color(0x39, 0x15, 0x7F);

	private UiTheme() {
	}

	static void polish(Component root) {
		// Only the first matching button branch runs, so the settings-selected flag takes
		// precedence over primary, and primary over outline. The last branch takes buttons whose
		// background red channel exceeds 150, such as white at 255 but not the accent at 119.
		// SURFACE's red is 240, so polishing again reapplies the same style.
		if (root instanceof JButton button && button.getClientProperty("front.settings.selected") instanceof Boolean selected) {
			button.setBackground(selected ? SURFACE : CARD);
			button.setForeground(selected ? ACCENT : INK);
		} else if (root instanceof JButton button && Boolean.TRUE.equals(button.getClientProperty("front.primary"))) {
			// The colours reflect the enabled state at the time of the call; enabling or disabling
			// the button later does not restyle it.
			button.setBackground(button.isEnabled() ? ACCENT : SURFACE);
			button.setForeground(button.isEnabled() ? Color.WHITE : INK);
		} else if (root instanceof JButton button && Boolean.TRUE.equals(button.getClientProperty("front.outline"))) {
			button.setBackground(CARD);
			button.setForeground(ACCENT);
		} else if (root instanceof JButton button && button.getBackground().getRed() > 150) {
			// Light default buttons get the neutral secondary style.
			button.setBackground(SURFACE);
			button.setForeground(INK);
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER),
					BorderFactory.createEmptyBorder(9, 14, 9, 14)));
		}
		if (root instanceof JScrollPane scrollPane) {
			boolean borderless = Boolean.TRUE.equals(scrollPane.getClientProperty("front.borderless"));
			// A borderless scroll pane also keeps its viewport background as it is.
			scrollPane.setBorder(borderless ? BorderFactory.createEmptyBorder() : BorderFactory.createLineBorder(BORDER));
			if (!borderless) {
				scrollPane.getViewport().setBackground(CARD);
			}
		}
		if (root instanceof JTextComponent textComponent) {
			boolean inverted = Boolean.TRUE.equals(textComponent.getClientProperty("front.inverted"));
			textComponent.setBackground(inverted ? HEADER_END : CARD);
			textComponent.setForeground(inverted ? new Color(0xEB, 0xE0, 0xFD) : INK);
			textComponent.setCaretColor(inverted ? Color.WHITE : ACCENT);
			textComponent.setSelectionColor(SURFACE);
			textComponent.setSelectedTextColor(INK);
		}
		if (root instanceof JComboBox<?> comboBox) {
			comboBox.setBackground(CARD);
			comboBox.setForeground(INK);
		}
		// Recursion reaches every child, including a scroll pane's viewport and the view inside
		// it, so text components in scroll panes are styled too.
		if (root instanceof Container container) {
			for (Component child : container.getComponents()) {
				polish(child);
			}
		}
	}
}
