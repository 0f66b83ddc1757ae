/*
 * Checks the JSON-like maps of a host assignment challenge, the proof request that answers it, and
 * a rejection body, and builds the canonical text of a challenge. Each check first requires an
 * exact key set and protocol 1, then reads fields through the shared `text` and `number` readers.
 * Any mismatch, wrong type, bad encoding or time outside the allowed window throws the same
 * `IOException` from `held()`, so callers cannot tell which rule failed.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Original assignment-proof wire boundaries. Contains no transport, store, or UI state. */
final class WindowsExistingGuestWire63 {
  private WindowsExistingGuestWire63() {}

  /**
   * Requires purpose BOOTSTRAP, a nine-digit device id, and device, identity and credential hashes
   * equal to the caller's values. It then requires `issuedAt <= observed < expiresAt` with a
   * lifetime of at most 60,000. For example, issued 1,000 and expires 61,000 passes, but expires
   * 61,001 fails.
   */
  static void requireChallenge(
      Map<String, Object> challenge,
      String deviceId,
      String identityKeyHash,
      String credentialHash,
      long observed)
      throws IOException {
    exact(challenge, "protocol", "purpose", "challengeId", "deviceId", "nonce", "identityKeyHash",
        "credentialHash", "authorizationVersion", "issuedAt", "expiresAt");
    one(challenge);
    if (!"BOOTSTRAP".equals(text(challenge, "purpose"))
        || !deviceId.matches("[0-9]{9}")
        || !deviceId.equals(text(challenge, "deviceId"))
        || !identityKeyHash.equals(text(challenge, "identityKeyHash"))
        || !credentialHash.equals(text(challenge, "credentialHash"))) {
      throw held();
    }
    // The challenge id must be a UUID in canonical form, and the nonce and both hashes must each
    // decode to exactly 32 bytes.
    uuid(text(challenge, "challengeId"));
    encoded(text(challenge, "nonce"), 32);
    encoded(identityKeyHash, 32);
    encoded(credentialHash, 32);
    long issued = number(challenge, "issuedAt");
    long expires = number(challenge, "expiresAt");
    long version = number(challenge, "authorizationVersion");
    if (observed < 1L || issued < 1L || version < 1L || issued > observed
        || expires <= observed || expires <= issued || expires - issued > 60_000L) {
      throw held();
    }
  }

  /**
   * Does not check the key set or protocol itself. It reads each field through `text` or `number`,
   * so a missing or mistyped field still throws, and it joins the fields in a fixed order, ending
   * with a blank line.
   */
  static String canonical(Map<String, Object> challenge) throws IOException {
    return "FRONT-SUPPORT-HOST-ASSIGNMENT/1\nBOOTSTRAP\n"
        + text(challenge, "deviceId") + "\n" + text(challenge, "challengeId") + "\n"
        + text(challenge, "nonce") + "\n" + text(challenge, "identityKeyHash") + "\n"
        + text(challenge, "credentialHash") + "\n" + number(challenge, "authorizationVersion")
        + "\n" + number(challenge, "issuedAt") + "\n" + number(challenge, "expiresAt") + "\n\n";
  }

  /**
   * The request must echo the challenge's four identifiers and authorization version. Its
   * `observedAt` must lie in `[issuedAt, expiresAt)`, and the caller's `observed` time must be at
   * or after `observedAt` and still before `expiresAt`.
   */
  static void requireProof(
      Map<String, Object> request, Map<String, Object> challenge, long observed)
      throws IOException {
    exact(request, "protocol", "deviceId", "challengeId", "identityKeyHash", "credentialHash",
        "authorizationVersion", "observedAt", "outcome", "assignmentRecovery");
    one(request);
    for (String name : new String[] {"deviceId", "challengeId", "identityKeyHash", "credentialHash"}) {
      if (!text(challenge, name).equals(text(request, name))) {
        throw held();
      }
    }
    long observedAt = number(request, "observedAt");
    long issued = number(challenge, "issuedAt");
    long expires = number(challenge, "expiresAt");
    if (number(request, "authorizationVersion") != number(challenge, "authorizationVersion")
        || observedAt < issued || observedAt >= expires || observed < observedAt || observed >= expires
        || !"ORIGINAL_HOST_IDENTITY_VERIFIED".equals(text(request, "outcome"))
        || !"UNVERIFIED".equals(text(request, "assignmentRecovery"))) {
      throw held();
    }
  }

  static String text(Map<String, Object> object, String name) throws IOException {
    // Rejects a missing or non-string value, a value longer than 16,384 chars, and a value
    // containing a NUL char.
    if (!(object.get(name) instanceof String value) || value.length() > 16_384 || value.indexOf(0) >= 0) {
      throw held();
    }
    return value;
  }

  static long number(Map<String, Object> object, String name) throws IOException {
    Object value = object.get(name);
    // Only boxed `Long` or `Integer` pass, so a parsed `1.0` (`Double`) is rejected even when it
    // is whole.
    if (!(value instanceof Long) && !(value instanceof Integer)) {
      throw held();
    }
    return ((Number) value).longValue();
  }

  /** Returns only a fixed public rejection code that matches the status. */
  static String requireNormalRejection63(Map<String, Object> body, int status) throws IOException {
    exact(body, "error", "message");
    String error = text(body, "error");
    String message = text(body, "message");
    // The message must be non-blank, a single line and at most 4,096 chars, and the error code
    // must be the one paired with the status. For example, 429 accepts only
    // `host_assignment_proof_budget`, and any status not listed always fails.
    if (message.isBlank() || message.length() > 4_096 || message.indexOf('\r') >= 0 || message.indexOf('\n') >= 0
        || !((status == 400 && "invalid_host_assignment_proof".equals(error))
        || (status == 401 && "host_assignment_proof_rejected".equals(error))
        || (status == 404 && "not_found".equals(error))
        || (status == 429 && "host_assignment_proof_budget".equals(error))
        || (status == 503 && "host_assignment_update_required".equals(error)))) {
      throw held();
    }
    return error;
  }

  private static void exact(Map<String, Object> value, String... names) throws IOException {
    // Set equality means an extra key fails just as a missing one does, and a null map is
    // rejected.
    if (value == null || !value.keySet().equals(Set.of(names))) {
      throw held();
    }
  }

  private static void one(Map<String, Object> value) throws IOException {
    if (number(value, "protocol") != 1L) {
      throw held();
    }
  }

  private static void uuid(String value) throws IOException {
    try {
      // The round trip rejects accepted but non-canonical forms such as uppercase hex, because
      // `UUID.toString` writes lowercase.
      if (!UUID.fromString(value).toString().equals(value)) {
        throw held();
      }
    } catch (IllegalArgumentException e) {
      throw held();
    }
  }

  private static void encoded(String value, int byteCount) throws IOException {
    try {
      byte[] decoded = Base64.getUrlDecoder().decode(value);
      // Decodes URL-safe Base64 and re-encodes it without padding, so padded or otherwise
      // non-canonical text fails. For 32 bytes the only accepted form is 43 chars.
      if (decoded.length != byteCount
          || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value)) {
        throw held();
      }
    } catch (IllegalArgumentException e) {
      throw held();
    }
  }

  private static IOException held() {
    return new IOException("Original existing Host identity data is unavailable");
  }
}
