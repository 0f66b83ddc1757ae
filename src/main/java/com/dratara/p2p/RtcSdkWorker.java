/*
 * Runs submitted work one task at a time on a single executor thread with a 64-slot queue, giving
 * each caller a future that its Job completes. Retirement sets a flag under the instance lock,
 * rejects every queued Job and queues a Cleanup task that runs the steps in order. afterExecute
 * reports that task's outcome through the JavaWorkBoundary. The thread factory records every
 * thread it creates, so later calls can check liveness and join those threads against one
 * deadline. The join method returns false until retire has been called.
 */
package com.dratara.p2p;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs RTC SDK work on a single daemon thread. Retirement rejects queued and
 * not yet started work and then runs the cleanup steps on the same thread.
 */
public final class RtcSdkWorker {
    /**
     * One core and one maximum thread with a bounded queue; once the queue is full, AbortPolicy
     * throws, and submit turns that into a failed future.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Completed by Cleanup.run, or exceptionally by retire when the cleanup task cannot be queued.
     */
    private final CompletableFuture<Void> retired = new CompletableFuture<>();
    private final JavaWorkBoundary acceptedWorkReturned = new JavaWorkBoundary();
    /**
     * Lock for the two thread lists: the thread factory appends under it, and the liveness and
     * join checks read under it.
     */
    private final Object originalThreadCustody = new Object();
    private final List<Thread> originalThreads = new ArrayList<>();
    private final List<OriginalExecutorThread> originalExecutorThreads = new ArrayList<>();
    /**
     * Sticky: once set, every later join call returns false at once.
     */
    private Throwable originalProcessJoinFailure;
    /**
     * Kept by identity so afterExecute can tell the cleanup task apart from ordinary Jobs.
     */
    private Cleanup originalCleanup;
    /**
     * Read and written only under the instance monitor; it is never reset to false.
     */
    private boolean retiring;

