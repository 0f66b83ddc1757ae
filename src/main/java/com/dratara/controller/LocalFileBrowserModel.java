package com.dratara.controller;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Lists one local folder at a time on a worker thread. Every navigation starts a new generation;
 * a listing is published only while its generation is still the newest, so a slow older listing
 * that finishes late is dropped. State is guarded by this object's monitor and the listener is
 * called after the lock is released, from the caller's thread (LOADING, CLOSED) or the worker's
 * (READY, FAILED).
 */
final class LocalFileBrowserModel implements AutoCloseable {
    /** At most this many entries are listed; the rest of a larger folder is left out. */
    static final int MAX_ENTRIES = 512;

    enum State { UNSELECTED, LOADING, READY, FAILED, CLOSED }

    enum Kind { DIRECTORY, FILE, LINK, OTHER }

    /**
     * Size is the byte length of a regular file and negative for every other kind. A modified time
     * of 0 ms means it could not be read. Links are never followed: a link to a folder is a LINK,
     * neither selectable nor navigable.
     */
    record Entry(String name, Path path, long size, FileTime modified, Kind kind, boolean selectableFile,
                 boolean navigableDirectory) {}

    /** Directory is null until a folder is chosen; entries are empty unless READY. */
    record Snapshot(long generation, State state, Path directory, List<Entry> entries, boolean truncated) {
        Snapshot {
            entries = List.copyOf(entries);
        }
    }

    /** Folders first, then by name ignoring case, then by exact name. */
    private static final Comparator<Entry> ORDER = Comparator.comparing((Entry entry) -> !entry.navigableDirectory())
        .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER)
        .thenComparing(Entry::name);

    private final Consumer<Snapshot> listener;
    private Snapshot current = new Snapshot(0L, State.UNSELECTED, null, List.of(), false);

    LocalFileBrowserModel(Consumer<Snapshot> listener) {
        this.listener = Objects.requireNonNull(listener);
    }

    synchronized Snapshot snapshot() {
        return current;
    }

    /** Starts listing the folder as a new generation. Ignored after close. */
    void navigate(Path directory) {
        Path target = directory.toAbsolutePath().normalize();
        Snapshot loading;
        synchronized (this) {
            if (current.state() == State.CLOSED) {
                return;
            }
            loading = new Snapshot(current.generation() + 1L, State.LOADING, target, List.of(), false);
            current = loading;
        }
        // LOADING reaches the listener before the worker exists, so it never follows its own
        // generation's result.
        listener.accept(loading);
        Thread worker = new Thread(() -> list(loading), "front-support-local-files");
        worker.setDaemon(true);
        worker.start();
    }

    /** Lists the parent of the current folder; nothing happens at a root or before a folder is chosen. */
    void parent() {
        Path directory = snapshot().directory();
        if (directory != null && directory.getParent() != null) {
            navigate(directory.getParent());
        }
    }

    /** Lists the current folder again as a new generation. */
    void refresh() {
        Path directory = snapshot().directory();
        if (directory != null) {
            navigate(directory);
        }
    }

    /** Publishes CLOSED as a new generation, so any listing still running is dropped. Idempotent. */
    @Override
    public void close() {
        Snapshot closed;
        synchronized (this) {
            if (current.state() == State.CLOSED) {
                return;
            }
            closed = new Snapshot(current.generation() + 1L, State.CLOSED, current.directory(), List.of(), false);
            current = closed;
        }
        listener.accept(closed);
    }

    private void list(Snapshot loading) {
        Snapshot result;
        try {
            List<Entry> entries = new ArrayList<>();
            boolean truncated = false;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(loading.directory())) {
                for (Path path : stream) {
                    if (entries.size() == MAX_ENTRIES) {
                        truncated = true;
                        break;
                    }
                    entries.add(entry(path));
                }
            }
            entries.sort(ORDER);
            result = new Snapshot(loading.generation(), State.READY, loading.directory(), entries, truncated);
        } catch (IOException | RuntimeException failure) {
            result = new Snapshot(loading.generation(), State.FAILED, loading.directory(), List.of(), false);
        }
        synchronized (this) {
            if (current.generation() != loading.generation()) {
                return;
            }
            current = result;
        }
        listener.accept(result);
    }

    /** Reads the entry's own attributes; one that cannot be read becomes OTHER with no size or time. */
    private static Entry entry(Path path) {
        String name = String.valueOf(path.getFileName());
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | RuntimeException unreadable) {
            return new Entry(name, path, -1L, FileTime.fromMillis(0L), Kind.OTHER, false, false);
        }
        Kind kind = attributes.isSymbolicLink() ? Kind.LINK
            : attributes.isDirectory() ? Kind.DIRECTORY
            : attributes.isRegularFile() ? Kind.FILE : Kind.OTHER;
        return new Entry(name, path, kind == Kind.FILE ? attributes.size() : -1L, attributes.lastModifiedTime(),
            kind, kind == Kind.FILE, kind == Kind.DIRECTORY);
    }
}
