package com.dratara.controller;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;

import java.util.concurrent.TimeUnit;

/** Monotonic authority time that cannot be rewound by changing the wall clock. */
final class WindowsSecurityClock {
  private WindowsSecurityClock() {}

  static long elapsedMillis() {
    // On Windows this is milliseconds since boot. Elsewhere the origin is arbitrary, so only
    // differences are meaningful.
    if (Platform.isWindows()) return Kernel32.INSTANCE.GetTickCount64();
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
  }

  static long elapsedNanos() {
    return TimeUnit.MILLISECONDS.toNanos(elapsedMillis());
  }
}
