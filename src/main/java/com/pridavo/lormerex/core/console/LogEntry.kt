package com.pridavo.lormerex.core.console

/**
 * One console log line: what ConsoleLogStore reads back, ConsoleImpl keeps in allLogs and
 * ConsoleLogFormatter joins by [content].
 */
data class LogEntry(
    val id: Int,
    val level: Int,
    val content: String,
    val newLine: Boolean,
)
