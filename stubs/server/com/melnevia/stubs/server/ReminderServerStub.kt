// Stand-in for the reminder server, which can't be had here: a small working server on okhttp's
// MockWebServer that keeps devices and reminders in memory, answers the app's HTTP calls from that
// state and pushes the app's realtime events over each device's WebSocket. It also has one
// endpoint for the agents' side (create a reminder), one for the administrator's (disable a
// device) and a listing of the reminders. Run it alone with its main(), or in-process in tests.
package com.melnevia.stubs.server

import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ReminderServerStub(private val port: Int = 0) {
    private class Device(val id: String, var name: String, var active: Boolean = true)

    private class StoredReminder(
        val id: String,
        val externalId: String,
        val projectName: String,
        val reminderType: String,
        val agentTime: String,
        val summary: String,
        val receivedTime: String = Instant.now().toString(),
        var status: String = "pending",
        var acknowledgedAt: String? = null,
        var acknowledgedDevice: String? = null,
        val deliveries: MutableMap<String, String> = mutableMapOf(),
    )

    private val server = MockWebServer()
    private val devices = mutableMapOf<String, Device>()
    private val reminders = linkedMapOf<String, StoredReminder>()
    private val sockets = mutableMapOf<String, WebSocket>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    /**
     * While set, a registered device's calls answer 503, as in an outage of the server's store;
     * registration and the WebSockets still work.
     */
    @Volatile var unavailable = false

    fun start(): ReminderServerStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@ReminderServerStub) {
                handle(request)
            }
        }
        server.start(port)
        return this
    }

    /** Stops at once; open WebSockets drop without a close frame. */
    fun shutdown() {
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val body = request.body.readUtf8().ifBlank { "{}" }.let(::JSONObject)
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return openSocket(url.queryParameter("device_id").orEmpty())
        }
        val route = path.joinToString("/")
        return when {
            request.method == "POST" && route == "api/v1/reminders" -> json(toJson(create(body), null))
            request.method == "GET" && route == "api/v1/reminders" ->
                json(JSONObject().put("reminders", JSONArray(reminders.values.map { toJson(it, null) })))
            request.method == "POST" && route == "api/v1/devices/register" -> register(body)
            path.size >= 4 && path.take(3) == listOf("api", "v1", "devices") ->
                if (unavailable) error(503, "unavailable") else deviceRoute(request.method!!, path.drop(3), body)
            else -> error(404, "no such route")
        }
    }

    private fun register(body: JSONObject): MockResponse {
        val id = body.getString("device_id")
        val device = devices.getOrPut(id) { Device(id, body.optString("name")) }
        if (!device.active) return error(403, "device disabled")
        device.name = body.optString("name", device.name)
        return json(deviceJson(device))
    }

    private fun deviceRoute(method: String, rest: List<String>, body: JSONObject): MockResponse {
        val device = devices[rest[0]] ?: return error(404, "unknown device")
        val action = rest.drop(1)
        if (method == "POST" && action == listOf("disable")) {
            device.active = false
            broadcast(JSONObject().put("event", "device.status_changed").put("device_id", device.id).put("active", false))
            return json(deviceJson(device))
        }
        if (!device.active) return error(403, "device disabled")
        return when {
            method == "PATCH" && action.isEmpty() -> {
                device.name = body.getString("name")
                json(deviceJson(device))
            }
            method == "GET" && action == listOf("sync") -> json(
                JSONObject()
                    .put("pending", JSONArray(reminders.values.filter { it.status == "pending" }.map { toJson(it, device) }))
                    .put("history", JSONArray(reminders.values.filter { it.status != "pending" }.map { toJson(it, device) }))
                    .put("server_time", Instant.now().toString())
            )
            method == "POST" && action == listOf("reminders", "acknowledge-all") -> {
                val acknowledged = reminders.values.filter { it.status == "pending" }.onEach { acknowledge(it, device) }
                val items = JSONArray(acknowledged.map { toJson(it, null) })
                broadcast(JSONObject().put("event", "reminders.acknowledged").put("reminders", items), except = device.id)
                json(JSONObject().put("reminders", JSONArray(acknowledged.map { toJson(it, device) })))
            }
            action.size >= 2 && action[0] == "reminders" -> reminderRoute(method, device, action.drop(1))
            else -> error(404, "no such route")
        }
    }

    private fun reminderRoute(method: String, device: Device, action: List<String>): MockResponse {
        val reminder = reminders[action[0]] ?: return error(404, "unknown reminder")
        return when {
            method == "POST" && action.getOrNull(1) == "delivered" -> {
                val first = device.id !in reminder.deliveries
                val time = reminder.deliveries.getOrPut(device.id) { Instant.now().toString() }
                json(
                    JSONObject().put("status", reminder.status).put("first_delivered_time", time)
                        .put("should_notify", first && reminder.status == "pending")
                )
            }
            method == "POST" && action.getOrNull(1) == "acknowledge" -> {
                if (reminder.status == "pending") {
                    acknowledge(reminder, device)
                    broadcast(
                        JSONObject().put("event", "reminder.acknowledged").put("reminder", toJson(reminder, null)),
                        except = device.id,
                    )
                }
                json(JSONObject().put("reminder", toJson(reminder, device)))
            }
            method == "DELETE" && action.size == 1 -> {
                reminders.remove(reminder.id)
                broadcast(JSONObject().put("event", "reminder.deleted").put("reminder_id", reminder.id), except = device.id)
                json(JSONObject().put("deleted", reminder.id))
            }
            else -> error(404, "no such route")
        }
    }

    private fun create(body: JSONObject): StoredReminder {
        val reminder = StoredReminder(
            id = UUID.randomUUID().toString(),
            externalId = body.optString("external_id", UUID.randomUUID().toString()),
            projectName = body.getString("project_name"),
            reminderType = body.getString("reminder_type"),
            agentTime = body.optString("agent_time", Instant.now().toString()),
            summary = body.getString("summary"),
        )
        reminders[reminder.id] = reminder
        broadcast(JSONObject().put("event", "reminder.created").put("reminder", toJson(reminder, null)))
        return reminder
    }

    private fun acknowledge(reminder: StoredReminder, device: Device) {
        reminder.status = "acknowledged"
        reminder.acknowledgedAt = Instant.now().toString()
        reminder.acknowledgedDevice = device.id
    }

    private fun openSocket(deviceId: String): MockResponse {
        val device = devices[deviceId]
        if (device == null || !device.active) return error(403, "device not registered or disabled")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@ReminderServerStub) { sockets.put(deviceId, webSocket) }?.cancel()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

            private fun forget(webSocket: WebSocket) = synchronized(this@ReminderServerStub) {
                if (sockets[deviceId] === webSocket) sockets.remove(deviceId)
            }
        })
    }

    /** Sends an event to every connected device but the one named, which caused it. */
    private fun broadcast(event: JSONObject, except: String? = null) {
        sockets.filterKeys { it != except }.values.forEach { it.send(event.toString()) }
    }

    /** A reminder as the given device sees it; without a device, as anyone sees it. */
    private fun toJson(reminder: StoredReminder, device: Device?) = JSONObject()
        .put("id", reminder.id)
        .put("external_id", reminder.externalId)
        .put("project_name", reminder.projectName)
        .put("reminder_type", reminder.reminderType)
        .put("agent_time", reminder.agentTime)
        .put("server_received_time", reminder.receivedTime)
        .put("summary", reminder.summary)
        .put("status", reminder.status)
        .put("acknowledged_at", reminder.acknowledgedAt ?: JSONObject.NULL)
        .put("acknowledged_device_name", reminder.acknowledgedDevice?.let { devices[it]?.name } ?: JSONObject.NULL)
        .put("acknowledged_device_id", reminder.acknowledgedDevice ?: JSONObject.NULL)
        .put("first_delivered_at", device?.let { reminder.deliveries[it.id] } ?: JSONObject.NULL)

    private fun deviceJson(device: Device) =
        JSONObject().put("device_id", device.id).put("name", device.name).put("active", device.active)

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(JSONObject().put("error", message)).setResponseCode(code)
}

/** Runs the stand-in alone: the port is the first argument, or 8765. */
fun main(args: Array<String>) {
    val stub = ReminderServerStub(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Reminder server stand-in listening at ${stub.url}")
    Thread.currentThread().join()
}
