/*
 * Checks that a line logged with an embedded newline is kept in the console and persisted. A
 * second ConsoleImpl, built on a wrapping context, must restore the same entries from one shared
 * store file under the files directory.
 */
package com.pridavo.lormerex.core.console

import android.content.ContextWrapper
import com.pridavo.lormerex.runtime.api.Console
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConsoleImplTest {
    @Test
    fun loggedLineReachesANewConsoleThroughTheStore() {
        val app = RuntimeEnvironment.getApplication()
        val console = ConsoleImpl(app)
        (console as Console).log("hello\nworld")
        assertEquals("hello\nworld", console.snapshotLogs().last().content)
        assertEquals(console.allLogs, console.snapshotLogs())

        val restored = ConsoleImpl(ContextWrapper(app)).allLogs
        assertEquals(console.snapshotLogs(), restored)
        assertTrue(File(app.filesDir, "console_logs/console.log").isFile)
        // forContext hands back the same store for the application and for a wrapper around it.
        assertSame(ConsoleLogStore.forContext(app), ConsoleLogStore.forContext(ContextWrapper(app)))
    }
}
