/*
 * Launches SettingsActivity in Robolectric and checks its input validation and its quiet-range
 * dialog. The first test enters an invalid name and invalid minutes, then confirms that the errors
 * show, the activity stays open and nothing is saved. The second adds a range through the dialog's
 * hour picker and shows that ranges edited on screen reach the preferences only when the save
 * button is pressed. It then deletes the range through a confirmation dialog.
 */
package com.melnevia.agentreminder

import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen's checks: name, escalation minutes, and quiet ranges in their dialog. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTestSupport() {
    /**
     * Reaches a text input on the settings screen by its view id.
     */
    private fun SettingsActivity.input(id: Int) = findViewById<TextInputEditText>(id)

    @Test
    fun anEmptyNameOrLessThanAMinuteIsRefused() {
        val settings = host.launch(SettingsActivity::class.java).get()
        val name = app.preferences.deviceName
        // A name of only blanks counts as empty.
        settings.input(R.id.deviceNameInput).setText("  ")
        settings.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("请输入设备名称", settings.input(R.id.deviceNameInput).error)
        settings.input(R.id.deviceNameInput).setText("新名字")
        // Zero and an empty field are both refused with the same minimum-length message.
        for (minutes in listOf("0", "")) {
            settings.input(R.id.escalationInput).setText(minutes)
            settings.findViewById<View>(R.id.saveButton).performClick()
            assertEquals("最短为1分钟", settings.input(R.id.escalationInput).error)
        }
        assertFalse(settings.isFinishing)
        assertEquals(name, app.preferences.deviceName)
        // Escalation stays at 30, untouched by the refused saves.
        assertEquals(30, app.preferences.escalationMinutes)
    }

    @Test
    fun aRangeWhoseStartEqualsItsEndIsRefusedAndValidOnesAreSavedAndDeleted() {
        val settings = host.launch(SettingsActivity::class.java).get()
        val list = settings.findViewById<LinearLayout>(R.id.quietList)
        // With no ranges, the list holds a single hint TextView.
        assertEquals("暂未设置定时免打扰\n点击“添加”选择每天重复的时间段", (list.getChildAt(0) as TextView).text.toString())
        settings.findViewById<View>(R.id.addQuietButton).performClick()
        host.pump()
        val dialog = latestDialog()
        val preview = dialog.findViewById<TextView>(R.id.rangePreview)!!
        // A new range starts out as 23:00 to 08:00 the next day.
        assertEquals("每天 23:00 — 次日 08:00", preview.text.toString())
        // Switching the toggle makes the hour picker edit the end time.
        dialog.findViewById<MaterialButtonToggleGroup>(R.id.timePartToggle)!!.check(R.id.editEndButton)
        fun pick(hour: Int) {
            val picker = dialog.findViewById<NumberPicker>(R.id.hourPicker)!!
            val old = picker.value
            picker.value = hour
            // Setting the value in code does not call the listener, so it is called by hand to
            // update the preview and check.
            shadowOf(picker).onValueChangeListener.onValueChange(picker, old, hour)
        }
        // An end of 23:00 equals the start, so the positive button shows the error and the dialog
        // stays open.
        pick(23)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.rangeError)!!.visibility)
        pick(7)
        assertEquals("每天 23:00 — 次日 07:00", preview.text.toString())
        // With 07:00 the range is valid, so the dialog closes and the list shows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.pump()
        assertFalse(dialog.isShowing)
        assertEquals("23:00 — 07:00", list.getChildAt(0).findViewById<TextView>(R.id.quietRangeTime).text.toString())
        // Not stored yet, because ranges reach the preferences only on save.
        assertEquals(emptyList<QuietRange>(), app.preferences.quietRanges)

        settings.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(listOf(QuietRange(23 * 60, 7 * 60)), app.preferences.quietRanges)
        // Deleting asks for confirmation in a second dialog.
        list.getChildAt(0).findViewById<View>(R.id.deleteQuietRange).performClick()
        host.pump()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.pump()
        // Once the last range is removed, the list falls back to the hint TextView.
        assertTrue(list.getChildAt(0) is TextView && list.getChildAt(0).findViewById<View>(R.id.quietRangeTime) == null)
    }
}
