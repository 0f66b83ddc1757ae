/*
 * Records one connection attempt as a bounded, timestamped list of stage events, derives timeout
 * codes from that list, and renders it as a plain-text report. A caller starts an attempt with
 * begin, then reports progress through record, correlate and fail, and can poll timeoutCode and
 * hasFrame. All of these share one monitor, so they can be called from different threads.
 * Recording stops once FAILED or CANCELLED is recorded, until the next begin. errorCode is static
 * and maps a throwable's cause chain to a fixed code string.
 */
package com.dratara.controller;

import com.dratara.p2p.ConnectionReference;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLException;

/** Reference-only connection timeline; deliberately contains no identity, address, credential or screen data. */
final class ConnectionDiagnostics {
    /**
     * Supplies time readings; each is divided by 1_000_000 to get milliseconds, which matches the
     * default System::nanoTime.
     */
    private final LongSupplier clock;

    enum AccessMode { UNKNOWN, SAVED_ACCOUNT, GUEST_ATTENDED }

    enum Stage {
        FINDING, SIGNALING, REMOTE_ONLINE, DIRECT, DIRECT_CONNECTED, DIRECT_FAILED,
        RELAY_REQUIRED, RELAY, RELAY_CONNECTED, AUTHORIZING, WAITING_FOR_SCREEN, SCREEN_RECEIVED,
        FAILED, CANCELLED
    }

    private final ArrayDeque<String> events = new ArrayDeque<>();
    private String attempt = "none";
    private String startedUtc = "";
    private String failure = "NONE";
    private String reference = "none";
    private long started;
    private long readyAt = -1;
    /**
     * Starts as CANCELLED with running false, so record ignores every stage until begin is called.
     */
    private Stage stage = Stage.CANCELLED;
    private boolean firstFrame;
    private boolean running;
    private AccessMode accessMode = AccessMode.UNKNOWN;

    ConnectionDiagnostics() {
        this(System::nanoTime);
    }

    ConnectionDiagnostics(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized void begin() {
        begin(AccessMode.UNKNOWN);
    }

    /**
     * Resets all per-attempt state, including the event list, then records FINDING at 0ms elapsed.
     */
    synchronized void begin(AccessMode accessMode) {
        this.accessMode = accessMode == null ? AccessMode.UNKNOWN : accessMode;
        attempt = UUID.randomUUID().toString();
        startedUtc = Instant.now().toString();
        started = clock.getAsLong();
        readyAt = -1;
        firstFrame = false; running = true; failure = "NONE"; reference = "none"; events.clear();
        record(Stage.FINDING);
    }

    synchronized void record(Stage value) {
        if (!running) return;
        // After the first frame, later WAITING_FOR_SCREEN stages are dropped. readyAt keeps only
        // the first such moment, which is where the first-frame timeout is measured from.
        if (firstFrame && value == Stage.WAITING_FOR_SCREEN) return;
        if (value == Stage.WAITING_FOR_SCREEN && readyAt < 0) readyAt = clock.getAsLong();
        if (value == Stage.SCREEN_RECEIVED) {
            if (firstFrame) return;
            firstFrame = true;
        }
        stage = value;
        // Keeps at most 64 events by dropping the oldest, so a long attempt keeps only its most
        // recent 64 events, such as "1520ms DIRECT".
        if (events.size() == 64) events.removeFirst();
        events.add(elapsedMillis() + "ms " + value.name());
        if (value == Stage.FAILED || value == Stage.CANCELLED) running = false;
    }

    synchronized String timeoutCode() {
        if (!running || firstFrame) return null;
        // Example: screen wait recorded at 10 s and clock now at 41 s gives 31000 ms, so
        // FIRST_FRAME_TIMEOUT. Otherwise CONNECTION_TIMEOUT applies once 150 s have passed since
        // begin.
        if (readyAt >= 0 && (clock.getAsLong() - readyAt) / 1_000_000 >= 30_000) return "FIRST_FRAME_TIMEOUT";
        return elapsedMillis() >= 150_000 ? "CONNECTION_TIMEOUT" : null;
    }

    synchronized void fail(String code) {
        // Only 1 to 48 uppercase letters or underscores are kept, so "tls" or a null code is
        // stored as UNKNOWN.
        if (code == null || !code.matches("[A-Z_]{1,48}")) code = "UNKNOWN";
        failure = code; record(Stage.FAILED);
    }

    synchronized boolean hasFrame() { return firstFrame; }

    synchronized void correlate(String value) { reference = ConnectionReference.of(value); }

    synchronized String report() {
        return "Front Support connection diagnostics v1 (network-audit-2)\n"
                + "attempt=" + attempt + "\n"
                + "server_ref=" + reference + "\n"
                + "started_utc=" + startedUtc + "\n"
                + "stage=" + stage + "\n"
                + "failure=" + failure + "\n"
                + "requested_access_mode=" + accessMode + "\n"
                + "first_frame=" + firstFrame + "\n"
                + String.join("\n", events) + "\n"
                + "Contains no account, device ID, password, access key, IP address or screen content.\n";
    }

    /**
     * Clamped at zero in case the clock reads earlier than the start value.
     */
    private long elapsedMillis() { return Math.max(0, (clock.getAsLong() - started) / 1_000_000); }

    /** Stable, non-sensitive classification for a public transport or portal failure. */
    static String errorCode(Throwable error) {
        // Walks the cause chain for at most 16 levels, which also ends self-referencing chains.
        // The first throwable that matches decides the code. A portal error with a status other
        // than 401, 403 or 429 falls through to the type checks and then to the next cause.
        Throwable current = error;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof PortalClient.PortalException portal) {
                if (portal.status == 401) return "SIGN_IN_REQUIRED";
                if (portal.status == 403) return "ACCESS_DENIED";
                if (portal.status == 429) return "RATE_LIMITED";
            }
            if (current instanceof SSLException) return "TLS_FAILURE";
            if (current instanceof UnknownHostException) return "DNS_FAILURE";
            if (current instanceof ConnectException) return "CONNECTION_REFUSED";
            if (current instanceof NoRouteToHostException) return "ROUTE_UNREACHABLE";
            if (current instanceof CancellationException) return "CANCELLED";
            if (current instanceof SocketTimeoutException || current instanceof HttpTimeoutException) return "NETWORK_TIMEOUT";
        }
        return "CONNECTION_FAILED";
    }
}
