/*
 * Runs a document-modal apply/cancel dialog around caller-supplied content and returns true only
 * if the user applied while the current predicate still held. The predicate is checked before
 * showing, bound into DecisionBinding during display, and checked again after the dialog closes.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

final class CompanyFolderDialog {
  private CompanyFolderDialog() {}

  static boolean confirm(Component owner, String title, String language,
                         JComponent content, BooleanSupplier current) {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("EDT required");
    }
    Window parent = SwingUtilities.getWindowAncestor(owner);
    // Returns false without showing anything when there is no displayable owner window or the
    // predicate already fails.
    if (parent == null || !parent.isDisplayable() || !current.getAsBoolean()) {
      return false;
    }
    JButton apply = ResponsiveDecisionPanel.decisionButton(language, true);
    JButton cancel = ResponsiveDecisionPanel.decisionButton(language, false);
    ResponsiveDecisionPanel panel =
        new ResponsiveDecisionPanel(content, null, List.of(apply, cancel));
    JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.DOCUMENT_MODAL);
    ResponsiveMessageDialog.DecisionBinding binding = new ResponsiveMessageDialog.DecisionBinding(
        apply,
        cancel,
        () -> parent.isDisplayable() && current.getAsBoolean(),
        dialog::isShowing,
        dialog::dispose);
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    WindowAdapter closing = new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        binding.cancel();
      }
    };
    try {
      // The window close button and Escape both go through binding.cancel instead of closing the
      // dialog directly.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.setResizable(true);
      dialog.setContentPane(panel);
      dialog.addWindowListener(closing);
      // Cancel is the default button, so pressing Enter declines rather than applies.
      dialog.getRootPane().setDefaultButton(cancel);
      dialog.getRootPane().registerKeyboardAction(
          event -> binding.cancel(), escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
      UiFonts.apply(panel);
      UiTheme.polish(panel);
      dialog.pack();
      GraphicsConfiguration configuration = parent.getGraphicsConfiguration();
      if (configuration == null) {
        return false;
      }
      Rectangle usable = WorkspaceResponsiveSizing.workArea(
          configuration.getBounds(),
          Toolkit.getDefaultToolkit().getScreenInsets(configuration));
      Rectangle bounds = WorkspaceResponsiveSizing.bounds(
          new Dimension(
              520,
              Math.min(440, usable.height)),
          usable,
          dialog.getInsets());
      dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
          panel.getMinimumSize(), usable, dialog.getInsets()));
      dialog.setBounds(bounds);
      if (!current.getAsBoolean()) {
        return false;
      }
      // setVisible blocks here, because the dialog is modal, until the binding disposes it.
      dialog.setVisible(true);
      return binding.result() == JOptionPane.YES_OPTION && current.getAsBoolean();
    } finally {
      binding.close();
      dialog.removeWindowListener(closing);
      dialog.getRootPane().unregisterKeyboardAction(escape);
      dialog.getRootPane().setDefaultButton(null);
      // The caller's content component is moved off the dialog before dispose, and all listeners
      // and keystrokes are removed.
      dialog.setContentPane(new JPanel());
      dialog.dispose();
    }
  }
}
