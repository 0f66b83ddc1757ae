/*
 * Sends one local file over a direct peer session and writes incoming files into a directory, both
 * using the direct file protocol. The sender hashes the whole file with SHA-256, sends an offer,
 * then sends 32 KiB chunks, each awaited before the next is read, and finally a completion
 * message. It sends a cancel if anything fails after the offer has gone out. The Receiver feeds
 * each binary message to a protocol decoder, whose callbacks write one file at a time to a
 * temporary file and then move it to a unique name. Each outcome is reported as a JSON result over
 * the control channel, and each committed file can be passed to an optional observer.
 */
package com.dratara.controller;

import com.dratara.p2p.DirectFileTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Streams one file at a time over a direct session and receives files into a directory. */
final class P2pFileTransfer {
    /**
     * Equal to 512 × 1024 × 1024 bytes. Both the sender and the receiver enforce it.
     */
    static final long MAX_FILE_BYTES = 536870912L;

    /**
     * Called after each chunk has been acknowledged. Throwing from it aborts the send, which then
     * sends a cancel to the peer.
     */
    @FunctionalInterface interface Progress { void onProgress(long transferred, long total) throws IOException; }

    @FunctionalInterface interface ControlSender { void send(String message); }

    interface CommitObserver {
        void committed(VerifiedCommit commit) throws IOException;
    }

    /** A received file that was committed to its destination, handed to a {@link CommitObserver}. */
    record VerifiedCommit(String transferId, Path destination, long length, byte[] sha256) {
        /**
         * Rejects a null id or path, a length outside 0..MAX_FILE_BYTES, and a digest that is not
         * 32 bytes long.
         */
        VerifiedCommit {
            if (transferId == null || destination == null || length < 0 || length > MAX_FILE_BYTES
                    || sha256 == null || sha256.length != 32) throw new IllegalArgumentException("Invalid verified commit");
            // The protocol message constructor validates the transfer id, length and digest.
            new DirectFileTransfer.Complete(transferId, length, sha256);
            // The path is made absolute and normalized, and the digest is copied here, so later
            // changes to the caller's array cannot reach the record.
            destination = destination.toAbsolutePath().normalize();
            sha256 = sha256.clone();
        }

        /**
         * Returns a copy so that callers cannot change the stored digest.
         */
        @Override public byte[] sha256() { return sha256.clone(); }
    }

    private P2pFileTransfer() {}

