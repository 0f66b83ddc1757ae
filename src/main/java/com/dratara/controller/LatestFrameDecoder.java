/*
 * Turns a stream of encoded frames into rendered frames while holding at most one undecoded and
 * one decoded frame, so a slow decoder or renderer drops older frames instead of queueing them.
 * offer stores the newest bytes and lazily starts one daemon worker, which decodes outside the
 * lock and stores each result over any undelivered one. A Delivery runnable handed to the
 * dispatcher renders whatever frame is newest when it runs, and only one Delivery is outstanding
 * at a time. That Delivery is settled by whichever of its dispatch and render halves finishes
 * last, which then starts the next one if a newer frame arrived. All shared state is guarded by
 * lock, and close is terminal and also runs whenever the worker exits.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Bounded frame decoding that keeps only the newest pending frame.
 */
final class LatestFrameDecoder<T> implements AutoCloseable {

    /**
     * 8,388,608 bytes; offer silently ignores larger frames, as well as null or empty ones.
     */
    static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;

    @FunctionalInterface
    interface Decoder<T> {
        T decode(byte[] encoded) throws Exception;
    }

    private final Decoder<T> decoder;
    private final Consumer<T> render;
    private final Consumer<Runnable> dispatch;
    private final Object lock = new Object();
    /**
     * Newest frame not yet taken by the worker; offer overwrites it, so frames arriving faster
     * than decoding are dropped.
     */
    private byte[] pendingEncoded;
    /**
     * Newest decoded frame awaiting render; a newer decode overwrites it.
     */
    private T pendingDecoded;
    /**
     * Cleared only after the worker exits, which happens only after close, and offer refuses work
     * once closed, so at most one worker is ever started.
     */
    private Thread worker;
    /**
     * Keeps the started worker after worker is cleared, so the await methods can still join it.
     */
    private Thread retirementWorker;
    private boolean closed;
    /**
     * True from scheduling a Delivery until one settles with no newer frame pending, so a second
     * Delivery is never dispatched while one is outstanding.
     */
    private boolean deliveryScheduled;
    /**
     * The outstanding Delivery or null; awaitRetirement treats null as fully retired.
     */
    private Delivery delivery;

    private final class Delivery implements Runnable {
        /**
         * Set by the first run, so a Delivery run twice renders at most once.
         */
        private boolean claimed;
        /**
         * Both this and dispatchComplete must be true before settleDelivery accepts the instance,
         * because the dispatcher may run it before or after accept returns.
         */
        private boolean callbackComplete;
        private boolean dispatchComplete;
        private boolean dispatchFailed;
        /**
         * Recorded with dispatchThread so observingSelf can spot a caller that would be waiting on
         * itself.
         */
        private Thread renderThread;
        private Thread dispatchThread;

        @Override
        public void run() {
            deliverLatest(this);
        }
    }

    LatestFrameDecoder(Decoder<T> decoder,
                       Consumer<T> renderer,
                       Consumer<Runnable> dispatcher) {
        this.decoder = Objects.requireNonNull(decoder);
        this.render = Objects.requireNonNull(renderer);
        this.dispatch = Objects.requireNonNull(dispatcher);
    }

    void offer(byte[] encoded) {
        if (encoded == null
                || encoded.length == 0
                || encoded.length > MAX_FRAME_BYTES) {
            return;
        }
        synchronized (lock) {
            if (closed) {
                return;
            }
            pendingEncoded = encoded;
            if (worker == null) {
                worker = new Thread(this::decodeLoop,
                        "front-support-screen-decode");
                worker.setDaemon(true);
                retirementWorker = worker;
                worker.start();
            }
            lock.notifyAll();
        }
    }

    private void decodeLoop() {
        try {
            // decodeFrames returns only once closed; the finally blocks also cover an Error
            // escaping decode or dispatch, so the decoder never stays open without a worker.
            decodeFrames();
        } finally {
            try {
                close();
            } finally {
                synchronized (lock) {
                    // Clears the field only if it still names this thread.
                    if (worker == Thread.currentThread()) {
                        worker = null;
                    }
                }
            }
        }
    }

