/*
 * Keeps a per-device restart marker in Preferences as two keys, a mode and a base64url cipher, and
 * moves it from empty to APPROVAL_REQUIRED (prepare), then to REGISTERED_REVALIDATION_REQUIRED
 * with a DPAPI-protected receipt (committed), then removes it (the two clear methods). Callers
 * first take a Snapshot with read and pass it to each change. Every change runs under withLock in
 * one order: check loaded, sync, reread and compare with the snapshot, write, flush, reread and
 * compare with the intended result, check loaded again. Every rejection throws the IOException
 * built by held().
 */
package com.dratara.controller;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

/**
 * Protected restart hold for the explicit original Windows Host move branch.
 *
 * <p>The marker is kept in preferences per device and is only changed under a
 * file lock, after re-reading and comparing it with the expected snapshot.</p>
 */
final class WindowsHostMoveRestartHold61 {
    /**
     * Mode written by prepare; a valid preparation marker has this mode and an empty cipher.
     */
    static final String PREPARE = "APPROVAL_REQUIRED";
    /**
     * Mode written by committed; a valid revalidation marker pairs it with a non-empty cipher.
     */
    static final String REVALIDATE = "REGISTERED_REVALIDATION_REQUIRED";

    /** Metadata-only startup snapshot; never retained as a formatted string. */
    static final class Snapshot {
        /**
         * Neither field is null: read falls back to "" and the other constructions here pass
         * literals or an encoder result.
         */
        final String mode;
        final String cipher;

        private Snapshot(String mode, String cipher) {
            this.mode = mode;
            this.cipher = cipher;
        }

        boolean empty() {
            return mode.isEmpty() && cipher.isEmpty();
        }

        boolean preparation() {
            return PREPARE.equals(mode) && cipher.isEmpty();
        }

        boolean revalidation() {
            return REVALIDATE.equals(mode) && !cipher.isEmpty();
        }

        /**
         * True for any stored marker except a well-formed revalidation one, so a preparation
         * marker or a mismatched pair such as APPROVAL_REQUIRED with a cipher also blocks.
         */
        boolean blocksAutomaticCold() {
            return !empty() && !revalidation();
        }

        @Override
        public String toString() {
            // Fixed text keeps the mode and cipher out of logs and string concatenation.
            return "OriginalHostRestartHold61[negative-only,redacted]";
        }
    }

    /**
     * Lets lambdas that throw checked exceptions run inside withLock.
     */
    private interface Work {
        void run() throws Exception;
    }

    private static String modeKey(String deviceId) {
        return "windowsOriginalHostMoveMode61." + deviceId;
    }

    private static String receiptKey(String deviceId) {
        return "windowsOriginalHostMoveReceipt61." + deviceId;
    }

    /** Reads the marker; fails closed when it is oversized. */
    static Snapshot read(Preferences preferences, String deviceId) throws IOException {
        // The device id is passed to this check before it becomes part of a key.
        WindowsHostMoveProtocol61.device(deviceId);
        String mode = preferences.get(modeKey(deviceId), "");
        String cipher = preferences.get(receiptKey(deviceId), "");
        // An oversized value throws instead of returning a snapshot, so it can never be mistaken
        // for empty.
        if (mode.length() > 128 || cipher.length() > 8192) throw held();
        return new Snapshot(mode, cipher);
    }

    /** Durably records the preparation hold. */
    static void prepare(Preferences preferences, String deviceId, Snapshot expected, BooleanSupplier loaded)
            throws Exception {
        withLock(() -> {
            require(loaded);
            // sync makes the following read reflect what other writers have already stored.
            preferences.sync();
            // Compare-and-set: if the stored pair differs from the caller's snapshot, nothing is
            // written.
            same(expected, read(preferences, deviceId));
            // Only an empty or an existing preparation marker may be prepared; a revalidation
            // marker is never downgraded here.
            if (expected == null || !(expected.empty() || expected.preparation())) throw held();
            preferences.put(modeKey(deviceId), PREPARE);
            preferences.flush();
            // The readback must equal exactly PREPARE with an empty cipher after the flush.
            same(new Snapshot(PREPARE, ""), read(preferences, deviceId));
            require(loaded);
        });
    }

