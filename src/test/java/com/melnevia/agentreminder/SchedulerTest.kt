/*
 * Drives ReminderScheduler and the stored quiet settings through AppTestSupport's host, whose
 * clock can be advanced so that scheduled alarms fire. Setup forces the default zone to UTC and
 * grants the notification permission, and the previous zone is put back after each test. store()
 * inserts a pending error reminder from server-shaped JSON, and timer() reads it again after each
 * scheduler step. The tests follow a reminder through the notify phase, the initial countdown,
 * ringing, pausing in quiet time, retries and finishing.
 */
package com.melnevia.agentreminder

import android.Manifest
import java.time.Duration
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scheduler's timer walk and the stored quiet settings it reads, on the host's clock (UTC). */
@RunWith(RobolectricTestRunner::class)
class SchedulerTest : AppTestSupport() {
    /**
     * Captured when the instance is built, before utc() runs, so that restoreZone() can put the
     * host's zone back.
     */
    private val zone = TimeZone.getDefault()
    private val strongService = StrongAlertService::class.java.name

    @Before
    fun utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Granted so that posting notifications succeeds, which the notification-title checks
        // below depend on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun store(id: String): Reminder = app.database.upsertFromServer(
        JSONObject().put("id", id).put("status", "pending").put("project_name", "demo").put("reminder_type", "error")
            .put("summary", id).put("server_received_time", "2026-12-16T10:00:00Z")
    )

    /**
     * The !! makes a missing reminder fail the test at once.
     */
    private fun timer(id: String) = app.database.getById(id)!!

    @Test
    fun timerSnapshotPhasesFollowTheStoredTimer() {
        val base = store("r")
        host.advance(Duration.ofHours(1))
        val now = host.now
        fun phase(reminder: Reminder) = app.scheduler.timerSnapshot(reminder, now)!!.phase
        // An hour in, a reminder with no timer and no attempts still reads as preparing.
        assertEquals(ReminderTimerPhase.PREPARING, phase(base))
        // With no timer kind but attempts already made, the phase is FINISHED.
        assertEquals(ReminderTimerPhase.FINISHED, phase(base.copy(attemptCount = 2)))
        // Dismissed wins over the timer kind.
        assertEquals(ReminderTimerPhase.DISMISSED, phase(base.copy(timerKind = "retry", strongDismissed = true)))
        // 60,000 ms stored and anchored 15,000 ms ago leaves 45,000 ms, and the snapshot is not
        // frozen.
        val running = app.scheduler.timerSnapshot(base.copy(timerKind = "initial", remainingMs = 60_000, timerAnchorMs = now - 15_000), now)!!
        assertEquals(ReminderTimerSnapshot(ReminderTimerPhase.INITIAL, 45_000, false), running)
        // A paused ring counts no time since its anchor, so the full 30,000 ms remains and the
        // snapshot is frozen.
        val paused = app.scheduler.timerSnapshot(base.copy(timerKind = "ring_paused", remainingMs = 30_000, timerAnchorMs = now - 15_000), now)
        assertEquals(ReminderTimerSnapshot(ReminderTimerPhase.RING_PAUSED, 30_000, true), paused)
        // While the quiet-exit sync is pending, no time elapses and the snapshot is frozen.
        app.preferences.quietExitSyncPending = true
        val barrier = app.scheduler.timerSnapshot(base.copy(timerKind = "retry", remainingMs = 60_000, timerAnchorMs = now - 15_000), now)
        assertEquals(ReminderTimerSnapshot(ReminderTimerPhase.RETRY, 60_000, true), barrier)
        // An acknowledged reminder has no snapshot.
        assertNull(app.scheduler.timerSnapshot(base.copy(status = "acknowledged"), now))
    }

    @Test
    fun anEarlyAlarmReArmsWhatIsLeftAndTheDueOneStartsTheRing() {
        store("r")
        app.database.startInitialCountdown("r", 60_000)
        app.scheduler.schedule(timer("r"))
        host.advance(Duration.ofSeconds(20))
        // The alarm is handled 20 s into a 60 s countdown, so 40,000 ms are re-armed instead of
        // starting the ring.
        app.scheduler.handleAlarm("r")
        assertEquals("initial", timer("r").timerKind)
        assertEquals(40_000L, timer("r").remainingMs)
        // The re-armed alarm fires at the 60 s mark, starting the ring as attempt 1 and bringing
        // up StrongAlertService.
        host.advance(Duration.ofSeconds(40))
        assertEquals("ring", timer("r").timerKind)
        assertEquals(1, timer("r").attemptCount)
        assertTrue(timer("r").strongActive)
        assertTrue(host.service(strongService) != null)
    }

    @Test
    fun aNotifyTimerBecomesTheCountdownWithItsNotification() {
        store("r")
        // The reminder's initial countdown takes its length from this setting: 7 × 60,000 =
        // 420,000 ms.
        app.preferences.escalationMinutes = 7
        // Delivery while frozen gives a notify timer, and a second delivery is refused with null.
        assertEquals("notify", app.database.markDelivered("r", "2026-12-16T10:00:01Z", true, 60_000, frozen = true)!!.timerKind)
        assertNull(app.database.markDelivered("r", "2026-12-16T10:00:01Z", true, 60_000, frozen = false))
        app.scheduler.schedule(timer("r"))
        // One second is enough for the notify alarm to fire, turning it into the initial countdown
        // and posting a notification titled by type and project.
        host.advance(Duration.ofSeconds(1))
        assertEquals("initial", timer("r").timerKind)
        assertEquals(7 * 60_000L, timer("r").remainingMs)
        assertTrue(notificationTitles().contains("运行异常 · demo"))
    }

    @Test
    fun ringsRetryUntilTheFifthAttemptThenFinish() {
        store("r")
        // A retry timer with nothing left, and four activations that bring the count to four
        // attempts.
        app.database.updateTimer("r", "retry", 0, host.now)
        repeat(4) { app.database.activateStrong("r", true) }
        // A timeout at attempt four schedules another retry of RETRY_MS.
        app.scheduler.onStrongTimeout(listOf("r"))
        assertEquals("retry", timer("r").timerKind)
        assertEquals(ReminderScheduler.RETRY_MS, timer("r").remainingMs)
        app.database.activateStrong("r", true)
        // Once the fifth attempt times out, the reminder reads as finished.
        app.scheduler.onStrongTimeout(listOf("r"))
        assertEquals(ReminderTimerPhase.FINISHED, app.scheduler.timerSnapshot(timer("r"))!!.phase)
        // A retry that expires at the limit finishes without ringing again.
        app.database.updateTimer("r", "retry", 0, host.now)
        // A retry that expires at five attempts does not ring again: the count stays 5, strong is
        // off and the timer is cleared.
        app.scheduler.handleAlarm("r")
        assertEquals(5, timer("r").attemptCount)
        assertFalse(timer("r").strongActive)
        assertNull(timer("r").timerKind)
    }

    @Test
    fun quietTimePausesARingAndItsEndResumesItAfterOneSync() {
        launchOnboarded()
        // The host's clock starts at 00:00; quiet time runs from 00:10 to 00:20, the ring starts at 00:09.
        app.preferences.quietRanges = listOf(QuietRange(10, 20))
        app.preferences.escalationMinutes = 9
        val id = receive("r").id
        host.advance(Duration.ofMinutes(9))
        assertTrue(host.service(strongService) != null)
        // The ring's alarm is held to the start of quiet time, where the ring pauses with what is left.
        val left = ReminderDatabase.STRONG_RING_MS - (10 * 60_000L - timer(id).timerAnchorMs)
        host.advance(Duration.ofMinutes(1))
        assertEquals("ring_paused", timer(id).timerKind)
        assertEquals(left, timer(id).remainingMs)
        assertTrue(host.service(strongService) == null)
        // Pausing sets the quiet-exit sync flag, which holds timers until a sync after quiet time
        // succeeds.
        assertTrue(app.preferences.quietExitSyncPending)
        // This advance crosses 00:20, the end of quiet time.
        host.advance(Duration.ofMinutes(10))
        // The ring comes back only after the sync: its alarm is set then, a moment ahead.
        host.awaitUntil { !app.preferences.quietExitSyncPending }
        // The clock moves in 100 ms steps until the resume alarm, set after the sync, fires.
        host.awaitUntil {
            host.advance(Duration.ofMillis(100))
            timer(id).timerKind == "ring"
        }
        // The ring resumes with exactly what was left when it paused, so no time is lost during
        // quiet time.
        assertEquals(left, timer(id).remainingMs)
        assertTrue(host.service(strongService) != null)
    }

    @Test
    fun storedQuietRangesKeepTheValidOnesInOrder() {
        // Ranges come back in the order they were written, wrapping ones included.
        app.preferences.quietRanges = listOf(QuietRange(1380, 480), QuietRange(720, 780))
        assertEquals(listOf(QuietRange(1380, 480), QuietRange(720, 780)), app.preferences.quietRanges)
        // Raw text written straight into the preference: entries with equal ends, a non-number, or
        // an end past the day are dropped, and the rest keep their order.
        app.getSharedPreferences("agent_reminder", 0).edit().putString("quiet_ranges", "1380-480;5-5;x-9;720-1500;60-90").commit()
        assertEquals(listOf(QuietRange(1380, 480), QuietRange(60, 90)), app.preferences.quietRanges)
        // The host's clock at 00:00 falls inside 23:00 to 08:00, so the settings report quiet.
        assertTrue(app.preferences.isQuiet(host.now))
    }
}
