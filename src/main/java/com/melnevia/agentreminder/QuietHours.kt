/*
 * Turns daily quiet ranges, given as minutes after local midnight, into concrete epoch-millisecond
 * intervals and answers questions about them: whether an instant is quiet, how much non-quiet time
 * lies between two instants, where a given amount of non-quiet time runs out, and when the next
 * quiet interval starts. Every public method with non-empty ranges gets its intervals from
 * mergedIntervals, which lays each range onto each local date around a window and merges
 * overlapping or touching ones into a sorted list. The public methods then scan that list.
 * Intervals are half-open: the start counts as quiet and the end does not.
 */
package com.melnevia.agentreminder

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Minute-level quiet-window arithmetic. */
object QuietHours {
    /**
     * Used only to widen search windows; actual interval bounds come from zone-aware date
     * arithmetic, so days of other lengths still get correct boundaries.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    fun isQuiet(
        epochMillis: Long,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        if (ranges.isEmpty()) return false
        // An overnight range that began on the previous local day can still
        // cover this instant, so look one day to either side.
        return mergedIntervals(
            epochMillis - DAY_MS,
            epochMillis + DAY_MS,
            ranges,
            zone,
        ).any { epochMillis >= it.start && epochMillis < it.end }
    }

    fun activeDurationBetween(
        startMillis: Long,
        endMillis: Long,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        if (endMillis <= startMillis) return 0L
        if (ranges.isEmpty()) return endMillis - startMillis
        // Each merged interval is clipped to the window, so with 22:00–07:00 quiet and a
        // 06:00–09:00 window the quiet part is one hour and three hours minus one leaves two hours
        // of active time.
        val quietMillis = mergedIntervals(startMillis, endMillis, ranges, zone).sumOf { interval ->
            (minOf(endMillis, interval.end) - maxOf(startMillis, interval.start)).coerceAtLeast(0L)
        }
        return (endMillis - startMillis - quietMillis).coerceAtLeast(0L)
    }

    fun addActiveDuration(
        startMillis: Long,
        activeDurationMillis: Long,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // A negative duration counts as zero, so the result is then startMillis.
        var remainingActive = activeDurationMillis.coerceAtLeast(0L)
        if (remainingActive == 0L || ranges.isEmpty()) return startMillis + remainingActive

        var cursor = startMillis
        // Quiet intervals are only searched up to 370 days ahead.
        val horizon = startMillis + 370L * DAY_MS
        // The window starts a day early so an interval already running at startMillis is included,
        // and the cursor jumps to its end.
        for (interval in mergedIntervals(
            startMillis - DAY_MS,
            horizon,
            ranges,
            zone,
        )) {
            if (interval.end <= cursor) continue
            // The gap before each interval is active time. Starting 21:00 and needing 2 hours with
            // 22:00–07:00 quiet, the 1-hour gap leaves 1 hour, the cursor moves to 07:00, and the
            // next gap returns 08:00.
            if (interval.start > cursor) {
                val active = interval.start - cursor
                if (remainingActive <= active) return cursor + remainingActive
                remainingActive -= active
            }
            cursor = maxOf(cursor, interval.end)
        }
        // Beyond the horizon, leftover time is added with no further quiet checks.
        return cursor + remainingActive
    }

    fun nextQuietStart(
        afterMillis: Long,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long? {
        if (ranges.isEmpty()) return null
        val horizon = afterMillis + 370L * DAY_MS
        // The strict comparison skips an interval that started at or before afterMillis, so only a
        // later start is returned.
        return mergedIntervals(afterMillis, horizon, ranges, zone)
            .firstOrNull { it.start > afterMillis }
            ?.start
    }

    private data class Interval(val start: Long, val end: Long)

    private fun mergedIntervals(
        fromMillis: Long,
        toMillis: Long,
        ranges: List<QuietRange>,
        zone: ZoneId,
    ): List<Interval> {
        if (ranges.isEmpty() || toMillis <= fromMillis) return emptyList()
        /**
         * One extra date on each side ensures an overnight range begun the previous evening is
         * generated; intervals outside the window are dropped below.
         */
        val firstDate = Instant.ofEpochMilli(fromMillis).atZone(zone).toLocalDate().minusDays(1)
        val lastDate = Instant.ofEpochMilli(toMillis).atZone(zone).toLocalDate().plusDays(1)
        val intervals = ArrayList<Interval>()
        var date: LocalDate = firstDate
        while (!date.isAfter(lastDate)) {
            for (range in ranges) {
                val start = date.atStartOfDay(zone)
                    .plusMinutes(range.startMinute.toLong())
                    .toInstant()
                    .toEpochMilli()
                // An end earlier than the start crosses midnight, so 22:00–07:00 on a date ends at
                // 07:00 the next date.
                val endDate = if (range.endMinute < range.startMinute) date.plusDays(1) else date
                val end = endDate.atStartOfDay(zone)
                    .plusMinutes(range.endMinute.toLong())
                    .toInstant()
                    .toEpochMilli()
                if (end > fromMillis && start < toMillis) {
                    intervals.add(Interval(start, end))
                }
            }
            date = date.plusDays(1)
        }
        if (intervals.isEmpty()) return emptyList()
        val merged = mutableListOf<Interval>()
        intervals.sortedBy { it.start }.forEach { next ->
            val previous = merged.lastOrNull()
            // Strict comparison means touching intervals merge too, so 08:00–10:00 and 10:00–12:00
            // become one 08:00–12:00 interval.
            if (previous == null || next.start > previous.end) {
                merged.add(next)
            } else {
                merged[merged.lastIndex] = Interval(
                    previous.start,
                    maxOf(previous.end, next.end),
                )
            }
        }
        return merged
    }
}
