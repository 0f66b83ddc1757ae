/*
 * Sets up a direct UDP session with no relay, either as the controller that asks for access or as
 * the host that waits for requests. A signaling service carries candidates and public keys between
 * the two sides. Each path checks the configuration, gathers STUN candidates on a socket, makes an
 * ephemeral key pair, exchanges metadata through signaling and hands the socket to
 * DirectP2pSession.connect. On success the signaling session is closed and the socket belongs to
 * the returned session. When the exchange or the connect fails, any created signaling session is
 * closed and the gatherer is released.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Creates direct-only P2P sessions and refuses to fall back to relays.
 */
public final class DirectP2pCoordinator {
    private final P2pSignalingService signaling;
    private final CandidateGathererFactory gatherers;
    private final SecureRandom random;

    /**
     * Uses gatherCandidates as the gatherer factory and a new SecureRandom.
     */
    public DirectP2pCoordinator(P2pSignalingService signaling) {
        this(signaling, DirectP2pCoordinator::gatherCandidates, new SecureRandom());
    }

    /**
     * Package-private constructor through which a different gatherer factory and random source can
     * be supplied; all three dependencies must be non-null.
     */
    DirectP2pCoordinator(
            P2pSignalingService signaling,
            CandidateGathererFactory gatherers,
            SecureRandom random
    ) {
        if (signaling == null || gatherers == null || random == null) {
            throw new IllegalArgumentException("Coordinator dependencies are required");
        }
        this.signaling = signaling;
        this.gatherers = gatherers;
        this.random = random;
    }

    public DirectP2pSession connectSavedController(
            String accountHash,
            String accessToken,
            String targetDeviceId,
            Set<P2pSignalingService.Permission> permissions,
            DirectP2pSession.Listener listener
    ) throws IOException {
        return connectController(accountHash, false, accessToken, targetDeviceId,
                permissions, listener);
    }

    /**
     * A guest has no account hash and authenticates with a setup secret, and its session must be
     * approved by the host.
     */
    public DirectP2pSession connectGuestController(
            String setupSecret,
            String targetDeviceId,
            Set<P2pSignalingService.Permission> permissions,
            DirectP2pSession.Listener listener
    ) throws IOException {
        return connectController(null, true, setupSecret, targetDeviceId,
                permissions, listener);
    }

