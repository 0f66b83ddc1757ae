/*
 * Lays out a card with a scrolling body, an optional footer notice and one to four decision
 * buttons pinned under it. DecisionLayout first works out the footer height for the current width
 * and gives the rest of the height to the scroll pane. The buttons share the width equally, or
 * stack at full width when the widest one, repeated for each button with gaps, would not fit.
 * Wrapped content is measured by sizing it to a target width and laying it out several times,
 * after which every bound is restored. BodyView follows the viewport width, so the body wraps and
 * only scrolls vertically.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.UIManager;

/**
 * Panel whose scrollable body owns vertical overflow while the decision buttons stay pinned
 * below it, either side by side with equal widths or stacked.
 */
final class ResponsiveDecisionPanel extends JPanel {
    /**
     * GAP separates the body, notice, actions and each button; PREFERRED_WIDTH is used until the
     * panel has a real width.
     */
    private static final int GAP = 12, PREFERRED_WIDTH = 500;
    final JScrollPane bodyScroll;
    private final BodyView bodyView;
    private final JComponent footerNotice;
    private final List<JButton> decisions;
    /**
     * No layout manager: DecisionLayout.layoutContainer sets each button's bounds directly.
     */
    private final JPanel actions = new JPanel(null);

    ResponsiveDecisionPanel(JComponent body, JComponent footerNotice, List<JButton> decisions) {
        Objects.requireNonNull(body, "body");
        this.footerNotice = footerNotice;
        this.decisions = List.copyOf(Objects.requireNonNull(decisions, "decisions"));
        // Requires one to four buttons; distinct uses JButton equals, which is identity, so the
        // same button instance passed twice is rejected.
        if (this.decisions.isEmpty() || this.decisions.size() > 4
                || this.decisions.stream().distinct().count() != this.decisions.size())
            throw new IllegalArgumentException("Invalid decision controls");
        setName("responsiveDecisionPanel");
        setBackground(UiTheme.CARD);
        setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        bodyView = new BodyView(body);
        bodyScroll = new JScrollPane(bodyView, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        bodyScroll.setName("responsiveDecisionBodyScroll");
        bodyScroll.putClientProperty("front.borderless", Boolean.TRUE);
        bodyScroll.getViewport().setBackground(UiTheme.CARD);
        bodyScroll.getVerticalScrollBar().setUnitIncrement(20);
        actions.setName("responsiveDecisionActions");
        actions.setOpaque(false);
        // List order is the order the buttons appear in, left to right or top to bottom.
        for (JButton decision : this.decisions) actions.add(decision);
        setLayout(new DecisionLayout());
        add(bodyScroll);
        if (footerNotice != null) add(footerNotice);
        add(actions);
        UiFonts.apply(this);
        UiTheme.polish(this);
        // Runs last, so it measures whatever font the calls above leave on each field.
        fitEditorHeights(body);
    }

    static JButton decisionButton(String language, boolean defaultDecision) {
        // Any tag starting with zh is mapped to simplified Chinese; other tags are parsed as BCP
        // 47 language tags.
        Locale locale = language.startsWith("zh") ? Locale.SIMPLIFIED_CHINESE : Locale.forLanguageTag(language);
        String key = defaultDecision ? "OptionPane.okButtonText" : "OptionPane.cancelButtonText";
        String text = UIManager.getString(key, locale);
        JButton button = new JButton(text == null || text.isBlank()
                ? defaultDecision ? "OK" : "Cancel" : text);
        button.putClientProperty(defaultDecision ? "front.primary" : "front.outline", Boolean.TRUE);
        button.setUI(new HighContrastButtonUI());
        button.setContentAreaFilled(true);
        button.setOpaque(false);
        button.setBorder(BorderFactory.createEmptyBorder(11, 16, 11, 16));
        button.setFocusPainted(true);
        return button;
    }

    /** Supplies real rows when large fonts make field controls taller than their native preferences. */
    private static void fitEditorHeights(Component component) {
        if (component instanceof JTextField field) {
            Dimension preferred = field.getPreferredSize();
            Insets insets = field.getInsets();
            // Example: a font height of 17 and insets of 3 and 3 need 17+3+3+2 = 25, so a
            // preferred height of 22 is raised to 25, while the width stays the same.
            int needed = field.getFontMetrics(field.getFont()).getHeight() + insets.top + insets.bottom + 2;
            field.setPreferredSize(new Dimension(preferred.width, Math.max(preferred.height, needed)));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) fitEditorHeights(child);
        }
    }

