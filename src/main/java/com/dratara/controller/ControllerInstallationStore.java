/*
 * Loads or creates one installation key per store, kept in a file encrypted by the given
 * protector. loadOrCreate serializes callers in the JVM with a shared monitor and across processes
 * with a lock on a sibling .lock file. Under that lock it loads an existing key file, or, when
 * there is neither key nor .initialized marker, writes the marker, generates a P-256 key and saves
 * it through an atomic move. A marker with no key file is an error. Key and decrypted bytes are
 * zeroed once used.
 */
package com.dratara.controller;

import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.ControllerInstallationProof;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

final class ControllerInstallationStore implements ControllerInstallationClient.KeyProvider {
    /**
     * Static so every instance in the JVM shares it. File locks are held per process, so a second
     * lock on the same file from this JVM would throw instead of waiting.
     */
    private static final Object PROCESS_LOCK = new Object();
    /**
     * Caps the encrypted file size and the decrypted JSON size alike.
     */
    private static final int MAX_BYTES = 16_384;
    private final Path path;
    private final WindowsSessionStore.Protector protector;
    /**
     * Set only on success, so after a failure the next call tries again.
     */
    private ControllerInstallationKey cached;

    ControllerInstallationStore(Path path, WindowsSessionStore.Protector protector) {
        this.path = path.toAbsolutePath().normalize();
        this.protector = Objects.requireNonNull(protector);
    }

    /**
     * Uses LOCALAPPDATA when set and not blank, else user.home/AppData/Local, and places
     * installation.dpapi in a fixed app subfolder there.
     */
    static ControllerInstallationStore defaultStore() {
        String override = System.getenv("LOCALAPPDATA");
        Path localAppData = override != null && !override.isBlank() ? Path.of(override)
                : Path.of(System.getProperty("user.home"), "AppData", "Local");
        return new ControllerInstallationStore(localAppData.resolve("Front Support").resolve("Controller")
                .resolve("installation.dpapi"), WindowsSessionStore.dpapiProtector("Front Support controller installation v1"));
    }

    @Override public ControllerInstallationKey loadOrCreate() throws IOException {
        synchronized (PROCESS_LOCK) {
            if (cached != null) return cached;
            try {
                Files.createDirectories(path.getParent());
                Path lockPath = path.resolveSibling(path.getFileName() + ".lock");
                // A lock path that is a symbolic link is refused rather than opened.
                if (Files.isSymbolicLink(lockPath)) throw new IOException("Invalid installation lock");
                try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                     FileLock lock = channel.lock()) {
                    // NOFOLLOW_LINKS makes even a dangling link count as present; load then
                    // rejects it because it is not a regular file.
                    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return cached = load();
                    // The marker shows that an identity was created before, so a lost key is not silently replaced.
                    Path marker = path.resolveSibling(path.getFileName() + ".initialized");
                    if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("Controller installation identity is missing; recovery is required");
                    }
                    // The marker is written before the key is generated. If generation or save
                    // then fails, the next call finds the marker without a key and throws instead
                    // of silently making a new identity.
                    Files.writeString(marker, "Front Support controller installation v1\n", StandardCharsets.US_ASCII,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                    var created = new ControllerInstallationKey(generator.generateKeyPair());
                    save(created);
                    return cached = created;
                }
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("Could not unlock controller installation identity", error);
            }
        }
    }

    private ControllerInstallationKey load() throws Exception {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) < 1 || Files.size(path) > MAX_BYTES) {
            throw new IOException("Controller installation identity is invalid");
        }
        byte[] protectedBytes = Files.readAllBytes(path);
        byte[] plain = null;
        try {
            plain = protector.unprotect(protectedBytes);
            if (plain == null || plain.length < 1 || plain.length > MAX_BYTES) throw new IOException("Invalid controller identity");
            // version must equal Long 1, so a parsed 1 that is an Integer or Double counts as
            // unsupported.
            if (!(PortalClient.Json.parse(new String(plain, StandardCharsets.UTF_8)) instanceof Map<?, ?> value)
                    || !Long.valueOf(1).equals(value.get("version"))) throw new IOException("Unsupported controller installation identity");
            String publicKey = text(value, "publicKey", 256);
            String privateKey = text(value, "privateKey", 2048);
            PublicKey public_ = ControllerInstallationProof.parsePublicKey(publicKey);
            byte[] privateBytes = Base64.getUrlDecoder().decode(privateKey);
            try {
                // Re-encoding must reproduce the stored text, so padded input with '=' or any
                // other non-canonical form is rejected even though the decoder accepts it.
                if (!Base64.getUrlEncoder().withoutPadding().encodeToString(privateBytes).equals(privateKey)) {
                    throw new IOException("Invalid controller installation identity encoding");
                }
                PrivateKey private_ = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateBytes));
                return new ControllerInstallationKey(new KeyPair(public_, private_));
            } finally {
                Arrays.fill(privateBytes, (byte) 0);
            }
        } finally {
            Arrays.fill(protectedBytes, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Stores JSON with version 1, the public key text and the PKCS#8 private key as base64url
     * without padding, then encrypts it with the protector.
     */
    private void save(ControllerInstallationKey identity) throws Exception {
        byte[] plain = PortalClient.Json.write(Map.of("version", 1,
                "publicKey", ControllerInstallationProof.publicKey(identity.publicKey()),
                "privateKey", Base64.getUrlEncoder().withoutPadding().encodeToString(identity.pair().getPrivate().getEncoded())))
                .getBytes(StandardCharsets.UTF_8);
        byte[] protectedBytes = null;
        Path temporary = null;
        try {
            protectedBytes = protector.protect(plain);
            if (protectedBytes == null || protectedBytes.length < 1 || protectedBytes.length > MAX_BYTES) {
                throw new IOException("Invalid protected controller identity");
            }
            // The temp file is created in the target's directory so the atomic move stays on one
            // file system.
            temporary = Files.createTempFile(path.getParent(), "controller-installation-", ".tmp");
            Files.write(temporary, protectedBytes);
            Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Arrays.fill(plain, (byte) 0);
            if (protectedBytes != null) Arrays.fill(protectedBytes, (byte) 0);
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failure it removes the partial file.
            if (temporary != null) Files.deleteIfExists(temporary);
        }
    }

    /**
     * A missing, non-string, blank or over-long value all raise the same exception.
     */
    private static String text(Map<?, ?> value, String key, int max) throws IOException {
        if (!(value.get(key) instanceof String text) || text.isBlank() || text.length() > max) {
            throw new IOException("Invalid controller installation identity");
        }
        return text;
    }
}
