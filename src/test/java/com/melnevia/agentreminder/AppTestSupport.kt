package com.melnevia.agentreminder

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melnevia.stubs.host.AndroidHost
import com.melnevia.stubs.server.ReminderServerStub
import java.net.URI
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
    protected fun launchOnboarded(): MainActivity {
        val activity = host.launch(MainActivity::class.java).get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.grantNotifications(activity)
        host.awaitUntil { activity.findViewById<TextView>(R.id.connectionStatus).text.toString() == "已连接，等待Agent提醒" }
        return activity
    }
}
