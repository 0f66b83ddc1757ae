package com.dratara.controller;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

/**
 * Checks a meeting's browser guest invitation as the portal returns it (see
 * NativeMeetingGuestInvitationTransport): exactly the keys code, guestLink and expiresAt.
 */
final class NativeMeetingGuestInvitation {
    private NativeMeetingGuestInvitation() {}

    /**
     * Returns the guest link when the invitation is for expectedCode, has not expired at the
     * clock's instant, and its link is {@code <approved origin>/meetings/guest/<code>#<secret>}
     * with a 32 to 128 character base64url secret and no user info or query. expiresAt is a UTC
     * instant such as "2030-01-01T10:00:00Z". Anything else throws IllegalArgumentException.
     */
    static String verify(Map<String, Object> response, String expectedCode, Clock clock) {
        if (response == null || expectedCode == null || !expectedCode.matches("[0-9]{9}")
                || !response.keySet().equals(Set.of("code", "guestLink", "expiresAt"))
                || !expectedCode.equals(response.get("code"))
                || !(response.get("expiresAt") instanceof String expires)
                || !expires.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z")
                || !(response.get("guestLink") instanceof String link) || link.length() > 2048) {
            throw invalid();
        }
        try {
            if (!Instant.parse(expires).isAfter(clock.instant())) throw invalid();
            URI uri = new URI(link);
            // The origin is rebuilt from scheme and authority only, so it must be approved on its
            // own and the rest of the link must be exactly the guest path and secret.
            if (uri.getScheme() == null || uri.getRawAuthority() == null || uri.getRawUserInfo() != null
                    || !approvedServiceOrigin(uri.getScheme() + "://" + uri.getRawAuthority())
                    || !("/meetings/guest/" + expectedCode).equals(uri.getRawPath())
                    || uri.getRawQuery() != null || uri.getRawFragment() == null
                    || !uri.getRawFragment().matches("[A-Za-z0-9_-]{32,128}")) throw invalid();
        } catch (DateTimeException | URISyntaxException error) {
            throw invalid();
        }
        return link;
    }

    /**
     * True for a service URL that PortalClient accepts (https, or http on a loopback literal)
     * and that is a bare origin with no path, so guest links can be built on it. Null or invalid
     * gives false.
     */
    static boolean approvedServiceOrigin(String baseUrl) {
        try {
            String origin = PortalClient.validateBaseUrl(baseUrl);
            return URI.create(origin).getRawPath().isEmpty();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid meeting guest invitation");
    }
}
