/*
 * Tests LicenseLease.parse on a map shaped like parsed JSON. It returns a lease when the device,
 * key hash and nonce match the expected values and the expiry lies after the given now. It throws
 * GeneralSecurityException for a lease bound to another device or for an expiry equal to now.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LicenseLeaseTest {
    private static final String KEY = Base64Url.encode(new byte[32]);
    private static final String NONCE = Base64Url.encode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32});
    private static final long NOW = 1_800_000_000_000L;

    /**
     * Only the device and expiry vary; every other field matches the values the tests pass to
     * parse.
     */
    private static Map<String, Object> lease(String deviceId, long expiresAt) {
        var value = new HashMap<String, Object>();
        // Integers are stored as Long, the type MiniJson yields for JSON integers, so the map
        // looks like real parsed input.
        value.put("protocol", 1L);
        value.put("id", "1d2c3b4a-0000-4000-8000-000000000001");
        value.put("companyId", "0b6f1c2e-4a4b-4c8e-9f00-1a2b3c4d5e6f");
        value.put("deviceId", deviceId);
        value.put("controllerKeyHash", KEY);
        value.put("hostNonce", NONCE);
        value.put("expiresAt", expiresAt);
        return value;
    }

    @Test
    void acceptsTheBoundLease() throws Exception {
        assertEquals(NOW + 60_000, LicenseLease.parse(lease("123456789", NOW + 60_000), "123456789", KEY,
                NONCE, NOW).expiresAt());
    }

    @Test
    void refusesALeaseBoundToAnotherDevice() {
        assertThrows(GeneralSecurityException.class, () -> LicenseLease.parse(
                lease("987654321", NOW + 60_000), "123456789", KEY, NONCE, NOW));
    }

    @Test
    void refusesAnExpiredLease() {
        // An expiry exactly equal to now counts as expired, so the check is strict.
        assertThrows(GeneralSecurityException.class, () -> LicenseLease.parse(
                lease("123456789", NOW), "123456789", KEY, NONCE, NOW));
    }
}
