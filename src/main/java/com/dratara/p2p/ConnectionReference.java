/*
 * Turns a 22-character token into a short hex reference built from its SHA-256 digest, or returns
 * "none" when the token does not have that form.
 */
package com.dratara.p2p;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Returns a short SHA-256-based reference for a 22-character token, or "none". */
public final class ConnectionReference {
  private ConnectionReference() { }

  public static String of(String sessionId) {
    // The token must be exactly 22 characters, each a letter, digit, '_' or '-'. Anything else,
    // including null, returns "none" and is never hashed.
    if (sessionId == null || !sessionId.matches("[A-Za-z0-9_-]{22}")) return "none";
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(sessionId.getBytes(StandardCharsets.US_ASCII));
      StringBuilder builder = new StringBuilder(24);
      // Uses the first 12 of the 32 digest bytes and writes each byte as two lowercase hex digits,
      // high nibble first, giving 24 characters.
      for (int index = 0; index < 12; index++) {
        builder.append(Character.forDigit((digest[index] >>> 4) & 0xf, 16))
            .append(Character.forDigit(digest[index] & 0xf, 16));
      }
      return builder.toString();
    } catch (NoSuchAlgorithmException error) {
      // Every Java platform must provide SHA-256, so this is treated as a broken runtime rather
      // than a bad input.
      throw new IllegalStateException(error);
    }
  }
}
