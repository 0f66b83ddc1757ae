/*
 * Holds frames until activate, keeping only the newest, then renders that frame and passes every
 * later frame straight to the renderer; close drops the held frame and ignores any later offers.
 */
package com.dratara.controller;

import java.util.function.Consumer;

/** Retains one repaintable frame for a delayed session canvas. */
final class SessionFrameBuffer<T> {
    private final Consumer<T> render;
    private T pending;
    private boolean active;
    private boolean closed;

    SessionFrameBuffer(Consumer<T> render) {
        this.render = render;
    }

    void offer(T frame) {
        if (closed || frame == null) {
            return;
        }
        if (active) {
            render.accept(frame);
        } else {
            pending = frame;
        }
    }

    void activate() {
        if (closed || active) {
            return;
        }
        active = true;
        T frame = pending;
        pending = null;
        if (frame != null) {
            render.accept(frame);
        }
    }

    void close() {
        // close leaves active unchanged, but the closed flag makes later offer and activate calls
        // do nothing.
        closed = true;
        pending = null;
    }
}
