/*
 * Wraps an existing horizontal inventory/detail split pane in a vertically scrolling pane. The
 * split becomes stacked when the content width drops below both sides' minimum widths plus the
 * divider and the split's insets. WorkspaceBody, the scrollable view, makes this choice on each
 * layout. It switches the split's orientation, remembers each orientation's divider location so
 * switching back restores it, and clamps the divider so both sides keep their minimum sizes. In
 * wide mode the body fills the viewport height. In compact mode it asks for a bounded natural
 * height and scrolls when the viewport is shorter.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

final class DeviceWorkspacePane extends JScrollPane {
    private final JSplitPane original;
    private final Component inventory;
    private final Component detail;
    private final WorkspaceBody body;
    /**
     * horizontal starts from the split's current divider. A vertical value of -1 means no stacked
     * location has been seen yet, so the first switch to stacked uses compactInventoryHeight.
     */
    private int horizontal;
    private int vertical = -1;

    DeviceWorkspacePane(JSplitPane original) {
        this.original = Objects.requireNonNull(original, "Original device workspace split");
        inventory = Objects.requireNonNull(original.getLeftComponent(), "Original inventory");
        detail = Objects.requireNonNull(original.getRightComponent(), "Original detail scroll");
        if (original.getOrientation() != JSplitPane.HORIZONTAL_SPLIT || inventory == detail)
            throw new IllegalArgumentException("Distinct original horizontal inventory/detail split required");
        horizontal = original.getDividerLocation();
        setName("deviceWorkspaceResponsive");
        setBorder(BorderFactory.createEmptyBorder());
        setViewportBorder(null);
        setOpaque(false);
        getViewport().setOpaque(false);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        getVerticalScrollBar().setUnitIncrement(24);
        body = new WorkspaceBody();
        setViewportView(body);
    }

    /**
     * Clamps a long sum into 0 to Integer.MAX_VALUE, so adding large minimum sizes cannot wrap to
     * a negative int.
     */
    private static int extent(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    private int modeWidth() {
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        // Before the pane has a usable width, it falls back to the split's preferred width, at
        // least 1.
        return width > 0 ? width : Math.max(1, original.getPreferredSize().width);
    }

    /**
     * Example: minimum widths 300 and 400, a divider of 8 and zero insets give 708. A content
     * width of 700 then selects compact mode.
     */
    private int requiredWideWidth() {
        Insets insets = original.getInsets();
        return extent((long) inventory.getMinimumSize().width + detail.getMinimumSize().width
                + original.getDividerSize() + insets.left + insets.right);
    }

    private boolean compact() {
        return modeWidth() < requiredWideWidth();
    }

    /**
     * The preferred height is bounded to 240 to 420 but never goes below the minimum. A preferred
     * 100 with a minimum of 260 gives 260; a preferred 900 gives 420.
     */
    private int compactInventoryHeight() {
        return Math.max(inventory.getMinimumSize().height,
                Math.min(420, Math.max(240, inventory.getPreferredSize().height)));
    }

    /**
     * Same pattern for the detail side, bounded to 300 to 600.
     */
    private int compactDetailHeight() {
        return Math.max(detail.getMinimumSize().height,
                Math.min(600, Math.max(300, detail.getPreferredSize().height)));
    }

    private int naturalCompactHeight() {
        Insets insets = original.getInsets();
        return extent((long) compactInventoryHeight() + compactDetailHeight()
                + original.getDividerSize() + insets.top + insets.bottom);
    }

    /**
     * Example: horizontal split, width 1000, zero insets, divider 8, minimums 300 and 400. The
     * range is 300 to 592, so a request of 700 becomes 592. If the minimums exceed the space, the
     * maximum collapses to the minimum.
     */
    private int dividerWithin(int location, boolean vertical) {
        Insets insets = original.getInsets();
        int start = vertical ? insets.top : insets.left;
        int end = vertical ? insets.bottom : insets.right;
        int total = vertical ? original.getHeight() : original.getWidth();
        int firstMinimum = vertical ? inventory.getMinimumSize().height : inventory.getMinimumSize().width;
        int secondMinimum = vertical ? detail.getMinimumSize().height : detail.getMinimumSize().width;
        int minimum = extent((long) start + firstMinimum);
        int maximum = Math.max(minimum,
                extent((long) total - end - original.getDividerSize() - secondMinimum));
        return Math.max(minimum, Math.min(maximum, location));
    }

    private final class WorkspaceBody extends JPanel implements Scrollable {
        WorkspaceBody() {
            setLayout(null);
            setOpaque(false);
            add(original);
        }

        @Override
        public Dimension getPreferredSize() {
            // The width follows the viewport extent when it is known, because the horizontal
            // scrollbar is never shown.
            int width = getParent() instanceof JViewport viewport && viewport.getExtentSize().width > 0
                    ? viewport.getExtentSize().width : modeWidth();
            int height = compact() ? naturalCompactHeight() :
                    Math.max(inventory.getMinimumSize().height, detail.getMinimumSize().height);
            return new Dimension(Math.max(1, width), Math.max(1, height));
        }

        @Override
        public void doLayout() {
            boolean compact = compact();
            int orientation = compact ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;
            boolean changed = original.getOrientation() != orientation;
            if (changed) {
                // Saves the outgoing orientation's divider location before switching.
                if (original.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) horizontal = original.getDividerLocation();
                else vertical = original.getDividerLocation();
                original.setOrientation(orientation);
            }
            // With a null layout, the split's bounds are set by hand to fill the body.
            original.setBounds(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
            // On a switch, the remembered location for the new orientation is restored, or the
            // compact inventory height if none exists yet. Without a switch, the current location
            // is kept.
            int requested = changed ? compact ? vertical < 0 ? compactInventoryHeight() : vertical : horizontal
                    : original.getDividerLocation();
            int clamped = dividerWithin(requested, compact);
            // The split is updated only on a switch or when clamping moved the divider.
            if (changed || clamped != original.getDividerLocation()) original.setDividerLocation(clamped);
            // The split is laid out directly so its children use the new orientation and divider
            // in this pass.
            original.doLayout();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(1000, 600);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A block scroll moves one screen less a 24 px overlap, never less than 24.
            return Math.max(24, visible.height - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // In compact mode the body tracks the viewport height only when the viewport can show
            // the full natural height. Otherwise it keeps that height and the vertical scrollbar
            // appears.
            return !compact() || getParent() instanceof JViewport viewport
                    && viewport.getExtentSize().height >= naturalCompactHeight();
        }
    }
}
