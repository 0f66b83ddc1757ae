/*
 * Tracks when to send a device metrics request and which reply to accept. request() returns a
 * fresh correlation id at most once per interval, and only while no earlier request is
 * outstanding. accept() clears that id when a reply carrying it arrives before the timeout. Times
 * are nanosecond values supplied by the caller. If control is not ready in either call, polling
 * stops until start() is called again.
 */
package com.dratara.controller;

import com.dratara.p2p.DeviceMetricsSnapshot;

import java.util.UUID;

/** Owns the five-second, one-in-flight metrics tick without knowing about the network. */
final class DeviceMetricsPoller {
    static final long INTERVAL_NANOS = 5_000_000_000L;
    static final long TIMEOUT_NANOS = 10_000_000_000L;

    private boolean active;
    private boolean scheduled;
    private String pending;
    private long sentAt;
    private long nextAt;

    void start() {
        active = true;
        pending = null;
        scheduled = false;
    }

    void stop() {
        active = false;
        pending = null;
        scheduled = false;
    }

    boolean active() {
        return active;
    }

    boolean waiting() {
        return pending != null;
    }

    /** Returns a correlation id when a request should be sent at the single fixed cadence. */
    String request(long now, boolean controlReady) {
        if (!active || !controlReady) {
            stop();
            return null;
        }
        if (pending != null) {
            // A request older than ten seconds is given up, so a lost reply cannot block polling
            // forever.
            if (now - sentAt < TIMEOUT_NANOS) return null;
            pending = null;
        }
        // Comparing the difference rather than the raw values keeps the order right if the
        // nanosecond clock wraps. Example: a request sent at 0 sets nextAt to 5e9, so the next id
        // comes at 5e9 or later.
        if (scheduled && now - nextAt < 0) return null;
        pending = UUID.randomUUID().toString();
        sentAt = now;
        nextAt = now + INTERVAL_NANOS;
        scheduled = true;
        return pending;
    }

    boolean accept(DeviceMetricsSnapshot response, long now, boolean controlReady) {
        if (!active || !controlReady) {
            stop();
            return false;
        }
        // Replies with a stale or unknown id, or ones arriving at or after the timeout, are
        // ignored and leave the pending request in place.
        if (pending == null || !pending.equals(response.requestId())
                || now - sentAt >= TIMEOUT_NANOS) return false;
        pending = null;
        return true;
    }
}
