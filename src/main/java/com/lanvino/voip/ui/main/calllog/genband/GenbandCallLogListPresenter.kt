/*
 * Adjusts the shared call log list's menu rules and contact viewing for Genband accounts. Each
 * check fetches the entry at a list position through getGroupItemAt and returns false when no
 * entry is there. IM and video calls are turned off for meet-me conference entries. Transfer is
 * turned off when the primary account disables it. Add-contact needs a number and no linked
 * contact. Viewing an unlinked entry looks up a Genband friend by its external id and fires
 * SHOW_CONTACT_DETAILS; every other case goes to the base presenter.
 */
package com.lanvino.voip.ui.main.calllog.genband

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.calllog.CallLogGroupItem
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter
import com.lanvino.voip.ui.main.calllog.getNumberForContacts

class GenbandCallLogListPresenter : CallLogListPresenter() {

    /**
     * A getter rather than a stored field, so each use reads the current value from BriaGraph.
     */
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    override fun isMenuAddContactEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position)

        // An entry that already has a contactId cannot be added again, even when it has a number.
        return item != null && item.getNumberForContacts().isNotEmpty() && item.contactId.isEmpty()
    }

    override fun isMenuSendImEnabled(position: Int): Boolean {
        return !isMeetMeConference(position) && super.isMenuSendImEnabled(position)
    }

    override fun isMenuVideoCallEnabled(position: Int): Boolean {
        return if (isMeetMeConference(position)) false else super.isMenuVideoCallEnabled(position)
    }

    override fun isMenuTransferCallEnabled(position: Int): Boolean {
        val primaryAccount: Account? = accounts.primaryAccount
        // Only the primary account's setting is checked, not the entry's own account; with no
        // primary account the base class decides.
        if (primaryAccount != null && primaryAccount.getBool(EAccountSetting.GenbandAccDisableCallTransfer)) {
            return false
        }
        return super.isMenuTransferCallEnabled(position)
    }

    override fun onMenuViewContact(position: Int) {
        val longCallLogItem: CallLogGroupItem? = getGroupItemAt(position)
        if (longCallLogItem != null) {
            val contactId = longCallLogItem.contactId
            // Only entries with no linked contact take the Genband friend path.
            if (contactId.isEmpty()) {
                val externalId = longCallLogItem.externalId
                if (externalId.isNotEmpty()) {
                    val genbandContactModule = BriaGraph.genbandContactModule
                    // When the module is null or no friend matches the key, control falls through
                    // to the base handler.
                    val genbandFriendDataObject = genbandContactModule?.getFriendContactByFriendKey(externalId)
                    if (genbandFriendDataObject != null) {
                        val friendsContact = GenbandContactDataConversion.getFriendsContact(genbandFriendDataObject)
                        val bundle = Bundle(2)
                        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                        bundle.putString("CONTACT_ID", friendsContact.id)
                        firePresenterEvent(CallLogListPresenter.Events.SHOW_CONTACT_DETAILS, bundle)
                        // Returning here stops the base handler from also showing details.
                        return
                    }
                }
            }
            // Reached when a contactId is set, the externalId is empty or no friend was found; a
            // null entry does nothing at all.
            super.onMenuViewContact(position)
        }
    }

    // An entry is a meet-me conference when its number matches the account's conference SIP URI
    private fun isMeetMeConference(position: Int): Boolean {
        val item = getGroupItemAt(position)
        item?.let {
            val account: Account? = accounts.getAccount(it.accountId)
            account?.let {
                val number = it.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri)
                val callLogItemNumber = item.number;
                // The match ignores case, so "SIP:A@B" equals "sip:a@b"; an unknown account gives
                // false.
                return callLogItemNumber.equals(number, true)
            }
        }
        return false
    }
}
