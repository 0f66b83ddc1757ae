/*
 * Validates the parameters of one outbound connection request and keeps them as a snapshot for the
 * flow and session owner. Every rejected input raises an IllegalArgumentException with the same
 * message.
 */
package com.dratara.controller;

import java.util.List;
import java.util.Objects;
import java.util.Set;

final class OutboundConnectionIntent {
    private final String target;
    private final String password;
    private final String accountToken;
    private final long accountGeneration;
    private final SavedDeviceConnectionPolicy.Decision decision;
    private final DirectEndpointPolicy.Endpoint manualEndpoint;
    private final int initialDisplay;
    private final boolean files;

    OutboundConnectionIntent(String target, String password,
                             DirectEndpointPolicy.Endpoint manualEndpoint,
                             boolean files, int initialDisplay,
                             SavedDeviceConnectionPolicy.Decision decision,
                             String accountToken, long accountGeneration) {
        Objects.requireNonNull(decision, "resolved decision");
        // Target must be exactly nine digits, the generation non-negative and initialDisplay 0 or
        // 2. A missing or DENIED mode is refused.
        if (target == null || !target.matches("[0-9]{9}")
                || password == null || accountGeneration < 0
                || !(initialDisplay == 0 || initialDisplay == 2)
                || decision.mode() == null
                || decision.mode() == SavedDeviceConnectionPolicy.Mode.DENIED)
            throw new IllegalArgumentException("Invalid outbound connection intake");
        boolean saved = decision.mode() == SavedDeviceConnectionPolicy.Mode.SAVED_ACCOUNT;
        PortalClient.DeviceInfo resolvedDevice = decision.device();
        // A saved-account decision must name the target device, grant REMOTE_CONTROL, grant
        // FILE_TRANSFER when files is set, and carry a non-blank token. Other modes must have no
        // device and either an empty password or one that validPassword accepts.
        if (saved) {
            if (resolvedDevice == null || !target.equals(resolvedDevice.deviceId())
                    || !resolvedDevice.can("REMOTE_CONTROL")
                    || (files && !resolvedDevice.can("FILE_TRANSFER"))
                    || accountToken == null || accountToken.isBlank())
                throw new IllegalArgumentException("Invalid outbound connection intake");
        } else if (resolvedDevice != null
                || (!password.isEmpty() && !validPassword(password)))
            throw new IllegalArgumentException("Invalid outbound connection intake");
        // The password may hold no spaces or hyphens and no leading or trailing whitespace; e.g.
        // in saved mode, where the format is not checked, "482-913" fails here. A manual endpoint
        // must use port 8989 and a host accepted by isPrivateMetadataLiteral.
        if (!password.equals(password.replace(" ", "").replace("-", "").trim())
                || (manualEndpoint != null && (manualEndpoint.port() != 8989
                        || !DirectEndpointPolicy.isPrivateMetadataLiteral(manualEndpoint.host()))))
            throw new IllegalArgumentException("Invalid outbound connection intake");
        // Permissions and endpoint candidates are copied with Set.copyOf and List.copyOf, so later
        // changes to the caller's collections do not reach this intent. These copies reject null
        // elements.
        if (resolvedDevice != null)
            resolvedDevice = new PortalClient.DeviceInfo(resolvedDevice.deviceId(), resolvedDevice.alias(),
                    resolvedDevice.online(), resolvedDevice.lastSeenAt(), resolvedDevice.owned(),
                    Set.copyOf(resolvedDevice.permissions()), resolvedDevice.availabilityState(),
                    resolvedDevice.hostNonce(), List.copyOf(resolvedDevice.endpointCandidates()),
                    resolvedDevice.groupId(), resolvedDevice.groupName());
        this.decision = new SavedDeviceConnectionPolicy.Decision(decision.mode(), resolvedDevice);
        this.target = target; this.password = password; this.manualEndpoint = manualEndpoint;
        this.files = files; this.initialDisplay = initialDisplay;
        // The token is kept only in saved-account mode and is null otherwise.
        this.accountToken = saved ? accountToken : null;
        this.accountGeneration = accountGeneration;
    }

    private static boolean validPassword(String password) {
        // Accepts six digits, twelve characters from letters and digits without I, O, i, o, 0 and
        // 1, or 32 hex digits.
        return password.matches("[0-9]{6}") || password.matches("[A-HJ-NP-Za-hj-np-z2-9]{12}")
                || password.matches("[0-9A-Fa-f]{32}");
    }

    String target() { return target; }
    String password() { return password; }
    DirectEndpointPolicy.Endpoint manualEndpoint() { return manualEndpoint; }
    boolean files() { return files; }
    int initialDisplay() { return initialDisplay; }
    SavedDeviceConnectionPolicy.Decision decision() { return decision; }
    String accountToken() { return accountToken; }
    long accountGeneration() { return accountGeneration; }
    @Override public String toString() { return "OutboundConnectionIntent[redacted]"; }
}
