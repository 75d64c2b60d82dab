/*
 * Turns console log entries into clipboard text, a saved text document or a shared file, and
 * mirrors the console view's selection state into Compose state for the UI. Whole-log actions work
 * on a snapshot from the console, while copySelected reads the view's selected entries and clears
 * the selection only after a successful copy. Saving takes two steps: saveToFile builds the export
 * text into pendingSaveText and launches the document picker, then the picker callback writes that
 * text on a background thread. Sharing writes a file on a worker thread and returns to the UI
 * thread to open a chooser. Failures are reported as toasts rather than thrown.
 */
package com.talrelin.autox.ui.log

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.talrelin.autox.utils.DeviceInfo
import com.pridavo.toast
import com.pridavo.lormerex.R
import com.pridavo.lormerex.core.console.ConsoleImpl
import com.pridavo.lormerex.core.console.ConsoleLogFormatter
import com.pridavo.lormerex.core.console.ConsoleView
import com.pridavo.lormerex.core.console.LogEntry
import com.pridavo.util.ClipboardUtil
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Console 日志的「操作层」：复制全部 / 选中、保存到文件、系统分享、进入/退出选中模式。
 * 通过 [selectionMode]/[selectedCount] 向 UI 暴露与 [ConsoleView] 同步的选中状态。
 */
