/*
 * Validates the three steps for removing an original personal registration: a read-only preview,
 * the removal request body and the receipt. preview accepts a map only when its key set, protocol,
 * device, authority and field formats match exactly, yielding a Preview whose disposition decides
 * whether removal is allowed and whether it is a logical retirement. removalBody and receipt both
 * take that Preview, so the receipt must echo the same device and authorization version the body
 * sent. Every rejection throws the same IOException with one fixed message, so it never reveals
 * which check failed.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Strict preview, removal-body and receipt checks for an original personal
 * registration.
 */
final class LegacyRegistrationDeletion61 {

    /**
     * The first two constants allow removal; the other four are denials, each with its own message
     * key.
     */
    enum Disposition {
        LEGACY_REGISTRATION_DELETE_ALLOWED,
        OWNER_LOGICAL_RETIREMENT_ALLOWED,
        COMPANY_RETIREMENT_REQUIRED,
        ORIGINAL_HISTORY_RETAINED,
        AUTHORIZATION_HOLDS_RETAINED,
        RECOVERY_REQUIRED
    }

    /**
     * Built only by preview, so every instance holds validated, non-null fields.
     */
    static final class Preview {
        private final String device;
        private final String actor;
        private final String version;
        private final Disposition disposition;

        private Preview(String device, String actor, String version,
                        Disposition disposition) {
            this.device = device;
            this.actor = actor;
            this.version = version;
            this.disposition = disposition;
        }

        String device() {
            return device;
        }

        String version() {
            return version;
        }

        boolean removalAllowed() {
            return disposition
                    == Disposition.LEGACY_REGISTRATION_DELETE_ALLOWED
                    || disposition
                    == Disposition.OWNER_LOGICAL_RETIREMENT_ALLOWED;
        }

        boolean logicalRetirement() {
            return disposition == Disposition.OWNER_LOGICAL_RETIREMENT_ALLOWED;
        }

        /**
         * This, titleKey and progressKey throw for denied previews, so callers check
         * removalAllowed first.
         */
        String confirmationKey() {
            if (!removalAllowed()) {
                throw new IllegalStateException(
                        "Denied preview has no confirmation");
            }
            return logicalRetirement()
                    ? "devices.delete.retire.confirm"
                    : "devices.delete.confirm";
        }

        String titleKey() {
            if (!removalAllowed()) {
                throw new IllegalStateException(
                        "Denied preview has no confirmation");
            }
            return logicalRetirement()
                    ? "devices.delete.retire.title"
                    : "devices.delete.registration.title";
        }

        String progressKey() {
            if (!removalAllowed()) {
                throw new IllegalStateException("Denied preview has no write");
            }
            return logicalRetirement()
                    ? "devices.delete.retire.progress"
                    : "devices.delete.progress";
        }

        String denialKey() {
            // Exhaustive over Disposition; the allowing constants throw because only denials have
            // a denial message.
            return switch (disposition) {
                case COMPANY_RETIREMENT_REQUIRED ->
                        "devices.delete.denied.company";
                case ORIGINAL_HISTORY_RETAINED -> "devices.delete.denied.history";
                case AUTHORIZATION_HOLDS_RETAINED -> "devices.delete.denied.holds";
                case RECOVERY_REQUIRED -> "devices.delete.denied.recovery";
                case LEGACY_REGISTRATION_DELETE_ALLOWED,
                     OWNER_LOGICAL_RETIREMENT_ALLOWED ->
                        throw new IllegalStateException(
                                "Allowed preview is not a denial");
            };
        }

        @Override
        public String toString() {
            // Prints only the disposition, keeping device, actor and version out of logs.
            return "RegistrationDeletionPreview["
                    + disposition
                    + ",redacted]";
        }
    }

