package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Two-line directory row, 58 px tall: the first column as a bold name, the other non-blank columns
 * joined by " • " as a muted detail line. A single instance renders every cell, so all visible
 * state is set again on each call. Column text is shown literally (no HTML).
 */
final class DirectoryRowRenderer<T> extends JPanel implements ListCellRenderer<T> {
    private final Function<T, String[]> columns;
    private final JLabel name = new JLabel();
    private final JLabel detail = new JLabel();

    DirectoryRowRenderer(Function<T, String[]> columns) {
        super(new BorderLayout());
        this.columns = Objects.requireNonNull(columns);
        setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 10));
        name.putClientProperty("html.disable", true);
        detail.putClientProperty("html.disable", true);
        JPanel text = new JPanel(new GridLayout(2, 1, 0, 4));
        text.setOpaque(false);
        text.add(name);
        text.add(detail);
        add(text, BorderLayout.CENTER);
        setPreferredSize(new Dimension(220, GroupedDirectoryRowRenderer.ROW_HEIGHT));
    }

    /**
     * A null value or null columns render a blank row; null entries count as blank. The accessible
     * name and tooltip are every non-blank column joined by " • ".
     */
    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean selected, boolean focused) {
        String[] values = value == null ? null : columns.apply(value);
        String first = values == null || values.length == 0 || values[0] == null ? "" : values[0];
        String rest = values == null ? "" : Arrays.stream(values).skip(1)
                .filter(column -> column != null && !column.isBlank())
                .collect(Collectors.joining(" • "));
        name.setText(first);
        detail.setText(rest);
        name.setFont(UiFonts.forText(first, Font.BOLD, 14));
        detail.setFont(UiFonts.forText(rest, Font.PLAIN, 12));
        name.setForeground(selected ? UiTheme.ACCENT : UiTheme.INK);
        detail.setForeground(UiTheme.MUTED);
        setBackground(selected ? UiTheme.SURFACE : UiTheme.CARD);
        String all = first.isBlank() ? rest : rest.isEmpty() ? first : first + " • " + rest;
        setToolTipText(all.isEmpty() ? null : all);
        getAccessibleContext().setAccessibleName(all);
        return this;
    }

    @Override
    public void doLayout() {
        super.doLayout();
        for (Component component : getComponents()) {
            if (component instanceof Container container) container.doLayout();
        }
    }

    @Override
    public void paint(Graphics graphics) {
        // A renderer is never laid out by a parent, so layout happens just before painting.
        doLayout();
        super.paint(graphics);
    }
}
