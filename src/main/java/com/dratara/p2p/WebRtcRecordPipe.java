package com.dratara.p2p;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Whole DirectP2pSession records over one admitted, unreliable WebRTC data channel. Records flow
 * only after {@link #admitOpen} and while the owner's {@code current} holds; every record comes
 * from, and must go to, one fixed synthetic peer address. A pipe built with an original scope tells
 * a normal withdrawal (closed with no failure recorded) apart from a fault.
 */
public final class WebRtcRecordPipe implements EstablishedPeerPacketTransport {
    /** Hands one record to the data channel; returns once the channel took it. */
    @FunctionalInterface
    public interface Sender {
        void send(byte[] record) throws IOException;
    }

    /** The normal withdrawal of one scoped pipe; only that pipe recognises it. */
    public static final class OriginalWithdrawn59 extends IOException {
        private final WebRtcRecordPipe pipe;

        private OriginalWithdrawn59(WebRtcRecordPipe pipe) {
            super("Original WebRTC record route is withdrawn");
            this.pipe = pipe;
        }
    }

    static final int MAX_RECORD_BYTES = 1464;
    /** Records waiting beyond this are dropped, as a full datagram socket buffer would drop them. */
    private static final int MAX_QUEUED_RECORDS = 256;
    /** TEST-NET-1 (RFC 5737): a resolved address that never leaves this pipe. */
    private static final InetSocketAddress PEER = new InetSocketAddress("192.0.2.1", 9);

    private final BooleanSupplier current;
    private final Sender sender;
    private final Runnable retire;
    private final Object originalScope;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
    /** Guards the queue, selectedPairId's single assignment and the read waits. */
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
    private volatile String selectedPairId;
    private volatile int readTimeoutMillis;

    public WebRtcRecordPipe(BooleanSupplier current, Sender sender, Runnable retire) {
        this(current, sender, retire, null);
    }

    /** {@code originalScope} null gives a pipe without withdrawal scope. */
    public WebRtcRecordPipe(BooleanSupplier current, Sender sender, Runnable retire, Object originalScope) {
        this.current = Objects.requireNonNull(current);
        this.sender = Objects.requireNonNull(sender);
        this.retire = Objects.requireNonNull(retire);
        this.originalScope = originalScope;
    }

    /** Admits the verified selected pair, once; records are carried only from then on. */
    public void admitOpen(String selectedPairId) throws IOException {
        requireOpen();
        if (selectedPairId == null || selectedPairId.isEmpty()) throw new IOException("WebRTC selected pair is required");
        synchronized (incoming) {
            if (this.selectedPairId != null) throw new IOException("WebRTC record route was already admitted");
            this.selectedPairId = selectedPairId;
        }
    }

    /**
     * Queues one record from the channel. Records before admission or after close are dropped; a text
     * message, an empty one or one over 1464 bytes is recorded as the first failure and closes the pipe.
     */
    public void received(ByteBuffer data, boolean binary) {
        if (closed.get() || selectedPairId == null) return;
        if (data == null || !binary || !data.hasRemaining() || data.remaining() > MAX_RECORD_BYTES) {
            recordOriginalFailure59(new IOException("Invalid WebRTC record"));
            close();
            return;
        }
        byte[] record = new byte[data.remaining()];
        data.duplicate().get(record);
        synchronized (incoming) {
            if (incoming.size() < MAX_QUEUED_RECORDS) {
                incoming.addLast(record);
                incoming.notifyAll();
            }
        }
    }

    @Override
    public void send(byte[] packet, InetSocketAddress destination) throws IOException {
        requireOpen();
        if (selectedPairId == null) throw new IOException("WebRTC record route is not admitted");
        if (!PEER.equals(destination)) throw new IOException("WebRTC record peer mismatch");
        if (packet == null || packet.length == 0 || packet.length > MAX_RECORD_BYTES) {
            throw new IOException("WebRTC record exceeds limit");
        }
        sender.send(packet.clone());
    }

    /**
     * Returns the next record from the fixed peer. A record longer than {@code maxBytes} is dropped,
     * as a datagram would be. Throws SocketTimeoutException when the read timeout passes first (0
     * waits without limit), and this pipe's withdrawal or an IOException once it is closed.
     */
    @Override
    public Received receive(int maxBytes) throws IOException {
        int timeout = readTimeoutMillis;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        while (true) {
            // The owner's check runs outside the lock: it may close the pipe, which runs retire.
            requireOpen();
            synchronized (incoming) {
                byte[] record = incoming.pollFirst();
                if (record != null) {
                    if (record.length <= maxBytes) return new Received(record, PEER);
                    continue;
                }
                if (closed.get()) continue;
                long remaining = timeout == 0 ? Long.MAX_VALUE : deadline - System.nanoTime();
                if (remaining <= 0) throw new SocketTimeoutException("WebRTC record read timed out");
                try {
                    TimeUnit.NANOSECONDS.timedWait(incoming, remaining);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("WebRTC record read interrupted");
                }
            }
        }
    }

    @Override
    public void setReadTimeout(int millis) {
        if (millis < 0) throw new IllegalArgumentException("Negative read timeout");
        readTimeoutMillis = millis;
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public boolean isEstablished() {
        return !closed.get() && selectedPairId != null;
    }

    @Override
    public InetSocketAddress recordPeer() {
        return PEER;
    }

    /** Closes once: wakes readers, drops queued records and runs the owner's retire hook. */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        synchronized (incoming) {
            incoming.clear();
            incoming.notifyAll();
        }
        retire.run();
    }

    /** Throws this pipe's withdrawal when its scoped route ended normally; otherwise returns. */
    public void requireOriginalNotWithdrawn59() throws OriginalWithdrawn59 {
        if (isOriginalNormalWithdrawal59(originalScope)) throw new OriginalWithdrawn59(this);
    }

    public boolean isOriginalWithdrawal59(Throwable failure) {
        return isOriginalWithdrawal59(originalScope, failure);
    }

    /** True only for a withdrawal this pipe raised, while its withdrawal in {@code scope} is normal. */
    public boolean isOriginalWithdrawal59(Object scope, Throwable failure) {
        return failure instanceof OriginalWithdrawn59 withdrawn && withdrawn.pipe == this
                && isOriginalNormalWithdrawal59(scope);
    }

    /** True when this scoped pipe is closed and no failure was recorded. */
    public boolean isOriginalNormalWithdrawal59(Object scope) {
        return originalScope != null && scope == originalScope && closed.get() && firstFailure.get() == null;
    }

    /** The first failure recorded, or null; only the pipe's own scope may ask. */
    public Throwable originalFirstFailure59(Object scope) {
        if (originalScope == null || scope != originalScope) {
            throw new IllegalArgumentException("Wrong original WebRTC record scope");
        }
        return firstFailure.get();
    }

    /** Records a failure unless one was recorded before; the first one is kept. */
    public void recordOriginalFailure59(Throwable failure) {
        if (failure != null) firstFailure.compareAndSet(null, failure);
    }

    public boolean hasOriginalWithdrawalScope59() {
        return originalScope != null;
    }

    /** Closes a pipe that is closed or whose owner is no longer current, then throws. */
    private void requireOpen() throws IOException {
        if (!closed.get() && current.getAsBoolean()) return;
        close();
        requireOriginalNotWithdrawn59();
        throw new IOException("WebRTC record route is closed");
    }
}
