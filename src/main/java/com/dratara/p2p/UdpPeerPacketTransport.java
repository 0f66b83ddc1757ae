/*
 * Sends and receives whole UDP datagrams on a socket supplied by the caller, returning each
 * received payload as a fresh copy together with its sender's endpoint.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Objects;

/** Peer packet transport over a UDP socket; reuses its receive buffer. */
final class UdpPeerPacketTransport implements PeerPacketTransport {
    private final DatagramSocket socket;
    /**
     * Grown on demand, reused across receives and guarded by receive's lock.
     */
    private byte[] receiveBytes;
    private DatagramPacket receivePacket;

    UdpPeerPacketTransport(DatagramSocket socket) {
        this.socket = Objects.requireNonNull(socket);
    }

    @Override
    public void send(byte[] bytes, InetSocketAddress endpoint) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, endpoint));
    }

    @Override
    public synchronized Received receive(int maxDatagramBytes) throws IOException {
        if (maxDatagramBytes < 1 || maxDatagramBytes > 65_535)
            throw new IllegalArgumentException(
                    "UDP receive bound must be between 1 and 65535 bytes");
        // The buffer only grows. A smaller bound reuses the larger array but limits the packet to
        // maxDatagramBytes, so a longer datagram is cut to that many bytes.
        if (receiveBytes == null || receiveBytes.length < maxDatagramBytes) {
            receiveBytes = new byte[maxDatagramBytes];
            receivePacket = new DatagramPacket(receiveBytes, maxDatagramBytes);
        } else {
            receivePacket.setData(receiveBytes, 0, maxDatagramBytes);
        }
        socket.receive(receivePacket);
        // The copy keeps the returned payload intact when the next receive overwrites the shared
        // buffer.
        byte[] payload = Arrays.copyOfRange(receiveBytes, receivePacket.getOffset(),
                receivePacket.getOffset() + receivePacket.getLength());
        return new Received(payload, new InetSocketAddress(
                receivePacket.getAddress(), receivePacket.getPort()));
    }

    /**
     * Zero makes receive block until a datagram arrives.
     */
    @Override public void setReadTimeout(int milliseconds) throws IOException {
        socket.setSoTimeout(milliseconds);
    }
    @Override public boolean isClosed() { return socket.isClosed(); }
    @Override public void close() { socket.close(); }
}
