/*
 * Verifies a three-step company move exchange and builds its requests: a read-only placement
 * preview, a move request awaiting original-host approval, and a readback that reports either the
 * request's current metadata or a committed move. The Preview returned by preview() feeds
 * requestBody(), and the same Preview plus the caller's operation id are handed to pending(). The
 * Pending it returns then drives readbackBody() and readback(). Each verifier requires an exact
 * key set and exact echoed identifiers, and any mismatch, wrong type or malformed value raises the
 * same IOException from invalid().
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

/**
 * Original host placement and move value objects.
 *
 * <p>Builds request bodies and strictly verifies the placement preview, pending request and
 * move readback metadata.</p>
 */
final class CompanyHostMoveValues61 {
    private CompanyHostMoveValues61() {
        // Static helpers only.
    }

    /**
     * PENDING, CANCELLED and EXPIRED come from the outcome of a request-metadata response in
     * pending(); COMMITTED is returned only by readback() after a move receipt has been checked.
     */
    enum State {
        PENDING, CANCELLED, EXPIRED, COMMITTED
    }

    static final class Preview {
        /**
         * Only checks that each field has the right Java type; UUID, decimal, revision and
         * cross-field rules are applied afterwards by preview(), which is the only caller.
         */
        private Preview(final Map<String, Object> body) throws IOException {
            device = text(body, "deviceId");
            actor = text(body, "actorAccountId");
            owner = text(body, "provenanceOwnerAccountId");
            source = text(body, "sourceCompanyId");
            type = text(body, "sourceTenantType");
            destination = text(body, "destinationCompanyId");
            version = text(body, "authorizationVersion");
            revision = text(body, "headRevision");
            sequence = text(body, "headSequence");
            // A missing or null identityKeyHash becomes a null key, which preview() accepts only
            // when the preview reports that identity initialization is required.
            key = hash(body.get("identityKeyHash"), true);
            intentCompany = nullableUuid(body.get("selectionIntentCompanyId"));
            intent = text(body, "selectionIntentRevision");
            placement = text(body, "placementState");
            operation = text(body, "requestedOperation");
            eligible = bool(body, "eligible");
            approval = bool(body, "requiresHostApproval");
        }

        /**
         * preview() accepts REUSE only when source and destination are the same company, so this
         * is true only for an already-bound organization preview.
         */
        boolean reuse() {
            return "REUSE".equals(operation);
        }

        boolean requestAllowed() {
            // Among previews that preview() accepts, only the cross-company branch with an
            // identity key has both flags set and a BIND or TRANSFER operation, so REUSE and NONE
            // previews can never produce a request body or a Pending.
            return eligible && approval && Set.of("BIND", "TRANSFER").contains(operation);
        }

        String operation() {
            return operation;
        }

        String source() {
            return source;
        }

        @Override
        public String toString() {
            // Prints only the placement state so that account, company and device identifiers stay
            // out of logs.
            return "OriginalHostPlacement[" + placement + ",redacted]";
        }

        private final String device;
        private final String actor;
        private final String owner;
        private final String source;
        private final String type;
        private final String destination;
        private final String version;
        private final String revision;
        private final String sequence;
        private final String key;
        private final String intentCompany;
        private final String intent;
        private final String placement;
        private final String operation;
        private final boolean eligible;
        private final boolean approval;
    }

    /**
     * Records the request id, operation id, company intent revision and expiry from the first
     * accepted request response; later responses passed to pending() with this as existing must
     * repeat all four.
     */
    static final class Pending {
        private Pending(
                final Preview preview,
                final String request,
                final String operation,
                final String intent,
                final long expires,
                final State state) {
            this.preview = preview;
            this.request = request;
            this.operation = operation;
            this.intent = intent;
            this.expires = expires;
            this.state = state;
        }

        @Override
        public String toString() {
            return "OriginalMoveRequest[" + state + ",redacted]";
        }

