/*
 * FlowLayout with 8-pixel horizontal and 4-pixel vertical gaps whose preferred size follows
 * wrapping at the container's current width, so a parent can reserve height for every row.
 * Component placement itself is inherited unchanged.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

final class DeviceActionLayout extends FlowLayout {
    DeviceActionLayout() {
        this(LEFT);
    }

    DeviceActionLayout(int alignment) {
        super(alignment, 8, 4);
    }

    // Reports the wrapped height for the current width instead of a single row.
    @Override public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int targetWidth = target.getWidth();
            // The usable width excludes the insets and one gap on each side; before the container
            // has a width, the limit is unbounded and everything counts as one row. At width 200
            // with zero insets the limit is 184, so buttons 100 and 90 wide wrap because
            // 100+8+90=198.
            int limit = targetWidth > 0
                    ? Math.max(1, targetWidth - insets.left - insets.right - 2 * getHgap())
                    : Integer.MAX_VALUE;
            int rowWidth = 0;
            int rowHeight = 0;
            int contentWidth = 0;
            int contentHeight = 0;
            int rows = 0;
            for (Component component : target.getComponents()) {
                if (!component.isVisible()) continue;
                var preferred = component.getPreferredSize();
                int gap = rowWidth == 0 ? 0 : getHgap();
                // The rowWidth > 0 test puts a component wider than the limit alone on its own row
                // instead of looping.
                if (rowWidth > 0 && rowWidth + gap + preferred.width > limit) {
                    contentWidth = Math.max(contentWidth, rowWidth);
                    contentHeight += rowHeight;
                    rows++;
                    rowWidth = 0;
                    rowHeight = 0;
                    gap = 0;
                }
                rowWidth += gap + preferred.width;
                rowHeight = Math.max(rowHeight, preferred.height);
            }
            if (rowWidth > 0) {
                contentWidth = Math.max(contentWidth, rowWidth);
                contentHeight += rowHeight;
                rows++;
            }
            // One vertical gap goes above, between and below the rows: two rows 24 high give
            // 48+3×4=60 plus insets. With no visible components the result is 16 wide and 4 high
            // plus insets.
            return new Dimension(contentWidth + insets.left + insets.right + 2 * getHgap(),
                    contentHeight + insets.top + insets.bottom + (rows + 1) * getVgap());
        }
    }
}
