package com.melnevia.agentreminder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTestSupport() {
    @Test
    fun startRegistersTheDeviceAndConnects() {
        val activity = launchOnboarded()
        assertTrue(app.preferences.onboardingShown)
        val binding = activity.findViewById<android.widget.TextView>(R.id.connectionStatus)
        assertEquals("已连接，等待Agent提醒", binding.text.toString())
        assertEquals(app.preferences.deviceName, activity.findViewById<android.widget.TextView>(R.id.deviceName).text.toString())
    }
}
