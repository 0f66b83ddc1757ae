/*
 * Requires a password match when native unattended mode is on or a non-empty password is supplied;
 * null is rejected.
 */
package com.dratara.p2p;

public final class GuestPasswordPolicy63 {
    private GuestPasswordPolicy63() {
    }

    public static boolean matchRequired(boolean nativeUnattended, String unattendedPassword) {
        if (unattendedPassword == null) {
            throw new IllegalArgumentException("Normalized supplied password is required");
        }
        return nativeUnattended || !unattendedPassword.isEmpty();
    }
}
