/*
 * Runs one outbound connection attempt as up to two competing producer branches, one per lane,
 * each yielding a closeable value. Callers reserve a lane, may bind its Future, then call execute,
 * which dispatches the producer through the session owner and wraps the value in a Result whose
 * resource closes it. One result may be selected and retained by the owner for the current
 * attempt, and the others are discarded into the owner's cleanup. The Budget slot taken in the
 * constructor is returned only after retire, once every branch has finished and every result's
 * close has succeeded.
 */
package com.dratara.controller;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.function.Supplier;

final class OutboundConnectionFlow<T extends AutoCloseable> implements AutoCloseable {
    enum Lane { LAN, P2P }

    /** Limits how many flows may hold retained cleanup work at the same time. */
    static final class Budget {
        /**
         * With two slots, a third flow fails in its constructor until an earlier flow's cleanup is
         * confirmed and its slot released.
         */
        static final int MAX_OWNERS = 2;
        private int retained;

        /**
         * At the limit this throws instead of blocking, and each successful call raises the count
         * by one.
         */
        private synchronized void acquire() {
            if (retained == MAX_OWNERS) {
                throw new IllegalStateException("Outbound cleanup capacity unavailable");
            }
            retained++;
        }

        private synchronized void release() {
            retained--;
        }

        synchronized int retainedOwners() {
            return retained;
        }

        @Override public String toString() { return "OutboundFlowBudget[redacted]"; }
    }

    @FunctionalInterface interface Producer<T> {
        T run(OutboundConnectionIntent intent, OutboundSessionOwner.Request request) throws Exception;
    }

    @FunctionalInterface interface SelectedOperation<T, R> {
        R run(T value) throws Exception;
    }

    /**
     * Per-lane state: execute sets started, and either execute's finally block or retire (for a
     * branch that never started) sets finished. task holds the Future given to bind.
     */
    final class Branch {
        /**
         * flow lets requireBranch reject a branch created by another flow instance.
         */
        private final OutboundConnectionFlow<T> flow = OutboundConnectionFlow.this;
        private final Lane lane;
        private boolean started, finished;
        private Future<?> task;
        private Result result;
        private Branch(Lane lane) { this.lane = lane; }
        @Override public String toString() { return "OutboundBranch[redacted]"; }
    }

    final class Result {
        private final OutboundConnectionFlow<T> flow = OutboundConnectionFlow.this;
        private final T value;
        private final OutboundSessionOwner.Resource resource;
        /**
         * The resource's close action writes closed in the owner's cleanup code without the flow
         * lock, hence volatile. It means the value's close returned normally.
         */
        private volatile boolean closed;
        private boolean discarded;
        private Result(T value) {
            this.value = value;
            // The close action sets closed only after value.close() returns, so a throwing close
            // leaves the result unconfirmed and keeps the budget slot held.
            this.resource = owner.resource(() -> { value.close(); closed = true; });
        }
        @Override public String toString() { return "OutboundResult[redacted]"; }
    }

    /**
     * cleanupConfirmed and budgetReleased both come from the released flag. running counts started
     * but unfinished branches, and unconfirmed counts results whose close has not succeeded.
     */
    record Status(boolean retired, int runningProducers, int unconfirmedResults,
                  boolean cleanupConfirmed, boolean retryAvailable, boolean budgetReleased) {}

    private final Object lock = new Object();
    private final OutboundConnectionIntent intent;
    private final OutboundSessionOwner owner;
    private final OutboundSessionOwner.Attempt attempt;
    private final Budget budget;
    private final EnumMap<Lane, Branch> branches = new EnumMap<>(Lane.class);
    private Result selected;
    private boolean retired, released;

    OutboundConnectionFlow(PortalClient parent, OutboundConnectionIntent intent,
                           Supplier<OutboundSessionOwner.AccountState> currentAccount,
                           Budget budget) {
        this.intent = Objects.requireNonNull(intent, "intent");
        this.budget = Objects.requireNonNull(budget, "budget");
        // The slot is taken before the session owner exists. If building the owner or beginning
        // its first attempt throws, the catch stops any owner created and gives the slot back
        // before rethrowing.
        budget.acquire();
        OutboundSessionOwner sessionOwner = null;
        try {
            sessionOwner = new OutboundSessionOwner(parent, intent.decision(), intent.target(),
                    intent.accountToken(), intent.accountGeneration(), currentAccount);
            this.attempt = sessionOwner.beginAttempt();
            this.owner = sessionOwner;
        } catch (RuntimeException | Error construction) {
            try {
                if (sessionOwner != null) sessionOwner.stop();
            } finally {
                budget.release();
            }
            throw construction;
        }
    }