    /** Replaces the prepare marker with the DPAPI receipt/challenge after success. */
    static void committed(Preferences preferences, String deviceId, Snapshot expected,
            WindowsHostMoveApproval61 approval, WindowsHostMoveApproval61.Receipt receipt,
            Map<String, Object> challenge, BooleanSupplier loaded) throws Exception {
        // A receipt can only be committed over a preparation snapshot and with a receipt that
        // belongs to the given approval.
        if (approval == null || receipt == null || !receipt.belongsTo(approval)
                || challenge == null || expected == null || !expected.preparation()) throw held();
        Map<String, Object> metadata = receipt.metadataOnly();
        // Receipt metadata is checked against the challenge, device and current time before
        // anything is encrypted or stored.
        WindowsHostMoveProtocol61.retainedMoveExpectation62(metadata, challenge, deviceId,
                System.currentTimeMillis());
        // The envelope has the shape that expectedReceipt enforces: schema 1, challenge and
        // receipt.
        byte[] plain = PortalClient.Json.write(Map.of(
                "schema", 1L, "challenge", challenge, "receipt", metadata))
                .getBytes(StandardCharsets.UTF_8);
        byte[] protectedBytes = null;
        try {
            // Size caps match read: protected bytes are at most 6000, and 6000 bytes in unpadded
            // base64url is 8000 characters, under the 8192 limit.
            if (plain.length > 4096) throw held();
            protectedBytes = protector().protect(plain);
            if (protectedBytes == null || protectedBytes.length < 1 || protectedBytes.length > 6000) {
                throw held();
            }
        // Encoded before the lock so the lambda captures an effectively final value.
        String cipher = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(protectedBytes);
        withLock(() -> {
            require(loaded);
            preferences.sync();
            same(expected, read(preferences, deviceId));
            // Both keys are written before one flush, and the readback verifies the new pair.
            preferences.put(receiptKey(deviceId), cipher);
            preferences.put(modeKey(deviceId), REVALIDATE);
            preferences.flush();
            same(new Snapshot(REVALIDATE, cipher), read(preferences, deviceId));
            require(loaded);
            });
        } finally {
            // The plaintext and protected byte arrays are zeroed whether storing succeeds or
            // throws.
            Arrays.fill(plain, (byte) 0);
            if (protectedBytes != null) Arrays.fill(protectedBytes, (byte) 0);
        }
    }

