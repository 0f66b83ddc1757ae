/*
 * Decides whether a video stream may use AVC or must fall back to JPEG. select runs its checks in
 * a fixed order, and the first failure yields a JPEG Selection carrying the matching Reason; only
 * when all pass does it return AVC with the agreed format and recovery limits. A Selection stays
 * bound to its Scope, and every accessor re-tests it. Once the scope stops being current, an AVC
 * selection reads as JPEG with null format and recovery, and its budget checks fail. Retirement is
 * one-way, set by retire() or by the supplier reporting false or throwing.
 */
package com.dratara.p2p;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Pure, fail-closed negotiation contract. H.264 is selected only when the
 * versioned candidate, the local hardware encoder probe, the peer decoder
 * probe, and the acknowledged recovery limits all agree on an identical bounded
 * Annex-B baseline format in one original session scope.
 */
public final class VideoCodecAgreement {
    /**
     * Both offers and the recovery contract must carry exactly this version.
     */
    public static final int VERSION = 1;
    public static final int BASELINE_PROFILE_IDC = 0x42;
    /**
     * 2,073,600 pixels; the width and height caps alone would allow 1920 by 1920.
     */
    public static final int MAX_PIXELS = 1920 * 1080;
    public static final int MAX_ACCESS_UNIT_BYTES = 4 * 1024 * 1024;
    public static final int MAX_CONFIGURATION_BYTES = 64 * 1024;
    public static final int MAX_PENDING_UNITS = 4;
    public static final int MAX_PENDING_BYTES = 8 * 1024 * 1024;
    public static final int MAX_REORDER_MILLIS = 500;

    public enum Codec { JPEG, AVC }
    public enum Bitstream { ANNEX_B, LENGTH_PREFIXED, UNKNOWN }
    public enum Probe {
        UNAVAILABLE,
        DECLARED_ONLY,
        HARDWARE_SURFACE_ENCODER_EXACT_FORMAT,
        DECODER_EXACT_FORMAT_AND_CONFIGURATION
    }
    public enum Reason {
        AGREED,
        LEGACY_OR_UNAVAILABLE,
        UNKNOWN_VERSION,
        ACTUAL_CODEC_REQUIRED,
        INVALID_OR_DIFFERENT_FORMAT,
        DEPENDENCY_CONTRACT_REQUIRED,
        ORIGINAL_SCOPE_MISMATCH,
        ORIGINAL_SCOPE_RETIRED
    }
    public enum RecoveryMode {
        SEQUENCED_CONFIG_IDR_RESET,
        LATEST_ONLY,
        UNKNOWN
    }

    public record Format(String mime,
                         int width,
                         int height,
                         int framesPerSecond,
                         int bitsPerSecond,
                         int profileIdc,
                         int levelIdc,
                         Bitstream bitstream,
                         int maxBFrames,
                         int maxAccessUnitBytes,
                         int maxConfigurationBytes) { }

    public record Recovery(int version,
                           RecoveryMode mode,
                           int maxPendingUnits,
                           int maxPendingBytes,
                           int maxReorderMillis) { }

    /** One session/display/generation lifetime; equality is identity-based. */
    public static final class Scope {
        private final Object sessionOwner;
        private final Object displayOwner;
        private final long generation;
        private final BooleanSupplier current;
        /**
         * One-way flag: once it is set, isCurrent never consults the supplier again.
         */
        private final AtomicBoolean retired = new AtomicBoolean();

        public Scope(Object sessionOwner,
                     Object displayOwner,
                     long generation,
                     BooleanSupplier current) {
            if (sessionOwner == null || displayOwner == null ||
                    generation <= 0 || current == null)
                throw new IllegalArgumentException("Original codec scope unavailable");
            this.sessionOwner = sessionOwner;
            this.displayOwner = displayOwner;
            this.generation = generation;
            this.current = current;
        }

        public void retire() { retired.set(true); }

