/*
 * Builds a Swing help screen with a search field, category toggles, four action cards, an FAQ list
 * with an answer pane, a system-information section and a notice area. Every visible string comes
 * from HelpWorkspaceText, looked up by the current language. The constructor registers each
 * localized component in key-indexed maps so that setLanguage can re-text them all in one pass.
 * Searching, category changes and the Browse button all run renderArticles, which rebuilds the
 * list, restores or picks a selection and refreshes the answer. Outward actions go through
 * Callbacks. After close(), a volatile flag makes the handlers do nothing.
 */
package com.dratara.controller;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * After close(), the components stay in the tree, but the listeners ignore input and the buttons,
 * toggles and search field are disabled.
 */
final class HelpWorkspacePanel extends JPanel implements AutoCloseable {
    /**
     * The explicit canonical constructor passes each component through display(), so a stored
     * value is never null. Control and format characters become spaces, the result is trimmed and
     * it is capped at 160 characters; for example "  1.2\t3  " is stored as "1.2 3".
     */
    record SystemInformation(String appVersion, String deviceName,
                             String operatingSystem, String deviceId) {
        SystemInformation(String appVersion, String deviceName,
                          String operatingSystem, String deviceId) {
            this.appVersion = display(appVersion);
            this.deviceName = display(deviceName);
            this.operatingSystem = display(operatingSystem);
            this.deviceId = display(deviceId);
        }
    }

    /**
     * The panel only builds the strings (a localized subject and body, or the formatted system
     * text) and passes them to these methods; what happens with them is up to the implementation.
     */
    interface Callbacks {
        void copySystemInformation(String information);
        void composeSupportMail(String subject, String body);
        void composeFeedbackMail(String subject, String body);
        void accountRecoveryRequested();
    }

