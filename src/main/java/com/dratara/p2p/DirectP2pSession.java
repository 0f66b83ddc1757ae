/*
 * Runs one encrypted datagram session between a controller and a host over a packet transport,
 * which may be a UDP socket, a relay, or an already established record route. A connect entry
 * validates its arguments, derives per-direction AES-GCM keys and starts a receiver thread. It
 * then probes every candidate until one of its own probes is acknowledged; that endpoint becomes
 * the peer, and keepalive and watchdog threads start. send fragments and encrypts a message and,
 * if it is reliable, retries until acknowledged, while the receiver authenticates, replay-checks,
 * reassembles and delivers. shutdown runs once and records each thread's lifecycle for
 * observeOriginalJavaThreadsReturned63.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Datagram session for media, clipboard, file, and control records.
 * Probes are authenticated with a 256-bit punch token; every other record is
 * encrypted with keys derived from an ephemeral P-256 ECDH exchange plus that token.
 * The active peer address follows the newest authenticated record.
 */
public final class DirectP2pSession implements AutoCloseable {
    /**
     * Codes 1 and 2 go in the role byte of every probe and record header. A receiver accepts only
     * packets carrying role.peer().code(), so a packet reflected back to its own sender, whose
     * role byte equals the receiver's own role, is dropped. fromCode throws for any other code.
     */
    public enum Role { CONTROLLER(1), HOST(2); private final int code; Role(int code) { this.code = code; } int code() { return code; } Role peer() { return this == CONTROLLER ? HOST : CONTROLLER; } static Role fromCode(int code) { return switch (code) { case 1 -> CONTROLLER; case 2 -> HOST; default -> throw new IllegalArgumentException("Unknown P2P role"); }; } }
    /**
     * The code sits in the low four bits of the header flags byte, so codes must stay within 0–15.
     * maxMessageBytes bounds both what send accepts and how many bytes one reassembly may collect,
     * e.g. 4 MiB for VIDEO and 64 KiB for CONTROL and AUDIO.
     */
    public enum Channel {
        CONTROL(1, 64 * 1024), VIDEO(2, 4 * 1024 * 1024), FILE(3, 1 * 1024 * 1024),
        CLIPBOARD(4, 1 * 1024 * 1024), AUDIO(5, 64 * 1024);
        private final int code; private final int maxMessageBytes; Channel(int code, int maxMessageBytes) { this.code=code; this.maxMessageBytes=maxMessageBytes; }
        /**
         * Linear scan over the constants; receiveEncrypted catches the exception and drops the
         * packet.
         */
        static Channel fromCode(int code) { for (Channel c : values()) if (c.code == code) return c; throw new IllegalArgumentException("Unknown P2P channel"); }
    }
    /**
     * connectRoute reports ATTEMPTING_DIRECT or ATTEMPTING_RELAY first. Success then yields
     * DIRECT_P2P_CONNECTED or RELAY_CONNECTED, while a timed-out direct, non-established attempt
     * yields NAT_TRAVERSAL_FAILED followed by RELAY_REQUIRED.
     */
    public enum Status { SIGNALING_CONNECTED, REMOTE_DEVICE_ONLINE, ATTEMPTING_DIRECT, DIRECT_P2P_CONNECTED,
        NAT_TRAVERSAL_FAILED, RELAY_REQUIRED, ATTEMPTING_RELAY, RELAY_CONNECTED }
    /**
     * onStatus runs on the thread calling connect and onMessage on the receiver thread once per
     * fully reassembled message. onClosed runs on whichever thread performs shutdown, which may be
     * the receiver or watchdog. A RuntimeException from onMessage is rethrown and then discarded
     * by the receive loop, which keeps running.
     */
    public interface Listener { default void onStatus(Status status) {} void onMessage(Channel channel, byte[] message); default void onClosed(String reason) {} }
    /** Distinguishes exhausted direct punching from an immediate transport loss. */
    public static final class TransportClosedException extends IOException {
        public TransportClosedException(String message) { super(message); }
        public TransportClosedException(String message, Throwable cause) { super(message, cause); }
    }
    /**
     * Thrown only when the probe phase on a non-relay, non-established transport times out, after
     * RELAY_REQUIRED was reported.
     */
    public static final class NatTraversalFailedException extends IOException {
        public NatTraversalFailedException() { super("NAT traversal failed; relay required"); }
    }

    private static final int MAGIC = 0x46535032; // FSP2
    /**
     * Version byte at offset 4; a mismatch is dropped before any HMAC or decryption.
     */
    private static final int VERSION = 1;
    /**
     * Type byte at offset 5. PROBE and PROBE_ACK are 64-byte HMAC-tagged packets, and the other
     * five types are AES-GCM records with the 46-byte header. receivePacket ignores unknown types.
     */
    private static final int TYPE_PROBE = 1, TYPE_PROBE_ACK = 2, TYPE_DATA = 3, TYPE_DATA_ACK = 4, TYPE_CLOSE = 5,
            TYPE_KEEPALIVE = 6, TYPE_KEEPALIVE_ACK = 7;
    /**
     * Stored in the high nibble of the flags byte, e.g. a reliable VIDEO record has flags byte (1
     * << 4) | 2 = 0x12. Any other high-nibble bit makes the receiver drop the record.
     */
    private static final int FLAG_RELIABLE = 1;
    /**
     * Sent in byte 7 of every probe. When an acknowledging peer's probe ack carries it, reliable
     * retries are re-encrypted with fresh sequence numbers instead of resending identical packets.
     */
    private static final int CAP_FRESH_SEQUENCE_RETRIES = 1;
    /**
     * The 46 header bytes are magic 4, version 1, type 1, role 1, flags 1, session ID 16, sequence
     * 8 and message ID 8, plus three unsigned shorts for fragment index, fragment count and
     * plaintext length. MAX_ASSEMBLIES caps concurrent partial messages.
     */
    private static final int DATA_HEADER_BYTES = 46, GCM_TAG_BYTES = 16, MAX_ASSEMBLIES = 32;
    /**
     * Total bytes held across all partial messages, twice the largest channel limit; addFragment
     * evicts older assemblies to stay under it.
     */
    private static final int MAX_ASSEMBLY_BYTES = 8 * 1024 * 1024;
    /**
     * Partial messages older than this are discarded on each fragment and on each idle read
     * timeout.
     */
    private static final long ASSEMBLY_TTL_NANOS = TimeUnit.SECONDS.toNanos(8);
    /**
     * Keepalives go out every 3 s. A session with no authenticated record for 12 s, about four
     * missed intervals, is shut down with reason peer_timeout.
     */
    private static final long KEEPALIVE_INTERVAL_MILLIS = 3_000;
    private static final long PEER_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(12);
    /**
     * Shared source for the initial sequence value and for the random bytes in every probe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A session encrypts with send and decrypts the peer's records with receive; the two sides
     * hold the same pair swapped.
     */
    private record SessionKeys(SecretKeySpec send, SecretKeySpec receive) {}
    private record MessageKey(Channel channel, long messageId) {}
    /**
     * fragments[i] holds fragment i once it arrives. received counts filled slots and totalBytes
     * their sum, which is what the session-wide assemblyBytes total adds and subtracts. createdAt,
     * set at the first fragment, drives the TTL.
     */
    private static final class Assembly {
        final byte[][] fragments; final boolean reliable; final long createdAt = System.nanoTime(); int received; int totalBytes;
        Assembly(int count, boolean reliable) { fragments = new byte[count][]; this.reliable = reliable; }
    }

    // Fixed-memory 8192-packet replay window.
    private static final class ReplayWindow {
        private static final int WINDOW_SIZE = 8192; private static final int WINDOW_MASK = WINDOW_SIZE - 1;
        enum Result { NEW, DUPLICATE, TOO_OLD }
        /**
         * One bit per sequence in a bitmap of 128 longs. Sequence s maps to bit s & 8191, so its
         * bit is reused by s + 8192 once the window slides past s. highest starts at 0, so the
         * first record, whose sequence is a random large value, jumps more than a window and
         * clears everything.
         */
        private final long[] seen = new long[WINDOW_SIZE / 64]; private long highest;
        /**
         * Worked case: with highest 100, observe(105) clears the bits for 101–105, sets highest to
         * 105 and returns NEW. A second 105 is DUPLICATE, 103 is NEW once, and 105 − 8192 or lower
         * is TOO_OLD. Non-positive sequences are always TOO_OLD.
         */
        synchronized Result observe(long sequence) {
            if (sequence <= 0) return Result.TOO_OLD;
            if (sequence > highest) {
                long distance = sequence - highest;
                // A jump of a full window or more invalidates every stored bit, so one fill
                // replaces clearing bits one by one.
                if (distance >= WINDOW_SIZE) java.util.Arrays.fill(seen, 0L);
                else for (long clear = 1; clear <= distance; clear++) {
                    // Clears the slots that the newly covered sequences will reuse, so bits left
                    // from 8192 sequences earlier are not mistaken for duplicates.
                    int index = (int) ((highest + clear) & WINDOW_MASK);
                    seen[index >>> 6] &= ~(1L << (index & 63));
                }
                highest = sequence;
            }
            long distance = highest - sequence;
            if (distance >= WINDOW_SIZE) return Result.TOO_OLD;
            int index = (int) (sequence & WINDOW_MASK); long bit = 1L << (index & 63);
            if ((seen[index >>> 6] & bit) != 0) return Result.DUPLICATE;
            seen[index >>> 6] |= bit; return Result.NEW;
        }
    }

    /**
     * CONNECTING moves once, by compare-and-set, to PEER_FOUND, TIMED_OUT or CLOSED. connectRoute
     * then promotes PEER_FOUND to ESTABLISHED, and shutdown sets CLOSED from any phase.
     */
    private enum ConnectionPhase { CONNECTING, PEER_FOUND, ESTABLISHED, TIMED_OUT, CLOSED }
    /**
     * peer is the endpoint whose probe ack won, and is null for a timeout or an early close.
     */
    private record ConnectionOutcome(ConnectionPhase phase, InetSocketAddress peer) {}

