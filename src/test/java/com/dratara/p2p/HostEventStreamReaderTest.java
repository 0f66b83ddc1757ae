/*
 * Feeds server-sent event streams from in-memory bytes into HostEventStreamReader and records each
 * handler call as a string. The tests check that comment lines and blank separators are skipped
 * under both CRLF and LF endings. They check that a currency check turning false stops delivery
 * with an IOException. They also check that the browser read mode ends on an end event only after
 * the handler has asked for terminal-only reading, and then returns a body tied to that stream and
 * challenge.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class HostEventStreamReaderTest {
    private static final String OFFER = "AbCdEfGhIjKlMnOpQrSt_-";
    private static final String CHALLENGE = "0b6f1c2e-4a4b-4c8e-9f00-1a2b3c4d5e6f";

    /**
     * UTF-8 encoding gives the reader the same bytes a network response would carry.
     */
    private static InputStream body(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each callback is stored as readable text, so a whole sequence of events can be compared with
     * a single list assertion.
     */
    private static final class Recorder implements HostEventStreamReader.Handler {
        final List<String> events = new ArrayList<>();

        @Override public void ready(long generation) {
            events.add("ready " + generation);
        }

        @Override public void wake(long sequence, String offerId) {
            events.add("wake " + sequence + " " + offerId);
        }
    }

    @Test
    void readsReadyAndWakeEventsSkippingComments() throws IOException {
        Recorder handler = new Recorder();
        // Opens with a comment line and CRLF endings, then switches to a bare comment and LF-only
        // endings for the second event, so both line-ending styles are covered in one stream.
        HostEventStreamReader.consume(body(": hi\r\n\r\nevent: ready\r\ndata: {\"generation\":3}\r\n\r\n"
                + ":\n\nevent: wake\ndata: {\"sequence\":3,\"offerId\":\"" + OFFER + "\"}\n\n"),
                () -> true, handler);
        assertEquals(List.of("ready 3", "wake 3 " + OFFER), handler.events);
    }

    @Test
    void stopsCallingTheHandlerOnceNotCurrent() {
        Recorder handler = new Recorder();
        // The check turns false as soon as the first event is recorded, so the wake event after it
        // must not reach the handler; it is reported as an IOException instead.
        BooleanSupplier current = () -> handler.events.isEmpty();
        assertThrows(IOException.class, () -> HostEventStreamReader.consume(body(
                "event: ready\ndata: {\"generation\":1}\n\nevent: wake\ndata: {\"sequence\":1,\"offerId\":\""
                        + OFFER + "\"}\n\n"), current, handler));
        assertEquals(List.of("ready 1"), handler.events);
    }

    @Test
    void browserReadEndsWithItsEndEventAfterTerminalRequest() throws IOException {
        Recorder handler = new Recorder();
        InputStream in = body("event: ready\ndata: {\"generation\":2}\n\n"
                + "event: wake\ndata: {\"sequence\":2,\"offerId\":\"" + OFFER + "\"}\n\n"
                + "event: end\ndata: {\"challengeId\":\"" + CHALLENGE + "\",\"generation\":2}\n\n");
        // The one-element array lets the anonymous handler reach the read object that
        // prepareBrowserRead59 returns; it is filled before consume59 delivers any event.
        HostEventStreamReader.BrowserRead59[] read = new HostEventStreamReader.BrowserRead59[1];
        read[0] = HostEventStreamReader.prepareBrowserRead59(in, () -> true, new HostEventStreamReader.Handler() {
            @Override public void ready(long generation) throws IOException {
                handler.ready(generation);
                // Asking for terminal-only reading inside ready means the wake that follows is not
                // delivered, as the expected event list shows.
                read[0].requestTerminalOnly59();
            }

            @Override public void wake(long sequence, String offerId) {
                handler.wake(sequence, offerId);
            }
        }, CHALLENGE);
        HostEventStreamReader.BrowserBody59 end = read[0].consume59();
        assertEquals(List.of("ready 2"), handler.events);
        // owns59 is expected to hold for the exact stream and challenge passed in, and
        // generation59 to carry the end event's generation, 2.
        assertTrue(end.owns59(in, CHALLENGE));
        assertEquals(2, end.generation59());
        // Without the terminal request the same end event is refused.
        assertThrows(IOException.class, () -> HostEventStreamReader.prepareBrowserRead59(body(
                "event: ready\ndata: {\"generation\":2}\n\nevent: end\ndata: {\"challengeId\":\""
                        + CHALLENGE + "\",\"generation\":2}\n\n"), () -> true, new Recorder(), CHALLENGE)
                .consume59());
    }
}
