/*
 * Tests WebRtcRecordPipe, built from a supplier that returns true here, a sink that collects sent
 * records, a retirement counter and, in the last two tests, a scope object. After admitOpen, sends
 * reach the sink and received buffers come back through receive with recordPeer as their source. A
 * read with nothing queued times out without ending the pipe. Close retires the pipe once, and the
 * scoped queries report the withdrawal and keep the first recorded failure.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class WebRtcRecordPipeTest {
    /**
     * JUnit builds a new instance per test method, so sent starts empty and retired starts at zero
     * in every test.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final AtomicInteger retired = new AtomicInteger();

    @Test
    void carriesRecordsBothWaysThroughTheFixedPeer() throws IOException {
        WebRtcRecordPipe pipe = new WebRtcRecordPipe(() -> true, sent::add, retired::incrementAndGet);
        pipe.admitOpen("CP1");
        pipe.send(new byte[] {1, 2, 3}, pipe.recordPeer());
        assertArrayEquals(new byte[] {1, 2, 3}, sent.get(0));
        // A 1465-byte record, one byte over the 1464 limit passed to receive, is refused with
        // IOException.
        assertThrows(IOException.class, () -> pipe.send(new byte[1465], pipe.recordPeer()));
        // Passing true accepts the buffer; the last test shows that false makes it an invalid
        // record.
        pipe.received(ByteBuffer.wrap(new byte[] {4, 5}), true);
        PeerPacketTransport.Received received = pipe.receive(1464);
        assertArrayEquals(new byte[] {4, 5}, received.bytes());
        assertEquals(pipe.recordPeer(), received.source());
    }

    @Test
    void aReadWithNothingQueuedTimesOut() throws IOException {
        WebRtcRecordPipe pipe = new WebRtcRecordPipe(() -> true, sent::add, retired::incrementAndGet);
        pipe.admitOpen("CP1");
        pipe.setReadTimeout(50);
        assertThrows(SocketTimeoutException.class, () -> pipe.receive(1464));
        // The timeout leaves the pipe established, so the caller can simply read again.
        assertTrue(pipe.isEstablished());
    }

    @Test
    void closeRetiresOnceAndAScopedPipeReportsItsOwnWithdrawal() throws IOException {
        Object scope = new Object();
        WebRtcRecordPipe pipe = new WebRtcRecordPipe(() -> true, sent::add, retired::incrementAndGet, scope);
        pipe.admitOpen("CP1");
        pipe.close();
        // The second close changes nothing more: retired stays at 1.
        pipe.close();
        assertEquals(1, retired.get());
        // Reading after close throws the withdrawal exception, which isOriginalWithdrawal59 then
        // matches against the same scope.
        WebRtcRecordPipe.OriginalWithdrawn59 withdrawn =
                assertThrows(WebRtcRecordPipe.OriginalWithdrawn59.class, () -> pipe.receive(1464));
        assertTrue(pipe.isOriginalWithdrawal59(scope, withdrawn));
        // A failure recorded after the close means the withdrawal no longer counts as normal for
        // that scope.
        pipe.recordOriginalFailure59(new IOException("peer fault"));
        assertEquals(false, pipe.isOriginalNormalWithdrawal59(scope));
    }

    @Test
    void anInvalidRecordIsTheFirstFailureAndClosesThePipe() throws IOException {
        Object scope = new Object();
        WebRtcRecordPipe pipe = new WebRtcRecordPipe(() -> true, sent::add, retired::incrementAndGet, scope);
        pipe.admitOpen("CP1");
        // The false flag marks the record invalid; it is expected to become the first failure and
        // to close and retire the pipe.
        pipe.received(ByteBuffer.wrap(new byte[] {1}), false);
        Throwable first = pipe.originalFirstFailure59(scope);
        // A later failure does not replace the first one reported for the scope.
        pipe.recordOriginalFailure59(new IOException("later"));
        assertTrue(pipe.isClosed());
        assertEquals(first, pipe.originalFirstFailure59(scope));
        assertEquals(1, retired.get());
    }
}