    static Preview preview(Map<String, Object> fields, String expectedDevice)
            throws IOException {
        requireDevice(expectedDevice);
        // The key set must equal exactly these six, so one extra or missing key fails even when
        // every other check would pass.
        if (fields == null
                || !fields.keySet().equals(Set.of(
                "protocol", "deviceId", "actorAccountId", "authorizationVersion",
                "disposition", "authority"))
                || !"1".equals(fields.get("protocol"))
                || !expectedDevice.equals(fields.get("deviceId"))
                || !"READ_ONLY_REMOVAL_PREVIEW".equals(fields.get("authority"))
                || !(fields.get("actorAccountId") instanceof String actor)
                || !(fields.get("authorizationVersion") instanceof String version)
                || !(fields.get("disposition") instanceof String disposition)) {
            throw invalid();
        }
        requireUuid(actor);
        requireVersion(version);
        try {
            // valueOf is case-sensitive; an unknown name throws IllegalArgumentException, mapped
            // to the common failure.
            return new Preview(expectedDevice, actor, version,
                    Disposition.valueOf(disposition));
        } catch (IllegalArgumentException exception) {
            throw invalid();
        }
    }

    static Map<String, Object> removalBody(Preview preview, String password,
                                           boolean acknowledged)
            throws IOException {
        // Needs an allowing preview, explicit acknowledgement and a password of 1 to 1024
        // characters.
        if (preview == null
                || !preview.removalAllowed()
                || !acknowledged
                || password == null
                || password.isEmpty()
                || password.length() > 1024) {
            throw invalid();
        }
        if (preview.logicalRetirement()) {
            // The retirement body differs only by removalMode; the preview's version is sent back
            // as expectedAuthorizationVersion.
            return Map.of(
                    "protocol", "1",
                    "deviceId", preview.device,
                    "expectedAuthorizationVersion", preview.version,
                    "acknowledgeDeleteRegistration", true,
                    "ownerPassword", password,
                    "removalMode", "LOGICAL_RETIRE");
        }
        return Map.of(
                "protocol", "1",
                "deviceId", preview.device,
                "expectedAuthorizationVersion", preview.version,
                "acknowledgeDeleteRegistration", true,
                "ownerPassword", password);
    }

    static void receipt(Map<String, Object> fields, Preview preview)
            throws IOException {
        if (preview == null
                || !preview.removalAllowed()
                || fields == null
                || !fields.keySet().equals(Set.of(
                "removed", "deviceId", "removedAuthorizationVersion", "authority"))
                || !Boolean.TRUE.equals(fields.get("removed"))
                || !preview.device.equals(fields.get("deviceId"))
                || !preview.version
                .equals(fields.get("removedAuthorizationVersion"))
                || !(preview.logicalRetirement()
                ? "OWNED_PERSONAL_REGISTRATION_RETIREMENT_ONLY"
                : "LEGACY_PERSONAL_REGISTRATION_REMOVAL_ONLY")
                .equals(fields.get("authority"))) {
            throw invalid();
        }
    }

    private static void requireDevice(String value) throws IOException {
        // Exactly nine ASCII digits: "012345678" passes, "12345678" fails.
        if (value == null || !value.matches("[0-9]{9}")) {
            throw invalid();
        }
    }

    private static void requireUuid(String value) throws IOException {
        try {
            // The round trip rejects forms fromString accepts but does not print, such as
            // uppercase hex or short groups like "1-2-3-4-5".
            if (!UUID.fromString(value).toString().equals(value)) {
                throw invalid();
            }
        } catch (IllegalArgumentException exception) {
            throw invalid();
        }
    }

    private static void requireVersion(String value) throws IOException {
        try {
            long number = Long.parseLong(value);
            // "7" passes; "007" and "+7" parse to 7 but print as "7", so they fail; "0" and
            // negatives fail the bound, and overflow throws NumberFormatException.
            if (number < 1 || !Long.toString(number).equals(value)) {
                throw invalid();
            }
        } catch (NumberFormatException exception) {
            throw invalid();
        }
    }

    /**
     * One message for every failure, as the callers never learn which check rejected the input.
     */
    private static IOException invalid() {
        return new IOException(
                "Original registration deletion could not be verified");
    }

    private LegacyRegistrationDeletion61() {
    }
}
