/*
 * Plays fixed-size 960-byte audio packets through a Java Sound output line on a daemon worker
 * thread. offer checks and counts each packet, starts the worker on the first valid one, and
 * queues a copy in a five-slot queue that drops its oldest entry when full. The worker opens a
 * line, trying 24 kHz mono first and then 48 kHz stereo with upsampled data. It writes chunks
 * until the queue stays empty for a second or output fails, then closes the line and waits for the
 * next chunk. close stops the worker and the line, and awaitWorkerTermination may only be used
 * after close.
 */
package com.dratara.controller;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

final class RemoteAudioPlayer implements AutoCloseable {
    /**
     * Lets a caller choose how a line is obtained for a format; the constructors without a factory
     * use AudioSystem.getSourceDataLine.
     */
    interface LineFactory {
        SourceDataLine create(AudioFormat format) throws LineUnavailableException;
    }

    private final LineFactory factory;
    /**
     * Called on the worker thread with true once a line opens and false after an output failure,
     * but only when the value changes from the last one reported.
     */
    private final Consumer<Boolean> availability;

    RemoteAudioPlayer() {
        this(AudioSystem::getSourceDataLine, ignored -> {});
    }

    static RemoteAudioPlayer reporting(Consumer<Boolean> availability) {
        return new RemoteAudioPlayer(AudioSystem::getSourceDataLine, availability);
    }

    RemoteAudioPlayer(LineFactory factory) { this(factory, ignored -> {}); }
    RemoteAudioPlayer(LineFactory factory, Consumer<Boolean> availability) {
        if (factory == null || availability == null) {
            throw new IllegalArgumentException("Audio callbacks are required");
        }
        this.factory = factory;
        this.availability = availability;
    }

    /**
     * Pairs a private copy of the packet bytes with the nanoTime at which it was queued, which
     * stale uses to skip audio older than 120 ms.
     */
    private static final class Chunk { final byte[] data; final long received;
        Chunk(byte[] data, long received) { this.data = data; this.received = received; } }
    /**
     * At 24 kHz 16-bit mono a 960-byte packet is 480 samples, or 20 ms, so five slots hold about
     * 100 ms of audio.
     */
    private final ArrayBlockingQueue<Chunk> queue = new ArrayBlockingQueue<>(5);
    private volatile boolean closed;
    private volatile SourceDataLine line;
    /**
     * Not volatile: started is only touched inside synchronized offer, and reportedAvailable only
     * from the worker thread.
     */
    private boolean started;
    private volatile Thread worker;
    private Boolean reportedAvailable;
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong writtenBytes = new AtomicLong();
    private final AtomicLong signalPackets = new AtomicLong();
    private final AtomicLong invalidPackets = new AtomicLong();
    private final AtomicLong droppedPackets = new AtomicLong();
    private final AtomicLong stalePackets = new AtomicLong();
    private final AtomicLong outputFailures = new AtomicLong();
    /**
     * Stays 0 until the first valid packet, and receiving treats 0 as never received.
     */
    private volatile long lastReceived;

    long receivedPackets() {
        return received.get();
    }

    long playedBytes() {
        return writtenBytes.get();
    }

    /**
     * True if a valid packet arrived less than 3 seconds ago; nanoTime differences are unaffected
     * by wall-clock changes.
     */
    boolean receiving() {
        return lastReceived != 0L
                && System.nanoTime() - lastReceived < TimeUnit.SECONDS.toNanos(3L);
    }

    record Diagnostics(long receivedPackets, long signalPackets, long mixerWrittenBytes, long invalidPackets,
            long queueDrops, long staleDrops, long outputFailures) {
    }

    Diagnostics diagnostics() {
        return new Diagnostics(received.get(), signalPackets.get(), writtenBytes.get(), invalidPackets.get(),
                droppedPackets.get(), stalePackets.get(), outputFailures.get());
    }

    String diagnosticSnapshot() {
        return "audio_packets=" + received.get() + "; signal_packets=" + signalPackets.get()
                + "; mixer_written_bytes=" + writtenBytes.get() + "; invalid_packets=" + invalidPackets.get()
                + "; queue_drops=" + droppedPackets.get() + "; stale_drops=" + stalePackets.get()
                + "; output_failures=" + outputFailures.get();
    }

