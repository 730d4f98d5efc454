/*
 * Holds one reminder as an immutable value, mixing string-typed times and text with numeric timer
 * and attempt fields and boolean flags.
 */
package com.melnevia.agentreminder

/**
 * As a data class, equality covers every property and a change needs copy() to build a new
 * instance; the four nullable strings may be absent.
 */
data class Reminder(
    val id: String,
    val externalId: String,
    val projectName: String,
    val reminderType: String,
    val agentTime: String,
    val serverReceivedTime: String,
    val summary: String,
    val status: String,
    val acknowledgedAt: String?,
    val acknowledgedDeviceName: String?,
    val firstDeliveredAt: String?,
    val timerKind: String?,
    val remainingMs: Long,
    val timerAnchorMs: Long,
    val attemptCount: Int,
    val strongActive: Boolean,
    val strongDismissed: Boolean,
    val localAckPending: Boolean,
)
