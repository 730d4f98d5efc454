/*
 * Phases that timerSnapshot assigns to a pending reminder's timer.
 */
package com.melnevia.agentreminder

enum class ReminderTimerPhase {
    NOTIFY,
    INITIAL,
    RING,
    RING_PAUSED,
    RETRY,
    DISMISSED,
    FINISHED,
    PREPARING,
}
