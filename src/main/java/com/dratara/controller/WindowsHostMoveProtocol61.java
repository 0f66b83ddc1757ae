/*
 * Validates protocol "2" host move messages held as string-keyed maps: pending request metadata,
 * lists of it, prepare challenges and commit receipts. Every check starts by requiring an exact
 * key set and protocol "2". It then checks field formats (UUIDs, nine-digit device ids, 32-byte
 * base64url hashes, canonical decimals) and agreement across fields and messages. pending and
 * pendingList check what is awaiting approval. canonical checks a prepare against an accepted
 * pending request and the caller's hashes, then builds the newline-joined string. receipt checks a
 * commit against that prepare. Every failure throws the same IOException, and accepted maps come
 * back as unmodifiable copies.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Strict verifier for original Host move metadata, proofs and receipts. */
final class WindowsHostMoveProtocol61 {
    /**
     * Exact key sets: exact rejects a map with any extra or missing key, so these lists define the
     * whole message shape.
     */
    static final Set<String> PENDING = Set.of(
            "protocol", "requestId", "operationId", "deviceId", "actorAccountId",
            "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId",
            "kind", "authorizationVersion", "companyIntentRevision",
            "expiresAt", "outcome", "authority");
    static final Set<String> PREPARE = Set.of(
            "protocol", "purpose", "challengeId", "requestId", "operationId",
            "deviceId", "actorAccountId", "requestAccountSessionHash",
            "requestMfaRevision", "accountSessionHash", "mfaRevision",
            "provenanceOwnerAccountId", "sourceCompanyId", "sourceTenantType",
            "destinationCompanyId", "kind", "expectedHeadRevision",
            "expectedHeadSequence", "expectedAuthorizationVersion",
            "selectionIntentCompanyId", "selectionIntentRevision",
            "identityKeyHash", "credentialHash", "requestDigest", "nonce",
            "issuedAt", "expiresAt");
    static final Set<String> RECEIPT = Set.of(
            "protocol", "requestId", "operationId", "challengeId", "deviceId",
            "actorAccountId", "provenanceOwnerAccountId", "sourceCompanyId",
            "destinationCompanyId", "kind", "identityKeyHash", "credentialHash",
            "previousRevision", "previousSequence", "resultRevision",
            "resultSequence", "authorizationVersion", "committedAt",
            "headCreated", "historicalHeadContinuityVerified",
            "physicalPeerStopProven", "outcome", "authority");
    private WindowsHostMoveProtocol61() {}

    /**
     * The request must name the registered device and actor, carry the pending authority and one
     * of two outcomes, and not yet be expired. A BIND must also have the actor as both provenance
     * owner and source company.
     */
    static Map<String, Object> pending(
            Map<String, Object> request,
            String registeredDeviceId,
            String registeredActor,
            long now) throws IOException {
        exact(request, PENDING);
        protocol(request);
        device(registeredDeviceId);
        uuid(registeredActor);
        if (!registeredDeviceId.equals(text(request, "deviceId"))
                || !registeredActor.equals(text(request, "actorAccountId"))
                || !"ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY".equals(
                text(request, "authority"))
                || !Set.of(
                "PENDING_ORIGINAL_HOST_APPROVAL",
                "ORIGINAL_REQUEST_METADATA_RECOVERED").contains(
                text(request, "outcome"))) {
            throw invalid();
        }
        for (String name : List.of(
                "requestId", "operationId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId",
                "destinationCompanyId", "companyIntentRevision")) {
            uuid(text(request, name));
        }
        // authorizationVersion must be a canonical decimal of at least 1.
        decimal(text(request, "authorizationVersion"), true);
        kind(request);
        if (text(request, "sourceCompanyId")
                .equals(text(request, "destinationCompanyId"))
                || integer(request, "expiresAt") <= now) {
            throw invalid();
        }
        if ("BIND".equals(text(request, "kind"))
                && (!registeredActor.equals(
                text(request, "provenanceOwnerAccountId"))
                || !registeredActor.equals(
                text(request, "sourceCompanyId")))) {
            throw invalid();
        }
        return freeze(request);
    }

