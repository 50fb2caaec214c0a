/*
 * Wraps one conversation backed by a chat room, an IM conversation record, or both, and derives
 * its type, id, account, participants and title from whichever is present, each property with its
 * own priority between the two. parseFromBundle fills it: it clears earlier state, lets
 * ChatInitializer parse the bundle, stores both records and subscribes to the chat repository's
 * room updates. When an update for the same room id arrives, the stored room is replaced and
 * dataChangedObservable emits this object. Participant key and buddy are cached until clean()
 * resets them.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

//This class extends some more informations about conversation
//and initializes this information on load
class ExtendedConversationData(context: Context, imData: ImData, chatApi: ChatApi, accounts: IAccounts) {
    private val chatInitializer: ChatInitializer

    var imConversationData: ImConversationData? = null
        internal set
    internal var chatRoom: ChatRoom? = null
    val imData: ImData
    val context: Context

    internal val TAG = "ExtendedConversationData"
    internal var mConversationTitle = ""
    /**
     * toSerialized makes onNext calls from different threads reach subscribers one at a time;
     * being a PublishSubject, it gives subscribers only the updates emitted after they subscribe.
     */
    private var conversationUpdatedSubject: Subject<ExtendedConversationData> = PublishSubject.create<ExtendedConversationData>().toSerialized()
    var dataChangedObservable: Observable<ExtendedConversationData> = conversationUpdatedSubject
    /**
     * Holds the room-update subscription made in parseFromBundle; clean() clears it, so a reparse
     * stops listening to the previous room.
     */
    var disposables = CompositeDisposable()
    var roomId: String? = null
    /**
     * Filled lazily by participantKey and buddyIfAvailabe and reset only in clean().
     */
    var cachedParticipantKey: String? = null
    var cachedBuddy: Buddy? = null

    init {
        this.context = context
        this.imData = imData

        chatInitializer = ChatInitializer(imData, chatApi, accounts)
    }

    /**
     * An invalid bundle leaves the current state untouched and emits true; otherwise the emitted
     * value is the parser's parsed flag, and a room subscription is added only when parsing yields
     * a chat room.
     */
    fun parseFromBundle(bundle: Bundle): Observable<Boolean> {
        if (!chatInitializer.isValid(bundle)) {
            Log.d(TAG, "Bundle not valid.")
            return Observable.just(true)
        }
        // Clearing first keeps a stale room, title, cached key or buddy and the old room
        // subscription from outliving the new parse.
        clean()
        return chatInitializer.parse(bundle).map {
            Log.d(TAG, "Parsed chat room id ${it.chatRoom?.id}, im id ${it.imConversationData?.id}.")
            imConversationData = it.imConversationData
            chatRoom = it.chatRoom
            chatRoom?.let { room ->
                disposables.add(imData.chatRepo.onRoomUpdatedObservable.flatMapIterable { it }.subscribe({ updatedRoom ->
                    // Only react to updates of the room this conversation shows
                    if (updatedRoom.id == room.id) {
                        chatRoom = updatedRoom
                        conversationUpdatedSubject.onNext(this)
                    }
                }, { error ->
                    Log.e(TAG, "Room update failed: " + error.message)
                }))
            }
            it.parsed
        }
    }

    val chatRoomKey: String get() {
        // Empty string when there is no chat room.
        return if (chatRoom != null) chatRoom!!.chatKey.userAtDomain else ""
    }

    /**
     * Derived only for a conversation without a chat room; with a room, or when the key yields no
     * address, the result is "".
     */
    val remoteAddress: String get() {
        var address = ""
        if (chatRoom == null && imConversationData != null) {
            val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData!!.remoteKey)
            if (imAddress != null) {
                address = imAddress
            }
        }
        return address
    }

    val isGroupChat: Boolean get() {
        val chatRoom = this.chatRoom
        return chatRoom != null && chatRoom.type == ChatType.PCR_GROUPCHAT.typeId
    }

    /**
     * The IM record's id wins when non-null, then the room id; -1 means no id, which getChatId
     * treats as invalid.
     */
    val id: Long get() {
        if (imConversationData != null && imConversationData!!.id != null) {
            return imConversationData!!.id
        }
        return if (chatRoom != null) chatRoom!!.id else -1L
    }

    val isImType: Boolean get() {
        return type.isIm()
    }

    val isSmsType: Boolean get() {
        return type.isSMS()
    }

    val isCreated: Boolean get() {
        return imConversationData != null || chatRoom != null
    }

    val type: ChatType get() {
        return if (chatRoom != null) {
            // The room stores its type as a number that typeFromInt converts after toInt().
            ChatType.typeFromInt(chatRoom!!.type.toInt())
        } else if (imConversationData != null) {
            ChatType.typeFromInt(imConversationData!!.type)
        } else {
            ChatType.INVALID
        }
    }

    fun getChatId(): ChatId {
        val type = this.type
        // Either an INVALID type or an id of -1 gives ChatId.invalidChatID.
        return if (type != ChatType.INVALID && id != -1L) ChatId(id, type) else ChatId.invalidChatID
    }

    val participantsSet: ParticipantsSet get() {
        if (imConversationData != null) {
            return ParticipantsSet(imConversationData!!.participants)
        }
        if (chatRoom != null) {
            val room = chatRoom!!.copy()
            // Members, owners and invited are combined, then removeSelf drops the own user from
            // the set.
            val set = room.members + room.owners + room.invited
            return ParticipantsSet(set).removeSelf()
        }
        return ParticipantsSet()
    }

    /**
     * Only XMPP, SIP, SMS_API and SMS conversations with an IM record get a key, taken from its
     * participants; other cases return null, which is not cached and so is recomputed on every
     * call.
     */
    val participantKey: String? get() {
        cachedParticipantKey?.let { return it }
        val type = this.type
        if (type == ChatType.XMPP || type == ChatType.SIP || type == ChatType.SMS_API || this.type == ChatType.SMS) {
            if (imConversationData != null) {
                cachedParticipantKey = imConversationData!!.participants
            }
        }
        return cachedParticipantKey
    }

    /**
     * As with participantKey, a null result is not cached, so the buddy lookup repeats on each
     * call until one is found.
     */
    val buddyIfAvailabe: Buddy? get() {
        cachedBuddy?.let { return it }
        val participantKey = participantKey
        if (participantKey != null) {
            cachedBuddy = BriaGraph.buddies.getBuddyByNewKey(participantKey)
        }
        return cachedBuddy
    }

    /**
     * A room's account is looked up as an XMPP account; an IM record's account type is derived
     * from its conversation type; null when neither record exists.
     */
    val account: Account? get() {
        var account: Account? = null
        if (isCreated) {
            if (chatRoom != null) {
                account = BriaGraph.accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom!!.accountId, EAccountType.Xmpp))
            } else if (imConversationData != null) {
                account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId,
                        ImpsUtils.getAccountTypeFromConversationType(imConversationData!!.type)))
            }
        }
        return account
    }

    val accountId: String get() {
        var accountId = ""
        if (isCreated) {
            if (chatRoom != null) {
                accountId = chatRoom!!.accountId
            } else if (imConversationData != null) {
                accountId = imConversationData!!.accountId
            }
        }
        return accountId
    }

    val isSipType: Boolean get() {
        return type == ChatType.SIP
    }

    /**
     * Priority: room name, then a non-blank title set through conversationText, then the IM
     * participants string, then "".
     */
    val conversationTitle: String get() {
        return if (chatRoom != null) {
            Log.d(TAG, "Using chat room title.")
            chatRoom!!.name
        } else if (mConversationTitle.isNotBlank()) {
            Log.d(TAG, "Using stored title.")
            mConversationTitle
        } else if (imConversationData != null) {
            Log.d(TAG, "Using IM title.")
            ParticipantsSet(imConversationData!!.participants).participantsString
        } else {
            Log.d(TAG, "Using blank title.")
            ""
        }
    }

    fun getChatRoom(): ChatRoom? {
        return chatRoom
    }

    val isChatRoom: Boolean get() {
        return type == ChatType.CHAT_ROOM
    }

    val isCollab: Boolean get() {
        return type == ChatType.GROUPCHAT_COLLAB
    }

    var conversationText: String get() = mConversationTitle
        set(conversationTitle) {
        mConversationTitle = conversationTitle
    }

    val isPrivateChatRoom: Boolean get() {
        // True only for a chat room with a positive creation time and publicRoom false; with no
        // room the time falls back to 0, so the result is false.
        return isChatRoom && (chatRoom?.creationTime ?: 0L) > 0L && chatRoom?.publicRoom == false
    }

    val isLeft: Boolean get() {
        return isChatRoom && chatRoom?.state == ChatRoomState.LEFT
    }

    /**
     * Resets everything parseFromBundle fills; CompositeDisposable.clear() disposes the current
     * subscriptions but, unlike dispose(), leaves the container usable for the next parse.
     */
    fun clean() {
        mConversationTitle = ""
        chatRoom = null
        imConversationData = null
        cachedParticipantKey = null
        cachedBuddy = null
        disposables.clear()
    }

    override fun toString(): String {
        return "chat room: $chatRoom imConversationData: $imConversationData"
    }
}
