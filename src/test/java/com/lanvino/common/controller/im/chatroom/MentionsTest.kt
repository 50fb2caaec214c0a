/*
 * Checks the two mention helpers: MentionsFinder's per-character delimiter test, and the spans
 * MentionsSpanner puts on editable text to mark a mention. The span test edits the text after
 * spanning to see how the span bounds move.
 */
package com.lanvino.common.controller.im.chatroom

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MentionsTest {

    @Test
    fun mentionsAreDelimitedByWhiteSpaceAndPunctuationOnly() {
        // Underscore, hyphen, '@', letters and digits all count as part of a mention.
        listOf(' ', '\n', ',', '.', '!', '?', ')').forEach { assertTrue("'$it'", MentionsFinder.isMentionDelimiter(it)) }
        listOf('a', '7', '_', '-', '@').forEach { assertFalse("'$it'", MentionsFinder.isMentionDelimiter(it)) }
    }

    @Test
    fun spansCarryTheWireTextAndDoNotGrowWithTyping() {
        val text = SpannableStringBuilder("hi @Bob Smith")
        MentionsSpanner.setSpans(text, 0xff0000ff.toInt(), 3, text.length, "@bob")
        text.append(" there")
        // Both the insert at the span's start and the text appended at its end stay outside it.
        // The span keeps its 10 characters and now starts at index 4.
        text.insert(3, ">")

        val info = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java).single()
        assertEquals("@bob", info.wireText)
        assertEquals(10, info.length)
        assertEquals("@Bob Smith", text.subSequence(text.getSpanStart(info), text.getSpanEnd(info)).toString())
        val colour = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        // The colour span is listed in the mention's otherSpans and starts where the mention does,
        // so the two can be found together.
        assertTrue(info.otherSpans.contains(colour))
        assertEquals(text.getSpanStart(info), text.getSpanStart(colour))
    }
}