    /**
     * The actor is taken from the response itself, and every item must then name that actor. At
     * most 20 items are allowed, and an empty list yields an empty result. A repeated requestId or
     * operationId rejects the whole list.
     */
    static List<Map<String, Object>> pendingList(
            Map<String, Object> response,
            String registeredDeviceId,
            long now) throws IOException {
        exact(response, Set.of(
                "protocol", "deviceId", "actorAccountId",
                "requests", "authority"));
        protocol(response);
        device(registeredDeviceId);
        String actor = text(response, "actorAccountId");
        uuid(actor);
        if (!registeredDeviceId.equals(text(response, "deviceId"))
                || !"READ_ONLY_ORIGINAL_HOST_MOVE_REQUESTS".equals(
                text(response, "authority"))
                || !(response.get("requests") instanceof List<?> items)
                || items.size() > 20) {
            throw invalid();
        }
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        HashSet<String> requests = new HashSet<>();
        HashSet<String> operations = new HashSet<>();
        for (Object value : items) {
            // object rejects an item that is not a map or has a non-string key before pending
            // checks it.
            Map<String, Object> request = pending(
                    object(value),
                    registeredDeviceId,
                    actor,
                    now);
            if (!requests.add(text(request, "requestId"))
                    || !operations.add(text(request, "operationId"))) {
                throw invalid();
            }
            result.add(request);
        }
        return List.copyOf(result);
    }

