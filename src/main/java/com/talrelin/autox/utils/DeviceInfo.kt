/*
 * Builds three newline-ended lines of text: the device maker and model, the Android release with
 * its API level, and the app's version name.
 */
package com.talrelin.autox.utils

import android.content.Context
import android.os.Build

/** The device part of an exported log's header. */
class DeviceInfo(context: Context) {

    /**
     * Read once, when the object is built.
     */
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    override fun toString(): String = buildString {
        append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        append("App version: ").append(appVersion).append('\n')
    }
}
