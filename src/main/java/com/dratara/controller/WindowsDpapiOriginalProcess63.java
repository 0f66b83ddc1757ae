/*
 * Runs a PowerShell script as a child process: it writes the input to the child's stdin as Base64
 * and decodes the Base64 the child writes to stdout, all within a ten-second deadline. Each call
 * registers an Original in a shared registry under one lock, and four non-daemon Participant
 * threads start the child, drain stdout and stderr, and write stdin. A successful call removes its
 * Original from the registry; a failed call leaves it there and sets firstFailed, after which
 * every later call is refused. freezeForOriginalExit63 hands out an exit token only when every
 * retained operation has settled and no admission or removal happened during its scan; once a
 * token exists, no call is admitted.
 */
package com.dratara.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Retains original protected-storage participants until ordinary exit
 * can finish.  Voluntary completion and exit freezing are mutually exclusive:
 * once exit succeeds, no later encrypt/decrypt call can create a new
 * participant or blocking registry entry.
 */
final class WindowsDpapiOriginalProcess63 {
    /**
     * Guards ORIGINALS, firstFailed, admissionRevision and frozenExit. retain63 takes this lock
     * before an Original's own monitor, so that is the lock order.
     */
    private static final Object ADMISSION = new Object();
    /**
     * Holds every admitted operation that has not returned successfully. Only a successful return
     * removes an entry, so failed operations stay here.
     */
    private static final ArrayList<Original> ORIGINALS = new ArrayList<>();
    /**
     * The per-call budget, counted from admission. It covers the child's start, its exit, the
     * thread joins and the final check after decoding.
     */
    private static final long PURPOSE_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * Applies to the raw bytes before Base64 encoding. At the limit, 131072 bytes encode to 174764
     * bytes, which go to stdin as 21 full chunks plus one chunk of 2732 bytes.
     */
    private static final int MAX_INPUT_BYTES = 128 * 1024;
    /**
     * Caps the stored stdout. Bytes past this cap are still read but dropped, and they mark the
     * Reader as overflowed.
     */
    private static final int MAX_STDOUT_BYTES = 256 * 1024;
    /**
     * stderr bytes are only counted up to this cap, never stored; any stderr output fails the
     * call.
     */
    private static final int MAX_STDERR_BYTES = 16 * 1024;
    private static final int CHUNK_BYTES = 8192;

    /**
     * Once set, this field is never cleared here, so it blocks admission in invoke63 for the rest
     * of the process.
     */
    private static Original firstFailed;
    /**
     * Incremented on each admission and each successful removal. The freeze compares it before and
     * after its scan to detect changes made meanwhile.
     */
    private static long admissionRevision;
    /**
     * Non-null once exit has been frozen; invoke63 then refuses to admit anything.
     */
    private static ExitAdmission frozenExit;

    private WindowsDpapiOriginalProcess63() {
    }

    static String heldGuidance63() {
        return "Windows protected storage did not complete. Do not repeat this action, reset the device, reinstall, or clear app data. Use Front Support's ordinary Exit only after its original protected-storage operation has settled; Exit will retain this window while it has not. Then reopen, refresh, and review the current account/device state before a new explicit action. Do not force-close the app.";
    }

    static String exitHeldGuidance63() {
        return "Original protected-storage settlement was not confirmed. Keep Front Support open. Retry its ordinary Exit only after the original operation has settled; Exit will retain this window while it has not. This alone does not establish an encryption failure and does not authorize repeating a blocked account/device action. Do not force-close, reset, reinstall, or clear app data.";
    }