        final Preview preview;
        final String request;
        final String operation;
        final String intent;
        final long expires;
        final State state;
    }

    /**
     * Rejects a non-canonical request or destination UUID and any device id that is not nine
     * digits before building the immutable body.
     */
    static Map<String, Object> previewBody(
            final String request,
            final String device,
            final String destination)
            throws IOException {
        uuid(request);
        device(device);
        uuid(destination);
        return Map.of(
                "protocol", "2",
                "requestId", request,
                "deviceId", device,
                "destinationCompanyId", destination);
    }

    static Preview preview(
            final Map<String, Object> body,
            final String request,
            final String device,
            final String destination)
            throws IOException {
        // Called only for its argument checks; the returned map is discarded.
        previewBody(request, device, destination);
        // Missing or extra keys fail, even for keys whose values are checked only for presence and
        // type.
        exact(
                body,
                "protocol", "requestId", "deviceId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId",
                "sourceTenantType", "destinationCompanyId",
                "authorizationVersion", "headRevision", "headSequence",
                "identityKeyHash", "selectionIntentCompanyId",
                "selectionIntentRevision", "placementState", "requestedOperation",
                "eligible", "requiresHostApproval", "observedAt",
                "previewExpiresAt", "authority");
        if (!"2".equals(body.get("protocol"))
                || !request.equals(body.get("requestId"))
                || !device.equals(body.get("deviceId"))
                || !destination.equals(body.get("destinationCompanyId"))
                || !"READ_ONLY_HOST_PLACEMENT".equals(body.get("authority"))) {
            throw invalid();
        }
        final Preview preview = new Preview(body);
        uuid(preview.actor);
        uuid(preview.owner);
        uuid(preview.source);
        uuid(preview.destination);
        // The authorization version must be at least 1, while the head sequence may be 0.
        decimal(preview.version, true);
        final long sequence = decimal(preview.sequence, false);
        revision(preview.revision);
        // A head revision of ABSENT requires sequence 0; a UUID revision requires sequence 1 or
        // more plus an identity key, so revision ABSENT with "0" passes and a UUID revision with
        // "0" fails.
        if ("ABSENT".equals(preview.revision)
                ? sequence != 0L
                : sequence < 1L || preview.key == null) {
            throw invalid();
        }
        revision(preview.intent);
        // The selection intent revision is ABSENT exactly when the intent company is null.
        if ("ABSENT".equals(preview.intent) != (preview.intentCompany == null)) {
            throw invalid();
        }
        if (!Set.of("PERSONAL", "ORGANIZATION").contains(preview.type)) {
            throw invalid();
        }
        // A personal tenant must be acting on itself: actor, provenance owner and source company
        // carry the same id.
        if ("PERSONAL".equals(preview.type)
                && (!preview.actor.equals(preview.owner)
                || !preview.source.equals(preview.owner))) {
            throw invalid();
        }
        final long observed = time(body, "observedAt");
        final long expires = time(body, "previewExpiresAt");
        try {
            // The preview must expire exactly 60 seconds after observation, e.g. observedAt 1000
            // requires previewExpiresAt 61000; an overflowing sum is treated as invalid rather
            // than wrapping.
            if (Math.addExact(observed, 60_000L) != expires) {
                throw invalid();
            }
        } catch (final ArithmeticException exception) {
            throw invalid();
        }
        // The same company means a REUSE of an existing organization binding, no identity key
        // means nothing can be moved yet, and otherwise a host-approved BIND or TRANSFER is
        // expected.
        if (preview.source.equals(preview.destination)) {
            if (!"ORGANIZATION".equals(preview.type)
                    || !"ALREADY_BOUND".equals(preview.placement)
                    || !"REUSE".equals(preview.operation)
                    || !preview.eligible
                    || preview.approval) {
                throw invalid();
            }
        } else if (preview.key == null) {
            if (!"IDENTITY_INITIALIZATION_REQUIRED".equals(preview.placement)
                    || !"NONE".equals(preview.operation)
                    || preview.eligible
                    || preview.approval) {
                throw invalid();
            }
        } else {
            // The expected values are derived rather than trusted: PERSONAL gives BIND and
            // ORGANIZATION gives TRANSFER, while an ABSENT head gives LEGACY_NO_HEAD and any other
            // gives COMPANY_TRANSFER.
            final String operation = "PERSONAL".equals(preview.type) ? "BIND" : "TRANSFER";
            final String placement = "ABSENT".equals(preview.revision)
                    ? "LEGACY_NO_HEAD" : "COMPANY_TRANSFER";
            if (!operation.equals(preview.operation)
                    || !placement.equals(preview.placement)
                    || !preview.eligible
                    || !preview.approval) {
                throw invalid();
            }
        }
        return preview;
    }

