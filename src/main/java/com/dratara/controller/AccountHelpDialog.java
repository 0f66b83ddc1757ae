/*
 * Shows a non-modal account recovery window that sends reset or verification requests and then
 * submits a code with an optional new password. Each portal call runs on a background SwingWorker
 * through work(), which uses the busy flag to refuse overlapping requests and turns failures into
 * localized status text. The constructor wires listeners onto the fields AccountHelpPanel exposes.
 * If the token supplier yields a value, the constructor also checks in the background whether that
 * account is a super admin and adds an administrator button. admin() opens a document-modal form
 * and requires the supplier to keep returning the same token before, after and inside the request.
 */
package com.dratara.controller;

import com.dratara.p2p.AccountUiText;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

final class AccountHelpDialog extends JDialog {
  private final PortalClient portal;
  private final String language;
  private final AccountHelpPanel panel;
  private final JTextArea status;
  private final JTextField email;
  private final JTextField code;
  private final JPasswordField password;
  private final JPasswordField confirm;
  private final JComboBox<String> mode;
  private final JButton send;
  private final JButton submit;
  /**
   * Set at the start of work and cleared in its done step, so a second click while a request is
   * running starts nothing.
   */
  private boolean busy;

  AccountHelpDialog(
      JFrame owner,
      PortalClient portal,
      String language,
      String initialEmail,
      Supplier<String> openedToken) {
    super(owner, false);
    this.portal = portal;
    this.language = language;
    setTitle(t(AccountUiText.Key.HELP));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    panel = new AccountHelpPanel(language, initialEmail);
    status = panel.status;
    email = panel.email;
    code = panel.code;
    password = panel.password;
    confirm = panel.confirm;
    mode = panel.mode;
    send = panel.send;
    submit = panel.submit;
    send.addActionListener(event -> {
      String mail = email.getText().trim();
      // Index 0 of the mode list is reset and index 1 is verification, following the item order in
      // AccountHelpPanel; the request step sends empty code and password values.
      String action = mode.getSelectedIndex() == 0 ? "request-reset" : "request-verification";
      work(() -> portal.accountRecovery(action, mail, "", ""), t(AccountUiText.Key.SENT));
    });
    submit.addActionListener(event -> {
      char[] first = password.getPassword();
      char[] second = confirm.getPassword();
      boolean reset = mode.getSelectedIndex() == 0;
      // The two passwords are compared only in reset mode; both arrays are zeroed on the mismatch
      // path as well.
      if (reset && !Arrays.equals(first, second)) {
        Arrays.fill(first, '\0');
        Arrays.fill(second, '\0');
        status.setText(t(AccountUiText.Key.MISMATCH));
        return;
      }
      // The password becomes a String for the background call, and both char arrays and both
      // fields are cleared before the request starts.
      String value = new String(first);
      Arrays.fill(first, '\0');
      Arrays.fill(second, '\0');
      String mail = email.getText().trim();
      String token = code.getText().trim();
      password.setText("");
      confirm.setText("");
      work(
          () -> portal.accountRecovery(reset ? "reset" : "verify", mail, token, value),
          t(AccountUiText.Key.DONE));
    });
    // The token is read once here; later checks compare it with a fresh supplier value to detect a
    // sign-out or account switch.
    String ownedToken = openedToken.get();
    if (ownedToken != null) {
      new SwingWorker<Boolean, Void>() {
        @Override
        protected Boolean doInBackground() throws Exception {
          return Boolean.TRUE.equals(portal.accountSecurity(ownedToken).get("superAdmin"));
        }

        @Override
        protected void done() {
          try {
            // The button is added only for a super admin, only if this window still exists, and
            // only if the same token is still current; any failure from the lookup is swallowed
            // and leaves no button.
            if (get().booleanValue() && isDisplayable() && ownedToken.equals(openedToken.get())) {
              JButton button = new JButton(t(AccountUiText.Key.ADMIN));
              button.addActionListener(event -> admin(ownedToken, openedToken));
              panel.addAdministratorButton(button);
            }
          } catch (Exception ignored) {
          }
        }
      }.execute();
    }
    setContentPane(panel);
    pack();
    // The work area comes from the owner's screen when there is an owner, otherwise from this
    // dialog's own graphics configuration.
    Rectangle available = WorkspaceResponsiveSizing.workArea(
        (owner == null ? getGraphicsConfiguration() : owner.getGraphicsConfiguration()).getBounds(),
        Toolkit.getDefaultToolkit().getScreenInsets((owner == null
            ? getGraphicsConfiguration()
            : owner.getGraphicsConfiguration())));
    setMinimumSize(WorkspaceResponsiveSizing.minimum(new Dimension(360, 280), available, getInsets()));
    setBounds(WorkspaceResponsiveSizing.bounds(panel.getPreferredSize(), available, getInsets()));
    setVisible(true);
  }

