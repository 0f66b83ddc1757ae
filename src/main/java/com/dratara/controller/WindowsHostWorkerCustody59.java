/*
 * Keeps custody of host worker Threads and the Tasks they run, recording each lifecycle step so
 * callers can prove that every worker and Task returned normally. Threads come from newThread59
 * wrapped in ThreadOwner, and Tasks come from reserveTask59; both sit in identity maps guarded by
 * one lock, which is also the monitor the await methods wait on. A Task entering on a worker
 * publishes the previous Task on that worker, and terminated workers and the final sweep in
 * observeOriginalReturns59 publish the rest. Retained failures set denied, which stops admission
 * and keeps later Task bodies from running. Capture Tasks go through a single-worker scheduled
 * executor whose wrappers record run, hook and cancel progress.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/** Process-local custody of the original Host worker Threads and Tasks. */
final class WindowsHostWorkerCustody59 {
    /**
     * Worker kinds. Only CLIENT_POOL and CAPTURE_POOL are matched by exactWorker, so Tasks can
     * enter only on those workers; threads of the other roles are still joined and checked by
     * observeOriginalReturns59.
     */
    enum Role {
        ACCEPT,
        DISCOVERY,
        CLIENT_POOL,
        CAPTURE_POOL
    }

    interface OriginalTaskBinding63 {
        void retainOriginalTask63(Task task);
    }

    /**
     * Guards both maps and every plain field of this class and its inner classes. It is also the
     * monitor that the await methods wait on and that progress updates notify.
     */
    private final Object lock = new Object();
    /**
     * Used as an identity set of every ThreadOwner ever created. No entry is removed, so
     * observeOriginalReturns59 can detect growth by comparing sizes.
     */
    private final IdentityHashMap<ThreadOwner, Boolean> threads = new IdentityHashMap<>();
    /**
     * Identity set of admitted Tasks. A Task leaves only through publishExternalReturn, so
     * whatever is still here at the final sweep must prove a normal return there.
     */
    private final IdentityHashMap<Task, Boolean> tasks = new IdentityHashMap<>();
    /**
     * Holds only the first failure passed to retainFailure59; later ones are dropped by
     * compareAndSet.
     */
    private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
    /**
     * Volatile so that current59 and deny59 can use it without the lock. No code resets it, so
     * admission stays withdrawn once it is set.
     */
    private volatile boolean denied;
    /**
     * The start and shutdown flags below are one-shot markers set under the lock.
     * observeOriginalReturns59 requires start entered and returned and both shutdown returns
     * before it joins anything.
     */
    private boolean startEntered;
    private boolean startReturned;
    private boolean clientShutdownEntered;
    private boolean clientShutdownReturned;
    private boolean captureShutdownEntered;
    private boolean captureShutdownReturned;

    /**
     * True only while admission has not been withdrawn and no failure has been retained.
     */
    boolean current59() {
        return !denied && firstFailure.get() == null;
    }

    /**
     * Matches by reference against every registered owner, including owners whose Thread
     * construction failed and so still hold null.
     */
    boolean originalThread59(Thread candidate) {
        synchronized (lock) {
            for (ThreadOwner owner : threads.keySet()) {
                if (owner.thread == candidate) return true;
            }
        }
        return false;
    }

    Throwable originalFirstFailure59() {
        return firstFailure.get();
    }

    /**
     * Admits a single start. A second call, or any call after denial, throws, so the flag records
     * exactly one entry.
     */
    void beginStart59() throws IOException {
        synchronized (lock) {
            if (startEntered || denied) throw new IOException("Original owned Host start remains held");
            startEntered = true;
        }
    }

    void observeStartReturned59() {
        synchronized (lock) {
            startReturned = true;
        }
    }

    void deny59() {
        denied = true;
    }

