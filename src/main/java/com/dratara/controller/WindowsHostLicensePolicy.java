/*
 * Stores one on/off flag per device in the user-level Java Preferences node, keyed "required."
 * plus the device ID. required reads the flag, defaulting to false, and update writes it.
 */
package com.dratara.controller;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class WindowsHostLicensePolicy {
    private static final Preferences STORE = Preferences
            .userRoot().node("com/dratara/license-host-policy");

    static boolean required(String deviceId) {
        return STORE.getBoolean("required." + deviceId, false);
    }

    static void update(String deviceId, boolean required) {
        // Only nine-digit IDs such as "123456789" may be written; reads do not check the ID.
        if (!deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException();
        }
        // Skips both the write and the flush when the stored value already matches.
        if (STORE.getBoolean("required." + deviceId, false) == required) {
            return;
        }
        STORE.putBoolean("required." + deviceId, required);
        try {
            STORE.flush();
        } catch (BackingStoreException exception) {
            throw new IllegalStateException("Cannot persist Host license policy", exception);
        }
    }
}
