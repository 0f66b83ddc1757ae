/*
 * Wraps support controls in panels that can narrow to zero width but report fixed minimum and
 * maximum heights equal to their preferred height. A vertical box can therefore squeeze them
 * sideways but never in height. Each factory checks its arguments, clears the component's explicit
 * size overrides and returns a wrapper whose preferred height is at least the compact floor.
 * Heights are measured against the parent's content width when the parent has one, so resizing the
 * parent changes the reported height. credentialsPanel instead gives the passed panel a vertical
 * column layout that keeps the same height rule.
 */
package com.dratara.controller;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Layout-owned composites for the home support controls.
 *
 * <p>Each composite may shrink horizontally and reports a preferred height that is never below
 * its compact floor.</p>
 */
final class HomeSupportLayout {

  private static final int GAP = 8;
  /**
   * Width used when neither the parent nor the wrapper has been sized; it is also the preferred
   * width WrappedBody reports.
   */
  private static final int DEFAULT_WIDTH = 300;

  private HomeSupportLayout() {
  }

  /**
   * A null component fails with NullPointerException and a negative floor fails with
   * IllegalArgumentException, both before a wrapper is built.
   */
  static JPanel valueRow(JTextField value, JButton action, int compactFloor) {
    return new ValueRow(
            Objects.requireNonNull(value),
            Objects.requireNonNull(action),
            floor(compactFloor));
  }

  static JPanel credentialsPanel(JPanel content) {
    Objects.requireNonNull(content);
    // Clearing explicit sizes makes the panel report the sizes computed by its layout, which the
    // fixed-height column depends on.
    content.setMinimumSize(null);
    content.setPreferredSize(null);
    content.setMaximumSize(null);
    content.setAlignmentX(Component.LEFT_ALIGNMENT);
    content.setLayout(new PreferredHeightColumn(content));
    return content;
  }

  static JPanel wrappedBody(JTextArea original, int compactFloor) {
    Objects.requireNonNull(original);
    int floor = floor(compactFloor);
    original.setMinimumSize(null);
    original.setPreferredSize(null);
    original.setMaximumSize(null);
    return new WrappedBody(original, floor);
  }

  static JPanel fillWidthControl(JComponent control, int compactFloor) {
    Objects.requireNonNull(control);
    int floor = floor(compactFloor);
    control.setMinimumSize(null);
    control.setPreferredSize(null);
    control.setMaximumSize(null);
    return new FilledControl(control, floor);
  }

  private static int floor(int compactFloor) {
    // Zero is accepted and leaves only the measured height.
    if (compactFloor < 0) {
      throw new IllegalArgumentException("Negative compact layout floor");
    }
    return compactFloor;
  }

  private static int availableWidth(JComponent component) {
    Container parent = component.getParent();
    // Uses the parent's width minus insets once the parent is sized, at least 1; otherwise the
    // wrapper's own width, then DEFAULT_WIDTH.
    if (parent != null && parent.getWidth() > 0) {
      var edges = parent.getInsets();
      return (int) Math.max(1L,
              (long) parent.getWidth() - edges.left - edges.right);
    }
    return component.getWidth() > 0 ? component.getWidth() : DEFAULT_WIDTH;
  }

  // Sum that saturates at Integer.MAX_VALUE instead of overflowing.
  private static int extent(int first, int second) {
    return (int) Math.min(Integer.MAX_VALUE, (long) first + second);
  }

  private abstract static class Fragment extends JPanel {
    Fragment() {
      // Transparent and left-aligned for a vertical box; the null layout is used because each
      // subclass places its child itself in doLayout.
      setOpaque(false);
      setAlignmentX(Component.LEFT_ALIGNMENT);
      setLayout(null);
    }

    // This local wrapper may shrink horizontally but keeps its preferred height.
    @Override
    public Dimension getMinimumSize() {
      return new Dimension(0, getPreferredSize().height);
    }

    // May take any width offered by the parent, at its preferred height.
    @Override
    public Dimension getMaximumSize() {
      return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }
  }

  private static final class ValueRow extends Fragment {
    private final JTextField value;
    private final JButton action;
    private final int compactFloor;

    ValueRow(JTextField value, JButton action, int compactFloor) {
      this.value = value;
      this.action = action;
      this.compactFloor = compactFloor;
      add(value);
      add(action);
    }

    private boolean stacked(int width) {
      // Example: value minimum width 50 raised to 80, gap 8, action 100 gives 188, so a width of
      // 150 stacks the two.
      long required = Math.max(80, value.getMinimumSize().width)
              + (long) GAP + action.getPreferredSize().width;
      return width < required;
    }

    private int height(int width) {
      int valueHeight = Math.max(1, value.getPreferredSize().height);
      int actionHeight = Math.max(1, action.getPreferredSize().height);
      // Stacked, the height is value, gap and action, e.g. 24+8+30=62; side by side, it is the
      // taller of the two.
      int logical = stacked(width)
              ? extent(extent(valueHeight, GAP), actionHeight)
              : Math.max(valueHeight, actionHeight);
      return Math.max(compactFloor, logical);
    }

