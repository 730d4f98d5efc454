// Part of the Android host stand-in: Robolectric's NotificationManager has no answer for whether the
// user lets the app show full-screen notifications. Here the user has allowed it, as Android does
// by default for an alarm app; fullScreenIntentAllowed turns it off.
package com.melnevia.stubs.host

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class HostNotificationManager : ShadowNotificationManager() {
    @Implementation
    protected fun canUseFullScreenIntent(): Boolean = fullScreenIntentAllowed

    companion object {
        @JvmStatic var fullScreenIntentAllowed = true
    }
}
