package com.lanvino.voip.ui.main.contacts

import android.graphics.Typeface
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactsSortBy

object ContactUiHelper {

    /**
     * Use a bold typeface to signify current sort order
     * @param firstName name field
     * @param lastName name field
     * @param sortBy current sort order
     */
    fun signifySortOrderWithTypeface(firstName: TextView, lastName: TextView, sortBy: ContactsSortBy) {
        // do not make either name bold unless both names are present
        if (firstName.text == null || firstName.text.isEmpty() || lastName.text == null || lastName.text.isEmpty()) {
            // Passing the view's current typeface keeps its font family and changes only the
            // style.
            firstName.setTypeface(firstName.typeface, Typeface.NORMAL)
            lastName.setTypeface(lastName.typeface, Typeface.NORMAL)
            return
        }
        if (sortBy == ContactsSortBy.FirstName) {
            firstName.setTypeface(firstName.typeface, Typeface.BOLD)
            lastName.setTypeface(lastName.typeface, Typeface.NORMAL)
        } else {
            firstName.setTypeface(firstName.typeface, Typeface.NORMAL)
            lastName.setTypeface(lastName.typeface, Typeface.BOLD)
        }
    }
}
