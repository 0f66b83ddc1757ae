/*
 * Runs a real WindowsHostService end to end over a loopback direct P2P link. Each test reserves a
 * direct-client slot under a random token, connects a host and controller transport pair, and
 * sends an authorize message whose capability is signed either by the pinned test issuer or by a
 * stranger key. The controller's listener puts parsed JSON into texts, JPEG frames into frames,
 * and counts down controllerClosed on close. The tests read these back through next and poll, with
 * 10-second limits. The order is always reserveDirectClient, then connect, which activates the
 * reservation, then authorize.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.StunCandidateGatherer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts behind the capability check: the verifier is built through its package-private
 * constructor with this test's own pinned key, so the production pin stays untouched.
 */
class WindowsHostServiceTest {
    /**
     * Nine-digit device id, sent as the capability's deviceId claim and expected back in the
     * device metrics.
     */
    private static final String DEVICE = "730000001";
    /**
     * One shared source for tokens, session ids, punch secrets and jti values.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Files received over P2P land here; the transfer result names the file to read back.
     */
    @TempDir Path inbox;
    private KeyPair issuer;
    private WindowsHostService service;
    /**
     * Two threads, so the host and controller sides of connect run at the same time and connect
     * can wait for both.
     */
    private final ExecutorService connectors = Executors.newFixedThreadPool(2);
    /**
     * Filled by the controller listener; next drains it, so messages of other types are consumed
     * and lost while it searches.
     */
    private final BlockingQueue<Map<?, ?>> texts = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * Counts down once, when the controller transport reports that it closed.
     */
    private final CountDownLatch controllerClosed = new CountDownLatch(1);
    /**
     * Set by connect; stop closes it only if a test got that far.
     */
    private WindowsDirectP2pTransport controller;

    @BeforeEach
    void start() throws Exception {
        // A fresh issuer key for each test, pinned below under the key id "test-issuer".
        issuer = p256();
        // The pin has the form kid=base64url(public key encoding); the audience and issuer strings
        // must equal the aud and iss claims that authorize writes.
        WindowsHostCapabilityVerifier verifier = new WindowsHostCapabilityVerifier(
                "test-issuer=" + b64(issuer.getPublic().getEncoded()), "front-support-host", "front-support-control-plane");
        // Stands in for persisted authorization-version storage: save always reports success, and
        // clear resets the value to 0.
        AtomicLong recorded = new AtomicLong();
        service = new WindowsHostService(DEVICE, null, verifier, new WindowsHostAuthorizationState(
                new WindowsHostAuthorizationState.Store() {
                    @Override public long load() { return recorded.get(); }
                    @Override public boolean save(long version) { recorded.set(version); return true; }
                    @Override public void clear() { recorded.set(0); }
                }), inbox, null);
    }

    @AfterEach
    void stop() {
        if (controller != null) controller.close();
        service.close();
        // shutdownNow interrupts any connect task still blocked when a test fails early.
        connectors.shutdownNow();
    }

