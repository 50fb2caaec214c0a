package com.lanvino.common.controller.contacts.local.data

/**
 * One row of the contact extensions table: the SIP extension (number at domain) that links an
 * address-book contact to a SIP buddy whose presence is watched.
 */
data class ContactExtensionData(val rowId: Int, val contactId: String, val number: String, val domain: String)
