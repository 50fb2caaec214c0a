/*
 * Works out the names and addresses a call log entry displays and uses to match contacts. They are
 * built from its stored number, remote domain and remote name, shaped by user settings and by
 * brand checks.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator

/**
 * Each brand check runs once, on first use, and its result is kept for the rest of the process.
 */
private val isLuckyMobileBrand by lazy { Utils.isLuckyMobileBrand() }
private val isMetaswitchBrand by lazy { Utils.isMetaswitchBrand() }

private fun String.formatIfMetaswitchBrand() =
        if (isMetaswitchBrand) Validator.getMetaswitchFormattedNumber(this) else this

@JvmOverloads
fun CallLogEntity.getContactDisplayName(defaultDisplayName: String = getRemoteDefaultDisplayName()) =
        getAssociatedContact()?.displayName ?: defaultDisplayName

/**
 * A non-empty remote name is used as it is. Otherwise the number is shown with or without its
 * domain according to ShowUriDomain, and the result is then formatted for the Metaswitch brand.
 */
fun CallLogEntity.getRemoteDefaultDisplayName() =
        if (!remoteName.isEmpty()) remoteName else
            (if (BriaGraph.settings.getBool(ESetting.ShowUriDomain))
                getRemoteNumberWithDomain() else SipAddressUtils.removeDomain(number)).formatIfMetaswitchBrand()

fun CallLogEntity.getAssociatedContact(): Contact? = BriaGraph.findContactByNumber(getRemoteNumberWithDomain())

fun CallLogEntity.getNumberForContacts(): String {
    val number = SipAddressUtils.removeDomain(number)
    val removeFullyQualifiedNumberFromContacts =
            BriaGraph.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts)
    // The domain is dropped when the setting asks for it or when the bare number is numeric.
    // Otherwise the full number with domain is returned.
    return if (removeFullyQualifiedNumberFromContacts || Validator.isNumeric(number)) number else getRemoteNumberWithDomain()
}

fun CallLogEntity.getRemoteNumberWithDomain(): String =
        SipAddressUtils.getAddress(number, SipAddressUtils.removePort(remoteDomain), false)

fun CallLogEntity.compareNumber(other: CallLogEntity) =
        SipAddressUtils.compare(getRemoteNumberWithDomain(), other.getRemoteNumberWithDomain(), isLuckyMobileBrand)
