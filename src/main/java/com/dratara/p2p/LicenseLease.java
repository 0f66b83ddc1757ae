package com.dratara.p2p;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

/**
 * A server-provided licence lease for one session: it names the company whose licence is held, the
 * device, the bound controller key and the host nonce. Its remaining lifetime is clamped to five
 * minutes, like {@link SessionSecurityLease}.
 */
public record LicenseLease(
        String id, String companyId, String deviceId, String controllerKeyHash, String hostNonce, long expiresAt
) {
    public static final long MAX_MILLIS = 300_000L;
    public static final long CLOCK_SKEW_MILLIS = 30_000L;
    private static final Set<String> WIRE_KEYS =
            Set.of("protocol", "id", "companyId", "deviceId", "controllerKeyHash", "hostNonce", "expiresAt");

    public LicenseLease {
        // id and companyId are canonical lowercase UUID text, deviceId nine ASCII digits, and the
        // hash and nonce 32 bytes in unpadded base64url.
        if (!SessionSecurityLease.canonicalUuid(id) || !SessionSecurityLease.canonicalUuid(companyId)
                || deviceId == null || !deviceId.matches("[0-9]{9}")
                || !SessionSecurityLease.canonicalBytes32(controllerKeyHash)
                || !SessionSecurityLease.canonicalBytes32(hostNonce) || expiresAt <= 0) {
            throw new IllegalArgumentException("License lease identity is invalid");
        }
    }

    /**
     * Accepts exactly the wire keys protocol (1), id, companyId, deviceId, controllerKeyHash,
     * hostNonce and expiresAt, bound to this device, key hash and nonce, and alive at {@code nowMillis}
     * within the lifetime cap; anything else is a GeneralSecurityException.
     */
    public static LicenseLease parse(
            Map<?, ?> value, String deviceId, String controllerKeyHash, String hostNonce, long nowMillis
    ) throws GeneralSecurityException {
        try {
            if (value == null || !value.keySet().equals(WIRE_KEYS)
                    || SessionSecurityLease.integer(value.get("protocol")) != 1) {
                throw new IllegalArgumentException();
            }
            LicenseLease lease = new LicenseLease((String) value.get("id"), (String) value.get("companyId"),
                    (String) value.get("deviceId"), (String) value.get("controllerKeyHash"),
                    (String) value.get("hostNonce"), SessionSecurityLease.integer(value.get("expiresAt")));
            if (!lease.deviceId.equals(deviceId) || !lease.controllerKeyHash.equals(controllerKeyHash)
                    || !lease.hostNonce.equals(hostNonce)) {
                throw new IllegalArgumentException();
            }
            lease.remainingAt(nowMillis);
            return lease;
        } catch (RuntimeException error) {
            throw new GeneralSecurityException("License lease is invalid", error);
        }
    }

    public boolean sameBinding(LicenseLease other) {
        return other != null && id.equals(other.id) && companyId.equals(other.companyId)
                && deviceId.equals(other.deviceId) && controllerKeyHash.equals(other.controllerKeyHash)
                && hostNonce.equals(other.hostNonce);
    }

    /**
     * Returns the remaining lifetime capped at {@link #MAX_MILLIS}; expired leases and leases further
     * ahead than the cap plus clock skew throw IllegalArgumentException (overflow ArithmeticException).
     */
    public long remainingAt(long nowMillis) {
        long remaining = Math.subtractExact(expiresAt, nowMillis);
        if (remaining <= 0 || remaining > MAX_MILLIS + CLOCK_SKEW_MILLIS) {
            throw new IllegalArgumentException("Invalid license lease lifetime");
        }
        return Math.min(remaining, MAX_MILLIS);
    }
}
