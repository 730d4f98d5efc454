/*
 * Runs the strong reminder alert as a service that owns ringing and vibration through
 * StrongAlertSignalController, treating StrongAlertActivity as a best-effort extra. Each start or
 * refresh rechecks the active strong records, quiet mode and pending quiet-exit sync, promotes the
 * service to the foreground, then starts the signal and tries the activity once. A
 * screen-presented action swaps the foreground notification to the active variant. Stop or unknown
 * actions tear everything down. Companion helpers start it with startForegroundService and fall
 * back to a plain strong notification when the system refuses.
 */
package com.melnevia.agentreminder

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 响铃和振动状态以服务为唯一真源。Activity只是可能被OEM拦截的前台入口。
 */
class StrongAlertService : Service() {
    private lateinit var signal: StrongAlertSignalController
    /**
     * Set on the first launch attempt and cleared only in stopAlert, so repeated refreshes within
     * one alert never relaunch the activity.
     */
    private var activityLaunchAttempted: Boolean = false
    /**
     * Selects which notification builder updateForegroundNotification uses: the active variant
     * once the screen has been shown, otherwise the initial strong notification.
     */
    private var screenPresented: Boolean = false

    override fun onCreate() {
        super.onCreate()
        signal = StrongAlertSignalController(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is handled as a refresh, so state is rebuilt from the database rather than
        // from intent extras.
        when (intent?.action ?: ACTION_REFRESH) {
            ACTION_START, ACTION_REFRESH -> startOrRefresh()
            ACTION_SCREEN_PRESENTED -> markScreenPresented()
            ACTION_STOP -> stopAlert()
            else -> {
                Log.w(TAG, "忽略未知操作：${intent?.action}")
                stopAlert()
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which then takes
        // the refresh branch above.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        signal.stop()
        // The companion stop uses stopService, which reaches here instead of stopAlert, so the
        // same teardown is repeated.
        stopForeground(STOP_FOREGROUND_REMOVE)
        reminderApp.notifier.cancelStrong()
        super.onDestroy()
    }

    private fun startOrRefresh() {
        val app = reminderApp
        val records = app.database.activeStrong()
        if (
            records.isEmpty() ||
            app.preferences.isQuiet() ||
            app.preferences.quietExitSyncPending
        ) {
            stopAlert()
            return
        }
        // Channels are created before any strong notification is posted via startForeground.
        app.notifier.createChannels()
        try {
            if (!updateForegroundNotification()) {
                stopAlert()
                return
            }
        } catch (error: RuntimeException) {
            // 系统可能拒绝该时机的前台启动；此时停止响铃振动并撤下强通知。
            Log.e(TAG, "强提醒前台服务启动失败；请确认精确闹钟权限和API 34 systemExempted配置", error)
            signal.stop()
            app.notifier.cancelStrong()
            stopSelf()
            return
        }

        // Records and suppression are checked again after the foreground step, because they may
        // have changed while the notification was being posted.
        if (app.preferences.areAlertsSuppressed() || app.database.activeStrong().isEmpty()) {
            stopAlert()
            return
        }
        signal.start()
        launchStrongActivityBestEffort()
    }

    private fun stopAlert() {
        signal.stop()
        activityLaunchAttempted = false
        screenPresented = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        reminderApp.notifier.cancelStrong()
        stopSelf()
    }

    private fun markScreenPresented() {
        val app = reminderApp
        if (app.preferences.isQuiet() || app.preferences.quietExitSyncPending) {
            stopAlert()
            return
        }
        if (app.database.activeStrong().isEmpty()) {
            stopAlert()
            return
        }
        // Set before the update so the active notification is built; it is reverted if posting
        // throws.
        screenPresented = true
        try {
            if (!updateForegroundNotification()) {
                stopAlert()
            }
        } catch (error: RuntimeException) {
            Log.w(TAG, "无法切换强提醒控制通知，继续保留全屏入口", error)
            // 这里只丢弃Android前台通知升级；振动铃声和全屏意图仍由同一服务维持。
            screenPresented = false
        }
    }

    private fun updateForegroundNotification(): Boolean {
        val app = reminderApp
        var foregroundUpdated = false
        // The result is true only when the gate ran the block and startForeground was actually
        // called. An empty record list returns early and leaves foregroundUpdated false.
        val allowed = app.notifier.runIfAlertsAllowed {
            val current = app.database.activeStrong()
            if (current.isEmpty()) return@runIfAlertsAllowed
            startForeground(
                ReminderNotifier.STRONG_NOTIFICATION_ID,
                if (screenPresented) {
                    app.notifier.buildStrongActiveNotification(current)
                } else {
                    app.notifier.buildStrongNotification(current)
                }
            )
            foregroundUpdated = true
        }
        return allowed && foregroundUpdated
    }

    private fun launchStrongActivityBestEffort() {
        if (
            activityLaunchAttempted ||
            reminderApp.preferences.areAlertsSuppressed() ||
            reminderApp.database.activeStrong().isEmpty()
        ) {
            return
        }
        // Marked before the call so a blocked launch is not retried on later refreshes.
        activityLaunchAttempted = true
        try {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            // SINGLE_TOP with CLEAR_TOP reuses an existing alert screen instead of stacking
            // another.
            startActivity(
                Intent(this, StrongAlertActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION
                )
            )
        } catch (error: RuntimeException) {
            Log.w(TAG, "系统阻止直接弹出强提醒界面，将由Full-screen Intent接管", error)
        }
    }

    companion object {
        private const val TAG: String = "StrongAlertService"
        const val ACTION_START: String = "com.melnevia.agentreminder.action.STRONG_ALERT_START"
        const val ACTION_STOP: String = "com.melnevia.agentreminder.action.STRONG_ALERT_STOP"
        const val ACTION_REFRESH: String = "com.melnevia.agentreminder.action.STRONG_ALERT_REFRESH"
        const val ACTION_SCREEN_PRESENTED: String =
            "com.melnevia.agentreminder.action.STRONG_ALERT_SCREEN_PRESENTED"

        /**
         * 前台服务启动可能被系统拦截；失败时改为显示强通知兜底。
         */
        fun start(context: Context) = startForegroundSafely(context, ACTION_START)
        fun refresh(context: Context) = startForegroundSafely(context, ACTION_REFRESH)
        fun stop(context: Context) {
            context.stopService(Intent(context, StrongAlertService::class.java))
        }

        fun markScreenPresented(context: Context) {
            try {
                // Uses plain startService rather than a foreground start. A failure is only
                // logged, leaving the current notification as it is.
                context.startService(
                    Intent(context, StrongAlertService::class.java).setAction(ACTION_SCREEN_PRESENTED)
                )
            } catch (error: RuntimeException) {
                Log.w(TAG, "无法更新强提醒控制通知", error)
            }
        }

        private fun startForegroundSafely(context: Context, action: String) {
            try {
                // This call obliges the service to call startForeground promptly. If the system
                // throws instead, the fallback notification built from the current active records
                // keeps an entry point for the user.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, StrongAlertService::class.java).setAction(action)
                )
            } catch (error: RuntimeException) {
                Log.e(TAG, "系统阻止启动强提醒前台服务，保留全屏通知入口", error)
                val app = context.reminderApp
                app.notifier.showStrongFallback(app.database.activeStrong())
            }
        }
    }
}
