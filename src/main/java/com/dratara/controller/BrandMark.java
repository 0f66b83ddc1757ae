/*
 * Supplies the bundled logo as Swing icons that stay sharp on scaled displays. The image is read
 * once when the class initializes and then scaled per request into a multi-resolution icon.
 */
package com.dratara.controller;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

final class BrandMark {
    /**
     * A missing or too small resource throws during class initialization, so the first use of the
     * class fails with ExceptionInInitializerError.
     */
    private static final BufferedImage SOURCE = load();

    private static BufferedImage load() {
        try (InputStream in = BrandMark.class.getResourceAsStream("/fronts-support-icon.png")) {
            if (in == null) throw new IllegalStateException("Front Support logo resource missing");
            BufferedImage image = ImageIO.read(in);
            // Only width is checked; the image is later drawn into a square, so a non-square
            // source is stretched.
            if (image == null || image.getWidth() < 256) {
                throw new IllegalStateException("Front Support logo must be high resolution");
            }
            return image;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load Front Support logo", failure);
        }
    }

    static ImageIcon icon(int logicalSize) {
        if (logicalSize < 1 || logicalSize > 256) {
            throw new IllegalArgumentException("Invalid brand icon size");
        }
        Image[] variants = new Image[3];
        for (int scale = 1; scale <= 3; scale++) {
            // For logicalSize 32 this gives edges 32, 64 and 96; the bound of 256 caps the largest
            // at 768, so multiplyExact cannot overflow.
            int edge = Math.multiplyExact(logicalSize, scale);
            BufferedImage image = new BufferedImage(edge, edge, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(SOURCE, 0, 0, edge, edge, null);
            } finally {
                g.dispose();
            }
            variants[scale - 1] = image;
        }
        // Holding 1x, 2x and 3x variants lets Swing pick the one nearest the display's scale.
        return new ImageIcon(new BaseMultiResolutionImage(variants));
    }
}
