/*
 * Edits the device name, the escalation interval in minutes and a list of daily quiet-time ranges,
 * and also toggles an always-quiet mode that takes effect at once. Ranges are copied from
 * preferences into an in-memory list. A dialog with hour and minute pickers edits them, the list
 * is re-sorted by start time, and it is written back only when save is pressed. The always-quiet
 * toggle and save both wrap their preference writes between the scheduler's rebase and reschedule
 * calls, and quiet-related writes run inside notifier.updateQuietState. Guard flags stop
 * code-driven updates of the switch and pickers from re-entering their own listeners.
 */
package com.melnevia.agentreminder

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.melnevia.agentreminder.databinding.ActivitySettingsBinding
import com.melnevia.agentreminder.databinding.DialogQuietRangeBinding
import com.melnevia.agentreminder.databinding.ItemQuietRangeBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Working copy of the quiet ranges. Adds, edits and deletions change only this list until
     * save() stores it, so leaving with the back button discards them.
     */
    private val ranges = mutableListOf<QuietRange>()
    /**
     * True while updateAlwaysQuietUi sets the switch in code, so the checked-change listener
     * ignores that change instead of calling applyAlwaysQuiet again.
     */
    private var updatingAlwaysSwitch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySafeWindowInsets(
            binding.root,
            lightStatusBars = true,
            lightNavigationBars = true,
            includeIme = true
        )
        binding.deviceNameInput.setText(reminderApp.preferences.deviceName)
        binding.escalationInput.setText(reminderApp.preferences.escalationMinutes.toString())
        ranges.addAll(reminderApp.preferences.quietRanges)
        updateAlwaysQuietUi(reminderApp.preferences.alwaysQuietEnabled)
        renderRanges()
        binding.alwaysQuietSwitch.setOnCheckedChangeListener { _, enabled ->
            if (!updatingAlwaysSwitch) applyAlwaysQuiet(enabled)
        }
        binding.addQuietButton.setOnClickListener { showRangeDialog(null) }
        binding.saveButton.setOnClickListener { save() }
        binding.backButton.setOnClickListener { finish() }
    }

    private fun applyAlwaysQuiet(enabled: Boolean) {
        val preferences = reminderApp.preferences
        // Returns early when the stored value already matches, so nothing is rescheduled and no
        // toast is shown.
        if (preferences.alwaysQuietEnabled == enabled) return
        // The scheduler is rebased before the preference changes and rescheduled after it, with
        // the write inside updateQuietState. save() follows the same order.
        reminderApp.scheduler.rebaseBeforeSettingsChange()
        reminderApp.notifier.updateQuietState {
            preferences.alwaysQuietEnabled = enabled
        }
        reminderApp.scheduler.rescheduleAfterSettingsChange()
        updateAlwaysQuietUi(enabled)
        // Only matters when turning the mode off. It checks the stored ranges, not the unsaved
        // working list, to choose which toast to show.
        val scheduled = !enabled && QuietHours.isQuiet(System.currentTimeMillis(), preferences.quietRanges)
        Toast.makeText(
            this,
            when {
                enabled -> "持续免打扰已开启，所有提醒已暂停"
                scheduled -> "持续免打扰已关闭，当前仍处于定时时段"
                else -> "持续免打扰已关闭，提醒已恢复"
            },
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun updateAlwaysQuietUi(enabled: Boolean) {
        updatingAlwaysSwitch = true
        binding.alwaysQuietSwitch.isChecked = enabled
        updatingAlwaysSwitch = false
        binding.alwaysQuietStatus.apply {
            text = if (enabled) "所有提醒已暂停，直到你手动关闭" else "关闭后按下方定时时段自动生效"
            setTextColor(
                ContextCompat.getColor(
                    this@SettingsActivity,
                    if (enabled) R.color.purple else R.color.text_muted
                )
            )
        }
    }

    private fun showRangeDialog(editIndex: Int?) {
        // A null editIndex means a new range, which defaults to 23:00–08:00, that is 1380 and 480
        // minutes since midnight.
        val existing = editIndex?.let { ranges[it] }
        var startMinute = existing?.startMinute ?: 23 * 60
        var endMinute = existing?.endMinute ?: 8 * 60
        // Chooses which end of the range the shared pickers edit. The timePartToggle listener
        // switches it.
        var editingStart = true
        // Set while showActivePicker loads a stored time into the pickers. Without it, each picker
        // assignment would fire changeListener and write intermediate hour/minute pairs back into
        // the range.
        var updatingPicker = false
        val dialogBinding = DialogQuietRangeBinding.inflate(layoutInflater)
        configurePicker(dialogBinding.hourPicker, 23)
        configurePicker(dialogBinding.minutePicker, 59)

        fun render() {
            dialogBinding.editStartButton.text = "开始"
            dialogBinding.editEndButton.text = "结束"
            // An end earlier than the start means the range crosses midnight. For example,
            // 23:00–08:00 gets the next-day label before the end time.
            val dayLabel = if (endMinute < startMinute) "次日 " else ""
            dialogBinding.rangePreview.text = "每天 ${formatTime(startMinute)} — $dayLabel${formatTime(endMinute)}"
            // Equal start and end is treated as an empty range. The save handler rejects it.
            dialogBinding.rangeError.visibility = if (startMinute == endMinute) View.VISIBLE else View.GONE
        }

        fun showActivePicker() {
            val current = if (editingStart) startMinute else endMinute
            updatingPicker = true
            dialogBinding.hourPicker.value = current / 60
            dialogBinding.minutePicker.value = current % 60
            updatingPicker = false
        }

        val changeListener = NumberPicker.OnValueChangeListener { _, _, _ ->
            if (updatingPicker) return@OnValueChangeListener
            // Gives minutes since midnight from 0 to 1439. For example, hour 7 and minute 45 give
            // 465.
            val value = dialogBinding.hourPicker.value * 60 + dialogBinding.minutePicker.value
            if (editingStart) startMinute = value else endMinute = value
            render()
        }
        dialogBinding.hourPicker.setOnValueChangedListener(changeListener)
        dialogBinding.minutePicker.setOnValueChangedListener(changeListener)
        dialogBinding.timePartToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            editingStart = checkedId == R.id.editStartButton
            showActivePicker()
            render()
        }
        showActivePicker()
        render()

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (existing == null) "添加免打扰时段" else "编辑免打扰时段")
            .setView(dialogBinding.root)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create()
        // The positive button was created with a null listener and is replaced here once the
        // dialog is shown. A failed check then keeps the dialog open, because only the explicit
        // dismiss() below closes it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (startMinute == endMinute) {
                    dialogBinding.rangeError.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                val updated = QuietRange(startMinute, endMinute)
                if (editIndex == null) ranges += updated else ranges[editIndex] = updated
                // Sorting reorders indices. renderRanges runs right away, so the edit and delete
                // handlers capture indices that match the new order.
                ranges.sortBy { it.startMinute }
                renderRanges()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Splits minutes since midnight into a time string, for example 485 becomes "08:05".
     */
    private fun formatTime(value: Int) = "%02d:%02d".format(value / 60, value % 60)

    private fun configurePicker(picker: NumberPicker, maximum: Int) {
        picker.minValue = 0
        picker.maxValue = maximum
        // Without wrapping, the wheel stops at its maximum instead of rolling from 23 to 0 or from
        // 59 to 0.
        picker.wrapSelectorWheel = false
        picker.setFormatter { value -> "%02d".format(value) }
    }

    private fun renderRanges() {
        // The list is rebuilt from scratch on every change. Each row's handlers capture its
        // current index.
        binding.quietList.removeAllViews()
        if (ranges.isEmpty()) {
            binding.quietList.addView(TextView(this).apply {
                text = "暂未设置定时免打扰\n点击“添加”选择每天重复的时间段"
                setTextColor(getColor(R.color.text_muted))
                textSize = 12f
                setLineSpacing(0f, 1.15f)
                setPadding(14.dp(), 14.dp(), 14.dp(), 14.dp())
                setBackgroundResource(R.drawable.bg_empty_state)
            })
            return
        }

        ranges.forEachIndexed { index, range ->
            val item = ItemQuietRangeBinding.inflate(layoutInflater, binding.quietList, false)
            item.quietRangeTime.text = range.label().replace("—", " — ")
            item.quietRangeDetail.text = if (range.endMinute < range.startMinute) {
                "每天重复 · 次日结束 · 点击编辑"
            } else {
                "每天重复 · 点击编辑"
            }
            item.quietRangeCard.setOnClickListener { showRangeDialog(index) }
            item.deleteQuietRange.setOnClickListener { confirmDeleteRange(index, range) }
            binding.quietList.addView(
                item.root,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = 8.dp() }
            )
        }
    }

    private fun confirmDeleteRange(index: Int, range: QuietRange) {
        MaterialAlertDialogBuilder(this)
            .setTitle("删除这个时段？")
            .setMessage(range.label().replace("—", " — "))
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                if (ranges.getOrNull(index) == range) {
                    ranges.removeAt(index)
                    renderRanges()
                }
            }.show()
    }

    private fun save() {
        val name = binding.deviceNameInput.text?.toString()?.trim().orEmpty()
        val minutes = binding.escalationInput.text?.toString()?.toIntOrNull()
        if (name.isEmpty()) { binding.deviceNameInput.error = "请输入设备名称"; return }
        // Anything that does not parse as an integer, and any value below 1, is rejected before
        // any preference is touched.
        if (minutes == null || minutes < 1) { binding.escalationInput.error = "最短为1分钟"; return }
        reminderApp.scheduler.rebaseBeforeSettingsChange()
        reminderApp.preferences.deviceName = name
        reminderApp.preferences.escalationMinutes = minutes
        // Only the quiet ranges are written inside updateQuietState. The device name and
        // escalation interval are set directly before it.
        reminderApp.notifier.updateQuietState {
            reminderApp.preferences.quietRanges = ranges.toList()
        }
        reminderApp.scheduler.rescheduleAfterSettingsChange()
        // The callback is empty, so the result of the rename is not used, and the activity closes
        // without waiting for it.
        reminderApp.api.renameDevice(name) { }
        // Starts the reminder service with the sync action only when the saved settings leave the
        // device outside quiet time.
        if (!reminderApp.preferences.isQuiet()) ContextCompat.startForegroundService(
            this,
            Intent(this, ReminderService::class.java).setAction(ReminderService.ACTION_SYNC)
        )
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
        finish()
    }

    // Converts dp to pixels using the current display density.
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()
}
