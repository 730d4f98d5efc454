/*
 * Maps reminder type codes to display labels; unknown codes are returned unchanged.
 */
package com.melnevia.agentreminder

object ReminderTypes {
    fun label(type: String): String = when (type) {
        "completed" -> "任务完成"
        "question" -> "等待回答"
        "error" -> "运行异常"
        "action_required" -> "等待人工操作"
        else -> type
    }
}
