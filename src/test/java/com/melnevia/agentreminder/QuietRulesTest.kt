/*
 * Checks the quiet-time arithmetic of QuietHours and QuietPolicy on fixed days in UTC, using a
 * shared overnight range from 22:00 to 07:00. Each test builds epoch-millisecond instants through
 * at() and then asserts whether an instant is quiet, how much active time lies between two
 * instants and where active time or a boundary lands. The same class also checks QuietRange
 * validation and its label, and the three-way generation check done by isCurrentOpenConnection.
 */
package com.melnevia.agentreminder

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The quiet-time arithmetic, on a fixed day in UTC. */
class QuietRulesTest {
    private val zone = ZoneOffset.UTC
    /**
     * Ranges are in minutes since midnight, here 1320 to 420, so this one wraps past midnight.
     */
    private val overnight = listOf(QuietRange(22 * 60, 7 * 60))

    /**
     * Turns a wall-clock time on the given day of the fixed month in UTC into epoch milliseconds;
     * day = 6 reaches the morning after a wrapping range.
     */
    private fun at(hour: Int, minute: Int = 0, day: Int = 5) =
        ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, zone).toInstant().toEpochMilli()

    private val minute = 60_000L

    @Test
    fun overnightRangeCoversBothSidesOfMidnightAndEndsExclusively() {
        assertTrue(QuietHours.isQuiet(at(23), overnight, zone))
        assertTrue(QuietHours.isQuiet(at(6, 59), overnight, zone))
        // 07:00 itself is outside the range, so the end minute is exclusive, and 21:59 falls
        // before the start.
        assertFalse(QuietHours.isQuiet(at(7), overnight, zone))
        assertFalse(QuietHours.isQuiet(at(21, 59), overnight, zone))
        // With no ranges, no instant is quiet.
        assertFalse(QuietHours.isQuiet(at(12), emptyList(), zone))
    }

    @Test
    fun activeTimeLeavesOutQuietTimeAndCountsOverlapsOnce() {
        // 21:00 to 23:00 is two hours, of which 22:00 to 23:00 is quiet, leaving 60 active
        // minutes.
        assertEquals(60 * minute, QuietHours.activeDurationBetween(at(21), at(23), overnight, zone))
        val overlapping = overnight + QuietRange(21 * 60 + 30, 23 * 60)
        // 21:30 to 23:00 overlaps 22:00 to 23:00, so the union is 21:30 to 23:00 and only 21:00 to
        // 21:30 is active: 30 minutes, not a doubly subtracted amount.
        assertEquals(30 * minute, QuietHours.activeDurationBetween(at(21), at(23), overlapping, zone))
        // An end before the start gives 0 rather than a negative duration.
        assertEquals(0L, QuietHours.activeDurationBetween(at(23), at(21), overnight, zone))
    }

    @Test
    fun addingActiveTimeSkipsQuietStretches() {
        // 90 active minutes from 21:00: 60 before 22:00, the other 30 after 07:00 the next day.
        assertEquals(at(7, 30, day = 6), QuietHours.addActiveDuration(at(21), 90 * minute, overnight, zone))
        // Starting inside quiet time, the count begins when it ends.
        assertEquals(at(7, 10), QuietHours.addActiveDuration(at(3), 10 * minute, overnight, zone))
        // With no ranges, the 5 ms are added unchanged.
        assertEquals(at(3) + 5, QuietHours.addActiveDuration(at(3), 5, emptyList(), zone))
    }

    @Test
    fun touchingRangesMergeIntoOneStretchWithOneBoundary() {
        // 20:00 to 22:00 ends exactly where 22:00 to 07:00 starts.
        val touching = overnight + QuietRange(20 * 60, 22 * 60)
        // From noon, the next boundary is the start of the merged stretch at 20:00.
        assertEquals(at(20), QuietPolicy.nextScheduledBoundary(at(12), touching, zone))
        // Inside the merged 20:00–07:00 stretch, the next boundary is just after it ends, not at 22:00.
        assertEquals(at(7, day = 6) + 1, QuietPolicy.nextScheduledBoundary(at(21), touching, zone))
        // A start exactly at the given instant is not "next".
        assertEquals(at(22, day = 6), QuietHours.nextQuietStart(at(22), overnight, zone))
        // Without ranges there is no boundary, so the result is null.
        assertNull(QuietPolicy.nextScheduledBoundary(at(12), emptyList(), zone))
    }

    @Test
    fun alwaysQuietIsQuietAtAnyTimeAndLeavesNoActiveTime() {
        // The true flag makes any instant quiet, even with an empty range list.
        assertTrue(QuietPolicy.isQuiet(at(12), true, emptyList(), zone))
        assertEquals(0L, QuietPolicy.activeDurationBetween(at(12), at(13), true, emptyList(), zone))
        // With the flag off, 12:00 to 13:00 lies outside 22:00 to 07:00, so the full hour counts.
        assertEquals(60 * minute, QuietPolicy.activeDurationBetween(at(12), at(13), false, overnight, zone))
    }

    @Test
    fun rangesRefuseEqualEndsAndMinutesPastTheDay() {
        assertEquals("22:00—07:00", overnight.single().label())
        // Each pair must make the constructor throw: equal ends, an end of 1440 past the last
        // minute of the day, and a negative start.
        for ((start, end) in listOf(480 to 480, 0 to 1440, -1 to 60)) {
            assertTrue(runCatching { QuietRange(start, end) }.isFailure)
        }
    }

    @Test
    fun aConnectionIsCurrentOnlyWhenAllThreeGenerationsAgree() {
        assertTrue(isCurrentOpenConnection(3L, 3L, 3L))
        // Any null or mismatched generation means the connection is not current, even when two of
        // the three agree.
        assertFalse(isCurrentOpenConnection(null, 3L, null))
        assertFalse(isCurrentOpenConnection(2L, 3L, 2L))
        assertFalse(isCurrentOpenConnection(3L, 3L, null))
    }
}
