/*
 * Presenter behind a chat room details screen: it loads one room from the repository by id, keeps
 * that room current by following repository update notifications, and gives the view formatted
 * fields. It reaches the view through presenter events: UPDATE_SCREEN after a load or refresh,
 * SHOW_INFO with a message, and GO_UP with a bundle holding the room id after leaving. Leaving
 * asks the chat room API to delete the room and allows two seconds for it to finish. Inviting
 * replaces the invited set and sends it; for non-public rooms a background task then checks
 * whether the invitees joined. Most getters return defaults until setChatId or setChatRoom has
 * supplied a room, but getActiveMembers and inviteMembers throw without one.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.text.format.DateUtils

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import net.hockeyapp.android.utils.Util

class ChatRoomDetailsPresenter : AbstractPresenter() {

    private val TAG = "ChatRoomDetailsPresenter"

    /**
     * Null until setChatId's background lookup finds a room or setChatRoom is called; cleanup sets
     * it back to null.
     */
    private var chatRoom: ChatRoom? = null
    /**
     * Created in onCreate and disposed in onDestroy; the old one is disposed before a new one is
     * made, so a repeated onCreate does not leave two listeners.
     */
    private var roomUpdatedDisposable: Disposable? = null
    /**
     * Disposed at the start of leaveRoom, so only the most recent leave request delivers events.
     */
    private var leaveRoomDisposable: Disposable? = null

    /**
     * These getters read BriaGraph on every access instead of keeping a reference.
     */
    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private val chatRoomApi: ChatRoomApiImpl
        get() = chatApi.chatRoomApi

    private val chatRoomRepo: ChatRepoImpl
        get() = BriaGraph.getCHAT_REPO()

    private val toaster: Toaster
        get() = BriaGraph.toaster


    var creatorName = ""
    fun getChatRoom(): ChatRoom? = chatRoom
    fun setChatRoom(chatRoom: ChatRoom?) {
        this.chatRoom = chatRoom
    }

    /**
     * The lookup runs through offloadLightWork; if no room has this id, the held state is left as
     * it was and no event fires.
     */
    fun setChatId(chatId: Long) {
        offloadLightWork({
            val tempChatRoom = chatRoomRepo.getChatRoom(chatId)

            if(tempChatRoom != null) {
                chatRoom = tempChatRoom
                // Falls back to an empty string when there is no first owner or it has no name.
                creatorName = tempChatRoom.owners.first?.name ?: ""
                firePresenterEvent(ChatRoomDetailsPresenter.Events.UPDATE_SCREEN)
            }

        })

    }

    fun getName(): String =
            chatRoom?.name ?: ""

    fun getDescription(): String =
            chatRoom?.description ?: ""

    fun getTopic(): String =
            chatRoom?.topic ?: ""

    /**
     * Owners see the creation date and creator name, others see their join date; a minimum
     * resolution of one day reports times in days, not hours or minutes.
     */
    fun getCreationInfo(): String =
            chatRoom?.let { chatRoom ->
                if (chatRoom.isUserOwner) {
                    context.getString(R.string.tChatRoomCreatedInfo,
                            DateUtils.getRelativeTimeSpanString(chatRoom.creationTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE),
                            creatorName)
                } else {
                    context.getString(R.string.tChatRoomJoinedInfo,
                            DateUtils.getRelativeTimeSpanString(chatRoom.joinTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE))
                }
            } ?: ""

    /**
     * Returns -1 without a room, while getChatRoomData uses 0 for the same case.
     */
    fun getId(): Long = chatRoom?.id ?: -1L

    fun leaveRoom() {
        leaveRoomDisposable?.dispose()
        val cr = chatRoom ?: run {
            CrashInDebug.with(TAG, "No room.")
            return
        }
        // Checked before any request is made; if the service is unavailable, only an info message
        // is shown.
        if (!chatApi.isServiceAvailable(cr.accountId)) {
            firePresenterEvent(ChatRoomDetailsPresenter.Events.SHOW_INFO, getString(R.string.tChatRoomServiceNotReady))
            return
        }

        // If the delete does not complete within 2 seconds, the timeout raises an error and the
        // error branch shows the retry message.
        leaveRoomDisposable = chatApi.chatRoomApi.deleteRoomCompletable(cr)
                .timeout(2, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe(
                        {
                            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSessionDeleted))
                            // The bundle tells the previous screen which room was left.
                            firePresenterEvent(Events.GO_UP, getChatRoomData())
                        },
                        {
                            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSomethingWrongTryAgain))
                            CrashInDebug.with(TAG, it)
                        }
                )

    }

    /**
     * Keys of members and owners are merged; a key present in both appears once in the set.
     */
    fun getActiveMembers(): Set<String> = chatRoom!!.let { it.members + it.owners }
            .map { it.key }
            .toSet()


    fun getChatRoomData(): Bundle {
        val bundle = Bundle(1)
        bundle.putLong("CHAT_ROOM", chatRoom?.id ?: 0)
        return bundle
    }

    fun inviteMembers(buddies: List<XmppBuddy>) {
        // Clearing and then replacing the set means only the buddies passed to this call are sent,
        // not earlier invitees.
        chatRoom!!.invited.clear()

        val newBuddyKeys = buddies.map { it.uniqueIdentifier }.toSet()
        chatRoom!!.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(newBuddyKeys))
        chatRoomApi.inviteMembers(chatRoom!!)

        val room = chatRoom
        // Only non-public rooms get the delayed check; for public rooms the message depends only
        // on network connectivity at this moment.
        if (room != null && !room.publicRoom) {
            trackSuccessOfInvite(room, newBuddyKeys)
        } else {
            firePresenterEvent(ChatRoomDetailsPresenter.Events.SHOW_INFO,
                    if (Util.isConnectedToNetwork(context)) {
                        getString(R.string.tCollab_Error_InviteViaChatSuccess)
                    } else {
                        getString(R.string.tNoInternetConnection)
                    })
        }

    }

    private fun trackSuccessOfInvite(room: ChatRoom, newBuddyKeys: Set<String>) {
        // waits, refreshes the member list, waits again and checks that all invitees were added
        offloadLightWork({
            Thread.sleep(2000)
            chatRoomApi.requestMembersList(room)
            Thread.sleep(2000)

            // The room is read again from the repository because the room passed in is the state
            // from when the invite was sent.
            val updatedChatRoom = chatRoomRepo.getChatRoom(room.id) ?: run {
                CrashInDebug.with(TAG, "Chat room not found.")
                return@offloadLightWork
            }
            // A single missing invitee key is enough to show the toast, with the room name
            // formatted into the text.
            val actualMembersBuddyKeys = updatedChatRoom.members.setOfBuddyKeys + updatedChatRoom.owners.setOfBuddyKeys

            if (!actualMembersBuddyKeys.containsAll(newBuddyKeys)) {
                toaster.toastLongWhenInForeground(
                        getString(R.string.tChatRoomFailedToAddMembersToRoom)
                                .format(room.name))

            }

        })
    }

    /**
     * Both an unrecognised level and a missing room fall back to the all-new-messages text.
     */
    fun getNotificationValue(): String = chatRoom?.let {
        when (it.notificationsLevel) {
            ChatRoomNotificationLevel.ALL -> context.getString(R.string.tAllNewMessages)
            ChatRoomNotificationLevel.MENTIONS -> context.getString(R.string.tMentions)
            ChatRoomNotificationLevel.MUTE -> context.getString(R.string.tMute)
            else -> context.getString(R.string.tAllNewMessages)
        }
    }
            ?: context.getString(R.string.tAllNewMessages)

    fun isPublic(): Boolean = chatRoom?.publicRoom ?: false
    fun isUserOwner(): Boolean = chatRoom?.isUserOwner ?: false

    /**
     * Only the held room and creator name are reset; subscriptions stay until onDestroy.
     */
    fun cleanup() {
        chatRoom = null
        creatorName = ""
    }

    /**
     * Returns false without a room, because a null state never equals LEFT.
     */
    fun isLeft(): Boolean = chatRoom?.state == ChatRoomState.LEFT

    override fun onCreate() {
        super.onCreate()
        roomUpdatedDisposable?.dispose()
        roomUpdatedDisposable = chatRoomRepo.onRoomUpdatedObservable
                .flatMapIterable { it }
                .filter { chatRoom?.id == it.id }
                .subscribe({
                    chatRoom = it
                    firePresenterEvent(ChatRoomDetailsPresenter.Events.UPDATE_SCREEN)
                }, {
                    CrashInDebug.with(TAG, it)
                })
    }

    override fun onDestroy() {
        roomUpdatedDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Looks up the first owner in the buddy list and returns an empty string if there is no owner
     * or no matching buddy. The ContactDisplayOrder setting sets the name order: first then last
     * when it is FirstNameThenLastName, otherwise last then first, for example "Ann Lee" against
     * "Lee Ann".
     */
    fun getOwner(): String {

        val buddy = chatRoom?.owners?.first?.let {
            BriaGraph.buddies.getBuddyByNewKey(it.key)
        } ?: return ""

        return if (ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.FirstNameThenLastName) {
            "${buddy.firstName} ${buddy.lastName}"
        } else {
            "${buddy.lastName} ${buddy.firstName}"
        }

    }


    /**
     * Event types the view reacts to; SHOW_INFO carries a message string and GO_UP carries the
     * bundle from getChatRoomData.
     */
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN,
        SHOW_INFO,
        GO_UP,
    }

}
