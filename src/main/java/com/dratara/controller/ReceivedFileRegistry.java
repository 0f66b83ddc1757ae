/*
 * Keeps handles to files that the receiver has committed, acting as its commit observer, under a
 * limit of 64 entries and 64 MiB in total. Each commit is checked against these quotas and for a
 * repeated transfer id, then its file is held through the inbox root. The entry is stored under a
 * fresh random id. Callers can later look up an entry by transfer id or read its bytes by entry
 * id. Close releases every held source and then the root.
 */
package com.dratara.controller;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Holds a bounded set of handles to committed received files. */
final class ReceivedFileRegistry implements P2pFileTransfer.CommitObserver, AutoCloseable {
    static final int MAX_ENTRIES = 64;
    static final long MAX_REGISTERED_BYTES = 64L * 1024L * 1024L;

    record Entry(String id, String transferId, String displayName, long length, String sha256,
                 WindowsInboxHandles.Identity identity) {}

    private record HeldEntry(Entry entry, WindowsInboxHandles.Source source) {}

    private final WindowsInboxHandles.Root root;
    /**
     * Preserves insertion order, so a transfer-id lookup scans entries from oldest to newest.
     */
    private final Map<String, HeldEntry> entries = new LinkedHashMap<>();
    private long registeredBytes;
    private boolean closed;

    private ReceivedFileRegistry(WindowsInboxHandles.Root root) { this.root = root; }

    /** The only way to create a registry; holds the given root directory. */
    static ReceivedFileRegistry optIn(Path consentedRoot) throws IOException {
        return new ReceivedFileRegistry(WindowsInboxHandles.holdRoot(consentedRoot));
    }

    @Override
    public synchronized void committed(P2pFileTransfer.VerifiedCommit commit) throws IOException {
        if (closed) throw new IOException("Local registry is closed");
        // The subtraction form avoids overflow. With 60 MiB already registered, a 5 MiB commit
        // fails because 5 MiB is more than the 4 MiB left.
        if (entries.size() >= MAX_ENTRIES || commit.length() > MAX_REGISTERED_BYTES - registeredBytes) {
            throw new IOException("Local registry quota reached");
        }
        for (HeldEntry held : entries.values()) {
            if (held.entry().transferId().equals(commit.transferId())) {
                throw new IOException("Transfer is already registered");
            }
        }
        // The source is held before anything is recorded, so a failure here leaves the registry
        // unchanged.
        WindowsInboxHandles.Source source = root.holdSource(
                commit.destination(), commit.length(), commit.sha256());
        Entry entry = new Entry(UUID.randomUUID().toString(), commit.transferId(),
                commit.destination().getFileName().toString(), source.length(),
                HexFormat.of().formatHex(commit.sha256()), source.identity());
        entries.put(entry.id(), new HeldEntry(entry, source));
        registeredBytes += entry.length();
    }

    synchronized int size() { return entries.size(); }

    /**
     * Returns null both when the registry is closed and when no entry matches.
     */
    synchronized Entry localEntryForTransfer(String transferId) {
        if (closed) return null;
        for (HeldEntry held : entries.values()) {
            if (held.entry().transferId().equals(transferId)) return held.entry();
        }
        return null;
    }

    /** Returns the bytes of a registered entry read through its held source. */
    synchronized byte[] snapshot(String id, BooleanSupplier active) throws IOException {
        if (closed) throw new IOException("Local registry is closed");
        HeldEntry held = entries.get(id);
        if (held == null) throw new IOException("No local registered entry");
        return held.source().snapshot(active);
    }

    @Override
    public synchronized void close() {
        // Makes close idempotent, so held sources and the root are released only once.
        if (closed) return;
        closed = true;
        for (HeldEntry held : entries.values()) held.source().close();
        entries.clear();
        registeredBytes = 0;
        root.close();
    }
}
