/*
 * Tests FileTransferOperation by uploading a file from the controller end of a loopback
 * WindowsDirectP2pTransport pair to the host end. connect() builds both ends at once: the host on
 * another thread, the controller on the test thread. Chunks arriving at the host go into a
 * P2pFileTransfer.Receiver, and text arriving at the controller goes to whichever operation is
 * held in `operation`. Each test calls upload(), which gathers the snapshots the operation
 * publishes into `published` and stops at the first one that is terminal with no worker running.
 * The test then asserts on that ordered list.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.StunCandidateGatherer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uploads over a real controller/host transport pair on loopback; the host saves into `received`. */
class FileTransferOperationTest {
    @TempDir Path folder;
    /**
     * Shared by both the operation's publish callback and the tests. upload() drains it until the
     * run ends, and the cancel test polls it again afterwards to show that nothing further
     * arrives.
     */
    private final BlockingQueue<FileTransferOperation.Snapshot> published = new LinkedBlockingQueue<>();
    /**
     * upload() sets this before calling start(), so the controller listener's onText can hand each
     * control message to the operation now running.
     */
    private final AtomicReference<FileTransferOperation> operation = new AtomicReference<>();
    private WindowsDirectP2pTransport controller;
    private WindowsDirectP2pTransport host;
    private Path received;

