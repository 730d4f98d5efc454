/*
 * Runs strong alerts end to end under Robolectric. Each test receives reminders and moves the host
 * clock on 30 minutes. It then acts through the strong alert screen or through the notifications'
 * action buttons. After each click or tap the host is pumped, so the work it starts runs before
 * the local status is read.
 */
package com.melnevia.agentreminder

import android.app.Notification
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Acknowledging and closing from the strong screen and from the notifications' actions. */
@RunWith(RobolectricTestRunner::class)
class StrongAlertTest : AppTestSupport() {
    private fun status(id: String) = app.database.getById(id)!!.status

    /**
     * single throws unless exactly one action has this title; pumping afterwards lets the sent
     * intent's work finish before the caller asserts.
     */
    private fun Notification.tap(action: String) {
        actions.single { it.title == action }.actionIntent.send()
        host.pump()
    }

    @Test
    fun theStrongScreenAcknowledgesOneRowAndTheRestAfterConfirming() {
        launchOnboarded()
        val ids = listOf(receive("第一条").id, receive("第二条").id, receive("第三条").id)
        host.advance(Duration.ofMinutes(30))
        val alert = host.awaitActivity(StrongAlertActivity::class.java)
        assertEquals("同时还有 2 条强提醒", alert.findViewById<TextView>(R.id.moreActiveLabel).text.toString())
        val row = alert.findViewById<RecyclerView>(R.id.alertList).laidOut().getChildAt(0)
        val rowSummary = row.findViewById<TextView>(R.id.summary).text.toString()
        row.findViewById<View>(R.id.action).performClick()
        host.pump()
        // The row order isn't assumed: the summary shown in the first row picks which id must now
        // be acknowledged.
        assertEquals("acknowledged", status(ids.single { app.database.getById(it)!!.summary == rowSummary }))
        // Three reminders gave 2 before the click; two left give 1.
        assertEquals("同时还有 1 条强提醒", alert.findViewById<TextView>(R.id.moreActiveLabel).text.toString())
        alert.findViewById<View>(R.id.ackAllButton).performClick()
        // Acknowledging all asks for confirmation first, and the dialog's positive button gives
        // it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.pump()
        assertTrue(alert.isFinishing)
        assertEquals(listOf("acknowledged", "acknowledged", "acknowledged"), ids.map(::status))
        assertTrue(host.service(StrongAlertService::class.java.name) == null)
        // Server state is polled until it matches rather than asserted at once.
        host.awaitUntil { ids.all { onServer(it)!!.getString("status") == "acknowledged" } }
    }

    @Test
    fun notificationActionsAcknowledgeOneCloseTheRingOrAcknowledgeAllRinging() {
        launchOnboarded()
        val ordinary = receive("普通通知").id
        notification("等待回答 · demo").tap("已知晓")
        assertEquals("acknowledged", status(ordinary))

        val closed = receive("关闭").id
        host.advance(Duration.ofMinutes(30))
        notification("Agent需要你处理").tap("关闭强提醒")
        // Closing the ring only moves the timer to DISMISSED; the reminder's status is left alone,
        // as the last assertion checks.
        assertEquals(ReminderTimerPhase.DISMISSED, app.scheduler.timerSnapshot(app.database.getById(closed)!!)!!.phase)

        val both = listOf(receive("一").id, receive("二").id)
        host.advance(Duration.ofMinutes(30))
        // The closed reminder is still pending but doesn't ring, so "all" covers just these two.
        notification("2条Agent提醒需要处理").tap("全部已知晓")
        assertEquals(listOf("acknowledged", "acknowledged"), both.map(::status))
        assertEquals("pending", status(closed))
    }
}