    /**
     * The listener sees SIGNALING_CONNECTED once the config is valid, then REMOTE_DEVICE_ONLINE
     * once signaling has accepted the session, then whatever connect reports.
     */
    private DirectP2pSession connectController(
            String accountHash,
            boolean guest,
            String secret,
            String targetDeviceId,
            Set<P2pSignalingService.Permission> permissions,
            DirectP2pSession.Listener listener
    ) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("A session listener is required");
        }
        P2pSignalingService.Config config = checkedConfig(signaling.configuration());
        listener.onStatus(DirectP2pSession.Status.SIGNALING_CONNECTED);
        StunCandidateGatherer gatherer = gatherers.gather(config);
        KeyPair keyPair = keyPair();
        P2pSignalingService.CreatedSession created = null;
        boolean established = false;
        try {
            String controllerKey = DirectP2pSession.encodePublicKey(keyPair.getPublic());
            created = guest
                    ? signaling.createGuestSession(secret, targetDeviceId,
                            gatherer.candidates(), controllerKey, permissions)
                    : signaling.createSavedSession(accountHash, secret, targetDeviceId,
                            gatherer.candidates(), controllerKey, permissions);
            // A guest request must come back as a guest session that needs host approval in
            // GUEST_ATTENDED mode; any other reply is abandoned before a host answer is awaited.
            if (guest && (!created.guest() || !created.requiresHostApproval()
                    || !"GUEST_ATTENDED".equals(created.accessMode()))) {
                throw new IOException("Guest signaling did not require attended Host approval");
            }
            listener.onStatus(DirectP2pSession.Status.REMOTE_DEVICE_ONLINE);
            P2pSignalingService.SessionState answer =
                    waitForAnswer(created, accountHash, guest);
            if (answer.hostCandidates().isEmpty() || answer.hostPublicKey().trim().isEmpty()) {
                throw new IOException("Host answer did not contain direct connection metadata");
            }
            DirectP2pSession session = DirectP2pSession.connect(
                    gatherer.socket(),
                    DirectP2pSession.Role.CONTROLLER,
                    created.sessionId(),
                    created.punchToken(),
                    keyPair,
                    answer.hostPublicKey(),
                    answer.hostCandidates(),
                    config.directTimeoutMillis(),
                    config.maxDatagramBytes(),
                    listener
            );
            // This is set before the closing call, so the finally block leaves the socket open now
            // that the session uses it. The signaling record is no longer needed and is closed
            // here instead.
            established = true;
            closeControllerQuietly(created, accountHash, guest);
            return session;
        } finally {
            if (!established) {
                if (created != null) {
                    closeControllerQuietly(created, accountHash, guest);
                }
                gatherer.close();
            }
        }
    }

    /**
     * Waits up to waitMilliseconds, which must be at least 1,000, for a controller's request. It
     * sends heartbeats with fresh candidates and long-polls between them. An offer that fails
     * validateOfferMode, or that the authorizer refuses, ends the attempt with an IOException.
     * Otherwise the host answers with new candidates, its public key and a random token, and then
     * connects.
     */
    public DirectP2pSession acceptHostSession(
            String accountHash,
            String authenticationToken,
            String sourceDeviceId,
            String deviceName,
            boolean guestAccessEnabled,
            HostAuthorizer authorizer,
            long waitMilliseconds,
            DirectP2pSession.Listener listener
    ) throws IOException {
        if (listener == null || authorizer == null || waitMilliseconds < 1_000) {
            throw new IllegalArgumentException("Invalid Host wait configuration");
        }
        P2pSignalingService.Config config = checkedConfig(signaling.configuration());
        listener.onStatus(DirectP2pSession.Status.SIGNALING_CONNECTED);
        StunCandidateGatherer gatherer = gatherers.gather(config);
        boolean established = false;
        P2pSignalingService.Offer offer = null;
        try {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMilliseconds);
            // Zero makes the first pass through the loop send a heartbeat at once, using the
            // initial gatherer. Later heartbeats replace the gatherer first, so the advertised
            // candidates come from a fresh socket.
            long nextHeartbeating = 0;
            while (offer == null && System.nanoTime() < deadline) {
                long now = System.nanoTime();
                if (now >= nextHeartbeating) {
                    if (nextHeartbeating != 0) {
                        gatherer = replaceGatherer(config, gatherer);
                    }
                    offer = signaling.heartbeat(
                            accountHash, authenticationToken, sourceDeviceId, deviceName,
                            gatherer.candidates(), guestAccessEnabled, "IDLE").offer();
                    nextHeartbeating = now + TimeUnit.SECONDS.toNanos(
                            config.heartbeatIntervalSeconds());
                    if (offer != null) {
                        break;
                    }
                }
                long remainingMilliseconds = Math.max(0, TimeUnit.NANOSECONDS.toMillis(
                        deadline - System.nanoTime()));
                if (remainingMilliseconds == 0) {
                    break;
                }
                // The poll wait is in whole seconds: the time until the next heartbeat, capped at
                // 25 and at the time remaining, and never below 1. With a 60-second interval, just
                // after a heartbeat and with 100 s left, the wait is min(25, 59, 100) = 25. With
                // 2.5 s left and 10 s to the next heartbeat, it is min(25, 10, 2) = 2. With less
                // than a second left it still asks for 1.
                int heartbeatWait = (int) Math.max(1,
                        TimeUnit.NANOSECONDS.toSeconds(Math.max(0, nextHeartbeating
                                - System.nanoTime())));
                int boundedHeartbeatWait = Math.max(0, Math.min(25,
                        Math.min(heartbeatWait, (int) Math.max(1,
                                remainingMilliseconds / 1000))));
                offer = signaling.pollOffer(
                        accountHash, authenticationToken, boundedHeartbeatWait);
            }
            if (offer == null) {
                throw new IOException("No direct connection request arrived");
            }
            validateOfferMode(offer, guestAccessEnabled);
            listener.onStatus(DirectP2pSession.Status.REMOTE_DEVICE_ONLINE);
            // A refused offer closes the host side of the signaling session before the method
            // fails.
            if (!authorizer.authorize(offer)) {
                signaling.closeHostSession(accountHash, authenticationToken, offer.sessionId());
                throw new IOException("The Host did not authorize the session");
            }
            // Gathered again after authorization, so the answer advertises a new socket's
            // candidates rather than the socket used for heartbeats.
            gatherer = replaceGatherer(config, gatherer);
            KeyPair keyPair = keyPair();
            String answerToken = randomBase64(32);
            signaling.answer(accountHash, authenticationToken, offer.sessionId(),
                    gatherer.candidates(), DirectP2pSession.encodePublicKey(keyPair.getPublic()),
                    answerToken);
            DirectP2pSession session = DirectP2pSession.connect(
                    gatherer.socket(),
                    DirectP2pSession.Role.HOST,
                    offer.sessionId(),
                    offer.punchToken(),
                    keyPair,
                    offer.controllerPublicKey(),
                    offer.controllerCandidates(),
                    config.directTimeoutMillis(),
                    config.maxDatagramBytes(),
                    listener
            );
            // As on the controller path, marking success keeps the socket open for the session
            // while the signaling record is closed.
            established = true;
            closeHostQuietly(accountHash, authenticationToken, offer.sessionId());
            return session;
        } finally {
            if (!established) {
                if (offer != null) {
                    closeHostQuietly(accountHash, authenticationToken, offer.sessionId());
                }
                gatherer.close();
            }
        }
    }

    /**
     * Polls with a wait argument of 25 until the session's expiresAt, which is compared with epoch
     * milliseconds. WAITING_FOR_HOST keeps the loop polling and ANSWERED returns the state.
     * CLOSED, EXPIRED or any unrecognized status fails at once.
     */
    private P2pSignalingService.SessionState waitForAnswer(
            P2pSignalingService.CreatedSession created,
            String accountHash,
            boolean guest
    ) throws IOException {
        while (System.currentTimeMillis() < created.expiresAt()) {
            P2pSignalingService.SessionState state = guest
                    ? signaling.pollGuestSession(created.guestToken(), created.sessionId(), 25)
                    : signaling.pollSavedSession(accountHash, created.sessionId(), 25);
            switch (state.status()) {
                case "ANSWERED" -> {
                    return state;
                }
                case "WAITING_FOR_HOST" -> {
                    // Keep polling until the session expires.
                }
                case "CLOSED", "EXPIRED" -> throw new IOException(
                        "The direct signaling session ended before the Host answered");
                default -> throw new IOException("Unknown direct signaling session state");
            }
        }
        throw new IOException("The direct signaling session expired");
    }

    /**
     * Enforces the direct-only contract: protocol version 1, relay disabled and at least one STUN
     * server. Anything else fails before any socket is opened.
     */
    private static P2pSignalingService.Config checkedConfig(
            P2pSignalingService.Config config
    ) throws IOException {
        if (config == null || config.protocolVersion() != 1 || config.relayEnabled()
                || config.stunServers() == null || config.stunServers().isEmpty()) {
            throw new IOException("The signaling configuration is not direct-only protocol v1");
        }
        return config;
    }

    /**
     * Tries the servers in order and returns the first gatherer that found a SERVER_REFLEXIVE
     * candidate. A gatherer without one is closed when the next server is tried, but the last
     * gatherer is kept and returned if it found any candidate at all. Example: server A yields
     * only other candidate types and server B throws. A was already closed and B left nothing, so
     * the call fails with B's exception as its cause.
     */
    private static StunCandidateGatherer gatherCandidates(
            P2pSignalingService.Config config
    ) throws IOException {
        IOException lastFailure = null;
        StunCandidateGatherer selected = null;
        for (P2pSignalingService.StunServer server : config.stunServers()) {
            if (selected != null) {
                selected.close();
            }
            try {
                selected = StunCandidateGatherer.gather(server.host(), server.port(), 3_000);
                boolean hasPublicCandidate = selected.candidates().stream()
                        .anyMatch(candidate ->
                                candidate.type() == P2pCandidate.Type.SERVER_REFLEXIVE);
                if (hasPublicCandidate) {
                    return selected;
                }
            } catch (IOException exception) {
                lastFailure = exception;
                selected = null;
            }
        }
        if (selected != null && !selected.candidates().isEmpty()) {
            return selected;
        }
        if (lastFailure != null) {
            throw new IOException("Could not gather direct candidates", lastFailure);
        }
        throw new IOException("No usable direct candidates were found");
    }

    /**
     * An attended guest offer is allowed only when guest access is enabled. Any other offer must
     * be SAVED_ACCOUNT and must not ask for host approval.
     */
    private static void validateOfferMode(
            P2pSignalingService.Offer offer,
            boolean guestAccessEnabled
    ) throws IOException {
        if (offer.attendedGuest()) {
            if (!guestAccessEnabled) {
                throw new IOException("This Host is not accepting attended guest requests");
            }
            return;
        }
        if (!"SAVED_ACCOUNT".equals(offer.accessMode()) || offer.requiresHostApproval()) {
            throw new IOException("The Host received an invalid signaling access mode");
        }
    }

    /**
     * Wraps a key-generation failure in IOException, so callers handle a single failure type.
     */
    private KeyPair keyPair() throws IOException {
        try {
            return DirectP2pSession.generateEphemeralKeyPair();
        } catch (GeneralSecurityException exception) {
            throw new IOException("Could not generate an ephemeral direct-session key",
                    exception);
        }
    }

    /**
     * Gathers the replacement before closing the current gatherer. If gathering fails, the caller
     * still holds the old, open gatherer, and its finally block closes it.
     */
    private StunCandidateGatherer replaceGatherer(
            P2pSignalingService.Config config,
            StunCandidateGatherer current
    ) throws IOException {
        StunCandidateGatherer replacement = gatherers.gather(config);
        current.close();
        return replacement;
    }

    /**
     * Used only for the host's answer token.
     */
    private String randomBase64(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return Base64Url.encode(bytes);
    }

    /**
     * Guest sessions close with the guest token, saved sessions with the account hash.
     */
    private void closeController(
            P2pSignalingService.CreatedSession created,
            String accountHash,
            boolean guest
    ) throws IOException {
        if (guest) {
            signaling.closeGuestSession(created.guestToken(), created.sessionId());
        } else {
            signaling.closeSavedSession(accountHash, created.sessionId());
        }
    }

    /**
     * Swallowing the failure means a failed close neither discards a session that is already
     * established nor hides the exception that triggered the cleanup.
     */
    private void closeControllerQuietly(
            P2pSignalingService.CreatedSession created,
            String accountHash,
            boolean guest
    ) {
        try {
            closeController(created, accountHash, guest);
        } catch (IOException ignored) {
            // Best effort; close failures are ignored.
        }
    }

    private void closeHostQuietly(String accountHash, String authenticationToken,
                                  String sessionId) {
        try {
            signaling.closeHostSession(accountHash, authenticationToken, sessionId);
        } catch (IOException ignored) {
            // Best effort; close failures are ignored.
        }
    }

    /**
     * Builds a gatherer from a config; the public constructor uses gatherCandidates.
     */
    public interface CandidateGathererFactory {
        StunCandidateGatherer gather(P2pSignalingService.Config config)
                throws IOException;
    }

    /**
     * Gets the offer only after validateOfferMode has passed it. Returning false makes
     * acceptHostSession close the signaling session and fail.
     */
    public interface HostAuthorizer {
        boolean authorize(P2pSignalingService.Offer offer) throws IOException;
    }
}
