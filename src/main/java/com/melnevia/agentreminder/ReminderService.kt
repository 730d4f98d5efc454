/*
 * Keeps this device connected to the reminder server and mirrors the server's reminders into the
 * local database. The path is connect, which registers the device; then openSocket, which opens a
 * WebSocket; then onOpen, which calls requestSync to fetch a full snapshot of pending and history
 * reminders. Realtime messages that arrive while a sync is in flight are queued and replayed only
 * after the snapshot is applied. All connection state is guarded by syncGate, and generation
 * counters let late registration, socket and sync callbacks tell that they are stale and ignore
 * themselves. Local acknowledgements are written first and uploaded separately, with retries.
 */
package com.melnevia.agentreminder

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class ReminderService : Service() {
    companion object {
        private const val TAG = "ReminderService"
        /**
         * Delay before a failed acknowledgement upload is tried again; each failure posts exactly
         * one new attempt for that id.
         */
        private const val ACK_RETRY_DELAY_MS = 10_000L
        private const val SYNC_RETRY_MS = 5_000L
        const val ACTION_SYNC = "com.melnevia.agentreminder.SYNC"
        const val ACTION_ACK_ALL_PENDING = "com.melnevia.agentreminder.ACK_ALL_PENDING"
        const val ACTION_ACK_IDS = "com.melnevia.agentreminder.ACK_IDS"
        const val ACTION_DELETE = "com.melnevia.agentreminder.DELETE"
        const val ACTION_CONNECTION_CHANGED = "com.melnevia.agentreminder.CONNECTION_CHANGED"
        const val EXTRA_STATUS = "connection_status"
        const val EXTRA_REMINDER_ID = "reminder_id"
        const val EXTRA_IDS = "reminder_ids"

        /**
         * Last status text shown to the user, readable by other components through the companion;
         * it is written only by updateConnectionStatus, which may run on network callback threads,
         * hence Volatile.
         */
        @Volatile var currentConnectionStatus: String = "正在连接服务器…"
            private set
    }

    private lateinit var app: ReminderApplication
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the WebSocket only after openSocket has confirmed that its generation is still
     * current; it is null while registering, between reconnects, and after invalidation or
     * destruction.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * True from the claim in connect until onOpen, a failed or abandoned registration, or
     * invalidation; together with socket it keeps a second connection attempt from starting.
     */
    @Volatile private var connecting = false
    @Volatile private var destroyed = false
    private val syncGate = Any()
    /**
     * Incremented for every new socket, every invalidation and on destroy; socket callbacks
     * capture the value current when they were created and compare it here to detect that they are
     * stale.
     */
    private var connectionGeneration = 0L
    /**
     * Numbers each registration attempt; activeRegistrationGeneration holds the one whose callback
     * may still proceed, and it is cleared once that attempt is consumed or abandoned.
     */
    private var registrationGeneration = 0L
    /**
     * The connection generation whose sync is in flight, or null; at most one sync runs at a time,
     * and live events are queued while it is set.
     */
    private var syncingGeneration: Long? = null
    /**
     * Set only in onOpen; requestSync and event handling act only when it equals
     * connectionGeneration, meaning the current socket has actually opened.
     */
    private var openConnectionGeneration: Long? = null
    private var activeRegistrationGeneration: Long? = null
    /**
     * FIFO queue guarded by syncGate; it is cleared whenever the connection generation changes, so
     * queued events never outlive their socket.
     */
    private val deferredEvents = ArrayDeque<RealtimeEvent>()
    /** A realtime event queued while a sync of its connection is in flight. */
    private data class RealtimeEvent(val generation: Long, val payload: JSONObject)
    /**
     * Ids whose acknowledgement upload has not yet returned, guarded by the set's own monitor;
     * Set.add returning false stops a duplicate concurrent upload for the same id.
     */
    private val acknowledgementUploadsInFlight = mutableSetOf<String>()
    /**
     * Reconnect backoff: reset to 5 s when a socket opens, then doubled after each scheduled
     * reconnect with a cap of 60 s, giving 5, 10, 20, 40, 60, 60 s.
     */
    private var reconnectDelayMs = 5_000L
    /**
     * A single Runnable instance, so removeCallbacks in scheduleReconnect can replace a pending
     * reconnect rather than stacking several.
     */
    private val reconnectRunnable = Runnable { connect() }
    // Retries a failed sync; cancelled as soon as a sync succeeds.
    private val syncRetry = Runnable { requestSync() }

    override fun onCreate() {
        super.onCreate()
        app = reminderApp
        // In quiet mode the service does not start in the foreground or connect.
        if (app.preferences.isQuiet()) return
        // If runIfNotQuiet reports that it did not run the block, the service never enters the
        // foreground and stops instead of connecting.
        if (!app.notifier.runIfNotQuiet {
                startForeground(ReminderNotifier.SERVICE_NOTIFICATION_ID, app.notifier.serviceNotification("正在连接服务器…"))
            }) {
            stopSelf()
            return
        }
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val quiet = app.preferences.isQuiet()
        // A sticky restart delivers a null intent; in quiet mode it must not reconnect.
        if (quiet && (intent?.action == null || intent.action == ACTION_SYNC)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Acknowledge actions resolve their ids from the database when the intent arrives, so
        // ACK_ACTIVE covers exactly the strong reminders active at that moment.
        when (intent?.action) {
            ACTION_SYNC -> requestSync()
            NotificationActionReceiver.ACTION_ACK_ACTIVE -> acknowledgeMany(app.database.activeStrong().map { it.id })
            ACTION_ACK_ALL_PENDING -> acknowledgeMany(app.database.pending().map { it.id })
            ACTION_ACK_IDS -> acknowledgeMany(intent?.getStringArrayListExtra(EXTRA_IDS).orEmpty())
            NotificationActionReceiver.ACTION_ACK_ONE -> intent?.getStringExtra(EXTRA_REMINDER_ID)?.let { acknowledge(it) }
            NotificationActionReceiver.ACTION_DISMISS_STRONG -> app.scheduler.dismissActive(
                app.database.activeStrong().map { it.id }
            )
            ACTION_DELETE -> intent?.getStringExtra(EXTRA_REMINDER_ID)?.let { deleteHistory(it) }
        }
        // In quiet mode the requested action still runs once; the service then stops and asks not
        // to be restarted.
        if (quiet) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Outside quiet mode, any start command also starts a connection when none is open or
        // pending.
        if (!connecting && socket == null) connect()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        destroyed = true
        // Removes the pending reconnect, sync retry and acknowledgement retries in one call, since
        // they are all posted to this handler.
        handler.removeCallbacksAndMessages(null)
        val oldSocket: WebSocket?
        // Invalidate under the same monitor that callbacks use for their validity checks.
        synchronized(syncGate) {
            // Any in-flight registration, connection or sync can no longer complete.
            registrationGeneration++
            activeRegistrationGeneration = null
            connectionGeneration++
            openConnectionGeneration = null
            syncingGeneration = null
            deferredEvents.clear()
            oldSocket = socket
            socket = null
            connecting = false
        }
        // The socket is closed outside the monitor; its callbacks carry an outdated generation and
        // are ignored.
        oldSocket?.close(1000, "service stopped")
        stopForeground(STOP_FOREGROUND_REMOVE)
        app.notifier.cancelService()
        super.onDestroy()
    }

    /**
     * The first check is a cheap early exit; the claim itself is repeated under syncGate so that
     * two callers cannot both set connecting.
     */
    private fun connect() {
        if (destroyed || app.preferences.isQuiet()) return
        val registration = synchronized(syncGate) {
            if (destroyed || connecting || socket != null || app.preferences.isQuiet()) {
                return
            }
            connecting = true
            registrationGeneration += 1
            activeRegistrationGeneration = registrationGeneration
            registrationGeneration
        }
        updateConnectionStatus("正在登记设备…")
        app.api.registerDevice { result ->
            // Quiet mode or destruction may have begun while registering; release the claim.
            if (destroyed || app.preferences.isQuiet()) {
                synchronized(syncGate) {
                    if (registration == activeRegistrationGeneration) {
                        activeRegistrationGeneration = null
                        connecting = false
                    }
                }
                return@registerDevice
            }
            // On success the registration number goes to openSocket, which checks again that this
            // attempt still owns the claim.
            result.onSuccess { openSocket(registration) }.onFailure {
                val current = synchronized(syncGate) {
                    if (registration == activeRegistrationGeneration) {
                        activeRegistrationGeneration = null
                        connecting = false
                        true
                    } else {
                        false
                    }
                }
                // A failure from a superseded registration neither changes the status nor
                // schedules a reconnect.
                if (!current) return@onFailure
                updateConnectionStatus("连接失败，稍后重试")
                scheduleReconnect()
            }
        }
    }

    /**
     * Opens the socket for a registration that still owns the claim, replacing and cancelling any
     * previous socket. connecting stays true until onOpen or invalidation.
     */
    private fun openSocket(registration: Long) {
        if (destroyed || app.preferences.isQuiet()) {
            // Registration may complete after quiet mode began or the service was destroyed.
            synchronized(syncGate) {
                if (registration == activeRegistrationGeneration) {
                    activeRegistrationGeneration = null
                    connecting = false
                }
            }
            return
        }
        val oldSocket: WebSocket?
        val generation = synchronized(syncGate) {
            // Reserve an epoch before opening so every callback can reject itself
            // without trusting socket identity after success/failure/close races.
            if (registration != activeRegistrationGeneration || destroyed || app.preferences.isQuiet()) {
                return
            }
            // Consuming the claim here means a second callback carrying the same registration
            // number fails the check above.
            activeRegistrationGeneration = null
            oldSocket = socket
            socket = null
            connectionGeneration += 1
            openConnectionGeneration = null
            syncingGeneration = null
            deferredEvents.clear()
            connectionGeneration
        }
        // The old socket is cancelled outside the lock; its callbacks carry the old generation, so
        // invalidateConnection ignores them.
        oldSocket?.cancel()
        val newSocket = app.api.openWebSocket(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (destroyed || app.preferences.isQuiet()) {
                    // Quiet mode or destruction began while the socket was opening.
                    webSocket.close(1000, "quiet mode")
                    return
                }
                val current = synchronized(syncGate) {
                    if (generation != connectionGeneration) {
                        false
                    } else {
                        // Marks this generation as open, which is what requestSync and
                        // deferOrHandleEvent check before they act.
                        openConnectionGeneration = generation
                        connecting = false
                        true
                    }
                }
                // A newer connection replaced this one while it was opening.
                if (!current) {
                    webSocket.close(1000, "stale connection")
                    return
                }
                reconnectDelayMs = 5_000
                updateConnectionStatus("已连接，等待Agent提醒")
                requestSync()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (destroyed || app.preferences.isQuiet()) return
                try {
                    // Text that is not a JSON object makes the constructor throw, which takes the
                    // invalidation path below.
                    deferOrHandleEvent(generation, JSONObject(text))
                } catch (error: Exception) {
                    // A message that cannot be handled drops the connection, which is
                    // then re-established and resynced.
                    Log.e(TAG, "无法处理实时消息", error)
                    invalidateConnection(generation, webSocket, error)
                }
            }

            // Failure and close both go through invalidateConnection, which does nothing for a
            // generation that has already been replaced.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                invalidateConnection(generation, webSocket, t)

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                invalidateConnection(generation, webSocket, null)
        })
        // If the service was destroyed or the generation rotated while openWebSocket was
        // returning, the new socket is closed rather than stored.
        synchronized(syncGate) {
            if (destroyed || generation != connectionGeneration) {
                newSocket.close(1000, "stale connection")
            } else {
                socket = newSocket
            }
        }
    }

    /**
     * Tears down the current connection and schedules a reconnect. Bumping both counters voids any
     * registration, open, sync or queued event of this connection; for example, a failure from
     * generation 3 that arrives after generation 4 exists returns without effect.
     */
    private fun invalidateConnection(generation: Long, webSocket: WebSocket, throwable: Throwable?) {
        // Only the current connection may invalidate; callbacks of stale sockets are ignored.
        val current = synchronized(syncGate) {
            if (generation != connectionGeneration) {
                false
            } else {
                registrationGeneration += 1
                activeRegistrationGeneration = null
                connectionGeneration += 1
                openConnectionGeneration = null
                syncingGeneration = null
                deferredEvents.clear()
                socket = null
                connecting = false
                true
            }
        }
        if (!current) return
        throwable?.let { Log.w(TAG, "实时连接断开", it) }
        // Cancelling is harmless if the socket is already closed, and it discards anything still
        // queued for sending.
        webSocket.cancel()
        if (!destroyed && !app.preferences.isQuiet()) {
            updateConnectionStatus("连接中断，正在重试")
            scheduleReconnect()
        }
    }

    /**
     * Example: the first call posts a reconnect at 5 s and raises the next delay to 10 s; a later
     * call removes any pending reconnect before posting again.
     */
    private fun scheduleReconnect() {
        if (destroyed || app.preferences.isQuiet()) return
        handler.removeCallbacks(reconnectRunnable)
        handler.postDelayed(reconnectRunnable, reconnectDelayMs)
        reconnectDelayMs = (reconnectDelayMs * 2L).coerceAtMost(60_000L)
    }

    /**
     * Starts a snapshot sync on the current open connection. With no open connection it starts
     * connecting if nothing is pending; a request made while another sync is in flight returns
     * without effect.
     */
    private fun requestSync() {
        if (destroyed || app.preferences.isQuiet()) return
        var shouldConnect = false
        val generation = synchronized(syncGate) {
            val openGeneration = openConnectionGeneration
            if (!isCurrentOpenConnection(openGeneration, connectionGeneration, openConnectionGeneration)) {
                shouldConnect = socket == null && !connecting
                null
            } else if (syncingGeneration != null) {
                null
            } else {
                // Claims the sync for this generation; the claim is released only by abandonSync,
                // failSync or completeSuccessfulSync.
                syncingGeneration = openGeneration
                openGeneration
            }
        }
        if (generation == null) {
            if (shouldConnect) connect()
            return
        }
        // Upload acknowledgements still pending before fetching the snapshot.
        uploadPendingAcknowledgements()
        app.api.sync { result ->
            if (destroyed || app.preferences.isQuiet()) {
                abandonSync(generation)
                return@sync
            }
            // A reconnect may have rotated the generation while the HTTPS response waited.
            if (!isSyncCurrent(generation)) return@sync
            try {
                // getOrThrow rethrows the network failure, so HTTP errors and parsing errors both
                // reach failSync.
                val payload = result.getOrThrow()
                handler.removeCallbacks(syncRetry)
                // A missing array counts as empty; if both are empty, every local reminder
                // received before server_time is removed by the reconciliation below.
                val pending = payload.optJSONArray("pending") ?: JSONArray()
                val history = payload.optJSONArray("history") ?: JSONArray()
                processSyncArray(pending)
                processSyncArray(history)
                // Local reminders the server no longer returns are removed.
                reconcileServerSnapshot(payload.getString("server_time"), reminderIds(pending) + reminderIds(history))
                completeSuccessfulSync(generation)
            } catch (error: Throwable) {
                failSync(generation, error)
            }
        }
    }

    /**
     * True only if the service is alive, this generation still owns the sync, and its socket is
     * the current, opened one.
     */
    private fun isSyncCurrent(generation: Long): Boolean = synchronized(syncGate) {
        !destroyed && syncingGeneration == generation &&
            isCurrentOpenConnection(generation, connectionGeneration, openConnectionGeneration)
    }

    /**
     * Releases the sync claim without a retry or a status change; used when quiet mode or
     * destruction overtook the response.
     */
    private fun abandonSync(generation: Long) = synchronized(syncGate) {
        if (syncingGeneration == generation) syncingGeneration = null
    }

    /**
     * Only the sync that still owns the claim on the current open connection may release it and
     * schedule a retry; failures of stale syncs are dropped silently.
     */
    private fun failSync(generation: Long, error: Throwable) {
        val current = synchronized(syncGate) {
            if (syncingGeneration != generation ||
                !isCurrentOpenConnection(generation, connectionGeneration, openConnectionGeneration)
            ) {
                false
            } else {
                syncingGeneration = null
                true
            }
        }
        if (!current || destroyed || app.preferences.isQuiet()) return
        Log.w(TAG, "同步失败", error)
        updateConnectionStatus("同步失败，正在重试")
        handler.removeCallbacks(syncRetry)
        // Failed syncs retry after SYNC_RETRY_MS (5 s); an earlier queued retry is
        // replaced.
        handler.postDelayed(syncRetry, SYNC_RETRY_MS)
    }

    /**
     * Finishes a sync by draining queued events in order, then releasing the claim.
     * syncingGeneration stays set until the queue is empty, so events that arrive during the drain
     * are queued behind the rest and not handled out of order.
     */
    private fun completeSuccessfulSync(generation: Long) {
        // The baseline must land before events that were queued while it was in
        // flight. Events from an older socket are discarded, not replayed.
        var evaluateExistingState = false
        // Each step only peeks at the head under the lock and handles it outside the lock; removal
        // checks the head by identity, because an invalidation may have cleared the queue
        // meanwhile.
        while (true) {
            val drained = synchronized(syncGate) {
                // Re-check inside every drain step.
                if (destroyed || app.preferences.isQuiet() || syncingGeneration != generation ||
                    !isCurrentOpenConnection(generation, connectionGeneration, openConnectionGeneration)
                ) {
                    if (syncingGeneration == generation) syncingGeneration = null
                    return
                }
                if (deferredEvents.isEmpty()) {
                    val exitedQuiet = app.preferences.quietExitSyncPending
                    if (exitedQuiet) {
                        // Rebase under the same monitor that queues live events.
                        app.scheduler.rebaseQuietExitBarrier()
                        app.preferences.quietExitSyncPending = false
                    }
                    syncingGeneration = null
                    // The sync succeeded; set under the monitor, so a disconnect's status comes after.
                    updateConnectionStatus("已连接，等待Agent提醒")
                    // The first value is the next event, or null to stop; the third records
                    // whether the quiet-exit rebase happened on this final step.
                    Triple(null, true, exitedQuiet)
                } else {
                    Triple(deferredEvents.first(), false, false)
                }
            }
            // Overwritten on every step, so only the final empty-queue step decides between
            // scheduleAll and a change broadcast.
            evaluateExistingState = drained.third
            val event = drained.first ?: break
            if (event.generation != generation) {
                synchronized(syncGate) {
                    if (deferredEvents.firstOrNull() === event) deferredEvents.removeFirst()
                }
                continue
            }
            try {
                handleEvent(event.payload)
            } catch (error: Throwable) {
                synchronized(syncGate) {
                    if (deferredEvents.firstOrNull() === event) deferredEvents.removeFirst()
                }
                // A failing event is dropped and the whole sync is retried through failSync, which
                // fetches a fresh snapshot.
                failSync(generation, error)
                return
            }
            synchronized(syncGate) {
                if (deferredEvents.firstOrNull() === event) deferredEvents.removeFirst()
            }
        }
        if (evaluateExistingState) {
            // After leaving quiet mode everything is rescheduled; otherwise listeners are notified.
            app.scheduler.scheduleAll()
        } else {
            broadcastChanged()
        }
    }

    /**
     * Handles a realtime event from the current connection, queuing it while a sync
     * is in flight, a quiet-exit catch-up is pending or other events are queued.
     */
    private fun deferOrHandleEvent(generation: Long, event: JSONObject) {
        // Events from a connection that is not the current open one are discarded at the early
        // return.
        val shouldDeferLiveReceipts = synchronized(syncGate) {
            if (!isCurrentOpenConnection(generation, connectionGeneration, openConnectionGeneration)) return
            val syncInFlight = syncingGeneration == generation
            val catchUpPending = app.preferences.quietExitSyncPending
            // An event is handled immediately only when there is no sync for this connection, no
            // catch-up is pending and the queue is empty; otherwise it joins the queue.
            if (!syncInFlight && !catchUpPending && deferredEvents.isEmpty()) return@synchronized false
            // Preserve FIFO relative to events that are already queued.
            deferredEvents.addLast(RealtimeEvent(generation, event))
            true
        }
        if (shouldDeferLiveReceipts) return
        handleEvent(event)
    }

    /**
     * A missing id throws, which inside requestSync turns the whole sync into a failure and a
     * retry.
     */
    private fun reminderIds(items: JSONArray): Set<String> = buildSet {
        for (index in 0 until items.length()) add(items.getJSONObject(index).getString("id"))
    }

    // Removes local reminders received before the snapshot that the server no longer returns.
    private fun reconcileServerSnapshot(serverTime: String, serverReminderIds: Set<String>) {
        // Limiting the candidates to those received before serverTime keeps reminders that arrived
        // after the server built the snapshot.
        val missing = app.database.receivedBefore(serverTime).filter { it.id !in serverReminderIds }
        for (reminder in missing) {
            app.scheduler.cancel(reminder.id)
            app.database.deleteMissingFromServer(reminder.id)
        }
        if (missing.isNotEmpty()) refreshOrStopStrongAlert()
    }

    /**
     * Applies one snapshot array. The local record is read before the upsert, so the delivery
     * check reflects the state from before this sync.
     */
    private fun processSyncArray(items: JSONArray) {
        for (index in 0 until items.length()) {
            val incoming = items.getJSONObject(index)
            val before = app.database.getById(incoming.getString("id"))
            val stored = app.database.upsertFromServer(incoming)
            when {
                stored.status == "acknowledged" -> {
                    app.scheduler.cancel(stored.id)
                    refreshOrStopStrongAlert()
                }
                // Report delivery of reminders this device had not received before.
                before?.firstDeliveredAt == null -> markDelivered(stored)
            }
        }
    }

    /**
     * Reports first delivery to the server and records it locally only when the server confirms
     * the reminder is still pending.
     */
    private fun markDelivered(reminder: Reminder) {
        app.api.delivered(reminder.id) { result ->
            if (destroyed || app.preferences.isQuiet()) return@delivered
            // Do not set a local receipt unless the server acknowledged it.
            result.onSuccess { payload ->
                if (payload.optString("status") != "pending") {
                    // The server no longer considers it pending; resync.
                    requestSync()
                    return@onSuccess
                }
                // Escalation minutes are converted to milliseconds, so 5 becomes 300000; the last
                // argument is true while quiet mode or the quiet-exit catch-up is in effect. A
                // null result means the delivery triggered nothing and no broadcast is sent.
                val triggered = app.database.markDelivered(
                    reminder.id,
                    payload.getString("first_delivered_time"),
                    payload.getBoolean("should_notify"),
                    60_000L * app.preferences.escalationMinutes,
                    app.preferences.isQuiet() || app.preferences.quietExitSyncPending
                )
                if (triggered != null) {
                    if (payload.getBoolean("should_notify")) {
                        if (destroyed || app.preferences.isQuiet() ||
                            app.preferences.quietExitSyncPending) return@onSuccess
                        // Reread; only a still-pending reminder is shown and scheduled.
                        val current = app.database.getById(triggered.id)
                            ?.takeIf { it.status == "pending" } ?: return@onSuccess
                        // A reminder whose timerKind is notify is passed to the scheduler without
                        // an ordinary notification being shown here.
                        if (current.timerKind != "notify") {
                            app.notifier.showOrdinary(current)
                        }
                        app.scheduler.schedule(current)
                        broadcastChanged()
                    } else {
                        broadcastChanged()
                    }
                }
            }.onFailure { error ->
                Log.w(TAG, "投递确认失败，将在下次同步重试", error)
            }
        }
    }

    /**
     * Applies one realtime event; unknown event names are ignored. A missing field throws to the
     * caller, which is onMessage (invalidation) or the sync drain (failSync).
     */
    private fun handleEvent(event: JSONObject) {
        if (destroyed || app.preferences.isQuiet()) return
        when (event.optString("event")) {
            "reminder.created" -> {
                val stored = app.database.upsertFromServer(event.getJSONObject("reminder"))
                // A reminder created through realtime that has no first delivery yet is reported
                // as delivered right away.
                if (stored.firstDeliveredAt == null) markDelivered(stored)
            }
            "reminder.acknowledged" -> applyRemoteAcknowledgement(event.getJSONObject("reminder"))
            "reminders.acknowledged" -> {
                val items = event.getJSONArray("reminders")
                for (index in 0 until items.length()) {
                    applyRemoteAcknowledgement(items.getJSONObject(index))
                }
            }
            "reminder.deleted" -> {
                val id = event.getString("reminder_id")
                app.scheduler.cancel(id)
                app.database.deleteLocal(id)
                refreshOrStopStrongAlert()
                broadcastChanged()
            }
            "device.status_changed" -> {
                // This device was disabled: stop and do not reconnect.
                val changedDevice = event.optString("device_id")
                // optBoolean returns false when active is missing, so such an event for this
                // device id is treated as a disable.
                if (changedDevice == app.preferences.deviceId && !event.optBoolean("active")) {
                    updateConnectionStatus("此设备已被管理员停用")
                    destroyed = true
                    socket?.close(1000, "device disabled")
                    stopSelf()
                }
            }
        }
    }

    /**
     * Stores the server's acknowledged copy, cancels its timers and updates the strong alert and
     * listeners.
     */
    private fun applyRemoteAcknowledgement(reminder: JSONObject) {
        val stored = app.database.upsertFromServer(reminder)
        app.scheduler.cancel(stored.id)
        refreshOrStopStrongAlert()
        broadcastChanged()
    }

    /**
     * Ignores unknown ids and reminders that are already acknowledged with nothing left to upload;
     * an acknowledged reminder with a pending upload is marked again and its upload retried.
     */
    private fun acknowledge(id: String) {
        val reminder = app.database.getById(id) ?: return
        if (reminder.status == "acknowledged" && !reminder.localAckPending) return
        // Write the local fact first. Network failure must not block alarm cancellation.
        app.database.markAcknowledgedLocal(id, true)
        app.scheduler.cancel(id)
        refreshOrStopStrongAlert()
        broadcastChanged()
        uploadAcknowledgement(id)
    }

    /**
     * distinct keeps a reminder listed twice in one intent from being processed twice.
     */
    private fun acknowledgeMany(ids: Collection<String>) {
        ids.distinct().forEach(::acknowledge)
    }

    /** Retries uploads of locally confirmed acknowledgements. */
    private fun uploadPendingAcknowledgements() {
        // Runs before every sync, so acknowledgements made while offline are sent before the
        // snapshot is fetched.
        app.database.pendingUploads().forEach { uploadAcknowledgement(it.id) }
    }

    /**
     * Uploads one local acknowledgement. The in-flight entry is removed when the callback arrives,
     * before the result is inspected, so the delayed retry can claim it again.
     */
    private fun uploadAcknowledgement(id: String) {
        if (app.database.getById(id)?.localAckPending != true) return
        val shouldStart = synchronized(acknowledgementUploadsInFlight) {
            acknowledgementUploadsInFlight.add(id)
        }
        if (!shouldStart) return
        app.api.acknowledge(id) { result ->
            synchronized(acknowledgementUploadsInFlight) { acknowledgementUploadsInFlight.remove(id) }
            result.onSuccess { acknowledged ->
                app.database.upsertFromServer(acknowledged.getJSONObject("reminder"))
                app.database.markAckUploaded(id)
                broadcastChanged()
            }.onFailure { error ->
                // The acknowledgement stays local; retry the upload later.
                Log.w(TAG, "确认暂未上传，将在后台自动重试", error)
                // Retries every 10 s until the upload succeeds, the local flag is cleared, or the
                // service is destroyed.
                if (!destroyed) handler.postDelayed({ uploadAcknowledgement(id) }, ACK_RETRY_DELAY_MS)
            }
        }
    }

    /**
     * Deletion happens on the server first; the local record is removed only after success, and on
     * failure nothing changes locally.
     */
    private fun deleteHistory(id: String) {
        app.api.deleteReminder(id) { result ->
            result.onSuccess {
                app.database.deleteLocal(id)
                broadcastChanged()
            }.onFailure { error -> Log.w(TAG, "删除历史失败", error) }
        }
    }

    /**
     * Status updates are suppressed once destroyed or in quiet mode, so a status set just before
     * destruction stays the last one shown.
     */
    private fun updateConnectionStatus(status: String) {
        if (destroyed || app.preferences.isQuiet()) return
        currentConnectionStatus = status
        app.notifier.showServiceStatus(status)
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(Intent(ACTION_CONNECTION_CHANGED).setPackage(packageName).putExtra(EXTRA_STATUS, status))
    }

    private fun broadcastChanged() {
        sendBroadcast(Intent(ReminderScheduler.ACTION_DATA_CHANGED).setPackage(packageName))
    }

    /**
     * Keeps the strong alert service running only while an active strong reminder exists and
     * alerts are not suppressed.
     */
    private fun refreshOrStopStrongAlert() {
        if (app.database.activeStrong().isNotEmpty() && !app.preferences.areAlertsSuppressed()) {
            StrongAlertService.refresh(this)
        } else {
            StrongAlertService.stop(this)
        }
    }
}

/**
 * True only when the expected generation is current and has opened. Example: expected 4, current
 * 4, open 4 is true; open still null (not yet opened) is false; expected 3 with current 4 is
 * false.
 */
internal fun isCurrentOpenConnection(
    expectedGeneration: Long?,
    currentGeneration: Long,
    openGeneration: Long?,
): Boolean = expectedGeneration != null &&
    expectedGeneration == currentGeneration &&
    openGeneration == expectedGeneration
