/*
 * Tests WebRtcDataDescription against a fixed offer that has only a data channel. require returns
 * the fingerprint upper-cased with its algorithm prefix when the description is of the expected
 * kind. It throws IOException for an added media section, for missing candidates, or for an offer
 * checked as an answer. requireStun accepts a stun URL with host and port and refuses another
 * scheme, a missing or zero port, and a very long host.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class WebRtcDataDescriptionTest {
    /**
     * Written in upper case here while the offer embeds it in lower case, so the expected return
     * shows that require upper-cases it.
     */
    static final String FINGERPRINT = "96:CA:EE:02:CA:CB:82:74:A6:D7:1E:6D:E8:8B:5A:E1:"
            + "CF:E5:5F:18:A4:34:7F:24:1A:33:F0:A5:25:BF:B2:42";
    /** A gathered libwebrtc offer for the record channel, as webrtc-java 0.14.0 produces it. */
    static final String OFFER = String.join("\r\n", "v=0", "o=- 8970780677637716614 2 IN IP4 127.0.0.1", "s=-",
            "t=0 0", "a=group:BUNDLE 0", "a=msid-semantic: WMS", "m=application 57186 UDP/DTLS/SCTP webrtc-datachannel",
            "c=IN IP4 192.0.2.2", "a=candidate:3567312298 1 udp 2122194687 192.0.2.2 57186 typ host generation 0",
            "a=ice-ufrag:KhTP", "a=ice-pwd:B8Ko9DzpQlIAFvf/XKbuy2S+", "a=fingerprint:sha-256 " + FINGERPRINT.toLowerCase(),
            "a=setup:actpass", "a=mid:0", "a=sctp-port:5000", "");

    @Test
    void returnsTheOfferFingerprintInCanonicalForm() throws IOException {
        assertEquals("sha-256 " + FINGERPRINT, WebRtcDataDescription.require(OFFER, true));
    }

    @Test
    void refusesAMediaSectionOrADescriptionWithoutCandidates() {
        String video = OFFER + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n";
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(video, true));
        // The pattern removes each whole candidate line including its CRLF and leaves the rest of
        // the offer intact.
        String noCandidates = OFFER.replaceAll("a=candidate:[^\r]*\r\n", "");
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(noCandidates, true));
    }

    @Test
    void anOfferIsNotAcceptedAsAnAnswer() {
        // The same offer that passes as an offer fails when require is told to expect an answer.
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(OFFER, false));
    }

    @Test
    void acceptsOnlyStunHostAndPort() throws IOException {
        WebRtcDataDescription.requireStun("stun:stun.example.org:3478");
        // Covers a turn scheme, a missing port, port 0 and a 600-character host.
        for (String url : new String[] {"turn:stun.example.org:3478", "stun:stun.example.org", "stun:host:0",
                "stun:" + "a".repeat(600) + ":3478"}) {
            assertThrows(IOException.class, () -> WebRtcDataDescription.requireStun(url), url);
        }
    }
}