    /**
     * Returns true only for a JSON object whose type is p2p_file_result. When an "ok" key is
     * present it decides the result even if "accepted" is also set:
     * {"type":"p2p_file_result","ok":false,"accepted":true} gives false. Any parse failure or
     * other runtime failure also gives false.
     */
    static boolean resultAccepted(String json) {
        try {
            Object parsed = PortalClient.Json.parse(json);
            if (!(parsed instanceof Map<?, ?> object) || !"p2p_file_result".equals(object.get("type"))) return false;
            Object accepted = object.containsKey("ok") ? object.get("ok") : object.get("accepted");
            return Boolean.TRUE.equals(accepted);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static String send(Path source, WindowsDirectP2pTransport transport, Progress progress) throws IOException {
        return send(source, transport, progress, DirectFileTransfer.newTransferId());
    }

    static String send(Path source, WindowsDirectP2pTransport transport, Progress progress, String transferId)
            throws IOException {
        return send(source, transport, progress, transferId, () -> true);
    }

    /**
     * The session-level flag from beginFileTransfer allows only one send per transport at a time.
     * It is released in the finally block on every path, but only once it has been acquired.
     */
    static String send(Path source, WindowsDirectP2pTransport transport, Progress progress, String transferId,
            BooleanSupplier authorized) throws IOException {
        checkActive(authorized);
        if (!transport.beginFileTransfer()) throw new IOException("A file transfer is already active or the session has ended");
        try {
            // Offers and cancellations are sent without the authorization supplier; chunks and
            // completion messages carry it.
            return send(source, bytes -> {
                try {
                    DirectFileTransfer.Message message = DirectFileTransfer.decode(bytes);
                    return message instanceof DirectFileTransfer.Offer || message instanceof DirectFileTransfer.Cancel
                            ? transport.sendFileMessage(bytes) : transport.sendFileMessage(bytes, authorized);
                } catch (IOException e) { return CompletableFuture.failedFuture(e); }
            }, () -> transport.isConnected() && authorized.getAsBoolean(), progress, transferId);
        } finally { transport.endFileTransfer(); }
    }

    /** Sends the file through any binary message sender using the direct file protocol. */
    static String send(Path source, Function<byte[], CompletableFuture<Void>> sendBinary, BooleanSupplier connected,
            Progress progress) throws IOException {
        return send(source, sendBinary, connected, progress, DirectFileTransfer.newTransferId());
    }

    /**
     * Reads the file twice. The first pass computes the digest for the offer, and the second
     * streams the chunks. Both passes compare the byte count with the size taken at the start, so
     * a file that grows or shrinks in between fails the transfer.
     */
    static String send(Path source, Function<byte[], CompletableFuture<Void>> sendBinary, BooleanSupplier connected,
            Progress progress, String transferId) throws IOException {
        checkActive(connected); long total = Files.size(source);
        // Files.size is taken before the regular-file check, so a missing path fails with the
        // exception from Files.size rather than this message.
        if (total < 0 || total > MAX_FILE_BYTES || !Files.isRegularFile(source)) throw new IOException("File must be 512 MB or smaller");
        String fileName = safeFileName(source.getFileName().toString());
        byte[] digest = digestFile(source, total, connected);
        checkActive(connected); long transferred = 0;
        DirectFileTransfer.Offer offer;
        byte[] buffer = new byte[32768];
        // Stays false until the offer has been handed to sendBinary. This prevents a cancel for a
        // transfer the peer never heard of.
        boolean announced = false;
        try (InputStream input = Files.newInputStream(source)) {
            offer = new DirectFileTransfer.Offer(transferId, fileName, total, digest);
            CompletableFuture<Void> result = sendBinary.apply(DirectFileTransfer.encode(offer));
            announced = true;
            // The offer is awaited without cancelling its pending send if this thread is
            // interrupted. The chunk and completion sends use the cancelling form.
            await(result, false);
            while (true) {
                checkActive(connected);
                int count = input.read(buffer); if (count < 0) break;
                if (count == 0) continue;
                // Written as a subtraction so the sum cannot overflow. With total 100, transferred
                // 90 and count 20, the test is 90 > 80, which fails because the file has grown.
                if (transferred > total - count) throw new IOException("The file changed while it was being sent");
                // The chunk is copied to exactly count bytes because the shared buffer is only
                // partly filled on a short read and is reused on the next loop.
                byte[] data = Arrays.copyOf(buffer, count);
                await(sendBinary.apply(DirectFileTransfer.encode(new DirectFileTransfer.Chunk(transferId, transferred, data))));
                transferred += count; progress.onProgress(transferred, total);
            }
            if (transferred != total) throw new IOException("The file changed while it was being sent");
            checkActive(connected);
            await(sendBinary.apply(DirectFileTransfer.encode(new DirectFileTransfer.Complete(transferId, total, digest))));
            return transferId;
        } catch (IOException | RuntimeException exception) {
            try {
                // The cancel is sent but not awaited, and any failure while sending it is
                // swallowed. The original exception is always the one rethrown.
                if (announced) sendBinary.apply(DirectFileTransfer.encode(
                        new DirectFileTransfer.Cancel(transferId, "sender_cancelled")));
            } catch (Exception ignored) {}
            throw exception;
        }
    }

    /** Writes received files into a directory and reports each result over the control channel. */
    static final class Receiver implements AutoCloseable {
        private final Path destinationDirectory;
        private final ControlSender resultSender;
        private final DirectFileTransfer.Receiver delegate;
        private final BooleanSupplier authorized;
        private final CommitObserver commitObserver;
        /**
         * Holds at most one in-progress file. Every method that reads or changes active, or
         * closed, runs while holding this receiver's lock.
         */
        private ActiveFile active; private boolean closed;

        Receiver(Path destinationDirectory, ControlSender resultSender) {
            this(destinationDirectory, resultSender, () -> true);
        }

        Receiver(Path destinationDirectory, ControlSender resultSender, BooleanSupplier authorized) {
            this(destinationDirectory, resultSender, authorized, null);
        }

        Receiver(Path destinationDirectory, ControlSender resultSender, BooleanSupplier authorized,
                 CommitObserver commitObserver) {
            this.destinationDirectory = destinationDirectory.toAbsolutePath().normalize();
            this.resultSender = resultSender; this.authorized = authorized;
            this.commitObserver = commitObserver;
            // The protocol decoder calls back into this receiver while handleChunk still holds the
            // lock. Java locks are reentrant, so the synchronized callbacks proceed on the same
            // thread.
            DirectFileTransfer.Sink sink = new DirectFileTransfer.Sink() {
                @Override public void onOffer(DirectFileTransfer.Offer offer) throws IOException { Receiver.this.begin(offer); }
                @Override public void write(long offset, byte[] data) throws IOException { Receiver.this.writeChunk(offset, data); }
                @Override public void onComplete(DirectFileTransfer.Offer offer) throws IOException { Receiver.this.finish(offer); }
                @Override public void onCancelled(String transferId, String reason) throws IOException { Receiver.this.cancel(transferId, reason); }
            };
            delegate = new DirectFileTransfer.Receiver(sink);
        }

        /**
         * Always returns false, so every control message is left to the caller.
         */
        boolean handleControl(String ignored) { return false; }

        synchronized void handleChunk(byte[] message) throws IOException {
            if (closed) throw new IOException("The file receiver is closed");
            checkActive(authorized); delegate.accept(message);
        }

        private synchronized void begin(DirectFileTransfer.Offer offer) throws IOException {
            // A new offer silently discards any unfinished file, deleting its temporary file, and
            // sends no result for it.
            cleanupActive(); if (offer.contentLength() > MAX_FILE_BYTES) throw new IOException("Direct file exceeds the 512 MB product limit");
            Files.createDirectories(destinationDirectory);
            // The temporary file is created inside the destination directory, so the final commit
            // is a move within that one directory.
            Path temporary = Files.createTempFile(destinationDirectory, ".front-support-", ".partial");
            try { active = new ActiveFile(offer.transferId(), safeFileName(offer.fileName()), temporary, Files.newOutputStream(temporary)); }
            catch (IOException | RuntimeException exception) { Files.deleteIfExists(temporary); throw exception; }
        }

        private synchronized void writeChunk(long offset, byte[] data) throws IOException {
            checkActive(authorized);
            // Chunks must arrive strictly in order with no gaps. After a first 32768-byte chunk,
            // the next one must carry offset 32768.
            if (active == null || active.written != offset) throw new IOException("Direct file offset does not match the destination");
            active.output.write(data); active.written += data.length;
        }

        private synchronized void finish(DirectFileTransfer.Offer offer) throws IOException {
            // Clears active before the risky steps, so a failed close or move leaves no stale
            // transfer behind and the next offer starts clean.
            ActiveFile file = requireActive(offer.transferId()); active = null;
            boolean committed = false;
            try {
                file.output.close(); checkActive(authorized);
                Path destination = commitUnique(
                        file.temporary, destinationDirectory, file.fileName, authorized);
                // Set only after the move has succeeded. The finally block therefore deletes the
                // temporary file only when the commit did not happen.
                committed = true;
                // The reported name is the committed one, which can carry a " (n)" suffix added to
                // avoid a clash.
                resultSender.send(PortalClient.Json.write(Map.of(
                        "type", "p2p_file_result", "transferId", offer.transferId(),
                        "ok", true, "name", destination.getFileName().toString())));
                if (commitObserver != null) {
                    try {
                        commitObserver.committed(new VerifiedCommit(
                                offer.transferId(), destination, offer.contentLength(), offer.sha256()));
                    } catch (IOException | RuntimeException ignoredRegistryFailure) {
                        // Observer failures do not change the already reported transfer result.
                    }
                }
            } finally { if (!committed) Files.deleteIfExists(file.temporary); }
        }

        private synchronized void cancel(String transferId, String reason) throws IOException {
            // A cancel whose id does not match the active transfer throws here, so no result
            // message is sent for it.
            ActiveFile file = requireActive(transferId); active = null;
            try { file.output.close(); } finally { Files.deleteIfExists(file.temporary); }
            // A cancelled transfer is reported as a failed result.
            resultSender.send(PortalClient.Json.write(Map.of(
                    "type", "p2p_file_result", "transferId", transferId, "ok", false, "reason", reason)));
        }

        /**
         * Not synchronized itself. It is only called from synchronized methods.
         */
        private ActiveFile requireActive(String transferId) throws IOException {
            if (active == null || !active.transferId.equals(transferId)) throw new IOException("No matching direct file transfer is active");
            return active;
        }

        /**
         * After close, handleChunk rejects every message. Any partial file is removed without
         * reporting a result.
         */
        @Override public synchronized void close() { closed = true; cleanupActive(); }

        /**
         * Errors from closing or deleting are swallowed, so close and begin can always continue.
         */
        private void cleanupActive() {
            ActiveFile file = active; active = null;
            if (file == null) return;
            try { file.output.close(); } catch (IOException ignored) {}
            try { Files.deleteIfExists(file.temporary); } catch (IOException ignored) {}
        }
    }

    private static final class ActiveFile {
        /**
         * written counts the bytes already written and must equal the offset of the next chunk.
         */
        final String transferId; final String fileName; final Path temporary; final OutputStream output; long written;
        ActiveFile(String transferId, String fileName, Path temporary, OutputStream output) {
            this.transferId = transferId; this.fileName = fileName; this.temporary = temporary; this.output = output;
        }
    }

    private static byte[] digestFile(Path source, long expectedLength, BooleanSupplier connected) throws IOException {
        // Every Java platform must provide SHA-256, so a missing algorithm is treated as
        // impossible.
        MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        byte[] buffer = new byte[64 * 1024]; long total = 0;
        try (InputStream input = Files.newInputStream(source)) {
            while (true) {
                checkActive(connected);
                int count = input.read(buffer);
                if (count < 0) break;
                if (count == 0) continue;
                total += count;
                // Checked inside the loop so that a growing file stops the read as soon as it
                // passes the expected length.
                if (total > expectedLength) throw new IOException("The file changed while preparing the transfer");
                digest.update(buffer, 0, count);
            }
        }
        if (total != expectedLength) throw new IOException("The file changed while preparing the transfer");
        return digest.digest();
    }

    /**
     * Produces a single path component. Path separators, characters that Windows reserves in
     * names, control characters and ".." are each replaced by "_", so "a/b..c" becomes "a_b_c". An
     * empty result or "." falls back to a fixed name.
     */
    private static String safeFileName(String value) {
        String sanitized = (value == null ? "" : value)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replace("..", "_").trim();
        if (sanitized.isEmpty() || ".".equals(sanitized)) sanitized = "front-support-file";
        StringBuilder bounded = new StringBuilder(); int bytes = 0;
        // Bounds the name to 120 UTF-16 units and 240 UTF-8 bytes. It adds whole code points only,
        // so a surrogate pair is never split.
        for (int index = 0; index < sanitized.length(); ) {
            int cp = sanitized.codePointAt(index); String s = new String(Character.toChars(cp));
            int b = s.getBytes(StandardCharsets.UTF_8).length;
            if (bounded.length() + s.length() > 120 || bytes + b > 240) break;
            bounded.append(s); bytes += b; index += s.length();
        }
        // Strips trailing dots and spaces, so "report. " becomes "report".
        String result = bounded.toString().replaceAll("[. ]+$", "");
        if (result.isEmpty()) result = "front-support-file";
        String stem = result.split("\\.", 2)[0];
        // A stem that matches a Windows device name gets a leading underscore, so "con.txt"
        // becomes "_con.txt".
        if (stem.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3])")) {
            result = "_" + result;
        }
        return result;
    }

