package com.dratara.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Exact pure helpers for the original identity-only initializer. */
final class WindowsHostIdentityInitializationProtocol62 {
    private static final Set<String> STATUS = Set.of("protocol", "requestId", "deviceId", "actorAccountId",
            "companyId", "companyIntentRevision", "identityKeyHash", "credentialHash", "authorizationVersion",
            "status", "authority");
    private static final Set<String> PREPARED = Set.of("protocol", "purpose", "challengeId", "nonce",
            "actorAccountId", "accountSessionHash", "mfaRevision", "upgradeId", "deviceId", "companyId",
            "companyIntentRevision", "identityKeyHash", "credentialHash", "authorizationVersion",
            "requestDigest", "actorEmail", "issuedAt", "expiresAt");
    private static final Set<String> RECEIPT = Set.of("protocol", "upgradeId", "challengeId", "deviceId",
            "actorAccountId", "identityKeyHash", "credentialHash", "authorizationVersion", "companyId",
            "companyIntentRevision", "requestDigest", "committedAt", "headCreated",
            "historicalKeyContinuityVerified", "outcome", "authority");

    private WindowsHostIdentityInitializationProtocol62() {}

    static Map<String, Object> statusBody(String requestId, String deviceId, String companyId,
            String keyHash) throws IOException {
        uuid(requestId);
        device(deviceId);
        uuid(companyId);
        hash(keyHash);
        return Map.of("protocol", 1L, "requestId", requestId, "deviceId", deviceId,
                "companyId", companyId, "identityKeyHash", keyHash);
    }

    static void status(Map<String, Object> body, String requestId, String deviceId, String companyId,
            String keyHash, String credentialHash, long authVersion) throws IOException {
        statusBody(requestId, deviceId, companyId, keyHash);
        hash(credentialHash);
        if (authVersion < 1) throw held();
        exact(body, STATUS);
        protocol(body);
        uuid(text(body, "actorAccountId"));
        for (String[] pair : new String[][] {
                {"requestId", requestId}, {"deviceId", deviceId}, {"companyId", companyId},
                {"identityKeyHash", keyHash}, {"credentialHash", credentialHash}
        }) if (!pair[1].equals(body.get(pair[0]))) throw held();
        if (number(body, "authorizationVersion") != authVersion
                || !"NEEDS_EXPLICIT_UPGRADE".equals(body.get("status"))
                || !"MIGRATION_STATUS_METADATA_ONLY".equals(body.get("authority"))) throw held();
        String revision = text(body, "companyIntentRevision");
        if (!"ABSENT".equals(revision)) uuid(revision);
    }

    static Map<String, Object> prepareBody(Map<String, Object> status, String upgradeId,
            String hostPublicKey) throws IOException {
        exact(status, STATUS);
        protocol(status);
        uuid(upgradeId);
        hash(text(status, "identityKeyHash"));
        if (!"NEEDS_EXPLICIT_UPGRADE".equals(status.get("status"))) throw held();
        if (!digestBytes(keyBytes(hostPublicKey)).equals(status.get("identityKeyHash"))) throw held();
        long authVersion = number(status, "authorizationVersion");
        if (authVersion < 1) throw held();
        String expectedRevision = text(status, "companyIntentRevision");
        if (!"ABSENT".equals(expectedRevision)) uuid(expectedRevision);
        return Map.of("upgradeId", upgradeId, "deviceId", text(status, "deviceId"),
                "companyId", text(status, "companyId"), "hostIdentityPublicKey", hostPublicKey,
                "expectedCompanyIntentRevision", expectedRevision,
                "expectedAuthorizationVersion", authVersion);
    }

