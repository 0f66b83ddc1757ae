/*
 * Decides where and how the remote frame image is drawn inside a component area. Device records
 * the graphics transform's scale and the fractional part of its translation. viewport uses these
 * to compute a logical rectangle: either a fit to the area (zoom 0) or a size taken from an
 * explicit zoom in device pixels, snapping the origin to device pixels where the rules allow. draw
 * then scales the image into that rectangle using the interpolation the Viewport picks. preferred
 * gives the component size an explicit zoom needs, and validateZoom enforces the zoom rule shared
 * by both.
 */
package com.dratara.controller;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** Viewport and interpolation policy for drawing the remote frame. */
final class RemoteScreenRenderPolicy {
    private RemoteScreenRenderPolicy() {}

    /** Device scale and the phase of logical coordinate 0 measured in device pixels. */
    record Device(double scaleX, double scaleY, double phaseX, double phaseY) {
        static Device identity() { return new Device(1d, 1d, 0d, 0d); }
        /**
         * Only a pure scale-and-translate transform with positive finite scales is used; null,
         * sheared or non-finite transforms fall back to identity. Phase is the fractional
         * translation: a translation of 10.25 gives 0.25, and -0.25 gives 0.75.
         */
        static Device from(AffineTransform transform) {
            if (transform == null || transform.getShearX() != 0d || transform.getShearY() != 0d
                    || !positive(transform.getScaleX()) || !positive(transform.getScaleY())
                    || !Double.isFinite(transform.getTranslateX()) || !Double.isFinite(transform.getTranslateY()))
                return identity();
            return new Device(transform.getScaleX(), transform.getScaleY(),
                    phase(transform.getTranslateX()), phase(transform.getTranslateY()));
        }
        /** Preserves translation-derived phase when the window scale changes. */
        Device withScale(AffineTransform transform) {
            // If the new transform is rejected, the scale becomes 1 while this device's phases are
            // kept.
            Device next = Device.from(transform);
            return new Device(next.scaleX, next.scaleY, phaseX, phaseY);
        }
        /**
         * Each component is compared within an absolute tolerance of 1e-7.
         */
        boolean same(Device other) { return near(scaleX, other.scaleX) && near(scaleY, other.scaleY)
                && near(phaseX, other.phaseX) && near(phaseY, other.phaseY); }
        boolean sameScale(Device other) { return near(scaleX, other.scaleX) && near(scaleY, other.scaleY); }
    }

    /** Logical viewport plus the device scale used to draw it. */
    record Viewport(double x, double y, double width, double height,
            double deviceZoomX, double deviceZoomY, boolean explicitZoom) {
        Rectangle bounds() {
            // getBounds rounds fractional edges outward to the smallest enclosing integer
            // rectangle.
            return new Rectangle2D.Double(x, y, width, height).getBounds();
        }
        /**
         * Returns fractions in [0,1) for points inside the viewport; the right and bottom edges
         * count as outside. Example: x=10, width=200, pointX=110 gives 0.5.
         */
        double[] normalized(double pointX, double pointY) {
            if (width <= 0 || height <= 0 || pointX < x || pointY < y || pointX >= x + width
                    || pointY >= y + height) return null;
            return new double[] {(pointX - x) / width, (pointY - y) / height};
        }
        /**
         * Nearest neighbour is used for 1:1 device drawing and for explicit integer zooms of at
         * least 1. Fit mode uses bicubic even when it lands on an integer scale.
         */
        Object interpolation() {
            if (near(deviceZoomX, 1d) && near(deviceZoomY, 1d)) return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            if (explicitZoom && integerZoom(deviceZoomX) && integerZoom(deviceZoomY))
                return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
        }
    }

