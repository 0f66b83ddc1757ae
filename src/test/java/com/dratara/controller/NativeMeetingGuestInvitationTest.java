/*
 * Tests NativeMeetingGuestInvitation.verify against a clock fixed at 10:00 UTC. A current
 * invitation yields its guest link, and each invitation that breaks a rule throws
 * IllegalArgumentException. It also checks that approvedServiceOrigin rejects a portal path.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NativeMeetingGuestInvitationTest {
    private static final Clock CLOCK = Clock.fixed(Instant.parse("2030-01-01T10:00:00Z"), ZoneOffset.UTC);
    private static final String LINK = "https://meet.example/meetings/guest/123456789#abcdefghijklmnopqrstuvwxyz012345";

    private static Map<String, Object> invitation(String code, String link, String expiresAt) {
        return Map.of("code", code, "guestLink", link, "expiresAt", expiresAt);
    }

    @Test
    void returnsTheLinkOfACurrentInvitationAndRefusesAnyOther() {
        // The expiry is one hour after the fixed clock, and the code matches the expected code.
        assertEquals(LINK, NativeMeetingGuestInvitation.verify(
                invitation("123456789", LINK, "2030-01-01T11:00:00Z"), "123456789", CLOCK));
        // The cases are, in order: an expiry equal to now, so expiry must be strictly later; a
        // wrong code; a link carrying another code; plain http; and a query token instead of a
        // fragment.
        for (Map<String, Object> invalid : new Map[] {
                invitation("123456789", LINK, "2030-01-01T10:00:00Z"),
                invitation("987654321", LINK, "2030-01-01T11:00:00Z"),
                invitation("123456789", LINK.replace("123456789#", "987654321#"), "2030-01-01T11:00:00Z"),
                invitation("123456789", LINK.replace("https:", "http:"), "2030-01-01T11:00:00Z"),
                invitation("123456789", LINK.replace("#", "?token="), "2030-01-01T11:00:00Z")}) {
            assertThrows(IllegalArgumentException.class,
                    () -> NativeMeetingGuestInvitation.verify(invalid, "123456789", CLOCK));
        }
        assertFalse(NativeMeetingGuestInvitation.approvedServiceOrigin("https://meet.example/portal"));
    }
}
