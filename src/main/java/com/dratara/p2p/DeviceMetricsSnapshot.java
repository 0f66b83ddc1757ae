/*
 * Turns a host-sent JSON metrics document into an immutable snapshot for one authenticated device.
 * The whole document is rejected on its first invalid value. parse checks the size and the device
 * id, parses through MiniJson, then reads each section with small helpers that enforce types,
 * lengths and ranges and throw IllegalArgumentException. Absent text reads as an empty string and
 * absent numbers as null. State codes, the request id, the sample time and every section object
 * are required.
 */
package com.dratara.p2p;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record DeviceMetricsSnapshot(
        String requestId, long sampledAt, Device device, Cpu cpu,
        Capacity memory, Capacity storage, Gpu gpu, Applications applications
) {
    /**
     * Applied to both the character count and the UTF-8 byte count of the input, and passed to
     * MiniJson as its limit.
     */
    public static final int MAX_BYTES = 32_768;
    /**
     * Longer application lists are rejected, not truncated.
     */
    public static final int MAX_APPLICATIONS = 32;

    public record Device(String name, String model, String manufacturer,
            String deviceId, String os, String connectionStatus) {}
    public record Cpu(String name, Long logicalProcessors, Double usagePercent, String scope) {}
    public record Capacity(Long totalBytes, Long availableBytes) {}
    public record Gpu(
            String state, String name, Long memoryBytes, Double utilizationPercent) {}
    public record Application(
            String name, Double cpuPercent, Long memoryBytes,
            Double gpuPercent, String scope) {}
    public record Applications(String state, List<Application> items) {
        public Applications {
            // List.copyOf makes the list unmodifiable and throws on a null list or a null element.
            items = List.copyOf(items);
        }
    }

    /**
     * Both figures are optional, but when both are present available may not exceed total, e.g.
     * total 8 with available 9 is rejected.
     */
    private static Capacity capacity(Object value) {
        Map<?, ?> map = object(value);
        Long total = integer(map, "totalBytes");
        Long available = integer(map, "availableBytes");
        if (total != null && available != null && available > total) {
            throw new IllegalArgumentException("Available capacity exceeds total");
        }
        return new Capacity(total, available);
    }

    private static Map<?, ?> object(Object value) {
        if (value instanceof Map<?, ?> result) return result;
        throw new IllegalArgumentException("Expected metrics object");
    }

    private static String string(Map<?, ?> value, String key, int limit) {
        Object raw = value.get(key);
        // A missing or null key reads as an empty string rather than an error.
        if (raw == null) return "";
        // Limits count code points, so a supplementary character counts once. Any control
        // character, such as a newline or tab, rejects the value.
        if (raw instanceof String result && result.codePointCount(0, result.length()) <= limit
                && result.codePoints().noneMatch(Character::isISOControl)) {
            return result;
        }
        throw new IllegalArgumentException("Invalid metrics text");
    }

    /**
     * A missing key reads as an empty string, which no accepted set contains, so every code is
     * required.
     */
    private static String code(Map<?, ?> value, String key, Set<String> accepted) {
        String result = string(value, key, 32);
        if (!accepted.contains(result)) {
            throw new IllegalArgumentException("Invalid metrics state");
        }
        return result;
    }

    private static Long integer(Map<?, ?> value, String key) {
        Object raw = value.get(key);
        if (raw == null) return null;
        // Only Long values pass: an Integer, a whole Double like 5.0, or any negative value is
        // rejected.
        if (raw instanceof Long result && result >= 0) return result;
        throw new IllegalArgumentException("Invalid metrics integer");
    }

    private static Double percentage(Map<?, ?> value, String key) {
        Object raw = value.get(key);
        if (raw == null) return null;
        // Any numeric type passes, but NaN, infinities and values outside 0 to 100 are refused.
        if (raw instanceof Number number) {
            double result = number.doubleValue();
            if (Double.isFinite(result) && result >= 0 && result <= 100) return result;
        }
        throw new IllegalArgumentException("Invalid metrics percentage");
    }
    /**
     * Replaces the generated record text so logs never show host-reported names, ids or figures.
     */
    @Override public String toString() { return "DeviceMetricsSnapshot[host-reported, redacted]"; }

    public static DeviceMetricsSnapshot parse(String json, String authenticatedDeviceId) {
        // The character count is checked first, so very long strings are refused before being
        // encoded to count bytes.
        if (json == null || json.length() > MAX_BYTES
                || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Device metrics exceed the document limit");
        }
        if (authenticatedDeviceId == null
                || !authenticatedDeviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("An original device is required");
        }
        Map<?, ?> root = object(MiniJson.parse(json, MAX_BYTES));
        // schemaVersion must be a Long equal to 1; an Integer 1 is not equal.
        if (!"device_metrics".equals(root.get("type"))
                || !Long.valueOf(1).equals(root.get("schemaVersion"))) {
            throw new IllegalArgumentException("Unsupported device metrics");
        }
        String requestId = string(root, "requestId", 64);
        // An absent requestId reads as empty and fails this pattern, which needs at least one
        // character.
        if (!requestId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid request identity");
        }
        Long timestamp = integer(root, "sampledAt");
        if (timestamp == null || timestamp <= 0) {
            throw new IllegalArgumentException("Missing sample time");
        }
        Map<?, ?> rawDevice = object(root.get("device"));
        Map<?, ?> rawCpu = object(root.get("cpu"));
        Map<?, ?> rawGpu = object(root.get("gpu"));
        String deviceId = string(rawDevice, "deviceId", 9);
        // deviceId may be omitted, but if given it must equal the authenticated id; the
        // nine-code-point limit rejects longer values first.
        if (!deviceId.isEmpty() && !authenticatedDeviceId.equals(deviceId)) {
            throw new IllegalArgumentException("Metrics belong to another device");
        }
        Device device = new Device(
                string(rawDevice, "name", 160), string(rawDevice, "model", 160),
                string(rawDevice, "manufacturer", 160), deviceId,
                string(rawDevice, "os", 240), string(rawDevice, "connectionStatus", 80));
        Long processors = integer(rawCpu, "logicalProcessors");
        // A present processor count must lie between 1 and 65536 inclusive.
        if (processors != null && (processors < 1 || processors > 65_536)) {
            throw new IllegalArgumentException("Invalid logical processor count");
        }
        String cpuScope = code(rawCpu, "scope",
                Set.of("SYSTEM", "APPLICATION", "UNAVAILABLE"));
        Double cpuUsage = percentage(rawCpu, "usagePercent");
        // An UNAVAILABLE scope must come without a usage value; other scopes may still omit it.
        if (cpuScope.equals("UNAVAILABLE") && cpuUsage != null) {
            throw new IllegalArgumentException("Unavailable CPU cannot have a measurement");
        }
        Cpu cpu = new Cpu(string(rawCpu, "name", 240), processors,
                cpuUsage, cpuScope);
        // memory and storage must be objects even when both figures are absent.
        Capacity memory = capacity(root.get("memory"));
        Capacity storage = capacity(root.get("storage"));
        Gpu gpu = new Gpu(code(rawGpu, "state",
                Set.of("AVAILABLE", "LIMITED", "UNSUPPORTED", "UNAVAILABLE")),
                string(rawGpu, "name", 240), integer(rawGpu, "memoryBytes"),
                percentage(rawGpu, "utilizationPercent"));
        // An UNSUPPORTED or UNAVAILABLE GPU may carry a name but no memory or utilization figure.
        if (Set.of("UNSUPPORTED", "UNAVAILABLE").contains(gpu.state())
                && (gpu.memoryBytes() != null
                || gpu.utilizationPercent() != null)) {
            throw new IllegalArgumentException("Unavailable GPU cannot have measurements");
        }
        Map<?, ?> rawApplications = object(root.get("applications"));
        String applicationsState = code(rawApplications, "state",
                Set.of("AVAILABLE", "LIMITED", "UNSUPPORTED", "UNAVAILABLE"));
        // items must be a list of at most 32 entries; a missing list is rejected, not read as
        // empty.
        if (!(rawApplications.get("items") instanceof List<?> rawItems)
                || rawItems.size() > MAX_APPLICATIONS) {
            throw new IllegalArgumentException("Invalid application list");
        }
        // An unsupported or unavailable application state must still send an empty list.
        if (Set.of("UNSUPPORTED", "UNAVAILABLE").contains(applicationsState)
                && !rawItems.isEmpty()) {
            throw new IllegalArgumentException("Unavailable application list must be empty");
        }
        ArrayList<Application> applications = new ArrayList<>(rawItems.size());
        for (Object rawItem : rawItems) {
            Map<?, ?> item = object(rawItem);
            // Each item must be an object whose scope is exactly APPLICATION; its name and figures
            // may be absent.
            applications.add(new Application(string(item, "name", 160),
                    percentage(item, "cpuPercent"), integer(item, "memoryBytes"),
                    percentage(item, "gpuPercent"), code(item, "scope",
                    Set.of("APPLICATION"))));
        }
        return new DeviceMetricsSnapshot(requestId, timestamp, device, cpu, memory,
                storage, gpu, new Applications(applicationsState, applications));
    }
}
