/*
 * Tracks custody of individual objects, compared by identity, through a fixed order of dispatch,
 * close and dispose. transfer hands out one Reference per object in custody. Each Reference checks
 * and advances its step under the ledger's own monitor, so all References, both maps, the counters
 * and the recorded failure share one lock. A step out of order throws an IllegalStateException,
 * which is also kept as the first failure or suppressed onto it. A normal dispose return moves the
 * object into a weakly keyed history, so transferring it again is rejected until it is garbage
 * collected.
 */
package com.dratara.controller;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

final class WindowsRtcRejectedChannelLedger {

    /**
     * Keyed by identity, so two equal but distinct objects get separate References; an entry
     * leaves only through disposeReturned.
     */
    private final Map<Object, Reference> outstanding =
            new IdentityHashMap<Object, Reference>();

    /**
     * History of disposed objects; the weak keys let those objects be collected, and
     * removeCollectedHistory purges keys whose objects are gone.
     */
    private final Map<WeakIdentity, Reference> released =
            new HashMap<WeakIdentity, Reference>();

    /**
     * Receives each WeakIdentity key from released once its object has been collected.
     */
    private final ReferenceQueue<Object> collected =
            new ReferenceQueue<Object>();

    /**
     * Holds the first failure seen; later distinct failures are attached to it as suppressed.
     */
    private Throwable firstFailure;

    /**
     * These counters only grow; the return counters count normal returns only, so a failed close
     * or dispose leaves its claim count above its return count.
     */
    private long closeClaims;

    private long closeReturns;

    private long disposeClaims;

    private long disposeReturns;

    synchronized Reference transfer(Object original) {

        Objects.requireNonNull(original);

        // Keeps released from growing with keys whose objects are gone; such keys could not match
        // below anyway, because their referent is null.
        removeCollectedHistory();

        // The probe key has no queue but the same identity hash, and equals compares referents, so
        // it matches a disposed entry only for this very object, which is alive here because the
        // caller holds it.
        if (released.containsKey(new WeakIdentity(original, null))) {
            throw violation("Already disposed original rejected wrapper was transferred again");
        }

        // A repeated transfer of an object still in custody returns the same Reference, so its
        // step flags are shared.
        Reference existing = outstanding.get(original);
        if (existing != null) {
            return existing;
        }

        Reference reference = new Reference(original);
        outstanding.put(original, reference);
        return reference;
    }

    synchronized Throwable firstFailure() {
        return firstFailure;
    }

    synchronized Snapshot snapshot() {

        // Purges collected history as a side step; the snapshot reports only the outstanding
        // count, the counters and whether any failure was recorded.
        removeCollectedHistory();

        return new Snapshot(
                outstanding.size(),
                closeClaims,
                closeReturns,
                disposeClaims,
                disposeReturns,
                firstFailure != null
        );
    }

    /**
     * Called only under the ledger monitor. Example: failures A, B, B leave A first with B
     * suppressed once; passing A again changes nothing.
     */
    private void failed(Throwable failure) {

        if (firstFailure == null) {
            firstFailure = failure;
        } else if (firstFailure != failure) {

            Throwable[] suppressed = firstFailure.getSuppressed();
            for (Throwable value : suppressed) {
                if (value == failure) {
                    return;
                }
            }

            firstFailure.addSuppressed(failure);
        }
    }

    /**
     * Records the violation before returning it, so it is kept even if the caller's throw is later
     * caught.
     */
    private IllegalStateException violation(String message) {

        IllegalStateException failure = new IllegalStateException(message);
        failed(failure);
        return failure;
    }

    private void removeCollectedHistory() {

        java.lang.ref.Reference<? extends Object> collection;

        // HashMap.remove finds the enqueued key by its stored hash and by reference identity,
        // since equals on a cleared WeakIdentity is false against any other key.
        while ((collection = collected.poll()) != null) {
            released.remove(collection);
        }
    }

    /**
     * Custody handle for one object; its flags only move forward, and every method locks the
     * ledger rather than this handle.
     */
    final class Reference {

        /**
         * Nulled on disposal, so this Reference, kept as a value in released, does not strongly
         * reach the object and keep its weak key from clearing.
         */
        private Object original;

        private boolean dispatchClaimed;

        private boolean closeAttempted;

        private boolean closeReturned;

        /**
         * A recorded close failure blocks both a later close return and any dispose claim, so the
         * object stays outstanding.
         */
        private Throwable closeFailure;

        private boolean disposeAttempted;

        private boolean disposeReturned;

        private Throwable disposeFailure;

