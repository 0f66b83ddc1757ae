package com.dratara.p2p;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain-text checks of the gathered session descriptions and the STUN server of a data-only WebRTC
 * record route. webrtc-java has no SDP parser, so only the lines this route relies on are read.
 */
public final class WebRtcDataDescription {
    private static final int MAX_SDP_CHARS = 16_384;
    private static final int MAX_STUN_CHARS = 512;
    private static final Pattern FINGERPRINT =
            Pattern.compile("a=fingerprint:sha-256 ((?:[0-9A-Fa-f]{2}:){31}[0-9A-Fa-f]{2})");
    private static final Pattern STUN =
            Pattern.compile("stun:(?:[A-Za-z0-9.-]{1,253}|\\[[0-9A-Fa-f:.]{2,45}\\]):([0-9]{1,5})");

    private WebRtcDataDescription() {
    }

    /**
     * Accepts a gathered data-only description and returns its DTLS fingerprint as "sha-256 " plus
     * upper-case hex pairs, the form {@link WebRtcSelectedPair#requireDirect} compares. The text must
     * be at most 16384 printable ASCII characters in CRLF-ended lines starting with "v=0", with exactly
     * one media section, the data channel "m=application PORT UDP/DTLS/SCTP webrtc-datachannel", at
     * least one candidate (candidates travel inside the description), exactly one sha-256 fingerprint
     * and one DTLS role: "actpass" in an offer, "active" or "passive" in an answer.
     */
    public static String require(String sdp, boolean offer) throws IOException {
        if (sdp == null || sdp.length() > MAX_SDP_CHARS || !sdp.startsWith("v=0\r\n") || !sdp.endsWith("\r\n")) {
            throw invalid();
        }
        int mediaSections = 0;
        int candidates = 0;
        String fingerprint = null;
        String setup = null;
        // Splitting on CRLF leaves any lone CR or LF inside a line, where the character check refuses it.
        for (String line : sdp.substring(0, sdp.length() - 2).split("\r\n", -1)) {
            if (!line.matches("[\\x20-\\x7e]+")) throw invalid();
            if (line.startsWith("m=")) {
                mediaSections++;
                if (!line.matches("m=application [0-9]{1,5} UDP/DTLS/SCTP webrtc-datachannel")) throw invalid();
            } else if (line.startsWith("a=candidate:")) {
                candidates++;
            } else if (line.startsWith("a=fingerprint:")) {
                Matcher matcher = FINGERPRINT.matcher(line);
                if (fingerprint != null || !matcher.matches()) throw invalid();
                fingerprint = "sha-256 " + matcher.group(1).toUpperCase(Locale.ROOT);
            } else if (line.startsWith("a=setup:")) {
                if (setup != null) throw invalid();
                setup = line.substring("a=setup:".length());
            }
        }
        boolean role = offer ? "actpass".equals(setup) : ("active".equals(setup) || "passive".equals(setup));
        if (mediaSections != 1 || candidates == 0 || fingerprint == null || !role) throw invalid();
        return fingerprint;
    }

    /** Accepts "stun:host:port" of at most 512 characters: a host name, IPv4 or [IPv6], port 1..65535. */
    public static void requireStun(String url) throws IOException {
        Matcher matcher = url == null || url.length() > MAX_STUN_CHARS ? null : STUN.matcher(url);
        if (matcher == null || !matcher.matches()) throw new IOException("Invalid WebRTC STUN server");
        int port = Integer.parseInt(matcher.group(1));
        if (port < 1 || port > 65_535) throw new IOException("Invalid WebRTC STUN server");
    }

    private static IOException invalid() {
        return new IOException("Invalid data-only WebRTC description");
    }
}
