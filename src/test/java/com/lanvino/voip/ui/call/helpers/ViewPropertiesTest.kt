package com.lanvino.voip.ui.call.helpers

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewPropertiesTest {

    @Test
    fun onlyARealChangeMarksThePropertiesUpdatedUntilApplied() {
        val view = TextView(RuntimeEnvironment.getApplication()).apply { id = 7; text = "old" }
        val properties = ViewProperties(view)
        assertFalse(properties.isUpdated())

        properties.setVisibility(View.VISIBLE).setText("old")
        assertFalse(properties.isUpdated())

        properties.setVisibility(View.GONE).setText("new")
        assertTrue(properties.isUpdated())

        properties.apply(view)
        assertEquals(View.GONE, view.visibility)
        assertEquals("new", view.text.toString())
        assertFalse(properties.isUpdated())
    }
}
