/*
 * Colors the first case-insensitive occurrence of the query anywhere in a TextView's text by
 * setting a spannable copy of that text on the view.
 */
package com.lanvino.common.ui.util

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import java.util.Locale

class SearchQueryColorizer(highlightColor: Int) {

    private val mForegroundColorSpan = ForegroundColorSpan(highlightColor)

    fun colorize(textView: TextView, queryToken: String) {
        val text = textView.text.toString()
        if (text.isBlank() || queryToken.isEmpty()) return

        val indexPosition = text.lowercase(Locale.getDefault()).indexOf(queryToken.lowercase(Locale.getDefault()))
        if (indexPosition < 0) return

        val spannable = SpannableStringBuilder(text)
        // For "Hello World" with query "wor", the match is at 6 and the span covers 6..9.
        spannable.setSpan(
            mForegroundColorSpan,
            indexPosition,
            indexPosition + queryToken.length,
            0
        )

        textView.text = spannable
    }


}
