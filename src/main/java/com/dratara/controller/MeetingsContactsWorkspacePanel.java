/*
 * A Swing panel with three section buttons over a card layout showing meetings, contacts or chat.
 * It also keeps at most one Activation, for the selected section in the current Scope. open and
 * select go through reconcile, which releases the old activation with Lifecycle.leave before
 * opening a new one with Lifecycle.open; leave and close tear down. Every change advances the
 * incarnation counter. capture and current compare a candidate with the active activation, the
 * opened and closed flags, and a fresh Scope from the supplier. Mutators require the EDT, while
 * the fence methods read volatile fields.
 */
package com.dratara.controller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Owns the lifecycle ordering for the consolidated workspace independently of
 * Swing identities.  A new incarnation is taken before any prior activation is
 * left, so an old activation cannot remain current.
 */
final class MeetingsContactsWorkspacePanel extends JPanel
        implements AutoCloseable {
    enum Section { MEETINGS, CONTACTS, CHAT }

    /** Stable identities compared by the caller's current-context fence. */
    record Scope(Object service, String token, long authentication) {
        Scope { Objects.requireNonNull(service); }
        /**
         * service is compared by identity, authentication by value and token by equals; a null
         * other never matches.
         */
        boolean same(Scope other) {
            return other != null
                    && service == other.service
                    && authentication == other.authentication
                    && Objects.equals(token, other.token);
        }
        @Override public String toString() {
            // Keeps the token out of logs and exception text.
            return "MeetingHubScope[redacted]";
        }
    }

    /** One user selection of one section in this service incarnation. */
    static final class Activation {
        private final Section section;
        private final Scope scope;
        private final long incarnation;
        private Activation(Section section, Scope scope, long incarnation) {
            this.section = section;
            this.scope = scope;
            this.incarnation = incarnation;
        }
        Section section() { return section; }
        Scope scope() { return scope; }
        @Override public String toString() {
            return "MeetingHubActivation[section=" + section
                    + ",incarnation=" + incarnation + "]";
        }
    }

    /** Wire or release exactly one section activation in the supplied scope. */
    interface Lifecycle {
        void open(Activation activation);
        void leave(Activation activation);
    }

    private final EnumMap<Section, JButton> buttons =
            new EnumMap<>(Section.class);
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final JPanel header = new SupportSurface();
    private final JPanel actions = new JPanel(new DeviceActionLayout());
    private final JLabel heading = new JLabel();
    private final Supplier<Scope> contexts;
    private final Lifecycle lifecycle;
    private Section selected = Section.MEETINGS;
    /**
     * Volatile so that capture and current, possibly called off the EDT, see the latest reference.
     */
    private volatile Activation active;
    private volatile boolean opened;
    private volatile boolean closed;
    /**
     * Advanced only on the EDT through advance, and compared in reconcile to detect a nested leave
     * or reconcile.
     */
    private long incarnation;

    MeetingsContactsWorkspacePanel(JComponent meetings, JComponent contacts,
            JComponent chat, Supplier<Scope> contexts, Lifecycle lifecycle) {
        super(new BorderLayout(0, 12));
        // A Swing component can have only one parent, so the three cards must be distinct objects.
        if (meetings == contacts || meetings == chat || contacts == chat) {
            throw new IllegalArgumentException(
                    "Distinct original workspace panels required");
        }
        this.contexts = Objects.requireNonNull(contexts);
        this.lifecycle = Objects.requireNonNull(lifecycle);
        setName("meetingsContactsWorkspace");
        setOpaque(false);

        header.setName("meetingsContactsHeader");
        header.setLayout(new BorderLayout(0, 8));
        heading.setName("meetingsContactsHeading");
        // Disables HTML rendering, so localized text is shown literally.
        heading.putClientProperty("html.disable", Boolean.TRUE);
        heading.setFont(UiFonts.font(Font.BOLD, 22f));
        heading.setForeground(UiTheme.INK);
        header.add(heading, BorderLayout.NORTH);

        actions.setOpaque(false);
        actions.setName("meetingsContactsSections");
        for (Section section : Section.values()) {
            JButton button = new JButton();
            button.setName("meetingHub" + section.name());
            button.putClientProperty("html.disable", Boolean.TRUE);
            button.putClientProperty("front.outline", Boolean.TRUE);
            button.setForeground(UiTheme.ACCENT);
            button.setBackground(UiTheme.CARD);
            button.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
            button.setFocusPainted(true);
            button.addActionListener(ignored -> select(section));
            buttons.put(section, button);
            actions.add(button);
        }
        header.add(actions, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        content.setName("meetingsContactsContent");
        content.setOpaque(false);
        content.add(Objects.requireNonNull(meetings), Section.MEETINGS.name());
        content.add(Objects.requireNonNull(contacts), Section.CONTACTS.name());
        content.add(Objects.requireNonNull(chat), Section.CHAT.name());
        add(content, BorderLayout.CENTER);
        setLanguage(Locale.ENGLISH);
        // Shows the MEETINGS card; nothing is activated until open is called.
        present();
    }

    void setLanguage(Locale language) {
        edt();
        heading.setText(ReferenceChromeText.text(
                language, ReferenceChromeText.Key.MEETINGS));
        for (Section section : Section.values()) {
            JButton button = buttons.get(section);
            button.setText(WorkspaceHubText.text(
                    language, WorkspaceHubText.Key.valueOf(section.name())));
            button.getAccessibleContext()
                    .setAccessibleName(button.getText());
        }
        UiFonts.apply(this);
        revalidate();
        repaint();
    }

    Section selected() { return selected; }

    /** User-selected workspace section. */
    void select(Section section) {
        edt();
        // Ignored after close. While not opened, only the visible card changes, and activation
        // waits for open.
        if (closed) return;
        selected = Objects.requireNonNull(section);
        present();
        if (opened) reconcile();
    }

    /** Entry to the consolidated workspace. */
    void open() {
        edt();
        if (closed) return;
        opened = true;
        // Calling open again with an unchanged section and scope leaves the existing activation
        // untouched.
        reconcile();
    }

    /**
     * Authoritative caller teardown.  Retire first, then leave the incumbent
     * activation; nothing new is opened until the workspace is opened again.
     */
    void leave() {
        edt();
        // Clearing opened and advancing the incarnation first makes a reconcile still on the
        // stack, for example one re-entered from a lifecycle callback, see a stale target and open
        // nothing.
        opened = false;
        advance();
        Activation displaced = active;
        active = null;
        if (displaced != null) lifecycle.leave(displaced);
    }

    /**
     * Capture is a revalidating current-owner fence.  A delayed task from an
     * old section or scope receives null and is discarded by the caller.
     */
    Activation capture(Section expected) {
        // Reads active once, so the section test and the fence judge the same object.
        Activation candidate = active;
        return candidate != null
                && candidate.section == expected
                && current(candidate) ? candidate : null;
    }

    boolean current(Activation candidate) {
        // Cheap checks run first. After the supplier call, active, opened and closed are read
        // again, since the supplier may run arbitrary code, and a null scope never matches.
        if (candidate == null || candidate != active || !opened || closed) {
            return false;
        }
        Scope current = contexts.get();
        return candidate == active
                && opened
                && !closed
                && candidate.scope.same(current);
    }

    private void reconcile() {
        Scope targetScope = contexts.get();
        // No work is done when the active activation already matches the selection and a scope
        // that is the same by the rules of same.
        if (active != null && active.section == selected
                && active.scope.same(targetScope)) return;
        // Advancing before leaving the prior activation means any nested reconcile or leave during
        // that callback makes the target stale. The opening conditions are therefore re-checked
        // afterwards.
        long targetIncarnation = advance();
        Section targetSection = selected;
        Activation prior = active;
        active = null;
        Activation next = null;
        try {
            // Leave the prior activation before opening the new one; any
            // failure closes the hub and leaves a half-opened activation.
            if (prior != null) lifecycle.leave(prior);
            if (opened && !closed
                    && targetIncarnation == incarnation
                    && selected == targetSection
                    && targetScope != null
                    && targetScope.same(contexts.get())) {
                next = new Activation(targetSection, targetScope,
                        targetIncarnation);
                // Installed before open, so code run inside open can capture this activation as
                // current.
                active = next;
                lifecycle.open(next);
            }
        } catch (RuntimeException | Error unrecoveredFailure) {
            boolean installed = next != null && active == next;
            // Only the latest incarnation clears the installed activation and marks the hub not
            // opened, so a nested newer activation is not disturbed.
            if (targetIncarnation == incarnation) {
                if (installed) active = null;
                opened = false;
            }
            Throwable primary = unrecoveredFailure;
            if (installed) {
                try {
                    // The half-opened activation is released, and a second failure is merged into
                    // the first through retain rather than replacing it.
                    lifecycle.leave(next);
                } catch (RuntimeException | Error cleanupFailure) {
                    primary = RemoteSessionWindowEvents
                            .retain(primary, cleanupFailure);
                }
            }
            // Only RuntimeException or Error can reach here, so the cast cannot fail.
            if (primary instanceof Error error) throw error;
            throw (RuntimeException) primary;
        }
    }

    private long advance() {
        // Throws rather than wrapping around, so an incarnation number is never reused.
        if (incarnation == Long.MAX_VALUE) {
            throw new IllegalStateException(
                    "Meeting hub incarnation exhausted");
        }
        return ++incarnation;
    }

    private void present() {
        // Card names equal the section enum names, and each button is flagged selected or not
        // before UiTheme.polish is applied.
        cards.show(content, selected.name());
        buttons.forEach((candidate, button) -> {
            button.putClientProperty(
                    "front.settings.selected", candidate == selected);
            UiTheme.polish(button);
        });
    }

    /**
     * Package seam for terminal retirement: runs the retirement and keeps any
     * cleanup fault alongside the original failure.
     */
    static Throwable afterRetirement(Throwable unrecoveredFailure,
            Runnable retire) {
        // Runs retire through RemoteSessionWindowEvents.collect and merges whatever that yields
        // into the original failure with retain.
        return RemoteSessionWindowEvents.retain(
                unrecoveredFailure,
                RemoteSessionWindowEvents.collect(retire, () -> {}));
    }

    @Override public void close() {
        edt();
        if (closed) return;
        // Set before leave, so select, open and reconcile conditions fail from here on. Disabling
        // the buttons stops further user selections, and a second close returns at once.
        closed = true;
        buttons.values().forEach(button -> button.setEnabled(false));
        leave();
    }

    private static void edt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Meeting hub mutations require EDT");
        }
    }
}
