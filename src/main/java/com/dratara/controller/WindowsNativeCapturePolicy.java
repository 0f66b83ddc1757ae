/*
 * Chooses which resolution variant of a captured screen image to send and scales it to the
 * requested picture quality. select keeps only BufferedImage variants that fit size caps, cover
 * the logical bounds and share their aspect ratio, then sizes each to the quality limits without
 * upscaling. The best Selection is kept by target pixel count, with source size and then width and
 * height breaking ties. fit then renders that selection to its target size. Bad variants are
 * skipped one by one, and an IOException is thrown only when none qualifies.
 */
package com.dratara.controller;

import com.dratara.p2p.RemoteFrameDimensions;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.io.IOException;
import java.util.List;

final class WindowsNativeCapturePolicy {
    /**
     * Caps for ordinary variants: at most 4096 per axis and 8,388,608 pixels in total.
     */
    static final int MAX_SOURCE_AXIS = 4096;
    static final long MAX_SOURCE_PIXELS = 8388608L;
    /**
     * Larger caps that apply only to a variant exactly the size of the logical bounds.
     */
    static final int MAX_LOGICAL_BASE_AXIS = 8192;
    static final long MAX_LOGICAL_BASE_PIXELS = 16777216L;
    /**
     * A variant list longer than this is rejected outright rather than scanned.
     */
    static final int MAX_VARIANTS = 16;

    record Selection(BufferedImage image, int width, int height, Rectangle logicalBounds) {
        /**
         * Validates the same rules select uses, so a Selection built elsewhere still cannot exceed
         * the caps or upscale its source.
         */
        Selection {
            if (image == null
                || logicalBounds == null
                || logicalBounds.width <= 0
                || logicalBounds.height <= 0
                || !permittedSource(image.getWidth(), image.getHeight(), logicalBounds)
                || !RemoteFrameDimensions.allowed(width, height)
                || width > image.getWidth()
                || height > image.getHeight()) throw new IllegalArgumentException(
                    "Invalid bounded capture selection");
            // Copies the caller's mutable Rectangle, and the accessor below copies again, so later
            // changes on either side never reach the record.
            logicalBounds = new Rectangle(logicalBounds);
        }

        public Rectangle logicalBounds() {
            return new Rectangle(logicalBounds);
        }
    }

    private WindowsNativeCapturePolicy() { }

    static Selection select(
        final MultiResolutionImage multiResolutionImage,
        final Rectangle logicalBounds,
        final RemotePictureQuality quality
    ) throws IOException {
        if (multiResolutionImage == null
            || quality == null
            || logicalBounds == null
            || logicalBounds.width <= 0
            || logicalBounds.height <= 0) throw new IOException("Invalid capture geometry");
        final List<Image> variants;
        try {
            // A RuntimeException from the image is reported as an IOException, like an empty or
            // oversized list.
            variants = multiResolutionImage.getResolutionVariants();
        } catch (final RuntimeException ignored) {
            throw new IOException("Invalid capture variants");
        }
        if (variants == null || variants.isEmpty() || variants.size() > MAX_VARIANTS)
            throw new IOException("Invalid capture variants");
        Selection best = null;
        for (var index = 0; index < variants.size(); index++) {
            final Image candidate;
            try {
                candidate = variants.get(index);
            } catch (final RuntimeException ignored) {
                continue;
            }
            if (!(candidate instanceof BufferedImage image)) continue;
            try {
                final var width = image.getWidth();
                final var height = image.getHeight();
                // A variant must be at least the logical size on both axes, so lower-resolution
                // variants are never chosen.
                if (!permittedSource(width, height, logicalBounds)
                    || width < logicalBounds.width
                    || height < logicalBounds.height
                    || !sameAspect(width, height, logicalBounds)) continue;
                // Ratio is capped at 1 so sources are only scaled down; a 3840x2160 variant with
                // quality 1920x1080 gives 0.5 and a 1920x1080 target.
                final var ratio = Math.min(
                    1d,
                    Math.min(
                        (double) quality.width / width,
                        (double) quality.height / height
                    )
                );
                // Rounding is clamped to at least 1 and at most both the source and the quality
                // size on each axis.
                final var targetWidth = Math.min(
                    width,
                    Math.min(
                        quality.width,
                        Math.max(1, (int) Math.round(width * ratio))
                    )
                );
                final var targetHeight = Math.min(
                    height,
                    Math.min(
                        quality.height,
                        Math.max(1, (int) Math.round(height * ratio))
                    )
                );
                if (!RemoteFrameDimensions.allowed(targetWidth, targetHeight)) continue;
                final var selection = new Selection(
                    image,
                    targetWidth,
                    targetHeight,
                    logicalBounds
                );
                // Selection's constructor can throw IllegalArgumentException; that and any other
                // RuntimeException drop only this variant.
                if (best == null || better(selection, best)) best = selection;
            } catch (final RuntimeException ignored) {
                // An unreadable or rejected variant is skipped.
            }
        }
        if (best == null) throw new IOException("No bounded capture variant");
        return best;
    }

