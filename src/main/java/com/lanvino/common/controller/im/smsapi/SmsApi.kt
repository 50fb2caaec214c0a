/*
 * Stores outgoing SMS API messages in the local IM data and makes sure a conversation exists for
 * them. sendMessage looks up a conversation by the participant's key and creates one through
 * storeConversation if none is found. It then builds a message and hands it to ImData, with the
 * conversation id when the lookup succeeded or with the participant key otherwise.
 * storeConversation turns the remote address into user@domain form, derives a buddy key from it,
 * and reuses or blocking-inserts a conversation matching that key and chat type.
 */
package com.lanvino.common.controller.im.smsapi

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import java.util.Date
import java.util.UUID

class SmsApi(private val mImData: ImData) {

    private val imData: ImData
        get() = mImData

    fun sendMessage(participant: Participant, smsApiAccount: Account, message: String) {
        val conversationData = imData.getConversationByParticipants(participant.key)
        // The lookup result is read once, so even after a conversation is created here the message
        // below is still built with conversation id -1 and routed by participant key.
        if (conversationData == null) {
            // The !! throws if the participant key yields no address.
            val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key)!!
            storeConversation(smsApiAccount, remoteAddress, ChatType.SMS_API.typeId)
        }
        // One Date feeds both time and modTime, so a new message starts with equal values.
        val date = Date()
        val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                .setMessage(message)
                .setConversationId(if (conversationData != null) conversationData.id else -1L)
                .setTime(date.time)
                .setModTime(date.time)
                .setRemoteAddress(BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key))
                .setExternalId(UUID.randomUUID().toString())
                .setStatus(1)
                .createInstantMessageData()

        // Without a known conversation the message is added by participant key
        if (instantMessageData.conversationId == -1L) {
            imData.addMessage(instantMessageData, participant.key)
        } else {
            imData.addMessage(instantMessageData)
        }
        Log.d(TAG, "Message added.")
    }

    private fun storeConversation(account: Account, remoteAddress: String, type: Int): ImConversationData {
        val accountId = getUserAtDomain(account)
        var remoteAddress = remoteAddress
        // A bare address gets the account's Domain setting appended; for example 12345 becomes
        // 12345@ followed by that domain, while an address already holding @ is kept as is.
        if (!remoteAddress.contains("@")) {
            remoteAddress = remoteAddress + "@" + account.getStr(EAccountSetting.Domain)
        }
        Log.d(TAG, "storeConversation: remote address $remoteAddress")
        // The same buddy key serves as both participants and remote key, so later lookups by
        // either column find this conversation.
        val participants = BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, accountId, remoteAddress)
        var conversation = imData.getConversationByRemoteKeyAndType(participants, type)
        if (conversation == null) {
            conversation = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(accountId)
                    .setModTime(Date().getTime())
                    .setType(type)
                    .setParticipants(participants)
                    .setRemoteKey(participants)
                    .setDisplayName("")
                    .createImConversationData()
            // Inserted synchronously so the returned conversation is already stored when callers
            // use it.
            imData.addConversationBlocking(conversation!!)
        }
        return conversation
    }

    fun startNewConversation(imAdress: String, account: Account, type: Int): ChatParserResult {
        return ChatParserResult(null, storeConversation(account, imAdress, type), 1, null)
    }

    companion object {
        private const val TAG = "SmsApi"
    }
}
