/*
 * Builds and runs the client's single window: a sign-in page, then a workspace of pages switched
 * by a side navigation (home with its connect and host cards, devices, companies, meetings,
 * transfers, history, settings, help). Blocking work leaves the EDT through offEdt, through
 * storeWork for the remembered session, or through hostWork for host mode. Each answer is applied
 * on the EDT only while the account generation it captured is unchanged, so answers for one
 * account never reach the next. Host mode reads this computer's stored host state at start, then
 * builds the host service and agent under HostAssignmentCustody tickets, and explicit host actions
 * pass one at a time through CompanyHostOperationGate. Every visible text is registered through
 * on(), and a language change re-runs all of them.
 */
package com.dratara.controller;

import com.dratara.p2p.AccountExperienceText;
import com.dratara.p2p.AccountUiText;
import com.dratara.p2p.BulkMoveText;
import com.dratara.p2p.CompanyAccountText;
import com.dratara.p2p.CompanyHostText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.ManualPassword62;
import com.dratara.p2p.NotificationInboxText;
import com.dratara.p2p.WorkspaceText;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * The program's start: one frame around one PortalClient and one account state, the signed-in
 * PortalClient.Session plus an account generation that every sign-in and sign-out bumps. Every
 * off-EDT answer comes back to the EDT only while the generation it started under is current, so
 * a late answer after a sign-out is dropped. Everything else runs on the EDT.
 */
public final class DrataRaController {
    /**
     * The order here is the order of the settings language picker. Membership also decides the
     * starting locale: a system language in the list is kept, and any other, such as French, falls
     * back to "en".
     */
    private static final List<String> LANGUAGES = List.of("en", "zh", "es", "ko", "vi");
    /** The address HelpWorkspaceText's COMPOSER_FAILED names. */
    private static final String SUPPORT_MAIL = "help@helpdesk.example";
    /**
     * The preferences key for this computer's nine-digit host ID. readHost reads it and writes a
     * new ID when none may be restored, and hostPreferences also holds the restart hold and the
     * host authorization state.
     */
    private static final String HOST_DEVICE = "windowsHostDeviceId";
    /** The version WindowsP2pHostAgent reports with its heartbeats. */
    private static final String HOST_VERSION = "1.1.3";

    /** What runs as a workspace page is shown or hidden. */
    private record Page(Runnable open, Runnable leave) {}

    /** A new account and, when a company code was given, how its join request stands. */
    private record Registered(PortalClient.Session session, CompanyAccountText.Key joined) {}

    /** A display language, listed in its own language. */
    private record Language(Locale locale) {
        /**
         * Each language is named in its own language, so the picker reads the same under every UI
         * locale; for example, Locale "es" is listed as "español".
         */
        @Override public String toString() { return locale.getDisplayLanguage(locale); }
    }

    /**
     * Lets a Desktop call such as browse or mail throw its checked exceptions into desktop(),
     * which turns any failure into the failed callback.
     */
    @FunctionalInterface
    private interface DesktopCall { void run(Desktop desktop) throws Exception; }

