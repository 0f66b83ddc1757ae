package com.dratara.p2p;

import java.net.InetSocketAddress;

/** A direct, non-relay packet transport to an established peer. */
public interface EstablishedPeerPacketTransport extends PeerPacketTransport {
    InetSocketAddress recordPeer();
    boolean isEstablished();
    /**
     * Non-relay by default, matching this interface's direct-transport contract.
     */
    @Override default boolean isRelay() { return false; }
}
