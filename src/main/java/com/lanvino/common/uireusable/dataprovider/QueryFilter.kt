package com.lanvino.common.uireusable.dataprovider

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import com.lanvino.common.ui.PackedColor

class QueryFilter(private val highlightColor: PackedColor) {

    class QueryTokens(val tokens: List<String>)

    companion object {

        /**
         * Tokens are lowercased and split on whitespace.
         */
        fun getQueryTokens(queryString: String?) : QueryTokens {
            val tokens = FilterQueryMatcher.tokenize(queryString)
            return QueryTokens(tokens)
        }

        /**
         * Finds tokens in charSequence and returns false if at least one token was missing
         * Return value when tokenMatchCallback is not null is irrelevant
         */
        private fun findTokens(charSequence: CharSequence?, queryTokens: QueryTokens, tokenMatchCallback: ((start: Int, length: Int) -> Unit)?) : Boolean {
            charSequence ?: return false
            if (queryTokens.tokens.isEmpty()) return true
            for (s in queryTokens.tokens) {
                var i = charSequence.indexOf(s, 0, true)
                if (i < 0) {
                    // not found
                    return false
                }
                if (i == 0) {
                    // It's at the beginning. Most common case for named types of objects.
                    tokenMatchCallback?.invoke(0, s.length)
                    continue
                }
                // go over all occurrences in search for word beginnings
                var foundAtBeginning = false
                while (i >= 0) {
                    // i is at least 1 here, since a hit at index 0 was handled above.
                    if (charSequence[i - 1].isWhitespace()) {
                        tokenMatchCallback?.invoke(i, s.length)
                        foundAtBeginning = true
                        break
                    }
                    // Searches again from one past the current hit. For "ann" in "joanne anna",
                    // index 2 is skipped and the match is at 7.
                    i = if (i < charSequence.length - 1) charSequence.indexOf(s, i + 1, true) else break
                }
                // end of token - not found the beginning
                if (!foundAtBeginning) {
                    return false
                }
            }
            return true
        }
    }

    fun colorizeMatches(charSequence: CharSequence?, queryTokens: QueryTokens) : CharSequence? {
        charSequence ?: return charSequence
        // The text is copied into a SpannableString at most once, on the first match. A Spannable
        // input gets its spans set in place, and text with no match is returned unchanged.
        var spannableString = charSequence
        findTokens(charSequence, queryTokens) { start, length ->
            val s = (spannableString as? Spannable)
                    ?: SpannableString.valueOf(spannableString).also { spannableString = it }
            s.setSpan(ForegroundColorSpan(highlightColor.value), start, start + length, 0)
        }
        return spannableString
    }

    fun isMatch(charSequence: CharSequence?, queryTokens: QueryTokens) : Boolean = findTokens(charSequence, queryTokens, null)
}
