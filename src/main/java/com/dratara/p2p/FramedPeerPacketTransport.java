/*
 * Carries whole packets over one TCP socket to a single fixed peer, framing each as a two-byte
 * big-endian length followed by the payload. Sends are serialized by a lock so concurrent writers
 * cannot interleave one record's header with another's body. Receive keeps its header and payload
 * progress in fields, so a read timeout leaves a partial record that the next call resumes. Any
 * other I/O failure during receive closes the socket.
 */
package com.dratara.p2p;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;

/**
 * Datagram-like exchange wrapper over a relay TCP stream.
 *
 * <p>A 2-byte big-endian length prefix preserves the packet boundaries.
 */
final class FramedPeerPacketTransport implements PeerPacketTransport {
    /**
     * Payload limit for both directions, well below the 65535 that the two-byte prefix could
     * encode.
     */
    static final int MAX_RECORD_BYTES = 1464;

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    private final InetSocketAddress peer;
    private final byte[] header = new byte[2];
    private final Object writeLock = new Object();
    /**
     * These counters and the buffers persist between receive calls; receive takes no lock, so they
     * assume a single reading thread.
     */
    private int headerRead;
    private byte[] pending;
    private int payloadRead;

    FramedPeerPacketTransport(Socket socket, InetSocketAddress peer) throws IOException {
        this.socket = Objects.requireNonNull(socket);
        this.peer = Objects.requireNonNull(peer);
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        // Disables Nagle's algorithm so that small records are sent without waiting to coalesce.
        socket.setTcpNoDelay(true);
    }

    @Override
    public void send(byte[] packet, InetSocketAddress destination) throws IOException {
        if (!peer.equals(destination)) {
            throw new IOException("Relay peer mismatch");
        }
        // Empty packets are refused because a zero length is also rejected as invalid on the
        // receiving side.
        if (packet == null || packet.length == 0 || packet.length > MAX_RECORD_BYTES) {
            throw new IOException("Relay record exceeds limit");
        }
        synchronized (writeLock) {
            // High byte first, then low byte: a length of 1464 (0x05B8) is written as 0x05 then
            // 0xB8.
            output.write(packet.length >>> 8);
            output.write(packet.length & 0xff);
            output.write(packet);
            output.flush();
        }
    }

    @Override
    public Received receive(int maxPacketBytes) throws IOException {
        // Partial header and payload progress is kept across read timeouts.
        try {
            while (headerRead < header.length) {
                int read = input.read(header, headerRead, header.length - headerRead);
                if (read < 0) {
                    throw new EOFException("Relay disconnected");
                }
                headerRead += read;
            }
            // A non-null pending means an earlier call already parsed this header and timed out
            // mid-payload, so the length must not be read again.
            if (pending == null) {
                int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                // The caller's limit is checked too; the socket is then closed because the stream
                // cannot be resynchronized after a rejected header.
                if (length == 0 || length > MAX_RECORD_BYTES || length > maxPacketBytes) {
                    throw new IOException("Invalid relay record length");
                }
                pending = new byte[length];
            }
            while (payloadRead < pending.length) {
                int read = input.read(pending, payloadRead, pending.length - payloadRead);
                if (read < 0) {
                    throw new EOFException("Relay disconnected mid-record");
                }
                payloadRead += read;
            }
            byte[] packet = pending;
            pending = null;
            headerRead = 0;
            payloadRead = 0;
            return new Received(packet, peer);
        } catch (SocketTimeoutException exception) {
            throw exception;
        } catch (IOException exception) {
            close();
            throw exception;
        }
    }

    @Override
    public void setReadTimeout(int timeoutMillis) throws IOException {
        socket.setSoTimeout(timeoutMillis);
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isRelay() {
        return true;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException _exception) {
        }
    }
}
