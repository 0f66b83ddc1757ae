/*
 * Obtains a signed installation proof for one device session in two server round trips. The first
 * is a registration that binds this installation's P-256 key to the account behind a bearer token.
 * The second is a capability challenge that binds the installation to a device, a transport, a
 * permission set and a host nonce. The registration is cached with its token and is redone when
 * the token or the key changes. Each server reply is checked field by field and signed through
 * ControllerInstallationProof. A signature is only sent while both the wall clock and a monotonic
 * timer show the challenge is still live.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Registers this controller installation and signs capability challenges for it. */
public final class ControllerInstallationClient {
    /**
     * Called on every authorize call; a key whose fingerprint differs from the cached registration
     * forces a new registration.
     */
    public interface KeyProvider { Identity loadOrCreate() throws Exception; }
    /**
     * sign receives the canonical text built by ControllerInstallationProof, and its returned
     * string goes to the server unchanged.
     */
    public interface Identity { PublicKey publicKey(); String sign(String message) throws Exception; }
    /**
     * Any exception thrown here propagates out of authorize unchanged.
     */
    public interface Transport { Map<String, Object> post(String path, String bearerToken, Map<String, Object> body) throws Exception; }
    /**
     * keyHash is the local fingerprint, which later calls compare to decide whether this
     * registration can be reused.
     */
    private record Registration(String id, String accountId, String keyHash) {}

    private final KeyProvider keys;
    private final Transport transport;
    private final LongSupplier clock;
    private final LongSupplier monotonic;
    /**
     * Set together only after a registration passes every check and cleared together, so a
     * non-null registration always belongs to cachedToken.
     */
    private Registration registration;
    private String cachedToken;

    public ControllerInstallationClient(KeyProvider keys, Transport transport) {
        this(keys, transport, System::currentTimeMillis, System::nanoTime);
    }

    /**
     * clock gives epoch milliseconds compared with server expiresAt values, while monotonic gives
     * nanoseconds used only to measure elapsed signing time.
     */
    public ControllerInstallationClient(
            KeyProvider keys, Transport transport,
            LongSupplier clock,
            LongSupplier monotonic) {
        this.keys = Objects.requireNonNull(keys);
        this.transport = Objects.requireNonNull(transport);
        this.clock = Objects.requireNonNull(clock);
        this.monotonic = Objects.requireNonNull(monotonic);
    }

    /**
     * After this, the next authorize call registers again before asking for a capability.
     */
    public synchronized void clearRegistration() {
        registration = null;
        cachedToken = null;
    }

    /**
     * Same as the full overload with no allocation reuse, so neither the proof nor the result
     * carries reuse fields.
     */
    public synchronized Map<String, Object> authorize(
            String bearerToken, String deviceId, List<String> permissions,
            String connectionKeyHash, String nonce, String transportName
    ) throws Exception {
        return authorize(
                bearerToken, deviceId, permissions, connectionKeyHash, nonce, transportName, null, null);
    }

