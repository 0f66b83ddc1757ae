/*
 * Draws each device directory row as a fixed-height strip: an icon with name and subtitle, a
 * presence text, a last-seen text that is hidden on narrow widths, and a menu glyph. It also
 * builds a matching heading panel. A caller-supplied function turns each list value into the row
 * strings. showsSeen() and nameWidth() derive the column geometry from the current width, and both
 * row and heading layout use them, so the columns line up. One panel instance is returned for
 * every row and gets new text and colors on each render call.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/** Table-like row renderer for the device directory. */
final class DeviceDirectoryTableRenderer<T> extends JPanel implements ListCellRenderer<T> {
    /**
     * Fixed pixel sizes shared by rows and headings; the name column takes whatever width these
     * leave over.
     */
    static final int HEIGHT = 58;
    static final int MENU_WIDTH = 54;
    static final int STATUS_WIDTH = 92;
    static final int SEEN_WIDTH = 146;
    private final Function<T, String[]> fields;
    private final JPanel identity = new JPanel(new BorderLayout(10, 0));
    private final JLabel name = new JLabel();
    private final JLabel subtitle = new JLabel();
    private final JLabel presence = new JLabel();
    private final JLabel seen = new JLabel();
    private final JLabel menu = new JLabel("···", SwingConstants.CENTER);
    private final JPanel labels = new JPanel(new GridLayout(2, 1, 0, 2));

    DeviceDirectoryTableRenderer(Function<T, String[]> fields) {
        this.fields = fields;
        // With no layout manager, children get their bounds only from doLayout().
        setLayout(null);
        setOpaque(true);
        identity.setOpaque(false);
        labels.setOpaque(false);
        var mark = new JLabel(new NavigationIcon("devices"));
        mark.setForeground(UiTheme.ACCENT);
        identity.add(mark, BorderLayout.WEST);
        labels.add(name);
        labels.add(subtitle);
        identity.add(labels, BorderLayout.CENTER);
        name.setFont(UiFonts.font(Font.BOLD, 13));
        subtitle.setFont(UiFonts.font(Font.PLAIN, 11));
        presence.setFont(UiFonts.font(Font.PLAIN, 12));
        seen.setFont(UiFonts.font(Font.PLAIN, 11));
        menu.setFont(UiFonts.font(Font.BOLD, 20));
        // Dynamic user-controlled strings, including their localized column names,
        // must remain plain text even if they resemble HTML.
        for (var label : new JLabel[]{name, subtitle, presence, seen, menu}) {
            label.putClientProperty("html.disable", Boolean.TRUE);
        }
        name.setForeground(UiTheme.INK);
        subtitle.setForeground(UiTheme.MUTED);
        seen.setForeground(UiTheme.MUTED);
        menu.setForeground(UiTheme.ACCENT);
        add(identity);
        add(presence);
        add(seen);
        add(menu);
        setPreferredSize(new Dimension(490, HEIGHT));
    }

    /**
     * Below 440 pixels the last-seen column is dropped so the name column keeps usable room.
     */
    static boolean showsSeen(int width) {
        return width >= 440;
    }

    /**
     * Example: at width 490 the seen column shows, so the result is 490 - 24 - 54 - 92 - 146 =
     * 174. At width 400 it is hidden, giving 400 - 24 - 54 - 92 = 230. The floor of 1 keeps very
     * narrow widths from producing a zero or negative width.
     */
    static int nameWidth(int width) {
        return Math.max(1, width - 24 - MENU_WIDTH - STATUS_WIDTH
                - (showsSeen(width) ? SEEN_WIDTH : 0));
    }

    @Override
    public void doLayout() {
        int width = getWidth();
        boolean showsSeen = showsSeen(width);
        int nameWidth = nameWidth(width);
        identity.setBounds(10, 8, nameWidth, HEIGHT - 16);
        presence.setBounds(10 + nameWidth, 8, STATUS_WIDTH, HEIGHT - 16);
        seen.setVisible(showsSeen);
        seen.setBounds(10 + nameWidth + STATUS_WIDTH, 8,
                showsSeen ? SEEN_WIDTH : 0, HEIGHT - 16);
        // The menu is right-aligned 4 pixels from the edge and clamped at 0, so on tiny widths it
        // starts at the left instead of off-screen.
        menu.setBounds(Math.max(0, width - MENU_WIDTH - 4), 8, MENU_WIDTH, HEIGHT - 16);
        // The nested panels are laid out here in the same pass, so the icon and the two text lines
        // get bounds inside the new identity size.
        identity.doLayout();
        labels.doLayout();
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value,
            int index, boolean selected, boolean focus) {
        // The function must return at least four strings, in order: name, subtitle, presence and
        // last seen; a shorter array throws here.
        var field = fields.apply(value);
        name.setText(field[0]);
        subtitle.setText(field[1]);
        presence.setText(field[2]);
        seen.setText(field[3]);
        presence.setForeground(UiTheme.MUTED);
        setBackground(selected ? UiTheme.SURFACE : UiTheme.CARD);
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiTheme.BORDER));
        // The tooltip and the accessible name carry all four fields, including last seen when that
        // column is hidden.
        var status = field[0] + " · " + field[1] + " · " + field[2] + " · " + field[3];
        setToolTipText(status);
        getAccessibleContext().setAccessibleName(status);
        return this;
    }

    @Override
    public void paint(Graphics graphics) {
        // Layout runs before every paint so the children match the width the list gave this cell,
        // since a null layout would not resize them otherwise.
        doLayout();
        super.paint(graphics);
    }

    /** Accessible fixed heading; it is not a clickable sort/filter control. */
    static JPanel heading(Supplier<String[]> fields) {
        // Expects four strings from the supplier: name, presence, seen and action headings. It
        // reuses nameWidth() and showsSeen() with the same offsets as the rows, so headings sit
        // over their columns.
        return new JPanel(null) {
            final JLabel name = label("");
            final JLabel presence = label("");
            final JLabel seen = label("");
            final JLabel action = label("");

            {
                setName("directoryColumnHeadings");
                setBackground(UiTheme.NAV);
                add(name);
                add(presence);
                add(seen);
                add(action);
                setPreferredSize(new Dimension(490, 34));
            }

            private JLabel label(String text) {
                var cell = new JLabel(text);
                // Like the rows below them, the headings are not rendered as HTML markup.
                cell.putClientProperty("html.disable", Boolean.TRUE);
                cell.setFont(UiFonts.font(Font.BOLD, 11));
                cell.setForeground(UiTheme.INK);
                cell.setToolTipText(text);
                return cell;
            }

            @Override
            public void doLayout() {
                // The supplier is read on every layout, so the headings pick up changed text, such
                // as a new language, the next time the panel is laid out.
                var values = fields.get();
                name.setText(values[0]);
                presence.setText(values[1]);
                seen.setText(values[2]);
                action.setText(values[3]);
                name.setToolTipText(values[0]);
                presence.setToolTipText(values[1]);
                seen.setToolTipText(values[2]);
                action.setToolTipText(values[3]);
                int width = getWidth();
                int nameWidth = nameWidth(width);
                boolean showsSeen = showsSeen(width);
                name.setBounds(10, 0, nameWidth, getHeight());
                presence.setBounds(10 + nameWidth, 0, STATUS_WIDTH, getHeight());
                seen.setVisible(showsSeen);
                seen.setBounds(10 + nameWidth + STATUS_WIDTH, 0,
                        showsSeen ? SEEN_WIDTH : 0, getHeight());
                action.setBounds(Math.max(0, width - MENU_WIDTH - 4), 0,
                        MENU_WIDTH, getHeight());
            }
        };
    }
}
