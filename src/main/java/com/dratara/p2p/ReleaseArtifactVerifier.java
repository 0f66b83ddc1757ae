/*
 * Streams an artifact through SHA-256 and accepts it only if exactly the manifest's size was read
 * and the hex digest equals the manifest's sha256. verify checks cancellation around every read
 * and requires the manifest to be current before reading and after hashing, returning a
 * VerifiedArtifact only when every check passes.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Produces authority only from all expected bytes in a bound trusted manifest. */
public final class ReleaseArtifactVerifier {
    public static final class VerifiedArtifact {
        public final ReleaseManifestVerifier.VerifiedManifest manifest;
        public final long verifiedBytes;
        public final String sha256;
        /**
         * Private, so only verify can create one.
         */
        private VerifiedArtifact(ReleaseManifestVerifier.VerifiedManifest manifest, long bytes, String sha256) {
            this.manifest = manifest;
            this.verifiedBytes = bytes;
            this.sha256 = sha256;
        }
    }

    private ReleaseArtifactVerifier() { }

    /**
     * Rejects a stream whose length differs from the manifest. A one-byte probe enforces the
     * stream's bound without ever reading more than size + 1. String hex is exposed only after
     * the complete digest and after the trusted manifest still matches.
     */
    public static VerifiedArtifact verify(
            ReleaseManifestVerifier verifier,
            ReleaseManifestVerifier.VerifiedManifest expected,
            InputStream bytes,
            BooleanSupplier cancelled) throws IOException {
        if (verifier == null || bytes == null || cancelled == null) {
            throw new IllegalArgumentException("Explicit verifier, owned stream and cancellation required");
        }
        checkCancelled(cancelled);
        verifier.requireCurrent(expected);
        final MessageDigest digest = ReleaseManifestVerifier.digest();
        long total = 0;
        final byte[] buffer = new byte[8192];
        try {
            while (true) {
                checkCancelled(cancelled);
                // Asks for at most one byte past the remaining size: for size 10000 after 8192
                // bytes the probe is 1809, and once all 10000 are read it is 1, so any further
                // byte proves the stream too long.
                final int probe = (int) Math.min(
                        buffer.length,
                        expected.artifactSize - total + 1L);
                final int read = bytes.read(buffer, 0, probe);
                checkCancelled(cancelled);
                if (read == -1) {
                    break;
                }
                // A zero read is rejected too, so a stream returning 0 cannot loop forever.
                if (read <= 0 || read > probe || read > expected.artifactSize - total) {
                    throw ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
                }
                digest.update(buffer, 0, read);
                total += read;
            }
            // A stream ending early fails here, as does an empty stream for a non-zero size.
            if (total != expected.artifactSize) {
                throw ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
            }
            final String actual = ReleaseManifestVerifier.hexDigest(digest.digest());
            if (!actual.equals(expected.sha256)) {
                throw ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
            }
            checkCancelled(cancelled);
            verifier.requireCurrent(expected);
            checkCancelled(cancelled);
            return new VerifiedArtifact(expected, total, actual);
        } finally {
            // The read buffer is zeroed on every exit.
            Arrays.fill(buffer, (byte) 0);
        }
    }

    private static void checkCancelled(BooleanSupplier cancelled) throws IOException {
        boolean requested;
        try {
            // A throwing supplier becomes UNAVAILABLE; a request or a thread interrupt becomes
            // CANCELLED.
            requested = cancelled.getAsBoolean();
        } catch (final RuntimeException ignored) {
            throw ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.UNAVAILABLE);
        }
        if (Thread.currentThread().isInterrupted() || requested) {
            throw ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.CANCELLED);
        }
    }
}
