package com.lanvino.common.controller.contacts

/** Which name contact lists are sorted by; stored in ESetting.ContactSortOrder as its raw value. */
enum class ContactsSortBy(val rawValue: Int) {
    FirstName(0),
    LastName(1);

    companion object {
        /** An unknown stored value sorts by first name, the default. */
        fun fromRawIntValue(value: Int): ContactsSortBy = values().firstOrNull { it.rawValue == value } ?: FirstName
    }
}
