/*
 * Shows a full-screen alert, even over the lock screen, for every active strong reminder, with a
 * countdown to the earliest timeout. refresh reloads the active list from the database and
 * rebuilds the views. It runs at creation and on each data-changed broadcast received while the
 * activity is started. The tick runnable re-posts itself on the main looper, subtracts
 * quiet-adjusted elapsed time from each reminder, passes expired ids to the scheduler and closes
 * the screen once alerts are suppressed. The endingInternally flag is shared by all exit paths.
 */
package com.melnevia.agentreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.LinearLayoutManager
import com.melnevia.agentreminder.databinding.ActivityStrongAlertBinding
import kotlin.math.ceil

class StrongAlertActivity : AppCompatActivity() {
    private lateinit var binding: ActivityStrongAlertBinding
    private lateinit var adapter: ReminderAdapter
    private val handler = Handler(Looper.getMainLooper())
    private var active: List<Reminder> = emptyList()
    private var receiverRegistered = false
    /**
     * Once set, acknowledgeAll, manualClose and finishInternal return without acting, so only the
     * first exit path sends anything to the service or scheduler.
     */
    private var endingInternally = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            // Returning without re-posting ends the tick loop; refresh has already finished the
            // screen when the list is empty.
            if (active.isEmpty()) return
            val app = reminderApp
            val now = System.currentTimeMillis()
            // Suppression ends the screen directly. The scheduler gets the quiet-boundary call
            // only when the suppression comes from a quiet period.
            if (app.preferences.areAlertsSuppressed(now)) {
                endingInternally = true
                if (app.preferences.isQuiet(now)) app.scheduler.handleQuietBoundary()
                finish()
                return
            }
            val ranges = app.preferences.quietRanges
            // Elapsed time is measured from timerAnchorMs by QuietPolicy, so quiet time is handled
            // by that policy. For example, remainingMs 600000 with 599500 elapsed leaves 500 ms,
            // and a negative result is floored at 0.
            val remainingById = active.associate { reminder ->
                val elapsed = QuietPolicy.activeDurationBetween(
                    reminder.timerAnchorMs,
                    now,
                    app.preferences.alwaysQuietEnabled,
                    ranges
                )
                reminder.id to (reminder.remainingMs - elapsed).coerceAtLeast(0)
            }
            val expired = remainingById.filterValues { it <= 0L }.keys
            // Each id whose time is used up goes to the scheduler in one call. refresh then
            // reloads the list, and if nothing is left it has already finished the screen.
            if (expired.isNotEmpty()) {
                app.scheduler.onStrongTimeout(expired)
                refresh()
                if (active.isEmpty()) return
            }
            // The smallest remaining time among reminders that have not expired drives the
            // display. For example, 61200 ms rounds up to 62 s and shows "01:02".
            val remaining = remainingById.filterKeys { it !in expired }.values.minOrNull() ?: 0L
            val seconds = ceil(remaining / 1000.0).toInt().coerceAtLeast(0)
            binding.countdown.text = "%02d:%02d".format(seconds / 60, seconds % 60)
            // A 250 ms period keeps the shown second within a quarter second of the real value.
            handler.postDelayed(this, 250L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = reminderApp
        // When quiet is on or a quiet-exit sync is pending, the activity finishes before inflating
        // the layout, and the tick is never posted.
        if (app.preferences.isQuiet() || app.preferences.quietExitSyncPending) {
            endingInternally = true
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // FLAG_KEEP_SCREEN_ON is added on every API level, because the API 27+ branch sets only
        // lock-screen display and screen wake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityStrongAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Marks the screen as presented exactly once, just before the root view's first draw.
        OneShotPreDrawListener.add(binding.root) {
            StrongAlertService.markScreenPresented(this)
        }
        applySafeWindowInsets(binding.root, binding.root, false, false)
        adapter = ReminderAdapter({ acknowledgeOne(it) }, strongMode = true)
        binding.alertList.layoutManager = LinearLayoutManager(this)
        binding.alertList.adapter = adapter
        binding.closeButton.setOnClickListener { manualClose() }
        binding.ackAllButton.setOnClickListener { confirmAcknowledgeAll() }
        // Back is swallowed while the alert is shown.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The empty body consumes the back press, so only the buttons or a data change close
            // the screen.
            override fun handleOnBackPressed() {
            }
        })
        refresh()
        handler.post(tick)
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered only between onStart and onStop, and the flag prevents a
        // second registration.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                this, receiver,
                IntentFilter(ReminderScheduler.ACTION_DATA_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
    }