    /**
     * The prepare must repeat the pending request's identifiers, and its hashes must equal the
     * ones passed in. It returns the exact string built from the prepare fields in fixed order.
     */
    static String canonical(
            Map<String, Object> prepare,
            Map<String, Object> pending,
            String sessionHash,
            String identityHash,
            String credentialHash,
            long minimumAuthorizationVersion,
            long now) throws IOException {
        exact(prepare, PREPARE);
        protocol(prepare);
        kind(prepare);
        if (!"ORIGINAL_COMPANY_HOST_MOVE".equals(
                text(prepare, "purpose"))) {
            throw invalid();
        }
        for (String name : List.of(
                "requestId", "operationId", "deviceId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId",
                "destinationCompanyId", "kind")) {
            // same compares raw values with Objects.equals, so the string "5" and the Long 5 do
            // not match.
            same(prepare, name, pending, name);
        }
        same(
                prepare,
                "expectedAuthorizationVersion",
                pending,
                "authorizationVersion");
        same(
                prepare,
                "selectionIntentRevision",
                pending,
                "companyIntentRevision");
        // The selection intent must point at the same company the move goes to.
        if (!text(prepare, "destinationCompanyId").equals(
                text(prepare, "selectionIntentCompanyId"))) {
            throw invalid();
        }
        for (String name : List.of(
                "challengeId", "requestId", "operationId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId",
                "destinationCompanyId", "selectionIntentCompanyId",
                "selectionIntentRevision")) {
            uuid(text(prepare, name));
        }
        for (String name : List.of(
                "requestAccountSessionHash", "accountSessionHash",
                "identityKeyHash", "credentialHash", "nonce")) {
            hash(text(prepare, name));
        }
        hash(sessionHash);
        hash(identityHash);
        hash(credentialHash);
        // requestDigest must be exactly 64 uppercase hex characters; lowercase hex is rejected.
        if (!sessionHash.equals(text(prepare, "accountSessionHash"))
                || !identityHash.equals(text(prepare, "identityKeyHash"))
                || !credentialHash.equals(text(prepare, "credentialHash"))
                || !text(prepare, "requestDigest").matches("[A-F0-9]{64}")) {
            throw invalid();
        }
        decimal(text(prepare, "requestMfaRevision"), false);
        decimal(text(prepare, "mfaRevision"), false);
        // For example, a minimum of 7 and an expectedAuthorizationVersion of "6" is rejected.
        if (decimal(
                text(prepare, "expectedAuthorizationVersion"), true)
                < minimumAuthorizationVersion) {
            throw invalid();
        }
        String expectedHead = text(prepare, "expectedHeadRevision");
        long expectedSequence = decimal(
                text(prepare, "expectedHeadSequence"),
                false);
        // The head is either "ABSENT" with sequence 0, or a UUID with sequence at least 1.
        // ("ABSENT", "0") passes; ("ABSENT", "1") and (UUID, "0") fail.
        if (("ABSENT".equals(expectedHead) && expectedSequence != 0)
                || (!"ABSENT".equals(expectedHead)
                && expectedSequence < 1)) {
            throw invalid();
        }
        if (!"ABSENT".equals(expectedHead)) {
            uuid(expectedHead);
        }
        String tenant = text(prepare, "sourceTenantType");
        String kind = text(prepare, "kind");
        // The tenant fixes the kind: PERSONAL requires BIND and ORGANIZATION requires TRANSFER.
        if (!Set.of("PERSONAL", "ORGANIZATION").contains(tenant)
                || !kind.equals(tenant.equals("PERSONAL")
                ? "BIND" : "TRANSFER")) {
            throw invalid();
        }
        // For a personal tenant the actor, provenance owner and source company must be one
        // account.
        if (tenant.equals("PERSONAL")
                && (!text(prepare, "actorAccountId").equals(
                text(prepare, "provenanceOwnerAccountId"))
                || !text(prepare, "sourceCompanyId").equals(
                text(prepare, "provenanceOwnerAccountId")))) {
            throw invalid();
        }
        long issuedAt = integer(prepare, "issuedAt");
        long expiresAt = integer(prepare, "expiresAt");
        // The window must be non-negative, ordered, at most 60000 long, and contain now; the
        // pending request must also still be open. With issuedAt 1000 and expiresAt 61000, now may
        // be 1000 to 60999. An expiresAt of 61001 is rejected.
        if (issuedAt < 0
                || expiresAt <= issuedAt
                || expiresAt - issuedAt > 60_000
                || issuedAt > now
                || now >= expiresAt
                || now >= integer(pending, "expiresAt")) {
            throw invalid();
        }
        // The output begins with a fixed header, then one line per field in this list's order,
        // whatever the map's order. Integer fields are written with Long.toString, so issuedAt
        // 1000 becomes the line "1000". Other fields go through text, which requires a string.
        StringBuilder canonical = new StringBuilder(
                "FRONT-SUPPORT-COMPANY-HOST-MOVE/2");
        for (String name : List.of(
                "kind", "challengeId", "requestId", "operationId", "deviceId",
                "actorAccountId", "requestAccountSessionHash",
                "requestMfaRevision", "accountSessionHash", "mfaRevision",
                "provenanceOwnerAccountId", "sourceCompanyId",
                "sourceTenantType", "destinationCompanyId",
                "expectedHeadRevision", "expectedHeadSequence",
                "expectedAuthorizationVersion", "selectionIntentCompanyId",
                "selectionIntentRevision", "identityKeyHash",
                "credentialHash", "requestDigest", "nonce",
                "issuedAt", "expiresAt")) {
            Object value = prepare.get(name);
            String encoded = value instanceof Long
                    || value instanceof Integer
                    ? Long.toString(((Number) value).longValue())
                    : text(prepare, name);
            if (encoded.indexOf('\r') >= 0
                    || encoded.indexOf('\n') >= 0) {
                throw invalid();
            }
            canonical.append('\n').append(encoded);
        }
        return canonical.toString();
    }

