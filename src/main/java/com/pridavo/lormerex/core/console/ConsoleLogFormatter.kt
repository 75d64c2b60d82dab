/*
 * Joins console log entries into newline-separated text in three ways: all of them, only the
 * newest that fit a character limit, or all of them under a header for export. joinLatest and
 * buildExport both build on join, and Text pairs the produced text with how many entries it
 * covers.
 */
package com.pridavo.lormerex.core.console

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ConsoleLogFormatter {

    @JvmStatic
    fun join(entries: List<LogEntry>): String {
        return buildString {
            entries.forEachIndexed { index, entry ->
                if (index > 0) {
                    append('\n')
                }
                append(entry.content)
            }
        }
    }

    @JvmStatic
    fun joinLatest(entries: List<LogEntry>, maxChars: Int): Text {
        if (entries.isEmpty()) {
            return Text("", 0)
        }

        // Walk back from the newest entry while the joined text (with separators) still fits.
        var startIndex = entries.size
        var totalLength = 0
        while (startIndex > 0) {
            // Each entry counts one extra character for a separator. With maxChars 10 and entries
            // "abc" and "defgh", the total goes 6, then 10, so both are kept and "abc\ndefgh"
            // comes back with count 2.
            totalLength += entries[startIndex - 1].content.length + 1
            if (totalLength > maxChars) {
                break
            }
            startIndex--
        }

        // Reached when the newest entry plus its separator is already over the limit; only its
        // last maxChars characters are kept.
        if (startIndex == entries.size) {
            val latestEntry = entries.last().content
            return Text(latestEntry.takeLast(maxChars), 1)
        }

        return Text(join(entries.subList(startIndex, entries.size)), entries.size - startIndex)
    }

    @JvmStatic
    fun buildExport(header: String, entries: List<LogEntry>): String {
        return buildString {
            append(header.trimEnd())
            append("\nLog entries: ")
            append(entries.size)
            append('\n')
            append("=".repeat(40))
            append('\n')
            append(join(entries))
            append('\n')
        }
    }

    @JvmStatic
    fun exportFileName(timeMillis: Long): String {
        // Locale.US keeps the digits in the name ASCII whatever the device locale is.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(timeMillis))
        return "autox-log-$timestamp.txt"
    }

    class Text(val text: String, val count: Int)
}