    /**
     * Files.move without the REPLACE_EXISTING option throws FileAlreadyExistsException when the
     * target exists, so a file already in place is never overwritten. Each retry recomputes the
     * candidate name.
     */
    private static Path commitUnique(Path temporary, Path directory, String fileName,
                                     BooleanSupplier authorized) throws IOException {
        for (int attempt = 0; attempt < 10_000; attempt++) {
            checkActive(authorized);
            Path candidate = uniqueDestination(directory, fileName);
            try {
                checkActive(authorized);
                // Reserve the exact candidate without replacing an existing path. The delay between
                // discovery and this operation is safe because an occupied name fails cleanly.
                return Files.move(temporary, candidate);
            } catch (FileAlreadyExistsException ignored) {
                // The candidate was taken after it was chosen; choose again.
            }
        }
        throw new IOException("Could not reserve a unique destination file");
    }

    private static Path uniqueDestination(Path directory, String fileName) throws IOException {
        Path requested = directory.resolve(fileName).normalize();
        // The resolved path must sit directly inside the directory, so a name that would normalize
        // elsewhere is rejected.
        if (!directory.equals(requested.getParent())) throw new IOException("Unsafe direct file destination");
        if (!Files.exists(requested)) return requested;
        // A dot at index 0 does not count as an extension. If ".bashrc" is taken the next name is
        // ".bashrc (1)", while a taken "report.pdf" becomes "report (1).pdf".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int index = 1; index < 10_000; index++) {
            Path candidate = directory.resolve(base + " (" + index + ")" + extension).normalize();
            if (!Files.exists(candidate)) return candidate;
        }
        throw new IOException("Could not choose a unique destination file");
    }

    private static void await(CompletableFuture<Void> operation) throws IOException { await(operation, true); }

    /**
     * Unwraps an IOException cause so that callers see the original error. Any other cause is
     * wrapped in an IOException.
     */
    private static void await(CompletableFuture<Void> operation, boolean cancelOnInterrupt) throws IOException {
        try { operation.get(); }
        catch (InterruptedException e) {
            // The pending operation is cancelled only when the caller asks for it.
            if (cancelOnInterrupt) operation.cancel(false);
            // The interrupt flag is restored before throwing, so later checkActive calls also see
            // the cancellation.
            Thread.currentThread().interrupt(); throw new InterruptedIOException("Direct file transfer was cancelled");
        }
        catch (ExecutionException | CompletionException e) {
            Throwable cause = e.getCause(); if (cause instanceof IOException io) throw io;
            throw new IOException("Direct file transfer failed", cause);
        } catch (CancellationException e) { throw new IOException("Direct file transfer was cancelled", e); }
    }

    /**
     * Uses isInterrupted, which leaves the flag set, so every later check on the thread fails as
     * well.
     */
    private static void checkActive(BooleanSupplier connected) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Direct file transfer was cancelled");
        if (!connected.getAsBoolean()) throw new IOException("Direct session is closed");
    }
}
