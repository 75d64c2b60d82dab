/*
 * The app's accessibility service. instance is the connected service, set when the system connects
 * it and cleared when it goes away.
 */
package com.pridavo.view.accessibility

import android.view.accessibility.AccessibilityEvent

class AccessibilityService : android.accessibilityservice.AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        var instance: AccessibilityService? = null
            private set

        /** Turns the connected service off; false when none is connected. */
        fun disable(): Boolean {
            val service = instance ?: return false
            service.disableSelf()
            instance = null
            return true
        }
    }
}
