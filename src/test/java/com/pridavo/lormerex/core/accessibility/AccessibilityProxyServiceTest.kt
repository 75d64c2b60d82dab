/*
 * Tests an accessibility proxy, bound as a Robolectric service, against the AccessibilityService
 * companion state. Without a connected instance, the proxy reports off and cannot disable. Its
 * ensure-enabled call then writes both secure settings through the stubs but still returns false.
 * After onServiceConnected has run, the proxy reports on until disable clears instance. Each test
 * starts and ends with AccessibilityService.disable(), and the settings file is deleted first, so
 * no instance or setting carries over.
 */
package com.pridavo.lormerex.core.accessibility

import android.content.Intent
import com.pridavo.view.accessibility.AccessibilityService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs against stubs/su and stubs/settings, which the pom puts on the PATH. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityProxyServiceTest {
    /**
     * Where the settings stub keeps its key=value lines: the path in STUB_SETTINGS_FILE, or else a
     * fixed temporary path.
     */
    private val settings = File(System.getenv("STUB_SETTINGS_FILE") ?: "/tmp/stub-settings")
    private lateinit var proxy: IAccessibilityProxyService

    @Before
    fun bind() {
        AccessibilityService.disable()
        settings.delete()
        val service = Robolectric.buildService(AccessibilityProxyService::class.java).create().get()
        proxy = IAccessibilityProxyService.Stub.asInterface(service.onBind(Intent()))
    }

    @After
    fun reset() {
        AccessibilityService.disable()
    }

    @Test
    fun withoutInstance_enablesThroughRootButStaysOff() {
        assertFalse(proxy.isEnabled)
        assertFalse(proxy.disable())

        assertFalse(proxy.ensureEnabled())
        // Splitting at the first '=' keeps a value whole even when it contains '=' itself.
        val values = settings.readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        assertTrue(values["enabled_accessibility_services"].orEmpty().contains(SERVICE))
        assertEquals("1", values["accessibility_enabled"])
    }

    @Test
    fun withConnectedInstance_isOnUntilDisabled() {
        val service = Robolectric.buildService(AccessibilityService::class.java).create().get()
        // onServiceConnected is not public, so reflection calls it to set instance the way a
        // system connection would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)

        assertTrue(proxy.isEnabled)
        assertTrue(proxy.ensureEnabled())
        assertTrue(proxy.disable())
        assertNull(AccessibilityService.instance)
        assertFalse(proxy.isEnabled)
    }

    private companion object {
        const val SERVICE = "com.pridavo.lormerex/com.pridavo.view.accessibility.AccessibilityService"
    }
}