    /**
     * Admits the call under the lock, then runs prepare, start, wait, check and decode in that
     * order. Any failure is recorded on the Original, which stays registered, and the caller gets
     * either the first recorded Error or an IOException carrying the held guidance.
     */
    static byte[] invoke63(String script, byte[] input) throws IOException {
        // Input that is rejected here never enters the registry and never sets firstFailed.
        if (script == null || input == null || input.length > MAX_INPUT_BYTES) {
            throw new IOException("Windows protected-storage input is invalid");
        }
        Original current;
        synchronized (ADMISSION) {
            // One earlier failure or a frozen exit is enough to refuse every new call.
            if (firstFailed != null || frozenExit != null) {
                throw unavailable63();
            }
            current = new Original(script, System.nanoTime() + PURPOSE_NANOS);
            ORIGINALS.add(current);
            admissionRevision++;
        }

        // returned lets the finally block tell success from failure. result can be non-null
        // without returned when the deadline check after decoding fails, and then the decoded
        // bytes are zeroed.
        boolean returned = false;
        byte[] result = null;
        try {
            current.prepare63(input);
            current.requireTime63();
            current.startStarter63();
            current.awaitOriginal63();
            current.requireSuccessfulOriginal63();
            result = current.decodeOriginal63();
            current.requireTime63();
            returned = true;
            return result;
        } catch (InterruptedException failure) {
            current.retain63(failure);
            Thread.currentThread().interrupt();
            if (current.firstFatal != null) throw current.firstFatal;
            throw unavailable63();
        } catch (IOException | RuntimeException failure) {
            current.retain63(failure);
            if (current.firstFatal != null) throw current.firstFatal;
            throw unavailable63();
        } catch (Error fatal) {
            current.retain63(fatal);
            throw current.firstFatal;
        } finally {
            if (!returned && result != null) Arrays.fill(result, (byte) 0);
            // callFinished is set under the lock so the exit scan never treats a running call as
            // settled. On failure the Original stays in the registry for later settlement.
            synchronized (ADMISSION) {
                current.callFinished = true;
                if (returned) {
                    ORIGINALS.remove(current);
                    admissionRevision++;
                } else if (firstFailed == null) {
                    firstFailed = current;
                }
            }
            // Wiping happens outside the lock; wipeReturnedBuffers63 synchronizes on the Original
            // instead.
            if (returned) current.wipeReturnedBuffers63();
        }
    }

    /**
     * Returns null if exit is already frozen, if any retained operation is still running or
     * unsettled, or if the revision moved during the scan. For example, a snapshot at revision 5
     * followed by an admission during the scan leaves revision 6, and no token is issued.
     */
    static ExitAdmission freezeForOriginalExit63() {
        final Original[] originals;
        final long revision;
        synchronized (ADMISSION) {
            if (frozenExit != null) return null;
            originals = ORIGINALS.toArray(new Original[0]);
            revision = admissionRevision;
        }
        // The scan runs without holding ADMISSION, which is why the revision is checked again
        // afterwards.
        for (Original operation : originals) {
            if (!operation.observeNegative63()) return null;
        }
        synchronized (ADMISSION) {
            if (frozenExit != null || admissionRevision != revision) return null;
            frozenExit = new ExitAdmission(revision);
            return frozenExit;
        }
    }

    /**
     * A token stays valid only while it is the installed one and the revision still equals the one
     * it was issued at.
     */
    static boolean sameFrozenExit63(ExitAdmission token) {
        synchronized (ADMISSION) {
            return token != null && token == frozenExit && token.revision == admissionRevision;
        }
    }

    /**
     * An opaque proof of a successful freeze; toString hides its revision.
     */
    static final class ExitAdmission {
        private final long revision;

        private ExitAdmission(long revision) {
            this.revision = revision;
        }

        @Override public String toString() {
            return "DpapiExitAdmission[negative-child-only,redacted]";
        }
    }

    private static IOException unavailable63() {
        return new IOException(heldGuidance63());
    }

    /**
     * Per-call state shared by the calling thread and four participant threads. The volatile step
     * flags record exactly how far each step got, so the success check and the exit scan can tell
     * which resources were actually obtained.
     */
    private static final class Original {
        private final String script;
        private final long deadline;
        private volatile byte[] encodedInput;
        private volatile Reader stdout;
        private volatile Reader stderr;
        private volatile Participant starter, outputReader, errorReader, inputWriter;
        private volatile Process process;
        private volatile OutputStream stdin;
        private volatile InputStream out, err;
        private volatile boolean processStartEntered, processStartReturned;
        private volatile boolean stdinAcquired, outAcquired, errAcquired;
        private volatile boolean inputComplete, inputCloseReturned, inputCloseSettled;
        private volatile boolean processExitObserved;
        private volatile int processExitCode;
        private volatile boolean callFinished;
        private volatile boolean buffersWiped;
        private volatile Throwable firstFailure;
        private volatile Error firstFatal;

