/*
 * Throttles publishing of per-inventory asset data and normalizes raw hardware strings into
 * state/value maps. observe claims a per-id State under the states lock, then hands
 * collect-and-publish to the executor. When that task finishes, it sets the next allowed publish
 * 30 minutes after success or one minute after failure. At most one task per id runs at a time, at
 * most 32 ids are tracked, and a change of the requested flag bypasses the schedule. The static
 * helpers turn MAC and identifier strings into maps with a state and a value.
 */
package com.dratara.p2p;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class HostAssetPublisher {
    public interface Collector {
        Map<String, Object> collect(boolean unattended) throws Exception;
    }

    public interface Transport {
        void publish(Map<String, Object> value) throws Exception;
    }

    private static final long NORMAL = TimeUnit.MINUTES.toNanos(30);
    private static final long RETRY = TimeUnit.MINUTES.toNanos(1);
    private static final class State {
        long next;
        boolean requested;
        boolean initialized;
        boolean inFlight;
    }
    private final Map<String, State> states = new LinkedHashMap<>();
    private final Executor executor;
    private final LongSupplier clock;

    /**
     * One daemon worker with a queue of two; AbortPolicy makes further submissions throw, and
     * observe handles that throw below.
     */
    public HostAssetPublisher(String thread) {
        this(new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2), runnable -> {
                    Thread value = new Thread(runnable, thread);
                    value.setDaemon(true);
                    return value;
                }, new ThreadPoolExecutor.AbortPolicy()), System::nanoTime);
    }

    public HostAssetPublisher(Executor executor, LongSupplier clock) {
        this.executor = executor;
        this.clock = clock;
    }

    public void observe(String inventoryId, boolean requested, Collector collector,
                        Transport transport) {
        // Only ids of exactly nine ASCII digits are tracked; anything else returns silently.
        if (inventoryId == null || !inventoryId.matches("[0-9]{9}")) return;
        State state;
        synchronized (states) {
            state = states.get(inventoryId);
            if (state == null) {
                // Once 32 ids are tracked, unseen ids are ignored.
                if (states.size() >= 32) return;
                state = new State();
                states.put(inventoryId, state);
            }
            if (state.inFlight) return;
            long now = clock.getAsLong();
            // A change of the requested flag publishes at once, regardless of the schedule.
            boolean transition = state.initialized && state.requested != requested;
            if (state.initialized && !transition && now < state.next) return;
            state.initialized = true;
            state.requested = requested;
            state.inFlight = true;
            // This provisional one-minute delay stays in force if the executor rejects the task;
            // otherwise completion overwrites it.
            state.next = now + RETRY;
        }
        State claimed = state;
        try {
            executor.execute(() -> {
                boolean published = false;
                try {
                    transport.publish(collector.collect(requested));
                    published = true;
                } catch (Exception ignored) {
                } finally {
                    synchronized (states) {
                        claimed.inFlight = false;
                        // The delay counts from completion, so a publish that fails at time T may
                        // run again from T plus one minute.
                        claimed.next = clock.getAsLong() + (published ? NORMAL : RETRY);
                    }
                }
            });
        } catch (RejectedExecutionException saturated) {
            synchronized (states) {
                state.inFlight = false;
            }
        }
    }

    public static Map<String, Object> mac(String value, String inactiveState, String fallbackSource) {
        // Dashes become colons and letters are upper-cased, so "aa-bb-cc-dd-ee-ff" is compared as
        // "AA:BB:CC:DD:EE:FF".
        String text = value == null ? "" : value.strip().replace('-', ':').toUpperCase(Locale.ROOT);
        if (text.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")
                && !Set.of("00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF",
                           "02:00:00:00:00:00").contains(text)) {
            int octet = Integer.parseInt(text.substring(0, 2), 16);
            // Bit 0 of the first octet marks a group (multicast) address, as in 01:00:5E:00:00:01,
            // which is reported as not available.
            if ((octet & 1) != 0) {
                return Map.of("state", inactiveState, "value", "", "kind", "NOT_AVAILABLE");
            }
            // Bit 1 marks a locally administered address, so 02:11:22:33:44:55 gets
            // "RANDOMIZED_OR_LOCAL"; universally assigned addresses get the caller's
            // fallbackSource.
            return Map.of("state", "AVAILABLE", "value", text,
                    "kind", (octet & 2) != 0 ? "RANDOMIZED_OR_LOCAL" : fallbackSource);
        }
        return Map.of("state", inactiveState, "value", "", "kind", "NOT_AVAILABLE");
    }

    public static Map<String, Object> identifier(String value, String inactiveState) {
        String text = value == null ? "" : value.strip();
        String normalized = text.toLowerCase(Locale.ROOT);
        // The placeholder match is case-insensitive, but the returned value keeps the stripped
        // text's original case.
        boolean exact = Set.of("unknown", "default string", "to be filled by o.e.m.",
                "to be filled by o.e.m", "none", "n/a", "not available",
                "not applicable", "not specified", "system serial number").contains(normalized);
        // Strings made only of zeros, dashes, colons and spaces, such as "0000-0000", count as
        // placeholders.
        boolean zeros = !text.isEmpty()
                && text.codePoints().allMatch(c -> c == '0' || c == '-' || c == ':' || c == ' ');
        // Empty text, text over 128 characters and text with control characters are rejected along
        // with the placeholders.
        if (text.length() > 128 || text.isEmpty() || exact || zeros
                || text.codePoints().anyMatch(Character::isISOControl)) {
            return Map.of("state", inactiveState, "value", "");
        }
        return Map.of("state", "AVAILABLE", "value", text);
    }
}
