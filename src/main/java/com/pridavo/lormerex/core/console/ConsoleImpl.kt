/*
 * The app's console: every logged line is kept in allLogs and appended to the ConsoleLogStore of
 * the app's files directory, and a new ConsoleImpl starts with the lines that store already holds.
 */
package com.pridavo.lormerex.core.console

import android.content.Context
import android.util.Log
import com.pridavo.lormerex.runtime.api.Console

class ConsoleImpl(context: Context) : Console {

    private val store = ConsoleLogStore.forContext(context)

    /** Oldest first; readers synchronize on the list itself. */
    val allLogs: MutableList<LogEntry> = ArrayList(store.readRecent(MAX_RESTORED_ENTRIES))

    override fun log(msg: String) {
        synchronized(allLogs) { allLogs.add(LogEntry(0, Log.DEBUG, msg, true)) }
        store.append(Log.DEBUG, msg)
    }

    fun snapshotLogs(): List<LogEntry> = synchronized(allLogs) { ArrayList(allLogs) }

    companion object {
        private const val MAX_RESTORED_ENTRIES = 1000
    }
}
