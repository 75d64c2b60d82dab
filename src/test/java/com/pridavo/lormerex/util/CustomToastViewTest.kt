/*
 * Drives CustomToastView under Robolectric and inspects the windows it adds through the shadow
 * window manager. Messages queue one after another, each shown for the configured duration. A
 * message with override set replaces the one shown and drops the queue, and dismissAll removes
 * everything. Style options reach the view: text colour, background colour and alpha, plus a
 * horizontal padding scaled by display density while the top padding stays at 3 dp. A base64
 * data-URI icon is shown, and a malformed one hides the icon; with log set, the message and then
 * the icon failure reach the console.
 */
package com.pridavo.lormerex.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pridavo.lormerex.R
import com.pridavo.lormerex.core.console.ConsoleImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CustomToastViewTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val console = ConsoleImpl(context)
    private val toast = CustomToastView(context, console)
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE))

    private fun shown(): List<View> {
        // Idles the main looper first, so window additions and removals already posted have run.
        shadowOf(Looper.getMainLooper()).idle()
        return windows.views
    }

    private fun View.message() = findViewById<TextView>(R.id.tv_toast_message).text.toString()

    private fun View.icon() = findViewById<ImageView>(R.id.iv_toast_icon)

    /** Runs the duration timers on the toast thread, then the removal they post to the main thread. */
    private fun elapse(millis: Long) {
        // Under Robolectric this advances the fake clock rather than blocking, so pending duration
        // timers come due.
        SystemClock.sleep(millis)
        ShadowLooper.getAllLoopers().filter { it.thread.name == "ToastThread" }
            .forEach { shadowOf(it).idle() }
    }

    @Test
    fun queuedMessagesFollowOneAnotherAndOverrideClearsThem() {
        toast.init(mapOf("duration" to 1000.0))
        toast.show("first", mapOf("textColor" to Color.RED, "textSize" to 20, "bg" to Color.BLUE, "padding" to 7, "alpha" to 0.5))
        toast.show("second", null)
        val first = shown().single()
        assertEquals("first", first.message())
        assertEquals(Color.RED, first.findViewById<TextView>(R.id.tv_toast_message).currentTextColor)
        assertEquals(Color.BLUE, (first.background as GradientDrawable).color!!.defaultColor)
        assertEquals(0.5f, first.alpha)
        val density = context.resources.displayMetrics.density
        assertEquals((7 * density).toInt(), first.paddingLeft)
        assertEquals((3 * density).toInt(), first.paddingTop)

        // After the 1000 ms duration set by init, the first message is removed and the queued
        // second one takes its place.
        elapse(1000)
        assertEquals(listOf("second"), shown().map { it.message() })

        toast.show("queued", null)
        toast.show("now", mapOf("override" to true))
        // override shows "now" at once and discards "queued", so once its duration passes nothing
        // remains.
        assertEquals(listOf("now"), shown().map { it.message() })
        elapse(2000)
        assertEquals(emptyList<View>(), shown())
    }

    @Test
    fun iconDecodesAndMalformedIconIsLoggedWithLoggedMessages() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val icon = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        toast.show("with icon", mapOf("icon" to icon, "override" to true))
        assertEquals(View.VISIBLE, shown().single().icon().visibility)

        toast.show("broken", mapOf("icon" to "*not base64*", "log" to true, "override" to true))
        // The bad icon leaves the ImageView gone while the message itself still shows.
        assertEquals(View.GONE, shown().single().icon().visibility)
        val logged = console.snapshotLogs().map { it.content }
        // The message comes second to last; the line logged after it must start with the fixed
        // prefix asserted below.
        assertEquals("broken", logged[logged.size - 2])
        assertTrue(logged.last(), logged.last().startsWith("自定义 Toast icon base64 解码失败"))
    }

    @Test
    fun dismissAllRemovesShownAndQueuedMessages() {
        toast.show("a", null)
        toast.show("b", null)
        assertEquals(1, shown().size)
        toast.dismissAll()
        assertEquals(emptyList<View>(), shown())
        // Waiting past any duration must not bring back the message that was queued before
        // dismissAll.
        elapse(5000)
        assertEquals(emptyList<View>(), shown())
        toast.show("c", null)
        assertEquals(listOf("c"), shown().map { it.message() })
    }
}
