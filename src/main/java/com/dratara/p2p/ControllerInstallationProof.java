/*
 * Builds the exact text an installation key signs, and enforces the format of every value placed
 * in it. Each builder checks its inputs, throwing IllegalArgumentException on any bad value, then
 * joins a fixed prefix, a purpose word and the values with newlines in a set order. The key
 * helpers accept only P-256 keys and produce the base64url encoding and SHA-256 fingerprint that
 * the builders check as 43-character hashes.
 */
package com.dratara.p2p;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Canonical proofs for separate controller-installation identity. */
public final class ControllerInstallationProof {
    /**
     * First line of every signed text; changing it changes every signature.
     */
    private static final String PREFIX = "FSCONTROLLER-INSTALLATION/1";
    /**
     * The only accepted permission names; their order here does not matter because requests are
     * sorted.
     */
    private static final Set<String> PERMISSIONS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS")));

    private ControllerInstallationProof() {}

    public static String registration(
            String challengeId, String nonce, String accountId,
            String keyHash, long expiresAt
    ) {
        // Challenge and account ids must be canonical UUIDs, nonce and key hash 32-byte base64url
        // values, and expiry positive.
        uuid(challengeId); hash(nonce); uuid(accountId); hash(keyHash); expiry(expiresAt);
        // Seven lines: prefix, REGISTER, challenge id, nonce, account id, key hash, and expiry in
        // decimal.
        return lines(PREFIX, "REGISTER", challengeId, nonce, accountId, keyHash,
                Long.toString(expiresAt));
    }