    /**
     * Bad caller input throws IllegalArgumentException. A mismatching server reply throws
     * AuthorizationDeniedException. An expired challenge throws a plain IOException.
     */
    public synchronized Map<String, Object> authorize(
            String bearerToken, String deviceId, List<String> permissions,
            String connectionKeyHash, String nonce, String transportName,
            String reuseAuthorizationId, String reuseMode
    ) throws Exception {
        if (bearerToken == null || bearerToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Account authentication is required");
        }
        // Sorted once here, so the request, the echo check and the signed text all use one order,
        // e.g. [VIEW, FILE_TRANSFER] becomes [FILE_TRANSFER, VIEW].
        List<String> requestedPermissions = ControllerInstallationProof.permissions(permissions);
        // Builds a capability text only for its argument checks and discards it. A bad device id,
        // transport, key hash, nonce, or an id-without-mode reuse pair, fails here before any key
        // load or request.
        ControllerInstallationProof.capability(
                "00000000-0000-0000-0000-000000000000",
                "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
                "00000000-0000-0000-0000-000000000000",
                "00000000-0000-0000-0000-000000000000",
                "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
                "00000000-0000-0000-0000-000000000000",
                deviceId, transportName, requestedPermissions, connectionKeyHash,
                nonce, 1L, reuseAuthorizationId, reuseMode);
        Identity identity = keys.loadOrCreate();
        String keyHash = ControllerInstallationProof.fingerprint(identity.publicKey());
        // Reuse needs the same token, an existing registration and a matching key fingerprint;
        // otherwise the whole registration sequence runs.
        if (!Objects.equals(bearerToken, cachedToken) || registration == null
                || !keyHash.equals(registration.keyHash)) {
            // Clearing first means a failure anywhere below leaves nothing cached, so the next
            // call starts over.
            clearRegistration();
            Map<String, Object> challenge = transport.post(
                    "/api/v1/controller-installations/challenges", bearerToken, map(
                    "purpose", "REGISTER", "publicKey",
                    ControllerInstallationProof.publicKey(identity.publicKey())));
            requireCommon(challenge, "REGISTER", keyHash);
            // The monotonic start is taken before signing, so time spent in sign counts against
            // the window checked afterwards.
            long challengeExpiry = number(challenge, "expiresAt"),
                    monotonicStart = monotonic.getAsLong();
            long frame = duration(challengeExpiry);
            String signature = identity.sign(ControllerInstallationProof.registration(
                    text(challenge, "challengeId"), text(challenge, "nonce"),
                    text(challenge, "accountId"), keyHash, challengeExpiry));
            // Checked after signing and before posting, so no signature is sent for a challenge
            // that lapsed during signing.
            alive(challengeExpiry, monotonicStart, frame);
            Map<String, Object> registered = transport.post("/api/v1/controller-installations/register", bearerToken, map(
                    "challengeId", text(challenge, "challengeId"), "signature", signature));
            String id = text(registered, "id");
            String accountId = text(registered, "accountId");
            String registeredKey = text(registered, "keyHash");
            // Run only for its UUID and hash format checks on the server's returned values; a
            // malformed value throws IllegalArgumentException.
            ControllerInstallationProof.registration(id, text(challenge, "nonce"), accountId, registeredKey, challengeExpiry);
            // The returned account must equal the challenge's and the key hash must equal the
            // local fingerprint, or nothing is cached.
            if (!accountId.equals(text(challenge, "accountId")) || !keyHash.equals(registeredKey)) {
                throw invalid();
            }
            registration = new Registration(id, accountId, keyHash);
            cachedToken = bearerToken;
        }

        LinkedHashMap<String, Object> capabilityRequest = new LinkedHashMap<>();
        capabilityRequest.put("purpose", "CAPABILITY");
        capabilityRequest.put("installationId", registration.id);
        capabilityRequest.put("deviceId", deviceId);
        capabilityRequest.put("controllerKeyHash", connectionKeyHash);
        capabilityRequest.put("hostNonce", nonce);
        capabilityRequest.put("requestedPermissions", requestedPermissions);
        capabilityRequest.put("sessionTransport", transportName);
        // Without an id neither reuse key is added, which the presence check below relies on.
        if (reuseAuthorizationId != null) {
            capabilityRequest.put("reuseAuthorizationId", reuseAuthorizationId);
            capabilityRequest.put("reuseMode", reuseMode);
        }
        Map<String, Object> challenge = transport.post(
                "/api/v1/controller-installations/challenges", bearerToken,
                capabilityRequest);
        requireCommon(challenge, "CAPABILITY", keyHash);
        // Each field must come back exactly as sent; under Objects.equals a missing field only
        // matches a null request value.
        for (String field : Arrays.asList(
                "installationId", "deviceId", "controllerKeyHash",
                "hostNonce", "sessionTransport")) {
            if (!Objects.equals(capabilityRequest.get(field), challenge.get(field))) {
                throw invalid();
            }
        }
        // List.equals compares order, so the reply must list the permissions in the same sorted
        // order that was sent.
        if (!registration.accountId.equals(text(challenge, "accountId"))
                || !requestedPermissions.equals(challenge.get("requestedPermissions"))) {
            throw invalid();
        }
        // The reuse pair must appear in the reply exactly when it was sent, with equal values, so
        // a reply that adds or drops reuse is rejected.
        for (String field : Arrays.asList("reuseAuthorizationId", "reuseMode")) {
            if (capabilityRequest.containsKey(field) != challenge.containsKey(field)
                    || !Objects.equals(
                    capabilityRequest.get(field), challenge.get(field))) {
                throw invalid();
            }
        }
        long challengeExpiry = number(challenge, "expiresAt"),
                monotonicStart = monotonic.getAsLong();
        long frame = duration(challengeExpiry);
        // workspaceId comes from the challenge, not the caller, and the builder rejects it unless
        // it is a canonical UUID.
        String signature = identity.sign(ControllerInstallationProof.capability(
                text(challenge, "challengeId"), text(challenge, "nonce"),
                registration.accountId, registration.id, keyHash,
                text(challenge, "workspaceId"), deviceId, transportName,
                requestedPermissions, connectionKeyHash, nonce, challengeExpiry,
                reuseAuthorizationId, reuseMode));
        alive(challengeExpiry, monotonicStart, frame);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(map(
            "installationId", registration.id,
            "installationChallengeId", text(challenge, "challengeId"),
            "installationSignature", signature));
        if (reuseAuthorizationId != null) {
            result.put("reuseAuthorizationId", reuseAuthorizationId);
            result.put("reuseMode", reuseMode);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Each challenge reply passes this before its other fields are read; a missing or non-numeric
     * protocol also counts as invalid.
     */
    private static void requireCommon(
            Map<String, Object> value, String purpose, String keyHash
    ) throws IOException {
        if (number(value, "protocol") != 1L || !purpose.equals(text(value, "purpose"))
                || !keyHash.equals(text(value, "installationKeyHash"))) {
            throw invalid();
        }
    }

    /**
     * Returns the signing window in milliseconds: time left to expiry, capped at 60000. Now 1000
     * with expiresAt 31000 gives 30000, and expiresAt 91000 gives 60000. A clock at zero or below,
     * or an expiry not after now, throws.
     */
    private long duration(long expiresAt) throws IOException {
        long now = clock.getAsLong();
        if (now <= 0 || expiresAt <= now) {
            throw unavailable();
        }
        return Math.min(60000L, expiresAt - now);
    }

    /**
     * Elapsed nanoseconds are cut to whole milliseconds. With a 60000 frame, 59_999_999_999 ns
     * passes and 60_000_000_000 fails. A backwards monotonic reading also fails.
     */
    private void alive(long expiresAt, long start, long frame) throws IOException {
        long elapsed = monotonic.getAsLong() - start;
        if (clock.getAsLong() >= expiresAt
                || elapsed < 0 || elapsed / 1_000_000L >= frame) {
            throw unavailable();
        }
    }

    /**
     * Kept distinct from AuthorizationDeniedException so callers can tell an expired challenge
     * from a rejected one.
     */
    private static IOException unavailable() {
        return new IOException("Controller installation challenge expired");
    }

    /**
     * A missing key, null or any non-String value counts as an invalid reply.
     */
    private static String text(Map<String, Object> value, String key) throws IOException {
        if (value.get(key) instanceof String result) {
            return result;
        }
        throw invalid();
    }

    /**
     * Goes through decimal text so only whole values in long range pass. 1.0 gives 1. 1.5 or
     * 1.0E20 throw ArithmeticException. NaN throws NumberFormatException. Each of these is
     * reported as invalid.
     */
    private static long number(Map<String, Object> value, String key) throws IOException {
        try {
            if (value.get(key) instanceof Number result) {
                return new BigDecimal(result.toString()).longValueExact();
            }
            throw invalid();
        } catch (ArithmeticException | NumberFormatException cause) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        return new AuthorizationDeniedException();
    }

    /**
     * Takes alternating keys and values, e.g. map("a", 1, "b", 2), and keeps their order in a
     * read-only map.
     */
    private static Map<String, Object> map(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put((String) values[index], values[index + 1]);
        }
        return Collections.unmodifiableMap(result);
    }

    public static final class UpdateRequiredException extends IOException {
        public UpdateRequiredException() {
            super("Update Front Support and its account service before connecting to saved devices");
        }
    }

    public static final class AuthorizationDeniedException extends IOException {
        public AuthorizationDeniedException() {
            super("Controller installation authorization was rejected");
        }
    }
}
