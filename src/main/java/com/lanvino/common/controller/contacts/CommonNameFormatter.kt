/*
 * Turns first and last names into display text, optionally bolding the part the list is sorted by,
 * and into uppercase decomposed keys for sorting. Instance methods fix the arrangement and sort
 * field, then delegate to the companion formatName, which orders the parts, drops blank ones and
 * joins them with spaces. compareNames orders keys by the category of their first character,
 * putting punctuation before letters and letters before digits. Names in the same category fall
 * back to plain string order.
 */
package com.lanvino.common.controller.contacts

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import java.text.Normalizer
import java.util.Locale

private const val TAG = "CommonNameFormatter"

class CommonNameFormatter(
        private val arrangeNamesForDisplay: ContactNamesArrangement,
        private val sortBy: ContactsSortBy
) {

    fun formatNameForDisplay(firstName: String?, lastName: String?): CharSequence {
        return formatName(firstName, lastName, arrangeNamesForDisplay, false)
    }

    fun formatNameForDisplayAndSignifySortOrder(firstName: String?, lastName: String?): CharSequence {
        return formatName(firstName, lastName, arrangeNamesForDisplay, true)
    }

    fun formatNameForSorting(firstName: String?, lastName: String?): String {
        // Sort keys follow the sort field, not the display arrangement. Sorting by last name
        // yields "Doe John" even when the display shows "John Doe".
        val arrangementForSorting = when (sortBy) {
            ContactsSortBy.FirstName -> ContactNamesArrangement.FirstNameThenLastName
            ContactsSortBy.LastName -> ContactNamesArrangement.LastNameThenFirstName
        }

        val name = formatName(firstName, lastName, arrangementForSorting, false)
        return formatNameForSorting(name)
    }

    private fun formatName(
            firstName: String?,
            lastName: String?,
            contactNamesArrangement: ContactNamesArrangement,
            signifySortOrder: Boolean
    ): CharSequence {
        // A null sort order turns off bolding in the companion formatName.
        val parametrizedSortOrder = if (signifySortOrder) sortBy else null
        val name = formatName(firstName, lastName, contactNamesArrangement, parametrizedSortOrder)

        return if (name.isNotBlank()) {
            name
        } else {
            ""
        }
    }

    companion object {

        fun formatName(
                firstName: String?,
                lastName: String?,
                arrangeNames: ContactNamesArrangement,
                sortOrderToSignify: ContactsSortBy?
        ): CharSequence {
            // Emphasizes the name part that the contacts are sorted by
            val signify = { name: String? ->
                SpannableStringBuilder(name).apply {
                    // The bold span covers the whole part. Because the span is exclusive at both
                    // ends, text appended later stays unstyled.
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            var firstNameToFormat: CharSequence? = firstName
            var lastNameToFormat: CharSequence? = lastName

            val signifyFirstName = sortOrderToSignify == ContactsSortBy.FirstName
            val signifyLastName = sortOrderToSignify == ContactsSortBy.LastName

            val bothNamesAreNotEmpty = firstName?.isNotEmpty() == true && lastName?.isNotEmpty() == true

            // The sort order is only signified when both names are present.
            if (bothNamesAreNotEmpty && signifyFirstName) {
                firstNameToFormat = signify(firstName)
            }

            if (bothNamesAreNotEmpty && signifyLastName) {
                lastNameToFormat = signify(lastName)
            }

            val nameParts = when (arrangeNames) {
                ContactNamesArrangement.FirstNameThenLastName -> listOf(firstNameToFormat, lastNameToFormat)
                ContactNamesArrangement.LastNameThenFirstName -> listOf(lastNameToFormat, firstNameToFormat)
            }.filterNotNull()
                    .filter { it.isNotBlank() }

            // This path keeps the bold styling, which joinToString would flatten into a plain
            // String. Each part gets a trailing space that is trimmed afterwards, so "Doe " plus
            // "John " becomes "Doe John".
            return if (sortOrderToSignify != null && bothNamesAreNotEmpty) {
                val result = SpannableStringBuilder()
                nameParts
                        .forEach {
                            result.append(it)
                            result.append(" ")
                        }
                // trimEnd takes a subSequence of the SpannableStringBuilder, which keeps its
                // spans.
                return result.trimEnd()
            } else {
                nameParts.joinToString(separator = " ")
            }
        }
    }
}

/**
 * These are the character categories counted as letters. NameCategory.getCategory maps a name
 * whose first character falls in any of them to Regular.
 */
internal val letters = setOf(
        CharCategory.UPPERCASE_LETTER,
        CharCategory.LOWERCASE_LETTER,
        CharCategory.MODIFIER_LETTER,
        CharCategory.OTHER_LETTER,
        CharCategory.TITLECASE_LETTER
)

/**
 * compareNames uses this rank, and lower ranks sort first.
 */
private val NameCategory.order: Int
    get() = when (this) {
        NameCategory.Punctuation -> 1
        NameCategory.Regular -> 2
        NameCategory.Number -> 3
    }

/**
 * For example, "#abc" against "Anna" compares Punctuation (1) with Regular (2), so "#abc" sorts
 * first whatever the code points. Empty strings skip categorisation, because getCategory flags
 * them as unsupported.
 */
fun compareNames(a: String, b: String): Int {
    if (a.isNotEmpty() && b.isNotEmpty()) {
        val categoryA = NameCategory.getCategory(a)
        val categoryB = NameCategory.getCategory(b)
        return if (categoryA == categoryB) {
            a.compareTo(b)
        } else {
            categoryA.order.compareTo(categoryB.order)
        }
    }
    return a.compareTo(b)
}

/**
 * NFD splits an accented letter into its base letter plus a combining mark, so the key for "émile"
 * starts with "E" rather than a precomposed letter. Uppercasing with the root locale avoids
 * locale-specific case rules such as Turkish dotted and dotless i.
 */
fun formatNameForSorting(name: CharSequence): String {
    val decomposed = Normalizer.normalize(name, Normalizer.Form.NFD)
    return decomposed
            .uppercase(Locale.ROOT)
}
