/*
 * Holds the state behind the buddy-request action dialog. setConfiguration looks up the pending
 * request by URI in the shared buddy-request list, and handleFriendRequestResponse then applies
 * the chosen response to that request. The items list supplies the rows the screen shows.
 * setConfiguration must succeed before a response is handled, because handleFriendRequestResponse
 * dereferences buddyRequest with a non-null assertion.
 */
package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequest.EGenbandResponseType
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

internal class GenbandBuddyRequestActionPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
    }

    var buddyRequest: BuddyRequest? = null
        private set
    val items =
            listOf(Item(EGenbandResponseType.Approve, R.string.tApprove),
                    Item(EGenbandResponseType.ApproveAndAdd, R.string.tApproveAndAdd),
                    Item(EGenbandResponseType.Decline, R.string.tDecline),
                    Item(EGenbandResponseType.ShowOffline, R.string.tShowOffline));

    private fun getBuddyRequests(): BuddyRequests = BriaGraph.buddyRequests;

    /**
     * Returns false and leaves buddyRequest unchanged when no request in the list has a matching
     * uri; when several match, the first one found wins.
     */
    fun setConfiguration(uri: String?): Boolean {
        val buddyRequest = getBuddyRequests().buddyRequestsList.find { it.uri == uri }
        if (buddyRequest == null) {
            CrashInDebug.with("GenbandBuddyRequestActionPresenter", "Could not find buddy request for $uri.")
            return false;
        }
        this.buddyRequest = buddyRequest

        return true;
    }

    fun handleFriendRequestResponse(responseType: EGenbandResponseType) {
        // ApproveAndAdd first copies the request into an address book entry, which needs the
        // contact module to be present, and then still sends the response below like every other
        // type.
        if (responseType == EGenbandResponseType.ApproveAndAdd) {
            val genbandContactModule = BriaGraph.genbandContactModule!!
            genbandContactModule.addAddressBookEntry(GenbandContactDataConversion.getDataObject(buddyRequest!!));
        }
        getBuddyRequests().handleGenbandResponse(buddyRequest!!, responseType);
    }

    data class Item(val action: EGenbandResponseType, val text: Int)
}
