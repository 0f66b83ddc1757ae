package com.dratara.p2p;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Packet transport through the portal's relay, used when the direct path cannot be established.
 *
 * <p>Wire contract (the portal implements the same):
 * <ul>
 * <li>The client opens a WebSocket to the portal's base URL with {@code http} changed to
 *     {@code ws} and {@code https} to {@code wss}, path
 *     {@code /api/v1/relay/socket?sessionId=<session id>&role=<CONTROLLER|HOST>} and header
 *     {@code Authorization: Bearer <ticket>}, the ticket coming from
 *     {@code POST /api/v1/relay/ticket}. The opening handshake must finish within 15 s.</li>
 * <li>Each packet is one binary WebSocket message of 1 to 1464 bytes, in both directions; the
 *     portal passes each message unchanged to the other role of the same session. Text
 *     messages are not used: receiving one, or a binary message over 1464 bytes, drops the
 *     connection.</li>
 * <li>Either end ends the relay with a close frame (this transport sends code 1000 and then
 *     drops the connection); the transport is closed from then on.</li>
 * </ul>
 * Packets may only be sent to {@link #PEER} and always arrive from it.
 */
public final class RelayWebSocketTransport implements PeerPacketTransport {
    /** The synthetic address that stands for the peer behind the relay (TEST-NET-1, never routed). */
    public static final InetSocketAddress PEER = new InetSocketAddress("192.0.2.1", 1024);
    private static final int MAX_RECORD_BYTES = FramedPeerPacketTransport.MAX_RECORD_BYTES;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /** Queued once the socket is gone, so a waiting receive wakes up and fails. */
    private static final byte[] GONE = new byte[0];

    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final Object sendLock = new Object();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private volatile WebSocket socket;
    private volatile boolean closed;
    private volatile int readTimeout;

    private RelayWebSocketTransport() {
    }

    public static RelayWebSocketTransport connect(String baseUrl, String sessionId,
            DirectP2pSession.Role role, String ticket) throws IOException {
        if (baseUrl == null || !baseUrl.matches("(?i)https?://.+") || sessionId == null
                || role == null || ticket == null) {
            throw new IllegalArgumentException("Relay address, session, role and ticket are required");
        }
        URI uri = URI.create(baseUrl.replaceFirst("(?i)^http", "ws")
                + "/api/v1/relay/socket?sessionId=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8)
                + "&role=" + role.name());
        RelayWebSocketTransport transport = new RelayWebSocketTransport();
        CompletableFuture<WebSocket> opening = CLIENT.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + ticket)
                .buildAsync(uri, transport.new Listener());
        try {
            transport.socket = opening.get();
        } catch (ExecutionException error) {
            throw new IOException("Could not open the relay", error.getCause());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            opening.thenAccept(WebSocket::abort);
            throw new InterruptedIOException("Relay opening was interrupted");
        }
        return transport;
    }

    @Override
    public void send(byte[] packet, InetSocketAddress destination) throws IOException {
        if (!PEER.equals(destination)) {
            throw new IOException("Relay peer mismatch");
        }
        if (packet == null || packet.length == 0 || packet.length > MAX_RECORD_BYTES) {
            throw new IOException("Relay record exceeds limit");
        }
        // WebSocket allows one outstanding binary send; waiting for it under the lock also keeps
        // the caller's array untouched until it has been written.
        synchronized (sendLock) {
            if (closed) {
                throw new IOException("Relay closed");
            }
            try {
                socket.sendBinary(ByteBuffer.wrap(packet), true).get();
            } catch (ExecutionException error) {
                close();
                throw new IOException("Relay send failed", error.getCause());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Relay send was interrupted");
            }
        }
    }

    /**
     * Waits for the next message up to the read timeout (0 waits without limit). A message over
     * maxBytes closes the transport and throws.
     */
    @Override
    public Received receive(int maxBytes) throws IOException {
        byte[] packet;
        try {
            int timeout = readTimeout;
            packet = timeout == 0 ? received.take() : received.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Relay receive was interrupted");
        }
        if (packet == null) {
            throw new SocketTimeoutException("Relay read timed out");
        }
        if (packet == GONE) {
            received.add(GONE);
            throw new IOException("Relay closed");
        }
        if (packet.length > maxBytes) {
            close();
            throw new IOException("Invalid relay record length");
        }
        // The next message is requested only now, so at most one waits in the queue.
        socket.request(1);
        return new Received(packet, PEER);
    }

    @Override
    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isRelay() {
        return true;
    }

    @Override
    public void close() {
        gone();
        WebSocket current = socket;
        current.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((ignored, error) -> current.abort());
    }

    private void gone() {
        closed = true;
        received.add(GONE);
    }

    /** Runs on the WebSocket's own thread, one call at a time. */
    private final class Listener implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            byte[] part = new byte[data.remaining()];
            data.get(part);
            partial.writeBytes(part);
            if (partial.size() > MAX_RECORD_BYTES) {
                gone();
                webSocket.abort();
            } else if (last) {
                received.add(partial.toByteArray());
                partial.reset();
            } else {
                webSocket.request(1);
            }
            return null;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            gone();
            webSocket.abort();
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            gone();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            gone();
        }
    }
}
