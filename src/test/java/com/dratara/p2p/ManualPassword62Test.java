/*
 * Tests ManualPassword62. normalize strips spaces and hyphens and keeps letter case, accepting the
 * 6, 12 and 32 character examples while rejecting others. Limiter allows five checks per device
 * and account pair at one time, then refuses until the window has passed.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ManualPassword62Test {
    @Test
    void normalizesToTheCanonicalForms() {
        assertEquals("123456", ManualPassword62.normalize("123-456"));
        // Letter case is kept as it is; only the space and hyphen separators are removed.
        assertEquals("abcDEF234xyz", ManualPassword62.normalize("abcD EF23-4xyz"));
        assertEquals("0123456789abcdef0123456789ABCDEF",
                ManualPassword62.normalize("01234567-89abcdef 01234567-89ABCDEF"));
        // 12345 and 1234567 are one character short of or past the six-digit form; abcdefghijkl
        // has twelve characters but is still refused.
        for (String raw : new String[] {"12345", "abcdefghijkl", "1234567"}) {
            assertThrows(IllegalArgumentException.class, () -> ManualPassword62.normalize(raw), raw);
        }
    }

    @Test
    void limitsChecksPerDeviceAndAccountWithinTheWindow() {
        ManualPassword62.Limiter limiter = new ManualPassword62.Limiter();
        long now = 0;
        // All calls share one timestamp, so the first five succeed and the sixth is refused.
        for (int i = 0; i < 5; i++) assertTrue(limiter.allow("123456789", "account", now));
        assertFalse(limiter.allow("123456789", "account", now));
        // Counting is per device and account pair, so another account on the same device is still
        // allowed.
        assertTrue(limiter.allow("123456789", "other", now));
        // Sixty seconds later, given in nanoseconds, the original pair is allowed again.
        assertTrue(limiter.allow("123456789", "account", now + TimeUnit.SECONDS.toNanos(60)));
    }
}
