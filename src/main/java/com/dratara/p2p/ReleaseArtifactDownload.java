/*
 * Downloads the artifact named by a verified manifest into a byte array sized exactly to the
 * manifest's artifact length, and releases those bytes only after their length and SHA-256 match
 * and the manifest is still current. download runs the steps in order: it claims a one-shot
 * Cancellation, opens the Transport response, registers the response's close as an abort, checks
 * the response, then feeds the body through StagingStream into ReleaseArtifactVerifier.verify.
 * Operation enforces the time budget at each step, and Cancellation lets another thread close
 * registered resources. On success the staged array moves into VerifiedBytes; otherwise the
 * finally block zeroes it.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/** Short-lived, memory-bounded artifact ingestion that discloses only already verified bytes. */
public final class ReleaseArtifactDownload {
    /**
     * Ceiling for Limits.maxStagingBytes (16 MiB), so the staging array length always fits an int.
     */
    public static final int MAX_MEMORY_BYTES = 16 * 1024 * 1024;
    public static final int MAX_DURATION_MILLIS = 5 * 60 * 1000;
    /**
     * Caps on distinct header names and on the summed characters of all names and values accepted
     * by validateResponse.
     */
    private static final int MAX_HEADERS = 64;
    private static final int MAX_HEADER_BYTES = 16 * 1024;

    @FunctionalInterface
    public interface Transport {
        /**
         * The cancellation is passed in so an implementation can register its own aborts through
         * onCancel; download adds one for the response, and onCancel refuses a fifth live
         * registration.
         */
        Response open(URI artifactUrl, Cancellation cancellation) throws IOException;
    }

    /**
     * download reads responseUri, statusCode and headers before body, and closes the response only
     * through OwnedResponse.
     */
    public interface Response extends AutoCloseable {
        URI responseUri() throws IOException;
        int statusCode() throws IOException;
        Map<String, List<String>> headers() throws IOException;
        InputStream body() throws IOException;
        @Override void close() throws IOException;
    }

    public static final class Limits {
        public final int maxStagingBytes;
        public final int maxDurationMillis;
        public Limits(int maxStagingBytes, int maxDurationMillis) {
            // Both bounds are inclusive: staging from 1 byte to MAX_MEMORY_BYTES, duration from 1
            // ms to MAX_DURATION_MILLIS; zero or negative values are rejected.
            if (maxStagingBytes < 1 || maxStagingBytes > MAX_MEMORY_BYTES
                    || maxDurationMillis < 1 || maxDurationMillis > MAX_DURATION_MILLIS) {
                throw new IllegalArgumentException("Invalid bounded artifact staging limits");
            }
            this.maxStagingBytes = maxStagingBytes;
            this.maxDurationMillis = maxDurationMillis;
        }
    }

    /**
     * One-shot token shared by the downloading thread and any thread calling cancel; begin allows
     * a single download per instance, and registrations, guarded by the instance monitor, holds
     * abort actions still to run.
     */
    public static final class Cancellation {
        private final List<Registration> registrations = new ArrayList<>();
        /**
         * Volatile so isCancelled and check can read it without taking the lock.
         */
        private volatile boolean cancelled;
        private boolean started;
        private boolean finished;

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            final List<Registration> snapshot;
            synchronized (this) {
                // A repeated cancel returns here, so the aborts run only once.
                if (cancelled) {
                    return;
                }
                cancelled = true;
                // Copy and clear under the lock, then abort outside it, so a slow close does not
                // hold the monitor that onCancel and Registration.close need.
                snapshot = new ArrayList<>(registrations);
                registrations.clear();
            }
            for (final Registration registration : snapshot) {
                registration.abort();
            }
        }

        /** Bounds every live registration; all owned aborts are attempted after user cancellation. */
        public Registration onCancel(AutoCloseable ownedAbort) throws IOException {
            if (ownedAbort == null) {
                throw new IllegalArgumentException("Owned abort is required");
            }
            final Registration registration = new Registration(this, ownedAbort);
            synchronized (this) {
                if (!cancelled && !finished) {
                    // At most four live registrations; the limit is checked before adding.
                    if (registrations.size() >= 4) {
                        throw unavailable();
                    }
                    registrations.add(registration);
                    return registration;
                }
            }
            // A registration arriving after cancel or finish is aborted at once instead of stored,
            // since no later drain would reach it; the caller then gets CANCELLED or UNAVAILABLE.
            registration.abort();
            if (cancelled) {
                throw cancelled();
            }
            throw unavailable();
        }

        private synchronized void begin() throws IOException {
            check();
            // A second begin on the same instance fails here, so the token cannot be reused.
            if (started) {
                throw unavailable();
            }
            started = true;
        }

