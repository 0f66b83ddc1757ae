/*
 * Builds the JSON wire messages for Android global power actions and decides which of power_menu,
 * sleep and wake a device supports, offers and shows as primary.
 */
package com.dratara.p2p;

import java.util.List;
import java.util.stream.Collectors;

/** Builds the fixed Android global-power messages. */
public final class AndroidPowerActions {
    private AndroidPowerActions() {}

    public static boolean isPowerAction(String action) {
        return "power_menu".equals(action) || "sleep".equals(action) || "wake".equals(action);
    }

    /**
     * For example, API 27 yields power_menu and wake, API 21 to 26 only power_menu, and anything
     * below 21 an empty list.
     */
    public static List<String> supported(int apiLevel) {
        if (apiLevel >= 28) return List.of("power_menu", "sleep", "wake");
        if (apiLevel >= 27) return List.of("power_menu", "wake");
        if (apiLevel >= 21) return List.of("power_menu");
        return List.of();
    }

    public static List<String> advertised(Object platform, Object supportedActions) {
        if (!"android".equals(platform) || !(supportedActions instanceof List<?> actions)) return List.of();
        // The output follows the fixed power_menu, sleep, wake order whatever the input order, and
        // drops unknown entries and duplicates; a non-Android platform or a non-List value gives
        // an empty list.
        return List.of("power_menu", "sleep", "wake").stream().filter(actions::contains).collect(Collectors.toList());
    }

    public static String wireMessage(String action) {
        // Validating first means only the three fixed names reach the concatenation, so the JSON
        // needs no escaping.
        if (!isPowerAction(action)) throw new IllegalArgumentException("Unsupported Android power action");
        return "{\"type\":\"global\",\"action\":\"" + action + "\"}";
    }

    /** When both sleep and wake are available, the Boolean selects the primary action; null selects none. */
    public static String primaryAction(List<String> actions, Boolean preferSleep) {
        if (actions.contains("sleep") && actions.contains("wake")) return preferSleep == null ? null : (preferSleep ? "sleep" : "wake");
        // With only one of sleep and wake present, as at API 27, this falls back to power_menu.
        if (actions.contains("power_menu")) return "power_menu";
        return null;
    }

    public static String resultMessage(boolean succeeded) {
        return "{\"type\":\"power_result\",\"result\":\"" + (succeeded ? "requested" : "failed") + "\"}";
    }
}
