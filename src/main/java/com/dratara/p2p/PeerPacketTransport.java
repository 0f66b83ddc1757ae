package com.dratara.p2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/** Carries whole packets to and from one peer: a UDP socket, a framed stream, a relay or a data channel. */
public interface PeerPacketTransport {
    /** One packet and the address it came from. */
    record Received(byte[] bytes, InetSocketAddress source) {
    }

    void send(byte[] packet, InetSocketAddress destination) throws IOException;

    /**
     * Waits for the next packet of at most {@code maxBytes}.
     *
     * @throws SocketTimeoutException when the read timeout passes first; the transport stays usable
     */
    Received receive(int maxBytes) throws IOException;

    void setReadTimeout(int millis) throws IOException;

    boolean isClosed();

    /** True only when packets pass through the portal's relay rather than straight to the peer. */
    default boolean isRelay() {
        return false;
    }

    void close();
}
