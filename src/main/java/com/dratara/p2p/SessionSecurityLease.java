/*
 * A record holding a server lease's identity, its binding and an absolute expiry time. The compact
 * constructor checks field formats. parse reads a decoded map, checks that the protocol is 1,
 * builds the lease, compares its binding with the expected values and checks its lifetime at the
 * given time. Any runtime failure during parse is wrapped in GeneralSecurityException. The static
 * helpers are package-visible for reuse.
 */
package com.dratara.p2p;

import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

/**
 * A server-provided hard authorization deadline. The lease identifies its
 * account, device, bound controller key, host nonce, and authorization
 * revision. Its remaining lifetime is clamped to five minutes.
 */
public record SessionSecurityLease(
        String id, String accountId, String deviceId, String controllerKeyHash, String hostNonce,
        long authorizationVersion, long expiresAt
) {
    public static final long MAX_MILLIS = 300_000L;
    public static final long SETUP_MAX_MILLIS = 60_000L;
    public static final long CLOCK_SKEW_MILLIS = 30_000L;

    public SessionSecurityLease {
        // The ids must be canonical UUID strings, deviceId exactly nine digits, and both hashes 43
        // URL-safe base64 characters that decode to 32 bytes. The version must be at least 1 and
        // the expiry positive.
        if (!canonicalUuid(id) || !canonicalUuid(accountId) || deviceId == null
                || !deviceId.matches("[0-9]{9}")
                || !canonicalBytes32(controllerKeyHash)
                || !canonicalBytes32(hostNonce)
                || authorizationVersion < 1 || expiresAt <= 0) {
            throw new IllegalArgumentException("Session security lease identity is invalid");
        }
    }

    public static SessionSecurityLease parse(
            Map<String, Object> value, String accountId, String deviceId, String controllerKeyHash,
            String hostNonce, long authorizationVersion, long nowMillis
    ) throws GeneralSecurityException {
        try {
            // A missing or non-numeric protocol makes integer throw, which is wrapped like any
            // other failure. A value of 1.0 also passes.
            if (value == null || integer(value.get("protocol")) != 1) {
                throw new IllegalArgumentException();
            }
            // A non-String field causes a ClassCastException, which is also wrapped.
            SessionSecurityLease lease = new SessionSecurityLease(
                    (String) value.get("id"), (String) value.get("accountId"),
                    (String) value.get("deviceId"), (String) value.get("controllerKeyHash"),
                    (String) value.get("hostNonce"), integer(value.get("authorizationVersion")),
                    integer(value.get("expiresAt")));
            // The lease must match the expected binding.
            if (!lease.accountId.equals(accountId) || !lease.deviceId.equals(deviceId)
                    || !lease.controllerKeyHash.equals(controllerKeyHash)
                    || !lease.hostNonce.equals(hostNonce)
                    || lease.authorizationVersion != authorizationVersion) {
                throw new IllegalArgumentException();
            }
            // The result is discarded; the call only checks that the lifetime is acceptable at
            // nowMillis.
            lease.remainingAt(nowMillis);
            return lease;
        } catch (RuntimeException error) {
            throw new GeneralSecurityException("Session security lease is invalid", error);
        }
    }

    public boolean sameBinding(SessionSecurityLease other) {
        return other != null && id.equals(other.id) && accountId.equals(other.accountId)
                && deviceId.equals(other.deviceId)
                && controllerKeyHash.equals(other.controllerKeyHash)
                && hostNonce.equals(other.hostNonce)
                && authorizationVersion == other.authorizationVersion;
    }

    /**
     * Returns the remaining lifetime capped at {@link #MAX_MILLIS}; expired
     * leases and leases further ahead than the cap plus clock skew are rejected.
     */
    public long remainingAt(long nowMillis) {
        // subtractExact throws ArithmeticException on overflow. With now=0, an expiry of 320,000
        // returns 300,000, while 340,000 exceeds 330,000 and is rejected.
        long remaining = Math.subtractExact(expiresAt, nowMillis);
        if (remaining <= 0 || remaining > MAX_MILLIS + CLOCK_SKEW_MILLIS) {
            throw new IllegalArgumentException("Invalid security lease lifetime");
        }
        return Math.min(remaining, MAX_MILLIS);
    }

    /** Also reads the licence lease (LicenseLease), whose wire fields follow the same rules. */
    static long integer(Object value) {
        if (value instanceof Number number) {
            // The value goes through its string form, so 2.0 gives 2, while 1.5 or a value beyond
            // the long range throws ArithmeticException.
            return new BigDecimal(number.toString()).longValueExact();
        }
        throw new IllegalArgumentException("Numeric lease field required");
    }

    static boolean canonicalUuid(String value) {
        try {
            // A round-trip comparison rejects forms fromString accepts but prints differently,
            // such as uppercase hex.
            return value != null && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    static boolean canonicalBytes32(String value) {
        // 43 characters with no padding match a 32-byte value. The encode round trip must
        // reproduce the input exactly.
        if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) {
            return false;
        }
        try {
            byte[] bytes = Base64Url.decode(value);
            return bytes.length == 32 && Base64Url.encode(bytes).equals(value);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }
}
