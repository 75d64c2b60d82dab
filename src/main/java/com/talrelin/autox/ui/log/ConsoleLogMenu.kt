/*
 * Builds the Compose controls for a console log screen: a toolbar action set and a top bar used
 * while lines are being selected. Neither composable keeps log data of its own. Every button
 * forwards to a ConsoleLogController, which does the copying, selecting, saving and sharing. The
 * selection bar reads controller.selectedCount both for its title and to enable copying.
 */
package com.talrelin.autox.ui.log

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.pridavo.lormerex.R

@Composable
fun ConsoleLogActions(controller: ConsoleLogController, showTopCopyButton: Boolean = true) {
    // Menu visibility is local UI state remembered per call site. Only the overflow button opens
    // the menu, and only a dismiss request or an item click closes it.
    var expanded by remember { mutableStateOf(false) }

    // When this is false, copy-all stays available as the first menu item instead.
    if (showTopCopyButton) {
        IconButton(onClick = controller::copyAll) {
            Icon(
                imageVector = Icons.Outlined.ContentCopy,
                contentDescription = stringResource(R.string.text_log_copy_all),
            )
        }
    }

    // Box gives DropdownMenu an anchor so the menu opens next to the overflow button.
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = stringResource(R.string.text_more),
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // "Copy all" moves into the menu when it is not shown as a top button
            if (!showTopCopyButton) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.text_log_copy_all)) },
                    onClick = {
                        expanded = false
                        controller.copyAll()
                    },
                )
            }
            // Every item sets expanded to false before calling the controller, so the menu is
            // already closed when the action runs.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.text_log_select_mode)) },
                onClick = {
                    expanded = false
                    controller.enterSelectionMode()
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.text_log_save_to_file)) },
                onClick = {
                    expanded = false
                    controller.saveToFile()
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.text_share)) },
                onClick = {
                    expanded = false
                    controller.share()
                },
            )
        }
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsoleSelectionTopBar(controller: ConsoleLogController) {
    // The title fills text_log_selected_count with selectedCount, so 3 selected lines show 3. The
    // copy-selected button below is disabled while the count is 0, so it can never run on an empty
    // selection.
    TopAppBar(
        title = {
            Text(
                text = stringResource(
                    R.string.text_log_selected_count,
                    controller.selectedCount,
                )
            )
        },
        navigationIcon = {
            IconButton(onClick = controller::exitSelectionMode) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.text_cancel),
                )
            }
        },
        actions = {
            TextButton(onClick = controller::selectAll) {
                // Select all stays enabled at any count, including when every line is already
                // selected.
                Text(stringResource(R.string.text_select_all))
            }
            TextButton(
                onClick = controller::copySelected,
                enabled = controller.selectedCount > 0,
            ) {
                Text(stringResource(R.string.text_log_copy_selected))
            }
        },
    )
}
