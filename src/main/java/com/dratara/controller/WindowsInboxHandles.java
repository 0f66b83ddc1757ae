/*
 * Pins a local NTFS directory path open with Windows handles, one per path component, and then
 * lends out read handles on files directly inside it whose size and 32-byte digest are already
 * known. holdRoot walks the path from the drive root. It opens each directory by appending a name
 * to its parent's final volume-GUID path and requires the reported final path and volume serial to
 * match, and the resulting Root owns these handles. Root.holdSource opens a child file the same
 * way and proves it with one snapshot. Every snapshot rechecks each held directory, then the
 * file's identity, path and size, reads exactly the registered length and compares the digest;
 * closing the Root makes later snapshots fail.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectFileTransfer;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Holds Windows handles on a directory chain and its direct-child source files, re-checking
 * their identity and path on every use.
 */
final class WindowsInboxHandles {
    /**
     * Caps a source at 8 MiB, which also keeps the file size within int range for the snapshot
     * array.
     */
    static final int MAX_SNAPSHOT_BYTES = 8 * 1024 * 1024;

    // Attribute mask that disqualifies an entry (includes the reparse-point bit)
    private static final int UNSUPPORTED_ATTRIBUTES = 0x445E00;

    private WindowsInboxHandles() {
    }

    /**
     * Declares kernel32 functions that JNA's Kernel32 interface does not provide.
     */
    interface ExtraKernel32 extends StdCallLibrary {
        int GetFinalPathNameByHandleW(WinNT.HANDLE file, char[] path, int length, int flags);

        boolean GetVolumeInformationByHandleW(WinNT.HANDLE file, char[] volume, int volumeLength,
                                              IntByReference serial, IntByReference maximumComponent,
                                              IntByReference flags, char[] fileSystem, int fileSystemLength);

        boolean SetFilePointerEx(WinNT.HANDLE file, long distance, LongByReference newPointer, int method);

        boolean GetHandleInformation(WinNT.HANDLE handle, IntByReference flags);
    }

    /**
     * The holder class defers Native.load until Api.EXTRA is first touched, so a missing library
     * or function shows up as a LinkageError at that call, which the callers catch and turn into
     * IOException.
     */
    private static final class Api {
        static final ExtraKernel32 EXTRA = Native.load(
                "kernel32", ExtraKernel32.class, W32APIOptions.UNICODE_OPTIONS);
    }

    /**
     * Holds the volume serial and the 16-byte file id as hex, read from the file id information
     * class; equal records mean the same file on the same volume.
     */
    record Identity(long volume, String fileId) {
    }

    /**
     * path is the volume-GUID form from GetFinalPathNameByHandleW, not the drive-letter path the
     * caller passed.
     */
    private record Info(Identity identity, String path, long size, int links, boolean directory) {
    }

    private record Held(WinNT.HANDLE handle, Info info) {
    }