    OutboundConnectionIntent intent() { return intent; }

    Branch reserve(Lane lane) {
        Objects.requireNonNull(lane, "lane");
        // Currency is read before taking the flow lock, so the owner's lock and the account
        // supplier are not entered while this lock is held.
        boolean ownerCurrent = owner.isCurrent(attempt);
        synchronized (lock) {
            if (retired || !ownerCurrent) throw cancelled();
            if (branches.containsKey(lane))
                throw new IllegalStateException("Outbound lane already reserved");
            Branch branch = new Branch(lane);
            branches.put(lane, branch);
            return branch;
        }
    }

    void bind(Branch branch, Future<?> task) {
        Objects.requireNonNull(task, "task");
        boolean cancelNow;
        synchronized (lock) {
            requireBranch(branch);
            if (branch.task != null)
                throw new IllegalStateException("Outbound task already bound");
            branch.task = task;
            // A retired flow, or a branch already finished (including one that retire closed
            // before it started), gets its task cancelled at once, outside the lock. retire only
            // cancels tasks bound before it ran.
            cancelNow = retired || branch.finished;
        }
        if (cancelNow) task.cancel(true);
    }

    Result execute(Branch branch, Producer<T> producer) throws Exception {
        Objects.requireNonNull(producer, "producer");
        boolean ownerCurrent = owner.isCurrent(attempt);
        synchronized (lock) {
            requireBranch(branch);
            // A branch runs its producer at most once: started blocks a second execute, and
            // finished blocks one after retire.
            if (retired || !ownerCurrent || branch.started || branch.finished) throw cancelled();
            branch.started = true;
        }
        try {
            // dispatch rejects the call if the attempt is no longer current. The producer itself
            // runs without the flow lock.
            T value = Objects.requireNonNull(owner.dispatch(attempt,
                    request -> producer.run(intent, request)), "producer result");
            Result result;
            synchronized (lock) {
                // Rejects a value object already wrapped by another branch's result, compared by
                // identity, so one connection is not owned by two results.
                boolean duplicate = branches.values().stream()
                        .anyMatch(other -> other.result != null && other.result.value == value);
                if (duplicate) throw new IllegalArgumentException("Duplicate outbound resource transfer");
                result = new Result(value);
                branch.result = result;
            }
            // Currency may change while the producer runs. E.g. if retire ran meanwhile, the new
            // result is discarded at once, which hands it to the owner with no attempt so it gets
            // closed; the finally then marks the branch finished and may release the budget.
            if (!current()) discard(result);
            return result;
        } finally {
            // Runs on success and failure alike, so release never waits on a branch whose producer
            // has already returned or thrown.
            synchronized (lock) {
                branch.finished = true;
            }
            releaseIfConfirmed();
        }
    }

    /** Selects one result and hands its resource to the session owner for the current attempt. */
    boolean select(Result result) {
        boolean ownerCurrent = owner.isCurrent(attempt);
        synchronized (lock) {
            requireResult(result);
            // At most one result is ever selected. selected is set before retain and stays set
            // even when retain fails, so later calls return false.
            if (retired || !ownerCurrent || result.discarded || result.closed
                    || selected != null) return false;
            selected = result;
        }
        // retain fails when the owner is not live for this attempt, is at its resource limit, or
        // already has the resource in cleanup. The owner then queues and closes the resource
        // itself, or already has, so here the result is only marked discarded.
        if (!owner.retain(attempt, result.resource)) {
            synchronized (lock) {
                result.discarded = true;
            }
            releaseIfConfirmed();
            return false;
        }
        // The account or owner can change during retain; the whole flow is then retired, which
        // moves the just-retained resource to the owner's cleanup.
        if (!current()) {
            retire();
            return false;
        }
        return true;
    }

    <R> R useSelected(SelectedOperation<T, R> operation) throws Exception {
        Objects.requireNonNull(operation, "operation");
        Result result;
        synchronized (lock) {
            if (retired || selected == null || selected.discarded || selected.closed)
                throw cancelled();
            result = selected;
        }
        return owner.dispatch(attempt, request -> operation.run(result.value));
    }