    static String preparation(Map<String, Object> body, Map<String, Object> status, String upgradeId,
            String hostPublicKey, String sessionHash, String expectedEmail, long now)
            throws Exception {
        prepareBody(status, upgradeId, hostPublicKey);
        hash(sessionHash);
        if (expectedEmail == null || expectedEmail.isBlank()
                || expectedEmail.length() > 320 || expectedEmail.indexOf('\u0000') >= 0) {
            throw held();
        }
        exact(body, PREPARED);
        protocol(body);
        for (String key : new String[] {"deviceId", "actorAccountId", "companyId",
                "identityKeyHash", "credentialHash", "authorizationVersion"})
            if (!Objects.equals(status.get(key), body.get(key))) throw held();
        String challengeId = text(body, "challengeId");
        String nonce = text(body, "nonce");
        String actor = text(body, "actorAccountId");
        String revision = text(body, "companyIntentRevision");
        uuid(challengeId);
        hash(nonce);
        uuid(actor);
        uuid(revision);
        if (!"EXPLICIT_EXISTING_OWNED".equals(body.get("purpose"))
                || !upgradeId.equals(body.get("upgradeId"))
                || !sessionHash.equals(body.get("accountSessionHash"))
                || !expectedEmail.equals(body.get("actorEmail"))
                || !digestBytes(keyBytes(hostPublicKey)).equals(body.get("identityKeyHash"))) {
            throw held();
        }
        String observedRevision = text(status, "companyIntentRevision");
        if (!"ABSENT".equals(observedRevision) && !observedRevision.equals(revision)) throw held();
        long mfaRevision = number(body, "mfaRevision");
        long authVersion = number(body, "authorizationVersion");
        long issuedAt = number(body, "issuedAt");
        long expiresAt = number(body, "expiresAt");
        if (mfaRevision < 0 || authVersion < 1 || issuedAt < 0 || expiresAt <= issuedAt
                || Math.subtractExact(expiresAt, issuedAt) > 60_000L
                || now < issuedAt || now >= expiresAt) throw held();
        String digest = text(body, "requestDigest");
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE-REQUEST/1\n");
        for (String item : new String[] {upgradeId, text(body, "deviceId"), actor,
                text(body, "companyId"), revision, text(body, "identityKeyHash"),
                text(body, "credentialHash"), expectedEmail, Long.toString(authVersion)}) {
            int size = item.getBytes(StandardCharsets.UTF_8).length;
            canonical.append(size).append(':').append(item).append('\n');
        }
        String calculated = hex(canonical.toString());
        if (!digest.matches("[0-9A-F]{64}") || !calculated.equals(digest)) throw held();
        return String.join("\n", "FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE/1",
                "EXPLICIT_EXISTING_OWNED", challengeId, nonce, actor, sessionHash,
                Long.toString(mfaRevision), upgradeId, text(body, "deviceId"), text(body, "companyId"),
                revision, text(body, "identityKeyHash"), text(body, "credentialHash"),
                Long.toString(authVersion), digest, Long.toString(issuedAt), Long.toString(expiresAt));
    }

    static void receipt(Map<String, Object> receipt, Map<String, Object> prepared, long now)
            throws IOException {
        exact(receipt, RECEIPT);
        protocol(receipt);
        exact(prepared, PREPARED);
        protocol(prepared);
        for (String key : new String[] {"upgradeId", "challengeId", "deviceId", "actorAccountId",
                "identityKeyHash", "credentialHash", "authorizationVersion", "companyId",
                "companyIntentRevision", "requestDigest"})
            if (!Objects.equals(receipt.get(key), prepared.get(key))) throw held();
        long committed = number(receipt, "committedAt");
        long issued = number(prepared, "issuedAt");
        long expires = number(prepared, "expiresAt");
        if (committed < issued || committed >= expires || committed > now
                || !Boolean.FALSE.equals(receipt.get("headCreated"))
                || !Boolean.FALSE.equals(receipt.get("historicalKeyContinuityVerified"))
                || !Set.of("ORIGINAL_IDENTITY_UPGRADE_COMMITTED",
                        "ORIGINAL_IDENTITY_UPGRADE_METADATA_RECOVERED").contains(receipt.get("outcome"))
                || !"CURRENT_EXPLICIT_IDENTITY_BINDING_METADATA_ONLY".equals(receipt.get("authority")))
            throw held();
    }

    static String digestBytes(byte[] raw) throws IOException {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(raw));
        } catch (GeneralSecurityException error) {
            throw new IOException("Identity metadata digest unavailable", error);
        }
    }

    private static String hex(String text) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] keyBytes(String value) throws IOException {
        if (value == null) throw held();
        try {
            byte[] raw = Base64.getUrlDecoder().decode(value);
            if (raw.length < 1 || raw.length > 256 || !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(raw).equals(value)) throw held();
            return raw;
        } catch (IllegalArgumentException error) {
            throw held();
        }
    }

    private static void exact(Map<String, Object> body, Set<String> fields) throws IOException {
        if (body == null || !body.keySet().equals(fields)) throw held();
    }

    private static void protocol(Map<String, Object> body) throws IOException {
        if (!(body.get("protocol") instanceof Long protocolVersion) || protocolVersion != 1) throw held();
    }

    private static long number(Map<String, Object> body, String key) throws IOException {
        if (!(body.get(key) instanceof Long value)) throw held();
        return value;
    }

    private static String text(Map<String, Object> body, String key) throws IOException {
        if (!(body.get(key) instanceof String value)) throw held();
        return value;
    }

    private static void uuid(String value) throws IOException {
        try {
            if (value == null || !UUID.fromString(value).toString().equals(value)) throw held();
        } catch (IllegalArgumentException error) {
            throw held();
        }
    }

    private static void device(String value) throws IOException {
        if (value == null || !value.matches("[0-9]{9}")) throw held();
    }

    private static void hash(String value) throws IOException {
        if (value == null) throw held();
        try {
            byte[] raw = Base64.getUrlDecoder().decode(value);
            if (raw.length != 32 || !Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(value)) throw held();
        } catch (IllegalArgumentException error) {
            throw held();
        }
    }

    static IOException held() {
        return new IOException("Original identity-only metadata is held; association and Host readiness are unchanged");
    }
}
