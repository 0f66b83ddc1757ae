package com.dratara.controller;

import com.dratara.p2p.ClientServiceStatus;
import com.dratara.p2p.CompanyAccountText;
import com.dratara.p2p.CompanyDeletionPolicy;
import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.WorkspaceText;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class PortalClient {

    record CompanyCreateReceipt(String companyId, String name) {}

    record CompanyHostProfile(String automaticCompanyId, boolean selectionRequired,
            Map<String, String> approvedCompanyRoles) {}

    record CompanyHostBinding(String companyId, boolean alreadyRegistered) {}

    record CompanyJoinReceipt(String companyId, String status) {}

    record Session(String token, String email, String displayName, boolean confirmationQueued) {
        /**
         * Without a display name the email is used, and confirmationQueued defaults to false.
         */
        Session(String token, String email) {
            this(token, email, email, false);
        }

        Session(String token, String email, boolean confirmationQueued) {
            this(token, email, email, confirmationQueued);
        }
    }

    record Enrollment(String deviceToken) {}

    static final class PortalException extends IOException {
        final int status;
        final String code;

        String code() {
            return code;
        }

        PortalException(int status, String message) {
            // The code defaults to "" rather than null.
            this(status, message, "");
        }

        PortalException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8787";
    private static final boolean EXISTING_OWNED_IDENTITY_UPGRADE59 = false;

    private final AtomicReference<OwnedUpgradeHttpOriginal59> originalOwnedUpgradeHttp59 = new AtomicReference<>();
    private final WindowsExplicitMutationHttp63 explicitMutations63 = new WindowsExplicitMutationHttp63();
    private final String baseUrl;
    private final ControllerInstallationClient.KeyProvider installationKeys;
    private final ControllerInstallationClient installationClient;
    private final LongSupplier installationWall;
    private final LongSupplier installationMonotonic;
    private volatile boolean relaySupported;
    private volatile long hostAuthorizationVersion;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).build();
    private final Set<CompletableFuture<HttpResponse<String>>> signalingWaits = ConcurrentHashMap.newKeySet();
    private final AtomicLong signalingWaitGeneration = new AtomicLong();

    WindowsExplicitMutationHttp63.Worker reserveExplicitMutationWorker63() {
        return explicitMutations63.reserveWorker();
    }

    boolean explicitMutationExitMustRetain63() {
        return explicitMutations63.exitMustRetainOriginal();
    }

    long hostAuthorizationVersion() {
        return hostAuthorizationVersion;
    }

    PortalClient forParticipant() {
        PortalClient participant = new PortalClient(
                baseUrl, installationKeys, installationWall, installationMonotonic);
        // The participant gets its own HTTP client and signaling state. Only the current relay
        // flag and authorization version are copied; later changes on either side are not shared.
        participant.relaySupported = relaySupported;
        participant.hostAuthorizationVersion = hostAuthorizationVersion;
        return participant;
    }

    PortalClient() {
        // The fronts.portal.url system property overrides the loopback default; either value still
        // goes through validateBaseUrl.
        this(System.getProperty("fronts.portal.url", DEFAULT_BASE_URL));
    }

    PortalClient(String baseUrl) {
        this(baseUrl, ControllerInstallationStore.defaultStore());
    }

    PortalClient(String baseUrl, ControllerInstallationClient.KeyProvider installationKeys) {
        this(baseUrl, installationKeys, System::currentTimeMillis, WindowsSecurityClock::elapsedNanos);
    }

    PortalClient(String baseUrl, ControllerInstallationClient.KeyProvider installationKeys,
            LongSupplier installationWallTime, LongSupplier installationMonotonicTime) {
        this.baseUrl = validateBaseUrl(baseUrl);
        this.installationKeys = Objects.requireNonNull(installationKeys);
        this.installationWall = Objects.requireNonNull(installationWallTime);
        this.installationMonotonic = Objects.requireNonNull(installationMonotonicTime);
        // Missing endpoints mean the client is outdated; other client errors deny the installation.
        this.installationClient = new ControllerInstallationClient(
                installationKeys,
                (path, token, body) -> {
                    try {
                        return post(path, token, body);
                    } catch (PortalException error) {
                        // 404 and 405 are checked before the general 4xx rule; otherwise a missing
                        // endpoint would be reported as a denial instead of an update requirement.
                        if (error.status == 404 || error.status == 405) {
                            throw new ControllerInstallationClient.UpdateRequiredException();
                        }
                        // Other 4xx statuses become a denied installation. 408 and 429 are left
                        // out because they report timing or load rather than refusal, so they, 5xx
                        // statuses and transport errors reach the installation client as the
                        // original exception.
                        if (error.status >= 400
                                && error.status < 500
                                && error.status != 408
                                && error.status != 429) {
                            throw new ControllerInstallationClient.AuthorizationDeniedException();
                        }
                        throw error;
                    }
                },
                installationWallTime,
                installationMonotonicTime);
    }

    String baseUrl() {
        return baseUrl;
    }

    Map<String, Object> meetingHome(String method, String accessToken, Map<String, Object> body) throws Exception {
        return new MeetingHomeTransport(client, baseUrl).request(method, accessToken, body);
    }

    Map<String, Object> meetingGuestInvitation(String method, String accessToken) throws Exception {
        // Unapproved origins get a 503 with FEATURE_UNAVAILABLE before any request is made.
        if (!NativeMeetingGuestInvitation.approvedServiceOrigin(baseUrl)) {
            throw new PortalException(503, "Browser guest links are unavailable for this service origin",
                    "FEATURE_UNAVAILABLE");
        }
        return new NativeMeetingGuestInvitationTransport(client, baseUrl)
                .request(method, accessToken);
    }

    /** Reads the client service status without an account session. */
    ClientServiceStatus clientStatus(int build) throws Exception {
        // Negative builds are rejected before any request. The platform is always WINDOWS, and no
        // session token is sent.
        if (build < 0) {
            throw new IllegalArgumentException("A valid client build is required");
        }
        return ClientServiceStatus.parse(
                get("/api/v1/client-status?platform=WINDOWS&build=" + build, null), "WINDOWS", build);
    }

    boolean isLocal() {
        return isLoopbackHost(URI.create(baseUrl).getHost());
    }

    static String validateBaseUrl(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("The account service URL is required");
        }
        String candidate = value.trim();
        URI uri;
        try {
            uri = URI.create(candidate);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("The account service URL is invalid", error);
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Credentials, query and fragment are refused because paths and query strings are appended
        // directly to this value.
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException(
                    "Use an http:// or https:// account service URL without credentials, query, or fragment");
        }
        // Plain http is accepted only when the host is a loopback literal; any other host needs
        // https.
        if (scheme.equalsIgnoreCase("http") && !isLoopbackHost(host)) {
            throw new IllegalArgumentException(
                    "A non-local account service must use https://; plain HTTP is allowed only on loopback");
        }
        // Exactly one trailing slash is dropped, so appended paths starting with '/' do not double
        // it. A value ending in "//" keeps one slash.
        return candidate.endsWith("/")
                ? candidate.substring(0, candidate.length() - 1)
                : candidate;
    }

    private static boolean isLoopbackHost(String host) {
        if (host == null) {
            return false;
        }
        // URI.getHost returns IPv6 literals in brackets, so the brackets are removed before
        // comparing.
        String literal = host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1)
                : host;
        // Only these exact spellings count as loopback. Other 127.x addresses or other IPv6
        // spellings are treated as remote.
        return "127.0.0.1".equals(literal)
                || "localhost".equalsIgnoreCase(literal)
                || "::1".equals(literal)
                || "0:0:0:0:0:0:0:1".equals(literal);
    }

    void health() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/health"))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json").GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Only the status matters: any code outside 200 to 299 fails, and the body is ignored.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Account service returned HTTP " + response.statusCode());
        }
    }

    Session login(String email, char[] password) throws Exception {
        return login(email, password, "");
    }

    Session login(String email, char[] password, String mfaCode) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", new String(password));
        // A blank code is not sent, and a given code is stripped of surrounding whitespace.
        if (mfaCode != null && !mfaCode.isBlank()) {
            body.put("mfaCode", mfaCode.strip());
        }
        Map<String, Object> resp = post("/api/v1/accounts/login", null, body);
        Map<String, Object> account = object(resp.get("account"));
        return new Session(string(resp, "token"), string(account, "email"),
                WorkspaceText.displayName((String) account.get("displayName"), string(account, "email")),
                false);
    }

    Session register(String email, char[] password) throws Exception {
        // The display name defaults to the text before the first '@'. "ann@host" gives "ann"; an
        // address without '@' gives the whole string.
        return register(email, password, email.split("@")[0]);
    }

    Session register(String email, char[] password, String displayName) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", new String(password));
        email.indexOf('@');
        body.put("displayName", displayName);
        Map<String, Object> resp = post("/api/v1/accounts/register", null, body);
        Map<String, Object> account = object(resp.get("account"));
        return new Session(string(resp, "token"), string(account, "email"),
                WorkspaceText.displayName((String) account.get("displayName"), string(account, "email")),
                Boolean.TRUE.equals(resp.get("confirmationQueued")));
    }

    Session refresh(String refreshToken) throws Exception {
        Map<String, Object> resp = post("/api/v1/accounts/refresh", refreshToken, Map.of());
        Map<String, Object> account = object(resp.get("account"));
        return new Session(string(resp, "token"), string(account, "email"),
                WorkspaceText.displayName(
                        (String) account.get("displayName"), string(account, "email")),
                false);
    }

    Session resumeSession(WindowsSessionStore.StoredSession stored) throws Exception {
        Objects.requireNonNull(stored);
        var account = get("/api/v1/accounts/mfa", stored.token());
        // The stored token is accepted only if the MFA status reply has exactly these five keys,
        // four booleans and a recovery count that is a whole number from 0 to 8. 3.0 passes; 3.5
        // or 9 fail.
        if (!account.keySet().equals(Set.of(
                "configured", "enabled", "pending", "recoveryRemaining", "recentlyAuthenticated"))
                || !(account.get("configured") instanceof Boolean)
                || !(account.get("enabled") instanceof Boolean)
                || !(account.get("pending") instanceof Boolean)
                || !(account.get("recentlyAuthenticated") instanceof Boolean)
                || !(account.get("recoveryRemaining") instanceof Number remaining)
                || !Double.isFinite(remaining.doubleValue())
                || remaining.doubleValue() != remaining.longValue()
                || remaining.longValue() < 0
                || remaining.longValue() > 8) {
            throw new IOException("The account session validation response is invalid");
        }
        // Returns the stored email and name, not values from the reply; confirmationQueued is
        // always false on resume.
        return new Session(stored.token(), stored.email(), stored.displayName(), false);
    }

    String updateProfile(String token, String displayName) throws Exception {
        var resp = post("/api/v1/accounts/profile", token, Map.of("displayName", displayName));
        return string(object(resp.get("account")), "displayName");
    }

    void logout(String token) throws Exception {
        try {
            post("/api/v1/accounts/logout", token, Map.of());
        } finally {
            // Runs even when the logout request fails, so the installation registration is always
            // cleared.
            installationClient.clearRegistration();
        }
    }

    /** Confirms password and MFA code for unattended access; the service must report a fresh authentication time. */
    void reauthenticateUnattended(String token, char[] password, char[] mfaCode) throws Exception {
        reauthenticateUnattended(token, password, mfaCode, () -> true);
    }

    void reauthenticateUnattended(String token, char[] password, char[] mfaCode,
            BooleanSupplier stillCurrent) throws Exception {
        // Fails before any network call; an empty password or code counts as missing.
        if (token == null || token.isBlank() || password == null || password.length == 0
                || mfaCode == null || mfaCode.length == 0) {
            throw new IOException("Reauthentication is required");
        }
        // Taken before the request so the lower bound of the window cannot pass a time the service
        // stamped while the call was in flight.
        long startedAt = System.currentTimeMillis();
        Map<String, Object> body = new LinkedHashMap<>();
        try {
            body.put("password", new String(password));
            body.put("mfaCode", new String(mfaCode).strip());
            Map<String, Object> response = explicitMutationPost63(
                    "/api/v1/accounts/reauthenticate",
                    token,
                    body,
                    stillCurrent,
                    WindowsExplicitMutationHttp63.Purpose.UNATTENDED_REAUTHENTICATION);
            Object authenticatedAt = response.get("authenticatedAt");
            // The reply must hold exactly these two keys, with a whole-number millisecond time
            // from 30 s before the request began to 30 s after the reply. For example, startedAt
            // 1,000,000 accepts 970,000 up to the current time plus 30,000.
            if (!response.keySet().equals(Set.of("recentlyAuthenticated", "authenticatedAt"))
                    || !Boolean.TRUE.equals(response.get("recentlyAuthenticated"))
                    || !(authenticatedAt instanceof Number instant)
                    || !Double.isFinite(instant.doubleValue())
                    || instant.doubleValue() != instant.longValue()
                    || instant.longValue() < startedAt - 30_000L
                    || instant.longValue() > System.currentTimeMillis() + 30_000L) {
                throw new IOException("Invalid reauthentication response");
            }
        } finally {
            // Cleared on every path, so the map stops referring to the password and code strings
            // once the call ends, including when the request or the check throws.
            body.clear();
        }
    }

    void accountRecovery(String action, String email, String code, String password) throws Exception {
        // Map.of rejects null values, so every field must be non-null.
        post("/api/v1/accounts/recovery", null,
                Map.of("action", action, "email", email, "code", code, "password", password));
    }

    Map<String, Object> accountSecurity(String token) throws Exception {
        return get("/api/v1/accounts/security", token);
    }

    List<Map<String, Object>> superAdmins(String token) throws Exception {
        if (get("/api/v1/admin/super-admins", token).get("admins")
                instanceof List<?> values) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object value : values) {
                result.add(object(value));
            }
            return result;
        }
        throw new IOException("Invalid administrator response");
    }

    void changeSuperAdmin(String token, String action, String email, String password)
            throws Exception {
        post("/api/v1/admin/super-admins", token,
                Map.of("action", action, "email", email, "password", password));
    }

    List<Map<String, Object>> companyRows(
            String token, String list, String companyId) throws Exception {
        // The view name is also the response key that holds the rows. "companies" reads the base
        // path; the others read a subpath.
        if (!Set.of("companies", "invitations", "members", "devices", "grants", "audit")
                .contains(list)) {
            throw new IllegalArgumentException("Unknown company view");
        }
        String path = "/api/v1/companies" + (list.equals("companies") ? "" : "/" + list);
        if (companyId != null && !companyId.isBlank()) {
            path += "?companyId=" + URLEncoder.encode(companyId, StandardCharsets.UTF_8);
        }
        if (get(path, token).get(list) instanceof List<?> values) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object value : values) {
                result.add(object(value));
            }
            // Returned unmodifiable, unlike superAdmins, which hands back a mutable list.
            return List.copyOf(result);
        }
        throw new IOException("Invalid company response");
    }

    CompanyFolderSnapshot companyFolders(String token, String companyId, String role,
            List<Map<String, Object>> rememberedDevices) throws Exception {
        if (token == null || token.isBlank() || !CompanyFolderSnapshot.uuid(companyId)
                || !CompanyFolderSnapshot.validRole(role)) {
            throw new IOException("Invalid original company folder scope");
        }
        CompanyFolderSnapshot.deviceIds(rememberedDevices);
        // companyId goes into the query unencoded; the UUID check above admits only hex digits and
        // hyphens.
        return CompanyFolderSnapshot.parse(
                get("/api/v1/companies/folders?companyId=" + companyId, token),
                companyId, role, rememberedDevices);
    }

    void companyFolderWrite(String token, CompanyFolderMutation mutation) throws Exception {
        if (token == null || token.isBlank() || mutation == null) {
            throw new IOException("Original company folder intent required");
        }
        var response = post("/api/v1/companies/folders", token, mutation.body());
        mutation.requireReceipt(response);
    }

    Map<String, Object> companyCommercial(String token, String companyId) throws Exception {
        return get("/api/v1/companies/commercial?companyId="
                + URLEncoder.encode(companyId, StandardCharsets.UTF_8), token);
    }

    Map<String, Object> communications(String token, String companyId, String list,
            Map<String, Object> body, Map<String, String> query) throws Exception {
        if (!Set.of("contacts", "conversations", "messages", "read").contains(list)) {
            throw new IllegalArgumentException("Unknown communication resource");
        }
        String path = "/api/v1/companies/communications/" + list;
        if (body != null) {
            var next = new LinkedHashMap<String, Object>(body);
            // Put after the copy, so the companyId argument replaces any companyId already in
            // body.
            next.put("companyId", companyId);
            return post(path, token, next);
        }
        // Without a body this is a GET, and query must then be non-null. Every key and value is
        // URL-encoded.
        path += "?companyId=" + URLEncoder.encode(companyId, StandardCharsets.UTF_8);
        for (var entry : query.entrySet()) {
            path += "&" + URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8);
        }
        return get(path, token);
    }

    Map<String, Object> createCompany(String token, String name) throws Exception {
        return post("/api/v1/companies", token, Map.of("name", name));
    }

    CompanyCreateReceipt createManagedCompany(String token, String name) throws Exception {
        var safeName = name == null ? "" : name.strip();
        // The stripped name must have 1 to 120 characters. The reply must echo it unchanged, with
        // role OWNER and managed true.
        if (safeName.isBlank() || safeName.length() > 120) {
            throw new IOException("Invalid company name");
        }
        var response = post("/api/v1/companies/onboarding", token,
                Map.of("action", "create", "name", safeName));
        String companyId = companyUuid(string(response, "companyId"));
        if (!safeName.equals(string(response, "name"))
                || !"OWNER".equals(string(response, "role"))
                || !Boolean.TRUE.equals(response.get("managed"))) {
            throw new IOException("Company creation acknowledgement was not confirmed");
        }
        return new CompanyCreateReceipt(companyId, safeName);
    }

    void companyWrite(String token, String operation, Map<String, Object> body) throws Exception {
        if (!Set.of("", "members", "devices").contains(operation)) {
            throw new IllegalArgumentException("Unknown company action");
        }
        var response = post("/api/v1/companies" + (operation.isEmpty() ? "" : "/" + operation), token, body);
        // Only member and device writes have their update receipt checked; the reply from the base
        // path is not inspected.
        if (!operation.isEmpty()) {
            CompanyWriteReceipt63.requireUpdated(response);
        }
    }

    void deleteCompany(String token, String companyId, String name, String confirmation,
            String reason, boolean permanent) throws Exception {
        CompanyDeletionPolicy.requireReceipt(companyId, post(
                "/api/v1/companies/delete", token,
                CompanyDeletionPolicy.request(companyId, name, confirmation, reason, permanent)));
    }

    Enrollment enroll(String token, String hostDeviceId, String alias, String appVersion)
            throws Exception {
        // Always refused; enrollment goes through the supported upgrade operations.
        throw new IOException(
                "Use an original supported enrollment/upgrade operation");
    }

    CompanyHostProfile companyHostProfile(String token) throws Exception {
        var response = get("/api/v1/companies/onboarding/profile", token);
        // More than 100 companies, or a selectionRequired that is not a boolean, rejects the whole
        // profile.
        if (!(response.get("companies") instanceof List<?> values)
                || values.size() > 100 || !(response.get("selectionRequired") instanceof Boolean)) {
            throw new IOException("Invalid company Host profile");
        }
        Map<String, String> companies = new LinkedHashMap<>();
        for (Object value : values) {
            var company = object(value);
            String id = companyUuid(string(company, "companyId"));
            String role = string(company, "role");
            // putIfAbsent returns the earlier role for a repeated id, so a duplicate company
            // rejects the profile instead of overwriting.
            if (!Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER").contains(role)
                    || companies.putIfAbsent(id, role) != null) {
                throw new IOException("Invalid approved company membership");
            }
        }
        Set<String> ids = companies.keySet();
        String primary = string(response, "primaryCompanyId");
        String automatic = string(response, "automaticCompanyId");
        // An empty primary means none. A set primary must be one of the listed companies, compared
        // exactly as sent because ids keep their case.
        if (!primary.isEmpty() && !ids.contains(companyUuid(primary))) {
            throw new IOException("Invalid primary company");
        }
        String expectedAutomatic = !primary.isEmpty() ? primary
                : ids.size() == 1 ? ids.iterator().next() : "";
        boolean expectedSelection = ids.size() > 1 && primary.isEmpty();
        // The service's automatic choice must equal one derived here: the primary company when
        // set, else the only company, else empty. Selection is required only with two or more
        // companies and no primary. One company and no primary gives that id and false; no
        // companies gives "" and false.
        if (!automatic.equals(expectedAutomatic)
                || (boolean) response.get("selectionRequired") != expectedSelection) {
            throw new IOException("Inconsistent company Host selection");
        }
        // Map.copyOf keeps no insertion order, so callers cannot rely on the order the companies
        // arrived in.
        return new CompanyHostProfile(automatic,
                (boolean) response.get("selectionRequired"), Map.copyOf(companies));
    }

    CompanyHostBinding registerCompanyHost(String token, String hostDeviceId, String alias,
            String appVersion, String deviceToken, String companyId) throws Exception {
        // Checked first, so a malformed company id fails before the registration request.
        String expected = companyUuid(companyId);
        // The existing token must be exactly 43 characters from A-Z, a-z, 0-9, '_' and '-'.
        if (deviceToken == null || !deviceToken.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Invalid existing Host credential");
        }
        // The company id is not sent. It is only compared with the acknowledgement, which must
        // also echo the device id and the same token and report registered true.
        var response = post("/api/v1/companies/hosts/register", token, Map.of(
                "deviceId", hostDeviceId,
                "alias", alias,
                "appVersion", appVersion,
                "deviceToken", deviceToken));
        if (!Boolean.TRUE.equals(response.get("registered"))
                || !hostDeviceId.equals(string(response, "deviceId"))
                || !expected.equals(companyUuid(string(response, "companyId")))
                || !deviceToken.equals(string(response, "deviceToken"))
                || !(response.get("alreadyRegistered") instanceof Boolean already)) {
            throw new IOException("Company Host acknowledgement did not match the original registration");
        }
        return new CompanyHostBinding(expected, already);
    }

    /**
     * Accepts the 8-4-4-4-12 hex form in either case, without braces, and returns it unchanged.
     */
    private static String companyUuid(String value) throws IOException {
        if (value == null
                || !value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            throw new IOException("Invalid company identity");
        }
        return value;
    }

    CompanyJoinReceipt joinCompany(String token, String code) throws Exception {
        final String normalized;
        try {
            normalized = CompanyAccountText.normalizedCode(code);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid company code");
        }
        if (normalized.isEmpty()) {
            throw new IOException("Company code is required");
        }
        var response = post("/api/v1/companies/onboarding", token,
                Map.of("action", "join", "companyCode", normalized));
        // Extra or missing keys reject the acknowledgement before any field is read.
        if (!response.keySet().equals(Set.of("companyId", "status", "membershipApproved"))) {
            throw new IOException("Invalid company join acknowledgement");
        }
        String companyId = companyUuid(string(response, "companyId"));
        String status = string(response, "status");
        // membershipApproved must be true exactly when status is ACTIVE; PENDING and INVITED must
        // report false.
        if (!Set.of("PENDING", "ACTIVE", "INVITED").contains(status)
                || !(response.get("membershipApproved") instanceof Boolean approved)
                || approved != status.equals("ACTIVE")) {
            throw new IOException("Invalid company join acknowledgement");
        }
        return new CompanyJoinReceipt(companyId, status);
    }

    CompanyManagedEnable63.Preview companyManagedEnablePreview63(
            String token, String companyId, String displayedName,
            BooleanSupplier stillCurrent) throws Exception {
        // Every read is followed by a check that the action is still current.
        companyUuid(companyId);
        // Also checked before the first read, so a stale action sends no request at all.
        requireCompanyEnableCurrent63(token, stillCurrent);
        var legacy = companyRows(token, "companies", null);
        requireCompanyEnableCurrent63(token, stillCurrent);
        var status = get("/api/v1/companies/onboarding?companyId="
                + URLEncoder.encode(companyId, StandardCharsets.UTF_8), token);
        requireCompanyEnableCurrent63(token, stillCurrent);
        return CompanyManagedEnable63.preview(legacy, status, companyId, displayedName);
    }

    CompanyManagedEnable63.Preview enableManagedCompany63(
            String token, CompanyManagedEnable63.Preview authorizedPreview,
            BooleanSupplier stillCurrent) throws Exception {
        // The authorized preview is first checked against itself. A fresh preview is then read and
        // must still match it before the enable request is sent.
        CompanyManagedEnable63.requireOriginalLegacy(
                authorizedPreview, authorizedPreview);
        var freshBeforeIntent = companyManagedEnablePreview63(
                token, authorizedPreview.companyId(), authorizedPreview.name(), stillCurrent);
        CompanyManagedEnable63.requireOriginalLegacy(authorizedPreview, freshBeforeIntent);
        // Currency checks bracket every request, so an action that stops being current aborts
        // before the POST or before its result is returned.
        requireCompanyEnableCurrent63(token, stillCurrent);
        var response = post("/api/v1/companies/onboarding", token,
                Map.of("action", "enable", "companyId", authorizedPreview.companyId(),
                        "acknowledgeRoleAccess", true));
        requireCompanyEnableCurrent63(token, stillCurrent);
        var receipt = CompanyManagedEnable63.receipt(response, authorizedPreview.companyId());
        var freshAfterIntent = companyManagedEnablePreview63(
                token, authorizedPreview.companyId(), authorizedPreview.name(), stillCurrent);
        // Both the receipt and a second fresh preview must show the change. The Host profile must
        // then list the account as OWNER of this company.
        CompanyManagedEnable63.requireEnabled(authorizedPreview, receipt, freshAfterIntent);
        requireCompanyEnableCurrent63(token, stillCurrent);
        var profile = companyHostProfile(token);
        requireCompanyEnableCurrent63(token, stillCurrent);
        if (!"OWNER".equals(profile.approvedCompanyRoles().get(authorizedPreview.companyId()))) {
            throw new IOException("Managed owner membership readback differs");
        }
        return freshAfterIntent;
    }

    private static final Set<String> DEVICE_PERMISSION_NAMES =
            Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS", "FULL_CONTROL");
}