    static Viewport viewport(int sourceWidth, int sourceHeight, int areaWidth, int areaHeight,
            double zoom, Device device) {
        // Zoom is validated first, so an invalid zoom throws even when the sizes are empty.
        validateZoom(zoom);
        if (sourceWidth <= 0 || sourceHeight <= 0 || areaWidth <= 0 || areaHeight <= 0)
            return new Viewport(0, 0, 0, 0, 0, 0, zoom != 0d);
        if (zoom == 0d) {
            // Device pixels per source pixel; the smaller axis keeps the aspect ratio. Example:
            // area 1000x600, scale 1.5, source 1920x1080 gives min(0.78125, 0.833…) = 0.78125, a
            // 1000x562.5 frame at y=18.75.
            double targetScale = Math.min(areaWidth * device.scaleX / sourceWidth,
                    areaHeight * device.scaleY / sourceHeight);
            double width = sourceWidth * targetScale / device.scaleX;
            double height = sourceHeight * targetScale / device.scaleY;
            double x = (areaWidth - width) / 2d, y = (areaHeight - height) / 2d;
            if (targetScale == 1d) {
                // Align only 1:1 frames; a centred non-integer fit must remain centred.
                double alignedX = (Math.round(x * device.scaleX + device.phaseX) - device.phaseX) / device.scaleX;
                double alignedY = (Math.round(y * device.scaleY + device.phaseY) - device.phaseY) / device.scaleY;
                // Keep an aligned origin only while the frame still fits inside the area.
                if (alignedX >= 0 && alignedX + width <= areaWidth) x = alignedX;
                if (alignedY >= 0 && alignedY + height <= areaHeight) y = alignedY;
            }
            return new Viewport(x, y, width, height,
                    width * device.scaleX / sourceWidth, height * device.scaleY / sourceHeight, false);
        }
        // A frame wider than the area gets a negative, centred origin. Example: source 1920, zoom
        // 2, scale 2 gives width 1920 in a 1000-wide area, so x is about -460.
        double width = sourceWidth * zoom / device.scaleX, height = sourceHeight * zoom / device.scaleY;
        // Explicit zoom is measured in device pixels; the centred origin snaps to the device pixel grid.
        double x = (Math.round((areaWidth - width) / 2d * device.scaleX + device.phaseX) - device.phaseX)
                / device.scaleX;
        double y = (Math.round((areaHeight - height) / 2d * device.scaleY + device.phaseY) - device.phaseY)
                / device.scaleY;
        return new Viewport(x, y, width, height,
                width * device.scaleX / sourceWidth, height * device.scaleY / sourceHeight, true);
    }

    /**
     * Fit mode returns 0x0; otherwise the logical size is rounded up, clamped between 1 and
     * Integer.MAX_VALUE. Example: 1001 source pixels at zoom 1 and scale 2 give 501.
     */
    static Dimension preferred(int sourceWidth, int sourceHeight, double zoom, Device device) {
        validateZoom(zoom);
        if (sourceWidth <= 0 || sourceHeight <= 0 || zoom == 0d) return new Dimension();
        return new Dimension(dimension(sourceWidth * zoom / device.scaleX),
                dimension(sourceHeight * zoom / device.scaleY));
    }

    static void draw(Graphics2D graphics, BufferedImage image, Viewport viewport) {
        if (viewport.width <= 0 || viewport.height <= 0) return;
        // Works on a copy so the interpolation hint does not leak into the caller's Graphics; the
        // copy is disposed in finally.
        Graphics2D target = (Graphics2D) graphics.create();
        try {
            target.setRenderingHint(RenderingHints.KEY_INTERPOLATION, viewport.interpolation());
            AffineTransform transform = AffineTransform.getTranslateInstance(viewport.x, viewport.y);
            // The scale uses the image's own pixel size, which need not match the source size
            // given to viewport.
            transform.scale(viewport.width / image.getWidth(), viewport.height / image.getHeight());
            target.drawImage(image, transform, null);
        } finally {
            target.dispose();
        }
    }

    static void validateZoom(double zoom) {
        // NaN and infinite zooms are rejected; 0 means fit, and any other zoom must lie within
        // [0.25, 4].
        if (!Double.isFinite(zoom) || zoom != 0d && (zoom < 0.25d || zoom > 4d))
            throw new IllegalArgumentException("Invalid screen zoom");
    }
    private static int dimension(double logical) {
        return (int) Math.max(1d, Math.min(Integer.MAX_VALUE, Math.ceil(logical)));
    }
    private static boolean positive(double value) { return Double.isFinite(value) && value > 0d; }
    /**
     * The result always lies in [0,1), including for negative inputs.
     */
    private static double phase(double value) { return value - Math.floor(value); }
    private static boolean near(double left, double right) { return Math.abs(left - right) < 1e-7d; }
    private static boolean integerZoom(double zoom) {
        // The zoom must be at least 1, so 0.5 never counts as an integer zoom.
        return zoom >= 1d && near(zoom, Math.rint(zoom));
    }
}
