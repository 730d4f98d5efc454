/*
 * Builds and posts the app's reminder notifications: a per-reminder ordinary notification, a
 * combined alarm-style strong notification in full-screen and low-key forms, and the ongoing
 * service status notification. Every path that posts, cancels or changes quiet state takes the
 * companion's notificationGate, so a quiet or suppression change cannot slip between a check and a
 * post. The ordinary and strong paths re-read the database inside the gate and skip stale
 * reminders. They build PendingIntents aimed at NotificationActionReceiver and the activities,
 * then hand off to notifyIfPermittedInsideGate, which checks suppression and system permission
 * last.
 */
package com.melnevia.agentreminder

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Posts and cancels reminder notifications. Quiet-state checks and notification
 * delivery both run while holding [notificationGate] so they are not interleaved.
 */
class ReminderNotifier(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    /**
     * Returns true when the action ran, even if the action then posts nothing. It returns false
     * only when preferences report quiet. The action runs while the lock is held, so it must not
     * block for long.
     */
    fun runIfNotQuiet(action: () -> Unit): Boolean = synchronized(notificationGate) {
        val app = context.reminderApp
        if (app.preferences.isQuiet()) false else {
            action()
            true
        }
    }

    /**
     * Same contract as runIfNotQuiet but tests areAlertsSuppressed instead of isQuiet. The two
     * preference checks are separate, so one may pass while the other fails.
     */
    fun runIfAlertsAllowed(action: () -> Unit): Boolean = synchronized(notificationGate) {
        val app = context.reminderApp
        if (app.preferences.areAlertsSuppressed()) false else {
            action()
            true
        }
    }

    /**
     * The update runs inside the gate, so no post can interleave between the preference change and
     * the cleanup. If the new state suppresses alerts, every notification from this app is
     * cancelled and any ongoing vibration is stopped.
     */
    fun updateQuietState(update: () -> Unit) {
        synchronized(notificationGate) {
            update()
            if (context.reminderApp.preferences.areAlertsSuppressed()) {
                manager.cancelAll()
                context.getSystemService(Vibrator::class.java)?.cancel()
            }
        }
    }

    /**
     * Safe to call repeatedly, since creating a channel with an existing id does not add a second
     * channel. Android keeps a channel's importance, sound and vibration once the user has it, so
     * changing those here only takes effect under a new channel id.
     */
    fun createChannels() {
        val managerService = context.getSystemService(NotificationManager::class.java)
        val service = NotificationChannel(CHANNEL_SERVICE, "接收服务", NotificationManager.IMPORTANCE_LOW).apply {
            description = "保持Agent提醒连接"
            setSound(null, null)
        }
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ordinary = NotificationChannel(
            CHANNEL_ORDINARY,
            "普通提醒（声音和震动）",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Agent新提醒：播放通知音、震动并弹出顶部横幅"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // The pattern is a delay followed by a vibration time, so this vibrates once for 250
            // ms with no delay.
            vibrationPattern = longArrayOf(0L, 250L)
            setSound(notificationSound, notificationAttributes)
        }
        val strong = NotificationChannel(
            CHANNEL_STRONG,
            "强提醒（全屏闹钟式）",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "未确认提醒的全屏入口；持续声音和震动由强提醒服务控制"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // This channel stays silent. Per the channel description, sound and vibration for
            // strong alerts come from a separate service rather than the notification.
            enableVibration(false)
            setSound(null, null)
        }
        val strongActive = NotificationChannel(
            CHANNEL_STRONG_ACTIVE,
            "强提醒正在运行",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "全屏强提醒显示后保留的控制入口"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(false)
            setSound(null, null)
        }
        managerService.createNotificationChannels(listOf(service, ordinary, strong, strongActive))
    }

    /**
     * Ongoing, so the user cannot swipe it away. Tapping it opens MainActivity through
     * mainPendingIntent.
     */
    fun serviceNotification(status: String): Notification = NotificationCompat.Builder(context, CHANNEL_SERVICE)
        .setSmallIcon(R.drawable.ic_notification).setContentTitle("Agent提醒正在运行").setContentText(status)
        .setOngoing(true).setContentIntent(mainPendingIntent()).build()

    fun showOrdinary(reminder: Reminder) {
        val posted = runIfAlertsAllowed {
            // The reminder is re-read from the database inside the gate, so a reminder
            // acknowledged after the caller fetched it is not shown again.
            val current = context.reminderApp.database.getById(reminder.id)
                ?.takeIf { it.status == "pending" }
                ?: run {
                    // The reminder is gone or no longer pending: drop any notification still shown for it.
                    manager.cancel(notificationId(reminder.id))
                    return@runIfAlertsAllowed
                }
            val ack = Intent(context, NotificationActionReceiver::class.java)
                .setAction(NotificationActionReceiver.ACTION_ACK_ONE).putExtra(NotificationActionReceiver.EXTRA_REMINDER_ID, current.id)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
            // FLAG_IMMUTABLE keeps receivers from filling in the Intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val ackPending = PendingIntent.getBroadcast(context, current.id.hashCode(), ack, flags)
            val open = Intent(context, MainActivity::class.java)
                .putExtra("open_reminder_id", current.id)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // XOR with a non-zero mask always gives a value different from the ack request code
            // for the same reminder id.
            val openPending = PendingIntent.getActivity(context, current.id.hashCode() xor 0x55AA, open, flags)

            val notification = NotificationCompat.Builder(context, CHANNEL_ORDINARY)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("${ReminderTypes.label(current.reminderType)} · ${current.projectName}")
                .setContentText(current.summary)
                .setStyle(NotificationCompat.BigTextStyle().bigText(current.summary))
                .setContentIntent(openPending)
                .addAction(0, "已知晓", ackPending).setAutoCancel(false).setOngoing(true)
                .setOnlyAlertOnce(true).setGroup(GROUP_REMINDERS).setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build()
            // FLAG_NO_CLEAR is added after build so that clear-all does not remove the reminder.
            // Only the ack action or a cancel removes it.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            notifyIfPermittedInsideGate(notificationId(current.id), notification)
        }
        // This is reached only when alerts are suppressed. Any notification already shown for this
        // reminder is then removed. It runs after the gate is released, and cancelReminder takes
        // the gate again.
        if (!posted) cancelReminder(reminder.id)
    }

    /**
     * Full-screen variant on the strong channel, used for the first alarm-style alert.
     */
    fun buildStrongNotification(active: List<Reminder>): Notification =
        buildStrongNotification(active, CHANNEL_STRONG, fullScreen = true)

    /**
     * Low-priority variant without a full-screen intent, left in place as a control entry after
     * the full-screen alert has been shown.
     */
    fun buildStrongActiveNotification(active: List<Reminder>): Notification =
        buildStrongNotification(active, CHANNEL_STRONG_ACTIVE, fullScreen = false)

    /**
     * Posts the full-screen strong notification for the reminders that are still
     * active, or cancels it when none remain.
     */
    fun showStrongFallback(active: List<Reminder>) {
        // The argument is used only for this emptiness check. An empty list returns without
        // cancelling anything.
        if (active.isEmpty()) return
        runIfAlertsAllowed {
            // Posts the database's current strong list, not the caller's list, and cancels the
            // strong notification if the database has none left.
            val current = context.reminderApp.database.activeStrong()
            if (current.isEmpty()) {
                manager.cancel(STRONG_NOTIFICATION_ID)
                return@runIfAlertsAllowed
            }
            // Channels are recreated before posting, so this path works even if createChannels was
            // never called earlier.
            createChannels()
            notifyIfPermittedInsideGate(
                STRONG_NOTIFICATION_ID,
                buildStrongNotification(current),
            )
        }
    }

    private fun buildStrongNotification(
        active: List<Reminder>,
        channelId: String,
        fullScreen: Boolean,
    ): Notification {
        // Throws IllegalArgumentException on an empty list. The title and text come from the first
        // reminder, and the title shows the count when more than one is active.
        require(active.isNotEmpty()) { "强提醒通知至少需要一条未确认提醒" }
        val main = active.first()
        val full = Intent(context, StrongAlertActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Fixed request codes give one shared PendingIntent per purpose. Both strong variants
        // therefore update the same open, dismiss and ack-all intents, and none of them carries a
        // reminder id.
        val fullPending = PendingIntent.getActivity(context, STRONG_NOTIFICATION_ID, full, flags)
        val dismissPending = PendingIntent.getBroadcast(
            context, 7003,
            Intent(context, NotificationActionReceiver::class.java)
                .setAction(NotificationActionReceiver.ACTION_DISMISS_STRONG),
            flags,
        )
        val ackAllPending = PendingIntent.getBroadcast(
            context, 7004,
            Intent(context, NotificationActionReceiver::class.java)
                .setAction(NotificationActionReceiver.ACTION_ACK_ACTIVE),
            flags,
        )
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (active.size == 1) "Agent需要你处理" else "${active.size}条Agent提醒需要处理")
            .setContentText("${main.projectName}：${main.summary}")
            .setStyle(NotificationCompat.BigTextStyle().bigText(main.summary))
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(
                if (fullScreen) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
            .setGroup(GROUP_STRONG_ALERT).setOnlyAlertOnce(true)
            .setContentIntent(fullPending)
            .addAction(0, "关闭强提醒", dismissPending)
            .addAction(0, if (active.size == 1) "已知晓" else "全部已知晓", ackAllPending)
        // Only the full-screen variant asks to be shown at once when used by a foreground service,
        // and attaches the high-priority full-screen intent.
        if (fullScreen) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setFullScreenIntent(fullPending, true)
        }
        return builder.build()
    }

    fun cancelReminder(id: String) = synchronized(notificationGate) { manager.cancel(notificationId(id)) }
    fun cancelStrong() = synchronized(notificationGate) { manager.cancel(STRONG_NOTIFICATION_ID) }
    /**
     * This runs outside the gate, unlike the other cancel methods.
     */
    fun cancelService() = manager.cancel(SERVICE_NOTIFICATION_ID)

    /**
     * Unlike updateQuietState, this cancels everything and stops vibration without checking
     * preferences.
     */
    fun cancelAllForQuietMode() {
        synchronized(notificationGate) {
            manager.cancelAll()
            context.getSystemService(Vibrator::class.java)?.cancel()
        }
    }

    /**
     * Posted only when not quiet. It is exempt from alert suppression inside
     * notifyIfPermittedInsideGate.
     */
    fun showServiceStatus(status: String) = notifyIfPermitted(SERVICE_NOTIFICATION_ID, serviceNotification(status))

    private fun mainPendingIntent(): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(
            context, 100, Intent(context, MainActivity::class.java), flags,
        )
    }

    /**
     * Clears the sign bit so the id is never negative. For example, a hash of -5 becomes
     * 2147483643. Distinct ids can map to the same value.
     */
    private fun notificationId(id: String) = id.hashCode() and Int.MAX_VALUE

    private fun notifyIfPermitted(id: Int, notification: Notification) {
        runIfNotQuiet { notifyIfPermittedInsideGate(id, notification) }
    }

    /** Whether the system lets this app post notifications at all. */
    fun notificationsPermitted(): Boolean {
        // Below Android 13 there is no runtime notification permission, so only the user's
        // app-level switch is checked.
        val runtimePermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return runtimePermitted && manager.areNotificationsEnabled()
    }

    private fun notifyIfPermittedInsideGate(id: Int, notification: Notification) {
        // The caller already holds notificationGate.
        // The service notification is exempt from alert suppression; every other
        // notification is skipped while alerts are suppressed.
        if (id != SERVICE_NOTIFICATION_ID &&
            context.reminderApp.preferences.areAlertsSuppressed()
        ) return
        // A missing permission is logged and skipped instead of thrown, so callers still see their
        // gate action report true.
        if (!notificationsPermitted()) {
            Log.w(TAG, "通知权限未开启，已跳过通知 id=$id")
            return
        }
        // The system may still refuse with a SecurityException. That is logged rather than passed
        // to the caller.
        try {
            manager.notify(id, notification)
        } catch (error: SecurityException) {
            Log.e(TAG, "系统拒绝发送通知 id=$id", error)
        }
    }

    /**
     * The gate lives in the companion, so it is shared by every ReminderNotifier instance in the
     * process, not one lock per instance.
     */
    companion object {
        private const val TAG = "ReminderNotifier"
        const val CHANNEL_SERVICE = "agent_connection"
        const val CHANNEL_ORDINARY = "agent_reminders_v2"
        const val CHANNEL_STRONG = "agent_strong_alerts_v3"
        const val CHANNEL_STRONG_ACTIVE = "agent_strong_active_v1"
        const val SERVICE_NOTIFICATION_ID = 7001
        const val STRONG_NOTIFICATION_ID = 7002
        const val GROUP_REMINDERS = "agent_reminder_group"
        const val GROUP_STRONG_ALERT = "agent_strong_alert_group"

        // Serializes quiet-state checks and changes with notification posting and cancelling.
        private val notificationGate = Any()
    }
}