    void discard(Result result) {
        synchronized (lock) {
            requireResult(result);
            // The selected result sits in the owner's active set until retire moves it to cleanup.
            // It may only be passed here after retire, and even then it is left to the owner.
            if (selected == result && !retired)
                throw new IllegalStateException("Retire selected outbound flow first");
            if (result.discarded || result.closed) return;
            if (selected == result) return;
            result.discarded = true;
        }
        try {
            // A null attempt is never live in the owner, so the resource goes to cleanup and its
            // first close runs inside this call.
            owner.retain(null, result.resource);
        } finally {
            releaseIfConfirmed();
        }
    }

    boolean current() {
        boolean ownerCurrent = owner.isCurrent(attempt);
        synchronized (lock) {
            return !retired && ownerCurrent;
        }
    }

    Status retire() {
        List<Future<?>> tasks = new ArrayList<>();
        synchronized (lock) {
            // Unstarted branches count as finished so the budget does not wait for producers that
            // will never run. Started ones finish in execute's finally.
            retired = true;
            for (Branch branch : branches.values()) {
                if (!branch.started) branch.finished = true;
                if (branch.task != null) tasks.add(branch.task);
            }
        }
        try {
            // The owner moves retained resources, the selected one included, into cleanup without
            // closing them. The nested finally blocks still cancel tasks and check the budget if
            // this throws.
            owner.retire();
        } finally {
            try {
                // cancel(true) interrupts running producers. Once they return or throw, execute's
                // finally marks their branches finished.
                for (Future<?> task : tasks) task.cancel(true);
            } finally {
                releaseIfConfirmed();
            }
        }
        return status();
    }

    Status stop() {
        try {
            // Each step sits in a finally, so discarding, closing the owner's cleanup set and the
            // budget check still run when an earlier step throws.
            retire();
        } finally {
            try {
                // After retire, unselected results still open are closed here. owner.stop then
                // makes the first close attempt on everything in cleanup, the selected resource
                // included.
                discardUnselected();
            } finally {
                try {
                    owner.stop();
                } finally {
                    releaseIfConfirmed();
                }
            }
        }
        return status();
    }

    Status retryCleanup() {
        synchronized (lock) {
            if (!retired)
                throw new IllegalStateException("Retire original flow first");
        }
        try {
            // Discards again first so results produced after an earlier stop are also handed to
            // the owner. The owner's retry keeps each resource to at most two close calls in all.
            discardUnselected();
            owner.retryCleanup();
        } finally {
            releaseIfConfirmed();
        }
        return status();
    }

    private void discardUnselected() {
        // Collected under the lock but discarded outside it, since discard calls into the owner.
        List<Result> unselected = new ArrayList<>();
        synchronized (lock) {
            for (Branch branch : branches.values())
                if (branch.result != null && branch.result != selected)
                    unselected.add(branch.result);
        }
        for (Result result : unselected) discard(result);
    }

    private void requireBranch(Branch branch) {
        // The branch must come from this flow and still be the one registered for its lane.
        if (branch == null || branch.flow != this || branches.get(branch.lane) != branch)
            throw new IllegalArgumentException("Foreign outbound branch");
    }

    private void requireResult(Result result) {
        if (result == null || result.flow != this)
            throw new IllegalArgumentException("Foreign outbound result");
    }

    private static CancellationException cancelled() {
        return new CancellationException("Outbound flow is not current");
    }

    private void releaseIfConfirmed() {
        synchronized (lock) {
            // Release needs retire first, then every branch finished and every produced result
            // confirmed closed. released makes the slot go back at most once.
            if (!retired || released) return;
            for (Branch branch : branches.values()) {
                if (!branch.finished) return;
                if (branch.result != null && !branch.result.closed) return;
            }
            released = true;
            budget.release();
        }
    }

    Status status() {
        OutboundSessionOwner.Cleanup cleanup = owner.cleanupStatus();
        synchronized (lock) {
            int running = 0, unconfirmed = 0;
            for (Branch branch : branches.values()) {
                if (branch.started && !branch.finished) running++;
                if (branch.result != null && !branch.result.closed) unconfirmed++;
            }
            return new Status(retired, running, unconfirmed,
                    retired && released, cleanup.retryAvailable(), released);
        }
    }

    @Override public void close() { stop(); }
    @Override public String toString() { return "OutboundConnectionFlow[redacted]"; }
}
