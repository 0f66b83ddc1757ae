/*
 * Runs host mode end to end through the real frame against a local portal server on a free
 * loopback port. A static block points the preferences store at a temporary root; each test then
 * gets a fresh user.home and a cleared preference node, signs in through the login form and
 * enrolls through the home page. Checks combine the portal's view (device listed and online), the
 * host state label, and whether a live thread named AGENT exists. Every wait polls its condition
 * on the event thread for up to 180 seconds, and after each test all windows are disposed and the
 * agent thread must end before the next test starts.
 */
package com.dratara.controller;

import static com.dratara.controller.DrataRaControllerTest.click;
import static com.dratara.controller.DrataRaControllerTest.find;
import static com.dratara.controller.DrataRaControllerTest.onEdt;
import static com.dratara.controller.DrataRaControllerTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.StunCandidateGatherer;
import com.dratara.stubs.portal.PortalStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Host mode as the main class joins it, against the portal stand-in: each test is a new computer
 * (its own home directory, so its own host stores, and cleared preferences) whose owner belongs to
 * one managed company.
 */
class DrataRaControllerHostTest {
    /**
     * Used both when registering through PortalClient and when typing into the login form, so both
     * must agree.
     */
    private static final String PASSWORD = "correct-horse-42";
    /**
     * agentRunning matches this exact thread name, so if the agent's thread is renamed, every
     * agent check here would report it as stopped.
     */
    private static final String AGENT = "front-support-windows-p2p-host";
    /**
     * Holds the preferences store and one home directory per test, all created as children of this
     * folder.
     */
    private static final Path ROOT;
    private static PortalStandIn standIn;
    private static String url;

    static {
        try {
            // A checked failure cannot escape a static initializer directly, so it is wrapped in
            // ExceptionInInitializerError.
            ROOT = Files.createTempDirectory("host-mode");
        } catch (Exception failure) {
            throw new ExceptionInInitializerError(failure);
        }
        // Before anything reads preferences or a host store: this JVM's user data lives here.
        System.setProperty("java.util.prefs.userRoot", ROOT.resolve("prefs").toString());
        // Expected texts such as "OK" and the bundle strings read through message() are the
        // English ones.
        Locale.setDefault(Locale.ENGLISH);
    }

    @BeforeAll
    static void startPortal() throws Exception {
        // Port 0 lets the server pick a free port, and the URL is built from the port it reports.
        standIn = PortalStandIn.start(0);
        url = "http://127.0.0.1:" + standIn.port();
        // The no-argument PortalClient used by DrataRaController.start reads this property, so it
        // must be set before any frame starts.
        System.setProperty("fronts.portal.url", url);
        SwingUtilities.invokeAndWait(UiFonts::installDefaults);
    }

    @AfterAll
    static void stopPortal() throws Exception {
        standIn.close();
    }

