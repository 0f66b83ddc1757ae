/*
 * Cross-checks two stored stage records of an identity upgrade against a challenge, the client's
 * request and a receipt, and fails with one uniform IOException on any mismatch. validate first
 * fixes the exact key sets of the original, provisional and request maps and the state strings of
 * both records. It then requires the fields the two records share to be equal, rechecks the status
 * snapshot, and verifies the request's ECDSA signature over text built from the challenge and the
 * stored identity. Only after that does it check the receipt and compare it with the provisional
 * record.
 */
package com.dratara.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class WindowsIdentityJournalValues62 {
    private WindowsIdentityJournalValues62() {
    }

    static void validate(Map<String, Object> original, Map<String, Object> challenge, Map<String, Object> request,
                         Map<String, Object> receipt, Map<String, Object> provisional, String expectedDevice,
                         String expectedUpgrade, long currentEpochSeconds)
            throws Exception {
        exact(original, Set.of("schema", "deviceId", "upgradeId", "accountSessionHash", "credentialHash",
                "identityKeyHash", "selectedIntentCompanyId", "authorizationVersion", "state", "identityPublicKey",
                "statusSnapshot", "actorEmail"));
        exact(provisional, Set.of("schema", "deviceId", "upgradeId", "credentialHash", "identityKeyHash",
                "authorizationVersion", "selectedIntentCompanyId", "state", "challengeId", "requestDigest",
                "companyIntentRevision", "actorAccountId"));
        exact(request, Set.of("challengeId", "proof"));
        // Long.valueOf(1).equals needs the schema stored as a Long, so an Integer 1 or the string
        // "1" fails.
        if (!Long.valueOf(1).equals(original.get("schema")) || !Long.valueOf(1).equals(provisional.get("schema"))
                || !"ORIGINAL_IDENTITY_ONLY_PENDING".equals(original.get("state"))
                || !"DATED_IDENTITY_ONLY_NORMAL_METADATA_NOT_READY".equals(provisional.get("state"))) {
            throw held();
        }
        String device = WindowsRegisteredHostProtocol61.canonicalDevice(expectedDevice);
        UUID parsedUpgrade = UUID.fromString(expectedUpgrade);
        // UUID.fromString also accepts non-canonical spellings such as uppercase hex, so the
        // round-trip comparison admits only the lowercase canonical form; a negative clock is
        // refused too.
        if (!parsedUpgrade.toString().equals(expectedUpgrade) || !device.equals(original.get("deviceId"))
                || !expectedUpgrade.equals(original.get("upgradeId")) || currentEpochSeconds < 0L) {
            throw held();
        }
        // These six fields must be equal in both records, compared with Objects.equals, so a
        // provisional stage can only carry forward the original it came from.
        for (String field : new String[]{"deviceId", "upgradeId", "credentialHash", "identityKeyHash",
                "authorizationVersion", "selectedIntentCompanyId"}) {
            if (!Objects.equals(original.get(field), provisional.get(field))) {
                throw held();
            }
        }
        String identityHash = WindowsRegisteredHostProtocol61.canonicalBytes(text(original, "identityKeyHash"), 32);
        String credentialHash = WindowsRegisteredHostProtocol61.canonicalBytes(text(original, "credentialHash"), 32);
        String accountHash = WindowsRegisteredHostProtocol61.canonicalBytes(text(original, "accountSessionHash"), 32);
        String companyId = WindowsRegisteredHostProtocol61.uuid(original, "selectedIntentCompanyId");
        // authorizationVersion must be a Long of at least 1; the pattern binding passes that value
        // to the status check below.
        if (!(original.get("authorizationVersion") instanceof Long version) || version < 1L) {
            throw held();
        }
        var status = WindowsHostMoveProtocol61.object(original.get("statusSnapshot"));
        WindowsHostIdentityInitializationProtocol62.status(status, WindowsRegisteredHostProtocol61.uuid(status,
                "requestId"), device, companyId, identityHash, credentialHash, version);
        // issuedAt must be a Long from 0 to currentEpochSeconds inclusive, so a challenge dated in
        // the future is refused.
        if (!(challenge.get("issuedAt") instanceof Long issuedAt) || issuedAt < 0L
                || issuedAt > currentEpochSeconds) {
            throw held();
        }
        String identityPublicKey = text(original, "identityPublicKey");
        String dataToVerifyAsAscii = WindowsHostIdentityInitializationProtocol62.preparation(challenge, status,
                expectedUpgrade, identityPublicKey, accountHash, text(original, "actorEmail"), issuedAt);
        // The request must name the same challenge that the signed text was built from.
        if (!Objects.equals(request.get("challengeId"), challenge.get("challengeId"))) {
            throw held();
        }
        // Decoding runs before the try block that zeroes the bytes. Malformed Base64 surfaces as
        // the held() IOException.
        byte[] publicKey;
        byte[] proof;
        try {
            publicKey = Base64.getUrlDecoder().decode(identityPublicKey);
            proof = Base64.getUrlDecoder().decode(text(request, "proof"));
        } catch (IllegalArgumentException e) {
            throw held();
        }
        try {
            // Re-encoding without padding must reproduce the stored text exactly, so only
            // canonical unpadded Base64url passes; for example "AAA=" decodes but re-encodes as
            // "AAA" and is refused. The bounds cap the key at 256 bytes and the signature at 8 to
            // 256 bytes.
            if (publicKey.length < 1 || publicKey.length > 256 || proof.length < 8 || proof.length > 256
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)
                    .equals(identityPublicKey)
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(proof)
                    .equals(request.get("proof"))) {
                throw held();
            }
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            // A 256-bit field size alone does not identify the curve, so the curve, generator,
            // order and cofactor are compared below against secp256r1.
            if (!(key instanceof ECKey ecKey) || ecKey.getParams() == null
                    || ecKey.getParams().getCurve().getField().getFieldSize() != 256) {
                throw held();
            }
            var parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            var expected = parameters.getParameterSpec(ECParameterSpec.class);
            var actual = ecKey.getParams();
            if (!expected.getCurve().equals(actual.getCurve())
                    || !expected.getGenerator().equals(actual.getGenerator())
                    || !expected.getOrder().equals(actual.getOrder())
                    || expected.getCofactor() != actual.getCofactor()) {
                throw held();
            }
            var signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(dataToVerifyAsAscii.getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(proof)) {
                throw held();
            }
        } catch (GeneralSecurityException e) {
            throw held();
        } finally {
            // Runs on success and on every failure; both arrays are definitely assigned here
            // because the decode catch always throws.
            Arrays.fill(publicKey, (byte) 0);
            Arrays.fill(proof, (byte) 0);
        }
        // The receipt is checked against the challenge only after the signature passes; its four
        // linking fields must then equal the provisional record's, which ties the receipt to that
        // stage.
        WindowsHostIdentityInitializationProtocol62.receipt(receipt, challenge, currentEpochSeconds);
        for (String field : new String[]{"challengeId", "requestDigest", "companyIntentRevision", "actorAccountId"}) {
            if (!Objects.equals(provisional.get(field), receipt.get(field))) {
                throw held();
            }
        }
    }

    private static String text(Map<String, Object> values, String field) throws IOException {
        // The instanceof test rejects both a missing key and a non-String value; throwHeld exists
        // so that the throw can sit inside the conditional expression.
        return values.get(field) instanceof String value ? value : throwHeld();
    }

    private static String throwHeld() throws IOException {
        throw held();
    }

    private static void exact(Map<String, Object> values, Set<String> fields) throws IOException {
        // Key sets must match exactly, so any missing or extra key fails, and a null map fails the
        // same way instead of raising NullPointerException.
        if (values == null || !values.keySet().equals(fields)) {
            throw held();
        }
    }

    /**
     * Every failure builds the same message, so a caller cannot tell which check failed.
     */
    private static IOException held() {
        return new IOException("Stored identity stages inconsistent; original denial retained");
    }
}
