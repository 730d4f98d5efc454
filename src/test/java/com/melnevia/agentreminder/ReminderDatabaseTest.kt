/*
 * Exercises ReminderDatabase through the application's instance, checking how records from the
 * server merge with state kept only on the device. fromServer() builds server-shaped JSON and
 * passes it to upsertFromServer, setting a device name only for acknowledged records. The tests
 * then apply local changes such as strong activation, local acknowledgement, delivery and
 * dismissal. They read the results back through getById and the list queries to see which side
 * wins.
 */
package com.melnevia.agentreminder

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the store merges the server's reminders with this device's own state. */
@RunWith(RobolectricTestRunner::class)
class ReminderDatabaseTest {
    /**
     * Taken from the application rather than built here, so the tests act on the same store the
     * app uses.
     */
    private val database = (RuntimeEnvironment.getApplication() as ReminderApplication).database

    private fun fromServer(id: String, status: String = "pending", received: String = "2026-12-16T10:00:00Z", summary: String = "s") =
        database.upsertFromServer(
            JSONObject().put("id", id).put("status", status).put("summary", summary).put("server_received_time", received)
                .put("acknowledged_device_name", if (status == "acknowledged") "另一台手机" else JSONObject.NULL)
        )

    @Test
    fun serverUpdatesKeepTheLocalTimerUntilTheServerReportsAnAcknowledgement() {
        fromServer("r")
        // After activation the record holds a ring timer, strongActive and one attempt, and the
        // next pending copy from the server must not erase them.
        database.activateStrong("r", true)
        val updated = fromServer("r", summary = "changed")
        assertEquals("changed", updated.summary)
        assertEquals("ring", updated.timerKind)
        assertTrue(updated.strongActive)
        assertEquals(1, updated.attemptCount)
        // An acknowledged copy clears the timer and the strong state and takes the server's device
        // name.
        val acknowledged = fromServer("r", status = "acknowledged")
        assertNull(acknowledged.timerKind)
        assertFalse(acknowledged.strongActive)
        assertEquals("另一台手机", acknowledged.acknowledgedDeviceName)
        assertTrue(database.activeStrong().isEmpty())
    }

    @Test
    fun anAcknowledgementNotYetUploadedOutlivesAPendingCopyFromTheServer() {
        fromServer("r")
        // The acknowledgement is not yet uploaded, so a pending copy from the server must not undo
        // it.
        database.markAcknowledgedLocal("r", true)
        val synced = fromServer("r")
        assertEquals("acknowledged", synced.status)
        assertNull(synced.acknowledgedDeviceName)
        assertEquals(listOf("r"), database.pendingUploads().map { it.id })
        // Once the acknowledgement is marked uploaded, it no longer shields the record, and the
        // server's pending status wins again.
        database.markAckUploaded("r")
        assertEquals("pending", fromServer("r").status)
    }

    @Test
    fun deliveryIsRecordedOnceAndStartsOnlyOneTimer() {
        fromServer("r")
        // The first delivery starts an initial timer with the 60,000 ms given.
        val first = database.markDelivered("r", "2026-12-16T10:00:02Z", true, 60_000, false)!!
        assertEquals("initial", first.timerKind)
        assertEquals(60_000L, first.remainingMs)
        // A second delivery returns null and leaves the first delivery time in place.
        assertNull(database.markDelivered("r", "2026-12-16T10:05:00Z", true, 90_000, false))
        assertEquals("2026-12-16T10:00:02Z", database.getById("r")!!.firstDeliveredAt)
        fromServer("quiet")
        // With the third argument false, delivery leaves the reminder without a timer.
        assertNull(database.markDelivered("quiet", "2026-12-16T10:00:02Z", false, 60_000, false)!!.timerKind)
        // Dismissal removes the reminder from the scheduled list but keeps the record with its
        // dismissed flag.
        database.dismissStrong(listOf("r"))
        assertTrue(database.scheduled().isEmpty())
        assertTrue(database.getById("r")!!.strongDismissed)
    }

    @Test
    fun onlyRemindersReceivedBeforeTheSnapshotAreCandidatesForRemoval() {
        // Times are compared as instants: 17:59+08:00 is 09:59Z, before the 10:00Z cutoff, while
        // 10:00:00.001Z falls after it.
        fromServer("old", received = "2026-12-16T09:59:59.999Z")
        fromServer("offset", received = "2026-12-16T17:59:00+08:00")
        fromServer("new", received = "2026-12-16T10:00:00.001Z")
        // An empty received time is never a candidate, and an unparseable cutoff yields no
        // candidates at all.
        fromServer("unreadable", received = "")
        assertEquals(setOf("old", "offset"), database.receivedBefore("2026-12-16T10:00:00Z").map { it.id }.toSet())
        assertTrue(database.receivedBefore("not a time").isEmpty())
    }
}
