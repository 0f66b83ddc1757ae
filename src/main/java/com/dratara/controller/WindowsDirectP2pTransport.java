/*
 * Wraps a DirectP2pSession and offers three ways to open it: a direct session over a STUN-gathered
 * socket that falls back to a relay when NAT traversal fails, a relay-only session, and a session
 * over an already established record transport. Control text and file payloads are copied and
 * queued on separate BoundedSendExecutor lanes, frame acks use a third lane and are coalesced, and
 * video is sent on the caller's thread. Incoming messages reach the Listener through the inner
 * DirectListener, which drops them after close and decodes control payloads as strict UTF-8. A
 * single cleanup, guarded by the closed flag, releases the session, gatherer and lanes, and
 * observeOriginalSendLanes59 may only run after that cleanup.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.RelayOpener;
import com.dratara.p2p.StunCandidateGatherer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class WindowsDirectP2pTransport implements AutoCloseable {
    /**
     * Only onText and onClosed must be implemented; status, video, audio and file callbacks
     * default to doing nothing.
     */
    interface Listener {

        default void onStatus(DirectP2pSession.Status status) {

        }

        void onText(String text);


        default void onVideo(byte[] jpeg) {

        }

        default void onAudio(byte[] payload) {

        }

        default void onFile(byte[] payload) {

        }

        void onClosed(String reason);

    }

    private final StunCandidateGatherer gatherer;

    private final Listener listener;
    /**
     * Flips to true exactly once, in cleanup; after that, sends fail, incoming messages are
     * dropped and observeOriginalSendLanes59 becomes allowed.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final BoundedSendExecutor reliableSender;
    private final BoundedSendExecutor frameAckSender;
    private final BoundedSendExecutor fileSender;
    /**
     * Set by cleanup from each lane's requestOriginalShutdown59 and read by
     * observeOriginalSendLanes59, which refuses to proceed while any of them is still null;
     * volatile because the two may run on different threads.
     */
    private volatile BoundedSendExecutor.ShutdownCall59 originalReliableShutdown59;
    private volatile BoundedSendExecutor.ShutdownCall59 originalFrameAckShutdown59;
    private volatile BoundedSendExecutor.ShutdownCall59 originalFileShutdown59;
    /**
     * frameAckPending is true while a frame-ack job is queued or running, and frameAckRequested
     * records that an ack was asked for since the last one was sent.
     */
    private final AtomicBoolean frameAckPending = new AtomicBoolean();
    private final AtomicBoolean frameAckRequested = new AtomicBoolean();
    /**
     * Lets only one file transfer be active between beginFileTransfer and endFileTransfer.
     */
    private final AtomicBoolean fileTransferActive = new AtomicBoolean();

    /**
     * Assigned by the factory on the calling thread and read by lane workers and session
     * callbacks, hence volatile.
     */
    private volatile DirectP2pSession session;
    private volatile boolean relayed;

    private WindowsDirectP2pTransport(StunCandidateGatherer gatherer, Listener listener) {
        this(gatherer, listener, false);

    }

    private WindowsDirectP2pTransport(StunCandidateGatherer gatherer,
                                      Listener listener,
                                      boolean establishedRoute) {
        // The established and relay routes pass null with establishedRoute true, so gatherer stays
        // null there and cleanup skips closing it.
        this.gatherer = establishedRoute ? null : Objects.requireNonNull(gatherer, "gatherer");
        this.listener = Objects.requireNonNull(listener, "listener");
        // Separate lanes keep control text, frame acks and file chunks from queuing behind one
        // another.
        reliableSender = new BoundedSendExecutor(this, "front-support-p2p-reliable-send", 64);
        frameAckSender = new BoundedSendExecutor(this, "front-support-frame-ack", 1);
        fileSender = new BoundedSendExecutor(this, "front-support-file-send", 4);

    }

    static WindowsDirectP2pTransport connectEstablished(
            EstablishedPeerPacketTransport records,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair ephemeral,
            String peerEphemeralPublicKey,
            int connectTimeoutMillis,
            int maxDatagramBytes,
            Listener listener) throws IOException {
        Objects.requireNonNull(records, "records");
        WindowsDirectP2pTransport transport =
                new WindowsDirectP2pTransport(null, listener, true);
        try {
            transport.session = DirectP2pSession.connectEstablished(
                    records,
                    role,
                    sessionId,
                    punchToken,
                    ephemeral,
                    peerEphemeralPublicKey,
                    connectTimeoutMillis,
                    maxDatagramBytes,
                    transport.new DirectListener());
            // A close that arrives during connection is ignored by DirectListener.onClosed because
            // session is still null, so the connected state is checked here and turned into an
            // IOException.
            if (!transport.session.isConnected()) {
                throw new IOException("Record route closed during connection");

            }
            return transport;
        } catch (IOException | RuntimeException e) {
            // On failure the caller's records transport is closed here, and cleanup(false) marks
            // the transport closed and shuts the lanes without calling close on the session.
            records.close();
            transport.cleanup(false);
            throw e;

        }
    }

    static WindowsDirectP2pTransport connectBrowserRelay(
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair ephemeral,
            String peerEphemeralPublicKey,
            int maxDatagramBytes,
            Listener listener,
            RelayOpener relayOpener) throws IOException {
        Objects.requireNonNull(relayOpener, "relay");
        WindowsDirectP2pTransport transport =
                new WindowsDirectP2pTransport(null, listener, true);
        PeerPacketTransport relay = null;
        try {
            relay = relayOpener.open();
            transport.relayed = true;
            transport.session = DirectP2pSession.connectRelay(
                    relay,
                    role,
                    sessionId,
                    punchToken,
                    ephemeral,
                    peerEphemeralPublicKey,
                    15_000,
                    maxDatagramBytes,
                    transport.new DirectListener());
            if (!transport.session.isConnected()) {
                throw new IOException("Relay closed during connection");

            }
            return transport;
        } catch (Exception e) {
            if (relay != null) {
                relay.close();

            }
            transport.cleanup(false);
            if (e instanceof IOException ioException) {
                throw ioException;

            }
            if (e instanceof RuntimeException runtimeException) {
                throw runtimeException;

            }
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();

            }
            throw new IOException("Browser relay connection failed", e);

        }
    }

    static WindowsDirectP2pTransport connect(StunCandidateGatherer gatherer,
                                             DirectP2pSession.Role role,
                                             String sessionId,
                                             String punchToken,
                                             KeyPair ephemeral,
                                             String peerEphemeralPublicKey,
                                             List<P2pCandidate> candidates,
                                             int connectTimeoutMillis,
                                             int maxDatagramBytes,
                                             Listener listener) throws IOException {
        return connect(
                gatherer,
                role,
                sessionId,
                punchToken,
                ephemeral,
                peerEphemeralPublicKey,
                candidates,
                connectTimeoutMillis,
                maxDatagramBytes,
                listener,
                null);

    }

    /**
     * Tries the direct route first. Only NatTraversalFailedException triggers the relay, and only
     * when relayOpener is non-null; any other failure goes straight to the outer catch.
     */
    static WindowsDirectP2pTransport connect(StunCandidateGatherer gatherer,
                                             DirectP2pSession.Role role,
                                             String sessionId,
                                             String punchToken,
                                             KeyPair ephemeral,
                                             String peerEphemeralPublicKey,
                                             List<P2pCandidate> candidates,
                                             int connectTimeoutMillis,
                                             int maxDatagramBytes,
                                             Listener listener,
                                             RelayOpener relayOpener) throws IOException {
        WindowsDirectP2pTransport transport =
                new WindowsDirectP2pTransport(gatherer, listener);
        try {
            try {
                transport.session = DirectP2pSession.connect(
                        gatherer.socket(),
                        role,
                        sessionId,
                        punchToken,
                        ephemeral,
                        peerEphemeralPublicKey,
                        candidates,
                        connectTimeoutMillis,
                        maxDatagramBytes,
                        transport.new DirectListener());
            } catch (DirectP2pSession.NatTraversalFailedException direct) {
                if (relayOpener == null) {
                    throw direct;

                }
                PeerPacketTransport relay = null;
                try {
                    relay = relayOpener.open();
                    transport.relayed = true;
                    transport.session = DirectP2pSession.connectRelay(
                            relay,
                            role,
                            sessionId,
                            punchToken,
                            ephemeral,
                            peerEphemeralPublicKey,
                            15_000,
                            maxDatagramBytes,
                            transport.new DirectListener());
                    if (!transport.session.isConnected()) {
                        throw new IOException("Relay closed during connection");

                    }
                } catch (Exception relayFailure) {
                    // Every relay failure, including a RuntimeException, is wrapped as "Relay
                    // fallback failed"; the interrupt flag is restored first, and the relay is
                    // closed if it was opened.
                    if (relayFailure instanceof InterruptedException) {
                        Thread.currentThread().interrupt();

                    }
                    if (relay != null) {
                        relay.close();

                    }
                    throw new IOException("Relay fallback failed", relayFailure);

                }
            }
            // Applies to both the direct and the relay session, since either may have closed
            // before this check.
            if (!transport.session.isConnected()) {
                throw new IOException("Transport closed during connection");

            }
            return transport;
        } catch (IOException | RuntimeException e) {
            // The relay, if opened, was already closed in the inner catch; cleanup(false) closes
            // the gatherer and shuts the lanes.
            transport.cleanup(false);
            throw e;

        }
    }

    /**
     * True only when close has not run, a session is assigned and that session reports itself
     * connected.
     */
    boolean isConnected() {
        DirectP2pSession current = session;
        return !closed.get() && current != null && current.isConnected();

    }

    boolean isRelayed() {
        return relayed;

    }

    CompletableFuture<Void> sendText(String text) {
        Objects.requireNonNull(text, "message");
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        // Only this exact string takes the coalescing path. Any other text, even a frame_ack with
        // extra spaces, goes to the reliable control lane and is subject to the 65536-byte limit.
        if ("{\"type\":\"frame_ack\"}".equals(text)) {

            if (closed.get()) {
                return CompletableFuture.failedFuture(new IOException("Direct session is closed"));

            }
            // The request is recorded before scheduling, so a job that is already running sees it
            // either in its loop or in its finally block.
            frameAckRequested.set(true);
            return scheduleFrameAck(payload);

        }
        return sendReliable(DirectP2pSession.Channel.CONTROL, payload);

    }

    /**
     * A supplier that throws or returns false gives a failed future instead of an exception. A
     * true answer sends the text on the control lane, and the supplier is passed along with it to
     * the session's send.
     */
    CompletableFuture<Void> sendText(String text, BooleanSupplier authorized) {
        Objects.requireNonNull(text, "message");
        Objects.requireNonNull(authorized, "authorized");
        boolean stillAuthorized;
        try {
            stillAuthorized = authorized.getAsBoolean();
        } catch (RuntimeException unavailable) {
            return CompletableFuture.failedFuture(new IOException(
                    "Original control authorization unavailable",
                    unavailable));

        }
        if (!stillAuthorized) {
            return CompletableFuture.failedFuture(new IOException(
                    "Original control authorization ended"));

        }
        return sendReliable(DirectP2pSession.Channel.CONTROL,
                text.getBytes(StandardCharsets.UTF_8),
                authorized);

    }

    // Coalesces repeated frame acks so at most one send is queued at a time.
    private CompletableFuture<Void> scheduleFrameAck(byte[] payload) {
        // Example: three acks in a row. The first sets pending and queues a job. The second and
        // third only set requested and return completed futures. The job's loop sends once for
        // each time requested was found set, so the three acks may become one or two sends.
        if (!frameAckPending.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);

        }
        return frameAckSender.send(() -> {
            try {
                while (!closed.get() && frameAckRequested.getAndSet(false)) {
                    requireSession().send(
                            DirectP2pSession.Channel.CONTROL,
                            payload,
                            true);

                }
            } finally {
                // Pending is cleared before requested is checked again. An ack recorded between
                // the loop's exit and this line is therefore either rescheduled here or scheduled
                // by its own caller's compareAndSet.
                frameAckPending.set(false);
                if (!closed.get() && frameAckRequested.get()) {
                    scheduleFrameAck(payload);

                }
            }
        }).whenComplete((ignored, error) -> {
            if (error != null) {
                frameAckPending.set(false);

            }
        });

    }

    /**
     * Sends on the caller's thread and throws IOException at once when not connected. The third
     * argument is false, where the reliable paths pass true.
     */
    void sendVideo(byte[] jpegFrame) throws IOException {
        sendVideo(jpegFrame, () -> true);

    }

    void sendVideo(byte[] jpegFrame, BooleanSupplier authorized) throws IOException {
        requireSession().send(
                DirectP2pSession.Channel.VIDEO,
                Objects.requireNonNull(jpegFrame, "jpeg"),
                false,
                authorized);

    }

    CompletableFuture<Void> sendFileMessage(byte[] payload) {
        return sendFileMessage(payload, () -> true);

    }

    CompletableFuture<Void> sendFileMessage(byte[] payload, BooleanSupplier authorized) {
        return sendReliable(
                DirectP2pSession.Channel.FILE,
                Objects.requireNonNull(payload, "payload"),
                Objects.requireNonNull(authorized, "authorized"));

    }

    /**
     * Succeeds only while connected and no other transfer is active; each success must be followed
     * by endFileTransfer, or later transfers are refused.
     */
    boolean beginFileTransfer() {

        return isConnected() && fileTransferActive.compareAndSet(false, true);

    }

    void endFileTransfer() {
        fileTransferActive.set(false);

    }

    private CompletableFuture<Void> sendReliable(DirectP2pSession.Channel channel,
                                                 byte[] payload) {
        return sendReliable(channel, payload, () -> true);

    }

    private CompletableFuture<Void> sendReliable(DirectP2pSession.Channel channel,
                                                 byte[] payload,
                                                 BooleanSupplier authorized) {

        if (closed.get()) {
            return CompletableFuture.failedFuture(new IOException("Direct session is closed"));

        }
        // File payloads are capped at 32832 bytes and control at 65536. For example, a 40000-byte
        // file payload fails here while 40000 bytes of control text are queued.
        int limit = channel == DirectP2pSession.Channel.FILE
                ? 32832
                : 65536;
        if (payload.length > limit) {
            return CompletableFuture.failedFuture(new IOException("Direct message is too large"));

        }
        // The copy lets the caller reuse its array as soon as this returns, while the queued job
        // still sends the bytes as they were.
        byte[] copy = payload.clone();
        return (channel == DirectP2pSession.Channel.FILE ? fileSender : reliableSender)
                .send(() -> requireSession().send(channel, copy, true, authorized));

    }

    private DirectP2pSession requireSession() throws IOException {
        DirectP2pSession current = session;
        if (closed.get() || current == null || !current.isConnected()) {
            throw new IOException("Direct session is not connected");

        }
        return current;
    }

    @Override
    public void close() {
        cleanup(true);

    }

    /**
     * Only the first caller gets past the compareAndSet. Each step is handed to
     * DirectConnectionCleanup.run, and the session itself is closed only through close(), not
     * after failed connects or a reported session closure.
     */
    private void cleanup(boolean closeSession) {

        if (!closed.compareAndSet(false, true)) {
            return;

        }
        // The session is read once so that every step works on the same instance.
        DirectP2pSession current = session;
        DirectConnectionCleanup.run(
                () -> {
                    if (closeSession && current != null) {
                        current.close();

                    }
                },
                () -> {
                    if (gatherer != null) {
                        gatherer.close();

                    }
                },
                () -> originalReliableShutdown59 =
                        reliableSender.requestOriginalShutdown59(this),
                () -> DirectConnectionCleanup.run(
                        () -> originalFrameAckShutdown59 =
                                frameAckSender.requestOriginalShutdown59(this),

                        () -> frameAckRequested.set(false),
                        () -> originalFileShutdown59 =
                                fileSender.requestOriginalShutdown59(this),
                        () -> {}));

    }

    /**
     * Allowed only after close, from a thread that neither holds this transport's monitor nor is
     * one of the three lane workers. Fails while any shutdown call is unrecorded. Observes the
     * reliable, frame-ack and file lanes in that order against one deadline, checks each result
     * against its lane and call, and returns a result bound to this transport and the calling
     * thread.
     */
    LocalSendLanesReturn59 observeOriginalSendLanes59(long deadlineNanos)
            throws IOException, InterruptedException {
        Thread caller = Thread.currentThread();
        if (!closed.get() || Thread.holdsLock(this)
                || reliableSender.isOriginalWorker59(caller)
                || frameAckSender.isOriginalWorker59(caller)
                || fileSender.isOriginalWorker59(caller)) {
            throw new IOException(
                    "Original send-lane observation requires an external caller");

        }
        BoundedSendExecutor.ShutdownCall59 reliableCall = originalReliableShutdown59;
        BoundedSendExecutor.ShutdownCall59 frameCall = originalFrameAckShutdown59;
        BoundedSendExecutor.ShutdownCall59 fileCall = originalFileShutdown59;
        if (reliableCall == null || frameCall == null || fileCall == null) {
            throw new IOException("Original transport send shutdown call remains held");
        }
        BoundedSendExecutor.LocalLaneReturn59 reliable = reliableSender
                .observeOriginalShutdown59(this, reliableCall, deadlineNanos);
        BoundedSendExecutor.LocalLaneReturn59 frame = frameAckSender
                .observeOriginalShutdown59(this, frameCall, deadlineNanos);
        BoundedSendExecutor.LocalLaneReturn59 file = fileSender
                .observeOriginalShutdown59(this, fileCall, deadlineNanos);
        if (!reliable.sameOriginal59(this, reliableSender, reliableCall)
                || !frame.sameOriginal59(this, frameAckSender, frameCall)
                || !file.sameOriginal59(this, fileSender, fileCall)) {
            throw new IOException("Original transport send-lane identity changed");
        }
        return new LocalSendLanesReturn59(this, caller, reliable, frame, file);
    }

    /**
     * Holds the three lane results with the transport and the observing thread. sameOriginal59
     * compares the transport by identity only, and toString returns fixed text with no field
     * values.
     */
    static final class LocalSendLanesReturn59 {
        private final WindowsDirectP2pTransport original;
        private final Thread originalObserver;
        private final BoundedSendExecutor.LocalLaneReturn59 reliable;
        private final BoundedSendExecutor.LocalLaneReturn59 frame;
        private final BoundedSendExecutor.LocalLaneReturn59 file;

        private LocalSendLanesReturn59(WindowsDirectP2pTransport original,
                                       Thread originalObserver,
                                       BoundedSendExecutor.LocalLaneReturn59 reliable,
                                       BoundedSendExecutor.LocalLaneReturn59 frame,
                                       BoundedSendExecutor.LocalLaneReturn59 file) {
            this.original = original;
            this.originalObserver = originalObserver;
            this.reliable = reliable;
            this.frame = frame;
            this.file = file;
        }

        boolean sameOriginal59(WindowsDirectP2pTransport object) {
            return object == original;
        }

        @Override
        public String toString() {
            return "LocalSendLanesReturn59[three-workers-only,no-source-or-reuse]";
        }
    }

    /**
     * Turns session callbacks into Listener calls for this transport.
     */
    private final class DirectListener implements DirectP2pSession.Listener {

        @Override
        public void onStatus(DirectP2pSession.Status status) {
            listener.onStatus(status);

        }

        @Override
        public void onMessage(DirectP2pSession.Channel channel, byte[] payload) {
            // Drops every message that arrives after close.
            if (closed.get()) {
                return;

            }
            if (channel == DirectP2pSession.Channel.CONTROL) {
                try {
                    // A new strict decoder is built for each message. Malformed or unmappable
                    // bytes raise CharacterCodingException and the message is dropped, instead of
                    // being delivered with replacement characters.
                    listener.onText(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(payload))
                            .toString());
                } catch (CharacterCodingException ignored) {

                }
            } else if (channel == DirectP2pSession.Channel.VIDEO) {
                // Video, file and audio payloads are handed on as received, and channels not
                // listed here are ignored.
                listener.onVideo(payload);

            } else if (channel == DirectP2pSession.Channel.FILE) {
                listener.onFile(payload);

            } else if (channel == DirectP2pSession.Channel.AUDIO) {
                listener.onAudio(payload);

            }
        }

        @Override
        public void onClosed(String reason) {
            // A closure reported while session is unassigned, during connection, is ignored here;
            // the factories detect it through isConnected.
            if (session == null) {
                return;

            }
            // Uses cleanup(false) because the session itself reported the closure.
            // Listener.onClosed still runs when cleanup returns early, and a null reason becomes
            // "closed".
            cleanup(false);
            listener.onClosed(reason == null ? "closed" : reason);

        }
    }
}