    @Test
    void verifiedClientGetsFramesInputMetricsAndFiles() throws Exception {
        // A real undecorated frame covering the screen holds the text field, so injected input
        // reaches it; the listener records the screen point of each mouse press.
        JTextField field = new JTextField();
        JFrame frame = new JFrame();
        AtomicReference<Point> pressed = new AtomicReference<>();
        field.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) { pressed.set(event.getLocationOnScreen()); }
        });
        // The default screen's bounds size the frame and give the expected tap position below.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getBounds();
        SwingUtilities.invokeAndWait(() -> {
            frame.setUndecorated(true);
            frame.add(field);
            frame.setBounds(screen);
            frame.setVisible(true);
        });
        try {
            String token = b64(bytes(32));
            WindowsHostService.DirectClientReservation reservation =
                    service.reserveDirectClient(token, false, "controller-test-1", true);
            KeyPair controllerKey = p256();
            connect(reservation);
            controller.sendText(authorize(issuer.getPrivate(), controllerKey, token));

            // next skips other message types, so ready must come before control_status in the
            // stream.
            assertEquals("windows", next("ready").get("platform"));
            assertEquals(Boolean.TRUE, next("control_status").get("available"));
            assertTrue(reservation.sessionAuthorized());
            byte[] jpeg = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(jpeg);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            // Checks that the decoded frame is no wider than 2560 and no taller than 1440.
            assertTrue(image.getWidth() > 0 && image.getWidth() <= 2560 && image.getHeight() <= 1440);
            // The assertion below expects another frame after this acknowledgement.
            controller.sendText("{\"type\":\"frame_ack\"}");
            assertNotNull(frames.poll(10, TimeUnit.SECONDS), "a second frame follows the acknowledgement");

            // Coordinates are fractions of the screen; the text "ab" followed by backspace should
            // leave "a" in the field.
            controller.sendText("{\"type\":\"tap\",\"x\":0.25,\"y\":0.75}");
            controller.sendText("{\"type\":\"text\",\"text\":\"ab\"}");
            controller.sendText("{\"type\":\"key\",\"key\":\"backspace\"}");
            // Input is applied asynchronously, so the field is read on the event thread every 100
            // ms until it shows "a" or 10 seconds pass.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            AtomicReference<String> typed = new AtomicReference<>();
            do {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> typed.set(field.getText()));
            } while (!"a".equals(typed.get()) && System.nanoTime() < deadline);
            assertEquals("a", typed.get());
            // The fraction scales by size minus one; on a 1920x1080 screen at the origin, x =
            // round(0.25*1919) = 480 and y = round(0.75*1079) = 809.
            assertEquals(new Point(screen.x + Math.round(0.25f * (screen.width - 1)),
                    screen.y + Math.round(0.75f * (screen.height - 1))), pressed.get());

            // The reply must echo this requestId and carry the host's device id.
            controller.sendText("{\"type\":\"device_metrics_request\",\"requestId\":\"metrics-1\"}");
            Map<?, ?> metrics = next("device_metrics");
            assertEquals("metrics-1", metrics.get("requestId"));
            assertEquals(DEVICE, ((Map<?, ?>) metrics.get("device")).get("deviceId"));

            Path source = Files.createTempFile("host-service", ".txt");
            Files.writeString(source, "file content");
            // The progress callback is ignored; the returned transferId must match the one in the
            // p2p_file_result.
            String transferId = P2pFileTransfer.send(source, controller, (sent, total) -> { });
            Map<?, ?> result = next("p2p_file_result");
            assertEquals(transferId, result.get("transferId"));
            assertEquals(Boolean.TRUE, result.get("ok"));
            // Resolves the name reported by the host inside inbox and compares its bytes with the
            // source file.
            assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(inbox.resolve((String) result.get("name"))));
            Files.delete(source);
        } finally {
            // The frame is disposed even when an assertion above fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void attendedClientIsServedOnlyAfterLocalAllow() throws Exception {
        String token = b64(bytes(32));
        // True here makes the client attended, so the host shows a local prompt before serving it.
        WindowsHostService.DirectClientReservation reservation =
                service.reserveDirectClient(token, true, "controller-test-6", false);
        connect(reservation);
        controller.sendText(authorize(issuer.getPrivate(), p256(), token));

        JDialog prompt = null;
        // Polls every open Window every 50 ms for up to 10 seconds until a JDialog is showing.
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); prompt == null
                && System.nanoTime() < deadline; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) if (window instanceof JDialog dialog && dialog.isShowing()) prompt = dialog;
        }
        assertNotNull(prompt, "an attended client raises the local prompt");
        // The capability has already been accepted, yet nothing has been sent to the controller
        // while the prompt waits.
        assertTrue(texts.isEmpty() && reservation.sessionAuthorized(), "the client waits unserved");
        List<JButton> buttons = new ArrayList<>();
        collect(prompt.getContentPane(), buttons);
        // Clicks the last JButton found in depth-first order, which this test treats as the allow
        // choice.
        SwingUtilities.invokeAndWait(() -> buttons.get(buttons.size() - 1).doClick());
        assertEquals("windows", next("ready").get("platform"));
    }

    /**
     * Depth-first over the component tree, adding buttons in their container order and descending
     * into nested containers.
     */
    private static void collect(Container parent, List<JButton> buttons) {
        for (Component child : parent.getComponents()) {
            if (child instanceof JButton button) buttons.add(button);
            else if (child instanceof Container container) collect(container, buttons);
        }
    }

    @Test
    void capabilityFromAnotherIssuerClosesTheReservation() throws Exception {
        String token = b64(bytes(32));
        WindowsHostService.DirectClientReservation reservation =
                service.reserveDirectClient(token, false, "controller-test-2", false);
        connect(reservation);
        // The capability is signed by a freshly generated key that the verifier does not pin, so
        // the host refuses it and the link closes.
        controller.sendText(authorize(p256().getPrivate(), p256(), token));

        assertTrue(controllerClosed.await(10, TimeUnit.SECONDS));
        assertFalse(reservation.isOpen());
        assertFalse(reservation.sessionAuthorized());
        assertTrue(texts.isEmpty(), "nothing is sent before admission");
    }

    @Test
    void admissionSlotsAndMetadataReservationExcludeEachOther() throws Exception {
        // While one reservation is pending, a second one throws DirectReservationBusyException
        // until the first is closed.
        WindowsHostService.DirectClientReservation pending =
                service.reserveDirectClient(b64(bytes(32)), false, "controller-test-3", false);
        assertThrows(WindowsHostService.DirectReservationBusyException.class,
                () -> service.reserveDirectClient(b64(bytes(32)), false, "controller-test-4", false));
        pending.close();

        AtomicInteger observed = new AtomicInteger();
        service.installHostCredentialObserver(observed::incrementAndGet);
        // While the metadata reservation is held, remote-source admission is refused, a second
        // metadata reservation throws IOException, and a direct-client reservation reports busy.
        WindowsHostService.OwnedMetadataReservation59 metadata = service.reserveOriginalOwnedMetadata59();
        assertTrue(metadata.currentOriginalMetadata59());
        assertFalse(service.admitOriginalRemoteSource59());
        assertThrows(IOException.class, service::reserveOriginalOwnedMetadata59);
        assertThrows(WindowsHostService.DirectReservationBusyException.class,
                () -> service.reserveDirectClient(b64(bytes(32)), false, "controller-test-5", false));
        metadata.releaseAfterOriginalMetadata59();
        // A second release leaves the same state as one; the observer count below ends at 1
        // despite the two calls.
        metadata.releaseAfterOriginalMetadata59();
        assertFalse(metadata.currentOriginalMetadata59());
        assertTrue(service.admitOriginalRemoteSource59());
        assertEquals(1, observed.get());
    }

    /**
     * Builds both ends of the link with one random session id and punch secret; each side gets its
     * own ephemeral key pair, the other side's public key and the other's loopback candidates, and
     * on the host side the reservation sits where the controller passes its Listener.
     */
    private void connect(WindowsHostService.DirectClientReservation reservation) throws Exception {
        String session = b64(bytes(16));
        String punch = b64(bytes(32));
        KeyPair hostKeys = DirectP2pSession.generateEphemeralKeyPair();
        KeyPair controllerKeys = DirectP2pSession.generateEphemeralKeyPair();
        StunCandidateGatherer hostRoute = StunCandidateGatherer.loopbackForTest();
        StunCandidateGatherer controllerRoute = StunCandidateGatherer.loopbackForTest();
        Future<WindowsDirectP2pTransport> host = connectors.submit(() -> WindowsDirectP2pTransport.connect(
                hostRoute, DirectP2pSession.Role.HOST, session, punch, hostKeys,
                DirectP2pSession.encodePublicKey(controllerKeys.getPublic()), controllerRoute.candidates(),
                10_000, 1_200, reservation));
        Future<WindowsDirectP2pTransport> peer = connectors.submit(() -> WindowsDirectP2pTransport.connect(
                controllerRoute, DirectP2pSession.Role.CONTROLLER, session, punch, controllerKeys,
                DirectP2pSession.encodePublicKey(hostKeys.getPublic()), hostRoute.candidates(), 10_000, 1_200,
                new WindowsDirectP2pTransport.Listener() {
                    @Override public void onText(String text) {
                        // Messages that do not parse to a JSON object are dropped.
                        if (PortalClient.Json.parse(text) instanceof Map<?, ?> message) texts.add(message);
                    }
                    @Override public void onVideo(byte[] jpeg) { frames.add(jpeg); }
                    @Override public void onClosed(String reason) { controllerClosed.countDown(); }
                }));
        // Waits up to 20 seconds for each side, then hands the host transport to the reservation
        // so it can receive the authorize message.
        controller = peer.get(20, TimeUnit.SECONDS);
        reservation.activate(host.get(20, TimeUnit.SECONDS));
    }

    private Map<?, ?> next(String type) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            Map<?, ?> message = texts.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && type.equals(message.get("type"))) return message;
        }
        throw new AssertionError("No " + type + " message");
    }

    /** The authorize message for a capability signed by capabilityKey, bound to token as hostNonce. */
    private static String authorize(PrivateKey capabilityKey, KeyPair controllerKey, String token) throws Exception {
        // The controller's public key is hashed into controllerKeyHash, binding the capability to
        // the key that signs the proof.
        String controllerPublic = b64(controllerKey.getPublic().getEncoded());
        // Times are in seconds, and exp is set 120 seconds after iat.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("aud", "front-support-host");
        claims.put("iss", "front-support-control-plane");
        claims.put("sub", "9b2f1c9e-2f6d-4d6a-8c38-2b1d6f0e5a11");
        claims.put("deviceId", DEVICE);
        claims.put("iat", now);
        claims.put("exp", now + 120);
        claims.put("permissions", List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"));
        // The reservation token becomes hostNonce, tying the capability to that one reservation.
        claims.put("hostNonce", token);
        claims.put("controllerKeyHash", WindowsHostCapabilityVerifier.controllerKeyHash(controllerPublic));
        claims.put("jti", "capability-" + b64(bytes(12)));
        claims.put("authorizationVersion", 1);
        // Builds header.claims as unpadded base64url JSON; the issuer signs these ASCII bytes, and
        // its signature becomes the third dot-separated part.
        String signed = b64(PortalClient.Json.write(Map.of("alg", "ES256", "typ", "FSCAP", "kid", "test-issuer"))
                .getBytes(StandardCharsets.UTF_8)) + "." + b64(PortalClient.Json.write(claims).getBytes(StandardCharsets.UTF_8));
        String capability = signed + "." + b64(sign(capabilityKey, signed));
        // The controller's private key signs the canonical form of the proof method, path and
        // capability, which shows it holds the key named in controllerPublicKey.
        String proof = b64(sign(controllerKey.getPrivate(), WindowsHostCapabilityVerifier.proofCanonical(
                WindowsHostService.PROOF_METHOD, WindowsHostService.PROOF_PATH, capability)));
        return PortalClient.Json.write(Map.of("type", "authorize", "capability", capability,
                "controllerPublicKey", controllerPublic, "proof", proof));
    }

    private static byte[] sign(PrivateKey key, String text) throws Exception {
        // The P1363 format gives the raw r and s values, 64 bytes for P-256, rather than a DER
        // sequence, as ES256 expects.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.US_ASCII));
        return signature.sign();
    }

    private static KeyPair p256() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] bytes(int length) {
        byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }

    private static String b64(byte[] value) {
        // URL-safe alphabet without padding: 32 bytes become 43 characters and 16 bytes become 22.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