        private void check() throws IOException {
            // An interrupt counts as cancellation; the interrupt flag is only read, not cleared.
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw cancelled();
            }
        }

        /** Locks out later registration and aborts only exposures still owned by the operation. */
        private boolean finish() {
            final List<Registration> snapshot;
            synchronized (this) {
                // finished stays set, so onCancel aborts anything registered later; cancel can
                // still set cancelled afterwards, which makes VerifiedBytes refuse further copies.
                finished = true;
                snapshot = new ArrayList<>(registrations);
                registrations.clear();
            }
            // Turns false if any abort's close threw; download treats false as UNAVAILABLE even
            // after a successful verify.
            boolean resourcesAborted = true;
            for (final Registration registration : snapshot) {
                resourcesAborted &= registration.abort();
            }
            return resourcesAborted;
        }
    }

    /**
     * Pairs one abort action with its owner; active ensures the action runs at most once, whether
     * triggered by cancel, finish or a late onCancel.
     */
    public static final class Registration implements AutoCloseable {
        private final Cancellation owner;
        private final AutoCloseable ownedAbort;
        private final AtomicBoolean active = new AtomicBoolean(true);

        private Registration(Cancellation owner, AutoCloseable ownedAbort) {
            this.owner = owner;
            this.ownedAbort = ownedAbort;
        }

        private boolean abort() {
            // The compare-and-set keeps concurrent cancel and finish from both closing; an already
            // inactive registration counts as success.
            if (active.compareAndSet(true, false)) {
                try {
                    ownedAbort.close();
                } catch (final Exception ignored) {
                    return false;
                }
                return true;
            }
            return true;
        }

        @Override
        public void close() {
            // Clearing active first makes a later abort from a snapshot a no-op, so closing
            // withdraws the action without running it unless that abort already passed its
            // compare-and-set.
            active.set(false);
            synchronized (owner) {
                owner.registrations.remove(this);
            }
        }
    }

    /**
     * Owns the staged array after a successful download; callers only ever get clones, and close
     * zeroes it. It keeps the cancellation, so cancel after disclosure also blocks further copies.
     */
    public static final class VerifiedBytes implements AutoCloseable {
        public final ReleaseManifestVerifier.VerifiedManifest manifest;
        public final long verifiedBytes;
        public final String sha256;
        private final ReleaseManifestVerifier verifier;
        private final Cancellation cancellation;
        private byte[] bytes;

        private VerifiedBytes(ReleaseManifestVerifier verifier, Cancellation cancellation,
                ReleaseArtifactVerifier.VerifiedArtifact verified, byte[] bytes) {
            this.verifier = verifier;
            this.cancellation = cancellation;
            this.manifest = verified.manifest;
            this.verifiedBytes = verified.verifiedBytes;
            this.sha256 = verified.sha256;
            this.bytes = bytes;
        }

        /** Returns a fresh copy only while the manifest is still current; the copy is wiped if a later check fails. */
        public synchronized byte[] copyVerifiedBytes() throws IOException {
            // The open and current checks run both before and after cloning, so a revoked manifest
            // or a cancel arriving in between yields no copy.
            requireOpen();
            verifier.requireCurrent(manifest);
            requireOpen();
            final byte[] snapshot = bytes.clone();
            boolean disclosed = false;
            try {
                requireOpen();
                verifier.requireCurrent(manifest);
                requireOpen();
                disclosed = true;
                return snapshot;
            } finally {
                if (!disclosed) {
                    Arrays.fill(snapshot, (byte) 0);
                }
            }
        }

        private void requireOpen() throws IOException {
            cancellation.check();
            if (bytes == null) {
                throw unavailable();
            }
        }

        @Override
        public synchronized void close() {
            // The null check makes close idempotent; later copies then fail with UNAVAILABLE.
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
                bytes = null;
            }
        }
    }

    private final ReleaseManifestVerifier verifier;
    private final Transport transport;
    private final Limits limits;
    private final LongSupplier monotonicNanos;

    /**
     * The package-private constructor accepts any nanosecond clock; Operation treats a clock that
     * throws or runs backwards as UNAVAILABLE.
     */
    public ReleaseArtifactDownload(ReleaseManifestVerifier verifier, Transport transport, Limits limits) {
        this(verifier, transport, limits, System::nanoTime);
    }

    ReleaseArtifactDownload(ReleaseManifestVerifier verifier, Transport transport,
            Limits limits, LongSupplier monotonicNanos) {
        if (verifier == null || transport == null || limits == null || monotonicNanos == null) {
            throw new IllegalArgumentException("Explicit verification, transport and limits are required");
        }
        this.verifier = verifier;
        this.transport = transport;
        this.limits = limits;
        this.monotonicNanos = monotonicNanos;
    }

    /**
     * Downloads the manifest's artifact into bounded memory and carries the cancellation until
     * bytes are disclosed. Checks run in order: policy, response headers, body bounds, content
     * length and then hash.
     */
    public VerifiedBytes download(
            ReleaseManifestVerifier.VerifiedManifest manifest,
            Cancellation cancellation) throws IOException {
        if (cancellation == null) {
            throw new IllegalArgumentException("Cancellation is required");
        }
        // begin runs before the try, so a reused or already cancelled token fails without the
        // finally block calling finish.
        cancellation.begin();
        byte[] stagingBytes = null;
        OwnedResponse ownedResponse = null;
        Registration responseAbort = null;
        try {
            final Operation operation = new Operation(cancellation);
            operation.check();
            verifier.requireCurrent(manifest);
            // Rejected as POLICY_DENIED before allocating: a 20 MiB artifact against a 16 MiB
            // limit never reaches the transport.
            if (manifest.artifactSize > limits.maxStagingBytes) {
                throw denied();
            }
            // Sized exactly to the artifact, so StagingStream's capacity check doubles as the
            // upper length bound.
            stagingBytes = new byte[(int) manifest.artifactSize];
            operation.check();
            final Response opened = transport.open(manifest.artifactUrl, cancellation);
            if (opened == null) {
                throw unavailable();
            }
            // Wrapping before registering lets both cancel and this method close the response;
            // OwnedResponse makes the second close a no-op.
            ownedResponse = new OwnedResponse(opened);
            // If cancel already ran, onCancel closes the response itself before throwing.
            responseAbort = cancellation.onCancel(ownedResponse);
            operation.check();
            validateResponse(opened, manifest);
            operation.check();
            verifier.requireCurrent(manifest);
            final InputStream body = opened.body();
            if (body == null) {
                throw unavailable();
            }
            operation.check();
            // StagingStream copies each chunk from the verifier's own read buffer, so the staged
            // bytes are exactly the bytes hashed.
            final ReleaseArtifactVerifier.VerifiedArtifact verified = ReleaseArtifactVerifier.verify(
                    verifier,
                    manifest,
                    new StagingStream(body, stagingBytes, operation),
                    cancellation::isCancelled);
            // The response is closed and its registration withdrawn before finish, so finish only
            // aborts registrations the transport left behind.
            ownedResponse.close();
            responseAbort.close();
            if (!cancellation.finish()) {
                throw unavailable();
            }
            operation.check();
            verifier.requireCurrent(manifest);
            operation.check();
            final VerifiedBytes disclosed = new VerifiedBytes(
                    verifier,
                    cancellation,
                    verified,
                    stagingBytes);
            // Ownership passes to VerifiedBytes; nulling keeps the finally block from zeroing the
            // disclosed array.
            stagingBytes = null;
            return disclosed;
        } catch (final IOException e) {
            // A cancel or interrupt overrides the caught error, so failures caused by an abort
            // surface as CANCELLED; only VerificationException passes through unchanged, anything
            // else becomes UNAVAILABLE.
            cancellation.check();
            if (e instanceof ReleaseManifestVerifier.VerificationException) {
                throw e;
            }
            throw unavailable();
        } catch (final RuntimeException ignored) {
            cancellation.check();
            throw unavailable();
        } finally {
            if (stagingBytes != null) {
                Arrays.fill(stagingBytes, (byte) 0);
            }
            if (ownedResponse != null) {
                try {
                    ownedResponse.close();
                } catch (final IOException | RuntimeException ignored) { }
            }
            if (responseAbort != null) {
                responseAbort.close();
            }
            // Also runs after success, where it finds nothing left to abort; on failure it closes
            // whatever the transport registered.
            cancellation.finish();
        }
    }

    private static void validateResponse(
            Response response,
            ReleaseManifestVerifier.VerifiedManifest manifest) throws IOException {
        final URI responseUri = response.responseUri();
        // Exact match on the ASCII form, so a redirected or rewritten URI is rejected, as is any
        // status other than 200.
        if (responseUri == null
                || !manifest.artifactUrl.toASCIIString().equals(responseUri.toASCIIString())
                || response.statusCode() != 200) {
            throw invalid();
        }
        final Map<String, List<String>> headers = response.headers();
        if (headers == null || headers.size() > MAX_HEADERS) {
            throw invalid();
        }
        boolean contentLength = false;
        boolean contentEncoding = false;
        int totalHeaderBytes = 0;
        for (final Map.Entry<String, List<String>> entry : headers.entrySet()) {
            final String name = entry.getKey();
            final List<String> values = entry.getValue();
            // Names must be HTTP token characters, 1 to 128 long, each carrying 1 to 8 values.
            if (name == null || !name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,128}")
                    || values == null || values.isEmpty() || values.size() > 8) {
                throw invalid();
            }
            // The total counts characters of names and values: 64 names of 128 characters already
            // use 8192 of the 16384 allowed.
            totalHeaderBytes += name.length();
            final String lowerName = name.toLowerCase(Locale.ROOT);
            for (final String value : values) {
                if (value == null || value.length() > 4096) {
                    throw invalid();
                }
                totalHeaderBytes += value.length();
                if (totalHeaderBytes > MAX_HEADER_BYTES) {
                    throw invalid();
                }
                for (int i = 0; i < value.length(); i++) {
                    final char c = value.charAt(i);
                    // Only printable ASCII is allowed, so control characters and non-ASCII text
                    // are rejected.
                    if (c < 32 || c > 126) {
                        throw invalid();
                    }
                }
            }
            if ("content-length".equals(lowerName)) {
                // Content-Length must appear once with one value spelled exactly as Long.toString
                // of the size: for 1024 only "1024" passes, not "01024" or " 1024". The flag also
                // catches the same name in another letter case.
                if (contentLength || values.size() != 1
                        || !Long.toString(manifest.artifactSize).equals(values.get(0))) {
                    throw invalid();
                }
                contentLength = true;
            } else if ("content-encoding".equals(lowerName)) {
                // Content-Encoding is optional, but if present only identity is accepted, so the
                // body bytes are the artifact bytes.
                if (contentEncoding || values.size() != 1 || !"identity".equals(values.get(0))) {
                    throw invalid();
                }
                contentEncoding = true;
            } else if ("transfer-encoding".equals(lowerName) || "location".equals(lowerName)
                    || "content-range".equals(lowerName)) {
                throw invalid();
            }
        }
        if (!contentLength) {
            throw invalid();
        }
    }

    /**
     * Holds the download's start time; each check enforces cancellation and the duration limit
     * measured from it.
     */
    private final class Operation {
        private final Cancellation cancellation;
        private final long start;

        private Operation(Cancellation cancellation) throws IOException {
            this.cancellation = cancellation;
            this.start = now();
        }

        private long now() throws IOException {
            try {
                return monotonicNanos.getAsLong();
            } catch (final RuntimeException ignored) {
                throw unavailable();
            }
        }

        private void check() throws IOException {
            cancellation.check();
            final long elapsed = now() - start;
            // A negative elapsed time means the clock ran backwards and fails; the long cast
            // avoids int overflow, as 300000 ms becomes 300000000000 ns.
            if (elapsed < 0 || elapsed >= (long) limits.maxDurationMillis * 1_000_000L) {
                throw unavailable();
            }
            // Rechecked so a cancel arriving while the clock was read is not missed.
            cancellation.check();
        }
    }

    /**
     * Makes closing idempotent, since the cancel path, the success path and the finally block may
     * each close it.
     */
    private static final class OwnedResponse implements AutoCloseable {
        private final Response response;
        private final AtomicBoolean closed = new AtomicBoolean();
        private OwnedResponse(Response response) { this.response = response; }
        @Override public void close() throws IOException {
            if (closed.compareAndSet(false, true)) { response.close(); }
        }
    }

    /**
     * Copies each bulk read into the staging array, checking cancellation and time before and
     * after every source read.
     */
    private static final class StagingStream extends InputStream {
        private final InputStream source;
        private final byte[] staging;
        private final Operation operation;
        private int copied;

        private StagingStream(InputStream source, byte[] staging, Operation operation) {
            this.source = source;
            this.staging = staging;
            this.operation = operation;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are refused; the verifier only uses bulk reads.
            throw unavailable();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            operation.check();
            final int read = source.read(buffer, offset, length);
            operation.check();
            if (read == -1) {
                return -1;
            }
            // A zero read, an over-long read or any byte beyond staging capacity is
            // INVALID_ARTIFACT, so the verifier's extra probe byte past the size fails here first.
            if (read <= 0 || read > length || read > staging.length - copied) {
                throw invalid();
            }
            System.arraycopy(buffer, offset, staging, copied, read);
            copied += read;
            return read;
        }
    }

    /**
     * Each helper returns the shared failure for its outcome; callers throw it.
     */
    private static IOException unavailable() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.UNAVAILABLE);
    }

    private static IOException cancelled() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.CANCELLED);
    }

    private static IOException denied() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.POLICY_DENIED);
    }

    private static IOException invalid() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
    }
}
