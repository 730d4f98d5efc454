package com.melnevia.agentreminder

/**
 * A daily quiet interval in minutes after midnight. `startMinute = 10:00` and
 * `endMinute = 20:00` means 10am-8pm. If the end is earlier than the start, the
 * interval crosses midnight, for example 22:00-07:00.
 */
data class QuietRange(val startMinute: Int, val endMinute: Int) {
    init {
        // Minutes 0..1439, so 24:00 cannot be written.
        require(startMinute in 0 until 24 * 60)
        require(endMinute in 0 until 24 * 60)
        // Equal ends are rejected, so a range is never empty or a full day.
        require(startMinute != endMinute)
    }

    fun label(): String = "${format(startMinute)}—${format(endMinute)}"

    /**
     * 1330 formats as "22:10".
     */
    private fun format(value: Int): String = "%02d:%02d".format(value / 60, value % 60)
}
