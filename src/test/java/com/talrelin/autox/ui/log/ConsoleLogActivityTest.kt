package com.talrelin.autox.ui.log

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsoleLogActivityTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(ConsoleLogActivity::class.java).setup().get()
        assertNotNull(activity)
    }
}
