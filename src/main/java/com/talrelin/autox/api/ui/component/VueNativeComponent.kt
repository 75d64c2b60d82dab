package com.talrelin.autox.api.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talrelin.autox.api.ui.ComposeElement

/** A component that draws the elements of its [tag]. */
interface VueNativeComponent {
    val tag: String

    @Composable
    fun Render(modifier: Modifier, element: ComposeElement, content: @Composable () -> Unit)
}