    /**
     * sessionId (16 bytes) and punchToken (32 bytes) arrive decoded from connectRoute. The token
     * keys the probe HMAC, and both feed the key-derivation salt.
     */
    private final PeerPacketTransport socket; private final Role role; private final byte[] sessionId; private final byte[] punchToken;
    private final SecretKeySpec sendKey; private final SecretKeySpec receiveKey;
    private final int maxDatagramBytes; private final Listener listener; private final List<InetSocketAddress> remoteCandidates;
    /**
     * True for connectEstablished sessions. Packets from any source other than the single record
     * peer are then ignored and probe send errors are not tolerated. Failures are also handed to a
     * WebRtcRecordPipe transport.
     */
    private final boolean establishedRecordRoute;
    /**
     * Where records are sent. It is set first from the winning probe ack, then moved to the source
     * of any authenticated new record whose sequence beats newestPeerAddressSequence. Only the
     * receiver thread touches that counter.
     */
    private final AtomicReference<InetSocketAddress> peerAddress = new AtomicReference<>();
    private long newestPeerAddressSequence;
    private final AtomicReference<ConnectionOutcome> connectionOutcome = new AtomicReference<>(
            new ConnectionOutcome(ConnectionPhase.CONNECTING, null));
    /**
     * Counted down on every phase change away from CONNECTING, waking the connect loop early.
     * Being one-shot, it needs no reset for later changes.
     */
    private final CountDownLatch connectionChanged = new CountDownLatch(1);
    /**
     * An ack is accepted only if its echoed sequence can be removed from here, so each probe can
     * select the path at most once and unsolicited acks are ignored.
     */
    private final Set<Long> sentProbeSequences = ConcurrentHashMap.newKeySet();
    /**
     * One counter supplies both probe and record sequences, starting at a random positive value.
     * Each record thus gets a distinct value that serves as its GCM nonce input and its position
     * in the peer's replay window.
     */
    private final AtomicLong sequence = new AtomicLong(randomPositiveLong());
    /**
     * Message IDs start at 1, come from one counter shared by all channels, and also let the
     * receiver order video frames.
     */
    private final AtomicLong messageIdentifier = new AtomicLong(1);
    /**
     * Reliable send futures by message ID; DATA_ACK records complete them, and shutdown fails them
     * all at once.
     */
    private final Map<Long, CompletableFuture<Void>> pendingAcks = new ConcurrentHashMap<>();
    private final ControlRetryTiming controlRetryTiming = new ControlRetryTiming();
    /**
     * assemblyLock guards assemblies, assemblyBytes, completedReliable and retiredReliable.
     * LinkedHashMap insertion order makes the first entry the oldest for eviction.
     */
    private final Object assemblyLock = new Object(); private final LinkedHashMap<MessageKey, Assembly> assemblies = new LinkedHashMap<>();
    /**
     * completedReliable remembers up to 128 delivered reliable messages so their duplicates are
     * re-acked. retiredReliable keeps, per channel, the highest ID pushed out of it.
     */
    private int assemblyBytes; private final LinkedHashMap<MessageKey, Boolean> completedReliable = new LinkedHashMap<>();
    private final Map<Channel, Long> retiredReliable = new EnumMap<>(Channel.class); private final ReplayWindow replayWindow = new ReplayWindow();
    /**
     * running is true from startReceiver until shutdown, and established from the successful end
     * of connect until shutdown. peerSupportsFreshSequenceRetries comes from the winning probe
     * ack. newestVideoMessage is the highest VIDEO message ID addFragment has seen.
     */
    private volatile boolean running, established, peerSupportsFreshSequenceRetries; private volatile long newestVideoMessage;
    /**
     * Refreshed at establishment and by every authenticated new record; keepalive and watchdog
     * compare it against PEER_TIMEOUT_NANOS.
     */
    private volatile long lastAuthenticatedReceiveNanos;
    /**
     * Each is set once by its start method; shutdown interrupts and joins them.
     */
    private Thread receiverThread, keepaliveThread, watchdogThread;

    /**
     * At most one thread body may be registered per role per session, and CLOSE_NOTICE only from
     * the thread running shutdown.
     */
    private enum OriginalThreadRole63 { RECEIVER, KEEPALIVE, WATCHDOG, CLOSE_NOTICE }

    /**
     * Wraps one session thread and records, in volatile flags, each step it passed: allocation,
     * start and body run, plus the first failure in any of them. allocateOriginal63 must precede
     * startOriginal63, and each may run once. actualNormalTerminal63 holds only when every step
     * returned normally and the thread has terminated.
     */
    private static final class OriginalThreadBody63 {
        final OriginalThreadRole63 role;
        final Runnable body;
        final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        volatile Thread originalThread;
        volatile boolean allocationEntered, allocationReturned, startEntered, startReturned,
                bodyEntered, bodyReturned, bodyNormal;
        OriginalThreadBody63(OriginalThreadRole63 role, Runnable body) { this.role = role; this.body = body; }
        /**
         * Creates a daemon thread so a session thread never keeps the JVM alive; a second call
         * throws before creating anything.
         */
        Thread allocateOriginal63(String name) {
            if (allocationEntered) throw new IllegalStateException("Original allocation already entered");
            allocationEntered = true;
            try {
                originalThread = new Thread(this::runOriginal63, name);
                originalThread.setDaemon(true);
                allocationReturned = true;
                return originalThread;
            } catch (RuntimeException | Error failure) {
                firstFailure.compareAndSet(null, failure); throw failure;
            }
        }
        void startOriginal63() {
            // Refuses unless allocation returned and start was never entered, so a thread is
            // started at most once.
            if (!allocationReturned || startEntered) throw new IllegalStateException("Original start is unavailable");
            startEntered = true;
            try { originalThread.start(); startReturned = true; }
            catch (RuntimeException | Error failure) {
                firstFailure.compareAndSet(null, failure); throw failure;
            }
        }
        /**
         * Runs on the new thread. bodyNormal is set only if body.run returned, and bodyReturned is
         * set in finally, so an observer can tell a thrown body from one still running.
         */
        private void runOriginal63() {
            bodyEntered = true;
            try { body.run(); bodyNormal = true; }
            catch (RuntimeException | Error failure) {
                firstFailure.compareAndSet(null, failure); throw failure;
            } finally { bodyReturned = true; }
        }
        /**
         * The thread state is read last, so a true result also means run fully exited after
         * setting its flags.
         */
        boolean actualNormalTerminal63() {
            Thread thread = originalThread;
            return allocationEntered && allocationReturned && startEntered && startReturned
                    && bodyEntered && bodyReturned && bodyNormal && firstFailure.get() == null
                    && thread != null && thread.getState() == Thread.State.TERMINATED;
        }
    }

    /**
     * Records one shutdown run: the thread that ran it, the close-notice target (null when no
     * notice is due), and whether the body entered and returned. It also tracks whether socket
     * close and onClosed returned. bodyReturnObserved opens once the body finishes by any path, so
     * another thread can wait for it.
     */
    private static final class OriginalShutdownBody63 {
        final Thread originalCaller;
        final InetSocketAddress notifyTarget;
        final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        final java.util.concurrent.CountDownLatch bodyReturnObserved
                = new java.util.concurrent.CountDownLatch(1);
        volatile boolean bodyEntered, bodyReturned, normalReturnObserved, socketCloseReturned,
                closedCallbackReturned;
        volatile OriginalThreadBody63 originalNotifier;
        OriginalShutdownBody63(Thread caller, InetSocketAddress target) {
            originalCaller = caller; notifyTarget = target;
        }
        /**
         * True only when the body returned normally, socket close and onClosed both completed, and
         * no failure was recorded, including a failed close-notice send.
         */
        boolean originalBodyNormal63() { return bodyEntered && bodyReturned && normalReturnObserved
                && socketCloseReturned && closedCallbackReturned && firstFailure.get() == null; }
    }