    public static String capability(
            String challengeId, String nonce, String accountId,
            String installationId, String keyHash, String workspaceId,
            String deviceId, String transport, List<String> requestedPermissions,
            String controllerKeyHash, String hostNonce, long expiresAt
    ) {
        uuid(challengeId); hash(nonce); uuid(accountId); uuid(installationId);
        hash(keyHash); uuid(workspaceId); hash(controllerKeyHash); hash(hostNonce);
        expiry(expiresAt);
        // The device id must be exactly nine digits, and the transport exactly LAN or P2P, case
        // included.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")
                || !("LAN".equals(transport) || "P2P".equals(transport))) {
            throw new IllegalArgumentException("Invalid installation capability binding");
        }
        // Permissions form one line, sorted and comma-joined, e.g. [VIEW, FILE_TRANSFER] becomes
        // FILE_TRANSFER,VIEW.
        return lines(PREFIX, "CAPABILITY", challengeId, nonce, accountId, installationId,
                keyHash, workspaceId, deviceId, transport,
                comma(permissions(requestedPermissions)), controllerKeyHash,
                hostNonce, Long.toString(expiresAt));
    }

    public static String capability(
            String challengeId, String nonce, String accountId,
            String installationId, String keyHash, String workspaceId,
            String deviceId, String transport, List<String> requestedPermissions,
            String controllerKeyHash, String hostNonce, long expiresAt,
            String reuseAuthorizationId, String reuseMode
    ) {
        String base = capability(challengeId, nonce, accountId, installationId,
                keyHash, workspaceId, deviceId, transport,
                requestedPermissions, controllerKeyHash, hostNonce, expiresAt);
        // With both reuse values null the text equals the plain capability text. If only one is
        // null, the checks below throw.
        if (reuseAuthorizationId == null && reuseMode == null) {
            return base;
        }
        uuid(reuseAuthorizationId);
        if (!"RECONNECT".equals(reuseMode) && !"FILE_SUBSTREAM".equals(reuseMode)) {
            throw new IllegalArgumentException("Invalid allocation reuse binding");
        }
        // Appends three more lines after a newline: the reuse prefix, the mode, then the
        // authorization id.
        return base + "\n" + lines("FSALLOCATION-REUSE/1",
                reuseMode, reuseAuthorizationId);
    }

    public static List<String> permissions(List<String> requested) {
        // Rejects null, empty, more than four entries, duplicates, null entries and names outside
        // PERMISSIONS.
        if (requested == null || requested.isEmpty() || requested.size() > 4
                || new HashSet<>(requested).size() != requested.size()
                || requested.stream().anyMatch(
                permission -> permission == null || !PERMISSIONS.contains(permission))) {
            throw new IllegalArgumentException("Invalid installation permissions");
        }
        // Sorting a copy leaves the caller's list untouched and makes the order independent of how
        // permissions were requested.
        ArrayList<String> result = new ArrayList<>(requested);
        result.sort(String::compareTo);
        return Collections.unmodifiableList(result);
    }

    /**
     * A SHA-256 digest is 32 bytes, the length hash() requires, so the result can go to the
     * builders as a key hash.
     */
    public static String fingerprint(PublicKey key) throws GeneralSecurityException {
        requireP256(key);
        return Base64Url.encode(MessageDigest.getInstance("SHA-256")
                .digest(key.getEncoded()));
    }

    public static String publicKey(PublicKey key) throws GeneralSecurityException {
        requireP256(key);
        return Base64Url.encode(key.getEncoded());
    }

    public static PublicKey parsePublicKey(String encoded) throws GeneralSecurityException {
        try {
            // Length bounds are checked before decoding, so oversized input is never decoded.
            if (encoded == null || encoded.length() < 80 || encoded.length() > 256) {
                throw new IllegalArgumentException();
            }
            byte[] decoded = Base64Url.decode(encoded);
            // Re-encoding must reproduce the input exactly, so other encodings of the same bytes
            // are refused.
            if (!Base64Url.encode(decoded).equals(encoded)) {
                throw new IllegalArgumentException();
            }
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(decoded));
            requireP256(key);
            // The parsed key must re-encode to exactly the supplied bytes, so only its canonical
            // encoding is accepted.
            if (!MessageDigest.isEqual(decoded, key.getEncoded())) {
                throw new IllegalArgumentException();
            }
            return key;
        } catch (IllegalArgumentException cause) {
            throw new GeneralSecurityException("Invalid installation public key", cause);
        }
    }

    private static void requireP256(PublicKey publicKey)
            throws GeneralSecurityException {
        // Only EC keys with an encoding of at most 192 bytes get past here; the pattern variable
        // is then used for the curve check.
        if (!(publicKey instanceof ECPublicKey key)
                || publicKey.getEncoded() == null
                || publicKey.getEncoded().length > 192) {
            throw new GeneralSecurityException("Installation key must be P-256");
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = key.getParams();
        // Curve, generator, order and cofactor must all equal the platform's secp256r1 parameters.
        if (actual == null || !expected.getCurve().equals(actual.getCurve())
                || !expected.getGenerator().equals(actual.getGenerator())
                || !expected.getOrder().equals(actual.getOrder())
                || expected.getCofactor() != actual.getCofactor()) {
            throw new GeneralSecurityException("Installation key must be P-256");
        }
    }

    private static void uuid(String value) {
        try {
            if (value == null
                    || !UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException cause) {
            throw new IllegalArgumentException("Invalid installation UUID", cause);
        }
    }

    private static void hash(String value) {
        try {
            // 43 characters is the unpadded base64url length of 32 bytes.
            if (value == null || value.length() != 43) {
                throw new IllegalArgumentException();
            }
            byte[] decoded = Base64Url.decode(value);
            // The text must decode to 32 bytes and re-encode to itself.
            if (decoded.length != 32 || !Base64Url.encode(decoded).equals(value)) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException cause) {
            throw new IllegalArgumentException("Invalid installation hash", cause);
        }
    }

    /**
     * Only positivity is checked here; comparing against a clock is up to callers.
     */
    private static void expiry(long expiresAt) {
        if (expiresAt <= 0) throw new IllegalArgumentException("Invalid installation expiry");
    }

    private static String lines(String... values) {
        return joined("\n", Arrays.asList(values));
    }

    private static String comma(List<String> values) {
        return joined(",", values);
    }

    /**
     * Puts the delimiter between values, e.g. A, B, C with a comma gives A,B,C.
     */
    private static String joined(String delimiter, List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(delimiter);
            result.append(value);
        }
        return result.toString();
    }
}
