/*
 * Builds the account recovery form as one vertical column inside a scroll pane and exposes its
 * inputs and buttons as package fields that AccountHelpDialog wires up. Rows are added in order to
 * Content, a panel that acts as its own layout manager. Each row's top gap comes from the
 * "front.help.gap" client property. Its height comes from TextBlock's wrapped-line count, from
 * ActionsLayout's side-by-side or stacked size, or from the preferred height, and a trailing
 * spacer takes the leftover height. updateEnabled applies the busy flag and the selected mode to
 * the controls. AdministratorForm is a separate grid form used by the dialog's administrator flow.
 */
package com.dratara.controller;

import com.dratara.p2p.AccountUiText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;

final class AccountHelpPanel extends JPanel {
  final JTextField email = new JTextField();
  final JTextField code = new JTextField();
  final JPasswordField password = new JPasswordField();
  final JPasswordField confirm = new JPasswordField();
  final JComboBox<String> mode;
  final JButton send = new JButton();
  final JButton submit = new JButton();
  /**
   * A minimum height of 32 keeps room for the status line even when no font is set yet.
   */
  final JTextArea status = new TextBlock(32);
  private final Content form = new Content();
  private final String language;
  private boolean busy;

  AccountHelpPanel(String language, String initialEmail) {
    super(new BorderLayout());
    this.language = language;
    setName("accountHelpPanel");
    setBackground(UiTheme.BACKGROUND);
    form.setName("accountHelpForm");
    form.setBackground(UiTheme.CARD);
    form.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
    JLabel title = new JLabel(t(AccountUiText.Key.HELP));
    title.setName("accountHelpTitle");
    title.setForeground(UiTheme.ACCENT);
    title.setFont(UiFonts.forText(title.getText(), Font.BOLD, 22.0F));
    addRow(title, 0);
    JTextArea note = new TextBlock(0);
    note.setName("accountHelpNote");
    note.setText(t(AccountUiText.Key.NOTE));
    note.setForeground(UiTheme.MUTED);
    addRow(note, 9);
    // The item order matters: index 0 means reset and index 1 means verify, both here and in the
    // dialog.
    mode = new JComboBox<>(
        new String[] {t(AccountUiText.Key.RESET), t(AccountUiText.Key.VERIFY)});
    mode.setName("accountHelpMode");
    mode.setMinimumSize(new Dimension(80, 38));
    mode.setPreferredSize(new Dimension(200, 38));
    addRow(mode, 18);
    email.setText(initialEmail);
    field(t(AccountUiText.Key.EMAIL), email, "accountHelpEmail");
    field(t(AccountUiText.Key.CODE), code, "accountHelpCode");
    field(t(AccountUiText.Key.PASSWORD), password, "accountHelpPassword");
    field(t(AccountUiText.Key.CONFIRM), confirm, "accountHelpConfirm");
    // Each mode change wipes both password fields and recomputes which controls are enabled.
    mode.addActionListener(event -> {
      clearSecrets();
      updateEnabled();
    });
    send.setText(t(AccountUiText.Key.SEND));
    submit.setText(t(AccountUiText.Key.COMPLETE));
    send.setName("accountHelpSend");
    submit.setName("accountHelpSubmit");
    styleButton(send, false);
    styleButton(submit, true);
    JPanel actions = new JPanel(new ActionsLayout());
    actions.setName("accountHelpActions");
    actions.setOpaque(false);
    actions.add(send);
    actions.add(submit);
    addRow(actions, 18);
    status.setName("accountHelpStatus");
    status.setText(" ");
    status.setForeground(UiTheme.MUTED);
    status.getAccessibleContext().setAccessibleName(t(AccountUiText.Key.HELP));
    addRow(status, 12);
    // The spacer must stay the last child; Content skips it when measuring and stretches it over
    // the remaining height.
    JPanel space = new JPanel();
    space.setName("accountHelpSpace");
    space.setOpaque(false);
    form.add(space);
    JScrollPane scroll = new JScrollPane(form);
    scroll.setName("accountHelpScroll");
    scroll.putClientProperty("front.borderless", Boolean.TRUE);
    // Horizontal scrolling is off because Content tracks the viewport width, so text wraps instead
    // of widening the form.
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getVerticalScrollBar().setUnitIncrement(20);
    add(scroll, BorderLayout.CENTER);
    UiFonts.apply(this);
    UiTheme.polish(this);
    updateEnabled();
  }

