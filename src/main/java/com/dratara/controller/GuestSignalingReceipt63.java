/*
 * Checks attended guest signaling snapshots and raises IOException on the first rule broken.
 * requireCreated checks a snapshot returned at creation: 9-digit device id, canonical session and
 * token values, status WAITING_FOR_HOST or ANSWERED, no host data yet and an expiry after now.
 * requireObserved re-checks that created snapshot and compares a later snapshot against it.
 * Session, device and expiry must match, tokens must be empty, and host data is required exactly
 * when the status is ANSWERED. requiresPoll tells callers whether to poll again.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Base64;
import java.util.Set;

final class GuestSignalingReceipt63 {
    private GuestSignalingReceipt63() {
    }

    /**
     * toString hides every field, so tokens, keys and nonces never appear in logs or exception
     * messages built from a snapshot.
     */
    record Snapshot(String sessionId, String deviceId, String status, String punchToken, String guestToken,
            int hostCandidates, String hostPublicKey, String hostNonce, long expiresAt, boolean nativeHostEvents) {
        @Override public String toString() { return "GuestSignalingSnapshot63[redacted]"; }
    }

    static boolean requiresPoll(boolean forced, String status) { return forced || "WAITING_FOR_HOST".equals(status); }

    static void requireCreated(Snapshot snapshot, String deviceId, long now) throws IOException {
        // Byte lengths are enforced by canonical: 16 for the session id and 32 for each token.
        // Host candidates, public key and nonce must all be empty at creation.
        if (snapshot == null || now < 0 || deviceId == null || !deviceId.matches("[0-9]{9}")
                || !deviceId.equals(snapshot.deviceId()) || snapshot.nativeHostEvents() || !canonical(snapshot.sessionId(), 16)
                || !canonical(snapshot.punchToken(), 32) || !canonical(snapshot.guestToken(), 32)
                || snapshot.expiresAt() <= now || snapshot.status() == null
                || !Set.of("WAITING_FOR_HOST", "ANSWERED").contains(snapshot.status()) || snapshot.hostCandidates() != 0
                || !"".equals(snapshot.hostPublicKey()) || !"".equals(snapshot.hostNonce())) throw invalid();
    }

    static void requireObserved(Snapshot created, Snapshot observed, long now) throws IOException {
        // Rejecting an expiry below 1 first lets the next call pass now = 0 and still require a
        // positive expiry.
        if (created == null || created.expiresAt() < 1) throw invalid();
        // Re-validates the created snapshot against its own device id, so a malformed creation
        // result cannot be used as the reference.
        requireCreated(created, created.deviceId(), 0);
        // Observed snapshots must carry empty tokens. A different session, device or expiry means
        // the receipt changed and is rejected.
        if (observed == null || now < 0 || observed.nativeHostEvents() || !created.sessionId().equals(observed.sessionId())
                || !created.deviceId().equals(observed.deviceId()) || created.expiresAt() != observed.expiresAt()
                || !"".equals(observed.guestToken()) || !"".equals(observed.punchToken()) || observed.status() == null
                || !Set.of("WAITING_FOR_HOST", "ANSWERED", "CLOSED", "EXPIRED").contains(observed.status())) throw invalid();
        // ANSWERED needs 1 to 8 candidates, a 91-byte public key, a 32-byte nonce and an unexpired
        // session. Other statuses must carry no host data. CLOSED and EXPIRED may be past expiry,
        // but WAITING_FOR_HOST may not.
        if ("ANSWERED".equals(observed.status())) {
            if (observed.expiresAt() <= now || observed.hostCandidates() < 1 || observed.hostCandidates() > 8
                    || !canonical(observed.hostPublicKey(), 91) || !canonical(observed.hostNonce(), 32)) throw invalid();
        } else if (observed.hostCandidates() != 0 || !"".equals(observed.hostPublicKey()) || !"".equals(observed.hostNonce())
                || ("WAITING_FOR_HOST".equals(observed.status()) && observed.expiresAt() <= now)) throw invalid();
    }

    // Accepts only unpadded URL-safe Base64 that decodes to exactly the expected number of bytes.
    private static boolean canonical(String value, int length) {
        // Null and strings over 256 characters are rejected before decoding, which bounds the work
        // done per value.
        if (value == null || value.length() > 256) return false;
        try {
            // Re-encoding without padding and comparing rejects padded input and non-zero trailing
            // bits. For example, 32 bytes must arrive as exactly 43 characters.
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            return decoded.length == length
                && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value);
        } catch (IllegalArgumentException rejected) {
            // The URL decoder throws IllegalArgumentException for characters outside the URL-safe
            // alphabet or malformed lengths, and that counts as non-canonical.
            return false;
        }
    }
    /**
     * Every check shares this one message, so a failure does not say which field broke the rule.
     */
    private static IOException invalid() { return new IOException("Original attended guest signaling receipt changed"); }
}