    /**
     * Prefers more target pixels, then more source pixels, then greater source width, then greater
     * height; full ties keep the earlier variant.
     */
    private static boolean better(final Selection candidate, final Selection current) {
        final var candidateTargetPixels = (long) candidate.width * candidate.height;
        final var currentTargetPixels = (long) current.width * current.height;
        if (candidateTargetPixels != currentTargetPixels)
            return candidateTargetPixels > currentTargetPixels;
        final var candidateSourcePixels = (long) candidate.image.getWidth()
            * candidate.image.getHeight();
        final var currentSourcePixels = (long) current.image.getWidth()
            * current.image.getHeight();
        if (candidateSourcePixels != currentSourcePixels) {
            return candidateSourcePixels > currentSourcePixels;
        }
        if (candidate.image.getWidth() != current.image.getWidth())
            return candidate.image.getWidth() > current.image.getWidth();
        return candidate.image.getHeight() > current.image.getHeight();
    }

    private static boolean permittedSource(
        final int width,
        final int height,
        final Rectangle logicalBounds
    ) {
        // A variant that exactly matches the logical size may use the larger logical caps even
        // when it exceeds the ordinary source caps.
        return sourceAllowed(width, height)
            || width == logicalBounds.width
                && height == logicalBounds.height
                && width > 0
                && height > 0
                && width <= MAX_LOGICAL_BASE_AXIS
                && height <= MAX_LOGICAL_BASE_AXIS
                && (long) width * height <= MAX_LOGICAL_BASE_PIXELS;
    }

    private static boolean sameAspect(
        final int width,
        final int height,
        final Rectangle reference
    ) {
        // Cross-multiplied in long arithmetic with a slack of width plus height; for 1920x1080
        // bounds, 2881x1620 differs by 1080 and passes.
        return Math.abs((long) width * reference.height
            - (long) height * reference.width)
            <= reference.width + (long) reference.height;
    }

    private static boolean sourceAllowed(final int width, final int height) {
        return width > 0
            && height > 0
            && width <= MAX_SOURCE_AXIS
            && height <= MAX_SOURCE_AXIS
            && (long) width * height <= MAX_SOURCE_PIXELS;
    }

    /**
     * Returns the source itself when it is already the target size; otherwise it draws a
     * bicubic-scaled copy into an RGB image with no alpha channel.
     */
    static BufferedImage fit(final Selection selection) {
        if (selection == null) throw new IllegalArgumentException("Capture selection required");
        final var source = selection.image;
        if (source.getWidth() == selection.width
            && source.getHeight() == selection.height) return source;
        final var result = new BufferedImage(
            selection.width,
            selection.height,
            BufferedImage.TYPE_INT_RGB
        );
        final var graphics = result.createGraphics();
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC
            );
            graphics.drawImage(source, 0, 0, selection.width, selection.height, null);
        } finally {
            // The Graphics2D is disposed in finally so its resources are released even if drawing
            // throws.
            graphics.dispose();
        }
        return result;
    }
}
