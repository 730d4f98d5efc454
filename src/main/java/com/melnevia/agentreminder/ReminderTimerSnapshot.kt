/*
 * Phase, remaining ms and frozen flag for one reminder's timer.
 */
package com.melnevia.agentreminder

data class ReminderTimerSnapshot(
    val phase: ReminderTimerPhase,
    val remainingMs: Long,
    val frozen: Boolean,
)
