/*
 * Shows a contact detail screen for contacts from the Genband friend list or directory, and hands
 * other contacts to the base contact presenter. prepareContact checks the bundle's CONTACT_TYPE to
 * decide whether the contact is a friend. For a friend, getGenbandContact looks up the friend data
 * object and converts it to a Contact; handleContactChanged receives the result on the main
 * thread. The friend flag, type, key and directory index recorded during that lookup are later
 * read by getCurrentContactInfo, IM launching, menu visibility and deletion. A weak observer is
 * attached in onCreate and detached in onDestroy; it copies friend presence changes into the
 * loaded contact and fires PRESENCE_UPDATED.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject.ContactType
import com.lanvino.common.controller.contacts.genband.GenbandObserverAdapter
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

private const val TAG = "GenbandContactDisplayPresenter"

class GenbandContactDisplayPresenter : ContactDisplayPresenter() {

    /**
     * Set in onCreate; isNetworkOffline dereferences it with !!, so reading that property before
     * onCreate throws.
     */
    private var mNetworkModule: NetworkModule? = null
    protected var mContactPresence: BuddyPresence? = null
    /**
     * True only when the last bundle given to prepareContact had CONTACT_TYPE FRIENDS or
     * DIRECTORY; most overrides branch on it to choose Genband behaviour or the base presenter's.
     */
    var isFriend: Boolean = false
        private set
    /**
     * Read from the FRIEND_TYPE extra and compared by identity with ContactType constants: ePab,
     * eGab and eXmpp each select different menu, IM and bundle behaviour.
     */
    private var mFriendType: Serializable? = null
    /**
     * Set by the mere presence of the FRIEND_SIP key, whatever its value; it routes deletion to
     * handleDeleteBuddy and makes getCurrentContactInfo describe a SIP buddy.
     */
    private var mFriendIsSip: Boolean = false
    private var mDirectoryListIndex: Int = 0
    private var mFriendKey: String? = null
    private var mGenbandFriendDataObject: GenbandFriendDataObject? = null
    private var calculateIsAlreadyFriendDisposable: Disposable? = null

    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    fun isDirectoryContact(): Boolean {
        return mFriendType === ContactType.eGab
    }

    private fun isXmppFriend(): Boolean {
        return mFriendType === ContactType.eXmpp
    }

    /**
     * A missing own presence counts as offline, as does an offline status.
     */
    val isPresenceOffline: Boolean
        get() {
            val ownPresence = ownPresenceManager.presence
            return ownPresence == null || ownPresence.isStatusOffline
        }

    val isNetworkOffline: Boolean
        get() = mNetworkModule!!.connectionType === INetworkObserver.ENetworkType.NONE

    override fun onCreate() {
        super.onCreate()
        mNetworkModule = BriaGraph.networkModule
        BriaGraph.genbandContactModule!!.attachWeakObserver(mGenbandContactModuleObserver)
    }

    override fun sendIm() {
        if (isFriend) {
            showImScreenWithData()
        } else {
            super.sendIm()
        }
    }

    override fun start(arguments: Bundle?) {
        // FORCE_GO_UP skips contact loading entirely and only schedules GO_UP with a delay
        // argument of 1.
        if (arguments != null && arguments.containsKey("FORCE_GO_UP")) {
            firePresenterEventDelayed(ContactDisplayPresenter.Events.GO_UP, 1)
        } else {
            super.start(arguments)
        }
    }

    override fun prepareContact(data: Bundle) {
        // Evaluated before the friend check so both the friend and non-friend paths know whether
        // this is a SIP buddy.
        mFriendIsSip = data.containsKey("FRIEND_SIP")

        if (validKeyForScreen(data)) {
            // The flag is set before loading finishes, so overrides act as for a friend even while
            // the contact loads or after the lookup fails.
            isFriend = true
            // Any failure, including the NullPointerException emitted when no entry is found,
            // reaches handleContactChanged as null on the main thread.
            mContactDisposable = getGenbandContact(data)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ handleContactChanged(it) },
                            Consumer { handleContactChanged(null)
                            })
        } else {
            isFriend = false
            super.prepareContact(data)
        }
    }

    override fun validBundle(data: Bundle): Boolean {
        return validKeyForScreen(data) || super.validBundle(data)
    }

    /**
     * A null bundle, a missing CONTACT_TYPE or any other filter type sends the screen through the
     * base presenter.
     */
    private fun validKeyForScreen(data: Bundle?): Boolean {
        return (data != null
                && (data.getSerializable("CONTACT_TYPE") === EContactsFilterType.FRIENDS
                || data.getSerializable("CONTACT_TYPE") === EContactsFilterType.DIRECTORY))

    }

    /**
     * Records the screen state from the bundle as a side effect. The module lookup runs on the
     * calling thread; only the conversion in fromCallable runs on the IO scheduler. Example:
     * CONTACT_TYPE DIRECTORY, DIRECTORY_LIST_INDEX 3 and a non-empty FRIEND_KEY fetch the
     * directory entry at position 3, where the key only gates the lookup. An empty key or a
     * missing entry yields an error Observable.
     */
    private fun getGenbandContact(data: Bundle): Observable<Contact> {
        if (data.containsKey("CONTACT_TYPE")) {
            mContactFilterType = data.getSerializable("CONTACT_TYPE") as EContactsFilterType
            // getInt gives 0 when the extra is absent, so a missing index reads as the first
            // position.
            mDirectoryListIndex = data.getInt("DIRECTORY_LIST_INDEX")
            mFriendKey = data.getString("FRIEND_KEY")
            mFriendType = data.getSerializable("FRIEND_TYPE")

            when (mContactFilterType) {
                EContactsFilterType.FRIENDS -> {
                    if (!TextUtils.isEmpty(mFriendKey)) {
                        mGenbandFriendDataObject = BriaGraph.genbandContactModule!!
                                .getFriendContactByFriendKey(mFriendKey!!)

                        if (mGenbandFriendDataObject != null) {
                            return Observable.fromCallable { GenbandContactDataConversion.getFriendsContact(mGenbandFriendDataObject!!) }
                        }
                    }
                }
                EContactsFilterType.DIRECTORY -> {
                    if (!TextUtils.isEmpty(mFriendKey)) {
                        mGenbandFriendDataObject = BriaGraph.genbandContactModule!!
                                .getDirectoryContactByIndexPosition(mDirectoryListIndex)

                        if (mGenbandFriendDataObject != null) {
                            return Observable.fromCallable { GenbandContactDataConversion.getDirectoryContact(mGenbandFriendDataObject!!) }
                        }
                    }
                }
                else -> {}
            }
        }
        return Observable.error(NullPointerException())
    }

    /**
     * Builds extras that describe this same contact: ePab friends by key, eGab entries by index
     * and key. Friends of any other type fall through to the SIP or base case; destination is only
     * passed on to the base class.
     */
    override fun getCurrentContactInfo(destination: Bundle?): Bundle {
        val extras = Bundle()

        if (isFriend) {
            if (mFriendType === ContactType.ePab) {
                extras.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
                extras.putSerializable("FRIEND_TYPE", mFriendType)
                extras.putString("FRIEND_KEY", mFriendKey)
                return extras
            } else if (mFriendType === ContactType.eGab) {
                extras.putSerializable("CONTACT_TYPE", EContactsFilterType.DIRECTORY)
                extras.putSerializable("FRIEND_TYPE", mFriendType)
                extras.putInt("DIRECTORY_LIST_INDEX", mDirectoryListIndex)
                extras.putString("FRIEND_KEY", mFriendKey)
                return extras
            }
        }
        if (mFriendIsSip) {
            extras.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
            extras.putString("CONTACT_SUB_TYPE", "SIP")
            // Requires the contact to be loaded; the !! throws otherwise.
            extras.putString("CONTACT_ID", mContact!!.id)
            extras.putString("FRIEND_SIP", "SIP")
            return extras
        }

        return super.getCurrentContactInfo(destination)
    }

    /**
     * For non-friends this override does nothing and does not call super.
     */
    override fun updatePresence() {
        if (isFriend) {
            // Reset first so a contact without presence clears the presenceNote and presenceIcon
            // values from an earlier contact.
            mContactPresence = null
            if (mContact != null && mContact!!.presence != null) {
                mContactPresence = mContact!!.presence
            }
            firePresenterEvent(Events.PRESENCE_UPDATED)
        }
    }

    override fun showImScreenWithData() {
        if (isFriend) {
            // The key comes from the data object rather than mFriendKey; a null result throws at
            // the !! below, and the conversation type is derived from that same key.
            val friendKey = FriendUtils.getFriendKey(mGenbandFriendDataObject)
            val data = Bundle()

            if (isDirectoryContact()) {
                data.putInt("DIRECTORY_LIST_INDEX", mDirectoryListIndex)
            }
            data.putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromNewFriendKey(friendKey!!))

            val buddyIds = ArrayList<String>()
            buddyIds.add(friendKey)
            data.putStringArrayList("BUDDY_IDS", buddyIds)

            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_IM_CONVERSATION, data)
        } else {
            super.showImScreenWithData()
        }
    }

    /**
     * Independent of isFriend: any eGab friend type hides delete, and on non-tablets delete is
     * never shown.
     */
    override fun shouldDisplayDeleteContactMenu(): Boolean {
        return AndroidUtils.Screen.isTablet(context) && !isDirectoryContact()
    }

    override fun shouldDisplayEditContactMenu(): Boolean {
        // Directory entries and XMPP friends cannot be edited; other friends and non-friends defer
        // to the base rule.
        return if (isFriend && (isDirectoryContact() || isXmppFriend())) {
            false
        } else super.shouldDisplayEditContactMenu()
    }

    override fun canDisplayFavoriteToggle(): Boolean {
        return if (isFriend) {
            false
        } else super.canDisplayFavoriteToggle()
    }

    override fun handleDeleteContact() {
        // The SIP check comes before isFriend, so a bundle marked both ways deletes a buddy, not a
        // friend.
        if (mFriendIsSip) {
            handleDeleteBuddy()
        } else if (isFriend) {
            handleDeleteFriend()
        } else
            super.handleDeleteContact()
    }

    private fun handleDeleteBuddy() {
        // Removal runs only with a non-empty buddy list and a loaded contact; the success message
        // and GO_UP fire even when no buddy matches the contact id.
        if (BriaGraph.buddies.allBuddies.size > 0 && mContact != null) {
            val sipBuddies = sipBuddies
            val buddy = sipBuddies.getSipBuddyByContactId(mContact!!.id)

            if (buddy.hasValue) {
                BriaGraph.buddies.removeBuddy(buddy.value)
            }

            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            firePresenterEvent(ContactDisplayPresenter.Events.GO_UP)
            Log.i(TAG, "handleDeleteBuddy: successful")
        } else {
            Log.d(TAG, "handleDeleteBuddy: NOT DELETED")
        }
    }

    override fun isSendImButtonVisible(): Boolean {
        return if (isFriend) {
            true
        } else super.isSendImButtonVisible()
    }

    private fun handleDeleteFriend() {
        // Looks the entry up by friend key; when nothing matches, only an error message is shown
        // and the screen stays open.
        val friendContact = BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(mFriendKey!!)
        if (friendContact != null) {
            BriaGraph.genbandContactModule!!.deleteAddrBookEntry(friendContact)
            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            firePresenterEvent(ContactDisplayPresenter.Events.GO_UP)
            Log.i(TAG, "handleDeleteFriend: successful")
        } else {
            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
        }
    }

    /**
     * Reports the result as FIRE_UPDATE_CALCULATE with true on success or false on error; the
     * empty error consumer keeps the error, already handled by doOnError, from reaching RxJava's
     * global handler. Needs the data object and its softphone to be non-null. The disposable is
     * kept so onDestroy can cancel it.
     */
    fun calculateIsAlreadyFriend() {
        calculateIsAlreadyFriendDisposable = BriaGraph.genbandContactModule!!
                .calculateIsAlreadyFriend(mGenbandFriendDataObject!!.softphone!!)
                .doOnError { firePresenterEvent(Events.FIRE_UPDATE_CALCULATE, false) }
                .subscribe({ _ -> firePresenterEvent(Events.FIRE_UPDATE_CALCULATE, true) },
                        Consumer { })
    }

    fun canAddFiend(): Boolean {
        // True only for a friend whose type is eGab, that is, a directory entry.
        return isFriend && isDirectoryContact()
    }

    override fun onDestroy() {
        dispose(calculateIsAlreadyFriendDisposable)
        BriaGraph.genbandContactModule!!.detachObserver(mGenbandContactModuleObserver)
        super.onDestroy()
    }

    /**
     * Empty when no presence has been captured by updatePresence.
     */
    val presenceNote: String
        get() = if (mContactPresence != null) mContactPresence!!.getPresenceNote(context) else ""

    /**
     * Null when there is no presence or it has no status.
     */
    val presenceIcon: Int?
        get() = if (mContactPresence != null && mContactPresence!!.status != null) {
            mContactPresence!!.status.iconResourceId
        } else null

    private val mGenbandContactModuleObserver = object : GenbandObserverAdapter() {
        // Presence is copied into the contact only when its friendKey matches the object's
        // uniqueIdentifier, but updatePresence runs for every change while the screen shows a
        // friend.
        override fun onFriendPresenceChanged(friendObject: GenbandFriendDataObject?) {
            if (isFriend) {
                if (friendObject != null && mContact != null && mContact!!.friendKey == friendObject.uniqueIdentifier) {
                    mContact!!.presence = friendObject.presence
                }
                updatePresence()
            }
        }
    }

    /**
     * Events fired by this presenter in addition to the base presenter's; FIRE_UPDATE_CALCULATE
     * carries a Boolean result.
     */
    enum class Events : IPresenterEventTypeEnum {
        PRESENCE_UPDATED, FIRE_UPDATE_CALCULATE
    }
}
