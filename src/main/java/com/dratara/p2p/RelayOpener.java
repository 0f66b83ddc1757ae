package com.dratara.p2p;

/** Opens the relay transport of a session when the direct path cannot be established. */
@FunctionalInterface
public interface RelayOpener {
    PeerPacketTransport open() throws Exception;
}