    /**
     * The receipt must repeat the prepare's identifiers, and its previous revision and sequence
     * must equal the prepare's expected head.
     */
    static Map<String, Object> receipt(
            Map<String, Object> receipt,
            Map<String, Object> prepare,
            long now) throws IOException {
        exact(receipt, RECEIPT);
        protocol(receipt);
        for (String name : List.of(
                "requestId", "operationId", "challengeId", "deviceId",
                "actorAccountId", "provenanceOwnerAccountId",
                "sourceCompanyId", "destinationCompanyId", "kind",
                "identityKeyHash", "credentialHash")) {
            same(receipt, name, prepare, name);
        }
        same(receipt, "previousRevision", prepare, "expectedHeadRevision");
        same(receipt, "previousSequence", prepare, "expectedHeadSequence");
        // headCreated must be true exactly when no head existed, and
        // historicalHeadContinuityVerified exactly when one did. physicalPeerStopProven must be
        // the Boolean false; a missing value fails.
        boolean missing = "ABSENT".equals(
                text(prepare, "expectedHeadRevision"));
        if (!Boolean.valueOf(missing).equals(receipt.get("headCreated"))
                || !Boolean.valueOf(!missing).equals(
                receipt.get("historicalHeadContinuityVerified"))
                || !Boolean.FALSE.equals(
                receipt.get("physicalPeerStopProven"))
                || !Set.of(
                "ORIGINAL_MOVE_COMMITTED",
                "ORIGINAL_MOVE_RECEIPT_RECOVERED").contains(
                text(receipt, "outcome"))
                || !"COMPANY_ASSOCIATION_MOVE_METADATA_ONLY".equals(
                text(receipt, "authority"))) {
            throw invalid();
        }
        uuid(text(receipt, "resultRevision"));
        // The new revision must be a UUID that differs from the previous head.
        if (text(receipt, "resultRevision").equals(
                text(prepare, "expectedHeadRevision"))) {
            throw invalid();
        }
        try {
            // Both counters must advance by exactly one. For example, expected version "4" and
            // sequence "0" require receipt version "5" and resultSequence "1". Overflow at
            // Long.MAX_VALUE is reported as invalid.
            if (decimal(text(receipt, "authorizationVersion"), true)
                    != Math.addExact(
                    decimal(
                            text(prepare, "expectedAuthorizationVersion"),
                            true),
                    1)
                    || decimal(text(receipt, "resultSequence"), true)
                    != Math.addExact(
                    decimal(text(prepare, "expectedHeadSequence"), false),
                    1)) {
                throw invalid();
            }
        } catch (ArithmeticException e) {
            throw invalid();
        }
        // The commit time must fall inside the prepare window and not lie after now.
        long committedAt = integer(receipt, "committedAt");
        if (committedAt < integer(prepare, "issuedAt")
                || committedAt >= integer(prepare, "expiresAt")
                || committedAt > now) {
            throw invalid();
        }
        return freeze(receipt);
    }

    /** Checks that a registered Host tuple is the exact source of an organization transfer. */
    static void registeredTransferSource62(
            Map<String, Object> registered,
            Map<String, Object> prepare) throws IOException {
        // Only the key set and protocol of the prepare are checked here. kind, sourceTenantType
        // and expectedHeadRevision are compared raw, so a non-string value fails the equality
        // tests.
        WindowsRegisteredHostProtocol61.tuple(registered);
        exact(prepare, PREPARE);
        protocol(prepare);
        if (!"TRANSFER".equals(prepare.get("kind"))
                || !"ORGANIZATION".equals(prepare.get("sourceTenantType"))
                || "ABSENT".equals(prepare.get("expectedHeadRevision"))) {
            throw invalid();
        }
        for (String name : List.of(
                "deviceId", "provenanceOwnerAccountId",
                "identityKeyHash", "credentialHash")) {
            same(registered, name, prepare, name);
        }
        same(registered, "companyId", prepare, "sourceCompanyId");
        same(registered, "headRevision", prepare, "expectedHeadRevision");
        same(registered, "headSequence", prepare, "expectedHeadSequence");
        if (WindowsRegisteredHostProtocol61.number(
                registered,
                "authorizationVersion")
                != decimal(
                text(prepare, "expectedAuthorizationVersion"),
                true)) {
            throw invalid();
        }
    }

    /** Checks a move receipt against its prepare request for the registered device. */
    static void retainedMoveExpectation62(
            Map<String, Object> receipt,
            Map<String, Object> prepare,
            String registeredDeviceId,
            long now) throws IOException {
        // The full receipt check runs first, so the receipt's kind, ids and hashes already equal
        // the prepare's. The kind-to-tenant pairing is then checked again.
        device(registeredDeviceId);
        receipt(receipt, prepare, now);
        if (!registeredDeviceId.equals(receipt.get("deviceId"))) {
            throw invalid();
        }
        if ("BIND".equals(receipt.get("kind"))) {
            if (!"PERSONAL".equals(prepare.get("sourceTenantType"))
                    || !receipt.get("actorAccountId").equals(
                    receipt.get("provenanceOwnerAccountId"))
                    || !receipt.get("sourceCompanyId").equals(
                    receipt.get("provenanceOwnerAccountId"))) {
                throw invalid();
            }
        } else if (!"TRANSFER".equals(receipt.get("kind"))
                || !"ORGANIZATION".equals(
                prepare.get("sourceTenantType"))) {
            throw invalid();
        }
    }

