/*
 * Lays out toolbar children in rows that wrap when the parent narrows, using a layout manager
 * bound to this panel. rows packs the visible children greedily by preferred width, starting a new
 * row when the next item plus the gap would overflow. preferredLayoutSize measures against the
 * parent's content width, while layoutContainer packs against this panel's own width, so the two
 * agree once the panel fills its parent. On a single row the first item stays at the leading edge;
 * right-to-left orientation mirrors every x position.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

final class ResponsiveToolbarPanel extends JPanel {
    /**
     * The same gap separates items within a row and rows from each other.
     */
    private static final int GAP = 8;

    ResponsiveToolbarPanel() {
        setOpaque(false);
        setLayout(new ToolbarLayout());
    }

    /**
     * Preferred size follows the parent's content width, not this panel's current width, so the
     * panel can wrap when the parent narrows. The result is at least 1. Before the parent has a
     * width, the width is unbounded so the items share one row.
     */
    private int availableWidth() {
        Container parent = getParent();
        Insets parentInsets = parent == null ? new Insets(0, 0, 0, 0) : parent.getInsets();
        int inherited = parent == null
                ? getWidth()
                : parent.getWidth() - parentInsets.left - parentInsets.right;
        if (inherited <= 0) {
            return Integer.MAX_VALUE;
        }
        Insets own = getInsets();
        return Math.max(1, inherited - own.left - own.right);
    }

    /**
     * Example with width 200 and items 120, 60 and 50 wide: the first row holds 120 + 8 + 60 =
     * 188; adding 8 + 50 would reach 246, so 50 starts a second row. An item wider than the row is
     * clamped to the full width and sits alone.
     */
    private List<Row> rows(int width) {
        List<Row> rows = new ArrayList<>();
        Row row = new Row();
        for (Component component : getComponents()) {
            if (!component.isVisible()) {
                continue;
            }
            Dimension preferred = component.getPreferredSize();
            int componentMaximum = Math.min(width, Math.max(1, preferred.width));
            // A row that is still empty always takes the next item, so every visible component is
            // placed even when it alone fills the width.
            if (!row.items.isEmpty() && row.width + GAP + componentMaximum > width) {
                rows.add(row);
                row = new Row();
            }
            row.width += (row.items.isEmpty() ? 0 : GAP) + componentMaximum;
            row.height = Math.max(row.height, preferred.height);
            row.items.add(new Item(component, componentMaximum, preferred.height));
        }
        if (!row.items.isEmpty()) {
            rows.add(row);
        }
        return rows;
    }

    /**
     * Ignores constraints and caches nothing, so every size query and layout measures the rows
     * again from the current children.
     */
    private final class ToolbarLayout implements LayoutManager2 {
        @Override public void addLayoutComponent(Component component, Object constraints) {}
        @Override public void addLayoutComponent(String name, Component component) {}
        @Override public void removeLayoutComponent(Component component) {}
        @Override public void invalidateLayout(Container target) {}
        @Override public float getLayoutAlignmentX(Container target) { return 0; }
        @Override public float getLayoutAlignmentY(Container target) { return 0; }
        @Override public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override public Dimension minimumLayoutSize(Container parent) {
            // A minimum width of 1 lets the panel shrink freely, while the height still covers
            // every wrapped row.
            return new Dimension(1, preferredLayoutSize(parent).height);
        }

        @Override public Dimension preferredLayoutSize(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = getInsets();
                List<Row> measured = rows(availableWidth());
                int preferredWidth = 0;
                int preferredHeight = 0;
                for (Row row : measured) {
                    preferredWidth = Math.max(preferredWidth, row.width);
                    preferredHeight += row.height;
                }
                // n rows have n - 1 gaps between them; two rows 30 high need 30 + 30 + 8 = 68 plus
                // insets.
                preferredHeight += Math.max(0, measured.size() - 1) * GAP;
                return new Dimension(preferredWidth + insets.left + insets.right,
                        preferredHeight + insets.top + insets.bottom);
            }
        }

        @Override public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = getInsets();
                // Layout uses this panel's own width, floored at 1, rather than the parent-derived
                // width used for measuring.
                int contentWidth = Math.max(1, getWidth() - insets.left - insets.right);
                List<Row> measured = rows(contentWidth);
                int y = insets.top;
                boolean leftToRight = getComponentOrientation().isLeftToRight();
                for (int rowIndex = 0; rowIndex < measured.size(); rowIndex++) {
                    Row row = measured.get(rowIndex);
                    // With several rows, the first row starts at the leading edge and every later
                    // row starts where it will end flush with the trailing edge.
                    int cursor = rowIndex == 0 ? 0 : contentWidth - row.width;
                    for (int itemIndex = 0; itemIndex < row.items.size(); itemIndex++) {
                        Item item = row.items.get(itemIndex);
                        /*
                         * On a single row, items after the first are pushed to the
                         * trailing edge; wrapped rows are trailing-aligned as a whole.
                         */
                        if (measured.size() == 1 && itemIndex == 1) {
                            cursor += contentWidth - row.width;
                        }
                        // Right-to-left mirrors the cursor, so an item at cursor 0 and 40 wide in
                        // a 200-wide row lands at x 160.
                        int x = leftToRight ? cursor : contentWidth - cursor - item.width;
                        item.component.setBounds(insets.left + x,
                                y + (row.height - item.height) / 2, item.width, item.height);
                        cursor += item.width + GAP;
                    }
                    y += row.height + GAP;
                }
            }
        }
    }

    private static final class Row {
        final List<Item> items = new ArrayList<>();
        int width;
        int height;
    }

    /**
     * width is the clamped width from rows, which can be smaller than the component's preferred
     * width.
     */
    private record Item(Component component, int width, int height) {}
}
