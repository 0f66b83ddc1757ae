package com.dratara.controller;

import com.dratara.p2p.EstablishedPeerPacketTransport;

import java.io.IOException;

/**
 * One answering WebRTC data-channel route as the host agent drives it: gather the answer, accept
 * it once after signaling, then wait for the admitted direct route. The in-process route and the
 * worker-process proxy each keep their own state; any failure closes the whole route.
 */
abstract class WindowsRtcParentRoute59 {
    /** Returns the gathered answer SDP, candidates included; a timeout or failure closes the route. */
    abstract String gatheredAnswer(int timeoutMillis) throws IOException;

    /** Admits the published answer at most once; anything else closes the route. */
    abstract void answerAccepted() throws IOException;

    /** Returns the record transport only once the direct pair is admitted and established. */
    abstract EstablishedPeerPacketTransport awaitRoute(int timeoutMillis) throws IOException;

    /** Retires the route; repeated calls do nothing more. */
    public abstract void close();

    /** True only once retirement ran and every Java thread of the route returned normally. */
    abstract boolean originalJavaCleanupThreadsReturned();
}
