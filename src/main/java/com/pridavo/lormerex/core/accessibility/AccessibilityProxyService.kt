/*
 * A bound service that hands clients a binder for checking, turning on or turning off the
 * accessibility service, where "enabled" always means AccessibilityService.instance is non-null.
 * ensureEnabled returns at once if an instance exists; otherwise it tries to enable the service
 * through root, waits up to 2000 ms, and checks the instance again.
 */
package com.pridavo.lormerex.core.accessibility

import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.pridavo.app.service.AbstractAutoService
import com.pridavo.view.accessibility.AccessibilityService

class AccessibilityProxyService : AbstractAutoService() {

    private val binder = object : IAccessibilityProxyService.Stub() {

        override fun isEnabled(): Boolean {
            return AccessibilityService.instance != null
        }

        override fun ensureEnabled(): Boolean {
            if (AccessibilityService.instance != null) {
                return true
            }

            // The result is only logged; the return value is read from the instance after the
            // wait.
            val result = AccessibilityServiceTool.enableAccessibilityServiceByRootAndWaitFor(2_000)
            Log.d("AccessibilityService", "代理service, result: $result, instance: ${AccessibilityService.instance}")
            return AccessibilityService.instance != null
        }

        override fun disable(): Boolean {
            return AccessibilityService.disable()
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
}
