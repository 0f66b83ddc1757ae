/*
 * Keeps one navigation bar attached to one host panel at a time and moves it between hosts on
 * request; the constructor starts it in the session host and restoreToSession returns it there. A
 * single visibility flag carries across moves, so a bar hidden in one host stays hidden after it
 * moves. The current host panel is shown or hidden along with the bar.
 */
package com.dratara.controller;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

final class AndroidNavigationDock {
    private final JComponent navigationBar;
    private final JPanel sessionHost;
    private JPanel currentHost;
    private boolean visible = true;

    AndroidNavigationDock(JComponent navigationBar, JPanel sessionHost) {
        this.navigationBar = Objects.requireNonNull(navigationBar, "navigationBar");
        this.sessionHost = Objects.requireNonNull(sessionHost, "sessionHost");
        moveTo(sessionHost);
    }

    void moveTo(JPanel destination) {
        Objects.requireNonNull(destination, "destination");
        // Moving to the current host does nothing, so the bar is never re-added to the panel that
        // already holds it.
        if (currentHost == destination) {
            return;
        }
        // After the bar is removed, the old host is revalidated and repainted so it reflows
        // without the bar. The old host's own visibility is left as it was.
        JPanel previous = currentHost;
        if (previous != null) {
            previous.remove(navigationBar);
            previous.revalidate();
            previous.repaint();
        }
        currentHost = destination;
        destination.add(navigationBar);
        navigationBar.setVisible(visible);
        destination.setVisible(visible);
        destination.revalidate();
        destination.repaint();
    }

    void restoreToSession() {
        moveTo(sessionHost);
    }

    void setVisible(boolean visible) {
        this.visible = visible;
        navigationBar.setVisible(visible);
        if (currentHost != null) {
            currentHost.setVisible(visible);
            currentHost.revalidate();
            currentHost.repaint();
        }
    }

    JPanel currentHost() {
        return currentHost;
    }
}
