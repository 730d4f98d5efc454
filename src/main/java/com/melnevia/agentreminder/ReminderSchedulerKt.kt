package com.melnevia.agentreminder

/**
 * Null, "notify", "ring" and "ring_paused" all return false.
 */
internal fun shouldRestoreOrdinaryNotification(timerKind: String?): Boolean =
    timerKind == "initial" || timerKind == "retry"
