/*
 * Checks for broad storage access and, when it is missing, shows a confirm dialog whose OK button
 * runs the caller's callback.
 */
package com.pridavo.lormerex.util

import android.content.Context
import android.os.Build
import android.os.Environment
import com.afollestad.materialdialogs.MaterialDialog
import com.pridavo.lormerex.R

object PermissionUtil {
    
    fun checkStoragePermission(): Boolean {
        // From Android 11 onward the test is all-files access; before that, it is whether the
        // external storage root can be read.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            Environment.getExternalStorageDirectory().canRead()
        }
    }

    /**
     * Shows nothing when access is already granted; Cancel only closes the dialog.
     */
    fun showPermissionDialog(context: Context, onPositive: () -> Unit) {
        if (!checkStoragePermission()) {
            MaterialDialog.Builder(context)
                .title(R.string.text_hint)
                .content(R.string.text_request_permission)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive { _, _ -> onPositive() }
                .show()
        }
    }
}