    /**
     * Echoes the preview's values as expectations; a LinkedHashMap is used because the identity
     * key and intent company may be null, which Map.of rejects.
     */
    static Map<String, Object> requestBody(
            final Preview preview,
            final String operation,
            final boolean acknowledge)
            throws IOException {
        if (preview == null || !preview.requestAllowed() || !acknowledge) {
            throw invalid();
        }
        uuid(operation);
        final LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("protocol", "2");
        body.put("operationId", operation);
        body.put("deviceId", preview.device);
        body.put("destinationCompanyId", preview.destination);
        body.put("expectedSourceCompanyId", preview.source);
        body.put("expectedProvenanceOwnerAccountId", preview.owner);
        body.put("expectedHeadRevision", preview.revision);
        body.put("expectedHeadSequence", preview.sequence);
        body.put("expectedAuthorizationVersion", preview.version);
        body.put("expectedIdentityKeyHash", preview.key);
        body.put("expectedSelectionIntentCompanyId", preview.intentCompany);
        body.put("expectedSelectionIntentRevision", preview.intent);
        body.put("acknowledgeMove", Boolean.TRUE);
        return Collections.unmodifiableMap(body);
    }

    /**
     * With existing null, the response must report PENDING; with existing set, it is treated as a
     * recovery or status read and must keep the same request, operation, intent revision and
     * expiry.
     */
    static Pending pending(
            final Map<String, Object> body,
            final Preview preview,
            final String operation,
            final Pending existing)
            throws IOException {
        if (preview == null || !preview.requestAllowed()) {
            throw invalid();
        }
        uuid(operation);
        exact(
                body,
                "protocol", "requestId", "operationId", "deviceId",
                "actorAccountId", "provenanceOwnerAccountId",
                "sourceCompanyId", "destinationCompanyId", "kind",
                "authorizationVersion", "companyIntentRevision",
                "expiresAt", "outcome", "authority");
        final String request = text(body, "requestId");
        // Unlike the preview's selection intent revision, this must always be a UUID and may not
        // be ABSENT.
        final String intent = text(body, "companyIntentRevision");
        final String outcome = text(body, "outcome");
        uuid(request);
        uuid(intent);
        final long expires = time(body, "expiresAt");
        if (!"2".equals(body.get("protocol"))
                || !operation.equals(body.get("operationId"))
                || !preview.device.equals(body.get("deviceId"))
                || !preview.actor.equals(body.get("actorAccountId"))
                || !preview.owner.equals(body.get("provenanceOwnerAccountId"))
                || !preview.source.equals(body.get("sourceCompanyId"))
                || !preview.destination.equals(body.get("destinationCompanyId"))
                || !preview.operation.equals(body.get("kind"))
                || !preview.version.equals(body.get("authorizationVersion"))
                || !"ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY".equals(
                        body.get("authority"))) {
            throw invalid();
        }
        // Both a fresh pending outcome and a recovered request map to PENDING; any other outcome
        // string fails.
        final State state = switch (outcome) {
            case "PENDING_ORIGINAL_HOST_APPROVAL", "ORIGINAL_REQUEST_METADATA_RECOVERED" ->
                    State.PENDING;
            case "REQUEST_CANCELLED" -> State.CANCELLED;
            case "REQUEST_EXPIRED" -> State.EXPIRED;
            default -> throw invalid();
        };
        // && binds tighter than ||, so this fails when a first response is not PENDING, or when a
        // later response differs from existing in any recorded field.
        if (existing == null && state != State.PENDING || existing != null
                && (!existing.request.equals(request) || !existing.operation.equals(operation)
                || !existing.intent.equals(intent) || existing.expires != expires)) {
            throw invalid();
        }
        return new Pending(preview, request, operation, intent, expires, state);
    }

