/*
 * Shows or hides the navigation, information rail and heading, and sets the content padding, for
 * one of three surfaces. A ready session is focused: navigation, rail and heading are hidden, and
 * the padding is 8. Authentication hides navigation and heading and uses no padding. Any other
 * case follows showHeading and pads by 28, 28, 22, 28.
 */
package com.dratara.controller;

import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/** Keeps navigation chrome from competing with the remote framebuffer. */
final class RemoteSessionFocusLayout {
    private RemoteSessionFocusLayout() {}

    enum Surface { AUTHENTICATION, SESSION, WORKSPACE }

    static void apply(
            Surface surface, boolean sessionReady, boolean showHeading,
            JComponent navigation, JComponent informationRail,
            JComponent heading, JComponent content) {
        Objects.requireNonNull(surface, "surface"); Objects.requireNonNull(navigation, "navigation");
        Objects.requireNonNull(informationRail, "informationRail");
        Objects.requireNonNull(heading, "heading"); Objects.requireNonNull(content, "content");
        boolean authentication = surface == Surface.AUTHENTICATION;
        // A session surface that is not yet ready is laid out like a workspace.
        boolean focused = surface == Surface.SESSION && sessionReady;
        navigation.setVisible(!authentication && !focused);
        informationRail.setVisible(!focused); heading.setVisible(!authentication && showHeading && !focused);
        content.setBorder(authentication ? BorderFactory.createEmptyBorder()
                : focused ? BorderFactory.createEmptyBorder(8, 8, 8, 8)
                : BorderFactory.createEmptyBorder(28, 28, 22, 28));
    }
}