    /**
     * Bodies in registration order, guarded by this. originalShutdownBody63 is set by the first
     * shutdown and never cleared, which also refuses later non-notice threads.
     */
    private final java.util.List<OriginalThreadBody63> originalThreadBodies63 = new ArrayList<>();
    private OriginalShutdownBody63 originalShutdownBody63;
    /**
     * Registers a thread body under the session monitor before its thread exists. A role already
     * registered throws, and so does a non-notice role once shutdown has begun. CLOSE_NOTICE is
     * accepted only on the thread that is running shutdown.
     */
    private OriginalThreadBody63 retainOriginalThread63(OriginalThreadRole63 role, Runnable body) {
        synchronized (this) {
            for (OriginalThreadBody63 retained : originalThreadBodies63) {
                if (retained.role == role) throw new IllegalStateException("Original thread already retained");
            }
            if (role == OriginalThreadRole63.CLOSE_NOTICE) {
                if (originalShutdownBody63 == null
                        || originalShutdownBody63.originalCaller != Thread.currentThread()) {
                    throw new IllegalStateException("Original shutdown caller is unavailable");
                }
            } else if (originalShutdownBody63 != null) {
                throw new IllegalStateException("Original thread start is closed");
            }
            OriginalThreadBody63 retained = new OriginalThreadBody63(role, body);
            originalThreadBodies63.add(retained);
            return retained;
        }
    }
    /**
     * Waits until deadlineNanos, a System.nanoTime value, for proof that shutdown and every
     * registered session thread finished normally. It needs a stopped session whose shutdown has
     * begun. It waits for the shutdown latch, snapshots the bodies, joins each thread until
     * TERMINATED, then re-checks the whole closure under the monitor and returns a token. Any
     * unmet condition or expired deadline throws IOException.
     */
    public OriginalJavaThreadsReturned63 observeOriginalJavaThreadsReturned63(
            long deadlineNanos) throws IOException, InterruptedException {
        OriginalShutdownBody63 shutdown;
        synchronized (this) {
            shutdown = originalShutdownBody63;
            if (running || established || shutdown == null) {
                throw new IOException("Original session shutdown body is not available");
            }
        }
        // The shutdown thread may call this only after its own body returned normally; otherwise
        // it would be waiting on a latch only it can open.
        if (shutdown.originalCaller == Thread.currentThread()
                && !shutdown.originalBodyNormal63()) {
            throw new IOException("Original shutdown body cannot observe itself");
        }
        long remaining = deadlineNanos - System.nanoTime();
        // A deadline already passed fails without waiting; a false return from await means the
        // body did not finish in time.
        if (remaining <= 0 || !shutdown.bodyReturnObserved.await(
                remaining, TimeUnit.NANOSECONDS)) {
            throw new IOException("Original shutdown body return is not observed");
        }
        java.util.List<OriginalThreadBody63> bodies;
        synchronized (this) {
            if (originalShutdownBody63 != shutdown
                    || !shutdown.originalBodyNormal63()) {
                throw new IOException("Original shutdown body closure is held");
            }
            bodies = new ArrayList<>(originalThreadBodies63);
        }
        for (OriginalThreadBody63 body : bodies) {
            Thread thread = body.originalThread;
            // Every snapshotted thread must have been created and started, and the observer must
            // not be one of them, since a thread cannot wait for its own termination.
            if (!body.allocationReturned || !body.startReturned || thread == null
                    || thread == Thread.currentThread()) {
                throw new IOException("Original thread start or external observer is unavailable");
            }
            // Each join waits at most the remaining time, split into whole milliseconds and
            // leftover nanoseconds; 1,500,000 ns remaining joins for 1 ms plus 500,000 ns. The
            // loop re-checks state and deadline after every return.
            while (thread.getState() != Thread.State.TERMINATED) {
                remaining = deadlineNanos - System.nanoTime();
                if (remaining <= 0) {
                    throw new IOException("Original Java thread return is not observed");
                }
                long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                thread.join(millis, (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis)));
            }
        }
        // Final check under the monitor, with the deadline still open, so the token reflects the
        // state as of its creation.
        synchronized (this) {
            if (deadlineNanos - System.nanoTime() <= 0
                    || !originalThreadClosureMatches63(shutdown, bodies)) {
                throw new IOException("Original Java thread/body closure is held");
            }
            return new OriginalJavaThreadsReturned63(this, shutdown, bodies);
        }
    }

    /**
     * Callers hold this session's monitor. The snapshot must match the live list in size and
     * order, and every body must have terminated normally, match the thread stored in its field,
     * and fill its role once. Receiver, keepalive and watchdog must all be present, so a session
     * shut down before ESTABLISHED never matches. A notifier must be present exactly when a notice
     * target was set.
     */
    private boolean originalThreadClosureMatches63(OriginalShutdownBody63 shutdown,
            java.util.List<OriginalThreadBody63> bodies) {
        if (running || established || originalShutdownBody63 != shutdown
                || !shutdown.originalBodyNormal63()
                || bodies.size() != originalThreadBodies63.size()) return false;
        boolean receiver = false, keepalive = false, watchdog = false, notifier = false;
        for (int i = 0; i < bodies.size(); i++) {
            OriginalThreadBody63 body = bodies.get(i);
            if (originalThreadBodies63.get(i) != body || !body.actualNormalTerminal63()) return false;
            boolean matched = switch (body.role) {
                case RECEIVER -> !receiver && receiverThread == body.originalThread;
                case KEEPALIVE -> !keepalive && keepaliveThread == body.originalThread;
                case WATCHDOG -> !watchdog && watchdogThread == body.originalThread;
                case CLOSE_NOTICE -> !notifier && shutdown.originalNotifier == body;
            };
            if (!matched) return false;
            switch (body.role) {
                case RECEIVER -> receiver = true;
                case KEEPALIVE -> keepalive = true;
                case WATCHDOG -> watchdog = true;
                case CLOSE_NOTICE -> notifier = true;
            }
        }
        return receiver && keepalive && watchdog
                && notifier == (shutdown.notifyTarget != null)
                && (notifier || shutdown.originalNotifier == null);
    }

    /**
     * Token returned by observeOriginalJavaThreadsReturned63, holding the session, its shutdown
     * body and an unmodifiable copy of the checked body list.
     */
    public static final class OriginalJavaThreadsReturned63 {
        private final DirectP2pSession originalSession;
        private final OriginalShutdownBody63 originalShutdown;
        private final java.util.List<OriginalThreadBody63> originalBodies;

        private OriginalJavaThreadsReturned63(DirectP2pSession session,
                OriginalShutdownBody63 shutdown, java.util.List<OriginalThreadBody63> bodies) {
            originalSession = session; originalShutdown = shutdown;
            originalBodies = Collections.unmodifiableList(new ArrayList<>(bodies));
        }

        /**
         * Rejects a different session at once, otherwise re-runs the closure check live under that
         * session's monitor.
         */
        public boolean matchesOriginal63(DirectP2pSession session) {
            if (session != originalSession) return false;
            synchronized (session) {
                return session.originalThreadClosureMatches63(originalShutdown, originalBodies);
            }
        }
    }
    /**
     * Copies the candidates into an unmodifiable list and derives both AES keys from the local
     * ephemeral private key and the peer's encoded public key. Bad key text or a non-P-256 key
     * surfaces as GeneralSecurityException. No thread starts here.
     */
    private DirectP2pSession(PeerPacketTransport socket, Role role, byte[] sessionId, byte[] punchToken,
            PrivateKey privateKey, String peerPublicKeyText, List<InetSocketAddress> candidates,
            int maxDatagramBytes, Listener listener, boolean establishedRecordRoute) throws GeneralSecurityException {
        this.socket = socket; this.role = role; this.sessionId = sessionId; this.punchToken = punchToken;
        this.maxDatagramBytes = maxDatagramBytes; this.listener = listener;
        this.establishedRecordRoute = establishedRecordRoute;
        remoteCandidates = java.util.Collections.unmodifiableList(new ArrayList<>(candidates));
        SessionKeys keys = deriveKeys(role, privateKey, decodePublicKey(peerPublicKeyText), sessionId, punchToken);
        sendKey = keys.send(); receiveKey = keys.receive();
    }

    /**
     * Adapts a plain UDP socket to the transport interface, then follows the candidate-based path;
     * a null socket is rejected before wrapping.
     */
    public static DirectP2pSession connect(DatagramSocket socket, Role role, String sessionId, String punchToken,
            java.security.KeyPair ephemeral, String peerEphemeralPublicKey, List<P2pCandidate> candidates,
            int connectTimeoutMillis, int maxDatagramBytes, Listener listener) throws IOException {
        if (socket == null) throw new IllegalArgumentException("A socket is required");
        return connect(new UdpPeerPacketTransport(socket), role, sessionId, punchToken, ephemeral,
                peerEphemeralPublicKey, candidates, connectTimeoutMillis, maxDatagramBytes, listener);
    }

    /**
     * Runs the same handshake over a relay transport. The single synthetic candidate at
     * RelayWebSocketTransport.PEER is the only probe destination and peer address.
     */
    public static DirectP2pSession connectRelay(PeerPacketTransport transport, Role role, String sessionId, String punchToken,
            java.security.KeyPair ephemeral, String peerEphemeralPublicKey, int connectTimeoutMillis,
            int maxDatagramBytes, Listener listener) throws IOException {
        if (transport == null || !transport.isRelay()) throw new IllegalArgumentException("An authorized relay transport is required");
        return connect(transport, role, sessionId, punchToken, ephemeral, peerEphemeralPublicKey,
                Collections.singletonList(new P2pCandidate("relay", P2pCandidate.Type.HOST,
                        RelayWebSocketTransport.PEER.getAddress().getHostAddress(), RelayWebSocketTransport.PEER.getPort(), 1L)),
                connectTimeoutMillis, maxDatagramBytes, listener);
    }

    /**
     * Entry for candidate-based routes; established record transports must use connectEstablished.
     * It takes one to eight candidates and drops duplicate socket addresses while keeping
     * first-seen order. For example, three candidates where two share an address probe two
     * endpoints.
     */
    public static DirectP2pSession connect(PeerPacketTransport transport, Role role, String sessionId, String punchToken,
            java.security.KeyPair ephemeral, String peerEphemeralPublicKey, List<P2pCandidate> candidates,
            int connectTimeoutMillis, int maxDatagramBytes, Listener listener) throws IOException {
        if (transport instanceof EstablishedPeerPacketTransport)
            throw new IllegalArgumentException("Use the explicit established record route entry");
        if (candidates == null || candidates.isEmpty() || candidates.size() > 8)
            throw new IllegalArgumentException("Invalid direct candidates");
        LinkedHashSet<InetSocketAddress> uniqueCandidates = new LinkedHashSet<>();
        for (P2pCandidate candidate : candidates) uniqueCandidates.add(candidate.socketAddress());
        List<InetSocketAddress> remoteCandidates = new ArrayList<>(uniqueCandidates);
        return connectRoute(transport, role, sessionId, punchToken, ephemeral, peerEphemeralPublicKey,
                remoteCandidates, connectTimeoutMillis, maxDatagramBytes, listener, false);
    }

    /**
     * Entry for a route already set up with a non-relay record peer. That peer becomes the sole
     * candidate and, through establishedRecordRoute, the only accepted packet source. For a
     * WebRtcRecordPipe, requireOriginalNotWithdrawn59 is called before validation and again before
     * a rejection is thrown.
     */
    public static DirectP2pSession connectEstablished(EstablishedPeerPacketTransport transport, Role role,
            String sessionId, String punchToken, java.security.KeyPair ephemeral, String peerEphemeralPublicKey,
            int connectTimeoutMillis, int maxDatagramBytes, Listener listener) throws IOException {
        if (transport instanceof WebRtcRecordPipe pipe) pipe.requireOriginalNotWithdrawn59();
        if (transport == null || transport.isRelay() || !transport.isEstablished()
                || transport.recordPeer() == null) {
            if (transport instanceof WebRtcRecordPipe pipe) pipe.requireOriginalNotWithdrawn59();
            throw new IllegalArgumentException("An SDK-established non-relay record route is required");
        }
        return connectRoute(transport, role, sessionId, punchToken, ephemeral, peerEphemeralPublicKey,
                java.util.Collections.singletonList(transport.recordPeer()), connectTimeoutMillis,
                maxDatagramBytes, listener, true);
    }

    /**
     * Shared handshake: validate, decode, build the session, start the receiver, then probe until
     * a peer ack, the deadline or a close. Timeouts must lie in 3–30 s and datagrams in 576–1,400
     * bytes; the minimum leaves 576 − 62 = 514 payload bytes per fragment. A failure shuts down a
     * still-running session, and on an established route it goes to retainOriginalRecordFault59.
     */
    private static DirectP2pSession connectRoute(PeerPacketTransport transport, Role role, String sessionId,
            String punchToken, java.security.KeyPair ephemeral, String peerEphemeralPublicKey,
            List<InetSocketAddress> remoteCandidates, int connectTimeoutMillis, int maxDatagramBytes,
            Listener listener, boolean establishedRecordRoute) throws IOException {
        if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe) {
            pipe.requireOriginalNotWithdrawn59();
        }
        if (transport == null || transport.isClosed() || role == null || ephemeral == null
                || remoteCandidates == null || remoteCandidates.isEmpty() || remoteCandidates.size() > 8
                || listener == null || connectTimeoutMillis < 3_000 || connectTimeoutMillis > 30_000
                || maxDatagramBytes < 576 || maxDatagramBytes > 1_400) {
            if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe) {
                pipe.requireOriginalNotWithdrawn59();
            }
            throw new IllegalArgumentException("Invalid direct P2P session configuration");
        }
        // The session ID must decode to exactly 16 bytes and the punch token to 32, or
        // IllegalArgumentException is thrown before any thread starts.
        byte[] id = decodeExact(sessionId, 16, "session ID");
        byte[] token = decodeExact(punchToken, 32, "punch token");
        DirectP2pSession session;
        try {
            session = new DirectP2pSession(transport, role, id, token, ephemeral.getPrivate(), peerEphemeralPublicKey,
                    remoteCandidates, maxDatagramBytes, listener, establishedRecordRoute);
        } catch (GeneralSecurityException e) {
            retainOriginalRecordFault59(transport, establishedRecordRoute, e);
            throw new IOException("Could not initialize direct-session encryption", e);
        } catch (RuntimeException | Error initializationFailure) {
            if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe
                    && !pipe.isOriginalWithdrawal59(initializationFailure)) {
                pipe.recordOriginalFailure59(initializationFailure);
            }
            throw initializationFailure;
        }
        // An IOException here leaves running false, and shutdown would then return at once. So the
        // phase is forced to CLOSED, the latch released and the transport closed directly.
        try { session.startReceiver(); }
        catch (IOException receiverFailure) {
            retainOriginalRecordFault59(transport, establishedRecordRoute, receiverFailure);
            session.connectionOutcome.set(new ConnectionOutcome(ConnectionPhase.CLOSED, null));
            session.connectionChanged.countDown();
            transport.close();
            throw new TransportClosedException("Direct transport closed before the connection attempt started",
                    receiverFailure);
        } catch (RuntimeException | Error receiverInitializationFailure) {
            if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe
                    && !pipe.isOriginalWithdrawal59(receiverInitializationFailure)) {
                pipe.recordOriginalFailure59(receiverInitializationFailure);
            }
            throw receiverInitializationFailure;
        }
        // Each round sends one probe per candidate, then waits for a phase change for 250 ms, or
        // for the remaining time plus 1 ms if that is shorter. A 10 s timeout gives about 40
        // rounds. The +1 keeps a sub-millisecond remainder from becoming a zero wait.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(connectTimeoutMillis);
        boolean timedOut = false;
        try {
            listener.onStatus(transport.isRelay() ? Status.ATTEMPTING_RELAY : Status.ATTEMPTING_DIRECT);
            while (session.running && session.connectionOutcome.get().phase() == ConnectionPhase.CONNECTING
                    && System.nanoTime() < deadline) {
                session.sendProbeRound();
                long remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0) break;
                try {
                    if (session.connectionChanged.await(
                            Math.min(250, TimeUnit.NANOSECONDS.toMillis(remainingNanos) + 1),
                            TimeUnit.MILLISECONDS)) break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe) {
                        pipe.requireOriginalNotWithdrawn59();
                    }
                    throw new IOException("Direct connection was interrupted", e);
                }
            }
            // Settles CONNECTING into TIMED_OUT or CLOSED; a PEER_FOUND set by the receiver at the
            // last moment is returned unchanged and wins.
            ConnectionOutcome result = session.finishConnectionAttempt();
            if (result.phase() == ConnectionPhase.TIMED_OUT) {
                timedOut = true;
                // Only a direct, non-established attempt reports the relay fallback statuses. Each
                // of the three timeout kinds then throws its own exception after a shutdown
                // without a close notice.
                if (!transport.isRelay() && !establishedRecordRoute) {
                    listener.onStatus(Status.NAT_TRAVERSAL_FAILED);
                    listener.onStatus(Status.RELAY_REQUIRED);
                }
                IOException timeoutFailure = establishedRecordRoute
                        ? new IOException("WebRTC peer record handshake timed out") : null;
                if (timeoutFailure != null) {
                    retainOriginalRecordFault59(transport, true, timeoutFailure);
                }
                session.shutdown(establishedRecordRoute
                        ? "record_handshake_timeout" : "relay_required", false);
                if (timeoutFailure != null) throw timeoutFailure;
                if (transport.isRelay()) {
                    throw new IOException("Relay peer handshake timed out");
                }
                throw new NatTraversalFailedException();
            }
            // shutdown takes the same monitor to clear running. So either this block sees a live
            // session and completes ESTABLISHED, or shutdown already ran and the check throws;
            // keepalive and watchdog never start after shutdown.
            synchronized (session) {
                ConnectionOutcome activeResult = session.connectionOutcome.get();
                if (!session.running || session.socket.isClosed()
                        || activeResult.phase() != ConnectionPhase.PEER_FOUND
                        || activeResult.peer() == null) {
                    if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe) {
                        pipe.requireOriginalNotWithdrawn59();
                    }
                    throw new TransportClosedException(
                            "Direct transport closed before the peer connection was established");
                }
                session.peerAddress.set(activeResult.peer());
                InetSocketAddress selectedPeer = activeResult.peer();
                session.connectionOutcome.set(
                        new ConnectionOutcome(ConnectionPhase.ESTABLISHED, selectedPeer));
                session.established = true;
                // Seeds the receive deadline so the 12 s peer timeout counts from establishment,
                // not from the field's initial zero.
                session.lastAuthenticatedReceiveNanos = System.nanoTime();
                session.startKeepalive();
                listener.onStatus(transport.isRelay() ? Status.RELAY_CONNECTED : Status.DIRECT_P2P_CONNECTED);
            }
            return session;
        } catch (WebRtcRecordPipe.OriginalWithdrawn59 withdrawn) {
            // A withdrawal this pipe identifies as its own is rethrown unchanged; any other is
            // recorded on the pipe and surfaces as a plain IOException.
            boolean ownWithdrawal = establishedRecordRoute
                    && transport instanceof WebRtcRecordPipe pipe
                    && pipe.isOriginalWithdrawal59(withdrawn);
            if (!ownWithdrawal && establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe) {
                pipe.recordOriginalFailure59(withdrawn);
            }
            if (session.running) session.shutdown("original_record_withdrawn", false);
            if (ownWithdrawal) throw withdrawn;
            throw new IOException("Original record withdrawal identity is unavailable", withdrawn);
        } catch (TransportClosedException e) {
            // Passed through unchanged so callers can tell a lost transport apart from a failed
            // traversal.
            retainOriginalRecordFault59(transport, establishedRecordRoute, e);
            if (session.running) session.shutdown("transport_closed_during_connect", false);
            throw e;
        } catch (IOException | RuntimeException connectionFailure) {
            retainOriginalRecordFault59(transport, establishedRecordRoute, connectionFailure);
            // Other failures while the transport or session is already closed become
            // TransportClosedException. The timedOut guard stops the timeout exceptions, thrown
            // after this session's own shutdown, from being recast.
            if (!timedOut && session.closedBeforeEstablished()) {
                if (session.running) session.shutdown("transport_closed_during_connect", false);
                throw new TransportClosedException(
                        "Direct transport closed before the peer connection was established",
                        connectionFailure);
            }
            if (session.running) session.shutdown("connection_failed", false);
            throw connectionFailure;
        } catch (Error connectionFailure) {
            retainOriginalRecordFault59(transport, establishedRecordRoute, connectionFailure);
            throw connectionFailure;
        }
    }

    /**
     * Hands a failure to a WebRtcRecordPipe transport on an established route, unless the pipe
     * reports it as its own withdrawal. On any other transport or route it does nothing.
     */
    private static void retainOriginalRecordFault59(PeerPacketTransport transport, boolean establishedRecordRoute,
            Throwable failure) {
        if (establishedRecordRoute && transport instanceof WebRtcRecordPipe pipe
                && !pipe.isOriginalWithdrawal59(failure)) {
            pipe.recordOriginalFailure59(failure);
        }
    }

    /**
     * Makes a fresh secp256r1 pair for each session; its public half reaches the peer through
     * encodePublicKey.
     */
    public static KeyPair generateEphemeralKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Base64url of the key's X.509 encoding, which decodePublicKey on the other side parses; keys
     * on any other field size are refused.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        if (!(publicKey instanceof ECPublicKey key) || key.getParams().getCurve().getField().getFieldSize() != 256)
            throw new IllegalArgumentException("A P-256 public key is required");
        return Base64Url.encode(publicKey.getEncoded());
    }

    /**
     * True only after connect succeeded and before shutdown, with a peer endpoint known.
     */
    public boolean isConnected() { return established && running && peerAddress.get() != null; }

    /**
     * Uses an authorization fence that always passes.
     */
    public void send(Channel channel, byte[] message, boolean reliable) throws IOException {
        send(channel, message, reliable, () -> true);
    }

    /**
     * Fragments carry maxDatagramBytes − 62 payload bytes: 1,338 at 1,400, so a 4 MiB VIDEO
     * message needs ceil(4,194,304 / 1,338) = 3,135 fragments. At 576 the 4,096-fragment limit
     * caps messages at 4,096 × 514 = 2,105,344 bytes. An empty message still yields one empty
     * fragment. The fence is rechecked before each packet is built or sent and before every retry.
     */
    public void send(Channel channel, byte[] message, boolean reliable,
            BooleanSupplier authorization) throws IOException {
        if (authorization == null) throw new IllegalArgumentException("Authorization fence required");
        requireAuthorization(authorization);
        if (!isConnected()) throw new IOException("The direct P2P session is not connected");
        if (channel == null || message == null || message.length > channel.maxMessageBytes)
            throw new IllegalArgumentException("Direct message exceeds its channel limit");
        int payloadSize = maxDatagramBytes - DATA_HEADER_BYTES - GCM_TAG_BYTES;
        int fragments = Math.max(1, (message.length + payloadSize - 1) / payloadSize);
        if (fragments > 4096) throw new IllegalArgumentException("Direct message has too many fragments");
        long messageId = nextMessageIdentifier();
        // Fragments are cut from a private copy, so caller changes after the call cannot alter
        // retransmissions.
        byte[] copy = message.clone();
        if (!reliable) {
            sendPackets(messagePackets(channel, copy, messageId, payloadSize, fragments, false, authorization), authorization);
            return;
        }
        CompletableFuture<Void> acknowledgement = new CompletableFuture<>();
        // Registered before any packet leaves, so an ack arriving instantly still finds its
        // future; the finally removes it on every exit.
        pendingAcks.put(messageId, acknowledgement);
        try {
            List<byte[]> packets = messagePackets(channel, copy, messageId, payloadSize, fragments, true, authorization);
            // Only single-fragment CONTROL messages on a non-relay path to a peer with
            // fresh-sequence support use ControlRetryTiming; all others use reliableRetryMillis.
            boolean freshRetry = channel == Channel.CONTROL && fragments == 1
                    && peerSupportsFreshSequenceRetries && !socket.isRelay();
            long firstSendNanos = 0L;
            for (int attempt = 0; attempt < 5; attempt++) {
                requireAuthorization(authorization);
                // Once the ack has arrived nothing is resent, and the following get returns at
                // once.
                if (!acknowledgement.isDone()) {
                    // With peer support, each retry is re-encrypted under new sequences so the
                    // peer's replay window treats it as new. Otherwise identical packets are
                    // resent, and the peer answers duplicates of a completed message with a fresh
                    // ack.
                    if (attempt > 0 && peerSupportsFreshSequenceRetries) {
                        packets = messagePackets(channel, copy, messageId, payloadSize, fragments,
                                true, authorization);
                    }
                    if (attempt == 0) firstSendNanos = System.nanoTime();
                    sendPackets(packets, authorization);
                }
                try {
                    acknowledgement.get(freshRetry
                            ? controlRetryTiming.retryMillis(attempt, System.nanoTime())
                            : reliableRetryMillis(attempt),
                            TimeUnit.MILLISECONDS);
                    // Only a first-attempt ack is reported to the timing, since a later ack cannot
                    // be matched to a particular send.
                    if (freshRetry && attempt == 0) {
                        controlRetryTiming.acknowledged(firstSendNanos, System.nanoTime());
                    }
                    return;
                }
                catch (TimeoutException ignored) { }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Direct send was interrupted", e); }
                catch (ExecutionException e) { throw new IOException("Direct send failed", e.getCause()); }
            }
            // Reached after five waits; with the fixed backoff that is 1 + 2 + 4 + 4 + 4 = 15 s in
            // total.
            throw new IOException("The peer did not acknowledge the direct message");
        } finally { pendingAcks.remove(messageId); }
    }

    /**
     * Fragment i covers bytes i × payloadSize up to min(length, (i + 1) × payloadSize). For
     * example, 3,000 bytes at 1,338 gives 0–1,338, 1,338–2,676 and 2,676–3,000. Each call draws
     * new sequence numbers, so rebuilding yields fresh ciphertexts for the same data.
     */
    private List<byte[]> messagePackets(Channel channel, byte[] message, long messageId,
            int payloadSize, int fragments, boolean reliable, BooleanSupplier authorization)
            throws IOException {
        List<byte[]> packets = new ArrayList<>(fragments);
        for (int index = 0; index < fragments; index++) {
            requireAuthorization(authorization);
            int start = index * payloadSize;
            int end = Math.min(message.length, start + payloadSize);
            packets.add(encryptedPacket(TYPE_DATA, channel, reliable ? FLAG_RELIABLE : 0, messageId, index,
                    fragments, Arrays.copyOfRange(message, start, end)));
        }
        return packets;
    }

    /**
     * Doubling backoff capped at 4 s: attempts 0–4 wait 1, 2, 4, 4 and 4 seconds, and any other
     * attempt number throws.
     */
    static long reliableRetryMillis(int retryAttempt) {
        if (retryAttempt < 0 || retryAttempt >= 5) throw new IllegalArgumentException("Invalid retry attempt");
        return Math.min(4_000L, 1_000L << retryAttempt);
    }

    /**
     * The 200 ms read timeout wakes the receive loop regularly to prune stale assemblies and to
     * notice running turning false. running is set before the thread starts so its loop does not
     * exit at once.
     */
    private void startReceiver() throws IOException {
        socket.setReadTimeout(200);
        running = true;
        OriginalThreadBody63 body = retainOriginalThread63(
                OriginalThreadRole63.RECEIVER, this::receiveLoop);
        receiverThread = body.allocateOriginal63("front-support-direct-p2p");
        body.startOriginal63();
    }

    /**
     * Runs until shutdown. An IOException other than a read timeout shuts the session down with
     * transport_error. Authentication failures, malformed packets and listener RuntimeExceptions
     * are dropped.
     */
    private void receiveLoop() {
        while (running) {
            try {
                PeerPacketTransport.Received received = socket.receive(maxDatagramBytes + 64);
                receivePacket(received.bytes(), received.source());
            } catch (SocketTimeoutException ignored) {
                cleanupAssemblies();
            } catch (IOException e) {
                retainOriginalRecordFault59(socket, establishedRecordRoute, e);
                if (running) shutdown("transport_error", false);
            } catch (Exception ignored) {
                // Malformed or unauthenticated packets are silently discarded.
            }
        }
    }

    /**
     * Cheap checks run before any HMAC or decryption. Established routes ignore other sources, and
     * packets under 8 bytes or with a wrong magic or version are dropped.
     */
    private void receivePacket(byte[] packet, InetSocketAddress source) throws Exception {
        if (establishedRecordRoute && !remoteCandidates.get(0).equals(source)) return;
        if (packet.length < 8 || ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN).getInt() != MAGIC
                || Byte.toUnsignedInt(packet[4]) != VERSION) return;
        int type = Byte.toUnsignedInt(packet[5]);
        if (type == TYPE_PROBE || type == TYPE_PROBE_ACK) receiveProbe(packet, source, type);
        else if (type == TYPE_DATA || type == TYPE_DATA_ACK || type == TYPE_CLOSE
                || type == TYPE_KEEPALIVE || type == TYPE_KEEPALIVE_ACK) receiveEncrypted(packet, source, type);
    }

    /**
     * Accepts only 64-byte probes from the peer role for this session. Each must carry the first
     * 16 bytes of an HMAC-SHA256 over bytes 0–47 under the punch token, compared in constant time.
     * A PROBE is answered at any phase with a PROBE_ACK echoing its sequence to the sender's
     * address.
     */
    private void receiveProbe(byte[] packet, InetSocketAddress source, int type) throws Exception {
        if (packet.length != 64 || Byte.toUnsignedInt(packet[6]) != role.peer().code()
                || !MessageDigest.isEqual(sessionId, Arrays.copyOfRange(packet, 8, 24))) return;
        byte[] tag = Arrays.copyOf(hmac(punchToken, Arrays.copyOf(packet, 48)), 16);
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(packet, 48, 64))) return;
        // This is the prober's own sequence; probes skip the replay window, and acks act only
        // through sentProbeSequences.
        long sequence = ByteBuffer.wrap(packet, 24, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        if (type == TYPE_PROBE) {
            sendRaw(probePacket(TYPE_PROBE_ACK, sequence), source); return;
        }
        // Only acknowledgements of probes this session sent select a path.
        if (sentProbeSequences.remove(sequence)) {
            // Compare-and-set loop, so the first matching ack wins even against a concurrent
            // timeout; once the phase has left CONNECTING, later acks are ignored.
            while (true) {
                ConnectionOutcome current = connectionOutcome.get();
                if (current.phase() != ConnectionPhase.CONNECTING) return;
                ConnectionOutcome found = new ConnectionOutcome(ConnectionPhase.PEER_FOUND, source);
                if (connectionOutcome.compareAndSet(current, found)) {
                    // Written before the latch opens, so the connecting thread reads it after
                    // waking.
                    peerSupportsFreshSequenceRetries =
                            (Byte.toUnsignedInt(packet[7]) & CAP_FRESH_SEQUENCE_RETRIES) != 0;
                    connectionChanged.countDown();
                    return;
                }
            }
        }
    }

    /**
     * Retries the compare-and-set until the phase is no longer CONNECTING. It chooses CLOSED when
     * the session or transport has closed, and TIMED_OUT otherwise.
     */
    private ConnectionOutcome finishConnectionAttempt() {
        while (true) {
            ConnectionOutcome current = connectionOutcome.get();
            if (current.phase() != ConnectionPhase.CONNECTING) return current;
            if (!running || socket.isClosed()) {
                ConnectionOutcome closed = new ConnectionOutcome(ConnectionPhase.CLOSED, null);
                if (connectionOutcome.compareAndSet(current, closed)) {
                    connectionChanged.countDown(); return closed;
                }
                continue;
            }
            ConnectionOutcome timedOut = new ConnectionOutcome(ConnectionPhase.TIMED_OUT, null);
            if (connectionOutcome.compareAndSet(current, timedOut)) {
                connectionChanged.countDown(); return timedOut;
            }
        }
    }

    /**
     * Lets connectRoute tell a transport loss from other connect failures.
     */
    private boolean closedBeforeEstablished() {
        ConnectionPhase phase = connectionOutcome.get().phase();
        return socket.isClosed() || !running || phase == ConnectionPhase.CLOSED;
    }

    /**
     * Parses the header and drops anything malformed, then decrypts with the header as additional
     * authenticated data. Only after that does it consult the replay window, so forged packets
     * cannot advance it. An authenticated new record refreshes liveness and may move the peer
     * address. Then keepalives are answered, acks complete pending sends, CLOSE shuts down, and
     * DATA fragments are reassembled and delivered.
     */
    private void receiveEncrypted(byte[] packet, InetSocketAddress source, int type) throws Exception {
        if (packet.length < DATA_HEADER_BYTES + GCM_TAG_BYTES) return;
        ByteBuffer raw = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        if (raw.getInt() != MAGIC || Byte.toUnsignedInt(raw.get()) != VERSION || Byte.toUnsignedInt(raw.get()) != type
                || Byte.toUnsignedInt(raw.get()) != role.peer().code()) return;
        int flagsByte = Byte.toUnsignedInt(raw.get());
        byte[] packetSession = new byte[16]; raw.get(packetSession);
        if (!MessageDigest.isEqual(sessionId, packetSession)) return;
        long packetSequence = raw.getLong(); long messageId = raw.getLong();
        int fragmentIndex = Short.toUnsignedInt(raw.getShort());
        int fragmentCount = Short.toUnsignedInt(raw.getShort()); int plaintextLength = Short.toUnsignedInt(raw.getShort());
        // The packet must be exactly header + plaintext + 16-byte tag, so a 100-byte fragment
        // arrives as 162 bytes; a sequence of 0 or one with the sign bit set is rejected.
        if (packetSequence <= 0 || plaintextLength + DATA_HEADER_BYTES + GCM_TAG_BYTES != packet.length) return;
        // Splits the flags byte: low nibble is the channel, high nibble the flags.
        int channelCode = flagsByte & 0x0f;
        int flags = (flagsByte >>> 4) & 0x0f;
        if ((flags & ~FLAG_RELIABLE) != 0) return;
        Channel channel;
        try { channel = Channel.fromCode(channelCode); } catch (IllegalArgumentException ignored) { return; }
        byte[] header = Arrays.copyOf(packet, DATA_HEADER_BYTES);
        // A tag failure throws here, and the receive loop discards the packet.
        byte[] plaintext = decrypt(Arrays.copyOfRange(packet, DATA_HEADER_BYTES, packet.length),
                header, packetSequence, role.peer());
        ReplayWindow.Result replay = replayWindow.observe(packetSequence);
        MessageKey key = new MessageKey(channel, messageId);
        // Resent reliable DATA of an already delivered message is re-acked, which covers a lost
        // ack when the sender repeats identical packets. Every other duplicate or too-old record
        // is dropped.
        if (replay != ReplayWindow.Result.NEW) {
            if (replay == ReplayWindow.Result.DUPLICATE && type == TYPE_DATA
                    && (flags & FLAG_RELIABLE) != 0 && wasCompleted(key)) {
                sendAck(channel, messageId);
            }
            return;
        }
        // Only a record newer than any seen moves the peer address, so a delayed record from an
        // old path cannot pull it back.
        if (packetSequence > newestPeerAddressSequence) {
            newestPeerAddressSequence = packetSequence;
            peerAddress.set(source);
        }
        lastAuthenticatedReceiveNanos = System.nanoTime();
        if (type == TYPE_KEEPALIVE) {
            // The reply goes to the keepalive's own source address.
            sendRaw(encryptedPacket(TYPE_KEEPALIVE_ACK, Channel.CONTROL, 0, nextMessageIdentifier(),
                    0, 0, new byte[0]), source);
            return;
        }
        if (type == TYPE_KEEPALIVE_ACK) return;
        if (type == TYPE_DATA_ACK) {
            CompletableFuture<Void> future = pendingAcks.get(messageId);
            if (future != null) future.complete(null);
            return;
        }
        if (type == TYPE_CLOSE) { shutdown("peer_closed", false); return; }
        // These checks follow the control types because acks, keepalives and closes carry a
        // fragment count of 0.
        if (fragmentCount < 1 || fragmentIndex >= fragmentCount || fragmentCount > 4096
                || plaintext.length != plaintextLength) return;
        boolean reliable = (flags & FLAG_RELIABLE) != 0;
        // A completed reliable message is re-acked and not delivered again; one at or below its
        // channel's retired mark is dropped without an ack.
        if (reliable) {
            if (wasCompleted(key)) { sendAck(channel, messageId); return; }
            if (wasRetired(key)) return;
        }
        byte[] message = addFragment(key, fragmentIndex, fragmentCount, plaintext, reliable);
        if (message == null) return;
        // Marked completed before the ack and before delivery, so later retransmissions are acked
        // but never delivered twice.
        if (reliable) { rememberCompleted(key); sendAck(channel, messageId); }
        try {
            listener.onMessage(channel, message);
        } catch (RuntimeException | Error listenerFailure) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, listenerFailure);
            // For a WebRtcRecordPipe with a withdrawal scope, a listener failure also shuts the
            // session down. A shutdown failure is attached as suppressed, except that
            // VirtualMachineError, ThreadDeath and LinkageError are thrown in its place.
            if (establishedRecordRoute && socket instanceof WebRtcRecordPipe pipe
                    && pipe.hasOriginalWithdrawalScope59()) {
                try {
                    shutdown("original_listener_failed", false);
                } catch (RuntimeException | Error shutdownFailure) {
                    if (shutdownFailure != listenerFailure) {
                        listenerFailure.addSuppressed(shutdownFailure);
                    }
                    if (shutdownFailure instanceof VirtualMachineError
                            || shutdownFailure instanceof ThreadDeath
                            || shutdownFailure instanceof LinkageError) {
                        throw shutdownFailure;
                    }
                }
            }
            throw listenerFailure;
        }
    }

    /**
     * Called once from connectRoute under the session monitor; keepalive and watchdog each get
     * their own registered daemon thread.
     */
    private void startKeepalive() {
        OriginalThreadBody63 keepaliveBody = retainOriginalThread63(
                OriginalThreadRole63.KEEPALIVE, this::keepaliveLoop);
        keepaliveThread = keepaliveBody.allocateOriginal63("front-support-direct-keepalive");
        keepaliveBody.startOriginal63();
        OriginalThreadBody63 watchdogBody = retainOriginalThread63(
                OriginalThreadRole63.WATCHDOG, this::watchdogLoop);
        watchdogThread = watchdogBody.allocateOriginal63("front-support-direct-watchdog");
        watchdogBody.startOriginal63();
    }

    private void watchdogLoop() {
        // Closes the session once no authenticated record arrived within the peer timeout.
        while (running) {
            // Checks once a second, so a silent peer is caught about 1 s after the 12 s limit at
            // worst; an interrupt ends the loop only if shutdown cleared running.
            try { Thread.sleep(1_000); } catch (InterruptedException e) { if (!running) return; }
            if (running && established
                    && System.nanoTime() - lastAuthenticatedReceiveNanos > PEER_TIMEOUT_NANOS) {
                retainOriginalRecordFault59(socket, establishedRecordRoute,
                        new IOException("Direct peer receive deadline expired"));
                shutdown("peer_timeout", false); return;
            }
        }
    }

    /**
     * Every 3 s sends an encrypted empty KEEPALIVE on CONTROL to the current peer address. The
     * peer's KEEPALIVE_ACK, or any other authenticated record, refreshes liveness. The loop
     * applies the peer timeout itself, and a failed send is recorded without stopping it.
     */
    private void keepaliveLoop() {
        while (running) {
            try { Thread.sleep(KEEPALIVE_INTERVAL_MILLIS); }
            catch (InterruptedException e) { if (!running) return; }
            if (!running || !established) continue;
            if (System.nanoTime() - lastAuthenticatedReceiveNanos > PEER_TIMEOUT_NANOS) {
                retainOriginalRecordFault59(socket, establishedRecordRoute,
                        new IOException("Direct peer receive deadline expired"));
                shutdown("peer_timeout", false);
                return;
            }
            InetSocketAddress target = peerAddress.get();
            try {
                sendRaw(encryptedPacket(TYPE_KEEPALIVE, Channel.CONTROL, 0, nextMessageIdentifier(),
                        0, 0, new byte[0]), target);
            } catch (IOException e) { retainOriginalRecordFault59(socket, establishedRecordRoute, e); }
        }
    }

    /**
     * One fresh sequence per candidate, remembered before sending so a fast ack cannot arrive
     * first. On a direct UDP path a send error to one candidate is tolerated so the rest still get
     * probed. On relay or established routes, on a closed transport or on an interrupted thread
     * the error propagates.
     */
    private void sendProbeRound() throws IOException {
        for (InetSocketAddress candidate : remoteCandidates) {
            long sequence = nextSequence();
            sentProbeSequences.add(sequence);
            byte[] probe = probePacket(TYPE_PROBE, sequence);
            try {
                sendRaw(probe, candidate);
            } catch (IOException e) {
                if (socket.isClosed() || socket.isRelay() || establishedRecordRoute
                        || Thread.currentThread().isInterrupted()) throw e;
            }
        }
    }

    /**
     * Layout: magic, version, type, role, capability byte, session ID in bytes 8–23, sequence in
     * 24–31, 16 random bytes in 32–47, then the truncated HMAC tag. The random bytes make each
     * probe or ack differ even for the same sequence.
     */
    private byte[] probePacket(int type, long sequence) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
        packet.putInt(MAGIC).put((byte) VERSION).put((byte) type).put((byte) role.code())
                .put((byte) CAP_FRESH_SEQUENCE_RETRIES).put(sessionId).putLong(sequence);
        byte[] nonce = new byte[16]; RANDOM.nextBytes(nonce); packet.put(nonce);
        try { packet.put(Arrays.copyOf(hmac(punchToken, Arrays.copyOf(packet.array(), 48)), 16)); }
        catch (GeneralSecurityException e) { throw new IOException("Could not authenticate a direct probe", e); }
        return packet.array();
    }

    /**
     * Each record takes a new sequence, so its 12-byte GCM nonce differs from every other record
     * under this send key. The whole 46-byte header is authenticated, so any change to type,
     * channel, flags, IDs or lengths fails decryption. The result is the header followed by
     * ciphertext and its 16-byte tag.
     */
    private byte[] encryptedPacket(int type, Channel channel, int flags, long messageId,
            int fragmentIndex, int fragmentCount, byte[] plaintext) throws IOException {
        long packetSequence = nextSequence();
        int flagsByte = (flags << 4) | channel.code;
        ByteBuffer header = ByteBuffer.allocate(DATA_HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
                .putInt(MAGIC).put((byte) VERSION).put((byte) type).put((byte) role.code())
                .put((byte) flagsByte).put(sessionId).putLong(packetSequence).putLong(messageId)
                .putShort((short) fragmentIndex).putShort((short) fragmentCount).putShort((short) plaintext.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sendKey,
                    new GCMParameterSpec(GCM_TAG_BYTES * 8, nonce(role, packetSequence)));
            cipher.updateAAD(header.array());
            byte[] ciphertext = cipher.doFinal(plaintext);
            return ByteBuffer.allocate(header.capacity() + ciphertext.length)
                    .put(header.array()).put(ciphertext).array();
        } catch (GeneralSecurityException e) { throw new IOException("Could not encrypt a direct record", e); }
    }

    /**
     * Builds the nonce from the sender's role, matching what the peer used with its send key,
     * which is this side's receive key.
     */
    private byte[] decrypt(byte[] ciphertext, byte[] header, long packetSequence, Role sender)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, receiveKey,
                new GCMParameterSpec(GCM_TAG_BYTES * 8, nonce(sender, packetSequence)));
        cipher.updateAAD(header); return cipher.doFinal(ciphertext);
    }

    /**
     * Acks carry the acknowledged message ID, a fragment count of 0 and an empty payload, and go
     * to the current peer address.
     */
    private void sendAck(Channel channel, long messageId) throws IOException {
        sendRaw(encryptedPacket(TYPE_DATA_ACK, channel, 0, messageId, 0, 0, new byte[0]), peerAddress.get());
    }

    /**
     * The target is read once, so all fragments of one message go to the same endpoint even if the
     * peer address moves meanwhile. Yields after every 16th packet, i.e. after indexes 15, 31 and
     * so on.
     */
    private void sendPackets(List<byte[]> packets, BooleanSupplier authorization) throws IOException {
        InetSocketAddress target = peerAddress.get();
        if (target == null) throw new IOException("Direct peer endpoint is unavailable");
        for (int index = 0; index < packets.size(); index++) {
            requireAuthorization(authorization);
            sendRaw(packets.get(index), target);
            if ((index & 15) == 15) Thread.yield();
        }
    }

    /**
     * A throwing supplier counts as unavailable authorization; both that and a false result become
     * IOException.
     */
    private static void requireAuthorization(BooleanSupplier authorization) throws IOException {
        boolean current;
        try { current = authorization.getAsBoolean(); }
        catch (RuntimeException e) {
            throw new IOException("Direct message authorization unavailable", e);
        }
        if (!current) throw new IOException("Direct message authorization expired or revoked");
    }

    /**
     * Every outgoing packet passes here. Without a target or after shutdown it throws IOException,
     * recording it on an established pipe.
     */
    private void sendRaw(byte[] packet, InetSocketAddress target) throws IOException {
        if (target == null) {
            IOException failure = new IOException("Direct peer endpoint is unavailable");
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            throw failure;
        }
        if (!running) {
            if (establishedRecordRoute && socket instanceof WebRtcRecordPipe pipe) {
                pipe.requireOriginalNotWithdrawn59();
            }
            IOException failure = new IOException("Direct peer endpoint is unavailable");
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            throw failure;
        }
        socket.send(packet, target);
    }

    /**
     * Returns the joined message when its last missing fragment arrives, else null. It prunes
     * expired assemblies, keeps only the newest VIDEO message and caps assemblies at 32 by
     * evicting the oldest. Fragments whose count or reliability disagree are rejected, repeated
     * indexes ignored, and per-channel and session-wide byte limits kept.
     */
    private byte[] addFragment(MessageKey key, int index, int count, byte[] fragment, boolean reliable) {
        synchronized (assemblyLock) {
            if (!running) return null;
            cleanupAssembliesLocked(System.nanoTime());
            // Only the newest video message is assembled; older partial video messages are dropped.
            if (key.channel == Channel.VIDEO && key.messageId < newestVideoMessage) return null;
            // Example: with message 40 partly assembled, a fragment of 42 raises
            // newestVideoMessage to 42 and removes 40; later fragments of 40 or 41 return null.
            if (key.channel == Channel.VIDEO && key.messageId > newestVideoMessage) {
                newestVideoMessage = key.messageId;
                Iterator<Map.Entry<MessageKey, Assembly>> old = assemblies.entrySet().iterator();
                while (old.hasNext()) { var item = old.next();
                    if (item.getKey().channel == Channel.VIDEO && item.getKey().messageId < key.messageId) {
                        assemblyBytes -= item.getValue().totalBytes; old.remove();
                    }
                }
            }
            Assembly assembly = assemblies.get(key);
            if (assembly == null) {
                if (assemblies.size() >= MAX_ASSEMBLIES) {
                    Iterator<Map.Entry<MessageKey, Assembly>> oldest = assemblies.entrySet().iterator();
                    if (oldest.hasNext()) { assemblyBytes -= oldest.next().getValue().totalBytes; oldest.remove(); }
                }
                assembly = new Assembly(count, reliable); assemblies.put(key, assembly);
            }
            // A disagreement means conflicting fragments for one key, so the whole assembly is
            // discarded.
            if (assembly.fragments.length != count || assembly.reliable != reliable) { removeAssemblyLocked(key); return null; }
            if (assembly.fragments[index] == null) {
                if (assembly.totalBytes + fragment.length > key.channel.maxMessageBytes) { removeAssemblyLocked(key); return null; }
                // Evicts other assemblies, oldest first, until the new fragment fits. The current
                // assembly is never evicted here, but it is dropped if the fragment still does not
                // fit.
                if (assemblyBytes + fragment.length > MAX_ASSEMBLY_BYTES) {
                    Iterator<Map.Entry<MessageKey, Assembly>> oldest = assemblies.entrySet().iterator();
                    while (assemblyBytes + fragment.length > MAX_ASSEMBLY_BYTES && oldest.hasNext()) {
                        var item = oldest.next();
                        if (!item.getKey().equals(key)) {
                            assemblyBytes -= item.getValue().totalBytes; oldest.remove();
                        } }
                    if (assemblyBytes + fragment.length > MAX_ASSEMBLY_BYTES) {
                        removeAssemblyLocked(key); return null;
                    }
                }
                assembly.fragments[index] = fragment; assembly.received++;
                assembly.totalBytes += fragment.length;
                assemblyBytes += fragment.length;
            }
            if (assembly.received != count) return null;
            // Every slot is filled here, because received equals count and only empty slots
            // increase it.
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(assembly.totalBytes);
            for (byte[] part : assembly.fragments) output.write(part, 0, part.length);
            removeAssemblyLocked(key);
            return output.toByteArray();
        }
    }

    private void removeAssemblyLocked(MessageKey key) {
        Assembly removed = assemblies.remove(key);
        if (removed != null) assemblyBytes -= removed.totalBytes;
    }

    private void cleanupAssemblies() { synchronized (assemblyLock) { cleanupAssembliesLocked(System.nanoTime()); } }

    /**
     * Expiry counts from an assembly's first fragment, not its latest.
     */
    private void cleanupAssembliesLocked(long now) {
        Iterator<Assembly> iterator = assemblies.values().iterator();
        while (iterator.hasNext()) { Assembly a = iterator.next();
            if (now - a.createdAt > ASSEMBLY_TTL_NANOS) { assemblyBytes -= a.totalBytes; iterator.remove(); } }
    }

    private boolean wasCompleted(MessageKey key) {
        synchronized (assemblyLock) { return completedReliable.containsKey(key); }
    }

    /**
     * IDs no longer in completedReliable cannot be checked one by one, so anything at or below the
     * channel's highest retired ID counts as handled.
     */
    private boolean wasRetired(MessageKey key) {
        synchronized (assemblyLock) {
            return key.messageId <= retiredReliable.getOrDefault(key.channel, 0L);
        }
    }

    /**
     * Holds at most 128 entries. Evicting the oldest raises its channel's retired mark, e.g.
     * evicting CONTROL message 57 while the mark is 50 sets it to 57.
     */
    private void rememberCompleted(MessageKey key) {
        synchronized (assemblyLock) {
            completedReliable.put(key, Boolean.TRUE);
            while (completedReliable.size() > 128) {
                Iterator<MessageKey> oldest = completedReliable.keySet().iterator();
                MessageKey retired = oldest.next();
                retiredReliable.merge(retired.channel(), retired.messageId(), Math::max);
                oldest.remove();
            } }
    }

    /**
     * The counter starts between 1 and Long.MAX_VALUE − 1, so only a wrap past Long.MAX_VALUE
     * gives a non-positive value. That value shuts the session down with sequence_exhausted
     * instead of being sent.
     */
    private long nextSequence() throws IOException {
        long value = sequence.incrementAndGet();
        if (value <= 0) {
            IOException failure = new IOException("Direct-session sequence exhausted");
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            shutdown("sequence_exhausted", false);
            throw failure;
        }
        return value;
    }

    /**
     * Yields 1, 2, 3 and so on; a non-positive value appears only after overflow.
     */
    private long nextMessageIdentifier() throws IOException {
        long value = messageIdentifier.getAndIncrement();
        if (value <= 0) throw new IOException("Direct-session message counter exhausted");
        return value;
    }

    /**
     * Clears the sign bit and redraws 0 and Long.MAX_VALUE, so the first incremented sequence is
     * positive.
     */
    private static long randomPositiveLong() {
        long value;
        do { value = RANDOM.nextLong() & Long.MAX_VALUE; } while (value == 0 || value == Long.MAX_VALUE);
        return value;
    }

    /**
     * Accepts only 80–256 base64url characters and then requires an EC key on a 256-bit field.
     * Format problems are raised as GeneralSecurityException, so the constructor reports one
     * exception type.
     */
    private static PublicKey decodePublicKey(String encoded) throws GeneralSecurityException {
        byte[] raw;
        try {
            if (encoded == null || !encoded.matches("[A-Za-z0-9_-]{80,256}")) throw new IllegalArgumentException();
            raw = Base64Url.decode(encoded);
        } catch (IllegalArgumentException error) { throw new GeneralSecurityException("Invalid peer public key", error); }
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(raw));
        if (!(publicKey instanceof ECPublicKey key) || key.getParams().getCurve().getField().getFieldSize() != 256)
            throw new GeneralSecurityException("Peer public key is not P-256");
        return publicKey;
    }

    /**
     * The salt is SHA-256 of the session ID followed by the punch token. HKDF-SHA256 with a fixed
     * label stretches the ECDH secret into 64 bytes: bytes 0–31 key controller-to-host traffic and
     * 32–63 host-to-controller. So each side's send key is the other's receive key, and a
     * mismatched token or session ID makes every record fail authentication.
     */
    private static SessionKeys deriveKeys(Role role, PrivateKey privateKey, PublicKey peerPublicKey, byte[] sessionId,
            byte[] punchToken) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey); agreement.doPhase(peerPublicKey, true);
        byte[] shared = agreement.generateSecret();
        byte[] salt = MessageDigest.getInstance("SHA-256").digest(
                ByteBuffer.allocate(sessionId.length + punchToken.length).put(sessionId).put(punchToken).array());
        byte[] material = hkdf(shared, salt, "front-support-direct-p2p-v1".getBytes(StandardCharsets.US_ASCII), 64);
        SecretKeySpec controllerToHost = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
        SecretKeySpec hostToController = new SecretKeySpec(Arrays.copyOfRange(material, 32, 64), "AES");
        // Intermediate secret bytes are zeroed once the key specs are built.
        Arrays.fill(shared, (byte) 0); Arrays.fill(material, (byte) 0);
        return role == Role.CONTROLLER ? new SessionKeys(controllerToHost, hostToController)
                : new SessionKeys(hostToController, controllerToHost);
    }

    /**
     * Extract computes PRK = HMAC(salt, ikm). Expand computes T(i) = HMAC(PRK, T(i−1) ‖ info ‖ i)
     * with T(0) empty, concatenating and truncating the blocks. The 64 bytes requested here take
     * two 32-byte blocks.
     */
    private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256")); byte[] prk = mac.doFinal(ikm);
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(length);
        byte[] previous = new byte[0]; int counter = 1;
        while (output.size() < length) {
            mac.init(new SecretKeySpec(prk, "HmacSHA256")); mac.update(previous);
            mac.update(info); mac.update((byte) counter++); previous = mac.doFinal();
            output.write(previous, 0, Math.min(previous.length, length - output.size()));
        }
        Arrays.fill(prk, (byte) 0); return output.toByteArray();
    }

    private static byte[] hmac(byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256")); return mac.doFinal(message);
    }

    /**
     * A 4-byte sender direction word followed by the 8-byte sequence, so the two directions never
     * share a nonce even for equal sequences.
     */
    private static byte[] nonce(Role sender, long sequence) {
        int direction = sender == Role.CONTROLLER ? 0x4354524c : 0x484f5354; // CTRL or HOST
        return ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).putInt(direction).putLong(sequence).array();
    }

    /**
     * Only base64url characters are allowed and the decoded length must be exact; every failure
     * becomes IllegalArgumentException naming the field.
     */
    private static byte[] decodeExact(String encoded, int length, String name) {
        try {
            if (encoded == null || !encoded.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
            byte[] decoded = Base64Url.decode(encoded);
            if (decoded.length != length) throw new IllegalArgumentException();
            return decoded;
        } catch (IllegalArgumentException e) { throw new IllegalArgumentException("Invalid " + name, e); }
    }

    /**
     * Local close is the only path that asks shutdown to send a CLOSE notice.
     */
    @Override public void close() { shutdown("local_closed", true); }

    /**
     * Only the first call proceeds. Under the monitor it records the calling thread and notice
     * target, clears running and established, sets the phase to CLOSED keeping the last peer, and
     * releases the connect loop. The body then runs outside the monitor, with its completion and
     * first failure recorded for observeOriginalJavaThreadsReturned63.
     */
    private void shutdown(String reason, boolean notifyPeer) {
        OriginalShutdownBody63 shutdown;
        synchronized (this) {
            if (!running) return;
            shutdown = new OriginalShutdownBody63(Thread.currentThread(),
                    notifyPeer && established ? peerAddress.get() : null);
            originalShutdownBody63 = shutdown;
            running = false;
            established = false;
            ConnectionOutcome current = connectionOutcome.get();
            connectionOutcome.set(new ConnectionOutcome(ConnectionPhase.CLOSED, current.peer()));
            connectionChanged.countDown();
        }
        shutdown.bodyEntered = true;
        try {
            performOriginalShutdownBody63(reason, shutdown);
            shutdown.normalReturnObserved = true;
        } catch (RuntimeException | Error shutdownFailure) {
            shutdown.firstFailure.compareAndSet(null, shutdownFailure);
            throw shutdownFailure;
        } finally {
            shutdown.bodyReturned = true;
            shutdown.bodyReturnObserved.countDown();
        }
    }

    /**
     * Order matters. Pending reliable sends fail first, and an optional close notice goes out on
     * its own thread with up to 100 ms to finish. The transport then closes, so a blocked receive
     * returns. Other threads are interrupted and joined within a shared 1 s deadline, assembly
     * state is cleared, and onClosed runs last.
     */
    private void performOriginalShutdownBody63(String reason, OriginalShutdownBody63 shutdown) {
        InetSocketAddress notifyTarget = shutdown.notifyTarget;
        // A sender blocked in get then fails at once with ExecutionException, which send reports
        // as IOException.
        pendingAcks.values().forEach(ack -> ack.completeExceptionally(new IOException("Direct session closed")));
        pendingAcks.clear();
        Thread closeNotice = null;
        if (notifyTarget != null) {
            try {
                // The notice is encrypted on the shutdown thread; the notice thread only sends it,
                // and a send failure becomes the shutdown body's first failure.
                byte[] packet = encryptedPacket(TYPE_CLOSE, Channel.CONTROL, 0,
                        nextMessageIdentifier(), 0, 0, new byte[0]);
                OriginalThreadBody63 closeBody = retainOriginalThread63(
                        OriginalThreadRole63.CLOSE_NOTICE, () -> {
                            try { socket.send(packet, notifyTarget); }
                            catch (IOException e) {
                                shutdown.firstFailure.compareAndSet(null, e);
                                retainOriginalRecordFault59(socket, establishedRecordRoute, e);
                            }
                        });
                shutdown.originalNotifier = closeBody;
                closeNotice = closeBody.allocateOriginal63("front-support-direct-close");
                closeBody.startOriginal63();
                closeNotice.join(100);
            }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            catch (IOException e) { shutdown.firstFailure.compareAndSet(null, e); retainOriginalRecordFault59(socket, establishedRecordRoute, e); }
            catch (Exception e) { shutdown.firstFailure.compareAndSet(null, e); }
        }
        try {
            socket.close();
            shutdown.socketCloseReturned = true;
        }
        catch (RuntimeException | Error socketFailure) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, socketFailure);
            throw socketFailure;
        }
        // A notice thread still alive after the socket closed is interrupted. No thread is
        // interrupted or joined by itself, since shutdown can run on the receiver, keepalive or
        // watchdog thread.
        if (closeNotice != null && closeNotice.isAlive()) closeNotice.interrupt();
        Thread keepalive = keepaliveThread;
        if (keepalive != null && keepalive != Thread.currentThread()) keepalive.interrupt();
        Thread watchdog = watchdogThread;
        if (watchdog != null && watchdog != Thread.currentThread()) watchdog.interrupt();
        Thread receiver = receiverThread;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        joinUntil(receiver, deadline); joinUntil(keepalive, deadline);
        joinUntil(watchdog, deadline);
        synchronized (assemblyLock) {
            assemblies.clear(); assemblyBytes = 0;
            completedReliable.clear(); retiredReliable.clear();
        }
        try {
            listener.onClosed(reason);
            shutdown.closedCallbackReturned = true;
        }
        catch (RuntimeException | Error callbackFailure) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, callbackFailure);
            throw callbackFailure;
        }
    }

    /**
     * Joins until the shared deadline, for at least 1 ms. It skips a null thread or the caller's
     * own thread and gives up once the deadline has passed.
     */
    private static void joinUntil(Thread thread, long deadline) {
        if (thread == null || thread == Thread.currentThread()) return;
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) return;
        try {
            thread.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
