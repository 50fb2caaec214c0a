/*
 * Colors the first query token that matches the TextView's text case-insensitively, either at its
 * very start or right after whitespace, and stops after coloring that one token.
 */
package com.lanvino.common.ui.util

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import java.util.Locale

class ContactsSearchQueryColorizer(highlightColor: Int) {

    private val mForegroundColorSpan = ForegroundColorSpan(highlightColor)

    fun colorizeContactQuerySearch(textView: TextView, queryTokens: List<String>) {
        val text = textView.text.toString()
        if (text.isBlank()) return

        for (token in queryTokens) {
            if (token.isBlank()) continue

            // Only the first occurrence is tested: for "Anna Berg" with tokens ["erg", "berg"],
            // "erg" sits at 6 after 'B' and is skipped, then "berg" at 5 follows a space and spans
            // 5..9.
            val indexPosition = text.lowercase(Locale.getDefault()).indexOf(token.lowercase(Locale.getDefault()))

            // Only highlight matches at the start of the text or at the start of a word
            if (indexPosition != 0 && (indexPosition <= 0 || !text[indexPosition - 1].isWhitespace())) {
                // A token that is not found gives -1, which also falls through to this skip.
                continue
            }

            val spannable = SpannableStringBuilder(text)
            spannable.setSpan(
                mForegroundColorSpan,
                indexPosition,
                indexPosition + token.length,
                0
            )

            textView.text = spannable

            return
        }
    }

}
