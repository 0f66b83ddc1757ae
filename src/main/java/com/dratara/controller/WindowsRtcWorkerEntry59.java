/*
 * Runs as a child process that reads framed commands from stdin and answers with framed outputs on
 * stdout, each frame stamped with the call nonce and the next sequence number. A reader thread
 * validates and queues commands. The main thread executes them in order against a
 * WindowsWebRtcHostRoute and its direct transport, a receiver thread forwards inbound packets, and
 * a writer thread drains the output queue. All of them coordinate through the queues monitor and
 * two withdrawal flags. A kind-9 command withdraws work, closes the route, joins every thread
 * within one deadline and ends with a kind-10 frame.
 */
package com.dratara.controller;

import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.PeerPacketTransport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class WindowsRtcWorkerEntry59 {

    /**
     * The queue bounds. MAX_BYTES caps each queue's total payload bytes, and a full queue throws
     * instead of blocking the producer.
     */
    private static final int MAX_COMMANDS = 64;
    private static final int MAX_OUTPUTS = 512;
    private static final int MAX_BYTES = 749568;

    private final byte[] nonce;
    /**
     * Monitor guarding both queues, their byte totals, originalStop, terminalQueued and both
     * sequence counters; waiters on it are woken by any enqueue or failure.
     */
    private final Object queues = new Object();
    private final ArrayDeque<WindowsRtcWorkerEnvelope59.Frame> commands = new ArrayDeque<>();
    private final ArrayDeque<Output> outputs = new ArrayDeque<>();
    /**
     * Set by STOP or by any failure; from then on only kind-1 and kind-10 outputs are still queued
     * or written.
     */
    private final AtomicBoolean requestWithdrawn = new AtomicBoolean();
    /**
     * Once set, the liveness supplier given to the route returns false.
     */
    private final AtomicBoolean nativeWithdrawn = new AtomicBoolean();
    /**
     * The first failure wins; requireHealthy turns it into a thrown exception on the main, reader
     * and writer paths.
     */
    private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
    private final DataInputStream originalInput;
    private final DataOutputStream originalOutput;
    private final Owned reader;
    private final Owned writer;

    /**
     * Created only after the answer is acknowledged on a direct route, so it may still be null at
     * STOP.
     */
    private Owned receiver;
    private WindowsWebRtcHostRoute originalRoute;
    private EstablishedPeerPacketTransport originalTransport;
    private WindowsRtcWorkerEnvelope59.Frame originalStop;
    private boolean startIssued;
    private boolean answerAcknowledged;
    private boolean terminalQueued;
    private int commandBytes;
    private int outputBytes;
    /**
     * Expected sequence of the next parent command and of the next written child frame; both start
     * at 1.
     */
    private long parentSequence = 1L;
    private long childSequence = 1L;

    private WindowsRtcWorkerEntry59(byte[] callToken) throws IOException {

        // Cloned, so later changes to the caller's array do not alter the nonce used to check and
        // stamp frames.
        this.nonce = callToken.clone();

        originalInput = new DataInputStream(
                new FileInputStream(FileDescriptor.in));

        originalOutput = new DataOutputStream(
                new FileOutputStream(FileDescriptor.out));

        // The threads are built here but started in runOriginal, after the first output is queued.
        reader = new Owned(
                "rtc-child-original-stdin",
                this::readCommands);

        writer = new Owned(
                "rtc-child-original-stdout",
                this::writeOutputs);
    }

    public static void main(String[] arguments) throws Exception {

        // Exactly one argument of 64 lowercase hex digits, which parses to a 32-byte nonce.
        if (arguments == null
                || arguments.length != 1
                || !arguments[0].matches("[0-9a-f]{64}")) {
            throw new IOException("Original RTC worker arguments are invalid");
        }

        byte[] nonce = HexFormat.of().parseHex(arguments[0]);

        // Stdout carries framed output; other System.out writes go to stderr.
        System.setOut(new PrintStream(
                System.err,
                true,
                StandardCharsets.UTF_8));

        new WindowsRtcWorkerEntry59(nonce).runOriginal();
    }

    /**
     * Main-thread command loop. It returns only after a completed STOP; on any failure it records
     * it, closes the route if one exists and rethrows.
     */
    private void runOriginal() throws Exception {

        Throwable failure;

        try {

            // Queued before either thread starts, so this empty kind-1 output is the first frame
            // written and takes child sequence 1.
            enqueueOutput(1, new byte[0]);

            writer.startOnce();
            reader.startOnce();

            while (true) {

                WindowsRtcWorkerEnvelope59.Frame command =
                        nextCommand();

                // STOP is checked before the withdrawal test, because the reader sets
                // requestWithdrawn at the same moment it queues STOP, and the test would otherwise
                // skip it.
                if (command.kind == 9) {
                    finishOriginalStop();
                    return;
                }

                // A command dequeued just before the reader accepted STOP is skipped rather than
                // executed.
                if (requestWithdrawn.get()) {
                    continue;
                }

                switch (command.kind) {

                    case 2 -> startOriginal(command.payload);

                    case 4 -> acknowledgeOriginalAnswer();

                    case 6 -> sendOriginal(command);

                    default ->
                            throw new IOException(
                                    "Original worker command is unsupported");
                }
            }

        } catch (Throwable caught) {

            failure = caught;

            // Recording the failure withdraws all work and wakes the other threads before the
            // route is closed.
            fail(failure);

            WindowsWebRtcHostRoute route = originalRoute;
            if (route != null) {

                try {

                    route.close();

                } catch (Throwable closeFailure) {

                    // A close failure is attached to the main failure; if close raised an Error
                    // while the main failure was not one, that Error escapes instead.
                    if (closeFailure != failure) {
                        failure.addSuppressed(closeFailure);
                    }

                    if (closeFailure instanceof Error error
                            && !(failure instanceof Error)) {
                        throw error;
                    }
                }
            }

            if (failure instanceof Error error) {
                throw error;
            }

            // Restores the interrupt flag before the exception is rethrown below.
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            if (failure instanceof Exception exception) {
                throw exception;
            }

            // Reached only for a Throwable that is neither an Error nor an Exception.
            throw new IOException("Original RTC worker failed", failure);
        }
    }

    private void startOriginal(byte[] payload) throws IOException {

        if (startIssued || originalRoute != null) {
            throw new IOException("Original worker START was repeated");
        }

        WindowsRtcWorkerPayload59.Start start =
                WindowsRtcWorkerPayload59.start(payload);

        startIssued = true;

        // The supplier reports the route as still wanted until STOP sets nativeWithdrawn or any
        // failure is recorded.
        originalRoute = WindowsWebRtcHostRoute.createOwnedDataOnly(
                start.offer(),
                start.stun(),
                () -> !nativeWithdrawn.get()
                        && firstFailure.get() == null);

        String answer =
                originalRoute.gatheredAnswer(start.waitMillis());

        // If STOP arrived while the answer was being gathered, the answer is dropped instead of
        // queued.
        if (requestWithdrawn.get()) {
            return;
        }

        enqueueOutput(
                3,
                WindowsRtcWorkerPayload59.answer(answer));
    }

    private void acknowledgeOriginalAnswer() throws IOException {

        // Valid once only: after a route exists and before any transport has been obtained.
        if (!startIssued
                || originalRoute == null
                || answerAcknowledged
                || originalTransport != null) {
            throw new IOException(
                    "Original worker answer acknowledgement is invalid");
        }

        answerAcknowledged = true;

        originalRoute.answerAccepted();

        originalTransport =
                originalRoute.awaitRoute(10_000);

        // Only an established, non-relay transport is accepted; anything else fails the run.
        if (!originalTransport.isEstablished()
                || originalTransport.isRelay()) {
            throw new IOException(
                    "Original child SDK direct route was not established");
        }

        if (requestWithdrawn.get()) {
            return;
        }

        enqueueOutput(
                5,
                originalRoute.originalDirectEvidenceForWorker());

        // The receiver starts only after the kind-5 output is queued, so every kind-8 output
        // follows it in the queue.
        receiver = new Owned(
                "rtc-child-original-record-receiver",
                this::receiveOriginal);

        receiver.startOnce();
    }

    private void sendOriginal(
            WindowsRtcWorkerEnvelope59.Frame command) throws IOException {

        EstablishedPeerPacketTransport transport =
                originalTransport;

        // Sends are refused until the answer is acknowledged, and whenever the transport is not
        // established or is relayed.
        if (transport == null
                || !answerAcknowledged
                || !transport.isEstablished()
                || transport.isRelay()) {
            throw new IOException(
                    "Original child SDK record route is unavailable");
        }

        transport.send(
                command.payload,
                transport.recordPeer());

        if (requestWithdrawn.get()) {
            return;
        }

        // Kind 7 echoes the command's own sequence together with a true flag.
        enqueueOutput(
                7,
                WindowsRtcWorkerPayload59.sendReturned(
                        command.sequence,
                        true));
    }

    private void receiveOriginal() throws IOException {

        // Read on the receiver thread; it was assigned before this thread was started, so the
        // value is visible here.
        EstablishedPeerPacketTransport transport =
                originalTransport;

        // The short read timeout makes receive return periodically, so the loop re-checks
        // requestWithdrawn.
        transport.setReadTimeout(200);

        while (!requestWithdrawn.get()) {

            try {

                PeerPacketTransport.Received received =
                        transport.receive(1_464);

                // A packet from any source other than the record peer, or a switch to relay, fails
                // the run.
                if (!transport.recordPeer().equals(received.source())
                        || transport.isRelay()) {
                    throw new IOException(
                            "Original child SDK receiver differs");
                }

                if (requestWithdrawn.get()) {
                    return;
                }

                enqueueOutput(8, received.bytes());

            } catch (SocketTimeoutException ignored) {

                // Bounded timeout permits terminal STOP observation.

            } catch (IOException failure) {

                // An IOException counts as a normal end only during a clean STOP: both flags set
                // and no failure recorded. Otherwise it propagates to Owned.run, which records it.
                if (nativeWithdrawn.get()
                        && requestWithdrawn.get()
                        && firstFailure.get() == null) {
                    return;
                }

                throw failure;
            }
        }
    }

    private void finishOriginalStop() throws Exception {

        WindowsRtcWorkerEnvelope59.Frame stop;

        synchronized (queues) {
            stop = originalStop;
        }

        // Reached only after the reader accepted STOP, which also set requestWithdrawn; anything
        // else is a protocol failure.
        if (stop == null || !requestWithdrawn.get()) {
            throw new IOException("Original child STOP is missing");
        }

        // One 20-second budget covers route cleanup and all thread joins.
        long deadlineNanos =
                System.nanoTime()
                        + TimeUnit.SECONDS.toNanos(20L);

        // Set before closing, so the route's liveness supplier already reports false.
        nativeWithdrawn.set(true);

        WindowsWebRtcHostRoute route = originalRoute;
        if (route != null) {

            route.close();

            long remaining =
                    remainingMillis(deadlineNanos);

            // remainingMillis throws once the budget is spent and otherwise yields 1 to 20000
            // here, so the int cast cannot overflow.
            if (!route.joinOriginalJavaCleanupForWorker(
                    (int) remaining)) {
                throw new IOException(
                        "Original SDK Java work remains held");
            }
        }

        if (receiver != null) {
            // The receiver loop ends once it sees requestWithdrawn, at the latest after one read
            // timeout.
            joinOriginal(receiver, deadlineNanos);
        }

        // The reader returns normally when stdin ends after STOP.
        joinOriginal(reader, deadlineNanos);

        requireHealthy();

        synchronized (queues) {

            // The reader cleared pending commands when STOP arrived and rejects anything after it,
            // so a leftover command here is a failure.
            if (!commands.isEmpty()) {
                throw new IOException(
                        "Original child command custody is not empty");
            }

            // Drops every pending output except kind 1, whose only payload is empty, so resetting
            // outputBytes to 0 keeps the total exact.
            outputs.removeIf(value -> value.kind != 1);

            outputBytes = 0;
            // Bars any further enqueueOutput before the terminal frame is added.
            terminalQueued = true;

            // The terminal frame carries the 8-byte STOP sequence; the writer returns after
            // writing it.
            outputs.addLast(new Output(
                    10,
                    ByteBuffer.allocate(Long.BYTES)
                            .putLong(stop.sequence)
                            .array()));

            outputBytes += Long.BYTES;
            queues.notifyAll();
        }

        // The writer closes stdout when it returns, so the terminal frame is the last frame
        // written.
        joinOriginal(writer, deadlineNanos);

        requireHealthy();
    }

    private void readCommands() throws IOException {

        // Closes stdin however the loop ends.
        try (DataInputStream input = originalInput) {

            while (true) {

                WindowsRtcWorkerEnvelope59.Frame command =
                        WindowsRtcWorkerEnvelope59.read(input);

                synchronized (queues) {

                    // End of stdin is normal only after STOP.
                    if (command == null) {

                        if (originalStop == null) {
                            throw new IOException(
                                    "Original child stdin ended before STOP");
                        }

                        return;
                    }

                    // Each command must be a parent kind, carry this run's nonce and have exactly
                    // the next sequence, and nothing may follow STOP. Example: after sequences 1
                    // and 2, only 3 is accepted.
                    if (!WindowsRtcWorkerEnvelope59
                            .parentKind(command.kind)
                            || !WindowsRtcWorkerEnvelope59
                            .sameNonce(command, nonce)
                            || command.sequence != parentSequence++
                            || originalStop != null) {
                        throw new IOException(
                                "Original child command identity is invalid");
                    }

                    // STOP discards queued commands and their byte total first, so it is queued
                    // alone for the main thread.
                    if (command.kind == 9) {
                        requestWithdrawn.set(true);
                        originalStop = command;
                        commands.clear();
                        commandBytes = 0;
                    }

                    // Overflow throws instead of waiting, so a parent that outruns the main thread
                    // fails the run.
                    if (commands.size() >= MAX_COMMANDS
                            || commandBytes + command.payload.length
                            > MAX_BYTES) {
                        throw new IOException(
                                "Original child command queue is full");
                    }

                    commands.addLast(command);
                    commandBytes += command.payload.length;
                    queues.notifyAll();
                }
            }
        }
    }

    private WindowsRtcWorkerEnvelope59.Frame nextCommand()
            throws Exception {

        synchronized (queues) {

            // Wakes on a new command or on any failure; requireHealthy then throws before the
            // queue is touched, so a failure wins over queued commands.
            while (commands.isEmpty()
                    && firstFailure.get() == null) {
                queues.wait();
            }

            requireHealthy();

            WindowsRtcWorkerEnvelope59.Frame command =
                    commands.removeFirst();

            commandBytes -= command.payload.length;

            return command;
        }
    }

    private void enqueueOutput(
            int kind,
            byte[] payload) throws IOException {

        // Each payload is capped at 262144 bytes, separately from the queue's total.
        if (payload == null
                || payload.length > 262144) {
            throw new IOException(
                    "Original child output exceeds bound");
        }

        synchronized (queues) {

            // Once the terminal frame is queued or a failure is recorded, enqueuing throws.
            if (terminalQueued
                    || firstFailure.get() != null) {
                throw new IOException(
                        "Original child output is retired");
            }

            // After withdrawal, outputs other than kind 1 are dropped silently.
            if (requestWithdrawn.get() && kind != 1) {
                return;
            }

            if (outputs.size() >= MAX_OUTPUTS
                    || outputBytes + payload.length > MAX_BYTES) {
                throw new IOException(
                        "Original child output queue is full");
            }

            // Queues a private copy, so callers may reuse their array.
            byte[] copy = payload.clone();

            outputs.addLast(new Output(kind, copy));
            outputBytes += copy.length;
            queues.notifyAll();
        }
    }

    private void writeOutputs() throws Exception {

        try (DataOutputStream output = originalOutput) {

            while (true) {

                Output value;
                WindowsRtcWorkerEnvelope59.Frame frame;

                synchronized (queues) {

                    // Waits for an output or a failure; a recorded failure makes the writer throw
                    // even while outputs are still queued.
                    while (outputs.isEmpty()
                            && firstFailure.get() == null) {
                        queues.wait();
                    }

                    requireHealthy();

                    value = outputs.removeFirst();
                    outputBytes -= value.payload.length;

                    // Outputs queued before withdrawal are discarded here without consuming a
                    // sequence, so written frames are numbered without gaps.
                    if (requestWithdrawn.get()
                            && value.kind != 1
                            && value.kind != 10) {
                        continue;
                    }

                    frame = new WindowsRtcWorkerEnvelope59.Frame(
                            value.kind,
                            childSequence,
                            nonce,
                            value.payload);

                    childSequence++;
                }

                // Written outside the lock, so a blocked stdout does not stall producers.
                WindowsRtcWorkerEnvelope59.write(
                        output,
                        frame);

                if (frame.kind == 10) {
                    return;
                }
            }
        }
    }

    /**
     * Both flags and the first failure are set before the waiters are woken, so woken threads see
     * them.
     */
    private void fail(Throwable failure) {

        requestWithdrawn.set(true);
        nativeWithdrawn.set(true);

        firstFailure.compareAndSet(null, failure);

        synchronized (queues) {
            queues.notifyAll();
        }
    }

    private void requireHealthy() throws IOException {

        Throwable failure = firstFailure.get();

        // Errors pass through unwrapped; anything else is wrapped in an IOException with the
        // recorded failure as its cause.
        if (failure instanceof Error error) {
            throw error;
        }

        if (failure != null) {
            throw new IOException(
                    "Original child work failed",
                    failure);
        }
    }

    /**
     * Example: 3.5 seconds into a 20-second budget, about 16500 ms remain. The result is clamped
     * to between 1 and 30000 ms, and an expired deadline throws.
     */
    private static long remainingMillis(long deadlineNanos)
            throws IOException {

        long remainingNanos =
                deadlineNanos - System.nanoTime();

        if (remainingNanos <= 0L) {
            throw new IOException(
                    "Original child retirement deadline failed");
        }

        return Math.max(
                1L,
                Math.min(
                        30_000L,
                        TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
    }

    private static void joinOriginal(
            Owned owned,
            long deadlineNanos) throws Exception {

        // Refuses to join the current thread, or a thread whose start() did not return.
        if (owned.thread == Thread.currentThread()
                || !owned.startReturned) {
            throw new IOException(
                    "Original child Thread start/join is unavailable");
        }

        long remaining =
                deadlineNanos - System.nanoTime();

        if (remaining <= 0L) {
            throw new IOException(
                    "Original child Thread deadline failed");
        }

        TimeUnit.NANOSECONDS.timedJoin(
                owned.thread,
                remaining);

        // A finished join is not enough: the body must also have completed without throwing, as
        // recorded by Owned.run.
        if (owned.thread.isAlive()
                || !owned.bodyReturnedNormally) {
            throw new IOException(
                    "Original child Thread did not return normally");
        }
    }

    @FunctionalInterface
    private interface Body {

        void run() throws Exception;
    }

    private record Output(
            int kind,
            byte[] payload) {
    }

    /**
     * Thread wrapper that may be started once and records whether its body returned normally; a
     * body failure goes to fail, so the whole run aborts.
     */
    private final class Owned implements Runnable {

        final Thread thread;
        final Body originalBody;

        boolean startAttempted;
        volatile boolean startReturned;
        volatile boolean bodyReturnedNormally;

        Owned(String name, Body body) {

            originalBody = body;

            thread = new Thread(this, name);
            // Daemon, so a thread still running past the deadline does not keep the JVM alive.
            thread.setDaemon(true);
        }

        void startOnce() {

            if (startAttempted) {
                throw new IllegalStateException(
                        "Original child Thread start was repeated");
            }

            startAttempted = true;

            thread.start();

            // Set only after start() returns, so joinOriginal can tell a started thread from one
            // whose start threw.
            startReturned = true;
        }

        @Override
        public void run() {

            try {
                originalBody.run();
                // Set only when the body completes without throwing.
                bodyReturnedNormally = true;
            } catch (Throwable failure) {

                fail(failure);

                // Errors are rethrown after being recorded; other failures end the thread quietly,
                // since fail has already woken the waiters.
                if (failure instanceof Error error) {
                    throw error;
                }

                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
