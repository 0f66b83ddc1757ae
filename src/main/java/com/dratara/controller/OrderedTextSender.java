/*
 * Serialises text commands into an asynchronous sink so that at most one queued command is in
 * flight. sendReceipt appends to the queue under this object's monitor, and drain moves the head
 * into current and runs its admission check. It then either cancels the command or sends it, and
 * the stage's completion clears current and drains again. A failed sink stage or a queue overflow
 * closes the sender and fails every queued and in-flight command with that same exception. Futures
 * are completed outside the monitor.
 */
package com.dratara.controller;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

/** Sends text commands one at a time in order; in P2P mode frame ACKs bypass the queue. */
final class OrderedTextSender implements AutoCloseable {
    /**
     * Only this exact string takes the bypass path, and only in a sender built by forP2p.
     */
    private static final String FRAME_ACK = "{\"type\":\"frame_ack\"}";
    /** Maximum number of queued plus in-flight commands. */
    static final int MAX_PENDING_COMMANDS = 512;
    /** Retained-text ceiling in UTF-16 bytes across pending and active commands. */
    static final long MAX_PENDING_TEXT_BYTES = 1L << 20;
    @FunctionalInterface
    interface AsyncSink { CompletionStage<Void> send(String text); }
    private final AsyncSink sink;
    private final boolean independentFrameAcks;
    private final ArrayDeque<Pending> queued = new ArrayDeque<>();
    /**
     * The command handed to the sink whose stage has not yet completed; there is at most one.
     */
    private Pending current;
    /**
     * draining ensures only one thread runs the drain loop at a time; closed is never reset once
     * set.
     */
    private boolean draining, closed;
    /**
     * Sum of 2 × length for queued commands and current, released when a command completes or is
     * cancelled.
     */
    private long retainedTextBytes;
    OrderedTextSender(AsyncSink sink) { this(sink, false); }
    private OrderedTextSender(AsyncSink sink, boolean independentFrameAcks) {
        this.sink = Objects.requireNonNull(sink); this.independentFrameAcks = independentFrameAcks; }
    static OrderedTextSender forP2p(AsyncSink sink) { return new OrderedTextSender(sink, true); }
    CompletionStage<Void> send(String text) { return sendReceipt(text).completion(); }
    SendReceipt sendReceipt(String text) { return sendReceipt(text, () -> true); }
    /**
     * The admission supplier is checked only when a command reaches the head and is about to enter
     * the sink, not when it is queued; false cancels the command without sending it.
     */
    SendReceipt sendReceipt(String text, BooleanSupplier admission) {
        Objects.requireNonNull(admission, "original admission");
        // A null text fails only this call and leaves the sender open.
        if (text == null) return unownedReceipt(CompletableFuture.failedFuture(new IllegalArgumentException("text is required")));
        Pending pending = null;
        List<Pending> failed = null; IOException failure = null;
        synchronized (this) {
            if (closed) return unownedReceipt(CompletableFuture.failedFuture(new IOException("Control session is closed")));
            // A frame ACK skips the queue and the limits, and can go out while another command is
            // in flight; no completion callback is attached, so its failure does not close the
            // sender.
            if (independentFrameAcks && FRAME_ACK.equals(text)) {
                try {
                    boolean original = admission.getAsBoolean();
                    // The admission check runs under the monitor and may close the sender on the
                    // same thread, so closed is checked again.
                    if (closed) return unownedReceipt(CompletableFuture.failedFuture(new IOException("Control session is closed")));
                    if (!original) return cancelledReceipt(text);
                } catch (RuntimeException rejected) {
                    return unownedReceipt(CompletableFuture.failedFuture(rejected));
                }
                return unownedReceipt(sendToSink(text));
            }
            // A 1,000-char text counts as 2,000 bytes.
            long textBytes = 2L * text.length();
            // Any breach closes the whole sender: more than 65,536 chars, 512 commands already
            // held counting current, or too little byte budget left. The budget check is written
            // as a subtraction so the sum cannot overflow.
            if (text.length() > 65536
                    || queued.size() + (current == null ? 0 : 1) >= MAX_PENDING_COMMANDS
                    || textBytes > MAX_PENDING_TEXT_BYTES - retainedTextBytes) {
                failure = new IOException("Control send queue is full"); failed = closeLocked();
            } else {
                pending = new Pending(text, admission); queued.addLast(pending); retainedTextBytes += textBytes;
            }
        }
        // The failed commands and the new one all get the same IOException instance.
        if (failure != null) {
            for (Pending old : failed) old.result.completeExceptionally(failure);
            return unownedReceipt(CompletableFuture.failedFuture(failure));
        }
        // drain may hand the command to the sink on this thread before the receipt is returned.
        drain(); return pending.receipt;
    }
    /**
     * Cancels only commands still waiting in the queue; an in-flight command and the open state
     * are untouched. Returns how many were cancelled, or 0 when the sender is closed or the queue
     * is empty.
     */
    int cancelQueuedNeverEntered() {
        List<Pending> cancelled;
        synchronized (this) {
            if (closed || queued.isEmpty()) return 0;
            cancelled = new ArrayList<>(queued); queued.clear();
            for (Pending p : cancelled) { retainedTextBytes -= 2L * p.text.length(); markCancelled(p); }
        }
        for (Pending p : cancelled) p.result.completeExceptionally(p.cancelReason);
        return cancelled.size();
    }
    static final class SendReceipt {
        private final Pending original;
        private final CompletionStage<Void> completion;
        private SendReceipt(Pending original, CompletionStage<Void> completion) {
            this.original = original; this.completion = completion;
        }
        CompletionStage<Void> completion() { return completion; }
        /**
         * True only when the given failure is this command's own cancel reason; receipts without a
         * Pending, and any other exception, give false.
         */
        boolean cancelledBeforeSink(Throwable failure) {
            return original != null && original.cancelledBeforeSink && failure != null
                    && original.cancelReason == failure;
        }
    }
    private static SendReceipt unownedReceipt(CompletionStage<Void> completion) {
        return new SendReceipt(null, completion);
    }
    /**
     * Builds an already-cancelled receipt, so a rejected frame ACK reports cancelledBeforeSink
     * just like a queued command.
     */
    private static SendReceipt cancelledReceipt(String text) {
        Pending pending = new Pending(text, () -> false);
        markCancelled(pending); pending.result.completeExceptionally(pending.cancelReason);
        return pending.receipt;
    }
    private static void markCancelled(Pending pending) {
        pending.cancelReason = new CancellationException("Queued original command never entered sink");
        pending.cancelledBeforeSink = true;
    }
    /**
     * When a stage completes synchronously, completed calls drain while draining is still true, so
     * that call returns at once; the loop below has to continue by itself to send the next
     * command.
     */
    private void drain() {
        synchronized (this) { if (draining) return; draining = true; }
        while (true) {
            Pending pending;
            synchronized (this) {
                if (closed || current != null || queued.isEmpty()) { draining = false; return; }
                // The command becomes current before its admission check, so it counts toward the
                // 512 limit from this point on.
                pending = queued.removeFirst(); current = pending;
            }
            CompletionStage<Void> stage = null; boolean cancelled = false;
            synchronized (this) {
                if (closed) { draining = false; return; }
                try {
                    boolean admitted = pending.admission.getAsBoolean();
                    // Closing during the admission check clears current, which is why both
                    // conditions stop the loop here.
                    if (closed || current != pending) { draining = false; return; }
                    if (!admitted) {
                        // A refused command frees its bytes and current, and the loop goes on to
                        // the next queued command.
                        current = null; retainedTextBytes -= 2L * pending.text.length();
                        markCancelled(pending); cancelled = true;
                    } else stage = sendToSink(pending.text);
                } catch (RuntimeException rejected) { stage = CompletableFuture.failedFuture(rejected); }
            }
            if (cancelled) { pending.result.completeExceptionally(pending.cancelReason); continue; }
            stage.whenComplete((ignored, failure) -> completed(pending, failure));
            // If current is already null, the stage finished synchronously and the loop continues;
            // otherwise draining is cleared and the completion callback will restart draining.
            synchronized (this) { if (current == null) continue; draining = false; }
            return;
        }
    }
    private void completed(Pending pending, Throwable failure) {
        // Closing first makes queued commands fail with this same failure; this command's own
        // future then completes exceptionally.
        if (failure != null) { closeWith(failure); pending.result.completeExceptionally(failure); return; }
        // The bytes are freed only if this command is still current; after a close, current and
        // the byte count were already reset.
        synchronized (this) { if (current == pending) { current = null; retainedTextBytes -= 2L * pending.text.length(); } }
        pending.result.complete(null); drain();
    }
    /**
     * A second close finds closed already set and does nothing.
     */
    @Override public void close() { closeWith(new IOException("Control session is closed")); }
    private void closeWith(Throwable failure) {
        List<Pending> pending;
        synchronized (this) { if (closed) return; pending = closeLocked(); }
        for (Pending entry : pending) entry.result.completeExceptionally(failure);
    }
    private List<Pending> closeLocked() {
        // Returns the queued commands in order with current at the end; the caller completes them
        // after releasing the monitor.
        closed = true; List<Pending> pending = new ArrayList<>(queued); queued.clear();
        if (current != null) pending.add(current); current = null; retainedTextBytes = 0; return pending;
    }
    private static final class Pending {
        final String text; final BooleanSupplier admission;
        final CompletableFuture<Void> result = new CompletableFuture<>();
        /**
         * The receipt links back to its Pending so that cancelledBeforeSink can inspect the cancel
         * flag.
         */
        final SendReceipt receipt = new SendReceipt(this, result);
        /**
         * These are volatile because receipts read them from other threads without taking the
         * monitor.
         */
        volatile Throwable cancelReason; volatile boolean cancelledBeforeSink;
        Pending(String text, BooleanSupplier admission) { this.text = text; this.admission = admission; }
    }
    private CompletionStage<Void> sendToSink(String text) {
        try { return Objects.requireNonNull(sink.send(text)); }
        catch (RuntimeException rejected) { return CompletableFuture.failedFuture(rejected); }
    }
}
