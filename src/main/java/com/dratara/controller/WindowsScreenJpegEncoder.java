/*
 * Encodes a captured frame to JPEG bytes, never returning more than a byte budget and never
 * returning output whose frame header disagrees with the image. encode first checks the image
 * geometry and budget. For CLARITY on opaque three-component images it tries a pass that forces
 * every component's sampling factors to 1, and if that pass yields nothing or fails, it encodes
 * again with the writer's default metadata. Each attempt takes a fresh writer from a Writers
 * source, writes into an in-memory BoundedOutput that throws once the budget would be passed, then
 * parses the JPEG header before handing the bytes back.
 */
package com.dratara.controller;

import com.dratara.p2p.RemoteFrameDimensions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStreamImpl;

import org.w3c.dom.Node;

/** Always-bounded JPEG encoding for captured screen frames. */
final class WindowsScreenJpegEncoder {
  /**
   * Largest budget any caller may request; encode rejects a larger maxBytes.
   */
  static final int MAX_BYTES = 4194279;
  private static final String JPEG_TREE = "javax_imageio_jpeg_image_1.0";

  /**
   * Returns the first JPEG writer ImageIO has registered on each call, or throws when none is
   * registered.
   */
  private static final Writers DEFAULT = () -> {
    var writers = ImageIO.getImageWritersByFormatName("jpeg");
    if (!writers.hasNext()) throw new IOException("JPEG writer unavailable");
    return writers.next();
  };

  private WindowsScreenJpegEncoder() {
  }

  static byte[] encode(BufferedImage image, RemotePictureQuality quality) throws IOException {
    return encode(image, quality, DEFAULT, MAX_BYTES);
  }

  /**
   * The uniform-sampling attempt signals refusal with null, so only the final default attempt can
   * end the call with an exception.
   */
  static byte[] encode(
      BufferedImage image, RemotePictureQuality quality, Writers writers, int maxBytes)
      throws IOException {
    validate(image);
    Objects.requireNonNull(quality);
    Objects.requireNonNull(writers);
    if (maxBytes <= 0 || maxBytes > MAX_BYTES) {
      throw new IllegalArgumentException("Invalid JPEG byte budget");
    }
    // Uniform sampling is tried only for three colour components without alpha, because attempt
    // insists on exactly three componentSpec nodes and three frame components.
    if (quality == RemotePictureQuality.CLARITY
        && !image.getColorModel().hasAlpha()
        && image.getColorModel().getNumColorComponents() == 3) {
      // Any failure of the uniform pass, including the budget being exceeded, is swallowed so that
      // the default encoding still gets its chance.
      try {
        var encoded = attempt(image, quality.jpeg, writers, maxBytes, true);
        if (encoded != null) return encoded;
      } catch (IOException | UnsupportedOperationException | IllegalArgumentException ignored) {
      }
    }
    var encoded = attempt(image, quality.jpeg, writers, maxBytes, false);
    if (encoded == null) throw new IOException("Bounded JPEG result unavailable");
    return encoded;
  }

  /** Opaque JPEG path with an explicit compression quality. */
  static byte[] encodeLegacy(BufferedImage image, float quality) throws IOException {
    // Quality must lie in 0..1, the range setCompressionQuality accepts; this path never alters
    // the sampling metadata.
    validate(image);
    if (!Float.isFinite(quality) || quality < 0 || quality > 1) {
      throw new IllegalArgumentException("Invalid JPEG quality");
    }
    return attempt(image, quality, DEFAULT, MAX_BYTES, false);
  }

