/*
 * Draws the drawable that the src prop names, e.g. "ic_name" among the app's drawables or
 * "android:drawable/ic_name"; a name that resolves to nothing draws nothing.
 */
package com.talrelin.autox.api.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.talrelin.autox.api.ui.ComposeElement
import androidx.compose.material3.Icon as MaterialIcon

object Icon : VueNativeComponent {
    override val tag = "Icon"

    @Composable
    override fun Render(modifier: Modifier, element: ComposeElement, content: @Composable () -> Unit) {
        val context = LocalContext.current
        val src = element.readProp("src") as? String ?: return
        val id = context.resources.getIdentifier(src, "drawable", context.packageName)
        if (id != 0) {
            MaterialIcon(painterResource(id), contentDescription = src, modifier = modifier)
        }
    }
}
