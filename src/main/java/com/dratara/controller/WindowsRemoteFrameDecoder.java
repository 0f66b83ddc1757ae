/*
 * Decodes an image from bytes, returning null rather than throwing when the input is empty or over
 * 8 MiB, no reader recognizes it, or the dimensions are not allowed or differ after decoding. The
 * one-argument decode uses the first ImageIO reader for the stream, and Readers lets a caller
 * supply that lookup.
 */
package com.dratara.controller;

import com.dratara.p2p.RemoteFrameDimensions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Bounded, strict decoding of an untrusted remote frame image. */
final class WindowsRemoteFrameDecoder {
  private WindowsRemoteFrameDecoder() {}

  static BufferedImage decode(byte[] png) throws IOException {
    return decode(
        png,
        input -> {
          Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
          return readers.hasNext() ? readers.next() : null;
        });
  }

  /**
   * Picks the reader for a stream, or returns null when none fits.
   */
  interface Readers {
    ImageReader first(ImageInputStream input) throws IOException;
  }

  static BufferedImage decode(byte[] png, Readers readers) throws IOException {
    Objects.requireNonNull(readers);
    if (png == null || png.length == 0 || png.length > 8_388_608) {
      return null;
    }
    try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(png))) {
      ImageReader reader = readers.first(input);
      if (reader == null) return null;
      try {
        // Seek-forward-only, and metadata is ignored.
        reader.setInput(input, true, true);
        // The header size is checked before read allocates pixels for the image.
        int width = reader.getWidth(0);
        int height = reader.getHeight(0);
        if (!RemoteFrameDimensions.allowed(width, height)) return null;
        BufferedImage image = reader.read(0);
        if (image == null) return null;
        if (image.getWidth() != width
            || image.getHeight() != height
            || !RemoteFrameDimensions.allowed(image.getWidth(), image.getHeight())) {
          // Releases the rejected image's resources.
          image.flush();
          return null;
        }
        return image;
      } finally {
        // Runs even when reading throws. The reader's IOExceptions still reach the caller, and
        // try-with-resources closes the stream.
        reader.dispose();
      }
    }
  }
}
