/*
 * Reads a remembered-session file of at most MAX_BLOB_BYTES without following a symbolic link at
 * the final path element. read opens the channel, lets readCaptured63 fill a buffer one byte
 * larger than the limit, and returns a trimmed copy. Every working buffer is zero-filled before
 * the call returns, and so is a result that was produced but not returned, and failures from
 * reading and closing are merged into one thrown exception.
 */
package com.dratara.controller;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;

/** Nofollow-only sentinel reader for the remembered-session record. */
final class WindowsSessionBlobInput63 {
  static final int MAX_BLOB_BYTES = 32768;

  private WindowsSessionBlobInput63() {}

  static byte[] read(Path input, int maxBytes) throws IOException {
    Objects.requireNonNull(input);
    // Only the exact bound is accepted, so the sentinel size that readCaptured63 checks always
    // matches.
    if (maxBytes != MAX_BLOB_BYTES) {
      throw new IllegalArgumentException("Exact remembered-session input bound required");
    }
    // The extra byte is the sentinel: a file longer than the limit fills all 32769 bytes without
    // reaching end of file and is rejected.
    byte[] bytes = new byte[MAX_BLOB_BYTES + 1];
    byte[] result = null;
    boolean returned = false;
    try {
      FileChannel channel = null;
      Throwable failure = null;
      try {
        channel = FileChannel.open(input, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
        result = readCaptured63(channel, bytes);
      } catch (IOException | RuntimeException | Error exception) {
        failure = exception;
      }
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException | RuntimeException | Error closeFailure) {
          // An Error from close takes precedence over a non-Error failure.
          if (failure == null) {
            failure = closeFailure;
          } else if (closeFailure instanceof Error && !(failure instanceof Error)) {
            closeFailure.addSuppressed(failure);
            failure = closeFailure;
          } else if (closeFailure != failure) {
            failure.addSuppressed(closeFailure);
          }
        }
      }
      // Reached with a non-null result only when closing failed, and the finally block then wipes
      // that result.
      if (failure != null) {
        throw asIOException(failure);
      }
      returned = true;
      return result;
    } finally {
      Arrays.fill(bytes, (byte) 0);
      if (!returned && result != null) Arrays.fill(result, (byte) 0);
    }
  }

  /**
   * Reads until end of file or until the buffer is full, and accepts 1 to 32768 bytes that end in
   * end of file; e.g. a 32768-byte file fills all but the sentinel, the next read returns -1, and
   * the file is accepted.
   */
  static byte[] readCaptured63(FileChannel channel, byte[] bytes) throws IOException {
    try {
      Objects.requireNonNull(channel);
      Objects.requireNonNull(bytes);
      if (bytes.length != MAX_BLOB_BYTES + 1) {
        throw new IllegalArgumentException("Exact remembered-session sentinel required");
      }
      var buffer = ByteBuffer.wrap(bytes);
      boolean endOfFile = false;
      while (buffer.hasRemaining()) {
        final int read = channel.read(buffer);
        if (read < 0) {
          endOfFile = true;
          break;
        }
        // A zero-byte read with space left is treated as a failure instead of retrying, so the
        // loop can never spin.
        if (read == 0) {
          throw new IOException("The remembered account session could not be read");
        }
      }
      final int length = buffer.position();
      // Rejects an empty file and a full sentinel buffer alike.
      if (!endOfFile || length == 0 || length > MAX_BLOB_BYTES) {
        throw new IOException("The remembered account session is invalid");
      }
      return Arrays.copyOf(bytes, length);
    } finally {
      if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }
  }

  /**
   * Passes IOException through as the return value and rethrows unchecked exceptions and errors
   * unchanged.
   */
  private static IOException asIOException(Throwable throwable) {
    if (throwable instanceof IOException io) return io;
    if (throwable instanceof RuntimeException runtime) throw runtime;
    if (throwable instanceof Error error) throw error;
    return new IOException("The remembered account session could not be read", throwable);
  }
}
