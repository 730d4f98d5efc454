/*
 * Stores device identity and quiet-time settings in a private SharedPreferences file. Every getter
 * reads the stored value again, and every setter writes with apply, which is asynchronous. isQuiet
 * combines the always-quiet flag with the parsed ranges through QuietPolicy, and
 * areAlertsSuppressed also counts the pending exit-sync flag.
 */
package com.melnevia.agentreminder

import android.content.Context
import android.os.Build
import java.util.UUID

class AppPreferences(context: Context) {
    private val values = context.getSharedPreferences("agent_reminder", Context.MODE_PRIVATE)

    /**
     * The id is generated and saved the first time it is read, so later reads return the same
     * value.
     */
    val deviceId: String
        get() = values.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            values.edit().putString("device_id", it).apply()
        }

    var deviceName: String
        get() = values.getString("device_name", null) ?: defaultDeviceName()
        set(value) = values.edit().putString("device_name", value.trim()).apply()

    /**
     * A stored value of zero or below is read back as 1. When nothing has been stored, the default
     * is 30.
     */
    var escalationMinutes: Int
        get() = values.getInt("escalation_minutes", 30).coerceAtLeast(1)
        set(value) = values.edit().putInt("escalation_minutes", value.coerceAtLeast(1)).apply()

    /**
     * The ranges are stored as "start-end;start-end" in minutes since midnight, for example
     * "1320-420" for 22:00 to 07:00. Entries that are malformed, outside 0..1439, or empty because
     * start equals end are dropped silently.
     */
    var quietRanges: List<QuietRange>
        get() = values.getString("quiet_ranges", "").orEmpty()
        .split(';')
        .mapNotNull { item ->
            val parts = item.split('-')
            val start = parts.getOrNull(0)?.toIntOrNull()
            val end = parts.getOrNull(1)?.toIntOrNull()
            if (start == null || end == null || start !in 0..1439 || end !in 0..1439 || start == end)
                null
            else QuietRange(start, end)
        }
        set(value) {
            values.edit().putString("quiet_ranges", value.joinToString(";") {
                "${it.startMinute}-${it.endMinute}"
            }).apply()
        }

    var alwaysQuietEnabled: Boolean
        get() = values.getBoolean("always_quiet_enabled", false)
        set(value) = values.edit().putBoolean("always_quiet_enabled", value).apply()

    /**
     * While this is true, areAlertsSuppressed stays true even after the quiet range has ended.
     */
    var quietExitSyncPending: Boolean
        get() = values.getBoolean("quiet_exit_sync_pending", false)
        set(value) = values.edit().putBoolean("quiet_exit_sync_pending", value).apply()

    fun isQuiet(epochMillis: Long = System.currentTimeMillis()): Boolean =
        QuietPolicy.isQuiet(epochMillis, alwaysQuietEnabled, quietRanges)

    /** True while quiet time is active or the sync after leaving it is still pending. */
    fun areAlertsSuppressed(epochMillis: Long = System.currentTimeMillis()): Boolean =
        shouldSuppressAlerts(isQuiet(epochMillis), quietExitSyncPending)

    var onboardingShown: Boolean
        get() = values.getBoolean("onboarding_shown", false)
        set(value) = values.edit().putBoolean("onboarding_shown", value).apply()

    var xiaomiBackgroundPopupConfirmed: Boolean
        get() = values.getBoolean("xiaomi_background_popup_confirmed", false)
        set(value) = values.edit().putBoolean("xiaomi_background_popup_confirmed", value).apply()

    /**
     * The manufacturer prefix is skipped when the model already contains it: "acme" with "Acme X1"
     * gives "Acme X1", and "acme" with "X1" gives "Acme X1".
     */
    private fun defaultDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.trim().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.trim()
        return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
    }
}

/** Alerts stay suppressed during quiet time and while the sync after it is pending. */
fun shouldSuppressAlerts(isQuiet: Boolean, quietExitSyncPending: Boolean): Boolean =
    isQuiet || quietExitSyncPending