    @BeforeEach
    void connect() throws Exception {
        // A fresh directory under the per-test TempDir, so each test's saved files are isolated
        // and the cancel test can check for absence.
        received = Files.createDirectory(folder.resolve("received"));
        // Both ends gather loopback candidates only, so the pair connects on this machine without
        // STUN.
        StunCandidateGatherer controllerRoute = StunCandidateGatherer.loopbackForTest();
        StunCandidateGatherer hostRoute = StunCandidateGatherer.loopbackForTest();
        KeyPair controllerKey = DirectP2pSession.generateEphemeralKeyPair();
        KeyPair hostKey = DirectP2pSession.generateEphemeralKeyPair();
        // Both ends must be given the same session id and punch token. With URL-safe Base64 and no
        // padding, 16 bytes encode to 22 characters and 32 bytes to 43.
        String sessionId = token(16);
        String punch = token(32);
        // The receiver needs the host transport to send its replies, but that transport only
        // exists once connect returns. This holder breaks the cycle and is filled after the host
        // connects.
        AtomicReference<WindowsDirectP2pTransport> hostTransport = new AtomicReference<>();
        P2pFileTransfer.Receiver receiver = new P2pFileTransfer.Receiver(received,
            text -> hostTransport.get().sendText(text));
        // Running the host's connect asynchronously lets both connect calls proceed at the same
        // time, each reaching for the other.
        CompletableFuture<WindowsDirectP2pTransport> hostSide = CompletableFuture.supplyAsync(() -> {
            try {
                // Each side passes its own key pair, the peer's encoded public key and the peer's
                // candidates.
                return WindowsDirectP2pTransport.connect(hostRoute, DirectP2pSession.Role.HOST, sessionId, punch,
                    hostKey, DirectP2pSession.encodePublicKey(controllerKey.getPublic()), controllerRoute.candidates(),
                    10_000, 1_200, new WindowsDirectP2pTransport.Listener() {
                        @Override public void onText(String text) {}
                        @Override public void onFile(byte[] payload) {
                            // Exceptions from a chunk are dropped here. A failed save then shows
                            // up only through the later file and result assertions.
                            try { receiver.handleChunk(payload); } catch (Exception ignored) {}
                        }
                        // When the host transport closes, the receiver is closed with it.
                        @Override public void onClosed(String reason) { receiver.close(); }
                    });
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so a connect failure is wrapped.
                // It surfaces from hostSide.get as an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        controller = WindowsDirectP2pTransport.connect(controllerRoute, DirectP2pSession.Role.CONTROLLER, sessionId,
            punch, controllerKey, DirectP2pSession.encodePublicKey(hostKey.getPublic()), hostRoute.candidates(),
            10_000, 1_200, new WindowsDirectP2pTransport.Listener() {
                // The session owner hands each control message to the running upload.
                @Override public void onText(String text) { operation.get().acceptResult(text); }
                @Override public void onClosed(String reason) {}
            });
        // Waits at most 15 seconds for the host end. From here on, the receiver's reply callback
        // can reach a transport.
        host = hostSide.get(15, TimeUnit.SECONDS);
        hostTransport.set(host);
    }

    @AfterEach
    void close() {
        // Null checks cover a setup that failed before one or both ends were assigned.
        if (controller != null) controller.close();
        if (host != null) host.close();
    }

    @Test
    void aCompletedUploadGoesFromPreparingToSavedOnTheReceipt() throws Exception {
        // The seed 7 makes the 100_000 bytes the same on every run.
        byte[] content = new byte[100_000];
        new Random(7).nextBytes(content);
        Path source = Files.write(folder.resolve("report.bin"), content);
        // Passing null for cancelAt means the upload is never cancelled.
        List<FileTransferOperation.Snapshot> seen = upload(source, null);

        FileTransferOperation.Snapshot last = seen.get(seen.size() - 1);
        assertEquals(FileTransferOperation.Phase.SAVED, last.phase());
        assertEquals(content.length, last.totalBytes());
        assertEquals(content.length, last.sentBytes());
        assertEquals(FileTransferOperation.Phase.PREPARING, seen.get(0).phase());
        assertTrue(seen.stream().anyMatch(s -> s.phase() == FileTransferOperation.Phase.SENDING));
        for (int index = 1; index < seen.size(); index++) {
            // Phases only move forward, every snapshot has a higher sequence, and all carry the
            // same session and id.
            assertTrue(seen.get(index).phase().compareTo(seen.get(index - 1).phase()) >= 0);
            assertTrue(seen.get(index).sequence() > seen.get(index - 1).sequence());
            assertTrue(seen.get(index).exactSession() == controller);
            assertEquals(seen.get(0).transferId(), seen.get(index).transferId());
        }
        // The operation's transfer id is pinned to 22 characters.
        assertEquals(22, last.transferId().length());
        // The host saved the file under its source name with identical bytes.
        assertArrayEquals(content, Files.readAllBytes(received.resolve("report.bin")));
    }

    @Test
    void aCancelledUploadStopsItsSendAndIgnoresTheLaterResult() throws Exception {
        // 8 MiB of zeros, large enough that a cancel at the first SENDING snapshot lands well
        // before the whole file is sent.
        Path source = Files.write(folder.resolve("large.bin"), new byte[8 * 1024 * 1024]);
        List<FileTransferOperation.Snapshot> seen = upload(source, FileTransferOperation.Phase.SENDING);

        FileTransferOperation.Snapshot cancelled = seen.stream()
            .filter(s -> s.phase() == FileTransferOperation.Phase.CANCELLED).findFirst().orElseThrow();
        // The CANCELLED snapshot is already terminal while its worker is still running. upload()
        // therefore keeps reading until a later snapshot reports that the worker has stopped.
        assertTrue(cancelled.terminal());
        assertTrue(cancelled.workerRunning());
        FileTransferOperation.Snapshot last = seen.get(seen.size() - 1);
        assertEquals(FileTransferOperation.Phase.CANCELLED, last.phase());
        assertTrue(last.sentBytes() < last.totalBytes());
        // The host's failure result for the cancelled transfer changes nothing.
        assertNull(published.poll(500, TimeUnit.MILLISECONDS));
        // The operation's current snapshot is still the last one it published.
        assertEquals(last, operation.get().snapshot());
        // Files.list holds a directory stream, which try-with-resources closes.
        try (var files = Files.list(received)) {
            assertTrue(files.noneMatch(path -> path.getFileName().toString().equals("large.bin")));
        }
    }

    /**
     * Starts an upload, cancels it at the first snapshot in {@code cancelAt} when given, and
     * returns every snapshot up to the one where it has ended and its worker has stopped.
     */
    private List<FileTransferOperation.Snapshot> upload(Path source, FileTransferOperation.Phase cancelAt)
            throws InterruptedException {
        // The operation publishes each snapshot by adding it to the shared queue.
        FileTransferOperation upload = new FileTransferOperation(controller, source, published::add);
        operation.set(upload);
        upload.start();
        List<FileTransferOperation.Snapshot> seen = new ArrayList<>();
        while (true) {
            // Each snapshot must arrive within 20 seconds; a stall fails the test at the
            // assertNotNull.
            FileTransferOperation.Snapshot next = published.poll(20, TimeUnit.SECONDS);
            assertNotNull(next);
            seen.add(next);
            // cancel() is called at most once: cancelAt is cleared right after, so later snapshots
            // in the same phase do nothing. With a null cancelAt this never matches a snapshot
            // that has a phase.
            if (next.phase() == cancelAt) {
                upload.cancel();
                cancelAt = null;
            }
            // Both conditions are needed: ending at the first terminal snapshot would miss the
            // cancelled run's later snapshot, the one that reports its worker stopped.
            if (next.terminal() && !next.workerRunning()) return seen;
        }
    }

    /**
     * Returns `bytes` random bytes as URL-safe Base64 without padding; for example, 16 bytes give
     * 22 characters.
     */
    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
