/*
 * Arranges up to three child components inside a scroll view. The first two are cards, placed side
 * by side when the width reaches 640 pixels and stacked otherwise, and the third is a full-width
 * block below them. Heights come from test layouts that run each card subtree's own layout
 * managers at a trial width, and measure then restores every bound it touched. doLayout and
 * getPreferredSize both take their numbers from this one measurement, so the placed bounds and the
 * reported scroll height agree. Width follows the viewport, while height follows it only when the
 * content fits.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

final class SupportHomeCanvas extends JPanel implements Scrollable {
	private static final int GAP = 18;
	private static final int HISTORY_GAP = 20;
	private static final int COLUMN_BREAKPOINT = 640;

	SupportHomeCanvas() {
		setOpaque(false);
	}

	@Override
	public Dimension getPreferredSize() {
		// The width of 700 is nominal because the canvas tracks the viewport width; the height is
		// the measured total at the width the viewport currently offers.
		return new Dimension(700, measure(availableWidth()).totalHeight());
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(700, 600);
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 20;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A page scroll keeps 20 pixels of overlap, so a 600-pixel view moves by 580, and it never
		// moves less than one unit.
		return Math.max(20, visibleRect.height - 20);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		Container parent = getParent();
		// Stretches to fill a viewport that is taller than the content and otherwise returns false
		// so the viewport scrolls; each call runs a full measurement.
		return parent != null && parent.getHeight() >= getPreferredSize().height;
	}

	@Override
	public void doLayout() {
		Layout layout = measure(Math.max(1, getWidth()));
		if (getComponentCount() == 0) {
			return;
		}
		getComponent(0).setBounds(0, 0, layout.firstWidth(), layout.firstHeight());
		if (getComponentCount() > 1) {
			getComponent(1).setBounds(layout.wide() ? layout.firstWidth() + GAP : 0,
					layout.wide() ? 0 : add(layout.firstHeight(), GAP), layout.secondWidth(), layout.secondHeight());
		}
		if (getComponentCount() > 2) {
			getComponent(2).setBounds(0, layout.historyY(), layout.width(), layout.historyHeight());
		}
		// Two layout passes over the card subtrees.
		for (int pass = 0, passes = 2; pass < passes; pass++) {
			// The measurement above restored the subtrees to their old bounds, so each container
			// here runs its layout again at the bounds just assigned; this covers every child, not
			// only the first three.
			for (Component component : getComponents()) {
				layoutTree(component);
			}
		}
	}

	/**
	 * Measures the card pair and history from Swing layout managers without
	 * permanently changing the cards' display bounds that doLayout installs.
	 */
	private Layout measure(int width) {
		// Component.getBounds returns a fresh rectangle, so the saved values are snapshots;
		// restoring them in finally undoes the setSize calls made by measureHeight, even if
		// measuring throws.
		IdentityHashMap<Component, Rectangle> savedBounds = new IdentityHashMap<>();
		for (int index = 0, limit = Math.min(3, getComponentCount()); index < limit; index++) {
			rememberBounds(getComponent(index), savedBounds);
		}
		try {
			return measureCards(width);
		} finally {
			savedBounds.forEach(Component::setBounds);
		}
	}

	private Layout measureCards(int width) {
		// Example: a width of 701 is wide, giving a first width of (701 - 18) / 2 = 341 and a
		// second width of 701 - 341 - 18 = 342; a width of 639 stacks both cards at 639.
		boolean wide = width >= COLUMN_BREAKPOINT;
		int firstWidth = wide ? (width - GAP) / 2 : width;
		int secondWidth = wide ? width - firstWidth - GAP : width;
		// Each card has a floor: the first is at least 400 when wide or 380 when stacked, and the
		// second is at least 400, or 500 when its front.support.expanded client property is TRUE.
		int firstHeight = getComponentCount() > 0
				? Math.max(wide ? 400 : 380, measureHeight(getComponent(0), firstWidth)) : 0;
		boolean consultationExpanded = getComponentCount() > 1
				&& getComponent(1) instanceof JComponent consultation
				&& Boolean.TRUE.equals(consultation.getClientProperty("front.support.expanded"));
		int secondHeight = getComponentCount() > 1
				? Math.max(consultationExpanded ? 500 : 400, measureHeight(getComponent(1), secondWidth)) : 0;
		if (wide && getComponentCount() > 1) {
			firstHeight = secondHeight = Math.max(firstHeight, secondHeight);
		}
		// Stacked example with every card below its floor: the cards take 380 + 18 + 400 = 798, a
		// history of 220 then starts at 818, and the total is 1038.
		int cardsHeight = getComponentCount() >= 2
				? (wide ? Math.max(firstHeight, secondHeight) : add(add(firstHeight, GAP), secondHeight))
				: firstHeight;
		int historyHeight = getComponentCount() > 2
				? Math.max(220, measureHeight(getComponent(2), width)) : 0;
		int historyY = historyHeight > 0 ? add(cardsHeight, HISTORY_GAP) : cardsHeight;
		return new Layout(width, wide, firstWidth, secondWidth, firstHeight, secondHeight, historyY,
				historyHeight, historyHeight > 0 ? add(historyY, historyHeight) : cardsHeight);
	}

	private static void rememberBounds(Component component, Map<Component, Rectangle> store) {
		store.put(component, component.getBounds());
		// Nested scroll views own measurement and must not be walked recursively.
		if (component instanceof Container container && !(component instanceof JScrollPane)) {
			for (Component child : container.getComponents()) {
				rememberBounds(child, store);
			}
		}
	}

	private int availableWidth() {
		if (getParent() instanceof JViewport viewport && viewport.getExtentSize().width > 0) {
			return viewport.getExtentSize().width;
		}
		if (getWidth() > 0) {
			return getWidth();
		}
		return 700;
	}

	private static int measureHeight(Component component, int width) {
		int measuredWidth = Math.max(1, width);
		component.setSize(measuredWidth, Math.max(1, component.getHeight()));
		int height = 0;
		if (component instanceof Container container && !(component instanceof JScrollPane)) {
			// The container is laid out at the trial width so its children get their widths, and
			// each visible child is measured at that width; cached sizes are then cleared again so
			// the preferred size reflects the children's new sizes.
			invalidateLayout(container);
			container.doLayout();
			for (Component child : container.getComponents()) {
				if (child.isVisible()) {
					measureHeight(child, Math.max(1, child.getWidth()));
				}
			}
			invalidateLayout(container);
			if (container.getLayout() != null) {
				Dimension preferred = container.getLayout().preferredLayoutSize(container);
				if (preferred != null) {
					height = preferred.height;
				}
			}
		}
		height = Math.max(0, Math.max(height, component.getPreferredSize().height));
		component.setSize(measuredWidth, height);
		return height;
	}

	private static void invalidateLayout(Container container) {
		container.invalidate();
		if (container.getLayout() instanceof LayoutManager2 manager) {
			manager.invalidateLayout(container);
		}
	}

	private static void layoutTree(Component component) {
		if (component instanceof Container container && !(component instanceof JScrollPane)) {
			invalidateLayout(container);
			container.doLayout();
			for (Component child : container.getComponents()) {
				if (child.isVisible()) {
					layoutTree(child);
				}
			}
		}
	}

	private static int add(int a, int b) {
		// Saturates at Integer.MAX_VALUE instead of wrapping, so add(Integer.MAX_VALUE, 18) stays
		// Integer.MAX_VALUE.
		return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
	}

	private record Layout(int width, boolean wide, int firstWidth, int secondWidth, int firstHeight,
			int secondHeight, int historyY, int historyHeight, int totalHeight) {
	}
}
