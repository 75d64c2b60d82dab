/*
 * Pins the formatter's outputs. Lines are joined by newlines. The export is the header with its
 * trailing whitespace trimmed, an entry count, a 40-character rule and one line per entry. Other
 * cases cover the newest lines that fit a length budget and a timestamped export file name.
 */
package com.pridavo.lormerex.core.console

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale
import java.util.TimeZone

class ConsoleLogFormatterTest {
    private fun entries(vararg texts: String) = texts.map { LogEntry(0, 3, it, true) }

    @Test
    fun joinsAndExports() {
        assertEquals("a\nb\nc", ConsoleLogFormatter.join(entries("a", "b", "c")))
        assertEquals(
            "H\nLog entries: 2\n" + "=".repeat(40) + "\na\nb\n",
            ConsoleLogFormatter.buildExport("H \n", entries("a", "b")),
        )
    }

    @Test
    fun joinLatestKeepsNewestThatFit() {
        // With budget 10, "abc\ndefgh" takes 9 characters; adding "zz" and its newline would make
        // 12, so two lines fit.
        val fit = ConsoleLogFormatter.joinLatest(entries("zz", "abc", "defgh"), 10)
        assertEquals("abc\ndefgh", fit.text)
        assertEquals(2, fit.count)
        // A newest line longer than the budget is cut to its last 4 characters and still counts as
        // one.
        val tooLong = ConsoleLogFormatter.joinLatest(entries("a", "0123456789"), 4)
        assertEquals("6789", tooLong.text)
        assertEquals(1, tooLong.count)
        assertEquals(0, ConsoleLogFormatter.joinLatest(emptyList(), 10).count)
    }

    @Test
    fun exportFileNameUsesAsciiDigitsWhateverTheLocale() {
        val (zone, locale) = TimeZone.getDefault() to Locale.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"))
            assertEquals("autox-log-20231114-221320.txt", ConsoleLogFormatter.exportFileName(1_700_000_000_000L))
        } finally {
            TimeZone.setDefault(zone)
            Locale.setDefault(locale)
        }
    }
}
