/*
 * Shows a list of notices as "sender · device" rows, with buttons to delete the selected notice,
 * clear all, review invitations and close. Delete and clear never change the list themselves; they
 * pass notice ids to the dismiss callback, and the rows change only when setNotices is called.
 * setBusy locks the controls while work is in progress, failure swaps in an error message, and
 * setLanguage rewrites every label through NotificationInboxText.
 */
package com.dratara.controller;

import com.dratara.p2p.NotificationInboxText;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

final class NotificationInboxPanel extends JPanel {
    /**
     * Only id is sent to the dismiss callback; sender and device are just for display.
     */
    record Notice(String id, String sender, String device) {}

    private final DefaultListModel<Notice> rows = new DefaultListModel<>();
    private final JList<Notice> list = new JList<>(rows);
    private final JTextArea description = new JTextArea();
    private final JButton delete = new JButton();
    private final JButton clear = new JButton();
    private final JButton review = new JButton();
    private final JButton close = new JButton();
    private final Consumer<List<String>> dismiss;
    private String language;

    NotificationInboxPanel(String language, List<Notice> initial, Consumer<List<String>> dismiss,
                           Runnable onReview, Runnable onClose) {
        super(new BorderLayout(10, 10));
        this.language = language;
        this.dismiss = dismiss;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        description.setEditable(false); description.setLineWrap(true);
        description.setWrapStyleWord(true); description.setOpaque(false);
        description.setFocusable(false); description.setRows(4); add(description, BorderLayout.NORTH);
        list.setName("notificationRows"); list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer builds a new label for each cell, and disables HTML so that sender and
        // device text starting with "<html>" is shown as plain text rather than rendered as
        // markup.
        list.setCellRenderer((source, value, index, selected, focus) -> {
            JLabel label = new JLabel(value.sender() + " · " + value.device());
            label.putClientProperty("html.disable", Boolean.TRUE); label.setOpaque(true);
            label.setBackground(selected ? UiTheme.SURFACE : UiTheme.CARD);
            label.setForeground(UiTheme.INK); label.setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 8));
            return label;
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // These fixed names let the controls be found by component name.
        delete.setName("deleteNotification"); clear.setName("clearNotifications");
        review.setName("reviewInvitations"); close.setName("closeNotificationInbox");
        // Buttons appear in this order, right-aligned: review, delete, clear, close.
        for (JButton button : new JButton[]{review, delete, clear, close}) {
            button.setUI(new HighContrastButtonUI()); actions.add(button);
        }
        add(actions, BorderLayout.SOUTH);
        delete.addActionListener(event -> {
            Notice selected = list.getSelectedValue();
            // With no selection nothing is dismissed; a one-element id list is sent otherwise.
            if (selected != null) dismiss.accept(List.of(selected.id()));
        });
        // This takes a snapshot of every id in the model at click time; for example, three rows
        // send three ids in display order.
        clear.addActionListener(event -> dismiss.accept(Collections.list(rows.elements()).stream()
                .map(Notice::id).toList()));
        review.addActionListener(event -> onReview.run());
        close.addActionListener(event -> onClose.run());
        // The list's enabled state is checked so that a selection change while busy cannot
        // re-enable delete.
        list.addListSelectionListener(event -> delete.setEnabled(list.isEnabled() && list.getSelectedValue() != null));
        // setNotices already calls setLanguage with the same language, so the second call only
        // repeats the label update.
        setNotices(initial); setLanguage(language);
    }

    void setNotices(List<Notice> values) {
        rows.clear(); for (Notice value : values) rows.addElement(value);
        // Selecting the first row makes delete usable at once, and the setLanguage call refreshes
        // the description so the empty-inbox line matches the new contents.
        if (!rows.isEmpty()) list.setSelectedIndex(0); setBusy(false); setLanguage(language);
    }
    void setBusy(boolean busy) {
        // While busy, every control except close is disabled; clear also stays disabled whenever
        // the list is empty.
        list.setEnabled(!busy); delete.setEnabled(!busy && list.getSelectedValue() != null);
        clear.setEnabled(!busy && !rows.isEmpty()); review.setEnabled(!busy);
    }
    /**
     * The failure text lasts only until the next setLanguage or setNotices call, which rebuilds
     * the default description.
     */
    void failure() { setBusy(false); description.setText(text(NotificationInboxText.Key.FAILED) + "\n\n"
            + text(NotificationInboxText.Key.DISCLOSURE)); }
    void setLanguage(String value) {
        language = value;
        delete.setText(text(NotificationInboxText.Key.DELETE));
        clear.setText(text(NotificationInboxText.Key.CLEAR));
        review.setText(text(NotificationInboxText.Key.REVIEW));
        close.setText(text(NotificationInboxText.Key.CLOSE));
        // An empty list gives "EMPTY text, blank line, DISCLOSURE text"; a non-empty list shows
        // only the disclosure.
        description.setText((rows.isEmpty() ? text(NotificationInboxText.Key.EMPTY) + "\n\n" : "")
                + text(NotificationInboxText.Key.DISCLOSURE));
        UiFonts.apply(this);
    }
    private String text(NotificationInboxText.Key key) { return NotificationInboxText.text(language, key); }
}