  private static byte[] attempt(
      BufferedImage image, float compressionQuality, Writers writers, int maxBytes, boolean uniformSampling)
      throws IOException {
    var writer = writers.first();
    if (writer == null) throw new IOException("JPEG writer unavailable");
    // try-with-resources closes the bounded stream first, and the finally block then disposes the
    // writer, so every writer handed out is released even when write throws.
    try (var output = new BoundedOutput(maxBytes)) {
      writer.setOutput(output);
      var param = writer.getDefaultWriteParam();
      // The quality is applied only when the writer supports compression; otherwise the writer's
      // defaults stand.
      if (param.canWriteCompressed()) {
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(compressionQuality);
      }
      IIOMetadata metadata = null;
      // A metadata state that cannot be edited, or that uses a different native format, yields
      // null rather than an error, letting encode fall back.
      if (uniformSampling) {
        metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
        if (metadata == null || metadata.isReadOnly()
            || !JPEG_TREE.equals(metadata.getNativeMetadataFormatName())) {
          return null;
        }
        var tree = metadata.getAsTree(JPEG_TREE);
        var sof = find(tree, "sof");
        if (sof == null) return null;
        int components = 0;
        // Only the direct children of the sof node are visited; each componentSpec gets H and V
        // factors of "1", and a missing attribute abandons the attempt.
        for (var node = sof.getFirstChild(); node != null; node = node.getNextSibling()) {
          if ("componentSpec".equals(node.getNodeName())) {
            var h = node.getAttributes().getNamedItem("HsamplingFactor");
            var v = node.getAttributes().getNamedItem("VsamplingFactor");
            if (h == null || v == null) return null;
            h.setNodeValue("1");
            v.setNodeValue("1");
            components++;
          }
        }
        if (components != 3) return null;
        // The edited tree must be written back, because changes to the node returned by getAsTree
        // do not reach the metadata on their own.
        metadata.setFromTree(JPEG_TREE, tree);
      }
      writer.write(null, new IIOImage(image, null, metadata), param);
      var encoded = output.bytes();
      // A bad header on the uniform pass is treated like a refusal, while on the default pass it
      // is an error.
      if (!validHeader(encoded, image.getWidth(), image.getHeight(), uniformSampling)) {
        if (uniformSampling) return null;
        throw new IOException("Invalid bounded JPEG result");
      }
      return encoded;
    } finally {
      writer.dispose();
    }
  }

