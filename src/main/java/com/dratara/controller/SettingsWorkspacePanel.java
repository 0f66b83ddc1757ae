/*
 * Settings screen with two pages in a CardLayout: a grid of overview cards, and a detail page that
 * shows one card with its advanced panel. showSection rebuilds both surfaces, moving the chosen
 * card from the grid to the detail page and showing its extra controls. Layout is width-driven:
 * the height helper asks Measured components, text areas and stack panels for their height at a
 * given width, and wrappedLines gives labels that break text into lines. Labels, card titles and
 * toggle rows are kept in registries so setLanguage can re-text them later.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import javax.swing.plaf.basic.BasicLabelUI;

/** Stable two-level Settings shell: clickable overview cards and explicit back navigation. */
final class SettingsWorkspacePanel extends JPanel {
    /**
     * Overview surface lays cards out in columns; the detail surface stacks the single selected
     * card at full width.
     */
    private final Surface overview = new Surface(true);
    private final Surface detail = new Surface(false);
    private final JPanel sections = new JPanel(new CardLayout());
    /**
     * Insertion order fixes card order in the grid, because showSection re-adds cards by iterating
     * this map.
     */
    private final Map<String, SettingCard> cards = new LinkedHashMap<>();
    /**
     * Labels made by copy(), keyed to their text key so setLanguage can replace their text.
     */
    private final Map<WrapLabel, SettingsWorkspaceText.Key> localized = new LinkedHashMap<>();
    private final List<ToggleRow> toggles = new ArrayList<>();
    private final JButton back = new JButton();
    private final JScrollPane overviewScroll;
    private final JScrollPane detailScroll;
    private Locale locale = Locale.ENGLISH;
    private String selected = "general";

