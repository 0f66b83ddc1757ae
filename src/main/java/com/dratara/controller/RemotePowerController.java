/*
 * Runs a Windows shutdown or restart after a delay, 30 seconds by default, for the controller that
 * asked, with one pending action at a time. request schedules execute on a single daemon timer
 * thread and records the owner plus a fresh identity object. cancel, disconnected and close clear
 * those fields, and execute acts only if both still match, so a task already waiting cannot act
 * for a newer request. Permission is checked both when asking and when the timer fires, and
 * completion receives cancelled, requested or failed.
 */
package com.dratara.controller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Schedules a delayed Windows shutdown or restart on behalf of one connected controller. */
final class RemotePowerController implements AutoCloseable {
    interface Runner { void run(String action) throws Exception; }

    private final Runner runner;
    private final long delayMillis;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-power");
        thread.setDaemon(true);
        return thread;
    });
    private Object owner;
    private ScheduledFuture<?> pending;
    private Object pendingIdentity;
    private boolean closed;

    RemotePowerController() { this(RemotePowerController::runWindowsCommand, 30_000); }

    RemotePowerController(Runner runner, long delayMillis) {
        this.runner = runner;
        this.delayMillis = delayMillis;
    }

    /**
     * Only the owner that scheduled an action may cancel it; while one action is pending, any
     * further shutdown or restart is refused with already_pending, even from another owner.
     */
    synchronized String request(Object owner, String action, BooleanSupplier controlAllowed, Consumer<String> completion) {
        if (closed || owner == null || !controlAllowed.getAsBoolean()) return "denied";
        if ("cancel".equals(action)) {
            if (this.owner != owner || pending == null) return "nothing_pending";
            pending.cancel(false);
            pending = null;
            this.owner = null;
            pendingIdentity = null;
            return "cancelled";
        }
        if (!"shutdown".equals(action) && !"restart".equals(action)) return "unsupported";
        if (pending != null) return "already_pending";
        Object identity = new Object();
        this.owner = owner;
        pendingIdentity = identity;
        pending = timer.schedule(() -> execute(owner, identity, action, controlAllowed, completion),
                delayMillis, TimeUnit.MILLISECONDS);
        return "scheduled";
    }

    /**
     * Runs with the lock held, so other calls wait until the command ends, which takes up to its
     * five-second limit.
     */
    private synchronized void execute(Object owner, Object identity, String action, BooleanSupplier controlAllowed,
            Consumer<String> completion) {
        if (closed || this.owner != owner || pendingIdentity != identity) return;
        pending = null;
        this.owner = null;
        pendingIdentity = null;
        // Permission is rechecked when the timer fires; if it is lost, cancelled is reported and
        // the command does not run.
        if (!controlAllowed.getAsBoolean()) {
            completion.accept("cancelled");
            return;
        }
        try {
            runner.run(action);
            completion.accept("requested");
        } catch (Exception expected) {
            completion.accept("failed");
        }
    }

    synchronized void disconnected(Object owner) {
        if (this.owner != owner || pending == null) return;
        pending.cancel(false);
        pending = null;
        this.owner = null;
        pendingIdentity = null;
    }

    /**
     * For example, restart yields the path, /r, /t, 0; the delay is zero because the wait has
     * already happened on the timer.
     */
    static List<String> command(Path shutdown, String action) {
        if (!"shutdown".equals(action) && !"restart".equals(action))
            throw new IllegalArgumentException("Unsupported power action");
        return List.of(shutdown.toString(), "restart".equals(action) ? "/r" : "/s", "/t", "0");
    }

    /**
     * Any exception here, including a non-zero exit or a timeout, reaches execute and is reported
     * as failed.
     */
    private static void runWindowsCommand(String action) throws Exception {
        if (!System.getProperty("os.name", "").startsWith("Windows"))
            throw new IllegalStateException("Windows required");
        String root = System.getenv("SystemRoot");
        if (root == null) throw new IllegalStateException("System directory unavailable");
        Path shutdown = Path.of(root, "System32", "shutdown.exe").toAbsolutePath().normalize();
        if (!Files.isRegularFile(shutdown)) throw new IllegalStateException("Power command unavailable");
        Process process = new ProcessBuilder(command(shutdown, action))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IllegalStateException("Power request timed out");
        }
        if (process.exitValue() != 0) throw new IllegalStateException("Power request declined by Windows");
    }

    /**
     * The closed flag makes later requests return denied and makes any task already waiting in
     * execute return without running.
     */
    @Override public synchronized void close() {
        closed = true;
        if (pending != null) pending.cancel(false);
        pending = null;
        owner = null;
        pendingIdentity = null;
        timer.shutdownNow();
    }
}
