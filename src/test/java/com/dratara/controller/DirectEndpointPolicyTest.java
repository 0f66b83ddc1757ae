/*
 * Tests DirectEndpointPolicy on its own: which host strings count as private IPv4 literals, and
 * how a device map's endpoint candidates are read into Endpoint records. Refused entries and
 * repeats are dropped, while a candidate missing its port makes the whole read fail.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DirectEndpointPolicyTest {
    /**
     * Builds one candidate map with a long port, matching what fromDevice receives from parsed
     * JSON.
     */
    private static Map<String, Object> endpoint(String host, long port) {
        return Map.of("host", host, "port", port);
    }

    @Test
    void acceptsOnlyPrivateIpv4Literals() {
        assertTrue(DirectEndpointPolicy.isPrivateMetadataLiteral("192.168.1.20"));
        assertTrue(DirectEndpointPolicy.isPrivateMetadataLiteral("10.0.0.5"));
        assertTrue(DirectEndpointPolicy.isPrivateMetadataLiteral("172.31.255.1"));
        assertFalse(DirectEndpointPolicy.isPrivateMetadataLiteral("8.8.8.8"));
        assertFalse(DirectEndpointPolicy.isPrivateMetadataLiteral("172.32.0.1"));
        assertFalse(DirectEndpointPolicy.isPrivateMetadataLiteral("host.local"));
        assertFalse(DirectEndpointPolicy.isPrivateMetadataLiteral("010.0.0.1"));
        assertFalse(DirectEndpointPolicy.isPrivateMetadataLiteral(null));
    }

    @Test
    void readsPublishedEndpointsAndDropsRefusedOnes() throws IOException {
        // Ports are Long, as the portal's JSON reader gives whole numbers.
        Map<String, Object> device = Map.of("deviceId", "123456789", "endpointCandidates", List.of(
                endpoint("192.168.1.20", 8989L), endpoint("8.8.8.8", 8989L), endpoint("pc.example", 8989L),
                endpoint("10.0.0.5", 22L), endpoint("192.168.1.20", 8989L)));
        assertEquals(List.of(new DirectEndpointPolicy.Endpoint("192.168.1.20", 8989)),
                DirectEndpointPolicy.fromDevice(device));
        // A device with no endpointCandidates key yields an empty list rather than an error.
        assertEquals(List.of(), DirectEndpointPolicy.fromDevice(Map.of("deviceId", "123456789")));
        // A candidate without a port, here in a map that also has no deviceId, is refused with
        // IOException rather than skipped.
        assertThrows(IOException.class, () -> DirectEndpointPolicy.fromDevice(
                Map.of("endpointCandidates", List.of(Map.of("host", "192.168.1.20")))));
    }
}
