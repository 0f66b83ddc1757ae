/*
 * Drives RemoteSessionWindow end to end on the Swing event thread. open() builds an Inventory over
 * the given lanes and opens a window for an OutboundConnectionIntent. sessionWindow, find,
 * waitFor, waitUntil and onEdt locate the window and its named components and poll it from the
 * test thread. The third test scripts a host listener that answers the first message with a ready
 * state and one video frame, then records every message. This checks frame acknowledgement, tap
 * coordinates, an upload and disconnect. Host-side blocking work runs on hostWork, which is shut
 * down after each test together with every open window.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.p2p.P2pSignalingService;
import com.dratara.p2p.StunCandidateGatherer;
import com.dratara.stubs.portal.PortalStandIn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens session windows through the intake (RemoteSessionWindow.Inventory.open) the way the main
 * class does. The first test runs the real producers against the portal stand-in and this
 * program's own host service, whose production pinned-key check refuses the stand-in's
 * capability; loopback candidates replace STUN gathering because the lanes run on one machine.
 * The second builds the transport pair directly and plays the host itself.
 */
class RemoteSessionWindowTest {
    /**
     * The device id used to enroll the host, send its heartbeats and build every intent.
     */
    private static final String DEVICE = "731000001";
    private static final SecureRandom RANDOM = new SecureRandom();

    @TempDir Path directory;
    /**
     * Runs host-side blocking work, such as polling for offers and connecting. shutdownNow after
     * each test interrupts any task still running.
     */
    private final ExecutorService hostWork = Executors.newCachedThreadPool();

