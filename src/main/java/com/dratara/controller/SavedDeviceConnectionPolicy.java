/*
 * Decides whether a connection uses a saved account device, proceeds as an attended guest, or is
 * denied. The decision works from a Snapshot of the account's device list, tagged with the token
 * and generation it was loaded under. resolve looks up the selected id in that snapshot, and
 * Attempt records whether a connection began from a saved device so its token and generation can
 * be checked later. Both holders hide their contents in toString.
 */
package com.dratara.controller;

import java.util.List;
import java.util.Objects;

/**
 * Controls when saved-device identity may enter transport.
 */
final class SavedDeviceConnectionPolicy {
    enum Mode { SAVED_ACCOUNT, GUEST_ATTENDED, DENIED }
    record Decision(Mode mode, PortalClient.DeviceInfo device) {}

    static final class Snapshot {
        private final String accountToken;
        private final long generation;
        private final List<PortalClient.DeviceInfo> devices;

        Snapshot(String accountToken, long generation, List<PortalClient.DeviceInfo> devices) {
            this.accountToken = accountToken;
            this.generation = generation;
            // List.copyOf takes an unmodifiable copy and throws on a null list or null entries.
            this.devices = List.copyOf(devices);
        }

        /**
         * A null or blank token never matches, so the empty snapshot with its null token and
         * generation -1 is never current.
         */
        private boolean current(String token, long currentGeneration) {
            return token != null && !token.isBlank() && token.equals(accountToken)
                    && generation == currentGeneration;
        }

        /**
         * Only the device list changes; the token and generation are kept, so currency checks are
         * unaffected.
         */
        Snapshot withDevices(List<PortalClient.DeviceInfo> replacement) {
            return new Snapshot(accountToken, generation, replacement);
        }

        @Override public String toString() {
            return "SavedDeviceDirectorySnapshot[session-redacted]";
        }
    }

    static final class Attempt {
        private final boolean saved;
        private final String token;
        private final long generation;

        Attempt(PortalClient.DeviceInfo selected, String selectedId, String token,
                long generation) {
            // The attempt counts as saved only when a selected device exists and its id equals
            // selectedId; a null selectedId never matches.
            saved = selected != null && selected.deviceId().equals(selectedId);
            this.token = token;
            this.generation = generation;
        }

        /**
         * Attempts that did not start from a saved device always count as current; saved ones need
         * the same non-blank token and the same generation.
         */
        boolean current(String currentToken, long currentGeneration) {
            return !saved || (token != null && !token.isBlank() && token.equals(currentToken)
                    && generation == currentGeneration);
        }

        @Override public String toString() {
            return "SavedDeviceConnectionAttempt[session-redacted]";
        }
    }

    static Snapshot empty() {
        return new Snapshot(null, -1L, List.of());
    }

    /**
     * Checks in order. Two devices sharing the selected id are denied. A connected device must
     * equal the saved match. No match means guest mode. A match also needs a current directory,
     * REMOTE_CONTROL and, when requested, FILE_TRANSFER. Example: an empty snapshot with nothing
     * connected gives GUEST_ATTENDED, but with a connected device it gives DENIED.
     */
    static Decision resolve(Snapshot directory, String selectedToken, long selectedGeneration,
            String selectedId, boolean requireFileTransfer,
            PortalClient.DeviceInfo connected) {
        Objects.requireNonNull(directory);
        PortalClient.DeviceInfo saved = null;
        for (PortalClient.DeviceInfo device : directory.devices) {
            if (device.deviceId().equals(selectedId)) {
                if (saved != null) {
                    return new Decision(Mode.DENIED, null);
                }
                saved = device;
            }
        }
        if (connected != null && (saved == null || !connected.equals(saved))) {
            return new Decision(Mode.DENIED, null);
        }
        if (saved == null) {
            return new Decision(Mode.GUEST_ATTENDED, null);
        }
        if (!directory.current(selectedToken, selectedGeneration)
                || !saved.can("REMOTE_CONTROL")
                || (requireFileTransfer
                        && !saved.can("FILE_TRANSFER"))) {
            return new Decision(Mode.DENIED, null);
        }
        return new Decision(Mode.SAVED_ACCOUNT, saved);
    }
}
