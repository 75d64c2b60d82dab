package com.talrelin.autox.api.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talrelin.autox.api.ui.component.Chip
import com.talrelin.autox.api.ui.component.Icon

private val components = listOf(Chip, Icon).associateBy { it.tag }

/** Draws a text node, or an element through the component registered for its tag. */
@Composable
fun Render(node: ComposeNode) {
    when (node) {
        is ComposeTextNode -> Text(node.text)
        is ComposeElement -> components[node.tag]?.Render(Modifier, node) {
            node.children.forEach { Render(it) }
        }
    }
}
