/*
 * Declares the calls between a client and the signaling portal for direct connections:
 * configuration, account login and registration, device enrollment, host heartbeats and offers,
 * and controller sessions. Host-side calls identify the device with a device token and device id.
 * Controller-side calls use an account access token or, for guest sessions, the guestToken that
 * createGuestSession returns. Each network call can throw IOException.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/** The portal's direct-only signaling API: accounts, enrollment, heartbeats, offers and answers. */
public interface P2pSignalingService {
    /** Declaration order is the order names are sent in. */
    enum Permission { VIEW, REMOTE_CONTROL, FILE_TRANSFER }

    record StunServer(String host, int port) {
    }

    record Config(int protocolVersion, List<StunServer> stunServers, int heartbeatIntervalSeconds,
            int onlineTtlSeconds, int sessionTtlSeconds, int directTimeoutMillis,
            int maxDatagramBytes, boolean relayEnabled) {
    }

    record AccountSession(String token, String email) {
    }

    record Enrollment(String deviceToken) {
    }

    record GuestHostEnrollment(String deviceId, String deviceToken, String identityKeyHash) {
    }

    /** A controller's request as the host receives it; expiresAt is epoch milliseconds. */
    record Offer(String sessionId, String punchToken, String controllerInstanceId,
            List<P2pCandidate> controllerCandidates, String controllerPublicKey,
            Set<Permission> requestedPermissions, String accessMode, boolean requiresHostApproval,
            long expiresAt, boolean browserRelay) {
        /** A guest offer that the person at the host must approve. */
        public boolean attendedGuest() {
            // Both conditions must hold, so a GUEST_ATTENDED offer with requiresHostApproval false
            // is not attended; a null accessMode gives false without throwing.
            return "GUEST_ATTENDED".equals(accessMode) && requiresHostApproval;
        }
    }

    /** offer is null when none is pending. */
    record HeartbeatResult(long serverTime, long onlineUntil, Offer offer) {
    }

    /** guestToken is empty for a saved-account session. */
    record CreatedSession(String sessionId, String punchToken, String guestToken, String status,
            long expiresAt, int pollAfterMs, String accessMode, boolean requiresHostApproval) {
        public boolean guest() {
            // Null and an empty string both count as a saved-account session; only a non-empty
            // token makes this true.
            return guestToken != null && !guestToken.isEmpty();
        }
    }

    /**
     * Carries the host's candidates, public key and nonce, the same three values that answer
     * sends.
     */
    record SessionState(String sessionId, String deviceId, String status, long expiresAt,
            List<P2pCandidate> hostCandidates, String hostPublicKey, String hostNonce) {
    }

    Config configuration() throws IOException;

    /**
     * A char array, unlike a String, can be overwritten by the caller once the call returns.
     */
    AccountSession login(String email, char[] password) throws IOException;

    AccountSession register(String email, char[] password) throws IOException;

    Enrollment enroll(String accessToken, String deviceId, String alias, String version)
            throws IOException;

    GuestHostEnrollment enrollGuestHost(String deviceId, String instanceId, String version,
            String bootstrapToken, String identityPublicKey, long timestamp, String nonce,
            String proof) throws IOException;

    Enrollment claimGuestHost(String accessToken, String deviceId, String recoveryToken,
            String alias, String version) throws IOException;

    /**
     * Reports the host's current candidates; the result can carry a pending offer, so offers can
     * arrive here as well as through pollOffer.
     */
    HeartbeatResult heartbeat(String deviceToken, String deviceId, String instanceId,
            String version, List<P2pCandidate> candidates, boolean guestSupport,
            String sessionState) throws IOException;

    /** Null when no offer arrived within waitSeconds. */
    Offer pollOffer(String deviceToken, String deviceId, int waitSeconds) throws IOException;

    CreatedSession createSavedSession(String accessToken, String deviceId,
            String controllerInstanceId, List<P2pCandidate> candidates, String controllerPublicKey,
            Set<Permission> permissions) throws IOException;

    CreatedSession createGuestSession(String deviceId, String controllerInstanceId,
            List<P2pCandidate> candidates, String controllerPublicKey,
            Set<Permission> permissions) throws IOException;

    /**
     * A controller waiting on a saved-account session uses its access token; guest sessions go
     * through pollGuestSession with the guest token instead.
     */
    SessionState pollSavedSession(String accessToken, String sessionId, int waitSeconds)
            throws IOException;

    SessionState pollGuestSession(String guestToken, String sessionId, int waitSeconds)
            throws IOException;

    /**
     * Sends the host's reply to an offer: its candidates, public key and nonce for the named
     * session.
     */
    void answer(String deviceToken, String deviceId, String sessionId,
            List<P2pCandidate> hostCandidates, String hostPublicKey, String hostNonce)
            throws IOException;

    void closeSavedSession(String accessToken, String sessionId) throws IOException;

    void closeGuestSession(String guestToken, String sessionId) throws IOException;

    /**
     * Ends a session from the host side, authenticated by device token and id rather than an
     * account or guest token.
     */
    void closeHostSession(String deviceToken, String deviceId, String sessionId)
            throws IOException;
}
