/*
 * Holds one contact email address with its kind, and maps that kind to and from the integer type
 * that the contacts provider stores.
 */
package com.lanvino.common.controller.contacts.local.data

import android.provider.ContactsContract

data class ContactEmailAddressData(
    var email: String?,
    var type: Type = Type.HOME,
    var label: String? = null
) {
    /**
     * CUSTOM uses 0, the provider's custom type, and any unmapped raw value also falls back to it,
     * so fromRawType(99) returns CUSTOM.
     */
    enum class Type(val rawType: Int) {
        HOME(ContactsContract.CommonDataKinds.Email.TYPE_HOME),
        WORK(ContactsContract.CommonDataKinds.Email.TYPE_WORK),
        OTHER(ContactsContract.CommonDataKinds.Email.TYPE_OTHER),
        MOBILE(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE),
        CUSTOM(0);

        companion object {
            private val map = values().associateBy(Type::rawType)

            @JvmStatic
            fun fromRawType(type: Int): Type = map[type] ?: CUSTOM
        }
    }
}