  /**
   * Switching to index 1 also fires the panel's mode listener, which clears the password fields.
   */
  void showVerification() {
    mode.setSelectedIndex(1);
    status.setText(t(AccountUiText.Key.SENT));
  }

  private String t(AccountUiText.Key key) {
    return AccountUiText.text(language, key);
  }

  /**
   * done runs on the event thread and clears busy even after disposal, but touches the panel only
   * while the window is displayable. get() rethrows the task's failure wrapped, so the cause is
   * checked for a PortalException code; any other failure maps through an empty code.
   */
  private void work(Task task, String success) {
    if (busy) return;
    busy = true;
    panel.setBusy(true);
    status.setText(t(AccountUiText.Key.WORKING));
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        task.run();
        return null;
      }

      @Override
      protected void done() {
        busy = false;
        if (!isDisplayable()) return;
        panel.setBusy(false);
        try {
          get();
          status.setText(success);
        } catch (Exception exception) {
          String code = exception.getCause() instanceof PortalClient.PortalException portal
              ? portal.code()
              : "";
          status.setText(t(AccountUiText.error(code)));
        }
      }
    }.execute();
  }

  /**
   * Disposes this whole window instead of opening the form when the token has changed since the
   * button was created.
   */
  private void admin(String ownedToken, Supplier<String> openedToken) {
    if (!ownedToken.equals(openedToken.get())) {
      dispose();
      return;
    }
    AccountHelpPanel.AdministratorForm form = new AccountHelpPanel.AdministratorForm(language);
    JTextField target = form.target;
    JPasswordField current = form.currentPassword;
    JComboBox<String> action = form.action;
    JDialog dialog = new JDialog(this, t(AccountUiText.Key.ADMIN), Dialog.ModalityType.DOCUMENT_MODAL);
    // Uses a one-element array so the button lambda can record the choice for code that runs after
    // the modal wait.
    boolean[] confirmed = new boolean[1];
    JButton cancel = ResponsiveDecisionPanel.decisionButton(language, false);
    JButton confirm = ResponsiveDecisionPanel.decisionButton(language, true);
    ResponsiveDecisionPanel actions =
        new ResponsiveDecisionPanel(form, null, java.util.List.of(cancel, confirm));
    cancel.addActionListener(event -> dialog.dispose());
    confirm.addActionListener(event -> {
      if (isDisplayable() && ownedToken.equals(openedToken.get())) confirmed[0] = true;
      dialog.dispose();
    });
    dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    dialog.setContentPane(actions);
    // Cancel is the default button, so Enter and Escape both close the form without confirming.
    dialog.getRootPane().setDefaultButton(cancel);
    dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
        KeyStroke.getKeyStroke("ESCAPE"),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    char[] password = null;
    try {
      dialog.pack();
      Rectangle available = WorkspaceResponsiveSizing.workArea(
          getGraphicsConfiguration().getBounds(),
          Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration()));
      Rectangle dialogBounds = WorkspaceResponsiveSizing.bounds(actions.getPreferredSize(), available,
          dialog.getInsets());
      actions.setSize(Math.max(1, dialogBounds.width - dialog.getInsets().left - dialog.getInsets().right),
          Math.max(1, dialogBounds.height - dialog.getInsets().top - dialog.getInsets().bottom));
      dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(actions.getMinimumSize(), available,
          dialog.getInsets()));
      dialog.setBounds(WorkspaceResponsiveSizing.bounds(actions.getPreferredSize(), available,
          dialog.getInsets()));
      // Blocks here because the form is document-modal, and returns once the form is disposed.
      dialog.setVisible(true);
      // Repeats the validity checks, since the window or the account may have changed while the
      // form was open.
      if (!confirmed[0] || !isDisplayable() || !ownedToken.equals(openedToken.get())) return;
      password = current.getPassword();
      String value = new String(password);
      Arrays.fill(password, '\0');
      current.setText("");
      String address = target.getText().trim();
      String change = action.getSelectedIndex() == 0 ? "add" : "remove";
      work(
          () -> {
            // Checks one last time on the worker thread just before the network call; this
            // exception has no PortalException cause, so it is shown as the generic error.
            if (!ownedToken.equals(openedToken.get())) throw new IllegalStateException("Account changed");
            portal.changeSuperAdmin(ownedToken, change, address, value);
          },
          t(AccountUiText.Key.SAVED));
    } finally {
      // Runs on every exit, including the early return, so the typed password never stays in the
      // form.
      if (password != null) Arrays.fill(password, '\0');
      current.setText("");
      dialog.dispose();
    }
  }

  @Override
  public void dispose() {
    // Both password fields are cleared before the window is released.
    if (panel != null) panel.clearSecrets();
    super.dispose();
  }

  /**
   * Works like Runnable but may throw checked exceptions, which reach done through get().
   */
  private interface Task {
    void run() throws Exception;
  }
}