    @AfterEach
    void closeWindows() throws Exception {
        hostWork.shutdownNow();
        // Every window is disposed on the event thread so the next test's sessionWindow() cannot
        // find a frame left over from this one.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    @Test
    void hostRefusesTheStandInCapabilityAndTheWindowShowsAndRecordsIt() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ControllerInstallationKey key = new ControllerInstallationKey(generator.generateKeyPair());
        try (PortalStandIn standIn = PortalStandIn.start(0)) {
            String base = "http://127.0.0.1:" + standIn.port();
            PortalClient portal = new PortalClient(base, () -> key);
            portal.register("ray@example.com", "correct horse".toCharArray());
            String token = portal.login("ray@example.com", "correct horse".toCharArray()).token();
            P2pSignalingHttpClient signaling = new P2pSignalingHttpClient(base);
            // Enrolling under the account's token makes the device appear in that account's device
            // list.
            String deviceToken = signaling.enroll(token, DEVICE, "Desk", "1.0").deviceToken();
            StunCandidateGatherer hostRoute = StunCandidateGatherer.loopbackForTest();
            // The heartbeat publishes the host's loopback candidates, which the controller then
            // reaches through the offer and answer.
            signaling.heartbeat(deviceToken, DEVICE, "host-instance-1", "1.0", hostRoute.candidates(), false, "IDLE");
            // An in-memory authorization store: load returns the saved version, save records it
            // and reports success, and clear resets it to 0.
            AtomicLong recorded = new AtomicLong();
            try (WindowsHostService host = new WindowsHostService(DEVICE, deviceToken,
                    WindowsHostCapabilityVerifier.production(), new WindowsHostAuthorizationState(
                    new WindowsHostAuthorizationState.Store() {
                        @Override public long load() { return recorded.get(); }
                        @Override public boolean save(long version) { recorded.set(version); return true; }
                        @Override public void clear() { recorded.set(0); }
                    }), directory, null)) {
                // The host's side as its agent runs it: the offer, a reservation, the answer, the transport.
                Future<WindowsHostService.DirectClientReservation> served = hostWork.submit(() -> {
                    P2pSignalingService.Offer offer = null;
                    while (offer == null) offer = signaling.pollOffer(deviceToken, DEVICE, 5);
                    // A fresh 32-byte nonce is used both for the reservation and in the answer
                    // sent back.
                    String nonce = b64(32);
                    WindowsHostService.DirectClientReservation reservation =
                            host.reserveDirectClient(nonce, false, offer.controllerInstanceId(), false);
                    KeyPair keys = DirectP2pSession.generateEphemeralKeyPair();
                    signaling.answer(deviceToken, DEVICE, offer.sessionId(), hostRoute.candidates(),
                            DirectP2pSession.encodePublicKey(keys.getPublic()), nonce);
                    // The reservation is both the transport's listener and the holder activated
                    // with the connected transport.
                    reservation.activate(WindowsDirectP2pTransport.connect(hostRoute, DirectP2pSession.Role.HOST,
                            offer.sessionId(), offer.punchToken(), keys, offer.controllerPublicKey(),
                            offer.controllerCandidates(), 10_000, 1_200, reservation));
                    return reservation;
                });
                List<PortalClient.DeviceInfo> devices = portal.devices(token);
                // The policy is resolved from the same token and account generation 1 that the
                // device list was fetched with, and the intent carries them too.
                OutboundConnectionIntent intent = new OutboundConnectionIntent(DEVICE, "", null, false, 0,
                        SavedDeviceConnectionPolicy.resolve(new SavedDeviceConnectionPolicy.Snapshot(token, 1, devices),
                                token, 1, DEVICE, false, null), token, 1);
                SessionHistoryModel history = SessionHistoryModel.sessionWindows();
                // History is scoped to this account on this portal before the window records
                // anything.
                history.setScope(SessionHistoryModel.Scope.account(base, "ray@example.com"));
                // The gatherer factory ignores the STUN host, port and timeout and returns a
                // loopback gatherer.
                RemoteSessionWindow.Inventory inventory = open(new RemoteSessionProducers(
                        (stunHost, stunPort, timeout) -> StunCandidateGatherer.loopbackForTest()), intent, portal, token, history);

                String refused = RemoteSessionWindowText.text(Locale.ENGLISH, RemoteSessionWindowText.Key.REFUSED);
                JFrame window = waitFor(RemoteSessionWindowTest::sessionWindow);
                // Polls the window's status label on the event thread until it shows the English
                // refusal text.
                waitUntil(() -> refused.equals(onEdt(() -> ((JLabel) find(window, "sessionStatus")).getText())));
                WindowsHostService.DirectClientReservation reservation = served.get(5, TimeUnit.SECONDS);
                // The host's reservation ends neither open nor authorized.
                assertFalse(reservation.isOpen() || reservation.sessionAuthorized(), "the host closed the refused client");
                // The window wrote one history entry for the device, with outcome ENDED.
                SessionHistoryModel.Entry entry = history.snapshot().entries().get(0);
                assertEquals(DEVICE, entry.deviceId());
                assertEquals(SessionHistoryModel.Outcome.ENDED, entry.outcome());
                assertEquals(1, onEdt(() -> inventory.views().size()));
                // A closing event sent to the frame must remove its view from the inventory.
                SwingUtilities.invokeAndWait(() -> window.dispatchEvent(
                        new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
                assertEquals(0, onEdt(() -> inventory.views().size()), "a closed window leaves the list");
            }
        }
    }

    @Test
    void unreachablePortalEndsTheAttemptWithItsFailureCode() throws Exception {
        // No session token is carried here, and the lanes are null, so the attempt fails at the
        // portal.
        OutboundConnectionIntent intent = new OutboundConnectionIntent(DEVICE, "", null, false, 0,
                new SavedDeviceConnectionPolicy.Decision(SavedDeviceConnectionPolicy.Mode.GUEST_ATTENDED, null), null, 0);
        open(null, intent, new PortalClient("http://127.0.0.1:9", () -> null), "token", SessionHistoryModel.sessionWindows());
        JFrame window = waitFor(RemoteSessionWindowTest::sessionWindow);
        // The expected text is the FAILED template with CONNECTION_REFUSED filled in.
        String failed = String.format(RemoteSessionWindowText.text(Locale.ENGLISH, RemoteSessionWindowText.Key.FAILED), "CONNECTION_REFUSED");
        waitUntil(() -> failed.equals(onEdt(() -> ((JLabel) find(window, "sessionStatus")).getText())));
        // Once the attempt has failed there is nothing to disconnect, so the button is disabled.
        assertFalse(onEdt(() -> find(window, "sessionDisconnect").isEnabled()));
    }

    @Test
    void frameClickUploadAndDisconnectBehindTheCheck() throws Exception {
        // Every text message the scripted host receives, parsed as JSON, in arrival order.
        BlockingQueue<Map<?, ?>> received = new LinkedBlockingQueue<>();
        CountDownLatch hostClosed = new CountDownLatch(1);
        AtomicReference<WindowsDirectP2pTransport> hostSide = new AtomicReference<>();
        AtomicReference<WindowsDirectP2pTransport> controllerSide = new AtomicReference<>();
        Path inbox = Files.createDirectories(directory.resolve("inbox"));
        P2pFileTransfer.Receiver files = new P2pFileTransfer.Receiver(inbox, text -> hostSide.get().sendText(text));
        byte[] frame = jpeg();
        // Makes sure the host's greeting (ready, control_status and one frame) is sent only once,
        // in answer to the first message.
        java.util.concurrent.atomic.AtomicBoolean greeted = new java.util.concurrent.atomic.AtomicBoolean();
        WindowsDirectP2pTransport.Listener host = new WindowsDirectP2pTransport.Listener() {
            @Override public void onText(String text) {
                Map<?, ?> message = (Map<?, ?>) PortalClient.Json.parse(text);
                if (greeted.compareAndSet(false, true)) {
                    hostSide.get().sendText("{\"type\":\"ready\",\"platform\":\"windows\",\"displayControlVersion\":1,"
                            + "\"displayCount\":1}");
                    hostSide.get().sendText("{\"type\":\"control_status\",\"available\":true}");
                    try {
                        hostSide.get().sendVideo(frame);
                    } catch (java.io.IOException failed) {
                        throw new IllegalStateException(failed);
                    }
                }
                // The message is recorded after any greeting, so the first entry is the lane's
                // hello.
                received.add(message);
            }
            @Override public void onFile(byte[] payload) {
                try {
                    files.handleChunk(payload);
                } catch (java.io.IOException failed) {
                    throw new IllegalStateException(failed);
                }
            }
            @Override public void onClosed(String reason) { hostClosed.countDown(); }
        };
        // A single P2P lane that builds both ends on loopback without signaling. The controller's
        // listener comes from listeners.apply, so the window receives the host's greeting and
        // frame.
        RemoteSessionWindow.Lanes pair = (launch, runtime, diagnostics, listeners) -> Map.of(
                OutboundConnectionFlow.Lane.P2P, (intent, request) -> {
                    String session = b64(16);
                    String punch = b64(32);
                    KeyPair hostKeys = DirectP2pSession.generateEphemeralKeyPair();
                    KeyPair controllerKeys = DirectP2pSession.generateEphemeralKeyPair();
                    StunCandidateGatherer hostRoute = StunCandidateGatherer.loopbackForTest();
                    StunCandidateGatherer controllerRoute = StunCandidateGatherer.loopbackForTest();
                    // The host connects on hostWork so both connect calls can proceed together.
                    Future<WindowsDirectP2pTransport> hosted = hostWork.submit(() -> WindowsDirectP2pTransport.connect(
                            hostRoute, DirectP2pSession.Role.HOST, session, punch, hostKeys,
                            DirectP2pSession.encodePublicKey(controllerKeys.getPublic()), controllerRoute.candidates(),
                            10_000, 1_200, host));
                    WindowsDirectP2pTransport controller = WindowsDirectP2pTransport.connect(controllerRoute,
                            DirectP2pSession.Role.CONTROLLER, session, punch, controllerKeys,
                            DirectP2pSession.encodePublicKey(hostKeys.getPublic()), hostRoute.candidates(), 10_000, 1_200,
                            listeners.apply(OutboundConnectionFlow.Lane.P2P));
                    // The host end must connect within 20 seconds.
                    hostSide.set(hosted.get(20, TimeUnit.SECONDS));
                    controllerSide.set(controller);
                    // The returned lane result pairs the controller transport with the hello text,
                    // which the host must receive first.
                    return new RemoteSessionProducers.P2p(controller, "{\"type\":\"hello\"}");
                });
        OutboundConnectionIntent intent = new OutboundConnectionIntent(DEVICE, "", null, true, 0,
                new SavedDeviceConnectionPolicy.Decision(SavedDeviceConnectionPolicy.Mode.GUEST_ATTENDED, null), null, 0);
        open(pair, intent, new PortalClient("http://127.0.0.1:9", () -> null), "token",
                SessionHistoryModel.sessionWindows());
        JFrame window = waitFor(RemoteSessionWindowTest::sessionWindow);
        assertEquals("hello", next(received).get("type"), "the route's authorization is the first message");

        assertEquals("frame_ack", next(received).get("type"), "a presented frame is acknowledged");
        Component screen = onEdt(() -> find(window, "remoteScreen"));
        // Paints the screen component into an offscreen image on the event thread so its pixels
        // can be read.
        BufferedImage drawn = onEdt(() -> {
            BufferedImage canvas = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = canvas.createGraphics();
            screen.paint(graphics);
            graphics.dispose();
            return canvas;
        });
        Color centre = new Color(drawn.getRGB(drawn.getWidth() / 2, drawn.getHeight() / 2));
        // JPEG is lossy, so the centre of the red frame is checked against thresholds rather than
        // an exact colour.
        assertTrue(centre.getRed() > 200 && centre.getGreen() < 60 && centre.getBlue() < 60, "the frame is on the canvas");

        // A click at the centre of the screen must become a tap with coordinates near 0.5, within
        // 0.05 either way.
        SwingUtilities.invokeAndWait(() -> screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, screen.getWidth() / 2, screen.getHeight() / 2, 1, false, MouseEvent.BUTTON1)));
        Map<?, ?> tap = next(received);
        assertEquals("tap", tap.get("type"));
        assertEquals(0.5, ((Number) tap.get("x")).doubleValue(), 0.05);
        assertEquals(0.5, ((Number) tap.get("y")).doubleValue(), 0.05);

        Path local = Files.createDirectories(directory.resolve("local"));
        Files.writeString(local.resolve("notes.txt"), "uploaded content");
        // Opens the files page and points the local browser at a folder holding one file.
        SwingUtilities.invokeAndWait(() -> {
            ((AbstractButton) find(window, "sessionPageFiles")).doClick();
            ((FileTransferWorkspacePanel) find(window, "fileTransferWorkspace")).navigateLocal(local);
        });
        JTable table = (JTable) onEdt(() -> find(window, "fileTransferLocalFiles"));
        // The local listing fills in asynchronously, so the test waits for its single row.
        waitUntil(() -> onEdt(() -> table.getRowCount() == 1));
        SwingUtilities.invokeAndWait(() -> {
            table.setRowSelectionInterval(0, 0);
            ((AbstractButton) find(window, "fileTransferUpload")).doClick();
        });
        // The selected file is uploaded and saved in the host's inbox with the same content.
        waitUntil(() -> Files.exists(inbox.resolve("notes.txt")));
        assertEquals("uploaded content", Files.readString(inbox.resolve("notes.txt")));

        // Disconnect must close both ends: the host listener sees the close, and the controller
        // transport reports that it is disconnected.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(window, "sessionDisconnect")).doClick());
        assertTrue(hostClosed.await(10, TimeUnit.SECONDS), "the host's end closed");
        assertFalse(controllerSide.get().isConnected(), "the controller's end closed");
        files.close();
    }

