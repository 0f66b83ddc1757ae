/*
 * Builds the request maps for a two-step company association retirement and rejects any response
 * that does not match them exactly. previewBody and preview cover the read-only check: the
 * caller's identifiers are validated, and the response must carry exactly the expected keys, echo
 * those identifiers and yield a Preview snapshot. executeBody combines a confirmable Preview with
 * a password to form the commit request, and receipt checks the commit response against that same
 * Preview. Every failed check surfaces as the same IOException.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Builds and strictly verifies the request and response bodies for company association retirement. */
final class CompanyHostRetirementValues61 {
    /**
     * Immutable snapshot of a verified preview response. Its fields become the expected values
     * sent by executeBody and compared by receipt, so a receipt is accepted only for the state the
     * preview saw.
     */
    static final class Preview {
        private final String request;
        private final String device;
        private final String actor;
        private final String company;
        private final String owner;
        private final String version;
        private final String revision;
        private final String sequence;
        /**
         * Null when the response carried a null identity key hash, which preview rejects for
         * REGISTERED bindings.
         */
        private final String key;
        private final String binding;
        private final String disposition;

        private Preview(String request, String device, String actor, String company,
                String owner, String version, String revision, String sequence,
                String key, String binding, String disposition) {
            this.request = request;
            this.device = device;
            this.actor = actor;
            this.company = company;
            this.owner = owner;
            this.version = version;
            this.revision = revision;
            this.sequence = sequence;
            this.key = key;
            this.binding = binding;
            this.disposition = disposition;
        }

        /**
         * Only CONFIRM_RETIRE_ASSOCIATION previews can proceed. preview still returns an
         * ALREADY_RETIRED snapshot, but executeBody and receipt refuse it.
         */
        boolean confirmationRequired() {
            return disposition.equals("CONFIRM_RETIRE_ASSOCIATION");
        }

        @Override
        public String toString() {
            // The fixed text keeps account IDs, revisions and the key hash out of logs and string
            // concatenation.
            return "CompanyRetirementPreview[redacted]";
        }
    }

    private CompanyHostRetirementValues61() {
    }

    /**
     * request and company must be canonical UUID strings and device nine digits before any map is
     * built.
     */
    static Map<String, Object> previewBody(String request, String device, String company)
            throws IOException {
        uuid(request);
        device(device);
        uuid(company);
        return Map.of("protocol", "2",
                "requestId", request,
                "deviceId", device,
                "companyId", company);
    }

    /**
     * Accepts a response only if it has exactly these thirteen keys, echoes the caller's request,
     * device and company, and declares the read-only preview authority.
     */
    static Preview preview(Map<String, Object> response, String request, String device, String company)
            throws IOException {
        // Rebuilding the request map reuses its argument checks, so a response is only matched
        // against well-formed identifiers.
        previewBody(request, device, company);
        exact(response, "protocol", "requestId", "deviceId", "actorAccountId", "companyId",
                "provenanceOwnerAccountId", "authorizationVersion", "headRevision", "headSequence",
                "identityKeyHash", "bindingKind", "disposition", "authority");
        if (!"2".equals(response.get("protocol")) || !request.equals(response.get("requestId"))
                || !device.equals(response.get("deviceId")) || !company.equals(response.get("companyId"))
                || !"READ_ONLY_COMPANY_RETIREMENT_PREVIEW".equals(response.get("authority"))) {
            throw invalid();
        }
        String actor = text(response, "actorAccountId");
        String owner = text(response, "provenanceOwnerAccountId");
        uuid(actor);
        uuid(owner);
        String version = text(response, "authorizationVersion");
        String revision = text(response, "headRevision");
        String sequence = text(response, "headSequence");
        // authorizationVersion must be at least 1 and headSequence at least 0, both in canonical
        // decimal form. Only the parsed sequence is kept, for the binding checks below.
        decimal(version, true);
        long sequenceNumber = decimal(sequence, false);
        String key = key(response.get("identityKeyHash"));
        String binding = text(response, "bindingKind");
        String disposition = text(response, "disposition");
        if (!disposition.equals("ALREADY_RETIRED")
                && !disposition.equals("CONFIRM_RETIRE_ASSOCIATION")) {
            throw invalid();
        }
        // A legacy binding has no head, so its revision must be the literal ABSENT with sequence
        // 0. A registered binding needs a UUID revision, a sequence of 1 or more and a key hash.
        // Any other kind is rejected.
        if (binding.equals("LEGACY_NO_HEAD")) {
            if (!revision.equals("ABSENT") || sequenceNumber != 0) {
                throw invalid();
            }
        } else if (binding.equals("REGISTERED")) {
            uuid(revision);
            if (sequenceNumber < 1 || key == null) {
                throw invalid();
            }
        } else {
            throw invalid();
        }
        return new Preview(request, device, actor, company, owner, version, revision,
                sequence, key, binding, disposition);
    }

    /**
     * Produces the commit request only when the preview needs confirmation, the acknowledgement is
     * true and the password has 1 to 1024 characters. The operation ID must be a canonical UUID.
     */
    static Map<String, Object> executeBody(Preview preview, String operation,
            String password, boolean acknowledged) throws IOException {
        if (preview == null || !preview.confirmationRequired() || !acknowledged
                || password == null || password.isEmpty() || password.length() > 1024) {
            throw invalid();
        }
        uuid(operation);
        // Unlike Map.of, LinkedHashMap accepts the null expectedIdentityKeyHash a legacy preview
        // can carry, and it iterates in insertion order.
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("protocol", "2");
        body.put("operationId", operation);
        body.put("deviceId", preview.device);
        body.put("companyId", preview.company);
        body.put("expectedProvenanceOwnerAccountId", preview.owner);
        body.put("expectedHeadRevision", preview.revision);
        body.put("expectedHeadSequence", preview.sequence);
        body.put("expectedAuthorizationVersion", preview.version);
        body.put("expectedIdentityKeyHash", preview.key);
        body.put("acknowledgeRetireAssociation", true);
        body.put("managerPassword", password);
        return Collections.unmodifiableMap(body);
    }

