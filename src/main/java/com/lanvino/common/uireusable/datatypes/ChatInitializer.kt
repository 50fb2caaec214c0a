/*
 * Turns the extras bundle of a conversation screen into a ChatParserResult, looking up an existing
 * conversation or creating one. isValid checks for the keys parseNow acts on, so a caller can
 * refuse a bundle before subscribing. parse defers all work to subscription through
 * Observable.fromCallable. parseNow tries the keys in a fixed order and the first usable one
 * decides. Missing rooms, conversations or accounts come back as results carrying an error text
 * rather than as exceptions.
 */
package com.lanvino.common.uireusable.datatypes

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.Observable

/**
 * Opens the conversation a conversation screen's bundle names: a chat room ([KEY_CHAT_ROOM]), a
 * stored conversation ([KEY_CONVERSATION_ID]), the buddies to chat with ([KEY_BUDDY_IDS], with
 * [KEY_CONVERSATION_TYPE]) or phone numbers to text from an account ([KEY_RAW_SMS_NUMBERS] with
 * [KEY_ACCOUNT]). Conversations with buddies or numbers are created when none exists yet.
 */
class ChatInitializer(private val imData: ImData, private val chatApi: ChatApi, private val accounts: IAccounts) {

    /**
     * A non-empty number list also needs KEY_ACCOUNT to be present. A null value under that key
     * still passes here, and parseNow then reports it as an error.
     */
    fun isValid(bundle: Bundle?): Boolean {
        if (bundle == null) {
            return false
        }
        return bundle.containsKey(KEY_CHAT_ROOM)
                || bundle.containsKey(KEY_CONVERSATION_ID)
                || !bundle.getStringArrayList(KEY_BUDDY_IDS).isNullOrEmpty()
                || (!bundle.getParcelableArrayList<PhoneNumber>(KEY_RAW_SMS_NUMBERS).isNullOrEmpty() && bundle.containsKey(KEY_ACCOUNT))
    }

    /** Looks up or creates the conversation when subscribed to; emits one result. */
    fun parse(bundle: Bundle): Observable<ChatParserResult> = Observable.fromCallable { parseNow(bundle) }

    private fun parseNow(bundle: Bundle): ChatParserResult {
        // Precedence: a bundle holding both a room and a conversation id opens the room.
        if (bundle.containsKey(KEY_CHAT_ROOM)) {
            val roomId = bundle.getLong(KEY_CHAT_ROOM)
            // Loads every chat room and searches them in memory.
            val room = imData.chatRepo.getAllChatRooms().firstOrNull { it.id == roomId }
                    ?: return ChatParserResult(error = "No chat room $roomId")
            // For a room, the count is its member list's size.
            return ChatParserResult(room, null, room.members.size)
        }
        if (bundle.containsKey(KEY_CONVERSATION_ID)) {
            val conversationId = bundle.getLong(KEY_CONVERSATION_ID)
            val conversation = imData.getConversationById(conversationId)
                    ?: return ChatParserResult(error = "No conversation $conversationId")
            return ChatParserResult(null, conversation, ParticipantsSet(conversation.participants).size)
        }
        val buddyIds = bundle.getStringArrayList(KEY_BUDDY_IDS)
        if (!buddyIds.isNullOrEmpty()) {
            val participants = ParticipantsSet(buddyIds)
            // A missing type reads as ChatType.INVALID's id. Only a type whose isSMS is true
            // starts an SMS conversation; every other type goes to initImConversation.
            val type = ChatType.typeFromInt(bundle.getInt(KEY_CONVERSATION_TYPE, ChatType.INVALID.typeId))
            val result = if (type.isSMS) chatApi.initSMSConversation(participants) else chatApi.initImConversation(participants)
            // The count is the number of requested participants, whatever count the API result
            // carried.
            return withCount(result, participants.size)
        }
        val numbers = bundle.getParcelableArrayList<PhoneNumber>(KEY_RAW_SMS_NUMBERS)
        if (!numbers.isNullOrEmpty()) {
            val nickname = bundle.getString(KEY_ACCOUNT)
            // A missing nickname or one matching no account ends here with an error.
            val account = nickname?.let { accounts.getAccountByNickname(it) }
                    ?: return ChatParserResult(error = "No SMS account $nickname")
            val userAtDomain = ImpsUtils.getUserAtDomainForAccount(account)
            // A number is addressed in the account's domain, the form incoming SMS carry (see SmsApi).
            val keys = numbers.map { BuddyKeyUtils.getNewBuddyKey(account.type, userAtDomain,
                    if ("@" in it.number) it.number else it.number + "@" + account.getStr(EAccountSetting.Domain)) }
            val participants = ParticipantsSet(keys)
            return withCount(chatApi.initSMSConversation(participants), participants.size)
        }
        // Reached when no key is present or every list is empty.
        return ChatParserResult(error = "Nothing to open in the bundle")
    }

    /**
     * A null from the chat API becomes an error result. Otherwise the room, conversation and error
     * are kept, and only the count is replaced.
     */
    private fun withCount(result: ChatParserResult?, count: Int): ChatParserResult =
            if (result == null) ChatParserResult(error = "The conversation could not be started")
            else ChatParserResult(result.chatRoom, result.imConversationData, count, result.error)

    /**
     * Callers that build the bundle use these same keys, so they must match.
     */
    companion object {
        const val KEY_CHAT_ROOM = "CHAT_ROOM"
        const val KEY_CONVERSATION_ID = "CONVERSATION_ID"
        const val KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE"
        const val KEY_BUDDY_IDS = "BUDDY_IDS"
        const val KEY_RAW_SMS_NUMBERS = "RAW_SMS_NUMBERS"
        const val KEY_ACCOUNT = "KEY_ACCOUNT"
    }
}
