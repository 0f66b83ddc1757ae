package com.dratara.p2p;

/** Decides whether a failed status check should be retried: malformed response or server error. */
public final class ClientStatusFailurePolicy {
  private ClientStatusFailurePolicy() {}

  /**
   * Client errors such as 404 are never rechecked. Only malformed bodies and 5xx codes are.
   */
  public static boolean shouldRecheck(int statusCode, boolean malformed) {
    return malformed || statusCode >= 500 && statusCode <= 599;
  }
}
