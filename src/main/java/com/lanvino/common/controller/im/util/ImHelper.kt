package com.lanvino.common.controller.im.util

import android.content.Context
import android.net.Uri
import android.text.Html
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.R

/**
 * Text rules of instant messages: what an incoming body becomes, which repeated message is a
 * duplicate, the room invitation links, and the texts of local notices and list markers.
 */
object ImHelper {

    /** Scheme and path of the invitation link a room sends ("pcr://<room jid>/join?roomName=<name>"). */
    private const val INVITE_SCHEME = "pcr"
    private const val INVITE_PATH = "/join"
    private const val INVITE_ROOM_NAME = "roomName"

    /** A second copy of a message arriving within this time counts as a duplicate. */
    private const val DUPLICATE_WINDOW_MS = 5_000L

    /**
     * The text to store for an incoming body: HTML bodies (a MIME type containing "html") become
     * plain text, others are kept as they are; a null body is empty.
     */
    @JvmStatic
    fun processIncomingMessage(content: String?, mimeType: String?): String {
        val text = content.orEmpty()
        if (mimeType != null && mimeType.contains("html", ignoreCase = true)) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        }
        return text
    }

    /**
     * True when [message] repeats [lastMessage]: the same external id, or the same text from the
     * same address in the same conversation within a few seconds.
     */
    @JvmStatic
    fun isDuplicate(message: InstantMessageData, lastMessage: InstantMessageData?): Boolean {
        if (lastMessage == null) {
            return false
        }
        if (message.externalId.isNotEmpty() && message.externalId == lastMessage.externalId) {
            return true
        }
        return message.conversationId == lastMessage.conversationId &&
                message.remoteAddress == lastMessage.remoteAddress &&
                message.message == lastMessage.message &&
                Math.abs(message.time - lastMessage.time) <= DUPLICATE_WINDOW_MS
    }

    /** The room address and name of an invitation link, or null when [text] is not one. */
    @JvmStatic
    fun parseRoomInvite(text: String?): Pair<String, String>? {
        val trimmed = text?.trim() ?: return null
        if (!trimmed.startsWith("$INVITE_SCHEME://") || trimmed.any { it.isWhitespace() }) {
            return null
        }
        val uri = Uri.parse(trimmed)
        val room = uri.authority
        if (room.isNullOrEmpty() || !room.contains('@') || uri.path != INVITE_PATH) {
            return null
        }
        return Pair(room, uri.getQueryParameter(INVITE_ROOM_NAME).orEmpty())
    }

    /**
     * The notice shown for a local room message, stored as "<kind>|<account>" (LOCAL_JOINED,
     * LOCAL_INVITED, LOCAL_LEFT, ADDED, REMOVED); any other text is shown as it is.
     */
    @JvmStatic
    fun formatLocalMessage(context: Context, rawText: String?): String {
        val text = rawText.orEmpty()
        val resId = when (text.substringBefore('|')) {
            "LOCAL_JOINED" -> R.string.tImLocalJoined
            "LOCAL_INVITED" -> R.string.tImLocalInvited
            "LOCAL_LEFT" -> R.string.tImLocalLeft
            "ADDED" -> R.string.tImLocalAdded
            "REMOVED" -> R.string.tImLocalRemoved
            else -> return text
        }
        return context.getString(resId)
    }

    /** The header above the first message of a group chat. */
    @JvmStatic
    fun getChatHeader(context: Context): String = context.getString(R.string.tImGroupChatHeader)

    /** The label of the unread bar, whose text is the number of unread messages. */
    @JvmStatic
    fun getTextForUnreadBar(rawText: String?, context: Context): String {
        val count = rawText?.trim()?.toIntOrNull() ?: 0
        return context.resources.getQuantityString(R.plurals.tImUnreadMessages, count, count)
    }
}
