package com.dratara.controller;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.StunCandidateGatherer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The two lanes of one session window attempt. P2P: signaling settings, candidates from the STUN
 * gatherer, a signaling session (saved or guest), the host's answer, a capability bound to the
 * host's nonce, then the direct transport with the relay as its fallback. LAN (saved devices
 * only): the manual endpoint, the device's published endpoint or one found by LanDiscovery, a LAN
 * capability, then a WebSocket to port 8989. Both lanes deliver to the window's listener and hand
 * the capability proof to the window, which sends it as the first message.
 */
final class RemoteSessionProducers implements RemoteSessionWindow.Lanes {
    /** One connected route of either lane; closing it closes the route and what it owns. */
    interface Route extends AutoCloseable {
        CompletableFuture<Void> sendText(String text);

        /** The first message the window sends: the signed capability, or null for a guest. */
        String authorization();

        /** The P2P transport files travel on; null on the LAN lane. */
        WindowsDirectP2pTransport transport();

        @Override void close();
    }

    /** A P2P route owns its transport. */
    record P2p(WindowsDirectP2pTransport transport, String authorization) implements Route {
        @Override public CompletableFuture<Void> sendText(String text) { return transport.sendText(text); }
        @Override public void close() { transport.close(); }
        @Override public String toString() { return "RemoteSessionP2pRoute[redacted]"; }
    }

    @FunctionalInterface
    interface Gatherer {
        StunCandidateGatherer gather(String host, int port, int timeoutMillis) throws IOException;
    }

    private final Gatherer gatherers;

    /** Production passes StunCandidateGatherer::gather. */
    RemoteSessionProducers(Gatherer gatherers) {
        this.gatherers = gatherers;
    }

    @Override
    public Map<OutboundConnectionFlow.Lane, OutboundConnectionFlow.Producer<Route>> lanes(
            RemoteSessionWindowLaunch launch, RemoteSessionRuntime<Route> runtime, ConnectionDiagnostics diagnostics,
            Function<OutboundConnectionFlow.Lane, WindowsDirectP2pTransport.Listener> listeners) {
        Map<OutboundConnectionFlow.Lane, OutboundConnectionFlow.Producer<Route>> lanes =
                new EnumMap<>(OutboundConnectionFlow.Lane.class);
        WindowsDirectP2pTransport.Listener p2p = listeners.apply(OutboundConnectionFlow.Lane.P2P);
        lanes.put(OutboundConnectionFlow.Lane.P2P, (intent, request) -> p2p(intent, request,
                launch.controllerInstance(), runtime, p2p, diagnostics));
        // A guest has no account capability to present on the LAN.
        if (launch.intent().decision().mode() == SavedDeviceConnectionPolicy.Mode.SAVED_ACCOUNT) {
            WindowsDirectP2pTransport.Listener lan = listeners.apply(OutboundConnectionFlow.Lane.LAN);
            lanes.put(OutboundConnectionFlow.Lane.LAN, (intent, request) -> lan(intent, request, lan));
        }
        return lanes;
    }

    private Route p2p(OutboundConnectionIntent intent, OutboundSessionOwner.Request request, String controllerInstance,
            RemoteSessionRuntime<Route> runtime, WindowsDirectP2pTransport.Listener listener,
            ConnectionDiagnostics diagnostics) throws Exception {
        PortalClient portal = request.portal();
        boolean guest = request.decision().mode() == SavedDeviceConnectionPolicy.Mode.GUEST_ATTENDED;
        String token = request.accountToken();
        String target = request.target();
        PortalClient.SignalingConfig config = portal.signalingConfig();
        diagnostics.record(ConnectionDiagnostics.Stage.SIGNALING);
        StunCandidateGatherer gatherer = gatherers.gather(config.stunHost(), config.stunPort(), 3_000);
        // The runtime closes the gatherer on every path until the transport takes it.
        if (!runtime.captureGatherer(gatherer)) throw new CancellationException("Session window closed");
        KeyPair keys = DirectP2pSession.generateEphemeralKeyPair();
        String key = DirectP2pSession.encodePublicKey(keys.getPublic());
        List<String> permissions = permissions(intent);
        PortalClient.SignalingSession created = guest
                ? portal.createGuestSignalingSession(target, controllerInstance, gatherer.candidates(), key, permissions)
                : portal.createSignalingSession(token, target, controllerInstance, gatherer.candidates(), key,
                        permissions);
        String sessionId = created.sessionId();
        // Closed through the runtime's own participant when the runtime is fenced, so a relayed
        // session keeps its pairing until the window ends.
        PortalClient closer = runtime.portal();
        runtime.captureSignalingCleanup(new SignalingSessionCleanup(() -> {
            if (guest) closer.closeGuestSignalingSession(created.guestToken(), sessionId);
            else closer.closeSignalingSession(token, sessionId, target);
        }, () -> guest ? closer.closeGuestSignalingSessionAsync(created.guestToken(), sessionId)
                : closer.closeSignalingSessionAsync(token, sessionId)), true);
        diagnostics.correlate(sessionId);
        PortalClient.SignalingSession answer = created;
        while (!"ANSWERED".equals(answer.status())) {
            if (!"WAITING_FOR_HOST".equals(answer.status()) || created.expiresAt() <= System.currentTimeMillis()) {
                throw new IOException("The remote computer did not answer");
            }
            answer = guest ? portal.guestSignalingSession(created.guestToken(), sessionId, 25)
                    : portal.signalingSession(token, sessionId, 25);
        }
        diagnostics.record(ConnectionDiagnostics.Stage.REMOTE_ONLINE);
        // The host admits only a capability that carries the nonce it answered with.
        String authorization = guest ? null : authorization(portal.capabilityP2p(token, target, permissions,
                answer.hostNonce(), WindowsHostCapabilityVerifier.controllerKeyHash(key)).token(), key, keys);
        if (!runtime.transferGatherer(gatherer)) throw new CancellationException("Session window closed");
        WindowsDirectP2pTransport transport = WindowsDirectP2pTransport.connect(gatherer,
                DirectP2pSession.Role.CONTROLLER, sessionId, created.punchToken(), keys, answer.hostPublicKey(),
                answer.hostCandidates(), config.directTimeoutMillis(), config.maxDatagramBytes(), listener,
                () -> portal.openRelay(guest ? created.guestToken() : token, sessionId,
                        DirectP2pSession.Role.CONTROLLER, target, guest));
        return new P2p(transport, authorization);
    }

