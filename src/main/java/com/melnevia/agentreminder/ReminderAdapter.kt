/*
 * Shows a list of reminders in a RecyclerView, one row per reminder, with a type badge, project,
 * summary, submit time, an acknowledgement or attempt line, an action button and a countdown chip.
 * submit replaces the whole list and rebinds every row. refreshCountdowns stamps a new shared time
 * and posts a partial payload, so only the countdown chip is redrawn through bindCountdown instead
 * of the full bind. countdownNow is shared by all rows, so one refresh pass shows every countdown
 * against the same instant. The countdown state comes from the optional countdownProvider, and
 * strongMode hides the chip and shows attempt counts instead.
 */
package com.melnevia.agentreminder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * onAction receives the row's reminder when its button is tapped, whatever its status. With no
 * countdownProvider every pending row shows the preparing chip.
 */
class ReminderAdapter(
    private val onAction: (Reminder) -> Unit,
    private val strongMode: Boolean = false,
    private val countdownProvider: ((Reminder, Long) -> ReminderTimerSnapshot)? = null,
) : RecyclerView.Adapter<ReminderAdapter.Holder>() {
    /**
     * Owned by the adapter: submit copies the caller's elements in, so later changes to the
     * caller's list do not reach the rows.
     */
    private val items = mutableListOf<Reminder>()
    /**
     * Reference time passed to every bind and bindCountdown, so all rows in one pass compute
     * remaining time from the same instant.
     */
    private var countdownNow: Long = System.currentTimeMillis()

    fun submit(reminders: List<Reminder>) {
        items.clear()
        items.addAll(reminders)
        // Reset on submit so the full rebind that follows does not show countdowns computed from
        // an older refresh time.
        countdownNow = System.currentTimeMillis()
        notifyDataSetChanged()
    }

    fun refreshCountdowns(now: Long = System.currentTimeMillis()) {
        countdownNow = now
        // The range notify is skipped when there are no rows, since there is nothing to redraw.
        if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_COUNTDOWN)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reminder, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], countdownNow)
    }

    /**
     * A refresh posts only PAYLOAD_COUNTDOWN, so its presence means just the chip needs redrawing.
     * An empty payload list means a full rebind.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (PAYLOAD_COUNTDOWN in payloads) {
            holder.bindCountdown(items[position], countdownNow)
        } else {
            holder.bind(items[position], countdownNow)
        }
    }

    /**
     * Tries an offset timestamp, then an instant, then a local date-time read in the system zone,
     * each converted to the system zone. If all three fail, the raw text is shown with 'T'
     * replaced by a space and cut to 19 characters. Null or blank input gives the placeholder.
     */
    private fun formatLocalTime(raw: String?): String {
        if (raw.isNullOrBlank()) return "正在同步"
        val zone = ZoneId.systemDefault()
        val localDateTime = runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone) }
            .recoverCatching { Instant.parse(raw).atZone(zone) }
            .recoverCatching { LocalDateTime.parse(raw).atZone(zone) }
            .getOrNull()
        return localDateTime?.format(DISPLAY_TIME) ?: raw.replace('T', ' ').take(19)
    }

    private fun formatDuration(remainingMs: Long): String {
        // Rounds up to whole seconds and clamps negatives to zero. For example, 61,500 ms gives
        // (61500 + 999) / 1000 = 62 s, shown as "01:02". 3,600,000 ms gives "1:00:00", and -5 ms
        // gives "00:00".
        val totalSeconds = (remainingMs.coerceAtLeast(0) + 999) / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds) else String.format(Locale.CHINA, "%02d:%02d", minutes, seconds)
    }

    /**
     * Text plus background and text colour resources for the countdown chip, chosen per timer
     * phase.
     */
    private data class CountdownPresentation(
        val text: String,
        @param:ColorRes val background: Int,
        @param:ColorRes val foreground: Int,
    )

    /**
     * Looks up each child view once per inflated row. The holder is then reused for other
     * reminders.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val type: TextView = view.findViewById(R.id.type)
        private val project: TextView = view.findViewById(R.id.project)
        private val summary: TextView = view.findViewById(R.id.summary)
        private val countdown: TextView = view.findViewById(R.id.countdown)
        private val time: TextView = view.findViewById(R.id.time)
        private val ackInfo: TextView = view.findViewById(R.id.ackInfo)
        private val action: MaterialButton = view.findViewById(R.id.action)

        /**
         * Sets every view and the click listener on each call, because a recycled row would
         * otherwise keep values from the reminder it showed before.
         */
        fun bind(reminder: Reminder, now: Long) {
            type.text = ReminderTypes.label(reminder.reminderType)
            styleType(reminder.reminderType)
            project.text = reminder.projectName
            summary.text = reminder.summary
            time.text = "提交时间 · ${formatLocalTime(reminder.agentTime)}"
            bindCountdown(reminder, now)
            // Any status other than "acknowledged" takes the pending styling, not only "pending"
            // itself.
            val acknowledged = reminder.status == "acknowledged"
            if (acknowledged) {
                ackInfo.visibility = View.VISIBLE
                // When no device name is recorded, a fixed placeholder stands in for it.
                ackInfo.text = "${reminder.acknowledgedDeviceName ?: "本机待同步"} 已知晓 · ${formatLocalTime(reminder.acknowledgedAt)}"
                ackInfo.setTextColor(color(R.color.success))
                action.text = "删除历史"
                styleAction(pending = false)
            } else {
                // Text and colour are set even while the line stays hidden. It shows only in
                // strong mode after at least one attempt.
                ackInfo.visibility = if (strongMode && reminder.attemptCount > 0) View.VISIBLE else View.GONE
                ackInfo.text = "强提醒 · 第 ${reminder.attemptCount}/${ReminderScheduler.MAX_ATTEMPTS} 次"
                ackInfo.setTextColor(color(R.color.warning))
                action.text = "已知晓"
                styleAction(pending = true)
            }
            // The listener is replaced on each bind, so it always captures the reminder now shown
            // in this row.
            action.setOnClickListener { onAction(reminder) }
        }

        fun bindCountdown(reminder: Reminder, now: Long) {
            // Strong mode and non-pending reminders hide the chip and leave its old text and
            // colours untouched.
            if (strongMode || reminder.status != "pending") {
                countdown.visibility = View.GONE
                return
            }
            countdown.visibility = View.VISIBLE
            val snapshot = countdownProvider?.invoke(reminder, now)
            // A missing provider or snapshot falls into the preparing case together with
            // PREPARING.
            val presentation = when (snapshot?.phase) {
                null, ReminderTimerPhase.PREPARING -> CountdownPresentation(
                    "正在准备首次强提醒",
                    R.color.surface_subtle,
                    R.color.text_muted,
                )
                ReminderTimerPhase.NOTIFY -> CountdownPresentation(
                    if (snapshot.frozen) "免打扰中 · 倒计时尚未开始" else "普通提醒即将送达 · 倒计时尚未开始",
                    R.color.purple_surface,
                    R.color.purple,
                )
                // Order matters. Expiry is checked before frozen, so a frozen timer at 0 ms reads
                // as waiting to resume rather than frozen at "00:00".
                ReminderTimerPhase.INITIAL -> when {
                    snapshot.remainingMs <= 0L && snapshot.frozen -> CountdownPresentation("免打扰中 · 首次强提醒等待恢复", R.color.purple_surface, R.color.purple)
                    snapshot.remainingMs <= 0L -> CountdownPresentation("首次强提醒已到期", R.color.alert_red_soft, R.color.alert_red)
                    snapshot.frozen -> CountdownPresentation("免打扰中 · 倒计时冻结 ${formatDuration(snapshot.remainingMs)}", R.color.purple_surface, R.color.purple)
                    else -> CountdownPresentation("距首次强提醒 · ${formatDuration(snapshot.remainingMs)}", R.color.brand_soft, R.color.brand_dark)
                }
                ReminderTimerPhase.RING -> CountdownPresentation("强提醒进行中 · 剩余 ${formatDuration(snapshot.remainingMs)}", R.color.alert_red_soft, R.color.alert_red)
                ReminderTimerPhase.RING_PAUSED -> CountdownPresentation("免打扰中 · 强提醒剩余冻结 ${formatDuration(snapshot.remainingMs)}", R.color.purple_surface, R.color.purple)
                // The frozen flag switches both the text and the colour pair from warning to
                // purple.
                ReminderTimerPhase.RETRY -> CountdownPresentation(
                    if (snapshot.frozen) "免打扰中 · 下次强提醒倒计时冻结 ${formatDuration(snapshot.remainingMs)}"
                    else "距下次强提醒 · ${formatDuration(snapshot.remainingMs)}",
                    if (snapshot.frozen) R.color.purple_surface else R.color.warning_surface,
                    if (snapshot.frozen) R.color.purple else R.color.warning,
                )
                ReminderTimerPhase.DISMISSED -> CountdownPresentation("强提醒已关闭 · 仍待知晓", R.color.surface_subtle, R.color.text_muted)
                ReminderTimerPhase.FINISHED -> CountdownPresentation("强提醒次数已结束 · 仍待知晓", R.color.surface_subtle, R.color.text_muted)
            }
            countdown.text = presentation.text
            // Tints the chip's background drawable rather than replacing it.
            countdown.backgroundTintList = ColorStateList.valueOf(color(presentation.background))
            countdown.setTextColor(color(presentation.foreground))
        }

        private fun styleType(reminderType: String) {
            // Unknown types fall back to the brand colour pair.
            val (bg, fg) = when (reminderType) {
                "completed" -> R.color.success_surface to R.color.success
                "question" -> R.color.purple_surface to R.color.purple
                "error" -> R.color.alert_red_soft to R.color.alert_red
                "action_required" -> R.color.warning_surface to R.color.warning
                else -> R.color.brand_soft to R.color.brand_dark
            }
            type.backgroundTintList = ColorStateList.valueOf(color(bg))
            type.setTextColor(color(fg))
        }

        private fun styleAction(pending: Boolean) {
            if (pending) {
                action.backgroundTintList = ColorStateList.valueOf(color(R.color.brand))
                action.setTextColor(color(R.color.white))
                // Zero width removes any outline left from acknowledged styling on a recycled row.
                // The stroke colour is left as it was but is not drawn.
                action.strokeWidth = 0
            } else {
                action.backgroundTintList = ColorStateList.valueOf(color(R.color.white))
                action.setTextColor(color(R.color.alert_red))
                action.strokeColor = ColorStateList.valueOf(color(R.color.alert_red))
                action.strokeWidth = itemView.resources.getDimensionPixelSize(R.dimen.stroke_width)
            }
        }

        /**
         * Resolves the colour resource through the row's context.
         */
        private fun color(@ColorRes resource: Int): Int = ContextCompat.getColor(itemView.context, resource)
    }

    companion object {
        /**
         * Marker compared in the payload overload of onBindViewHolder.
         */
        private const val PAYLOAD_COUNTDOWN = "countdown"
        /**
         * Month and day without padding, then a 24-hour time with seconds.
         */
        private val DISPLAY_TIME: DateTimeFormatter =
            DateTimeFormatter.ofPattern("M月d日 HH:mm:ss", Locale.CHINA)
    }
}
