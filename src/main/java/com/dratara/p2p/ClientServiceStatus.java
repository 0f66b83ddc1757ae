/*
 * Turns an untyped map, such as a decoded status response, into an immutable status record for one
 * platform and build, and throws the same IOException for any missing, mistyped or inconsistent
 * field. parse reads numbers and flags through the integer and bool helpers, checks that the
 * update flags agree with the build thresholds, and validates any download link with
 * trustedDownload. notice reduces the three flags to one value by priority, and noticeKey joins
 * that value with the revision and thresholds into a string that changes whenever the presented
 * notice changes.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;

/** Strictly validated service status (maintenance and update notices) for one client build. */
public final class ClientServiceStatus {
  /**
   * notice() checks these in a fixed priority: maintenance beats a required update, which beats an
   * available one.
   */
  public enum Notice { NONE, MAINTENANCE, REQUIRED, AVAILABLE }

  public final String platform;
  /**
   * parse enforces minimumBuild >= 0, latestBuild >= minimumBuild and retryAfterSeconds between 1
   * and 86400.
   */
  public final int clientBuild, minimumBuild, latestBuild, retryAfterSeconds;
  public final boolean maintenance, updateRequired, updateAvailable;
  /**
   * Empty when maintenance is false; otherwise 1 to 64 letters, digits, underscores or hyphens.
   */
  public final String maintenanceRevision;
  /**
   * May be null only while latestBuild is 0; any positive latestBuild requires a link.
   */
  public final URI updateUrl;

  private ClientServiceStatus(String platform, int clientBuild, boolean maintenance, String maintenanceRevision,
      int retryAfterSeconds, int minimumBuild, int latestBuild, boolean updateRequired, boolean updateAvailable, URI updateUrl) {
    this.platform = platform;
    this.clientBuild = clientBuild;
    this.maintenance = maintenance;
    this.maintenanceRevision = maintenanceRevision;
    this.retryAfterSeconds = retryAfterSeconds;
    this.minimumBuild = minimumBuild;
    this.latestBuild = latestBuild;
    this.updateRequired = updateRequired;
    this.updateAvailable = updateAvailable;
    this.updateUrl = updateUrl;
  }

  /**
   * The response must echo the caller's own platform and build and use schemaVersion 1, so a
   * status meant for another client or format is rejected rather than shown.
   */
  public static ClientServiceStatus parse(Map<String, Object> map, String expectedPlatform, int expectedBuild) throws IOException {
    if (map == null || !(("WINDOWS".equals(expectedPlatform) || "ANDROID".equals(expectedPlatform)) && expectedBuild >= 0)
        || integer(map, "schemaVersion") != 1 || !expectedPlatform.equals(map.get("platform"))
        || integer(map, "clientBuild") != expectedBuild) throw invalid();
    int minimum = integer(map, "minimumBuild"), latest = integer(map, "latestBuild"), retry = integer(map, "retryAfterSeconds");
    boolean maintenance = bool(map, "maintenance"), required = bool(map, "updateRequired"), available = bool(map, "updateAvailable");
    // A missing or non-string revision fails here, even when maintenance is off.
    if (!(map.get("maintenanceRevision") instanceof String revision)) throw invalid();
    // The flags must equal what the numbers imply: for build 10 with minimum 12 and latest 15,
    // updateRequired and updateAvailable must both be true; for build 15 both must be false.
    if (minimum < 0 || latest < minimum || retry < 1 || retry > 86_400 || revision.length() > 64 || controls(revision)
        || (maintenance && !revision.matches("[A-Za-z0-9_-]{1,64}"))
        || (!maintenance && !revision.isEmpty())
        || required != expectedBuild < minimum || available != expectedBuild < latest) throw invalid();
    Object url = map.get("updateUrl");
    // An absent link yields null, but a present link that fails validation throws instead of being
    // dropped.
    URI trusted = url == null ? null : trustedDownload(url);
    if (latest > 0 && trusted == null) throw invalid();
    return new ClientServiceStatus(expectedPlatform, expectedBuild, maintenance, revision, retry,
        minimum, latest, required, available, trusted);
  }

  /**
   * For example, maintenance and updateRequired both true gives MAINTENANCE.
   */
  public Notice notice() { return maintenance ? Notice.MAINTENANCE : updateRequired ? Notice.REQUIRED : updateAvailable ? Notice.AVAILABLE : Notice.NONE; }
  /**
   * A required update with minimum 12 and latest 15 gives "REQUIRED::12:15", since the revision is
   * empty outside maintenance.
   */
  public String noticeKey() { return notice() + ":" + maintenanceRevision + ':' + minimumBuild + ':' + latestBuild; }

  /** Accepts only plain HTTPS download paths on the vendor host. */
  public static URI trustedDownload(Object value) throws IOException {
    // Only strings of at most 2048 characters are considered.
    if (!(value instanceof String text) || text.length() > 2048) throw invalid();
    try {
      // URI.create throws IllegalArgumentException on bad syntax, which the catch below maps to
      // the same IOException.
      URI uri = URI.create(text);
      String host = uri.getHost(), path = uri.getRawPath();
      // Requires https, one of two fixed hosts compared case-insensitively, the default port, no
      // user info, query or fragment, a raw path under /downloads/ with restricted characters, and
      // a URI that normalization leaves unchanged.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
          || (!"appvendor.example".equalsIgnoreCase(host) && !"www.appvendor.example".equalsIgnoreCase(host))
          || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null
          || path == null || !path.matches("/downloads/[A-Za-z0-9._/-]+") || !uri.normalize().equals(uri)) throw invalid();
      // The path pattern admits dots, so each segment is also checked for "." and "..".
      for (String part : path.split("/")) if (".".equals(part) || "..".equals(part)) throw invalid();
      return uri;
    } catch (IllegalArgumentException exception) { throw invalid(); }
  }

  private static int integer(Map<String, Object> map, String name) throws IOException {
    try {
      if (!(map.get(name) instanceof Number)) throw invalid();
      // Parsing toString through BigDecimal accepts any Number type; intValueExact throws for
      // values like 1.5 or 3000000000, and both cases become invalid().
      return new BigDecimal(map.get(name).toString()).intValueExact();
    } catch (ArithmeticException | NumberFormatException exception) { throw invalid(); }
  }

  private static boolean bool(Map<String, Object> map, String name) throws IOException {
    if (!(map.get(name) instanceof Boolean value)) throw invalid();
    return value;
  }
  private static IOException invalid() { return new IOException("Invalid Front Support service status"); }
  /**
   * True if any character is an ISO control character, such as a newline or tab.
   */
  private static boolean controls(String value) { for (int index = 0; index < value.length(); index++) if (Character.isISOControl(value.charAt(index))) return true; return false; }
}
