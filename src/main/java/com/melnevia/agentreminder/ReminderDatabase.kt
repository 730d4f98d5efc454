package com.melnevia.agentreminder

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * The local store of reminders: the server's fields as the server last sent them, and this
 * device's own timer, strong-alert and acknowledgement state beside them.
 */
class ReminderDatabase(context: Context) : SQLiteOpenHelper(context, "reminders.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE reminders (
                id TEXT PRIMARY KEY,
                external_id TEXT NOT NULL,
                project_name TEXT NOT NULL,
                reminder_type TEXT NOT NULL,
                agent_time TEXT NOT NULL,
                server_received_time TEXT NOT NULL,
                summary TEXT NOT NULL,
                status TEXT NOT NULL,
                acknowledged_at TEXT,
                acknowledged_device_name TEXT,
                first_delivered_at TEXT,
                timer_kind TEXT,
                remaining_ms INTEGER NOT NULL DEFAULT 0,
                timer_anchor_ms INTEGER NOT NULL DEFAULT 0,
                attempt_count INTEGER NOT NULL DEFAULT 0,
                strong_active INTEGER NOT NULL DEFAULT 0,
                strong_dismissed INTEGER NOT NULL DEFAULT 0,
                local_ack_pending INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun getById(id: String): Reminder? = query("id = ?", id).firstOrNull()

    fun pending(): List<Reminder> = query("status = 'pending'")

    /** Pending reminders with a timer for the scheduler to arm; a dismissed one has none. */
    fun scheduled(): List<Reminder> =
        query("status = 'pending' AND timer_kind IS NOT NULL AND strong_dismissed = 0")

    /** Reminders whose strong alert rings now. */
    fun activeStrong(): List<Reminder> =
        query("status = 'pending' AND strong_active = 1 AND strong_dismissed = 0")

    /** Acknowledged here and not yet uploaded. */
    fun pendingUploads(): List<Reminder> = query("local_ack_pending = 1")

    /** Acknowledged reminders, newest acknowledgement first. */
    fun history(): List<Reminder> = query("status = 'acknowledged'").sortedByDescending { it.acknowledgedAt }

    /** Reminders that reached the server before serverTime. */
    fun receivedBefore(serverTime: String): List<Reminder> {
        val limit = parseTime(serverTime) ?: return emptyList()
        return query(null).filter { reminder -> parseTime(reminder.serverReceivedTime)?.let { it < limit } == true }
    }

    /**
     * Stores a reminder object from the server and returns it as stored. The server's fields are
     * taken; this device's timer and strong-alert state is kept, except that a reminder the server
     * reports acknowledged has them ended. An acknowledgement made here and not yet uploaded stays.
     */
    @Synchronized
    fun upsertFromServer(json: JSONObject): Reminder {
        val id = json.getString("id")
        val local = getById(id)
        val keepLocalAck = local?.localAckPending == true && json.getString("status") == "pending"
        val values = ContentValues().apply {
            put("id", id)
            put("external_id", json.optString("external_id"))
            put("project_name", json.optString("project_name"))
            put("reminder_type", json.optString("reminder_type"))
            put("agent_time", json.optString("agent_time"))
            put("server_received_time", json.optString("server_received_time"))
            put("summary", json.optString("summary"))
            put("status", if (keepLocalAck) "acknowledged" else json.getString("status"))
            put("acknowledged_at", if (keepLocalAck) local?.acknowledgedAt else json.optStringOrNull("acknowledged_at"))
            put(
                "acknowledged_device_name",
                if (keepLocalAck) local?.acknowledgedDeviceName else json.optStringOrNull("acknowledged_device_name"),
            )
            put("first_delivered_at", json.optStringOrNull("first_delivered_at") ?: local?.firstDeliveredAt)
            put("timer_kind", local?.timerKind)
            put("remaining_ms", local?.remainingMs ?: 0L)
            put("timer_anchor_ms", local?.timerAnchorMs ?: 0L)
            put("attempt_count", local?.attemptCount ?: 0)
            put("strong_active", local?.strongActive == true)
            put("strong_dismissed", local?.strongDismissed == true)
            put("local_ack_pending", local?.localAckPending == true)
            if (json.getString("status") == "acknowledged") endTimers()
        }
        writableDatabase.insertWithOnConflict("reminders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return getById(id)!!
    }

    /**
     * Records the first delivery to this device and, when the server says to notify, starts the
     * timer: the countdown of escalationWindowMs, or while frozen the notify timer that the
     * scheduler turns into the countdown later. Returns the reminder only when it changed.
     */
    @Synchronized
    fun markDelivered(
        id: String,
        firstDeliveredTime: String,
        shouldNotify: Boolean,
        escalationWindowMs: Long,
        frozen: Boolean,
    ): Reminder? {
        val reminder = getById(id)?.takeIf { it.status == "pending" } ?: return null
        val values = ContentValues()
        if (reminder.firstDeliveredAt == null) values.put("first_delivered_at", firstDeliveredTime)
        val timerStarted = reminder.timerKind != null || reminder.attemptCount > 0 || reminder.strongDismissed
        if (shouldNotify && !timerStarted) {
            if (frozen) values.timer("notify", 0L, 0L)
            else values.timer("initial", escalationWindowMs, System.currentTimeMillis())
        }
        if (values.size() == 0) return null
        return update(id, values)
    }

    fun updateTimer(id: String, timerKind: String?, remainingMs: Long, anchorMs: Long) {
        update(id, ContentValues().apply { timer(timerKind, remainingMs, anchorMs) })
    }

    fun startInitialCountdown(id: String, windowMs: Long): Reminder? =
        updatePending(id, ContentValues().apply { timer("initial", windowMs, System.currentTimeMillis()) })

    /** A ring starts: it counts as an attempt when countAttempt is set. */
    @Synchronized
    fun activateStrong(id: String, countAttempt: Boolean): Reminder? {
        val reminder = getById(id)?.takeIf { it.status == "pending" } ?: return null
        return update(id, ContentValues().apply {
            timer("ring", STRONG_RING_MS, System.currentTimeMillis())
            put("strong_active", true)
            put("attempt_count", reminder.attemptCount + if (countAttempt) 1 else 0)
        })
    }

    fun scheduleRetry(id: String, delayMs: Long): Reminder? = updatePending(id, ContentValues().apply {
        timer("retry", delayMs, System.currentTimeMillis())
        put("strong_active", false)
    })

    /** Quiet time holds a ring with what is left of it; resumeStrongRing goes on from there. */
    fun pauseRingForQuiet(id: String, remainingMs: Long): Reminder? = updatePending(id, ContentValues().apply {
        timer("ring_paused", remainingMs.coerceAtLeast(0L), 0L)
        put("strong_active", false)
    })

    @Synchronized
    fun resumeStrongRing(id: String): Reminder? {
        val reminder = getById(id)?.takeIf { it.status == "pending" && it.timerKind == "ring_paused" } ?: return null
        return update(id, ContentValues().apply {
            timer("ring", reminder.remainingMs, System.currentTimeMillis())
            put("strong_active", true)
        })
    }

    fun finishStrongWithoutRetry(id: String): Reminder? = updatePending(id, ContentValues().apply { endTimers() })

    /** The ring stops for good; the reminders stay pending. */
    fun dismissStrong(ids: Collection<String>) {
        ids.forEach { id ->
            updatePending(id, ContentValues().apply {
                endTimers()
                put("strong_dismissed", true)
            })
        }
    }

    fun markAcknowledgedLocal(id: String, uploadPending: Boolean) {
        update(id, ContentValues().apply {
            endTimers()
            put("status", "acknowledged")
            put("acknowledged_at", Instant.ofEpochMilli(System.currentTimeMillis()).toString())
            putNull("acknowledged_device_name")
            put("local_ack_pending", uploadPending)
        })
    }

    fun markAckUploaded(id: String) {
        update(id, ContentValues().apply { put("local_ack_pending", false) })
    }

    fun deleteLocal(id: String) {
        writableDatabase.delete("reminders", "id = ?", arrayOf(id))
    }

    fun deleteMissingFromServer(id: String) = deleteLocal(id)

    private fun ContentValues.timer(kind: String?, remainingMs: Long, anchorMs: Long) {
        put("timer_kind", kind)
        put("remaining_ms", remainingMs)
        put("timer_anchor_ms", anchorMs)
    }

    private fun ContentValues.endTimers() {
        timer(null, 0L, 0L)
        put("strong_active", false)
    }

    private fun updatePending(id: String, values: ContentValues): Reminder? {
        val changed = writableDatabase.update("reminders", values, "id = ? AND status = 'pending'", arrayOf(id))
        return if (changed == 0) null else getById(id)
    }

    private fun update(id: String, values: ContentValues): Reminder? {
        writableDatabase.update("reminders", values, "id = ?", arrayOf(id))
        return getById(id)
    }

    private fun query(selection: String?, vararg args: String): List<Reminder> =
        readableDatabase.query("reminders", null, selection, args, null, null, "server_received_time, id").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.toReminder()) }
        }

    private fun Cursor.toReminder(): Reminder {
        fun text(name: String) = getString(getColumnIndexOrThrow(name))
        fun long(name: String) = getLong(getColumnIndexOrThrow(name))
        return Reminder(
            id = text("id"),
            externalId = text("external_id"),
            projectName = text("project_name"),
            reminderType = text("reminder_type"),
            agentTime = text("agent_time"),
            serverReceivedTime = text("server_received_time"),
            summary = text("summary"),
            status = text("status"),
            acknowledgedAt = text("acknowledged_at"),
            acknowledgedDeviceName = text("acknowledged_device_name"),
            firstDeliveredAt = text("first_delivered_at"),
            timerKind = text("timer_kind"),
            remainingMs = long("remaining_ms"),
            timerAnchorMs = long("timer_anchor_ms"),
            attemptCount = long("attempt_count").toInt(),
            strongActive = long("strong_active") != 0L,
            strongDismissed = long("strong_dismissed") != 0L,
            localAckPending = long("local_ack_pending") != 0L,
        )
    }

    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

    private fun parseTime(value: String): Instant? = runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()

    companion object {
        /** How long one strong-alert ring lasts before it times out. */
        const val STRONG_RING_MS = 2L * 60L * 1_000L
    }
}