    /**
     * A null map fails. Key sets are compared with Set.equals, so key order does not matter.
     */
    static void exact(
            Map<String, Object> value,
            Set<String> names) throws IOException {
        if (value == null || !value.keySet().equals(names)) {
            throw invalid();
        }
    }

    /**
     * Converts an untyped map into an unmodifiable, insertion-ordered map with string keys; any
     * non-string key rejects the whole value.
     */
    static Map<String, Object> object(
            Object value) throws IOException {
        if (!(value instanceof Map<?, ?> raw)) {
            throw invalid();
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw invalid();
            }
            result.put(key, entry.getValue());
        }
        return freeze(result);
    }

    /**
     * The copy is shallow: nested lists and maps stay shared with the input, and only the outer
     * map is unmodifiable.
     */
    static Map<String, Object> freeze(
            Map<String, Object> value) {
        return Collections.unmodifiableMap(
                new LinkedHashMap<>(value));
    }

    static String text(
            Map<String, Object> value,
            String name) throws IOException {
        // Missing keys, non-strings, empty strings, strings over 2048 characters, and strings with
        // CR or LF all fail.
        if (!(value.get(name) instanceof String text)
                || text.isEmpty()
                || text.length() > 2_048
                || text.indexOf('\r') >= 0
                || text.indexOf('\n') >= 0) {
            throw invalid();
        }
        return text;
    }

    static long integer(
            Map<String, Object> value,
            String name) throws IOException {
        Object raw = value.get(name);
        // Only Long and Integer are accepted; Double, BigInteger and numeric strings are rejected.
        if (!(raw instanceof Long) && !(raw instanceof Integer)) {
            throw invalid();
        }
        return ((Number) raw).longValue();
    }

    static void protocol(
            Map<String, Object> value) throws IOException {
        // Requires the string "2"; the number 2 fails.
        if (!"2".equals(value.get("protocol"))) {
            throw invalid();
        }
    }

    /**
     * Round-tripping through Long.toString enforces canonical form: "+5", "007" and "-0" fail, as
     * does a value beyond the long range. positive requires at least 1, otherwise at least 0; "0"
     * passes only when positive is false.
     */
    static long decimal(
            String value,
            boolean positive) throws IOException {
        try {
            long result = Long.parseLong(value);
            if ((positive ? result < 1 : result < 0)
                    || !Long.toString(result).equals(value)) {
                throw invalid();
            }
            return result;
        } catch (NumberFormatException unsupported) {
            throw invalid();
        }
    }

    /**
     * The round trip requires UUID.toString's lowercase 8-4-4-4-12 form, so uppercase hex or short
     * groups that fromString would accept are rejected.
     */
    static void uuid(String value) throws IOException {
        try {
            if (value == null || !UUID.fromString(value)
                    .toString().equals(value)) {
                throw invalid();
            }
        } catch (IllegalArgumentException unsupported) {
            throw invalid();
        }
    }

    static void device(
            String value) throws IOException {
        // Exactly nine ASCII digits; leading zeros are allowed.
        if (value == null || !value.matches("[0-9]{9}")) {
            throw invalid();
        }
    }

    /**
     * Requires unpadded URL-safe base64 that decodes to exactly 32 bytes, which is 43 characters.
     * Re-encoding rejects padded input and non-canonical trailing bits.
     */
    static String hash(String value) throws IOException {
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            if (bytes.length != 32
                    || !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(bytes).equals(value)) {
                throw invalid();
            }
            return value;
        } catch (IllegalArgumentException unsupported) {
            throw invalid();
        }
    }

    private static void kind(
            Map<String, Object> value) throws IOException {
        if (!Set.of("BIND", "TRANSFER").contains(
                text(value, "kind"))) {
            throw invalid();
        }
    }

    /**
     * Missing keys on both sides count as equal, because both reads return null.
     */
    private static void same(
            Map<String, Object> left,
            String leftName,
            Map<String, Object> right,
            String rightName) throws IOException {
        if (!Objects.equals(left.get(leftName), right.get(rightName))) {
            throw invalid();
        }
    }

    /**
     * Every check produces this same message, so the exception does not say which check failed.
     */
    static IOException invalid() {
        return new IOException(
                "Exact original Host move proof and metadata required");
    }
}
