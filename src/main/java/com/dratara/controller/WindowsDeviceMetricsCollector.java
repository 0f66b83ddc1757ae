/*
 * Builds a "device_metrics" payload as nested ordered maps. It covers device identity, system CPU
 * load, physical memory, storage of the home directory's root volume, a GPU section marked
 * unsupported, and up to 32 named processes with their CPU percent. Per-process CPU is the change
 * in each process's CPU time since the previous collect call. The instance therefore keeps the
 * last samples keyed by pid, together with the process start instant. On the first call, every
 * process CPU percent is null. A probe that fails leaves its section with null values, or marks
 * applications UNAVAILABLE, instead of throwing.
 */
package com.dratara.controller;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class WindowsDeviceMetricsCollector {
    record ProcessSample(Instant started, long cpuNanos) {
    }

    /**
     * The previous call's samples by pid. The stored start instant keeps a reused pid from being
     * matched to a different process.
     */
    private final Map<Long, ProcessSample> previousCpu = new LinkedHashMap<>();
    private long previousSample;
    /**
     * False until the first collect finishes, so the first call reports no process percentages.
     */
    private boolean hasPreviousSample;

    Map<String, Object> collect(String deviceId, String requestId) {
        // At least one processor, so the division in processPercent never divides by zero.
        int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
        long currentSample = System.nanoTime();
        Map<String, Object> memory = capacity(null, null);
        Map<String, Object> storage = capacity(null, null);
        Double systemCpu = null;
        try {
            if (ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean operatingSystem) {
                // A load outside 0 to 100 is dropped by percent, which leaves the system CPU null.
                // This includes the negative value the MXBean reports when the load is
                // unavailable.
                systemCpu = percent(operatingSystem.getCpuLoad() * 100.0);
                memory = capacity(
                        operatingSystem.getTotalMemorySize(),
                        operatingSystem.getFreeMemorySize());
            }
        } catch (RuntimeException | LinkageError expected) {
            // memory stays unavailable
        }
        try {
            // The volume is the root of the home directory's path. If no home property is set, the
            // working directory's root is used.
            File volume = Path.of(System.getProperty("user.home", "."))
                    .toAbsolutePath().getRoot().toFile();
            long total = volume.getTotalSpace();
            long available = volume.getUsableSpace();
            if (total > 0) {
                storage = capacity(total, available);
            }
        } catch (RuntimeException expected) {
            // storage stays unavailable
        }

        List<Map<String, Object>> applications = new ArrayList<>();
        Map<Long, ProcessSample> nextCpu = new LinkedHashMap<>();
        String state = "LIMITED";
        try (Stream<ProcessHandle> processes = ProcessHandle.allProcesses()) {
            // At most 256 processes are examined and at most 32 named ones are kept. Processes
            // without a readable command are skipped and do not count toward the 32.
            for (var iterator = processes.limit(256).iterator(); iterator.hasNext()
                    && applications.size() < 32;) {
                ProcessHandle handle = iterator.next();
                ProcessHandle.Info information = handle.info();
                String name = information.command()
                        .map(command -> {
                            try {
                                return safe(Path.of(command).getFileName().toString());
                            } catch (RuntimeException expected) {
                                return "";
                            }
                        })
                        .orElse("");
                if (name.isBlank()) {
                    continue;
                }
                Long cpuNanos = information.totalCpuDuration()
                        .map(Duration::toNanos).orElse(null);
                Instant started = information.startInstant().orElse(null);
                ProcessSample previous = previousCpu.get(handle.pid());
                // The previous CPU time is used only when the start instant matches, so a
                // restarted process with a recycled pid gets no percentage.
                Long previousNanos = sameProcess(previous, started)
                        ? previous.cpuNanos() : null;
                Double cpuPercent = cpuNanos == null || !hasPreviousSample ? null : processPercent(
                        previousNanos, cpuNanos, previousSample, currentSample, processors);
                // A process is stored only when both its CPU time and start instant are known;
                // otherwise the next call has no baseline for it.
                if (cpuNanos != null && started != null) {
                    nextCpu.put(handle.pid(), new ProcessSample(started, cpuNanos));
                }
                Map<String, Object> application = new LinkedHashMap<>();
                application.put("name", name);
                application.put("cpuPercent", cpuPercent);
                application.put("memoryBytes", null);
                application.put("gpuPercent", null);
                application.put("scope", "APPLICATION");
                applications.add(application);
            }
        } catch (RuntimeException expected) {
            // Any failure while listing processes discards the partial list; the samples gathered
            // so far still become the next baseline.
            state = "UNAVAILABLE";
            applications.clear();
        }
        // The baseline is replaced wholesale, so processes not seen in this call lose their
        // history.
        previousCpu.clear();
        previousCpu.putAll(nextCpu);
        previousSample = currentSample;
        hasPreviousSample = true;

        Map<String, Object> device = new LinkedHashMap<>();
        device.put("name", safe(System.getenv("COMPUTERNAME")));
        device.put("model", "");
        device.put("manufacturer", "");
        // Kept only when it is exactly nine ASCII digits; anything else becomes an empty string.
        device.put("deviceId", deviceId != null && deviceId.matches("[0-9]{9}") ? deviceId : "");
        device.put("os", safe(System.getProperty("os.name", "") + " "
                + System.getProperty("os.version", "")));
        device.put("connectionStatus", "CONNECTED");
        Map<String, Object> cpu = new LinkedHashMap<>();
        cpu.put("name", safe(System.getenv("PROCESSOR_IDENTIFIER")));
        cpu.put("logicalProcessors", processors);
        cpu.put("usagePercent", systemCpu);
        cpu.put("scope", systemCpu == null ? "UNAVAILABLE" : "SYSTEM");
        Map<String, Object> gpu = new LinkedHashMap<>();
        gpu.put("state", "UNSUPPORTED");
        gpu.put("name", "");
        gpu.put("memoryBytes", null);
        gpu.put("utilizationPercent", null);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "device_metrics");
        payload.put("schemaVersion", 1);
        payload.put("requestId", requestId);
        // Wall-clock milliseconds. The CPU rates rely on nanoTime instead.
        payload.put("sampledAt", System.currentTimeMillis());
        payload.put("device", device);
        payload.put("cpu", cpu);
        payload.put("memory", memory);
        payload.put("storage", storage);
        payload.put("gpu", gpu);
        payload.put("applications", Map.of("state", state, "items", applications));
        return payload;
    }

    /**
     * Both values are null unless total is positive and available lies between 0 and total. For
     * example, capacity(100, 150) gives null for both.
     */
    static Map<String, Object> capacity(Long total, Long available) {
        Map<String, Object> capacity = new LinkedHashMap<>();
        boolean valid = total != null && available != null
                && total > 0 && available >= 0 && available <= total;
        capacity.put("totalBytes", valid ? total : null);
        capacity.put("availableBytes", valid ? available : null);
        return capacity;
    }

    static Double percent(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= 100.0 ? value : null;
    }

    /**
     * The CPU time used, divided by the elapsed sampling time and the processor count, and capped
     * at 100. For example, 0.5 s of CPU over 1 s with 4 processors gives 100 × 0.5 / 1 / 4 = 12.5.
     * A missing or decreasing CPU time, or a non-positive interval, gives null.
     */
    static Double processPercent(Long previousCpuNanos, long currentCpuNanos,
            long previousSampleNanos, long currentSampleNanos, int processors) {
        if (previousCpuNanos == null || currentCpuNanos < previousCpuNanos
                || currentSampleNanos - previousSampleNanos <= 0 || processors < 1) {
            return null;
        }
        double value = 100.0 * (currentCpuNanos - previousCpuNanos)
                / (currentSampleNanos - previousSampleNanos) / processors;
        return percent(Math.min(100.0, value));
    }

    static boolean sameProcess(ProcessSample sample, Instant started) {
        return sample != null && started != null && started.equals(sample.started());
    }

    /**
     * Drops ISO control characters and keeps at most the first 120 remaining code points; null
     * becomes an empty string.
     */
    static String safe(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder safe = new StringBuilder();
        value.codePoints().filter(codePoint -> !Character.isISOControl(codePoint))
                .limit(120).forEach(safe::appendCodePoint);
        return safe.toString();
    }
}
