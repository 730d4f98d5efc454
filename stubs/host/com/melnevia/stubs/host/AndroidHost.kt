// Stand-in for the part of the Android host that Robolectric leaves out: Robolectric records
// started services, started activities and set alarms, but runs none of them. pump() does what the
// system would at that moment: runs the main looper, starts, commands and destroys the services,
// launches this app's started activities and ends finished ones, and fires the alarms that are due
// on the host's clock. grantNotifications() is the user granting the notification permission.
package com.melnevia.stubs.host

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystem

class AndroidHost(private val app: Application) {
    private val services = linkedMapOf<String, ServiceController<out Service>>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var startId = 0

    /** The host's clock, the one the app reads. */
    val now: Long get() = ShadowSystem.currentTimeMillis()

    fun service(name: String): Service? = services[name]?.get()

    fun <T : Activity> launch(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type).setup().also { activities += it; pump() }

    /** Waits until an activity of the given type shows, and returns it. */
    fun <T : Activity> awaitActivity(type: Class<T>): T {
        var shown: T? = null
        awaitUntil {
            shown = activities.map { it.get() }.filterIsInstance(type).lastOrNull { !it.isFinishing }
            shown != null
        }
        return shown!!
    }

    /** Does what is owed now, until nothing more is. */
    fun pump() {
        repeat(20) {
            idle()
            val worked = stopServices() or startServices() or launchActivities() or fireDueAlarms()
            endFinished()
            if (!worked) return
        }
    }

    /** Lets the host's clock run on by the given time, running what falls due on the way. */
    fun advance(duration: Duration) {
        val end = now + duration.toMillis()
        while (true) {
            val nextAlarm = alarms().scheduledAlarms.minOfOrNull { it.triggerAtMs }
            val step = minOf(end, nextAlarm ?: end) - now
            if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            pump()
            if (now >= end) return
        }
    }

    /** Pumps until the condition holds, waiting on the app's network threads in real time. */
    fun awaitUntil(seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (true) {
            pump()
            if (condition()) return
            check(System.nanoTime() < deadline) { "condition not reached in $seconds s" }
            Thread.sleep(20)
        }
    }

    fun grantNotifications(activity: Activity) {
        pump()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(activity).lastRequestedPermission?.let { request ->
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        pump()
    }

    /** Destroys every service and activity still running, as the system does when the app ends. */
    fun shutdown() {
        services.values.forEach { it.destroy() }
        services.clear()
        activities.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun stopServices(): Boolean {
        var worked = false
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
            worked = true
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key)
            it.value.destroy()
            worked = true
        }
        return worked
    }

    @Suppress("UNCHECKED_CAST")
    private fun startServices(): Boolean {
        var worked = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            worked = true
        }
        return worked
    }

    @Suppress("UNCHECKED_CAST")
    private fun launchActivities(): Boolean {
        var worked = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component ?: continue
            if (component.packageName != app.packageName) continue
            activities += Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
            worked = true
        }
        return worked
    }

    private fun endFinished() {
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun fireDueAlarms(): Boolean {
        val due = alarms().scheduledAlarms.filter { it.triggerAtMs <= now }.sortedBy { it.triggerAtMs }
        due.forEach { alarm ->
            alarms().fireAlarm(alarm)
            idle()
            // The alarm receiver hands its work to its own executor; wait until that is done.
            receiverExecutor()?.submit {}?.get()
        }
        return due.isNotEmpty()
    }

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun receiverExecutor(): ExecutorService? = runCatching {
        Class.forName("com.melnevia.agentreminder.ReminderAlarmReceiver").getDeclaredField("executor")
            .apply { isAccessible = true }.get(null) as ExecutorService
    }.getOrNull()
}
