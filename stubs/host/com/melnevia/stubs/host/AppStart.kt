// The start: the reminder server stand-in, then the app under Robolectric (its host here), pointed at
// it by the agentreminder.server setting, as a user starts it: MainActivity launched, the onboarding
// accepted, the notification permission granted. The host's clock follows real time; the run lasts
// app.seconds (60 by default), prints the main screen's status, list and notifications whenever they
// change, and saves the screen as target/main-screen.png.
package com.melnevia.stubs.host

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melnevia.agentreminder.BuildConfig
import com.melnevia.agentreminder.MainActivity
import com.melnevia.agentreminder.R
import com.melnevia.agentreminder.ReminderApplication
import com.melnevia.stubs.server.ReminderServerStub
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class AppStart {
    @Test
    fun run() {
        val server = ReminderServerStub(URI(BuildConfig.SERVER_URL).port).start()
        println("Reminder server stand-in at ${server.url}")
        val app = RuntimeEnvironment.getApplication() as ReminderApplication
        val host = AndroidHost(app)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val activity = host.launch(MainActivity::class.java).get()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        host.grantNotifications(activity)
        println("Device id: ${app.preferences.deviceId} (${app.preferences.deviceName})")

        val seconds = System.getProperty("app.seconds", "60").toLong()
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        var last = System.nanoTime()
        var shown = ""
        while (System.nanoTime() < end) {
            Thread.sleep(250)
            val now = System.nanoTime()
            host.advance(Duration.ofNanos(now - last))
            last = now
            val screen = describe(activity, app)
            if (screen != shown) {
                shown = screen
                println("---- ${java.time.LocalTime.now().withNano(0)}\n$screen")
                save(activity)
            }
        }
        save(activity)
        host.shutdown()
        server.shutdown()
    }

    private fun describe(activity: MainActivity, app: ReminderApplication): String = buildString {
        appendLine("状态: ${activity.findViewById<TextView>(R.id.connectionStatus).text}")
        val list = activity.findViewById<RecyclerView>(R.id.reminderList)
        for (index in 0 until list.childCount) {
            val row = list.getChildAt(index)
            fun text(id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == 0) it.text.toString() else "" }
            // The countdown's digits are left out, so that a row is printed when it changes, not every second.
            appendLine(
                "  [${text(R.id.type)}] ${text(R.id.project)}: ${text(R.id.summary)} | " +
                    "${text(R.id.countdown).replace(Regex("\\d+:\\d+(:\\d+)?"), "…")} ${text(R.id.ackInfo)} [${text(R.id.action)}]"
            )
        }
        if (list.childCount == 0) appendLine("  ${activity.findViewById<TextView>(R.id.emptyView).text}")
        app.getSystemService(NotificationManager::class.java).activeNotifications.forEach {
            appendLine("通知: ${it.notification.extras.getCharSequence("android.title")} — ${it.notification.extras.getCharSequence("android.text")}")
        }
    }

    private fun save(activity: MainActivity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
