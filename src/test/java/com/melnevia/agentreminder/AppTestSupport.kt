package com.melnevia.agentreminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melnevia.stubs.host.AndroidHost
import com.melnevia.stubs.server.ReminderServerStub
import java.net.URI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app as Robolectric creates it, its host, and the server stand-in at the configured address. */
abstract class AppTestSupport {
    protected lateinit var app: ReminderApplication
    protected lateinit var host: AndroidHost
    protected lateinit var server: ReminderServerStub
    private val http = OkHttpClient()

    @Before
    fun startApp() {
        server = ReminderServerStub(URI(BuildConfig.SERVER_URL).port).start()
        app = RuntimeEnvironment.getApplication() as ReminderApplication
        host = AndroidHost(app)
    }

    @After
    fun stopApp() {
        host.shutdown()
        server.shutdown()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Launches the main screen and goes through the onboarding as a user does. */
    protected fun onboard(): MainActivity {
        val activity = host.launch(MainActivity::class.java).get()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.grantNotifications(activity)
        return activity
    }

    /** Onboards and waits until the app is connected. */
    protected fun launchOnboarded(): MainActivity = onboard().also { activity ->
        host.awaitUntil { activity.text(R.id.connectionStatus) == "已连接，等待Agent提醒" }
    }

    protected fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** An agent raises a reminder on the server; returns its id. */
    protected fun raise(summary: String, type: String = "question"): String = call(
        "POST", "/api/v1/reminders",
        JSONObject().put("project_name", "demo").put("reminder_type", type).put("summary", summary)
            .put("agent_time", "2026-12-16T10:00:00Z"),
    ).getString("id")

    /** The reminder as the server has it. */
    protected fun onServer(id: String): JSONObject? = call("GET", "/api/v1/reminders", null)
        .getJSONArray("reminders").let { all -> (0 until all.length()).map(all::getJSONObject) }
        .firstOrNull { it.getString("id") == id }

    protected fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(server.url + path)
            .method(method, (body ?: JSONObject().takeIf { method == "POST" })?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Raises a reminder and waits until the app has it delivered, notified and its alarm set. */
    protected fun receive(summary: String): Reminder {
        val id = raise(summary)
        host.awaitUntil {
            app.database.getById(id)?.timerKind == "initial" && notificationTitles().any { "demo" in it } &&
                shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                    .any { shadowOf(it.operation).savedIntent.getStringExtra("reminder_id") == id }
        }
        return app.database.getById(id)!!
    }

    protected fun notificationTitles(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.title").toString() }

    protected fun notification(title: String): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence("android.title").toString() == title }

    protected fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The list measured and laid out, so that its rows exist as views. */
    protected fun RecyclerView.laidOut(): RecyclerView = apply {
        measure(
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
        )
        layout(0, 0, 1000, 4000)
    }

    /** The rows the main list shows: each row's texts, joined. */
    protected fun MainActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.reminderList).laidOut()
        return (0 until list.childCount).map { index ->
            val row = list.getChildAt(index)
            listOf(R.id.summary, R.id.countdown, R.id.ackInfo, R.id.action)
                .map { row.findViewById<TextView>(it) }.filter { it.visibility == 0 }.joinToString(" | ") { it.text }
        }
    }

    /** Taps the action button of the main list's first row. */
    protected fun MainActivity.tapRowAction() =
        findViewById<RecyclerView>(R.id.reminderList).laidOut().getChildAt(0).findViewById<View>(R.id.action).performClick()
}
