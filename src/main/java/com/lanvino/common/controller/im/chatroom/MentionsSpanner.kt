package com.lanvino.common.controller.im.chatroom

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * Marks a mention inside editable message text: the user sees a name (for example "@Bob Smith")
 * while the text sent for it is [MentionInfo.wireText] (for example "@bob").
 */
object MentionsSpanner {

    /**
     * Sits on the shown name of one mention. [length] is the length of the covered text when the
     * mention was made: a mention whose text was edited afterwards no longer has it and is dropped
     * together with its [otherSpans], the styling spans set with it.
     */
    class MentionInfo(val wireText: String, val length: Int, val otherSpans: List<Any>)

    /**
     * Colours [start]..[end] of [text] with [foreColor] in bold and puts a [MentionInfo] carrying
     * [wireText] on the same range. The spans do not grow when text is typed at either edge.
     */
    @JvmStatic
    fun setSpans(text: Spannable, foreColor: Int, start: Int, end: Int, wireText: String) {
        require(start in 0..end && end <= text.length) { "Mention range $start..$end outside text of ${text.length}" }
        val styling = listOf<Any>(ForegroundColorSpan(foreColor), StyleSpan(Typeface.BOLD))
        for (span in styling) {
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text.setSpan(MentionInfo(wireText, end - start, styling), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