        /**
         * A false answer or a RuntimeException from the supplier retires the scope for good. An
         * Error retires it too but is rethrown.
         */
        public boolean isCurrent() {
            if (retired.get()) return false;
            boolean result;
            try {
                result = current.getAsBoolean();
            } catch (RuntimeException exception) {
                retire();
                return false;
            } catch (Error error) {
                retire();
                throw error;
            }
            if (!result) retire();
            // Re-reads the flag, so a retire() from another thread during the supplier call still
            // yields false.
            return result && !retired.get();
        }

        /**
         * Compares by identity, not equals, so only the very same owner objects match.
         */
        public boolean matches(Object expectedSession,
                               Object expectedDisplay,
                               long expectedGeneration) {
            return sessionOwner == expectedSession && displayOwner == expectedDisplay &&
                    generation == expectedGeneration;
        }
    }

    public record Offer(int version,
                        Scope scope,
                        Probe probe,
                        Format format,
                        Recovery recovery) { }

    public static final class Selection {
        private final Scope scope;
        private final Codec selected;
        private final Reason reason;
        private final Format format;
        private final Recovery recovery;

        private Selection(Scope scope,
                          Codec selected,
                          Reason reason,
                          Format format,
                          Recovery recovery) {
            this.scope = scope;
            this.selected = selected;
            this.reason = reason;
            this.format = format;
            this.recovery = recovery;
        }

        /**
         * Recomputed on each call, so an AVC selection reports JPEG once its scope retires.
         */
        public Codec codec() { return avcCurrent() ? Codec.AVC : Codec.JPEG; }

        public Reason reason() {
            // Only AVC selections switch to ORIGINAL_SCOPE_RETIRED. A JPEG selection keeps its
            // reason, and its scope, which may be null, is never touched because of the
            // short-circuit.
            return selected == Codec.AVC && !scope.isCurrent()
                    ? Reason.ORIGINAL_SCOPE_RETIRED : reason;
        }

        public Format format() { return avcCurrent() ? format : null; }
        public Recovery recovery() { return avcCurrent() ? recovery : null; }

        public boolean configurationWithinBudget(int bytes, int parameterSets) {
            // Accepts one or two parameter sets whose total size is at least the set count and
            // within the format limit. For example, 40 bytes in 2 sets passes when the limit
            // allows it, while 3 sets, or 1 byte in 2 sets, fails.
            return avcCurrent() && bytes > 0 &&
                    bytes <= format.maxConfigurationBytes() &&
                    parameterSets >= 1 && parameterSets <= 2 && bytes >= parameterSets;
        }

        public boolean accessUnitWithinBudget(int bytes) {
            return avcCurrent() && bytes > 0 &&
                    bytes <= format.maxAccessUnitBytes();
        }

        private boolean avcCurrent() {
            // isCurrent may itself retire the scope, so one accessor call can change what every
            // later call returns.
            return selected == Codec.AVC && scope.isCurrent();
        }
    }

    private VideoCodecAgreement() { }

