/*
 * Checks CustomSearchView's event order under Robolectric. A handler appending each callback to a
 * shared list is installed, then the view is opened, its text is set by code and then through its
 * EditText, and it is closed. The resulting list is compared with the expected sequence.
 */
package com.lanvino.common.uireusable

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomSearchViewTest {

    private val events = mutableListOf<String>()

    private fun searchView() = CustomSearchView(RuntimeEnvironment.getApplication()).apply {
        setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(text: String?) { events += "search:$text" }
            override fun onOpened() { events += "opened" }
            override fun onClear() { events += "clear" }
            // Records searchString at the moment onClosed runs, so the log shows whether the text
            // was still there when the handler was told.
            override fun onClosed() { events += "closed:$searchString" }
        })
    }

    @Test
    fun typedTextSearchesButTextSetByTheScreenDoesNotAndClosingClearsAfterTheHandlerSawIt() {
        val view = searchView()
        view.open(true)
        view.setSearchString("ann")
        (view.getChildAt(1) as EditText).setText("bob")
        view.close()

        // setSearchString("ann") adds no entry, and the typed "bob" adds one search. onClosed
        // still sees "bob", and the clearing that follows gives a search for the empty string.
        assertEquals(listOf("opened", "search:bob", "closed:bob", "search:"), events)
        assertEquals("", view.searchString)
    }
}
