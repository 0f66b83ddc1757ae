package com.dratara.p2p;

/** Rate-limits status checks and suppresses repeats of an unchanged notice. */
public final class ClientStatusNoticePolicy {
  /**
   * Long.MIN_VALUE means no check has run yet.
   */
  private long last = Long.MIN_VALUE;
  private long lastMaintenanceError = Long.MIN_VALUE;
  private String shown;
  private boolean inFlight;

  public synchronized boolean begin(boolean force, long now) {
    // force skips the 60-second interval but never a check already in flight. A clock that moved
    // backwards never blocks a check.
    if (inFlight || !force && last != Long.MIN_VALUE && now >= last && now - last < 60_000) return false;
    inFlight = true;
    last = now;
    return true;
  }

  /**
   * Every begin that returns true needs a matching end, or no later check can start.
   */
  public synchronized void end() { inFlight = false; }

  /** Allows at most one check after a maintenance error per 60 seconds. */
  public synchronized boolean beginAfterMaintenanceError(long now) {
    if (inFlight || lastMaintenanceError != Long.MIN_VALUE &&
        now >= lastMaintenanceError && now - lastMaintenanceError < 60_000) return false;
    inFlight = true;
    last = now;
    lastMaintenanceError = now;
    return true;
  }

  /** Returns true only for a newly presented non-empty notice or an explicitly requested result. */
  public synchronized boolean shouldShow(ClientServiceStatus status, boolean force) {
    if (status == null) return false;
    if (status.notice() == ClientServiceStatus.Notice.NONE) {
      // Clearing the key means a notice that returns after a clear period is shown again.
      shown = null;
      return force;
    }
    String key = status.noticeKey();
    if (!force && key.equals(shown)) return false;
    shown = key;
    return true;
  }
}
