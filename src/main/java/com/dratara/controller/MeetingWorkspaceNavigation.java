/*
 * Reads meeting process output byte by byte and turns each recognised line into at most one
 * navigation call on the EDT. drain splits lines on newline and drops overlong or non-printable
 * ones. acceptLine maps the fixed FSNAV1 lines to route names and uses pending so that only one
 * task is queued at a time. close stops both reading and dispatch, and the queued task checks it
 * again before navigating.
 */
package com.dratara.controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Bounded, asynchronous translator from meeting output lines to native navigation. */
final class MeetingWorkspaceNavigation implements AutoCloseable {
    /**
     * The longest recognised line, "FSNAV1:transfers", is 16 bytes, so every valid route fits in
     * this buffer.
     */
    static final int MAX_LINE_BYTES = 48;
    private final BooleanSupplier stillCurrent;
    private final Consumer<String> navigateOnEdt;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean pending = new AtomicBoolean();

    MeetingWorkspaceNavigation(BooleanSupplier stillCurrent,
            Consumer<String> navigateOnEdt) {
        this.stillCurrent = Objects.requireNonNull(stillCurrent,
                "Current-context fence required");
        this.navigateOnEdt = Objects.requireNonNull(navigateOnEdt,
                "Navigation callback required");
    }

    /**
     * Queue exactly one EDT-owned route request if the reader is open and idle.
     * While a request is pending further lines are dropped, so at most one
     * navigation task sits in the AWT queue.
     */
    boolean acceptLine(String line) {
        // A null line becomes empty and maps to no route; matching is exact and case-sensitive.
        String route = switch (Objects.toString(line, "")) {
            case "FSNAV1:control" -> "control";
            case "FSNAV1:devices" -> "devices";
            case "FSNAV1:transfers" -> "transfers";
            case "FSNAV1:history" -> "history";
            case "FSNAV1:settings" -> "settings";
            case "FSNAV1:help" -> "help";
            default -> null;
        };
        // compareAndSet claims pending atomically across threads, and lines that arrive while a
        // task is queued are dropped with false.
        if (route == null || closed.get() || !pending.compareAndSet(false, true)) {
            return false;
        }
        SwingUtilities.invokeLater(() -> {
            try {
                // closed is tested both before and after the current-context check, so a close
                // that lands during that check still suppresses navigation.
                if (!closed.get() && stillCurrent.getAsBoolean() && !closed.get()) {
                    navigateOnEdt.accept(route);
                }
            } catch (RuntimeException ignored) {
                // Navigation failures are ignored.
            } finally {
                // Cleared in finally, so a route that throws does not block later navigation.
                pending.set(false);
            }
        });
        return true;
    }

    void drain(InputStream stream) throws IOException {
        Objects.requireNonNull(stream, "Owned stdout stream required");
        byte[] buffer = new byte[MAX_LINE_BYTES];
        int size = 0;
        boolean discarding = false;
        while (!closed.get()) {
            int value = stream.read();
            // A read of -1 ends draining, and a final line without a newline is never dispatched.
            if (value < 0) return;
            if (value == '\n') {
                if (!discarding && !closed.get()) {
                    acceptLine(new String(buffer, 0, size,
                            StandardCharsets.US_ASCII));
                }
                size = 0;
                discarding = false;
            } else if (discarding || value < 0x20 || value > 0x7e
                    || size == MAX_LINE_BYTES) {
                // A byte outside 0x20 to 0x7E, or a 49th byte, discards the rest of the line until
                // the newline. For example, a carriage return before the newline drops a CRLF
                // line.
                discarding = true;
            } else {
                buffer[size++] = (byte) value;
            }
        }
    }

    /**
     * Only sets the flag. drain exits after its next read returns, and the queued task skips
     * navigation.
     */
    @Override public void close() { closed.set(true); }
}