    /**
     * DISPOSE_ON_CLOSE (set in the constructor) makes closing this frame fire windowClosed, which
     * the constructor's listener and hostStart's listener both rely on to close session windows
     * and the host.
     */
    final JFrame frame = new JFrame("Front Support");
    private final PortalClient portal;
    private final WindowsSessionStore sessions;
    /** Runs the remembered-session reads and writes one after another, in the order asked. */
    private final ExecutorService storeWork = Executors.newSingleThreadExecutor(body -> {
        Thread thread = new Thread(body, "front-support-session-store");
        // A daemon thread, so a queued store read or write does not keep the JVM alive once the
        // window is gone.
        thread.setDaemon(true);
        return thread;
    });
    private final ClientServiceNotice serviceNotice;
    /**
     * One model shared by both history panels and by the session windows; its scope switches to
     * the signed-in account on sign-in and back to guest on sign-out.
     */
    private final SessionHistoryModel history = SessionHistoryModel.sessionWindows();
    /** Re-run on every language change: each sets one text, or hands the language to a page. */
    private final List<Runnable> texts = new ArrayList<>();
    /**
     * Page ids to their open and leave actions; show looks the id up here and in
     * navigationButtons, so only ids added through page() may be shown.
     */
    private final Map<String, Page> pages = new HashMap<>();
    /**
     * show selects the id's button here, and navigationGroup then deselects the button selected
     * before.
     */
    private final Map<String, JToggleButton> navigationButtons = new HashMap<>();
    private final ButtonGroup navigationGroup = new ButtonGroup();
    private final CardLayout contentLayout = new CardLayout();
    private final CardLayout authenticationLayout = new CardLayout();
    private final JPanel navigation = new JPanel();
    private final JPanel header = new JPanel(new BorderLayout(12, 0));
    private final JPanel informationRail = new JPanel(new FlowLayout(FlowLayout.TRAILING, 12, 4));
    /**
     * Holds the "authentication" card plus one card per page id; signedOut shows the first, show
     * the others.
     */
    private final JPanel content = new JPanel(contentLayout);
    /**
     * Holds the "signin" and "signup" cards of the sign-in page.
     */
    private final JPanel authentication = new JPanel(authenticationLayout);
    private final JTextField loginEmail = new JTextField();
    private final JPasswordField loginPassword = new JPasswordField();
    /**
     * Hidden until a sign-in is refused with mfa_required; signIn sends its text only while it is
     * visible, otherwise an empty code.
     */
    private final JPasswordField loginMfa = new JPasswordField();
    private final JLabel loginMfaLabel;
    private final JTextArea loginError = area("loginError");
    private final JButton loginSubmit;
    private final SignupPanel signup;
    private final JTextField search = new JTextField();
    private final JLabel account = new JLabel();
    private final JTextField connectId = new JTextField();
    private final JPasswordField connectPassword = new JPasswordField();
    private final JTextArea connectStatus = area("connectStatus");
    private final JButton connectButton;
    private final JTextField hostId = new JTextField();
    private final JTextField hostAccess = new JTextField();
    private final JLabel identity = new JLabel();
    private final JTextField displayName = new JTextField();
    private final JTextArea displayNameStatus = area("settingsDisplayNameStatus");
    private final JTextArea reauthenticationStatus = area("settingsUnattendedReauthStatus");
    private final SessionHistoryPanel homeHistory;
    private final SessionHistoryPanel fullHistory;
    private final SettingsWorkspacePanel settings = new SettingsWorkspacePanel();
    private final CompanyPrimaryPanel primaryCompany;
    private final CompanyJoinAccountPanel joinCompany;
    private final CompanyAccountLinksPanel companyLinks;
    private final HelpWorkspacePanel help;
    private final DeviceAssetPane deviceAsset;
    private final DeviceActivityPane deviceActivity;
    private final DefaultListModel<PortalClient.DeviceInfo> deviceRows = new DefaultListModel<>();
    private final JList<PortalClient.DeviceInfo> deviceList = new JList<>(deviceRows);
    private final JComboBox<DeviceDirectoryFilter.Scope> deviceScope = new JComboBox<>(DeviceDirectoryFilter.Scope.values());
    private final JLabel deviceStatus = new JLabel(" ");
    private final JTextArea deviceSummary = area("deviceSummary");
    private final JTabbedPane deviceTabs = new JTabbedPane();
    private final JButton deviceOpen;
    private final JButton deviceRemove;
    /**
     * Works with deviceRead: began marks each device-list read, and settled tells whether an
     * answer may still update the rows.
     */
    private final DeviceDirectoryRefresh63 deviceReads = new DeviceDirectoryRefresh63();
    /** The platform each device reported in its asset record, read as devices are selected. */
    private final Map<String, String> platforms = new HashMap<>();
    private final JPanel companiesView = new JPanel(new BorderLayout());
    private final MeetingsContactsWorkspacePanel meetings;
    private final FileTransferWorkspacePanel transfers;
    /**
     * Set and cleared on the EDT; volatile because the token supplier and other closures read it
     * from worker threads.
     */
    private volatile PortalClient.Session session;
    /**
     * Bumped only by signedIn and signedOut. Deferred work compares the value it captured against
     * this one; for example, a device list asked for at generation 4 is dropped if a sign-out has
     * made it 5.
     */
    private volatile long generation;
    /**
     * Null while signed out. Panels that call the portal themselves read the current token through
     * this supplier rather than keeping one.
     */
    private final Supplier<String> token = () -> session == null ? null : session.token();
    /**
     * Picks the system language when LANGUAGES holds it: a Korean system starts in "ko", a German
     * one in "en".
     */
    private Locale locale = Locale.forLanguageTag(
            LANGUAGES.contains(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : "en");
    /**
     * The page whose open ran last; signedOut runs its leave and sets this to null, so a later
     * show does not leave the same page twice.
     */
    private Page current;
    /**
     * The open notification dialog, if any; openNotifications and signedOut dispose it, so at most
     * one inbox is shown at a time.
     */
    private JDialog notifications;
    /** The open session windows: the intake of every connect entry point, listed on the home page. */
    private final RemoteSessionWindow.Inventory sessionWindows = new RemoteSessionWindow.Inventory();
    /** The devices of the last settled device-list read. */
    private List<PortalClient.DeviceInfo> devices = List.of();
    /**
     * Incremented for each device-list read, so refreshDevices can tell its newest read from older
     * ones still in flight.
     */
    private long deviceRead;
    private CompanyWorkspacePanel companies;
    /**
     * The language the current company workspace was built with; openCompanies rebuilds the
     * workspace when the UI language has changed since.
     */
    private String companiesLanguage = "";
    /**
     * The per-user preferences node of this package: it holds the host ID and is handed to the
     * restart hold, the authorization state, the agent and the host flows.
     */
    private final Preferences hostPreferences = Preferences.userNodeForPackage(DrataRaController.class);
    private final WindowsGuestHostStore hostKeys = WindowsGuestHostStore.defaultStore();
    private final WindowsHostEnrollmentStore hostEnrollment = WindowsHostEnrollmentStore.defaultStore();
    /** Host reads, builds, closes and polls, one after another, off the EDT. */
    private final ScheduledExecutorService hostWork = Executors.newSingleThreadScheduledExecutor(body -> {
        Thread thread = new Thread(body, "front-support-host");
        thread.setDaemon(true);
        return thread;
    });
    /** The host service or agent being built; a sign-out retires it so a late build is closed, not installed. */
    private final HostAssignmentCustody hostCustody = new HostAssignmentCustody();
    /**
     * Lets one explicit host operation run at a time; hostBegin enters it with a fresh token and
     * hostEnd or hostDisconnect completes it.
     */
    private final CompanyHostOperationGate<Object> hostOperations = new CompanyHostOperationGate<>();
    private JButton hostCopy;
    private JButton hostAdd;
    private JButton hostCreate;
    private JTextArea hostNote;
    /**
     * Null until the first readHost answer reaches hostRead; most host helpers return early or
     * report false until then.
     */
    private HostState host;
    /**
     * Set only through a successful custody commit in hostConnect, cleared by hostDisconnect, and
     * read on the EDT.
     */
    private WindowsHostService hostService;
    /**
     * Volatile because the network poll reads it on the host worker to tell the running agent
     * about a network change.
     */
    private volatile HostAgent hostAgent;
    /**
     * The gate token of the running explicit host operation, or null. hostEnd compares by
     * identity, so a token from before a sign-out cannot end or overwrite a newer operation.
     */
    private Object hostOperation;
    /** The startup status asked for this host's identity to be initialized. */
    private boolean hostIdentityRequired;
    /**
     * Kept as a supplier rather than text so hostShow can render the last status again in a newly
     * chosen language.
     */
    private Supplier<String> hostStatus = () -> m("host.state.reading");

    public static void main(String[] args) {
        // Everything from font defaults onward is built on the EDT, as start requires.
        SwingUtilities.invokeLater(() -> {
            // Font defaults go in before the first component is created, so every later component
            // picks them up.
            UiFonts.installDefaults();
            start(new PortalClient(), WindowsSessionStore.defaultStore());
        });
    }

    /**
     * Builds the frame around portal, shows it, checks the service status and resumes a remembered
     * sign-in from sessions. EDT only; main and the tests start the program through here.
     */
    static DrataRaController start(PortalClient portal, WindowsSessionStore sessions) {
        // The constructor ends in signedOut, so the frame starts on the sign-in page and at a
        // bumped generation.
        DrataRaController controller = new DrataRaController(portal, sessions);
        controller.frame.setVisible(true);
        controller.serviceNotice.check(false);
        // resume captures the generation as it stands after construction, so a sign-in the user
        // completes before the stored session loads makes the resumed one be dropped.
        controller.resume();
        return controller;
    }

    /**
     * Panels are built first, then the pages, then the shell around them. signedOut sets the
     * signed-out view before the frame is sized, and hostStart comes last because hostRead writes
     * into the host card, which homeView builds during the page calls.
     */
    private DrataRaController(PortalClient portal, WindowsSessionStore sessions) {
        this.portal = portal;
        this.sessions = sessions;
        frame.setIconImage(BrandMark.icon(32).getImage());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the frame closes every open session window.
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent event) { sessionWindows.close(); }
        });
        // The last supplier reports whether any session window is open, read each time the notice
        // needs it.
        serviceNotice = new ClientServiceNotice(frame, portal.baseUrl(), this::language,
                () -> !sessionWindows.views().isEmpty());
        // Each company panel gets the token and generation suppliers rather than values, so its
        // calls always use the account signed in at that moment.
        primaryCompany = new CompanyPrimaryPanel(portal, token, () -> generation, () -> { },
                serviceNotice::recheckAfter);
        // A join can add a company to the default-company choices.
        joinCompany = new CompanyJoinAccountPanel(portal, token, () -> generation, primaryCompany::open,
                serviceNotice::recheckAfter);
        // Links open in the system browser through desktop(); a null failed callback means a
        // failure there shows nothing.
        companyLinks = new CompanyAccountLinksPanel(uri -> desktop(Desktop.Action.BROWSE, d -> d.browse(uri), null), true);
        // The compact panel on the home page can open the full history page; both panels hand
        // Reconnect requests to reconnect.
        homeHistory = new SessionHistoryPanel(history, SessionHistoryPanel.Mode.COMPACT, () -> show("history"), null,
                this::reconnect);
        fullHistory = new SessionHistoryPanel(history, SessionHistoryPanel.Mode.FULL, null, null, this::reconnect);
        help = new HelpWorkspacePanel(this::systemInformation, new HelpWorkspacePanel.Callbacks() {
            @Override public void copySystemInformation(String information) { copy(information); }
            @Override public void composeSupportMail(String subject, String body) { mail(subject, body); }
            @Override public void composeFeedbackMail(String subject, String body) { mail(subject, body); }
            // Recovery starts from the signed-in email, or from an empty one while signed out.
            @Override public void accountRecoveryRequested() { accountHelp(session == null ? "" : session.email()); }
        });
        // The sign-up panel reads its texts through the current locale at each lookup, and its
        // back action returns to the "signin" card.
        signup = new SignupPanel(key -> UiFonts.messages(locale).getString(key), this::register,
                () -> authenticationLayout.show(authentication, "signin"), this::language);
        loginMfaLabel = label(() -> m("portal.mfa"));
        // The sign-in button, the password field and the code field all end in signIn, whose
        // enabled check keeps a second press from sending a second request.
        loginSubmit = button("loginSubmit", () -> WorkspaceText.text(language(), WorkspaceText.Key.SIGN_IN), this::signIn);
        connectButton = button("connectSubmit", () -> m("connect.action"), this::connect);
        deviceAsset = new DeviceAssetPane(portal, token, this::language);
        deviceActivity = new DeviceActivityPane(portal, token, this::language);
        deviceOpen = button("deviceOpen", () -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.OPEN_HOST),
                this::openDevice);
        deviceRemove = button("deviceRemove", () -> m("devices.delete.registration.title"), this::removeDevice);
        // meetingsView registers texts through on(), which works here because texts is a field
        // initializer and already exists.
        meetings = meetingsView();
        // The transfer page's file chooser starts in the user's home directory.
        transfers = new FileTransferWorkspacePanel(new FileTransferWorkspacePanel.Callbacks() {
            @Override public void connectRequested() { connectFiles(); }

            @Override public void uploadRequested(Path source) { upload(source); }

            @Override public void cancelRequested() { cancelUpload(); }
        }, Path.of(System.getProperty("user.home")));

        // The page calls run in navigation order, top to bottom, and each adds its card to
        // content.
        page("home", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.HOME), homeView(),
                homeHistory::refresh, () -> { });
        page("devices", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.DEVICES), devicesView(),
                this::refreshDevices, () -> { });
        // companies is never null while this page is current, because its open action builds the
        // workspace before leave can run.
        page("companies", () -> CompanyUiText.text(language(), CompanyUiText.Key.TITLE), companiesView,
                this::openCompanies, () -> companies.leave());
        page("meetings", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.MEETINGS), meetings,
                meetings::open, meetings::leave);
        page("transfers", () -> HelpWorkspaceText.text(language(), HelpWorkspaceText.Key.FILE_TRANSFER), transfers,
                () -> { }, () -> { });
        page("history", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.HISTORY), fullHistory,
                fullHistory::refresh, () -> { });
        page("settings", () -> AccountExperienceText.text(language(), AccountExperienceText.Key.SETTINGS),
                settingsView(), this::openSettings, this::leaveSettings);
        page("help", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.HELP), help,
                help::refreshSystemInformation, () -> { });
        // Registered once all pages exist; on() runs it now and again after every language change.
        on(() -> {
            sessionWindows.setLanguage(locale);
            homeHistory.setLanguage(language());
            fullHistory.setLanguage(language());
            settings.setLanguage(locale);
            primaryCompany.setLanguage(language());
            joinCompany.setLanguage(language());
            companyLinks.setLanguage(language());
            help.setLanguage(language());
            deviceAsset.applyLocale();
            deviceActivity.applyLocale();
            // Indexes 0 and 1 are the asset and activity tabs added in devicesView, which ran
            // during the devices page call above.
            deviceTabs.setTitleAt(0, DeviceAssetPane.tabTitle(language()));
            deviceTabs.setTitleAt(1, CompanyUiText.text(language(), CompanyUiText.Key.ACTIVITY));
            deviceList.repaint();
            // Re-renders the selected device's summary, whose labels and date format follow the
            // locale.
            showDevice();
            transfers.setLanguage(language());
            signup.relocalize();
        });

        // Added after the pages, next to them in content; signedOut shows this card.
        content.add(authenticationView(), "authentication");
        buildHeader();
        navigation.setName("workspaceNavigation");
        navigation.setLayout(new BoxLayout(navigation, BoxLayout.Y_AXIS));
        navigation.setBackground(UiTheme.NAV);
        navigation.setBorder(BorderFactory.createEmptyBorder(18, 10, 18, 10));
        informationRail.setName("informationRail");
        informationRail.setOpaque(false);
        // The build label at the bottom of the window, refreshed on each language change.
        informationRail.add(label(() -> ClientBuildLabel.text(locale, ClientServiceNotice.build())));
        JPanel column = new JPanel(new BorderLayout());
        column.setOpaque(false);
        column.add(header, BorderLayout.NORTH);
        column.add(content, BorderLayout.CENTER);
        content.setOpaque(false);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(UiTheme.BACKGROUND);
        root.add(navigation, BorderLayout.WEST);
        root.add(column, BorderLayout.CENTER);
        root.add(informationRail, BorderLayout.SOUTH);
        // Ctrl+K focuses the header search from anywhere in the window, because it is bound
        // WHEN_IN_FOCUSED_WINDOW on the root panel.
        root.registerKeyboardAction(event -> search.requestFocusInWindow(), KeyStroke.getKeyStroke("control K"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        frame.setContentPane(root);
        // Fonts are applied before polish, and both before the frame is sized, so the sizes below
        // see the final styling.
        UiFonts.apply(root);
        UiTheme.polish(root);
        // Builds the signed-out starting state through the same path a sign-out takes.
        signedOut();
        GraphicsConfiguration screen = frame.getGraphicsConfiguration();
        // Sizes the frame to the work area of the screen it opens on, excluding screen insets such
        // as a taskbar; the minimum starts from 720 by 520 and is adjusted by
        // WorkspaceResponsiveSizing.
        Rectangle work = WorkspaceResponsiveSizing.workArea(screen.getBounds(),
                Toolkit.getDefaultToolkit().getScreenInsets(screen));
        frame.setMinimumSize(WorkspaceResponsiveSizing.minimum(new Dimension(720, 520), work, frame.getInsets()));
        frame.setBounds(WorkspaceResponsiveSizing.bounds(work.getSize(), work, frame.getInsets()));
        // Also adds the close listener that ends the host and stops hostWork.
        hostStart();
    }

    // ---- account state -------------------------------------------------------------------------

    /** Resumes the remembered session, if any; a sign-in made meanwhile wins. */
    private void resume() {
        // Captured on the EDT before the store is read; any sign-in or sign-out meanwhile changes
        // generation, so the resumed session is then dropped.
        long expected = generation;
        storeWork.execute(() -> {
            try {
                Optional<WindowsSessionStore.StoredSession> stored = sessions.load();
                // Nothing remembered: the sign-in page stays as it is.
                if (stored.isEmpty()) return;
                PortalClient.Session resumed = portal.resumeSession(stored.get());
                SwingUtilities.invokeLater(() -> {
                    // resume passes remember false because the record being resumed is already the
                    // stored one.
                    if (generation == expected) signedIn(resumed, false);
                });
            } catch (Exception failure) {
                // An unreadable record or a refused token leaves the sign-in page; the next
                // sign-in replaces the record.
                serviceNotice.recheckAfter(failure);
            }
        });
    }

    private void signedIn(PortalClient.Session signed, boolean remember) {
        // Bumped before anything else, so answers still pending for the previous state are dropped
        // from here on.
        generation++;
        session = signed;
        // Session windows learn of the new account before the history scope and the page change.
        sessionWindows.accountChanged();
        // History is scoped to this server and email, so two accounts on one computer see separate
        // histories.
        history.setScope(SessionHistoryModel.Scope.account(portal.baseUrl(), signed.email()));
        if (remember) remember(signed);
        // Clears the password and code fields that the sign-in just used.
        resetSignIn();
        showAccount();
        // Switches the shell from the authentication layout to the workspace layout.
        RemoteSessionFocusLayout.apply(RemoteSessionFocusLayout.Surface.WORKSPACE, false, true,
                navigation, informationRail, header, content);
        // Runs the home page's open, which refreshes the compact history for this account.
        show("home");
        // The host card's actions were last offered while signed out.
        if (host != null) hostShow(hostIdle());
        // With a session now present, a host already read and enrolled can start its service.
        hostConnect();
    }

    private void signOut() {
        // Captured before signedOut clears session, so the token can still be revoked afterwards.
        PortalClient.Session ending = session;
        if (ending == null) return;
        // The window shows signed out at once; the store and the portal are updated in the
        // background.
        signedOut();
        storeWork.execute(() -> {
            try {
                // Queued on storeWork behind any pending remember, so a save of this account that
                // is still queued cannot run after this clear.
                sessions.clear();
            } catch (IOException ignored) {
                // The remembered token is also revoked below, so it cannot resume.
            }
            try {
                // Runs after the local clear; the session is ended locally whether or not the
                // server answers.
                portal.logout(ending.token());
            } catch (Exception ignored) {
                // Signed out locally either way.
            }
        });
    }

    private void signedOut() {
        // The page's leave runs before generation changes and session is cleared, so it still sees
        // the account it was opened for.
        if (current != null) current.leave().run();
        current = null;
        generation++;
        session = null;
        sessionWindows.accountChanged();
        // The company workspace keeps the account it was built with, so it is discarded rather
        // than reused.
        closeCompanies();
        // The device list, platform cache and rows are cleared, so the next account cannot see
        // this one's devices.
        devices = List.of();
        platforms.clear();
        deviceRows.clear();
        deviceStatus.setText(" ");
        history.setScope(SessionHistoryModel.Scope.guest());
        // The notification inbox belongs to the ending account.
        if (notifications != null) notifications.dispose();
        resetSignIn();
        connectId.setText("");
        connectPassword.setText("");
        connectStatus.setText("");
        connectButton.setEnabled(true);
        // Switches the shell back to the authentication layout before the sign-in card is shown.
        RemoteSessionFocusLayout.apply(RemoteSessionFocusLayout.Surface.AUTHENTICATION, false, true,
                navigation, informationRail, header, content);
        authenticationLayout.show(authentication, "signin");
        contentLayout.show(content, "authentication");
        // Closes the host agent and service, and retires any host still being built.
        hostDisconnect();
    }

    /** Replaces the remembered session; a failed write only means the next start signs in again. */
    private void remember(PortalClient.Session signed) {
        // Runs on storeWork, so writes and clears reach the store in the order they were asked
        // for.
        storeWork.execute(() -> {
            try {
                // Only token, email and display name are stored; resumeSession turns them back
                // into a session.
                sessions.save(new WindowsSessionStore.StoredSession(signed.token(), signed.email(), signed.displayName()));
            } catch (IOException | RuntimeException ignored) {
                // Nothing is remembered.
            }
        });
    }

    /**
     * Runs work off the EDT. Its result reaches done, or its failure reaches failed (after the
     * service-status recheck it may suggest), on the EDT and only while the account generation is
     * still expected.
     */
    private <T> void offEdt(long expected, Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        // doInBackground runs on a SwingWorker thread and done runs on the EDT, so both callbacks
        // run on the EDT.
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return work.call(); }

            @Override protected void done() {
                // Checked before get(), so for a stale answer neither callback runs, and neither
                // does the service recheck.
                if (generation != expected) return;
                T value;
                try {
                    value = get();
                } catch (InterruptedException | ExecutionException wrapped) {
                    // ExecutionException is unwrapped to the exception work threw; a cause that is
                    // not an Exception, such as an Error, leaves the ExecutionException itself.
                    Exception failure = wrapped.getCause() instanceof Exception cause ? cause : wrapped;
                    // The service notice sees each failure before the caller's failed handler
                    // runs.
                    serviceNotice.recheckAfter(failure);
                    failed.accept(failure);
                    return;
                }
                done.accept(value);
            }
        }.execute();
    }

    // ---- sign-in page --------------------------------------------------------------------------

    private JComponent authenticationView() {
        AuthenticationBrandPanel brand = new AuthenticationBrandPanel();
        // Two rows are reserved for the brand panel's introduction text.
        JTextArea introduction = note(() -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.INTRO));
        introduction.setRows(2);
        brand.setIntroduction(introduction);
        feature(brand, ReferenceChromeText.Key.SUPPORT_DESCRIPTION, "control");
        feature(brand, ReferenceChromeText.Key.MEETING_DESCRIPTION, "meetings");
        feature(brand, ReferenceChromeText.Key.TRANSFER_DESCRIPTION, "transfers");

        JPanel card = new JPanel();
        card.setName("loginCard");
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(UiTheme.CARD);
        card.setBorder(BorderFactory.createEmptyBorder(26, 28, 26, 28));
        JLabel title = label(() -> WorkspaceText.text(language(), WorkspaceText.Key.SIGN_IN));
        title.setFont(UiFonts.font(Font.BOLD, 24));
        loginEmail.setName("loginEmail");
        loginPassword.setName("loginPassword");
        loginMfa.setName("loginMfa");
        // Enter in the password or code field submits, the same as the sign-in button.
        loginPassword.addActionListener(event -> signIn());
        loginMfa.addActionListener(event -> signIn());
        // Create account opens the sign-up card with the email typed so far.
        JButton create = button("loginCreateAccount", () -> m("portal.create"), () -> {
            signup.prepare(loginEmail.getText());
            authenticationLayout.show(authentication, "signup");
        });
        JButton recovery = button("loginAccountHelp", () -> m("portal.accountHelp"),
                () -> accountHelp(loginEmail.getText().strip()));
        // Every part is left-aligned with a capped height: 80 pixels for the error area, 40 for
        // the rest. A label gets a 4-pixel gap below it and other parts 12, so each label sits
        // close to its field.
        for (JComponent part : List.of(title, field(() -> m("portal.email"), loginEmail), loginEmail,
                field(() -> m("portal.password"), loginPassword), loginPassword,
                field(loginMfaLabel, loginMfa), loginMfa, loginError, loginSubmit, create, recovery)) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            part.setMaximumSize(new Dimension(Integer.MAX_VALUE, part instanceof JTextArea ? 80 : 40));
            card.add(part);
            card.add(Box.createVerticalStrut(part instanceof JLabel ? 4 : 12));
        }
        // The client property marks the sign-in button as the card's primary action for the theme.
        loginSubmit.putClientProperty("front.primary", Boolean.TRUE);
        JScrollPane form = new JScrollPane(new AuthenticationFormCanvas(card, 400, 440));
        form.putClientProperty("front.borderless", Boolean.TRUE);
        form.getViewport().setBackground(UiTheme.SURFACE);
        authentication.add(form, "signin");
        authentication.add(signup, "signup");
        // The brand panel takes the west side and the sign-in and sign-up cards the center.
        JPanel page = new JPanel(new AuthenticationPageLayout(400));
        page.setName("authenticationPage");
        page.add(brand, BorderLayout.WEST);
        page.add(authentication, BorderLayout.CENTER);
        return page;
    }

    private void feature(AuthenticationBrandPanel brand, ReferenceChromeText.Key key, String icon) {
        // The feature titles are relocalized through label's on() registration, and each shows its
        // own navigation icon.
        JLabel title = label(() -> ReferenceChromeText.text(locale, key));
        title.setIcon(new NavigationIcon(icon));
        brand.addFeature(title);
    }

    /** Signs in with the card's email and password (and code, once asked for); empty input sends nothing. */
    private void signIn() {
        // The button is disabled while a request is in flight, and Enter in a field comes through
        // here, so this guard stops a second concurrent sign-in.
        if (!loginSubmit.isEnabled()) return;
        String email = loginEmail.getText().strip();
        char[] password = loginPassword.getPassword();
        // Nothing is sent when either field is empty, and the password copy is wiped before
        // returning.
        if (email.isEmpty() || password.length == 0) {
            Arrays.fill(password, '\0');
            loginError(m("portal.signIn.required"));
            return;
        }
        // The code is sent only once the code field has been shown, otherwise an empty string.
        String code = loginMfa.isVisible() ? new String(loginMfa.getPassword()) : "";
        loginSubmit.setEnabled(false);
        loginError(null);
        // The generation captured here drops the answer if a sign-in or sign-out happens first.
        offEdt(generation, () -> {
            try {
                return portal.login(email, password, code);
            } finally {
                // The password array is wiped on the worker whether login succeeds or throws.
                Arrays.fill(password, '\0');
            }
        }, signed -> signedIn(signed, true), failure -> {
            // The button comes back for every failure, so the user can try again.
            loginSubmit.setEnabled(true);
            // A refusal with code mfa_required reveals the code field and moves focus to it; the
            // next submit carries the code.
            if (failure instanceof PortalClient.PortalException refused && "mfa_required".equals(refused.code())) {
                loginMfaLabel.setVisible(true);
                loginMfa.setVisible(true);
                loginError(m("portal.mfa.required"));
                loginMfa.requestFocusInWindow();
            } else {
                // A portal refusal shows the portal's own message; any other failure shows the
                // generic sign-in failure text.
                loginError(failure instanceof PortalClient.PortalException refused ? refused.getMessage()
                        : m("portal.signIn.failed"));
            }
        });
    }

    private void loginError(String text) {
        // Null hides the area, any other text shows it, so an empty message never takes space.
        loginError.setText(text == null ? "" : text);
        loginError.setVisible(text != null);
        // Revalidated because showing or hiding the area changes the card's layout.
        authentication.revalidate();
        authentication.repaint();
    }

    private void resetSignIn() {
        // Run on both sign-in and sign-out, so typed secrets and the code step never carry over.
        loginPassword.setText("");
        loginMfa.setText("");
        loginMfa.setVisible(false);
        loginMfaLabel.setVisible(false);
        loginSubmit.setEnabled(true);
        loginError(null);
        // Also resets the sign-up card, whose busy state and password fields would otherwise
        // outlast the attempt.
        signup.setBusy(false);
        signup.clearPasswords();
    }

    /** Creates the account, then asks to join the company whose code was given, and signs in. */
    private void register(SignupPanel.Details details) {
        // The registration and the optional join both run in one background call, so the join uses
        // the new token before the window changes account.
        offEdt(generation, () -> {
            try {
                PortalClient.Session created = portal.register(details.email(), details.password(), details.displayName());
                // An empty company code skips the join, and the message then has no join line.
                if (details.companyCode().isEmpty()) return new Registered(created, null);
                CompanyAccountText.Key joined;
                try {
                    // The join status picks the message: "ACTIVE" and "INVITED" have their own,
                    // and any other status reads as pending.
                    joined = switch (portal.joinCompany(created.token(), details.companyCode()).status()) {
                        case "ACTIVE" -> CompanyAccountText.Key.JOIN_ACTIVE;
                        case "INVITED" -> CompanyAccountText.Key.JOIN_INVITED;
                        default -> CompanyAccountText.Key.JOIN_PENDING;
                    };
                } catch (Exception failure) {
                    // A failed join does not fail the registration; the account is still signed in
                    // and told the join is unconfirmed.
                    joined = CompanyAccountText.Key.JOIN_UNCONFIRMED;
                }
                return new Registered(created, joined);
            } finally {
                // The sign-up password array is wiped whether registration succeeds or throws.
                Arrays.fill(details.password(), '\0');
            }
        }, result -> {
            PortalClient.Session created = result.session();
            // signedIn bumps generation, so the value read right after is that of the new account.
            signedIn(created, true);
            long signed = generation;
            // The created-account text, with the join outcome added after a blank line when a
            // company code was given.
            String message = AccountExperienceText.created(language(), created.email(), created.confirmationQueued())
                    + (result.joined() == null ? "" : "\n\n" + CompanyAccountText.text(language(), result.joined()));
            // Shown from a later EDT event, after the home page is up, and allowed only while the
            // new account's generation is current.
            SwingUtilities.invokeLater(() -> ResponsiveMessageDialog.showMessageDialog(frame, message,
                    AccountExperienceText.text(language(), AccountExperienceText.Key.CREATED),
                    JOptionPane.INFORMATION_MESSAGE, () -> generation == signed));
        }, failure -> {
            // The sign-up card becomes editable again and shows the portal's message, or the
            // generic failure text.
            signup.setBusy(false);
            signup.setError(failure instanceof PortalClient.PortalException refused ? refused.getMessage()
                    : m("signup.failed"));
        });
    }

    private void accountHelp(String email) {
        // The dialog reads the token through a supplier, so a sign-out while it is open leaves it
        // with null.
        new AccountHelpDialog(frame, portal, language(), email, () -> session == null ? null : session.token());
    }

    // ---- workspace shell -----------------------------------------------------------------------

    private void buildHeader() {
        header.setName("workspaceHeader");
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(10, 28, 4, 20));
        search.setName("deviceSearch");
        search.setBorder(new WorkspaceFieldBorder());
        search.setPreferredSize(new Dimension(360, 38));
        on(() -> {
            search.setToolTipText(WorkspaceShellText.text(locale, WorkspaceShellText.Key.SHORTCUT));
            search.getAccessibleContext().setAccessibleName(WorkspaceShellText.text(locale, WorkspaceShellText.Key.SEARCH));
        });
        // Enter in the search field runs search with the text stripped of surrounding whitespace.
        search.addActionListener(event -> search(search.getText().strip()));
        JPanel searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.add(new JLabel(new WorkspaceSearchIcon()), BorderLayout.WEST);
        searchRow.add(search, BorderLayout.CENTER);
        JPanel searchColumn = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 8));
        searchColumn.setOpaque(false);
        searchColumn.add(searchRow);
        account.setName("headerAccount");
        // The display name is shown literally, never read as HTML.
        account.putClientProperty("html.disable", Boolean.TRUE);
        HeaderActionsPanel actions = new HeaderActionsPanel();
        actions.add(button("headerNotifications",
                () -> AccountExperienceText.text(language(), AccountExperienceText.Key.NOTIFICATIONS), this::openNotifications));
        actions.add(account);
        actions.add(button("headerSignOut",
                () -> AccountExperienceText.text(language(), AccountExperienceText.Key.SIGN_OUT), this::signOut));
        header.add(searchColumn, BorderLayout.CENTER);
        header.add(actions, BorderLayout.EAST);
    }

    /** Adds a page: its navigation button, its card, and its open/leave as it is shown or hidden. */
    private void page(String id, Supplier<String> label, JComponent view, Runnable open, Runnable leave) {
        // The map entry and card share the page id, which also names the navigation button "nav-"
        // plus id.
        pages.put(id, new Page(open, leave));
        content.add(view, id);
        JToggleButton button = new JToggleButton(new NavigationIcon(id));
        button.setName("nav-" + id);
        button.setUI(new HighContrastButtonUI());
        button.setHorizontalAlignment(JToggleButton.LEADING);
        button.setIconTextGap(10);
        button.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        button.setBackground(UiTheme.NAV);
        button.setForeground(UiTheme.NAV_TEXT);
        // Selected buttons take the surface and accent colors, others the navigation colors; the
        // listener follows every selection change made by show or by the button group.
        button.addItemListener(event -> {
            button.setBackground(button.isSelected() ? UiTheme.SURFACE : UiTheme.NAV);
            button.setForeground(button.isSelected() ? UiTheme.ACCENT : UiTheme.NAV_TEXT);
        });
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        // The label supplier runs again after each language change, for both text and tooltip.
        on(() -> {
            button.setText(label.get());
            button.setToolTipText(label.get());
        });
        button.addActionListener(event -> show(id));
        navigationGroup.add(button);
        navigationButtons.put(id, button);
        navigation.add(button);
        navigation.add(Box.createVerticalStrut(4));
    }

    /** Leaves the page shown, then shows and opens the page id. */
    private void show(String id) {
        Page next = pages.get(id);
        // Showing the page already current skips its leave but runs its open again, so pressing
        // Home again refreshes its history.
        if (current != null && current != next) current.leave().run();
        current = next;
        navigationButtons.get(id).setSelected(true);
        contentLayout.show(content, id);
        // open runs after the card is visible, so a page reloading on open does so while shown.
        next.open().run();
    }

    /** The header search: an ID of no listed device goes to the connect card, anything else lists the matching devices. */
    private void search(String text) {
        // Exactly nine digits that match no listed device are taken as a remote ID: "123456789"
        // goes to the connect card, while a listed ID or a name such as "laptop" opens the devices
        // page, which filters by the search text when it lists.
        if (text.matches("[0-9]{9}") && devices.stream().noneMatch(device -> device.deviceId().equals(text))) {
            show("home");
            connectId.setText(text);
            // Focus moves to the access key, the one field left to fill.
            connectPassword.requestFocusInWindow();
            return;
        }
        // The devices page's open reads the list again, and filterDevices applies the search text.
        show("devices");
    }

    private void showAccount() {
        // Only called while signed in; it repaints the header, the settings identity and the name
        // field from the same session.
        PortalClient.Session signed = session;
        account.setText(signed.displayName());
        account.setIcon(new ProfileAvatar(signed.displayName(), signed.email(), 28));
        identity.setText(signed.displayName() + "\n" + signed.email());
        displayName.setText(signed.displayName());
        identity.revalidate();
    }

    // ---- home ------------------------------------------------------------------------------------

    private JComponent homeView() {
        // Cards from top to bottom: connect, the open session windows, the host card and the
        // compact history.
        SupportHomeCanvas canvas = new SupportHomeCanvas();
        canvas.add(connectCard());
        canvas.add(sessionWindows);
        canvas.add(hostCard());
        canvas.add(homeHistory);
        JScrollPane scroll = new JScrollPane(canvas);
        scroll.setName("homeScroll");
        scroll.putClientProperty("front.borderless", Boolean.TRUE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        // A scroll of 20 pixels per wheel unit.
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        return scroll;
    }

    private JPanel connectCard() {
        JPanel card = HomeSupportLayout.credentialsPanel(new SupportSurface());
        card.setName("connectCard");
        JLabel title = label(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.REMOTE_SUPPORT));
        title.setFont(UiFonts.font(Font.BOLD, 18));
        connectId.setName("connectId");
        connectPassword.setName("connectPassword");
        // Enter in either connect field submits the same as the connect button.
        connectId.addActionListener(event -> connect());
        connectPassword.addActionListener(event -> connect());
        card.add(HomeSupportLayout.fillWidthControl(title, 0));
        card.add(Box.createVerticalStrut(5));
        card.add(HomeSupportLayout.wrappedBody(note(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.SUPPORT_BODY)), 0));
        card.add(Box.createVerticalStrut(16));
        card.add(HomeSupportLayout.fillWidthControl(field(() -> m("connect.id"), connectId), 0));
        card.add(Box.createVerticalStrut(5));
        card.add(HomeSupportLayout.fillWidthControl(connectId, 38));
        card.add(Box.createVerticalStrut(12));
        card.add(HomeSupportLayout.fillWidthControl(field(() -> m("connect.password"), connectPassword), 0));
        card.add(Box.createVerticalStrut(5));
        card.add(HomeSupportLayout.valueRow(connectPassword, connectButton, 38));
        card.add(Box.createVerticalStrut(10));
        card.add(HomeSupportLayout.wrappedBody(connectStatus, 0));
        return card;
    }

    /**
     * Builds the intent for the card's ID and access key: the device list decides through
     * SavedDeviceConnectionPolicy whether it is one of this account's devices or an attended guest
     * request, and openSession takes it.
     */
    private void connect() {
        // Read before the guard so the rest of the method works on one session value.
        PortalClient.Session signed = session;
        String target = connectId.getText().strip();
        // Does nothing while signed out or while an earlier connect is still being settled.
        if (signed == null || !connectButton.isEnabled()) return;
        // Remote IDs are exactly nine digits, the same format as the host ID made in readHost.
        if (!target.matches("[0-9]{9}")) {
            connectStatus.setText(m("connect.invalidId"));
            return;
        }
        String password;
        try {
            String raw = new String(connectPassword.getPassword());
            // A blank key is sent as empty; any other is normalized by ManualPassword62, which
            // throws IllegalArgumentException for a key it refuses.
            password = raw.isBlank() ? "" : ManualPassword62.normalize(raw);
        } catch (IllegalArgumentException invalid) {
            connectStatus.setText(m("connect.invalidPassword"));
            return;
        }
        // Disabled until intake settles, so one connect is in flight at a time.
        connectButton.setEnabled(false);
        connectStatus.setText("");
        // The key is cleared only when the intent was handed on; on a problem it stays, with the
        // reason shown.
        intake(target, password, false, problem -> {
            connectButton.setEnabled(true);
            if (problem == null) connectPassword.setText("");
            else connectStatus.setText(problem);
        });
    }

    /**
     * The connect card's and the pages' intake: resolves target against a fresh device list through
     * SavedDeviceConnectionPolicy and hands the intent to openSession. settled gets null once it is
     * handed on, or the text saying why not, on the EDT and only within the same account generation.
     */
    private void intake(String target, String password, boolean files, Consumer<String> settled) {
        // The session and generation are captured together, so the decision and the intent both
        // carry the account that asked.
        PortalClient.Session signed = session;
        long expected = generation;
        // The device list is read fresh for each connect rather than taken from the devices page.
        offEdt(expected, () -> portal.devices(signed.token()), devices -> {
            SavedDeviceConnectionPolicy.Decision decision = SavedDeviceConnectionPolicy.resolve(
                    new SavedDeviceConnectionPolicy.Snapshot(signed.token(), expected, devices),
                    signed.token(), expected, target, files, null);
            // A denied decision reports why and opens nothing.
            if (decision.mode() == SavedDeviceConnectionPolicy.Mode.DENIED) {
                settled.accept(m("connect.denied"));
                return;
            }
            // settled runs before openSession, so the caller's button and status are reset first.
            settled.accept(null);
            openSession(new OutboundConnectionIntent(target, password, null, files, 0, decision,
                    signed.token(), expected), expected);
        }, failure -> settled.accept(m("connect.failed")));
    }

    /**
     * The session intake of every connect entry point: an intent of the current account generation
     * opens its session window, listed on the home page.
     */
    private void openSession(OutboundConnectionIntent intent, long accountGeneration) {
        // Both the caller's generation and the intent's own must match the current one; an intent
        // made before a sign-out or sign-in opens nothing.
        if (accountGeneration != generation || intent.accountGeneration() != accountGeneration) return;
        // The supplier gives the session window the current token and generation each time it
        // asks, or null once signed out.
        sessionWindows.open(intent, portal, () -> {
            PortalClient.Session signed = session;
            // A session window that reports the account rejected signs this window out.
            return signed == null ? null : new OutboundSessionOwner.AccountState(signed.token(), generation);
        }, frame::isDisplayable, rejected -> signOut(), history, transfers);
    }

    /**
     * History Reconnect: a fresh device-list decision for the row's device, then the row-scoped
     * admission with its control-upgrade and attended confirmations, then the intake.
     */
    private void reconnect(SessionHistoryPanel.ReconnectRequest request) {
        PortalClient.Session signed = session;
        if (signed == null) return;
        // The row check and the intent both carry this generation, so a dialog still open after a
        // sign-out cannot open a session.
        long expected = generation;
        offEdt(expected, () -> portal.devices(signed.token()), devices -> {
            // True only while the account is unchanged and the history row is still current in the
            // model.
            BooleanSupplier row = () -> generation == expected && request.currentEntry(history);
            OutboundConnectionIntent intent = SessionHistoryReconnectIntent.prepare(request,
                    SavedDeviceConnectionPolicy.resolve(new SavedDeviceConnectionPolicy.Snapshot(signed.token(), expected,
                            devices), signed.token(), expected, request.deviceId(), false, null),
                    signed.token(), expected, row, () -> SessionHistoryControlUpgradeDialog.show(frame, language(), row),
                    () -> JOptionPane.showConfirmDialog(frame, SessionHistoryText.text(language(),
                            SessionHistoryText.Key.RECONNECT_ATTENDED), SessionHistoryText.text(language(),
                            SessionHistoryText.Key.CONNECT), JOptionPane.OK_CANCEL_OPTION));
            // A null intent opens nothing; a failed device read is dropped without a message.
            if (intent != null) openSession(intent, expected);
        }, failure -> { });
    }

    /** The host card: this computer's ID and host state, and the host actions its state allows. */
    private JComponent hostCard() {
        hostId.setName("hostDeviceId");
        hostAccess.setName("hostAccessKey");
        hostCopy = button("hostCopyId", () -> m("host.copy"), this::hostCopyId);
        hostAdd = button("hostAddDevice", this::hostAddLabel, this::hostAddDevice);
        hostCreate = button("hostNewAccessKey", this::hostCreateLabel, this::hostNewAccessKey);
        hostId.setEditable(false);
        hostAccess.setEditable(false);
        // The copy, add and create buttons stay disabled until hostRead and hostShow decide from
        // the host's state.
        for (JButton action : List.of(hostCopy, hostAdd, hostCreate)) action.setEnabled(false);
        JLabel title = label(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.RECEIVE));
        title.setFont(UiFonts.font(Font.BOLD, 18));
        JLabel footer = label(() -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.SAFETY_BODY));
        on(() -> footer.setToolTipText(ReferenceChromeText.text(locale, ReferenceChromeText.Key.SAFETY_TITLE)));
        hostNote = area("hostState");
        hostNote.setForeground(UiTheme.MUTED);
        // hostShow(null) keeps the last status supplier, so a language change re-renders that
        // status in the new language.
        on(() -> hostShow(null));
        return new HostSupportPanel(new SupportSurface(), title, hostNote,
                field(() -> m("host.id"), hostId), hostId, hostCopy,
                field(() -> m("host.access"), hostAccess), hostAccess, hostAdd, hostCreate, footer);
    }

    // ---- host mode -----------------------------------------------------------------------------

    /**
     * This computer as a host, as read at start: its ID and name, the credential (the saved
     * enrollment token once PRESENT, else the guest identity's), the enrollment read and the
     * company-move restart hold.
     */
    private record HostState(String device, String alias, String credential, WindowsHostStartupRead63.Capture read,
                             WindowsHostMoveRestartHold61.Snapshot hold) {
        /**
         * Enrolled means the startup read found the enrollment in the PRESENT state; hostConnect,
         * hostIdle and the action checks all depend on it.
         */
        boolean present() { return read.state() == WindowsHostStartupRead63.State.PRESENT; }
    }

    /** A running agent with the WebRTC factory it borrows; closing ends the agent first. */
    private record HostAgent(WindowsP2pHostAgent agent, AudioDeviceModule audio, PeerConnectionFactory rtc) {
        /**
         * The agent is closed first, then the factory, then the audio module the factory was built
         * on.
         */
        void close() {
            agent.close();
            rtc.dispose();
            audio.dispose();
        }
    }

    /** Reads this computer's host state at start, then keeps watching the network for the agent. */
    private void hostStart() {
        // hostDisconnect queues the closes on hostWork before shutdown, and shutdown lets queued
        // tasks finish, so the agent and service are still closed.
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                hostDisconnect();
                hostWork.shutdown();
            }
        });
        // The first host read is queued ahead of the first network poll.
        hostReread();
        // A one-element array carries the last fingerprint between polls; it starts null, so the
        // first poll only records it.
        String[] network = new String[1];
        // Polls every 10 seconds, starting at once, on the host worker.
        hostWork.scheduleWithFixedDelay(() -> {
            String now = networkFingerprint();
            HostAgent running = hostAgent;
            // Only a change after the first poll counts: the running agent hears of it on this
            // thread, and the session windows on the EDT.
            if (network[0] != null && !now.equals(network[0])) {
                if (running != null) running.agent().networkChanged();
                SwingUtilities.invokeLater(sessionWindows::networkChanged);
            }
            network[0] = now;
        }, 0, 10, TimeUnit.SECONDS);
    }

    private void hostReread() {
        hostWork.execute(() -> {
            // Read on the host worker because it reads files, preferences and the host name; the
            // result is applied on the EDT.
            HostState state = readHost();
            SwingUtilities.invokeLater(() -> hostRead(state));
        });
    }

    /**
     * The guest identity (created on first start), this computer's ID (made once, when absent), the
     * saved enrollment and the restart hold. Any failure, or an earlier enrollment left incomplete,
     * holds the host.
     */
    private HostState readHost() {
        // Fields start null, so a failure partway leaves those read so far, and the startup read
        // then holds the host.
        String device = null;
        String alias = null;
        String credential = null;
        WindowsHostStartupRead63.Capture read;
        WindowsHostMoveRestartHold61.Snapshot hold = null;
        try {
            // The guest host identity's device token is the credential unless an enrollment token
            // is found later.
            credential = hostKeys.restoreOriginalStartup63().identity().deviceToken();
            device = hostPreferences.get(HOST_DEVICE, null);
            // A stored ID that mayRestoreGuest refuses is not replaced but fails the whole read.
            if (!WindowsHostLocalIdValues63.mayRestoreGuest(device)) throw new IOException("The saved Host ID is invalid");
            if (WindowsHostLocalIdValues63.mayInitialize(device, true, true)) {
                // A new ID is a uniform random number below one billion, zero-padded to nine
                // digits; 42 becomes "000000042".
                device = String.format("%09d", new SecureRandom().nextInt(1_000_000_000));
                hostPreferences.put(HOST_DEVICE, device);
                // Flushed at once, so the ID survives even if the program stops before the
                // preferences are written later.
                hostPreferences.flush();
            }
            alias = System.getenv("COMPUTERNAME");
            // COMPUTERNAME first, then the local host name, as this host's alias.
            if (alias == null || alias.isBlank()) alias = InetAddress.getLocalHost().getHostName();
            // Capped at 80 characters: a 100-character name keeps its first 80.
            alias = alias.substring(0, Math.min(80, alias.length()));
            read = WindowsHostStartupRead63.read(hostEnrollment::load);
            // A leftover enrollment that is incomplete or unknown holds the host rather than
            // letting it start with that token.
            if (WindowsFreshOwnedHost63.hasIncompleteOrUnknown(read.enrollmentToken().orElse(null))) {
                read = read.holdGuestFailure(new IOException("An earlier enrollment of this computer is incomplete"));
            }
            hold = WindowsHostMoveRestartHold61.read(hostPreferences, device);
        } catch (Exception | LinkageError failure) {
            // Any Exception or LinkageError on the way ends in the startup read made with null,
            // which the host state then carries.
            read = WindowsHostStartupRead63.read(null);
        }
        // An enrollment token from the startup read wins; otherwise the guest credential is used,
        // which stays null if that read failed.
        return new HostState(device, alias, read.enrollmentToken().orElse(credential), read, hold);
    }

    private void hostRead(HostState state) {
        host = state;
        hostId.setText(state.device() == null ? "" : state.device());
        // Copy is offered only once there is an ID to copy.
        hostCopy.setEnabled(state.device() != null);
        hostShow(hostIdle());
        // Starts the service right away if an account is already signed in.
        hostConnect();
    }

    /** The state line while no agent reports: held, not enrolled, waiting for a sign-in, or starting. */
    private Supplier<String> hostIdle() {
        HostState state = host;
        // Not enrolled reads as absent, enrolled but signed out as waiting for a sign-in, and
        // otherwise as starting.
        String key = !state.present() ? "host.state.absent" : session == null ? "host.state.signedOut" : "host.state.starting";
        // A held startup read shows its fixed warning instead of any of these keys.
        return state.read().held() ? state.read()::fixedWarning : () -> m(key);
    }

    /**
     * Starts the assigned service for the signed-in account once this computer is enrolled. The
     * restart hold decides what follows: none starts the agent, a revalidation runs the cold check
     * first, a preparation pauses host connections.
     */
    private void hostConnect() {
        HostState state = host;
        PortalClient.Session signed = session;
        // Starts only with a host read, a signed-in account, an enrollment, no running service and
        // no build already in custody.
        if (state == null || signed == null || !state.present() || hostService != null || hostCustody.capture() != null) return;
        // The ticket lets a sign-out retire this build before it finishes.
        HostAssignmentCustody.Ticket ticket = hostCustody.publish();
        long expected = generation;
        hostWork.execute(() -> {
            try {
                // Built off the EDT with the host's ID and credential; received files go to the
                // user's Downloads folder.
                WindowsHostService service = new WindowsHostService(state.device(), state.credential(),
                        WindowsHostCapabilityVerifier.production(), new WindowsHostAuthorizationState(hostPreferences,
                        state.device()), Path.of(System.getProperty("user.home"), "Downloads"), frame);
                SwingUtilities.invokeLater(() -> {
                    // The service is installed only if its ticket is still current; a build that a
                    // sign-out retired is closed instead.
                    if (!hostCustody.commitAndRetireIfCurrent(ticket, () -> hostService = service)) service.close();
                    else if (state.hold().revalidation()) hostRevalidate(signed, expected);
                    else if (state.hold().blocksAutomaticCold()) hostShow(() -> moveText(WindowsHostMoveApprovalText61.Key.RESTART));
                    else hostStartAgent(expected);
                });
            } catch (IOException | GeneralSecurityException | RuntimeException failure) {
                SwingUtilities.invokeLater(() -> {
                    // A failed build is shown as the startup read's held warning, but only if its
                    // ticket was still current.
                    if (hostCustody.retire(ticket)) hostShow(state.read().holdGuestFailure(failure)::fixedWarning);
                });
            }
        });
    }

    /** Starts the polling agent on a PeerConnectionFactory over the dummy audio device. */
    private void hostStartAgent(long expected) {
        // The service and credential are read on the EDT and handed to the worker as values.
        WindowsHostService service = hostService;
        String credential = host.credential();
        // A new ticket, separate from the one that installed the service.
        HostAssignmentCustody.Ticket ticket = hostCustody.publish();
        hostWork.execute(() -> {
            HostAgent started;
            try {
                // The dummy audio layer lets the factory run without an audio device.
                AudioDeviceModule audio = new AudioDeviceModule(AudioLayer.kDummyAudio);
                PeerConnectionFactory rtc = new PeerConnectionFactory(audio);
                // The agent reads its credential through a supplier that always returns the one
                // captured here.
                started = new HostAgent(new WindowsP2pHostAgent(portal, () -> credential, service, hostPreferences,
                        state -> SwingUtilities.invokeLater(() -> {
                            // Each agent state is shown by name under host.state., but only while
                            // this account is signed in and an agent is installed.
                            if (generation == expected && hostAgent != null) hostShow(() -> m("host.state." + state.name()));
                        }), rtc), audio, rtc);
            } catch (RuntimeException | LinkageError failure) {
                // A failed build shows the unavailable text, if its ticket was still current.
                SwingUtilities.invokeLater(() -> {
                    if (hostCustody.retire(ticket)) hostShow(() -> m("host.state.unavailable"));
                });
                return;
            }
            SwingUtilities.invokeLater(() -> {
                if (!hostCustody.commitAndRetireIfCurrent(ticket, () -> hostAgent = started)) {
                    // A retired agent is closed on the host worker, as hostDisconnect closes
                    // agents.
                    hostWork.execute(started::close);
                    return;
                }
                // No other host action starts before the startup status has been read.
                Object operation = hostBegin(null);
                // Waits until the first heartbeat has published an authorization version of at
                // least 1, or the account changes; hostCheckStatus then returns at once if it
                // changed.
                hostAwait(() -> generation != expected || portal.hostAuthorizationVersion() >= 1,
                        () -> hostCheckStatus(expected, operation));
            });
        });
    }

    /** A host flow started under account generation expected goes on while that account is signed in here. */
    private boolean hostCurrent(long expected) {
        // False once the frame is disposed as well as after a sign-in or sign-out.
        return generation == expected && frame.isDisplayable();
    }

    /** Closes the agent and the service (sign-out and exit); a host still being built is not installed. */
    private void hostDisconnect() {
        // Retiring the captured ticket makes any build still in flight be closed rather than
        // installed.
        hostCustody.retire(hostCustody.capture());
        // Frees the gate so a later account can start host operations; hostEnd for this operation
        // then shows nothing.
        if (hostOperation != null) hostOperations.complete(hostOperation);
        hostOperation = null;
        hostIdentityRequired = false;
        HostAgent agent = hostAgent;
        WindowsHostService service = hostService;
        hostAgent = null;
        hostService = null;
        // The closes run on the host worker after anything already queued there.
        if (agent != null || service != null) {
            hostWork.execute(() -> {
                if (agent != null) agent.close();
                if (service != null) service.close();
            });
        }
        // Shows the idle text for the new state, such as waiting for a sign-in.
        if (host != null) hostShow(hostIdle());
    }

    /**
     * Runs then on the EDT once done holds; done is polled on the host worker every 200 ms. The
     * flows polled here each end within their own budget.
     */
    private void hostAwait(BooleanSupplier done, Runnable then) {
        // Each check is rescheduled rather than looped, so other host work can run between the 200
        // ms checks.
        hostWork.schedule(() -> {
            if (done.getAsBoolean()) SwingUtilities.invokeLater(then);
            else hostAwait(done, then);
        }, 200, TimeUnit.MILLISECONDS);
    }

    /** Takes the metadata reservation off the EDT, then starts the flow on the EDT. */
    private void hostReserve(long expected, Object operation, HostFlow flow) {
        // Read on the EDT; the reservation itself is taken on the host worker.
        WindowsHostService service = hostService;
        hostWork.execute(() -> {
            try {
                WindowsHostService.OwnedMetadataReservation59 reservation = service.reserveOriginalOwnedMetadata59();
                SwingUtilities.invokeLater(() -> {
                    try {
                        // A sign-out between the reservation and this EDT step fails the flow
                        // here, so the reservation is released below.
                        if (generation != expected) throw new IOException("Signed out");
                        flow.start(reservation);
                    } catch (Exception failure) {
                        // A flow that never started leaves the reservation unused.
                        reservation.releaseAfterOriginalMetadata59();
                        hostEnd(operation, hostFailure(failure));
                    }
                });
            } catch (IOException busy) {
                // A reservation refused with IOException, reported as busy, ends the operation
                // with its failure text.
                SwingUtilities.invokeLater(() -> hostEnd(operation, hostFailure(busy)));
            }
        });
    }

    /**
     * A flow starter that may throw, so hostReserve can release the reservation when start fails.
     */
    @FunctionalInterface
    private interface HostFlow { void start(WindowsHostService.OwnedMetadataReservation59 reservation) throws Exception; }

    /**
     * Reads, once the first heartbeat published the authorization version, whether this host still
     * needs its identity initialized (WindowsHostStartupStatus62).
     */
    private void hostCheckStatus(long expected, Object operation) {
        PortalClient.Session signed = session;
        HostState state = host;
        // A null operation means hostBegin found another operation running; a changed generation
        // means the account that started the agent is gone.
        if (operation == null || generation != expected) return;
        hostReserve(expected, operation, reservation -> {
            // Hands the status check the reservation, the current authorization version and a
            // currency check for this account.
            WindowsHostStartupStatus62 status = new WindowsHostStartupStatus62(portal, hostService, hostKeys, reservation,
                    signed.token(), state.credential(), portal.hostAuthorizationVersion(), () -> hostCurrent(expected),
                    delivered -> { });
            status.startOriginal();
            hostAwait(() -> status.originalReturned() || status.failure() != null, () -> {
                // A failed check ends the operation with the startup read's held warning for that
                // failure.
                if (status.failure() != null) {
                    hostEnd(operation, state.read().holdGuestFailure(status.failure())::fixedWarning);
                    return;
                }
                // The answer decides whether Add offers identity initialization.
                hostIdentityRequired = status.negativeDeferOriginal();
                // A null status keeps the text shown before.
                hostEnd(operation, null);
            });
        });
    }

    /** The restart hold asks for a fresh cold proof of the moved scope before host connections resume. */
    private void hostRevalidate(PortalClient.Session signed, long expected) {
        HostState state = host;
        // Shows the revalidation notice while the cold check runs; a null operation means another
        // host operation is running.
        Object operation = hostBegin(() -> moveText(WindowsHostMoveApprovalText61.Key.REVALIDATE_NOTICE));
        if (operation == null) return;
        hostReserve(expected, operation, reservation -> {
            // The cold check gets the signed-in account, the host's credential and alias,
            // HOST_VERSION and the restart hold, all captured when the flow starts.
            WindowsOwnedHostUpgrade59 cold = new WindowsOwnedHostUpgrade59(portal, hostService, hostKeys,
                    signed.token(), signed.email(), state.credential(), portal.hostAuthorizationVersion(), state.alias(),
                    HOST_VERSION, () -> hostCurrent(expected), delivered -> { }, reservation, true, hostPreferences,
                    state.hold());
            cold.startOriginal59();
            hostAwait(() -> cold.originalSupervisorReturned59() || cold.originalFailure59() != null, () -> {
                if (cold.originalFailure59() != null) {
                    // A failed check keeps host connections paused and shows the held text.
                    hostEnd(operation, () -> moveText(WindowsHostMoveApprovalText61.Key.HELD));
                    return;
                }
                // The check cleared the hold: start again from the stored state.
                hostEnd(operation, null);
                // Ends the operation first, then drops the service and reads the host state again,
                // so hostConnect starts over from the stored state.
                hostDisconnect();
                hostReread();
            });
        });
    }

    /** "Add": enrolls this computer, initializes its identity or binds it to its first company, as its state asks. */
    private void hostAddDevice() {
        if (!hostAddable()) return;
        // Not enrolled enrolls, paused binds to a first company, and otherwise Add initializes the
        // identity.
        if (host.read().state() == WindowsHostStartupRead63.State.ABSENT) hostEnroll();
        else if (hostPaused()) hostBind();
        else hostInitializeIdentity();
    }

    /** "Create": prepares this host's company-move approval, or, once paused by it, approves the pending move. */
    private void hostNewAccessKey() {
        // Both branches need the gate free; paused approves the pending move, and a running agent
        // with no hold prepares one.
        if (hostPaused() && hostOperation == null) hostApproveMove();
        else if (hostPreparable() && hostOperation == null) hostPrepareMove();
    }

    private void hostCopyId() {
        try {
            // Copies the ID field's text, which is empty before an ID was read.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(hostId.getText()), null);
        } catch (IllegalStateException unavailable) {
            // The clipboard is busy; the ID stays on screen.
        }
    }

    /**
     * A new owned host (WindowsFreshOwnedHost63), after the company profile shows an approved
     * company to enroll into (CompanyHostSyncFeedback). Its credential is released to this main in
     * the delivery and checked before the agent starts with it.
     */
    private void hostEnroll() {
        PortalClient.Session signed = session;
        long expected = generation;
        // A null operation means another host operation is running.
        Object operation = hostBegin(() -> m("host.state.adding"));
        if (operation == null) return;
        // The company host profile is read first; a non-null key from select explains why
        // enrolling is refused.
        offEdt(expected, () -> CompanyHostSyncFeedback.select(portal.companyHostProfile(signed.token()), null, null), refused -> {
            if (refused != null) {
                hostEnd(operation, () -> CompanyHostText.text(language(), refused));
                return;
            }
            HostState state = host;
            // A service without a credential, only for enrolling; it is closed once the flow
            // returns or fails.
            WindowsHostService unassigned = null;
            // A one-element array so the delivery callback can hand its startup read back to this
            // EDT code.
            WindowsHostStartupRead63.Capture[] enrolled = new WindowsHostStartupRead63.Capture[1];
            try {
                unassigned = new WindowsHostService(state.device(), null, WindowsHostCapabilityVerifier.production(),
                        new WindowsHostAuthorizationState(hostPreferences, state.device()),
                        Path.of(System.getProperty("user.home"), "Downloads"), frame);
                WindowsFreshOwnedHost63 fresh = new WindowsFreshOwnedHost63(portal, unassigned, hostKeys,
                        hostEnrollment, unassigned.reserveOriginalOwnedMetadata59(), signed.token(), signed.email(),
                        state.credential(), state.alias(), HOST_VERSION, () -> hostCurrent(expected), owner -> {
                            // The delivered credential is checked by
                            // CompanyHostCredentialCustody.validate before it becomes the host's
                            // enrollment read.
                            String credential = owner.assignment().tokenForOriginalMain(owner);
                            CompanyHostCredentialCustody.validate(credential);
                            enrolled[0] = WindowsHostStartupRead63.read(() -> Optional.of(credential));
                        });
                fresh.startOriginal();
                WindowsHostService released = unassigned;
                hostAwait(() -> fresh.originalReturned() || fresh.failure() != null, () -> {
                    released.close();
                    // On failure the host state is read again from storage, since the flow may
                    // have left a partial enrollment.
                    if (fresh.failure() != null) {
                        hostEnd(operation, hostFailure(fresh.failure()));
                        hostReread();
                        return;
                    }
                    // The new host state carries the delivered token, and hostConnect can then
                    // start the assigned service, as no service is running yet.
                    host = new HostState(state.device(), state.alias(), enrolled[0].enrollmentToken().orElseThrow(),
                            enrolled[0], state.hold());
                    hostEnd(operation, () -> m("host.state.starting"));
                    hostConnect();
                });
            } catch (Exception failure) {
                // A failure while setting up closes the unassigned service, if it was built.
                if (unassigned != null) unassigned.close();
                hostEnd(operation, hostFailure(failure));
            }
        }, failure -> hostEnd(operation, hostFailure(failure)));
    }

    /** The identity initialization the startup status asked for (WindowsHostIdentityInitialization62). */
    private void hostInitializeIdentity() {
        PortalClient.Session signed = session;
        HostState state = host;
        long expected = generation;
        // The gate opens with the checking text; a null operation means another host operation is
        // running.
        Object operation = hostBegin(() -> identityText(WindowsHostIdentityInitializationText62.Key.CHECKING));
        if (operation == null) return;
        hostReserve(expected, operation, reservation -> new WindowsHostIdentityInitialization62(portal, hostService,
                hostKeys, reservation, signed.token(), signed.email(), state.credential(), state.device(),
                portal.hostAuthorizationVersion(), () -> hostCurrent(expected), new WindowsHostIdentityInitialization62.Ui() {
            @Override public boolean confirm(WindowsHostIdentityInitialization62 owner,
                                             WindowsHostIdentityInitialization62.Preview preview) {
                try {
                    // A preview that refuses a decision declines without asking the user.
                    preview.requireOriginalDecision(owner);
                } catch (IOException held) {
                    return false;
                }
                return hostConfirm(identityText(WindowsHostIdentityInitializationText62.Key.TITLE),
                        identityText(WindowsHostIdentityInitializationText62.Key.CONFIRM));
            }

            @Override public void completed(WindowsHostIdentityInitialization62 owner,
                                            WindowsHostIdentityInitialization62.Checkpoint checkpoint, Throwable failure) {
                // Only a completed run with a checkpoint clears the identity request; a failure or
                // no checkpoint leaves Add as it was.
                if (failure == null && checkpoint != null) hostIdentityRequired = false;
                // The status reads held on failure, checkpoint on success, and none when nothing
                // was initialized.
                hostEnd(operation, () -> identityText(failure != null ? WindowsHostIdentityInitializationText62.Key.HELD
                        : checkpoint != null ? WindowsHostIdentityInitializationText62.Key.CHECKPOINT
                        : WindowsHostIdentityInitializationText62.Key.NONE));
            }
        }).startOriginal());
    }

    /** While paused by a preparation hold: binds this personal host to its first company (WindowsFirstCompanyBinding61). */
    private void hostBind() {
        PortalClient.Session signed = session;
        HostState state = host;
        long expected = generation;
        Object operation = hostBegin(() -> bindText(WindowsFirstCompanyBindingText61.Key.CHECKING));
        if (operation == null) return;
        try {
            // Unlike the reserved flows, binding takes no metadata reservation and is started
            // directly on the EDT.
            new WindowsFirstCompanyBinding61(portal, hostService, hostKeys, signed.token(), signed.email(),
                    state.credential(), state.device(), portal.hostAuthorizationVersion(), hostPreferences, state.hold(),
                    () -> hostCurrent(expected), new WindowsFirstCompanyBinding61.Ui() {
                @Override public boolean confirm(WindowsFirstCompanyBinding61 owner, WindowsFirstCompanyBinding61.Preview preview) {
                    try {
                        // A preview that refuses a decision declines without asking the user.
                        preview.requireOriginalDecision(owner);
                    } catch (IOException held) {
                        return false;
                    }
                    return hostConfirm(bindText(WindowsFirstCompanyBindingText61.Key.TITLE),
                            bindText(WindowsFirstCompanyBindingText61.Key.CONFIRM));
                }

                @Override public void completed(WindowsFirstCompanyBinding61 owner, WindowsFirstCompanyBinding61.Checkpoint checkpoint,
                                                Throwable failure) {
                    // A failure reads as held, a run without checkpoint as cancelled, and a
                    // checkpoint as done with a second line about restarting.
                    hostEnd(operation, failure != null ? () -> bindText(WindowsFirstCompanyBindingText61.Key.HELD)
                            : checkpoint == null ? () -> bindText(WindowsFirstCompanyBindingText61.Key.CANCELLED)
                            : () -> bindText(WindowsFirstCompanyBindingText61.Key.CHECKPOINT) + "\n"
                                    + bindText(WindowsFirstCompanyBindingText61.Key.RESTART));
                }
            }).startOriginal();
        } catch (IOException failure) {
            // A constructor or start that throws IOException reads as held.
            hostEnd(operation, () -> bindText(WindowsFirstCompanyBindingText61.Key.HELD));
        }
    }

    /** Records the preparation hold that pauses host connections from the next start (WindowsHostMoveRestartHold61). */
    private void hostPrepareMove() {
        HostState state = host;
        long expected = generation;
        // The user confirms before the gate is entered, so a cancel changes nothing.
        if (!hostConfirm(moveText(WindowsHostMoveApprovalText61.Key.PREPARE),
                moveText(WindowsHostMoveApprovalText61.Key.PREPARE_NOTICE))) return;
        // A null operation means another host operation is running.
        Object operation = hostBegin(null);
        if (operation == null) return;
        hostWork.execute(() -> {
            try {
                // Writes the preparation hold to preferences; the currency check lets it stop if
                // the account changes first.
                WindowsHostMoveRestartHold61.prepare(hostPreferences, state.device(), state.hold(), () -> hostCurrent(expected));
                // Read back from preferences, so the host state holds exactly what was stored.
                WindowsHostMoveRestartHold61.Snapshot hold = WindowsHostMoveRestartHold61.read(hostPreferences, state.device());
                SwingUtilities.invokeLater(() -> {
                    // The new hold applies from the next start; this run keeps its agent and shows
                    // the restart text.
                    host = new HostState(state.device(), state.alias(), state.credential(), state.read(), hold);
                    hostEnd(operation, () -> moveText(WindowsHostMoveApprovalText61.Key.RESTART));
                });
            } catch (Exception failure) {
                // Any failure reads as held.
                SwingUtilities.invokeLater(() -> hostEnd(operation, () -> moveText(WindowsHostMoveApprovalText61.Key.HELD)));
            }
        });
    }

    /**
     * While paused by a preparation hold: signs in as the account that requested the move and
     * approves its pending request on this host (WindowsHostMoveApproval61), which wipes the
     * password and code once used.
     */
    private void hostApproveMove() {
        JTextField email = new JTextField();
        JPasswordField password = new JPasswordField();
        JPasswordField factor = new JPasswordField();
        // The dialog asks for the sign-in of the account that requested the move, which can differ
        // from the one signed in here.
        JTextArea login = hostText("hostMoveLogin", moveText(WindowsHostMoveApprovalText61.Key.LOGIN));
        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.add(login);
        form.add(field(new JLabel(moveText(WindowsHostMoveApprovalText61.Key.EMAIL)), email));
        form.add(email);
        form.add(field(new JLabel(moveText(WindowsHostMoveApprovalText61.Key.PASSWORD)), password));
        form.add(password);
        form.add(field(new JLabel(moveText(WindowsHostMoveApprovalText61.Key.MFA)), factor));
        form.add(factor);
        PortalClient.Session signed = session;
        HostState state = host;
        long expected = generation;
        // Also requires an unchanged generation, because the modal dialog can outlast a sign-out.
        boolean submitted = hostConfirm(moveText(WindowsHostMoveApprovalText61.Key.TITLE), form) && generation == expected;
        char[] secret = password.getPassword();
        char[] code = factor.getPassword();
        // The fields are cleared as soon as their contents are copied out, whatever the outcome.
        password.setText("");
        factor.setText("");
        Object operation = submitted ? hostBegin(() -> moveText(WindowsHostMoveApprovalText61.Key.CHECKING)) : null;
        if (operation == null) {
            // Not submitted or gate busy: the copies are wiped here, since no approval will take
            // them.
            Arrays.fill(secret, '\0');
            Arrays.fill(code, '\0');
            return;
        }
        try {
            new WindowsHostMoveApproval61(portal, hostService, hostKeys, signed.token(), signed.email(),
                    state.credential(), state.device(), portal.hostAuthorizationVersion(), email.getText().strip(),
                    secret, code, () -> hostCurrent(expected), new WindowsHostMoveApproval61.Ui() {
                // The first request is the default choice; null unless a request is chosen and
                // then confirmed.
                @Override public WindowsHostMoveApproval61.Pending chooseAndConfirm(List<WindowsHostMoveApproval61.Pending> requests) {
                    Object chosen = JOptionPane.showInputDialog(frame, moveText(WindowsHostMoveApprovalText61.Key.CHOOSE),
                            moveText(WindowsHostMoveApprovalText61.Key.TITLE), JOptionPane.QUESTION_MESSAGE, null,
                            requests.toArray(), requests.get(0));
                    return chosen != null && hostConfirm(moveText(WindowsHostMoveApprovalText61.Key.TITLE),
                            moveText(WindowsHostMoveApprovalText61.Key.CONFIRM)) ? (WindowsHostMoveApproval61.Pending) chosen : null;
                }

                @Override public void completed(WindowsHostMoveApproval61 approval, WindowsHostMoveApproval61.Receipt receipt,
                                                Throwable failure) {
                    // A failure reads as held, no receipt as none, and a receipt as committed.
                    hostEnd(operation, () -> moveText(failure != null ? WindowsHostMoveApprovalText61.Key.HELD
                            : receipt == null ? WindowsHostMoveApprovalText61.Key.NONE : WindowsHostMoveApprovalText61.Key.COMMITTED));
                }
            }, hostPreferences, state.hold()).startOriginal();
        } catch (IOException | RuntimeException failure) {
            // A failed start wipes the copies here, as the approval never ran.
            Arrays.fill(secret, '\0');
            Arrays.fill(code, '\0');
            hostEnd(operation, () -> moveText(WindowsHostMoveApprovalText61.Key.HELD));
        }
    }

    /** Starts a host operation unless one runs (CompanyHostOperationGate); null while busy. */
    private Object hostBegin(Supplier<String> status) {
        // A fresh object each time, so operations are told apart by identity.
        Object operation = new Object();
        if (!hostOperations.beginExplicit(operation)) return null;
        hostOperation = operation;
        // A null status keeps the status shown before.
        hostShow(status);
        return operation;
    }

    /** Ends the operation and shows status, unless a sign-out ended it first. */
    private void hostEnd(Object operation, Supplier<String> status) {
        // Always frees the gate, even when a sign-out already replaced hostOperation.
        hostOperations.complete(operation);
        // After a sign-out the host card belongs to the signed-out state, so an ended operation's
        // status is not shown.
        if (hostOperation != operation) return;
        hostOperation = null;
        hostShow(status);
    }

    private Supplier<String> hostFailure(Throwable failure) {
        // The status key for the failure, followed by PortalClient's detail text for it.
        return () -> CompanyHostText.text(language(), CompanyHostSyncFeedback.select(null, null, failure))
                + PortalClient.originalHostFailureDetail63(failure);
    }

    /** Shows status (when given) under the card's text and offers the actions the host's state allows. */
    private void hostShow(Supplier<String> status) {
        // A null status keeps the previous supplier, which on() uses to re-render on a language
        // change.
        if (status != null) hostStatus = status;
        // hostShow can run before the host card exists; only the status is kept then.
        if (hostNote == null) return;
        hostNote.setText(WorkspaceShellText.text(locale, WorkspaceShellText.Key.RECEIVE_BODY) + "\n\n" + hostStatus.get());
        hostAdd.setText(hostAddLabel());
        hostAdd.setEnabled(hostAddable());
        hostCreate.setText(hostCreateLabel());
        // Create is offered only while no operation runs, and only when paused or preparable.
        hostCreate.setEnabled(hostOperation == null && (hostPaused() || hostPreparable()));
    }

    private boolean hostAddable() {
        // Add needs a session, a host read and a free gate, and then one of: not enrolled, paused,
        // or an identity request with a running service.
        return session != null && host != null && hostOperation == null
                && (host.read().state() == WindowsHostStartupRead63.State.ABSENT || hostPaused()
                || hostIdentityRequired && hostService != null);
    }

    /** Enrolled, with a preparation hold that keeps host connections paused in this run. */
    private boolean hostPaused() {
        // Paused means enrolled, a preparation hold, a running service and no agent, the state
        // hostConnect leaves when the hold blocks the automatic start.
        return host != null && host.present() && host.hold().preparation() && hostService != null && hostAgent == null;
    }

    private boolean hostPreparable() {
        // Preparable means enrolled, no hold at all and a running agent.
        return host != null && host.present() && host.hold().empty() && hostAgent != null;
    }

    private String hostAddLabel() {
        // The label follows the same precedence as hostAddDevice: paused first, then an identity
        // request, then plain Add.
        return hostPaused() ? bindText(WindowsFirstCompanyBindingText61.Key.ACTION)
                : hostIdentityRequired ? identityText(WindowsHostIdentityInitializationText62.Key.ACTION) : m("host.add");
    }

    private String hostCreateLabel() {
        // The label follows the same precedence as hostNewAccessKey: approve when paused, prepare
        // when preparable, else the plain create text.
        return hostPaused() ? moveText(WindowsHostMoveApprovalText61.Key.ACTION)
                : hostPreparable() ? moveText(WindowsHostMoveApprovalText61.Key.PREPARE) : m("host.create");
    }

    private boolean hostConfirm(String title, Object message) {
        // A String message is wrapped in a hostText area; any other component is shown as given.
        // Only OK counts as yes.
        return JOptionPane.showConfirmDialog(frame, message instanceof String text ? hostText(null, text) : message, title,
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /** A host dialog's wrapping text, laid out once at 36 columns so the dialog is packed for all its lines. */
    private static JTextArea hostText(String name, String text) {
        JTextArea area = area(name);
        area.setText(text);
        area.setColumns(36);
        // Sized once to its preferred size so the wrapped height is known before the dialog is
        // packed.
        area.setSize(area.getPreferredSize());
        return area;
    }

    private String moveText(WindowsHostMoveApprovalText61.Key key) {
        return WindowsHostMoveApprovalText61.text(language(), key);
    }

    private String bindText(WindowsFirstCompanyBindingText61.Key key) {
        return WindowsFirstCompanyBindingText61.text(language(), key);
    }

    private String identityText(WindowsHostIdentityInitializationText62.Key key) {
        return WindowsHostIdentityInitializationText62.text(language(), key);
    }

    /** The addresses of every interface; a change means the agent's network changed. */
    private static String networkFingerprint() {
        try {
            // Addresses of every interface, sorted and joined, so the order interfaces are listed
            // in never counts as a change.
            return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                    .map(InetAddress::getHostAddress).sorted().collect(Collectors.joining(","));
        } catch (SocketException unreadable) {
            // An unreadable interface list gives "", which differs from a read fingerprint and so
            // counts as a change on the next poll.
            return "";
        }
    }

    // ---- devices ---------------------------------------------------------------------------------

    /**
     * The inventory (grouped, filtered by the header search and the scope) beside the selected
     * device's summary and its asset and activity tabs.
     */
    private JComponent devicesView() {
        deviceList.setName("deviceList");
        // Rows show alias, ID, online state and group; the sections come from
        // DeviceDirectorySections, with headings from each section's translation key.
        deviceList.setCellRenderer(new GroupedDirectoryRowRenderer<PortalClient.DeviceInfo>(device -> new String[] {
                device.alias(), device.deviceId(), m(device.online() ? "devices.online" : "devices.offline"),
                device.groupName()}, DeviceDirectorySections::section,
                device -> m(DeviceDirectorySections.section(device).translationKey)));
        deviceList.addListSelectionListener(event -> {
            // Adjusting events are skipped, so one selection change reads one platform.
            if (!event.getValueIsAdjusting()) selectDevice();
        });
        deviceScope.setName("deviceScope");
        deviceScope.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                    boolean selected, boolean focus) {
                // Each scope is shown through the messages key "devices.filter." followed by its
                // name in lower case.
                return super.getListCellRendererComponent(list,
                        m("devices.filter." + value.toString().toLowerCase(Locale.ROOT)), index, selected, focus);
            }
        });
        // Changing the scope lists again from the last read, without a new read.
        deviceScope.addActionListener(event -> filterDevices());
        JPanel scope = new JPanel(new BorderLayout(0, 4));
        scope.setOpaque(false);
        JLabel access = label(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.ACCESS));
        access.setLabelFor(deviceScope);
        scope.add(access, BorderLayout.NORTH);
        scope.add(deviceScope, BorderLayout.CENTER);
        deviceStatus.setName("deviceStatus");
        deviceStatus.putClientProperty("html.disable", Boolean.TRUE);
        JPanel inventory = new JPanel(new BorderLayout(0, 10));
        inventory.setOpaque(false);
        inventory.setMinimumSize(new Dimension(320, 240));
        inventory.add(new DeviceDirectoryOverviewPanel(note(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.SCOPE)),
                button("deviceMove", () -> BulkMoveText.text(language(), BulkMoveText.Key.MOVE), this::moveDevices),
                scope, deviceStatus), BorderLayout.NORTH);
        // The list scrolls by itself inside the inventory.
        inventory.add(new JScrollPane(deviceList), BorderLayout.CENTER);
        JPanel summary = new SupportSurface();
        summary.setLayout(new BorderLayout(14, 8));
        summary.add(new JLabel(new LargeDeviceIcon()), BorderLayout.WEST);
        summary.add(deviceSummary, BorderLayout.CENTER);
        JPanel actions = new JPanel(new DeviceActionLayout());
        actions.setOpaque(false);
        actions.add(deviceOpen);
        actions.add(deviceRemove);
        summary.add(actions, BorderLayout.SOUTH);
        deviceTabs.setUI(new WorkspaceTabsUI());
        deviceTabs.addTab("", deviceAsset);
        deviceTabs.addTab("", deviceActivity);
        // The tabs scroll by themselves, so the detail needs no scroll of its own.
        JPanel detail = new JPanel(new BorderLayout(0, 12));
        detail.setOpaque(false);
        detail.setMinimumSize(new Dimension(360, 300));
        detail.add(summary, BorderLayout.NORTH);
        detail.add(deviceTabs, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, inventory, detail);
        // The inventory starts 440 pixels wide, and both sides keep their set minimum sizes.
        split.setDividerLocation(440);
        return new DeviceWorkspacePane(split);
    }

    /** Reads the device list; only the newest read settles (DeviceDirectoryRefresh63). */
    private void refreshDevices() {
        PortalClient.Session signed = session;
        // No read while signed out.
        if (signed == null) return;
        // Each read gets a higher number; if read 3 answers after read 4 began, settled(3) is
        // false and its answer is dropped.
        long read = ++deviceRead;
        deviceReads.began(read);
        offEdt(generation, () -> portal.devices(signed.token()), list -> {
            if (!deviceReads.settled(read)) return;
            devices = list;
            filterDevices();
        }, failure -> {
            // A failed read reports only if it is still the newest.
            if (deviceReads.settled(read)) deviceStatus.setText(m("connect.failed"));
        });
    }

    /** Lists the devices the header search and the scope match, owned first, keeping the selection. */
    private void filterDevices() {
        // Selected IDs are kept before the rows are rebuilt, so the selection survives a refresh
        // or a new filter.
        List<String> chosen = deviceList.getSelectedValuesList().stream().map(PortalClient.DeviceInfo::deviceId).toList();
        deviceRows.clear();
        // Filters by the raw search text and the scope, then orders the matches by section.
        DeviceDirectorySections.ordered(devices.stream().filter(device -> DeviceDirectoryFilter.matches(device,
                search.getText(), (DeviceDirectoryFilter.Scope) deviceScope.getSelectedItem())).toList())
                .forEach(deviceRows::addElement);
        for (int index = 0; index < deviceRows.size(); index++) {
            if (chosen.contains(deviceRows.get(index).deviceId())) deviceList.addSelectionInterval(index, index);
        }
        // Shows the summary of the selection as restored.
        showDevice();
    }

    private void selectDevice() {
        PortalClient.DeviceInfo device = deviceList.getSelectedValue();
        String id = device == null ? null : device.deviceId();
        deviceAsset.selectDevice(id);
        deviceActivity.selectDevice(id);
        // Each device's platform is read once per account: "" marks the read as started, and a
        // failed read keeps "" so it is shown as unknown.
        if (device != null && !platforms.containsKey(id)) {
            PortalClient.Session signed = session;
            platforms.put(id, "");
            offEdt(generation, () -> portal.deviceAsset(signed.token(), id).platform(), platform -> {
                platforms.put(id, platform);
                showDevice();
            }, failure -> { });
        }
        // Runs at once, showing unknown until the platform read answers.
        showDevice();
    }

    /** The selected device's summary, or what to do while none is selected. */
    private void showDevice() {
        PortalClient.DeviceInfo device = deviceList.getSelectedValue();
        deviceOpen.setEnabled(device != null);
        // Only owned devices may be removed.
        deviceRemove.setEnabled(device != null && device.owned());
        if (device == null) {
            // With no selection the summary says there are no devices, or asks for one to be
            // chosen.
            deviceSummary.setText(WorkspaceShellText.text(locale, devices.isEmpty()
                    ? WorkspaceShellText.Key.EMPTY : WorkspaceShellText.Key.SELECT_DEVICE));
            return;
        }
        String unknown = DeviceAssetText.text(language(), DeviceAssetText.Key.UNKNOWN);
        String platform = platforms.getOrDefault(device.deviceId(), "");
        deviceSummary.setText(WorkspaceShellText.text(locale, WorkspaceShellText.Key.NAME) + ": " + device.alias()
                + "\n" + WorkspaceShellText.text(locale, WorkspaceShellText.Key.STATUS) + ": "
                + m(device.online() ? "devices.online" : "devices.offline")
                + "\n" + WorkspaceShellText.text(locale, WorkspaceShellText.Key.LAST_SEEN) + ": "
                + (device.lastSeenAt() == 0 ? unknown : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM,
                        FormatStyle.SHORT).withLocale(locale).withZone(ZoneId.systemDefault())
                        .format(Instant.ofEpochMilli(device.lastSeenAt())))
                + "\n" + WorkspaceShellText.text(locale, WorkspaceShellText.Key.PLATFORM) + ": "
                + (platform.isEmpty() ? unknown : platform));
    }

    /** "Open this device": the selected device through the connect card's intake. */
    private void openDevice() {
        PortalClient.DeviceInfo device = deviceList.getSelectedValue();
        if (device == null || session == null) return;
        // A single space rather than empty text keeps the status label's line height.
        deviceStatus.setText(" ");
        // An owned device is opened with an empty key; the policy in intake decides whether that
        // is allowed.
        intake(device.deviceId(), "", false, problem -> deviceStatus.setText(problem == null ? " " : problem));
    }

    /**
     * Removes the selected registration as its preview allows (LegacyRegistrationDeletion61 checks
     * it): the owner's password, then the removal; failures read through DeviceRemovalFailure62.
     */
    private void removeDevice() {
        PortalClient.DeviceInfo device = deviceList.getSelectedValue();
        PortalClient.Session signed = session;
        if (device == null || signed == null) return;
        // The preview, the password dialog and the removal are each dropped if the account changes
        // in between.
        long expected = generation;
        deviceStatus.setText(AccountUiText.text(language(), AccountUiText.Key.WORKING));
        // Both calls carry signed.token(), the very String the removal requires to match its preview.
        offEdt(expected, () -> portal.previewRegistrationDeletion61(signed.token(), device.deviceId()), preview -> {
            // A preview that refuses removal shows its denial and asks nothing.
            if (!preview.removalAllowed()) {
                deviceStatus.setText(m(preview.denialKey()));
                return;
            }
            // The dialog stays valid only while the account is unchanged.
            String password = removalPassword(preview, () -> generation == expected);
            // No password given means the user cancelled, so the status goes back to blank.
            if (password == null) {
                deviceStatus.setText(" ");
                return;
            }
            deviceStatus.setText(m(preview.progressKey()));
            offEdt(expected, () -> {
                portal.deleteRegistration61(signed.token(), preview, password);
                return device;
            }, removed -> {
                deviceStatus.setText(m("devices.delete.done"));
                // The list is read again after a removal, so the removed row goes away.
                refreshDevices();
            }, failure -> removalFailed("REMOVAL_ATTEMPT", failure));
        }, failure -> removalFailed("PREVIEW_READ", failure));
    }

    /** Asks for the owner's password under the preview's confirmation; null when not given. */
    private String removalPassword(PortalClient.RegistrationDeletionPreview61 preview, BooleanSupplier current) {
        JTextArea scope = area("deviceRemovalScope");
        scope.setText(m(preview.confirmationKey()));
        JPasswordField password = new JPasswordField(24);
        password.setName("deviceRemovalPassword");
        JLabel label = new JLabel(m("portal.password"));
        label.setLabelFor(password);
        JTextArea feedback = area("deviceRemovalFeedback");
        JButton cancel = ResponsiveDecisionPanel.decisionButton(language(), false);
        JButton confirm = ResponsiveDecisionPanel.decisionButton(language(), true);
        confirm.setName("deviceRemovalConfirm");
        // The required-input helper is closed when the dialog ends, before the finally clears the
        // field.
        try (DeviceRemovalPasswordPanel.RequiredInput input = new DeviceRemovalPasswordPanel.RequiredInput(password,
                confirm, feedback, current, m("reauth.required"))) {
            // As in CompanyWorkspacePanel, the cancel decision goes first: it is the dialog's default.
            DeviceRemovalPasswordPanel panel = new DeviceRemovalPasswordPanel(scope, label, password, feedback, cancel,
                    confirm);
            // The password is returned only when the dialog is confirmed and the input is valid;
            // otherwise null.
            return DeviceRemovalPasswordDialog.confirm(frame, m(preview.titleKey()), panel, cancel, confirm, current)
                    && input.validForSubmit() ? new String(password.getPassword()) : null;
        } finally {
            // The field is cleared on every path, including an exception.
            password.setText("");
        }
    }

    private void removalFailed(String stage, Exception failure) {
        // Only portal refusals carry a status and code; any other failure is reported as status 0
        // with no code.
        PortalClient.PortalException refused = failure instanceof PortalClient.PortalException portalRefusal
                ? portalRefusal : null;
        DeviceRemovalFailure62.Feedback feedback = DeviceRemovalFailure62.report(stage,
                refused == null ? 0 : refused.status, refused == null ? null : refused.code());
        // Shows the message with its diagnostic code in parentheses.
        deviceStatus.setText(m(feedback.key()) + " (" + feedback.diagnosticCode() + ")");
    }

    /** Moves the devices selected in the list into a folder the account has, or out of every folder. */
    private void moveDevices() {
        PortalClient.Session signed = session;
        List<String> ids = deviceList.getSelectedValuesList().stream().map(PortalClient.DeviceInfo::deviceId).toList();
        if (signed == null) return;
        // With nothing selected the move is refused with the empty text before any read.
        if (ids.isEmpty()) {
            deviceStatus.setText(BulkMoveText.text(language(), BulkMoveText.Key.EMPTY));
            return;
        }
        long expected = generation;
        offEdt(expected, () -> portal.deviceGroups(signed.token()), groups -> {
            JComboBox<String> folders = new JComboBox<>();
            folders.setName("deviceMoveFolder");
            ((JComponent) folders.getRenderer()).putClientProperty("html.disable", Boolean.TRUE);
            // Index 0 is the ungrouped choice, and each folder follows in the order the portal
            // listed it.
            folders.addItem(BulkMoveText.text(language(), BulkMoveText.Key.UNGROUPED));
            groups.forEach(group -> folders.addItem(group.name()));
            JPanel choice = new JPanel(new BorderLayout(0, 6));
            choice.setOpaque(false);
            JLabel folder = new JLabel(BulkMoveText.text(language(), BulkMoveText.Key.FOLDER));
            folder.setLabelFor(folders);
            choice.add(folder, BorderLayout.NORTH);
            choice.add(folders, BorderLayout.CENTER);
            // Moves only if confirmed while the account is unchanged.
            if (!CompanyFolderDialog.confirm(deviceList, BulkMoveText.text(language(), BulkMoveText.Key.MOVE),
                    language(), choice, () -> generation == expected)) return;
            // Index 0 or no choice maps to null, taking devices out of every folder; index 2 maps
            // to groups.get(1).
            String groupId = folders.getSelectedIndex() < 1 ? null : groups.get(folders.getSelectedIndex() - 1).groupId();
            deviceStatus.setText(BulkMoveText.text(language(), BulkMoveText.Key.WORKING));
            offEdt(expected, () -> {
                portal.moveDevicesToGroup(signed.token(), ids, groupId);
                return ids;
            }, moved -> {
                deviceStatus.setText(BulkMoveText.text(language(), BulkMoveText.Key.DONE));
                // The list is read again so the moved devices show their new folders.
                refreshDevices();
            }, failure -> deviceStatus.setText(BulkMoveText.text(language(), BulkMoveText.Key.FAILED)));
        }, failure -> deviceStatus.setText(BulkMoveText.text(language(), BulkMoveText.Key.FAILED)));
    }

    // ---- companies -------------------------------------------------------------------------------

    /** Opens the company workspace; it keeps the account and language it began with, so it is rebuilt for others. */
    private void openCompanies() {
        // A workspace built in another language is closed and built again in the current one.
        if (companies != null && !companiesLanguage.equals(language())) closeCompanies();
        if (companies == null) {
            // Each page reloads its company data as it opens, so a change needs no further notice.
            companies = new CompanyWorkspacePanel(portal, token, language(), () -> { }, this::connectCompanyDevice,
                    serviceNotice::recheckAfter);
            companiesLanguage = language();
            companiesView.add(companies, BorderLayout.CENTER);
            companiesView.revalidate();
        }
        // Runs on every show; the workspace reloads its data as it opens.
        companies.open();
    }

    private void closeCompanies() {
        if (companies == null) return;
        // The workspace is disposed before it leaves the view.
        companies.dispose();
        companiesView.removeAll();
        companies = null;
    }

    /** Company Connect: the intent resolved against a fresh device list, under the account generation. */
    private void connectCompanyDevice(CompanyDeviceConnectIntent intent) {
        PortalClient.Session signed = session;
        long expected = generation;
        offEdt(expected, () -> portal.devices(signed.token()), devices -> {
            // A null resolution means the device list does not allow this connect.
            OutboundConnectionIntent resolved = intent.resolve(devices, signed.token(), expected);
            // A refused resolution or admission closes the intent; an admitted one opens its
            // session under the same generation.
            if (resolved == null || !intent.admit(resolved, admitted -> openSession(admitted, expected))) intent.close();
        }, failure -> intent.close());
    }

    // ---- meetings and chat -----------------------------------------------------------------------

    private MeetingsContactsWorkspacePanel meetingsView() {
        NativeMeetingHomePanel home = new NativeMeetingHomePanel(this::meetingSession, new NativeMeetingHomePanel.Actions() {
            // The meetings home's sign-in action signs out, which shows the sign-in page.
            @Override public void signIn() { signOut(); }

            @Override public void stage(String code, String passcode) throws Exception { stageMeeting(code, passcode); }

            @Override public boolean copy(String value) {
                // Returns true once the text is on the clipboard.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
                return true;
            }
        });
        CommunicationsPanel contacts = CommunicationsPanel.directory(portal, token, this::language);
        CommunicationsPanel chat = new CommunicationsPanel(portal, token,
                () -> session == null ? "" : session.displayName(), this::language);
        // Each hub section's open and leave run as the hub activates or leaves it.
        Map<MeetingsContactsWorkspacePanel.Section, Page> sections = Map.of(
                MeetingsContactsWorkspacePanel.Section.MEETINGS, new Page(home::open, home::leave),
                MeetingsContactsWorkspacePanel.Section.CONTACTS, new Page(contacts::open, contacts::leave),
                MeetingsContactsWorkspacePanel.Section.CHAT, new Page(chat::open, chat::leave));
        MeetingsContactsWorkspacePanel hub = new MeetingsContactsWorkspacePanel(home, contacts, chat,
                () -> new MeetingsContactsWorkspacePanel.Scope(portal, token.get(), generation),
                new MeetingsContactsWorkspacePanel.Lifecycle() {
                    @Override public void open(MeetingsContactsWorkspacePanel.Activation activation) {
                        sections.get(activation.section()).open().run();
                    }

                    @Override public void leave(MeetingsContactsWorkspacePanel.Activation activation) {
                        sections.get(activation.section()).leave().run();
                    }
                });
        // The chat's "Open meetings" shows the meetings beside it.
        chat.setMeetingsAction(() -> hub.select(MeetingsContactsWorkspacePanel.Section.MEETINGS));
        on(() -> {
            hub.setLanguage(locale);
            home.setLanguage(language());
            contacts.applyLocale();
            chat.applyLocale();
        });
        return hub;
    }

    /** The meeting service of the hub's current meetings activation, current only as long as it is. */
    private NativeMeetingHomePanel.Session meetingSession() {
        // The activation is captured when the session object is made, so requests use that
        // activation's token, not the current one.
        MeetingsContactsWorkspacePanel.Activation activation = meetings.capture(MeetingsContactsWorkspacePanel.Section.MEETINGS);
        return new NativeMeetingHomePanel.Session() {
            // Current only while signed in and the hub still holds this activation.
            @Override public boolean current() { return session != null && meetings.current(activation); }

            @Override public Map<String, Object> request(String action, Map<String, Object> body) throws Exception {
                return meetingRequest(() -> portal.meetingHome(action, activation.scope().token(), body));
            }

            @Override public Map<String, Object> guestInvitation(String code) throws Exception {
                return meetingRequest(() -> portal.meetingGuestInvitation(code, activation.scope().token()));
            }
        };
    }

    /** A portal refusal reaches the meetings page as the Failure it reads (reason and status). */
    private static Map<String, Object> meetingRequest(Callable<Map<String, Object>> request) throws Exception {
        try {
            return request.call();
        } catch (PortalClient.PortalException refused) {
            // A portal refusal becomes a Failure with the refusal's code and status; any other
            // exception passes through.
            throw new NativeMeetingHomePanel.Failure(refused.code(), refused.status);
        }
    }

    /** Join or instant meeting: the meetings window takes this frame's place until it returns. */
    private void stageMeeting(String code, String passcode) throws Exception {
        PortalClient.Session signed = session;
        long expected = generation;
        // The meetings window replaces this frame until it returns; a route of "control" goes back
        // to the home page, any other route is shown as a page id.
        MeetingsLauncher.openMeetingWorkspace(portal, signed.token(), signed.displayName(), language(), route -> {
            MeetingsLauncher.returnToParent();
            show(route.equals("control") ? "home" : route);
        }, new MeetingWindowHandoff.Host() {
            // The handoff goes on only while this account is signed in and the frame is still
            // displayable.
            @Override public boolean current() { return generation == expected && frame.isDisplayable(); }

            @Override public Rectangle bounds() { return frame.getBounds(); }

            // The frame is hidden while the meetings window is shown, then shown and raised when
            // it returns.
            @Override public void shown() { frame.setVisible(false); }

            @Override public void returned() {
                frame.setVisible(true);
                frame.toFront();
            }
        }, code, passcode);
    }

    // ---- file transfer ---------------------------------------------------------------------------

    /** The transfer page's Connect: the device selected on the devices page, for files. */
    private void connectFiles() {
        PortalClient.DeviceInfo device = deviceList.getSelectedValue();
        // With no device selected, the devices page is shown so one can be chosen.
        if (device == null) {
            show("devices");
            return;
        }
        // Opens a files session; on a problem the devices page shows why.
        intake(device.deviceId(), "", true, problem -> {
            if (problem == null) return;
            show("devices");
            deviceStatus.setText(problem);
        });
    }

    /** The transfer page's Upload, over the files session opened from this page. */
    private void upload(Path source) {
        // The upload goes over the files session opened from this page.
        sessionWindows.upload(source, transfers);
    }

    /** The transfer page's Cancel of its running upload. */
    private void cancelUpload() {
        sessionWindows.cancelUpload();
    }

    // ---- notifications ---------------------------------------------------------------------------

    /**
     * The inbox of the pending invitations sent to this account. Dismissing hides notices on this
     * device for this account only, as NotificationInboxText.DISCLOSURE says.
     */
    private void openNotifications() {
        PortalClient.Session signed = session;
        // Any earlier inbox is closed first, so only one is open.
        if (notifications != null) notifications.dispose();
        if (signed == null) return;
        long expected = generation;
        // The inbox is not modal, so the window stays usable while it is open.
        JDialog dialog = new JDialog(frame, NotificationInboxText.text(language(), NotificationInboxText.Key.TITLE), false);
        dialog.setName("notificationInbox");
        // A one-element array, because the load action refers to the panel before the panel is
        // built.
        NotificationInboxPanel[] inbox = new NotificationInboxPanel[1];
        Consumer<List<String>> load = dismissing -> {
            inbox[0].setBusy(true);
            // The panel is busy until the notices arrive; the answer is dropped if the account
            // changed.
            offEdt(expected, () -> notices(signed, dismissing), inbox[0]::setNotices, failure -> inbox[0].failure());
        };
        // Clear (more than one notice at once) asks first, as its CONFIRM text says.
        inbox[0] = new NotificationInboxPanel(language(), List.of(), ids -> {
            // Dismissing one notice needs no confirm; two or more ask first, and only the first
            // option, YES, goes on.
            if (ids.size() < 2 || ResponsiveMessageDialog.showConfirmDialog(dialog,
                    NotificationInboxText.text(language(), NotificationInboxText.Key.CONFIRM), dialog.getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, () -> generation == expected) == 0) {
                load.accept(ids);
            }
        }, () -> reviewInvitations(dialog, signed, expected), dialog::dispose);
        dialog.setContentPane(inbox[0]);
        // The first load dismisses nothing and only lists.
        load.accept(List.of());
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        notifications = dialog;
        dialog.setVisible(true);
    }

    /** The pending invitations sent to this account less those dismissed here, after recording dismissing. */
    private List<NotificationInboxPanel.Notice> notices(PortalClient.Session signed, List<String> dismissing)
            throws Exception {
        List<PortalClient.InvitationInfo> pending = pendingInvitations(signed.token());
        Preferences store = Preferences.userRoot().node("com/dratara/notification-inbox");
        // The record key is a name-based UUID of server and email, so dismissals stay apart for
        // each account on each server.
        String account = UUID.nameUUIDFromBytes((portal.baseUrl() + "\n" + signed.email())
                .getBytes(StandardCharsets.UTF_8)).toString();
        // Stored ids are comma-separated; an empty record splits into one empty id, which
        // retainAll drops.
        Set<String> hidden = new HashSet<>(Arrays.asList(store.get(account, "").split(",")));
        hidden.addAll(dismissing);
        // Only ids still pending are kept, so the record stays as short as the list.
        hidden.retainAll(pending.stream().map(PortalClient.InvitationInfo::invitationId).toList());
        // Written only when something is being dismissed; a plain load changes nothing stored.
        if (!dismissing.isEmpty()) {
            store.put(account, String.join(",", hidden));
            store.flush();
        }
        return pending.stream().filter(invitation -> !hidden.contains(invitation.invitationId()))
                .map(invitation -> new NotificationInboxPanel.Notice(invitation.invitationId(),
                        invitation.inviterEmail(), invitation.deviceAlias())).toList();
    }

    private List<PortalClient.InvitationInfo> pendingInvitations(String token) throws Exception {
        // Only invitations received by this account and still pending.
        return portal.invitations(token).stream().filter(invitation -> "RECEIVED".equals(invitation.direction())
                && "PENDING".equals(invitation.status())).toList();
    }

    /** Review invitations, in the inbox's place: each pending invitation accepted or declined. */
    private void reviewInvitations(JDialog dialog, PortalClient.Session signed, long expected) {
        DefaultListModel<PortalClient.InvitationInfo> rows = new DefaultListModel<>();
        JList<PortalClient.InvitationInfo> list = new JList<>(rows);
        list.setName("invitationRows");
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        renderer.putClientProperty("html.disable", Boolean.TRUE);
        // Each row reads the invitation text, the inviter's email and the device alias; the
        // renderer shows them literally.
        list.setCellRenderer((source, invitation, index, selected, focus) -> renderer.getListCellRendererComponent(source,
                AccountExperienceText.text(language(), AccountExperienceText.Key.INVITATION) + " "
                        + invitation.inviterEmail() + " · " + invitation.deviceAlias(), index, selected, focus));
        JTextArea status = area("invitationStatus");
        // Reads the pending invitations again; the answer is dropped if the account changed.
        Runnable load = () -> offEdt(expected, () -> pendingInvitations(signed.token()), pending -> {
            rows.clear();
            pending.forEach(rows::addElement);
            status.setText(AccountExperienceText.text(language(), pending.isEmpty()
                    ? AccountExperienceText.Key.EMPTY : AccountExperienceText.Key.PENDING));
        }, failure -> status.setText(AccountExperienceText.text(language(), AccountExperienceText.Key.FAILED)));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0));
        for (AccountExperienceText.Key key : List.of(AccountExperienceText.Key.ACCEPT, AccountExperienceText.Key.DECLINE)) {
            JButton respond = new JButton(AccountExperienceText.text(language(), key));
            respond.setName("invitation" + key);
            // Does nothing without a selected invitation; the answer is sent as accept or decline
            // by the button's key.
            respond.addActionListener(event -> {
                PortalClient.InvitationInfo chosen = list.getSelectedValue();
                if (chosen == null) return;
                status.setText(AccountUiText.text(language(), AccountUiText.Key.WORKING));
                offEdt(expected, () -> {
                    portal.respondToInvitation(signed.token(), chosen.invitationId(),
                            key == AccountExperienceText.Key.ACCEPT);
                    return chosen;
                }, answered -> load.run(),
                        failure -> status.setText(AccountExperienceText.text(language(), AccountExperienceText.Key.FAILED)));
            });
            actions.add(respond);
        }
        JButton close = new JButton(AccountExperienceText.text(language(), AccountExperienceText.Key.CLOSE));
        close.addActionListener(event -> dialog.dispose());
        actions.add(close);
        JPanel review = new JPanel(new BorderLayout(10, 10));
        review.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        review.add(status, BorderLayout.NORTH);
        review.add(new JScrollPane(list), BorderLayout.CENTER);
        review.add(actions, BorderLayout.SOUTH);
        UiFonts.apply(review);
        // The inbox content is replaced in the same dialog.
        dialog.setContentPane(review);
        dialog.revalidate();
        load.run();
    }

    // ---- settings ------------------------------------------------------------------------------

    private JComponent settingsView() {
        JPanel summary = SettingsWorkspacePanel.stack();
        identity.setName("settingsIdentity");
        summary.add(SettingsWorkspacePanel.wrappedIdentity(identity));
        displayName.setName("settingsDisplayName");
        displayName.addActionListener(event -> saveDisplayName());
        JButton save = button("settingsDisplayNameSave", () -> WorkspaceText.text(language(), WorkspaceText.Key.SAVE),
                this::saveDisplayName);
        JButton reauthenticate = button("settingsUnattendedReauth", () -> m("reauth.action"), this::reauthenticate);
        SettingsWorkspacePanel.buttonStyle(save);
        SettingsWorkspacePanel.buttonStyle(reauthenticate);
        JPanel details = SettingsWorkspacePanel.stack();
        for (JComponent part : List.of(field(() -> WorkspaceText.text(language(), WorkspaceText.Key.NAME), displayName),
                displayName, save, displayNameStatus, primaryCompany, joinCompany, companyLinks, reauthenticate,
                reauthenticationStatus)) {
            details.add(part);
        }
        settings.addCard("account", SettingsWorkspaceText.Key.ACCOUNT, summary, details);

        JComboBox<Language> languages = new JComboBox<>();
        languages.setName("settingsLanguage");
        LANGUAGES.forEach(tag -> languages.addItem(new Language(Locale.forLanguageTag(tag))));
        // The starting locale is always one of LANGUAGES, so its index is never -1.
        languages.setSelectedIndex(LANGUAGES.indexOf(locale.getLanguage()));
        // A choice runs setLanguage, which does nothing when the language is unchanged.
        languages.addActionListener(event -> setLanguage(((Language) languages.getSelectedItem()).locale()));
        JPanel preferences = SettingsWorkspacePanel.stack();
        preferences.add(settings.copy(SettingsWorkspaceText.Key.INSTALLATION));
        JPanel language = SettingsWorkspacePanel.stack();
        language.add(settings.copy(SettingsWorkspaceText.Key.LANGUAGE));
        language.add(languages);
        settings.addCard("preferences", SettingsWorkspaceText.Key.PREFERENCES, preferences, language);
        // Each visit starts on the general section; leaveSettings returns to it too.
        settings.showSection("general");
        return settings;
    }

    private void openSettings() {
        displayNameStatus.setText("");
        reauthenticationStatus.setText("");
        // Fills the identity and name field from the current session.
        showAccount();
        primaryCompany.open();
        joinCompany.open();
    }

    private void leaveSettings() {
        // The next visit starts on the general section.
        settings.showSection("general");
        primaryCompany.leave();
        joinCompany.leave();
    }

    private void saveDisplayName() {
        PortalClient.Session signed = session;
        // The name is cleaned by WorkspaceText.displayName; a name it leaves empty is refused
        // before anything is sent.
        String name = WorkspaceText.displayName(displayName.getText(), "");
        if (signed == null) return;
        if (name.isEmpty()) {
            displayNameStatus.setText(m("signup.invalidName"));
            return;
        }
        displayNameStatus.setText(AccountUiText.text(language(), AccountUiText.Key.WORKING));
        offEdt(generation, () -> portal.updateProfile(signed.token(), name), saved -> {
            // The session keeps its token and email with the saved name; generation is unchanged
            // because the account is the same.
            session = new PortalClient.Session(signed.token(), signed.email(),
                    WorkspaceText.displayName(saved, signed.email()), false);
            // The stored session is updated too, so the next start shows the new name.
            remember(session);
            showAccount();
            displayNameStatus.setText(AccountUiText.text(language(), AccountUiText.Key.SAVED));
        }, failure -> displayNameStatus.setText(AccountUiText.text(language(), AccountUiText.error(
                failure instanceof PortalClient.PortalException refused ? refused.code() : ""))));
    }

    /** Confirms password and second factor for unattended access, for the account shown when asked. */
    private void reauthenticate() {
        PortalClient.Session signed = session;
        if (signed == null) return;
        long expected = generation;
        // The dialog and the request both stop counting once the account changes.
        BooleanSupplier current = () -> generation == expected;
        JPasswordField password = new JPasswordField();
        JPasswordField factor = new JPasswordField();
        JTextArea feedback = area("unattendedReauthFeedback");
        JButton cancel = ResponsiveDecisionPanel.decisionButton(language(), false);
        JButton accept = ResponsiveDecisionPanel.decisionButton(language(), true);
        JTextArea body = area("unattendedReauthBody");
        body.setText(m("reauth.body"));
        JLabel passwordLabel = new JLabel(m("portal.password"));
        JLabel factorLabel = new JLabel(m("reauth.code"));
        passwordLabel.setLabelFor(password);
        factorLabel.setLabelFor(factor);
        char[] secret = null;
        char[] code = null;
        try (UnattendedReauthenticationInput63 input = new UnattendedReauthenticationInput63(password, factor, accept,
                feedback, current, m("reauth.required"), m("reauth.factor"))) {
            UnattendedReauthenticationPanel panel = new UnattendedReauthenticationPanel(body, passwordLabel, password,
                    factorLabel, factor, feedback, accept, cancel);
            // A cancelled dialog or invalid input sends nothing; the arrays stay null.
            if (!UnattendedReauthenticationDialog.confirm(frame, m("reauth.title"), panel, cancel, accept, current)
                    || !input.validForSubmit()) return;
            // Copies taken before the finally clears the fields.
            secret = password.getPassword();
            code = factor.getPassword();
        } finally {
            password.setText("");
            factor.setText("");
        }
        char[] finalSecret = secret;
        char[] finalCode = code;
        reauthenticationStatus.setText(AccountUiText.text(language(), AccountUiText.Key.WORKING));
        offEdt(expected, () -> {
            try {
                // The currency check goes with the request, so it can stop if the account changes.
                portal.reauthenticateUnattended(signed.token(), finalSecret, finalCode, current);
                return Boolean.TRUE;
            } finally {
                // The copies are wiped on the worker whether the request succeeds or throws.
                Arrays.fill(finalSecret, '\0');
                Arrays.fill(finalCode, '\0');
            }
        }, done -> reauthenticationStatus.setText(m("reauth.done")),
                failure -> reauthenticationStatus.setText(m("reauth.failed")));
    }

    private void setLanguage(Locale updated) {
        // The same locale changes nothing.
        if (updated.equals(locale)) return;
        locale = updated;
        // Runs every on() registration in the order added.
        texts.forEach(Runnable::run);
        frame.getContentPane().revalidate();
        frame.repaint();
    }

    // ---- help --------------------------------------------------------------------------------

    private HelpWorkspacePanel.SystemInformation systemInformation() {
        return new HelpWorkspacePanel.SystemInformation(ClientBuildLabel.text(locale, ClientServiceNotice.build()),
                System.getenv("COMPUTERNAME"),
                System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""),
                hostId.getText());
    }

    private void copy(String information) {
        try {
            // Confirms with a help message, or reports that the clipboard could not be used.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(information), null);
            helpMessage(HelpWorkspaceText.Key.COPY_DONE);
        } catch (IllegalStateException | java.awt.HeadlessException unavailable) {
            helpMessage(HelpWorkspaceText.Key.COPY_FAILED);
        }
    }

    /** Opens a draft to the support address in the mail app; nothing is sent. */
    private void mail(String subject, String body) {
        // The subject and body are encoded into the mailto query; nothing is sent, only a draft
        // opened.
        URI draft = URI.create("mailto:" + SUPPORT_MAIL + "?subject=" + mailText(subject) + "&body=" + mailText(body));
        desktop(Desktop.Action.MAIL, d -> d.mail(draft), () -> helpMessage(HelpWorkspaceText.Key.COMPOSER_FAILED));
    }

    private static String mailText(String value) {
        // URLEncoder form-encodes a space as "+", which mail apps may show as a plus, so it
        // becomes %20; "Hi there" becomes "Hi%20there", and a typed "+" was already encoded as
        // %2B.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void helpMessage(HelpWorkspaceText.Key key) {
        // Shown with the help page's title.
        ResponsiveMessageDialog.showMessageDialog(frame, HelpWorkspaceText.text(language(), key),
                HelpWorkspaceText.text(language(), HelpWorkspaceText.Key.TITLE), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs a desktop action off the EDT, where it may block. When the platform lacks it or it
     * fails, failed (if any) runs on the EDT.
     */
    private static void desktop(Desktop.Action action, DesktopCall call, Runnable failed) {
        // Runs on CompletableFuture's default asynchronous executor, so a blocking browser or mail
        // launch does not hold the EDT.
        CompletableFuture.runAsync(() -> {
            try {
                // A missing Desktop or an unsupported action is turned into an exception, so it
                // reaches failed like any other failure.
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
                    throw new IOException("Desktop action unsupported");
                }
                call.run(Desktop.getDesktop());
            } catch (Exception unavailable) {
                // A null failed callback means the failure is shown nowhere.
                if (failed != null) SwingUtilities.invokeLater(failed);
            }
        });
    }

    // ---- small helpers -------------------------------------------------------------------------

    private String language() {
        // The bare language code, such as "ko", that the text classes take.
        return locale.getLanguage();
    }

    private String m(String key) {
        // The message text for key in the current locale.
        return UiFonts.messages(locale).getString(key);
    }

    /** Runs apply now and again on every language change. */
    private void on(Runnable apply) {
        // Registers first, then runs, so the text is set now and again on each language change.
        texts.add(apply);
        apply.run();
    }

    private JLabel label(Supplier<String> text) {
        JLabel label = new JLabel();
        // Label text is shown literally, never read as HTML.
        label.putClientProperty("html.disable", Boolean.TRUE);
        label.setForeground(UiTheme.INK);
        on(() -> label.setText(text.get()));
        return label;
    }

    /** The label for field, which also gives the field its accessible name. */
    private JLabel field(Supplier<String> text, JTextField field) {
        return field(label(text), field);
    }

    private static JLabel field(JLabel label, JTextField field) {
        // Ties the label to the field and gives the field the workspace border.
        label.setLabelFor(field);
        field.setBorder(new WorkspaceFieldBorder());
        return label;
    }

    private JButton button(String name, Supplier<String> text, Runnable action) {
        JButton button = new JButton();
        button.setName(name);
        // The button text follows the language; the action runs on the EDT with the button's
        // action event.
        on(() -> button.setText(text.get()));
        button.addActionListener(event -> action.run());
        return button;
    }

    private JTextArea note(Supplier<String> text) {
        JTextArea note = area(null);
        note.setForeground(UiTheme.MUTED);
        // Muted text, relocalized on each language change.
        on(() -> note.setText(text.get()));
        return note;
    }

    private static JTextArea area(String name) {
        JTextArea area = new JTextArea();
        area.setName(name);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        // A read-only, word-wrapped, see-through area that takes no focus, used for status and
        // body text.
        area.setFocusable(false);
        return area;
    }

    /**
     * The main's part in a Guest handoff. The handoff and its capture setup are switched off by
     * their own code (WindowsGuestTransfer63.startOriginal63 and
     * WindowsGuestCaptureSetup63.startOriginal63 always refuse), and this main selects no transfer
     * and admits no setup: every require check refuses and no agent state is published.
     */
    record GuestMainEpoch63(WindowsHostService originalHostForGuestSetup63,
                            PortalClient originalPortalForGuestSetup63,
                            Preferences originalPreferencesForGuestSetup63) {
        /** No setup is ever admitted, so there is no agent whose state could be shown. */
        void publishGuestAgentState63(WindowsGuestCaptureSetup63 setup, WindowsP2pHostAgent.State state) {
        }

        void requireGuestSetup63(WindowsGuestCaptureSetup63 setup, WindowsGuestTransfer63.SetupPermit63 permit)
                throws IOException {
            throw unselected();
        }

        void requireGuestSetupIdentity63(WindowsGuestCaptureSetup63 setup, WindowsGuestTransfer63.SetupPermit63 permit)
                throws IOException {
            throw unselected();
        }

        void requireSourceIdentity63(WindowsGuestTransfer63 transfer) throws IOException {
            throw unselected();
        }

        void requireSelectedTransfer63(WindowsGuestTransfer63 transfer, WindowsExistingGuestDiscovery63 discovery,
                                       WindowsExistingGuestDiscovery63.PendingOffer63 pending,
                                       WindowsExistingGuestBootstrap63.Material material) throws IOException {
            throw unselected();
        }

        private static IOException unselected() {
            // Each require method throws a new exception with this same message.
            return new IOException("No Guest handoff is selected by this main; nothing was authorized");
        }

        /**
         * The record's components are left out of its text.
         */
        @Override public String toString() { return "GuestMainEpoch63[redacted]"; }
    }
}
