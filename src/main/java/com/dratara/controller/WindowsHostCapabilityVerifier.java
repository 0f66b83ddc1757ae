/*
 * Checks a three-part, dot-separated capability token and returns its claims as an immutable
 * VerifiedCapability record. The token's ES256 signature must come from one of a few pinned P-256
 * keys. The constructor parses the pinned keys, audience and issuer once. verify then checks the
 * header and the signature, then the claims, then a controller proof, then any optional leases,
 * and throws GeneralSecurityException at the first failure. The signed claims carry a SHA-256 hash
 * of the controller's base64url public key text, and the caller supplies that key plus a signature
 * over a string built by proofCanonical. The current time is passed in, so results depend only on
 * inputs and the fixed configuration.
 */
package com.dratara.controller;

import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.SessionSecurityLease;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Instances hold only final configuration, and verify keeps no state between calls.
 */
final class WindowsHostCapabilityVerifier {
    /**
     * Claim strings map through Enum.valueOf, so a permission in a token must match one of these
     * names exactly, including case.
     */
    enum Permission { VIEW, REMOTE_CONTROL, FILE_TRANSFER, MANAGE_ACCESS }

    /**
     * Millisecond forms of the seconds limits below; verify itself works in whole seconds.
     */
    static final long CLOCK_SKEW_MS = 30_000;
    static final long MAX_LIFETIME_MS = 300_000;
    // Public key for fs-prod-2026-09-do1, as key ID = base64url SPKI.
    static final String PRODUCTION_KEYS = "fs-prod-2026-09-do1="
            + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAER9Pok0Sk1yFCYNvYVVGxVO_CEjmocXBaBA-"
            + "haAn9XNd8nCMRIZ1AKnzPJgOEiWK0mrnoLcM7SUjnGaPv45ixKA";
    static final String PRODUCTION_AUDIENCE = "front-support-host";
    static final String PRODUCTION_ISSUER = "front-support-control-plane";

    /**
     * Tolerance applied when iat, exp and nbf are compared with the current second.
     */
    private static final long CLOCK_SKEW_SECONDS = 30;
    /**
     * Largest allowed gap between iat and exp: with iat 1000, exp 1300 is accepted and exp 1301 is
     * rejected.
     */
    private static final long MAX_LIFETIME_SECONDS = 300;
    /**
     * First line of every controller proof string; the newline belongs to the prefix.
     */
    private static final String PROOF_PREFIX = "FSCAP-PROOF/1\n";
    /**
     * Upper bound on the whole token text, checked before any splitting or decoding.
     */
    private static final int MAX_COMPACT_LENGTH = 8192;
    private static final int MAX_CONTROLLER_KEY_LENGTH = 2048;
    /**
     * parsePinnedKeys fails as soon as a ninth key is added.
     */
    private static final int MAX_PINNED_KEYS = 8;

