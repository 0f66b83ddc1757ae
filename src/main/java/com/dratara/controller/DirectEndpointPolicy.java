package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which direct LAN endpoints may be taken from device metadata: only a private IPv4
 * literal (10/8, 172.16/12, 192.168/16) on the support port. A host name is never accepted, so no
 * endpoint can make the controller resolve a name or leave the local network.
 */
final class DirectEndpointPolicy {
    /** The port a Host listens on for direct sessions (LanDiscovery's SUPPORT_PORT). */
    private static final int SUPPORT_PORT = 8989;
    /** Device metadata key holding the endpoint list: [{"host": "192.168.1.20", "port": 8989}]. */
    private static final String METADATA_KEY = "endpointCandidates";

    record Endpoint(String host, int port) {}

    private DirectEndpointPolicy() {}

    /**
     * True only for a canonical dotted-quad IPv4 literal (no leading zeros, no spaces) in a private
     * range. Examples: "192.168.1.20" and "10.0.0.5" pass; "8.8.8.8", "host.local", "010.0.0.1",
     * "127.0.0.1" and null fail.
     */
    static boolean isPrivateMetadataLiteral(String host) {
        if (host == null || !host.matches("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}"
                + "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])")) return false;
        String[] parts = host.split("\\.");
        int first = Integer.parseInt(parts[0]), second = Integer.parseInt(parts[1]);
        return first == 10 || first == 172 && second >= 16 && second <= 31
                || first == 192 && second == 168;
    }

    /**
     * Reads the endpoint list under {@link #METADATA_KEY} from a device or capability object. A
     * missing or null key gives an empty list. A value that is not a list of objects
     * with exactly the keys host (string) and port (whole number) throws IOException. Well-formed
     * entries that the policy refuses (a public or named host, another port) are dropped, and
     * duplicates are kept once, in document order.
     */
    static List<Endpoint> fromDevice(Map<String, Object> json) throws IOException {
        Object raw = json.get(METADATA_KEY);
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> items)) {
            throw new IOException("Invalid device endpoints");
        }
        List<Endpoint> endpoints = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof Map<?, ?> entry) || !entry.keySet().equals(Set.of("host", "port"))
                    || !(entry.get("host") instanceof String host)
                    || !(entry.get("port") instanceof Number port)
                    || port.doubleValue() != port.longValue()) {
                throw new IOException("Invalid device endpoints");
            }
            Endpoint endpoint = new Endpoint(host, port.intValue());
            if (port.longValue() == SUPPORT_PORT && isPrivateMetadataLiteral(host)
                    && !endpoints.contains(endpoint)) endpoints.add(endpoint);
        }
        return List.copyOf(endpoints);
    }
}