    static Map<String, Object> readbackBody(final Pending pending)
            throws IOException {
        if (pending == null) {
            throw invalid();
        }
        // Identifies the request only by its server request id and the device from the preview.
        return Map.of(
                "protocol", "2",
                "requestId", pending.request,
                "deviceId", pending.preview.device);
    }

    /**
     * The authority value picks the schema: request metadata is rechecked through pending() and
     * may yield PENDING, CANCELLED or EXPIRED, while anything else must be a move receipt.
     */
    static State readback(
            final Map<String, Object> body,
            final Pending pending)
            throws IOException {
        if (pending == null || body == null) {
            throw invalid();
        }
        if ("ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY".equals(body.get("authority"))) {
            // Passing pending as existing forces the response to repeat the recorded request id,
            // intent revision and expiry.
            return pending(body, pending.preview, pending.operation, pending).state;
        }

        final Preview preview = pending.preview;
        exact(
                body,
                "protocol", "requestId", "operationId", "challengeId",
                "deviceId", "actorAccountId", "provenanceOwnerAccountId",
                "sourceCompanyId", "destinationCompanyId", "kind",
                "identityKeyHash", "credentialHash", "previousRevision",
                "previousSequence", "resultRevision", "resultSequence",
                "authorizationVersion", "committedAt", "headCreated",
                "historicalHeadContinuityVerified", "physicalPeerStopProven",
                "outcome", "authority");
        if (!"2".equals(body.get("protocol"))
                || !pending.request.equals(body.get("requestId"))
                || !pending.operation.equals(body.get("operationId"))
                || !preview.device.equals(body.get("deviceId"))
                || !preview.actor.equals(body.get("actorAccountId"))
                || !preview.owner.equals(body.get("provenanceOwnerAccountId"))
                || !preview.source.equals(body.get("sourceCompanyId"))
                || !preview.destination.equals(body.get("destinationCompanyId"))
                || !preview.operation.equals(body.get("kind"))
                || !Objects.equals(preview.key, body.get("identityKeyHash"))
                || !preview.revision.equals(body.get("previousRevision"))
                || !preview.sequence.equals(body.get("previousSequence"))
                || !Boolean.FALSE.equals(body.get("physicalPeerStopProven"))
                || !Boolean.valueOf("ABSENT".equals(preview.revision))
                .equals(body.get("headCreated"))
                || !Boolean.valueOf(!"ABSENT".equals(preview.revision))
                .equals(body.get("historicalHeadContinuityVerified"))
                || !Set.of(
                "ORIGINAL_MOVE_COMMITTED",
                "ORIGINAL_MOVE_RECEIPT_RECOVERED")
                .contains(text(body, "outcome"))
                || !"COMPANY_ASSOCIATION_MOVE_METADATA_ONLY".equals(
                        body.get("authority"))) {
            throw invalid();
        }
        uuid(text(body, "challengeId"));
        hash(body.get("credentialHash"), false);
        final String result = text(body, "resultRevision");
        uuid(result);
        // The new revision must differ from the previous one, and the commit time must fall
        // strictly before the request's expiry.
        if (result.equals(preview.revision) || time(body, "committedAt") >= pending.expires) {
            throw invalid();
        }
        try {
            // Version and sequence must each advance by one, e.g. version "4" to "5" and sequence
            // "0" to "1"; overflow fails as invalid.
            if (decimal(text(body, "authorizationVersion"), true)
                    != Math.addExact(decimal(preview.version, true), 1L)
                    || decimal(text(body, "resultSequence"), true)
                    != Math.addExact(decimal(preview.sequence, false), 1L)) {
                throw invalid();
            }
        } catch (final ArithmeticException exception) {
            throw invalid();
        }
        return State.COMMITTED;
    }