    /** The intake as the main class runs it, on the EDT. */
    private static RemoteSessionWindow.Inventory open(RemoteSessionWindow.Lanes lanes,
            OutboundConnectionIntent intent, PortalClient portal, String token, SessionHistoryModel history) {
        // The intake runs on the event thread, as in the main class. The account supplier reports
        // the given token with the intent's account generation.
        return onEdt(() -> {
            RemoteSessionWindow.Inventory inventory = new RemoteSessionWindow.Inventory(lanes);
            inventory.open(intent, portal, () -> new OutboundSessionOwner.AccountState(token, intent.accountGeneration()),
                    () -> true, rejected -> { }, history, null);
            return inventory;
        });
    }

    private static JFrame sessionWindow() {
        for (Window window : Window.getWindows()) {
            // Only a showing JFrame named remoteSessionWindow counts. A hidden or disposed frame
            // is skipped, and null means none is open yet.
            if (window instanceof JFrame frame && "remoteSessionWindow".equals(frame.getName()) && frame.isShowing()) {
                return frame;
            }
        }
        return null;
    }

    /**
     * A depth-first search by component name that returns the first match, or null if nothing
     * matches.
     */
    private static Component find(Container parent, String name) {
        for (Component child : parent.getComponents()) {
            if (name.equals(child.getName())) return child;
            if (child instanceof Container container) {
                Component found = find(container, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Map<?, ?> next(BlockingQueue<Map<?, ?>> queue) throws InterruptedException {
        // Fails the test if the host receives nothing within 20 seconds.
        Map<?, ?> message = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull(message, "the host received a message");
        return message;
    }

    /**
     * Evaluates the value on the event thread every 50 ms until it is non-null or 20 seconds have
     * passed, then asserts that it was found.
     */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        T found = null;
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
                (found = onEdt(value)) == null && System.nanoTime() < deadline; ) Thread.sleep(50);
        assertNotNull(found);
        return found;
    }

    /**
     * Checks the condition every 50 ms for up to 30 seconds, then checks it once more for the
     * assertion. The conditions hop to the event thread themselves through onEdt.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                !condition.getAsBoolean() && System.nanoTime() < deadline; ) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the work with invokeAndWait and returns its value. Any failure is wrapped in
     * IllegalStateException. Because invokeAndWait throws if called on the event thread, this must
     * be called from another thread.
     */
    private static <T> T onEdt(Callable<T> work) {
        AtomicReference<T> value = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    value.set(work.call());
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
        return value.get();
    }

    /**
     * A solid red 64 by 48 image encoded as JPEG. The test looks for its red at the centre of the
     * painted screen.
     */
    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Returns `bytes` random bytes as URL-safe Base64 without padding, used for session ids, punch
     * tokens and nonces.
     */
    private static String b64(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