    /**
     * Check order decides the reported reason: scope, presence, version, scope identity, probes,
     * format, recovery, then the scope again. A null selectedScope gives a JPEG selection with a
     * null scope.
     */
    public static Selection select(Scope selectedScope,
                                   Format localCandidate,
                                   Offer local,
                                   Offer remote) {
        if (selectedScope == null || !selectedScope.isCurrent())
            return jpeg(selectedScope, Reason.ORIGINAL_SCOPE_RETIRED);
        if (local == null || remote == null)
            return jpeg(selectedScope, Reason.LEGACY_OR_UNAVAILABLE);
        if (local.version() != VERSION || remote.version() != VERSION)
            return jpeg(selectedScope, Reason.UNKNOWN_VERSION);
        // Offers must hold this exact Scope object; a different Scope with the same owners and
        // generation counts as a mismatch.
        if (local.scope() != selectedScope || remote.scope() != selectedScope)
            return jpeg(selectedScope, Reason.ORIGINAL_SCOPE_MISMATCH);
        // The local side must have probed a hardware surface encoder and the remote a decoder,
        // both for the exact format. Any other probe forces JPEG.
        if (local.probe() != Probe.HARDWARE_SURFACE_ENCODER_EXACT_FORMAT ||
                remote.probe() != Probe.DECODER_EXACT_FORMAT_AND_CONFIGURATION)
            return jpeg(selectedScope, Reason.ACTUAL_CODEC_REQUIRED);
        // Record equality compares all eleven components, byte budgets included, so the candidate
        // and both offered formats must match exactly.
        if (!validFormat(localCandidate) || !localCandidate.equals(local.format()) ||
                !localCandidate.equals(remote.format()))
            return jpeg(selectedScope, Reason.INVALID_OR_DIFFERENT_FORMAT);
        // The local recovery contract is the one adopted, and the remote must offer an equal
        // record.
        Recovery recovery = local.recovery();
        if (!validRecovery(recovery, localCandidate) ||
                !recovery.equals(remote.recovery()))
            return jpeg(selectedScope, Reason.DEPENDENCY_CONTRACT_REQUIRED);
        // Re-check the scope right before handing out an AVC selection.
        if (!selectedScope.isCurrent())
            return jpeg(selectedScope, Reason.ORIGINAL_SCOPE_RETIRED);
        return new Selection(selectedScope, Codec.AVC, Reason.AGREED,
                localCandidate, recovery);
    }

    private static Selection jpeg(Scope scope, Reason reason) {
        return new Selection(scope, Codec.JPEG, reason, null, null);
    }

    /**
     * Width and height must each be even and between 48 and 1920, and their product at most
     * MAX_PIXELS. So 1080 by 1920 passes at exactly 2,073,600, while 1920 by 1200 fails at
     * 2,304,000. The format also needs 30 or 60 fps, 4 to 8 Mbit/s, baseline profile, a listed
     * level, Annex-B with no B-frames, and byte limits within the class caps.
     */
    private static boolean validFormat(Format format) {
        return format != null && "video/avc".equals(format.mime()) &&
                format.width() >= 48 && format.height() >= 48 &&
                format.width() <= 1920 && format.height() <= 1920 &&
                (format.width() % 2) == 0 && (format.height() % 2) == 0 &&
                ((long) format.width() * format.height()) <= MAX_PIXELS &&
                (format.framesPerSecond() == 30 || format.framesPerSecond() == 60) &&
                format.bitsPerSecond() >= 4_000_000 &&
                format.bitsPerSecond() <= 8_000_000 &&
                format.profileIdc() == BASELINE_PROFILE_IDC &&
                (format.levelIdc() == 31 || format.levelIdc() == 40 ||
                        format.levelIdc() == 41 || format.levelIdc() == 42) &&
                format.bitstream() == Bitstream.ANNEX_B &&
                format.maxBFrames() == 0 &&
                format.maxAccessUnitBytes() > 0 &&
                format.maxAccessUnitBytes() <= MAX_ACCESS_UNIT_BYTES &&
                format.maxConfigurationBytes() > 0 &&
                format.maxConfigurationBytes() <= MAX_CONFIGURATION_BYTES;
    }

    /**
     * Requires mode SEQUENCED_CONFIG_IDR_RESET and 1 to 4 pending units. The pending-byte limit
     * must lie between the format's access-unit limit and 8 MiB, so one full access unit always
     * fits, and the reorder window must be 1 to 500 ms.
     */
    private static boolean validRecovery(Recovery recovery, Format format) {
        return recovery != null && recovery.version() == VERSION &&
                recovery.mode() == RecoveryMode.SEQUENCED_CONFIG_IDR_RESET &&
                recovery.maxPendingUnits() > 0 &&
                recovery.maxPendingUnits() <= MAX_PENDING_UNITS &&
                recovery.maxPendingBytes() >= format.maxAccessUnitBytes() &&
                recovery.maxPendingBytes() <= MAX_PENDING_BYTES &&
                recovery.maxReorderMillis() > 0 &&
                recovery.maxReorderMillis() <= MAX_REORDER_MILLIS;
    }
}
