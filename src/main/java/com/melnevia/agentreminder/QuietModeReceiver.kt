package com.melnevia.agentreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Lets the scheduler react when a quiet boundary is reached. */
class QuietModeReceiver : BroadcastReceiver() {
    /**
     * The intent is ignored; any delivery makes the scheduler re-evaluate.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        context.reminderApp.scheduler.handleQuietBoundary()
    }
}
