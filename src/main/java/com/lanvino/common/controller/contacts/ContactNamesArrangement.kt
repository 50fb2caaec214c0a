package com.lanvino.common.controller.contacts

/** Order of the name parts when a contact is shown; stored in ESetting.ContactDisplayOrder as its raw value. */
enum class ContactNamesArrangement(val rawValue: Int) {
    FirstNameThenLastName(0),
    LastNameThenFirstName(1);

    companion object {
        /** An unknown stored value shows the first name first, the default. */
        fun fromRawIntValue(value: Int): ContactNamesArrangement =
            values().firstOrNull { it.rawValue == value } ?: FirstNameThenLastName
    }
}
