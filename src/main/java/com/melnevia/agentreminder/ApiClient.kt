/*
 * Wraps the device's REST endpoints and its WebSocket around one shared OkHttp client. Each public
 * call builds a path from the device id in AppPreferences and passes it to request, which enqueues
 * the call asynchronously. The callback receives either the parsed JSON object or a failure, and
 * it runs on an OkHttp dispatcher thread, not on the caller's thread. openWebSocket uses the same
 * client, so the timeouts and ping interval below also govern the socket.
 */
package com.melnevia.agentreminder

import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ApiClient(
    private val preferences: AppPreferences,
) {
    /**
     * The ping interval only affects WebSocket connections: a frame is sent every 25 seconds to
     * keep the socket alive and to detect a dead peer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * deviceName falls back to a name built from manufacturer and model, so registration always
     * sends some name.
     */
    fun registerDevice(callback: (Result<JSONObject>) -> Unit) {
        val body = JSONObject()
            .put("device_id", preferences.deviceId)
            .put("name", preferences.deviceName)
            .put("model", Build.MODEL)
        post("/api/v1/devices/register", body, callback)
    }

    fun sync(callback: (Result<JSONObject>) -> Unit) {
        get("/api/v1/devices/${preferences.deviceId}/sync", callback)
    }

    fun delivered(reminderId: String, callback: (Result<JSONObject>) -> Unit) {
        // An empty JSONObject becomes the body "{}" because OkHttp rejects a POST with no request
        // body.
        post("/api/v1/devices/${preferences.deviceId}/reminders/$reminderId/delivered", JSONObject(), callback)
    }

    fun acknowledge(reminderId: String, callback: (Result<JSONObject>) -> Unit) {
        post("/api/v1/devices/${preferences.deviceId}/reminders/$reminderId/acknowledge", JSONObject(), callback)
    }

    fun acknowledgeAll(callback: (Result<JSONObject>) -> Unit) {
        post("/api/v1/devices/${preferences.deviceId}/reminders/acknowledge-all", JSONObject(), callback)
    }

    fun renameDevice(name: String, callback: (Result<JSONObject>) -> Unit) {
        patch(
            "/api/v1/devices/${preferences.deviceId}",
            JSONObject().put("name", name),
            callback,
        )
    }

    fun deleteReminder(reminderId: String, callback: (Result<JSONObject>) -> Unit) {
        // DELETE is the only call here that passes a null body, which OkHttp accepts for that
        // method.
        request("DELETE", "/api/v1/devices/${preferences.deviceId}/reminders/$reminderId", null, callback)
    }

    fun openWebSocket(listener: WebSocketListener): WebSocket {
        val httpBase = BuildConfig.SERVER_URL.trimEnd('/')
        val wsBase = when {
            httpBase.startsWith("https://") -> "wss://" + httpBase.removePrefix("https://")
            httpBase.startsWith("http://") -> "ws://" + httpBase.removePrefix("http://")
            else -> httpBase
        }
        val request = Request.Builder()
            .url("$wsBase?device_id=${preferences.deviceId}")
            .header("Authorization", "Bearer YOUR_DEVICE_TOKEN")
            .build()
        return client.newWebSocket(request, listener)
    }

    private fun get(path: String, callback: (Result<JSONObject>) -> Unit) =
        request("GET", path, null, callback)

    private fun post(path: String, body: JSONObject, callback: (Result<JSONObject>) -> Unit) =
        request("POST", path, body, callback)

    private fun patch(path: String, body: JSONObject, callback: (Result<JSONObject>) -> Unit) =
        request("PATCH", path, body, callback)

    /**
     * A non-2xx status becomes an IOException that carries the code and the raw body, for example
     * "HTTP 404: not found". A 2xx body must parse as a JSON object; an empty body or a JSON array
     * fails the parse and is reported as a failure too.
     */
    private fun request(method: String, path: String, body: JSONObject?, callback: (Result<JSONObject>) -> Unit) {
        val builder = Request.Builder()
            .url(BuildConfig.SERVER_URL.trimEnd('/') + path)
            .header("Authorization", "Bearer YOUR_DEVICE_TOKEN")
            .header("Accept", "application/json")
        builder.method(method, body?.toString()?.toRequestBody(jsonType))
        client.newCall(builder.build()).enqueue(object : Callback {
            // Connection errors, timeouts and cancellation arrive here, and no response is
            // available.
            override fun onFailure(call: Call, error: IOException) = callback(Result.failure(error))
            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body has been read, which releases the
                // connection back to the pool.
                response.use {
                    val text = it.body?.string().orEmpty()
                    if (!it.isSuccessful) {
                        callback(Result.failure(IOException("HTTP ${it.code}: $text")))
                    } else {
                        val result = try {
                            Result.success(JSONObject(text))
                        } catch (error: Exception) {
                            Result.failure(error)
                        }
                        callback(result)
                    }
                }
            }
        })
    }
}