    /**
     * Synchronized so the worker starts at most once and the drop-oldest steps are not interleaved
     * with another offer or with close. Null or wrongly sized packets count as invalid and leave
     * received and lastReceived unchanged; packets offered after close are ignored.
     */
    synchronized void offer(byte[] packet) {
        if (closed) {
            return;
        }
        if (packet == null || packet.length != 960) {
            invalidPackets.incrementAndGet();
            return;
        }
        received.incrementAndGet();
        lastReceived = System.nanoTime();
        if (hasSignal(packet)) {
            signalPackets.incrementAndGet();
        }
        if (!started) {
            started = true;
            worker = new Thread(this::play, "front-support-audio-playback");
            worker.setDaemon(true);
            worker.start();
        }
        // The bytes are cloned so the caller may reuse its buffer, and the timestamp is taken at
        // enqueue time.
        Chunk chunk = new Chunk(packet.clone(), System.nanoTime());
        // When the queue is full, the oldest chunk is removed and counted as dropped so the newest
        // audio is kept.
        if (!queue.offer(chunk)) {
            if (queue.poll() != null) {
                droppedPackets.incrementAndGet();
            }
            queue.offer(chunk);
        }
    }

    /**
     * Blocks on take, skips stale chunks, and hands each fresh one to playUntilUnavailable, which
     * keeps one line open for the chunks that follow. After a failure it waits a second before
     * reopening, and an interrupt from close ends the loop through take, poll or sleep.
     */
    private void play() {
        try {
            while (!closed) {
                Chunk chunk = queue.take();
                if (stale(chunk)) {
                    continue;
                }
                boolean reportedUnavailable = playUntilUnavailable(chunk);
                if (!closed && reportedUnavailable) {
                    Thread.sleep(1_000);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true only when output failed while the player was still open, which makes play wait
     * before retrying.
     */
    private boolean playUntilUnavailable(Chunk firstChunk) {
        SourceDataLine active = null;
        try {
            AudioFormat activeFormat = null;
            Exception openError = null;
            // 16-bit signed little-endian in both; 24 kHz mono matches the packet layout, and 48
            // kHz stereo is the fallback.
            for (AudioFormat format : new AudioFormat[] {
                    new AudioFormat(24_000f, 16, 1, true, false),
                    new AudioFormat(48_000f, 16, 2, true, false) }) {
                if (closed) {
                    return false;
                }
                SourceDataLine candidate = null;
                try {
                    candidate = factory.create(format);
                    // The buffer holds a tenth of a second: 24000 × 2 / 10 = 4800 bytes for mono,
                    // and 48000 × 4 / 10 = 19200 bytes for stereo.
                    candidate.open(format, (int) (format.getFrameRate() * format.getFrameSize() / 10));
                    // Checked again after open, so a close that ran during open does not leave
                    // behind an open line that close never saw.
                    if (closed) {
                        candidate.close();
                        return false;
                    }
                    // The line is published before start so that close can stop it while it is
                    // starting.
                    line = candidate;
                    candidate.start();
                    active = candidate;
                    activeFormat = format;
                    break;
                } catch (Exception e) {
                    openError = e;
                    line = null;
                    if (candidate != null) {
                        try { candidate.close(); } catch (RuntimeException ignored) {}
                    }
                }
            }
            if (active == null) {
                // Rethrows the error from the last format tried, or a plain
                // LineUnavailableException if there was none, so the outer catch reports a
                // failure.
                throw openError == null ? new LineUnavailableException() : openError;
            }

            if (closed) {
                return false;
            }
            reportAvailability(true);
            Chunk chunk = firstChunk;
            do {
                if (closed) {
                    return false;
                }
                if (!stale(chunk)) {
                    // Each 960-byte mono packet becomes 3840 bytes of 48 kHz stereo.
                    byte[] output = activeFormat.getSampleRate() == 48_000f
                            ? to48kStereo(chunk.data) : chunk.data;
                    // If the whole packet cannot be written without blocking, the buffered audio
                    // is discarded so playback stays near real time instead of falling behind.
                    if (active.available() < output.length) {
                        active.flush();
                    }
                    for (int offset = 0; !closed && offset < output.length;) {
                        int remaining = output.length - offset;
                        int written = active.write(output, offset, remaining);
                        // A zero, oversized or partial-frame write counts as a device failure and
                        // ends this session through the catch.
                        if (written <= 0 || written > remaining
                                || written % activeFormat.getFrameSize() != 0) {
                            throw new IllegalStateException("Speaker stopped accepting valid audio frames");
                        }
                        offset += written;
                        writtenBytes.addAndGet(written);
                    }
                }
                // Waits up to a second for more audio; if none comes, the session ends normally
                // and returns false, so play reopens without delay on the next chunk.
                chunk = queue.poll(1, TimeUnit.SECONDS);
            } while (chunk != null);
            return false;
        } catch (Exception e) {
            // Errors after close are caused by close stopping the line, so they are neither
            // counted nor reported.
            if (!closed) {
                outputFailures.incrementAndGet();
                reportAvailability(false);
                return true;
            }
            return false;
        } finally {
            if (closed) {
                queue.clear();
            }
            // Cleared before teardown so that a later close does not act on a line this block is
            // already closing.
            line = null;
            if (active != null) {
                try {
                    active.stop();
                    active.flush();
                } catch (RuntimeException ignored) {
                } finally {
                    try { active.close(); } catch (RuntimeException ignored) {}
                }
            }
        }
    }

    private boolean stale(Chunk chunk) {
        // Age is measured from enqueue; a chunk older than 120 ms is counted in stalePackets and
        // skipped, both in play and during a session.
        if (System.nanoTime() - chunk.received <= TimeUnit.MILLISECONDS.toNanos(120)) {
            return false;
        }
        stalePackets.incrementAndGet();
        return true;
    }

    /**
     * The first call always reports; after that only changes reach the callback, and its runtime
     * exceptions are swallowed so they cannot stop the worker.
     */
    private void reportAvailability(boolean available) {
        if (reportedAvailable != null && reportedAvailable == available) {
            return;
        }
        reportedAvailable = available;
        try {
            availability.accept(available);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Reads little-endian signed 16-bit samples and returns true as soon as one has a magnitude
     * above 8. For example, bytes 0x09 0x00 give 9, which is signal, while 0xF8 0xFF give -8,
     * which is not. Needs an even length, which offer guarantees.
     */
    private static boolean hasSignal(byte[] audio) {
        for (int offset = 0; offset < audio.length; offset += 2) {
            short sample = (short) ((audio[offset] & 0xff) | (audio[offset + 1] << 8));
            if (sample > 8 || sample < -8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes each 2-byte sample four times, making two stereo frames with equal left and right, so
     * the rate doubles and the output is four times longer. For example, sample bytes a b become a
     * b a b a b a b.
     */
    static byte[] to48kStereo(byte[] mono24k) {
        byte[] stereo = new byte[mono24k.length * 4];
        for (int source = 0; source < mono24k.length; source += 2) {
            for (int frame = 0; frame < 4; frame++) {
                stereo[source * 4 + frame * 2] = mono24k[source];
                stereo[source * 4 + frame * 2 + 1] = mono24k[source + 1];
            }
        }
        return stereo;
    }

    /**
     * Returns true if no worker was started or the worker has ended, and false on timeout or when
     * called from the worker itself, which could never join itself. The time left is recomputed
     * from a single start time on each pass, so the total wait stays within the timeout.
     */
    boolean awaitWorkerTermination(long timeout, TimeUnit unit) throws InterruptedException {
        Objects.requireNonNull(unit, "unit");
        long timeoutNanos = unit.toNanos(timeout);
        // toNanos saturates for huge values, so they still fail the five-second check.
        if (timeout < 0 || timeoutNanos > TimeUnit.SECONDS.toNanos(5)) {
            throw new IllegalArgumentException("Worker observation requires a timeout from zero to five seconds");
        }
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Do not wait for an audio worker on the EDT");
        }
        if (!closed) {
            throw new IllegalStateException("Close the original audio player before observing its worker");
        }
        Thread observed = worker;
        if (observed == null) {
            return true;
        }
        if (observed == Thread.currentThread()) {
            return false;
        }
        long start = System.nanoTime();
        long nanos = timeoutNanos;
        while (observed.isAlive()) {
            long left = nanos - (System.nanoTime() - start);
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedJoin(observed, left);
        }
        return true;
    }

    @Override
    public synchronized void close() {
        closed = true;
        queue.clear();
        Thread active = worker;
        if (active != null) {
            active.interrupt();
        }
        SourceDataLine active_line = line;
        if (active_line != null) {
            try { active_line.stop(); active_line.flush(); }
            catch (RuntimeException ignored) {}
            finally { try { active_line.close(); } catch (RuntimeException ignored) {} }
        }
    }
}
