/*
 * Sends host metadata snapshots through a Transport on one scheduler thread, and keeps only the
 * newest event. Each event raises a generation counter under the lock, cancels a delivery that has
 * not started, and schedules an immediate one. A delivery drops out if its generation is stale. A
 * failed delivery reschedules itself with a delay from WindowsPresenceSchedule.nextDelay until
 * that returns -1. addressesMayHaveChanged raises an event only when the endpoint fingerprint
 * differs. close invalidates outstanding work, queues one final stopped snapshot, then shuts the
 * executor down.
 */
package com.dratara.controller;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

final class WindowsHostMetadataPublisher implements AutoCloseable {
    /**
     * The second constructor accepts any Transport and executor, so sending and scheduling can be
     * supplied by the caller instead of PortalClient and a new thread.
     */
    interface Transport {
        void publish(
                String deviceToken,
                Snapshot snapshot,
                String event) throws Exception;
    }

    record Snapshot(
            String deviceId,
            String alias,
            String appVersion,
            boolean hostActive,
            int controllerCount,
            List<DirectEndpointPolicy.Endpoint> endpoints) {
        /**
         * Copying makes the endpoint list unmodifiable. List.copyOf throws on a null list or a
         * null element.
         */
        Snapshot {
            endpoints = List.copyOf(endpoints);
        }

        /**
         * Keeps the identity fields and endpoints but reports an inactive host with zero
         * controllers; close sends this as the final notice.
         */
        Snapshot stopped() {
            return new Snapshot(
                    deviceId,
                    alias,
                    appVersion,
                    false,
                    0,
                    endpoints);
        }
    }

    private final Supplier<String> deviceToken;
    private final Supplier<Snapshot> snapshot;
    private final Transport transport;
    private final ScheduledExecutorService executor;
    /**
     * Guards pending, generation, endpointFingerprint and closed, which the scheduler thread and
     * callers touch concurrently.
     */
    private final Object lock = new Object();
    private ScheduledFuture<?> pending;
    /**
     * Each event and close increments this. A delivery carries the value current when it was
     * scheduled and stops once they differ, so only the latest event is sent.
     */
    private long generation;
    /**
     * Seeded from the first snapshot in the constructor, so an unchanged address set never raises
     * a change event.
     */
    private String endpointFingerprint = "";
    private boolean closed;

    WindowsHostMetadataPublisher(
            PortalClient client,
            Supplier<String> deviceToken,
            Supplier<Snapshot> snapshotSupplier) {
        // Adapts PortalClient into a Transport and builds a daemon thread, so the scheduler does
        // not keep the JVM alive.
        this(
                deviceToken,
                snapshotSupplier,
                (token, value, event) -> client.publishDeviceMetadata(
                        token,
                        value.deviceId(),
                        value.alias(),
                        value.appVersion(),
                        value.hostActive(),
                        value.controllerCount(),
                        value.endpoints(),
                        event),
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(
                            runnable,
                            "front-support-windows-metadata");
                    thread.setDaemon(true);
                    return thread;
                }));
    }

    WindowsHostMetadataPublisher(
            Supplier<String> deviceToken,
            Supplier<Snapshot> snapshot,
            Transport transport,
            ScheduledExecutorService executor) {
        this.deviceToken = deviceToken;
        this.snapshot = snapshot;
        this.transport = transport;
        this.executor = executor;
        this.endpointFingerprint = WindowsNetworkAddress.fingerprint(
                snapshot.get().endpoints());
    }

    void event(String name) {
        // Accepts 1 to 32 characters: a lowercase letter, then lowercase letters, digits or
        // underscores. For example "service_stop" passes and "Start" fails. Checked before the
        // closed test, so a bad name throws even after close.
        if (name == null || !name.matches("[a-z][a-z0-9_]{0,31}")) {
            throw new IllegalArgumentException("Metadata event name is invalid");
        }
        long token;
        synchronized (lock) {
            if (closed) {
                return;
            }
            token = ++generation;
            // cancel(false) does not interrupt a delivery already running; that one is superseded
            // through the generation check instead.
            if (pending != null && !pending.isDone()) {
                pending.cancel(false);
            }
            pending = executor.schedule(
                    () -> deliver(token, name, 0),
                    0,
                    TimeUnit.MILLISECONDS);
        }
    }

    void addressesMayHaveChanged() {
        // The supplier runs outside the lock, so snapshot code is never called while holding it.
        String next = WindowsNetworkAddress.fingerprint(
                snapshot.get().endpoints());
        synchronized (lock) {
            if (closed || next.equals(endpointFingerprint)) {
                return;
            }
            endpointFingerprint = next;
        }
        // Called after the lock is released; event takes the lock itself.
        event("network_address_change");
    }

    private void deliver(long token, String event, int failures) {
        synchronized (lock) {
            pending = null;
            if (closed || token != generation) {
                return;
            }
        }
        // The token is read on every attempt. A null or blank token drops the event without
        // scheduling a retry.
        String enrollment = deviceToken.get();
        if (enrollment == null || enrollment.isBlank()) {
            return;
        }
        try {
            transport.publish(enrollment, snapshot.get(), event);
        } catch (Exception e) {
            // failures counts attempts of this one event; the first failure passes 1. A delay of
            // -1 ends retrying.
            int nextFailure = failures + 1;
            long delay = WindowsPresenceSchedule.nextDelay(
                    false,
                    nextFailure,
                    ThreadLocalRandom.current().nextLong());
            if (delay == -1) {
                return;
            }
            synchronized (lock) {
                // A newer event or close may have happened during publish, so the retry is
                // scheduled only if this delivery is still current.
                if (closed || token != generation) {
                    return;
                }
                pending = executor.schedule(
                        () -> deliver(token, event, nextFailure),
                        delay,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void close() {
        String enrollment;
        Snapshot stopped;
        // The token and stopped snapshot are captured once, under the lock, together with the
        // state change.
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            // Incrementing the generation makes any queued or running delivery stop at its next
            // check.
            generation += 1;
            if (pending != null) {
                pending.cancel(false);
                pending = null;
            }
            enrollment = deviceToken.get();
            stopped = snapshot.get().stopped();
        }
        if (enrollment != null && !enrollment.isBlank()) {
            // Submitted before shutdown, so the stop notice still runs; shutdown lets already
            // submitted tasks finish.
            executor.execute(() -> {
                try {
                    transport.publish(enrollment, stopped, "service_stop");
                } catch (Exception ignored) {
                    // A failed stop notice must not prevent shutdown.
                }
            });
        }
        executor.shutdown();
        try {
            // Waits up to two seconds for the stop notice. shutdownNow in finally interrupts
            // anything still running, whether the wait completed, timed out or was interrupted.
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            executor.shutdownNow();
        }
    }
}
