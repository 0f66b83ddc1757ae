package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.stubs.portal.PortalStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the frame as main builds it (DrataRaController.start with the no-argument PortalClient,
 * which reads fronts.portal.url) against the portal stand-in on a free loopback port.
 */
class DrataRaControllerTest {
    private static final String PASSWORD = "correct-horse-42";
    private static PortalStandIn standIn;
    private static String url;

    @TempDir Path directory;

    @BeforeAll
    static void startPortal() throws Exception {
        standIn = PortalStandIn.start(0);
        url = "http://127.0.0.1:" + standIn.port();
        System.setProperty("fronts.portal.url", url);
        SwingUtilities.invokeAndWait(UiFonts::installDefaults);
    }

    @AfterAll
    static void stopPortal() throws Exception {
        standIn.close();
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    @Test
    void signInWithARegisteredAccountShowsTheWorkspace() throws Exception {
        String email = registered("Ann Example");
        DrataRaController controller = start(store());
        signIn(controller, email, PASSWORD);
        waitFor(() -> showing(controller, "workspaceNavigation") && "Ann Example".equals(text(controller, "headerAccount")));
        assertFalse(onEdt(() -> showing(controller, "loginCard")));
    }

    @Test
    void emptyInputOrAWrongPasswordShowsTheErrorAndStaysOnSignIn() throws Exception {
        String email = registered("Ben Example");
        DrataRaController controller = start(store());
        signIn(controller, "", "");
        assertTrue(onEdt(() -> showing(controller, "loginError") && !text(controller, "loginError").isBlank()));
        signIn(controller, email, "wrong-password-1");
        waitFor(() -> showing(controller, "loginError") && find(controller, "loginSubmit").isEnabled()
                && text(controller, "loginError").contains("incorrect"));
        assertTrue(onEdt(() -> showing(controller, "loginCard") && !showing(controller, "workspaceNavigation")));
    }

    @Test
    void registeringThroughSignupLandsSignedIn() throws Exception {
        String email = "cara" + System.nanoTime() + "@example.com";
        DrataRaController controller = start(store());
        onEdt(() -> {
            click(controller, "loginCreateAccount");
            type(controller, "signupName", "Cara Example");
            type(controller, "signupEmail", email);
            type(controller, "signupPassword", PASSWORD);
            type(controller, "signupConfirm", PASSWORD);
            click(controller, "signupCreate");
            return null;
        });
        waitFor(() -> showing(controller, "workspaceNavigation") && "Cara Example".equals(text(controller, "headerAccount")));
        // The "Account created" notice is modal; close it.
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    dialog.dispose();
                    return true;
                }
            }
            return false;
        });
        assertEquals("Cara Example", new PortalClient(url).login(email, PASSWORD.toCharArray()).displayName());
    }

    @Test
    void aRememberedSessionResumesAndSignOutForgetsIt() throws Exception {
        String email = registered("Dan Example");
        DrataRaController first = start(store());
        signIn(first, email, PASSWORD);
        waitFor(() -> showing(first, "workspaceNavigation"));
        waitForStore(true);
        DrataRaController second = start(store());
        waitFor(() -> showing(second, "workspaceNavigation") && "Dan Example".equals(text(second, "headerAccount")));
        onEdt(() -> click(second, "headerSignOut"));
        waitFor(() -> showing(second, "loginCard") && !showing(second, "workspaceNavigation"));
        waitForStore(false);
    }

    @Test
    void aDisplayNameChangedInSettingsReadsBack() throws Exception {
        String email = registered("Eve Example");
        DrataRaController controller = start(store());
        signIn(controller, email, PASSWORD);
        waitFor(() -> showing(controller, "workspaceNavigation"));
        onEdt(() -> {
            click(controller, "nav-settings");
            click(controller, "settingsSection-account");
            type(controller, "settingsDisplayName", "Eve Renamed");
            click(controller, "settingsDisplayNameSave");
            return null;
        });
        waitFor(() -> "Eve Renamed".equals(text(controller, "headerAccount")));
        assertEquals("Eve Renamed", new PortalClient(url).login(email, PASSWORD.toCharArray()).displayName());
    }

    private WindowsSessionStore store() {
        return new WindowsSessionStore(directory.resolve("session.dpapi"),
                WindowsSessionStore.dpapiProtector("Front Support account session v1"));
    }

    private static String registered(String name) throws Exception {
        String email = name.split(" ")[0].toLowerCase() + System.nanoTime() + "@example.com";
        new PortalClient(url).register(email, PASSWORD.toCharArray(), name);
        return email;
    }

    private static DrataRaController start(WindowsSessionStore store) throws Exception {
        return onEdt(() -> DrataRaController.start(new PortalClient(), store));
    }

    private static void signIn(DrataRaController controller, String email, String password) throws Exception {
        onEdt(() -> {
            type(controller, "loginEmail", email);
            type(controller, "loginPassword", password);
            return click(controller, "loginSubmit");
        });
    }

    private void waitForStore(boolean present) throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (store().load().isPresent() != present) {
            assertTrue(System.nanoTime() < deadline, "remembered session never became " + present);
            Thread.sleep(100);
        }
    }

    private static Component find(DrataRaController controller, String name) {
        Component found = find(controller.frame.getContentPane(), name);
        if (found == null) throw new AssertionError("No component " + name);
        return found;
    }

    private static Component find(Component root, String name) {
        if (name.equals(root.getName())) return root;
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean showing(DrataRaController controller, String name) {
        return find(controller, name).isShowing();
    }

    private static String text(DrataRaController controller, String name) {
        Component component = find(controller, name);
        return component instanceof JTextComponent field ? field.getText()
                : component instanceof javax.swing.JLabel label ? label.getText()
                : ((AbstractButton) component).getText();
    }

    private static void type(DrataRaController controller, String name, String value) {
        ((JTextComponent) find(controller, name)).setText(value);
    }

    private static Void click(DrataRaController controller, String name) {
        ((AbstractButton) find(controller, name)).doClick();
        return null;
    }

    private static <T> T onEdt(Callable<T> body) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(body.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!onEdt(condition::getAsBoolean)) {
            assertTrue(System.nanoTime() < deadline, "condition not reached");
            Thread.sleep(100);
        }
    }
}
