/*
 * Builds a contact directory as a horizontal split pane. The left side holds the filter and sort
 * controls, a list or an empty-state message swapped by a CardLayout, and a count line. The right
 * side swaps between a "select a contact" prompt and a detail panel, whose own CardLayout swaps
 * between an information page and the supplied chat panel. The selection, the load flags (loaded,
 * unavailable, hasMore) and the last counts are kept in fields, so applyLocale can rebuild every
 * visible string in the current language at any time. Callers move the surface through reset,
 * loaded or failed, then setCount, and use select or clear for the selection.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/** Responsive two-pane directory and exclusive detail/chat presentation. */
final class ContactDirectorySurface extends JPanel {
    /**
     * Queried on every text lookup, so a language change shows up the next time applyLocale,
     * select or setCount runs.
     */
    private final Supplier<String> language;
    private final JLabel name = new JLabel();
    private final JLabel summary = new JLabel();
    private final JLabel avatar = new JLabel();
    private final JLabel information = new JLabel();
    private final JLabel empty = new JLabel();
    private final JLabel count = new JLabel();
    private final JPanel detail = new JPanel(new BorderLayout(0, 16));
    private final JPanel emptyDetail = new JPanel(new BorderLayout());
    private final JPanel content = new JPanel(new CardLayout());
    private final JPanel rows = new JPanel(new GridLayout(4, 1, 0, 12));
    /**
     * Captions and values are parallel arrays: index 0 name, 1 email, 2 company, 3 role, matching
     * the key order in applyLocale and the assignments in select.
     */
    private final JLabel[] captions = {new JLabel(), new JLabel(), new JLabel(), new JLabel()};
    private final JTextArea[] values = {
            value(), value(), value(), value()};
    private final JTextArea boundary = value();
    /**
     * Shown only while hasMore is true. The boundary note above it is never hidden.
     */
    private final JTextArea limited = value();
    private final JButton message = new JButton();
    private final JButton details = new JButton();
    private final JSplitPane split;
    /**
     * Cards "list" and "empty", switched only by setCount.
     */
    private final JPanel listContent = new JPanel(new CardLayout());
    /**
     * Null when nothing is selected. This gates the summary rebuild in applyLocale and the message
     * button in updateControls.
     */
    private ContactDirectoryModel.Contact selected;
    /**
     * Kept so applyLocale can rebuild the "role • company" summary without a new select call.
     */
    private String company = "";
    /**
     * Last counts given to setCount, replayed by applyLocale so the count and empty texts follow a
     * language change.
     */
    private int shown;
    private int total;
    /**
     * False until loaded or failed runs. While false the count is hidden and the list card stays
     * up even with zero rows.
     */
    private boolean loaded;
    private boolean hasMore;
    /**
     * Set only by failed. It switches the empty text to UNAVAILABLE and hides the count.
     */
    private boolean unavailable;

