/*
 * Runs UdpPeerPacketTransport over two loopback sockets. One sends three bytes to the other, the
 * receiver gets them with the sender's address as the source, and a short read timeout with
 * nothing pending raises SocketTimeoutException.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;

class UdpPeerPacketTransportTest {
    @Test
    void sendsReceivesAndTimesOutOnLoopback() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick free ports, and try-with-resources closes both sockets even
        // when an assertion fails.
        try (DatagramSocket a = new DatagramSocket(0, loopback); DatagramSocket b = new DatagramSocket(0, loopback)) {
            PeerPacketTransport sender = new UdpPeerPacketTransport(a);
            PeerPacketTransport receiver = new UdpPeerPacketTransport(b);
            receiver.setReadTimeout(2_000);
            sender.send(new byte[] {1, 2, 3}, (InetSocketAddress) b.getLocalSocketAddress());
            // 1_400 is the length limit passed to receive; the three-byte datagram fits well
            // within it.
            PeerPacketTransport.Received received = receiver.receive(1_400);
            assertArrayEquals(new byte[] {1, 2, 3}, received.bytes());
            assertEquals(a.getLocalSocketAddress(), received.source());
            // Shortened to 50 ms so the empty read fails quickly.
            receiver.setReadTimeout(50);
            assertThrows(SocketTimeoutException.class, () -> receiver.receive(1_400));
        }
    }
}
