package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateUtils

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.ParticipantsSet

/**
 * A row of the conversation list: a one-to-one or SMS conversation, or a chat room, with the name,
 * avatar, last message and its date, and the count of unread messages. The name and avatar start
 * from the buddy (or the room) and may be replaced later by a matching contact.
 */
class ConversationListItemData private constructor(
        context: Context,
        val imConversationData: ImConversationData?,
        internal val chatRoom: ChatRoom?
) : IdentifiableDataItem {

    constructor(context: Context, imConversationData: ImConversationData) : this(context, imConversationData, null)

    constructor(context: Context, chatRoom: ChatRoom) : this(context, null, chatRoom)

    @Volatile
    var displayName: String = ""
        private set

    @Volatile
    private var avatar: Bitmap? = null

    @Volatile
    private var contactMatched = false

    /** True when the conversation's participant is one of the buddies. */
    val hasBuddy: Boolean

    var noOfUnreadMsgs: Int = 0

    /** The text of the last message, empty when there is none. */
    val lastMessage: String

    /** When the last message came, as a short relative date; empty when there is no message. */
    val lastMessageDate: String

    init {
        var messageText = ""
        var messageTime = 0L
        var buddyFound = false
        if (chatRoom != null) {
            displayName = chatRoom.name
            BriaGraph.imData.chatRepo.getLastMessageForConversation(chatRoom.id)?.let {
                messageText = it.text
                messageTime = it.modificationTime
            }
            noOfUnreadMsgs = BriaGraph.imData.chatRepo.getNumberOfUnreadMessagesForConversation(chatRoom.id)
        } else if (imConversationData != null) {
            val buddy = BriaGraph.buddies.getBuddyByNewKey(imConversationData.participants)
            buddyFound = buddy != null
            displayName = when {
                buddy != null && buddy.displayName.isNotBlank() -> buddy.displayName
                !imConversationData.displayName.isNullOrBlank() -> imConversationData.displayName
                else -> ParticipantsSet(imConversationData.participants).participantsString
            }
            avatar = buddy?.getPreloadedBitmap(context)
            BriaGraph.imData.getLastMessageForConversation(imConversationData.id)?.let {
                messageText = it.message.orEmpty()
                messageTime = it.time
            }
        }
        hasBuddy = buddyFound
        lastMessage = messageText
        lastMessageDate = if (messageTime > 0L) formatDate(messageTime) else ""
    }

    fun getChatRoom(): ChatRoom? = chatRoom

    val isContactMatched: Boolean
        get() = contactMatched

    fun setContactMatched(matched: Boolean) {
        contactMatched = matched
    }

    fun getAvatar(): Bitmap? = avatar

    fun setAvatar(avatar: Bitmap?) {
        this.avatar = avatar
    }

    fun setBuddyDispplayName(name: String) {
        displayName = name
    }

    /** A contact found for the participant: its name and photo (the photo only when it has one). */
    /** A contact without a name keeps the current name. */
    fun updateDisplayData(name: String?, photo: Bitmap?) {
        displayName = name ?: displayName
        if (photo != null) {
            avatar = photo
        }
    }

    override fun getUniqueIdentifier(): String =
            if (chatRoom != null) makeUniqueId(chatRoom.id, true) else makeUniqueId(imConversationData?.id ?: -1L, false)

    private fun formatDate(time: Long): String =
            DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString()

    override fun toString(): String = "ConversationListItemData(${getUniqueIdentifier()}, $displayName)"

    companion object {
        /** Rooms and conversations are numbered apart, so the kind is part of the id. */
        @JvmStatic
        fun makeUniqueId(id: Long, isChatRoom: Boolean): String = (if (isChatRoom) "room:" else "conversation:") + id
    }
}
