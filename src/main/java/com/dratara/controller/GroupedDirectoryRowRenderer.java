/*
 * Renders directory list rows grouped into sections. A section heading is shown above a row only
 * when that row starts a new section. Each call reuses one panel that wraps an inner
 * DirectoryRowRenderer. The panel adds or hides the heading, then resizes itself so the list gives
 * that row extra height. Sections are compared with Objects.equals on the section function's
 * result for adjacent model elements. Grouping is therefore correct only if the model keeps each
 * section's entries next to each other.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

final class GroupedDirectoryRowRenderer<T> extends JPanel implements ListCellRenderer<T> {
    /**
     * A row that starts a section is preferred at ROW_HEIGHT + HEADING_HEIGHT = 92 pixels, and any
     * other row at 58.
     */
    static final int ROW_HEIGHT = 58;
    static final int HEADING_HEIGHT = 34;

    private final DirectoryRowRenderer<T> row;
    private final Function<T, Object> section;
    private final Function<T, String> heading;
    private final JLabel sectionLabel = new JLabel();

    GroupedDirectoryRowRenderer(Function<T, String[]> columns, Function<T, Object> section,
            Function<T, String> heading) {
        super(new BorderLayout());
        this.row = new DirectoryRowRenderer<>(columns);
        this.section = section;
        this.heading = heading;
        setBackground(UiTheme.CARD);
        sectionLabel.setName("directorySectionHeading");
        // Turns off Swing's HTML rendering, so a heading beginning with "<html>" is shown
        // literally.
        sectionLabel.putClientProperty("html.disable", true);
        sectionLabel.setFont(UiFonts.font(Font.BOLD, 12f));
        sectionLabel.setForeground(UiTheme.INK);
        sectionLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 4, 8));
        sectionLabel.setPreferredSize(new Dimension(180, HEADING_HEIGHT));
        add(sectionLabel, BorderLayout.NORTH);
        add(row, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean selected, boolean focused) {
        // A heading is shown above the first row of each section.
        boolean first = index == 0 || index > 0
            && !Objects.equals(section.apply(value), section.apply(list.getModel().getElementAt(index - 1)));
        sectionLabel.setVisible(first);
        // Clears the text on continuation rows, because the same label instance is reused for
        // every cell.
        sectionLabel.setText(first ? heading.apply(value) : "");
        // The returned component is ignored, because the inner row is already a child of this
        // panel and only needs its state updated.
        row.getListCellRendererComponent(list, value, index, selected, focused);
        setPreferredSize(new Dimension(220, ROW_HEIGHT + (first ? HEADING_HEIGHT : 0)));
        // Screen readers hear the heading before the row's own name only on the first row of a
        // section, for example "Heading, rowName".
        getAccessibleContext().setAccessibleName((first ? sectionLabel.getText() + ", " : "")
            + row.getAccessibleContext().getAccessibleName());
        setToolTipText(row.getToolTipText());
        return this;
    }

    @Override
    public void paint(Graphics g) {
        // Lays out this panel and the inner row at the bounds given for painting, before the
        // children paint. Their positions then match the heading visibility and height set by the
        // last render call.
        doLayout();
        row.doLayout();
        super.paint(g);
    }
}
