/*
 * Runs caller-supplied send operations one at a time on a single daemon worker behind a bounded
 * queue, and gives each caller a future for its send. Each submitted task is wrapped and kept in a
 * custody set on one shared Originals object, which is also the pool's thread factory and
 * rejection handler, so worker creation, rejections and faults are tracked under its monitor. A
 * recorded fault withdraws the lane: later submissions are refused and queued bodies are skipped.
 * Shutdown has two steps: requestOriginalShutdown59 drains the queue and fails pending futures,
 * then observeOriginalShutdown59 waits for the worker and checks every retained task.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class BoundedSendExecutor extends ThreadPoolExecutor {
    private final Originals originals;

    /**
     * With no scope given, the constructor sets the scope to this executor, so the lane owns
     * itself and shutdownNow passes the owner check.
     */
    BoundedSendExecutor(String name, int capacity) {
        this(name, capacity, new Originals(null, name));
    }

    /**
     * With an explicit scope, only that object can request or observe shutdown; a null scope is
     * refused.
     */
    BoundedSendExecutor(Object scope, String name, int capacity) {
        this(name, capacity, new Originals(Objects.requireNonNull(scope), name));
    }

    private BoundedSendExecutor(String name, int capacity, Originals originals) {
        // Core and maximum size are both one, so a single worker runs tasks in submission order;
        // capacity bounds the queue and must be positive for ArrayBlockingQueue.
        super(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity), originals, originals);
        this.originals = originals;
        // Custody holds the queued tasks, the running one and the finished predecessor kept until
        // the next task enters, hence two over capacity: for capacity 8 the limit is 10. addExact
        // throws instead of wrapping near Integer.MAX_VALUE.
        originals.retentionLimit = Math.addExact(capacity, 2);
        if (originals.scope == null) {
            originals.scope = this;
        }
    }

    /**
     * A full or closed lane does not throw here: the rejection becomes an exceptionally completed
     * future, so callers see every outcome through the returned future. A null send throws
     * NullPointerException before anything is queued.
     */
    CompletableFuture<Void> send(Send send) {
        SendBody body = new SendBody(originals, Objects.requireNonNull(send));
        try {
            execute(body);
        } catch (RejectedExecutionException rejected) {
            body.result.completeExceptionally(new IOException(
                    "Direct send queue is full or closed", rejected));
        }
        return body.result;
    }

    @Override
    public void execute(Runnable command) {
        Objects.requireNonNull(command);
        OriginalWork work;
        // The checks and the custody insert share the monitor that shutdown takes to install its
        // call and snapshot custody, so a task either lands in that snapshot or is refused here.
        synchronized (originals) {
            if (originals.shutdown != null || originals.firstFault.get() != null || isShutdown()) {
                throw new RejectedExecutionException(
                        "Original send lane is withdrawn");
            }
            // Finished-but-unreleased, running and queued tasks all count toward the limit.
            if (originals.retained.size() >= originals.retentionLimit) {
                throw new RejectedExecutionException(
                        "Original send lane bounded custody is full");
            }
            work = new OriginalWork(originals, command);
            try {
                // Work is retained before it is handed to the pool.
                originals.retained.add(work);
            } catch (RuntimeException | Error failed) {
                originals.failed(failed, work);
                throw failed;
            }
        }
        try {
            super.execute(work);
            work.executeDelegateReturned = true;
        } catch (RuntimeException | Error failed) {
            synchronized (originals) {
                // A task the handler flagged never ran, so it is only released from custody; any
                // other failure here, such as one from the thread factory, is recorded as a lane
                // fault and withdraws the lane.
                if (work.rejectedBeforeEntry && !work.entered) {
                    originals.retained.remove(work);
                } else {
                    originals.failed(failed, work);
                }
            }
            throw failed;
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Runs the first shutdown step with the lane's own scope and returns the tasks drained
        // from the queue; after a successful request, repeat calls return the same list, while an
        // unfinished or failed request throws.
        return requestOriginalShutdown59(originals.scope).removed;
    }

    @Override
    public void setThreadFactory(ThreadFactory threadFactory) {
        // Only the Originals factory is accepted, since it refuses a second worker and records the
        // one worker that observation joins.
        if (threadFactory != originals) {
            throw new IllegalArgumentException(
                    "Foreign send worker factory refused");
        }
        super.setThreadFactory(threadFactory);
    }

    /**
     * One shutdown request, published through Originals.shutdown; it keeps the custody snapshot,
     * the drained tasks, this call's first fault and first Error, and the cached observation
     * token.
     */
    static final class ShutdownCall59 {
        private final Originals originals;
        private volatile List<OriginalWork> work;
        private volatile List<Runnable> removed;
        private volatile boolean shutdownDelegateReturned;
        private volatile boolean returned;
        private Throwable firstFault;
        private Throwable firstFatal;
        private LocalLaneReturn59 observed;

        private ShutdownCall59(Originals originals) {
            this.originals = originals;
        }

        /**
         * Keeps this call's first fault and first Error for the throw at the end of the request,
         * and also records the failure on the lane so submission and observation see it.
         */
        private void failed(Throwable failure) {
            if (firstFault == null) firstFault = failure;
            if (firstFatal == null && failure instanceof Error error) {
                firstFatal = error;
            }
            originals.failed(failure, null);
        }
    }

    /**
     * Token returned by a successful observation; sameOriginal59 lets its holder recheck later
     * that nothing has changed.
     */
    static final class LocalLaneReturn59 {
        private final Originals originals;
        private final ShutdownCall59 call;
        private final OriginalWorker worker;

        private LocalLaneReturn59(
                Originals originals,
                ShutdownCall59 call,
                OriginalWorker worker) {
            this.originals = originals;
            this.call = call;
            this.worker = worker;
        }

        boolean sameOriginal59(
                Object owner,
                BoundedSendExecutor lane,
                ShutdownCall59 token) {
            // True only if lane, owner and call are the ones the token was made for, that call is
            // still the lane's shutdown, no fault of any kind is recorded, and the worker, if
            // there was one, is unchanged.
            return lane != null
                    && lane.originals == originals
                    && owner == originals.scope
                    && call == token
                    && call == originals.shutdown
                    && originals.firstAnyFault.get() == null
                    && (worker == null || worker == originals.worker);
        }

        @Override
        public String toString() {
            return "LocalLaneReturn59[worker-tasks-only,no-native-or-reuse]";
        }
    }

    /**
     * The first caller installs its call under the lock, so concurrent callers find it and either
     * get the finished call or an exception.
     */
    ShutdownCall59 requestOriginalShutdown59(Object owner) {
        if (owner != originals.scope) {
            throw new IllegalArgumentException("Foreign send lane owner");
        }
        ShutdownCall59 call;
        synchronized (originals) {
            if (originals.shutdown != null) {
                call = originals.shutdown;
                // returned is set only after a fault-free finish, so a call still running or one
                // that failed throws; with no fault recorded yet, the message is wrapped in an
                // IllegalStateException.
                if (!call.returned) {
                    throw unavailable(call.firstFault,
                            "Original send shutdown remains held");
                }
                return call;
            }
            call = new ShutdownCall59(originals);
            originals.shutdown = call;
        }
        try {
            // The snapshot is taken before the drain, so it also covers the running task and the
            // finished predecessor.
            call.work = snapshotOriginalWork();
            call.removed = super.shutdownNow();
            call.shutdownDelegateReturned = true;
            synchronized (originals) {
                // Each drained task must be one of this lane's unentered wrappers; anything else
                // is a fault, recorded through the catch below.
                for (Runnable runnable : call.removed) {
                    if (runnable instanceof OriginalWork work
                            && work.originals == originals && !work.entered) {
                        work.removedBeforeEntry = true;
                    } else {
                        throw new IllegalStateException(
                                "Original removed send task identity changed");
                    }
                }
            }
        } catch (RuntimeException | Error failed) {
            call.failed(failed);
        }
        // work is null only when the snapshot itself failed.
        if (call.work != null) {
            for (OriginalWork work : call.work) {
                Object delegate = work.delegate;
                // Every retained send future is failed, including those of tasks that already
                // finished; completeExceptionally does nothing to an already completed future, so
                // finished sends keep their result.
                if (delegate instanceof SendBody body) {
                    try {
                        body.result.completeExceptionally(new IOException(
                                "Direct session is closed"));
                        work.closePublicationReturned = true;
                    } catch (RuntimeException | Error failed) {
                        call.failed(failed);
                    }
                }
            }
        }
        // An Error is rethrown in preference to the first fault; returned stays false, so later
        // requests keep throwing.
        if (call.firstFault != null) {
            throw unavailable(
                    call.firstFatal == null ? call.firstFault : call.firstFatal,
                    "Original send shutdown failed");
        }
        call.returned = true;
        return call;
    }

    private List<OriginalWork> snapshotOriginalWork() {
        synchronized (originals) {
            return List.copyOf(originals.retained);
        }
    }

    /**
     * Second shutdown step: waits, until the System.nanoTime deadline, for the pool to terminate
     * and the worker thread to die, then checks that each snapshotted task either finished
     * normally on that worker or never entered, and that each send future was closed. Any failure,
     * a timeout or an interrupt included, is recorded as a lane fault, so every later observation
     * fails with it.
     */
    LocalLaneReturn59 observeOriginalShutdown59(
            Object owner,
            ShutdownCall59 call,
            long deadline) throws IOException, InterruptedException {
        if (owner != originals.scope || call == null
                || call.originals != originals || call != originals.shutdown) {
            throw new IOException("Original send shutdown call remains held");
        }
        // A recorded Error is rethrown unchanged, before any waiting.
        if (originals.firstFatal.get() instanceof Error error) throw error;
        if (!call.returned || !call.shutdownDelegateReturned) {
            throw new IOException("Original send shutdown call remains held");
        }
        OriginalWorker worker;
        synchronized (originals) { worker = originals.worker; }
        // Called on the worker, the wait would be for the caller's own termination and could only
        // run out the deadline.
        if (worker != null && worker.thread == Thread.currentThread()) {
            throw new IOException("Original send worker cannot observe itself");
        }
        try {
            if (!awaitTermination(
                    remaining(deadline), TimeUnit.NANOSECONDS)) {
                throw new IOException(
                        "Original send executor termination remains held");
            }
            // worker was read once above; the factory refuses a second one, so this is the only
            // thread that ran tasks.
            if (worker != null) {
                if (worker.thread == null || !worker.startReturned) {
                    throw new IOException(
                            "Original send worker start remains held");
                }
                // The pool can report termination before its thread has returned from the wrapper,
                // so the thread is joined to see bodyNormal set.
                TimeUnit.NANOSECONDS.timedJoin(
                        worker.thread, remaining(deadline));
                if (worker.thread.isAlive() || !worker.entered
                        || !worker.bodyNormal) {
                    throw new IOException(
                            "Original send worker body remains held");
                }
            }
            // timedJoin returns quietly on timeout, so the deadline is checked once more here.
            remaining(deadline);
            synchronized (originals) {
                if (originals.firstFatal.get() instanceof Error error) {
                    throw error;
                }
                if (originals.firstAnyFault.get() != null) {
                    throw new IOException(
                            "Original send lane failure remains held",
                            originals.firstAnyFault.get());
                }
                // A task that entered must have finished normally on the observed worker; one that
                // never entered must have been drained or rejected.
                for (OriginalWork work : call.work) {
                    if (work.entered
                            && (worker == null || !work.bodyNormal
                                    || work.thread != worker.thread)) {
                        throw new IOException(
                                "Original send task body remains held");
                    }
                    if (!work.entered && !work.removedBeforeEntry
                            && !work.rejectedBeforeEntry) {
                        throw new IOException(
                                "Original send task entry remains unknown");
                    }
                    if (work.delegate instanceof SendBody
                            && !work.closePublicationReturned) {
                        throw new IOException(
                                "Original send close publication remains held");
                    }
                }
                // The token is built once per call, so repeated successful observations return the
                // same object.
                if (call.observed == null) {
                    call.observed = new LocalLaneReturn59(
                            originals, call, worker);
                }
                return call.observed;
            }
        } catch (IOException | InterruptedException failed) {
            // Recording checked failures too makes firstAnyFault non-null, which fails every later
            // observation and sameOriginal59 check.
            originals.failed(failed, null);
            throw failed;
        } catch (RuntimeException | Error failed) {
            originals.failed(failed, null);
            throw failed;
        }
    }

    /**
     * False before any worker has been created.
     */
    boolean isOriginalWorker59(Thread candidate) {
        synchronized (originals) {
            return originals.worker != null
                    && originals.worker.thread == candidate;
        }
    }

    /**
     * Nanoseconds left, always positive: for a deadline 5_000_000 ns ahead it returns about
     * 5_000_000, and at or past the deadline it throws IOException instead of giving a zero or
     * negative wait.
     */
    private static long remaining(long deadline) throws IOException {
        long result = deadline - System.nanoTime();
        if (result <= 0L) {
            throw new IOException("Original send observation deadline failed");
        }
        return result;
    }

    /**
     * Errors are thrown directly, unchecked exceptions are returned unwrapped for the caller to
     * throw, and anything else, or null, is wrapped in an IllegalStateException carrying the
     * message.
     */
    private static RuntimeException unavailable(
            Throwable failure,
            String message) {
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure instanceof RuntimeException runtime) return runtime;
        return new IllegalStateException(message, failure);
    }

    /**
     * Shared lane state, guarded by its own monitor where fields are neither atomic nor volatile;
     * as thread factory and rejection handler it sees worker creation and queue rejections
     * directly.
     */
    private static final class Originals
            implements ThreadFactory, RejectedExecutionHandler {
        /**
         * Owner identity checked by both shutdown steps.
         */
        private Object scope;
        private final String name;
        private int retentionLimit;
        /**
         * Tasks accepted by execute and not yet released; a finished task is released only when
         * the next one enters.
         */
        private final Set<OriginalWork> retained = new HashSet<>();
        /**
         * Set only through failed; it withdraws the lane and makes queued bodies be skipped.
         */
        private final AtomicReference<Throwable> firstFault =
                new AtomicReference<>();
        /**
         * Set by every failure, a send that threw included; observation needs it to stay null.
         */
        private final AtomicReference<Throwable> firstAnyFault =
                new AtomicReference<>();
        /**
         * Failures of the send operation itself, kept apart because they do not withdraw the lane.
         */
        private final AtomicReference<Throwable> firstOperationFault =
                new AtomicReference<>();
        private final AtomicReference<Throwable> firstFatal =
                new AtomicReference<>();
        /**
         * First task tied to a fault: either the one passed in or the one running on the failing
         * thread.
         */
        private final AtomicReference<OriginalWork> failedWork =
                new AtomicReference<>();
        /**
         * The one worker ever created; never cleared, so a second one is refused.
         */
        private OriginalWorker worker;
        private OriginalWork predecessor;
        private OriginalWork active;
        private volatile ShutdownCall59 shutdown;

        private Originals(Object scope, String name) {
            this.scope = scope;
            this.name = Objects.requireNonNull(name);
        }

        /**
         * compareAndSet keeps only the first failure of each kind. With no task given, the task
         * running on the calling thread, if any, is blamed.
         */
        private void failed(Throwable failure, OriginalWork work) {
            firstAnyFault.compareAndSet(null, failure);
            firstFault.compareAndSet(null, failure);
            if (failure instanceof Error) {
                firstFatal.compareAndSet(null, failure);
            }
            if (work == null) {
                synchronized (this) {
                    if (active != null
                            && active.thread == Thread.currentThread()) {
                        work = active;
                    }
                }
            }
            if (work != null) {
                failedWork.compareAndSet(null, work);
            }
        }

        /**
         * Unlike failed, leaves firstFault alone, so a send that threw fails its own future and
         * later observation but does not block further sends.
         */
        private void operationFailed(Throwable failure) {
            firstAnyFault.compareAndSet(null, failure);
            firstOperationFault.compareAndSet(null, failure);
            synchronized (this) {
                if (active != null
                        && active.thread == Thread.currentThread()) {
                    failedWork.compareAndSet(null, active);
                }
            }
        }

        /**
         * The pool asks here for its worker; a second request is refused and recorded as a fault,
         * so tasks never run on another thread.
         */
        @Override
        public Thread newThread(Runnable actual) {
            OriginalWorker newWorker;
            synchronized (this) {
                if (worker != null) {
                    RejectedExecutionException rejection =
                            new RejectedExecutionException(
                                    "Original send worker replacement refused");
                    failed(rejection, null);
                    throw rejection;
                }
                // The worker is published before its thread exists, so a failing thread
                // constructor leaves a worker with a null thread, which observation reports.
                newWorker = new OriginalWorker(this, actual);
                worker = newWorker;
            }
            try {
                newWorker.thread = new OriginalThread(newWorker, name);
                return newWorker.thread;
            } catch (RuntimeException | Error failed) {
                failed(failed, null);
                throw failed;
            }
        }

        @Override
        public void rejectedExecution(
                Runnable rejected,
                ThreadPoolExecutor executor) {
            synchronized (this) {
                // Marks this lane's unentered wrapper so execute releases it from custody; the
                // exception thrown afterward is what execute and send see.
                if (rejected instanceof OriginalWork work
                        && work.originals == this && !work.entered) {
                    work.rejectedBeforeEntry = true;
                } else {
                    failed(new IllegalStateException(
                            "Foreign rejected original send task"), null);
                }
            }
            throw new RejectedExecutionException(
                    "Direct send queue is full or closed");
        }

        /**
         * Runs on the worker at the start of each task: checks the worker identity and that the
         * task has not run before, then releases the predecessor only if it finished normally on
         * the same thread. After a failed body this check throws, so every later task fails at
         * entry.
         */
        private void enter(OriginalWork work) {
            synchronized (this) {
                if (worker == null || worker.thread != Thread.currentThread()
                        || work.entered) {
                    throw new IllegalStateException(
                            "Original send task worker changed");
                }
                if (predecessor != null) {
                    if (!predecessor.bodyNormal
                            || predecessor.thread != worker.thread) {
                        throw new IllegalStateException(
                                "Original send predecessor tail remains held");
                    }
                    retained.remove(predecessor);
                    predecessor = null;
                }
                work.thread = Thread.currentThread();
                work.entered = true;
                active = work;
            }
        }
    }

    /**
     * Custody wrapper for each submitted runnable; its volatile flags record how far it got, for
     * observation to check.
     */
    private static final class OriginalWork implements Runnable {
        private final Originals originals;
        private final Runnable delegate;
        private volatile Thread thread;
        private volatile boolean entered;
        private volatile boolean bodyNormal;
        private volatile boolean executeDelegateReturned;
        private volatile boolean rejectedBeforeEntry;
        private volatile boolean removedBeforeEntry;
        private volatile boolean closePublicationReturned;

        private OriginalWork(Originals originals, Runnable delegate) {
            this.originals = originals;
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                originals.enter(this);
                // After a lane fault, queued bodies are not run; a send body instead has its
                // future failed with the first fault.
                if (originals.firstFault.get() == null) {
                    delegate.run();
                    if (delegate instanceof Future<?>) {
                        // A Future delegate's completion is not accepted as
                        // proof of a finished send; the lane is failed.
                        originals.failed(new IOException(
                                "Value-only send task completion is unqualified"),
                                this);
                    }
                } else if (delegate instanceof SendBody body) {
                    body.result.completeExceptionally(new IOException(
                            "Original send lane is withdrawn",
                            originals.firstFault.get()));
                }
                // Also reached when the body was skipped, so a skip counts as a normal finish.
                bodyNormal = true;
            } catch (RuntimeException | Error failed) {
                // bodyNormal stays false here, so the next task fails its predecessor check at
                // entry.
                originals.failed(failed, this);
                // The failure is recorded and the worker stays alive. A send future fails with it.
                if (delegate instanceof SendBody body) {
                    body.result.completeExceptionally(failed);
                }
            } finally {
                // Runs on every exit, so this task is always the predecessor that the next entry
                // checks.
                synchronized (originals) {
                    originals.predecessor = this;
                    if (originals.active == this) {
                        originals.active = null;
                    }
                }
            }
        }
    }

    /**
     * Pairs a send with the future given to the caller; IOException and unchecked failures
     * complete it here, while an Error propagates to OriginalWork, which fails the future.
     */
    private static final class SendBody implements Runnable {
        private final Originals originals;
        private final Send operation;
        private final CompletableFuture<Void> result = new CompletableFuture<>();

        private SendBody(Originals originals, Send operation) {
            this.originals = originals;
            this.operation = operation;
        }

        @Override
        public void run() {
            // A future already completed elsewhere, by the caller or by the shutdown close step,
            // skips the send.
            if (result.isDone()) return;
            try {
                operation.run();
                result.complete(null);
            } catch (IOException | RuntimeException failed) {
                originals.operationFailed(failed);
                result.completeExceptionally(failed);
            }
        }
    }

    /**
     * Wraps the pool's own worker runnable so observation can tell that the thread entered it and
     * returned normally.
     */
    private static final class OriginalWorker implements Runnable {
        private final Originals originals;
        private final Runnable actualPoolWorker;
        private volatile OriginalThread thread;
        private volatile boolean startAttempted;
        private volatile boolean startReturned;
        private volatile boolean entered;
        private volatile boolean bodyNormal;

        private OriginalWorker(
                Originals originals,
                Runnable actualPoolWorker) {
            this.originals = originals;
            this.actualPoolWorker = actualPoolWorker;
        }

        @Override
        public void run() {
            entered = true;
            try {
                actualPoolWorker.run();
                bodyNormal = true;
            } catch (RuntimeException | Error failed) {
                originals.failed(failed, null);
                throw failed;
            }
        }
    }

    /**
     * A daemon thread, so a lane that is never shut down does not keep the JVM running.
     */
    private static final class OriginalThread extends Thread {
        private final OriginalWorker original;

        private OriginalThread(OriginalWorker original, String name) {
            super(original, name);
            this.original = original;
            setDaemon(true);
        }

        /**
         * Observation requires startReturned before it joins the thread.
         */
        @Override
        public synchronized void start() {
            original.startAttempted = true;
            try {
                super.start();
                original.startReturned = true;
            } catch (RuntimeException | Error failed) {
                original.originals.failed(failed, null);
                throw failed;
            }
        }
    }

    /**
     * One blocking send; an IOException or unchecked failure fails only that send's future.
     */
    @FunctionalInterface
    interface Send {
        void run() throws IOException;
    }
}
