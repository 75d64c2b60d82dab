/*
 * Renders Chip elements through Render inside a Compose test and checks how props, templates and
 * events are used. A label template is drawn in place of the label prop. onClick fires for each
 * supported type and style pairing unless enabled is false. The leadingIcon or icon prop draws the
 * drawable it names, found by content description. A type, or a type and style pairing, with no
 * branch draws no clickable node.
 */
package com.talrelin.autox.api.ui.component

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talrelin.autox.api.ui.ComposeElement
import com.talrelin.autox.api.ui.ComposeTextNode
import com.talrelin.autox.api.ui.Render
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChipTest {
    // createComposeRule() launches ComponentActivity, which the app's manifest does not declare.
    @get:Rule(order = 0)
    val registered = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 makes this rule start only after the activity has been registered by the rule above.
     */
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Builds a Chip element whose type is set first, possibly to null, then each given prop.
     */
    private fun chip(type: String?, vararg props: Pair<String, Any?>) = ComposeElement("Chip").apply {
        setProp("type", type)
        props.forEach { (name, value) -> setProp(name, value) }
    }

    private fun show(vararg chips: ComposeElement) = rule.setContent { Column { chips.forEach { Render(it) } } }

    @Test
    fun labelComesFromTemplateBeforeProp() {
        val templated = chip("assist", "label" to "prop label").apply { templates["label"] = ComposeTextNode("template label") }
        show(chip("assist", "label" to "only prop"), templated)
        rule.onNodeWithText("only prop").assertExists()
        rule.onNodeWithText("template label").assertExists()
        rule.onNodeWithText("prop label").assertDoesNotExist()
    }

    @Test
    fun clicksReachOnClickOnlyWhenEnabled() {
        val clicks = HashMap<String, Int>()
        // Seven pairings, where a null style is the default; elevated with input is left out here
        // and shown to draw nothing further down.
        val kinds = listOf(null to "input", null to "filter", null to "assist", null to "suggestion",
            "elevated" to "filter", "elevated" to "assist", "elevated" to "suggestion")
        val chips = kinds.map { (style, type) -> chip(type, "style" to style, "label" to "$style $type") } +
            chip("assist", "label" to "disabled", "enabled" to false)
        // Each chip's onClick counts under its own label, so a missing or doubled click shows up
        // in the map.
        chips.forEach { c -> val name = c.readProp("label") as String; c.events["onClick"] = { clicks[name] = (clicks[name] ?: 0) + 1 } }
        show(*chips.toTypedArray())
        chips.forEach { rule.onNodeWithText(it.readProp("label") as String).performClick() }
        rule.waitForIdle()
        // The disabled chip's label must be absent from the map, even though it was clicked.
        assertEquals(kinds.associate { (style, type) -> "$style $type" to 1 }, clicks)
    }

    @Test
    fun iconFromPropIsDrawn() {
        show(chip("assist", "label" to "a", "leadingIcon" to "android:drawable/star_on"),
            chip("suggestion", "label" to "s", "icon" to "android:drawable/star_off"))
        // Each icon is found by its resource name used as the content description.
        rule.onNodeWithContentDescription("android:drawable/star_on").assertExists()
        rule.onNodeWithContentDescription("android:drawable/star_off").assertExists()
    }

    @Test
    fun typeMatchingNoBranchDrawsNothing() {
        show(chip("bogus", "label" to "bogus"), chip(null, "label" to "untyped"),
            chip("input", "style" to "elevated", "label" to "elevated input"))
        // None of the three chips yields a clickable node, and the unknown type's label is not
        // drawn.
        rule.onAllNodes(hasClickAction()).assertCountEquals(0)
        rule.onNodeWithText("bogus").assertDoesNotExist()
    }
}