        private Original(String script, long deadline) {
            this.script = script;
            this.deadline = deadline;
        }

        /**
         * Creates the four participants without starting any of them.
         */
        private void prepare63(byte[] input) {
            encodedInput = Base64.getEncoder().encode(input);
            stdout = new Reader(MAX_STDOUT_BYTES, true);
            stderr = new Reader(MAX_STDERR_BYTES, false);
            starter = new Participant(this, 0, "Front Support protected storage start");
            outputReader = new Participant(this, 1, "Front Support protected storage output");
            errorReader = new Participant(this, 2, "Front Support protected storage error");
            inputWriter = new Participant(this, 3, "Front Support protected storage input");
        }

        /**
         * Only the starter is launched here; it starts the other three once the child's streams
         * exist.
         */
        private void startStarter63() {
            starter.start63();
        }

        /**
         * Flags bracket each step, so processStartEntered without processStartReturned means
         * ProcessBuilder.start threw. The reader and writer threads start only after all three
         * streams are acquired.
         */
        private void startOriginalProcess63() throws IOException {
            ProcessBuilder builder = new ProcessBuilder(
                    "powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive", "-Command", script);
            processStartEntered = true;
            Process created = builder.start();
            process = created;
            processStartReturned = true;
            stdin = created.getOutputStream();
            stdinAcquired = true;
            out = created.getInputStream();
            outAcquired = true;
            err = created.getErrorStream();
            errAcquired = true;
            outputReader.start63();
            errorReader.start63();
            inputWriter.start63();
        }

        /**
         * Closes stdin in finally, even after a write failure, so the script sees end of input.
         * inputCloseSettled records that the close was attempted, whatever its outcome.
         */
        private void writeOriginal63() {
            try {
                byte[] input = encodedInput;
                for (int offset = 0; offset < input.length;) {
                    int length = Math.min(CHUNK_BYTES, input.length - offset);
                    stdin.write(input, offset, length);
                    offset += length;
                }
                inputComplete = true;
            } catch (Throwable failure) {
                retain63(failure);
            } finally {
                try { stdin.close(); inputCloseReturned = true; }
                catch (Throwable failure) { retain63(failure); }
                inputCloseSettled = true;
            }
            if (firstFatal != null) throw firstFatal;
        }

        /**
         * Keeps reading past the bound so the child is not blocked on a full pipe. The overflow
         * failure is offered on each read, but only the first failure is kept.
         */
        private void readOriginal63(Reader reader, InputStream stream) {
            try {
                while (true) {
                    int count = stream.read(reader.chunk);
                    if (count < 0) {
                        reader.eof = true;
                        break;
                    }
                    if (count == 0) continue;
                    reader.accept63(count);
                    if (reader.overflow) retain63(reader.overflowFailure);
                }
            } catch (Throwable failure) {
                retain63(failure);
            } finally {
                try { stream.close(); reader.closeReturned = true; }
                catch (Throwable failure) { retain63(failure); }
            }
            if (firstFatal != null) throw firstFatal;
        }

        /**
         * The starter must end first so the process and the other participants exist. On timeout
         * it throws without destroying the child, and the Original stays registered.
         */
        private void awaitOriginal63()
                throws InterruptedException, IOException {
            awaitThread63(starter);
            Process current = process;
            if (!processStartReturned || current == null) throw unavailable63();
            requireTime63();
            if (!current.waitFor(remaining63(), TimeUnit.NANOSECONDS)) throw unavailable63();
            processExitCode = current.exitValue();
            processExitObserved = true;
            awaitThread63(outputReader);
            awaitThread63(errorReader);
            awaitThread63(inputWriter);
            requireTime63();
        }

        /**
         * join may return before the thread ends, so the loop checks again against the remaining
         * time. For example, 2,500,000,123 ns becomes join(2500, 123).
         */
        private void awaitThread63(Participant participant)
                throws InterruptedException, IOException {
            if (participant == null || !participant.startReturned) throw unavailable63();
            while (participant.thread.getState() != Thread.State.TERMINATED) {
                long nanos = remaining63();
                if (nanos <= 0) throw unavailable63();
                long millis = TimeUnit.NANOSECONDS.toMillis(nanos);
                int extra = (int) (nanos - TimeUnit.MILLISECONDS.toNanos(millis));
                participant.thread.join(millis, extra);
            }
        }

