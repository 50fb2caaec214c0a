/*
 * save trims and checks the input, then starts one asynchronous create or update whose
 * subscription is kept in pending. isBusy refuses a second save while that request runs, and
 * onDestroy disposes it. Outcomes come back only as presenter events: SHOW_ERROR carrying a
 * message string, or DONE carrying a room id. setChatId has to be called before save for the
 * presenter to edit rather than create, and after a successful update room holds the edited copy.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.CreateRoomResultPublic
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import io.reactivex.disposables.Disposable

/**
 * Creates a chat room on the conference service of the first registered XMPP account that has one,
 * or, given a room the user owns, changes its name, description and topic. A room needs a name, and
 * a new room a name none of the user's rooms has.
 */
class ChatRoomConfPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** Data: the error text to show. */
        SHOW_ERROR,
        /** Data: the id of the room created or changed. */
        DONE
    }

    private val chatRoomApi get() = BriaGraph.getChatRoomApi()
    private val chatRepo get() = BriaGraph.getCHAT_REPO()

    private var pending: Disposable? = null

    /** The room being configured; null while a new room is made. */
    var room: ChatRoom? = null
        private set

    /**
     * A null pending means nothing was started, which counts as idle. RxJava marks a
     * subscribe-with-callbacks subscription disposed once the Single finishes, so isBusy turns
     * false again after success or error.
     */
    val isBusy: Boolean get() = pending?.isDisposed == false

    /** Configures the stored room with this id (an unknown id leaves the screen making a new room). */
    fun setChatId(chatId: Long) {
        room = chatRepo.getChatRoom(chatId)
    }

    fun save(name: String, description: String, topic: String, publicRoom: Boolean) {
        if (isBusy) return
        // For example, "  Team  " becomes "Team", and a name of only spaces trims to empty and is
        // rejected.
        val roomName = name.trim()
        if (roomName.isEmpty()) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tChatRoomNameMissing))
            return
        }
        val existing = room
        if (existing != null) {
            update(existing, roomName, description.trim(), topic.trim())
        } else {
            create(roomName, description.trim(), topic.trim(), publicRoom)
        }
    }

    private fun create(name: String, description: String, topic: String, publicRoom: Boolean) {
        // Checks against every stored room, ignoring case, so "team" clashes with an existing
        // "Team". Only creation runs this check; a rename does not.
        if (chatRepo.getAllChatRooms().any { it.name.equals(name, ignoreCase = true) }) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tChatRoomNameTaken))
            return
        }
        // Takes registered XMPP accounts in the order returned and passes each user-at-domain
        // string through ImpsUtils.removePortFromDomain. It keeps the first one whose conference
        // service is available, and that string becomes both the room's account and its creator.
        val accountId = BriaGraph.accounts.getAccounts(AccountsFilter.XMPP)
            .filter { it.state == ERegistrationState.Registered }
            .map { ImpsUtils.removePortFromDomain(it.getUserAtDomain()) }
            .firstOrNull { chatRoomApi.isServiceAvailable(it) }
        if (accountId == null) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tChatRoomServiceNotReady))
            return
        }
        // One timestamp is used for the creation, join and modification times, so all three are
        // equal.
        val now = System.currentTimeMillis()
        val room = ChatRoom(type = ChatType.CHAT_ROOM.typeId, name = name, description = description, topic = topic,
            accountId = accountId, isPublicRoom = publicRoom, isPersistent = true, creationTime = now, joinTime = now,
            modTime = now, roomCreator = accountId, anonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS)
        // DONE carries the id from the result's room, not from the local object. A timeout gets
        // its own message, and every other result gets the generic one.
        pending = chatRoomApi.createRoomSingle(room).subscribe({
            when (it) {
                is CreateRoomResultPublic.Success -> firePresenterEvent(Events.DONE, it.chatRoom.id)
                is CreateRoomResultPublic.ErrorTimeout -> firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tOperationHasTimedOut))
                else -> firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tChatRoomNotCreated))
            }
        }, {
            // Covers the Single failing outright rather than returning an error result.
            CrashInDebug.with(TAG, it)
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tChatRoomNotCreated))
        })
    }

    private fun update(room: ChatRoom, name: String, description: String, topic: String) {
        // An update checks only the service of the room's own account and does not search the
        // other accounts.
        if (!chatRoomApi.isServiceAvailable(room.accountId)) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tChatRoomServiceNotReady))
            return
        }
        // Only the name, description and topic change; every other field, including whether the
        // room is public, is copied from the stored room.
        val changed = room.copy(name = name, description = description, topic = topic)
        pending = chatRoomApi.updateRoomDetails(changed).subscribe({
            // room is replaced only on success, so a failed update leaves the previous values in
            // place.
            this.room = changed
            firePresenterEvent(Events.DONE, changed.id)
        }, {
            CrashInDebug.with(TAG, it)
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tSomethingWrongTryAgain))
        })
    }

    override fun onDestroy() {
        // Disposing drops any late result, so no event fires after the presenter is gone.
        pending?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ChatRoomConfPresenter"
    }
}