    /**
     * Null is ignored. Denial is set before the failure is stored, and notifyAll wakes any await
     * loop so it sees the failure and throws instead of waiting out its deadline.
     */
    void retainFailure59(Throwable failure) {
        if (failure == null) return;
        denied = true;
        firstFailure.compareAndSet(null, failure);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Registers the owner before building the Thread, so a construction failure still leaves an
     * entry. That entry keeps constructed false, and observeOriginalReturns59 later rejects it.
     * The Thread is returned unstarted and as a daemon.
     */
    Thread newThread59(Runnable body, String name, Role role) {
        ThreadOwner owner = new ThreadOwner(body, role);
        synchronized (lock) {
            threads.put(owner, Boolean.TRUE);
        }
        try {
            owner.thread = new Thread(owner, name);
            owner.thread.setDaemon(true);
            // constructed is set last, only after the Thread exists and is a daemon; exactWorker
            // ignores owners without it.
            owner.constructed = true;
            return owner.thread;
        } catch (RuntimeException | Error failure) {
            owner.failure = failure;
            retainFailure59(failure);
            throw failure;
        }
    }

    /**
     * Admission is checked and the Task registered under the same lock, so a Task is either
     * refused or present in the tasks set for the final sweep.
     */
    Task reserveTask59(Runnable body, boolean client) {
        if (body == null) throw new NullPointerException("Original task required");
        synchronized (lock) {
            if (denied) throw new RejectedExecutionException(
                    "Original owned Host admission withdrawn");
            Task task = new Task(body, client);
            tasks.put(task, Boolean.TRUE);
            return task;
        }
    }

    /**
     * Only client Tasks of this custody are recorded; any other runnable is ignored. hookReturned
     * is marked even on failure, and normalBodyAndHook then rejects the Task through its failure
     * field.
     */
    void observeClientHook59(Runnable body, Throwable failure) {
        if (body instanceof Task task && task.owner() == this && task.client) {
            if (failure != null) {
                task.failure = failure;
                retainFailure59(failure);
            }
            task.hookReturned = true;
            return;
        }
    }

    /**
     * Unlike observeClientHook59, this keeps the failure for any owned Task, client or not, and
     * never sets hookReturned. A foreign runnable's failure is still retained custody-wide.
     */
    void observeClientHookFailure59(Runnable body, Throwable failure) {
        if (body instanceof Task task && task.owner() == this) {
            task.originalHookFailure.compareAndSet(null, failure);
            task.failure = failure;
            retainFailure59(failure);
        } else retainFailure59(failure);
    }

    /**
     * Returns the original body of a Task owned by this custody once its
     * delegate has entered, or null before that; other runnables are returned
     * unchanged.
     */
    Runnable originalClientBody59(Runnable dual) {
        if (!(dual instanceof Task task) || task.owner() != this) return dual;
        return task.delegateEntered ? task.body : null;
    }

    /**
     * Allows one shutdown entry per kind: true covers the client pool and false the capture pool.
     * A second entry of the same kind throws.
     */
    void beforeShutdown59(boolean client) throws IOException {
        synchronized (lock) {
            if (client ? clientShutdownEntered : captureShutdownEntered) {
                throw new IOException("Original shutdown invocation already held");
            }
            if (client) clientShutdownEntered = true;
            else captureShutdownEntered = true;
        }
    }

    void observeShutdownReturned59(boolean client) {
        synchronized (lock) {
            if (client) clientShutdownReturned = true;
            else captureShutdownReturned = true;
        }
    }

    /**
     * A Thread runs its Tasks one after another, so a new Task entering means the previous one on
     * that worker has left its run method; that counts as the previous Task's next-entry
     * observation. Only a previous Task that entered its delegate and finished body and hook
     * normally is published. Called with the lock held, from Task.run.
     */
    private void observePreviousEntry(ThreadOwner owner, Task current) {
        Task previous = owner.previous;
        if (previous != null && previous != current && previous.delegateEntered
                && previous.normalBodyAndHook()) {
            previous.nextEntryObserved = true;
            previous.publishExternalReturn();
        }
        owner.previous = current;
    }

    /**
     * The caller must hold the lock, since this iterates the identity map. The owner must be the
     * current Thread, fully constructed, and of the pool role the Task kind needs; for example, a
     * client Task entering on a CAPTURE_POOL thread throws.
     */
    private ThreadOwner exactWorker(Thread current, boolean clientRole)
            throws IOException {
        for (ThreadOwner owner : threads.keySet()) {
            if (owner.thread == current && owner.constructed
                    && owner.role == (clientRole ? Role.CLIENT_POOL : Role.CAPTURE_POOL)) {
                return owner;
            }
        }
        throw new IOException("Original task Thread differs");
    }

    /**
     * Final sweep. It requires denial and completed start and shutdown calls, joins every
     * registered worker within the shared deadline, then proves that each remaining Task ran
     * normally on a finished worker and publishes its external return. Any gap throws IOException,
     * and a retained first failure throws even when every check passed.
     */
    void observeOriginalReturns59(long deadlineNanos) throws Exception {
        List<ThreadOwner> threadsSnapshot;
        synchronized (lock) {
            if (!denied || !startEntered || !startReturned || !clientShutdownReturned
                    || !captureShutdownReturned) {
                throw new IOException("Original local shutdown/start return remains held");
            }
            // The snapshot lets the joins run without holding the lock, so workers that still need
            // the lock can finish.
            threadsSnapshot = new ArrayList<>(threads.keySet());
        }
        for (ThreadOwner owner : threadsSnapshot) {
            Thread thread = owner.thread;
            // Joining the current Thread would never return, so a sweep run from a worker is
            // refused, as is an owner whose Thread was never built.
            if (!owner.constructed || thread == null || thread == Thread.currentThread()) {
                throw new IOException("Original Thread construction/observer remains held");
            }
            // Each join gets whatever is left of the one deadline; remaining throws once it has
            // run out.
            TimeUnit.NANOSECONDS.timedJoin(thread, remaining(deadlineNanos));
            // A worker passes only if it ended, entered its body, and returned normally through
            // its finally block without a recorded failure.
            if (thread.isAlive() || !owner.entered || !owner.bodyFinally || !owner.bodyNormal
                    || owner.failure != null) {
                throw new IOException("Original worker return remains held", owner.failure);
            }
        }
        synchronized (lock) {
            // Owners are never removed, so a size change means a Thread was registered during the
            // joins.
            if (threads.size() != threadsSnapshot.size()
                    || !threads.keySet().containsAll(threadsSnapshot)) {
                throw new IOException("Original worker inventory changed");
            }
            // Iterates a copy because publishExternalReturn removes Tasks from the map.
            for (Task task : new ArrayList<>(tasks.keySet())) {
                if (!task.delegateEntered || !task.normalCandidate()) {
                    throw new IOException("Original queued/rejected/unknown task remains held",
                            task.failure);
                }
                // The Task's worker must be one of the joined threads and must have ended.
                ThreadOwner worker = task.worker;
                if (worker == null || !threadsSnapshot.contains(worker)
                        || worker.thread.isAlive()) {
                    throw new IOException("Original task final Thread return differs");
                }
                // A finished worker cannot run this Task further, which counts as the next-entry
                // observation publishExternalReturn needs.
                task.nextEntryObserved = true;
                task.publishExternalReturn();
                // publishExternalReturn is silent when a check fails, so its result is checked
                // here.
                if (!task.actualNormalObserved()) {
                    throw new IOException("Original task normal external return remains held",
                            task.failure);
                }
            }
        }
        // Checked last so that a clean inventory still fails when any failure was retained
        // earlier.
        Throwable failure = firstFailure.get();
        if (failure != null) {
            throw new IOException("Original local worker failure remains held", failure);
        }
        // Also fails the sweep if the deadline passed during the checks.
        remaining(deadlineNanos);
    }

    /**
     * Returns the nanoseconds left, comparing System.nanoTime values by difference so that
     * wraparound is handled; zero or less throws. With deadline 5000 and now 4000 it returns 1000.
     */
    private static long remaining(long deadline) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0L) {
            throw new IOException("Original local worker observation deadline failed");
        }
        return remaining;
    }

    /** Exact-identity token for an original Task observed to have returned normally on its worker. */
    final class OriginalTaskReturned63 {
        private final Task originalTask;
        private final ThreadOwner originalWorker;

        private OriginalTaskReturned63(Task originalTask, ThreadOwner originalWorker) {
            this.originalTask = originalTask;
            this.originalWorker = originalWorker;
        }

        /**
         * Matches only the very Task object it was made for, still owned by this custody, on the
         * same worker, and still observed as returned normally. All of these are read under the
         * lock.
         */
        boolean matchesOriginal63(Task candidate) {
            synchronized (lock) {
                return candidate == originalTask && candidate.owner() == WindowsHostWorkerCustody59.this
                        && candidate.worker == originalWorker && candidate.actualNormalObserved();
            }
        }
    }

    /**
     * Records an entry of the original client executor's afterExecute hook for
     * a custody Task, withdrawing admission when the entry does not match the
     * Task's bound executor and worker.
     */
    void observeOriginalClientAfterExecuteEntry63(ThreadPoolExecutor hookExecutor,
            Runnable hookBody, Thread hookThread, Throwable throwable) {
        // Anything but a client Task of this custody withdraws admission at once.
        synchronized (lock) {
            if (!(hookBody instanceof Task task) || task.owner() != this || !task.client) {
                denied = true;
                return;
            }
            // The count rises before validation, so a rejected entry still counts toward the limit
            // of two.
            task.originalAfterExecuteEntries++;
            if (throwable != null) task.originalCallbackThrowable.compareAndSet(null, throwable);
            ThreadOwner worker = task.worker;
            // The hook must run on the Task's own CLIENT_POOL worker, from the executor bound with
            // bindOriginalClientExecutor63, after the Task body finished. A third entry, or a
            // second one without a throwable, is invalid and denies admission.
            if (hookExecutor == null || task.originalClientExecutor != hookExecutor
                    || hookThread != Thread.currentThread() || worker == null
                    || worker.thread != hookThread || worker.role != Role.CLIENT_POOL
                    || !worker.constructed || !worker.entered || !task.entered
                    || !task.bodyFinally || task.originalAfterExecuteEntries > 2
                    || (task.originalAfterExecuteEntries == 2 && throwable == null)) {
                task.originalAfterExecuteInvalid = true;
                denied = true;
                lock.notifyAll();
                return;
            }
            // The first entry fixes the worker and Thread and decides whether the wrapper returned
            // normally: no throwable, delegate entered, body normal and no run failure.
            if (task.originalAfterExecuteEntries == 1) {
                task.originalAfterExecuteWorker = worker;
                task.originalAfterExecuteThread = hookThread;
                task.originalNormalWrapperReturn = throwable == null && task.delegateEntered
                        && task.bodyNormal && task.originalRunFailure.get() == null;
            } else {
                // A second entry must come from the same worker and Thread as the first. It is
                // flagged as re-entry either way, which awaitOriginalClientWrapperReturned63
                // treats as failure.
                task.originalAfterExecuteReentry = true;
                if (task.originalAfterExecuteWorker != worker
                        || task.originalAfterExecuteThread != hookThread) {
                    task.originalAfterExecuteInvalid = true;
                    denied = true;
                }
            }
            // Wakes await loops so they re-evaluate the changed state.
            lock.notifyAll();
        }
    }

    /**
     * Exact-identity token for an original client Task whose executor wrapper
     * returned normally through afterExecute.
     */
    final class OriginalTaskWrapperReturned63 {
        private final Task originalTask;
        private final ThreadPoolExecutor originalExecutor;
        private final ThreadOwner originalWorker;

        /**
         * Copies the executor and worker from the Task at creation; later matches compare against
         * these copies.
         */
        private OriginalTaskWrapperReturned63(Task originalTask) {
            this.originalTask = originalTask;
            originalExecutor = originalTask.originalClientExecutor;
            originalWorker = originalTask.worker;
        }

        /**
         * All parts are read under the lock, including the return check, so they form one
         * consistent view.
         */
        boolean matchesOriginal63(Task candidate) {
            synchronized (lock) {
                return candidate == originalTask && candidate.owner() == WindowsHostWorkerCustody59.this
                        && candidate.originalClientExecutor == originalExecutor
                        && candidate.worker == originalWorker
                        && candidate.actualClientWrapperReturnObserved();
            }
        }

        /**
         * The atomic references are read without the lock; the re-entry flag below is a plain
         * field and is read under it.
         */
        Throwable originalCallbackThrowable63() {
            return originalTask.originalCallbackThrowable.get();
        }

        Throwable originalHookFailure63() {
            return originalTask.originalHookFailure.get();
        }

        boolean originalHookReentered63() {
            synchronized (lock) {
                return originalTask.originalAfterExecuteReentry;
            }
        }

        @Override
        public String toString() {
            return "OriginalClientTaskWrapperReturn[Java-only,hook-tail-unproved]";
        }
    }

    /** Create one single-worker custody-owned original capture executor. */
    ScheduledExecutorService newOriginalCaptureExecutor63(ThreadFactory factory) {
        // Each call builds a new executor bound to this custody; a capture Task can only be
        // scheduled on the executor it was bound to.
        if (factory == null) throw new NullPointerException("Original capture factory required");
        return new OriginalCaptureExecutor(factory);
    }

    /**
     * Single-worker capture executor that admits only nonperiodic Runnable
     * capture Tasks of this custody bound to it, and records their
     * afterExecute hook entries.
     */
    private final class OriginalCaptureExecutor extends ScheduledThreadPoolExecutor {
        /**
         * Core pool size one. For Tasks to enter, the factory's threads must be registered as
         * CAPTURE_POOL owners through newThread59, or exactWorker throws.
         */
        private OriginalCaptureExecutor(ThreadFactory factory) {
            super(1, factory);
        }

        private WindowsHostWorkerCustody59 owner() {
            return WindowsHostWorkerCustody59.this;
        }

        /**
         * Admits a Runnable only if it is a capture Task of this custody, bound to this executor,
         * not yet entered, submitted or wrapped, and paired with a nonperiodic inner future. The
         * returned wrapper is what the executor queues and returns from schedule, which
         * observeSubmissionReturned59 later checks by identity.
         */
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable body,
                RunnableScheduledFuture<V> inner) {
            synchronized (lock) {
                if (!(body instanceof Task task) || task.owner() != WindowsHostWorkerCustody59.this
                        || task.client || task.originalCaptureExecutor != this
                        || task.entered || task.submissionReturned
                        || task.originalCaptureWrapper != null || inner == null
                        || inner.isPeriodic()) {
                    throw new RejectedExecutionException(
                            "Only one exact nonperiodic original capture Task is admitted");
                }
                OriginalCaptureScheduledTask<V> wrapper =
                        new OriginalCaptureScheduledTask<>(this, task, inner);
                task.originalCaptureWrapper = wrapper;
                return wrapper;
            }
        }

        /**
         * Every Callable scheduling is refused with RejectedExecutionException.
         */
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable,
                RunnableScheduledFuture<V> inner) {
            throw new RejectedExecutionException(
                    "Callable capture recurrence/authority is not implemented");
        }

        /**
         * Anything but a wrapper run by this executor denies admission and skips the parent hook.
         * A matching wrapper entry is recorded first, then the parent hook runs, and any failure
         * it throws is recorded, retained and rethrown.
         */
        @Override
        protected void afterExecute(Runnable body, Throwable throwable) {
            OriginalCaptureScheduledTask<?> wrapper =
                    body instanceof OriginalCaptureScheduledTask<?> candidate
                            && candidate.executor == this ? candidate : null;
            if (wrapper == null) {
                denied = true;
                return;
            }
            wrapper.afterExecuteEntry(this, Thread.currentThread(), throwable);
            try {
                super.afterExecute(body, throwable);
            } catch (RuntimeException | Error hookTailFailure) {
                wrapper.hookFailure.compareAndSet(null, hookTailFailure);
                retainFailure59(hookTailFailure);
                throw hookTailFailure;
            }
        }
    }

    /** Wrapper around the scheduled future that records run, afterExecute and cancel progress. */
    private final class OriginalCaptureScheduledTask<V> implements RunnableScheduledFuture<V> {
        /**
         * The fields other than the atomic references are plain and are read and written under the
         * lock.
         */
        private final OriginalCaptureExecutor executor;
        private final Task task;
        private final RunnableScheduledFuture<V> inner;
        private final AtomicReference<Throwable> runFailure = new AtomicReference<>();
        private final AtomicReference<Throwable> cancelFailure = new AtomicReference<>();
        private final AtomicReference<Throwable> callbackThrowable = new AtomicReference<>();
        private final AtomicReference<Throwable> hookFailure = new AtomicReference<>();
        private ThreadOwner worker;
        private ThreadOwner afterWorker;
        private Thread runThread;
        private Thread afterThread;
        private boolean runEntered;
        private boolean runNormal;
        private boolean runFinally;
        private boolean invalid;
        private boolean normalWrapperObserved;
        private int afterEntries;
        /**
         * Cancel bookkeeping: total calls, calls still inside inner.cancel, and the outcome of the
         * first call only.
         */
        private int cancelCalls;
        private int cancelInFlight;
        private boolean cancelReturned;
        private boolean cancelResult;
        private boolean firstCancelMayInterrupt;
        private boolean repeatedCancellation;

        private OriginalCaptureScheduledTask(OriginalCaptureExecutor executor, Task task,
                RunnableScheduledFuture<V> inner) {
            this.executor = executor;
            this.task = task;
            this.inner = inner;
        }

        /**
         * Runs at most once, on the capture worker, and only for the Task and executor it was
         * built for. exactWorker's IOException is rethrown wrapped in IllegalStateException
         * because run cannot throw checked exceptions. The finally block always marks completion
         * and wakes waiters.
         */
        @Override
        public void run() {
            try {
                synchronized (lock) {
                    if (runEntered || task.owner() != WindowsHostWorkerCustody59.this
                            || task.originalCaptureWrapper != this
                            || task.originalCaptureExecutor != executor || inner.isPeriodic()) {
                        throw new IllegalStateException("Original capture scheduled wrapper differs");
                    }
                    runEntered = true;
                    runThread = Thread.currentThread();
                    worker = exactWorker(runThread, false);
                }
                // The inner future runs the Task outside the lock. FutureTask-based futures
                // capture the Task's exceptions instead of throwing them, which is why
                // actualWrapperReturn checks the Task's own flags as well as runNormal.
                inner.run();
                synchronized (lock) {
                    runNormal = true;
                }
            } catch (RuntimeException | Error failure) {
                runFailure.compareAndSet(null, failure);
                retainFailure59(failure);
                throw failure;
            } catch (IOException failure) {
                runFailure.compareAndSet(null, failure);
                retainFailure59(failure);
                throw new IllegalStateException(failure);
            } finally {
                synchronized (lock) {
                    runFinally = true;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Validates an afterExecute entry on the same rules as the client hook: the same executor
         * and worker Thread that ran this wrapper, after run finished, at most two entries, and a
         * second one only with a throwable.
         */
        private void afterExecuteEntry(OriginalCaptureExecutor hookExecutor,
                Thread hookThread, Throwable throwable) {
            synchronized (lock) {
                afterEntries++;
                if (throwable != null) callbackThrowable.compareAndSet(null, throwable);
                if (hookExecutor != executor || hookThread != Thread.currentThread()
                        || !runEntered || !runFinally || worker == null
                        || worker.thread != hookThread || worker.role != Role.CAPTURE_POOL
                        || runThread != hookThread || afterEntries > 2
                        || (afterEntries == 2 && throwable == null)) {
                    invalid = true;
                    denied = true;
                    lock.notifyAll();
                    return;
                }
                // The first entry decides the normal-return outcome; a second entry only checks
                // that it came from the same worker and Thread.
                if (afterEntries == 1) {
                    afterWorker = worker;
                    afterThread = hookThread;
                    normalWrapperObserved = throwable == null && runNormal && runFailure.get() == null;
                } else if (afterWorker != worker || afterThread != hookThread) {
                    invalid = true;
                    denied = true;
                }
                lock.notifyAll();
            }
        }

        /**
         * Normal-return proof for the capture path. It needs valid hook entries, a normal run, the
         * Task's own normal body on the same worker, a submission that returned this wrapper, no
         * recorded failure, at most one completed cancel call, and an inner future that is not
         * cancelled. The caller holds the lock.
         */
        private boolean actualWrapperReturn() {
            return !invalid && normalWrapperObserved && afterEntries >= 1 && runEntered
                    && runNormal && runFinally && task.originalCaptureExecutor == executor
                    && task.originalCaptureWrapper == this && task.originalFuture == this
                    && task.submissionReturned && task.entered && task.delegateEntered
                    && task.bodyNormal && task.bodyFinally && task.worker == worker
                    && worker != null && afterWorker == worker && runThread == worker.thread
                    && afterThread == worker.thread && runFailure.get() == null
                    && task.originalRunFailure.get() == null
                    && task.originalSubmitFailure.get() == null
                    && cancelFailure.get() == null && cancelInFlight == 0
                    && !repeatedCancellation && cancelCalls <= 1
                    && (cancelCalls != 1 || cancelReturned)
                    && !inner.isCancelled();
        }

        /**
         * Counts the call before delegating. A second call sets repeatedCancellation, which makes
         * actualWrapperReturn false and makes the capture await throw; for two calls, cancelCalls
         * reaches 2. Only the first call's outcome is recorded.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean returned = false;
            boolean result = false;
            synchronized (lock) {
                if (cancelCalls != 0) repeatedCancellation = true;
                cancelCalls++;
                cancelInFlight++;
                if (cancelCalls == 1) firstCancelMayInterrupt = mayInterruptIfRunning;
            }
            try {
                result = inner.cancel(mayInterruptIfRunning);
                returned = true;
                return result;
            } catch (RuntimeException | Error failure) {
                cancelFailure.compareAndSet(null, failure);
                retainFailure59(failure);
                throw failure;
            } finally {
                synchronized (lock) {
                    cancelInFlight--;
                    // Later calls leave the first call's outcome untouched. cancelInFlight drops
                    // back, so a finished cancel no longer blocks actualWrapperReturn.
                    if (cancelCalls == 1) {
                        cancelReturned = returned;
                        cancelResult = result;
                    }
                    lock.notifyAll();
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return inner.isCancelled();
        }

        @Override
        public boolean isDone() {
            return inner.isDone();
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return inner.get();
        }

        @Override
        public V get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return inner.get(timeout, unit);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return inner.getDelay(unit);
        }

        /**
         * Another wrapper is unwrapped so that inner futures are compared with each other, keeping
         * the executor's queue order based on the inner futures.
         */
        @Override
        public int compareTo(Delayed other) {
            return inner.compareTo(other instanceof OriginalCaptureScheduledTask<?> wrapped
                    ? wrapped.inner : other);
        }

        /**
         * Always false, consistent with decorateTask refusing periodic inner futures.
         */
        @Override
        public boolean isPeriodic() {
            return false;
        }
    }

    /** Exact-identity token for a capture Task whose scheduled wrapper returned normally. */
    final class OriginalCaptureWrapperReturned63 {
        private final Task task;
        private final OriginalCaptureScheduledTask<?> wrapper;
        private final OriginalCaptureExecutor executor;
        private final ThreadOwner worker;

        /**
         * Snapshots the wrapper, executor and worker from the Task. It is built only after
         * actualWrapperReturn held, so the wrapper is non-null here.
         */
        private OriginalCaptureWrapperReturned63(Task task) {
            this.task = task;
            wrapper = task.originalCaptureWrapper;
            executor = wrapper.executor;
            worker = wrapper.worker;
        }

        /**
         * Rechecks the full wrapper return under the lock on every call, so a later failure or
         * repeated cancel makes the match fail.
         */
        boolean matchesOriginal63(Task candidate) {
            synchronized (lock) {
                return candidate == task && task.owner() == WindowsHostWorkerCustody59.this
                        && task.originalCaptureWrapper == wrapper
                        && wrapper.executor == executor && wrapper.worker == worker
                        && wrapper.actualWrapperReturn();
            }
        }

        Throwable originalTaskFailure63() {
            return task.originalRunFailure.get();
        }

        Throwable originalWrapperFailure63() {
            return wrapper.runFailure.get();
        }

        Throwable originalCancellationFailure63() {
            return wrapper.cancelFailure.get();
        }

        Throwable originalCallbackThrowable63() {
            return wrapper.callbackThrowable.get();
        }

        Throwable originalHookFailure63() {
            return wrapper.hookFailure.get();
        }

        /**
         * More than one afterExecute entry means the hook was entered again for the same wrapper.
         */
        boolean originalHookReentered63() {
            synchronized (lock) {
                return wrapper.afterEntries > 1;
            }
        }

        @Override
        public String toString() {
            return "OriginalCaptureScheduledWrapperReturn[Java-only,hook-tail-unproved]";
        }
    }

    /**
     * Runnable handed to a pool in place of a body. It records entry, delegate entry and body
     * completion on its worker, and carries the binding and hook state for either the client or
     * the capture path. The client flag fixes which pool role it must run on.
     */
    final class Task implements Runnable {
        private final Runnable body;
        private final boolean client;
        /**
         * The volatile fields are set by the worker and read by observers; the plain fields below
         * are touched only under the lock.
         */
        private volatile ThreadOwner worker;
        private volatile Throwable failure;
        private volatile boolean submissionReturned;
        private volatile boolean entered;
        private volatile boolean delegateEntered;
        private volatile boolean bodyNormal;
        private volatile boolean bodyFinally;
        private volatile boolean hookReturned;
        private volatile boolean externallyObserved;
        private volatile boolean nextEntryObserved;
        /**
         * The future returned when the Task was submitted; a cancelled future keeps the Task from
         * counting as returned normally, and null counts as uncancelled.
         */
        private volatile ScheduledFuture<?> originalFuture;
        private final AtomicReference<Throwable> originalRunFailure = new AtomicReference<>();
        private final AtomicReference<Throwable> originalSubmitFailure = new AtomicReference<>();
        private final AtomicReference<Throwable> originalCallbackThrowable = new AtomicReference<>();
        private final AtomicReference<Throwable> originalHookFailure = new AtomicReference<>();
        private ScheduledExecutorService originalCaptureExecutor;
        private OriginalCaptureScheduledTask<?> originalCaptureWrapper;
        private ThreadPoolExecutor originalClientExecutor;
        private ThreadOwner originalAfterExecuteWorker;
        private Thread originalAfterExecuteThread;
        private int originalAfterExecuteEntries;
        private boolean originalNormalWrapperReturn;
        private boolean originalAfterExecuteInvalid;
        private boolean originalAfterExecuteReentry;

        private Task(Runnable body, boolean client) {
            this.body = body;
            this.client = client;
        }

        private WindowsHostWorkerCustody59 owner() {
            return WindowsHostWorkerCustody59.this;
        }

        /**
         * One-time binding for client Tasks, allowed only before the Task enters or its submission
         * is reported. The hook entry check compares against this exact executor.
         */
        void bindOriginalClientExecutor63(ThreadPoolExecutor exactClientExecutor) {
            synchronized (lock) {
                if (!client || exactClientExecutor == null
                        || originalClientExecutor != null || entered || submissionReturned) {
                    throw new IllegalStateException("Original client executor binding is unavailable");
                }
                originalClientExecutor = exactClientExecutor;
            }
        }

        /**
         * Client counterpart of the capture wrapper proof. It needs at least one valid
         * afterExecute entry whose first saw a normal return, a normal body, a reported submission
         * without failure, an uncancelled future, and a hook Thread equal to the Task's worker.
         * The caller holds the lock.
         */
        private boolean actualClientWrapperReturnObserved() {
            return client && originalClientExecutor != null && originalAfterExecuteEntries >= 1
                    && !originalAfterExecuteInvalid
                    && originalNormalWrapperReturn && entered && delegateEntered && bodyNormal
                    && bodyFinally && submissionReturned
                    && originalRunFailure.get() == null && originalSubmitFailure.get() == null
                    && (originalFuture == null || !originalFuture.isCancelled())
                    && originalAfterExecuteWorker == worker && worker != null
                    && originalAfterExecuteThread == worker.thread;
        }

        /**
         * Returns a token if the normal afterExecute wrapper return of this
         * client Task has already been observed before the deadline; throws
         * otherwise.
         */
        OriginalTaskWrapperReturned63 observeOriginalClientWrapperReturned63(long deadlineNanos)
                throws IOException {
            synchronized (lock) {
                if (deadlineNanos - System.nanoTime() <= 0L || !actualClientWrapperReturnObserved()) {
                    throw new IOException("Original client Java wrapper return remains unobserved");
                }
                return new OriginalTaskWrapperReturned63(this);
            }
        }

        /**
         * Waits on the lock until the client wrapper return is proved. It fails at once on the
         * deadline, a missing binding, any recorded failure or callback throwable, an invalid or
         * repeated hook entry, or a call from the Task's own worker, which could never see its own
         * hook finish.
         */
        OriginalTaskWrapperReturned63 awaitOriginalClientWrapperReturned63(long deadlineNanos)
                throws IOException, InterruptedException {
            synchronized (lock) {
                while (true) {
                    long timeout = deadlineNanos - System.nanoTime();
                    if (timeout <= 0L) throw new IOException("Original client wrapper deadline failed");
                    if (!client || originalClientExecutor == null) {
                        throw new IOException("Original client submission is unbound");
                    }
                    if (actualClientWrapperReturnObserved()) {
                        return new OriginalTaskWrapperReturned63(this);
                    }
                    if (failure != null || originalRunFailure.get() != null
                            || originalSubmitFailure.get() != null
                            || originalCallbackThrowable.get() != null
                            || originalHookFailure.get() != null
                            || originalAfterExecuteInvalid || originalAfterExecuteReentry) {
                        throw new IOException("Original client wrapper failed", failure);
                    }
                    if (worker != null && worker.thread == Thread.currentThread()) {
                        throw new IOException("Original client cannot observe itself");
                    }
                    // Woken by notifyAll from hook entries, failures, submission reports and
                    // publication; a timed or spurious wake repeats the checks with a fresh
                    // timeout.
                    TimeUnit.NANOSECONDS.timedWait(lock, timeout);
                }
            }
        }

        /** Bind this admitted Task to the only original capture executor allowed to schedule it. */
        void bindOriginalCaptureExecutor63(ScheduledExecutorService exactCaptureExecutor) {
            synchronized (lock) {
                // Only capture Tasks, only executors built by newOriginalCaptureExecutor63 for
                // this custody, and only once, before any wrapping, entry or submission report.
                if (client || !(exactCaptureExecutor instanceof OriginalCaptureExecutor captureExecutor)
                        || captureExecutor.owner() != WindowsHostWorkerCustody59.this
                        || originalCaptureExecutor != null
                        || originalCaptureWrapper != null
                        || entered || submissionReturned) {
                    throw new IllegalStateException("Original capture executor binding is unavailable");
                }
                originalCaptureExecutor = exactCaptureExecutor;
            }
        }

        /**
         * Capture counterpart of the client await. It needs a wrapper already created by
         * decorateTask, then waits until actualWrapperReturn holds, or until a failure, invalid
         * hook entry, repeated cancel or cancelled inner future makes it throw.
         */
        OriginalCaptureWrapperReturned63 observeOriginalCaptureWrapperReturned63(long deadlineNanos)
                throws IOException, InterruptedException {
            synchronized (lock) {
                while (true) {
                    long timeout = deadlineNanos - System.nanoTime();
                    if (timeout <= 0L) {
                        throw new IOException("Original capture wrapper observation deadline failed");
                    }
                    OriginalCaptureScheduledTask<?> wrapper = originalCaptureWrapper;
                    if (client || originalCaptureExecutor == null || wrapper == null) {
                        throw new IOException("Original capture prequeue binding remains held");
                    }
                    if (wrapper.actualWrapperReturn()) return new OriginalCaptureWrapperReturned63(this);
                    if (originalRunFailure.get() != null
                            || originalSubmitFailure.get() != null
                            || wrapper.runFailure.get() != null
                            || wrapper.cancelFailure.get() != null
                            || wrapper.invalid || wrapper.repeatedCancellation
                            || wrapper.inner.isCancelled()) {
                        throw new IOException("Original capture failure or cancellation remains held",
                                failure);
                    }
                    // Once the hook has been entered, run has finished, so a Task body that has
                    // not returned normally by then will not change and waiting cannot help.
                    if (wrapper.afterEntries > 0
                            && (!entered || !delegateEntered || !bodyNormal || !bodyFinally)) {
                        throw new IOException("Original capture delegate return remains held",
                                failure);
                    }
                    // The capture worker cannot wait for its own wrapper to return.
                    if (wrapper.runThread == Thread.currentThread()) {
                        throw new IOException("Original capture wrapper cannot observe itself");
                    }
                    TimeUnit.NANOSECONDS.timedWait(lock, timeout);
                }
            }
        }

        /**
         * Records the future a submission returned. For a capture-bound Task it must be this
         * Task's wrapper and reported only once; other Tasks store whatever future is given.
         * Publishing is tried here because the report may arrive after a later entry already saw
         * the Task finish.
         */
        void observeSubmissionReturned59(ScheduledFuture<?> returnedFuture) {
            synchronized (lock) {
                if (originalCaptureExecutor != null
                        && (submissionReturned || originalCaptureWrapper == null
                        || returnedFuture != originalCaptureWrapper)) {
                    throw new IllegalStateException("Original capture schedule return differs");
                }
                originalFuture = returnedFuture;
                submissionReturned = true;
                publishExternalReturn();
                lock.notifyAll();
            }
        }

        /**
         * Records the first submission failure on the Task and retains it custody-wide, which also
         * withdraws admission.
         */
        void retainSubmissionFailure59(Throwable throwable) {
            originalSubmitFailure.compareAndSet(null, throwable);
            failure = throwable;
            retainFailure59(throwable);
        }

        /**
         * Body entered and finished normally without failure; client Tasks also need the hook
         * reported through observeClientHook59.
         */
        private boolean normalBodyAndHook() {
            return entered && bodyFinally && bodyNormal && failure == null
                    && (!client || hookReturned);
        }

        /**
         * Adds a reported submission and an uncancelled future; a null future counts as
         * uncancelled.
         */
        private boolean normalCandidate() {
            return submissionReturned && normalBodyAndHook()
                    && (originalFuture == null || !originalFuture.isCancelled());
        }

        /**
         * Final normal proof: the delegate ran, the return was published externally, and a worker
         * was recorded.
         */
        private boolean actualNormalObserved() {
            return delegateEntered && normalCandidate() && externallyObserved
                    && worker != null && (originalFuture == null
                    || !originalFuture.isCancelled());
        }

        /**
         * Publishes once the next entry on the worker, or the worker's end, has been seen and the
         * Task is a normal candidate. Every caller holds the lock, which notifyAll requires. When
         * a check fails, the Task stays in the set and nothing is signalled.
         */
        private void publishExternalReturn() {
            if (nextEntryObserved && delegateEntered && normalCandidate()
                    && (originalFuture == null || !originalFuture.isCancelled())) {
                externallyObserved = true;
                tasks.remove(this);
                lock.notifyAll();
            }
        }

        /** Returns a token if this Task was already observed to return normally, otherwise null. */
        OriginalTaskReturned63 observeAlreadyReturned63() {
            synchronized (lock) {
                return actualNormalObserved()
                        ? new OriginalTaskReturned63(this, worker) : null;
            }
        }

        /**
         * Waits until this Task's normal return is observed, joining its worker
         * Thread once the worker body has finished.
         */
        OriginalTaskReturned63 observeOriginalReturned63(long deadlineNanos)
                throws IOException, InterruptedException {
            while (true) {
                Thread exactThread = null;
                synchronized (lock) {
                    if (deadlineNanos - System.nanoTime() <= 0L) {
                        throw new IOException("Original task observation deadline failed");
                    }
                    if (actualNormalObserved()) return new OriginalTaskReturned63(this, worker);
                    if (failure != null || (originalFuture != null
                            && originalFuture.isCancelled())) {
                        throw new IOException("Original task failure or cancellation remains held",
                                failure);
                    }
                    ThreadOwner exactWorker = worker;
                    Thread workerThread = exactWorker == null ? null : exactWorker.thread;
                    if (workerThread == Thread.currentThread()) {
                        throw new IOException("Original task cannot observe itself");
                    }
                    // A terminated worker can run nothing more, so once its body returned normally
                    // the Task is published here and the loop re-checks for the token.
                    if (workerThread != null
                            && workerThread.getState() == Thread.State.TERMINATED) {
                        if (!exactWorker.constructed || !exactWorker.entered
                                || !exactWorker.bodyNormal || !exactWorker.bodyFinally
                                || exactWorker.failure != null || !delegateEntered
                                || !normalCandidate()) {
                            throw new IOException("Original task/worker normal return remains held",
                                    exactWorker.failure);
                        }
                        nextEntryObserved = true;
                        publishExternalReturn();
                        continue;
                    }
                    // The worker body has finished, but its Thread may still be exiting, so it is
                    // joined outside the lock and the next pass finds it terminated.
                    if (exactWorker != null && exactWorker.bodyFinally) {
                        if (!exactWorker.constructed || !exactWorker.entered
                                || !exactWorker.bodyNormal || exactWorker.failure != null) {
                            throw new IOException("Original worker body return remains held",
                                    exactWorker.failure);
                        }
                        exactThread = workerThread;
                    } else {
                        long timeout = deadlineNanos - System.nanoTime();
                        if (timeout <= 0L) {
                            throw new IOException("Original task external return is not observed");
                        }
                        TimeUnit.NANOSECONDS.timedWait(lock, timeout);
                    }
                }
                // The join happens outside the lock because the finishing worker still takes the
                // lock in its finally block to notify.
                if (exactThread != null) {
                    long timeout = deadlineNanos - System.nanoTime();
                    if (timeout <= 0L) {
                        throw new IOException("Original worker Thread return is not observed");
                    }
                    TimeUnit.NANOSECONDS.timedJoin(exactThread, timeout);
                    if (exactThread.getState() != Thread.State.TERMINATED) {
                        throw new IOException("Original worker Thread return remains held");
                    }
                }
            }
        }

        /**
         * Entry is recorded under the lock: the worker is resolved, the previous Task on it is
         * published, and the delegate is admitted only while admission is open. When denied, the
         * body is skipped and delegateEntered stays false, so later checks never treat the Task as
         * having run. IOException from exactWorker is rethrown wrapped because run cannot throw
         * checked exceptions.
         */
        @Override
        public void run() {
            try {
                synchronized (lock) {
                    // A second run throws, and the catch below records that as the Task's failure.
                    if (entered) throw new IllegalStateException("Original task entered twice");
                    entered = true;
                    worker = exactWorker(Thread.currentThread(), client);
                    observePreviousEntry(worker, this);
                    if (!denied) delegateEntered = true;
                }
                // delegateEntered is read outside the lock, but only this Thread wrote it.
                if (delegateEntered) body.run();
                bodyNormal = true;
            } catch (RuntimeException | Error runtimeFailure) {
                originalRunFailure.compareAndSet(null, runtimeFailure);
                failure = runtimeFailure;
                retainFailure59(runtimeFailure);
                throw runtimeFailure;
            } catch (IOException ioFailure) {
                originalRunFailure.compareAndSet(null, ioFailure);
                failure = ioFailure;
                retainFailure59(ioFailure);
                throw new IllegalStateException(ioFailure);
            } finally {
                // Set even on failure so that observers can tell the run is over.
                bodyFinally = true;
            }
        }
    }

    /**
     * Runnable given to each created Thread. It checks that it runs once on its own Thread, runs
     * the worker body, and records entry, normal return and failure for the join checks.
     */
    private final class ThreadOwner implements Runnable {
        private final Runnable body;
        private final Role role;
        private volatile Thread thread;
        private volatile boolean constructed;
        private volatile boolean entered;
        private volatile boolean bodyNormal;
        private volatile boolean bodyFinally;
        private volatile Throwable failure;
        private Task previous;

        private ThreadOwner(Runnable body, Role role) {
            this.body = body;
            this.role = role;
        }

        @Override
        public void run() {
            try {
                // Guards against the owner being run by another Thread or run twice; thread is
                // assigned in newThread59 before the Thread is returned to be started.
                if (Thread.currentThread() != thread || entered) {
                    throw new IllegalStateException("Original worker differs");
                }
                entered = true;
                body.run();
                bodyNormal = true;
            } catch (RuntimeException | Error runtimeFailure) {
                failure = runtimeFailure;
                retainFailure59(runtimeFailure);
                throw runtimeFailure;
            } finally {
                bodyFinally = true;
                // Wakes await loops that watch bodyFinally. The Thread itself may still be alive
                // at this point, which is why observers also join it.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }
}
