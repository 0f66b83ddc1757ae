package com.dratara.controller;

final class WindowsHostLocalIdValues63 {
    private WindowsHostLocalIdValues63() {}

    static boolean validExisting(String value) {
        return value != null && value.matches("[0-9]{9}");
    }

    /**
     * Allows only an absent value or exactly nine ASCII digits. A malformed present value blocks
     * restoring.
     */
    static boolean mayRestoreGuest(String value) {
        return value == null || validExisting(value);
    }

    static boolean mayInitialize(String value, boolean keyExists,
            boolean credentialExists) {
        // Only an absent ID may be initialized; any present value, even a
        // malformed one, never permits creating or replacing it.
        return value == null && keyExists && credentialExists;
    }
}
