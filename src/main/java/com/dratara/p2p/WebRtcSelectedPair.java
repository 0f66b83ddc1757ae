package com.dratara.p2p;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Admits a WebRTC route only when its stats show a direct pair to the DTLS peer of the offer. */
public final class WebRtcSelectedPair {
    /**
     * One stats entry: its type ("candidate-pair", "local-candidate", "remote-candidate",
     * "transport", "certificate", …) and its members as the SDK reports them.
     */
    public record Stat(String type, Map<String, Object> members) {
    }

    private static final Set<String> DIRECT_CANDIDATES = Set.of("host", "srflx", "prflx");

    private WebRtcSelectedPair() {
    }

    /**
     * Returns the id of the selected candidate pair. Requires exactly one transport with DTLS
     * "connected"; its selected pair "succeeded" and nominated; local and remote candidates of type
     * host, srflx or prflx, never relay; and its remote certificate's sha-256 fingerprint equal to
     * {@code remoteFingerprint} as {@link WebRtcDataDescription#require} returns it. Only the members
     * that survive the worker payload round trip are read.
     */
    public static String requireDirect(Map<String, Stat> stats, String remoteFingerprint) throws IOException {
        if (stats == null || remoteFingerprint == null) throw refused();
        Stat transport = null;
        for (Stat stat : stats.values()) {
            if (stat != null && "transport".equals(stat.type())) {
                if (transport != null) throw refused();
                transport = stat;
            }
        }
        if (transport == null || !"connected".equals(member(transport, "dtlsState"))) throw refused();
        String pairId = text(transport, "selectedCandidatePairId");
        Stat pair = stat(stats, pairId, "candidate-pair");
        if (!"succeeded".equals(member(pair, "state")) || !Boolean.TRUE.equals(member(pair, "nominated"))) {
            throw refused();
        }
        for (String side : new String[] {"local", "remote"}) {
            Stat candidate = stat(stats, text(pair, side + "CandidateId"), side + "-candidate");
            if (!DIRECT_CANDIDATES.contains(member(candidate, "candidateType"))) throw refused();
        }
        Stat certificate = stat(stats, text(transport, "remoteCertificateId"), "certificate");
        if (!"sha-256".equals(text(certificate, "fingerprintAlgorithm").toLowerCase(Locale.ROOT))
                || !remoteFingerprint.equals("sha-256 " + text(certificate, "fingerprint").toUpperCase(Locale.ROOT))) {
            throw refused();
        }
        return pairId;
    }

    private static Stat stat(Map<String, Stat> stats, String id, String type) throws IOException {
        Stat stat = stats.get(id);
        if (stat == null || !type.equals(stat.type())) throw refused();
        return stat;
    }

    private static Object member(Stat stat, String name) {
        return stat.members() == null ? null : stat.members().get(name);
    }

    private static String text(Stat stat, String name) throws IOException {
        if (!(member(stat, name) instanceof String value) || value.isEmpty()) throw refused();
        return value;
    }

    private static IOException refused() {
        return new IOException("WebRTC selected pair is not a direct route to the offered peer");
    }
}
