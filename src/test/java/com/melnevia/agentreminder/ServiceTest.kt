/*
 * Runs ReminderService end to end against ReminderServerStub, using AppTestSupport helpers to
 * onboard, raise and receive reminders and to call the server's API as another device. Each test
 * changes the server's state, such as making it unavailable, shutting it down or starting it
 * again. It then advances the host clock, or waits with awaitUntil, until the database,
 * notifications, log or connection status text show the expected outcome.
 */
package com.melnevia.agentreminder

import android.content.Intent
import com.melnevia.stubs.server.ReminderServerStub
import java.net.URI
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** ReminderService's sync and event handling against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest : AppTestSupport() {
    /**
     * Registers a second device and returns its API path prefix, under which acknowledge and
     * delete calls act for that device.
     */
    private fun otherDevice(): String {
        call("POST", "/api/v1/devices/register", JSONObject().put("device_id", "other").put("name", "另一台手机"))
        return "/api/v1/devices/other"
    }

    @Test
    fun acknowledgementsAndDeletionsFromAnotherDeviceAreApplied() {
        launchOnboarded()
        val other = otherDevice()
        val one = receive("一条").id
        call("POST", "$other/reminders/$one/acknowledge", null)
        // Waits both for the local status and for the reminder's notification to go away.
        host.awaitUntil { app.database.getById(one)!!.status == "acknowledged" && notificationTitles().none { "demo" in it } }
        assertEquals("另一台手机", app.database.getById(one)!!.acknowledgedDeviceName)
        assertTrue(app.database.scheduled().isEmpty())

        val two = receive("两条").id
        val three = receive("三条").id
        call("POST", "$other/reminders/acknowledge-all", null)
        // Acknowledge-all empties the pending list, after which all three reminders sit in
        // history.
        host.awaitUntil { app.database.pending().isEmpty() }
        assertEquals(setOf(one, two, three), app.database.history().map { it.id }.toSet())

        call("DELETE", "$other/reminders/$two", null)
        // A deletion from the other device removes the local record altogether.
        host.awaitUntil { app.database.getById(two) == null }
    }

    @Test
    fun aFailedSyncIsRetriedAndThenReportsTheDelivery() {
        server.unavailable = true
        val activity = onboard()
        // The device registers and connects, and the first sync fails.
        host.awaitUntil { activity.text(R.id.connectionStatus) == "同步失败，正在重试" }
        // Raised now, it arrives over the socket, but its delivery can't be reported.
        val id = raise("同步失败")
        host.awaitUntil { app.database.getById(id) != null }
        // The delivery was never reported, so no first-delivery time is stored.
        assertNull(app.database.getById(id)!!.firstDeliveredAt)
        server.unavailable = false
        // Five seconds reaches the sync retry, which now succeeds, records the delivery and starts
        // the initial timer.
        host.advance(Duration.ofSeconds(5))
        host.awaitUntil { app.database.getById(id)!!.timerKind == "initial" && notificationTitles().contains("等待回答 · demo") }
        host.awaitUntil { activity.text(R.id.connectionStatus) == "已连接，等待Agent提醒" }
    }

    @Test
    fun aFailedAcknowledgementUploadIsRetriedUntilItLands() {
        launchOnboarded()
        val id = receive("确认重试").id
        server.unavailable = true
        // The acknowledgement is sent the way the notification action sends it, while the server
        // refuses requests.
        app.startService(Intent(app, ReminderService::class.java).setAction(NotificationActionReceiver.ACTION_ACK_ONE).putExtra("reminder_id", id))
        host.pump()
        // The local status changes at once, before any upload.
        assertEquals("acknowledged", app.database.getById(id)!!.status)
        host.awaitUntil { ShadowLog.getLogsForTag("ReminderService").any { it.msg == "确认暂未上传，将在后台自动重试" } }
        assertTrue(app.database.getById(id)!!.localAckPending)
        server.unavailable = false
        // The server still holds the reminder as pending until the retry.
        assertEquals("pending", onServer(id)!!.getString("status"))
        // Ten seconds reaches the background retry, and the local pending flag clears once the
        // upload lands.
        host.advance(Duration.ofSeconds(10))
        host.awaitUntil { !app.database.getById(id)!!.localAckPending }
        assertEquals("acknowledged", onServer(id)!!.getString("status"))
    }

    @Test
    fun aDroppedConnectionReconnectsWithGrowingDelays() {
        val activity = launchOnboarded()
        server.shutdown()
        host.awaitUntil { activity.text(R.id.connectionStatus) == "连接中断，正在重试" }
        // After the first 5 s delay the reconnect fails, because the server is down.
        host.advance(Duration.ofSeconds(5))
        host.awaitUntil { activity.text(R.id.connectionStatus) == "连接失败，稍后重试" }
        server = ReminderServerStub(URI(BuildConfig.SERVER_URL).port).start()
        // Nine seconds after the restart the status still shows failure, so the second delay is
        // longer than 9 s.
        host.advance(Duration.ofSeconds(9))
        // Gives background work real time before pumping, so a reconnect that came too early would
        // show in the status.
        Thread.sleep(300)
        host.pump()
        assertEquals("连接失败，稍后重试", activity.text(R.id.connectionStatus))
        // One more second reaches the second delay, and the reconnect succeeds.
        host.advance(Duration.ofSeconds(1))
        host.awaitUntil { activity.text(R.id.connectionStatus) == "已连接，等待Agent提醒" }
    }

    @Test
    fun anEventDuringTheQuietExitCatchUpWaitsForItsSync() {
        // Setting the flag before onboarding puts the service in the quiet-exit catch-up from the
        // start.
        app.preferences.quietExitSyncPending = true
        server.unavailable = true
        val activity = onboard()
        host.awaitUntil { activity.text(R.id.connectionStatus) == "同步失败，正在重试" }
        val id = raise("等同步")
        Thread.sleep(500)
        host.pump()
        // The raised event is not stored while the catch-up sync keeps failing.
        assertNull(app.database.getById(id))
        server.unavailable = false
        host.advance(Duration.ofSeconds(5))
        // Once the sync lands, the flag clears and the held event is stored with its initial
        // timer.
        host.awaitUntil {
            host.advance(Duration.ofMillis(300))
            !app.preferences.quietExitSyncPending && app.database.getById(id)?.timerKind == "initial"
        }
    }
}
