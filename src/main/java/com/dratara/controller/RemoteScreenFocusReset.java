package com.dratara.controller;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Objects;

import javax.swing.SwingUtilities;

/** Runs a local reset when the remote-screen panel loses focus. */
final class RemoteScreenFocusReset {
    private RemoteScreenFocusReset() {
    }

    /** Adds a listener that runs the reset when the panel loses focus; must be called on the EDT. */
    static FocusListener install(Component originalPanel, Runnable originalReset) {
        // Listener registration and the reset both run on the EDT.
        requireEdt();
        Objects.requireNonNull(originalPanel, "Original panel");
        Objects.requireNonNull(originalReset, "Original local reset");
        FocusAdapter listener = new FocusAdapter() {
            @Override public void focusLost(FocusEvent event) {
                requireEdt();
                // Focus loss reported for any other component is ignored. The returned listener
                // can be removed by the caller.
                if (event.getComponent() == originalPanel) originalReset.run();
            }
        };
        originalPanel.addFocusListener(listener);
        return listener;
    }

    private static void requireEdt() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Original focus reset requires EDT");
    }
}
