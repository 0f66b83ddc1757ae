/*
 * Checks a signed release-manifest envelope before its artifact is used, and re-checks the result
 * later on request. verify decodes a size-bounded JSON envelope, base64url-decodes the payload and
 * signature, and requires the payload to repeat the envelope's key id. It then fetches that key
 * from TrustedKeys and verifies an Ed25519 signature over a fixed domain prefix followed by the
 * payload bytes. Only after that does it validate the remaining fields and build a
 * VerifiedManifest. requireCurrent reads the build floor and clock from the suppliers and
 * re-fetches the key on every call, so a manifest can pass at verification and fail later. Every
 * rejection is a VerificationException carrying a Failure category.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

public final class ReleaseManifestVerifier {
  /**
   * Must exceed the base64url text of a full 8 KiB payload (10923 characters) plus the other
   * envelope fields, or maximum-size payloads could never arrive.
   */
  public static final int MAX_ENVELOPE_BYTES = 12 * 1024;
  public static final int MAX_PAYLOAD_BYTES = 8 * 1024;
  /**
   * 2 GiB; bounds both Policy.maxArtifactBytes and a manifest's artifactSize.
   */
  public static final long MAX_ARTIFACT_BYTES = 2L * 1024 * 1024 * 1024;
  /**
   * 604800 seconds; expiresAt - issuedAt may equal this, so issuedAt 1000 allows expiresAt up to
   * 605800 and no further.
   */
  public static final long MAX_VALIDITY_SECONDS = 7L * 24 * 60 * 60;

  private static final long MAX_EPOCH_SECONDS = 253402300799L;
  /**
   * Prepended to the payload in the signature input, so a signature made over the bare payload
   * bytes does not verify here.
   */
  private static final byte[] SIGNATURE_DOMAIN =
      "Front Support release manifest v1\n".getBytes(StandardCharsets.US_ASCII);
  /**
   * object() demands exactly these keys, so an extra or missing key is INVALID_MANIFEST.
   */
  private static final String[] ENVELOPE_FIELDS =
      {"schemaVersion", "algorithm", "keyId", "payload", "signature"};
  private static final String[] PAYLOAD_FIELDS = {
    "schemaVersion", "keyId", "platform", "packageId", "architecture", "channel", "build",
    "version", "artifactUrl", "artifactSize", "sha256", "issuedAt", "expiresAt"
  };

  public enum Failure {
    UNAVAILABLE,
    INVALID_MANIFEST,
    INVALID_SIGNATURE,
    POLICY_DENIED,
    INVALID_ARTIFACT,
    CANCELLED
  }

  /**
   * Its message carries only the Failure name, never manifest content.
   */
  public static final class VerificationException extends IOException {
    private static final long serialVersionUID = 1L;
    public final Failure failure;

    VerificationException(Failure failure) {
      super("Front Support release verification: " + failure.name());
      this.failure = failure;
    }
  }

  /**
   * currentKey rejects any result that is null, not 44 bytes long, or whose publicKeyId differs
   * from the requested id; thrown exceptions also become UNAVAILABLE.
   */
  @FunctionalInterface
  public interface TrustedKeys {
    /** Returns the exact currently trusted X.509 SubjectPublicKeyInfo bytes. */
    byte[] publicKey(String keyId) throws IOException;
  }

  public static final class Policy {
    public final String platform;
    public final String packageId;
    public final String architecture;
    public final String channel;
    public final long maxArtifactBytes;

    public Policy(
        String platform,
        String packageId,
        String architecture,
        String channel,
        long maxArtifactBytes) {
      // Examples: architecture "x86_64" passes; channel "Beta" fails because the first character
      // must be a lowercase letter.
      if ((!"WINDOWS".equals(platform) && !"ANDROID".equals(platform))
          || !identifier(packageId, 128)
          || architecture == null
          || !architecture.matches("[A-Za-z0-9_-]{1,32}")
          || channel == null
          || !channel.matches("[a-z][a-z0-9_-]{0,31}")
          || maxArtifactBytes < 1
          || maxArtifactBytes > MAX_ARTIFACT_BYTES) {
        throw new IllegalArgumentException("Invalid release verification policy");
      }
      this.platform = platform;
      this.packageId = packageId;
      this.architecture = architecture;
      this.channel = channel;
      this.maxArtifactBytes = maxArtifactBytes;
    }
  }

  public static final class VerifiedManifest {
    public final String keyId;
    public final String platform;
    public final String packageId;
    public final String architecture;
    public final String channel;
    public final String version;
    public final String sha256;
    public final int build;
    public final URI artifactUrl;
    public final long artifactSize;
    public final long issuedAt;
    public final long expiresAt;
    /**
     * requireCurrent compares this by identity, so a manifest from another verifier instance is
     * POLICY_DENIED.
     */
    private final ReleaseManifestVerifier owner;
    private final byte[] publicKeyBytes;

    /**
     * platform, packageId, architecture and channel are only length- and ASCII-checked here;
     * requireCurrent then matches them exactly against the Policy. build is already range-limited
     * to Integer.MAX_VALUE, so toIntExact cannot overflow.
     */
    private VerifiedManifest(
        ReleaseManifestVerifier owner,
        byte[] publicKeyBytes,
        Map<String, Object> data,
        URI artifactUrl)
        throws IOException {
      this.owner = owner;
      this.publicKeyBytes = publicKeyBytes.clone();
      keyId = string(data, "keyId", 64);
      platform = string(data, "platform", 16);
      packageId = string(data, "packageId", 128);
      architecture = string(data, "architecture", 32);
      channel = string(data, "channel", 32);
      version = string(data, "version", 32);
      build = Math.toIntExact(integer(data, "build", 1, Integer.MAX_VALUE));
      artifactSize = integer(data, "artifactSize", 1, MAX_ARTIFACT_BYTES);
      sha256 = string(data, "sha256", 64);
      issuedAt = integer(data, "issuedAt", 1, MAX_EPOCH_SECONDS);
      expiresAt = integer(data, "expiresAt", 1, MAX_EPOCH_SECONDS);
      this.artifactUrl = artifactUrl;
    }
  }

  private final Policy policy;
  private final TrustedKeys trustedKeys;
  /**
   * The manifest's build must be strictly greater: floor 41 accepts build 42 and denies 41.
   */
  private final IntSupplier acceptedBuildFloor;
  private final LongSupplier epochSeconds;

  public ReleaseManifestVerifier(
      Policy policy,
      TrustedKeys trustedKeys,
      IntSupplier acceptedBuildFloor,
      LongSupplier epochSeconds) {
    if (policy == null || trustedKeys == null || acceptedBuildFloor == null
        || epochSeconds == null) {
      throw new IllegalArgumentException("Explicit release trust, policy and state are required");
    }
    this.policy = policy;
    this.trustedKeys = trustedKeys;
    this.acceptedBuildFloor = acceptedBuildFloor;
    this.epochSeconds = epochSeconds;
  }

  /** Verifies and freshness-checks a signed envelope. Zeroizes its working copy of the input. */
  public VerifiedManifest verify(byte[] envelopeBytes) throws IOException {
    if (envelopeBytes == null || envelopeBytes.length == 0
        || envelopeBytes.length > MAX_ENVELOPE_BYTES) {
      throw failure(Failure.INVALID_MANIFEST);
    }
    // Working on a copy lets the finally block zero it without altering the caller's array.
    byte[] input = envelopeBytes.clone();
    try {
      Map<String, Object> envelope = object(input, MAX_ENVELOPE_BYTES, ENVELOPE_FIELDS);
      if (integer(envelope, "schemaVersion", 1, 1) != 1
          || !"Ed25519".equals(string(envelope, "algorithm", 16))) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      String keyId = string(envelope, "keyId", 64);
      if (!hex(keyId)) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      // 10923 is the unpadded base64url length of 8192 bytes: 2730 full groups give 10920
      // characters, and the last 2 bytes add 3.
      byte[] payloadBytes = decoded(string(envelope, "payload", 10923), MAX_PAYLOAD_BYTES);
      // 86 is the unpadded length of 64 bytes (84 + 2); the exact-length check below also rejects
      // shorter signatures.
      byte[] signature = decoded(string(envelope, "signature", 86), 64);
      if (signature.length != 64) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      Map<String, Object> payload =
          object(payloadBytes, MAX_PAYLOAD_BYTES, PAYLOAD_FIELDS);
      // The signed payload must repeat the envelope's key id.
      if (integer(payload, "schemaVersion", 1, 1) != 1
          || !keyId.equals(string(payload, "keyId", 64))) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      // The key is resolved before the signature check, so a failing key source reports
      // UNAVAILABLE rather than INVALID_SIGNATURE.
      byte[] publicKey = currentKey(keyId);
      PublicKey key = ed25519(publicKey);
      try {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(SIGNATURE_DOMAIN);
        verifier.update(payloadBytes);
        if (!verifier.verify(signature)) {
          throw failure(Failure.INVALID_SIGNATURE);
        }
      } catch (NoSuchAlgorithmException e) {
        throw failure(Failure.UNAVAILABLE);
      } catch (GeneralSecurityException e) {
        throw failure(Failure.INVALID_SIGNATURE);
      }
      // These fields are checked only once the signature holds. "1.20.3" passes; "01.2.3" and
      // "10000.0.0" fail, since each part has no leading zero and at most four digits.
      String version = string(payload, "version", 32);
      String sha256 = string(payload, "sha256", 64);
      if (!version.matches("(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})")
          || !hex(sha256)) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      URI artifactUrl = approvedUrl(string(payload, "artifactUrl", 2048));
      VerifiedManifest verified = new VerifiedManifest(this, publicKey, payload, artifactUrl);
      // Policy and freshness checks run as the last step of verify, so no manifest is returned
      // without them.
      requireCurrent(verified);
      return verified;
    } finally {
      Arrays.fill(input, (byte) 0);
    }
  }

  /** Re-checks policy, supplier state and the trusted key for an already verified manifest. */
  void requireCurrent(VerifiedManifest manifest) throws IOException {
    if (manifest == null || manifest.owner != this) {
      throw failure(Failure.POLICY_DENIED);
    }
    int currentBuild;
    long now;
    try {
      currentBuild = acceptedBuildFloor.getAsInt();
      now = epochSeconds.getAsLong();
    } catch (RuntimeException e) {
      throw failure(Failure.UNAVAILABLE);
    }
    if (currentBuild < 0 || now < 1 || now > MAX_EPOCH_SECONDS) {
      throw failure(Failure.UNAVAILABLE);
    }
    if (!policy.platform.equals(manifest.platform)
        || !policy.packageId.equals(manifest.packageId)
        || !policy.architecture.equals(manifest.architecture)
        || !policy.channel.equals(manifest.channel)
        || manifest.build <= currentBuild
        || manifest.artifactSize > policy.maxArtifactBytes
        || manifest.expiresAt <= manifest.issuedAt
        || manifest.expiresAt - manifest.issuedAt > MAX_VALIDITY_SECONDS
        || manifest.issuedAt > now
        || now >= manifest.expiresAt) {
      throw failure(Failure.POLICY_DENIED);
    }
    // Re-fetching means a key the source no longer returns makes an earlier manifest fail here
    // with UNAVAILABLE.
    if (!MessageDigest.isEqual(currentKey(manifest.keyId), manifest.publicKeyBytes)) {
      throw failure(Failure.UNAVAILABLE);
    }
  }

  /**
   * Gives 64 lowercase hex characters from SHA-256, the same form hex() demands of keyId.
   */
  public static String publicKeyId(byte[] publicKeyBytes) throws IOException {
    if (publicKeyBytes == null || publicKeyBytes.length == 0
        || publicKeyBytes.length > 1024) {
      throw failure(Failure.UNAVAILABLE);
    }
    return hexDigest(digest().digest(publicKeyBytes.clone()));
  }

  /**
   * Returns a private copy of a 44-byte key whose SHA-256 id equals keyId and which parses as
   * canonical Ed25519.
   */
  private byte[] currentKey(String keyId) throws IOException {
    byte[] trusted;
    try {
      trusted = trustedKeys.publicKey(keyId);
    } catch (IOException | RuntimeException e) {
      throw failure(Failure.UNAVAILABLE);
    }
    if (trusted == null || trusted.length != 44) {
      throw failure(Failure.UNAVAILABLE);
    }
    byte[] key = trusted.clone();
    // The stable identifier and the current complete SubjectPublicKeyInfo must never drift.
    if (!keyId.equals(publicKeyId(key))) {
      throw failure(Failure.UNAVAILABLE);
    }
    // Called only for its checks; the parsed key is discarded.
    ed25519(key);
    return key;
  }

  /**
   * Requiring the re-encoded key to equal the input byte for byte rejects any other DER encoding
   * of the same key.
   */
  private static PublicKey ed25519(byte[] encoded) throws IOException {
    try {
      PublicKey key = KeyFactory.getInstance("Ed25519")
          .generatePublic(new X509EncodedKeySpec(encoded));
      if (encoded.length != 44 || !MessageDigest.isEqual(encoded, key.getEncoded())) {
        throw failure(Failure.UNAVAILABLE);
      }
      return key;
    } catch (GeneralSecurityException e) {
      throw failure(Failure.UNAVAILABLE);
    }
  }

  static MessageDigest digest() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (GeneralSecurityException e) {
      throw failure(Failure.UNAVAILABLE);
    }
  }

  /**
   * The mask strips the sign extension from >>>: (byte) 0xAB widens to 0xFFFFFFAB, and shifting
   * then masking yields 0xa, so the output is "ab".
   */
  static String hexDigest(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      out.append(Character.forDigit((value >>> 4) & 0x0f, 16))
          .append(Character.forDigit(value & 0x0f, 16));
    }
    return out.toString();
  }

  static VerificationException failure(Failure failure) {
    return new VerificationException(failure);
  }

  /**
   * Example: a raw path of "/releases/app-1.2.3.msi" yields the file name "app-1.2.3.msi" and
   * passes; a path ending in "/" gives an empty name, and "/a//b.zip" contains "//", so both are
   * rejected.
   */
  private static URI approvedUrl(String value) throws IOException {
    URI url;
    try {
      url = ClientServiceStatus.trustedDownload(value);
    } catch (IOException e) {
      throw failure(Failure.INVALID_MANIFEST);
    }
    String path = url.getRawPath();
    String fileName = path.substring(path.lastIndexOf('/') + 1);
    if (path.contains("//")
        || !fileName.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,255}")) {
      throw failure(Failure.INVALID_MANIFEST);
    }
    return url;
  }

  /**
   * UTF-8 decoding reports malformed input instead of replacing it. Because the map size must
   * equal fields.length and every field must be present, no other key can appear. Any
   * IllegalArgumentException from parsing becomes INVALID_MANIFEST.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> object(byte[] bytes, int maxBytes, String[] fields)
      throws IOException {
    if (bytes.length == 0 || bytes.length > maxBytes) {
      throw failure(Failure.INVALID_MANIFEST);
    }
    try {
      String text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
      Object parsed = MiniJson.parse(text, maxBytes);
      if (!(parsed instanceof Map<?, ?> raw) || raw.size() != fields.length) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      for (String field : fields) {
        if (!raw.containsKey(field)) {
          throw failure(Failure.INVALID_MANIFEST);
        }
      }
      return (Map<String, Object>) raw;
    } catch (CharacterCodingException | IllegalArgumentException e) {
      throw failure(Failure.INVALID_MANIFEST);
    }
  }

  /**
   * Accepts only non-empty text of printable ASCII (0x20 to 0x7e) within maxLength; tabs, newlines
   * and non-ASCII characters are rejected.
   */
  private static String string(Map<String, Object> values, String name, int maxLength)
      throws IOException {
    Object value = values.get(name);
    if (!(value instanceof String text) || text.isEmpty() || text.length() > maxLength) {
      throw failure(Failure.INVALID_MANIFEST);
    }
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) < 0x20 || text.charAt(index) > 0x7e) {
        throw failure(Failure.INVALID_MANIFEST);
      }
    }
    return text;
  }

  /**
   * Only a Long inside [min, max] is accepted, so a string or any other numeric type is
   * INVALID_MANIFEST.
   */
  private static long integer(Map<String, Object> values, String name, long min, long max)
      throws IOException {
    Object value = values.get(name);
    if (!(value instanceof Long number) || number < min || number > max) {
      throw failure(Failure.INVALID_MANIFEST);
    }
    return number;
  }

  /**
   * Rejects an empty decode as well as an oversized one; decoding errors surfacing as
   * IllegalArgumentException map to INVALID_MANIFEST.
   */
  private static byte[] decoded(String encoded, int maxLength) throws IOException {
    try {
      byte[] value = Base64Url.decode(encoded);
      if (value.length == 0 || value.length > maxLength) {
        throw failure(Failure.INVALID_MANIFEST);
      }
      return value;
    } catch (IllegalArgumentException e) {
      throw failure(Failure.INVALID_MANIFEST);
    }
  }

  /**
   * Exactly 64 lowercase hex characters; an uppercase SHA-256 string fails.
   */
  private static boolean hex(String value) {
    return value.matches("[0-9a-f]{64}");
  }

  /**
   * Starts with a letter, and each '.', '_' or '-' must sit between alphanumerics:
   * "com.example.app" passes, "a..b" and "a." fail, and null is false.
   */
  private static boolean identifier(String value, int maxLength) {
    return value != null
        && value.length() <= maxLength
        && value.matches("[A-Za-z][A-Za-z0-9]*(?:[._-][A-Za-z0-9]+)*");
  }
}
