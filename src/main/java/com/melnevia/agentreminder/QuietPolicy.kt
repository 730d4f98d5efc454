/*
 * Puts an always-on quiet switch over QuietHours: with the switch set, every instant is quiet and
 * no active time accrues, otherwise calls pass straight to the range arithmetic.
 * nextScheduledBoundary ignores the switch and finds the next instant at which the quiet state
 * from ranges changes.
 */
package com.melnevia.agentreminder

import java.time.ZoneId

/** Reminder-specific composition of time ranges and the always-on switch. */
object QuietPolicy {
    fun isQuiet(
        epochMillis: Long,
        alwaysEnabled: Boolean,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = alwaysEnabled || QuietHours.isQuiet(epochMillis, ranges, zone)

    fun activeDurationBetween(
        startMillis: Long,
        endMillis: Long,
        alwaysEnabled: Boolean,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long = when {
        alwaysEnabled -> 0L
        else -> QuietHours.activeDurationBetween(startMillis, endMillis, ranges, zone)
    }

    /** Next transition governed by time ranges alone; always-on needs no alarm. */
    fun nextScheduledBoundary(
        afterMillis: Long,
        ranges: List<QuietRange>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long? = when {
        ranges.isEmpty() -> null
        // Adding one millisecond of active time from inside a quiet stretch lands one millisecond
        // after the merged quiet interval ends, which is the first instant no longer quiet.
        QuietHours.isQuiet(afterMillis, ranges, zone) -> {
            QuietHours.addActiveDuration(afterMillis, 1L, ranges, zone)
        }
        else -> QuietHours.nextQuietStart(afterMillis, ranges, zone)
    }
}
