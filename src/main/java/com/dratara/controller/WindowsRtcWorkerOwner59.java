/*
 * Owns one external worker process and the pipe threads that speak a framed protocol with it,
 * under a process-wide cap of four live owners. reserve claims a slot, beginOriginalLaunch starts
 * a launcher thread, and that thread starts the process plus stdout, stderr, stdin-writer and
 * exit-observer threads. Callers queue frames with enqueueOriginal or enqueueTrackedRecord, poll
 * replies with pollOriginal, and end the exchange with withdrawOriginal, which queues a stop
 * frame. The pipeState monitor guards nearly all mutable state and also serves as the wait/notify
 * channel. Any failure goes through fail, which records the first cause and withdraws.
 */
package com.dratara.controller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class WindowsRtcWorkerOwner59 {
    /**
     * Monitor for the static ORIGINALS list; every add and remove of an owner happens while
     * holding it.
     */
    private static final Object PROCESS_OWNERS = new Object();
    private static final List<WindowsRtcWorkerOwner59> ORIGINALS = new ArrayList<>();
    private static final int MAX_ORIGINALS = 4;
    private static final int MAX_OUTGOING = 64;
    private static final int MAX_INCOMING = 512;
    private static final int MAX_QUEUE_BYTES = 749_568;
    /**
     * Once a withdrawal stamps retireStarted, the observer thread gives the process this long to
     * exit before it forcibly destroys it.
     */
    private static final long RETIRE_NANOS = TimeUnit.SECONDS.toNanos(30);

    private final Object originalParentScope;
    private final byte[] nonce;
    private final ProcessBuilder originalBuilder;
    private final Object pipeState = new Object();
    /**
     * Frames waiting for the writer thread; outgoingBytes tracks the sum of their payload lengths
     * against MAX_QUEUE_BYTES.
     */
    private final ArrayDeque<PendingWrite> outgoing = new ArrayDeque<>();
    private final ArrayDeque<WindowsRtcWorkerEnvelope59.Frame> incoming = new ArrayDeque<>();
    /**
     * Set once by withdrawOriginal's compare-and-set; every public operation checks it and then
     * throws OriginalWithdrawn.
     */
    private final AtomicBoolean withdrawn = new AtomicBoolean();
    /**
     * Stops two callers from running observeNormalBoundary at the same time; the loser gets null
     * instead of joining threads.
     */
    private final AtomicBoolean boundaryObservation = new AtomicBoolean();
    /**
     * Only the first recorded failure is kept, so later failures caused by the shutdown don't hide
     * the real cause.
     */
    private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
    private final AtomicReference<Throwable> firstWithdrawalFailure = new AtomicReference<>();
    private final List<OwnedThread> originalThreads = new ArrayList<>();
    private Process originalProcess;
    private InputStream originalStdout;
    private InputStream originalStderr;
    private OutputStream originalStdin;
    private OwnedThread originalLauncher;
    private OwnedThread originalObserver;
    /**
     * These lifecycle flags are read and written only under pipeState, and each moves from false
     * to true at most once.
     */
    private boolean launchAttempted;
    private boolean cancelledBeforeLaunch;
    private boolean launchReturned;
    private boolean streamsCaptured;
    private boolean stopQueued;
    private boolean stopWriteEntered;
    private boolean stopWriteReturned;
    /**
     * Sequence that the writer gave to the stop frame; the child's terminal frame must echo it in
     * its first eight payload bytes.
     */
    private long originalStopSequence;
    private boolean terminalReceived;
    private boolean helloReceived;
    private boolean stdoutNormalEof;
    private boolean stderrNormalEof;
    private boolean processExitObserved;
    private int processExitCode;
    /**
     * Parent and child sequences both start at 1 and must each rise by exactly one per frame on
     * their own pipe.
     */
    private long nextParentSequence = 1;
    private long nextChildSequence = 1;
    private int incomingBytes;
    private int outgoingBytes;
    private long stderrBytes;
    /**
     * Zero means retirement has not begun; it is volatile because the observer thread reads it
     * without taking pipeState.
     */
    private volatile long retireStarted;
    private Boundary originalNormalBoundary;
    /**
     * Maps the sequence the writer assigned to a tracked record to its ticket, so a later receipt
     * can find it by sequence.
     */
    private final Map<Long, SendTicket> originalSends = new HashMap<>();
    /**
     * Counts tickets issued and not yet observed, capped at MAX_OUTGOING; it is decremented only
     * when awaitOriginalSend succeeds.
     */
    private int retainedSends;

    /**
     * Validates everything before any shared state is touched: a non-null scope, a 32-byte nonce,
     * an absolute executable, and 1 to 128 arguments, each at most 32,768 characters and free of
     * NUL.
     */
    private WindowsRtcWorkerOwner59(
            Object scope,
            byte[] proofNonce,
            Path executable,
            List<String> arguments) {
        originalParentScope = Objects.requireNonNull(scope);
        if (proofNonce == null || proofNonce.length != 32) {
            throw new IllegalArgumentException("Invalid original worker nonce");
        }
        // The nonce is cloned, so later changes to the caller's array can't alter the identity
        // checked on every frame.
        nonce = proofNonce.clone();
        if (!Objects.requireNonNull(executable).isAbsolute()) {
            throw new IllegalArgumentException("Original worker executable must be absolute");
        }
        if (arguments == null || arguments.isEmpty() || arguments.size() > 128) {
            throw new IllegalArgumentException("Invalid original worker arguments");
        }
        // The executable path is element zero, followed by the checked arguments in the order
        // given.
        ArrayList<String> command = new ArrayList<>();
        command.add(executable.toString());
        for (String argument : arguments) {
            if (argument == null || argument.length() > 32_768 || argument.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Invalid original worker argument");
            }
            command.add(argument);
        }
        originalBuilder = new ProcessBuilder(command);
        // Stdout carries the framed protocol and stderr is only counted, so the two streams must
        // stay apart and all three are piped.
        originalBuilder.redirectErrorStream(false);
        originalBuilder.redirectInput(ProcessBuilder.Redirect.PIPE);
        originalBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE);
        originalBuilder.redirectError(ProcessBuilder.Redirect.PIPE);
        // The child starts without these inherited JVM option and class path variables.
        originalBuilder.environment().remove("JAVA_TOOL_OPTIONS");
        originalBuilder.environment().remove("JDK_JAVA_OPTIONS");
        originalBuilder.environment().remove("_JAVA_OPTIONS");
        originalBuilder.environment().remove("CLASSPATH");
    }

    /**
     * Slot claims are serialized on PROCESS_OWNERS; a slot is freed when launch fails before a
     * process exists, when withdrawal happens before launch, or when the observer sees the process
     * exit.
     */
    static WindowsRtcWorkerOwner59 reserve(
            Object scope,
            byte[] proofNonce,
            Path executable,
            List<String> arguments) throws IOException {
        // Construction happens outside the lock, so invalid arguments throw
        // IllegalArgumentException without using a slot.
        WindowsRtcWorkerOwner59 created = new WindowsRtcWorkerOwner59(scope, proofNonce, executable, arguments);
        synchronized (PROCESS_OWNERS) {
            // With four owners already listed, a fifth reserve fails with IOException and the new
            // owner is never recorded.
            if (ORIGINALS.size() >= MAX_ORIGINALS) {
                throw new IOException("Original RTC worker capacity is held");
            }
            ORIGINALS.add(created);
        }
        return created;
    }

    /**
     * Allows exactly one launch attempt per owner; a second call, or any call after a failure,
     * throws IOException, and a call after withdrawal throws OriginalWithdrawn.
     */
    void beginOriginalLaunch() throws IOException {
        synchronized (pipeState) {
            if (launchAttempted || firstFailure.get() != null) {
                throw new IOException("Original RTC worker launch is unavailable");
            }
            if (withdrawn.get()) throw new OriginalWithdrawn(this);
            launchAttempted = true;
        }
        try {
            // The launcher is registered in originalThreads before it starts, so a later boundary
            // observation can always find and join it.
            OwnedThread launcher = retainThread("rtc-worker-original-launcher", this::launchOriginalBody);
            synchronized (pipeState) {
                originalLauncher = launcher;
            }
            launcher.startOnce();
        } catch (RuntimeException | Error failure) {
            // A failure to create or start the launcher thread is recorded and triggers withdrawal
            // before it is rethrown.
            fail(failure);
            throw failure;
        }
    }

    /**
     * Runs on the launcher thread: it starts the process, captures its three streams, then starts
     * four pipe threads, each registered before any is started.
     */
    private void launchOriginalBody() throws IOException {
        try {
            Process process = originalBuilder.start();
            synchronized (pipeState) {
                originalProcess = process;
                launchReturned = true;
            }
            // Streams are captured outside the lock; streamsCaptured is published afterwards under
            // pipeState, and enqueue methods refuse work until it is set.
            originalStdout = process.getInputStream();
            originalStderr = process.getErrorStream();
            originalStdin = process.getOutputStream();
            synchronized (pipeState) {
                streamsCaptured = true;
                // Covers a withdrawal that arrived after launch began but before the streams
                // existed, since withdrawOriginal could not queue the stop then.
                if (withdrawn.get()) queueOriginalStopLocked();
            }
            // Retaining all four threads before starting them lets a boundary observation that
            // joins the launcher first see the complete set.
            OwnedThread stdout = retainThread("rtc-worker-original-stdout", this::readOriginalStdout);
            OwnedThread stderr = retainThread("rtc-worker-original-stderr", this::readOriginalStderr);
            OwnedThread writer = retainThread("rtc-worker-original-writer", this::writeOriginalStdin);
            originalObserver = retainThread("rtc-worker-original-observer", this::observeOriginalProcess);
            stdout.startOnce();
            stderr.startOnce();
            writer.startOnce();
            originalObserver.startOnce();
        } catch (IOException | RuntimeException | Error failure) {
            // A start that failed left no process, so the capacity slot is given back.
            if (originalProcess == null) {
                synchronized (PROCESS_OWNERS) {
                    ORIGINALS.remove(this);
                }
            }
            fail(failure);
            throw failure;
        }
    }

    void enqueueOriginal(int kind, byte[] payload) throws IOException {
        // The stop kind is refused here so that queueOriginalStopLocked is the only way a stop
        // frame enters the queue.
        if (!WindowsRtcWorkerEnvelope59.parentKind(kind) || kind == 9) {
            throw new IOException("Invalid original worker parent operation");
        }
        if (payload == null || payload.length > 262_144) {
            throw new IOException("Invalid original worker payload bound");
        }
        synchronized (pipeState) {
            // Work is refused until launch has returned and the streams are captured, and
            // permanently after any failure.
            if (firstFailure.get() != null || !launchReturned || !streamsCaptured) {
                throw new IOException("Original RTC worker is withdrawn");
            }
            if (withdrawn.get()) throw new OriginalWithdrawn(this);
            // Both limits are checked: for example, 63 queued frames holding 749,000 bytes reject
            // a 1,000-byte payload, because 749,000 + 1,000 exceeds 749,568.
            if (outgoing.size() >= MAX_OUTGOING
                    || outgoingBytes + payload.length > MAX_QUEUE_BYTES) {
                throw new IOException("Original RTC worker outgoing queue is full");
            }
            WindowsRtcWorkerEnvelope59.Frame frame;
            // Construction may reject the kind or payload with IllegalArgumentException, which is
            // reported as IOException; the sequence used here never reaches the pipe, because the
            // writer numbers each frame itself.
            try {
                frame = new WindowsRtcWorkerEnvelope59.Frame(
                        kind,
                        1L,
                        nonce,
                        payload);
            } catch (IllegalArgumentException failure) {
                throw new IOException("Invalid original worker operation", failure);
            }
            // The writer thread waits on pipeState for this notify before it dequeues.
            outgoing.addLast(new PendingWrite(kind, frame.payload));
            outgoingBytes += frame.payload.length;
            pipeState.notifyAll();
        }
    }

    /**
     * The scope is compared by reference and the nonce by content; the answer is true only before
     * any launch attempt, withdrawal or failure.
     */
    boolean isOriginalPrepared(Object scope, byte[] proofNonce) {
        synchronized (pipeState) {
            return scope == originalParentScope
                    && Arrays.equals(nonce, proofNonce)
                    && !launchAttempted
                    && !withdrawn.get()
                    && firstFailure.get() == null;
        }
    }

    /**
     * Queues a 1 to 1,464-byte record as a kind-6 frame and returns a ticket whose sequence is
     * filled in only when the writer sends the frame.
     */
    SendTicket enqueueTrackedRecord(Object scope, byte[] record) throws IOException {
        if (scope != originalParentScope
                || record == null
                || record.length < 1
                || record.length > 1_464) {
            throw new IOException("Invalid original tracked worker record");
        }
        synchronized (pipeState) {
            if (firstFailure.get() != null || !launchReturned || !streamsCaptured) {
                throw new IOException("Original worker record is withdrawn");
            }
            if (withdrawn.get()) throw new OriginalWithdrawn(this);
            // retainedSends caps how many tickets can be outstanding, separately from the queue,
            // because tickets stay retained after their frame has been written.
            if (retainedSends >= MAX_OUTGOING
                    || outgoing.size() >= MAX_OUTGOING
                    || outgoingBytes + record.length > MAX_QUEUE_BYTES) {
                throw new IOException("Original worker record capacity is held");
            }
            // The record is cloned into the pending write, so later changes to the caller's array
            // don't affect the bytes sent.
            SendTicket ticket = new SendTicket(this);
            outgoing.addLast(new PendingWrite(
                    6,
                    record.clone(),
                    ticket));
            retainedSends++;
            outgoingBytes += record.length;
            pipeState.notifyAll();
            return ticket;
        }
    }

    /**
     * Records the native result for the send with this sequence; each sequence accepts one
     * receipt, and an unknown sequence or a second receipt throws.
     */
    void observeOriginalSendReturned(
            Object scope,
            long sequence,
            boolean localAccepted) throws IOException {
        synchronized (pipeState) {
            SendTicket ticket = originalSends.get(sequence);
            if (scope != originalParentScope || firstFailure.get() != null) {
                throw new IOException("Original worker send receipt owner is unavailable");
            }
            if (withdrawn.get()) throw new OriginalWithdrawn(this);
            // A receipt can arrive before the writer has put the ticket in originalSends, and then
            // it is rejected as unknown.
            if (ticket == null || ticket.owner != this || ticket.sequence != sequence
                    || ticket.nativeResultReceived) {
                throw new IOException("Unknown or repeated original worker send receipt");
            }
            ticket.nativeResultReceived = true;
            ticket.localAccepted = localAccepted;
            pipeState.notifyAll();
        }
        // A rejected local send fails the whole owner after the lock is released, because fail
        // withdraws and takes locks of its own.
        if (!localAccepted) {
            fail(new IOException("Original native local send was rejected"));
        }
    }

    /**
     * Blocks until the ticket's frame was written and its receipt reported acceptance, with a
     * timeout of 1 to 30,000 ms; success releases the ticket's retained slot.
     */
    void awaitOriginalSend(
            Object scope,
            SendTicket ticket,
            int timeoutMillis) throws IOException {
        if (scope != originalParentScope || ticket == null || ticket.owner != this
                || timeoutMillis < 1 || timeoutMillis > 30_000) {
            throw new IOException("Invalid original worker send observation");
        }
        // One deadline is computed up front, so spurious wakeups shrink the remaining wait instead
        // of restarting it.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try {
            synchronized (pipeState) {
                while (true) {
                    // A ticket that was already observed can't be awaited again: a second call
                    // throws and, through the IOException handler, fails the owner.
                    if (firstFailure.get() != null || ticket.observed) {
                        throw new IOException(
                                "Original worker send observation is withdrawn",
                                firstFailure.get());
                    }
                    if (withdrawn.get()) {
                        throw new OriginalWithdrawn(this);
                    }
                    // A rejected receipt never satisfies this check; it has already called fail,
                    // so the next loop pass throws.
                    if (ticket.writeReturned
                            && ticket.nativeResultReceived
                            && ticket.localAccepted) {
                        ticket.observed = true;
                        // Removal must return this same ticket; anything else means the sequence
                        // map no longer matches what was issued.
                        if (originalSends.remove(ticket.sequence) != ticket) {
                            throw new IOException("Original issued send ticket was replaced");
                        }
                        retainedSends--;
                        return;
                    }
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        throw new IOException("Original worker send observation deadline failed");
                    }
                    // Woken by notifyAll from the writer, from receipts and from withdrawal; on a
                    // timeout the loop recomputes remaining and throws once it reaches zero.
                    TimeUnit.NANOSECONDS.timedWait(pipeState, remaining);
                }
            }
        } catch (OriginalWithdrawn withdrawal) {
            // OriginalWithdrawn is an IOException, so it is caught here first to keep a clean
            // withdrawal from being recorded as a failure by the IOException handler.
            throw withdrawal;
        } catch (InterruptedException failure) {
            // The interrupt flag is restored before anything else so callers further up still see
            // the interrupt.
            Thread current = Thread.currentThread();
            current.interrupt();
            synchronized (pipeState) {
                // If a clean withdrawal was already under way, the interrupt is reported as that
                // withdrawal; otherwise it becomes the owner's failure.
                if (withdrawn.get() && firstFailure.get() == null
                        && firstWithdrawalFailure.get() == null && !ticket.observed) {
                    throw originalWithdrawal59(scope);
                }
            }
            IOException bounded = new IOException(
                    "Original worker send observation interrupted", failure);
            fail(bounded);
            throw bounded;
        } catch (IOException failure) {
            // Every other IOException from the wait, such as a deadline, a replaced ticket or a
            // failure already recorded, is passed to fail before it is rethrown.
            fail(failure);
            throw failure;
        }
    }

    /**
     * Lets the holder of the parent scope inject a failure; a wrong scope or a null cause throws
     * IllegalArgumentException instead of failing the owner.
     */
    void failOriginal(Object scope, Throwable failure) {
        if (scope != originalParentScope || failure == null) {
            throw new IllegalArgumentException("Wrong original worker failure owner");
        }
        fail(failure);
    }

    /**
     * Per-record state shared by the caller, the writer thread and the receipt path, and changed
     * only under the owner's pipeState.
     */
    static final class SendTicket {
        private final WindowsRtcWorkerOwner59 owner;
        private long sequence;
        private boolean writeReturned;
        private boolean nativeResultReceived;
        private boolean localAccepted;
        private boolean observed;

        private SendTicket(WindowsRtcWorkerOwner59 owner) {
            this.owner = owner;
        }
    }

    /**
     * Returns the oldest incoming frame, or null when none is queued, and releases its bytes from
     * the incoming budget.
     */
    WindowsRtcWorkerEnvelope59.Frame pollOriginal(Object scope) throws IOException {
        synchronized (pipeState) {
            if (scope != originalParentScope || firstFailure.get() != null) {
                throw new IOException("Original RTC worker publication is withdrawn");
            }
            if (withdrawn.get()) throw new OriginalWithdrawn(this);
            WindowsRtcWorkerEnvelope59.Frame frame = incoming.pollFirst();
            if (frame != null) incomingBytes -= frame.payload.length;
            return frame;
        }
    }

    /**
     * Carries the owner and the owner's scope so that isOriginalWithdrawal59 can tell this owner's
     * withdrawals apart from other owners'.
     */
    static final class OriginalWithdrawn extends IOException {
        private final WindowsRtcWorkerOwner59 owner;
        private final Object scope;

        private OriginalWithdrawn(WindowsRtcWorkerOwner59 owner) {
            super("Original RTC worker publication is withdrawn");
            this.owner = owner;
            this.scope = owner.originalParentScope;
        }
    }

    /**
     * True only for this owner's exception with a matching scope, and only while the withdrawal is
     * clean, meaning no failure and no withdrawal failure was recorded.
     */
    boolean isOriginalWithdrawal59(Object scope, Throwable failure) {
        return scope == originalParentScope && failure instanceof OriginalWithdrawn withdrawal
                && withdrawal.owner == this && withdrawal.scope == scope
                && withdrawn.get() && firstFailure.get() == null
                && firstWithdrawalFailure.get() == null;
    }

    /**
     * Produces a fresh withdrawal exception for a clean withdrawal; in any other state it throws
     * IOException whose cause is the first recorded failure, which may be null.
     */
    OriginalWithdrawn originalWithdrawal59(Object scope) throws IOException {
        if (scope == originalParentScope && withdrawn.get()
                && firstFailure.get() == null
                && firstWithdrawalFailure.get() == null) {
            return new OriginalWithdrawn(this);
        }
        throw new IOException("Original worker withdrawal identity is unavailable", firstFailure.get());
    }

    /**
     * Idempotent withdrawal: only the first call does any work, and callers include both external
     * code and fail.
     */
    void withdrawOriginal(Object scope) {
        if (scope != originalParentScope) throw new IllegalArgumentException("Wrong original RTC worker scope");
        if (!withdrawn.compareAndSet(false, true)) return;
        // Stamping the start time arms the observer's retirement deadline.
        retireStarted = System.nanoTime();
        boolean cancelledBeforeStart = false;
        synchronized (pipeState) {
            // With no launch attempted there can never be a process, so the slot can be returned
            // at once.
            if (!launchAttempted) {
                cancelledBeforeLaunch = true;
                cancelledBeforeStart = true;
            }
            // Queued frames in both directions are dropped; tickets whose frames are dropped then
            // fail their waiters with OriginalWithdrawn.
            incoming.clear();
            incomingBytes = 0;
            outgoing.clear();
            outgoingBytes = 0;
            // The stop frame is queued after the clear so it can't be discarded; if the streams
            // are not yet captured, launchOriginalBody queues it later.
            if (launchReturned && streamsCaptured) queueOriginalStopLocked();
            pipeState.notifyAll();
        }
        // The slot is released outside pipeState, so this method never holds both locks at once.
        if (cancelledBeforeStart) {
            synchronized (PROCESS_OWNERS) {
                ORIGINALS.remove(this);
            }
        }
    }

    /**
     * Returns the cached boundary or joins all pipe threads for up to joinMillis, 1 to 30,000 ms;
     * null means not withdrawn, another observer is running, or a clean finish was not proven.
     */
    Boundary observeNormalBoundary(Object scope, long joinMillis) throws InterruptedException {
        if (scope != originalParentScope || joinMillis < 1 || joinMillis > 30_000) {
            throw new IllegalArgumentException("Invalid original boundary observation");
        }
        // A boundary exists only after withdrawal, since only withdrawal sends the stop that ends
        // the child normally.
        if (!withdrawn.get()) return null;
        // The flag is cleared in finally, so a later call may retry after a null result.
        if (!boundaryObservation.compareAndSet(false, true)) return null;
        try {
            synchronized (pipeState) {
                if (originalNormalBoundary != null) return originalNormalBoundary;
            }
            return observeOriginalJoinedBoundary(joinMillis);
        } finally {
            boundaryObservation.set(false);
        }
    }

    /**
     * Joins the launcher first, then every thread it registered, all under one shared deadline,
     * and caches a Boundary only if every exit signal reports a clean finish.
     */
    private Boundary observeOriginalJoinedBoundary(long joinMillis) throws InterruptedException {
        OwnedThread launcher;
        synchronized (pipeState) {
            launcher = originalLauncher;
        }
        // No launcher means launch was never attempted, so there is no process and no boundary to
        // prove.
        if (launcher == null) {
            return null;
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(joinMillis);
        try {
            // The launcher must finish first: only after it returns normally is originalThreads
            // known to hold all four pipe threads.
            if (!joinOriginal(launcher, deadline)) {
                return null;
            }
            List<OwnedThread> observed;
            synchronized (pipeState) {
                // A snapshot is joined so that no thread holds pipeState while waiting for others,
                // which may need that lock to finish.
                observed = List.copyOf(originalThreads);
            }
            // Checked for every thread before any join, so a pipe thread calling this fails before
            // waiting on the others.
            for (OwnedThread thread : observed) {
                if (thread.thread == Thread.currentThread()) {
                    throw new IllegalStateException("Original RTC worker Thread cannot join itself");
                }
            }
            // Any thread that was never started, timed out, or ended by throwing makes the result
            // null.
            for (OwnedThread thread : observed) {
                if (thread != launcher && !joinOriginal(thread, deadline)) {
                    return null;
                }
            }
        } catch (InterruptedException failure) {
            fail(failure);
            throw failure;
        }

        synchronized (pipeState) {
            // A clean finish requires exit code 0 after the stop was written, the terminal frame
            // received, EOF on both output streams, both queues empty, and no failure recorded.
            if (firstFailure.get() != null || !launchReturned || !streamsCaptured
                    || originalObserver == null || !processExitObserved
                    || processExitCode != 0 || !stopWriteReturned || !terminalReceived
                    || !stdoutNormalEof || !stderrNormalEof || !incoming.isEmpty()
                    || !outgoing.isEmpty()) {
                return null;
            }
            if (originalNormalBoundary == null) {
                originalNormalBoundary = new Boundary(this);
            }
        }
        // The observer already gave the capacity slot back when the process exited.
        return originalNormalBoundary;
    }

    Throwable originalFirstFailure() {
        return firstFailure.get();
    }

    Throwable originalWithdrawalFailure() {
        return firstWithdrawalFailure.get();
    }

    boolean cancelledBeforeOriginalLaunch() {
        synchronized (pipeState) {
            return cancelledBeforeLaunch;
        }
    }

    /**
     * Must be called with pipeState held; the stopQueued flag limits each owner to one stop frame.
     */
    private void queueOriginalStopLocked() {
        if (stopQueued) return;
        stopQueued = true;
        // The stop frame has an empty payload, so it adds nothing to outgoingBytes and the writer
        // subtracts nothing for it.
        outgoing.addLast(new PendingWrite(9, new byte[0]));
    }

    /**
     * Proof of a clean finish; belongsTo compares by reference, so a boundary matches only the
     * owner that created it.
     */
    static final class Boundary {
        private final WindowsRtcWorkerOwner59 original;

        private Boundary(WindowsRtcWorkerOwner59 original) {
            this.original = original;
        }

        boolean belongsTo(WindowsRtcWorkerOwner59 owner) {
            return original == owner;
        }
    }

    @FunctionalInterface
    private interface OriginalBody {
        void run() throws Exception;
    }

    /**
     * Every pipe thread is registered in originalThreads at creation, before it starts, so the
     * boundary join can reach it.
     */
    private OwnedThread retainThread(String name, OriginalBody body) {
        OwnedThread owned = new OwnedThread(name, body);
        synchronized (pipeState) {
            originalThreads.add(owned);
        }
        return owned;
    }

    /**
     * Returns true only if the thread was started, ended before the deadline, and its body
     * returned without throwing; a timeout is also recorded as a failure.
     */
    private boolean joinOriginal(OwnedThread thread, long deadline) throws InterruptedException {
        if (thread.thread == Thread.currentThread()) {
            throw new IllegalStateException("Original RTC worker Thread cannot join itself");
        }
        // A thread whose start never returned can't be joined, so it counts as not finished
        // cleanly, without recording a failure.
        if (!thread.startReturned) return false;
        long remaining = deadline - System.nanoTime();
        // An expired shared deadline fails the owner even before this thread is joined, since the
        // earlier joins used up the time.
        if (remaining <= 0) {
            fail(new IOException("Original RTC worker observation deadline failed"));
            return false;
        }
        // timedJoin waits at most the remaining nanoseconds; isAlive then tells a finished thread
        // from a timeout.
        TimeUnit.NANOSECONDS.timedJoin(thread.thread, remaining);
        if (thread.thread.isAlive()) {
            fail(new IOException("Original RTC worker Thread did not return before deadline"));
            return false;
        }
        // A thread that ended by throwing has already called fail through OwnedThread.run, so
        // false is returned here without recording a second failure.
        return thread.bodyReturnedNormally;
    }

    /**
     * Reads child frames until EOF, checking kind, nonce, an exact next sequence and the order of
     * the initial, terminal and failure frames; data frames are queued only before withdrawal.
     */
    private void readOriginalStdout() throws IOException {
        try (DataInputStream input = new DataInputStream(originalStdout)) {
            while (true) {
                WindowsRtcWorkerEnvelope59.Frame frame = WindowsRtcWorkerEnvelope59.read(input);
                // A null frame marks end of stream; it counts as normal only after the terminal
                // frame, and otherwise the thread fails the owner.
                if (frame == null) {
                    synchronized (pipeState) {
                        stdoutNormalEof = terminalReceived;
                    }
                    if (!terminalReceived) {
                        throw new IOException("Original RTC worker ended without terminal envelope");
                    }
                    return;
                }
                synchronized (pipeState) {
                    // nextChildSequence rises on every frame checked, so for example frames
                    // numbered 1, 2, 4 fail on the third because 3 was expected.
                    if (!WindowsRtcWorkerEnvelope59.childKind(frame.kind)
                            || !WindowsRtcWorkerEnvelope59.sameNonce(frame, nonce)
                            || frame.sequence != nextChildSequence++
                            || terminalReceived) {
                        throw new IOException("Original RTC worker response identity is invalid");
                    }
                    // The first frame must be kind 1 and kind 1 may not appear again; a first
                    // frame of any other kind is refused.
                    if (!helloReceived) {
                        if (frame.kind != 1) {
                            throw new IOException("Original RTC worker initial envelope is missing");
                        }
                        helloReceived = true;
                    } else if (frame.kind == 1) {
                        throw new IOException("Duplicate original RTC worker initial envelope");
                    }
                    // The terminal frame is accepted only after withdrawal and after the writer
                    // began sending the stop; a payload shorter than eight bytes makes getLong
                    // throw, and OwnedThread.run records that as a failure.
                    if (frame.kind == 10) {
                        if (!withdrawn.get() || !stopWriteEntered
                                || ByteBuffer.wrap(frame.payload).getLong() != originalStopSequence) {
                            throw new IOException("Original RTC worker terminal does not name original stop");
                        }
                        terminalReceived = true;
                    } else if (frame.kind == 11) {
                        // A failure frame from the child always ends the owner through
                        // OwnedThread.run and fail.
                        throw new IOException("Original RTC worker reported failure");
                    } else if (!withdrawn.get()) {
                        // After withdrawal, data frames are read and checked but dropped, keeping
                        // the sequence in step until the terminal frame arrives.
                        if (incoming.size() >= MAX_INCOMING
                                || incomingBytes + frame.payload.length > MAX_QUEUE_BYTES) {
                            throw new IOException("Original RTC worker incoming queue is full");
                        }
                        incoming.addLast(frame);
                        incomingBytes += frame.payload.length;
                    }
                }
            }
        }
    }

    /**
     * Drains stderr in 4,096-byte reads and keeps only a byte count; reaching EOF sets
     * stderrNormalEof, which the boundary requires.
     */
    private void readOriginalStderr() throws IOException {
        byte[] buffer = new byte[4_096];
        try (InputStream stderr = originalStderr) {
            while (true) {
                int read = stderr.read(buffer);
                if (read == -1) {
                    break;
                }
                synchronized (pipeState) {
                    // The count saturates instead of overflowing: with stderrBytes at
                    // Long.MAX_VALUE minus 10 and a read of 4,096, min gives Long.MAX_VALUE minus
                    // 4,096 and the sum is Long.MAX_VALUE.
                    stderrBytes = Math.min(Long.MAX_VALUE - read, stderrBytes) + read;
                }
            }
        }
        synchronized (pipeState) {
            stderrNormalEof = true;
        }
    }

    /**
     * Sends queued frames in order, numbering each with nextParentSequence at send time, and
     * returns after writing the stop frame, which closes stdin.
     */
    private void writeOriginalStdin() throws IOException, InterruptedException {
        try (DataOutputStream output = new DataOutputStream(originalStdin)) {
            while (true) {
                WindowsRtcWorkerEnvelope59.Frame frame;
                synchronized (pipeState) {
                    // Waits on pipeState indefinitely; wakeups come from enqueues and from
                    // withdrawal, which always queues a stop once the streams exist.
                    while (outgoing.isEmpty()) {
                        pipeState.wait();
                    }
                    PendingWrite pending = outgoing.removeFirst();
                    outgoingBytes -= pending.payload.length;
                    // After withdrawal, anything still queued except the stop is discarded, and it
                    // still gives up its bytes and its place in the queue.
                    if (withdrawn.get() && pending.kind != 9) {
                        continue;
                    }
                    // Sequence numbers are assigned here, in write order, so the parent sequence
                    // on the pipe has no gaps even when frames are dropped.
                    frame = new WindowsRtcWorkerEnvelope59.Frame(
                            pending.kind,
                            nextParentSequence,
                            nonce,
                            pending.payload);
                    nextParentSequence++;
                    // The ticket learns its sequence only now, which is why a receipt can't match
                    // it before this frame is dequeued.
                    if (pending.ticket != null) {
                        pending.ticket.sequence = frame.sequence;
                        if (originalSends.put(frame.sequence, pending.ticket) != null) {
                            throw new IOException("Original worker send sequence was reused");
                        }
                    }
                    // stopWriteEntered is set before the write so that a terminal frame racing the
                    // write's return is still accepted by the reader.
                    if (frame.kind == 9) {
                        originalStopSequence = frame.sequence;
                        stopWriteEntered = true;
                    }
                }
                // The write happens outside pipeState, so a blocked pipe doesn't stall enqueues,
                // polls or withdrawal.
                WindowsRtcWorkerEnvelope59.write(output, frame);
                synchronized (pipeState) {
                    SendTicket ticket = originalSends.get(frame.sequence);
                    if (ticket != null) {
                        ticket.writeReturned = true;
                        pipeState.notifyAll();
                    }
                }
                // writeReturned is set for ticketed frames only; the stop frame instead sets
                // stopWriteReturned and ends the thread.
                if (frame.kind == 9) {
                    synchronized (pipeState) {
                        stopWriteReturned = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Polls for process exit every 100 ms, forcibly destroying the process once retirement has
     * lasted RETIRE_NANOS, then records the exit code and frees the slot.
     */
    private void observeOriginalProcess() throws InterruptedException, IOException {
        Process process = originalProcess;
        // Polling instead of an untimed waitFor lets the loop notice a retirement that starts
        // after the thread began.
        while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
            long started = retireStarted;
            // For example, with withdrawal 30 seconds ago the first poll after that mark records a
            // failure and destroys the process; the loop then keeps waiting for the exit.
            if (started != 0 && System.nanoTime() - started >= RETIRE_NANOS) {
                fail(new IOException("Original RTC worker retirement deadline failed"));
                process.destroyForcibly();
            }
        }
        // The exit flag and exit code are published under pipeState, where the boundary check
        // reads them.
        synchronized (pipeState) {
            processExitObserved = true;
            processExitCode = process.exitValue();
            // The process has ended, so its capacity slot is given back, whether or not the stop
            // was accepted.
            synchronized (PROCESS_OWNERS) {
                ORIGINALS.remove(this);
            }
            // An exit without withdrawal, or with a nonzero code, is thrown so OwnedThread.run
            // records it as the owner's failure.
            if (!withdrawn.get() || processExitCode != 0) {
                throw new IOException("Original RTC worker did not terminate through accepted stop");
            }
        }
    }

    /**
     * Central failure path: records the first cause, then withdraws, so every failure also stops
     * the child.
     */
    private void fail(Throwable failure) {
        // compareAndSet keeps the earliest cause; later calls still run withdrawal, which returns
        // at once after the first.
        firstFailure.compareAndSet(null, failure);
        try {
            withdrawOriginal(originalParentScope);
        } catch (Throwable withdrawalFailure) {
            firstWithdrawalFailure.compareAndSet(null, withdrawalFailure);
            // When withdrawal itself throws, that failure is recorded separately, and an Error is
            // rethrown, preferring the triggering failure's Error over the withdrawal's.
            if (failure instanceof Error error) throw error;
            if (withdrawalFailure instanceof Error error) throw error;
        }
    }

    /**
     * One queued outgoing frame: its kind, the payload to send, and the ticket to notify, or null
     * for untracked frames.
     */
    private static final class PendingWrite {
        final int kind;
        final byte[] payload;
        final SendTicket ticket;

        PendingWrite(int kind, byte[] payload) {
            this(kind, payload, null);
        }

        PendingWrite(int kind, byte[] payload, SendTicket ticket) {
            this.kind = kind;
            this.payload = payload;
            this.ticket = ticket;
        }
    }

    /**
     * Wraps a pipe-thread body so that its start can be observed and its normal completion told
     * apart from a thrown failure.
     */
    private final class OwnedThread implements Runnable {
        final Thread thread;
        final OriginalBody body;
        boolean startAttempted;
        volatile boolean startReturned;
        volatile boolean bodyReturnedNormally;

        OwnedThread(String name, OriginalBody body) {
            this.body = body;
            // Daemon threads don't keep the JVM alive while one is blocked on a pipe.
            thread = new Thread(this, name);
            thread.setDaemon(true);
        }

        /**
         * startAttempted is not synchronized, so startOnce must be called from only one thread;
         * here it is always the thread that created the OwnedThread.
         */
        void startOnce() {
            if (startAttempted) {
                throw new IllegalStateException("Original pipe Thread start already attempted");
            }
            startAttempted = true;
            thread.start();
            // Set only after Thread.start returns, so joinOriginal skips a thread whose start
            // threw.
            startReturned = true;
        }

        @Override
        public void run() {
            // bodyReturnedNormally becomes true only if the body returns; joinOriginal uses it to
            // tell a clean exit from a failure.
            try {
                body.run();
                bodyReturnedNormally = true;
            } catch (Throwable failure) {
                // Each thrown failure is sent to fail, Errors are rethrown after recording, and an
                // interrupt restores the thread's interrupt flag.
                WindowsRtcWorkerOwner59.this.fail(failure);
                if (failure instanceof Error error) throw error;
                if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            }
        }
    }

}
