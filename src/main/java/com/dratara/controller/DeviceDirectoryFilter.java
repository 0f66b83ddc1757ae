/*
 * Decides whether one device passes an ownership scope and a free-text search; every input is
 * passed in and nothing is stored between calls.
 */
package com.dratara.controller;

import java.util.Locale;

/** Pure device-directory scope, name, group, and serial matching. */
final class DeviceDirectoryFilter {
    enum Scope { ALL, OWNED, SHARED }

    private DeviceDirectoryFilter() { }

    static boolean matches(PortalClient.DeviceInfo info, String query, Scope scope) {
        if (info == null) return false;
        if (scope == Scope.OWNED && !info.owned()) return false;
        if (scope == Scope.SHARED && info.owned()) return false;
        // A null or blank query matches every device that passed the scope checks above.
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        // Serial matching ignores whitespace and hyphens in the query.
        String exactSerial = needle.replaceAll("[\\s-]", "");
        // Alias and group use the needle with hyphens kept; the serial check is skipped when the
        // query held only hyphens and spaces, such as "--".
        return safe(info.alias()).contains(needle)
            || safe(info.groupName()).contains(needle)
            || (!exactSerial.isEmpty() && safe(info.deviceId()).contains(exactSerial));
    }

    private static String safe(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
