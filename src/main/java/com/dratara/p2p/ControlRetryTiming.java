/*
 * Works out retry timeouts for control commands from measured acknowledgement times. acknowledged
 * blends each valid round trip into a smoothed mean and a variation, and retryMillis turns those
 * into a per-attempt delay. Both methods are synchronized on the same instance.
 */
package com.dratara.p2p;

import java.util.concurrent.TimeUnit;

/**
 * Bounded adaptive retry timing for control commands.
 *
 * <p>Round-trip samples longer than one second are ignored, and the estimate is reset when the
 * last sample is older than thirty seconds.
 */
final class ControlRetryTiming {
  private static final long MIN_MILLIS = 250;
  private static final long DEFAULT_MILLIS = 1_000;
  private static final long MAX_SAMPLE_NANOS = TimeUnit.MILLISECONDS.toNanos(DEFAULT_MILLIS);
  private static final long SAMPLE_FRESHNESS_NANOS = TimeUnit.SECONDS.toNanos(30);

  private long smoothedNanos;
  private long variationNanos;
  private long lastSampleAtNanos;
  private int samples;

  synchronized void acknowledged(long sentAtNanos, long ackAtNanos) {
    long rtt = ackAtNanos - sentAtNanos;
    if (rtt <= 0 || rtt > MAX_SAMPLE_NANOS) return;
    // A stale estimate is thrown away, and the new sample starts it again.
    if (samples != 0 && !fresh(ackAtNanos)) samples = 0;
    if (samples == 0) {
      smoothedNanos = rtt;
      variationNanos = rtt / 2;
    } else {
      long deviation = Math.abs(smoothedNanos - rtt);
      variationNanos = (3 * variationNanos + deviation) / 4;
      smoothedNanos = (7 * smoothedNanos + rtt) / 8;
    }
    // The count stops at 3 because retryMillis only needs to know whether three samples have been
    // seen.
    samples = Math.min(3, samples + 1);
    lastSampleAtNanos = ackAtNanos;
  }

  synchronized long retryMillis(int attempt, long nowNanos) {
    if (attempt < 0 || attempt >= 5) throw new IllegalArgumentException("Invalid retry attempt");
    long timeout = DEFAULT_MILLIS;
    if (samples >= 3 && fresh(nowNanos)) {
      // Example: a smoothed 100 ms plus four times a 20 ms variation gives 180 ms, which is
      // rounded up to whole milliseconds and then raised to the 250 ms floor.
      long estimateNanos = smoothedNanos + 4 * variationNanos;
      timeout = Math.max(MIN_MILLIS, Math.min(DEFAULT_MILLIS,
          (estimateNanos + 999_999) / 1_000_000));
    }
    // The delay doubles with each attempt and is capped at 4000 ms. A 250 ms base at attempt 3
    // gives 2000 ms, while the 1000 ms default at attempt 3 gives 8000 ms, which is capped to
    // 4000.
    return Math.min(4_000, timeout << attempt);
  }

  private boolean fresh(long nowNanos) {
    long age = nowNanos - lastSampleAtNanos;
    // A negative age, meaning the time given is before the last sample, counts as not fresh.
    return age >= 0 && age <= SAMPLE_FRESHNESS_NANOS;
  }
}
