package com.melnevia.agentreminder

import android.Manifest
import android.os.Vibrator
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** One test a job, each run from its start through the app as it joins itself. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTestSupport() {
    private val strongService = StrongAlertService::class.java.name
    private val reminderService = ReminderService::class.java.name

    @Test
    fun startRegistersTheDeviceAndConnects() {
        val activity = launchOnboarded()
        assertTrue(app.preferences.onboardingShown)
        assertEquals("已连接，等待Agent提醒", activity.text(R.id.connectionStatus))
        assertEquals(app.preferences.deviceName, activity.text(R.id.deviceName))
        assertTrue(host.service(reminderService) != null)
        assertEquals("暂无待处理提醒", activity.text(R.id.emptyView))
    }

    @Test
    fun receivedReminderIsStoredNotifiedAndListedWithItsCountdown() {
        val activity = launchOnboarded()
        val reminder = receive("需要确认迁移方案")
        // The delivery is reported: the server gives it back in this device's sync.
        val synced = call("GET", "/api/v1/devices/${app.preferences.deviceId}/sync", null).getJSONArray("pending").getJSONObject(0)
        assertEquals(reminder.firstDeliveredAt, synced.getString("first_delivered_at"))
        assertTrue(notificationTitles().contains("等待回答 · demo"))
        host.awaitUntil { activity.rows() == listOf("需要确认迁移方案 | 距首次强提醒 · 30:00 | 已知晓") }
        host.advance(Duration.ofSeconds(61))
        // The screen ticks once a second, so 61 s later it shows 28:59, or 29:00 when its tick runs a
        // moment before the reminder's anchor.
        assertTrue(activity.rows().single().matches(Regex("需要确认迁移方案 \\| 距首次强提醒 · (28:59|29:00) \\| 已知晓")))
        // Tapping the notification opens the pending tab, even from the history tab.
        activity.findViewById<TextView>(R.id.historyTab).performClick()
        notification("等待回答 · demo").contentIntent.send()
        host.pump()
        val opened = host.awaitActivity(MainActivity::class.java)
        assertTrue(opened.findViewById<com.google.android.material.button.MaterialButton>(R.id.pendingTab).isChecked)
        assertEquals(1, opened.rows().size)
    }

    @Test
    fun syncOnConnectTakesTheServersRemindersAndRemovesOnesItNoLongerHas() {
        val kept = raise("服务器上的提醒")
        app.database.upsertFromServer(
            org.json.JSONObject().put("id", "gone").put("status", "pending").put("project_name", "old")
                .put("server_received_time", "2026-01-01T00:00:00Z")
        )
        launchOnboarded()
        host.awaitUntil { app.database.getById(kept)?.firstDeliveredAt != null && app.database.getById("gone") == null }
        assertEquals(listOf(kept), app.database.pending().map { it.id })
    }

    @Test
    fun unansweredReminderRingsRetriesAndFinishesAfterFiveRings() {
        launchOnboarded()
        val id = receive("等你确认").id
        host.advance(Duration.ofMinutes(30))
        val alert = host.awaitActivity(StrongAlertActivity::class.java)
        assertEquals("等你确认", alert.findViewById<TextView>(R.id.primarySummary).text.toString())
        assertEquals("02:00", alert.findViewById<TextView>(R.id.countdown).text.toString())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertTrue(notificationTitles().contains("Agent需要你处理"))
        for (ring in 1..5) {
            assertEquals(ring, app.database.getById(id)!!.attemptCount)
            assertTrue(host.service(strongService) != null)
            host.advance(Duration.ofMillis(ReminderDatabase.STRONG_RING_MS))
            assertTrue(host.service(strongService) == null)
            if (ring < 5) {
                assertEquals("retry", app.database.getById(id)!!.timerKind)
                host.advance(Duration.ofMillis(ReminderScheduler.RETRY_MS))
            }
        }
        val finished = app.database.getById(id)!!
        assertEquals(ReminderTimerPhase.FINISHED, app.scheduler.timerSnapshot(finished)!!.phase)
        host.advance(Duration.ofHours(1))
        assertEquals(5, app.database.getById(id)!!.attemptCount)
    }

    @Test
    fun acknowledgingFromTheListStoresItCancelsAlertsAndUploads() {
        val activity = launchOnboarded()
        val id = receive("点已知晓").id
        activity.tapRowAction()
        host.pump()
        assertEquals("acknowledged", app.database.getById(id)!!.status)
        assertFalse(notificationTitles().any { "demo" in it })
        host.awaitUntil { onServer(id)!!.getString("status") == "acknowledged" }
        assertEquals(app.preferences.deviceName, onServer(id)!!.getString("acknowledged_device_name"))
        host.awaitUntil { app.database.getById(id)!!.let { !it.localAckPending && it.acknowledgedDeviceName != null } }
    }

    @Test
    fun closingTheStrongAlertStopsTheRingAndKeepsTheReminderPending() {
        launchOnboarded()
        val id = receive("关掉响铃").id
        host.advance(Duration.ofMinutes(30))
        val alert = host.awaitActivity(StrongAlertActivity::class.java)
        alert.findViewById<TextView>(R.id.closeButton).performClick()
        host.pump()
        assertTrue(alert.isFinishing)
        assertTrue(host.service(strongService) == null)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        val reminder = app.database.getById(id)!!
        assertEquals("pending", reminder.status)
        assertEquals(ReminderTimerPhase.DISMISSED, app.scheduler.timerSnapshot(reminder)!!.phase)
        host.advance(Duration.ofMinutes(30))
        assertEquals(1, app.database.getById(id)!!.attemptCount)
    }

    @Test
    fun historyListsAcknowledgedRemindersAndDeletesThemOnTheServer() {
        val activity = launchOnboarded()
        val id = receive("看历史").id
        activity.findViewById<TextView>(R.id.ackAllButton).performClick()
        host.awaitUntil { app.database.getById(id)?.acknowledgedDeviceName != null }
        activity.findViewById<TextView>(R.id.historyTab).performClick()
        host.pump()
        val row = activity.rows().single()
        assertTrue(row, row.startsWith("看历史 | ${app.preferences.deviceName} 已知晓 · ") && row.endsWith("| 删除历史"))
        activity.tapRowAction()
        host.awaitUntil { app.database.getById(id) == null && onServer(id) == null }
        host.awaitUntil { activity.findViewById<android.view.View>(R.id.emptyState).visibility == android.view.View.VISIBLE }
        assertEquals("暂无历史提醒", activity.text(R.id.emptyView))
    }

    @Test
    fun settingsSaveTheNameAndEscalationAndRenameTheDeviceOnTheServer() {
        val main = launchOnboarded()
        main.findViewById<TextView>(R.id.settingsButton).performClick()
        host.pump()
        val settings = host.awaitActivity(SettingsActivity::class.java)
        settings.findViewById<TextInputEditText>(R.id.deviceNameInput).setText("工位手机")
        settings.findViewById<TextInputEditText>(R.id.escalationInput).setText("5")
        settings.findViewById<TextView>(R.id.saveButton).performClick()
        host.pump()
        assertTrue(settings.isFinishing)
        assertEquals("工位手机", app.preferences.deviceName)
        assertEquals(5, app.preferences.escalationMinutes)
        val id = raise("改名后")
        host.awaitUntil { app.database.getById(id)?.timerKind == "initial" }
        assertEquals(5 * 60_000L, app.database.getById(id)!!.remainingMs)
        main.findViewById<TextView>(R.id.pendingTab).performClick()
        main.tapRowAction()
        host.awaitUntil { onServer(id)!!.optString("acknowledged_device_name") == "工位手机" }
    }

    @Test
    fun quietTimeFreezesAndSilencesEverythingAndItsEndResumesThroughASync() {
        launchOnboarded()
        val id = receive("免打扰").id
        host.advance(Duration.ofMinutes(10))
        val settings = host.launch(SettingsActivity::class.java).get()
        val left = app.scheduler.timerSnapshot(app.database.getById(id)!!)!!.remainingMs
        settings.findViewById<SwitchMaterial>(R.id.alwaysQuietSwitch).performClick()
        host.pump()
        assertTrue(host.service(reminderService) == null)
        assertTrue(notificationTitles().isEmpty())
        host.advance(Duration.ofHours(2))
        val frozen = app.scheduler.timerSnapshot(app.database.getById(id)!!)!!
        assertTrue(frozen.frozen)
        assertEquals(left, frozen.remainingMs)
        raise("免打扰期间")
        settings.findViewById<SwitchMaterial>(R.id.alwaysQuietSwitch).performClick()
        host.awaitUntil { !app.preferences.quietExitSyncPending && app.database.pending().size == 2 }
        // Running again since the sync, less the moments the host's frames took since.
        assertTrue(app.scheduler.timerSnapshot(app.database.getById(id)!!)!!.remainingMs in (left - 1_000L)..left)
        // Both are notified again once the sync has let alerts through.
        host.awaitUntil {
            host.advance(Duration.ofMillis(300))
            notificationTitles().count { "demo" in it } == 2
        }
        host.advance(Duration.ofMinutes(20))
        host.awaitActivity(StrongAlertActivity::class.java)
    }

    @Test
    fun permissionButtonShowsWhatIsMissingAndLeadsToItsSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = host.launch(MainActivity::class.java).get()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.pump()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val button = activity.findViewById<ImageView>(R.id.permissionButton)
        assertEquals(activity.getColor(R.color.permission_attention), button.imageTintList!!.defaultColor)
        button.performClick()
        val dialog = latestDialog()
        assertEquals(1, dialog.listView.adapter.count)
        assertEquals("通知", dialog.listView.adapter.getItem(0))
        shadowOf(dialog.listView).performItemClick(0)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        host.grantNotifications(activity)
        assertTrue(app.preferences.onboardingShown)
        assertEquals(activity.getColor(R.color.white), button.imageTintList!!.defaultColor)
    }

    @Test
    fun disabledDeviceShowsItAndStopsWithoutReconnecting() {
        val activity = launchOnboarded()
        call("POST", "/api/v1/devices/${app.preferences.deviceId}/disable", null)
        host.awaitUntil { activity.text(R.id.connectionStatus) == "此设备已被管理员停用" && host.service(reminderService) == null }
        host.advance(Duration.ofMinutes(5))
        assertEquals("此设备已被管理员停用", activity.text(R.id.connectionStatus))
    }
}