    /** Loads the server expectation from a protected restart hold. */
    static Map<String, Object> expectedReceipt(Snapshot snapshot, String deviceId) throws Exception {
        if (snapshot == null || !snapshot.revalidation()) throw held();
        byte[] sealed = null;
        byte[] plain = null;
        try {
            // Invalid base64 makes decode throw IllegalArgumentException, which propagates as a
            // runtime exception, not through held().
            sealed = Base64.getUrlDecoder().decode(snapshot.cipher);
            // Re-encoding must reproduce the stored text, so padded or otherwise non-canonical
            // forms that still decode are rejected.
            if (sealed.length < 1 || sealed.length > 6000
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(sealed).equals(snapshot.cipher)) {
                throw held();
            }
            // Uses the same protector description as committed; data protected under another
            // description is not expected to decrypt.
            plain = protector().unprotect(sealed);
            if (plain == null || plain.length > 4096) throw held();
            // Strict decoding throws CharacterCodingException on bad bytes instead of substituting
            // replacement characters.
            Map<String, Object> envelope = WindowsHostMoveProtocol61.object(
                    PortalClient.Json.parseStrict(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(plain)).toString()));
            WindowsHostMoveProtocol61.exact(envelope,
                    Set.of("schema", "challenge", "receipt"));
            // Only schema 1 is accepted.
            if (WindowsHostMoveProtocol61.integer(envelope, "schema") != 1L) throw held();
            Map<String, Object> challenge = WindowsHostMoveProtocol61.object(envelope.get("challenge"));
            Map<String, Object> receipt = WindowsHostMoveProtocol61.object(envelope.get("receipt"));
            WindowsHostMoveProtocol61.exact(challenge, WindowsHostMoveProtocol61.PREPARE);
            // Revalidated at the current time, so a receipt that passed when committed can be
            // rejected on a later restart.
            WindowsHostMoveProtocol61.retainedMoveExpectation62(receipt, challenge, deviceId,
                    System.currentTimeMillis());
            // Only the receipt map is returned; the challenge is used just for validation.
            return receipt;
        } finally {
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Removes the protected hold only with a snapshot-bound checkpoint that
     * has an actual move readback and still requires the original.
     */
    static void clearAfterProvedCheckpoint(Preferences preferences, String deviceId,
            Snapshot snapshot, WindowsRegisteredHostCold61.Result checkpoint,
            BooleanSupplier loaded) throws Exception {
        if (checkpoint == null || snapshot == null || !snapshot.revalidation()
                || !checkpoint.hasActualMoveReadback61()) throw held();
        // Checked again inside the lock after the reread, so the checkpoint must still hold once
        // the lock is taken.
        checkpoint.requireOriginalForCheckpoint();
        withLock(() -> {
            require(loaded);
            preferences.sync();
            same(snapshot, read(preferences, deviceId));
            checkpoint.requireOriginalForCheckpoint();
            preferences.remove(receiptKey(deviceId));
            preferences.remove(modeKey(deviceId));
            preferences.flush();
            same(new Snapshot("", ""), read(preferences, deviceId));
            require(loaded);
        });
    }

    /**
     * Clears an interrupted first-bind preparation marker only when the
     * checkpoint allows a negative clear for this device.
     */
    static void clearAfterFirstBindCheckpoint(Preferences preferences, String deviceId,
            Snapshot snapshot, WindowsFirstCompanyBinding61.Checkpoint checkpoint,
            BooleanSupplier loaded) throws Exception {
        // Only a preparation marker can be cleared this way; a revalidation marker needs
        // clearAfterProvedCheckpoint.
        if (checkpoint == null || snapshot == null || !snapshot.preparation()) throw held();
        checkpoint.requireForNegativeClear(deviceId);
        withLock(() -> {
            require(loaded);
            preferences.sync();
            same(snapshot, read(preferences, deviceId));
            checkpoint.requireForNegativeClear(deviceId);
            preferences.remove(receiptKey(deviceId));
            preferences.remove(modeKey(deviceId));
            preferences.flush();
            same(new Snapshot("", ""), read(preferences, deviceId));
            require(loaded);
        });
    }

    /**
     * Serializes marker changes through an exclusive lock on a file under LOCALAPPDATA, or
     * user.home/AppData/Local, then "Front Support/Host".
     */
    private static void withLock(Work work) throws Exception {
        String overridden = System.getenv("LOCALAPPDATA");
        Path temp = (overridden != null && !overridden.isBlank() ? Path.of(overridden)
                : Path.of(System.getProperty("user.home"), "AppData", "Local"))
                .resolve("Front Support").resolve("Host").toAbsolutePath().normalize();
        Files.createDirectories(temp);
        // Rejects a path that is not a real directory or is a symbolic link.
        if (!Files.isDirectory(temp, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(temp)) {
            throw held();
        }
        // tryLock does not wait: a lock held by another process returns null and fails here; an
        // overlapping lock in the same JVM throws OverlappingFileLockException.
        try (FileChannel channel = FileChannel.open(temp.resolve("company-approval-restart61.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock lock = channel.tryLock()) {
            if (lock == null) throw held();
            work.run();
        }
    }

    private static WindowsSessionStore.Protector protector() {
        // A fixed description string is shared by protect and unprotect.
        return WindowsSessionStore.dpapiProtector("Front Support original company move restart61");
    }

    /**
     * Both pair members must match exactly; a null on either side fails.
     */
    private static void same(Snapshot expected, Snapshot actual) throws IOException {
        if (expected == null || actual == null || !expected.mode.equals(actual.mode)
                || !expected.cipher.equals(actual.cipher)) {
            throw held();
        }
    }

    private static void require(BooleanSupplier loaded) throws IOException {
        if (loaded == null || !loaded.getAsBoolean()) throw held();
    }

    /**
     * Each failure yields the same message, so callers cannot tell one cause from another.
     */
    private static IOException held() {
        return new IOException(
                "Original negative startup/receipt expectation is held; no marker grants Host admission");
    }

    private WindowsHostMoveRestartHold61() {
    }
}
