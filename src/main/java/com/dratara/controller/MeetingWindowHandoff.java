/*
 * Drives a line protocol with one external bridge window: commands go out through send, and the
 * bridge's replies come in through frame. State moves from STARTING to SHOWING when the bridge
 * says it is ready, then to VISIBLE on the matching shown acknowledgement. returnToParent moves it
 * to HIDDEN, resume issues a new show, and CLOSED is final. Each show increments cycle and carries
 * it, so an acknowledgement for an older show is ignored. Every entry point must run on the EDT
 * and does nothing once the host stops being current.
 */
package com.dratara.controller;

import java.awt.Rectangle;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * EDT-confined handoff state for one interactive meeting bridge window: it
 * asks the bridge to show, focus or hide and returns the parent window.
 */
final class MeetingWindowHandoff {
    interface Host {
        /** True only while this bridge is still the current context. */
        boolean current();
        /** Current borderless top-level bounds, captured on the EDT. */
        Rectangle bounds();
        /** The adapter visibly acknowledged the currently requested bounds. */
        void shown();
        /** Restore the parent window. */
        void returned();
    }

    private enum State { STARTING, SHOWING, VISIBLE, HIDDEN, CLOSED }

    private final Host host;
    private final Consumer<String> send;
    private State state = State.STARTING;
    /**
     * Counts show requests. It starts at 0, so the first show carries cycle 1.
     */
    private int cycle;

    MeetingWindowHandoff(Host host, Consumer<String> send) {
        this.host = Objects.requireNonNull(host);
        this.send = Objects.requireNonNull(send);
    }

    void frame(String line) {
        edt();
        if (state == State.CLOSED || !host.current()) return;
        // The ready line acts only in STARTING, so a repeated ready later does not trigger another
        // show.
        if ("FSWIN1:ready".equals(line)
                && state == State.STARTING) {
            show();
        } else if (line.equals("FSWIN1:shown:" + cycle)
                && state == State.SHOWING) {
            state = State.VISIBLE;
            host.shown();
        }
    }

    /** Reuse a previously acknowledged bridge for this same current context. */
    void resume() {
        edt();
        // From STARTING or SHOWING this does nothing, so no second show is issued while one is
        // awaiting acknowledgement.
        if (state == State.HIDDEN || state == State.VISIBLE) show();
    }

    /** Ask the visible adapter window to take focus. */
    boolean focus() {
        edt();
        if (state != State.VISIBLE || !host.current()) return false;
        send.accept("FSWIN1:focus:" + cycle);
        return true;
    }

    private void show() {
        if (!host.current()) return;
        // Copies the host's bounds, then rejects x or y outside -32000 to 32000 and sizes below
        // 860 by 600 or above 16000. A rejection throws before any state change or message.
        Rectangle b = new Rectangle(Objects.requireNonNull(host.bounds()));
        if (b.x < -32000
                || b.x > 32000
                || b.y < -32000
                || b.y > 32000
                || b.width < 860
                || b.width > 16000
                || b.height < 600
                || b.height > 16000) {
            throw new IllegalStateException("Meeting workspace bounds unavailable");
        }
        state = State.SHOWING;
        if (cycle == Integer.MAX_VALUE) throw new IllegalStateException(
                "Meeting workspace cycle unavailable");
        int current = ++cycle;
        // Sends, for example, "FSWIN1:show:1:0:0:1280:800" for cycle 1 at the origin with a size
        // of 1280 by 800.
        send.accept("FSWIN1:show:" + current
                + ":" + b.x
                + ":" + b.y
                + ":" + b.width
                + ":" + b.height);
    }

    /** Restore the parent and ask the bridge to hide. */
    void returnToParent() {
        edt();
        if (state == State.CLOSED || !host.current()) return;
        // The parent is restored before the hide is sent, and the hide carries the latest cycle.
        host.returned();
        state = State.HIDDEN;
        send.accept("FSWIN1:hide:" + cycle);
    }

    /** @return whether the parent was returned by this close operation. */
    boolean close() {
        edt();
        // State becomes CLOSED even when the host is no longer current, so later frames are
        // ignored. The parent is restored only if the host is still current, and no hide message
        // is sent.
        if (state == State.CLOSED) return false;
        state = State.CLOSED;
        boolean wasCurrent = host.current();
        if (!wasCurrent) return false;
        host.returned();
        return true;
    }

    boolean awaitingShow() {
        edt();
        return state == State.STARTING || state == State.SHOWING;
    }
    boolean returnedAndCurrent() {
        edt();
        return state == State.HIDDEN && host.current();
    }

    private static void edt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Meeting workspace requires EDT");
        }
    }
}
