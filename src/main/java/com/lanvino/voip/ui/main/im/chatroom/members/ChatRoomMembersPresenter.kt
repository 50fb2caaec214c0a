/*
 * Backs a chat room member list. It loads one room by id in the background, feeds the room's
 * participants into a subject, and turns them into sorted, search-filtered display items.
 * Subscriptions made at construction refresh the participants from repository room updates and
 * report matching API errors as presenter events. The remaining methods check account, network or
 * room state, then call, message, remove, invite or re-invite members, or fire events for the
 * view. initForRoom must run before the methods that dereference chatRoom with !!, and onDestroy
 * clears the subscriptions made at construction.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.graphics.Bitmap
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorEvent
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Arrays
import java.util.concurrent.TimeUnit

import net.hockeyapp.android.utils.Util

class ChatRoomMembersPresenter : AbstractPresenter() {
    /**
     * Serialized because onNext is called from the background block in initForRoom; as a
     * BehaviorSubject it replays the latest room to late subscribers of
     * getAddMemberVisibleObservable.
     */
    private val chatRoomSubject = BehaviorSubject.create<ChatRoom>().toSerialized()
    /**
     * Starts empty so combineLatest in getData can emit before any room is loaded; combineLatest
     * waits until every source has emitted once.
     */
    private val participantsSubject = BehaviorSubject.createDefault<Set<Participant>>(emptySet())
    /**
     * The "" default gives queryTokens a first value, so getData is not held back waiting for the
     * user to type.
     */
    private val searchStringSubject = BehaviorSubject.createDefault("")
    /**
     * Read on every repository update in init, so updates are only accepted for the room set by
     * initForRoom; it stays 0 until then.
     */
    var chatRoomId: Long = 0
    /**
     * Holds only the two subscriptions made in init; the observable returned by getData is not
     * added here, so its subscriber must dispose it.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Assigned only inside initForRoom's background block, so it is null until the load finishes
     * or if the id is unknown.
     */
    var chatRoom: ChatRoom? = null
    /**
     * Replaced on each initForRoom so flags from a previously shown room do not carry over.
     */
    var adapterState = ChatRoomMembersAdapter.State()

    enum class Events : IPresenterEventTypeEnum {
        SHOW_NUMBER_CHOOSER_FOR_CALL, GO_TO_IM_CONVERSATION, SHOW_MESSAGE_LONG, DATA_LOADED, DATA_LOADING, GO_UP, SHOW_SNACK, SHOW_PHONE_ITEM_ACTIONS_DIALOG
    }

    init {
        // Each emission is a list of rooms, flattened and matched against chatRoomId. This is
        // where member lists requested from chatRoomApi reach the screen after initForRoom,
        // removeFromChatRoom and trackSuccessOfInvite.
        chatRoomRepo.onRoomUpdatedObservable
                .flatMapIterable { list: List<ChatRoom> -> list }
                .filter { chatRoom: ChatRoom -> chatRoom.id == chatRoomId }
                .subscribe({ chatRoom: ChatRoom ->
                    participantsSubject.onNext(when {
                        // Group chats publish only members; other room types publish owners plus
                        // members.
                        chatRoom.isGroupChat -> chatRoom.members
                        else -> chatRoom.owners + chatRoom.members
                    })
                },
                        { CrashInDebug.with("ChatRoomMembersPresenter", it) })
                .addTo(compositeDisposable)
        // Before a room is loaded, chatRoom?.chatKey is null, so only events whose chatKey is also
        // null pass this filter.
        chatRoomApi.onErrorEventObservable
                .filter { event: ChatRoomErrorEvent -> event.chatKey == chatRoom?.chatKey }
                .subscribe({
                    firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                    // The second argument marks the list as empty, matching how getData reports
                    // DATA_LOADED, so the view leaves its loading state.
                    firePresenterEvent(Events.DATA_LOADED, true)
                },
                        { CrashInDebug.with("ChatRoomMembersPresenter", it) })
                .addTo(compositeDisposable)
    }

    /**
     * These getters read BriaGraph on every access; nothing is cached in the presenter.
     */
    val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val singleTouchToCallHelper: SingleTouchToCallHelper get() = BriaGraph.singleTouchToCallHelper
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val chatRoomApi: ChatRoomApiImpl get() = BriaGraph.getChatRoomApi()
    private val chatRoomRepo: ChatRepoImpl get() = BriaGraph.getCHAT_REPO()
    private val toaster: Toaster get() = BriaGraph.toaster
    private val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter> get() = BriaGraph.xmppBuddyNameFormatter
    private val queryFilter: Observable<QueryFilter> get() = BriaGraph.getQueryFilter()
    private val xmppBuddyComparator: Observable<XmppBuddyComparator> get() = BriaGraph.xmppBuddyComparator

    /**
     * Throws if no room is loaded. Keys held by both a member and an owner collapse to one entry
     * because of toSet.
     */
    fun getActiveMembers(): Set<String?> {
        return (chatRoom!!.members + chatRoom!!.owners)
                .asSequence()
                .map { participant: Participant -> participant.key }
                .toSet()
    }

    /**
     * Invited participants only, so they can be shown apart from the confirmed members returned by
     * getActiveMembers.
     */
    fun getTentativeMembers(): Set<String?> {
        return chatRoom!!.invited
                .asSequence()
                .map { participant: Participant -> participant.key }
                .toSet()
    }

    /**
     * chatRoomId is set first so the repository subscription in init matches the new room. The
     * search is then reset and DATA_LOADING fired before the room is read off the main thread.
     */
    fun initForRoom(chatRoomId: Long) {
        this.chatRoomId = chatRoomId
        adapterState = ChatRoomMembersAdapter.State()
        filterBy("")
        firePresenterEvent(Events.DATA_LOADING)
        offloadLightWork {
            chatRoom = chatRoomRepo.getChatRoom(chatRoomId)
            // An unknown id reports through CrashInDebug and fires GO_UP so the view leaves the
            // screen.
            if (chatRoom == null) {
                CrashInDebug.with("ChatRoomMembersPresenter", "Chat room not found for id: $chatRoomId")
                firePresenterEvent(Events.GO_UP)
                return@offloadLightWork
            }
            chatRoom?.let {
                chatRoomSubject.onNext(it)
                adapterState.publicRoom = it.publicRoom
                adapterState.isGroupChat = it.type == ChatType.PCR_GROUPCHAT.typeId
                adapterState.isOwner = it.isUserOwner
                when {
                    // Public rooms publish the stored owners and members directly. Other rooms
                    // wait for requestMembersList, whose result arrives through the repository
                    // stream; a false return ends loading as empty and shows an error snack.
                    it.publicRoom -> participantsSubject.onNext(it.owners + it.members)
                    !chatRoomApi.requestMembersList(it) -> {
                        firePresenterEvent(Events.DATA_LOADED, true)
                        firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                    }
                }
            }
        }
    }

    fun sendMessageTo(buddy: XmppBuddy) {
        val account = accounts.getAccount(buddy.key.accountIdentifier)
        // Messaging is allowed only for a registered account of this buddy that is either an Xmpp
        // account or has IM presence enabled.
        if (account != null && account.state === ERegistrationState.Registered && (account.type === EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))) {
            val bundle = Bundle()
            // The bundle carries exactly one buddy key, and the conversation type is XMPP.
            bundle.putStringArrayList("BUDDY_IDS", ArrayList(listOf(BuddyKeyUtils.getNewBuddyKey(buddy))))
            bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
    }

    /**
     * Does nothing if no room is loaded. After removal the member list is requested again in the
     * background, so the refreshed list comes back through the init subscription.
     */
    fun removeFromChatRoom(xmppChatParticipantKey: XmppChatParticipantKey) {
        chatRoom?.let {
            chatRoomApi.removeMember(it, xmppChatParticipantKey.jid)
            offloadLightWork { chatRoomApi.requestMembersList(it) }
        }
    }

    fun call(buddy: XmppBuddy) {
        if (accounts.primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }
        // With zero numbers the buddy is only logged, one number is dialled directly, and more
        // than one makes the view show a number chooser.
        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(buddy)
        if (numbers.isEmpty()) {
            Log.e("ChatRoomMembersPresenter", "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
        } else if (numbers.size == 1) {
            callXmppNumber(buddy, numbers[0])
        } else if (numbers.size > 1) {
            firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_FOR_CALL, buddy)
        }
    }

    /**
     * Resolves the key to a buddy by scanning every known buddy; a null key returns silently, and
     * an unknown key is reported through CrashInDebug.
     */
    fun callXmppNumber(xmppChatParticipantKey: XmppChatParticipantKey?, number: String) {
        if (xmppChatParticipantKey == null) {
            return
        }
        val buddy = xmppBuddies.allBuddies
                .firstOrNull { it.key == xmppChatParticipantKey }

        if (buddy == null) {
            CrashInDebug.with("ChatRoomMembersPresenter", "buddy not found for xmppChatParticipantKey: $xmppChatParticipantKey")
            return
        }
        callXmppNumber(buddy, number)
    }

    /**
     * Checks run in order: no primary account shows a snack, a null or blank number does nothing,
     * single-touch calling dials at once, and otherwise a phone actions dialog is requested.
     */
    private fun callXmppNumber(buddy: Buddy, number: String?) {
        val primaryAccount = accounts.primaryAccount
        when {
            primaryAccount == null -> firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            number.isNullOrBlank() -> return
            singleTouchToCallHelper.shouldCallOnSingleTouch(primaryAccount) -> phoneCtrl.call(number, primaryAccount, buddy.displayName)
            else -> {
                // Wraps the raw number as a softphone PhoneNumber so the actions dialog can show
                // the same choices as other phone items.
                val phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, number)
                val contactName = buddy.displayName
                firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, PhoneActionsDialogParams(contactName, phoneNumber))
            }
        }
    }

    /**
     * Null is turned into "" because RxJava subjects reject null values.
     */
    fun filterBy(searchString: String?) {
        searchStringSubject.onNext(searchString ?: "")
    }

    fun resendInvitation(buddy: XmppBuddy) {
        // Connectivity is checked before re-inviting. The "invitation sent" snack fires after the
        // API call regardless of what that call does.
        when (Util.isConnectedToNetwork(context)) {
            true -> {
                chatRoomApi.reInviteToPrivateRoom(chatRoomId, buddy)
                firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tChatRoomInvitationSent))
            }
            else -> firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoInternetConnection))
        }
    }

    override fun onDestroy() {
        // clear disposes the init subscriptions before the base class tears down.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Throws if no room is loaded. The room's invited set is replaced by the buddies' unique
     * identifiers, with duplicates collapsed, before the room is passed to inviteMembers.
     */
    fun inviteMembers(buddies: List<XmppBuddy>) {
        chatRoom!!.invited.clear()
        buddies
                .map(Buddy::getUniqueIdentifier)
                .toSet()
                .also { buddyKeys ->
                    chatRoom!!.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyKeys))
                    chatRoomApi.inviteMembers(chatRoom!!)
                    // Public rooms only get a snack that depends on connectivity; private rooms
                    // get a later check that the invitees became members.
                    if (chatRoom == null || chatRoom!!.publicRoom) {
                        firePresenterEvent(Events.SHOW_SNACK, if (Util.isConnectedToNetwork(context)) getString(R.string.tCollab_Error_InviteViaChatSuccess) else getString(R.string.tNoInternetConnection))
                    } else {
                        trackSuccessOfInvite(chatRoom!!, buddyKeys)
                    }
                }
    }

    /**
     * In the background it waits 2 s, requests the member list, waits another 2 s, then rereads
     * the room. Example: invited {a,b}, reread members {a,c} and owners {d}, so b is missing and a
     * long toast names the room.
     */
    private fun trackSuccessOfInvite(chatRoom: ChatRoom, newBuddyKeys: Set<String?>) {
        offloadLightWork {
            Thread.sleep(2000)
            chatRoomApi.requestMembersList(chatRoom)
            Thread.sleep(2000)
            val updatedChatRoom = chatRoomRepo.getChatRoom(chatRoom.id)
            if (updatedChatRoom == null) {
                CrashInDebug.with("ChatRoomMembersPresenter", "Chat room not found.")
                return@offloadLightWork
            }
            val buddyKeysOfRetrievedChatroom = with(updatedChatRoom) {
                (members.setOfBuddyKeys + owners.setOfBuddyKeys)
            }
            if (!buddyKeysOfRetrievedChatroom.containsAll(newBuddyKeys)) {
                val notAddedUsers = getString(R.string.tChatRoomFailedToAddMembersToRoom)
                toaster.toastLongWhenInForeground(java.lang.String.format(notAddedUsers, chatRoom.name))
            }
        }
    }

    /**
     * A new chain is built on each access. The 200 ms debounce means a burst of keystrokes yields
     * one token set for the last string.
     */
    private val queryTokens: Observable<QueryFilter.QueryTokens>
        get() = searchStringSubject
                .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { queryString: String -> QueryFilter.getQueryTokens(queryString) }

    /**
     * Public rooms always show the add action; other rooms show it for the owner or for PCR group
     * chats. Ownership is read from the chatRoom field, not from the emitted room.
     */
    fun getAddMemberVisibleObservable(): Observable<Boolean> = chatRoomSubject.map { chatRoom: ChatRoom ->
        when (chatRoom.publicRoom) {
            true -> true
            false -> amIOwner() || chatRoom.type == ChatType.PCR_GROUPCHAT.typeId
        }
    }

    /**
     * startWith(1) lets combineLatest emit before any presence change, and the 300 ms debounce
     * merges bursts from the six sources into one rebuild.
     */
    fun getData(): Observable<List<Item>> {
        val queryTokens = queryTokens
        val buddyUpdates = xmppBuddies.buddyPresenceChangedFlowable.toObservable().startWith(1)
        return combineLatest(participantsSubject, queryTokens, buddyUpdates, xmppBuddyNameFormatter, queryFilter, xmppBuddyComparator)
                .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (participants, tokens, _, xmppBuddyNameFormatter, queryFilter, xmppBuddyComparator) ->
                    participants
                            .mapNotNull { participant ->
                                val xmppChatParticipantKey = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(participant.key)
                                // Keys that cannot be converted are reported and then dropped by
                                // mapNotNull.
                                if (xmppChatParticipantKey == null) {
                                    CrashInDebug.with("ChatRoomMembersPresenter", "Could not convert '${participant.key}' to chatParticipantKey")
                                }
                                xmppChatParticipantKey
                            }
                            // Skip self
                            .filter { key -> key.jid.rawValue != chatRoom?.accountId }
                            .map { key -> key to xmppBuddies.getBuddy(key) }
                            .filter { (first, second) ->
                                val nameForFilter = second?.let(xmppBuddyNameFormatter::formatNameForDisplay) ?: first.jid.rawValue
                                // A participant with no known buddy is matched by its raw jid.
                                // Sorting below uses the same text, so the order follows what the
                                // filter matched on.
                                queryFilter.isMatch(nameForFilter, tokens)
                            }
                            .sortedBy { (first, second) ->
                                second?.let(xmppBuddyNameFormatter::formatNameForDisplay)?.toString() ?: first.jid.rawValue
                            }
                            .distinct()
                            .map { (first, second) ->
                                val nameForDisplay = second?.let { xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(it) }
                                        ?: first.jid.rawValue
                                // colorizeMatches may return null, in which case an empty name is
                                // shown instead of failing.
                                Item(xmppChatParticipantKey = first,
                                        xmppBuddy = second,
                                        nameForDisplay = queryFilter.colorizeMatches(nameForDisplay, tokens) ?: "",
                                        rawAvatar = second?.vCard?.rawAvatar,
                                        avatarIcon = second?.avatarIcon)
                            }
                }
                .doOnNext { firePresenterEvent(Events.DATA_LOADED, it.isEmpty()) }
    }

    /**
     * Returns false while no room is loaded.
     */
    fun amIOwner(): Boolean = chatRoom?.isUserOwner ?: false

    /**
     * Payload for SHOW_PHONE_ITEM_ACTIONS_DIALOG: the buddy's display name and the number wrapped
     * as a PhoneNumber.
     */
    data class PhoneActionsDialogParams(val contactName: String?, val phoneNumber: PhoneNumber)

    class Item(
            val xmppChatParticipantKey: XmppChatParticipantKey,
            val xmppBuddy: XmppBuddy?,
            var nameForDisplay: CharSequence,
            val rawAvatar: ByteArray?,
            val avatarIcon: Bitmap?) {
        /**
         * Equality compares only the display name and the avatar bytes, so two participants with
         * the same name and avatar count as equal. Key, buddy and icon are ignored.
         */
        override fun equals(other: Any?): Boolean {
            if (javaClass != other?.javaClass) return false
            other as Item
            // Arrays.equals compares byte contents, and two null avatars count as equal.
            return nameForDisplay == other.nameForDisplay && Arrays.equals(rawAvatar, other.rawAvatar)
        }

        /**
         * Hashing only the name stays consistent with equals, because equal items always share a
         * name. Changing nameForDisplay after the item is put in a hashed collection changes its
         * hash.
         */
        override fun hashCode(): Int = nameForDisplay.hashCode()
    }
}
