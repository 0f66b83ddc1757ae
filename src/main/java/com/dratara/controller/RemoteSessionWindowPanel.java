/*
 * A Swing panel that holds the session controls and the file controls in a CardLayout keyed by
 * page name. It shows one page at a time, starts on the session page and remembers which page is
 * showing.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/// Present one page at a time: the session controls or the file controls.
final class RemoteSessionWindowPanel extends JPanel {

    enum Page { SESSION, TRANSFERS }

    private final CardLayout layout = new CardLayout();
    private final JPanel cards = new JPanel(layout);
    private Page current = Page.SESSION;

    RemoteSessionWindowPanel(JPanel sessionControls, JPanel fileControls) {
        super(new BorderLayout());
        Objects.requireNonNull(sessionControls, "original session controls");
        Objects.requireNonNull(fileControls, "original session file controls");
        // The two pages must be separate panel objects.
        if (sessionControls == fileControls)
            throw new IllegalArgumentException("Session and file controls must be distinct");
        setName("remoteSessionWindowContent");
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setBackground(UiTheme.BACKGROUND);
        // Transparent so the themed background of the outer panel shows through.
        cards.setOpaque(false);
        // Card names are the enum constant names, which show uses to switch pages.
        cards.add(sessionControls, Page.SESSION.name());
        cards.add(fileControls, Page.TRANSFERS.name());
        add(cards, BorderLayout.CENTER);
        show(Page.SESSION);
    }

    void show(Page page) {
        // A null page throws before anything changes; otherwise the remembered page is updated
        // before the switch.
        current = Objects.requireNonNull(page, "session window page");
        layout.show(cards, page.name());
    }

    Page currentPage() { return current; }
}
