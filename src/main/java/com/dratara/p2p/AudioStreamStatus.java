/*
 * Lists audio stream states, each rendered as a fixed JSON status message; parse maps only an
 * exact copy of such a message back to its state.
 */
package com.dratara.p2p;

/** Audio stream status values, exchanged as JSON status messages. */
public enum AudioStreamStatus {
    UNKNOWN, DISABLED, CONSENT_REQUIRED, STARTING, CAPTURING, SILENT, UNAVAILABLE;

    public String message() {
        return "{\"type\":\"audio_status\",\"state\":\"" + name() + "\"}";
    }

    public static AudioStreamStatus parse(String value) {
        // Text over 100 characters is rejected before comparing; anything else not identical,
        // including reordered or spaced JSON, yields null.
        if (value == null || value.length() > 100) return null;
        for (AudioStreamStatus status : values()) {
            if (status.message().equals(value)) return status;
        }
        return null;
    }
}
