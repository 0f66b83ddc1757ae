package com.dratara.controller;

import com.dratara.p2p.DirectFileTransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * One upload of one local file over a session's transport, reported as numbered snapshots. The
 * send runs on its own worker thread through {@link P2pFileTransfer#send}; the receiver's
 * p2p_file_result, which arrives on the session's control channel, is handed in through
 * {@link #acceptResult}. State is guarded by this object's monitor and the listener is called after
 * the lock is released, from whichever thread made the change; sequence numbers order them. The
 * session owner binds the page to the exactSession and transferId of {@link #snapshot} before
 * {@link #start}, so the page accepts the first snapshot published.
 */
final class FileTransferOperation {
    enum Phase { READY, PREPARING, SENDING, AWAITING_RECEIPT, SAVED, FAILED, CANCELLED, UNCONFIRMED }

    /**
     * exactSession is the transport the upload runs on, compared by reference. totalBytes is
     * negative while unknown. workerRunning stays true after a terminal phase until the send thread
     * has returned.
     */
    record Snapshot(Object exactSession, String transferId, long sequence, Phase phase, boolean terminal,
                    long totalBytes, long sentBytes, boolean workerRunning) {}

    private final WindowsDirectP2pTransport transport;
    private final Path source;
    private final Consumer<Snapshot> listener;
    private final String transferId = DirectFileTransfer.newTransferId();
    private final TransferUiState receipt = new TransferUiState();
    private Snapshot current;
    private Thread worker;

    /** Nothing is sent before {@link #start}; the first snapshot is READY with sequence 0. */
    FileTransferOperation(WindowsDirectP2pTransport transport, Path source, Consumer<Snapshot> listener) {
        this.transport = Objects.requireNonNull(transport);
        this.source = Objects.requireNonNull(source);
        this.listener = Objects.requireNonNull(listener);
        current = new Snapshot(transport, transferId, 0L, Phase.READY, false, -1L, 0L, false);
    }

    synchronized Snapshot snapshot() {
        return current;
    }

    /** Starts the send thread once; ignored after the first call or a terminal phase. */
    void start() {
        Snapshot preparing;
        synchronized (this) {
            if (worker != null || current.terminal()) {
                return;
            }
            receipt.begin(transport, transferId);
            worker = new Thread(this::run, "front-support-file-upload");
            worker.setDaemon(true);
            preparing = update(Phase.PREPARING, -1L, 0L, true);
        }
        listener.accept(preparing);
        worker.start();
    }

    /**
     * Cancels locally: a running send is interrupted (once its offer is out, P2pFileTransfer sends
     * Cancel) and a later receipt is ignored. A file the remote side already saved stays there.
     */
    void cancel() {
        publish(end(Phase.CANCELLED));
    }

    /**
     * Takes a control message from the session. Returns true only for this upload's
     * p2p_file_result, which ends it as SAVED or FAILED unless it has already ended.
     */
    boolean acceptResult(String text) {
        TransferUiState.Result result = receipt.acceptResultReceipt(transport, text);
        if (result == null) {
            return false;
        }
        publish(end(result.accepted() ? Phase.SAVED : Phase.FAILED));
        return true;
    }

    /**
     * The session ended: an upload waiting for its receipt becomes UNCONFIRMED, any other unfinished
     * one FAILED, and a send still running is stopped.
     */
    void sessionEnded() {
        Snapshot ended;
        synchronized (this) {
            ended = end(current.phase() == Phase.AWAITING_RECEIPT ? Phase.UNCONFIRMED : Phase.FAILED);
        }
        publish(ended);
    }

    private void run() {
        try {
            long total = Files.size(source);
            Snapshot prepared = change(Phase.PREPARING, total, 0L);
            if (prepared == null) {
                // Ended before this thread ran, so its interrupt was missed.
                return;
            }
            publish(prepared);
            P2pFileTransfer.send(source, transport, (sent, size) -> publish(change(Phase.SENDING, size, sent)),
                transferId);
            publish(change(Phase.AWAITING_RECEIPT, total, total));
        } catch (IOException | RuntimeException failure) {
            publish(end(Phase.FAILED));
        } finally {
            Snapshot stopped;
            synchronized (this) {
                stopped = update(current.phase(), current.totalBytes(), current.sentBytes(), false);
            }
            listener.accept(stopped);
        }
    }

    /** A step of the running send; null (nothing to publish) once the upload has ended. */
    private synchronized Snapshot change(Phase phase, long total, long sent) {
        return current.terminal() ? null : update(phase, total, sent, true);
    }

    /**
     * Ends the upload in the given phase; null when it had already ended. The receipt is no longer
     * awaited, and a send still running is interrupted unless the receipt said SAVED.
     */
    private synchronized Snapshot end(Phase phase) {
        if (current.terminal()) {
            return null;
        }
        receipt.clear();
        if (worker != null && phase != Phase.SAVED) {
            worker.interrupt();
        }
        return update(phase, current.totalBytes(), current.sentBytes(), current.workerRunning());
    }

    /** Callers hold the monitor. Every change gets the next sequence number. */
    private Snapshot update(Phase phase, long total, long sent, boolean running) {
        boolean terminal = phase == Phase.SAVED || phase == Phase.FAILED || phase == Phase.CANCELLED
            || phase == Phase.UNCONFIRMED;
        current = new Snapshot(transport, transferId, current.sequence() + 1L, phase, terminal, total, sent, running);
        return current;
    }

    /** Called after the lock is released. */
    private void publish(Snapshot snapshot) {
        if (snapshot != null) {
            listener.accept(snapshot);
        }
    }
}