    SettingsWorkspacePanel() {
        super(new BorderLayout(0, 12));
        setOpaque(false);
        setName("settingsWorkspace");
        sections.setOpaque(false);
        sections.setName("settingsSections");
        // Shares the naming pattern of the cards' manage buttons, and like them leads to a
        // section, here the overview.
        back.setName("settingsSection-general");
        buttonStyle(back);
        back.addActionListener(ignored -> showSection("general"));
        // Escape returns to the overview whenever focus is inside this panel.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "settings.overview");
        getActionMap().put("settings.overview", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showSection("general");
            }
        });
        JPanel navigation = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navigation.setOpaque(false);
        navigation.add(back);
        back.setVisible(false);
        // Navigation row starts hidden because the overview is shown first; showSection toggles it
        // with the back button.
        navigation.setVisible(false);
        add(navigation, BorderLayout.NORTH);
        overviewScroll = scroll(overview, "settingsOverviewScroll");
        detailScroll = scroll(detail, "settingsDetailScroll");
        sections.add(overviewScroll, "overview");
        sections.add(detailScroll, "detail");
        add(sections, BorderLayout.CENTER);
        // Applies texts for the initial locale to the back button and to any registered entries.
        setLanguage(Locale.ENGLISH);
    }

    /**
     * Ids must be unique because they key the card map and the component names; a repeat throws
     * before any state changes.
     */
    void addCard(String id, SettingsWorkspaceText.Key title, JPanel summary, JPanel details) {
        if (cards.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate Settings card");
        }
        SettingCard card = new SettingCard(id, title, summary, details);
        cards.put(id, card);
        overview.add(card);
        overview.revalidate();
    }

    /**
     * The id "general" means the overview page; any other id must name an added card or the call
     * throws.
     */
    void showSection(String id) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Settings navigation requires EDT");
        }
        if (!id.equals("general") && !cards.containsKey(id)) {
            throw new IllegalArgumentException("Unknown Settings section");
        }
        // Both surfaces are emptied, then every card is put back in the grid in summary mode, so
        // leaving a detail view restores the full grid.
        overview.removeAll();
        detail.removeAll();
        for (SettingCard card : cards.values()) {
            card.setDetails(false);
            overview.add(card);
        }
        selected = id;
        if (!id.equals("general")) {
            SettingCard card = cards.get(id);
            // Removed from the grid before adding to detail, so the selected card lives only on
            // the detail surface.
            overview.remove(card);
            card.setDetails(true);
            detail.add(card);
        }
        back.setVisible(!id.equals("general"));
        // The navigation row is the back button's parent; hiding it too keeps its height out of
        // the BorderLayout on the overview.
        back.getParent().setVisible(!id.equals("general"));
        ((CardLayout) sections.getLayout()).show(sections, id.equals("general") ? "overview" : "detail");
        (id.equals("general") ? overviewScroll : detailScroll).getViewport().setViewPosition(new Point());
        revalidate();
        repaint();
    }

    /**
     * Re-texts registered labels, card titles, manage buttons, the back button and toggle rows for
     * the new locale, then relayouts since wrapped heights may change.
     */
    void setLanguage(Locale updated) {
        locale = updated;
        localized.forEach((label, key) -> label.setText(SettingsWorkspaceText.text(locale, key)));
        for (SettingCard card : cards.values()) {
            card.title.setText(SettingsWorkspaceText.text(locale, card.titleKey));
            card.manage.setText(SettingsWorkspaceText.text(locale, SettingsWorkspaceText.Key.MANAGE));
            // The accessible name joins the button text and the card title with a colon, so screen
            // readers can tell the manage buttons apart.
            card.manage.getAccessibleContext().setAccessibleName(card.manage.getText() + ": " + card.title.getText());
        }
        back.setText(SettingsWorkspaceText.text(locale, SettingsWorkspaceText.Key.OVERVIEW));
        toggles.forEach(ToggleRow::refresh);
        revalidate();
        repaint();
    }

    /**
     * Muted 13-point wrapping label whose text follows later language changes.
     */
    WrapLabel copy(SettingsWorkspaceText.Key key) {
        WrapLabel label = new WrapLabel(SettingsWorkspaceText.text(locale, key), 13, false);
        label.setForeground(UiTheme.MUTED);
        localized.put(label, key);
        return label;
    }

    /**
     * Registers the row so its supplier-driven text is refreshed on a language change.
     */
    ToggleRow toggle(JCheckBox checkbox, Supplier<String> text) {
        ToggleRow row = new ToggleRow(checkbox, text);
        toggles.add(row);
        return row;
    }

    /**
     * Vertical stack panel whose height the height helper computes for a given width.
     */
    static JPanel stack() {
        JPanel panel = new JPanel(new StackLayout());
        panel.setOpaque(false);
        return panel;
    }

    static JPanel row(Component component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    static JPanel wrappedIdentity(javax.swing.JLabel label) {
        return new WrappedIdentity(label);
    }

    /**
     * Replaces the look-and-feel UI and sets accent text, padding and a hand cursor; content is
     * filled though the button is marked non-opaque.
     */
    static void buttonStyle(JButton button) {
        button.setUI(new HighContrastButtonUI());
        button.setBackground(UiTheme.SURFACE);
        button.setForeground(UiTheme.ACCENT);
        button.setContentAreaFilled(true);
        button.setOpaque(false);
        button.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Horizontal scrolling is turned off; the surface tracks viewport width, so content wraps
     * instead.
     */
    private static JScrollPane scroll(Surface surface, String name) {
        JScrollPane scroll = new JScrollPane(surface);
        scroll.setName(name);
        scroll.putClientProperty("front.borderless", Boolean.TRUE);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        return scroll;
    }

    /**
     * Card with a null layout: title, summary body, an optional advanced panel shown only in
     * detail mode, and a manage button shown only in summary mode.
     */
    private final class SettingCard extends JPanel implements Measured {
        final SettingsWorkspaceText.Key titleKey;
        final WrapLabel title;
        final JPanel body;
        final JPanel advanced;
        final JButton manage = new JButton();
        boolean details;

        SettingCard(String id, SettingsWorkspaceText.Key titleKey, JPanel body, JPanel advanced) {
            super(null);
            this.titleKey = titleKey;
            this.body = body;
            this.advanced = advanced;
            setName("settingsCard-" + id);
            setBackground(UiTheme.CARD);
            setOpaque(true);
            setBorder(BorderFactory.createLineBorder(UiTheme.BORDER));
            title = new WrapLabel(SettingsWorkspaceText.text(locale, titleKey), 18, true);
            title.setForeground(UiTheme.INK);
            title.setName("settingsHeading-" + id);
            manage.setName("settingsSection-" + id);
            buttonStyle(manage);
            manage.setText(SettingsWorkspaceText.text(locale, SettingsWorkspaceText.Key.MANAGE));
            // Clicking manage opens this card's detail page.
            manage.addActionListener(ignored -> showSection(id));
            add(title);
            add(body);
            if (advanced != null) {
                add(advanced);
                // Advanced controls start hidden; setDetails shows them only on the detail page.
                advanced.setVisible(false);
            }
            add(manage);
        }

        void setDetails(boolean enabled) {
            details = enabled;
            if (advanced != null) {
                advanced.setVisible(enabled);
            }
            manage.setVisible(!enabled);
        }

        /**
         * Must match doLayout's arithmetic: 18 inset, title, 14 gap, body, then 18 plus advanced
         * in detail mode or 12 plus the button in summary mode, then 18. Width 300 gives inner
         * 264.
         */
        @Override
        public int preferredHeight(int width) {
            int inner = Math.max(80, width - 36);
            return 18 + title.preferredHeight(inner) + 14 + height(body, inner)
                    + (details && advanced != null ? 18 + height(advanced, inner) : 0)
                    + (!details ? 12 + manage.getPreferredSize().height : 0) + 18;
        }

        @Override
        public Dimension getPreferredSize() {
            // Before the first layout the width is 0, so height is estimated at a width of 300.
            return new Dimension(300, preferredHeight(getWidth() > 0 ? getWidth() : 300));
        }

        @Override
        public void doLayout() {
            int inset = 18;
            // Inner width floors at 0 here but at 80 in preferredHeight, so very narrow cards are
            // measured wider than they are laid out.
            int inner = Math.max(0, getWidth() - inset * 2);
            int y = inset;
            int titleHeight = title.preferredHeight(inner);
            title.setBounds(inset, y, inner, titleHeight);
            y += titleHeight + 14;
            int summaryHeight = height(body, inner);
            body.setBounds(inset, y, inner, summaryHeight);
            y += summaryHeight;
            if (advanced != null && details) {
                y += 18;
                int height = height(advanced, inner);
                advanced.setBounds(inset, y, inner, height);
                y += height;
            }
            if (!details) {
                y += 12;
                int height = manage.getPreferredSize().height;
                // Manage button keeps its preferred width, clipped to the inner width.
                manage.setBounds(inset, y, Math.min(inner, manage.getPreferredSize().width), height);
            }
        }
    }

    /**
     * Width-to-height contract that the height helper checks before falling back to preferred
     * size.
     */
    private interface Measured {
        int preferredHeight(int width);
    }

    /**
     * Label wrapper that paints the label's text wrapped to its width with HTML rendering
     * disabled, and reports a height of line count times line height.
     */
    private static final class WrappedIdentity extends JPanel implements Measured {
        final javax.swing.JLabel value;

        WrappedIdentity(javax.swing.JLabel value) {
            super(new BorderLayout());
            setOpaque(false);
            this.value = value;
            add(value, BorderLayout.CENTER);
            value.putClientProperty("html.disable", true);
            value.setUI(new BasicLabelUI() {
                @Override
                public void paint(Graphics graphics, JComponent component) {
                    paintLines(graphics, (javax.swing.JLabel) component);
                }
            });
        }

        @Override
        public int preferredHeight(int width) {
            return wrappedLines(value.getText(), value.getFontMetrics(value.getFont()), Math.max(1, width)).size()
                    * value.getFontMetrics(value.getFont()).getHeight();
        }
    }

    /**
     * Picks a height for the given width: Measured components compute it themselves, text areas
     * are first sized to the width with a tall height so their preferred height follows it, stack
     * panels are summed, others use preferred height.
     */
    private static int height(Component component, int width) {
        if (component instanceof Measured measured) {
            return measured.preferredHeight(width);
        }
        if (component instanceof JTextArea area) {
            area.setSize(Math.max(1, width), 10000);
            return Math.max(area.getFontMetrics(area.getFont()).getHeight(), area.getPreferredSize().height);
        }
        if (component instanceof JPanel panel && panel.getLayout() instanceof StackLayout stack) {
            return stack.height(panel, width);
        }
        return component.getPreferredSize().height;
    }

    /**
     * Row with a wrapped label on the left and a checkbox, painted as a 46x28 toggle, pinned to
     * the right edge.
     */
    static final class ToggleRow extends JPanel implements Measured {
        private static final int TOGGLE_W = 46;
        private static final int TOGGLE_H = 28;
        final JCheckBox control;
        final WrapLabel label = new WrapLabel("", 14, false);
        final Supplier<String> text;

        ToggleRow(JCheckBox checkbox, Supplier<String> text) {
            super(null);
            setOpaque(false);
            this.control = checkbox;
            this.text = text;
            checkbox.setUI(new BasicCheckBoxUI() {
                // Fixed preferred size so the toggle never grows with its text.
                @Override public Dimension getPreferredSize(final JComponent c) {
                    return new Dimension(TOGGLE_W, TOGGLE_H);
                }

                @Override public void paint(final Graphics g, final JComponent c) {
                    // Icon drawn vertically centered: a 36-pixel-tall checkbox gives y = (36 - 28)
                    // / 2 = 4.
                    new WorkspaceToggleIcon().paintIcon(c, g, 0,
                            Math.max(0, (c.getHeight() - TOGGLE_H) / 2));
                }
            });
            checkbox.setOpaque(false);
            checkbox.setBorder(null);
            checkbox.setFocusable(true);
            label.setLabelFor(checkbox);
            label.setName(checkbox.getName() == null ? "settingsToggleLabel"
                    : checkbox.getName() + "-label");
            add(label);
            add(checkbox);
            refresh();
        }

        /**
         * Pulls fresh text from the supplier (null shows as empty), mirrors it as the checkbox's
         * accessible name, and mutes the label when the checkbox is disabled.
         */
        void refresh() {
            String value = text.get();
            label.setText(value == null ? "" : value);
            control.getAccessibleContext().setAccessibleName(label.getText());
            label.setForeground(control.isEnabled() ? UiTheme.INK : UiTheme.MUTED);
        }

        @Override
        public int preferredHeight(int width) {
            // 60 pixels are kept for the 46-pixel toggle plus spacing; width 300 leaves 240 for
            // the label, and the row is the taller of toggle and label plus 8.
            int labelWidth = Math.max(1, width - 60);
            return Math.max(TOGGLE_H, label.preferredHeight(labelWidth)) + 8;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(230, preferredHeight(getWidth() > 0 ? getWidth() : 230));
        }

        @Override
        public void doLayout() {
            // Text and enabled color are refreshed on every layout, so supplier changes appear
            // after revalidation without an explicit refresh.
            refresh();
            int rowHeight = getHeight();
            label.setBounds(0, 0, Math.max(0, getWidth() - 60), Math.max(0, rowHeight - 8));
            control.setBounds(Math.max(0, getWidth() - TOGGLE_W), 0, TOGGLE_W,
                    Math.max(TOGGLE_H, rowHeight - 8));
        }
    }

    /**
     * Label that paints its own text wrapped to its width and reports a matching width-dependent
     * height.
     */
    static final class WrapLabel extends JLabel implements Measured {
        WrapLabel(String text, int size, boolean bold) {
            super(text);
            setFont(UiFonts.font(bold ? Font.BOLD : Font.PLAIN, size));
            putClientProperty("html.disable", true);
        }

        @Override
        public int preferredHeight(int width) {
            return lines(Math.max(1, width)).size() * getFontMetrics(getFont()).getHeight();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(230, preferredHeight(getWidth() > 0 ? getWidth() : 230));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            paintLines(graphics, this);
        }

        private List<String> lines(int width) {
            return wrappedLines(getText(), getFontMetrics(getFont()), width);
        }
    }

    /**
     * Paints each wrapped line from the top-left, one font height apart, ignoring the label's
     * alignment and icon; the graphics copy is disposed in finally.
     */
    private static void paintLines(Graphics graphics, javax.swing.JLabel label) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setFont(label.getFont());
            g.setColor(label.getForeground());
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            FontMetrics metrics = g.getFontMetrics();
            int y = metrics.getAscent();
            for (String line : wrappedLines(label.getText(), metrics, Math.max(1, label.getWidth()))) {
                g.drawString(line, 0, y);
                y += metrics.getHeight();
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Greedy wrapping by pixel width. Null or empty text yields one empty line and blank
     * paragraphs keep their lines, so a height is never zero. Each line takes at least one code
     * point, so a glyph wider than the width still advances.
     */
    private static List<String> wrappedLines(String value, FontMetrics metrics, int width) {
        String source = value == null ? "" : value;
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so text ending in a line break gets a
        // final blank line.
        for (String paragraph : source.split("\\R", -1)) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            int start = 0;
            while (start < paragraph.length()) {
                int end = start;
                int lastSpace = -1;
                while (end < paragraph.length()) {
                    int next = end + Character.charCount(paragraph.codePointAt(end));
                    // Stops at the first code point that would overflow; for "ab cd" where "ab c"
                    // overflows, end stops at 3.
                    if (end > start && metrics.stringWidth(paragraph.substring(start, next)) > width) {
                        break;
                    }
                    if (Character.isWhitespace(paragraph.codePointAt(end))) {
                        lastSpace = end;
                    }
                    end = next;
                }
                // Breaks at the last whitespace after the line start when the text continues, so
                // "ab cd" wraps to "ab" and "cd"; without such whitespace the word is split
                // mid-word.
                if (end < paragraph.length() && lastSpace > start) {
                    end = lastSpace;
                }
                lines.add(paragraph.substring(start, end).stripTrailing());
                start = end;
                // Skips whitespace at the next line's start so wrapped lines never begin with
                // spaces.
                while (start < paragraph.length() && Character.isWhitespace(paragraph.codePointAt(start))) {
                    start += Character.charCount(paragraph.codePointAt(start));
                }
            }
        }
        return lines;
    }

    /**
     * Stacks visible children top to bottom at full inner width with a 10-pixel gap, each child as
     * tall as the height helper says for that width.
     */
    private static final class StackLayout implements LayoutManager2 {
        @Override
        public void addLayoutComponent(Component component, Object constraints) {
        }

        @Override
        public void addLayoutComponent(String name, Component component) {
        }

        @Override
        public void removeLayoutComponent(Component component) {
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
            int y = insets.top;
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    int height = SettingsWorkspacePanel.height(component, width);
                    component.setBounds(insets.left, y, width, height);
                    y += height + 10;
                }
            }
        }

        /**
         * Must agree with layoutContainer: visible children 20, 30 and 40 high with no insets give
         * 90 + 2 * 10 = 110.
         */
        int height(Container parent, int requestedWidth) {
            Insets insets = parent.getInsets();
            int width = Math.max(1, requestedWidth - insets.left - insets.right);
            int height = insets.top + insets.bottom;
            int visible = 0;
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    height += SettingsWorkspacePanel.height(component, width);
                    visible++;
                }
            }
            return height + Math.max(0, visible - 1) * 10;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // Uses a width of 300 until the panel has been sized.
            return new Dimension(300, height(parent, parent.getWidth() > 0 ? parent.getWidth() : 300));
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(100, height(parent, 100));
        }

        @Override
        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0f;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0f;
        }

        @Override
        public void invalidateLayout(Container target) {
        }
    }

    /**
     * Scrollable surface with a null layout that places cards itself: a column grid for the
     * overview, a single column for the detail page.
     */
    private static final class Surface extends JPanel implements Scrollable {
        final boolean overview;

        Surface(boolean overview) {
            super(null);
            this.overview = overview;
            setOpaque(false);
            setName(overview ? "settingsOverview" : "settingsDetail");
        }

        /**
         * Viewport width wins once known; before that the panel's own width, and 950 when both are
         * still 0.
         */
        private int width() {
            if (getParent() instanceof JViewport viewport && viewport.getWidth() > 0) {
                return viewport.getWidth();
            }
            return getWidth() > 0 ? getWidth() : 950;
        }

        /**
         * Computes the total height, and sets card bounds only when update is true, so sizing and
         * layout share one algorithm.
         */
        private int positionCards(boolean update) {
            int width = Math.max(100, width());
            int gap = 16;
            int y = 0;
            Component[] children = getComponents();
            if (!overview) {
                for (Component child : children) {
                    int height = height(child, width);
                    if (update) {
                        child.setBounds(0, y, width, height);
                    }
                    y += height + gap;
                }
                return Math.max(0, y - gap);
            }
            for (int i = 0; i < children.length;) {
                // From 840 pixels wide, the first row holds 2 cards and later rows 3; from 570
                // every row holds 2; below that 1. At 900 the first columns are (900 - 16) / 2 =
                // 442 wide.
                int columns = width >= 840 ? (i == 0 ? 2 : 3) : width >= 570 ? 2 : 1;
                // A final row with fewer cards than columns spreads them across the full width.
                columns = Math.min(columns, children.length - i);
                int column = (width - gap * (columns - 1)) / columns;
                int rowHeight = 0;
                for (int j = 0; j < columns; j++) {
                    // Cards in a row share the tallest card's height so their edges line up.
                    rowHeight = Math.max(rowHeight, height(children[i + j], column));
                }
                for (int j = 0; j < columns; j++) {
                    if (update) {
                        children[i + j].setBounds(j * (column + gap), y,
                                j == columns - 1 ? width - j * (column + gap) : column, rowHeight);
                    }
                }
                y += rowHeight + gap;
                i += columns;
            }
            // Drops the gap added after the final row.
            return Math.max(0, y - gap);
        }

        @Override
        public void doLayout() {
            positionCards(true);
        }

        @Override
        public Dimension getPreferredSize() {
            int width = width();
            return new Dimension(width, positionCards(false));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(950, 580);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step scrolls the visible height less 30 pixels so some content stays in view,
            // and at least 20.
            return Math.max(20, visibleRect.height - 30);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Stretches to the viewport only when the content fits, so a short page fills the view
            // and a long one scrolls.
            return getParent() instanceof JViewport viewport && positionCards(false) <= viewport.getHeight();
        }
    }
}
