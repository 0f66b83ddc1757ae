/*
 * Verifies a signed manual active lease from the control plane and wraps an accepted lease in a
 * handle that is bounded in time. trustedPins turns a semicolon-separated list of id=key pins into
 * a Trust of EC public keys. verify takes that Trust with the response, the earlier authorization
 * and frame maps, and the local clock readings. It checks the response envelope, decodes the
 * compact lease payload, cross-checks its fields against the other inputs, and only then checks
 * the ECDSA signature. The returned Verified reports the milliseconds left through remainingNow
 * until the clocks move backwards, the lease runs out, or close is called; every rejection throws
 * the exception built by WindowsManualPreauthWire63.held.
 */
package com.dratara.controller;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class WindowsManualActiveLease63 {
    /**
     * Payload keys that must equal the authorization map: protocol, leaseProtocol and approvedAt
     * are compared as numbers, and the other 29 are compared as strings.
     */
    private static final String[] ORIGINAL = {
            "protocol","challengeId","requestId","sessionId","openDigest","answerDigest","deviceId",
            "authorizationBasis","hostIdentityKeyHash","hostCredentialHash","authorizationVersion",
            "accountId","browserSessionHash","browserMfaRevision","installationId","installationKeyHash",
            "companyId","assignmentRevision","assignmentSequence","controllerKeyHash","controllerTransportKeyHash",
            "hostInstanceId","hostNonce","hostTransportKeyHash","descriptionHash","approvalId","passwordReceiptId",
            "allowReceiptId","captureReceiptId","captureScopeHash","leaseProtocol","approvedAt"
    };
    /**
     * Keys that only the lease carries; with ORIGINAL they make 50 distinct names, the full guest
     * payload key set.
     */
    private static final String[] EXTRA = {
            "purpose","expiresAt","type","issuer","audience","keyId","authorizationId","capabilityHash",
            "controllerProofHash","guardId","guardEpoch","leaseId","leaseEpoch","admissionExpiresAt",
            "issuedAt","permissions","manualSecurityLease","licenseBasis"
    };
    /**
     * Exact key set of the nested manualSecurityLease object.
     */
    private static final String[] SECURITY = {
            "protocol","purpose","id","sessionId","accountId","deviceId","controllerKeyHash","hostNonce",
            "authorizationVersion","authorizationBasis","leaseEpoch","expiresAt"
    };
    /**
     * Exact key set of the nested companyLicenseReservation object, which is only present when the
     * authorization basis is COMPANY_MEMBER_EXISTING_ACCESS.
     */
    private static final String[] PAID = {
            "protocol","id","companyId","deviceId","controllerKeyHash","hostNonce","expiresAt"
    };

    private WindowsManualActiveLease63() {}

    /**
     * The value looks like "k1=<base64url>;k2=<base64url>", at most 8192 characters and only
     * accepted for the control-plane environment; split with -1 keeps empty parts, so a trailing
     * ";" leaves an empty part that the '=' check rejects.
     */
    static Trust trustedPins(String value, String environment) throws Exception {
        if (!"front-support-control-plane".equals(environment) || value == null || value.length()>8192) {
            throw WindowsManualPreauthWire63.held();
        }
        LinkedHashMap<String, PublicKey> out = new LinkedHashMap<>();
        for (String part : value.split(";", -1)) {
            String trimmed = part.trim();
            int split = trimmed.indexOf('=');
            // indexOf gives -1 when there is no '=' and 0 when the id is empty, so both fail
            // split<1; a '=' in last place means an empty key.
            if (split<1 || split == trimmed.length()-1) throw WindowsManualPreauthWire63.held();
            String id = trimmed.substring(0, split).trim();
            String key = trimmed.substring(split+1).trim();
            // Ids are limited to 80 characters from a small set, a repeated id is rejected, and
            // the size check runs before put, so no more than eight pins are kept.
            if (!id.matches("[A-Za-z0-9._-]{1,80}") || out.containsKey(id) || out.size()>=8) {
                throw WindowsManualPreauthWire63.held();
            }
            out.put(id, key(key));
        }
        if (out.isEmpty()) throw WindowsManualPreauthWire63.held();
        // The map is wrapped as unmodifiable, so the pins cannot change after parsing.
        return new Trust(Collections.unmodifiableMap(out));
    }

    /**
     * Holds the keyId-to-key pins; its private constructor means only trustedPins builds one, and
     * verify reads the keys map directly.
     */
    static final class Trust {
        private final Map<String, PublicKey> keys;
        private Trust(Map<String, PublicKey> keys){this.keys=keys;}
    }

    /**
     * Checks a lease fully before returning it. reservationId must be non-null exactly for the
     * company basis, expectedLeaseId may be null, and expectedEpoch must be at least 1. The
     * elapsed arguments are nanoTime readings and the wall arguments are epoch milliseconds taken
     * when the request was sent (origin) and when the response arrived (received). All structural
     * and binding checks run before the signature check.
     */
    static Verified verify(
            Trust trust,
            Map<String, Object> response,
            Map<String, Object> authorization,
            Map<String, Object> frame,
            long admissionExpiresAt,
            String reservationId,
            long expectedEpoch,
            String expectedLeaseId,
            long originElapsedNanos,
            long originWallMillis,
            long receivedElapsedNanos,
            long receivedWallMillis
    ) throws Exception {
        if (trust == null || authorization == null || frame == null || expectedEpoch<1) {
            throw WindowsManualPreauthWire63.held();
        }
        // The response is checked against these seven keys and then passed to one.
        WindowsManualPreauthWire63.exact(
                response,
                "protocol",
                "phase",
                "sessionId",
                "leaseId",
                "leaseEpoch",
                "lease",
                "expiresAt"
        );
        WindowsManualPreauthWire63.one(response);
        if (!"MANUAL_ACTIVE_LEASE_ISSUED".equals(WindowsManualPreauthWire63.text(response,
                "phase"))) {
            throw WindowsManualPreauthWire63.held();
        }
        String compact = WindowsManualPreauthWire63.text(response, "lease");
        // The compact form is "FSMANUALLEASE.<payload>.<signature>" with base64url segments; the
        // regex allows exactly two dots, so parts has three entries.
        if (compact.length()>24_000 || !compact.matches("FSMANUALLEASE\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw WindowsManualPreauthWire63.held();
        }
        String[] parts = compact.split("\\.", -1);
        // The payload must decode to 1 to 18000 bytes and must be strict UTF-8 before MiniJson
        // parses it.
        byte[] rawPayload = decode(parts[1], 1, 18_000);
        Map<String, Object> payload;
        try {
            payload = WindowsManualPreauthWire63.map(MiniJson.parse(
                    strictText(rawPayload), 18_000));
        } finally {
            // The decoded bytes are zeroed whether parsing succeeds or throws.
            Arrays.fill(rawPayload, (byte) 0);
        }
        // The authorization basis selects the company (paid) path or the guest path; any other
        // basis is rejected.
        boolean paid = "COMPANY_MEMBER_EXISTING_ACCESS".equals(
                WindowsManualPreauthWire63.text(authorization, "authorizationBasis"));
        if (!paid && !"GUEST_ENROLLMENT_ONLY".equals(
                WindowsManualPreauthWire63.text(authorization, "authorizationBasis"))) {
            throw WindowsManualPreauthWire63.held();
        }
        HashSet<String> allowed = new HashSet<>(Arrays.asList(ORIGINAL));
        allowed.addAll(Arrays.asList(EXTRA));
        if (paid) allowed.add("companyLicenseReservation");
        // The payload key set must match exactly, with no extra or missing keys. The size test, 51
        // for company and 50 for guest, also catches a repeated or lost name in the key arrays.
        if (!payload.keySet().equals(allowed) || allowed.size()!=(paid?51:50)) {
            throw WindowsManualPreauthWire63.held();
        }
        WindowsManualPreauthWire63.one(payload);
        for (String key : ORIGINAL) {
            if ("protocol".equals(key) || "leaseProtocol".equals(key)
                    || "approvedAt".equals(key)) {
                if (WindowsManualPreauthWire63.number(payload, key)
                        != WindowsManualPreauthWire63.number(authorization, key)) {
                    throw WindowsManualPreauthWire63.held();
                }
            } else if (!(payload.get(key) instanceof String)
                    || !Objects.equals(payload.get(key), authorization.get(key))) {
                throw WindowsManualPreauthWire63.held();
            }
        }
        // These claims are fixed. permissions must be a list of exactly VIEW then REMOTE_CONTROL,
        // because List.equals depends on order.
        if (!"FSMANUALLEASE".equals(WindowsManualPreauthWire63.text(payload, "type"))
                || !"front-support-control-plane".equals(WindowsManualPreauthWire63.text(payload,
                "issuer"))
                || !"front-support-manual-active63".equals(WindowsManualPreauthWire63.text(payload,
                "audience"))
                || !(paid ? "MANUAL_COMPANY_ACTIVE" : "MANUAL_GUEST_ACTIVE")
                .equals(WindowsManualPreauthWire63.text(payload, "purpose"))
                || !(paid ? "CURRENT_COMPANY_RESERVED" : "GUEST_ENROLLMENT_ONLY")
                .equals(WindowsManualPreauthWire63.text(payload, "licenseBasis"))
                || !List.of("VIEW", "REMOTE_CONTROL").equals(payload.get("permissions"))
                || WindowsManualPreauthWire63.number(payload, "leaseProtocol") != 1) {
            throw WindowsManualPreauthWire63.held();
        }
        // admissionExpiresAt must lie in 1 to 2^53-1 and equal the caller's value exactly.
        long admissionExpires = positive(payload, "admissionExpiresAt");
        if (admissionExpires != admissionExpiresAt) {
            throw WindowsManualPreauthWire63.held();
        }
        for (String key : new String[]{
                "authorizationId","capabilityHash","controllerProofHash","guardId",
                "guardEpoch","leaseId","leaseEpoch"
        }) {
            // Binds the lease to the frame; equal values that are not strings, including two
            // missing values, are still rejected.
            if (!Objects.equals(payload.get(key), frame.get(key))
                    || !(payload.get(key) instanceof String)) {
                throw WindowsManualPreauthWire63.held();
            }
        }
        for (String key : new String[]{
                "challengeId","requestId","accountId","installationId","approvalId",
                "passwordReceiptId","allowReceiptId","captureReceiptId","authorizationId",
                "guardId","leaseId"
        }) {
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(payload, key));
        }
        // Hash and nonce fields are checked by encoded with length 32, and sessionId below with
        // length 16.
        for (String key : new String[]{
                "openDigest","answerDigest","hostIdentityKeyHash","hostCredentialHash",
                "browserSessionHash","installationKeyHash","controllerKeyHash",
                "controllerTransportKeyHash","hostNonce","hostTransportKeyHash",
                "descriptionHash","captureScopeHash","capabilityHash","controllerProofHash"
        }) {
            WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(payload, key), 32);
        }
        WindowsManualPreauthWire63.encoded(WindowsManualPreauthWire63.text(payload, "sessionId"),
                16);
        WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(payload,
                "authorizationVersion"), false);
        WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(payload,
                "browserMfaRevision"), true);
        // deviceId must be exactly nine digits, and hostInstanceId 8 to 96 characters from a small
        // set.
        if (!WindowsManualPreauthWire63.text(payload, "deviceId").matches("[0-9]{9}")
                || !WindowsManualPreauthWire63.text(payload, "hostInstanceId")
                .matches("[A-Za-z0-9._-]{8,96}")) {
            throw WindowsManualPreauthWire63.held();
        }
        if (paid) {
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(payload,
                    "companyId"));
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(payload,
                    "assignmentRevision"));
            WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(payload,
                    "assignmentSequence"), false);
        } else if (!WindowsManualPreauthWire63.text(payload, "companyId").isEmpty()
                || !WindowsManualPreauthWire63.text(payload, "assignmentRevision").isEmpty()
                || !"0".equals(WindowsManualPreauthWire63.text(payload, "assignmentSequence"))) {
            throw WindowsManualPreauthWire63.held();
        }
        // leaseEpoch arrives as a decimal string and must equal expectedEpoch.
        long leaseEpoch = WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(
                payload, "leaseEpoch"), false);
        WindowsManualPreauthWire63.decimal(WindowsManualPreauthWire63.text(payload,
                "guardEpoch"), false);
        String selectedLeaseId = WindowsManualPreauthWire63.text(payload, "leaseId");
        // A null expected lease id accepts any lease id.
        if (leaseEpoch != expectedEpoch
                || expectedLeaseId != null && !selectedLeaseId.equals(expectedLeaseId)) {
            throw WindowsManualPreauthWire63.held();
        }
        long issuedAt = positive(payload, "issuedAt");
        long expiresAt = positive(payload, "expiresAt");
        // issuedAt must fall within one second of the origin-to-received window, and the lifetime
        // must be 1 to 15000 ms and still open at receipt. For example, with originWall 10_000,
        // receivedWall 10_500 and issuedAt 10_200, expiresAt 25_000 passes with a lifetime of
        // 14_800, while 25_300 gives 15_100 and is rejected. Both clocks must also not run
        // backwards between origin and receipt.
        if (issuedAt > receivedWallMillis + 1_000L
                || issuedAt < originWallMillis - 1_000L
                || expiresAt <= issuedAt || expiresAt - issuedAt > 15_000L
                || expiresAt <= receivedWallMillis
                || receivedElapsedNanos - originElapsedNanos < 0L
                || receivedWallMillis < originWallMillis) {
            throw WindowsManualPreauthWire63.held();
        }
        // These payload values were already checked as strings, so get is non-null and equals
        // compares them to the response's copies.
        for (String key : new String[]{"sessionId","leaseId","leaseEpoch"}) {
            if (!payload.get(key).equals(response.get(key))) {
                throw WindowsManualPreauthWire63.held();
            }
        }
        if (WindowsManualPreauthWire63.number(response, "expiresAt") != expiresAt) {
            throw WindowsManualPreauthWire63.held();
        }
        // The nested security lease must have its exact key set, its own purpose, and an id equal
        // to the selected lease id.
        Map<String, Object> lease = WindowsManualPreauthWire63.map(payload.get(
                "manualSecurityLease"));
        WindowsManualPreauthWire63.exact(lease, SECURITY);
        WindowsManualPreauthWire63.one(lease);
        if (!"MANUAL_ACTIVE_SECURITY_LEASE".equals(WindowsManualPreauthWire63.text(lease,
                "purpose"))
                || !selectedLeaseId.equals(WindowsManualPreauthWire63.text(lease, "id"))) {
            throw WindowsManualPreauthWire63.held();
        }
        for (String key : new String[]{
                "sessionId","accountId","deviceId","controllerKeyHash","hostNonce",
                "authorizationVersion","authorizationBasis","leaseEpoch","expiresAt"
        }) {
            // Each of these nine fields must be identical in the payload and the security lease.
            if (!Objects.equals(payload.get(key), lease.get(key))) {
                throw WindowsManualPreauthWire63.held();
            }
        }
        if (paid) {
            Map<String, Object> paidLease = WindowsManualPreauthWire63.map(payload.get(
                    "companyLicenseReservation"));
            WindowsManualPreauthWire63.exact(paidLease, PAID);
            WindowsManualPreauthWire63.one(paidLease);
            WindowsManualPreauthWire63.uuid(WindowsManualPreauthWire63.text(paidLease, "id"));
            // A company lease needs a reservation id from the caller that matches the UUID in the
            // reservation.
            if (reservationId == null
                    || !reservationId.equals(WindowsManualPreauthWire63.text(paidLease, "id"))) {
                throw WindowsManualPreauthWire63.held();
            }
            for (String key : new String[]{
                    "companyId","deviceId","controllerKeyHash","hostNonce"
            }) {
                if (!Objects.equals(payload.get(key), paidLease.get(key))) {
                    throw WindowsManualPreauthWire63.held();
                }
            }
            long leaseExpires = positive(paidLease, "expiresAt");
            // The reservation must outlive the lease but end no more than 120 s after issuedAt.
            // For example, with issuedAt 1_000_000 and expiresAt 1_014_000, the reservation expiry
            // must fall between 1_014_000 and 1_120_000.
            if (leaseExpires < expiresAt || leaseExpires > issuedAt + 120_000L) {
                throw WindowsManualPreauthWire63.held();
            }
        } else if (reservationId != null) {
            throw WindowsManualPreauthWire63.held();
        }
        // keyId picks the pinned key, and an id that is not pinned is rejected.
        PublicKey key = trust.keys.get(WindowsManualPreauthWire63.text(payload, "keyId"));
        if (key == null) throw WindowsManualPreauthWire63.held();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signed message is the ASCII prefix, a newline and the payload segment as received.
        // Because decode accepts only canonical unpadded base64url, each payload has a single
        // signed text form.
        verifier.update(("FRONT-SUPPORT-MANUAL-ACTIVE-LEASE/1\n" + parts[1])
                .getBytes(StandardCharsets.US_ASCII));
        // der checks that the signature is a strict minimal DER encoding before Signature.verify
        // receives it.
        if (!verifier.verify(der(parts[2]))) throw WindowsManualPreauthWire63.held();
        return new Verified(compact, selectedLeaseId, leaseEpoch, issuedAt, expiresAt,
                originElapsedNanos, originWallMillis, receivedElapsedNanos,
                receivedWallMillis);
    }

    /**
     * Holds the accepted lease with its clock readings. lastElapsed and lastWall record the latest
     * readings accepted, failure stores the first rejection, and closed is set by close.
     */
    static final class Verified implements AutoCloseable {
        private final String compact;
        private final String id;
        private final long epoch;
        private final long issued;
        private final long expires;
        private final long originElapsed;
        private final long originWall;
        private final long receivedElapsed;
        private final long receivedWall;
        private long lastElapsed;
        private long lastWall;
        private IOException failure;
        private boolean closed;

        /**
         * The constructor runs one remaining check at the receipt readings, so a lease with no
         * time left fails here and no Verified is created.
         */
        private Verified(
                String compact,
                String id,
                long epoch,
                long issued,
                long expires,
                long originElapsed,
                long originWall,
                long receivedElapsed,
                long receivedWall
        ) throws IOException {
            this.compact = compact;
            this.id = id;
            this.epoch = epoch;
            this.issued = issued;
            this.expires = expires;
            this.originElapsed = originElapsed;
            this.originWall = originWall;
            this.receivedElapsed = receivedElapsed;
            this.receivedWall = receivedWall;
            this.lastElapsed = receivedElapsed;
            this.lastWall = receivedWall;
            remaining(receivedElapsed, receivedWall, receivedElapsed);
        }

        synchronized long remainingNow() throws IOException {
            // nanoTime is read before and after the wall clock, so remaining can require the wall
            // reading to sit between the two elapsed readings; synchronized serializes updates of
            // the last readings.
            return remaining(System.nanoTime(), System.currentTimeMillis(), System.nanoTime());
        }

        // Elapsed values are nanoTime readings; the remaining time is returned in milliseconds.
        private long remaining(long observedElapsed, long observedWall, long completedElapsed)
                throws IOException {
            // Failures stick: after any rejection, every later call rethrows the same exception,
            // even if the clocks recover.
            if (failure != null) throw failure;
            try {
                // Rejects the call if the handle is closed, if either clock has gone back since
                // the last accepted call, or if the elapsed readings are out of order.
                if (closed || observedElapsed-lastElapsed < 0L
                        || completedElapsed-observedElapsed < 0L
                        || observedWall < lastWall
                        || completedElapsed-originElapsed < 0L
                        || completedElapsed-receivedElapsed < 0L) {
                    throw WindowsManualPreauthWire63.held();
                }
                // Both TTLs are capped at 15000 ms; subtractExact overflow becomes an
                // ArithmeticException, which the catch below turns into a stored held failure.
                long originTtl = Math.min(15_000L, Math.subtractExact(expires, originWall));
                long receivedTtl = Math.min(
                        15_000L,
                        Math.subtractExact(expires, receivedWall)
                );
                long wall = Math.subtractExact(expires, observedWall);
                long originSpent = (completedElapsed-originElapsed)/1_000_000L;
                long receivedSpent = (completedElapsed-receivedElapsed)/1_000_000L;
                // For example, with expires 25_000, originWall 10_000, receivedWall 10_500 and
                // observedWall 12_000, and 2_100 ms and 1_500 ms elapsed since origin and receipt,
                // the three values are 13_000, 15_000-2_100 = 12_900 and 14_500-1_500 = 13_000, so
                // 12_900 is returned.
                long result = Math.min(
                        wall,
                        Math.min(
                                originTtl-originSpent,
                                receivedTtl-receivedSpent
                        )
                );
                // Less than one millisecond left counts as expired.
                if (result < 1L) throw WindowsManualPreauthWire63.held();
                // The last readings only advance after a successful check.
                lastElapsed = completedElapsed;
                lastWall = observedWall;
                return result;
            } catch (IOException rejected) {
                failure = rejected;
                throw rejected;
            } catch (ArithmeticException ignored) {
                failure = WindowsManualPreauthWire63.held();
                throw failure;
            }
        }

        /**
         * These accessors do not look at closed or failure, so callers need remainingNow to
         * confirm the lease is still live.
         */
        String id63(){return id;}
        long epoch63(){return epoch;}
        long issuedAt63(){return issued;}
        long expiresAt63(){return expires;}

        /**
         * After close, the next remaining call rejects and stores that failure.
         */
        @Override
        public synchronized void close() {
            closed = true;
        }

        /**
         * The string form includes neither the compact lease nor the ids.
         */
        @Override
        public String toString() {
            return "VerifiedActiveLease63[metadata-private-guard-required,no-Ready]";
        }
    }

    private static long positive(Map<String, Object> value, String key) throws IOException {
        long parsed = WindowsManualPreauthWire63.number(value, key);
        // Values must lie in 1 to 2^53-1, the largest integer a JSON double holds exactly.
        if (parsed < 1 || parsed>9_007_199_254_740_991L) {
            throw WindowsManualPreauthWire63.held();
        }
        return parsed;
    }

    private static String strictText(byte[] value) throws Exception {
        // REPORT makes bad UTF-8 throw instead of being silently replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value))
                .toString();
    }

    /**
     * Re-encoding without padding and comparing rejects padding and non-canonical trailing bits.
     * For example, "QQ==" and "QR" both decode to 0x41 but re-encode as "QQ".
     */
    private static byte[] decode(String value, int minimum, int maximum) throws IOException {
        try {
            byte[] out = Base64.getUrlDecoder().decode(value);
            if (out.length<minimum || out.length>maximum || !Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(out)
                    .equals(value)) {
                throw WindowsManualPreauthWire63.held();
            }
            return out;
        } catch (IllegalArgumentException rejected) {
            throw WindowsManualPreauthWire63.held();
        }
    }

    private static PublicKey key(String value) throws Exception {
        // The key must decode to exactly 91 bytes and also pass the publicKey check.
        byte[] encoded = decode(value, 91, 91);
        WindowsManualPreauthWire63.publicKey(value);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(encoded));
        // The key must re-encode to the same bytes, so other encodings of the same key are
        // rejected.
        if (!Arrays.equals(encoded, key.getEncoded())) {
            throw WindowsManualPreauthWire63.held();
        }
        return key;
    }

    // Accepts only a minimal DER SEQUENCE of two positive INTEGERs (ECDSA r and s).
    private static byte[] der(String value) throws IOException {
        // The signature must be 8 to 72 bytes, with a SEQUENCE tag and a single-byte length equal
        // to the rest.
        byte[] signature = decode(value, 8, 72);
        if (signature[0]!=0x30 || (signature[1]&0xff)!=signature.length-2) {
            throw WindowsManualPreauthWire63.held();
        }
        int offset = 2;
        for (int item = 0; item<2; item++) {
            // Each of the two items must start with an INTEGER tag and a length byte inside the
            // buffer.
            if (offset+2>signature.length || signature[offset++]!=0x02) {
                throw WindowsManualPreauthWire63.held();
            }
            int length = signature[offset++]&0xff;
            // Lengths run from 1 to 33, and the high bit must be clear so the value is positive. A
            // leading zero is allowed only when the next byte has its high bit set, so 00 80 is
            // accepted and 00 7F is rejected.
            if (length<1 || length>33 || offset+length>signature.length
                    || (signature[offset]&0x80)!=0
                    || length==33 && signature[offset]!=0
                    || length>1 && signature[offset]==0 && (signature[offset+1]&0x80)==0) {
                throw WindowsManualPreauthWire63.held();
            }
            // A value of zero is rejected.
            if (new BigInteger(1, Arrays.copyOfRange(
                    signature, offset, offset+length)).signum()==0) {
                throw WindowsManualPreauthWire63.held();
            }
            offset += length;
        }
        // Trailing bytes after the two integers are rejected.
        if (offset!=signature.length) throw WindowsManualPreauthWire63.held();
        return signature;
    }
}