    /**
     * Called on each refresh. A RuntimeException or a null result is shown as all-unknown
     * information.
     */
    private final Supplier<SystemInformation> informationSupplier;
    private final Callbacks callbacks;
    /**
     * Filled by label(), one entry per key. A second label created with the same key would replace
     * the first here and would then no longer be re-texted by setLanguage.
     */
    private final EnumMap<HelpWorkspaceText.Key, JLabel> labels = new EnumMap<>(HelpWorkspaceText.Key.class);
    private final EnumMap<HelpWorkspaceText.Key, JTextArea> descriptions = new EnumMap<>(HelpWorkspaceText.Key.class);
    /**
     * Keyed by each button's text key. The constructor attaches listeners by looking up these
     * keys, so each one must already have been created through button() or action().
     */
    private final EnumMap<HelpWorkspaceText.Key, JButton> buttons = new EnumMap<>(HelpWorkspaceText.Key.class);
    /**
     * One toggle per Category, added in enum order, which is also their order in the bar.
     */
    private final EnumMap<HelpWorkspaceText.Category, JToggleButton> categories = new EnumMap<>(HelpWorkspaceText.Category.class);
    /**
     * When the field is empty and unfocused, it paints the search hint as a placeholder. The clip
     * keeps the hint 5px inside each side so long text stops at the inner edge. The baseline
     * centres the text vertically: with a height of 38, a font height of 16 and an ascent of 12,
     * it is drawn at (38-16)/2+12 = 23.
     */
    private final JTextField search = new JTextField() {
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (getText().isEmpty() && !isFocusOwner()) {
                Graphics2D graphics2D = (Graphics2D) graphics.create();
                try {
                    Insets insets = getInsets();
                    graphics2D.setColor(UiTheme.MUTED);
                    graphics2D.setFont(getFont());
                    graphics2D.clipRect(insets.left + 5, insets.top,
                            Math.max(0, getWidth() - insets.left - insets.right - 10),
                            Math.max(0, getHeight() - insets.top - insets.bottom));
                    graphics2D.drawString(t(HelpWorkspaceText.Key.SEARCH_HINT),
                            insets.left + 5,
                            (getHeight() - graphics2D.getFontMetrics().getHeight()) / 2
                                    + graphics2D.getFontMetrics().getAscent());
                } finally {
                    // The graphics were copied with create(), so the colour, font and clip set
                    // here stay out of the rest of the painting.
                    graphics2D.dispose();
                }
            }
        }
    };
    /**
     * Backs the article list; renderArticles clears and refills it on every search or category
     * change.
     */
    private final DefaultListModel<HelpWorkspaceText.Article> articleRows = new DefaultListModel<>();
    /**
     * Tracking the viewport width keeps rows at the scroll pane's width, so long questions are cut
     * to the cell instead of widening the list.
     */
    private final JList<HelpWorkspaceText.Article> articles = new JList<>(articleRows) {
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
    };
    /**
     * Shows the selected article's question and body, or the article hint when nothing is
     * selected.
     */
    private final JTextArea answer = text("helpArticleAnswer");
    /**
     * Shown in the "empty" card when a search finds nothing.
     */
    private final JTextArea resultMessage = text("helpSearchResultMessage");
    /**
     * Holds the four value areas, keyed by their label keys; renderInformation expects all four to
     * be present.
     */
    private final EnumMap<HelpWorkspaceText.Key, JTextArea> informationValues = new EnumMap<>(HelpWorkspaceText.Key.class);
    /**
     * Starts as one row of four; ResponsiveContent switches it to two by two on narrow widths.
     */
    private final JPanel actionGrid = openPanel(new GridLayout(1, 4, 12, 0));
    /**
     * Holds the FAQ and system surfaces, either side by side or stacked in one column.
     */
    private final JPanel lowerGrid = openPanel(new GridLayout(1, 2, 14, 0));
    /**
     * Its horizontal gap of 6 and vertical gap of 3 are read back by wrappedCategoryHeight to
     * predict the wrapped height.
     */
    private final JPanel categoryBar = openPanel(new FlowLayout(FlowLayout.LEADING, 6, 3));
    private final JScrollPane articleScroll = new JScrollPane(articles);
    private final JScrollPane answerScroll = new JScrollPane(answer);
    /**
     * A CardLayout with the cards "articles" and "empty", switched by renderArticles.
     */
    private final JPanel articleSection = openPanel(new CardLayout());
    /**
     * With a null layout, doLayout gives the upper half (less the gap) to the list card and the
     * rest to the answer. For a height of 300, the list gets (300-8)/2 = 146 and the answer starts
     * at y 154, also 146 tall. Math.max keeps both heights at zero or more when the panel is
     * shorter than the gap.
     */
    private final JPanel articleReading = new JPanel(null) {
        @Override public void doLayout() {
            int gap = 8;
            int listHeight = Math.max(0, (getHeight() - gap) / 2);
            articleSection.setBounds(0, 0, getWidth(), listHeight);
            answerScroll.setBounds(0, listHeight + gap, getWidth(),
                    Math.max(0, getHeight() - listHeight - gap));
        }
    };
    /**
     * Configured through localScroll in the constructor, like composerScroll below.
     */
    private final JScrollPane systemDetailsScroll = new JScrollPane();
    private final JScrollPane composerScroll = new JScrollPane();
    /**
     * The active category filter; the Browse button resets it to ALL.
     */
    private HelpWorkspaceText.Category category = HelpWorkspaceText.Category.ALL;
    /**
     * Starts all-empty, so every value shows the unknown text until refreshSystemInformation runs.
     */
    private SystemInformation information = new SystemInformation("", "", "", "");
    /**
     * Passed to every HelpWorkspaceText lookup; setLanguage turns null into "en".
     */
    private String language = "en";
    /**
     * Volatile because close() may run on any thread and sets it before moving to the EDT, so
     * handlers already queued see it.
     */
    private volatile boolean closed;
    /**
     * Set while renderArticles rewrites the model and selection. The selection and document
     * listeners skip while it is set, so the rebuild does not start another render.
     */
    private boolean rendering;

    /**
     * Throws NullPointerException for a null supplier or null callbacks. It builds the tree top to
     * bottom, wires the listeners last, and then fills every text through setLanguage("en").
     */
    HelpWorkspacePanel(Supplier<SystemInformation> informationSupplier, Callbacks callbacks) {
        super(new BorderLayout(0, 14));
        this.informationSupplier = Objects.requireNonNull(informationSupplier);
        this.callbacks = Objects.requireNonNull(callbacks);
        setName("helpWorkspace");
        setOpaque(false);

        JPanel header = openPanel(new BorderLayout(0, 5));
        // Created with no text; setLanguage fills it in along with every other registered label.
        JLabel title = label(HelpWorkspaceText.Key.TITLE, "helpTitle");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 27f));
        header.add(title, BorderLayout.NORTH);
        JTextArea subtitle = description(HelpWorkspaceText.Key.SUBTITLE, "helpSubtitle", 1);
        header.add(subtitle, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        // ResponsiveContent has a null layout and places its children by index from a seven-entry
        // heights array. The add order below (search surface, strut, action grid, strut, lower
        // grid, strut, composer) must therefore stay as it is, and child 0 must be the search
        // surface.
        JPanel content = new ResponsiveContent();
        content.setName("helpContent");
        content.setOpaque(false);
        content.setLayout(null);
        // From here on the local name search is this surface panel, and the text field is reached
        // as this.search.
        JPanel search = surface(new BorderLayout(0, 7));
        search.setName("helpSearchSurface");
        search.setAlignmentX(LEFT_ALIGNMENT);
        JPanel searchRow = openPanel(new BorderLayout(8, 0));
        this.search.setName("helpSearch");
        this.search.setPreferredSize(new Dimension(320, 38));
        JButton searchButton = button(HelpWorkspaceText.Key.SEARCH, "helpSearchButton", true);
        searchRow.add(this.search, BorderLayout.CENTER);
        searchRow.add(searchButton, BorderLayout.EAST);
        search.add(searchRow, BorderLayout.NORTH);
        ButtonGroup categoryGroup = new ButtonGroup();
        // The ButtonGroup keeps one toggle selected. The handler sets the category first so that
        // renderArticles filters with it, then restyles the toggles.
        for (HelpWorkspaceText.Category value : HelpWorkspaceText.Category.values()) {
            JToggleButton item = new JToggleButton();
            item.setName("helpCategory" + value.name());
            item.setUI(new HighContrastButtonUI());
            item.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));
            item.setContentAreaFilled(true);
            item.setFont(item.getFont().deriveFont(11f));
            item.setFocusPainted(true);
            item.setOpaque(true);
            item.setMargin(new Insets(5, 9, 5, 9));
            item.setForeground(UiTheme.INK);
            item.addActionListener(event -> {
                if (closed) return;
                category = value;
                renderArticles();
                renderCategories();
            });
            categoryGroup.add(item);
            categoryBar.add(item);
            categories.put(value, item);
        }
        // The initial selection; renderCategories sets it again, with colours, during setLanguage.
        categories.get(category).setSelected(true);
        search.add(categoryBar, BorderLayout.CENTER);
        search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        content.add(search);
        content.add(Box.createVerticalStrut(14));

        actionGrid.setName("helpActionGrid");
        actionGrid.setAlignmentX(LEFT_ALIGNMENT);
        // Each action() call registers its title, description and button under the given keys; the
        // last argument chooses the HelpIcon drawing.
        actionGrid.add(action(HelpWorkspaceText.Key.HELP_CENTER,
                HelpWorkspaceText.Key.HELP_DESCRIPTION,
                HelpWorkspaceText.Key.BROWSE, "helpBrowseArticles", "book"));
        actionGrid.add(action(HelpWorkspaceText.Key.VIDEO,
                HelpWorkspaceText.Key.VIDEO_DESCRIPTION,
                HelpWorkspaceText.Key.VIDEO_UNAVAILABLE, "helpVideoTutorials", "play"));
        actionGrid.add(action(HelpWorkspaceText.Key.CONTACT,
                HelpWorkspaceText.Key.CONTACT_DESCRIPTION,
                HelpWorkspaceText.Key.CONTACT_ACTION, "helpContactSupport", "chat"));
        actionGrid.add(action(HelpWorkspaceText.Key.FEEDBACK,
                HelpWorkspaceText.Key.FEEDBACK_DESCRIPTION,
                HelpWorkspaceText.Key.FEEDBACK_ACTION, "helpSendFeedback", "note"));
        // The video card's button stays disabled. setLanguage shows the VIDEO text on it while its
        // tooltip and accessible name give the unavailable text.
        buttons.get(HelpWorkspaceText.Key.VIDEO_UNAVAILABLE).setEnabled(false);
        content.add(actionGrid);
        content.add(Box.createVerticalStrut(14));

        JPanel articlesPanel = surface(new BorderLayout(0, 8));
        articlesPanel.setName("helpArticlesSurface");
        JLabel faqTitle = label(HelpWorkspaceText.Key.FAQ, "helpFaqTitle");
        faqTitle.setFont(faqTitle.getFont().deriveFont(Font.BOLD, 16f));
        articlesPanel.add(faqTitle, BorderLayout.NORTH);
        articles.setName("helpArticleList");
        articles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Four visible rows at a fixed 35px each, so the renderer is not asked to measure every
        // row.
        articles.setVisibleRowCount(4);
        articles.setFixedCellHeight(35);
        articles.setCellRenderer(new ArticleCell());
        articles.setBackground(UiTheme.CARD);
        articles.setForeground(UiTheme.INK);
        articles.setSelectionBackground(UiTheme.SURFACE);
        articles.setSelectionForeground(UiTheme.ACCENT);
        articleScroll.setName("helpArticleScroll");
        articleScroll.setBorder(BorderFactory.createEmptyBorder());
        articleScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        articleScroll.setPreferredSize(new Dimension(340, 140));
        // Card names here must match the names passed to show() in renderArticles.
        articleSection.add(articleScroll, "articles");
        // Zero rows lets the message's preferred height follow its wrapped text.
        resultMessage.setRows(0);
        JScrollPane emptyResultScroll = new JScrollPane();
        localScroll(emptyResultScroll, resultMessage, "helpSearchResultScroll");
        articleSection.add(emptyResultScroll, "empty");
        answer.setRows(5);
        answer.setForeground(UiTheme.INK);
        answer.setFont(answer.getFont().deriveFont(12f));
        answerScroll.setName("helpAnswerScroll");
        answerScroll.getViewport().setBackground(UiTheme.CARD);
        answerScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiTheme.BORDER));
        answerScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        articleReading.setName("helpArticleReading");
        articleReading.setOpaque(false);
        articleReading.add(articleSection);
        articleReading.add(answerScroll);
        articlesPanel.add(articleReading, BorderLayout.CENTER);
        // Ignores events during a drag, events caused by renderArticles (which calls renderAnswer
        // itself) and everything after close.
        articles.addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !rendering && !closed) renderAnswer();
        });

        // From here on, information in the constructor is this surface panel, not the
        // SystemInformation field.
        JPanel information = surface(new BorderLayout(0, 10));
        information.setName("helpSystemSurface");
        JLabel informationTitle = label(HelpWorkspaceText.Key.SYSTEM_INFORMATION, "helpSystemTitle");
        informationTitle.setFont(informationTitle.getFont().deriveFont(Font.BOLD, 16f));
        information.add(informationTitle, BorderLayout.NORTH);
        JPanel details = openPanel(new GridBagLayout());
        int row = 0;
        // Fixed row order; the value's gridy uses row and then increments it, so each label and
        // value pair shares one row. Weights of 0.4 and 0.6 split any extra width between the two
        // columns.
        for (HelpWorkspaceText.Key key : List.of(HelpWorkspaceText.Key.APP_VERSION,
                HelpWorkspaceText.Key.DEVICE_NAME,
                HelpWorkspaceText.Key.OPERATING_SYSTEM,
                HelpWorkspaceText.Key.DEVICE_ID)) {
            JLabel name = label(key, "help" + key.name() + "Label");
            JTextArea value = text("help" + key.name() + "Value");
            value.setRows(1);
            value.setForeground(UiTheme.INK);
            name.setLabelFor(value);
            informationValues.put(key, value);
            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.gridx = 0;
            labelConstraints.gridy = row;
            labelConstraints.anchor = GridBagConstraints.NORTHWEST;
            labelConstraints.fill = GridBagConstraints.HORIZONTAL;
            labelConstraints.weightx = 0.4;
            labelConstraints.insets = new Insets(7, 0, 7, 12);
            GridBagConstraints valueConstraints = new GridBagConstraints();
            valueConstraints.gridx = 1;
            valueConstraints.gridy = row++;
            valueConstraints.anchor = GridBagConstraints.NORTHWEST;
            valueConstraints.fill = GridBagConstraints.HORIZONTAL;
            valueConstraints.weightx = 0.6;
            valueConstraints.insets = new Insets(7, 0, 7, 0);
            details.add(name, labelConstraints);
            details.add(value, valueConstraints);
        }
        // Tracks the viewport width so the wrapped description and values fit the scroll pane,
        // which then scrolls only vertically.
        JPanel detailsContent = new WidthTrackedDetails();
        detailsContent.setName("helpSystemDetails");
        detailsContent.setLayout(new BorderLayout(0, 12));
        detailsContent.setOpaque(false);
        JTextArea systemDescription = description(HelpWorkspaceText.Key.SYSTEM_DESCRIPTION,
                "helpSystemDescription", 2);
        detailsContent.add(systemDescription, BorderLayout.NORTH);
        JPanel detailBody = openPanel(new BorderLayout(0, 12));
        detailBody.add(details, BorderLayout.NORTH);
        JTextArea copyNotice = description(HelpWorkspaceText.Key.COPY_NOTICE,
                "helpCopyNotice", 3);
        detailBody.add(copyNotice, BorderLayout.CENTER);
        detailsContent.add(detailBody, BorderLayout.CENTER);
        localScroll(systemDetailsScroll, detailsContent, "helpSystemDetailsScroll");
        information.add(systemDetailsScroll, BorderLayout.CENTER);
        // A single column: the Copy and Refresh row on top, the Recovery button below it.
        JPanel infoActions = openPanel(new GridLayout(0, 1, 0, 5));
        JPanel utilityActions = openPanel(new GridLayout(1, 2, 6, 0));
        utilityActions.add(button(HelpWorkspaceText.Key.COPY, "helpCopySystemInfo", false));
        utilityActions.add(button(HelpWorkspaceText.Key.REFRESH, "helpRefreshSystemInfo", false));
        infoActions.add(utilityActions);
        infoActions.add(button(HelpWorkspaceText.Key.RECOVERY, "helpAccountRecovery", false));
        information.add(infoActions, BorderLayout.SOUTH);

        lowerGrid.setName("helpLowerGrid");
        lowerGrid.setAlignmentX(LEFT_ALIGNMENT);
        lowerGrid.add(articlesPanel);
        lowerGrid.add(information);
        content.add(lowerGrid);
        content.add(Box.createVerticalStrut(10));

        JTextArea composer = description(HelpWorkspaceText.Key.COMPOSER_NOTICE,
                "helpComposerNotice", 2);
        localScroll(composerScroll, composer, "helpComposerScroll");
        content.add(composerScroll);

        // The outer scroll pane; horizontal scrolling is off because ResponsiveContent always
        // tracks the viewport width.
        JScrollPane scroll = new JScrollPane(content);
        scroll.setName("helpWorkspaceScroll");
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UiTheme.CARD);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        add(scroll, BorderLayout.CENTER);

        // If the field held text, clearing it already re-renders through the document listener,
        // using ALL because the category is set first. The explicit call covers the case where the
        // field was already empty, when setText("") fires no event.
        buttons.get(HelpWorkspaceText.Key.BROWSE).addActionListener(event -> {
            if (closed) return;
            category = HelpWorkspaceText.Category.ALL;
            this.search.setText("");
            renderCategories();
            renderArticles();
            articles.requestFocusInWindow();
        });
        // Both mail actions pass the subject and body text localized for the current language.
        buttons.get(HelpWorkspaceText.Key.CONTACT_ACTION).addActionListener(event -> {
            if (!closed) callbacks.composeSupportMail(t(HelpWorkspaceText.Key.SUPPORT_SUBJECT),
                    t(HelpWorkspaceText.Key.SUPPORT_BODY));
        });
        buttons.get(HelpWorkspaceText.Key.FEEDBACK_ACTION).addActionListener(event -> {
            if (!closed) callbacks.composeFeedbackMail(t(HelpWorkspaceText.Key.FEEDBACK_SUBJECT),
                    t(HelpWorkspaceText.Key.FEEDBACK_BODY));
        });
        buttons.get(HelpWorkspaceText.Key.RECOVERY).addActionListener(event -> {
            if (!closed) callbacks.accountRecoveryRequested();
        });
        // There is no closed check here because refreshSystemInformation checks the flag itself.
        buttons.get(HelpWorkspaceText.Key.REFRESH).addActionListener(event -> refreshSystemInformation());
        // Listeners run on the EDT, so the refresh runs inline and the text is formatted from the
        // newly collected values.
        buttons.get(HelpWorkspaceText.Key.COPY).addActionListener(event -> {
            if (closed) return;
            refreshSystemInformation();
            callbacks.copySystemInformation(systemInformationText());
        });

        // The search button and Enter both re-run the search; typing already does so through the
        // document listener.
        searchButton.addActionListener(event -> {
            if (!closed) renderArticles();
        });
        this.search.addActionListener(event -> {
            if (!closed) renderArticles();
        });
        // Every insert, remove or attribute change re-runs the search. Changes made while
        // rendering is set are skipped.
        this.search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { changed(); }
            @Override public void removeUpdate(DocumentEvent event) { changed(); }
            @Override public void changedUpdate(DocumentEvent event) { changed(); }
            private void changed() {
                if (!closed && !rendering) renderArticles();
            }
        });

        // Runs at once if the panel is built on the EDT; otherwise it is queued, and the
        // components stay blank until it runs.
        setLanguage("en");
    }

    /**
     * Moves to the EDT and then re-texts every registered label, description and button. It
     * re-renders the categories, information and articles in the new language, applies the fonts
     * to the whole tree and revalidates, because text lengths change. An article stays selected
     * across the switch when its id is still among the results.
     */
    void setLanguage(String language) {
        onEdt(() -> {
            if (closed) return;
            this.language = language == null ? "en" : language;
            labels.forEach((key, label) -> label.setText(t(key)));
            descriptions.forEach((key, text) -> text.setText(t(key)));
            buttons.forEach((key, button) -> {
                button.setText(key == HelpWorkspaceText.Key.VIDEO_UNAVAILABLE
                        ? t(HelpWorkspaceText.Key.VIDEO) : t(key));
                button.getAccessibleContext().setAccessibleName(t(key));
                button.setToolTipText(t(key));
            });
            buttons.get(HelpWorkspaceText.Key.VIDEO_UNAVAILABLE).setToolTipText(t(HelpWorkspaceText.Key.VIDEO_UNAVAILABLE));
            search.setToolTipText(t(HelpWorkspaceText.Key.SEARCH_HINT));
            search.getAccessibleContext().setAccessibleName(t(HelpWorkspaceText.Key.SEARCH_LABEL));
            articles.getAccessibleContext().setAccessibleName(t(HelpWorkspaceText.Key.FAQ));
            answer.getAccessibleContext().setAccessibleName(t(HelpWorkspaceText.Key.FAQ));
            renderCategories();
            renderInformation();
            renderArticles();
            UiFonts.apply(this);
            revalidate();
            repaint();
        });
    }

    /**
     * Takes effect immediately on the EDT and later otherwise. A RuntimeException or a null from
     * the supplier becomes empty information, which shows as unknown. Errors are not caught.
     */
    void refreshSystemInformation() {
        onEdt(() -> {
            if (closed) return;
            SystemInformation collected;
            try {
                collected = informationSupplier.get();
            } catch (RuntimeException ignored) {
                collected = null;
            }
            information = collected == null ? emptyInformation() : collected;
            renderInformation();
        });
    }

    private SystemInformation emptyInformation() {
        return new SystemInformation("", "", "", "");
    }

    /**
     * Blank values show the unknown text. Accessible names are set again so they follow the
     * current language.
     */
    private void renderInformation() {
        informationValues.get(HelpWorkspaceText.Key.APP_VERSION).setText(known(information.appVersion()));
        informationValues.get(HelpWorkspaceText.Key.DEVICE_NAME).setText(known(information.deviceName()));
        informationValues.get(HelpWorkspaceText.Key.OPERATING_SYSTEM).setText(known(information.operatingSystem()));
        informationValues.get(HelpWorkspaceText.Key.DEVICE_ID).setText(known(information.deviceId()));
        informationValues.forEach((key, text) -> text.getAccessibleContext().setAccessibleName(t(key)));
    }

    /**
     * Reads the stored information without asking the supplier again, and gives four "label:
     * value" lines joined by '\n' with no trailing newline. A blank value appears as the unknown
     * text.
     */
    String systemInformationText() {
        return t(HelpWorkspaceText.Key.APP_VERSION) + ": " + known(information.appVersion()) + '\n'
                + t(HelpWorkspaceText.Key.DEVICE_NAME) + ": " + known(information.deviceName()) + '\n'
                + t(HelpWorkspaceText.Key.OPERATING_SYSTEM) + ": " + known(information.operatingSystem()) + '\n'
                + t(HelpWorkspaceText.Key.DEVICE_ID) + ": " + known(information.deviceId());
    }

    /**
     * The selected toggle gets the surface background and accent text; the others get the card
     * background and muted text.
     */
    private void renderCategories() {
        categories.forEach((value, item) -> {
            item.setText(t(HelpWorkspaceText.categoryKey(value)));
            item.setSelected(value == category);
            item.setBackground(value == category ? UiTheme.SURFACE : UiTheme.CARD);
            item.setForeground(value == category ? UiTheme.ACCENT : UiTheme.MUTED);
            item.getAccessibleContext().setAccessibleName(item.getText());
        });
    }

    /**
     * Remembers the selected article's id, rebuilds the model from the search, and reselects that
     * id if it is still present, otherwise the first row. With "b" selected, results [a, b, c]
     * select index 1, results [a, c] select index 0, and no results show the "empty" card with the
     * article hint. The finally block clears rendering even if a step throws.
     */
    private void renderArticles() {
        // Read before clear(), because clearing the model also clears the selection.
        String selected = articles.getSelectedValue() == null ? null : articles.getSelectedValue().id();
        List<HelpWorkspaceText.Article> matching = HelpWorkspaceText.search(language, category, search.getText());
        rendering = true;
        try {
            articleRows.clear();
            matching.forEach(articleRows::addElement);
            for (int index = 0; index < matching.size(); index++) {
                // A null selected id matches no article, so the fallback below applies.
                if (matching.get(index).id().equals(selected)) {
                    articles.setSelectedIndex(index);
                    break;
                }
            }
            // Falls back to the first row when the previous article is gone or nothing was
            // selected.
            if (!matching.isEmpty() && articles.getSelectedIndex() < 0) articles.setSelectedIndex(0);
            resultMessage.setText(matching.isEmpty() ? t(HelpWorkspaceText.Key.NO_RESULTS) : "");
            articleScroll.setVisible(!matching.isEmpty());
            resultMessage.setVisible(matching.isEmpty());
            ((CardLayout) articleSection.getLayout()).show(articleSection,
                    matching.isEmpty() ? "empty" : "articles");
            // Called directly because the selection listener skips changes made while rendering.
            renderAnswer();
        } finally {
            rendering = false;
        }
    }

    /**
     * An article holds text keys, not text, so its question and body are translated here. The
     * caret move scrolls the answer back to its top.
     */
    private void renderAnswer() {
        HelpWorkspaceText.Article selected = articles.getSelectedValue();
        answer.setText(selected == null ? t(HelpWorkspaceText.Key.ARTICLE_HINT)
                : t(selected.question()) + "\n\n" + t(selected.body()));
        answer.setCaretPosition(0);
    }

    /**
     * The value must not be null; the record's constructor guarantees that for every
     * SystemInformation field.
     */
    private String known(String value) {
        return value.isBlank() ? t(HelpWorkspaceText.Key.UNKNOWN) : value;
    }

    private String t(HelpWorkspaceText.Key key) {
        return HelpWorkspaceText.text(language, key);
    }

    /**
     * Disabling HTML keeps any text that starts with "<html>" displayed as plain characters. The
     * label is registered for re-texting.
     */
    private JLabel label(HelpWorkspaceText.Key key, String name) {
        JLabel label = new JLabel();
        label.setName(name);
        label.putClientProperty("html.disable", Boolean.TRUE);
        label.setForeground(UiTheme.INK);
        labels.put(key, label);
        return label;
    }

    /**
     * The row count sets the preferred height before wrapping; the label is registered under its
     * key.
     */
    private JTextArea description(HelpWorkspaceText.Key key, String name, int rows) {
        JTextArea text = text(name);
        text.setRows(rows);
        descriptions.put(key, text);
        return text;
    }

    /**
     * A primary button is filled with the accent colour and white text; others use the card
     * background with accent text. The client property marks which style is used.
     */
    private JButton button(HelpWorkspaceText.Key key, String name, boolean primary) {
        JButton button = new JButton();
        button.setName(name);
        button.setFocusPainted(true);
        button.setUI(new HighContrastButtonUI());
        button.setOpaque(false);
        button.setContentAreaFilled(true);
        button.setRolloverEnabled(true);
        button.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        button.setMargin(new Insets(7, 10, 7, 10));
        button.setFont(button.getFont().deriveFont(Font.BOLD, 12f));
        button.putClientProperty(primary ? "front.primary" : "front.outline", Boolean.TRUE);
        button.setBackground(primary ? UiTheme.ACCENT : UiTheme.CARD);
        button.setForeground(primary ? Color.WHITE : UiTheme.ACCENT);
        buttons.put(key, button);
        return button;
    }

    /**
     * Builds one card: an icon above a centred title, a scrolling description and a button.
     * ResponsiveContent.doLayout expects the title to be the card's NORTH component.
     */
    private JPanel action(HelpWorkspaceText.Key title, HelpWorkspaceText.Key description,
                          HelpWorkspaceText.Key buttonKey, String id, String icon) {
        JPanel panel = surface(new BorderLayout(0, 5));
        panel.setName(id + "Surface");
        JLabel heading = label(title, id + "Title");
        heading.setHorizontalAlignment(SwingConstants.CENTER);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 15f));
        heading.setIcon(new HelpIcon(icon));
        heading.setHorizontalTextPosition(SwingConstants.CENTER);
        heading.setVerticalTextPosition(SwingConstants.BOTTOM);
        heading.setIconTextGap(7);
        panel.add(heading, BorderLayout.NORTH);
        // Zero rows so the description's height follows its text inside its own scroll pane.
        JTextArea body = description(description, id + "Description", 0);
        body.setFont(body.getFont().deriveFont(12f));
        JScrollPane bodyScroll = new JScrollPane();
        localScroll(bodyScroll, body, id + "DescriptionScroll");
        panel.add(bodyScroll, BorderLayout.CENTER);
        panel.add(button(buttonKey, id, false), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Shared scroll setup. The 1x1 minimum size lets parent layouts shrink the pane freely.
     */
    private static void localScroll(JScrollPane scroll, java.awt.Component view, String name) {
        scroll.setName(name);
        scroll.setViewportView(view);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UiTheme.CARD);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        scroll.setMinimumSize(new Dimension(1, 1));
    }

    /**
     * A padded SupportSurface panel with the given layout.
     */
    private static JPanel surface(LayoutManager layout) {
        JPanel panel = new SupportSurface();
        panel.setLayout(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(13, 14, 13, 14));
        return panel;
    }

    private static JPanel openPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    /**
     * A read-only, word-wrapping text area in muted colour that is not opaque, used for every
     * multi-line text in the panel.
     */
    private static JTextArea text(String name) {
        JTextArea text = new JTextArea();
        text.setName(name);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        text.setOpaque(false);
        text.setForeground(UiTheme.MUTED);
        return text;
    }

    /**
     * Null becomes "". \p{Cntrl} and \p{Cf} characters (tabs, line breaks, zero-width and
     * direction marks) become spaces before the trim, and the cut keeps at most 160 characters.
     */
    private static String display(String value) {
        if (value == null) return "";
        String stripped = value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").strip();
        return stripped.substring(0, Math.min(stripped.length(), 160));
    }

    /**
     * Runs inline on the EDT and queues the action otherwise, so callers on other threads see the
     * effect later.
     */
    private static void onEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else SwingUtilities.invokeLater(action);
    }

    /**
     * The flag is set at once on the caller's thread, and the components are disabled on the EDT.
     * The list, labels and text areas stay enabled but no longer react. Calling it again repeats
     * the same steps.
     */
    @Override public void close() {
        closed = true;
        onEdt(() -> {
            buttons.values().forEach(button -> button.setEnabled(false));
            categories.values().forEach(button -> button.setEnabled(false));
            search.setEnabled(false);
        });
    }

    /**
     * Has two modes. When the viewport is at least 650x430, the content fills it exactly; below
     * that it uses fixed heights and the outer pane scrolls vertically.
     */
    private final class ResponsiveContent extends JPanel implements Scrollable {
        private boolean fitsViewport() {
            return getParent() instanceof JViewport viewport
                    && viewport.getWidth() >= 650 && viewport.getHeight() >= 430;
        }

        /**
         * Sizes are chosen by mode. For example, in a 1000x700 viewport that is not compact (700
         * >= 570), the padding is 13; with a category height of 30, the search surface is 45+30+26
         * = 101 and the action grid is 190. The three gaps take 42 and the note 42, which leaves
         * 700-101-190-42-42 = 325 for the lower grid.
         */
        @Override public void doLayout() {
            int width = getWidth();
            boolean tracksViewport = fitsViewport();
            boolean compactHeight = tracksViewport && getHeight() < 570;
            int padding = compactHeight ? 6 : 13;
            ((JPanel) getComponent(0)).setBorder(BorderFactory.createEmptyBorder(
                    padding, compactHeight ? 8 : 14, padding, compactHeight ? 8 : 14));
            for (java.awt.Component child : actionGrid.getComponents()) {
                JPanel cell = (JPanel) child;
                cell.setBorder(BorderFactory.createEmptyBorder(padding,
                        compactHeight ? 6 : 14, padding, compactHeight ? 6 : 14));
                // The cast relies on the layout built in action(): a BorderLayout with a JLabel in
                // NORTH.
                JLabel heading = (JLabel) ((BorderLayout) cell.getLayout()).getLayoutComponent(BorderLayout.NORTH);
                heading.setHorizontalTextPosition(compactHeight ? SwingConstants.RIGHT : SwingConstants.CENTER);
                heading.setVerticalTextPosition(compactHeight ? SwingConstants.CENTER : SwingConstants.BOTTOM);
                heading.setIconTextGap(compactHeight ? 5 : 7);
                // The tooltip repeats the heading, which helps when compact headings are cut
                // short.
                heading.setToolTipText(heading.getText());
            }
            for (java.awt.Component child : lowerGrid.getComponents()) {
                ((JPanel) child).setBorder(BorderFactory.createEmptyBorder(padding,
                        compactHeight ? 8 : 14, padding, compactHeight ? 8 : 14));
            }
            // Four columns whenever the content tracks the viewport or is at least 790 wide;
            // otherwise two by two, which needs the 386px height.
            int actionColumns = tracksViewport || width >= 790 ? 4 : 2;
            int compactActionHeight = tracksViewport ? compactHeight ? 110 : 190
                    : actionColumns == 2 ? 386 : 190;
            ((GridLayout) actionGrid.getLayout()).setRows(actionColumns == 2 ? 2 : 1);
            ((GridLayout) actionGrid.getLayout()).setColumns(actionColumns);
            // The lower grid stacks into one column only in scrolling mode below 680 wide, and
            // then takes 860 instead of 430.
            boolean stacked = !tracksViewport && width < 680;
            ((GridLayout) lowerGrid.getLayout()).setRows(stacked ? 2 : 1);
            ((GridLayout) lowerGrid.getLayout()).setColumns(stacked ? 1 : 2);
            // The available width subtracts the surface's left and right padding: 2x8 when
            // compact, 2x14 otherwise.
            int wrappedCategoryHeight = wrappedCategoryHeight(Math.max(1, width - (compactHeight ? 16 : 28)));
            categoryBar.setPreferredSize(new Dimension(1, wrappedCategoryHeight));
            int searchHeight = 45 + wrappedCategoryHeight + padding * 2;
            int gap = compactHeight ? 6 : 14;
            int note = compactHeight ? 26 : 42;
            int lowerHeight = tracksViewport
                    ? getHeight() - searchHeight - compactActionHeight - gap * 3 - note
                    : stacked ? 860 : 430;
            // One height per child, in add order; the lower height is clamped at zero when the
            // viewport is too short.
            int[] heights = {searchHeight, gap, compactActionHeight, gap, Math.max(0, lowerHeight), gap, note};
            int top = 0;
            for (int index = 0; index < getComponentCount(); index++) {
                int height = heights[index];
                getComponent(index).setBounds(0, top, width, height);
                top += height;
            }
        }

        /**
         * Before the first layout, the width falls back to 1100. In scrolling mode, 26 is the
         * default padding of 2x13 and 84 is the three 14px gaps plus the 42px note. For a width of
         * 700, that is the action height of 386 and the lower height of 430.
         */
        @Override public Dimension getPreferredSize() {
            int width = getWidth() > 0 ? getWidth() : 1100;
            if (fitsViewport()) return new Dimension(width, ((JViewport) getParent()).getHeight());
            int height = 45 + wrappedCategoryHeight(Math.max(1, width - 28)) + 26
                    + (width < 790 ? 386 : 190) + (width < 680 ? 860 : 430) + 84;
            return new Dimension(width, height);
        }
        /**
         * The size requested for the viewport when this content is first placed in the scroll
         * pane.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(1000, 720); }
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 18; }
        /**
         * Pages by the visible height less 36, so some content stays in view, but never by less
         * than 18.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(18, visibleRect.height - 36);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * Tracks the height only in fitting mode, so the vertical scroll bar appears only below
         * 650x430.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return fitsViewport(); }
    }

    /**
     * Repeats FlowLayout's wrapping to predict the category bar's height. A row breaks when the
     * next toggle would exceed the width less two gaps. With a width of 300, gaps of 6 and 3, and
     * three toggles 100 wide and 25 tall, the third toggle wraps (312 > 288), giving 3+25+3 and
     * then 25+3, a total of 59. An empty bar gives 6.
     */
    private int wrappedCategoryHeight(int availableWidth) {
        FlowLayout layout = (FlowLayout) categoryBar.getLayout();
        int rowWidth = 0;
        int rowHeight = 0;
        int height = layout.getVgap();
        for (java.awt.Component child : categoryBar.getComponents()) {
            Dimension size = child.getPreferredSize();
            if (rowWidth > 0 && rowWidth + layout.getHgap() + size.width
                    > availableWidth - layout.getHgap() * 2) {
                height += rowHeight + layout.getVgap();
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth == 0 ? 0 : layout.getHgap()) + size.width;
            rowHeight = Math.max(rowHeight, size.height);
        }
        return height + rowHeight + layout.getVgap();
    }

    /**
     * Tracks only the viewport width, so the details wrap to the pane's width and scroll
     * vertically; a page step is the visible height less 18.
     */
    private static final class WidthTrackedDetails extends JPanel implements Scrollable {
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect,
                                                        int orientation, int direction) {
            return 18;
        }

        @Override public int getScrollableBlockIncrement(Rectangle visibleRect,
                                                         int orientation, int direction) {
            return Math.max(18, visibleRect.height - 18);
        }

        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * The superclass call sets the selection colours and font. The text is then replaced with the
     * article's translated question, and any other value renders empty. The unfocused border is a
     * 1px empty border, so rows keep the same size when focus moves.
     */
    private final class ArticleCell extends DefaultListCellRenderer {
        @Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                                                                  int index, boolean selected,
                                                                  boolean focused) {
            super.getListCellRendererComponent(list, value, index, selected, focused);
            putClientProperty("html.disable", Boolean.TRUE);
            setText(value instanceof HelpWorkspaceText.Article article ? t(article.question()) : "");
            setToolTipText(getText());
            setBorder(BorderFactory.createCompoundBorder(
                    focused ? BorderFactory.createLineBorder(UiTheme.ACCENT)
                            : BorderFactory.createEmptyBorder(1, 1, 1, 1),
                    BorderFactory.createEmptyBorder(4, 6, 4, 6)));
            return this;
        }
    }

    /**
     * A 30x30 outline icon in accent colour. The kind string picks the drawing, and any kind other
     * than book, play or chat, including "note", uses the default sheet drawing.
     */
    private static final class HelpIcon implements Icon {
        private final String kind;

        HelpIcon(String kind) { this.kind = kind; }
        @Override public int getIconWidth() { return 30; }
        @Override public int getIconHeight() { return 30; }
        @Override public void paintIcon(java.awt.Component component, Graphics graphics, int x, int y) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                // After the translation, every coordinate below is measured within the 30x30 box.
                graphics2D.translate(x, y);
                graphics2D.setColor(UiTheme.ACCENT);
                graphics2D.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                switch (kind) {
                    case "book" -> {
                        graphics2D.drawRoundRect(2, 5, 12, 20, 2, 2);
                        graphics2D.drawRoundRect(15, 5, 12, 20, 2, 2);
                        graphics2D.drawLine(14, 5, 14, 27);
                    }
                    case "play" -> {
                        graphics2D.drawOval(3, 3, 24, 24);
                        graphics2D.drawPolygon(new int[]{12, 12, 21}, new int[]{9, 21, 15}, 3);
                    }
                    case "chat" -> {
                        graphics2D.drawRoundRect(3, 4, 24, 20, 3, 3);
                        graphics2D.drawLine(7, 24, 7, 28);
                        graphics2D.drawLine(7, 28, 12, 24);
                        graphics2D.drawLine(8, 10, 22, 10);
                        graphics2D.drawLine(8, 16, 18, 16);
                    }
                    // Reached for "note" and any other string not listed above.
                    default -> {
                        graphics2D.drawRoundRect(6, 2, 18, 26, 2, 2);
                        graphics2D.drawLine(10, 10, 20, 10);
                        graphics2D.drawLine(10, 15, 20, 15);
                        graphics2D.drawLine(10, 20, 17, 20);
                    }
                }
            } finally {
                graphics2D.dispose();
            }
        }
    }
}
