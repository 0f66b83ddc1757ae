package com.dratara.p2p;

/**
 * Schedules how long a Host listener holds a repeated offer for a peer it already owns: until the
 * offer expires, the peer leaves its pre-answer stage, the route stops being current, or a
 * heartbeat is due. The expiry is judged both on the wall clock and on the monotonic time elapsed
 * since the wait began, whichever comes first, so a wall-clock step back cannot stretch the hold.
 */
public final class HostOwnedOfferWait {
    public enum Action { FINISHED, WAIT, HEARTBEAT_DUE }

    /** waitMillis is at least 1 and only matters for WAIT. */
    public record Plan(Action action, long waitMillis) {
    }

    private final Object owner;
    private final long holdMillis;
    private final long offerExpiresAt;

    /** @param owner the peer that owns the offer; only the same object continues the wait */
    public HostOwnedOfferWait(Object owner, long nowMillis, long offerExpiresAt) {
        this.owner = owner;
        this.holdMillis = offerExpiresAt - nowMillis;
        this.offerExpiresAt = offerExpiresAt;
    }

    public Plan next(Object owner, boolean current, boolean peerPending, long nowMillis,
            long elapsedMillis, long nextHeartbeatMillis) {
        long remaining = Math.min(offerExpiresAt - nowMillis, holdMillis - elapsedMillis);
        if (owner != this.owner || !current || !peerPending || remaining <= 0) {
            return new Plan(Action.FINISHED, 1);
        }
        long untilHeartbeat = nextHeartbeatMillis - nowMillis;
        if (untilHeartbeat <= 0) {
            return new Plan(Action.HEARTBEAT_DUE, 1);
        }
        return new Plan(Action.WAIT, Math.min(remaining, untilHeartbeat));
    }
}
