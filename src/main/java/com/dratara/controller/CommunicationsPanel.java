/*
 * A Swing panel for company-scoped messaging: it loads the signed-in user's companies, loads the
 * chosen company's contacts, opens direct or team conversations, polls the open conversation every
 * five seconds and sends messages. The constructors build a chat layout with a contact list beside
 * a message pane. The static directory factory reuses the same components inside a
 * ContactDirectorySurface, and the non-null directory field then switches many branches to
 * stricter parsing through ContactDirectoryModel. Every portal call goes through work(), which
 * runs one request at a time on a SwingWorker and drops results once generation or the sign-in
 * token has changed. The expected order is open() to load companies, then changeCompany() and
 * loadContacts(), then startConversation(), refreshChat() and sendMessage(); leave() resets
 * everything.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Two modes share this one class: when directory is null the chat layout built by the constructor
 * is live, otherwise the directory surface is, and listeners and callbacks check that field to
 * pick their branch.
 */
final class CommunicationsPanel extends JPanel {
    private final PortalClient portal;
    /**
     * Read again on each check rather than cached, so a sign-out or account switch is seen by
     * comparing the current value with openedToken.
     */
    private final Supplier<String> token;
    /**
     * Supplies a language tag that is read on every translation and timestamp format; a null value
     * falls back to "en".
     */
    private final Supplier<String> language;
    private final JComboBox<Item> companies = new JComboBox<>();
    private final DefaultListModel<Item> contacts = new DefaultListModel<>();
    private final JList<Item> people = new JList<>(contacts);
    private final JTextField contactSearch = new JTextField();
    /**
     * The full contact list for the current company; the contacts model holds only the entries
     * that match the search text, and people displays that model.
     */
    private final List<Item> allContacts = new ArrayList<>();
    private final JTextArea transcript = new JTextArea();
    private final JTextArea compose = new JTextArea(3, 30);
    /**
     * Switches conversationContent between the "empty" card (the plain transcript text area) and
     * the "messages" card (the message thread).
     */
    private final CardLayout conversationLayout = new CardLayout();
    private final JPanel conversationContent = new JPanel(conversationLayout);
    private final MessageThread messageThread = new MessageThread();
    private final JScrollPane messageScroll = new JScrollPane(messageThread);
    private final JPanel chatPane = new JPanel(new BorderLayout(0, 12));
    private final JSplitPane split;
    private final JPanel workspacePicker = new JPanel(new BorderLayout(8, 6));
    private final JPanel meetingActions = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0));
    private final JLabel status = new JLabel(" ");
    private final JLabel heading = new JLabel();
    private final JLabel workspaceLabel = new JLabel();
    private final JLabel searchLabel = new JLabel();
    private final JButton send = new JButton();
    private final JButton refresh = new JButton();
    private final JButton team = new JButton();
    private final JButton meetings = new JButton();
    /**
     * Polls the open conversation every 5000 ms; changeCompany starts it, and leave or an empty
     * company selection stops it.
     */
    private final Timer timer = new Timer(5000, event -> refreshChat());
    /**
     * An empty string means no company is selected; team, refresh and conversation requests check
     * it before doing anything.
     */
    private String companyId = "";
    private String conversationId = "";
    /**
     * The token captured by open(); requests, sends and scroll restores go ahead only while the
     * current token still equals it.
     */
    private String openedToken = "";
    /**
     * Incremented by leave, changeCompany and selectContact; requests and deferred scroll updates
     * capture it and give up if it has moved on. It is volatile because doInBackground reads it on
     * a worker thread.
     */
    private volatile long generation;
    /**
     * True while a work() request is in flight; work refuses to start another, so for example a
     * timer tick during a contact load is simply skipped.
     */
    private boolean busy;
    /**
     * Set around code that changes the companies combo box or the contacts model, so the action
     * and selection listeners ignore the events those changes fire.
     */
    private boolean loading;
    /**
     * Set when a staged message failed, so applyLocale keeps the retry label on the send button.
     */
    private boolean retryPending;
    /**
     * The staged outgoing message; it survives failed attempts so a retry posts the same
     * clientMessageId and body again. While it is set, company, contact and composer controls are
     * locked.
     */
    private Map<String, Object> pending;
    /**
     * When set, a meetings click runs this instead of calling MeetingsLauncher directly.
     */
    private Runnable meetingsAction;
    /**
     * The heading, transcript and status keys let applyLocale re-translate the shown text; a null
     * key means the text was set literally and is left untouched.
     */
    private String headingKey = "communications.heading.select";
    private String transcriptKey = "communications.empty.start";
    private String statusKey;
    private Object[] statusArguments = new Object[0];
    /**
     * The messages currently rendered; renderMessages compares a fresh poll with this list and
     * skips rebuilding the thread when they are equal.
     */
    private List<Message> displayedMessages = List.of();
    private ContactDirectorySurface directory;
    /**
     * Directory-mode contacts keyed by accountId in load order; DirectoryRow and selection code
     * look up full contact details here by Item id.
     */
    private final Map<String, ContactDirectoryModel.Contact> directoryContacts
            = new LinkedHashMap<>();
    /**
     * Passed back into ContactDirectoryModel.page on each load and replaced with the account id
     * the page reports.
     */
    private String directorySelf;
    /**
     * The accountId of the contact picked in directory mode, or empty when none is picked.
     */
    private String directorySelection = "";

    /**
     * Renders one chat-mode contact by splitting the Item label into a bold name line and a muted
     * address line. A label "A · B" shows name "A" and address "B", and a label with no separator
     * is shown whole as the name.
     */
    private static final class ContactRow extends JPanel
            implements ListCellRenderer<Object> {
        private final JLabel name = new JLabel();
        private final JLabel email = new JLabel();
        private final JLabel avatar = new JLabel();

        ContactRow() {
            super(new BorderLayout(10, 0));
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            // With HTML disabled, a server-supplied name beginning with "<html>" is shown as
            // literal text instead of being rendered as markup.
            name.putClientProperty("html.disable", Boolean.TRUE);
            email.putClientProperty("html.disable", Boolean.TRUE);
            JPanel text = new JPanel(new GridLayout(2, 1, 0, 2));
            text.setOpaque(false);
            text.add(name);
            text.add(email);
            add(avatar, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean selected,
                boolean focused) {
            String full = Objects.toString(value, "");
            String person = full;
            String address = "";
            if (value instanceof Item) {
                // Taking the last separator keeps any " · " inside the name on the name side; the
                // offset of 3 skips the separator's three characters.
                int separator = full.lastIndexOf(" · ");
                if (separator >= 0) {
                    person = full.substring(0, separator);
                    address = full.substring(separator + 3);
                }
            }
            name.setText(person);
            email.setText(address);
            name.setFont(UiFonts.forText(person, Font.BOLD, 14));
            email.setFont(UiFonts.forText(address, Font.PLAIN, 12));
            name.setForeground(selected ? UiTheme.ACCENT : UiTheme.INK);
            email.setForeground(UiTheme.MUTED);
            avatar.setIcon(new ProfileAvatar(person, address, 32));
            setBackground(selected ? UiTheme.SURFACE : UiTheme.NAV);
            setToolTipText(full);
            getAccessibleContext().setAccessibleName(full);
            return this;
        }

        /**
         * A renderer is painted without being part of a realized hierarchy, so besides its direct
         * children this also lays out the nested text panel, whose two labels would otherwise have
         * no bounds.
         */
        @Override
        public void doLayout() {
            super.doLayout();
            for (Component component : getComponents()) {
                if (component instanceof Container container) container.doLayout();
            }
        }

        @Override
        public void paint(Graphics graphics) {
            // Lay out the child components before painting the renderer.
            doLayout();
            super.paint(graphics);
        }
    }

    /**
     * Renders a directory-mode contact from the full record in directoryContacts, matched by Item
     * id, with a translated role and the email on the second line. It is an inner class because it
     * reads directoryContacts and language; an id with no record renders a blank row with no
     * avatar.
     */
    private final class DirectoryRow extends JPanel
            implements ListCellRenderer<CommunicationsPanel.Item> {
        private final JLabel name = new JLabel();
        private final JLabel detail = new JLabel();
        private final JLabel avatar = new JLabel();

        DirectoryRow() {
            super(new BorderLayout(12, 0));
            setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 10));
            name.putClientProperty("html.disable", true);
            detail.putClientProperty("html.disable", true);
            JPanel text = new JPanel(new GridLayout(2, 1, 0, 4));
            text.setOpaque(false);
            text.add(name);
            text.add(detail);
            add(avatar, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends CommunicationsPanel.Item> list,
                CommunicationsPanel.Item value, int index, boolean selected,
                boolean focused) {
            ContactDirectoryModel.Contact contact = value == null ? null
                    : directoryContacts.get(value.id());
            String person = contact == null ? "" : contact.name();
            String address = contact == null ? "" : contact.email();
            name.setText(person);
            detail.setText(contact == null ? ""
                    : ContactDirectoryText.role(language.get(), contact.role())
                            + " • " + address);
            avatar.setIcon(contact == null ? null
                    : new ProfileAvatar(person, address, 36));
            name.setFont(UiFonts.forText(person, Font.BOLD, 14));
            detail.setFont(UiFonts.forText(detail.getText(), Font.PLAIN, 12));
            name.setForeground(selected ? UiTheme.ACCENT : UiTheme.INK);
            detail.setForeground(UiTheme.MUTED);
            setBackground(selected ? UiTheme.SURFACE : UiTheme.CARD);
            setToolTipText(person + " • " + address);
            getAccessibleContext()
                    .setAccessibleName(person + " • " + detail.getText());
            return this;
        }

        @Override
        public void doLayout() {
            super.doLayout();
            for (Component component : getComponents()) {
                if (component instanceof Container container) container.doLayout();
            }
        }

        @Override
        public void paint(Graphics graphics) {
            doLayout();
            super.paint(graphics);
        }
    }

    /**
     * Goes through the button, so the click runs the same listener and error handling as a user
     * click.
     */
    void openMeetings() { meetings.doClick(); }

    void setMeetingsAction(Runnable action) {
        meetingsAction = Objects.requireNonNull(action);
    }

    /**
     * Builds a full chat panel, then removeAll discards its header, split and footer while the
     * component fields keep the listeners the constructor attached. The surviving components are
     * handed to ContactDirectorySurface, and its message action calls back into
     * messageSelectedContact. The display name supplier returns an empty string here.
     */
    static CommunicationsPanel directory(
            PortalClient portal, Supplier<String> token,
            Supplier<String> language) {
        CommunicationsPanel panel = new CommunicationsPanel(portal, token,
                () -> "", language);
        panel.removeAll();
        panel.directory = new ContactDirectorySurface(panel.companies,
                panel.refresh, panel.contactSearch, panel.workspaceLabel,
                panel.searchLabel, panel.people, panel.chatPane, language,
                () -> panel.messageSelectedContact());
        // Replaces the chat renderer; rows become 64 pixels high and single-selection so one
        // contact is selected at a time.
        panel.people.setCellRenderer(panel.new DirectoryRow());
        panel.people.setFixedCellHeight(64);
        panel.people.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        panel.people.setBackground(UiTheme.CARD);
        panel.contactSearch.setBorder(new WorkspaceFieldBorder());
        panel.add(panel.directory, BorderLayout.CENTER);
        panel.add(panel.status, BorderLayout.SOUTH);
        panel.setName("contactsDirectoryWorkspace");
        // Run again now that directory is set, so directory labels are translated and the
        // directory-specific enable rules in updateControls apply.
        panel.applyLocale();
        panel.updateControls();
        return panel;
    }

    /**
     * The shorter constructors delegate with defaults: a fixed display name, language "en", and a
     * contact-meeting supplier that yields null.
     */
    CommunicationsPanel(PortalClient portal, Supplier<String> token) {
        this(portal, token, () -> "Front Support user");
    }

    CommunicationsPanel(
            PortalClient portal, Supplier<String> token,
            Supplier<String> displayName) {
        this(portal, token, displayName, () -> "en");
    }

    CommunicationsPanel(
            PortalClient portal, Supplier<String> token,
            Supplier<String> displayName,
            Supplier<String> language) {
        this(portal, token, displayName, language, () -> null);
    }

    CommunicationsPanel(
            PortalClient portal, Supplier<String> token,
            Supplier<String> displayName,
            Supplier<String> language,
            Supplier<Consumer<String>> contactMeeting) {
        super(new BorderLayout(0, 16));
        this.portal = portal;
        this.token = token;
        this.language = language;
        setBackground(UiTheme.BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        // An anonymous renderer with HTML disabled, so company names are shown literally in the
        // combo box.
        companies.setRenderer(new DefaultListCellRenderer() {
            { putClientProperty("html.disable", Boolean.TRUE); }
        });

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        workspacePicker.setOpaque(false);
        workspacePicker.add(workspaceLabel, BorderLayout.NORTH);
        companies.setPreferredSize(new Dimension(280, 36));
        companies.setName("communicationsWorkspaceSelector");
        workspacePicker.add(companies, BorderLayout.CENTER);
        workspacePicker.setPreferredSize(new Dimension(300, 58));
        header.add(workspacePicker, BorderLayout.WEST);
        meetingActions.setOpaque(false);
        meetingActions.add(refresh);
        // A configured meetingsAction takes precedence over launching directly; any exception from
        // either path is turned into a status message by meetingFailure.
        meetings.addActionListener(event -> {
            try {
                if (meetingsAction != null) {
                    meetingsAction.run();
                } else {
                    MeetingsLauncher.open(portal, token.get(),
                            displayName.get(), language.get(),
                            contactMeeting.get());
                }
            } catch (Exception exception) { meetingFailure(exception); }
        });
        meetingActions.add(meetings);
        header.add(meetingActions, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel contactsPane = new JPanel(new BorderLayout(0, 14));
        contactsPane.setName("communicationsContactsPane");
        contactsPane.setBackground(UiTheme.NAV);
        contactsPane.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        JPanel controls = new JPanel(new BorderLayout(0, 12));
        controls.setOpaque(false);
        controls.add(team, BorderLayout.NORTH);
        JPanel search = new JPanel(new BorderLayout(0, 6));
        search.setOpaque(false);
        search.add(searchLabel, BorderLayout.NORTH);
        contactSearch.setPreferredSize(new Dimension(240, 36));
        search.add(contactSearch, BorderLayout.CENTER);
        controls.add(search, BorderLayout.CENTER);
        contactsPane.add(controls, BorderLayout.NORTH);

        JScrollPane directoryScroll = new JScrollPane(people);
        directoryScroll.putClientProperty("front.borderless", Boolean.TRUE);
        directoryScroll.setBorder(BorderFactory.createEmptyBorder());
        directoryScroll.getViewport().setBackground(UiTheme.NAV);
        contactsPane.add(directoryScroll, BorderLayout.CENTER);
        contactsPane.setPreferredSize(new Dimension(280, 0));
        contactsPane.setMinimumSize(new Dimension(190, 0));

        transcript.setEditable(false);
        transcript.setLineWrap(true);
        transcript.setWrapStyleWord(true);
        transcript.setMargin(new Insets(26, 24, 24, 24));
        transcript.setFont(UiFonts.font(Font.PLAIN, 14));
        compose.setName("communicationsMessageComposer");
        compose.setRows(2);
        compose.setLineWrap(true);
        compose.setWrapStyleWord(true);
        compose.setMargin(new Insets(0, 0, 0, 0));
        compose.setBorder(new WorkspaceFieldBorder());
        compose.setFont(UiFonts.font(Font.PLAIN, 14));
        heading.putClientProperty("html.disable", Boolean.TRUE);
        heading.setFont(UiFonts.font(Font.BOLD, 20));
        heading.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        people.setBackground(UiTheme.NAV);
        people.setFixedCellHeight(56);
        // A fixed width of 1 keeps long labels from widening the list; with the horizontal scroll
        // bar disabled, rows take the width of the viewport instead.
        people.setFixedCellWidth(1);
        people.setCellRenderer(new ContactRow());
        directoryScroll.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        chatPane.setBackground(UiTheme.CARD);
        chatPane.setMinimumSize(new Dimension(240, 0));
        chatPane.add(heading, BorderLayout.NORTH);
        JScrollPane transcriptScroll = new JScrollPane(transcript);
        transcriptScroll.putClientProperty("front.borderless", Boolean.TRUE);
        messageScroll.putClientProperty("front.borderless", Boolean.TRUE);
        conversationContent.setOpaque(false);
        // The transcript card is shown for placeholder text and the thread card for real messages;
        // setTranscript and renderMessages switch between them.
        conversationContent.add(transcriptScroll, "empty");
        conversationContent.add(messageScroll, "messages");
        chatPane.add(conversationContent, BorderLayout.CENTER);
        JPanel messageComposer = new JPanel(new BorderLayout(12, 0));
        messageComposer.setOpaque(false);
        messageComposer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UiTheme.BORDER),
                BorderFactory.createEmptyBorder(12, 16, 0, 0)));
        JScrollPane composeScroll = new JScrollPane(compose);
        composeScroll.setBorder(BorderFactory.createEmptyBorder());
        composeScroll.putClientProperty("front.borderless", Boolean.TRUE);
        messageComposer.add(composeScroll, BorderLayout.CENTER);
        JPanel sendBar = new JPanel(new BorderLayout());
        sendBar.setOpaque(false);
        sendBar.add(send, BorderLayout.SOUTH);
        messageComposer.add(sendBar, BorderLayout.EAST);
        chatPane.add(messageComposer, BorderLayout.SOUTH);

        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, contactsPane, chatPane);
        split.setName("communicationsWorkspaceSplit");
        // A resize weight of 0 gives all extra width to the chat pane, so the contacts pane keeps
        // its preferred 280 pixels.
        split.setResizeWeight(0);
        split.setDividerSize(1);
        split.setContinuousLayout(true);
        split.setBorder(BorderFactory.createEmptyBorder());
        add(split, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(0, 6));
        footer.setOpaque(false);
        footer.add(status, BorderLayout.NORTH);
        add(footer, BorderLayout.SOUTH);

        // The loading guard stops removeAllItems and addItem during open() and leave() from
        // triggering a company change for each item.
        companies.addActionListener(event -> {
            if (!loading) changeCompany();
        });
        // With no company selected a refresh reloads the company list through open(); otherwise it
        // reloads only the contacts.
        refresh.addActionListener(event -> {
            if (companyId.isEmpty()) open(); else loadContacts();
        });
        // Adjusting events and changes made while loading are ignored. In chat mode a pick starts
        // a direct conversation at once, while in directory mode it only selects the contact and
        // waits for the message action.
        people.addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !loading
                    && people.getSelectedValue() != null) {
                if (directory == null) startConversation("DIRECT",
                        people.getSelectedValue());
                else selectContact(people.getSelectedValue());
            }
        });
        team.addActionListener(event -> {
            if (directory == null) startConversation("TEAM", null);
        });
        send.addActionListener(event -> sendMessage());
        // Every insert or removal in the search field refilters the list immediately.
        contactSearch.getDocument().addDocumentListener(
                new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) {
                filterContacts();
            }
            @Override public void removeUpdate(DocumentEvent event) {
                filterContacts();
            }
            @Override public void changedUpdate(DocumentEvent event) {
                filterContacts();
            }
        });
        applyLocale();
        UiTheme.polish(this);
        styleAction(send, true);
        styleAction(meetings, true);
        styleAction(team, false);
        styleAction(refresh, false);
        directoryScroll.getViewport().setBackground(UiTheme.NAV);
        messageScroll.getViewport().setBackground(UiTheme.CARD);
        transcriptScroll.getViewport().setBackground(UiTheme.CARD);
        updateControls();
    }

    /**
     * Limits the workspace picker to between 120 and 300 pixels, leaving room for the meeting
     * buttons and a 12-pixel gap. For example, a width of 800 with 300-pixel buttons gives 488,
     * capped to 300; a width of 350 gives 38, raised to 120.
     */
    @Override public void doLayout() {
        int width = Math.max(1, getWidth() - getInsets().left
                - getInsets().right);
        int pickerWidth = Math.max(120, Math.min(300,
                width - meetingActions.getPreferredSize().width - 12));
        workspacePicker.setPreferredSize(new Dimension(pickerWidth, 58));
        super.doLayout();
    }

    /**
     * Gives buttons a shared look: emphasized ones get an accent fill with white text, the others
     * an outline style with accent text.
     */
    private static void styleAction(JButton button, boolean emphasized) {
        button.setUI(new HighContrastButtonUI());
        button.putClientProperty(
                emphasized ? "front.primary" : "front.outline", true);
        button.setContentAreaFilled(true);
        button.setOpaque(false);
        button.setFocusPainted(true);
        button.setBackground(emphasized ? UiTheme.ACCENT : UiTheme.CARD);
        button.setForeground(emphasized ? Color.WHITE : UiTheme.ACCENT);
        button.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
        button.setFont(UiFonts.font(Font.BOLD, 14));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Resets through leave() first, which also retires any in-flight request, then captures the
     * token and reloads companies. In directory mode each company id is checked with
     * ContactDirectoryModel.uuid and names must be 1 to 500 characters; an exception thrown there
     * is caught in work, which shows the load-failed status and runs the failure callback that
     * empties the companies.
     */
    void open() {
        leave();
        openedToken = token.get();
        if (openedToken == null || openedToken.isBlank()) {
            setStatus("communications.signIn");
            return;
        }
        // Adding the first item to an empty combo box model selects it, so the changeCompany call
        // after the loop acts on the first company, or on an empty selection when none came back.
        work(active -> portal.companyRows(active, "companies", null),
                result -> {
                    loading = true;
                    try {
                        companies.removeAllItems();
                        for (Map<String, Object> company : rows(result)) {
                            String identifier = text(company, "companyId");
                            String displayName = text(company, "name");
                            if (directory != null) {
                                ContactDirectoryModel.uuid(identifier);
                                if (displayName.isBlank()
                                        || displayName.length() > 500) {
                                    throw new IllegalArgumentException(
                                            "Invalid company response");
                                }
                            }
                            companies.addItem(new Item(identifier,
                                    displayName));
                        }
                    } finally { loading = false; }
                    // Called outside the loading block so the contact request can start; work has
                    // already cleared busy before running this callback.
                    changeCompany();
                }, () -> {
                    if (directory != null) {
                        loading = true;
                        try { companies.removeAllItems(); } finally {
                            loading = false;
                        }
                        clearDirectoryContacts();
                    }
                });
    }

    /**
     * Retires any in-flight request by bumping generation and clears every piece of session state:
     * company, conversation, staged message, texts, contacts and directory selection. busy is
     * reset here because a retired request's done() returns before touching it.
     */
    void leave() {
        timer.stop();
        generation++;
        companyId = "";
        conversationId = "";
        pending = null;
        retryPending = false;
        busy = false;
        compose.setText("");
        setHeading("communications.heading.conversations");
        setTranscript("communications.empty.start");
        statusKey = null;
        statusArguments = new Object[0];
        status.setText(" ");
        allContacts.clear();
        contacts.clear();
        contactSearch.setText("");
        directoryContacts.clear();
        directorySelection = "";
        directorySelf = null;
        if (directory != null) {
            loading = true;
            try { companies.removeAllItems(); } finally { loading = false; }
            directory.reset();
        }
        openedToken = "";
        applyLocale();
        updateControls();
    }

    /**
     * Clears the old conversation and contacts, then reads the combo box selection. With no
     * company it stops polling and asks for a choice; otherwise it loads contacts and starts the
     * poll timer.
     */
    private void changeCompany() {
        generation++;
        busy = false;
        pending = null;
        retryPending = false;
        conversationId = "";
        compose.setText("");
        setHeading("communications.heading.conversations");
        setTranscript("communications.empty.choose");
        allContacts.clear();
        contacts.clear();
        contactSearch.setText("");
        directoryContacts.clear();
        directorySelection = "";
        if (directory != null) directory.reset();
        Item selected = (Item) companies.getSelectedItem();
        companyId = selected == null ? "" : selected.id();
        if (companyId.isEmpty()) {
            timer.stop();
            setStatus("communications.company.required");
            updateControls();
            return;
        }
        loadContacts();
        timer.start();
    }

    /**
     * Captures companyId so the request targets the company selected when it was called. If
     * another request is in flight, work returns and no load starts.
     */
    private void loadContacts() {
        String active = companyId;
        work(accessToken -> portal.communications(
                        accessToken, active, "contacts", null, Map.of()),
                result -> {
                    if (directory == null) {
                        allContacts.clear();
                        for (Map<String, Object> contact : rows(((Map<?, ?>)
                                result).get("contacts"))) {
                            String name = text(contact, "displayName");
                            String address = text(contact, "email");
                            // A blank display name falls back to the email, and a non-blank pair
                            // becomes "name · email", the form ContactRow later splits. For
                            // example, name "" with email "x" gives the label "x".
                            if (name.isBlank()) name = address;
                            else if (!address.isBlank()) {
                                name = name + " · " + address;
                            }
                            allContacts.add(new Item(text(contact,
                                    "accountId"), name));
                        }
                    } else {
                        // Directory contacts are validated by ContactDirectoryModel.page. Any
                        // earlier selection is kept if that account is still listed and cleared
                        // otherwise.
                        ContactDirectoryModel.Page page
                                = ContactDirectoryModel.page(
                                        result, directorySelf);
                        directorySelf = page.selfAccountId();
                        allContacts.clear();
                        directoryContacts.clear();
                        for (ContactDirectoryModel.Contact contact
                                : page.contacts()) {
                            directoryContacts.put(contact.accountId(), contact);
                            allContacts.add(new Item(contact.accountId(),
                                    contact.name() + " · "
                                            + contact.email()));
                        }
                        directory.loaded(page.hasMore());
                        if (!directorySelection.isEmpty()) {
                            ContactDirectoryModel.Contact selected
                                    = directoryContacts.get(
                                            directorySelection);
                            if (selected == null) {
                                clearContactSelection();
                            } else {
                                directory.select(selected, selectedCompanyName());
                            }
                        }
                    }
                    filterContacts();
                    if (directory == null) {
                        setStatus("communications.contacts.count",
                                allContacts.size());
                    } else {
                        statusKey = null;
                        status.setText(" ");
                    }
                }, () -> {
                    if (directory != null) clearDirectoryContacts();
                });
    }

    /**
     * Matches a case-insensitive substring using Locale.ROOT, so results do not change with the
     * default locale; an empty filter matches every contact because contains("") is true.
     */
    private void filterContacts() {
        Item selected = people.getSelectedValue();
        String filter = contactSearch.getText().strip()
                .toLowerCase(Locale.ROOT);
        // Clearing the model drops the list selection, so the previous pick is restored when it
        // still matches; the loading flag keeps that restore from counting as a new user choice.
        loading = true;
        try {
            contacts.clear();
            for (Item contact : allContacts) {
                if (contact.label().toLowerCase(Locale.ROOT).contains(filter)) {
                    contacts.addElement(contact);
                }
            }
            if (selected != null && contacts.contains(selected)) {
                people.setSelectedValue(selected, true);
            }
        } finally { loading = false; }
        if (directory != null) directory.setCount(contacts.size(), allContacts.size());
    }

    private String selectedCompanyName() {
        Item selected = (Item) companies.getSelectedItem();
        return selected == null ? "" : selected.label();
    }

    /**
     * Forgets the picked contact, its conversation and any staged message, and shows the
     * choose-a-contact placeholder; it does not change the list selection itself.
     */
    private void clearContactSelection() {
        directorySelection = "";
        conversationId = "";
        pending = null;
        retryPending = false;
        compose.setText("");
        setTranscript("communications.empty.choose");
        if (directory != null) directory.clear();
    }

    /**
     * Used after a failed directory load, so the list, records and selection are emptied together
     * and the surface shows its failure state.
     */
    private void clearDirectoryContacts() {
        allContacts.clear();
        directoryContacts.clear();
        loading = true;
        try { contacts.clear(); } finally { loading = false; }
        clearContactSelection();
        if (directory != null) directory.failed();
    }

    /**
     * Ignored while a request runs, while a message is staged, or when the same contact is picked
     * again. Bumping generation drops any request or deferred scroll that captured the old value
     * before the new contact is shown.
     */
    private void selectContact(Item contact) {
        if (busy || pending != null
                || Objects.equals(directorySelection, contact.id())) return;
        ContactDirectoryModel.Contact selected
                = directoryContacts.get(contact.id());
        if (selected == null) return;
        generation++;
        clearContactSelection();
        directorySelection = contact.id();
        directory.select(selected, selectedCompanyName());
        updateControls();
    }

    /**
     * Called by the directory surface's message action. An already open conversation is just shown
     * again; otherwise a direct conversation starts with the contact's name as its heading.
     */
    private void messageSelectedContact() {
        if (directory == null || busy || pending != null
                || !Objects.equals(openedToken, token.get())) return;
        ContactDirectoryModel.Contact selected = directoryContacts.get(directorySelection);
        if (selected == null) return;
        if (!conversationId.isEmpty()) {
            directory.showConversation(true);
            return;
        }
        startConversation("DIRECT", new Item(selected.accountId(), selected.name()));
    }

    /**
     * A staged message blocks switching conversations and shows a status instead. The request body
     * carries the kind ("DIRECT" or "TEAM") and, for a direct conversation, the contact's
     * accountId.
     */
    private void startConversation(String kind, Item contact) {
        if (busy || companyId.isEmpty()) return;
        if (pending != null) {
            setStatus("communications.pending.change");
            return;
        }
        String active = companyId;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind);
        if (contact != null) {
            body.put("accountId", contact.id());
        }
        work(accessToken -> portal.communications(
                        accessToken, active, "conversations", body, Map.of()),
                result -> {
                    Map<?, ?> conversation = (Map<?, ?>)
                            ((Map<?, ?>) result).get("conversation");
                    // Directory mode extracts the id through ContactDirectoryModel; chat mode
                    // reads conversation.conversationId directly.
                    conversationId = directory == null
                            ? String.valueOf(conversation.get("conversationId"))
                            : ContactDirectoryModel.conversation(result);
                    if (contact == null) {
                        setHeading("communications.team");
                    } else {
                        // A contact heading is literal text, so its key is cleared and applyLocale
                        // leaves it alone.
                        headingKey = null;
                        heading.setText(contact.label());
                    }
                    compose.setText("");
                    setTranscript("communications.empty.choose");
                    if (directory != null) directory.showConversation(true);
                    // This can start at once because work clears busy before calling this
                    // callback.
                    refreshChat();
                });
    }

    /**
     * Called by the timer and after sends. It skips when busy, when the panel is hidden, when no
     * conversation is open, or when the token has changed since open(), and asks only for the
     * latest messages of the captured conversation.
     */
    private void refreshChat() {
        if (busy || !isShowing() || conversationId.isEmpty()
                || !Objects.equals(openedToken, token.get())) return;
        String active = companyId;
        String thread = conversationId;
        work(accessToken -> portal.communications(
                        accessToken, active, "messages", null,
                        Map.of("conversationId", thread, "latest", "true")),
                result -> renderMessages(directory == null
                        ? rows(((Map<?, ?>) result).get("messages"))
                        : ContactDirectoryModel.messages(result)));
    }

    /**
     * Builds Message records and a plain-text copy for the transcript area, then rebuilds the
     * thread only when the records differ from what is shown. Record equality compares id, author,
     * body and timestamp, so an edited body also triggers a rebuild.
     */
    private void renderMessages(List<Map<String, Object>> messages) {
        List<Message> nextMessages = new ArrayList<>();
        StringBuilder next = new StringBuilder();
        for (Map<String, Object> message : messages) {
            String displayName = text(message, "displayName");
            String messageBody = text(message, "body");
            nextMessages.add(new Message(
                    text(message, "messageId"), displayName,
                    messageBody, message.get("createdAt")));
            next.append(displayName).append('\n')
                    .append(messageBody).append("\n\n");
        }
        if (nextMessages.equals(displayedMessages)) {
            if (nextMessages.isEmpty()) setTranscript("communications.empty.start");
            return;
        }
        JScrollBar vertical = messageScroll.getVerticalScrollBar();
        int previous = vertical.getValue();
        // Measured before the rebuild: the view counts as at the latest message when within 24
        // pixels of the bottom. For example, value 500, visible 400 and maximum 920 give 900 >=
        // 896, so the view jumps to the new bottom.
        boolean atLatest = previous + vertical.getVisibleAmount()
                >= vertical.getMaximum() - 24;
        displayedMessages = List.copyOf(nextMessages);
        transcriptKey = null;
        transcript.setText(next.toString());
        messageThread.removeAll();
        for (Message message : displayedMessages) {
            messageThread.add(new MessageRow(message.author(), message.body(),
                    messageTime(message.timestamp())));
        }
        if (displayedMessages.isEmpty()) {
            setTranscript("communications.empty.start");
            return;
        }
        conversationLayout.show(conversationContent, "messages");
        messageThread.revalidate();
        messageThread.repaint();
        long stamp = generation;
        String activeConversation = conversationId;
        String activeToken = openedToken;
        // Deferred so the revalidated thread has its new height before the scroll bar moves; it is
        // dropped if generation, token or conversation changed meanwhile.
        SwingUtilities.invokeLater(() -> {
            if (stamp != generation
                    || !Objects.equals(activeToken, token.get())
                    || !Objects.equals(activeConversation, conversationId)) return;
            vertical.setValue(atLatest ? vertical.getMaximum()
                    : Math.min(previous, vertical.getMaximum()));
        });
    }

    /**
     * Numbers are read as epoch milliseconds and anything else is parsed as an ISO-8601 instant,
     * shown as a short localized time in the system zone. A null or unparsable value throws
     * DateTimeException (parse errors are a subtype) and yields an empty string.
     */
    private String messageTime(Object epoch) {
        try {
            Instant instant = epoch instanceof Number number
                    ? Instant.ofEpochMilli(number.longValue())
                    : Instant.parse(Objects.toString(epoch, ""));
            Locale locale = Locale.forLanguageTag(
                    Objects.toString(language.get(), "en"));
            return DateTimeFormatter
                    .ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
                    .withZone(ZoneId.systemDefault()).format(instant);
        } catch (DateTimeException exception) { return ""; }
    }

    /**
     * When a message is already staged its map is posted again unchanged, keeping the same
     * clientMessageId; the composer is read-only in that state, so its text is not read.
     */
    private void sendMessage() {
        if (busy || conversationId.isEmpty()) return;
        if (pending == null) {
            String text = compose.getText().trim();
            if (text.isEmpty()) return;
            // Messages are limited to 4000 characters.
            if (text.length() > 4000) {
                setStatus("communications.message.tooLong");
                return;
            }
            // A fresh random clientMessageId is made only when a new message is staged, so every
            // retry of that message carries the same id.
            pending = Map.of("conversationId", conversationId,
                    "clientMessageId", UUID.randomUUID().toString(),
                    "body", text);
        }
        String active = companyId;
        Map<String, Object> staged = pending;
        work(accessToken -> portal.communications(
                        accessToken, active, "messages", staged, Map.of()),
                result -> {
                    if (directory != null) {
                        // In directory mode the response is checked against the staged message; an
                        // exception here leaves the message staged and sets the retry state
                        // through work's catch.
                        ContactDirectoryModel.sent(result, staged);
                    }
                    pending = null;
                    retryPending = false;
                    compose.setText("");
                    send.setText(tr("communications.send"));
                    setStatus("communications.message.sent");
                    refreshChat();
                });
    }

    private void work(Request request, Consumer<Object> onSuccess) {
        work(request, onSuccess, () -> {});
    }

    /**
     * Allows one request at a time. It captures generation and openedToken, checks both again on
     * the worker thread before calling the portal, and checks them once more in done(). A stale
     * result returns early without touching busy or any other state.
     */
    private void work(Request request, Consumer<Object> onSuccess,
            Runnable onFailure) {
        if (busy) return;
        long stamp = generation;
        String active = openedToken;
        busy = true;
        updateControls();
        new SwingWorker<Object, Void>() {
            @Override protected Object doInBackground() throws Exception {
                if (stamp != generation
                        || !Objects.equals(active, token.get())) {
                    throw new IllegalStateException("Retired communications request");
                }
                return request.run(active);
            }
            @Override protected void done() {
                if (stamp != generation
                        || !Objects.equals(active, token.get())) return;
                busy = false;
                // get() rethrows a background failure, and exceptions from the success callback
                // land in the same catch, so validation errors in callbacks produce the same
                // failure status and run onFailure.
                try { onSuccess.accept(get()); }
                catch (Exception exception) {
                    // With a message staged, a failure reads as unconfirmed delivery and the send
                    // button switches to its retry label.
                    setStatus(pending == null ? "communications.load.failed"
                            : "communications.delivery.unconfirmed");
                    if (pending != null) {
                        retryPending = true;
                        send.setText(tr("communications.send.retry"));
                    }
                    onFailure.run();
                }
                updateControls();
            }
        }.execute();
    }

    /**
     * Send stays enabled while a message is staged so the user can retry, but only when no request
     * is running and the token still matches the one from open(). The meetings button depends only
     * on a non-blank token.
     */
    private void updateControls() {
        companies.setEnabled(!busy && pending == null);
        people.setEnabled(!busy && pending == null);
        team.setEnabled(directory == null && !busy && !companyId.isEmpty()
                && pending == null);
        refresh.setEnabled(!busy && (directory == null || pending == null));
        send.setEnabled(!busy && !conversationId.isEmpty()
                && Objects.equals(openedToken, token.get()));
        compose.setEditable(!busy && pending == null);
        String currentToken = token.get();
        meetings.setEnabled(currentToken != null && !currentToken.isBlank());
        if (directory != null) {
            contactSearch.setEnabled(!busy && pending == null);
            directory.updateControls(busy, pending != null,
                    currentToken != null && !currentToken.isBlank()
                            && Objects.equals(openedToken, currentToken));
        }
        for (JButton button : new JButton[]{send, meetings, team, refresh}) {
            UiTheme.polish(button);
        }
    }

    /**
     * Re-translates every keyed text and leaves literal headings alone. Existing message
     * timestamps are re-formatted by index, which works because renderMessages adds thread rows in
     * the same order as displayedMessages.
     */
    void applyLocale() {
        workspaceLabel.setText(tr("communications.workspace"));
        refresh.setText(tr("communications.refresh"));
        meetings.setText(tr("communications.meetings.open"));
        team.setText(tr("communications.team"));
        send.setText(tr(retryPending ? "communications.send.retry"
                : "communications.send"));
        searchLabel.setText(tr("communications.contacts.search"));
        contactSearch.setToolTipText(tr("communications.contacts.hint"));
        contactSearch.getAccessibleContext()
                .setAccessibleName(tr("communications.contacts.search"));
        contactSearch.putClientProperty("JTextField.placeholderText",
                tr("communications.contacts.search"));
        compose.getAccessibleContext()
                .setAccessibleName(tr("communications.compose"));
        compose.setToolTipText(tr("communications.compose"));
        people.getAccessibleContext()
                .setAccessibleName(tr("communications.contacts.list"));
        transcript.getAccessibleContext()
                .setAccessibleName(tr("communications.heading.conversations"));
        messageThread.getAccessibleContext()
                .setAccessibleName(tr("communications.heading.conversations"));
        if (headingKey != null) heading.setText(tr(headingKey));
        if (transcriptKey != null) transcript.setText(tr(transcriptKey));
        if (statusKey != null) {
            status.setText(tr(statusKey, statusArguments));
        }
        for (int index = 0; index < displayedMessages.size()
                && index < messageThread.getComponentCount(); index++) {
            MessageRow row = (MessageRow) messageThread.getComponent(index);
            row.time.setText(messageTime(displayedMessages.get(index)
                    .timestamp()));
        }
        if (directory != null) directory.applyLocale();
        UiFonts.apply(this);
        // Reapplied after UiFonts.apply so the heading keeps its bold 20-point font.
        heading.setFont(UiFonts.font(Font.BOLD, 20));
        revalidate();
        repaint();
    }

    /**
     * Maps each MeetingsLauncher failure reason to its own status key; any other exception gets
     * the generic failure key.
     */
    private void meetingFailure(Exception exception) {
        String key = "communications.meetings.failed";
        if (exception instanceof MeetingsLauncher.LaunchException launch) {
            key = switch (launch.reason()) {
                case SIGN_IN_REQUIRED -> "communications.meetings.signIn";
                case ALREADY_OPEN -> "communications.meetings.alreadyOpen";
                case NOT_INSTALLED -> "communications.meetings.notInstalled";
                case FAILED -> "communications.meetings.failed";
            };
        }
        setStatus(key);
    }

    private void setHeading(String key) {
        headingKey = key;
        heading.setText(tr(key));
    }

    /**
     * Also clears displayedMessages so the next render with real messages always rebuilds the
     * thread instead of matching the empty list.
     */
    private void setTranscript(String key) {
        transcriptKey = key;
        transcript.setText(tr(key));
        displayedMessages = List.of();
        messageThread.removeAll();
        conversationLayout.show(conversationContent, "empty");
        messageThread.revalidate();
        messageThread.repaint();
    }

    /**
     * The arguments are copied so applyLocale can re-format the same status later in another
     * language.
     */
    private void setStatus(String key, Object... arguments) {
        statusKey = key;
        statusArguments = arguments.clone();
        status.setText(tr(key, arguments));
    }

    /**
     * String.format runs only when arguments are given, so a pattern without arguments is returned
     * exactly as stored.
     */
    private String tr(String key, Object... arguments) {
        Locale locale = Locale.forLanguageTag(
                Objects.toString(language.get(), "en"));
        String pattern = UiFonts.messages(locale).getString(key);
        return arguments.length == 0 ? pattern
                : String.format(locale, pattern, arguments);
    }

    /**
     * A missing key or null value becomes an empty string, so callers never get null from a
     * response row.
     */
    private static String text(Map<?, ?> row, String key) {
        return Objects.toString(row.get(key), "");
    }

    /**
     * Accepts any response value: a non-list gives an empty list, non-map items are skipped, and
     * keys are turned into strings, so a key 1 becomes "1". LinkedHashMap keeps the response's key
     * order.
     */
    private static List<Map<String, Object>> rows(Object value) {
        if (!(value instanceof List<?> list)) return List.of();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> raw) {
                Map<String, Object> row = new LinkedHashMap<>();
                raw.forEach((key, entry) -> row.put(String.valueOf(key), entry));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * toString returns the label, which the combo box and default renderers display. Equality by
     * id and label is what lets filterContacts find the previous selection in the rebuilt model.
     */
    private record Item(String id, String label) {
        @Override public String toString() { return label; }
    }

    private record Message(String id, String author, String body,
            Object timestamp) {}

    /**
     * One message in the thread: an avatar on the left, a header with author and time, and a
     * wrapping read-only body.
     */
    private static final class MessageRow extends JPanel {
        private final JTextArea body = new JTextArea();
        private final JLabel author = new JLabel();
        private final JLabel time = new JLabel();

        MessageRow(String displayName, String messageBody,
                String messageTime) {
            super(new BorderLayout(12, 0));
            setName("communicationsMessageRow");
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 12));
            JLabel avatarLabel = new JLabel(
                    new ProfileAvatar(displayName, "", 32));
            avatarLabel.setVerticalAlignment(SwingConstants.TOP);
            add(avatarLabel, BorderLayout.WEST);

            JPanel content = new JPanel(new BorderLayout(0, 7));
            content.setOpaque(false);
            JPanel header = new JPanel(new BorderLayout(10, 0));
            header.setOpaque(false);
            author.putClientProperty("html.disable", Boolean.TRUE);
            author.setText(displayName);
            author.setFont(UiFonts.forText(displayName, Font.BOLD, 14));
            author.setForeground(UiTheme.INK);
            author.setToolTipText(displayName);
            time.putClientProperty("html.disable", Boolean.TRUE);
            time.setText(messageTime);
            time.setFont(UiFonts.font(Font.PLAIN, 12));
            time.setForeground(UiTheme.MUTED);
            header.add(author, BorderLayout.CENTER);
            header.add(time, BorderLayout.EAST);
            content.add(header, BorderLayout.NORTH);

            body.setText(messageBody);
            body.setEditable(false);
            body.setLineWrap(true);
            body.setWrapStyleWord(true);
            body.setBackground(UiTheme.NAV);
            body.setForeground(UiTheme.INK);
            body.setSelectionColor(UiTheme.SURFACE);
            body.setSelectedTextColor(UiTheme.INK);
            body.setFont(UiFonts.forText(messageBody, Font.PLAIN, 14));
            body.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            body.getAccessibleContext().setAccessibleName(displayName);
            content.add(body, BorderLayout.CENTER);
            add(content, BorderLayout.CENTER);
        }

        /**
         * Setting the body's size first lets the wrapping text area compute its preferred height
         * for that width. The 27 covers the 7-pixel header gap plus the row's top and bottom
         * borders of 10 each. For example, a 600-pixel row gives a 524-pixel body, and with a body
         * of 40 and an author of 18 the result is 85; the minimum is 76.
         */
        int heightForWidth(int width) {
            int bodyWidth = Math.max(32, width - 76);
            body.setSize(bodyWidth, Short.MAX_VALUE);
            int bodyHeight = body.getPreferredSize().height;
            int contentHeight = bodyHeight + author.getPreferredSize().height
                    + 27;
            return Math.max(76, contentHeight);
        }
    }

    /**
     * Stacks MessageRows with a null layout. Because it tracks the viewport width but not its
     * height, rows wrap to the visible width and the thread grows vertically inside messageScroll.
     */
    private static final class MessageThread extends JPanel
            implements Scrollable {
        MessageThread() {
            super(null);
            setBackground(UiTheme.CARD);
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            setName("communicationsMessageThread");
        }

        @Override public void doLayout() {
            // The 16 pixels are the 8-pixel left and right border, and y starts below the 8-pixel
            // top border.
            int rowWidth = Math.max(1, getWidth() - 16);
            int y = 8;
            for (Component child : getComponents()) {
                MessageRow row = (MessageRow) child;
                int height = row.heightForWidth(rowWidth);
                row.setBounds(8, y, rowWidth, height);
                // Called directly because a null-layout parent does not lay out its children.
                row.doLayout();
                y += height;
            }
        }

        @Override public Dimension getPreferredSize() {
            // Before the first layout the width is 0, so row heights are estimated at 640 pixels
            // wide.
            int width = getWidth() > 0 ? getWidth() : 640;
            int height = 16;
            for (Component child : getComponents()) {
                height += ((MessageRow) child).heightForWidth(
                        Math.max(1, width - 16));
            }
            return new Dimension(width, height);
        }

        @Override public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(640, 420);
        }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect,
                int orientation, int direction) { return 24; }

        @Override public int getScrollableBlockIncrement(
                Rectangle visibleRect, int orientation, int direction) {
            // A page step moves one visible height less 24 pixels, so a little of the previous
            // view stays visible.
            return Math.max(24, visibleRect.height - 24);
        }

        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Receives the token captured in work, so the request uses the same credentials that its
     * staleness checks compare against.
     */
    private interface Request {
        Object run(String token) throws Exception;
    }
}