    private int noticeHeight(int width) {
        return footerNotice == null ? 0
                : measuredHeight(footerNotice, width);
    }

    private boolean stacked(int width) {
        int widestButton = 0;
        for (JButton decision : decisions) widestButton = Math.max(widestButton, decision.getPreferredSize().width);
        // Long arithmetic keeps a large preferred width from overflowing. Example: widest button
        // 150, three buttons, two gaps of 12 gives 474, which is more than a width of 464, so the
        // buttons stack.
        return (long) widestButton * decisions.size() + (long) GAP * (decisions.size() - 1) > width;
    }

    private int actionHeight(int width) {
        int height = 0;
        // Stacked heights add up, side-by-side heights take the tallest; two 40-pixel buttons give
        // 40+12+40 = 92 stacked or 40 side by side.
        for (JButton decision : decisions)
            height = stacked(width) ? height + decision.getPreferredSize().height
                    : Math.max(height, decision.getPreferredSize().height);
        return height + (stacked(width) ? GAP * (decisions.size() - 1) : 0);
    }

    private int footerHeight(int width) {
        // The notice also takes one GAP between itself and the buttons.
        return actionHeight(width) + (footerNotice == null ? 0 : noticeHeight(width) + GAP);
    }

    private final class DecisionLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component component) { }

        public void removeLayoutComponent(Component component) { }

        public Dimension preferredLayoutSize(Container parent) {
            Insets insets = getInsets();
            int width = getWidth() > 0 ? getWidth() : PREFERRED_WIDTH;
            int content = Math.max(1, width - insets.left - insets.right);
            // The body's share of the preferred height is capped at 360 pixels, so longer content
            // scrolls; it is measured 20 pixels narrower than the content width.
            int body = Math.min(360, measuredHeight(bodyView.body, content - 20));
            return new Dimension(width, insets.top + body + GAP + footerHeight(content) + insets.bottom);
        }

        public Dimension minimumLayoutSize(Container parent) {
            Insets insets = getInsets();
            int content = Math.max(1, (getWidth() > 0 ? getWidth() : 320) - insets.left - insets.right);
            // Minimum keeps 40 pixels of body above a full footer at the current width, or at 320
            // before the panel is sized.
            return new Dimension(240, insets.top + 40 + GAP + footerHeight(content) + insets.bottom);
        }

        public void layoutContainer(Container parent) {
            Insets insets = getInsets();
            int content = Math.max(1, getWidth() - insets.left - insets.right);
            // The footer is sized first and the body takes what remains, clamped to zero on a
            // short panel.
            int footer = footerHeight(content);
            int bodyHeight = Math.max(0, getHeight() - insets.top - insets.bottom - footer - GAP);
            bodyScroll.setBounds(insets.left, insets.top, content, bodyHeight);
            int y = insets.top + bodyHeight + GAP;
            if (footerNotice != null) {
                int notice = noticeHeight(content);
                footerNotice.setBounds(insets.left, y, content, notice);
                y += notice + GAP;
            }
            actions.setBounds(insets.left, y, content, actionHeight(content));
            boolean stacked = stacked(content);
            int temporaryY = 0;
            // Example: content 464 with two buttons gives (464-12)/2 = 226 each, the second at x =
            // 238; any remainder from the division stays empty on the right.
            int width = Math.max(1, (content - (GAP * (decisions.size() - 1))) / decisions.size());
            for (int index = 0; index < decisions.size(); index++) {
                JButton decision = decisions.get(index);
                int height = decision.getPreferredSize().height;
                decision.setBounds(stacked ? 0 : index * (width + GAP), stacked ? temporaryY : 0,
                        stacked ? content : width, height);
                // Advances in both modes but is only read when stacked.
                temporaryY += height + GAP;
            }
        }
    }

    /** Measures the preferred height at the given width and restores all bounds afterwards. */
    private static int measuredHeight(JComponent component, int width) {
        IdentityHashMap<Component, Rectangle> bounds = new IdentityHashMap<>();
        snapshot(component, bounds);
        try {
            int height = Math.max(1, component.getPreferredSize().height);
            // Each pass sizes the component to the tallest height seen so far, so wrapping that
            // only shows up after a layout is picked up; the height never shrinks, and there are
            // at most six passes.
            for (int pass = 0; pass < 6; pass++) {
                component.setSize(Math.max(1, width), height);
                layout(component);
                height = Math.max(height, component.getPreferredSize().height);
            }
            return height;
        } finally {
            // Restoring every bound keeps measuring from moving the live components.
            bounds.forEach(Component::setBounds);
        }
    }

    private static void snapshot(Component component, IdentityHashMap<Component, Rectangle> bounds) {
        bounds.put(component, component.getBounds());
        if (component instanceof Container container)
            for (Component child : container.getComponents()) snapshot(child, bounds);
    }

    private static void layout(Container container) {
        // Invalidating first makes LayoutManager2 implementations drop cached sizes before the new
        // width is applied.
        if (container.getLayout() instanceof LayoutManager2 layout) layout.invalidateLayout(container);
        container.doLayout();
        for (Component child : container.getComponents()) if (child instanceof Container nested) layout(nested);
        // GridBagLayout falls back to minimum sizes when space is short; fixing each child's
        // minimum height to its preferred height, with a width of 1, lets rows narrow without
        // collapsing vertically.
        if (container.getLayout() instanceof GridBagLayout) {
            for (Component child : container.getComponents())
                child.setMinimumSize(new Dimension(1, Math.max(1, child.getPreferredSize().height)));
            container.doLayout();
        }
    }

    /**
     * Acts as its own layout manager, so the body's height always comes from measuring at the
     * current width.
     */
    private static final class BodyView extends JPanel implements Scrollable, LayoutManager {
        private final JComponent body;

        BodyView(JComponent body) {
            this.body = body;
            setLayout(this);
            setBackground(UiTheme.CARD);
            add(body);
        }

        public void addLayoutComponent(String name, Component component) { }

        public void removeLayoutComponent(Component component) { }

        public Dimension preferredLayoutSize(Container parent) {
            // Inside a viewport, the visible width counts before the panel's own width, so the
            // measurement matches what is shown.
            Dimension viewport = getParent() instanceof JViewport port ? port.getExtentSize() : null;
            int width = viewport != null && viewport.width > 0 ? viewport.width
                    : getWidth() > 0 ? getWidth() : PREFERRED_WIDTH;
            return new Dimension(width, measuredHeight(body, width));
        }

        public Dimension minimumLayoutSize(Container parent) { return new Dimension(1, 1); }

        public void layoutContainer(Container parent) {
            // The body fills at least the visible height and grows to its measured height when
            // that is taller.
            body.setBounds(0, 0, getWidth(), Math.max(getHeight(),
                    measuredHeight(body, getWidth())));
            ResponsiveDecisionPanel.layout(body);
        }

        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One page, less 20 pixels of overlap, and never less than 20.
            return Math.max(20, visibleRect.height - 20);
        }

        /**
         * Following the viewport width rules out horizontal scrolling, while the height comes from
         * the preferred size, so tall content scrolls vertically.
         */
        public boolean getScrollableTracksViewportWidth() { return true; }

        public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
