/*
 * Places a panel's visible children as rows of header actions that wrap onto further rows when the
 * width runs out, aligned to the trailing edge. The rows method does the greedy wrapping for a
 * given content width. The inner layout positions children from those rows, heightAt adds up their
 * heights for an outer width, and minimumLayoutSize calls heightAt at the panel's current width.
 * getPreferredSize instead measures every visible action as one unwrapped row. Each call
 * recomputes sizes from the children's preferred sizes, so nothing is kept between layout passes.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Layout da tira de acções do cabeçalho.
 *
 * <p>Em larguras menores, move acções completas para a linha seguinte. Uma acção mais larga do que
 * a largura disponível é limitada a essa largura.
 */
final class HeaderActionsPanel extends JPanel {

  /**
   * Horizontal gap between actions in a row, and the vertical gap between rows when the children
   * are placed.
   */
  private static final int GAP = 8;
  /**
   * Space kept inside the insets on each side; heightAt also counts one margin between each pair
   * of rows.
   */
  private static final int MARGIN = 8;

  /**
   * Width here may be smaller than the component's preferred width, after clamping to the row
   * width.
   */
  private record Item(Component component, int width, int height) {
  }

  /**
   * Width includes the gaps between its items; height is that of the tallest item.
   */
  private static final class Row {
    final List<Item> items = new ArrayList<>();
    int width;
    int height;
  }

  private final class ActionsLayout implements LayoutManager2 {

    @Override
    public void addLayoutComponent(Component component, Object constraints) {
      // Sem restrições adicionais; a altura vem da largura disponível.
    }

    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
    }

    @Override
    public void invalidateLayout(Container container) {
      // A geometria é calculada em cada passo de layout.
    }

    @Override
    public float getLayoutAlignmentX(Container container) {
      // Asks parents that honour alignment hints to align the panel to the right horizontally and
      // to the top vertically.
      return 1.0f;
    }

    @Override
    public float getLayoutAlignmentY(Container container) {
      return 0.0f;
    }

    @Override
    public Dimension maximumLayoutSize(Container container) {
      return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public Dimension minimumLayoutSize(Container container) {
      // Minimum height follows the current width, so narrowing the panel raises its minimum
      // height. Before the first layout getWidth() is 0, which makes the content width 1, so each
      // action gets its own row.
      return new Dimension(1, heightAt(Math.max(1, getWidth())));
    }

    @Override
    public Dimension preferredLayoutSize(Container container) {
      return getPreferredSize();
    }

    @Override
    public void layoutContainer(Container container) {
      synchronized (getTreeLock()) {
        Insets insets = getInsets();
        // Content width inside the insets and margins, kept at least 1 so clamped item widths are
        // never zero or negative.
        int maxWidth = Math.max(1, getWidth() - insets.left - insets.right - (MARGIN * 2));
        boolean ltr = getComponentOrientation().isLeftToRight();
        int y = insets.top + MARGIN;
        for (Row row : rows(maxWidth)) {
          // Each row is aligned to the trailing edge.
          int start = maxWidth - row.width;
          for (Item item : row.items) {
            // Right to left mirrors each position, so the first action ends up at the right end of
            // the row block.
            int localX = ltr ? start : maxWidth - start - item.width;
            item.component.setBounds(
                    insets.left + MARGIN + localX,
                    y + ((row.height - item.height) / 2),
                    item.width,
                    item.height);
            start += item.width + GAP;
          }
          // The row step uses GAP, while heightAt counts MARGIN between rows.
          y += row.height + GAP;
        }
      }
    }
  }


  HeaderActionsPanel() {
    setOpaque(false);
    setLayout(new ActionsLayout());
  }

  @Override
  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    int rowWidth = 0;
    int rowHeight = 0;
    int visibleCount = 0;
    for (Component component : getComponents()) {
      if (!component.isVisible()) {
        continue;
      }
      Dimension preferred = component.getPreferredSize();
      // The gap is added only before the second and later visible actions; hidden children are
      // skipped, just as in rows.
      rowWidth += Math.max(1, preferred.width) + (visibleCount++ == 0 ? 0 : GAP);
      rowHeight = Math.max(rowHeight, Math.max(1, preferred.height));
    }
    return new Dimension(insets.left + rowWidth + insets.right + (MARGIN * 2),
            insets.top + rowHeight + insets.bottom + (MARGIN * 2));
  }

  /**
   * Largura que mostra a acção visível mais larga sem cortes, incluindo insets e margens.
   */
  int usefulWidth() {
    int width = 0;
    for (Component component : getComponents()) {
      if (component.isVisible()) {
        width = Math.max(width, Math.max(1, component.getPreferredSize().width));
      }
    }
    Insets insets = getInsets();
    return insets.left + width + insets.right + (MARGIN * 2);
  }

  int heightAt(int availableWidth) {
    Insets insets = getInsets();
    List<Row> rows = rows(Math.max(1, availableWidth - insets.left - insets.right - (MARGIN * 2)));
    int rowsHeight = 0;
    for (Row row : rows) {
      rowsHeight += row.height;
    }
    // One margin above each row plus one below the last, e.g. 2 rows give 3 margins.
    return insets.top + rowsHeight + insets.bottom + (MARGIN * (rows.size() + 1));
  }

  private List<Row> rows(int maxWidth) {
    List<Row> result = new ArrayList<>();
    Row row = new Row();
    for (Component component : getComponents()) {
      if (!component.isVisible()) {
        continue;
      }
      Dimension preferred = component.getPreferredSize();
      // An action wider than the row is narrowed to the row width rather than overflowing it.
      int width = Math.min(maxWidth, Math.max(1, preferred.width));
      int height = Math.max(1, preferred.height);
      // A new row starts only when the current row already has an item, so an oversized action
      // takes a row of its own instead of leaving an empty one.
      if (!row.items.isEmpty() && row.width + GAP + width > maxWidth) {
        result.add(row);
        row = new Row();
      }
      row.width += row.items.isEmpty() ? 0 : GAP;
      row.width += width;
      row.height = Math.max(row.height, height);
      row.items.add(new Item(component, width, height));
    }
    // With no visible children the list is empty, and heightAt then returns insets plus one
    // margin.
    if (!row.items.isEmpty()) {
      result.add(row);
    }
    return result;
  }
}
