/*
 * Launches one child process with three separate pipes and keeps a static retention entry for it,
 * so a second launch is refused until the first child is confirmed fully closed. Two reader
 * threads drain stdout and stderr, forwarding short printable stdout lines to the navigation
 * consumer until a close request withdraws it. An exit observer waits for the process, joins both
 * readers and closes stdin. A completion observer then checks every recorded flag under the
 * instance monitor before removing the entry and completing the future. Every failure goes through
 * remember, which completes the future exceptionally and leaves the entry retained.
 */
package com.dratara.controller;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class OwnedMeetingProcess63
{
    /**
     * Guards RETAINED; the emptiness check and the put in launch both happen under it, so two
     * concurrent launches cannot both pass.
     */
    private static final Object RETAINED_LOCK = new Object();
    /**
     * Keyed by identity, so at most one live instance is held here between launch and a confirmed
     * release.
     */
    private static final IdentityHashMap<OwnedMeetingProcess63, Boolean> RETAINED = new IdentityHashMap<>();

    private final Consumer<String> navigation;
    /**
     * Completed normally only by observeCompletion, or exceptionally by remember; callers receive
     * copies, so completing a copy cannot complete this future.
     */
    private final CompletableFuture<Void> originalCompletion = new CompletableFuture<>();
    /**
     * Built in the constructor, so the exception thrown from launch already exists and carries
     * this instance through original().
     */
    private final LaunchFailure launchFailure;

    private Process process;
    private InputStream stdout;
    private InputStream stderr;
    private OutputStream stdin;
    private Thread stdoutReader;
    private Thread stderrReader;
    private Thread exitObserver;
    private Thread completionObserver;

    /**
     * These flags are written only under this instance's monitor, and observeCompletion requires
     * every closure flag to be true before releasing.
     */
    private boolean stdoutEof;
    private boolean stderrEof;
    private boolean stdoutClosed;
    private boolean stderrClosed;
    private boolean stdinClosed;
    private boolean stdoutReturned;
    private boolean stderrReturned;
    private boolean exitReturned;
    private boolean normalExit;
    private boolean withdrawn;
    private boolean requestStarted;
    private boolean requestReturned;
    private boolean released;
    private Throwable firstFailure;

    private OwnedMeetingProcess63(Consumer<String> navigation)
    {
        this.navigation = navigation;
        launchFailure = new LaunchFailure(this);
    }

    static final class LaunchFailure extends Exception
    {
        private final OwnedMeetingProcess63 original;
        /**
         * Volatile because the launching thread sets it and any thread may later read it through
         * getCause.
         */
        private volatile Throwable actualLaunchFailure;

        private LaunchFailure(OwnedMeetingProcess63 original)
        {
            super("The original meeting child could not be prepared; its custody is retained.");
            this.original = original;
        }

        OwnedMeetingProcess63 original()
        {
            return original;
        }

        @Override public Throwable getCause()
        {
            return actualLaunchFailure;
        }
    }

    static OwnedMeetingProcess63 launch(ProcessBuilder builder, Consumer<String> navigation)
            throws LaunchFailure
    {
        Objects.requireNonNull(builder);
        // Each stream must be its own PIPE, and stderr must not merge into stdout, because each
        // stream gets its own handler.
        if (builder.redirectInput() != ProcessBuilder.Redirect.PIPE
                || builder.redirectOutput() != ProcessBuilder.Redirect.PIPE
                || builder.redirectError() != ProcessBuilder.Redirect.PIPE
                || builder.redirectErrorStream()) {
            throw new IllegalArgumentException("Distinct original meeting pipes are required.");
        }
        OwnedMeetingProcess63 process = new OwnedMeetingProcess63(navigation);
        synchronized (RETAINED_LOCK) {
            if (!RETAINED.isEmpty()) {
                throw new IllegalStateException(
                        "An earlier original meeting child is still retained.");
            }
            RETAINED.put(process, Boolean.TRUE);
        }
        try {
            // Any throw from here on leaves the entry in RETAINED and is reported as the prebuilt
            // LaunchFailure.
            process.process = builder.start();
            process.stdout = process.process.getInputStream();
            process.stderr = process.process.getErrorStream();
            process.stdin = process.process.getOutputStream();
            process.stdoutReader = process.reader(true);
            process.stderrReader = process.reader(false);
            process.exitObserver = new Thread(process::observeExit,
                    "front-support-meeting-original-exit");
            process.completionObserver = new Thread(process::observeCompletion,
                    "front-support-meeting-original-completion");
            // Non-daemon, so the JVM stays up until the observers finish.
            process.exitObserver.setDaemon(false);
            process.completionObserver.setDaemon(false);
            process.stdoutReader.start();
            process.stderrReader.start();
            process.exitObserver.start();
            process.completionObserver.start();
            return process;
        } catch (Throwable failure) {
            // The cause is stored before remember runs, so it is present even if remember itself
            // throws; both paths throw the same LaunchFailure.
            process.launchFailure.actualLaunchFailure = failure;
            try {
                process.remember(failure);
            } catch (Throwable diagnostic) {
                throw process.launchFailure;
            }
            throw process.launchFailure;
        }
    }

    synchronized Process process()
    {
        return process;
    }

    CompletableFuture<Void> completion()
    {
        // Completing the returned copy does not affect the owned future.
        return originalCompletion.copy();
    }

    /**
     * Runs the request at most once, and never after release; withdrawn is set even on the early
     * return, which stops further line forwarding.
     */
    void requestClose(Runnable request)
    {
        Objects.requireNonNull(request);
        synchronized (this) {
            withdrawn = true;
            if (requestStarted || released) {
                return;
            }
            requestStarted = true;
        }
        try {
            // Runs outside the monitor, so readers and observeCompletion are not blocked while it
            // executes; a throw leaves requestReturned false, but the recorded failure ends the
            // completion wait.
            request.run();
            synchronized (this) {
                requestReturned = true;
                // Wakes observeCompletion if it is waiting for this request to return.
                notifyAll();
            }
        } catch (Throwable failure) {
            remember(failure);
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }

    synchronized boolean withdrawn()
    {
        return withdrawn;
    }

    /**
     * Keeps the first failure and attaches later distinct ones as suppressed; for example, A then
     * B then B again yields A with one suppressed B.
     */
    private void remember(Throwable failure)
    {
        Throwable result;
        synchronized (this) {
            if (firstFailure == null) {
                firstFailure = failure;
            } else if (firstFailure != failure) {
                boolean suppressed = false;
                for (Throwable prior : firstFailure.getSuppressed()) {
                    suppressed |= prior == failure;
                }
                if (!suppressed) {
                    firstFailure.addSuppressed(failure);
                }
            }
            result = firstFailure;
            notifyAll();
        }
        // Called outside the monitor; if the future is already complete, this has no effect.
        originalCompletion.completeExceptionally(result);
    }

    private Thread reader(boolean selected)
    {
        Thread thread = new Thread(() -> {
            InputStream target = selected ? stdout : stderr;
            byte[] buffer = new byte[8192];
            // Only stdout gets the 48-byte line buffer; stderr output is read and discarded.
            byte[] line = selected ? new byte[48] : null;
            int used = 0;
            boolean overlong = false;
            boolean eof = false;
            try {
                while (true) {
                    int count = target.read(buffer);
                    if (count < 0) {
                        eof = true;
                        synchronized (this) {
                            if (selected) {
                                stdoutEof = true;
                            } else {
                                stderrEof = true;
                            }
                        }
                        return;
                    }
                    // Without a consumer, stdout is likewise drained and dropped.
                    if (!selected || navigation == null) {
                        continue;
                    }
                    // Only stdout lines of printable ASCII that fit the line buffer are forwarded.
                    for (int index = 0; index < count; index++) {
                        int value = buffer[index] & 0xff;
                        // For example, "go\n" publishes "go", while a line of 49 printable bytes,
                        // or one containing a tab or '\r', is dropped whole. Bytes after the last
                        // newline at EOF are never published.
                        if (value == '\n') {
                            boolean publish;
                            synchronized (this) {
                                // Withdrawal is checked for each line, but the consumer is called
                                // outside the monitor.
                                publish = !withdrawn;
                            }
                            if (!overlong && publish) {
                                navigation.accept(new String(line, 0, used,
                                        StandardCharsets.US_ASCII));
                            }
                            used = 0;
                            overlong = false;
                            continue;
                        }
                        if (overlong) {
                            continue;
                        }
                        if (value < 0x20 || value > 0x7e || used == line.length) {
                            overlong = true;
                            continue;
                        }
                        line[used++] = (byte) value;
                    }
                }
            } catch (Throwable failure) {
                remember(failure);
                if (failure instanceof Error error) {
                    throw error;
                }
            } finally {
                // Both buffers are zeroed whether the loop ended by EOF or by failure.
                Arrays.fill(buffer, (byte) 0);
                if (line != null) {
                    Arrays.fill(line, (byte) 0);
                }
                // The stream is closed only after EOF, so after a read failure the closed flag
                // stays false.
                if (eof) {
                    try {
                        target.close();
                        synchronized (this) {
                            if (selected) {
                                stdoutClosed = true;
                            } else {
                                stderrClosed = true;
                            }
                        }
                    } catch (Throwable failure) {
                        remember(failure);
                        if (failure instanceof Error error) {
                            throw error;
                        }
                    }
                }
                // Set after the close attempt; observeCompletion requires it.
                synchronized (this) {
                    if (selected) {
                        stdoutReturned = true;
                    } else {
                        stderrReturned = true;
                    }
                }
            }
        }, selected ? "front-support-meeting-owned-stdout"
                : "front-support-meeting-owned-stderr");
        thread.setDaemon(false);
        return thread;
    }

    /**
     * Waits for the process, then joins both readers, then closes stdin. A nonzero status is
     * recorded as a failure, but the remaining cleanup still runs.
     */
    private void observeExit()
    {
        try {
            int status = process.waitFor();
            synchronized (this) {
                normalExit = status == 0;
            }
            if (status != 0) {
                remember(new IllegalStateException(
                        "The original meeting child did not exit normally."));
            }
            // The readers end only at EOF or on a read failure, so these joins can block after the
            // process has exited.
            stdoutReader.join();
            stderrReader.join();
            stdin.close();
            synchronized (this) {
                stdinClosed = true;
            }
        } catch (Throwable failure) {
            remember(failure);
            // Restores the interrupt flag that waitFor or join cleared.
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (failure instanceof Error error) {
                throw error;
            }
        } finally {
            synchronized (this) {
                exitReturned = true;
            }
        }
    }

    /**
     * Starts only after the exit observer has finished. If a close request has started, it waits
     * until that request returns or a failure is recorded, then verifies closure.
     */
    private void observeCompletion()
    {
        try {
            exitObserver.join();
            synchronized (this) {
                while (requestStarted && !requestReturned && firstFailure == null) {
                    // Woken by notifyAll in requestClose and remember; the loop rechecks its
                    // condition after every wake.
                    wait();
                }
                if (firstFailure != null) {
                    return;
                }
                // process.isAlive() is tested before process.exitValue(), which throws while the
                // process still runs; short-circuit evaluation keeps that order safe.
                if (!exitReturned || !normalExit || !stdoutReturned || !stderrReturned
                        || !stdoutEof || !stderrEof || !stdoutClosed || !stderrClosed
                        || !stdinClosed || stdoutReader.isAlive() || stderrReader.isAlive()
                        || exitObserver.isAlive() || process.isAlive()
                        || process.exitValue() != 0) {
                    throw new IllegalStateException(
                            "Original meeting closure remains unconfirmed.");
                }
                // Taken while holding this monitor. Removing the entry lets the next launch
                // proceed.
                synchronized (RETAINED_LOCK) {
                    if (!RETAINED.containsKey(this)) {
                        throw new IllegalStateException(
                                "The original meeting owner differs.");
                    }
                    RETAINED.remove(this);
                }
                // Once released, later requestClose calls skip running their request.
                released = true;
            }
            originalCompletion.complete(null);
        } catch (Throwable failure) {
            // An unconfirmed closure lands here, so the future fails and the entry stays retained.
            remember(failure);
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }
}
