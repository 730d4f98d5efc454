/*
 * Handles alarm broadcasts carrying a reminder id and ignores any without one. goAsync keeps the
 * broadcast alive while the scheduler handles the alarm off the main thread. finish runs in
 * finally, even when handleAlarm throws.
 */
package com.melnevia.agentreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reminderId = intent.getStringExtra(ReminderScheduler.EXTRA_REMINDER_ID) ?: return
        val pending = goAsync()
        executor.execute {
            try {
                context.reminderApp.scheduler.handleAlarm(reminderId)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        /**
         * One thread shared by all receiver instances, so alarms are handled one at a time in
         * submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
