/*
 * Links one history entry in SessionHistoryModel to one connection generation through a private
 * token. The phases move from NEW to BEGINNING, then to ACTIVE or FINISHED. begin calls the model
 * outside the monitor, so a finish arriving during BEGINNING only sets finishRequested; begin then
 * sees the request or a lost generation and finishes the model entry itself. model.finish is
 * called at most once per instance, and failures from model calls are rethrown after cleanup.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Application-visible history observation for one original connection generation.
 *
 * <p>The target and original generation are immutable.
 */
final class RemoteSessionHistoryObservation {
    private enum Phase { NEW, BEGINNING, ACTIVE, FINISHED }

    private final SessionHistoryModel model;
    private final SessionHistoryModel.Scope scope;
    private final String target;
    private final String name;
    private final SessionHistoryModel.Type type;
    private final BooleanSupplier originalCurrent;
    /**
     * A fresh token per instance identifies this entry to the model in both begin and finish.
     */
    private final Object token = new Object();
    private Phase phase = Phase.NEW;
    private boolean finishRequested;

    RemoteSessionHistoryObservation(
            SessionHistoryModel model,
            SessionHistoryModel.Scope scope,
            String target,
            String name,
            SessionHistoryModel.Type type,
            BooleanSupplier originalCurrent) {
        this.model = Objects.requireNonNull(model, "original history model");
        this.scope = Objects.requireNonNull(scope, "original history scope");
        // matches tests the whole string, so exactly nine ASCII digits are required.
        if (target == null || !target.matches("[0-9]{9}"))
            throw new IllegalArgumentException("Normalized nine-digit target required");
        this.target = target;
        // A null name becomes empty; control characters become spaces before trimming.
        String safeName = name == null ? "" : name.replaceAll("[\\p{Cntrl}]", " ").trim();
        int nameLength = Math.min(160, safeName.codePointCount(0, safeName.length()));
        // Truncation counts code points, so a surrogate pair is never split at the 160 limit.
        this.name = safeName.substring(0, safeName.offsetByCodePoints(0, nameLength));
        this.type = Objects.requireNonNull(type, "original history type");
        this.originalCurrent = Objects.requireNonNull(originalCurrent, "original generation guard");
    }

    /**
     * Only the first call, made from NEW, proceeds. It returns true only if the model started, the
     * generation stayed current, and no finish was requested meanwhile.
     */
    boolean begin() {
        synchronized (this) { if (phase != Phase.NEW) return false; phase = Phase.BEGINNING; }
        boolean attempted = false; Throwable failure = null;
        try {
            // beginAllowed re-reads finishRequested under the monitor, because finish may have run
            // after the phase became BEGINNING.
            if (originalCurrent.getAsBoolean() && beginAllowed()) {
                // Once the model has been asked to begin, it is always finished on failure.
                attempted = true;
                boolean started = model.begin(token, scope, target, name, type);
                // The generation is polled again because it may have ended during model.begin.
                boolean stillCurrent = started && originalCurrent.getAsBoolean();
                synchronized (this) {
                    if (started && stillCurrent && !finishRequested) { phase = Phase.ACTIVE; return true; }
                }
            }
        } catch (RuntimeException | Error error) {
            failure = error;
        }
        // Every path that does not succeed, including exceptions, ends in FINISHED, so a later
        // finish does nothing.
        synchronized (this) { phase = Phase.FINISHED; }
        if (attempted) {
            try { model.finish(token, scope); }
            catch (RuntimeException | Error cleanup) { failure = combine(failure, cleanup); }
        }
        // Only RuntimeException or Error can be held here; a null failure falls through to return
        // false.
        rethrow(failure); return false;
    }

    private synchronized boolean beginAllowed() {
        return phase == Phase.BEGINNING && !finishRequested;
    }

    /**
     * NEW finishes without a model call; BEGINNING defers the work to begin.
     */
    void finish() {
        synchronized (this) {
            if (phase == Phase.FINISHED) return;
            if (phase == Phase.BEGINNING) { finishRequested = true; return; } // This generation at most once.
            if (phase == Phase.NEW) { phase = Phase.FINISHED; return; }
            phase = Phase.FINISHED;
        }
        // Reached only from ACTIVE, and outside the monitor.
        model.finish(token, scope);
    }

    private static Throwable combine(Throwable primary, Throwable cleanup) {
        if (primary == null) return cleanup;
        if (primary == cleanup) return primary;
        // An Error takes precedence over a non-Error; the other failure is kept as suppressed.
        if (cleanup instanceof Error && !(primary instanceof Error)) {
            cleanup.addSuppressed(primary); return cleanup;
        }
        primary.addSuppressed(cleanup); return primary;
    }
    private static void rethrow(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException unchecked) throw unchecked;
    }
    @Override
    public String toString() { return "RemoteSessionHistoryObservation[redacted]"; }
}
