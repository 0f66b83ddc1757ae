/*
 * Writes connection reports to disk on one background daemon thread so callers never block on file
 * I/O. Each save overwrites a single latest-report file in a per-user diagnostics directory, and
 * failures are silently dropped.
 */
package com.dratara.controller;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Serialized background persistence for the latest connection report. */
final class ConnectionDiagnosticsStore {
    /**
     * One worker thread with a queue of 8 tasks. When the queue is full, the oldest queued write
     * is discarded, so the newest reports survive. Being a daemon, the thread may lose pending
     * writes when the JVM exits.
     */
    private final ExecutorService writer = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            runnable -> { Thread thread = new Thread(runnable, "front-support-diagnostics"); thread.setDaemon(true); return thread; },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    void save(String report) {
        // Reports longer than 16384 characters are dropped without queuing.
        if (report.length() > 16 * 1024) return;
        writer.execute(() -> {
            try {
                String local = System.getenv("LOCALAPPDATA");
                // Falls back to the user's home directory when LOCALAPPDATA is unset or blank.
                Path directory = (local == null || local.isBlank()
                        ? Path.of(System.getProperty("user.home"), ".front-support")
                        : Path.of(local, "Front Support")).resolve("Diagnostics");
                Files.createDirectories(directory);
                Path temporary = directory.resolve("connection-latest.tmp");
                Path latest = directory.resolve("connection-latest.txt");
                // Writes to a temporary file and then moves it over the latest file, so a failed
                // write leaves the previous report in place. The single writer thread keeps saves
                // from sharing the temporary file.
                Files.writeString(temporary, report, StandardCharsets.UTF_8);
                Files.move(temporary, latest, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                // Diagnostics are best-effort; write failures are ignored.
            }
        });
    }
}
