package com.dratara.controller;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Loopback-bound window channel for one meeting child; received frames are delivered on the EDT. */
final class MeetingsWindowChannel implements AutoCloseable {
    /**
     * Longest frame in bytes, newline excluded; both readers reject a 97th printable byte.
     */
    static final int MAX_FRAME = 96;
    private final ServerSocket listener;
    /**
     * Random secret, sent hex-encoded through bootstrap; it is zeroed after authentication and on
     * close.
     */
    private final byte[] capability = new byte[32];
    private final Consumer<String> frame;
    private final Runnable failed;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Outbound frames; once four are queued, send fails instead of waiting.
     */
    private final ArrayBlockingQueue<String> commands = new ArrayBlockingQueue<>(4);
    /**
     * Received frames posted to the EDT but not yet handled; a third pending frame fails the
     * channel.
     */
    private final AtomicInteger pendingFrames = new AtomicInteger();
    /**
     * Lock shared by read and close so an accepted socket is either closed by read or found in
     * peer by close.
     */
    private final Object resources = new Object();
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "front-support-meeting-window-deadline");
        thread.setDaemon(true); return thread;
    });
    private volatile Socket peer; private volatile Thread writer;

    MeetingsWindowChannel(Consumer<String> frame, Runnable failed) throws IOException {
        this.frame = Objects.requireNonNull(frame); this.failed = Objects.requireNonNull(failed);
        new SecureRandom().nextBytes(capability);
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127,0,0,1}), 0), 1);
    }

    /**
     * Carries the real secret only before authentication or close, since both zero the capability.
     */
    String bootstrap() {
        return PortalClient.Json.write(Map.of("protocol", "loopback-v1",
                "port", listener.getLocalPort(), "capability", HexFormat.of().formatHex(capability)));
    }

    void start() {
        Thread reader = new Thread(this::read, "front-support-meeting-window-channel");
        reader.setDaemon(true); reader.start();
    }

    private void read() {
        try {
            long authenticationDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
            Socket accepted = null;
            // Up to 16 connections that answer or fail are tried; accept timeouts undo the
            // increment, so idle waiting is bounded only by the 8-second deadline.
            for (int attempt = 0; attempt < 16 && !closed.get(); attempt++) {
                long remaining = authenticationDeadline - System.nanoTime();
                if (remaining <= 0) throw new IOException("Unavailable");
                // Waits are clamped to 1..1000 ms: with 2.5 s left the wait is 1000 ms, and with
                // 0.4 ms left toMillis gives 0, so the wait becomes 1 ms.
                listener.setSoTimeout((int) Math.max(1L, Math.min(1_000L, TimeUnit.NANOSECONDS.toMillis(remaining))));
                Socket candidate;
                try { candidate = listener.accept(); } catch (SocketTimeoutException ignored) { attempt--; continue; }
                synchronized (resources) {
                    if (closed.get()) { candidate.close(); accepted = null; break; }
                    peer = candidate;
                }
                candidate.setSoTimeout((int) Math.max(1L, Math.min(1_000L,
                        TimeUnit.NANOSECONDS.toMillis(authenticationDeadline - System.nanoTime()))));
                String hello;
                try { hello = readAuthentication(candidate, authenticationDeadline); }
                catch (IOException rejected) { candidate.close(); synchronized (resources) { peer = null; } continue; }
                String expected = "FSWIN1:hello:" + HexFormat.of().formatHex(capability);
                // The whole hello line is compared in constant time, and the peer must also be a
                // loopback address.
                boolean authenticated = candidate.getInetAddress().isLoopbackAddress() && MessageDigest.isEqual(
                        expected.getBytes(StandardCharsets.US_ASCII), hello.getBytes(StandardCharsets.US_ASCII));
                if (authenticated) { accepted = candidate; break; }
                candidate.close(); synchronized (resources) { peer = null; }
            }
            if (accepted == null) throw new IOException("Unavailable");
            // After one authenticated peer the listener closes and the secret is wiped, so no
            // second connection can authenticate.
            listener.close(); Arrays.fill(capability, (byte) 0);
            Socket socket = accepted; socket.setSoTimeout(0); startWriter(socket);
            while (!closed.get()) {
                String line = readFrame(socket.getInputStream());
                // Only ready and shown frames are accepted; anything else ends the channel.
                if (!line.equals("FSWIN1:ready") && !line.matches("FSWIN1:shown:[1-9][0-9]{0,9}")) {
                    throw new IOException("Unavailable");
                }
                int queued = pendingFrames.incrementAndGet();
                if (queued > 2) { pendingFrames.decrementAndGet(); throw new IOException("Unavailable"); }
                SwingUtilities.invokeLater(() -> {
                    try { if (!closed.get()) frame.accept(line); } finally { pendingFrames.decrementAndGet(); }
                });
            }
        } catch (IOException | RuntimeException stopped) {
            // Failure is reported once, on the EDT, and only when the channel was not already
            // closed deliberately.
            if (!closed.get()) { close(); SwingUtilities.invokeLater(failed); }
        } finally { close(); }
    }

    void send(String line) {
        if (!line.matches("FSWIN1:(?:hide|focus):[1-9][0-9]{0,9}")
                && !line.matches("FSWIN1:show:[1-9][0-9]{0,9}:-?[0-9]{1,5}:-?[0-9]{1,5}:[0-9]{3,5}:[0-9]{3,5}")) {
            throw new IllegalArgumentException("Unsupported window frame");
        }
        // Before authentication writer is null, so sends fail; offer never blocks the caller.
        if (closed.get() || writer == null || !commands.offer(line))
            throw new IllegalStateException("Meeting workspace unavailable");
    }

    private void startWriter(Socket socket) {
        writer = new Thread(() -> {
            try {
                while (!closed.get()) {
                    String line = commands.take();
                    // If one write stalls for 8 seconds, the watchdog closes the channel and
                    // reports failure.
                    ScheduledFuture<?> watchdog = deadlines.schedule(() -> {
                        if (!closed.get()) { close(); SwingUtilities.invokeLater(failed); }
                    }, 8, TimeUnit.SECONDS);
                    try { socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII)); socket.getOutputStream().flush(); }
                    finally { watchdog.cancel(false); }
                }
            } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            catch (IOException | RuntimeException stopped) { if (!closed.get()) { close(); SwingUtilities.invokeLater(failed); } }
        }, "front-support-meeting-window-write");
        writer.setDaemon(true); writer.start();
    }

    /**
     * Accepts printable ASCII up to a newline, which is not returned; 96 printable bytes then a
     * newline succeed, while a 97th printable byte, a control byte or end of stream throws.
     */
    static String readFrame(InputStream stream) throws IOException {
        byte[] bytes = new byte[MAX_FRAME]; int count = 0;
        while (true) {
            int value = stream.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') return new String(bytes, 0, count, StandardCharsets.US_ASCII);
            if (value < 0x20 || value > 0x7e || count == bytes.length) throw new IOException("Invalid frame");
            bytes[count++] = (byte) value;
        }
    }

    /**
     * Same framing as readFrame, but the deadline is rechecked before each byte, so trickling
     * bytes cannot stretch authentication past 8 seconds.
     */
    private static String readAuthentication(Socket socket, long deadline) throws IOException {
        byte[] bytes = new byte[MAX_FRAME]; int count = 0;
        InputStream stream = socket.getInputStream();
        while (true) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException();
            socket.setSoTimeout((int) Math.max(1L, Math.min(1_000L, TimeUnit.NANOSECONDS.toMillis(remaining))));
            int value = stream.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') return new String(bytes, 0, count, StandardCharsets.US_ASCII);
            if (value < 0x20 || value > 0x7e || count == bytes.length) throw new IOException("Invalid frame");
            bytes[count++] = (byte) value;
        }
    }

    @Override public void close() {
        // Only the first call releases resources; interrupting the writer ends its wait on the
        // queue, and closing peer unblocks the reader.
        if (!closed.compareAndSet(false, true)) return;
        Arrays.fill(capability, (byte) 0);
        commands.clear(); deadlines.shutdownNow();
        Thread currentWriter = writer; writer = null;
        if (currentWriter != null) currentWriter.interrupt();
        try { listener.close(); } catch (IOException ignored) { }
        Socket socket; synchronized (resources) { socket = peer; peer = null; }
        if (socket != null) try { socket.close(); } catch (IOException ignored) { }
    }
}
