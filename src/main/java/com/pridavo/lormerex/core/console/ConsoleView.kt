/*
 * Lists a console's entries, one row each. In selection mode a tap toggles a row; the selection
 * listener hears of every change with whether selection mode is on and how many rows are selected.
 */
package com.pridavo.lormerex.core.console

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

class ConsoleView(context: Context, console: ConsoleImpl) : ListView(context) {

    private val entries = console.snapshotLogs()
    private var selectionListener: ((Boolean, Int) -> Unit)? = null

    val selectedEntries: List<LogEntry>
        get() = entries.filterIndexed { index, _ -> isItemChecked(index) }

    init {
        adapter = object : ArrayAdapter<LogEntry>(context, android.R.layout.simple_list_item_activated_1, entries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply { text = entries[position].content }
        }
        setOnItemClickListener { _, _, _, _ -> notifySelection() }
    }

    fun setSelectionListener(listener: (selectOn: Boolean, count: Int) -> Unit) {
        selectionListener = listener
    }

    fun enterSelectionMode() {
        choiceMode = CHOICE_MODE_MULTIPLE
        notifySelection()
    }

    fun exitSelectionMode() {
        clearChoices()
        choiceMode = CHOICE_MODE_NONE
        invalidateViews()
        notifySelection()
    }

    fun selectAll() {
        for (i in entries.indices) setItemChecked(i, true)
        notifySelection()
    }

    private fun notifySelection() {
        selectionListener?.invoke(choiceMode == CHOICE_MODE_MULTIPLE, checkedItemCount)
    }
}