        /**
         * Success requires no recorded failure, exit code 0, all streams acquired, full input
         * written and closed, both outputs at EOF and closed, empty stderr, no overflow, and every
         * participant finished normally.
         */
        private void requireSuccessfulOriginal63() throws IOException {
            if (firstFailure != null || !processExitObserved || processExitCode != 0
                    || !processStartReturned || !stdinAcquired || !outAcquired || !errAcquired
                    || !inputComplete || !inputCloseReturned
                    || !stdout.eof || !stderr.eof || stderr.length != 0
                    || !stdout.closeReturned || !stderr.closeReturned
                    || stdout.overflow || stderr.overflow
                    || !WindowsDpapiOriginalProcess63.normalThread63(starter)
                    || !WindowsDpapiOriginalProcess63.normalThread63(outputReader)
                    || !WindowsDpapiOriginalProcess63.normalThread63(errorReader)
                    || !WindowsDpapiOriginalProcess63.normalThread63(inputWriter)) {
                throw unavailable63();
            }
        }

        /**
         * Trims bytes of value 32 or less from both ends, such as a trailing CR LF, before
         * decoding. The trimmed copy is zeroed whether or not decoding succeeds.
         */
        private byte[] decodeOriginal63() throws IOException {
            Reader reader = stdout;
            int begin = 0;
            int end = reader.length;
            while (begin < end && (reader.saved[begin] & 0xff) <= 32) begin++;
            while (end > begin && (reader.saved[end - 1] & 0xff) <= 32) end--;
            byte[] encoded = Arrays.copyOfRange(reader.saved, begin, end);
            try {
                return Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException failure) {
                retain63(failure);
                throw unavailable63();
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
        }

        /**
         * Can be negative. Subtracting nanoTime values keeps the result correct even if the
         * counter wraps.
         */
        private long remaining63() {
            return deadline - System.nanoTime();
        }

        private void requireTime63() throws IOException {
            if (remaining63() <= 0) throw unavailable63();
        }

        /**
         * Marks this operation as the global first failure, which blocks admission, and keeps the
         * first Throwable and the first Error it is given.
         */
        private void retain63(Throwable failure) {
            synchronized (ADMISSION) {
                if (firstFailed == null) firstFailed = this;
                synchronized (this) {
                    if (failure instanceof Error && firstFatal == null) firstFatal = (Error) failure;
                    if (firstFailure == null) firstFailure = failure;
                }
            }
        }

        /**
         * Returns true only for a finished call whose start was never attempted, or whose child
         * has exited with every participant ended normally and no Error recorded. exitValue throws
         * IllegalThreadStateException while the child is still running.
         */
        private boolean observeNegative63() {
            if (!callFinished) return false;
            Participant starter = this.starter;
            // No start was attempted, so there is no child process left to settle.
            if (starter == null || !starter.startAttempted) {
                wipeReturnedBuffers63();
                return true;
            }
            if (!WindowsDpapiOriginalProcess63.normalThread63(starter) || !processStartEntered || !processStartReturned
                    || process == null || !stdinAcquired || !outAcquired || !errAcquired
                    || !inputCloseSettled || stdout == null || stderr == null
                    || !stdout.closeReturned || !stderr.closeReturned
                    || !WindowsDpapiOriginalProcess63.normalThread63(outputReader)
                    || !WindowsDpapiOriginalProcess63.normalThread63(errorReader)
                    || !WindowsDpapiOriginalProcess63.normalThread63(inputWriter) || firstFatal != null) return false;
            try {
                processExitCode = process.exitValue();
                processExitObserved = true;
            } catch (IllegalThreadStateException alive) {
                return false;
            } catch (Throwable failure) {
                retain63(failure);
                if (failure instanceof Error) throw firstFatal;
                return false;
            }
            wipeReturnedBuffers63();
            return true;
        }

        /**
         * Idempotent, so the caller's wipe and the exit scan's wipe can both run without clearing
         * the buffers twice.
         */
        private synchronized void wipeReturnedBuffers63() {
            if (buffersWiped) return;
            if (encodedInput != null) Arrays.fill(encodedInput, (byte) 0);
            if (stdout != null) stdout.wipe63();
            if (stderr != null) stderr.wipe63();
            buffersWiped = true;
        }

        @Override public String toString() { return "OriginalDpapi[private,redacted]"; }
    }

