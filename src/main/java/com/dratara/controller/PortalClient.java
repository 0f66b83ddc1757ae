/*
 * Wraps the account service's JSON-over-HTTP API for the desktop controller and host. The base URL
 * is checked once, and every request goes through one shared HttpClient. Responses become maps
 * that each typed method checks field by field before it builds a record. Ordinary calls go
 * through get, post and responseValue, which raise PortalException with the HTTP status and error
 * code. Connect, timeout and name-lookup failures become ApiTransportException so
 * serviceStatusRecheckSuggested can detect them. Signaling calls are tracked so
 * cancelSignalingWaits can abort them together, and preview objects and the numbered exchange
 * classes tie each later write to this same client, token and one-time attempt, under fixed time
 * budgets.
 */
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
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.RelayWebSocketTransport;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.Locale;
import com.dratara.p2p.WebRtcDataDescription;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.LicenseLeaseGuard;
import com.dratara.p2p.SessionSecurityLease;
import com.dratara.p2p.SessionSecurityLeaseGuard;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import com.dratara.p2p.ClientStatusFailurePolicy;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.HashSet;

/**
 * State is deliberately small: the checked base URL, the installation key provider and its two
 * clocks, one HttpClient, and two volatile values (relaySupported, hostAuthorizationVersion) that
 * forParticipant copies once into a new client rather than sharing.
 */
final class PortalClient {

    /**
     * Built only by createManagedCompany, after the service has echoed the stripped name, the
     * OWNER role and the managed flag, so name here is the locally stripped value that the service
     * confirmed.
     */
    record CompanyCreateReceipt(String companyId, String name) {}

    /**
     * automaticCompanyId is empty when the account has no primary company and not exactly one
     * membership; approvedCompanyRoles maps each company id to OWNER, ADMIN, TECHNICIAN or VIEWER
     * and is an unmodifiable copy.
     */
    record CompanyHostProfile(String automaticCompanyId, boolean selectionRequired,
            Map<String, String> approvedCompanyRoles) {}

    /**
     * companyId is the locally checked id the caller expected, and alreadyRegistered is the
     * service's own Boolean passed through unchanged.
     */
    record CompanyHostBinding(String companyId, boolean alreadyRegistered) {}

    /**
     * status is one of PENDING, ACTIVE or INVITED; joinCompany rejects any other value before
     * building this record.
     */
    record CompanyJoinReceipt(String companyId, String status) {}

    /**
     * confirmationQueued is only ever true when register finds Boolean true under
     * confirmationQueued; login, refresh and resumeSession always pass false.
     */
    record Session(String token, String email, String displayName, boolean confirmationQueued) {
        /**
         * Uses the email as the display name and reports no queued confirmation, e.g. Session("t",
         * "a@b") has displayName "a@b".
         */
        Session(String token, String email) {
            this(token, email, email, false);
        }

        /**
         * Same email-as-display-name default as the two-argument form, but lets the caller say
         * whether a confirmation message was queued.
         */
        Session(String token, String email, boolean confirmationQueued) {
            this(token, email, email, confirmationQueued);
        }
    }

    record Enrollment(String deviceToken) {}
    /**
     * Raised for any non-2xx response that this class reads; callers branch on status (for example
     * 404/405 versus other 4xx) and on code, which is the service's error string or empty.
     */
    static final class PortalException extends IOException {
        /**
         * Read directly by the error mappers in this class, which treat 4xx other than 408 and 429
         * as a refusal and anything else as retryable.
         */
        final int status;
        final String code;

        String code() {
            return code;
        }

        /**
         * Leaves code empty, which originalHostFailureDetail63 treats as not in its allowed set
         * and so reports nothing for it.
         */
        PortalException(int status, String message) {
            this(status, message, "");
        }

        /**
         * code is stored as given; responseValue never passes null, but the other paths pass
         * string literals or a pattern-checked error code.
         */
        PortalException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8787";
    private static final boolean EXISTING_OWNED_IDENTITY_UPGRADE59 = false;
    /**
     * Holds the HTTP participant that an OwnedAssignmentResponse59 must still match before
     * acknowledgement; acknowledge59 clears it with compareAndSet so only one response can claim
     * it.
     */
    private final AtomicReference<OwnedUpgradeHttpOriginal59> originalOwnedUpgradeHttp59 = new AtomicReference<>();
    /**
     * One helper per PortalClient; unattended reauthentication and registration-removal preview
     * and write are sent through it. A participant made by forParticipant gets its own fresh
     * helper.
     */
    private final WindowsExplicitMutationHttp63 explicitMutations63 = new WindowsExplicitMutationHttp63();
    private final String baseUrl;
    private final ControllerInstallationClient.KeyProvider installationKeys;
    private final ControllerInstallationClient installationClient;
    private final LongSupplier installationWall;
    private final LongSupplier installationMonotonic;
    /**
     * False until signalingConfig sees relayFallbackVersion 1; openRelay refuses to run while it
     * is false, so signalingConfig (or forParticipant copying a true value) must come first.
     */
    private volatile boolean relaySupported;
    /**
     * Written only by OriginalHeartbeatResponse59.publishOriginal59 on the owning client; volatile
     * so readers on other threads see the latest published version.
     */
    private volatile long hostAuthorizationVersion;
    /**
     * Shared by every request made by this instance, including the dedicated upgrade threads; only
     * connecting is capped here at 12 seconds, while each request sets its own total timeout (15,
     * 20, 25 or 35 seconds).
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).build();
    /**
     * Futures for in-flight signaling sends; sendSignaling adds each one and removes it in a
     * finally block, so the set only holds requests that have not yet returned or failed.
     */
    private final Set<CompletableFuture<HttpResponse<String>>> signalingWaits = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by cancelSignalingWaits; sendSignaling compares its value before and after
     * registering a future so a cancellation that races with registration still reaches the new
     * request.
     */
    private final AtomicLong signalingWaitGeneration = new AtomicLong();

    /**
     * Hands out a worker from this client's own explicit-mutation helper; participants created by
     * forParticipant reserve from their separate helper.
     */
    WindowsExplicitMutationHttp63.Worker reserveExplicitMutationWorker63() {
        return explicitMutations63.reserveWorker();
    }

    boolean explicitMutationExitMustRetain63() {
        return explicitMutations63.exitMustRetainOriginal();
    }

    long hostAuthorizationVersion() {
        return hostAuthorizationVersion;
    }

    /**
     * Builds a separate client with the same URL, key provider and clocks, which means a new
     * HttpClient, an empty signaling-wait set and a new mutation helper. The two volatile values
     * are copied as they stand now; later changes on either client are not seen by the other.
     */
    PortalClient forParticipant() {
        PortalClient participant = new PortalClient(
                baseUrl, installationKeys, installationWall, installationMonotonic);
        participant.relaySupported = relaySupported;
        participant.hostAuthorizationVersion = hostAuthorizationVersion;
        return participant;
    }

    PortalClient() {
        // The system property overrides the default, but its value still goes through
        // validateBaseUrl, so an http URL to a remote host fails here with
        // IllegalArgumentException.
        this(System.getProperty("fronts.portal.url", DEFAULT_BASE_URL));
    }

    PortalClient(String baseUrl) {
        this(baseUrl, ControllerInstallationStore.defaultStore());
    }

    PortalClient(String baseUrl, ControllerInstallationClient.KeyProvider installationKeys) {
        // Wall time comes from System.currentTimeMillis and monotonic time from
        // WindowsSecurityClock.elapsedNanos; tests can pass their own suppliers through the
        // four-argument constructor.
        this(baseUrl, installationKeys, System::currentTimeMillis, WindowsSecurityClock::elapsedNanos);
    }

    PortalClient(String baseUrl, ControllerInstallationClient.KeyProvider installationKeys,
            LongSupplier installationWallTime, LongSupplier installationMonotonicTime) {
        // Validation runs first, so a bad URL throws IllegalArgumentException before the null
        // checks on the key provider and clocks are reached.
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
                        if (error.status == 404 || error.status == 405) {
                            throw new ControllerInstallationClient.UpdateRequiredException();
                        }
                        // 408 and 429 are excluded so a timeout or rate limit stays a retryable
                        // PortalException; for example 403 becomes AuthorizationDeniedException
                        // while 429 is rethrown as PortalException(429).
                        if (error.status >= 400
                                && error.status < 500
                                && error.status != 408
                                && error.status != 429) {
                            throw new ControllerInstallationClient.AuthorizationDeniedException();
                        }
                        // 5xx responses, 408, 429 and statuses below 400 are rethrown unchanged;
                        // transport failures are not PortalException and pass through this lambda
                        // untouched.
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
        // A new MeetingHomeTransport is made for every call; it shares this client's HttpClient
        // and base URL and keeps nothing between calls.
        return new MeetingHomeTransport(client, baseUrl).request(accessToken, method, body);
    }

    Map<String, Object> meetingGuestInvitation(String method, String accessToken) throws Exception {
        // Origins not approved by NativeMeetingGuestInvitation get a 503 PortalException with code
        // FEATURE_UNAVAILABLE without any network request being made.
        if (!NativeMeetingGuestInvitation.approvedServiceOrigin(baseUrl)) {
            throw new PortalException(503, "Browser guest links are unavailable for this service origin",
                    "FEATURE_UNAVAILABLE");
        }
        return new NativeMeetingGuestInvitationTransport(client, baseUrl)
                .request(method, accessToken);
    }

    /** Reads the client service status without an account session. */
    ClientServiceStatus clientStatus(int build) throws Exception {
        // Zero is accepted and only negatives are refused; the request sends no Authorization
        // header, and the fixed platform WINDOWS and the build are also handed to
        // ClientServiceStatus.parse along with the response.
        if (build < 0) {
            throw new IllegalArgumentException("A valid client build is required");
        }
        return ClientServiceStatus.parse(
                get("/api/v1/client-status?platform=WINDOWS&build=" + build, null), "WINDOWS", build);
    }

    boolean isLocal() {
        // Reads the host from the stored URL each time; for an IPv6 literal URI.getHost returns it
        // in brackets, which isLoopbackHost strips before comparing.
        return isLoopbackHost(URI.create(baseUrl).getHost());
    }

    /**
     * Returns the trimmed URL with at most one trailing slash removed; a value ending in two
     * slashes keeps one. Scheme case is accepted either way and is returned as the caller wrote
     * it.
     */
    static String validateBaseUrl(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("The account service URL is required");
        }
        // The trimmed text, not a re-serialised URI, is what gets stored, so path and case stay
        // exactly as supplied.
        String candidate = value.trim();
        URI uri;
        try {
            // URI.create reports syntax errors as IllegalArgumentException; it is rewrapped with a
            // user-facing message and the original kept as cause.
            uri = URI.create(candidate);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("The account service URL is invalid", error);
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Refuses a missing scheme or host, any scheme other than http or https, embedded
        // credentials, a query or a fragment; a path prefix is allowed and later request paths are
        // appended after it.
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException(
                    "Use an http:// or https:// account service URL without credentials, query, or fragment");
        }
        // Plain http is allowed only when isLoopbackHost accepts the host; every other host must
        // use https.
        if (scheme.equalsIgnoreCase("http") && !isLoopbackHost(host)) {
            throw new IllegalArgumentException(
                    "A non-local account service must use https://; plain HTTP is allowed only on loopback");
        }
        // Dropping one trailing slash keeps joins like baseUrl + "/health" from producing a double
        // slash.
        return candidate.endsWith("/")
                ? candidate.substring(0, candidate.length() - 1)
                : candidate;
    }

