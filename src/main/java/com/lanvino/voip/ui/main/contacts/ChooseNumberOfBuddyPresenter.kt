/*
 * Looks up a buddy from a chat participant key and collects the numbers that can be offered for
 * it. SIP buddies are matched by comparing their IM address with the key formatted as an email
 * address, and XMPP buddies by key equality. `init` must return true before `buddy`, `buddyKey`
 * and `numbers` are used by the screen. The companion functions hold no state, so the screen calls
 * them directly: one builds the list of number strings and the other maps a chosen string back to
 * a `PhoneNumber`.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class ChooseNumberOfBuddyPresenter : AbstractPresenter() {
    private val TAG = "ChooseNumberOfBuddyPresenter"

    var contact: Contact? = null
        private set

    /**
     * Stays an empty list until `init` reaches the number lookup, so a screen that never
     * initialises the presenter renders no rows.
     */
    var numbers: List<String> = listOf()
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val sipBuddies: Collection<Buddy>
        get() = BriaGraph.buddies.allBuddies
    /**
     * Reading `buddyKey` or `buddy` before `init` has found a buddy throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var buddyKey: ChatParticipantKey
    lateinit var buddy: Buddy
    private val crashlytics: ICrashlytics
        get() = BriaGraph.crashlytics
    private val toaster: Toaster
        get() = BriaGraph.toaster

    /**
     * Returns false for a null key, for no matching buddy, or for a buddy with no numbers. Only
     * the last case shows a toast, and by then `buddy` and `buddyKey` are already set.
     */
    fun init(chatParticipantKey: ChatParticipantKey?, isSipBuddy: Boolean): Boolean {
        if (chatParticipantKey == null) {
            crashlytics.logContextInfo(TAG, "chatParticipantKey is null")
            return false
        }

        buddy = if (isSipBuddy) {
            sipBuddies.firstOrNull {
                // When `isSipBuddy` is true, the key must be a `SipChatParticipantKey`, otherwise
                // this cast throws.
                it.imAddress == (chatParticipantKey as SipChatParticipantKey).formattedAsEmailAddress
            } ?: return false
        } else {
            xmppBuddies.allBuddies.firstOrNull {
                it.key == chatParticipantKey
            } ?: return false
        }

        buddyKey = chatParticipantKey
        numbers = getNumbers(buddy)
        if (numbers.isEmpty()) {
            crashlytics.logContextInfo(TAG, "no numbers for buddy")
            toaster.toastLongWhenInForeground(getString(R.string.tBuddyHasNoNumbers))
            return false
        }
        return true
    }

    companion object {
        /**
         * The order is kept and duplicates are not removed. For XMPP, vCard phones come first and
         * then the softphone if it is not blank, so phones "100" and "200" with softphone "s1"
         * give [100, 200, s1]. For SIP, the contact's softphones come first and then its phones.
         * Any other buddy type gives an empty list.
         */
        fun getNumbers(buddy: Buddy): List<String> {
            val list = mutableListOf<String>()
            if (buddy is XmppBuddy) {
                list.addAll(buddy.vCard.phoneList.map { it.number })
                val softphone = buddy.vCard.softphone
                if (!softphone.isNullOrBlank()) {
                    list.add(softphone)
                }
            } else if (buddy is SipBuddy) {
                // If no contact has this id, the SIP branch adds nothing.
                val contact = BriaGraph.getContactById(buddy.contactId)
                contact?.softphones?.let {
                    list.addAll(it.map { it.number })
                }
                contact?.phones?.let {
                    list.addAll(it.map { it.number })
                }
            }
            return list
        }

        /**
         * Looks for the first entry whose number equals the string exactly, searching the
         * contact's softphones and then its phones. It returns null for non-SIP buddies, and also
         * when the contact or its softphones list is missing.
         */
        fun getPhoneNumber(number: String, buddy: Buddy): PhoneNumber? {
            if (buddy is SipBuddy) {
                val contact = BriaGraph.getContactById(buddy.contactId)
                val phones = contact?.softphones
                contact?.phones?.let {
                    if (phones != null) {
                        phones.addAll(it)
                    }
                }
                return phones?.firstOrNull { it.number == number }
            }
            return null
        }
    }
}
