/*
 * Shows a combo box that narrows a company's device list to all devices, unfiled devices or one
 * folder, with a notice below it and optionally a row of folder actions, all owned by the Swing
 * event dispatch thread. The view starts disabled. accept fills it from a verified snapshot that
 * must match its company, role and device set, and unavailable empties it otherwise. Every Swing
 * change goes through step, which checks current before and after; current combines the caller's
 * liveness test with two ControlScope ancestry checks. Once retired or closed the view stays so
 * and includes stops filtering, and close tears down the listeners, the cleanup callback and the
 * actions once.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class CompanyFolderFilterView extends JPanel implements AutoCloseable {
    /**
     * Pairs a filter with its display label. toString returns the label, so code that shows items
     * by their string form sees it, while the selection listener compares Choice instances by
     * identity.
     */
    private record Choice(CompanyFolderSnapshot.Filter filter, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    private final String companyId;
    private final String role;
    private final String language;
    /**
     * Kept by reference: includes treats any other list instance as unfiltered, even one with
     * equal contents.
     */
    private final List<Map<String, Object>> originalRows;
    /**
     * Device ids verified from the rows at construction; accept refuses a snapshot whose placement
     * keys differ from these.
     */
    private final Set<String> originalDeviceIds;
    /**
     * Caller-supplied liveness test, consulted by current between the two ancestry checks.
     */
    private final BooleanSupplier originalCurrent;
    private final Runnable originalCleanup;
    private final Consumer<CompanyFolderFilterView> filterChanged;
    private final JComboBox<Choice> choices = new JComboBox<>();
    private final JTextArea notice = new JTextArea();
    /**
     * Ancestry watchers for the combo box and the notice; either one retiring makes current false.
     */
    private final ControlScope originalChoices;
    private final ControlScope originalNotice;
    private final ActionListener originalListener;
    /**
     * The exact Choice objects last installed by accept; the selection listener accepts only
     * these, compared by identity.
     */
    private List<Choice> knownChoices = List.of();
    private CompanyFolderSnapshot snapshot;
    private CompanyFolderActions actions;
    private CompanyFolderSnapshot.Filter filter = CompanyFolderSnapshot.Filter.all();
    /**
     * True while accept or unavailable edit the combo box, so the selection events those edits
     * fire are ignored.
     */
    private boolean loading;
    /**
     * retired is sticky and set by any failed liveness check, while closed is set only by close;
     * either one makes current false.
     */
    private boolean retired;
    private boolean closed;
    /**
     * Guards current against re-entry: a nested call made from inside the liveness checks retires
     * the view instead of recursing.
     */
    private boolean evaluating;

    /**
     * Must run on the event dispatch thread. Rows that fail CompanyFolderSnapshot.deviceIds make
     * the constructor throw IllegalArgumentException with the IOException as cause; language is
     * passed on to CompanyFolderText without a null check.
     */
    CompanyFolderFilterView(
            String companyId, String role, String language, List<Map<String, Object>> rows,
            BooleanSupplier current, Runnable cleanup, Consumer<CompanyFolderFilterView> changed) {
        requireEdt();
        this.companyId = Objects.requireNonNull(companyId);
        this.role = Objects.requireNonNull(role);
        this.language = language;
        originalRows = Objects.requireNonNull(rows);
        try {
            originalDeviceIds = CompanyFolderSnapshot.deviceIds(rows);
        } catch (IOException e) {
            throw new IllegalArgumentException("Verified original company devices required", e);
        }
        originalCurrent = Objects.requireNonNull(current);
        originalCleanup = Objects.requireNonNull(cleanup);
        filterChanged = Objects.requireNonNull(changed);

        setOpaque(false);
        setLayout(new BorderLayout(8, 6));
        // Stays disabled until accept installs a matching snapshot.
        choices.setEnabled(false);
        choices.getAccessibleContext().setAccessibleName(text(CompanyFolderText.Key.TITLE));
        choices.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);
                // The html.disable client property makes Swing draw folder names as plain text, so
                // a name beginning with html markup is not rendered as HTML; values that are not a
                // Choice show as empty text.
                label.putClientProperty("html.disable", Boolean.TRUE);
                label.setText(value instanceof Choice choice ? choice.label() : "");
                return label;
            }
        });
        notice.setEditable(false);
        notice.setOpaque(false);
        notice.setLineWrap(true);
        notice.setWrapStyleWord(true);
        notice.setText(text(CompanyFolderText.Key.CHECKING));
        notice.getAccessibleContext().setAccessibleName(text(CompanyFolderText.Key.NOTE));
        // A minimum width of zero lets the border layout shrink the combo box horizontally while
        // keeping its preferred height.
        choices.setMinimumSize(new Dimension(0, choices.getPreferredSize().height));
        add(choices, BorderLayout.NORTH);
        add(notice, BorderLayout.CENTER);
        // Scopes are built only after both controls are added, because each scope constructor
        // requires this panel to already be an ancestor of its control.
        originalChoices = new ControlScope(choices, this);
        originalNotice = new ControlScope(notice, this);
        // Handles user selection. It is ignored while loading, before any snapshot, or once the
        // view is no longer current.
        originalListener = event -> {
            if (loading || snapshot == null || !current()) return;
            // A selection that is not one of the installed Choice objects, such as null, retires
            // and closes the view instead of applying some other filter.
            if (!(choices.getSelectedItem() instanceof Choice choice)
                    || knownChoices.stream().noneMatch(value -> value == choice)) {
                retire();
                return;
            }
            if (!current()) return;
            // The new filter is stored before the changed callback runs so the callback can read
            // it; the actions refresh only if the callback left the view current.
            filter = choice.filter();
            changed.accept(this);
            if (current() && actions != null) actions.refreshState();
        };
        choices.addActionListener(originalListener);
    }

    /**
     * Installs the folder actions at most once, on the EDT; a second call throws
     * IllegalStateException. The actions read the current snapshot, the selected folder id (null
     * unless a named folder is chosen) and a liveness test from this view.
     */
    void installActions(Supplier<List<String>> namesSupplier,
                        Consumer<CompanyFolderActions.Work> workConsumer,
                        Runnable onChange) {
        requireEdt();
        if (actions != null) throw new IllegalStateException("Original folder actions already installed");
        // A one-slot holder lets the liveness lambda compare against the exact instance created
        // here. The actions count as live only while the field still points to them and they
        // remain a child of this panel.
        CompanyFolderActions[] holder = new CompanyFolderActions[1];
        actions = new CompanyFolderActions(language, originalRows, () -> snapshot,
                () -> filter.kind() == CompanyFolderSnapshot.FilterKind.NAMED
                        ? filter.folderId() : null,
                namesSupplier,
                () -> current() && actions == holder[0]
                        && holder[0].getParent() == this,
                workConsumer, onChange);
        holder[0] = actions;
        add(actions, BorderLayout.SOUTH);
        // The first refresh uses whatever snapshot is already loaded, possibly none.
        actions.refreshState();
    }

    /**
     * Returns true only while the view is neither retired nor closed, both control scopes are
     * current and the caller's test passes. The scopes are checked both before and after the
     * caller's test, so a hierarchy change made by that test is still caught. Any failure,
     * exception or re-entrant call sets retired, and no later call clears it.
     */
    boolean current() {
        requireEdt();
        if (retired || closed) return false;
        if (evaluating) {
            retired = true;
            return false;
        }
        evaluating = true;
        try {
            if (!originalChoices.current() || !originalNotice.current()
                    || !originalCurrent.getAsBoolean()
                    || !originalChoices.current() || !originalNotice.current()) {
                retired = true;
            }
            return !retired && !closed;
        } catch (RuntimeException | Error e) {
            retired = true;
            throw e;
        } finally {
            evaluating = false;
        }
    }

    /**
     * Replaces the choices with All, Unfiled and one entry per folder in snapshot order, then
     * selects All. For a snapshot with folders A and B, the combo box holds four items: All,
     * Unfiled, A, B. A snapshot for another company or role, or one covering a different device
     * set, makes the view unavailable instead.
     */
    void accept(CompanyFolderSnapshot replacement) {
        requireEdt();
        Objects.requireNonNull(replacement);
        if (!current()) return;
        if (!companyId.equals(replacement.companyId())
                || !role.equals(replacement.role())
                || !originalDeviceIds.equals(replacement.placements().keySet())) {
            unavailable();
            return;
        }
        List<Choice> replacementChoices = new ArrayList<>();
        replacementChoices.add(new Choice(CompanyFolderSnapshot.Filter.all(),
                text(CompanyFolderText.Key.ALL)));
        replacementChoices.add(new Choice(CompanyFolderSnapshot.Filter.unfiled(),
                text(CompanyFolderText.Key.UNFILED)));
        for (CompanyFolderSnapshot.Folder folder : replacement.folders()) {
            replacementChoices.add(new Choice(
                    CompanyFolderSnapshot.Filter.named(folder.folderId()), folder.name()));
        }
        // If the view stops being current partway through, the method returns with snapshot,
        // filter and knownChoices unchanged; finally still resets loading.
        loading = true;
        try {
            step(choices::removeAllItems);
            for (Choice choice : replacementChoices) {
                if (!current()) return;
                step(() -> choices.addItem(choice));
            }
            if (!current()) return;
            // State is committed only after every item was added while the view stayed current;
            // knownChoices is set before the selection so the identity check would accept it.
            knownChoices = List.copyOf(replacementChoices);
            snapshot = replacement;
            filter = CompanyFolderSnapshot.Filter.all();
            // Selecting All fires an action event, which the listener ignores because loading is
            // still true; the explicit notification follows below.
            step(() -> choices.setSelectedItem(replacementChoices.get(0)));
            step(() -> notice.setText(text(CompanyFolderText.Key.NOTE)));
            step(() -> choices.setEnabled(true));
        } finally {
            loading = false;
        }
        if (current()) {
            filterChanged.accept(this);
            if (current() && actions != null) actions.refreshState();
        }
    }

    /**
     * Clears snapshot, filter and known choices before touching Swing, so includes stops filtering
     * even if a later step finds the view no longer current. Does nothing once the view is not
     * current.
     */
    void unavailable() {
        requireEdt();
        if (!current()) return;
        snapshot = null;
        filter = CompanyFolderSnapshot.Filter.all();
        knownChoices = List.of();
        loading = true;
        try {
            step(choices::removeAllItems);
            step(() -> choices.setEnabled(false));
            step(() -> notice.setText(text(CompanyFolderText.Key.UNAVAILABLE)));
        } finally {
            loading = false;
        }
        if (current()) {
            filterChanged.accept(this);
            if (current() && actions != null) actions.refreshState();
        }
    }

    /**
     * Returns true, meaning show the device, whenever filtering cannot apply: the view or either
     * scope is retired or closed, the rows are a different list instance, or no snapshot is
     * loaded. Only otherwise does the snapshot decide, and then an unknown device id yields false.
     * It reads the retired fields directly rather than calling current, so it changes no state.
     */
    boolean includes(List<Map<String, Object>> rows, String deviceId) {
        requireEdt();
        return retired || closed || originalChoices.retired || originalNotice.retired
                || rows != originalRows || snapshot == null
                || snapshot.includes(deviceId, filter);
    }

    /**
     * Runs one Swing change only while the view is current, then calls current again so a change
     * that broke the hierarchy marks the view retired before the next step.
     */
    void step(Runnable action) {
        requireEdt();
        Objects.requireNonNull(action);
        if (!current()) return;
        action.run();
        current();
    }

    /**
     * Marks the view retired and closes it, which also unhooks its listeners.
     */
    void retire() {
        requireEdt();
        retired = true;
        close();
    }

    /**
     * Teardown runs once: the first call sets closed and retired, then closes both control scopes,
     * removes the selection listener, runs the cleanup callback and closes the actions. The steps
     * are grouped through RemoteSessionWindowEvents.collect, and each group's result is passed to
     * rethrow.
     */
    @Override
    public void close() {
        requireEdt();
        if (closed) return;
        closed = true;
        retired = true;
        rethrow(RemoteSessionWindowEvents.collect(
                () -> rethrow(RemoteSessionWindowEvents.collect(originalChoices::close,
                        originalNotice::close)),
                () -> rethrow(RemoteSessionWindowEvents.collect(
                        () -> choices.removeActionListener(originalListener),
                        () -> rethrow(RemoteSessionWindowEvents.collect(originalCleanup,
                                () -> {
                                    if (actions != null) actions.close();
                                }))))));
    }

    /**
     * Throws the collected failure: an Error or RuntimeException unchanged, any other throwable
     * wrapped in IllegalStateException, and nothing when it is null.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException exception) throw exception;
        if (failure != null) throw new IllegalStateException(failure);
    }

    private String text(CompanyFolderText.Key key) {
        return CompanyFolderText.text(language, key);
    }

    /**
     * Every entry point calls this, so all state here is confined to the event dispatch thread and
     * the fields need no locking.
     */
    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Company folder view owner must be the EDT");
        }
    }

    /**
     * The fixed text keeps company id, role and rows out of string output.
     */
    @Override
    public String toString() {
        return "CompanyFolderFilterView[original-view,redacted]";
    }

    /**
     * Tracks whether one control still sits inside the view along the exact parent chain recorded
     * at construction, with every link visible. Once it finds otherwise it stays retired.
     */
    private static final class ControlScope implements AutoCloseable {
        private final List<Component> chain;
        private final HierarchyListener listener;
        private boolean retired;
        private boolean closed;

        ControlScope(Component child, CompanyFolderFilterView view) {
            requireEdt();
            List<Component> ancestry = new ArrayList<>();
            // Walks parents from the control up to the view inclusive; if the view is never met,
            // the walk ends at the top of the hierarchy.
            for (Component current = child; current != null; current = current.getParent()) {
                ancestry.add(current);
                if (current == view) break;
            }
            // Construction fails unless the view was reached, so the chain always ends with the
            // view.
            if (ancestry.isEmpty() || ancestry.get(ancestry.size() - 1) != view) {
                throw new IllegalStateException("Original folder control ancestry required");
            }
            chain = List.copyOf(ancestry);
            // Re-checks the chain on parent, displayability or showing changes and ignores other
            // hierarchy events.
            listener = event -> {
                requireEdt();
                if ((event.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED
                        | HierarchyEvent.DISPLAYABILITY_CHANGED
                        | HierarchyEvent.SHOWING_CHANGED)) != 0
                        && !stateCurrent()) retired = true;
            };
            child.addHierarchyListener(listener);
        }

        boolean current() {
            requireEdt();
            if (!stateCurrent()) retired = true;
            return !retired && !closed;
        }

        /**
         * False if any recorded component is hidden or no longer has the next recorded component
         * as its parent. The view is the last entry, so only its visibility is checked.
         */
        private boolean stateCurrent() {
            if (retired || closed) return false;
            for (int index = 0; index < chain.size(); index++) {
                Component current = chain.get(index);
                if (!current.isVisible()) return false;
                if (index + 1 < chain.size() && current.getParent() != chain.get(index + 1)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void close() {
            requireEdt();
            if (closed) return;
            closed = true;
            retired = true;
            chain.get(0).removeHierarchyListener(listener);
        }
    }
}
