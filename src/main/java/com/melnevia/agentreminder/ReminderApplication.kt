/*
 * Builds the app's shared services once at process start and exposes them with private setters.
 * Preferences come first because ApiClient and ReminderScheduler take them. The reminderApp
 * extension casts any context's application context to reach these services.
 */
package com.melnevia.agentreminder

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class ReminderApplication : Application() {
    lateinit var preferences: AppPreferences
        private set
    lateinit var database: ReminderDatabase
        private set
    lateinit var api: ApiClient
        private set
    lateinit var notifier: ReminderNotifier
        private set
    lateinit var scheduler: ReminderScheduler
        private set

    override fun onCreate() {
        super.onCreate()
        preferences = AppPreferences(this)
        database = ReminderDatabase(this)
        api = ApiClient(preferences)
        notifier = ReminderNotifier(this)
        scheduler = ReminderScheduler(this, database, preferences, notifier)

        // Channels are created on every start. Scheduling and the service wait until the
        // onboarding flag in preferences is set.
        notifier.createChannels()
        if (preferences.onboardingShown) {
            scheduler.scheduleAll()
            startReminderService()
        }
    }

    /**
     * In quiet mode the service is stopped and its notification cancelled rather than started.
     * Otherwise it is started as a foreground service.
     */
    fun startReminderService() {
        if (preferences.isQuiet()) {
            stopService(Intent(this, ReminderService::class.java))
            notifier.cancelService()
            return
        }
        ContextCompat.startForegroundService(this, Intent(this, ReminderService::class.java))
    }
}

/** The application object, reached from any of its contexts. */
val Context.reminderApp: ReminderApplication
    get() = applicationContext as ReminderApplication