    /**
     * Opens the drive root, qualifies its volume, then opens each component in turn, rechecking
     * every held directory before each step. A component is accepted only if its final path equals
     * parent path plus name and it lies on the root's volume, so a mount point or a name resolving
     * elsewhere fails. Any failure closes everything already opened, and a non-IO failure becomes
     * an IOException.
     */
    static Root holdRoot(Path path) throws IOException {
        if (!Platform.isWindows() || Native.POINTER_SIZE != 8) {
            throw unavailable("Only qualified x64 Windows is supported");
        }
        Path absolute = localPath(path);
        // A bare drive root such as "C:\" has zero names and is refused; so is a path deeper than
        // 32 directories.
        if (absolute.getNameCount() < 1 || absolute.getNameCount() > 32) {
            throw unavailable("Root depth is unsupported");
        }
        List<Held> held = new ArrayList<>();
        try {
            WinNT.HANDLE rootHandle = open(absolute.getRoot().toString(), true);
            Info rootInfo;
            try {
                rootInfo = info(rootHandle, true);
                qualifyVolume(rootHandle, rootInfo.path());
            } catch (IOException | RuntimeException | LinkageError e) {
                Kernel32.INSTANCE.CloseHandle(rootHandle);
                throw e;
            }
            held.add(new Held(rootHandle, rootInfo));
            for (Path component : absolute) {
                validateComponent(component.toString());
                verify(held);
                String expected = child(held.get(held.size() - 1).info().path(), component.toString());
                WinNT.HANDLE handle = open(expected, true);
                try {
                    Info info = info(handle, true);
                    // Exact string equality with the reported final path means any difference in
                    // spelling from the name on disk also rejects the component.
                    if (!samePath(expected, info.path()) || info.identity().volume()
                            != rootInfo.identity().volume()) {
                        throw unavailable("Directory containment changed");
                    }
                    held.add(new Held(handle, info));
                } catch (IOException | RuntimeException | LinkageError e) {
                    Kernel32.INSTANCE.CloseHandle(handle);
                    throw e;
                }
            }
            verify(held);
            return new Root(absolute, held);
        } catch (IOException | RuntimeException | LinkageError e) {
            // Handles are released in reverse opening order before the error propagates.
            closeHeld(held);
            if (e instanceof IOException io) {
                throw io;
            }
            throw unavailable("Required Windows handle APIs are unavailable");
        }
    }

    static final class Root implements AutoCloseable {
        private final Path original;
        private final List<Held> held;
        private boolean closed;

        private Root(Path original, List<Held> held) {
            this.original = original;
            // The list is copied, so later changes to the builder's list do not reach the Root.
            this.held = List.copyOf(held);
        }

        /**
         * Accepts only a file whose parent path string equals the root path exactly, with a size
         * from 0 to MAX_SNAPSHOT_BYTES and a 32-byte expected digest. The file is opened with read
         * sharing only and must report the expected path, the root's volume and the expected size.
         * One full snapshot proves the content matches the digest before the handle is handed out.
         * On any failure the handle is closed, and a LinkageError becomes an IOException.
         */
        synchronized Source holdSource(Path source, long expectedSize, byte[] expectedDigest) throws IOException {
            checkOpen();
            Path absolute = localPath(source);
            if (!original.toString().equals(absolute.getParent() == null ? null : absolute.getParent().toString())
                    || expectedSize < 0 || expectedSize > MAX_SNAPSHOT_BYTES || expectedDigest == null
                    || expectedDigest.length != 32) {
                throw unavailable("Source is outside the bounded direct-child registry");
            }
            validateComponent(absolute.getFileName().toString());
            verify(held);
            String expected = child(held.get(held.size() - 1).info().path(), absolute.getFileName().toString());
            WinNT.HANDLE handle = open(expected, false);
            try {
                Info info = info(handle, false);
                if (!samePath(expected, info.path())
                        || info.identity().volume() != held.get(0).info().identity().volume()
                        || info.size() != expectedSize) {
                    throw unavailable("Source identity or length changed");
                }
                Source sourceHandle = new Source(this, handle, info, expectedDigest);
                // An always-true supplier means only interruption, closing or a content mismatch
                // can stop this first read; the bytes are zeroed because only the check matters.
                byte[] ignored = sourceHandle.snapshot(() -> true);
                Arrays.fill(ignored, (byte) 0);
                return sourceHandle;
            } catch (IOException | RuntimeException | LinkageError e) {
                Kernel32.INSTANCE.CloseHandle(handle);
                if (e instanceof LinkageError) {
                    throw unavailable("Required same-handle read APIs are unavailable");
                }
                throw e;
            }
        }

        /**
         * Sources call this before each read, so a closed Root or a changed directory chain stops
         * every later snapshot.
         */
        synchronized void verifyRoot() throws IOException {
            checkOpen();
            verify(held);
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw unavailable("The held root is closed");
            }
        }

