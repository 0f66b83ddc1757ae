package com.dratara.controller;

import java.util.List;
import java.util.Map;

/** Tracks the host's reported screen power state. */
final class RemoteScreenPowerState {
    /**
     * Null until the first screen_state arrives. Volatile because messages and actions may come
     * from different threads.
     */
    private volatile Boolean interactive;

    /** Applies a screen_state message and reports whether it was accepted. */
    boolean accept(Map<?, ?> message) {
        Object type = message.get("type");
        // A non-boolean interactive value is rejected and the last state kept.
        if (!"screen_state".equals(type) || !(message.get("interactive") instanceof Boolean value)) return false;
        interactive = value;
        return true;
    }

    String action(List<String> keys) {
        // When both keys are offered, send the opposite of the current state. With no state yet,
        // send nothing.
        if (keys.contains("sleep") && keys.contains("wake")) {
            Boolean state = interactive;
            return state == null ? null : state ? "sleep" : "wake";
        }
        return keys.contains("power_menu") ? "power_menu" : null;
    }
}
