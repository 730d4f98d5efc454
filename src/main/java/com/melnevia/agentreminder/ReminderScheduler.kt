/*
 * Runs each pending reminder's timer on Android alarms and pauses or resumes it around quiet
 * periods. scheduleAll, schedule, handleAlarm and onStrongTimeout each check quiet state first.
 * Inside a quiet range they call enterQuietMode, which saves the remaining time and cancels
 * alarms. While the quietExitSyncPending flag is set, they start the reminder service and arm no
 * timer alarm. Otherwise each timer is re-anchored to now in the database and a broadcast alarm
 * keyed by the reminder id is set; a separate quiet-boundary alarm re-enters scheduleAll, and
 * every state change goes out as a package-local DATA_CHANGED broadcast.
 */
package com.melnevia.agentreminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class ReminderScheduler(
    private val context: Context,
    private val database: ReminderDatabase,
    private val preferences: AppPreferences,
    private val notifier: ReminderNotifier,
) {
    private val alarms: AlarmManager = context.getSystemService(AlarmManager::class.java)

    fun scheduleAll() {
        val now = System.currentTimeMillis()
        // The boundary alarm is cancelled up front, and each branch below arms it again through
        // scheduleNextQuietBoundary.
        alarms.cancel(quietBoundaryIntent())
        if (preferences.isQuiet(now)) {
            enterQuietMode(now)
            scheduleNextQuietBoundary(now)
            broadcastChanged()
            return
        }
        // The flag set by enterQuietMode is not cleared here, so timers stay frozen and only the
        // service is started.
        if (preferences.quietExitSyncPending) {
            context.reminderApp.startReminderService()
            scheduleNextQuietBoundary(now)
            broadcastChanged()
            return
        }
        database.scheduled().forEach { schedule(it) }
        restoreOrdinaryNotifications()
        val strongAlerts = database.activeStrong()
        if (strongAlerts.isNotEmpty()) {
            StrongAlertService.start(context)
        }
        context.reminderApp.startReminderService()
        scheduleNextQuietBoundary(now)
        broadcastChanged()
    }

    /**
     * Re-reads the reminder so a stale copy is ignored; a reminder that is not pending, is
     * dismissed or has no timer kind gets no alarm.
     */
    fun schedule(reminder: Reminder) {
        val latest = database.getById(reminder.id) ?: return
        val timerKind = latest.timerKind ?: return
        if (latest.status != "pending" || latest.strongDismissed) return
        val now = System.currentTimeMillis()
        if (preferences.isQuiet(now)) {
            enterQuietMode(now)
            scheduleNextQuietBoundary(now)
            broadcastChanged()
            return
        }
        if (preferences.quietExitSyncPending) {
            context.reminderApp.startReminderService()
            return
        }
        // A paused ring is due after 1 ms of active time, so handleAlarm resumes it as soon as
        // quiet time allows.
        if (timerKind == "ring_paused") {
            setAlarm(latest.id, QuietHours.addActiveDuration(now, 1L, preferences.quietRanges))
        } else {
            val remaining = currentTimerRemaining(latest, now)
            // Stores the remaining time with now as the new anchor, so later elapsed time is
            // counted from here.
            database.updateTimer(latest.id, timerKind, remaining, now)
            var triggerAt = QuietHours.addActiveDuration(now, remaining, preferences.quietRanges)
            if (timerKind == "ring") {
                // A ring alarm is pulled forward to the next quiet start so that handleAlarm sees
                // quiet time and pauses it; for example, with a ring due in 10 min and quiet
                // starting in 4 min, the alarm fires in 4 min.
                QuietHours.nextQuietStart(now, preferences.quietRanges)?.let { triggerAt = minOf(triggerAt, it) }
            }
            setAlarm(latest.id, triggerAt)
        }
    }

    /**
     * Handles a fired alarm after re-checking state. An expired notify timer starts the initial
     * countdown, and an expired ring counts as a timeout. Any other expired timer starts a strong
     * alert until MAX_ATTEMPTS is reached.
     */
    fun handleAlarm(reminderId: String) {
        val reminder = database.getById(reminderId) ?: return
        val timerKind = reminder.timerKind ?: return
        if (reminder.status != "pending" || reminder.strongDismissed) return
        val now = System.currentTimeMillis()
        if (preferences.isQuiet(now)) {
            enterQuietMode(now)
            scheduleNextQuietBoundary(now)
            broadcastChanged()
            return
        }
        if (preferences.quietExitSyncPending) {
            context.reminderApp.startReminderService()
            return
        }
        if (timerKind == "ring_paused") {
            // A paused ring with no time left is treated as a timeout.
            if (reminder.remainingMs <= 0L) onStrongTimeout(listOf(reminder.id))
            else {
                val resumed = database.resumeStrongRing(reminder.id) ?: return
                StrongAlertService.start(context)
                schedule(resumed)
                broadcastChanged()
            }
            return
        }
        val elapsedRemaining = currentTimerRemaining(reminder, now)
        // If active time is still left, the alarm only re-anchors the timer and arms it again.
        if (elapsedRemaining > 0L) {
            database.updateTimer(reminder.id, timerKind, elapsedRemaining, now)
            schedule(database.getById(reminder.id)!!)
            return
        }
        if (timerKind == "notify") {
            val pendingWithWindow = database.startInitialCountdown(
                reminder.id,
                preferences.escalationMinutes * 60_000L,
            ) ?: return
            notifier.showOrdinary(pendingWithWindow)
            schedule(pendingWithWindow)
            broadcastChanged()
            return
        }
        if (timerKind == "ring") {
            onStrongTimeout(listOf(reminder.id))
            return
        }
        // Once attemptCount reaches MAX_ATTEMPTS (5), the reminder is finished instead of ringing
        // again.
        if (timerKind != "ring" && reminder.attemptCount >= MAX_ATTEMPTS) {
            database.finishStrongWithoutRetry(reminder.id)
            return
        }
        val active = database.activateStrong(reminder.id, true)
        // The service is started based on all active strong reminders, even when activateStrong
        // returned null.
        if (database.activeStrong().isNotEmpty()) {
            StrongAlertService.start(context)
        }
        active?.let { schedule(it) }
        broadcastChanged()
    }

    /**
     * Each pending id with fewer than MAX_ATTEMPTS attempts gets a RETRY_MS (600000 ms) retry
     * timer and alarm. The others are finished without retry. Ids that are missing or not pending
     * are skipped.
     */
    fun onStrongTimeout(ids: Collection<String>) {
        val now = System.currentTimeMillis()
        if (preferences.isQuiet(now)) {
            enterQuietMode(now)
            scheduleNextQuietBoundary(now)
            broadcastChanged()
            return
        }
        if (preferences.quietExitSyncPending) {
            context.reminderApp.startReminderService()
            return
        }
        for (id in ids) {
            val reminder = database.getById(id) ?: continue
            if (reminder.status != "pending") continue
            if (reminder.attemptCount < MAX_ATTEMPTS) {
                database.scheduleRetry(id, RETRY_MS)
                schedule(database.getById(id)!!)
            } else {
                database.finishStrongWithoutRetry(id)
            }
        }
        refreshOrStopStrongAlert()
        broadcastChanged()
    }

    fun dismissActive(ids: Collection<String>) {
        // Alarms are cancelled before the reminders are marked dismissed, so a pending alarm
        // cannot act on them afterwards.
        ids.forEach { alarms.cancel(alarmIntent(it)) }
        database.dismissStrong(ids)
        refreshOrStopStrongAlert()
        broadcastChanged()
    }

    fun cancel(id: String) {
        alarms.cancel(alarmIntent(id))
        notifier.cancelReminder(id)
    }

    /**
     * Freezes every scheduled timer at its remaining time under the current settings and cancels
     * its alarm. Call rescheduleAfterSettingsChange afterwards to arm the alarms again.
     */
    fun rebaseBeforeSettingsChange() {
        val now = System.currentTimeMillis()
        database.scheduled().forEach {
            database.updateTimer(it.id, it.timerKind, currentTimerRemaining(it, now), now)
            alarms.cancel(alarmIntent(it.id))
        }
    }

    fun rescheduleAfterSettingsChange() = scheduleAll()

    fun timerSnapshot(reminder: Reminder, now: Long = System.currentTimeMillis()): ReminderTimerSnapshot? {
        // Reminders that are not pending have no snapshot.
        if (reminder.status != "pending") return null
        val phase = when {
            // Dismissal outranks the timer kind, and a reminder with no known kind but some
            // attempts counts as FINISHED.
            reminder.strongDismissed -> ReminderTimerPhase.DISMISSED
            reminder.timerKind == "notify" -> ReminderTimerPhase.NOTIFY
            reminder.timerKind == "initial" -> ReminderTimerPhase.INITIAL
            reminder.timerKind == "ring" -> ReminderTimerPhase.RING
            reminder.timerKind == "ring_paused" -> ReminderTimerPhase.RING_PAUSED
            reminder.timerKind == "retry" -> ReminderTimerPhase.RETRY
            reminder.attemptCount > 0 -> ReminderTimerPhase.FINISHED
            else -> ReminderTimerPhase.PREPARING
        }
        // Only these phases count down live; a paused ring reports its stored time, and every
        // other phase reports 0.
        val runningTimer = phase == ReminderTimerPhase.INITIAL ||
            phase == ReminderTimerPhase.RING ||
            phase == ReminderTimerPhase.RETRY
        val remaining = when {
            phase == ReminderTimerPhase.RING_PAUSED -> reminder.remainingMs.coerceAtLeast(0L)
            runningTimer -> currentTimerRemaining(reminder, now)
            else -> 0L
        }
        // The countdown is also shown as frozen while alerts are suppressed.
        val frozen = phase == ReminderTimerPhase.RING_PAUSED ||
            preferences.areAlertsSuppressed(now)
        return ReminderTimerSnapshot(phase, remaining, frozen)
    }

    /**
     * Returns the stored remaining time minus the active time since the anchor, floored at 0. For
     * example, 300000 stored minus 120000 elapsed gives 180000. While the exit barrier is pending,
     * or when there is no anchor (0 or below), the stored value is returned as is; enterQuietMode
     * passes false on first entry so the elapsed time is counted.
     */
    private fun currentTimerRemaining(
        reminder: Reminder,
        now: Long,
        freezeForExitBarrier: Boolean = true,
    ): Long {
        if (freezeForExitBarrier && preferences.quietExitSyncPending) return reminder.remainingMs.coerceAtLeast(0L)
        if (reminder.timerAnchorMs <= 0L) return reminder.remainingMs.coerceAtLeast(0L)
        val elapsed = QuietPolicy.activeDurationBetween(
            reminder.timerAnchorMs,
            now,
            preferences.alwaysQuietEnabled,
            preferences.quietRanges,
        )
        return (reminder.remainingMs - elapsed).coerceAtLeast(0L)
    }

    private fun setAlarm(reminderId: String, triggerAt: Long) {
        setAlarm(alarmIntent(reminderId), triggerAt)
    }

    private fun setAlarm(pending: PendingIntent, triggerAt: Long) {
        // A trigger in the past becomes now + 250 ms, so the alarm still fires.
        val safeTrigger = maxOf(triggerAt, System.currentTimeMillis() + 250)
        try {
            // On API 31+ without exact-alarm permission, an inexact alarm is used; a
            // SecurityException falls back the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending)
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending)
            }
        } catch (error: SecurityException) {
            Log.w("ReminderScheduler", "精确闹钟权限不可用，使用非精确定时", error)
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending)
        }
    }

    private fun alarmIntent(reminderId: String): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).putExtra(EXTRA_REMINDER_ID, reminderId)
        // The same id always yields an equal PendingIntent, so cancel(alarmIntent(id)) removes the
        // alarm set earlier.
        return PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun handleQuietBoundary() {
        scheduleAll()
    }

    /**
     * Works only while the barrier is pending. It keeps each stored remaining time but moves its
     * anchor to now, so time passed while frozen is never counted, and it cancels the alarms.
     */
    fun rebaseQuietExitBarrier(now: Long = System.currentTimeMillis()) {
        if (!preferences.quietExitSyncPending) return
        database.scheduled().forEach { reminder ->
            database.updateTimer(reminder.id, reminder.timerKind, reminder.remainingMs, now)
            alarms.cancel(alarmIntent(reminder.id))
        }
    }

    /**
     * Sets the barrier flag and stops both services. It then saves each timer's remaining time and
     * cancels its alarm, pauses active rings and clears notifications.
     */
    private fun enterQuietMode(now: Long) {
        val barrierWasAlreadyPending = preferences.quietExitSyncPending
        notifier.updateQuietState { preferences.quietExitSyncPending = true }
        StrongAlertService.stop(context)
        context.stopService(Intent(context, ReminderService::class.java))
        database.scheduled().forEach { reminder ->
            val remaining = currentTimerRemaining(reminder, now, barrierWasAlreadyPending)
            alarms.cancel(alarmIntent(reminder.id))
            database.updateTimer(reminder.id, reminder.timerKind, remaining, now)
        }
        database.activeStrong().forEach { reminder ->
            val fresh = database.getById(reminder.id) ?: reminder
            database.pauseRingForQuiet(reminder.id, fresh.remainingMs)
        }
        notifier.cancelAllForQuietMode()
    }

    private fun restoreOrdinaryNotifications() {
        // Only reminders on an initial or retry timer get their ordinary notification back.
        database.pending()
            .filter { shouldRestoreOrdinaryNotification(it.timerKind) }
            .forEach { notifier.showOrdinary(it) }
    }

    private fun scheduleNextQuietBoundary(now: Long) {
        alarms.cancel(quietBoundaryIntent())
        // Always-quiet mode has no boundaries, so no boundary alarm is set.
        if (preferences.alwaysQuietEnabled) return
        val next = QuietPolicy.nextScheduledBoundary(now, preferences.quietRanges) ?: return
        setAlarm(quietBoundaryIntent(), next)
    }

    private fun quietBoundaryIntent(): PendingIntent {
        val intent = Intent(context, QuietModeReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            QUIET_BOUNDARY_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun broadcastChanged() {
        // setPackage limits delivery to this app.
        context.sendBroadcast(Intent(ACTION_DATA_CHANGED).setPackage(context.packageName))
    }

    private fun refreshOrStopStrongAlert() {
        // The strong alert service keeps running only while strong reminders are active and alerts
        // are not suppressed.
        if (database.activeStrong().isNotEmpty() && !preferences.areAlertsSuppressed()) {
            StrongAlertService.refresh(context)
        } else {
            StrongAlertService.stop(context)
        }
    }

    companion object {
        const val EXTRA_REMINDER_ID = "reminder_id"
        const val ACTION_DATA_CHANGED = "com.melnevia.agentreminder.DATA_CHANGED"
        const val MAX_ATTEMPTS = 5
        /**
         * 10 min = 600000 ms.
         */
        const val RETRY_MS = 10L * 60L * 1_000L
        private const val QUIET_BOUNDARY_REQUEST_CODE = 20_813
    }
}

/**
 * A null or any other kind returns false.
 */
internal fun shouldRestoreOrdinaryNotification(timerKind: String?): Boolean =
    timerKind == "initial" || timerKind == "retry"
