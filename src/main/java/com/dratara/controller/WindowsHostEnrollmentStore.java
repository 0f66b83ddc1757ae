package com.dratara.controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Optional;

/**
 * Protected custody of the saved Windows Host enrollment token (the host credential). The file
 * holds only the protected UTF-8 token; it is written once, create-only, and never followed
 * through a link.
 */
final class WindowsHostEnrollmentStore {
    private static final int MAX_BLOB_BYTES = 16 * 1024;
    private final Path path;
    private final WindowsSessionStore.Protector protector;

    WindowsHostEnrollmentStore(Path path, WindowsSessionStore.Protector protector) {
        this.path = path.toAbsolutePath().normalize();
        this.protector = protector;
    }

    static WindowsHostEnrollmentStore defaultStore() {
        return new WindowsHostEnrollmentStore(
                WindowsSessionStore.localAppData().resolve("Front Support").resolve("Host").resolve("host-enrollment.dpapi"),
                WindowsSessionStore.dpapiProtector("Front Support Host enrollment v1"));
    }

    /**
     * Empty only when no file exists. A link, a size outside 1..16384 bytes, or an image that does
     * not unprotect to strict UTF-8 throws, so WindowsHostStartupRead63 holds instead of treating
     * it as absent.
     */
    synchronized Optional<String> load() throws IOException {
        BasicFileAttributes metadata;
        try {
            metadata = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            return Optional.empty();
        }
        WindowsHostStartupRead63.requireExistingMetadata(metadata.isRegularFile(), metadata.isSymbolicLink(),
                metadata.size(), MAX_BLOB_BYTES);
        byte[] encrypted = null;
        byte[] clear = null;
        try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // One byte past the cap, so a file that grew after the size check is refused, not cut.
            encrypted = input.readNBytes(MAX_BLOB_BYTES + 1);
            WindowsHostStartupRead63.requireExistingMetadata(true, false, encrypted.length, MAX_BLOB_BYTES);
            clear = protector.unprotect(encrypted);
            if (clear == null) throw new IOException("The saved Windows Host credential is invalid");
            return Optional.of(WindowsHostStartupRead63.decodeEnrollmentUtf8(clear));
        } finally {
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            if (clear != null) Arrays.fill(clear, (byte) 0);
        }
    }

    /**
     * Saves the fresh assignment's credential create-only: an existing file is never replaced. Any
     * failure, including the assignment refusing its token, is retained on the assignment and
     * rethrown.
     */
    synchronized void saveFreshOriginal63(WindowsFreshOwnedHost63.Assignment assignment) throws Exception {
        byte[] clear = null;
        byte[] encrypted = null;
        Path temporary = null;
        try {
            clear = assignment.tokenForOriginalStore(this).getBytes(StandardCharsets.UTF_8);
            encrypted = protector.protect(clear);
            if (encrypted == null || encrypted.length < 1 || encrypted.length > MAX_BLOB_BYTES) {
                throw new IOException("DPAPI returned an invalid Windows Host credential image");
            }
            Files.createDirectories(path.getParent());
            // Written beside the target, then moved without REPLACE_EXISTING, so a file that
            // appeared meanwhile makes the move fail instead of being overwritten.
            temporary = Files.createTempFile(path.getParent(), "host-enrollment-", ".tmp");
            Files.write(temporary, encrypted);
            Files.move(temporary, path);
        } catch (Exception | Error failure) {
            assignment.retainStoreFailure(failure);
            throw failure;
        } finally {
            if (clear != null) Arrays.fill(clear, (byte) 0);
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            if (temporary != null) Files.deleteIfExists(temporary);
        }
    }

    @Override public String toString() { return "WindowsHostEnrollmentStore[redacted]"; }
}
