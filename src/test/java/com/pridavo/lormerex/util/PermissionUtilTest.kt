/*
 * Tests PermissionUtil.showPermissionDialog against the manage-external-storage app op. When the
 * op is not allowed, it shows a MaterialDialog with the hint title, the permission request text,
 * and OK and Cancel buttons. OK runs the callback once and closes the dialog; Cancel closes it
 * without running the callback. When access is allowed, no dialog appears.
 */
package com.pridavo.lormerex.util

import android.app.Activity
import android.app.AppOpsManager
import android.os.Process
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.pridavo.lormerex.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionUtilTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Counts callback runs across both dialogs of a test.
     */
    private var calls = 0

    /** Environment.isExternalStorageManager reads the storage volume and the app's uid, which a device has. */
    @Before
    fun deviceStorageAndUid() {
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(activity.packageManager).setPackagesForUid(Process.myUid(), activity.packageName)
    }

    /**
     * Sets the op mode for this app's uid and package, which is what the storage-manager check
     * reads.
     */
    private fun storageAccess(mode: Int) = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, mode)

    private fun dialog(): MaterialDialog {
        PermissionUtil.showPermissionDialog(activity) { calls++ }
        // Takes the newest dialog Robolectric has seen as the one this call showed.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun missingAccessShowsTheDialogWhoseOkRunsTheCallback() {
        storageAccess(AppOpsManager.MODE_IGNORED)
        val dialog = dialog()
        assertEquals(activity.getString(R.string.text_hint), dialog.titleView.text.toString())
        assertEquals(activity.getString(R.string.text_request_permission), dialog.contentView!!.text.toString())
        assertEquals(activity.getString(R.string.ok), dialog.getActionButton(DialogAction.POSITIVE).text.toString())
        assertEquals(activity.getString(R.string.cancel), dialog.getActionButton(DialogAction.NEGATIVE).text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(1, calls)
        assertFalse(dialog.isShowing)

        val cancelled = dialog()
        cancelled.getActionButton(DialogAction.NEGATIVE).performClick()
        // Still 1: the negative button does not run the callback.
        assertEquals(1, calls)
        assertFalse(cancelled.isShowing)
    }

    @Test
    fun grantedAccessShowsNothing() {
        storageAccess(AppOpsManager.MODE_ALLOWED)
        PermissionUtil.showPermissionDialog(activity) { calls++ }
        // No dialog was ever shown in this test, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
