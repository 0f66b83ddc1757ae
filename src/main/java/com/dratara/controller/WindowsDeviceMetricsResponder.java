/*
 * Answers device-metrics request messages by running a collector on an executor and sending its
 * JSON reply to a sink. Messages that are not parseable JSON objects of type
 * device_metrics_request are left to other handlers. A valid request id and authorization are
 * required, and the object lock admits at most one collection at a time and at most one start per
 * second. The queued task checks that the responder is not closed and is still authorized before
 * collecting, and checks again before sending a reply of at most 32768 UTF-8 bytes.
 */
package com.dratara.controller;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class WindowsDeviceMetricsResponder {
    interface Collector {

        Map<String, Object> collect(String sessionId, String requestId);

    }

    private static final long MIN_INTERVAL_MILLIS = 1_000L;

    private final Executor executor;

    private final Collector collector;

    private final LongSupplier clock;

    private boolean pending;

    private long lastStarted;

    private boolean hasStarted;

    private boolean retired;

    WindowsDeviceMetricsResponder(Executor executor) {
        // The default clock converts System.nanoTime to milliseconds, so the interval check
        // follows elapsed time and not wall-clock changes.
        this(executor, new WindowsDeviceMetricsCollector()::collect, () -> System.nanoTime() / 1_000_000L);

    }

    WindowsDeviceMetricsResponder(Executor executor, Collector collector, LongSupplier clock) {
        this.executor = executor;
        this.collector = collector;
        this.clock = clock;

    }

    /**
     * Returns false only when the message is not a device_metrics_request, so the caller can offer
     * it elsewhere. True means the message was consumed, even when it was dropped for a bad id,
     * missing authorization, throttling or closure.
     */
    boolean handle(String message, String sessionId, BooleanSupplier authorized, Consumer<String> sink) {
        String requestId;
        try {
            if (!(PortalClient.Json.parse(message) instanceof Map<?, ?> request)
                    || !"device_metrics_request".equals(request.get("type"))) {
                return false;
            }
            // A missing or non-string requestId becomes the empty string, which then fails the
            // pattern check below.
            requestId = request.get("requestId") instanceof String value ? value : "";
        } catch (RuntimeException ignored) {
            return false;
        }
        if (!requestId.matches("[-A-Za-z0-9_]{1,64}") || !authorized.getAsBoolean()) {
            return true;

        }
        // Only one collection in flight, and at most one start per interval.
        synchronized (this) {
            long now = clock.getAsLong();
            // Example: a start at 5000 ms means a request at 5600 is dropped (600 < 1000), and one
            // at 6000 is admitted only if the first task is no longer pending.
            if (retired || pending || hasStarted && now - lastStarted < MIN_INTERVAL_MILLIS) {
                return true;

            }
            pending = true;
            lastStarted = now;
            hasStarted = true;

        }
        try {
            executor.execute(() -> {
                try {
                    if (!current() || !authorized.getAsBoolean()) {
                        return;

                    }
                    String reply = PortalClient.Json.write(collector.collect(sessionId, requestId));
                    if (reply.getBytes(StandardCharsets.UTF_8).length <= 32768
                            && current() && authorized.getAsBoolean()) {
                        sink.accept(reply);

                    }
                } catch (RuntimeException ignored) {
                } finally {
                    synchronized (this) {
                        pending = false;

                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected task never reaches its finally block, so the flag is cleared here;
            // otherwise every later request would be dropped.
            synchronized (this) {
                pending = false;

            }
        }
        return true;

    }

    private synchronized boolean current() {
        return !retired;

    }

    synchronized void close() {
        retired = true;

    }
}
