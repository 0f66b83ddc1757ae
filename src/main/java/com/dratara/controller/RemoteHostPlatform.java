package com.dratara.controller;

import java.util.Locale;
import java.util.Map;

/**
 * Classifies the platform reported in a controlled host's ready message.
 *
 * <p>A ready message without a platform is treated as a legacy host, which keeps the Android
 * navigation.</p>
 */
enum RemoteHostPlatform {
    /**
     * Android and legacy hosts keep the Android navigation; Windows and other hosts hide it.
     */
    ANDROID(true), WINDOWS(false), LEGACY_UNKNOWN(true), OTHER(false);

    private final boolean androidNavigationVisible;

    RemoteHostPlatform(boolean androidNavigationVisible) {
        this.androidNavigationVisible = androidNavigationVisible;
    }

    boolean showsAndroidNavigation() { return androidNavigationVisible; }

    static RemoteHostPlatform fromReadyMessage(String value) {
        // Null marks an unusable message: null, over 4096 characters, unparsable, or not of type
        // ready. This is distinct from LEGACY_UNKNOWN.
        if (value == null || value.length() > 4096) return null;
        try {
            if (!(PortalClient.Json.parse(value) instanceof Map<?, ?> message)
                    || !"ready".equals(message.get("type"))) return null;
            // A missing, non-string or blank platform means a legacy host.
            if (!(message.get("platform") instanceof String platform) || platform.isBlank())
                return LEGACY_UNKNOWN;
            // Matching ignores case and surrounding spaces.
            return switch (platform.trim().toLowerCase(Locale.ROOT)) {
                case "android" -> ANDROID;
                case "windows" -> WINDOWS;
                default -> OTHER;
            };
        } catch (RuntimeException expected) { return null; }
    }
}
