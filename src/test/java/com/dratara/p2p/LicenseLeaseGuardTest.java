/*
 * Tests LicenseLeaseGuard. A renewal that throws Denied makes start fail. A guard driven by a
 * settable monotonic clock becomes authorized only after accepting a lease, stops being authorized
 * once the lease's 60 s span has passed on that clock, and then refuses a fresh lease.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class LicenseLeaseGuardTest {
    private static final String KEY = Base64Url.encode(new byte[32]);
    private static final String NONCE = Base64Url.encode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32});

    /**
     * Builds a lease with fixed identifiers, so only the expiry varies between calls.
     */
    private static LicenseLease lease(long expiresAt) {
        return new LicenseLease("1d2c3b4a-0000-4000-8000-000000000001", "0b6f1c2e-4a4b-4c8e-9f00-1a2b3c4d5e6f",
                "123456789", KEY, NONCE, expiresAt);
    }

    @Test
    void aRefusedRenewalNeverAuthorizes() {
        long now = System.currentTimeMillis();
        // This remote refuses every renewal, so it shows how start behaves when the first renewal
        // is denied.
        LicenseLeaseGuard.Remote refusing = new LicenseLeaseGuard.Remote() {
            @Override public LicenseLease renew(LicenseLease current) throws Exception {
                throw new LicenseLeaseGuard.Denied();
            }

            @Override public void release(LicenseLease current) { }
        };
        // start lets the Denied from the renewal propagate instead of returning a guard.
        assertThrows(LicenseLeaseGuard.Denied.class,
                () -> LicenseLeaseGuard.start(lease(now + 60_000), refusing, () -> { }, System::currentTimeMillis));
    }

    @Test
    void anAcceptedLeaseLapsesAtItsDeadline() throws Exception {
        // The wall clock stays fixed while the monotonic clock starts at 5000 and is moved by
        // hand.
        long wall = 1_800_000_000_000L;
        AtomicLong monotonic = new AtomicLong(5_000);
        // The constructor takes the monotonic supplier before the wall supplier; because wall time
        // never moves, only monotonic progress can make the lease lapse.
        var guard = new LicenseLeaseGuard(lease(wall + 60_000), new LicenseLeaseGuard.Remote() {
            @Override public LicenseLease renew(LicenseLease current) { return current; }

            @Override public void release(LicenseLease current) { }
        }, () -> { }, monotonic::get, () -> wall);
        // A newly built guard is not authorized until a lease has been accepted.
        assertFalse(guard.isAuthorized());
        guard.accept(lease(wall + 60_000));
        assertTrue(guard.isAuthorized());
        // Advancing the monotonic clock by the full 60 000 ms between wall time and expiry makes
        // the lease lapse, even though wall time has not changed.
        monotonic.addAndGet(60_000);
        assertFalse(guard.isAuthorized());
        // Once the lease has lapsed, even a lease expiring later is refused with Denied.
        assertThrows(LicenseLeaseGuard.Denied.class, () -> guard.accept(lease(wall + 120_000)));
    }
}
