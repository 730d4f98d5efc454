/*
 * Renders single rows of ReminderAdapter under Robolectric and checks what the countdown, attempt,
 * acknowledgement, action and type views show. row() feeds one Reminder into a fresh adapter,
 * creates and binds a holder, and returns the row's view. When a ReminderTimerSnapshot is given,
 * it is handed to the adapter as a function that ignores its two arguments and always returns that
 * snapshot. text() returns null for any view that isn't visible, so asserting null checks that a
 * view is hidden.
 */
package com.melnevia.agentreminder

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.melnevia.agentreminder.databinding.ItemReminderBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The texts a row shows for each timer phase and state. */
@RunWith(RobolectricTestRunner::class)
class ReminderAdapterTest {
    /**
     * The app theme is applied so that the themed attributes in the row layout resolve when it is
     * inflated.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AgentReminder)
    /**
     * A pending question reminder that the tests vary through copy().
     */
    private val reminder = Reminder(
        "r", "e", "demo", "question", "2026-12-16T10:00:00Z", "2026-12-16T10:00:01Z", "summary", "pending",
        null, null, null, null, 0, 0, 2, false, false, false,
    )

    private fun row(item: Reminder, strongMode: Boolean = false, snapshot: ReminderTimerSnapshot? = null): View {
        // Without a snapshot no provider is passed, and the adapter falls back to the text
        // asserted first below.
        val adapter = ReminderAdapter({}, strongMode, snapshot?.let { value -> { _, _ -> value } })
        adapter.submit(listOf(item))
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        // The row's layout is the one ItemReminderBinding binds.
        ItemReminderBinding.bind(holder.itemView)
        return holder.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun countdown(phase: ReminderTimerPhase, remainingMs: Long, frozen: Boolean) =
        row(reminder, snapshot = ReminderTimerSnapshot(phase, remainingMs, frozen)).text(R.id.countdown)

    @Test
    fun countdownTextsFollowThePhaseTheTimeLeftAndTheFreeze() {
        // Without a snapshot, the row shows the text for preparing the first strong alert.
        assertEquals("正在准备首次强提醒", row(reminder).text(R.id.countdown))
        // With no time left in the notify phase, the frozen flag picks between the quiet-time text
        // and the text for an ordinary reminder about to arrive.
        assertEquals("免打扰中 · 倒计时尚未开始", countdown(ReminderTimerPhase.NOTIFY, 0, true))
        assertEquals("普通提醒即将送达 · 倒计时尚未开始", countdown(ReminderTimerPhase.NOTIFY, 0, false))
        assertEquals("免打扰中 · 首次强提醒等待恢复", countdown(ReminderTimerPhase.INITIAL, 0, true))
        assertEquals("首次强提醒已到期", countdown(ReminderTimerPhase.INITIAL, 0, false))
        // Remaining time is rounded up to whole seconds: 61,200 ms shows as 01:02, 59,500 ms below
        // as 01:00, and 1 ms as 00:01.
        assertEquals("免打扰中 · 倒计时冻结 01:02", countdown(ReminderTimerPhase.INITIAL, 61_200, true))
        // From one hour up, the hours appear unpadded: 3,661,000 ms shows as 1:01:01.
        assertEquals("距首次强提醒 · 1:01:01", countdown(ReminderTimerPhase.INITIAL, 3_661_000, false))
        assertEquals("强提醒进行中 · 剩余 00:01", countdown(ReminderTimerPhase.RING, 1, false))
        assertEquals("免打扰中 · 强提醒剩余冻结 01:00", countdown(ReminderTimerPhase.RING_PAUSED, 59_500, true))
        assertEquals("免打扰中 · 下次强提醒倒计时冻结 10:00", countdown(ReminderTimerPhase.RETRY, 600_000, true))
        assertEquals("距下次强提醒 · 09:59", countdown(ReminderTimerPhase.RETRY, 599_000, false))
        assertEquals("强提醒已关闭 · 仍待知晓", countdown(ReminderTimerPhase.DISMISSED, 0, false))
        assertEquals("强提醒次数已结束 · 仍待知晓", countdown(ReminderTimerPhase.FINISHED, 0, false))
    }

    @Test
    fun strongRowsShowTheAttemptAndHistoryRowsTheAcknowledgement() {
        val strong = row(reminder, strongMode = true)
        // In strong mode the countdown is hidden, and the attempt line shows the count out of 5.
        assertEquals(null, strong.text(R.id.countdown))
        assertEquals("强提醒 · 第 2/5 次", strong.text(R.id.ackInfo))
        // With no attempts yet, the attempt line is hidden.
        assertEquals(null, row(reminder.copy(attemptCount = 0), strongMode = true).text(R.id.ackInfo))

        // An acknowledgedAt that can't be parsed is shown as given, and a missing device name
        // gives the text for an acknowledgement on this device still waiting to sync.
        val acknowledged = row(reminder.copy(status = "acknowledged", acknowledgedAt = "bad time", acknowledgedDeviceName = null))
        assertEquals(null, acknowledged.text(R.id.countdown))
        assertEquals("本机待同步 已知晓 · bad time", acknowledged.text(R.id.ackInfo))
        // History rows offer deletion, and the type line still follows the reminder's type.
        assertEquals("删除历史", acknowledged.text(R.id.action))
        assertEquals("等待回答", acknowledged.text(R.id.type))
    }
}
