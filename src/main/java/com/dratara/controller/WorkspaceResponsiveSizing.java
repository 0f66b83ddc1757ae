/*
 * Computes window geometry on a screen: screen bounds minus screen insets give a work area, and a
 * window's size is its content plus window insets, at least 1 and at most the work area. The
 * window is then centered in that work area. The overloads that take screen bounds only derive the
 * work area and delegate. Private helpers reject null, non-positive rectangles and negative insets
 * and work on copies. Sums run in long so that large values cannot wrap around.
 */
package com.dratara.controller;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

/** Pure workspace-layout geometry: work areas, centered window bounds and minimum sizes. */
final class WorkspaceResponsiveSizing {
    private WorkspaceResponsiveSizing() {}

    static Rectangle workArea(Rectangle screenBounds, Insets screenInsets) {
        Rectangle bounds = rectangle(screenBounds);
        Insets insets = insets(screenInsets);
        // Example: bounds (0,0,1920,1080) with a bottom inset of 40 give (0,0,1920,1040);
        // oversized insets yield a non-positive size and are rejected.
        long width = bounds.width - (long)insets.left - insets.right;
        long height = bounds.height - (long)insets.top - insets.bottom;
        long x = bounds.x + (long)insets.left;
        long y = bounds.y + (long)insets.top;
            // Insets are non-negative, so x and y can only overflow upward and width and height
            // never exceed the original int values.
            if (width <= 0 || height <= 0 || x > Integer.MAX_VALUE || y > Integer.MAX_VALUE)
                throw new IllegalArgumentException("No representable positive work area");
            return new Rectangle((int)x, (int)y, (int)width, (int)height);
    }

    static Rectangle bounds(Dimension content, Rectangle workArea, Insets windowInsets) {
        Rectangle work = rectangle(workArea);
        Dimension size = fitted(content, work, windowInsets);
        // Example: a work area of (0,0,1920,1040) and a size of 800x600 give an origin of
        // (560,220). The size never exceeds the work area, so the offset is never negative.
        long x = (long)work.x + ((long)work.width - size.width) / 2L;
        long y = (long)work.y + ((long)work.height - size.height) / 2L;
        // A caller may pass an arbitrary Rectangle; clamp the centered origin to the int range
        // rather than letting the cast wrap around.
        return new Rectangle((int)Math.min(Integer.MAX_VALUE, x),
            (int)Math.min(Integer.MAX_VALUE, y), size.width, size.height);
    }

    /**
     * Returns the same fitted size that bounds() uses, without a position.
     */
    static Dimension minimum(Dimension content, Rectangle workArea, Insets windowInsets) {
        return fitted(content, rectangle(workArea), windowInsets);
    }

    static Rectangle bounds(Dimension content, Rectangle screenBounds, Insets screenInsets,
                            Insets windowInsets) {
        return bounds(content, workArea(screenBounds, screenInsets), windowInsets);
    }

    static Dimension minimum(Dimension content, Rectangle screenBounds, Insets screenInsets,
                             Insets windowInsets) {
        return minimum(content, workArea(screenBounds, screenInsets), windowInsets);
    }

    private static Dimension fitted(Dimension content, Rectangle work, Insets insets) {
        if (content == null || content.width < 0 || content.height < 0)
            throw new IllegalArgumentException("Invalid content size");
        Insets safe = insets(insets);
        // Example: content of 1000x700 with insets of 8 on every side gives 1016x716; a work area
        // 900 wide cuts the width to 900, and empty content with zero insets becomes 1x1.
        long width = (long)content.width + safe.left + safe.right;
        long height = (long)content.height + safe.top + safe.bottom;
        return new Dimension((int)Math.min(work.width, Math.max(1L, width)),
            (int)Math.min(work.height, Math.max(1L, height)));
    }

    private static Rectangle rectangle(Rectangle source) {
        if (source == null || source.width <= 0 || source.height <= 0)
            throw new IllegalArgumentException("Invalid logical work area");
        return new Rectangle(source);
    }

    private static Insets insets(Insets source) {
        if (source == null || source.top < 0 || source.left < 0 || source.bottom < 0 || source.right < 0)
            throw new IllegalArgumentException("Invalid window insets");
        return new Insets(source.top, source.left, source.bottom, source.right);
    }
}
