/*
 * Shows the folder controls (create, rename, delete, move devices, reload) with a status line, and
 * turns each confirmed dialog into one dispatched Work. Each action captures the current snapshot
 * and opens a dialog whose liveness check needs that same snapshot instance, an unchanged
 * selection and a still-attached Guard on the triggering button. submit then prepares the mutation
 * and passes it to dispatch, and Work.complete later reports the outcome, releases the Guard and
 * refreshes on success. Every entry point must run on the event dispatch thread, and once
 * originalCurrent reports false the panel retires for good.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class CompanyFolderActions extends JPanel implements AutoCloseable {
  private final String language;
  /**
   * Passed unchanged to CompanyFolderMutation.prepare, both for the early validation in
   * moveDevices and for the real preparation in submit.
   */
  private final List<Map<String, Object>> rows;
  private final Supplier<CompanyFolderSnapshot> snapshot;
  private final Supplier<String> selectedFolder;
  private final Supplier<List<String>> selectedDevices;
  /**
   * Polled by current(); a single false answer latches retired, so later true answers are ignored.
   */
  private final BooleanSupplier originalCurrent;
  /**
   * Receives each prepared Work and must eventually call Work.complete on the EDT; if it throws
   * instead, submit completes the work as a failure itself.
   */
  private final Consumer<Work> dispatch;
  private final Runnable refresh;
  final JButton create;
  final JButton rename;
  final JButton delete;
  final JButton move;
  final JButton reload;
  final JTextArea status = new JTextArea();

  /**
   * Non-null from submit until complete, and while set every button, reload included, is disabled.
   */
  private Work pending;
  /**
   * Holds the most recent Work even after it completes, so lastOutcome can still report its
   * result.
   */
  private Work last;
  private boolean retired;
  /**
   * Set once an outcome is shown, and nothing in this class clears it, so after that only reload
   * can be enabled.
   */
  private boolean blocked;

  /**
   * One prepared mutation. It owns the Guard of the dialog that produced it and closes that Guard
   * when it completes.
   */
  final class Work {
    private final CompanyFolderMutation intent;
    private final Guard control;
    private boolean settled;
    /**
     * Null until complete runs, then true or false; failure stays null unless a throwable was
     * passed.
     */
    private Boolean confirmed;
    private Throwable failure;

    private Work(CompanyFolderMutation intent, Guard control) {
      this.intent = intent;
      this.control = control;
    }

    CompanyFolderMutation intent() {
      return intent;
    }

    Boolean confirmed() {
      return confirmed;
    }

    Throwable failure() {
      return failure;
    }

    /**
     * Only the first call counts: settled makes later calls, such as a second report from
     * dispatch, return at once.
     */
    void complete(boolean confirmed, Throwable failure) {
      requireEdt();
      if (settled) {
        return;
      }
      settled = true;
      this.confirmed = confirmed;
      this.failure = failure;
      // Clears pending only when it still points at this work, so the slot is never freed for a
      // different submission.
      if (pending == this) {
        pending = null;
      }
      boolean listed;
      try {
        // The Guard is closed in the finally so its hierarchy listener is removed even if a
        // liveness check throws.
        listed = current() && control.current();
      } finally {
        control.close();
      }
      // If the panel retired or the button moved or was hidden, no status or refresh happens, but
      // the result stays readable through lastOutcome.
      if (!listed) {
        return;
      }
      blocked = true;
      status.setText(text(confirmed ? CompanyFolderText.Key.SAVED : CompanyFolderText.Key.UNCERTAIN));
      refreshState();
      // current() is checked again because refreshState may have just latched retirement; failures
      // never trigger a refresh.
      if (confirmed && current()) {
        refresh.run();
      }
    }

    @Override
    public String toString() {
      // Fixed text that leaves out the mutation and any failure details.
      return "CompanyFolderWork[original-intent,outcome-retained,redacted]";
    }
  }

  CompanyFolderActions(String language,
                       List<Map<String, Object>> rows,
                       Supplier<CompanyFolderSnapshot> snapshot,
                       Supplier<String> selectedFolder,
                       Supplier<List<String>> selectedDevices,
                       BooleanSupplier originalCurrent,
                       Consumer<Work> dispatch,
                       Runnable refresh) {
    requireEdt();
    this.language = language;
    this.rows = rows;
    this.snapshot = snapshot;
    this.selectedFolder = selectedFolder;
    this.selectedDevices = selectedDevices;
    this.originalCurrent = originalCurrent;
    this.dispatch = dispatch;
    this.refresh = refresh;
    setOpaque(false);
    setLayout(new BorderLayout(6, 6));
    JPanel buttonRow = new ResponsiveToolbarPanel();
    buttonRow.setOpaque(false);
    create = button(CompanyFolderText.Key.CREATE, buttonRow);
    rename = button(CompanyFolderText.Key.RENAME, buttonRow);
    delete = button(CompanyFolderText.Key.DELETE, buttonRow);
    move = button(CompanyFolderText.Key.MOVE, buttonRow);
    reload = button(CompanyFolderText.Key.REFRESH, buttonRow);
    status.setEditable(false);
    status.setOpaque(false);
    status.setLineWrap(true);
    status.setWrapStyleWord(true);
    status.setText(text(CompanyFolderText.Key.SELECTION));
    add(buttonRow, BorderLayout.NORTH);
    add(status, BorderLayout.CENTER);
    create.addActionListener(event -> editName(false));
    rename.addActionListener(event -> editName(true));
    delete.addActionListener(event -> deleteFolder());
    move.addActionListener(event -> moveDevices());
    reload.addActionListener(event -> {
      if (current() && pending == null) {
        refresh.run();
      }
    });
    // Buttons start disabled, and nothing is enabled until the owner calls refreshState.
    for (JButton button : List.of(create, rename, delete, move, reload)) {
      button.setEnabled(false);
    }
  }

  private JButton button(CompanyFolderText.Key key, JPanel buttonRow) {
    JButton button = new JButton(text(key));
    // For example, key CREATE gives the component name companyFolderCREATE.
    button.setName("companyFolder" + key.name());
    button.putClientProperty("front.outline", Boolean.TRUE);
    button.setUI(new HighContrastButtonUI());
    button.setOpaque(false);
    button.setContentAreaFilled(true);
    button.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
    buttonRow.add(button);
    return button;
  }

  private String text(CompanyFolderText.Key key) {
    return CompanyFolderText.text(language, key);
  }

  /**
   * Latching check: after one false from originalCurrent, retired stays true and the supplier is
   * never asked again.
   */
  private boolean current() {
    if (retired) {
      return false;
    }
    if (!originalCurrent.getAsBoolean()) {
      retired = true;
    }
    return !retired;
  }

  /**
   * Gate for starting any mutation: the panel is live, no outcome has blocked it, nothing is
   * pending and a snapshot exists.
   */
  private boolean usable() {
    return current() && !blocked && pending == null && snapshot.get() != null;
  }

  void refreshState() {
    requireEdt();
    CompanyFolderSnapshot current = current() ? snapshot.get() : null;
    // Only roles OWNER and ADMIN authorize; any other role, or no snapshot, hides the four
    // mutating buttons.
    boolean authorized = current != null && List.of("OWNER", "ADMIN").contains(current.role());
    boolean allowed = authorized && !blocked && pending == null;
    create.setEnabled(allowed);
    // The selection is read only when actions are allowed, so rename and delete need a selected
    // folder.
    String folder = allowed ? selectedFolder.get() : null;
    rename.setEnabled(allowed && folder != null);
    delete.setEnabled(allowed && folder != null);
    move.setEnabled(allowed);
    // Reload does not depend on the role; it needs only a live panel and no pending work.
    reload.setEnabled(current() && pending == null);
    create.setVisible(authorized);
    rename.setVisible(authorized);
    delete.setVisible(authorized);
    move.setVisible(authorized);
  }

  private void editName(boolean existing) {
    if (!usable()) {
      return;
    }
    CompanyFolderSnapshot observed = snapshot.get();
    String folderId = existing ? selectedFolder.get() : null;
    // Rename proceeds only if the selected folder still exists in the captured snapshot.
    if (existing && (folderId == null || !observed.hasFolder(folderId))) {
      return;
    }
    // The Guard ties the dialog to its button. If submit accepts, the Work owns the Guard;
    // otherwise the finally closes it.
    Guard dialogControl = new Guard(existing ? rename : create);
    boolean submitted = false;
    try {
      JTextField name = new JTextField(
          existing ? observed.folders().stream()
              .filter(folder -> folderId.equals(folder.folderId()))
              .findFirst()
              .orElseThrow()
              .name()
              : "",
          28);
      JPanel content = new JPanel(new BorderLayout(6, 10));
      content.add(new JLabel(text(CompanyFolderText.Key.NAME)), BorderLayout.NORTH);
      content.add(name, BorderLayout.CENTER);
      // Snapshot identity (==) is compared, so any new snapshot instance, even one with equal
      // content, cancels the dialog.
      BooleanSupplier usable = () -> usable()
          && snapshot.get() == observed
          && dialogControl.current()
          && (!existing || Objects.equals(folderId, selectedFolder.get()));
      // The predicate is checked again after the dialog returns, because state may have changed
      // while it was open.
      if (CompanyFolderDialog.confirm(
              this,
              text(existing
                  ? CompanyFolderText.Key.RENAME
                  : CompanyFolderText.Key.CREATE),
              language,
              content,
              usable)
          && usable.getAsBoolean()) {
        submitted = submit(
            observed,
            existing ? "rename" : "create",
            folderId,
            name.getText(),
            List.of(),
            dialogControl);
      }
    } finally {
      if (!submitted) {
        dialogControl.close();
      }
    }
  }

  private void deleteFolder() {
    if (!usable()) {
      return;
    }
    CompanyFolderSnapshot observed = snapshot.get();
    String folderId = selectedFolder.get();
    if (folderId == null || !observed.hasFolder(folderId)) {
      return;
    }
    Guard dialogControl = new Guard(delete);
    boolean submitted = false;
    try {
      BooleanSupplier usable = () -> usable()
          && snapshot.get() == observed
          && dialogControl.current()
          && Objects.equals(folderId, selectedFolder.get());
      int result = ResponsiveMessageDialog.showConfirmDialog(
          this,
          observed.folders().stream()
                  .filter(folder -> folderId.equals(folder.folderId()))
                  .findFirst()
                  .orElseThrow()
                  .name()
              + "\n\n"
              + text(CompanyFolderText.Key.DELETE_CONFIRM),
          text(CompanyFolderText.Key.DELETE),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE,
          usable);
      if (result == JOptionPane.YES_OPTION
          && usable.getAsBoolean()
          && submit(observed, "delete", folderId, null, List.of(), dialogControl)) {
        submitted = true;
      }
    } finally {
      if (!submitted) {
        dialogControl.close();
      }
    }
  }

  private void moveDevices() {
    if (!usable()) {
      return;
    }
    CompanyFolderSnapshot observed = snapshot.get();
    // The selection is frozen here, so the liveness check below cancels if the user changes the
    // device selection while the dialog is open.
    List<String> snapshotDevices = List.copyOf(selectedDevices.get());
    Guard dialogControl = new Guard(move);
    boolean submitted = false;
    try {
      // Validates the move before any dialog opens; the prepared result is dropped, and an
      // IOException shows INVALID instead.
      CompanyFolderMutation.prepare(observed, rows, "move", null, null, snapshotDevices);
      JComboBox<Destination> destination = new JComboBox<>();
      // The first entry has a null id and stands for the unfiled destination.
      destination.addItem(new Destination(null, text(CompanyFolderText.Key.UNFILED)));
      for (CompanyFolderSnapshot.Folder folder : observed.folders()) {
        destination.addItem(new Destination(folder.folderId(), folder.name()));
      }
      destination.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index, boolean selected, boolean focused) {
          JLabel label = (JLabel) super.getListCellRendererComponent(
              list, value, index, selected, focused);
          // Turns off HTML rendering so folder names are drawn as plain text.
          label.putClientProperty("html.disable", Boolean.TRUE);
          label.setText(value instanceof Destination entry ? entry.name() : "");
          return label;
        }
      });
      JPanel content = new JPanel(new BorderLayout(6, 10));
      // For example, three selected devices give a label starting with "3 · ".
      content.add(new JLabel(snapshotDevices.size() + " · " + text(CompanyFolderText.Key.DESTINATION)),
          BorderLayout.NORTH);
      content.add(destination, BorderLayout.CENTER);
      BooleanSupplier usable = () -> usable()
          && snapshot.get() == observed
          && dialogControl.current()
          && snapshotDevices.equals(selectedDevices.get());
      if (CompanyFolderDialog.confirm(
              this, text(CompanyFolderText.Key.MOVE), language, content, usable)
          && usable.getAsBoolean()
          && destination.getSelectedItem() instanceof Destination selected
          && submit(
              observed,
              "move",
              selected.id(),
              null,
              snapshotDevices,
              dialogControl)) {
        submitted = true;
      }
    } catch (IOException exception) {
      if (current()) {
        status.setText(text(CompanyFolderText.Key.INVALID));
      }
    } finally {
      if (!submitted) {
        dialogControl.close();
      }
    }
  }

  /**
   * Returns true only when a Work was handed to dispatch; the caller then leaves the Guard open
   * for that Work to close.
   */
  private boolean submit(
      CompanyFolderSnapshot observed,
      String operation,
      String value,
      String right,
      List<String> devices,
      Guard dialogControl) {
    if (!usable() || snapshot.get() != observed || !dialogControl.current()) {
      return false;
    }
    CompanyFolderMutation prepared;
    try {
      prepared = CompanyFolderMutation.prepare(
          observed, rows, operation, value, right, devices);
    } catch (IOException exception) {
      status.setText(text(CompanyFolderText.Key.INVALID));
      return false;
    }
    // The same checks run again after prepare, so a snapshot swap or retirement during preparation
    // still aborts.
    if (!usable()
        || snapshot.get() != observed
        || !dialogControl.current()) {
      return false;
    }
    Work work = new Work(prepared, dialogControl);
    last = work;
    // pending is set before refreshState, so all buttons are disabled while dispatch runs.
    pending = work;
    status.setText(text(CompanyFolderText.Key.SAVING));
    refreshState();
    try {
      dispatch.accept(work);
    } catch (RuntimeException | Error error) {
      if (!work.settled) {
        work.complete(false, error);
      }
      throw error;
    }
    return true;
  }

  Work lastOutcome() {
    return last;
  }

  /**
   * Submits without a dialog, anchoring the Guard on the create button. Because Guard.current
   * needs every component visible, this is rejected while create is hidden.
   */
  boolean submitPrepared(String operation, String folderId, String name, List<String> devices) {
    requireEdt();
    Guard control = new Guard(create);
    boolean accepted = submit(snapshot.get(), operation, folderId, name, devices, control);
    if (!accepted) {
      control.close();
    }
    return accepted;
  }

  @Override
  public void close() {
    requireEdt();
    retired = true;
    // Closing the pending Work's Guard makes its later complete skip the status update and the
    // refresh.
    if (pending != null) {
      pending.control.close();
    }
    // With retired set, refreshState hides the mutating buttons and disables them all.
    refreshState();
  }

  record Destination(String id, String name) {
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Records the parent chain from a button up to this panel and reports false once any link is
   * hidden or re-parented.
   */
  private final class Guard implements AutoCloseable {
    private final List<Component> chain = new ArrayList<>();
    private final Component control;
    private final HierarchyListener listener;
    private boolean closed;

    private Guard(Component control) {
      this.control = control;
      boolean linked = false;
      // Walks parents upward and stops at this panel; a chain that never reaches it marks the
      // Guard invalid from the start.
      for (Component component = control; component != null; component = component.getParent()) {
        chain.add(component);
        if (component == CompanyFolderActions.this) {
          linked = true;
          break;
        }
      }
      linked = linked && !chain.isEmpty() && chain.get(chain.size() - 1) == CompanyFolderActions.this;
      if (!linked) {
        invalid = true;
      }
      // Runs the check on parent, displayability or showing changes, so a detached button latches
      // invalid without waiting for a poll.
      listener = event -> {
        if ((event.getChangeFlags()
            & (HierarchyEvent.PARENT_CHANGED
                | HierarchyEvent.DISPLAYABILITY_CHANGED
                | HierarchyEvent.SHOWING_CHANGED)) != 0) {
          current();
        }
      };
      control.addHierarchyListener(listener);
    }

    /**
     * Fails if the chain is invalid, the Guard is closed or the panel retired. Otherwise every
     * chain member must be visible and keep the recorded parent.
     */
    boolean current() {
      if (invalid || closed || retired) {
        return false;
      }
      for (int index = 0; index < chain.size(); index++) {
        Component component = chain.get(index);
        if (!component.isVisible()
            || (index + 1 < chain.size() && component.getParent() != chain.get(index + 1))) {
          invalid = true;
          return false;
        }
      }
      return true;
    }

    /**
     * Once set it is never cleared, so a button that is hidden and then shown again still fails.
     */
    private boolean invalid;

    @Override
    public void close() {
      if (!closed) {
        closed = true;
        control.removeHierarchyListener(listener);
      }
    }
  }

  /**
   * Every public entry point and Work.complete call this; from any other thread they throw
   * IllegalStateException.
   */
  private static void requireEdt() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Original folder UI requires EDT");
    }
  }
}
