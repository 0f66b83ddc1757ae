/*
 * Exercises SessionHistoryModel with a fixed wall clock and a hand-driven nanosecond counter, so
 * every duration comes only from how far the test advances that counter. One test checks that
 * begin records a session object once, that finish marks it ENDED, and that clearEnded removes
 * only ended entries. The other checks that begin returns false for a five-digit device id, and
 * also for an account scope on this model.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class SessionHistoryModelTest {
    /**
     * Starts at one second rather than zero; the model reads it through nanos::get, so adding to
     * it is how the test moves elapsed time.
     */
    private final AtomicLong nanos = new AtomicLong(1_000_000_000L);
    /**
     * The fixed Clock supplies wall time and the nanos supplier supplies elapsed time, so the two
     * never drift apart during a test.
     */
    private final SessionHistoryModel model = SessionHistoryModel.concurrentSessions(
            Clock.fixed(Instant.parse("2026-12-01T10:00:00Z"), ZoneOffset.UTC), nanos::get);

    @Test
    void recordsASessionOnceAndClearsOnlyEndedOnes() {
        var guest = SessionHistoryModel.Scope.guest();
        Object first = new Object(), second = new Object();
        assertTrue(model.begin(first, guest, "123456789", "Office PC", SessionHistoryModel.Type.REMOTE_SUPPORT));
        // A repeated begin with the same session object returns false, so the session is not
        // recorded twice.
        assertFalse(model.begin(first, guest, "123456789", "Office PC", SessionHistoryModel.Type.REMOTE_SUPPORT));
        assertTrue(model.begin(second, guest, "987654321", "Laptop", SessionHistoryModel.Type.VIEW_ONLY));
        // Advancing 5_000_000_000 ns between begin and finish gives the first session a duration
        // of exactly 5 seconds.
        nanos.addAndGet(5_000_000_000L);
        assertTrue(model.finish(first, guest));

        var entries = model.snapshot().entries();
        assertEquals(2, entries.size());
        assertEquals(SessionHistoryModel.Outcome.ENDED, entries.get(0).outcome());
        assertEquals(5, entries.get(0).duration().toSeconds());

        // Returns the count removed: only the first session has ended, so the result is 1 and the
        // still-connected second session moves to index 0.
        assertEquals(1, model.clearEnded(guest));
        assertEquals("987654321", model.snapshot().entries().get(0).deviceId());
        assertEquals(SessionHistoryModel.Outcome.CONNECTED, model.snapshot().entries().get(0).outcome());
    }

    @Test
    void refusesAnIdThatIsNotNineDigitsOrAnotherScope() {
        var account = SessionHistoryModel.Scope.account("http://127.0.0.1:8787", "a@example.com");
        assertFalse(model.begin(new Object(), SessionHistoryModel.Scope.guest(), "12345", "x",
                SessionHistoryModel.Type.REMOTE_SUPPORT));
        assertFalse(model.begin(new Object(), account, "123456789", "x", SessionHistoryModel.Type.REMOTE_SUPPORT));
    }
}
