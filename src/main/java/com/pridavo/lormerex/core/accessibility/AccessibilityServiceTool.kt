/*
 * Enables the app's accessibility service in the secure settings through a root shell, then waits
 * for the system to connect it.
 */
package com.pridavo.lormerex.core.accessibility

import com.pridavo.view.accessibility.AccessibilityService

object AccessibilityServiceTool {

    private const val SERVICE = "com.pridavo.lormerex/com.pridavo.view.accessibility.AccessibilityService"

    /** Adds the service to the enabled ones (keeping the others) and turns accessibility on. */
    private const val ENABLE_COMMAND =
        "enabled=\$(settings get secure enabled_accessibility_services); " +
            "settings put secure enabled_accessibility_services \"\${enabled#null}:$SERVICE\" && " +
            "settings put secure accessibility_enabled 1"

    /** Returns whether the service was connected within [timeoutMs]. */
    fun enableAccessibilityServiceByRootAndWaitFor(timeoutMs: Long): Boolean {
        val exitCode = try {
            Runtime.getRuntime().exec(arrayOf("su", "-c", ENABLE_COMMAND)).waitFor()
        } catch (e: java.io.IOException) {
            return false
        }
        if (exitCode != 0) return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (AccessibilityService.instance == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        return AccessibilityService.instance != null
    }
}