    private void decodeFrames() {
        while (true) {
            byte[] encoded;
            synchronized (lock) {
                while (!closed && pendingEncoded == null) {
                    try {
                        // An interrupt while still open is swallowed and the wait resumes; close
                        // sets closed before interrupting, so its interrupt leads to a return.
                        lock.wait();
                    } catch (InterruptedException exception) {
                        if (closed) {
                            return;
                        }
                    }
                }
                if (closed) {
                    return;
                }
                encoded = pendingEncoded;
                // Clearing the slot means the same bytes are never decoded twice.
                pendingEncoded = null;
            }
            T decoded;
            try {
                // Runs without the lock so offer and close are never blocked by a slow decode.
                decoded = decoder.decode(encoded);
            } catch (Exception exception) {
                // A frame that fails to decode, or decodes to null, is dropped and the loop waits
                // for the next one.
                continue;
            }
            if (decoded == null) {
                continue;
            }
            Delivery scheduledDelivery = null;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                pendingDecoded = decoded;
                // Example: frame A schedules D1; B is decoded before D1 runs and replaces A, so D1
                // renders B and A is never shown.
                if (!deliveryScheduled) {
                    deliveryScheduled = true;
                    scheduledDelivery = new Delivery();
                    delivery = scheduledDelivery;
                }
            }
            if (scheduledDelivery != null) {
                // Dispatched outside the lock, so a dispatcher that runs the Delivery at once does
                // not render while holding lock.
                scheduleDelivery(scheduledDelivery);
            }
        }
    }

    private void scheduleDelivery(Delivery delivery) {
        Delivery current = delivery;
        while (current != null) {
            boolean accepted = false;
            synchronized (lock) {
                current.dispatchThread = Thread.currentThread();
            }
            try {
                dispatch.accept(current);
                accepted = true;
            } catch (RuntimeException exception) {
                // A rejected dispatch closes the decoder; the finally still marks dispatch
                // complete so the Delivery can settle.
                close();
            } finally {
                synchronized (lock) {
                    current.dispatchThread = null;
                    current.dispatchFailed = !accepted;
                    current.dispatchComplete = true;
                    // A non-null result is a newer Delivery that this same loop dispatches next.
                    current = settleDelivery(current);
                    lock.notifyAll();
                }
            }
        }
    }

    private Delivery settleDelivery(Delivery completed) {
        // The half that finishes first gets null here and leaves settling to the other half.
        if (delivery != completed
                || !completed.callbackComplete
                || !completed.dispatchComplete) {
            return null;
        }
        if (completed.dispatchFailed && !closed) {
            return null;
        }
        delivery = null;
        // Example: C is decoded while D1 renders B, so D1 settles into a new D2 returned for the
        // caller to dispatch.
        if (!closed && pendingDecoded != null) {
            delivery = new Delivery();
            return delivery;
        }
        deliveryScheduled = false;
        return null;
    }

    private void deliverLatest(Delivery scheduledDelivery) {
        T decoded;
        synchronized (lock) {
            if (scheduledDelivery.claimed) {
                return;
            }
            scheduledDelivery.claimed = true;
            scheduledDelivery.renderThread = Thread.currentThread();
            // After close nothing is rendered, yet the Delivery still completes so delivery can
            // become null.
            decoded = closed ? null : pendingDecoded;
            pendingDecoded = null;
        }
        try {
            if (decoded != null) {
                // Runs without the lock; a frame decoded meanwhile waits in pendingDecoded for the
                // next Delivery.
                render.accept(decoded);
            }
        } finally {
            Delivery next;
            synchronized (lock) {
                scheduledDelivery.renderThread = null;
                scheduledDelivery.callbackComplete = true;
                next = settleDelivery(scheduledDelivery);
                lock.notifyAll();
            }
            if (next != null) {
                // The render thread dispatches the follow-up itself, because the worker has
                // already moved on.
                scheduleDelivery(next);
            }
        }
    }

    /**
     * Waits, for at most five seconds, for the original decoding thread of
     * this closed decoder to end.
     *
     * <p>This method cannot be called on the EDT. It returns false when
     * called from the decoding thread itself or when the timeout runs
     * out.</p>
     */
    boolean awaitWorkerTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
        Objects.requireNonNull(unit, "unit");
        // The total allowed wait in nanoseconds: 5 SECONDS passes and 5001 MILLISECONDS fails;
        // toNanos saturates at Long.MAX_VALUE, so huge timeouts fail too.
        long deadline = unit.toNanos(timeout);
        if (timeout < 0 || deadline > TimeUnit.SECONDS.toNanos(5)) {
            throw new IllegalArgumentException(
                    "Worker observation requires a timeout from zero to five seconds");
        }
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Do not wait for a decoder worker on the EDT");
        }
        Thread observed;
        synchronized (lock) {
            if (!closed) {
                throw new IllegalStateException(
                        "Close the original decoder before observing its worker");
            }
            observed = retirementWorker;
        }
        if (observed == null) {
            return true;
        }
        // Joining its own thread could never end.
        if (observed == Thread.currentThread()) {
            return false;
        }
        long start = System.nanoTime();
        while (observed.isAlive()) {
            // Measured from one start time, so repeated joins never exceed the total.
            long remaining = deadline - (System.nanoTime() - start);
            if (remaining <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedJoin(observed, remaining);
        }
        return true;
    }

    /**
     * Waits without crossing the caller's deadline for the last decode
     * worker and any uncompleted final delivery of this closed decoder to
     * retire.
     *
     * <p>Returns false when the caller is the worker, the rendering thread
     * or the dispatching thread of the pending delivery, or when the
     * timeout runs out.</p>
     */
    boolean awaitRetirement(long timeout, TimeUnit unit)
            throws InterruptedException {
        Objects.requireNonNull(unit, "unit");
        long deadline = unit.toNanos(timeout);
        if (timeout < 0 || deadline > TimeUnit.SECONDS.toNanos(5)) {
            throw new IllegalArgumentException(
                    "Retirement observation requires a timeout from zero to five seconds");
        }
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Do not wait for decoder retirement on the EDT");
        }
        // Taken before the join so both phases share one budget.
        long start = System.nanoTime();
        Thread observed;
        synchronized (lock) {
            if (!closed) {
                throw new IllegalStateException(
                        "Close the original decoder before observing retirement");
            }
            observed = retirementWorker;
            if (observingSelf(observed)) {
                return false;
            }
        }
        while (observed != null && observed.isAlive()) {
            long remaining = deadline - (System.nanoTime() - start);
            if (remaining <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedJoin(observed, remaining);
        }
        synchronized (lock) {
            // After close no new Delivery is created, so this waits only for the current one to be
            // settled; each notifyAll under lock wakes it.
            while (delivery != null) {
                // The render or dispatch thread of the outstanding Delivery is the one that
                // settles it, so waiting there could never end.
                if (observingSelf(observed)) {
                    return false;
                }
                long remaining = deadline - (System.nanoTime() - start);
                if (remaining <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(lock, remaining);
            }
        }
        return true;
    }

    /**
     * Reads delivery, so callers must hold lock.
     */
    private boolean observingSelf(Thread observed) {
        Thread caller = Thread.currentThread();
        return observed == caller
                || (delivery != null
                && (delivery.renderThread == caller
                || delivery.dispatchThread == caller));
    }

    @Override
    public void close() {
        Thread workerToInterrupt;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            pendingEncoded = null;
            pendingDecoded = null;
            // Close is terminal: a dispatched but unclaimed delivery belongs
            // to this closing decoder and must not create replacement work.
            deliveryScheduled = false;
            // Settles now only if both halves already finished; otherwise the later half settles
            // it and, seeing closed, starts nothing new.
            if (delivery != null) {
                settleDelivery(delivery);
            }
            workerToInterrupt = worker;
            lock.notifyAll();
        }
        // Skipped when the worker closes itself on exit; otherwise the interrupt wakes a worker
        // blocked in lock.wait, and a worker mid-decode sees closed once decoding returns.
        if (workerToInterrupt != null
                && workerToInterrupt != Thread.currentThread()) {
            workerToInterrupt.interrupt();
        }
    }
}