        @Override
        public synchronized void close() {
            // Closing twice is harmless; open Source objects keep their own handles but fail their
            // next snapshot because verifyRoot sees the Root closed.
            if (!closed) {
                closed = true;
                closeHeld(held);
            }
        }
    }

    static final class Source implements AutoCloseable {
        private final Root root;
        private final WinNT.HANDLE handle;
        private final Info registered;
        private final byte[] digest;
        private boolean closed;

        private Source(Root root, WinNT.HANDLE handle, Info registered, byte[] digest) {
            this.root = root;
            this.handle = handle;
            this.registered = registered;
            // The clone keeps the caller's array, which may be changed or zeroed afterwards, from
            // altering the digest this source compares against.
            this.digest = digest.clone();
        }

        Identity identity() {
            return registered.identity();
        }

        long length() {
            return registered.size();
        }

        /**
         * Checks cancellation and identity, seeks the same handle to the start, reads exactly the
         * registered length in 32 KiB chunks, then verifies again and compares the digest. For
         * example 100,000 bytes are read as 32768, 32768, 32768 and 1696. A read of zero bytes
         * before the end means the file shrank. Growth is caught by the size check in the second
         * verifySource. On failure the partial result is zeroed, and the scratch buffer is always
         * zeroed.
         */
        synchronized byte[] snapshot(BooleanSupplier stillActive) throws IOException {
            active(stillActive);
            verifySource();
            // 0 = FILE_BEGIN
            if (!Api.EXTRA.SetFilePointerEx(handle, 0, new LongByReference(), 0)) {
                throw nativeFailure("Could not position the held source");
            }
            // The cast cannot overflow because holdSource capped the size at MAX_SNAPSHOT_BYTES
            // and verifySource just confirmed it is unchanged.
            byte[] result = new byte[(int) registered.size()];
            byte[] buffer = new byte[32 * 1024];
            int offset = 0;
            try {
                while (offset < result.length) {
                    // Cancellation is checked before every chunk, so a long read stops within one
                    // 32 KiB chunk.
                    active(stillActive);
                    int request = Math.min(buffer.length, result.length - offset);
                    IntByReference read = new IntByReference();
                    if (!Kernel32.INSTANCE.ReadFile(handle, buffer, request, read, null)) {
                        throw nativeFailure("Could not read the held source");
                    }
                    int count = read.getValue();
                    if (count < 1 || count > request) {
                        throw unavailable("Source length changed during snapshot");
                    }
                    System.arraycopy(buffer, 0, result, offset, count);
                    offset += count;
                }
                active(stillActive);
                verifySource();
                if (!MessageDigest.isEqual(digest, DirectFileTransfer.sha256(result))) {
                    throw unavailable("Source digest no longer matches the verified upload");
                }
                return result;
            } catch (IOException | RuntimeException e) {
                Arrays.fill(result, (byte) 0);
                throw e;
            } finally {
                Arrays.fill(buffer, (byte) 0);
            }
        }

        private void active(BooleanSupplier stillActive) throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                // An interrupt raises InterruptedIOException, which callers can tell apart from
                // the plain IOException used for closing or a false supplier.
                throw new InterruptedIOException("Local snapshot cancelled");
            }
            if (closed || stillActive == null || !stillActive.getAsBoolean()) {
                throw unavailable("Local snapshot unavailable or cancelled");
            }
        }

        /**
         * Rechecks the whole held directory chain first, then requires this handle's identity,
         * final path and size to equal what was registered.
         */
        private void verifySource() throws IOException {
            root.verifyRoot();
            Info current = info(handle, false);
            if (!registered.identity().equals(current.identity())
                    || !samePath(registered.path(), current.path())
                    || registered.size() != current.size()) {
                throw unavailable("The held source changed");
            }
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                Kernel32.INSTANCE.CloseHandle(handle);
            }
        }
    }

    /**
     * Only normalized absolute paths in the form "X:\..." pass, which rules out UNC, device and
     * relative forms; each name element is then validated on its own.
     */
    private static Path localPath(Path path) throws IOException {
        if (path == null || !path.isAbsolute() || !path.equals(path.normalize())
                || !path.toString().matches("(?s)[A-Za-z]:\\\\.*")) {
            throw unavailable("Only canonical local drive paths are supported");
        }
        for (Path component : path) {
            validateComponent(component.toString());
        }
        return path;
    }

    /**
     * Rejects names Windows would treat specially. These are empty names and names over 240
     * characters, "." and "..", names with a trailing dot or space, names with reserved characters
     * or control characters, and reserved device names. A device name is tested on the text before
     * the first dot, case-insensitively, so "nul.txt" and "Com1" both fail.
     */
    private static void validateComponent(String value) throws IOException {
        if (value.isEmpty() || value.length() > 240 || value.equals(".") || value.equals("..")
                || value.endsWith(".") || value.endsWith(" ")
                || value.matches("(?s).*[\\\\/:*?\"<>|\\p{Cntrl}].*")
                || value.split("\\.", 2)[0].matches("(?i)(CON|PRN|AUX|NUL|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3])")) {
            throw unavailable("Ambiguous path component is unsupported");
        }
    }

    /**
     * Directories are opened with attribute access and backup semantics, which directory handles
     * require, and files with GENERIC_READ. Sharing only read access blocks other writers, renames
     * and deletes while the handle is held. OPEN_REPARSE_POINT opens a link itself instead of its
     * target, so info can reject it.
     */
    private static WinNT.HANDLE open(String path, boolean directory) throws IOException {
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(
                path,
                directory ? WinNT.FILE_READ_ATTRIBUTES : WinNT.GENERIC_READ,
                WinNT.FILE_SHARE_READ,
                null,
                WinNT.OPEN_EXISTING,
                WinNT.FILE_FLAG_OPEN_REPARSE_POINT | (directory
                        ? WinNT.FILE_FLAG_BACKUP_SEMANTICS : WinNT.FILE_FLAG_SEQUENTIAL_SCAN),
                null);
        if (handle == null || WinNT.INVALID_HANDLE_VALUE.equals(handle)) {
            throw nativeFailure("Could not hold the local entry without mutation sharing");
        }
        try {
            IntByReference flags = new IntByReference();
            // Flags must be zero, meaning the handle is neither inheritable nor protected from
            // close, as the error message states.
            if (!Api.EXTRA.GetHandleInformation(handle, flags) || flags.getValue() != 0) {
                throw unavailable("Noninheritable closeable handle qualification failed");
            }
            return handle;
        } catch (IOException | RuntimeException | LinkageError e) {
            Kernel32.INSTANCE.CloseHandle(handle);
            throw e;
        }
    }

    /**
     * Reads three information classes from the same handle, so the checks apply to the held object
     * and not to whatever the path names now. The entry must be a disk handle with no
     * disqualifying attributes, no reparse tag and no pending delete, of the expected kind, with a
     * non-negative size. A directory needs at least one link, and a file exactly one.
     */
    private static Info info(WinNT.HANDLE handle, boolean expectedDirectory) throws IOException {
        // 1 = FILE_TYPE_DISK
        if (Kernel32.INSTANCE.GetFileType(handle) != 1) {
            throw unavailable("Only disk handles are supported");
        }
        // Information classes: 9 = attribute tag, 1 = standard, 18 = file id
        try (Memory attributeTag = query(handle, 9, 8);
             Memory standard = query(handle, 1, 24);
             Memory identity = query(handle, 18, 24)) {
            int attributes = attributeTag.getInt(0);
            // FILE_STANDARD_INFO layout: end of file at offset 8, link count at 16, delete-pending
            // at 20, directory flag at 21.
            boolean directory = standard.getByte(21) != 0;
            long size = standard.getLong(8);
            int links = standard.getInt(16);
            if ((attributes & UNSUPPORTED_ATTRIBUTES)
                    != 0 || attributeTag.getInt(4) != 0 || standard.getByte(20) != 0
                    || directory != expectedDirectory || size < 0 || links < 1
                    || (!expectedDirectory && links != 1)) {
                throw unavailable("Unqualified attributes, reparse, deletion or links");
            }
            byte[] id = identity.getByteArray(8, 16);
            if (Arrays.equals(id, new byte[16])) {
                throw unavailable("Unknown file identity");
            }
            return new Info(new Identity(identity.getLong(0),
                    HexFormat.of().formatHex(id)), finalPath(handle), size, links, directory);
        }
    }

    /**
     * The buffer is zeroed before the call and released here on failure; on success the caller's
     * try-with-resources releases it.
     */
    private static Memory query(WinNT.HANDLE handle, int type, int length) throws IOException {
        Memory memory = new Memory(length);
        memory.clear();
        if (!Kernel32.INSTANCE.GetFileInformationByHandleEx(handle, type, memory, new WinDef.DWORD(length))) {
            memory.close();
            throw nativeFailure("Required same-handle information is unavailable");
        }
        return memory;
    }

    /**
     * Flag 1 requests the volume-GUID form, so the path does not depend on drive-letter
     * assignments. A return of at least the buffer length means the path did not fit.
     */
    private static String finalPath(WinNT.HANDLE handle) throws IOException {
        char[] buffer = new char[4096];
        int length = Api.EXTRA.GetFinalPathNameByHandleW(handle, buffer, buffer.length, 1);
        if (length < 1 || length >= buffer.length) {
            throw unavailable("Final handle path is unavailable or too long");
        }
        String path = new String(buffer, 0, length);
        if (!path.matches("(?s)\\\\\\\\\\?\\\\Volume\\{[0-9A-Fa-f-]{36}\\}\\\\.*")) {
            throw unavailable("Only mounted volume-GUID paths are supported");
        }
        return path;
    }

    private static void qualifyVolume(WinNT.HANDLE handle, String finalPath) throws IOException {
        // The volume root is the GUID prefix up to and including "}\"; GetDriveType needs that
        // trailing backslash.
        int close = finalPath.indexOf("}\\");
        if (close < 0) {
            throw unavailable("Unknown mounted volume");
        }
        String root = finalPath.substring(0, close + 2);
        // 3 = DRIVE_FIXED
        if (Kernel32.INSTANCE.GetDriveType(root) != 3) {
            throw unavailable("Only fixed local storage is supported");
        }
        char[] fileSystem = new char[64];
        IntByReference flags = new IntByReference();
        if (!Api.EXTRA.GetVolumeInformationByHandleW(handle, null, 0, null, null,
                flags, fileSystem, fileSystem.length)) {
            throw nativeFailure("Volume information is unavailable");
        }
        // 8 = FILE_PERSISTENT_ACLS
        if (!"NTFS".equals(Native.toString(fileSystem)) || (flags.getValue() & 8) == 0) {
            throw unavailable("Only qualified NTFS with persistent ACLs is supported");
        }
    }

    /**
     * Every held entry was opened as a directory, so each is re-read as one, and its identity and
     * final path must be unchanged.
     */
    private static void verify(List<Held> held) throws IOException {
        for (Held item : held) {
            Info current = info(item.handle(), true);
            if (!item.info().identity().equals(current.identity())
                    || !samePath(item.info().path(), current.path())) {
                throw unavailable("Held directory identity changed");
            }
        }
    }

    private static String child(String parent, String component) {
        // The drive root's final path already ends in a backslash, so no separator is doubled;
        // later components get one inserted.
        return parent + (parent.endsWith("\\") ? "" : "\\") + component;
    }

    private static boolean samePath(String expected, String actual) {
        // Comparison is exact and case-sensitive.
        return expected.equals(actual);
    }

    private static void closeHeld(List<Held> held) {
        for (int index = held.size() - 1; index >= 0; index--) {
            Kernel32.INSTANCE.CloseHandle(held.get(index).handle());
        }
    }

    private static IOException unavailable(String message) {
        return new IOException(message);
    }

    private static IOException nativeFailure(String message) {
        // GetLastError is read while the message is built, so this must be called right after the
        // failing native call.
        return new IOException(message + " (Windows error "
                + Kernel32.INSTANCE.GetLastError() + ")");
    }
}
