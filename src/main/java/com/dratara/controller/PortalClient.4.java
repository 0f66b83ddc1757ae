package com.dratara.controller;
import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.LicenseLeaseGuard;
import com.dratara.p2p.SessionSecurityLease;
import com.dratara.p2p.SessionSecurityLeaseGuard;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class PortalClient {
  private final String baseUrl;
  private static final Set<String> DEVICE_PERMISSION_NAMES = Set.of(
      "VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS", "FULL_CONTROL");

  static final class BrowserListenerEndResponse59 {
    private final BrowserListenerEndRequest59 request;

    private BrowserListenerEndResponse59(BrowserListenerEndRequest59 request) {
      this.request = request;
    }

    /**
     * This is reference equality on both the end and this response. It holds only while no failure
     * is recorded and the HTTP body was acknowledged.
     */
    boolean sameOriginal59(WindowsP2pHostAgent.OriginalHostLifecycleEnd59 end) {
      return request.held == end && request.response == this
          && request.firstFailure.get() == null && request.http != null
          && request.http.normalOriginalBodyAcknowledged59();
    }

    /**
     * Fixed text; no request state appears in the string form.
     */
    @Override public String toString() {
      return "BrowserListenerEndResponse59[initiated-only,not-closed]";
    }
  }

  private static String authorizationId(Object raw) throws IOException {
    if (raw == null) {
      return "";
    }
    if (!(raw instanceof String id)) {
      throw new IOException("Invalid session allocation response");
    }
    try {
      // UUID.fromString also accepts non-canonical text such as uppercase hex, so the round-trip
      // comparison admits only the lowercase 36-character form. A null raw value maps to "", and
      // anything else throws.
      if (UUID.fromString(id).toString().equals(id)) {
        return id;
      }
    } catch (IllegalArgumentException ignored) {
    }
    throw new IOException("Invalid session allocation response");
  }

  SessionSecurityLeaseGuard.Remote securityRemote(String token) {
    return new SessionSecurityLeaseGuard.Remote() {
      @Override public SessionSecurityLease renew(
          SessionSecurityLease current) throws Exception {
        try {
          Map<String, Object> response = post(
              "/api/v1/session-authorizations/" + current.id() + "/renew",
              token, securityBody(current));
          // A missing or non-object securityLease is a denial, and so is a lease that fails
          // parsing below.
          if (!(response.get("securityLease") instanceof Map<?, ?>)) {
            throw new SessionSecurityLeaseGuard.Denied();
          }
          try {
            // The renewed lease is parsed against the current lease's identity fields and the
            // current clock.
            return SessionSecurityLease.parse(
                object(response.get("securityLease")), current.accountId(),
                current.deviceId(), current.controllerKeyHash(),
                current.hostNonce(), current.authorizationVersion(),
                System.currentTimeMillis());
          } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SessionSecurityLeaseGuard.Denied();
          }
        } catch (PortalException e) {
          // Other 4xx statuses mean the portal refused the lease and become Denied. 408, 429, 5xx
          // and any other status are rethrown as PortalException, so they are not reported as a
          // denial.
          if (e.status >= 400 && e.status < 500
              && e.status != 408 && e.status != 429) {
            throw new SessionSecurityLeaseGuard.Denied();
          }
          throw e;
        }
      }

      @Override public void release(SessionSecurityLease current) throws Exception {
        post("/api/v1/session-authorizations/" + current.id() + "/close",
            token, securityBody(current));
      }
    };
  }

  /**
   * Map.of rejects null values, so each lease field used here must be non-null.
   */
  private static Map<String, Object> securityBody(
      SessionSecurityLease lease) {
    return Map.of("deviceId", lease.deviceId(),
        "controllerKeyHash", lease.controllerKeyHash(),
        "hostNonce", lease.hostNonce());
  }

  LicenseLeaseGuard.Remote licenseRemote(String token) {
    return new LicenseLeaseGuard.Remote() {
      @Override public LicenseLease renew(LicenseLease current) throws Exception {
        try {
          Map<String, Object> response = post(
              "/api/v1/licenses/sessions/renew", token, licenseBody(current));
          return LicenseLease.parse(object(response.get("lease")),
              current.deviceId(), current.controllerKeyHash(),
              current.hostNonce(), System.currentTimeMillis());
        } catch (PortalException e) {
          // Same split as the security renew: 400–499 except 408 and 429 becomes Denied, and
          // everything else is rethrown unchanged.
          if (e.status >= 400 && e.status < 500
              && e.status != 408 && e.status != 429) {
            throw new LicenseLeaseGuard.Denied();
          }
          throw e;
        }
      }

      @Override public void release(LicenseLease current) throws Exception {
        post("/api/v1/licenses/sessions/close", token, licenseBody(current));
      }
    };
  }

  /**
   * Map.of rejects null values, so the device ID, lease ID and key hash must all be present.
   */
  private static Map<String, Object> licenseBody(LicenseLease lease) {
    return Map.of("deviceId", lease.deviceId(),
        "leaseId", lease.id(), "controllerKeyHash", lease.controllerKeyHash());
  }

  record DeviceInfo(String deviceId, String alias, boolean online, long lastSeenAt,
      boolean owned, Set<String> permissions, String availabilityState,
      String hostNonce, List<DirectEndpointPolicy.Endpoint> endpointCandidates,
      String groupId, String groupName) {
    /**
     * FULL_CONTROL cannot be asked for directly, but holding it grants every other known name. A
     * single null or unknown entry in permissions makes every check return false.
     */
    boolean can(String permission) {
      return permission != null && !permission.equals("FULL_CONTROL")
          && DEVICE_PERMISSION_NAMES.contains(permission)
          && permissions != null && permissions.stream().allMatch(
              value -> value != null && DEVICE_PERMISSION_NAMES.contains(value))
          && (permissions.contains(permission) || permissions.contains("FULL_CONTROL"));
    }
  }

  record AssetScope(String id, String name) {}

  record AssetIdentifier(String state, String value, String kind) {
    /**
     * Only state is printed; value and kind never appear in the string form.
     */
    @Override public String toString() {
      return "AssetIdentifier[state=" + state + "]";
    }
  }

  record AssetLicense(boolean enforcementEnabled, boolean usable,
      String state, boolean liveLicensePreviouslyVerified,
      boolean testLicensePreviouslyVerified, long technicianSeats,
      long hostDevices, long concurrentSessions, long graceEndsAt) {}

  record AssetUsage(long lastAuthorizedAt, long activeLicensedSessions) {}

  record DeviceAssetInfo(String deviceId, String alias, String appVersion,
      boolean owned, Set<String> permissions, AssetScope group,
      AssetScope company, String metadataState, String platform,
      String manufacturer, String model, String osVersion, long reportedAt,
      boolean identifiersRequested, AssetIdentifier serial,
      AssetIdentifier mac, AssetLicense license, AssetUsage usage) {
    /**
     * Only metadataState is printed; identifiers and other fields stay out of the string form.
     */
    @Override public String toString() {
      return "DeviceAssetInfo[metadataState=" + metadataState + "]";
    }
  }

  record DeviceGroupInfo(String groupId, String name, long createdAt, long updatedAt) {}

  record InvitationInfo(String invitationId, String deviceId, String deviceAlias,
      String inviterEmail, String inviteeEmail, String direction, String status,
      Set<String> permissions, long createdAt, long expiresAt, String scope) {
    boolean allDevices() {
      return "ALL_DEVICES".equals(scope);
    }
  }

  record AccessInfo(String accountId, String email, boolean owner,
      Set<String> permissions, long grantedAt) {}
  record AuditInfo(String eventId, String action, String deviceId, String actorEmail,
      String targetEmail, String detail, long createdAt) {}

  static final class PortalException extends IOException {
    /**
     * The HTTP status drives the Denied versus rethrow choice in the lease remotes.
     */
    final int status;
    final String code;

    String code() {
      return code;
    }

    /**
     * With no code given, code is the empty string.
     */
    PortalException(int status, String message) {
      this(status, message, "");
    }

    PortalException(int status, String message, String code) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

    InvitationInfo createInvitation(String token, String deviceId, String email,
      List<String> permissions, int expiresInDays) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("deviceId", deviceId);
    body.put("email", email);
    body.put("permissions", permissions);
    body.put("expiresInDays", expiresInDays);
    return invitation(object(post("/api/v1/invitations", token, body).get("invitation")));
  }

  InvitationInfo createPermanentInvitation(String token, String deviceId,
      String email, List<String> permissions, boolean allDevices) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("deviceId", deviceId);
    body.put("email", email);
    body.put("permissions", permissions);
    // A permanent invitation sends a scope instead of expiresInDays.
    body.put("scope", allDevices ? "ALL_DEVICES" : "DEVICE");
    return invitation(object(post("/api/v1/invitations", token, body).get("invitation")));
  }

  List<InvitationInfo> invitations(String token) throws Exception {
    Map<String, Object> response = get("/api/v1/invitations", token);
    Object modernValue = response.get("invitations");
    List<InvitationInfo> values = new ArrayList<>();
    // A single "invitations" list keeps each item's own direction. Without it, both "sent" and
    // "received" must be lists, and items missing a direction get the list's direction.
    if (modernValue instanceof List<?> modern) {
      addInvitations(values, modern, "");
    } else {
      Object sentValue = response.get("sent");
      Object receivedValue = response.get("received");
      if (!(sentValue instanceof List<?> sent) || !(receivedValue instanceof List<?> received)) {
        throw new IOException("The portal returned an invalid invitation list");
      }
      addInvitations(values, sent, "SENT");
      addInvitations(values, received, "RECEIVED");
    }
    return values;
  }

  private static void addInvitations(List<InvitationInfo> values, List<?> list,
      String direction) throws IOException {
    for (Object value : list) {
      InvitationInfo parsed = invitation(object(value));
      // A direction already present on the item is kept.
      if (parsed.direction().isBlank() && !direction.isBlank()) {
        parsed = new InvitationInfo(parsed.invitationId(), parsed.deviceId(),
            parsed.deviceAlias(), parsed.inviterEmail(), parsed.inviteeEmail(),
            direction, parsed.status(), parsed.permissions(), parsed.createdAt(),
            parsed.expiresAt(), parsed.scope());
      }
      values.add(parsed);
    }
  }

  void respondToInvitation(String token, String invitationId, boolean accept) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("invitationId", invitationId);
    body.put("action", accept ? "accept" : "decline");
    post("/api/v1/invitations/respond", token, body);
  }

  void revokeInvitation(String token, String invitationId) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("invitationId", invitationId);
    post("/api/v1/invitations/revoke", token, body);
  }

  List<AccessInfo> deviceAccess(String token, String deviceId) throws Exception {
    Map<String, Object> response = get("/api/v1/device-access?deviceId="
        + URLEncoder.encode(deviceId, StandardCharsets.UTF_8), token);
    if (!(response.get("access") instanceof List<?> raw)) {
      throw new IOException("The portal returned an invalid access list");
    }
    List<AccessInfo> values = new ArrayList<>();
    for (Object value : raw) {
      Map<String, Object> item = object(value);
      values.add(new AccessInfo(optionalString(item, "accountId"),
          string(item, "email"),
          optionalBool(item, "owned", optionalBool(item, "owner", false)),
          stringSet(item.get("permissions")), number(item, "grantedAt")));
    }
    return values;
  }

  void revokeDeviceAccess(String token, String deviceId, String email) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("deviceId", deviceId);
    body.put("email", email);
    post("/api/v1/device-access/revoke", token, body);
  }

  DeviceAssetInfo deviceAsset(String token, String deviceId) throws Exception {
    if (token == null || token.isBlank()) {
      throw new IllegalArgumentException("Sign-in is required");
    }
    // Exactly nine ASCII digits, which also lets the ID go into the path without encoding.
    if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
      throw new IllegalArgumentException("A valid device ID is required");
    }
    Map<String, Object> response = get("/api/v1/devices/" + deviceId + "/asset", token);
    String responseDeviceId = assetText(response, "deviceId", 9);
    // The response must describe the device that was asked for.
    if (!deviceId.equals(responseDeviceId)) {
      throw new IOException("The inventory response does not match the selected device");
    }
    String metadataState = assetCode(
        response,
        "metadataState",
        Set.of("REPORTED", "NOT_REPORTED"));
    String platform = assetCode(
        response,
        "platform",
        Set.of("", "ANDROID", "WINDOWS", "OTHER"));
    boolean identifiersRequested = assetBool(response, "identifiersRequested");
    AssetIdentifier serial = assetIdentifier(object(response.get("serial")), false, identifiersRequested);
    AssetIdentifier mac = assetIdentifier(object(response.get("mac")), true, identifiersRequested);
    Map<String, Object> rawLicense = object(response.get("license"));
    Map<String, Object> rawUsage = object(response.get("usage"));
    AssetLicense license = new AssetLicense(
        assetBool(rawLicense, "enforcementEnabled"),
        assetBool(rawLicense, "usable"),
        assetCode(
            rawLicense,
            "state",
            Set.of(
                "DISABLED",
                "LEGACY_UNMETERED",
                "NEEDS_REVIEW",
                "RENEWAL_GRACE",
                "PAYMENT_GRACE",
                "EXPIRED",
                "incomplete",
                "incomplete_expired",
                "trialing",
                "active",
                "past_due",
                "canceled",
                "unpaid",
                "paused",
                "COMPLIMENTARY",
                "COMPLIMENTARY_REVIEW",
                "COMPLIMENTARY_COMPANY_CLOSED",
                "COMPLIMENTARY_REVOKED",
                "COMPLIMENTARY_EXPIRED",
                "COMPLIMENTARY_CATALOG_REVIEW",
                "PRE_RELEASE_EVALUATION",
                "EVALUATION_COMPANY_UNAVAILABLE",
                "EVALUATION_NOT_STARTED",
                "EVALUATION_EXPIRED")),
        assetBool(rawLicense, "liveLicensePreviouslyVerified"),
        assetBool(rawLicense, "testLicensePreviouslyVerified"),
        assetLong(rawLicense, "technicianSeats"),
        assetLong(rawLicense, "hostDevices"),
        assetLong(rawLicense, "concurrentSessions"),
        assetLong(rawLicense, "graceEndsAt"));
    Map<String, Object> rawCompany = object(response.get("company"));
    Map<String, Object> rawGroup = object(response.get("group"));
    // The list may hold at most 32 entries, each 1–32 uppercase letters or underscores. Unlike
    // devicePermissions, duplicates are merged here rather than rejected.
    if (!(response.get("permissions") instanceof List<?> rawPermissions)
        || rawPermissions.size() > 32) {
      throw new IOException("Invalid inventory permissions");
    }
    Set<String> permissions = new LinkedHashSet<>();
    for (Object value : rawPermissions) {
      if (!(value instanceof String permission) || !permission.matches("[A-Z_]{1,32}")) {
        throw new IOException("Invalid inventory permissions");
      }
      permissions.add(permission);
    }
    return new DeviceAssetInfo(
        responseDeviceId,
        assetText(response, "alias", 240),
        assetText(response, "appVersion", 120),
        assetBool(response, "owned"),
        Set.copyOf(permissions),
        new AssetScope(assetText(rawGroup, "id", 36), assetText(rawGroup, "name", 240)),
        new AssetScope(assetText(rawCompany, "id", 36), assetText(rawCompany, "name", 240)),
        metadataState,
        platform,
        assetText(response, "manufacturer", 120),
        assetText(response, "model", 120),
        assetText(response, "osVersion", 120),
        assetLong(response, "reportedAt"),
        identifiersRequested,
        serial,
        mac,
        license,
        new AssetUsage(
            assetLong(rawUsage, "lastAuthorizedAt"),
            assetLong(rawUsage, "activeLicensedSessions")));
  }

  private static AssetIdentifier assetIdentifier(Map<String, Object> item,
      boolean mac,
      boolean identifiersRequested)
      throws IOException {
    String state = assetCode(item, "state", Set.of("NOT_REQUESTED", "AVAILABLE", "RESTRICTED",
        "UNSUPPORTED", "UNAVAILABLE"));
    // 17 is the length of "XX:XX:XX:XX:XX:XX" (6 × 2 digits + 5 colons). Serial values may be up
    // to 128 characters.
    String value = assetText(item, "value", mac ? 17 : 128);
    // Only MAC identifiers carry a reported kind; a serial always gets NOT_AVAILABLE.
    String kind = mac
        ? assetCode(item, "kind", Set.of("HARDWARE", "RANDOMIZED_OR_LOCAL", "UNKNOWN",
        "NOT_AVAILABLE"))
        : "NOT_AVAILABLE";
    if (state.equals("AVAILABLE")) {
      // An identifier may only be AVAILABLE if identifiers were requested, and then it needs a
      // non-blank value.
      if (!identifiersRequested || value.isBlank()) {
        throw new IOException("Invalid available inventory identifier");
      }
      // A MAC value must be uppercase colon-separated hex and must not be one of the three listed
      // fixed values. A first octet with its low bit set is rejected: "01:..." gives 1 & 1 = 1,
      // while "00:..." passes.
      if (mac && (!value.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")
          || kind.equals("NOT_AVAILABLE") || Set.of("00:00:00:00:00:00",
          "FF:FF:FF:FF:FF:FF", "02:00:00:00:00:00").contains(value)
          || (Integer.parseInt(value.substring(0, 2), 16) & 1) != 0)) {
        throw new IOException("Invalid inventory address");
      }
    } else if (!value.isEmpty() || (mac && !kind.equals("NOT_AVAILABLE"))) {
      throw new IOException("Invalid unavailable inventory identifier");
    }
    return new AssetIdentifier(state, value, kind);
  }

  private static String assetText(Map<String, Object> item, String key, int maximum)
      throws IOException {
    // A missing or non-string field fails here just like a malformed one. The length limit counts
    // UTF-16 units, and any ISO control character rejects the field.
    if (!(item.get(key) instanceof String value) || value.length() > maximum
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IOException("Invalid inventory field");
    }
    return value;
  }

  private static String assetCode(Map<String, Object> item, String key,
      Set<String> allowed) throws IOException {
    // Codes are capped at 40 characters before being checked against the allowed set.
    String value = assetText(item, key, 40);
    if (!allowed.contains(value)) {
      throw new IOException("Unknown inventory capability state");
    }
    return value;
  }

  private static boolean assetBool(Map<String, Object> item, String key)
      throws IOException {
    if (!(item.get(key) instanceof Boolean value)) {
      throw new IOException("Invalid inventory flag");
    }
    return value;
  }

  private static long assetLong(Map<String, Object> item, String key) throws IOException {
    if (!(item.get(key) instanceof Number number)) {
      throw new IOException("Invalid inventory number");
    }
    try {
      // Going through BigDecimal rejects fractions such as 1.5 and values outside the long range
      // via longValueExact. NaN and Infinity text fail to parse. Text like 1.0E10 is accepted as
      // 10000000000.
      long value = new BigDecimal(number.toString()).longValueExact();
      // Negative values go through the same failure path as malformed ones.
      if (value < 0L) {
        throw new ArithmeticException();
      }
      return value;
    } catch (NumberFormatException | ArithmeticException e) {
      throw new IOException("Invalid inventory number", e);
    }
  }
  List<AuditInfo> auditEvents(String token) throws Exception {
    Map<String, Object> response = get("/api/v1/audit", token);
    if (!(response.get("events") instanceof List<?> raw)) {
      throw new IOException("The portal returned an invalid audit log");
    }
    List<AuditInfo> values = new ArrayList<>();
    for (Object value : raw) {
      Map<String, Object> item = object(value);
      values.add(new AuditInfo(optionalString(item, "eventId"),
          optionalString(item, "action"), optionalString(item, "deviceId"),
          optionalString(item, "actorEmail"), optionalString(item, "targetEmail"),
          optionalString(item, "detail"), number(item, "createdAt")));
    }
    return values;
  }

  private static InvitationInfo invitation(Map<String, Object> item) throws IOException {
    return new InvitationInfo(string(item, "invitationId"), string(item, "deviceId"),
        optionalString(item, "deviceAlias"), optionalString(item, "inviterEmail"),
        optionalString(item, "inviteeEmail"),
        optionalString(item, "direction").toUpperCase(Locale.ROOT),
        optionalString(item, "status").toUpperCase(Locale.ROOT),
        stringSet(item.get("permissions")), number(item, "createdAt"),
        number(item, "expiresAt"),
        optionalString(item, "scope").isBlank() ? "DEVICE"
            : optionalString(item, "scope").toUpperCase(Locale.ROOT));
  }

  private static DeviceInfo device(Map<String, Object> item) throws IOException {
    return new DeviceInfo(string(item, "deviceId"), string(item, "alias"),
        bool(item, "online"), number(item, "lastSeenAt"), optionalBool(item, "owned", true),
        devicePermissions(item.get("permissions")), optionalString(item, "availabilityState"),
        optionalString(item, "hostNonce"), DirectEndpointPolicy.fromDevice(item),
        optionalString(item, "groupId"), optionalString(item, "groupName"));
  }

  private static DeviceGroupInfo deviceGroup(Map<String, Object> item) throws IOException {
    return new DeviceGroupInfo(string(item, "groupId"), string(item, "name"),
        number(item, "createdAt"), number(item, "updatedAt"));
  }

  private static Set<String> devicePermissions(Object value) throws IOException {
    // The list can never be longer than the five known names. Unknown names and duplicates (add
    // returns false) are both rejected.
    if (!(value instanceof List<?> raw) || raw.size() > DEVICE_PERMISSION_NAMES.size()) {
      throw new IOException("Invalid device permissions");
    }
    Set<String> permissions = new LinkedHashSet<>();
    for (Object item : raw) {
      if (!(item instanceof String permission) || !DEVICE_PERMISSION_NAMES.contains(permission)
          || !permissions.add(permission)) {
        throw new IOException("Invalid device permissions");
      }
    }
    // Set.copyOf returns an immutable set whose iteration order is unspecified, so the
    // LinkedHashSet order is not kept.
    return Set.copyOf(permissions);
  }

  BrowserListenerProof59 prepareOriginalBrowserListener59(
      WindowsOwnedBrowserHost59 owned, String bearer) throws Exception {
    if (owned == null || !WindowsBrowserHostCallSite59.enabled()) {
      throw new IOException("Original browser listener proof is unavailable");
    }
    // Exactly one of cold and registered is non-null, chosen by registeredScope61.
    WindowsOwnedHostUpgrade59.ListenerCold59 cold = owned.registeredScope61()
        ? null : owned.originalListenerCold59(this, bearer);
    WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registered =
        owned.registeredScope61()
            ? owned.registeredListenerCold61(this, bearer)
            : null;
    BrowserListenerExchange59 exchange =
        new BrowserListenerExchange59(this, owned, cold, registered);
    try {
      // The exchange is retained before prepare, so any failure, including an Error, is recorded
      // on it by retain59 before being rethrown.
      owned.retainOriginalListenerExchange59(this, exchange);
      return exchange.prepare59();
    } catch (Exception | Error e) {
      exchange.retain59(e);
      throw e;
    }
  }

  HostEventChannel originalBrowserHostEventChannel59(
      WindowsOwnedBrowserHost59 owned, BrowserListenerProof59 proof,
      String bearer, String deviceId, String instanceId,
      List<String> supports) throws IOException {
    if (owned == null || proof == null
        || !WindowsBrowserHostCallSite59.enabled()) {
      throw new IOException("Private original browser listener proof required");
    }
    try {
      proof.requireOriginal59(owned, this);
      Map<String, Object> fields = proof.takeOriginalAttachFields59(owned, this);
      // Every field must match exactly. supports must be exactly ["browser-webrtc-v1"], and both
      // protocol values must be Long 1, so an Integer 1 from the proof fields fails the
      // Long.equals check.
      if (!bearer.equals(owned.originalBearer59())
          || !deviceId.equals(owned.originalDevice59())
          || !instanceId.equals(fields.get("instanceId"))
          || !supports.equals(fields.get("supports"))
          || !List.of("browser-webrtc-v1").equals(supports)
          || !Long.valueOf(1L).equals(fields.get("eventProtocol"))
          || !Long.valueOf(1L).equals(fields.get("licenseGuardProtocol"))) {
        throw new IOException("Exact original browser listener fields differ");
      }
      HostEventChannel channel = owned.registeredScope61()
          ? HostEventChannel.prepareRegisteredOriginal61(baseUrl, bearer, fields)
          : HostEventChannel.prepareBrowserOriginal59(baseUrl, bearer, deviceId,
              instanceId, supports, (String) fields.get("challengeId"),
              (String) fields.get("proof"));
      // The channel is attached to the proof before it is returned.
      proof.retainOriginalChannel59(owned, this, channel);
      return channel;
    } catch (IOException | RuntimeException | Error e) {
      proof.retainOriginalAttemptFailure59(e);
      throw e;
    }
  }

  BrowserListenerEndResponse59 requestOriginalBrowserListenerEnd59(
      WindowsP2pHostAgent.OriginalHostLifecycleEnd59 end) throws Exception {
    if (end == null || !WindowsBrowserHostCallSite59.enabled()) {
      throw new IOException("Original Host End unavailable");
    }
    BrowserListenerEndRequest59 request =
        new BrowserListenerEndRequest59(this, end);
    // The request is retained on both the end and its proof before request59 runs.
    end.retainRequest59(request);
    request.proof.retainEndRequest59(request);
    return request.request59();
  }

  BrowserActivationResponse59 activateOriginalBrowserReady59(
      WindowsHostService.BrowserReady59 ready) throws Exception {
    if (ready == null || !WindowsBrowserHostCallSite59.enabled()) {
      throw new IOException("Original browser activation is unavailable");
    }
    // The caller check comes before any exchange is built or retained.
    ready.requireCaller59(this);
    BrowserActivationExchange59 exchange =
        new BrowserActivationExchange59(this, ready);
    ready.retainOriginalExchange59(this, exchange);
    return exchange.activate59();
  }

  OwnedAssignmentResponse59 originalOwnedAssignmentRequest59(
      WindowsOwnedHostUpgrade59.OriginalRequest59 request) throws Exception {
    throw new IOException("Original existing Host metadata path is unavailable");
  }
}