    /**
     * Result of a successful verify. Absent leases are null, absent signaling and installation IDs
     * are empty strings, and a missing requestId is null.
     */
    record VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                              String hostNonce, String controllerKeyHash, String audience,
                              String issuer, long issuedAtMillis, Long notBeforeMillis,
                              long expiresAtMillis, String jti, String keyId,
                              long authorizationVersion, String requestId, LicenseLease licenseLease,
                              SessionSecurityLease securityLease, String signalingSessionId,
                              String workspaceId, String controllerInstallationId) {
        /**
         * Chains to the full constructor with empty workspace and installation IDs.
         */
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                           String hostNonce, String controllerKeyHash, String audience, String issuer,
                           long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis,
                           String jti, String keyId, long authorizationVersion, String requestId,
                           LicenseLease licenseLease, SessionSecurityLease securityLease,
                           String signalingSessionId) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer, issuedAtMillis,
                    notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion, requestId, licenseLease,
                    securityLease, signalingSessionId, "", "");
        }

        /**
         * Passes an empty signaling session ID to the seventeen-argument constructor, which then
         * fills the two installation IDs.
         */
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                           String hostNonce, String controllerKeyHash, String audience, String issuer,
                           long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis,
                           String jti, String keyId, long authorizationVersion, String requestId,
                           LicenseLease licenseLease, SessionSecurityLease securityLease) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer, issuedAtMillis,
                    notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion, requestId, licenseLease,
                    securityLease, "");
        }

        /**
         * Supplies null for both leases through the sixteen-argument constructor.
         */
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                           String hostNonce, String controllerKeyHash, String audience, String issuer,
                           long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis,
                           String jti, String keyId, long authorizationVersion, String requestId) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer, issuedAtMillis,
                    notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion, requestId, null, null);
        }

        /**
         * Keeps the given license lease and supplies a null security lease.
         */
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                           String hostNonce, String controllerKeyHash, String audience, String issuer,
                           long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis,
                           String jti, String keyId, long authorizationVersion, String requestId,
                           LicenseLease licenseLease) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer, issuedAtMillis,
                    notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion, requestId, licenseLease, null);
        }
    }

    /**
     * Maps key ID to pinned key, in configured order.
     */
    private final Map<String, PublicKey> publicKeys;
    private final String expectedAudience;
    private final String expectedIssuer;

    WindowsHostCapabilityVerifier(String pinnedKeys, String expectedAudience, String expectedIssuer)
            throws GeneralSecurityException {
        // Keys are parsed first, so a bad key configuration is reported before any audience or
        // issuer problem.
        this.publicKeys = Collections.unmodifiableMap(parsePinnedKeys(pinnedKeys));
        // The audience is stored untrimmed, so a token must match it exactly, spaces included; the
        // issuer is trimmed before its checks.
        if (expectedAudience == null || expectedAudience.isBlank() || expectedAudience.length() > 120) {
            throw new GeneralSecurityException("Capability audience is not configured");
        }
        this.expectedAudience = expectedAudience;
        this.expectedIssuer = expectedIssuer == null ? "" : expectedIssuer.trim();
        if (this.expectedIssuer.isEmpty() || this.expectedIssuer.length() > 160) {
            throw new GeneralSecurityException("Capability issuer configuration is invalid");
        }
    }

    /**
     * Builds a verifier from the built-in single pinned key and the production audience and issuer
     * constants.
     */
    static WindowsHostCapabilityVerifier production() throws GeneralSecurityException {
        return new WindowsHostCapabilityVerifier(PRODUCTION_KEYS, PRODUCTION_AUDIENCE, PRODUCTION_ISSUER);
    }

    /**
     * Every failed check throws GeneralSecurityException. requiredPermissions must be non-null,
     * and an empty set passes the permission check.
     */
    VerifiedCapability verify(String token, String expectedDeviceId,
                              String controllerPublicKeyBase64Url, String controllerProof,
                              String httpMethod, String requestPath,
                              Set<Permission> requiredPermissions, long nowMillis)
            throws GeneralSecurityException {
        // Line breaks are barred because the token is later placed verbatim as the last line of
        // the proof string.
        if (token == null || token.isEmpty() || token.length() > MAX_COMPACT_LENGTH
                || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            throw new GeneralSecurityException("Capability envelope is malformed");
        }
        // The -1 limit keeps trailing empty segments, so "a.b." yields three parts with an empty
        // signature and is rejected rather than shortened.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new GeneralSecurityException("Capability envelope is malformed");
        }
        // The header is decoded before the signature is checked only because it names the key;
        // nothing else in it is relied on until the signature passes.
        Map<String, Object> header = jsonObject(parts[0], "header");
        // Only this exact algorithm and type pair is accepted, so any other alg value, including
        // none, fails before a key is looked up.
        if (!"ES256".equals(requiredString(header, "alg", 16))
                || !"FSCAP".equals(requiredString(header, "typ", 16))) {
            throw new GeneralSecurityException("Capability algorithm or type is invalid");
        }
        String keyId = requiredString(header, "kid", 80);
        PublicKey publicKey = publicKeys.get(keyId);
        if (publicKey == null) {
            throw new GeneralSecurityException("Capability signing key is not pinned");
        }
        // The signed text is the first two segments exactly as received, joined by a dot. The
        // payload is parsed only after this signature is verified.
        verifyJoseSignature(publicKey, parts[0] + "." + parts[1], parts[2],
                "Capability signature is invalid");

        Map<String, Object> claims = jsonObject(parts[1], "payload");
        String audience = requiredString(claims, "aud", 120);
        if (!constantTimeEquals(expectedAudience, audience)) {
            throw new GeneralSecurityException("Capability audience is invalid");
        }
        String issuer = requiredString(claims, "iss", 160);
        if (!constantTimeEquals(expectedIssuer, issuer)) {
            throw new GeneralSecurityException("Capability issuer is invalid");
        }
        String subject = requiredString(claims, "sub", 160);
        String deviceId = requiredString(claims, "deviceId", 64);
        // constantTimeEquals cannot take a null expected value, so the null case is rejected
        // explicitly here.
        if (expectedDeviceId == null || !constantTimeEquals(expectedDeviceId, deviceId)) {
            throw new GeneralSecurityException("Capability device identity is invalid");
        }
        long issuedSeconds = requiredNumericDate(claims, "iat");
        long expiresSeconds = requiredNumericDate(claims, "exp");
        Long notBeforeSeconds = optionalNumericDate(claims, "nbf");
        // floorDiv rounds toward negative infinity, so 1999 ms becomes second 1 and -1 ms becomes
        // second -1.
        long nowSeconds = Math.floorDiv(nowMillis, 1000);
        // With now at second 1000, iat may be at most 1030, exp must be above 970 and above iat,
        // and exp minus iat may be at most 300.
        if (issuedSeconds > nowSeconds + CLOCK_SKEW_SECONDS
                || expiresSeconds <= nowSeconds - CLOCK_SKEW_SECONDS
                || expiresSeconds <= issuedSeconds
                || expiresSeconds - issuedSeconds > MAX_LIFETIME_SECONDS) {
            throw new GeneralSecurityException("Capability time window is invalid");
        }
        // nbf must lie between iat minus 30 and now plus 30, and strictly before exp. With iat
        // 1000, exp 1200 and now 1000, nbf 960 fails while 970 and 1030 pass.
        if (notBeforeSeconds != null && (notBeforeSeconds > nowSeconds + CLOCK_SKEW_SECONDS
                || notBeforeSeconds < issuedSeconds - CLOCK_SKEW_SECONDS
                || notBeforeSeconds >= expiresSeconds)) {
            throw new GeneralSecurityException("Capability not-before time is invalid");
        }
        // multiplyExact turns a seconds value too large for milliseconds into an out-of-range
        // error instead of a wrapped number.
        long issuedAtMillis = secondsToMillis(issuedSeconds, "iat");
        long expiresAtMillis = secondsToMillis(expiresSeconds, "exp");
        Long notBeforeMillis = notBeforeSeconds == null ? null
                : secondsToMillis(notBeforeSeconds, "nbf");

        // Duplicate entries in the permissions array collapse in the EnumSet.
        EnumSet<Permission> permissions = permissions(claims);
        if (requiredPermissions == null || !permissions.containsAll(requiredPermissions)) {
            throw new GeneralSecurityException("Capability lacks a required permission");
        }
        String hostNonce = requiredString(claims, "hostNonce", 128);
        // Both values must be canonical unpadded base64url for exactly 32 bytes, which is 43
        // characters.
        requireDecodedLength(hostNonce, 32, "Capability Host nonce is invalid");
        String controllerKeyHash = requiredString(claims, "controllerKeyHash", 128);
        requireDecodedLength(controllerKeyHash, 32, "Capability controller key hash is invalid");
        // Parsing the key first requires the supplied text to be a valid 256-bit EC SPKI before
        // its hash is compared.
        PublicKey controllerKey = parseControllerKey(controllerPublicKeyBase64Url);
        // The hash covers the base64url text, not the decoded key bytes, so the caller must send
        // the same character string that was hashed into the claim.
        if (!constantTimeEquals(controllerKeyHash, controllerKeyHash(controllerPublicKeyBase64Url))) {
            throw new GeneralSecurityException("Capability is bound to a different controller key");
        }
        // jti must be 16 to 160 characters drawn from letters, digits, dot, underscore, colon and
        // hyphen.
        String tokenId = requiredIdentifier(claims, "jti", 16, 160);
        long authorizationVersion = requiredLong(claims, "authorizationVersion");
        if (authorizationVersion < 1) throw new GeneralSecurityException("Capability authorization version is invalid");
        // A missing or null-valued claim leaves requestId null; any other value must pass the
        // identifier rules with a minimum of 8 characters.
        String requestId = optionalIdentifier(claims, "requestId", 8, 160);
        // Optional signaling session identity: 22 base64url characters encoding 16 bytes.
        String signalingSessionId = "";
        if (claims.containsKey("signalingSessionId")) {
            // Twenty-two characters carry 132 bits, so the canonical decoding check also forces
            // the 4 spare bits to zero for the 16-byte result.
            signalingSessionId = requiredString(claims, "signalingSessionId", 22);
            if (signalingSessionId.length() != 22) {
                throw new GeneralSecurityException("Capability signaling session identity is invalid");
            }
            requireDecodedLength(signalingSessionId, 16,
                    "Capability signaling session identity is invalid");
        }
        // Optional installation binding; when either ID is present both must be canonical UUIDs.
        String workspaceId = "";
        String installationId = "";
        // Either key being present forces both to be present and valid, so a token carrying only
        // one of them fails.
        if (claims.containsKey("workspaceId") || claims.containsKey("controllerInstallationId")) {
            workspaceId = requiredString(claims, "workspaceId", 36);
            installationId = requiredString(claims, "controllerInstallationId", 36);
            try {
                // UUID.fromString accepts forms such as upper-case hex. Comparing with toString,
                // which prints lower-case canonical text, leaves only the 36-character lower-case
                // form.
                if (!UUID.fromString(workspaceId).toString().equals(workspaceId)
                        || !UUID.fromString(installationId).toString().equals(installationId)) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException exception) {
                throw new GeneralSecurityException("Capability installation identity is invalid", exception);
            }
        }
        // A signaling session requires both installation IDs.
        if (!signalingSessionId.isEmpty() && (workspaceId.isEmpty() || installationId.isEmpty())) {
            throw new GeneralSecurityException("Browser capability installation binding is required");
        }
        // The proof is checked after all claim checks and before any lease parsing. It signs the
        // full token text, so a proof for one token or request path does not verify for another.
        verifyControllerProof(controllerKey, controllerProof, proofCanonical(httpMethod, requestPath, token));

        // Optional and covered by the envelope signature; a present lease must parse.
        LicenseLease licenseLease = null;
        if (claims.containsKey("licenseLease")) {
            // The lease is part of the signed payload, so it needs no separate signature here; the
            // pattern binding hands the raw map to LicenseLease.parse.
            if (!(claims.get("licenseLease") instanceof Map<?, ?> rawLease)) {
                throw new GeneralSecurityException("License lease must be an object");
            }
            // The lease is parsed against this capability's device, controller key hash, host
            // nonce and current time.
            licenseLease = LicenseLease.parse(rawLease, deviceId, controllerKeyHash, hostNonce, nowMillis);
        }

        // Optional and signed; when present the capability may live at most 60 seconds.
        SessionSecurityLease securityLease = null;
        if (claims.containsKey("securityLease")) {
            Object rawSecurityLease = claims.get("securityLease");
            if (!(rawSecurityLease instanceof Map<?, ?>)) {
                throw new GeneralSecurityException("Session security lease must be an object");
            }
            // The limit uses the millisecond values: an iat-to-exp gap of 61 seconds fails while
            // 60 passes.
            if (expiresAtMillis - issuedAtMillis > 60_000) {
                throw new GeneralSecurityException("Session security setup exceeds 60 seconds");
            }
            // Also receives the subject and authorization version, which the license lease does
            // not get.
            securityLease = SessionSecurityLease.parse(
                    (Map<String, Object>) rawSecurityLease, subject, deviceId,
                    controllerKeyHash, hostNonce, authorizationVersion, nowMillis);
        }
        // The permissions are copied into a new EnumSet and wrapped unmodifiable, so callers
        // cannot change the record's set.
        return new VerifiedCapability(subject, deviceId, Collections.unmodifiableSet(EnumSet.copyOf(permissions)),
                hostNonce, controllerKeyHash, audience, issuer, issuedAtMillis, notBeforeMillis,
                expiresAtMillis, tokenId, keyId, authorizationVersion, requestId, licenseLease,
                securityLease, signalingSessionId, workspaceId, installationId);
    }

    /**
     * Builds the text a controller signs. For method "get", path "/api/session" and token T, the
     * result is the prefix, "GET", a newline, "/api/session", a newline and T.
     */
    static String proofCanonical(String httpMethod, String requestPath, String token)
            throws GeneralSecurityException {
        // Allows 3 to 10 letters only. The case is upper-cased below, so "get" and "GET" give the
        // same proof text.
        if (httpMethod == null || !httpMethod.matches("[A-Za-z]{3,10}")) {
            throw new GeneralSecurityException("Proof HTTP method is invalid");
        }
        // The path must be absolute, at most 256 characters and free of query, fragment and line
        // breaks, which keeps each field on its own line.
        if (requestPath == null || !requestPath.startsWith("/") || requestPath.length() > 256
                || requestPath.indexOf('?') >= 0 || requestPath.indexOf('#') >= 0
                || requestPath.indexOf('\r') >= 0 || requestPath.indexOf('\n') >= 0) {
            throw new GeneralSecurityException("Proof request path is invalid");
        }
        if (token == null || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            throw new GeneralSecurityException("Proof capability is invalid");
        }
        return PROOF_PREFIX + httpMethod.toUpperCase(Locale.ROOT) + '\n' + requestPath + '\n' + token;
    }

    /**
     * Returns the 43-character unpadded base64url SHA-256 digest. The character check also rejects
     * padded or standard-alphabet input.
     */
    static String controllerKeyHash(String controllerPublicKeyBase64Url)
            throws GeneralSecurityException {
        if (controllerPublicKeyBase64Url == null || controllerPublicKeyBase64Url.isEmpty()
                || controllerPublicKeyBase64Url.length() > MAX_CONTROLLER_KEY_LENGTH
                || !controllerPublicKeyBase64Url.matches("[A-Za-z0-9_-]+")) {
            throw new GeneralSecurityException("Controller public key header is invalid");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return encodeBase64Url(digest.digest(controllerPublicKeyBase64Url
                .getBytes(StandardCharsets.US_ASCII)));
    }

    static String encodeBase64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Accepts only unpadded URL-alphabet text whose length mod 4 is 0, 2 or 3; a remainder of 1
     * cannot encode whole bytes.
     */
    static byte[] decodeBase64Url(String value) {
        if (value == null || value.isEmpty() || value.indexOf('=') >= 0
                || !value.matches("[A-Za-z0-9_-]+") || value.length() % 4 == 1) {
            throw new IllegalArgumentException("Invalid unpadded base64url value");
        }
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        // Re-encoding rejects nonzero unused trailing bits. "AB" decodes to one zero byte, which
        // re-encodes as "AA", so "AB" is refused and each byte sequence has one accepted spelling.
        if (!encodeBase64Url(decoded).equals(value)) {
            throw new IllegalArgumentException("Invalid unpadded base64url value");
        }
        return decoded;
    }

    /**
     * Reads the decoded bytes as an X.509 SubjectPublicKeyInfo and requires a 256-bit curve.
     * Decoding errors become GeneralSecurityException, and key factory errors are already of that
     * type.
     */
    private static PublicKey parseControllerKey(String spki) throws GeneralSecurityException {
        if (spki == null || spki.isEmpty() || spki.length() > MAX_CONTROLLER_KEY_LENGTH) {
            throw new GeneralSecurityException("Controller public key header is invalid");
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(decodeBase64Url(spki)));
            requireP256(key);
            return key;
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException("Controller public key header is invalid", exception);
        }
    }

    private static void verifyControllerProof(PublicKey key, String signature, String canonical)
            throws GeneralSecurityException {
        // The 256-character cap keeps decoding small; a valid 64-byte ES256 proof is 86
        // characters.
        if (signature == null || signature.isEmpty() || signature.length() > 256) {
            throw new GeneralSecurityException("Controller proof header is missing");
        }
        byte[] joseSignature;
        try {
            joseSignature = decodeBase64Url(signature);
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException("Controller proof encoding is invalid", exception);
        }
        // The proof is checked with the controller's own key, while the envelope uses a pinned
        // key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The canonical string is hashed as US-ASCII bytes, so the controller must sign the same
        // bytes.
        verifier.update(canonical.getBytes(StandardCharsets.US_ASCII));
        // JOSE signatures carry raw 32-byte r and s values, which the Java verifier needs wrapped
        // as DER.
        if (!verifier.verify(joseToDer(joseSignature))) {
            throw new GeneralSecurityException("Controller proof is invalid");
        }
    }

    /**
     * The given message is used both for a decoding failure and for a signature mismatch, so
     * callers cannot tell the two apart.
     */
    private static void verifyJoseSignature(PublicKey key, String signedText, String signature,
                                            String message) throws GeneralSecurityException {
        byte[] raw;
        try {
            raw = decodeBase64Url(signature);
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException(message, exception);
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedText.getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(joseToDer(raw))) throw new GeneralSecurityException(message);
    }

    /**
     * Reads semicolon-separated entries of the form keyId=base64urlSPKI. Blank entries are
     * skipped, and each entry splits at its first equals sign.
     */
    private static Map<String, PublicKey> parsePinnedKeys(String configured)
            throws GeneralSecurityException {
        if (configured == null || configured.isBlank()) {
            throw new GeneralSecurityException("No capability verification key is configured");
        }
        Map<String, PublicKey> keys = new LinkedHashMap<>();
        for (String entry : configured.split(";")) {
            String candidate = entry.trim();
            if (candidate.isEmpty()) continue;
            int equals = candidate.indexOf('=');
            // An equals sign at the start or end would leave an empty key ID or key, so such an
            // entry is rejected.
            if (equals <= 0 || equals == candidate.length() - 1) {
                throw new GeneralSecurityException("Capability key configuration is invalid");
            }
            String keyId = candidate.substring(0, equals).trim();
            String spki = candidate.substring(equals + 1).trim();
            // Key IDs are 1 to 80 letters, digits, dots, underscores or hyphens. A repeated ID
            // fails rather than overwriting the earlier key.
            if (!keyId.matches("[A-Za-z0-9._-]{1,80}") || keys.containsKey(keyId)) {
                throw new GeneralSecurityException("Capability key ID is invalid or duplicated");
            }
            try {
                PublicKey key = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(decodeBase64Url(spki)));
                requireP256(key);
                keys.put(keyId, key);
            } catch (IllegalArgumentException exception) {
                throw new GeneralSecurityException("Capability public key is invalid", exception);
            }
            // The count is checked after each insertion, so the ninth valid key triggers the
            // failure.
            if (keys.size() > MAX_PINNED_KEYS) {
                throw new GeneralSecurityException("Too many capability public keys are configured");
            }
        }
        if (keys.isEmpty()) {
            throw new GeneralSecurityException("No capability verification key is configured");
        }
        return keys;
    }

    /**
     * Decodes one token segment, which must be 1 to 4096 bytes, and requires it to parse as a JSON
     * object.
     */
    private static Map<String, Object> jsonObject(String encoded, String label)
            throws GeneralSecurityException {
        try {
            byte[] bytes = decodeBase64Url(encoded);
            if (bytes.length == 0 || bytes.length > 4096) {
                throw new GeneralSecurityException("Capability " + label + " size is invalid");
            }
            Object parsed = PortalClient.Json.parse(new String(bytes, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map<?, ?> object)) {
                throw new GeneralSecurityException("Capability " + label + " JSON is invalid");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) object;
            return result;
        } catch (GeneralSecurityException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new GeneralSecurityException("Capability " + label + " JSON is invalid", exception);
        }
    }

    /**
     * The claim must be an array of 1 to 8 strings, each an exact Permission name. An unknown name
     * fails the whole claim rather than being skipped.
     */
    private static EnumSet<Permission> permissions(Map<String, Object> claims)
            throws GeneralSecurityException {
        Object value = claims.get("permissions");
        if (!(value instanceof List<?> list) || list.isEmpty() || list.size() > 8) {
            throw new GeneralSecurityException("Capability permissions are invalid");
        }
        EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        try {
            for (Object item : list) {
                if (!(item instanceof String name)) throw new IllegalArgumentException();
                permissions.add(Permission.valueOf(name));
            }
        } catch (Exception exception) {
            throw new GeneralSecurityException("Capability permissions are invalid", exception);
        }
        return permissions;
    }

    private static String requiredString(Map<String, Object> claims, String name, int maxLength)
            throws GeneralSecurityException {
        Object value = claims.get(name);
        // Whitespace-only values are rejected, but accepted values are returned untrimmed, so
        // surrounding spaces stay part of later comparisons.
        if (!(value instanceof String text) || text.trim().isEmpty() || text.length() > maxLength) {
            throw new GeneralSecurityException("Capability " + name + " is invalid");
        }
        return text;
    }

    /**
     * Integral floating values are accepted: 1.0E9 gives 1000000000, while 1.5, NaN and infinities
     * are refused. Other Number types are read through longValue.
     */
    private static long requiredLong(Map<String, Object> claims, String name)
            throws GeneralSecurityException {
        Object value = claims.get(name);
        if (value instanceof Number number) {
            if (value instanceof Float || value instanceof Double) {
                double decimal = number.doubleValue();
                if (!Double.isFinite(decimal) || decimal != Math.rint(decimal)
                        || decimal < Long.MIN_VALUE || decimal > Long.MAX_VALUE) {
                    throw new GeneralSecurityException("Capability " + name + " is invalid");
                }
            }
            return number.longValue();
        }
        throw new GeneralSecurityException("Capability " + name + " is invalid");
    }

    private static long requiredNumericDate(Map<String, Object> claims, String name)
            throws GeneralSecurityException {
        long value = requiredLong(claims, name);
        // Negative seconds are refused, so no date precedes the epoch.
        if (value < 0) throw new GeneralSecurityException("Capability " + name + " is invalid");
        return value;
    }

    private static Long optionalNumericDate(Map<String, Object> claims, String name)
            throws GeneralSecurityException {
        // A missing key and a null value both count as absent.
        return claims.get(name) == null ? null : requiredNumericDate(claims, name);
    }

    private static long secondsToMillis(long seconds, String name) throws GeneralSecurityException {
        try {
            return Math.multiplyExact(seconds, 1000);
        } catch (ArithmeticException exception) {
            throw new GeneralSecurityException("Capability " + name + " is out of range", exception);
        }
    }

    private static String requiredIdentifier(Map<String, Object> claims, String name,
                                             int minLength, int maxLength)
            throws GeneralSecurityException {
        String value = requiredString(claims, name, maxLength);
        // The maximum was already applied by requiredString; this adds the minimum length and the
        // character set.
        if (value.length() < minLength || !value.matches("[A-Za-z0-9._:-]+")) {
            throw new GeneralSecurityException("Capability " + name + " is invalid");
        }
        return value;
    }

    private static String optionalIdentifier(Map<String, Object> claims, String name,
                                             int minLength, int maxLength)
            throws GeneralSecurityException {
        return claims.get(name) == null ? null : requiredIdentifier(claims, name, minLength, maxLength);
    }

    /**
     * Decoding errors get the same message as a wrong length, so each field reports one failure
     * reason.
     */
    private static void requireDecodedLength(String value, int length, String message)
            throws GeneralSecurityException {
        try {
            if (decodeBase64Url(value).length != length) {
                throw new GeneralSecurityException(message);
            }
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException(message, exception);
        }
    }

    /**
     * Requires an EC key with parameters whose curve field is 256 bits wide.
     */
    private static void requireP256(Object key) throws GeneralSecurityException {
        if (!(key instanceof ECKey ecKey) || ecKey.getParams() == null
                || ecKey.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new GeneralSecurityException("Capability verification requires a P-256 key");
        }
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first differing byte.
     * Both arguments must be non-null.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A 64-byte JOSE signature is r followed by s, 32 bytes each; the output is DER SEQUENCE {
     * INTEGER r, INTEGER s }.
     */
    private static byte[] joseToDer(byte[] jose) throws GeneralSecurityException {
        if (jose.length != 64) {
            throw new GeneralSecurityException("ES256 signature must contain 64 bytes");
        }
        byte[] r = unsignedInteger(jose, 0);
        byte[] s = unsignedInteger(jose, 32);
        // Each integer is at most 33 bytes, so the content is at most 70 bytes and every length
        // fits DER's single-byte short form.
        int contentLength = 2 + r.length + 2 + s.length;
        byte[] der = new byte[2 + contentLength];
        int offset = 0;
        der[offset++] = 0x30;
        der[offset++] = (byte) contentLength;
        der[offset++] = 0x02;
        der[offset++] = (byte) r.length;
        System.arraycopy(r, 0, der, offset, r.length);
        offset += r.length;
        der[offset++] = 0x02;
        der[offset++] = (byte) s.length;
        System.arraycopy(s, 0, der, offset, s.length);
        return der;
    }

    /**
     * Strips leading zero bytes but keeps at least the last byte, then prepends a zero when the
     * top bit is set so DER reads a positive value. For example, a half starting 00 00 9F yields
     * 31 bytes: a zero, then 30 source bytes from 9F on.
     */
    private static byte[] unsignedInteger(byte[] source, int start) {
        int first = start;
        while (first < start + 31 && source[first] == 0) first++;
        // After the loop, first points at the first nonzero byte, or at the half's last byte if
        // all before it are zero.
        boolean padding = (source[first] & 0x80) != 0;
        byte[] value = new byte[32 - (first - start) + (padding ? 1 : 0)];
        System.arraycopy(source, first, value, padding ? 1 : 0, 32 - (first - start));
        return value;
    }
}