    /**
     * Accepts a commit response only if every identity value and expected previous value equals
     * the Preview's. headCreated and physicalPeerStopProven must both be Boolean false, and the
     * outcome must be one of the two listed values.
     */
    static void receipt(Map<String, Object> response, Preview preview, String operation)
            throws IOException {
        if (preview == null || !preview.confirmationRequired()) {
            throw invalid();
        }
        uuid(operation);
        exact(response, "protocol", "operationId", "deviceId", "actorAccountId", "companyId",
                "provenanceOwnerAccountId", "identityKeyHash", "previousRevision", "previousSequence",
                "resultRevision", "resultSequence", "authorizationVersion", "headCreated",
                "physicalPeerStopProven", "outcome", "authority");
        if (!"2".equals(response.get("protocol")) || !operation.equals(response.get("operationId"))
                || !preview.device.equals(response.get("deviceId"))
                || !preview.actor.equals(response.get("actorAccountId"))
                || !preview.company.equals(response.get("companyId"))
                || !preview.owner.equals(response.get("provenanceOwnerAccountId"))
                || !Objects.equals(preview.key, response.get("identityKeyHash"))
                || !preview.revision.equals(response.get("previousRevision"))
                || !preview.sequence.equals(response.get("previousSequence"))
                || !Boolean.FALSE.equals(response.get("headCreated"))
                || !Boolean.FALSE.equals(response.get("physicalPeerStopProven"))
                || !Set.of("COMPANY_ASSOCIATION_RETIRED", "ORIGINAL_RETIREMENT_RECEIPT_RECOVERED")
                        .contains(text(response, "outcome"))
                || !"COMPANY_ASSOCIATION_RETIREMENT_METADATA_ONLY".equals(response.get("authority"))) {
            throw invalid();
        }
        // The numeric checks sit inside a try so that addExact overflow on a value of
        // Long.MAX_VALUE is reported as invalid rather than as ArithmeticException.
        try {
            // The version must advance by exactly one: a preview at "4" accepts only a receipt
            // carrying "5".
            if (decimal(text(response, "authorizationVersion"), true)
                    != Math.addExact(decimal(preview.version, true), 1L)) {
                throw invalid();
            }
            String resultRevision = text(response, "resultRevision");
            long resultSequence = decimal(text(response, "resultSequence"), false);
            // A legacy binding stays headless, so a result revision of ABSENT with sequence 0 ends
            // the check early.
            if (preview.binding.equals("LEGACY_NO_HEAD")) {
                if (!resultRevision.equals("ABSENT") || resultSequence != 0) {
                    throw invalid();
                }
                return;
            }
            // A registered binding must move to a different canonical UUID revision, with the
            // sequence one higher. For example, a previous sequence of "7" requires resultSequence
            // "8".
            uuid(resultRevision);
            if (resultRevision.equals(preview.revision)
                    || resultSequence != Math.addExact(decimal(preview.sequence, false), 1L)) {
                throw invalid();
            }
        } catch (ArithmeticException e) {
            throw invalid();
        }
    }

    /**
     * The key set must equal the listed names exactly, so a missing or extra field fails. A key
     * that is present with a null value still counts as present.
     */
    private static void exact(Map<String, Object> response, String... names) throws IOException {
        if (response == null || !response.keySet().equals(Set.of(names))) {
            throw invalid();
        }
    }

    private static String text(Map<String, Object> response, String name) throws IOException {
        // Fails for an absent key, a null value or any value that is not a String.
        if (!(response.get(name) instanceof String text)) {
            throw invalid();
        }
        return text;
    }

    private static void uuid(String value) throws IOException {
        try {
            // The round trip through UUID rejects forms that fromString accepts but prints
            // differently, such as uppercase hex or shortened groups. Only the lowercase
            // 36-character form passes.
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw invalid();
            }
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
    }

    private static void device(String value) throws IOException {
        if (value == null || !value.matches("[0-9]{9}")) {
            throw invalid();
        }
    }

    private static long decimal(String value, boolean positive) throws IOException {
        try {
            long decimal = Long.parseLong(value);
            // The positive flag raises the minimum from 0 to 1. The round trip rejects
            // non-canonical text: "007" parses to 7 but prints as "7", so it fails, as do "+7" and
            // "-0".
            if (decimal < (positive ? 1L : 0L) || !Long.toString(decimal).equals(value)) {
                throw invalid();
            }
            return decimal;
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    /**
     * Returns null for null. Otherwise the value must be URL-safe Base64 that decodes to 32 bytes
     * and re-encodes, without padding, to the same 43 characters, so a padded or non-canonical
     * encoding is rejected.
     */
    private static String key(Object value) throws IOException {
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw invalid();
        }
        String key = (String) value;
        try {
            byte[] raw = Base64.getUrlDecoder().decode(key);
            if (raw.length != 32
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(key)) {
                throw invalid();
            }
            return key;
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        return new IOException("Original company retirement metadata could not be verified");
    }
}
