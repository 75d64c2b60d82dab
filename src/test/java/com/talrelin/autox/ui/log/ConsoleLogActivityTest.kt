/*
 * Logs lines through a ConsoleImpl on the application context, then launches ConsoleLogActivity,
 * whose own console restores them from the shared store. It drives the top bar and menu through
 * Compose test lookups. Cases cover copying all lines to the clipboard, and a toast in place of
 * copy or select on an empty log. They also cover selecting rows in the ConsoleView and copying or
 * cancelling. Saving writes the export to a document chosen through ACTION_CREATE_DOCUMENT, and
 * sharing sends the log through a chooser with a FileProvider URI.
 */
package com.talrelin.autox.ui.log

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pridavo.lormerex.core.console.ConsoleImpl
import com.pridavo.lormerex.core.console.ConsoleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConsoleLogActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private var scenario: ActivityScenario<ConsoleLogActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch(vararg lines: String): ConsoleLogActivity {
        // Lines go in before launch, because the activity's console reads the store only when it
        // is created.
        val console = ConsoleImpl(context)
        lines.forEach { console.log(it) }
        lateinit var activity: ConsoleLogActivity
        // The activity captured inside onActivity is the one returned to the test.
        scenario = ActivityScenario.launch(ConsoleLogActivity::class.java).onActivity { activity = it }
        return activity
    }

    private fun clip() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /** Lets the controller's worker thread finish and its result reach the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds with 10 ms sleeps, about five seconds, before failing with the latest
        // toast text for diagnosis.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("still waiting; last toast: " + ShadowToast.getTextOfLatestToast())
    }

    private fun menu(item: String) {
        // Opens the overflow menu, found by its "More" description, then picks the item by its
        // text.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun copyAllPutsTheWholeLogOnTheClipboard() {
        launch("first", "second")
        compose.onNodeWithContentDescription("Copy all").performClick()
        assertEquals("first\nsecond", clip())
    }

    @Test
    fun anEmptyLogOnlyToasts() {
        launch()
        compose.onNodeWithContentDescription("Copy all").performClick()
        assertEquals("The log is empty", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        menu("Select lines")
        assertEquals("The log is empty", ShadowToast.getTextOfLatestToast())
        // The More button still showing means selection mode was not entered.
        compose.onNodeWithContentDescription("More").assertExists()
    }

    @Test
    fun selectionCopiesTheTappedRowsThenCloses() {
        val activity = launch("a", "b", "c")
        menu("Select lines")
        compose.onNodeWithText("0 selected").assertExists()
        // Clicks the second row directly on the list; in multiple-choice mode this toggles it and
        // reports one selected.
        findConsoleView(activity).performItemClick(null, 1, 1)
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("Copy").performClick()
        assertEquals("b", clip())
        // Copying leaves selection mode, so the normal bar with More returns.
        compose.onNodeWithContentDescription("More").assertExists()

        menu("Select lines")
        compose.onNodeWithText("Select all").performClick()
        compose.onNodeWithText("3 selected").assertExists()
        compose.onNodeWithContentDescription("Cancel").performClick()
        compose.onNodeWithContentDescription("More").assertExists()
        menu("Select lines")
        // Cancel cleared the earlier Select all, so a fresh selection starts at zero.
        compose.onNodeWithText("0 selected").assertExists()
    }

    @Test
    fun saveWritesTheExportToTheChosenDocument() {
        val activity = launch("saved line")
        menu("Save to file")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The old content is longer than the export, so the startsWith check below fails unless
        // saving replaces what was there.
        val target = File(context.cacheDir, "out.txt").apply { writeText("x".repeat(5000)) }
        // Feeds the create-document result back as if this file had been picked.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // Saving completes off the main thread; the success toast marks that it is done.
        waitFor { ShadowToast.getTextOfLatestToast() == "Log saved" }
        val text = target.readText()
        assertTrue(text, text.startsWith("Lormerex (com.pridavo.lormerex) console log\n"))
        assertTrue(text, text.endsWith("Log entries: 1\n" + "=".repeat(40) + "\nsaved line\n"))
    }

    @Test
    fun shareOffersTheLogFileThroughTheFileProvider() {
        val activity = launch("shared line")
        menu("Share")
        lateinit var chooser: Intent
        // The chooser is polled for because it starts only after the worker thread's result
        // reaches the main thread.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.pridavo.lormerex.fileprovider", uri.authority)
        // Reading through the content resolver shows that the shared file holds the export, ending
        // in its one line.
        val shared = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(shared, shared.endsWith("shared line\n"))
    }

    private fun findConsoleView(activity: Activity): ConsoleView {
        // Breadth-first search from the decor view for the ConsoleView the activity hosts in its
        // AndroidView.
        val views = ArrayList<android.view.View>(listOf(activity.window.decorView))
        while (true) {
            val view = views.removeAt(0)
            if (view is ConsoleView) return view
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { views.add(view.getChildAt(it)) }
        }
    }
}