    @Override
    public Dimension getPreferredSize() {
      // Preferred width always assumes the side-by-side arrangement with the value at least 80
      // wide, even when the height below was measured as stacked.
      int logicalWidth = extent(extent(
              Math.max(80, value.getPreferredSize().width), GAP),
              Math.max(1, action.getPreferredSize().width));
      // The height is measured at the parent's available width, not the wrapper's own, so it
      // follows the width the parent can offer.
      return new Dimension(logicalWidth, height(availableWidth(this)));
    }

    @Override
    public void doLayout() {
      int width = Math.max(1, getWidth());
      int valueHeight = Math.max(1, value.getPreferredSize().height);
      int actionHeight = Math.max(1, action.getPreferredSize().height);
      // The action is never wider than the wrapper.
      int actionWidth = Math.min(width, Math.max(1, action.getPreferredSize().width));
      if (stacked(width)) {
        // Stacked: the value spans the full width at the top and the action sits below it at the
        // left edge.
        value.setBounds(0, 0, width, valueHeight);
        action.setBounds(0, extent(valueHeight, GAP), actionWidth, actionHeight);
      } else {
        // Side by side: the action is pinned to the right edge, the value gets the remaining width
        // (at least 1), and both are centred vertically.
        value.setBounds(0, Math.max(0, (getHeight() - valueHeight) / 2),
                Math.max(1, width - actionWidth - GAP), valueHeight);
        action.setBounds(width - actionWidth,
                Math.max(0, (getHeight() - actionHeight) / 2), actionWidth, actionHeight);
      }
    }
  }

  private static final class WrappedBody extends Fragment {
    private final JTextArea original;
    private final int compactFloor;

    WrappedBody(JTextArea original, int compactFloor) {
      this.original = original;
      this.compactFloor = compactFloor;
      add(original);
    }

    @Override
    public Dimension getPreferredSize() {
      // Measure the wrapped text at the available width, then restore the previous bounds.
      Rectangle previous = original.getBounds();
      try {
        // The height of 1 is only a placeholder; the width is what lets a line-wrapping text area
        // report its height for that width, e.g. more lines and more height at 200 px than at 400
        // px.
        original.setSize(Math.max(1, availableWidth(this)), 1);
        return new Dimension(DEFAULT_WIDTH,
                Math.max(compactFloor, original.getPreferredSize().height));
      } finally {
        // Restoring the bounds means measuring never moves or resizes the visible text area.
        original.setBounds(previous);
      }
    }

    @Override
    public void doLayout() {
      // The text area fills the wrapper; its height comes from the parent honouring the preferred
      // height.
      original.setBounds(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
    }
  }

  private static final class FilledControl extends Fragment {
    private final JComponent original;
    private final int compactFloor;

    FilledControl(JComponent original, int compactFloor) {
      this.original = original;
      this.compactFloor = compactFloor;
      add(original);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension preferred = original.getPreferredSize();
      // Keeps the control's own preferred width; only the height is raised to the floor.
      return new Dimension(preferred.width, Math.max(compactFloor, preferred.height));
    }

    @Override
    public void doLayout() {
      original.setBounds(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
    }
  }

  /** Slim column whose height is fixed at its preferred height but whose width may shrink. */
  private static final class PreferredHeightColumn implements LayoutManager2 {
    private final JPanel target;

    PreferredHeightColumn(JPanel target) {
      this.target = target;
    }

    private BoxLayout currentLayout() {
      // A fresh vertical BoxLayout is built on each call, so no cached sizes carry over between
      // calls and nothing needs resetting.
      return new BoxLayout(target, BoxLayout.Y_AXIS);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      return currentLayout().preferredLayoutSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      // Zero minimum width lets the column narrow, while its minimum and maximum heights stay at
      // the preferred height.
      return new Dimension(0, preferredLayoutSize(parent).height);
    }

    @Override
    public Dimension maximumLayoutSize(Container parent) {
      return new Dimension(Integer.MAX_VALUE, preferredLayoutSize(parent).height);
    }

    @Override
    public void layoutContainer(Container parent) {
      currentLayout().layoutContainer(parent);
    }

    @Override
    public void invalidateLayout(Container parent) {
      // Keeps BoxLayout's rule that one layout instance serves only the panel it was built for.
      if (parent != target) {
        throw new AWTError("BoxLayout can't be shared");
      }
    }

    @Override
    public void addLayoutComponent(Component component, Object constraints) {
      // Adding or removing a child only repeats the sharing check against the child's parent.
      invalidateLayout(component.getParent());
    }

    @Override
    public void addLayoutComponent(String name, Component component) {
      invalidateLayout(component.getParent());
    }

    @Override
    public void removeLayoutComponent(Component component) {
      invalidateLayout(component.getParent());
    }

    @Override
    public float getLayoutAlignmentX(Container parent) {
      return currentLayout().getLayoutAlignmentX(parent);
    }

    @Override
    public float getLayoutAlignmentY(Container parent) {
      return currentLayout().getLayoutAlignmentY(parent);
    }
  }
}
