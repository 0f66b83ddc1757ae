/*
 * Hosts the sign-in card in a null-layout panel that sizes and centres the card by hand, narrowing
 * it to the available width when space runs short. The card's height at a given width is found by
 * trial layouts run against a snapshot of its bounds, and both getPreferredSize and doLayout use
 * that measurement. As a Scrollable, the panel always follows the viewport width but follows the
 * height only while the card fits, so a short viewport scrolls vertically instead of squashing the
 * card.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

// Classe: keeps the sign-in card usable at every viewport size.
final class AuthenticationFormCanvas extends JPanel implements Scrollable { // Centraliza o card de autenticação e permite scroll quando a largura útil fica menor que o próprio card.
    private static final int SPACE = 24;

    private final JPanel original;
    private final int preferredCardWidth;
    private final int preferredCardHeight;

    AuthenticationFormCanvas(JPanel card, int preferredCardWidth, int preferredCardHeight) {
        // With a null layout, doLayout places the card directly.
        super(null);
        original = Objects.requireNonNull(card, "Original sign-in card");
        if (preferredCardWidth <= 0 || preferredCardHeight <= 0) {
            throw new IllegalArgumentException("Positive card preference required");
        }
        this.preferredCardWidth = preferredCardWidth;
        this.preferredCardHeight = preferredCardHeight;
        setOpaque(false);
        setName("loginFormCanvas");
        // The card's own size hints are cleared so its preferred and minimum heights come from its
        // layout, which cardHeight reads back.
        card.setMinimumSize(null);
        card.setPreferredSize(null);
        card.setMaximumSize(null);
        add(card);
    }

    private int availableWidth() {
        // Inside a viewport, the visible extent is the width really available. Otherwise the
        // panel's own width is used, or, before the first layout, the preferred card width plus
        // both margins.
        if (getParent() instanceof JViewport viewport && viewport.getExtentSize().width > 0) {
            return viewport.getExtentSize().width;
        }
        return getWidth() > 0 ? getWidth() : preferredCardWidth + 2 * SPACE;
    }

    private int cardWidth(int availableWidth) {
        return Math.max(1, Math.min(preferredCardWidth, availableWidth - 2 * padding(availableWidth)));
    }

    /**
     * The margin shrinks on narrow widths: a quarter of (width - 1), capped at 24. For example,
     * width 448 gives 24, so a card preferring 400 keeps 400. Width 60 gives 14, so the card gets
     * 60 - 28 = 32.
     */
    private static int padding(int availableWidth) {
        return Math.min(SPACE, Math.max(0, (availableWidth - 1) / 4));
    }

    private int cardHeight(int targetWidth) {
        // The local map named original shadows the field, so the card is reached as this.original.
        // The bounds of every component in the card tree are recorded by identity before the trial
        // layouts.
        Map<Component, Rectangle> original = new IdentityHashMap<>();
        remember(this.original, original);
        try {
            int estimate = preferredCardHeight;
            // Four passes let height-for-width content such as wrapped text settle. Each pass lays
            // the card out at the target width and the previous estimate, then takes the larger of
            // the preferred and minimum heights, never going below the configured preferred
            // height.
            for (int pass = 0; pass < 4; pass++) {
                this.original.setSize(targetWidth, estimate);
                layout(this.original);
                estimate = Math.max(preferredCardHeight,
                        Math.max(this.original.getPreferredSize().height,
                                this.original.getMinimumSize().height));
            }
            return estimate;
        } finally {
            // Restoring every recorded bound undoes the trial layouts, so measuring leaves the
            // live card tree where it was.
            original.forEach(Component::setBounds);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        int targetWidth = Math.max(1, availableWidth());
        // Preferred width is always the full card width plus margins, whatever the viewport; only
        // the height depends on the available width.
        int width = preferredCardWidth + 2 * SPACE;
        return new Dimension(width, cardHeight(cardWidth(targetWidth)) + 2 * SPACE);
    }

    @Override
    public void doLayout() {
        int currentWidth = Math.max(1, getWidth());
        int targetWidth = cardWidth(currentWidth);
        int targetHeight = cardHeight(targetWidth);
        // The card is centred horizontally. It is centred vertically too, but never closer than 24
        // pixels to the top, so a card taller than the panel starts at 24.
        int x = Math.max(0, (currentWidth - targetWidth) / 2);
        int y = Math.max(SPACE, (getHeight() - targetHeight) / 2);
        original.setBounds(x, y, targetWidth, targetHeight);
        layout(original);
    }

    private static void remember(Component component, Map<Component, Rectangle> original) {
        original.put(component, component.getBounds());
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                remember(child, original);
            }
        }
    }

    private static void layout(Container container) {
        // A LayoutManager2 is told to drop its cached sizes before each pass, so the new container
        // size is taken into account.
        if (container.getLayout() instanceof LayoutManager2 manager) {
            manager.invalidateLayout(container);
        }
        container.doLayout();
        for (Component child : container.getComponents()) {
            if (child instanceof Container nested) {
                layout(nested);
            }
        }
    }

    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 20; }
    /**
     * One visible page less 20 pixels of overlap, and never less than 20.
     */
    @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return Math.max(20, (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 20);
    }
    /**
     * Always matching the viewport width means there is no horizontal scrolling; cardWidth narrows
     * the card instead.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    /**
     * The height tracks the viewport only while the card fits. When the card is taller, the panel
     * keeps its preferred height and the viewport scrolls vertically. Each call re-measures the
     * card through getPreferredSize.
     */
    @Override public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport viewport
                && viewport.getExtentSize().height >= getPreferredSize().height;
    }
}