    private Route lan(OutboundConnectionIntent intent, OutboundSessionOwner.Request request,
            WindowsDirectP2pTransport.Listener listener) throws Exception {
        PortalClient.DeviceInfo device = request.decision().device();
        DirectEndpointPolicy.Endpoint endpoint = intent.manualEndpoint();
        if (endpoint == null && !device.endpointCandidates().isEmpty()) endpoint = device.endpointCandidates().get(0);
        if (endpoint == null) {
            String found = LanDiscovery.discover(request.target(), Duration.ofSeconds(4));
            int colon = found.lastIndexOf(':');
            endpoint = new DirectEndpointPolicy.Endpoint(found.substring(0, colon),
                    Integer.parseInt(found.substring(colon + 1)));
        }
        KeyPair keys = DirectP2pSession.generateEphemeralKeyPair();
        String key = DirectP2pSession.encodePublicKey(keys.getPublic());
        String capability = request.portal().capability(request.accountToken(), request.target(),
                permissions(intent), device.hostNonce(), WindowsHostCapabilityVerifier.controllerKeyHash(key)).token();
        return Lan.connect(new URI("ws", null, endpoint.host(), endpoint.port(), "/", null, null), listener,
                authorization(capability, key, keys));
    }

    private static List<String> permissions(OutboundConnectionIntent intent) {
        return intent.files() ? List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER") : List.of("VIEW", "REMOTE_CONTROL");
    }

    /** The host's authorize message: the capability, this attempt's key and its proof over both. */
    static String authorization(String capability, String key, KeyPair keys) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(keys.getPrivate());
        signer.update(WindowsHostCapabilityVerifier.proofCanonical(WindowsHostService.PROOF_METHOD,
                WindowsHostService.PROOF_PATH, capability).getBytes(StandardCharsets.US_ASCII));
        return PortalClient.Json.write(Map.of("type", "authorize", "capability", capability,
                "controllerPublicKey", key, "proof", WindowsHostCapabilityVerifier.encodeBase64Url(signer.sign())));
    }

    /**
     * The LAN route: one WebSocket whose text messages are control messages and whose binary
     * messages are screen frames, watched by LegacyWebSocketLiveness, which aborts a silent socket.
     */
    static final class Lan implements Route, WebSocket.Listener {
        private final WindowsDirectP2pTransport.Listener listener;
        private final String authorization;
        private final LegacyWebSocketLiveness liveness;
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
        private boolean oversized;
        private volatile WebSocket socket;

        private Lan(WindowsDirectP2pTransport.Listener listener, String authorization) {
            this.listener = listener;
            this.authorization = authorization;
            liveness = new LegacyWebSocketLiveness(() -> listener.onClosed("timeout"));
        }

        static Lan connect(URI uri, WindowsDirectP2pTransport.Listener listener, String authorization)
                throws Exception {
            Lan lan = new Lan(listener, authorization);
            try {
                lan.socket = HttpClient.newHttpClient().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5))
                        .buildAsync(uri, lan).get(10, TimeUnit.SECONDS);
                lan.liveness.bind(lan.socket);
                return lan;
            } catch (Exception | Error failure) {
                lan.close();
                throw failure;
            }
        }

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            liveness.activity();
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                listener.onText(message);
            }
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            liveness.activity();
            // A frame over the decoder's limit is dropped whole.
            if (!oversized && binary.size() + data.remaining() <= LatestFrameDecoder.MAX_FRAME_BYTES) {
                byte[] part = new byte[data.remaining()];
                data.get(part);
                binary.writeBytes(part);
            } else {
                binary.reset();
                oversized = true;
            }
            if (last) {
                byte[] frame = binary.toByteArray();
                binary.reset();
                oversized = false;
                if (frame.length > 0) listener.onVideo(frame);
            }
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            liveness.activity();
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            liveness.close();
            listener.onClosed("closed");
            return null;
        }

        @Override public void onError(WebSocket webSocket, Throwable error) {
            liveness.close();
            listener.onClosed("error");
        }

        @Override public CompletableFuture<Void> sendText(String message) {
            return socket.sendText(message, true).thenApply(ignored -> null);
        }

        @Override public String authorization() { return authorization; }

        @Override public WindowsDirectP2pTransport transport() { return null; }

        @Override public void close() {
            liveness.close();
            WebSocket current = socket;
            if (current != null) current.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((ignored, error) -> current.abort());
        }

        @Override public String toString() { return "RemoteSessionLanRoute[redacted]"; }
    }
}