    public RtcSdkWorker(String name) {
        executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(64),
                task -> {
                    // The wrapper records whether the thread body returned without throwing, which
                    // the join check needs.
                    OriginalExecutorThread thread = new OriginalExecutorThread(name, task);
                    synchronized (originalThreadCustody) {
                        originalThreads.add(thread.thread);
                        originalExecutorThreads.add(thread);
                    }
                    return thread.thread;
                },
                new ThreadPoolExecutor.AbortPolicy()) {
            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                super.afterExecute(runnable, throwable);
                // Runs after every task, Jobs included; originalCleanupReturned ignores anything
                // but the cleanup task.
                originalCleanupReturned(runnable, throwable);
            }
        };
    }

    @FunctionalInterface
    public interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Synchronized with retire, so once retire has drained the queue, no Job can be queued behind
     * the cleanup task.
     */
    public synchronized <T> CompletableFuture<T> submit(Work<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (retiring) {
            // The caller gets an already failed future rather than an exception.
            future.completeExceptionally(new RejectedExecutionException("RTC route is retired"));
            return future;
        }
        try {
            executor.execute(new Job<>(work, future));
        } catch (RejectedExecutionException rejected) {
            future.completeExceptionally(rejected);
        }
        return future;
    }

    /**
     * Rejects queued work and runs the cleanup steps in order on the worker
     * thread, then shuts the executor down.
     */
    public synchronized void retire(Runnable... cleanup) {
        // Between one and five steps are allowed. Validation comes before the retiring check, so a
        // bad argument throws even on a repeated call.
        if (cleanup == null || cleanup.length < 1 || cleanup.length > 5) {
            throw new IllegalArgumentException("Invalid RTC cleanup closure");
        }
        // The caller's varargs array must not remain a mutable retirement plan.
        Runnable[] steps = cleanup.clone();
        for (Runnable step : steps) {
            Objects.requireNonNull(step);
        }
        // A second valid call is ignored, and its steps are discarded.
        if (retiring) {
            return;
        }
        retiring = true;
        originalCleanup = new Cleanup(steps);
        Runnable task;
        // Each queued Job fails with RejectedExecutionException. A Job the worker thread has
        // already taken checks retiring itself in Job.run.
        while ((task = executor.getQueue().poll()) != null) {
            if (task instanceof Job<?> job) {
                job.reject();
            }
        }
        try {
            // Queued after the drain, so on the single thread it runs once any Job in progress
            // returns.
            executor.execute(originalCleanup);
        } catch (RejectedExecutionException unavailable) {
            // The retirement future, the failure and the boundary all end with the same exception.
            retired.completeExceptionally(unavailable);
            acceptedWorkReturned.firstFailure = unavailable;
            acceptedWorkReturned.result.completeExceptionally(unavailable);
        }
        // Shutdown still lets the queued cleanup task run; after that the thread exits and the
        // executor terminates.
        executor.shutdown();
    }

    /** Completes once the cleanup steps have run or could not be scheduled. */
    public CompletableFuture<Void> retirement() {
        return retired;
    }

    /**
     * Completes when the cleanup task has returned through
     * {@link ThreadPoolExecutor#afterExecute}.
     */
    public JavaWorkBoundary acceptedWorkReturned() {
        return acceptedWorkReturned;
    }

    /**
     * Returns true once the cleanup task returned normally, the executor has
     * terminated and none of its threads is still alive.
     */
    public boolean originalThreadsReturnedNormally() {
        // Both checks are needed: the boundary completes inside afterExecute, before the thread
        // has exited.
        if (!acceptedWorkReturned.completedNormally() || !executor.isTerminated()) {
            return false;
        }
        synchronized (originalThreadCustody) {
            for (Thread thread : originalThreads) {
                if (thread.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Waits for the executor to terminate and joins its threads within the
     * given time. A timeout or a thread that did not return normally is
     * reported as false.
     */
    public boolean joinOriginalJavaThreadsForProcessBoundary(long millis) throws InterruptedException {
        // Accepts from 1 to 30,000 ms.
        if (millis < 1L || millis > 30_000L) {
            throw new IllegalArgumentException("Invalid original worker join");
        }
        synchronized (this) {
            // Returns false before retire and after any earlier recorded failure.
            if (!retiring || originalProcessJoinFailure != null) {
                return false;
            }
        }
        // If the worker thread called this, it would wait for its own termination, so it throws at
        // once.
        synchronized (originalThreadCustody) {
            for (OriginalExecutorThread thread : originalExecutorThreads) {
                if (thread.thread == Thread.currentThread()) {
                    throw new IllegalStateException("Original SDK worker cannot await or join itself");
                }
            }
        }
        // A single deadline covers awaitTermination and every join, so the whole wait is bounded
        // by millis.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        try {
            if (!executor.awaitTermination(millis, TimeUnit.MILLISECONDS)) {
                recordOriginalProcessJoinFailure(new IllegalStateException(
                        "Original SDK Java executor did not terminate"));
                return false;
            }
            List<OriginalExecutorThread> threads;
            synchronized (originalThreadCustody) {
                // A copy lets the joins run without holding the custody lock.
                threads = List.copyOf(originalExecutorThreads);
            }
            for (OriginalExecutorThread thread : threads) {
                if (thread.thread == Thread.currentThread()) {
                    throw new IllegalStateException("Original SDK worker cannot join itself");
                }
                long remaining = deadline - System.nanoTime();
                // If awaitTermination used up nearly all of the time, this fails even when every
                // thread has already exited. For example, with millis=100, a termination that took
                // 100 ms leaves remaining<=0.
                if (remaining <= 0L) {
                    recordOriginalProcessJoinFailure(new IllegalStateException(
                            "Original SDK Java join deadline failed"));
                    return false;
                }
                TimeUnit.NANOSECONDS.timedJoin(thread.thread, remaining);
                // The flag stays false when the thread body threw, as it does after a fatal error
                // is rethrown from a task.
                if (thread.thread.isAlive() || !thread.bodyReturnedNormally) {
                    recordOriginalProcessJoinFailure(new IllegalStateException(
                            "Original SDK Java Thread did not return normally"));
                    return false;
                }
            }
            synchronized (this) {
                // Success also requires that the cleanup steps completed normally.
                return originalProcessJoinFailure == null
                        && acceptedWorkReturned.completedNormally();
            }
        } catch (InterruptedException interrupted) {
            // The interruption is recorded so later calls return false, then rethrown.
            recordOriginalProcessJoinFailure(interrupted);
            throw interrupted;
        }
    }

    private synchronized void recordOriginalProcessJoinFailure(Throwable failure) {
        if (originalProcessJoinFailure == null) {
            originalProcessJoinFailure = failure;
        }
    }

    /** Completion of the cleanup task as observed from afterExecute. */
    public static final class JavaWorkBoundary {
        /**
         * firstFailure is written before result completes, so a reader that sees isDone also sees
         * the failure.
         */
        private final CompletableFuture<Void> result = new CompletableFuture<>();
        private volatile Throwable firstFailure;

        private JavaWorkBoundary() {}

        public boolean isDone() {
            return result.isDone();
        }

        public boolean completedNormally() {
            return result.isDone() && !result.isCompletedExceptionally();
        }

        public Throwable firstFailure() {
            // Null until done, and null after normal completion.
            return result.isDone() ? firstFailure : null;
        }

        public CompletableFuture<Void> observation() {
            // A dependent stage, so callers cannot complete the internal future.
            return result.thenApply(ignored -> null);
        }
    }

    private void originalCleanupReturned(
            Runnable task, Throwable afterExecuteFailure
    ) {
        Cleanup cleanup;
        synchronized (this) {
            // Only the cleanup task completes the boundary.
            if (task != originalCleanup) {
                return;
            }
            cleanup = originalCleanup;
        }
        // Cleanup.run wrote this field on the same thread just before afterExecute, so the value
        // is visible here.
        Throwable failure = cleanup.firstFailure;
        // For example, a step fails with A and a later fatal error B is rethrown. B was already
        // suppressed into A inside run, so alreadySuppressed stops it being added twice.
        if (failure == null) {
            failure = afterExecuteFailure;
        } else if (afterExecuteFailure != null
                && afterExecuteFailure != failure
                && !alreadySuppressed(failure, afterExecuteFailure)) {
            failure.addSuppressed(afterExecuteFailure);
        }
        if (failure == null) {
            acceptedWorkReturned.result.complete(null);
            return;
        }
        acceptedWorkReturned.firstFailure = failure;
        acceptedWorkReturned.result.completeExceptionally(failure);
    }

    private static boolean alreadySuppressed(
            Throwable failure, Throwable candidate
    ) {
        // Suppressed exceptions are compared by identity, not equality.
        for (Throwable suppressed : failure.getSuppressed()) {
            if (suppressed == candidate) {
                return true;
            }
        }
        return false;
    }

    private final class Cleanup implements Runnable {
        private final Runnable[] originalSteps;
        private Throwable firstFailure;

        Cleanup(Runnable[] originalSteps) {
            this.originalSteps = originalSteps;
        }

        @Override
        public void run() {
            // Every step runs even after an earlier one throws, unless the throw is fatal.
            for (Runnable step : originalSteps) {
                try {
                    step.run();
                } catch (RuntimeException | Error thrown) {
                    if (firstFailure == null) {
                        firstFailure = thrown;
                    } else if (firstFailure != thrown) {
                        firstFailure.addSuppressed(thrown);
                    }
                    // A fatal error stops the remaining steps. The retirement future fails first,
                    // then the rethrow reaches afterExecute and ends the thread with
                    // bodyReturnedNormally still false.
                    if (thrown instanceof VirtualMachineError
                            || thrown instanceof ThreadDeath) {
                        retired.completeExceptionally(firstFailure);
                        throw thrown;
                    }
                }
            }
            if (firstFailure == null) {
                retired.complete(null);
            } else {
                retired.completeExceptionally(firstFailure);
            }
        }
    }

    private final class Job<T> implements Runnable {
        private final Work<T> work;
        private final CompletableFuture<T> result;

        Job(Work<T> work, CompletableFuture<T> result) {
            this.work = work;
            this.result = result;
        }

        void reject() {
            result.completeExceptionally(
                    new RejectedExecutionException("RTC route is retired"));
        }

        @Override
        public void run() {
            // Covers a Job the thread dequeued just before retire drained the queue.
            synchronized (RtcSdkWorker.this) {
                if (retiring) {
                    reject();
                    return;
                }
            }
            try {
                result.complete(work.run());
            } catch (Exception thrown) {
                result.completeExceptionally(thrown);
            } catch (Error thrown) {
                result.completeExceptionally(thrown);
                // The future fails first. The fatal error then ends the worker thread, and
                // ThreadPoolExecutor may create a replacement through the factory, which records
                // it too.
                if (thrown instanceof VirtualMachineError
                        || thrown instanceof ThreadDeath) {
                    throw thrown;
                }
            }
        }
    }

    private static final class OriginalExecutorThread implements Runnable {
        final Runnable original;
        final Thread thread;
        /**
         * Set only after the wrapped body returns without throwing; volatile so the joining thread
         * reads it after timedJoin.
         */
        volatile boolean bodyReturnedNormally;

        OriginalExecutorThread(String name, Runnable original) {
            this.original = original;
            this.thread = new Thread(this, name);
            thread.setDaemon(true);
        }

        @Override
        public void run() {
            original.run();
            bodyReturnedNormally = true;
        }
    }
}