    ContactDirectorySurface(JComboBox<?> sort,
                            JButton query,
                            JTextField filter,
                            JLabel sortLabel,
                            JLabel filterLabel,
                            JList<?> list,
                            JPanel chat,
                            Supplier<String> localeSource,
                            Runnable sendMessage) {
        super(new BorderLayout());
        language = localeSource;
        setOpaque(false);
        setName("contactsDirectorySurface");

        JPanel left = new JPanel(new BorderLayout(0, 12));
        left.setBackground(UiTheme.CARD);
        left.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 16));
        // Same 230 px floor that doLayout enforces for the divider.
        left.setMinimumSize(new Dimension(230, 160));
        JPanel controls = new JPanel(new GridLayout(2, 1, 0, 10));
        controls.setOpaque(false);
        JPanel queryRow = new JPanel(new BorderLayout(8, 4));
        queryRow.setOpaque(false);
        filterLabel.setLabelFor(filter);
        queryRow.add(filterLabel, BorderLayout.NORTH);
        queryRow.add(filter, BorderLayout.CENTER);
        queryRow.add(query, BorderLayout.EAST);
        controls.add(queryRow);
        JPanel sortRow = new JPanel(new BorderLayout(0, 4));
        sortRow.setOpaque(false);
        sortLabel.setLabelFor(sort);
        sortRow.add(sortLabel, BorderLayout.NORTH);
        sortRow.add(sort, BorderLayout.CENTER);
        controls.add(sortRow);
        left.add(controls, BorderLayout.NORTH);
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.putClientProperty("front.borderless", Boolean.TRUE);
        listScroll.setBorder(null);
        listScroll.getViewport().setBackground(UiTheme.CARD);
        listScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel emptyList = new JPanel(new BorderLayout());
        emptyList.setOpaque(false);
        empty.setVerticalAlignment(JLabel.TOP);
        // Stops Swing from rendering label text that starts with <html> as markup. The same
        // applies to name and summary below.
        empty.putClientProperty("html.disable", true);
        emptyList.add(empty, BorderLayout.NORTH);
        listContent.setOpaque(false);
        listContent.add(listScroll, "list");
        listContent.add(emptyList, "empty");
        left.add(listContent, BorderLayout.CENTER);
        left.add(count, BorderLayout.SOUTH);

        detail.setOpaque(false);
        // Same 290 px that doLayout keeps free for this pane.
        detail.setMinimumSize(new Dimension(290, 180));
        detail.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setOpaque(false);
        header.add(avatar, BorderLayout.WEST);
        JPanel identity = new JPanel(new GridLayout(2, 1, 0, 6));
        identity.setOpaque(false);
        name.putClientProperty("html.disable", true);
        summary.putClientProperty("html.disable", true);
        identity.add(name);
        identity.add(summary);
        header.add(identity, BorderLayout.CENTER);
        JPanel headerText = new JPanel(new BorderLayout(0, 16));
        headerText.setOpaque(false);
        headerText.add(header, BorderLayout.NORTH);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        actions.setOpaque(false);
        message.setName("contactSendMessage");
        details.setName("contactShowDetails");
        message.addActionListener(event -> sendMessage.run());
        // The details button returns from the chat to the information card.
        details.addActionListener(event -> showConversation(false));
        actions.add(message);
        actions.add(Box.createHorizontalStrut(12));
        actions.add(details);
        headerText.add(actions, BorderLayout.SOUTH);
        detail.add(headerText, BorderLayout.NORTH);

        JPanel infoPage = new JPanel(new BorderLayout(0, 16));
        infoPage.setOpaque(false);
        information.setIcon(new NavigationIcon("contacts"));
        infoPage.add(information, BorderLayout.NORTH);
        rows.setOpaque(false);
        for (int i = 0; i < 4; i++) {
            JPanel row = new JPanel(new BorderLayout(12, 0));
            row.setOpaque(false);
            // Starting width only; applyLocale widens all captions to the widest translated
            // caption.
            captions[i].setPreferredSize(new Dimension(96, 32));
            row.add(captions[i], BorderLayout.WEST);
            row.add(values[i], BorderLayout.CENTER);
            rows.add(row);
        }
        JPanel body = new JPanel(new BorderLayout(0, 24));
        body.setOpaque(false);
        body.add(rows, BorderLayout.NORTH);
        boundary.setRows(4);
        body.add(boundary, BorderLayout.CENTER);
        limited.setRows(3);
        body.add(limited, BorderLayout.SOUTH);
        infoPage.add(body, BorderLayout.CENTER);
        JScrollPane infoScroll = new JScrollPane(infoPage);
        infoScroll.setBorder(null);
        infoScroll.putClientProperty("front.borderless", Boolean.TRUE);
        infoScroll.getViewport().setBackground(UiTheme.CARD);
        infoScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        content.setOpaque(false);
        content.add(infoScroll, "details");
        content.add(chat, "chat");
        detail.add(content, BorderLayout.CENTER);
        emptyDetail.setOpaque(false);
        // Must stay component 0 of emptyDetail, because applyLocale fetches it with
        // getComponent(0) and casts it to JLabel.
        JLabel place = new JLabel();
        place.setName("contactSelectPrompt");
        emptyDetail.add(place, BorderLayout.NORTH);
        JPanel cards = new JPanel(new CardLayout());
        cards.setBackground(UiTheme.CARD);
        cards.setName("contactDetailCards");
        cards.add(emptyDetail, "empty");
        cards.add(detail, "detail");
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, cards);
        split.setBackground(UiTheme.CARD);
        split.setName("contactDirectorySplit");
        split.setBorder(null);
        split.setDividerSize(1);
        // The left pane gets 34% of any extra width, starting from a 300 px divider.
        split.setResizeWeight(0.34);
        split.setContinuousLayout(true);
        split.setDividerLocation(300);
        add(split, BorderLayout.CENTER);
        style(message, true);
        style(details, false);
        applyLocale();
        // By now detail sits inside cards, so clear can show the "empty" card and disable both
        // buttons.
        clear();
    }

    /**
     * Builds a read-only, transparent text area that wraps at word boundaries, so long values flow
     * over several lines instead of being cut off.
     */
    private static JTextArea value() {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setRows(1);
        area.setBorder(null);
        return area;
    }

    private static void style(JButton button, boolean primary) {
        button.setUI(new HighContrastButtonUI());
        button.putClientProperty(primary ? "front.primary" : "front.outline", true);
        button.setContentAreaFilled(true);
        button.setOpaque(false);
        button.setFocusPainted(true);
        button.setBackground(primary ? UiTheme.ACCENT : UiTheme.CARD);
        button.setForeground(primary ? Color.WHITE : UiTheme.ACCENT);
        button.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
    }

    /**
     * Needs a non-null contact. Selecting a different accountId drops back to the information
     * card, while reselecting the same account leaves an open chat visible. It does not enable the
     * message button; updateControls has to run for that.
     */
    void select(ContactDirectoryModel.Contact contact, String tenantName) {
        boolean sameContact = selected != null
                && selected.accountId().equals(contact.accountId());
        selected = contact;
        company = tenantName;
        name.setText(contact.name());
        name.setToolTipText(contact.name());
        name.getAccessibleContext().setAccessibleName(contact.name());
        avatar.setIcon(new ProfileAvatar(contact.name(), contact.email(), 64));
        values[0].setText(contact.name());
        values[1].setText(contact.email());
        values[2].setText(tenantName);
        values[3].setText(ContactDirectoryText.role(language.get(), contact.role()));
        ((CardLayout) detail.getParent().getLayout()).show(detail.getParent(), "detail");
        if (!sameContact) showConversation(false);
        // Rebuilds the summary line and the name font for the new text.
        applyLocale();
    }

    /**
     * Resets only the selection. The load flags and counts are left as they are; reset covers
     * those.
     */
    void clear() {
        selected = null;
        company = "";
        name.setText("");
        summary.setText("");
        avatar.setIcon(null);
        for (JTextArea value : values) value.setText("");
        // The guard skips the card switch when detail is not attached to a parent.
        if (detail.getParent() != null) ((CardLayout) detail.getParent()
                .getLayout()).show(detail.getParent(), "empty");
        message.setEnabled(false);
        details.setEnabled(false);
        showConversation(false);
    }

    void reset() {
        clear();
        loaded = false;
        hasMore = false;
        unavailable = false;
        setCount(0, 0);
    }

    /**
     * Example: setCount(0, 0) with unavailable set shows the UNAVAILABLE text on the "empty" list
     * card and hides the count.
     */
    void failed() {
        clear();
        loaded = true;
        unavailable = true;
        hasMore = false;
        applyLocale();
        setCount(0, 0);
    }

    /**
     * Leaves the counts untouched, so the caller follows up with setCount.
     */
    void loaded(boolean next) {
        loaded = true;
        unavailable = false;
        hasMore = next;
        limited.setVisible(next);
        applyLocale();
    }

    /**
     * The parameter loaded shadows the field, hence this.loaded. Examples with loaded true: (3,
     * 25) shows "3 shown • 25 contacts" on the list card; (0, 25) shows NO_RESULTS on the empty
     * card; (0, 0) shows EMPTY.
     */
    void setCount(int visible, int loaded) {
        shown = visible;
        total = loaded;
        count.setText(text(ContactDirectoryText.Key.COUNT, shown, total));
        count.setVisible(this.loaded && !unavailable);
        empty.setText(text(unavailable ? ContactDirectoryText.Key.UNAVAILABLE
                : total == 0 ? ContactDirectoryText.Key.EMPTY
                : ContactDirectoryText.Key.NO_RESULTS));
        ((CardLayout) listContent.getLayout()).show(
                listContent, shown <= 0 && this.loaded ? "empty" : "list");
    }

    void showConversation(boolean chatVisible) {
        ((CardLayout) content.getLayout()).show(content, chatVisible ? "chat" : "details");
        // The details button is visible only while the chat is showing, as the way back.
        details.setVisible(chatVisible);
    }

    void updateControls(boolean loading, boolean switching, boolean transportReady) {
        // Sending needs a selection, no load or switch in progress, and a ready transport. Details
        // depends only on loading.
        message.setEnabled(selected != null && !loading && !switching && transportReady);
        details.setEnabled(!loading);
        UiTheme.polish(message);
        UiTheme.polish(details);
    }

    /**
     * Rewrites every localized string, then reapplies fonts and sizes. Call it after the language
     * supplier changes.
     */
    void applyLocale() {
        information.setText(text(ContactDirectoryText.Key.INFORMATION));
        ContactDirectoryText.Key[] keys = {
                ContactDirectoryText.Key.NAME,
                ContactDirectoryText.Key.EMAIL,
                ContactDirectoryText.Key.COMPANY,
                ContactDirectoryText.Key.ROLE};
        // The key order has to match the values indices set in select.
        for (int i = 0; i < keys.length; i++) {
            captions[i].setText(text(keys[i]));
            captions[i].setLabelFor(values[i]);
            values[i].getAccessibleContext().setAccessibleName(text(keys[i]));
        }
        message.setText(text(ContactDirectoryText.Key.MESSAGE));
        details.setText(text(ContactDirectoryText.Key.DETAILS));
        boundary.setText(text(ContactDirectoryText.Key.BOUNDARY));
        limited.setText(text(ContactDirectoryText.Key.LIMITED));
        limited.setVisible(hasMore);
        ((JLabel) emptyDetail.getComponent(0)).setText(text(ContactDirectoryText.Key.SELECT));
        if (selected != null) {
            summary.setText(ContactDirectoryText.role(
                    language.get(), selected.role()) + " • " + company);
            summary.setToolTipText(summary.getText());
            values[3].setText(ContactDirectoryText.role(
                    language.get(), selected.role()));
        }
        // Replays the stored counts so the count and empty texts switch language.
        setCount(shown, total);
        // This runs before the caption measurement, so widths use the applied font. The name and
        // information fonts come after it, so theirs are the last assigned.
        UiFonts.apply(this);
        // Every caption gets the widest caption's text width plus 4 px, never less than 96. For
        // example, a widest caption of 120 px gives all four 124.
        int captionWidth = 96;
        for (JLabel caption : captions) {
            captionWidth = Math.max(captionWidth, caption.getFontMetrics(
                    caption.getFont()).stringWidth(caption.getText()) + 4);
        }
        for (JLabel caption : captions) {
            caption.setPreferredSize(new Dimension(captionWidth, 32));
        }
        name.setFont(UiFonts.forText(name.getText(), Font.BOLD, 21f));
        information.setFont(UiFonts.font(Font.BOLD, 15f));
        summary.setForeground(UiTheme.MUTED);
        boundary.setForeground(UiTheme.MUTED);
        limited.setForeground(UiTheme.MUTED);
    }

    private String text(ContactDirectoryText.Key key, Object... args) {
        return ContactDirectoryText.text(language.get(), key, args);
    }

    /**
     * Moves the divider left when the right pane would be narrower than 290 px, but never below
     * 230. It never moves the divider right. Example: width 700 gives a limit of 410, so a divider
     * at 500 moves to 410. At width 400 the limit is 230, and the left floor wins.
     */
    @Override public void doLayout() {
        super.doLayout();
        int width = split.getWidth();
        if (width > 0 && split.getDividerLocation() > Math.max(230, width - 290)) {
            split.setDividerLocation(Math.max(230, width - 290));
        }
    }
}
