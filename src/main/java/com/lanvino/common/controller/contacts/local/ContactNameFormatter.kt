/*
 * Turns a contact's first and last names into display text and sort keys. Display text follows the
 * configured arrangement. Sort keys use the arrangement implied by sortBy, so sorting by last name
 * gives "Last First". The signifying variant bolds the name part that matches sortBy, but only
 * when both names are present. All entry points go through the companion formatName, and the
 * instance wrapper turns a blank result into "".
 */
package com.lanvino.common.controller.contacts.local

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.formatNameForSorting

class ContactNameFormatter(private val arrangeNamesForDisplay: ContactNamesArrangement,
                           private val sortBy: ContactsSortBy) {

    /**
     * The Contact overloads pass firstName and lastName to the String overloads below.
     */
    fun formatNameForDisplay(contact: Contact): CharSequence {
        return formatNameForDisplay(contact.firstName, contact.lastName)
    }

    fun formatNameForDisplayAndSignifySortOrder(contact: Contact): CharSequence {
        return formatNameForDisplayAndSignifySortOrder(contact.firstName, contact.lastName)
    }

    fun formatNameForSorting(contact: Contact): CharSequence {
        return formatNameForSorting(contact.firstName, contact.lastName)
    }

    // PUBLIC UTILS

    fun formatNameForDisplay(firstName: String?, lastName: String?): CharSequence {
        return formatName(firstName, lastName, arrangeNamesForDisplay, false)
    }

    /**
     * Signifies the sorting order with the [ContactsSortBy] value
     * by styling the corresponding part of the contact name, e.g if [ContactsSortBy.FirstName]
     * is selected, then first name part of "First Last" name will be styled in bold.
     */
    fun formatNameForDisplayAndSignifySortOrder(firstName: String?, lastName: String?): CharSequence {
        return formatName(firstName, lastName, arrangeNamesForDisplay, true)
    }

    fun formatNameForSorting(firstName: String?, lastName: String?): String {
        // The sort arrangement depends only on sortBy. For example, LastName with "Ann" and "Lee"
        // gives "Lee Ann", which is then passed to the imported formatNameForSorting.
        val arrangeNamesForSorting = when (sortBy) {
            ContactsSortBy.FirstName -> ContactNamesArrangement.FirstNameThenLastName
            ContactsSortBy.LastName -> ContactNamesArrangement.LastNameThenFirstName
        }
        return formatNameForSorting(formatName(firstName, lastName, arrangeNamesForSorting, false))
    }

    // INTERNAL

    private fun formatName(firstName: String?, lastName: String?, contactNamesArrangement: ContactNamesArrangement, signifySortOrder: Boolean): CharSequence {
        // sortBy is passed on only when styling is requested; a null value tells formatName to
        // apply no bold at all.
        val sortOrderToSignify = if (signifySortOrder) sortBy else null
        // For example, both names null, or names made only of spaces, give "".
        return formatName(firstName, lastName, contactNamesArrangement, sortOrderToSignify).run {
            // A blank name becomes an empty one
            if (isNotBlank()) this
            else ""
        }
    }

    companion object {

        // FORMATS

        fun formatName(firstName: String?, lastName: String?, arrangeNames: ContactNamesArrangement, sortOrderToSignify: ContactsSortBy?): CharSequence {

            // A null or blank part is returned as is. Otherwise a single bold span covers the
            // whole part, from 0 to length, with flags 0.
            fun applyBoldStyle(namePart: String?): CharSequence? {
                if (namePart.isNullOrBlank()) {
                    return namePart
                }
                return SpannableString.valueOf(namePart).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                }
            }

            val isSortingByFirstName = sortOrderToSignify == ContactsSortBy.FirstName
            val isSortingByLastName = sortOrderToSignify == ContactsSortBy.LastName

            var firstNamePart: CharSequence? = firstName
            // Presence uses isNullOrEmpty, so "  " counts as present even though the blank filter
            // later drops it. With "Ann" and "  ", the full name counts as available and "Ann" is
            // bolded alone.
            val isFirstNamePartPresent = firstName.isNullOrEmpty().not()
            var lastNamePart: CharSequence? = lastName
            val isLastNamePartPresent = lastName.isNullOrEmpty().not()
            val isFullNameAvailable = isFirstNamePartPresent && isLastNamePartPresent

            if (isFullNameAvailable && isSortingByFirstName) {
                firstNamePart = applyBoldStyle(firstName)
            }
            if (isFullNameAvailable && isSortingByLastName) {
                lastNamePart = applyBoldStyle(lastName)
            }

            // Parts are ordered first, then null and blank parts are removed, so a missing name
            // never leaves a stray space.
            val name = when (arrangeNames) {
                ContactNamesArrangement.FirstNameThenLastName -> listOf(firstNamePart, lastNamePart)
                ContactNamesArrangement.LastNameThenFirstName -> listOf(lastNamePart, firstNamePart)
            }
                    // Remove null or blank parts, then join with space into single string
                    .filterNotNull()
                    .filter { it.isNotBlank() }

            // To preserve formatting we need to use SpannableStringBuilder
            if (sortOrderToSignify != null && isFullNameAvailable) {
                // Appending to a SpannableStringBuilder keeps the bold spans, which joinToString
                // would lose by producing a plain String. Each part is followed by a space, and
                // trimEnd drops the last one.
                return SpannableStringBuilder().apply { name.forEach { append(it); append(" ") } }.trimEnd()
            }

            // Without styling, plain joining gives, for example, "Ann Lee", or just "Ann" when the
            // last name is missing.
            return name.joinToString(separator = " ")
        }
    }
}
