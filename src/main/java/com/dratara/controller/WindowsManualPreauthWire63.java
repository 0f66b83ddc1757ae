/*
 * Parses and checks the manual browser preauthorization messages before any remote session is set
 * up, rejecting every mismatch with the same IOException from held(). An offer message holds at
 * most one entry, and its challenge must match a fixed key set. The challenge must also agree with
 * locally stored host identity or assignment data, fall inside a 60-second validity window, and be
 * bound by hashes to the controller transport key and the WebRTC offer SDP. Company-member offers
 * go through validateChallenge, while guest offers inline the same checks with empty company
 * fields. requireAnswerReceipt and remainingBudget check the later answer phase against values
 * kept from the offer.
 */
package com.dratara.controller;

import com.dratara.p2p.WebRtcDataDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class WindowsManualPreauthWire63 {
    /**
     * Upper bound, in chars, on any string read through text(); longer values are rejected.
     */
    static final int LIMIT = 64 * 1024;
    /**
     * Field order used by canonical() for the open challenge; every one of these must be a
     * printable-ASCII String, Long or Integer.
     */
    static final String[] OPEN = {"protocol","purpose","challengeId","nonce","punchToken","requestId","accountId","browserSessionHash","browserMfaRevision","installationId","installationKeyHash","deviceId","authorizationBasis","hostIdentityKeyHash","hostCredentialHash","authorizationVersion","companyId","assignmentRevision","assignmentSequence","controllerKeyHash","controllerTransportKeyHash","offerHash","issuedAt","expiresAt"};
    static final String[] ANSWER = {"protocol","purpose","challengeId","requestId","sessionId","openDigest","deviceId","authorizationBasis","hostIdentityKeyHash","hostCredentialHash","authorizationVersion","hostInstanceId","hostNonce","offerHash","hostTransportKeyHash","answerHash","descriptionHash","expiresAt"};
    private WindowsManualPreauthWire63() { }

    /**
     * Result of a checked offer: the session id, the challenge map, the offer SDP, the controller
     * transport key text, and the challenge's expiresAt.
     */
    record Offer(String session, Map<String, Object> challenge, String sdp, String controllerTransport, long expiresAt) { }

    /**
     * Returns null when the wire carries an empty offers list, so callers must treat null as "no
     * offer yet" rather than failure.
     */
    static Offer parseOffer(
        final Map<String, Object> wire,
        final Map<String, Object> stored,
        final long now
    ) throws Exception {
        exact(wire, "protocol", "offers");
        one(wire);
        // The pattern match both type-checks offers and binds it; a non-list or a list of two or
        // more entries fails.
        if (!(wire.get("offers") instanceof java.util.List<?> offers) || offers.size() > 1) throw held();
        if (offers.isEmpty()) return null;
        final var entry = map(offers.get(0));
        exact(
            entry,
            "protocol",
            "sessionId",
            "challenge",
            "webrtc",
            "controllerTransportPublicKey"
        );
        one(entry);
        // A session id must decode to exactly 16 bytes, which is 22 unpadded base64url chars.
        final var session = encoded(text(entry, "sessionId"), 16);
        final var challenge = map(entry.get("challenge"));
        // Challenge checks run before the key and SDP checks, so a stale or mismatched challenge
        // fails without parsing the EC key or SDP.
        validateChallenge(challenge, stored, now);
        final var controllerKey = publicKey(text(entry, "controllerTransportPublicKey"));
        // Binds the supplied transport key to the challenge: SHA-256 of the decoded X.509 bytes
        // must equal controllerTransportKeyHash.
        if (!hash(Base64.getUrlDecoder().decode(controllerKey))
            .equals(text(challenge, "controllerTransportKeyHash"))) throw held();
        final var webrtc = map(entry.get("webrtc"));
        exact(webrtc, "type", "sdp");
        if (!"offer".equals(text(webrtc, "type"))) throw held();
        final var sdp = text(webrtc, "sdp");
        // The second argument marks the SDP as an offer; the framed hash below is checked only
        // after this structural check passes.
        WebRtcDataDescription.require(sdp, true);
        // The SDP is hashed with the offer label and the "offer" type tag, so the same SDP framed
        // as an answer yields a different hash.
        if (!framed("FRONT-SUPPORT-MANUAL-OFFER/1", "offer", sdp)
            .equals(text(challenge, "offerHash"))) throw held();
        return new Offer(session, challenge, sdp, controllerKey, number(challenge, "expiresAt"));
    }

    /**
     * Same envelope and binding rules as parseOffer, but for a guest host with no company
     * assignment, matched against the host identity map instead of stored assignment data.
     */
    static Offer parseGuestOffer63(
        final Map<String, Object> wire,
        final Map<String, Object> identity,
        final long now
    ) throws Exception {
        exact(wire, "protocol", "offers");
        one(wire);
        if (!(wire.get("offers") instanceof java.util.List<?> offers) || offers.size() > 1) throw held();
        if (offers.isEmpty()) return null;
        final var entry = map(offers.get(0));
        exact(
            entry,
            "protocol",
            "sessionId",
            "challenge",
            "webrtc",
            "controllerTransportPublicKey"
        );
        one(entry);
        final var session = encoded(text(entry, "sessionId"), 16);
        final var challenge = map(entry.get("challenge"));
        // Exact key-set match: every OPEN field plus hostPublicKey and requestedPermissions, with
        // no extras or omissions.
        final var keys = new HashSet<>(Arrays.asList(OPEN));
        keys.add("hostPublicKey");
        keys.add("requestedPermissions");
        if (!challenge.keySet().equals(keys)) throw held();
        one(challenge);
        // Guest challenges must name the guest basis and carry empty companyId and
        // assignmentRevision with sequence "0"; requestedPermissions must be that exact
        // two-element list in that order.
        if (!"MANUAL_BROWSER_OPEN".equals(text(challenge, "purpose"))
            || !"GUEST_ENROLLMENT_ONLY".equals(text(challenge, "authorizationBasis"))
            || !List.of("VIEW", "REMOTE_CONTROL")
                .equals(challenge.get("requestedPermissions"))
            || !"".equals(text(challenge, "companyId"))
            || !"".equals(text(challenge, "assignmentRevision"))
            || !"0".equals(text(challenge, "assignmentSequence"))) throw held();
        for (final var field : new String[] {"challengeId", "requestId", "accountId", "installationId"}) {
            uuid(text(challenge, field));
        }
        for (final var field : new String[] {
            "nonce",
            "punchToken",
            "browserSessionHash",
            "installationKeyHash",
            "hostIdentityKeyHash",
            "hostCredentialHash",
            "controllerKeyHash",
            "controllerTransportKeyHash",
            "offerHash"
        }) encoded(text(challenge, field), 32);
        // Device ids are exactly nine ASCII digits, so "12345678" or "1234567890" fail.
        if (!text(challenge, "deviceId").matches("[0-9]{9}")) throw held();
        // browserMfaRevision may be 0, while authorizationVersion must be at least 1.
        decimal(text(challenge, "browserMfaRevision"), true);
        decimal(text(challenge, "authorizationVersion"), false);
        // The identity must also have no company or head revision and a head sequence of "0", so a
        // company-bound host cannot accept a guest challenge.
        if (!text(identity, "deviceId").equals(text(challenge, "deviceId"))
            || !text(identity, "identityKeyHash").equals(text(challenge, "hostIdentityKeyHash"))
            || !text(identity, "credentialHash").equals(text(challenge, "hostCredentialHash"))
            || !"".equals(text(identity, "companyId"))
            || !"".equals(text(identity, "headRevision"))
            || !"0".equals(text(identity, "headSequence"))
            || number(identity, "authorizationVersion")
                != decimal(text(challenge, "authorizationVersion"), false)) throw held();
        // hostPublicKey must be a P-256 key whose SHA-256 matches hostIdentityKeyHash, tying the
        // challenge to the expected host key.
        if (!hash(Base64.getUrlDecoder().decode(publicKey(text(challenge, "hostPublicKey"))))
            .equals(text(challenge, "hostIdentityKeyHash"))) throw held();
        final var issuedAt = number(challenge, "issuedAt");
        final var expiresAt = number(challenge, "expiresAt");
        // Example: now=100000, issuedAt=70000, expiresAt=120000 passes (lifetime 50000, age
        // 30000); issuedAt=30000 fails because now-issuedAt is 70000.
        if (now < 1
            || issuedAt <= 0
            || issuedAt > now
            || expiresAt <= now
            || expiresAt <= issuedAt
            || expiresAt - issuedAt > 60_000
            || now - issuedAt > 60_000) throw held();
        // The returned string is not kept here; the call makes the challenge fail unless every
        // OPEN field is a String, Long or Integer of printable ASCII.
        canonical("FRONT-SUPPORT-MANUAL-PREAUTH-OPEN/1", challenge, OPEN);
        final var controllerKey = publicKey(text(entry, "controllerTransportPublicKey"));
        if (!hash(Base64.getUrlDecoder().decode(controllerKey))
            .equals(text(challenge, "controllerTransportKeyHash"))) throw held();
        final var webrtc = map(entry.get("webrtc"));
        exact(webrtc, "type", "sdp");
        if (!"offer".equals(text(webrtc, "type"))) throw held();
        final var sdp = text(webrtc, "sdp");
        WebRtcDataDescription.require(sdp, true);
        if (!framed("FRONT-SUPPORT-MANUAL-OFFER/1", "offer", sdp)
            .equals(text(challenge, "offerHash"))) throw held();
        // The challenge is copied into a fresh insertion-ordered map and wrapped read-only before
        // it goes into the Offer.
        return new Offer(
            session,
            java.util.Collections.unmodifiableMap(new LinkedHashMap<>(challenge)),
            sdp,
            controllerKey,
            expiresAt
        );
    }

    /**
     * Checks a company-member challenge against the stored assignment head; any failure throws
     * held().
     */
    static void validateChallenge(
        final Map<String, Object> challenge,
        final Map<String, Object> stored,
        final long now
    ) throws Exception {
        final var keys = new HashSet<>(Arrays.asList(OPEN));
        keys.add("hostPublicKey");
        keys.add("requestedPermissions");
        if (!challenge.keySet().equals(keys)) throw held();
        one(challenge);
        // Here the basis must be COMPANY_MEMBER_EXISTING_ACCESS, which the guest path rejects.
        if (!"MANUAL_BROWSER_OPEN".equals(text(challenge, "purpose"))
            || !"COMPANY_MEMBER_EXISTING_ACCESS".equals(text(challenge, "authorizationBasis"))
            || !List.of("VIEW", "REMOTE_CONTROL")
                .equals(challenge.get("requestedPermissions"))) throw held();
        // Unlike the guest path, companyId and assignmentRevision must be canonical UUIDs.
        for (final var field : new String[] {
            "challengeId",
            "requestId",
            "accountId",
            "installationId",
            "companyId",
            "assignmentRevision"
        }) uuid(text(challenge, field));
        for (final var field : new String[] {
            "nonce",
            "punchToken",
            "browserSessionHash",
            "installationKeyHash",
            "hostIdentityKeyHash",
            "hostCredentialHash",
            "controllerKeyHash",
            "controllerTransportKeyHash",
            "offerHash"
        }) encoded(text(challenge, field), 32);
        if (!text(challenge, "deviceId").matches("[0-9]{9}")) throw held();
        decimal(text(challenge, "browserMfaRevision"), true);
        decimal(text(challenge, "authorizationVersion"), false);
        decimal(text(challenge, "assignmentSequence"), false);
        // Each value in stored is compared as text, apart from authorizationVersion, which is a
        // stored number compared with the parsed decimal; a missing or non-String entry in stored
        // also throws held().
        if (!text(stored, "deviceId").equals(text(challenge, "deviceId"))
            || !text(stored, "identityKeyHash").equals(text(challenge, "hostIdentityKeyHash"))
            || !text(stored, "credentialHash").equals(text(challenge, "hostCredentialHash"))
            || !text(stored, "companyId").equals(text(challenge, "companyId"))
            || !text(stored, "headRevision").equals(text(challenge, "assignmentRevision"))
            || !text(stored, "headSequence").equals(text(challenge, "assignmentSequence"))
            || number(stored, "authorizationVersion")
                != decimal(text(challenge, "authorizationVersion"), false)) throw held();
        if (!hash(Base64.getUrlDecoder().decode(publicKey(text(challenge, "hostPublicKey"))))
            .equals(text(challenge, "hostIdentityKeyHash"))) throw held();
        final var issuedAt = number(challenge, "issuedAt");
        final var expiresAt = number(challenge, "expiresAt");
        if (now < 1
            || issuedAt <= 0
            || issuedAt > now
            || expiresAt <= now
            || expiresAt <= issuedAt
            || expiresAt - issuedAt > 60_000
            || now - issuedAt > 60_000) throw held();
        canonical("FRONT-SUPPORT-MANUAL-PREAUTH-OPEN/1", challenge, OPEN);
    }

    /**
     * Every expected value must match the receipt exactly; the receipt must carry exactly these
     * ten keys, with protocol 1.
     */
    static void requireAnswerReceipt(
        final Map<String, Object> receipt,
        final Map<String, Object> binding,
        final String proof,
        final String hostTransportKey,
        final String answerSdp,
        final String session,
        final String requestId,
        final long expiresAt
    ) throws Exception {
        exact(
            receipt,
            "protocol",
            "requestId",
            "sessionId",
            "phase",
            "webrtc",
            "hostTransportPublicKey",
            "answerBinding",
            "answerProof",
            "expiresAt"
        );
        one(receipt);
        // Map equality ignores key order, so answerBinding and webrtc match on content alone;
        // webrtc must hold exactly type "answer" and the given SDP.
        if (!session.equals(receipt.get("sessionId"))
            || !requestId.equals(receipt.get("requestId"))
            || !"PREAUTH_ANSWERED".equals(receipt.get("phase"))
            || number(receipt, "expiresAt") != expiresAt
            || !proof.equals(receipt.get("answerProof"))
            || !binding.equals(map(receipt.get("answerBinding")))
            || !hostTransportKey.equals(receipt.get("hostTransportPublicKey"))
            || !Map.of("type", "answer", "sdp", answerSdp)
                .equals(map(receipt.get("webrtc")))) throw held();
    }

    /**
     * Both millisecond differences use exact subtraction, so an overflowing input ends in held()
     * rather than a wrapped value.
     */
    static long remainingBudget(
        final long now,
        final long startedAt,
        final long startedNanos,
        final long expiresAt,
        final long nowNanos
    ) throws IOException {
        final long ageMillis;
        final long expiryRemainingMillis;
        try {
            ageMillis = Math.subtractExact(now, startedAt);
            expiryRemainingMillis = Math.subtractExact(now, expiresAt);
        } catch (ArithmeticException exception) {
            throw held();
        }
        // Nanosecond readings are only meaningful as a difference, so wraparound subtraction is
        // used; a negative elapsed time fails below.
        final long elapsedNanos = nowNanos - startedNanos;
        // The multiplications run only after ageMillis is known to be 1..60000, so
        // ageMillis*1_000_000 is at most 6e10 and cannot overflow.
        if (ageMillis < 1
            || ageMillis > 60_000
            || expiryRemainingMillis < 1
            || elapsedNanos < 0
            || elapsedNanos >= ageMillis * 1_000_000L) throw held();
        final long clockRemainingMillis = (ageMillis * 1_000_000L - elapsedNanos) / 1_000_000L;
        if (clockRemainingMillis < 1) throw held();
        // The smaller of the two computed budgets is returned.
        return Math.min(expiryRemainingMillis, clockRemainingMillis);
    }

    /**
     * Produces a read-only copy with String keys and no null values; a non-map, a non-String key
     * or a null value fails.
     */
    static Map<String, Object> map(final Object value) throws IOException {
        if (!(value instanceof Map<?, ?> source)) throw held();
        final LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        for (final var entry : source.entrySet()) {
            if (!(entry.getKey() instanceof String key) || entry.getValue() == null) throw held();
            copy.put(key, entry.getValue());
        }
        return java.util.Collections.unmodifiableMap(copy);
    }

    /**
     * Compares key sets only; values and their order are not checked.
     */
    static void exact(final Map<String, Object> value, final String... keys) throws IOException {
        if (!value.keySet().equals(new HashSet<>(Arrays.asList(keys)))) throw held();
    }

    /**
     * Rejects absent or non-String values, strings over LIMIT chars, and any embedded NUL.
     */
    static String text(final Map<String, Object> value, final String key) throws IOException {
        if (!(value.get(key) instanceof String text)
            || text.length() > LIMIT
            || text.indexOf('\0') >= 0) throw held();
        return text;
    }

    /**
     * Only Long and Integer count; Double, BigInteger or numeric strings fail even when the value
     * is whole.
     */
    static long number(final Map<String, Object> value, final String key) throws IOException {
        final var number = value.get(key);
        if (!(number instanceof Long) && !(number instanceof Integer)) throw held();
        return ((Number) number).longValue();
    }

    /**
     * Every checked map must carry protocol as the integer 1.
     */
    static void one(final Map<String, Object> value) throws IOException {
        if (number(value, "protocol") != 1) throw held();
    }

    /**
     * Requires the canonical lowercase form: UUID.toString round-trips, so an upper-case id or
     * "1-1-1-1-1" parses but fails the comparison.
     */
    static String uuid(final String text) throws IOException {
        try {
            if (!UUID.fromString(text).toString().equals(text)) throw held();
            return text;
        } catch (final IllegalArgumentException ignored) {
            throw held();
        }
    }

    /**
     * The round-trip rejects "+5", "007" and "-0"; zero=true allows 0, otherwise the minimum is 1.
     */
    static long decimal(final String text, final boolean zero) throws IOException {
        try {
            final var value = Long.parseLong(text);
            if (value < (zero ? 0 : 1) || !Long.toString(value).equals(text)) throw held();
            return value;
        } catch (final NumberFormatException ignored) {
            throw held();
        }
    }

    /**
     * Requires unpadded canonical base64url of exactly the given byte count; 32 bytes must be 43
     * chars, and a padded "==" form decodes but fails re-encoding.
     */
    static String encoded(final String text, final int bytes) throws IOException {
        try {
            final var raw = Base64.getUrlDecoder().decode(text);
            if (raw.length != bytes
                || !Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(text)) throw held();
            return text;
        } catch (final IllegalArgumentException ignored) {
            throw held();
        }
    }

    /**
     * Accepts only canonical unpadded base64url of an X.509-encoded EC public key on P-256,
     * returning the input text unchanged.
     */
    static String publicKey(final String text) throws Exception {
        final var raw = Base64.getUrlDecoder().decode(text);
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(text)) throw held();
        // generatePublic throws for bytes that are not a valid EC key, so the instanceof branch
        // sees only parsed EC keys.
        if (KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(raw))
            instanceof ECPublicKey key) {
            final var parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            final var expected = parameters.getParameterSpec(ECParameterSpec.class);
            final var actual = key.getParams();
            // Curve, generator, order and cofactor are each compared with the JDK's secp256r1
            // parameters, so keys on any other curve are rejected.
            if (!actual.getCurve().equals(expected.getCurve())
                || !actual.getGenerator().equals(expected.getGenerator())
                || !actual.getOrder().equals(expected.getOrder())
                || actual.getCofactor() != expected.getCofactor()) throw held();
            return text;
        }
        throw held();
    }

    /**
     * SHA-256 digest as unpadded base64url, always 43 chars.
     */
    static String hash(final byte[] value) throws Exception {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Joins the prefix and each listed field, newline-separated, in the order of keys; missing
     * fields, other types or chars outside space..tilde fail.
     */
    static String canonical(
        final String prefix,
        final Map<String, Object> value,
        final String[] keys
    ) throws IOException {
        final var result = new StringBuilder(prefix);
        for (final var key : keys) {
            final var next = value.get(key);
            if (!(next instanceof String) && !(next instanceof Long) && !(next instanceof Integer))
                throw held();
            final var text = next.toString();
            for (var index = 0; index < text.length(); index++) {
                final var character = text.charAt(index);
                // Newlines are excluded by this range, so a field cannot forge an extra line in
                // the joined string.
                if (character < ' ' || character > '~') throw held();
            }
            result.append('\n').append(text);
        }
        return result.toString();
    }

    /**
     * Hashes the ASCII label, a zero byte, then each value as a 4-byte big-endian length and its
     * UTF-8 bytes; label "L" with value "ab" frames as 'L',0,0,0,0,2,'a','b'.
     */
    static String framed(final String label, final String... values) throws Exception {
        final var output = new ByteArrayOutputStream();
        output.write(label.getBytes(StandardCharsets.US_ASCII));
        output.write(0);
        for (final var value : values) {
            for (var index = 0; index < value.length(); index++) {
                final var character = value.charAt(index);
                // Unpaired surrogates fail, because getBytes would otherwise replace them and two
                // different strings could hash alike.
                if (Character.isHighSurrogate(character)) {
                    index++;
                    if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index)))
                        throw held();
                } else if (Character.isLowSurrogate(character)) {
                    throw held();
                }
            }
            final var raw = value.getBytes(StandardCharsets.UTF_8);
            // ByteBuffer defaults to big-endian, so the length prefix is in network order.
            output.write(ByteBuffer.allocate(4)
                .putInt(raw.length).array());
            output.write(raw);
        }
        return hash(output.toByteArray());
    }

    /**
     * Every rejection uses one message, so callers cannot tell which check failed.
     */
    static IOException held() {
        return new IOException("The original manual preauthorization is unavailable; no remote control was authorized");
    }
}
