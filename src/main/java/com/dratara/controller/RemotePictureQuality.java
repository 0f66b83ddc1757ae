/*
 * Defines three picture quality profiles, each with a width, a height and a float jpeg value, and
 * converts them to and from the picture_quality message; request(Map) accepts exactly the
 * lowercase names that request() writes, so the two round-trip.
 */
package com.dratara.controller;

import java.util.Locale;
import java.util.Map;

/** Picture quality profiles for the remote screen and their protocol messages. */
enum RemotePictureQuality {
    PERFORMANCE(1280, 800, 0.68F),
    BALANCED(1920, 1080, 0.85F),
    CLARITY(2560, 1440, 0.90F);

    static final RemotePictureQuality DESKTOP_DEFAULT = CLARITY;

    final int width;
    final int height;
    final float jpeg;

    RemotePictureQuality(int width, int height, float jpeg) {
        this.width = width;
        this.height = height;
        this.jpeg = jpeg;
    }

    /**
     * Needs exactly three keys, version 1 and a lowercase profile; "Clarity" or an extra key gives
     * null.
     */
    static RemotePictureQuality request(Map<?, ?> message) {
        if (message.size() != 3 || !"picture_quality".equals(message.get("type"))
                || RemoteDisplayControl.integer(message.get("version")) != 1
                || !(message.get("profile") instanceof String value)) return null;
        return switch (value) {
            case "performance" -> PERFORMANCE;
            case "balanced" -> BALANCED;
            case "clarity" -> CLARITY;
            default -> null;
        };
    }

    String request() {
        return PortalClient.Json.write(Map.of("type", "picture_quality", "version", 1, "profile",
                name().toLowerCase(Locale.ROOT)));
    }
}
