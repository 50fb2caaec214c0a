package com.lanvino.common.util.im

import android.text.Editable

/**
 * IM message bodies are strings with a maximum size limit.
 * The requirements are for these strings to be split into substrings
 * with each substring surely NOT larger than the maximum limit.
 */
object SdkStringCutter {
    /**
     * Truncates a long string *s* to a max number of *maxSize* chars.
     * Care is taken of UTF16 surrogates - the resulting string won't
     * end with a high surrogate, which is invalid UTF.
     */
    fun truncate(s: String, maxSize: Int): String =
        if (s.length < maxSize)
            /**
             * The check is strict, so a string exactly maxSize long still loses a trailing high
             * surrogate.
             */
            s
        else if (maxSize == 0)
            ""
        else if (s[maxSize-1].isHighSurrogate())
            s.substring(0, maxSize-1)
        else
            s.substring(0, maxSize)

    /**
     * Truncates a longer editable *s* in place to a max number of *maxSize* chars.
     * Care is taken of UTF16 surrogates - the resulting string won't
     * end with a high surrogate, which is invalid UTF.
     */
    fun truncate(s: Editable, maxSize: Int) {
        when {
            s.length < maxSize -> {}
            maxSize == 0 -> s.clear()
            s[maxSize - 1].isHighSurrogate() -> s.delete(maxSize - 1, s.length)
            else -> s.delete(maxSize, s.length)
        }
    }


    /**
     * Null or empty input gives an empty list. Every piece is at most maxSize chars, and a high
     * surrogate at a cut point moves to the next piece. For example, 10 chars with maxSize 4 gives
     * pieces of 4, 4 and 2.
     */
    fun splitWithMaxSize(s: String?, maxSize: Int): List<String> {
        if (s == null || s.isEmpty()) {
            return emptyList()
        }
        if (s.length <= maxSize) {
            return listOf(s)
        }

        val substrings = mutableListOf<String>()

        fun cut(str: String): Pair<String, String> {
            if (str.length <= maxSize) {
                return Pair(str, "")
            } else {
                // Cutting one char early keeps a surrogate pair together, so with maxSize 4 and a
                // high surrogate at index 3 the piece is 3 chars.
                return if (str[maxSize - 1].isHighSurrogate()) {
                    Pair(str.substring(0, maxSize - 1), str.substring(maxSize - 1))
                } else {
                    Pair(str.substring(0, maxSize), str.substring(maxSize))
                }
            }
        }

        var pair = cut(s)
        // The first remainder is never empty because s is longer than maxSize. The last piece is
        // added only when a cut leaves nothing behind.
        while (true) {
            substrings.add(pair.first)
            pair = cut(pair.second)
            if (pair.second.isEmpty()) {
                substrings.add(pair.first)
                break
            }
        }

        return substrings
    }
}
