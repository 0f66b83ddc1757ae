/*
 * Tests WebRtcSelectedPair.requireDirect on a hand-built stats report, where the transport entry
 * links by ID to its selected candidate pair and remote certificate. A route reached through a
 * server-reflexive remote candidate should give back the pair's ID; a relay route, or an expected
 * fingerprint that is not the one given, should raise IOException.
 */
package com.dratara.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class WebRtcSelectedPairTest {
    /**
     * The expected remote fingerprint, written as the algorithm, a space and the value, so it is
     * paired with the sha-256 certificate entry that report builds.
     */
    private static final String REMOTE = "sha-256 " + WebRtcDataDescriptionTest.FINGERPRINT;

    /** The admission members of a stats report of a connected route, with the given remote candidate type. */
    private static Map<String, WebRtcSelectedPair.Stat> report(String remoteType) {
        // Entries are keyed by the IDs that other entries name, such as selectedCandidatePairId
        // CP1 and remoteCertificateId CF1.
        Map<String, WebRtcSelectedPair.Stat> stats = new HashMap<>();
        stats.put("T01", new WebRtcSelectedPair.Stat("transport", Map.of("dtlsState", "connected",
                "selectedCandidatePairId", "CP1", "remoteCertificateId", "CF1")));
        stats.put("CP1", new WebRtcSelectedPair.Stat("candidate-pair", Map.of("state", "succeeded",
                "nominated", true, "localCandidateId", "IL", "remoteCandidateId", "IR")));
        stats.put("IL", new WebRtcSelectedPair.Stat("local-candidate", Map.of("candidateType", "host", "protocol", "udp")));
        stats.put("IR", new WebRtcSelectedPair.Stat("remote-candidate", Map.of("candidateType", remoteType, "protocol", "udp")));
        stats.put("CF1", new WebRtcSelectedPair.Stat("certificate", Map.of("fingerprintAlgorithm", "sha-256",
                "fingerprint", WebRtcDataDescriptionTest.FINGERPRINT)));
        return stats;
    }

    @Test
    void returnsTheSelectedPairOfADirectRoute() throws IOException {
        // The result is the map key of the candidate-pair entry, not any field inside it.
        assertEquals("CP1", WebRtcSelectedPair.requireDirect(report("srflx"), REMOTE));
    }

    @Test
    void refusesARelayPairOrAnotherPeersCertificate() {
        // The same report with only the remote candidate type changed to relay.
        assertThrows(IOException.class, () -> WebRtcSelectedPair.requireDirect(report("relay"), REMOTE));
        assertThrows(IOException.class, () -> WebRtcSelectedPair.requireDirect(report("host"),
                "sha-256 " + "00:".repeat(31) + "00"));
    }
}
