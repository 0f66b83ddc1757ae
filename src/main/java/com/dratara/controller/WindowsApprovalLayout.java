/*
 * Lays out an approval dialog's content with a scrollable wrapped notice on top, then a countdown
 * text, then a reject/allow button row. A private LayoutManager computes all heights from a width.
 * The preferred and minimum sizes use the stored measuredWidth, and layoutContainer uses the
 * panel's actual width. fitToWorkArea sets that width from a usable screen area, packs, and takes
 * off the dialog's frame insets. It then sizes the dialog, caps its minimum size, and centers it.
 * fit derives the usable area from the chosen screen's bounds minus its insets. The button row
 * switches between side by side and stacked, depending on the width available.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class WindowsApprovalLayout extends JPanel {
    /**
     * Vertical gap between the notice and the countdown, and between the countdown and the button
     * row.
     */
    private static final int GAP = 14;
    private static final int PREFERRED_WIDTH = 620;
    private final JScrollPane notice;
    private final JTextArea body;
    private final JTextArea countdown;
    private final JButton reject;
    private final JButton allow;
    private final JPanel actions = new JPanel(new GridLayout(1, 2, 10, 0));
    /**
     * Outer width used by the preferred and minimum sizes. It stays at 620 until fitToWorkArea
     * narrows it.
     */
    private int measuredWidth = PREFERRED_WIDTH;

    WindowsApprovalLayout(JTextArea body, JTextArea countdown, JButton reject, JButton allow) {
        this.body = Objects.requireNonNull(body);
        this.countdown = Objects.requireNonNull(countdown);
        this.reject = Objects.requireNonNull(reject);
        this.allow = Objects.requireNonNull(allow);
        setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));
        plainWrapped(body);
        plainWrapped(countdown);
        // No horizontal scroll bar, so the notice must wrap to the pane width and only scrolls
        // vertically.
        notice = new JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        notice.setName("windowsAttendedNoticeScroll");
        notice.setBorder(null);
        notice.setOpaque(false);
        notice.getViewport().setOpaque(false);
        // The pane takes focus instead of the text areas, which plainWrapped makes unfocusable.
        notice.setFocusable(true);
        notice.getVerticalScrollBar().setUnitIncrement(20);
        actions.add(reject);
        actions.add(allow);
        setLayout(new NoticeLayout());
        add(notice);
        add(countdown);
        add(actions);
    }

    private static void plainWrapped(JTextArea area) {
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Zero columns, so the preferred width follows the size the area is given rather than a
        // column count.
        area.setColumns(0);
    }

    /**
     * Fits an approval dialog inside the work area of the parent's screen,
     * or of the dialog's own screen when no parent is given.
     */
    static void fit(JDialog dialog, Component parent) {
        requireEdt();
        GraphicsConfiguration configuration = parent == null
                ? dialog.getGraphicsConfiguration()
                : parent.getGraphicsConfiguration();
        if (configuration == null) {
            configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
        }
        // Copied before being narrowed by the screen insets. For example, a 1920x1080 screen with
        // a 40-pixel bottom inset gives a usable area of 1920x1040.
        Rectangle usable = new Rectangle(configuration.getBounds());
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        usable.x += insets.left;
        usable.y += insets.top;
        usable.width -= insets.left + insets.right;
        usable.height -= insets.top + insets.bottom;
        fitToWorkArea(dialog, usable);
    }

    static void fitToWorkArea(JDialog dialog, Rectangle usable) {
        requireEdt();
        Objects.requireNonNull(dialog);
        Objects.requireNonNull(usable);
        // Only a dialog whose content pane is this layout is accepted; anything else, or an empty
        // area, throws.
        if (usable.width <= 0 || usable.height <= 0
                || !(dialog.getContentPane() instanceof WindowsApprovalLayout layout)) {
            throw new IllegalArgumentException("Invalid approval work area");
        }
        // Resets any minimum left from an earlier call so that pack and setSize below are not held
        // up by it.
        dialog.setMinimumSize(new Dimension(0, 0));
        // A 500-pixel usable width gives 468. A 1920-pixel width is capped at 620.
        layout.measuredWidth = Math.min(PREFERRED_WIDTH, Math.max(1, usable.width - 32));
        // Packing makes the dialog displayable, so its frame insets can be read. The width is then
        // reduced by them so the content plus the frame fits the target width.
        dialog.pack();
        Insets dialogInsets = dialog.getInsets();
        layout.measuredWidth = Math.max(1,
                layout.measuredWidth - dialogInsets.left - dialogInsets.right);
        Dimension preferred = layout.getPreferredSize();
        int width = Math.min(usable.width, preferred.width + dialogInsets.left + dialogInsets.right);
        int height = Math.min(usable.height, preferred.height + dialogInsets.top + dialogInsets.bottom);
        dialog.setSize(width, height);
        Dimension minimum = layout.getMinimumSize();
        // The minimum never exceeds the size just chosen, so it cannot push the dialog past the
        // usable area.
        dialog.setMinimumSize(new Dimension(
                Math.min(width, minimum.width + dialogInsets.left + dialogInsets.right),
                Math.min(height, minimum.height + dialogInsets.top + dialogInsets.bottom)));
        dialog.setLocation(usable.x + Math.max(0, (usable.width - width) / 2),
                usable.y + Math.max(0, (usable.height - height) / 2));
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Approval layout requires EDT");
        }
    }

    /**
     * Sizing the area to the width and a very tall height makes its preferred height reflect the
     * wrapped lines at that width. The result is at least one line height. This call resizes the
     * area as a side effect.
     */
    private int textHeight(JTextArea area, int width) {
        area.setSize(Math.max(1, width), Short.MAX_VALUE);
        int metrics = area.getFontMetrics(area.getFont()).getHeight();
        return Math.max(metrics, area.getPreferredSize().height);
    }

    private int footerHeight(int contentWidth) {
        // Stacks the buttons when they cannot fit side by side. For example, buttons 120 and 130
        // wide plus the 10-pixel gap need 260, so a 250-pixel content width gives 2 rows, 1 column
        // and an 8-pixel vertical gap. This changes the shared GridLayout on every size query.
        boolean stack = reject.getPreferredSize().width + allow.getPreferredSize().width + 10 > contentWidth;
        GridLayout layout = (GridLayout) actions.getLayout();
        layout.setRows(stack ? 2 : 1);
        layout.setColumns(stack ? 1 : 2);
        layout.setVgap(stack ? 8 : 0);
        return textHeight(countdown, contentWidth) + GAP + actions.getPreferredSize().height;
    }

    private final class NoticeLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = getInsets();
                int width = Math.max(1, measuredWidth - insets.left - insets.right);
                // The notice gets its wrapped height measured 20 pixels narrower, kept between 100
                // and 260. A taller notice scrolls.
                int noticeReserve = Math.max(100,
                        Math.min(260, textHeight(body, Math.max(1, width - 20))));
                return new Dimension(measuredWidth,
                        insets.top + noticeReserve + GAP + footerHeight(width) + insets.bottom);
            }
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = getInsets();
                int width = Math.max(1, measuredWidth - insets.left - insets.right);
                // The minimum width is capped at 420 and reserves 80 pixels for the notice.
                return new Dimension(Math.min(measuredWidth, 420),
                        insets.top + 80 + GAP + footerHeight(width) + insets.bottom);
            }
        }

        @Override
        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = getInsets();
                int contentWidth = Math.max(1, getWidth() - insets.left - insets.right);
                int footer = footerHeight(contentWidth);
                // This local name hides the field, which is why the scroll pane is reached through
                // the outer instance below.
                int notice = textHeight(countdown, contentWidth);
                // The notice takes whatever height remains after the footer and one gap. It can
                // shrink to zero, while the countdown and the buttons keep their measured heights.
                int noticeHeight = Math.max(0, getHeight() - insets.top - insets.bottom
                        - footer - GAP);
                WindowsApprovalLayout.this.notice.setBounds(insets.left, insets.top,
                        contentWidth, noticeHeight);
                countdown.setBounds(insets.left, insets.top + noticeHeight + GAP,
                        contentWidth, notice);
                actions.setBounds(insets.left, insets.top + noticeHeight + GAP + notice + GAP,
                        contentWidth, actions.getPreferredSize().height);
            }
        }
    }
}