  void setBusy(boolean busy) {
    this.busy = busy;
    updateEnabled();
  }

  void clearSecrets() {
    password.setText("");
    confirm.setText("");
  }

  void addAdministratorButton(JButton button) {
    button.setName("accountHelpAdministrator");
    styleButton(button, false);
    button.putClientProperty("front.help.gap", 12);
    // Inserts at count minus one so the button lands just before the trailing spacer, below the
    // status row.
    form.add(button, form.getComponentCount() - 1);
    UiFonts.apply(button);
    UiTheme.polish(button);
    form.revalidate();
  }

  @Override
  public Dimension getPreferredSize() {
    // The size is fixed regardless of content; the dialog shrinks it to fit the screen's work
    // area.
    return new Dimension(620, 570);
  }

  private void updateEnabled() {
    boolean reset = mode.getSelectedIndex() == 0;
    mode.setEnabled(!busy);
    email.setEnabled(!busy);
    code.setEnabled(!busy);
    // The password fields are usable only in reset mode and only while no request is running.
    password.setEnabled(reset && !busy);
    confirm.setEnabled(reset && !busy);
    send.setEnabled(!busy);
    submit.setEnabled(!busy);
    UiTheme.polish(send);
    UiTheme.polish(submit);
  }

  private String t(AccountUiText.Key key) {
    return AccountUiText.text(language, key);
  }

  private void field(String text, JTextField field, String name) {
    JLabel label = new JLabel(text);
    label.setLabelFor(field);
    label.setForeground(UiTheme.INK);
    addRow(label, 12);
    field.setName(name);
    field.getAccessibleContext().setAccessibleName(text);
    styleField(field);
    addRow(field, 5);
  }

  /**
   * Stores the gap on the component itself, where Content.gap reads it back during layout.
   */
  private void addRow(JComponent component, int gap) {
    component.putClientProperty("front.help.gap", gap);
    form.add(component);
  }

  /**
   * Places one full-width, top-left anchored cell at row y, using the given top inset as the gap
   * above it.
   */
  private static GridBagConstraints constraints(int y, int top) {
    GridBagConstraints item = new GridBagConstraints();
    item.gridx = 0;
    item.gridy = y;
    item.weightx = 1;
    item.fill = GridBagConstraints.HORIZONTAL;
    item.anchor = GridBagConstraints.NORTHWEST;
    item.insets = new Insets(top, 0, 0, 0);
    return item;
  }

  private static void styleField(JTextField field) {
    field.setBorder(new WorkspaceFieldBorder());
    field.setMinimumSize(new Dimension(80, 38));
    field.setPreferredSize(new Dimension(200, 38));
  }

  /**
   * The client property selects the primary or outline look, which the button UI and UiTheme
   * presumably read; the empty border sets the padding.
   */
  private static void styleButton(JButton button, boolean primary) {
    button.putClientProperty(primary ? "front.primary" : "front.outline", Boolean.TRUE);
    button.setUI(new HighContrastButtonUI());
    button.setContentAreaFilled(true);
    button.setOpaque(false);
    button.setBorder(BorderFactory.createEmptyBorder(11, 16, 11, 16));
    button.setFocusPainted(true);
  }

  /**
   * The fields are package-visible so the dialog can read the target address, the action index (0
   * add, 1 remove) and the current password after confirmation.
   */
  static final class AdministratorForm extends JPanel {
    final JTextField target = new JTextField();
    final JPasswordField currentPassword = new JPasswordField();
    final JComboBox<String> action;

