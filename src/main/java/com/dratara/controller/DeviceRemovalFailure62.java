/*
 * Maps a failed device removal to a message key and a diagnostic string. The inputs are an HTTP
 * status and a server error code. key matches exact status/code pairs and falls back to a generic
 * key. report reuses key and also builds the diagnostic from the stage, the status and the code.
 * Any stage, status or code outside the recognized values becomes a fixed placeholder, so caller
 * text never appears in the diagnostic unless it is recognized.
 */
package com.dratara.controller;

final class DeviceRemovalFailure62 {
    private DeviceRemovalFailure62() {
    }

    /**
     * A code counts only with its paired status: 409 with invalid_owner_password matches no branch
     * and yields devices.delete.failed. Any 429 maps to the rate key whatever the code, including
     * null. A null code never throws, because equals is called on the literal.
     */
    static String key(int status, String code) {
        if (status == 403 && "invalid_owner_password".equals(code)) return "devices.delete.failure.password62";
        if (status == 401 && ("invalid_session".equals(code)
                || "invalid_token".equals(code)))
            return "devices.delete.failure.session62";
        if (status == 403 && ("host_owner_required".equals(code)
                || "legacy_personal_owner_required".equals(code)))
            return "devices.delete.failure.owner62";
        if (status == 409 && "company_host_removal_requires_original_retirement".equals(code))
            return "devices.delete.failure.company62";
        if (status == 409 && ("owned_registration_removal_changed".equals(code)
                || "legacy_host_removal_changed".equals(code)))
            return "devices.delete.failure.changed62";
        if (status == 503 && ("company_operations61_unavailable".equals(code)
                || "original_host_removal_unavailable".equals(code)))
            return "devices.delete.failure.unavailable62";
        if (status == 429) return "devices.delete.failure.rate62";
        return "devices.delete.failed";
    }

    static Feedback report(String stage, int status, String code) {
        // A null or unknown stage becomes STAGE_UNCLASSIFIED.
        String releaseStage = "PREVIEW_READ".equals(stage) ? "PREVIEW_READ"
                : "REMOVAL_ATTEMPT".equals(stage) ? "REMOVAL_ATTEMPT" : "STAGE_UNCLASSIFIED";
        // Only 100 to 599 is rendered, so a status of 0 or -1 gives HTTP_NONE.
        String transport = status >= 100 && status <= 599 ? "HTTP_" + status : "HTTP_NONE";
        // Null is handled before the switch, because a switch on a null String throws
        // NullPointerException. A code passes through only with its expected status. For example,
        // 429 with rate_limited in stage REMOVAL_ATTEMPT gives
        // REMOVAL63/REMOVAL_ATTEMPT/HTTP_429/rate_limited, while 403 with rate_limited ends in
        // UNCLASSIFIED.
        String public62 = code == null ? "UNCLASSIFIED" : switch (code) {
            case "invalid_owner_password" -> status == 403 ? code : "UNCLASSIFIED";
            case "invalid_session" -> status == 401 ? code : "UNCLASSIFIED";
            case "invalid_token" -> status == 401 ? code : "UNCLASSIFIED";
            case "host_owner_required" -> status == 403 ? code : "UNCLASSIFIED";
            case "legacy_personal_owner_required" -> status == 403 ? code : "UNCLASSIFIED";
            case "company_host_removal_requires_original_retirement" ->
                status == 409 ? code : "UNCLASSIFIED";
            case "owned_registration_removal_changed" -> status == 409 ? code : "UNCLASSIFIED";
            case "legacy_host_removal_changed" -> status == 409 ? code : "UNCLASSIFIED";
            case "company_operations61_unavailable" -> status == 503 ? code : "UNCLASSIFIED";
            case "original_host_removal_unavailable" -> status == 503 ? code : "UNCLASSIFIED";
            case "rate_limited" -> status == 429 ? code : "UNCLASSIFIED";
            default -> "UNCLASSIFIED";
        };
        return new Feedback(key(status, code),
                "REMOVAL63/" + releaseStage + "/" + transport + "/" + public62);
    }

    record Feedback(String key, String diagnosticCode) {
    }
}
