/*
 * The program's start: shows the app's console log under a top bar whose actions, or the
 * selection bar while lines are being selected, go to a ConsoleLogController.
 */
package com.talrelin.autox.ui.log

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.pridavo.lormerex.R
import com.pridavo.lormerex.core.console.ConsoleImpl
import com.pridavo.lormerex.core.console.ConsoleView

class ConsoleLogActivity : ComponentActivity() {

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new ConsoleImpl starts with at most the 1000 newest lines its store already holds, so
        // the screen shows the log kept by earlier consoles.
        val console = ConsoleImpl(this)
        // ConsoleView copies the console's entries once, when it is built, so lines logged after
        // this point are not in its list.
        val consoleView = ConsoleView(this, console)
        val controller = ConsoleLogController(this, console, consoleView)
        setContent {
            MaterialTheme {
                Column(Modifier.fillMaxSize()) {
                    // While the controller is in selection mode, its selection bar takes the place
                    // of the title bar and its actions.
                    if (controller.selectionMode) {
                        ConsoleSelectionTopBar(controller)
                    } else {
                        TopAppBar(
                            title = { Text(stringResource(R.string.app_name)) },
                            actions = { ConsoleLogActions(controller) },
                        )
                    }
                    // The same ConsoleView instance given to the controller is handed to
                    // AndroidView, so the controller and the screen act on one list.
                    AndroidView(factory = { consoleView }, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}
