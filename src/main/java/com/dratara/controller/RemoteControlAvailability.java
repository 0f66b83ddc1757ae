/*
 * Tracks whether remote control input is allowed, based on control_status messages, and screens
 * outgoing payloads against that. accept updates the state, permits lets messages that are not
 * input through while control is unavailable, and captureAdmission returns a check that stays true
 * only while the state seen at call time is still current.
 */
package com.dratara.controller;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class RemoteControlAvailability {
    private static final Set<String> INPUT_TYPES = Set.of(
            "tap", "swipe", "key", "text", "global", "power", "scroll",
            "pointer", "mouse", "mouse_move", "key_down", "key_up");

    private record State(boolean available) {
    }

    /**
     * A new State object is made only when availability changes, so the identity comparison in
     * captureAdmission detects any change since an admission was issued.
     */
    private volatile State state = new State(true);

    boolean available() {
        return state.available();
    }

    /**
     * Returns false and changes nothing unless the message has type control_status and a Boolean
     * available.
     */
    synchronized boolean accept(Map<?, ?> message) {
        if (!"control_status".equals(message.get("type"))
                || !(message.get("available") instanceof Boolean available)) {
            return false;
        }
        if (state.available() != available) {
            state = new State(available);
        }
        return true;
    }

    /**
     * While unavailable, only payloads that parse to a map whose type is a string outside
     * INPUT_TYPES pass, and payloads that fail to parse are refused.
     */
    boolean permits(String payload) {
        if (state.available()) {
            return true;
        }
        try {
            return PortalClient.Json.parse(payload) instanceof Map<?, ?> message
                    && message.get("type") instanceof String type
                    && !INPUT_TYPES.contains(type);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns null to refuse: bad JSON, no string type, or an input type while unavailable. Other
     * types get an always-true check, and input types get one that turns false once availability
     * changes, even if it later changes back.
     */
    BooleanSupplier captureAdmission(String payload) {
        State generation = state;
        try {
            Object parsed = PortalClient.Json.parse(payload);
            if (!(parsed instanceof Map<?, ?> message)
                    || !(message.get("type") instanceof String type)) {
                return null;
            }
            if (!INPUT_TYPES.contains(type)) {
                return () -> true;
            }
            if (!generation.available()) {
                return null;
            }
            return () -> state == generation;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
