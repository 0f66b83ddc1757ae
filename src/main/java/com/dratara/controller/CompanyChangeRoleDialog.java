/*
 * Shows a caller-supplied role form inside an OK/Cancel decision panel, in a document-modal dialog
 * owned by the given component's window, and returns whether OK was chosen. confirm builds a
 * Content around the Form and sizes the dialog to the screen work area. It then captures the
 * form's ancestry and shows the dialog. Afterwards it undoes every binding it made and detaches
 * the form before returning. Content and Scope are one-way guards: once a check fails they stay
 * retired, and close on either runs its cleanup at most once. All of this must run on the event
 * dispatch thread, and failures are gathered through attempt and rethrown only after every cleanup
 * step has run.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyUiText;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/// Shows the role form as a document-modal OK/Cancel dialog and detaches the form again before returning.
final class CompanyChangeRoleDialog {
    private CompanyChangeRoleDialog() {
    }

    /// Returns true only when OK was chosen while the owner stayed current. Every cleanup step runs;
    /// collected failures are rethrown afterwards.
    static boolean confirm(Component owner, String title, String language, Form content,
            BooleanSupplier originalCurrent) {
        requireEdt();
        Objects.requireNonNull(owner);
        Objects.requireNonNull(title);
        Objects.requireNonNull(content);
        Objects.requireNonNull(originalCurrent);
        // A Window owner is used as is; any other component is resolved to its window ancestor,
        // which is null outside a window and then ends the call with false.
        Window ownerWindow = owner instanceof Window asWindow
                ? asWindow : SwingUtilities.getWindowAncestor(owner);
        // Displayability is read both before and after originalCurrent runs, so the outcome
        // reflects the owner once that supplier has returned; a failed check returns before any
        // component is built.
        if (ownerWindow == null || !ownerWindow.isDisplayable() || !originalCurrent.getAsBoolean()
                || !ownerWindow.isDisplayable()) {
            return false;
        }
        // Building Content wraps the form in the decision panel, so from here on the finally block
        // is responsible for detaching the form again.
        var surface = new Content(content, language);
        JDialog dialog = null;
        ResponsiveMessageDialog.DecisionBinding decisions = null;
        WindowAdapter closeHandler = null;
        var escape = KeyStroke.getKeyStroke("ESCAPE");
        var accepted = false;
        // Carries the body's exception together with any cleanup exceptions folded in later, so
        // all of them are reported by one rethrow.
        Throwable cleanupFailure = null;
        try {
            // Rechecked after Content is built, because wrapping the form may already have moved
            // it; if any part is false no dialog is created and the call returns false after
            // cleanup.
            if (originalCurrent.getAsBoolean() && surface.current() && ownerWindow.isDisplayable()) {
                dialog = new JDialog(ownerWindow, title, Dialog.ModalityType.DOCUMENT_MODAL);
                var modalDialog = dialog;
                // The title-bar close does nothing by itself; the window listener added below
                // routes it to cancel instead.
                dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                dialog.setResizable(true);
                dialog.setContentPane(surface.panel);
                // Liveness of this particular dialog: besides the owner and form checks, it
                // requires that the dialog's content pane is still the decision panel, so swapping
                // the pane out counts as no longer current.
                BooleanSupplier dialogCurrent = () -> ownerWindow.isDisplayable()
                        && originalCurrent.getAsBoolean() && surface.current()
                        && ownerWindow.isDisplayable()
                        && modalDialog.getContentPane() == surface.panel;
                decisions = new ResponsiveMessageDialog.DecisionBinding(
                        surface.accept, surface.cancel, dialogCurrent, dialog::isShowing, dialog::dispose);
                var dialogDecisions = decisions;
                closeHandler = new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent event) {
                        dialogDecisions.cancel();
                    }
                };
                dialog.addWindowListener(closeHandler);
                dialog.getRootPane().setDefaultButton(surface.accept);
                // Escape anywhere in the focused dialog cancels, like the title-bar close, while
                // Enter triggers accept through the default button set just above.
                dialog.getRootPane().registerKeyboardAction(
                        event -> dialogDecisions.cancel(),
                        escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
                dialog.pack();
                // A null configuration throws; the catch below keeps that exception, the finally
                // block cleans up, and it is then rethrown.
                GraphicsConfiguration configuration = ownerWindow.getGraphicsConfiguration();
                if (configuration == null) {
                    throw new IllegalStateException("Original owner work area unavailable");
                }
                var workArea = WorkspaceResponsiveSizing.workArea(
                        configuration.getBounds(),
                        Toolkit.getDefaultToolkit().getScreenInsets(configuration));
                // fit may switch the panel to compact borders, so the minimum size is computed
                // afterwards from the panel's current minimum.
                var bounds = surface.fit(workArea, dialog.getInsets());
                dialog.setMinimumSize(WorkspaceResponsiveSizing.minimum(
                        surface.panel.getMinimumSize(), workArea, dialog.getInsets()));
                dialog.setBounds(bounds);
                // The ancestry is captured only after the dialog holds and has sized the form.
                surface.captureAncestry();
                // Sizing and ancestry capture can have moved the form or retired a guard, so the
                // dialog is shown only if it is still current.
                if (dialogCurrent.getAsBoolean()) {
                    // For a modal dialog this call blocks on the event dispatch thread until the
                    // dialog is hidden or disposed, so the result is read only after a decision.
                    dialog.setVisible(true);
                    // Only OK_OPTION counts as acceptance; any other result leaves accepted false.
                    accepted = decisions.result() == JOptionPane.OK_OPTION;
                }
            }
        } catch (RuntimeException | Error throwable) {
            cleanupFailure = throwable;
        } finally {
            // Cleanup runs roughly in reverse order of setup: binding, listener and key action,
            // default button, content pane, form, then the dialog itself. Each step goes through
            // attempt, so one failing step does not skip the rest.
            if (decisions != null) {
                cleanupFailure = attempt(cleanupFailure, decisions::close);
            }
            if (dialog != null) {
                var modalDialog = dialog;
                var retainedHandler = closeHandler;
                if (retainedHandler != null) {
                    cleanupFailure = attempt(
                            cleanupFailure, () -> modalDialog.removeWindowListener(retainedHandler));
                }
                cleanupFailure = attempt(cleanupFailure, () ->
                        modalDialog.getRootPane().unregisterKeyboardAction(escape));
                cleanupFailure = attempt(cleanupFailure, () -> {
                    // Cleared only if it still points at this accept button, so a default button
                    // set by other code is left alone.
                    if (modalDialog.getRootPane().getDefaultButton() == surface.accept) {
                        modalDialog.getRootPane().setDefaultButton(null);
                    }
                });
                cleanupFailure = attempt(cleanupFailure, () -> {
                    // Swapping in an empty panel takes the decision panel out of the dialog before
                    // surface.close detaches the form itself.
                    if (modalDialog.getContentPane() == surface.panel) {
                        modalDialog.setContentPane(new JPanel());
                    }
                });
            }
            cleanupFailure = attempt(cleanupFailure, surface::close);
            if (dialog != null) {
                cleanupFailure = attempt(cleanupFailure, dialog::dispose);
            }
        }
        // Only unchecked throwables are caught or collected above, so these two checks cover every
        // failure that can reach this point.
        if (cleanupFailure instanceof Error error) throw error;
        if (cleanupFailure instanceof RuntimeException exception) throw exception;
        return accepted;
    }

    /**
     * Returns the carried failure unchanged when the step succeeds; when it throws, the earlier
     * failure and the new one go to RemoteSessionWindowEvents.retain, and its return value becomes
     * the carried failure.
     */
    private static Throwable attempt(Throwable failure, Runnable action) {
        try {
            action.run();
            return failure;
        } catch (RuntimeException | Error thrown) {
            return RemoteSessionWindowEvents.retain(failure, thrown);
        }
    }

    /// Runs one cleanup step on the EDT and folds any failure into the given one.
    static Throwable cleanup(Throwable failure, Runnable action) {
        requireEdt();
        return attempt(failure, action);
    }

    /// Rethrows the failure if it is an Error or RuntimeException.
    static void throwFailure(Throwable failure) {
        requireEdt();
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException exception) throw exception;
    }

    /// Current-state guard that retires on a false, failing or reentrant check, and runs its cleanup
    /// actions once on close.
    static final class Scope implements BooleanSupplier, AutoCloseable {
        private final BooleanSupplier original;
        private List<Runnable> cleanup = List.of();
        private boolean cleanupSet;
        private boolean retired;
        private boolean closed;
        /**
         * Set only while original is being queried, so a check that calls back into this scope can
         * be detected.
         */
        private boolean evaluating;

        Scope(BooleanSupplier original) {
            requireEdt();
            this.original = Objects.requireNonNull(original);
        }

        void cleanup(List<Runnable> actions) {
            requireEdt();
            // Cleanup can be assigned once and never after close; List.copyOf snapshots the
            // actions, so later changes to the caller's list have no effect.
            if (cleanupSet || closed) throw new IllegalStateException("Original role scope cleanup already owned");
            cleanup = List.copyOf(actions);
            cleanupSet = true;
        }

        void retire() {
            requireEdt();
            retired = true;
        }

        @Override
        public boolean getAsBoolean() {
            requireEdt();
            if (closed || retired) return false;
            // Reentrant call: if original's check calls getAsBoolean again, the inner call retires
            // the scope and returns false, and the outer call then sees retired and also returns
            // false.
            if (evaluating) {
                retired = true;
                return false;
            }
            evaluating = true;
            try {
                // closed and retired are read again after original returns, because the supplier
                // may have closed or retired this scope while it ran.
                if (!original.getAsBoolean() || closed || retired) retired = true;
                return !retired;
            } catch (RuntimeException | Error throwable) {
                // A throwing check retires the scope before the exception propagates, so later
                // calls return false without querying original again.
                retired = true;
                throw throwable;
            } finally {
                evaluating = false;
            }
        }

        @Override
        public void close() {
            requireEdt();
            if (closed) return;
            closed = true;
            retired = true;
            Throwable failure = null;
            // Every action runs even if an earlier one throws; the list is then emptied, and
            // because closed was set first, a second close returns at once.
            for (var action : cleanup) failure = attempt(failure, action);
            cleanup = List.of();
            if (failure instanceof Error error) throw error;
            if (failure instanceof RuntimeException exception) throw exception;
        }
    }

    /// Read-only email and help text around the supplied role combo box.
    static final class Form extends JPanel {
        final JTextArea email;
        final JTextArea help;
        final JComboBox<?> roles;

        Form(String language, String emailText, JComboBox<?> rolesBox, String helpText) {
            super(new GridBagLayout());
            requireEdt();
            Objects.requireNonNull(language);
            roles = Objects.requireNonNull(rolesBox);
            setName("companyChangeRoleForm");
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            email = literal(Objects.requireNonNull(emailText), "companyChangeRoleEmail", 2);
            help = literal(Objects.requireNonNull(helpText), "companyChangeRoleHelp", 4);
            roles.setName("companyChangeRoleRoles");
            var label = new JLabel(CompanyUiText.text(language, CompanyUiText.Key.ROLE));
            // Turns off HTML rendering for this label, so its localized text is always shown
            // literally.
            label.putClientProperty("html.disable", Boolean.TRUE);
            label.setLabelFor(roles);
            roles.getAccessibleContext().setAccessibleName(label.getText());

            // Single-column layout with rows 0 to 3 holding email, role label, role box and help;
            // each row fills the width with a 10-pixel gap below it, except the help row, which
            // has none.
            var constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.LINE_START;
            constraints.insets = new Insets(0, 0, 10, 0);
            constraints.gridy = 0;
            add(email, constraints);
            constraints.gridy = 1;
            add(label, constraints);
            constraints.gridy = 2;
            add(roles, constraints);
            constraints.gridy = 3;
            constraints.insets = new Insets(0, 0, 0, 0);
            add(help, constraints);
            UiFonts.apply(this);
            UiTheme.polish(this);
        }

        private static JTextArea literal(String text, String name, int rows) {
            // Read-only, word-wrapping text area 28 columns wide; rows sets its preferred height
            // in lines (2 for email, 4 for help), and the text itself serves as its accessible
            // name.
            var area = new JTextArea(text, rows, 28);
            area.setName(name);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setOpaque(false);
            area.setForeground(UiTheme.MUTED);
            area.getAccessibleContext().setAccessibleName(text);
            return area;
        }
    }

    /// Decision panel with OK/Cancel around the form; retires once the form or its combo box is moved
    /// or detached, and detaches the form from its original owner on close.
    static final class Content implements AutoCloseable {
        final Form form;
        final JButton accept;
        final JButton cancel;
        final ResponsiveDecisionPanel panel;
        private final Container originalFormOwner;
        private final Container originalRoleOwner;
        private List<Component> ancestry;
        private HierarchyListener listener;
        private boolean retired;
        private boolean closed;

        Content(Form form, String language) {
            requireEdt();
            this.form = Objects.requireNonNull(form);
            Objects.requireNonNull(language);
            accept = ResponsiveDecisionPanel.decisionButton(language, true);
            cancel = ResponsiveDecisionPanel.decisionButton(language, false);
            accept.setName("companyChangeRoleAccept");
            cancel.setName("companyChangeRoleCancel");
            panel = new ResponsiveDecisionPanel(this.form, null, List.of(accept, cancel));
            panel.putClientProperty("front.messageType", JOptionPane.WARNING_MESSAGE);
            // Read after the decision panel has been built around the form, so these record the
            // parents the form and combo box have at that point; current treats any later change
            // as retirement.
            originalFormOwner = this.form.getParent();
            originalRoleOwner = this.form.roles.getParent();
        }

        void captureAncestry() {
            requireEdt();
            // Capture is allowed once and not after close; confirm calls it once the dialog holds
            // the panel and has its bounds, and the chain runs from the form up through every
            // parent to the last non-null one.
            if (ancestry != null || closed) throw new IllegalStateException("Original role ancestry already captured or closed");
            var components = new ArrayList<Component>();
            for (Component component = form; component != null; component = component.getParent()) {
                components.add(component);
            }
            ancestry = List.copyOf(components);
            listener = event -> {
                // Only parent changes are watched here; a visibility change alone does not retire
                // the content.
                if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0
                        && !current()) retired = true;
            };
            form.addHierarchyListener(listener);
        }

        boolean current() {
            requireEdt();
            if (closed || retired) return false;
            // All four must hold: both parents unchanged, the combo box still inside the form, and
            // the form still inside the decision panel.
            var current = form.getParent() == originalFormOwner
                    && form.roles.getParent() == originalRoleOwner
                    && SwingUtilities.isDescendingFrom(form.roles, form)
                    && SwingUtilities.isDescendingFrom(form, panel);
            // Before capture only the checks above apply; afterwards each captured component must
            // still have the next captured one as its parent, and the last one must still have
            // none.
            if (current && ancestry != null) {
                for (int i = 0; i < ancestry.size(); i++) {
                    var expected = i + 1 < ancestry.size() ? ancestry.get(i + 1) : null;
                    if (ancestry.get(i).getParent() != expected) {
                        current = false;
                        break;
                    }
                }
            }
            // One false result retires the content for good, so a later return to the old parents
            // does not make it current again.
            if (!current) retired = true;
            return current;
        }

        Rectangle fit(Rectangle workArea, Insets insets) {
            requireEdt();
            // Requests 500 pixels wide and the full work-area height, then lets bounds fit that
            // request to the work area and insets.
            var maximum = WorkspaceResponsiveSizing.bounds(
                    new Dimension(500, workArea.height), workArea, insets);
            // The inner size excludes the dialog insets and is at least 1. For example, a
            // 500-pixel maximum with 8-pixel left and right insets gives 484, while insets wider
            // than the bounds give 1 rather than zero or a negative width.
            int safeWidth = Math.max(1, maximum.width - insets.left - insets.right);
            int safeHeight = Math.max(1, maximum.height - insets.top - insets.bottom);
            // Lay out at the largest allowed size; switch to compact borders when OK/Cancel would not fit.
            panel.setSize(safeWidth, safeHeight);
            // Compact borders apply only when the allowed height is below the minimum height
            // measured at that width, and nothing here restores the original borders.
            if (safeHeight < panel.getMinimumSize().height) {
                panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                accept.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                cancel.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            }
            // The final bounds come from the preferred size after any compacting, and the panel is
            // resized to their inner area so its layout matches the returned rectangle.
            var bounds = WorkspaceResponsiveSizing.bounds(panel.getPreferredSize(), workArea, insets);
            panel.setSize(Math.max(1, bounds.width - insets.left - insets.right),
                    Math.max(1, bounds.height - insets.top - insets.bottom));
            return bounds;
        }

        @Override
        public void close() {
            requireEdt();
            if (closed) return;
            closed = true;
            retired = true;
            Throwable failure = null;
            if (listener != null) {
                // Both steps run even if one throws; the form is removed only while its parent is
                // still the owner recorded at construction, so a form already moved elsewhere is
                // left where it is.
                failure = attempt(failure, () -> form.removeHierarchyListener(listener));
            }
            failure = attempt(failure, () -> {
                if (form.getParent() == originalFormOwner) originalFormOwner.remove(form);
            });
            if (failure instanceof Error error) throw error;
            if (failure instanceof RuntimeException exception) throw exception;
        }
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Original role modal owner must be the EDT");
        }
    }
}