    override fun onStop() {
        if (receiverRegistered) {
            unregisterReceiver(receiver)
            receiverRegistered = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Removes the pending tick so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun refresh() {
        val app = reminderApp
        if (app.preferences.areAlertsSuppressed()) {
            finishInternal()
            return
        }
        active = app.database.activeStrong()
        if (active.isEmpty()) {
            finishInternal()
            return
        }
        // The first active reminder fills the header, and the rest go to the list below it.
        val primary = active.first()
        binding.primaryProject.text = primary.projectName.ifBlank { "未命名项目" }
        binding.primarySummary.text = primary.summary.ifBlank { "Agent 正在等待你的操作" }
        // The attempt number is raised to at least 1, so a reminder with 0 attempts shows "1/MAX".
        binding.strongMeta.text = if (active.size == 1) {
            "${ReminderTypes.label(primary.reminderType)} · 第 ${primary.attemptCount.coerceAtLeast(1)}/${ReminderScheduler.MAX_ATTEMPTS} 次强提醒"
        } else {
            "${ReminderTypes.label(primary.reminderType)} · 当前共 ${active.size} 条强提醒"
        }
        val more = active.drop(1)
        adapter.submit(more)
        binding.moreActiveLabel.visibility = if (more.isEmpty()) View.GONE else View.VISIBLE
        binding.moreActiveLabel.text = "同时还有 ${more.size} 条强提醒"
        binding.alertList.visibility = if (more.isEmpty()) View.GONE else View.VISIBLE
        binding.ackAllButton.text = if (active.size == 1) "已知晓" else "全部已知晓"
        binding.countdownHint.text = when {
            active.size > 1 -> "本次强提醒剩余 · 未操作项将按各自剩余次数处理"
            primary.attemptCount >= ReminderScheduler.MAX_ATTEMPTS -> "本次强提醒剩余 · 最后一次，结束后仍保留为未确认"
            else -> "本次强提醒剩余 · 无人操作将在 10 分钟后重响"
        }
        // Counts pending reminders whose ids are not in the active strong list.
        val others = app.database.pending().count { pending -> active.none { it.id == pending.id } }
        binding.oldPending.visibility = if (others > 0) View.VISIBLE else View.GONE
        binding.oldPending.text = "另有 $others 条旧的未确认提醒"
    }

    /**
     * The screen stays open after this call and changes only when refresh runs again.
     */
    private fun acknowledgeOne(reminder: Reminder) {
        ContextCompat.startForegroundService(
            this,
            Intent(this, ReminderService::class.java)
                .setAction(NotificationActionReceiver.ACTION_ACK_ONE)
                .putExtra(ReminderService.EXTRA_REMINDER_ID, reminder.id)
        )
    }

    private fun confirmAcknowledgeAll() {
        // A single reminder is acknowledged without a confirmation dialog.
        if (active.size == 1) {
            acknowledgeAll()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("全部标记为已知晓？")
            .setMessage("将结束本页 ${active.size} 条强提醒，并同步到其他手机。")
            .setNegativeButton("取消", null)
            .setPositiveButton("全部已知晓") { _, _ -> acknowledgeAll() }
            .show()
    }

    private fun acknowledgeAll() {
        // Repeated taps or a dialog confirmed after another exit send nothing more.
        if (endingInternally || active.isEmpty()) return
        endingInternally = true
        ContextCompat.startForegroundService(
            this,
            Intent(this, ReminderService::class.java)
                .setAction(ReminderService.ACTION_ACK_IDS)
                .putStringArrayListExtra(ReminderService.EXTRA_IDS, ArrayList(active.map { it.id }))
        )
        finish()
    }

    private fun manualClose() {
        if (endingInternally) return
        endingInternally = true
        // Closing passes the current ids to dismissActive instead of acknowledging them.
        reminderApp.scheduler.dismissActive(active.map { it.id })
        finish()
    }

    private fun finishInternal() {
        // The guard keeps refresh, which may run several times, from finishing the screen more
        // than once.
        if (endingInternally) return
        endingInternally = true
        finish()
    }
}
