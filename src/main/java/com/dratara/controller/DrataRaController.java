package com.dratara.controller;

import com.dratara.p2p.AccountExperienceText;
import com.dratara.p2p.AccountUiText;
import com.dratara.p2p.CompanyAccountText;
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
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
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
    private static final List<String> LANGUAGES = List.of("en", "zh", "es", "ko", "vi");
    /** The address HelpWorkspaceText's COMPOSER_FAILED names. */
    private static final String SUPPORT_MAIL = "help@helpdesk.example";

    /** What runs as a workspace page is shown or hidden. */
    private record Page(Runnable open, Runnable leave) {}

    /** A new account and, when a company code was given, how its join request stands. */
    private record Registered(PortalClient.Session session, CompanyAccountText.Key joined) {}

    /** A display language, listed in its own language. */
    private record Language(Locale locale) {
        @Override public String toString() { return locale.getDisplayLanguage(locale); }
    }

    @FunctionalInterface
    private interface DesktopCall { void run(Desktop desktop) throws Exception; }

    final JFrame frame = new JFrame("Front Support");
    private final PortalClient portal;
    private final WindowsSessionStore sessions;
    /** Runs the remembered-session reads and writes one after another, in the order asked. */
    private final ExecutorService storeWork = Executors.newSingleThreadExecutor(body -> {
        Thread thread = new Thread(body, "front-support-session-store");
        thread.setDaemon(true);
        return thread;
    });
    private final ClientServiceNotice serviceNotice;
    private final SessionHistoryModel history = SessionHistoryModel.sessionWindows();
    /** Re-run on every language change: each sets one text, or hands the language to a page. */
    private final List<Runnable> texts = new ArrayList<>();
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, JToggleButton> navigationButtons = new HashMap<>();
    private final ButtonGroup navigationGroup = new ButtonGroup();
    private final CardLayout contentLayout = new CardLayout();
    private final CardLayout authenticationLayout = new CardLayout();
    private final JPanel navigation = new JPanel();
    private final JPanel header = new JPanel(new BorderLayout(12, 0));
    private final JPanel informationRail = new JPanel(new FlowLayout(FlowLayout.TRAILING, 12, 4));
    private final JPanel content = new JPanel(contentLayout);
    private final JPanel authentication = new JPanel(authenticationLayout);
    private final JTextField loginEmail = new JTextField();
    private final JPasswordField loginPassword = new JPasswordField();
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
    private volatile PortalClient.Session session;
    private volatile long generation;
    private Locale locale = Locale.forLanguageTag(
            LANGUAGES.contains(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : "en");
    private Page current;
    private JDialog notifications;
    /** The intent openSession last admitted; the session window (issue "session window") takes it. */
    private OutboundConnectionIntent admittedIntent;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            UiFonts.installDefaults();
            start(new PortalClient(), WindowsSessionStore.defaultStore());
        });
    }

    /**
     * Builds the frame around portal, shows it, checks the service status and resumes a remembered
     * sign-in from sessions. EDT only; main and the tests start the program through here.
     */
    static DrataRaController start(PortalClient portal, WindowsSessionStore sessions) {
        DrataRaController controller = new DrataRaController(portal, sessions);
        controller.frame.setVisible(true);
        controller.serviceNotice.check(false);
        controller.resume();
        return controller;
    }

    private DrataRaController(PortalClient portal, WindowsSessionStore sessions) {
        this.portal = portal;
        this.sessions = sessions;
        frame.setIconImage(BrandMark.icon(32).getImage());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // No session window exists until issue "session window" opens them.
        serviceNotice = new ClientServiceNotice(frame, portal.baseUrl(), this::language, () -> false);
        Supplier<String> token = () -> session == null ? null : session.token();
        primaryCompany = new CompanyPrimaryPanel(portal, token, () -> generation, () -> { },
                serviceNotice::recheckAfter);
        // A join can add a company to the default-company choices.
        joinCompany = new CompanyJoinAccountPanel(portal, token, () -> generation, primaryCompany::open,
                serviceNotice::recheckAfter);
        companyLinks = new CompanyAccountLinksPanel(uri -> desktop(Desktop.Action.BROWSE, d -> d.browse(uri), null), true);
        homeHistory = new SessionHistoryPanel(history, SessionHistoryPanel.Mode.COMPACT, () -> show("history"));
        fullHistory = new SessionHistoryPanel(history, SessionHistoryPanel.Mode.FULL, null);
        help = new HelpWorkspacePanel(this::systemInformation, new HelpWorkspacePanel.Callbacks() {
            @Override public void copySystemInformation(String information) { copy(information); }
            @Override public void composeSupportMail(String subject, String body) { mail(subject, body); }
            @Override public void composeFeedbackMail(String subject, String body) { mail(subject, body); }
            @Override public void accountRecoveryRequested() { accountHelp(session == null ? "" : session.email()); }
        });
        signup = new SignupPanel(key -> UiFonts.messages(locale).getString(key), this::register,
                () -> authenticationLayout.show(authentication, "signin"), this::language);
        loginMfaLabel = label(() -> m("portal.mfa"));
        loginSubmit = button("loginSubmit", () -> WorkspaceText.text(language(), WorkspaceText.Key.SIGN_IN), this::signIn);
        connectButton = button("connectSubmit", () -> m("connect.action"), this::connect);

        page("home", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.HOME), homeView(),
                homeHistory::refresh, () -> { });
        page("history", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.HISTORY), fullHistory,
                fullHistory::refresh, () -> { });
        page("settings", () -> AccountExperienceText.text(language(), AccountExperienceText.Key.SETTINGS),
                settingsView(), this::openSettings, this::leaveSettings);
        page("help", () -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.HELP), help,
                help::refreshSystemInformation, () -> { });
        on(() -> {
            homeHistory.setLanguage(language());
            fullHistory.setLanguage(language());
            settings.setLanguage(locale);
            primaryCompany.setLanguage(language());
            joinCompany.setLanguage(language());
            companyLinks.setLanguage(language());
            help.setLanguage(language());
            signup.relocalize();
        });

        content.add(authenticationView(), "authentication");
        buildHeader();
        navigation.setName("workspaceNavigation");
        navigation.setLayout(new BoxLayout(navigation, BoxLayout.Y_AXIS));
        navigation.setBackground(UiTheme.NAV);
        navigation.setBorder(BorderFactory.createEmptyBorder(18, 10, 18, 10));
        informationRail.setName("informationRail");
        informationRail.setOpaque(false);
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
        root.registerKeyboardAction(event -> search.requestFocusInWindow(), KeyStroke.getKeyStroke("control K"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        frame.setContentPane(root);
        UiFonts.apply(root);
        UiTheme.polish(root);
        signedOut();
        GraphicsConfiguration screen = frame.getGraphicsConfiguration();
        Rectangle work = WorkspaceResponsiveSizing.workArea(screen.getBounds(),
                Toolkit.getDefaultToolkit().getScreenInsets(screen));
        frame.setMinimumSize(WorkspaceResponsiveSizing.minimum(new Dimension(720, 520), work, frame.getInsets()));
        frame.setBounds(WorkspaceResponsiveSizing.bounds(new Dimension(1180, 780), work, frame.getInsets()));
    }

    // ---- account state -------------------------------------------------------------------------

    /** Resumes the remembered session, if any; a sign-in made meanwhile wins. */
    private void resume() {
        long expected = generation;
        storeWork.execute(() -> {
            try {
                Optional<WindowsSessionStore.StoredSession> stored = sessions.load();
                if (stored.isEmpty()) return;
                PortalClient.Session resumed = portal.resumeSession(stored.get());
                SwingUtilities.invokeLater(() -> {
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
        generation++;
        session = signed;
        admittedIntent = null;
        history.setScope(SessionHistoryModel.Scope.account(portal.baseUrl(), signed.email()));
        if (remember) remember(signed);
        resetSignIn();
        showAccount();
        RemoteSessionFocusLayout.apply(RemoteSessionFocusLayout.Surface.WORKSPACE, false, true,
                navigation, informationRail, header, content);
        show("home");
    }

    private void signOut() {
        PortalClient.Session ending = session;
        if (ending == null) return;
        signedOut();
        storeWork.execute(() -> {
            try {
                sessions.clear();
            } catch (IOException ignored) {
                // The remembered token is also revoked below, so it cannot resume.
            }
            try {
                portal.logout(ending.token());
            } catch (Exception ignored) {
                // Signed out locally either way.
            }
        });
    }

    private void signedOut() {
        if (current != null) current.leave().run();
        current = null;
        generation++;
        session = null;
        admittedIntent = null;
        history.setScope(SessionHistoryModel.Scope.guest());
        if (notifications != null) notifications.dispose();
        resetSignIn();
        connectId.setText("");
        connectPassword.setText("");
        connectStatus.setText("");
        connectButton.setEnabled(true);
        RemoteSessionFocusLayout.apply(RemoteSessionFocusLayout.Surface.AUTHENTICATION, false, true,
                navigation, informationRail, header, content);
        authenticationLayout.show(authentication, "signin");
        contentLayout.show(content, "authentication");
    }

    /** Replaces the remembered session; a failed write only means the next start signs in again. */
    private void remember(PortalClient.Session signed) {
        storeWork.execute(() -> {
            try {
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
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return work.call(); }

            @Override protected void done() {
                if (generation != expected) return;
                T value;
                try {
                    value = get();
                } catch (InterruptedException | ExecutionException wrapped) {
                    Exception failure = wrapped.getCause() instanceof Exception cause ? cause : wrapped;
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
        loginPassword.addActionListener(event -> signIn());
        loginMfa.addActionListener(event -> signIn());
        JButton create = button("loginCreateAccount", () -> m("portal.create"), () -> {
            signup.prepare(loginEmail.getText());
            authenticationLayout.show(authentication, "signup");
        });
        JButton recovery = button("loginAccountHelp", () -> m("portal.accountHelp"),
                () -> accountHelp(loginEmail.getText().strip()));
        for (JComponent part : List.of(title, field(() -> m("portal.email"), loginEmail), loginEmail,
                field(() -> m("portal.password"), loginPassword), loginPassword,
                field(loginMfaLabel, loginMfa), loginMfa, loginError, loginSubmit, create, recovery)) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            part.setMaximumSize(new Dimension(Integer.MAX_VALUE, part instanceof JTextArea ? 80 : 40));
            card.add(part);
            card.add(Box.createVerticalStrut(part instanceof JLabel ? 4 : 12));
        }
        loginSubmit.putClientProperty("front.primary", Boolean.TRUE);
        JScrollPane form = new JScrollPane(new AuthenticationFormCanvas(card, 400, 440));
        form.putClientProperty("front.borderless", Boolean.TRUE);
        form.getViewport().setBackground(UiTheme.SURFACE);
        authentication.add(form, "signin");
        authentication.add(signup, "signup");
        JPanel page = new JPanel(new AuthenticationPageLayout(400));
        page.setName("authenticationPage");
        page.add(brand, BorderLayout.WEST);
        page.add(authentication, BorderLayout.CENTER);
        return page;
    }

    private void feature(AuthenticationBrandPanel brand, ReferenceChromeText.Key key, String icon) {
        JLabel title = label(() -> ReferenceChromeText.text(locale, key));
        title.setIcon(new NavigationIcon(icon));
        brand.addFeature(title);
    }

    /** Signs in with the card's email and password (and code, once asked for); empty input sends nothing. */
    private void signIn() {
        String email = loginEmail.getText().strip();
        char[] password = loginPassword.getPassword();
        if (email.isEmpty() || password.length == 0) {
            Arrays.fill(password, '\0');
            loginError(m("portal.signIn.required"));
            return;
        }
        String code = loginMfa.isVisible() ? new String(loginMfa.getPassword()) : "";
        loginSubmit.setEnabled(false);
        loginError(null);
        offEdt(generation, () -> {
            try {
                return portal.login(email, password, code);
            } finally {
                Arrays.fill(password, '\0');
            }
        }, signed -> signedIn(signed, true), failure -> {
            loginSubmit.setEnabled(true);
            if (failure instanceof PortalClient.PortalException refused && "mfa_required".equals(refused.code())) {
                loginMfaLabel.setVisible(true);
                loginMfa.setVisible(true);
                loginError(m("portal.mfa.required"));
                loginMfa.requestFocusInWindow();
            } else {
                loginError(failure instanceof PortalClient.PortalException refused ? refused.getMessage()
                        : m("portal.signIn.failed"));
            }
        });
    }

    private void loginError(String text) {
        loginError.setText(text == null ? "" : text);
        loginError.setVisible(text != null);
        authentication.revalidate();
        authentication.repaint();
    }

    private void resetSignIn() {
        loginPassword.setText("");
        loginMfa.setText("");
        loginMfa.setVisible(false);
        loginMfaLabel.setVisible(false);
        loginSubmit.setEnabled(true);
        loginError(null);
        signup.setBusy(false);
        signup.clearPasswords();
    }

    /** Creates the account, then asks to join the company whose code was given, and signs in. */
    private void register(SignupPanel.Details details) {
        offEdt(generation, () -> {
            try {
                PortalClient.Session created = portal.register(details.email(), details.password(), details.displayName());
                if (details.companyCode().isEmpty()) return new Registered(created, null);
                CompanyAccountText.Key joined;
                try {
                    joined = switch (portal.joinCompany(created.token(), details.companyCode()).status()) {
                        case "ACTIVE" -> CompanyAccountText.Key.JOIN_ACTIVE;
                        case "INVITED" -> CompanyAccountText.Key.JOIN_INVITED;
                        default -> CompanyAccountText.Key.JOIN_PENDING;
                    };
                } catch (Exception failure) {
                    joined = CompanyAccountText.Key.JOIN_UNCONFIRMED;
                }
                return new Registered(created, joined);
            } finally {
                Arrays.fill(details.password(), '\0');
            }
        }, result -> {
            PortalClient.Session created = result.session();
            signedIn(created, true);
            long signed = generation;
            String message = AccountExperienceText.created(language(), created.email(), created.confirmationQueued())
                    + (result.joined() == null ? "" : "\n\n" + CompanyAccountText.text(language(), result.joined()));
            SwingUtilities.invokeLater(() -> ResponsiveMessageDialog.showMessageDialog(frame, message,
                    AccountExperienceText.text(language(), AccountExperienceText.Key.CREATED),
                    JOptionPane.INFORMATION_MESSAGE, () -> generation == signed));
        }, failure -> {
            signup.setBusy(false);
            signup.setError(failure instanceof PortalClient.PortalException refused ? refused.getMessage()
                    : m("signup.failed"));
        });
    }

    private void accountHelp(String email) {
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
        search.addActionListener(event -> search(search.getText().strip()));
        JPanel searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.add(new JLabel(new WorkspaceSearchIcon()), BorderLayout.WEST);
        searchRow.add(search, BorderLayout.CENTER);
        JPanel searchColumn = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 8));
        searchColumn.setOpaque(false);
        searchColumn.add(searchRow);
        account.setName("headerAccount");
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
        button.addItemListener(event -> {
            button.setBackground(button.isSelected() ? UiTheme.SURFACE : UiTheme.NAV);
            button.setForeground(button.isSelected() ? UiTheme.ACCENT : UiTheme.NAV_TEXT);
        });
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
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
        if (current != null && current != next) current.leave().run();
        current = next;
        navigationButtons.get(id).setSelected(true);
        contentLayout.show(content, id);
        next.open().run();
    }

    /** The device search: an ID goes to the connect card (the device list arrives with issue 8). */
    private void search(String text) {
        if (!text.matches("[0-9]{9}")) return;
        show("home");
        connectId.setText(text);
        connectPassword.requestFocusInWindow();
    }

    private void openNotifications() {
        if (notifications != null) notifications.dispose();
        JDialog dialog = new JDialog(frame, NotificationInboxText.text(language(), NotificationInboxText.Key.TITLE), false);
        dialog.setName("notificationInbox");
        // The inbox has no content source yet (issue 8), so there is nothing to dismiss.
        dialog.setContentPane(new NotificationInboxPanel(language(), List.of(), ids -> { }, dialog::dispose, dialog::dispose));
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        notifications = dialog;
        dialog.setVisible(true);
    }

    private void showAccount() {
        PortalClient.Session signed = session;
        account.setText(signed.displayName());
        account.setIcon(new ProfileAvatar(signed.displayName(), signed.email(), 28));
        identity.setText(signed.displayName() + "\n" + signed.email());
        displayName.setText(signed.displayName());
        identity.revalidate();
    }

    // ---- home ------------------------------------------------------------------------------------

    private JComponent homeView() {
        SupportHomeCanvas canvas = new SupportHomeCanvas();
        canvas.add(connectCard());
        canvas.add(hostCard());
        canvas.add(homeHistory);
        JScrollPane scroll = new JScrollPane(canvas);
        scroll.setName("homeScroll");
        scroll.putClientProperty("front.borderless", Boolean.TRUE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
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
        PortalClient.Session signed = session;
        String target = connectId.getText().strip();
        if (signed == null || !connectButton.isEnabled()) return;
        if (!target.matches("[0-9]{9}")) {
            connectStatus.setText(m("connect.invalidId"));
            return;
        }
        String password;
        try {
            String raw = new String(connectPassword.getPassword());
            password = raw.isBlank() ? "" : ManualPassword62.normalize(raw);
        } catch (IllegalArgumentException invalid) {
            connectStatus.setText(m("connect.invalidPassword"));
            return;
        }
        long expected = generation;
        connectButton.setEnabled(false);
        connectStatus.setText("");
        offEdt(expected, () -> portal.devices(signed.token()), devices -> {
            connectButton.setEnabled(true);
            SavedDeviceConnectionPolicy.Decision decision = SavedDeviceConnectionPolicy.resolve(
                    new SavedDeviceConnectionPolicy.Snapshot(signed.token(), expected, devices),
                    signed.token(), expected, target, false, null);
            if (decision.mode() == SavedDeviceConnectionPolicy.Mode.DENIED) {
                connectStatus.setText(m("connect.denied"));
                return;
            }
            connectPassword.setText("");
            openSession(new OutboundConnectionIntent(target, password, null, false, 0, decision,
                    signed.token(), expected), expected);
        }, failure -> {
            connectButton.setEnabled(true);
            connectStatus.setText(m("connect.failed"));
        });
    }

    /**
     * The session intake. Issue "session window" opens the session window here; until then an
     * intent of the current account generation is only kept.
     */
    private void openSession(OutboundConnectionIntent intent, long accountGeneration) {
        if (accountGeneration != generation || intent.accountGeneration() != accountGeneration) return;
        admittedIntent = intent;
    }

    /** The host card; issue "host mode" fills the ID and access key and wires its buttons. */
    private JComponent hostCard() {
        hostId.setName("hostDeviceId");
        hostAccess.setName("hostAccessKey");
        JButton copy = button("hostCopyId", () -> m("host.copy"), this::hostCopyId);
        JButton add = button("hostAddDevice", () -> m("host.add"), this::hostAddDevice);
        JButton create = button("hostNewAccessKey", () -> m("host.create"), this::hostNewAccessKey);
        hostId.setEditable(false);
        hostAccess.setEditable(false);
        for (JButton action : List.of(copy, add, create)) action.setEnabled(false);
        JLabel title = label(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.RECEIVE));
        title.setFont(UiFonts.font(Font.BOLD, 18));
        JLabel footer = label(() -> ReferenceChromeText.text(locale, ReferenceChromeText.Key.SAFETY_BODY));
        on(() -> footer.setToolTipText(ReferenceChromeText.text(locale, ReferenceChromeText.Key.SAFETY_TITLE)));
        return new HostSupportPanel(new SupportSurface(), title,
                note(() -> WorkspaceShellText.text(locale, WorkspaceShellText.Key.RECEIVE_BODY)),
                field(() -> m("host.id"), hostId), hostId, copy,
                field(() -> m("host.access"), hostAccess), hostAccess, add, create, footer);
    }

    /** Host mode (issue "host mode"): copies this computer's ID. */
    private void hostCopyId() {
    }

    /** Host mode (issue "host mode"): adds this computer to the signed-in account. */
    private void hostAddDevice() {
    }

    /** Host mode (issue "host mode"): replaces the access key. */
    private void hostNewAccessKey() {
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
        languages.setSelectedIndex(LANGUAGES.indexOf(locale.getLanguage()));
        languages.addActionListener(event -> setLanguage(((Language) languages.getSelectedItem()).locale()));
        JPanel preferences = SettingsWorkspacePanel.stack();
        preferences.add(settings.copy(SettingsWorkspaceText.Key.INSTALLATION));
        JPanel language = SettingsWorkspacePanel.stack();
        language.add(settings.copy(SettingsWorkspaceText.Key.LANGUAGE));
        language.add(languages);
        settings.addCard("preferences", SettingsWorkspaceText.Key.PREFERENCES, preferences, language);
        settings.showSection("general");
        return settings;
    }

    private void openSettings() {
        displayNameStatus.setText("");
        reauthenticationStatus.setText("");
        showAccount();
        primaryCompany.open();
        joinCompany.open();
    }

    private void leaveSettings() {
        settings.showSection("general");
        primaryCompany.leave();
        joinCompany.leave();
    }

    private void saveDisplayName() {
        PortalClient.Session signed = session;
        String name = WorkspaceText.displayName(displayName.getText(), "");
        if (signed == null) return;
        if (name.isEmpty()) {
            displayNameStatus.setText(m("signup.invalidName"));
            return;
        }
        displayNameStatus.setText(AccountUiText.text(language(), AccountUiText.Key.WORKING));
        offEdt(generation, () -> portal.updateProfile(signed.token(), name), saved -> {
            session = new PortalClient.Session(signed.token(), signed.email(),
                    WorkspaceText.displayName(saved, signed.email()), false);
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
            if (!UnattendedReauthenticationDialog.confirm(frame, m("reauth.title"), panel, cancel, accept, current)
                    || !input.validForSubmit()) return;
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
                portal.reauthenticateUnattended(signed.token(), finalSecret, finalCode, current);
                return Boolean.TRUE;
            } finally {
                Arrays.fill(finalSecret, '\0');
                Arrays.fill(finalCode, '\0');
            }
        }, done -> reauthenticationStatus.setText(m("reauth.done")),
                failure -> reauthenticationStatus.setText(m("reauth.failed")));
    }

    private void setLanguage(Locale updated) {
        if (updated.equals(locale)) return;
        locale = updated;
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
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(information), null);
            helpMessage(HelpWorkspaceText.Key.COPY_DONE);
        } catch (IllegalStateException | java.awt.HeadlessException unavailable) {
            helpMessage(HelpWorkspaceText.Key.COPY_FAILED);
        }
    }

    /** Opens a draft to the support address in the mail app; nothing is sent. */
    private void mail(String subject, String body) {
        URI draft = URI.create("mailto:" + SUPPORT_MAIL + "?subject=" + mailText(subject) + "&body=" + mailText(body));
        desktop(Desktop.Action.MAIL, d -> d.mail(draft), () -> helpMessage(HelpWorkspaceText.Key.COMPOSER_FAILED));
    }

    private static String mailText(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void helpMessage(HelpWorkspaceText.Key key) {
        ResponsiveMessageDialog.showMessageDialog(frame, HelpWorkspaceText.text(language(), key),
                HelpWorkspaceText.text(language(), HelpWorkspaceText.Key.TITLE), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs a desktop action off the EDT, where it may block. When the platform lacks it or it
     * fails, failed (if any) runs on the EDT.
     */
    private static void desktop(Desktop.Action action, DesktopCall call, Runnable failed) {
        CompletableFuture.runAsync(() -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
                    throw new IOException("Desktop action unsupported");
                }
                call.run(Desktop.getDesktop());
            } catch (Exception unavailable) {
                if (failed != null) SwingUtilities.invokeLater(failed);
            }
        });
    }

    // ---- small helpers -------------------------------------------------------------------------

    private String language() {
        return locale.getLanguage();
    }

    private String m(String key) {
        return UiFonts.messages(locale).getString(key);
    }

    /** Runs apply now and again on every language change. */
    private void on(Runnable apply) {
        texts.add(apply);
        apply.run();
    }

    private JLabel label(Supplier<String> text) {
        JLabel label = new JLabel();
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
        label.setLabelFor(field);
        field.setBorder(new WorkspaceFieldBorder());
        return label;
    }

    private JButton button(String name, Supplier<String> text, Runnable action) {
        JButton button = new JButton();
        button.setName(name);
        on(() -> button.setText(text.get()));
        button.addActionListener(event -> action.run());
        return button;
    }

    private JTextArea note(Supplier<String> text) {
        JTextArea note = area(null);
        note.setForeground(UiTheme.MUTED);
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
            return new IOException("No Guest handoff is selected by this main; nothing was authorized");
        }

        @Override public String toString() { return "GuestMainEpoch63[redacted]"; }
    }
}