    /**
     * The body's key set must equal the given keys exactly; a null body fails the same way.
     */
    private static void exact(
            final Map<String, Object> body,
            final String... keys)
            throws IOException {
        if (body == null || !body.keySet().equals(Set.of(keys))) {
            throw invalid();
        }
    }

    private static String text(
            final Map<String, Object> body,
            final String key)
            throws IOException {
        // Fails on a missing key, a null value or a non-String value.
        if (!(body.get(key) instanceof final String value)) {
            throw invalid();
        }
        return value;
    }

    private static boolean bool(
            final Map<String, Object> body,
            final String key)
            throws IOException {
        if (!(body.get(key) instanceof final Boolean value)) {
            throw invalid();
        }
        return value;
    }

    private static long time(
            final Map<String, Object> body,
            final String key)
            throws IOException {
        // Only a boxed Long of at least 1 passes, so an Integer timestamp or 0 fails.
        if (!(body.get(key) instanceof final Long value) || value < 1L) {
            throw invalid();
        }
        return value;
    }

    private static void uuid(final String value) throws IOException {
        try {
            // Requires canonical lowercase form, so an uppercase UUID or a short form such as
            // "1-1-1-1-1", which parses but prints differently, is rejected.
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw invalid();
            }
        } catch (final IllegalArgumentException exception) {
            throw invalid();
        }
    }

    /**
     * Accepts the literal ABSENT or a canonical UUID.
     */
    private static void revision(final String value) throws IOException {
        if (!"ABSENT".equals(value)) {
            uuid(value);
        }
    }

    /**
     * Null means absent and passes; any other value must be a canonical UUID string.
     */
    private static String nullableUuid(final Object input) throws IOException {
        if (input == null) {
            return null;
        }
        if (!(input instanceof final String value)) {
            throw invalid();
        }
        uuid(value);
        return value;
    }

    private static void device(final String value) throws IOException {
        // Must be exactly nine ASCII digits, since matches() tests the whole string.
        if (value == null || !value.matches("[0-9]{9}")) {
            throw invalid();
        }
    }

    private static long decimal(
            final String value,
            final boolean positive)
            throws IOException {
        try {
            final long parsed = Long.parseLong(value);
            // The round trip rejects non-canonical forms, e.g. "007", "+7" and "-0" all parse but
            // print as "7", "7" and "0".
            if (parsed < (positive ? 1L : 0L)
                    || !Long.toString(parsed).equals(value)) {
                throw invalid();
            }
            return parsed;
        } catch (final NumberFormatException exception) {
            throw invalid();
        }
    }

    /**
     * With nullable true, null returns null; otherwise the value must decode to 32 bytes and equal
     * its own unpadded URL-safe re-encoding, which rejects padding and stray trailing bits.
     */
    private static String hash(
            final Object input,
            final boolean nullable)
            throws IOException {
        if (input == null && nullable) {
            return null;
        }
        if (!(input instanceof final String value)) {
            throw invalid();
        }
        try {
            final byte[] decoded = Base64.getUrlDecoder().decode(value);
            if (decoded.length != 32
                    || !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(decoded).equals(value)) {
                throw invalid();
            }
            return value;
        } catch (final IllegalArgumentException exception) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        // Every verification failure returns this one exception, so callers cannot tell which
        // check failed.
        return new IOException("Original company move metadata could not be verified");
    }
}
