package com.dratara.controller;

import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCPeerConnection;

import java.util.List;
import java.util.Objects;

/**
 * Tracks whether an accepted route's peer may exist and whether its teardown returned normally:
 * one claimed peer creation, then one sealed cleanup whose steps run once each, in enum order.
 * Every state change holds this ledger's monitor, including those made through Cleanup.
 */
final class WindowsRtcAcceptedCleanupLedger {
    enum Step { OBSERVER_RELEASE, CHANNEL_CLOSE, PEER_CLOSE, CHANNEL_DISPOSE }

    private PeerConnectionFactory creationFactory;
    private boolean creationClaimed;
    private boolean creationReturned;
    private boolean creationFailed;
    private RTCPeerConnection createdPeer;
    private Cleanup sealed;
    private Throwable firstFailure;

    /** Claimed once, before the SDK call, so a creation that never settles still counts. */
    synchronized void claimPeerCreation(PeerConnectionFactory factory) {
        if (factory == null || creationClaimed || sealed != null) {
            throw violation("Original peer creation was already claimed or sealed");
        }
        creationClaimed = true;
        creationFactory = factory;
    }

    /** A failed creation may have left a partial native peer, so cleanup never counts as normal. */
    synchronized void peerCreationFailed(PeerConnectionFactory factory, Throwable failure) {
        Objects.requireNonNull(failure);
        requireUnsettledCreation(factory);
        creationFailed = true;
        failed(failure);
    }

    synchronized void peerCreationReturned(PeerConnectionFactory factory, RTCPeerConnection peer) {
        requireUnsettledCreation(factory);
        if (peer == null) throw violation("Original peer creation returned no peer");
        creationReturned = true;
        createdPeer = peer;
        if (sealed != null) throw violation("Original peer creation returned after cleanup was sealed");
    }

    /**
     * Seals once. The peer must be exactly the one creation returned (null when none returned),
     * so teardown acts on the original objects and not on whatever a field holds later.
     */
    synchronized Cleanup sealCleanup(RTCDataChannel channel, RTCPeerConnection peer) {
        if (sealed != null || peer != createdPeer) {
            throw violation("Original accepted cleanup was already sealed or names another peer");
        }
        sealed = new Cleanup(channel, peer);
        return sealed;
    }

    /**
     * Normal only with no recorded failure, no unsettled or failed peer creation, and, when a peer
     * was created, a sealed cleanup whose four steps all returned.
     */
    synchronized Snapshot snapshot() {
        boolean normal = firstFailure == null && !creationFailed && creationClaimed == creationReturned
                && (sealed == null ? createdPeer == null : sealed.returned == Step.values().length);
        return new Snapshot(normal);
    }

    record Snapshot(boolean cleanupReturnedNormally) {
    }

    private void requireUnsettledCreation(PeerConnectionFactory factory) {
        if (!creationClaimed || factory != creationFactory || creationReturned || creationFailed) {
            throw violation("Original peer creation result lacks its exact claim");
        }
    }

    /** Keeps the first failure; later distinct ones are attached once as suppressed. */
    private void failed(Throwable failure) {
        if (firstFailure == null) firstFailure = failure;
        else if (firstFailure != failure && !List.of(firstFailure.getSuppressed()).contains(failure)) {
            firstFailure.addSuppressed(failure);
        }
    }

    /** Recorded before it is returned, so it counts even if the caller's throw is caught. */
    private IllegalStateException violation(String message) {
        IllegalStateException failure = new IllegalStateException(message);
        failed(failure);
        return failure;
    }

    /**
     * Steps are claimed in enum order, each once, and every claim is settled by exactly one return
     * or failure. A failed step does not stop later claims: teardown still runs every step.
     */
    final class Cleanup {
        private final RTCDataChannel channel;
        private final RTCPeerConnection peer;
        private int claimed;
        private int settled;
        private int returned;

        private Cleanup(RTCDataChannel channel, RTCPeerConnection peer) {
            this.channel = channel;
            this.peer = peer;
        }

        void claim(Step step) {
            synchronized (WindowsRtcAcceptedCleanupLedger.this) {
                if (step == null || step.ordinal() != claimed || settled != claimed) {
                    throw violation("Original accepted cleanup step is out of order");
                }
                claimed++;
            }
        }

        void returned(Step step) {
            synchronized (WindowsRtcAcceptedCleanupLedger.this) {
                requireClaimed(step);
                settled++;
                returned++;
            }
        }

        void failed(Step step, Throwable failure) {
            Objects.requireNonNull(failure);
            synchronized (WindowsRtcAcceptedCleanupLedger.this) {
                requireClaimed(step);
                settled++;
                WindowsRtcAcceptedCleanupLedger.this.failed(failure);
            }
        }

        Object originalChannel() {
            return channel;
        }

        Object originalPeer() {
            return peer;
        }

        private void requireClaimed(Step step) {
            if (step == null || step.ordinal() != claimed - 1 || settled != claimed - 1) {
                throw violation("Original accepted cleanup result lacks its exact claim");
            }
        }
    }
}