        private Reference(Object original) {
            this.original = original;
        }

        /**
         * Returns true only to the first caller; later calls get false rather than a violation, as
         * long as the object is still outstanding.
         */
        boolean claimDispatch() {

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                if (dispatchClaimed) {
                    return false;
                }

                dispatchClaimed = true;
                return true;
            }
        }

        void claimCloseAttempt() {

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                if (!dispatchClaimed || closeAttempted) {
                    throw violation("Original rejected channel close already claimed or not dispatched");
                }

                closeAttempted = true;
                closeClaims += 1L;
            }
        }

        void closeFailed(Throwable failure) {

            Objects.requireNonNull(failure);

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                // Each claim gets exactly one outcome: a failure after a return, a second failure,
                // or a failure with no claim is a violation.
                if (!closeAttempted || closeReturned || closeFailure != null) {
                    throw violation("Original rejected channel close failure lacks its exact claim");
                }

                closeFailure = failure;
                failed(failure);
            }
        }

        void closeReturned() {

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                if (!closeAttempted || closeReturned || closeFailure != null) {
                    throw violation("Original rejected channel close return lacks its exact normal attempt");
                }

                closeReturned = true;
                closeReturns += 1L;
            }
        }

        void claimDisposeAttempt() {

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                // Dispose needs a normal close; after a failed close this throws, and the object
                // remains in outstanding.
                if (!closeReturned || closeFailure != null || disposeAttempted) {
                    throw violation("Original rejected channel dispose lacks normal close or was already claimed");
                }

                disposeAttempted = true;
                disposeClaims += 1L;
            }
        }

        void disposeFailed(Throwable failure) {

            Objects.requireNonNull(failure);

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                if (!disposeAttempted || disposeReturned || disposeFailure != null) {
                    throw violation("Original rejected channel disposal failure lacks its exact claim");
                }

                disposeFailure = failure;
                failed(failure);
            }
        }

        void disposeReturned() {

            synchronized (WindowsRtcRejectedChannelLedger.this) {

                requireOutstanding();

                if (!disposeAttempted || disposeReturned || disposeFailure != null) {
                    throw violation("Original rejected channel disposal return lacks its exact normal attempt");
                }

                // The history key is registered with the queue so that collection later drives its
                // removal. It is built before original is cleared because it needs the live
                // object. Example: after transfer, dispatch, close claim and return, dispose claim
                // and this call, snapshot shows outstanding 0 and each counter at 1.
                released.put(new WeakIdentity(original, collected), this);
                disposeReturned = true;
                disposeReturns += 1L;
                outstanding.remove(original);
                original = null;
            }
        }

        /**
         * False after disposal, since original is then null, and false for any other object,
         * including an equal one.
         */
        boolean holdsExact(Object candidate) {

            synchronized (WindowsRtcRejectedChannelLedger.this) {
                return original == candidate
                        && candidate != null
                        && outstanding.get(candidate) == this;
            }
        }

        /**
         * Failures reported after the object left custody are dropped instead of raising a
         * violation.
         */
        void failedWhileHeld(Throwable failure) {

            Objects.requireNonNull(failure);

            synchronized (WindowsRtcRejectedChannelLedger.this) {
                if (original != null && outstanding.get(original) == this) {
                    failed(failure);
                }
            }
        }

        /**
         * Guards every step; after disposeReturned, original is null, so any further call on this
         * Reference throws.
         */
        private void requireOutstanding() {
            if (original == null || disposeReturned || outstanding.get(original) != this) {
                throw violation("Exact original rejected channel custody is unavailable");
            }
        }
    }

    record Snapshot(
            int outstanding,
            long closeClaims,
            long closeReturns,
            long disposeClaims,
            long disposeReturns,
            boolean failed
    ) {
    }

    private static final class WeakIdentity extends WeakReference<Object> {

        /**
         * Captured at construction, because once the referent is cleared its identity hash cannot
         * be recomputed, and HashMap removal needs the same hash.
         */
        private final int originalHash;

        WeakIdentity(Object value, ReferenceQueue<Object> collected) {
            super(value, collected);
            originalHash = System.identityHashCode(value);
        }

        @Override
        public int hashCode() {
            return originalHash;
        }

        @Override
        public boolean equals(Object other) {

            if (other == this) {
                return true;
            }

            if (!(other instanceof WeakIdentity)) {
                return false;
            }

            Object own = get();
            Object candidate = ((WeakIdentity) other).get();

            // Two keys are equal only while both referents are alive and identical; a cleared key
            // equals nothing but itself.
            return own != null && own == candidate;
        }
    }
}
