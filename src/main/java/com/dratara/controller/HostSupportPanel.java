/*
 * Builds a scrollable host card from Swing controls that the caller supplies. The constructor
 * first checks the controls, then stacks them into the card with fixed vertical struts, and
 * finally wraps the card in a CardBody inside a scroll pane that only scrolls vertically. CardBody
 * keeps the card as wide as the viewport and asks the card for its height at that width, so the
 * content wraps instead of scrolling sideways. MultipleValueRow places a text field beside two
 * buttons and moves the buttons below the field when both do not fit. The static width and
 * clamping helpers are shared by these classes to find the available width and keep every size
 * within int range.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

final class HostSupportPanel extends JPanel {
    /**
     * Spacing between the field and the buttons and between the buttons themselves, applied both
     * across a row and between wrapped rows.
     */
    private static final int GAP = 8;
    /**
     * Fallback width used when neither the parent nor the component has a width yet, as happens
     * before the first layout.
     */
    private static final int DEFAULT_WIDTH = 580;

    HostSupportPanel(
            JPanel hostCard,
            JLabel title,
            JTextArea body,
            JLabel primaryLabel,
            JTextField primaryField,
            JButton primaryButton,
            JLabel invitationLabel,
            JTextField invitationValue,
            JButton addButton,
            JButton createButton,
            JLabel footerBody) {
        super(new BorderLayout());
        // Validation runs before anything is added, so a non-empty card or a repeated control
        // throws IllegalArgumentException and leaves the card untouched.
        validate(hostCard, title, body, primaryLabel, primaryField, primaryButton,
                invitationLabel, invitationValue, addButton, createButton, footerBody);
        setOpaque(false);
        setName("host-support-panel");

        HomeSupportLayout.credentialsPanel(hostCard);
        hostCard.add(HomeSupportLayout.fillWidthControl(title, 0));
        hostCard.add(Box.createVerticalStrut(5));
        hostCard.add(HomeSupportLayout.wrappedBody(body, 0));
        hostCard.add(Box.createVerticalStrut(16));
        hostCard.add(HomeSupportLayout.fillWidthControl(primaryLabel, 0));
        hostCard.add(Box.createVerticalStrut(5));
        hostCard.add(HomeSupportLayout.valueRow(primaryField, primaryButton, 0));
        hostCard.add(Box.createVerticalStrut(16));
        hostCard.add(HomeSupportLayout.fillWidthControl(invitationLabel, 0));
        hostCard.add(Box.createVerticalStrut(5));
        // The invitation row uses MultipleValueRow rather than a plain value row because its two
        // buttons may need to wrap below the field.
        hostCard.add(new MultipleValueRow(invitationValue, addButton, createButton));
        hostCard.add(Box.createVerticalStrut(20));
        // The footer stretches to any width but keeps its preferred height; its empty border pads
        // 11 pixels vertically and 12 horizontally.
        JPanel footer = new NaturalSurface();
        footer.setBorder(BorderFactory.createEmptyBorder(11, 12, 11, 12));
        footer.add(HomeSupportLayout.fillWidthControl(footerBody, 0), BorderLayout.CENTER);
        hostCard.add(footer);

        CardBody cardBody = new CardBody(hostCard);
        // A horizontal scrollbar is never needed because CardBody tracks the viewport width; the
        // vertical bar appears once the card is taller than the viewport.
        JScrollPane scroll = new JScrollPane(cardBody,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setName("host-support-scroll");
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        // The scroll pane is non-opaque, so the viewport colour is what shows behind the
        // non-opaque CardBody.
        scroll.getViewport().setBackground(UiTheme.CARD);
        // Twenty pixels per step, matching CardBody's unit increment.
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        add(scroll, BorderLayout.CENTER);
    }

    // The card must be empty and every control present and used only once.
    private static void validate(JPanel hostCard, Component... controls) {
        Objects.requireNonNull(hostCard, "Original Host card");
        if (hostCard.getComponentCount() != 0) throw new IllegalArgumentException("Host card must be empty");
        // Compares by identity, so two distinct controls that are equal under equals() are still
        // accepted.
        Set<Object> identities = Collections.newSetFromMap(new IdentityHashMap<>());
        // The card is seeded first, so passing the card again as one of the controls is rejected
        // as a duplicate.
        identities.add(hostCard);
        for (Component component : controls) {
            Objects.requireNonNull(component, "Original Host control");
            if (!identities.add(component)) throw new IllegalArgumentException("Host controls must be distinct");
        }
    }

    /**
     * Scroll view holding the card with no layout manager; it reports that it tracks the viewport
     * width but not its height, so the card gets the full width and its own preferred height.
     */
    private static final class CardBody extends JPanel implements Scrollable {
        private final JPanel original;

        CardBody(JPanel original) {
            this.original = original;
            setOpaque(false);
            setLayout(null);
            add(original);
        }

        @Override
        public Dimension getPreferredSize() {
            // Temporarily sizes the card to the available width at height 1, so any
            // width-dependent preferred height is measured at that width. The finally block
            // restores the old bounds so the query leaves no trace. For example, with a 400-pixel
            // viewport the card is set to 400×1, a preferred height such as 620 is read, 400×620
            // is returned, and the old bounds come back.
            Rectangle saved = original.getBounds();
            int width = width(this);
            try {
                original.setSize(width, 1);
                return new Dimension(width, Math.max(1, original.getPreferredSize().height));
            } finally {
                original.setBounds(saved);
            }
        }

        @Override
        public void doLayout() {
            // The card always fills the current width (at least 1) and takes the height measured
            // for that width.
            original.setBounds(0, 0, Math.max(1, getWidth()), getPreferredSize().height);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // One page minus a 20-pixel overlap, but never less than 20: a visible height of 300
            // gives 280, and a visible height of 30 gives 20.
            int visibleExtent = orientation == javax.swing.SwingConstants.VERTICAL
                    ? visible.height : visible.width;
            return Math.max(20, visibleExtent - 20);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Lays out the field and the button toolbar by hand, since it has no layout manager. The
     * buttons list is used only to measure them, in the order first, second.
     */
    private static final class MultipleValueRow extends JPanel {
        private final JTextField field;
        private final ResponsiveToolbarPanel actions = new ResponsiveToolbarPanel();
        private final List<JButton> buttons;

        MultipleValueRow(JTextField field, JButton first, JButton second) {
            this.field = field;
            this.buttons = List.of(first, second);
            setOpaque(false);
            setLayout(null);
            setAlignmentX(LEFT_ALIGNMENT);
            actions.add(first);
            actions.add(second);
            add(field);
            add(actions);
        }

        /**
         * Sums the preferred widths of the visible buttons, each counted as at least 1, with GAP
         * between them. Widths 90 and 70 give 90+8+70=168; with no visible button the result is 0.
         * A long accumulator avoids overflow before clamping.
         */
        private int actionWidth() {
            long width = 0;
            int visible = 0;
            for (JButton button : buttons) {
                if (!button.isVisible()) continue;
                width += (visible++ == 0 ? 0 : GAP) + Math.max(1, button.getPreferredSize().width);
            }
            return extent(width);
        }

        /**
         * Simulates wrapping the visible buttons into rows no wider than availableWidth, capping
         * each button at that width. With widths 90 and 70, heights 30, and 120 available,
         * 90+8+70=168>120, so the second button starts a new row: 30+8+30=68. With 200 available
         * both fit on one row, giving 30.
         */
        private int actionHeight(int availableWidth) {
            long height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (JButton button : buttons) {
                if (!button.isVisible()) continue;
                Dimension size = button.getPreferredSize();
                int buttonWidth = Math.min(availableWidth, Math.max(1, size.width));
                // The rowWidth > 0 test keeps the first button of a row from wrapping, even when
                // it alone fills the width.
                if (rowWidth > 0 && rowWidth + GAP + (long) buttonWidth > availableWidth) {
                    height += rowHeight + GAP;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth = extent((long) rowWidth + (rowWidth == 0 ? 0 : GAP) + buttonWidth);
                rowHeight = Math.max(rowHeight, size.height);
            }
            return extent(height + rowHeight);
        }

        /**
         * Stacks when the field's minimum width (at least 80) plus GAP plus the full action width
         * exceeds the available width. With actions of 168, that is 80+8+168=256, so a width of
         * 250 stacks. Without visible buttons the row never stacks.
         */
        private boolean stacked(int availableWidth) {
            return actionWidth() > 0
                    && Math.max(80, field.getMinimumSize().width) + (long) GAP + actionWidth() > availableWidth;
        }

        /**
         * When stacked, the buttons may wrap across the full width and sit below the field after
         * GAP. Otherwise they stay in one row at their total width, and the height is the taller
         * of the field and the buttons. With no visible buttons the measured action height is 0.
         */
        private int height(int availableWidth) {
            int fieldHeight = Math.max(1, field.getPreferredSize().height);
            int width = stacked(availableWidth) ? availableWidth : Math.max(1, actionWidth());
            int actionHeight = actionHeight(width);
            return stacked(availableWidth)
                    ? extent(fieldHeight + (long) GAP + actionHeight)
                    : Math.max(fieldHeight, actionHeight);
        }

        @Override
        public Dimension getPreferredSize() {
            // The width is the side-by-side width; the height is computed for the width the row
            // will actually get from its viewport or parent.
            return new Dimension(
                    extent(Math.max(80, field.getPreferredSize().width) + (long) GAP + actionWidth()),
                    height(HostSupportPanel.width(this)));
        }

        @Override
        public Dimension getMinimumSize() {
            // A minimum width of 0 lets the parent shrink the row freely. Minimum and maximum
            // heights equal the preferred height, so a layout honouring them neither stretches nor
            // squeezes the row vertically.
            return new Dimension(0, getPreferredSize().height);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        public void doLayout() {
            int width = Math.max(1, getWidth());
            int fieldHeight = Math.max(1, field.getPreferredSize().height);
            // Stacked: the field spans the top, and the actions span the full width below it,
            // sized to their wrapped height.
            if (stacked(width)) {
                field.setBounds(0, 0, width, fieldHeight);
                actions.setBounds(0, fieldHeight + GAP, width, actionHeight(width));
                return;
            }
            // Side by side, the actions are right-aligned and capped at the row width, and the
            // field takes the rest minus GAP, both centred vertically. At width 400 with actions
            // 168, the field is 224 wide and the actions start at x=232.
            int actionWidth = Math.min(width, actionWidth());
            int actionHeight = actionHeight(Math.max(1, actionWidth));
            field.setBounds(0, Math.max(0, (getHeight() - fieldHeight) / 2),
                    Math.max(1, width - (actionWidth == 0 ? 0 : actionWidth + GAP)), fieldHeight);
            actions.setBounds(width - actionWidth, Math.max(0, (getHeight() - actionHeight) / 2),
                    actionWidth, actionHeight);
        }
    }

    /**
     * BorderLayout panel that stretches to any width but keeps its preferred height, for use
     * inside the card.
     */
    private static final class NaturalSurface extends JPanel {
        NaturalSurface() {
            super(new BorderLayout());
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, getPreferredSize().height);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /**
     * Resolves the width available to a component: the viewport's extent when the parent is a
     * viewport with a positive extent, otherwise the parent's width minus its left and right
     * insets, then the component's own width, and finally DEFAULT_WIDTH.
     */
    private static int width(JComponent component) {
        Container parent = component.getParent();
        if (parent instanceof JViewport viewport && viewport.getExtentSize().width > 0) {
            return viewport.getExtentSize().width;
        }
        if (parent != null && parent.getWidth() > 0) {
            Insets insets = parent.getInsets();
            return positive((long) parent.getWidth() - insets.left - insets.right);
        }
        return component.getWidth() > 0 ? component.getWidth() : DEFAULT_WIDTH;
    }

    /**
     * Clamps into 1..Integer.MAX_VALUE; a parent 10 wide with insets of 8 and 8 gives -6, which
     * becomes 1.
     */
    private static int positive(long value) {
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Clamps into 0..Integer.MAX_VALUE, so overflowing long sums or negative values become valid
     * sizes.
     */
    private static int extent(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }
}
