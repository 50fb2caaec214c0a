package com.lanvino.common.controller.contacts.buddy

/**
 * What a buddy published about itself in its XMPP vCard. Values the vCard does not carry are null
 * or empty; softphone is the SIP address for calling the buddy, collab its conference address.
 */
data class VCard(
    val formattedName: String? = null,
    val givenName: String? = null,
    val familyName: String? = null,
    val organization: String? = null,
    val url: String? = null,
    val softphone: String? = null,
    val collab: String? = null,
    val phoneList: List<VCardPhoneNumber> = emptyList(),
    val emails: List<Email> = emptyList(),
    val rawAvatar: ByteArray? = null
) {
    /** One EMAIL entry of the vCard, with its TYPE parameters as written (e.g. WORK, INTERNET). */
    data class Email(val emailAddress: String, val types: List<String> = emptyList())

    /** True when the vCard carries no name, number or address at all. */
    val isEmpty: Boolean get() = this == EMPTY

    // rawAvatar compared by content, so an unchanged vCard fetched again is equal.
    override fun equals(other: Any?): Boolean = other is VCard && formattedName == other.formattedName &&
            givenName == other.givenName && familyName == other.familyName && organization == other.organization &&
            url == other.url && softphone == other.softphone && collab == other.collab && phoneList == other.phoneList &&
            emails == other.emails && (rawAvatar ?: EMPTY_BYTES).contentEquals(other.rawAvatar ?: EMPTY_BYTES)

    override fun hashCode(): Int = listOf(formattedName, givenName, familyName, softphone, phoneList).hashCode()

    companion object {
        private val EMPTY_BYTES = ByteArray(0)
        private val EMPTY = VCard()

        /** The vCard of a buddy whose vCard has not been fetched (or is blank). */
        val empty: VCard get() = EMPTY
    }
}
