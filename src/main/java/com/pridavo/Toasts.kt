/*
 * Shows a toast from text, short by default or long on request, or from a string resource, which
 * is always short.
 */
package com.pridavo

import android.content.Context
import android.widget.Toast

fun toast(context: Context, text: CharSequence, long: Boolean = false) {
    Toast.makeText(context, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, resId: Int) = toast(context, context.getString(resId))
