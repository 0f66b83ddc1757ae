/*
 * Drives the frame built by DrataRaController.start through its named components: tests register
 * accounts and seed data with PortalClient or direct HTTP, click and type on the event thread,
 * then poll until the UI shows the result and often cross-check with the portal. All UI work goes
 * through onEdt, and every wait polls on the event thread for up to 30 seconds. A per-test
 * temporary directory holds the session file, so controllers started in one test share a
 * remembered session. find, text, click and onEdt are package-private because the host-mode tests
 * import them.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.stubs.portal.PortalStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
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
    /**
     * Every account made here uses this password, and token() logs in with it.
     */
    private static final String PASSWORD = "correct-horse-42";
    private static PortalStandIn standIn;
    private static String url;

    /**
     * JUnit supplies a new directory per test, holding the session file and the folder browsed on
     * the transfer page.
     */
    @TempDir Path directory;

    @BeforeAll
    static void startPortal() throws Exception {
        // Set before any UI work, so asserted English strings such as "incorrect" or "The device
        // was removed." match.
        Locale.setDefault(Locale.ENGLISH);
        // Port 0 lets the server choose a free port, which builds the URL the no-argument
        // PortalClient reads from fronts.portal.url.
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
        // Disposes all windows, including any dialog a test left open.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    @Test
    void signInWithARegisteredAccountShowsTheWorkspace() throws Exception {
        String email = registered("Ann Example");
        DrataRaController controller = start(store());
        signIn(controller, email, PASSWORD);
        // Both must hold: navigation showing and the header naming the registered display name.
        waitFor(() -> showing(controller, "workspaceNavigation") && "Ann Example".equals(text(controller, "headerAccount")));
        assertFalse(onEdt(() -> showing(controller, "loginCard")));
    }

    @Test
    void emptyInputOrAWrongPasswordShowsTheErrorAndStaysOnSignIn() throws Exception {
        String email = registered("Ben Example");
        DrataRaController controller = start(store());
        // The error is asserted right after the click without waiting, so empty input is rejected
        // inside the click handling itself.
        signIn(controller, "", "");
        assertTrue(onEdt(() -> showing(controller, "loginError") && !text(controller, "loginError").isBlank()));
        signIn(controller, email, "wrong-password-1");
        // The submit button must be enabled again, showing the failed request has finished before
        // the login card is checked.
        waitFor(() -> showing(controller, "loginError") && find(controller, "loginSubmit").isEnabled()
                && text(controller, "loginError").contains("incorrect"));
        assertTrue(onEdt(() -> showing(controller, "loginCard") && !showing(controller, "workspaceNavigation")));
    }

    @Test
    void registeringThroughSignupLandsSignedIn() throws Exception {
        // No prior registration; signup itself creates this account.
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
        // A fresh client logging in proves the signup stored the display name on the portal.
        assertEquals("Cara Example", new PortalClient(url).login(email, PASSWORD.toCharArray()).displayName());
    }

    @Test
    void aRememberedSessionResumesAndSignOutForgetsIt() throws Exception {
        String email = registered("Dan Example");
        DrataRaController first = start(store());
        signIn(first, email, PASSWORD);
        waitFor(() -> showing(first, "workspaceNavigation"));
        // The second controller must find the session already saved, otherwise it would show the
        // login card and the test would fail for timing reasons.
        waitForStore(true);
        // Same session file, so this frame resumes signed in without using the form.
        DrataRaController second = start(store());
        waitFor(() -> showing(second, "workspaceNavigation") && "Dan Example".equals(text(second, "headerAccount")));
        onEdt(() -> click(second, "headerSignOut"));
        waitFor(() -> showing(second, "loginCard") && !showing(second, "workspaceNavigation"));
        // Sign-out must also remove the saved session from the file.
        waitForStore(false);
    }

    @Test
    void aDisplayNameChangedInSettingsReadsBack() throws Exception {
        String email = registered("Eve Example");
        DrataRaController controller = start(store());
        signIn(controller, email, PASSWORD);
        waitFor(() -> showing(controller, "workspaceNavigation"));
        onEdt(() -> {
            // Settings, then its account section, then saving the new name, all in one
            // event-thread step.
            click(controller, "nav-settings");
            click(controller, "settingsSection-account");
            type(controller, "settingsDisplayName", "Eve Renamed");
            click(controller, "settingsDisplayNameSave");
            return null;
        });
        // The header updating shows the change took effect in the frame.
        waitFor(() -> "Eve Renamed".equals(text(controller, "headerAccount")));
        // Confirms the new name was saved on the portal, not only in the UI.
        assertEquals("Eve Renamed", new PortalClient(url).login(email, PASSWORD.toCharArray()).displayName());
    }

    @Test
    void theDevicesPageListsAnEnrolledDeviceAndLoadsItsAssetAndActivityTabs() throws Exception {
        String email = registered("Fay Example");
        // Enrolled over HTTP with appVersion "9.9.9", which the asset tab later shows.
        enroll(token(email), "Fay laptop");
        DrataRaController controller = devicesPage(email, 1);
        onEdt(() -> {
            deviceList(controller).setSelectedIndex(0);
            // A device must be selected before the asset refresh has a target.
            return click(controller, "deviceAssetRefresh");
        });
        // VERSION showing "9.9.9" proves the asset data was loaded for the enrolled device.
        waitFor(() -> "9.9.9".equals(text(controller, "assetValue.VERSION"))
                && text(controller, "deviceSummary").contains("Fay laptop"));
        onEdt(() -> {
            (first(find(controller, "deviceActivityPane"), AbstractButton.class)).doClick();
            return null;
        });
        // Any row counts as the activity tab having loaded.
        waitFor(() -> ((JTable) find(controller, "deviceActivityTable")).getRowCount() > 0);
    }

    @Test
    void removingADeviceRunsPreviewThenPasswordThenDelete() throws Exception {
        String email = registered("Gus Example");
        String token = token(email);
        enroll(token, "Old desktop");
        DrataRaController controller = devicesPage(email, 1);
        // A wrong password leaves the device listed and sets the incorrect-password status.
        remove(controller, "wrong-password-1");
        waitFor(() -> text(controller, "deviceStatus").startsWith("The password is incorrect."));
        remove(controller, PASSWORD);
        // The list must be empty and the status must read the removal message.
        waitFor(() -> deviceList(controller).getModel().getSize() == 0
                && text(controller, "deviceStatus").equals("The device was removed."));
        // The portal must agree that the account has no devices left.
        assertTrue(new PortalClient(url).devices(token).isEmpty());
    }

    @Test
    void twoSelectedDevicesMoveToAFolder() throws Exception {
        String email = registered("Hal Example");
        String token = token(email);
        enroll(token, "Rack A");
        enroll(token, "Rack B");
        // Creates the target folder on the portal before the page loads, so the move dialog can
        // list it.
        new PortalClient(url).createDeviceGroup(token, "Lab");
        DrataRaController controller = devicesPage(email, 2);
        onEdt(() -> {
            // Selects both rows, so the move acts on the two devices together.
            deviceList(controller).setSelectionInterval(0, 1);
            return click(controller, "deviceMove");
        });
        // The move dialog opens asynchronously; dialogPart stays null until it shows.
        waitFor(() -> dialogPart("deviceMoveFolder") != null);
        onEdt(() -> {
            ((JComboBox<?>) dialogPart("deviceMoveFolder")).setSelectedIndex(1);
            (first(dialogPart("responsiveDecisionActions"), AbstractButton.class)).doClick();
            return null;
        });
        waitFor(() -> text(controller, "deviceStatus").equals("Selected devices moved."));
        // Every device of the account must now report the Lab group.
        assertTrue(new PortalClient(url).devices(token).stream().allMatch(device -> device.groupName().equals("Lab")));
    }

    @Test
    void aCompanyCreatedOnItsPageInvitesAMemberWhoIsListed() throws Exception {
        String owner = registered("Ida Example");
        String member = registered("Jon Example");
        // Both accounts exist before the owner signs in; the member only needs to be a registered
        // address.
        DrataRaController controller = signedIn(owner);
        onEdt(() -> click(controller, "nav-companies"));
        // The workspace takes no action while it loads (its sections are disabled meanwhile).
        waitFor(() -> find(controller, "companySections").isEnabled() && labelled(controller.frame, "Create company") != null);
        // later is needed because the create button opens a modal dialog.
        onEdt(() -> later(labelled(controller.frame, "Create company")));
        waitFor(() -> dialogPart("companyManagedCreateName") != null);
        onEdt(() -> {
            ((JTextComponent) dialogPart("companyManagedCreateName")).setText("Ida Works");
            ((AbstractButton) dialogPart("companyManagedCreateAcknowledge")).doClick();
            return later((AbstractButton) dialogPart("companyCreateAccept"));
        });
        // Waits for the loaded company workspace: sections enabled, more than two sections listed,
        // and the selector showing the new company.
        waitFor(() -> find(controller, "companySections").isEnabled()
                && ((JList<?>) find(controller, "companySections")).getModel().getSize() > 2
                && String.valueOf(((JComboBox<?>) find(controller, "companyWorkspaceSelector")).getSelectedItem())
                        .equals("Ida Works"));
        onEdt(() -> {
            ((JList<?>) find(controller, "companySections")).setSelectedIndex(2);
            return null;
        });
        waitFor(() -> find(controller, "companySections").isEnabled() && labelled(controller.frame, "Invite member") != null);
        onEdt(() -> later(labelled(controller.frame, "Invite member")));
        waitFor(() -> dialogPart("companyInviteEmail") != null);
        onEdt(() -> {
            ((JTextComponent) dialogPart("companyInviteEmail")).setText(member);
            return later((AbstractButton) dialogPart("companyInviteAccept"));
        });
        // The member's email appearing anywhere under the content pane shows the invite was
        // listed.
        waitFor(() -> showingText(controller.frame.getContentPane(), member, null));
    }

    @Test
    void aMeetingScheduledOnTheMeetingsPageIsListed() throws Exception {
        String email = registered("Kim Example");
        DrataRaController controller = signedIn(email);
        onEdt(() -> click(controller, "nav-meetings"));
        // The save button is enabled only once the meetings page is ready.
        waitFor(() -> find(controller, "meetingHomeSave").isEnabled());
        onEdt(() -> {
            type(controller, "meetingHomeTitle", "Weekly sync");
            return click(controller, "meetingHomeSave");
        });
        // The title field is skipped because it still holds the typed text and would match without
        // anything being listed.
        waitFor(() -> showingText(find(controller, "nativeMeetingHomePanel"), "Weekly sync", "meetingHomeTitle"));
        // The portal's meeting list must contain the title too.
        assertTrue(new PortalClient(url).meetingHome("list", token(email), Map.of()).toString().contains("Weekly sync"));
    }

    @Test
    void aChatMessageIsSentAndReadBack() throws Exception {
        String email = registered("Lea Example");
        // A managed company is created first, giving the chat a Team channel.
        new PortalClient(url).createManagedCompany(token(email), "Lea Chat");
        DrataRaController controller = signedIn(email);
        onEdt(() -> {
            click(controller, "nav-meetings");
            return click(controller, "meetingHubCHAT");
        });
        // Takes the third child of the contacts content as the chat panel after switching the hub
        // to CHAT; the other lookups are limited to it.
        Component chat = onEdt(() -> ((Container) find(controller, "meetingsContactsContent")).getComponent(2));
        // The Team button is enabled only once the chat has loaded.
        waitFor(() -> labelled(chat, "Team") != null && labelled(chat, "Team").isEnabled());
        onEdt(() -> {
            labelled(chat, "Team").doClick();
            return null;
        });
        // Send is enabled only after the Team channel is open.
        waitFor(() -> labelled(chat, "Send").isEnabled());
        onEdt(() -> {
            ((JTextComponent) find(chat, "communicationsMessageComposer")).setText("Hello team");
            labelled(chat, "Send").doClick();
            return null;
        });
        // The message must come back into the thread view, not just leave the composer.
        waitFor(() -> showingText(find(chat, "communicationsMessageThread"), "Hello team", null));
    }

    @Test
    void aLocalFolderIsBrowsedOnTheTransferPage() throws Exception {
        // One file and one folder, so the table must show exactly two entries.
        Files.writeString(directory.resolve("notes.txt"), "notes");
        Files.createDirectory(directory.resolve("photos"));
        DrataRaController controller = signedIn(registered("Max Example"));
        onEdt(() -> {
            click(controller, "nav-transfers");
            type(controller, "fileTransferLocalPath", directory.toString());
            ((JTextField) find(controller, "fileTransferLocalPath")).postActionEvent();
            return null;
        });
        waitFor(() -> {
            JTable files = (JTable) find(controller, "fileTransferLocalFiles");
            // Row order is not fixed, so both names are checked as a set.
            return files.getRowCount() == 2 && List.of(files.getValueAt(0, 0), files.getValueAt(1, 0))
                    .containsAll(List.of("notes.txt", "photos"));
        });
    }

    @Test
    void anInvitationIsAcceptedFromTheInbox() throws Exception {
        String owner = registered("Ned Example");
        String guest = registered("Ola Example");
        String ownerToken = token(owner);
        String device = enroll(ownerToken, "Shared kiosk");
        // The owner invites the guest to the device with VIEW and REMOTE_CONTROL.
        new PortalClient(url).createInvitation(ownerToken, device, guest, List.of("VIEW", "REMOTE_CONTROL"), 7);
        DrataRaController controller = signedIn(guest);
        onEdt(() -> click(controller, "headerNotifications"));
        // Exactly one notification, the invitation, must be listed.
        waitFor(() -> dialogPart("notificationRows") instanceof JList<?> rows && rows.getModel().getSize() == 1);
        onEdt(() -> {
            ((AbstractButton) dialogPart("reviewInvitations")).doClick();
            return null;
        });
        waitFor(() -> dialogPart("invitationRows") instanceof JList<?> rows && rows.getModel().getSize() == 1);
        onEdt(() -> {
            ((JList<?>) dialogPart("invitationRows")).setSelectedIndex(0);
            ((AbstractButton) dialogPart("invitationACCEPT")).doClick();
            return null;
        });
        // The invitation leaves the list once accepted.
        waitFor(() -> ((JList<?>) dialogPart("invitationRows")).getModel().getSize() == 0);
        // After accepting, the guest's device list holds exactly the shared device.
        assertEquals(List.of(device), new PortalClient(url).devices(token(guest)).stream()
                .map(PortalClient.DeviceInfo::deviceId).toList());
    }

    /**
     * Same path and protector each call, so every controller in one test reads and writes the same
     * saved session.
     */
    private WindowsSessionStore store() {
        return new WindowsSessionStore(directory.resolve("session.dpapi"),
                WindowsSessionStore.dpapiProtector("Front Support account session v1"));
    }

    private static String registered(String name) throws Exception {
        // The first word of name, lowercased, plus System.nanoTime() keeps addresses distinct
        // across tests sharing one portal server.
        String email = name.split(" ")[0].toLowerCase() + System.nanoTime() + "@example.com";
        new PortalClient(url).register(email, PASSWORD.toCharArray(), name);
        return email;
    }

    private static DrataRaController start(WindowsSessionStore store) throws Exception {
        // Built on the event thread, as Swing components must be.
        return onEdt(() -> DrataRaController.start(new PortalClient(), store));
    }

    /**
     * Only submits; callers wait for whichever result they expect.
     */
    private static void signIn(DrataRaController controller, String email, String password) throws Exception {
        onEdt(() -> {
            type(controller, "loginEmail", email);
            type(controller, "loginPassword", password);
            return click(controller, "loginSubmit");
        });
    }

    private void waitForStore(boolean present) throws Exception {
        // Checks the file every 100 ms for up to 30 seconds.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (store().load().isPresent() != present) {
            assertTrue(System.nanoTime() < deadline, "remembered session never became " + present);
            Thread.sleep(100);
        }
    }

    static Component find(DrataRaController controller, String name) {
        // Looks only under the frame's content pane, so parts of open dialogs are found with
        // dialogPart instead.
        Component found = find(controller.frame.getContentPane(), name);
        // A missing name fails loudly instead of returning null.
        if (found == null) throw new AssertionError("No component " + name);
        return found;
    }

    static Component find(Component root, String name) {
        // Depth-first and pre-order: the root itself wins over its children, and the first match
        // in child order is returned.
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

    static String text(DrataRaController controller, String name) {
        Component component = find(controller, name);
        // Any other component type fails with ClassCastException on the cast to AbstractButton.
        return component instanceof JTextComponent field ? field.getText()
                : component instanceof JLabel label ? label.getText()
                : ((AbstractButton) component).getText();
    }

    private static void type(DrataRaController controller, String name, String value) {
        ((JTextComponent) find(controller, name)).setText(value);
    }

    /**
     * Returns Void so it can be the value of an onEdt callable.
     */
    static Void click(DrataRaController controller, String name) {
        ((AbstractButton) find(controller, name)).doClick();
        return null;
    }

    /**
     * Runs body synchronously on the event thread and hands back its result; a checked or runtime
     * exception is caught there and rethrown on the calling thread, while an Error such as find's
     * AssertionError escapes through invokeAndWait as an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> body) throws Exception {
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
        // 30 seconds, checked every 100 ms; each check runs on the event thread.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!onEdt(condition::getAsBoolean)) {
            // A condition still false after the deadline fails the test with this message.
            assertTrue(System.nanoTime() < deadline, "condition not reached");
            Thread.sleep(100);
        }
    }

    private DrataRaController signedIn(String email) throws Exception {
        DrataRaController controller = start(store());
        signIn(controller, email, PASSWORD);
        waitFor(() -> showing(controller, "workspaceNavigation"));
        return controller;
    }

    private DrataRaController devicesPage(String email, int devices) throws Exception {
        DrataRaController controller = signedIn(email);
        onEdt(() -> click(controller, "nav-devices"));
        // Waits until the device list holds exactly the expected number of entries.
        waitFor(() -> deviceList(controller).getModel().getSize() == devices);
        return controller;
    }

    /** Removes the first listed device, giving password when the removal asks for it. */
    private static void remove(DrataRaController controller, String password) throws Exception {
        onEdt(() -> {
            // Always acts on the first row, so callers must have at least one listed device.
            deviceList(controller).setSelectedIndex(0);
            return click(controller, "deviceRemove");
        });
        // The password field appears only after the removal preview step has run.
        waitFor(() -> dialogPart("deviceRemovalPassword") != null);
        onEdt(() -> {
            ((JTextComponent) dialogPart("deviceRemovalPassword")).setText(password);
            ((AbstractButton) dialogPart("deviceRemovalConfirm")).doClick();
            return null;
        });
    }

    private static JList<?> deviceList(DrataRaController controller) {
        return (JList<?>) find(controller, "deviceList");
    }

    private static String token(String email) throws Exception {
        return new PortalClient(url).login(email, PASSWORD.toCharArray()).token();
    }

    /** Enrolls a new device under the account, as a host does; returns its ID. */
    private static String enroll(String token, String alias) throws Exception {
        // A random number below one billion, zero-padded to nine digits, e.g. 42 becomes
        // "000000042".
        String id = String.format("%09d", ThreadLocalRandom.current().nextInt(1_000_000_000));
        // Posts to the enroll endpoint with the account's bearer token, as a host would.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(url + "/api/v1/devices/enroll")).header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        PortalClient.Json.write(Map.of("deviceId", id, "alias", alias, "appVersion", "9.9.9"))))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Any other status fails the test with the response body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return id;
    }

    /** The named part of a showing dialog, or null. */
    private static Component dialogPart(String name) {
        // Searches only showing dialogs and returns the first match in window order.
        for (Window window : Window.getWindows()) {
            Component found = window instanceof JDialog dialog && dialog.isShowing()
                    ? find(dialog.getContentPane(), name) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The showing button under root with this text, or null. */
    private static AbstractButton labelled(Component root, String text) {
        // Only showing buttons match, so a hidden button with the same text is skipped.
        if (root instanceof AbstractButton button && text.equals(button.getText()) && button.isShowing()) return button;
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                AbstractButton found = labelled(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T first(Component root, Class<T> type) {
        // Depth-first, pre-order: the root itself is tested before its children.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = first(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a showing label, text or table cell under root (other than the one named skip) shows text. */
    private static boolean showingText(Component root, String text, String skip) {
        // A component that is not showing, or is named skip, is pruned with its whole subtree.
        if (!root.isShowing() || root.getName() != null && root.getName().equals(skip)) return false;
        // Labels must match exactly, while text components only need to contain the text.
        if (root instanceof JLabel label && text.equals(label.getText())
                || root instanceof JTextComponent field && field.getText().contains(text)) return true;
        if (root instanceof JTable table) {
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    // Table cells match when their String.valueOf equals the text exactly.
                    if (text.equals(String.valueOf(table.getValueAt(row, column)))) return true;
                }
            }
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (showingText(child, text, skip)) return true;
            }
        }
        return false;
    }

    /** Clicks after this event, for a button that opens a modal dialog. */
    private static Void later(AbstractButton button) {
        // Queued so the calling onEdt step returns before the modal dialog blocks the event
        // thread.
        SwingUtilities.invokeLater(button::doClick);
        return null;
    }
}