    private static boolean isLoopbackHost(String host) {
        if (host == null) {
            return false;
        }
        // Brackets are removed only when both are present, so a host written as [::1] matches the
        // ::1 literal.
        String literal = host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1)
                : host;
        return "127.0.0.1".equals(literal)
                || "localhost".equalsIgnoreCase(literal)
                || "::1".equals(literal)
                || "0:0:0:0:0:0:0:1".equals(literal);
    }

    void health() throws Exception {
        // The body is never read for meaning; only a 2xx status passes. Because client.send is
        // called directly, a connect or timeout failure surfaces as the raw IOException, not
        // ApiTransportException.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/health"))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json").GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Account service returned HTTP " + response.statusCode());
        }
    }

    Session login(String email, char[] password) throws Exception {
        // An empty MFA code is treated the same as none: login skips the mfaCode field for blank
        // values.
        return login(email, password, "");
    }

    Session login(String email, char[] password, String mfaCode) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        // The char array is turned into a String for the JSON body; this method does not clear the
        // caller's array.
        body.put("password", new String(password));
        // Blank or null codes are omitted entirely; a present code is stripped of surrounding
        // whitespace before sending.
        if (mfaCode != null && !mfaCode.isBlank()) {
            body.put("mfaCode", mfaCode.strip());
        }
        Map<String, Object> resp = post("/api/v1/accounts/login", null, body);
        // account must be a JSON object; a missing email throws, while a missing displayName is
        // passed as null to WorkspaceText.displayName, and a displayName that is present but not a
        // string fails the cast with ClassCastException.
        Map<String, Object> account = object(resp.get("account"));
        return new Session(string(resp, "token"), string(account, "email"),
                WorkspaceText.displayName((String) account.get("displayName"), string(account, "email")),
                false);
    }

    Session register(String email, char[] password) throws Exception {
        // The default display name is the text before the first '@', e.g. "ann@example" gives
        // "ann"; with no '@' the whole email is used, and a null email throws
        // NullPointerException.
        return register(email, password, email.split("@")[0]);
    }

    Session register(String email, char[] password, String displayName) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", new String(password));
        email.indexOf('@');
        body.put("displayName", displayName);
        // The response is read the same way as login: a token string and an account object with an
        // email are required.
        Map<String, Object> resp = post("/api/v1/accounts/register", null, body);
        Map<String, Object> account = object(resp.get("account"));
        return new Session(string(resp, "token"), string(account, "email"),
                WorkspaceText.displayName((String) account.get("displayName"), string(account, "email")),
                Boolean.TRUE.equals(resp.get("confirmationQueued")));
    }

    Session refresh(String refreshToken) throws Exception {
        // The refresh token is sent as the bearer credential with an empty JSON object as body;
        // the returned token replaces it in the new Session.
        Map<String, Object> resp = post("/api/v1/accounts/refresh", refreshToken, Map.of());
        Map<String, Object> account = object(resp.get("account"));
        return new Session(string(resp, "token"), string(account, "email"),
                WorkspaceText.displayName(
                        (String) account.get("displayName"), string(account, "email")),
                false);
    }

    /**
     * Confirms a stored session is still accepted by reading the account's MFA status with its
     * token. The response is only shape-checked; the returned Session reuses the stored token,
     * email and display name rather than any server values.
     */
    Session resumeSession(WindowsSessionStore.StoredSession stored) throws Exception {
        Objects.requireNonNull(stored);
        var account = get("/api/v1/accounts/mfa", stored.token());
        // Set equality means the response must have exactly these five keys; an extra or missing
        // key fails the whole check.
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
        return new Session(stored.token(), stored.email(), stored.displayName(), false);
    }

    String updateProfile(String token, String displayName) throws Exception {
        // Returns the display name the service stored, which may differ from what was sent; a
        // response without account.displayName throws.
        var resp = post("/api/v1/accounts/profile", token, Map.of("displayName", displayName));
        return string(object(resp.get("account")), "displayName");
    }

    void logout(String token) throws Exception {
        // The local installation registration is cleared in the finally block, so it is forgotten
        // even when the logout request fails, and that failure still propagates afterwards.
        try {
            post("/api/v1/accounts/logout", token, Map.of());
        } finally {
            installationClient.clearRegistration();
        }
    }

    /** Confirms password and MFA code for unattended access; the service must report a fresh authentication time. */
    void reauthenticateUnattended(String token, char[] password, char[] mfaCode) throws Exception {
        // Uses a supplier that always answers true, so only the mutation helper's own rules can
        // stop the request.
        reauthenticateUnattended(token, password, mfaCode, () -> true);
    }

    void reauthenticateUnattended(String token, char[] password, char[] mfaCode,
            BooleanSupplier stillCurrent) throws Exception {
        // Empty or missing inputs fail before any request is built, with the same message for
        // every case.
        if (token == null || token.isBlank() || password == null || password.length == 0
                || mfaCode == null || mfaCode.length == 0) {
            throw new IOException("Reauthentication is required");
        }
        // Captured before the request so the server's authentication time can be compared with the
        // start of this attempt, not only with its end.
        long startedAt = System.currentTimeMillis();
        Map<String, Object> body = new LinkedHashMap<>();
        try {
            body.put("password", new String(password));
            body.put("mfaCode", new String(mfaCode).strip());
            // Sent through the explicit-mutation helper with stillCurrent, so the helper can
            // refuse to start or continue once the caller's context is gone.
            Map<String, Object> response = explicitMutationPost63(
                    "/api/v1/accounts/reauthenticate",
                    token,
                    body,
                    stillCurrent,
                    WindowsExplicitMutationHttp63.Purpose.UNATTENDED_REAUTHENTICATION);
            Object authenticatedAt = response.get("authenticatedAt");
            // Exactly two keys, recentlyAuthenticated true, and a whole-number millisecond time
            // within 30 seconds of the call window. For a call started at 1,000,000 and answered
            // at 1,005,000, authenticatedAt must lie between 970,000 and 1,035,000.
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
            // Clearing drops the map's references to the password and code whether the call
            // succeeds or throws.
            body.clear();
        }
    }

    void accountRecovery(String action, String email, String code, String password) throws Exception {
        // Map.of throws NullPointerException for any null argument, so every field must be
        // supplied (possibly empty) before anything is sent.
        post("/api/v1/accounts/recovery", null,
                Map.of("action", action, "email", email, "code", code, "password", password));
    }

    Map<String, Object> accountSecurity(String token) throws Exception {
        return get("/api/v1/accounts/security", token);
    }

    List<Map<String, Object>> superAdmins(String token) throws Exception {
        // The response must hold an admins array; each element must be a JSON object, otherwise
        // object() throws IOException.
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
        // Like accountRecovery, Map.of refuses null values, so a null email or password fails
        // locally.
        post("/api/v1/admin/super-admins", token,
                Map.of("action", action, "email", email, "password", password));
    }

    List<Map<String, Object>> companyRows(
            String token, String list, String companyId) throws Exception {
        // Only the six named views are accepted; "companies" reads the base path while the others
        // use a sub-path. For example list "members" with companyId "c1" requests
        // /api/v1/companies/members?companyId=c1 and reads the members array.
        if (!Set.of("companies", "invitations", "members", "devices", "grants", "audit")
                .contains(list)) {
            throw new IllegalArgumentException("Unknown company view");
        }
        String path = "/api/v1/companies" + (list.equals("companies") ? "" : "/" + list);
        // A null or blank companyId leaves the query off entirely rather than sending an empty
        // value.
        if (companyId != null && !companyId.isBlank()) {
            path += "?companyId=" + URLEncoder.encode(companyId, StandardCharsets.UTF_8);
        }
        if (get(path, token).get(list) instanceof List<?> values) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object value : values) {
                result.add(object(value));
            }
            // Returns an unmodifiable copy; every row is a fresh map holding only String keys.
            return List.copyOf(result);
        }
        throw new IOException("Invalid company response");
    }

    CompanyFolderSnapshot companyFolders(String token, String companyId, String role,
            List<Map<String, Object>> rememberedDevices) throws Exception {
        // Token, company id and role are checked before any network call, using
        // CompanyFolderSnapshot's own rules for the id and role.
        if (token == null || token.isBlank() || !CompanyFolderSnapshot.uuid(companyId)
                || !CompanyFolderSnapshot.validRole(role)) {
            throw new IOException("Invalid original company folder scope");
        }
        // Called for its checks only; its result is discarded, so any exception it raises stops
        // the call before the request is sent.
        CompanyFolderSnapshot.deviceIds(rememberedDevices);
        return CompanyFolderSnapshot.parse(
                get("/api/v1/companies/folders?companyId=" + companyId, token),
                companyId, role, rememberedDevices);
    }

    void companyFolderWrite(String token, CompanyFolderMutation mutation) throws Exception {
        if (token == null || token.isBlank() || mutation == null) {
            throw new IOException("Original company folder intent required");
        }
        // The mutation supplies its own body and then checks the response itself, so a write that
        // the service answers with an unexpected receipt still fails here.
        var response = post("/api/v1/companies/folders", token, mutation.body());
        mutation.requireReceipt(response);
    }

    Map<String, Object> companyCommercial(String token, String companyId) throws Exception {
        // companyId is URL-encoded; a null companyId makes URLEncoder throw NullPointerException
        // before sending.
        return get("/api/v1/companies/commercial?companyId="
                + URLEncoder.encode(companyId, StandardCharsets.UTF_8), token);
    }

    Map<String, Object> communications(String token, String companyId, String list,
            Map<String, Object> body, Map<String, String> query) throws Exception {
        // Four resources only; a non-null body means POST, a null body means GET with query
        // parameters.
        if (!Set.of("contacts", "conversations", "messages", "read").contains(list)) {
            throw new IllegalArgumentException("Unknown communication resource");
        }
        String path = "/api/v1/companies/communications/" + list;
        if (body != null) {
            // Copies the caller's body so it is not changed; companyId is then set last and
            // replaces any companyId the caller had put in.
            var next = new LinkedHashMap<String, Object>(body);
            next.put("companyId", companyId);
            return post(path, token, next);
        }
        path += "?companyId=" + URLEncoder.encode(companyId, StandardCharsets.UTF_8);
        // Each query key and value is URL-encoded and joined with '&' after companyId, in the
        // map's own iteration order; query must be non-null on the GET path.
        for (var entry : query.entrySet()) {
            path += "&" + URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8);
        }
        return get(path, token);
    }

    Map<String, Object> createCompany(String token, String name) throws Exception {
        // No local checks on the name; whatever the service returns is handed back unparsed beyond
        // being a JSON object.
        return post("/api/v1/companies", token, Map.of("name", name));
    }

    CompanyCreateReceipt createManagedCompany(String token, String name) throws Exception {
        // A null name becomes empty and then fails; the stripped name must be 1 to 120 characters.
        var safeName = name == null ? "" : name.strip();
        if (safeName.isBlank() || safeName.length() > 120) {
            throw new IOException("Invalid company name");
        }
        var response = post("/api/v1/companies/onboarding", token,
                Map.of("action", "create", "name", safeName));
        // The id is checked to be a UUID before the other fields, so a malformed id fails with its
        // own message.
        String companyId = companyUuid(string(response, "companyId"));
        // The service must echo the exact stripped name, report OWNER, and mark the company
        // managed with Boolean true.
        if (!safeName.equals(string(response, "name"))
                || !"OWNER".equals(string(response, "role"))
                || !Boolean.TRUE.equals(response.get("managed"))) {
            throw new IOException("Company creation acknowledgement was not confirmed");
        }
        return new CompanyCreateReceipt(companyId, safeName);
    }

    void companyWrite(String token, String operation, Map<String, Object> body) throws Exception {
        // Operation "" posts to the base companies path; "members" and "devices" post to sub-paths
        // and also require an updated receipt.
        if (!Set.of("", "members", "devices").contains(operation)) {
            throw new IllegalArgumentException("Unknown company action");
        }
        var response = post("/api/v1/companies" + (operation.isEmpty() ? "" : "/" + operation), token, body);
        // The base-path write is not receipt-checked; only the two sub-path operations go through
        // CompanyWriteReceipt63.requireUpdated.
        if (!operation.isEmpty()) {
            CompanyWriteReceipt63.requireUpdated(response);
        }
    }

    void deleteCompany(String token, String companyId, String name, String confirmation,
            String reason, boolean permanent) throws Exception {
        // CompanyDeletionPolicy builds the request body and then checks the receipt against the
        // same company id, so a reply for another company fails.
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
        // The profile must carry a companies array of at most 100 entries and a Boolean
        // selectionRequired.
        var response = get("/api/v1/companies/onboarding/profile", token);
        if (!(response.get("companies") instanceof List<?> values)
                || values.size() > 100 || !(response.get("selectionRequired") instanceof Boolean)) {
            throw new IOException("Invalid company Host profile");
        }
        Map<String, String> companies = new LinkedHashMap<>();
        for (Object value : values) {
            var company = object(value);
            String id = companyUuid(string(company, "companyId"));
            String role = string(company, "role");
            // Each entry needs a UUID id and one of four roles; ids are compared as given, so one
            // UUID written in two letter cases counts as two entries.
            if (!Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER").contains(role)
                    || companies.putIfAbsent(id, role) != null) {
                throw new IOException("Invalid approved company membership");
            }
        }
        Set<String> ids = companies.keySet();
        // primaryCompanyId must be present as a string; the empty string means no primary, and a
        // non-empty value must be one of the listed companies.
        String primary = string(response, "primaryCompanyId");
        String automatic = string(response, "automaticCompanyId");
        if (!primary.isEmpty() && !ids.contains(companyUuid(primary))) {
            throw new IOException("Invalid primary company");
        }
        // Expected automatic company: the primary if set, else the only membership, else empty.
        // With two memberships and no primary, automatic must be empty and selectionRequired true.
        String expectedAutomatic = !primary.isEmpty() ? primary
                : ids.size() == 1 ? ids.iterator().next() : "";
        boolean expectedSelection = ids.size() > 1 && primary.isEmpty();
        if (!automatic.equals(expectedAutomatic)
                || (boolean) response.get("selectionRequired") != expectedSelection) {
            throw new IOException("Inconsistent company Host selection");
        }
        // The returned automatic id is the server's value, already proven equal to the one
        // computed locally.
        return new CompanyHostProfile(automatic,
                (boolean) response.get("selectionRequired"), Map.copyOf(companies));
    }

    CompanyHostBinding registerCompanyHost(String token, String hostDeviceId, String alias,
            String appVersion, String deviceToken, String companyId) throws Exception {
        // The expected company is checked locally but not sent; the service chooses the company,
        // and the call fails unless it answers with this id.
        String expected = companyUuid(companyId);
        // The existing device token must be exactly 43 URL-safe base64 characters; anything else
        // fails before a request is built.
        if (deviceToken == null || !deviceToken.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Invalid existing Host credential");
        }
        // Map.of throws NullPointerException if hostDeviceId, alias or appVersion is null.
        var response = post("/api/v1/companies/hosts/register", token, Map.of(
                "deviceId", hostDeviceId,
                "alias", alias,
                "appVersion", appVersion,
                "deviceToken", deviceToken));
        // Every sent value must be echoed, registered must be true, and alreadyRegistered must be
        // a Boolean; either value of that flag is accepted.
        if (!Boolean.TRUE.equals(response.get("registered"))
                || !hostDeviceId.equals(string(response, "deviceId"))
                || !expected.equals(companyUuid(string(response, "companyId")))
                || !deviceToken.equals(string(response, "deviceToken"))
                || !(response.get("alreadyRegistered") instanceof Boolean already)) {
            throw new IOException("Company Host acknowledgement did not match the original registration");
        }
        return new CompanyHostBinding(expected, already);
    }

    private static String companyUuid(String value) throws IOException {
        // Accepts 8-4-4-4-12 hex groups in either letter case and returns the value unchanged, not
        // lower-cased.
        if (value == null
                || !value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            throw new IOException("Invalid company identity");
        }
        return value;
    }

    CompanyJoinReceipt joinCompany(String token, String code) throws Exception {
        final String normalized;
        try {
            // An IllegalArgumentException from normalisation is reported as an invalid code; an
            // empty normalised code is rejected separately.
            normalized = CompanyAccountText.normalizedCode(code);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid company code");
        }
        if (normalized.isEmpty()) {
            throw new IOException("Company code is required");
        }
        var response = post("/api/v1/companies/onboarding", token,
                Map.of("action", "join", "companyCode", normalized));
        // The join acknowledgement must have exactly three keys.
        if (!response.keySet().equals(Set.of("companyId", "status", "membershipApproved"))) {
            throw new IOException("Invalid company join acknowledgement");
        }
        String companyId = companyUuid(string(response, "companyId"));
        String status = string(response, "status");
        // membershipApproved must be true exactly when status is ACTIVE: PENDING with false
        // passes, ACTIVE with false or INVITED with true fails.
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
        // The first argument here is the access token, so the check amounts to a non-blank token
        // plus stillCurrent answering true.
        requireCompanyEnableCurrent63(token, stillCurrent);
        // Reads the full companies list with no company filter, then the onboarding status of this
        // one company.
        var legacy = companyRows(token, "companies", null);
        requireCompanyEnableCurrent63(token, stillCurrent);
        var status = get("/api/v1/companies/onboarding?companyId="
                + URLEncoder.encode(companyId, StandardCharsets.UTF_8), token);
        requireCompanyEnableCurrent63(token, stillCurrent);
        // CompanyManagedEnable63.preview combines both reads with the id and displayed name into
        // the preview handed back to the caller.
        return CompanyManagedEnable63.preview(legacy, status, companyId, displayedName);
    }

    CompanyManagedEnable63.Preview enableManagedCompany63(
            String token, CompanyManagedEnable63.Preview authorizedPreview,
            BooleanSupplier stillCurrent) throws Exception {
        // Passing the same preview as both arguments checks the authorised preview on its own
        // before any network call.
        CompanyManagedEnable63.requireOriginalLegacy(
                authorizedPreview, authorizedPreview);
        // A fresh preview is taken just before the write and must still match the authorised one,
        // so a change since the user decided stops the enable.
        var freshBeforeIntent = companyManagedEnablePreview63(
                token, authorizedPreview.companyId(), authorizedPreview.name(), stillCurrent);
        CompanyManagedEnable63.requireOriginalLegacy(authorizedPreview, freshBeforeIntent);
        requireCompanyEnableCurrent63(token, stillCurrent);
        // The enable request always acknowledges role access; it carries only the company id
        // besides the action.
        var response = post("/api/v1/companies/onboarding", token,
                Map.of("action", "enable", "companyId", authorizedPreview.companyId(),
                        "acknowledgeRoleAccess", true));
        requireCompanyEnableCurrent63(token, stillCurrent);
        var receipt = CompanyManagedEnable63.receipt(response, authorizedPreview.companyId());
        // After the receipt, a second fresh preview must show the company enabled before the
        // method trusts the change.
        var freshAfterIntent = companyManagedEnablePreview63(
                token, authorizedPreview.companyId(), authorizedPreview.name(), stillCurrent);
        CompanyManagedEnable63.requireEnabled(authorizedPreview, receipt, freshAfterIntent);
        requireCompanyEnableCurrent63(token, stillCurrent);
        // The host profile is read back last and must list this company with the OWNER role for
        // the account.
        var profile = companyHostProfile(token);
        requireCompanyEnableCurrent63(token, stillCurrent);
        if (!"OWNER".equals(profile.approvedCompanyRoles().get(authorizedPreview.companyId()))) {
            throw new IOException("Managed owner membership readback differs");
        }
        // Returns the post-write preview, not the one the caller authorised.
        return freshAfterIntent;
    }

    /**
     * Five names; devicePermissions uses the size of this set as the upper bound on a permission
     * list.
     */
    private static final Set<String> DEVICE_PERMISSION_NAMES =
            Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS", "FULL_CONTROL");
    /**
     * requests holds unmodifiable copies of each pending request map, each with exactly five
     * string fields.
     */
    record CompanyJoinReviewProfile(
            String companyId, String role, String companyCode, boolean canApproveAdmin,
            List<Map<String, Object>> requests) {
    }
    /**
     * Passes only when the first argument is non-null and non-blank and the supplier is non-null
     * and answers true; a null supplier fails.
     */
    private static void requireCompanyEnableCurrent63(String companyId,BooleanSupplier current)throws IOException{
        if(companyId!=null&&!companyId.isBlank()&&current!=null&&current.getAsBoolean())return;
        throw new IOException("Original company owner context changed");
    }
    CompanyJoinReviewProfile companyJoinRequests(String accessToken,String companyId,String role)throws Exception{
        companyUuid(companyId);
        // Only OWNER and ADMIN may list join requests; the role is also checked against the one
        // the service echoes.
        if(!Set.of("OWNER","ADMIN").contains(role))throw new IOException("Company manager required");
        Map<String,Object> body=get("/api/v1/companies/onboarding?companyId="+URLEncoder.encode(companyId,StandardCharsets.UTF_8),accessToken);
        // A managed company with a well-formed code is required before requests are listed.
        if(!body.keySet().equals(Set.of("companyId","role","managed","companyCode","canEnableManaged","canApproveAdmin","requests"))||
                !companyId.equals(string(body,"companyId"))||!role.equals(string(body,"role"))||
                !(body.get("managed") instanceof Boolean managed)||!(managed&&string(body,"companyCode").matches("[A-HJ-NP-Z2-9]{8}"))||
                !(body.get("canEnableManaged") instanceof Boolean canOwner)||canOwner!=role.equals("OWNER")||
                !(body.get("canApproveAdmin") instanceof Boolean canAdmin)||canAdmin!=role.equals("OWNER")||
                !(body.get("requests") instanceof List<?> list)||list.size()>1000)
            throw new IOException("Company join-request scope was not confirmed");
        // The LinkedHashSet rejects a second request from the same account id and keeps the
        // response order.
        var ids=new LinkedHashSet<String>();
        var requests=new ArrayList<Map<String,Object>>();
        for(var item:list){
            var request=object(item);
            var accountId=companyUuid(string(request,"accountId"));
            // Each request needs exactly five keys, PENDING status, an email of up to 254
            // characters and a display name of up to 80, neither blank nor holding control
            // characters.
            if(!request.keySet().equals(Set.of("accountId","email","displayName","status","requestedAt"))||
                    !ids.add(accountId)||!"PENDING".equals(string(request,"status"))||
                    !boundedCompanyText(string(request,"email"),254)||!boundedCompanyText(string(request,"displayName"),80))
                throw new IOException("Invalid pending company request");
            // requestedAt must parse as an ISO-8601 instant with a zone designator such as a
            // trailing Z; the parsed value is not kept.
            try{Instant.parse(string(request,"requestedAt"));}catch(DateTimeParseException e){throw new IOException("Invalid request timestamp",e);}
            requests.add(Map.copyOf(request));
        }
        // canAdmin was proven equal to role OWNER above, so an ADMIN caller always receives false
        // here.
        return new CompanyJoinReviewProfile(companyId,role,string(body,"companyCode"),canAdmin,List.copyOf(requests));
    }
    private static boolean boundedCompanyText(String value,int max){
        // Length is counted in UTF-16 units; blank text and any ISO control character, such as a
        // tab, are refused.
        return !value.isBlank()&&value.length()<=max&&value.codePoints().noneMatch(Character::isISOControl);
    }
    void reviewCompanyJoinRequest(String accessToken,String companyId,String actorRole,String accountId,
                                  String resolvedRole,boolean approve)throws Exception{
        companyUuid(companyId);companyUuid(accountId);
        // An admin may not approve another admin.
        if(!Set.of("OWNER","ADMIN").contains(actorRole)||(approve&&(!Set.of("ADMIN","TECHNICIAN","VIEWER").contains(resolvedRole)||
                ("ADMIN".equals(actorRole)&&"ADMIN".equals(resolvedRole)))))
            throw new IOException("Company join-review role is not allowed");
        var request=new LinkedHashMap<String,Object>();
        request.put("action",approve?"approve":"reject");
        request.put("companyId",companyId);request.put("accountId",accountId);
        // The role is sent only with an approval; a rejection carries no role key.
        if(approve)request.put("role",resolvedRole);
        var body=post("/api/v1/companies/onboarding",accessToken,request);
        // The reply must have exactly updated and status; status must match the action, while
        // updated may be either Boolean value.
        if(!body.keySet().equals(Set.of("updated","status"))||!(body.get("updated") instanceof Boolean)||
                !(approve?"APPROVED":"REJECTED").equals(body.get("status")))
            throw new IOException("Company join-request change was not confirmed");
    }
    /**
     * One approved membership, as shown for choosing a default company.
     */
    record CompanyPrimaryChoice(String companyId,String name,String role){
    }
    /**
     * approvalActive mirrors whether membershipStatus is ACTIVE; companyPrimaryProfile refuses
     * entries where the two disagree.
     */
    record CompanyMembershipRequest(
            String companyId,String name,String status,String membershipStatus,boolean approvalActive){
    }
    /**
     * Unlike CompanyHostProfile, this keeps names, the selected primary and the full join-request
     * history.
     */
    record CompanyPrimaryProfile(List<CompanyPrimaryChoice> companies,String primaryCompanyId,
                                 String automaticCompanyId,boolean selectionRequired,
                                 List<CompanyMembershipRequest> joinRequests){
    }
    CompanyPrimaryProfile companyPrimaryProfile(String accessToken)throws Exception{
        var body=get("/api/v1/companies/onboarding/profile",accessToken);
        // Stricter than companyHostProfile: exactly five keys, up to 100 companies and up to 1000
        // join requests.
        if(!body.keySet().equals(Set.of("companies","primaryCompanyId","automaticCompanyId","selectionRequired","joinRequests"))||
                !(body.get("companies") instanceof List<?> companies)||companies.size()>100||
                !(body.get("joinRequests") instanceof List<?> requests)||requests.size()>1000||
                !(body.get("selectionRequired") instanceof Boolean required))
            throw new IOException("Invalid approved company profile");
        var seen=new LinkedHashMap<String,CompanyPrimaryChoice>();
        for(var item:companies){
            var company=object(item);
            var companyId=companyUuid(string(company,"companyId"));
            var name=string(company,"name");
            var role=string(company,"role");
            // Duplicates are found on the lower-cased id, so one UUID in two letter cases is
            // rejected, while the record keeps the id as received.
            if(!company.keySet().equals(Set.of("companyId","name","role"))||
                    !boundedCompanyText(name,120)||!Set.of("OWNER","ADMIN","TECHNICIAN","VIEWER").contains(role)||
                    seen.putIfAbsent(companyId.toLowerCase(Locale.ROOT),
                            new CompanyPrimaryChoice(companyId,name,role))!=null)
                throw new IOException("Invalid approved company membership");
        }
        var selected=string(body,"primaryCompanyId");
        var fallback=string(body,"automaticCompanyId");
        // The selected id is matched case-insensitively against memberships, but the later
        // fallback comparison is an exact string match.
        if(!selected.isEmpty()&&!seen.containsKey(companyUuid(selected).toLowerCase(Locale.ROOT)))
            throw new IOException("Invalid selected company");
        // The automatic company is the selected one, else the only membership, else none.
        if(!fallback.equals(!selected.isEmpty()?selected:
                seen.size()==1?seen.values().iterator().next().companyId():"")||
                required!=(seen.size()>1&&selected.isEmpty()))
            throw new IOException("Inconsistent company default");
        var pending=new ArrayList<CompanyMembershipRequest>();
        var requestCompanyIds=new LinkedHashSet<String>();
        // Each company may appear at most once in the history, again compared on the lower-cased
        // id.
        for(var requestValue:requests){
            var request=object(requestValue);var companyId=companyUuid(string(request,"companyId"));
            var membershipStatus=string(request,"membershipStatus");
            if(!request.keySet().equals(Set.of(
                    "companyId","name","status","membershipStatus","approvalActive"))||
                    !boundedCompanyText(string(request,"name"),120)||
                    !Set.of("PENDING","APPROVED","REJECTED").contains(string(request,"status"))||
                    !Set.of("NONE","INVITED","ACTIVE","SUSPENDED","REMOVED")
                            .contains(membershipStatus)||
                    !(request.get("approvalActive") instanceof Boolean activeMember)||
                    activeMember!=membershipStatus.equals("ACTIVE")||
                    !requestCompanyIds.add(companyId.toLowerCase(Locale.ROOT)))
                throw new IOException("Invalid membership request history");
            // Every history entry is kept, whatever its status, in response order.
            pending.add(new CompanyMembershipRequest(companyId,string(request,"name"),string(request,"status"),
                    membershipStatus,activeMember));
        }
        // seen keeps insertion order, so companies come back in the order the service listed them.
        return new CompanyPrimaryProfile(List.copyOf(seen.values()),selected,fallback,required,
                List.copyOf(pending));
    }
    void choosePrimaryCompany(String accessToken,String companyId)throws Exception{
        // Null is refused but the empty string is sent without a UUID check; the service must echo
        // exactly the value sent.
        if(companyId==null)throw new IOException("Company selection is required");
        if(!companyId.isEmpty())companyUuid(companyId);
        var body=post("/api/v1/companies/onboarding",accessToken,
                Map.of("action","primary","companyId",companyId));
        if(!body.keySet().equals(Set.of("primaryCompanyId"))||
                !companyId.equals(body.get("primaryCompanyId")))
            throw new IOException("Company default was not confirmed");
    }
    record GuestHostEnrollment(String deviceId,String deviceToken,String identityKeyHash){}
    /**
     * Always throws before anything is sent; none of the parameters are used.
     */
    GuestHostEnrollment enrollGuestHost(String instanceId,String hostname,String appVersion,String publicKey,
                                        String keyHash,long clientClockMillis,String challenge,String signature)throws Exception{
        throw new IOException("Legacy guest bootstrap is unsupported in the original assigned upgrade lane");
    }
    /**
     * Always throws; no claim request is made.
     */
    Enrollment claimGuestHost(String instanceId,String claimCode,String hostname,String appVersion,
                              String identityKeyHash)throws Exception{
        throw new IOException("Original assigned operation required; legacy guest CLAIM is withheld");
    }
    /**
     * Always throws; no metadata is published.
     */
    void publishDeviceMetadata(String deviceToken,String instanceId,String hostname,String appVersion,
                               boolean elevated,int controlPort,List<DirectEndpointPolicy.Endpoint> endpoints,
                               String attendedSessionState)throws Exception{
        throw new IOException("Legacy device-only metadata effects are withheld");
    }
    /**
     * Delegates with an empty reason, so it throws just like the three-argument form.
     */
    void unassignSelf(String deviceToken,String expectedDeviceId)throws Exception{ unassignSelf(deviceToken,expectedDeviceId,""); }
    void unassignSelf(String deviceToken,String expectedDeviceId,String reason)throws Exception{
        // Always throws; no unassign request is sent.
        throw new IOException("Original assigned operation is required; legacy UNASSIGN is withheld");
    }
    SignalingConfig signalingConfig()throws Exception{
        // Unauthenticated and sent through sendSignaling, so cancelSignalingWaits can abort it.
        var body=getSignaling("/api/v1/signaling/config",null);
        // Set before the checks below, so even a config later rejected leaves relaySupported
        // reflecting this response; any number whose intValue is 1 counts.
        relaySupported=body.get("relayFallbackVersion") instanceof Number version&&version.intValue()==1;
        // number() gives 0 for a missing protocolVersion, which fails, and a missing relayEnabled
        // counts as true and is also refused.
        if(number(body,"protocolVersion")!=1||optionalBool(body,"relayEnabled",true))
            throw new IOException("The portal does not offer the supported relay-free signaling protocol");
        // Only the first STUN server is read; any others in the list are ignored.
        if(!(body.get("stunServers") instanceof List<?> servers)||servers.isEmpty())
            throw new IOException("The portal did not return a STUN server");
        var first=object(servers.get(0));
        // The port must be a whole number from 1 to 65535.
        int port=exactInt(first,"port",1,65535);
        var host=string(first,"host");
        // The host must be non-blank and at most 253 characters; no further format check is made.
        if(host.isBlank()||host.length()>253)throw new IOException("The portal returned an invalid STUN server");
        // Accepted ranges: heartbeat 15 to 300 s, online TTL 30 to 900 s, session TTL 30 to 300 s,
        // direct timeout 3000 to 30000 ms, datagram 576 to 1400 bytes; host event protocol may be
        // absent (0), 0 or 1.
        return new SignalingConfig(host,port,
                exactInt(body,"heartbeatIntervalSeconds",15,300),exactInt(body,"onlineTtlSeconds",30,900),
                exactInt(body,"sessionTtlSeconds",30,300),exactInt(body,"directTimeoutMillis",3000,30000),
                exactInt(body,"maxDatagramBytes",576,1400),hostEventProtocol(body,"hostEventProtocol",true));
    }
    PeerPacketTransport openRelay(String accessToken,String sessionId,
                                  DirectP2pSession.Role role,String deviceId,
                                  boolean guestAttended)throws Exception{
        // relaySupported is only set by signalingConfig or copied by forParticipant, so a fresh
        // client refuses relay until the config has been read.
        if(!relaySupported)throw new IOException("Relay fallback is not enabled on this server");
        var request=new LinkedHashMap<String,Object>();
        request.put("sessionId",sessionId);
        request.put("role",role.name());
        // deviceId is sent only when non-null, and the guest flag only when true, never as false.
        if(deviceId!=null)request.put("deviceId",deviceId);
        if(guestAttended)request.put("guest",true);
        var ticket=postSignaling("/api/v1/relay/ticket",accessToken,request);
        // The ticket must be a string; the connection itself is opened by RelayWebSocketTransport
        // against the base URL.
        return RelayWebSocketTransport.connect(baseUrl,sessionId,role,
                string(ticket,"ticket"));
    }
    OriginalHeartbeatResponse59 readOriginalHeartbeat59(WindowsHostService.OriginalHeartbeat59 request,String instanceId,
                                                        String appVersion,List<P2pCandidate> candidates,
                                                        String sessionState)throws Exception{
        // Refuses when a protocol journal exists or its state is unknown, so this heartbeat never
        // writes over one.
        if(request==null||WindowsOwnedHostUpgrade59.hasJournalOrUnknown59())
            throw new IOException("Original legacy metadata must not write over a protocol journal");
        // The request's ownership is checked before reading its token and device, and checked
        // again after the POST returns.
        request.requireOriginal59(this);
        var token=request.originalToken59(this);var deviceId=request.originalDevice59(this);
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);body.put("instanceId",instanceId);
        body.put("appVersion",appVersion);body.put("candidates",candidateMaps(candidates));
        // Advertises a fixed set of three capabilities and license guard protocol 1 with every
        // heartbeat.
        body.put("supports",List.of("udp-p2p-v1","guest-attended-v1","browser-relay-v1"));
        body.put("sessionState",sessionState);
        body.put("licenseGuardProtocol",1);
        var response=postSignaling("/api/v1/signaling/hosts/heartbeat",token,body);
        request.requireOriginal59(this);
        var version=response.get("authorizationVersion");
        var until=response.get("onlineUntil");
        // authorizationVersion and onlineUntil must be Integer or Long (a Double fails) and
        // non-negative; inventoryIdentifiersRequested, if present, must be Boolean but its value
        // is not used.
        if((!(version instanceof Integer)&&!(version instanceof Long))||
                (!(until instanceof Integer)&&!(until instanceof Long))||
                ((Number)version).longValue()<0||((Number)until).longValue()<0||
                !(response.get("licenseRequired") instanceof Boolean licenseRequired)||
                 (response.containsKey("inventoryIdentifiersRequested")&&
                      !(response.get("inventoryIdentifiersRequested") instanceof Boolean)))
            throw new IOException("Invalid original legacy heartbeat metadata");
        // Nothing is applied yet; the license policy and authorization version change only when
        // publishOriginal59 runs. A missing offer becomes null.
        return new OriginalHeartbeatResponse59(this,request,deviceId,new SignalingHeartbeat(
                ((Number)until).longValue(),signalingOffer(response.get("offer"))),
            ((Number)version).longValue(),licenseRequired);
    }
    SignalingHeartbeat signalingHeartbeat(String deviceToken,String deviceId,String instanceId,String appVersion,
                                          List<P2pCandidate> candidates,String sessionState)throws Exception{
        // Always throws; heartbeats go through readOriginalHeartbeat59.
        throw new IOException("Use the exact original Host metadata participant");
    }
    private static void updateHostLicensePolicy(Map<String,Object> response,String deviceId){
        if(response.get("licenseRequired") instanceof Boolean licenseRequired)
            WindowsHostLicensePolicy.update(deviceId,licenseRequired);
    }
    private void observeAssetRequest(Map<String,Object> response,String deviceId,String instanceId){
        // Always throws IllegalStateException, unlike the IOException used by the other refused
        // operations.
        throw new IllegalStateException("Original inventory participant unavailable; no device-only async publication");
    }
    SignalingOffer signalingOffer(String deviceToken,String deviceId,int waitSeconds)throws Exception{
        // Clamps the wait to 0 to 25 seconds: 40 becomes 25 and -3 becomes 0.
        int wait=Math.max(0,Math.min(25,waitSeconds));
        // URLEncoder encodes spaces as '+', which is form encoding, so '+' is turned into %20 to
        // keep the path correct; a missing offer returns null.
        return signalingOffer(getSignalingWait("/api/v1/signaling/hosts/"
                +URLEncoder.encode(deviceId,StandardCharsets.UTF_8).replace("+","%20")+"/offers?waitSeconds="+wait,deviceToken)
                .get("offer"));
    }
    HostEventOffer signalingEventOffer(String deviceToken,String deviceId,String instanceId,long listenerGeneration,
                                       String sessionId)throws Exception{
        // Every input is format-checked before sending: a 43-character token, a 9-digit device id,
        // an 8 to 96 character instance id, a generation of at least 1 and a 22-character session
        // id.
        if(deviceToken==null||!deviceToken.matches("[A-Za-z0-9_-]{43}")||deviceId==null||!deviceId.matches("[0-9]{9}")||
                instanceId==null||!instanceId.matches("[A-Za-z0-9._-]{8,96}")||listenerGeneration<1||
                sessionId==null||!sessionId.matches("[A-Za-z0-9_-]{22}"))
            throw new IllegalArgumentException("Exact original Host wake required");
        // deviceId and sessionId go into the path unencoded; the patterns above only allow
        // characters that need no encoding.
        var body=postSignaling("/api/v1/signaling/hosts/"+deviceId+"/offers/"+sessionId,deviceToken,
                Map.of("instanceId",instanceId,"listenerGeneration",Long.valueOf(listenerGeneration),"eventProtocol",Integer.valueOf(1)));
        // Exactly three keys; the version must be Integer or Long and licenseRequired a Boolean.
        if(!body.keySet().equals(Set.of("offer","authorizationVersion","licenseRequired"))||
                !(body.get("authorizationVersion") instanceof Integer||body.get("authorizationVersion") instanceof Long)||
                !(body.get("licenseRequired") instanceof Boolean licenseRequired))
            throw new IOException("Invalid exact Host wake response");
        long version=number(body,"authorizationVersion");
        if(version<0)throw new IOException("Invalid exact Host authorization version");
        // The offer may be null, in which case the session check below is skipped and
        // HostEventOffer carries null.
        var offer=signalingOffer(body.get("offer"));
        // The returned offer must belong to the session that was woken.
        if(offer!=null&&!sessionId.equals(offer.sessionId()))
            throw new IOException("Foreign Host offer returned for original wake");
        return new HostEventOffer(offer,version,licenseRequired);
    }
    void observeHostEventOffer(String deviceId,HostEventOffer offer){
        // Always throws; no effects are applied from this offer.
        throw new IllegalStateException("Use exact committed owned event metadata; legacy effects withheld");
    }
    HostEventChannel hostEventChannel(String deviceToken,String deviceId,String instanceId,List<String> protocols)throws IOException{
        // Only constructs the channel; no arguments are checked here.
        return new HostEventChannel(baseUrl,deviceToken,deviceId,instanceId,protocols);
    }
    SignalingSession createSignalingSession(String accessToken,String deviceId,String instanceId,
                                            List<P2pCandidate> candidates,String publicKey,
                                            List<String> permissions)throws Exception{
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("controllerInstanceId",instanceId);
        // candidateMaps allows at most eight candidates and throws IllegalArgumentException for
        // more or for null.
        body.put("controllerCandidates",candidateMaps(candidates));
        body.put("controllerPublicKey",publicKey);
        // List.copyOf throws NullPointerException for a null list or a null element.
        body.put("requestedPermissions",List.copyOf(permissions));
        // A non-blank punch token is required in the reply to a create.
        return signalingSession(postSignaling("/api/v1/signaling/sessions",accessToken,body),true);
    }
    SignalingSession createNativeSignalingSession(String accessToken,String deviceId,String instanceId,
                                                  List<P2pCandidate> candidates,String publicKey,
                                                  List<String> permissions,String capabilityKeyHash)throws Exception{
        // The capability key hash must decode to exactly 32 bytes, i.e. 43 base64url characters.
        requireSignalingBytes(capabilityKeyHash,32);
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("controllerInstanceId",instanceId);
        body.put("controllerCandidates",candidateMaps(candidates));
        body.put("controllerPublicKey",publicKey);
        body.put("requestedPermissions",List.copyOf(permissions));
        // Marks the session as using the native host event protocol; signalingSession then applies
        // the stricter native checks if the reply confirms it.
        body.put("nativeHostEventProtocol",1);
        body.put("controllerCapabilityKeyHash",capabilityKeyHash);
        return signalingSession(postSignaling("/api/v1/signaling/sessions",accessToken,body),true);
    }
    SignalingSession createGuestSignalingSession(String deviceId,String instanceId,List<P2pCandidate> candidates,
                                                 String publicKey,List<String> permissions)throws Exception{
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("controllerInstanceId",instanceId);
        body.put("controllerCandidates",candidateMaps(candidates));
        body.put("controllerPublicKey",publicKey);
        body.put("requestedPermissions",List.copyOf(permissions));
        // Sent without a bearer token to the guest-sessions route; a punch token is still required
        // in the reply.
        return signalingSession(postSignaling("/api/v1/signaling/guest-sessions",null,body),true);
    }
    SignalingSession signalingSession(String accessToken,String sessionId,int waitSeconds)throws Exception{
        // Same 0 to 25 second clamp; the session id is format-checked before sending, and a poll
        // does not require a punch token.
        int wait=Math.max(0,Math.min(25,waitSeconds));
        return signalingSession(getSignalingWait("/api/v1/signaling/sessions/"+signalingSessionId(sessionId)
                +"?waitSeconds="+wait,accessToken),false);
    }
    SignalingSession guestSignalingSession(String guestToken,String sessionId,int waitSeconds)throws Exception{
        // The guest token is the bearer for this poll; the same clamp and id check apply.
        int wait=Math.max(0,Math.min(25,waitSeconds));
        return signalingSession(getSignalingWait("/api/v1/signaling/guest-sessions/"+signalingSessionId(sessionId)
                +"?waitSeconds="+wait,guestToken),false);
    }
    void answerSignalingSession(String deviceToken,String deviceId,String sessionId,List<P2pCandidate> candidates,
                                String hostPublicKey,String hostNonce)throws Exception{
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("hostCandidates",candidateMaps(candidates));
        body.put("hostPublicKey",hostPublicKey);
        body.put("hostNonce",hostNonce);
        // Only requires a 2xx JSON object reply; none of its fields are checked.
        postSignaling("/api/v1/signaling/sessions/"+signalingSessionId(sessionId)+"/answer",deviceToken,body);
    }
    void answerNativeSignalingSession(String deviceToken,String deviceId,String instanceId,SignalingOffer offer,
                                      List<P2pCandidate> candidates,String hostPublicKey,String hostNonce,
                                      BooleanSupplier current)throws Exception{
        // Needs a live context, a native non-guest offer and at least one host candidate before
        // anything is built.
        if(current==null||!current.getAsBoolean()||offer==null||!offer.nativeHostEvents()||
                offer.guestAttended()||candidates==null||candidates.isEmpty())
            throw new IOException("Original native Host answer unavailable");
        var body=new LinkedHashMap<String,Object>();
        body.put("deviceId",deviceId);
        body.put("hostInstanceId",instanceId);
        body.put("hostCandidates",candidateMaps(candidates));
        body.put("hostPublicKey",hostPublicKey);
        body.put("hostNonce",hostNonce);
        // The answer is only sent while the caller still holds the original context.
        if(!current.getAsBoolean())throw new IOException("Original native Host answer retired");
        var response=postSignaling("/api/v1/signaling/sessions/"+signalingSessionId(offer.sessionId())+"/answer",
                deviceToken,body);
        // The context is checked again after the reply; the reply must have exactly four keys,
        // accept the same session, report ANSWERED, and keep the offer's expiry, and that expiry
        // must still lie ahead.
        if(!current.getAsBoolean()||!response.keySet().equals(Set.of("accepted","sessionId","status","expiresAt"))||
                !Boolean.TRUE.equals(response.get("accepted"))||!offer.sessionId().equals(response.get("sessionId"))||
                !"ANSWERED".equals(response.get("status"))||
                exactSignalingExpiry(response.get("expiresAt"))!=offer.expiresAt()||
                offer.expiresAt()<=System.currentTimeMillis())
            throw new IOException("Original native Host answer not accepted");
    }
    /**
     * hostEventProtocol is 0 or 1; signalingConfig fills it from an optional field.
     */
    record SignalingConfig(String stunHost, int stunPort, int heartbeatIntervalSeconds,
        int onlineTtlSeconds, int sessionTtlSeconds, int directTimeoutMillis, int maxDatagramBytes,
        int hostEventProtocol) {
        /**
         * The seven-field form leaves the host event protocol at 0.
         */
        SignalingConfig(String stunHost, int stunPort, int heartbeatIntervalSeconds,
                int onlineTtlSeconds, int sessionTtlSeconds, int directTimeoutMillis, int maxDatagramBytes) {
            this(stunHost, stunPort, heartbeatIntervalSeconds, onlineTtlSeconds,
                    sessionTtlSeconds, directTimeoutMillis, maxDatagramBytes, 0);
        }
    }
    /**
     * offer is null when the heartbeat brought no pending session.
     */
    record SignalingHeartbeat(long onlineUntil,SignalingOffer offer){}
    record HostEventOffer(
            SignalingOffer offer,long authorizationVersion,boolean licenseRequired){
    }
    /**
     * For non-native sessions expiresAt is 0 when the reply omits it; guestToken is empty unless
     * the service supplied one.
     */
    record SignalingSession(String sessionId, String deviceId, String status,
        String punchToken, String guestToken, List<P2pCandidate> hostCandidates,
        String hostPublicKey, String hostNonce, long expiresAt, boolean nativeHostEvents) {
        /**
         * The nine-field form marks the session as not native.
         */
        SignalingSession(String sessionId, String deviceId, String status,
                String punchToken, String guestToken, List<P2pCandidate> hostCandidates,
                String hostPublicKey, String hostNonce, long expiresAt) {
            this(sessionId, deviceId, status, punchToken, guestToken, hostCandidates,
                    hostPublicKey, hostNonce, expiresAt, false);
        }
    }

    record DeviceInfo(String deviceId, String alias, boolean online, long lastSeenAt, boolean owned,
                      Set<String> permissions, String availabilityState,
                      String hostNonce,
                      List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                      String groupId, String groupName) {
        /**
         * Never grants FULL_CONTROL itself and fails if any stored permission is null or unknown;
         * otherwise the permission must be held directly or via FULL_CONTROL. With {VIEW,
         * FULL_CONTROL}, can("FILE_TRANSFER") is true and can("FULL_CONTROL") false.
         */
        boolean can(String permission) {
            return permission != null
                    && !permission.equals("FULL_CONTROL")
                    && DEVICE_PERMISSION_NAMES.contains(permission)
                    && permissions != null
                    && permissions.stream().allMatch(item -> item != null
                    && DEVICE_PERMISSION_NAMES.contains(item))
                    && (permissions.contains(permission) || permissions.contains("FULL_CONTROL"));
        }
    }

    record DeviceGroupInfo(String groupId, String name, long createdAt, long updatedAt) {}

    List<DeviceInfo> devices(String token) throws Exception {
        List<DeviceInfo> result = new ArrayList<>();
        Set<String> devices = new LinkedHashSet<>();
        Set<String> cursors = new LinkedHashSet<>();
        String cursor = "";
        // Reads pages of 100, at most 1000 pages, so at most 100,000 entries are fetched before
        // giving up.
        for (int pages = 0; pages < 1_000; pages++) {
            String path = "/api/v1/devices?limit=100";
            if (!cursor.isBlank()) path += "&cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
            // getValue returns the raw JSON, since the service may answer with a bare array
            // instead of an object.
            Object response = getValue(path, token);
            Object devicesValue = response;
            String nextCursor = "";
            // A bare array is a single complete page; an object carries devices and an optional
            // nextCursor.
            if (!(response instanceof List<?>)) {
                Map<String, Object> values = object(response);
                devicesValue = values.get("devices");
                nextCursor = optionalString(values, "nextCursor");
            }
            if (!(devicesValue instanceof List<?> values)) throw new IOException("The portal returned an invalid device list");
            for (Object value : values) {
                DeviceInfo device = device(object(value));
                // Duplicate device ids across pages are dropped, keeping the first occurrence and
                // its position.
                if (devices.add(device.deviceId())) result.add(device);
            }
            // Stops at a bare array or a blank cursor and returns an unmodifiable copy.
            if (response instanceof List<?> || nextCursor.isBlank()) return List.copyOf(result);
            // A cursor seen before means the pages would loop; cursors A, B, A fail on the third.
            if (!cursors.add(nextCursor))
                throw new IOException("The portal repeated a device-list cursor");
            cursor = nextCursor;
        }
        throw new IOException("The portal returned too many device-list pages");
    }
    List<DeviceGroupInfo> deviceGroups(String token) throws Exception {
        // Each group needs string groupId and name; the two time stamps default to 0 when absent.
        Object value = get("/api/v1/device-groups", token).get("groups");
        if (!(value instanceof List<?> values)) throw new IOException("The portal returned an invalid device group list");
        List<DeviceGroupInfo> result = new ArrayList<>();
        for (Object item : values) result.add(deviceGroup(object(item)));
        return List.copyOf(result);
    }
    DeviceGroupInfo createDeviceGroup(String token, String name) throws Exception {
        // The created group is read from the group key of the reply.
        return deviceGroup(object(post("/api/v1/device-groups", token, Map.of("name", name)).get("group")));
    }
    DeviceGroupInfo renameDeviceGroup(String token, String groupId, String name) throws Exception {
        // Map.of refuses null ids or names before sending.
        return deviceGroup(object(post("/api/v1/device-groups/rename", token, Map.of("groupId", groupId, "name", name))
                .get("group")));
    }
    void deleteDeviceGroup(String token, String groupId) throws Exception {
        // Only a 2xx JSON object reply is needed; its content is not checked.
        post("/api/v1/device-groups/delete", token, Map.of("groupId", groupId));
    }
    void deleteDevice(String token, String deviceId) throws Exception {
        // Uses an empty password, which is still sent as a field.
        deleteDevice(token, deviceId, "");
    }
    void deleteDevice(String token, String deviceId, String password) throws Exception {
        post("/api/v1/devices/unassign", token, Map.of("deviceId", deviceId, "password", password));
    }

    /**
     * Ties a checked removal preview to the client and token that fetched it. removalReserved lets
     * exactly one removal be attempted from it, and toString never exposes its contents.
     */
    static final class RegistrationDeletionPreview61 {
        private final PortalClient originalPortal;
        private final String originalToken;
        private final LegacyRegistrationDeletion61.Preview checked;
        /**
         * Set once by deleteRegistration61 before sending, so even a failed attempt uses up this
         * preview.
         */
        private final AtomicBoolean removalReserved = new AtomicBoolean();

        private RegistrationDeletionPreview61(PortalClient portal, String token,
                LegacyRegistrationDeletion61.Preview checked) {
            originalPortal = portal;
            originalToken = token;
            this.checked = checked;
        }

        boolean removalAllowed() { return checked.removalAllowed(); }

        String confirmationKey() { return checked.confirmationKey(); }

        String titleKey() { return checked.titleKey(); }

        String progressKey() { return checked.progressKey(); }

        String denialKey() { return checked.denialKey(); }

        @Override
        public String toString() { return "OriginalRegistrationDeletionPreview[redacted]"; }
    }

    RegistrationDeletionPreview61 previewRegistrationDeletion61(String token, String deviceId) throws Exception {
        // Uses a supplier that always answers true.
        return previewRegistrationDeletion61(token, deviceId, () -> true);
    }

    RegistrationDeletionPreview61 previewRegistrationDeletion61(String token, String deviceId,
            java.util.function.BooleanSupplier attemptAllowed) throws Exception {
        if (token == null || token.isBlank()) throw new IOException("Original account required");
        // A device id is exactly nine digits, so it is put into the query without encoding.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) throw new IOException("Exact original device required");
        String encoded = deviceId;
        // The preview is a GET sent through the explicit-mutation helper with a 35-second timeout,
        // tagged as a removal preview.
        Map<String, Object> preview = responseObject(explicitMutationSend63(HttpRequest.newBuilder(
                URI.create(baseUrl + "/api/v1/devices/unassign?deviceId=" + encoded))
                .timeout(Duration.ofSeconds(35)).header("Accept", "application/json")
                .header("Authorization", "Bearer " + token).GET().build(), attemptAllowed,
                WindowsExplicitMutationHttp63.Purpose.REMOVAL_PREVIEW));
        // LegacyRegistrationDeletion61.preview checks the reply against the requested device id
        // before the preview is wrapped.
        return new RegistrationDeletionPreview61(this, token, LegacyRegistrationDeletion61.preview(preview, encoded));
    }

    void deleteRegistration61(String token, RegistrationDeletionPreview61 preview, String reason) throws Exception {
        deleteRegistration61(token, preview, reason, () -> true);
    }

    void deleteRegistration61(String token, RegistrationDeletionPreview61 preview, String reason,
            java.util.function.BooleanSupplier attemptAllowed) throws Exception {
        // The preview must come from this client, and the token is compared by reference, so the
        // caller must pass the same String object the preview was made with.
        if (preview == null || preview.originalPortal != this || preview.originalToken != token)
            throw new IOException("Exact original deletion preview and account required");
        // Copied into a mutable map so it can be cleared after sending; if removalBody throws, the
        // preview is not yet reserved.
        Map<String, Object> request = new LinkedHashMap<>(
                LegacyRegistrationDeletion61.removalBody(preview.checked, reason, true));
        // Reserved before sending, so a network failure still counts as the one attempt; the
        // caller must fetch a new preview to try again.
        if (!preview.removalReserved.compareAndSet(false, true))
            throw new IOException("Original removal was already attempted; refresh before a new explicit decision");
        Map<String, Object> response;
        try {
            response = explicitMutationPost63("/api/v1/devices/unassign", token, request, attemptAllowed,
                    WindowsExplicitMutationHttp63.Purpose.REMOVAL_WRITE);
        } finally {
            request.clear();
        }
        // The receipt is checked against the preview; a mismatch throws after the write has been
        // sent.
        LegacyRegistrationDeletion61.receipt(response, preview.checked);
    }

    /**
     * Binds a checked retirement preview to its client and token and allows one execute attempt.
     */
    static final class CompanyRetirementPreview61 {
        private final PortalClient portal;
        private final String token;
        private final String operation;
        private final CompanyHostRetirementValues61.Preview checked;
        private final AtomicBoolean attempted = new AtomicBoolean();

        private CompanyRetirementPreview61(PortalClient portal, String token, CompanyHostRetirementValues61.Preview checked) {
            this.portal = portal;
            this.token = token;
            this.checked = checked;
            // A new random operation id, separate from the one sent with the preview request, is
            // made here and used by the execute call.
            operation = UUID.randomUUID().toString();
        }

        boolean confirmationRequired() { return checked.confirmationRequired(); }

        @Override
        public String toString() { return "OriginalCompanyRetirementPreview[redacted]"; }
    }

    CompanyRetirementPreview61 previewCompanyRetirement61(String token, String authorizationId, String hostNonce)
            throws Exception {
        if (token == null || token.isBlank()) throw new IOException("Original manager account required");
        // This operation id goes into the preview body and is used to check the preview reply.
        String operation = UUID.randomUUID().toString();
        Map<String, Object> response = post("/api/v1/companies/host-retirement61/preview", token,
                CompanyHostRetirementValues61.previewBody(operation, authorizationId, hostNonce));
        return new CompanyRetirementPreview61(this, token, CompanyHostRetirementValues61.preview(
                response, operation, authorizationId, hostNonce));
    }

    void retireCompanyAssociation61(String token, CompanyRetirementPreview61 preview, String reason) throws Exception {
        // Same binding rule as registration removal: same client instance and same token object.
        if (preview == null || preview.portal != this || preview.token != token)
            throw new IOException("Exact original company preview and manager account required");
        Map<String, Object> request = CompanyHostRetirementValues61.executeBody(
                preview.checked, preview.operation, reason, true);
        // The body is built before the attempt flag is set, so a failure building it leaves the
        // preview usable.
        if (!preview.attempted.compareAndSet(false, true))
            throw new IOException("Original company retirement was already attempted; refresh before a new explicit decision");
        Map<String, Object> response = post("/api/v1/companies/host-retirement61/execute", token, request);
        // The receipt is checked against the preview and the execute operation id.
        CompanyHostRetirementValues61.receipt(response, preview.checked, preview.operation);
    }

    static final class CompanyMovePreview61 {
        private final PortalClient portal;
        private final String token;
        /**
         * A random operation id made per preview object and sent with the move request.
         */
        private final String operation = UUID.randomUUID().toString();
        private final CompanyHostMoveValues61.Preview checked;
        /**
         * Monotonic time the preview was received; requestCompanyMove61 allows it for 60 seconds.
         */
        private final long received = System.nanoTime();
        private final AtomicBoolean attempted = new AtomicBoolean();
        private CompanyMovePreview61(PortalClient portal, String token, CompanyHostMoveValues61.Preview checked) {
            this.portal = portal; this.token = token; this.checked = checked;
        }
        boolean reuse() { return checked.reuse(); }
        boolean requestAllowed() { return checked.requestAllowed(); }
        String operation() { return checked.operation(); }
        String sourceCompany() { return checked.source(); }
        public String toString() { return "OriginalCompanyMovePreview[redacted]"; }
    }

    CompanyMovePreview61 previewCompanyMove61(String token, String deviceId, String authorizationId)
            throws Exception {
        if (token == null || token.isBlank()) throw new IOException("Original account required");
        String operation = UUID.randomUUID().toString();
        // Sent through postCompanyMoveMetadata61, which only allows the three move routes and caps
        // the reply size.
        Map<String, Object> response = postCompanyMoveMetadata61("/api/v1/companies/host-move61/preview", token,
                CompanyHostMoveValues61.previewBody(operation, deviceId, authorizationId));
        return new CompanyMovePreview61(this, token, CompanyHostMoveValues61.preview(response, operation,
                deviceId, authorizationId));
    }

    static final class CompanyMoveRequest61 {
        private final PortalClient portal;
        private final String token;
        private final CompanyHostMoveValues61.Pending checked;
        private CompanyMoveRequest61(PortalClient portal, String token, CompanyHostMoveValues61.Pending checked) {
            this.portal = portal; this.token = token; this.checked = checked;
        }
        public String toString() { return "OriginalCompanyMoveRequest[pending,redacted]"; }
    }

    CompanyMoveRequest61 requestCompanyMove61(String token, CompanyMovePreview61 preview)
            throws Exception {
        if (preview == null || preview.portal != this || preview.token != token)
            throw new IOException("Exact original placement and account required");
        // Measured with nanoTime from preview creation: a request 61 seconds later fails, as does
        // a negative elapsed value.
        long elapsed = System.nanoTime() - preview.received;
        if (elapsed < 0 || elapsed >= 60_000_000_000L)
            throw new IOException("Original placement decision expired; refresh before a new explicit decision");
        // Built before the one-time flag, so an invalid preview body does not consume the attempt.
        Map<String, Object> body = CompanyHostMoveValues61.requestBody(preview.checked, preview.operation, true);
        if (!preview.attempted.compareAndSet(false, true))
            throw new IOException("Original move request already attempted; no automatic replacement");
        Map<String, Object> response = postCompanyMoveMetadata61("/api/v1/companies/host-move61/request", token, body);
        // The pending state is checked against the preview and its operation id; the last argument
        // is null.
        return new CompanyMoveRequest61(this, token, CompanyHostMoveValues61.pending(response, preview.checked, preview.operation, null));
    }

    CompanyHostMoveValues61.State readbackCompanyMove61(String token, CompanyMoveRequest61 request)
            throws Exception {
        // Readback has no attempt flag and may be repeated for the same pending request.
        if (request == null || request.portal != this || request.token != token)
            throw new IOException("Exact original pending request and account required");
        Map<String, Object> response = postCompanyMoveMetadata61("/api/v1/companies/host-move61/readback", token,
                CompanyHostMoveValues61.readbackBody(request.checked));
        return CompanyHostMoveValues61.readback(response, request.checked);
    }

    private Map<String, Object> postCompanyMoveMetadata61(String path, String token, Map<String, Object> body)
            throws Exception {
        // Only the three move routes are allowed, and a token is required.
        if (token == null || token.isBlank() || !Set.of("/api/v1/companies/host-move61/preview",
                "/api/v1/companies/host-move61/request", "/api/v1/companies/host-move61/readback").contains(path))
            throw new IOException("Exact original desktop move metadata route required");
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json").header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
        // Uses client.send directly, so transport failures are not turned into
        // ApiTransportException here.
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        Object value;
        try (InputStream body61 = response.body()) {
            // One byte past the limit tells an oversized response apart from one that fits exactly.
            byte[] raw = body61.readNBytes(65_537);
            // Reads at most 65,537 bytes and refuses anything over 65,536.
            if (raw.length > 65_536) throw new IOException("Company move metadata response exceeds its bound");
            try {
                // Decoding reports malformed UTF-8 instead of replacing it, and the strict parser
                // adds its own limits.
                value = Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(raw)).toString());
            } catch (IllegalArgumentException | CharacterCodingException exception) {
                // An undecodable 2xx reply is a data error; on any other status it becomes a
                // PortalException with that status and no code.
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    throw new IOException("Company move metadata response could not be decoded", exception);
                }
                throw new PortalException(response.statusCode(), "Company move request refused");
            }
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String code = "";
            // The error code is kept only if it is 1 to 80 characters of lower-case letters,
            // digits or underscores; "move_expired" is kept and "Bad Code" becomes empty.
            if (value instanceof Map<?,?> error && error.get("error") instanceof String errorCode
                    && errorCode.matches("[a-z0-9_]{1,80}")) code = errorCode;
            throw new PortalException(response.statusCode(), "Company move request refused", code);
        }
        // A valid JSON reply that is not an object, such as an array, fails here.
        return object(value);
    }

    void moveDeviceToGroup(String token, String deviceId, String groupId) throws Exception {
        // A LinkedHashMap is used, so a null groupId is not refused locally as Map.of would refuse
        // it.
        Map<String, Object> body = new LinkedHashMap<>(); body.put("deviceId", deviceId); body.put("groupId", groupId);
        post("/api/v1/device-groups/move-device", token, body);
    }
    void moveDevicesToGroup(String token, List<String> deviceIds, String groupId) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>(); body.put("deviceIds", List.copyOf(deviceIds)); body.put("groupId", groupId);
        Map<String, Object> value = post("/api/v1/device-groups/move-devices", token, body);
        // movedCount must equal the number of ids sent, duplicates included: sending three ids and
        // hearing 2 fails even if two devices moved.
        if (!(value.get("movedCount") instanceof Number moved) || moved.intValue() != deviceIds.size())
            throw new IOException("Could not verify all selected devices were moved. Refresh the device list.");
    }

    /** Requests a session capability over the LAN transport. */
    CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint) throws Exception {
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, false);
    }

    /** Requests a session capability over the P2P transport. */
    CapabilityInfo capabilityP2p(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint) throws Exception {
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, true);
    }

    /** Requests a P2P session capability bound to an existing signaling session. */
    CapabilityInfo capabilityNativeP2p(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, String nativeSessionId) throws Exception {
        // The native session id must be 22 characters and decode to 16 bytes; capability checks it
        // again itself.
        requireSignalingBytes(signalingSessionId(nativeSessionId), 16);
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, true, null, null,
                nativeSessionId);
    }

    void closeSignalingSession(String token, String sessionId, String deviceId) throws Exception {
        // A null or blank deviceId sends an empty JSON object.
        Map<String, Object> body = deviceId == null || deviceId.isBlank() ? Map.of() : Map.of("deviceId", deviceId);
        postSignaling("/api/v1/signaling/sessions/" + signalingSessionId(sessionId) + "/close", token, body);
    }

    void closeGuestSignalingSession(String token, String sessionId) throws Exception {
        // Closes a guest session; the token given is sent as the bearer.
        postSignaling("/api/v1/signaling/guest-sessions/" + signalingSessionId(sessionId) + "/close", token, Map.of());
    }

    CompletableFuture<Void> closeSignalingSessionAsync(String token, String sessionId) throws IOException {
        // The id is checked synchronously, so a bad id throws before any future exists.
        return postSignalingCloseAsync("/api/v1/signaling/sessions/" + signalingSessionId(sessionId) + "/close", token);
    }

    CompletableFuture<Void> closeGuestSignalingSessionAsync(String token, String sessionId) throws IOException {
        return postSignalingCloseAsync("/api/v1/signaling/guest-sessions/" + signalingSessionId(sessionId) + "/close", token);
    }

    /**
     * Not registered in signalingWaits, so cancelSignalingWaits does not abort these closes; a bad
     * reply completes the future exceptionally with the IOException inside a CompletionException.
     */
    private CompletableFuture<Void> postSignalingCloseAsync(String path, String token) {
        return client.sendAsync(signalingPost(path, token, Map.of()), HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            try { responseObject(response); } catch (IOException exception) { throw new CompletionException(exception); }
        });
    }

    void answerWebRtcSignalingSession(String token, String deviceId, String hostInstanceId, SignalingOffer offer,
            String hostPublicKey, String hostNonce, String answerSdp, java.util.function.BooleanSupplier currentSession,
            int maximumRemainingProtocolMillis) throws Exception {
        // The owning context must be live before any of the other checks run.
        if (currentSession == null || !currentSession.getAsBoolean()) throw new IOException("Original WebRTC answer owner is unavailable");
        // The offer must be a browser WebRTC offer, the device id nine digits, the instance id 8
        // to 96 safe characters, and the protocol budget 1 to 30,000 ms.
        if (offer == null || !offer.browserWebRtc() || deviceId == null || !deviceId.matches("[0-9]{9}")
                || token == null || token.isBlank() || hostInstanceId == null
                || !hostInstanceId.matches("[A-Za-z0-9._-]{8,96}")
                || maximumRemainingProtocolMillis < 1 || maximumRemainingProtocolMillis > 30_000)
            throw new IOException("Original WebRTC answer owner is unavailable");
        // After base64url decoding the nonce must be 32 bytes and the public key 91 bytes.
        requireSignalingBytes(hostNonce, 32); requireSignalingBytes(hostPublicKey, 91);
        // The answer SDP is checked as an answer; signalingOffer checks the offer SDP with true
        // instead.
        WebRtcDataDescription.require(answerSdp, false);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId); body.put("hostInstanceId", hostInstanceId);
        body.put("hostCandidates", List.of()); body.put("hostPublicKey", hostPublicKey); body.put("hostNonce", hostNonce);
        body.put("webrtc", Map.of("type", "answer", "sdp", answerSdp));
        // The timeout is the smaller of 25 seconds and the remaining budget: a budget of 8,000 ms
        // gives an 8-second timeout.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/signaling/sessions/"
                + signalingSessionId(offer.sessionId()) + "/answer"))
                .timeout(Duration.ofMillis(Math.min(25_000, maximumRemainingProtocolMillis)))
                .header("Content-Type", "application/json; charset=utf-8").header("Accept", "application/json")
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
        // The context is checked again just before sending, since building the request may take
        // time.
        if (!currentSession.getAsBoolean()) throw new IOException("Original WebRTC answer owner changed");
        // Sent through sendSignaling, so a cancellation by cancelSignalingWaits also stops this
        // answer.
        Map<String, Object> response = responseObject(sendSignaling(request));
        // Same acceptance rules as the native answer: context still live, four exact keys, same
        // session, ANSWERED, matching and still-future expiry.
        if (!currentSession.getAsBoolean() || !response.keySet().equals(Set.of("accepted", "sessionId", "status", "expiresAt"))
                || !Boolean.TRUE.equals(response.get("accepted")) || !offer.sessionId().equals(response.get("sessionId"))
                || !"ANSWERED".equals(response.get("status"))
                || exactSignalingExpiry(response.get("expiresAt")) != offer.expiresAt()
                || offer.expiresAt() <= System.currentTimeMillis())
            throw new IOException("Original WebRTC answer was not accepted");
    }

    private static long exactSignalingExpiry(Object value) throws IOException {
        // Only Long or Integer of at least 1 is accepted; a Double, even a whole one such as 5.0,
        // fails.
        if (!(value instanceof Long) && !(value instanceof Integer) || ((Number) value).longValue() < 1L) throw new IOException("Invalid signaling expiry");
        return ((Number) value).longValue();
    }

    private static void requireSignalingBytes(String value, int bytes) throws IOException {
        try {
            // Longer than 256 characters fails before decoding; otherwise the decoded length must
            // match exactly, e.g. 43 characters give 32 bytes and 22 give 16.
            if (value == null || value.length() > 256 || WindowsHostCapabilityVerifier.decodeBase64Url(value).length != bytes)
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid canonical signaling identity", error);
        }
    }

    CapabilityInfo fileSubstreamCapability(String token, String deviceId, String fileAuthorizationId,
            String controllerFingerprint, String chunkEncryptionPublicKey) throws Exception {
        // Fixed to FILE_TRANSFER over LAN; the file authorization id travels in the nonce slot and
        // the purpose is FILE_SUBSTREAM.
        return capability(token, deviceId, List.of("FILE_TRANSFER"), fileAuthorizationId,
                controllerFingerprint, false, chunkEncryptionPublicKey, "FILE_SUBSTREAM");
    }

    private CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, boolean p2p) throws Exception {
        // Fills in no chunk key and no purpose.
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, p2p, null, null);
    }

    private CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, boolean p2p, String chunkEncryptionPublicKey, String purpose) throws Exception {
        // Fills in no native session id.
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, p2p,
                chunkEncryptionPublicKey, purpose, null);
    }

    private CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, boolean p2p, String chunkEncryptionPublicKey, String purpose,
            String nativeSessionId) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        // A native session binding is only accepted for plain P2P requests with no chunk key or
        // purpose.
        if (nativeSessionId != null) {
            // A signaling-bound capability is only valid for a plain P2P session.
            if (!p2p || chunkEncryptionPublicKey != null || purpose != null)
                throw new IOException("Invalid native capability context");
            requireSignalingBytes(signalingSessionId(nativeSessionId), 16);
            body.put("signalingSessionId", nativeSessionId);
        }
        String transport = p2p ? "P2P" : "LAN";
        body.put("sessionTransport", transport);
        body.put("requestedPermissions", List.copyOf(permissions));
        body.put("controllerKeyHash", controllerFingerprint);
        // The host nonce is sent only when non-blank.
        if (controllerNonce != null && !controllerNonce.isBlank()) body.put("hostNonce", controllerNonce);
        // Merged last, so any key returned by the installation client replaces a field set above.
        body.putAll(installationClient.authorize(token, deviceId, permissions, controllerFingerprint, controllerNonce,
                transport, chunkEncryptionPublicKey, purpose));
        // Form encoding turns spaces into '+', so they are rewritten as %20 for a path segment.
        String encodedDevice = URLEncoder.encode(deviceId, StandardCharsets.UTF_8).replace("+", "%20");
        Map<String, Object> response;
        try {
            response = post("/api/v1/devices/" + encodedDevice + "/capabilities", token, body);
        } catch (PortalException error) {
            if (error.status == 404 || error.status == 405) throw new ControllerInstallationClient.UpdateRequiredException();
            if (error.status >= 400 && error.status < 500 && error.status != 408 && error.status != 429)
                throw new ControllerInstallationClient.AuthorizationDeniedException();
            throw error;
        }
        // The capability is read from capability, else from token; if both are blank the call
        // fails.
        String capability = optionalString(response, "capability");
        if (capability.isBlank()) capability = optionalString(response, "token");
        if (capability.isBlank()) throw new IOException("The portal did not return a session capability");
        // A missing expiresAt gives 0, and an absent security authorization id gives an empty
        // string.
        return new CapabilityInfo(capability, number(response, "expiresAt"), optionalString(response, "hostNonce"),
                DirectEndpointPolicy.fromDevice(response), optionalString(response, "hostPublicKey"),
                optionalString(response, "hostKeyAlgorithm"), authorizationId(response.get("securityAuthorizationId")));
    }

    record CapabilityInfo(String token, long expiresAt, String hostNonce,
                          List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                          String hostPublicKey, String hostKeyAlgorithm,
                          String securityAuthorizationId) {
        /**
         * The six-field form has no security authorization id.
         */
        CapabilityInfo(String token, long expiresAt, String hostNonce,
                       List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                       String hostPublicKey, String hostKeyAlgorithm) {
            this(token, expiresAt, hostNonce, endpointCandidates, hostPublicKey,
                    hostKeyAlgorithm, "");
        }
    }

  /**
   * Marks an end request that got its acknowledged reply. sameOriginal59 is true only while the
   * request still belongs to the same lifecycle end and response, has no failure, and its HTTP
   * participant still reports an acknowledged body.
   */
  static final class BrowserListenerEndResponse59 {
    private final BrowserListenerEndRequest59 request;

    private BrowserListenerEndResponse59(BrowserListenerEndRequest59 request) {
      this.request = request;
    }

    boolean sameOriginal59(WindowsP2pHostAgent.OriginalHostLifecycleEnd59 end) {
      return request.held == end && request.response == this
          && request.firstFailure.get() == null && request.http != null
          && request.http.normalOriginalBodyAcknowledged59();
    }

    @Override public String toString() {
      return "BrowserListenerEndResponse59[initiated-only,not-closed]";
    }
  }

  /**
   * Null means no id; anything other than a String fails.
   */
  private static String authorizationId(Object raw) throws IOException {
    if (raw == null) {
      return "";
    }
    if (!(raw instanceof String id)) {
      throw new IOException("Invalid session allocation response");
    }
    try {
      // The string must be exactly what UUID.toString prints, so upper-case ids and short forms
      // such as "1-1-1-1-1" that parse without round-tripping are refused.
      if (UUID.fromString(id).toString().equals(id)) {
        return id;
      }
    } catch (IllegalArgumentException ignored) {
    }
    throw new IOException("Invalid session allocation response");
  }

  SessionSecurityLeaseGuard.Remote securityRemote(String token) {
    // Renewal maps an unusable reply to Denied: a missing lease object, a lease that fails to
    // parse, or 4xx other than 408 and 429; other failures rethrow.
    return new SessionSecurityLeaseGuard.Remote() {
      @Override public SessionSecurityLease renew(
          SessionSecurityLease current) throws Exception {
        try {
          // The lease id is placed in the path without encoding.
          Map<String, Object> response = post(
              "/api/v1/session-authorizations/" + current.id() + "/renew",
              token, securityBody(current));
          if (!(response.get("securityLease") instanceof Map<?, ?>)) {
            throw new SessionSecurityLeaseGuard.Denied();
          }
          try {
            // The new lease must match the current one's account, device, key hash, nonce and
            // authorization version at the current wall time.
            return SessionSecurityLease.parse(
                object(response.get("securityLease")), current.accountId(),
                current.deviceId(), current.controllerKeyHash(),
                current.hostNonce(), current.authorizationVersion(),
                System.currentTimeMillis());
          } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SessionSecurityLeaseGuard.Denied();
          }
        } catch (PortalException e) {
          if (e.status >= 400 && e.status < 500
              && e.status != 408 && e.status != 429) {
            throw new SessionSecurityLeaseGuard.Denied();
          }
          throw e;
        }
      }

      @Override public void release(SessionSecurityLease current) throws Exception {
        // Release failures are not mapped and propagate to the caller.
        post("/api/v1/session-authorizations/" + current.id() + "/close",
            token, securityBody(current));
      }
    };
  }

  private static Map<String, Object> securityBody(
      SessionSecurityLease lease) {
    // Map.of refuses null lease fields with NullPointerException.
    return Map.of("deviceId", lease.deviceId(),
        "controllerKeyHash", lease.controllerKeyHash(),
        "hostNonce", lease.hostNonce());
  }

  LicenseLeaseGuard.Remote licenseRemote(String token) {
    return new LicenseLeaseGuard.Remote() {
      // Only PortalException is mapped to Denied here; whatever LicenseLease.parse throws
      // propagates unchanged.
      @Override public LicenseLease renew(LicenseLease current) throws Exception {
        try {
          Map<String, Object> response = post(
              "/api/v1/licenses/sessions/renew", token, licenseBody(current));
          // The lease must match the current device, key hash and nonce at the current wall time.
          return LicenseLease.parse(object(response.get("lease")),
              current.deviceId(), current.controllerKeyHash(),
              current.hostNonce(), System.currentTimeMillis());
        } catch (PortalException e) {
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

  private static Map<String, Object> licenseBody(LicenseLease lease) {
    // Sends device, lease id and key hash; Map.of refuses nulls.
    return Map.of("deviceId", lease.deviceId(),
        "leaseId", lease.id(), "controllerKeyHash", lease.controllerKeyHash());
  }

  record AssetScope(String id, String name) {}

  /**
   * toString shows only the state, keeping the identifier value and kind out of logs.
   */
  record AssetIdentifier(String state, String value, String kind) {
    @Override public String toString() {
      return "AssetIdentifier[state=" + state + "]";
    }
  }

  record AssetLicense(boolean enforcementEnabled, boolean usable,
      String state, boolean liveLicensePreviouslyVerified,
      boolean testLicensePreviouslyVerified, long technicianSeats,
      long hostDevices, long concurrentSessions, long graceEndsAt) {}

  record AssetUsage(long lastAuthorizedAt, long activeLicensedSessions) {}

  /**
   * Built only by deviceAsset after every field is checked; toString shows only the metadata
   * state.
   */
  record DeviceAssetInfo(String deviceId, String alias, String appVersion,
      boolean owned, Set<String> permissions, AssetScope group,
      AssetScope company, String metadataState, String platform,
      String manufacturer, String model, String osVersion, long reportedAt,
      boolean identifiersRequested, AssetIdentifier serial,
      AssetIdentifier mac, AssetLicense license, AssetUsage usage) {
    @Override public String toString() {
      return "DeviceAssetInfo[metadataState=" + metadataState + "]";
    }
  }

  record InvitationInfo(String invitationId, String deviceId, String deviceAlias,
      String inviterEmail, String inviteeEmail, String direction, String status,
      Set<String> permissions, long createdAt, long expiresAt, String scope) {
    /**
     * Any scope other than ALL_DEVICES, including the DEVICE default, means a single device.
     */
    boolean allDevices() {
      return "ALL_DEVICES".equals(scope);
    }
  }

  record AccessInfo(String accountId, String email, boolean owner,
      Set<String> permissions, long grantedAt) {}
  record AuditInfo(String eventId, String action, String deviceId, String actorEmail,
      String targetEmail, String detail, long createdAt) {}

    InvitationInfo createInvitation(String token, String deviceId, String email,
      List<String> permissions, int expiresInDays) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("deviceId", deviceId);
    body.put("email", email);
    // The caller's list is put in the body as given, not copied.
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
    // No expiry is sent; scope is ALL_DEVICES or DEVICE.
    body.put("scope", allDevices ? "ALL_DEVICES" : "DEVICE");
    return invitation(object(post("/api/v1/invitations", token, body).get("invitation")));
  }

  List<InvitationInfo> invitations(String token) throws Exception {
    Map<String, Object> response = get("/api/v1/invitations", token);
    Object modernValue = response.get("invitations");
    List<InvitationInfo> values = new ArrayList<>();
    // The current format is a single invitations array; otherwise both sent and received arrays
    // are required.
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
    // Returns a mutable ArrayList in response order, sent before received in the older format.
    return values;
  }

  private static void addInvitations(List<InvitationInfo> values, List<?> list,
      String direction) throws IOException {
    for (Object value : list) {
      InvitationInfo parsed = invitation(object(value));
      // An invitation's own direction wins; the list's direction is used only when the item has
      // none.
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
    // Any value of accept other than true sends decline.
    body.put("action", accept ? "accept" : "decline");
    post("/api/v1/invitations/respond", token, body);
  }

  void revokeInvitation(String token, String invitationId) throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("invitationId", invitationId);
    // Only a 2xx JSON object reply is needed.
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
      // owned is preferred, then owner, then false: {"owner":true} gives true, while
      // {"owned":false,"owner":true} gives false.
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
    // Blank tokens and device ids that are not exactly nine digits throw IllegalArgumentException
    // before any request.
    if (token == null || token.isBlank()) {
      throw new IllegalArgumentException("Sign-in is required");
    }
    if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
      throw new IllegalArgumentException("A valid device ID is required");
    }
    Map<String, Object> response = get("/api/v1/devices/" + deviceId + "/asset", token);
    String responseDeviceId = assetText(response, "deviceId", 9);
    // The reply must be for the same device id that was asked for.
    if (!deviceId.equals(responseDeviceId)) {
      throw new IOException("The inventory response does not match the selected device");
    }
    String metadataState = assetCode(
        response,
        "metadataState",
        Set.of("REPORTED", "NOT_REPORTED"));
    // An empty platform is accepted alongside the three named values.
    String platform = assetCode(
        response,
        "platform",
        Set.of("", "ANDROID", "WINDOWS", "OTHER"));
    // Must be a Boolean; it decides whether an AVAILABLE identifier is allowed.
    boolean identifiersRequested = assetBool(response, "identifiersRequested");
    AssetIdentifier serial = assetIdentifier(object(response.get("serial")), false, identifiersRequested);
    AssetIdentifier mac = assetIdentifier(object(response.get("mac")), true, identifiersRequested);
    Map<String, Object> rawLicense = object(response.get("license"));
    Map<String, Object> rawUsage = object(response.get("usage"));
    // State matching is exact and case-sensitive, so both upper- and lower-case codes from the
    // fixed list are allowed, and no others.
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
    // At most 32 entries, each 1 to 32 upper-case letters or underscores; repeated entries
    // collapse into one.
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
    // Text limits: alias and names up to 240 characters, other text up to 120, and group or
    // company ids up to 36, with empty values allowed.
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
    // The serial kind is never read from the reply and is always NOT_AVAILABLE.
    String state = assetCode(item, "state", Set.of("NOT_REQUESTED", "AVAILABLE", "RESTRICTED",
        "UNSUPPORTED", "UNAVAILABLE"));
    String value = assetText(item, "value", mac ? 17 : 128);
    String kind = mac
        ? assetCode(item, "kind", Set.of("HARDWARE", "RANDOMIZED_OR_LOCAL", "UNKNOWN",
        "NOT_AVAILABLE"))
        : "NOT_AVAILABLE";
    // An AVAILABLE identifier is only accepted if identifiers were requested and its value is
    // non-blank.
    if (state.equals("AVAILABLE")) {
      if (!identifiersRequested || value.isBlank()) {
        throw new IOException("Invalid available inventory identifier");
      }
      // A MAC must be six upper-case hex pairs with colons, have a known kind, not be one of three
      // fixed addresses, and have an even first byte: 3C passes and 01 fails.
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
    // Must be a string of at most maximum UTF-16 units with no control characters; empty is
    // allowed.
    if (!(item.get(key) instanceof String value) || value.length() > maximum
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IOException("Invalid inventory field");
    }
    return value;
  }

  private static String assetCode(Map<String, Object> item, String key,
      Set<String> allowed) throws IOException {
    // Codes are capped at 40 characters before the allowed-set check.
    String value = assetText(item, key, 40);
    if (!allowed.contains(value)) {
      throw new IOException("Unknown inventory capability state");
    }
    return value;
  }

  private static boolean assetBool(Map<String, Object> item, String key)
      throws IOException {
    // Only a real Boolean passes; strings or numbers fail.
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
      // Goes through BigDecimal so 5.0 gives 5, while 5.5, 1e20 and NaN fail; negatives fail too.
      long value = new BigDecimal(number.toString()).longValueExact();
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
      // Lenient parsing: missing text becomes empty and a missing createdAt becomes 0.
      values.add(new AuditInfo(optionalString(item, "eventId"),
          optionalString(item, "action"), optionalString(item, "deviceId"),
          optionalString(item, "actorEmail"), optionalString(item, "targetEmail"),
          optionalString(item, "detail"), number(item, "createdAt")));
    }
    return values;
  }

  private static InvitationInfo invitation(Map<String, Object> item) throws IOException {
    // Direction and status are upper-cased with the ROOT locale, and a blank scope becomes DEVICE.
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
    // online is true only for Boolean true, owned defaults to true when absent, and permissions
    // are checked strictly.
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
    // At most five entries, each a known name and none repeated: ["VIEW","VIEW"] fails.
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
    return Set.copyOf(permissions);
  }

  BrowserListenerProof59 prepareOriginalBrowserListener59(
      WindowsOwnedBrowserHost59 owned, String bearer) throws Exception {
    // Needs an owned host and an enabled call site before any state is touched.
    if (owned == null || !WindowsBrowserHostCallSite59.enabled()) {
      throw new IOException("Original browser listener proof is unavailable");
    }
    // Exactly one of the two starting states is fetched, depending on whether the host is in
    // registered scope.
    WindowsOwnedHostUpgrade59.ListenerCold59 cold = owned.registeredScope61()
        ? null : owned.originalListenerCold59(this, bearer);
    WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registered =
        owned.registeredScope61()
            ? owned.registeredListenerCold61(this, bearer)
            : null;
    BrowserListenerExchange59 exchange =
        new BrowserListenerExchange59(this, owned, cold, registered);
    try {
      // The host records this exchange before it runs, so the exchange's current59 checks can see
      // it owns the listener.
      owned.retainOriginalListenerExchange59(this, exchange);
      return exchange.prepare59();
    } catch (Exception | Error e) {
      // Any failure is kept on the exchange before rethrowing, so later steps on it refuse to
      // proceed.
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
      // The proof must still belong to this host and client before its fields are claimed.
      proof.requireOriginal59(owned, this);
      // Claiming is one-time; a second channel attempt with the same proof fails.
      Map<String, Object> fields = proof.takeOriginalAttachFields59(owned, this);
      // A null bearer, device id, instance id or supports list raises NullPointerException here,
      // which is kept as the attempt failure like any other.
      if (!bearer.equals(owned.originalBearer59())
          || !deviceId.equals(owned.originalDevice59())
          || !instanceId.equals(fields.get("instanceId"))
          || !supports.equals(fields.get("supports"))
          || !List.of("browser-webrtc-v1").equals(supports)
          || !Long.valueOf(1L).equals(fields.get("eventProtocol"))
          || !Long.valueOf(1L).equals(fields.get("licenseGuardProtocol"))) {
        throw new IOException("Exact original browser listener fields differ");
      }
      // The channel type depends on scope: registered hosts pass the claimed fields, others the
      // explicit values with challenge id and proof.
      HostEventChannel channel = owned.registeredScope61()
          ? HostEventChannel.prepareRegisteredOriginal61(baseUrl, bearer, fields)
          : HostEventChannel.prepareBrowserOriginal59(baseUrl, bearer, deviceId,
              instanceId, supports, (String) fields.get("challengeId"),
              (String) fields.get("proof"));
      // The channel is bound to the exchange before it is returned.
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
    // The lifecycle end keeps the request first, then the proof checks and records it as the
    // single end request, and only then is it sent.
    end.retainRequest59(request);
    request.proof.retainEndRequest59(request);
    return request.request59();
  }

  BrowserActivationResponse59 activateOriginalBrowserReady59(
      WindowsHostService.BrowserReady59 ready) throws Exception {
    if (ready == null || !WindowsBrowserHostCallSite59.enabled()) {
      throw new IOException("Original browser activation is unavailable");
    }
    // The caller is checked first; the exchange constructor checks it again.
    ready.requireCaller59(this);
    BrowserActivationExchange59 exchange =
        new BrowserActivationExchange59(this, ready);
    // The ready state keeps the exchange before activation starts.
    ready.retainOriginalExchange59(this, exchange);
    return exchange.activate59();
  }

  OwnedAssignmentResponse59 originalOwnedAssignmentRequest59(
      WindowsOwnedHostUpgrade59.OriginalRequest59 request) throws Exception {
    // Always throws; no request is sent.
    throw new IOException("Original existing Host metadata path is unavailable");
  }

    // Marks connect, timeout and name-resolution failures; the original exception is kept as cause.
    static final class ApiTransportException extends IOException {
        /**
         * Keeps the cause's message as its own and the cause itself for callers that need the
         * exact type.
         */
        ApiTransportException(IOException cause) { super(cause.getMessage(), cause); }
    }

    private Map<String, Object> get(String path, String token) throws Exception {
        // Requires the reply to be a JSON object; callers that may get an array use getValue.
        return object(getValue(path, token));
    }

    private Map<String, Object> getSignaling(String path, String token) throws Exception {
        // 35-second timeout, the same as getValue; a null token sends no Authorization header.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(35)).header("Accept", "application/json").GET();
        if (token != null) b.header("Authorization", "Bearer " + token);
        return object(responseValue(sendSignaling(b.build())));
    }

    private Map<String, Object> getSignalingWait(String path, String token) throws Exception {
        // Adds nothing to getSignaling; the wait happens server-side through the waitSeconds
        // query.
        return getSignaling(path, token);
    }

    private Map<String, Object> postSignaling(String path, String token, Map<String, Object> body) throws Exception {
        // Builds a 25-second POST and sends it through the cancellable path.
        return responseObject(sendSignaling(signalingPost(path, token, body)));
    }

    private HttpRequest signalingPost(String path, String token, Map<String, Object> body) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b.build();
    }

    // Pending requests are tracked so cancelSignalingWaits can abort them; a request
    // registered while a cancellation was in progress is cancelled at once.
    private HttpResponse<String> sendSignaling(HttpRequest request) throws Exception {
        long generation = signalingWaitGeneration.get();
        // sendAsync lets the request be cancelled through its future, which a blocking send would
        // not allow.
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(
                request, HttpResponse.BodyHandlers.ofString());
        signalingWaits.add(future);
        // If cancelSignalingWaits ran after generation was read but before add, its loop missed
        // this future: the counter moved from 4 to 5, say, so the future is cancelled here.
        if (generation != signalingWaitGeneration.get()) future.cancel(true);
        // No extra timeout is applied while waiting; the request's own timeout bounds it.
        try { return future.get(); }
        catch (InterruptedException exception) {
            // The request is cancelled and the thread's interrupt flag restored before reporting.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IOException("The signaling request was interrupted", exception);
        } catch (CancellationException exception) {
            throw new IOException("The signaling request was cancelled after a route change", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // A cancelled future, or a cause whose message contains "cancel" in any case, is
            // reported as a route-change cancellation.
            if (future.isCancelled() || cause != null && cause.getMessage() != null
                    && cause.getMessage().toLowerCase(Locale.ROOT).contains("cancel")) {
                throw new IOException("The signaling request was cancelled after a route change", cause);
            }
            if (cause instanceof Exception throwable) {
                // IOExceptions are classified; other Exceptions rethrow as they are, and Errors or
                // other Throwables become IOException.
                if (throwable instanceof IOException ioException) throw classifyApiTransport(ioException);
                throw throwable;
            }
            throw new IOException("The signaling request failed", cause);
        } finally { signalingWaits.remove(future); }
    }

    void cancelSignalingWaits() {
        // The counter is raised before cancelling, so a request being registered at the same
        // moment sees the change and cancels itself.
        signalingWaitGeneration.incrementAndGet();
        for (CompletableFuture<HttpResponse<String>> active : signalingWaits) active.cancel(true);
    }

    /**
     * Size of the in-flight set at this moment.
     */
    int activeSignalingWaitCountForTest() { return signalingWaits.size(); }

    private Object getValue(String path, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(35)).header("Accept", "application/json").GET();
        if (token != null) b.header("Authorization", "Bearer " + token);
        // 35-second GET; returns any JSON value and classifies transport failures.
        try { return responseValue(client.send(b.build(), HttpResponse.BodyHandlers.ofString())); }
        catch (IOException exception) { throw classifyApiTransport(exception); }
    }

    private Map<String, Object> post(String path, String token, Map<String, Object> body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        // 25-second POST; a null token omits the Authorization header.
        try { return responseObject(client.send(b.build(), HttpResponse.BodyHandlers.ofString())); }
        catch (IOException exception) { throw classifyApiTransport(exception); }
    }

    private Map<String, Object> explicitMutationPost63(String path, String token,
                                                       Map<String, Object> body,
                                                       BooleanSupplier shouldContinue,
                                                       WindowsExplicitMutationHttp63.Purpose purpose)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // Built like post, but sent through the mutation helper with the caller's continue check
        // and purpose.
        return responseObject(explicitMutationSend63(request.build(), shouldContinue, purpose));
    }

    private HttpResponse<String> explicitMutationSend63(
            HttpRequest request, BooleanSupplier shouldContinue,
            WindowsExplicitMutationHttp63.Purpose purpose) throws Exception {
        try {
            // The helper controls whether and how the request is sent; any IOException is still
            // classified.
            return explicitMutations63.send(client, request, shouldContinue, purpose);
        } catch (IOException exception) {
            throw classifyApiTransport(exception);
        }
    }

    private static Map<String, Object> responseObject(HttpResponse<String> response) throws IOException {
        return object(responseValue(response));
    }

    private static Object responseValue(HttpResponse<String> response) throws IOException {
        final Object parsed;
        // Uses the lenient parser; callers that cap size or reject bad UTF-8 go through
        // parseStrict instead.
        try { parsed = Json.parse(response.body()); }
        catch (IllegalArgumentException exception) {
            // An unparsable 2xx body is a data error; on other statuses it becomes a
            // PortalException with a generic message and no code.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                throw new IOException("The portal returned invalid data (HTTP " + response.statusCode() + ")");
            }
            throw new PortalException(response.statusCode(), "Portal request failed");
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // The message is used only if it is a string; a non-string error value is turned into
            // text, so {"error":42} gives code "42".
            Object message = parsed instanceof Map<?, ?> body ? body.get("message") : null;
            // For a JSON object body, a missing or null "error" key gives an empty code. A
            // non-object body gives an empty code.
            throw new PortalException(response.statusCode(),
                    message instanceof String value ? value : "Portal request failed",
                    parsed instanceof Map<?, ?> body && body.get("error") != null
                            ? String.valueOf(body.get("error")) : "");
        }
        return parsed;
    }

    private static Map<String, Object> object(Object value) throws IOException {
        // Copies into a new LinkedHashMap, keeping order and dropping any entry whose key is not a
        // String.
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                if (entry.getKey() instanceof String key) result.put(key, entry.getValue());
            }
            return result;
        }
        throw new IOException("Expected a JSON object");
    }

    private static String string(Map<String, Object> source, String key) throws IOException {
        // Only String values pass; an empty string is accepted.
        if (source.get(key) instanceof String value) return value;
        throw new IOException("Missing portal field: " + key);
    }

    private static String optionalString(Map<String, Object> source, String key) {
        // Missing or non-string values become the empty string.
        return source.get(key) instanceof String value ? value : "";
    }

    private static boolean bool(Map<String, Object> source, String key) {
        // Only Boolean true counts; everything else is false.
        return Boolean.TRUE.equals(source.get(key));
    }

    private static boolean optionalBool(Map<String, Object> source, String key, boolean fallback) {
        // A non-Boolean value, such as the string "true", yields the fallback.
        return source.get(key) instanceof Boolean value ? value : fallback;
    }

    private static Set<String> stringSet(Object value) {
        Set<String> values = new LinkedHashSet<>();
        if (value instanceof List<?> list) {
            // Non-list input gives an empty set and non-string items are skipped; Set.copyOf does
            // not keep the list order.
            for (Object item : list) if (item instanceof String text) values.add(text);
        }
        return Set.copyOf(values);
    }

    private static long number(Map<String, Object> source, String key) {
        // Missing or non-numeric values give 0, and decimals are truncated, so 12.9 gives 12.
        return source.get(key) instanceof Number value ? value.longValue() : 0L;
    }

    private static int exactInt(Map<String, Object> source, String key, int min, int max)
            throws IOException {
        if (!(source.get(key) instanceof Number number)) {
            throw new IOException("Missing portal field: " + key);
        }
        // Rejects fractions and values outside min..max: 12.0 passes as 12, while 12.5 fails.
        if (number.doubleValue() != number.longValue()
                || number.longValue() < min || number.longValue() > max) {
            throw new IOException("The portal returned an invalid " + key);
        }
        return (int) number.longValue();
    }

    private static List<Map<String, Object>> candidateMaps(List<P2pCandidate> value) {
        // Null or more than eight candidates throw IllegalArgumentException; an empty list is
        // allowed.
        if (value == null || value.size() > 8) {
            throw new IllegalArgumentException("At most eight direct candidates are allowed");
        }
        List<Map<String, Object>> maps = new ArrayList<>(value.size());
        for (P2pCandidate candidate : value) maps.add(candidate.toMap());
        return List.copyOf(maps);
    }

    private static List<P2pCandidate> p2pCandidates(Object value) throws IOException {
        // More than eight candidates, or a non-list value, fail; an IllegalArgumentException from
        // fromMap is turned into IOException.
        if (!(value instanceof List<?> items) || items.size() > 8) {
            throw new IOException("The portal returned invalid direct candidates");
        }
        List<P2pCandidate> candidates = new ArrayList<>(items.size());
        try {
            for (Object item : items) candidates.add(P2pCandidate.fromMap(object(item)));
        } catch (IllegalArgumentException exception) {
            throw new IOException("The portal returned invalid direct candidates", exception);
        }
        return List.copyOf(candidates);
    }

    // Missing key means protocol 0; otherwise only 1 (or 0 when allowed) is accepted.
    private static int hostEventProtocol(Map<String, Object> source, String key, boolean optional)
            throws IOException {
        if (!source.containsKey(key)) return 0;
        Object value = source.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Invalid native event protocol");
        }
        // With optional false a present 0 is refused, so signalingOffer reads a missing key as
        // non-native but treats an explicit 0 as an error.
        if (((Number) value).longValue() != 1L && (!optional || ((Number) value).longValue() != 0L)) {
            throw new IOException("Unsupported native event protocol");
        }
        return (int) ((Number) value).longValue();
    }

    static void requireOriginalGuestCreate63(SignalingSession session, String expected, long now) throws IOException {
        // Snapshots the created session and lets GuestSignalingReceipt63 judge it against the
        // expected value and time.
        GuestSignalingReceipt63.requireCreated(guestReceiptSnapshot63(session), expected, now);
    }

    static void requireOriginalGuestPoll63(SignalingSession created, SignalingSession observed, long now)
            throws IOException {
        // Compares a later poll with the created session through the same snapshots.
        GuestSignalingReceipt63.requireObserved(guestReceiptSnapshot63(created), guestReceiptSnapshot63(observed), now);
    }

    private static GuestSignalingReceipt63.Snapshot guestReceiptSnapshot63(SignalingSession session) throws IOException {
        if (session == null || session.hostCandidates() == null) {
            throw new IOException("Original guest signaling receipt is missing");
        }
        // Only the count of host candidates goes into the snapshot, not their addresses.
        return new GuestSignalingReceipt63.Snapshot(session.sessionId(), session.deviceId(), session.status(),
                session.punchToken(), session.guestToken(), session.hostCandidates().size(),
                session.hostPublicKey(), session.hostNonce(), session.expiresAt(), session.nativeHostEvents());
    }

    // Both responses must be native sessions with the same identity and expiry, and no guest token.
    static void requireOriginalNativeSession(SignalingSession original, SignalingSession current) throws IOException {
        if (original == null || current == null || !original.nativeHostEvents() || !current.nativeHostEvents()
                || !original.sessionId().equals(current.sessionId()) || !original.deviceId().equals(current.deviceId())
                || original.expiresAt() != current.expiresAt() || !current.guestToken().isEmpty()) {
            throw new IOException("Original native signaling response changed");
        }
    }

    private static SignalingOffer signalingOffer(Object value) throws IOException {
        // A missing offer means nothing is waiting and returns null.
        if (value == null) return null;
        Map<String, Object> source = object(value);
        String sessionId = signalingSessionId(string(source, "sessionId"));
        boolean nativeEvents = hostEventProtocol(source, "nativeHostEventProtocol", false) == 1;
        // browserRelay, if present, must be a real Boolean.
        if (source.containsKey("browserRelay") && !(source.get("browserRelay") instanceof Boolean)) {
            throw new IOException("The portal returned an invalid browser relay marker");
        }
        boolean browserRelay = Boolean.TRUE.equals(source.get("browserRelay"));
        String browserTransport = "";
        String webrtcOfferSdp = "";
        if (source.containsKey("browserTransport")) {
            // The only transport mode accepted is WEBRTC_DIRECT_FIRST_V1, and it cannot be
            // combined with relay.
            if (!"WEBRTC_DIRECT_FIRST_V1".equals(source.get("browserTransport")) || browserRelay) {
                throw new IOException("The portal returned an invalid browser transport mode");
            }
            browserTransport = "WEBRTC_DIRECT_FIRST_V1";
            Map<String, Object> offer = object(source.get("webrtc"));
            // The WebRTC object needs exactly type and sdp, with type offer.
            if (!offer.keySet().equals(Set.of("type", "sdp")) || !"offer".equals(offer.get("type"))) {
                throw new IOException("The portal returned an invalid gathered WebRTC offer");
            }
            webrtcOfferSdp = string(offer, "sdp");
            WebRtcDataDescription.require(webrtcOfferSdp, true);
            // A direct browser offer also needs a 16-byte session id, a 32-byte punch token and a
            // 91-byte controller key.
            requireSignalingBytes(sessionId, 16);
            requireSignalingBytes(string(source, "punchToken"), 32);
            requireSignalingBytes(string(source, "controllerPublicKey"), 91);
        } else if (source.containsKey("webrtc")) {
            throw new IOException("The portal returned an unbound WebRTC description");
        }
        boolean browserDirect = !browserTransport.isEmpty();
        List<P2pCandidate> candidates = p2pCandidates(source.get("controllerCandidates"));
        Set<String> requestedPermissions = stringSet(source.get("requestedPermissions"));
        // A missing access mode defaults to SAVED_ACCOUNT here, but the relay and direct checks
        // read the raw key, so there it must be present.
        String accessMode = optionalString(source, "accessMode").isBlank() ? "SAVED_ACCOUNT" : optionalString(source, "accessMode");
        // A non-Boolean approval flag reads as false here; the relay check refuses it separately.
        boolean artifactBound = optionalBool(source, "requiresHostApproval", false);
        // Ordinary offers need at least one controller candidate; relay and direct browser offers
        // must have none.
        if (!browserRelay && !browserDirect && candidates.isEmpty()) {
            throw new IOException("The portal returned incomplete direct candidates");
        }
        if (browserRelay) {
            // A relay offer must ask for exactly VIEW and REMOTE_CONTROL, with no approval
            // requirement and no candidates.
            if (!candidates.isEmpty() || !"SAVED_ACCOUNT".equals(source.get("accessMode"))
                    || artifactBound || source.containsKey("requiresHostApproval")
                    && !(source.get("requiresHostApproval") instanceof Boolean)
                    || !(source.get("requestedPermissions") instanceof List<?> requested)
                    || requested.size() != 2 || !requestedPermissions.equals(Set.of("VIEW", "REMOTE_CONTROL"))) {
                throw new IOException("The portal returned an invalid browser relay offer");
            }
        }
        if (browserDirect) {
            // A direct browser offer has the same limits, plus an approval flag that is absent or
            // false and a checked instance id.
            if (!candidates.isEmpty() || !"SAVED_ACCOUNT".equals(source.get("accessMode")) || artifactBound
                    || source.containsKey("requiresHostApproval") && !Boolean.FALSE.equals(source.get("requiresHostApproval"))
                    || !(source.get("requestedPermissions") instanceof List<?> requested) || requested.size() != 2
                    || !requestedPermissions.equals(Set.of("VIEW", "REMOTE_CONTROL"))
                    || !string(source, "controllerInstanceId").matches("[A-Za-z0-9._-]{8,96}")) {
                throw new IOException("The portal returned an invalid browser direct offer");
            }
        }
        if (nativeEvents) {
            if (browserRelay || browserDirect || source.containsKey("browserRelay") || source.containsKey("browserTransport")
                    || source.containsKey("webrtc") || !"SAVED_ACCOUNT".equals(accessMode) || artifactBound
                    || source.containsKey("requiresHostApproval") && !Boolean.FALSE.equals(source.get("requiresHostApproval"))
                    || !(source.get("requestedPermissions") instanceof List<?> requested)
                    || requested.size() != requestedPermissions.size()
                    || !requestedPermissions.containsAll(Set.of("VIEW", "REMOTE_CONTROL"))
                    || !Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER").containsAll(requestedPermissions)
                    || !string(source, "controllerInstanceId").matches("[A-Za-z0-9._-]{8,96}")) {
                throw new IOException("Invalid original native Host offer");
            }
            // A native offer gets the same byte-length checks as a direct browser offer.
            requireSignalingBytes(sessionId, 16);
            requireSignalingBytes(string(source, "punchToken"), 32);
            requireSignalingBytes(string(source, "controllerPublicKey"), 91);
        }
        // Plain offers read expiresAt leniently (missing gives 0); direct browser and native
        // offers need an exact positive integer.
        return new SignalingOffer(sessionId, string(source, "punchToken"),
                string(source, "controllerInstanceId"),
                candidates, string(source, "controllerPublicKey"), requestedPermissions,
                !browserDirect && !nativeEvents ? number(source, "expiresAt") : exactSignalingExpiry(source.get("expiresAt")),
                accessMode,
                artifactBound, browserRelay, browserTransport, webrtcOfferSdp, nativeEvents);
    }

    OwnedHostIdentityUpgradeChallenge59 prepareExistingOwnedIdentityUpgrade59(
            String deviceId, String hostPublicKey, String publicKeyAlgorithm,
            long aioDeviceSequence, String hostRootAlgorithm, String hostRootPublicKey,
            String hostRootMaterial,
            WindowsGuestHostStore.ExistingOriginalSigningIdentity59 originalIdentity,
            BooleanSupplier shouldContinue) throws Exception {
        // Always throws; no upgrade request is sent.
        throw new IOException("Explicit existing Host identity upgrade is unavailable");
    }

    private static String upgradeText59(Map<?, ?> response, String key)
            throws IOException {
        Object value = response.get(key);
        // Must be a String of at most 1024 characters with no NUL; empty is allowed.
        if (!(value instanceof String text) || text.length() > 1024
                || text.indexOf('\0') >= 0) {
            throw new IOException("Invalid original Host upgrade text");
        }
        return text;
    }

    private static long upgradeLong59(Map<?, ?> response, String key)
            throws IOException {
        Object value = response.get(key);
        // Only a Long passes: the JSON reader yields Long for integers, and the maps built in this
        // class box long values as Long.
        if (!(value instanceof Long number)) {
            throw new IOException("Invalid original Host upgrade integer");
        }
        return number;
    }

    private static String upgradeUuid59(String value) throws IOException {
        try {
            // The id must be exactly as UUID.toString prints it, so lower case and full length.
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid original Host upgrade UUID", error);
        }
    }

    private static String upgradeHash59(String value) throws IOException {
        try {
            if (value == null || value.length() != 43) {
                throw new IllegalArgumentException();
            }
            byte[] raw = Base64.getUrlDecoder().decode(value);
            // 43 characters carry two spare bits beyond 32 bytes; re-encoding must match, so a
            // last character with those bits set is refused.
            if (raw.length != 32 || !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(raw).equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid original Host upgrade hash", error);
        }
    }

    private static String upgradeDigestBytes59(byte[] value) throws Exception {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(value));
        } finally {
            Arrays.fill(value, (byte) 0);
        }
    }

    private static String upgradeRequestDigest59(
            String deviceId, String hostPublicKey, String publicKeyAlgorithm,
            String nonce, String transportRootKeyDigest,
            String originalAuthority, String hostRootMaterial, String targetHostId,
            long expiresAt) throws Exception {
        StringBuilder text = new StringBuilder(
                "FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE-REQUEST/1\n");
        for (String value : new String[] {
                deviceId, hostPublicKey, publicKeyAlgorithm, nonce,
                transportRootKeyDigest, originalAuthority, hostRootMaterial,
                targetHostId, Long.toString(expiresAt)
        }) {
            text.append(value.getBytes(StandardCharsets.UTF_8).length)
                    .append(':').append(value).append('\n');
        }
        return HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-256").digest(
                        text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static SignalingSession signalingSession(Map<String, Object> source, boolean requirePunchToken)
            throws IOException {
        String punchToken = optionalString(source, "punchToken");
        // A punch token is required only when asked for, as on create.
        if (requirePunchToken && punchToken.isBlank()) {
            throw new IOException("The portal did not return a direct-session punch token");
        }
        boolean nativeEvents = hostEventProtocol(source, "nativeHostEventProtocol", false) == 1;
        if (nativeEvents) {
            // Native sessions need a 16-byte session id, a 9-digit device id, no guest token, a
            // known status and no browser fields.
            requireSignalingBytes(signalingSessionId(string(source, "sessionId")), 16);
            if (!string(source, "deviceId").matches("[0-9]{9}") || !optionalString(source, "guestToken").isEmpty()
                    || !Set.of("WAITING_FOR_HOST", "ANSWERED", "CLOSED").contains(string(source, "status"))
                    || source.containsKey("browserRelay") || source.containsKey("browserTransport")
                    || source.containsKey("webrtc")) {
                throw new IOException("Invalid original native signaling session");
            }
            if (requirePunchToken) requireSignalingBytes(punchToken, 32);
            // An ANSWERED native session must also carry a 91-byte host key and a 32-byte host
            // nonce.
            if ("ANSWERED".equals(source.get("status"))) {
                requireSignalingBytes(string(source, "hostPublicKey"), 91);
                requireSignalingBytes(string(source, "hostNonce"), 32);
            }
        }
        // Every session, native or not, needs a 22-character id; host candidates default to an
        // empty list.
        return new SignalingSession(signalingSessionId(string(source, "sessionId")), string(source, "deviceId"),
                string(source, "status"), punchToken, optionalString(source, "guestToken"),
                p2pCandidates(source.getOrDefault("hostCandidates", List.of())),
                optionalString(source, "hostPublicKey"), optionalString(source, "hostNonce"),
                nativeEvents ? exactSignalingExpiry(source.get("expiresAt")) : number(source, "expiresAt"),
                nativeEvents);
    }

    // Session IDs are exactly 22 URL-safe base64 characters.
    private static String signalingSessionId(String value) throws IOException {
        if (value == null || !value.matches("[A-Za-z0-9_-]{22}")) {
            throw new IOException("The portal returned an invalid signaling session ID");
        }
        return value;
    }

    // Malformed event names collapse to "unspecified".
    private static String normalizePresenceEvent(String value) {
        return value != null && value.matches("[a-z][a-z0-9_]{0,31}") ? value : "unspecified";
    }

    // Walks at most 16 causes looking for a transport failure or a portal status worth rechecking.
    static boolean serviceStatusRecheckSuggested(Throwable throwable) {
        // The depth cap also ends the walk if a cause chain loops back on itself.
        for (int depth = 0; throwable != null && depth < 16; depth += 1, throwable = throwable.getCause()) {
            if (throwable instanceof PortalException portal
                    && ClientStatusFailurePolicy.shouldRecheck(portal.status, false)) return true;
            if (throwable instanceof ApiTransportException) return true;
        }
        return false;
    }

    private static IOException classifyApiTransport(IOException exception) {
        // Only connect, socket-timeout, unknown-host and HTTP-timeout failures are wrapped; other
        // IOExceptions, PortalException included, come back unchanged.
        if (exception instanceof ConnectException || exception instanceof SocketTimeoutException
                || exception instanceof UnknownHostException
                || exception instanceof HttpTimeoutException) {
            return new ApiTransportException(exception);
        }
        return exception;
    }

    /**
     * Holds a checked heartbeat until publishOriginal59 applies it. Only then do the license
     * policy and authorization version change, and only while the original request still owns this
     * client.
     */
    static final class OriginalHeartbeatResponse59 {
        private final PortalClient portal;
        private final WindowsHostService.OriginalHeartbeat59 original;
        private final String device;
        private final SignalingHeartbeat heartbeat;
        private final long version;
        private final boolean required;
        /**
         * Set only after a publication returns normally.
         */
        private boolean publicationReturned;
        private OriginalHeartbeatResponse59(PortalClient portal,
                                            WindowsHostService.OriginalHeartbeat59 original,
                                            String device,
                                            SignalingHeartbeat heartbeat,
                                            long version,
                                            boolean required) {
            this.portal = portal;
            this.original = original;
            this.device = device;
            this.heartbeat = heartbeat;
            this.version = version;
            this.required = required;
        }
        boolean belongsToOriginal59(WindowsHostService.OriginalHeartbeat59 expectedOriginal,
                                    PortalClient expectedPortal) {
            // Both are compared by reference.
            return original == expectedOriginal && portal == expectedPortal;
        }
        SignalingHeartbeat publishOriginal59() throws IOException {
            // The original may refuse to start publication, in which case nothing is applied.
            original.beginPublication59(this);
            try {
                // The license policy is updated before the ownership check that precedes the
                // version write.
                WindowsHostLicensePolicy.update(device, required);
                original.requireOriginal59(portal);
                // The version write sits between two ownership checks; a failure after it is kept
                // on the original and rethrown.
                portal.hostAuthorizationVersion = version;
                original.requireOriginal59(portal);
                publicationReturned = true;
                return heartbeat;
            } catch (IOException | RuntimeException | Error failure) {
                original.retainFailure59(failure);
                throw failure;
            }
        }
        boolean normalPublicationReturned59() { return publicationReturned; }
        @Override public String toString() { return "OriginalHeartbeatResponse59[redacted,metadata-only]"; }
    }

    /** Returns the code and HTTP status only for the listed Windows host failure codes. */
    static String originalHostFailureDetail63(Throwable failure) {
        // Reports only statuses 100 to 599 except 200, with a code from the fixed list: status 403
        // with WINDOWS_ORIGINAL_HOST_HTTP gives a newline then
        // "WINDOWS_ORIGINAL_HOST_HTTP/HTTP403".
        if (!(failure instanceof PortalException portal)
                || portal.status < 100 || portal.status > 599 || portal.status == 200
                || portal.code == null
                || !Set.of("WINDOWS_STARTUP_PROFILE", "WINDOWS_STARTUP_STATUS",
                "WINDOWS_IDENTITY_PROFILE", "WINDOWS_IDENTITY_STATUS",
                "WINDOWS_IDENTITY_PREPARE", "WINDOWS_IDENTITY_EXECUTE",
                "WINDOWS_ORIGINAL_HOST_HTTP", "WINDOWS_FRESH_PROFILE",
                "WINDOWS_FRESH_ENROLLMENT_PREPARE", "WINDOWS_FRESH_ENROLLMENT_EXECUTE",
                "WINDOWS_FRESH_INITIALIZE_PREPARE", "WINDOWS_FRESH_INITIALIZE_EXECUTE")
                .contains(portal.code)) {
            return "";
        }
        return "\n" + portal.code + "/HTTP" + portal.status;
    }

    private void postObservedAsset(String token, String deviceId, Map asset) throws Exception {
        forParticipant().post("/api/v1/devices/asset", token,
                Map.of("deviceId", deviceId, "asset", asset));
    }

    /** One listener challenge exchange for a source, bound to a fixed time budget. */
    static final class BrowserListenerExchange59 {
        /**
         * 30 seconds for the whole challenge exchange, measured on the monotonic clock.
         */
        private static final long ORIGINAL_BUDGET_NANOS = 30_000_000_000L;
        private final PortalClient portal;
        private final WindowsOwnedBrowserHost59 source;
        private final WindowsOwnedHostUpgrade59.ListenerCold59 cold;
        private final WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registered;
        /**
         * Set in the constructor for the cold path and by prepare59 for the registered path.
         */
        private Map<String, Object> expected;
        private final long started;
        private final long deadline;
        /**
         * The first failure wins; once set, current59 is false for good.
         */
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        /**
         * Set once by prepare59; a second prepare59 on the same exchange fails.
         */
        private OwnedUpgradeHttpOriginal59 originalHttp;
        private BrowserListenerChallenge59 originalChallenge;
        private BrowserListenerProof59 originalProof;
        /**
         * Set once by the proof when an end request is recorded.
         */
        private BrowserListenerEndRequest59 originalEndRequest59;
        private HostEventChannel originalChannel59;
        private HostEventChannel.BrowserCloseObservation59 originalChannelClose59;

        /** Exactly one of cold and registered must be given; the budget starts here. */
        private BrowserListenerExchange59(PortalClient portal,
                                          WindowsOwnedBrowserHost59 source,
                                          WindowsOwnedHostUpgrade59.ListenerCold59 cold,
                                          WindowsOwnedHostUpgrade59.RegisteredListenerCold61 registered)
                throws IOException {
            this.portal = portal;
            this.source = source;
            this.cold = cold;
            this.registered = registered;
            // Parsed as (cold == null) == (registered == null), true when both or neither are
            // given, and both cases are refused.
            if (cold == null == (registered == null)) throw invalid59();
            expected = cold == null ? null : cold.expectedBinding59(source, portal);
            this.started = System.nanoTime();
            // addExact throws ArithmeticException instead of wrapping on overflow.
            this.deadline = Math.addExact(started, ORIGINAL_BUDGET_NANOS);
        }

        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 expectedSource,
                                          PortalClient expectedPortal) {
            return source == expectedSource && portal == expectedPortal;
        }

        /** Requests and checks a listener challenge, then signs it; retains the first failure. */
        private BrowserListenerProof59 prepare59() throws Exception {
            try {
                requireOriginal59();
                Map<String, Object> body;
                String endpoint;
                if (registered != null) {
                    // A fresh binding is fetched at send time, and seven fields are copied from it
                    // in a fixed order, with protocol 2.
                    expected = registered.freshBinding61(source, portal);
                    requireOriginal59();
                    LinkedHashMap<String, Object> registeredBody = new LinkedHashMap<>();
                    for (String key : new String[] {"deviceId", "identityKeyHash", "coldChallengeId",
                            "instanceId", "supports", "eventProtocol", "licenseGuardProtocol"}) {
                        registeredBody.put(key, expected.get(key));
                    }
                    registeredBody.put("protocol", 2L);
                    body = registeredBody;
                    endpoint = "/api/v1/hosts/company-agent61/listener-challenge";
                } else {
                    // The cold path sends the whole expected binding with protocol 1.
                    LinkedHashMap<String, Object> coldBody = new LinkedHashMap<>(expected);
                    coldBody.put("protocol", 1L);
                    body = coldBody;
                    endpoint = "/api/v1/hosts/assignment-operations/listener-challenge";
                }
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(portal.baseUrl + endpoint))
                        .timeout(Duration.ofNanos(remaining59()));
                // Registered hosts send one bearer; cold hosts send the account token as bearer
                // and the host credential in an extra header.
                if (registered != null) {
                    String bearer = registered.bearer61(source, portal);
                    builder.header("Authorization", "Bearer " + bearer);
                } else {
                    String account = cold.originalAccount59(source, portal);
                    String bearer = cold.originalBearer59(source, portal);
                    builder.header("Authorization", "Bearer " + account)
                            .header("X-Front-Support-Host-Credential", bearer);
                }
                HttpRequest request = builder
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                        .build();
                OwnedUpgradeHttpOriginal59 operation = new OwnedUpgradeHttpOriginal59(
                        portal, request, this::current59, started, deadline);
                if (originalHttp != null) throw invalid59();
                originalHttp = operation;
                // Blocks until the dedicated thread returns the reply body or the budget runs out.
                byte[] response = operation.startAndAwaitOriginalNormalBody59();
                Object parsed;
                try {
                    parsed = Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(response)).toString());
                } finally {
                    // The raw reply bytes are zeroed whether or not parsing succeeds.
                    Arrays.fill(response, (byte) 0);
                }
                requireOriginal59();
                if (!(parsed instanceof Map<?, ?> object)) throw invalid59();
                // The reply must have exactly the expected keys plus six challenge keys.
                HashSet<String> allowed = new HashSet<>(expected.keySet());
                allowed.addAll(Set.of("protocol", "purpose", "challengeId", "nonce",
                        "issuedAt", "expiresAt"));
                if (!object.keySet().equals(allowed)
                        || upgradeLong59(object, "protocol") != (registered != null ? 2L : 1L)
                        || !(registered != null ? "REGISTERED_COMPANY_HOST_LISTENER" : "BROWSER_LISTENER_ATTACH")
                        .equals(upgradeText59(object, "purpose"))) {
                    throw invalid59();
                }
                for (Map.Entry<String, Object> field : expected.entrySet()) {
                    // Values are compared with equals, so a Long in one map and an Integer in the
                    // other do not match.
                    if (!field.getValue().equals(object.get(field.getKey()))) throw invalid59();
                }
                upgradeUuid59(upgradeText59(object, "challengeId"));
                upgradeHash59(upgradeText59(object, "nonce"));
                long issued = upgradeLong59(object, "issuedAt");
                long expires = upgradeLong59(object, "expiresAt");
                long now = System.currentTimeMillis();
                // Issued within the last 30 s and not later than now, expiry still ahead and at
                // most 20 s after issue: now 100,000, issued 95,000, expires 112,000 passes;
                // expires 116,000 fails.
                if (issued < 0 || issued > now || issued < now - 30_000L || expires <= now
                        || expires <= issued || expires - issued > 20_000L) {
                    throw invalid59();
                }
                LinkedHashMap<String, Object> canonicalFields = new LinkedHashMap<>();
                for (Object keyObject : object.keySet()) {
                    // A null value anywhere refuses the reply.
                    if (!(keyObject instanceof String key) || object.get(key) == null) {
                        throw invalid59();
                    }
                    canonicalFields.put(key, object.get(key));
                }
                // Fixed field order for the text the cold host signs; a field that is missing, or
                // neither a string nor a Long, fails in upgradeText59.
                String[] keys = {"purpose", "challengeId", "nonce", "actorAccountId",
                        "accountSessionHash", "mfaRevision", "deviceId", "identityKeyHash",
                        "credentialHash", "revision", "sequence", "authorizationVersion",
                        "companyId", "companyIntentRevision", "actorEmail", "instanceId",
                        "supports", "eventProtocol", "licenseGuardProtocol", "issuedAt",
                        "expiresAt"};
                StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-BROWSER-LISTENER-ATTACH/1");
                if (registered == null) for (String key : keys) {
                    Object present = canonicalFields.get(key);
                    String value;
                    // supports must be exactly a one-element list holding browser-webrtc-v1.
                    if ("supports".equals(key)) {
                        if (!List.of("browser-webrtc-v1").equals(present)) throw invalid59();
                        value = "browser-webrtc-v1";
                    } else {
                        value = present instanceof Long number
                                ? Long.toString(number)
                                : upgradeText59(canonicalFields, key);
                    }
                    // Line breaks are refused so a value cannot shift the fields that follow it
                    // onto other lines.
                    if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                        throw invalid59();
                    }
                    canonical.append('\n').append(value);
                }
                // The HTTP participant must still report a normal acknowledged body before
                // anything is signed.
                if (!operation.normalOriginalBodyAcknowledged59()) throw invalid59();
                String protocolCanonical = registered != null
                        ? WindowsRegisteredHostProtocol61.canonicalListener(canonicalFields)
                        : canonical.toString();
                this.originalChallenge = new BrowserListenerChallenge59(
                        this, Map.copyOf(canonicalFields), protocolCanonical, issued, expires);
                String proof = source.signOriginalListenerChallenge59(originalChallenge);
                requireOriginal59();
                // Signing takes time, so the challenge is checked to be fresh again afterwards.
                originalChallenge.requireFresh59();
                this.originalProof = new BrowserListenerProof59(this, proof);
                originalProof.requireOriginal59(source, portal);
                return originalProof;
            } catch (Exception | Error failure) {
                retain59(failure);
                throw failure;
            }
        }

        private boolean current59() {
            // Requires no failure, monotonic time not before the start, time before the deadline,
            // and the source still owning this exchange.
            return firstFailure.get() == null
                    && System.nanoTime() - started >= 0
                    && System.nanoTime() < deadline
                    && source.ownsOriginalListenerExchange59(portal, this);
        }

        private void requireOriginal59() throws IOException {
            if (!current59()) {
                IOException failure = invalid59();
                retain59(failure);
                throw failure;
            }
            // The cold path also asks the cold state; the registered path needs the source to
            // still be in registered scope.
            if (cold != null) {
                cold.requireOriginal59(source, portal);
            } else if (!source.registeredScope61()) {
                throw invalid59();
            }
        }

        private long remaining59() throws IOException {
            requireOriginal59();
            // Any time left below one nanosecond is treated as expired and kept as the failure.
            long value = deadline - System.nanoTime();
            if (value <= 0) {
                IOException failure = invalid59();
                retain59(failure);
                throw failure;
            }
            return value;
        }

        private void retain59(Throwable failure) {
            // compareAndSet keeps only the first failure.
            if (failure != null) firstFailure.compareAndSet(null, failure);
        }

        private static IOException invalid59() {
            return new IOException(
                    "Original browser listener proof/normal body/time differs");
        }

        @Override
        public String toString() {
            return "BrowserListenerExchange59[original-held,not-admitted,redacted]";
        }
    }

    /** Fresh challenge values for the source to sign. */
    static final class BrowserListenerChallenge59 {
        private final BrowserListenerExchange59 exchange;
        /**
         * Unmodifiable copy of every reply field, used for later key-hash and challenge-id
         * lookups.
         */
        private final Map<String, Object> fields;
        private final String canonical;
        private final long issued;
        private final long expires;

        private BrowserListenerChallenge59(BrowserListenerExchange59 exchange,
                                           Map<String, Object> fields,
                                           String canonical,
                                           long issued,
                                           long expires) {
            this.exchange = exchange;
            this.fields = fields;
            this.canonical = canonical;
            this.issued = issued;
            this.expires = expires;
        }

        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 expectedSource) {
            // Also requires the exchange to be current at the moment of asking.
            return exchange.source == expectedSource
                    && exchange.originalChallenge == this
                    && exchange.current59();
        }

        /** Requires the live exchange, its acknowledged response and an unexpired challenge. */
        private void requireFresh59() throws IOException {
            exchange.requireOriginal59();
            long now = System.currentTimeMillis();
            // Also needs the exchange's acknowledged HTTP body and a wall time in [issued,
            // expires).
            if (exchange.originalChallenge != this
                    || exchange.originalHttp == null
                    || !exchange.originalHttp.normalOriginalBodyAcknowledged59()
                    || now < issued || now >= expires) {
                throw BrowserListenerExchange59.invalid59();
            }
        }

        /** Returns the canonical text only to the source's signer whose key hash matches. */
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer)
                throws IOException {
            requireFresh59();
            // The signer must be the source's own and its key hash must equal the identityKeyHash
            // field.
            if (signer == null || !exchange.source.matchesOriginalSigner59(signer)
                    || !signer.keyHash().equals(fields.get("identityKeyHash"))) {
                throw BrowserListenerExchange59.invalid59();
            }
            return canonical;
        }

        /**
         * True when the exchange was started in registered scope.
         */
        boolean registeredScope61() { return exchange.registered != null; }

        @Override
        public String toString() {
            return "BrowserListenerChallenge59[fresh-purpose,not-grant,redacted]";
        }
    }

    /** Signed proof of one exchange; its attach fields can be claimed once. */
    static final class BrowserListenerProof59 {
        private final BrowserListenerExchange59 exchange;
        private final String proof;
        /**
         * Flips once in takeOriginalAttachFields59; channel and end checks require it to be set.
         */
        private final AtomicBoolean claimed = new AtomicBoolean();

        private BrowserListenerProof59(BrowserListenerExchange59 exchange, String proof) {
            this.exchange = exchange;
            this.proof = proof;
        }

        private void requireOriginal59(WindowsOwnedBrowserHost59 expectedSource,
                                       PortalClient expectedPortal) throws IOException {
            // The proof must be the exchange's own, the exchange current, and the challenge fresh.
            if (!exchange.belongsToOriginalSource59(expectedSource, expectedPortal)
                    || exchange.originalProof != this) {
                throw BrowserListenerExchange59.invalid59();
            }
            exchange.requireOriginal59();
            exchange.originalChallenge.requireFresh59();
        }

        /** Claims the attach fields, including the proof, once. */
        Map<String, Object> takeOriginalAttachFields59(WindowsOwnedBrowserHost59 expectedSource,
                                                       PortalClient expectedPortal)
                throws IOException {
            try {
                requireOriginal59(expectedSource, expectedPortal);
                // A second claim fails and is kept as a failure on the exchange.
                if (!claimed.compareAndSet(false, true)) throw BrowserListenerExchange59.invalid59();
                LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
                // Registered hosts also get protocol, deviceId, identityKeyHash and
                // coldChallengeId from the binding.
                if (exchange.registered != null) {
                    for (String key : new String[] {"protocol", "deviceId", "identityKeyHash",
                            "coldChallengeId"}) {
                        fields.put(key, exchange.expected.get(key));
                    }
                }
                for (String key : new String[] {"instanceId", "supports", "eventProtocol",
                        "licenseGuardProtocol"}) {
                    fields.put(key, exchange.expected.get(key));
                }
                // The challenge id comes from the signed challenge fields, and the proof string is
                // added alongside it.
                fields.put("challengeId", exchange.originalChallenge.fields.get("challengeId"));
                fields.put("proof", proof);
                // Checked again after building, so a lapse during building still fails.
                requireOriginal59(expectedSource, expectedPortal);
                return Map.copyOf(fields);
            } catch (RuntimeException | Error | IOException failure) {
                exchange.retain59(failure);
                throw failure;
            }
        }

        /** Binds the channel opened for this claimed proof to its exchange. */
        void retainOriginalChannel59(WindowsOwnedBrowserHost59 expectedSource,
                                     PortalClient expectedPortal,
                                     HostEventChannel channel) throws IOException {
            // The channel can be set only once, only for a claimed proof, and only if it is
            // non-null.
            if (!exchange.belongsToOriginalSource59(expectedSource, expectedPortal)
                    || exchange.originalProof != this || !claimed.get() || channel == null
                    || exchange.originalChannel59 != null) {
                throw BrowserListenerExchange59.invalid59();
            }
            // Stored before the final check, so a failing check still leaves the channel recorded
            // with the failure kept.
            exchange.originalChannel59 = channel;
            try {
                requireOriginal59(expectedSource, expectedPortal);
            } catch (IOException | RuntimeException | Error failure) {
                exchange.retain59(failure);
                throw failure;
            }
        }

        /** Records the single end request for this proof's channel. */
        void retainEndRequest59(BrowserListenerEndRequest59 request) throws IOException {
            // The end request must share this proof, client, source and channel, and only one may
            // be recorded while no failure is kept.
            if (request == null || request.proof != this || request.portal != exchange.portal
                    || request.source != exchange.source || exchange.originalProof != this
                    || !claimed.get() || exchange.originalChannel59 != request.channel
                    || exchange.originalEndRequest59 != null || exchange.firstFailure.get() != null) {
                throw BrowserListenerExchange59.invalid59();
            }
            exchange.originalEndRequest59 = request;
        }

        /** Retains a failure of this attempt on the exchange. */
        void retainOriginalAttemptFailure59(Throwable failure) {
            exchange.retain59(failure);
        }

        /** Records the close observation of this attempt's channel and retains its failure. */
        void observeOriginalChannelClose59(
                HostEventChannel channel,
                HostEventChannel.BrowserCloseObservation59 closure) throws IOException {
            // The close may be recorded once and only for this exchange's channel, and a failure
            // it carries is kept.
            if (channel == null || exchange.originalChannel59 != channel || closure == null
                    || !channel.ownsBrowserObservation59(closure)
                    || exchange.originalChannelClose59 != null) {
                throw BrowserListenerExchange59.invalid59();
            }
            exchange.originalChannelClose59 = closure;
            if (closure.firstFailure59() != null) exchange.retain59(closure.firstFailure59());
        }

        @Override
        public String toString() {
            return "BrowserListenerProof59[one-local-attempt,not-server-admission,redacted]";
        }
    }

    /**
     * Sends the signed request that ends a browser listener. It copies the attach binding, adds
     * end fields, has the source sign them and checks the reply echoes, all within a 20-second
     * budget and only while the listener exchange stays current.
     */
    static final class BrowserListenerEndRequest59 {
        private final PortalClient portal;
        private final WindowsP2pHostAgent.OriginalHostLifecycleEnd59 held;
        private final WindowsOwnedBrowserHost59 source;
        private final BrowserListenerProof59 proof;
        private final HostEventChannel channel;
        /**
         * Read from the lifecycle end at construction and sent as the end's generation.
         */
        private final long generation;
        private Map<String, Object> fields;
        private String canonical;
        /**
         * Zero until request59 starts; current59 skips the time test while it is zero.
         */
        private long started;
        private long deadline;
        private OwnedUpgradeHttpOriginal59 http;
        private BrowserListenerEndResponse59 response;
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        private BrowserListenerEndRequest59(PortalClient portal,
                WindowsP2pHostAgent.OriginalHostLifecycleEnd59 held) {
            this.portal = portal; this.held = held; source = held.source59();
            proof = held.proof59(); channel = held.channel59(); generation = held.generation59();
        }
        private BrowserListenerEndResponse59 request59() throws Exception {
            try {
                // 20 seconds, and addExact refuses overflow.
                started = System.nanoTime(); deadline = Math.addExact(started, 20_000_000_000L);
                requireOriginal59(); LinkedHashMap<String,Object> map = new LinkedHashMap<>(
                        proof.exchange.expected);
                long now = System.currentTimeMillis(); boolean registered =
                        proof.exchange.registered != null;
                // Registered hosts drop the cold challenge id; both kinds get protocol and purpose
                // by scope.
                if (registered) map.remove("coldChallengeId");
                map.put("protocol", registered ? 2L : 1L); map.put("purpose",
                        registered ? "REGISTERED_COMPANY_HOST_LISTENER_END"
                                : "BROWSER_LISTENER_END");
                // The listener challenge id ties this end to the attach it closes.
                map.put("listenerChallengeId", proof.exchange.originalChallenge.fields.get("challengeId"));
                map.put("generation", generation);
                map.put("endId", UUID.randomUUID().toString());
                // issuedAt is now and expiresAt 20,000 ms later, on the wall clock.
                map.put("issuedAt", now); map.put("expiresAt", Math.addExact(now, 20_000L)); fields=Map.copyOf(map);
                // Unregistered hosts sign a line-per-field canonical form; line breaks in values are rejected.
                StringBuilder canon = new StringBuilder("FRONT-SUPPORT-BROWSER-LISTENER-END/1");
                if (!registered) for (String name:new String[] {"purpose","listenerChallengeId","generation","endId",
                        "actorAccountId","accountSessionHash","mfaRevision","deviceId","identityKeyHash",
                        "credentialHash","revision","sequence","authorizationVersion","companyId",
                        "companyIntentRevision","actorEmail","instanceId","supports","eventProtocol",
                        "licenseGuardProtocol","issuedAt","expiresAt"}) {
                    Object value=fields.get(name); String text=("supports".equals(name)?"browser-webrtc-v1"
                            :value instanceof Long l?Long.toString(l):upgradeText59(fields,name));
                    if (text.indexOf('\n')>=0||text.indexOf('\r')>=0) throw invalid59(); canon.append('\n').append(text);
                }
                // canonical is set before signing since the signer reads it through
                // canonicalForOriginalSigner59; the proof goes into map only, so it is not part of
                // the signed text.
                canonical=registered ? WindowsRegisteredHostProtocol61.canonicalUnsignedEnd(fields)
                        : canon.toString(); map.put("proof",source.signOriginalListenerEnd59(this));
                requireOriginal59();
                // Registered hosts use one bearer for both values; cold hosts send the account
                // token and the host credential separately.
                String bearer=registered ? proof.exchange.registered.bearer61(source,portal)
                        : proof.exchange.cold.originalAccount59(source, portal);
                String credential=registered ? bearer
                        : proof.exchange.cold.originalBearer59(source, portal);
                HttpRequest.Builder builder=HttpRequest.newBuilder(URI.create(portal.baseUrl
                        + (registered ? "/api/v1/hosts/company-agent61/listener-end"
                                : "/api/v1/hosts/assignment-operations/listener-end")))
                        .timeout(Duration.ofNanos(remaining59()))
                        .header("Authorization","Bearer " + bearer);
                if (!registered) builder.header("X-Front-Support-Host-Credential", credential);
                HttpRequest request = builder.header("Accept","application/json")
                        .header("Content-Type","application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(Json.write(map))).build();
                http = new OwnedUpgradeHttpOriginal59(portal,request,this::current59,started,deadline);
                // Same dedicated-thread exchange as the attach, bound to this request's current59
                // and deadline.
                byte[] body=http.startAndAwaitOriginalNormalBody59(); Object parsed;
                try{parsed=Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString());}
                finally{java.util.Arrays.fill(body,(byte)0);}
                requireOriginal59();
                // The reply must have exactly nine keys, matching protocol, and the outcome for
                // its scope.
                if(!(parsed instanceof Map<?,?> ack)||!ack.keySet().equals(Set.of("protocol","purpose","endId",
                        "listenerChallengeId","generation","deviceId","instanceId","observedAt","outcome"))
                        ||upgradeLong59(ack,"protocol")!=(registered?2L:1L)||!(registered
                                ?"ORIGINAL_REGISTERED_LISTENER_END_INITIATED"
                                :"ORIGINAL_LISTENER_END_INITIATED").equals(
                                upgradeText59(ack,"outcome"))) throw invalid59();
                // The six identity fields must equal those sent.
                for(String n:new String[]{"purpose","endId","listenerChallengeId","generation","deviceId","instanceId"})
                    if(!fields.get(n).equals(ack.get(n))) throw invalid59();
                long observed=upgradeLong59(ack,"observedAt");
                // observedAt must fall between issuance and expiry, and the body must still be
                // acknowledged.
                if(observed<now||observed>=upgradeLong59(fields,"expiresAt")||!http.normalOriginalBodyAcknowledged59())throw invalid59();
                // The response is stored before the final check so sameOriginal59 can find it.
                response=new BrowserListenerEndResponse59(this); requireOriginal59(); return response;
            }catch(Exception|Error e){failed59(e);throw e;}
        }
        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 candidate){
            // Compared by reference.
            return candidate==source;
        }
        boolean registeredScope61(){return proof.exchange.registered!=null;}
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity)throws IOException{
            requireOriginal59();
            // canonical is null until request59 builds it, so signing before that fails.
            if(canonical==null||fields==null||identity==null||!source
                    .matchesOriginalSigner59(identity)||!identity.keyHash()
                    .equals(fields.get("identityKeyHash")))throw invalid59();
            return canonical;
        }
        private boolean current59(){
            // Requires no failure here or on the exchange, the held end still current, this
            // request and proof still the exchange's own, the same channel, and source ownership;
            // the deadline applies only once started is set.
            return firstFailure.get()==null&&held.current59()&&proof.exchange.originalEndRequest59
                    ==this&&proof.exchange.originalProof==proof&&proof.claimed.get()
                    &&proof.exchange.originalChannel59==channel
                    &&proof.exchange.firstFailure.get()==null
                    &&source.ownsOriginalListenerExchange59(portal,proof.exchange)
                    &&held.current59()&&firstFailure.get()==null
                    &&(started==0||System.nanoTime()-started>=0&&System.nanoTime()<deadline);
        }
        private void requireOriginal59()throws IOException{if(!current59())throw invalid59();}
        /**
         * Any time left below one nanosecond counts as expired.
         */
        private long remaining59()throws IOException{requireOriginal59();long nanos=deadline
                -System.nanoTime();if(nanos<=0)throw invalid59();return nanos;}
        /**
         * Failures are kept here and on the listener exchange through the proof.
         */
        void failed59(Throwable failure){if(failure!=null)firstFailure.compareAndSet(null,
                failure);proof.retainOriginalAttemptFailure59(failure);}
        private static IOException invalid59(){return new IOException(
                "Original Host-only End request remains held");}
        @Override public String toString(){return"BrowserListenerEndRequest59[new-purpose,denial-only,redacted]";}
    }

    /**
     * Two-step activation: request a challenge, have the ready state sign it, then commit and
     * receive the session security and license leases. Both steps share one deadline taken from
     * the ready state, and the first failure stops every later step.
     */
    static final class BrowserActivationExchange59 {
        private final PortalClient portal; private final WindowsHostService.BrowserReady59 ready;
        /**
         * expected and the deadline are fixed from the ready state when the exchange is made.
         */
        private final Map<String,Object> expected; private final long originalDeadline;
        private OwnedUpgradeHttpOriginal59 challengeHttp; private OwnedUpgradeHttpOriginal59 commitHttp;
        private BrowserActivationChallenge59 challenge; private BrowserActivationResponse59 response;
        /**
         * First failure of activate59; while set, requireOriginal59 refuses.
         */
        private Throwable firstFailure;
        private BrowserActivationExchange59(PortalClient portal,
                WindowsHostService.BrowserReady59 ready)throws IOException{this.portal=portal;
            this.ready=ready;ready.requireCaller59(portal);expected=ready.expectedBinding59(portal);
            originalDeadline=ready.originalDeadline59(portal);}
        boolean belongsToOriginal59(WindowsHostService.BrowserReady59 otherReady,
                PortalClient otherPortal){return ready==otherReady&&portal==otherPortal;}
        private BrowserActivationResponse59 activate59()throws Exception{
            // The challenge body comes from the ready state.
            try{requireOriginal59();Map<String,Object> challengeBody=request59(false,
                    ready.originalChallengeBody59(portal));HashSet<String>keys=new HashSet<>(expected.keySet());
                // The reply must have exactly the expected keys plus six challenge keys.
                keys.addAll(Set.of("protocol","purpose","challengeId","randomNonce","issuedAt","expiresAt"));
                if(!challengeBody.keySet().equals(keys)||upgradeLong59(challengeBody,"protocol")!=1L
                        ||!"BROWSER_READY_ACTIVATE".equals(upgradeText59(challengeBody,"purpose")))throw invalid59();
                requireExpected59(challengeBody);String challengeId=upgradeUuid59(upgradeText59(challengeBody,"challengeId"));
                upgradeHash59(upgradeText59(challengeBody,"randomNonce"));long issued=upgradeLong59(challengeBody,"issuedAt"),
                        expires=upgradeLong59(challengeBody,"expiresAt"),now=System.currentTimeMillis();
                // Same window as the listener challenge, and expiry must also not pass the ready
                // state's setup expiry.
                if(issued>now||issued<now-30_000L||expires<=now||expires<=issued||expires-issued>20_000L
                        ||expires>ready.originalSetupExpiry59())throw invalid59();
                // Line-per-field canonical form signed by the host; line breaks in values are rejected.
                StringBuilder canonical=new StringBuilder("FRONT-SUPPORT-BROWSER-READY-ACTIVATION/1");
                // Fixed field order for the signed activation text.
                for(String name:new String[]{"purpose","challengeId","randomNonce","signalingSessionId","activationId",
                        "deviceId","hostInstanceId","hostIdentityKeyHash","hostCredentialHash","hostAuthorizationVersion",
                        "subjectAccountId","workspaceId","controllerInstallationId","controllerKeyHash","hostNonce",
                        "capabilityJti","requestId","securityLeaseId","licenseLeaseId","issuedAt","expiresAt"}){
                    String text=challengeBody.get(name) instanceof Long l?Long.toString(l)
                            :upgradeText59(challengeBody,name);if(text.indexOf('\n')>=0||text.indexOf('\r')>=0)throw invalid59();
                    canonical.append('\n').append(text);}
                // Stored before signing, since the signer reaches it through the challenge.
                challenge=new BrowserActivationChallenge59(this,challengeBody,canonical.toString(),issued,expires);
                String proof=ready.signOriginalChallenge59(challenge);requireOriginal59();
                // Map.of refuses null expected values; protocol is sent as Integer 1.
                Map<String,Object> committedBody=request59(true,Map.of("protocol",1,"deviceId",expected.get(
                        "deviceId"),"hostInstanceId",expected.get("hostInstanceId"),"challengeId",challengeId,
                        "activationId",expected.get("activationId"),"proof",proof));HashSet<String>commitKeys=
                        new HashSet<>(expected.keySet());commitKeys.addAll(Set.of("protocol","purpose","challengeId",
                        "securityLease","licenseLease","activeUntil","committedAt"));
                // The commit reply must have exactly the expected keys plus seven commit keys and
                // repeat the challenge id.
                if(!committedBody.keySet().equals(commitKeys)||upgradeLong59(committedBody,"protocol")!=1L
                        ||!"BROWSER_READY_ACTIVATED".equals(upgradeText59(committedBody,"purpose"))
                        ||!challengeId.equals(upgradeText59(committedBody,"challengeId")))throw invalid59();
                // Both lease objects must have exactly their listed keys before parsing.
                requireExpected59(committedBody);requireOriginal59();Map<String,Object> securityOpaque=object(
                        committedBody.get("securityLease")),licenseOpaque=object(committedBody.get("licenseLease"));
                if(!securityOpaque.keySet().equals(Set.of("protocol","id","accountId","deviceId","controllerKeyHash",
                        "hostNonce","authorizationVersion","expiresAt"))||!licenseOpaque.keySet().equals(Set.of("protocol",
                        "id","companyId","deviceId","controllerKeyHash","hostNonce","expiresAt")))throw invalid59();
                // Both leases are parsed against the expected identities; a wrongly typed expected
                // value throws ClassCastException, which is kept like any other failure.
                long parseNow=System.currentTimeMillis();SessionSecurityLease securityLease=SessionSecurityLease.parse(
                        securityOpaque,(String)expected.get("subjectAccountId"),(String)expected.get("deviceId"),
                        (String)expected.get("controllerKeyHash"),(String)expected.get("hostNonce"),
                        (Long)expected.get("hostAuthorizationVersion"),parseNow);LicenseLease licenseLease=
                        LicenseLease.parse(licenseOpaque,(String)expected.get("deviceId"),(String)expected.get(
                        "controllerKeyHash"),(String)expected.get("hostNonce"),parseNow);long activeUntil=upgradeLong59(
                        committedBody,"activeUntil"),committedAt=upgradeLong59(committedBody,"committedAt");
                // Lease ids must match, activeUntil must be after now and no later than the
                // earlier lease expiry, and committedAt must lie between issue and now plus 30 s.
                if(!expected.get("securityLeaseId").equals(securityLease.id())||!expected.get("licenseLeaseId").equals(
                        licenseLease.id())||activeUntil<=parseNow||activeUntil>Math.min(securityLease.expiresAt(),
                        licenseLease.expiresAt())||committedAt<issued||committedAt>parseNow+30_000L)throw invalid59();
                // Both HTTP steps must still report acknowledged bodies.
                requireOriginal59();requireNormalHttp59();
                response=new BrowserActivationResponse59(this,securityLease,licenseLease,activeUntil,committedAt);
                response.requireOriginalNormal59(ready,portal);return response;
            }catch(Exception|Error e){if(firstFailure==null)firstFailure=e;throw e;}
        }
        private Map<String,Object> request59(boolean commit,Map<String,Object> body)throws Exception{
            // Any time left below one nanosecond fails before a request is built.
            requireOriginal59();long nanos=originalDeadline-System.nanoTime();if(nanos<=0)throw invalid59();
            // The session id comes from the ready state and goes into the path unencoded.
            HttpRequest request=HttpRequest.newBuilder(URI.create(portal.baseUrl+"/api/v1/signaling/sessions/"
                    +ready.originalSession59()+"/browser-activation/"+(commit?"commit":"challenge")))
                    .timeout(Duration.ofNanos(nanos)).header("Accept","application/json")
                    .header("Content-Type","application/json").header("Authorization","Bearer "+ready
                            .originalBearer59(portal)).POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
            OwnedUpgradeHttpOriginal59 http=new OwnedUpgradeHttpOriginal59(portal,request,ready::current59,
                    System.nanoTime(),originalDeadline);if(commit){if(commitHttp!=null||challenge==null)throw invalid59();
                commitHttp=http;}else{if(challengeHttp!=null)throw invalid59();challengeHttp=http;}
            byte[] bytes=http.startAndAwaitOriginalNormalBody59();Object parsed;try{parsed=Json.parseStrict(
                    StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString());}
            finally{java.util.Arrays.fill(bytes,(byte)0);}requireOriginal59();if(!(parsed instanceof Map<?,?> map))
                throw invalid59();LinkedHashMap<String,Object>copy=new LinkedHashMap<>();for(Map.Entry<?,?>entry:
                    map.entrySet()){if(!(entry.getKey() instanceof String key)||entry.getValue()==null)throw invalid59();
                copy.put(key,entry.getValue());}if(!http.normalOriginalBodyAcknowledged59())throw invalid59();
            return Map.copyOf(copy);
        }
        private void requireExpected59(Map<String,Object>actual)throws IOException{
            // Every expected field must be echoed with an equal value; extra reply fields are
            // checked by the callers.
            for(Map.Entry<String,Object>entry:expected.entrySet())if(!entry.getValue().equals(actual.get(entry.getKey())))
                throw invalid59();}
        /**
         * Refuses once a failure is kept or the deadline passes, then checks the caller.
         */
        private void requireOriginal59()throws IOException{if(firstFailure!=null||System.nanoTime()>=originalDeadline)
            throw invalid59();ready.requireCaller59(portal);}
        private void requireNormalHttp59()throws IOException{if(challengeHttp==null||commitHttp==null||
                !challengeHttp.normalOriginalBodyAcknowledged59()||!commitHttp.normalOriginalBodyAcknowledged59())
            throw invalid59();}
        private static IOException invalid59(){return new IOException(
                "Original browser activation binding/normal receipt differs");}
        @Override public String toString(){return"BrowserActivationExchange59[original-held,redacted]";}
    }

    /**
     * Activation challenge to be signed by the host identity whose key hash matches
     * hostIdentityKeyHash, in the window [issued, expires).
     */
    static final class BrowserActivationChallenge59 {
        private final BrowserActivationExchange59 exchange;
        private final Map<String,Object>fields;
        private final String canonical;
        private final long issued,expires;
        private BrowserActivationChallenge59(BrowserActivationExchange59 exchange,
                Map<String,Object>fields,String canonical,long issued,long expires){this.exchange=exchange;
            this.fields=fields;this.canonical=canonical;this.issued=issued;this.expires=expires;}
        boolean belongsToOriginalSource59(WindowsOwnedBrowserHost59 host){
            return exchange.ready.belongsToOriginalSource59(host)&&exchange.challenge==this;}
        boolean belongsToOriginalReady59(WindowsHostService.BrowserReady59 candidate){
            return exchange.ready==candidate&&exchange.challenge==this&&candidate.current59();}
        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 identity)throws IOException{
            // Also needs the exchange current, this challenge still its own, and the challenge
            // body acknowledged.
            exchange.requireOriginal59();
            if(exchange.challenge!=this||exchange.challengeHttp==null
                    ||!exchange.challengeHttp.normalOriginalBodyAcknowledged59()
                    ||!exchange.ready.matchesOriginalSigner59(identity)
                    ||System.currentTimeMillis()<issued||System.currentTimeMillis()>=expires
                    ||!identity.keyHash().equals(fields.get("hostIdentityKeyHash")))throw BrowserActivationExchange59.invalid59();
            return canonical;
        }
        @Override public String toString(){return"BrowserActivationChallenge59[original-purpose,redacted]";}
    }

    /**
     * Leases from a committed activation; callers should call requireOriginalNormal59 before
     * relying on them.
     */
    static final class BrowserActivationResponse59 {
        private final BrowserActivationExchange59 exchange;
        private final SessionSecurityLease security;
        private final LicenseLease license;
        private final long activeUntil,committedAt;
        private BrowserActivationResponse59(BrowserActivationExchange59 exchange,
                SessionSecurityLease security,LicenseLease license,long activeUntil,long committedAt){this.exchange=exchange;
            this.security=security;this.license=license;this.activeUntil=activeUntil;this.committedAt=committedAt;}
        void requireOriginalNormal59(WindowsHostService.BrowserReady59 ready,
                PortalClient portal)throws IOException{if(!exchange.belongsToOriginal59(ready,portal)
                ||exchange.response!=this)throw BrowserActivationExchange59.invalid59();
            exchange.requireOriginal59();exchange.requireNormalHttp59();}
        SessionSecurityLease securityLease59(){return security;}LicenseLease licenseLease59(){return license;}
        @Override public String toString(){return"BrowserActivationResponse59[normal-logical-commit,redacted]";}
    }

    /**
     * Fields are readable only while the HTTP body is acknowledged and the request current; before
     * acknowledgement the client's slot must still hold this participant.
     */
    static final class OwnedAssignmentResponse59 {
        private final PortalClient portal;private final WindowsOwnedHostUpgrade59.OriginalRequest59 request;
        private final OwnedUpgradeHttpOriginal59 http;private final Map<String,Object>fields;private boolean acknowledged;
        private OwnedAssignmentResponse59(PortalClient portal,WindowsOwnedHostUpgrade59.OriginalRequest59 request,
                OwnedUpgradeHttpOriginal59 http,Map<String,Object>fields){this.portal=portal;this.request=request;
            this.http=http;this.fields=fields;}
        Map<String,Object>fields59()throws IOException{requireOriginalNormal59();return fields;}
        /**
         * After acknowledgement the slot check is skipped, since acknowledge59 has cleared it.
         */
        void requireOriginalNormal59()throws IOException{if(!http.normalOriginalBodyAcknowledged59()
                ||!request.current59()||!acknowledged&&portal.originalOwnedUpgradeHttp59.get()!=http)
            throw new IOException("Original response owner/normal return differs");}
        /**
         * Only the first acknowledgement can clear the slot; a second fails.
         */
        void acknowledge59()throws IOException{requireOriginalNormal59();if(acknowledged
                ||!portal.originalOwnedUpgradeHttp59.compareAndSet(http,null))throw new IOException(
                "Original response acknowledgement differs");acknowledged=true;}
        @Override public String toString(){return"OwnedAssignmentResponse59[redacted]";}
    }

    /**
     * The two browser fields and native flag default off in the shorter forms.
     */
    record SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                          List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                          Set<String> requestedPermissions, long expiresAt, String accessMode,
                          boolean requiresHostApproval,
                          boolean browserRelay, String browserTransport,
                          String webrtcOfferSdp, boolean nativeHostEvents) {
        /**
         * Defaults the native flag to false.
         */
        SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                       List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                       Set<String> requestedPermissions, long expiresAt, String accessMode,
                       boolean requiresHostApproval, boolean browserRelay, String browserTransport,
                       String webrtcOfferSdp) {
            this(sessionId, punchToken, controllerInstanceId, controllerCandidates,
                    controllerPublicKey, requestedPermissions, expiresAt, accessMode,
                    requiresHostApproval, browserRelay, browserTransport, webrtcOfferSdp, false);
        }

        /**
         * No browser transport or SDP.
         */
        SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                       List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                       Set<String> requestedPermissions, long expiresAt, String accessMode,
                       boolean requiresHostApproval, boolean browserRelay) {
            this(sessionId, punchToken, controllerInstanceId, controllerCandidates,
                    controllerPublicKey, requestedPermissions, expiresAt, accessMode,
                    requiresHostApproval, browserRelay, "", "");
        }

        /**
         * Not a relay offer.
         */
        SignalingOffer(String sessionId, String punchToken, String controllerInstanceId,
                       List<P2pCandidate> controllerCandidates, String controllerPublicKey,
                       Set<String> requestedPermissions, long expiresAt, String accessMode,
                       boolean requiresHostApproval) {
            this(sessionId, punchToken, controllerInstanceId, controllerCandidates,
                    controllerPublicKey, requestedPermissions, expiresAt, accessMode,
                    requiresHostApproval, false);
        }

        boolean browserWebRtc() {
            // Needs both the direct-first transport and a non-empty SDP.
            return "WEBRTC_DIRECT_FIRST_V1".equals(browserTransport) && !webrtcOfferSdp.isEmpty();
        }

        boolean guestAttended() {
            // Needs the GUEST_ATTENDED mode and the approval flag together.
            return "GUEST_ATTENDED".equals(accessMode) && requiresHostApproval;
        }
    }

    static final class OwnedHostIdentityUpgradeChallenge59 {
        private final PortalClient originalPortal;
        private final WindowsGuestHostStore.ExistingOriginalSigningIdentity59 originalSigner;
        private final BooleanSupplier originalCurrent;
        private final String canonical;
        private final long started;
        private final long issued;
        private final long expires;
        private final OwnedUpgradeHttpOriginal59 originalHttp;

        private OwnedHostIdentityUpgradeChallenge59(PortalClient originalPortal,
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 originalSigner,
                BooleanSupplier originalCurrent,
                String canonical, long started, long issued, long expires,
                OwnedUpgradeHttpOriginal59 originalHttp) {
            this.originalPortal = originalPortal;
            this.originalSigner = originalSigner;
            this.originalCurrent = originalCurrent;
            this.canonical = canonical;
            this.started = started;
            this.issued = issued;
            this.expires = expires;
            this.originalHttp = originalHttp;
        }

        String canonicalForOriginalSigner59(
                WindowsGuestHostStore.ExistingOriginalSigningIdentity59 signer) throws IOException {
            long monotonic = System.nanoTime() - started;
            long wall = System.currentTimeMillis();
            if (signer != originalSigner
                    || originalPortal == null || !originalHttp.normalOriginalBodyAcknowledged59()
                    || !originalCurrent.getAsBoolean()
                    || monotonic < 0L || monotonic >= 60_000_000_000L
                    || wall < issued || wall >= expires) {
                throw new IOException("Original explicit Host upgrade owner/time changed");
            }
            return canonical;
        }

        @Override public String toString() {
            return "OwnedHostIdentityUpgradeChallenge59[redacted]";
        }
    }

    /**
     * Runs one HTTP exchange on its own thread and joins it under a monotonic budget. Flags record
     * each step as it finishes; a caller gets the body only when every step finished normally and
     * no failure was kept.
     */
    private static final class OwnedUpgradeHttpOriginal59
            implements Runnable {
        /**
         * Upper limit of 30 seconds for any participant, whatever deadline is passed in.
         */
        private static final long OBSERVATION_NANOS = 30_000_000_000L;
        private final PortalClient originalPortal;
        private final HttpRequest originalRequest;
        private final BooleanSupplier originalCurrent;
        private final long originalStarted;
        private final long originalDeadline;
        /**
         * Shared by the caller thread and the worker; the first failure wins.
         */
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        private volatile Thread originalThread;
        private volatile HttpResponse<InputStream> originalResponse;
        private volatile InputStream originalBody;
        private volatile byte[] originalBytes;
        /**
         * Each flag is set after its step returns normally, and normalOriginalBodyAcknowledged59
         * needs all of them.
         */
        private volatile boolean startReturned;
        private volatile boolean responseReturned;
        private volatile boolean readReturned;
        private volatile boolean closeClaimed;
        private volatile boolean closeReturned;
        private volatile boolean runBodyReturned;
        private volatile boolean responseBodyReturned;
        private volatile boolean normalJoinedAcknowledged;
        /**
         * Once set, the participant can never report an acknowledged body.
         */
        private volatile boolean firstDeadlineMissed;

        private OwnedUpgradeHttpOriginal59(PortalClient originalPortal,
                HttpRequest originalRequest, BooleanSupplier originalCurrent,
                long originalStarted) {
            this(originalPortal, originalRequest, originalCurrent, originalStarted,
                    Math.addExact(originalStarted, OBSERVATION_NANOS));
        }

        private OwnedUpgradeHttpOriginal59(PortalClient originalPortal,
                HttpRequest originalRequest, BooleanSupplier originalCurrent,
                long originalStarted, long originalDeadline) {
            this.originalPortal = originalPortal;
            this.originalRequest = originalRequest;
            this.originalCurrent = originalCurrent;
            this.originalStarted = originalStarted;
            // The smaller of the given deadline and the 30-second limit, so a deadline 45 s after
            // start becomes 30 s.
            this.originalDeadline = Math.min(originalDeadline,
                    Math.addExact(originalStarted, OBSERVATION_NANOS));
        }

        byte[] startAndAwaitOriginalNormalBody59()
                throws Exception {
            try {
                requireOriginalBudget59();
                // A participant starts at most once; a second call fails.
                if (originalThread != null) {
                    throw new IOException("Original HTTP participant already started");
                }
                originalThread = new Thread(this,
                        "front-support-owned-upgrade-original-body");
                // Non-daemon, so the JVM does not exit while the exchange is running.
                originalThread.setDaemon(false);
                originalThread.start();
                startReturned = true;
            } catch (Exception | Error original) {
                retainFirstFailure59(original);
                throw original;
            }
            // A thread joining itself would never return.
            if (Thread.currentThread() == originalThread) {
                IOException original =
                        new IOException("Original HTTP participant cannot join itself");
                retainFirstFailure59(original);
                throw original;
            }
            try {
                while (originalThread.isAlive()
                        || originalThread.getState() != Thread.State.TERMINATED) {
                    long remaining = requireOriginalBudget59();
                    // The remaining budget is split into millis and nanos: 1,500,000,123 ns waits
                    // join(1500, 123).
                    originalThread.join(remaining / 1_000_000L,
                            (int) (remaining % 1_000_000L));
                }
                // Checked again after the thread ends, in case the budget ran out while joining.
                requireOriginalBudget59();
            } catch (InterruptedException original) {
                retainFirstFailure59(original);
                Thread.currentThread().interrupt();
                throw original;
            } catch (Exception | Error original) {
                retainFirstFailure59(original);
                throw original;
            }
            // A failure kept by the worker is thrown on the caller's thread.
            rethrowFirstFailure59();
            // Every step must have finished and the bytes must be present.
            if (!startReturned || !runBodyReturned || !responseReturned || !readReturned
                    || !closeClaimed || !closeReturned || !responseBodyReturned
                    || originalBytes == null) {
                IOException original =
                        new IOException("Original HTTP normal body settlement is not acknowledged");
                retainFirstFailure59(original);
                throw original;
            }
            // The owner must still be current after the join.
            if (!originalCurrent.getAsBoolean()) {
                IOException original = new IOException("Original explicit Host upgrade owner changed");
                retainFirstFailure59(original);
                throw original;
            }
            normalJoinedAcknowledged = true;
            byte[] result = originalBytes;
            // The bytes are handed over once and the field cleared.
            originalBytes = null;
            return result;
        }

        @Override public void run() {
            try {
                receiveOriginalBody59();
                // Set only when the whole receive returned normally.
                responseBodyReturned = true;
            } catch (Exception original) {
                retainFirstFailure59(original);
                // The worker's interrupt flag is restored after an InterruptedException is kept.
                if (original instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } catch (Error original) {
                retainFirstFailure59(original);
                throw original;
            } finally {
                // On any failure, bytes already read are zeroed and dropped.
                if (firstFailure.get() != null && originalBytes != null) {
                    Arrays.fill(originalBytes, (byte) 0);
                    originalBytes = null;
                }
            }
            // Not reached when an Error is rethrown above.
            runBodyReturned = true;
        }

        private void receiveOriginalBody59() throws Exception {
            Throwable primary = null;
            try {
                // The budget and owner are checked before the blocking send.
                requireOriginalBudget59();
                if (!originalCurrent.getAsBoolean()) {
                    throw new IOException("Original explicit Host upgrade owner changed");
                }
                originalResponse = originalPortal.client.send(originalRequest,
                        HttpResponse.BodyHandlers.ofInputStream());
                responseReturned = true;
                originalBody = originalResponse.body();
                if (originalBody == null) {
                    throw new IOException("Original Host upgrade response is missing");
                }
                requireOriginalBudget59();
                // Reads at most 65,537 bytes; more than 65,536 fails below.
                originalBytes = originalBody.readNBytes(65_537);
                readReturned = true;
                requireOriginalBudget59();
                // Only status 200 is accepted; any other, other 2xx included, becomes a
                // PortalException with the code WINDOWS_ORIGINAL_HOST_HTTP.
                if (originalResponse.statusCode() != 200) {
                    throw new PortalException(originalResponse.statusCode(),
                            "Original Host metadata request denied",
                            "WINDOWS_ORIGINAL_HOST_HTTP");
                }
                // The reply URI must equal the request URI and the owner must still be current.
                if (originalBytes.length > 65_536 || originalResponse.uri() == null
                        || !originalRequest.uri().equals(originalResponse.uri())
                        || !originalCurrent.getAsBoolean()) {
                    throw new IOException("Original Host upgrade preparation was not acknowledged");
                }
            } catch (Exception | Error original) {
                primary = original;
                retainFirstFailure59(original);
                throw original;
            } finally {
                // The body is always closed; a close failure becomes the thrown error only if
                // nothing failed before, or if it is a fatal Error, which carries the earlier
                // failure as suppressed.
                if (originalBody != null) {
                    closeClaimed = true;
                    try {
                        originalBody.close();
                        closeReturned = true;
                    } catch (Exception | Error close) {
                        retainFirstFailure59(close);
                        if (close instanceof VirtualMachineError
                                || close instanceof ThreadDeath
                                || close instanceof LinkageError) {
                            if (primary != null && close != primary) {
                                close.addSuppressed(primary);
                            }
                            throw close;
                        }
                        if (primary == null) {
                            throw close;
                        }
                        if (close != primary) {
                            primary.addSuppressed(close);
                        }
                    }
                }
            }
            // Checked again after closing.
            requireOriginalBudget59();
        }

        private long requireOriginalBudget59() throws Exception {
            // Missing the budget is kept as a failure, so every later call throws.
            long elapsed = System.nanoTime() - originalStarted;
            if (elapsed < 0L || elapsed >= OBSERVATION_NANOS
                    || System.nanoTime() >= originalDeadline) {
                firstDeadlineMissed = true;
                retainFirstFailure59(
                        new IOException("Original HTTP body observation deadline failed; custody remains held"));
            }
            rethrowFirstFailure59();
            // Returns the smaller of the time left under the 30-second limit and under the
            // deadline.
            return Math.min(OBSERVATION_NANOS - elapsed,
                    originalDeadline - System.nanoTime());
        }

        private void rethrowFirstFailure59() throws Exception {
            Throwable original = firstFailure.get();
            if (original instanceof Error error) {
                throw error;
            }
            if (original instanceof IOException transport) {
                // IOExceptions are classified, so an HTTP timeout comes back as
                // ApiTransportException.
                throw classifyApiTransport(transport);
            }
            if (original instanceof Exception exception) {
                throw exception;
            }
            // A Throwable that is neither Error nor Exception is wrapped in IOException.
            if (original != null) {
                throw new IOException("Original HTTP participant failed", original);
            }
        }

        private void retainFirstFailure59(Throwable failure) {
            if (failure != null) {
                firstFailure.compareAndSet(null, failure);
            }
        }

        private boolean normalOriginalBodyAcknowledged59() {
            Thread originalThread = this.originalThread;
            // Requires the join to have been acknowledged, no missed deadline or failure, a
            // terminated thread, and every step flag set.
            return normalJoinedAcknowledged && !firstDeadlineMissed
                    && firstFailure.get() == null && originalThread != null
                    && originalThread.getState() == Thread.State.TERMINATED
                    && !originalThread.isAlive() && startReturned && runBodyReturned
                    && responseReturned && readReturned && closeClaimed && closeReturned
                    && responseBodyReturned;
        }

        @Override public String toString() {
            return "OwnedUpgradeHttpOriginal59[redacted]";
        }
    }

    /**
     * Small JSON reader and writer. Objects become LinkedHashMap, arrays become ArrayList,
     * integers become Long, and decimals become Double. The engine is com.dratara.p2p.MiniJson;
     * this class keeps the names its callers in this package use.
     */
    static final class Json {
        static Object parse(String source) {
            // Lenient parse used for ordinary replies, with no size cap.
            return com.dratara.p2p.MiniJson.parse(source);
        }

        static Object parseStrict(String source) {
            // Refuses null or more than 65,536 characters with IllegalArgumentException, which
            // callers catch and map.
            if (source == null || source.length() > 65_536) {
                throw new IllegalArgumentException("JSON too large");
            }
            return com.dratara.p2p.MiniJson.parseStrict(source);
        }

        static String write(Object value) {
            // Used for every request body this class sends.
            return com.dratara.p2p.MiniJson.write(value);
        }
    }
}
