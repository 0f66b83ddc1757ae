/*
 * Pins the retry timing of WindowsPresenceSchedule.nextDelay: the base delay doubles per failed
 * attempt from 1 s up to a 15 s cap, a jitter within a quarter of that base is added, and -1 means
 * stop.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WindowsPresenceScheduleTest {
    @Test
    void retriesDoubleFromOneSecondUpToFifteenWithAQuarterOfJitter() {
        assertEquals(1_000, WindowsPresenceSchedule.nextDelay(false, 1, 0));
        assertEquals(2_000 + 500, WindowsPresenceSchedule.nextDelay(false, 2, 500));
        // Attempt 4 has a base of 8000 and a quarter of 2000; the jitter input -2 is expected to
        // come out as 1999, inside that range.
        assertEquals(8_000 + 1_999, WindowsPresenceSchedule.nextDelay(false, 4, -2));
        assertEquals(15_000 + 3_750, WindowsPresenceSchedule.nextDelay(false, 6, 3_750));
    }

    @Test
    void stopsAfterSixFailuresOrOnceDelivered() {
        assertEquals(-1, WindowsPresenceSchedule.nextDelay(false, 7, 0));
        assertEquals(-1, WindowsPresenceSchedule.nextDelay(true, 1, 0));
    }
}