    AdministratorForm(String language) {
      super(new GridBagLayout());
      setName("accountHelpAdministratorForm");
      setBackground(UiTheme.CARD);
      action = new JComboBox<>(new String[] {
          AccountUiText.text(language, AccountUiText.Key.ADD),
          AccountUiText.text(language, AccountUiText.Key.REMOVE)
      });
      JTextArea note = new TextBlock(0);
      note.setText(AccountUiText.text(language, AccountUiText.Key.ADMIN_NOTE));
      note.setForeground(UiTheme.MUTED);
      add(note, constraints(0, 0));
      JLabel targetLabel = new JLabel(AccountUiText.text(language, AccountUiText.Key.EMAIL));
      targetLabel.setLabelFor(target);
      add(targetLabel, constraints(1, 12));
      styleField(target);
      add(target, constraints(2, 5));
      add(action, constraints(3, 12));
      JLabel passwordLabel =
          new JLabel(AccountUiText.text(language, AccountUiText.Key.CURRENT_PASSWORD));
      passwordLabel.setLabelFor(currentPassword);
      add(passwordLabel, constraints(4, 12));
      styleField(currentPassword);
      add(currentPassword, constraints(5, 5));
      target.getAccessibleContext().setAccessibleName(targetLabel.getText());
      currentPassword.getAccessibleContext().setAccessibleName(passwordLabel.getText());
      UiFonts.apply(this);
      UiTheme.polish(this);
    }

    @Override
    public Dimension getPreferredSize() {
      // Fixes the width at 460 and keeps the height the grid layout computes.
      return new Dimension(460, super.getPreferredSize().height);
    }
  }

  /**
   * Lays out its own children in one column, taking the current width as given and deriving every
   * row height from that width.
   */
  private static final class Content extends JPanel implements Scrollable, LayoutManager {
    Content() {
      setLayout(this);
    }

    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      // Minimum equals preferred, so the content never squeezes below its full height; the scroll
      // pane scrolls instead.
      return preferredLayoutSize(parent);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      Insets insets = getInsets();
      // Before the first layout the width is 0, so 620 is assumed. For example, with insets of 22
      // on each side, rows are measured at 576 pixels.
      int width = Math.max(1, (getWidth() > 0 ? getWidth() : 620) - insets.left - insets.right);
      int height = insets.top + insets.bottom;
      for (Component component : getComponents()) {
        if ("accountHelpSpace".equals(component.getName())) continue;
        height += gap(component) + height(component, width);
      }
      return new Dimension(width + insets.left + insets.right, height);
    }

    @Override
    public void layoutContainer(Container parent) {
      Insets insets = getInsets();
      int width = Math.max(1, getWidth() - insets.left - insets.right);
      int y = insets.top;
      for (Component component : getComponents()) {
        if ("accountHelpSpace".equals(component.getName())) {
          // The spacer gets whatever height remains below the last row, clamped at 0 when the
          // content overflows.
          component.setBounds(insets.left, y, width, Math.max(0, getHeight() - y - insets.bottom));
          continue;
        }
        y += gap(component);
        int height = height(component, width);
        component.setBounds(insets.left, y, width, height);
        y += height;
      }
    }

    private static int gap(Component component) {
      // A missing, non-Integer or non-JComponent gap counts as 0.
      Object value = component instanceof JComponent item ? item.getClientProperty("front.help.gap") : null;
      return value instanceof Integer amount ? amount : 0;
    }

