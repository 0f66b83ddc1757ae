/*
 * Paces picture captures: due reports whether the target interval (50 ms for PERFORMANCE, 100 ms
 * otherwise) has passed since the last recorded capture start, and delayMillis gives the pause to
 * take after a capture.
 */
package com.dratara.controller;

import java.util.concurrent.TimeUnit;

final class RemoteCaptureCadence {
    static final long DEFAULT_MILLIS = 100;
    static final long PERFORMANCE_MILLIS = 50;

    private boolean captured;
    private long lastCaptureStarted;

    /**
     * Always due before the first call to captured.
     */
    synchronized boolean due(RemotePictureQuality quality, long nowNanos) {
        return !captured || nowNanos - lastCaptureStarted >= TimeUnit.MILLISECONDS
                .toNanos(targetMillis(quality));
    }

    synchronized void captured(long started) {
        captured = true;
        lastCaptureStarted = started;
    }

    static long targetMillis(RemotePictureQuality quality) {
        return quality == RemotePictureQuality.PERFORMANCE
                ? PERFORMANCE_MILLIS : DEFAULT_MILLIS;
    }

    /**
     * Subtracts the capture time from the target, with a floor of 10 or 20 ms. For example, a
     * normal capture that took 30 ms gives 100 - 30 = 70 ms, one that took 95 ms gets the 20 ms
     * floor, and a negative elapsed time counts as zero.
     */
    static long delayMillis(long captureElapsedNanos, boolean immediate) {
        long target = immediate ? PERFORMANCE_MILLIS : DEFAULT_MILLIS;
        long minimum = immediate ? 10 : 20;
        long remaining = target - TimeUnit.NANOSECONDS.toMillis(Math.max(0,
                captureElapsedNanos));
        return Math.max(minimum, remaining);
    }
}