class ConsoleLogController(
    private val activity: ComponentActivity,
    private val console: ConsoleImpl,
    private val consoleView: ConsoleView
) {

    /** 由 ConsoleView 的选中回调更新，供 UI 观察。 */
    var selectionMode by mutableStateOf(false)
        private set
    var selectedCount by mutableIntStateOf(0)
        private set

    /**
     * Holds the export text between saveToFile and the picker callback. It is cleared when the
     * launch fails and every time the callback runs, so old text is never written twice.
     */
    private var pendingSaveText: String? = null

    /**
     * AndroidX requires registerForActivityResult before the activity reaches STARTED, so this
     * controller has to be constructed during activity setup, such as in onCreate.
     */
    private val saveFileLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> onSaveTargetChosen(uri) }

    init {
        // This listener is the only writer of selectionMode and selectedCount, which is why both
        // setters are private.
        consoleView.setSelectionListener { selectOn, count ->
            selectionMode = selectOn
            selectedCount = count
        }
    }

    // --- actions -----------------------------------------------------------

    /** 复制全部日志（取自 ConsoleImpl.snapshotLogs 的快照）。 */
    fun copyAll() {
        copyEntries(console.snapshotLogs())
    }

    /** 复制 ConsoleView 中选中的条目；成功后退出选中模式。 */
    fun copySelected() {
        val entries = consoleView.selectedEntries
        // With nothing selected, this returns with no toast and stays in selection mode.
        if (entries.isEmpty()) return
        if (copyEntries(entries)) {
            // 复制成功才退出；剪贴板拒绝时保留 selection 让用户重试。
            consoleView.exitSelectionMode()
        }
    }

    fun enterSelectionMode() {
        // This reads allLogs under its own lock instead of copying a snapshot, because it only
        // needs the empty check.
        if (isLogEmpty()) {
            toast(activity, R.string.text_log_empty)
            return
        }
        consoleView.enterSelectionMode()
    }

    fun exitSelectionMode() {
        consoleView.exitSelectionMode()
    }

    fun selectAll() {
        consoleView.selectAll()
    }

    /** 弹 SAF 让用户选位置。先把全文准备好写入 [pendingSaveText]，回调后落盘。 */
    fun saveToFile() {
        val entries = console.snapshotLogs()
        if (entries.isEmpty()) {
            toast(activity, R.string.text_log_empty)
            return
        }
        // The text is built before the picker opens, so the saved file shows the log as it was at
        // the tap, not at the moment a location is chosen.
        pendingSaveText = buildExportText(entries)
        try {
            saveFileLauncher.launch(ConsoleLogFormatter.exportFileName(System.currentTimeMillis()))
        } catch (e: ActivityNotFoundException) {
            pendingSaveText = null
            toast(activity, activity.getString(R.string.text_log_save_failed, e.message))
        }
    }

    /**
     * 把当前日志写到 externalCacheDir（或 cacheDir）下的 console_log_share/ 目录，
     * 封装为 FileProvider Uri 用系统分享弹窗发出。
     */
    fun share() {
        val entries = console.snapshotLogs()
        if (entries.isEmpty()) {
            toast(activity, R.string.text_log_empty)
            return
        }
        val text = buildExportText(entries)
        // The directory cleanup, file write and URI lookup run off the main thread. Only the
        // result is passed back through runOnUiThread.
        Thread {
            val result = runCatching {
                val cacheDir = activity.externalCacheDir ?: activity.cacheDir
                val shareDir = File(cacheDir, SHARE_DIR_NAME).apply {
                    mkdirs()
                    // 刷新目录：删除上次的产物，避免堆积。
                    listFiles()?.forEach { it.delete() }
                }
                val file = File(shareDir, ConsoleLogFormatter.exportFileName(System.currentTimeMillis()))
                file.writeText(text, Charsets.UTF_8)
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    file
                )
            }
            activity.runOnUiThread {
                if (result.isSuccess) {
                    startShare(result.getOrThrow())
                }
                result.onFailure {
                    toast(activity, activity.getString(R.string.text_log_share_failed, it.message))
                }
            }
        }.start()
    }

    // --- internals ---------------------------------------------------------

    private fun startShare(uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag, the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.text_log_share)))
        } catch (e: ActivityNotFoundException) {
            toast(activity, activity.getString(R.string.text_log_share_failed, e.message))
        }
    }

    private fun onSaveTargetChosen(uri: Uri?) {
        val text = pendingSaveText
        pendingSaveText = null
        if (uri == null) return
        // pendingSaveText exists only in memory. If it is null here, the export is rebuilt from a
        // fresh snapshot so the chosen document still gets content.
        val payload = text ?: buildExportText(console.snapshotLogs())
        Thread {
            runCatching {
                // Mode "wt" truncates the target, so overwriting a longer existing document leaves
                // no old trailing bytes.
                val output = activity.contentResolver.openOutputStream(uri, "wt")
                    ?: throw IOException("openOutputStream returned null")
                output.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }.also { result ->
                activity.runOnUiThread {
                    result.onSuccess { toast(activity, R.string.text_log_saved) }
                    result.onFailure { toast(activity, activity.getString(R.string.text_log_save_failed, it.message)) }
                }
            }
        }.start()
    }

    private fun copyEntries(entries: List<LogEntry>): Boolean {
        if (entries.isEmpty()) {
            toast(activity, R.string.text_log_empty)
            return false
        }
        // 常规路径：完整拼接。Android 13+ 系统复制成功后会弹原生预览，此时不再叠加 Toast。
        val primary = ConsoleLogFormatter.join(entries)
        if (setClipboard(primary)) {
            // TIRAMISU is API 33. Below it, the toast is the only confirmation that the copy
            // worked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                toast(activity, activity.getString(R.string.text_log_copied_lines, entries.size))
            }
            return true
        }

        // 兜底：剪贴板拒绝时只保留最新部分（上限 CLIPBOARD_FALLBACK_CHARS），
        // 并在 toast 里同时显示保留/原始行数，让用户知道截断情况。
        val fallback = ConsoleLogFormatter.joinLatest(entries, CLIPBOARD_FALLBACK_CHARS)
        if (setClipboard(fallback.text)) {
            toast(
                activity,
                activity.getString(R.string.text_log_copied_partial, fallback.count, entries.size),
                true
            )
            return true
        }

        // Both the full copy and the truncated copy were refused. Returning false keeps
        // copySelected from leaving selection mode.
        toast(activity, R.string.text_log_copy_failed)
        return false
    }

    /** 捕获 [RuntimeException] 防止剪贴板写入失败导致崩溃。 */
    private fun setClipboard(text: String): Boolean {
        return try {
            // Any RuntimeException from the clipboard write counts as a refusal. That lets
            // copyEntries fall back to the shorter text instead of crashing.
            ClipboardUtil.setClip(activity, text)
            true
        } catch (e: RuntimeException) {
            false
        }
    }

    /**
     * This locks on the list itself, so the check shares the monitor with other code that
     * synchronizes on allLogs.
     */
    private fun isLogEmpty(): Boolean = synchronized(console.allLogs) { console.allLogs.isEmpty() }

    private fun buildExportText(entries: List<LogEntry>): String {
        val header = with(StringBuilder()) {
            append(activity.applicationInfo.loadLabel(activity.packageManager))
            append(" (").append(activity.packageName).append(") console log\n")
            append("Exported at: ")
            // Locale.US keeps the timestamp digits and layout fixed whatever the device language,
            // for example yyyy-MM-dd HH:mm:ss as plain ASCII.
            append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            append('\n')
            toString()
        }
        val deviceInfo = DeviceInfo(activity).toString()
        // The header already ends with a newline, so the device info starts on its own line before
        // the entries.
        return ConsoleLogFormatter.buildExport(
            header + deviceInfo,
            entries
        )
    }

    companion object {
        /** 兜底策略：剪贴板拒绝时复制内容的上限，配合 toast 「保留 X / 总 Y」行。 */
        private const val CLIPBOARD_FALLBACK_CHARS = 100_000

        /** 系统分享用的 cache 子目录；share 每次刷新该目录。 */
        private const val SHARE_DIR_NAME = "console_log_share"
    }
}