    /**
     * Wrapped text and the button row depend on width, so they are measured at the given width;
     * any other row uses its preferred height.
     */
    private static int height(Component component, int width) {
      if (component instanceof TextBlock block) return block.height(width);
      if (component instanceof JPanel panel && panel.getLayout() instanceof ActionsLayout actions) {
        return actions.size(panel, width).height;
      }
      return component.getPreferredSize().height;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // Paging moves one viewport height minus 20 pixels of overlap, but never less than 20.
      return Math.max(20, visibleRect.height - 20);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // Tracking the width makes the content follow the viewport width so text rewraps. Not
      // tracking the height lets content taller than the viewport scroll.
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  /**
   * A read-only, non-focusable, word-wrapping text area whose height is computed from the number
   * of wrapped lines at a given width.
   */
  private static final class TextBlock extends JTextArea {
    private final int minimumHeight;

    TextBlock(int minimumHeight) {
      this.minimumHeight = minimumHeight;
      setEditable(false);
      setOpaque(false);
      setLineWrap(true);
      setWrapStyleWord(true);
      setFocusable(false);
    }

    @Override
    public Dimension getPreferredSize() {
      // Reports a tiny width so it never forces the column wider; the height is measured at the
      // current width, or at 548 before the first layout.
      return new Dimension(10, height(getWidth() > 0 ? getWidth() : 548));
    }

    int height(int width) {
      Font font = getFont();
      // Without a font, lines cannot be measured, so the minimum height is used.
      if (font == null) {
        return minimumHeight;
      }
      Insets insets = getInsets();
      int contentWidth = Math.max(1, width - insets.left - insets.right);
      int lines = 0;
      // The -1 limit keeps trailing empty lines. Each empty line is measured as a single space so
      // that it still counts as one line.
      for (String line : getText().split("\n", -1)) {
        AttributedString text = new AttributedString(line.isEmpty() ? " " : line);
        text.addAttribute(TextAttribute.FONT, font);
        LineBreakMeasurer measurer =
            new LineBreakMeasurer(text.getIterator(), getFontMetrics(font).getFontRenderContext());
        // Each nextLayout call consumes as much text as fits in contentWidth, so the loop counts
        // the wrapped lines of this paragraph.
        while (measurer.getPosition() < text.getIterator().getEndIndex()) {
          measurer.nextLayout(contentWidth);
          lines++;
        }
      }
      // For example, 3 lines with a font height of 16 and zero insets gives 3*16+2 = 50, which
      // beats a minimum of 32. Blank text still counts as one line, giving 18 and therefore 32.
      return Math.max(minimumHeight, lines * getFontMetrics(font).getHeight() + insets.top + insets.bottom + 2);
    }
  }

  /**
   * Places the buttons side by side with equal widths when they fit, otherwise stacks them at full
   * width, with a 10-pixel gap either way.
   */
  private static final class ActionsLayout implements LayoutManager {
    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      return preferredLayoutSize(parent);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      return size(parent, parent.getWidth());
    }

    /**
     * For example, buttons preferring 120x40 and 100x40 give itemWidth 120 and a row width of
     * 2*120+10 = 250. A width of 200 reports a stacked height of 40+40+10 = 90; a width of 0 or
     * 250 and above reports 40.
     */
    Dimension size(Container parent, int width) {
      Component[] components = parent.getComponents();
      int itemWidth = 0;
      int itemHeight = 0;
      int stackedHeight = 0;
      for (Component component : components) {
        Dimension size = component.getPreferredSize();
        itemWidth = Math.max(itemWidth, size.width);
        itemHeight = Math.max(itemHeight, size.height);
        stackedHeight += size.height;
      }
      int gap = 10;
      int row = itemWidth * components.length + gap * Math.max(0, components.length - 1);
      int column = stackedHeight + gap * Math.max(0, components.length - 1);
      return new Dimension(row, width > 0 && width < row ? column : itemHeight);
    }

    @Override
    public void layoutContainer(Container parent) {
      Component[] components = parent.getComponents();
      int gap = 10;
      int widest = 0;
      for (Component component : components) {
        widest = Math.max(widest, component.getPreferredSize().width);
      }
      // This is the same threshold as size() for a positive width: every button at the widest
      // preferred width, plus the gaps.
      boolean stack = parent.getWidth() < widest * components.length + gap * Math.max(0, components.length - 1);
      int y = 0;
      for (int index = 0; index < components.length; index++) {
        Component component = components[index];
        int height = component.getPreferredSize().height;
        if (stack) {
          component.setBounds(0, y, parent.getWidth(), height);
          y += height + gap;
        } else {
          // The width is split evenly after the gaps. For example, a width of 400 with two buttons
          // gives (400-10)/2 = 195 each, with the second button at x = 205.
          int width = (parent.getWidth() - gap * Math.max(0, components.length - 1)) / components.length;
          component.setBounds(index * (width + gap), 0, width, height);
        }
      }
    }
  }
}
