package com.dratara.controller;
import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.WebRtcDataDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class PortalClient {
    private final String baseUrl;
    private final ControllerInstallationClient installationClient;
    /**
     * Only connecting is limited here, to 12 seconds; each request sets its own overall timeout.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(12))
            .build();

    record DeviceInfo(String deviceId, String alias, boolean online, long lastSeenAt, boolean owned,
            Set<String> permissions, String availabilityState, String hostNonce,
            List<DirectEndpointPolicy.Endpoint> endpointCandidates, String groupId, String groupName) {
        /** FULL_CONTROL grants every known permission but cannot be asked for directly. */
        boolean can(String permission) {
            // Any null or unrecognised entry in the granted set denies every request, and a null
            // set denies too; only after that does FULL_CONTROL stand in for a named permission.
            return permission != null && !permission.equals("FULL_CONTROL")
                    && PortalClient.DEVICE_PERMISSION_NAMES.contains(permission)
                    && permissions != null && permissions.stream()
                    .allMatch(granted -> granted != null && PortalClient.DEVICE_PERMISSION_NAMES.contains(granted))
                    && (permissions.contains(permission) || permissions.contains("FULL_CONTROL"));
        }
    }

    record DeviceGroupInfo(String groupId, String name, long createdAt, long updatedAt) {}

    List<DeviceInfo> devices(String token) throws Exception {
        List<DeviceInfo> result = new ArrayList<>();
        Set<String> devices = new LinkedHashSet<>();
        Set<String> cursors = new LinkedHashSet<>();
        String cursor = "";
        // Up to 1,000 pages of 100 devices each; a repeated cursor or too many pages ends with an
        // IOException instead of looping.
        for (int pages = 0; pages < 1_000; pages++) {
            String path = "/api/v1/devices?limit=100";
            if (!cursor.isBlank()) path += "&cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
            Object response = getValue(path, token);
            Object devicesValue = response;
            String nextCursor = "";
            // A bare list reply is taken as the whole, unpaged device list, and the loop stops
            // after it.
            if (!(response instanceof List<?>)) {
                Map<String, Object> values = object(response);
                devicesValue = values.get("devices");
                nextCursor = optionalString(values, "nextCursor");
            }
            if (!(devicesValue instanceof List<?> values)) throw new IOException("The portal returned an invalid device list");
            for (Object value : values) {
                DeviceInfo device = device(object(value));
                // A device id seen on an earlier page is skipped, so the first occurrence wins and
                // order is kept.
                if (devices.add(device.deviceId())) result.add(device);
            }
            // An empty or missing nextCursor ends paging; the result is an unmodifiable copy.
            if (response instanceof List<?> || nextCursor.isBlank()) return List.copyOf(result);
            if (!cursors.add(nextCursor))
                throw new IOException("The portal repeated a device-list cursor");
            cursor = nextCursor;
        }
        throw new IOException("The portal returned too many device-list pages");
    }
    List<DeviceGroupInfo> deviceGroups(String token) throws Exception {
        Object value = get("/api/v1/device-groups", token).get("groups");
        if (!(value instanceof List<?> values)) throw new IOException("The portal returned an invalid device group list");
        List<DeviceGroupInfo> result = new ArrayList<>();
        for (Object item : values) result.add(deviceGroup(object(item)));
        return List.copyOf(result);
    }
    DeviceGroupInfo createDeviceGroup(String token, String name) throws Exception {
        return deviceGroup(object(post("/api/v1/device-groups", token, Map.of("name", name)).get("group")));
    }
    DeviceGroupInfo renameDeviceGroup(String token, String groupId, String name) throws Exception {
        return deviceGroup(object(post("/api/v1/device-groups/rename", token, Map.of("groupId", groupId, "name", name))
                .get("group")));
    }
    void deleteDeviceGroup(String token, String groupId) throws Exception {
        post("/api/v1/device-groups/delete", token, Map.of("groupId", groupId));
    }
    void deleteDevice(String token, String deviceId) throws Exception {
        deleteDevice(token, deviceId, "");
    }
    void deleteDevice(String token, String deviceId, String password) throws Exception {
        post("/api/v1/devices/unassign", token, Map.of("deviceId", deviceId, "password", password));
    }

    static final class RegistrationDeletionPreview61 {
        private final PortalClient originalPortal;
        private final String originalToken;
        private final LegacyRegistrationDeletion61.Preview checked;
        /**
         * Set once the single removal attempt is claimed and never reset.
         */
        private final AtomicBoolean removalReserved = new AtomicBoolean();

        private RegistrationDeletionPreview61(PortalClient portal, String token,
                LegacyRegistrationDeletion61.Preview checked) {
            originalPortal = portal;
            originalToken = token;
            this.checked = checked;
        }

        boolean removalAllowed() { return checked.removalAllowed(); }

        String confirmationKey() { return checked.confirmationKey(); }

        String titleKey() { return checked.titleKey(); }

        String progressKey() { return checked.progressKey(); }

        String denialKey() { return checked.denialKey(); }

        /**
         * Fixed text keeps the token and preview values out of logs and string output.
         */
        @Override
        public String toString() { return "OriginalRegistrationDeletionPreview[redacted]"; }
    }

    RegistrationDeletionPreview61 previewRegistrationDeletion61(String token, String deviceId) throws Exception {
        return previewRegistrationDeletion61(token, deviceId, () -> true);
    }

    RegistrationDeletionPreview61 previewRegistrationDeletion61(String token, String deviceId,
            java.util.function.BooleanSupplier attemptAllowed) throws Exception {
        if (token == null || token.isBlank()) throw new IOException("Original account required");
        // Exactly nine ASCII digits; this is why the id can go into the query string without
        // encoding.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) throw new IOException("Exact original device required");
        String encoded = deviceId;
        // The preview is a GET on the same path the removal later posts to.
        Map<String, Object> preview = responseObject(explicitMutationSend63(HttpRequest.newBuilder(
                URI.create(baseUrl + "/api/v1/devices/unassign?deviceId=" + encoded))
                .timeout(Duration.ofSeconds(35)).header("Accept", "application/json")
                .header("Authorization", "Bearer " + token).GET().build(), attemptAllowed,
                WindowsExplicitMutationHttp63.Purpose.REMOVAL_PREVIEW));
        return new RegistrationDeletionPreview61(this, token, LegacyRegistrationDeletion61.preview(preview, encoded));
    }

    void deleteRegistration61(String token, RegistrationDeletionPreview61 preview, String reason) throws Exception {
        deleteRegistration61(token, preview, reason, () -> true);
    }

    void deleteRegistration61(String token, RegistrationDeletionPreview61 preview, String reason,
            java.util.function.BooleanSupplier attemptAllowed) throws Exception {
        // The token is compared by reference, so only the same String instance used for the
        // preview passes; an equal but separate string is refused.
        if (preview == null || preview.originalPortal != this || preview.originalToken != token)
            throw new IOException("Exact original deletion preview and account required");
        // The body is built before the reservation, so a bad reason fails here without using up
        // the preview's one attempt.
        Map<String, Object> request = new LinkedHashMap<>(
                LegacyRegistrationDeletion61.removalBody(preview.checked, reason, true));
        // The single attempt is reserved before sending, so a failed or timed-out send still uses
        // it up and a fresh preview is needed.
        if (!preview.removalReserved.compareAndSet(false, true))
            throw new IOException("Original removal was already attempted; refresh before a new explicit decision");
        Map<String, Object> response;
        try {
            response = explicitMutationPost63("/api/v1/devices/unassign", token, request, attemptAllowed,
                    WindowsExplicitMutationHttp63.Purpose.REMOVAL_WRITE);
        } finally {
            // The copied map is cleared whether the send succeeds or throws, so the request values
            // are not kept after the call.
            request.clear();
        }
        // The receipt is checked against the preview only after the write was sent; a mismatch
        // throws even though the portal may already have acted.
        LegacyRegistrationDeletion61.receipt(response, preview.checked);
    }

    static final class CompanyRetirementPreview61 {
        private final PortalClient portal;
        private final String token;
        private final String operation;
        private final CompanyHostRetirementValues61.Preview checked;
        private final AtomicBoolean attempted = new AtomicBoolean();

        private CompanyRetirementPreview61(PortalClient portal, String token, CompanyHostRetirementValues61.Preview checked) {
            this.portal = portal;
            this.token = token;
            this.checked = checked;
            operation = UUID.randomUUID().toString();
        }

        boolean confirmationRequired() { return checked.confirmationRequired(); }

        @Override
        public String toString() { return "OriginalCompanyRetirementPreview[redacted]"; }
    }

    CompanyRetirementPreview61 previewCompanyRetirement61(String token, String authorizationId, String hostNonce)
            throws Exception {
        if (token == null || token.isBlank()) throw new IOException("Original manager account required");
        String operation = UUID.randomUUID().toString();
        Map<String, Object> response = post("/api/v1/companies/host-retirement61/preview", token,
                CompanyHostRetirementValues61.previewBody(operation, authorizationId, hostNonce));
        return new CompanyRetirementPreview61(this, token, CompanyHostRetirementValues61.preview(
                response, operation, authorizationId, hostNonce));
    }

    void retireCompanyAssociation61(String token, CompanyRetirementPreview61 preview, String reason) throws Exception {
        // Reference comparison again: the preview only works with this client and the exact token
        // instance it was made with.
        if (preview == null || preview.portal != this || preview.token != token)
            throw new IOException("Exact original company preview and manager account required");
        Map<String, Object> request = CompanyHostRetirementValues61.executeBody(
                preview.checked, preview.operation, reason, true);
        // One attempt per preview; it is reserved before the post, so an error in the post does
        // not free it.
        if (!preview.attempted.compareAndSet(false, true))
            throw new IOException("Original company retirement was already attempted; refresh before a new explicit decision");
        Map<String, Object> response = post("/api/v1/companies/host-retirement61/execute", token, request);
        CompanyHostRetirementValues61.receipt(response, preview.checked, preview.operation);
    }

    static final class CompanyMovePreview61 {
        private final PortalClient portal;
        private final String token;
        private final String operation = UUID.randomUUID().toString();
        private final CompanyHostMoveValues61.Preview checked;
        private final long received = System.nanoTime();
        private final AtomicBoolean attempted = new AtomicBoolean();
        private CompanyMovePreview61(PortalClient portal, String token, CompanyHostMoveValues61.Preview checked) {
            this.portal = portal; this.token = token; this.checked = checked;
        }
        boolean reuse() { return checked.reuse(); }
        boolean requestAllowed() { return checked.requestAllowed(); }
        String operation() { return checked.operation(); }
        String sourceCompany() { return checked.source(); }
        public String toString() { return "OriginalCompanyMovePreview[redacted]"; }
    }

    CompanyMovePreview61 previewCompanyMove61(String token, String deviceId, String authorizationId)
            throws Exception {
        if (token == null || token.isBlank()) throw new IOException("Original account required");
        String operation = UUID.randomUUID().toString();
        Map<String, Object> response = postCompanyMoveMetadata61("/api/v1/companies/host-move61/preview", token,
                CompanyHostMoveValues61.previewBody(operation, deviceId, authorizationId));
        return new CompanyMovePreview61(this, token, CompanyHostMoveValues61.preview(response, operation,
                deviceId, authorizationId));
    }

    static final class CompanyMoveRequest61 {
        private final PortalClient portal;
        private final String token;
        private final CompanyHostMoveValues61.Pending checked;
        private CompanyMoveRequest61(PortalClient portal, String token, CompanyHostMoveValues61.Pending checked) {
            this.portal = portal; this.token = token; this.checked = checked;
        }
        public String toString() { return "OriginalCompanyMoveRequest[pending,redacted]"; }
    }

    CompanyMoveRequest61 requestCompanyMove61(String token, CompanyMovePreview61 preview)
            throws Exception {
        if (preview == null || preview.portal != this || preview.token != token)
            throw new IOException("Exact original placement and account required");
        // nanoTime is monotonic, so wall-clock changes cannot stretch or shrink the window; a
        // negative difference is refused.
        long elapsed = System.nanoTime() - preview.received;
        // 60_000_000_000 ns is 60 seconds, counted from when the preview object was built after
        // its response arrived.
        if (elapsed < 0 || elapsed >= 60_000_000_000L)
            throw new IOException("Original placement decision expired; refresh before a new explicit decision");
        Map<String, Object> body = CompanyHostMoveValues61.requestBody(preview.checked, preview.operation, true);
        // The body is built first, so a failure there leaves the one attempt unused.
        if (!preview.attempted.compareAndSet(false, true))
            throw new IOException("Original move request already attempted; no automatic replacement");
        Map<String, Object> response = postCompanyMoveMetadata61("/api/v1/companies/host-move61/request", token, body);
        return new CompanyMoveRequest61(this, token, CompanyHostMoveValues61.pending(response, preview.checked, preview.operation, null));
    }

    CompanyHostMoveValues61.State readbackCompanyMove61(String token, CompanyMoveRequest61 request)
            throws Exception {
        if (request == null || request.portal != this || request.token != token)
            throw new IOException("Exact original pending request and account required");
        Map<String, Object> response = postCompanyMoveMetadata61("/api/v1/companies/host-move61/readback", token,
                CompanyHostMoveValues61.readbackBody(request.checked));
        return CompanyHostMoveValues61.readback(response, request.checked);
    }

    private Map<String, Object> postCompanyMoveMetadata61(String path, String token, Map<String, Object> body)
            throws Exception {
        // Only the three move routes are allowed, and a blank token is refused before any request
        // is made.
        if (token == null || token.isBlank() || !Set.of("/api/v1/companies/host-move61/preview",
                "/api/v1/companies/host-move61/request", "/api/v1/companies/host-move61/readback").contains(path))
            throw new IOException("Exact original desktop move metadata route required");
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json").header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        Object value;
        try (InputStream body61 = response.body()) {
            // One byte past the limit tells an oversized response apart from one that fits exactly.
            byte[] raw = body61.readNBytes(65_537);
            // The limit is 65,536 bytes; reading 65,537 lets a body of exactly 65,536 bytes
            // through.
            if (raw.length > 65_536) throw new IOException("Company move metadata response exceeds its bound");
            try {
                // REPORT makes malformed or unmappable UTF-8 throw instead of being replaced.
                value = Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(raw)).toString());
            } catch (IllegalArgumentException | CharacterCodingException exception) {
                // An unreadable body on a 2xx status is a decoding error; on any other status it
                // becomes a refusal with no error code.
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    throw new IOException("Company move metadata response could not be decoded", exception);
                }
                throw new PortalException(response.statusCode(), "Company move request refused");
            }
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String code = "";
            // An error code is kept only if it is 1 to 80 lowercase letters, digits or
            // underscores; anything else leaves the code empty.
            if (value instanceof Map<?,?> error && error.get("error") instanceof String errorCode
                    && errorCode.matches("[a-z0-9_]{1,80}")) code = errorCode;
            throw new PortalException(response.statusCode(), "Company move request refused", code);
        }
        return object(value);
    }

    void moveDeviceToGroup(String token, String deviceId, String groupId) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>(); body.put("deviceId", deviceId); body.put("groupId", groupId);
        post("/api/v1/device-groups/move-device", token, body);
    }
    void moveDevicesToGroup(String token, List<String> deviceIds, String groupId) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>(); body.put("deviceIds", List.copyOf(deviceIds)); body.put("groupId", groupId);
        Map<String, Object> value = post("/api/v1/device-groups/move-devices", token, body);
        // movedCount must equal the number of ids sent, repeated ids included; any other count or
        // a missing count throws.
        if (!(value.get("movedCount") instanceof Number moved) || moved.intValue() != deviceIds.size())
            throw new IOException("Could not verify all selected devices were moved. Refresh the device list.");
    }

    /** Requests a session capability over the LAN transport. */
    CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint) throws Exception {
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, false);
    }

    /** Requests a session capability over the P2P transport. */
    CapabilityInfo capabilityP2p(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint) throws Exception {
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, true);
    }

    /** Requests a P2P session capability bound to an existing signaling session. */
    CapabilityInfo capabilityNativeP2p(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, String nativeSessionId) throws Exception {
        // The signaling session id must decode to 16 bytes before any request is built.
        requireSignalingBytes(signalingSessionId(nativeSessionId), 16);
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, true, null, null,
                nativeSessionId);
    }

    void closeSignalingSession(String token, String sessionId, String deviceId) throws Exception {
        // A null or blank device id sends an empty body.
        Map<String, Object> body = deviceId == null || deviceId.isBlank() ? Map.of() : Map.of("deviceId", deviceId);
        postSignaling("/api/v1/signaling/sessions/" + signalingSessionId(sessionId) + "/close", token, body);
    }

    void closeGuestSignalingSession(String token, String sessionId) throws Exception {
        postSignaling("/api/v1/signaling/guest-sessions/" + signalingSessionId(sessionId) + "/close", token, Map.of());
    }

    /**
     * The session id is checked synchronously, so a bad id throws here instead of failing the
     * future.
     */
    CompletableFuture<Void> closeSignalingSessionAsync(String token, String sessionId) throws IOException {
        return postSignalingCloseAsync("/api/v1/signaling/sessions/" + signalingSessionId(sessionId) + "/close", token);
    }

    CompletableFuture<Void> closeGuestSignalingSessionAsync(String token, String sessionId) throws IOException {
        return postSignalingCloseAsync("/api/v1/signaling/guest-sessions/" + signalingSessionId(sessionId) + "/close", token);
    }

    private CompletableFuture<Void> postSignalingCloseAsync(String path, String token) {
        return client.sendAsync(signalingPost(path, token, Map.of()), HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            // Wrapping in CompletionException makes the future complete exceptionally with the
            // IOException as its cause.
            try { responseObject(response); } catch (IOException exception) { throw new CompletionException(exception); }
        });
    }

    void answerWebRtcSignalingSession(String token, String deviceId, String hostInstanceId, SignalingOffer offer,
            String hostPublicKey, String hostNonce, String answerSdp, java.util.function.BooleanSupplier currentSession,
            int maximumRemainingProtocolMillis) throws Exception {
        // Ownership is checked before validation, again just before sending, and again after the
        // response, since it can change while the request is in flight.
        if (currentSession == null || !currentSession.getAsBoolean()) throw new IOException("Original WebRTC answer owner is unavailable");
        if (offer == null || !offer.browserWebRtc() || deviceId == null || !deviceId.matches("[0-9]{9}")
                || token == null || token.isBlank() || hostInstanceId == null
                || !hostInstanceId.matches("[A-Za-z0-9._-]{8,96}")
                || maximumRemainingProtocolMillis < 1 || maximumRemainingProtocolMillis > 30_000)
            throw new IOException("Original WebRTC answer owner is unavailable");
        // hostNonce must decode to 32 bytes and hostPublicKey to 91 bytes.
        requireSignalingBytes(hostNonce, 32); requireSignalingBytes(hostPublicKey, 91);
        WebRtcDataDescription.require(answerSdp, false);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId); body.put("hostInstanceId", hostInstanceId);
        // No host candidates are ever sent with the answer.
        body.put("hostCandidates", List.of()); body.put("hostPublicKey", hostPublicKey); body.put("hostNonce", hostNonce);
        body.put("webrtc", Map.of("type", "answer", "sdp", answerSdp));
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/signaling/sessions/"
                + signalingSessionId(offer.sessionId()) + "/answer"))
                .timeout(Duration.ofMillis(Math.min(25_000, maximumRemainingProtocolMillis)))
                .header("Content-Type", "application/json; charset=utf-8").header("Accept", "application/json")
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
        if (!currentSession.getAsBoolean()) throw new IOException("Original WebRTC answer owner changed");
        Map<String, Object> response = responseObject(sendSignaling(request));
        // The reply must have exactly these four keys, be accepted, name the offer's session, be
        // ANSWERED and repeat the offer's expiry, and the offer must not have expired yet.
        if (!currentSession.getAsBoolean() || !response.keySet().equals(Set.of("accepted", "sessionId", "status", "expiresAt"))
                || !Boolean.TRUE.equals(response.get("accepted")) || !offer.sessionId().equals(response.get("sessionId"))
                || !"ANSWERED".equals(response.get("status"))
                || exactSignalingExpiry(response.get("expiresAt")) != offer.expiresAt()
                || offer.expiresAt() <= System.currentTimeMillis())
            throw new IOException("Original WebRTC answer was not accepted");
    }

    private static long exactSignalingExpiry(Object value) throws IOException {
        // Only Long or Integer values of at least 1 pass; a Double holding a whole number is still
        // refused.
        if (!(value instanceof Long) && !(value instanceof Integer) || ((Number) value).longValue() < 1L) throw new IOException("Invalid signaling expiry");
        return ((Number) value).longValue();
    }

    private static void requireSignalingBytes(String value, int bytes) throws IOException {
        try {
            // Inputs over 256 characters are refused before decoding, and any decode failure
            // becomes an IOException.
            if (value == null || value.length() > 256 || WindowsHostCapabilityVerifier.decodeBase64Url(value).length != bytes)
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid canonical signaling identity", error);
        }
    }

    CapabilityInfo fileSubstreamCapability(String token, String deviceId, String fileAuthorizationId,
            String controllerFingerprint, String chunkEncryptionPublicKey) throws Exception {
        return capability(token, deviceId, List.of("FILE_TRANSFER"), fileAuthorizationId,
                controllerFingerprint, false, chunkEncryptionPublicKey, "FILE_SUBSTREAM");
    }

    private CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, boolean p2p) throws Exception {
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, p2p, null, null);
    }

    private CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, boolean p2p, String chunkEncryptionPublicKey, String purpose) throws Exception {
        return capability(token, deviceId, permissions, controllerNonce, controllerFingerprint, p2p,
                chunkEncryptionPublicKey, purpose, null);
    }

    private CapabilityInfo capability(String token, String deviceId, List<String> permissions, String controllerNonce,
            String controllerFingerprint, boolean p2p, String chunkEncryptionPublicKey, String purpose,
            String nativeSessionId) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        if (nativeSessionId != null) {
            // A signaling-bound capability is only valid for a plain P2P session.
            if (!p2p || chunkEncryptionPublicKey != null || purpose != null)
                throw new IOException("Invalid native capability context");
            requireSignalingBytes(signalingSessionId(nativeSessionId), 16);
            body.put("signalingSessionId", nativeSessionId);
        }
        String transport = p2p ? "P2P" : "LAN";
        body.put("sessionTransport", transport);
        body.put("requestedPermissions", List.copyOf(permissions));
        body.put("controllerKeyHash", controllerFingerprint);
        // A null or blank nonce is left out of the body entirely.
        if (controllerNonce != null && !controllerNonce.isBlank()) body.put("hostNonce", controllerNonce);
        // Entries from the installation client are added last, so they replace any key already set
        // above.
        body.putAll(installationClient.authorize(token, deviceId, permissions, controllerFingerprint, controllerNonce,
                transport, chunkEncryptionPublicKey, purpose));
        // URLEncoder turns a space into '+', which is form encoding, so it is swapped for %20 in a
        // path segment; a real '+' is already %2B and is left alone.
        String encodedDevice = URLEncoder.encode(deviceId, StandardCharsets.UTF_8).replace("+", "%20");
        Map<String, Object> response;
        try {
            response = post("/api/v1/devices/" + encodedDevice + "/capabilities", token, body);
        } catch (PortalException error) {
            // 404 and 405 mean the portal lacks this route; other 4xx except 408 and 429 count as
            // a denial; 408, 429 and 5xx are rethrown as they are.
            if (error.status == 404 || error.status == 405) throw new ControllerInstallationClient.UpdateRequiredException();
            if (error.status >= 400 && error.status < 500 && error.status != 408 && error.status != 429)
                throw new ControllerInstallationClient.AuthorizationDeniedException();
            throw error;
        }
        String capability = optionalString(response, "capability");
        // If there is no capability field, the token field is used instead.
        if (capability.isBlank()) capability = optionalString(response, "token");
        if (capability.isBlank()) throw new IOException("The portal did not return a session capability");
        return new CapabilityInfo(capability, number(response, "expiresAt"), optionalString(response, "hostNonce"),
                DirectEndpointPolicy.fromDevice(response), optionalString(response, "hostPublicKey"),
                optionalString(response, "hostKeyAlgorithm"), authorizationId(response.get("securityAuthorizationId")));
    }

    record CapabilityInfo(String token, long expiresAt, String hostNonce,
            java.util.List<DirectEndpointPolicy.Endpoint> endpointCandidates,
            String hostPublicKey, String hostKeyAlgorithm, String securityAuthorizationId) {
        CapabilityInfo(String token, long expiresAt, String hostNonce,
                java.util.List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                String hostPublicKey, String hostKeyAlgorithm) {
            // Without an authorization id, the empty string is stored instead of null.
            this(token, expiresAt, hostNonce, endpointCandidates, hostPublicKey, hostKeyAlgorithm, "");
        }
    }
    /**
     * The code is empty when the portal gave none or gave one that failed validation.
     */
    static final class PortalException extends IOException {
        final int status; final String code;
        String code() { return code; }
        PortalException(int status, String message) { this(status, message, ""); }
        PortalException(int status, String message, String code) {
            super(message); this.status = status; this.code = code;
        }
    }
}