    /**
     * A caught non-Error failure still counts as normal here, because run records it through
     * retain63 and sets bodyReturnedNormally. Any uncaught exception or a body run on another
     * thread does not.
     */
    private static boolean normalThread63(Participant participant) {
        return participant != null && participant.thread.getState() == Thread.State.TERMINATED
                && participant.startAttempted && participant.startReturned && participant.entered
                && participant.bodyReturnedNormally && participant.finallyObserved
                && participant.uncaughtThread == null && participant.uncaughtFailure == null
                && participant.enteredThread == participant.thread;
    }

    /**
     * Roles: 0 starts the child, 1 drains stdout, 2 drains stderr, 3 writes stdin. Non-daemon
     * threads keep the JVM running until they end.
     */
    private static final class Participant implements Runnable {
        private final Original original;
        private final int role;
        private final Thread thread;
        private volatile Thread enteredThread, uncaughtThread;
        private volatile Throwable uncaughtFailure;
        private volatile boolean startAttempted, startReturned, entered;
        private volatile boolean bodyReturnedNormally, finallyObserved;

        private Participant(Original original, int role, String name) {
            this.original = original;
            this.role = role;
            thread = new Thread(this, name);
            thread.setDaemon(false);
            // Records the first uncaught thread and failure, clears bodyReturnedNormally, and
            // records the failure on the operation.
            thread.setUncaughtExceptionHandler((exceptionThread, failure) -> {
                if (uncaughtThread == null) uncaughtThread = exceptionThread;
                if (uncaughtFailure == null) uncaughtFailure = failure;
                bodyReturnedNormally = false;
                original.retain63(failure);
            });
        }

        /**
         * startAttempted without startReturned means Thread.start threw.
         */
        private void start63() {
            startAttempted = true;
            thread.start();
            startReturned = true;
        }

        /**
         * Errors are recorded and then the first Error is rethrown, so it reaches the uncaught
         * handler.
         */
        @Override public void run() {
            enteredThread = Thread.currentThread();
            entered = true;
            try {
                switch (role) {
                    case 0: original.startOriginalProcess63(); break;
                    case 1: original.readOriginal63(original.stdout, original.out); break;
                    case 2: original.readOriginal63(original.stderr, original.err); break;
                    case 3: original.writeOriginal63(); break;
                    default: throw new IllegalStateException("Unknown original protected-storage participant");
                }
                bodyReturnedNormally = true;
            } catch (Throwable failure) {
                original.retain63(failure);
                if (failure instanceof Error) throw original.firstFatal;
                bodyReturnedNormally = true;
            } finally {
                finallyObserved = true;
            }
        }

        @Override public String toString() { return "OriginalDpapiParticipant[redacted]"; }
    }

    /**
     * Bounded buffer for one output stream; chunk receives each read before it is counted or
     * copied.
     */
    private static final class Reader {
        private final int maximum;
        private final byte[] chunk = new byte[CHUNK_BYTES];
        private final byte[] saved;
        private final IOException overflowFailure =
                new IOException("Protected-storage output exceeded its bound");
        private volatile int length;
        private volatile boolean overflow, eof, closeReturned;

        private Reader(int maximum, boolean saveBytes) {
            this.maximum = maximum;
            saved = saveBytes ? new byte[maximum] : null;
        }

        /**
         * With maximum 16384, length 16000 and count 8192, retain is 384, length becomes 16384 and
         * overflow is set.
         */
        private void accept63(int count) {
            int retain = Math.min(count, maximum - length);
            if (saved != null && retain > 0) {
                System.arraycopy(chunk, 0, saved, length, retain);
            }
            length += retain;
            if (count > retain) overflow = true;
        }

        /**
         * Zeros the data but leaves length and the flags as they are.
         */
        private void wipe63() {
            Arrays.fill(chunk, (byte) 0);
            if (saved != null) Arrays.fill(saved, (byte) 0);
        }
    }
}