    @BeforeEach
    void newComputer() throws Exception {
        // Session files and host stores are resolved under user.home, so a new directory gives
        // each test an empty machine.
        System.setProperty("user.home", Files.createTempDirectory(ROOT, "home").toString());
        // Clearing the controller's package node removes any host or sign-in choice kept by an
        // earlier test.
        Preferences.userNodeForPackage(DrataRaController.class).clear();
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposing every window also closes frames a failed test left open.
            for (Window window : Window.getWindows()) window.dispose();
        });
        // Without this wait, a previous test's agent thread could still be alive and make the next
        // test's agentRunning checks pass or fail wrongly.
        waitFor(() -> !agentRunning());
    }

    @Test
    void aNewComputerEnrollsFromTheHomePageAndComesOnline() throws Exception {
        // The account owns one managed company, which is what the host enrolls into.
        String email = owner("Hana Host");
        DrataRaController controller = signedIn(email);
        String device = enroll(controller);
        String token = new PortalClient(url).login(email, PASSWORD.toCharArray()).token();
        // Polls the portal's device list with a separate login until the enrolled ID appears and
        // is marked online.
        waitFor(() -> new PortalClient(url).devices(token).stream()
                .anyMatch(listed -> listed.deviceId().equals(device) && listed.online()));
        // endsWith is used because the label carries other text before the state message.
        waitFor(() -> text(controller, "hostState").endsWith(message("host.state.SIGNALING_CONNECTED")));
    }

    @Test
    void aControllersOfferIsAnsweredAndTheStandInsCapabilityRefused() throws Exception {
        String email = owner("Ivo Host");
        String device = enroll(signedIn(email));
        PortalClient controller = new PortalClient(url);
        String token = controller.login(email, PASSWORD.toCharArray()).token();
        waitFor(() -> controller.devices(token).stream().anyMatch(listed -> listed.deviceId().equals(device) && listed.online()));

        // As the program's controller gathers: this machine's interface addresses (no STUN server answers).
        StunCandidateGatherer route = StunCandidateGatherer.gather("127.0.0.1", 3478, 250);
        // Ephemeral key pair for the transport: the public half travels in the offer, the whole
        // pair goes to connect.
        KeyPair keys = DirectP2pSession.generateEphemeralKeyPair();
        PortalClient.SignalingSession offer = controller.createSignalingSession(token, device, "controller-host-test",
                route.candidates(), DirectP2pSession.encodePublicKey(keys.getPublic()), List.of("VIEW", "REMOTE_CONTROL"));
        // Starts from the offer itself, so if it already carries host candidates no poll is made;
        // otherwise up to four polls ask the portal for the session again.
        PortalClient.SignalingSession answer = offer;
        for (int poll = 0; poll < 4 && answer.hostCandidates().isEmpty(); poll++) {
            answer = controller.signalingSession(token, offer.sessionId(), 25);
        }
        // After at most four polls the host must have answered the offer.
        assertEquals("ANSWERED", answer.status());

        // The listener fills texts with every received message and releases closed once, so the
        // test can tell "nothing served" from "closed".
        BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        CountDownLatch closed = new CountDownLatch(1);
        WindowsDirectP2pTransport transport = WindowsDirectP2pTransport.connect(route, DirectP2pSession.Role.CONTROLLER,
                offer.sessionId(), offer.punchToken(), keys, answer.hostPublicKey(), answer.hostCandidates(), 10_000, 1_200,
                new WindowsDirectP2pTransport.Listener() {
                    @Override public void onText(String text) { texts.add(text); }
                    @Override public void onClosed(String reason) { closed.countDown(); }
                });
        // The transport is closed in finally, so a failing assertion does not leave it open for
        // the next test.
        try {
            // A separate P-256 key stands for the controller's identity: its hash is bound into
            // the capability request and its private half signs the proof.
            KeyPair controllerKey = p256();
            String controllerPublic = b64(controllerKey.getPublic().getEncoded());
            String capability = controller.capabilityP2p(token, device, List.of("VIEW", "REMOTE_CONTROL"), answer.hostNonce(),
                    WindowsHostCapabilityVerifier.controllerKeyHash(controllerPublic)).token();
            // P1363 format gives the raw r||s signature instead of DER, over the US-ASCII
            // canonical string of the host's proof method, proof path and capability.
            Signature proof = Signature.getInstance("SHA256withECDSAinP1363Format");
            proof.initSign(controllerKey.getPrivate());
            proof.update(WindowsHostCapabilityVerifier.proofCanonical(WindowsHostService.PROOF_METHOD,
                    WindowsHostService.PROOF_PATH, capability).getBytes(StandardCharsets.US_ASCII));
            // The authorize message carries the capability, the controller public key and the
            // proof, each base64url without padding.
            transport.sendText(PortalClient.Json.write(Map.of("type", "authorize", "capability", capability,
                    "controllerPublicKey", controllerPublic, "proof", b64(proof.sign()))), () -> true);

            // The host is expected to close the session itself, within 20 seconds.
            assertTrue(closed.await(20, TimeUnit.SECONDS), "the host closes a session whose capability fails the pinned keys");
            // No text may arrive before the host admits the session.
            assertTrue(texts.isEmpty(), "nothing is served before admission");
        } finally {
            transport.close();
        }
    }

    @Test
    void signingOutStopsTheAgent() throws Exception {
        // Signing out from the header must both stop the agent thread and show the signed-out host
        // state.
        DrataRaController controller = signedIn(owner("Jun Host"));
        enroll(controller);
        // Confirms the agent is up first, so the later check really observes it stopping.
        waitFor(DrataRaControllerHostTest::agentRunning);
        onEdt(() -> click(controller, "headerSignOut"));
        waitFor(() -> !agentRunning() && text(controller, "hostState").endsWith(message("host.state.signedOut")));
    }

    @Test
    void preparingTheCompanyApprovalPausesHostConnectionsFromTheNextStart() throws Exception {
        String email = owner("Kai Host");
        DrataRaController first = signedIn(email);
        enroll(first);
        String prepare = WindowsHostMoveApprovalText61.text("en", WindowsHostMoveApprovalText61.Key.PREPARE);
        // Before preparing, the access-key button shows the PREPARE text.
        assertEquals(prepare, onEdt(() -> ((AbstractButton) find(first, "hostNewAccessKey")).getText()));
        // The click goes through later because it opens a modal dialog that would block onEdt.
        onEdt(() -> later((AbstractButton) find(first, "hostNewAccessKey")));
        // The confirmation dialog carries the PREPARE text as its title; confirm keeps failing
        // until it shows.
        waitFor(() -> confirm(prepare));
        waitFor(() -> text(first, "hostState").endsWith(
                WindowsHostMoveApprovalText61.text("en", WindowsHostMoveApprovalText61.Key.RESTART)));
        // Checked right after the RESTART state appears, before the frame is closed.
        assertTrue(agentRunning(), "the running host is not stopped by the preparation");
        // Disposing the first frame is what ends its agent, which the following wait confirms.
        onEdt(() -> {
            first.frame.dispose();
            return null;
        });
        waitFor(() -> !agentRunning());

        // Same home directory and preferences as the first sign-in, so the prepared state is read
        // back at start.
        DrataRaController next = signedIn(email);
        // Waits until both host buttons show their ACTION texts and the access-key button is
        // enabled again.
        waitFor(() -> WindowsFirstCompanyBindingText61.text("en", WindowsFirstCompanyBindingText61.Key.ACTION)
                .equals(((AbstractButton) find(next, "hostAddDevice")).getText())
                && WindowsHostMoveApprovalText61.text("en", WindowsHostMoveApprovalText61.Key.ACTION)
                .equals(((AbstractButton) find(next, "hostNewAccessKey")).getText())
                && find(next, "hostNewAccessKey").isEnabled());
        // Checked only after the buttons settled, so a start attempt during loading would already
        // have shown.
        assertTrue(!agentRunning(), "a preparation hold starts no agent");
    }

    /** Presses OK in the showing dialog titled title. */
    private static boolean confirm(String title) {
        // Returns false while no matching dialog shows, so waitFor keeps retrying until it opens.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                for (AbstractButton button : buttons(dialog.getContentPane())) {
                    if ("OK".equals(button.getText())) {
                        button.doClick();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Depth-first over the whole tree: a button that is also a container is added and then
     * searched as well.
     */
    private static List<AbstractButton> buttons(Container parent) {
        List<AbstractButton> found = new ArrayList<>();
        for (Component child : parent.getComponents()) {
            if (child instanceof AbstractButton button) found.add(button);
            if (child instanceof Container container) found.addAll(buttons(container));
        }
        return found;
    }

    /** Clicks after the current event, since the click opens a modal dialog. */
    private static Object later(AbstractButton button) {
        // doClick on a button that opens a modal dialog does not return until the dialog closes;
        // queuing it lets the current onEdt call return so the test can press OK.
        SwingUtilities.invokeLater(button::doClick);
        return null;
    }

    /**
     * Clicks the home page's add button once it is offered, then waits until the agent reports and
     * the host's startup status has been read (a host action is offered again), since a host admits
     * no session while that read holds its metadata.
     */
    private static String enroll(DrataRaController controller) throws Exception {
        // The device ID label fills only after the startup host read, and the add button is
        // enabled only then.
        waitFor(() -> find(controller, "hostAddDevice").isEnabled() && !text(controller, "hostDeviceId").isEmpty());
        // The ID is read before the click, so it is the one enrollment registers.
        String device = onEdt(() -> text(controller, "hostDeviceId"));
        onEdt(() -> click(controller, "hostAddDevice"));
        // Both conditions are needed: the state can reach SIGNALING_CONNECTED while the startup
        // status read still holds the access-key button disabled.
        waitFor(() -> text(controller, "hostState").endsWith(message("host.state.SIGNALING_CONNECTED"))
                && find(controller, "hostNewAccessKey").isEnabled());
        return device;
    }

    /** A registered account that owns one managed company, so a host enrolls into it. */
    private static String owner(String name) throws Exception {
        // The first word of name, lowercased, plus System.nanoTime() keeps addresses distinct
        // across tests sharing one portal server.
        String email = name.split(" ")[0].toLowerCase() + System.nanoTime() + "@example.com";
        PortalClient portal = new PortalClient(url);
        String token = portal.register(email, PASSWORD.toCharArray(), name).token();
        // Creates the single managed company that a new host enrolls into.
        portal.createManagedCompany(token, name + " Works");
        return email;
    }

    private static DrataRaController signedIn(String email) throws Exception {
        // The session file is placed under the current user.home, so it starts empty for each
        // test's new home.
        DrataRaController controller = onEdt(() -> DrataRaController.start(new PortalClient(),
                new WindowsSessionStore(Path.of(System.getProperty("user.home"), "session.dpapi"),
                        WindowsSessionStore.dpapiProtector("Front Support account session v1"))));
        // The startup host read finishes first, so the sign-in must offer the host actions itself.
        waitFor(() -> !text(controller, "hostDeviceId").isEmpty());
        // Fills and submits the form in one event-thread step, so no other event runs between
        // typing and clicking.
        onEdt(() -> {
            ((JTextComponent) find(controller, "loginEmail")).setText(email);
            ((JTextComponent) find(controller, "loginPassword")).setText(PASSWORD);
            return click(controller, "loginSubmit");
        });
        // Sign-in is done once the workspace navigation is on screen.
        waitFor(() -> find(controller, "workspaceNavigation").isShowing());
        return controller;
    }

    private static boolean agentRunning() {
        // The agent is detected only by a live thread with the AGENT name, anywhere in this JVM.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(AGENT) && thread.isAlive());
    }

    private static String message(String key) {
        // Reads from the same English bundle the frame uses, so expected texts follow the bundle.
        return UiFonts.messages(Locale.ENGLISH).getString(key);
    }

    private static KeyPair p256() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the NIST P-256 curve, matching the P1363 ECDSA proof signature.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static String b64(byte[] value) {
        // URL-safe alphabet with padding removed, the form used for the key and proof in the
        // authorize message.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Enrollment runs a dozen protected-storage calls, each a separate process, so the wait is long. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 180 seconds from the first check; each attempt runs the condition on the event thread
        // and then sleeps 100 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(180);
        while (System.nanoTime() < deadline) {
            if (onEdt(condition)) return;
            Thread.sleep(100);
        }
        // A condition that throws, such as find on a missing component, ends the wait at once
        // instead of retrying.
        throw new AssertionError("Condition not reached");
    }
}
