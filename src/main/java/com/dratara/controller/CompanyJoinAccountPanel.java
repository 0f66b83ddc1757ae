/*
 * Shows a Swing panel where a signed-in user enters a company code to join a company, and lists
 * that account's join requests. open() and a refresh click call load, which fetches the account's
 * company profile on a SwingWorker. join() sends the normalized code on a second worker and, if it
 * succeeds, reloads with the receipt so the status area can confirm the result. Each worker
 * captures the token, the account generation and the panel's own generation counter, and its
 * result is applied only while all three still match. leave() bumps the counter, which makes every
 * in-flight result stale, and resets the panel to the sign-in prompt.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyAccountText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

final class CompanyJoinAccountPanel extends JPanel {
  private final PortalClient portal;
  private final Supplier<String> token;
  private final LongSupplier accountGeneration;
  private final Runnable changed;
  private final Consumer<Throwable> failureObserver;
  private final JTextArea title = new JTextArea(2, 24);
  private final JTextArea help = new JTextArea(5, 24);
  private final JTextArea history = new JTextArea(5, 24);
  private final JTextArea status = new JTextArea(3, 24);
  private final JLabel codeLabel = new JLabel();
  private final JTextField code = new JTextField();
  private final JButton join = new JButton();
  private final JButton refresh = new JButton();
  /**
   * The profile from the last successful load; null keeps the code field and the join button
   * disabled. loadedToken and loadedAccountGeneration record which sign-in that profile belongs
   * to.
   */
  private PortalClient.CompanyPrimaryProfile loaded;
  private String loadedToken;
  private String language = "en";
  /**
   * Taken from the last join receipt; render uses them to put a confirmation line above the status
   * message.
   */
  private String joinedStatus;
  private String joinedCompany;
  private long loadedAccountGeneration;
  /**
   * Raised by load and leave but not by join; volatile because requireCurrent reads it on the
   * worker thread.
   */
  private volatile long generation;
  /**
   * True while a worker is in flight, and it blocks both load and join.
   */
  private boolean busy;
  /**
   * Set when a join failed, so the request may or may not have reached the portal; join stays
   * disabled until a reload or leave clears it.
   */
  private boolean uncertain;
  /**
   * The status message key; null shows no message.
   */
  private CompanyJoinAccountText.Key statusKey = CompanyJoinAccountText.Key.SIGN_IN;

  CompanyJoinAccountPanel(
      PortalClient client,
      Supplier<String> tokenSupplier,
      LongSupplier accountGenerationSupplier,
      Runnable changedCallback,
      Consumer<Throwable> failureObserverCallback) {
    super(new GridBagLayout());
    portal = Objects.requireNonNull(client);
    token = Objects.requireNonNull(tokenSupplier);
    accountGeneration = Objects.requireNonNull(accountGenerationSupplier);
    changed = Objects.requireNonNull(changedCallback);
    failureObserver = Objects.requireNonNull(failureObserverCallback);
    setName("companyJoinAccount");
    setOpaque(false);
    setAlignmentX(Component.LEFT_ALIGNMENT);
    for (JTextArea area : new JTextArea[] {title, help, history, status}) {
      area.setEditable(false);
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      area.setOpaque(false);
      area.setForeground(UiTheme.MUTED);
    }
    history.setName("companyJoinAccountHistory");
    status.setName("companyJoinAccountStatus");
    JScrollPane pane = new JScrollPane(history);
    pane.setOpaque(false);
    pane.getViewport().setOpaque(false);
    code.setName("companyJoinAccountCode");
    codeLabel.setLabelFor(code);
    code.setMinimumSize(new Dimension(0, 36));
    code.setPreferredSize(new Dimension(240, 36));
    join.setName("companyJoinAccountSubmit");
    refresh.setName("companyJoinAccountRefresh");
    for (JButton button : new JButton[] {join, refresh}) {
      button.setUI(new HighContrastButtonUI());
      button.setBackground(button == join ? UiTheme.ACCENT : UiTheme.SURFACE);
      button.setForeground(button == join ? Color.WHITE : UiTheme.ACCENT);
      button.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
    }
    JPanel panel = new JPanel(new GridLayout(0, 1, 0, 8));
    panel.setOpaque(false);
    panel.add(join);
    panel.add(refresh);
    panel.setMinimumSize(new Dimension(0, 88));
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = new Insets(0, 0, 10, 0);
    // Each component's gridy is its array index, so this array sets the top-to-bottom order, with
    // a 10-pixel gap below each one.
    Component[] components = {title, help, codeLabel, code, panel, status, pane};
    for (int i = 0; i < components.length; i++) {
      constraints.gridy = i;
      add(components[i], constraints);
    }
    // Pressing Enter in the code field submits the code, just as the join button does.
    join.addActionListener(event -> join());
    code.addActionListener(event -> join());
    refresh.addActionListener(event -> open());
    // setLanguage fills every label and renders the panel, and enabled disables input because
    // nothing is loaded yet.
    setLanguage("en");
    enabled();
  }

  void setLanguage(String languageCode) {
    // A null code falls back to English, and the status and history text is rendered again in the
    // new language.
    language = languageCode == null ? "en" : languageCode;
    title.setText(text(CompanyJoinAccountText.Key.TITLE));
    help.setText(text(CompanyJoinAccountText.Key.HELP));
    codeLabel.setText(text(CompanyJoinAccountText.Key.CODE));
    code.getAccessibleContext().setAccessibleName(codeLabel.getText());
    join.setText(text(CompanyJoinAccountText.Key.JOIN));
    refresh.setText(text(CompanyJoinAccountText.Key.REFRESH));
    render();
    // The bold title font is set after UiFonts.apply so that apply does not overwrite it.
    UiFonts.apply(this);
    title.setFont(UiFonts.font(Font.BOLD, 15f));
  }

  void open() {
    // With no receipt, load clears any earlier confirmation line.
    load(null);
  }

  void leave() {
    // Incrementing first makes every running worker's done() treat its result as stale and discard
    // it.
    generation++;
    busy = false;
    uncertain = false;
    loaded = null;
    loadedToken = null;
    joinedStatus = null;
    joinedCompany = null;
    code.setText("");
    statusKey = CompanyJoinAccountText.Key.SIGN_IN;
    render();
    enabled();
  }

  private void load(PortalClient.CompanyJoinReceipt receipt) {
    // A second load while a worker runs is ignored; join's done() clears busy before it calls load
    // with the receipt.
    if (busy) return;
    String originalToken = token.get();
    long originalAccountGeneration = accountGeneration.getAsLong();
    // Earlier load and join workers now fail the generation check.
    long originalGeneration = ++generation;
    loaded = null;
    loadedToken = null;
    joinedStatus = receipt == null ? null : receipt.status();
    joinedCompany = receipt == null ? null : receipt.companyId();
    uncertain = false;
    // A blank or missing token means no one is signed in, so the panel resets instead of calling
    // the portal.
    if (originalToken == null || originalToken.isBlank()) {
      leave();
      return;
    }
    busy = true;
    statusKey = CompanyJoinAccountText.Key.LOADING;
    render();
    enabled();
    new SwingWorker<PortalClient.CompanyPrimaryProfile, Void>() {
      @Override
      protected PortalClient.CompanyPrimaryProfile doInBackground() throws Exception {
        // Checked before the network call, so a request that went stale while queued is never
        // sent.
        requireCurrent(originalToken, originalAccountGeneration, originalGeneration);
        return portal.companyPrimaryProfile(originalToken);
      }

      @Override
      protected void done() {
        if (!current(originalToken, originalAccountGeneration, originalGeneration)) {
          // If the generation still matches, the token or account changed while this was the
          // newest request, so the panel resets. Otherwise a newer request owns the panel and
          // nothing is done.
          retireIfOriginal(originalGeneration);
          return;
        }
        busy = false;
        try {
          // get() rethrows a background failure wrapped in ExecutionException; a null statusKey
          // clears the loading message.
          loaded = get();
          loadedToken = originalToken;
          loadedAccountGeneration = originalAccountGeneration;
          statusKey = null;
        } catch (Exception exception) {
          // After a failed load the profile is dropped, so only refresh stays enabled.
          loaded = null;
          loadedToken = null;
          statusKey = CompanyJoinAccountText.Key.UNCONFIRMED;
          observe(exception);
        }
        render();
        enabled();
      }
    }.execute();
  }

  private void join() {
    if (busy || uncertain || loaded == null) return;
    // If the user or account changed since the profile loaded, the panel resets instead of joining
    // on behalf of a different account.
    if (!Objects.equals(loadedToken, token.get())
        || loadedAccountGeneration != accountGeneration.getAsLong()) {
      leave();
      return;
    }
    final String companyCode;
    try {
      // An empty normalized code is handled like an invalid one: the INVALID message is shown
      // without starting a worker, and the enabled state stays as it was.
      companyCode = CompanyAccountText.normalizedCode(code.getText());
      if (companyCode.isEmpty()) throw new IllegalArgumentException("Company code required");
    } catch (IllegalArgumentException exception) {
      joinedStatus = null;
      statusKey = CompanyJoinAccountText.Key.INVALID;
      render();
      return;
    }
    String originalToken = loadedToken;
    long originalAccountGeneration = loadedAccountGeneration;
    // Join reuses the current generation instead of raising it, so leave or a later load is what
    // retires it.
    long originalGeneration = generation;
    busy = true;
    joinedStatus = null;
    statusKey = CompanyJoinAccountText.Key.LOADING;
    render();
    enabled();
    new SwingWorker<PortalClient.CompanyJoinReceipt, Void>() {
      @Override
      protected PortalClient.CompanyJoinReceipt doInBackground() throws Exception {
        requireCurrent(originalToken, originalAccountGeneration, originalGeneration);
        return portal.joinCompany(originalToken, companyCode);
      }

      @Override
      protected void done() {
        if (!current(originalToken, originalAccountGeneration, originalGeneration)) {
          retireIfOriginal(originalGeneration);
          return;
        }
        busy = false;
        try {
          PortalClient.CompanyJoinReceipt receipt = get();
          code.setText("");
          // The callback may change the token or account generation, so currency is checked again
          // before reloading.
          changed.run();
          if (!current(originalToken, originalAccountGeneration, originalGeneration)) {
            retireIfOriginal(originalGeneration);
            return;
          }
          // Reloading with the receipt lets render compare the receipt with fresh request history.
          load(receipt);
        } catch (Exception exception) {
          // The join may have taken effect on the server, so join stays disabled until a refresh
          // reloads the profile.
          uncertain = true;
          statusKey = CompanyJoinAccountText.Key.UNCONFIRMED;
          observe(exception);
          render();
          enabled();
        }
      }
    }.execute();
  }

  private boolean current(String originalToken, long originalAccountGeneration, long originalGeneration) {
    // All three snapshots must match: the panel generation, the token compared by equals, and the
    // account generation.
    return generation == originalGeneration
        && Objects.equals(originalToken, token.get())
        && originalAccountGeneration == accountGeneration.getAsLong();
  }

  private void retireIfOriginal(long originalGeneration) {
    // A stale result resets the panel only if no newer request has started since.
    if (generation == originalGeneration) leave();
  }

  private void requireCurrent(String originalToken, long originalAccountGeneration, long originalGeneration)
      throws IOException {
    // The IOException ends doInBackground early; done() then sees the request as stale, or, if it
    // is only interrupted, reports a failure.
    if (!current(originalToken, originalAccountGeneration, originalGeneration)
        || Thread.currentThread().isInterrupted()) {
      throw new IOException("Company join request retired");
    }
  }

  private void enabled() {
    boolean ready = !busy && !uncertain && loaded != null;
    code.setEnabled(ready);
    join.setEnabled(ready);
    // Refresh stays available when nothing is loaded or the outcome is uncertain, so the user can
    // always recover by reloading.
    refresh.setEnabled(!busy);
  }

  private void observe(Exception exception) {
    // Unwraps the ExecutionException from get() so the observer receives the portal's own
    // exception.
    Throwable cause = exception instanceof ExecutionException && exception.getCause() != null
        ? exception.getCause()
        : exception;
    try {
      failureObserver.accept(cause);
    } catch (RuntimeException ignored) {
      // Observer failures must not affect the panel state.
    }
  }

  private String text(CompanyJoinAccountText.Key key) {
    return CompanyJoinAccountText.text(language, key);
  }

  private CompanyJoinAccountText.Key historyKey(PortalClient.CompanyMembershipRequest request) {
    // APPROVED needs an active approval and the company among the loaded companies, compared
    // case-insensitively. REMOVED or SUSPENDED membership is checked before the request status, so
    // a PENDING request with REMOVED membership shows INACTIVE.
    boolean active = request.approvalActive()
        && loaded.companies().stream().anyMatch(choice ->
            choice.companyId().equalsIgnoreCase(request.companyId()));
    if (active) return CompanyJoinAccountText.Key.APPROVED;
    if (request.membershipStatus().equals("REMOVED") || request.membershipStatus().equals("SUSPENDED")) {
      return CompanyJoinAccountText.Key.INACTIVE;
    }
    if (request.status().equals("PENDING")) return CompanyJoinAccountText.Key.PENDING;
    if (request.status().equals("REJECTED")) return CompanyJoinAccountText.Key.REJECTED;
    return request.membershipStatus().equals("INVITED")
        ? CompanyJoinAccountText.Key.INVITED
        : CompanyJoinAccountText.Key.INACTIVE;
  }

  private CompanyJoinAccountText.Key confirmedKey() {
    // Only called when joinedStatus and loaded are both non-null. It prefers the first history
    // entry for the joined company, then membership in the company list, then the receipt's own
    // status.
    Optional<PortalClient.CompanyMembershipRequest> current = loaded.joinRequests().stream()
        .filter(request -> request.companyId().equalsIgnoreCase(joinedCompany))
        .findFirst();
    if (current.isPresent()) return historyKey(current.get());
    if (loaded.companies().stream().anyMatch(choice ->
        choice.companyId().equalsIgnoreCase(joinedCompany))) {
      return CompanyJoinAccountText.Key.APPROVED;
    }
    return joinedStatus.equals("INVITED")
        ? CompanyJoinAccountText.Key.INVITED
        : CompanyJoinAccountText.Key.UNCONFIRMED;
  }

  private void render() {
    // For example, a receipt with status INVITED, no matching history and a null statusKey makes
    // the status area show the INVITED text followed by a newline.
    String prefix =
        joinedStatus == null || loaded == null ? "" : text(confirmedKey()) + "\n";
    status.setText(prefix + (statusKey == null ? "" : text(statusKey)));
    StringBuilder builder = new StringBuilder(text(CompanyJoinAccountText.Key.HISTORY)).append('\n');
    // With no profile, the history area is cleared completely, including its header.
    if (loaded == null) {
      history.setText("");
      return;
    }
    if (loaded.joinRequests().isEmpty()) {
      // The EMPTY text follows the header, and the loop below adds nothing because the list is
      // empty.
      builder.append(text(CompanyJoinAccountText.Key.EMPTY));
    }
    for (PortalClient.CompanyMembershipRequest request : loaded.joinRequests()) {
      // Each request becomes one line, its name, a separator and its status text from historyKey.
      builder.append(request.name()).append(" · ").append(text(historyKey(request))).append('\n');
    }
    history.setText(builder.toString());
  }
}