  /**
   * Depth-first search that returns the first node with the given name, the node itself included,
   * or null.
   */
  private static Node find(Node node, String name) {
    if (name.equals(node.getNodeName())) return node;
    for (var child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      var found = find(child, name);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Walks the marker segments from the start of the data, requires the first frame header it finds
   * to have 8-bit precision, the expected width and height, and a consistent length, and returns
   * false on any malformed or truncated input.
   */
  private static boolean validHeader(byte[] jpeg, int width, int height, boolean uniform) {
    if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return false;
    int offset = 2;
    // offset sits on the 0xff that begins each marker; fill 0xff bytes after it are skipped before
    // the marker code is read.
    while (offset + 3 < jpeg.length) {
      if ((jpeg[offset++] & 0xff) != 0xff) return false;
      while (offset < jpeg.length && (jpeg[offset] & 0xff) == 0xff) offset++;
      // Makes sure the marker byte and both length bytes exist before they are read.
      if (offset + 2 >= jpeg.length) return false;
      int marker = jpeg[offset++] & 0xff;
      // Reaching either of these markers before a frame header counts as failure.
      if (marker == 0xda || marker == 0xd9) return false;
      // The big-endian length includes its own two bytes, so it must be at least 2 and must fit in
      // what remains from offset.
      int length = ((jpeg[offset] & 0xff) << 8) | (jpeg[offset + 1] & 0xff);
      if (length < 2 || length > jpeg.length - offset) return false;
      // Frame header layout from offset: length(2), precision(1), height(2), width(2), count(1),
      // then 3 bytes per component.
      if (marker == 0xc0 || marker == 0xc1 || marker == 0xc2) {
        if (length < 8 || (jpeg[offset + 2] & 0xff) != 8) return false;
        int h = ((jpeg[offset + 3] & 0xff) << 8) | (jpeg[offset + 4] & 0xff);
        int w = ((jpeg[offset + 5] & 0xff) << 8) | (jpeg[offset + 6] & 0xff);
        int count = jpeg[offset + 7] & 0xff;
        // For three components the length must be exactly 8 + 3 * 3 = 17.
        if (w != width || h != height || count == 0 || length != 8 + count * 3) return false;
        if (uniform) {
          if (count != 3) return false;
          // Byte offset + 9 + i * 3 is component i's packed sampling byte, and 0x11 means
          // horizontal and vertical factor 1, matching what attempt wrote.
          for (int i = 0; i < 3; i++) if ((jpeg[offset + 9 + i * 3] & 0xff) != 0x11) return false;
        }
        return true;
      }
      // Skips the whole segment, since length already counts the two length bytes the offset sits
      // on.
      offset += length;
    }
    return false;
  }

  private static void validate(BufferedImage image) {
    Objects.requireNonNull(image);
    if (!RemoteFrameDimensions.allowed(image.getWidth(), image.getHeight())) {
      throw new IllegalArgumentException("JPEG geometry exceeds receiver budget");
    }
  }

  interface Writers {
    ImageWriter first() throws IOException;
  }

  /**
   * In-memory image output stream whose size and position never pass limit; length records the
   * furthest byte written, so seeking back and rewriting does not shrink it.
   */
  private static final class BoundedOutput extends ImageOutputStreamImpl {
    private final int limit;
    private byte[] data;
    private int length;

    BoundedOutput(int limit) {
      this.limit = limit;
      // The initial buffer never exceeds the limit, so small budgets allocate only that much.
      data = new byte[Math.min(160_000, limit)];
    }

    /**
     * Throws before any array copy when offset passes the limit, then grows by doubling capped at
     * limit; e.g. with 160000 bytes held, writing byte 160001 grows the array to 320000.
     */
    private void capacity(long offset) throws IOException {
      checkClosed();
      if (offset < 0 || offset > limit) {
        throw new IOException("Encoded frame exceeds bounded transport limit");
      }
      int required = (int) offset;
      if (required > data.length) {
        data = Arrays.copyOf(data, Math.min(limit, Math.max(required, data.length * 2)));
      }
    }

    @Override
    public void write(int value) throws IOException {
      // Checks room for one more byte before storing it, so an overflowing write leaves the data
      // untouched.
      capacity(streamPos + 1);
      data[(int) streamPos++] = (byte) value;
      length = Math.max(length, (int) streamPos);
      bitOffset = 0;
    }

    @Override
    public void write(byte[] source, int offset, int value) throws IOException {
      // Rejects a bad source range before capacity is checked or anything is copied.
      Objects.checkFromIndexSize(offset, value, source.length);
      capacity(streamPos + value);
      System.arraycopy(source, offset, data, (int) streamPos, value);
      streamPos += value;
      length = Math.max(length, (int) streamPos);
      bitOffset = 0;
    }

    @Override
    public int read() throws IOException {
      checkClosed();
      bitOffset = 0;
      // Reads stop at length, the highest byte written, not at the end of the array.
      return streamPos >= length ? -1 : data[(int) streamPos++] & 0xff;
    }

    @Override
    public int read(byte[] target, int offset, int value) throws IOException {
      checkClosed();
      Objects.checkFromIndexSize(offset, value, target.length);
      bitOffset = 0;
      // A zero-length read returns 0 even at the end of the stream, as the read contract requires.
      if (value == 0) return 0;
      if (streamPos >= length) return -1;
      int count = (int) Math.min(value, length - streamPos);
      System.arraycopy(data, (int) streamPos, target, offset, count);
      streamPos += count;
      return count;
    }

    @Override
    public void seek(long offset) throws IOException {
      // Positions past the budget are refused at once instead of at the next write.
      if (offset < 0 || offset > limit) {
        throw new IOException("JPEG output position exceeds budget");
      }
      super.seek(offset);
    }

    @Override
    public long length() {
      return length;
    }

    byte[] bytes() throws IOException {
      checkClosed();
      // Copies only the written prefix and must be called before close, which drops the buffer.
      return Arrays.copyOf(data, length);
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        // Dropping the array releases the buffer even if super.close throws.
        data = null;
      }
    }
  }
}
