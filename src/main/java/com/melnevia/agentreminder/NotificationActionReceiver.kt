/*
 * Forwards notification button broadcasts to ReminderService as a foreground-service start. The
 * intent action and all extras are copied over, so the service decides how to handle each action.
 */
package com.melnevia.agentreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, ReminderService::class.java).apply {
            action = intent.action
            putExtras(intent)
        }
        ContextCompat.startForegroundService(context, serviceIntent)
    }

    /**
     * The action strings and the reminder-id key are shared with the service, which receives them
     * unchanged.
     */
    companion object {
        const val ACTION_DISMISS_STRONG = "com.melnevia.agentreminder.DISMISS_STRONG"
        const val ACTION_ACK_ONE = "com.melnevia.agentreminder.ACK_ONE"
        const val ACTION_ACK_ACTIVE = "com.melnevia.agentreminder.ACK_ACTIVE"
        const val EXTRA_REMINDER_ID = "reminder_id"
    }
}
