package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

/**
 * Splits a chat room message into mention tokens for the suggestions: a token starts at an "@"
 * that begins the text or follows white space, includes the "@" (the suggestions filter on it)
 * and runs to the next white space. A chosen suggestion is followed by a space.
 */
class ChatRoomMentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i > 0 && !Character.isWhitespace(text[i - 1])) {
            i--
        }
        // Within the word before the cursor, the token is the part from its "@"; a word without
        // one is no token (an empty one at the cursor).
        val at = text.subSequence(i, cursor).indexOf('@')
        return if (at == 0) i else cursor
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i < text.length && !Character.isWhitespace(text[i])) {
            i++
        }
        return i
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        if (text.isNotEmpty() && Character.isWhitespace(text[text.length - 1])) {
            return text
        }
        return if (text is Spanned) {
            SpannableString("$text ").also { TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, it, 0) }
        } else {
            "$text "
        }
    }
}
