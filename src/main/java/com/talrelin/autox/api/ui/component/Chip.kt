/*
 * Draws a Material 3 chip from a ComposeElement's props and named templates. Chip reads type,
 * style, enabled, selected and the onClick event from the element. It builds the label and icon
 * nodes either from templates or from props, then picks one of seven Material chip composables by
 * style and type. Style "elevated" offers filter, assist and suggestion. Any other style,
 * including a missing one, offers input, filter, assist and suggestion. A type that matches no
 * branch draws nothing.
 */
package com.talrelin.autox.api.ui.component

import androidx.compose.material3.AssistChip
import androidx.compose.material3.ElevatedAssistChip
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.ElevatedSuggestionChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talrelin.autox.api.ui.ComposeElement
import com.talrelin.autox.api.ui.ComposeTextNode
import com.talrelin.autox.api.ui.Render

object Chip:VueNativeComponent {
    override val tag = "Chip"

    @Composable
    override fun Render(
        modifier: Modifier,
        element: ComposeElement,
        content: @Composable () -> Unit
    ) {
        // Non-string values become null through the safe cast, so a null style falls to the
        // non-elevated branch and a null type draws no chip.
        val type = element.readProp("type") as? String
        val style = element.readProp("style") as? String
        // Enabled defaults to true and selected to false when the prop is missing or not a
        // Boolean; only the filter and input chips use selected.
        val enabled = (element.readProp("enabled") as? Boolean) ?: true
        val selected = (element.readProp("selected") as? Boolean) ?: false
        // The event may be null; each onClick lambda calls click?.invoke(), so a chip without
        // onClick still draws and its clicks do nothing.
        val click = element.getEvent("onClick")
        // A "label" template takes precedence over the label prop, and with neither an empty text
        // node is used, so the label slot is never empty of a node.
        val label = element.findTemplate("label") ?: ComposeTextNode((element.readProp("label") as? String) ?: "")
        // Icon resolution is template first, then any non-null prop wrapped in a new Icon element
        // whose src is that prop; with neither, the slot lambda is null and the chip omits it.
        val leadingIcon = element.findTemplate("leadingIcon") ?: element.readProp("leadingIcon")?.let {
            ComposeElement(Icon.tag).apply { setProp("src", element.readProp("leadingIcon")) }
        }
        val trailingIcon = element.findTemplate("trailingIcon") ?: element.readProp("trailingIcon")?.let {
            ComposeElement(Icon.tag).apply { setProp("src", element.readProp("trailingIcon")) }
        }
        // The single icon slot is used only by the suggestion chips, which have no leading or
        // trailing icon parameters.
        val icon = element.findTemplate("icon") ?: element.readProp("icon")?.let {
            ComposeElement(Icon.tag).apply { setProp("src", element.readProp("icon")) }
        }
        // Each onClick is wrapped in remember(click), so the same lambda is kept across
        // recompositions until the event object changes.
        when (style) {
            "elevated" -> when (type) {
                "filter" -> ElevatedFilterChip(
                    selected = selected,
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable {
                        // Label and icon nodes are drawn through the shared Render function rather
                        // than as Compose children, so templates and synthesized Icon elements go
                        // through the same path.
                        Render(label)
                    },
                    modifier = modifier,
                    enabled = enabled,
                    leadingIcon = leadingIcon?.let { @Composable {Render(leadingIcon) }},
                    trailingIcon = trailingIcon?.let { @Composable {Render(trailingIcon) }},
                )

                "assist" -> ElevatedAssistChip(
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable {
                        // Assist chips take no selected state, so the selected prop has no effect
                        // here.
                        Render(label)
                    },
                    modifier = modifier,
                    enabled = enabled,
                    leadingIcon = leadingIcon?.let { @Composable {Render(leadingIcon) }},
                    trailingIcon = trailingIcon?.let { @Composable {Render(trailingIcon) }},
                )

                "suggestion" -> ElevatedSuggestionChip(
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable {
                        Render(label)
                    },
                    modifier = modifier,
                    enabled = enabled,
                    icon = icon?.let { @Composable {Render(icon) }},
                )
            }

            else -> when (type) {
                "input" -> InputChip(
                    selected = selected,
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable { Render(label) },
                    modifier = modifier,
                    enabled = enabled,
                    leadingIcon = leadingIcon?.let { @Composable { Render(leadingIcon) } },
                    avatar = (element.findTemplate("avatar") ?: element.readProp("avatar")?.let {
                        // The avatar slot exists only on the input chip and resolves the same way
                        // as the other icons: the "avatar" template first, else an Icon built from
                        // the avatar prop.
                        ComposeElement(Icon.tag).apply { setProp("src", element.readProp("avatar")) }
                    })?.let { @Composable { Render(it) } },
                    trailingIcon = trailingIcon?.let { @Composable { Render(it) } },
                )

                "filter" -> FilterChip(
                    selected = selected,
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable { Render(label) },
                    modifier = modifier,
                    enabled = enabled,
                    leadingIcon = leadingIcon?.let { @Composable { Render(leadingIcon) } },
                    trailingIcon = trailingIcon?.let { @Composable { Render(trailingIcon) } },
                )

                "assist" -> AssistChip(
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable { Render(label) },
                    modifier = modifier,
                    enabled = enabled,
                    leadingIcon = leadingIcon?.let { @Composable { Render(leadingIcon) } },
                    trailingIcon = trailingIcon?.let { @Composable { Render(trailingIcon) } },
                )

                "suggestion" -> SuggestionChip(
                    onClick = remember(click) { { click?.invoke() } },
                    label = @Composable { Render(label) },
                    modifier = modifier,
                    enabled = enabled,
                    icon = icon?.let { @Composable { Render(icon) } },
                )
            }
        }
    }
}
