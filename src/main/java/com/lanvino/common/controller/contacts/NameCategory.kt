package com.lanvino.common.controller.contacts

import com.lanvino.common.util.CrashInDebug

/**
 * This enum is used to split names into three categories for sorting:
 * - punctuation names go to the top of the list
 * - regular names stay in the middle
 * - numerical names go to the bottom of the list
 */
enum class NameCategory {
    Regular,
    Number,
    Punctuation;

    companion object {

        fun getCategory(s: String): NameCategory {
            return if (s.isEmpty()) {
                // An empty string is reported through CrashInDebug and falls back to Punctuation.
                CrashInDebug.with("CommonNameFormatter", "Empty string not supported.")
                NameCategory.Punctuation
            } else {
                // Only the first character decides the category, so "3M" is Number.
                getCategory(s[0])
            }
        }

        fun getCategory(c: Char): NameCategory {
            return when {
                letters.contains(c.category) -> NameCategory.Regular
                // Only DECIMAL_DIGIT_NUMBER counts as Number. Other numeric characters, such as
                // superscripts, fall through to Punctuation.
                c.category == CharCategory.DECIMAL_DIGIT_NUMBER -> NameCategory.Number
                else -> NameCategory.Punctuation
            }
        }
    }
}
